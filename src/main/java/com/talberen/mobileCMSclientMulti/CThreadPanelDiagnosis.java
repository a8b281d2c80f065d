/*
 * Runs a background thread that connects to a remote device and reads a one-time description of
 * it. It then polls the device for status and, while the video view is active, for image frames,
 * publishing results into shared application state and UI handlers. run() resolves the address,
 * opens the socket, reads the handshake and loops until interrupted. Other threads call the Set
 * methods to raise flags, which the loop turns into one-shot commands after each poll. The static
 * curView selects, per cycle, between status-only polling and image fetching.
 */
package com.talberen.mobileCMSclientMulti;

import java.io.IOException;

import android.os.SystemClock;
import android.util.Log;

public class CThreadPanelDiagnosis extends Thread{

	private String tag = "CThreadPanelDiagnosis";
	public final static int CONNECT_FAIL = 0;
	public final static int CONNECT_SUCCESS = 1;		//正常連線(取得狀態資訊)
	public final static int GET_IMAGE = 2;				//取得影像
	public final static int GET_FAIL = 3;				//取得資料失敗
	public final static int STREAM_DATA_RESET = 4;		//影像設定參數有重置

	/**
	 * Static, so it is shared by every instance. It is compared against GET_STATUS (1) and
	 * GET_IMAGE (2). Any other value makes the loop only poll status and send no handler message.
	 */
	public static int curView;

	/**
	 * Scratch buffers shared by every 4-byte integer read and every 64-byte label read in this
	 * class, so reads through them must not overlap.
	 */
	byte[] intBuf = new byte[4];
	byte[] stringBuf = new byte[64];
	
	/**
	 * inLightControlFlag marks a pending request and inLightControlStat holds the requested on/off
	 * state sent with it.
	 */
	boolean inLightControlFlag, inLightControlStat;
	boolean composeView;
	boolean highDefinitionMode;
	boolean recalibrationFlag;
	/**
	 * Set by SetTilterControlFlag and cleared by the poll loop right after the matching command is
	 * written.
	 */
	boolean needTilterUpFlag;
	boolean needTilterDownFlag;
	boolean needTilterCenterFlag;
	
	String rsdAddress;
	String rsdIpAddress;
	int rsdPort;
	CClientSocket socket;
	/**
	 * As an int this top-bit mask is negative, which is why the handshake tests it with != 0
	 * rather than > 0.
	 */
	public static final int RSD_USE_PNG_IMAGE = 0x80000000;
	public static final int RSD_USE_TILTER = 0x40000000;
	
	public static final int GET_STATUS = 1;
	/**
	 * GET_SUCCESS and GET_IMAGE share the value 2, so receivers tell them apart only by which
	 * activity handler gets the message.
	 */
	public static final int GET_SUCCESS = 2;
	
	//地端狀態資訊定義
	public static final byte RSD_STAT_LIGHT_DO_ON = 0x01;
	/**
	 * Bits of the light byte in the status reply: 0x02 says the light output is available and 0x01
	 * says it is on.
	 */
	public static final byte RSD_STAT_LIGHT_DO_EN = 0x02;

	/**
	 * rsdIpAddress stays empty until run() resolves rsdAddress.
	 */
	public CThreadPanelDiagnosis(String rsdAddress, int rsdPort) {
		this.rsdAddress = rsdAddress;
		this.rsdIpAddress = "";
		this.rsdPort = rsdPort;
	}
	
	/**
	 * Uses the same lock the GET_IMAGE branch holds while reading a frame, so a view change waits
	 * for an in-progress frame to finish.
	 */
	public void ChangeCurrentView(int cur) {
		synchronized (this) {
			curView = cur;	
		}
	}
	
	public void SetComposeViewModeStatus(boolean flg) {
		synchronized (this) {
			composeView = flg;
		}
	}

