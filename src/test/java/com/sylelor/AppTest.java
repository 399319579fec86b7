/*
 * Launch, game start with its device reports, script events, links and notifications, and the
 * lifecycle.
 */
package com.sylelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.sylelor.activity.EntryActivity;
import com.sylelor.activity.GSJSNativeMethod;
import com.sylelor.activity.GameActivity;
import com.sylelor.activity.GameInstance;
import com.sylelor.activity.GameInstance.GodGameMessages;
import com.sylelor.activity.PurchaseLayout;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Each test launches the app through startGame or EntryActivity directly, then reads what reached
 * native code and the network from the shared calls list, which clearCalls empties before every
 * test.
 */
public class AppTest extends GameTestBase {

    @Test
    public void launchKeepsTheNotifyIdAndTheDeviceIdsAndStartsTheGame() {
        // The notify id rides in as an extra of the launch intent, and EntryActivity is expected
        // to copy it into the static GameInstance.NOTIFY_ID_STRING.
        Intent extras = new Intent().putExtra("GCM_NOTIFY_ID", "n-42");
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtras(extras)).setup().get();

        assertEquals("n-42", GameInstance.NOTIFY_ID_STRING);
        // EntryActivity must start GameActivity and finish itself, so it is only a step on the way
        // to the game.
        assertEquals(GameActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());
        String uuid = GSDeviceInfo.getUUID();
        // 36 characters is the hyphenated text form of a UUID: 32 hex digits and 4 hyphens.
        assertEquals(36, uuid.length());
        assertNotEquals(uuid, GSDeviceInfo.getAnotherUUID());

        // The next launch, without an extra, keeps the ids and the notify id.
        Robolectric.buildActivity(EntryActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertEquals(uuid, GSDeviceInfo.getUUID());
        assertEquals("n-42", GameInstance.NOTIFY_ID_STRING);
    }

    @Test
    public void gameStartLaysTheLayoutsOverTheGlViewAndProcessesMessages() throws Exception {
        // startGame returns once the second device report has been recorded, or after its wait of
        // about five seconds runs out.
        GameActivity game = startGame(null).get();

        ViewGroup content = game.findViewById(android.R.id.content);
        // Children of the content view draw in index order: the GL surface first, then the web
        // layout, then the purchase layout on top of both.
        assertSame(GSGameInstance.getSharedInstance().getGLSurfaceView(), content.getChildAt(0));
        assertSame(GameActivity.mWebLayout, content.getChildAt(1));
        assertSame(GameActivity.mPurchaseLayout, content.getChildAt(2));
        // Masks the window's flag bits to check that FLAG_KEEP_SCREEN_ON alone is set among them.
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // message.what carries the enum ordinal, the form GodGameMessages.valueOf(int) reads back;
        // the handler runs on the main looper, so idle() must run before the call appears.
        GameInstance.getSharedInstance().getHandler().sendEmptyMessage(GodGameMessages.PURCHASE_JSCMD_GO_PLAY.ordinal());
        idle();
        assertEquals(List.of("postNotificationMessage NotifyPurchaseGoQuickPlay"), callsOf("post"));
    }

    /**
     * Parses the first GET recorded for the given page of the game API; substring(4) strips the
     * "get " prefix ShadowHttpClient adds, and an absent request throws IndexOutOfBoundsException
     * here.
     */
    private static Uri report(String page) {
        return Uri.parse(callsOf("get https://game-api.example/main/" + page).get(0).substring(4));
    }

