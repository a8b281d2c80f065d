/*
 * Shows a stream image and a zoomed crop of it on two SurfaceViews, with captions and, when the
 * diagnosis info asks for it, a panel of emergency buttons. Frames arrive as messages on
 * ThreadResultHandler: each GET_IMAGE decodes the shared static byte buffer into a bitmap, draws
 * the StreamDescriptions captions on it, scales it for the full view, and DrawAllImage crops the
 * rectangle set by touch or magnification for the second view. onResume sizes the buffer and asks
 * ActivitySelfDiagnosisTab.diagnosisThread for images, and DrawDataSet must succeed once the
 * surfaces have a size before anything is drawn. ChangeMagnificationHandler turns small message
 * codes into preference toggles, thread flags or a new magnification. Emergency buttons are built
 * from EmergencyDI and EmergencyDO, re-skinned on every frame, and a confirmed click only sets
 * ExecuteEmergencyOutput on the bound output.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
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

public class ActivitySelfDiagnosisCam extends Activity {

	private String tag = "ActivitySelfDiagnosisCam";
	/**
	 * Read from the "From" intent extra; when true, back closes the screen at once with no
	 * disconnect dialog.
	 */
	private boolean openFromHmiFlag;

	/**
	 * Public static so other classes can reach this instance's captions; each onCreate replaces
	 * it, along with both handlers.
	 */
	public static StreamDescriptions streamDescriptions;
	public static int streamDescCount;

	/**
	 * Set true only at the end of a successful DrawDataSet; until then onResume leaves the
	 * surfaces alone and the first GET_IMAGE runs the setup.
	 */
	boolean dataSetted = false;
	/**
	 * Both handlers are built in onCreate on the main thread, so their messages are handled there,
	 * where views may be touched.
	 */
	public static ThreadResultHandler resultHandler;
	public static ChangeMagnificationHandler magHandler;

	/**
	 * Full size is always twice the half size read from ActivitySelfDiagnosisStat in onResume;
	 * imageChannel is the byte count per pixel.
	 */
	public int fullImageWidth;
	public int fullImageHeight;
	public int halfImageWidth;
	public int halfImageHeight;
	public int imageChannel;

	/**
	 * Size of svTotal in pixels at setup; expandArea and the clamp bounds are in these
	 * coordinates.
	 */
	int displayWidth;
	int displayHeight;

	SurfaceView svTotal;
	SurfaceView svPart;
	SurfaceHolder shTotal;
	SurfaceHolder shPart;
	Canvas canvasTotal;
	Canvas canvasPart;

	/**
	 * Zoom rectangle in svTotal coordinates; it stays null until DrawDataSet, and the default
	 * branch of the magnification handler tests for that.
	 */
	Rect expandArea;
	/**
	 * Example: half size 320x240 with 3 channels gives halfStreamBufLen 76800*3 = 230400 and
	 * fullStreamBufLen 307200*3 = 921600 bytes.
	 */
	public static int fullStreamBufLen;
	public static int halfStreamBufLen;
	/**
	 * Always sized for the full frame, so it can hold a frame in either definition mode.
	 */
	public static byte[] streamImageDataBuf;

	/**
	 * originalImage stays at the decoded size so the crop can be taken from it; scaleImage is the
	 * same frame stretched to the display size.
	 */
	Bitmap originalImage;
	Bitmap scaleImage;

	Paint drawPaint;
	Paint normalPaint;
	Paint troublePaint;

	//rsd special
	FrameLayout flZoomLayout;
	LinearLayout llEmergencyBase;
	LinearLayout llEmergencyButtonBase;
	ImageButton btLightControl;
	public final byte ALPHA = (byte) 0xFF;
	/**
	 * The zoom rectangle is the display size divided by this value; setup always resets it to 4.
	 */
	int magnification = 4;
	/**
	 * Multiply a display coordinate by these to get a pixel in the decoded frame.
	 */
	float wRatio;
	float hRatio;
	Bitmap expandImage;
	/**
	 * Allowed range for the rectangle's centre, so the rectangle never leaves the display.
	 */
	int expandMinX;
	int expandMaxX;
	int expandMinY;
	int expandMaxY;
	int expandHalfX;
	int expandHalfY;
	int expandWidth;
	int expandHeight;
	int halfPixelLen;
	int fullPixelLen;

	//rsd emrgency
	private final int EMERGENCY_DI_PLC_STAT = 1;
	private final int EMERGENCY_DI_PP1_RS = 2;
	private final int EMERGENCY_DI_PP2_RS = 3;
	private final int EMERGENCY_DI_PP1_FT = 4;
	private final int EMERGENCY_DI_PP2_FT = 5;
	private final int EMERGENCY_DI_GATE_FO = 6;
	private final int EMERGENCY_DI_GATE_FC = 7;
	private final int EMERGENCY_DI_LS_HH = 8;
	private final int EMERGENCY_DI_LS_LL = 9;
	private final int EMERGENCY_DO_PP1_LATCH = 3;
	private final int EMERGENCY_DO_PP1_PULSE = 4;
	private final int EMERGENCY_DO_PP2_LATCH = 5;
	private final int EMERGENCY_DO_PP2_PULSE = 6;
	private final int EMERGENCY_DO_GATE_OPEN = 7;
	private final int EMERGENCY_DO_GATE_CLOSE = 8;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Caption text size 10 here is the normal-mode size; DrawDataSet sets it again from the
		// definition mode.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.self_diagnosis_cam);

		openFromHmiFlag = getIntent().getBooleanExtra("From", false);

		drawPaint = new Paint();
		normalPaint = new Paint();
		troublePaint = new Paint();
		drawPaint.setColor(Color.YELLOW);
		drawPaint.setStyle(Paint.Style.STROKE);
		normalPaint.setAntiAlias(true);
		normalPaint.setColor(Color.GREEN);
		normalPaint.setTextSize(10.0F);
		troublePaint.setAntiAlias(true);
		troublePaint.setColor(Color.RED);
		troublePaint.setTextSize(10.0F);

		// Keeps magnification messages from resizing a rectangle that does not exist yet.
		expandArea = null;

		resultHandler = new ThreadResultHandler();
		magHandler = new ChangeMagnificationHandler();
		streamDescriptions = new StreamDescriptions();
	}

	@Override
	public void onResume() {
		super.onResume();

		// svTotal is only found in DrawDataSet, so the surfaces hidden in onPause are shown again
		// only after setup has run.
		if(dataSetted) {
			svTotal.setVisibility(View.VISIBLE);
			svPart.setVisibility(View.VISIBLE);
		}

		halfImageWidth = ActivitySelfDiagnosisStat.streamImageHalfWidth;
		halfImageHeight = ActivitySelfDiagnosisStat.streamImageHalfHeight;
		imageChannel = ActivitySelfDiagnosisStat.imageChannel;
		fullImageWidth = halfImageWidth * 2;
		fullImageHeight = halfImageHeight * 2;

		// Images are requested only when the width, height and channel count are all positive;
		// otherwise the worker is not told to switch view.
		if(halfImageWidth > 0 && halfImageHeight > 0 && imageChannel > 0) {
			halfPixelLen = halfImageWidth * halfImageHeight;
			fullPixelLen = fullImageWidth * fullImageHeight;
			halfStreamBufLen = halfPixelLen * imageChannel;
			fullStreamBufLen = fullPixelLen * imageChannel;
			// A new array on every resume, so the buffer follows any change in image size.
			streamImageDataBuf = new byte[fullStreamBufLen];

			ActivitySelfDiagnosisTab.diagnosisThread.ChangeCurrentView(CThreadDiagnosis.GET_IMAGE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// onPause can run before any setup, when svTotal is still null.
		if(svTotal != null) {
			svTotal.setVisibility(View.INVISIBLE);
			svPart.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// Opened from the HMI: plain back. Otherwise a Yes/No dialog is shown on the parent
		// activity, and Yes stops the comm thread and closes this screen.
		if(openFromHmiFlag) {
			super.onBackPressed();
			return;
		}

		new AlertDialog.Builder(getParent()).setTitle(R.string.dialog_confirm).setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(R.string.dialog_disconnect).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				try {
					// Interrupt comes first; if it throws, the exception is printed and finish is
					// not reached.
					ActivityMain.commThread.interrupt();
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		})
				.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				}).show();
	}

	/**
	 * STREAM_DATA_RESET repeats the whole setup, so buttons are rebuilt and the zoom returns to 4x
	 * at the centre; GET_IMAGE decodes and draws one frame.
	 */
	public class ThreadResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int condition = msg.what;
			int gab = 2;

			switch(condition) {
				case CThreadDiagnosis.STREAM_DATA_RESET:
					// The result is ignored; a failed reset leaves dataSetted as it was.
					DrawDataSet();
					break;
				case CThreadDiagnosis.GET_IMAGE:
					// Setup is retried on each frame until the surfaces have a size; frames before
					// that are dropped.
					if(!dataSetted) {
						if(!DrawDataSet())
							return;
					}

					if(ActivitySelfDiagnosisTab.diagnosisThread.GetHighDefinitionMode()) gab = 1;
					// gab picks the decoded size. In normal mode the frame is half size, e.g.
					// 640/2 x 480/2 = 320x240; in high-definition mode gab is 1 and the full
					// 640x480 is read. Caption positions are divided by the same gab so they land
					// on the same pixels. The crop ratios follow that size too, as the mode may
					// have changed since setup.
					wRatio = (float)(fullImageWidth / gab) / displayWidth;
					hRatio = (float)(fullImageHeight / gab) / displayHeight;
					// The worker fills the buffer and the captions holding this lock, so they are
					// not read while the next frame comes in.
					synchronized(ActivitySelfDiagnosisTab.diagnosisThread) {
						// The bitmap built from a colour array is immutable, so it is copied as
						// mutable before a Canvas can write captions on it.
						originalImage = ByteArrayToBitmap(streamImageDataBuf, fullImageWidth / gab, fullImageHeight / gab)
								.copy(Bitmap.Config.ARGB_8888, true);
						Canvas canvas = new Canvas(originalImage);
						int cnt = streamDescriptions.GetCount();
						for(int i=0; i<cnt; i++) {
							StreamDescription sd = streamDescriptions.GetDescription(i);

							// troubleStat 0 draws green with normalPaint; any other value draws
							// red.
							if(sd.troubleStat == 0) {
								canvas.drawText(sd.description, (float)(sd.posX / gab), (float)(sd.posY / gab), normalPaint);
							}
							else {
								canvas.drawText(sd.description, (float)(sd.posX / gab), (float)(sd.posY / gab), troublePaint);
							}
						}
					}

					// Scaled only for the full view; the crop is taken from the unscaled
					// originalImage so the zoom keeps the decoded detail.
					scaleImage = Bitmap.createScaledBitmap(originalImage, displayWidth, displayHeight, true);
					DrawAllImage();
					break;
			}
		}
	}

	/**
	 * Codes 10 and 11 flip a stored preference, 13 and 14 set the light control flag, 15 asks for
	 * recalibration, 0 does nothing, and every other value, 12 included, becomes the
	 * magnification.
	 */
	public class ChangeMagnificationHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int condition = msg.what;
			// Preferences in the private "RSD" file are read again for each message.
			SharedPreferences pref = getSharedPreferences("RSD", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor;

			switch(condition) {
				case 0:
					break;
				case 10:
					// The flipped value goes to the thread first and is then saved with apply,
					// which writes in the background.
					boolean currentViewMode = pref.getBoolean("rsd_view_mode", false);
					ActivitySelfDiagnosisTab.diagnosisThread.SetComposeViewModeStatus(!currentViewMode);
					editor = pref.edit();
					editor.putBoolean("rsd_view_mode", !currentViewMode);
					editor.apply();
					break;
				case 11:
					// The next GET_IMAGE picks up the new mode through GetHighDefinitionMode, but
					// caption text size only changes at the next DrawDataSet.
					boolean currentHdMode = pref.getBoolean("rsd_high_definition_mode", false);
					ActivitySelfDiagnosisTab.diagnosisThread.SetDefinitionModeStatus(!currentHdMode);
					editor = pref.edit();
					editor.putBoolean("rsd_high_definition_mode", !currentHdMode);
					editor.apply();
					break;
				case 13:
					ActivitySelfDiagnosisTab.diagnosisThread.SetInLightControlFlag(false);
					break;
				case 14:
					ActivitySelfDiagnosisTab.diagnosisThread.SetInLightControlFlag(true);
					break;
				case 15:
					ActivitySelfDiagnosisTab.diagnosisThread.SetRecalibrationFlag();
					break;
				default:
					// There is no zoom window to resize before the first layout.
					if(expandArea == null) break;
					// any other value is a new magnification factor
					ChangeMagnificationValue(condition);
					DrawAllImage();
					break;
			}
		}
	}

	/**
	 * Reads three bytes per pixel in blue, green, red order, whatever imageChannel is, so imgArr
	 * must hold at least width*height*3 bytes. Masking with 0xff turns each signed byte into 0 to
	 * 255; Color.rgb gives full alpha. Example: bytes 0x10, 0x20, 0xFF give red 255, green 32,
	 * blue 16.
	 */
	public Bitmap ByteArrayToBitmap(byte[] imgArr, int width, int height) {
		int pixelNum = width * height;
		int[] colorArr = new int[pixelNum];
		int count = 0;
		for(int i=0; i<pixelNum; i++) {
			int red = 0, green = 0, blue = 0;
			blue = imgArr[count++] & 0xff;
			green = imgArr[count++] & 0xff;
			red = imgArr[count++] & 0xff;

			colorArr[i] = Color.rgb(red, green, blue);
		}
		return Bitmap.createBitmap(colorArr, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Draws the full view with the yellow outline, crops the outlined area from the decoded frame
	 * into the zoom view, then refreshes the emergency buttons.
	 */
	public void DrawAllImage() {
		try {
			// Depends on DrawDataSet having run: holders, expandArea and the ratios are all set
			// there, and each frame sets the ratios again. Any exception is printed and that frame
			// is simply not drawn.
			canvasTotal = shTotal.lockCanvas();
			// Drawn at the origin with no scaling because scaleImage already has the display size.
			canvasTotal.drawBitmap(scaleImage, 0.0F, 0.0F, null);
			canvasTotal.drawRect(expandArea, drawPaint);
			shTotal.unlockCanvasAndPost(canvasTotal);
			// Example: display 640x480, decoded 320x240, so both ratios are 0.5; at magnification
			// 4 the centred rectangle is left 240, top 180, 160x120, giving a crop at 120,90 of
			// 80x60.
			expandImage = Bitmap.createBitmap(originalImage, 	(int)(expandArea.left * wRatio), (int)(expandArea.top * hRatio),
																						(int)(expandWidth * wRatio), (int)(expandHeight * hRatio));
			// Stretched to svPart's current size, so the zoom view is always filled whatever the
			// magnification.
			expandImage = Bitmap.createScaledBitmap(expandImage, svPart.getWidth(), svPart.getHeight(), true);
			canvasPart = shPart.lockCanvas();
			canvasPart.drawBitmap(expandImage, 0.0F, 0.0F, null);
			shPart.unlockCanvasAndPost(canvasPart);

			//rsd special
			if(ActivitySelfDiagnosisStat.diagnosisInfo.UseRSDSpecialDIDO) {
				if(ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDIControlStatus != null) {
					// The panel shows only while that input's CurrentStatus is false;
					// EmergencyButtonClick refuses to act while it is true.
					if(!ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDIControlStatus.CurrentStatus) {
						if(llEmergencyBase.getVisibility() != View.VISIBLE) llEmergencyBase.setVisibility(View.VISIBLE);
						// Only children whose exact class is ImageButton and whose tag is an
						// EmergencyButtonUseInfo are updated.
						for(int i=0; i<llEmergencyButtonBase.getChildCount(); i++) {
							View button = llEmergencyButtonBase.getChildAt(i);
							if(button.getClass() == ImageButton.class) {
								Object tag = button.getTag();
								if(tag == null) continue;

								if(tag.getClass() == CRemoteDiagnosis.EmergencyButtonUseInfo.class) {
									ImageButton btn = (ImageButton)button;
									CRemoteDiagnosis.RSDSpecialEmergency emrg = ((CRemoteDiagnosis.EmergencyButtonUseInfo)tag).Input;
									switch(emrg.Useage) {
										// The paired FT input wins: when it is on, the fault icon
										// shows; otherwise the icon follows the input's own
										// status. A negative PumpFaultIndex skips the fault check.
										case EMERGENCY_DI_PP1_RS:
											if(emrg.PumpFaultIndex >= 0 && ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI[emrg.PumpFaultIndex].CurrentStatus) {
												btn.setImageResource(R.mipmap.pp1_ft);
											}
											else {
												if(emrg.CurrentStatus) {
													btn.setImageResource(R.mipmap.pp1_run);
												}
												else {
													btn.setImageResource(R.mipmap.pp1_stop);
												}
											}
											break;
										case EMERGENCY_DI_PP2_RS:
											if(emrg.PumpFaultIndex >= 0 && ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI[emrg.PumpFaultIndex].CurrentStatus) {
												btn.setImageResource(R.mipmap.pp2_ft);
											}
											else {
												if(emrg.CurrentStatus) {
													btn.setImageResource(R.mipmap.pp2_run);
												}
												else {
													btn.setImageResource(R.mipmap.pp2_stop);
												}
											}
											break;
										// Gate buttons show their own icon while the input is on
										// and gate_normal while it is off.
										case EMERGENCY_DI_GATE_FO:
											if(emrg.CurrentStatus) {
												btn.setImageResource(R.mipmap.gate_fo);
											}
											else {
												btn.setImageResource(R.mipmap.gate_normal);
											}
											break;
										case EMERGENCY_DI_GATE_FC:
											if(emrg.CurrentStatus) {
												btn.setImageResource(R.mipmap.gate_fc);
											}
											else {
												btn.setImageResource(R.mipmap.gate_normal);
											}
											break;
										// HH and LL buttons exist only while their input is on;
										// GONE also takes them out of the row's layout.
										case EMERGENCY_DI_LS_HH:
											if (emrg.CurrentStatus) {
												btn.setVisibility(View.VISIBLE);
											}
											else {
												btn.setVisibility(View.GONE);
											}
											break;
										case EMERGENCY_DI_LS_LL:
											if (emrg.CurrentStatus) {
												btn.setVisibility(View.VISIBLE);
											}
											else {
												btn.setVisibility(View.GONE);
											}
											break;
									}
								}
							}
						}
					}
					else {
						// Visibility is only changed when it differs.
						if(llEmergencyBase.getVisibility() == View.VISIBLE) llEmergencyBase.setVisibility(View.GONE);
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the current centre while changing size. Example at 640x480 and mag 2: rectangle
	 * 320x240, centre allowed in 160..479 by 120..359, so a centre of 320,240 gives 160,120 to
	 * 480,360. expandArea must exist and mag must be non-zero.
	 */
	public void ChangeMagnificationValue(int mag) {
		int areaCenterX = expandArea.centerX();
		int areaCenterY = expandArea.centerY();

		magnification = mag;
		expandWidth = displayWidth / magnification;
		expandHeight =  displayHeight / magnification;
		expandHalfX = expandWidth / 2;
		expandHalfY = expandHeight / 2;
		expandMinX = expandHalfX;
		expandMaxX = displayWidth - expandHalfX - 1;
		expandMinY = expandHalfY;
		expandMaxY = displayHeight - expandHalfY - 1;

		SetExpandAreaPosition(areaCenterX, areaCenterY);
	}

	/**
	 * The touch point is treated as the rectangle's centre and clamped into range before being
	 * turned into top-left. Example at mag 4 on 640x480: touch 10,470 is clamped to 80,419 and
	 * gives 0,359 to 160,479.
	 */
	public void SetExpandAreaPosition(int touchX, int touchY) {
		int areaLeft;
		int areaTop;

		if(touchX < expandMinX) {
			areaLeft = expandMinX;
		}
		else if(touchX > expandMaxX) {
			areaLeft = expandMaxX;
		}
		else {
			areaLeft = touchX;
		}
		if(touchY < expandMinY) {
			areaTop = expandMinY;
		}
		else if (touchY > expandMaxY) {
			areaTop = expandMaxY;
		}
		else {
			areaTop = touchY;
		}

		areaLeft -= expandHalfX;
		areaTop -= expandHalfY;
		expandArea.left = areaLeft;
		expandArea.top = areaTop;
		expandArea.right = areaLeft + expandWidth;
		expandArea.bottom = areaTop + expandHeight;
	}

	/**
	 * Every touch event, including moves, moves the rectangle and redraws; returning true keeps
	 * the move events coming.
	 */
	public View.OnTouchListener totalTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			int touchX = (int) motionEvent.getX();
			int touchY = (int) motionEvent.getY();

			SetExpandAreaPosition(touchX, touchY);
			DrawAllImage();
			return true;
		}
	};

	/**
	 * Returns false, changing nothing else, while svTotal has no size yet. Otherwise sets the
	 * ratios and caption size from the definition mode, resets the zoom, and rebuilds the light
	 * and emergency buttons.
	 */
	public boolean DrawDataSet() {
		svTotal = (SurfaceView) findViewById(R.id.sv_diagnosis_total);
		svPart = (SurfaceView) findViewById(R.id.sv_diagnosis_part);
		shTotal = svTotal.getHolder();
		shPart = svPart.getHolder();
		displayWidth = svTotal.getWidth();
		displayHeight = svTotal.getHeight();

		if(displayWidth == 0 || displayHeight == 0) return false;
		// Ratios and caption size are captured here from the mode in force at setup time; each
		// frame sets the ratios again from the size it decodes.
		if(ActivitySelfDiagnosisTab.diagnosisThread.GetHighDefinitionMode()) {
			wRatio = (float)fullImageWidth / displayWidth;
			hRatio = (float)fullImageHeight / displayHeight;
			normalPaint.setTextSize(20.0F);
			troublePaint.setTextSize(20.0F);
		}
		else {
			wRatio = (float)halfImageWidth / displayWidth;
			hRatio = (float)halfImageHeight / displayHeight;
			normalPaint.setTextSize(10.0F);
			troublePaint.setTextSize(10.0F);
		}

		// An empty rectangle at the display centre, so ChangeMagnificationValue keeps that centre;
		// 640x480 gives 320,240.
		expandArea = new Rect(displayWidth / 2, displayHeight / 2, displayWidth / 2, displayHeight / 2);
		ChangeMagnificationValue(4);
		svTotal.setOnTouchListener(totalTouchListener);

		flZoomLayout = (FrameLayout)findViewById(R.id.fl_rsd_zoom_layout);
		llEmergencyBase = (LinearLayout)findViewById(R.id.ll_emergency_base);
		llEmergencyButtonBase = (LinearLayout)findViewById(R.id.ll_emergency_button_base);
		// Setup can run again on a stream reset, so buttons from the earlier pass are removed
		// before new ones are added.
		llEmergencyButtonBase.removeAllViews();
		if(btLightControl != null) flZoomLayout.removeView(btLightControl);

		DisplayMetrics disp = getResources().getDisplayMetrics();
		// 30 dp in pixels; at density 2.0 that is 60 px with 6 px padding.
		int buttonSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, disp);
		int innerPadding = buttonSize / 10;

		if(ActivitySelfDiagnosisStat.diagnosisInfo.UseLightDo) {
			btLightControl = new ImageButton(this);
			btLightControl.setBackgroundResource(R.drawable.button_rsd_special);
			FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(buttonSize, buttonSize);
			btLightControl.setLayoutParams(fp);
			btLightControl.setImageResource(R.mipmap.xmag);
			btLightControl.setScaleType(ImageView.ScaleType.FIT_CENTER);
			btLightControl.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
			// The click goes through magHandler: 13 when LightTurnOn is true, 14 otherwise.
			btLightControl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(ActivitySelfDiagnosisStat.diagnosisInfo.LightTurnOn) {
						magHandler.sendEmptyMessage(13);
					}
					else {
						magHandler.sendEmptyMessage(14);
					}
				}
			});

			flZoomLayout.addView(btLightControl);
		}

		if(ActivitySelfDiagnosisStat.diagnosisInfo.UseRSDSpecialDIDO) {
			// The buttons of an earlier pass are gone, so every input is bound again.
			for(int i=0; i<ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI.length; i++) {
				ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI[i].SettedBindData = false;
			}
			for(int i=0; i<ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI.length; i++) {
				CRemoteDiagnosis.RSDSpecialEmergency emrg = ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI[i];
				// FT inputs have no case of their own; they are marked bound when their RS input
				// pairs with them.
				if(emrg.SettedBindData) continue;

				switch(emrg.Useage) {
					case EMERGENCY_DI_PLC_STAT:
						// If several inputs have this use, the last one in the array becomes the
						// control status.
						ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDIControlStatus = emrg;
						emrg.SettedBindData = true;

						break;
					case EMERGENCY_DI_PP1_RS:
						// The last FT input in the array is paired; with none, PumpFaultIndex is
						// left as it was.
						for(int j=0; j<ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI.length; j++) {
							if(ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI[j].Useage == EMERGENCY_DI_PP1_FT) {
								emrg.PumpFaultIndex = j;
								ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI[j].SettedBindData = true;
							}
						}

						ImageButton btEmPp1 = new ImageButton(this);
						btEmPp1.setBackgroundResource(R.drawable.button_rsd_special);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(buttonSize, buttonSize);
						btEmPp1.setLayoutParams(lp);
						btEmPp1.setImageResource(R.mipmap.pp1_stop);
						btEmPp1.setScaleType(ImageView.ScaleType.FIT_CENTER);
						btEmPp1.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);

						// EmergencyButtonUseInfo is an inner class, so a CRemoteDiagnosis instance
						// is needed to create it.
						CRemoteDiagnosis CR = new CRemoteDiagnosis();
						CRemoteDiagnosis.EmergencyButtonUseInfo emInfo = CR.new EmergencyButtonUseInfo();
						emInfo.Input = emrg;
						emInfo.InputIndex = i;

						// The last matching output wins. The click listener is attached only when
						// some output matches, so without one the button shows state but ignores
						// clicks.
						for(int j=0; j<ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO.length; j++) {
							if(ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO[j].Useage == EMERGENCY_DO_PP1_LATCH ||
									ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO[j].Useage == EMERGENCY_DO_PP1_PULSE) {
								emInfo.Output = ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO[j];
								emInfo.OutputIndex = j;
								btEmPp1.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										EmergencyButtonClick((ImageButton) view);
									}
								});
							}
						}
						btEmPp1.setTag(emInfo);
						llEmergencyButtonBase.addView(btEmPp1);
						emrg.SettedBindData = true;
						break;
					case EMERGENCY_DI_PP2_RS:
						for(int j=0; j<ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI.length; j++) {
							if(ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI[j].Useage == EMERGENCY_DI_PP2_FT) {
								emrg.PumpFaultIndex = j;
								ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI[j].SettedBindData = true;
							}
						}

						ImageButton btEmPp2 = new ImageButton(this);
						btEmPp2.setBackgroundResource(R.drawable.button_rsd_special);
						LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(buttonSize, buttonSize);
						btEmPp2.setLayoutParams(lp2);
						btEmPp2.setImageResource(R.mipmap.pp2_stop);
						btEmPp2.setScaleType(ImageView.ScaleType.FIT_CENTER);
						btEmPp2.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);

						CRemoteDiagnosis CR2 = new CRemoteDiagnosis();
						CRemoteDiagnosis.EmergencyButtonUseInfo emInfo2 = CR2.new EmergencyButtonUseInfo();
						emInfo2.Input = emrg;
						emInfo2.InputIndex = i;

						for(int j=0; j<ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO.length; j++) {
							if(ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO[j].Useage == EMERGENCY_DO_PP2_LATCH ||
									ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO[j].Useage == EMERGENCY_DO_PP2_PULSE) {
								emInfo2.Output = ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO[j];
								emInfo2.OutputIndex = j;
								btEmPp2.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										EmergencyButtonClick((ImageButton) view);
									}
								});
							}
						}
						btEmPp2.setTag(emInfo2);
						llEmergencyButtonBase.addView(btEmPp2);
						emrg.SettedBindData = true;
						break;
					// This input's button is bound to the GATE_CLOSE output, and the GATE_FC
					// button below to GATE_OPEN.
					case EMERGENCY_DI_GATE_FO:
						ImageButton btEmGateOpen = new ImageButton(this);
						btEmGateOpen.setBackgroundResource(R.drawable.button_rsd_special);
						LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(buttonSize, buttonSize);
						btEmGateOpen.setLayoutParams(lp3);
						btEmGateOpen.setImageResource(R.mipmap.gate_normal);
						btEmGateOpen.setScaleType(ImageView.ScaleType.FIT_CENTER);
						btEmGateOpen.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);

						CRemoteDiagnosis CR3 = new CRemoteDiagnosis();
						CRemoteDiagnosis.EmergencyButtonUseInfo emInfo3 = CR3.new EmergencyButtonUseInfo();
						emInfo3.Input = emrg;
						emInfo3.InputIndex = i;

						for(int j=0; j<ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO.length; j++) {
							if(ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO[j].Useage == EMERGENCY_DO_GATE_CLOSE) {
								emInfo3.Output = ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO[j];
								emInfo3.OutputIndex = j;
								btEmGateOpen.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										EmergencyButtonClick((ImageButton) view);
									}
								});
							}
						}
						btEmGateOpen.setTag(emInfo3);
						llEmergencyButtonBase.addView(btEmGateOpen);
						emrg.SettedBindData = true;
						break;
					case EMERGENCY_DI_GATE_FC:
						ImageButton btEmGateClose = new ImageButton(this);
						btEmGateClose.setBackgroundResource(R.drawable.button_rsd_special);
						LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(buttonSize, buttonSize);
						btEmGateClose.setLayoutParams(lp4);
						btEmGateClose.setImageResource(R.mipmap.gate_normal);
						btEmGateClose.setScaleType(ImageView.ScaleType.FIT_CENTER);
						btEmGateClose.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);

						CRemoteDiagnosis CR4 = new CRemoteDiagnosis();
						CRemoteDiagnosis.EmergencyButtonUseInfo emInfo4 = CR4.new EmergencyButtonUseInfo();
						emInfo4.Input = emrg;
						emInfo4.InputIndex = i;

						for(int j=0; j<ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO.length; j++) {
							if(ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO[j].Useage == EMERGENCY_DO_GATE_OPEN) {
								emInfo4.Output = ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO[j];
								emInfo4.OutputIndex = j;
								btEmGateClose.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										EmergencyButtonClick((ImageButton) view);
									}
								});
							}
						}
						btEmGateClose.setTag(emInfo4);
						llEmergencyButtonBase.addView(btEmGateClose);
						emrg.SettedBindData = true;
						break;
					// HH and LL buttons get no output and no listener; they only show state.
					case EMERGENCY_DI_LS_HH:
						ImageButton btEmHh = new ImageButton(this);
						btEmHh.setBackgroundResource(R.drawable.button_rsd_special);
						LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(buttonSize, buttonSize);
						btEmHh.setLayoutParams(lp5);
						btEmHh.setImageResource(R.mipmap.ls_hh);
						btEmHh.setScaleType(ImageView.ScaleType.FIT_CENTER);
						btEmHh.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);

						CRemoteDiagnosis CR5 = new CRemoteDiagnosis();
						CRemoteDiagnosis.EmergencyButtonUseInfo emInfo5 = CR5.new EmergencyButtonUseInfo();
						emInfo5.Input = emrg;
						emInfo5.InputIndex = i;
						btEmHh.setTag(emInfo5);
						llEmergencyButtonBase.addView(btEmHh);
						emrg.SettedBindData = true;
						break;
					case EMERGENCY_DI_LS_LL:
						ImageButton btEmLl = new ImageButton(this);
						btEmLl.setBackgroundResource(R.drawable.button_rsd_special);
						LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(buttonSize, buttonSize);
						btEmLl.setLayoutParams(lp6);
						btEmLl.setImageResource(R.mipmap.ls_ll);
						btEmLl.setScaleType(ImageView.ScaleType.FIT_CENTER);
						btEmLl.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);

						CRemoteDiagnosis CR6 = new CRemoteDiagnosis();
						CRemoteDiagnosis.EmergencyButtonUseInfo emInfo6 = CR6.new EmergencyButtonUseInfo();
						emInfo6.Input = emrg;
						emInfo6.InputIndex = i;
						btEmLl.setTag(emInfo6);
						llEmergencyButtonBase.addView(btEmLl);
						emrg.SettedBindData = true;
						break;
				}
			}
		}

		// Reached only after the surfaces have a size.
		dataSetted = true;
		return true;
	}

	//rsd spacial
	public class StreamDescription {
		int posX;
		int posY;
		int troubleStat;
		String description;
		int length;

		public StreamDescription(int x, int y, int status, int length, byte[] desc) {
			posX = x + 3;
			posY = y + 15;

			troubleStat = status;
			this.length = length;
			description = new String(desc, 0, this.length);
			if(troubleStat == 0) description += " " + getString(R.string.status_normal);
			else description += " " + getString(R.string.status_trouble);
		}
	}

	/**
	 * A plain list with no locking of its own; the frame drawing reads it under the diagnosis
	 * thread lock.
	 */
	public class StreamDescriptions {
		ArrayList<StreamDescription> streamDescriptions = new ArrayList<StreamDescription>();

		public void Clear() {
			streamDescriptions.clear();
		}

		public int GetCount() {
			return streamDescriptions.size();
		}

		public void AddNewDescription(int x, int y, int status, int length, byte[] desc) {
			StreamDescription sd = new StreamDescription(x, y, status, length, desc);
			streamDescriptions.add(sd);
		}

		public StreamDescription GetDescription(int index) {
			return streamDescriptions.get(index);
		}
	}

	/**
	 * Does nothing unless some input has the PLC_STAT use, and only acts while its CurrentStatus
	 * is false. The message follows the bound output's use; for latch outputs the input's status
	 * chooses stop or start.
	 */
	public void EmergencyButtonClick(ImageButton button) {
		String msg = "";
		for(int i=0; i<ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI.length; i++) {
			if(ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI[i].Useage == EMERGENCY_DI_PLC_STAT) {
				if(ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI[i].CurrentStatus) {
					Toast.makeText(getApplicationContext(), "메인 컨트롤러의 동작상태가 이상일 경우에만 동작시킬 수 있습니다.", Toast.LENGTH_LONG).show();
					return;
				}

				CRemoteDiagnosis.RSDSpecialEmergency emrg = ((CRemoteDiagnosis.EmergencyButtonUseInfo)button.getTag()).Input;
				int eDoType = -1, eDoIdx = -1;
				// OutputIndex is set whenever a listener was attached, so any button that reaches
				// here has one.
				eDoIdx = ((CRemoteDiagnosis.EmergencyButtonUseInfo)button.getTag()).OutputIndex;
				eDoType = ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO[eDoIdx].Useage;

				switch(eDoType) {
					case EMERGENCY_DO_PP1_LATCH:
						if(emrg.CurrentStatus) msg = "펌프#1을 정지합니다.";
						else msg = "펌프#1을 동작합니다.";
						break;
					case EMERGENCY_DO_PP1_PULSE:
						msg = "펌프#1을 동작합니다.";
						break;
					case EMERGENCY_DO_PP2_LATCH:
						if(emrg.CurrentStatus) msg = "펌프#2을 정지합니다.";
						else msg = "펌프#2을 동작합니다.";
						break;
					case EMERGENCY_DO_PP2_PULSE:
						msg = "펌프#2을 동작합니다.";
						break;
					case EMERGENCY_DO_GATE_OPEN:
						msg = "게이트를 엽니다.";
						break;
					case EMERGENCY_DO_GATE_CLOSE:
						msg = "게이트를 닫습니다.";
						break;
					default:
						msg = "";
						break;
				}

				final int eDoIdxFinal = eDoIdx;
				// The dialog_clo button just closes; only dialog_ok sets the output flag.
				new AlertDialog.Builder(getParent()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg).setCancelable(false)
						.setTitle(R.string.dialog_confirm).setPositiveButton(R.string.dialog_clo, null)
						.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the flag on the bound output is set here.
								ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO[eDoIdxFinal].ExecuteEmergencyOutput = true;
							}
						}).show();
			}
		}
	}

	/**
	 * Shows the same confirmation from a Bundle holding "msg" and "index"; a missing index reads
	 * as 0 through getInt.
	 */
	Handler emergencyOutMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String message = bundle.getString("msg");
			final int eDoIdx = bundle.getInt("index");

			new AlertDialog.Builder(getParent()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(message).setCancelable(false)
					.setTitle(R.string.dialog_confirm).setPositiveButton(R.string.dialog_clo, null)
					.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO[eDoIdx].ExecuteEmergencyOutput = true;
						}
					}).show();
		}
	};
}
