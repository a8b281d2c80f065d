/*
 * Stand-in for a site's device (remote terminal unit, RTU): the server that CThreadComm talks to.
 * It keeps the tag tree of a site DB directory (stubs/data/site), the tag values in memory (the
 * tags that are not outputs move over time), a trend history, an event log, an alarm history and
 * its password, and answers the session protocol below on 127.0.0.1:<port>. With device type 100
 * it is an RSD live viewer instead: a few RSD sites with areas, changing statuses, a light and a
 * generated test image.
 *
 * Session protocol (app: CThreadComm over CClientSocket). Numbers are little-endian.
 * Header, 16 bytes, both ways (CClientSocket.SendHeader / RecvHeader):
 *   [0..6]   connection code "MCMS001" (CThreadComm.pbConnectionCode)
 *   [7]      request code; the reply echoes it
 *   [8..11]  request: the arguments cpuid, devid, res1, res2; reply: [8] status (0 = ok), [9] extra
 *   [12..15] int32 length of the payload that follows
 * Every header, the first one included, is one SEED-128 block encrypted with the key
 * MD5(password) (16 bytes; the app has it as ActivityMain.passwdHash). Payloads are plain unless
 * noted. A device with another password cannot read the login header; its answer then decrypts
 * to a header without the connection code, which the app takes for "wrong password".
 * "str" = int16 length + UTF-8 bytes; "name64" = 64 bytes UTF-8, zero padded.
 *
 *  code  request: arguments; payload              reply: status; payload
 *  0x01  LOGIN: -; phone hash (32 ASCII) +        0 ok, 1 wrong password, 2 phone not registered, 3 too
 *        DB hash (32 ASCII)                       many connections; if ok: int32 device type, int32 flags
 *                                                 (bit0 controllable, bit1 self diagnosis on port+1,
 *                                                 bit2 graphic HMI), device DB hash (32 ASCII)
 *        With graphic HMI the DB is stubs/data/hmi (tags and HMI pages); with self diagnosis a
 *        standin.RsdStandIn (PNG frames) listens on port+1.
 *  0x02  GET_DB                                   int32 n, n x (str path in the DB directory, int32 size,
 *                                                 bytes)
 *  0x03  READ_VALUES: site (0xFF = all sites)     extra 1 = PLC link down; 4 bytes per tag in tree order
 *                                                 (site, group, root tag, its leaf tags): int8, int16,
 *                                                 int32 or float by tag kind
 *  0x04  WRITE_OUTPUT: site, group, root, leaf    0 done, 1 refused (not an output or not controllable)
 *        (0xFF = the root itself); int32 raw value
 *  0x05  GET_TREND: site, group, root             n x (int32 unix seconds, int32 raw value)
 *  0x06  GET_LOGS                                 int32 n, n x (int32 t, str info, str action); int32 m,
 *                                                 m x (int32 t, str description, str action)
 *  0x07  CHANGE_PW: -; MD5(new password) (16      0 ok, 1 failed
 *        bytes) SEED-encrypted with the session key
 *  0x08  KEEPALIVE                                -
 *  0x10  RSD_SITES                                int32 n, n x name64
 *  0x11  RSD_AREAS: site                          int32 n, n x 4 x name64 (description, maker, model, note)
 *  0x12  RSD_STATUS: site                         0 site linked, 1 not; one byte per area (not 0 =
 *                                                 trouble), then a light byte (bit0 on, bit1 present)
 *  0x13  RSD_IMAGE: site                          int32 width, height, channels (3), width*height*3 bytes,
 *                                                 blue first
 *  0x14  RSD_CMD: site; int32 command bits        0 ok
 *        (ActivityRsdLiveViewerTab.RSD_VIEWER_MOBILE_*)
 *  other                                          status 0xFF, no payload
 */
package standin;

