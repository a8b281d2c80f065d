/*
 * Stand-in for the WCDMA relay server (not the real server): listens on 127.0.0.1:2786. A phone
 * sends a 40-byte block (int32 LE 1, then the upper-case hex of the SEED-encrypted 16-character
 * connect code); when the code is one a device handed over with Expect, the relay connects to
 * that device's session port and passes bytes both ways until one side closes. Other blocks are
 * closed at once. Start alone: java -cp <classes> standin.RelayServerStandin [port]
 */
package standin;

import com.talberen.mobileCMSclientMulti.SEED128;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class RelayServerStandin extends Thread {
	public static final int DEFAULT_PORT = 2786;

	private final ServerSocket serverSocket;
	// connect code -> { round key, device port }
	private final Map<String, Object[]> expectedCodes = new HashMap<String, Object[]>();

	public RelayServerStandin(int port) throws Exception {
		serverSocket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
	}

	/** A device hands over a fresh code, the SMS key it came with, and its session port. */
	public synchronized void Expect(String code, byte[] key, int devicePort) {
		int[] roundKey = new int[32];
		SEED128.SeedRoundKey(roundKey, key);
		expectedCodes.put(code, new Object[] { roundKey, devicePort });
	}

	public void Close() {
		try {
			serverSocket.close();
		} catch (Exception e) {
		}
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket phone = serverSocket.accept();
				new Thread() {
					@Override
					public void run() {
						Serve(phone);
					}
				}.start();
			} catch (Exception e) {
				// closed
			}
		}
	}

	private void Serve(Socket phone) {
		Socket device = null;
		try {
			byte[] bData = new byte[40];
			new DataInputStream(phone.getInputStream()).readFully(bData);

			Integer devicePort = TakeCode(bData);
			if (devicePort == null) return;

			device = new Socket("127.0.0.1", devicePort);
			Pipe(device.getInputStream(), phone.getOutputStream(), phone, device);
			Pipe(phone.getInputStream(), device.getOutputStream(), phone, device).join();
		} catch (Exception e) {
			// the phone left
		} finally {
			CloseQuietly(phone);
			CloseQuietly(device);
		}
	}

	private synchronized Integer TakeCode(byte[] bData) {
		if ((bData[0] & 0xff) != 1 || bData[1] != 0 || bData[2] != 0 || bData[3] != 0) return null;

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

	private static Thread Pipe(final InputStream in, final OutputStream out, final Socket a, final Socket b) {
		Thread t = new Thread() {
			@Override
			public void run() {
				byte[] buf = new byte[8192];
				int n;
				try {
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						out.flush();
					}
				} catch (Exception e) {
				}
				CloseQuietly(a);
				CloseQuietly(b);
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void CloseQuietly(Socket s) {
		try {
			if (s != null) s.close();
		} catch (Exception e) {
		}
	}

	public static void main(String[] args) throws Exception {
		RelayServerStandin relay = new RelayServerStandin(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		relay.setDaemon(false);
		relay.start();
	}
}
