/*
 * Adapts a list of RankingListItem objects into rows showing a Facebook profile picture, a name
 * and a score. The constructor keeps the caller's list, and getCount and getItem read that list
 * directly. Items the caller adds therefore appear after notifyDataSetChanged.
 */
package com.tormelia.OmokPang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;

import java.util.ArrayList;
import java.util.List;

public class RankingArrayAdapter extends ArrayAdapter<RankingListItem>
{
	private List<RankingListItem> mlistItem = new ArrayList<RankingListItem>();
	private TextView mviewName;
	private TextView mviewScore;
	private ProfilePictureView mviewPicture;
	private Context mContext;	
	
	public RankingArrayAdapter(Context context, int textViewResourceId, List<RankingListItem> objects)
	{
		super(context, textViewResourceId, objects);
		mContext = context;
		// Stores the caller's list reference, replacing the empty list from the field initializer.
		mlistItem = objects;
	}

	@Override
	public int getCount()
	{
		return mlistItem.size();
	}
	
	@Override 
	public RankingListItem getItem(int index)
	{
		return mlistItem.get(index); 
	} 
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;		
		
		// A recycled row is reused as is, and a new row is inflated only when none is offered.
		if (row == null)
		{
			LayoutInflater inflater =
			(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.listitem_ranking, parent, false);
		}
		
		RankingListItem item = getItem(position);		
		
		// The view fields are overwritten for every row bound, so they only ever refer to the row
		// most recently returned.
		mviewPicture = (ProfilePictureView)row.findViewById(R.id.ranking_picture);
		mviewName = (TextView)row.findViewById(R.id.ranking_name);
		mviewScore = (TextView)row.findViewById(R.id.ranking_score);
		
		// The picture is loaded by Facebook id, so the item's mimgPicture is not used here.
		mviewPicture.setProfileId(item.mFBID);		
		mviewName.setText(item.mstrName);
		mviewScore.setText(item.mstrScore);
		
		return row;
	}	
}
