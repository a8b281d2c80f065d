/*
 * Hardware model constants, each holding a fixed integer code from 1 to 5.
 */
package com.talberen.mobileCMSclientMulti;

public enum EHardwareName {
	ICS_100(1),
	ICS_200(2),
	ICS_V400(3),
	VNC_4000(4),
	
	SAMSUNG_NET_CAM(5);
	
	
	
	private int value;
	
	EHardwareName(int value)
	{
		this.value = value;
	}
}
