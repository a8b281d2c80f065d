/*
 * Adds connect, close and a 16-byte message header on top of CSocket's streams, with optional SEED
 * encryption of that header. SetSeedEnable must be called before SendHeader and RecvHeader will
 * encrypt and decrypt; until then headers go as plain bytes.
 */
package com.talberen.mobileCMSclientMulti;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

class CClientSocket extends CSocket {
	public static final int DEFAULT_TIMEOUT = 10000;

	private int[] seedRoundKey = new int[32];
	private boolean usingSeedFlag = false;

	public CClientSocket(Socket pSocket) throws Exception {
		super(pSocket);
	}

	/**
	 * Waits up to 5 seconds to connect, then sets a 10-second read timeout; returns true on
	 * success and throws on failure.
	 */
	public boolean Connection(String ipaddr, int port) throws Exception {
		SocketAddress sockaddr = new InetSocketAddress(ipaddr, port);

		socket.connect(sockaddr, 5 * 1000);
		socket.setSoTimeout(DEFAULT_TIMEOUT);

		SetInOutStream();

		return true;
	}


	/**
	 * Errors while closing are ignored.
	 */
	public void DisConnect() {
		try {
			if (socket != null) {
				dos.close();
				os.close();
				dis.close();
				is.close();
				socket.close();
			}
		} catch (Exception err) {

		}
	}

	public void SetSeedEnable(byte[] pbKeyCode) {
		usingSeedFlag = true;
		SEED128.SeedRoundKey(seedRoundKey, pbKeyCode);
	}

	/**
	 * Header layout: bytes 0-6 the connection code, 7 the request, 8-11 the four single-byte
	 * fields, and 12-15 ilen as converted by DataConverter.IntToByte.
	 */
	public void SendHeader(byte bReq, int cpuid, int devid, int ires1, int ires2, int ilen)
			throws Exception {
		byte[] bTemp2 = DataConverter.IntToByte(ilen);
		byte[] bTemp = new byte[16];

		System.arraycopy(CThreadComm.pbConnectionCode, 0, bTemp, 0, 7);

		bTemp[7] = bReq;
		bTemp[8] = (byte) cpuid;
		bTemp[9] = (byte) devid;
		bTemp[10] = (byte) ires1;
		bTemp[11] = (byte) ires2;

		System.arraycopy(bTemp2, 0, bTemp, 12, 4);

		if (usingSeedFlag) {
			byte[] bEncCode = new byte[16];
			SEED128.SeedEncrypt(bTemp, seedRoundKey, bEncCode);

			WriteData(bEncCode);
		} else {
			WriteData(bTemp);
		}
	}

	/**
	 * Reads one 16-byte header and decrypts it when SEED is on; returns null when ReadDataLen
	 * reports 0.
	 */
	public byte[] RecvHeader() throws Exception {
		byte[] bTemp = new byte[16];

		if (ReadDataLen(bTemp, 16) == 0) return null;

		if (usingSeedFlag) {			
			byte[] pbDecData = new byte[16];
			
			SEED128.SeedDecrypt(bTemp, seedRoundKey, pbDecData);
			return pbDecData;
		}

		return bTemp;
	}

	public void SetSocketTimeout(int pTimeout) throws Exception {
		socket.setSoTimeout(pTimeout);
	}

	public boolean GetSeedFlag() {
		return usingSeedFlag;
	}

	/**
	 * Returns the field array itself, not a copy.
	 */
	public int[] GetSeedRoundKey() {
		return seedRoundKey;
	}

}
