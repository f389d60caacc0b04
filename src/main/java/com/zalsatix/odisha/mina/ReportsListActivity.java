/*
 * Shows the stored reports in a list and drives three kinds of network work from it: downloading
 * forms, datasets and support files, uploading reports waiting to sync, and uploading a tracking
 * file. Worker threads do the blocking HTTP calls and post Message objects to the shared handler.
 * The message's what code picks the follow-up on the UI thread: 0 after a form download, 1 after a
 * sync, and 2 for progress text in the open progress dialog. fillList rebuilds the list from the
 * database after each copy, delete or sync, and on each "fill" broadcast. A receiver registered in
 * onCreateView and unregistered in onDestroy tracks upload progress reported by BizService, and
 * the credentials read once in onCreateView go with every request.
 */
package com.zalsatix.odisha.mina;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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

public class ReportsListActivity extends Fragment {

	private ListView lv;
	private ReportsListActivityAdapter itemAdapter;
	private Button loadFormsBtn;
	/**
	 * Request code used with startActivityForResult whenever FormViewActivity is opened, for both
	 * new and existing reports.
	 */
	private static final int ACTIVITY_MOBILEFORM = 1;
	/**
	 * form2use holds the form last picked in the new-form chooser. user, pass, account and imei
	 * come from the stored credentials and are sent as multipart fields on every server request.
	 */
	private String form2use, user, pass, account, imei;
	/**
	 * Shared by every long task: the worker thread dismisses it when it finishes, and handler case
	 * 2 rewrites its message, so starting a task replaces the reference.
	 */
	private ProgressDialog progDialog;
	private Calendar cal;
	private TextView progInfoTv;
	/**
	 * Formats report dates shown in the list and the timestamps in error-log entries.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
	/**
	 * Static count of image uploads started in the current service run, so it survives fragment
	 * recreation. It is reset to 0 when the receiver sees that the service has stopped.
	 */
	private static int syncCount = 0;
	private ProgressBar pBar;
	private RelativeLayout progressLayout;
	/**
	 * Keeps the "more than 25 reports" toast to at most one showing per fragment instance.
	 */
	private boolean rToast = false;
	// the sync worker uses the activity through this, as the screen may be left while it runs
	private Context context;

