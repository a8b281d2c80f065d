/*
 * Runs a background connection to a remote device over a client socket: it resolves the address,
 * connects, reads a header describing the image size, channel and a list of areas, then polls in a
 * loop. A literal IPv4 address is used directly; any other name goes through a DDNS lookup. What
 * each loop pass requests depends on the static curView, which the UI sets through
 * ChangeCurrentView: view 1 fetches only a status block each second, while view 2 also fetches an
 * image with rectangle captions every 300 ms. Results go into static fields of
 * ActivitySelfDiagnosisStat and ActivitySelfDiagnosisCam and are announced through their handlers
 * with the codes declared here. Light, recalibration and emergency-output requests from other
 * threads only set flags, which the loop sends after each poll.
 */
package com.talberen.mobileCMSclientMulti;

import android.os.SystemClock;

public class CThreadDiagnosis extends Thread
{
    /**
     * Bit masks tested against the status byte at stPos of the status reply. EN decides whether
     * light control is reported at all, and ON gives its current state.
     */
    public static final byte RSD_STAT_LIGHT_DO_ON = 0x01;
    public static final byte RSD_STAT_LIGHT_DO_EN = 0x02;

    /**
     * Flags carried in the high bits of the fourth header word, whose low 16 bits hold the area
     * count.
     */
    public static final int RSD_USE_TILTER = 0x40000000;
    /**
     * This value is the int sign bit, so it is tested with != 0 rather than > 0, which could never
     * be true for it.
     */
    public static final int RSD_USE_PNG_IMAGE = 0x80000000;
    /**
     * Codes sent to the camera handler: GET_IMAGE after each image, and STREAM_DATA_RESET when the
     * resolution mode changes while view 2 is shown.
     */
    public static final int GET_STATUS = 1;
    public static final int GET_IMAGE = 2;
    public static final int STREAM_DATA_RESET = 4;

    /**
     * Codes posted to the stat and tab handlers to report the connection and polling outcome.
     */
    public static final int CONNECT_FAIL = 0;
    public static final int CONNECT_SUCCESS = 1;
    public static final int GET_SUCCESS = 2;
    public static final int GET_FAIL = 3;

    private String tag = CThreadDiagnosis.class.getSimpleName();
    String rsdAddress;
    String rsdIpAddress;
    int rsdPort;
    
    CClientSocket socket;

    public ActivitySelfDiagnosisTab.ThreadResultHandler tabResulthandler;

    /**
     * Static, so all instances and the UI share one current view; run() reads it on every loop
     * pass to choose what to poll.
     */
    public static int curView;
    /**
     * Volatile because UI threads set these while the worker loop reads and clears them.
     * SetInLightControlFlag writes the state before the flag, so the loop sees the new state once
     * it sees the flag.
     */
    volatile boolean inLightControlFlag;
    volatile boolean inLightControlStat;
    boolean composeView;
    boolean highDefinitionMode;
    boolean recalibrationFlag;
    /**
     * Reused receive buffers: four bytes for each int word and 64 bytes for each fixed-size string
     * field.
     */
    byte[] intBuf = new byte[4];
    byte[] stringBuf = new byte[64];

    /**
     * Only stores the target; resolving and connecting happen in run(), so the caller's thread
     * never waits on the network.
     */
    public CThreadDiagnosis(String rsdAddress, int rsdPort)
    {
        this.rsdAddress = rsdAddress;
        rsdIpAddress = "";
        this.rsdPort = rsdPort;
    }
    
    /**
     * Takes the instance lock, so the view cannot change while run() is inside its synchronized
     * image fetch.
     */
    public void ChangeCurrentView(int curView)
    {
        synchronized(this) {
            CThreadDiagnosis.curView = curView;
        }
    }
    
    public void SetComposeViewModeStatus(boolean composeView) 
    {
        synchronized(this) {
            this.composeView = composeView;
        }
    }

