/*
 * Checks DialogRanking's list against scores served by a local HTTPS Graph server, which each test
 * fills before opening the dialog. The SDK's requests run on a single-thread executor, so
 * ranking() waits for them by queuing an empty task. It then runs the main looper to deliver the
 * callback before reading the ListView's adapter. ShadowFacebookRequest records the thread that
 * opened the connection.
 */
package com.tormelia.OmokPang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.widget.ProfilePictureView;
import com.tormelia.stubs.GraphServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFacebookRequest.class, instrumentedPackages = "com.facebook")
public class DialogRankingTest
{
	/** Runs the SDK's requests one at a time, so a task queued after them waits for them. */
	private static final ExecutorService REQUESTS = Executors.newSingleThreadExecutor();

	private GraphServer graph;

	@Before
	public void startGraph() throws Exception
	{
		// The server answers only scores requests for this app id; any other path gets 404.
		graph = new GraphServer(RuntimeEnvironment.getApplication().getString(R.string.applicationId));
		// The SDK prefixes this domain with graph., so requests reach graph.localhost on the
		// server's port.
		Settings.setFacebookDomain("localhost:" + graph.getPort());
	}

	@After
	public void stopGraph()
	{
		graph.stop();
	}

	/** The sign-in's stand-in: a session opened with a test user's token. */
	private static void openSession()
	{
		// The server never reads the token, so any string works.
		AccessToken token = AccessToken.createFromExistingAccessToken("test-token", null, null, AccessTokenSource.TEST_USER, null);
		Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(), token, null);
	}

	/** Opens the dialog and waits for its request and the callback that it posts to the UI thread. */
	private static ListAdapter ranking() throws Exception
	{
		Settings.setExecutor(REQUESTS);
		DialogRanking dialog = Robolectric.buildActivity(DialogRanking.class).setup().get();
		// Blocks until the dialog's request, queued earlier on the same single thread, has
		// finished.
		REQUESTS.submit(() -> { }).get();
		// Runs what the request posted to the main thread, so the adapter is filled before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListView)dialog.findViewById(R.id.listRankingView)).getAdapter();
	}

	private static void assertRow(ListAdapter rows, int position, String id, String name, String score)
	{
		// A null convertView makes the adapter build a fresh row.
		View row = rows.getView(position, null, null);
		assertEquals(id, ((ProfilePictureView)row.findViewById(R.id.ranking_picture)).getProfileId());
		assertEquals(name, ((TextView)row.findViewById(R.id.ranking_name)).getText().toString());
		assertEquals(score, ((TextView)row.findViewById(R.id.ranking_score)).getText().toString());
	}

	@Test
	public void showsTheScoresInTheServersOrder() throws Exception
	{
		// Added lowest first; the server sorts highest first, so row 0 must be Bo.
		graph.addScore("11", "Ann", 300);
		graph.addScore("22", "Bo", 1200);
		openSession();

		ListAdapter rows = ranking();

		assertEquals(2, rows.getCount());
		assertRow(rows, 0, "22", "Bo", "1200");
		assertRow(rows, 1, "11", "Ann", "300");
	}

	@Test
	public void theScoresAreNotFetchedOnTheUiThread() throws Exception
	{
		graph.addScore("11", "Ann", 300);
		openSession();

		assertEquals(1, ranking().getCount());
		assertNotSame(Looper.getMainLooper().getThread(), ShadowFacebookRequest.connectionThread);
	}

	@Test
	public void noOpenSessionShowsAnEmptyList() throws Exception
	{
		graph.addScore("11", "Ann", 300);
		// The server still holds a score, so an empty list can only come from the missing session.
		Session.setActiveSession(null);

		assertEquals(0, ranking().getCount());
	}

	@Test
	public void anEntryWithoutUserEndsTheList() throws Exception
	{
		graph.addScore("11", "Ann", 300);
		// Sorted as 300, 200, 100, the user-less entry sits second, so only Ann's row is shown and
		// Cy is cut off.
		graph.addScore(null, null, 200);
		graph.addScore("33", "Cy", 100);
		openSession();

		ListAdapter rows = ranking();

		assertEquals(1, rows.getCount());
		assertRow(rows, 0, "11", "Ann", "300");
	}
}
