/*
 * Session event whose error message is resolved from the throwable through app resources once, at
 * construction, so later readers need no context and the context itself is not kept.
 */
package to.pho.visagelab.events;

import android.content.Context;

import to.pho.visagelab.ErrorActivity;

public class ErrorEvent extends SessionEvent {

    public final String error;

    public ErrorEvent(Context context, double sessionId, Throwable throwable) {
        super(sessionId);
        this.error = ErrorActivity.getErrorMessage(context.getResources(), throwable);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(128);
        sb.append("ErrorEvent{");
        sb.append("sessionId=").append(getSessionId());
        sb.append(" , error='").append(error).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
