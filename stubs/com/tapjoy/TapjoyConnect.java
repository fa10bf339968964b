/*
 * Stand-in for the Tapjoy SDK (an ad and offer-wall service that no registry here serves):
 * only the members that the app calls. It answers an unpaid point balance (0); only a test's
 * own call to setTapPointsForTest changes it.
 */
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect
{
	private static TapjoyConnect instance;

	private int points;

	public static void requestTapjoyConnect(Context context, String appId, String secretKey)
	{
		instance = new TapjoyConnect();
	}

	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return instance;
	}

	public void getTapPoints(TapjoyNotifier notifier)
	{
		notifier.getUpdatePoints("points", points);
	}

	public void setTapPointsForTest(int points)
	{
		this.points = points;
	}
}
