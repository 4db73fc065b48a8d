package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * The app's event log. No analytics service is had, so each event goes to the Android log.
 */
public class AnalyticsLogger {
    private static final String TAG = "AnalyticsLogger";
    private static AnalyticsLogger instance;

    public static synchronized AnalyticsLogger getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsLogger();
        }
        return instance;
    }

    /**
     * Writes one line holding each key=value of the event.
     */
    public void logEvent(Bundle event) {
        StringBuilder line = new StringBuilder("event");
        for (String key : event.keySet()) {
            line.append(' ').append(key).append('=').append(event.getString(key));
        }
        Log.i(TAG, line.toString());
    }
}
