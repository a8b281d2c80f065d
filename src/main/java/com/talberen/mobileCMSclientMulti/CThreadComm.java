/*
 * Runs one session with a site's device on its own thread. It connects, optionally through a
 * relay, and logs in; it then either downloads a changed site database and ends, or enters a loop
 * that performs, about once a second, the job chosen by the static curViewActivity and
 * curViewSiteid. Screens drive the thread only through the public static volatile fields, and the
 * thread answers by writing into statics or tag objects and then posting Handler messages. Every
 * exchange goes through Request, which sends a header and an optional payload and reads a checked
 * reply. However the session ends, the socket is closed and THREAD_INTERRUBTED is posted last.
 */
package com.talberen.mobileCMSclientMulti;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Live session with a site's device (remote terminal unit): login, site DB download, then the job
 * of the screen in view (curViewActivity). The wire protocol is written down at the top of
 * stubs/java/standin/DeviceStandIn.java.
 */
public class CThreadComm extends Thread {
	// messages to ActivityMain.conHandler
	public static final int CONNECT_OK = 17;
	/**
	 * Login posts this for reply status 2; status 3 gives MAX_CONNECTION, and any other nonzero
	 * status gives WRONG_PASSWD.
	 */
	public static final int NOT_REGISTERED = 18;
	public static final int DB_CHANGED = 19;
	public static final int GET_DB_SUCCESS = 20;
	public static final int GET_DB_FAIL = 21;
	public static final int WRONG_PASSWD = 22;
	public static final int MAX_CONNECTION = 25;
	/**
	 * Posted when the connection fails or when an error comes before the service loop; NETWORK_ERR
	 * and COMM_ERR are used only once inService is set.
	 */
	public static final int CONNECT_ERR = -2;
	/**
	 * Posted from run's finally on every exit path, so the handler can take it as the end of the
	 * thread.
	 */
	public static final int THREAD_INTERRUBTED = -103;
	public static final int NETWORK_ERR = -1;
	public static final int COMM_ERR = 1;

	// request codes
	static final byte LOGIN = 0x01, GET_DB = 0x02, READ_VALUES = 0x03, WRITE_OUTPUT = 0x04, GET_TREND = 0x05,
			GET_LOGS = 0x06, CHANGE_PW = 0x07, KEEPALIVE = 0x08, RSD_SITES = 0x10, RSD_AREAS = 0x11,
			RSD_STATUS = 0x12, RSD_IMAGE = 0x13, RSD_CMD = 0x14;

	/**
	 * Read at the start of each loop pass: 1 polls one site, 9 polls all sites as 0xFF, 3 writes
	 * an output, 4 reads a trend, 5 reads logs, 6 changes the password, and 10 and 12 run the live
	 * viewer; any other value sends a keepalive.
	 */
	public static volatile int curViewActivity = 0;
	public static volatile int curViewSiteid = 0;
	/**
	 * Target of a mode-3 write; a negative leaf id is sent as 0xFF.
	 */
	public static volatile int curOutSiteid, curOutGroupid, curOutRootid, curOutLeafid;
	public static volatile int outputValue;
	public static volatile boolean controlableFlag = false;
	/**
	 * First int of the login reply; the value 100 switches the session to the live viewer.
	 */
	public static volatile int connectedDevice = 0;
	public static volatile boolean rsdLiveViewerFlag = false;
	public static volatile byte[] rsdLiveViewerImageDataBuf = null;
	/**
	 * Each live-viewer pass takes this value and clears it, sending it as an RSD_CMD when it is
	 * nonzero.
	 */
	public static volatile int rsdLiveViewerCommandFlag = 0;
	public static volatile boolean selfDiagnosisFlag = false;
	public static volatile boolean graphicHMIFlag = false;
	public static String siteip = "";
	public static int connectPort = 0;
	/**
	 * The first 7 bytes of every reply header must equal these bytes.
	 */
	public static byte[] pbConnectionCode = "MCMS001".getBytes(StandardCharsets.US_ASCII);

