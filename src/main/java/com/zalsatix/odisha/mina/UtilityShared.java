/*
 * Static helpers that link the app to its server, its "zalsatixPrefs" preferences and its local
 * database. Requests are multipart POSTs to paths under MAIN_URL, mostly carrying user name,
 * password, account and imei, each sent through a new client from getNewHttpClient. reloadSetting
 * drives the main sync: it fetches a settings JSON, then calls webRequest for each form, dataset
 * and extras bundle, where the action string decides whether the reply is saved as HTML, parsed as
 * XML by ParserDSTableView, or saved as a zip that ZipClass unpacks. writeErrors and
 * writeFileErrors queue error rows that sendLog later uploads and clears.
 */
package com.zalsatix.odisha.mina;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class UtilityShared {

	/**
	 * Base for every endpoint built in this class; /gcmid, /Settings, /forms, /datasets, /extras
	 * and /logsync are appended to it.
	 */
	public static final String MAIN_URL="https://service.example/mobile";

	public static final String MAIN_URL2="https://service.example/sync";

	public static final String EXT_BROADCAST_ACTION="ext.broadcast.action";

	public static final String MESSAGE_BROADCAST_ACTION="message.broadcast.action";

	public static String firstlogin="";

	public static int newversion=0;

	public static boolean isRegistered=true;

	public static double screenx=0.0;

	public static double screeny=0.0;

	public static int pendingPicCount=0;


	/**
	 * Posts the stored credentials plus regId on a new thread, so the caller returns at once. Only
	 * a reply starting with "success" stores gcmIdSent=1; a failed request or any other reply
	 * prints or ignores the outcome and leaves the flag as it was.
	 */
	public static void sendGcmIdToServer(final Context context,final String regId)
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					BizCredentials bizCredentials=getUserCredentials(context);

					HttpClient client = getNewHttpClient();
					final  String postUrl=MAIN_URL+"/gcmid";
					HttpPost post = new HttpPost(postUrl);
					MultipartEntity reqEntity = new MultipartEntity();
					ContentBody cbu = new StringBody(bizCredentials.username);
					reqEntity.addPart("uname", cbu);
					cbu = new StringBody(bizCredentials.password);
					reqEntity.addPart("pword", cbu);
					cbu = new StringBody(bizCredentials.account);
					reqEntity.addPart("acc", cbu);
					cbu = new StringBody(regId);
					reqEntity.addPart("gcmid", cbu);
					post.setEntity(reqEntity);
					HttpResponse response = client.execute(post);
					HttpEntity resEntity = response.getEntity();

					if (resEntity != null) 
					{ 
						String r=EntityUtils.toString(resEntity);
						if(r.startsWith("success"))
						{
							SharedPreferences sharedPrefs=context.getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE);
					        Editor editor=sharedPrefs.edit(); 
					        editor.putInt("gcmIdSent", 1);
					        editor.commit();
						}
					}
				}
				catch(Exception ex){ex.printStackTrace();}
			}

		}.start();
	}


	/**
	 * Synchronized on the class, so this and writeFileErrors never open, insert and close their
	 * adapters at the same moment. The rows land in the table that sendLog reads through
	 * getAllStringErrors.
	 */
	public synchronized static void writeErrors(Context ctx,String err)
	{
		BizDbAdapter db=new BizDbAdapter(ctx);
		db.open();
		db.insertStringError(err);
		db.close();

	}

	/**
	 * Stores only a file name; sendLog later looks for that name inside the "bfiles" folder and
	 * uploads the file itself.
	 */
	public synchronized static void writeFileErrors(Context ctx,String filename)
	{
		BizDbAdapter db=new BizDbAdapter(ctx);
		db.open();
		db.insertFileError(filename);
		db.close();
	}

	/**
	 * Never throws: it returns "Forms downloaded." when every step succeeds, otherwise the message
	 * of the first exception, which can be null. A failure midway leaves already downloaded files
	 * in place and "formsloaded" unset.
	 */
	public static String reloadSetting(Context context,String user,String pass,String account,String imei)
	{
		List<String> aList=new ArrayList<String>();

		List<String> oldFormsList=null;

		String retval="";

		SharedPreferences sharedPrefs=context.getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE);

		try
		{

			// Snapshot of the files already in the forms folder; each name the server still lists
			// is struck off below, and whatever remains is deleted at the end, so forms the server
			// dropped disappear locally.
			File oDir=context.getFileStreamPath("forms");
			// list() returns null while the forms directory does not exist yet
			String[] oldNames=oDir.list();
			oldFormsList = oldNames!=null ? new ArrayList<String>(Arrays.asList(oldNames)) : new ArrayList<String>();

			int curVersion=context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			
			String settingsJson="";

			Date dd=new Date();
			// One timestamp string is built here and reused as the "dd" parameter of every URL
			// this call makes.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssS", Locale.getDefault());

			HttpClient client = getNewHttpClient(); 
			final String settingsURL=MAIN_URL+"/Settings?dd="+dateFormat.format(dd);

			HttpPost post = new HttpPost(settingsURL);  
			MultipartEntity reqEntity = new MultipartEntity();

			ContentBody cbu = new StringBody(user);
			reqEntity.addPart("uname", cbu);

			cbu = new StringBody(pass); 
			reqEntity.addPart("pword", cbu); 

			cbu = new StringBody(account);
			reqEntity.addPart("acc", cbu); 

			cbu = new StringBody(imei);
			reqEntity.addPart("imei", cbu);
			
			cbu=new StringBody(Integer.toString(curVersion));
			reqEntity.addPart("vcode", cbu);

			post.setEntity(reqEntity);

			HttpResponse response = client.execute(post);   

			HttpEntity resEntity = response.getEntity();

			// With no entity settingsJson stays "", and new JSONObject("") throws, so the method
			// ends in the catch and returns that message.
			if(resEntity!=null) 
			{ 
				settingsJson=EntityUtils.toString(resEntity);

			}

			File sDir=context.getFileStreamPath("setting");
			if(!sDir.exists())
			{
				sDir.mkdirs();
			}

			// getJSONArray and getString throw when a key is missing, so the reply must hold all
			// four keys forms, datasets, extras and tracker.
			JSONObject jobj=new JSONObject(settingsJson);

			JSONArray formsArray=jobj.getJSONArray("forms");
			
			JSONArray dsArray=jobj.getJSONArray("datasets");

			String extras=jobj.getString("extras");
			
			String trackTime=jobj.getString("tracker");
			// An empty tracker value keeps whatever tracker value was stored before.
			if(trackTime.length()>0)
			{
				Editor trackEditor=sharedPrefs.edit();
				trackEditor.putString("tracker", trackTime);
		        trackEditor.commit();
			}

			String name="";
			
			String ftype="";

			for(int i=0;i<formsArray.length();i++)
			{
				name=formsArray.getJSONObject(i).getString("Name");
				ftype=formsArray.getJSONObject(i).getString("FType");
				final File formsDir=context.getFileStreamPath("forms");
				// A name that resolves outside the forms folder is skipped entirely: not
				// downloaded, not listed and not struck from oldFormsList. For example
				// "../setting/x" becomes <files>/setting/x.htm, which fails the check.
				if(!isInsideFolder(formsDir, new File(formsDir, name+".htm")))
				{
					continue;
				}
				final String res=name+".htm";
				if(oldFormsList.contains(res))
				{
					oldFormsList.remove(res);
				}	
				
				// FType "1" puts the form in frforms.txt, FType "2" stores ftype "woform"; every
				// other value is only downloaded.
				if(ftype.equalsIgnoreCase("1"))
				{
					aList.add(name);
				}
				else if(ftype.equalsIgnoreCase("2"))
				{
					Editor editor=sharedPrefs.edit();
			        editor.putString("ftype", "woform");
			        editor.commit();  
				}

				final File folder=context.getFileStreamPath("forms");

				if(!folder.exists())
				{
					folder.mkdirs();
				}

				final  String postURL=MAIN_URL+"/forms?dd="+dateFormat.format(dd)+"&item="+URLEncoder.encode(name, "UTF-8");

				// The form is written as <forms>/<name>.htm, replacing any earlier copy.
				final String pathToSave=folder.getAbsolutePath()+"/"+name+".htm";

				// webRequest rethrows on failure, which leaves this loop and skips the datasets,
				// extras, list writing and cleanup steps.
				webRequest(postURL, name, user, pass, account, imei, pathToSave, "forms",context);

			}	

			for(int k=0;k<dsArray.length();k++)
			{
				final String datasetName=dsArray.getJSONObject(k).getString("Name");
				
				try
				{
					// The dataset's existing table is dropped before the download; a failure of
					// the drop is printed and ignored so the download still runs.
					BizDbAdapter bDb=new BizDbAdapter(context);
					bDb.open();
					try
					{
						bDb.dropCustomtables(datasetName);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					bDb.close();
					
					final  String postURL=MAIN_URL+"/datasets?dd="+dateFormat.format(dd)+"&item="+URLEncoder.encode(datasetName, "UTF-8");
					
					webRequest(postURL, datasetName, user, pass, account, imei, "", "datasets",context);
				}
				catch(Exception ex)
				{
					throw ex;
				}
			}
			
			// "NA" means no extras bundle; any other value goes into the item parameter without
			// URL encoding, unlike form and dataset names.
			if(!extras.equalsIgnoreCase("NA"))
			{
				// The bundle is downloaded to the cache folder as jss.zip, so an older copy is
				// removed first.
				final File file = new File(context.getCacheDir(), "jss.zip");
				if(file.exists())
					file.delete();
				
				final  String postURL=MAIN_URL+"/extras?dd="+dateFormat.format(dd)+"&item="+extras;
				
				webRequest(postURL, "support files", user, pass, account, imei, file.getAbsolutePath(), "extras",context);
				
				 String zipFile=file.getAbsolutePath();
				
				final File dir=context.getFileStreamPath("forms");
				final File extrasDir=new File(dir, "extras");
				if(!extrasDir.exists())
				{
					extrasDir.mkdirs();
				}
				final String unzipLocation=extrasDir.getAbsolutePath()+"/";
				
				File mDirMain = new File(unzipLocation);
				
				// Only direct children of the extras folder are deleted before unzipping;
				// File.delete does not remove a folder that still holds files.
				if(mDirMain.exists())
				{
					String[] names= mDirMain.list();
					for(String str: names)
					{
					    new File(mDirMain, str).delete();
					}
				}
				
				ZipClass zipClass=new ZipClass(zipFile, unzipLocation);
				zipClass.unzip();
				
				file.delete();
				
			}
			

			// frforms.txt is rewritten with one FType "1" form name per line; when there are none
			// the file is deleted instead.
			if(aList.size()>0)
			{
				File fFile=new File(sDir,"frforms.txt"); 
				BufferedWriter bw = new BufferedWriter(new FileWriter(fFile,false));

				for(String formName:aList)
				{ 
					bw.write(formName);
					bw.newLine();
				}
				bw.close();

			}
			else
			{
				new File(sDir,"frforms.txt").delete();
			}

			// Deletes the form files the server no longer listed in this reply.
			if(oldFormsList.size()>0)
			{
				for(String str:oldFormsList)
				{
					new File(oDir, str).delete();
				}
			}	

			// Reached only after every download, parse and unzip above has succeeded.
			retval="Forms downloaded.";

			Editor editor=sharedPrefs.edit();
	        editor.putBoolean("formsloaded", true); 
	        editor.commit();	       

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			retval=ex.getMessage();
		}

		return retval;

	}


	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
	 * stops a sibling such as "forms2/a.htm" from passing as inside "forms".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String base=folder.getCanonicalPath()+File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Sends the same four credential parts to postURL and handles the reply by mAction: "forms"
	 * writes it as text to pathToSave, "datasets" streams it into ParserDSTableView under fname,
	 * "extras" copies the raw bytes to pathToSave. Any other action sends the request and ignores
	 * the reply. The returned string is always empty; failures reach callers only as exceptions.
	 */
	private static String webRequest(String postURL,final String fname,String user,String pass,String account,String imei,String pathToSave,String mAction,Context context) throws Exception
	{
		String retval="";

		try
		{
			HttpClient client = getNewHttpClient(); 

			HttpPost post = new HttpPost(postURL);  
			MultipartEntity reqEntity = new MultipartEntity();

			ContentBody cbu = new StringBody(user);
			reqEntity.addPart("uname", cbu);

			cbu = new StringBody(pass); 
			reqEntity.addPart("pword", cbu); 

			cbu = new StringBody(account);
			reqEntity.addPart("acc", cbu); 

			cbu = new StringBody(imei);
			reqEntity.addPart("imei", cbu);

			post.setEntity(reqEntity);

			HttpResponse response = client.execute(post);   

			HttpEntity resEntity = response.getEntity();

			if(mAction.equalsIgnoreCase("forms"))
			{ 
				String resString="";

				// A missing entity still creates or empties the file at pathToSave.
				if(resEntity!=null) 
				{ 
					resString=EntityUtils.toString(resEntity);

				}


				File outFile= new File(pathToSave);
				FileOutputStream fos=new FileOutputStream(outFile, false);
				// The writer uses the platform default charset.
				OutputStreamWriter osw=new OutputStreamWriter(fos);
				osw.write(resString);
				osw.flush();
				osw.close();
				fos.flush(); 
				fos.close();
			}
			else if(mAction.equalsIgnoreCase("datasets"))
			{
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xmlReader = sp.getXMLReader();
				// Do not resolve external entities from the downloaded dataset
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// The parser gets the dataset name, so the XML is tied to the table dropped just
				// before this call.
				ParserDSTableView dsp=new ParserDSTableView(context, fname);
				xmlReader.setContentHandler(dsp);

				if (resEntity != null) 
				{

					InputSource source = new InputSource(resEntity.getContent());
					xmlReader.parse(source);
				}

			}
			else if(mAction.equalsIgnoreCase("extras"))
			{
				// The whole reply is held in memory, then copied in 4 KB chunks; a null entity
				// makes toByteArray throw, which is rethrown below.
				InputStream is = new ByteArrayInputStream(EntityUtils.toByteArray(resEntity));
				int read = 0;
				byte[] buf = new byte[1024*4];
				
				FileOutputStream out = new FileOutputStream(new File(pathToSave));
				while ((read = is.read(buf)) != -1) 
				{
					out.write(buf,0,read);
				}
				is.close();
				out.flush();
				out.close();

			}

		}

		catch(Exception ex)
		{
			ex.printStackTrace();
			// Rethrown after printing so reloadSetting stops at the first failed download.
			throw ex;
		}
		return retval;

	}

	/**
	 * Runs its network calls on the calling thread, in two phases. First, if any string errors
	 * exist or feedback is non-empty, all errtxt rows are joined with newlines and sent as type
	 * "newlog"; a "success" reply deletes every string error. Then each queued file name found in
	 * "bfiles" is uploaded as type "filelog", and only a "success" reply deletes that row. Queued
	 * names whose file is missing keep their rows. An exception stops the remaining uploads; the
	 * finally block still closes both cursors and the database.
	 */
	public static void sendLog(Context context,String uname,String pword,String account,String imei,String feedback)
	{
		HttpClient client = getNewHttpClient();
		final  String postUrl=UtilityShared.MAIN_URL+"/logsync";
		BizDbAdapter db=new BizDbAdapter(context);

		Cursor cursor=null;
		Cursor fileCursor=null;

		try
		{

			StringBuilder sb=new StringBuilder();
			db.open();
			cursor=db.getAllStringErrors();
			// With no error rows and feedback "", the first post is skipped.
			if(cursor.getCount()>0 || feedback.length()>0)
			{
				cursor.moveToFirst();

				for(int i=0;i<cursor.getCount();i++)
				{
					cursor.moveToPosition(i);
					sb.append(cursor.getString(cursor.getColumnIndexOrThrow("errtxt")));
					sb.append("\n");
				}

				HttpPost post = new HttpPost(postUrl);
				MultipartEntity mEntity = new MultipartEntity();  
				ContentBody cbu = new StringBody(sb.toString());
				mEntity.addPart("data", cbu);                 	
				cbu = new StringBody("newlog");
				mEntity.addPart("type", cbu);  
				cbu = new StringBody(uname);
				mEntity.addPart("uname", cbu); 
				cbu = new StringBody(account);
				mEntity.addPart("acc", cbu); 
				cbu = new StringBody(feedback);
				mEntity.addPart("feedback",cbu);

				post.setEntity(mEntity);              
				HttpResponse response = client.execute(post);
				HttpEntity resEntity = response.getEntity();

				if (resEntity != null) 
				{ 
					String r=EntityUtils.toString(resEntity);
					if(r.startsWith("success"))
					{
						db.deleteStringErrors();
					}
				}

			}

			fileCursor=db.getAllFileErrors();
			fileCursor.moveToFirst();
			String filename;
			FileBody bin;

			for(int i=0;i<fileCursor.getCount();i++)
			{
				fileCursor.moveToPosition(i);
				filename=fileCursor.getString(fileCursor.getColumnIndexOrThrow("errtxt"));

				File dir=context.getFileStreamPath("bfiles");

				if(dir.exists())
				{
					File erFIle=new File(dir,filename);

					if(erFIle.exists())
					{
						HttpPost post = new HttpPost(postUrl);
						bin = new FileBody(erFIle);
						MultipartEntity reqEntity = new MultipartEntity();
						// The file part is named after the file itself.
						reqEntity.addPart(filename, bin);

						ContentBody cbu = new StringBody(uname);
						reqEntity.addPart("uname", cbu);

						cbu = new StringBody(pword);
						reqEntity.addPart("pword", cbu);
						
						cbu = new StringBody(account);
						reqEntity.addPart("acc", cbu);

						cbu = new StringBody("filelog");
						reqEntity.addPart("type", cbu);

						cbu = new StringBody(imei);
						reqEntity.addPart("imei", cbu);
						post.setEntity(reqEntity);

						HttpResponse response = client.execute(post);

						HttpEntity resEntity = response.getEntity();

						if (resEntity != null) 
						{ 
							
							String r=EntityUtils.toString(resEntity);
							
							if(r.startsWith("success"))
							{
								db.deleteFileErrors(filename);
							}

						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(cursor!=null)
			{
				cursor.close();
			}

			if(fileCursor!=null)
			{
				fileCursor.close();
			}

			db.close();

		}

	}

	/**
	 * Deletes the files in "bfiles", each entry of the forms folder, settings/userlist and
	 * setting/frforms.txt, then drops database tables. Folder deletes only succeed once a folder
	 * is empty. Preferences are not touched.
	 */
	public static void remoteWipe(Context context)
	{

		File dir=context.getFileStreamPath("bfiles");
		String[] children = dir.list();
		// list() gives null for a folder that was never made
		for (int i = 0; children != null && i < children.length; i++) 
		{
			new File(dir, children[i]).delete();
		}
		dir.delete();

		File formsDir=context.getFileStreamPath("forms");
		String[] formNames = formsDir.list();
		for (int k = 0; formNames != null && k < formNames.length; k++) 
		{
			File formFile=new File(formsDir, formNames[k]);
			new File(formFile, "form.xml").delete();
			SettingActivity.deleteDir(formFile);
		}
		formsDir.delete();

		File dirSettings=context.getFileStreamPath("settings");
		new File(dirSettings, "userlist").delete(); 
		dirSettings.delete();

		File dirSetting=context.getFileStreamPath("setting");
		new File(dirSetting, "frforms.txt").delete();
		dirSetting.delete();
		
		BizDbAdapter mDbHelper=new BizDbAdapter(context);
		mDbHelper.open();

		Cursor cursor=mDbHelper.fetchTableNames();

		while (cursor.moveToNext())
		{
			// The check is a substring test, so "sqlite_sequence" is kept, and so is any user
			// table whose name contains "sql".
			String tname=cursor.getString(cursor.getColumnIndexOrThrow("name"));
			
			// Keep SQLite and Android system tables
			if((!tname.contains("sql")) && (!tname.contains("android_metadata")))
			mDbHelper.dropCustomtables(tname);
			
		}	
		
		cursor.close();
		mDbHelper.close();

	}


	/**
	 * True only when an active network exists and reports connected; the server itself is not
	 * contacted.
	 */
	public static boolean isNetworkPresent(Context context)
	{
		ConnectivityManager connectivtyMangaer=(ConnectivityManager)
		context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo nInfo=connectivtyMangaer.getActiveNetworkInfo();

		boolean isNetwork=false;

		if(nInfo!=null && nInfo.isConnected())
		{
			isNetwork=true;
		}
		
		return isNetwork;
	}


	/**
	 * Builds a new client on each call: HTTP/1.1, UTF-8 content charset, plain sockets on port 80
	 * and BizSSLSocketFactory over a freshly loaded empty key store on port 443, behind a
	 * thread-safe connection manager. Any exception during setup falls back to a DefaultHttpClient
	 * with default settings.
	 */
	public static HttpClient getNewHttpClient() 
	{
		DefaultHttpClient client=null;
		try 
		{
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new BizSSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

		
			client=new DefaultHttpClient(ccm, params);
		} 
		catch (Exception e) 
		{
			client=new DefaultHttpClient();
		}

		return client;
	}


	/**
	 * True only for MEDIA_MOUNTED; storage mounted read-only reports MEDIA_MOUNTED_READ_ONLY and
	 * gives false.
	 */
	public static boolean sdCardMounted()
	{ 
		boolean isMounted=false; 
		String state = Environment.getExternalStorageState(); 
		if (Environment.MEDIA_MOUNTED.equals(state))
		{ 
			isMounted=true; 
		} 
		return isMounted; 
	}


	/**
	 * Returns null when "bizuser" is missing or empty, so callers must check. Otherwise the other
	 * three fields default to "" when their keys are missing.
	 */
	public static BizCredentials getUserCredentials(Context context)
	{
		BizCredentials bizCred=new BizCredentials();
		
		SharedPreferences sharedPrefs=context.getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE);
		String uname=sharedPrefs.getString("bizuser", "");
		if(uname.length()>0)
		{
			bizCred.username=sharedPrefs.getString("bizuser", "");
			bizCred.password=sharedPrefs.getString("bizpass", "");
			bizCred.account=sharedPrefs.getString("account", "");	
			bizCred.imei=sharedPrefs.getString("imei", "");
		}
		else
		{
			bizCred=null;
		}
		return bizCred;
	}

	/**
	 * commit writes synchronously, so the three keys are gone when this returns.
	 */
	public static void clearTempPrefs(Context ctx)
	{
		SharedPreferences sharedPrefs=ctx.getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE);
		Editor editor=sharedPrefs.edit();
	    editor.remove("temp_form");
	    editor.remove("temp_data");
	    editor.remove("temp_cid");
	    editor.commit();
	}
}