	/**
	 * Mode picks the lowercase command letter and the full or half buffer length in GetImage. The
	 * lock keeps the mode from changing mid-frame, and the video activity is told to reset its
	 * stream data when it is showing.
	 */
	public void SetDefinitionModeStatus(boolean mode) {
		synchronized (this) {
			highDefinitionMode = mode;
			if (curView == GET_IMAGE) {
				ActivityPanelVideo.resultHandler.sendEmptyMessage(CThreadPanelDiagnosis.STREAM_DATA_RESET);
			}
		}
	}
	public boolean GetHighDefinitionMode(){
		return highDefinitionMode;
	}
	
	public void SetRecalibrationFlag() {
		recalibrationFlag = true;
	}
	
	public void SetInLightControlFlag(boolean s) {
		inLightControlStat = s;
		inLightControlFlag = true;
	}
	
	/**
	 * Sends a 4-byte command, IMA plus C for composed view or G otherwise, lowercased in high
	 * definition. It then reads a fixed-length frame into the shared stream buffer, followed by
	 * the stream descriptions.
	 */
	public void GetImage() throws Exception {
		
		byte[] commByte = null;

		if (composeView == true){
			if (highDefinitionMode){
				commByte = ("IMAc").getBytes();
			} else {
				commByte = ("IMAC").getBytes();
			}
		}else{
			if (highDefinitionMode){
				commByte = ("IMAg").getBytes();
			} else {
				commByte = ("IMAG").getBytes();
			}
		}
		socket.WriteData(commByte);
		
		if(highDefinitionMode){
			//Read full stream buffer
			socket.ReadDataLen(ActivityPanelVideo.streamImageDataBuf, ActivityPanelVideo.fullStreamBufLen);
		}else{
			//Read half stream buffer
			socket.ReadDataLen(ActivityPanelVideo.streamImageDataBuf, ActivityPanelVideo.halfStreamBufLen);
		}
		// A 4-byte count follows the image, then per stream four ints and a 64-byte label, 80
		// bytes each; e.g. count 2 means 160 more bytes. The old list is cleared first so it holds
		// only this frame's streams.
		socket.ReadDataLen(intBuf, intBuf.length);
		int count = DataConverter.Byte4ToInt(intBuf);
		ActivityPanelVideo.streamDescriptions.Clear();
		for (int i=0; i<count; i++) {
			socket.ReadDataLen(intBuf, intBuf.length);
			int streamId = DataConverter.Byte4ToInt(intBuf);
			socket.ReadDataLen(intBuf, intBuf.length);
			int streamWinPositionX = DataConverter.Byte4ToInt(intBuf);
			socket.ReadDataLen(intBuf, intBuf.length);
			int streamWinPositionY = DataConverter.Byte4ToInt(intBuf);
			socket.ReadDataLen(intBuf, intBuf.length);
			int streamWinBlockSize = DataConverter.Byte4ToInt(intBuf);
			socket.ReadDataLen(stringBuf, stringBuf.length);
			ActivityPanelVideo.streamDescriptions.AddNewDescription(streamId, streamWinPositionX, streamWinPositionY, streamWinBlockSize, stringBuf);
		}
	}
	
