/*
 * Saves a picture that native code names (the game's capture) into the device's gallery. Where the
 * storage permission is not held, it is asked for with
 * GSPermissionEnum.WRITE_EXTERNAL_STORAGE_GSCaptureToAlbum's ordinal and the picture waits: a grant
 * saves it, a denial drops it.
 */
package com.sylelor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class GSCaptureToAlbum {

    private static final String TAG = "GSCaptureToAlbum";

    private static String sWaitingPicturePath = null;

    public static void saveToAlbum(final String picturePath) {
        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = GSGameInstance.getSharedInstance().getActivity();
                if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    savePicture(picturePath);
                } else {
                    sWaitingPicturePath = picturePath;
                    activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            GSPermissionEnum.WRITE_EXTERNAL_STORAGE_GSCaptureToAlbum.ordinal());
                }
            }
        });
    }

    public static void onPermissionsGranted(int requestCode, List<String> perms) {
        if (sWaitingPicturePath != null) {
            savePicture(sWaitingPicturePath);
            sWaitingPicturePath = null;
        }
    }

    public static void onPermissionsDenied(int requestCode, List<String> perms) {
        sWaitingPicturePath = null;
    }

    /**
     * Copies the picture into the public Pictures folder and has the media scanner add it to the
     * gallery.
     */
    private static void savePicture(String picturePath) {
        File source = new File(picturePath);
        File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File target = new File(album, source.getName());
        try {
            album.mkdirs();
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            GSGameInstance.getSharedInstance().getContext().sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(target)));
        } catch (IOException e) {
            Log.w(TAG, "could not save " + picturePath, e);
        }
    }
}
