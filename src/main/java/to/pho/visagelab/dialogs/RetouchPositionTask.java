/*
 * Runnable posted from RetouchDialogFragment.onCreateView; when it runs, it recomputes the popup's
 * window and arrow position.
 */
package to.pho.visagelab.dialogs;

class RetouchPositionTask implements Runnable {
    final RetouchDialogFragment fragment;

    RetouchPositionTask(RetouchDialogFragment fragment) {
        this.fragment = fragment;
    }
    @Override public void run() {
        fragment.updatePosition();
    }
}
