/*
 * Shows a control screen for one tag, chosen by the site, group, root and leaf indices in the
 * launching intent, and lets the user send an output value for it. The layout depends on the tag
 * kind and orientation: paired on/off buttons, a single latch or pulse switch, or an analog text
 * field with a seek bar bounded by the view range. Each confirmed choice writes
 * CThreadComm.outputValue, sets CThreadComm.curViewActivity to 3 and shows a progress dialog that
 * the user cannot cancel. A later OUTPUT_SUCC or OUTPUT_FAIL message on the static rHandler
 * dismisses that dialog. Success then closes the screen, and failure shows a retry toast.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class ActivityOutput extends Activity{
	public static final int OUTPUT_SUCC = 0;
	public static final int OUTPUT_FAIL = 1;
	/**
	 * Static and replaced in every onCreate, so only the most recently created instance receives
	 * results.
	 */
	public static ResultHandler rHandler;
	private ProgressDialog waitProgress = null;
	CTag rootTag, thisTag;
	int siteid;
	int groupid;
	int rootTagid;
	int leafTagid;
	boolean isLandscape;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rHandler = new ResultHandler();
        final Intent intent = getIntent();
        // Each index defaults to -1 when its extra is missing, and each is also published on
        // CThreadComm so other code can see which tag is being driven.
        CThreadComm.curOutSiteid = siteid = intent.getIntExtra("Siteid", -1);
        CThreadComm.curOutGroupid = groupid = intent.getIntExtra("Groupid", -1);
        CThreadComm.curOutRootid = rootTagid = intent.getIntExtra("RootTagid", -1);
        CThreadComm.curOutLeafid = leafTagid = intent.getIntExtra("LeafTagid", -1);

        // A negative leaf index (the -1 default) means the root tag itself is the target,
        // otherwise the leaf at that index under the root.
        if(leafTagid < 0) thisTag = ActivityMain.topInfo.GetRootTag(siteid, groupid)[rootTagid]; 
        else thisTag = ActivityMain.topInfo.GetRootTag(siteid, groupid)[rootTagid].GetLeafTags()[leafTagid];
        setTitle(thisTag.GetTagName());

        // The assignment inside the condition stores the flag that every Set* method later uses to
        // choose its _l or _p layout.
        if(isLandscape = intent.getBooleanExtra("IsLandscape", false))
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // Every kind other than KIND_DIGITAL, float included, falls to the analog screen.
        switch(thisTag.GetTagKind()){
        case CTag.KIND_DIGITAL:
        	if(thisTag.GetPairTagFlag()) SetDigitalPairOutActivity();
        	else SetDigitalOutAcivity();
			break;
        default://Analog
        	SetAnalogOutAcivity();
        	break;
        }
    }
    
    
    /**
     * Both pair images share this listener, which compares the clicked view with iv_pair_on, so
     * any other view counts as "off". Both choices are worded as pulse outputs.
     */
    private View.OnClickListener pairClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			String confirmString;
			if(view == findViewById(R.id.iv_pair_on)){
				confirmString = thisTag.GetOnString() + " " + getString(R.string.text_pulseout);
				// The value is written before confirmation, so choosing No leaves it set but does
				// not change curViewActivity.
				CThreadComm.outputValue = 1;
			}else{
				confirmString = thisTag.GetOffString() + " " + getString(R.string.text_pulseout);
				CThreadComm.outputValue = 0; 
			}
			
	        new AlertDialog.Builder(ActivityOutput.this)
			.setTitle(R.string.dialog_confirm)
			.setMessage(confirmString)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					CThreadComm.curViewActivity = 3;
					// Indeterminate and not cancelable, so it stays up until ResultHandler
					// dismisses it.
					waitProgress = ProgressDialog.show(ActivityOutput.this, getString(R.string.dialog_applying), getString(R.string.dialog_wait), true, false);
				}
			})
			.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//cancel output
				}
			}).show();
		}
    };
    
    public void SetDigitalPairOutActivity(){
    	if(isLandscape) setContentView(R.layout.digital_output_pair_l);
    	else setContentView(R.layout.digital_output_pair_p);
    	
    	int onTime = thisTag.GetOnTime();
        int offTime = thisTag.GetOffTime();
        TextView tvTagName = (TextView)findViewById(R.id.tv_tag_name);
	    TextView tvOnTime = (TextView)findViewById(R.id.tv_on_time);
	    TextView tvOffTime = (TextView)findViewById(R.id.tv_off_time);
	    TextView tvPairOn = (TextView)findViewById(R.id.tv_pair_on);
	    ImageView ivPairOn = (ImageView)findViewById(R.id.iv_pair_on);  
	    TextView tvPairOff = (TextView)findViewById(R.id.tv_pair_off);
	    ImageView ivPairOff = (ImageView)findViewById(R.id.iv_pair_off);
	    tvTagName.setText(thisTag.GetTagName());
	    tvPairOn.setText(thisTag.GetOnString());
	    tvPairOff.setText(thisTag.GetOffString());
	    ivPairOn.setOnClickListener(pairClickListener);
	    ivPairOff.setOnClickListener(pairClickListener);
    }
    
    /**
     * Sets up a single-tag digital screen: latch mode when onTime+offTime is 0, pulse mode
     * otherwise.
     */
    public void SetDigitalOutAcivity(){
        if(isLandscape) setContentView(R.layout.digital_output_l);
        else setContentView(R.layout.digital_output_p);
        
        int onTime = thisTag.GetOnTime();
        int offTime = thisTag.GetOffTime();
        LinearLayout llLatchOut = (LinearLayout)findViewById(R.id.ll_latch_out);
        LinearLayout llPulseOut = (LinearLayout)findViewById(R.id.ll_pulse_out);
        TextView tvTagName = (TextView)findViewById(R.id.tv_tag_name);
        TextView tvOnTime = (TextView)findViewById(R.id.tv_on_time);
	    TextView tvOffTime = (TextView)findViewById(R.id.tv_off_time);
	    TextView tvLatchOn = (TextView)findViewById(R.id.tv_latch_on);
	    TextView tvLatchOff = (TextView)findViewById(R.id.tv_latch_off);
	    TextView tvPulseString = (TextView)findViewById(R.id.tv_pulse_string);
	    ImageView ivLatchOutput = (ImageView)findViewById(R.id.iv_latch_output);       
    	
        tvTagName.setText(thisTag.GetTagName());
        // Example: onTime 0 and offTime 0 give latch mode, while onTime 5 and offTime 0 give pulse
        // mode.
        if(onTime+offTime == 0){
	        llLatchOut.setVisibility(View.VISIBLE);
        	tvLatchOn.setText(thisTag.GetOnString());
        	tvLatchOff.setText(thisTag.GetOffString());
        	// The tag counts as "on" only when its current string value equals its on-string
        	// exactly, and the switch image shows that state.
        	if(thisTag.GetOnString().equals(thisTag.GetStringValue())) 
        		ivLatchOutput.setImageResource(R.mipmap.select_sw_l);
        	else 
        		ivLatchOutput.setImageResource(R.mipmap.select_sw_r);
        }else{
	        llPulseOut.setVisibility(View.VISIBLE);
	        // In pulse mode the label shows the state a press would produce, the opposite of the
	        // current one.
	        if(thisTag.GetOnString().equals(thisTag.GetStringValue())){
	        	tvPulseString.setText(thisTag.GetOffString());
	        	ivLatchOutput.setImageResource(R.mipmap.push_sw_r);
	        }else{
	        	tvPulseString.setText(thisTag.GetOnString());
	        	ivLatchOutput.setImageResource(R.mipmap.push_sw_g);
	        }
        }
        ivLatchOutput.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				String confirmString;
				// onTime and offTime are captured from setup, so the mode here always matches the
				// layout shown. The press proposes the opposite state, 0 if currently on and 1
				// otherwise.
				if(onTime+offTime == 0){
					if(thisTag.GetOnString().equals(thisTag.GetStringValue())){
						confirmString = thisTag.GetOffString() + " " + getString(R.string.text_latchout);
						CThreadComm.outputValue = 0;
					}else{ 
						confirmString = thisTag.GetOnString() + " " + getString(R.string.text_latchout);
						CThreadComm.outputValue = 1;
					}					
				}else{
					if(thisTag.GetOnString().equals(thisTag.GetStringValue())){
						confirmString = thisTag.GetOffString() + " " + getString(R.string.text_pulseout);
						CThreadComm.outputValue = 0;
					}else{
						confirmString = thisTag.GetOnString() + " " + getString(R.string.text_pulseout);
						CThreadComm.outputValue = 1;
					} 
				}
				new AlertDialog.Builder(ActivityOutput.this)
				.setTitle(R.string.dialog_confirm)
				.setMessage(confirmString)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						CThreadComm.curViewActivity = 3;
						waitProgress = ProgressDialog.show(ActivityOutput.this, getString(R.string.dialog_applying), getString(R.string.dialog_wait), true, false);
					}
				})
				.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						//cancel output
					}
				}).show();
			}
        });
    }    
    
    /**
     * Builds the analog screen, where the text field and seek bar mirror each other and a button
     * sends the typed value after range checks.
     */
    public void SetAnalogOutAcivity(){
        if(isLandscape) setContentView(R.layout.analog_output_l);
        else setContentView(R.layout.analog_output_p);
   	    
        Button btAnalogOut = (Button)findViewById(R.id.bt_analog_out);
	    TextView tvTagName = (TextView)findViewById(R.id.tv_tag_name);
	    TextView tvViewMax = (TextView)findViewById(R.id.tv_view_max);
	    TextView tvViewMin = (TextView)findViewById(R.id.tv_view_min);
	    final EditText analogOutValueEdit = (EditText)findViewById(R.id.et_analog_out_val);
	    final SeekBar sbAnalogValue = (SeekBar)findViewById(R.id.sb_analog_output);         
        
	    tvTagName.setText(thisTag.GetTagName());
	    tvViewMax.setText(getString(R.string.text_maxvalue) + " : " +thisTag.GetViewMax());
	    tvViewMin.setText(getString(R.string.text_minvalue) + " : " +thisTag.GetViewMin());
	    analogOutValueEdit.setText(thisTag.GetStringValue());
	    sbAnalogValue.setProgress(GetProgress(thisTag.GetStringValue()));
	    
	    // The float filter restricts typing, but partial text such as "-" or "" can still reach
	    // the parsing code below.
	    analogOutValueEdit.setFilters(new InputFilter[] { DataConverter.floatFilter });
	    analogOutValueEdit.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Runs on every key event. A parse failure on partial text is caught and printed,
				// leaving the bar where it was. Returning false lets the field still handle the
				// key itself.
				try{
					sbAnalogValue.setProgress(GetProgress(analogOutValueEdit.getText().toString()));
				}catch(Exception e){
					e.printStackTrace();
				}
				return false;
			}
	    });
	    sbAnalogValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress is treated as a percentage of the view range. Example: view 0..50 with
				// progress 40 gives 0.40 and text "20.00".
				double dProgress = (double)progress/100.0;
				// Only user drags rewrite the text, so the setProgress call from the key listener
				// does not overwrite what is being typed.
				if(fromUser){
					double value = (thisTag.GetViewMin() + (thisTag.GetViewMax()-thisTag.GetViewMin()) * dProgress);
					// Locale.US keeps a dot decimal separator, so Double.parseDouble can read the
					// text back.
					analogOutValueEdit.setText(String.format(Locale.US, "%.2f", value));
				}				
			}
	    });
        btAnalogOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String confirmString = analogOutValueEdit.getText().toString();
				// Stays NaN when parsing fails, which the range check below then rejects.
				double parsed = Double.NaN;
				try{
					parsed = Double.parseDouble(confirmString);
				}catch(NumberFormatException e){
				}
				double dValue = parsed;
				// Text that is no number (empty or partial) and values outside the view range are
				// refused before any confirm dialog.
				if(Double.isNaN(dValue) || (dValue < thisTag.GetViewMin()) || (dValue > thisTag.GetViewMax())){
					new AlertDialog.Builder(ActivityOutput.this)
		            .setTitle("Error")
		            .setMessage(R.string.msg_outrangeover)
				    .setIcon(android.R.drawable.ic_dialog_alert)
				    .setNeutralButton(R.string.dialog_clo, null)
				    .show(); 
				}else{
					new AlertDialog.Builder(ActivityOutput.this)
					.setTitle(R.string.dialog_confirm)
					.setMessage(confirmString + " " + getString(R.string.text_analogout))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// map the view value back to the raw AD value
							double T0 = thisTag.GetAdMin();
					        double T100 = thisTag.GetAdMax();
					        double V0 = thisTag.GetViewMin();
					        double V100 = thisTag.GetViewMax();
					        
					        // Example: AdMin 0, AdMax 4000, ViewMin 0, ViewMax 100 give A =
					        // -100/-4000 = 0.025 and B = 0, so view value 25 maps to raw 1000.
					        double A = (V0 - V100)/(T0 - T100);
							double B = (T0*V100 - T100*V0)/(T0 - T100);
							// Float tags send the IEEE bit pattern of the float inside the int,
							// while other kinds truncate the raw value toward zero.
							if(thisTag.GetTagKind() == CTag.KIND_FLOAT)
								CThreadComm.outputValue = Float.floatToIntBits((float)((dValue - B) / A));
							else CThreadComm.outputValue = (int)((dValue - B) / A);
							
							CThreadComm.curViewActivity = 3;
							waitProgress = ProgressDialog.show(ActivityOutput.this, getString(R.string.dialog_applying), getString(R.string.dialog_wait), true, false);
						}
					})
					.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//don't analog out sent
						}
					}).show();
				}								
			}
    	});
    }

    /**
     * Converts a view value to a percentage of the view range. The denominator simplifies to
     * ViewMax-ViewMin. Example: range 0..200 and "50" give 50*100/200 = 25. Non-numeric text
     * throws NumberFormatException to the caller.
     */
    public int GetProgress(String value){
    	double dValue = Double.parseDouble(value);
    	return (int)((dValue-thisTag.GetViewMin())*100/((thisTag.GetViewMax()-dValue)+(dValue-thisTag.GetViewMin())));
    }
    

    /**
     * Receives output results on the thread that created this activity, since the Handler is
     * constructed in onCreate.
     */
    public class ResultHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
	    	// Dismissed first for both outcomes. It is null when no output was ever confirmed.
	    	if(waitProgress != null) waitProgress.dismiss();
			switch(msg.what){
			case OUTPUT_SUCC:
				Toast.makeText(ActivityOutput.this, R.string.msg_succ,  Toast.LENGTH_SHORT).show();
				//force finish
				finish();
				break;
			case OUTPUT_FAIL:
				Toast.makeText(ActivityOutput.this, getString(R.string.msg_fail) + " " + getString(R.string.msg_tryagain), Toast.LENGTH_SHORT).show();
				// Failure keeps the screen open, so the user can confirm again with the same
				// controls.
				break;
			}
		}
    }
}
