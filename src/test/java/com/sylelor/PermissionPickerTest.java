/*
 * The picture picker on the GL view's context menu, and permission results.
 */
package com.sylelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sylelor.activity.GameActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class PermissionPickerTest extends GameTestBase {

    /**
     * One permission array serves every request code; the tests expect the activity to route each
     * answer by its request code.
     */
    private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private static final int[] GRANTED = { PackageManager.PERMISSION_GRANTED };
    private static final int[] DENIED = { PackageManager.PERMISSION_DENIED };

    private GameActivity game;

    @Before
    public void start() throws Exception {
        game = startGame(null).get();
        // Clears again after startGame: this runs after the base clearCalls, and the device
        // reports of the start would otherwise remain in calls.
        calls.clear();
    }

    /**
     * Feeds an answer straight to the activity, then idles, since its handling may be posted to
     * the main looper.
     */
    private void result(int requestCode, int[] grantResults) {
        game.onRequestPermissionsResult(requestCode, STORAGE, grantResults);
        idle();
    }

    @Test
    public void aRequestOfNativeCodeIsAnsweredToNativeCodeAloneWithTheToastOnAGrant() {
        // The request code native code passes in is the one the activity's request carries.
        GSPermission.requestPermission(Manifest.permission.RECORD_AUDIO, 300);
        assertEquals(300, shadowOf(game).getLastRequestedPermission().requestCode);

        result(300, GRANTED);
        // A grant reaches native code as permissionCallback with its code and true, and shows the
        // permission_successful toast.
        assertEquals(List.of("permissionCallback 300 true"), calls);
        assertEquals(game.getString(com.godgame.ToolBox.R.string.permission_successful), ShadowToast.getTextOfLatestToast());

        // A code that GSPermission did not ask with goes on by its ordinal; a denial shows no toast.
        result(GSPermissionEnum.WRITE_EXTERNAL_STORAGE.ordinal(), DENIED);
        // This code goes to storagePermissionCallback instead, and the count of one toast shows
        // the denial added none.
        assertEquals(List.of("permissionCallback 300 true", "storagePermissionCallback false"), calls);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void theCaptureWaitsForTheStoragePermissionAndIsSavedOnlyOnAGrant() throws Exception {
        File capture = new File(game.getCacheDir(), "capture.png");
        Files.write(capture.toPath(), new byte[] { 1, 2, 3 });
        // The picture is expected to land under the same name in the public Pictures directory.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "capture.png");
        int captureCode = GSPermissionEnum.WRITE_EXTERNAL_STORAGE_GSCaptureToAlbum.ordinal();

        GSCaptureToAlbum.saveToAlbum(capture.getPath());
        // saveToAlbum asks for the storage permission, using the ordinal of
        // WRITE_EXTERNAL_STORAGE_GSCaptureToAlbum as its request code.
        assertEquals(captureCode, shadowOf(game).getLastRequestedPermission().requestCode);
        result(captureCode, DENIED);
        // The denial dropped the pending save, so this later grant finds nothing to copy and the
        // file is still missing.
        result(captureCode, GRANTED);
        assertFalse(saved.exists());

        GSCaptureToAlbum.saveToAlbum(capture.getPath());
        result(captureCode, GRANTED);
        // A grant that answers a pending request copies the file, and neither path records a call
        // to native code.
        assertTrue(saved.exists());
        assertEquals(List.of(), calls);
    }

    @Test
    public void theContextMenuPicksAPictureAndUploadsIt() {
        // The session key becomes the PSKEY parameter of the upload URL.
        GSAccount.setSessionKey("sk2");
        ContextMenuBuilder menu = new ContextMenuBuilder(game);
        GSGameInstance.getSharedInstance().getGLSurfaceView().createContextMenu(menu);
        // The GL view is expected to add exactly one context-menu item.
        assertEquals(1, menu.size());

        assertTrue(game.onContextItemSelected(menu.getItem(0)));
        // Choosing that item starts an image pick from external media, for a result.
        ShadowActivity.IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        Uri picture = Uri.parse("content://media/external/images/media/5");
        // The registered stream supplies the five bytes the upload reads; the recorded post shows
        // field "file", size 5 and a rand of digits.
        shadowOf(game.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5 }));
        game.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).matches(
                "post https://game-api\\.example/personalpage/upload_pic\\.php\\?PSKEY=sk2&rand=\\d+ file 5"));

        // An item id the activity does not handle returns false, so normal menu processing goes
        // on.
        assertFalse(game.onContextItemSelected(menu.add(0, 99, 0, "other")));
    }
}