	/**
	 * Like GetImage, but with IMP commands and a variable image length sent ahead of the data.
	 * pngDataLength is zeroed first and set only after the length passes validation, so a failed
	 * read leaves it at 0.
	 */
	public void GetPNGImage() throws Exception {
		
		byte[] commByte = null;
		Log.d(tag,"GetPNGImage");

		ActivityPanelVideo.pngDataLength = 0;
		if (composeView == true){
			if (highDefinitionMode){
				commByte = ("IMPc").getBytes();
			} else {
				commByte = ("IMPC").getBytes();
			}
		}else{
			if (highDefinitionMode){
				commByte = ("IMPg").getBytes();
			} else {
				commByte = ("IMPG").getBytes();
			}
		}
		socket.WriteData(commByte);

		socket.ReadDataLen(intBuf, intBuf.length);
		int dataLen = DataConverter.Byte4ToInt(intBuf);
		// A negative length, or one even a byte longer than the shared buffer, throws IOException.
		// From run() this lands in the outer catch and ends the thread.
		if (dataLen < 0 || dataLen > ActivityPanelVideo.streamImageDataBuf.length) {
			throw new IOException("Invalid PNG data length: " + dataLen);
		}
		ActivityPanelVideo.pngDataLength = dataLen;
		//Read png buffer
		socket.ReadDataLen(ActivityPanelVideo.streamImageDataBuf, dataLen);
		
		socket.ReadDataLen(intBuf, intBuf.length);
		int count = DataConverter.Byte4ToInt(intBuf);
		ActivityPanelVideo.streamDescriptions.Clear();
		for (int i=0; i<count; i++) {
			socket.ReadDataLen(intBuf, intBuf.length);
			int streamId = DataConverter.Byte4ToInt(intBuf);
			socket.ReadDataLen(intBuf, intBuf.length);
			int streamWinPositionX = DataConverter.Byte4ToInt(intBuf);
			socket.ReadDataLen(intBuf, intBuf.length);
			int streamWinPositionY = DataConverter.Byte4ToInt(intBuf);
			socket.ReadDataLen(intBuf, intBuf.length);
			int streamWinBlockSize = DataConverter.Byte4ToInt(intBuf);
			socket.ReadDataLen(stringBuf, stringBuf.length);
			ActivityPanelVideo.streamDescriptions.AddNewDescription(streamId, streamWinPositionX, streamWinPositionY, streamWinBlockSize, stringBuf);
		}
	}
	
	/**
	 * Three-byte command DO1 or DO0; no reply is read.
	 */
	public void SendInLightControlCommand(boolean doOn) throws Exception {
		byte[] commByte = null; 
		
		if(doOn) {
			commByte = ("DO1").getBytes();
		} else {
			commByte = ("DO0").getBytes();
		}
		socket.WriteData(commByte);
	}

	public void SendRecalibrationCommand() throws Exception {
		byte[] commByte = null; 
		
		// No reply is read after this command.
		commByte = ("REC").getBytes();
		socket.WriteData(commByte);
	}
	

	/**
	 * Codes: 1 up, 2 center, 3 down; any other code is ignored. The flags are only acted on when
	 * the device reports tilter support.
	 */
	public void SetTilterControlFlag(int cmdCode){
		switch (cmdCode) {
		case 1:
			needTilterUpFlag = true;
			break;
		case 2:
			needTilterCenterFlag = true;
			break;
		case 3:
			needTilterDownFlag = true;
			break;
		}
	}
	
