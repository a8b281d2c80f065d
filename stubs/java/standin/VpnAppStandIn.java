/*
 * Stand-in for the VPN app's bound service (not the real app): the binder that the app gets for
 * the intent net.lorvira.SecuwaySSLU.service. StartVpn logs in with the ID and password it was
 * made with: "0" on success, an error text otherwise; StopVpn ends the tunnel; VpnStatus is 1
 * while connected, else 0. It has no tunnel of its own: the gateway address is only checked for
 * form. It runs in the app's process (a Robolectric test registers it for the bind intent).
 */
package standin;

import net.lorvira.SecuwaySSLU.service.IMobileApi;

public class VpnAppStandIn extends IMobileApi.Stub {
	private final String vpnId;
	private final String vpnPw;
	private volatile boolean connectedFlag = false;

	public VpnAppStandIn(String id, String pw) {
		vpnId = id;
		vpnPw = pw;
	}

	@Override
	public String StartVpn(String url, String id, String pw) {
		if (url == null || !url.matches("https?://[^:/]+:\\d+")) return "Invalid gateway address";
		if (!vpnId.equals(id) || !vpnPw.equals(pw)) return "Login failed: wrong ID or password";

		connectedFlag = true;
		return "0";
	}

	@Override
	public void StopVpn() {
		connectedFlag = false;
	}

	@Override
	public int VpnStatus() {
		return connectedFlag ? 1 : 0;
	}

	// The logins below are not used by the app.
	@Override
	public String AirCuveLogin(String a0, String a1, String a2, String a3, String a4) {
		return "Not supported";
	}

	@Override
	public String AirCuveLogin2(String a0, String a1, String a2, String a3, String a4, String a5) {
		return "Not supported";
	}

	@Override
	public String CertAndIdLogin(String a0, String a1, String a2, String a3, String a4, int a5) {
		return "Not supported";
	}

	@Override
	public String CertLogin(String a0, String a1, String a2, String a3, int a4) {
		return "Not supported";
	}

	@Override
	public String OtpLogin(String a0, String a1, String a2, String a3, boolean a4) {
		return "Not supported";
	}

	@Override
	public String OtpRequest(String a0, String a1, String a2) {
		return "Not supported";
	}
}