	private String strIp;
	private int nPort;
	private byte[] relayData;
	private CClientSocket sock;
	/**
	 * Set when the pause between passes is interrupted, because catching InterruptedException
	 * clears the thread's interrupt status that Stopped also checks.
	 */
	private boolean stopFlag = false;
	private boolean inService = false;
	/**
	 * The last of modes 0, 1, 9, 10 and 12 that ran, so the one-shot modes 3 and 6 hand the loop
	 * back to the polling the user came from.
	 */
	private int steadyMode = 0;
	/**
	 * LiveViewer compares these with the current pass to tell whether the screen or site is new.
	 */
	private int lastMode = -1, lastSite = -1;
	private Handler lastRsdHandler;
	/**
	 * Last PLC link state reported by the device, kept so message 37 goes out once per loss.
	 */
	private boolean plcError = false;

	/** Bad data from the device. */
	static class CommException extends Exception {
	}

	/** A reply: status byte, extra byte and payload. */
	static class Reply {
		/**
		 * Taken from header bytes 8 and 9 as unsigned values from 0 to 255.
		 */
		int status, extra;
		byte[] data;
	}

	/**
	 * Each construction also overwrites the static siteip and connectPort with this target.
	 */
	public CThreadComm(String ip, int port) {
		strIp = ip;
		nPort = port;
		siteip = ip;
		connectPort = port;
	}

	/**
	 * bData is written to the link right after connecting and before login.
	 */
	public CThreadComm(String ip, int port, byte[] bData) {
		this(ip, port);
		relayData = bData;
	}

	@Override
	public void run() {
		// Clears the shared results of any earlier session so screens do not act on them while
		// this one connects.
		curViewActivity = 0;
		rsdLiveViewerFlag = false;
		connectedDevice = 0;
		controlableFlag = false;
		selfDiagnosisFlag = false;
		graphicHMIFlag = false;
		rsdLiveViewerCommandFlag = 0;
		rsdLiveViewerImageDataBuf = null;
		try {
			try {
				sock = new CClientSocket(null);
				sock.Connection(strIp, nPort);
				if (relayData != null) {
					// the relay joins this link to the device once it has the connect block
					sock.WriteData(relayData);
					// Cleared once written, so a later failure such as SetSeedEnable is reported
					// as CONNECT_ERR rather than as a relay failure.
					relayData = null;
					PostRelay(true);
				}
				// Keys the socket with the stored password hash; a device holding another password
				// cannot read our login header, and Request then returns null.
				sock.SetSeedEnable(DataConverter.HexStringToByteArray(ActivityMain.passwdHash));
			} catch (Exception e) {
				if (relayData != null) PostRelay(false);
				else Post(ActivityMain.conHandler, CONNECT_ERR);
				return;
			}
			// Login also returns false after a database download, so the thread ends there.
			if (Login()) Service();
		} catch (CommException | BufferUnderflowException e) {
			// No error is posted when the session ended because the thread was stopped.
			if (!Stopped()) Post(ActivityMain.conHandler, inService ? COMM_ERR : CONNECT_ERR);
		} catch (Exception e) {
			if (!Stopped()) Post(ActivityMain.conHandler, inService ? NETWORK_ERR : CONNECT_ERR);
		} finally {
			if (sock != null) sock.DisConnect();
			Post(ActivityMain.conHandler, THREAD_INTERRUBTED);
		}
	}

