// Stand-in for the HockeyApp exception handler: writes a crash report to android.util.Log (tag
// "HockeyApp") instead of saving it for upload. It never calls getContact(), which may use the network.
package net.hockeyapp.android;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionHandler {
    private static final String TAG = "HockeyApp";

    private ExceptionHandler() {
    }

    public static void saveException(Throwable exception, CrashManagerListener listener) {
        StringBuilder report = new StringBuilder("Crash report\n");
        if (listener != null) {
            report.append("User: ").append(listener.getUserID()).append('\n');
            report.append("Description: ").append(listener.getDescription()).append('\n');
        }
        if (exception != null) {
            StringWriter trace = new StringWriter();
            exception.printStackTrace(new PrintWriter(trace));
            report.append(trace);
        }
        Log.e(TAG, report.toString());
    }
}
