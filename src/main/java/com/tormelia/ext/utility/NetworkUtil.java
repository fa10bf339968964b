package com.tormelia.ext.utility;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkUtil
{
	/** The device's phone number, or "" when it has none. */
	public static String getPhoneNumber(Context context)
	{
		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String number = manager.getLine1Number();
		return number == null ? "" : number;
	}

	/** The Wi-Fi MAC address, or "" when there is none. */
	public static String getMacAddress(Context context)
	{
		WifiManager manager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String address = manager.getConnectionInfo().getMacAddress();
		return address == null ? "" : address;
	}
}
