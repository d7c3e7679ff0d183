/*
 * Singleton that builds one user-agent string from the app name, app version, device, model and OS
 * version when a context is set. setContext must be called before getUserAgent; until then
 * getUserAgent returns null.
 */
package com.velvivel.anycoin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class UserAgent {

    private static final UserAgent ourInstance = new UserAgent();
    private Context _context;
    private String _userAgent;

    public static UserAgent getInstance() {
        return ourInstance;
    }

    private UserAgent() { }

    public void setContext(Context context) {
        _context = context;
        // Built once per setContext call in the form "app-name version - device model - os-version
        // [sdk]".
        _userAgent = _context.getString(R.string.APP_NAME) + " "
                + getAppVer()
                + " - "
                + getDevice()
                + " "
                + getModel()
                + " - "
                + getOsVer();
    }

    public String getAppVer() {
        try {
            // Looks up this package's own version name; if the package lookup fails, an empty
            // string takes its place.
            return _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getDevice() {
        return Build.DEVICE;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getOs() {
        return "Android";
    }

    public String getOsVer() {
        return System.getProperty("os.version") + " [" + Build.VERSION.SDK + "]";
    }

    public String getUserAgent() {
        return _userAgent;
    }

}
