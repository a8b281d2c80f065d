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
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class RelayServer {
	public static final int PORT = 2786;

	private Listener serverSocket;
	// connect code -> { round key, device port }
	private final Map<String, Object[]> expectedCodes = new HashMap<String, Object[]>();

	/** Listens on 127.0.0.1:port and serves each phone on its own thread. */
	public void Start(int port) throws IOException {
		serverSocket = new Listener(port, 10, this::Serve);
	}

	/** Stops listening and closes the phones' links; each device link closes with its phone's. */
	public void Stop() throws IOException {
		serverSocket.Close();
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
			byte[] bData = new byte[40];
			new DataInputStream(phone.getInputStream()).readFully(bData);

			Integer devicePort = TakeCode(bData);
			if (devicePort == null) return;

			device = new Socket("127.0.0.1", devicePort);
			Pipe(device.getInputStream(), phone.getOutputStream(), phone, device);
			Pipe(phone.getInputStream(), device.getOutputStream(), phone, device).join();
		} catch (Exception e) {
			// a side left
		} finally {
			Listener.Close(device);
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
		return Listener.Daemon(new Runnable() {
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
				Listener.Close(a);
				Listener.Close(b);
			}
		});
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new RelayServer().Start(port);
		System.out.println("RelayServer listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
