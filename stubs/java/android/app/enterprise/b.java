/*
 * Stand-in for the Samsung Knox SDK's browser policy (obfuscated as android.app.enterprise.b):
 * the settings of the browser inside a container.
 */
package android.app.enterprise;

public class b {
    private String httpProxy = null;

    public boolean a(boolean allowPopups) {
        return true;
    }

    public boolean b(boolean allowCookies) {
        return true;
    }

    public boolean c(boolean allowAutoFill) {
        return true;
    }

    public boolean d(boolean forceFraudWarning) {
        return true;
    }

    public boolean e(boolean allowJavaScript) {
        return true;
    }

    /** Sets the browser proxy as host:port; false when it has no port. */
    public boolean a(String proxy) {
        if (proxy == null || proxy.indexOf(':') <= 0 || proxy.endsWith(":")) {
            return false;
        }
        httpProxy = proxy;
        return true;
    }

    /** Clears the browser proxy. */
    public boolean a() {
        httpProxy = null;
        return true;
    }

    public String getHttpProxy() {
        return httpProxy;
    }
}
