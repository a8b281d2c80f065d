/*
 * Sends camera movement, zoom, focus and iris commands over HTTP from a background worker thread.
 * SendCommand stores a channel, a command code and a data byte in a shared three-byte buffer, then
 * wakes the worker. The worker holds the object lock while it turns the buffer into a request. For
 * SAMSUNG_NET_CAM hardware it sends a CGI request through OkHttp with digest authentication. For
 * any other hardware it sends a query-string request through HttpURLConnection. A static flag
 * marks a send in progress, and a digest reply other than OK is posted to a Handler.
 */
package com.talberen.mobileCMSclientMulti;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CThreadPTZSend implements Runnable {
	private static final String tag = "CThreadPTZSend";
	
	/**
	 * Command codes are stored in buf[1] and matched by the sender switches. ZOOM_IN equals
	 * ZOOM_WIDE (0x16) and ZOOM_OUT equals ZOOM_TELE (0x17), so each pair builds the same request.
	 */
	public static final byte PTZ_STOP = (byte) 0;
	public static final byte PTZ_UP = (byte) 0x30;
	public static final byte PTZ_DOWN = (byte) 0x34;
	public static final byte PTZ_LEFT = (byte) 0x36;
	
	public static final byte PTZ_RIGHT = (byte) 0x32;
	public static final byte PTZ_UP_LEFT = (byte) 0x37;
	public static final byte PTZ_UP_RIGHT = (byte) 0x31;
	public static final byte PTZ_DOWN_LEFT = (byte) 0x35;
	public static final byte PTZ_DOWN_RIGHT = (byte) 0x33;
	public static final byte ZOOM_TELE = (byte) 0x17; 
	public static final byte ZOOM_WIDE = (byte) 0x16;
	public static final byte ZOOM_IN = (byte) 0x16; 
	public static final byte ZOOM_OUT = (byte) 0x17;
	public static final byte FOCUS_NEAR = (byte) 0x14;
	public static final byte FOCUS_FAR = (byte) 0x15;
	public static final byte IRIS_CLOSE = (byte) 0x12;
	public static final byte IRIS_OPEN = (byte) 0x13;
	public static final byte CAMERA_ON = (byte) 0x10;
	public static final byte CAMERA_OFF = (byte) 0x11;
	public static final byte LIGHT_ON = (byte) 0x18;
	public static final byte LIGHT_OFF = (byte) 0x19;
	public static final byte AUX_ON = (byte) 0x50;
	public static final byte AUX_OFF = (byte) 0x51;
	public static final byte PRESET_SET = (byte) 0x40;
	public static final byte PRESET_CLEAR = (byte) 0x41;
	public static final byte PRESET_GOTO = (byte) 0x42;
	/**
	 * This flag is static, so every instance shares it. It is true only while a worker is inside a
	 * send, and SendCommand polls it before writing buf.
	 */
	public static boolean working; 
	
	/**
	 * buf holds the channel in [0], the command code in [1] and the data byte in [2]. The senders
	 * shown read only [0] and [1].
	 */
	byte[] buf = new byte[3];
	/** Set by SendCommand until the worker takes buf, so a command given while it is not waiting is kept. */
	boolean pending;
    Thread thread;
    EHardwareName connectHW; 
    String serverIP;
    private String userName, password;
    public Handler ptzResult;
    
    int serverPort;
    /**
     * The constructor only creates the worker thread. Start must be called before any command is
     * sent.
     */
    public CThreadPTZSend (EHardwareName HW, String IP, String Name, String pw)
    {
    	thread = new Thread(this);
    	connectHW = HW;
    	serverIP = IP;
        userName = Name;
        password = pw;
    	working = false;
    	
    	if (HW == EHardwareName.SAMSUNG_NET_CAM)
    	    userName = "admin";

    }
   
	public void run() {		 
		while (true)
		{
			synchronized (this) {
				try {
					while (!pending) wait();
					pending = false;
					working = true;
				} catch (InterruptedException e) {
					return;
				}
				// Both senders read buf while the lock is held. SendCommand cannot overwrite buf
				// until the HTTP call returns.
				if (connectHW == EHardwareName.SAMSUNG_NET_CAM)
				{
					// If no port above zero has been set, the command is consumed and nothing is
					// sent.
					if (serverPort > 0)
					    SendptzHTTPSamsungApi(serverPort);
				}
				else
				{
					if (serverPort > 0)
					    SendptzHTTPTruenApi(serverPort);
				}
				working = false;
			}
		}
	}
	
	public void SetPtzPort (int port)
	{
		serverPort = port;
	}
	
	/**
	 * The worker picks up the command when it next waits; Start() must run for it to be sent.
	 */
	public void SendCommand (int ch, byte command, int data)
	{
		// wait until the worker thread has finished the previous command
		while (true)
		{							
			// This polls the shared flag every 100 ms. An interrupt during the sleep is printed
			// and polling continues.
			if (working == false)
				break;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Even after working clears, this block cannot run until the worker releases the lock.
		synchronized( this )
		{		
			buf[0] = (byte) ch;
			buf[1] = command;
			buf[2] = (byte) data;
			// pending is set before notify, so a worker that reaches wait later still sees the
			// command.
			pending = true;
			this.notify();
		} 
	}
	
	/**
	 * An interrupt during wait makes run return and ends the worker.
	 */
	public void Stop ()
	{
		thread.interrupt();
	}
	
	public void Start ()
	{
		thread.start();
	}
	
	private void SendptzHTTPTruenApi (int serverport)
	{
		// The channel is one-based in the URL, so ch 0 becomes PTZ_CHANNEL=1. buf[0] is a signed
		// byte, so only ch 0 to 127 maps to 1 to 128.
		String strUrl = "http://" + serverIP + ":"  +serverport + "/httpapi/SendPTZ?action=sendptz&PTZ_CHANNEL=" + String.valueOf(buf[0]+1);
		switch (buf[1])
		{
		case PTZ_STOP:
			strUrl = strUrl + "&PTZ_MOVE=stop";
			break;
		case PTZ_UP:
			strUrl = strUrl + "&PTZ_MOVE=up,4";
			break;
		case PTZ_RIGHT:
			strUrl = strUrl + "&PTZ_MOVE=right,4";
			break;
		case PTZ_DOWN:
			strUrl = strUrl + "&PTZ_MOVE=down,4";
			break;
		case PTZ_LEFT:
			strUrl = strUrl + "&PTZ_MOVE=left,4";
			break;
		case AUX_ON:
			// AUX_ON sends PTZ_LIGHT=0 and AUX_OFF sends PTZ_LIGHT=1.
			strUrl = strUrl + "&PTZ_LIGHT=0";
			break;
		case AUX_OFF:
			strUrl = strUrl + "&PTZ_LIGHT=1";
			break;
		case ZOOM_IN:
			strUrl = strUrl + "&PTZ_MOVE=zoomin,4";
			break;
		case ZOOM_OUT:
			strUrl = strUrl + "&PTZ_MOVE=zoomout,4";
			break;
		case FOCUS_NEAR:
			strUrl = strUrl + "&PTZ_MOVE=focusnear,4";
			break;
		case FOCUS_FAR:
			strUrl = strUrl + "&PTZ_MOVE=focusfar,4";
			break;
		case IRIS_CLOSE:
			strUrl = strUrl + "&PTZ_MOVE=irisclose";
			break;
		case IRIS_OPEN:
			strUrl = strUrl + "&PTZ_MOVE=irisopen";
			break;
		}	
		// Every command except stop gets a 5000 timeout. This includes codes with no case, such as
		// the diagonals, which add no PTZ_MOVE.
		if (buf[1] != PTZ_STOP)
		    strUrl = strUrl + "&PTZ_TIMEOUT=5000";
		
		PutData(strUrl);
	}
	
	private void SendptzHTTPSamsungApi (int serverport)
	{
		String strUrl = "http://" + serverIP + ":"  +serverport + "/stw-cgi/ptzcontrol.cgi?msubmenu=";
		// stop and unsupported commands send the stop request
		String command = "stop&action=control&OperationType=All";
		
		// The diagonal, camera, light and preset codes match no case, so they keep the stop
		// request.
		switch (buf[1])
		{
		case PTZ_UP:
			command = "continuous&action=control&Tilt=80&NormalizedSpeed=True";
			break;
		case PTZ_RIGHT:
  		    command = "continuous&action=control&Pan=80&NormalizedSpeed=True";
			break;
		case PTZ_DOWN:
			command = "continuous&action=control&Tilt=-80&NormalizedSpeed=True";
			break;
		case PTZ_LEFT:
			command = "continuous&action=control&Pan=-80&NormalizedSpeed=True";
			break;

		case ZOOM_IN:
			command = "continuous&action=control&Zoom=80&NormalizedSpeed=True";
			break;
		case ZOOM_OUT:
			command = "continuous&action=control&Zoom=-80&NormalizedSpeed=True";
			break;
		case FOCUS_NEAR:
			command = "continuous&action=control&Focus=Near&NormalizedSpeed=True";
			break;
		case FOCUS_FAR:
			command = "continuous&action=control&Focus=Far&NormalizedSpeed=True";
			break;
		case IRIS_CLOSE:
			command = "continuous&action=control&Iris=Close&NormalizedSpeed=True";
			break;
		case IRIS_OPEN:
			command = "continuous&action=control&Iris=Open&NormalizedSpeed=True";
			break;
		}	
		
		strUrl = strUrl + command;
		PutDataWithDigestAuth(strUrl);
	}

    private void PutDataWithDigestAuth (String strUrl)
    {
        OkHttpClient client;
        
        try {
            // Each call builds a new authenticator, cache and client, so no digest state carries
            // over between commands.
            final DigestAuthenticator authenticator = new DigestAuthenticator(new Credentials(userName, password));
            final ConcurrentHashMap<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
            client = new OkHttpClient.Builder()
                .authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
                .addInterceptor(new AuthenticationCacheInterceptor(authCache))
                .build();
            
           Response response = client.newCall(new Request.Builder().url(strUrl).get().build()).execute();
            Log.d(tag, "response.message() : " + response.message() + "   " + response.code());
           // ptzResult must be assigned before a reply that is not OK. Otherwise the resulting
           // NullPointerException is caught and only printed.
           if (response.message().equals("OK") == false)
 	       {  
 		       Bundle data = new Bundle(); 
  		       Message msg = new Message ();
  		       data.putString("ptz_result", response.message() );
  		       msg.what = ActivityVideo.PTZ_AUTH_ERROR;
  		       msg.setData(data);
  		       ptzResult.sendMessage(msg);
 	       }
            
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	 private void PutData (String strUrl)
	   { 
		   URL url = null;
		   HttpURLConnection urlConnection = null; 
		   try {
			   url = new URL (strUrl);
			   urlConnection = (HttpURLConnection) url.openConnection();
			   // Calling getResponseMessage is what sends the default GET request. The reply body
			   // is never read.
			   Log.d(tag, "urlConnection response: " + urlConnection.getResponseMessage());
		   } 
		   catch (Exception e) 
		   { 
			   e.printStackTrace();
		   } 
		   finally
		   {
			   // The connection is closed even when the request throws.
			   if (urlConnection != null) urlConnection.disconnect();
		   }
	   }
}