	/** Logs in and checks the site DB; true when the session goes on to the service loop. */
	private boolean Login() throws Exception {
		// Builds a 64-byte payload in which each value is padded with spaces or cut to exactly 32
		// characters; a 10-character hash becomes those 10 characters followed by 22 spaces.
		byte[] payload = String.format("%-32.32s%-32.32s", GlobalApplication.GetDeviceInfoHash(), ActivityMain.dbHash)
				.getBytes(StandardCharsets.US_ASCII);
		Reply r = Request(LOGIN, 0, 0, 0, 0, payload, null);
		if (r == null) {
			// the device could not read our header: another password
			Post(ActivityMain.conHandler, WRONG_PASSWD);
			return false;
		}
		if (r.status != 0) {
			Post(ActivityMain.conHandler, r.status == 2 ? NOT_REGISTERED : r.status == 3 ? MAX_CONNECTION : WRONG_PASSWD);
			return false;
		}
		// A successful reply holds two ints (device and flags) and then a 32-byte database hash at
		// offset 8.
		if (r.data.length < 40) throw new CommException();
		ByteBuffer b = ByteBuffer.wrap(r.data).order(ByteOrder.LITTLE_ENDIAN);
		connectedDevice = b.getInt();
		int flags = b.getInt();
		// Bit 0 allows control, bit 1 self diagnosis and bit 2 the graphic HMI; for example, flags
		// 5 sets control and graphic HMI.
		controlableFlag = (flags & 1) != 0;
		selfDiagnosisFlag = (flags & 2) != 0;
		graphicHMIFlag = (flags & 4) != 0;
		rsdLiveViewerFlag = connectedDevice == 100;
		if (rsdLiveViewerFlag) {
			ArrayList<CRemoteDiagnosis.DiagnosisInfo> sites = new ArrayList<CRemoteDiagnosis.DiagnosisInfo>();
			ByteBuffer s = Le(Request(RSD_SITES, 0, 0, 0, 0, null, null).data);
			// A count is followed by that many 64-byte names; a short list throws
			// BufferUnderflowException, which run reports as CONNECT_ERR.
			for (int i = s.getInt(); i > 0; i--) {
				CRemoteDiagnosis.DiagnosisInfo info = new CRemoteDiagnosis().new DiagnosisInfo();
				info.SetSiteName(Name64(s));
				sites.add(info);
			}
			ActivityRsdLiveViewerTab.siteList = sites;
			Post(ActivityMain.conHandler, CONNECT_OK);
			return true;
		}
		// When bytes 8 to 39 equal the stored hash, the local database is current and the loop can
		// start.
		String deviceHash = new String(r.data, 8, 32, StandardCharsets.US_ASCII);
		if (deviceHash.equals(ActivityMain.dbHash)) {
			Post(ActivityMain.conHandler, CONNECT_OK);
			return true;
		}
		// The handler interrupts this thread on 19; the download ignores that and the session ends after it.
		Post(ActivityMain.conHandler, DB_CHANGED);
		File dbPath = new File(GlobalApplication.DatabasePath(), ActivityMain.dbFileName);
		try {
			// The payload is a count, then for each file a length-prefixed UTF-8 name, an int
			// length and that many bytes.
			ByteBuffer db = Le(Request(GET_DB, 0, 0, 0, 0, null, null).data);
			Delete(dbPath);
			for (int n = db.getInt(); n > 0; n--) {
				String name = Str(db);
				byte[] data = new byte[db.getInt()];
				db.get(data);
				// Any name containing ".." aborts the whole download, and the catch below removes
				// the folder.
				if (name.contains("..")) throw new CommException();
				File f = new File(dbPath, name);
				// Names can hold subfolders, so the parent directories are created first.
				f.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(f);
				fos.write(data);
				fos.close();
			}
			// The new hash is stored only after every file has been written.
			ActivityMain.newdbHash = deviceHash;
			Post(ActivityMain.conHandler, GET_DB_SUCCESS);
		} catch (Exception e) {
			Delete(dbPath);
			Post(ActivityMain.conHandler, GET_DB_FAIL);
		}
		// Returns false in both outcomes, so run ends the session after a download.
		return false;
	}

