/*
 * Checks registration through GCM.INSTANCE. While no id is stored, register sends REGISTER to the
 * GCM framework. Once an id is stored, it sends the device to a local push server on another
 * thread and sets the on-server flag. deliver replays GCM broadcasts through the app's receiver
 * and GCMIntentService on the test thread, and nextRequestToGcm reads what was sent to the
 * framework.
 */
package com.tormelia.ext.gcm.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.tormelia.OmokPang.GCMIntentService;
import com.tormelia.OmokPang.MainActivityTest;
import com.tormelia.OmokPang.R;
import com.tormelia.ext.gcm.GCM;
import com.tormelia.module.gcm.GCMRegistrar;
import com.tormelia.stubs.PushServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMTest
{
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	/**
	 * Set as the device's line-1 number in setUp; the push server must never receive it in plain
	 * text.
	 */
	private static final String PHONE = "01012345678";

	private Application app;
	private String url;
	private PushServer push;

	@Before
	public void setUp() throws Exception
	{
		app = MainActivityTest.installGcmDevice();
		url = app.getString(R.string.server_url);
		// The push server listens on the port named in the app's server_url.
		push = new PushServer(Uri.parse(url).getPort());
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(PHONE);
		// GCM.INSTANCE is shared by all tests, so each one points it at this URL again; some tests
		// then repoint it at a failing path.
		GCM.INSTANCE.init(app, url);
	}

	@After
	public void stopPush()
	{
		push.stop();
	}

	/** Plays GCM: its broadcast goes to the manifest's receiver, and the service that this starts handles it. */
	public static void deliver(Intent broadcast)
	{
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(broadcast);
		// The receiver runs on the main looper, so idling it makes the receiver start
		// GCMIntentService.
		shadowOf(Looper.getMainLooper()).idle();
		Intent handedOn = shadowOf(app).getNextStartedService();
		// Calls onHandleIntent directly, so the callback finishes before deliver returns.
		Robolectric.buildService(GCMIntentService.class, handedOn).create().get().onHandleIntent(handedOn);
	}

	private String nextRequestToGcm()
	{
		Intent request = shadowOf(app).getNextStartedService();
		// null when no service was started since the last read.
		return request == null ? null : request.getAction();
	}

	/** The thread that register() starts for the push server, once it sleeps before a retry. */
	private static Thread retryingRegistration() throws InterruptedException
	{
		// Polls up to 200 × 50 ms = 10 s for a sleeping thread with a GCMObject frame on its
		// stack.
		for (int i = 0; i < 200; i++)
		{
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
				if (thread.getKey().getState() == Thread.State.TIMED_WAITING
						&& Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().endsWith("GCMObject")))
					return thread.getKey();
			Thread.sleep(50);
		}
		throw new AssertionError("no registration is retrying");
	}

	@Test
	public void registersWithGcmThenWithThePushServer() throws Exception
	{
		GCM.INSTANCE.register();
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals(GCM.SENDER_ID, request.getStringExtra("sender"));

		// Stores reg-1, so the next register goes to the push server instead of GCM.
		deliver(new Intent(REGISTRATION).putExtra("registration_id", "reg-1"));
		assertEquals("reg-1", GCMRegistrar.getRegistrationId(app));

		GCM.INSTANCE.register();
		// The push server call runs on another thread, so the flag is polled for up to 10 s.
		for (int i = 0; i < 200 && !GCMRegistrar.isRegisteredOnServer(app); i++)
			Thread.sleep(50);
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		// The stand-in keeps a device only when its checksum holds.
		Map<String, String> device = push.devices.get("reg-1");
		assertEquals(app.getPackageName(), device.get("apppkg"));
		assertFalse(device.get("pnum_crypt").isEmpty() || device.get("pnum_crypt").contains(PHONE));
	}

	@Test
	public void unregisterClearsTheFlagOnlyAfterTheServerAnswers() throws Exception
	{
		push.devices.put("reg-1", Map.of());
		GCMRegistrar.setRegisteredOnServer(app, true);

		// unregister returns only after the server answers, so the checks need no waiting.
		GCM.INSTANCE.unregister("reg-1");
		assertFalse(push.devices.containsKey("reg-1"));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));

		GCMRegistrar.setRegisteredOnServer(app, true);
		// /missing makes the server fail; the IOException reaches the caller and the flag stays
		// true.
		GCM.INSTANCE.init(app, url + "/missing");
		assertThrows(IOException.class, () -> GCM.INSTANCE.unregister("reg-1"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void aPushServerThatKeepsFailingDropsTheGcmRegistration() throws Exception
	{
		// With an id stored, register goes to the failing push server, which retries after a
		// sleep.
		GCMRegistrar.setRegistrationId(app, "reg-1");
		GCM.INSTANCE.init(app, url + "/missing");

		GCM.INSTANCE.register();
		Thread retrying = retryingRegistration();
		// Interrupting the sleeping thread ends its retries; join waits at most 10 s for it to
		// finish.
		retrying.interrupt();
		retrying.join(10000);

		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", nextRequestToGcm());
	}

	@Test
	public void withoutGoogleServicesTheDeviceIsRefused()
	{
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gsf");

		assertThrows(UnsupportedOperationException.class, () -> GCM.INSTANCE.register());
		assertNull(nextRequestToGcm());
	}

	@Test
	public void gcmErrorsRetryOnlyWhenRecoverable()
	{
		// The default true from onRecoverableError makes this error call register again, which
		// sends REGISTER.
		deliver(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals("com.google.android.c2dm.intent.REGISTER", nextRequestToGcm());

		deliver(new Intent(REGISTRATION).putExtra("error", "INVALID_SENDER"));
		assertNull(nextRequestToGcm());
	}

	@Test
	public void unregisteredByGcmForgetsTheId()
	{
		GCMRegistrar.setRegistrationId(app, "reg-1");

		// Only the presence of the unregistered extra matters; its value is never read.
		deliver(new Intent(REGISTRATION).putExtra("unregistered", "com.tormelia.OmokPang"));

		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}
}
