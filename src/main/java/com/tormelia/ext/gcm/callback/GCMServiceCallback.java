/*
 * Dispatches the GCM intents handed to this service to abstract callbacks that a subclass
 * implements, running them on the IntentService worker thread. For REGISTRATION results, the id
 * that GCMRegistrar stores is updated before the callback runs. A SERVICE_NOT_AVAILABLE error
 * registers again through GCM.INSTANCE when onRecoverableError allows it. RECEIVE intents become
 * either a deleted-messages count or a message.
 */
package com.tormelia.ext.gcm.callback;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tormelia.ext.gcm.GCM;
import com.tormelia.module.gcm.GCMRegistrar;

/**
 * Turns the GCM intents that GCMBroadcastReceiver hands on into callbacks, off the main thread.
 */
public abstract class GCMServiceCallback extends IntentService
{
	private static final String TAG = "GCMServiceCallback";

	public GCMServiceCallback()
	{
		super(TAG);
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onDeletedMessages(Context context, int total);

	protected abstract void onError(Context context, String errorId);

	/** Returns whether to send the registration again. */
	protected boolean onRecoverableError(Context context, String errorId)
	{
		// By default every SERVICE_NOT_AVAILABLE triggers a new register call.
		return true;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action))
		{
			String regId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			// A registration_id wins even when an error extra is also present.
			if (regId != null)
			{
				// Storing the id also clears the on-server flag, so the new id has to be sent to
				// the push server again.
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			}
			else if (intent.getStringExtra("unregistered") != null)
			{
				// Read before clearing, so onUnregistered still gets the old id; "" then means no
				// id.
				String oldId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldId);
			}
			else if ("SERVICE_NOT_AVAILABLE".equals(error))
			{
				if (onRecoverableError(context, error))
				{
					try
					{
						GCM.INSTANCE.register();
					}
					catch (Exception e)
					{
						Log.e(TAG, "GCM registration retry failed", e);
					}
				}
			}
			else
			{
				// Every other case lands here, including an intent with none of the three extras,
				// which passes a null errorId.
				onError(context, error);
			}
		}
		else if ("com.google.android.c2dm.intent.RECEIVE".equals(action))
		{
			// total_deleted must be a decimal number, since parseInt throws otherwise.
			if ("deleted_messages".equals(intent.getStringExtra("message_type")))
				onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
			else
				onMessage(context, intent);
		}
	}
}
