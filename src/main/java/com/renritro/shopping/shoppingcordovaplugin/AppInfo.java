/*
 * Reads the app's own label, version name and version code from PackageManager, plus a tablet flag
 * from resources, all through the Context given at construction. Each getter queries afresh for
 * the context's own package name, so nothing is cached, and the package lookups pass
 * NameNotFoundException on to the caller.
 */
package com.renritro.shopping.shoppingcordovaplugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.renritro.shopping.R;

public final class AppInfo {
    // ----- members -----
    private Context _context;
    // ----- Constructor -----
    public AppInfo(Context context) {
        _context = context;
    }

    public String getDeviceType()
    {
        // The boolean resource maps to one of two labels: true gives "Tablet", false gives
        // "Mobile".
        boolean isTablet = _context.getResources().getBoolean(R.bool.isTablet);
        return isTablet ? "Tablet" : "Mobile";
    }

    public CharSequence getAppName() throws PackageManager.NameNotFoundException {
        PackageManager pm = _context.getPackageManager();
        // Flags of 0 request no optional extra data, which is enough to read the label.
        ApplicationInfo applicationInfo = pm.getApplicationInfo(_context.getPackageName(), 0);
        return pm.getApplicationLabel(applicationInfo);
    }

    public String getVersionName() throws PackageManager.NameNotFoundException {
        PackageManager pm = _context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageInfo(_context.getPackageName(), 0);
        return packageInfo.versionName;
    }

    public int getVersionCode() throws PackageManager.NameNotFoundException {
        PackageManager pm = _context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageInfo(_context.getPackageName(), 0);
        return packageInfo.versionCode;
    }
}
