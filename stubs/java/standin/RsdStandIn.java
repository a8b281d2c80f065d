/*
 * Stand-in for an RSD self-diagnosis module: a camera that watches a panel's lamps, with a light,
 * a tilter and emergency inputs and outputs. The HMI's ConnectRSD touch reaches it through
 * CThreadDiagnosis (address and port from the HMI page), the panel status and video tabs through
 * CThreadPanelDiagnosis (the device's port + 1). It listens on 127.0.0.1:<port> and keeps its
 * state in memory.
 *
 * Headerless protocol, numbers int32 little-endian, texts 64 bytes UTF-8 zero padded.
 * On connect: half width, half height, channels (3), info (area count | bit30 tilter | bit31 PNG);
 *   per area 4 bytes, byte j = 1 when text j follows (0 name, 1 maker, 2 model, 3 note). The area
 *   named RSDSpecialDIDO lists the emergency DI and DO usages ("1-2-4") in texts 1 and 2.
 * Commands (no terminator) and replies:
 *   STAT / STA1   one byte per area (0 normal, 1 trouble), a light byte (bit0 on, bit1 light
 *                 present); STA1 adds a DI bits byte and a DO bits byte
 *   IMAG / IMAC   half size image, width*height*3 bytes blue first (C: lamps framed); IMAg / IMAc
 *                 the same at full size; IMPG / IMPC / IMPg / IMPc int32 length + PNG. Then int32 n
 *                 and n captions: x, y (full size), status, text length, text
 *   DO1 / DO0     light on / off            REC   recalibration: the current state is normal
 *   TTU / TTD / TTC  tilter up, down, centre   EE<i>  pulse emergency output i
 * A status read is answered after 50 ms and images come at 10 frames a second at most.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

public class RsdStandIn {
	public static final int HALF_WIDTH = 160, HALF_HEIGHT = 120;

	// Settings, given before Start()
	public int port;
	public boolean png;
	public String[][] areas = { { "Main breaker", "Maker A", "MB-100", "incomer" },
			{ "Pump 1 lamp", "Maker B", "PL-2", "" }, { "Pump 2 lamp", "Maker B", "PL-2", "" },
			{ "Smoke", "Maker C", "SD-7", "ceiling" } };
	/** DI usages: PLC status, pump 1 run, pump 1 fault, gate fully open, gate fully closed, level HH. */
	public int[] diUsage = { 1, 2, 4, 6, 7, 8 };
	/** DO usages: pump 1 latch, gate open, gate close. */
	public int[] doUsage = { 3, 7, 8 };

	// State
	public final boolean[] trouble = new boolean[areas.length];
	public final boolean[] di = { false, false, false, false, true, true };
	public final boolean[] dout = new boolean[doUsage.length];
	public volatile boolean light;
	public volatile int tilt, recalibrations;
	public final int[] emergencyOutputs = new int[doUsage.length];

	private Listener server;

	public RsdStandIn(int port, boolean png) {
		this.port = port;
		this.png = png;
		trouble[3] = true;
	}

	public void Start() throws IOException {
		server = new Listener(port, 10, this::Serve);
		port = server.Port();
	}

	public void Stop() {
		server.Close();
	}

	private void Serve(Socket sock) {
		try {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			out.write(Greeting());
			long lastFrame = 0;
			while (true) {
				byte[] c = new byte[2];
				in.readFully(c);
				String cmd = new String(c, StandardCharsets.US_ASCII);
				byte[] rest = new byte[cmd.equals("ST") || cmd.equals("IM") ? 2 : 1];
				in.readFully(rest);
				cmd += new String(rest, StandardCharsets.US_ASCII);
				if (cmd.startsWith("STA")) {
					Thread.sleep(50);
					out.write(Status(cmd.equals("STA1")));
				} else if (cmd.startsWith("IM")) {
					long wait = lastFrame + 100 - System.currentTimeMillis();
					if (wait > 0) Thread.sleep(wait);
					lastFrame = System.currentTimeMillis();
					out.write(Image(cmd.charAt(2) == 'P', Character.isLowerCase(cmd.charAt(3)),
							Character.toUpperCase(cmd.charAt(3)) == 'C'));
				} else {
					Command(cmd);
				}
				out.flush();
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	private synchronized void Command(String cmd) {
		if (cmd.equals("DO1") || cmd.equals("DO0")) light = cmd.equals("DO1");
		else if (cmd.equals("REC")) {
			recalibrations++;
			for (int i = 0; i < trouble.length; i++) trouble[i] = false;
		} else if (cmd.equals("TTU")) tilt++;
		else if (cmd.equals("TTD")) tilt--;
		else if (cmd.equals("TTC")) tilt = 0;
		else if (cmd.startsWith("EE")) Emergency(cmd.charAt(2) - '0');
	}

	/** Drives emergency output i: a latch toggles its pump, a pulse starts it, the gate moves. */
	private void Emergency(int i) {
		if (i < 0 || i >= doUsage.length) return;
		emergencyOutputs[i]++;
		int u = doUsage[i];
		if (u == 3 || u == 5) dout[i] = !dout[i];
		else dout[i] = true;
		if (u == 3 || u == 5) SetDi(u == 3 ? 2 : 3, dout[i]);
		if (u == 4 || u == 6) SetDi(u == 4 ? 2 : 3, true);
		if (u == 7 || u == 8) {
			SetDi(6, u == 7);
			SetDi(7, u == 8);
			for (int j = 0; j < doUsage.length; j++) if (doUsage[j] == 15 - u) dout[j] = false;
		}
	}

	private void SetDi(int usage, boolean on) {
		for (int j = 0; j < diUsage.length; j++) if (diUsage[j] == usage) di[j] = on;
	}

	private static ByteBuffer Le(int n) {
		return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] Text(String s) {
		byte[] t = new byte[64];
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(b, 0, t, 0, Math.min(b.length, 64));
		return t;
	}

	private byte[] Greeting() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int info = (areas.length + 1) | 0x40000000 | (png ? 0x80000000 : 0);
		b.write(Le(16).putInt(HALF_WIDTH).putInt(HALF_HEIGHT).putInt(3).putInt(info).array(), 0, 16);
		for (String[] a : areas) {
			for (String s : a) b.write(s.isEmpty() ? 0 : 1);
			for (String s : a) if (!s.isEmpty()) b.write(Text(s), 0, 64);
		}
		String[] special = { "RSDSpecialDIDO", List(diUsage), List(doUsage) };
		b.write(new byte[] { 1, 1, 1, 0 }, 0, 4);
		for (String s : special) b.write(Text(s), 0, 64);
		return b.toByteArray();
	}

	private static String List(int[] v) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < v.length; i++) s.append(i > 0 ? "-" : "").append(v[i]);
		return s.toString();
	}

	private synchronized byte[] Status(boolean dido) {
		byte[] r = new byte[areas.length + (dido ? 3 : 1)];
		for (int i = 0; i < areas.length; i++) r[i] = (byte) (trouble[i] ? 1 : 0);
		r[areas.length] = (byte) (0x02 | (light ? 0x01 : 0));
		if (dido) {
			r[areas.length + 1] = Bits(di);
			r[areas.length + 2] = Bits(dout);
		}
		return r;
	}

	private static byte Bits(boolean[] v) {
		int b = 0;
		for (int i = 0; i < v.length; i++) if (v[i]) b |= 1 << i;
		return (byte) b;
	}

	/** The panel as the camera sees it: a lamp per area, green when normal, red in trouble. */
	private int Pixel(int x, int y, boolean compose) {
		for (int i = 0; i < areas.length; i++) {
			int cx = 40 + i * 80, cy = 120 + tilt * 10, dx = x - cx, dy = y - cy;
			if (dx * dx + dy * dy < 400) return trouble[i] ? 0xE02020 : 0x20C020;
			if (compose && Math.max(Math.abs(dx), Math.abs(dy)) == 26) return 0xFFFF00;
		}
		return light ? 0x909090 : 0x383838;
	}

	private synchronized byte[] Image(boolean asPng, boolean full, boolean compose) throws IOException {
		int scale = full ? 1 : 2, w = HALF_WIDTH * 2 / scale, h = HALF_HEIGHT * 2 / scale;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (asPng) {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) img.setRGB(x, y, Pixel(x * scale, y * scale, compose));
			ByteArrayOutputStream p = new ByteArrayOutputStream();
			ImageIO.write(img, "png", p);
			b.write(Le(4).putInt(p.size()).array(), 0, 4);
			p.writeTo(b);
		} else {
			byte[] raw = new byte[w * h * 3];
			for (int y = 0, k = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int c = Pixel(x * scale, y * scale, compose);
					raw[k++] = (byte) c;
					raw[k++] = (byte) (c >> 8);
					raw[k++] = (byte) (c >> 16);
				}
			}
			b.write(raw, 0, raw.length);
		}
		b.write(Le(4).putInt(areas.length).array(), 0, 4);
		for (int i = 0; i < areas.length; i++) {
			byte[] name = areas[i][0].getBytes(StandardCharsets.UTF_8);
			b.write(Le(16).putInt(20 + i * 80).putInt(150 + tilt * 10).putInt(trouble[i] ? 1 : 0)
					.putInt(name.length).array(), 0, 16);
			b.write(Text(areas[i][0]), 0, 64);
		}
		return b.toByteArray();
	}

	/** Starts the stand-in alone: java -cp target/classes standin.RsdStandIn [port [png 0|1]] */
	public static void main(String[] args) throws Exception {
		RsdStandIn r = new RsdStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 3367,
				args.length > 1 && !args[1].equals("0"));
		r.Start();
		System.out.println("RSD stand-in on 127.0.0.1:" + r.port);
		Thread.currentThread().join();
	}
}
