/*
 * Sets up app-wide state when the process starts: the database and image loader through
 * MainActivity, then a Google Analytics instance and a static tracker that getTracker rebuilds if
 * it is null. A helper copies the database file to external storage with a plain byte-stream copy.
 */
package com.dalvenex.dealbunny.android;

import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DealbunnyApplication extends MultiDexApplication {
	public static Tracker tracker;
	public static GoogleAnalytics analytics;
	
	@Override
	public void onCreate() {
		super.onCreate();
		MainActivity.initDatabase(this);
		MainActivity.initImageLoader(this);
		analytics = GoogleAnalytics.getInstance(this);
		// The period is in seconds, so hits queued locally are sent every 1800 s, which is 30
		// minutes.
		analytics.setLocalDispatchPeriod(1800);
		createNewTracker();
	}
	
	private void createNewTracker(){
		tracker = analytics.newTracker("UA-XXXXXXXX-X");
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);
	}
	
	public Tracker getTracker() {
		// tracker is static and shared, so this only builds one when onCreate has not already set
		// it.
		if(tracker == null) createNewTracker();
		return tracker;
	}
	private void dumpDb() {
		File dbFile= getDatabasePath("dealbunny-db");
		File fileSD = new File(Environment.getExternalStorageDirectory(), "bunnydb");
		try {
			copy(dbFile, fileSD);
		} catch (IOException e) {
			Log.e("DBCOPY", "error db copy", e);
		}
	}


	public void copy(File src, File dst) throws IOException {
		Log.i("", "COPY FROM: " + src.getAbsolutePath());
		Log.i("", "COPY TO: " + dst.getAbsolutePath());
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// Reads in 1024-byte chunks until read reports no bytes (-1 at end of file);
			// try-with-resources closes both streams even if a write throws.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}

}
