/*
 * Launch activity that stores a notification ID from its start extras, sets up crash reporting
 * when no debugger is attached, and initializes the device ID. Once its window is attached it
 * starts GameActivity and finishes itself.
 */
package com.sylelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;

import com.sylelor.GSDeviceInfo;
import com.xsj.crasheye.Crasheye;

public class EntryActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {


		try {



			// Makes AsyncTask load and initialize here on the main thread before super.onCreate;
			// any failure is ignored.
			Class.forName("android.os.AsyncTask");
		}
		catch (Throwable ignore) {

		}

		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
			String notifyID = bundle.getString("GCM_NOTIFY_ID");
			if (notifyID != null && notifyID.length() > 0) {
				GameInstance.NOTIFY_ID_STRING = notifyID;
				GSDeviceInfo.setNotifyID(GameInstance.NOTIFY_ID_STRING);
			}
		}

		if (!Debug.isDebuggerConnected() &&
				!Debug.waitingForDebugger()) {

			Crasheye.init(EntryActivity.this, "YOUR_CRASHEYE_APP_KEY");
		}

		
		GSDeviceInfo.initDeviceID(EntryActivity.this);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();


		Intent intent = new Intent(EntryActivity.this, GameActivity.class);
		startActivity(intent);
		// Finishing removes this activity, so Back from the game does not return to it.
		finish();
	}

}
