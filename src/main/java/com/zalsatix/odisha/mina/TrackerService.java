/*
 * Writes at most one location fix per start. It asks LocationManager for the enabled provider that
 * best meets fine accuracy and takes that provider's last known fix without requesting a new one.
 * It then appends the fix as a JSON line with lat, lng, acc and a formatted time. Nothing binds to
 * it, and it stops after each command whether or not a fix was found.
 */
package com.zalsatix.odisha.mina;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Started by the tracker alarm: appends the device's last known location as one JSON line to
 * bfiles/gpsfile.json, which the reports sync sends and deletes, then stops itself.
 */
public class TrackerService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			LocationManager mgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			// With enabledOnly true only enabled providers count; null means none is on, and then
			// nothing is written.
			String best = mgr.getBestProvider(criteria, true);
			Location location = best == null ? null : mgr.getLastKnownLocation(best);
			if (location != null) {
				File dirs = getFileStreamPath("bfiles");
				if (!dirs.exists()) {
					dirs.mkdirs();
				}
				JSONObject point = new JSONObject();
				point.put("lat", location.getLatitude());
				point.put("lng", location.getLongitude());
				point.put("acc", location.getAccuracy());
				// Uses the fix's own timestamp rather than the current time, formatted
				// day/month/year and 24-hour time.
				point.put("time", new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(location.getTime())));
				// Opens in append mode, so each start adds one JSON object plus a newline after
				// the earlier lines.
				FileWriter fw = new FileWriter(new File(dirs, "gpsfile.json"), true);
				fw.write(point.toString() + "\n");
				fw.close();
			}
		} catch (Exception e) {
			UtilityShared.writeErrors(this, " { Exception:TrackerService-" + e.getMessage() + " } ");
		}
		// Stops even after an error, and START_NOT_STICKY keeps the system from recreating the
		// service if it is killed.
		stopSelf();
		return START_NOT_STICKY;
	}
}
