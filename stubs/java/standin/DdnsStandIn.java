/*
 * Stand-in for the DDNS server (DK DDNS) that CDdnsClient asks for a site's address, on
 * 127.0.0.1:2780 (the app finds it through the ddns_ip preference). It answers from a
 * name-to-address table given at its start; an unknown name gets the "none" answer.
 * Query: AF 02 FF FF 01 L, L-1 name bytes, 00 CE. Answer: AF 02 FF FF 01 M, then M-1 address bytes,
 * 00 and 7 more bytes; M = 0 (name unknown) is followed by one byte.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DdnsStandIn {
	public static final int PORT = 2780;

	/** Site name to address. */
	public final Map<String, String> names = new ConcurrentHashMap<String, String>();
	private ServerSocket server;

	public void Start(int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		new Thread(new Runnable() {
			public void run() {
				Serve();
			}
		}).start();
	}

	public void Stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	private void Serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				s.setSoTimeout(5000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] head = new byte[6];
				in.readFully(head);
				byte[] name = new byte[Math.max((head[5] & 0xFF) - 1, 0)];
				in.readFully(name);
				in.readFully(new byte[2]);
				String address = names.get(new String(name, StandardCharsets.US_ASCII));
				OutputStream out = s.getOutputStream();
				if (address == null) {
					out.write(new byte[] { (byte) 0xAF, 2, (byte) 0xFF, (byte) 0xFF, 1, 0, (byte) 0xCE });
				} else {
					byte[] a = address.getBytes(StandardCharsets.US_ASCII);
					out.write(new byte[] { (byte) 0xAF, 2, (byte) 0xFF, (byte) 0xFF, 1, (byte) (a.length + 1) });
					out.write(a);
					out.write(new byte[] { 0, 0, 0, 0, 0, 0, 0, (byte) 0xCE });
				}
				out.flush();
			} catch (IOException e) {
				// next query
			}
		}
	}

	/** Starts the stand-in alone: java -cp <classes> standin.DdnsStandIn name=address ... */
	public static void main(String[] args) throws Exception {
		DdnsStandIn ddns = new DdnsStandIn();
		for (String a : args) ddns.names.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		ddns.Start(PORT);
		System.out.println("DDNS stand-in on 127.0.0.1:" + PORT);
	}
}
