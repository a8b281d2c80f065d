/*
 * Shows the stored sites as buttons and, on a tap, resolves the site's address and starts
 * CThreadComm, whose outcomes return through ConnectResultHandler. A site may first need a tunnel
 * from a bound VPN service: SecuwayVpnStartThread reports to VpnResultHandler, which then calls
 * StartDeviceConnection. RCS_XG sites instead use an SMS handshake whose steps SendSMS, RecvSMS
 * and ConnectToRelayServer run in that order, each started by RelayServerResultHandler. A delivery
 * mode uploads chosen sites under a six-character code, and another menu item downloads them by
 * that code; both run on threads that report to siteInfoDeliveryHandler. State is shared through
 * static fields such as siteManager, titleName and the hashes.
 */
package com.talberen.mobileCMSclientMulti;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import net.lorvira.SecuwaySSLU.service.IMobileApi;

public class ActivityMain extends Activity
{
    private static final String TAG = "[[ActivityMain]]";

    /**
     * Result codes for FcmResultHandler; only FCM_SUCC and FCM_FAIL have a case there.
     */
    public static final int FCM_READY = 1;
    public static final int FCM_SUCC = 2;
    public static final int FCM_FAIL = 3;

    /**
     * Steps of the SMS relay handshake, posted to RelayServerResultHandler in this order: send,
     * receive, then relay connection. Each START code highlights a row, each -ING code ticks once
     * a second, and the last code of a step reports its outcome.
     */
    public static final int SMS_SEND_START = 0;
    public static final int SMS_SENDING = 1;
    public static final int SMS_SENT = 2;
    public static final int SMS_RECV_START = 3;
    public static final int SMS_RECEIVING = 4;
    public static final int SMS_RECEIVED = 5;
    public static final int RELAY_SERVER_CONN_START = 6;
    public static final int RELAY_SERVER_CONNECTING = 7;
    public static final int RELAY_SERVER_CONNECTED = 8;

    /**
     * Outcome codes that SmsRecvReceiver stores under "res", chosen from the reply text: "OK
     * <code>", "Wrong password", "Undefined device", "Max count" and "No response"; any other text
     * gives ERR.
     */
    private static final int SMS_CONN_RES_SUCC = 0;
    private static final int SMS_CONN_RES_PASS = 1;
    private static final int SMS_CONN_RES_DEVI = 2;
    private static final int SMS_CONN_RES_FULL = 3;
    private static final int SMS_CONN_RES_SERV = 4;
    private static final int SMS_CONN_RES_ERR  = 5;

    /**
     * Posted by the RecvSMS timer when the 120-second wait runs out. It is negative, so it cannot
     * clash with the reply codes 0 to 5.
     */
    private static final int SMS_CONN_RES_TIME = -1;

    /**
     * Message codes for VpnResultHandler. SecuwayVpnStartThread posts VPN_SUCCESS only when the
     * service returns the string "0".
     */
    public static final byte VPN_SUCCESS  = 0;
    public static final byte VPN_FAIL     = 1;

    /**
     * Set in onCreate. The SMS receivers are registered and unregistered on this same context.
     */
    public static Context appContext;

    /**
     * DDNS server address, read from the "ddns_ip" preference in onCreate and onResume. It is used
     * both for IP queries and as the delivery server.
     */
    public static String DDNS_IP = "";
    /**
     * Written into both the "ddns_ip" and "relay_ip" preferences on first start, which is detected
     * by "ddns_ip" being empty.
     */
    public static final String DEF_DDNS_IP = "203.0.113.10";
    /**
     * Relay server address. ConnectUsingWCDMA re-reads it from preferences, GetSMSMessage packs
     * its dotted parts into the SMS, and ConnectToRelayServer connects to it.
     */
    public static String RELAY_IP = "";
    public static int RELAY_SERVER_PORT = 2786;
    public static int SITE_DELIVERY_PORT = 2784;

    /**
     * Message codes for siteInfoDeliveryHandler, posted by SiteInfoSendThread and
     * SiteInfoReceiveThread.
     */
    private static final int DELIVERY_SENDER_START  = 1;
    private static final int DELIVERY_SENDER_SHOW_CODE = 2;
    private static final int DELIVERY_SENDER_SHOW_GET_COUNT = 3;
    private static final int DELIVERY_RECVER_START = 11;
    private static final int DELIVERY_RECVER_NONE_CODE = 12;
    private static final int DELIVERY_NETWORK_ERROR = -1;
    private static final int DELIVERY_CONNECT_ERROR = -2;
    private static final int DELIVERY_SUCCESS = 20;
    private static final int DELIVERY_FAIL = 21;
    private static final int DELIVERY_ERROR = 30;

    /**
     * Three-letter commands written at byte 0 of the delivery packets. PUT uploads, GET downloads
     * by code, SLE asks for the fetch count of an upload, and END closes the upload session.
     */
    private static final String cmd_delivery_put = "PUT";
    private static final String cmd_delivery_get = "GET";
    private static final String cmd_delivery_getlen = "SLE";
    private static final String cmd_delivery_end = "END";

    /**
     * Public static handlers, reachable without an ActivityMain reference. conHandler is recreated
     * on every site tap and relayHandler on every SMS connection.
     */
    public static ConnectResultHandler conHandler;
    public static VpnResultHandler vpnResultHandler;
    public static RelayServerResultHandler relayHandler;
    public static FcmResultHandler fcmResultHandler;

    /**
     * Store of all site records and camera groups. It is created in onCreate, and the activity
     * finishes if creating it throws.
     */
    public static CSiteManager siteManager;

    /**
     * Connection thread for the current site, replaced on each connect. ConnectResultHandler
     * interrupts it on error outcomes.
     */
    public static CThreadComm commThread;

    /**
     * Set per connection. passwdHash comes from the password dialog. dbHash comes from the stored
     * record, or is a fixed 32-character value when the site's .db file is absent. The name fields
     * describe the tapped site.
     */
    public static String passwdHash;
    public static String dbHash;
    public static String ddnsName;
    public static String titleName;
    public static String cameraTableName;
    public static String dbFileName;

    /**
     * Built on a worker thread after CONNECT_OK, from dbFileName and cameraTableName.
     */
    public static CTopInfomation topInfo;

    /**
     * waitProgress covers site and VPN connection; deliveryProgress covers upload and download.
     * Dismissing the upload's deliveryProgress ends its polling loop.
     */
    private ProgressDialog waitProgress = null;
    private ProgressDialog deliveryProgress = null;

    /**
     * Nothing in this class writes these. On GET_DB_SUCCESS, newdbHash is stored as the site's
     * hash.
     */
    public static String newdbHash;
    public static String newPasswdHash;

    public static String newC2DMID;
    public static boolean needRegistFcmTokenFlag;

    /**
     * Device info and its hash, refreshed in onCreate and onResume only when
     * CheckDefaultPermission returns true.
     */
    private String deviceInfoHash;
    private String deviceInfo;
    /**
     * Kept so the second back press can cancel the exit hint.
     */
    private Toast finishToast;
    /**
     * Layout of the SMS progress dialog. RelayServerResultHandler looks up its rows in this view,
     * so ConnectUsingWCDMA must inflate it before creating the handler.
     */
    LinearLayout wLinear;

    /**
     * Receives the outcome of the address query from StartDeviceConnection on the main thread. -1
     * closes the progress dialog and shows the connect error. 0 carries a Bundle with "ip" and
     * "port" and starts CThreadComm with them.
     */
    Handler deviceConnectResultHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case -1:
                    if (waitProgress!= null)
                    {
                        waitProgress.dismiss();
                        waitProgress = null;
                    }
                    ShowErrorMsg(getResources().getString(R.string.site_connect_error));
                    break;

