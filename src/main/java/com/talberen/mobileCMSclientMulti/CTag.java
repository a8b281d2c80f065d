/*
 * Models one monitored point, either a digital on/off tag or an analog tag, and turns raw bytes
 * into a numeric value and display text. The digital constructor fixes the kind to KIND_DIGITAL
 * with a -1..2 view range. The analog constructor takes the kind, the raw (AD) range and the view
 * range. Analog readings are clamped to the AD range and mapped linearly onto the view range. The
 * out, leaf and trend setters keep their bits in nListViewType in step with their flags, and a
 * list adapter reads that value as the row view type.
 */
package com.talberen.mobileCMSclientMulti;

import java.util.Locale;

public class CTag {
	/**
	 * These bit flags are OR-ed into nListViewType, and together they give values from 0 to 15.
	 */
	static final int TAG_ANALOG = 0x01;
	static final int TAG_OUTPUT = 0x02;
	static final int TAG_TREND = 0x04;
	static final int TAG_LEAF = 0x08;
	
	private int nTagid;
	private String strTagName;
	private int nTagKind;
	private String strAddress;
	private double dValue;
	private String strValue;
	private int nAdMin;
	private int nAdMax;
	private double dViewMin;
	private double dViewMax;
	private String strUnit; // ex. "ON/OFF" or "°C"
	
	private String strOnString; // digital tag
	private String strOffString; // digital tag
	private int nOnTime; // digital tag
	private int nOffTime; // digital tag
	
	private boolean pairTagFlag; // digital pair tag
	private boolean outFlag; // if tag is control object
	private boolean leafTagFlag;
	private boolean trendFlag;
	private CTag[] leafTags;
	
	/**
	 * Only the analog constructor sets TAG_ANALOG here, and each flag setter changes only its own
	 * bit.
	 */
	private int nListViewType;

	/**
	 * The kind selects which DataConverter decoding SetValue applies, or for digital tags a test
	 * of the first byte.
	 */
	static final int KIND_DIGITAL = 0;
	static final int KIND_INT16 = 1;
	static final int KIND_INT32 = 3;
	static final int KIND_FLOAT = 5;
	
	public CTag(int _nTagid, String _strTagName, String _strAddress,
			String _strOnString, String _strOffString,
			int _nOnTime, int _nOffTime, int _nOut, int _nLeaf, int _nTrend) {
		nTagKind = KIND_DIGITAL;
		SetTagid(_nTagid);
		SetTagName(_strTagName);
		SetAddress(_strAddress);
		
		SetOnString(_strOnString);
		SetOffString(_strOffString);
		SetOnTime(_nOnTime);
		SetOffTime(_nOffTime);
		
		strValue = "";
		dValue = 0;
		dViewMin = -1;
		// A -1..2 range leaves room around the 0 and 1 that SetValue stores for off and on.
		dViewMax = 2;
		strUnit = "ON / OFF";

		nListViewType = 0;
		
		// An address containing " & " after its first character marks a pair tag. _strAddress must
		// not be null here.
		if(_strAddress.indexOf(" & ") > 0) {
			pairTagFlag = true;
		} else {
			pairTagFlag = false;
		}
		
		// Any nonzero int counts as true, and each setter also updates its bit in nListViewType.
		if (_nOut == 0) SetOutFlag(false);
		else SetOutFlag(true);
		
		if (_nLeaf == 0) SetLeafTagFlag(false);
		else SetLeafTagFlag(true);
		
		if (_nTrend == 0) SetTrendFlag(false);
		else SetTrendFlag(true);
	}

