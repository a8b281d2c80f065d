/*
 * Shows one video stream in a tile: a VideoView with a green status TextView on top, placed inside
 * a FrameLayout parent. SetVideoData stores the stream URI, picks the tile's corner from the
 * channel and installs the player listeners. SetOutLineSize then fixes the outline, default and
 * big sizes, and StartVideoStreaming opens the stream. A background thread and the player
 * listeners post integer codes to TextViewHandler, which alone writes the status text. playFlag,
 * errorFlag and viewVisibleFlag decide the background, size and visibility the tile gets when it
 * is resized or toggled.
 */
package com.talberen.mobileCMSclientMulti;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewVideoView extends RelativeLayout {
	private String TAG = "[[[ViewVideoView]]] " ;
	private android.widget.VideoView videoView ;
	private TextView textView ;

	private int bigW ;
	private int bigH ;
	private int defaultW ;
	private int defaultH ;
	private int outW ;
	private int outH ;
	private int videoWidth ;
	private int videoHeight ;
	private float videoRate ;
	private float outRate ;

	private int gravity ;

	private Uri videoUri ;
	private int channel ;
	private boolean viewDefaultSize = false ;
	private boolean viewVisibleFlag = true ;
	private boolean errorFlag = false ;
	private boolean playFlag = false ;

	private Thread textViewThread ;
	TextViewHandler textViewHandler ;

	public ViewVideoView(Context context){
		super(context) ;
		setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)) ;

		videoView = new android.widget.VideoView( context ) ;
		videoView.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) ;
		videoView.setBackgroundResource(R.mipmap.main_image_4_3);
		textView = new TextView(context) ;
		textView.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		textView.setTextColor(Color.GREEN) ;

		addView(videoView) ;
		addView(textView) ;

		// The handler binds to the looper of the thread that runs this constructor, so every
		// posted code is turned into text on that thread.
		textViewHandler = new TextViewHandler(textView) ;
	}
	public void SetVideoData(String videoUrl, int channel) {
		videoUri = Uri.parse(videoUrl) ;
		this.channel = channel ;
		// Channels 0 to 3 map to the four corners; any other value leaves gravity at its earlier
		// value, which starts at 0.
		switch(channel) {
			case 0: gravity = Gravity.START|Gravity.TOP ; break ;
			case 1: gravity = Gravity.END|Gravity.TOP ; break ;
			case 2: gravity = Gravity.START|Gravity.BOTTOM ; break ;
			case 3: gravity = Gravity.END|Gravity.BOTTOM ; break ;
		}
		TAG += this.channel ;

		// OnPreparedListener 할당
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			@Override
			public void onPrepared(MediaPlayer mp) {
				Log.d(TAG, "setOnPreparedListener CH:" + channel + "->" + mp.getVideoWidth() + "," + mp.getVideoHeight() ) ;

				// OnPreparedListener 가 호출되면 스트리밍 성공이다.

				// 오디오는 끈다.
				mp.setVolume(0.0f, 0.0f) ;

				// A stream that reports no size, such as audio only, keeps the big size equal to
				// the outline. SetOutLineSize has to run before preparation, or outW, outH and
				// outRate are still 0 and the big size becomes 0. Example: a 1920x1080 outline
				// gives an outRate of 1.78; a 640x480 video has a rate of 1.33, so the else branch
				// sets bigH to 1080 and bigW to 1440.
				if( mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0 ) {

					videoWidth = mp.getVideoWidth() ;
					videoHeight = mp.getVideoHeight() ;
					videoRate = (float)videoWidth/videoHeight ;

					if( videoRate > outRate ){ // 영상의 비율이 더 가로로 넓으면 너비를 맞춘다. 따라서 높이를 조절해야 된다.
						bigW = outW ;
						bigH = (int)(bigW / videoRate) ;
					} else { // 영상의 비율이 더 가로로 좁으면 높이를 맞춘다. 따라서 너비를 조절해야 된다.
						bigH = outH ;
						bigW = (int)(bigH * videoRate) ;
					}

				}

				// errorFlag is cleared so that IsPlaying turns true again when a prepare follows
				// an earlier error.
				playFlag = true ;
				errorFlag = false ;
				videoView.start() ;
			}
		});

		// OnErrorListener 할당
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Code -3 carries the player's what and extra values in a Bundle, which the
				// handler prints as the error text.
				Bundle bundle = new Bundle() ;
				bundle.putInt("what", what) ;
				bundle.putInt("extra", extra) ;
				Message msg = new Message() ;
				msg.what = -3 ;
				msg.setData(bundle) ;
				textViewHandler.sendMessage(msg) ;
				// StopVideoStreaming resets the background to the default image, so the error
				// image has to be set after it.
				StopVideoStreaming() ;
				videoView.setBackgroundResource(R.mipmap.video_error) ;
				errorFlag = true ;
				playFlag = false ;
				// Returning true tells VideoView the error is handled, so it shows no dialog of
				// its own.
				return true ;
			}
		}) ;

		videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				// Buffering start shows Buffering..., which the dot thread then animates. Every
				// other info code, such as buffering end, sends 100, which falls to the handler's
				// default case and clears the text.
				if( what == MediaPlayer.MEDIA_INFO_BUFFERING_START ) {
					textViewHandler.sendEmptyMessage(-2) ;
				} else {
					textViewHandler.sendEmptyMessage(100) ;
				}
				return false;
			}
		}) ;
	}

	/**
	 * Example: a 1280x720 outline gives an outRate of 1.78 and a default tile of 638x358, which is
	 * half of each side less 2 pixels. The big size equals the outline until a prepared stream
	 * narrows it. An h of 0 gives a float infinity or NaN for outRate rather than an exception.
	 */
	public void SetOutLineSize( int w, int h ) {
		this.bigW = w ;
		this.outW = w ;
		this.bigH = h ;
		this.outH = h ;
		outRate = (float)w/h ;
		this.defaultW = w/2-2 ;
		this.defaultH = h/2-2 ;

		SetViewDefaultSize() ;
	}

	public void StartVideoStreaming() {
		// Setting the URI starts an asynchronous prepare, and onPrepared later starts playback.
		// The background is cleared so it does not cover the video surface.
		videoView.setVideoURI(videoUri) ;
		videoView.setBackgroundColor(Color.TRANSPARENT);

		// Code -1 shows Connecting..., which the thread below then animates.
		textViewHandler.sendEmptyMessage(-1) ;
		textViewThread = new Thread(new Runnable() {
			@Override
			public void run() {
				int count = 0 ;
				// Every 500 ms while Connecting or Buffering is shown, the thread sends 0, 1, 2,
				// 3, 0 and so on, because after 3 the count becomes 4 and wraps to 0. Otherwise it
				// checks again after 2 s. An interrupt during sleep throws and clears the
				// interrupt flag, so the catch has to break out of the loop itself.
				while( !textViewThread.isInterrupted() ) {
					try {
						String content = textView.getText().toString() ;
						if( content.contains("Connecting") || content.contains("Buffering") ) {
							textViewHandler.sendEmptyMessage(count++) ;
							if (count > 3)
								count = 0;
							Thread.sleep(500);
						} else {
							Thread.sleep(2000);
						}
					} catch (InterruptedException e) {
						e.printStackTrace() ;
						// 중단 요청을 받으면 스레드를 끝낸다.
						break ;
					}
				}
			}
		}) ;
		textViewThread.start() ;
	}

	public void StopVideoStreaming() {
		videoView.stopPlayback();
		videoView.setVideoURI(null);
		videoView.setVisibility(View.GONE) ;
		videoView.setVisibility(View.VISIBLE) ;
		videoView.setBackgroundResource(R.mipmap.main_image_4_3);

		// The dot thread exists only after StartVideoStreaming, so the null check covers a stop
		// before any start. Code 100 then clears the status text.
		if( textViewThread != null )
			textViewThread.interrupt() ;
		textViewHandler.sendEmptyMessage(100) ;

		playFlag = false ;
	}

	public boolean GetViewDefaultSizeFlag() {
		return viewDefaultSize ;
	}

	public boolean IsPlaying() {
		// True only between a successful prepare and the next stop or error.
		return (playFlag && !errorFlag) ;
	}

	// 개별화면의 보이기/숨기기 상태를 전환한다.
	public void ChangeVisibleState() {
		if( viewVisibleFlag ) {
			SetViewInvisible() ;
		} else {
			SetViewDefaultSize() ;
		}
	}

	// 영상의 가로 세로 비율에 맞춘 큰 사이즈로 layoutParams 를 설정한다.
	public void SetViewBigSize() {
		// Centres the tile at the aspect-fitted size from onPrepared, or at the full outline if no
		// size was computed.
		setLayoutParams(new FrameLayout.LayoutParams(bigW, bigH, Gravity.CENTER)) ;
		viewDefaultSize = false ;
	}

	// 개별화면의 디폴트 가로 세로 비율로 변경하는 layoutParams 를 설정한다.
	public void SetViewDefaultSize() {
		Log.d(TAG, "SetViewDefaultSize CH:" + channel ) ;
		setLayoutParams(new FrameLayout.LayoutParams(defaultW, defaultH, gravity)) ;
		setVisibility(View.VISIBLE) ;
		// A tile that is not playing shows the error image after a failure and the default image
		// otherwise.
		if( !IsPlaying() ) {
			if (errorFlag)	videoView.setBackgroundResource(R.mipmap.video_error);
			else videoView.setBackgroundResource(R.mipmap.main_image_4_3);
		}
		viewDefaultSize = true ;
		viewVisibleFlag = true ;
	}

	// 개별화면을 가리는 layoutParams 를 설정한다.
	public void SetViewInvisible() {
		Log.d(TAG, "SetViewInvisible CH:" + channel ) ;
		// The tile shrinks to 5x5 instead of being removed. A playing tile stays VISIBLE at that
		// size, while a stopped one is also made INVISIBLE.
		setLayoutParams(new FrameLayout.LayoutParams(5, 5)) ;
		if( !IsPlaying() )
			setVisibility(View.INVISIBLE) ;
		videoView.setBackgroundColor(Color.TRANSPARENT);
		viewVisibleFlag = false ;
	}

	/**
	 * Static and holding only the TextView, so it keeps no reference to the enclosing view.
	 */
	private static class TextViewHandler extends Handler {
		TextView textView ;

		TextViewHandler(TextView textView) {
			this.textView = textView ;
		}

		@Override
		public void handleMessage(Message msg) {
			// The prefix is taken from the current text, so the dot codes 0 to 3 keep whichever
			// word is shown. If neither word is present, they are stale and change nothing.
			String prefix = "" ;
			if( textView.getText().toString().contains("Connecting") )
				prefix = "Connecting" ;
			else if( textView.getText().toString().contains("Buffering") )
				prefix = "Buffering" ;
			else if( msg.what >= 0 && msg.what <= 3 )
				return ;
			synchronized (this) {
				// Negative codes set a status word, 0 to 3 write the current word with that many
				// dots, and any other code, such as 100, clears the text.
				switch( msg.what ) {
					case -3:
						textView.setText("Error " + msg.getData().getInt("what") + " " + msg.getData().getInt("extra"));
						break;
					case -2:
						textView.setText("Buffering...");
						break;
					case -1:
						textView.setText("Connecting...");
						break;
					case 0:
						textView.setText(prefix);
						break;
					case 1:
						textView.setText(prefix + ".");
						break;
					case 2:
						textView.setText(prefix + "..");
						break;
					case 3:
						textView.setText(prefix + "...");
						break;
					default:
						textView.setText("");
						break;
				}
			}
		}
	}


}
