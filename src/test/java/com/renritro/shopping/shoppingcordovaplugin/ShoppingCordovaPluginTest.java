/*
 * Checks the app's Cordova plug-in end to end in a started MainActivity. Commands go in through
 * the web view's PluginManager under the service name shoppingcordovaplugin. Answers and click
 * events come back as the JavaScript last evaluated on the shadowed WebView, after the main looper
 * has run the queued work. Bar button clicks and WebViewClient/WebChromeClient callbacks are
 * invoked directly to stand for the user and the page loader. Each test reads state from views
 * looked up by id.
 */
package com.renritro.shopping.shoppingcordovaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renritro.shopping.MainActivity;
import com.renritro.shopping.R;

import org.apache.cordova.PluginManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** Runs each job of the plug-in in the started app, reached the way the page and the user reach it. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingCordovaPluginTest {

    private static final String HOME = "https://www.store.example/";

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView page;
    private PluginManager pluginManager;
    /**
     * Incremented before each exec, so calls get distinct callback ids cb1, cb2 and so on.
     */
    private int callbackId;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) activity.webViewEngine.getView();
        page = shadowOf(webView);
        pluginManager = activity.webViewEngine.getCordovaWebView().getPluginManager();
        // The bridge must be opened before any exec, or answers would not be evaluated as
        // JavaScript on the page.
        pageOpensBridge();
    }

    /** What cordova.js does once the page has loaded: asks for the bridge that evaluates JavaScript. */
    private void pageOpensBridge() {
        // The prompt result's callback discards the value; only the bridge setup matters here.
        page.getWebChromeClient().onJsPrompt(webView, HOME, "", "gap_init:3", new JsPromptResult(result -> { }));
    }

    /** What the page's cordova.exec does; answers what Cordova sent back to the page. */
    private String exec(String action, String args) {
        pluginManager.exec("shoppingcordovaplugin", action, "cb" + (++callbackId), args);
        // The plug-in answers through the main looper, so the answer is read only after sentToPage
        // idles it.
        return sentToPage();
    }

    private String sentToPage() {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the last script evaluated, not only a new one; if nothing new was sent, the
        // earlier string comes back, and barCommandsShowHideAndSetText relies on that.
        return page.getLastEvaluatedJavascript();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static void assertSucceeded(String sent) {
        // Matches the fragment of the callback payload with a true flag and the message "Succeed".
        assertTrue(sent, sent.contains(",true,1,[\"Succeed\"]"));
    }

    @Test
    public void setsAppCookiesForEveryStoreHost() {
        String[] hosts = { "http://www.store.example", "http://optimize.store-online.example",
                "http://www.demo4.store-online.example", "http://event.store.example", "https://mp.store-online.example" };
        // Every listed host, over http or https, must carry the full set of app cookies already
        // set during startup.
        for (String host : hosts) {
            String cookies = CookieManager.getInstance().getCookie(host);
            assertTrue(cookies, cookies.contains("nkdt=Mobile"));
            assertTrue(cookies, cookies.contains("nkdi="));
            assertTrue(cookies, cookies.contains("nkos=Android"));
            assertTrue(cookies, cookies.contains("nkav=3.2.0"));
            assertTrue(cookies, cookies.contains("nkaa=Sample Shop/3.2.0/30200 (Mobile, Android)"));
            assertTrue(cookies, cookies.contains("ShoppingApp=v3.2.0/Android"));
        }
    }

    @Test
    public void barClicksReachThePageOrGoBack() {
        view(R.id.menuButton).performClick();
        assertTrue(sentToPage().contains("nativeBtnClickedEventListener('MENU')"));
        view(R.id.titleButton).performClick();
        assertTrue(sentToPage().contains("nativeBtnClickedEventListener('TITLE')"));

        view(R.id.cartButton).performClick();
        // With no cart count set, the cart button shows a dialog instead of notifying the page;
        // after a count of "2" the click reaches the page.
        assertEquals("Giỏ hàng trống", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        exec("setText", "[\"CART\",\"2\"]");
        view(R.id.cartButton).performClick();
        assertTrue(sentToPage().contains("nativeBtnClickedEventListener('CART')"));

        // A listener registered for BACK replaces the default handling: the page's function is
        // called with the button name.
        exec("registerViewClickedEventListener", "[\"BACK\",\"onBack\"]");
        view(R.id.upButton).performClick();
        assertTrue(sentToPage().contains("onBack('BACK')"));

        exec("unregisterViewClickedEventListener", "[\"BACK\",\"onBack\"]");
        // Once unregistered, the up button falls back to web view history, so it goes back once
        // when history allows it.
        page.setCanGoBack(true);
        view(R.id.upButton).performClick();
        assertEquals(1, page.getGoBackInvocations());
    }

    @Test
    public void barCommandsShowHideAndSetText() {
        String[] names = { "NAVIGATIONBAR", "BACK", "MENU", "TITLE", "SHARE", "CART" };
        // The names and ids are paired by index: names[i] must hide and show ids[i].
        int[] ids = { R.id.actionBar, R.id.upButton, R.id.menuButton, R.id.titleButton, R.id.shareButton, R.id.cartButton };
        for (int i = 0; i < names.length; i++) {
            assertSucceeded(exec("hideView", "[\"" + names[i] + "\"]"));
            assertEquals(names[i], View.GONE, view(ids[i]).getVisibility());
            assertSucceeded(exec("showView", "[\"" + names[i] + "\"]"));
            assertEquals(names[i], View.VISIBLE, view(ids[i]).getVisibility());
        }

        // 16711680 is 0x00FF0000 with no alpha, yet the text color read back is 0xFFFF0000, so the
        // colour is shown fully opaque.
        assertSucceeded(exec("setText", "[\"MENU\",\"Danh mục\",16711680]"));
        assertEquals("Danh mục", text(R.id.menuButton));
        assertEquals(0xFFFF0000, ((TextView) view(R.id.menuButton)).getCurrentTextColor());
        // -16711936 is the signed int form of 0xFF00FF00 and is used as is.
        exec("setText", "[\"SHARE\",\"Chia sẻ\",-16711936]");
        assertEquals(0xFF00FF00, ((TextView) view(R.id.shareButton)).getCurrentTextColor());

        // Title text is trimmed; a non-blank title swaps the title button for the text view, and a
        // blank one swaps them back.
        exec("setText", "[\"TITLE\",\" Giỏ hàng \"]");
        assertEquals("Giỏ hàng", text(R.id.titleText));
        assertEquals(View.VISIBLE, view(R.id.titleText).getVisibility());
        assertEquals(View.GONE, view(R.id.titleButton).getVisibility());
        exec("setText", "[\"TITLE\",\" \"]");
        assertEquals(View.GONE, view(R.id.titleText).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.titleButton).getVisibility());

        exec("setText", "[\"CART\",\"3\"]");
        assertEquals("3", text(R.id.cartButton));

        assertSucceeded(exec("registerViewClickedEventListener", "[\"MENU\",\"onMenu\"]"));
        view(R.id.menuButton).performClick();
        assertTrue(sentToPage().contains("onMenu('MENU')"));
        String unregistered = exec("unregisterViewClickedEventListener", "[\"MENU\",\"onMenu\"]");
        assertSucceeded(unregistered);
        view(R.id.menuButton).performClick();
        // The click evaluated nothing new, so the last script is still the unregister answer.
        assertEquals(unregistered, sentToPage());

        String missing = exec("setText", "[\"MENU\"]");
        // The args hold only the name, so reading index 1 fails and the error text comes back with
        // a false flag.
        assertTrue(missing, missing.contains(",false,9,[\"Index 1 out of range [0..1)\"]"));
    }

    @Test
    public void webViewCommandsActOnTheWebView() throws InterruptedException {
        // Cordova's bridge calls exec on its own thread; the web view may only be used on the UI thread.
        Thread bridge = new Thread(() -> pluginManager.exec("shoppingcordovaplugin", "clearCache", "cb0", "[]"));
        bridge.start();
        bridge.join();
        // The bridge thread only queued the work; the web view is untouched until sentToPage idles
        // the main looper.
        assertFalse(page.wasClearCacheCalled());
        assertSucceeded(sentToPage());
        assertTrue(page.wasClearCacheCalled());
        assertSucceeded(exec("clearHistory", "[]"));
        assertTrue(page.wasClearHistoryCalled());

        // A fresh page has no history, so canGoBack answers false and goBack answers false without
        // going back.
        assertTrue(exec("canGoBack", "[]").contains(",true,1,[false]"));
        assertTrue(exec("goBack", "[]").contains(",true,1,[false]"));
        assertEquals(0, page.getGoBackInvocations());
        page.setCanGoBack(true);
        assertTrue(exec("canGoBack", "[]").contains(",true,1,[true]"));
        assertTrue(exec("goBack", "[]").contains(",true,1,[true]"));
        assertEquals(1, page.getGoBackInvocations());

        assertTrue(exec("getDeviceType", "[]").contains(",true,1,[\"Mobile\"]"));
        // With a smallest width of 600dp the device type becomes Tablet; it is Mobile without that
        // qualifier.
        RuntimeEnvironment.setQualifiers("+sw600dp");
        assertTrue(exec("getDeviceType", "[]").contains(",true,1,[\"Tablet\"]"));
    }

    @Test
    public void pageLoadingDrivesTheOverlay() throws InterruptedException {
        WebViewClient client = page.getWebViewClient();
        WebChromeClient chrome = page.getWebChromeClient();

        client.onPageStarted(webView, HOME, null);
        assertEquals(View.VISIBLE, view(R.id.overlay).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.progressBar).getVisibility());
        assertEquals(activity.getString(R.string.loading), text(R.id.messageText));
        chrome.onProgressChanged(webView, 50);
        assertEquals(50, ((ProgressBar) view(R.id.progressBar)).getProgress());
        // While loading, the web view stays hidden behind the overlay and the progress bar follows
        // onProgressChanged.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        // The test sleeps more than a second in real time before the next progress report, then
        // lets two seconds of looper time pass. After that, the overlay is gone and the web view
        // is shown, even before onPageFinished.
        Thread.sleep(1100);
        chrome.onProgressChanged(webView, 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, view(R.id.overlay).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        client.onPageFinished(webView, HOME);
        assertEquals(View.INVISIBLE, view(R.id.overlay).getVisibility());

        String failing = HOME + "cart";
        client.shouldOverrideUrlLoading(webView, failing);
        client.onPageStarted(webView, failing, null);
        // A failed host lookup, followed by the page finishing, leaves the overlay up with the
        // no-network message and a retry button.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", failing);
        client.onPageFinished(webView, failing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, view(R.id.overlay).getVisibility());
        assertEquals(activity.getString(R.string.no_netwwork), text(R.id.messageText));
        assertEquals(View.VISIBLE, view(R.id.retryButton).getVisibility());

        view(R.id.retryButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Retry reloads the URL that failed, not the home page.
        assertEquals(failing, page.getLastLoadedUrl());

        client.onPageStarted(webView, failing, null);
        // A timeout, unlike a failed host lookup, keeps the loading message and leaves the retry
        // button hidden.
        client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout", failing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(activity.getString(R.string.loading), text(R.id.messageText));
        assertEquals(View.INVISIBLE, view(R.id.retryButton).getVisibility());
    }
}
