package com.tormelia.module.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * Asks GCM's device framework for a registration id, and keeps that id and whether the push
 * server holds it.
 */
public final class GCMRegistrar
{
	private static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar()
	{
	}

	/** Throws UnsupportedOperationException when the device has no GCM framework. */
	public static void checkDevice(Context context)
	{
		try
		{
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		}
		catch (NameNotFoundException e)
		{
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/** Throws IllegalStateException when the manifest does not declare the C2D_MESSAGE permission. */
	public static void checkManifest(Context context)
	{
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try
		{
			context.getPackageManager().getPermissionInfo(permission, 0);
		}
		catch (NameNotFoundException e)
		{
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	/** GCM answers with a REGISTRATION broadcast. */
	public static void register(Context context, String senderId)
	{
		context.startService(request(context, "com.google.android.c2dm.intent.REGISTER").putExtra("sender", senderId));
	}

	public static void unregister(Context context)
	{
		context.startService(request(context, "com.google.android.c2dm.intent.UNREGISTER"));
	}

	private static Intent request(Context context, String action)
	{
		Intent intent = new Intent(action);
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		return intent;
	}

	/** The id that GCM gave this device, or "" when there is none. */
	public static String getRegistrationId(Context context)
	{
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	/** A new id is not yet on the push server. */
	public static void setRegistrationId(Context context, String regId)
	{
		preferences(context).edit().putString(PROPERTY_REG_ID, regId).putBoolean(PROPERTY_ON_SERVER, false).commit();
	}

	public static boolean isRegisteredOnServer(Context context)
	{
		return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag)
	{
		preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	private static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
