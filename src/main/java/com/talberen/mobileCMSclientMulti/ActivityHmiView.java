/*
 * Shows an HMI page full-screen and lets the user pan, pinch-zoom, double-tap to refit and tap or
 * long-press page objects. CHmiView draws the page's background bitmap and objects into an
 * off-screen copy, then scales it into the rectangle kept by PageTouchMotion, rotating pages wider
 * than tall by 90 degrees. Touches go first to a GestureDetector for taps and long presses, and
 * only events it does not consume reach PageTouchMotion.TouchProcess. A one-second timer and a
 * main-thread Handler repaint the view while the activity is resumed, and the same Handler refits
 * the page after a double tap.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityHmiView extends Activity {
	
	@Override
	public  void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The view is built before layout, so its getWidth() and getHeight() are still 0 when
		// SetHmiPage fits the page here; onWindowFocusChanged fits it again once the real size is
		// known.
		hmiView = new CHmiView(this, ActivityMain.topInfo.GetHmiMainPage());
		hmiView.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		this.setContentView(hmiView);
		
	}

	private Timer refreshTimer;
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Stores 9 in the shared CThreadComm.curViewActivity field; the leaf tag list stores 1
		// there in its own onResume.
		CThreadComm.curViewActivity = 9;
		// A cancelled Timer cannot be rescheduled, so each resume creates a new one; onPause
		// cancels it.
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask.run executes on the timer's own thread, so the repaint is posted
				// through the Handler rather than calling invalidate() here.
				viewRefreshHandler.sendEmptyMessage(0);
			}
		}, 0, 1000);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		refreshTimer.cancel();
	}
	
	private String tag = "ActivityHmiView";
	
	 	
	/**
	 * super.onBackPressed() is not called, so Back alone never closes the screen; the activity
	 * finishes only when the user confirms the dialog.
	 */
	@Override
	public void onBackPressed() {
	
		Log.d(tag, "onBackPressed()");
		
		// finish thread
		new AlertDialog.Builder(getParent())
		.setTitle(R.string.dialog_confirm)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setMessage(R.string.dialog_disconnect)
		.setPositiveButton(R.string.dialog_yes,
					new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			try{
				// Interrupts the shared communication thread before finishing, so confirming Back
				// also disconnects; any exception is printed and swallowed.
				ActivityMain.commThread.interrupt();
				ActivityHmiView.this.finish();
						}
		catch( Exception e){e.printStackTrace();}
		}
		})
		
		.setNegativeButton(R.string.dialog_no, 
			new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
					}
		})
		.show();
		
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus){
		// gotSizeFlag makes the refit happen on the first focus gain only, so later focus changes
		// keep the user's current pan and zoom.
		if ((hasFocus==true) && (gotSizeFlag==false)){
			gotSizeFlag = true;
			hmiView.ViewAdjustToDisplay();
			}
	}
	
	boolean gotSizeFlag=false;
	
	CHmiView hmiView;

	
	/**
	 * Created as a field, so the Handler is bound to the main thread that builds the activity and
	 * its messages run there.
	 */
	Handler viewRefreshHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				
			case 0: // normal invalidate of view
				hmiView.invalidate();
				break;
				
			case 1: // view adjust after double touch
				hmiView.ViewAdjustToDisplay();
				break;
				
			
			}
		}
	};
	
	
	
    /**
     * Holds the on-screen rectangle of the page: rectX/rectY is its top-left corner in view
     * pixels, width/height its scaled size, and displayWidth/displayHeight the bounds it is
     * clamped to.
     */
    public class PageTouchMotion{
    	
    	static final int NONE = 0;
        static final int DRAG = 1;
        static final int ZOOM = 2;
        
        private float   rectX;
        private float   rectY;
        private float   width;
        private float   height;
        private float   offsetX;
        private float   offsetY;
        int     lastTouchX = 0;
        int     lastTouchY = 0;
        private float   displayWidth;
        private float   displayHeight;
        float oldDist ;
        float newDist;
         

        public void Initialization (){
        	
        	
            rectX = 0;
            rectY = 0;
            width = 0;
            height= 0;
            offsetY = 0;
            offsetX = 0;
            lastTouchY = 0;
            lastTouchX = 0;
            displayHeight = 0;
            displayWidth = 0;
            newDist =0;
            oldDist = 0;
            mode = NONE;
            
        }
     
        
        /**
         * NONE between gestures, DRAG after one finger goes down, ZOOM after a second finger goes
         * down; lifting any finger returns it to NONE.
         */
        int mode = NONE;
        
        /**
         * position is true for an upright page and false for a rotated one; when false, the
         * rectangle's height is its horizontal extent on screen.
         */
        public void TouchProcess(MotionEvent event, boolean position){
        	 
            float x;
            float y;
            
            x = event.getX();
            y = event.getY();
            
            switch(event.getAction() & MotionEvent.ACTION_MASK){ // If more than one finger touched, second finger is numbered 1 
            case MotionEvent.ACTION_DOWN:
            	
            	lastTouchX = (int)x;
                lastTouchY = (int)y;
                
                mode = DRAG;
              break;
                
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = ZOOM;
                
                // Both distances start equal, so the first ACTION_MOVE compares against the spread
                // at the moment the second finger landed.
                newDist = GetDistance(event);
                oldDist = GetDistance(event);
                 
                 break;
                    
            case MotionEvent.ACTION_MOVE:
                if ( mode==DRAG){
                    // The rectangle moves by the finger's own motion: lastTouchX 100 and x 120
                    // give offsetX -20, so rectX grows by 20.
                    offsetX = lastTouchX - x;
                    offsetY = lastTouchY - y;
                    
                    rectX -= offsetX;
                    rectY -= offsetY;
                    
                    lastTouchX = (int)x;
                    lastTouchY = (int)y;
               
                }
                else if(mode==ZOOM){
                	newDist = GetDistance(event);
                 	
                	float dist = oldDist - newDist;
                	
                	if(dist==0 )
                		return;
                	
                	// The size change is 1.5 times the finger-spread change divided by the
                	// rectangle's diagonal. Example: a 300x400 rectangle (diagonal 500) with
                	// fingers spreading 50 px gives dist -50, ratio 0.15, new size 345x460, and
                	// rectX/rectY shift by -22.5/-30 so the centre stays put.
                	float ratio = (float)Math.sqrt(dist*dist/(width*width +height*height))*1.5f;
                	
                	// Fingers moving together make dist positive, so the ratio is negated and the
                	// rectangle shrinks; with the numbers above it becomes 255x340.
                	if(dist > 0)
                		ratio = 0-ratio;
                	rectX -= (width * ratio)/2.0f;
                	rectY -= (height * ratio)/2.0f;
                	width = (width * (ratio+1.0f));
                	height= (height* (ratio+1.0f));
                	
                	// Each ratio is computed from the latest move only, so the zoom builds up step
                	// by step as the fingers move.
                	oldDist = newDist;
                }
                
                 
                    break;
                    
            case MotionEvent.ACTION_UP:
            	mode = NONE;
            	break;
            case MotionEvent.ACTION_POINTER_UP:
            	mode = NONE;
            	break;
            default:

            }
            // A page smaller than the display is kept fully inside it. A larger page may not leave
            // a gap at the edges. Example: displayWidth 480, width 960, rectX -600 gives a right
            // edge at 360 < 480, so rectX becomes -480.
            if(width < displayWidth){  // small view
            	if(rectX < 0){          // Out left
            		rectX = 0;
            	}else if(position &&  ((rectX + width )>displayWidth)){  // out right
            		rectX = displayWidth - width;
            	}else if(!position && ((rectX + height) > displayHeight)){ // out right on position
            		rectX = displayHeight - height;
            		}
            }else{
            	if(rectX > 0)           // Out left
            		rectX = 0;
            	else if(position && ((rectX + width) < displayWidth)){
            		rectX = displayWidth - width;
            	}
            	else if(!position && ((rectX + height) < displayHeight)){
            		rectX = displayHeight - height;
            	}
            }
            if(height < displayHeight){ // small view
            	if(rectY < 0){          // out top 
            		rectY = 0;
            	}else if(position &&  ((rectY+height) > displayHeight)){ // out bottom
            		rectY = displayHeight - height;
            	}else if(!position && (rectY + width) > displayWidth){
            		rectY=displayWidth-width;
            	}
            }else{ // large view
            	if(rectY > 0)  // out top
            		rectY = 0;
            	else if(position && ((rectY + height) < displayHeight)){
            		rectY = displayHeight - height;
            	}else if(!position && ((rectY + width) < displayWidth)){
            		rectY = displayWidth- width;            		
            	}
            }
        }
        
        /**
         * GetRect reuses this single Rect, so each call overwrites the object handed out by the
         * previous call.
         */
        Rect viewRect = new Rect();
        
        public Rect GetRect(){
        	viewRect.set((int)rectX, (int)rectY, (int)(rectX+width), (int)(rectY+height));
            return viewRect;
        }
        
        private float GetDistance(MotionEvent  event){
        	// Valid only while two pointers are down; it is called on ACTION_POINTER_DOWN and on
        	// moves in ZOOM mode, which ends when any pointer lifts.
        	float deltaX = event.getX(0) -  event.getX(1);
            float deltaY = event.getY(0) - event.getY(1);
        	return (float)Math.sqrt(deltaX*deltaX + deltaY*deltaY);
        }
        
        // viewWidth/viewHeight: display size, pageWidth/pageHeight: page size
        public void ViewAdjust(float viewWidth, float viewHeight, float pageWidth, float pageHeight, int scaleMode){
        	// The view size goes into the displayWidth/displayHeight fields, which are the bounds
        	// for clamping. The page-size arguments only feed the scaling below.
        	this.displayWidth = viewWidth;
        	this.displayHeight = viewHeight;
        	
        	// Example for mode 1, width base: view 480x800 and page 600x1000 give a 480x800
        	// rectangle. A scaleMode other than 0 to 3 keeps the previous width and height.
        	switch(scaleMode){
        	case 0: // fixed
        			this.width = pageWidth;
        			this.height = pageHeight;
        			break;
        	case 1: // width base
        			this.width = viewWidth;
        			this.height = pageHeight * (viewWidth / pageWidth);
        			break;
        	case 2: // height base
        			this.height = viewHeight;
        			this.width = pageWidth * (viewHeight/ pageHeight) ;
        			break;
        	case 3: // fill default
        			this.width = viewWidth;
        			this.height = viewHeight;
        			break;
        	}
        	// Every refit moves the page back to the top-left corner and drops any pan offset.
        	rectX = 0;
        	rectY = 0;
        }
        
        public PageTouchMotion(){
        	
        	
            Initialization ();}}

    /**
     * hmiPage, backBitmap and isVerticalPage are replaced together in SetHmiPage; onDraw reads
     * them under the same lock.
     */
    public class CHmiView extends View{
        CHmiPage hmiPage;
        Bitmap backBitmap;
        
    	PageTouchMotion pageMotion = new PageTouchMotion();
    	GestureDetector gDetector;
    	
    	boolean isVerticalPage;
    	
        
        public CHmiView(Context context, CHmiPage imsHmiPage){
            super(context);
            SetHmiPage(imsHmiPage);
            
            gDetector = new GestureDetector(context, 
            		
            		new GestureDetector.SimpleOnGestureListener(){
            			@Override
            			public void onLongPress(MotionEvent e){
            				PointF touchPoint;
            				
            				touchPoint = GetRealTouchPoint(e.getX(), e.getY()); 
            						
            				CHmiObject.CDrawObjcet hit = null;
                            ArrayList<CHmiObject.CDrawObjcet> drawList = hmiPage.GetObjects();
                            // The list is scanned from last to first because onDraw paints in list
                            // order, so the last object containing the point is the one drawn on
                            // top.
                            for(int i=drawList.size()-1; i>=0; i--){
                            	CHmiObject.CDrawObjcet drawObj; 
                            	drawObj = drawList.get(i).TouchContain((int)touchPoint.x, (int)touchPoint.y);
                            	if(drawObj == null)
                            		continue;
                            	hit = drawObj;
                            	break;
                            	}
                            
                            // Only a long press on an enabled value action opens the trend screen;
                            // any other hit does nothing.
                            if(hit != null){
                            	 CHmiAction.CActionValue value = (CHmiAction.CActionValue)hit.GetAction(CHmiAction.OBJECT_ACTION_VALUE);
                                 if((value!=null) && value.IsEnable()){
                                	 CTag tag;
                                	 tag = value.GetActionTag();
                                	 // The index holds the site, group and root tag ids, with the
                                	 // leaf id at [3]. The trend screen shows root tags only.
                                	 int[] index = ActivityMain.topInfo.GetTagIndex(tag);
                                	 
                                	 if(index != null){
                                		 if(tag.GetTrendFlag()==false || index[3] >= 0)  // trend graph is enabled ?
                                			 return ;
                                		 Intent intent = new Intent(ActivityHmiView.this, ActivityShowTrend.class);
                                		 intent.putExtra("Siteid", index[0]);
	                                     intent.putExtra("Groupid", index[1]);
	                                     intent.putExtra("RootTagid", index[2]);
                                        // IsLandscape is added only for rotated pages, so the
                                        // trend screen gets no such extra for upright pages.
                                        if(isVerticalPage == false)
                                         	intent.putExtra("IsLandscape", true);
                                        startActivity(intent);
                                		 
                                	 }
                                 }
                            }
            			}
            
            			@Override
            			public boolean onDoubleTap(MotionEvent e){
            				// Refitting goes through the Handler's message 1, so it runs after the
            				// touch handling in progress is done.
            				viewRefreshHandler.sendEmptyMessage(1);
            				return true;
            			}
            			
            			
            			@Override
            			public boolean onSingleTapUp(MotionEvent e){	
            				
            				PointF touchPoint;
            				touchPoint = GetRealTouchPoint(e.getX(), e.getY());
            				
                            ArrayList<CHmiObject.CDrawObjcet> drawList = hmiPage.GetObjects();
                            for(int i=drawList.size()-1; i>=0; i--){
                            	CHmiObject.CDrawObjcet hit; 
                            	hit = drawList.get(i).TouchContain((int)touchPoint.x, (int)touchPoint.y);
                            	if(hit == null)
                            		continue;
                            
                            	// Objects without an enabled touch action are skipped, so a tap
                            	// can fall through to an object drawn underneath.
                            	if(hit.HasTouchAction()==false) // no action in object
                            		continue;
                            	CHmiAction.CActionTouch touchAction = (CHmiAction.CActionTouch)hit.GetAction(CHmiAction.OBJECT_ACTION_TOUCH);
                            	if((touchAction == null) || (touchAction.IsEnable()== false)) // single touch action is not enabled
                            		continue;
                            	
								switch(touchAction.GetTouchAction()){
								case CHmiAction.TOUCH_ACTION_PAGE: // page change
									CHmiPage nextPage;
									nextPage = ActivityMain.topInfo.GetHmiPage(touchAction.GetPageName());
									
									// An unknown page name leaves the current page shown; a known
									// one replaces it and resets pan and zoom in SetHmiPage.
									if(nextPage != null)
										SetHmiPage(nextPage); 
									break;
								case CHmiAction.TOUCH_ACTION_OUTPUT:// check output control
	   								CTag outputTag = touchAction.GetOutputTag();
	   								int[] index= ActivityMain.topInfo.GetTagIndex(outputTag);
	   								if(index == null)  // tag unexist
	   									return true;
	   								// The output screen opens only when the tag is an output tag
	   								// and CThreadComm.controlableFlag is set.
	   								if(!outputTag.GetOutFlag() || !CThreadComm.controlableFlag) // tag is not output tag 
	   									return true;
	   								{
	   								Intent intent = new Intent(ActivityHmiView.this, ActivityOutput.class);
	   								intent.putExtra("Siteid", index[0]);
	   								intent.putExtra("Groupid", index[1]);
	   								intent.putExtra("RootTagid", index[2]);
	   								intent.putExtra("LeafTagid", index[3]);
	   								if(isVerticalPage == false)
	                                    intent.putExtra("IsLandscape", true);
	   								ActivityHmiView.this.startActivity(intent);
	   								}
	   								break;
								case CHmiAction.TOUCH_CONNECT_RSD: // self diagnosis
									Intent intent = new Intent(ActivityHmiView.this, ActivitySelfDiagnosisTab.class);
									intent.putExtra("From", "HMI");
									// Siteid -1 goes with "From" = "HMI"; address and port come
									// from the action instead of a site index.
									intent.putExtra("Siteid", -1);
									intent.putExtra("RsdAddress",touchAction.GetRsdAddress() );
									intent.putExtra("RsdPort", touchAction.GetRsdPort());
									
									// Only a text object supplies a title; other shapes send an
									// empty string.
									if(hit.GetType() == CHmiObject.ShapeType.Text)
										intent.putExtra("Title", ((CHmiObject.CText)hit).GetTextString());
									else
										intent.putExtra("Title", "");
									ActivityHmiView.this.startActivity(intent);
									break;								
								}
	 							// Only the topmost object with an enabled touch action is handled.
	 							// The method returns true even when nothing is hit, so
	 							// GestureDetector consumes the tap and it never reaches
	 							// TouchProcess.
	 							return true;
                            }
                            return true;
            			}
            			
            	}
            	
            		);
            
        }
        
        
        public void SetHmiPage(CHmiPage newPage){
            synchronized(this){
            	hmiPage= newPage;
            	 
            	pageMotion.Initialization();
                
                // A square page counts as upright; only a page strictly wider than tall is drawn
                // rotated.
                if(hmiPage.GetHeight() >= hmiPage.GetWidth() )
                	isVerticalPage = true;
                else
                	isVerticalPage = false;
                
                // The background is built at the page's own pixel size; onDraw scales it to the
                // display later.
                backBitmap = Bitmap.createBitmap(hmiPage.GetWidth(), hmiPage.GetHeight(), Bitmap.Config.ARGB_8888);
                Canvas backCanvas = new Canvas(backBitmap);
                
                ArrayList<CHmiObject.CDrawObjcet> drawObjectList  = hmiPage.GetObjects();
                
                if(newPage.GetBackImageName().length()>0){
                	// back file is exist?
                    Bitmap temp = BitmapFactory.decodeFile(newPage.GetBackImageName());
                    if(temp == null)
                    	temp = BitmapFactory.decodeResource(getResources(), R.mipmap.video_error);
                    	
                    backCanvas.drawBitmap(temp, null, new Rect(0,0,hmiPage.GetWidth(), hmiPage.GetHeight()), null);
                }
                else{
                	backCanvas.drawColor(newPage.GetBackColor());
                }
               
                // Fits the new page to the current view size. This has no effect before first
                // layout, which onWindowFocusChanged covers.
                ViewAdjustToDisplay();
            }
                    }
       
    	@Override
    	public boolean onTouchEvent(MotionEvent event){
    		
    		// Events consumed by the gesture detector, such as a double tap or a single tap's up,
    		// skip TouchProcess. Either way the view repaints and the event is reported as
    		// handled.
    		if((gDetector.onTouchEvent(event)) == false){
    			pageMotion.TouchProcess(event, isVerticalPage);
    		}
    		
    		this.invalidate();
    		return true;
    			
    	}
    	
    	
    	@Override
    	public boolean performClick(){
    		return super.performClick();
    	}
    	
        
        @Override
        protected void onDraw(Canvas displayCanvas){
            synchronized(this){
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                Bitmap virtualScreen;
                
                // A fresh copy of the background each frame lets objects draw their current state
                // without building up on backBitmap.
                virtualScreen = Bitmap.createBitmap(backBitmap);
                Canvas virtualCanvas = new Canvas(virtualScreen);
                
                ArrayList<CHmiObject.CDrawObjcet> drawObjectList  = hmiPage.GetObjects();
                
                for(CHmiObject.CDrawObjcet drawObj : drawObjectList)
                	drawObj.DrawObject(virtualCanvas);
                
                if(isVerticalPage == true)
                	displayCanvas.drawBitmap(virtualScreen, null, pageMotion.GetRect(), null);
                else{ // reverse rotation
                
                	 Matrix matrix = new Matrix();
                     // postRotate(90) turns the page clockwise in Android's y-down coordinates, so
                     // an 800x480 page becomes a 480x800 bitmap.
                     matrix.postRotate(90);
                     
                     Bitmap reverseVirtualScreen = Bitmap.createBitmap(virtualScreen, 0, 0, virtualScreen.getWidth(), virtualScreen.getHeight(), matrix, true);
                            
                     Rect orgRect = pageMotion.GetRect();
                     
                     Rect reverseRect = new Rect();
                     // The target rectangle keeps PageTouchMotion's corner but swaps its width and
                     // height to match the rotated bitmap.
                     reverseRect.left = orgRect.left;
                     reverseRect.top = orgRect.top;
                     reverseRect.right = reverseRect.left + orgRect.height();
                     reverseRect.bottom = reverseRect.top + orgRect.width();
                     
                     
                	 displayCanvas.drawBitmap(reverseVirtualScreen, null, reverseRect, null);
                	}
            }
        
        super.onDraw(displayCanvas);
        }
        
        
        public PointF GetRealTouchPoint(float touchX, float touchY){
        	PointF point = new PointF();
        	Rect viewRect = pageMotion.GetRect();
        	// The zoom is the rectangle's size over the page's size. Example: a 480-wide rectangle
        	// for a 600-wide page gives 0.8, so an upright touch at x 240 with left 0 maps to page
        	// x 300.
        	float zoomX = (float)viewRect.width() / hmiPage.GetWidth();
        	float zoomY = (float)viewRect.height() / hmiPage.GetHeight();
        	
        	if(isVerticalPage == true){
        	
        		point.x = (touchX - viewRect.left) / zoomX;
        		point.y = (touchY - viewRect.top) /  zoomY;
        	}else{
        	
        		// On a rotated page, screen y runs along page x and screen x runs right to left
        		// along page y. Example: view width 480, left 0, on-screen width 480: a touch at
        		// the right edge gives touchX 0 and page y 0, the page's top.
        		touchX = this.getWidth() - touchX; // reverse X 
                   
        		point.x = (touchY - viewRect.top) /  zoomX;
        		point.y = (touchX - (this.getWidth() - (viewRect.left + viewRect.height()))) / zoomY;
        	}
        	
        	return point;      	       	
        }
        
        
        public void ViewAdjustToDisplay() {
        	
        	
        	// A rotated page is fitted against the view's height and width swapped, matching the
        	// swapped bounds used by TouchProcess and onDraw.
        	if(isVerticalPage==true)
        		pageMotion.ViewAdjust(this.getWidth(), this.getHeight(), hmiPage.GetWidth(), hmiPage.GetHeight(), hmiPage.GetScaleMode());
        	
        	else
        		pageMotion.ViewAdjust(this.getHeight(), this.getWidth(), hmiPage.GetWidth(), hmiPage.GetHeight(), hmiPage.GetScaleMode());
        	
        }
    }
}
