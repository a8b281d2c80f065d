/*
 * Tests the two indirect ways of connecting to a site: a WCDMA site, reached by an SMS to the
 * device and then through the relay server, and a site behind the VPN app bound as a service. Each
 * test starts a SiteSession, grants or withholds permissions, installs the VPN app or leaves it
 * out, and adds a site. The test then plays the phone network by hand: CarrySms reports the last
 * outgoing SMS as sent and, when asked, feeds the device's reply back as an incoming SMS PDU. The
 * assertions read the WCDMA result panel, the latest dialogs and the recorded intents.
 */
package com.talberen.mobileCMSclientMulti;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import net.lorvira.SecuwaySSLU.service.IMobileApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.RelayServer;
import standin.VpnAppStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connect through WCDMA (SMS to the device, then the relay server) and through the VPN app. */
@RunWith(RobolectricTestRunner.class)
public class WcdmaVpnTest
{
	/**
	 * This number is passed as the site's address for a WCDMA site, and it is where the SMS must
	 * go.
	 */
	static final String PHONE = "01012345678";
	/**
	 * The same string serves as package name, bind action and prefix of the service component.
	 */
	static final String VPN_PACKAGE = "net.lorvira.SecuwaySSLU.service";

	/**
	 * JUnit makes a new instance per test, so each test has its own session and relay.
	 */
	Application app = RuntimeEnvironment.getApplication();
	SiteSession session = new SiteSession();
	RelayServer relay;

	/**
	 * Stopping the session interrupts the comm thread and stops the device and DDNS servers; the
	 * relay is only started by the first test.
	 */
	@After
	public void tearDown() throws Exception
	{
		session.Stop();
		if (relay != null) relay.Stop();
	}

	@Test
	public void wcdmaSiteConnectsThroughSmsAndRelayIntoTheSiteList() throws Exception
	{
		session.Start();
		GrantSms();
		StartRelay();
		session.AddSite("Field", CSiteManager.IP_KIND_RCS_XG, PHONE);

		// ConnectWith may run this action twice when a first connect downloads the database, so
		// CarrySms sits inside it to carry each attempt's SMS.
		assertNotNull(session.ConnectWith(() -> {
			session.Tap("Field", SiteSession.PASSWORD);
			CarrySms(true);
		}));
		// After a successful connect, the WCDMA progress dialog is closed.
		assertFalse(session.main.wcdmaDialog.isShowing());
	}

	@Test
	public void wcdmaRefusalsShowWrongPasswordAndTimeout() throws Exception
	{
		session.Start();
		GrantSms();
		session.AddSite("Field", CSiteManager.IP_KIND_RCS_XG, PHONE);

		// With the wrong password, the device's reply makes the panel show msg_connect_wrongpw;
		// bt_wcdma_ok closes it before the second try.
		session.Tap("Field", "9999");
		CarrySms(true);
		assertEquals(app.getString(R.string.msg_connect_wrongpw), WcdmaResult());
		session.main.wLinear.findViewById(R.id.bt_wcdma_ok).performClick();

		session.Tap("Field", SiteSession.PASSWORD);
		// The SMS is reported as sent but never answered. Setting wcdmaTimeOut to 1 shortens the
		// wait, so wcdma_send_sms_fail appears well within 5 s.
		CarrySms(false);
		session.main.wcdmaTimeOut = 1;
		assertTrue(SiteSession.RunUntil(() -> app.getString(R.string.wcdma_send_sms_fail).equals(WcdmaResult()), 5000));
	}

