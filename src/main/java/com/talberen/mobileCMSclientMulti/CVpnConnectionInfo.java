/*
 * Holds VPN connection settings, defaulting to disabled, HTTPS, port 443 and empty address and
 * credentials; UseDdns treats an address without a dot as a host name.
 */
package com.talberen.mobileCMSclientMulti;

public class CVpnConnectionInfo {

	public int Enable;			//是否啟用VPN

	public boolean IsHttps;
	public String Address;		//Server位址(URL)
	public int Port;
	public String ConnectId;	//連線帳號
	public String ConnectPw;	//連線密碼
	
	public CVpnConnectionInfo(){
		Enable = 0; 
		IsHttps = true; 
		Address= ""; 
		Port = 443; 
		ConnectId = "";
		ConnectPw = "";
	}
	
	public boolean UseDdns() {
    	if (Address.contains(".")) {
    		return false;			// 是IP
    	} else {
    		return true;				// 是Host name
    	}
    }

}
