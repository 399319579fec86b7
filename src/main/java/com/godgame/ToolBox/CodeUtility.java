/*
 * Small device helpers shared by the game's modules.
 */
package com.godgame.ToolBox;

import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class CodeUtility {

    private static Vibrator sVibrator = null;

    public static void setVibrator(Vibrator vibrator) {
        sVibrator = vibrator;
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The device's total memory in bytes, from /proc/meminfo; 0 when it cannot be read.
     */
    public static long getTotalMemory_() {
        // The try-with-resources closes the reader on every path, including the early return
        // inside the loop.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // Every non-digit is stripped and the kB figure is scaled to bytes: "MemTotal:
                    // 3882424 kB" becomes 3882424 × 1024 = 3975602176.
                    return Long.parseLong(line.replaceAll("\\D", "")) * 1024;
                }
            }
        } catch (IOException | NumberFormatException e) {
        }
        // Reached when the file ends without a MemTotal line, and also after a read or parse
        // failure, since the catch above is empty.
        return 0;
    }

    public static void setViewLayerTypeHardwareAccelerated(View view, boolean isHardwareAccelerated) {
        // A hardware layer caches the view in a GPU texture, and a software layer renders it into
        // a bitmap. The null paint applies no layer effects.
        view.setLayerType(isHardwareAccelerated ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }
}
