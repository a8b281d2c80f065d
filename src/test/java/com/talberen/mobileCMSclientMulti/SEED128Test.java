/*
 * Checks the SEED128 block cipher against known key, plaintext and ciphertext triples in both
 * directions. It then checks that a header sent by one CClientSocket with SEED enabled is read
 * back unchanged by another CClientSocket. The two sockets share a key over a loopback TCP pair.
 */
package com.talberen.mobileCMSclientMulti;

import static org.junit.Assert.assertArrayEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SEED128Test {

	private static byte[] Hex(String hex) {
		// Each byte takes two hex digits, so an odd-length string drops its last digit; parseInt
		// with radix 16 accepts either case.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	@Test
	public void rfc4269VectorsEncryptAndDecrypt() {
		// key, plaintext, ciphertext: the four test vectors of RFC 4269
		String[][] vectors = {
			{ "00000000000000000000000000000000", "000102030405060708090A0B0C0D0E0F", "5EBAC6E0054E166819AFF1CC6D346CDB" },
			{ "000102030405060708090A0B0C0D0E0F", "00000000000000000000000000000000", "C11F22F20140505084483597E4370F43" },
			{ "4706480851E61BE85D74BFB3FD956185", "83A2F8A288641FB9A4E9A5CC2F131C7D", "EE54D13EBCAE706D226BC3142CD40D4A" },
			{ "28DBC3BC49FFD87DCFA509B11D422BE7", "B41E6BE2EBA84A148E2EED84593C5EC7", "9B9B7BFCD1813CB95D0B3618F40F5122" } };

		for (String[] v : vectors) {
			// The 32-int round-key table is filled from the 16-byte key and used for both
			// encryption and decryption.
			int[] roundKey = new int[32];
			byte[] out = new byte[16];
			SEED128.SeedRoundKey(roundKey, Hex(v[0]));

			SEED128.SeedEncrypt(Hex(v[1]), roundKey, out);
			assertArrayEquals(Hex(v[2]), out);

			SEED128.SeedDecrypt(Hex(v[2]), roundKey, out);
			assertArrayEquals(Hex(v[1]), out);
		}
	}

	@Test
	public void seedHeaderSentIsTheHeaderReceived() throws Exception {
		// Port 0 lets the system pick a free port. The connect completes into the backlog of one
		// before accept, so a single thread is enough.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		CClientSocket sender = new CClientSocket(new Socket("127.0.0.1", server.getLocalPort()));
		CClientSocket receiver = new CClientSocket(server.accept());
		server.close();

		byte[] key = Hex("0123456789ABCDEF0123456789ABCDEF");
		sender.SetSeedEnable(key);
		receiver.SetSeedEnable(key);
		sender.SendHeader((byte) 0x21, 1, 2, 3, 4, 0x01020304);

		byte[] expected = new byte[16];
		System.arraycopy(CThreadComm.pbConnectionCode, 0, expected, 0, 7);
		// The expected header is the seven connection-code bytes, then the command byte and four
		// bytes as given, then 0x01020304 written low byte first as 04 03 02 01.
		System.arraycopy(new byte[] { 0x21, 1, 2, 3, 4, 0x04, 0x03, 0x02, 0x01 }, 0, expected, 7, 9);
		try {
			assertArrayEquals(expected, receiver.RecvHeader());
		} finally {
			sender.DisConnect();
			receiver.DisConnect();
		}
	}
}
