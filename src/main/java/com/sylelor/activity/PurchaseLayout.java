/*
 * Hosts a purchase web page inside a RelativeLayout and connects it to native in-app billing and
 * to the game. Static entry points post work to the UI thread and act on the most recently
 * constructed instance, which lazily builds a GSWebViewBase with JavaScript enabled and
 * GSPurchaseJSInterface attached as "godgame". Page scripts send JSON commands through that
 * interface, and these become messages on the game handler, which later calls handleMessage to
 * show dialogs, start or consume purchases, load callback URLs or post notifications on the GL
 * thread. PurchaseWebViewClient sends certain URL schemes to other activities, and
 * PurchaseWebChromeClient drives the progress dialog and hosts script-opened windows in a popup
 * layout.
 */
package com.sylelor.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sylelor.GSAccount;
import com.sylelor.GSDeviceInfo;
import com.sylelor.GSGameInstance;
import com.sylelor.GSNativeMethod;
import com.sylelor.GSPurchase;
import com.sylelor.GSWebViewBase;
import com.sylelor.GSWebViewPopupLayout;
import com.sylelor.activity.GameInstance.GodGameMessages;
import com.godgame.ToolBox.CodeUtility;
import com.godgame.ToolBox.DebugLog;
import com.godgame.ToolBox.GameRandom;
import com.godgame.ToolBox.R;
import com.godgame.purchaseV3.GodGamePurchase;
import com.loopj_gs.android.http.AsyncHttpClient;
import com.loopj_gs.android.http.AsyncHttpResponseHandler;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseLayout extends RelativeLayout implements DialogInterface.OnCancelListener
{
	private static final String TAG = "TAG_" + PurchaseLayout.class.getSimpleName();
	private static final boolean DEBUG_LOG_OF_PURCHASE = false;
	
	private Context                 mContext;
	/**
	 * Configured as not cancelable, so every error dialog created from it can only be closed with
	 * its OK button.
	 */
	private AlertDialog.Builder     mAlertDialogBuilder;
	/**
	 * Shared loading dialog, shown while a page loads and toggled by PURCHASE_PROGRESS_SHOW
	 * messages.
	 */
	private ProgressDialog          mProgressDialog;
	
	/**
	 * Null until recreateWebView runs and null again after removeWebView; setWebViewSwallowKey and
	 * webViewLoadURL check for that, while handleMessage, setUseWideViewPort and the web view
	 * client use it directly.
	 */
	private GSWebViewBase           mWebView            = null;
	/**
	 * Handed to every web view and teach popup created afterwards; only the listener constructor
	 * sets it, so it stays null for instances built by layout inflation.
	 */
	private GSWebViewBase.IGSWebViewListener mWebViewListener = null;
	/**
	 * Popup holding a window opened by page script through onCreateWindow; non-null exactly while
	 * that popup is attached.
	 */
	private GSWebViewPopupLayout    mWebViewPopupLayout;
	/**
	 * Popup opened by openTeachWebView; closePopupWebView removes it before it looks at the script
	 * popup.
	 */
	private GSWebViewPopupLayout    mTeachWebViewPopupLayout = null;
	
	private String                  mGoogleBillingSuccessCallback;
	private String                  mGoogleBillingFailCallback;
	
	/**
	 * 40dp converted to pixels once in initialize; popups get the full value on the left and right
	 * and half of it on the top and bottom.
	 */
	private int                     mWebViewPopupPadding;
	
	/**
	 * Overwritten by each constructor, so the static methods act on the last instance built and
	 * would fail with a NullPointerException if called before any construction.
	 */
	private static PurchaseLayout   instance_;
	public static PurchaseLayout    getInstance() { return instance_; }
	
	private String                  mDeviceReferenceToken;
	/**
	 * Static container that web views and popups are added to; initialize sets it to this, so it
	 * always follows instance_.
	 */
	private static RelativeLayout   mContentView;
	
	/**
	 * Set on every accepted load and cleared by the first progress of 100 that follows while
	 * visible, so saved purchase data is reported once per load.
	 */
	private boolean                 mIsFirstInWeb           = false;
	/**
	 * While true, webViewLoadURL also accepts an empty URL; the first accepted load clears it and
	 * webviewGoHome sets it again.
	 */
	private boolean                 mIsFirstWebLoad         = true;
	
	public PurchaseLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context);
		instance_ = this;
	}
	
	public PurchaseLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
		instance_ = this;
	}
	
	/**
	 * Constructor for use from code; the listener is stored after initialize, which creates no web
	 * view, so every later web view receives it.
	 */
	public PurchaseLayout(Context context, GSWebViewBase.IGSWebViewListener webViewListener)
	{
		super(context);
		initialize(context);
		instance_ = this;
		
		mWebViewListener = webViewListener;
	}
	
	/**
	 * The order matters: setWebViewMargins creates the web view when it is missing, so the touch
	 * listener from setIsVisible has a target and webViewLoadURL, which returns on a null view,
	 * actually loads. A changeURL of 1 loads the URL as given.
	 */
	public static void showWebView(final String webViewURL, final float left, final float top, final float right, final float bottom)
	{
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				
				instance_.setWebViewMargins(left, top, right, bottom);
				instance_.setIsVisible(true);
				instance_.webViewLoadURL(webViewURL, 1);
			}
		});
	}
	
	public static void setMargins(final float left, final float top, final float right, final float bottom)
	{
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				instance_.setWebViewMargins(left, top, right, bottom);
			}
		});
	}
	
	/**
	 * Does nothing until a web view exists, because webViewLoadURL returns early when mWebView is
	 * null.
	 */
	public static void loadURL(final String url)
	{
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				instance_.webViewLoadURL(url, 1);
			}
		});
	}
	
	public static void setWebViewVisible(final boolean isVisible)
	{
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				instance_.setIsVisible(isVisible);
			}
		});
	}
	
	/**
	 * Posted to the UI thread like the other static entry points; after it runs, setWebViewMargins
	 * or openTeachView must run again before a page can load.
	 */
	public static void destroyWebView()
	{
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				instance_.removeWebView();
			}
		});
	}
	
	
	/**
	 * Runs openTeachWebView on the UI thread; that method also creates the main web view if it is
	 * missing.
	 */
	public static void openTeachView(final String webViewURL)
	{
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				instance_.openTeachWebView(webViewURL);
			}
		});
	}
	
	/**
	 * Callers pass false while a popup is attached and true once the main page is alone again;
	 * when no web view exists the flag is dropped.
	 */
	private void setWebViewSwallowKey(boolean isSwallowKey) {
		if (null == mWebView) {
			return;
		}
		
		mWebView.setSwallowKey(isSwallowKey);
	}
	
	/**
	 * Inflates the layout into this view, stores this as the static container and starts hidden
	 * (GONE) until setIsVisible(true) is called.
	 */
	private void initialize(Context context)
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sylelor_cocos2d_web_layout, this);
		
		mContext = context;
		mContentView = this;
		
		// For example, at a display density of 2.0 this yields 80 pixels, giving popups 80 px side
		// padding and 40 px top and bottom padding.
		mWebViewPopupPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setMessage(context.getString(R.string.godgame_purchase_loading_content));
		// onCancel is empty, so cancelling with the back key only hides the dialog and triggers
		// nothing else.
		mProgressDialog.setOnCancelListener(this);
		
		mAlertDialogBuilder = new AlertDialog.Builder(context);
		mAlertDialogBuilder.setCancelable(false);
		
		mDeviceReferenceToken = null;
		
		setVisibility(View.GONE);
	}
	
	/**
	 * Detaches the view from the container before destroying it and then clears the field, so the
	 * next setWebViewMargins or openTeachWebView builds a new one.
	 */
	public void removeWebView()
	{
		if (null != mWebView) {
			mContentView.removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}
	}
	
	/**
	 * Hiding removes the touch listener and hands focus back to the GL surface view so the game
	 * receives input again. Showing installs a listener that pulls focus to the web view on each
	 * press or release; it returns false so the WebView still handles the touch itself.
	 */
	public void setIsVisible(boolean isVisible)
	{
		setVisibility(isVisible ? View.VISIBLE : View.GONE);
		
		if ( !isVisible ) {
			if ( null != mWebView ) {
				mWebView.setOnTouchListener(null);
			}
			GSGameInstance.getSharedInstance().getGLSurfaceView().requestFocus();
		}
		else {
			if ( null != mWebView ) {
				mWebView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						final int action = event.getAction();
						if ( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ) {
							if ( !v.hasFocus() ) {
								v.requestFocus();
							}
						}
						return false;
					}
				});
			}
		}
	}
	
	public boolean getIsVisible()
	{
		return (getVisibility() == View.VISIBLE);
	}
	
	/**
	 * Creates the web view when it is missing, so this is also how the view comes into being.
	 * Margins are truncated to whole pixels (12.7 becomes 12), and at most one open popup is
	 * closed afterwards.
	 */
	public void setWebViewMargins(float left, float top, float right, float bottom)
	{
		if (null == mWebView)
		{
			recreateWebView();
		}
		// The cast holds because recreateWebView adds the view to this RelativeLayout with default
		// parameters.
		LayoutParams params = (LayoutParams)mWebView.getLayoutParams();
		params.setMargins((int)left, (int)top, (int)right, (int)bottom);
		mWebView.setLayoutParams(params);
		closePopupWebView();
	}
	
	/**
	 * WebView.onResume is reached by reflection and any exception is swallowed, including the
	 * NullPointerException Method.invoke throws when mWebView is null. The purchase component is
	 * resumed only while this layout is hidden.
	 */
	public void onResume()
	{
		try {
			if ( null != mTeachWebViewPopupLayout ) {
				mTeachWebViewPopupLayout.onResume();
			}
			
			Class.forName("android.webkit.WebView").getMethod("onResume", (Class[])null).invoke(mWebView, (Object[])null);
		} catch (Exception e) { }

		if ( !getIsVisible() ) {
			GSPurchase.getInstance().onResume();
		}
	}
	
	/**
	 * Mirrors onResume: the teach popup is paused first, then the main web view by reflection, and
	 * failures are ignored.
	 */
	public void onPause()
	{
		try {
			if ( null != mTeachWebViewPopupLayout ) {
				mTeachWebViewPopupLayout.onPause();
			}
			
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[])null).invoke(mWebView, (Object[])null);
		} catch (Exception e) { }
	}
	
	/**
	 * Destroys the web view when the layout leaves the window, but the field keeps its reference.
	 */
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		if ( null != mWebView ) {
			mWebView.destroy();
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
	}
	
	/**
	 * Requires an existing web view; calling it before setWebViewMargins or openTeachWebView
	 * throws a NullPointerException.
	 */
	public void setUseWideViewPort(boolean isUse) {
		WebSettings wv = mWebView.getSettings();
		wv.setUseWideViewPort(isUse);
	}
	
	/**
	 * Produces the isApk value sent with the bill page URL. The encrypted download check is tested
	 * first; otherwise "1" marks a Play Store install and "2" anything else.
	 */
	private String getIsAPKEnc()
	{
		if ( GSDeviceInfo.getEncIsDownloadFormSylelor() ) {
			return "7168";
		}
		
		return GSDeviceInfo.getIsDownloadFromGooglePlay() ? "1" : "2";
	}
	
	/**
	 * msg.what is mapped back through GodGameMessages.valueOf, and senders use ordinal(), so both
	 * sides depend on the enum order. Every message is reported as handled by returning true.
	 */
	public boolean handleMessage(Message msg)
	{
		switch ( GodGameMessages.valueOf(msg.what) )
		{
		case PURCHASE_PROGRESS_SHOW:
			{
				// Nonzero arg1 shows the dialog and zero dismisses it; the chrome client sends 0
				// with a 500 ms delay once a page finishes.
				if ( 0 != msg.arg1 ) {
					mProgressDialog.show();
				}
				else {
					mProgressDialog.dismiss();
				}
			}
			break;
			
		case PURCHASE_GOOGLE_IAB_SETUP:
			GSPurchase.getInstance().setup();
			break;
		case PURCHASE_GOOGLE_IAB_START:
			{
				AndroidPaymentParam apParameter = (AndroidPaymentParam)msg.obj;
				
				final String productId     = apParameter.mProductId;
				final String payload       = apParameter.mPayload;
				final String successUrl    = apParameter.mSuccessUrl;
				final String failUrl       = apParameter.mFailUrl;
				
				// When the product id or payload is empty the request is dropped: no purchase, no
				// dialog and no callback.
				if ( productId.length() > 0 && payload.length() > 0 )
				{
					GSPurchase.buyItem(productId, payload,
							new GSPurchase.GSPurchaseFinishedListener() {
								@Override
								public void onPurchaseFinished(String result, String response, String errorMessage, GodGamePurchase purchaseData) {
									
									String sCallback = "";
									
									if ( result.length() == 0 ) {
										if ( failUrl.length() > 0 ) {
											sCallback = String.format(Locale.ENGLISH, "%ssuccess=0&PSKEY=%s&msg=%s&rnd=%d", 
													failUrl, GSAccount.getSessionKey(), URLEncoder.encode(errorMessage), GameRandom.getIntRandomZeroTo(50000));
										}
										
										AlertDialog dlg = mAlertDialogBuilder.create();
										dlg.setMessage(errorMessage);
										dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message)null);
										dlg.show();
									}
									else {
										// The signed purchase is stored before the server is told;
										// the stored data is reported again on the next full page
										// load and cleared by the page's del_purchase command.
										final String saveData = GSPurchase.generateIabPurchase(purchaseData.getOriginalJson(), purchaseData.getSignature()); 
										GameInstance.getSharedInstance().savePurchaseData(saveData);
										
										if ( successUrl.length() != 0 ) {
											// A "?" separates successUrl from saveData, and the
											// GET is sent with an 8 second timeout and its
											// response ignored.
											sCallback = String.format(Locale.ENGLISH, "%s?%s&PSKEY=%s&rnd=%d&token=%s",
													successUrl, saveData, GSAccount.getSessionKey(), GameRandom.getIntRandomZeroTo(50000), purchaseData.getToken());
											
											AsyncHttpClient client = new AsyncHttpClient();
											client.setTimeout(8000);
											client.get(sCallback, new AsyncHttpResponseHandler() { });
										}
									}
									
									Log(Log.ERROR, sCallback);
									
									// The main web view shows the callback page only when the page
									// supplied both URLs; on success this requests the same URL a
									// second time, and with no failUrl the error dialog is the
									// only feedback.
									if ( failUrl.length() > 0 && successUrl.length() > 0 ) {
										mWebView.loadUrl(sCallback);
									}
								}
							});
				}
			}
			break;
		case PURCHASE_GOOGLE_IAB_CONSUME:
			{
				// Only the SKU reaches consumeItem, and the notifications are posted on the GL
				// thread right away without waiting for the consume to finish.
				final GodGamePurchase purchaseData = (GodGamePurchase)msg.obj;
				
				GSPurchase.consumeItem(purchaseData.getSku(), false);
				
				// Refresh purchase web view, and notify the game
				GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						GSJSNativeMethod.postNotificationMessage("NotifyRemovePurchaseWebView");
						GSJSNativeMethod.postNotificationMessage("NotifyPurchaseSuccess");
					}
				});
			}
			break;
			
		case PURCHASE_JSCMD_WEB_PURCHASE_RESULT:
			{
				// arg1 carries the success flag from finish_bill: 1 removes the web view and
				// reports success, any other value removes it and shows msg.obj as the reason.
				if ( msg.arg1 == 1 ) {
					// Refresh purchase web view, and notify the game
					GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
						@Override
						public void run() {
							GSJSNativeMethod.postNotificationMessage("NotifyRemovePurchaseWebView");
							GSJSNativeMethod.postNotificationMessage("NotifyPurchaseSuccess");
						}
					});
				}
				else {
					// Refresh purchase web view
					GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
						@Override
						public void run() {
							GSJSNativeMethod.postNotificationMessage("NotifyRemovePurchaseWebView");
						}
					});
					
					AlertDialog dlg = mAlertDialogBuilder.create();
					dlg.setMessage((String)msg.obj);
					dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message)null);
					dlg.show();
				}
			}
			break;
			
		case PURCHASE_JSCMD_BROWSER:
			// Despite the command name, the URL is opened inside the main web view.
			mWebView.loadUrl((String)msg.obj);
			break;
			
		case PURCHASE_JSCMD_SMSAPP:
			{
				try {
					// msg.obj is the SENDTO intent built by the smsapp command; with no app to
					// handle it, a localized dialog is shown.
					getContext().startActivity((Intent)msg.obj);
				} catch (ActivityNotFoundException e) {
					AlertDialog dlg = mAlertDialogBuilder.create();
					dlg.setMessage(getContext().getString(com.sylelor.VideoChat.R.string.godgame_purchase_sms_not_support));
					dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message)null);
					dlg.show();
				}
			}
			break;
			
		case PURCHASE_JSCMD_DEL_PURCHASE:
			{
				// Clears the stored purchase so it is no longer reported on the next page load.
				GameInstance.getSharedInstance().savePurchaseData(null);
			}
			break;
			
		case PURCHASE_JSCMD_GO_PLAY:
			{
				GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						GSNativeMethod.postNotificationMessage("NotifyPurchaseGoQuickPlay");
					}
				});
			}
			break;
			
		case PURCHASE_JSCMD_REDIRECT_TO_BILL_PAGE:
			{
				GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						GSNativeMethod.postNotificationMessage("NotifyPurchaseWebViewRedirectToBillPage");
					}
				});
			}
			break;
			
		case PURCHASE_JSCMD_SET_MONEY:
			{
				try {
					// The parsed amount is discarded; parsing only validates the text, so "120"
					// triggers NotifyPurchaseRecord while "12a" sends a debug log instead.
					Long.parseLong((String)msg.obj);
					
					GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
						@Override
						public void run() {
							GSJSNativeMethod.postNotificationMessage("NotifyPurchaseRecord");
						}
					});
				}
				catch (NumberFormatException e) {
					DebugLog.sendDebugLog(GSDeviceInfo.getBundleID(), GSDeviceInfo.getGameVersion(), String.format("got numberformatexception in setmoney = %s", msg.obj));
				}
			}
			break;
		case PURCHASE_CLOSE_POPWINDOW:
			{
			    closePopupWebView();
			}
			break;
			
		default:
			break;
		}
		
		return true;
	}
	
	/**
	 * Resetting the flag lets the empty URL pass, and changeURL 0 then loads the bill page with no
	 * extra parameters.
	 */
	public void webviewGoHome() {
		mIsFirstWebLoad = true;
		webViewLoadURL("", 0);
	}
	
	/**
	 * Always builds a fresh view, added with default parameters. Multiple windows are enabled so
	 * window.open reaches onCreateWindow, caching is off so every load fetches fresh content, and
	 * "godgame" is the object name page scripts call.
	 */
	private void recreateWebView()
	{
		removeWebView();
		mWebView = new GSWebViewBase(mContext);
		mWebView.setWebViewFocusable(true);
		mContentView.addView(mWebView);
		WebSettings settings = mWebView.getSettings();
		settings.setSupportZoom(true);
		
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		mWebView.setWebViewListener(mWebViewListener);
		
		mWebView.setWebViewClient(new PurchaseWebViewClient());
		mWebView.setWebChromeClient(new PurchaseWebChromeClient());
		mWebView.addJavascriptInterface(new GSPurchaseJSInterface(), "godgame");
		CodeUtility.setViewLayerTypeHardwareAccelerated(mWebView, false);
	}

	/**
	 * changeURL 0 wraps the given text as the trailing query of the bill service URL, so it should
	 * be parameters such as "item=3", which ends the result with "...&isApk=2&item=3". Any other
	 * value loads url as is.
	 */
	public void webViewLoadURL(String url, int changeURL)
	{
		if (null == mWebView)
		{
			return;
		} else {
			// An empty URL is accepted only on the first load or after webviewGoHome; later empty
			// URLs are ignored.
			if (true == mIsFirstWebLoad) {
				
			} else if (url.length() == 0)
			{
				return;
			}
			mIsFirstWebLoad = false;
			// Arms the one-time report of stored purchase data in
			// PurchaseWebChromeClient.onProgressChanged.
			mIsFirstInWeb = true;
			
			if ( changeURL == 0 ) {
				final int paymentBits = GameInstance.getSharedInstance().getPaymentBit();
				final String sessionKey = GSAccount.getSessionKey();
				final String isApk = getIsAPKEnc();
				// Sent as payment_version; the service side reads it from the query.
				final int clientVersion = 5;
				final String sylelorService = "https://www.vendor.example/mobile/bill.php";
				
				url = String.format(Locale.ENGLISH, "%s?game=%d&drt=%s&go2Android=%s&PSKEY=%s&bundleID=%s&version=%s&payment_version=%d&deviceName=%s&rand=%d&payment_bits=%d&machineid=%s&isApk=%s&%s",
									sylelorService, GSDeviceInfo.getGameNumber(), "", GSDeviceInfo.getContainerBundleID(), sessionKey, GSDeviceInfo.getBundleID(), GSDeviceInfo.getGameVersion(),
									clientVersion, GSDeviceInfo.getDeviceName(), GameRandom.getIntRandomZeroTo(50000), paymentBits, GSDeviceInfo.getUUID(), isApk, url);
			}
			
			// Re-enabled on every load because opening a popup turns it off.
			setWebViewSwallowKey(true);
			
			mWebView.clearView();
			mWebView.loadUrl(url);
		}
	}
	
	/**
	 * An existing teach popup is closed first, which leaves the field null so a fresh one is
	 * built; a script popup, if any, stays underneath. The main web view is created if missing,
	 * the layout is shown and the swallow flag is turned off while the popup is open.
	 */
	public void openTeachWebView(String url)
	{
		if ( null != mTeachWebViewPopupLayout ) {
			closePopupWebView();
		}
		
		if ( null == mTeachWebViewPopupLayout )
		{
			mTeachWebViewPopupLayout = new GSWebViewPopupLayout(mContext);
			mTeachWebViewPopupLayout.setPadding(mWebViewPopupPadding, mWebViewPopupPadding / 2, mWebViewPopupPadding, mWebViewPopupPadding / 2);
			mTeachWebViewPopupLayout.setWebViewFocusable(true);
			mTeachWebViewPopupLayout.setWebViewListener(mWebViewListener);
			mTeachWebViewPopupLayout.requestWebViewFocus();
			
			mTeachWebViewPopupLayout.setWebViewURL(url, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closePopupWebView();
				}
			});
			
			FrameLayout.LayoutParams fullParams = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mContentView.addView(mTeachWebViewPopupLayout, fullParams);
			if (null == mWebView)
			{
				instance_.recreateWebView();
			}
			instance_.setIsVisible(true);
			
			setWebViewSwallowKey(false);
		}
	}
	
	/**
	 * Closes only one popup per call, the teach popup first, and returns true if something was
	 * removed. When a script popup remains under a closed teach popup, focus and the swallow flag
	 * are left unchanged.
	 */
	private boolean closePopupWebView() {
		
		if ( null != mTeachWebViewPopupLayout ) {
			mContentView.removeView(mTeachWebViewPopupLayout);
			mTeachWebViewPopupLayout = null;
			
			if ( null == mWebViewPopupLayout ) {
				setWebViewSwallowKey(true);
				GSGameInstance.getSharedInstance().getGLSurfaceView().requestFocus();
			}
			
			return true;
		}
		
		if ( null != mWebViewPopupLayout ) {
			mContentView.removeView(mWebViewPopupLayout);
			mWebViewPopupLayout = null;
			
			setWebViewSwallowKey(true);
			GSGameInstance.getSharedInstance().getGLSurfaceView().requestFocus();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Methods run on the WebView's JavaScript bridge thread, so every command is forwarded as a
	 * game handler message instead of touching views here. Unknown commands are ignored, and
	 * malformed JSON or a missing key drops the whole command through the empty catch.
	 */
	private static final class GSPurchaseJSInterface
	{
		@JavascriptInterface
		public void runOnAndroidJavaScript(String jsonString)
		{
			try {
				JSONObject json = new JSONObject(jsonString);
				final String cmd = json.getString("cmd");
				
				if (cmd.equals("browser"))
				{
					final String url = json.getString("url");
					final String sessionKey = GSAccount.getSessionKey();
					
					// Parameters are appended with "&", so the page's URL must already contain a
					// query.
					String fullURL = String.format(Locale.ENGLISH, "%s&PSKEY=%s&rand=%d", url, sessionKey, GameRandom.getIntRandomZeroTo(50000));
					
					GameInstance.getSharedInstance().getHandler()
							.obtainMessage(GodGameMessages.PURCHASE_JSCMD_BROWSER.ordinal(), fullURL).sendToTarget();
				}
				else if (cmd.equals("set_gmoney"))
				{
					GameInstance.getSharedInstance().getHandler()
							.obtainMessage(GodGameMessages.PURCHASE_JSCMD_SET_MONEY.ordinal(), json.getString("gmoney").trim()).sendToTarget();
				}
				else if (cmd.equals("smsapp"))
				{
					String msg = json.getString("body");
					String phoneNumber = json.getString("phone");				
		
					// Builds an smsto: URI for the number with the text as sms_body; it is started
					// later by handleMessage on the handler's thread.
					Intent intent = new Intent( Intent.ACTION_SENDTO, Uri.parse( String.format(Locale.ENGLISH, "smsto:%s", phoneNumber) ) )
									.putExtra("sms_body", msg)
									.putExtra("compose_mode", true);
					
					GameInstance.getSharedInstance().getHandler()
							.obtainMessage(GodGameMessages.PURCHASE_JSCMD_SMSAPP.ordinal(), intent).sendToTarget();
				}
				else if ( cmd.equals("android_payment") )
				{
					// The page's ret_url becomes the success URL and fail_url the failure URL; all
					// four keys are required.
					AndroidPaymentParam apParameter
						= new AndroidPaymentParam( json.getString("ret_url"), json.getString("fail_url"), json.getString("productId"), json.getString("payload") );
					
					GameInstance.getSharedInstance().getHandler()
							.obtainMessage(GodGameMessages.PURCHASE_GOOGLE_IAB_START.ordinal(), apParameter).sendToTarget();
				}
				else if ( cmd.equals("del_purchase") ) {
					 GameInstance.getSharedInstance().getHandler().sendEmptyMessage(GodGameMessages.PURCHASE_JSCMD_DEL_PURCHASE.ordinal());
				}
				else if (cmd.equals("consume_purchase"))
				{
					PurchaseLayout.Log(Log.ERROR, "consume_purchase");
					String token = json.getString("token");
					String productId = json.getString("productId");
					
					// Only SKU and token are filled in; the consume path reads just the SKU.
					final GodGamePurchase purchaseData = new GodGamePurchase("inapp", "", "");
					purchaseData.setSku(productId);
					purchaseData.setToken(token);
					
					GameInstance.getSharedInstance().getHandler()
							.obtainMessage(GodGameMessages.PURCHASE_GOOGLE_IAB_CONSUME.ordinal(), purchaseData).sendToTarget();
				}
				else if ( cmd.equals("finish_bill") )
				{
					// On success send_back is optional, and a non-empty value is sent over the
					// game socket as "finish_bill [value]". On failure reason is required; without
					// it the command is dropped before any message is sent.
					int success = json.getInt("success");
					String message = "";
					
					if ( success == 1 ) {
						try {
							message = json.getString("send_back");
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						if (message.length() > 0) {
						    GSNativeMethod.sendSocketString("finish_bill [" + message + "]");
						}
					}
					else
						message = json.getString("reason");
					
					GameInstance.getSharedInstance().getHandler()
							.obtainMessage(GodGameMessages.PURCHASE_JSCMD_WEB_PURCHASE_RESULT.ordinal(), success, 0, message).sendToTarget();
				}
				else if ( cmd.equals("request_drt") )
				{
					// Shows the progress dialog at once and delivers the
					// PURCHASE_JSCMD_REQUEST_DRT message with the page's callback name 500 ms
					// later.
					String callback = json.getString("return");
					
					Handler gameHandler = GameInstance.getSharedInstance().getHandler();
					final Message gameMessage = gameHandler.obtainMessage(GodGameMessages.PURCHASE_JSCMD_REQUEST_DRT.ordinal(), callback);
					
					gameHandler.sendMessage(gameHandler.obtainMessage(GodGameMessages.PURCHASE_PROGRESS_SHOW.ordinal(), 1, 0));
					gameHandler.sendMessageDelayed(gameMessage, 500);
				}
				else if ( cmd.equals("auto_fill_fetsms") ) {
					// Nothing to do for this command
				}
				else if ( cmd.equals("go_play") ) {
					GameInstance.getSharedInstance().getHandler().sendEmptyMessage(GodGameMessages.PURCHASE_JSCMD_GO_PLAY.ordinal());
				} else if ( cmd.equals("redirect_to_bill_page") ) {
					GameInstance.getSharedInstance().getHandler().sendEmptyMessage(GodGameMessages.PURCHASE_JSCMD_REDIRECT_TO_BILL_PAGE.ordinal());
				}
			}
			catch (JSONException e) { }
		}
	}
	
	/**
	 * Returning true keeps the web view from loading the URL itself; false lets it load normally.
	 */
	private final class PurchaseWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
				String callbackURL = "";
				
				// A URL starting with the package name is rewritten onto a fixed server: path
				// segments after the first are joined without separators and any query is lost.
				// For example a path "/x/done.php" gives "<server>/done.php&PSKEY=...&rand=...".
				if ( url.startsWith(getContext().getPackageName()) )
				{
					Uri uri = Uri.parse(url);
					if ( null != uri )
					{
						List<String> callback = uri.getPathSegments();
						
						StringBuilder sb = new StringBuilder(url.length());
						for (int i = 1; i < callback.size(); ++i) {
							sb.append(callback.get(i));
						}
						
						callbackURL = String.format(Locale.ENGLISH, "http://www.vendor.example/%s&PSKEY=%s&rand=%d", 
								sb.toString(), GSAccount.getSessionKey(), GameRandom.getIntRandomZeroTo(50000));
						
						Log(Log.DEBUG, "callback = " + callbackURL);
						
						mWebView.loadUrl(callbackURL);
					}
					return true;
				}
				else if ( url.startsWith("gojek://") )
				{
					try {
						Intent gojekIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						gojekIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						getContext().startActivity(gojekIntent);
					} catch (Exception e) {
						AlertDialog dlg = mAlertDialogBuilder.create();
						dlg.setMessage("error");
						dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message)null);
						dlg.show();
					}
					
					return true;
				}
				else if ( url.startsWith("intent://") )
				{
					// Clearing the component and selector and adding the BROWSABLE category limits
					// the match to browsable activities. The package is read before starting, so
					// when no app handles it the store page opens, first by market: and then by
					// the web store address; with no package nothing opens.
					String liner_package_name = null;
					
					try {
						Intent lineIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						lineIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						lineIntent.setComponent(null);
						lineIntent.setSelector(null);
						liner_package_name = lineIntent.getPackage();
						
						getContext().startActivity(lineIntent);
					} catch (Exception e) {
						
						// 手機無此 app，跳轉到 market
						if ( liner_package_name != null ) {
							
							try {
								getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + liner_package_name)));
							} catch (ActivityNotFoundException anfe) {
								
								getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + liner_package_name)));
							}
						}
					}
					
					return true;
				}
				else if (url.startsWith("line://"))
				{
					// Opens the app link and then asks the game to send the player back to the
					// bill page.
					Intent lineIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					getContext().startActivity(lineIntent);
					
					GameInstance.getSharedInstance().getHandler().sendEmptyMessage(GodGameMessages.PURCHASE_JSCMD_REDIRECT_TO_BILL_PAGE.ordinal());
					
					return true;
				}
				
				return false;
		}
	}
	
	private final class PurchaseWebChromeClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// While the layout is hidden, progress only dismisses the dialog, so background loads
			// show nothing and the one-time purchase report stays armed.
			if ( null != mContentView && mContentView.getVisibility() == View.GONE ) {
				if ( mProgressDialog.isShowing() ) {
					mProgressDialog.dismiss();
				}
				return;
			}
			
			if ( progress == 100 )
			{
				Handler gameHandler = GameInstance.getSharedInstance().getHandler();
				// A delayed hide is also queued, which also closes a dialog reopened by
				// request_drt.
				gameHandler.sendMessageDelayed( gameHandler.obtainMessage(GodGameMessages.PURCHASE_PROGRESS_SHOW.ordinal(), 0, 0), 500 );
				
				if ( mProgressDialog.isShowing() ) {
					mProgressDialog.dismiss();
				}
				
				if (mIsFirstInWeb)
				{
					// Stored purchase data is sent once per load as PURCHASE_GOOGLE_IAB_RESULT
					// with arg1 1.
					final String saveData = GameInstance.getSharedInstance().loadPurchaseData();
					if ( saveData != null ) {
						GameInstance.getSharedInstance().getHandler()
								.obtainMessage(GodGameMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 1, 0, saveData).sendToTarget();
					}
					
					mIsFirstInWeb = false;
				}
			}
			else {
				if ( !mProgressDialog.isShowing() ) {
					mProgressDialog.show();
				}
			}
		}
		
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
		{
			// Before the new window is shown, closePopupWebView removes at most one existing
			// popup, the teach popup taking priority.
			closePopupWebView();
			
			mWebViewPopupLayout = new GSWebViewPopupLayout(view.getContext());
			mWebViewPopupLayout.setPadding(mWebViewPopupPadding, mWebViewPopupPadding / 2, mWebViewPopupPadding, mWebViewPopupPadding / 2);
			// The transport must receive the popup's web view before resultMsg is sent, because
			// sending it lets the WebView attach the new window.
			mWebViewPopupLayout.setWebViewTransport((WebView.WebViewTransport)(resultMsg.obj), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closePopupWebView();
				}
			});
			
			FrameLayout.LayoutParams fullParams = new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
			mContentView.addView(mWebViewPopupLayout, fullParams);
			resultMsg.sendToTarget();
			
			setWebViewSwallowKey(false);
			return true;
		}
		
		@Override
		public void onCloseWindow(WebView view)
		{
			// Reloads the bill page with no extra parameters; the empty URL passes only while
			// mIsFirstWebLoad is still true.
			PurchaseLayout.this.webViewLoadURL("", 0);
		}
	}
	
	/**
	 * Carries the page's payment request from the JavaScript bridge thread to handleMessage as
	 * msg.obj.
	 */
	private static final class AndroidPaymentParam
	{
		public AndroidPaymentParam(String successUrl, String failUrl, String productId, String payload) {
			mSuccessUrl = successUrl;
			mFailUrl    = failUrl;
			mProductId  = productId;
			mPayload    = payload;
		}
		
		public String mSuccessUrl;
		public String mFailUrl;
		public String mProductId;
		public String mPayload;
	}
	
	/**
	 * Empty body, so every Log call in this class produces no output.
	 */
	private static void Log(int level, String msg)
	{
	}
}
