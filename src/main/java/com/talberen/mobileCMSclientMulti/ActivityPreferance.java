/*
 * Builds the app's settings screen. The activity swaps in a fresh preference fragment on every
 * resume. The fragment loads preferences from XML, keeps summaries in step with stored values and
 * accepts only valid dotted-quad addresses in two fields. On API 26 and later it shows the
 * notification status and links to system settings. On older releases a checkbox drives push
 * registration through confirmation dialogs, GCMRegistrar and ResultHandler: C2DM_READY starts
 * AlarmRegistrationThread, which writes a frame to the ddns_ip host, and C2DM_SUCC or C2DM_FAIL
 * closes the wait dialog and reports the outcome.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gcm.GCMRegistrar;

public class ActivityPreferance extends PreferenceActivity {
    /**
     * Values for Message.what handled by ResultHandler: C2DM_READY starts the socket thread, while
     * C2DM_SUCC and C2DM_FAIL end the wait dialog.
     */
    public static final int C2DM_READY = 1;
    public static final int C2DM_SUCC = 2;
    public static final int C2DM_FAIL = 3;
    public static final byte PUSH_REG_REQUEST = 0x70;
    public static final byte PUSH_UNREG_REQUEST = 0x71;
    public static final byte PUSH_CHANGE_SUCC = 0x72;
    public static final byte PUSH_CHANGE_FAIL = 0x73;

    public static final byte[] pAlarmSendHeader = {(byte) 0xaf, (byte) 0x03, (byte) 0x13, (byte) 0x14};
    /**
     * Four-byte frame prefixes written first by AlarmRegistrationThread: pNewDeviceHeader when a
     * registration id is held, pRemDeviceHeader when it is empty.
     */
    public static final byte[] pNewDeviceHeader = {(byte) 0xaf, (byte) 0x04, (byte) 0x13, (byte) 0x15};
    public static final byte[] pRemDeviceHeader = {(byte) 0xaf, (byte) 0x05, (byte) 0x13, (byte) 0x16};
    /**
     * Closing bytes written after either frame body, just before the socket is disconnected.
     */
    public static final byte[] pPushTail = {(byte) 0x00, (byte) 0x02, (byte) 0x01, (byte) 0xce};


    CheckBoxPreference alarmEnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new fragment replaces the old one on every resume, so the fragment's onCreate runs
        // again and values read there, such as the notification status title, are refreshed after
        // the user returns from system settings.
        MyPreferenceFragment prefFragment = new MyPreferenceFragment();
        FragmentTransaction prefFragTransaction = getFragmentManager().beginTransaction();
        prefFragTransaction.replace(android.R.id.content, prefFragment);
        prefFragTransaction.commit();
    }

    public static class MyPreferenceFragment extends PreferenceFragment {
        /**
         * Indeterminate, non-cancelable dialog shown while registering or unregistering; only
         * ResultHandler dismisses it.
         */
        private ProgressDialog waitProgress = null;
        private ProgressDialog infoSendProgress = null;

        private PreferenceScreen preferScreen;

        private Context thisContext;

        private CheckBoxPreference alarmEnable;

        /**
         * Static, so it can be reached without a fragment reference. Each checkbox change replaces
         * it with a handler bound to the current fragment's dialog and checkbox.
         */
        public static ResultHandler resultHandler;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Must run before any findPreference call, because every key looked up below comes
            // from this XML.
            addPreferencesFromResource(R.xml.preferences);

            SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(getActivity());
            thisContext = getActivity();
            preferScreen = (PreferenceScreen) findPreference("preferenceScreen");

            ((ListPreference) findPreference("sitebt_size")).setSummary(prefManager.getString("sitebt_size", ""));
            ((ListPreference) findPreference("sitebt_size")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Copies the chosen list value into the summary; returning true lets the
                    // preference store it.
                    preference.setSummary(newValue.toString());
                    return true;
                }
            });

            // On API 26 and later the legacy push checkbox group is removed, and the fcm_enable
            // row only reports whether notifications are allowed for the app.
            if (Build.VERSION.SDK_INT >= 26) {
                preferScreen.removePreference(findPreference("alarmPreferOld"));

                Preference fcm_enable = findPreference("fcm_enable");

                // Read once, when the fragment is created; the rebuild in onResume keeps it
                // current.
                if (NotificationManagerCompat.from(thisContext).areNotificationsEnabled()) {
                    fcm_enable.setTitle(R.string.status_enabled);
                } else {
                    fcm_enable.setTitle(R.string.status_disabled);
                }

                fcm_enable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent();

                        // Opens the system details page for this package, where notifications are
                        // switched on or off.
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:com.talberen.mobileCMSclientMulti"));

                        startActivity(intent);

                        return true;
                    }
                });
            } else {
                // Older releases keep the GCM checkbox and drop the newer notification row.
                preferScreen.removePreference(findPreference("alarmPreferNew"));
                alarmEnable = (CheckBoxPreference) findPreference("alarm_push_enable");

                alarmEnable.setOnPreferenceChangeListener(alarmEnableChangeListener);
            }


            ((EditTextPreference) findPreference("ddns_ip")).setSummary(prefManager.getString("ddns_ip", ""));
            ((EditTextPreference) findPreference("ddns_ip")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String[] splitedIPStr = newValue.toString().split("\\.");
                    if (splitedIPStr.length != 4)
                        return false;

                    try {
                        for (int loopIndex = 0; loopIndex < splitedIPStr.length; loopIndex++) {
                            // A blank or non-numeric field such as in "10..0.1" makes parseInt
                            // throw; the catch below turns that into a rejection.
                            int tmpInt = Integer.parseInt(splitedIPStr[loopIndex]);
                            if ((tmpInt < 0) || (tmpInt > 255))
                                return false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }

                    preference.setSummary(newValue.toString());
                    return true;
                }
            });

            ((EditTextPreference) findPreference("relay_ip")).setSummary(prefManager.getString("relay_ip", ""));
            ((EditTextPreference) findPreference("relay_ip")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Same four-field 0–255 check as ddns_ip, applied to relay_ip.
                    String[] splitedIPStr = newValue.toString().split("\\.");
                    if (splitedIPStr.length != 4)
                        return false;

                    try {
                        for (int loopIndex = 0; loopIndex < splitedIPStr.length; loopIndex++) {
                            int tmpInt = Integer.parseInt(splitedIPStr[loopIndex]);
                            if ((tmpInt < 0) || (tmpInt > 255))
                                return false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }

                    preference.setSummary(newValue.toString());
                    return true;
                }
            });

            ((EditTextPreference) findPreference("device_info")).setSummary(GlobalApplication.GetDeviceInfo());

            findPreference("privacy_policy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(thisContext, ActivityPrivacyPolicy.class);
                    startActivity(intent);
                    return true;
                }
            });

            findPreference("software_info").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(thisContext, ActivitySoftwereInfo.class);
                    startActivity(intent);
                    return true;
                }
            });

        }

        /**
         * Always returns false, so a tap never toggles the checkbox by itself. The box changes
         * only in ResultHandler on C2DM_SUCC, based on ActivityMain.newC2DMID.
         */
        private Preference.OnPreferenceChangeListener alarmEnableChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Created here on the UI thread, so messages posted from the worker thread are
                // handled where dialogs and the checkbox may be touched.
                resultHandler = new ResultHandler();

                // False means the user is unchecking, so confirm before unregistering.
                if ((Boolean) newValue == false) {

                    AlertDialog dialog = new AlertDialog.Builder(thisContext)
                            .setTitle(R.string.dialog_confirm)
                            .setMessage(R.string.dialog_disablealarm)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {


                                    // Unregisters via GCMRegistrar, then blocks the screen with a
                                    // non-cancelable dialog until resultHandler gets C2DM_SUCC or
                                    // C2DM_FAIL.
                                    GCMRegistrar.unregister(thisContext);

                                    waitProgress = ProgressDialog.show(thisContext, getString(R.string.dialog_unreging), getString(R.string.dialog_wait), true, false);

                                }
                            })
                            .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();


                } else {
                    AlertDialog dialog = new AlertDialog.Builder(thisContext)
                            .setTitle(R.string.dialog_confirm)
                            .setMessage(R.string.dialog_enablealarm)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // If checkDevice or checkManifest throws, register is skipped
                                    // and C2DM_FAIL closes the progress dialog below once it is shown.
                                    try {
                                        GCMRegistrar.checkDevice(thisContext);
                                        GCMRegistrar.checkManifest(thisContext);
                                        // Registers under the project id taken from string
                                        // resources.
                                        GCMRegistrar.register(thisContext, getString(R.string.projectid));

                                    } catch (Exception e) {
                                        resultHandler.sendEmptyMessage(C2DM_FAIL);
                                    }

                                    waitProgress = ProgressDialog.show(thisContext, getString(R.string.dialog_reging), getString(R.string.dialog_wait), true, false);

                                }
                            })
                            .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }

                return false;
            }
        };


        /**
         * Does the blocking socket exchange off the UI thread and reports only through
         * resultHandler, which must already be set when the thread starts.
         */
        public class AlarmRegistrationThread extends Thread {
            @Override
            public void run() {
                SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(thisContext);
                String tmpDDNS_IP = prefManager.getString("ddns_ip", "");
                ActivityMain.siteManager.GetAllSiteName();
                byte tmpByte[] = new byte[1];
                String devInfoHash = GlobalApplication.GetDeviceInfoHash();

                CClientSocket devSocket = null;
                try {
                    devSocket = new CClientSocket(null);


                    // Connects to the address saved under ddns_ip on port 2782.
                    devSocket.Connection(tmpDDNS_IP, 2782);

                    // An empty newC2DMID selects removal: header, then the length-prefixed device
                    // hash. Otherwise: header, a byte 1, the length-prefixed hash, then the
                    // length-prefixed registration id. Each length is written as a single byte, so
                    // it holds the length modulo 256, e.g. 40 stays 40 and 300 becomes 44.
                    if (ActivityMain.newC2DMID.length() == 0) {
                        devSocket.WriteData(pRemDeviceHeader);
                        tmpByte[0] = (byte) devInfoHash.length();
                        devSocket.WriteData(tmpByte);
                        devSocket.WriteData(devInfoHash.getBytes());
                    } else {
                        devSocket.WriteData(pNewDeviceHeader);
                        tmpByte[0] = 1;
                        devSocket.WriteData(tmpByte);
                        tmpByte[0] = (byte) devInfoHash.length();
                        devSocket.WriteData(tmpByte);
                        devSocket.WriteData(devInfoHash.getBytes());
                        tmpByte[0] = (byte) ActivityMain.newC2DMID.length();
                        devSocket.WriteData(tmpByte);
                        devSocket.WriteData(ActivityMain.newC2DMID.getBytes());
                    }

                    devSocket.WriteData(pPushTail);

                    devSocket.DisConnect();

                    // Posted only after every write and the disconnect have succeeded.
                    resultHandler.sendEmptyMessage(C2DM_SUCC);

                } catch (Exception e) {
                    // Any exception closes the socket if it was created and reports C2DM_FAIL.
                    if (devSocket != null) devSocket.DisConnect();
                    resultHandler.sendEmptyMessage(C2DM_FAIL);
                    e.printStackTrace();
                }
            }
        }

        public class ResultHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case C2DM_READY:
                        // The wait dialog stays up; the thread's own SUCC or FAIL message closes
                        // it.
                        new AlarmRegistrationThread().start();
                        break;
                    case C2DM_SUCC:

                        waitProgress.dismiss();
                        // An empty newC2DMID means the device is now unregistered, so the box is
                        // cleared; otherwise it is checked.
                        if (ActivityMain.newC2DMID.length() == 0) {
                            alarmEnable.setChecked(false);
                        } else {
                            alarmEnable.setChecked(true);
                        }
                        Toast.makeText(thisContext, R.string.msg_succ, Toast.LENGTH_SHORT).show();

                        break;
                    case C2DM_FAIL:
                        waitProgress.dismiss();
                        // Failure text is the fail message and the retry hint joined by a space.
                        Toast.makeText(thisContext, getString(R.string.msg_fail) + " " + getString(R.string.msg_tryagain), Toast.LENGTH_SHORT).show();
                        break;

                }
            }

        }
    }
}