    /**
     * Held under the lock so an image request in progress finishes with a single mode. When view 2
     * is active, the camera screen is told to reset its stream data, because the image length read
     * changes with the mode.
     */
    public void SetDefinitionModeStatus(boolean highDefinitionMode)
    {
        synchronized(this) {
            this.highDefinitionMode = highDefinitionMode;
            if (curView == 2) {
                ActivitySelfDiagnosisCam.resultHandler.sendEmptyMessage(STREAM_DATA_RESET);
            }
        }
    }
    
    public boolean GetHighDefinitionMode() { return highDefinitionMode; }
    
    /**
     * Only sets a flag; the loop sends the command after its next poll and then clears the flag.
     */
    public void SetRecalibrationFlag()
    {
        recalibrationFlag = true;
    }
    
    public void SetInLightControlFlag(boolean stat)
    {
        inLightControlStat = stat;
        inLightControlFlag = true;
    }

    /**
     * Sends one of four 4-byte requests chosen by composeView and highDefinitionMode. It then
     * reads exactly fullStreamBufLen or halfStreamBufLen image bytes into the shared camera
     * buffer, followed by a count and that many caption records. run() calls it while holding the
     * instance lock.
     */
    public void GetImage() throws Exception
    {
        byte[] buf;
        if (composeView)
        {
            if (highDefinitionMode) buf = "IMAc".getBytes();
            else buf = "IMAC".getBytes();
        }
        else
        {
            if (highDefinitionMode) buf = "IMAg".getBytes();
            else buf = "IMAG".getBytes();
        }
		socket.WriteData(buf);
        if (highDefinitionMode) {
            socket.ReadDataLen(ActivitySelfDiagnosisCam.streamImageDataBuf, ActivitySelfDiagnosisCam.fullStreamBufLen);
        } else {
            socket.ReadDataLen(ActivitySelfDiagnosisCam.streamImageDataBuf, ActivitySelfDiagnosisCam.halfStreamBufLen);
        }
        
        // Each caption record is four int words (two corner points) followed by a 64-byte text, so
        // a count of 2 means 2 × (16 + 64) = 160 more bytes. The list is cleared first so that old
        // captions do not remain.
        int descriptionCount = 0;
        socket.ReadDataLen(intBuf, intBuf.length);        // description count
        descriptionCount = DataConverter.Byte4ToInt(intBuf);
        
        ActivitySelfDiagnosisCam.streamDescriptions.Clear();
        for (int i = 0; i < descriptionCount; i++) {
            int halfX1 = 0, halfY1 = 0, halfX2 = 0, halfY2 = 0;
            socket.ReadDataLen(intBuf, intBuf.length);
            halfX1 = DataConverter.Byte4ToInt(intBuf);
            socket.ReadDataLen(intBuf, intBuf.length);
            halfY1 = DataConverter.Byte4ToInt(intBuf);
            socket.ReadDataLen(intBuf, intBuf.length);
            halfX2 = DataConverter.Byte4ToInt(intBuf);
            socket.ReadDataLen(intBuf, intBuf.length);
            halfY2 = DataConverter.Byte4ToInt(intBuf);
            socket.ReadDataLen(stringBuf, stringBuf.length);
            ActivitySelfDiagnosisCam.streamDescriptions.AddNewDescription(halfX1, halfY1, halfX2, halfY2, stringBuf);
        }
    }
    
    /**
     * Three-byte command whose last character is 1 for on and 0 for off.
     */
    public void SendInLightControlCommand(boolean setLightOn) throws Exception
    {
        byte[] buf;
        if (setLightOn) buf = "DO1".getBytes();
        else buf = "DO0".getBytes();
        socket.WriteData(buf);
    }
    
    public void SendRecalibrationCommand() throws Exception
    {
        socket.WriteData("REC".getBytes());
    }
    
