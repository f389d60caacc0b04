/*
 * Runs a background upload of queued pictures to a sync server, sending each file in chunks of at
 * most 51200 bytes and resuming from the byte count stored in the database. onStartCommand loads
 * the credentials and starts a worker thread that runs uploadData. uploadData walks the ready rows
 * and calls sendImage for each chunk, which posts one multipart request through the shared client
 * and post fields. After each acknowledged chunk the stored offset is updated, and finished rows
 * are deleted. The thread reports the remaining count to sHandler, which stops the service, may
 * cancel the repeating alarm, and broadcasts completion.
 */
package com.zalsatix.odisha.mina;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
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
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class BizService extends Service {
	
	/**
	 * One Intent is built in onCreate and reused for every broadcast, so an extra such as
	 * "progress" stays on it until it is overwritten.
	 */
	public static final String BROADCAST_ACTION = "com.zalsatix.fieldreporter"; 
	/**
	 * Static, so the guard holds across service instances; it is set in onStartCommand and cleared
	 * by sHandler or onDestroy.
	 */
	public static boolean servicerunning = false;
	HttpClient client;
	HttpPost post;
	private String uname;
	private String pword;
	private String account;
	private String imei;
	/**
	 * End offset of the previous chunk of the current file; while it is 0, sendImage labels the
	 * next chunk "first".
	 */
	private long firByt = 0;
	private Intent broadcastIntent;
	private Calendar cal;
	private SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.getDefault());
	/**
	 * Kept so that sHandler can rebuild the same PendingIntent and cancel the alarm that started
	 * this service.
	 */
	private Intent previousIntent;
	
	public BizService() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public void onCreate() {
            super.onCreate();
            broadcastIntent = new Intent(BROADCAST_ACTION);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// Repeated start commands must not run several uploads in parallel
    	if(servicerunning == false) {
    		servicerunning = true;
    		// Credentials are copied into fields here, before the thread starts, because sendImage
    		// reads them for every request.
    		previousIntent = intent;
    		BizCredentials bizCred = UtilityShared.getUserCredentials(BizService.this);
    		uname = bizCred.username;
    		pword = bizCred.password;
    		account = bizCred.account;
    		imei = bizCred.imei;
    		// Network and database work runs off the main thread, and the result goes back to the
    		// main looper through sHandler.
    		new Thread() {
            	@Override
                public void run() {
          	    	// pCount is the number of rows still not fully uploaded, so 0 means the queue
          	    	// is empty and no retry alarm is needed.
          	    	int pCount = uploadData();
          	    	if(pCount <= 0) {
          	    		sHandler.sendEmptyMessage(0);
          	    	} else {
          	    		sHandler.sendEmptyMessage(1);
          	    	}
            	}
            }.start(); 
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Returns the number of queued rows left unfinished; it starts from the row count and is
	 * decremented once per completed picture.
	 */
	private int uploadData() {
		int picCount = 0;
	    client = getNewHttpClient();
	    
	    Date dd = new Date();
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssS",Locale.getDefault());
	    // The timestamp query parameter gives each run a distinct URL; one HttpPost is reused for
	    // every chunk of the run.
	    String postURL = "https://uploads.example/sync/isync?dd="+dateFormat.format(dd);
	    post = new HttpPost(postURL);
        try {
        	BizDbAdapter mDbHelper = new BizDbAdapter(BizService.this);
        	mDbHelper.open();
        	Cursor cursor = mDbHelper.fetchAllReadyData();
        	picCount = cursor.getCount();
        	// Only the count at the start of the run is published; it is not updated as pictures
        	// complete.
        	UtilityShared.pendingPicCount = picCount;
        	while (cursor.moveToNext()) {
        		try
        		{
	        		String rid = cursor.getString(cursor.getColumnIndexOrThrow("rid"));
	        		String imgname = cursor.getString(cursor.getColumnIndexOrThrow("imgname"));
	        		long sid = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		    		String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
	        		long sentBytes = cursor.getLong(cursor.getColumnIndexOrThrow("bytesent"));
		    		// The count is taken before this row is deleted, so a value of 1 or less means
		    		// this is the last picture of the report and the report can be marked sent.
		    		int numpending = mDbHelper.countReadyData(rid);
		    		
		    		File iFile = new File(imgname);
		    		if (!iFile.exists()) {
		    			// File is gone: report it to the server with the "missing" token
		    			byte[] buffer = new byte[2048];
		    			
		    			// Reset the stored byte count
		    			mDbHelper.updateReadyData(sid, 0);
		    			sentBytes = 0;
		    			// The zero-filled buffer goes out with the "missing" token; the row is
		    			// deleted only if the server answers success, otherwise it is tried again
		    			// on a later run.
		    			if(sendImage(rid, imgname, numpending, buffer, buffer.length, sentBytes, buffer.length, "missing")) {
		    					mDbHelper.deleteReadyData(sid);
			        			picCount--;
				        		if(numpending <= 1) {
				        			mDbHelper.updateReportStatus(filename,"sent"); 
				     			    broadcastIntent.putExtra("type","fill");
				     			    broadcastIntent.putExtra("utype","update");
				        			sendBroadcast(broadcastIntent);
				        		} else {
			     			    broadcastIntent.putExtra("type","nofill");
			     			    broadcastIntent.putExtra("utype","update");
				        			sendBroadcast(broadcastIntent);
				        		}
		    			}
		    			
		    		} else {
		        		FileInputStream fis = new FileInputStream(iFile); 
		        		long totalBytes = iFile.length();
		        		
		        		// Bytes already acknowledged in an earlier run are skipped, and firByt is
		        		// set to the resume point, so a resumed file does not get a "first" label.
		        		fis.skip(sentBytes);
		        		firByt = sentBytes;
		        		byte[] buffer;
		        		// Less than 51200 bytes left is sent as one chunk of exactly what is left,
		        		// also when a partly sent picture resumes.
		        		if((totalBytes-sentBytes) < 51200) {
		        			buffer = new byte[(int)(totalBytes-sentBytes)];
		        		} else {
		        			buffer = new byte[51200];
		        		}
		        		
		        		// Read file chunks and upload at a time
		        		while (fis.read(buffer) > 0) {	
			        			// The full buffer length is counted as sent, not the read result.
			        			// For example, with a 120000-byte file the chunks end at 51200,
			        			// 102400 and then 120000, using a final 17600-byte buffer.
			        			long bSize = buffer.length;
			        			sentBytes = sentBytes+bSize;
			        			// The offset is saved only after the server acknowledges the
			        			// chunk, so the next run resumes there; a failed chunk ends this
			        			// file's loop with the offset unchanged.
			        			if(sendImage(rid, imgname, numpending, buffer, bSize, sentBytes, totalBytes, "")) {
			        				mDbHelper.updateReadyData(sid, sentBytes);
		        						if (sentBytes >= totalBytes) {
		        	        				mDbHelper.deleteReadyData(sid);
				        					picCount--;
		        							if(numpending <= 1) {
		        		        				mDbHelper.updateReportStatus(filename,"sent");
		        		     			    broadcastIntent.putExtra("type","fill");
		        		     			    broadcastIntent.putExtra("utype","update");
		        		        				sendBroadcast(broadcastIntent);
		        		        			} else {
		        		     			    broadcastIntent.putExtra("type","nofill");
		        		     			    broadcastIntent.putExtra("utype","update");
		        		        				sendBroadcast(broadcastIntent);
		        		        			}
		        						} else {
		        			        		// The buffer shrinks to exactly what remains, so the
		        			        		// last read fills it and sentBytes lands on
		        			        		// totalBytes.
		        			        		if((totalBytes-sentBytes)<51200) {
		        			        			buffer = new byte[(int)(totalBytes-sentBytes)];
		        			        		}
		        							// For the example above, after the first chunk this is
		        							// 100*51200/120000 = 42.
		        							int progressNum = (int)((100*sentBytes)/totalBytes);
		        		 			        broadcastIntent.putExtra("type","nofill");
		        		 			        broadcastIntent.putExtra("utype","noupdate");
		        		 			        broadcastIntent.putExtra("progress",progressNum);
		        			        		sendBroadcast(broadcastIntent);
		        						}
			        			} else {
			        				// Send failed, stop here
			        				// So that pending data will be sent later
			        				break;
			        			}
		        		}
		        		fis.close();
		    		}
        		} catch (Exception e) {
        			cal = Calendar.getInstance();
        			// A failure on one row is logged and the loop continues with the next row.
        			String log = " { Exception:BizService-uploadData1-"+formatter.format(cal.getTime())+": "+e.getMessage()+" } ";
    				UtilityShared.writeErrors(BizService.this,log);
        		}
        	}
        	cursor.close();
        	mDbHelper.close();
        } catch (Exception e) {
        	cal = Calendar.getInstance();
			String log = " { Exception:BizService-uploadData2-"+formatter.format(cal.getTime())+": "+e.getMessage()+" } ";
			UtilityShared.writeErrors(BizService.this,log);
        }
        
        // Send application log if any
        UtilityShared.sendLog(BizService.this,uname,pword,account,imei,"");
        
        // Rows that failed or were skipped still count here, so the caller knows a retry is
        // needed.
        return picCount;
	}
	
	/**
	 * Posts one chunk with the credentials and position fields. It returns true only when the
	 * response body contains "success"; a null entity, any other body, or an exception gives
	 * false. It must run after uploadData has set client and post.
	 */
	private boolean sendImage(String rid, String imgname, int numpending, byte[] bb, long bSize, long sentByt, long totalByt, String token) {
		boolean retval = false;
		try {
    		MultipartEntity reqEntity = new MultipartEntity();
    		ByteArrayBody bab = new ByteArrayBody(bb,imgname);
    		reqEntity.addPart("filed", bab);
    		reqEntity.addPart("size", new StringBody(Long.toString(bSize)));
    		reqEntity.addPart("rid", new StringBody(rid));
    		reqEntity.addPart("uname", new StringBody(uname));	// username
    		reqEntity.addPart("pword", new StringBody(pword));	// password
    		reqEntity.addPart("EOF", new StringBody(Integer.toString(numpending)));	// number of pictures pending
    		reqEntity.addPart("acc", new StringBody(account));	// account
    		reqEntity.addPart("imei", new StringBody(imei));	// imei
    		ContentBody statusBody;
    		// The status is chosen from the previous end offset: 0 gives "first", reaching
    		// totalByt gives "last", and anything else gives "part". For the 120000-byte example
    		// the labels are first, part, last.
    		if(firByt == 0) {
    			statusBody  = new StringBody("first");
    		} else if(sentByt >= totalByt) {
    			statusBody  = new StringBody("last");
    		} else {
    			statusBody  = new StringBody("part");
    		}
    		// This updates state shared with uploadData, so the label of the next chunk depends on
    		// this call.
    		firByt = sentByt;
    		reqEntity.addPart("bStatus", statusBody);
    		// This is the start of this chunk in the file: 0, 51200 and 102400 in the example
    		// above.
    		reqEntity.addPart("offset", new StringBody(Long.toString(sentByt-bSize)));
    		reqEntity.addPart("token", new StringBody(token));
    		post.setEntity(reqEntity);
    		// Make server call
    		HttpResponse response = client.execute(post);
    		HttpEntity resEntity = response.getEntity();			
    		if(resEntity != null) {
    			String r = EntityUtils.toString(resEntity);
    			if(r.contains("success")) {
    				retval = true;
    			} else {
    				retval = false;
        			cal = Calendar.getInstance();
        			String log = " { Exception:BizService-sendImage-ServerError"+formatter.format(cal.getTime())+": "+r+" } ";
    				UtilityShared.writeErrors(BizService.this,log);
    			}
    		}	
	    } catch (Exception e) {
			retval = false;
			cal = Calendar.getInstance();
			String log = " { Exception:BizService-sendImage-"+formatter.format(cal.getTime())+": "+e.getMessage()+" } ";
			UtilityShared.writeErrors(BizService.this,log);
	    }
		return retval;
	}
	
    /**
     * Builds a client with HTTP/1.1, UTF-8, 120-second connect and read timeouts, and http/https
     * schemes on ports 80 and 443.
     */
    public HttpClient getNewHttpClient() {
  	    DefaultHttpClient client;
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            HttpConnectionParams.setConnectionTimeout(params, 120000);
    		HttpConnectionParams.setSoTimeout(params, 120000);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // A thread-safe connection manager lets the client be used from the worker thread.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            client = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // If setup throws, a default client is used without the custom timeouts.
            client = new DefaultHttpClient();
        }
        return client;       
    }
    
    /**
     * True only when there is an active network and it reports being connected.
     */
    public boolean isNetworkPresent() {
	    boolean isNetwork;
		ConnectivityManager connectivtyMangaer = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = connectivtyMangaer.getActiveNetworkInfo();
		if (nInfo != null && nInfo.isConnected())
	    {
			isNetwork = true;
	    }
	    else
	    {
	    	isNetwork = false;
	    }
		return isNetwork;
    }
    
    // Stops the service once the upload thread is done and notifies listeners
    private Handler sHandler = new Handler(new Handler.Callback() { 
    	@Override 
        public boolean handleMessage(Message msg) { 
            switch(msg.what){ 
            	case 0 : 
            		// The PendingIntent matches the alarm's request code 8 and intent, so cancel
            		// removes the repeating trigger once nothing is left to send.
            		PendingIntent pendingIntent = PendingIntent.getService(BizService.this, 8, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            		alarmManager.cancel(pendingIntent);
            		servicerunning = false;
            		stopSelf();
       		        broadcastIntent.putExtra("picCount","0");
                    broadcastIntent.putExtra("type","no");
             		sendBroadcast(broadcastIntent);
            		break; 
            	// Work remains, so the alarm is left in place to start a later retry.
            	case 1 : 
            		servicerunning = false;
            		stopSelf();
                    broadcastIntent.putExtra("picCount","0");
                    broadcastIntent.putExtra("type","no");
             		sendBroadcast(broadcastIntent);
             		break;
            } 
            return true; 
        } 
    }); 

	@Override
	public void onDestroy() {
		// Clears the guard so that a later start command can begin a new upload.
		servicerunning = false;
		super.onDestroy();
	}
	
}