	public CTag(int _nTagid, String _strTagName, int _nTagKind,
			String _strAddress, int _nAdMin, int _nAdMax,
			double _dViewMin, double _dViewMax, String _strUnit,
			int _nOut, int _nLeaf, int _nTrend) {
		SetTagKind(_nTagKind);
		SetTagid(_nTagid);
		SetTagName(_strTagName);
		SetAddress(_strAddress);
		strValue = "0.0";
		dValue = 0;
		SetAdMin(_nAdMin);
		SetAdMax(_nAdMax);
		SetViewMin(_dViewMin);
		SetViewMax(_dViewMax);
		SetUnit(_strUnit);
		
		// This is set before the flag setters OR their bits onto it, so an analog output tag with
		// trend ends as 0x01|0x02|0x04 = 7.
		nListViewType = TAG_ANALOG;
		
		if (_nOut == 0) SetOutFlag(false);
		else SetOutFlag(true);
		
		if (_nLeaf == 0) SetLeafTagFlag(false);
		else SetLeafTagFlag(true);
		
		if (_nTrend == 0) SetTrendFlag(false);
		else SetTrendFlag(true);
	}

	public int GetTagid() {
		return nTagid;
	}

	public void SetTagid(int _nTagid) {
		nTagid = _nTagid;
	}

	public String GetTagName() {
		return strTagName;
	}

	public void SetTagName(String _strTagName) {
		strTagName = _strTagName;
	}

	public int GetTagKind() {
		return nTagKind;
	}

	public void SetTagKind(int _nTagKind) {
		nTagKind = _nTagKind;
	}

	public String GetAddress() {
		return strAddress;
	}

	public void SetAddress(String _strAddress) {
		strAddress = _strAddress;
	}

	public String GetOnString() {
		return strOnString;
	}

	public void SetOnString(String _strOnString) {
		strOnString = _strOnString;
	}

	public String GetOffString() {
		return strOffString;
	}

	public void SetOffString(String _strOffString) {
		strOffString = _strOffString;
	}

	public int GetOffTime() {
		return nOffTime;
	}

	public void SetOffTime(int _nOffTime) {
		nOffTime = _nOffTime;
	}

	public int GetOnTime() {
		return nOnTime;
	}

	public void SetOnTime(int _nOnTime) {
		nOnTime = _nOnTime;
	}

	public int GetAdMin() {
		return nAdMin;
	}

	public void SetAdMin(int _nAdMin) {
		nAdMin = _nAdMin;
	}

	public int GetAdMax() {
		return nAdMax;
	}

	public void SetAdMax(int _nAdMax) {
		nAdMax = _nAdMax;
	}

	public double GetViewMax() {
		return dViewMax;
	}

	public void SetViewMax(double _dViewMax) {
		dViewMax = _dViewMax;
	}

	public double GetViewMin() {
		return dViewMin;
	}

	public void SetViewMin(double _dViewMin) {
		dViewMin = _dViewMin;
	}

	public String GetUnit() {
		return strUnit;
	}

	public void SetUnit(String _strUnit) {
		strUnit = _strUnit;
	}

	public boolean GetPairTagFlag() {
		return pairTagFlag;
	}

	public boolean GetOutFlag() {
		return outFlag;
	}

	public void SetOutFlag(boolean _outFlag) {
		outFlag = _outFlag;
		if (outFlag) nListViewType |= TAG_OUTPUT;
		else nListViewType &= ~TAG_OUTPUT;
	}

	public boolean GetLeafTagFlag() {
		return leafTagFlag;
	}
	
	public void SetLeafTagFlag(boolean _leafFlag) {
		leafTagFlag = _leafFlag;
		if (leafTagFlag) nListViewType |= TAG_LEAF;
		else nListViewType &= ~TAG_LEAF;
	}

	public boolean GetTrendFlag() {
		return trendFlag;
	}

	public void SetTrendFlag(boolean _trendFlag) {
		trendFlag = _trendFlag;
		if (trendFlag) nListViewType |= TAG_TREND;
		else nListViewType &= ~TAG_TREND;
	}
	
	public CTag[] GetLeafTags() {
		return leafTags;
	}
	
	/**
	 * The leaf flag follows only whether an array is given, so an empty non-null array still sets
	 * it.
	 */
	public void SetLeafTags(CTag[] _leafTags) {
		leafTags = _leafTags;
		if (leafTags != null) {
			SetLeafTagFlag(true);
		} else {
			SetLeafTagFlag(false);
		}
	}
	
