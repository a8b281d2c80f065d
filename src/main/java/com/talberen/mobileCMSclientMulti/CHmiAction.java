package com.talberen.mobileCMSclientMulti;

/**
 * The action and condition classes are inner, non-static classes, so they can only be created
 * through an instance; GetNewAction and GetNewCondition exist for that.
 */
public class CHmiAction {

	//------------------------------------------------------------

	public static final int CONDITION_TRUE  = 0;
	/**
	 * CONDITION_TRUE and CONDITION_FALSE apply to bool tags. FIX and TAG pick the compare target
	 * for numeric tags.
	 */
	public static final int CONDITION_FALSE = 1;
	public static final int CONDITION_FIX   = 2;
	public static final int CONDITION_TAG   = 3;

	// Horizon Direction
	public static final int HORIZON_LtoR = 0;
	public static final int HORIZON_RtoL = 1;

	// Vertical Direction
	public static final int VERTICAL_BtoT = 0;
	public static final int VERTICAL_TtoB = 1;

	//- Action Condition Class

	public class CActionCondition {
		// Enable
		private boolean    enable;

		// Action Condition Enable
		private int        actionCondition;

		// 比較演算子
		private int        compareOperator;

		// 固定値
		private float      fixValue;

		// 比較タグ
		private CTag       compareTag;

		// Color
		private int        lineColor;
		private int        solidColor;

		// Text
		private int        textColor;
		private String     stringText;

		//--- Functions

		// Property functions
		public CActionCondition() { enable = false; compareTag = null; }

		// IsEnable
		public boolean IsEnable() { return enable; }

		// Set Enable
		public void SetEnable(boolean enableIn) { enable = enableIn; }

		// Get ActionCondition
		public int GetActionCondition() { return actionCondition; }

		// Set ActionCondition
		public void SetActionCondition(int setIn) { actionCondition = setIn; }

		// Get Compare Operator
		public int GetCompareOperator() { return compareOperator; }

		// Set Compare Operator
		public void SetCompareOperator(int setIn) { compareOperator = setIn; }

		// Get Fix Value
		public float GetFixValue() { return fixValue; }

		// Set Fix Value
		public void SetFixValue(float setIn) { fixValue = setIn; }

		// Get Color
		public int GetLineColor() { return lineColor; }

		// Set Color
		public void SetLineColor(int setIn) { lineColor = setIn; }

		// Get Solid Color
		public int GetSolidColor() { return solidColor; }

		// Set Solid Color
		public void SetSolidColor(int setIn) { solidColor = setIn; }

		// Get Text Color
		public int GetTextColor() { return textColor; }

		// Set Text Color
		public void SetTextColor(int setIn) { textColor = setIn; }

		// Get String Text
		public String GetStringText() { return stringText; }

		// Set String Text
		public void SetStringText(String setIn) { stringText = setIn; }

		// Get Compare Tag
		public CTag GetCompareTag() { return compareTag; }

		// Set Compare Tag
		public void SetCompareTag(CTag setIn) { compareTag = setIn; }
	}

	//-------------------------------------------------------------
	//- Action Class

	public class CObjectAction {
		// Enable
		private boolean    enable;

		// Tag
		private CTag       actionTag;

		//--- Functions

		// Property functions
		public CObjectAction() { enable = false; actionTag = null; }

		// Get Action Tag
		public CTag GetActionTag() { return actionTag; }

		// Set Action Tag
		public void SetActionTag(CTag setIn) { actionTag = setIn; }

		// IsEnable
		public boolean IsEnable() { return enable; }

		// Set Enable
		public void SetEnable(boolean enableIn) { enable = enableIn; }
	}

	//-------------------------------------------------------------
	// CActionVisible

	public class CActionVisible extends CObjectAction {

		//--- Members

		// Condition
		private CActionCondition   condition;

		public CActionVisible() {
		}

		// Get Action Condition
		public CActionCondition GetCondition() { return condition; }

		// Set Action Condition
		public void SetCondition(CActionCondition setIn) { condition = setIn; }

	}

	//-------------------------------------------------------------
	// CActionColor

	public class CActionColor extends CObjectAction {

		//--- Members

		// Conditions
		private CActionCondition[] conditions;

		/**
		 * There are always 8 condition slots, each pre-filled, so GetConditions accepts indexes 0
		 * to 7 and never returns null unless a slot is overwritten with null.
		 */
		public CActionColor() {
			// create conditions
			conditions = new CActionCondition[8];

			for (int nCount = 0; nCount < conditions.length; nCount++)
				conditions[nCount] = new CActionCondition();
		}

		// Get Action Condition
		public CActionCondition GetConditions(int nIndex) { return conditions[nIndex]; }

		// Set Action Condition
		public void SetConditions(int nIndex, CActionCondition setIn) { conditions[nIndex] = setIn; }

	}

	//-------------------------------------------------------------
	// CActionWidth

	public class CActionWidth extends CObjectAction {

		//--- Members