	@Override
	public void run()
	{
        // Any recalibration requested before the thread starts is discarded here.
        recalibrationFlag = false;
        try
        {
            // Four dotted octets of 0 to 255 are used as they are. Other names that contain a dot
            // go through the DNS query type, and names without a dot go through the DK query type.
            CDdnsClient ddns = new CDdnsClient(null, ActivityMain.DDNS_IP);
            if (rsdAddress.matches("^([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\.([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\.([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\.([01]?\\d?\\d|2[0-4]\\d|25[0-5])$")) {
                rsdIpAddress = rsdAddress;
            }
            else {
                if (rsdAddress.contains(".")) {
                    rsdIpAddress = ddns.DdnsQuery(rsdAddress, CDdnsClient.DDNS_DNS);
                } else {
                    rsdIpAddress = ddns.DdnsQuery(rsdAddress, CDdnsClient.DDNS_DK);
                }
        	}
            // A resolution answer of "none" or "error" counts as a connection failure: both
            // handlers are told, and the thread ends without opening a socket.
            if ((rsdIpAddress.length() > 0) && (rsdIpAddress.equals("none") || rsdIpAddress.equals("error"))) {
                ActivitySelfDiagnosisStat.resultHandler.sendEmptyMessage(CThreadDiagnosis.CONNECT_FAIL);
                tabResulthandler.sendEmptyMessage(CONNECT_FAIL);
                return;
            }
            socket = new CClientSocket(null);
            socket.SetSocketTimeout(5000);
            socket.Connection(rsdIpAddress, rsdPort);
        }
        catch (Exception e) {
            // Any exception during resolution or connecting ends the thread in the same way as a
            // failed lookup.
            ActivitySelfDiagnosisStat.resultHandler.sendEmptyMessage(CThreadDiagnosis.CONNECT_FAIL);
            tabResulthandler.sendEmptyMessage(CONNECT_FAIL);
            return;
        }

        try {
            // The header is four int words: the half-size image width, the height, the channel,
            // and then the area count with flags in its high bits.
            socket.ReadDataLen(intBuf, intBuf.length);
            ActivitySelfDiagnosisStat.streamImageHalfWidth = DataConverter.Byte4ToInt(intBuf);
            socket.ReadDataLen(intBuf, intBuf.length);
            ActivitySelfDiagnosisStat.streamImageHalfHeight = DataConverter.Byte4ToInt(intBuf);
            socket.ReadDataLen(intBuf, intBuf.length);
            ActivitySelfDiagnosisStat.imageChannel = DataConverter.Byte4ToInt(intBuf);
            socket.ReadDataLen(intBuf, intBuf.length);
            int areaCount = DataConverter.Byte4ToInt(intBuf);
            if ((areaCount & RSD_USE_PNG_IMAGE) != 0) ActivitySelfDiagnosisStat.diagnosisInfo.UsePNGImage = true;
            if ((areaCount & RSD_USE_TILTER) > 0) ActivitySelfDiagnosisStat.diagnosisInfo.UseCameraTilter = true;
            // For example, 0x80000003 sets UsePNGImage and leaves 3 areas.
            areaCount &= 0xFFFF;

            ActivitySelfDiagnosisStat.diagnosisInfo.Clear();
            byte[] stringBuf = new byte[64];
            String[] description = new String[4];
            for (int i = 0; i < areaCount; i++) {
                // Each area begins with a 4-byte presence mask. A byte equal to 1 means a 64-byte
                // string follows for that slot; otherwise the slot is empty. So mask 01 01 00 01
                // reads three strings and leaves description[2] as "".
                socket.ReadDataLen(intBuf, intBuf.length);
                for (int j = 0; j < intBuf.length; j++) {
                    if (intBuf[j] == 1) {
                        socket.ReadDataLen(stringBuf, stringBuf.length);		// max length of string is 64 byte
                        description[j] = new String(stringBuf, "UTF-8").trim();
                    }
                    else description[j] = "";
                }
                // An area whose first string is RSDSpecialDIDO is not added as a normal area. Its
                // second and third strings are dash-separated integers, one per emergency input
                // and output, so "1-3" gives two inputs with Useage 1 and 3.
                if ((description[0].length() > 0) && description[0].matches("RSDSpecialDIDO")) {
                    String[] diName = description[1].split("-");
                    String[] doName = description[2].split("-");
                    ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI = new CRemoteDiagnosis.RSDSpecialEmergency[diName.length];
                    ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO = new CRemoteDiagnosis.RSDSpecialEmergency[doName.length];

                    for (int j = 0; j < ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI.length; j++) {
                        ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI[j] = new CRemoteDiagnosis().new RSDSpecialEmergency();
                        ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI[j].Useage = Integer.parseInt(diName[j]);
                    }
                    for (int j = 0; j < ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO.length; j++) {
                        ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO[j] = new CRemoteDiagnosis().new RSDSpecialEmergency();
                        ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO[j].Useage = Integer.parseInt(doName[j]);
                    }
                    ActivitySelfDiagnosisStat.diagnosisInfo.UseRSDSpecialDIDO = true;
                }
                else ActivitySelfDiagnosisStat.diagnosisInfo.AddNewArea(description);
            }

            byte[] statCommand;
            byte[] readStatBuf;
            int diPos = 0;
            int doPos = 0;
            int stPos = 0;
            // The status reply has one byte per area plus trailing bytes. With the special record,
            // these are a status byte, an input bit mask and an output bit mask; otherwise only
            // the status byte follows. For example, 5 areas give 8 bytes with stPos 5, diPos 6 and
            // doPos 7, or 6 bytes with stPos 5.
            if (ActivitySelfDiagnosisStat.diagnosisInfo.UseRSDSpecialDIDO) {
                statCommand = "STA1".getBytes();
                readStatBuf = new byte[ActivitySelfDiagnosisStat.diagnosisInfo.GetAreas().size() + 3];
                stPos = readStatBuf.length - 3;
                diPos = stPos + 1;
                doPos = stPos + 2;
            }
            else {
                statCommand = "STAT".getBytes();
                readStatBuf = new byte[ActivitySelfDiagnosisStat.diagnosisInfo.GetAreas().size() + 1];
                stPos = readStatBuf.length - 1;
            }

            // Success is reported only after the header and areas are parsed, so the screens find
            // diagnosisInfo already filled.
            tabResulthandler.sendEmptyMessage(CONNECT_SUCCESS);
            ActivitySelfDiagnosisStat.resultHandler.sendEmptyMessage(CThreadDiagnosis.CONNECT_SUCCESS);
            SystemClock.sleep(500);
            ActivitySelfDiagnosisStat.resultHandler.sendEmptyMessage(CThreadDiagnosis.GET_SUCCESS);
            // An interrupt ends the loop and closes the socket. Any exception also ends it,
            // through the catch below, which reports GET_FAIL.
            while (!isInterrupted()) {
                // Any other curView value polls nothing, but pending commands are still sent.
                switch (curView) {
                    case 1:
                        socket.WriteData(statCommand);
                        socket.ReadDataLen(readStatBuf, readStatBuf.length);		// read all status list
                        ActivitySelfDiagnosisStat.diagnosisInfo.SetStatus(readStatBuf);
                        if (CThreadComm.connectedDevice == 4) {
                            if ((readStatBuf[stPos] & RSD_STAT_LIGHT_DO_EN) > 0) {
                                ActivitySelfDiagnosisStat.diagnosisInfo.UseLightDo = true;
                                if ((readStatBuf[stPos] & RSD_STAT_LIGHT_DO_ON) > 0) ActivitySelfDiagnosisStat.diagnosisInfo.LightTurnOn = true;
                                else ActivitySelfDiagnosisStat.diagnosisInfo.LightTurnOn = false;
                            }
                            else {
                                ActivitySelfDiagnosisStat.diagnosisInfo.UseLightDo = false;
                                ActivitySelfDiagnosisStat.diagnosisInfo.LightTurnOn = false;
                            }
                        }
                        ActivitySelfDiagnosisStat.diagnosisInfo.SetConnectedStatus(true);
                        // curView is checked again because the UI may have switched views during
                        // the exchange.
                        if (curView == 1) {
                            ActivitySelfDiagnosisStat.resultHandler.sendEmptyMessage(CThreadDiagnosis.GET_SUCCESS);
                        }
                        SystemClock.sleep(1000);
                        break;
                    case 2:
                        // synchronized with the view mode setters so the image request uses consistent settings,
                        // and with the camera tab, which reads the image and captions under the same lock
                        synchronized(this)
                        {
                            // The image and captions are filled under the same lock that
                            // ChangeCurrentView and the mode setters use.
                            GetImage();
                            if (curView == 2) {
                                ActivitySelfDiagnosisCam.resultHandler.sendEmptyMessage(CThreadDiagnosis.GET_IMAGE);
                            }
                        }
                        socket.WriteData(statCommand);
                        socket.ReadDataLen(readStatBuf, readStatBuf.length);		// read all status list
                        ActivitySelfDiagnosisStat.diagnosisInfo.SetStatus(readStatBuf);
                        if (CThreadComm.connectedDevice == 4) {
                            if ((readStatBuf[stPos] & RSD_STAT_LIGHT_DO_EN) > 0) {
                                ActivitySelfDiagnosisStat.diagnosisInfo.UseLightDo = true;
                                if ((readStatBuf[stPos] & RSD_STAT_LIGHT_DO_ON) > 0) ActivitySelfDiagnosisStat.diagnosisInfo.LightTurnOn = true;
                                else ActivitySelfDiagnosisStat.diagnosisInfo.LightTurnOn = false;
                            }
                            else {
                                ActivitySelfDiagnosisStat.diagnosisInfo.UseLightDo = false;
                                ActivitySelfDiagnosisStat.diagnosisInfo.LightTurnOn = false;
                            }
                        }
                        // Bit i of the input and output mask bytes gives the state of
                        // EmergencyDI[i] and EmergencyDO[i]; for example, diStatus 0x05 marks
                        // entries 0 and 2 as on.
                        if (ActivitySelfDiagnosisStat.diagnosisInfo.UseRSDSpecialDIDO) {
                            byte diStatus = readStatBuf[diPos];
                            for (int i = 0; i < ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI.length; i++) {
                                if ((diStatus & (0x01 << i)) == 0) ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI[i].CurrentStatus = false;
                                else ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI[i].CurrentStatus = true;
                            }
                            byte doStatus = readStatBuf[doPos];
                            for (int i = 0; i < ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO.length; i++) {
                                if ((doStatus & (0x01 << i)) == 0) ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO[i].CurrentStatus = false;
                                else ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO[i].CurrentStatus = true;
                            }
                        }
                        SystemClock.sleep(300);
                        break;
                    default:
                        break;
                }
               // Pending commands are sent only between polls, never in the middle of a request
               // and reply exchange. The light flag is cleared before sending.
               if (inLightControlFlag) {
                    inLightControlFlag = false;
                    SendInLightControlCommand(inLightControlStat);
                }
               if (recalibrationFlag) {
                    SendRecalibrationCommand();
                    recalibrationFlag = false;
                }
               // Each output flagged ExecuteEmergencyOutput is sent as "EE" plus its index, for
               // example "EE1". Its flag is then cleared, so each request is sent once.
               if (ActivitySelfDiagnosisStat.diagnosisInfo.UseRSDSpecialDIDO) {
                   for (int i = 0; i < ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO.length; i++) {
                       if (ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO[i].ExecuteEmergencyOutput) {
                           byte[] buf = ("EE" + Integer.toString(i)).getBytes();
                           socket.WriteDataLen(buf, buf.length);
                           ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDO[i].ExecuteEmergencyOutput = false;
                       }
                   }
               }
            }
            socket.DisConnect();
        }
        catch (Exception e) {
            // On failure the tab handler gets GET_FAIL, and the thread marks itself interrupted
            // before run() returns.
            e.printStackTrace();
            socket.DisConnect();
            tabResulthandler.sendEmptyMessage(CThreadDiagnosis.GET_FAIL);
            this.interrupt();
        }
	}
}
