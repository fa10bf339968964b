/*
 * Handles push messages through the GCM callback base class. For a receive action it writes the
 * "notice" and "link" extras to the private files nt.dt and lk.dt and reads "voice" and
 * "vibration" on/off flags. If a "msg" extra is present, it posts a notification that opens
 * NotificationLinkActivity when a link was saved, or MainActivity otherwise. The other callbacks
 * log the event, and the recoverable-error callback returns the base class's answer.
 */
package com.tormelia.OmokPang;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tormelia.ext.gcm.callback.GCMServiceCallback;
import com.tormelia.ext.utility.DeviceUtil;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMServiceCallback
{
	private static final String TAG = "GCMIntentService";

	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		Log.i(TAG, "Device registered: regId = " + registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		Log.i(TAG, "Device unregistered: regId = " + registrationId);

	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		Log.i(TAG, "Received message");
		
		String strAction = intent.getAction();
		
		// Any other action is ignored, and nothing is written or shown.
		if( strAction.equals("com.google.android.c2dm.intent.RECEIVE"))
		{
			String strTitle = context.getString(R.string.app_name);
			boolean bLink = false;
			boolean bVoice = false;
			boolean bVibrate = false;		
		
			String message = intent.getStringExtra("notice");
			if( message != null )
			{		
				try
				{
					// Private mode replaces the earlier file, so only the latest notice is kept.
					FileOutputStream fOut = context.openFileOutput("nt.dt", Context.MODE_PRIVATE);
					// getBytes uses the platform default charset, which matches the new
					// String(bytes) decoding NotificationLinkActivity uses when reading lk.dt.
					byte[] btData = message.getBytes();
					fOut.write(btData);
					fOut.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		
			message = intent.getStringExtra("link");
			if( message != null )
			{
				try
				{
					FileOutputStream fOut = context.openFileOutput("lk.dt", Context.MODE_PRIVATE);
					byte[] btData = message.getBytes();
					fOut.write(btData);
					fOut.close();
					// The flag is set only after the write succeeds, so a failed write falls back
					// to a notification that opens MainActivity.
					bLink = true;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}

			message = intent.getStringExtra("voice");
			if( message != null )
			{
				// "on" in any letter case, such as "ON" or "On", enables the flag. Any other
				// value, or no extra at all, leaves it false.
				if( message.compareToIgnoreCase("on") == 0 )
				{
					bVoice = true;
				}
			}
		
			message = intent.getStringExtra("vibration");
			if( message != null )
			{
				if( message.compareToIgnoreCase("on") == 0 )
				{
					bVibrate = true;
				}
			}
		
			// Without a "msg" extra no notification is posted, but any saved files stay on disk.
			// lk.dt is deleted only by NotificationLinkActivity.
			message = intent.getExtras().getString("msg");
			if( message != null )
			{
				if( bLink)
					DeviceUtil.generateNotification(context, NotificationLinkActivity.class, R.drawable.icon, strTitle, message, bVoice, bVibrate);
				else
					DeviceUtil.generateNotification(context, MainActivity.class, R.drawable.icon, strTitle, message, bVoice, bVibrate);
			}
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total)
	{
		Log.i(TAG, "Received deleted messages notification");
		
	}

	@Override
	public void onError(Context context, String errorId)
	{
		Log.i(TAG, "Received error: " + errorId);

	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId)
	{
		// log message
		Log.i(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

}
