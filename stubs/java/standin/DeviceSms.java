/*
 * Stand-in for the SMS side of a WCDMA device (not the real device): answers the connect SMS of a
 * phone. The body is hex(SEED(password MD5)) + hex(SEED(relay address)) + the key characters,
 * where key byte i = character i - 17 - i. A matching password hash hands the relay a fresh
 * 16-character code and answers "OK <code>"; otherwise "Wrong password".
 */
package standin;

import com.talberen.mobileCMSclientMulti.SEED128;

import java.security.SecureRandom;
import java.util.Arrays;

public class DeviceSms {
	private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	public static String Answer(String body, String passwdHash, RelayServer relay, int devicePort) {
		if (body == null || body.length() < 66) return "Undefined device";

		byte[] key = new byte[16];
		String keyChars = body.substring(64);
		for (int i = 0; i < keyChars.length() && i < 16; i++) {
			key[i] = (byte) (keyChars.charAt(i) - 17 - i);
		}

		int[] roundKey = new int[32];
		SEED128.SeedRoundKey(roundKey, key);

		byte[] hash = new byte[16];
		SEED128.SeedDecrypt(DeviceStandIn.Unhex(body.substring(0, 32)), roundKey, hash);
		if (!Arrays.equals(hash, DeviceStandIn.Unhex(passwdHash))) return "Wrong password";

		SecureRandom rand = new SecureRandom();
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			code.append(CODE_CHARS.charAt(rand.nextInt(CODE_CHARS.length())));
		}
		relay.Expect(code.toString(), key, devicePort);
		return "OK " + code;
	}
}
