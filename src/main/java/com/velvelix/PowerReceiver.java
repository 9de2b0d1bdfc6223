/*
 * Tracks whether the device is plugged in and its battery percentage by listening for
 * battery-change broadcasts from construction until unregister. The getters return the last values
 * received, and they stay false and 0 until the first broadcast arrives.
 */
package com.velvelix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class PowerReceiver extends BroadcastReceiver
{
	private boolean isPluggedIn;
	private int batteryLevelPct;
	
	public PowerReceiver(Context context)
	{
		context.getApplicationContext().registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle powerState = intent.getExtras();
		// Any nonzero plugged value counts as connected; a level of 45 with scale 50 gives 4500 /
		// 50 = 90, and integer division truncates, so 2 of 3 gives 66.
		isPluggedIn = (powerState.getInt("plugged") != 0);
        int level = powerState.getInt("level");
        int maxLevel = powerState.getInt("scale");
        batteryLevelPct = (level * 100 / maxLevel);
	}
	
	public void unregister(Context context)
	{
		context.getApplicationContext().unregisterReceiver(this);
	}

    public boolean isPluggedIn()
    {
        return isPluggedIn;
    }

    public int getBatteryLevelPct()
    {
        return batteryLevelPct;
    }
}
