/*
 * Shows a site's live camera frame on two surfaces: svTotal holds the whole frame scaled to fit,
 * with a yellow box marking the zoom region, and svPart holds that region enlarged to fill it.
 * Frames arrive through the static handler. GET_IMAGE_SUCCESS carries the frame size and runs
 * DrawDataSet, which binds the surfaces, works out view-to-image ratios and the box, and adds the
 * two lamp buttons once. GET_IMAGE_REFRESH redraws from the shared
 * CThreadComm.rsdLiveViewerImageDataBuf. Touching svTotal moves the box, and
 * ChangeMagnificationHandler messages resize it or toggle settings on the self-diagnosis thread.
 * DrawDataSet must succeed before redraws or zoom changes have the sizes and box they read.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

public class ActivityRsdLiveViewerCam extends Activity{

	
	SurfaceView svTotal;
	SurfaceView svPart;
	/**
	 * Static so other code can post to whichever camera screen is showing; onResume replaces it
	 * and onPause clears it, so it is null while the screen is paused.
	 */
	public static GetDataResultHandler handler;

	int displayWidth;
	int displayHeight;
	
	private int fullImageWidth;
	private int fullImageHeight;
	private int imageChannel;
	private int fullPixelLen;
	
	/**
	 * Image pixels per view pixel; a 640-pixel-wide frame in a 320-pixel-wide view gives 2. Used
	 * to map the box from view to image coordinates.
	 */
	float wRatio;
	float hRatio;
	
	/**
	 * Zoom box in svTotal's view coordinates; null until the first DrawDataSet that gets past the
	 * size check.
	 */
	Rect expandArea;
	Paint drawPaint;
	
	SurfaceHolder shTotal;
	SurfaceHolder shPart;
	private CRemoteDiagnosis.DiagnosisInfo thisSite;

	ImageButton btLightControl;
	
    public class GetDataResultHandler extends Handler{
        public void handleMessage(Message msg) {        	
        	switch(msg.what){
        		case ActivityRsdLiveViewerTab.GET_NONE:
        			break;

				case ActivityRsdLiveViewerTab.GET_IMAGE_SUCCESS:
					Bundle bud = msg.getData();
					
					fullImageWidth = bud.getInt("Width");					
					fullImageHeight = bud.getInt("Height");
					imageChannel = bud.getInt("Channel");
					// Setup runs only when width, height and channel count are all positive; the
					// fields above are stored before this check either way.
					if(fullImageWidth > 0 && fullImageHeight > 0 && imageChannel > 0){
						
						Log.d("ActivityRsdLiveViewerCam " +thisSite.GetSiteName()+" GetDataResultHandler", fullImageWidth+" "+fullImageHeight+" "+imageChannel);	
						
						fullPixelLen = fullImageWidth * fullImageHeight;
						DrawDataSet();
					}
					break;
					
				case ActivityRsdLiveViewerTab.GET_IMAGE_REFRESH:
					Log.d("ActivityRsdLiveViewerCam " +thisSite.GetSiteName()+" GET_IMAGE_REFRESH", "DrawAllImage");
					DrawAllImage();
			
					break;
        	}	        	
        }   	        		
    }
    
    /**
     * Divisor of the view size that gives the box size; 4 means a box a quarter of svTotal's width
     * and height.
     */
    int magnification = 4;
	
	public class ChangeMagnificationHandler extends Handler {
        public void handleMessage(Message msg) {
        	
        	int value = msg.what;

        	SharedPreferences pref = getSharedPreferences("RSD", Context.MODE_PRIVATE);
        	
        	// Codes 0, 10, 11, 13, 14 and 15 are commands; any other value becomes the new
        	// magnification, so 0 never reaches the division in ChangeMagnificationValue.
        	switch (value) {
			case 0:
				break;
			case 10:
				// false 기본
				boolean viewEnable = pref.getBoolean("rsd_view_mode", false);
				// Reads the stored flag, sends its inverse to the diagnosis thread, then stores
				// that inverse, so each code-10 message flips the mode.
				ActivitySelfDiagnosisTab.diagnosisThread.SetComposeViewModeStatus(!viewEnable);
				
				SharedPreferences.Editor e0 = pref.edit();	// SharedPreferences를 수정하기 위한 editor 선언    
				e0.putBoolean("rsd_view_mode", !viewEnable);	// 해당 key에 signal 값 삽입    
				e0.apply();	
				break;
			case 11:
				// 고화질 대응 모드
				boolean definitionEnable = pref.getBoolean("rsd_high_definition_mode", false);
				// Same toggle as code 10, for the high-definition preference.
				ActivitySelfDiagnosisTab.diagnosisThread.SetDefinitionModeStatus(!definitionEnable);
				
				// false 기본
				SharedPreferences.Editor e1 = pref.edit();	// SharedPreferences를 수정하기 위한 editor 선언    
				e1.putBoolean("rsd_high_definition_mode", !definitionEnable);	// 해당 key에 signal 값 삽입    
				e1.apply();	
				break;
			// 13 and 14 turn the light-control flag off and on; 15 asks for recalibration.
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
        		// Reads expandArea and the display size, so DrawDataSet must already have run;
        		// this call is outside any try block.
        		ChangeMagnificationValue(value);
        		DrawAllImage();
        		break;
        	}        	
        }
	}

	FrameLayout flZoomLayout;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.self_diagnosis_cam);
        Intent intent = getIntent();
        // The id is -100 when the extra is missing. thisSite stays null for any negative id, and
        // onResume logs its name, so a valid index into siteList is expected.
        siteid = intent.getIntExtra("Siteid",-100);  
        
        if(siteid > -1){
        	thisSite = ActivityRsdLiveViewerTab.siteList.get(siteid);
        }
        
        drawPaint = new Paint();
        drawPaint.setColor(Color.YELLOW);
        drawPaint.setStyle(Paint.Style.STROKE);
    }

	int siteid;
	
	@Override
    public void onResume() {
        super.onResume();
        Log.d("ActivityRsdLiveViewerCam " +thisSite.GetSiteName(), " onResume");
        handler = new GetDataResultHandler();
        // Records which site and screen are showing; 12 marks this camera tab, and the status tab
        // uses 10.
        CThreadComm.curViewSiteid = siteid;
        CThreadComm.curViewActivity = 12;
    }
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d("ActivityRsdLiveViewerCam " +thisSite.GetSiteName(), " onPause");
		// The static field would keep a paused or finished screen and its views; onResume sets a new one.
		handler = null;
		// svPart is looked up in the same DrawDataSet call as svTotal, so checking one covers
		// both; DrawDataSet makes them visible again.
		if(svTotal != null){
			svTotal.setVisibility(View.INVISIBLE);
			svPart.setVisibility(View.INVISIBLE);
		}
	}	
	
	@Override
    public void onBackPressed() { 
    
		// The dialog is built on the parent activity, the tab host that contains this screen.
		new AlertDialog.Builder(this.getParent())
	    .setTitle(R.string.dialog_confirm)
	    .setIcon(android.R.drawable.ic_dialog_info)
	    .setMessage(R.string.dialog_disconnect)
	    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int which) { 
	        	try {
	        		// Yes stops the shared communication thread and closes this screen; any
	        		// exception is only printed.
	        		ActivityMain.commThread.interrupt();
	        		finish();
				} catch (Exception e) {
					e.printStackTrace();
				}	            
	        } 
	    })
	    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int which) { 
	            
	        } 
	    })
	    .show();
    }
	
	/**
	 * Reads three bytes per pixel in blue, green, red order and packs them as opaque colours;
	 * pixel 1 comes from bytes 3 to 5. byteArray must hold at least width*height*3 bytes or the
	 * loop throws.
	 */
	public Bitmap ByteArrayToBitmap(byte[] byteArray, int width, int height){
		int [] colors = new int[width*height];
		int m = 0;
		
		
		for (int i = 0; i < colors.length; i++) {
			m = i*3;
			
			int b = byteArray[m] & 0xff;
			int g = byteArray[m+1] & 0xff;
			int r = byteArray[m+2] & 0xff;
			colors[i] = Color.rgb(r,g,b);
		}
	
		return Bitmap.createBitmap(colors,width,height, Bitmap.Config.ARGB_8888);	
	}
	    
	/**
	 * Any failure, such as an unset holder, a null canvas, a crop outside the frame or a short
	 * buffer, is printed and ends this redraw.
	 */
	public void DrawAllImage(){
		try {
			Bitmap bitmapall = ByteArrayToBitmap(CThreadComm.rsdLiveViewerImageDataBuf, fullImageWidth, fullImageHeight);			
			Bitmap bitmapTemp = bitmapall.copy(Bitmap.Config.ARGB_8888, true);
			// Stretching to exactly the view size is what lets wRatio and hRatio map view points
			// back to image pixels.
			Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmapTemp , displayWidth, displayHeight, true);		
			
			Canvas canvas = shTotal.lockCanvas();

			canvas.drawBitmap(bitmapScaled, 0, 0, null);
			canvas.drawRect(expandArea, drawPaint);
			shTotal.unlockCanvasAndPost(canvas);

			// Crops the box in image pixels, then stretches the crop to fill svPart. For example,
			// box (0,0,80,60) at ratio 2 crops 160x120 from (0,0).
			Bitmap bitmap = Bitmap.createBitmap(bitmapTemp, (int)(expandArea.left*wRatio), (int)(expandArea.top*hRatio), (int)(expandWidth*wRatio), (int)(expandHeight*hRatio));
			Bitmap expandedPartBitmap = Bitmap.createScaledBitmap(bitmap , svPart.getWidth(), svPart.getHeight(), true);		
										
			Canvas partCanvas = shPart.lockCanvas();
			partCanvas.drawBitmap(expandedPartBitmap, 0, 0, null);
			shPart.unlockCanvasAndPost(partCanvas);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	int expandMinX;
	int expandMaxX;

	int expandMinY;
	int expandMaxY;
	
	int expandHalfX;
	int expandHalfY;
	
	int expandWidth;
	int expandHeight;
	
	/**
	 * Keeps the current box centre and rebuilds the size and clamp limits from mag. A 320x240 view
	 * at mag 4 gives an 80x60 box, half sizes 40 and 30, and centre limits x 40..279 and y
	 * 30..209, so the box stays inside the view.
	 */
	public void ChangeMagnificationValue(int mag){
		
		int centerX = expandArea.centerX();
		int centerY = expandArea.centerY();
		
		magnification = mag;
		
		expandWidth = displayWidth/magnification;
		expandHeight = displayHeight/magnification;	
		
		expandHalfX = expandWidth / 2;
		expandHalfY = expandHeight / 2;	
		
		expandMinX = expandHalfX;
		expandMaxX = displayWidth - expandHalfX -1;

		expandMinY = expandHalfY;
		expandMaxY = displayHeight - expandHalfY -1;
		
		SetExpandAreaPosition(centerX, centerY);	
	}
	
	public View.OnTouchListener totalTouchListener = new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The touch point in svTotal coordinates becomes the wanted box centre, then both
			// surfaces are redrawn.
			int px = (int) event.getX();
			int py = (int) event.getY();
			SetExpandAreaPosition(px, py);
			DrawAllImage();
			return true;
		}
		
	};
	
	/**
	 * Clamps the wanted centre into the limits from ChangeMagnificationValue, then places the box
	 * around it. With the 320x240 view at mag 4, a touch at (10,10) clamps to (40,30), giving left
	 * 0, top 0, right 80 and bottom 60.
	 */
	public void SetExpandAreaPosition(int x, int y){

		int centerX;
		int centerY;
		
		if(x < expandMinX) centerX = expandMinX;
		else if(x > expandMaxX) centerX = expandMaxX;
		else centerX = x;

		if(y < expandMinY) centerY = expandMinY;
		else if(y > expandMaxY) centerY = expandMaxY;
		else centerY = y;

		int expandX = centerX - expandHalfX;
		int expandY = centerY - expandHalfY;
		
		expandArea.left = expandX;
		expandArea.top = expandY;
		expandArea.right = expandArea.left + expandWidth;
		expandArea.bottom = expandArea.top + expandHeight;
	}
	
	boolean dataSetted = false;
	
	/**
	 * Returns false while svTotal has no size yet, leaving ratios and box unchanged; the next
	 * image message tries again.
	 */
	public boolean DrawDataSet(){
		if(svTotal == null){
			svTotal = (SurfaceView) findViewById(R.id.sv_diagnosis_total);
		}
		else {
			svTotal.setVisibility(View.VISIBLE);
		}
		
		if(svPart == null){
			svPart = (SurfaceView) findViewById(R.id.sv_diagnosis_part);
		}
		else {
			svPart.setVisibility(View.VISIBLE);
		}
		
		shTotal = svTotal.getHolder();
		shPart = svPart.getHolder();
		
		displayWidth = svTotal.getWidth();
		displayHeight = svTotal.getHeight();

		if(displayWidth == 0 || displayHeight == 0) return false;
		wRatio = (float)fullImageWidth/(float)displayWidth;
		hRatio = (float)fullImageHeight/(float)displayHeight;		
			
		// Starts as an empty box at the view centre, so ChangeMagnificationValue keeps the zoom
		// centred. Later calls keep the user's box and magnification.
		if(expandArea == null){
			expandArea = new Rect(displayWidth/2, displayHeight/2, displayWidth/2,displayHeight/2);		
		}
		ChangeMagnificationValue(magnification);	
	
		svTotal.setOnTouchListener(totalTouchListener);

		// The lamp buttons are added by the first call only.
		if(dataSetted) return true;

		flZoomLayout = (FrameLayout) findViewById(R.id.fl_rsd_zoom_layout);

		// Buttons are 30 dp square, with a tenth of that as padding. The second button is shifted
		// right by one button width so the two sit side by side.
		int iconFullSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, this.getResources().getDisplayMetrics());
		int iconSmallSize = iconFullSize/10;
		
		ImageButton btLight = new ImageButton(this);
		btLight.setBackgroundResource(R.drawable.button_rsd_special);
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(iconFullSize, iconFullSize);
		btLight.setLayoutParams(p);
		btLight.setImageResource(R.mipmap.on_lamp);
		btLight.setScaleType(ImageView.ScaleType.FIT_CENTER);
		btLight.setPadding(iconSmallSize, iconSmallSize, iconSmallSize, iconSmallSize);
		btLight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only sets the shared command flag to light on; the off button sets light off the
				// same way.
				CThreadComm.rsdLiveViewerCommandFlag = ActivityRsdLiveViewerTab.RSD_VIEWER_MOBILE_LIGHT_ON;
			}
		});
		flZoomLayout.addView(btLight);
		
		ImageButton btLight2 = new ImageButton(this);
		btLight2.setBackgroundResource(R.drawable.button_rsd_special);
		FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(iconFullSize, iconFullSize);
	    btLight2.setLayoutParams(p2);
		btLight2.setImageResource(R.mipmap.off_lamp);
		btLight2.setScaleType(ImageView.ScaleType.FIT_CENTER);
		btLight2.setPadding(iconSmallSize, iconSmallSize, iconSmallSize, iconSmallSize);
		btLight2.setX(iconFullSize);	
		btLight2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CThreadComm.rsdLiveViewerCommandFlag = ActivityRsdLiveViewerTab.RSD_VIEWER_MOBILE_LIGHT_OFF;
			}
		});
		flZoomLayout.addView(btLight2);
		
		dataSetted = true;
		
		return true;
	    
	}

}
