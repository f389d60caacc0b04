package com.zalsatix.odisha.mina;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** Shared set-up: the device's phone state, the backend replacement, a stored account, waiting. */
final class TestSupport {

	static final String USER = "field1", PASS = "secret1", ACCOUNT = "ODISHA";

	private TestSupport() {
	}

	/** The device as the app expects it; starts the backend replacement and returns its output folder. */
	static File device() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the app's static state lives as long as the test JVM
		UtilityShared.newversion = 0;
		UtilityShared.firstlogin = "";
		UtilityShared.isRegistered = true;
		BizService.servicerunning = false;
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		return StubServer.start(new File("target/stub-out"));
	}

	/** Stores the account as a verified registration does. */
	static SharedPreferences storeAccount() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE);
		prefs.edit().putString("bizuser", USER).putString("bizpass", PASS).putString("account", ACCOUNT)
				.putString("imei", "358240051111110").commit();
		return prefs;
	}

	/** The first column of the first row of a query on the app's database, null when none. */
	static String value(String sql) {
		BizDbAdapter db = new BizDbAdapter(RuntimeEnvironment.getApplication()).open();
		android.database.Cursor c = db.fetchDsData(sql);
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return v;
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("condition not met in 30 s");
	}

	/** Opens the drawer item at position at once, running no queued message, and returns its screen. */
	static Fragment open(MainActivity activity, int position) {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Waits, without running the main looper, until a screen's worker is done; leaves the screen, then runs what the worker posted. */
	static void leaveWhenDone(MainActivity activity, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 30 s");
			}
			Thread.sleep(50);
		}
		Thread.sleep(500);
		open(activity, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
