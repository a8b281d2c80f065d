// Stand-in for the WCDMA relay server (TCP on the relay_ip preference, port 2786). A phone sends a
// 40-byte block first: int32 little-endian 1, then the upper-case hex of its 16-character connect
// code SEED-encrypted with the key of its SMS. When that is a code a device handed over with
// Expect (DeviceSms), the relay connects to the device's session port and passes bytes both ways
// until one side closes; any other block is closed at once. A code is good for one connect.
// Start alone: java -cp <classes> standin.RelayServer [port]   (listens on 127.0.0.1; codes come
// from a device stand-in in the same process)
package standin;

import com.talberen.mobileCMSclientMulti.SEED128;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RelayServer {
	public static final int PORT = 2786;

	private ServerSocket serverSocket;
	// connect code -> { round key, device port }
	private final Map<String, Object[]> expectedCodes = new HashMap<String, Object[]>();
	private final Set<Socket> links = new HashSet<Socket>();

	/** Listens on 127.0.0.1:port and serves each phone on its own thread. */
	public void Start(int port) throws IOException {
		serverSocket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		Thread acceptThread = new Thread(new Runnable() {
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket phone = serverSocket.accept();
						Daemon(new Runnable() {
							public void run() {
								Serve(phone);
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "RelayServer");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/** Stops listening and closes the open links. */
	public void Stop() throws IOException {
		serverSocket.close();
		synchronized (links) {
			for (Socket s : links) {
				s.close();
			}
		}
	}

	/** A device hands over a fresh code, the SMS key it came with, and its session port. */
	public synchronized void Expect(String code, byte[] key, int devicePort) {
		int[] roundKey = new int[32];
		SEED128.SeedRoundKey(roundKey, key);
		expectedCodes.put(code, new Object[] { roundKey, devicePort });
	}

	private void Serve(Socket phone) {
		Socket device = null;
		try {
			Track(phone);
			byte[] bData = new byte[40];
			new DataInputStream(phone.getInputStream()).readFully(bData);

			Integer devicePort = TakeCode(bData);
			if (devicePort == null) return;

			device = new Socket("127.0.0.1", devicePort);
			Track(device);
			Pipe(device.getInputStream(), phone.getOutputStream(), phone, device);
			Pipe(phone.getInputStream(), device.getOutputStream(), phone, device).join();
		} catch (Exception e) {
			// a side left
		} finally {
			Close(phone);
			Close(device);
		}
	}

	/** The device port for a good block (its code is used up), else null. */
	private synchronized Integer TakeCode(byte[] bData) {
		if (bData[0] != 1 || bData[1] != 0 || bData[2] != 0 || bData[3] != 0) return null;

		byte[] encCode = new byte[16];
		for (int i = 0; i < 16; i++) {
			int hi = Character.digit(bData[4 + 2 * i], 16);
			int lo = Character.digit(bData[5 + 2 * i], 16);
			if (hi < 0 || lo < 0) return null;
			encCode[i] = (byte) ((hi << 4) | lo);
		}

		for (Map.Entry<String, Object[]> entry : expectedCodes.entrySet()) {
			byte[] code = new byte[16];
			SEED128.SeedDecrypt(encCode, (int[]) entry.getValue()[0], code);
			if (new String(code).equals(entry.getKey())) {
				expectedCodes.remove(entry.getKey());
				return (Integer) entry.getValue()[1];
			}
		}
		return null;
	}

	private Thread Pipe(final InputStream in, final OutputStream out, final Socket a, final Socket b) {
		return Daemon(new Runnable() {
			public void run() {
				byte[] buf = new byte[8192];
				int n;
				try {
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						out.flush();
					}
				} catch (IOException e) {
				}
				Close(a);
				Close(b);
			}
		});
	}

	private static Thread Daemon(Runnable r) {
		Thread t = new Thread(r, "RelayServer-link");
		t.setDaemon(true);
		t.start();
		return t;
	}

	private void Track(Socket s) {
		synchronized (links) {
			links.add(s);
		}
	}

	private void Close(Socket s) {
		if (s == null) return;
		synchronized (links) {
			links.remove(s);
		}
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new RelayServer().Start(port);
		System.out.println("RelayServer listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
