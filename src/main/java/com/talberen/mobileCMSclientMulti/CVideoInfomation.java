/*
 * Stores a device's hardware type, mapped from a numeric code to EHardwareName, and two bit masks
 * in which bit i marks video channel i as enabled or as supporting PTZ.
 */
package com.talberen.mobileCMSclientMulti;

import android.util.Log;

public class CVideoInfomation {

	String tag = "CVideoInfomation";
	private int videoTotalCount;
	private int videoEnableFlag;
	private int pTZFlag;
	private EHardwareName hwName;
	
	/**
	 * Unlisted codes leave hwName as it was, null if never set.
	 */
	public void SetHardwareName(int type){
		switch (type){
		case 3:
			hwName = EHardwareName.ICS_V400;
			break;
		case 1:
			hwName = EHardwareName.ICS_100;
			break;
		case 4:
			hwName = EHardwareName.VNC_4000;
			break;
		case 2:
			hwName = EHardwareName.ICS_200;
			break;
		}
		Log.d("SetHardwareName", " "+hwName);
	}
	
	public void SetVideoTotalCount(int cnt){
		Log.d(tag,"SetVideoTotalCount:"+cnt);
		videoTotalCount = cnt;
	}
	public void SetVideoEnableFlag(int flg){
		Log.d(tag,"SetVideoEnableFlag:"+flg);
		videoEnableFlag = flg;
	}
	public void SetPTZFlag( int flag){
		Log.d(tag,"SetPTZFlag:"+flag);
		pTZFlag = flag;
	}
	public EHardwareName GetHardwareName(){
		return hwName;
	}
	
	public int GetVideoTotalCount(){
		return videoTotalCount;
	}
	/**
	 * Counts enabled bits among the first videoTotalCount channels; e.g. total 3 with flags 0b1101
	 * gives 2.
	 */
	public int GetVideoEnableCount(){
		int count = 0;
		for (int i=0;i<videoTotalCount;i++){
			if ( GetVideoEnableFlag(i)){
				count++;
			}
		}
		return count;
	}	
	
	/**
	 * Builds the mask by shifting in a loop; e.g. idx 3 gives 8, so flags 0b1010 returns true.
	 * From idx 32 on the mask shifts to 0 and the result is false.
	 */
	public boolean GetVideoEnableFlag(int idx){
		int val = 1;
		boolean ret = false;
		for (int i=0;i<idx;i++){
			val = val << 1;
		}
		if ((videoEnableFlag & val) != 0){
			ret = true;
		}
		return ret;
	}
	
	public boolean GetPTZFlag(int idx){
		int val = 1;
		boolean ret = false;
		for (int i=0;i<idx;i++){
			val = val << 1;
		}
		if ((pTZFlag & val) != 0){
			ret = true;
		}
		return ret;
	}

}
