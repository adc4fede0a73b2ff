/*
 * Cordova activity that, on every loadUrl, tags the URL with device type, OS, app version and a
 * combined agent string before passing it to the base class. AppInfo supplies the values, with
 * hard-coded defaults kept if a package lookup throws. makeWebView keeps the engine it builds in a
 * public field.
 */
package com.renritro.shopping.shoppingcordovaplugin;

import android.content.pm.PackageManager;
import android.net.Uri;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;

public class TNDActivity extends CordovaActivity {

    // ------ Members ------
    public CordovaWebViewEngine webViewEngine;

    @Override
    public void loadUrl(String url) {
        AppInfo appInfo = new AppInfo(this);
        String deviceType = appInfo.getDeviceType();
        CharSequence agentName = "Sample Shop";
        String deviceOS = "Android";

        // The lookups run in order, so if the version lookup throws after the name succeeds, the
        // real name is kept with the default version values.
        String appVersion = "3.2.0";
        int appVersionCode = 30200;
        try {
            agentName = appInfo.getAppName();
            appVersion = appInfo.getVersionName();
            appVersionCode = appInfo.getVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // With the defaults this gives "Sample Shop/3.2.0/30200 (Mobile, Android)".
        String userAgent = String.format("%s/%s/%s (%s, %s)", agentName, appVersion, appVersionCode, deviceType, deviceOS);

        Uri parsedUri = Uri.parse(url);
        // Each parameter is encoded and added after any query the URL already has, so the agent
        // string's spaces and slashes survive.
        Uri uri = parsedUri.buildUpon()
                .appendQueryParameter("nkdt", deviceType)
                .appendQueryParameter("nkos", deviceOS)
                .appendQueryParameter("nkav", appVersion)
                .appendQueryParameter("nkaa", userAgent)
                .build();
        super.loadUrl(uri.toString());
    }

    @Override
    protected CordovaWebView makeWebView() {
        webViewEngine = makeWebViewEngine();
        return new CordovaWebViewImpl(webViewEngine);
    }

}
