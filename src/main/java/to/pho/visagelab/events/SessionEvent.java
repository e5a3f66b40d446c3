/*
 * Base for events tagged with a random double session id; newSessionId draws from [0, 1), so it
 * never returns -1.
 */
package to.pho.visagelab.events;

public abstract class SessionEvent {

    protected final double sessionId;

    SessionEvent(double sessionId) {
        this.sessionId = sessionId;
    }

    public static double newSessionId() {
        double sessionId;
        do {
            sessionId = Math.random();
        } while (sessionId == -1);
        return sessionId;
    }

    public double getSessionId() {
        return sessionId;
    }
}
