package com.tormelia.OmokPang;

import android.graphics.Bitmap;

/**
 * One ranking row; the adapter shows mFBID, mstrName and mstrScore.
 */
public class RankingListItem
{
	public String mFBID;		// 모든 유저가 갖는 고유 번호
	public Bitmap mimgPicture;	// 페이스북 유저 사진
	public String mstrName;		// 페이스북 유저 이름
	public String mstrScore;	// 순위 점수
	
	public RankingListItem()
	{
		
	}
	
	public RankingListItem(String strFBID, Bitmap imgPicture, String strName, String strScore)
	{
		mFBID = strFBID;
		mimgPicture = imgPicture;
		mstrName = strName;
		mstrScore = strScore;
	}

	@Override
	public String toString()
	{
		// ArrayAdapter's default rendering uses this name.
		return mstrName;
	}	
}
