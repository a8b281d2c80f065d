/*
 * Stand-in for one CCTV camera group (an iCS-V400 / VNC-4000 recorder or a Samsung network camera),
 * listening on 127.0.0.1. The RTSP port accepts the paths ActivityVideo builds for the device kind
 * (0: /<MD5 of the password>_ch<n>, 1: /video<n>, 2: /profile2/media.smp) and, after PLAY, sends
 * raw RGB_565 frames of a moving bar in RTSP interleaved packets, the form stubs/native/streamPlayer.c
 * reads. The PTZ port answers CThreadPTZSend: /httpapi/SendPTZ for kinds 0 and 1, and
 * /stw-cgi/ptzcontrol.cgi behind HTTP digest auth (user admin, the group password) for kind 2. It
 * keeps the last pan/tilt/zoom/focus/iris/light it was told.
 * Run alone: java standin.CameraStandIn <kind> <password> <rtspPort> <ptzPort>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraStandIn {
	public static final int WIDTH = 160;
	public static final int HEIGHT = 120;
	/** Background of input channels 1 to 4 (RGB_565); other channels are grey, the bar is white. */
	public static final int[] CHANNEL_COLOR = {0xF800, 0x07E0, 0x001F, 0xFFE0};
	static final String REALM = "standin camera";

	final int kind;
	final String password;
	Listener rtspSocket;
	HttpServer ptzServer;
	final Set<String> nonces = ConcurrentHashMap.newKeySet();

	// Last PTZ state told: pan left/right, tilt up/down, zoom in/out, focus near/far, iris open/close,
	// light on/off; command is the last command by its SendPTZ name (up ... irisclose, lighton,
	// lightoff, stop); channel is the last PTZ_CHANNEL.
	public volatile String pan = "", tilt = "", zoom = "", focus = "", iris = "", light = "", command = "";
	public volatile int channel;

	public CameraStandIn(int kind, String password) {
		this.kind = kind;
		this.password = password;
	}

	/** Port 0 takes a free port; GetRtspPort/GetPtzPort tell which. */
	public void Start(int rtspPort, int ptzPort) throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		rtspSocket = new Listener(rtspPort, 8, this::ServeRtsp);

		ptzServer = HttpServer.create(new InetSocketAddress(local, ptzPort), 8);
		ptzServer.createContext("/", exchange -> {
			try {
				ServePtz(exchange);
			} finally {
				exchange.close();
			}
		});
		ptzServer.start();
	}

	public int GetRtspPort() {
		return rtspSocket.Port();
	}

	public int GetPtzPort() {
		return ptzServer.getAddress().getPort();
	}

	public void Stop() {
		rtspSocket.Close();
		ptzServer.stop(0);
	}

	/****************************************************************
	 * RTSP: DESCRIBE and PLAY, then frames until the client goes away
	 ****************************************************************/
	void ServeRtsp(Socket client) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = client.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				String[] request = line.split(" ");
				String cseq = "0";
				while ((line = in.readLine()) != null && line.length() > 0) {
					if (line.toLowerCase().startsWith("cseq:")) cseq = line.substring(5).trim();
				}
				if (request.length < 3) return;
				int ch = CheckPath(request[1].replaceFirst("^rtsp://[^/]*", ""));
				String head = "RTSP/1.0 %s\r\nCSeq: " + cseq + "\r\n";
				if (ch < 0) {
					out.write(String.format(head + "\r\n", ch == -2 ? "401 Unauthorized" : "404 Not Found").getBytes());
				} else if (request[0].equals("DESCRIBE")) {
					String sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=standin\r\nm=video 0 RTP/AVP 96\r\na=x-dimensions:"
							+ WIDTH + "," + HEIGHT + "\r\n";
					out.write(String.format(head + "Content-Type: application/sdp\r\nContent-Length: %d\r\n\r\n%s",
							"200 OK", sdp.length(), sdp).getBytes());
				} else if (request[0].equals("PLAY")) {
					out.write(String.format(head + "\r\n", "200 OK").getBytes());
					SendFrames(out, ch);
					return;
				} else {
					out.write(String.format(head + "\r\n", "501 Not Implemented").getBytes());
				}
				out.flush();
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	/** The input channel the path asks for (0 for the Samsung profile), -1 unknown, -2 wrong password. */
	int CheckPath(String path) {
		Matcher m;
		if (kind == 0 && (m = Pattern.compile("/([0-9A-F]{32})_ch(\\d+)").matcher(path)).matches()) {
			return m.group(1).equals(DeviceStandIn.Md5(password)) ? Integer.parseInt(m.group(2)) : -2;
		}
		if (kind == 1 && (m = Pattern.compile("/video(\\d+)").matcher(path)).matches()) {
			return Integer.parseInt(m.group(1));
		}
		if (kind == 2 && path.equals("/profile2/media.smp")) return 0;
		return -1;
	}

	void SendFrames(OutputStream out, int ch) throws IOException, InterruptedException {
		int color = ch >= 1 && ch <= CHANNEL_COLOR.length ? CHANNEL_COLOR[ch - 1] : 0x8410;
		byte[] packet = new byte[4 + WIDTH * HEIGHT * 2];
		packet[0] = '$';
		packet[2] = (byte) ((WIDTH * HEIGHT * 2) >> 8);
		packet[3] = (byte) (WIDTH * HEIGHT * 2);
		for (int frame = 0; ; frame++) {
			int bar = frame * 4 % WIDTH;
			for (int y = 0; y < HEIGHT; y++) {
				for (int x = 0; x < WIDTH; x++) {
					int c = x >= bar && x < bar + 8 ? 0xFFFF : color;
					int i = 4 + (y * WIDTH + x) * 2;
					packet[i] = (byte) (c >> 8);
					packet[i + 1] = (byte) c;
				}
			}
			out.write(packet);
			out.flush();
			Thread.sleep(100);
		}
	}

	/****************************************************************
	 * PTZ over HTTP
	 ****************************************************************/
	void ServePtz(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = Split(exchange.getRequestURI().getRawQuery(), "&");
		if (kind != 2 && path.equals("/httpapi/SendPTZ")) {
			if (query.containsKey("PTZ_CHANNEL")) channel = Integer.parseInt(query.get("PTZ_CHANNEL"));
			String moveTo = query.get("PTZ_MOVE");
			if (moveTo != null) Move(moveTo.split(",")[0]);
			// The light value is read as CThreadPTZSend sends it: 0 for its AUX_ON (light on), 1 for AUX_OFF.
			if ("0".equals(query.get("PTZ_LIGHT"))) Move("lighton");
			else if ("1".equals(query.get("PTZ_LIGHT"))) Move("lightoff");
			Reply(exchange, 200);
		} else if (kind == 2 && path.equals("/stw-cgi/ptzcontrol.cgi")) {
			if (!Authorized(exchange)) return;
			if ("stop".equals(query.get("msubmenu"))) Move("stop");
			else if ("continuous".equals(query.get("msubmenu"))) {
				String[][] axes = {{"Pan", "right", "left"}, {"Tilt", "up", "down"}, {"Zoom", "zoomin", "zoomout"}};
				for (String[] axis : axes) {
					if (query.containsKey(axis[0])) Move(axis[Integer.parseInt(query.get(axis[0])) > 0 ? 1 : 2]);
				}
				if (query.containsKey("Focus")) Move("focus" + query.get("Focus").toLowerCase());
				if (query.containsKey("Iris")) Move("iris" + query.get("Iris").toLowerCase());
			}
			Reply(exchange, 200);
		} else {
			Reply(exchange, 404);
		}
	}

	/** One command by its SendPTZ name: up, down, left, right, zoomin/out, focusnear/far, irisopen/close, lighton/off, stop. */
	void Move(String name) {
		if (name.equals("up") || name.equals("down")) tilt = name;
		else if (name.equals("left") || name.equals("right")) pan = name;
		else if (name.startsWith("zoom")) zoom = name.substring(4);
		else if (name.startsWith("focus")) focus = name.substring(5);
		else if (name.startsWith("iris")) iris = name.substring(4);
		else if (name.startsWith("light")) light = name.substring(5);
		command = name;
	}

	boolean Authorized(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Digest ")) {
			Map<String, String> f = Split(auth.substring(7), ",");
			String ha1 = Md5Hex("admin:" + REALM + ":" + password);
			String ha2 = Md5Hex(exchange.getRequestMethod() + ":" + f.get("uri"));
			String expect = f.containsKey("qop")
					? Md5Hex(ha1 + ":" + f.get("nonce") + ":" + f.get("nc") + ":" + f.get("cnonce") + ":" + f.get("qop") + ":" + ha2)
					: Md5Hex(ha1 + ":" + f.get("nonce") + ":" + ha2);
			if ("admin".equals(f.get("username")) && nonces.contains(f.get("nonce"))
					&& exchange.getRequestURI().toString().equals(f.get("uri")) && expect.equals(f.get("response"))) {
				return true;
			}
		}
		byte[] nonce = new byte[16];
		new SecureRandom().nextBytes(nonce);
		String n = DeviceStandIn.Hex(nonce).toLowerCase();
		nonces.add(n);
		exchange.getResponseHeaders().add("WWW-Authenticate",
				"Digest realm=\"" + REALM + "\", nonce=\"" + n + "\", qop=\"auth\", algorithm=MD5");
		Reply(exchange, 401);
		return false;
	}

	static void Reply(HttpExchange exchange, int code) throws IOException {
		exchange.sendResponseHeaders(code, -1);
	}

	/** key=value pairs split at sep; quotes around a value are dropped. */
	static Map<String, String> Split(String text, String sep) {
		Map<String, String> map = new HashMap<String, String>();
		if (text == null) return map;
		for (String pair : text.split(sep)) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim().replaceAll("^\"|\"$", ""));
		}
		return map;
	}

	/** Lower-case hex MD5, as HTTP digest authentication wants it. */
	static String Md5Hex(String text) {
		return DeviceStandIn.Md5(text).toLowerCase();
	}

	public static void main(String[] args) throws Exception {
		int kind = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		String password = args.length > 1 ? args[1] : "abcd";
		CameraStandIn camera = new CameraStandIn(kind, password);
		camera.Start(args.length > 2 ? Integer.parseInt(args[2]) : 8554, args.length > 3 ? Integer.parseInt(args[3]) : 8080);
		System.out.println("camera kind " + kind + ": rtsp 127.0.0.1:" + camera.GetRtspPort() + ", ptz 127.0.0.1:" + camera.GetPtzPort());
	}
}
