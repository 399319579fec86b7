/*
 * What the tests share: the app started as Start starts it, and test shadows that take the calls
 * to native code and the HTTP requests, so that each test can read them.
 */
package com.sylelor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.loopj_gs.android.http.AsyncHttpClient;
import com.loopj_gs.android.http.AsyncHttpResponseHandler;
import com.sylelor.activity.EntryActivity;
import com.sylelor.activity.GameActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/**
 * instrumentedPackages lets Robolectric apply the shadows to the app's own classes and to the
 * bundled HTTP client; each shadow swaps a method for one that only appends a line to calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "com.sylelor", "com.loopj_gs" },
        shadows = { GameTestBase.ShadowNativeMethod.class, GameTestBase.ShadowGoogleSignIn.class,
                GameTestBase.ShadowPermission.class, GameTestBase.ShadowOpenApp.class,
                GameTestBase.ShadowHttpClient.class })
public abstract class GameTestBase {

    /** Calls to native code and HTTP requests, in order, such as "receiveSocketString fb_connect [0, \"\"]". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    // JUnit runs a superclass's @Before first, so a subclass's own @Before runs after this, which
    // is why some subclasses clear calls again after startGame.
    @Before
    public void clearCalls() {
        calls.clear();
        ShadowLog.clear();
    }

    /**
     * Launches EntryActivity and then the GameActivity that it starts, created, resumed and visible,
     * and waits for the game's second device report, which a thread of its own sends.
     */
    public static ActivityController<GameActivity> startGame(Intent launchExtras) throws InterruptedException {
        // MAIN with the launcher category matches how the home screen starts the app.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (launchExtras != null) {
            launch.putExtras(launchExtras);
        }
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launch).setup().get();
        // GameActivity is built from the very intent EntryActivity started, so it receives
        // whatever extras EntryActivity passed on.
        Intent started = shadowOf(entry).getNextStartedActivity();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, started).setup();
        // At most 100 polls of 50 ms, about five seconds; on timeout it returns anyway, so a test
        // that needs the report fails later, in report().
        for (int i = 0; i < 100 && callsOf("get https://game-api.example/main/preget_adID.php").isEmpty(); i++) {
            Thread.sleep(50);
        }
        return game;
    }

    public static void idle() {
        // Runs every task queued on the main looper, so work posted there is done before the
        // assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scripts handed to the JS bridge, a line each. */
    public static String scripts() {
        StringBuilder text = new StringBuilder();
        // Every script handed to the bridge is logged under this tag; each one gets a newline, so
        // an empty result means none were sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    /** The calls that start with prefix. */
    public static List<String> callsOf(String prefix) {
        List<String> found = new ArrayList<>();
        // A synchronizedList must be locked by hand while it is iterated, since the report thread
        // may add to it while a test reads.
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith(prefix)) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    // Calls to native code are only recorded here, so the tests can check their text and order.
    @Implements(GSNativeMethod.class)
    public static class ShadowNativeMethod {
        @Implementation
        protected static void sendSocketString(String string) {
            calls.add("sendSocketString " + string);
        }

        @Implementation
        protected static void receiveSocketString(String string) {
            calls.add("receiveSocketString " + string);
        }

        @Implementation
        protected static void postNotificationMessage(String key) {
            calls.add("postNotificationMessage " + key);
        }
    }

    @Implements(GSGoogleSignIn.class)
    public static class ShadowGoogleSignIn {
        @Implementation
        protected static void googleSignInCallback(int status) {
            calls.add("googleSignInCallback " + status);
        }
    }

    @Implements(GSPermission.class)
    public static class ShadowPermission {
        @Implementation
        protected static void permissionCallback(int requestCode, boolean isGranted) {
            calls.add("permissionCallback " + requestCode + " " + isGranted);
        }
    }

    @Implements(GSOpenApp.class)
    public static class ShadowOpenApp {
        @Implementation
        protected static void storagePermissionCallback(boolean isGranted) {
            calls.add("storagePermissionCallback " + isGranted);
        }
    }

    @Implements(AsyncHttpClient.class)
    public static class ShadowHttpClient {
        @Implementation
        protected void get(String url, AsyncHttpResponseHandler responseHandler) {
            calls.add("get " + url);
        }

        @Implementation
        protected void post(String url, String fieldName, String fileName, byte[] fileData, AsyncHttpResponseHandler responseHandler) {
            // Records the field name and the byte count, such as "file 5" for a five-byte picture,
            // instead of the data.
            calls.add("post " + url + " " + fieldName + " " + fileData.length);
        }
    }
}