	/** Does the job of the screen in view until the thread is interrupted. */
	private void Service() throws Exception {
		// From here on, run reports errors as COMM_ERR or NETWORK_ERR instead of CONNECT_ERR.
		inService = true;
		while (!Stopped()) {
			// Reads the mode and site once per pass, so the job, the error reply and the
			// bookkeeping all use the same values even if a screen changes them during the pass.
			int mode = curViewActivity;
			int site = curViewSiteid;
			try {
				Job(mode, site);
			} catch (Exception e) {
				// the one-shot screens wait behind a dialog that only an answer closes
				if (mode == 3) Post(ActivityOutput.rHandler, ActivityOutput.OUTPUT_FAIL);
				if (mode == 4) Post(ActivityShowTrend.rHandler, ActivityShowTrend.RESULT_ERROR);
				if (mode == 5) Post(ActivityEventLogView.rHandler, ActivityEventLogView.RESULT_DATA_NONE);
				if (mode == 6) Post(ActivitySiteListTab.rHandler, ActivitySiteListTab.PW_CHANGE_FAIL);
				// Rethrowing ends the loop, and run posts the error code.
				throw e;
			}
			if (mode == 0 || mode == 1 || mode == 9 || mode == 10 || mode == 12) steadyMode = mode;
			lastMode = mode;
			lastSite = site;
			try {
				// Modes 3 and 6 reset curViewActivity themselves, so the next pass starts at once
				// and polling resumes without a delay.
				Thread.sleep(mode == 3 || mode == 6 ? 0 : 1000);
			} catch (InterruptedException e) {
				stopFlag = true;
			}
		}
	}

	private void Job(int mode, int site) throws Exception {
		switch (mode) {
			case 1:
				PollValues(site);
				break;
			case 9:
				PollValues(0xFF);
				break;
			case 3:
				WriteOutput();
				break;
			case 4:
				GetTrend();
				break;
			case 5:
				GetLogs();
				break;
			case 6:
				ChangePassword();
				break;
			case 10:
			case 12:
				LiveViewer(mode, site);
				break;
			// Mode 0 and any unknown mode send a keepalive, so the link carries traffic every
			// pass.
			default:
				Request(KEEPALIVE, 0, 0, 0, 0, null, null);
		}
	}

	/** Reads the values of one site's tags (0xFF: all sites) into their CTag objects. */
	private void PollValues(int site) throws Exception {
		// topInfo is null until a site database has been loaded; an out-of-range site then also
		// falls back to a keepalive.
		CSiteList[] sites = ActivityMain.topInfo == null ? null : ActivityMain.topInfo.GetSiteList();
		if (sites == null || (site != 0xFF && (site < 0 || site >= sites.length))) {
			Request(KEEPALIVE, 0, 0, 0, 0, null, null);
			return;
		}
		ArrayList<CTag> tags = new ArrayList<CTag>();
		// Collects the tags in site order, each root followed by its leaves, and the reply must
		// hold 4 bytes per tag in the same order; one root with two leaves plus one root with none
		// gives 3 tags and a 12-byte reply.
		for (int s = 0; s < sites.length; s++) {
			if ((site != 0xFF && s != site) || sites[s].GetGroupLists() == null) continue;
			for (CTagGroupList g : sites[s].GetGroupLists()) {
				if (g.GetRootTags() == null) continue;
				for (CTag root : g.GetRootTags()) {
					tags.add(root);
					if (root.GetLeafTags() != null) tags.addAll(Arrays.asList(root.GetLeafTags()));
				}
			}
		}
		Reply r = Request(READ_VALUES, site, 0, 0, 0, null, null);
		// On a length mismatch no tag is updated.
		if (r.data.length != tags.size() * 4) throw new CommException();
		for (int i = 0; i < tags.size(); i++) tags.get(i).SetValue(Arrays.copyOfRange(r.data, i * 4, i * 4 + 4));
		// 37: the device lost its PLC link; told once per loss
		if ((r.extra == 1) != plcError) {
			// The state follows extra, so a recovery clears it and the next loss is reported
			// again.
			plcError = r.extra == 1;
			if (plcError) Post(ActivityRootTagList.msgHandler, 37);
		}
	}

