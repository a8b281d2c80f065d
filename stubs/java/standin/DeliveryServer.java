// Stand-in for the site delivery server that ActivityMain's "send sites" / "receive sites" menus
// talk to (TCP on the ddns_ip preference, port 2784). Every message starts with a 12-byte header:
// 3 command letters, 0, int32 little-endian, 4 more bytes.
//   PUT <payload length> + payload -> keeps the payload under a fresh six-digit code and answers
//                                     "PUT" 0 <code, 6 chars> 0 0
//   SLE                            -> "SLE" 0 <how many GETs fetched this connection's payload> 0000
//   GET 0 <code, 6 chars>          -> "GET" 0 <payload length, 0 for an unknown code> 0000 + payload
//   END                            -> drops this connection's payload and closes
// Start alone: java -cp <classes> standin.DeliveryServer [port]   (listens on 127.0.0.1)
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class DeliveryServer {
	public static final int PORT = 2784;

	private static class Delivery {
		final byte[] payload;
		int fetchCount = 0;

		Delivery(byte[] payload) {
			this.payload = payload;
		}
	}

	private Listener serverSocket;
	private final Map<String, Delivery> deliveries = new HashMap<String, Delivery>();
	private final SecureRandom random = new SecureRandom();

	/** Listens on 127.0.0.1:port and serves each connection on its own thread. */
	public void Start(int port) throws IOException {
		serverSocket = new Listener(port, 50, this::Serve);
	}

	/** Stops listening and closes the open connections. */
	public void Stop() throws IOException {
		serverSocket.Close();
	}

	private void Serve(Socket socket) {
		String ownCode = null;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			byte[] header = new byte[12];
			while (true) {
				in.readFully(header);
				String cmd = new String(header, 0, 3, StandardCharsets.US_ASCII);
				if (cmd.equals("PUT")) {
					byte[] payload = new byte[ReadInt(header, 4)];
					in.readFully(payload);
					ownCode = Put(payload);
					byte[] reply = Header("PUT");
					System.arraycopy(ownCode.getBytes(StandardCharsets.US_ASCII), 0, reply, 4, 6);
					out.write(reply);
				} else if (cmd.equals("SLE")) {
					byte[] reply = Header("SLE");
					WriteInt(reply, 4, FetchCount(ownCode));
					out.write(reply);
				} else if (cmd.equals("GET")) {
					byte[] payload = Get(new String(header, 4, 6, StandardCharsets.US_ASCII));
					byte[] reply = Header("GET");
					WriteInt(reply, 4, payload == null ? 0 : payload.length);
					out.write(reply);
					if (payload != null) {
						out.write(payload);
					}
				} else if (cmd.equals("END")) {
					Drop(ownCode);
					break;
				} else {
					break;
				}
				out.flush();
			}
		} catch (IOException e) {
			// the client closed the connection
		}
	}

	private synchronized String Put(byte[] payload) {
		String code;
		do {
			code = String.format("%06d", random.nextInt(1000000));
		} while (deliveries.containsKey(code));
		deliveries.put(code, new Delivery(payload));
		return code;
	}

	private synchronized byte[] Get(String code) {
		Delivery delivery = deliveries.get(code);
		if (delivery == null) {
			return null;
		}
		delivery.fetchCount++;
		return delivery.payload;
	}

	private synchronized int FetchCount(String code) {
		Delivery delivery = code == null ? null : deliveries.get(code);
		return delivery == null ? 0 : delivery.fetchCount;
	}

	private synchronized void Drop(String code) {
		if (code != null) {
			deliveries.remove(code);
		}
	}

	private static byte[] Header(String cmd) {
		byte[] header = new byte[12];
		System.arraycopy(cmd.getBytes(StandardCharsets.US_ASCII), 0, header, 0, 3);
		return header;
	}

	private static int ReadInt(byte[] buf, int offset) {
		return (buf[offset] & 0xFF) | (buf[offset + 1] & 0xFF) << 8 | (buf[offset + 2] & 0xFF) << 16
				| (buf[offset + 3] & 0xFF) << 24;
	}

	private static void WriteInt(byte[] buf, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			buf[offset + i] = (byte) (value >> (8 * i));
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new DeliveryServer().Start(port);
		System.out.println("DeliveryServer listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
