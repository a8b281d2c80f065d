// Stand-in for the alarm / push server, TCP 127.0.0.1:2782 (reached through the ddns_ip preference).
// Reads the register, unregister and alarm-site-list messages the app writes, keeps per phone hash its
// token and site names, and pushes an alarm to a registered phone through the FCM or GCM stand-in.
// Alone: java standin.AlarmServer [port]
package standin;

import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmServer {
	public static final int PORT = 2782;
	private static final byte[] REGISTER = { (byte) 0xAF, 0x04, 0x13, 0x15 };
	private static final byte[] UNREGISTER = { (byte) 0xAF, 0x05, 0x13, 0x16 };
	private static final byte[] SITE_LIST = { (byte) 0xAF, 0x06, 0x13, 0x17 };
	private static final byte[] TAIL = { 0x00, 0x02, 0x01, (byte) 0xCE };
	private static final int KIND_C2DM = 1;

	private static class Phone {
		int kind;
		String token = "";
		List<String> sites = new ArrayList<String>();
	}

	private final Map<String, Phone> phones = new HashMap<String, Phone>();
	private ServerSocket server;

	public void Start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try (Socket s = server.accept()) {
						s.setSoTimeout(10000);
						Read(new DataInputStream(s.getInputStream()));
					} catch (IOException e) {
						if (!server.isClosed())
							System.out.println("AlarmServer: " + e);
					}
				}
			}
		}, "AlarmServer");
		accept.setDaemon(true);
		accept.start();
	}

	public void Stop() throws IOException {
		server.close();
	}

	public synchronized String GetToken(String hash) {
		Phone p = phones.get(hash);
		return p == null ? "" : p.token;
	}

	public synchronized List<String> GetSites(String hash) {
		Phone p = phones.get(hash);
		return p == null ? new ArrayList<String>() : new ArrayList<String>(p.sites);
	}

	// Pushes title "<code> <now in ms>" and msg to the phone's token; false if it has none or is not reached.
	public boolean Push(String hash, int code, String msg) throws Exception {
		Phone p;
		synchronized (this) {
			p = phones.get(hash);
		}
		if (p == null || p.token.length() == 0)
			return false;
		Map<String, String> data = new HashMap<String, String>();
		data.put("title", code + " " + System.currentTimeMillis());
		data.put("msg", msg);
		if (p.kind == KIND_C2DM)
			return GCMRegistrar.Deliver(p.token, data);
		return FirebaseMessagingService.Deliver(p.token, data);
	}

	private static String ReadText(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readUnsignedByte()];
		in.readFully(b);
		return new String(b);
	}

	private void Read(DataInputStream in) throws IOException {
		byte[] head = new byte[4];
		in.readFully(head);
		int kind = 0;
		String token = null;
		List<String> sites = null;
		if (Arrays.equals(head, REGISTER))
			kind = in.readUnsignedByte();
		else if (!Arrays.equals(head, UNREGISTER) && !Arrays.equals(head, SITE_LIST))
			throw new IOException("unknown header " + Arrays.toString(head));
		String hash = ReadText(in);
		if (Arrays.equals(head, REGISTER)) {
			token = ReadText(in);
		} else if (Arrays.equals(head, SITE_LIST)) {
			sites = new ArrayList<String>();
			for (int n = in.readUnsignedByte(); n > 0; n--)
				sites.add(ReadText(in));
		}
		byte[] tail = new byte[4];
		in.readFully(tail);
		if (!Arrays.equals(tail, TAIL))
			throw new IOException("bad tail " + Arrays.toString(tail));
		synchronized (this) {
			Phone p = phones.get(hash);
			if (p == null) {
				p = new Phone();
				phones.put(hash, p);
			}
			if (token != null) {
				p.kind = kind;
				p.token = token;
				System.out.println("AlarmServer: register " + hash + " kind " + kind + " token " + token);
			} else if (sites != null) {
				p.sites = sites;
				System.out.println("AlarmServer: sites " + hash + " " + sites);
			} else {
				p.token = "";
				System.out.println("AlarmServer: unregister " + hash);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		AlarmServer s = new AlarmServer();
		s.Start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("AlarmServer: listening on 127.0.0.1:" + s.server.getLocalPort());
		Thread.currentThread().join();
	}
}
