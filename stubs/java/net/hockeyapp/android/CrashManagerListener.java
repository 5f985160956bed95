// Stand-in for the HockeyApp crash-report listener base: supplies a report's extra details.
package net.hockeyapp.android;

/**
 * Has only these four hooks; the SDK listener's callbacks such as onCrashesSent and
 * onNewCrashesFound are absent.
 */
public abstract class CrashManagerListener {

    public boolean shouldAutoUploadCrashes() {
        return false;
    }

    public String getDescription() {
        return null;
    }

    public String getUserID() {
        return null;
    }

    public String getContact() {
        return null;
    }
}
