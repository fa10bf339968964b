/*
 * Each run, the timer asks MainActivity's static Instance to refresh Tapjoy points, then logs it.
 */
package com.tormelia.OmokPang;

import android.util.Log;

import java.util.TimerTask;

public class ScheduleTask extends TimerTask
{
	@Override
    public void run()
	{
		MainActivity.Instance.updateTapjoyPoint();
		Log.i("Tapjoy", "update tapjoy point with schedule.");
    }
}
