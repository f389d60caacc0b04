/*
 * Entry screen that chooses between registering, logging in with a password and going straight to
 * MainActivity. The choice rests on credentials that UtilityShared finds and on a loggedin flag in
 * the zalsatixPrefs preferences. Registration posts the form on a background thread, saves the
 * entered credentials and any server URL, then signals mHandler, which toasts the result and shows
 * the login view on success. Login checks the typed password against the stored one and sets
 * loggedin. Forgot-password requests report back through the same handler, and push registration
 * is requested once credentials exist.
 */
package com.zalsatix.odisha.mina;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.FileWriter;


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

public class LoginActivity extends ActionBarActivity {

	private SharedPreferences sharedPrefs;
	private static Button lgn;
	private static Button reg;
	private static TextView tvuname;
	private static EditText etuser;
	private static EditText etpassword;
	private static EditText etaccount;

	boolean loginmode = false;
	private String username;
	private String password;
	private String account;
	private String imei;
	private int newVersion;
	private TextView createAccountTv;
	private TextView termsTv;
	private ProgressDialog pd;
	private TextView forgotPassTv;

	private static final int TRIAL_ACTIVITY = 0;
	private static final int SEND_PASSWORD = 1;
	private static final int REG_SUCCESS = 2;
	private String val = "";
	boolean firstLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the launcher reopens the app while this task already holds activities, this
		// duplicate finishes instead of stacking a second copy.
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();

			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& intentAction != null
					&& intentAction.equals(Intent.ACTION_MAIN)
					) {
				finish();
				return;
			}
		}

		sharedPrefs = getSharedPreferences("zalsatixPrefs", MODE_PRIVATE);

		// checkCredentials returns 1, after filling username, password, account and imei, only
		// when stored credentials exist; otherwise the registration form is shown.
		if (checkCredentials() == 1) {
			loginmode = true;
			String gcmId = sharedPrefs.getString("gcmId", "noid");
			newVersion = sharedPrefs.getInt("version", 0);
			int gcmSent = sharedPrefs.getInt("gcmIdSent", 0);
			// "noid" is the fallback for no stored push id, so registration is requested; an
			// existing id is re-sent only while gcmIdSent is still 0.
			if (gcmId.equalsIgnoreCase("noid")) {
				registerForGcm();
			} else {
				if (gcmSent == 0) {
					UtilityShared.sendGcmIdToServer(this, gcmId);
				}
			}
			int logged = sharedPrefs.getInt("loggedin", 0);
			// A loggedin value of 1 skips the password prompt; it is set by a successful login or
			// by onActivityResult.
			if (logged == 1) {
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				UtilityShared.newversion = newVersion;
				UtilityShared.firstlogin="false";
				startActivity(intent);
				finish();
			} else {
				showlogin();
			}

		} else {
			showreg();
		}
	}

	/**
	 * Called from the registration worker thread. Returns the raw server body or an error message.
	 * On a body starting with "success" it saves the credentials and imei to preferences, sets
	 * firstLogin and appends a comma-separated line to settings/userlist, creating that folder if
	 * needed.
	 */
	public String saveRegisteredUser(String uname, String pass, String acc) {
		String retval = "";
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		imei = telephonyManager.getDeviceId();
		try {
			HttpClient client = getNewHttpClient();
			String postURL = "https://server.example/mobile/mreg";
			HttpPost post = new HttpPost(postURL);
			post.setHeader("User-Agent",
					"Apache-HttpClient/UNAVAILABLE (java 1.4)");
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("uname", new StringBody(uname));
			reqEntity.addPart("pword", new StringBody(pass));
			reqEntity.addPart("account", new StringBody(acc));
			reqEntity.addPart("imei", new StringBody(imei));
			post.setEntity(reqEntity);
			HttpResponse response = client.execute(post);
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {
				retval = EntityUtils.toString(resEntity);
				if (retval.startsWith("success")) {
					// Store the credentials in shared preferences
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putString("bizuser", uname);
					editor.putString("bizpass", pass);
					editor.putString("account", acc);
					editor.putString("imei", imei);
					editor.commit();
					firstLogin = true;
					File dir = getFileStreamPath("settings");
					dir.mkdirs();
					FileWriter fw = new FileWriter(new File(dir, "userlist"), true);
					fw.write(uname + "," + pass + "," + acc + "\n");
					fw.close();
				}
			}
		} catch (Exception e) {
			// An unknown-host failure becomes a readable connectivity message; any other exception
			// message is returned as is and later toasted by the handler.
			if (e.getMessage().contains("Unknown host")) {
				retval = "Internet connection not available.";
			} else {
				retval = e.getMessage();
			}
		}
		return retval;
	}

	/**
	 * Returns 1 and copies the stored credentials into the fields used by login and
	 * forgot-password; returns 0 when none are found or the lookup throws.
	 */
	private int checkCredentials() {
		try {
			BizCredentials bizCred = UtilityShared.getUserCredentials(this);
			if (bizCred == null) {
				return 0;
			} else {
				username = bizCred.username;
				password = bizCred.password;
				account = bizCred.account;
				imei = bizCred.imei;
				return 1;
			}
		} catch (Exception ex) {
			return 0;
		}

	}

	/**
	 * The password check is done locally against the stored value, without contacting the server.
	 */
	protected void showlogin() {
		setContentView(R.layout.login);
		tvuname = (TextView) findViewById(R.id.username);
		tvuname.setText(username + " (" + account + ")");
		etpassword = (EditText) findViewById(R.id.password);
		lgn = (Button) findViewById(R.id.buttonSignIn);

		lgn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String enteredpass = etpassword.getText().toString();
				if (enteredpass.equals(password)) {
					loginmode = true;
					Intent intent = new Intent(LoginActivity.this,
							MainActivity.class);
					UtilityShared.newversion = newVersion;
					// firstLogin is true only when this activity instance has just completed
					// registration, and it is passed to MainActivity through UtilityShared.
					if (firstLogin) {
						UtilityShared.firstlogin="true";
					} else {
						UtilityShared.firstlogin="false";
					}
					SharedPreferences.Editor editor = sharedPrefs.edit();
					// Persisting loggedin lets onCreate skip straight to MainActivity on the next
					// launch.
					editor.putInt("loggedin", 1);
					editor.commit();
					startActivity(intent);
					finish();
					Toast.makeText(getApplicationContext(),
							"Login successful." , Toast.LENGTH_SHORT).show();
				}

				else {
					Toast.makeText(getApplicationContext(),
							"Incorrect Password.",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		forgotPassTv = (TextView) findViewById(R.id.login_forgot_tv);
		forgotPassTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendPasswordDialog();
			}
		});
	}

	protected void showreg() {
		// isRegistered is cleared only when online; offline it keeps its previous value.
		if (isNetworkPresent()) {
			UtilityShared.isRegistered = false;
		}
		setContentView(R.layout.register);
		
		createAccountTv = (TextView)findViewById(R.id.newAccounttv);
		// The sign-up link starts invisible, though a click listener is still attached to it
		// below.
		createAccountTv.setVisibility(View.INVISIBLE);
		
		reg = (Button) findViewById(R.id.buttonRegister);
		
		reg.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				
				if(isNetworkPresent()){
					etuser = (EditText) findViewById(R.id.rusername);
					etpassword = (EditText) findViewById(R.id.rpassword);
					etaccount = (EditText) findViewById(R.id.raccount);
					username = etuser.getText().toString();
					password = etpassword.getText().toString();
					account = etaccount.getText().toString();

					// An empty string means no push id has been stored yet, so the worker requests
					// registration instead of re-sending an id.
					String gcmId = sharedPrefs.getString("gcmId", "");
					
					if (username.length() > 0 && password.length() > 0
							&& account.length() > 0) {
						pd = ProgressDialog.show(LoginActivity.this,
								"Verifying account", "Please wait...", true,
								true);
						// The network call runs off the main thread. Its result returns through
						// the shared val field and a message to mHandler, because views may only
						// be touched on the main thread.
						new Thread() {
							@Override
							public void run() {
								try {

									val = saveRegisteredUser(username,
											password, account);
									if (val.startsWith("success")) {
										UtilityShared.isRegistered = true;
									// A reply such as "success;abc" splits into [success, abc] and
									// stores abc as surl; a plain "success" stores nothing.
									if (val.contains(";")) {
										String parts[] = val.split(";");
										SharedPreferences.Editor editor = sharedPrefs.edit();
										editor.putString("surl", parts[1]);								
										editor.commit();
									    }
										if (gcmId.equalsIgnoreCase("")) {
											registerForGcm();
										} else {
											UtilityShared.sendGcmIdToServer(
													LoginActivity.this, gcmId);
										}
									}
								} catch (Exception ex) {
								}
								
								pd.dismiss();
								// Sent on failure too; the handler reads val to choose between the
								// success path and toasting the error text.
								mHandler.sendEmptyMessage(REG_SUCCESS);
							}

						}.start();
					} else {
						Toast.makeText(
								getApplicationContext(),
								"Please enter all the details and press Verify Account.",
								Toast.LENGTH_LONG).show();
					}
				}
				else {
				Toast.makeText(
						getApplicationContext(),
						"Network not available. Please check your internet connection and try again.",
						Toast.LENGTH_LONG).show();
				}
			}
		});
		
		createAccountTv = (TextView)findViewById(R.id.newAccounttv);
		createAccountTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/signup.aspx"));
				startActivity(intent);				
			}
		});
		termsTv=(TextView)findViewById(R.id.register_terms_tv);
		termsTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/mobile-privacy.htm"));
				startActivity(intent);							
			}
		});
	}
	
	/**
	 * Created during construction on the main thread, so its callback runs there and can show
	 * toasts and swap layouts.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what){
				case SEND_PASSWORD:
					String msgstr = msg.getData().getString("retstr");
					Toast.makeText(getApplicationContext(), msgstr,
							Toast.LENGTH_LONG).show();
					break;
				
				case REG_SUCCESS:
					if(val.startsWith("success"))
					{
						Toast.makeText(getApplicationContext(), "Verification successful.",
								Toast.LENGTH_SHORT).show();
						// The login view reuses the username, password and account fields filled
						// from the registration form.
						showlogin();
					}
					else
					{
						Toast.makeText(getApplicationContext(),val,
								Toast.LENGTH_SHORT).show();						
					}
					break;
		}
		return true;
	}
	});
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A TRIAL_ACTIVITY result of RESULT_OK marks the user registered, requests push
		// registration and logs in without a password check.
		if (requestCode == TRIAL_ACTIVITY && resultCode == RESULT_OK) {
			UtilityShared.isRegistered = true;
			registerForGcm();
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putInt("loggedin", 1);
			editor.commit();
			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks device and manifest support, then sends the REGISTER intent with an app PendingIntent
	 * and a sender id; any failure is only printed.
	 */
	private void registerForGcm() {
		try {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			Intent registrationIntent = new Intent(
					"com.google.android.c2dm.intent.REGISTER");
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(this,
					0, new Intent(), 0));
			registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");
			startService(registrationIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * True only when an active network exists and reports connected.
	 */
	private boolean isNetworkPresent() {
		boolean isNetwork=true;
		ConnectivityManager connectivtyMangaer= (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		
		NetworkInfo nInfo = connectivtyMangaer.getActiveNetworkInfo();
		if(nInfo==null||!nInfo.isConnected()){
			isNetwork=false;
		}		
		return isNetwork;
	}
	
	/**
	 * Registers HTTP on port 80 and HTTPS on port 443 with UTF-8 content and a thread-safe
	 * connection manager; if setup throws, a default client is returned instead.
	 */
	public HttpClient getNewHttpClient() {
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
	 
	        return new DefaultHttpClient(ccm, params);
	    } catch (Exception e) {
	        return new DefaultHttpClient();
	    }
	}
	
	private void sendPasswordDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(Html.fromHtml("Password will be sent to your registered email id. Press send to continue."))
				.setCancelable(false).setTitle("Forgot password")
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						
						if(isNetworkPresent()){
							// This local dialog shadows the pd field, so dismissing it does not
							// affect the registration progress dialog.
							final ProgressDialog pd = ProgressDialog.show(LoginActivity.this, "Requesting password.", 
									"Please wait...", true, true);
							new Thread(){
								public void run() {
									String retval=sendPassword();
									Message msg= new Message();
									Bundle bundel = new Bundle();
									bundel.putString("retstr", retval);
									msg.what=SEND_PASSWORD;
									msg.setData(bundel);
									// The reply travels to mHandler as SEND_PASSWORD with its text
									// under "retstr", and is toasted on the main thread.
									mHandler.sendMessage(msg);
									pd.dismiss();
								};
							}.start();
						}				
						 else {
								Toast.makeText(getApplicationContext(),
										"Internet connection not available.",
										Toast.LENGTH_LONG).show();
							}
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Posts the username and account loaded by checkCredentials. A body starting with "success"
	 * becomes a fixed confirmation, other bodies pass through, and any exception yields "Error.".
	 */
	private String sendPassword() {
		String retval="";
		try {
			HttpClient client = getNewHttpClient();
			String postURL = "https://server.example/mobile/forgotpass";
			HttpPost post = new HttpPost(postURL);
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("uname", new StringBody(username));
			reqEntity.addPart("acc", new StringBody(account));
			post.setEntity(reqEntity);
			HttpResponse response = client.execute(post);
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {
				retval = EntityUtils.toString(resEntity);
				if (retval.startsWith("success")) {
					retval = "Password sent to your registered email id.";
				}
			}
		} catch (Exception e) {
			retval = "Error.";
		}
		return retval;
	}
}
