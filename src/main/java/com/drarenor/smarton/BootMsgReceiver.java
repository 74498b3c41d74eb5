/*
 * Logs the action of each broadcast it receives under DEBUG_TAG and keeps the receiving context in
 * ctx.
 */
package com.drarenor.smarton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarenor.common.DLog;

public class BootMsgReceiver extends BroadcastReceiver {
	public static String DEBUG_TAG = "BootMsgReceiver";
	public final static String ACTION_RESTART = "ACTION.RESTART.MqttService";
	
	public Context ctx;

	public void onReceive(Context context, Intent intent) {
		getResultData();
		ctx = context;
		String action = "";
		// A failure reading the action is printed, and the log then shows an empty action.
		try {
			action = intent.getAction();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		DLog.i(DEBUG_TAG, "onReceive : " + action);
	}

}
