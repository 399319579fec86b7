/*
 * The start: launches the app as Android does, from the launcher intent that the manifest gives,
 * and prints the app's log and the activities started. Run with mvn -B test -Dtest=Start.
 */
package com.sylelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sylelor.activity.EntryActivity;
import com.sylelor.activity.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("Launcher intent: " + launch);

        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launch).setup().get();
        Intent started = shadowOf(entry).getNextStartedActivity();
        System.out.println("Started: " + started + "; EntryActivity finishing: " + entry.isFinishing());

        Activity game = Robolectric.buildActivity(GameActivity.class, started).setup().get();
        System.out.println("Running: " + game.getClass().getName() + ", resumed and visible: "
                + game.getWindow().getDecorView().isShown());
    }
}
