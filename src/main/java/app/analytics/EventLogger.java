/*
 * logEvent has an empty body, so every call returns at once and nothing is recorded.
 */
package app.analytics;

import android.content.Context;

public class EventLogger {
    public static void logEvent(Context context, String message, String queryName) {
    }
}
