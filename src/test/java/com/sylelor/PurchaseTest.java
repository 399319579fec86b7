/*
 * What native code asks of the purchase web view, the purchase page's commands through the
 * godgame interface (Google billing among them), and the page's navigation.
 */
package com.sylelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sylelor.activity.GameActivity;
import com.sylelor.activity.GameInstance;
import com.sylelor.activity.PurchaseLayout;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class PurchaseTest extends GameTestBase {

    private GameActivity game;

    @Before
    public void showPurchasePage() throws Exception {
        game = startGame(null).get();
        GSAccount.setSessionKey("sk1");
        // The four numbers are margins; the checks below show the second becomes topMargin and the
        // fourth bottomMargin, in left, top, right, bottom order.
        PurchaseLayout.showWebView("https://pay.example/start", 10, 20, 30, 40);
        // showWebView posts its work, so idle() runs before the page is read.
        idle();
        calls.clear();
    }

    /**
     * The purchase web view is child 0; the teach view and popups are added after it.
     */
    private static WebView purchaseView() {
        return (WebView) GameActivity.mPurchaseLayout.getChildAt(0);
    }

    private static String loaded() {
        return shadowOf(purchaseView()).getLastLoadedUrl();
    }

    /**
     * Calls runOnAndroidJavaScript on the object registered as "godgame", as the page's script
     * would; setAccessible lets the call through even if the interface's class is not public.
     */
    private static void page(String json) throws Exception {
        Object godgame = shadowOf(purchaseView()).getJavascriptInterface("godgame");
        Method run = godgame.getClass().getMethod("runOnAndroidJavaScript", String.class);
        run.setAccessible(true);
        run.invoke(godgame, json);
    }

    /**
     * Null when no alert dialog has been shown.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * True means the client handled the link itself; false leaves the load to the web view.
     */
    private static boolean shouldOverride(String url) {
        return shadowOf(purchaseView()).getWebViewClient().shouldOverrideUrlLoading(purchaseView(), url);
    }

    @Test
    public void nativeCallsDriveThePurchaseView() {
        PurchaseLayout layout = GameActivity.mPurchaseLayout;
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals("https://pay.example/start", loaded());
        assertEquals(20, ((RelativeLayout.LayoutParams) purchaseView().getLayoutParams()).topMargin);

        PurchaseLayout.setMargins(1, 2, 3, 4);
        PurchaseLayout.loadURL("https://pay.example/next");
        PurchaseLayout.setWebViewVisible(false);
        // The three calls are posted, and idle() applies them in the order they were made.
        idle();
        assertEquals(4, ((RelativeLayout.LayoutParams) purchaseView().getLayoutParams()).bottomMargin);
        assertEquals("https://pay.example/next", loaded());
        assertEquals(View.GONE, layout.getVisibility());

        PurchaseLayout.openTeachView("https://pay.example/teach");
        idle();
        assertEquals(View.VISIBLE, layout.getVisibility());
        // openTeachView shows the layout again and adds a second child beside the purchase view.
        assertEquals(2, layout.getChildCount());

        WebView webView = purchaseView();
        PurchaseLayout.destroyWebView();
        idle();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // destroyWebView destroys the view and removes it, so child 0 is no longer a web view.
        assertFalse(layout.getChildAt(0) instanceof WebView);
    }

    @Test
    public void goingHomeLoadsTheBillPageForThisDeviceAndAccount() {
        GSDeviceInfo.setGameNumber(7);
        GameInstance.getSharedInstance().setPaymentBit(5);
        // The game number, payment bits, session key and UUID become game, payment_bits, PSKEY and
        // machineid; the load is checked without idle(), so it happens at once.
        GameActivity.mPurchaseLayout.webviewGoHome();

        Uri bill = Uri.parse(loaded());
        // Compares only the part before '?', since the query's order and values are checked
        // parameter by parameter below.
        assertEquals("https://www.vendor.example/mobile/bill.php", loaded().substring(0, loaded().indexOf('?')));
        assertEquals("7", bill.getQueryParameter("game"));
        assertEquals("com.sylelor.mymj.android", bill.getQueryParameter("go2Android"));
        assertEquals("sk1", bill.getQueryParameter("PSKEY"));
        assertEquals("2.1", bill.getQueryParameter("version"));
        assertEquals("5", bill.getQueryParameter("payment_bits"));
        assertEquals(GSDeviceInfo.getUUID(), bill.getQueryParameter("machineid"));
        assertEquals("2", bill.getQueryParameter("isApk"));
    }

    @Test
    public void pageCommandsReachTheirHandlers() throws Exception {
        // The cmd field picks the handler: go_play and redirect_to_bill_page each post one
        // notification to native code, in order; del_purchase removes the saved purchase data;
        // browser loads its URL.
        page("{\"cmd\":\"go_play\"}");
        page("{\"cmd\":\"redirect_to_bill_page\"}");
        // Saved first so that del_purchase has data to remove.
        GameInstance.getSharedInstance().savePurchaseData("saved");
        page("{\"cmd\":\"del_purchase\"}");
        page("{\"cmd\":\"browser\",\"url\":\"https://pay.example/help?a=1\"}");
        idle();

        assertEquals(List.of("postNotificationMessage NotifyPurchaseGoQuickPlay",
                "postNotificationMessage NotifyPurchaseWebViewRedirectToBillPage"), calls);
        assertNull(GameInstance.getSharedInstance().loadPurchaseData());
        // PSKEY and rand are appended after the browser URL's own query with &.
        assertTrue(loaded(), loaded().startsWith("https://pay.example/help?a=1&PSKEY=sk1&rand="));
    }

    @Test
    public void setMoneyTellsTheScriptOfANumberAndLogsABadOne() throws Exception {
        // The value with spaces around it is accepted, so surrounding whitespace does not make the
        // number bad.
        page("{\"cmd\":\"set_gmoney\",\"gmoney\":\" 1200 \"}");
        idle();
        assertTrue(scripts().contains("NotifyPurchaseRecord"));

        ShadowLog.clear();
        page("{\"cmd\":\"set_gmoney\",\"gmoney\":\"12a\"}");
        idle();
        assertEquals("", scripts());
        // A value that is not a number sends no script and logs one DebugLog line naming the
        // package, the version and the bad value.
        assertEquals("com.sylelor.mymj.android 2.1: got numberformatexception in setmoney = 12a",
                ShadowLog.getLogsForTag("DebugLog").get(0).msg);
    }

    @Test
    public void finishBillSendsTheTransactionOnSuccessAndShowsTheReasonOnFailure() throws Exception {
        page("{\"cmd\":\"finish_bill\",\"success\":1,\"send_back\":\"77\"}");
        idle();
        // On success send_back goes to the socket inside brackets as "finish_bill [77]", the
        // success script runs and no dialog is shown.
        assertEquals(List.of("sendSocketString finish_bill [77]"), calls);
        assertTrue(scripts().contains("NotifyPurchaseSuccess"));
        assertNull(dialogMessage());

        page("{\"cmd\":\"finish_bill\",\"success\":0,\"reason\":\"card refused\"}");
        idle();
        // On failure the reason text becomes the alert's message.
        assertEquals("card refused", dialogMessage());
    }

    @Test
    public void smsWithoutAnSmsAppSaysItIsNotSupported() throws Exception {
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // so the SMS intent finds no app to open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page("{\"cmd\":\"smsapp\",\"body\":\"PAY 5\",\"phone\":\"12345\"}");
        idle();
        assertEquals(game.getString(com.sylelor.VideoChat.R.string.godgame_purchase_sms_not_support), dialogMessage());
    }

    @Test
    public void requestDrtShowsTheProgressAndPageLoadsDriveIt() throws Exception {
        page("{\"cmd\":\"request_drt\",\"return\":\"cb\"}");
        idle();
        // request_drt shows the progress dialog; the page's progress then drives it, 100 hiding it
        // and a lower value showing it again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(purchaseView()).getWebChromeClient().onProgressChanged(purchaseView(), 100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(purchaseView()).getWebChromeClient().onProgressChanged(purchaseView(), 30);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void googlePaymentOnTheStandInShowsTheErrorAndLoadsTheFailUrl() throws Exception {
        page("{\"cmd\":\"android_payment\",\"ret_url\":\"https://pay.example/ok\",\"fail_url\":\"https://pay.example/fail?\","
                + "\"productId\":\"gold_1\",\"payload\":\"p1\"}");
        idle();

        // The billing error is shown and also sent back on the fail URL with success 0, PSKEY and
        // the same text as msg.
        assertEquals("Google Play billing is not available on this device.", dialogMessage());
        Uri fail = Uri.parse(loaded());
        assertEquals("0", fail.getQueryParameter("success"));
        assertEquals("sk1", fail.getQueryParameter("PSKEY"));
        assertEquals("Google Play billing is not available on this device.", fail.getQueryParameter("msg"));
    }

    @Test
    public void aPaidPurchaseIsSavedSentLoadedAndThenConsumed() throws Exception {
        page("{\"cmd\":\"android_payment\",\"ret_url\":\"https://pay.example/ok\",\"fail_url\":\"https://pay.example/fail?\","
                + "\"productId\":\"gold_1\",\"payload\":\"p1\"}");
        // Only the first task queued on the main looper runs here, before the purchase result is
        // fed in by hand.
        shadowOf(Looper.getMainLooper()).runOneTask();
        String json = "{\"productId\":\"gold_1\",\"purchaseToken\":\"tok9\"}";
        GSPurchase.getInstance().onPurchasesUpdated(BillingClient.BillingResponse.OK, List.of(new Purchase(json, "sig=")));
        idle();

        // generateIabPurchase builds the saved query text, and the '=' of the signature comes out
        // encoded as %3D.
        String saved = GSPurchase.generateIabPurchase(json, "sig=");
        assertEquals(saved, GameInstance.getSharedInstance().loadPurchaseData());
        assertTrue(saved.contains("sig%3D"));
        // The return URL gets the saved text after '?', then PSKEY, rnd and finally the token, and
        // that same URL is also the one GET recorded.
        assertTrue(loaded(), loaded().startsWith("https://pay.example/ok?" + saved + "&PSKEY=sk1&rnd="));
        assertTrue(loaded().endsWith("&token=tok9"));
        assertEquals(List.of("get " + loaded()), calls);
        assertNull(dialogMessage());

        page("{\"cmd\":\"consume_purchase\",\"token\":\"tok9\",\"productId\":\"gold_1\"}");
        idle();
        // The consume result is logged under GSPurchase, and even with response -1 the removal and
        // success scripts are dispatched.
        assertEquals("consume gold_1: response -1", ShadowLog.getLogsForTag("GSPurchase").get(0).msg);
        assertTrue(scripts().contains("NotifyRemovePurchaseWebView"));
        assertTrue(scripts().contains("NotifyPurchaseSuccess"));
    }

    @Test
    public void googlePaymentWithoutProductOrPayloadStartsNoPurchase() throws Exception {
        // An empty productId or an empty payload starts nothing: no dialog, and the page stays on
        // the start URL.
        page("{\"cmd\":\"android_payment\",\"ret_url\":\"u\",\"fail_url\":\"f\",\"productId\":\"\",\"payload\":\"p1\"}");
        page("{\"cmd\":\"android_payment\",\"ret_url\":\"u\",\"fail_url\":\"f\",\"productId\":\"gold_1\",\"payload\":\"\"}");
        idle();
        assertNull(dialogMessage());
        assertEquals("https://pay.example/start", loaded());
    }

    @Test
    public void navigationHandsLinksToTheRightPlace() {
        // The app's own scheme with an encoded path after bill/cb/ becomes a decoded http page
        // address, with PSKEY and rand appended.
        assertTrue(shouldOverride("com.sylelor.mymj.android://bill/cb/result.php%3Fid%3D3"));
        assertTrue(loaded(), loaded().startsWith("http://www.vendor.example/result.php?id=3&PSKEY=sk1&rand="));

        // Links of other apps' schemes are handed to startActivity with their data unchanged.
        assertTrue(shouldOverride("gojek://pay?x=1"));
        assertEquals("gojek://pay?x=1", shadowOf(game).getNextStartedActivity().getData().toString());

        assertTrue(shouldOverride("line://msg/text/hi"));
        assertEquals("line://msg/text/hi", shadowOf(game).getNextStartedActivity().getData().toString());
        idle();
        // Only the second scheme also posts the redirect-to-bill notification, since one idle()
        // after both records a single call.
        assertEquals(List.of("postNotificationMessage NotifyPurchaseWebViewRedirectToBillPage"), calls);

        // An ordinary https link is left to the web view.
        assertFalse(shouldOverride("https://pay.example/other"));
    }

    @Test
    public void anIntentLinkForAMissingAppFallsBackToTheStore() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.example.pay"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the store details page resolves, to the registered browser entry, so the app named
        // in the intent link counts as not installed.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(store, browser);

        // The intent link's package becomes the id of the store details page that is opened
        // instead.
        assertTrue(shouldOverride("intent://pay#Intent;scheme=jpay;package=jp.example.pay;end"));
        assertEquals(store.getData(), shadowOf(game).getNextStartedActivity().getData());
    }

    @Test
    public void aPopupWindowClosesByItsButtonOrByBackAndClosingGoesHome() {
        PurchaseLayout layout = GameActivity.mPurchaseLayout;
        WebView.WebViewTransport transport = purchaseView().new WebViewTransport();
        android.webkit.WebChromeClient chrome = shadowOf(purchaseView()).getWebChromeClient();

        // onCreateWindow returns true, adds a popup container as the second child and puts a
        // GSWebViewBase in the transport for the caller.
        assertTrue(chrome.onCreateWindow(purchaseView(), false, true, new Handler(Looper.getMainLooper()).obtainMessage(0, transport)));
        assertEquals(2, layout.getChildCount());
        assertTrue(transport.getWebView() instanceof GSWebViewBase);
        // Back on the page while a popup is open closes the popup.
        purchaseView().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(1, layout.getChildCount());

        transport = purchaseView().new WebViewTransport();
        chrome.onCreateWindow(purchaseView(), false, true, new Handler(Looper.getMainLooper()).obtainMessage(0, transport));
        ((android.view.ViewGroup) layout.getChildAt(1)).getChildAt(0).performClick();
        // Child 0 of the popup container acts as its close button, and clicking it removes the
        // container at once, without idle().
        assertEquals(1, layout.getChildCount());
        // Back on the page itself is swallowed again.
        purchaseView().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        // Neither back press posted any notification to native code.
        assertEquals(List.of(), calls);

        layout.webviewGoHome();
        chrome.onCloseWindow(purchaseView());
        // webviewGoHome already loads the bill page, and after onCloseWindow the loaded page is
        // still the bill page.
        assertTrue(loaded(), loaded().startsWith("https://www.vendor.example/mobile/bill.php?"));
    }
}