	@Override
	public void run() {

		// Drops any recalibration request made before the thread started.
		recalibrationFlag = false;
		try {
			//host name to ip 
			CDdnsClient client = new CDdnsClient(null, ActivityMain.DDNS_IP);
			if (rsdAddress.matches("^([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\." + 
					"([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\." + 
					"([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\." + 
					"([01]?\\d?\\d|2[0-4]\\d|25[0-5])$")) {
				rsdIpAddress = rsdAddress;
			} else {
				if (rsdAddress.contains(".")) {
					rsdIpAddress = client.DdnsQuery(rsdAddress, 1);		
				} else {
					rsdIpAddress = client.DdnsQuery(rsdAddress, 0);	
				}
			}
			
			if (rsdIpAddress.length() > 0) {
				// Either of these query results ends the thread before any socket is opened.
				if (rsdIpAddress.equals("none") || rsdIpAddress.equals("error")) {
					return;
				}
			}
			
			socket = new CClientSocket(null);
			socket.SetSocketTimeout(5000);
			socket.Connection(rsdIpAddress, rsdPort);
		} catch (Exception e) {
			return;
		}

		try {	
			byte[] commByte = null; 

			// Handshake: the device first sends half width, half height and channel, each as 4
			// bytes.
			socket.ReadDataLen(intBuf, intBuf.length);
			ActivityPanelVideo.streamImageHalfWidth = DataConverter.Byte4ToInt(intBuf);
			socket.ReadDataLen(intBuf, intBuf.length);
			ActivityPanelVideo.streamImageHalfHeight = DataConverter.Byte4ToInt(intBuf);
			socket.ReadDataLen(intBuf, intBuf.length);
			ActivityPanelVideo.imageChannel = DataConverter.Byte4ToInt(intBuf);

			socket.ReadDataLen(intBuf, intBuf.length);
			int devInfo = DataConverter.Byte4ToInt(intBuf);
			if ((devInfo&RSD_USE_PNG_IMAGE) != 0)
				GlobalApplication.panelDiagnosisInfo.UsePNGImage = true;
			else
				GlobalApplication.panelDiagnosisInfo.UsePNGImage = false;
			
			if ((devInfo&RSD_USE_TILTER) != 0)
				GlobalApplication.panelDiagnosisInfo.UseCameraTilter = true;
			else
				GlobalApplication.panelDiagnosisInfo.UseCameraTilter = false;
			// Low 16 bits give the number of area records that follow; e.g. 0x80000003 means PNG
			// on, tilter off, three records.
			devInfo &= 0xffff;
				
			GlobalApplication.panelDiagnosisInfo.Clear();
			byte[] areaInfoByte = new byte[64];
			String[] areaInfos = new String[4]; // 0 Info, 1 EDI, 2 EDO
			// Each record starts with 4 presence bytes. For each byte equal to 0x01 a 64-byte
			// UTF-8 string follows and is trimmed; other slots get "". E.g. 01 01 00 01 reads
			// three strings and leaves slot 2 empty.
			for (int i=0; i<devInfo; i++) {
				socket.ReadDataLen(intBuf, intBuf.length);
				for (int j=0; j<intBuf.length; j++) {
					if (intBuf[j] == 0x01) {
						socket.ReadDataLen(areaInfoByte, 64);
						areaInfos[j] = new String(areaInfoByte, "UTF-8").trim();
					} else
						areaInfos[j] = "";
				}
				// The special record is not added as an area. Slots 1 and 2 hold dash-separated
				// integers; e.g. "3-5" makes two entries with Useage 3 and 5. A non-numeric part
				// throws and ends the thread through the outer catch.
				if (areaInfos[0].length() > 0 && areaInfos[0].matches("RSDSpecialDIDO")) {
					String[] diIdx = areaInfos[1].split("-");
					String[] doIdx = areaInfos[2].split("-");
					
					GlobalApplication.panelDiagnosisInfo.EmergencyDI = new CRemoteDiagnosis.RSDSpecialEmergency[diIdx.length];
					GlobalApplication.panelDiagnosisInfo.EmergencyDO = new CRemoteDiagnosis.RSDSpecialEmergency[doIdx.length];
					for (int j=0; j<GlobalApplication.panelDiagnosisInfo.EmergencyDI.length; j++) {
						GlobalApplication.panelDiagnosisInfo.EmergencyDI[j] = new CRemoteDiagnosis().new RSDSpecialEmergency();
						GlobalApplication.panelDiagnosisInfo.EmergencyDI[j].Useage = Integer.parseInt(diIdx[j]);
					}
					for (int j=0; j<GlobalApplication.panelDiagnosisInfo.EmergencyDO.length; j++) {
						GlobalApplication.panelDiagnosisInfo.EmergencyDO[j] = new CRemoteDiagnosis().new RSDSpecialEmergency();
						GlobalApplication.panelDiagnosisInfo.EmergencyDO[j].Useage = Integer.parseInt(doIdx[j]);
					}
					
					GlobalApplication.panelDiagnosisInfo.UseRSDSpecialDIDO = true;
				} else {
					GlobalApplication.panelDiagnosisInfo.AddNewArea(areaInfos);
				}
			}
			
			//初始化地端狀態資訊相關資料
			byte[] stateBuf = null;
			// The reply holds one byte per area plus trailing bytes. STA1 adds light, DI and DO
			// bytes; e.g. 4 areas gives 7 bytes with light at 4, DI at 5 and DO at 6. STAT adds
			// only the light byte at the end.
			byte[] commandBuf = null;
			int lightIdx = 0;
			int doIdx = 0;
			int diIdx = 0;
			if (GlobalApplication.panelDiagnosisInfo.UseRSDSpecialDIDO) {
				commandBuf = ("STA1").getBytes();
				stateBuf = new byte[GlobalApplication.panelDiagnosisInfo.GetAreas().size()+3];
				lightIdx = stateBuf.length-3;
				doIdx = lightIdx+2;
				diIdx = lightIdx+1;
			}
			else {
				commandBuf = ("STAT").getBytes();
				stateBuf = new byte[GlobalApplication.panelDiagnosisInfo.GetAreas().size()+1];
				lightIdx = stateBuf.length-1;
				doIdx = diIdx = 0;
			}
			
			// Each pass sleeps one second, then polls status. An interrupt ends the loop and
			// reaches the disconnect below.
			pollLoop:
			while (!isInterrupted()){			

				// 取得地端狀態資訊
				SystemClock.sleep(1000);
				socket.WriteData(commandBuf);
				socket.ReadDataLen(stateBuf, stateBuf.length);
				GlobalApplication.panelDiagnosisInfo.SetStatus(stateBuf);
				//取得光源燈資訊
				
				if (CThreadComm.connectedDevice == 4) {
					// A cleared 0x02 bit forces both flags false whatever 0x01 holds.
					if ((stateBuf[lightIdx] & RSD_STAT_LIGHT_DO_EN) > 0) {
						GlobalApplication.panelDiagnosisInfo.UseLightDo = true;
						if ((stateBuf[lightIdx] & RSD_STAT_LIGHT_DO_ON) > 0) {
							GlobalApplication.panelDiagnosisInfo.LightTurnOn = true;
						}
						else {
							GlobalApplication.panelDiagnosisInfo.LightTurnOn = false;
						}
					}
					else {
						GlobalApplication.panelDiagnosisInfo.UseLightDo = false;
						GlobalApplication.panelDiagnosisInfo.LightTurnOn = false;
					}
				}
				
				switch (curView){
				case GET_STATUS:
				
					//有正常取得資料在往下
					if (curView == GET_STATUS)
						if(ActivityPanelStatus.resultHandler != null)
							ActivityPanelStatus.resultHandler.sendEmptyMessage(CThreadPanelDiagnosis.GET_SUCCESS);
					GlobalApplication.panelDiagnosisInfo.SetConnectedStatus(true);
					break;
				case GET_IMAGE:
					// Holding the lock for the whole fetch makes the mode, view and compose
					// setters wait. The command sent and the length read therefore stay
					// consistent.
					synchronized(this) {
						//取得影像資料
						if(GlobalApplication.panelDiagnosisInfo.UsePNGImage == true){
							GetPNGImage();
						}
						else{
							GetImage();
						}

						// An interrupt during the fetch leaves without notifying the video
						// activity.
						if (isInterrupted())
							break pollLoop;
						
						if (curView == GET_IMAGE)
							if(ActivityPanelVideo.resultHandler != null)
								ActivityPanelVideo.resultHandler.sendEmptyMessage(CThreadPanelDiagnosis.GET_IMAGE);
					}
					//取得地端資訊
					socket.WriteData(commandBuf);
					socket.ReadDataLen(stateBuf, stateBuf.length);
					GlobalApplication.panelDiagnosisInfo.SetStatus(stateBuf);
					//取得光源燈資訊
					
					if (CThreadComm.connectedDevice == 4) { 
						if ((stateBuf[lightIdx] & RSD_STAT_LIGHT_DO_EN) > 0) {
							GlobalApplication.panelDiagnosisInfo.UseLightDo = true;
							if ((stateBuf[lightIdx] & RSD_STAT_LIGHT_DO_ON) > 0) {
								GlobalApplication.panelDiagnosisInfo.LightTurnOn = true;
							}
							else {
								GlobalApplication.panelDiagnosisInfo.LightTurnOn = false;
							}
						}
						else {
							GlobalApplication.panelDiagnosisInfo.UseLightDo = false;
							GlobalApplication.panelDiagnosisInfo.LightTurnOn = false;
						}
					}
					
					//是否特殊DIDO
					if (GlobalApplication.panelDiagnosisInfo.UseRSDSpecialDIDO) {
						// Bit i of the DI byte sets EmergencyDI[i]; e.g. 0b101 marks entries 0 and
						// 2 true and entry 1 false. The DO byte is decoded the same way.
						byte useBit = stateBuf[diIdx];
						for (int i=0; i<GlobalApplication.panelDiagnosisInfo.EmergencyDI.length; i++) {
							if (((1<<i) & useBit) == 0)
								GlobalApplication.panelDiagnosisInfo.EmergencyDI[i].CurrentStatus = false;
							else
								GlobalApplication.panelDiagnosisInfo.EmergencyDI[i].CurrentStatus = true;
						}
						useBit = stateBuf[doIdx];
						for (int i=0; i<GlobalApplication.panelDiagnosisInfo.EmergencyDO.length; i++) {
							if (((1<<i) & useBit) == 0)
								GlobalApplication.panelDiagnosisInfo.EmergencyDO[i].CurrentStatus = false;
							else
								GlobalApplication.panelDiagnosisInfo.EmergencyDO[i].CurrentStatus = true;
						}
					}
					
					// Adds to the image cycle, making it at least 1.3 seconds plus transfer time.
					SystemClock.sleep(300);
					break;
				}
				

				// Pending one-shot requests go out after each poll, and each flag is cleared only
				// after its write returns.
				if (inLightControlFlag) {
					SendInLightControlCommand(inLightControlStat);
					inLightControlFlag = false;
				}
				if (recalibrationFlag) {
					SendRecalibrationCommand();
					recalibrationFlag = false;
				}
				//雲台可使用資訊
				if (GlobalApplication.panelDiagnosisInfo.UseCameraTilter) {
					//user 請求雲台動作
					if(needTilterUpFlag) {
						// Without tilter support these flags are left untouched.
						commByte = ("TTU").getBytes();
						socket.WriteData(commByte);
						needTilterUpFlag = false;
					}
					if(needTilterDownFlag) {
						commByte = ("TTD").getBytes();
						socket.WriteData(commByte);
						needTilterDownFlag = false;
					}
					if(needTilterCenterFlag) {
						commByte = ("TTC").getBytes();
						socket.WriteData(commByte);
						needTilterCenterFlag = false;
					}		
				}
				
				//是否使用緊急輸出功能
				if (GlobalApplication.panelDiagnosisInfo.UseRSDSpecialDIDO) {
					// Each DO entry with ExecuteEmergencyOutput set sends "EE" plus its index,
					// e.g. "EE2" for index 2, then clears the flag.
					for (int i=0; i<GlobalApplication.panelDiagnosisInfo.EmergencyDO.length; i++) {
						if (GlobalApplication.panelDiagnosisInfo.EmergencyDO[i].ExecuteEmergencyOutput) {
							commByte = ("EE"+Integer.toString(i)).getBytes();
							socket.WriteDataLen(commByte, commByte.length);
							GlobalApplication.panelDiagnosisInfo.EmergencyDO[i].ExecuteEmergencyOutput = false;
						}
					}
				}
			}

			socket.DisConnect();
		} catch (Exception e) {
			e.printStackTrace();
			socket.DisConnect();
			interrupt();
			return;
		}
	}

}
