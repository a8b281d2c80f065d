/*
 * Holds the settings of one camera group: server kind, address kind and address, password, and for
 * each of four view slots a video channel, video port and PTZ port. ActivityVideoView reads these
 * to build stream URLs and to pick the PTZ port of an enlarged view. The CCTV_DB_*_INDEX constants
 * number nineteen fields in the same order.
 */
package com.talberen.mobileCMSclientMulti;

public class CCameraInfomation {
	/**
	 * The per-slot fields repeat every three positions from 7, so slot n (0-3) has its channel at
	 * 7 + 3n; slot 2, for example, is at 13.
	 */
	public static int CCTV_DB_ID_INDEX = 0;
	public static int CCTV_DB_ENABLE_INDEX = 1;
	public static int CCTV_DB_NAME_INDEX = 2;
	public static int CCTV_DB_DEVICE_INDEX = 3;
	public static int CCTV_DB_IPKIND_INDEX = 4;
	public static int CCTV_DB_IPADDR_INDEX = 5;
	public static int CCTV_DB_PASSWD_INDEX = 6;
	public static int CCTV_DB_VIEW1CH_INDEX = 7;
	public static int CCTV_DB_VIEW1PORT_INDEX = 8;
	public static int CCTV_DB_VIEW1PTZ_INDEX = 9;
	public static int CCTV_DB_VIEW2CH_INDEX = 10;
	public static int CCTV_DB_VIEW2PORT_INDEX = 11;
	public static int CCTV_DB_VIEW2PTZ_INDEX = 12;
	public static int CCTV_DB_VIEW3CH_INDEX = 13;
	public static int CCTV_DB_VIEW3PORT_INDEX = 14;
	public static int CCTV_DB_VIEW3PTZ_INDEX = 15;
	public static int CCTV_DB_VIEW4CH_INDEX = 16;
	public static int CCTV_DB_VIEW4PORT_INDEX = 17;
	public static int CCTV_DB_VIEW4PTZ_INDEX = 18;
	
	private String groupName;
	private int index;
	private int serverKind;
	private int ipKind;
	private String ipAddress;
	private String passwd;
	
	private int[] videoInputCh;
	private int[] videoPortNum;
	private int[] ptzPort;
	private int enableFlag;

	CCameraInfomation() {
		// Each setter returns its value, so this chain sets the password, address and group name
		// all to "" and the server and address kinds to 0.
		this.SetGroupName(this.SetIpAddress(this.SetPasswd("")));
		this.SetServerKind(this.SetIpKind(0));

		// Four entries each, one per view slot; slot indexes outside 0-3 throw
		// ArrayIndexOutOfBoundsException in the getters and setters below.
		videoInputCh = new int[4];
		videoPortNum = new int[4];
		ptzPort = new int[4];
	}

	public int GetIndex() { return index; }
	public void SetIndex(int idValue) { index = idValue; }

	public String GetGroupName() { return groupName; }
	public void SetGroupName(String name) { groupName = name; }

	public int GetServerKind() { return serverKind; }
	public void SetServerKind(int value) { serverKind = value; }

	public int GetIpKind() { return ipKind; }
	public int SetIpKind(int value) { ipKind = value; return ipKind; }
	
	public String GetIpAddress() { return ipAddress; }
	public String SetIpAddress(String ipaddr) { ipAddress = ipaddr; return ipAddress; }
	
	public String GetPasswd() { return passwd; }
	public String SetPasswd(String value) { passwd = value; return passwd; }
	
	public int GetViewCh(int layout) { return videoInputCh[layout]; }
	public void SetViewCh(int layout, int value) { videoInputCh[layout] = value; }
	
	public int GetVideoPortNum(int layout) { return videoPortNum[layout]; }
	public void SetVideoPortNum(int layout, int value) { videoPortNum[layout] = value; }
	
	public int GetPtzPort(int layout) { return ptzPort[layout]; }
	public void SetPtzPort(int layout, int value) { ptzPort[layout] = value; }
	
	public int GetEnableFlag() { return enableFlag; }
	public void SetEnableFlag(int value) { enableFlag = value; }
	
	/**
	 * Stores true as 1 and false as 0, the same int form that GetEnableFlag returns.
	 */
	public void SetEnableFlag(boolean value) {
		if (value) enableFlag = 1;
		else enableFlag = 0;
	}
}
