/*
 * Shows the list of downloaded forms and, on request, downloads the account's settings, forms,
 * datasets and extra files from a server. A menu item opens a confirmation dialog, then loadForms
 * runs reloadSetting on a background thread, and reloadSetting calls webRequest once for each
 * item. Progress text and the final result travel back to the UI through mHandler as messages 0
 * and 1. The static loadingForms flag and progDialog are shared between the UI thread and the
 * download thread. reloadSetting writes setting/frforms.txt and fillFormsList reads it to rebuild
 * the list.
 */
package com.zalsatix.odisha.mina;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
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
import java.io.StringReader;
import java.net.URLEncoder;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class FormListFragment extends Fragment {

	// Static so that all instances share it and only one download runs at a time
	private static boolean loadingForms = false;
	
	private ListView listView;
	private ProgressDialog progDialog;
	
	/**
	 * The handler belongs to the thread that builds the fragment, so UI work happens there.
	 * Message 0 carries the final result string from reloadSetting and message 1 carries progress
	 * text for the dialog.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {			
			switch (msg.what) {
			case 0:
				// The flag is cleared before the detach check, so a download that finishes after
				// the fragment is detached still lets the next one start.
				loadingForms = false;
				// getActivity returns null once the fragment is detached, and the toast and list
				// refresh would then fail.
				if (getActivity() == null) break;
				String val = msg.getData().getString("msg");
				Toast.makeText(getActivity().getApplicationContext(), val, Toast.LENGTH_LONG).show();				
				fillFormsList();
				break;				
			case 1:
				String tempval = msg.getData().getString("msg");
				// progDialog is assigned in loadForms before the thread starts, so it exists by
				// the time any message 1 arrives.
				progDialog.setMessage(tempval);				
				break;				
			default:
				break;
			}
			return true;
		}
	});
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.form_list_layout, container, false);	
		setHasOptionsMenu(true);
		
		listView = (ListView) view.findViewById(R.id.form_list_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
				// The form name is read back from the row's text view, not from the adapter's
				// list, and is passed on as the "formname" extra.
				TextView tv = (TextView) v.findViewById(R.id.form_list_item_nametv);				
				Intent intent = new Intent(getActivity(), FormViewActivity.class);				
				intent.putExtra("formname", tv.getText().toString());
				intent.putExtra("mode", "new");
				intent.putExtra("status", "new");
				startActivity(intent);
			}
		});
		fillFormsList();
		return view;
	}
	
	/**
	 * Reads setting/frforms.txt, one form name per line and in file order, into a new adapter. If
	 * the directory or the file is missing, the list keeps its current adapter.
	 */
	private void fillFormsList() {				
		// getFileStreamPath resolves inside the app's private files directory, where reloadSetting
		// creates "setting".
		File fdir = getActivity().getFileStreamPath("setting");		
		try {
			if(fdir.exists()) {
				ArrayList<String> flist = new ArrayList<String>();				
				File forms = new File(fdir, "frforms.txt");
				if(forms.exists()) {					
					BufferedReader reader = new BufferedReader(new FileReader(forms));					
					String str;
					while ((str = reader.readLine()) != null) {
						flist.add(str); 
					}
					reader.close();
					FormListAdapter adapter = new FormListAdapter(getActivity(), flist);
					listView.setAdapter(adapter);  
				}
			}
		}
		catch(Exception e) {
			// A read error is only logged, and the list stays as it was.
			e.printStackTrace();
		}				
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.form_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {		
		case R.id.action_load_forms:
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The dialog is not cancelable, so the user must press Download or Cancel.
			builder
			.setMessage(Html.fromHtml("Dowloading forms and settings for your account may take a few minutes. <br> Press Download to continue."))
			.setCancelable(false)
			.setTitle("Download Forms")			
			.setPositiveButton("Download", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int id) {
					loadForms();
					dialog.dismiss();					
				}
			})
			.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Three checks run in order: storage mounted, no download already running, then network
	 * present. Each failed check shows a message instead of starting a download.
	 */
	private void loadForms() {
		if(UtilityShared.sdCardMounted()){
			if(!loadingForms) { 
				if(UtilityShared.isNetworkPresent(getActivity())) {

					// The last argument makes the dialog cancelable. Cancelling only hides the
					// dialog, and the thread keeps running.
					progDialog = ProgressDialog.show(getActivity(), "Downloading Forms", "Connecting to server...", true, true);		
					Thread mThread = new Thread() {
						@Override
						public void run() {
							try {
								loadingForms = true;
								BizCredentials bizCred = UtilityShared.getUserCredentials(getActivity());
								// reloadSetting catches every exception itself and returns either
								// a success text or the exception message.
								String val = reloadSetting(getActivity(), bizCred.username, bizCred.password, bizCred.account, bizCred.imei);
								
								// Send back the result of "reloadSetting" to the Handler, here
								Bundle bundle = new Bundle();				
								bundle.putString("msg", val);
								Message msg = new Message();
								msg.what = 0;
								msg.setData(bundle);
								// Message 0 makes the handler show val as a toast and reload the
								// list from frforms.txt.
								mHandler.sendMessage(msg);
								
							}	
							catch(Exception e) { e.printStackTrace(); loadingForms = false;}
							// Runs after both success and failure, because the catch above does
							// not rethrow.
							progDialog.dismiss();
						}
					};
					mThread.start();	
				}
				else{
					Toast.makeText(getActivity().getApplicationContext(),
							"Network not available. Please check your internet connection and try again.", Toast.LENGTH_LONG).show();					
				}
			}
			else {
				Toast.makeText(getActivity().getApplicationContext(), "Forms downlaod in progress.", Toast.LENGTH_SHORT).show();				
			}
		}
		else
			showSdCardWarning();
	}	
	
	private void showSdCardWarning() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder
		.setMessage("SD Card not available. Unable to send images. Please disconnect USB cable or close any file manager apps. Restarting your mobile is recommended.")						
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
	 * Posts the credentials and app version code, then reads a JSON reply that must hold "forms",
	 * "datasets" and "extras". It saves each form as an .htm file, rebuilds each dataset, and
	 * fetches and unzips the extras. It then rewrites frforms.txt, deletes local forms the server
	 * no longer lists, and sets "formsloaded". Any exception stops the run and its message is
	 * returned in place of "Forms downloaded.".
	 */
	private String reloadSetting(Context context, String user, String pass, String account, String imei) {		
		    	
    	List<String> aList = new ArrayList<String>();
		String retval = "";

		SharedPreferences sharedPrefs = context.getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE);

		try	{
			String settingsJson;
			File oDir = context.getFileStreamPath("forms");
			// list() returns null while the forms directory does not exist yet
			String[] oldNames = oDir.list();
			// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList to allow
			// the remove calls below.
			List<String> oldFormsList = oldNames != null ? new ArrayList<String>(Arrays.asList(oldNames)) : new ArrayList<String>();

			int curVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			Date now = new Date();
			// now is captured once, so every request in one run carries the same timestamp value.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssS", Locale.getDefault());
			HttpClient client = UtilityShared.getNewHttpClient();
			String settingsURL = "https://forms-server.example/mobile/Settings?dd=" + dateFormat.format(now);
			HttpPost post = new HttpPost(settingsURL);			
			
			MultipartEntity reqEntity = new MultipartEntity();
			ContentBody unameBody = new StringBody(user);
			reqEntity.addPart("uname", unameBody);
			ContentBody pwordBody = new StringBody(pass);
			reqEntity.addPart("pword", pwordBody);
			ContentBody accBody = new StringBody(account);
			reqEntity.addPart("acc", accBody);
			ContentBody imeiBody = new StringBody(imei);
			reqEntity.addPart("imei", imeiBody);
			ContentBody vcodeBody = new StringBody(Integer.toString(curVersion));
			reqEntity.addPart("vcode", vcodeBody);			
			
			post.setEntity(reqEntity);
			HttpResponse response = client.execute(post);
			HttpEntity resEntity = response.getEntity();			
			
			// With no response entity the string stays empty, and new JSONObject("") throws. The
			// run then ends with that exception's message.
			settingsJson = "";
			if (resEntity != null) {
				settingsJson = EntityUtils.toString(resEntity);
			}

			File sDir = context.getFileStreamPath("setting");
			if(!sDir.exists())
				sDir.mkdirs();

			JSONObject jobj = new JSONObject(settingsJson);
			JSONArray formsArray = jobj.getJSONArray("forms");
			JSONArray dsArray = jobj.getJSONArray("datasets");
			// Each get call throws when its key is missing, so all three keys are required.
			String extras = jobj.getString("extras");

			for (int i = 0; i < formsArray.length(); i++) {
				
				String name = formsArray.getJSONObject(i).getString("Name");
				String ftype = formsArray.getJSONObject(i).getString("FType");
				// For example, Name "Survey" gives "Survey.htm".
				String res = name + ".htm";

				// Skips any form whose file would resolve outside the forms directory, such as a
				// name containing "../". Such a form is neither downloaded nor listed.
				if (!isInsideDir(oDir, new File(oDir, res)))
					continue;

				// Names still in oldFormsList after this loop are the local forms the server did
				// not send, and they are deleted at the end.
				if (oldFormsList.contains(res))
					oldFormsList.remove(res);
				
				// Only FType "1" goes into frforms.txt. FType "2" stores "woform" under "ftype".
				// Forms of every type are still downloaded.
				if(ftype.equalsIgnoreCase("1"))
					aList.add(name); // "aList" -> A list of all the forms with FType=1
				else if(ftype.equalsIgnoreCase("2")) {					
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putString("ftype", "woform");
					editor.commit();	
				}

				File formsDir = context.getFileStreamPath("forms");

				if(!formsDir.exists())
					formsDir.mkdirs();

				// The name is URL-encoded, so "A B" is sent as "A+B".
				String postURL = "https://forms-server.example/mobile/forms?dd=" + dateFormat.format(now) + "&item=" + URLEncoder.encode(name, "UTF-8");
				String pathToSave = formsDir.getAbsolutePath() + "/" + name + ".htm";
				webRequest(postURL, name, user, pass, account, imei, pathToSave, "forms", context);				
			}			

			for (int k = 0; k < dsArray.length(); k++) {

				String datasetName = dsArray.getJSONObject(k).getString("Name");	
				try	{
					BizDbAdapter bDb = new BizDbAdapter(context);
					bDb.open();
					// A failed drop is only logged, so the new dataset is still fetched.
					try	{
						bDb.dropCustomtables(datasetName);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					bDb.close();

					String postURL = "https://forms-server.example/mobile/datasets?dd=" + dateFormat.format(now) + "&item=" + URLEncoder.encode(datasetName, "UTF-8");
					webRequest(postURL, datasetName, user, pass, account, imei,"", "datasets", context);
				}
				catch(Exception e) {
					// Rethrowing ends the whole run before frforms.txt and "formsloaded" are
					// updated.
					throw e;
				}
			}

			// "NA", in any letter case, means there are no extra files to fetch.
			if(!extras.equalsIgnoreCase("NA")) {

				File file = new File(context.getCacheDir(), "jss.zip");
				if (file.exists())
					file.delete();

				String postURL = "https://forms-server.example/mobile/extras?dd=" + dateFormat.format(now) + "&item=" + extras;
				webRequest(postURL, "support files", user, pass, account, imei, file.getAbsolutePath(), "extras", context);

				String zipFile = file.getAbsolutePath();
				File dir = context.getFileStreamPath("forms");		
				File extrasDir = new File(dir, "extras");
				if(!extrasDir.exists())
					extrasDir.mkdirs();

				String unzipLocation = extrasDir.getAbsolutePath() + "/";

				File mDirMain = new File(unzipLocation);
				// Deletes the entries directly inside extras before the archive is unpacked there.
				if (mDirMain.exists()) {
					String[] names = mDirMain.list();
					for (String str : names) {
						new File(mDirMain, str).delete();
					}
				}
				new ZipClass(zipFile, unzipLocation).unzip();
				file.delete();
			}
			// With no FType "1" forms the file is deleted, so the list then has nothing to read.
			if(aList.size() > 0) {
				File fFile = new File(sDir, "frforms.txt");
				BufferedWriter bw = new BufferedWriter(new FileWriter(fFile, false));
				for (String formName : aList) {
					bw.write(formName);
					bw.newLine();
				}
				bw.close();
			}
			else
				new File(sDir, "frforms.txt").delete();
			if(oldFormsList.size() > 0) {
				for (String str : oldFormsList) {
					new File(oDir, str).delete();					
				}
			}
			// Reached only when every download, parse and unzip above has succeeded.
			retval = "Forms downloaded.";
			
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean("formsloaded", true);
			editor.commit();
		}
		catch (Exception e)	{
			e.printStackTrace();
			retval = e.getMessage();
		}
		return retval;
	}

	/**
	 * The separator is appended so a sibling whose name shares a prefix does not pass. For
	 * example, a file under ".../forms2/" does not match the base ".../forms/".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
    
    /**
     * Posts the credentials without the version code and reports progress through message 1. The
     * mAction value selects how the reply is handled: "forms" saves it as text at pathToSave,
     * "datasets" parses it as XML into ParserDSTableView, and "extras" saves the raw bytes at
     * pathToSave. Any other value only sends the request. Errors are logged and rethrown to
     * reloadSetting.
     */
    private String webRequest(String postURL, String fname, String user, String pass, String account, String imei, 
    		String pathToSave, String mAction, Context context) throws Exception {
    	
		HttpClient client;
		MultipartEntity reqEntity;
		String retval = "";
		
    	try {    	
    		Bundle bundle = new Bundle();				
			bundle.putString("msg", "Downloading " + fname + "...");
			Message msg = new Message();
			msg.what = 1;
			msg.setData(bundle);
			mHandler.sendMessage(msg);			
			
    		client = UtilityShared.getNewHttpClient();        
        	HttpPost post = new HttpPost(postURL);        	
        	reqEntity = new MultipartEntity();
        	
			ContentBody unameBody = new StringBody(user);
			reqEntity.addPart("uname", unameBody);
			ContentBody pwordBody = new StringBody(pass);
			reqEntity.addPart("pword", pwordBody);
			ContentBody accBody = new StringBody(account);
			reqEntity.addPart("acc", accBody);
			ContentBody imeiBody = new StringBody(imei);
			reqEntity.addPart("imei", imeiBody);

			post.setEntity(reqEntity);

			HttpResponse response = client.execute(post);
			HttpEntity resEntity = response.getEntity();
			
			if (mAction.equalsIgnoreCase("forms")) {				
				Bundle savingBundle = new Bundle();				
				savingBundle.putString("msg", "Saving " + fname + "...");
				Message savingMsg = new Message();
				savingMsg.what = 1;
				savingMsg.setData(savingBundle);
				mHandler.sendMessage(savingMsg);			
				

				String resString = "";
				if (resEntity != null) {
					resString = EntityUtils.toString(resEntity);
				}

				File outFile = new File(pathToSave);
				// false opens the file in overwrite mode, so a re-downloaded form replaces the old
				// file instead of being appended to it.
				FileOutputStream fos = new FileOutputStream(outFile, false);
				OutputStreamWriter osw = new OutputStreamWriter(fos);
				osw.write(resString);

				osw.flush();
				osw.close();
				fos.flush();
				fos.close();
			}
			else if (mAction.equalsIgnoreCase("datasets")) { 

				Bundle savingBundle = new Bundle();				
				savingBundle.putString("msg", "Saving " + fname + "...");
				Message savingMsg = new Message();
				savingMsg.what = 1;
				savingMsg.setData(savingBundle);
				mHandler.sendMessage(savingMsg);				
				
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xmlReader = sp.getXMLReader();
				// Resolve every external entity to empty content
				xmlReader.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				// The dataset name is passed to the content handler, which receives the parse
				// events for this reply.
				ParserDSTableView dsp = new ParserDSTableView(context, fname);
				xmlReader.setContentHandler(dsp);

				String resString = "";
				if (resEntity != null) {
					resString = EntityUtils.toString(resEntity);
				}

				// getBytes uses the platform default charset to turn the decoded text back into
				// bytes for the parser.
				ByteArrayInputStream in = new ByteArrayInputStream(resString.getBytes());			
				InputSource source = new InputSource(in);
				xmlReader.parse(source);
			}
			else if (mAction.equalsIgnoreCase("extras")) {

				Bundle savingBundle = new Bundle();				
				savingBundle.putString("msg", "Saving " + fname + "...");
				
				Message savingMsg = new Message();
				savingMsg.what = 1;
				savingMsg.setData(savingBundle);
				mHandler.sendMessage(savingMsg);				
				
				// The whole body is buffered in memory first, then copied to the file in 4096-byte
				// chunks.
				InputStream input = new ByteArrayInputStream(EntityUtils.toByteArray(resEntity));
				byte data[] = new byte[4096];
				int count;

				FileOutputStream out = new FileOutputStream(new File(pathToSave));
				while ((count = input.read(data)) != -1) {
					out.write(data, 0, count);
				}

				input.close();
				out.flush();
				out.close();
			}    	
    	}
    	catch(Exception e) { e.printStackTrace(); throw e;}
        // retval is never changed, so the method returns an empty string whenever it does not
        // throw.
        return retval;
    }
}
