/*
 * Holds one page's layout settings (name, width, height, scale mode, background colour and
 * background image name) together with the ordered list of draw objects placed on it. The
 * constructor only creates the empty object list. The string fields therefore stay null and the
 * int fields stay 0 until their setters run, and a scale mode of 0 matches SCALE_ORIGIANL.
 * AddObject appends to the same list that GetObjects returns, so objects keep the order they were
 * added in.
 */
package com.talberen.mobileCMSclientMulti;

import java.util.ArrayList;

public class CHmiPage {

	//---------------------------------------------------------
	// Defines

	// Scale Kind
	public static final int SCALE_ORIGIANL = 0;
	public static final int SCALE_WIDTH    = 1;
	public static final int SCALE_HEIGHT   = 2;
	public static final int SCALE_ALL      = 3;

	//---------------------------------------------------------
	// Members

	// Page Name
	private String   pageName;

	// Page Information
	private int      width;
	private int      height;
	/**
	 * Meant to hold one of the SCALE_ constants above, but SetScaleMode stores any int without
	 * checking its range.
	 */
	private int      scaleMode;
	private int      backColor;
	private String   backImageName;

	// Objects
	private ArrayList<CHmiObject.CDrawObjcet> objects;

	//---------------------------------------------------------
	// Constractor

	public CHmiPage() {
		// Object Members
		objects = new ArrayList<CHmiObject.CDrawObjcet>();
	}

	//---------------------------------------------------------
	// GetObjects

	public ArrayList<CHmiObject.CDrawObjcet> GetObjects() {
		// Hands out the page's own list rather than a copy, so a caller that adds or removes
		// objects through it changes the page directly.
		return objects;
	}

	//---------------------------------------------------------
	// AddObject

	public void AddObject(CHmiObject.CDrawObjcet setIn) {
		// ArrayList accepts null and repeated entries, so the same object can be appended twice
		// and would then appear twice in GetObjects.
		objects.add(setIn);
	}

	//---------------------------------------------------------
	// GetPageName

	public String GetPageName() {
		return pageName;
	}

	//---------------------------------------------------------
	// SetPageName

	public void SetPageName(String setIn) {
		pageName = setIn;
	}

	//---------------------------------------------------------
	// GetWidth

	public int GetWidth() {
		return width;
	}

	//---------------------------------------------------------
	// SetWidth

	public void SetWidth(int setIn) {
		width = setIn;
	}

	//---------------------------------------------------------
	// GetHeight

	public int GetHeight() {
		return height;
	}

	//---------------------------------------------------------
	// SetHeight

	public void SetHeight(int setIn) {
		height = setIn;
	}

	//---------------------------------------------------------
	// GetScaleMode

	public int GetScaleMode() {
		return scaleMode;
	}

	//---------------------------------------------------------
	// SetScaleMode

	public void SetScaleMode(int setIn) {
		scaleMode = setIn;
	}

	//---------------------------------------------------------
	// GetBackColor

	public int GetBackColor() {
		return backColor;
	}

	//---------------------------------------------------------
	// SetBackColor

	public void SetBackColor(int setIn) {
		backColor = setIn;
	}

	//---------------------------------------------------------
	// GetBackImageName

	public String GetBackImageName() {
		return backImageName;
	}

	//---------------------------------------------------------
	// SetBackImageName

	public void SetBackImageName(String setIn) {
		backImageName = setIn;
	}
}
