package com.zalsatix.odisha.mina;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that stores each element named like the table as one row, with its child element
 * names as the columns.
 */
public class ParserDSTableView extends DefaultHandler{

	private String keyName,tableName;
	private HashMap<String,String> hMap = new HashMap<String, String>();
	private boolean isData=false;
	private Context ctx;
	private BizDbAdapter.DatabaseHelper dbHelper;
	private SQLiteDatabase sqliteDb;
	private SQLiteStatement insertStmt;
	private boolean prepared=false;
	private StringBuilder qsb=new StringBuilder();
	private StringBuilder csb;//character Stringbuilder
	
	//constructor
	public ParserDSTableView(Context c, String tName){
		super();
		ctx = c;
		tableName = tName;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// A parser without namespace support leaves localName empty and gives the name in qName.
		if(localName.length() == 0) localName = qName;
		// The table element and "data" only wrap rows. Any other element is taken as a column, and
		// its text is gathered afresh.
		if(localName.equalsIgnoreCase(tableName) || localName.equalsIgnoreCase("data")) {
			isData = false;		
		}else {
			isData = true;
			keyName = localName;
			csb=new StringBuilder();			
		}
		super.startElement(uri, localName, qName, attributes);
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text can arrive over several calls. The pieces are joined as they come and the whole
		// value is trimmed, so spaces inside it stay. An element with no text leaves no key.
		String chars = new String(ch,start,length);
		if(isData && chars.trim().length() > 0){
			csb.append(chars);
			hMap.put(keyName,csb.toString().trim());
		}
		super.characters(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if(localName.length() == 0) localName = qName;
		if(localName.equalsIgnoreCase(tableName)){
			try{
				// Setup runs until a row has been inserted. The columns and placeholder count come
				// from that row's keys.
				if(!prepared) {
					if(dbHelper == null) dbHelper = new BizDbAdapter.DatabaseHelper(ctx);
					sqliteDb = dbHelper.getWritableDatabase();
					
					// The table is created only when sqlite_master has no table of this name.
					Cursor c = sqliteDb.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableName});
					c.moveToFirst();
					int rowcount = c.getInt(0);
					c.close();
					
					
					if(rowcount <= 0) {
						StringBuilder sb=new StringBuilder();
						sb.append("create table "+quoteIdentifier(tableName)+" (");
						Object[] keys=hMap.keySet().toArray();
						for(int i=0;i<keys.length;i++){
							sb.append(quoteIdentifier(keys[i].toString())+" text not null,");
						}
						sb.deleteCharAt(sb.length()-1);
						sb.append(");");
						SQLiteStatement createStmt = sqliteDb.compileStatement(sb.toString());
						createStmt.execute();
					}			
					Object[] keys=hMap.keySet().toArray();
					qsb.setLength(0);
					for(int i=0;i<keys.length;i++){
						qsb.append("?,");
					}
					//remove the last ","
					qsb.deleteCharAt(qsb.length()-1);
					insertStmt = sqliteDb.compileStatement("INSERT INTO "+quoteIdentifier(tableName)+" VALUES("+qsb.toString()+")");
				}
			    insertStmt.clearBindings();
			    // Values bind in map iteration order and match the table columns by position only.
			    Object[] keys=hMap.keySet().toArray();
				for(int i=0;i<keys.length;i++){
					insertStmt.bindString( i+1,hMap.get(keys[i]));
				}
				insertStmt.executeInsert();
				hMap.clear();
				prepared=true;
			
			} catch (Exception e) {
				// the row is left out and its values do not pass to the next row
				hMap.clear();
				e.printStackTrace();
			}
		}else if(localName.equalsIgnoreCase("data") && dbHelper != null){
			dbHelper.close();
			sqliteDb.close();
		}
		super.endElement(uri, localName, qName);
	}
	
	/**
	 * Wraps the name in double quotes and doubles any quote inside it, e.g. a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
}