    @Test
    public void gameStartSendsBothDeviceReportsWithEncFromTheReferrerOrCustomEnc() throws Exception {
        // The app is expected to store the referrer of this broadcast; getInstallReferrerEnc then
        // parses enc 31 out of it, and idle() delivers the broadcast first.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", "utm_source=site&enc=31"));
        idle();
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // With the installer set, the report is expected to carry isGooglePlay 1 and the
        // installer's package name.
        packageManager.setInstallerPackageName(RuntimeEnvironment.getApplication().getPackageName(), "com.android.vending");
        startGame(null);

        Uri device = report("pregetdevice.php");
        assertEquals(GSDeviceInfo.getUUID(), device.getQueryParameter("uuid"));
        assertEquals("com.sylelor.mymj.android", device.getQueryParameter("bundleID"));
        assertEquals("2.1", device.getQueryParameter("client_ver"));
        assertEquals("31", device.getQueryParameter("enc"));
        assertEquals("1", device.getQueryParameter("isGooglePlay"));
        assertEquals("com.android.vending", device.getQueryParameter("installer"));
        assertEquals("1", device.getQueryParameter("isApk"));
        Uri adId = report("preget_adID.php");
        assertEquals("31", adId.getQueryParameter("enc"));
        assertEquals("", adId.getQueryParameter("AD_ID"));

        // A build from the maker's site sets CustomENC, which wins over the referrer.
        calls.clear();
        // calls was cleared just before so that report(), which takes the first match, reads this
        // second start's requests and not the first's.
        shadowOf(packageManager).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putInt("CustomENC", 15);
        startGame(null);
        device = report("pregetdevice.php");
        assertEquals("15", device.getQueryParameter("enc"));
        // With CustomENC set, isApk changes as well as enc.
        assertEquals("7168", device.getQueryParameter("isApk"));
        assertEquals("15", report("preget_adID.php").getQueryParameter("enc"));
    }

    @Test
    public void scriptEventsReachTheJsBridge() {
        // Each event becomes a script that passes a JSON object to GS.dispatchCustomEvent;
        // scripts() reads them from the bridge's log tag.
        GSJSNativeMethod.postNotificationMessage("pause");
        GSJSNativeMethod.postNotificationMessageWithValue("open", "a\"b");

        // The quote in the value arrives escaped as \" inside the JSON, so the script still sees
        // a"b.
        assertEquals("(function(){var jv = {\"key\":\"pause\"};GS.dispatchCustomEvent(jv.key);})();\n"
                + "(function(){var jv = {\"value\":\"a\\\"b\",\"key\":\"open\"};GS.dispatchCustomEvent(jv.key, jv.value);})();\n",
                scripts());
        // postSylelorSDK is expected to answer false for "any" and true for other text.
        assertFalse(GSJSNativeMethod.postSylelorSDK("any"));
        assertTrue(GSJSNativeMethod.postSylelorSDK("other"));
    }

    @Test
    public void newIntentsHandTheirLinkToTheScriptAndKeepTheNotifyId() throws Exception {
        ActivityController<GameActivity> game = startGame(null);
        // Clearing the log lets scripts() hold only what the new intents produce.
        ShadowLog.clear();

        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mymj://room/7")));
        // No script yet right after newIntent: the link is handed on through the main looper, and
        // it appears only after idle(), with each slash escaped as \/.
        assertEquals("", scripts());
        idle();
        assertTrue(scripts(), scripts().contains("\"value\":\"mymj:\\/\\/room\\/7\""));

        game.newIntent(new Intent().putExtra("GCM_NOTIFY_ID", "n-7"));
        // The notify id is read without idle(), so it is taken at once while the intent is being
        // handled.
        assertEquals("n-7", GameInstance.NOTIFY_ID_STRING);
    }

    @Test
    public void lifecycleReachesTheLayoutsAndTheSharedModules() throws Exception {
        ActivityController<GameActivity> controller = startGame(null);
        PurchaseLayout.showWebView("https://pay.example/a", 0, 0, 0, 0);
        // showWebView's work is posted, so idle() runs before the purchase view is read as child
        // 0.
        idle();
        WebView purchaseView = (WebView) GameActivity.mPurchaseLayout.getChildAt(0);
        WebView webLayoutView = (WebView) GameActivity.mWebLayout.getChildAt(0);

        // Pausing and resuming the activity must reach the purchase web view's own onPause and
        // onResume.
        controller.pause();
        assertTrue(shadowOf(purchaseView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(purchaseView).wasOnResumeCalled());

        controller.pause().stop().destroy();
        // Destroy is expected to detach the message processor: getHandler then builds a new
        // handler whose callback finds mMessageProcessor null and returns false, so GO_PLAY posts
        // nothing.
        GameInstance.getSharedInstance().getHandler().sendEmptyMessage(GodGameMessages.PURCHASE_JSCMD_GO_PLAY.ordinal());
        idle();
        assertEquals(List.of(), callsOf("post"));
        // The web layout's web view is expected to be destroyed once onDetachedFromWindow runs.
        controller.get().onDetachedFromWindow();
        assertTrue(shadowOf(webLayoutView).wasDestroyCalled());
    }
}