	@Test
	public void wcdmaSiteAsksForTheSmsPermissionBeforeSending() throws Exception
	{
		// Without GrantSms, the app first explains why it needs SMS and has not yet opened the
		// WCDMA dialog.
		session.Start();
		session.AddSite("Field", CSiteManager.IP_KIND_RCS_XG, PHONE);

		session.Tap("Field", SiteSession.PASSWORD);
		assertTrue(SiteSession.IsLatestDialog(R.string.msg_sms_permission));
		assertNull(session.main.wcdmaDialog);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SiteSession.Idle();
		// Robolectric records the permission request but never answers it. The test grants the
		// permissions and replies itself; a zero-filled array means PERMISSION_GRANTED, which is
		// 0, for each permission asked.
		ShadowActivity.PermissionsRequest asked = shadowOf(session.main).getLastRequestedPermission();
		GrantSms();
		session.main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
		SiteSession.Idle();
		assertTrue(session.main.wcdmaDialog.isShowing());
		// Only after the grant does the SMS go out, to the site's number.
		assertEquals(PHONE, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
	}

	@Test
	public void vpnSiteConnectsAfterTheVpnAppAnswersZero() throws Exception
	{
		// The credentials match those given to the site, so the VPN login succeeds and the status
		// ends at 1.
		VpnAppStandIn vpn = new VpnAppStandIn("guard", "secret");
		InstallVpnApp(vpn);
		session.Start();
		AddVpnSite("Plant", "guard", "secret");

		assertNotNull(session.ConnectWith(() -> {
			SiteSession.Find(session.main.findViewById(R.id.ll_site_list), "Plant").performClick();
			// The password dialog appears only after the VPN is up, so the action polls for up to
			// 5 s.
			assertTrue(SiteSession.RunUntil(() -> PasswordField() != null, 5000));
			PasswordField().setText(SiteSession.PASSWORD);
			ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_connect).performClick();
		}));
		assertEquals(1, vpn.VpnStatus());
	}

	@Test
	public void refusedVpnLoginShowsItsTextAndStopsTheVpn() throws Exception
	{
		boolean[] stopped = { false };
		// The subclass overrides StopVpn just to record that the app called it.
		InstallVpnApp(new VpnAppStandIn("guard", "secret")
		{
			@Override
			public void StopVpn()
			{
				stopped[0] = true;
			}
		});
		session.Start();
		// A password that differs from the app's makes the login fail. The dialog shows
		// vpn_connect_fail, a newline, and the text the VPN app returned.
		AddVpnSite("Plant", "guard", "wrong");

		SiteSession.Find(session.main.findViewById(R.id.ll_site_list), "Plant").performClick();
		String expected = app.getString(R.string.vpn_connect_fail) + "\nLogin failed: wrong ID or password";
		assertTrue(SiteSession.RunUntil(() -> expected.equals(SiteSession.LatestMessage()), 5000));
		assertTrue(SiteSession.RunUntil(() -> stopped[0], 5000));
	}

