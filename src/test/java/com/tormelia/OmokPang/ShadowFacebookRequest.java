package com.tormelia.OmokPang;

import com.facebook.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The SDK sets chunked streaming mode on every connection; Android's HTTP stack ignores it for a
 * GET, the JDK's refuses the GET. This stands in for Android's behaviour.
 */
@Implements(Request.class)
public class ShadowFacebookRequest
{
	/** The thread that opened the last connection. */
	static volatile Thread connectionThread;

	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException
	{
		connectionThread = Thread.currentThread();
		return (HttpURLConnection)url.openConnection();
	}
}
