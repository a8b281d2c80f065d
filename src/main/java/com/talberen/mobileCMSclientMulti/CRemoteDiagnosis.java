/*
 * Models a site's remote diagnosis state and shows it in an Android expandable list. DiagnosisInfo
 * owns a list of DiagnosisArea entries, and each area owns a list of DiagnosisLed entries whose
 * status is a bit field built from LED_ON and LED_ERROR. Areas and LEDs must be added before any
 * status bytes can be applied, because the status setters match bytes to entries by position.
 * DiagnosisExpandableListAdapter reads a DiagnosisInfo on every call, with one group per area and
 * exactly three children per group. The group status text depends on the connection state that
 * SetConnectedStatus records.
 */
package com.talberen.mobileCMSclientMulti;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CRemoteDiagnosis {

	//----------------------------------------------------------
	// Public Consts

	public final int LED_ON    = 0x01; // 緑
	/**
	 * Bits combine: a status of 0x03 reports both on and error, and clearing one bit leaves the
	 * other untouched.
	 */
	public final int LED_ERROR = 0x02; // 赤

	//----------------------------------------------------------
	// Sub Class

	// LED information
	public class DiagnosisLed {
		// Members
		private String description;
		private int    status;

		// Constructor
		public DiagnosisLed() {
			description = "";
			status      = 0;
		}

		// SetDescription
		public void SetDescription(String descriptionIn) {
			// Setting the description also resets the status to 0, so calling it after status
			// bytes have arrived turns off both the on and error bits.
			description = descriptionIn;
			status      = 0;
		}

		// GetDescription
		public String GetDescription() {
			return description;
		}

		// Set Led Status
		public void SetLedStatus(byte statusParam) {
			// The byte widens to int with sign extension, but only bits 0x01 and 0x02 are ever
			// tested. For example, (byte)0x83 still reads as on and error.
			status = statusParam;
		}

		// Set LED On
		public void SetLedOn() {
			status |= LED_ON;
		}

		// Set LED Off
		public void SetLedOff() {
			status &= ~LED_ON;
		}

		// Set LED Error On
		public void SetLedErrorOn() {
			status |= LED_ERROR;
		}

		// Set LED ErrorOff
		public void SetLedErrorOff() {
			status &= ~LED_ERROR;
		}

		// Get Led Onoff Status
		public boolean GetLedOnOffStatus() {
			// A status of 0x02 gives false here and true from GetLedErrorStatus.
			return ((status & LED_ON) > 0);
		}

		// Get Led Error Status
		public boolean GetLedErrorStatus() {
			return ((status & LED_ERROR) > 0);
		}
	}

	// Emergency Button Information
	public class RSDSpecialEmergency {
		// Public Members
		public boolean CurrentStatus;
		public boolean SettedBindData;
		public boolean ExecuteEmergencyOutput;

		public int     Useage;
		public int     PumpFaultIndex; // ポンプ異常警報の割り当てインデックス

		public RSDSpecialEmergency() {
			// This is the only field the constructor sets explicitly; the flags start false and
			// Useage starts at 0.
			PumpFaultIndex = -1;
		}
	}

	// 非常停止のDI-DO使用設定について
	public class EmergencyButtonUseInfo {
		// Public Members
		public int                   InputIndex;
		public int                   OutputIndex;
		public RSDSpecialEmergency   Input;
		public RSDSpecialEmergency   Output;
	}

	// Diagnosis Area
	public class DiagnosisArea {
		// Members
		private String                  description;
		private String                  maker;
		private String                  model;
		private String                  note;
		private boolean                 errorStatus;

		/**
		 * List order is significant, because SetErrorStatus(byte[]) gives status byte n+1 to the
		 * LED at index n.
		 */
		ArrayList<DiagnosisLed> leds;

		// Create Leds
		public DiagnosisArea() {
			leds        = new ArrayList<DiagnosisLed>();
			description = "";
			// Maker, model and note stay null until their setters run, and the adapter passes
			// these values straight to setText.
			errorStatus = false;
		}

		// クリア
		public void ClearLed() {
			leds.clear();
		}

		// Description
		public void SetDescription(String descriptionIn) {
			description = descriptionIn;
		}

		// Description
		public String GetDescription() {
			return description;
		}

		// Get Maker
		public String GetMaker() {
			return maker;
		}

		// Set Maker
		public void SetMaker(String makerIn) {
			maker = makerIn;
		}

		// Get Model
		public String GetModel() {
			return model;
		}

		// Set Model
		public void SetModel(String modelIn) {
			model = modelIn;
		}

		// Get Note
		public String GetNote() {
			return note;
		}

		// Set Note
		public void SetNote(String noteIn) {
			note = noteIn;
		}

		// Set Led Status
		public void SetErrorStatus(byte[] status) {
			// The array must hold one leading area byte plus one byte per LED. For example, 3 LEDs
			// need length 4. Any other length returns silently and leaves the previous flags and
			// LED states as they were.
			if (status.length != (leds.size() + 1))
				return;

			// set status
			Log.d("SetErrorStatus", description + " " + (int)status[0]);

			// set error status
			if (status[0] == 0)
				errorStatus = false;
			else
				errorStatus = true;

			// leds
			for (int nCount = 0; nCount < leds .size(); nCount++)
				leds .get(nCount).SetLedStatus(status[nCount + 1]);
		}

		// Set Led Status
		public void SetErrorStatus(byte statusParam) {
			// set error status
			if (statusParam == 0)
				errorStatus = false;
			else
				errorStatus = true;
		}

		// Get Status
		public boolean GetErrorStatus() {
			// True whenever the last status byte applied was nonzero, whichever overload set it.
			return errorStatus;
		}

		// Add New
		public void AddNewLed(DiagnosisLed led) {
			// Add New
			leds.add(led);
		}

		// Get Leds
		public ArrayList<DiagnosisLed> GetLeds() {
			return leds;
		}

		// Get One Led
		public DiagnosisLed GetLed(int nIndex) {
			// ERROR
			if (nIndex >= leds.size())
				return null;

			// An index at or past the end yields null instead of an exception.
			return leds.get(nIndex);
		}
	}

	// DiagnosisInfo
	public class DiagnosisInfo {
		// Members
		private String                   siteName;
		/**
		 * Stays 0 until SetConnectedStatus runs; the adapter treats 0 as no status, 1 as a
		 * communication error and 2 as connected.
		 */
		private int                      connectedStatus;
		private byte[]                   streamImageBuf;

		// Diagnosis Areas
		private ArrayList<DiagnosisArea>  diagnosisAreas;

		// RSD Special Use Informations
		public boolean                   UseLightDo;
		public boolean                   LightTurnOn;
		public boolean                   UseRSDSpecialDIDO;
		public RSDSpecialEmergency[]     EmergencyDI;
		public RSDSpecialEmergency[]     EmergencyDO;

		// Emergency
		public RSDSpecialEmergency		 EmergencyDIControlStatus;

		// PNG使用フラグ
		public boolean                   UsePNGImage;
		public boolean                   UseCameraTilter;

		/**
		 * Only the area list is created here. The RSD fields, the emergency arrays and the image
		 * flags keep Java defaults (false or null) until a caller assigns them.
		 */
		public DiagnosisInfo() {
			// Create Led Informations
			diagnosisAreas = new ArrayList<DiagnosisArea>();
		}

		// Site Name
		public void SetSiteName(String nameParam) {
			siteName = nameParam;
		}

		// Site Name
		public String GetSiteName() {
			return siteName;
		}

		// Set Connected Status
		public void SetConnectedStatus(boolean status) {
			// True maps to 2 and false to 1, which keeps 0 free to mean that no connection result
			// has been recorded yet.
			if (status == true)
				connectedStatus = 2;
			else
				connectedStatus = 1;
		}

		// Get Connected Status
		public int GetConnectedStatus() {
			return connectedStatus;
		}

		// Clear
		public void Clear() {

			// Clear
			for (DiagnosisArea area : diagnosisAreas)
				area.ClearLed();

			// Clear
			diagnosisAreas.clear();

			// RSD Special Informations
			UseLightDo        = false;
			// Clear resets only these RSD fields. SiteName, connectedStatus,
			// EmergencyDIControlStatus, UsePNGImage and UseCameraTilter keep their values.
			LightTurnOn       = false;
			UseRSDSpecialDIDO = false;
			EmergencyDI       = null;
			EmergencyDO       = null;
		}

		// Add New Area
		public void AddNewArea(String[] informations) {
			// New Area
			DiagnosisArea newArea = new DiagnosisArea();

			// Set Information
			newArea.SetDescription(informations[0]);
			// The array needs at least four entries, read in the order description, maker, model,
			// note.
			newArea.SetMaker      (informations[1]);
			newArea.SetModel      (informations[2]);
			newArea.SetNote       (informations[3]);

			// Add
			diagnosisAreas.add(newArea);
		}

		// Add New Area
		public void AddNewArea(DiagnosisArea newAreaIn) {
			diagnosisAreas.add(newAreaIn);
		}

		// Add New Led
		public void AddNewLed(int targetIndex, String ledDescription) {
			// New Led
			DiagnosisLed led = new DiagnosisLed();

			// Set Description
			led.SetDescription(ledDescription);

			// Add New
			diagnosisAreas.get(targetIndex).AddNewLed(led);
		}

		// Set Status
		public void SetStatus(byte[] status) {

			// Anayraze status
			for (int arraysCount = 0; arraysCount < diagnosisAreas.size(); arraysCount++)
				diagnosisAreas.get(arraysCount).SetErrorStatus(status[arraysCount]);
		}

		// Get Areas
		public ArrayList<DiagnosisArea> GetAreas() {
			// Returns the live list, so the adapter's group count follows any areas added or
			// cleared afterwards.
			return diagnosisAreas;
		}

		// Get One Area
		public DiagnosisArea GetArea(int nIndex) {

			// ERROR
			if (nIndex >= diagnosisAreas.size())
				return null;

			// Returns null for an index past the end, and getGroupView would then fail when it
			// reads the description.
			return diagnosisAreas.get(nIndex);
		}
	}

	// Expendable List Adapter
	public class DiagnosisExpandableListAdapter extends BaseExpandableListAdapter {

		//---------------------------------------
		// Member Variables

		Context         context;
		DiagnosisInfo   diagnosisInfo;

		//---------------------------------------
		// Constructor

		public DiagnosisExpandableListAdapter(Context context, DiagnosisInfo info) {
			// The adapter keeps a reference rather than a snapshot and reads the info again on
			// every call, so any later change to the areas appears in whatever it returns next.
			this.context  = context;
			diagnosisInfo = info;
		}

		@Override
		public boolean hasStableIds() {
			// Both group and child ids are plain positions.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// ExtendsList Item
			String childText = "";

			// Get Diagnosis Informations For Text
			DiagnosisArea diagnosisArea = diagnosisInfo.GetArea(groupPosition);

			// Parse Index
			switch (childPosition) {
			// Maker
			case 0:
				// Child positions 0, 1 and 2 map to maker, model and note; any other position
				// returns an empty string.
				childText = diagnosisArea.GetMaker();
				break;

			// Model
			case 1:
				childText = diagnosisArea.GetModel();
				break;

			// Note
			case 2:
				childText = diagnosisArea.GetNote();
				break;
			}

			// Return Set Object
			return childText;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The position is reused as the id, matching the three fixed child slots.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// The count is fixed at three whatever the area holds, matching the three cases in
			// getChild and getChildView.
			return 3;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Returns the DiagnosisArea object itself.
			return diagnosisInfo.GetArea(groupPosition);
		}

		@Override
		public int getGroupCount() {
			// One group per area in the shared info object.
			return diagnosisInfo.GetAreas().size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getConvertView(View convertView, int nResourceId) {

			// A recycled view is reused as is. A new one is inflated only when none is supplied,
			// with no parent root.
			if (convertView == null) {
				// LayoutInflater作成
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// Maker Information Set To List Items
				convertView = inflater.inflate(nResourceId, null);
			}

			return convertView;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Obtain View
			convertView = getConvertView(convertView, R.layout.diagnosis_list_group);

			// Context name
			TextView contentName = (TextView) convertView.findViewById(R.id.tv_area_name);

			// Content Status
			TextView contentStatus = (TextView) convertView.findViewById(R.id.tv_area_status);

			// Get Diagnosis Informations For Text
			contentName.setText(diagnosisInfo.GetArea(groupPosition).GetDescription());

			// Logs the connection state code (0, 1 or 2) each time a group row is drawn.
			Log.d("DiagnosisExpandableListAdapter", diagnosisInfo.GetConnectedStatus() + " ");

			// When Connecting
			if (diagnosisInfo.GetConnectedStatus() == 2) {
				// Set Trouble Status
				if (diagnosisInfo.GetArea(groupPosition).GetErrorStatus() == true) {
					// Connected and the area's last status byte was nonzero, so the row shows the
					// trouble text in red; otherwise it shows the normal text in green.
					contentStatus.setTextColor(Color.RED);
					contentStatus.setText(context.getString(R.string.status_trouble));
				} else {
					contentStatus.setTextColor(Color.GREEN);
					contentStatus.setText(context.getString(R.string.status_normal));
				}
			}
			// CommError
			else if (diagnosisInfo.GetConnectedStatus() == 1) {
				// State 1 means SetConnectedStatus(false) was called, so each area shows a
				// communication error regardless of its own flag.
				contentStatus.setTextColor(Color.RED);
				contentStatus.setText(context.getString(R.string.status_commerror));
			}
			// Not Status
			else {
				// With state 0 the text is blanked, so a recycled row does not keep a previous
				// status.
				contentStatus.setText("");
			}

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// Obtain View
			convertView = getConvertView(convertView, R.layout.diagnosis_list_child);

			// Contents
			TextView contentsTitle = (TextView) convertView.findViewById(R.id.tv_title);
			TextView contentsText  = (TextView) convertView.findViewById(R.id.tv_information);

			// Get Diagnosis Informations For Text
			DiagnosisArea diagnosisArea = diagnosisInfo.GetArea(groupPosition);

			// Receives the pixel bounds of the maker label as drawn by the title's paint.
			Rect rectFont = new Rect();

			// Rect Text Range
			contentsTitle.getPaint().getTextBounds(context.getString(R.string.text_maker), 0, context.getString(R.string.text_maker).length(), rectFont);
			// Every child row gets the width of the maker label plus 15 pixels, whichever title it
			// shows, so the value column lines up across rows. For example, a label that measures
			// 60 px gives a title width of 75 px.
			contentsTitle.setWidth(rectFont.width() + 15);

			// Parse Index
			switch (childPosition) {
			// Maker
			case 0:
				// Each case sets both the title label and the matching area value; a position
				// outside 0 to 2 leaves the recycled view's previous text.
				contentsTitle.setText(context.getString(R.string.text_maker));
				contentsText.setText (diagnosisArea.GetMaker());
				break;

			// Model
			case 1:
				contentsTitle.setText(context.getString(R.string.text_model));
				contentsText.setText (diagnosisArea.GetModel());
				break;

			// Note
			case 2:
				contentsTitle.setText(context.getString(R.string.text_note));
				contentsText.setText (diagnosisArea.GetNote());
				break;
			}

			// The same view that getConvertView supplied, now filled in.
			return convertView;
		}
	}

}
