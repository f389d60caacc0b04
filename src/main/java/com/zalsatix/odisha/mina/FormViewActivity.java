/*
 * Displays one HTML form from the app's forms folder in a WebView and lets the page's script read
 * and store report data through a FormInterface bridge registered under the name "Android".
 * onCreate takes the user, account, form name, mode and file name from the intent, and falls back
 * to the stored credentials for user and account. In "open" mode it first loads the saved report's
 * mdata and its image list. Pictures come back through onActivityResult into the images list. save
 * writes that list into the report JSON under bfiles and, joined with commas, into the database
 * row.
 */
package com.zalsatix.odisha.mina;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows files/forms/NAME.htm in a WebView. The form's script reaches the report through the
 * "Android" interface: getData, save, takePicture and query.
 */
public class FormViewActivity extends Activity {

	/**
	 * Request code given to startActivityForResult by takePicture and checked in onActivityResult,
	 * so results for any other request are ignored.
	 */
	private static final int TAKE_PICTURE = 1;
	/**
	 * A mode of "open" edits the existing report named by filename; any other value, null
	 * included, makes save create a new file name and insert a row.
	 */
	private String username, account, formname, mode, filename;
	/**
	 * Stays "" unless an opened report is read successfully, so getData hands a new form an empty
	 * string rather than null.
	 */
	private String savedData = "";
	/**
	 * Picture paths in the order they arrived; for an opened report the saved paths come first and
	 * each new picture is appended after them.
	 */
	private List<String> images = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_view);
		Intent it = getIntent();
		BizCredentials bizCred = UtilityShared.getUserCredentials(this);
		// An extra takes priority over the stored credentials, and bizCred is dereferenced only
		// when that extra is missing.
		username = it.hasExtra("username") ? it.getStringExtra("username") : bizCred.username;
		account = it.hasExtra("account") ? it.getStringExtra("account") : bizCred.account;
		formname = it.getStringExtra("formname");
		mode = it.getStringExtra("mode");
		filename = it.getStringExtra("filename");

		if ("open".equals(mode)) {
			try {
				// mdata is kept as JSON text because getData returns it to the page script as a
				// string; a missing file or key goes to the catch and leaves savedData "".
				savedData = readReport(getFileStreamPath("bfiles"), filename).getJSONObject("mdata").toString();
				BizDbAdapter db = new BizDbAdapter(this);
				db.open();
				String istr = db.getReportImages(filename);
				db.close();
				if (!TextUtils.isEmpty(istr)) {
					// The database holds the paths as one comma-separated string, so "a.jpg,b.jpg"
					// becomes two entries; an empty or null string adds nothing.
					images.addAll(Arrays.asList(istr.split(",")));
				}
			} catch (Exception e) {
				// A failure is only logged; the form still loads, with no data.
				UtilityShared.writeErrors(this, " { Exception:FormView-open-" + e.getMessage() + " } ");
			}
		}

		WebView webView = (WebView) findViewById(R.id.form_webview);
		// Script must be enabled for the page to call the bridge, and only methods marked
		// @JavascriptInterface are visible to it.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new FormInterface(), "Android");
		// Builds a file: URL for forms/NAME.htm inside the app's private files directory.
		webView.loadUrl(Uri.fromFile(new File(getFileStreamPath("forms"), formname + ".htm")).toString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture, a result with no intent, or a blank imagefile extra adds nothing to
		// the list.
		if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK && data != null) {
			String imagefile = data.getStringExtra("imagefile");
			if (!TextUtils.isEmpty(imagefile)) {
				images.add(imagefile);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the whole file into a buffer sized from its length and parses it as UTF-8 JSON; a
	 * missing file or bad JSON throws to the caller.
	 */
	static JSONObject readReport(File dir, String name) throws Exception {
		File file = new File(dir, name);
		byte[] buf = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		in.read(buf);
		in.close();
		return new JSONObject(new String(buf, "UTF-8"));
	}

	/**
	 * Creates the folder on first use, then overwrites any existing file, since append is false,
	 * with the report's text in UTF-8.
	 */
	static void writeReport(File dir, String name, JSONObject report) throws Exception {
		if (!dir.exists()) {
			dir.mkdirs();
		}
		OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(new File(dir, name), false), "UTF-8");
		osw.write(report.toString());
		osw.close();
	}

	/**
	 * Inner class, so each bridge reads and writes this activity's fields directly and sees the
	 * state that onCreate and onActivityResult built.
	 */
	public class FormInterface {

		/** The saved mdata of the opened report, "" for a new one. */
		@JavascriptInterface
		public String getData() {
			return savedData;
		}

		/** Saves the form's data as a ready report or, when ready is false, as a draft. */
		@JavascriptInterface
		public void save(String data, String identifier, boolean ready) {
			// The same status string goes into the header's ftype and into the database row:
			// "ready" for a finished report, "edit" for a draft.
			String rstatus = ready ? "ready" : "edit";
			// Formats as day/month/year with 24-hour time, and the one string is used for both the
			// header and the database.
			String rdate = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date());
			// Joined before the JSON is built; ["a.jpg","b.jpg"] gives "a.jpg,b.jpg", the form
			// that onCreate splits back into a list.
			String imgs = TextUtils.join(",", images);
			try {
				JSONObject header = new JSONObject();
				header.put("did", UtilityShared.getUserCredentials(FormViewActivity.this).imei);
				header.put("ftype", rstatus);
				header.put("fdate", rdate);
				header.put("fuser", username);
				header.put("facc", account);
				header.put("form", formname);
				header.put("identifier", identifier);
				header.put("version", "11");
				JSONObject report = new JSONObject();
				report.put("header", header);
				// data must be the text of a JSON object; anything else throws here, so nothing is
				// written and the activity stays open.
				report.put("mdata", new JSONObject(data));
				report.put("img", new JSONArray(images));
				report.put("sign", new JSONArray());

				boolean isNew = !"open".equals(mode);
				if (isNew) {
					// A new report gets a name from the current time in milliseconds, such as
					// "Data" + millis + ".json", and the field keeps it.
					filename = "Data" + System.currentTimeMillis() + ".json";
				}
				// The file is written before the database is touched, so a failed write leaves the
				// table unchanged.
				writeReport(getFileStreamPath("bfiles"), filename, report);
				BizDbAdapter db = new BizDbAdapter(FormViewActivity.this);
				db.open();
				// New reports are inserted, while opened ones are updated by filename, so saving a
				// reopened report twice still leaves one row.
				if (isNew) {
					db.insertReport(rstatus, formname, identifier, filename, rdate, imgs, "");
				} else {
					db.updateReports(filename, rstatus, identifier, rdate, imgs, "");
				}
				db.close();
				// Broadcasts a "fill" update so screens listening on BizService.BROADCAST_ACTION
				// can reload the reports.
				sendBroadcast(new Intent(BizService.BROADCAST_ACTION).putExtra("type", "fill"));
				// RESULT_OK and finish are reached only after the file and the row are both
				// stored; any exception skips them.
				setResult(RESULT_OK);
				finish();
			} catch (Exception e) {
				UtilityShared.writeErrors(FormViewActivity.this, " { Exception:FormView-save-" + e.getMessage() + " } ");
			}
		}

		/** Opens the camera, with the location screen when gps is true. */
		@JavascriptInterface
		public void takePicture(boolean gps) {
			// The chosen camera screen returns its imagefile extra to onActivityResult under
			// TAKE_PICTURE.
			startActivityForResult(new Intent(FormViewActivity.this, gps ? CameraViewGPS.class : CameraView.class), TAKE_PICTURE);
		}

		/** Runs a query on the downloaded dataset tables; the rows come back as a JSON array. */
		@JavascriptInterface
		public String query(String sql) {
			// Starts empty, so a failing query logs the error and still returns "[]".
			JSONArray rows = new JSONArray();
			BizDbAdapter db = new BizDbAdapter(FormViewActivity.this);
			db.open();
			try {
				Cursor c = db.fetchDsData(sql);
				while (c.moveToNext()) {
					JSONObject row = new JSONObject();
					for (int i = 0; i < c.getColumnCount(); i++) {
						// Every column is read as a string under its column name, so "select code,
						// name from Blocks" gives one {"code":…,"name":…} object per row.
						row.put(c.getColumnName(i), c.getString(i));
					}
					rows.put(row);
				}
				c.close();
			} catch (Exception e) {
				UtilityShared.writeErrors(FormViewActivity.this, " { Exception:FormView-query-" + e.getMessage() + " } ");
			} finally {
				// The adapter is closed whether or not the query threw.
				db.close();
			}
			return rows.toString();
		}
	}
}
