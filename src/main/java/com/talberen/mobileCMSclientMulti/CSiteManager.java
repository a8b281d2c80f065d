/*
 * Keeps a list of sites in one SQLite file named sites.db: each site is a row of TableSiteManage,
 * and each site also owns a camera table of CCTV_MAX_GROUP group rows, named from the site name by
 * GetCameraTableName. Most lookups and updates find a site by name, while ModifySite matches by
 * id, and ids also set the order that GetAllSiteName returns. The public db handle is the shared
 * state: each method that opens it when it is null closes it again only if it was the one that
 * opened it. A caller can therefore call OpenDatabase, make several calls on one connection, and
 * then call CloseDatabase. CreateCameraTable never opens the database itself, so db must already
 * be open when it runs.
 */
package com.talberen.mobileCMSclientMulti;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CSiteManager
{
    /**
     * Full path of the database file, set once by a constructor; OpenDatabase opens this path each
     * time it reopens the file.
     */
    private String strDatabaseFullName;
    /**
     * With IF NOT EXISTS, a table that already exists keeps the columns it was created with, so
     * running this again never adds columns to an older file; AddNewIntColumn and
     * AddNewStringColumn change an existing table.
     */
    private static final String DEFAULT_QUERY =
            "CREATE TABLE IF NOT EXISTS TableSiteManage(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, " +
                    "ddnsName TEXT, ddnsKind INTEGER, hash TEXT, alarmFlag INTEGER, defaultPort INTEGER, " +
                    "cctvFlag INTEGER, cctvpw TEXT, recentip TEXT," +
                    "enableVPN INTEGER, isVpnHttps INTEGER, vpnAddress TEXT, vpnPort INTEGER, vpnID TEXT, vpnPW TEXT)";
    /**
     * Number of group rows that CreateCameraTable inserts into each new camera table, with ids 0
     * to 15.
     */
    public static int CCTV_MAX_GROUP                  = 16;

    /**
     * Null means no connection is open. Every method tests it to decide whether it must open and
     * later close the file itself.
     */
    public SQLiteDatabase db = null;

    public static int IP_KIND_DDNS = 0;
    public static int IP_KIND_DNS = 1;
    public static int IP_KIND_STATIC = 2;
    public static int IP_KIND_RCS_XG = 3;
    /**
     * Passed to CreateCameraTable: STRING_KIND_NAME means the argument is a site name that still
     * has to go through GetCameraTableName, and STRING_KIND_TABLE means it is already a table
     * name.
     */
    public static int STRING_KIND_NAME = 1;
    public static int STRING_KIND_TABLE = 2;

    /**
     * Creates the main table if it is missing and closes the file again, so db is null once
     * construction ends.
     */
    public CSiteManager() {
        strDatabaseFullName = GlobalApplication.AppRootPath() + File.separator + "sites.db";
        OpenDatabase();
        db.execSQL( DEFAULT_QUERY );
        CloseDatabase();
    }

    /**
     * strFileName is a directory, and sites.db is placed inside it.
     */
    public CSiteManager( String strFileName ){
        strDatabaseFullName = strFileName + File.separator + "sites.db";
        OpenDatabase();
        db.execSQL( DEFAULT_QUERY );
        CloseDatabase();
    }

    // vpn 접속정보 얻어오기
    public CVpnConnectionInfo GetVpnConnectionInfo(String strSiteName)
    {
        CVpnConnectionInfo info = new CVpnConnectionInfo();
        boolean bInitDb = false;

        // The caller may already hold db open. In that case bInitDb stays false and the connection
        // is left open at the end.
        if( db == null ) {
            OpenDatabase();
            bInitDb = true;
        }

        // String.valueOf turns a null name into the text "null", so a null argument searches for a
        // site literally called "null" instead of throwing.
        Cursor cursor = db.rawQuery( "SELECT enableVPN, isVpnHttps, vpnAddress, vpnPort, vpnID, vpnPW " +
                "FROM TableSiteManage WHERE name=?", new String[]{ String.valueOf(strSiteName) } );

        if( cursor.getCount() > 0 ) {
            cursor.moveToFirst();
            info.Enable = cursor.getInt(0);
            // IsHttps is only ever set to false here. A nonzero column leaves it as the new
            // CVpnConnectionInfo holds it, and when no row matches, every field keeps its initial
            // value.
            if( cursor.getInt(1) == 0 ) {
                info.IsHttps = false;
            }
            info.Address = cursor.getString(2);
            info.Port = cursor.getInt(3);
            info.ConnectId = cursor.getString(4);
            info.ConnectPw = cursor.getString(5);
        }
        cursor.close();

    	if( bInitDb ) {
    		CloseDatabase();
    	}

    	return info;
    }

    public void SortId()
    {
    	String   strFindName;
        String strSite[];
        boolean bInitDb = false;

        if( db == null ) {
            OpenDatabase();
            bInitDb = true;
        }

        // GetAllSiteName sees db already open and leaves it open. The names come back in ascending
        // id order.
        strSite = GetAllSiteName();
        if(strSite==null || strSite.length==0)
        {
            if( bInitDb ) {
                CloseDatabase();
            }
            return;
        }

        ContentValues value    = new ContentValues();
        // Gives the sites ids 0 to n-1 in their current order. For example, ids 2, 5, 9 become 0,
        // 1, 2. By the time the row with 9 takes id 2, the row that held 2 has already moved to 0,
        // so a target id is never held by a row that has not been visited yet, as long as no id is
        // negative.
        for( int nLoop=0; nLoop<strSite.length; nLoop++ )
        {
            strFindName = "name=?";
            value.clear();
            value.put("id", nLoop);
            db.update("TableSiteManage", value, strFindName, new String[]{ String.valueOf(strSite[nLoop]) });
        }

        if( bInitDb ) {
            CloseDatabase();
        }
    }
    
    public String[] GetAllSiteName()
    {
        int               nLoop;
    	boolean           bInitDb = false;
        Cursor            cursor;
        String[]          strSiteName;
        
        if( db == null ) {
        	OpenDatabase();
        	bInitDb = true;
        }
        // Because of ORDER BY id, this order is the order that SortId and ChangeId control.
        cursor = db.rawQuery( "SELECT name, id FROM TableSiteManage ORDER BY id asc", null );
        strSiteName = new String[cursor.getCount()];
        
        nLoop = 0;
        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop does
        // not run and the result is an empty array, not null.
        cursor.moveToFirst();
        while( cursor.isAfterLast() == false ) {
        	strSiteName[nLoop] = cursor.getString(0);
        	cursor.moveToNext();
        	++nLoop;
        }
        cursor.close();
        
        if( bInitDb == true )
        	CloseDatabase();
        
        return strSiteName;
    }

    public int GetId(String strSiteName) {
    	int               nFindId;
    	boolean           bInitDb = false;
        Cursor            cursor;
      
        // Stays -1 when no site has this name.
        nFindId = -1;
        if( db == null ) {
        	OpenDatabase();
        	bInitDb = true;
        }
        cursor = db.rawQuery( "SELECT id FROM TableSiteManage WHERE name=?", new String[]{ String.valueOf(strSiteName) } );
        if( cursor.getCount() > 0 ) {
        	cursor.moveToFirst();
        	nFindId = cursor.getInt(0);
        }
        cursor.close();

        if( bInitDb == true )
        	CloseDatabase();

        return nFindId;
    }

    public int GetLargestId() {
    	int               nFindId;
    	boolean           bInitDb = false;
        Cursor            cursor;
      
        nFindId = -1;
        if( db == null ) {
        	OpenDatabase();
        	bInitDb = true;
        }
        // Only the first row of the descending sort is read, so the result is the maximum id, or
        // -1 when the table is empty.
        cursor = db.rawQuery( "SELECT id FROM TableSiteManage ORDER BY id desc", null );

        if( cursor.getCount() > 0 ) {
        	cursor.moveToFirst();
        	nFindId = cursor.getInt(0);
        }
        cursor.close();

        if( bInitDb == true )
        	CloseDatabase();

        return nFindId;
    }
    
    public String GetDdnsName( String strName )
    {
        String  strRet;
    	boolean bInitDb = false;
        Cursor  cursor;

        strRet = "";
        if( db == null ) {
            OpenDatabase();
            bInitDb = true;
        }
        cursor = db.rawQuery( "SELECT ddnsName FROM TableSiteManage WHERE name=?", new String[]{ String.valueOf(strName) } );
        if( cursor.getCount() > 0 ) {
        	cursor.moveToFirst();
            strRet = cursor.getString(0);
        }
        cursor.close();

        if( bInitDb == true )
            CloseDatabase();

        return strRet;
    }

    public int GetDdnsKind( String strName )
    {
        int     nRet;
        boolean bInitDb = false;
        Cursor  cursor;

        // -1 means no site has this name. Any stored value is returned unchanged.
        nRet = -1;
        if( db == null ) {
        	OpenDatabase();
        	bInitDb = true;
        }
        cursor = db.rawQuery( "SELECT ddnsKind FROM TableSiteManage WHERE name=?", new String[]{ String.valueOf(strName) } );
        if( cursor.getCount() > 0 ) {
            cursor.moveToFirst();
            nRet = cursor.getInt(0);
        }
        cursor.close();

        if( bInitDb == true )
        	CloseDatabase();

        return nRet;
    }
    
    public int GetDefaultPort( String strName )
    {
    	int     nRet;
    	boolean bInitDb = false;
        Cursor  cursor;

        nRet = -1;
        if( db == null ) {
        	OpenDatabase();
        	bInitDb = true;
        }
        cursor = db.rawQuery( "SELECT defaultPort FROM TableSiteManage WHERE name=?", new String[]{ String.valueOf(strName) } );
        if( cursor.getCount() > 0 ) {
        	cursor.moveToFirst();
            nRet = cursor.getInt(0);
        }
        cursor.close();

        if( bInitDb == true )
        	CloseDatabase();

        return nRet;
    }

    public boolean GetCCTVFlag( String strName )
    {
    	boolean bRet;
    	boolean bInitDb = false;
        Cursor  cursor;

        // The result is true only when a row exists and its cctvFlag is above zero. A missing site
        // or a value of 0 or less gives false.
        bRet = true;
        if( db == null ) {
        	OpenDatabase();
        	bInitDb = true;
        }
        cursor = db.rawQuery( "SELECT cctvFlag FROM TableSiteManage WHERE name=?", new String[]{ String.valueOf(strName) } );
        if( cursor.getCount() > 0 ) {
        	cursor.moveToFirst();
        	if( cursor.getInt(0) <= 0 )
        		bRet = false;
        }
        else
        	bRet = false;

        cursor.close();
        if( bInitDb == true )
        	CloseDatabase();

        return bRet;
    }
    
    public String GetCCTVpw( String strName )
    {
    	String  strRet;
    	boolean bInitDb = false;
        Cursor  cursor;

        strRet = "";
        if( db == null ) {
        	OpenDatabase();
        	bInitDb = true;
        }
        cursor = db.rawQuery( "SELECT cctvpw FROM TableSiteManage WHERE name=?", new String[]{ String.valueOf(strName) } );
        if( cursor.getCount() > 0 ) {
        	cursor.moveToFirst();
        	strRet = cursor.getString(0);
        }
        cursor.close();

        if( bInitDb == true )
        	CloseDatabase();

        return strRet;
    }
    
    public int GetAlarmFlag( String strName )
    {
        int     nRet;
        boolean bInitDb = false;
        Cursor  cursor;

        nRet = -1;
        if( db == null ) {
        	OpenDatabase();
        	bInitDb = true;
        }
    	cursor = db.rawQuery( "SELECT alarmFlag FROM TableSiteManage WHERE name=?", new String[]{ String.valueOf(strName) } );
        if( cursor.getCount() > 0 ) {
        	cursor.moveToFirst();
            nRet = cursor.getInt(0);
        }
        cursor.close();

        if( bInitDb == true )
        	CloseDatabase();

        return nRet;
    }

    public String GetHashData( String strName )
    {
    	String  strRet;
        boolean bInitDb = false;
        Cursor  cursor;

        strRet = "";
        if( db == null ) {
            OpenDatabase();
            bInitDb = true;
        }
        cursor = db.rawQuery( "SELECT hash FROM TableSiteManage WHERE name=?", new String[]{ String.valueOf(strName) } );
        if( cursor.getCount() > 0 ) {
        	cursor.moveToFirst();
            strRet = cursor.getString(0);
        }
        cursor.close();

        if( bInitDb == true )
            CloseDatabase();

        return strRet;
    }
    
    public String GetRecentIpAddress( String strName )
    {
    	String  strRet = "";
    	boolean bInitDb = false;
        Cursor  cursor;

        if( db == null ) {
        	OpenDatabase();
        	bInitDb = true;
        }
        cursor = db.rawQuery( "SELECT recentip FROM TableSiteManage WHERE name=?", new String[]{ String.valueOf(strName) } );
        if( cursor.getCount() > 0 ) {
        	cursor.moveToFirst();
        	strRet = cursor.getString(0);

        	// AddNewSite stores this literal as the initial recentip, and here it is reported as
        	// an empty string, meaning no address has been saved yet.
        	if( strRet.equals("000.000.000.000") )
        		strRet = "";
        }
        cursor.close();            
        
        if( bInitDb == true )
        	CloseDatabase();
        
        return strRet;
    }

    public void SetHashData(String strName, String strHash)
    {
        boolean bInitDb = false;

        if( db == null ) {
        	OpenDatabase();
        	bInitDb = true;
        }
        // An update with no matching name changes nothing and raises no error.
        db.execSQL( "UPDATE TableSiteManage SET hash=? WHERE name=?",
                new Object[]{ String.valueOf(strHash), String.valueOf(strName) } );

        if( bInitDb == true )
        	CloseDatabase();
    }
    
    public void SetRecentIpAddress( String strName, String strAddress )
    {
    	boolean bInitDb = false;

        if( db == null ) {
        	OpenDatabase();
        	bInitDb = true;
        }
        db.execSQL( "UPDATE TableSiteManage SET recentip=? WHERE name=?",
                new Object[]{ String.valueOf(strAddress), String.valueOf(strName) } );
        
        if( bInitDb == true )
        	CloseDatabase();
    }

    public boolean AddNewSite(String strSiteName, String strDdnsName, int nKind)
    {
        boolean bInitDb = false;

        // A null DDNS name is stored as an empty string, not as NULL.
        if( strDdnsName == null )
        	strDdnsName = "";
        
        // IsSite opens and closes the file on its own while db is null, so a duplicate name
        // returns false before anything is written.
        if( IsSite( strSiteName ) == false ) {
        
	        // Here bInitDb is true when the caller already had db open. The close further down
	        // therefore runs only when this method did the opening.
	        if( db == null )
	            OpenDatabase();
	        else
	        	bInitDb = true;
	        
	        // Besides the name, DDNS name and kind, every new row gets fixed starting values:
	        // alarmFlag 1, defaultPort 3366, cctvFlag 0, VPN disabled, isVpnHttps 1 and vpnPort
	        // 443. nKind is pasted into the SQL text as a number.
	        db.execSQL( "INSERT INTO TableSiteManage(name, ddnsName, ddnsKind, hash, alarmFlag, defaultPort, " +
                    "cctvFlag, cctvpw, recentip, enableVPN, isVpnHttps, vpnAddress, vpnPort, vpnID, vpnPW)" +
                    " VALUES (?,?," + Integer.toString(nKind) +
                    ",\"12345678901234567890123456789012\", 1, 3366, 0, \"abcd\", \"000.000.000.000\", 0, 1, \"\", 443, \"\", \"\")",
                    new Object[]{ String.valueOf(strSiteName), strDdnsName } );

            // db is open at this point, as CreateCameraTable requires. The site name is converted
            // to its camera table name, and the 16 default group rows are added.
            CreateCameraTable( strSiteName, STRING_KIND_NAME );

            if( bInitDb == false )
	            CloseDatabase();
	        return true;
        }
        
        return false;
    }
    public boolean AddNewSite(String strSiteName, String strDdnsName, int nKind, int nDefaultPort, int nIsCCTV)
    {
        boolean bInitDb = false;
        
        if( IsSite( strSiteName ) == false ) {
        
	        if( db == null )
	            OpenDatabase();
	        else
	        	bInitDb = true;

	        // Unlike the three-argument form, this insert takes the default port and the CCTV flag
	        // from the caller. It does not list the VPN columns, so they are left without values.
	        // A null DDNS name becomes the text "null" through String.valueOf.
	        db.execSQL( "INSERT INTO TableSiteManage(name, ddnsName, ddnsKind, hash, alarmFlag, defaultPort, cctvFlag, cctvpw, recentip) VALUES (" +
	                    "?,?," + Integer.toString(nKind) + "," +
	                    "\"12345678901234567890123456789012\", 1, " +
	                    Integer.toString(nDefaultPort) + "," + Integer.toString(nIsCCTV) + "," + "\"abcd\", \"000.000.000.000\")",
	                    new Object[]{ String.valueOf(strSiteName), String.valueOf(strDdnsName) } );

            CreateCameraTable( strSiteName, STRING_KIND_NAME );

            if( bInitDb == false )
	            CloseDatabase();
	        return true;
        }
        
        return false;
    }

    public boolean ModifySite(String strOldName, String strNewName, String strDDNS, int nDDNSKind, int nId, int nDefaultPort, boolean bIsCCTV, String strCCTVpw, boolean bIsAlarm, CVpnConnectionInfo vpnInfo)
    {
    	String      strFindId;
    	boolean     bRet = false;
        boolean     bInitDb = false;
        ContentValues value;
        
        if( db == null ) {
        	OpenDatabase();
        	bInitDb = true;
        }
        // The row is matched by id, not by strOldName. The name is only compared afterwards to
        // decide whether the camera table must follow the rename.
        strFindId = "id=" + Integer.toString(nId);
        value = new ContentValues();
        value.put( "name", strNewName );
        value.put( "ddnsName", strDDNS );
        value.put( "ddnsKind", nDDNSKind );
        value.put( "defaultPort", nDefaultPort );
        if( bIsAlarm == true )
            value.put( "alarmFlag", 1 );
        else
            value.put( "alarmFlag", 0 );
        
        if( bIsCCTV == true )
            value.put( "cctvFlag", 1 );
        else
            value.put( "cctvFlag", 0 );

        // Every save clears cctvpw to an empty string, whatever was stored before. strCCTVpw is
        // not written.
        value.put("cctvpw", "");

        // vpn 접속정보 저장
        value.put("enableVPN", vpnInfo.Enable);
        if( vpnInfo.IsHttps ) {
            value.put("isVpnHttps", 1);
        } else {
            value.put("isVpnHttps", 0);
        }
        value.put("vpnAddress", vpnInfo.Address);
        value.put("vpnPort", vpnInfo.Port);
        value.put("vpnID", vpnInfo.ConnectId);
        value.put("vpnPW", vpnInfo.ConnectPw);

        // Only an update that changes exactly one row counts as success. If no row has id nId,
        // nothing is renamed and false is returned.
        if( db.update("TableSiteManage", value, strFindId, null) == 1 ) {
        	bRet = true;
            // strNewName must not be null here, or equals throws. RenameCameraTable returns -1 and
            // keeps the old table when a table for the new name already exists.
            if( strNewName.equals(strOldName) == false )
                RenameCameraTable( strOldName, strNewName );
        }
        
        if( bInitDb == true )
        	CloseDatabase();
        
        return bRet;
    }
    
    public void ChangeId( String strName, int nId ) {
        boolean bInitDb = false;
        String  strWhere;
        ContentValues value;
        
        if( db == null ) {
        	OpenDatabase();
        	bInitDb = true;
        }

        value    = new ContentValues();
        strWhere = "name=?";
        value.put( "id", nId );
        // id is the primary key, so the new value decides where this site appears in
        // GetAllSiteName.
        db.update("TableSiteManage", value, strWhere, new String[]{ String.valueOf(strName) });
        
        if( bInitDb == true )
        	CloseDatabase();
    }
    
    public void RemoveSite(String strName)
    {
        boolean bInitDb = false;

        if( db == null ) {
            OpenDatabase();
            bInitDb = true;
        }
        // GetCameraTableName yields only letters, digits and underscores, so it can be joined into
        // DROP TABLE unquoted. The camera table is dropped before the site row is deleted.
        if( IsTable( GetCameraTableName( strName ) ) == true )
            db.execSQL("DROP TABLE " + GetCameraTableName( strName ));
        db.execSQL("DELETE FROM TableSiteManage WHERE name=?", new Object[]{ String.valueOf(strName) });

        if( bInitDb == true )
        	CloseDatabase();
    }
    
    public void RemoveAllSite(){
        // The names are read before this method opens db, so GetAllSiteName opens and closes its
        // own connection for that read.
        String[] strNames = GetAllSiteName();
        boolean  bInitDb  = false;
    	
        if( db == null ) {
            OpenDatabase();
            bInitDb = true;
        }
        // Only rows of TableSiteManage are deleted here. No DROP TABLE is issued for the camera
        // tables.
        for( int nLoop=0; nLoop < strNames.length; nLoop++ ) {
            db.execSQL("DELETE FROM TableSiteManage WHERE name=?", new Object[]{ String.valueOf(strNames[nLoop]) });
        }
        
        if( bInitDb == true )
        	CloseDatabase();
    }
    
    public boolean IsSite(String strName)
    {
    	boolean bRet = true;
    	boolean bInitDb = false;
        Cursor  cursor;

        if( db == null ) {
        	OpenDatabase();
        	bInitDb = true;
        }
        // Reports only whether at least one row has this name. Names are compared exactly, as
        // SQLite compares text.
        cursor = db.rawQuery("SELECT * FROM TableSiteManage WHERE name=?", new String[]{ String.valueOf(strName) });
        if( cursor.getCount() > 0 )
        	bRet = true;
        else
            bRet = false;
        cursor.close();
        
        if( bInitDb == true )
        	CloseDatabase();
        
        return bRet;
    }
    
    private boolean IsTable( String strTableName )
    {
    	boolean bRet = true;
    	boolean bInitDb = false;
        Cursor  cursor;
        
        if( db == null ) {
        	OpenDatabase();
        	bInitDb = true;
        }
        // Looks the name up in sqlite_master, which lists every table in the file.
        cursor = db.rawQuery( "SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{ String.valueOf(strTableName) } );
        if( cursor.getCount() > 0 )
        	bRet = true;
        else
            bRet = false;
        cursor.close();
        
        if( bInitDb == true )
        	CloseDatabase();
        
    	return bRet;
    }
    
    public boolean IsColumnName( String strColumn )
    {
    	boolean bRet    = true;
    	boolean bInitDb = false;
        Cursor  cursor;
        
        if( db == null ) {
        	OpenDatabase();
        	bInitDb = true;
        }
        // This tests the text of the CREATE statement stored for TableSiteManage with a LIKE
        // pattern, so any substring matches. For example, "Name" is found in "ddnsName", and any %
        // or _ in strColumn acts as a wildcard.
        cursor = db.rawQuery("SELECT sql FROM sqlite_master WHERE name=\"TableSiteManage\" AND " +
                            "sql LIKE ?", new String[]{ "%" + strColumn + "%" });
        if( cursor.getCount() > 0 )
        	bRet = true;
        else
            bRet = false;
        cursor.close();
        
        if( bInitDb == true )
        	CloseDatabase();
        
        return bRet;
    }

    public void AddNewIntColumn( String strColumnName, int nDefault )
    {
        boolean bInitDb = false;
        
        if( db == null ) {
        	OpenDatabase();
        	bInitDb = true;
        }
        
        // The column name and default are pasted into the SQL text. SQLite rejects a column that
        // already exists, so IsColumnName can be checked first.
        db.execSQL( "ALTER TABLE TableSiteManage ADD " + strColumnName + " INTEGER DEFAULT " + nDefault );
        
        if( bInitDb == true )
        	CloseDatabase();
    }
    
    public void AddNewStringColumn( String strColumnName, String strDefault )
    {
        boolean bInitDb = false;
        
        if( db == null ) {
        	OpenDatabase();
        	bInitDb = true;
        }
        
        // strDefault is placed between double quotes without escaping, so it must not contain a
        // double quote itself.
        db.execSQL( "ALTER TABLE TableSiteManage ADD " + strColumnName + " TEXT DEFAULT \"" + strDefault + "\"" );
        
        if( bInitDb == true )
        	CloseDatabase();
    }
    
    /**
     * Returns -1 and writes nothing if the table already exists, otherwise creates it, fills it
     * and returns 1. db must be open before the call, because this method uses it without
     * checking.
     */
    private int CreateCameraTable( String strTableName, int nKind) {
    	
    	int nIndex;
        
    	// kind가 table이면 strTableName을 table명으로 처리.
    	if( nKind == STRING_KIND_NAME )
    		strTableName = GetCameraTableName( strTableName );
    	
        // IsTable leaves the open connection open, because db is not null at this point.
        if( IsTable( strTableName ) == true )
            return -1;
        
        // The column order here is the order that SELECT * returns, and GetCameraGroupInfo reads
        // columns by position with the CCameraInfomation index constants.
        db.execSQL( "CREATE TABLE IF NOT EXISTS " + strTableName + "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "enable INTEGER, groupname TEXT, serverkind INTEGER, ipkind INTEGER, ipaddress TEXT, " +
                    "passwd TEXT, " +
                    "view1inputch INTEGER, view1portnum INTEGER, view1ptz INTEGER, " +
                    "view2inputch INTEGER, view2portnum INTEGER, view2ptz INTEGER, " +
                    "view3inputch INTEGER, view3portnum INTEGER, view3ptz INTEGER, " +
                    "view4inputch INTEGER, view4portnum INTEGER, view4ptz INTEGER)");

        // Ids are given explicitly, from 0 to CCTV_MAX_GROUP - 1. Each group starts disabled,
        // named "Disuse", with views 1 to 4 on input channels 1 to 4 and ports 554 and 80.
        for( nIndex=0; nIndex<CCTV_MAX_GROUP; nIndex++ )
            db.execSQL( "INSERT INTO " + strTableName + "(id, enable, groupname, serverkind, ipkind, passwd, " +
                    "view1inputch, view1portnum, view1ptz, view2inputch, view2portnum, view2ptz, view3inputch, view3portnum, view3ptz, " +
                    "view4inputch, view4portnum, view4ptz) " +
                    "VALUES (" + String.valueOf( nIndex ) + ", 0, \"Disuse\", 0, 0, \"abcd\",  " +
                    "1, 554, 80, 2, 554, 80, 3, 554, 80, 4, 554, 80)" );
        
        return 1;
    }

    private int RenameCameraTable( String strOldName, String strNewName )
    {
    	String strOldTable;
    	String strNewTable;
    	boolean bInitDb    = false;

    	strOldTable = GetCameraTableName( strOldName );
    	strNewTable = GetCameraTableName( strNewName );
        // IsTable is called before db is opened, so when db is null it opens and closes its own
        // connection for this check.
        if( IsTable( strNewTable ) == true )
            return -1;
        
        if( db == null ) {
        	OpenDatabase();
        	bInitDb = true;
        }
        // Only the table is renamed. The rows and their ids stay the same.
        db.execSQL( "ALTER TABLE " + strOldTable + " RENAME TO \"" + strNewTable + "\"" );
        
        if( bInitDb == true )
        	CloseDatabase();
        
        return 1;
    }
    
    /**
     * Builds the camera table name by URL-encoding the site name, turning each whitespace or
     * punctuation character into an underscore, and wrapping the result as "_" + name + "_cctv".
     * For example, "A-1 b" encodes to "A-1+b", becomes "A_1_b", and ends as "_A_1_b_cctv".
     */
    public String GetCameraTableName( String strSiteName )
    {
    	String strTableName;
    	
        try {
            // URLEncoder leaves only ASCII letters, digits and the characters . - * _ and turns
            // everything else into +, or % followed by two hex digits. After the next step, the
            // result holds only letters, digits and underscores.
            strTableName = URLEncoder.encode( strSiteName, "utf-8" ).toString();
            strTableName = strTableName.replaceAll( "\\p{Space}|\\p{Punct}", "_" );
            strTableName = strTableName.replace( "+", "_" );
            // The leading underscore means the name never starts with a digit, even when the site
            // name does.
            strTableName = "_" + strTableName + "_cctv";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // On failure, an empty string is returned instead of a table name.
            strTableName = "";
        }
        
        return strTableName;
    }

    /**
     * strTableName is used directly as the table name, so callers pass the result of
     * GetCameraTableName. A missing table is created with the 16 default rows. Returns null if the
     * table has no rows.
     */
    public String[] GetAllCameraGroupNames( String strTableName )
    {
        Cursor   cursor;        
        String   strGroupNames[] = null;
        boolean  bInitDb         = false;
        int      nLoop;
        
        if( db == null ) {
            OpenDatabase();
            bInitDb = true;
        }

        // The argument is taken as a table name as it is, without calling GetCameraTableName.
        if( IsTable(strTableName) == false )
            CreateCameraTable( strTableName, STRING_KIND_TABLE );

        cursor = db.rawQuery( "SELECT enable, groupname FROM " + strTableName, null );
        if( cursor.getCount() > 0 ) {
        	strGroupNames = new String[cursor.getCount()];
        	nLoop = 0;
        	// A new cursor sits before its first row, so moveToNext alone steps through every row,
        	// starting with the first.
        	while( cursor.moveToNext() ) {
        		// A disabled group is shown as "Disuse" whatever groupname it stores.
        		if( cursor.getInt(0) == 0 )
        		    strGroupNames[nLoop] = "Disuse";
        		else
        			strGroupNames[nLoop] = cursor.getString(1);
        		nLoop++;
        	}
        }
        cursor.close();
        
        if( bInitDb == true )
            CloseDatabase();

        return strGroupNames;
    }

    /**
     * strTable is the camera table name, as in GetAllCameraGroupNames. Returns null if no row
     * has id nIndex.
     */
    public CCameraInfomation GetCameraGroupInfo( String strTable, int nIndex ) {
    	String    strFindId;
    	boolean   bInitDb = false;
        Cursor    cursor;        
        CCameraInfomation camInfo = new CCameraInfomation();

        if( db == null ) {
            OpenDatabase();
            bInitDb = true;
        }
        
        // As in GetAllCameraGroupNames, a missing table is created with its default rows before
        // the read, so an id from 0 to 15 then finds a row.
        if( IsTable( strTable ) == false )
            CreateCameraTable( strTable, STRING_KIND_TABLE );
        
        strFindId   = "id=" + String.valueOf(nIndex);
        // nIndex is pasted into the SQL as a number. The columns come back in the order
        // CreateCameraTable declares them, which is the order the index constants below depend on.
        cursor      = db.rawQuery("SELECT * FROM " + strTable + " WHERE " + strFindId, null);
        if( cursor.getCount() > 0 ) {
            cursor.moveToFirst();
            camInfo.SetIndex( cursor.getInt(CCameraInfomation.CCTV_DB_ID_INDEX) );
            camInfo.SetEnableFlag( cursor.getInt(CCameraInfomation.CCTV_DB_ENABLE_INDEX) );
            camInfo.SetGroupName(cursor.getString(CCameraInfomation.CCTV_DB_NAME_INDEX));
            camInfo.SetServerKind(cursor.getInt(CCameraInfomation.CCTV_DB_DEVICE_INDEX));
            camInfo.SetIpKind(cursor.getInt(CCameraInfomation.CCTV_DB_IPKIND_INDEX));
            camInfo.SetIpAddress(cursor.getString(CCameraInfomation.CCTV_DB_IPADDR_INDEX));
            camInfo.SetPasswd(cursor.getString(CCameraInfomation.CCTV_DB_PASSWD_INDEX));
            camInfo.SetViewCh( 0, cursor.getInt(CCameraInfomation.CCTV_DB_VIEW1CH_INDEX) );
            camInfo.SetViewCh( 1, cursor.getInt(CCameraInfomation.CCTV_DB_VIEW2CH_INDEX) );
            camInfo.SetViewCh( 2, cursor.getInt(CCameraInfomation.CCTV_DB_VIEW3CH_INDEX) );
            camInfo.SetViewCh( 3, cursor.getInt(CCameraInfomation.CCTV_DB_VIEW4CH_INDEX) );
            camInfo.SetVideoPortNum( 0, cursor.getInt(CCameraInfomation.CCTV_DB_VIEW1PORT_INDEX) );
            camInfo.SetVideoPortNum( 1, cursor.getInt(CCameraInfomation.CCTV_DB_VIEW2PORT_INDEX) );
            camInfo.SetVideoPortNum( 2, cursor.getInt(CCameraInfomation.CCTV_DB_VIEW3PORT_INDEX) );
            camInfo.SetVideoPortNum( 3, cursor.getInt(CCameraInfomation.CCTV_DB_VIEW4PORT_INDEX) );
            camInfo.SetPtzPort( 0, cursor.getInt(CCameraInfomation.CCTV_DB_VIEW1PTZ_INDEX) );
            camInfo.SetPtzPort( 1, cursor.getInt(CCameraInfomation.CCTV_DB_VIEW2PTZ_INDEX) );
            camInfo.SetPtzPort( 2, cursor.getInt(CCameraInfomation.CCTV_DB_VIEW3PTZ_INDEX) );
            camInfo.SetPtzPort( 3, cursor.getInt(CCameraInfomation.CCTV_DB_VIEW4PTZ_INDEX) );
        }
        else
        	camInfo = null;
        
        cursor.close();
        if( bInitDb == true )
            CloseDatabase();

        return camInfo;
    }
    
    /**
     * strTableName is the camera table name. Rows are matched by set.GetIndex(); if no row has that
     * id, nothing is written.
     */
    public void SetCameraGroupInfo( String strTableName, CCameraInfomation set )
    {
    	String      strFindId;
        boolean     bInitDb = false;
        ContentValues value;
        
        if( db == null ) {
        	OpenDatabase();
        	bInitDb = true;
        }
        // set.GetIndex() must match an id in the table. The table is not created here when it is
        // missing.
        strFindId = "id=" + Integer.toString( set.GetIndex() );

        value = new ContentValues();
        value.put( "enable", set.GetEnableFlag() );
        value.put( "groupname", set.GetGroupName() );
        value.put( "serverkind", set.GetServerKind() );
        value.put( "ipkind", set.GetIpKind() );
        value.put( "ipaddress", set.GetIpAddress() );
        value.put( "passwd", set.GetPasswd() );
        value.put( "view1inputch", set.GetViewCh(0) );
        value.put( "view1portnum", set.GetVideoPortNum(0) );
        value.put( "view1ptz", set.GetPtzPort(0) );
        value.put( "view2inputch", set.GetViewCh(1) );
        value.put( "view2portnum", set.GetVideoPortNum(1) );
        value.put( "view2ptz", set.GetPtzPort(1) );
        value.put( "view3inputch", set.GetViewCh(2) );
        value.put( "view3portnum", set.GetVideoPortNum(2) );
        value.put( "view3ptz", set.GetPtzPort(2) );
        value.put( "view4inputch", set.GetViewCh(3) );
        value.put( "view4portnum", set.GetVideoPortNum(3) );
        value.put( "view4ptz", set.GetPtzPort(3) );
        
        // Every column except id is overwritten from set, so fields that were never set in set
        // replace the stored values.
        db.update( strTableName, value, strFindId, null );
        
        if( bInitDb == true )
        	CloseDatabase();
    }
    
    /**
     * Setting db back to null is what lets the other methods see that no connection is open and
     * reopen the file.
     */
    public void CloseDatabase() {
    	if( db != null )
    	    db.close();
    	db = null;
    }
    
    /**
     * Does nothing when a connection is already open. Otherwise it opens the file, creating it if
     * it does not exist.
     */
    public void OpenDatabase(){
        if( db == null )
            db = SQLiteDatabase.openOrCreateDatabase( strDatabaseFullName, null);
    }
}
