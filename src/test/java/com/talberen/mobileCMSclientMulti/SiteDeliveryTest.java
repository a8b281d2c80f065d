/*
 * Tests sending sites from one phone to another through a DeliveryServer started on
 * DeliveryServer.PORT for each test. The sender picks sites from the delivery list and gets a
 * six-digit code in a progress dialog, whose counter rises once a receiver takes the sites. The
 * receiver enters that code from menu 4, and the sites and their camera groups are written into
 * its CSiteManager. Both phones run as the same app in one process, so the receiver is made by
 * deleting sites.db and starting main again. Other tests cover a link that drops during transfer
 * and a code of the wrong length.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import standin.DeliveryServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Send sites to another phone (menu 3) and receive them (menu 4) through the delivery stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SiteDeliveryTest
{
	/**
	 * StopServer runs after every test, so linkDroppedBeforeTheSitesArriveShowsTheNetworkError,
	 * which stops the server, starts it again before it ends.
	 */
	private final DeliveryServer server = new DeliveryServer();

	@Before
	public void StartServer() throws Exception
	{
		server.Start(DeliveryServer.PORT);
	}

	@After
	public void StopServer() throws Exception
	{
		server.Stop();
	}

	private static String Text(int res)
	{
		return RuntimeEnvironment.getApplication().getString(res);
	}

	private static AlertDialog EnterCode(ActivityMain main, String code)
	{
		shadowOf(main).clickMenuItem(4);
		// The code dialog is the latest dialog after the menu click. The code is typed into it and
		// its connect button is pressed.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_deliverycode)).setText(code);
		SitesHost.Click(dialog.findViewById(R.id.bt_connect));
		return dialog;
	}

	private static String LatestDialogMessage()
	{
		CharSequence message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage();
		// A dialog without a message gives an empty string, so WaitFor can keep comparing while a
		// progress dialog is still the latest.
		return message == null ? "" : message.toString();
	}

	@Test
	public void twoSitesSentAreReceivedWithTheirCameraGroupsIntoAnEmptyPhone() throws Exception
	{
		CSiteManager sites = new CSiteManager();
		// Plant 1 gets port 4000 and a CCTV flag of 1, Tank gets kind 2 and a plain address as its
		// name, and Well is left out of the sending.
		sites.AddNewSite("Plant 1", "plant1", 0, 4000, 1);
		sites.AddNewSite("Well", "well", 0);
		sites.AddNewSite("Tank", "10.0.0.3", 2, 3366, 0);
		CCameraInfomation gate = new CCameraInfomation();
		gate.SetIndex(3);
		gate.SetEnableFlag(true);
		gate.SetGroupName("North Gate");
		gate.SetIpAddress("10.0.0.9");
		gate.SetVideoPortNum(1, 8554);
		// The camera group goes into Plant 1's own camera table at index 3.
		sites.SetCameraGroupInfo(sites.GetCameraTableName("Plant 1"), gate);
		ActivityMain sender = SitesHost.StartMain().get();

		// Menu 3 opens an alert to accept. Rows 0 and 2, Plant 1 and Tank, are then picked, and
		// bt_add_site starts the send.
		shadowOf(sender).clickMenuItem(3);
		SitesHost.ClickDialogButton(DialogInterface.BUTTON_POSITIVE);
		ListView pick = (ListView) sender.findViewById(R.id.lv_delivery_site);
		pick.performItemClick(null, 0, 0);
		pick.performItemClick(null, 2, 0);
		SitesHost.Click(sender.findViewById(R.id.bt_add_site));
		// The progress dialog's title becomes exactly six digits once a code has been handed out.
		assertTrue(SitesHost.WaitFor(() -> shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString().matches("\\d{6}")));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		String code = shadowOf(progress).getTitle().toString();
		// The counter after the input-code text starts at 0 and reaches 1 once the receiver has
		// taken the sites.
		assertTrue(SitesHost.WaitFor(() -> SitesHost.HasText(progress.getWindow().getDecorView(), Text(R.string.msg_inputcode) + " - 0")));

		// the other phone: the same app with its data emptied
		assertTrue(new File(GlobalApplication.AppRootPath(), "sites.db").delete());
		// With sites.db deleted, this main starts with no sites, as a second phone would.
		ActivityMain receiver = SitesHost.StartMain().get();
		EnterCode(receiver, code);
		assertTrue(SitesHost.WaitFor(() -> Text(R.string.msg_succ).equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(SitesHost.WaitFor(() -> SitesHost.Rows(receiver).size() == 2));
		assertEquals(Arrays.asList(Collections.singletonList("Plant 1"), Collections.singletonList("Tank")), SitesHost.Rows(receiver));
		CSiteManager received = new CSiteManager();
		assertEquals(4000, received.GetDefaultPort("Plant 1"));
		assertTrue(received.GetCCTVFlag("Plant 1"));
		assertEquals("10.0.0.3", received.GetDdnsName("Tank"));
		assertEquals(2, received.GetDdnsKind("Tank"));
		// The camera group comes back with its index 3, enable flag, name, address and slot-1
		// video port.
		CCameraInfomation camera = received.GetCameraGroupInfo(received.GetCameraTableName("Plant 1"), 3);
		assertEquals(1, camera.GetEnableFlag());
		assertEquals("North Gate", camera.GetGroupName());
		assertEquals("10.0.0.9", camera.GetIpAddress());
		assertEquals(8554, camera.GetVideoPortNum(1));
		assertTrue(SitesHost.WaitFor(() -> SitesHost.HasText(progress.getWindow().getDecorView(), Text(R.string.msg_inputcode) + " - 1")));

		// closing the code ends the delivery: the code is no longer known
		progress.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// Waits up to five seconds for each sending thread, matched by simple class name, to end
		// after the dismiss.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getSimpleName().equals("SiteInfoSendThread"))
				thread.join(5000);
		Thread.sleep(300);	// the stand-in reads END on its own thread
		EnterCode(receiver, code);
		// The server no longer knows the same code, so entering it shows the no-such-code message.
		assertTrue(SitesHost.WaitFor(() -> LatestDialogMessage().equals(Text(R.string.msg_none_code))));
	}

	@Test
	public void linkDroppedBeforeTheSitesArriveShowsTheNetworkError() throws Exception
	{
		ActivityMain main = SitesHost.StartMain().get();
		// The server is stopped and a plain socket takes its port, so the test controls exactly
		// what the phone receives.
		server.Stop();
		try (ServerSocket dropping = new ServerSocket())
		{
			dropping.setReuseAddress(true);
			dropping.bind(new InetSocketAddress("127.0.0.1", DeliveryServer.PORT));
			EnterCode(main, "123456");
			try (Socket phone = dropping.accept())
			{
				// The phone's 12-byte request is read in full before any reply is written.
				new DataInputStream(phone.getInputStream()).readFully(new byte[12]);
				// the header announces 100 bytes of sites, then the link drops
				phone.getOutputStream().write(new byte[] { 'G', 'E', 'T', 0, 100, 0, 0, 0, 0, 0, 0, 0 });
			}
			// Missing the 100 announced bytes must end in the network-error message, with no
			// success toast.
			assertTrue(SitesHost.WaitFor(() -> LatestDialogMessage().equals(Text(R.string.network_error))));
			assertNotEquals(Text(R.string.msg_succ), ShadowToast.getTextOfLatestToast());
		}
		// The server is restarted so that StopServer finds it running at teardown.
		server.Start(DeliveryServer.PORT);
	}

	@Test
	public void codeOfAnotherLengthIsRefused()
	{
		ActivityMain main = SitesHost.StartMain().get();

		AlertDialog dialog = EnterCode(main, "12345");
		// Five digits are refused with a toast, and the code dialog stays open for another try.
		assertEquals("Input Code error", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
	}
}