                // The progress dialog stays up on this path; ConnectResultHandler dismisses it
                // when CThreadComm reports.
                case 0:
                    try
                    {
                        Bundle conInfo = (Bundle) msg.obj;
                        String ip = conInfo.getString("ip");
                        int port = conInfo.getInt("port");

                        commThread = new CThreadComm(ip, port);
                        commThread.start();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        ShowErrorMsg(getResources().getString(R.string.site_connect_error));
                    }
                    break;
            }
        }
    };

    /**
     * Rebuilds the site buttons from siteManager for any message code, so worker threads such as
     * SiteInfoReceiveThread can trigger it by posting. It also resets the bottom button to
     * add-site and hides the delivery list.
     */
    Handler refreshSiteList = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            allSiteNames = siteManager.GetAllSiteName();

            // The "sitebt_size" preference picks the layout. A value equal to btKind[0] gives one
            // full-width button per row, one equal to btKind[1] gives two per row, and anything
            // else gives three.
            String[] btKind = getResources().getStringArray(R.array.entryvalues_sitebt);
            LayoutParams llparam;

            // 기존 버튼들 모두 삭제
            LinearLayout siteListLinear = (LinearLayout) findViewById(R.id.ll_site_list);
            siteListLinear.removeAllViews();

            btAddSite.setText(R.string.text_addnewsite);
            btAddSite.setOnClickListener(addSiteListener);

            lvDeliverySiteList.setVisibility(View.GONE);

            // Six density-independent pixels, rounded. At density 2.0 this is 12 px below each
            // button and 6 px on each side.
            int nPreset = Math.round(getResources().getDisplayMetrics().density * 6.0F);

            if (sp.getString("sitebt_size", "large").compareTo(btKind[0]) == 0)
            {
                for (int i = 0; i < allSiteNames.length; i++)
                {
                    Button bt = new Button(ActivityMain.this);
                    bt.setBackgroundResource(R.drawable.button_sorbus);

                    bt.setTextColor(Color.WHITE);
                    bt.setTypeface(null, Typeface.BOLD);

                    llparam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                    llparam.bottomMargin = nPreset;
                    llparam.leftMargin = nPreset/2;
                    llparam.rightMargin = nPreset/2;

                    bt.setLayoutParams(llparam);
                    bt.setText(allSiteNames[i]);
                    bt.setOnClickListener(siteClickListener);
                    bt.setOnLongClickListener(siteLongClickListener);

                    siteListLinear.addView(bt);
                }
            }
            else
            {
                int nCol =3 ;
                if (sp.getString("sitebt_size", "").compareTo(btKind[1]) == 0)
                {
                    nCol = 2;
                }

                // i advances only when a button is placed, so the last row may be short. For
                // example, 5 sites at three columns give rows of 3 and 2, and because no weight
                // sum is set, the two buttons in the last row share that row equally.
                for (int i = 0; i < allSiteNames.length;)
                {
                    LinearLayout horLinear = new LinearLayout(ActivityMain.this);
                    horLinear.setOrientation(LinearLayout.HORIZONTAL);
                    llparam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.f);

                    horLinear.setLayoutParams(llparam);

                    for (int j = 0; j < nCol; j++)
                    {
                        if (i < allSiteNames.length)
                        {
                            Button bt = new Button(ActivityMain.this);
                            bt.setBackgroundResource(R.drawable.button_sorbus);

                            bt.setTextColor(Color.WHITE);

                            // Zero width with weight 1 splits the row evenly among its buttons.
                            llparam = new LayoutParams(0, LayoutParams.FILL_PARENT, 1.f);
                            llparam.bottomMargin = nPreset;
                            llparam.leftMargin = nPreset/2;
                            llparam.rightMargin = nPreset/2;

                            bt.setLayoutParams(llparam);
                            bt.setText(allSiteNames[i]);
                            bt.setOnClickListener(siteClickListener);
                            bt.setOnLongClickListener(siteLongClickListener);

                            horLinear.addView(bt);
                            i++;
                        }
                    }
                    siteListLinear.addView(horLinear);
                }
            }
        }
    };

    /**
     * Asks for a new site name. An empty name, or one siteManager already holds, keeps the dialog
     * open and shows a toast. On success the list is rebuilt and the edit screen opens with
     * forAddNew set to true.
     */
    View.OnClickListener addSiteListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final LinearLayout linearSiteName = (LinearLayout) View.inflate(ActivityMain.this, R.layout.new_site_name, null);

            final EditText etSiteName = (EditText) linearSiteName.findViewById(R.id.et_name);
            Button btOk = (Button) linearSiteName.findViewById(R.id.bt_ok);
            Button btCancel = (Button) linearSiteName.findViewById(R.id.bt_cancel);

            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this).setTitle(R.string.dialog_inputname).setIcon(android.R.drawable.ic_dialog_info)
                    .setView(linearSiteName);

            // Created before the buttons are wired, so the custom OK and Cancel buttons inside the
            // view can dismiss it.
            final AlertDialog alert = builder.create();

            btOk.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    String siteName = etSiteName.getText().toString();

                    if (siteName.length() == 0)
                    {
                        Toast.makeText(ActivityMain.this, R.string.msg_inputname, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // AddNewSite returns false for a duplicate name. The new site starts with an
                    // empty address and kind 0.
                    if (siteManager.AddNewSite(siteName, "", 0) == false)
                    {
                        Toast.makeText(ActivityMain.this, R.string.msg_samename, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    alert.dismiss();
                    refreshSiteList.sendEmptyMessage(0);

                    // 최초 한번 사이트 편집 화면을 보여준다
                    Intent intent = new Intent(ActivityMain.this, ActivitySiteModify.class);

                    intent.putExtra("siteName", siteName);
                    intent.putExtra("forAddNew", true);
                    startActivity(intent);
                }
            });

            btCancel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) { alert.dismiss(); }
                }
            );

            alert.show();
        }
    };

    /**
     * Bottom button in delivery mode. With nothing chosen it shows a notice; otherwise it starts
     * SiteInfoSendThread to upload the chosen sites.
     */
    View.OnClickListener sendSiteInfoListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (deliveryNames.size() == 0)
            {
                AlertDialog.Builder dlg = new AlertDialog.Builder(ActivityMain.this)
                        .setIcon(android.R.drawable.ic_dialog_alert).setMessage("No Selected").setCancelable(false)
                        .setTitle(R.string.dialog_confirm)
                        .setPositiveButton(R.string.dialog_clo, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            });
                dlg.show();
                return;
            }

            SiteInfoSendThread sendTh = new SiteInfoSendThread();
            sendTh.start();
        }
    };

    /**
     * A tap first sets the shared per-site statics, then either starts a VPN or goes straight to
     * the password dialog.
     */
    View.OnClickListener siteClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Button btSender = (Button) v;

            titleName = btSender.getText().toString();

            ddnsName = siteManager.GetDdnsName(titleName);
            cameraTableName = siteManager.GetCameraTableName(titleName);

            // The site's database file name is its camera table name plus ".db". Whether that file
            // exists decides which dbHash is used.
            dbFileName = cameraTableName + ".db";

            File dbFile = new File(GlobalApplication.DatabasePath() + File.separator + dbFileName);

            if (dbFile.exists() == true)
            {
                dbHash = siteManager.GetHashData(titleName);
            }
            else
            {
                dbHash = "12345678901234567890123456789012";
            }
            // A fresh handler for each tap; CThreadComm results for this connection arrive here.
            conHandler = new ConnectResultHandler();

            clickSiteVpnInfo = siteManager.GetVpnConnectionInfo(titleName);
            // Enable above 0 means a VPN is configured. When CheckVpnClientApp fails, it has
            // already shown its own install offer; this adds an error dialog and stops.
            if (clickSiteVpnInfo != null && clickSiteVpnInfo.Enable > 0)
            {
                if (CheckVpnClientApp(clickSiteVpnInfo.Enable) != 0)
                {
                    new AlertDialog.Builder(ActivityMain.this)
                            .setTitle("Error")
                            .setMessage(R.string.must_install_vpn_client)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setNegativeButton(R.string.dialog_confirm, null)
                            .show();
                    return;
                }
                // Only kind 1 starts a tunnel here. VpnResultHandler then calls
                // StartDeviceConnection on success, so the password dialog appears after the
                // tunnel is up.
                if (clickSiteVpnInfo.Enable == 1)
                {
                    waitProgress = ProgressDialog.show(ActivityMain.this, getString(R.string.dialog_vpn_connecting),
                            getString(R.string.dialog_wait), true, true);

                    SecuwayVpnStartThread vpnThread = new SecuwayVpnStartThread();
                    vpnThread.VpnInfo = clickSiteVpnInfo;
                    vpnThread.start();
                }
            }
            else
            {
                StartDeviceConnection();
            }
        }
    };
    /**
     * VPN settings of the last tapped site. The cancel button and the error outcomes read them to
     * decide whether to stop the VPN.
     */
    CVpnConnectionInfo clickSiteVpnInfo;

    /**
     * A long press offers delete or modify. Delete asks for confirmation, then removes the record
     * and its .db file.
     */
    View.OnLongClickListener siteLongClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View arg0)
        {
            Button btSender = (Button) arg0;
            final String siteName = btSender.getText().toString();

            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this).setTitle(R.string.dialog_select).setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(R.string.dialog_del, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                AlertDialog.Builder builderDel = new AlertDialog.Builder(ActivityMain.this).setTitle(R.string.dialog_confirmdel)
                                        .setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    // 알람 설정이 되어 있다면 전체 이벤트 리스너를 다시 재설정한다.
                                                    int nAlarmFlag = siteManager.GetAlarmFlag(siteName);
                                                    // The table name is read before RemoveSite, because
                                                    // it is needed afterwards to find the .db file.
                                                    String siteDbFileName = siteManager.GetCameraTableName(siteName) + ".db";
                                                    siteManager.RemoveSite(siteName);

                                                    File dbFile = new File(GlobalApplication.DatabasePath() + File.separator + siteDbFileName);

                                                    if (dbFile.exists() == true)
                                                    {
                                                        dbFile.delete();
                                                    }
                                                    // The alarm site list is resent only when the
                                                    // removed site had its alarm flag set.
                                                    if (nAlarmFlag > 0)
                                                    {
                                                        GlobalApplication.SendAlarmSiteList();
                                                    }
                                                    refreshSiteList.sendEmptyMessage(0);
                                                }
                                            }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                }
                                            });
                                builderDel.show();
                            }
                        }).setNegativeButton(R.string.dialog_mod, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent(ActivityMain.this, ActivitySiteModify.class);
                                intent.putExtra("siteName", siteName);
                                intent.putExtra("forAddNew", false);
                                startActivity(intent);
                            }
                        });
            builder.show();
            return false;
        }
    };

    /**
     * Sites ticked in delivery mode, in tick order, at most 10. SiteInfoSendThread uploads them in
     * this order.
     */
    private ArrayList<String> deliveryNames;
    /**
     * Names from the last list rebuild. The delivery list and the sort screen use this same array.
     */
    private String[] allSiteNames;

    ListView lvDeliverySiteList;
    Button btAddSite;
    /**
     * Time of the first back press, used for the two-second exit window.
     */
    private long backKeyPressedTime;
    /**
     * Download thread for the last delivery code entered.
     */
    private SiteInfoReceiveThread siteRecvThread;

    /**
     * Loads preferences, the site store and views. It reads device info when permissions are
     * present, sets up FCM on Android O and later, and binds the VPN service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        appContext = getApplicationContext();
        sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        // On first run, both server preferences start from DEF_DDNS_IP.
        if (sp.getString("ddns_ip", "").length() == 0)
        {
            SharedPreferences.Editor editor;
            editor = sp.edit();
            editor.putString("ddns_ip", DEF_DDNS_IP);
            editor.putString("relay_ip", DEF_DDNS_IP);
            editor.commit();
        }

        try
        {
            // 장치 리스트 생성
            siteManager = new CSiteManager();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, R.string.msg_storagefail, Toast.LENGTH_LONG).show();
            // finish only schedules the close, so the rest of onCreate still runs.
            finish();
        }

        deliveryNames = new ArrayList<String>();
        lvDeliverySiteList = (ListView) findViewById(R.id.lv_delivery_site);
        btAddSite = (Button) findViewById(R.id.bt_add_site);

        // CheckDefaultPermission shows a request dialog and returns false when a permission is
        // missing. The result callback then exits the process on denial; onResume repeats these
        // reads once permissions are granted.
        if (CheckDefaultPermission() == true)
        {
            deviceInfo = GlobalApplication.GetDeviceInfo();
            deviceInfoHash = DataConverter.GetMD5Hash(deviceInfo);
            DDNS_IP = sp.getString("ddns_ip", "");
            RELAY_IP = sp.getString("relay_ip", "");
        }
        // FcmResultHandler and the notification channel are set up only on Android O and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            fcmResultHandler = new FcmResultHandler();
            SetFcmNotification();
        }

        vpnResultHandler = new VpnResultHandler();
        secuwayVpnSeviceConnection = new SecuwayServiceConnection();
        // Action and package together make the intent explicit, which bindService requires. The
        // binder arrives later in SecuwayServiceConnection.onServiceConnected.
        Intent intent = new Intent().setAction("net.lorvira.SecuwaySSLU.service");
        intent.setPackage("net.lorvira.SecuwaySSLU.service");
        if (bindService(intent, secuwayVpnSeviceConnection, Context.BIND_AUTO_CREATE))
        {
            Log.d(TAG, "secuwayVpnSeviceConnection bindservice success");
        }
        else
        {
            Log.d(TAG, "secuwayVpnSeviceConnection bindservice fail");
        }
    }

    /**
     * Runs on every return to this screen. It rebuilds the site list so edits made elsewhere show
     * up, and re-reads the server addresses from preferences.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");

        if (CheckDefaultPermission() == true)
        {
            deviceInfo = GlobalApplication.GetDeviceInfo();

            deviceInfoHash = DataConverter.GetMD5Hash(deviceInfo);

            refreshSiteList.sendEmptyMessage(0);
            DDNS_IP = sp.getString("ddns_ip", "");
            RELAY_IP = sp.getString("relay_ip", "");
        }
    }

    /**
     * Leaving the screen ends delivery work. The progress dialog closes, deliveryExitFlag stops
     * the upload polling loop within one 2-second pass, and delivery mode ends without a rebuild,
     * which onResume performs.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(TAG, "onPause");

        if (deliveryProgress != null)
        {
            deliveryProgress.dismiss();
            deliveryProgress = null;
        }
        if (deliveryExitFlag == false)
        {
            deliveryExitFlag = true;
        }
        if (siteDeliveryMode == true)
        {
            ListView lvDelivery = (ListView) findViewById(R.id.lv_delivery_site);
            lvDelivery.setAdapter(null);

            siteDeliveryMode = false;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unbindService(secuwayVpnSeviceConnection);
    }

    /**
     * Exiting needs two presses within 2000 ms. A press at t=10000 only records the time and shows
     * the hint. A second press at 11500 falls within 12000, so SortId runs and the activity
     * finishes.
     */
    @Override
    public void onBackPressed()
    {
        if (System.currentTimeMillis() > backKeyPressedTime + 2000)
        {
            backKeyPressedTime = System.currentTimeMillis();
            finishToast = Toast.makeText(getApplicationContext(), R.string.msg_exit, Toast.LENGTH_SHORT);
            finishToast.show();
            return;
        }
        if (System.currentTimeMillis() <= backKeyPressedTime + 2000)
        {
            siteManager.SortId();
            finish();
            finishToast.cancel();
        }
    }

    /**
     * The menu is rebuilt before every display. Item 3 therefore reads as disable or enable
     * delivery depending on siteDeliveryMode, and the receive item 4 appears only outside delivery
     * mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        menu.clear();

        menu.add(0, 2, 0, R.string.menu_viewalarm);
        if (siteDeliveryMode == true)
        {
            menu.add(0, 3, 0, R.string.menu_disdelivery);
        }
        else
        {
            menu.add(0, 3, 0, R.string.menu_endelivery);
            menu.add(0, 4, 0, R.string.menu_endeliveryrecv);
        }
        menu.add(0, 5, 0, R.string.menu_sortsite);
        menu.add(0, 11, 0, R.string.menu_properties);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return ItemCallback(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Menu ids: 2 opens the alarm list, 3 toggles delivery mode, 4 enters a code to download, 5
     * opens the sort screen and 11 opens preferences. Any other id returns false, so
     * onOptionsItemSelected falls through to the base class.
     */
    public boolean ItemCallback(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 2:
                startActivity(new Intent(ActivityMain.this, ActivityAlarmListView.class));
                return true;

            case 3:
                // 장치 송신 모드 전환
                siteDeliveryMode = !siteDeliveryMode;
                // Entering the mode first shows a notice. Only its OK replaces the buttons with a
                // multiple-choice list, while the bottom button switches to send at once.
                if (siteDeliveryMode == true)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this).setCancelable(false).setTitle(R.string.dialog_ok)
                            .setMessage(R.string.msg_site_delivery).setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        LinearLayout siteListLinear = (LinearLayout) findViewById(R.id.ll_site_list);
                                        deliveryNames.clear();
                                        siteListLinear.removeAllViews();
                                        lvDeliverySiteList.setVisibility(View.VISIBLE);
                                        lvDeliverySiteList = (ListView) findViewById(R.id.lv_delivery_site);
                                        lvDeliverySiteList.setAdapter(new ArrayAdapter<String>(ActivityMain.this, android.R.layout.simple_list_item_multiple_choice, allSiteNames));
                                        lvDeliverySiteList.setItemsCanFocus(false);
                                        lvDeliverySiteList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                                        lvDeliverySiteList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                        {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                            {
                                                String selectSiteName = lvDeliverySiteList.getItemAtPosition(position).toString();
                                                // Tapping toggles membership. A name already present
                                                // is removed. A new name is added unless 10 are
                                                // already chosen; in that case its check mark is
                                                // cleared again, so an eleventh tap leaves both the
                                                // list and the checked rows at 10.
                                                int nCheckIndex = deliveryNames.indexOf(selectSiteName);

                                                if (nCheckIndex > -1)
                                                {
                                                    deliveryNames.remove(nCheckIndex);
                                                }
                                                else
                                                {
                                                    if (deliveryNames.size() == 10)
                                                    {
                                                        Toast.makeText(ActivityMain.this, getResources().getString(R.string.msg_max_delivery), Toast.LENGTH_SHORT).show();
                                                        lvDeliverySiteList.setItemChecked(position, false);
                                                        return;
                                                    }
                                                    deliveryNames.add(selectSiteName);
                                                }
                                            }
                                        });
                                    }
                                });
                    builder.show();

                    btAddSite.setText(R.string.dialog_send);
                    btAddSite.setOnClickListener(sendSiteInfoListener);
                }
                else
                {
                    // Leaving the mode drops the adapter and rebuilds the buttons, which also
                    // restores the add-site button.
                    lvDeliverySiteList = (ListView) findViewById(R.id.lv_delivery_site);
                    lvDeliverySiteList.setAdapter(null);
                    refreshSiteList.sendEmptyMessage(0);
                }
                return true;

            case 4:
                final LinearLayout linearDeliveryCode;
                linearDeliveryCode = (LinearLayout) View.inflate(ActivityMain.this, R.layout.delivery_info_input, null);

                final EditText etDeliverInput = (EditText) linearDeliveryCode.findViewById(R.id.et_deliverycode);
                Button btConnect = (Button) linearDeliveryCode.findViewById(R.id.bt_connect);
                Button btCancel = (Button) linearDeliveryCode.findViewById(R.id.bt_cancel);

                AlertDialog.Builder deliveryCodeDlg = new AlertDialog.Builder(ActivityMain.this).setTitle(R.string.dialog_delivery_code).setIcon(android.R.drawable.ic_dialog_info)
                        .setView(linearDeliveryCode);
                final AlertDialog deliveryCodeAlert = deliveryCodeDlg.create();

                btConnect.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String code = etDeliverInput.getText().toString();
                        // A delivery code is exactly 6 characters, the length the upload reply
                        // carries in bytes 4 to 9.
                        if (code.length() != 6)
                        {
                            Toast.makeText(ActivityMain.this, "Input Code error", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        siteRecvThread = new SiteInfoReceiveThread(code);
                        siteRecvThread.start();
                        deliveryCodeAlert.dismiss();
                    }
                });
                btCancel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        deliveryCodeAlert.dismiss();
                    }
                });

                deliveryCodeAlert.show();
                return true;

            case 5:
                // 장치 정렬 모드
                siteManager.SortId();

                // SortId runs before the names are handed to the sort screen.
                Intent intent = new Intent(ActivityMain.this, ActivityUserSortSite.class);
                intent.putExtra("sites", allSiteNames);
                startActivity(intent);
                return true;

            case 11:
                startActivity(new Intent(ActivityMain.this, ActivityPreferance.class));
                return true;
        }
        return false;
    }

    /**
     * Creates the notification channel, then fetches the FCM instance token asynchronously. The
     * listener runs later and compares the token with the stored "alarm_token".
     */
    private void SetFcmNotification()
    {
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel( new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
                    {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task)
                        {
                            if (!task.isSuccessful())
                            {
                                Log.d(TAG, "getInstanceId failed", task.getException());
                                return;
                            }
                            String token = task.getResult().getToken();
                            String oldToken = sp.getString("alarm_token", "");

                            // With notifications allowed, the token is sent to the server and
                            // stored when push is not yet enabled or the token has changed. With
                            // notifications blocked, an enabled push registration is removed.
                            if (NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled() == true)
                            {
                                // For example, with push enabled and a stored token equal to the
                                // new one, nothing is sent. A changed token is registered and
                                // replaces the stored one.
                                if (sp.getBoolean("alarm_push_enable", false) == false || oldToken.compareTo(token) != 0)
                                {
                                    GlobalApplication.RegisterFCMTokenToServer(token);

                                    SharedPreferences.Editor editor;
                                    editor = sp.edit();
                                    editor.putString("alarm_token", token);
                                    editor.commit();
                                }
                            }
                            else
                            {
                                if (sp.getBoolean("alarm_push_enable", false) == true)
                                {
                                    GlobalApplication.UnregisterFCMToken();
                                }
                            }
                        }
                    });

    }

    /**
     * Password dialog for the tapped site. The hash of the password goes into passwdHash. Sites of
     * any address kind except RCS_XG then resolve their IP on a worker thread, while RCS_XG sites
     * take the SMS relay path.
     */
    public void StartDeviceConnection()
    {
        LinearLayout linearPasswd = (LinearLayout) View.inflate(ActivityMain.this, R.layout.passwd_input, null);

        final EditText etPW = (EditText) linearPasswd.findViewById(R.id.et_pw);
        Button btConnect = (Button) linearPasswd.findViewById(R.id.bt_connect);
        Button btCancel = (Button) linearPasswd.findViewById(R.id.bt_cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this).setTitle(R.string.dialog_pw).setIcon(android.R.drawable.ic_dialog_info).setView(linearPasswd).setCancelable(false);
        final AlertDialog alert = builder.create();

        btConnect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                String pw = etPW.getText().toString();

                if (pw.length() == 0)
                {
                    Toast.makeText(ActivityMain.this, R.string.msg_pw, Toast.LENGTH_SHORT).show();
                    return;
                }
                // 비밀번호 해시
                passwdHash = DataConverter.GetMD5Hash(pw);

                if (siteManager.GetDdnsKind(titleName) != CSiteManager.IP_KIND_RCS_XG)
                {
                    waitProgress = ProgressDialog.show(ActivityMain.this, getString(R.string.dialog_connecting), getString(R.string.dialog_wait), true, false);

                    // GetResultIp blocks, so the query runs off the main thread. Every outcome
                    // reaches deviceConnectResultHandler as -1 or 0.
                    Runnable task = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // 서버에서 IP를 받는다
                                ThreadQueryIp threadQueryIp = new ThreadQueryIp();
                                threadQueryIp.ddnsName = ddnsName;
                                threadQueryIp.ddnsKind = siteManager.GetDdnsKind(titleName);

                                threadQueryIp.start();

                                String ip = threadQueryIp.GetResultIp();
                                // An empty reply or "none" fails. "error" falls back to the stored
                                // last IP. Any other reply is saved as the new last IP and used.
                                if (ip.length() > 0)
                                {
                                    if (ip.equals("none"))
                                    {
                                        deviceConnectResultHandler.sendEmptyMessage(-1);
                                    }
                                    else if (ip.equals("error"))
                                    {
                                        // 질의 오류시에는 저장되어 있는 최종 접속 IP로 접속한다.
                                        String recentIp = siteManager.GetRecentIpAddress(titleName);
                                        // A stored address that is empty or contains "000" is not
                                        // used, and the connection fails.
                                        if (recentIp.length() > 0 && recentIp.contains("000") == false)
                                        {
                                            Bundle conInfo = new Bundle();
                                            conInfo.putString("ip", recentIp);
                                            conInfo.putInt("port", siteManager.GetDefaultPort(titleName));

                                            deviceConnectResultHandler.sendMessage(deviceConnectResultHandler.obtainMessage(0, conInfo));
                                        }
                                        else
                                        {
                                            deviceConnectResultHandler.sendEmptyMessage(-1);
                                        }
                                    }
                                    else
                                    {
                                        siteManager.SetRecentIpAddress(titleName, ip);

                                        Bundle conInfo = new Bundle();
                                        conInfo.putString("ip", ip);
                                        conInfo.putInt("port", siteManager.GetDefaultPort(titleName));

                                        deviceConnectResultHandler.sendMessage(deviceConnectResultHandler.obtainMessage(0, conInfo));
                                    }
                                }
                                else
                                {
                                    deviceConnectResultHandler.sendEmptyMessage(-1);
                                }
                            }
                            catch (Exception e)
                            {
                                deviceConnectResultHandler.sendEmptyMessage(-1);
                            }
                        }
                    };
                    Thread thread = new Thread(task);
                    thread.start();
                }
                else if (CheckSMSPermission())
                {
                    ConnectUsingWCDMA(siteManager.GetDdnsName(titleName));
                }
                // The password dialog closes in both branches, including after a
                // missing-permission prompt.
                alert.dismiss();
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Cancelling the password dialog of a kind-1 VPN site stops the VPN that
                // SecuwayVpnStartThread started.
                if (clickSiteVpnInfo != null && clickSiteVpnInfo.Enable == 1)
                {
                    if (clickSiteVpnInfo.Enable == 1)
                    {
                        SecuwayVpnStopThread vpnThread = new SecuwayVpnStopThread();
                        vpnThread.start();
                    }
                }
                alert.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Modal alert with a single close button; both overloads build the same dialog.
     */
    public void ShowErrorMsg(String message)
    {
        new AlertDialog.Builder(ActivityMain.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message)
                .setCancelable(false)
                .setTitle(R.string.dialog_confirm)
                .setPositiveButton(R.string.dialog_clo, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).show();
    }

    public void ShowErrorMsg(int res)
    {
        String message = getString(res);
        new AlertDialog.Builder(ActivityMain.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message)
                .setCancelable(false)
                .setTitle(R.string.dialog_confirm)
                .setPositiveButton(R.string.dialog_clo, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).show();
    }

    /**
     * Returns 0 when no client is needed, or when the VPN service package is installed and its
     * version name contains the exact string checked. Otherwise it offers to install the APK
     * bundled in assets and returns -1.
     */
    public int CheckVpnClientApp(int vpnKind)
    {
        if (vpnKind == 1)
        {
            try
            {
                PackageInfo appPackage = getPackageManager().getPackageInfo("net.lorvira.SecuwaySSLU.service", 0);
                if (appPackage.versionName.contains("2.0.0.4-200518") == true)
                {
                }
                else
                {
                    // A wrong version goes to the same catch as a missing package, which
                    // getPackageInfo reports by throwing NameNotFoundException.
                    throw new Exception();
                }
            }
            catch (Exception e)
            {
                new AlertDialog.Builder(ActivityMain.this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.install_vpn_client).setCancelable(false).setTitle(R.string.dialog_permission)
                        .setNegativeButton(R.string.dialog_clo, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        }).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try
                                {
                                    // The asset is copied into the app's files directory in 1 KB
                                    // chunks. It is then opened through the FileProvider authority
                                    // so the installer can read it with the granted URI
                                    // permission.
                                    String dstPath = getFilesDir().getAbsolutePath() + "//" + "SSU20Service.apk";
                                    try (InputStream srcInputStream = getResources().getAssets().open("SSU20Service.apk");
                                         FileOutputStream dstOutputStream = new FileOutputStream(dstPath))
                                    {
                                        byte[] buffer = new byte[1024];
                                        int length;
                                        while ((length = srcInputStream.read(buffer)) > 0)
                                        {
                                            dstOutputStream.write(buffer, 0, length);
                                        }
                                    }

                                    File apkFile = new File(dstPath);
                                    Uri apkURI = FileProvider.getUriForFile(getApplicationContext(), "com.talberen.mobileCMSclientMulti.fileprovider", apkFile);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setDataAndType(apkURI, "application/vnd.android.package-archive");

                                    startActivity(intent);
                                }
                                catch (Exception e1)
                                {
                                    new AlertDialog.Builder(ActivityMain.this).setTitle("Error").setMessage("Fail... Try again.")
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setNegativeButton(R.string.dialog_clo, null).show();
                                }
                            }
                        }).show();
                return -1;
            }
        }
        return 0;
    }

    /**
     * Starts the SMS handshake. It opens the progress dialog, creates a handler bound to that
     * dialog's views, and sends the first SMS to phoneNumber, the site's DDNS name. The dialog
     * cannot be cancelled: OK is enabled on failure, and the dialog closes itself on relay
     * success.
     */
    public void ConnectUsingWCDMA(String phoneNumber)
    {
        RELAY_IP = sp.getString("relay_ip", "");

        wLinear = (LinearLayout) View.inflate(ActivityMain.this, R.layout.wcdma_conn_stat, null);

        AlertDialog.Builder wcdmaDialogBuild = new AlertDialog.Builder(ActivityMain.this)
                                                            .setTitle(R.string.dialog_wait)
                                                            .setIcon(android.R.drawable.ic_menu_recent_history)
                                                            .setView(wLinear)
                                                            .setCancelable(false);
        wcdmaDialog = wcdmaDialogBuild.create();
        wcdmaDialog.show();

        relayHandler = new RelayServerResultHandler(); // 매번 새로 생성해야 Update가 된다!!
        destNumber = phoneNumber;
        SendSMS();
    }

    /**
     * Second step, called by the handler after the SMS is sent. It listens for the SMS reply and
     * counts down 120 seconds.
     */
    public void RecvSMS()
    {
        relayHandler.sendEmptyMessage(SMS_RECV_START);

        // Regist receiver
        smsRecvReceiver = new SmsRecvReceiver();
        appContext.registerReceiver(smsRecvReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        // The timer ticks every second from the start. It posts 120, 119 and so on down to 1, then
        // on the 121st tick posts SMS_RECEIVED with SMS_CONN_RES_TIME. The handler cancels the
        // timer and unregisters the receiver on the first SMS_RECEIVED.
        wcdmaTimeOut = 120;
        recvTimer = new Timer();
        recvTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                Message msg = new Message();
                Bundle b = new Bundle();
                if(wcdmaTimeOut > 0)
                {
                    msg.what = SMS_RECEIVING;
                    b.putInt("timeout", wcdmaTimeOut--);
                    msg.setData(b);
                    relayHandler.sendMessage(msg);
                }
                else
                {
                    b.putInt("res", SMS_CONN_RES_TIME);
                    msg.what = SMS_RECEIVED;
                    msg.setData(b);
                    relayHandler.sendMessage(msg);
                }
            }
        }, 0, 1000);
    }
    /**
     * Parses the relay reply. It joins all PDUs of one broadcast into a single body and acts only
     * when the first part comes from destNumber.
     */
    public class SmsRecvReceiver extends BroadcastReceiver
    {
        Message resultMessage = new Message();
        Bundle resultBundle = new Bundle();

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras();           //---get the SMS message passed in---

            if (bundle == null)
            {
                return;
            }
            SmsMessage[] msgs = null;

            // "pdus" is the extra that SMS_RECEIVED broadcasts carry. Missing extras end the call
            // without posting anything.
            Object[] pdus = (Object[]) bundle.get("pdus");
            if (pdus == null)
            {
                return;
            }

            msgs = new SmsMessage[pdus.length];
            String msgBody = "";
            for (int i = 0; i < msgs.length; i++)
            {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);    //---get the message---
                msgBody += msgs[i].getMessageBody();
            }

            // Messages from other senders post nothing, so the countdown keeps running.
            if (msgs[0].getOriginatingAddress().equals(destNumber))
            {
                resultMessage.what = SMS_RECEIVED;

                // For "OK 123456", split gives "OK" and "123456", and connectCode becomes "123456"
                // for ConnectToRelayServer to encrypt.
                if (msgBody.contains("OK ") == true)
                {
                    String[] result = msgBody.split(" ");
                    connectCode = result[1];
                    resultBundle.putInt("res", SMS_CONN_RES_SUCC);
                }
                else if (msgBody.equals("Wrong password"))
                {
                    resultBundle.putInt("res", SMS_CONN_RES_PASS);
                }
                else if (msgBody.equals("Undefined device"))
                {
                    resultBundle.putInt("res", SMS_CONN_RES_DEVI);
                }
                else if (msgBody.equals("Max count"))
                {
                    resultBundle.putInt("res", SMS_CONN_RES_FULL);
                }
                else if (msgBody.equals("No response"))
                {
                    resultBundle.putInt("res", SMS_CONN_RES_SERV);
                }
                else
                {
                    resultBundle.putInt("res", SMS_CONN_RES_ERR);
                }
                resultMessage.setData(resultBundle);
                relayHandler.sendMessage(resultMessage);
            }
        }
    }

    /**
     * Builds the SMS body from a random key of 2 to 14 digits. The password hash and the relay IP
     * each go through SEED128 with that key and are written as hex, followed by the key again as
     * shifted letters.
     */
    public String GetSMSMessage()
    {
        int length = 0;
        String password = "";
        String hexText = "";
        String ciphertext = "";

        SecureRandom rand = new SecureRandom();
        // nextInt(7) gives 0 to 6, so length is an even number from 2 to 14. The key bytes past
        // length stay 0 of the 16.
        length = (rand.nextInt(7) + 1) * 2;

        // Kept on the instance because ConnectToRelayServer later encrypts the connect code with
        // the same round key.
        wcdmaRoundKey = new int[32];
        byte symetricKey[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        for (int i = 0; i < length; i++)
        {
            symetricKey[i] = (byte) (rand.nextInt(9) + '0');
            // Each key byte is an ASCII digit from '0' to '8'. The letter sent is that byte plus
            // 17 plus its position: '3' at position 0 (51) becomes 'D' (68), and '0' at position 1
            // (48) becomes 'B' (66).
            password += (char) (symetricKey[i] + 17 + i);
        }

        // The cipher block has the plaintext's length. A 32-character hex hash gives 16 bytes and
        // therefore 32 hex characters of output.
        byte plaintext[] = DataConverter.HexStringToByteArray(passwdHash);
        byte cipherBlock[] = new byte[plaintext.length];

        SEED128.SeedRoundKey(wcdmaRoundKey, symetricKey);
        SEED128.SeedEncrypt(plaintext, wcdmaRoundKey, cipherBlock);

        for (int j = 0; j < plaintext.length; j++)
        {
            hexText += String.format("%02X", cipherBlock[j]);
        }
        ciphertext += hexText;

        // The same buffer is zeroed and reused for the relay address, so bytes past the address
        // parts stay 0.
        Arrays.fill(plaintext, (byte) 0);

        String[] address = RELAY_IP.split("\\.");

        for (int i = 0; i < address.length; i++)
        {
            plaintext[i] = (byte) Integer.parseInt(address[i]);
        }

        hexText = "";
        SEED128.SeedEncrypt(plaintext, wcdmaRoundKey, cipherBlock);
        for (int j = 0; j < plaintext.length; j++)
        {
            hexText += String.format("%02X", cipherBlock[j]);
        }
        ciphertext += hexText;

        // The final order is the hash block in hex, the address block in hex, then the key
        // letters. With 16-byte blocks that makes 64 hex characters plus 2 to 14 letters.
        ciphertext += password;
        return ciphertext;
    }

    /**
     * First step. It posts SEND_START and sends the body with a sent-status PendingIntent whose
     * broadcast reaches SmsSendReceiver. SMS_SENDING then ticks every second until the handler
     * cancels sendTimer on SMS_SENT.
     */
    public void SendSMS()
    {
        relayHandler.sendEmptyMessage(SMS_SEND_START);
        String message = GetSMSMessage();

        String SENT = "SMS_SENT_ACTION";
        // The broadcast intent matches the "SMS_SENT_ACTION" filter registered just below.
        PendingIntent sentPI = PendingIntent.getBroadcast(appContext, 0, new Intent(SENT), 0);

        // Register Receiver
        smsSendReceiver = new SmsSendReceiver();
        appContext.registerReceiver(smsSendReceiver, new IntentFilter(SENT));

        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(destNumber, null, message, sentPI, null);

        sendTimer = new Timer();
        sendTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                relayHandler.sendEmptyMessage(SMS_SENDING);
            }
        }, 0, 1000);
    }

    /**
     * Turns the send result into SMS_SENT: RESULT_OK gives res true, and any other result code
     * gives false.
     */
    public class SmsSendReceiver extends BroadcastReceiver
    {
        Message resultMessage = new Message();
        Bundle resultBundle = new Bundle();

        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (getResultCode())
            {
                case Activity.RESULT_OK:
                    resultBundle.putBoolean("res", true);
                    resultMessage.what = SMS_SENT;
                    resultMessage.setData(resultBundle);
                    relayHandler.sendMessage(resultMessage);
                    break;

                default:
                    // Send Error Send
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    b.putBoolean("res", false);
                    msg.what = SMS_SENT;
                    msg.setData(b);
                    relayHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Runs on the main thread and drives the progress dialog. Each START message moves the cyan
     * highlight to the next row and turns the previous row white. Each final message either starts
     * the next step (RecvSMS, ConnectToRelayServer) or shows the failure text and enables OK.
     */
    public  class RelayServerResultHandler extends Handler
    {
        TextView tvWcdmaSendSms;
        TextView tvWcdmaSendSmsPro;
        TextView tvWcdmaSendSmsRes;

        TextView tvWcdmaRecvSms;
        TextView tvWcdmaRecvSmsPro;
        TextView tvWcdmaRecvSmsRes;

        TextView tvWcdmaRelayConn;
        TextView tvWcdmaRelayConnPro;
        TextView tvWcdmaRelayConnRes;

        TextView tvWcdmaResult;

        Button btWcdmaOs;

        /**
         * Looks up its views in the current wLinear, so each new dialog needs a new handler.
         */
        RelayServerResultHandler()
        {
            tvWcdmaSendSms = (TextView) wLinear.findViewById(R.id.tv_wcdma_send_sms);
            tvWcdmaSendSmsPro = (TextView) wLinear.findViewById(R.id.tv_wcdma_send_sms_pro);
            tvWcdmaSendSmsRes = (TextView) wLinear.findViewById(R.id.tv_wcdma_send_sms_res);

            tvWcdmaRecvSms = (TextView) wLinear.findViewById(R.id.tv_wcdma_recv_sms);
            tvWcdmaRecvSmsPro = (TextView) wLinear.findViewById(R.id.tv_wcdma_recv_sms_pro);
            tvWcdmaRecvSmsRes = (TextView) wLinear.findViewById(R.id.tv_wcdma_recv_sms_res);

            tvWcdmaRelayConn = (TextView) wLinear.findViewById(R.id.tv_relay_conn);
            tvWcdmaRelayConnPro = (TextView) wLinear.findViewById(R.id.tv_relay_conn_pro);
            tvWcdmaRelayConnRes = (TextView) wLinear.findViewById(R.id.tv_relay_conn_res);

            tvWcdmaResult = (TextView) wLinear.findViewById(R.id.tv_wcdma_result);

            btWcdmaOs = (Button) wLinear.findViewById(R.id.bt_wcdma_ok );
            btWcdmaOs.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    wcdmaDialog.dismiss();
                }
            });

        }
        @Override
        public void handleMessage(Message msg)
        {
            Bundle b;
            String pro;

            switch (msg.what)
            {
                case SMS_SEND_START: // WCDMA 연결 시작 Color를 추가한다.
                    tvWcdmaSendSms.setTextColor(Color.CYAN);
                    tvWcdmaSendSmsPro.setTextColor(Color.CYAN);
                    break;

                case SMS_SENDING: // SMS 전송 상태
                    pro = tvWcdmaSendSmsPro.getText().toString();
                    // A five-character bar resets to one '>', so the bar cycles through lengths 1
                    // to 5. The first tick appends to whatever text the layout starts with.
                    if(pro.length() == 5)
                    {
                        tvWcdmaSendSmsPro.setText(">");
                    }
                    else
                    {
                        pro += ">";
                        tvWcdmaSendSmsPro.setText(pro);
                    }
                    break;

                case SMS_SENT:
                    b = msg.getData();
                    // The tick timer stops and the send receiver is unregistered on both success
                    // and failure.
                    sendTimer.cancel();
                    appContext.unregisterReceiver(smsSendReceiver);

                    if(b.getBoolean("res"))
                    {
                        tvWcdmaSendSmsRes.setTextColor(Color.GREEN);
                        tvWcdmaSendSmsRes.setText(R.string.wcdma_sms_succ);

                        RecvSMS();
                    }
                    else
                    {
                        tvWcdmaSendSmsRes.setText(R.string.wcdma_sms_fail);
                        tvWcdmaSendSmsRes.setTextColor(Color.RED);

                        tvWcdmaResult.setText(R.string.wcdma_send_sms_fail);

                        btWcdmaOs.setEnabled(true);
                    }
                    break;

                case SMS_RECV_START:     // SMS 수신 시작
                    tvWcdmaSendSms.setTextColor(Color.WHITE);
                    tvWcdmaSendSmsPro.setTextColor(Color.WHITE);

                    tvWcdmaRecvSms.setTextColor(Color.CYAN);
                    tvWcdmaRecvSmsPro.setTextColor(Color.CYAN);
                    break;

                case SMS_RECEIVING: // SMS 수신 대기 시간
                    b = msg.getData();
                    tvWcdmaRecvSmsPro.setText(b.getInt("timeout") + " s");
                    break;

                case SMS_RECEIVED: // SMS 수신 종료
                    // Both the reply and the timeout end here, so the countdown stops and the
                    // receiver is unregistered.
                    recvTimer.cancel();
                    appContext.unregisterReceiver(smsRecvReceiver);
                    b = msg.getData();

                    switch(b.getInt("res"))
                    {
                        case SMS_CONN_RES_SUCC: // 성공
                            tvWcdmaRecvSmsRes.setTextColor(Color.GREEN);
                            tvWcdmaRecvSmsRes.setText(R.string.wcdma_sms_succ);
                            ConnectToRelayServer();
                            break;

                        // There is no break, so after showing "0 s" and the SMS-failure line, the
                        // timeout also runs the default branch. The inner switch has no TIME case,
                        // so the result line keeps the SMS-failure text.
                        case SMS_CONN_RES_TIME : // 수신 시간 초과
                            tvWcdmaRecvSmsPro.setText("0 s");
                            tvWcdmaResult.setText(R.string.wcdma_send_sms_fail);

                        default: // 이외에는 Error
                            tvWcdmaRecvSmsRes.setText(R.string.wcdma_sms_fail);
                            tvWcdmaRecvSmsRes.setTextColor(Color.RED);

                            btWcdmaOs.setEnabled(true);
                            switch(b.getInt("res"))
                            {
                                case SMS_CONN_RES_PASS:
                                    tvWcdmaResult.setText(R.string.msg_connect_wrongpw);
                                    break;

                                case SMS_CONN_RES_DEVI:
                                    tvWcdmaResult.setText(R.string.msg_connect_notreg);
                                    break;

                                case SMS_CONN_RES_FULL:
                                    tvWcdmaResult.setText(R.string.msg_connect_max);
                                    break;

                                case SMS_CONN_RES_SERV:
                                    tvWcdmaResult.setText(R.string.msg_connect_relay_serv);
                                    break;

                                case SMS_CONN_RES_ERR:
                                    tvWcdmaResult.setText(R.string.msg_wrongsite);
                                    break;
                            }
                            break;
                    }
                    break;

                case RELAY_SERVER_CONN_START: // Relay 서버 연결
                    tvWcdmaRecvSms.setTextColor(Color.WHITE);
                    tvWcdmaRecvSmsPro.setTextColor(Color.WHITE);

                    tvWcdmaRelayConn.setTextColor(Color.CYAN);
                    tvWcdmaRelayConnPro.setTextColor(Color.CYAN);
                    break;

                case RELAY_SERVER_CONNECTING:
                    pro = tvWcdmaRelayConnPro.getText().toString();
                    if(pro.length() == 5)
                    {
                        tvWcdmaRelayConnPro.setText(">");
                    }
                    else
                    {
                        pro += ">";
                        tvWcdmaRelayConnPro.setText(pro);
                    }
                    break;

                // Ends the relay ticking. ConnectToRelayServer posts this with res false when
                // CThreadComm cannot be created; on success the dialog closes.
                case RELAY_SERVER_CONNECTED:
                    b = msg.getData();
                    connTimer.cancel();

                    if(b.getBoolean("res"))
                    {
                        tvWcdmaRelayConnRes.setTextColor(Color.GREEN);
                        tvWcdmaRelayConnRes.setText(R.string.wcdma_sms_succ);
                        wcdmaDialog.dismiss();
                    }
                    else
                    {
                        tvWcdmaRelayConnRes.setText(R.string.wcdma_sms_fail);
                        tvWcdmaRelayConnRes.setTextColor(Color.RED);
                        tvWcdmaResult.setText(R.string.wcdma_relay_conn_fail);
                        btWcdmaOs.setEnabled(true);
                    }
                    break;
            }
        }
    }

    /**
     * Third step. It ticks RELAY_SERVER_CONNECTING every second and opens CThreadComm to the relay
     * server with a 40-byte first packet.
     */
    public void ConnectToRelayServer()
    {
        relayHandler.sendEmptyMessage(RELAY_SERVER_CONN_START);
        connTimer = new Timer();
        connTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                relayHandler.sendEmptyMessage(RELAY_SERVER_CONNECTING);
            }
        }, 0, 1000);

        // The connect code from the SMS reply goes through SEED128 with the round key that
        // GetSMSMessage built, so GetSMSMessage must run first in the same handshake.
        byte connCode[] = connectCode.getBytes();
        byte encCode[] = new byte[connCode.length];

        SEED128.SeedEncrypt(connCode, wcdmaRoundKey, encCode);
        String encCodeHex = "";
        String hexText;

        for (int j = 0; j < encCode.length; j++)
        {
            hexText = String.format("%02X", encCode[j]);
            encCodeHex += hexText;
        }

        // Packet layout: the int 1 in bytes 0 to 3, then the hex of the encrypted code from byte
        // 4. A 16-byte code yields 32 hex characters ending at byte 35, and the remaining bytes
        // are 0.
        byte bData[] = new byte[40];

        System.arraycopy(DataConverter.IntToByte(1), 0, bData, 0, 4);
        System.arraycopy(encCodeHex.getBytes(), 0, bData, 4, encCodeHex.length());

        try
        {
            commThread = new CThreadComm(RELAY_IP, RELAY_SERVER_PORT, bData);
            commThread.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putBoolean("res", false);
            msg.what = RELAY_SERVER_CONNECTED;
            msg.setData(b);
            relayHandler.sendMessage(msg);
        }
    }

    /**
     * Counts the missing SMS permissions. If any is missing, it shows a dialog and returns false.
     * The dialog offers app settings, which then exits the process, or a permission request
     * answered in onRequestPermissionsResult.
     */
    private boolean CheckSMSPermission()
    {
        permissionCount = 0;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_DENIED)
        {
            permissionCount++;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_DENIED)
        {
            permissionCount++;
        }
        if (permissionCount > 0)
        {
            new AlertDialog.Builder(ActivityMain.this).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.msg_sms_permission).setCancelable(false)
                    .setTitle(R.string.dialog_permission).setNegativeButton(R.string.dialog_appSetting, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.talberen.mobileCMSclientMulti")));
                            finishAffinity();
                            System.runFinalization();
                            System.exit(0);
                        }
                    }).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // permissionCount, 1 or 2 here, also serves as the request code; the
                            // result callback does not read it.
                            ActivityCompat.requestPermissions(ActivityMain.this, new String[] { Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS }, permissionCount);
                        }
                    }).show();
            return false;
        }
        return true;
    }

    /**
     * Same pattern for storage plus the phone permission, which is READ_PHONE_NUMBERS from Android
     * R onward and READ_PHONE_STATE before that.
     */
    public boolean CheckDefaultPermission()
    {
        permissionCount = 0;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
        {
            permissionCount++;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_DENIED)
            {
                permissionCount++;
            }
        }
        else
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
            {
                permissionCount++;
            }
        }
        if (permissionCount > 0)
        {
            new AlertDialog.Builder(ActivityMain.this).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.grant_permission).setCancelable(false)
                    .setTitle(R.string.dialog_permission).setNegativeButton(R.string.dialog_appSetting, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.talberen.mobileCMSclientMulti")));
                            finishAffinity();
                            System.runFinalization();
                            System.exit(0);
                        }
                    }).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                            {
                                ActivityCompat.requestPermissions(ActivityMain.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_NUMBERS }, permissionCount);
                            }
                            else
                            {
                                ActivityCompat.requestPermissions(ActivityMain.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE }, permissionCount);
                            }
                        }
                    }).show();
            return false;
        }
        return true;
    }

    /**
     * A denied storage or phone permission ends the whole process. A denied SMS permission only
     * shows a toast and returns. If nothing was denied and the first requested permission is an
     * SMS one, the SMS connection starts for the current titleName.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < grantResults.length; i++)
        {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED)
            {
                if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) == false &&
                        permissions[i].equals(Manifest.permission.READ_PHONE_STATE) == false &&
                        permissions[i].equals(Manifest.permission.READ_PHONE_NUMBERS) == false)
                {
                    Toast.makeText(this, R.string.msg_sms_permission, Toast.LENGTH_SHORT).show();
                    return;
                }
                else
                {
                    finishAffinity();
                    System.runFinalization();
                    System.exit(0);
                }
            }
        }

        if(permissions.length> 0 && (permissions[0].equals(Manifest.permission.SEND_SMS) || permissions[0].equals(Manifest.permission.RECEIVE_SMS)))
        {
            ConnectUsingWCDMA(siteManager.GetDdnsName(titleName));
        }
    }

    public void SetC2DMID(String newC2DMID)
    {
        ActivityMain.newC2DMID = newC2DMID;
    }

    /**
     * Uploads the chosen sites in one PUT packet and shows the returned code. It then polls every
     * 2 seconds for the fetch count until deliveryExitFlag turns true, and finishes by sending
     * END.
     */
    class SiteInfoSendThread extends Thread
    {
        @Override
        public void run()
        {
            CClientSocket threadSocket = null;
            try
            {
                threadSocket = new CClientSocket(null);

                siteInfoDeliveryHandler.sendEmptyMessage(DELIVERY_SENDER_START);
                // Two-second socket timeout for the connect and for each read.
                threadSocket.SetSocketTimeout(2 * 1000);

                if (threadSocket.Connection(DDNS_IP, SITE_DELIVERY_PORT) == false)
                {
                    siteInfoDeliveryHandler.sendEmptyMessage(DELIVERY_CONNECT_ERROR);
                    return;
                }
                // Cleared only after the connection succeeds. Dismissing the code dialog, or
                // onPause, sets it again and ends the loop.
                deliveryExitFlag = false;
                // The whole packet must fit in 16 KB: the header, the site text, and a 4-byte
                // length plus text per site. Otherwise arraycopy throws and the catch reports a
                // connect error.
                byte sendBuf[] = new byte[16384];
                byte sizeBuf[] = new byte[4];

                // 헤더: 명령(0), 전체 길이(4), 사이트 정보 길이(12), 데이터(16)
                System.arraycopy(cmd_delivery_put.getBytes(), 0, sendBuf, 0, 3);

                String siteInfo;
                byte siteInfoBytes[];
                int nSiteSize;

                siteInfo = GetSendSiteInfo();
                Log.d(TAG, siteInfo);
                siteInfoBytes = siteInfo.getBytes();
                nSiteSize = siteInfoBytes.length;

                System.arraycopy(DataConverter.IntToByte(nSiteSize), 0, sendBuf, 12, 4);

                System.arraycopy(siteInfoBytes, 0, sendBuf, 16, nSiteSize);
                // Running write offset. With 40 bytes of site text it starts at 56; a 100-byte
                // camera block moves it to 160.
                int nAllSiteBytes = 16 + nSiteSize;

                String cameraInfo;
                byte cameraInfoBytes[];

                for (String name : deliveryNames)
                {
                    cameraInfo = GetSendCameraInfo(name);
                    cameraInfoBytes = cameraInfo.getBytes();

                    Log.d(TAG + " " + nAllSiteBytes, cameraInfo);

                    System.arraycopy(DataConverter.IntToByte(cameraInfoBytes.length), 0, sendBuf, nAllSiteBytes, 4);
                    nAllSiteBytes += 4;
                    System.arraycopy(cameraInfoBytes, 0, sendBuf, nAllSiteBytes, cameraInfoBytes.length);
                    nAllSiteBytes += cameraInfoBytes.length;
                }

                // The length field excludes the first 12 bytes, so 160 bytes written gives 148.
                // SiteInfoReceiveThread reads a payload laid out like this buffer from byte 12
                // onward.
                System.arraycopy(DataConverter.IntToByte(nAllSiteBytes - 12), 0, sendBuf, 4, 4);
                threadSocket.WriteDataLen(sendBuf, nAllSiteBytes);
                byte dataBuf[] = new byte[12];

                if (threadSocket.ReadDataLen(dataBuf, 12) > 0)
                {
                    // The reply carries the code in bytes 4 to 9.
                    String deliverCode = new String(dataBuf, 4, 6);

                    if (deliverCode.length() == 6)
                    {
                        ShowDeliveryCode(deliverCode);
                    }
                    byte readBuf[] = new byte[12];
                    System.arraycopy(cmd_delivery_getlen.getBytes(), 0, readBuf, 0, 3);
                    // readBuf is both the request and the reply buffer; the count sits in bytes 4
                    // to 7 of each reply.
                    while (deliveryExitFlag == false)
                    {
                        threadSocket.WriteDataLen(readBuf, 12);
                        if (threadSocket.ReadDataLen(readBuf, 12) > 0)
                        {
                            System.arraycopy(readBuf, 4, sizeBuf, 0, sizeBuf.length);
                            ShowDeliveryGetCount(DataConverter.Byte4ToInt(sizeBuf));
                        }
                        else
                        {
                            siteInfoDeliveryHandler.sendEmptyMessage(DELIVERY_NETWORK_ERROR);
                            threadSocket.DisConnect();
                            return;
                        }
                        Thread.sleep(2000);
                    }
                    System.arraycopy(cmd_delivery_end.getBytes(), 0, readBuf, 0, 3);
                    threadSocket.WriteDataLen(readBuf, 12);
                }
                else
                {
                    siteInfoDeliveryHandler.sendEmptyMessage(DELIVERY_NETWORK_ERROR);
                    threadSocket.DisConnect();
                    return;
                }
                threadSocket.DisConnect();
            }
            catch (Exception e)
            {
                siteInfoDeliveryHandler.sendEmptyMessage(DELIVERY_CONNECT_ERROR);
                if (threadSocket != null)
                {
                    threadSocket.DisConnect();
                }
            }
        }

        /**
         * Site text: the count and a backslash, then for each site its name, DDNS name, kind, port
         * and CCTV flag, separated by spaces and ended by a backslash. Spaces in names become '|'.
         * Two sites give, for example, 2\My|Home host1 1 80 1\Shop host2 0 8000 0\. The receiver
         * accepts only records of exactly 5 fields.
         */
        public String GetSendSiteInfo()
        {
            int nSize = deliveryNames.size();
            String siteInfo = String.valueOf(nSize) + "\\";

            for (String name : deliveryNames)
            {
                siteInfo += name.replace(' ', '|') + " ";
                siteInfo += siteManager.GetDdnsName(name) + " ";
                siteInfo += siteManager.GetDdnsKind(name) + " ";
                siteInfo += siteManager.GetDefaultPort(name) + " ";
                if (siteManager.GetCCTVFlag(name) == true)
                {
                    siteInfo += "1" + "\\";
                }
                else
                {
                    siteInfo += "0" + "\\";
                }
            }
            return siteInfo;
        }

        /**
         * Camera text for one site: the count of enabled groups and a backslash, then 18
         * space-separated fields per enabled group, ended by a backslash. The fields are index,
         * name with '|' for spaces, server kind, IP kind, address, password, and three values for
         * each of 4 channels. Disabled or missing groups are skipped and not counted.
         */
        public String GetSendCameraInfo(String name)
        {
            CCameraInfomation cameraInfo;

            String cameraTableName = siteManager.GetCameraTableName(name);
            String cameraInfoString = "";
            int nCount = 0;
            for (int i = 0; i < CSiteManager.CCTV_MAX_GROUP; i++)
            {
                cameraInfo = siteManager.GetCameraGroupInfo(cameraTableName, i);

                if (cameraInfo != null && cameraInfo.GetEnableFlag() > 0)
                {
                    cameraInfoString += String.valueOf(cameraInfo.GetIndex()) + " ";
                    cameraInfoString += cameraInfo.GetGroupName().replace(' ', '|') + " ";
                    cameraInfoString += String.valueOf(cameraInfo.GetServerKind()) + " ";
                    cameraInfoString += String.valueOf(cameraInfo.GetIpKind()) + " ";

                    cameraInfoString += cameraInfo.GetIpAddress() + " ";
                    cameraInfoString += cameraInfo.GetPasswd() + " ";

                    // j runs 0 to 3 with three values each and no trailing space after the last,
                    // so split(" ") on the receiving side yields exactly 18 fields.
                    for (int j = 0; j < 4; j++)
                    {
                        cameraInfoString += String.valueOf(cameraInfo.GetViewCh(j)) + " ";
                        cameraInfoString += String.valueOf(cameraInfo.GetVideoPortNum(j)) + " ";
                        cameraInfoString += String.valueOf(cameraInfo.GetPtzPort(j));

                        if (j != 3)
                        {
                            cameraInfoString += " ";
                        }
                    }
                    cameraInfoString += "\\";

                    nCount += 1;
                }
            }

            // 검색한 카메라 정보 개수를 앞에 넣어준다
            cameraInfoString = String.valueOf(nCount) + "\\" + cameraInfoString;
            return cameraInfoString;
        }

        /**
         * Both helpers post to the main-thread handler, because dialogs may only be changed on
         * that thread.
         */
        private void ShowDeliveryCode(String code)
        {
            Message msg = new Message();
            Bundle b = new Bundle();

            msg.what = DELIVERY_SENDER_SHOW_CODE;
            b.putString("code", code);
            msg.setData(b);
            siteInfoDeliveryHandler.sendMessage(msg);
        }

        private void ShowDeliveryGetCount(int deliveryGetCount)
        {
            Message msg = new Message();
            Bundle b = new Bundle();

            msg.what = DELIVERY_SENDER_SHOW_GET_COUNT;
            b.putInt("count", deliveryGetCount);
            msg.setData(b);
            siteInfoDeliveryHandler.sendMessage(msg);
        }
    }

    /**
     * Downloads sites by code. It sends GET with the code, reads the payload size and then the
     * payload, and adds each new site and its camera groups to siteManager. The site list is
     * rebuilt after the exchange unless the connect itself failed.
     */
    class SiteInfoReceiveThread extends Thread
    {
        String inputCode;

        public SiteInfoReceiveThread(String inputCode)
        {
            this.inputCode = inputCode;
        }

        @Override
        public void run()
        {
            CClientSocket threadSocket = null;
            try
            {
                threadSocket = new CClientSocket(null);

                siteInfoDeliveryHandler.sendEmptyMessage(DELIVERY_SENDER_START);
                threadSocket.SetSocketTimeout(2 * 1000);

                if (threadSocket.Connection(DDNS_IP, SITE_DELIVERY_PORT) == false)
                {
                    siteInfoDeliveryHandler.sendEmptyMessage(DELIVERY_CONNECT_ERROR);
                    return;
                }
                byte headerBuf[] = new byte[12];
                System.arraycopy(cmd_delivery_get.getBytes(), 0, headerBuf, 0, 3);
                // The code occupies bytes 4 to 9 of the 12-byte header, the same place the upload
                // reply puts it.
                System.arraycopy(inputCode.getBytes(), 0, headerBuf, 4, inputCode.length());
                threadSocket.WriteDataLen(headerBuf, 12);

                if (threadSocket.ReadDataLen(headerBuf, 12) > 0)
                {
                    byte sizeBuf[] = new byte[4];
                    System.arraycopy(headerBuf, 4, sizeBuf, 0, 4);
                    int nDataSize = DataConverter.Byte4ToInt(sizeBuf);

                    // A size of 0 means the server holds no upload for that code.
                    if (nDataSize == 0)
                    {
                        siteInfoDeliveryHandler.sendEmptyMessage(DELIVERY_RECVER_NONE_CODE);
                    }
                    else
                    {
                        siteInfoDeliveryHandler.sendEmptyMessage(DELIVERY_RECVER_START);

                        byte dataBuf[] = new byte[nDataSize];
                        // Anything short of the full size counts as a network error, and nothing
                        // is stored.
                        if (threadSocket.ReadDataLen(dataBuf, nDataSize) == nDataSize)
                        {
                            // 사이트 정보 블록
                            System.arraycopy(dataBuf, 0, sizeBuf, 0, 4);
                            int nSiteSize = DataConverter.Byte4ToInt(sizeBuf);
                            // Layout: a 4-byte site-text length, the site text, then for each site
                            // a 4-byte length and its camera text. nPos walks through the camera
                            // blocks.
                            String siteInfo = new String(dataBuf, 4, nSiteSize);
                            int nPos = nSiteSize + 4;

                            String[] siteItems = siteInfo.split("\\\\");
                            int nSiteCount = Integer.parseInt(siteItems[0]);
                            ArrayList<String> siteNames = new ArrayList<String>();

                            // siteNames keeps one entry per site position. It is null where the
                            // record is malformed or the name already exists, so camera block i
                            // still lines up with site i and is skipped when that entry is null.
                            for (int i = 1; i < nSiteCount + 1; i++)
                            {
                                String[] siteFields = siteItems[i].split(" ");
                                String siteName = null;
                                if (siteFields.length == 5)
                                {
                                    siteName = siteFields[0].replace('|', ' ');
                                    if (siteManager.AddNewSite(siteName, siteFields[1], Integer.parseInt(siteFields[2]),
                                            Integer.parseInt(siteFields[3]), Integer.parseInt(siteFields[4])) == false)
                                    {
                                        // a site of that name is already here: keep its cameras
                                        siteName = null;
                                    }
                                }
                                siteNames.add(siteName);
                            }

                            // 사이트별 카메라 정보 블록
                            for (int i = 0; i < nSiteCount; i++)
                            {
                                System.arraycopy(dataBuf, nPos, sizeBuf, 0, 4);
                                nPos += 4;
                                int nCameraSize = DataConverter.Byte4ToInt(sizeBuf);
                                String cameraInfoString = new String(dataBuf, nPos, nCameraSize);
                                nPos += nCameraSize;

                                String[] cameraItems = cameraInfoString.split("\\\\");
                                int nCameraCount = Integer.parseInt(cameraItems[0]);

                                for (int j = 1; j < nCameraCount + 1; j++)
                                {
                                    String[] cameraFields = cameraItems[j].split(" ");
                                    // Only rows of exactly 18 fields, for a site added in this
                                    // download, are stored. For those rows nField ends at 18.
                                    if (cameraFields.length == 18 && siteNames.get(i) != null)
                                    {
                                        CCameraInfomation cameraInfo = new CCameraInfomation();
                                        cameraInfo.SetEnableFlag(true);
                                        cameraInfo.SetIndex(Integer.parseInt(cameraFields[0]));
                                        cameraInfo.SetGroupName(cameraFields[1].replace('|', ' '));
                                        cameraInfo.SetServerKind(Integer.parseInt(cameraFields[2]));
                                        cameraInfo.SetIpKind(Integer.parseInt(cameraFields[3]));
                                        cameraInfo.SetIpAddress(cameraFields[4]);
                                        cameraInfo.SetPasswd(cameraFields[5]);

                                        int nField = 6;
                                        for (int k = 0; k < 4; k++)
                                        {
                                            cameraInfo.SetViewCh(k, Integer.parseInt(cameraFields[nField++]));
                                            cameraInfo.SetVideoPortNum(k, Integer.parseInt(cameraFields[nField++]));
                                            cameraInfo.SetPtzPort(k, Integer.parseInt(cameraFields[nField++]));
                                        }
                                        siteManager.SetCameraGroupInfo(siteManager.GetCameraTableName(siteNames.get(i)), cameraInfo);
                                    }
                                }
                            }
                            siteInfoDeliveryHandler.sendEmptyMessage(DELIVERY_SUCCESS);
                        }
                        else
                        {
                            siteInfoDeliveryHandler.sendEmptyMessage(DELIVERY_NETWORK_ERROR);
                        }
                    }
                }
                else
                {
                    siteInfoDeliveryHandler.sendEmptyMessage(DELIVERY_NETWORK_ERROR);
                }
                threadSocket.DisConnect();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                siteInfoDeliveryHandler.sendEmptyMessage(DELIVERY_ERROR);
                if (threadSocket != null)
                {
                    threadSocket.DisConnect();
                }
            }
            refreshSiteList.sendEmptyMessage(0);
        }
    }

    /**
     * Main-thread side of both delivery threads: it shows, replaces and closes deliveryProgress,
     * and reports errors and success.
     */
    Handler siteInfoDeliveryHandler = new Handler()
    {
        // Clears the reference even when no dialog was shown, so later null checks see no dialog.
        void DissmissProgress()
        {
            if (deliveryProgress != null)
            {
                deliveryProgress.dismiss();
            }
            deliveryProgress = null;
        }
        @Override
        public void handleMessage(Message msg)
        {
            Bundle b = msg.getData();
            switch (msg.what)
            {
                case DELIVERY_CONNECT_ERROR:
                    DissmissProgress();
                    ShowErrorMsg(R.string.connect_error);
                    break;

                case DELIVERY_NETWORK_ERROR:
                    DissmissProgress();
                    ShowErrorMsg(R.string.network_error);
                    break;

                case DELIVERY_SENDER_START:
                    DissmissProgress();
                    deliveryProgress = ProgressDialog.show(ActivityMain.this, getString(R.string.dialog_reging), getString(R.string.dialog_wait), true, false);
                    break;

                case DELIVERY_RECVER_START:
                    DissmissProgress();
                    deliveryProgress = ProgressDialog.show(ActivityMain.this, getString(R.string.dialog_downloading), getString(R.string.dialog_wait), true, false);
                    break;

                case DELIVERY_RECVER_NONE_CODE:
                    DissmissProgress();
                    ShowErrorMsg(R.string.msg_none_code);
                    break;

                case DELIVERY_SENDER_SHOW_CODE:
                    // The progress dialog becomes cancelable and shows the code as its title.
                    // Dismissing it sets deliveryExitFlag, which ends the polling loop.
                    if (deliveryProgress != null)
                    {
                        deliveryProgress.setCancelable(true);
                        deliveryProgress.setTitle(b.getString("code"));
                        deliveryProgress.setOnDismissListener(new  DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                deliveryExitFlag = true;
                            }
                        });
                    }
                    break;

                case DELIVERY_SENDER_SHOW_GET_COUNT:
                    if (deliveryProgress != null)
                    {
                        deliveryProgress.setMessage(getString(R.string.msg_inputcode) + " - " + String.valueOf(b.getInt("count")));
                    }
                    break;

                case DELIVERY_ERROR:
                    DissmissProgress();
                    ShowErrorMsg("Error");
                    break;

                case DELIVERY_SUCCESS:
                    DissmissProgress();

                    // 검색용 서비스에 푸쉬 알람용 정보를 등록한다
                    GlobalApplication.SendAlarmSiteList();
                    Toast.makeText(ActivityMain.this, R.string.msg_succ, Toast.LENGTH_SHORT).show();
                    break;

                case DELIVERY_FAIL:
                    DissmissProgress();
                    Toast.makeText(ActivityMain.this, R.string.msg_fail, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * siteDeliveryMode is toggled by menu item 3 and cleared in onPause. deliveryExitFlag is true
     * whenever no upload loop should keep running.
     */
    boolean siteDeliveryMode = false;
    boolean deliveryExitFlag = true;
    /**
     * Main-thread receiver of CThreadComm results for the current site. It first closes any
     * waitProgress, and some outcomes then open a new one. Error outcomes interrupt commThread;
     * CONNECT_ERR and THREAD_INTERRUBTED also stop a kind-1 VPN.
     */
    public class ConnectResultHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (waitProgress != null)
            {
                waitProgress.dismiss();
                waitProgress = null;
            }
            switch (msg.what)
            {
                // 29 is posted by the CONNECT_OK worker below.
                case 29:
                    commThread.interrupt();
                    ShowErrorMsg(R.string.msg_connect_db_error);
                    break;

                case CThreadComm.NOT_REGISTERED:
                    commThread.interrupt();
                    ShowErrorMsg(R.string.msg_connect_notreg);
                    break;

                case CThreadComm.GET_DB_SUCCESS:
                    siteManager.SetHashData(titleName, newdbHash);

                    new AlertDialog.Builder(ActivityMain.this).setMessage(R.string.get_db_success)
                            .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                }).show();
                    break;

                // Shows a non-cancelable progress dialog that the next message handled here
                // dismisses.
                case CThreadComm.DB_CHANGED:
                    waitProgress = ProgressDialog.show(ActivityMain.this, getString(R.string.dialog_changedb), getString(R.string.msg_connect_changedb), true, false);
                    commThread.interrupt();
                    break;

                case CThreadComm.GET_DB_FAIL:
                    commThread.interrupt();
                    new AlertDialog.Builder(ActivityMain.this).setMessage(R.string.get_db_fail)
                            .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                }).show();
                    break;

                // With rsdLiveViewerFlag set, the database load is skipped and 26 is posted at
                // once. Otherwise CTopInfomation is built off the main thread, then 26 or 29 is
                // posted.
                case CThreadComm.CONNECT_OK:
                    waitProgress = ProgressDialog.show(ActivityMain.this, getString(R.string.dialog_set_display), getString(R.string.dialog_wait), true, false);
                    Log.d(TAG + "  CThreadComm.CONNECT_OK", CThreadComm.rsdLiveViewerFlag + " ");

                    if (CThreadComm.rsdLiveViewerFlag)
                    {
                        conHandler.sendEmptyMessage(26);
                        return;
                    }
                    Runnable task = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            topInfo = new CTopInfomation(dbFileName, cameraTableName);
                            if (topInfo == null)
                            {
                                conHandler.sendEmptyMessage(29);
                            }
                            else
                            {
                                conHandler.sendEmptyMessage(26);
                            }
                        }
                    };
                    Thread thread = new Thread(task);
                    thread.start();
                    break;

                // 28 continues into 26, so both open the site tab screen with titleName and its
                // CCTV flag.
                case 28:
                    msg.getData().getString("STEP");
                    // 다음 화면으로 계속 진행
                case 26:
                    Intent nextIntent = new Intent(ActivityMain.this, ActivitySiteListTab.class);
                    nextIntent.putExtra("titleName", titleName);
                    nextIntent.putExtra("cctv_flag", siteManager.GetCCTVFlag(titleName));
                    startActivity(nextIntent);
                    break;

                case CThreadComm.MAX_CONNECTION:
                    commThread.interrupt();
                    ShowErrorMsg(R.string.msg_connect_max);
                    break;

                case CThreadComm.WRONG_PASSWD:
                    commThread.interrupt();
                    ShowErrorMsg(R.string.msg_connect_wrongpw);
                    break;

                case CThreadComm.CONNECT_ERR:
                    if (clickSiteVpnInfo != null && clickSiteVpnInfo.Enable == 1)
                    {
                        Log.d(TAG, " CThreadComm.THREAD_INTERRUBTED");
                        SecuwayVpnStopThread vpnThread = new SecuwayVpnStopThread();
                        vpnThread.start();
                    }
                    ShowErrorMsg(getResources().getString(R.string.connect_error));
                    break;

                case CThreadComm.THREAD_INTERRUBTED:
                    if (clickSiteVpnInfo != null && clickSiteVpnInfo.Enable == 1)
                    {
                        Log.d(TAG, " CThreadComm.THREAD_INTERRUBTED");
                        SecuwayVpnStopThread vpnThread = new SecuwayVpnStopThread();
                        vpnThread.start();
                    }
                    break;

                // Network and data errors are broadcast under the action "network_error_action",
                // with their text under "state", rather than shown as a dialog here.
                case CThreadComm.NETWORK_ERR:
                    Intent intent = new Intent();
                    intent.setAction("network_error_action");
                    intent.putExtra("state", getResources().getString(R.string.network_error));
                    Log.d(TAG, "CThreadComm.NETWORK_ERR");
                    sendBroadcast(intent);
                    break;

                case CThreadComm.COMM_ERR:
                    Intent commErrIntent = new Intent("network_error_action");
                    commErrIntent.putExtra("state", getResources().getString(R.string.wrong_data_error));
                    Log.d(TAG, " CThreadComm.COMM_ERR");
                    sendBroadcast(commErrIntent);
                    break;
            }
        }
    }

    /**
     * Shows a toast for FCM registration outcomes; other codes, including FCM_READY, do nothing.
     */
    public class FcmResultHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case FCM_SUCC:
                    Toast.makeText(ActivityMain.this, R.string.msg_fcm_reg, Toast.LENGTH_SHORT).show();
                    break;

                case FCM_FAIL:
                    Toast.makeText(ActivityMain.this, getString(R.string.msg_fail) + " " + getString(R.string.msg_tryagain), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Handles the result of SecuwayVpnStartThread. Failure stops a kind-1 VPN and shows the
     * returned text, or an empty second line when the RemoteException path sent no bundle. Success
     * moves on to the password dialog.
     */
    public class VpnResultHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (waitProgress != null)
            {
                waitProgress.dismiss();
                waitProgress = null;
            }
            switch (msg.what)
            {
                case VPN_FAIL:
                    if (clickSiteVpnInfo.Enable == 1)
                    {
                        SecuwayVpnStopThread vpnThread = new SecuwayVpnStopThread();
                        vpnThread.start();
                    }
                    Bundle b = msg.getData();
                    ShowErrorMsg(getString(R.string.vpn_connect_fail) + "\n" + b.getString("vpn_result", ""));
                    break;

                case VPN_SUCCESS:
                    Toast.makeText(ActivityMain.this, R.string.vpn_connect_success, Toast.LENGTH_SHORT).show();
                    StartDeviceConnection();
                    break;
            }
        }
    }

    /**
     * Runs one DDNS query against DDNS_IP and lets another thread wait for the answer. done is set
     * and notifyAll is called in finally, so GetResultIp returns even when the query throws;
     * resultIP is then null.
     */
    public class ThreadQueryIp extends Thread
    {
        private String resultIP;
        private volatile boolean done = false;
        public String ddnsName;
        public int ddnsKind;

        @Override
        public void run()
        {
            try
            {
                CDdnsClient client = new CDdnsClient(null, DDNS_IP);
                resultIP = client.DdnsQuery(ddnsName, ddnsKind);
            }
            catch (Exception e) {}
            finally
            {
                done = true;

                synchronized (this)
                {
                    notifyAll();
                }
            }
        }

        /**
         * Blocks the caller until run finishes. The while loop guards against spurious wakeups,
         * and done is checked under the same lock that notifyAll takes, so a finish between the
         * check and wait() cannot be missed.
         */
        public String GetResultIp()
        {
            synchronized (this)
            {
                while (!done)
                {
                    try
                    {
                        wait();
                    }
                    catch (Exception e) {}
                }
            }
            return (resultIP);
        }
    }

    /**
     * Tick timers of the three SMS steps, each cancelled by the handler's matching final message.
     */
    Timer sendTimer;
    Timer recvTimer;
    Timer connTimer;
    /**
     * Seconds left in the reply wait, counted down on the RecvSMS timer thread.
     */
    int wcdmaTimeOut;
    AlertDialog wcdmaDialog;

    /**
     * Each is registered on appContext for one step and unregistered by the handler when that step
     * ends.
     */
    SmsSendReceiver smsSendReceiver;
    SmsRecvReceiver smsRecvReceiver;

    /**
     * Default shared preferences, set in onCreate before any other use.
     */
    SharedPreferences sp;

    /**
     * Holds the VPN service binder while the service is bound. The start, stop and status threads
     * do nothing while it is null.
     */
    class SecuwayServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            secuwayVpnSevice = service;
            Log.d(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            secuwayVpnSevice = null;
        }
    }

    IBinder secuwayVpnSevice;
    SecuwayServiceConnection secuwayVpnSeviceConnection;
    public class SecuwayVpnStartThread extends Thread
    {
        public CVpnConnectionInfo VpnInfo;

        @Override
        public void run()
        {
            if (VpnInfo == null)
            {
                return;
            }
            String startResult;
            String vpnUrl = "http://";

            if (VpnInfo.IsHttps == true)
            {
                vpnUrl = "https://";
            }
            // When the service is not bound, nothing is posted to vpnResultHandler.
            if (secuwayVpnSevice != null)
            {
                IMobileApi vpnService = IMobileApi.Stub.asInterface(secuwayVpnSevice);

                try
                {
                    ThreadQueryIp threadQueryIp = new ThreadQueryIp();
                    threadQueryIp.ddnsName = VpnInfo.Address;
                    threadQueryIp.ddnsKind = CDdnsClient.DDNS_NONE_SPECIAL;
                    threadQueryIp.start();

                    String ip = threadQueryIp.GetResultIp();
                    // An empty reply, or one containing "error" or "none", fails without calling
                    // the service.
                    if (ip.length() == 0 || ip.contains("error") || ip.contains("none"))
                    {
                        startResult = getString(R.string.vpn_get_ip_fail);
                    }
                    else
                    {
                        startResult = vpnService.StartVpn(vpnUrl + ip + ":" + VpnInfo.Port, VpnInfo.ConnectId, VpnInfo.ConnectPw);
                    }
                    if (startResult == null || startResult.equals("0") == false)
                    {
                        Log.d(TAG, "startvpn error: " + startResult);

                        Bundle b = new Bundle();
                        b.putString("vpn_result", startResult);

                        Message msg = new Message();
                        msg.what = VPN_FAIL;
                        msg.setData(b);
                        vpnResultHandler.sendMessage(msg);
                    }
                    else
                    {
                        Log.d(TAG, "startvpn");

                        vpnResultHandler.sendEmptyMessage(VPN_SUCCESS);
                    }
                }
                catch (RemoteException e)
                {
                    vpnResultHandler.sendEmptyMessage(VPN_FAIL);
                }
            }
        }
    }

    /**
     * Asks the bound service to stop the tunnel; a RemoteException is ignored.
     */
    public class SecuwayVpnStopThread extends Thread
    {
        @Override
        public void run()
        {
            if (secuwayVpnSevice != null)
            {
                IMobileApi vpnService = IMobileApi.Stub.asInterface(secuwayVpnSevice);

                try
                {
                    vpnService.StopVpn();
                }
                catch (RemoteException e)
                {
                }
            }
        }
    }
    /**
     * Queries the service status and discards the result.
     */
    public class SecuwayVpnStatusThread extends Thread
    {
        @Override
        public void run()
        {
            if (secuwayVpnSevice != null)
            {
                IMobileApi vpnService = IMobileApi.Stub.asInterface(secuwayVpnSevice);

                try
                {
                    vpnService.VpnStatus();
                }
                catch (RemoteException e)
                {
                }
            }
        }
    }

    /**
     * Count of missing permissions from the last check, also passed as the request code.
     */
    int permissionCount;
    /**
     * Code taken from the "OK" SMS reply, encrypted by ConnectToRelayServer.
     */
    String connectCode;
    /**
     * Round key built by GetSMSMessage and reused by ConnectToRelayServer.
     */
    int wcdmaRoundKey[];
    /**
     * Number the handshake SMS is sent to, and the only sender whose reply is accepted.
     */
    String destNumber;
}
