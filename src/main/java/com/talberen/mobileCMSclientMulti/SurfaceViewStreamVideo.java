/*
 * Shows one channel of a network video stream, decoded by the native streamPlayer library, on a
 * SurfaceView placed in one corner of a FrameLayout. SetOutLineSize sizes the view first.
 * StartVideoStreaming then starts a daemon thread whose run opens the path and draws frames: each
 * time Notify wakes it, it renders one frame into a bitmap and draws that bitmap scaled onto the
 * surface. Status screens (connecting, errors, stopped) go through backgroundHandler and size
 * changes through sizeHandler, both bound to the looper of the thread that builds the view. viewW
 * and viewH are shared with the render thread under the view's own lock, and StopVideoStreaming
 * ends the loop and closes the native handle.
 */
package com.talberen.mobileCMSclientMulti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SurfaceViewStreamVideo  extends SurfaceView  implements SurfaceHolder.Callback,Runnable {
    private String TAG = "SurfaceViewStreamVideo";
    Context context;

    private int channel=-1;
    private String path;
    /**
     * Native handle from OpenPath; 0 means no stream is open, which StopVideoStreaming and
     * CloseMovieOnce test before doing anything.
     */
    private long videoStatePtr=0;


    SurfaceHolder holder;
    /**
     * Size of the whole outline area the channel views share, set by SetOutLineSize.
     */
    int outW;
    int outH;
    int defaultW;
    int defaultH;
    private int gravity;

    /**
     * Outline width divided by height; run compares videoRate with it to choose which side of the
     * video fills the outline.
     */
    float outRate;
    /**
     * Largest size with the video's aspect ratio that fits inside the outline; used when the view
     * is enlarged.
     */
    int bigW;
    int bigH;
    /**
     * Size each frame is scaled to; written by SetupDisplaySize and read by the render loop, both
     * under the view's lock.
     */
    int viewW;
    int viewH;
    int videoWidth;
    int videoHeight;
    float videoRate;


    /**
     * oriBitmap receives decoded frames at video size, and scaleBitmap is its copy scaled to viewW
     * by viewH.
     */
    Bitmap oriBitmap;
    Bitmap scaleBitmap;
    boolean viewDefaultSize=false;
    boolean viewVisibleFlag=true;
    boolean errorFlag=false;
    /**
     * Volatile because StopVideoStreaming's thread spins on IsPlaying while the render thread
     * clears this flag when its loop exits.
     */
    volatile boolean playFlag=false;

    /**
     * Status codes sent as Message.what to backgroundHandler; the three error codes are also
     * passed to OnErrorListener.
     */
    static final int ERROR_OPEN=0;
    static final int ERROR_READ=1;
    static final int ERROR_TIMEOUT=2;
    static final int USER_CLOSE=3;
    static final int CONNECT_TRY=4;
    static final int DEFAULT=5;

    /**
     * Last status and error code drawn, kept so RestoreViewFinalStat can redraw them when the view
     * is shown again.
     */
    int finalErrorStat;
    int finalStat;

    int frameCount;
    int avgFPS;
    Paint textPaint;
    static final int textSize=20;

    /**
     * Each message clears the surface, drops the background and draws the status screen for
     * msg.what. For ERROR_OPEN a negative "error_code" (run sends -1 when OpenPath fails) shows
     * the password/port hint, and any other code shows its number.
     */
    Handler backgroundHandler =new Handler(){
        public void handleMessage(android.os.Message msg) {

            // If the surface cannot be locked, the message is dropped and finalStat keeps its old
            // value.
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) return;

            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            setBackgroundResource(0);

            finalStat=msg.what;
            finalErrorStat=0;

            switch (msg.what){
                case ERROR_OPEN:
                    setBackgroundResource(R.mipmap.video_error);
                    Bundle data=msg.getData();
                    finalErrorStat=data.getInt("error_code");
                    if(finalErrorStat <0)
                    canvas.drawText("Check PW or Port NO." ,0,textSize,textPaint);
                    else
                    canvas.drawText("Connect Error - "+finalErrorStat ,0,textSize,textPaint);
                    errorFlag=true;
                    onErrorListener.OnError(ERROR_OPEN);
                    break;
                case ERROR_READ:
                    setBackgroundResource(R.mipmap.video_error);
                    canvas.drawText("Video Reception Error" ,0,textSize,textPaint);
                    errorFlag=true;
                    onErrorListener.OnError(ERROR_READ);

                    // A read error starts a new render thread, so a dropped stream keeps trying to
                    // reconnect.
                    StartVideoStreaming();
                    break;
                case ERROR_TIMEOUT:
                    setBackgroundResource(R.mipmap.video_error);
                    canvas.drawText("Time Out",0,textSize,textPaint);
                    errorFlag=true;
                    onErrorListener.OnError(ERROR_TIMEOUT);
                    break;
                case USER_CLOSE:
                    setBackgroundResource(R.mipmap.smart_rtu_rect);
                    canvas.drawText("Stoped" ,0,textSize,textPaint);
                    break;
                case CONNECT_TRY:
                    canvas.drawText("Connecting...",0,textSize,textPaint);
                    break;

                case DEFAULT:
                    setBackgroundResource(R.mipmap.smart_rtu_rect);
                    break;

            }
            holder.unlockCanvasAndPost(canvas);

        }
    };


    public SurfaceViewStreamVideo(Context context,String path, int channel) {
        super(context);
        this.context = context;
        this.path=path;
        this.channel=channel;


        // Channels 0 to 3 map to the four corners of the parent; any other channel leaves gravity
        // at 0.
        switch (channel){
            case 0:
                gravity=Gravity.LEFT | Gravity.TOP;
                break;
            case 1:
                gravity=Gravity.RIGHT | Gravity.TOP;
                break;
            case 2:
                gravity=Gravity.LEFT | Gravity.BOTTOM;
                break;
            case 3:
                gravity=Gravity.RIGHT | Gravity.BOTTOM;
                break;
            default:
                break;

        }

        // For example, channel 2 gives "SurfaceViewStreamVideo2".
        TAG+=channel;

        holder = getHolder();
        holder.addCallback(this);

        textPaint=new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(Color.GREEN);

    }


    /**
     * Example: outW 800 and outH 600 give outRate 1.333 and a default size of 398 by 298, which is
     * half of each side less 2 pixels. run reads outRate, outW and outH, so this is called before
     * streaming starts.
     */
    public void SetOutLineSize(int outW,int outH) {
        this.outW=outW;
        this.outH=outH;
        outRate=(float)outW/(float)outH;
        defaultW=outW/2-2;
        defaultH=outH/2-2;
        FrameLayout.LayoutParams layoutParams= new FrameLayout.LayoutParams(defaultW,defaultH,gravity);
        setLayoutParams(layoutParams);
        backgroundHandler.sendEmptyMessage(DEFAULT);

    }

    /**
     * Each call makes a new render thread; the field thread holds only the latest one.
     */
    public void StartVideoStreaming() {
        thread=new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Does nothing when no handle is open. Otherwise a helper thread does the work so the caller
     * does not block. It interrupts the render thread to break it out of wait and sets quit. It
     * then spins until run clears playFlag and closes the handle.
     */
    public void StopVideoStreaming() {

        if (videoStatePtr==0) return;
        Thread t=  new Thread(new Runnable() {
            public void run() {
                synchronized (this) {
                    if(thread!=null) {
                        thread.interrupt();
                    }
                }
                thread=null;
                quit=true;

                while (IsPlaying()){

                }

                CloseMovieOnce();

            }
        });

        t.start();

    }



    // The render thread and StopVideoStreaming's thread may both come to close the handle; only the
    // first closes it.
    private synchronized void CloseMovieOnce() {
        if (videoStatePtr == 0) return;
        CloseMovie(videoStatePtr);
        videoStatePtr = 0;
    }

    public boolean GetViewDefaultSizeFlag() {

        return viewDefaultSize;
    }


    /**
     * True only while the render loop runs and no error status has been drawn; run resets
     * errorFlag when a stream opens.
     */
    public boolean IsPlaying() {
        if(playFlag && !errorFlag) return true;
        else
            return false;

    }

    /**
     * Toggles between hidden and default size; the layout changes themselves run on sizeHandler's
     * looper.
     */
    public void ChangeVisibleState(){

        Thread t=new Thread(new Runnable() {
            public void run() {
                if(viewVisibleFlag) SetViewInvisible();
                else
                    SetViewDefaultSize();

            }
        });
        t.start();
    }

    /**
     * These three post a code to sizeHandler (2 big, 1 default, 0 hidden) and update the flags at
     * once, before the layout actually changes.
     */
    public void SetViewBigSize() {
        sizeHandler.sendEmptyMessage(2);
        viewDefaultSize=false;

    }

    public void SetViewDefaultSize() {
        sizeHandler.sendEmptyMessage(1);
        viewDefaultSize=true;
        viewVisibleFlag=true;
    }

    public void SetViewInvisible() {
        sizeHandler.sendEmptyMessage(0);
        viewVisibleFlag=false;
    }


   /**
    * Code 0 shrinks the view to 1 by 1 and hides it only when it is not playing, so a playing
    * stream keeps running. Code 1 restores the default size and, when playing, rescales frames to
    * it; otherwise it redraws the last status. Code 2 centres the view at bigW by bigH.
    */
   Handler sizeHandler=new Handler(){
       public void handleMessage(android.os.Message msg) {
           FrameLayout.LayoutParams layoutParams;
           switch (msg.what){
               case 0:
                   layoutParams= new FrameLayout.LayoutParams(1,1,gravity);
                   setLayoutParams(layoutParams);
                   if(IsPlaying()==false) setVisibility(GONE);
                   break;
               case 1:
                   layoutParams= new FrameLayout.LayoutParams(defaultW,defaultH,gravity);
                   setLayoutParams(layoutParams);
                   if(IsPlaying()==true)
                   SetupDisplaySize(defaultW,defaultH);
                   else
                       RestoreViewFinalStat();
                       // Runs for code 1 whether or not the stream is playing.
                       setVisibility(VISIBLE);
                   break;
               case 2:
                   layoutParams= new FrameLayout.LayoutParams(bigW,bigH,Gravity.CENTER);
                   setLayoutParams(layoutParams);
                   if(IsPlaying()==true)
                       SetupDisplaySize(bigW,bigH);
                   break;
               default:
                   break;
           }

       }

   };

    /**
     * run treats a returned handle of 0 as a failed open.
     */
    public static native long OpenPath(String path);

    public static native int GetMovieWidth(long moviePtr);

    public static native int GetMovieHeight(long moviePtr);

    /**
     * run treats a negative result as a read error, 0 as no new frame, and a positive result as a
     * frame in the bitmap to draw.
     */
    public static native int RenderFrame(long moviePtr, Bitmap bitmap);

    public static native void CloseMovie(long moviePtr);


    static {
        System.loadLibrary("streamPlayer");
    }

    Thread thread;

    /**
     * The surface callbacks do nothing; the render loop and backgroundHandler instead handle
     * lockCanvas returning null.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }



    /**
     * Set by StopVideoStreaming to end the render loop; reset to false when a stream opens.
     */
    boolean quit=false;
    @Override
    public void run() {
        int ret = 0;
        // This Message and Bundle are sent only when OpenPath fails.
        Message message=new Message();
        Bundle bundle=new Bundle();

        // The connecting status is queued before OpenPath is called.
        backgroundHandler.sendEmptyMessage(CONNECT_TRY);

        videoStatePtr=OpenPath(path);
        if (videoStatePtr==0) {

            message.what=ERROR_OPEN;
            bundle.putInt("error_code",-1);
            message.setData(bundle);
            backgroundHandler.sendMessage(message);

            return;
        }

        videoWidth = GetMovieWidth(videoStatePtr);
        videoHeight = GetMovieHeight(videoStatePtr);
        // Example: a 1600 by 800 video has rate 2.0, above the 1.333 of an 800 by 600 outline, so
        // its width fills: bigW 800, bigH 400. A taller video fills the height instead.
        videoRate=(float) videoWidth/(float)videoHeight;
        if(videoRate>outRate) {
            bigW=outW;
            bigH=(int) (bigW/videoRate);
        }
        else{
           bigH=outH;
           bigW=(int)(bigH*videoRate);
        }

        // Replaces the default size from SetOutLineSize with half the big size less 2, e.g. 398 by
        // 198 in the 800 by 400 case.
        defaultW=bigW/2-2;
        defaultH=bigH/2-2;

        // The native RenderFrame writes each frame into this full-size RGB_565 bitmap.
        oriBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.RGB_565);


        viewW=defaultW;
        viewH=defaultH;
        playFlag=true;
        errorFlag=false;
        quit=false;

        frameCount=0;
        avgFPS=0;

        // Called on the render thread, so the start and error listeners are set before streaming
        // starts.
        onStartStreamListener.OnStartStream();

        // Clearing first and then setting keeps exactly one touch listener after each start.
        setOnTouchListener(null);
        setOnTouchListener(touchListener);

        while (true) {
            if (oriBitmap == null) {
                continue;
            }
            if (quit) {
                break;
            }

            // wait until Notify() signals that the next frame can be rendered
            synchronized (this) {
                try {
                    // An interrupt from StopVideoStreaming lands here and ends the loop with ret
                    // still 0 or above, so USER_CLOSE is posted.
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
                // A negative result breaks out as a read error; 0 skips drawing because no new
                // frame arrived.
                if ((ret = RenderFrame(videoStatePtr, oriBitmap)) < 0) {
                    break;
                }
                else if(ret==0) continue;


                // Scaling stays inside the lock so viewW and viewH cannot change between the two
                // reads.
                scaleBitmap=Bitmap.createScaledBitmap(oriBitmap,viewW,viewH,true);
            }

            frameCount++;


            Canvas canvas = holder.lockCanvas();
            // A null canvas ends the loop with ret above 0, so it reports a stop rather than an
            // error.
            if (canvas == null) {
                break;
            }

            canvas.drawBitmap(scaleBitmap, 0, 0, null);
            // The frame-rate figure is drawn at the bottom left of the scaled frame while the
            // activity's showFPSFlag is set.
            if(ActivityVideo.showFPSFlag) {
                canvas.drawText(Integer.toString(avgFPS), 0, viewH, textPaint);
            }

                holder.unlockCanvasAndPost(canvas);

        }
        // Clearing playFlag releases StopVideoStreaming's spin, which then closes the handle.
        playFlag=false;
        oriBitmap=null;
        if (ret < 0) {
            // The broken stream's handle is closed before ERROR_READ opens a new one, unless
            // StopVideoStreaming is already closing it.
            if (!quit) {
                CloseMovieOnce();
            }
            backgroundHandler.sendEmptyMessage(ERROR_READ);
        }else{
            backgroundHandler.sendEmptyMessage(USER_CLOSE);
        }


    }

    /**
     * Wakes the render loop for one frame; it is skipped while the view has zero width, so no
     * frame is rendered then.
     */
    public void Notify() {
        synchronized (this) {
            if(this.getWidth()!=0)
            this.notify();
        }
    }

    /**
     * Takes the view's lock so the render loop never scales to a half-updated size.
     */
    private void SetupDisplaySize(int w, int h) {
        synchronized (this) {
            viewW = w;
            viewH = h;

        }
    }

    interface OnStartStreamListener {
        void OnStartStream();
    }

    OnStartStreamListener onStartStreamListener;

     void SetOnStartStreamListener(OnStartStreamListener listener) {
        onStartStreamListener = listener;
    }


    interface OnErrorListener {
        void OnError(int type);
    }

    OnErrorListener onErrorListener;

     void SetOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    interface OnShortTouchListener {
        void OnShortTouch();
    }

    OnShortTouchListener onShortTouchListener;

     void SetOnShortTouchListener(OnShortTouchListener listener) {
        onShortTouchListener = listener;
    }

    interface OnLongTouchListener {
        void OnLongTouch();
    }

    OnLongTouchListener onLongTouchListener;

     void SetOnLongTouchListener(OnLongTouchListener listener) {
        onLongTouchListener = listener;
    }

    /**
     * Rebuilds and posts a message from finalStat and finalErrorStat to redraw the last status;
     * the error code is attached only when it is nonzero.
     */
    private void RestoreViewFinalStat(){
        Message msg=new Message();
        msg.what= finalStat;

        if(finalErrorStat!=0){
            Bundle bundle = new Bundle();
            bundle.putInt("error_code",finalErrorStat);
            msg.setData(bundle);
        }

        backgroundHandler.sendMessage(msg);

    }




    private boolean mHasPerformedLongPress;
    private CheckForLongPress mPendingCheckForLongPress;

    private float mLastMotionX=0;
    private float mLastMotionY=0;

    /**
     * Movement of 50 pixels or more in x or y since ACTION_DOWN cancels a pending long press.
     */
    private int mTouchSlop=50;


    /**
     * Marks the press as handled so that the following ACTION_UP does not also report a short
     * touch.
     */
    class CheckForLongPress implements Runnable {

        public void run() {
            if (onLongTouchListener != null) {
                onLongTouchListener.OnLongTouch();
            }
            mHasPerformedLongPress = true;
        }
    }

    /**
     * The delay is the platform long-press timeout minus delayOffset; the touch listener passes 0.
     */
    private void postCheckForLongClick(int delayOffset) {
        mHasPerformedLongPress = false;

        if (mPendingCheckForLongPress == null) {
            mPendingCheckForLongPress = new CheckForLongPress();
        }
        postDelayed(mPendingCheckForLongPress,
                ViewConfiguration.getLongPressTimeout() - delayOffset);
    }

    private void removeLongPressCallback() {
        if (mPendingCheckForLongPress != null) {
            removeCallbacks(mPendingCheckForLongPress);
        }
    }

    /**
     * Long presses are only detected at default size. A tap reports a short touch only while
     * playing and only if no long press fired. Returning true keeps the rest of the gesture coming
     * to this listener.
     */
    OnTouchListener touchListener=new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastMotionX=event.getX();
                    mLastMotionY=event.getY();
                    if(viewDefaultSize)
                    {
                        mHasPerformedLongPress=false;
                        postCheckForLongClick(0);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if(!mHasPerformedLongPress) {
                        removeLongPressCallback();
                        if (IsPlaying() && onShortTouchListener != null) {
                            onShortTouchListener.OnShortTouch();
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if(!mHasPerformedLongPress) {
                        removeLongPressCallback();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x=event.getX();
                    float y=event.getY();

                    int dx=Math.abs((int) (mLastMotionX-x));
                    int dy=Math.abs((int) (mLastMotionY-y));



                    if((dx >= mTouchSlop || dy>=mTouchSlop)){
                        if(!mHasPerformedLongPress) {
                            removeLongPressCallback();
                        }
                    }

                    break;

            }

            return true;
        }
    };

}