	/**
	 * Builds the list screen, loads the credentials, makes the working folders, registers for
	 * service broadcasts and fills the list. It then either offers an app update, when the server
	 * reported a higher versionCode, or asks for the form download on a first login. Any exception
	 * during setup is written to the error log, and the view is still returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.reports_list_layout, container, false);
		context = getActivity();
		setHasOptionsMenu(true);

		try{
			lv = (ListView) view.findViewById(R.id.reports_listview);
			loadFormsBtn = (Button) view.findViewById(R.id.mainLoadFormsBtn);
			pBar = (ProgressBar) view.findViewById(R.id.main_sync_progressBar);
			progInfoTv = (TextView) view.findViewById(R.id.main_prog_tv2);
			progressLayout = (RelativeLayout)view.findViewById(R.id.main_prog_relative);
			// The progress row appears only once a sync starts, through handler case 1 or an
			// "update" or "noupdate" broadcast.
			progressLayout.setVisibility(View.GONE);

			BizCredentials bizCred = UtilityShared.getUserCredentials(getActivity());
			user = bizCred.username;
			pass = bizCred.password;
			account = bizCred.account;
			imei = bizCred.imei;
			String loginType = UtilityShared.firstlogin;

			hideShowButtons();

			createDirs();

			// Paired with unregisterReceiver in onDestroy, so broadcasts reach the list for as
			// long as the fragment exists.
			getActivity().registerReceiver(broadcastReceiver, new IntentFilter(BizService.BROADCAST_ACTION));
			fillList();

			int newVersion = UtilityShared.newversion;

			// A positive newversion means the server announced a version. A pending update prompt
			// takes the place of the first-login download prompt, so the two never show together.
			if(newVersion > 0){
				try {
					int curVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
					if(newVersion > curVersion){
						// Queued on the handler's thread, so the dialog is built after
						// onCreateView has returned.
						handler.post(showUpdate);
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}else{
				// firstlogin is kept as a string; handler case 0 sets it to "false" after a
				// download finishes.
				if(loginType.equalsIgnoreCase("true")){
					downloadForms();
				}
			}

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view,
										int position, long id) {
					// Each row carries the report's file name and status as tags on the name and
					// icon views, while the visible text gives the date, identifier and form name.
					String filename = view.findViewById(R.id.name).getTag().toString();
					String fStatus = view.findViewById(R.id.checked_icon).getTag().toString();
					String fDate = (String) ((TextView) view.findViewById(R.id.date)).getText(); //dd/MM/yyyy HH:mm
					String identifier = (((TextView) view.findViewById(R.id.identifier)).getText()).toString();
					String formname = (((TextView) view.findViewById(R.id.name)).getText()).toString();

					listDialogPopUp(filename,fStatus,fDate, identifier,formname);
				}
			});

			loadFormsBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The SD card and the network are checked before the download thread starts.
					// The thread posts what code 0 with the text reloadSetting returns.
					if(UtilityShared.sdCardMounted()){
						if(isNetworkPresent()){
							progDialog = ProgressDialog.show(getActivity(), "Downloading Forms", "Connecting to server...", true, true);

							new Thread(){
								public void run(){
									try{
										String val = reloadSetting(getActivity(),user,pass,account,imei);
										Bundle bundle = new Bundle();
										bundle.putString("msg", val);
										Message msg = new Message();
										msg.what = 0;
										msg.setData(bundle);
										handler.sendMessage(msg);
									}catch(Exception e){
										e.printStackTrace();
									}
									// Dismissed even when the work threw, because the catch
									// swallows the exception; in that case no message reaches the
									// handler.
									progDialog.dismiss();
								}
							}.start();
						}else{
							Toast.makeText(getActivity().getApplicationContext(), "Network not available. Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
						}
					}else{
						showSdCardWarning();
					}
				}
			});
		}catch(Exception e){
			cal = Calendar.getInstance();
			String log = " { Exception:ReportsHome-onCreate-" +formatter.format(cal.getTime()) + ": " + e.getMessage() + " } ";
			UtilityShared.writeErrors(getActivity(), log);
		}
		return view;
	}

	/**
	 * Load Forms stays visible until the "formsloaded" preference becomes true, which
	 * reloadSetting sets only after a complete download.
	 */
	private void hideShowButtons(){
		boolean formsd = getActivity().getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE).getBoolean("formsloaded", false);
		if(formsd){
			loadFormsBtn.setVisibility(View.GONE);
		}else{
			loadFormsBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Created on the fragment's main thread, so worker threads route every UI change through it.
	 * It returns early once the fragment is detached, because every branch needs getActivity().
	 */
	private Handler handler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			if (getActivity() == null) return true;
			switch (msg.what) {
				// After a form download: clears the first-login flag, hides the button and shows
				// the result text. If the settings gave a tracker interval, it also schedules
				// TrackerService.
				case 0:
					UtilityShared.firstlogin = "false";
					hideShowButtons();
					String val = msg.getData().getString("msg");
					Toast.makeText(getActivity(), val, Toast.LENGTH_LONG).show();
					String trackTime = getActivity().getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE).getString("tracker", "na");
					if(!trackTime.equalsIgnoreCase("na")){
						// The tracker preference holds seconds, so "300" becomes a repeat of 300 *
						// 1000 = 300000 ms starting now. Request code 9 with FLAG_UPDATE_CURRENT
						// gives every download the same PendingIntent, so a new schedule replaces
						// the old one.
						int trackInerval = Integer.parseInt(trackTime);
						Intent service = new Intent(getActivity(), TrackerService.class);
						PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 9, service, PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
						alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), trackInerval * 1000 ,pendingIntent);
					}
					break;
				// After a sync, BizService is scheduled every 60000 * 10 = 600000 ms, under
				// request code 8. The "woform" accounts also start FormPushService, and then the
				// list and progress row are refreshed.
				case 1:
					if(UtilityShared.sdCardMounted()){
						Intent service = new Intent(getActivity(), BizService.class);
						PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 8, service, 0);
						AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
						alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), 60000 *10, pendingIntent);
					}else{
						showSdCardWarning();
					}
					String ftype = getActivity().getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE).getString("ftype", "frform");
					if(ftype.equalsIgnoreCase("woform")){
						Intent pushIntent = new Intent(getActivity(), FormPushService.class);
						pushIntent.putExtra("uname", user);
						pushIntent.putExtra("pword", pass);
						pushIntent.putExtra("acc", account);

						getActivity().startService(pushIntent);
					}
					String syncResult = msg.getData().getString("msg");
					// Only the exact success string from sendFiles stays silent; any error or
					// license text is shown as a toast.
					if(!syncResult.equalsIgnoreCase("Sync Complete.")){
						Toast.makeText(getActivity().getApplicationContext(), syncResult, Toast.LENGTH_LONG).show();
					}
					fillList();

					progressLayout.setVisibility(View.VISIBLE);
					BizDbAdapter mDbHelper = new BizDbAdapter(getActivity());
					mDbHelper.open();
					Cursor cursor = mDbHelper.fetchAllReadyData();
					// Shows the starting fraction: for example, 4 ready items gives " (0/4)". The
					// receiver updates it later.
					progInfoTv.setText(" (0/" + cursor.getCount() + ")");
					cursor.close();
					mDbHelper.close();
					break;
				// Progress text sent by webRequest while the download dialog is open.
				case 2:
					String tempval = msg.getData().getString("msg");
					progDialog.setMessage(tempval);
					break;
			}
			return true;
		}});

	/**
	 * Makes the internal folders settings, forms, bfiles and forms/extras, plus a folder on
	 * external storage. Folders that already exist are left alone. Any failure is swallowed, so
	 * later code can still find a folder missing.
	 */
	private void createDirs(){
		try{
			File settingsDir = getActivity().getFileStreamPath("settings");
			if(!settingsDir.exists()){
				settingsDir.mkdirs();
			}
			File formsDir = getActivity().getFileStreamPath("forms");
			if(!formsDir.exists()){
				formsDir.mkdirs();
			}
			File bfilesDir = getActivity().getFileStreamPath("bfiles");
			if(!bfilesDir.exists()){
				bfilesDir.mkdirs();
			}
			File picturesDir = new File(Environment.getExternalStorageDirectory(), "Zalsatix");
			if(!picturesDir.exists()){
				picturesDir.mkdirs();
			}

			// Created after formsDir because it sits inside it.
			File extrasDir = new File(formsDir, "extras");
			if(!extrasDir.exists()){
				extrasDir.mkdirs();
			}
		}catch(Exception ex){
		}
	}

	/**
	 * Handles BizService broadcasts: a "fill" type reloads the list, and a stopped service hides
	 * the progress row and resets syncCount. While the service runs, utype "update" marks a new
	 * upload, which raises the count and resets the bar to 0 of 100. A utype of "noupdate" carries
	 * the current percentage for the bar.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra("type");
			if(action.equalsIgnoreCase("fill")){
				fillList();
			}
			if(!BizService.servicerunning){
				progressLayout.setVisibility(View.GONE);
				syncCount = 0;
			}else{
				if(intent.hasExtra("utype")){
					progressLayout.setVisibility(View.VISIBLE);
					if(intent.getStringExtra("utype").equalsIgnoreCase("update")){
						syncCount = syncCount + 1;
						pBar.setProgress(0);
						pBar.setMax(100);
					}else if(intent.getStringExtra("utype").equalsIgnoreCase("noupdate")){
						int progress = intent.getIntExtra("progress", 0);
						pBar.setProgress(progress);
					}
					// Displays the current upload counted from 1: with syncCount 2 and 5 pending
					// pictures, it reads " (3/5)".
					progInfoTv.setText(" (" + (syncCount + 1) + "/" + UtilityShared.pendingPicCount + ")");
				}
			}
		}
	};

	/**
	 * Offers Open, Delete and Copy for a tapped report. Pending reports hide Open and Copy,
	 * leaving only Delete. Assigned reports refuse Copy when it is clicked.
	 */
	private void listDialogPopUp(final String filename, final String fstatus, final String fdate,final String identifier, final String formname){
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setCancelable(true);
		dialog.setContentView(R.layout.main_list_popup_dialog);

		TextView openTv = (TextView) dialog.findViewById(R.id.main_list_popup_opentv);
		openTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity().getApplicationContext(), "Open", Toast.LENGTH_SHORT).show();
				openForm(filename,formname,fstatus);
				dialog.dismiss();
			}
		});

		TextView deleteTv = (TextView) dialog.findViewById(R.id.main_list_popup_deletetv);
		deleteTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteWarning(filename);
				dialog.dismiss();
			}
		});

		TextView copyTv = (TextView) dialog.findViewById(R.id.main_list_popup_copytv);
		copyTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(fstatus.equalsIgnoreCase("assign")){
					Toast.makeText(getActivity().getApplicationContext(), "Assigned forms can not be copied.", Toast.LENGTH_LONG).show();
				}else{
					copyForms(filename, fstatus, fdate, identifier, formname);
				}
			}
		});

		if(fstatus.equalsIgnoreCase("pending")){
			openTv.setVisibility(View.GONE);
			copyTv.setVisibility(View.GONE);
		}

		dialog.show();
	}

	/**
	 * Duplicates a report into bfiles under a new name, with "edit" set as the header ftype and
	 * the current date as fdate. It then inserts a matching "edit" database row with empty image
	 * fields and refreshes the list. Failures are only logged.
	 */
	private void copyForms(String file2copy, String fStatus, String fDate, String identifier, String formname){
		try{
			File dirs = getActivity().getFileStreamPath("bfiles");
			JSONObject report = FormViewActivity.readReport(dirs, file2copy);
			String rdate = formatter.format(new Date());
			// Named from the current time in milliseconds, for example Data1700000000000.json.
			String filename = "Data" + System.currentTimeMillis() + ".json";
			report.getJSONObject("header").put("ftype", "edit").put("fdate", rdate);
			// The copy starts with an empty image list, so the original's pictures are not carried
			// over.
			report.put("img", new JSONArray());
			FormViewActivity.writeReport(dirs, filename, report);
			BizDbAdapter db = new BizDbAdapter(getActivity());
			db.open();
			db.insertReport("edit", formname, identifier, filename, rdate, "", "");
			db.close();
			fillList();
		}catch(Exception e){
			UtilityShared.writeErrors(getActivity(), " { Exception:ReportsHome-copyForms-" + e.getMessage() + " } ");
		}
	}

	/**
	 * Rebuilds the adapter from every report row, reading the rstatus, formname, identifier, rdate
	 * and filename columns. If the query throws, the message is toasted and the list is shown with
	 * the rows read so far.
	 */
	private void fillList(){
		List<ReportsListActivityItems> cItems = new ArrayList<ReportsListActivityItems>();

		int kount = 0;

		BizDbAdapter db = new BizDbAdapter(getActivity());
		db.open();
		try{
			Cursor cursor = db.getAllReports();
			kount = cursor.getCount();
			cursor.moveToFirst();
			// Reads rows by absolute position in cursor order; an empty cursor skips the loop.
			for(int i=0;i<cursor.getCount();i++){
				cursor.moveToPosition(i);
				String rstsus = cursor.getString(cursor.getColumnIndexOrThrow("rstatus"));
				String formname = cursor.getString(cursor.getColumnIndexOrThrow("formname"));
				String identifier = cursor.getString(cursor.getColumnIndexOrThrow("identifier"));
				String rdate = cursor.getString(cursor.getColumnIndexOrThrow("rdate"));
				String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));

				cItems.add(new ReportsListActivityItems(rstsus, formname, rdate,identifier, filename));

			}
			cursor.close();
			db.close();
		}catch(Exception e){
			Toast.makeText(getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}


		itemAdapter = new ReportsListActivityAdapter(getActivity(), R.layout.listitem, cItems);


		lv.setAdapter(itemAdapter);
		// Warns once per fragment when there are more than 25 reports (26 or more). The custom
		// TextView sets the toast's colours and size.
		if(kount > 25 && !rToast){
			rToast = true;

			TextView textView = new TextView(getActivity());
			textView.setBackgroundColor(Color.DKGRAY);
			textView.setTextColor(Color.YELLOW);
			textView.setPadding(10, 10, 10, 10);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			textView.setHeight(90);
			textView.setTextSize(16f);
			textView.setWidth(250);
			textView.setText("You have more than 25 reports. Please delete synced reports to free memory.");

			Toast toastView = new Toast(getActivity());

			toastView.setView(textView);
			toastView.setDuration(Toast.LENGTH_LONG);
			toastView.setGravity(Gravity.CENTER, 0, 0);
			toastView.show();
		}
	}

	/**
	 * Lists the form names stored one per line in setting/frforms.txt, which reloadSetting writes
	 * for type-1 forms. The chosen form opens in FormViewActivity in "new" mode. A missing folder
	 * or file gives a toast instead.
	 */
	private void newForm() {
		try{
			File fdir = getActivity().getFileStreamPath("setting");
			if(fdir.exists()){
				ArrayList<String> aList = new ArrayList<String>();
				File forms = new File(fdir,"frforms.txt");
				if(forms.exists()){
					BufferedReader  in = new BufferedReader(new FileReader(forms));
					String input;

					while((input = in.readLine()) != null){
						aList.add(input);
					}
					in.close();

					final String[] formNames = aList.toArray(new String[aList.size()]);

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Choose from list");
					builder.setItems(formNames, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							form2use = formNames[item];
							if(form2use!=null){
								Intent intent = new Intent(getActivity(), FormViewActivity.class);
								intent.putExtra("username",user);
								intent.putExtra("formname", form2use);
								intent.putExtra("account", account);
								intent.putExtra("mode", "new");
								intent.putExtra("status", "new"); //not one of pending sent assign
								startActivityForResult(intent, ACTIVITY_MOBILEFORM);
							}
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}else{
					Toast.makeText(getActivity().getApplicationContext(), "No forms.", Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(getActivity().getApplicationContext(), "No forms available. Press 'Load Forms' to download forms for your account.", Toast.LENGTH_LONG).show();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}



	/**
	 * Confirmation dialog for the first-login download; it is not cancelable, so the user must
	 * press Download or Cancel. Download runs reloadSetting on a worker thread, just like the Load
	 * Forms button, and posts what code 0.
	 */
	private void downloadForms(){
		if(UtilityShared.sdCardMounted()){
			if(isNetworkPresent()){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(Html.fromHtml("There are no forms. Press &apos;Download&apos; to get mobile forms for your account."))
						.setCancelable(false)
						.setTitle("Download Forms")
						.setPositiveButton("Download", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								progDialog = ProgressDialog.show(getActivity(), "Downloading Forms", "Connecting to server...", true, true);

								new Thread(){
									public void run(){
										try{
											String val = reloadSetting(getActivity(),user,pass,account,imei);
											Bundle bundle = new Bundle();
											bundle.putString("msg", val);
											Message msg = new Message();
											msg.what = 0;
											msg.setData(bundle);

											handler.sendMessage(msg);
										}catch(Exception e){
											e.printStackTrace();
										}
										progDialog.dismiss();
									}
								}.start();
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
							}
						});
				final AlertDialog alert = builder.create();
				alert.show();
			}else{
				Toast.makeText(getActivity().getApplicationContext(), "Network not available. Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
			}
		}else{
			showSdCardWarning();
		}
	}

	/**
	 * Opens an existing report file in FormViewActivity in "open" mode and passes along its
	 * status. The result comes back under ACTIVITY_MOBILEFORM.
	 */
	public void openForm(String file, String form, String status){
		Intent it = new Intent(getActivity(),FormViewActivity.class);
		it.putExtra("username", user);
		it.putExtra("account", account);
		it.putExtra("mode", "open");
		it.putExtra("filename", file);
		it.putExtra("formname", form);
		it.putExtra("status", status);
		startActivityForResult(it, ACTIVITY_MOBILEFORM);
	}

	/**
	 * Uploads each report from getReportsToSend through sendData, using the context field so it
	 * can run on the sync thread. A reply of "success,<id>" moves the report to "sent", or to
	 * "pending" when it has images, with one ready-data row per image under the server id. Other
	 * replies leave the report as it was, except a license error, which stops the loop. Returns
	 * "Sync Complete." or an error text for handler case 1.
	 */
	public String sendFiles() {
		String retval = "Sync Complete.";
		cal = Calendar.getInstance();
		File dirs = context.getFileStreamPath("bfiles");
		BizDbAdapter db = new BizDbAdapter(context);
		Cursor cursor = null;
		try{
			String filename;
			db.open();
			cursor = db.getReportsToSend();
			cursor.moveToFirst();
			for(int i=0;i<cursor.getCount();i++){
				cursor.moveToPosition(i);
				filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
				String istr = cursor.getString(cursor.getColumnIndexOrThrow("images"));

				File file = new File(dirs, filename);

				int imagenums = 0;
				// images holds comma-separated names. A string of length 0 or 1 counts as no
				// images: "a.jpg,b.jpg" gives imagenums 2, while "" gives 0 even though its split
				// yields one empty element.
				String images[] = istr.split(",");

				if(istr.length()>1){//at least one image
					imagenums = images.length;
				}

				// imagenums is sent to the server as the EOF field.
				String rdata = sendData(file, filename, imagenums);
				if(rdata.startsWith("success")){
					// The second comma field of the reply is the server's report id; "success,123"
					// gives rid "123".
					String rid = rdata.split(",")[1];
					if(imagenums>0){
						db.updateReportStatus(filename, "pending");
						for(String iname:images){
							db.saveReadyData(rid, filename, iname, 0);
						}
					}else{
						db.updateReportStatus(filename, "sent");
					}

				}else if(rdata.contains("license error")){
					// Returns at once, leaving later reports unsent; the finally block still
					// closes the cursor and the database.
					return "License error. Please contact Examplecorp.";
				}
			}
			return retval;
		}catch (Exception e) {
			cal = Calendar.getInstance();
			String log = " { Exception:ReportsHome-sendFile-" +formatter.format(cal.getTime()) + ": " + e.getMessage() + " } ";
			UtilityShared.writeErrors(context, log);
			return "Sync error: " + e.getMessage();
		}finally{
			if(cursor != null) cursor.close();
			db.close();
		}
	}

	/**
	 * Runs only when a tracker interval is stored. It uploads bfiles/gpsfile.json under the part
	 * name "tracker" and deletes the file after a success reply, so a failed upload is sent again
	 * on the next sync.
	 */
	private void sendTrackingFile(){
		SharedPreferences sharedPrefs = context.getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE);
		String val = sharedPrefs.getString("tracker", "na");
		if(!val.equalsIgnoreCase("na")){
			File dirs = context.getFileStreamPath("bfiles");
			if(dirs.exists()){
				String fileName = "gpsfile.json";
				File locationFile = new File(dirs, fileName);

				if(sendData(locationFile, "tracker", 0).startsWith("success")){
					locationFile.delete();
				}
			}
		}
	}

	/**
	 * Posts one file as a multipart part named fname, together with the credentials and the EOF
	 * count, and returns the server's reply text. It returns "error" when the request throws,
	 * after logging it, or when the reply has no body. The dd parameter is the current time down
	 * to milliseconds.
	 */
	private String sendData(File file, String fname, int numpending){
		String retval = "error";
		try {
			HttpClient client = getNewHttpClient();
			Date dd = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssS",Locale.getDefault());
			String postURL = "https://server.example/sync/dsync?dd="+ dateFormat.format(dd);
			HttpPost post = new HttpPost(postURL);
			FileBody bin = new FileBody(file);
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart(fname, bin);
			reqEntity.addPart("uname",new StringBody(user));
			reqEntity.addPart("pword",new StringBody(pass));
			reqEntity.addPart("acc",new StringBody(account));

			reqEntity.addPart("imei",new StringBody(imei));

			reqEntity.addPart("EOF",new StringBody(Integer.toString(numpending)));

			post.setEntity(reqEntity);
			HttpResponse response = client.execute(post);
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {
				retval = EntityUtils.toString(resEntity);
			}
		}catch (Exception e) {
			retval = "error";
			cal = Calendar.getInstance();
			String log = " { Exception:ReportsHome-sendData-" +formatter.format(cal.getTime()) + ": " + e.getMessage() + " } ";
			UtilityShared.writeErrors(context, log);

		}
		return retval;
	}

	/**
	 * True only when an active network exists and reports itself connected; getActiveNetworkInfo
	 * returns null when there is no network.
	 */
	private boolean isNetworkPresent(){
		boolean isNetwork = false;
		ConnectivityManager connectivtyMangaer = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = connectivtyMangaer.getActiveNetworkInfo();
		if (nInfo != null && nInfo.isConnected()){
			isNetwork = true;
		}
		else{
			isNetwork = false;
		}
		return isNetwork;
	}

	/**
	 * Builds an HTTP/1.1 client with UTF-8 content and a thread-safe connection manager. It serves
	 * http on port 80, and https on port 443 through BizSSLSocketFactory with a key store set up
	 * by load(null, null). If any step throws, a default client is returned instead.
	 */
	public HttpClient getNewHttpClient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new BizSSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	/**
	 * Plain OK dialog shown whenever external storage is not mounted.
	 */
	private void showSdCardWarning(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("SD Card not available. Unable to send images. Please disconnect USB cable or close any file manager apps. Restarting your mobile is recommended.")
				.setTitle("SD card error")
				.setIcon(R.drawable.ic_dialog_alert)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * On confirm, deletes the report file from bfiles, then its image rows and report row, and
	 * refreshes the list. Database errors are only printed, and the "Deleted." toast shows
	 * regardless.
	 */
	private void showDeleteWarning(final String filename){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("This report will be deleted. Images associated with the report will not be deleted.")
				.setTitle("Delete this form?")
				.setIcon(R.drawable.ic_dialog_alert)
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						File dirs = getActivity().getFileStreamPath("bfiles");
						File reportFile = new File(dirs, filename);
						reportFile.delete();

						try{
							BizDbAdapter bda = new BizDbAdapter(getActivity());
							bda.open();
							bda.deleteImageData(filename);
							bda.deleteReports(filename);
							bda.close();
						}catch(Exception e){
							e.printStackTrace();
						}
						fillList();
						Toast.makeText(getActivity().getApplicationContext(), "Deleted.", Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Adds the fragment's actions to the host's menu; setHasOptionsMenu in onCreateView makes this
	 * get called.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_activity_actions, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * action_fillform opens the new-form chooser. action_sync checks the network, then runs
	 * sendFiles and sendTrackingFile on a worker thread and posts what code 1. Both branches
	 * consume the event.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_fillform:
				newForm();
				return true;
			case R.id.action_sync:
				if(isNetworkPresent()){
					progDialog = ProgressDialog.show(getActivity(), "Sync", "Sending reports. Please wait...", true, true);

					new Thread(){
						public void run(){
							// The handler shows only the report sync's result; the outcome of the
							// tracking upload is not reported.
							String val = sendFiles();
							sendTrackingFile();
							Bundle bundle = new Bundle();
							bundle.putString("msg", val);
							Message msg = new Message();
							msg.what = 1;
							msg.setData(bundle);
							handler.sendMessage(msg);
							progDialog.dismiss();
						}
					}.start();
					return true;
				}else{
					Toast.makeText(getActivity().getApplicationContext(), "Network not available. Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
					return true;
				}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Posts the credentials and installed versionCode to the settings endpoint and parses the JSON
	 * reply for forms, datasets, extras and tracker. Forms are saved as forms/<Name>.htm, dataset
	 * tables are dropped and refilled from XML, and the extras zip replaces forms/extras.
	 * Afterwards it writes frforms.txt, removes forms that are no longer listed and sets
	 * "formsloaded". Returns "Forms downloaded." or the exception message; a failure leaves
	 * earlier steps in place.
	 */
	private String reloadSetting(Context context, String user, String pass, String account, String imei) {
		List<String> aList = new ArrayList<String>();
		String retval = "";


		SharedPreferences sharedPrefs = context.getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE);

		try{
			File oDir = context.getFileStreamPath("forms");
			// Snapshot of the current form files. Each name the server still lists is removed from
			// it, so whatever remains at the end is stale.
			List<String> oldFormsList = new ArrayList<String>(Arrays.asList(oDir.list()));
			int curVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

			Date dd = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssS",Locale.getDefault());

			HttpClient client = UtilityShared.getNewHttpClient();

			String settingsURL = "https://server.example/mobile/Settings?dd="+ dateFormat.format(dd);
			HttpPost post = new HttpPost(settingsURL);
			MultipartEntity reqEntity = new MultipartEntity();

			reqEntity.addPart("uname",new StringBody(user));
			reqEntity.addPart("pword",new StringBody(pass));
			reqEntity.addPart("acc",new StringBody(account));
			reqEntity.addPart("imei",new StringBody(imei));


			reqEntity.addPart("vcode",new StringBody(Integer.toString(curVersion)));

			post.setEntity(reqEntity);
			HttpResponse response = client.execute(post);
			HttpEntity resEntity = response.getEntity();
			String settingsJson = "";
			if (resEntity != null) {
				settingsJson = EntityUtils.toString(resEntity);
			}


			File sDir = context.getFileStreamPath("setting");
			if(!sDir.exists()){
				sDir.mkdirs();
			}

			String formName, formType, dsName;
			JSONObject jobj = new JSONObject(settingsJson);
			JSONArray formsArray = jobj.getJSONArray("forms");
			JSONArray dsArray = jobj.getJSONArray("datasets");
			String extras = jobj.getString("extras");
			String trackTime = jobj.getString("tracker");

			// An empty tracker value keeps the stored interval unchanged.
			if(trackTime.length()>0){
				SharedPreferences.Editor trackEditor = sharedPrefs.edit();
				trackEditor.putString("tracker", trackTime);
				trackEditor.commit();
			}

			for(int i=0;i<formsArray.length();i++){
				formName = formsArray.getJSONObject(i).getString("Name");
				formType = formsArray.getJSONObject(i).getString("FType");
				// Skips any form whose file would resolve outside the forms folder, such as a Name
				// of "../x".
				if(!isInsideDir(oDir, new File(oDir, formName + ".htm"))){
					continue;
				}
				String res = formName + ".htm";
				if(oldFormsList.contains(res)){
					oldFormsList.remove(res);
				}

				String postURL = "";
				// FType "1" forms feed the new-form chooser, and FType "2" marks the account
				// "woform", which makes sync start FormPushService. Forms of any other type are
				// only downloaded.
				if(formType.equalsIgnoreCase("1")){
					aList.add(formName);
				}else if(formType.equalsIgnoreCase("2")){
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putString("ftype", "woform");
					editor.commit();
				}
				File formsDir = context.getFileStreamPath("forms");
				if (!formsDir.exists()) {
					formsDir.mkdirs();
				}
				postURL = "https://server.example/mobile/forms?dd="+ dateFormat.format(dd) + "&item=" + URLEncoder.encode(formName, "UTF-8");
				String pathToSave =  formsDir.getAbsolutePath() +"/" + formName + ".htm";
				webRequest(postURL,formName, user, pass, account, imei,pathToSave,"forms", context);

			}

			// Each dataset's tables are dropped before its download. A failed drop is printed and
			// ignored, while a failed download is rethrown and ends the reload.
			for(int k=0;k<dsArray.length();k++){
				dsName = dsArray.getJSONObject(k).getString("Name");
				try{
					BizDbAdapter bDb = new BizDbAdapter(context);
					bDb.open();

					try{
						bDb.dropCustomtables(dsName);
					}catch(Exception ex){
						ex.printStackTrace();
					}

					bDb.close();

					String postURL =  "https://server.example/mobile/datasets?dd="+ dateFormat.format(dd) + "&item=" + URLEncoder.encode(dsName, "UTF-8");

					webRequest(postURL,dsName, user, pass, account, imei, "","datasets", context);

				}catch(Exception e){
					throw e;
				}
			}

			// "NA", in any letter case, means there are no support files to fetch.
			if(!extras.equalsIgnoreCase("NA")){
				// The zip is staged in the cache folder and deleted after extraction; a leftover
				// from an earlier run is removed first.
				File file = new File(context.getCacheDir(), "jss.zip");

				if (file.exists()){
					file.delete();
				}

				String postURL = "https://server.example/mobile/extras?dd="+ dateFormat.format(dd) + "&item="+extras;
				webRequest(postURL,"support files", user, pass, account, imei,file.getAbsolutePath(),"extras", context);

				String zipFile = file.getAbsolutePath();
				File dir = context.getFileStreamPath("forms");
				File extrasDir = new File(dir, "extras");

				if (!extrasDir.exists()) {
					extrasDir.mkdirs();
				}

				String unzipLocation = extrasDir.getAbsolutePath()+"/";

				File mDirMain = new File(unzipLocation);

				// clear previously extracted support files before unzipping the new set
				if ( mDirMain.exists() ) {
					String[] names = mDirMain.list();
					for(String fileName:names){
						new File(mDirMain, fileName).delete();
					}
				}

				ZipClass zc = new ZipClass(zipFile, unzipLocation);
				zc.unzip();
				file.delete();
			}

			// With no type-1 forms the list file is deleted, so newForm shows "No forms."
			if(aList.size()>0){
				File fFile = new File(sDir,"frforms.txt");
				BufferedWriter bw = new BufferedWriter(new FileWriter(fFile, false));
				for(String name:aList){
					bw.write(name);
					bw.newLine();
				}
				bw.close();
			}else{
				new File(sDir,"frforms.txt").delete();
			}

			// remove locally stored forms that the server no longer lists
			if(oldFormsList.size()>0){
				for(String oldForm:oldFormsList){
					new File(oDir, oldForm).delete();
				}
			}

			retval = "Forms downloaded.";

			// Reached only when every step succeeded; it hides the Load Forms button.
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean("formsloaded", true);
			editor.commit();

		}catch(Exception e){
			e.printStackTrace();
			retval = e.getMessage();
		}
		return retval;
	}

	/**
	 * Compares canonical paths with a trailing separator, so ".." segments are resolved first and
	 * "forms2/a" does not count as inside "forms".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Posts the credentials to postURL and handles the reply according to mAction. "forms"
	 * overwrites pathToSave with the reply text, "datasets" parses the XML for the named dataset,
	 * and "extras" writes the raw bytes to pathToSave. Progress text goes to handler case 2 before
	 * the download and again before saving. Exceptions are rethrown so that reloadSetting stops.
	 */
	private String webRequest(String postURL, String fname, String user, String pass, String account, String imei, String pathToSave, String mAction, Context context) throws Exception{
		String retval = "";
		try{
			Bundle downloadingBundle = new Bundle();
			downloadingBundle.putString("msg", "Downloading " + fname + "...");
			Message downloadingMsg = new Message();
			downloadingMsg.what = 2;
			downloadingMsg.setData(downloadingBundle);
			handler.sendMessage(downloadingMsg);

			HttpClient client = UtilityShared.getNewHttpClient();
			HttpPost post = new HttpPost(postURL);

			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("uname",new StringBody(user));
			reqEntity.addPart("pword",new StringBody(pass));
			reqEntity.addPart("acc",new StringBody(account));
			reqEntity.addPart("imei",new StringBody(imei));

			post.setEntity(reqEntity);
			HttpResponse response = client.execute(post);
			HttpEntity resEntity = response.getEntity();
			if(mAction.equalsIgnoreCase("forms")){

				Bundle bundle = new Bundle();
				bundle.putString("msg", "Saving " + fname + "...");
				Message msg = new Message();
				msg.what = 2;
				msg.setData(bundle);
				handler.sendMessage(msg);

				String resString = "";
				if (resEntity != null) {
					resString = EntityUtils.toString(resEntity);
				}

				File outFile = new File(pathToSave);
				FileOutputStream fos = new FileOutputStream(outFile, false);
				OutputStreamWriter osw = new OutputStreamWriter(fos);
				osw.write(resString);
				osw.flush();
				osw.close();
				fos.flush();
				fos.close();

			}else if(mAction.equalsIgnoreCase("datasets")){

				Bundle bundle = new Bundle();
				bundle.putString("msg", "Saving " + fname + "...");
				Message msg = new Message();
				msg.what = 2;
				msg.setData(bundle);
				handler.sendMessage(msg);


				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xmlReader = sp.getXMLReader();
				// Disables loading of external general and parameter entities while the dataset
				// reply is parsed.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				ParserDSTableView dsp = new ParserDSTableView(context, fname);

				xmlReader.setContentHandler(dsp);
				// Without a reply body nothing is parsed, so the tables dropped earlier are not
				// refilled.
				if(resEntity!=null){
					InputSource source = new InputSource(resEntity.getContent());
					xmlReader.parse(source);
				}

			}else if(mAction.equalsIgnoreCase("extras")){

				Bundle bundle = new Bundle();
				bundle.putString("msg", "Saving " + fname + "...");
				Message msg = new Message();
				msg.what = 2;
				msg.setData(bundle);
				handler.sendMessage(msg);

				// The whole body is buffered in memory first, then copied to the file in 4096-byte
				// chunks.
				InputStream is = new ByteArrayInputStream(EntityUtils.toByteArray(resEntity));

				byte[] buf = new byte[4096];
				int read = -1;
				FileOutputStream out = new FileOutputStream(new File(pathToSave));
				while( ( read = is.read(buf) ) != -1 ) {
					out.write(buf, 0, read);
				}
				is.close();
				out.flush();
				out.close();
			}
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		return retval;
	}

	/**
	 * Update dialog: it tries the store app's market link first and falls back to the store's web
	 * page when that start throws.
	 */
	private Runnable showUpdate = new Runnable(){
		public void run(){
			new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.icon)
					.setTitle("Update Available")
					.setMessage("An update for Field Reporter is available. Click Update to get latest version. Updating will improve application performance.")
					.setPositiveButton("Update", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							try{
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalsatix.fieldreporter")));
							}catch(Exception ex){
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zalsatix.fieldreporter")));
							}
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
						}
					})
					.show();
		}
	};

	/**
	 * Unregisters the receiver registered in onCreateView before the fragment is destroyed.
	 */
	@Override
	public void onDestroy(){
		if(broadcastReceiver!=null){
			getActivity().unregisterReceiver(broadcastReceiver);
		}
		super.onDestroy();
	}

}
