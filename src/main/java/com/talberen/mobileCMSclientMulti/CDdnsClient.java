package com.talberen.mobileCMSclientMulti;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class CDdnsClient extends CClientSocket {

	//-------------------------------------------------------
	// Const Part

	public static final int DDNS_NONE_SPECIAL = -1;
	public static final int DDNS_DK           = 0;
	public static final int DDNS_DNS          = 1;
	public static final int DDNS_STATIC_IP    = 2;

	public static final String RESULT_ERROR = "error";
	public static final String RESULT_NONE  = "none";

	private static final int DDNS_PORT = 2780;

	//-------------------------------------------------------
	// Variable Part

	// DDNS Server IP
	private String ddnsIP = "";

	// Server Connected Information
	private String strName  = "";
	private String strDdns  = "";
	private int    nKind    = DDNS_DK;

	// Read IP Address
	private String strIp    = "";

	//-------------------------------------------------------------
	// 生成者

	public CDdnsClient(Socket connected, String strDDNSIP) throws Exception {
		// The connected socket goes to the base class; the DDNS server address is only stored here
		// and is dialled on each DkDdnsQuery.
		super(connected);

		// Set DDNS Server IP
		ddnsIP = strDDNSIP;
	}

	//-------------------------------------------------------------
	// SetName

	public void SetName(String strIn) {
		strName = strIn;
	}

	//-------------------------------------------------------------
	// SetDdnsName

	public void SetDdnsName(String strDNS) {
		strDdns = strDNS;
	}

	//-------------------------------------------------------------
	// SetKind

	public void SetKind(int nParam) {
		nKind = nParam;
	}

	//-------------------------------------------------------------
	// GetName

	public String GetName() {
		return strName;
	}

	//-------------------------------------------------------------
	// DdnsQuery

	public String DdnsQuery(String strIn, int nKind) {
		// Set Connected Information
		strDdns    = strIn;
		// Both the name and the kind are kept in fields, because DnsQuery and DkDdnsQuery read
		// strDdns rather than taking it as an argument.
		this.nKind = nKind;

		// setting method
		switch (nKind) {
		// Using General DNS
		case DDNS_DNS:
			// Get IP
			strIp = DnsQuery();
			break;

		// Using Static IP ( using directly )
		case DDNS_STATIC_IP:
			// Using Directly
			strIp = strDdns;
			break;

		// Using DK Format DynamicDNS
		case DDNS_DK:
			// Get IP
			strIp = DkDdnsQuery();
			break;

		// Depended on connecting method
		case DDNS_NONE_SPECIAL:
			// A name with no dot is sent to the DK server. A name with a dot is resolved by DNS
			// unless it is taken as a literal address.
			if (strDdns.contains(".")) {
				if (!Character.isDigit(strDdns.charAt(0)) || strDdns.split("\\.").length != 4)
					strIp = DnsQuery();
				else
					strIp = strDdns;
			} else
				strIp = DkDdnsQuery();
			break;
		}

		// Failures are reported differently by each path: RESULT_ERROR or RESULT_NONE from the DK
		// path, and an empty string from DNS.
		return strIp;
	}

	//-------------------------------------------------------------
	// DkDdnsQuery

	public String DkDdnsQuery() {
		// Packet Header
		byte[] pktHead      = {(byte) 0xAF, 2, (byte) 0xFF, (byte) 0xFF, 1, (byte) (strDdns .length() + 1)};
		// The header's last byte is the name length plus one. For example, a 5-character name is
		// sent with 6.
		byte[] pktEndConded = {(byte) 00, (byte) 0xCE};

		try {
			// Connect to server
			if (Connection(ddnsIP, DDNS_PORT)) {
				// Header
				WriteData(pktHead);

				// Data
				byte[] pktName = strDdns.getBytes();
				WriteData(pktName);

				// EndCode
				WriteData(pktEndConded);

				// The reply header is 6 bytes. Byte 5 holds the length of the address field that
				// follows, and 0 means the name was not found.
				byte[] pktReturnHeader = new byte[6];
				ReadDataLen(pktReturnHeader, 6);

				// IP Not Find
				if (pktReturnHeader[5] == 0) {
					// EndCode Read
					ReadData(new byte[1]);
					strIp = RESULT_NONE;
				} else {
					// IP Read
					byte[] pktIpAddress = new byte[pktReturnHeader[5]];
					// The address string uses all but the last byte of the field. For example, a
					// length of 14 gives a 13-byte string, and then a 7-byte trailer is read.
					ReadDataLen(pktIpAddress, pktReturnHeader[5]);

					// IP String
					strIp = new String(pktIpAddress, 0, pktReturnHeader[5] - 1);

					// End Code
					ReadDataLen(new byte[7], 7);
				}

				// DisConnect
				DisConnect();
			} else
				strIp = RESULT_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			DisConnect();
			// Any I/O exception ends the query with RESULT_ERROR.
			return RESULT_ERROR;
		}

		return strIp;
	}

	//-------------------------------------------------------------
	// DnsQuery

	public String DnsQuery() {
		try {
			// クエリ結果を取得
			InetAddress address = InetAddress.getByName(strDdns);

			// IPアドレス(文字列)を取得
			strIp = address.getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// An unknown host yields an empty string, not RESULT_ERROR.
			strIp = "";
		}

		return strIp;
	}
}
