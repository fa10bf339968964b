/*
 * Checks what a pushed RECEIVE message does once delivered through GCMTest.deliver. Its notice and
 * link extras are written to nt.dt and lk.dt. A msg extra yields one notification, which opens
 * NotificationLinkActivity when a link came and MainActivity otherwise. The last two tests cover
 * NotificationLinkActivity, whose create opens the stored link, deletes the file and exits;
 * createWithoutExit turns that exit into an exception.
 */
package com.tormelia.OmokPang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tormelia.ext.gcm.callback.GCMTest;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest
{
	private static final String LINK = "https://example.com/event";
	/**
	 * A mask, so the assertions compare only these two bits and ignore other default flags.
	 */
	private static final int SOUND_AND_VIBRATION = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

	private final Application app = RuntimeEnvironment.getApplication();

	private static Intent message()
	{
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("notice", "Event today");
	}

	private String file(String name) throws Exception
	{
		// Reads from the app's private files directory, where openFileOutput writes.
		return new String(Files.readAllBytes(app.getFileStreamPath(name).toPath()));
	}

	private List<Notification> notifications()
	{
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	private static String opens(Notification notification)
	{
		// The component of the intent saved in the notification's PendingIntent, which is what a
		// tap would start.
		return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	@Test
	public void aMessageWithALinkNotifiesAndOpensTheLink() throws Exception
	{
		// voice "on" and vibration "ON" both switch their default on, so lower and upper case both
		// count.
		GCMTest.deliver(message().putExtra("link", LINK).putExtra("msg", "Come and play").putExtra("voice", "on").putExtra("vibration", "ON"));

		assertEquals("Event today", file("nt.dt"));
		assertEquals(LINK, file("lk.dt"));
		Notification notification = notifications().get(0);
		assertEquals(1, notifications().size());
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("Come and play", shadowOf(notification).getContentText());
		assertEquals(NotificationLinkActivity.class.getName(), opens(notification));
		assertEquals(SOUND_AND_VIBRATION, notification.defaults & SOUND_AND_VIBRATION);
	}

	@Test
	public void withoutALinkTheNotificationOpensTheGameQuietly()
	{
		// voice "yes" leaves sound off, and the missing vibration extra leaves vibration off.
		GCMTest.deliver(message().putExtra("msg", "Come and play").putExtra("voice", "yes"));

		Notification notification = notifications().get(0);
		assertEquals(MainActivity.class.getName(), opens(notification));
		assertEquals(0, notification.defaults & SOUND_AND_VIBRATION);
	}

	@Test
	public void withoutMsgNothingIsShownButTheFilesAreWritten() throws Exception
	{
		GCMTest.deliver(message().putExtra("link", LINK));

		assertTrue(notifications().isEmpty());
		assertEquals("Event today", file("nt.dt"));
		assertEquals(LINK, file("lk.dt"));
	}

	/** Runs the activity's create with System.exit turned into a SecurityException. */
	private static NotificationLinkActivity createWithoutExit()
	{
		ActivityController<NotificationLinkActivity> controller = Robolectric.buildActivity(NotificationLinkActivity.class);
		SecurityManager previous = System.getSecurityManager();
		// Only checkExit refuses; checkPermission is left empty so that everything else, including
		// installing this manager, stays allowed.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission permission)
			{
			}

			@Override
			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			// create ends in the SecurityException from checkExit instead of ending the JVM.
			assertThrows(SecurityException.class, controller::create);
		}
		finally
		{
			// Restored in finally, so a failed assertion can't leave exits blocked for later
			// tests.
			System.setSecurityManager(previous);
		}
		// The controller still holds the activity although create threw, so what it started can be
		// read.
		return controller.get();
	}

	@Test
	public void theLinkActivityOpensTheStoredLinkOnceAndExits() throws Exception
	{
		// Writes lk.dt directly, as a delivered message would.
		try (FileOutputStream out = app.openFileOutput("lk.dt", Context.MODE_PRIVATE))
		{
			out.write(LINK.getBytes());
		}

		Intent view = shadowOf(createWithoutExit()).getNextStartedActivity();

		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(LINK), view.getData());
		// The file is gone, so a second start would open nothing.
		assertFalse(app.getFileStreamPath("lk.dt").exists());
	}

	@Test
	public void withoutAStoredLinkNothingOpens()
	{
		// Runs without the exit guard, so this path must finish create without exiting.
		NotificationLinkActivity activity = Robolectric.buildActivity(NotificationLinkActivity.class).create().get();

		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
