/*
 * Robolectric tests that drive FormViewActivity through its "Android" bridge, calling it as the
 * page script would, and then check the reports table and the JSON files under bfiles. Each test
 * starts from TestSupport.device() and a stored account. Helpers fetch the bridge from the shadow
 * WebView, read a report row, and assert that a where clause matches exactly one row. Later tests
 * reach the same reports through the Reports list popup shown by MainActivity, covering open, copy
 * and delete. A dataset test fills tables with ParserDSTableView before querying them.
 */
package com.zalsatix.odisha.mina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(AppTestRunner.class)
public class FormViewActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.device();
		TestSupport.storeAccount();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Reads the bridge back from the shadow WebView under "Android", so tests call the very object
	 * the page would.
	 */
	private static FormViewActivity.FormInterface form(FormViewActivity activity) {
		return (FormViewActivity.FormInterface) shadowOf((WebView) activity.findViewById(R.id.form_webview)).getJavascriptInterface("Android");
	}

	private static FormViewActivity start(Intent extras) {
		// setup() runs the activity through create, start, resume and visible, so the URL load and
		// the bridge registration in onCreate have already happened.
		return Robolectric.buildActivity(FormViewActivity.class, extras).setup().get();
	}

	private Intent newReport(String formname) {
		// Any mode other than "open" makes save create a new file and insert a row.
		return new Intent(app, FormViewActivity.class).putExtra("formname", formname).putExtra("mode", "new").putExtra("status", "new");
	}

	/**
	 * Returns rstatus, identifier, images and formname for the file, or null when no row exists,
	 * which the delete check relies on.
	 */
	private String[] row(String filename) {
		BizDbAdapter db = new BizDbAdapter(app).open();
		Cursor c = db.fetchDsData("select rstatus, identifier, images, formname from reports where filename='" + filename + "'");
		String[] r = c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) } : null;
		c.close();
		db.close();
		return r;
	}

	/**
	 * Fails unless exactly one row matches, so a duplicate insert or a missing update shows up
	 * here.
	 */
	private String only(String where) {
		assertEquals("1", TestSupport.value("select count(*) from reports where " + where));
		return TestSupport.value("select filename from reports where " + where);
	}

	@Test
	public void newReportWithAPhotoIsSavedAsDraftOrReady() throws Exception {
		FormViewActivity activity = start(newReport("Survey"));
		// The loaded URL ending in /forms/Survey.htm confirms the file URL built from formname.
		assertTrue(shadowOf((WebView) activity.findViewById(R.id.form_webview)).getLastLoadedUrl().endsWith("/forms/Survey.htm"));
		assertEquals("", form(activity).getData());

		// takePicture(false) must start CameraView; the test builds that screen from the captured
		// intent, calls surfaceCreated itself before pressing the shutter, and passes the result
		// back through receiveResult so onActivityResult appends the path.
		form(activity).takePicture(false);
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(CameraView.class.getName(), camera.getComponent().getClassName());
		CameraView cameraView = Robolectric.buildActivity(CameraView.class, camera).setup().get();
		cameraView.surfaceCreated(null);
		cameraView.findViewById(R.id.takepicture).performClick();
		Intent picture = shadowOf(cameraView).getResultIntent();
		String path = picture.getStringExtra("imagefile");
		assertTrue(new File(path).isAbsolute() && new File(path).exists());
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, picture);

		// the pictures folder made anew on first use; the GPS button pressed with no location provider on
		new File(path).delete();
		// Removing the picture and its folder checks that the GPS camera makes the folder again on
		// its own.
		new File(path).getParentFile().delete();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Every provider is disabled so the GPS button runs with no location available.
		for (String provider : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(provider, false);
		}
		form(activity).takePicture(true);
		Intent gpsCamera = shadowOf(activity).getNextStartedActivityForResult().intent;
		CameraViewGPS gpsView = Robolectric.buildActivity(CameraViewGPS.class, gpsCamera).setup().get();
		gpsView.findViewById(R.id.gpsbtn).performClick();
		gpsView.surfaceCreated(null);
		gpsView.findViewById(R.id.takepicture_gps).performClick();
		Intent gpsPicture = shadowOf(gpsView).getResultIntent();
		String gpsPath = gpsPicture.getStringExtra("imagefile");
		assertTrue(new File(gpsPath).isAbsolute() && new File(gpsPath).exists());
		shadowOf(activity).receiveResult(gpsCamera, Activity.RESULT_OK, gpsPicture);

		// ready=false gives rstatus "edit", and the images column holds both paths in the order
		// taken, joined by a comma.
		form(activity).save("{\"households\":\"12\"}", "Puri", false);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String draft = only("rstatus='edit'");
		assertEquals("Puri", row(draft)[1]);
		assertEquals(path + "," + gpsPath, row(draft)[2]);
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(app.getFileStreamPath("bfiles"), draft).toPath())));
		assertEquals("12", saved.getJSONObject("mdata").getString("households"));
		assertEquals("Survey", saved.getJSONObject("header").getString("form"));
		// The img array in the JSON file keeps the same order, so the first camera's path is at
		// index 0.
		assertEquals(path, saved.getJSONArray("img").getString(0));

		// A second new report saved as ready gets its own file name, which shows the draft was not
		// overwritten.
		FormViewActivity second = start(newReport("Survey"));
		form(second).save("{}", "Konark", true);
		assertNotEquals(draft, only("rstatus='ready'"));
	}

	@Test
	public void openedReportGetsItsDataAndIsSavedInPlace() throws Exception {
		// A draft is saved first so there is a real file to open.
		FormViewActivity first = start(newReport("Inspection"));
		form(first).save("{\"result\":\"ok\"}", "WO-1", false);
		String file = only("rstatus='edit'");

		Intent open = new Intent(app, FormViewActivity.class).putExtra("mode", "open").putExtra("filename", file)
				.putExtra("formname", "Inspection").putExtra("status", "edit");
		FormViewActivity activity = start(open);
		// In open mode getData returns the saved mdata text.
		assertEquals("ok", new JSONObject(form(activity).getData()).getString("result"));
		form(activity).save("{\"result\":\"done\"}", "WO-1", true);
		// only("1=1") shows the update happened in place: still one row, under the same file name.
		assertEquals(file, only("1=1"));
		assertEquals("ready", row(file)[0]);
		assertTrue(new String(Files.readAllBytes(new File(app.getFileStreamPath("bfiles"), file).toPath())).contains("done"));
	}

	@Test
	public void datasetQueryAnswersTheStoredRows() throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		// Three Blocks rows are parsed; the middle one has an extra column.
		reader.setContentHandler(new ParserDSTableView(app, "Blocks"));
		// a row with an extra column is left out, and the next row is stored whole
		reader.parse(new InputSource(new StringReader("<data><Blocks><code>B1</code><name>Nimapara</name></Blocks><Blocks><code>B2</code><name>Delang</name><extra>x</extra></Blocks>"
				+ "<Blocks><code>B3</code><name>Gop</name></Blocks></data>")));
		// A second table is parsed with no rows at all before the form is started.
		reader.setContentHandler(new ParserDSTableView(app, "Wards"));
		reader.parse(new InputSource(new StringReader("<data></data>")));
		FormViewActivity activity = start(newReport("Survey"));
		// Only B1 and B3 are stored, so two rows come back, and ordered by code the second one is
		// Gop.
		JSONArray rows = new JSONArray(form(activity).query("select code, name from Blocks order by code"));
		assertEquals(2, rows.length());
		assertEquals("Gop", rows.getJSONObject(1).getString("name"));
	}

	private ListView reportsList() {
		// Builds MainActivity and idles the main looper so the default Reports fragment is
		// attached before its list is read.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Fragment reports = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		return (ListView) reports.getView().findViewById(R.id.reports_listview);
	}

	private Dialog popup(ListView list, int position) {
		// Clicks the item with a freshly built row view; the popup is whatever dialog was shown
		// last.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void popupOpensCopiesAndDeletesReports() throws Exception {
		ListView list = reportsList();
		FormViewActivity first = start(newReport("Survey"));
		form(first).save("{\"note\":\"n\"}", "Puri", false);
		// Idling lets the list pick up the report just saved before its count is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		String file = only("1=1");
		File bfiles = app.getFileStreamPath("bfiles");

		// The popup's Open starts FormViewActivity in open mode with this file, and saving it as
		// ready updates the one row the list shows.
		popup(list, 0).findViewById(R.id.main_list_popup_opentv).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("open", open.getStringExtra("mode"));
		assertEquals(file, open.getStringExtra("filename"));
		form(start(open)).save("{\"note\":\"n\"}", "Puri", true);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("ready", ((ReportsListActivityItems) list.getAdapter().getItem(0)).status);

		// Copy must add a new draft file with the same identifier and mdata but an empty images
		// column, giving the list two items.
		popup(list, 0).findViewById(R.id.main_list_popup_copytv).performClick();
		String copy = only("rstatus='edit'");
		assertNotEquals(file, copy);
		assertEquals("Puri", row(copy)[1]);
		assertEquals("", row(copy)[2]);
		assertEquals("n", new JSONObject(new String(Files.readAllBytes(new File(bfiles, copy).toPath()))).getJSONObject("mdata").getString("note"));
		assertEquals(2, list.getAdapter().getCount());

		// Picks whichever of the two positions holds the copy.
		int at = ((ReportsListActivityItems) list.getAdapter().getItem(0)).filename.equals(copy) ? 0 : 1;
		// Delete asks for confirmation; the positive button must remove both the row and its file
		// under bfiles, leaving one item.
		popup(list, at).findViewById(R.id.main_list_popup_deletetv).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(null, row(copy));
		assertFalse(new File(bfiles, copy).exists());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void assignedReportIsNotCopied() throws Exception {
		BizDbAdapter db = new BizDbAdapter(app).open();
		// A row with status "assign" is inserted directly; copying it must show a toast and leave
		// the list unchanged.
		db.insertReport("assign", "Inspection", "WO-17", "DataA.json", "01/02/2026 10:00", "", "");
		db.close();
		ListView list = reportsList();
		popup(list, 0).findViewById(R.id.main_list_popup_copytv).performClick();
		assertEquals("Assigned forms can not be copied.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
	}
}