	private void WriteOutput() throws Exception {
		Reply r = Request(WRITE_OUTPUT, curOutSiteid, curOutGroupid, curOutRootid, curOutLeafid < 0 ? 0xFF : curOutLeafid,
				DataConverter.IntToByte(outputValue), null);
		// Resets the mode only if the screen is still on mode 3, so a mode set by another screen
		// in the meantime is kept.
		if (curViewActivity == 3) curViewActivity = steadyMode;
		Post(ActivityOutput.rHandler, r.status == 0 ? ActivityOutput.OUTPUT_SUCC : ActivityOutput.OUTPUT_FAIL);
	}

	private void GetTrend() throws Exception {
		Post(ActivityShowTrend.rHandler, ActivityShowTrend.GET_DATA_START);
		// The percentages go to pHandler while the payload arrives.
		Reply r = Request(GET_TREND, ActivityShowTrend.siteid, ActivityShowTrend.groupid, ActivityShowTrend.rootTagid, 0, null,
				ActivityShowTrend.pHandler);
		if (r.data.length == 0) {
			curViewActivity = 0;
			Post(ActivityShowTrend.rHandler, ActivityShowTrend.RESULT_DATA_NONE);
			return;
		}
		// Reads little-endian ints and ignores 1 to 3 trailing bytes; a 10-byte payload gives 2
		// values.
		int[] datas = new int[r.data.length / 4];
		ByteBuffer b = Le(r.data);
		for (int i = 0; i < datas.length; i++) datas[i] = b.getInt();
		ActivityShowTrend.trendDatas = datas;
		curViewActivity = 0;
		Post(ActivityShowTrend.rHandler, ActivityShowTrend.RESULT_SUCCESS);
	}

	/** Writes the device's event log and alarm history into sitelog.db. */
	private void GetLogs() throws Exception {
		// The payload holds, for each table in turn, a count followed by rows of an int date and
		// two length-prefixed strings.
		ByteBuffer b = Le(Request(GET_LOGS, 0, 0, 0, 0, null, null).data);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(GlobalApplication.LogFile(), null);
		int logs = 0;
		try {
			db.beginTransaction();
			db.execSQL("CREATE TABLE IF NOT EXISTS TableLogging (saveDate INTEGER, info TEXT, action TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS TableAlarm (saveDate INTEGER, description TEXT, action TEXT)");
			for (String table : new String[] { "TableLogging", "TableAlarm" }) {
				// Both tables are replaced inside one transaction, so a short or bad payload rolls
				// back and leaves the old rows in place.
				db.execSQL("DELETE FROM " + table);
				int n = b.getInt();
				// logs takes the first table's count, or the second's when the first is 0, so
				// RESULT_SUCCESS comes when either table received rows.
				if (logs == 0) logs = n;
				for (; n > 0; n--) db.execSQL("INSERT INTO " + table + " VALUES (?, ?, ?)", new Object[] { b.getInt(), Str(b), Str(b) });
			}
			db.setTransactionSuccessful();
		} catch (RuntimeException e) {
			// Buffer underflows and SQL errors become CommException, which also closes the waiting
			// log screen through Service.
			throw new CommException();
		} finally {
			db.endTransaction();
			db.close();
		}
		curViewActivity = 0;
		Post(ActivityEventLogView.rHandler, logs > 0 ? ActivityEventLogView.RESULT_SUCCESS : ActivityEventLogView.RESULT_DATA_NONE);
	}

	private void ChangePassword() throws Exception {
		byte[] enc = new byte[16];
		// Encrypts the new password hash with the session's round key into one 16-byte block.
		SEED128.SeedEncrypt(DataConverter.HexStringToByteArray(ActivityMain.newPasswdHash), sock.GetSeedRoundKey(), enc);
		Reply r = Request(CHANGE_PW, 0, 0, 0, 0, enc, null);
		if (curViewActivity == 6) curViewActivity = steadyMode;
		Post(ActivitySiteListTab.rHandler, r.status == 0 ? ActivitySiteListTab.PW_CHANGE_SUCC : ActivitySiteListTab.PW_CHANGE_FAIL);
	}