	public double GetValueData() {
		return dValue;
	}
	
	public String GetStringValue() {
		return strValue;
	}
	
	/**
	 * Decodes the raw bytes by tag kind, then sets dValue and strValue together.
	 */
	public void SetValue(byte[] bValue) {
		double nAdMin = this.nAdMin;
		double nAdMax = this.nAdMax;
		double dViewMin = this.dViewMin;
		double dViewMax = this.dViewMax;

		double dAdValue = 0;

		switch (nTagKind) {
			case KIND_INT16:
				dAdValue = DataConverter.Byte2ToInt(bValue);
				break;
				
			case KIND_INT32:
				dAdValue = DataConverter.Byte4ToInt(bValue);
				break;
				
			case KIND_FLOAT:
				dAdValue = DataConverter.ByteToFloat(bValue);
				break;
				
			// A zero first byte means off and a positive one means on. A negative byte (0x80 to
			// 0xFF) yields "????" and leaves dValue as it was. The early return skips the analog
			// scaling below.
			case KIND_DIGITAL:
				if (bValue[0] == 0) {
					strValue = strOffString;
					dValue = 0;
				} else if (bValue[0] > 0) {
					strValue = strOnString;
					dValue = 1;
				} else {
					strValue = "????";
				}
				return;
			default:
				break;			
		}
		
		// Equal AD limits would divide by zero, so the view minimum is used instead. Readings
		// outside the AD range clamp to the view limits.
		if (nAdMax == nAdMin) {
			dValue = dViewMin;
		} else if (dAdValue < nAdMin) {
			dValue = dViewMin;
		} else if (dAdValue > nAdMax) {
			dValue = dViewMax;
		} else {
			double ad_x = nAdMin;
			double ad_y = nAdMax;
			double view_x = dViewMin;
			double view_y = dViewMax;
			
			// For example, with AD 0..4000 and view 0..100, the gain is 0.025 and the offset 0, so
			// raw 1000 gives 25.0 and the text "25.00".
			double ad_gain = (view_y - view_x) / (ad_y - ad_x);
			double ad_offset = -1 * ad_gain * ad_x + view_x;
			dValue = ad_gain * dAdValue + ad_offset;
		}
		
		// Two decimals without grouping, e.g. 1234.5 becomes "1234.50", which parseDouble reads back.
		strValue = String.format(Locale.US, "%.2f", dValue);
	}
	
	/**
	 * Applies the same mapping as SetValue to a plain integer without changing the tag. Digital
	 * tags return 0 for zero and 1 for anything else.
	 */
	public double GetViewValueFromAdValue(int _ad_value) {
		double nAdMin = this.nAdMin;
		double nAdMax = this.nAdMax;
		double dViewMin = this.dViewMin;
		double dViewMax = this.dViewMax;
		
		switch (nTagKind) {
			case KIND_DIGITAL:
				if (_ad_value == 0) {
					return 0;
				} else {
					return 1;
				}
				
				
			case KIND_INT16:
			case KIND_INT32:
			case KIND_FLOAT:
				break;
				
			default:
				break;
		}
		
		double dValue = 0;
		double dAdValue = _ad_value;
		if (nAdMax == nAdMin) {
			dValue = dViewMin;
		} else if (dAdValue < nAdMin) {
			dValue = dViewMin;
		} else if (dAdValue > nAdMax) {
			dValue = dViewMax;
		} else {
			double ad_x = nAdMin;
			double ad_y = nAdMax;
			double view_x = dViewMin;
			double view_y = dViewMax;
			
			double ad_gain = (view_y - view_x) / (ad_y - ad_x);
			double ad_offset = -1 * ad_gain * ad_x + view_x;
			dValue = ad_gain * dAdValue + ad_offset;
		}
		
		// Rounds to two decimals by way of text, so 25.004 returns 25.0.
		return Double.parseDouble(String.format(Locale.US, "%.2f", dValue));
	}
	
	public int GetViewType() {
		return nListViewType;
	}
}
