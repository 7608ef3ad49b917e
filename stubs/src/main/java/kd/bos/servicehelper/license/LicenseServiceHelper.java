// Stand-in for the host platform's licence service: does a user hold an app's licence for a page
// or entrance. No licence can be had here: every request is refused, with the reason.
package kd.bos.servicehelper.license;

public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    public static LicenseResult checkUserAppLicense(long userId, String appId, String page) {
        return new LicenseResult(false, "user " + userId + " holds no licence of app " + appId + " for " + page);
    }

    public static final class LicenseResult {

        private final boolean granted;
        private final String reason;

        LicenseResult(boolean granted, String reason) {
            this.granted = granted;
            this.reason = reason;
        }

        public boolean isGranted() {
            return granted;
        }

        public String getReason() {
            return reason;
        }
    }
}