	/** Mode 10: areas, then statuses of one live-viewer site; mode 12: its camera frames and commands. */
	private void LiveViewer(int mode, int site) throws Exception {
		ArrayList<CRemoteDiagnosis.DiagnosisInfo> sites = ActivityRsdLiveViewerTab.siteList;
		if (sites == null || site < 0 || site >= sites.size()) {
			Request(KEEPALIVE, 0, 0, 0, 0, null, null);
			return;
		}
		CRemoteDiagnosis.DiagnosisInfo info = sites.get(site);
		Handler handler = mode == 10 ? ActivityRsdLiveViewerStat.handler : ActivityRsdLiveViewerCam.handler;
		int command = rsdLiveViewerCommandFlag;
		// The command is cleared before it is sent, so it goes out on one pass only.
		rsdLiveViewerCommandFlag = 0;
		if (command != 0) Request(RSD_CMD, site, 0, 0, 0, DataConverter.IntToByte(command), null);
		// The handler is compared too, because a new screen instance brings a new handler even
		// when the mode and site are unchanged.
		boolean anew = mode != lastMode || site != lastSite || handler != lastRsdHandler;
		lastRsdHandler = handler;
		if (mode == 10) {
			if (anew) {
				// Areas are reloaded only for a new screen or site: a count, then four 64-byte
				// names per area.
				ByteBuffer b = Le(Request(RSD_AREAS, site, 0, 0, 0, null, null).data);
				info.Clear();
				for (int n = b.getInt(); n > 0; n--) info.AddNewArea(new String[] { Name64(b), Name64(b), Name64(b), Name64(b) });
				Post(handler, ActivityRsdLiveViewerTab.GET_AREA_SUCCESS);
			}
			Reply r = Request(RSD_STATUS, site, 0, 0, 0, null, null);
			int areas = info.GetAreas().size();
			// The status reply carries one byte per area plus a trailing flags byte, in which bit
			// 1 means a light output is in use and bit 0 means it is on; with 3 areas the reply is
			// 4 bytes and the flags are data[3].
			if (r.data.length != areas + 1) throw new CommException();
			info.SetStatus(r.data);
			info.UseLightDo = (r.data[areas] & 2) != 0;
			info.LightTurnOn = (r.data[areas] & 1) != 0;
			info.SetConnectedStatus(r.status == 0);
			Post(handler, ActivityRsdLiveViewerTab.GET_STATUS_SUCCESS);
			return;
		}
		ByteBuffer b = Le(Request(RSD_IMAGE, site, 0, 0, 0, null, null).data);
		// Three ints are followed by 3 bytes per pixel; for example, 320 by 240 needs exactly
		// 230400 remaining bytes.
		int width = b.getInt(), height = b.getInt(), channel = b.getInt();
		if (width <= 0 || height <= 0 || b.remaining() != width * height * 3) throw new CommException();
		byte[] image = new byte[width * height * 3];
		b.get(image);
		byte[] old = rsdLiveViewerImageDataBuf;
		// The frame is published even when no screen handler exists.
		rsdLiveViewerImageDataBuf = image;
		if (handler == null) return;
		// GET_IMAGE_SUCCESS, which carries the size, is sent only when the size may have changed
		// or a refresh was asked for; otherwise only GET_IMAGE_REFRESH goes out.
		if (anew || old == null || old.length != image.length || (command & ActivityRsdLiveViewerTab.RSD_VIEWER_MOBILE_REFRESH) != 0) {
			Message msg = handler.obtainMessage(ActivityRsdLiveViewerTab.GET_IMAGE_SUCCESS);
			Bundle data = new Bundle();
			data.putInt("Width", width);
			data.putInt("Height", height);
			data.putInt("Channel", channel);
			msg.setData(data);
			handler.sendMessage(msg);
		}
		handler.sendEmptyMessage(ActivityRsdLiveViewerTab.GET_IMAGE_REFRESH);
	}