		// Horizon Direction
		private int nDirection;

		/**
		 * The direction defaults to left-to-right until it is set.
		 */
		public CActionWidth() {
			SetDirection(HORIZON_LtoR);
		}

		// Get Direction
		public int GetDirection() { return nDirection; }

		// Set Direction
		public void SetDirection(int setIn) { nDirection = setIn; }

	}

	//-------------------------------------------------------------
	// CActionHeight

	public class CActionHeight extends CObjectAction {

		//--- Members

		// Vertical Direction
		private int nDirection;

		/**
		 * The direction defaults to bottom-to-top until it is set.
		 */
		public CActionHeight() {
			SetDirection(VERTICAL_BtoT);
		}

		// Get Direction
		public int GetDirection() { return nDirection; }

		// Set Direction
		public void SetDirection(int setIn) { nDirection = setIn; }
	}

	//-------------------------------------------------------------
	// CActionHorizonMove

	public class CActionHorizonMove extends CObjectAction {

		//--- Members

		// Horizon Direction
		private int nDirection;

		// Distance
		private int    moveDistance;

		public CActionHorizonMove() {
			SetDirection(HORIZON_LtoR);
			SetMoveDistance(0);
		}

		// Get Direction
		public int GetDirection() { return nDirection; }

		// Set Direction
		public void SetDirection(int setIn) { nDirection = setIn; }

		// Get MoveDistance
		public int GetMoveDistance() { return moveDistance; }

		// Set Move Distance
		public void SetMoveDistance(int setIn) { moveDistance = setIn; }

	}

	//-------------------------------------------------------------
	// CActionVirticalMove

	public class CActionVirticalMove extends CObjectAction {

		//--- Members

		// Vertical Direction
		private int nDirection;

		// Distance
		private int    moveDistance;

		/**
		 * Assigning moveDistance directly has the same effect as SetMoveDistance(0) in the
		 * horizontal version.
		 */
		public CActionVirticalMove() {
			SetDirection(VERTICAL_BtoT);
			moveDistance = 0;
		}

		// Get Direction
		public int GetDirection() { return nDirection; }

		// Set Direction
		public void SetDirection(int setIn) { nDirection = setIn; }

		// Get MoveDistance
		public int GetMoveDistance() { return moveDistance; }

		// Set Move Distance
		public void SetMoveDistance(int setIn) { moveDistance = setIn; }

	}

	//-------------------------------------------------------------
	// CActionText

	public class CActionText extends CObjectAction {

		//--- Members

		// Text -> Condition
		private CActionCondition[] conditions;

		/**
		 * Like CActionColor, there are 8 pre-filled slots with indexes 0 to 7.
		 */
		public CActionText() {

			// create conditions
			conditions = new CActionCondition[8];

			for (int nCount = 0; nCount < conditions.length; nCount++)
				conditions[nCount] = new CActionCondition();
		}

		// Get Action Condition
		public CActionCondition GetConditions(int nIndex) { return conditions[nIndex]; }

		// Set Action Condition
		public void SetConditions(int nIndex, CActionCondition setIn) { conditions[nIndex] = setIn; }

	}

	//-------------------------------------------------------------
	// CActionValue

	public class CActionValue extends CObjectAction {

		//--- Members

		private boolean showUnit;
		private int 	decimalPoint;

		public CActionValue() {
			showUnit	 = false;
			decimalPoint = 0;
		}

		// Is Show Unit
		public boolean IsShowUnit() { return showUnit; }

		// Set Show Unit
		public void SetShowUnit(boolean setIn) { showUnit = setIn; }

		// Get Decimal Point
		public int GetDecimalPoint() { return decimalPoint; }

		// Set Decimal Point
		public void SetDecimalPoint(int setIn) { decimalPoint = setIn; }

	}

	//---------------------------------------------------------------
	// CActionTouch

	public class CActionTouch extends CObjectAction {

		//--- Members

		// Touch Action
		private int touchAction;

		// Tag
		CTag outputTag;

		// Page Name
		private String pageName;

		// RSD Information
		private String rsdAddress;
		private int    rsdPort;

		public CActionTouch() {
			touchAction = 0;
		}

		// Get Touch Action
		public int GetTouchAction() {
			return touchAction;
		}

		// Set Touch Action
		public void SetTouchAction(int nParam) {
			touchAction = nParam;
		}

		// Get Page Name
		public String GetPageName() {
			return pageName;
		}

		// Set Page Name
		public void SetPageName(String strParam) {
			pageName = strParam;
		}

		// Get Output Tag
		public CTag GetOutputTag() {
			return outputTag;
		}

		// Set Output Tag
		public void SetOutputTag(CTag tagParam) {
			outputTag = tagParam;
		}

		// Get RSD Address
		public String GetRsdAddress() {
			return rsdAddress;
		}

		// Set RSD Address
		public void SetRsdAddress(String strParam) {
			rsdAddress = strParam;
		}

