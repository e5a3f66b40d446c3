/*
 * Declares one instance method that takes no arguments and does nothing.
 */
package to.pho.visagelab.utils;

public class Placeholder {

    public void noOp() {
    }

}
