/*
 * Singleton front end that passes a fixed sender id to GCMObject.init and forwards registration
 * and unregistration to the inherited methods, so init must run before any register or unregister
 * call.
 */
package com.tormelia.ext.gcm;

import android.content.Context;

import com.tormelia.module.gcm.GCMObject;

public class GCM
	extends GCMObject
{
	public static final String	SENDER_ID	= "YOUR_GCM_SENDER_ID";
	
	public static GCM INSTANCE = new GCM();
	
	public void init(Context context, String strURL)
	{
		super.init(context, strURL, SENDER_ID);
	}

	public void register(String strAppPkg, String strUserPNum, String strUserMacAddr)
 		throws Exception
	{
		super.register(strAppPkg, strUserPNum, strUserMacAddr);
	}
	
	public void register()
 		throws Exception
	{
		super.register();
	}

	public void unregister(String regId) throws Exception
	{
		super.unregister(regId);
	}
}
