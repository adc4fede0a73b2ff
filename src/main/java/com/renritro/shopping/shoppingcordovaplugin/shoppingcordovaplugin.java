/*
 * Adds a native top bar, a loading overlay and device cookies around a Cordova web view, and
 * bridges them to page JavaScript. On initialize, cookies are set and the bar layout is attached
 * and wired, then JavaScript drives the bar through execute: showing, hiding or retitling buttons
 * and registering click callbacks. Page lifecycle messages arrive through onMessage, and together
 * with progress callbacks they drive the overlay's slide and fade transitions. The flags
 * isLoading, canMakeNewRequest, webviewIsInvisible, isGoingBack, isReloading and isReceivedError
 * are shared across these callbacks and decide which transition runs.
 */
package com.renritro.shopping.shoppingcordovaplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renritro.shopping.R;
import com.renritro.shopping.contactslist.ui.ContactsListActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class shoppingcordovaplugin extends CordovaPlugin {

	/**
	 * Stays null until initialize assigns the service name, so log calls made before then use a
	 * null tag.
	 */
	private String TAG;

	// View names
	public static final String ACTION_BAR = "NAVIGATIONBAR";
	public static final String BTN_UP = "BACK";
	public static final String BTN_MENU = "MENU";
	public static final String BTN_TITLE = "TITLE";
	public static final String BTN_SHARE = "SHARE";
	public static final String BTN_CART = "CART";

	/**
	 * JavaScript function names called with the button name as a single quoted argument, as in
	 * nativeBtnClickedEventListener('MENU'). The up listener starts null, so back clicks navigate
	 * natively until a page registers one.
	 */
	private String jsUpButtonClickedEventListener = null;
	private String jsMenuButtonClickedEventListener = "nativeBtnClickedEventListener";
	private String jsTitleButtonClickedEventListener = "nativeBtnClickedEventListener";
	private String jsShareButtonClickedEventListener = "nativeBtnClickedEventListener";
	private String jsCartButtonClickedEventListener = "nativeBtnClickedEventListener";

	private View actionBar;
	private Button upButton;
	private Button menuButton;
	private Button titleButton;
	private TextView titleText;
	private Button shareButton;
	private Button cartButton;
	private ProgressBar progressBar;
	private Button retryButton;
	private TextView messageText;
	private ViewGroup overlay;
	private boolean isLoading = false;
	private boolean isFirstLoading = true;
	private boolean isGoingBack = false;
	private boolean isReloading = false;
	/**
	 * Set false when a load starts and true again only by showWebView, so extra page-start
	 * messages during one load are ignored.
	 */
	private boolean canMakeNewRequest = true;
	/**
	 * True from page start until the web view is revealed; while true, connection errors reported
	 * by the engine are ignored.
	 */
	private boolean webviewIsInvisible = false;
	/**
	 * Time of the last accepted page start, used by showWebView to hold the overlay for at least
	 * one second.
	 */
	long startTime;
	Handler handler = new Handler();
	private boolean isReceivedError = false;
	private String failingUrl;

	public shoppingcordovaplugin() {
		LOG.d(TAG, "shoppingcordovaplugin is being created");
	}

	/**
	 * Sets the initial context
	 *
	 * @param cordova
	 *            The context cordova
	 * @param webView
	 *            The cordova webview
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		TAG = this.getServiceName();
		LOG.d(TAG, "shoppingcordovaplugin is initializing...");

		// Cookies are set before the bar is attached, so they are in the cookie store before this
		// method returns.
		setCustomCookie();

		this.addActionBar();
	}

	/**
	 * Builds six cookies from app and device data and stores each for every host in setCookie. For
	 * version "1.2" and device type "phone", the ShoppingApp cookie is "ShoppingApp=v1.2/Android".
	 * If a NameNotFoundException is thrown partway, cookies already set stay set and the rest are
	 * skipped.
	 */
	protected void setCustomCookie() {
		try {

			AppInfo appInfo = new AppInfo(cordova.getActivity());

			// Cookie Device-Type
			String deviceType = appInfo.getDeviceType();
			String nkdtCookieKey = "nkdt";
			String nkdtCookie = String.format("%s=%s", nkdtCookieKey, deviceType);

			setCookie(nkdtCookie);

			// Cookie Device-Identifier
			String deviceIdentifier = Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
			String nkdiCookieKey = "nkdi";
			String nkdiCookie = String.format("%s=%s", nkdiCookieKey, deviceIdentifier);

			setCookie(nkdiCookie);

			// Cookie OS
			String os = "Android";
			String nkosCookieKey = "nkos";
			String nkosCookie = String.format("%s=%s", nkosCookieKey, os);

			setCookie(nkosCookie);

			// Cookie Version
			String version = appInfo.getVersionName();
			String nkavCookieKey = "nkav";
			String nkavCookie = String.format("%s=%s", nkavCookieKey, version);

			setCookie(nkavCookie);

			// Cookie Request Info
			String nkaaCookieKey = "nkaa";

			CharSequence appName = appInfo.getAppName();
			int appBuild = appInfo.getVersionCode();
			// Combined value shaped like "Name/1.2/5 (phone, Android)": app name, version name,
			// version code, then device type and OS.
			String infoCookieValue = String.format("%s/%s/%s (%s, %s)", appName, version, appBuild, deviceType, os);

			String infoCookieStr = String.format("%s=%s", nkaaCookieKey, infoCookieValue);

			setCookie(infoCookieStr);

			// Cookie ShoppingApp
			String osApp = "ShoppingApp";
			String osAppValue = String.format("v%s/%s", version, os);
			String osAppCookie = String.format("%s=%s", osApp, osAppValue);

			setCookie(osAppCookie);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the same cookie string under each of the five fixed origins so every host receives
	 * it.
	 */
	private void setCookie(String cookie){
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setCookie("http://www.store.example", cookie);
		cookieManager.setCookie("http://optimize.store-online.example", cookie);
		cookieManager.setCookie("http://www.demo4.store-online.example", cookie);
		cookieManager.setCookie("http://event.store.example", cookie);
		cookieManager.setCookie("https://mp.store-online.example", cookie);
	}

	/**
	 * Caches view references from the activity's content. It must run after the bar layout is
	 * attached, otherwise these lookups find nothing.
	 */
	private void findViews() {
		actionBar = cordova.getActivity().findViewById(R.id.actionBar);
		upButton = cordova.getActivity().findViewById(R.id.upButton);
		menuButton = cordova.getActivity().findViewById(R.id.menuButton);
		titleButton = cordova.getActivity().findViewById(R.id.titleButton);
		titleText = cordova.getActivity().findViewById(R.id.titleText);
		shareButton = cordova.getActivity().findViewById(R.id.shareButton);
		cartButton = cordova.getActivity().findViewById(R.id.cartButton);

		progressBar = cordova.getActivity().findViewById(R.id.progressBar);
		retryButton = cordova.getActivity().findViewById(R.id.retryButton);
		messageText = cordova.getActivity().findViewById(R.id.messageText);
		overlay = cordova.getActivity().findViewById(R.id.overlay);
	}

	/**
	 * Inflates the View and adds the action bar.
	 */
	@SuppressLint("InflateParams")
	protected void addActionBar() {
		LOG.d(TAG, "shoppingcordovaplugin is adding action bar()");
		// Paints the web view's container white so the area behind the hidden or sliding web view
		// is not transparent.
		if (webView.getView().getParent() instanceof View) {
			((View)webView.getView().getParent()).setBackgroundColor(Color.WHITE);
		}

		actionBar = cordova.getActivity().findViewById(R.id.actionBar);
		// The layout is inflated only when the activity does not already contain it, so a second
		// initialization reuses the existing bar instead of adding another copy.
		if (actionBar == null)
		{
			LayoutInflater inflater = LayoutInflater.from(cordova.getActivity());
			View topView = inflater.inflate(R.layout.top_action_bar, null);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			cordova.getActivity().addContentView(topView, layoutParams);
		}

		this.findViews();

		// With a registered listener the page handles back itself; otherwise isGoingBack makes the
		// next onPageStarted run the slide-out transition.
		upButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LOG.d(TAG, "Back button Click");
				if (jsUpButtonClickedEventListener != null) {
					webView.sendJavascript(String.format("%s('%s')", jsUpButtonClickedEventListener, "BACK"));
				} else {
					isGoingBack = true;
					webView.backHistory();
				}
			}
		});

		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LOG.d(TAG, "Menu button Click");
				if (jsMenuButtonClickedEventListener != null) {
					webView.sendJavascript(String.format("%s('%s')", jsMenuButtonClickedEventListener, "MENU"));
				}
			}
		});

		titleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LOG.d(TAG, "Title button Click");
				if (jsTitleButtonClickedEventListener != null) {
					webView.sendJavascript(String.format("%s('%s')", jsTitleButtonClickedEventListener, "TITLE"));
				}
			}
		});

		// Ignores the registered share listener and always opens the contacts list screen.
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LOG.d(TAG, "Search button Click");
				Intent myIntent = new Intent(cordova.getActivity(), ContactsListActivity.class);
				cordova.getActivity().startActivity(myIntent);
			}
		});

		cartButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LOG.d(TAG, "Cart button Click");
				// An empty cart label shows a modal notice with a single dismiss button and the
				// page is not notified; any label text forwards the click to JavaScript.
				if (cartButton.getText().length() <= 0) {
					AlertDialog.Builder dlg = new AlertDialog.Builder(cordova.getActivity());

					dlg.setMessage("Giỏ hàng trống");
					dlg.setTitle("Thông báo");
					dlg.setCancelable(false);

					dlg.setPositiveButton("Đóng", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					dlg.create();
					dlg.show();
				} else {
					if (jsCartButtonClickedEventListener != null) {
						webView.sendJavascript(String.format("%s('%s')", jsCartButtonClickedEventListener, "CART"));
					}
				}
			}
		});

		// Reloads the URL recorded by onReceivedError. isReloading makes onPageStarted hide the
		// web view at once instead of animating it.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isReloading = true;
				isGoingBack = false;
				webView.loadUrl(failingUrl);
			}
		});

		// The progress hook is installed only for the stock engine whose view is exactly
		// SystemWebView, not a subclass; with other engines the web view is revealed only by
		// onPageFinished.
		if (webView.getEngine() instanceof SystemWebViewEngine && webView.getEngine().getView().getClass().equals(SystemWebView.class)) {
			// Track page load progress to drive the progress bar and reveal the web view.
			final SystemWebViewEngine systemEngine = (SystemWebViewEngine) webView.getEngine();
			SystemWebView systemWebview = (SystemWebView)systemEngine.getView();
			systemWebview.setWebChromeClient(new SystemWebChromeClient(systemEngine) {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					progressBar.setProgress(newProgress);

					// Past 40 percent the page is revealed early, subject to the one-second
					// minimum checked in showWebView.
					if (newProgress > 40) {
						showWebView();
					}
				}
			});
		}
	}

	/**
	 * Executes the request.
	 * 
	 * @param action
	 *            The command to execute.
	 * @param args
	 *            The arguments passed to the call.
	 * @param callbackContext
	 *            The callback context used when calling back into JavaScript.
	 * @return Always true.
	 * @throws JSONException
	 *             A JSON Exception
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if ("showView".equals(action)) {
			try {
				String viewName = args.getString(0);
				showView(viewName);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Succeed"));
			} catch (Exception ex) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ex.getMessage()));
			}
		} else if ("hideView".equals(action)) {
			try {
				String viewName = args.getString(0);
				hideView(viewName);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Succeed"));
			} catch (Exception ex) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ex.getMessage()));
			}
		} else if ("setText".equals(action)) {
			try {
				String viewName = args.getString(0);
				String text = args.getString(1);
				// -1 tells setText to keep the current color; a third argument is optional.
				int color = -1;
				if (args.length() >= 3) {
					color = args.getInt(2);
				}
				setText(viewName, text, color);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Succeed"));
			} catch (Exception ex) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ex.getMessage()));
			}
		} else if ("registerViewClickedEventListener".equals(action)) {
			try {
				String viewName = args.getString(0);
				String function = args.getString(1);
				registerViewClickedEventListener(viewName, function);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Succeed"));
			} catch (Exception ex) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ex.getMessage()));
			}
		} else if ("unregisterViewClickedEventListener".equals(action)) {
			try {
				String viewName = args.getString(0);
				String function = args.getString(1);
				unregisterViewClickedEventListener(viewName, function);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Succeed"));
			} catch (Exception ex) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ex.getMessage()));
			}
		} else if ("clearCache".equals(action)) {
			// Web view history and cache calls are posted to the UI thread, and the result is sent
			// from there once the call has run.
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						webView.clearCache();
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Succeed"));
					} catch (Exception ex) {
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ex.getMessage()));
					}
				}
			});
		} else if ("clearHistory".equals(action)) {
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						webView.clearHistory();
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Succeed"));
					} catch (Exception ex) {
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ex.getMessage()));
					}
				}
			});
		} else if ("canGoBack".equals(action)) {
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, webView.canGoBack()));
					} catch (Exception ex) {
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ex.getMessage()));
					}
				}
			});
		} else if ("goBack".equals(action)) {
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						boolean canGoBack = webView.canGoBack();
						if (canGoBack) {
							webView.backHistory();
						}
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, canGoBack));
					} catch (Exception ex) {
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ex.getMessage()));
					}
				}
			});
		} else if ("getDeviceType".equals(action)) {
			try {
				String deviceType = this.getDeviceType();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, deviceType));
			} catch (Exception ex) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ex.getMessage()));
			}
		}

		return true;
	}

	/**
	 * Matches names case-insensitively against the constants above; an unknown name does nothing
	 * and still returns true.
	 */
	protected boolean showView(String viewName) throws Exception {
		final Activity activity =  cordova.getActivity();

		if (ACTION_BAR.equalsIgnoreCase(viewName)) {
			activity.runOnUiThread(new Runnable(){
				public void run() {
					actionBar.setVisibility(View.VISIBLE);
				}
			});
		}
		else if (BTN_UP.equalsIgnoreCase(viewName)) {
			activity.runOnUiThread(new Runnable(){
				public void run() {
					upButton.setVisibility(View.VISIBLE);
				}
			});
		}
		else if (BTN_MENU.equalsIgnoreCase(viewName)) {
			activity.runOnUiThread(new Runnable(){
				public void run() {
					menuButton.setVisibility(View.VISIBLE);
				}
			});
		}
		else if (BTN_TITLE.equalsIgnoreCase(viewName)) {
			activity.runOnUiThread(new Runnable(){
				public void run() {
					titleButton.setVisibility(View.VISIBLE);
				}
			});
		}
		else if (BTN_SHARE.equalsIgnoreCase(viewName)) {
			activity.runOnUiThread(new Runnable() {
				public void run() {shareButton.setVisibility(View.VISIBLE);
				}
			});
		}
		else if (BTN_CART.equalsIgnoreCase(viewName)) {
			activity.runOnUiThread(new Runnable() {
				public void run() {cartButton.setVisibility(View.VISIBLE);
				}
			});
		}
		return true;
	}

	/**
	 * GONE removes the view from layout so neighbouring buttons take up the freed space.
	 */
	protected boolean hideView(String viewName) throws Exception {
		final Activity activity =  cordova.getActivity();

		if (ACTION_BAR.equalsIgnoreCase(viewName)) {
			activity.runOnUiThread(new Runnable(){
				public void run() {
					actionBar.setVisibility(View.GONE);
				}
			});
		}
		else if (BTN_UP.equalsIgnoreCase(viewName)) {
			activity.runOnUiThread(new Runnable(){
				public void run() {
					upButton.setVisibility(View.GONE);
				}
			});
		}
		else if (BTN_MENU.equalsIgnoreCase(viewName)) {
			activity.runOnUiThread(new Runnable(){
				public void run() {
					menuButton.setVisibility(View.GONE);
				}
			});
		}
		else if (BTN_TITLE.equalsIgnoreCase(viewName)) {
			activity.runOnUiThread(new Runnable(){
				public void run() {
					titleButton.setVisibility(View.GONE);
				}
			});
		}
		else if (BTN_SHARE.equalsIgnoreCase(viewName)) {
			activity.runOnUiThread(new Runnable() {
				public void run() {shareButton.setVisibility(View.GONE);
				}
			});
		}
		else if (BTN_CART.equalsIgnoreCase(viewName)) {
			activity.runOnUiThread(new Runnable() {
				public void run() {cartButton.setVisibility(View.GONE);
				}
			});
		}
		return true;
	}

	/**
	 * Colors are RGB ints whose alpha is forced to opaque: 0x336699 becomes 0xFF336699. An
	 * argument of -1, which equals 0xFFFFFFFF, always leaves the color as it is.
	 */
	protected boolean setText(String viewName, final String text, final int color) throws Exception {
		final Activity activity =  cordova.getActivity();

		if (BTN_UP.equalsIgnoreCase(viewName)) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					upButton.setText(text);
					if (color != -1) {
						upButton.setTextColor(0xFF000000 | color);
					}
				}
			});
		}
		else if (BTN_MENU.equalsIgnoreCase(viewName)) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					menuButton.setText(text);
					if (color != -1) {
						menuButton.setTextColor(0xFF000000 | color);
					}
				}
			});
		}
		else if (BTN_TITLE.equalsIgnoreCase(viewName)) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Trimmed non-empty text replaces the title button with the text label; blank
					// text clears the label and brings the button back.
					if (text.trim().length() > 0) {
						titleText.setText(text.trim());
						if (color != -1) {
							titleText.setTextColor(0xFF000000 | color);
						}
						titleText.setVisibility(View.VISIBLE);
						titleButton.setVisibility(View.GONE);
					} else {
						titleText.setText(null);
						titleText.setVisibility(View.GONE);
						titleButton.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		else if (BTN_SHARE.equalsIgnoreCase(viewName)) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					shareButton.setText(text);
					if (color != -1) {
						shareButton.setTextColor(0xFF000000 | color);
					}
				}
			});
		}
		else if (BTN_CART.equalsIgnoreCase(viewName)) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					String currentText = cartButton.getText().toString();
					// The label and the pulse run only when the count text actually changes, so
					// repeated identical updates do not animate.
					if (!text.equals(currentText)) {
						cartButton.setText(text);
						if (color != -1) {
							cartButton.setTextColor(0xFF000000 | color);
						}

						// Grows the label to twice its size around its center while fading it out
						// over 500 ms; with no fill-after set it returns to normal when the
						// animation ends.
						ScaleAnimation scaleAnimation = new ScaleAnimation(1, 2, 1, 2, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
						scaleAnimation.setDuration(500);

						Animation alphaAnimation = new AlphaAnimation(1, 0);
						alphaAnimation.setDuration(500);

						AnimationSet animationSet = new AnimationSet(true);
						animationSet.addAnimation(scaleAnimation);
						animationSet.addAnimation(alphaAnimation);
						cartButton.startAnimation(animationSet);
					}
				}
			});
		}
		return true;
	}

	/**
	 * Replaces any earlier listener for that button; an unknown name is ignored.
	 */
	protected boolean registerViewClickedEventListener(String viewName, String jsListener) throws Exception {
		if (BTN_UP.equalsIgnoreCase(viewName)) {
			jsUpButtonClickedEventListener = jsListener;
		}
		else if (BTN_MENU.equalsIgnoreCase(viewName)) {
			jsMenuButtonClickedEventListener = jsListener;
		}
		else if (BTN_TITLE.equalsIgnoreCase(viewName)) {
			jsTitleButtonClickedEventListener = jsListener;
		}
		else if (BTN_SHARE.equalsIgnoreCase(viewName)) {
			jsShareButtonClickedEventListener = jsListener;
		}
		else if (BTN_CART.equalsIgnoreCase(viewName)) {
			jsCartButtonClickedEventListener = jsListener;
		}
		return true;
	}

	/**
	 * The function name argument is not compared, so any call clears that button's listener.
	 * Clearing the up listener restores native back; clearing menu, title or cart makes their
	 * clicks do nothing.
	 */
	protected boolean unregisterViewClickedEventListener(String viewName, String jsListener) throws Exception {
		if (BTN_UP.equalsIgnoreCase(viewName)) {
			jsUpButtonClickedEventListener = null;
		}
		else if (BTN_MENU.equalsIgnoreCase(viewName)) {
			jsMenuButtonClickedEventListener = null;
		}
		else if (BTN_TITLE.equalsIgnoreCase(viewName)) {
			jsTitleButtonClickedEventListener = null;
		}
		else if (BTN_SHARE.equalsIgnoreCase(viewName)) {
			jsShareButtonClickedEventListener = null;
		}
		else if (BTN_CART.equalsIgnoreCase(viewName)) {
			jsCartButtonClickedEventListener = null;
		}
		return true;
	}

	protected String getDeviceType() {
		AppInfo appInfo = new AppInfo(cordova.getActivity());
		return appInfo.getDeviceType();
	}

	// -------------------------------------------------------------------------
	// Message Events
	// -------------------------------------------------------------------------

	@Override
	public Object onMessage(String id, Object data) {
		Object result = super.onMessage(id, data);

		if ("onPageStarted".equals(id)) {
			this.onPageStarted((String)data);
		}
		else if ("onPageFinished".equals(id)) {
			this.onPageFinished((String)data);
		}
		else if ("onReceivedError".equals(id)) {
			// Each field falls back to a default when it is missing, so a partial error object is
			// still handled.
			JSONObject jData = (JSONObject)data;

			int errorCode = Integer.MIN_VALUE;
			String description = "Unknow error";
			String url = "Unknow URL";

			try {
				errorCode = jData.getInt("errorCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				description = jData.getString("description");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				url = jData.getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Equivalent to: forward every error except a connection error while the web view is
			// hidden.
			if (errorCode != WebViewClient.ERROR_CONNECT || (errorCode == WebViewClient.ERROR_CONNECT && !webviewIsInvisible)) {
				this.onReceivedError(errorCode, description, url);
			}

			// Report the error as handled.
			result = true;
		}

		return result;
	}

	@Override
	public boolean onOverrideUrlLoading(String url) {
		LOG.d(TAG, "shouldOverrideUrlLoading(): " + url);

		// Any navigation the web view intercepts is treated as forward, so the overlay slides in
		// rather than the page sliding out.
		isGoingBack = false;
		return super.onOverrideUrlLoading(url);
	}

	protected void onPageStarted(String url) {
		// A second start during a load that has not yet been revealed is ignored, keeping one
		// transition and one startTime per load.
		if (isLoading && !canMakeNewRequest) {
			return;
		}

		isLoading = true;
		canMakeNewRequest = false;

		startTime = System.currentTimeMillis();

		// Back navigation slides the page right by its own width; forward navigation slides the
		// overlay in from the right; the first load and retries hide the page at once. Both slides
		// leave the page invisible behind the overlay when they end.
		if (isGoingBack) {
			TranslateAnimation translateAniForWebview = new TranslateAnimation(0, webView.getView().getWidth(), 0, 0);
			translateAniForWebview.setInterpolator(new DecelerateInterpolator(1.75f));
			translateAniForWebview.setDuration(500);

			translateAniForWebview.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					overlay.setVisibility(View.VISIBLE);
					webView.getView().setVisibility(View.INVISIBLE);
				}
			});

			webView.getView().startAnimation(translateAniForWebview);
		} else if (isFirstLoading || isReloading) {
			webView.getView().setVisibility(View.INVISIBLE);
			overlay.setVisibility(View.VISIBLE);
		} else {
			TranslateAnimation translateAniForOverlay = new TranslateAnimation(webView.getView().getWidth(), 0, 0, 0);
			translateAniForOverlay.setInterpolator(new DecelerateInterpolator(1.75f));
			translateAniForOverlay.setDuration(500);

			translateAniForOverlay.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					overlay.setVisibility(View.VISIBLE);
					webView.getView().setVisibility(View.INVISIBLE);
				}
			});

			overlay.startAnimation(translateAniForOverlay);
		}

		// Marked invisible at once even while a slide is still running, so showWebView and error
		// filtering treat the page as hidden from this point.
		webviewIsInvisible = true;

		progressBar.setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.INVISIBLE);
		messageText.setText(R.string.loading);
		messageText.setVisibility(View.VISIBLE);
	}

	/**
	 * Reveals the page during loading only once and only after the overlay has been up for more
	 * than one second. For example, 45 percent at 600 ms does nothing, and 60 percent at 1200 ms
	 * starts a one-second fade-in. Faster loads are revealed by onPageFinished instead.
	 */
	private void showWebView() {
		long difference = (System.currentTimeMillis() - startTime);

		if (!isLoading || !webviewIsInvisible) return;

		if (difference > 1000){
			AlphaAnimation alphaAnimationForWebview = new AlphaAnimation(0, 1);
			alphaAnimationForWebview.setDuration(1000);
			alphaAnimationForWebview.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Making overlay invisible
					overlay.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					webView.getView().setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}
			});

			webView.getView().startAnimation(alphaAnimationForWebview);

			// These flags are set when the fade starts, not when it ends. Setting isGoingBack here
			// means a later page start that does not pass through onOverrideUrlLoading uses the
			// back slide.
			webviewIsInvisible = false;
			canMakeNewRequest = true;
			isGoingBack = true;
		}
	}

	/**
	 * Errors outside a load are dropped. A connection error ends the load immediately and stops
	 * the engine when the activity is a TNDActivity; other errors wait for onPageFinished to show
	 * the retry screen.
	 */
	protected void onReceivedError(int errorCode, String description, String failingUrl) {
		if (!isLoading) return;

		this.failingUrl = failingUrl;
		isReceivedError = true;
		if (errorCode == WebViewClient.ERROR_CONNECT) {
			onPageFinished(failingUrl);
			Activity activity = cordova.getActivity();
			if (activity instanceof TNDActivity) {
				((TNDActivity) activity).webViewEngine.stopLoading();
			}
		}
	}

	/**
	 * Ends the current load. On error, the no-network message and retry button appear after one
	 * second, and isFirstLoading stays true so the next load hides the page instantly. On success,
	 * the overlay is cleared and the page shown.
	 */
	protected void onPageFinished(String url) {
		if (!isLoading) return;

		if (isReceivedError) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					overlay.setVisibility(View.VISIBLE);
					messageText.setText(R.string.no_netwwork);
					messageText.setVisibility(View.VISIBLE);
					retryButton.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					webView.getView().setVisibility(View.INVISIBLE);
				}
			}, 1000);
		} else {
			overlay.setVisibility(View.INVISIBLE);
			messageText.setText(null);
			messageText.setVisibility(View.INVISIBLE);
			retryButton.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.GONE);
			webView.getView().setVisibility(View.VISIBLE);

			webviewIsInvisible = false;
			isFirstLoading = false;
		}

		// The up listener is cleared after every load, so each page must register it again to keep
		// handling back itself.
		jsUpButtonClickedEventListener = null;
		isLoading = false;
		isGoingBack = true;
		isReloading = false;
		isReceivedError = false;
	}
}