		// Get RSD Port
		public int GetRsdPort() {
			return rsdPort;
		}

		// Set RSD Port
		public void SetRsdPort(int nParam) {
			rsdPort = nParam;
		}
	}

	//-------------------------------------------------------------
	// Action Kind

	public static final int OBJECT_ACTION_VISIBLE = 0;
	public static final int OBJECT_ACTION_COLOR   = 1;
	public static final int OBJECT_ACTION_WIDTH   = 2;
	public static final int OBJECT_ACTION_HEIGHT  = 3;
	public static final int OBJECT_ACTION_H_MOVE  = 4;
	public static final int OBJECT_ACTION_V_MOVE  = 5;
	public static final int OBJECT_ACTION_TEXT    = 6;
	public static final int OBJECT_ACTION_VALUE   = 7;
	public static final int OBJECT_ACTION_TOUCH   = 8;

	public static final int TOUCH_ACTION_NONE	= 0;
	public static final int TOUCH_ACTION_PAGE	= 1;
	public static final int TOUCH_ACTION_OUTPUT	= 2;

	/**
	 * The value 3 continues the TOUCH_ACTION_ numbering and is used as a touchAction value as
	 * well.
	 */
	public static final int TOUCH_CONNECT_RSD	= 3;

	//-------------------------------------------------------------
	// GetNewCondition

	public CActionCondition GetNewCondition() {
		return new CActionCondition();
	}

	//-------------------------------------------------------------
	// GetNewAction

	public CObjectAction GetNewAction(int nKind) {
		// Action Data
		CObjectAction action = null;

		// Create New Action
		switch (nKind) {
		// Visible
		case OBJECT_ACTION_VISIBLE:
			action = new CActionVisible();
			break;

		// Color
		case OBJECT_ACTION_COLOR:
			action = new CActionColor();
			break;

		// Width
		case OBJECT_ACTION_WIDTH:
			action = new CActionWidth();
			break;

		// Height
		case OBJECT_ACTION_HEIGHT:
			action = new CActionHeight();
			break;

		// HorizonMove
		case OBJECT_ACTION_H_MOVE:
			action = new CActionHorizonMove();
			break;

		// VirticalMove
		case OBJECT_ACTION_V_MOVE:
			action = new CActionVirticalMove();
			break;

		// Text
		case OBJECT_ACTION_TEXT:
			action = new CActionText();
			break;

		// Value
		case OBJECT_ACTION_VALUE:
			action = new CActionValue();
			break;

		// Touch
		case OBJECT_ACTION_TOUCH:
			action = new CActionTouch();
			break;
		}

		// An unknown kind returns null, so callers must check the result.
		return action;
	}

	//-------------------------------------------------------------
	// Compare Action Condition
	// Condition True  : True
	// Condition False : False

	// 計算範囲
	private static final float COMPARE_RANGE = 0.001f;

	/**
	 * Bool tags (kind 0) match TRUE when the value is above 0 and FALSE when it is exactly 0, so a
	 * negative value matches neither. For numeric tags, operator codes are 0 <, 1 <=, 2 equal
	 * within COMPARE_RANGE, 3 >, and 4 >=. Any other code returns false.
	 */
	public static boolean CompareActionCondition(CTag tag, CActionCondition condition) {
		// Tag: Bool Type
		if (tag.GetTagKind() == CTag.KIND_DIGITAL) {
			// Check DataValue
			if (tag.GetValueData() > 0 && condition.GetActionCondition() == CONDITION_TRUE)
				return true;
			else if (tag.GetValueData() == 0 && condition.GetActionCondition() == CONDITION_FALSE)
				return true;
		}
		// Tag: Numberic Type
		else {
			// 比較ターゲット
			double comparevalue = 0;

			// With a condition other than FIX or TAG, the target stays 0. CONDITION_TAG needs
			// SetCompareTag to have been called, because the tag starts null.
			if (condition.GetActionCondition() == CONDITION_FIX)
				comparevalue = condition.GetFixValue();
			else if (condition.GetActionCondition() == CONDITION_TAG)
				comparevalue = condition.GetCompareTag().GetValueData();

			// 比較演算子
			switch (condition.GetCompareOperator()) {
			// 未満
			case 0:
				if (tag.GetValueData() < comparevalue)
					return true;
				break;

			// 以下
			case 1:
				if (tag.GetValueData() <= comparevalue)
					return true;
				break;

			// 同じ
			case 2:
				// Both bounds are exclusive. For example, with a fixed value of 5.0, a tag value
				// of 4.9995 matches and 5.002 does not.
				if ((comparevalue - COMPARE_RANGE) < tag.GetValueData() && tag.GetValueData() < (comparevalue + COMPARE_RANGE))
					return true;
				break;

			// 以上
			case 4:
				if (tag.GetValueData() >= comparevalue)
					return true;
				break;

			// より大きい
			case 3:
				if (tag.GetValueData() > comparevalue)
					return true;
				break;
			}
		}

		return false;
	}
}