	/**
	 * Sends one request and reads its reply. Null when the reply header does not carry the
	 * connection code (it was encrypted with another key). With a progress handler, the trend
	 * messages RESULT_DATA_EXISTENCE and the percentages go out while the payload is read.
	 */
	private Reply Request(byte req, int cpuid, int devid, int res1, int res2, byte[] payload, Handler progress) throws Exception {
		sock.SendHeader(req, cpuid, devid, res1, res2, payload == null ? 0 : payload.length);
		if (payload != null) sock.WriteData(payload);
		byte[] h = sock.RecvHeader();
		// A null header means the device closed the link.
		if (h == null) throw new IOException("closed");
		if (!Arrays.equals(Arrays.copyOf(h, 7), Arrays.copyOf(pbConnectionCode, 7))) {
			if (req == LOGIN) return null;
			throw new CommException();
		}
		// The payload length is in header bytes 12 to 15, and byte 7 must echo the request code;
		// the 64 MiB cap bounds the buffer allocated below.
		int len = DataConverter.Byte4ToInt(Arrays.copyOfRange(h, 12, 16));
		if (h[7] != req || len < 0 || len > 64 * 1024 * 1024) throw new CommException();
		Reply r = new Reply();
		r.status = h[8] & 0xFF;
		r.extra = h[9] & 0xFF;
		r.data = new byte[len];
		if (progress != null && len > 0) Post(ActivityShowTrend.rHandler, ActivityShowTrend.RESULT_DATA_EXISTENCE);
		byte[] chunk = new byte[8192];
		// Reads up to 8192 bytes per call; for len 20000 the progress goes 40, 81, 100, computed
		// with long arithmetic because got times 100 can exceed an int near the cap.
		for (int got = 0; got < len; ) {
			int n = Math.min(len - got, chunk.length);
			if (sock.ReadDataLen(chunk, n) != n) throw new IOException("closed");
			System.arraycopy(chunk, 0, r.data, got, n);
			got += n;
			if (progress != null) progress.sendEmptyMessage((int) (got * 100L / len));
		}
		return r;
	}

	private boolean Stopped() {
		// Also checks stopFlag, because an interrupt caught during the sleep no longer shows in
		// isInterrupted.
		return stopFlag || isInterrupted();
	}

	private static void Post(Handler h, int what) {
		// Screens that are not open leave their handlers null, and messages to them are dropped.
		if (h != null) h.sendEmptyMessage(what);
	}

	/** Tells the WCDMA dialog whether the relay server took the connect block. */
	private static void PostRelay(boolean res) {
		Handler h = ActivityMain.relayHandler;
		if (h == null) return;
		Message msg = h.obtainMessage(ActivityMain.RELAY_SERVER_CONNECTED);
		Bundle b = new Bundle();
		b.putBoolean("res", res);
		msg.setData(b);
		h.sendMessage(msg);
	}

	private static ByteBuffer Le(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static String Str(ByteBuffer b) {
		// The length is an unsigned 16-bit value in the buffer's byte order, so it ranges from 0
		// to 65535.
		byte[] s = new byte[b.getShort() & 0xFFFF];
		b.get(s);
		return new String(s, StandardCharsets.UTF_8);
	}

	private static String Name64(ByteBuffer b) {
		byte[] s = new byte[64];
		b.get(s);
		// The name fills exactly 64 bytes; trim removes padding spaces and NUL characters.
		return new String(s, StandardCharsets.UTF_8).trim();
	}

	private static void Delete(File f) {
		// listFiles returns null for a plain or missing file, so the recursion stops at files.
		File[] list = f.listFiles();
		if (list != null) for (File c : list) Delete(c);
		f.delete();
	}
}
