/*
 * Registers a device with GCM and with an HTTP server at a configured base URL, and later removes
 * it from that server. init stores the context, base URL and sender id that every later call
 * reads, so it must run first. register gathers the package name, phone number and MAC address. It
 * then either starts GCM registration or, when a GCM id already exists but the server has not
 * recorded it, posts that id to the base URL plus /register on a background thread with retries.
 * unregister posts to /unregister and clears the server-registered flag, and both paths send their
 * form bodies through post.
 */
package com.tormelia.module.gcm;

import android.content.Context;
import android.util.Log;

import com.tormelia.ext.utility.NetworkUtil;
import com.tormelia.module.utility.MD5Client;
import com.tormelia.module.utility.SecurityClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class GCMObject
{
    public boolean bLog = true;

    private static final String TAG = "LAPTGCM";

    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @param params request parameters.
     *
     * @throws IOException propagated from POST.
     */
    protected void post(String endpoint, Map<String, String> params)
            throws IOException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            // Values are appended as given, so callers must URL-encode them first, as _register
            // and unregister do; with a HashMap the parameter order is unspecified, e.g. {regId=a,
            // pver=1} may give "regId=a&pver=1" or "pver=1&regId=a".
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        if (bLog) {
        	Log.v(TAG, "Posting '" + body + "' to " + url);
        }
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The fixed length must equal the number of bytes written below, or the request fails.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, becomes an IOException, which
            // _register counts as a failed attempt and retries.
            if (status != 200) {
              throw new IOException("Post failed with error code " + status);
            }
        } finally {
            if (conn != null) {
                // Runs on every exit path, including a failed write or a bad status.
                conn.disconnect();
            }
        }
    }	
    
    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();
    
    /**
     * All three stay null until init; calling register first fails with a NullPointerException on
     * mContext.
     */
    private Context			mContext = null;
    private String			mURL = null;
    private String			mstrSenderID = null;
    
    public void init(Context context, String strURL, String strSenderID)
    {
    	mContext = context;
    	mURL = strURL;
    	mstrSenderID = strSenderID;
    }
    
	/**
	 * Register this account/device pair within the server.
	 *
	 */
	protected void register()
		throws Exception
	{
		String	strAppPkg = mContext.getPackageName();
		String 	strUserPNum = NetworkUtil.getPhoneNumber(mContext);
		String 	strUserMacAddr = NetworkUtil.getMacAddress(mContext);
		
		register(strAppPkg, strUserPNum, strUserMacAddr);
	}
    
	/**
	 * Register this account/device pair within the server.
	 *
	 */
	protected void register(String strAppPkg, String strUserPNum, String strUserMacAddr)
		throws Exception
	{
		GCMRegistrar.checkDevice(mContext);
		GCMRegistrar.checkManifest(mContext);
		final String regId = GCMRegistrar.getRegistrationId(mContext);
		// An empty id means the app has no GCM registration yet; GCMRegistrar.register is asked
		// for one and nothing is posted to the server here.
		if (regId.equals("")) {
		  // Registers the application with GCM.
		  GCMRegistrar.register(mContext, mstrSenderID);
		} else {
		  // Device is already registered on GCM, check server.
		  if (GCMRegistrar.isRegisteredOnServer(mContext)) {
		    // Skips registration.
		  } else {
		    // Try to register again, but not on the UI thread.
			final Context context = mContext;
            // Posting and the sleeps between retries can take many seconds, so they run on a new
            // thread; errors there are only printed and never reach register's caller.
            new Thread(new Runnable() {
                @Override
                public void run() {
                	boolean bRegistered = false;
                	
                	try {
                		bRegistered = _register(context, regId, strAppPkg, strUserPNum, strUserMacAddr);
                	} catch (Exception e) {
                		e.printStackTrace();
                	} finally {
                		// If every attempt fails or an exception escapes, the GCM registration is
                		// dropped as well.
                		if (!bRegistered)
                			GCMRegistrar.unregister(context);
                	}
                   
                }
	        }).start();
		  }
		}
	}
	
	protected boolean _register(Context context, String regId, String strAppPkg, String strUserPNum, String strUserMacAddr)
    	throws Exception
    {
    	boolean blnRet = false;
		
		if (bLog) {
			Log.i(TAG, "registering device (regId = " + regId + ")");
		}
		
		// server url
		String serverUrl = mURL + "/register";
		
		int iVer = 1;
				
		Map<String, String> params = new HashMap<>();
		// The checksum below is computed over this encrypted number, not the plain one.
		String strPnum = SecurityClient.encrypt(strUserPNum);
	
		MD5Client objMD5 = new MD5Client();
		// Digest input order is regId, MAC address, package, encrypted number; reordering these
		// updates changes the checksum.
		objMD5.beginMD5();
		objMD5.updateMD5(regId.getBytes());
		objMD5.updateMD5(strUserMacAddr.getBytes());
		objMD5.updateMD5(strAppPkg.getBytes());
		objMD5.updateMD5(strPnum.getBytes());
		String strMD5 = objMD5.endMD5();
		
		params.put("regId", URLEncoder.encode(regId, "UTF-8"));
		params.put("userIdKey", URLEncoder.encode(strUserMacAddr, "UTF-8"));
		params.put("apppkg", URLEncoder.encode(strAppPkg, "UTF-8"));
		params.put("pnum_crypt", URLEncoder.encode(strPnum, "UTF-8"));
		params.put("chksum", URLEncoder.encode(strMD5, "UTF-8"));	
		params.put("pver", URLEncoder.encode(String.valueOf(iVer), "UTF-8"));
	
		// Once GCM returns a registration id, we need to register it in the
		// server. As the server might be down, we will retry it a couple
		// times.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		// Backoff starts at 2000 to 2999 ms and doubles after each failure; starting at 2500 the
		// waits are 2500, 5000, 10000 and 20000 ms before attempts two to five.
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			if (bLog) {
				Log.d(TAG, "Attempt #" + i + " to register");
			}
			try {
				post(serverUrl, params);
				// The server flag is set only after a 200 response, so a later register call skips
				// posting.
				GCMRegistrar.setRegisteredOnServer(context, true);
				
				blnRet = true;
				break;
 
			} catch (IOException e) {
				// Retries on any error, not only on recoverable ones.
				if (bLog) {
					Log.e(TAG, "Failed to register on attempt " + i, e);
				}
				// No sleep follows the fifth failure; the method returns false.
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					if (bLog) {
						Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
					}
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					if (bLog) {
						Log.d(TAG, "Thread interrupted: abort remaining retries!");
					}
					// Restores the interrupt status for the calling thread, then gives up and
					// returns false.
					Thread.currentThread().interrupt();
					break;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		
		return blnRet;
	}
	
    /**
     * Sends a single request with no retries; an IOException from post propagates and leaves the
     * server flag unchanged.
     */
    protected void unregister(String regId)
    	throws Exception
    { 
		if (bLog) {
			Log.i(TAG, "unregistering device (regId = " + regId + ")");
		}
  	
		int iVer = 1;
		
		// server url
		String serverUrl = mURL + "/unregister";
		
		Map<String, String> params = new HashMap<>();
	
		MD5Client objMD5 = new MD5Client();
		objMD5.beginMD5();
		// Here the checksum covers only the registration id.
		objMD5.updateMD5(regId.getBytes());
		String strMD5 = objMD5.endMD5();
	
		params.put("regId", URLEncoder.encode(regId, "UTF-8"));
		params.put("chksum", URLEncoder.encode(strMD5, "UTF-8"));	
		params.put("pver", URLEncoder.encode(String.valueOf(iVer), "UTF-8"));
	
		post(serverUrl, params);

		// Reached only when the post returned 200.
		GCMRegistrar.setRegisteredOnServer(mContext, false);
    }
}
