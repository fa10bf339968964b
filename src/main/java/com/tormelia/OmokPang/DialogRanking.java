/*
 * Shows a ranking of Facebook players' scores for this application in a list without a title bar.
 * onCreate binds an initially empty list to the ListView through RankingArrayAdapter. When a
 * Facebook session is open, it also sends an asynchronous Graph request to the application's
 * scores path. The request callback parses each returned entry into that same list and tells the
 * adapter to redraw, so the list object is the state the callback and the adapter share.
 */
package com.tormelia.OmokPang;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ListView;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogRanking extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The same list object goes to the adapter below and is filled by the callback. The
		// adapter counts and reads this list directly, so items added later show up once
		// notifyDataSetChanged runs.
		List<RankingListItem> listRank = new ArrayList<RankingListItem>();
		
		// Android requires window features to be requested before content is set, so this call
		// must stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_ranking);	
	
		
		Session session = Session.getActiveSession();
		
		if (session != null && session.isOpened())		
		{
			Bundle params = new Bundle();
			// Limits each returned entry to its score and user fields, which are the only parts
			// the callback reads.
			params.putString("fields", "score,user");		
			params.putString("access_token", session.getAccessToken());
			
			/* make the API call */
			Request req = Request.newGraphPathRequest(
			    session,
			    getString(R.string.applicationId)+"/scores",
			    new Request.Callback()
			    {
			        @Override
			        public void onCompleted(Response response)
			        {
			            /* handle the result */
			            GraphObject go  = response.getGraphObject();
			            Log.v("score",   String.valueOf(go));
			            FacebookRequestError error = response.getError();
			            String strResult = "";
		        		        	
			            // A null graph object means the request failed, so only the error text is
			            // built for the log.
			            if( go != null )
			            {
			            	JSONArray   jsonList;
			            	
			            	// A missing key or a value of the wrong type throws here and ends the
			            	// loop. Items added before the failure stay in listRank and are still
			            	// shown.
			            	try 
			            	{
			            		JSONObject  jsonResponse = go.getInnerJSONObject();
			            		jsonList = jsonResponse.getJSONArray("data");
			            		  if( jsonList != null )
			            		  {		            			  
			            			  for( int i=0; i<jsonList.length(); i++ )
				            		  {
			            				  // Each entry holds a numeric score and a nested user
			            				  // object with id and name. For example, an entry with
			            				  // score 120 becomes an item whose mstrScore is "120".
			            				  JSONObject  jsonObject = (JSONObject)jsonList.get(i);
			            				  JSONObject  jsonUser = jsonObject.getJSONObject("user");
			            				  RankingListItem item = new RankingListItem();
			            				  			            				  
			            				  item.mFBID = jsonUser.getString("id");
			            				  item.mstrName = jsonUser.getString("name");
			            				  // The score is stored as text because the adapter puts
			            				  // it straight into a TextView.
			            				  item.mstrScore = Integer.toString(jsonObject.getInt("score"));
			            				  listRank.add(item);	            				  
			            				  
			            				  strResult += "score : "+jsonObject.getInt("score")+" , ";
			            				  strResult += "name : "+jsonUser.getString("name")+"\n";
				            		  }
			            		  }			            		  
			            		  
							} 
			            	catch (Exception e) 
							{
								e.printStackTrace();
							}
			            }
			            else if (error != null)
			            {
			            	strResult += String.format("Error: %s", error.getErrorMessage());
			            }		        	
			        	
			            Log.v("Score",   strResult);
			            // Called on the UI thread after onCreate has set the adapter over listRank.
			            ((RankingArrayAdapter)((ListView)findViewById(R.id.listRankingView)).getAdapter()).notifyDataSetChanged();
			        }
			    });
			req.setParameters(params);
			// Runs off the UI thread; the callback fills listRank and refreshes the list. With no
			// open session or a failed request the list stays empty.
			Request.executeBatchAsync(req);
		}
		
		// The adapter's getView inflates listitem_ranking itself, so this resource id only
		// satisfies the ArrayAdapter constructor.
		RankingArrayAdapter adapter = new RankingArrayAdapter(getApplicationContext(), R.layout.listitem_ranking, listRank);
		ListView lv = (ListView) findViewById(R.id.listRankingView);
		lv.setAdapter(adapter);
	}
}
