/*
 * Handles cloud-messaging intents on the IntentService worker thread, under a partial wake lock.
 * runIntentInService creates the shared lock once, acquires it and redirects the intent here;
 * onHandleIntent dispatches on the action and releases the lock in finally, even when handling
 * throws. Registration stores the id in the "zalsatixPrefs" preferences and sends it to the server
 * once the user is registered. A received message carries a JSON payload whose msubject selects a
 * control command (update, loadforms, log or remotewipe); any other subject is saved as a message,
 * broadcast and shown as a notification.
 */
package com.zalsatix.odisha.mina;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONObject;

public class GcmIntentService extends IntentService {

	/**
	 * The class object guards the lazy creation of the wake lock.
	 */
	private static final Object LOCK = GcmIntentService.class;
	private static PowerManager.WakeLock sWakeLock;
	public static final int NOTIFICATION_ID = 3456;
	
	public GcmIntentService() {
		// "name" only names the IntentService worker thread.
		super("name");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		try
		{
			String action = intent.getAction();
			if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
				handleRegistration(intent);
			} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
				handleMessage(intent);
			}
		}
		finally {
			synchronized (LOCK) {
				sWakeLock.release();
			}
		}
	}

	/**
	 * acquire runs outside the lock. Wake locks are reference counted by default, so several
	 * queued intents each hold one count until their own release.
	 */
	static void runIntentInService(Context context, Intent intent) {
		synchronized (LOCK) {
			if (sWakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my_wakelock");
			}
		}
		sWakeLock.acquire();
		// Retargets the intent to this service, whatever component it named before.
		intent.setClassName(context, GcmIntentService.class.getName());
		context.startService(intent);
		
	}

	private void handleRegistration(Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");

		if (registrationId != null) {
			SharedPreferences sharedPrefs = getSharedPreferences(
					"zalsatixPrefs", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString("gcmId", registrationId);
			editor.commit();

			if(UtilityShared.isRegistered)
			{
				UtilityShared.sendGcmIdToServer(this,registrationId);
			}
		}

	}

	private void handleMessage(Intent intent) {

		String payload=intent.getStringExtra("payload");
		BizDbAdapter dbAdapter=new BizDbAdapter(this);
		
		try
		{
			dbAdapter.open();
			// A parse failure or any missing key of the four below is caught at the end, and the
			// message is dropped; control subjects need all four keys too.
			JSONObject jObject=new JSONObject(payload);
			JSONObject dataObject=jObject.getJSONObject("data");
			String mdate=dataObject.getString("mdate");
			String msender=dataObject.getString("msender");
			String msubject=dataObject.getString("msubject");
			
			String mdata=dataObject.getString("mdata");
			
			if(msubject.equalsIgnoreCase("update"))
			{
				SharedPreferences pref=getSharedPreferences("zalsatixPrefs",MODE_PRIVATE);
				
				SharedPreferences.Editor editor=pref.edit();
				// A non-numeric mdata throws, which is caught below and leaves the stored version
				// unchanged.
				int version=Integer.parseInt(mdata);
						
				editor.putInt("version",version);
				editor.commit();
			}
			else if(msubject.equalsIgnoreCase("loadforms"))
			{
				try
				{
					String uname = "";
			        String pass = "";
			        String acc = "";
					String imei=((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
					File fdir=getFileStreamPath("settings");
					File userList=new File(fdir,"userlist");
					
					if(userList.exists())
					{
					FileReader fr=new FileReader(userList);
					BufferedReader bf=new BufferedReader(fr);
					String line;
					// the last line of the user list holds the current credentials
					while((line=bf.readLine())!=null)
					{
						// A line with fewer than three comma-separated fields throws here, and the
						// settings are not reloaded.
						String[] fields=line.split(",");
						uname=fields[0];
						pass=fields[1];
						acc=fields[2];
					}
					bf.close();
					fr.close();
					
					// Runs only if the user list exists; an empty file passes empty strings.
					UtilityShared.reloadSetting(this, uname, pass, acc, imei);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else if(msubject.equalsIgnoreCase("log"))
			{
				try
				{
					String uname = "";
			        String pass = "";
			        String acc = "";
					String imei=((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
					File fdir=getFileStreamPath("settings");
					File userList=new File(fdir,"userlist");
					
					if(userList.exists())
					{
					FileReader fr=new FileReader(userList);
					BufferedReader bf=new BufferedReader(fr);
					String line;
					// As with loadforms, the last line wins.
					while((line=bf.readLine())!=null)
					{
						String[] fields=line.split(",");
						uname=fields[0];
						pass=fields[1];
						acc=fields[2];
					}
					bf.close();
					fr.close();
					
					UtilityShared.sendLog(this,uname,pass,acc,imei,"");
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else if(msubject.equalsIgnoreCase("remotewipe"))
			{
				UtilityShared.remoteWipe(this);
			}
			else
			{
				// Only ordinary messages are stored; the control subjects above leave no record.
				dbAdapter.insertMessages(mdate, msubject, msender, mdata);
				dbAdapter.close();
				
				// The broadcast carries no extras; receivers only learn that a message arrived.
				Intent broadcastIntent=new Intent(UtilityShared.MESSAGE_BROADCAST_ACTION);
				sendBroadcast(broadcastIntent);
				
				createNotification(this,msubject);
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Runs after the catch, so the adapter is closed on every path, including after an
		// exception.
		dbAdapter.close();
		
		
	}
	
	
	/**
	 * Builds an auto-cancelling notification that shows the subject and plays the default sound. A
	 * tap opens MainActivity with "push" set to true. The fixed NOTIFICATION_ID means each new
	 * message replaces the previous notification.
	 */
	private void createNotification(Context context,String msg)
	{
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(this)
    		.setSmallIcon(R.drawable.icon)
    		.setAutoCancel(true)
    		.setContentTitle("Field Reporter")
    		.setContentText(msg)
    		.setSound(soundUri);
		
		
		Intent resultIntent = new Intent(this, MainActivity.class);
		 resultIntent.putExtra("push", true);
		 
		
    		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

    		// Adds the parent activities declared for MainActivity, so Back from the opened screen
    		// follows that stack.
    		stackBuilder.addParentStack(MainActivity.class);

    		stackBuilder.addNextIntent(resultIntent);
    		// FLAG_UPDATE_CURRENT with request code 0 reuses any existing pending intent, but
    		// refreshes its extras.
    		PendingIntent resultPendingIntent =
    				stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
	
    		mBuilder.setContentIntent(resultPendingIntent);
		
    		NotificationManager mNotificationManager =
    			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    		
    		mNotificationManager.notify(
    				NOTIFICATION_ID,
    				mBuilder.build());
    	
				
	}

}
