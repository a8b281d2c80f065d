package com.talberen.mobileCMSclientMulti;

import android.os.Handler;

/**
 * Live session with a site's device (remote terminal unit). The wire protocol is written down
 * at the top of stubs/java/standin/DeviceStandIn.java.
 */
public class CThreadComm extends Thread {
	public static final int CONNECT_OK = 17;
	public static final int NOT_REGISTERED = 18;
	public static final int DB_CHANGED = 19;
	public static final int GET_DB_SUCCESS = 20;
	public static final int GET_DB_FAIL = 21;
	public static final int WRONG_PASSWD = 22;
	public static final int MAX_CONNECTION = 25;
	public static final int DB_ERROR = 29;
	public static final int CONNECT_ERR = -2;
	public static final int THREAD_INTERRUBTED = -103;
	public static final int NETWORK_ERR = -1;
	public static final int COMM_ERR = 1;

	public static volatile int curViewActivity = 0;
	public static volatile int curViewSiteid = 0;
	public static volatile int curOutSiteid, curOutGroupid, curOutRootid, curOutLeafid;
	public static volatile int outputValue;
	public static volatile boolean controlableFlag = false;
	public static volatile int connectedDevice = 0;
	public static volatile boolean rsdLiveViewerFlag = false;
	public static volatile byte[] rsdLiveViewerImageDataBuf = null;
	public static volatile int rsdLiveViewerCommandFlag = 0;
	public static volatile boolean selfDiagnosisFlag = false;
	public static volatile boolean graphicHMIFlag = false;
	public static String siteip = "";
	public static int connectPort = 0;
	public static byte[] pbConnectionCode = "MCMS\u0001\u0000\u0000".getBytes();

	private String strIp;
	private int nPort;
	private byte[] relayData;
	private CClientSocket sock;

	public CThreadComm(String ip, int port) {
		strIp = ip;
		nPort = port;
		siteip = ip;
		connectPort = port;
	}

	public CThreadComm(String ip, int port, byte[] bData) {
		this(ip, port);
		relayData = bData;
	}

	@Override
	public void run() {
		curViewActivity = 0;
		rsdLiveViewerFlag = false;
		connectedDevice = 0;
		controlableFlag = false;
		selfDiagnosisFlag = false;
		graphicHMIFlag = false;
		rsdLiveViewerCommandFlag = 0;
		rsdLiveViewerImageDataBuf = null;
		try {
			sock = new CClientSocket(null);
			sock.Connection(strIp, nPort);
		} catch (Exception e) {
			Post(ActivityMain.conHandler, CONNECT_ERR);
		} finally {
			if (sock != null) sock.DisConnect();
			Post(ActivityMain.conHandler, THREAD_INTERRUBTED);
		}
	}

	private static void Post(Handler h, int what) {
		if (h != null) h.sendEmptyMessage(what);
	}
}
