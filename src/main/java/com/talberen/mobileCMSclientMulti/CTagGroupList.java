/*
 * Holds one tag group's id and name plus the array of root tags listed for it. The array stays
 * null until SetRootTags stores the caller's array reference.
 */
package com.talberen.mobileCMSclientMulti;

public class CTagGroupList {
	private int nGroupid;
	private String strGroupName;
	private CTag[] cRootTags;

	public CTagGroupList(int _nGroupid, String _strGroupName) {
		SetGroupid(_nGroupid);
		SetGroupName(_strGroupName);
	}

	public int GetGroupid() {
		return nGroupid;
	}

	public void SetGroupid(int _nGroupid) {
		nGroupid = _nGroupid;
	}

	public String GetGroupName() {
		return strGroupName;
	}

	public void SetGroupName(String _strGroupName) {
		strGroupName = _strGroupName;
	}
	
	public CTag[] GetRootTags() {
		return cRootTags;
	}
	
	public void SetRootTags(CTag[] _cRootTags) {
		cRootTags = _cRootTags;
	}
}
