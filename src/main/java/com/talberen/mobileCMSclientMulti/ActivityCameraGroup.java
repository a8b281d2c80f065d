/*
 * Edits one camera group of a named site table. onCreate reads the table name and group index from
 * the intent, fetches the group from ActivityMain.siteManager and binds the form's views, then
 * InitView copies the group's stored values into them. The enable checkbox shows or hides every
 * settings section. The OK handler runs CheckInputData, writes each field back into the group and
 * hands the group to SetCameraGroupInfo. A PTZ port of 0 means PTZ is off in both directions:
 * InitView ticks a view's PTZ box only for a port above 0, and OK stores 0 when the box is clear
 * or the field is empty.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

public class ActivityCameraGroup extends Activity {
    public static final int CCTV_DEVICE_ICS_V400 = 0;
    public static final int CCTV_DEVICE_VNC_4000 = 1;
    public static final int CCTV_DEVICE_SAMSUNG_NET_CAM = 2;
    /**
     * Group being edited. It stays null until onCreate finds it, and the button handler writes
     * into it directly.
     */
    CCameraInfomation thisGroup;
    int groupIndex;
    String tableName;

    EditText etGroupName;
    EditText etIpAddress;
    EditText etPasswd;
    EditText etView1Port;
    EditText etView2Port;
    EditText etView3Port;
    EditText etView4Port;
    EditText etView1PtzPort;
    EditText etView2PtzPort;
    EditText etView3PtzPort;
    EditText etView4PtzPort;
    Spinner spinDeviceKind;
    Spinner spinIpKind;
    Spinner spinView1Ch;
    Spinner spinView2Ch;
    Spinner spinView3Ch;
    Spinner spinView4Ch;
    CheckBox cbGroupEnable;
    CheckBox cbView1Ptz;
    CheckBox cbView2Ptz;
    CheckBox cbView3Ptz;
    CheckBox cbView4Ptz;
    LinearLayout layoutDefInfo;
    LinearLayout layoutCh1;
    LinearLayout layoutCh2;
    LinearLayout layoutCh3;
    LinearLayout layoutCh4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_modify);

        tableName = getIntent().getStringExtra("table");
        // A missing index extra gives -1. That case, like a null group, returns early, so the
        // layout is shown with no view bound, no listener attached and no value loaded.
        groupIndex = getIntent().getIntExtra("index", -1);
        if (groupIndex < 0)
            return;
        thisGroup = ActivityMain.siteManager.GetCameraGroupInfo(tableName, groupIndex);
        if (thisGroup == null)
            return;

        layoutDefInfo = (LinearLayout)findViewById(R.id.ll_video_default_info);
        layoutCh1 = (LinearLayout)findViewById(R.id.ll_video_ch1_info);
        layoutCh2 = (LinearLayout)findViewById(R.id.ll_video_ch2_info);
        layoutCh3 = (LinearLayout)findViewById(R.id.ll_video_ch3_info);
        layoutCh4 = (LinearLayout)findViewById(R.id.ll_video_ch4_info);

        cbGroupEnable = (CheckBox)findViewById(R.id.cb_video_group_enable);
        cbView1Ptz = (CheckBox)findViewById(R.id.cb_video_ch1_ptz);
        cbView2Ptz = (CheckBox)findViewById(R.id.cb_video_ch2_ptz);
        cbView3Ptz = (CheckBox)findViewById(R.id.cb_video_ch3_ptz);
        cbView4Ptz = (CheckBox)findViewById(R.id.cb_video_ch4_ptz);

        etGroupName = (EditText)findViewById(R.id.et_camera_group_name);
        etIpAddress = (EditText)findViewById(R.id.et_ddns_name);
        etPasswd = (EditText)findViewById(R.id.et_video_pw);
        etView1Port = (EditText)findViewById(R.id.et_video_ch1_port);
        etView2Port = (EditText)findViewById(R.id.et_video_ch2_port);
        etView3Port = (EditText)findViewById(R.id.et_video_ch3_port);
        etView4Port = (EditText)findViewById(R.id.et_video_ch4_port);
        etView1PtzPort = (EditText)findViewById(R.id.et_video_ch1_ptz_port);
        etView2PtzPort = (EditText)findViewById(R.id.et_video_ch2_ptz_port);
        etView3PtzPort = (EditText)findViewById(R.id.et_video_ch3_ptz_port);
        etView4PtzPort = (EditText)findViewById(R.id.et_video_ch4_ptz_port);

        spinDeviceKind = (Spinner)findViewById(R.id.spin_device_kind);
        spinIpKind = (Spinner) findViewById(R.id.spin_ipkind);

        spinView1Ch = (Spinner)findViewById(R.id.spin_video1ch);
        spinView2Ch = (Spinner)findViewById(R.id.spin_video2ch);
        spinView3Ch = (Spinner)findViewById(R.id.spin_video3ch);
        spinView4Ch = (Spinner)findViewById(R.id.spin_video4ch);

        // The address is capped at 40 characters and each port at 5, so Integer.parseInt on port
        // text can never exceed the int range.
        etIpAddress.setFilters(new InputFilter[] {DataConverter.ipFilter, new InputFilter.LengthFilter(40)});
        etView1Port.setFilters(new InputFilter[] {DataConverter.decimalFilter, new InputFilter.LengthFilter(5)});
        etView2Port.setFilters(new InputFilter[] {DataConverter.decimalFilter, new InputFilter.LengthFilter(5)});
        etView3Port.setFilters(new InputFilter[] {DataConverter.decimalFilter, new InputFilter.LengthFilter(5)});
        etView4Port.setFilters(new InputFilter[] {DataConverter.decimalFilter, new InputFilter.LengthFilter(5)});
        etView1PtzPort.setFilters(new InputFilter[] {DataConverter.decimalFilter, new InputFilter.LengthFilter(5)});
        etView2PtzPort.setFilters(new InputFilter[] {DataConverter.decimalFilter, new InputFilter.LengthFilter(5)});
        etView3PtzPort.setFilters(new InputFilter[] {DataConverter.decimalFilter, new InputFilter.LengthFilter(5)});
        etView4PtzPort.setFilters(new InputFilter[] {DataConverter.decimalFilter, new InputFilter.LengthFilter(5)});

        cbGroupEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // One flag drives the default-info section and all four channel sections, so they
                // always appear or disappear together.
                int vis = isChecked ? View.VISIBLE : View.GONE;

                layoutDefInfo.setVisibility(vis);
                // "Disuse" is the name placeholder for a disabled group. Enabling clears it so a
                // real name can be typed, and disabling with an empty name fills it in so the
                // stored name is never blank.
                if (isChecked && etGroupName.getText().toString().equals("Disuse"))
                    etGroupName.setText("");
                else if (!isChecked && etGroupName.getText().toString().length() == 0)
                    etGroupName.setText("Disuse");
                layoutCh1.setVisibility(vis);
                layoutCh2.setVisibility(vis);
                layoutCh3.setVisibility(vis);
                layoutCh4.setVisibility(vis);
            }
        });

        Button btOK = (Button)findViewById(R.id.bt_ok);
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a failed check the group is left untouched and the screen stays open, with
                // the error dialog already shown.
                if (CheckInputData() == false)
                    return;
                thisGroup.SetEnableFlag(cbGroupEnable.isChecked());

                thisGroup.SetGroupName(etGroupName.getText().toString());
                thisGroup.SetServerKind(spinDeviceKind.getSelectedItemPosition());
                thisGroup.SetIpKind(spinIpKind.getSelectedItemPosition());
                thisGroup.SetIpAddress(etIpAddress.getText().toString());
                thisGroup.SetPasswd(etPasswd.getText().toString());

                // A channel choice is stored as its spinner position, and InitView restores it by
                // selecting the same position.
                thisGroup.SetViewCh(0, spinView1Ch.getSelectedItemPosition());
                thisGroup.SetViewCh(1, spinView2Ch.getSelectedItemPosition());
                thisGroup.SetViewCh(2, spinView3Ch.getSelectedItemPosition());
                thisGroup.SetViewCh(3, spinView4Ch.getSelectedItemPosition());

                // An empty video port field keeps the group's previous port instead of writing 0.
                if (etView1Port.getText().toString().length() > 0)
                    thisGroup.SetVideoPortNum(0, Integer.parseInt(etView1Port.getText().toString()));
                if (etView2Port.getText().toString().length() > 0)
                    thisGroup.SetVideoPortNum(1, Integer.parseInt(etView2Port.getText().toString()));
                if (etView3Port.getText().toString().length() > 0)
                    thisGroup.SetVideoPortNum(2, Integer.parseInt(etView3Port.getText().toString()));
                if (etView4Port.getText().toString().length() > 0)
                    thisGroup.SetVideoPortNum(3, Integer.parseInt(etView4Port.getText().toString()));

                // For example, a ticked box with 4001 stores 4001, while a cleared box stores 0
                // even if the field still holds 4001. InitView later reads that 0 as PTZ off.
                if (etView1PtzPort.getText().toString().length() > 0 && cbView1Ptz.isChecked() == true)
                    thisGroup.SetPtzPort(0, Integer.parseInt(etView1PtzPort.getText().toString()));
                else
                    thisGroup.SetPtzPort(0, 0);
                if (etView2PtzPort.getText().toString().length() > 0 && cbView2Ptz.isChecked() == true)
                    thisGroup.SetPtzPort(1, Integer.parseInt(etView2PtzPort.getText().toString()));
                else
                    thisGroup.SetPtzPort(1, 0);
                if (etView3PtzPort.getText().toString().length() > 0 && cbView3Ptz.isChecked() == true)
                    thisGroup.SetPtzPort(2, Integer.parseInt(etView3PtzPort.getText().toString()));
                else
                    thisGroup.SetPtzPort(2, 0);
                if (etView4PtzPort.getText().toString().length() > 0 && cbView4Ptz.isChecked() == true)
                    thisGroup.SetPtzPort(3, Integer.parseInt(etView4PtzPort.getText().toString()));
                else
                    thisGroup.SetPtzPort(3, 0);
                /* Store the edited group */
                ActivityMain.siteManager.SetCameraGroupInfo(tableName, thisGroup);
                // Closing returns to the group list, which re-reads the names on resume, so a
                // renamed group shows up there.
                finish();
            }
        });

        // InitView runs after the enable listener is attached, so ticking the box for an enabled
        // group also makes the sections visible. For a disabled group the box is never touched,
        // and the sections keep the visibility set in the layout.
        InitView();
        etView1PtzPort.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // For the two device kinds matched by name below, leaving the view 1 PTZ field
                // copies its text into the other three. For example, typing 5000 and moving focus
                // puts 5000 in views 2 to 4. Other kinds keep a separate port per view.
                String selString = spinDeviceKind.getSelectedItem().toString();

                if (selString.equals("iCS-V400") || selString.equals("VNC-4000")) {
                    if (hasFocus == false) {
                        etView2PtzPort.setText(etView1PtzPort.getText().toString());
                        etView3PtzPort.setText(etView1PtzPort.getText().toString());
                        etView4PtzPort.setText(etView1PtzPort.getText().toString());
                    }
                }
            }
        });
    }

    /**
     * The enable box is ticked before the name is loaded, so the listener's placeholder check sees
     * an empty name and changes nothing.
     */
    private void InitView() {
        if (thisGroup.GetEnableFlag() > 0)
            cbGroupEnable.setChecked(true);

        int ptzPort = thisGroup.GetPtzPort(0);

        // The stored number is shown even when it is 0, but the matching PTZ box is ticked only
        // for a port above 0.
        etView1PtzPort.setText(String.valueOf(ptzPort));

        if (ptzPort > 0)
            cbView1Ptz.setChecked(true);
        ptzPort = thisGroup.GetPtzPort(1);
        etView2PtzPort.setText(String.valueOf(ptzPort));
        if (ptzPort > 0)
            cbView2Ptz.setChecked(true);
        ptzPort = thisGroup.GetPtzPort(2);
        etView3PtzPort.setText(String.valueOf(ptzPort));
        if (ptzPort > 0)
            cbView3Ptz.setChecked(true);
        ptzPort = thisGroup.GetPtzPort(3);
        etView4PtzPort.setText(String.valueOf(ptzPort));
        if (ptzPort > 0)
            cbView4Ptz.setChecked(true);

        etGroupName.setText(thisGroup.GetGroupName());
        etIpAddress.setText(thisGroup.GetIpAddress());
        etPasswd.setText(thisGroup.GetPasswd());
        etView1Port.setText(String.valueOf(thisGroup.GetVideoPortNum(0)));
        etView2Port.setText(String.valueOf(thisGroup.GetVideoPortNum(1)));
        etView3Port.setText(String.valueOf(thisGroup.GetVideoPortNum(2)));
        etView4Port.setText(String.valueOf(thisGroup.GetVideoPortNum(3)));

        // These selections assume that the stored server kind, IP kind and channel values are
        // valid positions within each spinner's items.
        spinDeviceKind.setSelection(thisGroup.GetServerKind());
        spinIpKind.setSelection(thisGroup.GetIpKind());

        spinView1Ch.setSelection(thisGroup.GetViewCh(0));
        spinView2Ch.setSelection(thisGroup.GetViewCh(1));
        spinView3Ch.setSelection(thisGroup.GetViewCh(2));
        spinView4Ch.setSelection(thisGroup.GetViewCh(3));
    }

    /**
     * Returns true at once for a disabled group, so such a group is saved whatever its fields
     * hold. Otherwise the checks run in a fixed order and stop at the first failure, showing its
     * message: name, address, password, each ticked PTZ port, then each view's video port.
     */
    private boolean CheckInputData() {
        if (cbGroupEnable.isChecked() == false)
            return true;

        if (etGroupName.getText().toString().length() == 0) {
            ShowErrorDialog("Enter group name");
            return false;
        }

        if (etIpAddress.getText().toString().length() == 0) {
            ShowErrorDialog("Enter IP Address");
            return false;
        }

        if (etPasswd.getText().toString().length() == 0) {
            ShowErrorDialog("Enter Password");
            return false;
        }

        // A ticked PTZ box needs a nonzero port. The length test runs first, so parseInt never
        // sees empty text.
        if (cbView1Ptz.isChecked() == true && (etView1PtzPort.getText().toString().length() == 0 ||
                                                Integer.parseInt(etView1PtzPort.getText().toString()) == 0)) {
            ShowErrorDialog("Enter PTZ Port NO.");
            return false;
        }
        if (cbView2Ptz.isChecked() == true && (etView2PtzPort.getText().toString().length() == 0 ||
                Integer.parseInt(etView2PtzPort.getText().toString()) == 0)) {
            ShowErrorDialog("Enter PTZ Port NO.");
            return false;
        }
        if (cbView3Ptz.isChecked() == true && (etView3PtzPort.getText().toString().length() == 0 ||
                Integer.parseInt(etView3PtzPort.getText().toString()) == 0)) {
            ShowErrorDialog("Enter PTZ Port NO.");
            return false;
        }
        if (cbView4Ptz.isChecked() == true && (etView4PtzPort.getText().toString().length() == 0 ||
                Integer.parseInt(etView4PtzPort.getText().toString()) == 0)) {
            ShowErrorDialog("Enter PTZ Port NO.");
            return false;
        }

        // Spinner position 0 needs no video port, and any other channel choice requires the port
        // field to be filled.
        if (spinView1Ch.getSelectedItemPosition() > 0 && etView1Port.getText().toString().length() == 0) {
            ShowErrorDialog("Enter video port NO. of View 1");
            return false;
        }

        if (spinView2Ch.getSelectedItemPosition() > 0 && etView2Port.getText().toString().length() == 0) {
            ShowErrorDialog("Enter video port NO. of View 2");
            return false;
        }

        if (spinView3Ch.getSelectedItemPosition() > 0 && etView3Port.getText().toString().length() == 0) {
            ShowErrorDialog("Enter video port NO. of View 3");
            return false;
        }

        if (spinView4Ch.getSelectedItemPosition() > 0 && etView4Port.getText().toString().length() == 0) {
            ShowErrorDialog("Enter video port NO. of View 4");
            return false;
        }

        return true;
    }

    /**
     * Shows a modal error with only a close button; its null listener just dismisses the dialog.
     */
    private void ShowErrorDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Error").setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton(R.string.dialog_clo, null).show();
    }
}
