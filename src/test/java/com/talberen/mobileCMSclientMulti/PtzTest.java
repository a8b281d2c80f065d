/*
 * Tests pan, tilt, zoom, focus, iris and light control from the video screen against a camera
 * whose tilt, pan, zoom, focus, iris, light, command and channel fields the tests read.
 * OpenEnlarged connects a site to that camera through VideoHost, waits until view 2 has posted
 * more than two frames, and taps the view so the PTZ panel shows. Press holds a button until the
 * named state appears, then releases it until the camera reports stop and CThreadPTZSend.working
 * is false. Every test sets camera, because close() stops it afterwards.
 */
package com.talberen.mobileCMSclientMulti;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Supplier;

import standin.CameraStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PtzTest
{
	CameraStandIn camera;
	ActivityController<ActivityVideo> video;
	/**
	 * These are the four view slots handed to VideoHost.OpenVideo. screens[2].posted is polled to
	 * know that view 2 is playing.
	 */
	VideoHost.Screen[] screens = new VideoHost.Screen[4];

	@After
	public void close()
	{
		// video stays null in commandGivenWhileWorkerIsNotWaitingIsSent, which never opens the
		// screen, so only the camera is stopped there.
		if (video != null) video.pause();
		camera.Stop();
	}

	/** Opens the group's video and enlarges view 2 with a tap once it plays. */
	void OpenEnlarged(int kind, String password) throws Exception
	{
		camera = new CameraStandIn(kind, "abcd");
		camera.Start(0, 0);
		VideoHost.ConnectedSite(kind, password, camera);
		video = VideoHost.OpenVideo(screens);
		// More than two posted frames means the stream is running before the tap is made.
		assertTrue(VideoHost.RunUntil(() -> screens[2].posted > 2));

		// A down followed at once by an up is a tap, and after idling the PTZ panel must be
		// visible.
		View view = ((FrameLayout) video.get().findViewById(R.id.layout_video_main)).getChildAt(1);
		Touch(view, MotionEvent.ACTION_DOWN);
		Touch(view, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, video.get().findViewById(R.id.layout_ptz_main).getVisibility());
	}

	static void Touch(View view, int action)
	{
		long now = SystemClock.uptimeMillis();
		// Each event gets the current uptime as both its down time and its event time.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
	}

	/** Presses a button until the camera shows what it names, then releases it until the camera stops. */
	void Press(int button, Supplier<String> state, String named) throws Exception
	{
		View bt = video.get().findViewById(button);
		Touch(bt, MotionEvent.ACTION_DOWN);
		// The button is held until the camera's field shows the named value, so the command must
		// arrive while the button is pressed, not on release.
		assertTrue(VideoHost.RunUntil(() -> named.equals(state.get())));
		Touch(bt, MotionEvent.ACTION_UP);
		// After release the camera must receive stop and the static working flag must clear, so
		// the next Press starts from an idle worker.
		assertTrue(VideoHost.RunUntil(() -> "stop".equals(camera.command) && !CThreadPTZSend.working));
	}

	@Test
	public void eachButtonChangesTheCameraAsNamed() throws Exception
	{
		OpenEnlarged(ActivityCameraGroup.CCTV_DEVICE_VNC_4000, "abcd");
		Press(R.id.bt_ptz_up, () -> camera.tilt, "up");
		Press(R.id.bt_ptz_down, () -> camera.tilt, "down");
		Press(R.id.bt_ptz_left, () -> camera.pan, "left");
		Press(R.id.bt_ptz_right, () -> camera.pan, "right");
		Press(R.id.bt_zoom_in, () -> camera.zoom, "in");
		Press(R.id.bt_zoom_out, () -> camera.zoom, "out");
		Press(R.id.bt_focus_near, () -> camera.focus, "near");
		Press(R.id.bt_focus_far, () -> camera.focus, "far");
		Press(R.id.bt_iris_open, () -> camera.iris, "open");
		Press(R.id.bt_iris_close, () -> camera.iris, "close");
		Press(R.id.bt_light_on, () -> camera.light, "on");
		Press(R.id.bt_light_off, () -> camera.light, "off");
		// The enlarged view 2 is the recorder's third channel.
		assertEquals(3, camera.channel);
	}

	@Test
	public void commandGivenWhileWorkerIsNotWaitingIsSent() throws Exception
	{
		camera = new CameraStandIn(ActivityCameraGroup.CCTV_DEVICE_VNC_4000, "abcd");
		camera.Start(0, 0);
		// The sender is made directly, without the video screen, and aimed at the camera's PTZ
		// port on the loopback address.
		CThreadPTZSend ptz = new CThreadPTZSend(EHardwareName.VNC_4000, "127.0.0.1", null, "abcd");
		ptz.SetPtzPort(camera.GetPtzPort());
		// The worker cannot reach its wait until the command is given, as between two commands.
		synchronized (ptz)
		{
			ptz.Start();
			ptz.SendCommand(0, CThreadPTZSend.PTZ_UP, 50);
		}
		// Once the synchronized block exits, the worker can take the lock, and the up command
		// queued before that must still reach the camera.
		assertTrue(VideoHost.RunUntil(() -> "up".equals(camera.tilt)));
		ptz.Stop();
	}

	@Test
	public void samsungWrongPasswordShowsToast() throws Exception
	{
		// The password is abce while the camera was made with abcd, so the camera refuses the
		// command.
		OpenEnlarged(ActivityCameraGroup.CCTV_DEVICE_SAMSUNG_NET_CAM, "abce");
		View up = video.get().findViewById(R.id.bt_ptz_up);
		Touch(up, MotionEvent.ACTION_DOWN);
		String expected = video.get().getString(R.string.msg_connect_wrongpw) + " Unauthorized";
		// The toast is the wrong-password text followed by the reason the camera gave.
		assertTrue(VideoHost.RunUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast())));
		Touch(up, MotionEvent.ACTION_UP);
		// Tilt stays empty, so the refused move was not applied.
		assertEquals("", camera.tilt);
	}
}
