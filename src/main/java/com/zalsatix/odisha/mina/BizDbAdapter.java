/*
 * Wraps one SQLite database through a nested SQLiteOpenHelper and offers insert, update, delete,
 * count and query helpers for five fixed tables and for any table the caller names. A caller
 * builds the adapter, calls open() to create the helper and get the writable database kept in
 * sqLiteDb, uses the helpers, then calls close(); every helper uses sqLiteDb, so none works before
 * open() or createTable(). Two tables hold per-file bytes-sent rows keyed by rid, one holds
 * messages with a read flag, one holds reports with a text status, and one holds error texts split
 * by etype. The static tname string is shared by all instances and is run as SQL by createTable().
 */
package com.zalsatix.odisha.mina;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BizDbAdapter {

	//Field Names
	public static final String MID = "mid";
	public static final String MDATE = "mdate";
	public static final String MSUBJECT = "msubject";
	public static final String MSENDER = "msender";
	public static final String MDATA = "mdata";
	public static final String MREAD = "read";
	/**
	 * R_ID and RID name the same column "rid", and FILE_NAME and RFILE_NAME the same column
	 * "filename", so the pstatus, vstatus and reports helpers can use either constant.
	 */
	public static final String R_ID ="rid";
	public static final String S_ID ="_id";
	public static final String FILE_NAME ="filename";
	public static final String IMAGE ="imgname";
	public static final String BYTES_SENT ="bytesent";
	public static final String VIDEO ="vname";
	
	public static final String ERROR_TXT ="errtxt";
	public static final String E_TYPE ="etype";
	
	public static final String RID ="rid";
	public static final String RSTATUS ="rstatus";
	public static final String RFORM_NAME ="formname";
	public static final String RIDENTIFIER ="identifier";
	public static final String RFILE_NAME ="filename";
	public static final String RDATE ="rdate";
	public static final String RIMAGES ="images";
	public static final String RVIDEOS ="videos";
	
	private static final String DATABASE_TABLE_MESSAGES = "messages";
	private static final String DATABASE_TABLE_ERRORS = "errors";
	private static final String DATABASE_TABLE_READY = "pstatus";
	private static final String DATABASE_TABLE_READYVIDEO = "vstatus";
	private static final String DATABASE_TABLE_REPORTS = "reports";
	
	/**
	 * The read column starts at 0 from insertMessages and becomes 1 through updateReadMessage;
	 * countUnreadMessages counts the 0 rows.
	 */
	private static final String DATABASE_CREATE_MESSAGES ="create table messages (mid integer primary key autoincrement, mdate text, msubject text, msender text, mdata text, read integer);";
	private static final String  DATABASE_CREATE_ERRORS="create table errors (eid integer primary key autoincrement, errtxt text, etype integer);";
	
	private static final String DATABASE_CREATE_READY =
    "create table pstatus (_id integer primary key autoincrement, "
            + "rid text not null, filename text not null, imgname text not null, bytesent integer not null);";
	private static final String DATABASE_CREATE_READYVIDEO ="create table vstatus (_id integer primary key autoincrement, "
            + "rid text not null, filename text not null, vname text not null, bytesent integer not null);";

	/**
	 * The videos column is also added by onUpgrade, so a fresh install and an upgraded database
	 * end up with the same reports columns.
	 */
	private static final String DATABASE_CREATE_REPORTS =
	    "create table reports (rid integer primary key autoincrement, "
	            + "rstatus text, formname text, identifier text, filename text, rdate text, images text, videos text);";
	private static final String DATABASE_NAME = "bizdata";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases the next
	 * time the database is opened.
	 */
	private static final int DATABASE_VERSION = 2;
	
	/**
	 * Static, so a value set here is seen by every adapter; createTable() runs it as a full SQL
	 * statement and must be given one before it is called.
	 */
	public static String tname;

	private final Context mCtx;
    private SQLiteDatabase sqLiteDb; 
    private DatabaseHelper mDbHelper;

	
	public BizDbAdapter(Context ctx){
		this.mCtx=ctx;
	}
	
	 /**
	  * Must be called before any other helper, because they all use sqLiteDb, which stays null
	  * until this runs or createTable() runs.
	  */
	 public BizDbAdapter open() throws SQLException {
	        mDbHelper = new DatabaseHelper(mCtx);
	        sqLiteDb = mDbHelper.getWritableDatabase();
	        return this;
	 }
	 
	 
	  public void close() {
	        mDbHelper.close();
	    }
	  
	  
	    /**
	     * Opens the database the same way open() does, then runs the statement in tname; any
	     * failure, including a null or invalid tname, is printed and swallowed, so the caller gets
	     * no sign that the table was not made.
	     */
	    public void createTable(){
	        try {
	            mDbHelper = new DatabaseHelper(mCtx);
	            sqLiteDb = mDbHelper.getWritableDatabase();
        		mDbHelper.createDtable(sqLiteDb);
   	        }catch(Exception ex){
   	        	ex.printStackTrace();
   	        }
        }
	    
	    //Ready
	    public long saveReadyData(String rid, String fname, String imgname, int bSent) {
	    	 ContentValues initialValues = new ContentValues();
	         initialValues.put(R_ID, rid);
	         initialValues.put(FILE_NAME, fname);
	         initialValues.put(IMAGE, imgname);
	         initialValues.put(BYTES_SENT, bSent);
	         // insert returns the new _id, or -1 on failure; updateReadyData and deleteReadyData
	         // take that _id to change or remove the row later.
	         return sqLiteDb.insert(DATABASE_TABLE_READY, null, initialValues);
    }
	    
  public void updateReadyData(long sid,long bsize){
		  ContentValues args = new ContentValues();
          args.put(BYTES_SENT, bsize);
          // The id is joined into the where clause, so exactly the row with that _id gets its
          // bytesent set to bsize.
          sqLiteDb.update(DATABASE_TABLE_READY, args, "_id=" + sid, null);
  }
	    
	    public boolean deleteReadyData(long rowId) {
	        return sqLiteDb.delete(DATABASE_TABLE_READY, "_id=" + rowId, null) > 0;
	    }
	    
	    public boolean deleteImageData(String fileName) {
	        // Matches on the filename column, so it removes every image row of that file at once.
	        return sqLiteDb.delete(DATABASE_TABLE_READY, "filename=?", new String[] { String.valueOf(fileName) }) > 0;
	    }
	    
	    public Cursor fetchAllReadyData() {
	    	return sqLiteDb.query(DATABASE_TABLE_READY, new String[] {S_ID,
	    			R_ID, FILE_NAME, IMAGE,BYTES_SENT}, null, null, null, null, null);
	    }
	    
	    /**
	     * Counts the pstatus rows with the given rid; any failure is caught and 0 is returned, so
	     * 0 means either no rows or an error.
	     */
	    public int countReadyData(String rid)throws SQLException{
    		int count = 0; 
	    	try{
    	        String select = "select count(_id) from pstatus where rid=?";
    	        Cursor c = sqLiteDb.rawQuery(select, new String[] { String.valueOf(rid) });
    	        c.moveToFirst();
    	        count = c.getInt(0);
    	        c.close();
    	    } catch(Exception ex){
    		}
    	    return count;
	    }
	    
	 //Ready Video 
	    public long saveReadyDataVid(String rid, String fname, String vname, int bSent) {
	    	 ContentValues initialValues = new ContentValues();
	         initialValues.put(R_ID, rid);
	         initialValues.put(FILE_NAME, fname);
	         initialValues.put(VIDEO, vname);
	         initialValues.put(BYTES_SENT, bSent);
	         return sqLiteDb.insert(DATABASE_TABLE_READYVIDEO, null, initialValues);
  }
	    
/**
 * Same as updateReadyData but on the vstatus table.
 */
public void updateReadyDataVid(long sid,long bsize){
		  ContentValues args = new ContentValues();
          args.put(BYTES_SENT, bsize);
          sqLiteDb.update(DATABASE_TABLE_READYVIDEO, args, "_id=" + sid, null);
}
	    
	    public boolean deleteReadyDataVid(long rowId) {
	        return sqLiteDb.delete(DATABASE_TABLE_READYVIDEO, "_id=" + rowId, null) > 0;
	    }
	    
	    /**
	     * Despite the parameter name, the match is on the filename column, not vname, so every
	     * video row of that file is removed.
	     */
	    public boolean deleteImageDataVid(String vidName) {
	        return sqLiteDb.delete(DATABASE_TABLE_READYVIDEO, "filename=?", new String[] { String.valueOf(vidName) }) > 0;
	    }
	    
	    public Cursor fetchAllReadyDataVid() {
	    	return sqLiteDb.query(DATABASE_TABLE_READYVIDEO, new String[] {S_ID,
	    			R_ID, FILE_NAME, VIDEO,BYTES_SENT}, null, null, null, null, null);
	    }
	    
	    /**
	     * Same as countReadyData but on vstatus; errors also give 0.
	     */
	    public int countReadyDataVid(String rid)throws SQLException{
  		int count = 0; 
	    	try{
	        String select = "select count(_id) from vstatus where rid=?";
	        Cursor c = sqLiteDb.rawQuery(select, new String[] { String.valueOf(rid) });
	        c.moveToFirst();
	        count = c.getInt(0);
	        c.close();
	    } catch(Exception ex){
		}
	    return count;
	    }
	    
	    public void executeQuery(String quer)
	    {
	    	sqLiteDb.execSQL(quer);
	    }
	    
	   
	    
	 // deleting rows whose bzentry is zero
	    public boolean deleteTableData2(String tabl) {
	    	// The table passed in must have a bzentry column, or delete throws; rows with any
	    	// other bzentry value are kept.
	    	return sqLiteDb.delete(tabl, "bzentry=0", null) > 0;
	    }	    
	    
	    
	    public boolean deleteTableData(String tabl) {
	    	    	return sqLiteDb.delete(tabl, null, null) > 0;
	    }
	    
	    /**
	     * Lists every table in the database through sqlite_master; the cursor comes back already
	     * on its first row, or null if the query threw.
	     */
	    public Cursor fetchTableNames() {
            Cursor c = null;

        try{
            String select = "SELECT name FROM SQLITE_MASTER where type='table'";
            c = sqLiteDb.rawQuery(select, null);
            if(c!=null){
               c.moveToFirst();
            }
        }catch(SQLException e){
           e.printStackTrace();
        }

        return c;
   }
	    
	    public void dropCustomtables(String tname){
	    	sqLiteDb.execSQL("DROP TABLE IF EXISTS " + tname);
	    }
	    
	    /**
	     * Returns the new row id, or -1 if the insert fails.
	     */
	    public long insertSourceData2(String tbl,ContentValues cv){
	    	
	    	return sqLiteDb.insert(tbl, null, cv);
	    }
	    
public void updateSourceData2(String tbl,ContentValues cv,String wher){
	    	
	    	 // The where text is used as given with no bind arguments; a null where updates every
	    	 // row of the table.
	    	 sqLiteDb.update(tbl, cv, wher, null);
	}
	    
	 public Cursor fetchDsData(String qString)
	   {
	       return sqLiteDb.rawQuery(qString, null);
	 }	    
	    
	    public boolean deleteSourceData2(String tabl,String wer) {
	    	return sqLiteDb.delete(tabl, wer, null) > 0;
	    }
	    
	    /**
	     * Table names are unique in sqlite_master, so the result is 1 when the named table exists
	     * and 0 when it does not or the query fails.
	     */
	    public int countSourceData2(String tabl)throws SQLException{
    		int count = 0; 
	    	try{
    	        String select = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?";
    	        Cursor c = sqLiteDb.rawQuery(select, new String[] { String.valueOf(tabl) });
    	        c.moveToFirst();
    	        count = c.getInt(0);
    	        c.close();
    	    } catch(Exception ex){
    	        ex.printStackTrace();
    	    }

    	    return count;
	    }
	    
	    /**
	     * Returns the first column of the first row as an int; an empty result makes getInt throw,
	     * which is caught, so 0 comes back.
	     */
	    public int countSourceKey2(String queryStr)throws SQLException{
    		int count = 0; 
	    	try{
    	        Cursor c = sqLiteDb.rawQuery(queryStr, null);
    	        c.moveToFirst();
    	        count = c.getInt(0);
    	        c.close();
    	    } catch(Exception ex){
    	        ex.printStackTrace();
    	    }
    	    return count;
	    }
	    
	    
	    
	    // messages inserting
	    public long insertMessages(String mdate, String msubject, String msender, String mdata) {
	        ContentValues cv = new ContentValues();
	        cv.put(MDATE, mdate);
	        cv.put(MSUBJECT, msubject);
	        cv.put(MSENDER, msender);
	        cv.put(MDATA, mdata);
	        cv.put(MREAD, 0);
	        return sqLiteDb.insert(DATABASE_TABLE_MESSAGES, null, cv);
	    }

	    // fetch all messages
	    public Cursor getAllMessages() {
	        // Ordered by mid DESC, and mid is autoincrement, so the newest inserted message comes
	        // first.
	        return sqLiteDb.query(DATABASE_TABLE_MESSAGES, new String[] { MID,
	                MDATE, MSENDER, MSUBJECT, MDATA, MREAD }, null, null, null, null, "mid DESC");
	    }

	    public Cursor getMessage(int mid) {
	        return sqLiteDb.query(DATABASE_TABLE_MESSAGES,
	                new String[] { MDATA }, MID + "=" + mid, null, null, null, null);
	    }
	    
	    /**
	     * Returns the number of rows deleted, 0 or 1 since mid is the primary key.
	     */
	    public long deleteMessages(int mid) {
	        return sqLiteDb.delete(DATABASE_TABLE_MESSAGES, MID + "=" + mid,
	                null);
	    }
	    
	    public void updateReadMessage(int mid) {
	    	ContentValues cv = new ContentValues();
			cv.put(MREAD, 1);
			sqLiteDb.update(DATABASE_TABLE_MESSAGES, cv, MID + "=" + mid, null);
		}
	    
	    public int countUnreadMessages() {
	        Cursor cursor;
	        int count = 0;
	        try {
	            String query = "SELECT COUNT(mid) FROM messages WHERE read=0";
	            cursor = this.sqLiteDb.rawQuery(query, null);
	            cursor.moveToFirst();
	            count = cursor.getInt(0);
	            cursor.close();
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
	        return count;
	    }
	    

	 
	    
		// reports
	    public long insertReport(String rstatus, String formname, String identifier,String filename,String rdate,String images, String videos) {
	        final ContentValues cv = new ContentValues();
	        cv.put(RSTATUS, rstatus);
	        cv.put(RFORM_NAME, formname);
	        cv.put(RIDENTIFIER, identifier);
	        cv.put(RFILE_NAME, filename);
	        cv.put(RDATE, rdate);
	        cv.put(RIMAGES, images);
	        cv.put(RVIDEOS, videos);
	        // Returns the new rid; the status text decides which query later picks the report up:
	        // 'ready' for getReportsToSend, 'pending' for getPendingReports, 'edit' for
	        // getDraftReports.
	        return sqLiteDb.insert("reports", null, cv);
	    }

	    public Cursor getAllReports() {
	        // rdate is a text column, so the order is by string comparison, not by parsed date.
	        return sqLiteDb.query("reports", new String[] { "rstatus", "formname", "identifier" , "filename", "rdate" }, null, null, null, null, "rdate DESC");
	    }
	    
	    public Cursor getReportsToSend() {
	        return sqLiteDb.query(DATABASE_TABLE_REPORTS, new String[] { RID,RFILE_NAME, RIMAGES }, RSTATUS + "='ready'", null, null, null, null);
	    }
	    
	    public Cursor getPendingReports() {
	        return sqLiteDb.query("reports", new String[] { "rid", "filename", "images" }, "rstatus='pending'", null, null, null, null);
	    }
	    
	    public Cursor getDraftReports() {
	        return sqLiteDb.query("reports", new String[] { "rid", "filename", "images" }, "rstatus='edit'", null, null, null, null);
	    }
	    
	    public int deleteReports(String filename) {
	        return sqLiteDb.delete("reports", "filename=?", new String[] { String.valueOf(filename) });
	    }
	    
	    public int deleteAllReports() {
	        return sqLiteDb.delete("reports", null, null);
	    }
	    
	    public void updateReports(String filename, String rstatus, String identifier, String rdate, String images, String videos) {
	    	ContentValues cv = new ContentValues();
	    	cv.put(RSTATUS, rstatus);
	        cv.put(RDATE, rdate);
	        cv.put(RIDENTIFIER, identifier);
	        cv.put(RIMAGES, images);
	        cv.put(RVIDEOS, videos);
			// Keyed on filename, so every report row with that filename is changed; formname is
			// never changed here.
			sqLiteDb.update(DATABASE_TABLE_REPORTS, cv, RFILE_NAME + "=?", new String[] { String.valueOf(filename) });
		}

	    public void updateReportStatus(String filename, String rstatus) {
	    	ContentValues cv = new ContentValues();
	    	cv.put(RSTATUS, rstatus);
			sqLiteDb.update(DATABASE_TABLE_REPORTS, cv, RFILE_NAME + "=?", new String[] { String.valueOf(filename) });
		}
	    	    
	    
	    public int countAllReports() {
	        Cursor cursor;
	        int count = 0;
	        try {
	            String query = "SELECT COUNT(*) FROM reports";
	            cursor = this.sqLiteDb.rawQuery(query, null);
	            cursor.moveToFirst();
	            count = cursor.getInt(0);
	            cursor.close();
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
	        return count;
	    }
	    	    
	    
	    /**
	     * Reads images from the first row matching filename; with no match moveToFirst fails,
	     * getString throws, the error is caught and the empty string is returned.
	     */
	    public String getReportImages(String filename) {
	        Cursor cursor;
	        String images = "";
	        try {
	            cursor = this.sqLiteDb.query("reports", new String[] { "images" } , "filename=?", new String[] { String.valueOf(filename) }, null, null, null);
	            cursor.moveToFirst();
	            images = cursor.getString(cursor.getColumnIndexOrThrow("images"));
	            cursor.close();
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
	        return images;
	    }

	    public long insertStringError(String error) {
	        final ContentValues cv = new ContentValues();
	        cv.put(ERROR_TXT, error);
	        // etype 0 marks a free-text error, 1 a file name; the get and delete helpers below
	        // filter on these two values.
	        cv.put(E_TYPE, 0);
	        return sqLiteDb.insert("errors", null, cv);
	    }
	    
	    public long insertFileError(String filename) {
	        final ContentValues cv = new ContentValues();
	        cv.put(ERROR_TXT, filename);
	        cv.put(E_TYPE, 1);
	        return sqLiteDb.insert("errors", null, cv);
	    }
	    
	    public Cursor getAllStringErrors() {
	        return sqLiteDb.query("errors", new String[] { "errtxt" }, "etype=0", null, null, null, null);
	    }
	    
	    public Cursor getAllFileErrors() {
	        return sqLiteDb.query("errors", new String[] { "errtxt" }, "etype=1", null, null, null, null);
	    }
	    
	    public int deleteStringErrors() {
	        return sqLiteDb.delete("errors", "etype=0", null);
	    }
	    
	    public int deleteFileErrors(String filename) {
	        // Matches on errtxt alone, so a string error whose text equals the filename is removed
	        // as well.
	        return sqLiteDb.delete("errors", "errtxt=?", new String[] { String.valueOf(filename) });
	    }
	    
	    public static class DatabaseHelper extends SQLiteOpenHelper {
	    
		
	    	DatabaseHelper(Context context) {
	            super(context, DATABASE_NAME, null, DATABASE_VERSION);
	        }
	    
	        @Override
	        public void onCreate(SQLiteDatabase db) {
	            // Runs only when the database file does not exist yet, creating all five tables.
	            db.execSQL(DATABASE_CREATE_READY);
	            db.execSQL(DATABASE_CREATE_MESSAGES);
	            db.execSQL(DATABASE_CREATE_REPORTS);
	            db.execSQL(DATABASE_CREATE_ERRORS);
	            db.execSQL(DATABASE_CREATE_READYVIDEO);
	        }
    
	        @Override
	        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	            // Runs for any older version; if videos already exists the ALTER throws and the
	            // SQLException is ignored, so the upgrade is harmless on a table that has the
	            // column.
	            try {
	            	String newColumn = "ALTER TABLE reports ADD videos text";
	            	db.execSQL(newColumn);
	            } catch (SQLException e) {}
	        }

	        // runs the statement stored in tname
	        public void createDtable(SQLiteDatabase db) {
	        	   // Uses the static tname of the outer class; a null or invalid statement is
	        	   // printed and ignored.
	        	   try{
						db.execSQL(tname);
	        		}catch(Exception ex){
	        			ex.printStackTrace();
	        		}
	        		 }	
	    }
}
