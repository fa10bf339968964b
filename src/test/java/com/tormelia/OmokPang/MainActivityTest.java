/*
 * Runs MainActivity's start-up under Robolectric on a device prepared by installGcmDevice, which
 * GCMTest also uses. It checks the Instance field, the GCM register request, the Facebook login
 * screen, the Ranking button and the Tapjoy refresh.
 */
package com.tormelia.OmokPang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;

import com.facebook.LoginActivity;
import com.tapjoy.TapjoyConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/** What a device with Google's services has: the GCM framework, and the app's permissions granted at install. */
	public static Application installGcmDevice()
	{
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		// With this package present, GCMRegistrar.checkDevice passes, so register reaches GCM.
		shadowOf(app.getPackageManager()).installPackage(gsf);
		shadowOf(app).grantPermissions(permission.INTERNET, permission.READ_PHONE_STATE, permission.ACCESS_WIFI_STATE);
		return app;
	}

	@Test
	public void startRegistersAndOpensRanking()
	{
		Application app = installGcmDevice();
		// setup runs create, start and resume, so all of onCreate has run.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertSame(activity, MainActivity.Instance);
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
		// Opening the session with login allowed and no cached token starts the SDK's
		// LoginActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		((ViewGroup)activity.findViewById(R.id.main)).getChildAt(0).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(DialogRanking.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void theScheduledTaskKeepsTheTapjoyPoints()
	{
		installGcmDevice();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		TapjoyConnect.getTapjoyConnectInstance().setTapPointsForTest(25);
		// Runs the task directly on the test thread instead of waiting out the 60 s period.
		new ScheduleTask().run();
		assertEquals(25, activity.mnTapjoyPoint);

		TapjoyConnect.getTapjoyConnectInstance().setTapPointsForTest(40);
		new ScheduleTask().run();
		// Going from 25 to 40 shows that each run replaces the stored balance.
		assertEquals(40, activity.mnTapjoyPoint);
	}
}