import com.talberen.mobileCMSclientMulti.SEED128;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceStandIn {
	public static final byte[] CONNECTION_CODE = "MCMS001".getBytes(StandardCharsets.US_ASCII);
	public static final int LOGIN = 0x01, GET_DB = 0x02, READ_VALUES = 0x03, WRITE_OUTPUT = 0x04,
			GET_TREND = 0x05, GET_LOGS = 0x06, CHANGE_PW = 0x07, KEEPALIVE = 0x08,
			RSD_SITES = 0x10, RSD_AREAS = 0x11, RSD_STATUS = 0x12, RSD_IMAGE = 0x13, RSD_CMD = 0x14;
	public static final int TYPE_RTU = 0, TYPE_LIVE_VIEWER = 100;

	public static final int DEFAULT_PORT = 3366;

	// Settings, given before Start()
	public File dbDir = new File("stubs/data/site");
	public int deviceType = TYPE_RTU;
	public boolean controllable = true;
	public boolean selfDiagnosis = false;
	public boolean graphicHMI = false;
	public String passwordHash = Md5("1234");
	/** MD5 hashes (32 upper-case hex) of the registered phones' identities. */
	public final Set<String> phones = new HashSet<String>();
	public int limit = 2;
	public String[] rsdSiteNames = { "Line A", "Line B" };
	/** The relay server that this device hands its WCDMA connect codes to (AnswerSms). */
	public RelayServer relay;

	// State
	public final List<Tag> tags = new ArrayList<Tag>();
	/** Event log and alarm history rows: { Integer unix seconds, String info, String action }. */
	public final List<Object[]> log = new ArrayList<Object[]>(), alarms = new ArrayList<Object[]>();
	public final List<RsdSite> rsdSites = new ArrayList<RsdSite>();
	public volatile boolean plcLinkDown = false;
	private int sessions = 0;
	private String dbHash = "";
	private Listener server;
	private Thread ticker;
	/** The panel's RSD module on port+1 while self diagnosis is on. */
	public RsdStandIn rsd;

	public static class Tag {
		public int site, kind, adMin, adMax;
		public String name;
		public boolean out, trend, alarm;
		public double ad;
		double phase;
		public final List<int[]> history = new ArrayList<int[]>();
		public final List<Tag> leaves = new ArrayList<Tag>();
		Tag root;
		int group, index;
	}

	public static class RsdSite {
		public String name;
		public String[][] areas = { { "Door", "Maker A", "DS-1", "front" }, { "Smoke", "Maker B", "SM-2", "" },
				{ "Temperature", "Maker C", "TH-3", "panel" } };
		public byte[] status = new byte[3];
		public boolean light = false;
		public int recalibrations = 0;
	}

	/** The port it listens on (Start(0) picks a free one). */
	public int port;

	public void Start(int port) throws Exception {
		tags.clear();
		rsdSites.clear();
		if (deviceType == TYPE_LIVE_VIEWER) {
			for (String name : rsdSiteNames) {
				RsdSite s = new RsdSite();
				s.name = name;
				rsdSites.add(s);
			}
		} else {
			if (graphicHMI && dbDir.getPath().equals("stubs/data/site")) dbDir = new File("stubs/data/hmi");
			ReadTagTree();
			dbHash = HashDirectory();
		}
		long now = System.currentTimeMillis() / 1000;
		for (long t = now - 3600; t < now; t += 60) Tick(t, false);
		server = new Listener(port, 10, this::Serve);
		this.port = server.Port();
		if (selfDiagnosis) {
			rsd = new RsdStandIn(this.port + 1, true);
			rsd.Start();
		}
		ticker = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Tick(System.currentTimeMillis() / 1000, true);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
				}
			}
		});
		ticker.start();
	}

	/** Answers a phone's WCDMA connect SMS (DeviceSms): "OK <code>" or the refusal. */
	public String AnswerSms(String body) {
		return DeviceSms.Answer(body, passwordHash, relay, port);
	}

	public void Stop() {
		if (server == null) return;
		server.Close();
		ticker.interrupt();
		if (rsd != null) rsd.Stop();
	}

	/** Closes every open link, as a device that goes off line. */
	public void DropClients() {
		server.DropClients();
	}

	public synchronized int Sessions() {
		return sessions;
	}

	// ---------------------------------------------------------------- tag tree and values

	private void ReadTagTree() throws Exception {
		Element top = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(dbDir, "pj_configure.cdb-enc")).getDocumentElement();
		NodeList sites = top.getElementsByTagName("RootGroup");
		for (int s = 0; s < Integer.parseInt(top.getAttribute("RootGroupCount")); s++) {
			Element site = (Element) sites.item(s);
			NodeList groups = site.getElementsByTagName("ChildGroup");
			for (int g = 0; g < Integer.parseInt(site.getAttribute("ChildGroupCount")); g++) {
				Element group = (Element) groups.item(g);
				NodeList roots = group.getElementsByTagName("RootTag");
				for (int r = 0; r < Integer.parseInt(group.getAttribute("RootTagCount")); r++) {
					Element root = (Element) roots.item(r);
					Tag tag = NewTag(root, s, null);
					tag.group = g;
					tag.index = r;
					NodeList leaves = root.getElementsByTagName("ChildTag");
					for (int l = 0; l < Integer.parseInt(root.getAttribute("ChildTagCount")); l++)
						tag.leaves.add(NewTag((Element) leaves.item(l), s, tag));
				}
			}
		}
	}

	private Tag NewTag(Element e, int site, Tag root) {
		Tag t = new Tag();
		t.site = site;
		t.root = root;
		t.name = e.getAttribute("Name");
		t.kind = Integer.parseInt(e.getAttribute("TagKind"));
		t.out = !"0".equals(e.getAttribute("OutFlag"));
		t.trend = !"0".equals(e.getAttribute("TrendFlag"));
		t.adMin = t.kind == 0 ? 0 : Integer.parseInt(e.getAttribute("AdMin"));
		t.adMax = t.kind == 0 ? 1 : Integer.parseInt(e.getAttribute("AdMax"));
		t.phase = tags.size() * 0.37;
		t.ad = t.adMin + (t.adMax - t.adMin) / 2;
		tags.add(t);
		return t;
	}

	/** Moves the values of the tags that are not outputs, keeps the trend and raises or clears alarms. */
	synchronized void Tick(long t, boolean live) {
		for (Tag tag : tags) {
			if (!tag.out) {
				double f = 0.5 + 0.45 * Math.sin(2 * Math.PI * (t / 600.0 + tag.phase));
				if (tag.kind == 0) {
					tag.ad = ((t / 20 + (long) (tag.phase * 10)) % 2 == 0) ? 0 : 1;
				} else {
					// A little noise, up one second and down the next: at the top of its wave a value
					// would otherwise show the same two decimals for over five seconds.
					tag.ad = tag.adMin + (f + (t % 2 == 0 ? 0.005 : -0.005)) * (tag.adMax - tag.adMin);
					if (tag.kind != 5) tag.ad = Math.round(tag.ad);
					if ((f > 0.9) != tag.alarm) {
						tag.alarm = f > 0.9;
						alarms.add(new Object[] { (int) t, tag.name, tag.alarm ? "발생" : "해제" });
					}
				}
			}
			if (tag.trend && (!live || t % 10 == 0)) tag.history.add(new int[] { (int) t, (int) Math.round(tag.ad) });
		}
		for (RsdSite s : rsdSites) s.status[(int) (t / 10 % s.status.length)] = (byte) (t / 30 % 2);
	}

	private byte[] Values(int site) {
		ByteBuffer b = Le(tags.size() * 4);
		for (Tag t : tags) {
			if (site != 0xFF && t.site != site) continue;
			switch (t.kind) {
				case 0: b.put((byte) (t.ad != 0 ? 1 : 0)).put(new byte[3]); break;
				case 1: b.putShort((short) t.ad).putShort((short) 0); break;
				case 5: b.putFloat((float) t.ad); break;
				default: b.putInt((int) t.ad); break;
			}
		}
		return Arrays.copyOf(b.array(), b.position());
	}

	private Tag Find(int site, int group, int root, int leaf) {
		for (Tag t : tags) {
			if (t.root == null && t.site == site && t.group == group && t.index == root)
				return leaf == 0xFF ? t : (leaf < t.leaves.size() ? t.leaves.get(leaf) : null);
		}
		return null;
	}

	// ---------------------------------------------------------------- session

	/** Runs one session on a connected socket (a relay may hand one over). */
	public void Serve(Socket sock) {
		String phone = "";
		boolean loggedIn = false;
		try {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			int[] key = new int[32];
			SEED128.SeedRoundKey(key, Unhex(passwordHash));
			while (true) {
				byte[] h = new byte[16];
				in.readFully(h);
				byte[] hd = new byte[16];
				SEED128.SeedDecrypt(h, key, hd);
				boolean codeOk = Arrays.equals(Arrays.copyOf(hd, 7), CONNECTION_CODE);
				int req = hd[7] & 0xFF;
				if (!loggedIn) {
					byte[] p = new byte[64];
					in.readFully(p);
					phone = new String(p, 0, 32, StandardCharsets.US_ASCII);
					if (!codeOk || req != LOGIN) {
						Log(phone, "틀린 비밀번호 입력");
						Reply(out, key, LOGIN, 1, 0, null);
						return;
					}
					if (!phones.contains(phone)) {
						Log(phone, "미등록 단말기 접속 시도");
						Reply(out, key, LOGIN, 2, 0, null);
						return;
					}
					synchronized (this) {
						if (sessions >= limit) {
							Reply(out, key, LOGIN, 3, 0, null);
							return;
						}
						sessions++;
						loggedIn = true;
					}
					Log(phone, "접속 성공");
					ByteBuffer b = Le(40);
					b.putInt(deviceType).putInt((controllable ? 1 : 0) | (selfDiagnosis ? 2 : 0) | (graphicHMI ? 4 : 0));
					b.put(Arrays.copyOf(dbHash.getBytes(StandardCharsets.US_ASCII), 32));
					Reply(out, key, LOGIN, 0, 0, b.array());
					continue;
				}
				if (!codeOk) return;
				byte[] payload = new byte[ByteBuffer.wrap(hd, 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()];
				in.readFully(payload);
				Answer(out, key, req, hd, payload, phone);
			}
		} catch (Exception e) {
			// link closed
		} finally {
			if (loggedIn) {
				synchronized (this) { sessions--; }
				Log(phone, "접속 종료");
			}
		}
	}

	private void Answer(OutputStream out, int[] key, int req, byte[] hd, byte[] payload, String phone) throws Exception {
		int a = hd[8] & 0xFF, b = hd[9] & 0xFF, c = hd[10] & 0xFF, d = hd[11] & 0xFF;
		switch (req) {
			case KEEPALIVE:
				Reply(out, key, req, 0, 0, null);
				break;
			case GET_DB: {
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				List<File> files = DbFiles();
				o.write(Le(4).putInt(files.size()).array());
				for (File f : files) {
					byte[] data = Files.readAllBytes(f.toPath());
					o.write(Str(RelativePath(f)));
					o.write(Le(4).putInt(data.length).array());
					o.write(data);
				}
				Log(phone, "새로운 DB 전송");
				Reply(out, key, req, 0, 0, o.toByteArray());
				break;
			}
			case READ_VALUES: {
				byte[] v;
				synchronized (this) { v = Values(a); }
				Reply(out, key, req, 0, plcLinkDown ? 1 : 0, v);
				break;
			}
			case WRITE_OUTPUT: {
				int value = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt();
				Tag t = Find(a, b, c, d);
				String text = (t == null ? "?" : t.name) + " 값:" + (t != null && t.kind == 5 ? Float.intBitsToFloat(value) : value);
				if (t == null || !t.out || !controllable) {
					Log(phone, text + " 제어 불가");
					Reply(out, key, req, 1, 0, null);
					break;
				}
				synchronized (this) { t.ad = t.kind == 5 ? Float.intBitsToFloat(value) : (t.kind == 0 ? (value != 0 ? 1 : 0) : value); }
				Log(phone, text + " 제어 성공");
				Reply(out, key, req, 0, 0, null);
				break;
			}
			case GET_TREND: {
				Tag t = Find(a, b, c, 0xFF);
				ByteBuffer o;
				synchronized (this) {
					List<int[]> h = t == null || !t.trend ? new ArrayList<int[]>() : t.history;
					o = Le(h.size() * 8);
					for (int[] s : h) o.putInt(s[0]).putInt(s[1]);
				}
				Reply(out, key, req, 0, 0, o.array());
				break;
			}
			case GET_LOGS: {
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				synchronized (this) {
					for (List<Object[]> rows : Arrays.asList(log, alarms)) {
						o.write(Le(4).putInt(rows.size()).array());
						for (Object[] r : rows) {
							o.write(Le(4).putInt((Integer) r[0]).array());
							o.write(Str((String) r[1]));
							o.write(Str((String) r[2]));
						}
					}
				}
				Reply(out, key, req, 0, 0, o.toByteArray());
				break;
			}
			case CHANGE_PW: {
				byte[] plain = new byte[16];
				SEED128.SeedDecrypt(payload, key, plain);
				passwordHash = Hex(plain);
				Reply(out, key, req, 0, 0, null);
				break;
			}
			case RSD_SITES: {
				ByteBuffer o = Le(4 + rsdSites.size() * 64);
				o.putInt(rsdSites.size());
				for (RsdSite s : rsdSites) o.put(Name64(s.name));
				Reply(out, key, req, 0, 0, o.array());
				break;
			}
			case RSD_AREAS: {
				RsdSite s = rsdSites.get(a);
				ByteBuffer o = Le(4 + s.areas.length * 256);
				o.putInt(s.areas.length);
				for (String[] area : s.areas) for (String str : area) o.put(Name64(str));
				Reply(out, key, req, 0, 0, o.array());
				break;
			}
			case RSD_STATUS: {
				RsdSite s = rsdSites.get(a);
				byte[] o;
				synchronized (this) {
					o = Arrays.copyOf(s.status, s.status.length + 1);
					o[s.status.length] = (byte) (2 | (s.light ? 1 : 0));
				}
				Reply(out, key, req, 0, 0, o);
				break;
			}
			case RSD_IMAGE:
				Reply(out, key, req, 0, 0, Image(rsdSites.get(a)));
				break;
			case RSD_CMD: {
				RsdSite s = rsdSites.get(a);
				int cmd = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt();
				synchronized (this) {
					if ((cmd & 1) != 0) s.light = true;
					if ((cmd & 2) != 0) s.light = false;
					if ((cmd & 4) != 0) {
						s.recalibrations++;
						Arrays.fill(s.status, (byte) 0);
					}
				}
				Reply(out, key, req, 0, 0, null);
				break;
			}
			default:
				Reply(out, key, req, 0xFF, 0, null);
		}
	}

	/** A 160x120 BGR test image: a gradient in the site's colour with a white frame, brighter with the light on. */
	private byte[] Image(RsdSite s) {
		int w = 160, h = 120, site = rsdSites.indexOf(s);
		ByteBuffer o = Le(12 + w * h * 3);
		o.putInt(w).putInt(h).putInt(3);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int v = (x * 200 / w) + (s.light ? 55 : 0);
				boolean frame = x < 4 || y < 4 || x >= w - 4 || y >= h - 4;
				o.put((byte) (frame ? 255 : (site == 0 ? v : 40))).put((byte) (frame ? 255 : 40 + y))
						.put((byte) (frame ? 255 : (site == 0 ? 40 : v)));
			}
		}
		return o.array();
	}

	private void Reply(OutputStream out, int[] key, int req, int status, int extra, byte[] payload) throws IOException {
		byte[] h = new byte[16];
		System.arraycopy(CONNECTION_CODE, 0, h, 0, 7);
		h[7] = (byte) req;
		h[8] = (byte) status;
		h[9] = (byte) extra;
		ByteBuffer.wrap(h, 12, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(payload == null ? 0 : payload.length);
		byte[] enc = new byte[16];
		SEED128.SeedEncrypt(h, key, enc);
		out.write(enc);
		if (payload != null) out.write(payload);
		out.flush();
	}

	public synchronized void Log(String info, String action) {
		log.add(new Object[] { (int) (System.currentTimeMillis() / 1000), info, action });
	}

	// ---------------------------------------------------------------- helpers

	private List<File> DbFiles() {
		List<File> files = new ArrayList<File>();
		List<File> todo = new ArrayList<File>(Arrays.asList(dbDir));
		while (!todo.isEmpty()) {
			File f = todo.remove(0);
			if (f.isDirectory()) {
				File[] list = f.listFiles();
				Arrays.sort(list);
				todo.addAll(Arrays.asList(list));
			} else {
				files.add(f);
			}
		}
		return files;
	}

	private String RelativePath(File f) {
		return dbDir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
	}

	private String HashDirectory() throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (File f : DbFiles()) {
			md.update(RelativePath(f).getBytes(StandardCharsets.UTF_8));
			md.update(Files.readAllBytes(f.toPath()));
		}
		return Hex(md.digest());
	}

	private static ByteBuffer Le(int n) {
		return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] Str(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		return Le(2 + b.length).putShort((short) b.length).put(b).array();
	}

	private static byte[] Name64(String s) {
		return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), 64);
	}

	public static String Md5(String s) {
		try {
			return Hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String Hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02X", x));
		return sb.toString();
	}

	static byte[] Unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * Starts the stand-in alone, e.g. java -cp target/classes standin.DeviceStandIn --port 3366
	 * --db stubs/data/site --password 1234 --phone 01012345678 --limit 2 --type 0 --controllable 1
	 * --hmi 0 --diagnosis 0. --phone (repeatable) takes the phone identity (line number or
	 * ANDROID_ID) and registers its MD5; --phone-hash takes the hash itself.
	 */
	public static void main(String[] args) throws Exception {
		DeviceStandIn d = new DeviceStandIn();
		int port = DEFAULT_PORT;
		for (int i = 0; i + 1 < args.length; i += 2) {
			String v = args[i + 1];
			switch (args[i]) {
				case "--port": port = Integer.parseInt(v); break;
				case "--db": d.dbDir = new File(v); break;
				case "--password": d.passwordHash = Md5(v); break;
				case "--phone": d.phones.add(Md5(v)); break;
				case "--phone-hash": d.phones.add(v.toUpperCase()); break;
				case "--limit": d.limit = Integer.parseInt(v); break;
				case "--type": d.deviceType = Integer.parseInt(v); break;
				case "--controllable": d.controllable = !v.equals("0"); break;
				case "--hmi": d.graphicHMI = !v.equals("0"); break;
				case "--diagnosis": d.selfDiagnosis = !v.equals("0"); break;
				default: throw new IllegalArgumentException(args[i]);
			}
		}
		d.Start(port);
		System.out.println("device stand-in on 127.0.0.1:" + d.port);
	}
}
