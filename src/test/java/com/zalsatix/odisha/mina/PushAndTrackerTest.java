/*
 * Robolectric tests of push handling and location tracking, run against the backend replacement.
 * Each push test sends a broadcast as the push host would and lets the app's receiver start
 * GcmIntentService, then runs that service with the intent it was given. In these tests the
 * message's msubject names the command ("update", "loadforms", "log", "remotewipe") or is the
 * subject of a plain message, and mdata carries the argument. Results are checked in the
 * preferences, the database, notifications, the app's files and the server's output folder. The
 * tracker test starts TrackerService directly, with and without a last known GPS location.
 */
package com.zalsatix.odisha.mina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class PushAndTrackerTest {

	private File out;
	private Application app;

	@Before
	public void setUp() throws Exception {
		out = TestSupport.device();
		TestSupport.storeAccount();
		app = RuntimeEnvironment.getApplication();
	}

	/** Sends the push host's broadcast and runs the service that the app's receiver starts. */
	private GcmIntentService push(Intent broadcast) {
		// The broadcast carries the app's package name as its category. Idling the looper lets the
		// receiver run before the started service is looked up.
		app.sendBroadcast(broadcast.addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// Fails at once if the receiver started anything other than GcmIntentService.
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Returns the service instance, so a caller can check whether it stopped itself.
		return Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1).get();
	}

	private GcmIntentService command(String subject, String data) throws Exception {
		// The message is nested as {"data": message} and sent as a string in the "payload" extra.
		JSONObject message = new JSONObject().put("mdate", "16/12/2026").put("msender", "office").put("msubject", subject).put("mdata", data);
		return push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", new JSONObject().put("data", message).toString()));
	}

	/**
	 * Collects the first column of every row from fetchTableNames; the loop only starts when the
	 * cursor has a row.
	 */
	private List<String> tables() {
		List<String> names = new ArrayList<String>();
		BizDbAdapter db = new BizDbAdapter(app).open();
		Cursor c = db.fetchTableNames();
		for (boolean more = c.getCount() > 0; more; more = c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		db.close();
		return names;
	}

	@Test
	public void registrationStoresTheIdAndSendsIt() throws Exception {
		// The server's gcmid handler appends "account,user,gcmid" to gcmids.txt, so the expected
		// line shows that the stored account and user were sent with the new id.
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
		TestSupport.await(() -> app.getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE).getInt("gcmIdSent", 0) == 1);
		assertEquals("reg-42", app.getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE).getString("gcmId", ""));
		assertTrue(new String(Files.readAllBytes(new File(out, "gcmids.txt").toPath())).contains("ODISHA,field1,reg-42"));
	}

	@Test
	public void plainMessageIsStoredBroadcastAndNotified() throws Exception {
		// A plain message is expected to give one notification, one unread message and a
		// MESSAGE_BROADCAST_ACTION broadcast. Its notification opens the app with the "push" flag.
		command("Meeting", "Team meeting at ten");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestSupport.await(() -> shadowOf(nm).size() == 1);
		BizDbAdapter db = new BizDbAdapter(app).open();
		assertEquals(1, db.countUnreadMessages());
		db.close();
		boolean broadcast = false;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			broadcast |= UtilityShared.MESSAGE_BROADCAST_ACTION.equals(i.getAction());
		}
		assertTrue(broadcast);
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertTrue(open.getBooleanExtra("push", false));
	}

	@Test
	public void updateCommandMakesTheReportsScreenOfferTheUpdate() throws Exception {
		// The "update" command with "5" is expected to store 5 as the version preference.
		command("update", "5");
		TestSupport.await(() -> app.getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE).getInt("version", 0) == 5);
		// Marks the user as logged in with forms loaded; the test then expects LoginActivity to
		// start MainActivity, whose intent it uses to build that activity.
		app.getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE).edit().putInt("loggedin", 1).putBoolean("formsloaded", true).commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent main = shadowOf(login).getNextStartedActivity();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Update Available", shadowOf(dialog).getTitle().toString());
		// Accepting the update dialog is expected to open the app's store page.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.zalsatix.fieldreporter", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void loadFormsLogAndRemoteWipeUseTheUserList() throws Exception {
		File settings = app.getFileStreamPath("settings");
		settings.mkdirs();
		File userlist = new File(settings, "userlist");
		// KHURDA's settings name a dataset that the server cannot give
		Files.write(userlist.toPath(), "field2,secret2,KHURDA\n".getBytes());
		GcmIntentService failed = command("loadforms", "");
		// The failed download ends with the service stopping itself, and formsloaded stays false.
		TestSupport.await(() -> shadowOf(failed).isStoppedBySelf());
		assertFalse(app.getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE).getBoolean("formsloaded", false));

		// The list now has an OLD entry ahead of the valid field1 entry; the test expects the
		// forms download to succeed with it.
		Files.write(userlist.toPath(), "old,x,OLD\nfield1,secret1,ODISHA\n".getBytes());
		command("loadforms", "");
		File survey = new File(app.getFileStreamPath("forms"), "Survey.htm");
		TestSupport.await(() -> app.getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE).getBoolean("formsloaded", false));
		assertTrue(survey.exists());

		String err = "pushed log " + System.nanoTime();
		UtilityShared.writeErrors(app, err);
		command("log", "");
		// The "log" command is expected to upload the error log, which logsync appends to
		// logs.txt.
		TestSupport.await(() -> new File(out, "logs.txt").exists() && new String(Files.readAllBytes(new File(out, "logs.txt").toPath())).contains(err));

		File report = new File(app.getFileStreamPath("bfiles"), "Data1.json");
		report.getParentFile().mkdirs();
		report.createNewFile();
		// Confirms the dataset table exists before the wipe, so its later absence is the wipe's
		// doing.
		assertTrue(tables().contains("Villages"));
		command("remotewipe", "");
		TestSupport.await(() -> !userlist.exists());
		assertFalse(survey.exists());
		assertFalse(report.exists());
		for (String table : tables()) {
			// After the wipe, only tables whose names contain "sql" (such as SQLite's own sqlite_
			// tables) or android_metadata may remain.
			assertTrue(table, table.contains("sql") || table.equals("android_metadata"));
		}

		// a wipe with the app's folders gone still drops the tables
		BizDbAdapter db = new BizDbAdapter(app).open();
		// Creates a table after the folders have been deleted, so the second wipe runs with no
		// forms, settings or report files left.
		db.executeQuery("create table Blocks (code text)");
		db.close();
		command("remotewipe", "");
		TestSupport.await(() -> !tables().contains("Blocks"));
	}

	@Test
	public void trackerAppendsTheKnownLocationAndWritesNothingWithout() throws Exception {
		File gps = new File(app.getFileStreamPath("bfiles"), "gpsfile.json");
		// No provider is enabled yet, so a run must not create the tracking file.
		Robolectric.buildService(TrackerService.class).create().startCommand(0, 1);
		assertFalse(gps.exists());

		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(20.2961);
		here.setLongitude(85.8245);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// Two runs with a known GPS location append one JSON line each. The second line's "lng"
		// must equal the set longitude to within 1e-9.
		Robolectric.buildService(TrackerService.class).create().startCommand(0, 1);
		Robolectric.buildService(TrackerService.class).create().startCommand(0, 2);
		List<String> lines = Files.readAllLines(gps.toPath());
		assertEquals(2, lines.size());
		assertEquals(85.8245, new JSONObject(lines.get(1)).getDouble("lng"), 1e-9);
	}
}
