package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the CCTV screens: the site as a connection leaves it, the tab host that
 * starts each tab's activity inside its parent, and surfaces that give the video views a canvas.
 */
public class VideoHost
{
	public static final String SITE = "Plant";
	public static final String GROUP = "Gate";

	/** A surface that keeps the last bitmap drawn on it and counts the frames posted. */
	public static class Screen extends ShadowSurfaceView.FakeSurfaceHolder
	{
		volatile Bitmap shown;
		volatile int posted;

		@Override
		public Canvas lockCanvas()
		{
			return new Canvas()
			{
				@Override
				public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint)
				{
					shown = bitmap;
				}
			};
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas)
		{
			posted++;
		}
	}

	/**
	 * A connected site whose camera group 0 is enabled at the static address 127.0.0.1 with the
	 * camera's ports; the site's device database has no tag sites.
	 */
	public static void ConnectedSite(int kind, String password, CameraStandIn camera)
	{
		GlobalApplication.CheckDirectoryOrCreate();
		ActivityMain.siteManager = new CSiteManager();
		ActivityMain.siteManager.AddNewSite(SITE, "127.0.0.1", CDdnsClient.DDNS_STATIC_IP, 3366, 1);
		String table = SetGroup(kind, CDdnsClient.DDNS_STATIC_IP, "127.0.0.1", password, camera);

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(GlobalApplication.DatabasePath() + File.separator + table + ".db", null);
		db.execSQL("CREATE TABLE IF NOT EXISTS TableSiteList (Siteid INTEGER, SiteName TEXT)");
		db.close();
		ActivityMain.topInfo = new CTopInfomation(table + ".db", table);
		// The session with the site's device (not started here).
		ActivityMain.commThread = new CThreadComm("127.0.0.1", 3366);
	}

	/** Enables the site's camera group 0 at that address with the camera's ports; views 1-4 keep the seeded channels 1-4. */
	public static String SetGroup(int kind, int ipKind, String address, String password, CameraStandIn camera)
	{
		String table = ActivityMain.siteManager.GetCameraTableName(SITE);
		CCameraInfomation group = ActivityMain.siteManager.GetCameraGroupInfo(table, 0);
		group.SetEnableFlag(true);
		group.SetGroupName(GROUP);
		group.SetServerKind(kind);
		group.SetIpKind(ipKind);
		group.SetIpAddress(address);
		group.SetPasswd(password);
		for (int i = 0; i < 4; i++)
		{
			group.SetVideoPortNum(i, camera.GetRtspPort());
			group.SetPtzPort(i, camera.GetPtzPort());
		}
		ActivityMain.siteManager.SetCameraGroupInfo(table, group);
		return table;
	}

	/**
	 * Opens the connected site's screen, its CCTV tab, confirms the caution dialog and opens the
	 * group's video tab. Each video view gets a screen as it is added (screens[i] for view i).
	 */
	public static ActivityController<ActivityVideo> OpenVideo(final Screen[] screens) throws Exception
	{
		return OpenVideo(SiteScreen(), screens);
	}

	/** The connected site's screen, with its CCTV tab. */
	public static ActivitySiteListTab SiteScreen()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySiteListTab.class)
				.putExtra("titleName", SITE).putExtra("cctv_flag", true);
		return Robolectric.buildActivity(ActivitySiteListTab.class, intent).setup().get();
	}

	/** Opens the site's CCTV tab and confirms the caution dialog. */
	public static ActivityCameraGroupTab CctvTab(ActivitySiteListTab site)
	{
		ActivityCameraGroupTab cctv = StartTab(site, "CCTV", ActivityCameraGroupTab.class).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.bt_ok).performClick();
		return cctv;
	}

	/** The same from the site's screen. */
	public static ActivityController<ActivityVideo> OpenVideo(ActivitySiteListTab site, final Screen[] screens) throws Exception
	{
		ActivityCameraGroupTab cctv = CctvTab(site);

		ActivityController<ActivityVideo> video = StartTab(cctv, GROUP, ActivityVideo.class).create();
		ViewGroup content = video.get().findViewById(android.R.id.content);
		content.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
		{
			@Override
			public void onChildViewAdded(View parent, View layout)
			{
				((ViewGroup) layout.findViewById(R.id.layout_video_main)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
				{
					@Override
					public void onChildViewAdded(View frame, View view)
					{
						// The views are added from the last channel to the first.
						int i = 3 - ((ViewGroup) frame).indexOfChild(view);
						screens[i] = new Screen();
						((SurfaceViewStreamVideo) view).holder = screens[i];
					}

					@Override
					public void onChildViewRemoved(View frame, View view)
					{
					}
				});
			}

			@Override
			public void onChildViewRemoved(View parent, View layout)
			{
			}
		});
		video.start().postCreate(null).resume().visible();
		// The address is resolved on a worker thread; the views exist once its answer is handled.
		RunUntil(() -> screens[0] != null);
		return video;
	}

	/** What a TabHost does for a tab: makes its content activity with the tab activity as parent. */
	static <T extends Activity> ActivityController<T> StartTab(TabActivity parent, String tag, Class<T> type)
	{
		Intent content = shadowOf(shadowOf(parent.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		ActivityController<T> controller = Robolectric.buildActivity(type, content);
		shadowOf(controller.get()).setParent(parent);
		return controller;
	}

	/** Lets the main looper run in 30 ms steps until done holds, for at most 20 s. */
	public static boolean RunUntil(BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
			Thread.sleep(30);
		}
		return done.getAsBoolean();
	}
}
