package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import standin.CameraStandIn;
import standin.DdnsStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest
{
	CameraStandIn camera;
	ActivityController<ActivityVideo> video;
	/**
	 * One entry per channel; each entry's posted count grows as frames are shown.
	 */
	VideoHost.Screen[] screens = new VideoHost.Screen[4];

	@After
	public void close()
	{
		if (video != null) video.pause();
		// Every test sets camera before it can fail here, so it is stopped without a null check.
		camera.Stop();
	}

	void Open(String password) throws Exception
	{
		camera = new CameraStandIn(ActivityCameraGroup.CCTV_DEVICE_ICS_V400, "abcd");
		camera.Start(0, 0);
		VideoHost.ConnectedSite(ActivityCameraGroup.CCTV_DEVICE_ICS_V400, password, camera);
		video = VideoHost.OpenVideo(screens);
	}

	/**
	 * Channel 0 is the last child (index 3 - 0) and channel 3 is the first.
	 */
	SurfaceViewStreamVideo View(int i)
	{
		// The views were added from the last channel to the first.
		return (SurfaceViewStreamVideo) ((FrameLayout) video.get().findViewById(R.id.layout_video_main)).getChildAt(3 - i);
	}

	@Test
	public void cctvTabOfConnectedSitePlaysFourChannels() throws Exception
	{
		SiteSession session = new SiteSession();
		try
		{
			session.Start();
			// The camera's address by its DDNS name.
			session.StartDdns().names.put("gatecam", "127.0.0.1");
			camera = new CameraStandIn(ActivityCameraGroup.CCTV_DEVICE_ICS_V400, "abcd");
			camera.Start(0, 0);
			ActivityMain.siteManager.AddNewSite(VideoHost.SITE, "127.0.0.1", CDdnsClient.DDNS_STATIC_IP, session.device.port, 1);
			VideoHost.SetGroup(ActivityCameraGroup.CCTV_DEVICE_ICS_V400, CDdnsClient.DDNS_DK, "gatecam", "abcd", camera);
			// The message makes the main screen reload its site list so Connect can find the new
			// site, and Idle runs it.
			session.main.refreshSiteList.sendEmptyMessage(0);
			SiteSession.Idle();
			video = VideoHost.OpenVideo(session.Connect(VideoHost.SITE), screens);
			Playing();
		}
		finally
		{
			session.Stop();
		}
	}

	void Playing() throws Exception
	{
		Dialog wait = ShadowDialog.getLatestDialog();
		// The wait dialog must be gone and every channel must have posted at least three frames.
		assertTrue(VideoHost.RunUntil(() -> !wait.isShowing()
				&& screens[0].posted >= 3 && screens[1].posted >= 3 && screens[2].posted >= 3 && screens[3].posted >= 3));

		int[] channelColor = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
		for (int i = 0; i < 4; i++)
		{
			Bitmap frame = View(i).oriBitmap;
			assertEquals(CameraStandIn.WIDTH, frame.getWidth());
			// Row 0 has the input channel's colour but for the white bar that moves along it.
			int x = frame.getPixel(0, 0) == Color.WHITE ? CameraStandIn.WIDTH - 1 : 0;
			assertEquals(channelColor[i], frame.getPixel(x, 0));
		}
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		Open("abce");
		assertTrue(VideoHost.RunUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
		for (int i = 0; i < 4; i++)
		{
			assertEquals(SurfaceViewStreamVideo.ERROR_OPEN, View(i).finalStat);
			// Each channel must end in ERROR_OPEN with error -1 and not be playing.
			assertEquals(-1, View(i).finalErrorStat);
			assertFalse(View(i).IsPlaying());
		}
	}

	@Test
	public void addressAnsweredAfterPauseStartsNoVideo() throws Exception
	{
		camera = new CameraStandIn(ActivityCameraGroup.CCTV_DEVICE_ICS_V400, "abcd");
		camera.Start(0, 0);
		VideoHost.ConnectedSite(ActivityCameraGroup.CCTV_DEVICE_ICS_V400, "abcd", camera);
		// Group 0 is switched to a DDNS name, so opening it needs an address lookup first.
		ActivityMain.topInfo.GetCameraGroup(0).SetIpKind(CDdnsClient.DDNS_DK);
		ActivityMain.topInfo.GetCameraGroup(0).SetIpAddress("gatecam");
		ActivityMain.DDNS_IP = "127.0.0.1";
		SiteSession session = new SiteSession();
		try
		{
			session.StartDdns().names.put("gatecam", "127.0.0.1");
			PauseBeforeAddress(VideoHost.StartTab(VideoHost.CctvTab(VideoHost.SiteScreen()), VideoHost.GROUP, ActivityVideo.class));
			// Repeats the check for the stand-alone video view opened on group 0.
			PauseBeforeAddress(Robolectric.buildActivity(ActivityVideoView.class, new Intent().putExtra("groupid", 0)));
		}
		finally
		{
			session.Stop();
		}
	}

	/** Pauses the screen while its address lookup waits behind an idle link to the DDNS stand-in, which answers one query at a time. */
	static void PauseBeforeAddress(ActivityController<? extends Activity> screen) throws Exception
	{
		Socket hold = new Socket("127.0.0.1", DdnsStandIn.PORT);
		screen.create().start().postCreate(null).resume().pause();
		hold.close();
		// The answer reaches the main looper a moment later.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
		// The loop before this polls for up to 500 × 10 ms, five seconds in all, for the answer to
		// be posted; idle then runs it.
		shadowOf(Looper.getMainLooper()).idle();
		// The video layout is absent, which shows the late answer started nothing.
		assertNull(screen.get().findViewById(R.id.layout_video_main));
	}

	@Test
	public void brokenStreamIsClosedBeforeReopening() throws Exception
	{
		Open("abcd");
		assertTrue(VideoHost.RunUntil(() -> View(0).IsPlaying() && View(1).IsPlaying() && View(2).IsPlaying() && View(3).IsPlaying()));
		// The RTSP port is read while the camera is still up, because it is needed after the stop.
		int port = camera.GetRtspPort();
		// The camera goes away: each read fails and the reopen is refused.
		camera.Stop();
		assertTrue(VideoHost.RunUntil(() -> View(0).finalErrorStat == -1 && View(1).finalErrorStat == -1
				&& View(2).finalErrorStat == -1 && View(3).finalErrorStat == -1));
		// No link to the camera is left open on this side (CLOSE_WAIT, state 08 in /proc/net/tcp).
		String far = String.format(":%04X", port);
		assertEquals(0, Files.readAllLines(Paths.get("/proc/net/tcp")).stream().map(l -> l.trim().split("\\s+"))
				.filter(f -> f[2].endsWith(far) && f[3].equals("08")).count());
	}

	void LongPress(SurfaceViewStreamVideo view)
	{
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Holding 50 ms past the long-press timeout makes the view treat the touch as a long
		// press; the confirm dialog it raises is then accepted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
		view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void longPressStopsAndRestartsChannel() throws Exception
	{
		Open("abcd");
		SurfaceViewStreamVideo view = View(1);
		assertTrue(VideoHost.RunUntil(() -> screens[1].posted >= 3));

		LongPress(view);
		// The first long press stops the channel as a user close.
		assertTrue(VideoHost.RunUntil(() -> view.finalStat == SurfaceViewStreamVideo.USER_CLOSE));
		assertFalse(view.IsPlaying());

		LongPress(view);
		int shown = screens[1].posted;
		// The second long press restarts the channel, proven by more than two new frames after the
		// count taken at the press.
		assertTrue(VideoHost.RunUntil(() -> view.IsPlaying() && screens[1].posted > shown + 2));
	}

	@Test
	public void backDisconnectsFromSite() throws Exception
	{
		Open("abcd");
		video.get().onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming back interrupts the communication thread and finishes the screen.
		assertTrue(ActivityMain.commThread.isInterrupted());
		assertTrue(video.get().isFinishing());
	}
}
