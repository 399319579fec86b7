/*
 * Main game activity, built on the Cocos2dx activity. onCreate wires up shared singletons (game
 * instance, plugins, Facebook, pickers, notifications) and stacks full-screen web and purchase
 * layouts over the GL view. It also sends two device reports to the game server; the second runs
 * on a background thread once the advertising ID is known. After that the activity works as a
 * dispatcher. Activity results, context-menu events, permission results and handler messages go to
 * the modules that own them, and lifecycle calls go to the two layouts held in static fields.
 */
package com.sylelor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sylelor.GSAppsFlyer;
import com.sylelor.GSCaptureToAlbum;
import com.sylelor.GSDeviceInfo;
import com.sylelor.GSFacebook;
import com.sylelor.GSGameInstance;
import com.sylelor.GSGoogleSignIn;
import com.sylelor.GSHandleUrlAndNotify;
import com.sylelor.GSInstalledApp;
import com.sylelor.GSNativeMethod;
import com.sylelor.GSOpenApp;
import com.sylelor.GSPermission;
import com.sylelor.GSPermissionEnum;
import com.sylelor.GSPickers;
import com.sylelor.GSPurchase;
import com.sylelor.GSUpdateAPK;
import com.sylelor.GSWebView;
import com.sylelor.GSWebViewBase;
import com.sylelor.VideoChat.GSVideoChat;
import com.godgame.ToolBox.CodeUtility;
import com.godgame.ToolBox.GameRandom;
import com.godgame.ToolBox.R;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.loopj_gs.android.http.AsyncHttpClient;
import com.loopj_gs.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.axmol.lib.AxmolActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.plugin.FacebookWrapper;
import org.cocos2dx.plugin.PluginWrapper;

import pub.devrel.easypermissions.EasyPermissions;

