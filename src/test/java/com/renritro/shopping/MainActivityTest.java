/*
 * Starts the app's main screen and checks that the store page it loads carries the app's device,
 * OS and version details as query parameters, and that the action bar is shown.
 */
package com.renritro.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsStoreWithAppInfoAndShowsBar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The page load is queued on the main looper, so the looper must be idled before the last
        // loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle();

        String loaded = shadowOf((WebView) activity.webViewEngine.getView()).getLastLoadedUrl();
        System.out.println("MainActivity loaded " + loaded);
        Uri uri = Uri.parse(loaded);
        // If the URL had no query, indexOf would return -1 and substring would throw, failing the
        // test before the parameter checks.
        assertEquals("https://www.store.example/", loaded.substring(0, loaded.indexOf('?')));
        assertEquals("Mobile", uri.getQueryParameter("nkdt"));
        assertEquals("Android", uri.getQueryParameter("nkos"));
        assertEquals("3.2.0", uri.getQueryParameter("nkav"));
        assertEquals("Sample Shop/3.2.0/30200 (Mobile, Android)", uri.getQueryParameter("nkaa"));
        assertTrue(activity.findViewById(R.id.actionBar).isShown());
    }
}
