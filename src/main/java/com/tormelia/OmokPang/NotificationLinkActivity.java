package com.tormelia.OmokPang;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Opens the link stored by a push notification and exits.
 */
public class NotificationLinkActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Links longer than 2048 bytes are cut off here.
		byte[] btData = new byte[2048];
		
		try
		{
			FileInputStream fInput = openFileInput("lk.dt");
			int nRead = fInput.read(btData);
			fInput.close();
			// The link is deleted after reading, so it opens only once.
			deleteFile("lk.dt");
			
			// only the bytes actually read form the link
			Uri uri = Uri.parse(new String(btData, 0, Math.max(nRead, 0)));
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			
			// Ends the whole process once the viewer is started.
			System.exit(0);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			finish();
		}
	}
}
