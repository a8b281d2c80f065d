/*
 * Brings up the whole app against the local servers and records what the first screen shows, for a
 * person to inspect. The alarm, delivery and DDNS servers start before the launch. The device,
 * with its relay, camera and RSD servers, starts after ActivityMain is reached, because the
 * device's phone list needs the hash that the granted permissions make readable. The servers are
 * never stopped within the test.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.AlarmServer;
import standin.CameraStandIn;
import standin.DdnsStandIn;
import standin.DeliveryServer;
import standin.DeviceStandIn;
import standin.RelayServer;
import standin.RsdStandIn;

/**
 * Starts the app under Robolectric as a user would (README: "Start the app"): the stand-in
 * servers on 127.0.0.1, the launcher activity, the permissions granted, ActivityMain reached.
 * Prints the screen's visible texts and writes target/screenshot.png. No assertions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// Both servers bind their fixed ports, so another running instance would make this fail.
		new AlarmServer().Start(AlarmServer.PORT);
		new DeliveryServer().Start(DeliveryServer.PORT);
		DdnsStandIn ddns = new DdnsStandIn();
		// The DDNS server resolves the name site1 to the local address, which is the name printed
		// for the device below.
		ddns.names.put("site1", AppHost.LOCAL_IP);
		ddns.Start(DdnsStandIn.PORT);
		Activity main = AppHost.LaunchToMain(RuntimeEnvironment.getApplication());
		// the device knows this phone once its permissions let the app read the phone's identity
		DeviceStandIn device = new DeviceStandIn();
		device.phones.add(GlobalApplication.GetDeviceInfoHash());
		// The device is given this relay server to use.
		device.relay = new RelayServer();
		device.relay.Start(RelayServer.PORT);
		device.Start(DeviceStandIn.DEFAULT_PORT);
		new CameraStandIn(1, "abcd").Start(8554, 8080);
		System.out.println("Camera stand-in (kind 1): RTSP 127.0.0.1:8554, PTZ 127.0.0.1:8080");
		new RsdStandIn(3370, false).Start();
		System.out.println("RSD module stand-in: 127.0.0.1:3370");
		System.out.println("Device stand-in: 127.0.0.1:" + DeviceStandIn.DEFAULT_PORT + ", DDNS name site1, password 1234");
		View root = main.getWindow().getDecorView();
		System.out.println("Screen: " + main.getClass().getSimpleName());
		PrintTexts(root);
		// The bitmap takes the decor view's laid-out size, and drawing the view tree onto it
		// yields the screenshot.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The target directory must already exist; try-with-resources closes the stream even when
		// compress fails.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png"))
		{
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}

	/**
	 * Walks the tree depth first, skipping each subtree that is not visible. It prints every
	 * TextView subclass with non-empty text, buttons and fields included.
	 */
	static void PrintTexts(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				PrintTexts(((ViewGroup) view).getChildAt(i));
	}
}
