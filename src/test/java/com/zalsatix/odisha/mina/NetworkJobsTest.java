/*
 * Robolectric tests of the app's network jobs, run against the backend replacement: form and
 * settings download, archive unpacking, report and picture sync, assigned-work delivery and
 * error-log upload. Before each test, setUp starts the replacement server (once per JVM) and
 * stores the test account in the "zalsatixPrefs" preferences. Each test then drives the app
 * through its screens or starts one of its services directly. Results are checked on both sides:
 * the files and rows the app writes on the device, and the files the server writes under `out`.
 * TestSupport.await idles the main looper until a condition holds, so work that background threads
 * post back can finish.
 */
package com.zalsatix.odisha.mina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class NetworkJobsTest {

	/**
	 * The server's output folder from TestSupport.device(); the server appends to files in it and
	 * never clears them, so they may hold lines from earlier tests and runs.
	 */
	private File out;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Besides starting the server, device() resets the app's static flags, grants phone-state
		// permission, mounts external storage and sets the device id, so every test begins from
		// the same device state.
		out = TestSupport.device();
		TestSupport.storeAccount();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds MainActivity through its whole lifecycle and idles the main looper so posted fragment
	 * transactions run. It returns whatever fragment then sits in content_frame.
	 */
	private Fragment reports() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Reads the whole file as UTF-8, so the tests can compare exact contents, not only check that
	 * the file exists.
	 */
	private static String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * TestSupport.value gives null when the query returns no row, and parseInt(null) throws, so
	 * this is only used with count(*) queries, which always return one row.
	 */
	private int count(String sql) {
		return Integer.parseInt(TestSupport.value(sql));
	}

	@Test
	public void loadFormsSavesFormsDatasetsExtrasAndSettings() throws Exception {
		File forms = app.getFileStreamPath("forms");
		forms.mkdirs();
		// A stale form put in the forms folder before the download; the later check that it is
		// gone shows the folder's contents are replaced, not added to.
		new File(forms, "Old.htm").createNewFile();
		Fragment reports = reports();
		reports.getView().findViewById(R.id.mainLoadFormsBtn).performClick();
		TestSupport.await(() -> "Forms downloaded.".equals(ShadowToast.getTextOfLatestToast()));

		// Checks the downloaded form's text, not only that the file exists.
		assertTrue(text(new File(forms, "Survey.htm")).contains("Android.save"));
		assertTrue(new File(forms, "Inspection.htm").exists());
		assertFalse(new File(forms, "Old.htm").exists());
		// The app's files folder is the parent of forms; the test expects no outside.htm there
		// after the download.
		assertFalse(new File(app.getFilesDir(), "outside.htm").exists());
		// The server answers /mobile/extras with a zip of the extras folder named in the settings;
		// the app is expected to unpack it under forms/extras.
		assertTrue(new File(forms, "extras/form.js").exists());
		// frforms.txt is expected to list the form names in the order the settings give them.
		assertEquals(Arrays.asList("Survey", "Inspection"), Files.readAllLines(new File(app.getFileStreamPath("setting"), "frforms.txt").toPath()));
		// The server turns the dataset CSV into XML with one element per row; the app is expected
		// to store three rows in Villages, two of them for Puri.
		assertEquals(3, count("select count(*) from Villages"));
		assertEquals(2, count("select count(*) from Villages where district='Puri'"));
		assertEquals("300", app.getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE).getString("tracker", ""));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The settings' tracker value of 300 seconds becomes a repeating alarm every 300 × 1000 =
		// 300000 ms, whose pending intent starts TrackerService.
		assertEquals(300000, alarm.interval);
		assertEquals(TrackerService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void unzipSkipsEntriesThatLeaveTheFolder() throws Exception {
		File zip = new File(app.getCacheDir(), "t.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		zos.putNextEntry(new ZipEntry("../evil.js"));
		zos.write(1);
		zos.putNextEntry(new ZipEntry("good.js"));
		zos.write(2);
		zos.putNextEntry(new ZipEntry("sub/in.js"));
		zos.write(3);
		zos.close();
		File dir = new File(app.getCacheDir(), "x");
		dir.mkdirs();
		// The destination is passed with a trailing "/", which makes "good.js" resolve to
		// x/good.js when the two strings are joined.
		new ZipClass(zip.getPath(), dir.getPath() + "/").unzip();
		assertTrue(new File(dir, "good.js").exists());
		assertTrue(new File(dir, "sub/in.js").exists());
		assertFalse(new File(app.getCacheDir(), "evil.js").exists());
		// unzip on an archive that does not exist must throw; the empty catch accepts any
		// Exception.
		try {
			new ZipClass(new File(app.getCacheDir(), "none.zip").getPath(), dir.getPath() + "/").unzip();
			fail("a missing archive must not pass as unzipped");
		} catch (Exception expected) {
		}
	}

	/**
	 * Writes a minimal JSON report into bfiles and adds a matching reports row with the given
	 * status and comma-separated image paths.
	 */
	private void report(String file, String status, String images) throws Exception {
		File bfiles = app.getFileStreamPath("bfiles");
		bfiles.mkdirs();
		Files.write(new File(bfiles, file).toPath(), ("{\"mdata\":{\"f\":\"" + file + "\"}}").getBytes());
		BizDbAdapter db = new BizDbAdapter(app).open();
		db.insertReport(status, "Survey", "id", file, "01/02/2026 10:00", images, "");
		db.close();
	}

	/**
	 * The file name is put straight into the SQL; the names used here are generated and contain no
	 * quote.
	 */
	private String status(String file) {
		return TestSupport.value("select rstatus from reports where filename='" + file + "'");
	}

	@Test
	public void syncSendsReadyReportsAndTheTrackingFile() throws Exception {
		// Names carry System.nanoTime(), so they cannot collide with rows or server files left by
		// other tests.
		String withImages = "DataS" + System.nanoTime() + ".json", plain = "DataT" + System.nanoTime() + ".json";
		report(withImages, "ready", "/sdcard/Zalsatix/a.jpg,/sdcard/Zalsatix/b.jpg");
		report(plain, "ready", "");
		app.getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE).edit().putString("tracker", "300").commit();
		File gps = new File(app.getFileStreamPath("bfiles"), "gpsfile.json");
		Files.write(gps.toPath(), "{\"lat\":1}\n".getBytes());

		Fragment reports = reports();
		// Starts the sync through the activity's menu, as a user would.
		shadowOf(reports.getActivity()).clickMenuItem(R.id.action_sync);
		TestSupport.await(() -> "sent".equals(status(plain)));
		// A report with images is expected to stay "pending", with one pstatus row per image path
		// (two here); its pictures go up in a separate step, covered by the picture test below.
		assertEquals("pending", status(withImages));
		assertEquals(2, count("select count(*) from pstatus where filename='" + withImages + "'"));
		// The server's dsync stores each uploaded file under reports/ by its form field name, so
		// the copy there must equal the device file.
		assertEquals(text(new File(app.getFileStreamPath("bfiles"), plain)), text(new File(out, "reports/" + plain)));
		// The tracking file is expected to be deleted on the device after upload. The server
		// stored it as reports/tracker, the field name it was sent under.
		TestSupport.await(() -> !gps.exists());
		assertEquals("{\"lat\":1}\n", text(new File(out, "reports/tracker")));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// After the sync, the next scheduled alarm is expected to start BizService.
		assertEquals(BizService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void syncShowsTheLicenceMessageForAnUnknownAccount() throws Exception {
		String file = "DataL" + System.nanoTime() + ".json";
		report(file, "ready", "");
		Fragment reports = reports();
		app.getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE).edit().putString("account", "NOWHERE").commit();
		// The first screen is discarded; the sync runs from a second activity built after the
		// account change.
		reports = reports();
		shadowOf(reports.getActivity()).clickMenuItem(R.id.action_sync);
		TestSupport.await(() -> "License error. Please contact Examplecorp.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("ready", status(file));
	}

	@Test
	public void picturesUploadInChunksResumeAndReportMissingFiles() throws Exception {
		File pics = new File(Environment.getExternalStorageDirectory(), "Zalsatix");
		pics.mkdirs();
		// 120000 random bytes from a fixed seed (7), written to both pictures, so their contents
		// are identical.
		byte[] whole = new byte[120000];
		new Random(7).nextBytes(whole);
		File fresh = new File(pics, "OD" + System.nanoTime() + ".jpg");
		File resumed = new File(pics, "OD" + System.nanoTime() + "r.jpg");
		Files.write(fresh.toPath(), whole);
		Files.write(resumed.toPath(), whole);
		// This file is never written, so it is the picture that is missing on disk; the server's
		// isync records a "missing" token as "rid,path" in missing.txt.
		File gone = new File(pics, "gone" + System.nanoTime() + ".jpg");
		String rid = Long.toString(System.nanoTime()), file = "DataP" + rid + ".json";
		report(file, "pending", fresh + "," + resumed + "," + gone);
		BizDbAdapter db = new BizDbAdapter(app).open();
		// The last argument is where the upload of that picture starts, as the chunk lines checked
		// below bear out: 0 for a fresh upload, 102400 to resume.
		db.saveReadyData(rid, file, fresh.getPath(), 0);
		db.saveReadyData(rid, file, resumed.getPath(), 102400);
		db.saveReadyData(rid, file, gone.getPath(), 0);
		db.close();

		// Starts the picture job directly instead of through a sync.
		Robolectric.buildService(BizService.class).create().startCommand(0, 1);
		TestSupport.await(() -> "sent".equals(status(file)));
		// isync seeks to each chunk's offset before writing, so the pieces must rebuild the
		// original bytes exactly. Only the fresh picture is compared, because the resumed one gets
		// just its last chunk.
		assertArrayEquals(whole, Files.readAllBytes(new File(out, "pictures/" + rid + "/" + fresh.getName()).toPath()));
		List<String> chunks = Files.readAllLines(new File(out, "chunks.txt").toPath());
		// isync logs chunks as "rid,name,offset,size,bStatus". With 51200-byte chunks the offsets
		// are 0, 51200 and 102400, and the last chunk holds 120000 − 102400 = 17600 bytes.
		assertTrue(chunks.contains(rid + "," + fresh.getName() + ",0,51200,first"));
		assertTrue(chunks.contains(rid + "," + fresh.getName() + ",102400,17600,last"));
		assertTrue(chunks.contains(rid + "," + resumed.getName() + ",102400,17600,last"));
		// The resumed picture must not be sent again from offset 0.
		assertFalse(chunks.contains(rid + "," + resumed.getName() + ",0,51200,first"));
		assertTrue(text(new File(out, "missing.txt")).contains(rid + "," + gone.getPath()));
		// Every pstatus row for the report is expected to be removed once it is sent.
		assertEquals(0, count("select count(*) from pstatus where rid='" + rid + "'"));
		boolean progress = false;
		// Any one of the recorded broadcasts of BizService.BROADCAST_ACTION carrying progress 85
		// satisfies the check.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			progress |= BizService.BROADCAST_ACTION.equals(i.getAction()) && i.getIntExtra("progress", 0) == 85;
		}
		assertTrue(progress);
	}

	@Test
	public void assignedWorkIsWrittenConfirmedAndNotDeliveredTwice() throws Exception {
		// The service gets its credentials from the intent extras, not from the stored
		// preferences.
		Intent start = new Intent(app, FormPushService.class).putExtra("uname", TestSupport.USER)
				.putExtra("pword", TestSupport.PASS).putExtra("acc", TestSupport.ACCOUNT);
		Robolectric.buildService(FormPushService.class, start).create().startCommand(0, 1);
		// On an "m1" request, getwo offers every undelivered assignment line for the account and
		// remembers them under a new uid. Only an "m2" request with that uid marks them delivered.
		TestSupport.await(() -> count("select count(*) from reports where rstatus='assign'") == 1);
		BizDbAdapter db = new BizDbAdapter(app).open();
		Cursor c = db.fetchDsData("select filename, identifier, formname from reports where rstatus='assign'");
		c.moveToFirst();
		assertEquals("WO-17", c.getString(1));
		assertEquals("Inspection", c.getString(2));
		String report = text(new File(app.getFileStreamPath("bfiles"), c.getString(0)));
		c.close();
		db.close();
		// The server frames its answer as "success;uid;{json}", and this task text contains "; ";
		// the check shows the semicolon inside the JSON survives.
		assertTrue(report.contains("\"task\":\"Check the well; note the depth\""));

		Robolectric.buildService(FormPushService.class, start).create().startCommand(0, 2);
		// The sleep gives the second job time to finish, and await with a condition that is
		// already true just idles the main looper once.
		Thread.sleep(1500);
		TestSupport.await(() -> true);
		// Still one assigned report: the server offers nothing again only after the app has
		// confirmed the first delivery with "m2".
		assertEquals(1, count("select count(*) from reports where rstatus='assign'"));

		// restarted by the system with no intent
		Robolectric.buildService(FormPushService.class).create().get().onStartCommand(null, 0, 3);
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE);
	}

	/**
	 * Opens drawer item 1, picks the load-forms menu item, confirms the question with its positive
	 * button and idles the looper. It returns whatever dialog is latest after that.
	 */
	private Dialog downloadFromTheFormsMenu(MainActivity activity) {
		TestSupport.open(activity, 1);
		shadowOf(activity).clickMenuItem(R.id.action_load_forms);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void formsMenuLoadsFormsAndAFailedDownloadIsReported() throws Exception {
		MainActivity activity = (MainActivity) reports().getActivity();
		downloadFromTheFormsMenu(activity);
		// Waits for formsloaded without running the main looper, then switches to drawer item 0
		// before the worker's posted results run. The results therefore arrive after their screen
		// has been left.
		TestSupport.leaveWhenDone(activity, () -> prefs().getBoolean("formsloaded", false));
		assertTrue(new File(app.getFileStreamPath("forms"), "Survey.htm").exists());

		// KHURDA's settings name a dataset that the server cannot give
		File kept = new File(app.getFileStreamPath("forms"), "extras/kept.js");
		kept.createNewFile();
		// Switches to another user and account and clears formsloaded, so a success would show as
		// a true flag.
		prefs().edit().putString("bizuser", "field2").putString("bizpass", "secret2").putString("account", "KHURDA").putBoolean("formsloaded", false).commit();
		View button = TestSupport.open(activity, 0).getView().findViewById(R.id.mainLoadFormsBtn);
		button.performClick();
		// The latest dialog right after the click is taken as the download's progress dialog; its
		// closing marks the end of the attempt.
		Dialog progress = ShadowDialog.getLatestDialog();
		TestSupport.await(() -> !progress.isShowing());
		assertNotEquals("Forms downloaded.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		Dialog again = downloadFromTheFormsMenu(activity);
		TestSupport.await(() -> !again.isShowing());
		assertNotEquals(null, ShadowToast.getTextOfLatestToast());
		assertNotEquals("Forms downloaded.", ShadowToast.getTextOfLatestToast());
		// After both failed attempts, the flag stays false, the extras file is kept and the load
		// button stays visible.
		assertFalse(prefs().getBoolean("formsloaded", false));
		assertTrue(kept.exists());
		assertEquals(View.VISIBLE, button.getVisibility());
	}

	@Test
	public void errorLogIsSentAndCleared() throws Exception {
		String err = "boom " + System.nanoTime();
		// writeErrors adds a row to the errors table, and writeFileErrors names a report file to
		// upload with the log.
		UtilityShared.writeErrors(app, err);
		File bfiles = app.getFileStreamPath("bfiles");
		bfiles.mkdirs();
		String name = "DataE" + System.nanoTime() + ".json";
		Files.write(new File(bfiles, name).toPath(), "{}".getBytes());
		UtilityShared.writeFileErrors(app, name);
		// sendLog is called on the test thread and its results are checked at once, without await.
		// logsync saves file parts under logfiles/ and appends other logs to logs.txt as "...
		// log=" plus the data.
		UtilityShared.sendLog(app, TestSupport.USER, TestSupport.PASS, TestSupport.ACCOUNT, "358240051111110", "");
		assertTrue(text(new File(out, "logs.txt")).contains("log=" + err));
		assertEquals("{}", text(new File(out, "logfiles/" + name)));
		// Sending the log is expected to empty the errors table.
		assertEquals(0, count("select count(*) from errors"));
	}
}