	@Test
	public void withoutTheVpnAppTheInstallDialogOpensTheBundledApk() throws Exception
	{
		// With no VPN package installed, tapping the site shows must_install_vpn_client.
		session.Start();
		AddVpnSite("Plant", "guard", "secret");

		SiteSession.Find(session.main.findViewById(R.id.ll_site_list), "Plant").performClick();
		SiteSession.Idle();
		assertEquals(app.getString(R.string.must_install_vpn_client), SiteSession.LatestMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The test expects the install offer to be the second-newest dialog shown, since one more
		// is shown after it.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		AlertDialog offer = (AlertDialog) shown.get(shown.size() - 2);
		assertEquals(app.getString(R.string.install_vpn_client), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SiteSession.Idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The bundled APK is copied into the files directory and offered through the app's
		// FileProvider URI; a non-empty copy proves the copy ran.
		assertEquals("content://com.talberen.mobileCMSclientMulti.fileprovider/app_files/SSU20Service.apk", install.getDataString());
		assertTrue(new File(app.getFilesDir(), "SSU20Service.apk").length() > 0);
	}

	// ---- the phone, the network and the user around the app ----

	/** The relay stand-in on 127.0.0.1:2786, known to the device; waits while another test run holds the port. */
	void StartRelay() throws Exception
	{
		// Binding is retried every 100 ms up to 301 times, about 30 s, before the BindException is
		// rethrown. The relay is also handed to the device so that the device uses it.
		for (int i = 0; ; i++)
		{
			try
			{
				relay = new RelayServer();
				relay.Start(RelayServer.PORT);
				session.device.relay = relay;
				return;
			}
			catch (BindException e)
			{
				if (i == 300) throw e;
				Thread.sleep(100);
			}
		}
	}

	/** The user has let the app send and receive SMS. */
	void GrantSms()
	{
		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
	}

	void AddVpnSite(String name, String id, String pw)
	{
		// The site is first added as a static address at the device's port, then rewritten under
		// the same name and id with the VPN settings enabled.
		session.AddSite(name, CSiteManager.IP_KIND_STATIC, "127.0.0.1");
		CVpnConnectionInfo vpn = new CVpnConnectionInfo();
		vpn.Enable = 1;
		vpn.Address = "127.0.0.1";
		vpn.ConnectId = id;
		vpn.ConnectPw = pw;
		CSiteManager sites = ActivityMain.siteManager;
		sites.ModifySite(name, name, "127.0.0.1", CSiteManager.IP_KIND_STATIC, sites.GetId(name), session.device.port, false, "", true, vpn);
	}

	/** A phone with the VPN app: the package in the version the app wants, its service answering the bind intent. */
	void InstallVpnApp(IMobileApi.Stub service)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = VPN_PACKAGE;
		info.versionName = "2.0.0.4-200518";
		shadowOf(app.getPackageManager()).installPackage(info);
		// Robolectric answers a bindService with this exact action and package by returning the
		// given service binder.
		Intent bind = new Intent().setAction(VPN_PACKAGE).setPackage(VPN_PACKAGE);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(VPN_PACKAGE, VPN_PACKAGE + ".MobileService"), service);
	}

	/**
	 * The phone network: reports the SMS that SmsManager sent as sent and hands it to the device
	 * stand-in; with answer, brings the device's answer back as an SMS from the site's number.
	 */
	void CarrySms(boolean answer)
	{
		// This takes the latest SMS the app sent. The ordered broadcast starts with RESULT_OK, so
		// the app's sent receiver sees a successful send.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		app.sendOrderedBroadcast(new Intent("SMS_SENT_ACTION"), null, null, null, Activity.RESULT_OK, null, null);
		SiteSession.Idle();
		if (!answer)
			return;
		Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The device computes its reply from the SMS text; the PDU gives it the sent SMS's
		// destination as its sender, so it appears to come from the site's number.
		received.putExtra("pdus", new Object[] { DeliverPdu(sms.getDestinationAddress(), session.device.AnswerSms(sms.getText())) });
		app.sendBroadcast(received);
		SiteSession.Idle();
	}

	/** A GSM SMS-DELIVER PDU with a UCS-2 body. */
	static byte[] DeliverPdu(String from, String body)
	{
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00);                                    // no service centre address
		pdu.write(0x04);                                    // SMS-DELIVER, no more messages
		// The address length counts digits, not octets.
		pdu.write(from.length());                           // originating address: digits, type, BCD
		pdu.write(0x81);
		// Digits are packed two per octet with the low nibble first, and an odd count is padded
		// with F. The number 01012345678 becomes 01012345678F, which packs to 0x10 0x10 0x32 0x54
		// 0x76 0xF8.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
		pdu.write(0x00);                                    // protocol id
		pdu.write(0x08);                                    // UCS-2
		pdu.write(new byte[] { 0x52, 0x10, 0x10, 0, 0, 0, 0 }, 0, 7);
		// For UCS-2, the length octet counts bytes, two per character; "OK" gives 4.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(text.length);
		pdu.write(text, 0, text.length);
		return pdu.toByteArray();
	}

	/**
	 * This returns null while no alert dialog is showing, and also when the showing dialog has no
	 * password field, so it works as a poll condition.
	 */
	static EditText PasswordField()
	{
		if (ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing())
			return null;
		return (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_pw);
	}

	String WcdmaResult()
	{
		// The result text sits in the WCDMA panel that ActivityMain keeps in wLinear.
		return ((TextView) session.main.wLinear.findViewById(R.id.tv_wcdma_result)).getText().toString();
	}
}