public class GameActivity extends Cocos2dxActivity implements Handler.Callback,
        GSFacebook.FBLoginManagerListener,
        EasyPermissions.PermissionCallbacks {


    private final boolean USE_NATIVE_ACTIVITY = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {



        // The game instance is registered before super.onCreate. The surface view is handed over
        // again through setGLSurfaceView after super.onCreate has run.
        GSGameInstance.getSharedInstance().init(Cocos2dxGLSurfaceView.getInstance(), GameActivity.this, GameActivity.this);


        GSVideoChat.init(); 

        super.onCreate(savedInstanceState);

        PluginWrapper.init(this);
        PluginWrapper.setGLSurfaceView(Cocos2dxGLSurfaceView.getInstance());



        FacebookWrapper.onCreate(GameActivity.this);

        GSGameInstance.getSharedInstance().setGLSurfaceView(Cocos2dxGLSurfaceView.getInstance());


        GSDeviceInfo.init();


        GSFacebook.initWithContext(GameActivity.this, FB_PERMISSIONS);
        GSPickers.setCustomUploadURL("https://game-api.example/personalpage/upload_pic.php?PSKEY=%s&rand=%d");
        GSPickers.setCustomUploadToWebViewURL("https://game-api.example/personalpage/upload_pic_bug.php");


        // On Android 10 and later, this reads the system's navigation interaction mode resource.
        // Only when the resource exists and equals 2 does the decor view consume all window
        // insets, so child views are laid out without inset padding. requestApplyInsets applies
        // the new listener now instead of waiting for the next insets change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {


            Context context = GSGameInstance.getSharedInstance().getContext();
            int gestureNavId = context.getResources().getIdentifier("config_navBarInteractionMode", "integer", "android");
            if(gestureNavId > 0 && context.getResources().getInteger(gestureNavId) == 2) {
                ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> {
                    return WindowInsetsCompat.CONSUMED;
                });
                getWindow().getDecorView().requestApplyInsets();

            }

        }

        // Keeps the display on for as long as this window is visible, whatever the user input.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // One listener serves both layouts. Strings from web content go to the native socket
        // bridge. The key event that closes a pop-up becomes a PURCHASE_CLOSE_POPWINDOW message,
        // which handleMessage hands back to mPurchaseLayout.
        GSWebViewBase.IGSWebViewListener listener = new GSWebViewBase.IGSWebViewListener() {

            @Override
            public void sendString(String string) {

                GSNativeMethod.sendSocketString(string);
            }

            @Override
            public void onKeyDownSwallowKeyNO() {

                GameInstance.getSharedInstance().getHandler().obtainMessage(
                        GameInstance.GodGameMessages.PURCHASE_CLOSE_POPWINDOW.ordinal(), 0, 0,
                        null).sendToTarget();
            }
        };

        mWebLayout = new GSWebView(listener);
        mWebLayout.addMenuDummyTextView();
        // Create and immediately destroy a throwaway WebView.
        (new WebView(GameActivity.this)).destroy();

        mPurchaseLayout = new PurchaseLayout(GameActivity.this,listener);

        // Both layouts fill the window over the GL view; the purchase layout is added second, so
        // it draws above the web layout.
        this.addContentView(mWebLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        this.addContentView(mPurchaseLayout,new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Long presses on the GL view open a context menu; building it and handling a selection
        // are delegated to GSPickers below.
        registerForContextMenu(Cocos2dxGLSurfaceView.getInstance());
        CodeUtility.setVibrator((Vibrator) GameActivity.this.getSystemService(Context.VIBRATOR_SERVICE));

        // This activity becomes the message processor, so messages posted to the GameInstance
        // handler arrive in handleMessage.
        GameInstance.getSharedInstance().setMessageProcessor(this);

        GSDeviceInfo.fetchFCMPushNotifyToken();

        // Initialize GS notify
        GSInstalledApp.setMainContext(GameActivity.this);
        GSNotify.getInstance().onCreate(GameActivity.this);

        // enc comes from the CustomENC manifest meta-data integer. A value of 0, which is also
        // what getInt returns for a missing key, leaves enc empty, and the install referrer value
        // is used instead. For example, CustomENC 15 gives "15", while CustomENC 0 falls through
        // to getInstallReferrerEnc.
        String  enc = "";
        try {
            ApplicationInfo app = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String encString = Integer.toString(app.metaData.getInt("CustomENC"));
            if (encString != null && encString.compareTo("0") != 0)
                enc = encString;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (enc.length() == 0){

            enc = GameInstance.getSharedInstance().getInstallReferrerEnc();
        }

        // Handles URL or notification data carried by the launch intent; onNewIntent repeats this
        // for intents that arrive later.
        GSHandleUrlAndNotify.processUrlData(getIntent());

        // isApk is "7168" when getEncIsDownloadFormSylelor is true, otherwise "1" for a Google
        // Play download and "2" for anything else.
        String sylelorSDK_isApk = GSDeviceInfo.getEncIsDownloadFormSylelor() ? "7168" :
                GSDeviceInfo.getIsDownloadFromGooglePlay() ? "1" : "2";

        // Device report with identifiers, version, memory, install source and the GSAppsFlyer ID.
        // The arguments fill the %s and %d placeholders in order, so a new query field needs its
        // argument at the matching position.
        String urlIAP1 = String.format("https://game-api.example/main/" +
                        "pregetdevice.php?uuid=%s" +
                        "&uuid2=%s" +
                        "&bundleID=%s" +
                        "&client_ver=%s" +
                        "&os=Android" +
                        "&device=%s" +
                        "&enc=%s" +
                        "&androidID=%s" +
                        "&rand=%d" +
                        "&totalRam=%d" +
                        "&isGooglePlay=%d" +
                        "&installer=%s" +
                        "&isApk=%s" +
                        "&afID=%s",

                GSDeviceInfo.getUUID(),
                GSDeviceInfo.getAnotherUUID(),
                GSDeviceInfo.getContainerBundleID(),
                GSDeviceInfo.getGameVersion(),
                GSDeviceInfo.getDeviceName(),
                enc,
                CodeUtility.getAndroidID(getContext()),
                GameRandom.getIntRandomZeroTo(10000),
                CodeUtility.getTotalMemory_(),
                GSUpdateAPK.checkIsDownloadFromGooglePlay(GameActivity.this) ? 1 : 0,
                GSUpdateAPK.getInstallerPackageName(GameActivity.this),
                sylelorSDK_isApk,
                GSAppsFlyer.s_customerID);

        // The request is sent without waiting, with an 8000 ms timeout. The handler overrides
        // nothing, so the response and any failure are ignored.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(8000);
        client.get(urlIAP1, new AsyncHttpResponseHandler() {
        });

        // enc is reassigned above, so the anonymous Thread cannot capture it; the thread's report
        // uses this effectively final copy.
        final String enc2 = enc;

        // getAdvertisingIdInfo blocks, and the Play services library does not allow it on the main
        // thread. So the advertising ID lookup and the second report both run on this thread.
        new Thread() {

            @Override
            public void run() {
                AdvertisingIdClient.Info idInfo = null;
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {

                }
                // If Play services is missing or the lookup throws, the report is still sent, with
                // an empty AD_ID.
                String advertId = idInfo != null ? idInfo.getId() : "";

                String urlIAP = String.format("https://game-api.example/main/" +
                                "preget_adID.php?uuid=%s" +
                                "&uuid2=%s" +
                                "&bundleID=%s" +
                                "&client_ver=%s" +
                                "&os=Android" +
                                "&device=%s" +
                                "&enc=%s" +
                                "&androidID=%s" +
                                "&AD_ID=%s" +
                                "&rand=%d",

                        GSDeviceInfo.getUUID(),
                        GSDeviceInfo.getAnotherUUID(),
                        GSDeviceInfo.getContainerBundleID(),
                        GSDeviceInfo.getGameVersion(),
                        GSDeviceInfo.getDeviceName(),
                        enc2,
                        CodeUtility.getAndroidID(AxmolActivity.getContext()),
                        advertId,
                        GameRandom.getIntRandomZeroTo(10000));

                AsyncHttpClient client2 = new AsyncHttpClient();
                client2.setTimeout(8000);
                client2.get(urlIAP, new AsyncHttpResponseHandler() {
                });

                return;
            }
        }.start();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are forwarded so the purchase layout follows the activity lifecycle.
        mPurchaseLayout.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPurchaseLayout.onPause();
    }

    @Override
    protected void onDestroy() {

        // The shared game instance, notification and purchase singletons are torn down before the
        // base class destroys the activity.
        GameInstance.getSharedInstance().onDestroy();
        GSNotify.getInstance().onDestroy();
        GSPurchase.getInstance().onDestroy();

        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        // The web layout is destroyed when the window detaches, which is a separate callback from
        // onDestroy.
        mWebLayout.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every result is offered to each module; GSGoogleSignIn, for example, reacts only to its
        // own RC_SIGN_IN. The base implementation runs only when PluginWrapper reports that it did
        // not handle the result.
        GSPickers.onActivityResult(requestCode, resultCode, data);
        FacebookWrapper.onAcitivityResult(requestCode, resultCode, data);
        GSGoogleSignIn.onActivityResult(requestCode, resultCode, data);
        GSFacebook.onActivityResult(requestCode, resultCode, data);
        if(!PluginWrapper.onActivityResult(requestCode, resultCode, data)) {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onFBSuccess() {
    }

    /**
     * Error and cancel both send the same failed fb_connect message to native code on the GL
     * thread, so native code cannot tell them apart.
     */
    public void onFBError() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                GSNativeMethod.receiveSocketString("fb_connect [0, \"\"]");
            }
        });
    }

    public void onFBCancel() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                GSNativeMethod.receiveSocketString("fb_connect [0, \"\"]");
            }
        });
    }

    public void onFBLogout() {

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // GSPickers adds its menu items before the base class runs.
        GSPickers.onCreateContextMenu(menu, v, menuInfo);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // A selection that GSPickers claims by returning true never reaches the base class.
        if (GSPickers.onContextItemSelected(item)) {

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // setIntent replaces the stored intent so that getIntent returns the new one. Without it,
        // processUrlData would read the original launch intent again.
        setIntent(intent);
        GSHandleUrlAndNotify.processUrlData(getIntent());
    }

    @Override
    public boolean handleMessage(Message message) {

        // message.what carries a GodGameMessages ordinal. Purchase-related values go to
        // mPurchaseLayout and all others are dropped; true is returned in every case, so the
        // message always counts as handled.
        switch (GameInstance.GodGameMessages.valueOf(message.what)) {

            case PURCHASE_PROGRESS_SHOW:
            case PURCHASE_GOOGLE_IAB_SETUP:
            case PURCHASE_GOOGLE_IAB_RESULT:
            case PURCHASE_GOOGLE_IAB_START:
            case PURCHASE_GOOGLE_IAB_CONSUME:
            case PURCHASE_JSCMD_BROWSER:
            case PURCHASE_JSCMD_SMSAPP:
            case PURCHASE_JSCMD_AUTO_FETSMS:
            case PURCHASE_JSCMD_DEL_PURCHASE:
            case PURCHASE_JSCMD_WEB_PURCHASE_RESULT:
            case PURCHASE_JSCMD_GO_PLAY:
            case PURCHASE_JSCMD_REDIRECT_TO_BILL_PAGE:
            case PURCHASE_JSCMD_REQUEST_DRT:
            case PURCHASE_JSCMD_SET_MONEY:
            case PURCHASE_CLOSE_POPWINDOW:
            case PURCHASE_OPEN_TEACHWINDOW:

                mPurchaseLayout.handleMessage(message);
                break;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions reads the result and calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {



        // GSPermission gets the first chance. Only when it returns false is the request code
        // matched against GSPermissionEnum ordinals to pick the capture-to-album or open-app
        // handler.
        if (!GSPermission.onPermissionsGranted(requestCode, perms)) {
            if (requestCode == GSPermissionEnum.WRITE_EXTERNAL_STORAGE_GSCaptureToAlbum.ordinal()) {

                GSCaptureToAlbum.onPermissionsGranted(requestCode, perms);

            }
            else if (requestCode == GSPermissionEnum.WRITE_EXTERNAL_STORAGE.ordinal()) {

                GSOpenApp.onPermissionsGranted(requestCode, perms);
            }
        }

        // The success toast is shown for every grant, whether or not any module handled it.
        Toast.makeText(this, getContext().getString(R.string.permission_successful), Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // Denials follow the same routing as grants but show no toast.
        if (!GSPermission.onPermissionsDenied(requestCode, perms)) {
            if (requestCode == GSPermissionEnum.WRITE_EXTERNAL_STORAGE_GSCaptureToAlbum.ordinal()) {

                GSCaptureToAlbum.onPermissionsDenied(requestCode, perms);

            }
            else if (requestCode == GSPermissionEnum.WRITE_EXTERNAL_STORAGE.ordinal()) {

                GSOpenApp.onPermissionsDenied(requestCode, perms);
            }
        }

    }


    /**
     * Static, so the layouts built in onCreate can be reached without a reference to the activity;
     * each new onCreate replaces them.
     */
    public static PurchaseLayout mPurchaseLayout;
    public static GSWebView mWebLayout;
    /**
     * Empty permission list, passed to GSFacebook.initWithContext in onCreate.
     */
    private static final Collection<String> FB_PERMISSIONS = Arrays.asList();
}
