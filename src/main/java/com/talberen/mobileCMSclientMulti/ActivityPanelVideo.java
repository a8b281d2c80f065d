/*
 * Shows a streamed camera frame on two surfaces: a full view with a yellow box, and a zoomed view
 * of the boxed region. It also shows light, camera tilt and emergency buttons. Frame bytes arrive
 * in the static streamImageDataBuf and label list. A GET_IMAGE message to resultHandler decodes
 * the frame, stamps the labels, scales it and calls DrawAllImage. Touches move the box, and
 * magHandler messages change the magnification or set flags on
 * GlobalApplication.threadPanelDiagnosis. onResume must find the static stream sizes set, and
 * DrawDataSet must succeed once the surface has a size, before anything is drawn.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Meant to be hosted inside another activity, since its dialogs are built on getParent(). Most
 * state sits in package-visible fields at the bottom, which the inner handler classes read and
 * write directly.
 */
public class ActivityPanelVideo extends Activity {

	private String tag = "ActivityPanelVideo";

	private boolean openFromHmiFlag;
	/**
	 * Public and static so code without a reference to the activity can post to it. Each onCreate
	 * replaces it with a handler bound to the newest instance.
	 */
	public static ThreadResultHandler resultHandler;
	public static ChangeMagnificationHandler magHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.self_diagnosis_cam);

		// False when the launching intent has no "From" extra.
		openFromHmiFlag = this.getIntent().getBooleanExtra("From", false);

		// A yellow outline for the zoom box, plus green and red text for labels whose trouble
		// status is zero or not. DrawDataSet later sets the text size to 20 in high-definition
		// mode or 10 otherwise.
		drawPaint = new Paint();
		normalPaint = new Paint();
		troublePaint = new Paint();

		drawPaint.setColor(Color.YELLOW);
		drawPaint.setStyle(Paint.Style.STROKE);

		normalPaint.setAntiAlias(true);
		normalPaint.setColor(Color.GREEN);
		normalPaint.setTextSize(10);

		troublePaint.setAntiAlias(true);
		troublePaint.setColor(Color.RED);
		troublePaint.setTextSize(10);

		// A null box tells the magnification handler that no layout exists yet.
		expandArea = null;

		resultHandler = new ThreadResultHandler();
		magHandler = new ChangeMagnificationHandler();

		// The list is an inner-class instance, so each new entry can call getString on this
		// activity.
		streamDescriptions = new StreamDescriptions();
	}

	@Override
	public void onResume() {
		super.onResume();

		CThreadComm.curViewActivity = 0;

		// Shows again the surfaces that onPause hid. Before the first successful DrawDataSet they
		// keep their layout state.
		if (dataSetted)
		{
			svTotal.setVisibility(View.VISIBLE);
			svPart.setVisibility(View.VISIBLE);
		}

		// The static stream sizes are half-resolution values set outside this activity; the full
		// frame is twice each side.
		fullImageWidth = streamImageHalfWidth * 2;
		fullImageHeight = streamImageHalfHeight * 2;

		// Without a stream size or channel count, no buffer is allocated and the thread's view
		// mode is left as it was.
		if (streamImageHalfWidth <= 0 || streamImageHalfHeight <= 0 || imageChannel <= 0)
			return;

		halfPixelLen = streamImageHalfWidth * streamImageHalfHeight;
		fullPixelLen = fullImageWidth * fullImageHeight;

		halfStreamBufLen = halfPixelLen * imageChannel;
		fullStreamBufLen = fullPixelLen * imageChannel;

		// One full-size buffer serves both modes, since a half frame needs a quarter of it.
		// Example: 320x240 halves with 3 channels give 640x480, 307200 pixels and 921600 bytes.
		streamImageDataBuf = new byte[fullStreamBufLen];

		// The mode change comes after the allocation, so the buffer is in place when the thread is
		// told to fetch images.
		GlobalApplication.threadPanelDiagnosis.ChangeCurrentView(CThreadPanelDiagnosis.GET_IMAGE);

		// The light defaults to on when the preference was never set.
		SharedPreferences setting = getSharedPreferences("RSD", Activity.MODE_PRIVATE);
		// Read on every resume, so a change to the stored setting applies the next time the screen
		// returns. When true, message 14 sets the thread's light-control flag through the handler
		// queue.
		boolean autoLightOn = setting.getBoolean("rsd_auto_light_on", true);

		// 화면의 라이트를 자동으로 켜는 설정이면 해당 명령 수신관련 핸들러를 실행
		if (autoLightOn)
			magHandler.sendEmptyMessage(14);
	}

	@Override
	public void onPause() {
		super.onPause();

		// svTotal is null until DrawDataSet has run, and svPart is assigned alongside it, so one
		// check covers both.
		if (svTotal != null) {
			svTotal.setVisibility(View.INVISIBLE);
			svPart.setVisibility(View.INVISIBLE);
		}

		// 라이트 Off
		magHandler.sendEmptyMessage(13);
		// The light-off message is only queued here and runs later on the main looper, after the
		// thread has been returned to status mode.
		GlobalApplication.threadPanelDiagnosis.ChangeCurrentView(CThreadPanelDiagnosis.GET_STATUS);

	}

	/**
	 * Back never closes the screen by itself. Only the yes answer interrupts
	 * ActivityMain.commThread and finishes; the no answer just dismisses the dialog.
	 */
	public void onBackPressed() {
		Log.d(tag, "onBackPressed()");

		new AlertDialog.Builder(getParent()).setTitle(R.string.dialog_confirm).setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(R.string.dialog_disconnect).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							ActivityMain.commThread.interrupt();

							finish();
						} catch (Exception err) {
							err.printStackTrace();
						}
					}
				}).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/**
	 * Builds the layout-dependent state: the pixel ratios, the zoom box, the touch listener, and
	 * the light, tilt and emergency buttons. It returns false while the full view is still 0 by 0,
	 * and GET_IMAGE retries it on each frame until it succeeds. It can run again on
	 * STREAM_DATA_RESET, which is why earlier buttons are removed first.
	 */
	public boolean DrawDataSet() {
		Log.d(tag, "******************* DrawDataSet()");

		svTotal = (SurfaceView) findViewById(R.id.sv_diagnosis_total);
		svPart = (SurfaceView) findViewById(R.id.sv_diagnosis_part);

		shTotal = svTotal.getHolder();
		shPart = svPart.getHolder();

		displayWidth = svTotal.getWidth();
		displayHeight = svTotal.getHeight();

		if (displayWidth == 0 || displayHeight == 0)
			return false;

		// The ratios convert display pixels to source-bitmap pixels, and the source is full size
		// only in high-definition mode. Example: a 1280x960 frame on a 640x480 surface gives
		// wRatio 2.0; a 640x480 half frame gives 1.0.
		if (GlobalApplication.threadPanelDiagnosis.GetHighDefinitionMode()) {
			wRatio = (float) fullImageWidth / displayWidth;
			hRatio = (float) fullImageHeight / displayHeight;

			normalPaint.setTextSize(20);
			troublePaint.setTextSize(20);
		} else {
			wRatio = (float) streamImageHalfWidth / displayWidth;
			hRatio = (float) streamImageHalfHeight / displayHeight;

			normalPaint.setTextSize(10);
			troublePaint.setTextSize(10);
		}

		// This empty box at the display centre gives ChangeMagnificationValue a centre to keep, so
		// the first box is centred and spans half of each side.
		expandArea = new Rect(displayWidth / 2, displayHeight / 2, displayWidth / 2, displayHeight / 2);
		ChangeMagnificationValue(2);

		svTotal.setOnTouchListener(totalTouchListener);

		flZoomLayout = (FrameLayout) findViewById(R.id.fl_rsd_zoom_layout);

		llEmergencyBase = (LinearLayout) findViewById(R.id.ll_emergency_base);
		llEmergencyButtonBase = (LinearLayout) findViewById(R.id.ll_emergency_button_base);
		// Clears earlier emergency, light and tilter buttons so repeated calls do not stack them.
		llEmergencyButtonBase.removeAllViews();
		if (btLightControl != null) flZoomLayout.removeView(btLightControl);
		if (btTilterUp != null) flZoomLayout.removeView(btTilterUp);
		if (btTilterCenter != null) flZoomLayout.removeView(btTilterCenter);
		if (btTilterDown != null) flZoomLayout.removeView(btTilterDown);

		// Buttons are 30 dp square with a tenth of that as padding. At density 2.0 this is 60 px
		// with 6 px padding.
		int DP = 30;
		int btSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DP, this.getResources().getDisplayMetrics());
		int btPadding = btSize / 10;

		// 조명 제어를 할 수 있는 경우
		if (GlobalApplication.panelDiagnosisInfo.UseLightDo) {
			btLightControl = new ImageButton(this);
			btLightControl.setBackgroundResource(R.drawable.button_rsd_special);

			FrameLayout.LayoutParams flParam = new FrameLayout.LayoutParams(btSize, btSize);
			btLightControl.setLayoutParams(flParam);
			btLightControl.setImageResource(R.mipmap.rsd_lignt_on);
			btLightControl.setScaleType(ImageView.ScaleType.FIT_CENTER);
			btLightControl.setPadding(btPadding, btPadding, btPadding, btPadding);

			// The button toggles: message 13 clears the light-control flag while the light reports
			// on, and 14 sets it otherwise.
			btLightControl.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (GlobalApplication.panelDiagnosisInfo.LightTurnOn) {
						magHandler.sendEmptyMessage(13);
					} else {
						magHandler.sendEmptyMessage(14);
					}
				}
			});

			flZoomLayout.addView(btLightControl);

		}

		// 카메라 틸팅을 할 수 있는 경우
		if (GlobalApplication.panelDiagnosisInfo.UseCameraTilter) {
			// Three tilt buttons sit at the top, middle and bottom of the right edge. They send
			// 21, 22 and 23, which the handler turns into tilter values 1, 2 and 3.
			btTilterUp = new ImageButton(this);
			btTilterUp.setBackgroundResource(R.drawable.button_rsd_special);

			FrameLayout.LayoutParams flParam = new FrameLayout.LayoutParams(btSize, btSize);
			flParam.gravity = Gravity.RIGHT | Gravity.TOP;
			btTilterUp.setLayoutParams(flParam);
			btTilterUp.setImageResource(R.mipmap.tilter_up);
			btTilterUp.setScaleType(ImageView.ScaleType.FIT_CENTER);
			btTilterUp.setPadding(btPadding, btPadding, btPadding, btPadding);

			btTilterUp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					magHandler.sendEmptyMessage(21);
				}
			});

			flZoomLayout.addView(btTilterUp);

			btTilterCenter = new ImageButton(this);
			btTilterCenter.setBackgroundResource(R.drawable.button_rsd_special);

			FrameLayout.LayoutParams flParam2 = new FrameLayout.LayoutParams(btSize, btSize);
			flParam2.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			btTilterCenter.setLayoutParams(flParam2);
			btTilterCenter.setImageResource(R.mipmap.tilter_center);
			btTilterCenter.setScaleType(ImageView.ScaleType.FIT_CENTER);
			btTilterCenter.setPadding(btPadding, btPadding, btPadding, btPadding);

			btTilterCenter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					magHandler.sendEmptyMessage(22);
				}
			});

			flZoomLayout.addView(btTilterCenter);

			btTilterDown = new ImageButton(this);
			btTilterDown.setBackgroundResource(R.drawable.button_rsd_special);

			FrameLayout.LayoutParams flParam3 = new FrameLayout.LayoutParams(btSize, btSize);
			flParam3.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			btTilterDown.setLayoutParams(flParam3);
			btTilterDown.setImageResource(R.mipmap.tilter_down);
			btTilterDown.setScaleType(ImageView.ScaleType.FIT_CENTER);
			btTilterDown.setPadding(btPadding, btPadding, btPadding, btPadding);

			btTilterDown.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					magHandler.sendEmptyMessage(23);
				}
			});

			flZoomLayout.addView(btTilterDown);

		}

		if (GlobalApplication.panelDiagnosisInfo.UseRSDSpecialDIDO) {
			// The buttons were all removed above, so the marks of an earlier call are cleared and
			// every input is bound again; within this call, inputs already marked bound are skipped.
			for (int i = 0; i < GlobalApplication.panelDiagnosisInfo.EmergencyDI.length; i++)
				GlobalApplication.panelDiagnosisInfo.EmergencyDI[i].SettedBindData = false;
			// Fault inputs never get a button of their own. A run-state input marks its fault
			// input bound, and the switch has no case for fault codes, so a fault input is skipped
			// at any index.
			for (int i = 0; i < GlobalApplication.panelDiagnosisInfo.EmergencyDI.length; i++) {
				if (GlobalApplication.panelDiagnosisInfo.EmergencyDI[i].SettedBindData)
					continue;

				switch (GlobalApplication.panelDiagnosisInfo.EmergencyDI[i].Useage) {
				case EMERGENCY_DI_PLC_STAT:
					// The status input is only remembered, with no button; DrawAllImage reads it
					// to show or hide the emergency panel. If several exist, the last one wins.
					GlobalApplication.panelDiagnosisInfo.EmergencyDIControlStatus = GlobalApplication.panelDiagnosisInfo.EmergencyDI[i];
					GlobalApplication.panelDiagnosisInfo.EmergencyDI[i].SettedBindData = true;
					break;
				case EMERGENCY_DI_PP1_RS:
					// Every pump-1 fault input is marked bound, and the last one found becomes
					// PumpFaultIndex, which DrawAllImage checks to pick the fault image.
					for (int j = 0; j < GlobalApplication.panelDiagnosisInfo.EmergencyDI.length; j++) {
						if (GlobalApplication.panelDiagnosisInfo.EmergencyDI[j].Useage == EMERGENCY_DI_PP1_FT) {
							GlobalApplication.panelDiagnosisInfo.EmergencyDI[i].PumpFaultIndex = j;
							GlobalApplication.panelDiagnosisInfo.EmergencyDI[j].SettedBindData = true;
						}
					}

					ImageButton btPP1Image = new ImageButton(this);
					btPP1Image.setBackgroundResource(R.drawable.button_rsd_special);

					LinearLayout.LayoutParams ltParam_1 = new LinearLayout.LayoutParams(btSize, btSize);
					btPP1Image.setLayoutParams(ltParam_1);
					btPP1Image.setImageResource(R.mipmap.pp1_stop);
					btPP1Image.setScaleType(ImageView.ScaleType.FIT_CENTER);
					btPP1Image.setPadding(btPadding, btPadding, btPadding, btPadding);

					// Each button carries its input and output in its tag. A fresh outer instance
					// is made only to construct the inner info object.
					CRemoteDiagnosis.EmergencyButtonUseInfo pp1Button = new CRemoteDiagnosis().new EmergencyButtonUseInfo();
					pp1Button.Input = GlobalApplication.panelDiagnosisInfo.EmergencyDI[i];
					pp1Button.InputIndex = i;
					// The last matching pump-1 output wins. If none matches, no click listener is
					// attached and the button only displays state.
					for (int j = 0; j < GlobalApplication.panelDiagnosisInfo.EmergencyDO.length; j++) {
						if (GlobalApplication.panelDiagnosisInfo.EmergencyDO[j].Useage == EMERGENCY_DO_PP1_LATCH
								|| GlobalApplication.panelDiagnosisInfo.EmergencyDO[j].Useage == EMERGENCY_DO_PP1_PULSE) {
							pp1Button.Output = GlobalApplication.panelDiagnosisInfo.EmergencyDO[j];
							pp1Button.OutputIndex = j;

							btPP1Image.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									EmergencyButtonClick((ImageButton) v);
								}
							});
						}
					}
					btPP1Image.setTag(pp1Button);

					llEmergencyButtonBase.addView(btPP1Image);

					GlobalApplication.panelDiagnosisInfo.EmergencyDI[i].SettedBindData = true;
					break;
				// Same binding as pump 1, using the pump-2 fault input and pump-2 outputs.
				case EMERGENCY_DI_PP2_RS:
					for (int j = 0; j < GlobalApplication.panelDiagnosisInfo.EmergencyDI.length; j++) {
						if (GlobalApplication.panelDiagnosisInfo.EmergencyDI[j].Useage == EMERGENCY_DI_PP2_FT) {
							GlobalApplication.panelDiagnosisInfo.EmergencyDI[i].PumpFaultIndex = j;
							GlobalApplication.panelDiagnosisInfo.EmergencyDI[j].SettedBindData = true;
						}
					}

					ImageButton btPP2Image = new ImageButton(this);
					btPP2Image.setBackgroundResource(R.drawable.button_rsd_special);

					LinearLayout.LayoutParams ltParam_2 = new LinearLayout.LayoutParams(btSize, btSize);
					btPP2Image.setLayoutParams(ltParam_2);
					btPP2Image.setImageResource(R.mipmap.pp2_stop);
					btPP2Image.setScaleType(ImageView.ScaleType.FIT_CENTER);
					btPP2Image.setPadding(btPadding, btPadding, btPadding, btPadding);

					CRemoteDiagnosis.EmergencyButtonUseInfo pp2Button = new CRemoteDiagnosis().new EmergencyButtonUseInfo();
					pp2Button.Input = GlobalApplication.panelDiagnosisInfo.EmergencyDI[i];
					pp2Button.InputIndex = i;
					for (int j = 0; j < GlobalApplication.panelDiagnosisInfo.EmergencyDO.length; j++) {
						if (GlobalApplication.panelDiagnosisInfo.EmergencyDO[j].Useage == EMERGENCY_DO_PP2_LATCH
								|| GlobalApplication.panelDiagnosisInfo.EmergencyDO[j].Useage == EMERGENCY_DO_PP2_PULSE) {
							pp2Button.Output = GlobalApplication.panelDiagnosisInfo.EmergencyDO[j];
							pp2Button.OutputIndex = j;

							btPP2Image.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									EmergencyButtonClick((ImageButton) v);
								}
							});
						}
					}
					btPP2Image.setTag(pp2Button);

					llEmergencyButtonBase.addView(btPP2Image);

					GlobalApplication.panelDiagnosisInfo.EmergencyDI[i].SettedBindData = true;
					break;
				case EMERGENCY_DI_GATE_FO:
					ImageButton btGateImage = new ImageButton(this);
					btGateImage.setBackgroundResource(R.drawable.button_rsd_special);

					LinearLayout.LayoutParams ltParam_3 = new LinearLayout.LayoutParams(btSize, btSize);
					btGateImage.setLayoutParams(ltParam_3);
					btGateImage.setImageResource(R.mipmap.gate_normal);
					btGateImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					btGateImage.setPadding(btPadding, btPadding, btPadding, btPadding);

					CRemoteDiagnosis.EmergencyButtonUseInfo gateFoButton = new CRemoteDiagnosis().new EmergencyButtonUseInfo();
					gateFoButton.Input = GlobalApplication.panelDiagnosisInfo.EmergencyDI[i];
					gateFoButton.InputIndex = i;
					// 완전 개방 상태의 게이트 버튼은 닫힘 출력과 연결
					for (int j = 0; j < GlobalApplication.panelDiagnosisInfo.EmergencyDO.length; j++) {
						if (GlobalApplication.panelDiagnosisInfo.EmergencyDO[j].Useage == EMERGENCY_DO_GATE_CLOSE) {
							gateFoButton.Output = GlobalApplication.panelDiagnosisInfo.EmergencyDO[j];
							gateFoButton.OutputIndex = j;

							btGateImage.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									EmergencyButtonClick((ImageButton) v);
								}
							});
						}
					}
					btGateImage.setTag(gateFoButton);

					llEmergencyButtonBase.addView(btGateImage);

					GlobalApplication.panelDiagnosisInfo.EmergencyDI[i].SettedBindData = true;
					break;
				case EMERGENCY_DI_GATE_FC:

					ImageButton btGateImage2 = new ImageButton(this);
					btGateImage2.setBackgroundResource(R.drawable.button_rsd_special);

					LinearLayout.LayoutParams ltParam_4 = new LinearLayout.LayoutParams(btSize, btSize);
					btGateImage2.setLayoutParams(ltParam_4);
					btGateImage2.setImageResource(R.mipmap.gate_normal);
					btGateImage2.setScaleType(ImageView.ScaleType.FIT_CENTER);
					btGateImage2.setPadding(btPadding, btPadding, btPadding, btPadding);

					CRemoteDiagnosis.EmergencyButtonUseInfo gateFcButton = new CRemoteDiagnosis().new EmergencyButtonUseInfo();
					gateFcButton.Input = GlobalApplication.panelDiagnosisInfo.EmergencyDI[i];
					gateFcButton.InputIndex = i;
					// 완전 닫힘 상태의 게이트 버튼은 열림 출력과 연결
					for (int j = 0; j < GlobalApplication.panelDiagnosisInfo.EmergencyDO.length; j++) {
						if (GlobalApplication.panelDiagnosisInfo.EmergencyDO[j].Useage == EMERGENCY_DO_GATE_OPEN) {
							gateFcButton.Output = GlobalApplication.panelDiagnosisInfo.EmergencyDO[j];
							gateFcButton.OutputIndex = j;

							btGateImage2.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									EmergencyButtonClick((ImageButton) v);
								}
							});
						}
					}
					btGateImage2.setTag(gateFcButton);

					llEmergencyButtonBase.addView(btGateImage2);

					GlobalApplication.panelDiagnosisInfo.EmergencyDI[i].SettedBindData = true;
					break;
				// Level-switch buttons get a tag but no click listener, so they never reach
				// EmergencyButtonClick; DrawAllImage only shows or hides them.
				case EMERGENCY_DI_LS_HH:
					ImageButton btLevelHH = new ImageButton(this);
					btLevelHH.setBackgroundResource(R.drawable.button_rsd_special);

					LinearLayout.LayoutParams ltParam_5 = new LinearLayout.LayoutParams(btSize, btSize);
					btLevelHH.setLayoutParams(ltParam_5);
					btLevelHH.setImageResource(R.mipmap.ls_hh);
					btLevelHH.setScaleType(ImageView.ScaleType.FIT_CENTER);
					btLevelHH.setPadding(btPadding, btPadding, btPadding, btPadding);

					CRemoteDiagnosis.EmergencyButtonUseInfo btLevelHHButton = new CRemoteDiagnosis().new EmergencyButtonUseInfo();
					btLevelHHButton.Input = GlobalApplication.panelDiagnosisInfo.EmergencyDI[i];
					btLevelHHButton.InputIndex = i;

					btLevelHH.setTag(btLevelHHButton);

					llEmergencyButtonBase.addView(btLevelHH);

					GlobalApplication.panelDiagnosisInfo.EmergencyDI[i].SettedBindData = true;
					break;
				case EMERGENCY_DI_LS_LL:

					ImageButton btLevelLL = new ImageButton(this);
					btLevelLL.setBackgroundResource(R.drawable.button_rsd_special);

					LinearLayout.LayoutParams ltParam_6 = new LinearLayout.LayoutParams(btSize, btSize);
					btLevelLL.setLayoutParams(ltParam_6);
					btLevelLL.setImageResource(R.mipmap.ls_ll);
					btLevelLL.setScaleType(ImageView.ScaleType.FIT_CENTER);
					btLevelLL.setPadding(btPadding, btPadding, btPadding, btPadding);

					CRemoteDiagnosis.EmergencyButtonUseInfo btLevelLLButton = new CRemoteDiagnosis().new EmergencyButtonUseInfo();
					btLevelLLButton.Input = GlobalApplication.panelDiagnosisInfo.EmergencyDI[i];
					btLevelLLButton.InputIndex = i;

					btLevelLL.setTag(btLevelLLButton);

					llEmergencyButtonBase.addView(btLevelLL);

					GlobalApplication.panelDiagnosisInfo.EmergencyDI[i].SettedBindData = true;
					break;
				}
			}
		}
		// Set only on success, so GET_IMAGE stops calling DrawDataSet and onResume may show the
		// surfaces.
		dataSetted = true;
		return true;
	}

	/**
	 * Confirms an emergency output before it is flagged. For each status input, a true value shows
	 * a refusing toast and returns, while a false value opens a dialog naming the action.
	 * Confirming only sets ExecuteEmergencyOutput on the tagged output. With no status input
	 * present, nothing happens.
	 */
	public void EmergencyButtonClick(ImageButton curButton) {
		String title = "";

		for (int i = 0; i < GlobalApplication.panelDiagnosisInfo.EmergencyDI.length; i++) {
			if (GlobalApplication.panelDiagnosisInfo.EmergencyDI[i].Useage != EMERGENCY_DI_PLC_STAT)
				continue;

			if (GlobalApplication.panelDiagnosisInfo.EmergencyDI[i].CurrentStatus) {
				Toast.makeText(getApplicationContext(), "메인 컨트롤러의 동작상태가 이상일 경우에만 동작시킬 수 있습니다.", Toast.LENGTH_LONG)
						.show();
				return;
			} else {
				CRemoteDiagnosis.EmergencyButtonUseInfo buttonTag = (CRemoteDiagnosis.EmergencyButtonUseInfo) curButton.getTag();
				final CRemoteDiagnosis.RSDSpecialEmergency tagEmergency = buttonTag.Input;
				// Only buttons for which DrawDataSet found an output have a listener that calls
				// this, so the index refers to that output.
				final int outputIndex = buttonTag.OutputIndex;

				switch (GlobalApplication.panelDiagnosisInfo.EmergencyDO[outputIndex].Useage) {
				// For the pump-1 latch, a running input gives the stop message and breaks. A
				// stopped input falls through to the pulse case and gives the run message. Pump 2
				// reaches the same result with if-else.
				case EMERGENCY_DO_PP1_LATCH:
					if (tagEmergency.CurrentStatus) {
						title = "펌프#1을 정지합니다.";
						break;
					}
				case EMERGENCY_DO_PP1_PULSE:
					title = "펌프#1을 동작합니다.";
					break;
				case EMERGENCY_DO_PP2_LATCH:
					if (tagEmergency.CurrentStatus)
						title = "펌프#2을 정지합니다.";
					else
						title = "펌프#2을 동작합니다.";
					break;
				case EMERGENCY_DO_PP2_PULSE:
					title = "펌프#2을 동작합니다.";
					break;

				case EMERGENCY_DO_GATE_OPEN:
					title = "게이트를 엽니다.";
					break;

				case EMERGENCY_DO_GATE_CLOSE:
					title = "게이트를 닫습니다.";
					break;

				// An output code without a case gives an empty message, but the dialog still
				// offers to set the flag.
				default:
					title = "";
					break;
				}

				// The positive button (dialog_clo) only dismisses, and the negative button
				// (dialog_ok) sets the flag. Because the dialog is not cancelable, one of them
				// must be pressed.
				new AlertDialog.Builder(getParent()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(title).setCancelable(false)
						.setTitle(R.string.dialog_confirm).setPositiveButton(R.string.dialog_clo, null)
						.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								GlobalApplication.panelDiagnosisInfo.EmergencyDO[outputIndex].ExecuteEmergencyOutput = true;
							}
						}).show();
			}
		}

	}

	/**
	 * Shows the same confirmation for a message whose Bundle holds the text under "msg" and the
	 * output index under "index". The bundle is final so the later click can still read the index.
	 */
	Handler emergencyOutMessageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			final Bundle b = msg.getData();

			new AlertDialog.Builder(getParent()).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(b.getString("msg")).setCancelable(false)
					.setTitle(R.string.dialog_confirm).setPositiveButton(R.string.dialog_clo, null)
					.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							GlobalApplication.panelDiagnosisInfo.EmergencyDO[b.getInt("index")].ExecuteEmergencyOutput = true;
						}
				}).show();
		}

	};

	/**
	 * Every touch event, including each move, recentres the box on the finger within the clamped
	 * range and redraws both surfaces. Returning true keeps the rest of the gesture coming here.
	 */
	public View.OnTouchListener totalTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			int curX = (int) event.getX();
			int curY = (int) event.getY();

			SetExpandAreaPosition(curX, curY);
			DrawAllImage();

			return true;
		}
	};

	/**
	 * Turns packed 3-byte pixels in blue, green, red order into an opaque bitmap; imageChannel is
	 * not consulted. The buffer must hold at least width*height*3 bytes. Example: bytes 0x10,
	 * 0x20, 0x30 give red 0x30, green 0x20, blue 0x10.
	 */
	public Bitmap ByteArrayToBitmap(byte[] fromBuf, int width, int height) {
		int totalCnt = width * height;

		int[] colors = new int[totalCnt];

		for (int i = 0; i < totalCnt; i++) {
			int b = (fromBuf[i * 3 + 0] & 0xFF);
			int g = (fromBuf[i * 3 + 1] & 0xFF);
			int r = (fromBuf[i * 3 + 2] & 0xFF);

			colors[i] = Color.argb(ALPHA, r, g, b);
		}

		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Paints the scaled frame and box on the full view. It then crops the box out of the source
	 * bitmap, stretches the crop over the zoomed view, and refreshes the light and emergency
	 * images from shared status. Any exception, such as a null canvas, is printed and drops the
	 * rest of this pass.
	 */
	public void DrawAllImage() {
		try {
			// lockCanvas returns null while the surface is not ready, which ends in the catch
			// below. Nothing is drawn before scaleImage and originalImage hold a frame, so a
			// touch before it leaves the surface unlocked.
			if (scaleImage == null)
				return;
			canvasTotal = shTotal.lockCanvas();
			canvasTotal.drawBitmap(scaleImage, 0, 0, null);
			canvasTotal.drawRect(expandArea, drawPaint);
			shTotal.unlockCanvasAndPost(canvasTotal);

			// Box coordinates are display pixels, so they are scaled to address the source bitmap.
			// Example: wRatio 2.0 with box left 160 and width 320 crops from x 320 with width 640.
			int ltX = (int) (expandArea.left * wRatio);
			int ltY = (int) (expandArea.top * hRatio);
			int width = (int) (expandWidth * wRatio);
			int height = (int) (expandHeight * hRatio);

			expandImage = Bitmap.createBitmap(originalImage, ltX, ltY, width, height);
			expandImage = Bitmap.createScaledBitmap(expandImage, svPart.getWidth(), svPart.getHeight(), true);

			canvasPart = shPart.lockCanvas();
			canvasPart.drawBitmap(expandImage, 0, 0, null);
			shPart.unlockCanvasAndPost(canvasPart);

			// While the light is on, the off image is shown, matching what a tap would send.
			if (btLightControl != null) {
				if (GlobalApplication.panelDiagnosisInfo.LightTurnOn) {
					btLightControl.setImageResource(R.mipmap.rsd_lignt_off);
				}
				else {
					btLightControl.setImageResource(R.mipmap.rsd_lignt_on);
				}
			}

			// 버튼식 비상동작을 사용하는 경우
			if (GlobalApplication.panelDiagnosisInfo.UseRSDSpecialDIDO) {
				// The panel shows only while a status input is bound and reads false. When it
				// reads true, the panel is hidden and the icons are not updated; with no status
				// input bound, the method ends here.
				if (GlobalApplication.panelDiagnosisInfo.EmergencyDIControlStatus != null) {
					if (!GlobalApplication.panelDiagnosisInfo.EmergencyDIControlStatus.CurrentStatus) {
						// 레이아웃의 출력이 되어있지 않은 경우 출력
						if (llEmergencyBase.getVisibility() != View.VISIBLE)
							llEmergencyBase.setVisibility(View.VISIBLE);
					} else {
						// 레이아웃이 출력되어 있는 경우 숨김
						if (llEmergencyBase.getVisibility() == View.VISIBLE)
							llEmergencyBase.setVisibility(View.GONE);

						return;
					}
				} else
					return;

				// Only ImageButtons whose tag's class is exactly EmergencyButtonUseInfo are
				// updated; other children are skipped.
				for (int i = 0; i < llEmergencyButtonBase.getChildCount(); i++) {
					View curView = llEmergencyButtonBase.getChildAt(i);

					if (curView.getClass() != ImageButton.class)
						continue;

					Object curViewTag = curView.getTag();
					if (curViewTag == null)
						continue;

					if (curViewTag.getClass() != CRemoteDiagnosis.EmergencyButtonUseInfo.class)
						continue;

					ImageButton imageView = (ImageButton) curView;
					CRemoteDiagnosis.EmergencyButtonUseInfo curButtonUseInfo = (CRemoteDiagnosis.EmergencyButtonUseInfo) imageView.getTag();

					CRemoteDiagnosis.RSDSpecialEmergency currInput = curButtonUseInfo.Input;

					switch (currInput.Useage) {
					// When a fault input was paired and is active, the fault image takes priority
					// over the run and stop images.
					case EMERGENCY_DI_PP1_RS:
						if (currInput.PumpFaultIndex >= 0
								&& GlobalApplication.panelDiagnosisInfo.EmergencyDI[currInput.PumpFaultIndex].CurrentStatus) {
							imageView.setImageResource(R.mipmap.pp1_ft);
						} else {
							if (currInput.CurrentStatus) {
								imageView.setImageResource(R.mipmap.pp1_run);
							} else {
								imageView.setImageResource(R.mipmap.pp1_stop);
							}
						}
						break;
					case EMERGENCY_DI_PP2_RS:
						if (currInput.PumpFaultIndex >= 0
								&& GlobalApplication.panelDiagnosisInfo.EmergencyDI[currInput.PumpFaultIndex].CurrentStatus) {
							imageView.setImageResource(R.mipmap.pp2_ft);
						} else {
							if (currInput.CurrentStatus) {
								imageView.setImageResource(R.mipmap.pp2_run);
							} else {
								imageView.setImageResource(R.mipmap.pp2_stop);
							}
						}
						break;
					case EMERGENCY_DI_GATE_FO:
						if (currInput.CurrentStatus) {
							imageView.setImageResource(R.mipmap.gate_fo);
						} else {
							imageView.setImageResource(R.mipmap.gate_normal);
						}
						break;
					case EMERGENCY_DI_GATE_FC:
						if (currInput.CurrentStatus) {
							imageView.setImageResource(R.mipmap.gate_fc);
						} else {
							imageView.setImageResource(R.mipmap.gate_normal);
						}
						break;
					// Level buttons are visible only while their input is active and are removed
					// from the layout otherwise.
					case EMERGENCY_DI_LS_HH:
						if (currInput.CurrentStatus) {
							imageView.setVisibility(View.VISIBLE);
						} else {
							imageView.setVisibility(View.GONE);
						}
						break;
					case EMERGENCY_DI_LS_LL:
						if (currInput.CurrentStatus) {
							imageView.setVisibility(View.VISIBLE);
						} else {
							imageView.setVisibility(View.GONE);
						}
						break;
					}

				}
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Sets the zoom factor, recomputes the box size and the allowed centre range, then re-places
	 * the box around its old centre. It needs expandArea set and a nonzero magni. Example: a
	 * 640x480 display with magni 2 gives a 320x240 box, centre x 160 to 479 and centre y 120 to
	 * 359.
	 */
	public void ChangeMagnificationValue(int magni) {
		int centerX = expandArea.centerX();
		int centerY = expandArea.centerY();

		magnification = magni;
		expandWidth = displayWidth / magnification;
		expandHeight = displayHeight / magnification;

		expandHalfX = expandWidth / 2;
		expandHalfY = expandHeight / 2;

		expandMinX = expandHalfX;
		expandMaxX = (displayWidth - expandHalfX) - 1;
		expandMinY = expandHalfY;
		expandMaxY = (displayHeight - expandHalfY) - 1;

		SetExpandAreaPosition(centerX, centerY);
	}

	/**
	 * Clamps the centre into that range and rebuilds the box, so it stays inside the display.
	 * Example with the numbers above: x 20 becomes 160 with left 0, and x 600 becomes 479 with
	 * left 319 and right 639.
	 */
	public void SetExpandAreaPosition(int centerX, int centerY) {
		if (centerX >= expandMinX) {
			if (centerX > expandMaxX)
				centerX = expandMaxX;
		} else
			centerX = expandMinX;

		if (centerY >= expandMinY) {
			if (centerY > expandMaxY)
				centerY = expandMaxY;
		} else
			centerY = expandMinY;

		int left = centerX - expandHalfX;
		int top = centerY - expandHalfY;

		expandArea.left = left;
		expandArea.top = top;
		expandArea.right = left + expandWidth;
		expandArea.bottom = top + expandHeight;
	}

	public class ThreadResultHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// STREAM_DATA_RESET rebuilds the layout; GET_IMAGE renders the frame held in streamImageDataBuf.
			case CThreadPanelDiagnosis.STREAM_DATA_RESET:
				DrawDataSet();
				break;

			// Builds the layout on the first frame if needed, and drops the frame while the
			// surface has no size. Frames are also dropped once the thread is null or no longer
			// alive.
			case CThreadPanelDiagnosis.GET_IMAGE:
				try {
					if (dataSetted || DrawDataSet()) {
						if (GlobalApplication.threadPanelDiagnosis == null
								|| !GlobalApplication.threadPanelDiagnosis.isAlive())
							break;

						// Half-resolution frames are built at half the full size, and label
						// positions are halved with them. Example: a label at 103,65 is drawn at
						// 51,32 outside high-definition mode.
						int reductionValue = 2;
						if (GlobalApplication.threadPanelDiagnosis.GetHighDefinitionMode())
							reductionValue = 1;

						if (GlobalApplication.panelDiagnosisInfo.UsePNGImage) {
							// pngDataLength says how many buffer bytes make up the PNG. Decoded
							// and array-built bitmaps are immutable, so each is copied to a
							// mutable one before the Canvas below draws labels on it.
							originalImage = BitmapFactory.decodeByteArray(streamImageDataBuf, 0, pngDataLength);
							originalImage = originalImage.copy(Bitmap.Config.ARGB_8888, true);
						} else {
							originalImage = ByteArrayToBitmap(streamImageDataBuf, fullImageWidth / reductionValue,
									fullImageHeight / reductionValue);
							originalImage = originalImage.copy(Bitmap.Config.ARGB_8888, true);
						}

						Canvas canvasTemp = new Canvas(originalImage);
						int countTemp = streamDescriptions.GetCount();
						for (int i = 0; i < countTemp; i++) {
							StreamDescription descTemp = streamDescriptions.GetDescription(i);

							if (descTemp.troubleStat == 0)
								canvasTemp.drawText(descTemp.description, (descTemp.posX / reductionValue),
										(descTemp.posY / reductionValue), normalPaint);
							else
								canvasTemp.drawText(descTemp.description, (descTemp.posX / reductionValue),
										(descTemp.posY / reductionValue), troublePaint);
						}

						// scaleImage fills the full view, while originalImage stays at source size
						// for the zoom crop in DrawAllImage.
						scaleImage = Bitmap.createScaledBitmap(originalImage, displayWidth, displayHeight, true);

						DrawAllImage();
					}
				} catch (Exception err) {
					err.printStackTrace();
				}
				break;
			}
		}
	}

	Bitmap originalImage;
	Bitmap scaleImage;
	Bitmap expandImage;

	/**
	 * Box state in display pixels: size, half size and the clamped range of its centre, all
	 * recomputed by ChangeMagnificationValue.
	 */
	Rect expandArea;
	int expandWidth;
	int expandHeight;
	/**
	 * DrawDataSet overwrites this with 2 before any box is drawn.
	 */
	int magnification = 4;
	int expandHalfX, expandHalfY;
	int expandMinX, expandMinY;
	int expandMaxX, expandMaxY;

	int fullPixelLen;
	int halfPixelLen;

	/**
	 * Static stream geometry written outside this activity and read in onResume.
	 */
	public static int streamImageHalfWidth;
	public static int streamImageHalfHeight;

	public int fullImageWidth;
	public int fullImageHeight;

	/**
	 * imageChannel is bytes per pixel; pngDataLength is the number of valid PNG bytes in the
	 * buffer.
	 */
	public static int imageChannel;
	public static int pngDataLength;

	public static int streamDescCount;
	public static int halfStreamBufLen;
	public static int fullStreamBufLen;

	/**
	 * Static, so the frame buffer and label list outlive any one activity instance.
	 */
	public static byte[] streamImageDataBuf;
	public static StreamDescriptions streamDescriptions;

	Canvas canvasTotal;
	Canvas canvasPart;

	SurfaceView svTotal;
	SurfaceView svPart;

	SurfaceHolder shTotal;
	SurfaceHolder shPart;

	Paint drawPaint;
	Paint normalPaint;
	Paint troublePaint;

	int displayWidth;
	int displayHeight;

	/**
	 * Source pixels per display pixel, set in DrawDataSet.
	 */
	float wRatio;
	float hRatio;

	final public byte ALPHA = (byte) 0xFF; // 알파값 채널:투명하지 않음
	/**
	 * Never reset in this class, so STREAM_DATA_RESET rebuilds over the existing layout.
	 */
	boolean dataSetted = false;

	// EMERGENCY_DI 내용 정의
	private final int EMERGENCY_DI_PLC_STAT = 1; // DI-01
	private final int EMERGENCY_DI_PP1_RS = 2; // DI-02
	private final int EMERGENCY_DI_PP2_RS = 3; // DI-03
	private final int EMERGENCY_DI_PP1_FT = 4; // DI-04
	private final int EMERGENCY_DI_PP2_FT = 5; // DI-05
	private final int EMERGENCY_DI_GATE_FO = 6; // DI-06
	private final int EMERGENCY_DI_GATE_FC = 7; // DI-07
	private final int EMERGENCY_DI_LS_HH = 8; // DI-08
	private final int EMERGENCY_DI_LS_LL = 9; // DI-09

	// EMERGENCY_DO 내용 정의
	private final int EMERGENCY_DO_PP1_LATCH = 3;
	/**
	 * Matched only against EmergencyDO[].Useage. The values overlap some input codes but are never
	 * compared with inputs.
	 */
	private final int EMERGENCY_DO_PP1_PULSE = 4;
	private final int EMERGENCY_DO_PP2_LATCH = 5;
	private final int EMERGENCY_DO_PP2_PULSE = 6;
	private final int EMERGENCY_DO_GATE_OPEN = 7;
	private final int EMERGENCY_DO_GATE_CLOSE = 8;

	LinearLayout llEmergencyBase;
	LinearLayout llEmergencyButtonBase;

	ImageButton btLightControl;

	FrameLayout flZoomLayout;
	ImageButton btTilterUp;
	ImageButton btTilterCenter;
	ImageButton btTilterDown;

	/**
	 * One text label drawn on each frame. Positions are in full-frame pixels and shifted here, so
	 * x 100, y 50 becomes 103, 65. The text is the first len bytes decoded with the default
	 * charset, followed by the normal or trouble status string.
	 */
	public class StreamDescription {
		int posX;
		int posY;

		int troubleStat;
		int length;
		String description;

		public StreamDescription(int x, int y, int err, int len, byte[] data) {
			posX = x + 3;
			posY = y + 15;
			troubleStat = err;
			length = len;
			description = new String(data, 0, length);

			if (troubleStat == 0)
				description = description + " " + getString(R.string.status_normal);
			else
				description = description + " " + getString(R.string.status_trouble);
		}

	}

	/**
	 * Ordered label list; each GET_IMAGE frame draws every entry held at that moment.
	 */
	public class StreamDescriptions {
		ArrayList<StreamDescription> streamDescriptions;

		public StreamDescriptions() {
			streamDescriptions = new ArrayList<StreamDescription>();
		}

		public void Clear() {
			streamDescriptions.clear();
		}

		public int GetCount() {
			return streamDescriptions.size();
		}

		public void AddNewDescription(int x, int y, int err, int len, byte[] data) {
			StreamDescription newDesc = new StreamDescription(x, y, err, len, data);
			streamDescriptions.add(newDesc);
		}

		public StreamDescription GetDescription(int i) {
			return streamDescriptions.get(i);
		}
	}

	/**
	 * Maps message codes to actions. 10 and 11 flip a stored preference and push the new value to
	 * the thread. 13 to 15 set light and recalibration flags, and 21 to 23 set tilter flags. Every
	 * other code except 0 becomes the new magnification.
	 */
	public class ChangeMagnificationHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// 0은 처리하지 않음
			case 0:
				// If zero reached the default branch, ChangeMagnificationValue would divide by it.
				break;

			case 10:
				// Reads the stored view mode, sends the opposite to the thread, then stores it.
				// The stored default is false, so the first press turns the mode on.
				SharedPreferences sittings = getSharedPreferences("RSD", Activity.MODE_PRIVATE);
				boolean rsdViewModeOn = sittings.getBoolean("rsd_view_mode", false);
				GlobalApplication.threadPanelDiagnosis.SetComposeViewModeStatus(!rsdViewModeOn);

				SharedPreferences.Editor viewModeChangeEditor = sittings.edit();
				viewModeChangeEditor.putBoolean("rsd_view_mode", !rsdViewModeOn);
				viewModeChangeEditor.apply();

				break;

			case 13:
				GlobalApplication.threadPanelDiagnosis.SetInLightControlFlag(false);
				break;
			case 14:
				GlobalApplication.threadPanelDiagnosis.SetInLightControlFlag(true);
				break;
			// Clears the light-control flag before asking the thread to recalibrate.
			case 15:
				GlobalApplication.threadPanelDiagnosis.SetInLightControlFlag(false);
				GlobalApplication.threadPanelDiagnosis.SetRecalibrationFlag();
				break;

			case 22:
				GlobalApplication.threadPanelDiagnosis.SetTilterControlFlag(2);
				break;

			case 21:
				GlobalApplication.threadPanelDiagnosis.SetTilterControlFlag(1);
				break;

			case 23:
				GlobalApplication.threadPanelDiagnosis.SetTilterControlFlag(3);
				break;

			case 11:
				SharedPreferences sit = getSharedPreferences("RSD", Activity.MODE_PRIVATE);
				boolean isHighMode = sit.getBoolean("rsd_high_definition_mode", false);

				// GET_IMAGE reads the mode from the thread on each frame, but the ratios and text
				// size change only when DrawDataSet runs again.
				GlobalApplication.threadPanelDiagnosis.SetDefinitionModeStatus(!isHighMode);

				SharedPreferences.Editor edit = sit.edit();
				edit.putBoolean("rsd_high_definition_mode", !isHighMode);
				edit.apply();

				break;

			default:
				// There is no zoom window to resize before the first layout.
				if (expandArea == null)
					break;
				// Example: message 4 on a 640x480 display shrinks the box to 160x120 around its
				// current centre and redraws.
				ChangeMagnificationValue(msg.what);
				DrawAllImage();
				break;
			}
		}
	}

}
