/*
 * Picks a picture from the gallery through the GL view's context menu and uploads it to the custom
 * upload URL, a format that takes the session key and a random number.
 */
package com.sylelor;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.godgame.ToolBox.GameRandom;
import com.loopj_gs.android.http.AsyncHttpClient;
import com.loopj_gs.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class GSPickers {

    private static final String TAG = "GSPickers";

    /**
     * The menu item id and the activity request code that this class matches on, so other menu
     * items and results pass through untouched.
     */
    private static final int MENU_ITEM_PICK_PICTURE = 0x5001;
    private static final int REQUEST_PICK_PICTURE = 0x5002;

    /**
     * Used as a String.format pattern with two arguments: the session key, then a random number
     * from 0 to 50000.
     */
    private static String sCustomUploadURL = "";
    private static String sCustomUploadToWebViewURL = "";

    public static void setCustomUploadURL(String uploadURL) {
        sCustomUploadURL = uploadURL;
    }

    public static void setCustomUploadToWebViewURL(String uploadToWebViewURL) {
        sCustomUploadToWebViewURL = uploadToWebViewURL;
    }

    public static void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Adds the single item whose id onContextItemSelected looks for.
        menu.add(Menu.NONE, MENU_ITEM_PICK_PICTURE, Menu.NONE, "Choose a picture");
    }

    public static boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != MENU_ITEM_PICK_PICTURE) {
            // Returning false leaves menu items other than this one to other handlers.
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picker's result comes back under REQUEST_PICK_PICTURE, and the activity has to pass
        // it on to onActivityResult here.
        GSGameInstance.getSharedInstance().getActivity().startActivityForResult(intent, REQUEST_PICK_PICTURE);
        return true;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes, cancelled picks and results that carry no picture URI.
        if (requestCode != REQUEST_PICK_PICTURE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // The stream closes when the try ends; by then readAllBytes has already copied the whole
        // picture into memory for the post.
        try (InputStream picture = GSGameInstance.getSharedInstance().getContext().getContentResolver().openInputStream(data.getData())) {
            // Locale.ENGLISH keeps the formatted random number in ASCII digits whatever the
            // device's language.
            String uploadURL = String.format(Locale.ENGLISH, sCustomUploadURL,
                    GSAccount.getSessionKey(), GameRandom.getIntRandomZeroTo(50000));
            AsyncHttpClient client = new AsyncHttpClient();
            // The timeout is in milliseconds, so eight seconds.
            client.setTimeout(8000);
            client.post(uploadURL, "file", "picture.jpg", picture.readAllBytes(), new AsyncHttpResponseHandler() {
            });
        } catch (IOException e) {
            // Covers a failed open or read of the picture; nothing is uploaded in that case.
            Log.w(TAG, "could not read the picked picture", e);
        }
    }
}
