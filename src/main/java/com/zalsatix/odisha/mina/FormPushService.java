/*
 * Fetches assigned forms from the server on a background thread, stores each assignment as a local
 * file with a report row, then confirms receipt to the server. onStartCommand copies the
 * credentials from the intent into fields that the worker thread reads later: writeToFile uses
 * uname, and sendConfirmationToServer uses all three. The reply must begin with "success" to be
 * stored, and the confirmation is posted only if writeToFile reports success. Whatever the fetch
 * returned, the thread ends by sending message 1 to mHandler, which broadcasts and stops the
 * service.
 */
package com.zalsatix.odisha.mina;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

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
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FormPushService extends Service {

	public static final String BROADCAST_ACTION ="com.zalsatix.fieldreporter";
	/**
	 * Created in onCreate and reused for every broadcast, so the handler must not run before
	 * onCreate.
	 */
	private Intent broadcastIntent;
	private String uname,acc,pass;
	
	// Notifies listeners once the download has finished and stops the service
	private Handler mHandler=new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			
			switch(msg.what)
			{
			case 1: broadcastIntent.putExtra("type", "fill");
					sendBroadcast(broadcastIntent);
					stopSelf();
					break;
			}
			return true;
		}
	});
	
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	
	@Override
	public void onCreate() {
		
		broadcastIntent=new Intent(BROADCAST_ACTION);
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		
		// a restart by the system after the process was killed brings no intent
		if(intent==null)
		{
			stopSelf();
			return START_NOT_STICKY;
		}
		uname=intent.getStringExtra("uname");
		acc=intent.getStringExtra("acc");
		pass=intent.getStringExtra("pword");
		
		// Network and file work run off the main thread; the handler was built on the main thread,
		// so its callback runs there.
		Thread t=new Thread()
		{
			@Override
			public void run() {
				
				// getAssignmentData returns "error" rather than null on failure, so startsWith is
				// always safe to call.
				String pushedData=getAssignmentData(uname, pass, acc);
				if(pushedData.startsWith("success"))
				{
					// response format: success;<uid>;<json data>, the data may hold ";" too
					String[] data=pushedData.split(";", 3);

					// For a reply "success;42;{...}" this writes "{...}" and then confirms uid
					// "42".
					boolean written=writeToFile("assign", data[2]);
					if(written)
					{
						sendConfirmationToServer(data[1]);
					}
				}
				// Sent whether the fetch failed or succeeded.
				mHandler.sendEmptyMessage(1);
			}
		};
		t.start();
		return super.onStartCommand(intent, flags, startId);
	}
	
	

	/**
	 * Posts a multipart request with mode "m1" and the user name suffixed with ",3". Returns the
	 * whole body only when it begins with "success"; a missing entity, any other body or any
	 * exception gives "error".
	 */
	private String getAssignmentData(String uname,String pass,String acc)
	{
		String retval="error";
		try
				{
			HttpClient httpclient =  getNewHttpClient();
			
			String postURL = "https://forms.server.example/mobile/getwo";
			HttpPost post = new HttpPost(postURL);
			
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("uname", new StringBody(uname+",3"));
			reqEntity.addPart("pword", new StringBody(pass));
			reqEntity.addPart("acc", new StringBody(acc));
			reqEntity.addPart("mode", new StringBody("m1"));
			post.setEntity(reqEntity);
			HttpResponse res=httpclient.execute(post);
			HttpEntity resEntity=res.getEntity();
			
			if(resEntity!=null)
			{
				String r=EntityUtils.toString(resEntity);
				if(r.startsWith("success"))
				{
					retval=r;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return retval;
	}
	
	/**
	 * Parses data, wraps each element of its "data" array with a header and empty img and sign
	 * arrays, writes each to its own file in "bfiles", and adds a report row with the given
	 * status. Returns true only when at least one entry was written and none failed; an empty
	 * array leaves it false, so no confirmation is sent. On any exception, the files and rows
	 * already recorded in fList are removed and false is returned.
	 */
	private boolean writeToFile(String status,String data) 
	{
		boolean retval=false;
		List<String> fList=new ArrayList<String>();
		
		File dirs=getFileStreamPath("bfiles");
		try
		{
		
		if (!dirs.exists())
		{
			dirs.mkdirs();
		}
		JSONObject jobj=new JSONObject(data);
		JSONArray dataArr=jobj.getJSONArray("data");
		
		for(int i=0;i<dataArr.length();i++)
		{
			JSONObject headerObj=new JSONObject();
			JSONObject mdataObj=dataArr.getJSONObject(i);
			JSONArray imgArray=new JSONArray();
			JSONArray signArray=new JSONArray();
			
			Calendar cal = Calendar.getInstance();
			int mYear = cal.get(Calendar.YEAR);
			int mMonth = cal.get(Calendar.MONTH);
			int mDay = cal.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH counts from 0, hence the +1; there is no zero padding, so day 5 of
			// month index 2 gives "5/3/<year>".
			StringBuilder calSb = new StringBuilder().append(mDay)
					.append("/").append(mMonth + 1).append("/").append(mYear);
			
			// fuser comes from the intent's user name, while facc comes from the stored
			// credentials.
			BizCredentials bizcred=UtilityShared.getUserCredentials(getApplicationContext());
			
			// A missing "form" or "identifier" key throws here and rolls back the whole batch.
			String fname=mdataObj.getString("form");
			String identifier=mdataObj.getString("identifier");
			
			headerObj.put("did", "00");
			headerObj.put("ftype", "assign");
			headerObj.put("fdate", calSb.toString());
			headerObj.put("fuser", uname);
			headerObj.put("facc",bizcred.account);
			headerObj.put("form", fname);
			headerObj.put("identifier", identifier);
			
			headerObj.put("version", "11");
			JSONObject mainObj=new JSONObject();
			mainObj.put("header", headerObj);
			mainObj.put("mdata", mdataObj);
			mainObj.put("img", imgArray);
			mainObj.put("sign", signArray);
			
			String jsonDataStr = mainObj.toString();
			FileOutputStream os=null; 
			OutputStreamWriter osw=null;
			// the index keeps the names of assignments written in the same millisecond apart
			String filename="Data"+System.currentTimeMillis()+i+".xml"; 
			File outFile = new File(dirs,filename);
			
			os = new FileOutputStream(outFile);
			osw = new OutputStreamWriter(os);
			osw.write(jsonDataStr); 
			osw.flush(); 
			osw.close();
			os.flush(); 
			os.close();
			
			retval = true;
			// A name is added only after its file is closed, so the rollback deletes only
			// completed files.
			fList.add(filename);
			
			BizDbAdapter db=new BizDbAdapter(this);
			db.open();
			db.insertReport(status, fname, identifier,filename, calSb.toString(), "", "");
			db.close();
			
		}
		}
		catch(Exception e)
		{
			
			// The error is logged with a dd/MM/yyyy HH:mm timestamp before the rollback.
			retval = false;
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat formatter = new SimpleDateFormat(
					"dd/MM/yyyy HH:mm", Locale.getDefault());
			String log = " { Exception:ReportsHome-onCreate-"
					+ formatter.format(cal.getTime()) + ": " + e.getMessage()
					+ " } ";
			UtilityShared.writeErrors(this, log);

			// remove the files written before the failure, and their report rows
			BizDbAdapter db=new BizDbAdapter(this);
			db.open();
			for (String filename : fList) 
			{
				File file = new File(dirs, filename);
				if (file.exists()) 
					file.delete();
				db.deleteReports(filename);
				}
			db.close();

			}
		
			return retval;
		}
		
	
	
	/**
	 * Posts the uid with mode "m2", sending the plain user name without the ",3" suffix. Failures
	 * are only printed, so the stored files stay in place even if the server never hears of them.
	 */
	private void sendConfirmationToServer(String uid)
	{
		try
				{
			HttpClient httpclient =  getNewHttpClient();
			
			String postURL = "https://forms.server.example/mobile/getwo";
			HttpPost post = new HttpPost(postURL);
			
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("uname", new StringBody(uname));
			reqEntity.addPart("pword", new StringBody(pass));
			reqEntity.addPart("acc", new StringBody(acc));
			reqEntity.addPart("uid", new StringBody(uid));
			reqEntity.addPart("mode", new StringBody("m2"));
			
			post.setEntity(reqEntity);
			HttpResponse res=httpclient.execute(post);
			HttpEntity resEntity=res.getEntity();
			
			if(resEntity!=null)
			{
				// the response content is read but not used
				EntityUtils.toString(resEntity);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds an HTTP/1.1 client with a UTF-8 content charset and a thread-safe connection manager
	 * for http on port 80 and https on port 443. If that setup throws, a default client is
	 * returned instead, so the result is never null.
	 */
	public HttpClient getNewHttpClient() {
		DefaultHttpClient ret;
	    try {
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
	        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "UTF-8");

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));

	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	        
	        ret=new DefaultHttpClient(ccm, params);

	    } catch (Exception e) {
	        ret=new DefaultHttpClient();
	    }
	    
	    return ret;
	}
	
}
