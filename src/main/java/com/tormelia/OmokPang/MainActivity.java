/*
 * Starts the app's outside services in onCreate: a Facebook session that may show its login
 * screen, GCM registration through GCM.INSTANCE, and a Tapjoy connection. A Timer then refreshes
 * the Tapjoy point balance into mnTapjoyPoint. Instance holds the last created activity, and
 * onDestroy cancels the Timer.
 */
package com.tormelia.OmokPang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.facebook.Session;
import com.facebook.SessionState;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tormelia.ext.gcm.GCM;

import java.util.Timer;

/**
 * The launcher activity: opens the Facebook session, registers for push messages, connects
 * Tapjoy and updates its points on a schedule.
 */
public class MainActivity extends Activity implements TapjoyNotifier
{
	private static final String TAG = "MainActivity";
	/**
	 * 60 * 1000 = 60000 ms is both the first delay and the period, so the first refresh runs a
	 * minute after creation.
	 */
	private static final long TAPJOY_UPDATE_PERIOD = 60 * 1000;

	public static MainActivity Instance;

	// The point balance that Tapjoy answered last; written on the Timer thread.
	volatile int mnTapjoyPoint;
	private Timer mTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Static, so a newer activity's onCreate replaces it.
		Instance = this;
		setContentView(R.layout.main);

		// true lets the SDK start its login activity when no token is cached; that result comes
		// back through onActivityResult.
		Session.openActiveSession(this, true, new Session.StatusCallback()
		{
			@Override
			public void call(Session session, SessionState state, Exception exception)
			{
				Log.i(TAG, "Facebook session: " + state);
			}
		});

		GCM.INSTANCE.init(this, getString(R.string.server_url));
		// On a device without the GCM framework, register throws; catching it lets the rest of
		// onCreate still run.
		try
		{
			GCM.INSTANCE.register();
		}
		catch (Exception e)
		{
			Log.e(TAG, "GCM registration failed", e);
		}

		TapjoyConnect.requestTapjoyConnect(getApplicationContext(), getString(R.string.tapjoy_id), getString(R.string.tapjoy_secret));

		mTimer = new Timer();
		mTimer.schedule(new ScheduleTask(), TAPJOY_UPDATE_PERIOD, TAPJOY_UPDATE_PERIOD);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the login screen's result so the Facebook session can finish opening.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		// Without this the Timer thread would keep firing after the activity is gone.
		mTimer.cancel();
		super.onDestroy();
	}

	/** The main layout's Ranking button. */
	public void onRankingClick(View view)
	{
		startActivity(new Intent(this, DialogRanking.class));
	}

	public void updateTapjoyPoint()
	{
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
	}

	@Override
	public void getUpdatePoints(String currencyName, int pointTotal)
	{
		// Overwrites rather than adds, because each answer is the full balance.
		mnTapjoyPoint = pointTotal;
	}

	@Override
	public void getUpdatePointsFailed(String error)
	{
		Log.e(TAG, "Tapjoy points: " + error);
	}
}
