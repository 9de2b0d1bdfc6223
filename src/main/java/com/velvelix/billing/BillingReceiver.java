package com.velvelix.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Takes the Market's billing broadcasts (declared in the manifest) and hands them to BillingService
 * as commands. A purchase notification becomes a request for its purchase information.
 */
public class BillingReceiver extends BroadcastReceiver {
	private static final String TAG = "BillingReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Intent command = new Intent(context, BillingService.class);
		// A notification carries only an id, so it becomes a request for that id's purchase
		// information. The other two broadcasts keep their own action.
		if (Consts.ACTION_NOTIFY.equals(action)) {
			command.setAction(Consts.ACTION_GET_PURCHASE_INFORMATION);
		} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)
				|| Consts.ACTION_RESPONSE_CODE.equals(action)) {
			command.setAction(action);
		} else {
			Log.w(TAG, "unexpected action: " + action);
			return;
		}
		// Copies the broadcast's extras onto the command, so handleCommand reads the same keys the
		// Market sent.
		command.putExtras(intent);
		context.startService(command);
	}
}
