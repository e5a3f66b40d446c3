package to.pho.visagelab;

import to.pho.visagelab.stub.ProcessingServer;

/**
 * The host's part for every run: the stand-in server on a free loopback port, and the app's
 * "visagelab.server" setting pointed at it before the app reads it. Started once per JVM.
 */
final class Backend {

    /**
     * Idempotent: once the property is set, whether here or from outside, no server is started.
     */
    static synchronized String start() {
        String url = System.getProperty("visagelab.server");
        if (url == null) {
            try {
                // Port 0 lets the system pick a free port.
                url = new ProcessingServer(0).baseUrl();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("visagelab.server", url);
        }
        return url;
    }
}
