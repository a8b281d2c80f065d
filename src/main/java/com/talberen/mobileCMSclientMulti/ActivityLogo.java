/*
 * Plays a three-stage fade-and-slide intro on the splash images, then checks storage and phone
 * permissions, adds missing columns to the site database, optionally sends the alarm site list,
 * and opens ActivityMain after a pause. Control passes from onCreate through the chained animation
 * listeners; the last stage's end callback calls CheckDefaultPermission. When a permission dialog
 * is needed, startup continues in onRequestPermissionsResult instead. Both paths run
 * CheckDatabaseVersion before StartApplication, whose background thread posts message 1 to the
 * handler, which opens the next activity on the main thread and finishes this one.
 */
package com.talberen.mobileCMSclientMulti;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class ActivityLogo extends Activity
{
    private static final String TAG="ActivityLogo";

    /**
     * Default shared preferences, read on the background thread in StartApplication for the
     * "alarm_push_enable" flag, which is treated as false when unset.
     */
    SharedPreferences sp;
    ImageView imgSmartRtuHeader;
    ImageView imgSmartRtuRtu;
    ImageView imgSmartRtuSmart;
    ImageView imgMobileCms;
    /** The application the network error receiver is registered on. */
    static Application receiverApplication;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Failures here are only printed, so the splash still shows. The receiver is registered on
        // the application context, so it is not tied to this activity, and only once for it: a
        // splash created again in the same process keeps the first one.
        try
        {
            GlobalApplication.CheckDirectoryOrCreate();

            if(receiverApplication != getApplication())
            {
                ReceiverNetworkStateChange networkChangeReceiver = new ReceiverNetworkStateChange();
                IntentFilter intentFilter  = new IntentFilter();
                // Only broadcasts sent with exactly this custom action string reach the receiver
                // through this filter.
                intentFilter.addAction("network_error_action");
                getApplication().registerReceiver(networkChangeReceiver,intentFilter);
                receiverApplication = getApplication();
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }

        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        setContentView(R.layout.logo_view);

        imgSmartRtuHeader = (ImageView)findViewById(R.id.img_smart_rtu_header);
        imgSmartRtuRtu = (ImageView)findViewById(R.id.img_smart_rtu_rtu);
        imgSmartRtuSmart = (ImageView)findViewById(R.id.img_smart_rtu_smart);
        imgMobileCms = (ImageView)findViewById(R.id.img_mobile_cms);

        // All four images start hidden, and each is made visible in the onAnimationStart of its
        // own stage, so none shows before its fade-in begins.
        imgSmartRtuHeader.setVisibility(View.INVISIBLE);
        imgSmartRtuRtu.setVisibility(View.INVISIBLE);
        imgSmartRtuSmart.setVisibility(View.INVISIBLE);
        imgMobileCms.setVisibility(View.INVISIBLE);



        // The shared-interpolator set runs the 700 ms fade from 0 to 1 together with a slide that
        // starts 300 px right and 300 px above the view's layout position and ends at it.
        AnimationSet animationSet = new AnimationSet(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f,1.0f);
        alphaAnimation.setDuration(700);
        TranslateAnimation translateAnimation = new TranslateAnimation(300,0,-300,0);
        translateAnimation.setDuration(700);

        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(translateAnimation);
        // The listener starts stage two when this stage ends, so the stages run one after another
        // rather than at once.
        animationSet.setAnimationListener(animationListener);

        imgSmartRtuSmart.startAnimation(animationSet);

    }

    public void StartApplication()
    {
        // Runs off the main thread so that the send call and the 1.5 s sleep do not block the UI;
        // the handler carries the result back to the main thread to start the activity.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    // On Android O and later the list is sent only when the system allows this
                    // app's notifications and the preference is on; on older versions only the
                    // preference is checked.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        NotificationManagerCompat notiManager = NotificationManagerCompat.from(getApplicationContext());
                        if (notiManager.areNotificationsEnabled() && sp.getBoolean("alarm_push_enable", false))
                        {
                            GlobalApplication.SendAlarmSiteList();
                        }
                    }
                    else
                    {
                        if(sp.getBoolean("alarm_push_enable", false))
                        {
                            GlobalApplication.SendAlarmSiteList();
                        }
                    }

                    // Keeps the finished splash on screen for 1500 ms after the send call returns,
                    // before ActivityMain is opened.
                    Thread.sleep(1500);
                    handler.sendEmptyMessage(1);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Brings an older site database up to the current schema by adding each column with its
     * default value only when IsColumnName reports it absent. Because of that check, running this
     * on every startup adds each column at most once. It must run before StartApplication on both
     * startup paths.
     */
    public void CheckDatabaseVersion()
    {
        CSiteManager db = new CSiteManager(GlobalApplication.AppRootPath());

        if(!db.IsColumnName("defaultPort"))
            db.AddNewIntColumn("defaultPort", 3366);

        if(!db.IsColumnName("cctvFlag"))
            db.AddNewIntColumn("cctvFlag", 0);

        if(!db.IsColumnName("cctvpw"))
            db.AddNewStringColumn("cctvpw", "abcd");

        if(!db.IsColumnName("recentip"))
            db.AddNewStringColumn("recentip", "000.000.000.000");

        if(!db.IsColumnName("enableVPN"))
            db.AddNewIntColumn("enableVPN",0);

        if(!db.IsColumnName("isVpnHttps"))
            db.AddNewIntColumn("isVpnHttps",1);

        if(!db.IsColumnName("vpnAddress"))
            db.AddNewStringColumn("vpnAddress", "");

        if(!db.IsColumnName("vpnPort"))
            db.AddNewIntColumn("vpnPort", 443);

        if(!db.IsColumnName("vpnID"))
            db.AddNewStringColumn("vpnID", "");

        if(!db.IsColumnName("vpnPW"))
            db.AddNewStringColumn("vpnPW", "");
    }

    /**
     * Number of missing permissions from the last CheckDefaultPermission call, 0 to 2, also passed
     * as the request code.
     */
    int permissionCount;

    /**
     * Returns true only when both storage and phone permissions are granted. Otherwise it shows a
     * non-cancelable dialog and returns false, and startup resumes in onRequestPermissionsResult.
     */
    public boolean CheckDefaultPermission()
    {
        permissionCount = 0;

        // Each denied permission adds one; for example, denied storage with granted phone access
        // gives 1 and leads to the dialog.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
        {
            permissionCount++;
        }

        // On Android R and later the phone check uses READ_PHONE_NUMBERS; before that it uses
        // READ_PHONE_STATE.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_DENIED)
            {
                permissionCount++;
            }
        }
        else
        {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
            {
                permissionCount++;
            }
        }

        if(permissionCount > 0)
        {

            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.grant_permission)
                    .setCancelable(false)
                    .setTitle(R.string.dialog_permission)
                    .setNegativeButton(R.string.dialog_appSetting,new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Opens this app's system details screen, then ends every activity in
                            // the task affinity and the process, so the user must relaunch the app
                            // after granting.
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.talberen.mobileCMSclientMulti")));
                            ActivityLogo.this.finishAffinity();
                            System.runFinalization();
                            System.exit(0);
                        }
                    })
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both permissions are requested even when only one is missing,
                            // matching the same version split as the check above.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                                ActivityCompat.requestPermissions(ActivityLogo.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_NUMBERS}, permissionCount);
                            else
                                ActivityCompat.requestPermissions(ActivityLogo.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, permissionCount);
                        }
                    })
                    .show();

            return false;
        }
        else
            return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied entry ends the process. With no denials, or below Android M, startup
        // continues exactly as in the animation path. An empty result array, as for an interrupted
        // request, has no denials and so also continues.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            for(int i=0;i<grantResults.length;i++)
            {
                if(grantResults[i] == PackageManager.PERMISSION_DENIED)
                {
                    finishAffinity();
                    System.runFinalization();
                    System.exit(0);
                }
            }
        }
        CheckDatabaseVersion();
        StartApplication();
    }

    /**
     * Back does nothing, so the user cannot leave during the intro or while the permission dialog
     * is showing.
     */
    @Override
    public void onBackPressed()
    {

    }

    /**
     * Created without a Looper while the activity is built on the main thread, so messages run on
     * the main thread; only what == 1 opens ActivityMain and finishes the splash.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(@NonNull Message msg)
        {
            if(msg.what == 1)
            {
                Intent intent = new Intent(ActivityLogo.this,ActivityMain.class);
                startActivity(intent);
                ActivityLogo.this.finish();
            }
        }
    };

    /**
     * Stage-one listener: shows the first image as its slide begins and builds stage two when it
     * ends.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation)
        {
            imgSmartRtuSmart.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {

            // Stage two slides the second image in from 300 px right and 300 px below its layout
            // position while fading it in over 700 ms.
            AnimationSet animationSet = new AnimationSet(true);

            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f,1.0f);
            alphaAnimation.setDuration(700);
            TranslateAnimation translateAnimation = new TranslateAnimation(300,0,300,0);
            translateAnimation.setDuration(700);

            animationSet.addAnimation(alphaAnimation);
            animationSet.addAnimation(translateAnimation);
            animationSet.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    imgSmartRtuRtu.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // Stage three is a 700 ms fade only, with no slide, for the header and mobile
                    // CMS images together.
                    AnimationSet animationSet = new AnimationSet(true);

                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f,1.0f);
                    alphaAnimation.setDuration(700);

                    animationSet.addAnimation(alphaAnimation);
                    animationSet.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                            imgSmartRtuHeader.setVisibility(View.VISIBLE);
                            imgMobileCms.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            // Permissions are checked only after the whole intro has played. A
                            // false result means a dialog is up, and startup resumes from its
                            // buttons or from onRequestPermissionsResult.
                            if(CheckDefaultPermission())
                            {
                                CheckDatabaseVersion();
                                StartApplication();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // Both views run the same set and so share its listener.
                    imgSmartRtuHeader.startAnimation(animationSet);
                    imgMobileCms.startAnimation(animationSet);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            imgSmartRtuRtu.startAnimation(animationSet);

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
}
