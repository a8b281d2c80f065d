/*
 * Holds one site's numeric id and name together with the array of tag groups under it. The
 * constructor sets only the id and name, so GetGroupLists returns null until SetGroupLists is
 * called.
 */
package com.talberen.mobileCMSclientMulti;

public class CSiteList {
	private int nSiteid;
	private String strSiteName;
	private CTagGroupList[] cGroupLists;
	
	public CSiteList(int _nSiteid, String _strSiteName) {
		SetSiteid(_nSiteid);
		SetSiteName(_strSiteName);
	}

	public int GetSiteid() {
		return nSiteid;
	}

	public void SetSiteid(int _nSiteid) {
		nSiteid = _nSiteid;
	}

	public String GetSiteName() {
		return strSiteName;
	}

	public void SetSiteName(String _strSiteName) {
		strSiteName = _strSiteName;
	}

	public CTagGroupList[] GetGroupLists() {
		return cGroupLists;
	}

	public void SetGroupLists(CTagGroupList[] _cGroupLists) {
		cGroupLists = _cGroupLists;
	}
}
