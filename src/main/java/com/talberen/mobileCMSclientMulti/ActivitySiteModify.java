/*
 * Edits one site's settings, or fills in a new one when the caller sets forAddNew, through a form
 * loaded from ActivityMain.siteManager. onCreate reads the site's stored values into fields, binds
 * the views and input filters, and InitView copies those fields into the widgets. The OK listener
 * reads the form back, validates it, writes the VPN values into vpnConnectInfo and calls
 * ModifySite with the old name as the key. On success it renames the site's camera database file
 * if the name changed, sends the alarm site list when the alarm setting calls for it, and closes
 * the screen.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;

public class ActivitySiteModify extends Activity {
	String siteName = null;
	String ddnsName = null;
	String defaultPort = null;
	int ddnsKind = 0;
	boolean forAddNewFlag = false;

	EditText etSiteName = null;
	EditText etVpnAddress = null;
	EditText etVpnPort = null;
	EditText etVpnId = null;
	EditText etVpnPw = null;
	EditText etDdnsName = null;
	EditText etDefaultPort = null;
	Spinner spinIpKind = null;
	Spinner spinVpnKind = null;
	Button btOk = null;
	Button btModCCTV = null;
	CheckBox cbAlarmEnable = null;
	LinearLayout llVpnInfo = null;
	RadioButton rbVpnHttp = null;
	RadioButton rbVpnHttps = null;

	/**
	 * Id stored for siteName when the screen opened; the OK check compares the new name's id
	 * against it, so a site may keep its own name.
	 */
	int thisId = 0;
	String CCTVpw = null;
	/**
	 * Alarm flag as loaded, where any value above 0 counts as enabled; OK compares it with the
	 * checkbox to decide whether to resend the alarm site list.
	 */
	int alarmFlag = 0;
	boolean cctvEnable = false;
	CheckBox cbCCTVEnable = null;

	CVpnConnectionInfo vpnConnectInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site_modify);

		// The flag only changes how the alarm list is sent after saving; the data is read and
		// saved the same way in both cases.
		forAddNewFlag = getIntent().getBooleanExtra("forAddNew", false);
		siteName = getIntent().getStringExtra("siteName");

		/* 데이터 읽기... */
		thisId = ActivityMain.siteManager.GetId(siteName);
		ddnsName = ActivityMain.siteManager.GetDdnsName(siteName);
		ddnsKind = ActivityMain.siteManager.GetDdnsKind(siteName);
		alarmFlag = ActivityMain.siteManager.GetAlarmFlag(siteName);
		defaultPort = String.valueOf(ActivityMain.siteManager.GetDefaultPort(siteName));
		cctvEnable = ActivityMain.siteManager.GetCCTVFlag(siteName);
		vpnConnectInfo = ActivityMain.siteManager.GetVpnConnectionInfo(siteName);
		/* 데이터 읽기... */

		etSiteName = (EditText) findViewById(R.id.et_site_name);
		etDdnsName = (EditText) findViewById(R.id.et_ddns_name);
		etDefaultPort = (EditText) findViewById(R.id.et_port_num);
		spinIpKind = (Spinner) findViewById(R.id.spin_ipkind);

		cbAlarmEnable = (CheckBox) findViewById(R.id.cb_alarm_enable);
		cbCCTVEnable = (CheckBox) findViewById(R.id.cb_cctv_enable);
		btModCCTV = (Button) findViewById(R.id.bt_cctv_modify);

		llVpnInfo = (LinearLayout) findViewById(R.id.ll_vpn_info);
		etVpnAddress = (EditText) findViewById(R.id.et_vpn_address);
		etVpnPort = (EditText) findViewById(R.id.et_vpn_port);
		etVpnId = (EditText) findViewById(R.id.et_vpn_id);
		etVpnPw = (EditText) findViewById(R.id.et_vpn_pw);
		spinVpnKind = (Spinner) findViewById(R.id.spin_vpnkind);
		rbVpnHttp = (RadioButton) findViewById(R.id.rb_vpn_http);
		rbVpnHttps = (RadioButton) findViewById(R.id.rb_vpn_https);

		btOk = (Button) findViewById(R.id.bt_ok);
		// The camera edit button follows the CCTV checkbox, so it is enabled only while CCTV is
		// checked.
		cbCCTVEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				btModCCTV.setEnabled(isChecked);
			}

		});

		btModCCTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivitySiteModify.this, ActivityCameraInfoMain.class);
				// The camera table comes from the name as loaded, not from any name typed but not
				// yet saved.
				intent.putExtra("table", ActivityMain.siteManager.GetCameraTableName(siteName));
				startActivity(intent);
			}

		});

		spinVpnKind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 hides the VPN fields and any other position shows them, matching the
				// Enable value that OK saves from this position.
				if (position != 0) {
					llVpnInfo.setVisibility(View.VISIBLE);
				} else {
					llVpnInfo.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		btOk.setOnClickListener(okClickListener);
		// Filters run in order, the character filter and then the cap of 40 characters; ports are
		// capped at 5 digits, so 99999 can be typed and OK rejects anything above 65535.
		etDdnsName.setFilters(new InputFilter[] { DataConverter.ipFilter, new InputFilter.LengthFilter(40) });

		etDefaultPort.setFilters(new InputFilter[] { DataConverter.decimalFilter, new InputFilter.LengthFilter(5) });

		etVpnAddress.setFilters(new InputFilter[] { DataConverter.ipFilter, new InputFilter.LengthFilter(40) });
		etVpnPort.setFilters(new InputFilter[] { DataConverter.decimalFilter, new InputFilter.LengthFilter(5) });
		InitView();

	}

	public void InitView() {
		etSiteName.setText(siteName);
		etDdnsName.setText(ddnsName);
		etDefaultPort.setText(defaultPort);

		spinIpKind.setSelection(ddnsKind);

		cbAlarmEnable.setChecked(alarmFlag > 0);
		cbCCTVEnable.setChecked(cctvEnable);

		// Enable is used directly as the spinner position, so its stored values must match the
		// order of the VPN kind entries.
		spinVpnKind.setSelection(vpnConnectInfo.Enable);
		if (vpnConnectInfo.IsHttps)
			rbVpnHttps.setChecked(true);
		else
			rbVpnHttp.setChecked(true);
		etVpnAddress.setText(vpnConnectInfo.Address);
		etVpnPort.setText(Integer.toString(vpnConnectInfo.Port));
		etVpnId.setText(vpnConnectInfo.ConnectId);
		etVpnPw.setText(vpnConnectInfo.ConnectPw);

		// Visibility is set here as well as in the spinner listener so the VPN panel matches the
		// loaded value from the start.
		if (vpnConnectInfo.Enable > 0) {
			llVpnInfo.setVisibility(View.VISIBLE);
		} else {
			llVpnInfo.setVisibility(View.GONE);
		}
	}

	String newSiteName = null;
	String newDdnsName = null;
	int newPortNum = 0;
	String newCCTVpw = null;
	int newDdnsKind = 0;

	/* VPN Info 고려 */
	View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each check overwrites errMsg without stopping, so when several fail only the last
			// failing check's message is shown; an empty string means the form passed.
			String errMsg = "";

			newSiteName = etSiteName.getText().toString();
			newDdnsName = etDdnsName.getText().toString();
			try {
				// On a parse failure newPortNum keeps its previous value, but errMsg is already
				// set, so nothing is saved.
				newPortNum = Integer.parseInt(etDefaultPort.getText().toString());
			} catch (Exception ex) {
				errMsg = getString(R.string.msg_wrongport);
			}

			if (newPortNum > 65535) {
				errMsg = getString(R.string.msg_wrongport);
			}

			if (newSiteName.length() == 0) {
				errMsg = getString(R.string.msg_inputsitename);
			}

			if (newDdnsName.length() == 0) {
				errMsg = getString(R.string.msg_inputip);
			}

			// An id (0 or more) that belongs to another site means the name is taken. The site's
			// own id passes, so keeping the name unchanged is allowed.
			int idTemp = ActivityMain.siteManager.GetId(newSiteName);
			if (idTemp >= 0 && idTemp != thisId) {
				errMsg = newSiteName + " " + getString(R.string.msg_nameexist);
			}

			ddnsKind = spinIpKind.getSelectedItemPosition();
			// These fields are written into vpnConnectInfo before the error check, so the object
			// holds the edited values even when the dialog is shown and nothing is saved.
			vpnConnectInfo.Enable = spinVpnKind.getSelectedItemPosition();
			vpnConnectInfo.IsHttps = rbVpnHttps.isChecked();
			vpnConnectInfo.Address = etVpnAddress.getText().toString();
			try {
				vpnConnectInfo.Port = Integer.parseInt(etVpnPort.getText().toString());
			} catch (Exception ex) {
				errMsg = getString(R.string.msg_wrongport);
			}
			if (vpnConnectInfo.Port > 65535) {
				errMsg = getString(R.string.msg_wrongport);
			}

			vpnConnectInfo.ConnectId = etVpnId.getText().toString();
			vpnConnectInfo.ConnectPw = etVpnPw.getText().toString();

			// A VPN can only be saved with the static IP kind; for example, VPN position 1 with
			// any other IP kind is rejected.
			if ((vpnConnectInfo.Enable > 0) && (ddnsKind != CSiteManager.IP_KIND_STATIC)) {
				errMsg = getString(R.string.msg_use_static_ip);
			}

			if (errMsg.length() > 0) {
				new AlertDialog.Builder(ActivitySiteModify.this).setTitle("Error").setMessage(errMsg)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNegativeButton(R.string.dialog_clo, null).show();
				return;
			} else {
				// siteName, the name as loaded, identifies the record, and newSiteName becomes its
				// name.
				if (ActivityMain.siteManager.ModifySite(siteName, newSiteName, newDdnsName, ddnsKind, thisId,
						newPortNum, cbCCTVEnable.isChecked(), newCCTVpw, cbAlarmEnable.isChecked(), vpnConnectInfo)) {

					// When the name changes, the camera database file named after the old table is
					// renamed to the new table's name so the cameras stay with the site; if no
					// file exists, nothing is renamed.
					if ((siteName != null) && (siteName.length() > 0)
							&& (siteName.compareTo(newSiteName) != 0)) {
						File dbTempFile = new File(GlobalApplication.DatabasePath() + File.separator
								+ ActivityMain.siteManager.GetCameraTableName(siteName) + ".db");
						if (dbTempFile.exists()) {
							File dbMoveFile = new File(GlobalApplication.DatabasePath() + File.separator
									+ ActivityMain.siteManager.GetCameraTableName(newSiteName) + ".db");
							dbTempFile.renameTo(dbMoveFile);
						}
					}
					/* alarm 전송 */
					if (forAddNewFlag) {
						if (cbAlarmEnable.isChecked())
							GlobalApplication.SendAlarmSiteList();
					} else {
						if ((alarmFlag == 0 && cbAlarmEnable.isChecked())
								|| (alarmFlag > 0 && cbAlarmEnable.isChecked() == false)) {
							GlobalApplication.SendAlarmSiteList();
						}
					}
					Toast.makeText(ActivitySiteModify.this, R.string.msg_succ, Toast.LENGTH_SHORT).show();
					// The screen closes only on success; on failure it stays open with the entered
					// values.
					ActivitySiteModify.this.finish();
				} else {
					Toast.makeText(ActivitySiteModify.this, R.string.msg_fail, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	/* VPN Info 고려 */

}
