/*
 * Builds an in-memory tree of sites, tag groups, root tags and leaf tags for one project. The tree
 * comes either from XML files in a project directory or from a SQLite database file. In the
 * directory case it can also load HMI pages whose drawable objects carry actions bound to tags.
 * The constructor checks whether the path is a directory to pick the source, and it loads the tag
 * tree before any page, because every action and condition finds its tags through FindTag against
 * that tree. Camera groups are then fetched from a shared site manager, and getters walk the
 * finished tree by array index or by dotted name.
 */
package com.talberen.mobileCMSclientMulti;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CTopInfomation {

	/**
	 * Column positions in each root-tag and leaf-tag table row. The SQLite readers fetch values by
	 * these positions rather than by column name, so every such table must keep its columns in
	 * exactly this order. Position 12 is never read here.
	 */
	public final int TAG_ID_INDEX = 0;
	public final int TAG_NAME_INDEX = 1;
	public final int TAG_KIND_INDEX = 2;
	public final int TAG_ADDR_INDEX = 3;
	public final int TAG_ONS_INDEX = 4;
	public final int TAG_OFFS_INDEX = 5;
	public final int TAG_ONT_INDEX = 6;
	public final int TAG_OFFT_INDEX = 7;
	public final int TAG_ADMIN_INDEX = 8;
	public final int TAG_ADMAX_INDEX = 9;
	public final int TAG_VMIN_INDEX = 10;
	public final int TAG_VMAX_INDEX = 11;
	public final int TAG_VAL_INDEX = 12;
	public final int TAG_UNIT_INDEX = 13;
	public final int TAG_OUT_INDEX = 14;
	public final int TAG_LEAF_INDEX = 15;
	public final int TAG_TREND_INDEX = 16;
	
	/**
	 * Base name of the tag-tree file, which gets the ".cdb-enc" suffix; the HMI index file uses
	 * the same base written out as a literal.
	 */
	public final String XML_FILE_NAME = "pj_configure";		// XML File명
	
	private String strDatabaseFullName;			// SQLite database Full File Path
	/**
	 * Set only when the database path is a directory, and ends in a separator so that file names
	 * can be appended directly. It also prefixes background and object image names.
	 */
	private String strXmlDataPath;
	private DocumentBuilderFactory xmlFactory;
	/**
	 * Built once in the constructor and reused for the tag file and the HMI index file; each page
	 * file gets its own builder in QueryHmiPage.
	 */
	private DocumentBuilder xmlParser;
	/**
	 * Null when the HMI flag is off or loading failed; an empty list means the HMI index file was
	 * missing.
	 */
	private ArrayList<CHmiPage> hmiPages;
	/**
	 * Set inside QueryHmiPage when a page is named MAIN in any letter case; otherwise
	 * QueryHmiInformation falls back to the first loaded page.
	 */
	private CHmiPage hmiMainPage;
	/**
	 * Factories for draw objects, actions and conditions, created fresh in QueryHmiInformation, so
	 * QueryHmiObjectData and QueryHmiActionCondition work only after that point.
	 */
	private CHmiObject objMaster;
	private CHmiAction actionMaster;
	/**
	 * Filled only when the constructor gets a non-empty CCTV group name; otherwise it stays null.
	 */
	private CCameraInfomation[] cameraGroups;
	
	/**
	 * Open only while the SQLite branch of the constructor runs and closed right after loading, so
	 * the BySqlite methods work only inside that window.
	 */
	public SQLiteDatabase db;
	/**
	 * Null when nothing was loaded: missing tag file, a root group count of zero or less, an empty
	 * site table, or a failure while parsing the tag file.
	 */
	private CSiteList[] siteLists;
	
	/**
	 * Does all loading once, at construction. Exceptions on the XML branch are caught and printed.
	 * The SQLite branch is not wrapped, so an exception thrown by a query there leaves the
	 * constructor.
	 */
	public CTopInfomation(String strDatabaseName,String strCctvGroupName)
	{
		// SQLite Database File Full Path
		strDatabaseFullName = GlobalApplication.DatabasePath() + File.separator + strDatabaseName;
		
		File dataPath = new File(strDatabaseFullName);
		
		// A directory means an XML project; any other path, including one that does not exist yet,
		// is treated as a SQLite file.
		if(dataPath.isDirectory()) {
			strXmlDataPath = strDatabaseFullName + File.separator;
			
			try {
				xmlFactory = DocumentBuilderFactory.newInstance();
				xmlParser = xmlFactory.newDocumentBuilder();
				
				// The tag tree is loaded first so that HMI actions can resolve their tag names
				// through FindTag.
				QuerySiteInfomationByXml();
				// The static HMI flag is read only here, so changing it later has no effect on
				// this instance.
				if(CThreadComm.graphicHMIFlag == true) {
					QueryHmiInformation();
				} else {
					hmiPages = null;
					hmiMainPage = null;					
				}
			} catch (Exception e) {
				e.printStackTrace();
				// hmiPages is still null only when the tag tree itself failed; an error in the HMI
				// files keeps the sites and drops the half-built pages.
				if(hmiPages == null) siteLists = null;	// Database가 생성이 안된 경우
				hmiPages = null;
				hmiMainPage = null;
			}
			
		} else {
			// openOrCreateDatabase creates an empty database file when none exists at this path.
			db = SQLiteDatabase.openOrCreateDatabase(strDatabaseFullName, null);
			QuerySiteInfomationBySqlite();
			db.close();
		}
				
		// Camera groups are queried for both sources, and only for a non-empty name.
		if(strCctvGroupName != null) {
			if(strCctvGroupName.length() > 0) {
				QueryCameraGroup(strCctvGroupName);
			}
		}
	}

	/**
	 * Returns "" instead of throwing when the node is null, has no attribute map (as for
	 * non-element nodes), or lacks the attribute. Callers that parse numbers from the result still
	 * get a NumberFormatException on "", and during construction that ends the XML load in the
	 * constructor's catch.
	 */
	private String GetXmlAttributeValue(Node pNode,String strAttrName)
	{
		String value = "";
		
		try {
			value = pNode.getAttributes().getNamedItem(strAttrName).getNodeValue();
		} catch (Exception e) {
			value = "";
		}
		
		return value;
	}
	
	/**
	 * A missing tag file returns quietly and leaves siteLists null. Parse errors and a non-numeric
	 * RootGroupCount are thrown to the constructor.
	 */
	public void QuerySiteInfomationByXml() throws Exception
	{
		File xmlFile = new File(strXmlDataPath + XML_FILE_NAME + ".cdb-enc");
		
		if(xmlFile.exists() != true) return; 
		
		Document xmlDoc = xmlParser.parse(xmlFile);
        Element nodeRoot = xmlDoc.getDocumentElement();

        // getAttribute yields "" for a missing attribute, and parseInt then throws.
        int rootGroups = Integer.parseInt(nodeRoot.getAttribute("RootGroupCount"));        
        if(rootGroups <= 0) return;
        
        siteLists = new CSiteList[rootGroups];
        
        // getElementsByTagName matches at any depth in document order, and only the first
        // rootGroups entries are read. If the file holds fewer than the count, item returns null,
        // the next count attribute reads as "", and parsing throws.
        NodeList rootGroupList = nodeRoot.getElementsByTagName("RootGroup");
        for(int i=0;i<rootGroups;i++) {
        	Node xmlSite = rootGroupList.item(i);
        	String siteName = GetXmlAttributeValue(xmlSite,"Name");        	
        	
        	// A site's id is its position in the file, 0 for the first RootGroup.
        	siteLists[i] = new CSiteList(i,siteName);
        	siteLists[i].SetGroupLists(QueryTagGroupInfomationByXml((Element)xmlSite));
        }
	}
	
	/**
	 * Returns null rather than an empty array when ChildGroupCount is zero or negative. Group ids
	 * are positions, as for sites.
	 */
	public CTagGroupList[] QueryTagGroupInfomationByXml(Element xmlSite)
	{	
		CTagGroupList[] tagGroupList = null;
		
        int tagGroups = Integer.parseInt(this.GetXmlAttributeValue(xmlSite,"ChildGroupCount"));       
        
        if(tagGroups > 0) {
        	tagGroupList = new CTagGroupList[tagGroups];
        	
        	NodeList xmlTagGroupList = xmlSite.getElementsByTagName("ChildGroup");
            for(int i=0;i<tagGroups;i++) {
            	Node xmlGroup = xmlTagGroupList.item(i);
            	String groupName = GetXmlAttributeValue(xmlGroup,"Name");
            	
            	tagGroupList[i] = new CTagGroupList(i,groupName);
            	// Root tags are searched only inside this group's element, so tags of other groups
            	// are never picked up.
            	tagGroupList[i].SetRootTags(QueryRootTagInfomationByXml((Element)xmlGroup));
            }        	
        }
        
		return tagGroupList;
	}
	
	/**
	 * Returns null when RootTagCount is zero or less. A TagKind of 0 builds a discrete tag; any
	 * other value builds an analog tag that keeps its kind. Unlike child tags, every root tag gets
	 * SetLeafTags, with null when it has no children.
	 */
	public CTag[] QueryRootTagInfomationByXml(Element xmlTagGroup)
	{
		CTag[] tagList = null;
		
        int rootTags = Integer.parseInt(this.GetXmlAttributeValue(xmlTagGroup,"RootTagCount"));
        
        if(rootTags > 0) {
        	tagList = new CTag[rootTags];
        	
        	NodeList xmlTagList = xmlTagGroup.getElementsByTagName("RootTag");
        	
        	for(int i=0;i<rootTags;i++) {
        		Node xmlRootTag = xmlTagList.item(i);
        		
        		int tagKind = Integer.parseInt(this.GetXmlAttributeValue(xmlRootTag, "TagKind"));
        		String tagName = this.GetXmlAttributeValue(xmlRootTag, "Name");
        		// The parser has already decoded entities once; this decodes "&amp;" a second
        		// time. For example, "&amp;amp;" in the file arrives as "&amp;" and ends up as
        		// "&".
        		String tagAddr = this.GetXmlAttributeValue(xmlRootTag, "Address").replaceAll("&amp;", "&");
        		int trendFlag = Integer.parseInt(this.GetXmlAttributeValue(xmlRootTag, "TrendFlag"));
        		int outFlag = Integer.parseInt(this.GetXmlAttributeValue(xmlRootTag, "OutFlag"));
        		
        		if(tagKind == 0) {	// Discrete
        			String onStr = this.GetXmlAttributeValue(xmlRootTag, "OnString");
            		String offStr = this.GetXmlAttributeValue(xmlRootTag, "OffString");
            		// OnTime and OffTime fill the same constructor positions that the SQLite
            		// readers fill from the TAG_ONT and TAG_OFFT columns.
            		int onstate = Integer.parseInt(this.GetXmlAttributeValue(xmlRootTag, "OnTime"));
            		int offstate = Integer.parseInt(this.GetXmlAttributeValue(xmlRootTag, "OffTime"));
            		
            		// The leaf argument is always 0 on the XML path; leaves are attached below
            		// through SetLeafTags whatever that flag says.
            		tagList[i] = new CTag(i,tagName,tagAddr,onStr,offStr,onstate,offstate,outFlag,0,trendFlag);
        		} else {	// Analog
        			String tagUnit = this.GetXmlAttributeValue(xmlRootTag, "Unit");
            		// AdMin and AdMax must be integers, while ViewMin and ViewMax may carry
            		// decimals, for example "0" and "4095" against "0.0" and "100.5".
            		int adMin = Integer.parseInt(this.GetXmlAttributeValue(xmlRootTag, "AdMin"));
            		int adMax = Integer.parseInt(this.GetXmlAttributeValue(xmlRootTag, "AdMax"));
            		double vMin = Double.parseDouble(this.GetXmlAttributeValue(xmlRootTag, "ViewMin"));
            		double vMax = Double.parseDouble(this.GetXmlAttributeValue(xmlRootTag, "ViewMax"));
            		
            		tagList[i] = new CTag(i,tagName,tagKind,tagAddr,adMin,adMax,vMin,vMax,tagUnit,outFlag,0,trendFlag);
        		}
        		
        		tagList[i].SetLeafTags(QueryChildTagInfomationByXml((Element)xmlRootTag));
        	}
        }
        
		return tagList;
	}
	
	/**
	 * Parses leaf tags with the same attributes and kind rule as root tags, but never looks
	 * deeper. Returns null when ChildTagCount is zero or less.
	 */
	public CTag[] QueryChildTagInfomationByXml(Element xmlRootTag)
	{
		CTag[] tagList = null;
        
        int childTags = Integer.parseInt(this.GetXmlAttributeValue(xmlRootTag,"ChildTagCount"));
        
        if(childTags > 0) {
        	tagList = new CTag[childTags];
        	
        	NodeList xmlTagList = xmlRootTag.getElementsByTagName("ChildTag");
            
            for(int i=0;i<childTags;i++) {
            	Node xmlTag = xmlTagList.item(i);
            	
            	int tagKind = Integer.parseInt(this.GetXmlAttributeValue(xmlTag, "TagKind"));
        		String tagName = this.GetXmlAttributeValue(xmlTag, "Name");
        		// Same double decoding of "&amp;" as for root tag addresses.
        		String tagAddr = this.GetXmlAttributeValue(xmlTag, "Address").replaceAll("&amp;", "&");
        		int trendFlag = Integer.parseInt(this.GetXmlAttributeValue(xmlTag, "TrendFlag"));
        		int outFlag = Integer.parseInt(this.GetXmlAttributeValue(xmlTag, "OutFlag"));
        		
        		if(tagKind == 0) {	// Discrete
        			String onStr = this.GetXmlAttributeValue(xmlTag, "OnString");
            		String offStr = this.GetXmlAttributeValue(xmlTag, "OffString");
            		int onstate = Integer.parseInt(this.GetXmlAttributeValue(xmlTag, "OnTime"));
            		int offstate = Integer.parseInt(this.GetXmlAttributeValue(xmlTag, "OffTime"));
            		
            		tagList[i] = new CTag(i,tagName,tagAddr,onStr,offStr,onstate,offstate,outFlag,0,trendFlag);
        		} else {	// Analog
        			String tagUnit = this.GetXmlAttributeValue(xmlTag, "Unit");
            		int adMin = Integer.parseInt(this.GetXmlAttributeValue(xmlTag, "AdMin"));
            		int adMax = Integer.parseInt(this.GetXmlAttributeValue(xmlTag, "AdMax"));
            		double vMin = Double.parseDouble(this.GetXmlAttributeValue(xmlTag, "ViewMin"));
            		double vMax = Double.parseDouble(this.GetXmlAttributeValue(xmlTag, "ViewMax"));
            		
            		tagList[i] = new CTag(i,tagName,tagKind,tagAddr,adMin,adMax,vMin,vMax,tagUnit,outFlag,0,trendFlag);
        		}            
            }
        }
        
		return tagList;
	}
	
	/**
	 * Each row's Siteid is used directly as the array index, so the ids must be exactly 0 to rows
	 * minus one. An id at or above the row count throws, and a missing id leaves a null slot. An
	 * empty table returns early and leaves siteLists null.
	 */
	public void QuerySiteInfomationBySqlite()
	{
		Cursor c = db.rawQuery("SELECT * FROM TableSiteList",null);
		int numberRows = c.getCount();
		if(numberRows == 0) {
			c.close();
			return;
		}

		int siteIdColumn = c.getColumnIndex("Siteid");
		int siteNameColumn = c.getColumnIndex("SiteName");
		
		siteLists = new CSiteList[numberRows];
		
		c.moveToFirst();
		while(!c.isAfterLast()) {
			int id = c.getInt(siteIdColumn);
			String name = c.getString(siteNameColumn);
			
			siteLists[id] = new CSiteList(id,name);
			siteLists[id].SetGroupLists(QueryTagGroupInfomationBySqlite(id));
			
			c.moveToNext();
		}		
		
		c.close();
	}
	
	public CTagGroupList[] QueryTagGroupInfomationBySqlite(int SiteID)
	{
		CTagGroupList[] tagGroupList = null;
		
		// Table names carry the ids; for site 2 this reads "Table_2TagGroupList". Groupid follows
		// the same 0-to-rows-minus-one rule as Siteid.
		String strGroupList = "SELECT * FROM Table_"+SiteID+"TagGroupList";
		Cursor c = db.rawQuery(strGroupList,null);
		int numberRows = c.getCount();
		
		if(numberRows == 0) {
			c.close();
			return null;
		}

		tagGroupList = new CTagGroupList[numberRows];
		
		c.moveToFirst();
		while(!c.isAfterLast()) {
			int id = c.getInt(c.getColumnIndex("Groupid"));
			String name = c.getString(c.getColumnIndex("GroupName"));
							
			tagGroupList[id] = new CTagGroupList(id,name);
			tagGroupList[id].SetRootTags(QueryRootTagInfomationBySqlite(SiteID,id));
					
			c.moveToNext();
		}
		
		c.close();
		
		return tagGroupList;
	}
	
	/**
	 * For site 2, group 1 the table is "Table_2_1RootTagList". Returns null for an empty table.
	 * Columns are read by position through the TAG_ constants, and the tag id column indexes the
	 * result, so the ids must run from 0.
	 */
	public CTag[] QueryRootTagInfomationBySqlite(int SiteID,int GroupID)
	{
		CTag[] tagList = null;
		
		String strRootTags = "SELECT * FROM Table_"+SiteID+"_"+GroupID+"RootTagList";
		Cursor c = db.rawQuery(strRootTags,null);
		int numberRows = c.getCount();
		
		if(numberRows == 0) {
			c.close();
			return null;
		}

		tagList = new CTag[numberRows];
		
		c.moveToFirst();
		while(!c.isAfterLast()) {
			
			int tagID = c.getInt(this.TAG_ID_INDEX);
			
			// A kind of 0 builds a discrete tag without the analog range columns; any other kind
			// builds an analog tag and stores that kind.
			if(c.getInt(this.TAG_KIND_INDEX) == 0) {	// Discrete
				tagList[tagID] = new CTag(tagID,						// ID
										  c.getString(this.TAG_NAME_INDEX),
										  c.getString(this.TAG_ADDR_INDEX),
										  c.getString(this.TAG_ONS_INDEX),
										  c.getString(this.TAG_OFFS_INDEX),
										  c.getInt(this.TAG_ONT_INDEX),
										  c.getInt(this.TAG_OFFT_INDEX),
										  c.getInt(this.TAG_OUT_INDEX),
										  c.getInt(this.TAG_LEAF_INDEX),
										  c.getInt(this.TAG_TREND_INDEX)
										  );
			} else {	// Analog
				tagList[tagID] = new CTag(tagID,						// ID
										  c.getString(this.TAG_NAME_INDEX),
					  					  c.getInt(this.TAG_KIND_INDEX),
					                      c.getString(this.TAG_ADDR_INDEX),
										  c.getInt(this.TAG_ADMIN_INDEX),
										  c.getInt(this.TAG_ADMAX_INDEX),
										  c.getDouble(this.TAG_VMIN_INDEX),
										  c.getDouble(this.TAG_VMAX_INDEX),
										  c.getString(this.TAG_UNIT_INDEX),
										  c.getInt(this.TAG_OUT_INDEX),
										  c.getInt(this.TAG_LEAF_INDEX),
										  c.getInt(this.TAG_TREND_INDEX)	
										  );
			}
			
			// The leaf table is queried only when the leaf flag column marked this root tag, so a
			// root without that flag needs no leaf table at all.
			if(tagList[tagID].GetLeafTagFlag() == true) {
				tagList[tagID].SetLeafTags(QueryLeafTagInfomationBySqlite(SiteID,GroupID,tagID));
			}
			
			c.moveToNext();
		}
		
		c.close();
		
		return tagList;
	}
	
	/**
	 * For site 2, group 1, root 3 the table is "Table_2_1_3LeafTagList". Leaf rows use the same
	 * column layout and id rule; their leaf flag is stored but never followed.
	 */
	public CTag[] QueryLeafTagInfomationBySqlite(int SiteID,int GroupID,int RootTagID)
	{
		CTag[] tagList = null;
		
		String strLeafTags = "SELECT * FROM Table_"+SiteID+"_"+GroupID+"_"+RootTagID+"LeafTagList";
		Cursor c = db.rawQuery(strLeafTags,null);
		int numberRows = c.getCount();
		
		if(numberRows == 0) {
			c.close();
			return null;
		}

		tagList = new CTag[numberRows];
		
		c.moveToFirst();
		while(!c.isAfterLast()) {
			
			int tagID = c.getInt(this.TAG_ID_INDEX);
			
			if(c.getInt(this.TAG_KIND_INDEX) == 0) {	// Discrete
				tagList[tagID] = new CTag(tagID,						// ID
										  c.getString(this.TAG_NAME_INDEX),
										  c.getString(this.TAG_ADDR_INDEX),
										  c.getString(this.TAG_ONS_INDEX),
										  c.getString(this.TAG_OFFS_INDEX),
										  c.getInt(this.TAG_ONT_INDEX),
										  c.getInt(this.TAG_OFFT_INDEX),
										  c.getInt(this.TAG_OUT_INDEX),
										  c.getInt(this.TAG_LEAF_INDEX),
										  c.getInt(this.TAG_TREND_INDEX)
										  );
			} else {	// Analog
				tagList[tagID] = new CTag(tagID,
						  				  c.getString(this.TAG_NAME_INDEX),
						  				  c.getInt(this.TAG_KIND_INDEX),
						                  c.getString(this.TAG_ADDR_INDEX),
				 						  c.getInt(this.TAG_ADMIN_INDEX),
				 						  c.getInt(this.TAG_ADMAX_INDEX),
				 						  c.getDouble(this.TAG_VMIN_INDEX),
				 						  c.getDouble(this.TAG_VMAX_INDEX),
				 						  c.getString(this.TAG_UNIT_INDEX),
				 						  c.getInt(this.TAG_OUT_INDEX),
				 						  c.getInt(this.TAG_LEAF_INDEX),
				 						  c.getInt(this.TAG_TREND_INDEX)	
				 						  );
			}
			
			c.moveToNext();
		}
		
		c.close();
		
		return tagList;
	}
	
	/**
	 * Resets the page list and main page, then loads each page named in the HMI index file. A
	 * missing index file leaves an empty list, not null. Errors are thrown to the constructor,
	 * which then drops all pages.
	 */
	public void QueryHmiInformation() throws Exception
	{
		hmiPages = new ArrayList<CHmiPage>();
		hmiMainPage = null;
		
		File xmlFile = new File(strXmlDataPath + "pj_configure.hmi-enc");
		
		if(xmlFile.exists() != true) return;
		
		objMaster = new CHmiObject();
		actionMaster = new CHmiAction();
		
		Document xmlDoc = xmlParser.parse(xmlFile);
        Element nodeRoot = xmlDoc.getDocumentElement();
        
        // Count says how many Page entries to read; each entry gives only a name, and the page
        // content lives in a separate file.
        int pageCount = Integer.parseInt(nodeRoot.getAttribute("Count"));
        if(pageCount > 0) {
        	NodeList xmlPageList = nodeRoot.getElementsByTagName("Page");
        	
        	for(int i=0;i<pageCount;i++) {
        		Node xmlPage = xmlPageList.item(i);
        		String pageName = this.GetXmlAttributeValue(xmlPage,"Name");
        		Log.d("QueryHmiInformation",pageName);
        		// A page whose file is missing comes back as null and is skipped, so the list can
        		// be shorter than Count.
        		CHmiPage page = QueryHmiPage(pageName);
        		if(page != null) this.hmiPages.add(page);
        	}
        	
        	// With no loaded pages, get(0) throws, and the constructor's catch then sets the pages
        	// to null.
        	if(hmiMainPage == null) hmiMainPage = hmiPages.get(0);
        }
	}
	
	/**
	 * Reads the page file named after the page plus ".pgf-enc", returning null if that file does
	 * not exist. Fills size, scale mode, background and drawable objects. As a side effect it
	 * makes this page the main page when its name is MAIN in any letter case.
	 */
	public CHmiPage QueryHmiPage(String pageName) throws Exception
	{
		DocumentBuilderFactory domFactory;
		DocumentBuilder domBuilder;
		File xmlFile = new File(strXmlDataPath + pageName + ".pgf-enc");
		
		if(xmlFile.exists() != true) return null;
		
		domFactory = DocumentBuilderFactory.newInstance();
		domBuilder = domFactory.newDocumentBuilder();
		
		Document xmlDoc = domBuilder.parse(xmlFile);
		if(xmlDoc == null) return null;
		
		Element nodeRoot = xmlDoc.getDocumentElement();
		CHmiPage hmiPage = new CHmiPage();
		hmiPage.SetPageName(nodeRoot.getAttribute("Name"));
		hmiPage.SetWidth(Integer.parseInt(nodeRoot.getAttribute("Width")));
		hmiPage.SetHeight(Integer.parseInt(nodeRoot.getAttribute("Height")));
		hmiPage.SetScaleMode(Integer.parseInt(nodeRoot.getAttribute("ScaleMode")));
		
		// Color attributes hold hex digits without the hash; "FFFFFF" becomes "#FFFFFF", opaque
		// white. parseColor takes six or eight hex digits here and throws IllegalArgumentException
		// otherwise.
		int colorValue = Color.parseColor("#"+nodeRoot.getAttribute("BackColor"));
    	hmiPage.SetBackColor(colorValue);
    	
		String backImage = nodeRoot.getAttribute("BackImage");
		// A relative image name becomes a full path under the project directory; an empty name
		// stays empty.
		if(backImage.length() > 0) {
    		hmiPage.SetBackImageName(strXmlDataPath+backImage);
		} else {
			hmiPage.SetBackImageName("");
		}
		
		int objectCount = Integer.parseInt(nodeRoot.getAttribute("ObjectCount"));
		if(objectCount > 0) {
			// Object elements are matched at any depth in document order, and only the first
			// objectCount are read. Objects of unknown type come back null and are left out.
			NodeList elementList = nodeRoot.getElementsByTagName("Object");
			CHmiObject.CDrawObjcet drawObject;
			
			for(int i=0;i<objectCount;i++) {
				drawObject = QueryHmiObjectData(elementList.item(i));
				if(drawObject != null) hmiPage.AddObject(drawObject);
			}		
		}
		
		// "Main" and "main" both match. If several pages match, the one loaded last wins.
		if(hmiPage.GetPageName().toUpperCase().equals("MAIN")) hmiMainPage = hmiPage;
		
		return hmiPage;
	}
	
	/**
	 * Turns one Object element into a draw object. The Type attribute picks the subclass and its
	 * shape-specific attributes; then shared geometry, colors and fill flags are applied, and the
	 * element's actions are attached. Unknown types return null. Parse errors are not caught here,
	 * so they abort the whole HMI load.
	 */
	public CHmiObject.CDrawObjcet QueryHmiObjectData(Node elemObject)
	{
		Element elemShape = null;
		Element elemAction = null;		
		NodeList elemChilds = elemObject.getChildNodes();

		// Only direct children are examined; if several Shape or Action children exist, the last
		// of each wins.
		for(int i=0;i<elemChilds.getLength();i++) {
			if(elemChilds.item(i).getNodeType() == Node.ELEMENT_NODE){
				if(elemChilds.item(i).getNodeName().equals("Shape")){
					elemShape = (Element)elemChilds.item(i);
				} else if(elemChilds.item(i).getNodeName().equals("Action")) {
					elemAction = (Element)elemChilds.item(i);
				}
			}
		}
		
		String ShapeType = this.GetXmlAttributeValue(elemObject, "Type");
		CHmiObject.CDrawObjcet drawObject = null;
		
		if(ShapeType.equals("Group") == true) {	// Group
			drawObject = objMaster.GetNewObject(CHmiObject.ShapeType.Group);
			
			// Each element child of the first SubObjects element is parsed recursively as a full
			// object with its own Shape and Action, and unknown sub-object types are dropped.
			NodeList elemSubObjects = 
					((Element)elemShape.getElementsByTagName("SubObjects").item(0)).getChildNodes();
			CHmiObject.CDrawObjcet drawSubObject;
			for(int i=0;i<elemSubObjects.getLength();i++){
				if(elemSubObjects.item(i).getNodeType() == Node.ELEMENT_NODE){
					drawSubObject = QueryHmiObjectData(elemSubObjects.item(i));
					if(drawSubObject != null) {
						((CHmiObject.CObjectGroup)drawObject).AddSubObject(drawSubObject); 
					}					
				}
			}
			
		} else if(ShapeType.equals("Straight") == true) {
			drawObject = objMaster.GetNewObject(CHmiObject.ShapeType.Straight);
			String value;

			// Points are "x,y" integer pairs; "10,20" gives Point(10, 20).
			value = elemShape.getAttribute("Point1");
			String[] p1 = value.split(",");
			((CHmiObject.CStriaght)drawObject).
				SetDefaultPoint1(new Point(Integer.parseInt(p1[0]),Integer.parseInt(p1[1])));
			
			value = elemShape.getAttribute("Point2");
			String[] p2 = value.split(",");
			((CHmiObject.CStriaght)drawObject).
				SetDefaultPoint2(new Point(Integer.parseInt(p2[0]),Integer.parseInt(p2[1])));
			
		} else if(ShapeType.equals("Circle") == true) {
			drawObject = objMaster.GetNewObject(CHmiObject.ShapeType.Circle);
		} else if(ShapeType.equals("Chord") == true) {
			drawObject = objMaster.GetNewObject(CHmiObject.ShapeType.Chord);
			
			((CHmiObject.CChord)drawObject).SetAngle(Integer.parseInt(elemShape.getAttribute("StartAngle")),
					Integer.parseInt(elemShape.getAttribute("EndAngle")));
		} else if(ShapeType.equals("Rectangle") == true) {
			drawObject = objMaster.GetNewObject(CHmiObject.ShapeType.Rectangle);
		} else if(ShapeType.equals("R_Rectangle") == true) {
			drawObject = objMaster.GetNewObject(CHmiObject.ShapeType.R_Rectangle);
			
			String value = elemShape.getAttribute("RoundSize");
			((CHmiObject.CR_Rectanble)drawObject).SetRoundSize(Integer.parseInt(value));						
		} else if(ShapeType.equals("Polygon") == true) {
			drawObject = objMaster.GetNewObject(CHmiObject.ShapeType.Polygon);
			
			// Polygon points are added in file order, each from a "x,y" Location attribute.
			NodeList pList = ((Element)(elemShape.getElementsByTagName("Points").item(0))).getElementsByTagName("Point");
			for(int i=0;i<pList.getLength();i++){
				String value = this.GetXmlAttributeValue(pList.item(i), "Location");
				String[] p = value.split(",");
				
				((CHmiObject.CPolygon)drawObject).AddPoint(new Point(Integer.parseInt(p[0]),Integer.parseInt(p[1])));
			}
		} else if(ShapeType.equals("Text") == true || ShapeType.equals("Value") == true) {
			// The Value object is handled through CText casts below, so its class must be a CText
			// for those casts to succeed.
			if(ShapeType.equals("Value") == true) {
				drawObject = objMaster.GetNewObject(CHmiObject.ShapeType.Value);		
				((CHmiObject.CValue)drawObject).SetUnit(elemShape.getAttribute("Unit"));
			} else {
				drawObject = objMaster.GetNewObject(CHmiObject.ShapeType.Text);
			}
			
			((CHmiObject.CText)drawObject).SetTextString(elemShape.getAttribute("String"));
			((CHmiObject.CText)drawObject).SetTextSize(Integer.parseInt(elemShape.getAttribute("TextSize")));
			int color = Color.parseColor("#"+elemShape.getAttribute("Color"));
			((CHmiObject.CText)drawObject).SetTextColor(color);
			String value = elemShape.getAttribute("Alignment");
			// Any alignment other than Center or Right, including a missing attribute, becomes
			// Left.
			if(value.equals("Center") == true) {
				((CHmiObject.CText)drawObject).SetAlignment(CHmiObject.TextAlignment.Center);	
			} else if(value.equals("Right") == true) {
				((CHmiObject.CText)drawObject).SetAlignment(CHmiObject.TextAlignment.Right);
			} else {
				((CHmiObject.CText)drawObject).SetAlignment(CHmiObject.TextAlignment.Left);
			}
			((CHmiObject.CText)drawObject).SetTextStyle(elemShape.getAttribute("Bold"), 
					elemShape.getAttribute("Underline"), elemShape.getAttribute("Italic"));
		} else if(ShapeType.equals("Image") == true) {
			drawObject = objMaster.GetNewObject(CHmiObject.ShapeType.Image);
			String value = elemShape.getAttribute("ImageName");
			((CHmiObject.CImage)drawObject).SetImageName(strXmlDataPath + value);
		}
		
		// Shared attributes for every known type. For example Location "30,40" places the object
		// at 30, 40 and Size "120,60" gives width 120 and height 60.
		if(drawObject != null) {
			String value;
			
			value = elemShape.getAttribute("Location");
			String[] loca = value.split(",");
			drawObject.SetDefaultLocation(Integer.parseInt(loca[0]), Integer.parseInt(loca[1]));
			value = elemShape.getAttribute("Size");
			String[] size = value.split(",");
			drawObject.SetDefaultWidth(Integer.parseInt(size[0]));
			drawObject.SetDefaultHeight(Integer.parseInt(size[1]));
			drawObject.SetLineWidth(Integer.parseInt(elemShape.getAttribute("LineWidth")));
			int color = Color.parseColor("#"+elemShape.getAttribute("LineColor"));
			drawObject.SetOutLineColor(color);
			color = Color.parseColor("#"+elemShape.getAttribute("InsideColor"));
			drawObject.SetInsideColor(color);
			color = Color.parseColor("#"+elemShape.getAttribute("GradationColor"));
			drawObject.SetGradationColor(color);
			
			// Only "1" turns transparency or gradation on; any other value leaves the object's
			// defaults untouched.
			if(elemShape.getAttribute("Transparent").equals("1")) {
				drawObject.SetTransparent(true);
			}
			
			if(elemShape.getAttribute("Gradation").equals("1")) {
				drawObject.SetGradation(true,elemShape.getAttribute("GradationDirection"));
			}
			
			// These run last, once location, size and all polygon points are set.
			if(ShapeType.equals("Text") == true || ShapeType.equals("Value") == true) {
				((CHmiObject.CText)drawObject).SetTextStartPoint();
			} else if(ShapeType.equals("Polygon") == true) {
				((CHmiObject.CPolygon)drawObject).SetPolygonPath();
			}
			
			//Action 데이터를 읽는다.
			elemChilds = elemAction.getChildNodes();
			CHmiAction.CObjectAction action;
			CTag tag;
			
			for(int i=0;i<elemChilds.getLength();i++) {			
				if(elemChilds.item(i).getNodeType() == Node.ELEMENT_NODE){
					
					elemAction = (Element)elemChilds.item(i);
					tag = FindTag(elemAction.getAttribute("ActionTagName"));
					
					if(elemAction.getNodeName().equals("ActionVisible") == true) {
						
						// The action is always created, but a tag-bound action is attached only
						// when its tag was found; otherwise it is discarded.
						action = actionMaster.GetNewAction(CHmiAction.OBJECT_ACTION_VISIBLE);								
						if(tag != null) {
							((CHmiAction.CActionVisible)action).SetEnable(true);
							((CHmiAction.CActionVisible)action).SetActionTag(tag);
							((CHmiAction.CActionVisible)action).
								SetCondition(QueryHmiActionCondition((Element)(elemAction.getElementsByTagName("Condition").item(0))));
							drawObject.InputAction(CHmiAction.OBJECT_ACTION_VISIBLE, action);
						}
						
					} else if(elemAction.getNodeName().equals("ActionColor") == true) {
						
						action = actionMaster.GetNewAction(CHmiAction.OBJECT_ACTION_COLOR);
						if(tag != null) {
							((CHmiAction.CActionColor)action).SetEnable(true);
							((CHmiAction.CActionColor)action).SetActionTag(tag);
							
							NodeList elemConditions = elemAction.getElementsByTagName("Condition");
							// Condition j goes into slot j in document order, matching Condition
							// elements at any depth under the action.
							for(int j=0;j<elemConditions.getLength();j++) {								
								((CHmiAction.CActionColor)action).SetConditions(j,
									QueryHmiActionCondition((Element)elemConditions.item(j)));
							}
							drawObject.InputAction(CHmiAction.OBJECT_ACTION_COLOR, action);
						}
						
					} else if(elemAction.getNodeName().equals("ActionWidth") == true) {
						
						action = actionMaster.GetNewAction(CHmiAction.OBJECT_ACTION_WIDTH);	
						if(tag != null) {
							((CHmiAction.CActionWidth)action).SetEnable(true);
							((CHmiAction.CActionWidth)action).SetActionTag(tag);
							
							// "Left" selects left-to-right growth; any other value, including a
							// missing attribute, selects right-to-left.
							if(GetXmlAttributeValue(elemAction,"Direction").equals("Left") == true) {
								((CHmiAction.CActionWidth)action).SetDirection(CHmiAction.HORIZON_LtoR);
							} else {
								((CHmiAction.CActionWidth)action).SetDirection(CHmiAction.HORIZON_RtoL);
							}
							
							drawObject.InputAction(CHmiAction.OBJECT_ACTION_WIDTH, action);
						}
							
					} else if(elemAction.getNodeName().equals("ActionHeight") == true) {
						
						action = actionMaster.GetNewAction(CHmiAction.OBJECT_ACTION_HEIGHT);
						if(tag != null) {
							((CHmiAction.CActionHeight)action).SetEnable(true);
							((CHmiAction.CActionHeight)action).SetActionTag(tag);
							// "Bottom" selects bottom-to-top growth; anything else selects
							// top-to-bottom.
							if(GetXmlAttributeValue(elemAction,"Direction").equals("Bottom") == true) {
								((CHmiAction.CActionHeight)action).SetDirection(CHmiAction.VERTICAL_BtoT);
							} else {
								((CHmiAction.CActionHeight)action).SetDirection(CHmiAction.VERTICAL_TtoB);
							}
							
							drawObject.InputAction(CHmiAction.OBJECT_ACTION_HEIGHT, action);
						}
							
					} else if(elemAction.getNodeName().equals("ActionHorizonMove") == true) {
						
						action = actionMaster.GetNewAction(CHmiAction.OBJECT_ACTION_H_MOVE);
						if(tag != null) {
							((CHmiAction.CActionHorizonMove)action).SetEnable(true);
							((CHmiAction.CActionHorizonMove)action).SetActionTag(tag);
							// Direction follows the same rule as the width action. Distance must
							// be an integer; a missing one throws NumberFormatException, which
							// aborts loading of all pages.
							if(GetXmlAttributeValue(elemAction,"Direction").equals("Left") == true) {
								((CHmiAction.CActionHorizonMove)action).SetDirection(CHmiAction.HORIZON_LtoR);
							} else {
								((CHmiAction.CActionHorizonMove)action).SetDirection(CHmiAction.HORIZON_RtoL);
							}
							
							((CHmiAction.CActionHorizonMove)action).
								SetMoveDistance(Integer.parseInt(GetXmlAttributeValue(elemAction,"Distance")));
							drawObject.InputAction(CHmiAction.OBJECT_ACTION_H_MOVE, action);
						}
						
					} else if(elemAction.getNodeName().equals("ActionVerticalMove") == true) {
						
						action = actionMaster.GetNewAction(CHmiAction.OBJECT_ACTION_V_MOVE);
						if(tag != null) {
							((CHmiAction.CActionVirticalMove)action).SetEnable(true);
							((CHmiAction.CActionVirticalMove)action).SetActionTag(tag);
							// Same "Bottom" rule as the height action, and the same integer rule
							// for Distance.
							if(GetXmlAttributeValue(elemAction,"Direction").equals("Bottom") == true) {
								((CHmiAction.CActionVirticalMove)action).SetDirection(CHmiAction.VERTICAL_BtoT);
							} else {
								((CHmiAction.CActionVirticalMove)action).SetDirection(CHmiAction.VERTICAL_TtoB);
							}
							
							((CHmiAction.CActionVirticalMove)action).
								SetMoveDistance(Integer.parseInt(GetXmlAttributeValue(elemAction,"Distance")));
							drawObject.InputAction(CHmiAction.OBJECT_ACTION_V_MOVE, action);
						}
						
					} else if(elemAction.getNodeName().equals("ActionText") == true) {
						
						action = actionMaster.GetNewAction(CHmiAction.OBJECT_ACTION_TEXT);
						if(tag != null) {
							((CHmiAction.CActionText)action).SetEnable(true);
							((CHmiAction.CActionText)action).SetActionTag(tag);
							
							NodeList elemConditions = elemAction.getElementsByTagName("Condition");
							for(int j=0;j<elemConditions.getLength();j++) {								
								((CHmiAction.CActionText)action).SetConditions(j,
									QueryHmiActionCondition((Element)elemConditions.item(j)));
							}
							drawObject.InputAction(CHmiAction.OBJECT_ACTION_TEXT, action);
						}
						
					} else if(elemAction.getNodeName().equals("ActionValue") == true) {
						
						action = actionMaster.GetNewAction(CHmiAction.OBJECT_ACTION_VALUE);
						if(tag != null) {
							((CHmiAction.CActionValue)action).SetEnable(true);
							((CHmiAction.CActionValue)action).SetActionTag(tag);
							// Only "1" shows the unit. DecimalPoint must be an integer, for
							// example "2".
							if(GetXmlAttributeValue(elemAction,"ShowUnit").equals("1") == true) {
								((CHmiAction.CActionValue)action).SetShowUnit(true);
							} else {
								((CHmiAction.CActionValue)action).SetShowUnit(false);
							}
							
							((CHmiAction.CActionValue)action).
								SetDecimalPoint(Integer.parseInt(GetXmlAttributeValue(elemAction,"DecimalPoint")));
							drawObject.InputAction(CHmiAction.OBJECT_ACTION_VALUE, action);
						}
						
					} else if(elemAction.getNodeName().equals("ActionTouch") == true) {
						
						// A touch action does not need the action tag and is always attached. With
						// an unrecognized TouchAction value it stays enabled with no touch action
						// chosen.
						action = actionMaster.GetNewAction(CHmiAction.OBJECT_ACTION_TOUCH);
						((CHmiAction.CActionTouch)action).SetEnable(true);
						
						value =  GetXmlAttributeValue(elemAction,"TouchAction");
						// ChangePage stores only a name, which GetHmiPage can later resolve;
						// WriteTagValue may store a null tag when the name is not found;
						// ConnectRSD needs an integer port.
						if(value.equals("ChangePage") == true) {
							((CHmiAction.CActionTouch)action).SetTouchAction(CHmiAction.TOUCH_ACTION_PAGE);
							((CHmiAction.CActionTouch)action).SetPageName(GetXmlAttributeValue(elemAction,"PageName"));
						} else if(value.equals("WriteTagValue") == true) {
							((CHmiAction.CActionTouch)action).SetTouchAction(CHmiAction.TOUCH_ACTION_OUTPUT);
							((CHmiAction.CActionTouch)action).SetOutputTag(FindTag(GetXmlAttributeValue(elemAction,"TagName")));
						} else if(value.equals("ConnectRSD") == true) {
							((CHmiAction.CActionTouch)action).SetTouchAction(CHmiAction.TOUCH_CONNECT_RSD);
							((CHmiAction.CActionTouch)action).SetRsdAddress(GetXmlAttributeValue(elemAction,"RsdAddress"));
							((CHmiAction.CActionTouch)action).SetRsdPort(Integer.parseInt(GetXmlAttributeValue(elemAction,"RsdPort")));
						}
							
						drawObject.InputAction(CHmiAction.OBJECT_ACTION_TOUCH, action);
					}
				}
			}
		}
		
		return drawObject;
	}
	
	/**
	 * Builds one condition from its attributes; Select and CompareOperator are integers and
	 * FixValue a float, so "12.5" is accepted.
	 */
	public CHmiAction.CActionCondition QueryHmiActionCondition(Element elemCondition)
	{		
		CHmiAction.CActionCondition condition = actionMaster.GetNewCondition();
		
		// Only "1" enables the condition; any other value leaves the factory's default.
		if(elemCondition.getAttribute("Enable").equals("1") == true) condition.SetEnable(true);
		condition.SetActionCondition(Integer.parseInt(elemCondition.getAttribute("Select")));
		condition.SetCompareOperator(Integer.parseInt(elemCondition.getAttribute("CompareOperator")));
		condition.SetFixValue(Float.parseFloat(elemCondition.getAttribute("FixValue")));
		
		// The compare tag is null when the name is empty, not dotted into three or four parts, or
		// not found.
		CTag tag = FindTag(elemCondition.getAttribute("CompareTagName"));
		condition.SetCompareTag(tag);
		condition.SetLineColor(Color.parseColor("#"+elemCondition.getAttribute("LineColor")));
		condition.SetSolidColor(Color.parseColor("#"+elemCondition.getAttribute("SolidColor")));
		condition.SetTextColor(Color.parseColor("#"+elemCondition.getAttribute("TextColor")));
		// "&amp;" is replaced first, so "&amp;lt;" as delivered by the parser becomes "&lt;" and
		// then "<".
		condition.SetStringText(String.valueOf(elemCondition.getAttribute("StringText").
								replaceAll("&amp;", "&").
								replaceAll("&lt;", "<").
								replaceAll("&gt;", ">")
								));
		
		return condition;
	}
	
	/**
	 * Returns null when the HMI flag is off or loading failed.
	 */
	public ArrayList<CHmiPage> GetHmiPages() { return hmiPages; }
	public CHmiPage GetHmiMainPage() { return hmiMainPage; }
	/**
	 * Needs a non-null page list. Unlike the MAIN check, the name match here is exact and
	 * case-sensitive.
	 */
	public CHmiPage GetHmiPage(String pageName) {
		for(CHmiPage page : hmiPages)
		{
			if(page.GetPageName().equals(pageName) == true) return page; 
		}
		return null;
	}
		
	/**
	 * Returns one name per site in array order, or null when no tree is loaded.
	 */
	public String[] GetSiteName()
	{
		String[] SiteName = null;
		
		if(siteLists != null) {
			SiteName = new String[siteLists.length];
			for(int i=0;i<siteLists.length;i++) SiteName[i] = siteLists[i].GetSiteName();			
		} else {
			SiteName = null;
		}
		
		return SiteName;
	}

	
	/**
	 * SiteID must be a valid index into the site array; returns null when that site has no groups.
	 */
	public String[] GetTagGroupName(int SiteID)
	{
		String[] TagGroupName = null;
		CTagGroupList[] GroupLists = siteLists[SiteID].GetGroupLists();
		
		if(GroupLists != null) {
			TagGroupName = new String[GroupLists.length];
			for(int i=0;i<GroupLists.length;i++) {
				TagGroupName[i] = GroupLists[i].GetGroupName();
			}
		}
		
		return TagGroupName;
	}
	
	/**
	 * Indexes straight down the tree, so each array along the path must exist and each index must
	 * be in range.
	 */
	public CTag[] GetRootTag(int SiteID,int GroupID)
	{
		CTag[] rootTagList= siteLists[SiteID].GetGroupLists()[GroupID].GetRootTags();
		return rootTagList;
	}
	
	/**
	 * Returns the root tag's leaf array, which is null when it has no leaves.
	 */
	public CTag[] GetLeafTag(int SiteID,int GroupID,int RootTagID)
	{
		CTag[] leafTagList= siteLists[SiteID].GetGroupLists()[GroupID].GetRootTags()[RootTagID].GetLeafTags();
		return leafTagList;
	}
	
	public CSiteList[] GetSiteList() {return siteLists; }
	/**
	 * Replaces the tree read by FindTag, GetTagIndex and the getters; pages and camera groups are
	 * left as they are.
	 */
	public void SetSiteList(CSiteList[] newSiteList) {
		siteLists = newSiteList;
	}
	
	/**
	 * Resolves a dotted path: "Plant.Pumps.P1" returns root tag P1 of group Pumps in site Plant,
	 * and "Plant.Pumps.P1.Speed" returns its leaf Speed. Any other number of parts returns null,
	 * and so does a name that matches nothing.
	 */
	public CTag FindTag(String strTagName)
	{
		// Splitting on a literal dot means names that contain a dot themselves can never be
		// matched.
		String[] strTag = strTagName.split("\\.");		
		if(strTag == null) return null;
		
		if(strTag.length != 3 && strTag.length != 4) return null;
		
		// Without a tag tree there is no tag to find. Every group and root-tag array on the path
		// is expected to be non-null.
		if(siteLists == null) return null;
		for(CSiteList site : siteLists) {
			// A non-matching name moves on, so later sites, groups and roots with the same name
			// are still searched.
			if(site.GetSiteName().equals(strTag[0]) != true) continue;
			
			for(CTagGroupList group : site.GetGroupLists()) {
				if(group.GetGroupName().equals(strTag[1]) != true) continue;
				
				for(CTag rootTag : group.GetRootTags()) {
					if(rootTag.GetTagName().equals(strTag[2]) != true) continue;
					
					if(strTag.length == 3) return rootTag;
										
					// If this root has no leaf with that name, the search goes on to later roots,
					// so a duplicate root name can still yield a leaf. The first match in list
					// order wins. A root without leaves has a null leaf array.
					if(rootTag.GetLeafTags() == null) continue;
					for(CTag leafTag : rootTag.GetLeafTags()) {
						if(leafTag.GetTagName().equals(strTag[3]) != true) continue;
						
						return leafTag;
					}
				}				
			}
		}

		return null;
	}
	
	/**
	 * Returns where a tag sits as {site, group, root, leaf}, or null when the tag is null, no tree
	 * is loaded, or the tag is not found. Entries are compared with equals.
	 */
	public int[] GetTagIndex(CTag tag)
	{
		if(tag == null) return null;
		if(siteLists == null) return null;
		
		int[] idx = new int[4];
		
		// The loop counters themselves form the result, so on a match the array holds the current
		// positions; a fresh array is made per call.
		for(idx[0]=0;idx[0]<siteLists.length;idx[0]++) {
			CTagGroupList[] groupLists = siteLists[idx[0]].GetGroupLists();
			if(groupLists == null) continue;
			
			for(idx[1]=0;idx[1]<groupLists.length;idx[1]++) {
				CTag[] rootTags = groupLists[idx[1]].GetRootTags();
				if(rootTags == null) continue;
				
				for(idx[2]=0;idx[2]<rootTags.length;idx[2]++) {
					if(rootTags[idx[2]].equals(tag) == true) {
						// A leaf index of -1 marks a root tag; a root at site 0, group 1, root 2
						// gives {0, 1, 2, -1}.
						idx[3] = -1;
						return idx;
					}
					
					CTag[] leafTags = rootTags[idx[2]].GetLeafTags();
					if(leafTags == null) continue;
					
					for(idx[3]=0;idx[3]<leafTags.length;idx[3]++) {
						if(leafTags[idx[3]].equals(tag) == true) return idx;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Asks the shared site manager on ActivityMain for each camera group slot, from 0 to
	 * CSiteManager.CCTV_MAX_GROUP minus one, so that manager must exist before this runs.
	 */
	public void QueryCameraGroup(String CctvGroupName)
	{
		cameraGroups = new CCameraInfomation[CSiteManager.CCTV_MAX_GROUP];
		
		for(int i=0;i<cameraGroups.length;i++) {
			cameraGroups[i] = ActivityMain.siteManager.GetCameraGroupInfo(CctvGroupName,i);
		}
	}
	
	public CCameraInfomation[] GetCameraGroups()
	{
		return cameraGroups;
	}
	
	/**
	 * The index must be below CSiteManager.CCTV_MAX_GROUP, and the groups must have been queried,
	 * which needs a non-empty CCTV group name at construction.
	 */
	public CCameraInfomation GetCameraGroup(int index)
	{
		return cameraGroups[index];
	}
}
