package com.dalvenex.apptrack;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry point of the tracking library. All members are static, so one settings object is shared by
 * every caller in the process.
 */
public class OPAppTrack {

	private static final String TAG = "OPAppTrack";

	public static final OPSettings opSettings = new OPSettings();


	public static void startSessionWithToken(final Context context, final String token, Boolean debug) {

		opSettings.DEBUG = debug;

		/*
		 * Check if session should be sent according to the interval between calls
		 */
		SharedPreferences settings = context.getSharedPreferences(OPSettings.PREFS_NAME, Context.MODE_PRIVATE);
		// A session is sent only when more than opa_delay seconds have passed since the last
		// stored start. For example, with opa_delay 3600 and a start 30 minutes ago, nothing is
		// sent. With nothing stored, both values are 0, so the first call always sends.
		SharedPreferences.Editor editor = settings.edit();
		long last = settings.getLong("lastServerDate", 0);
		long now = new Date().getTime();
		long diff = now - (1000L * settings.getInt("opa_delay", 0));

		if (last < diff) {
			// The start time is stored before the request is made, so a failed request still
			// blocks new sessions until the delay has passed. Retries call startSession directly
			// and skip this check.
			editor.putLong("lastServerDate", now);
			editor.commit();
			startSession(context, token, OPSettings.kOPStartDelay);
		}
	}

	/*
	 * startSession:
	 * 
	 * After the given delay (in seconds), sends the token together with device info,
	 * the hashed advertising id and the language to the analytics server.
	 * Nothing is sent if ad tracking is limited or no advertising id is available.
	 * 
	 */
	public static void startSession(final Context context, final String token, final double delay) {

		// new Handler() binds to the calling thread's Looper, so the caller must be on a thread
		// that has one, such as the main thread.
		Handler pause = new Handler();
		// The cast applies before the multiplication, so fractional seconds are dropped: a delay
		// of 1.5 waits 1000 ms.
		pause.postDelayed(new Runnable() {
			@Override
			public void run() {

				// getAdvertisingIdInfo blocks and may not be called on the main thread, hence the
				// worker thread.
				Thread loadingThread = new Thread(new Runnable() {

					@Override
					public void run() {
						AdvertisingIdClient.Info adInfo = null;
						RequestParams params = new RequestParams();

						params.put("token", token);

						params.put("device_name", Build.MODEL);
						params.put("device_type", Build.DEVICE);
						params.put("device_version", String.valueOf(Build.VERSION.SDK_INT));

						String idfa = null;
						boolean isLat = false;

						// Any failure here leaves idfa null, which stops the post below.
						try {
							adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
							idfa = adInfo.getId();

							//Hash the advertising id before sending it
							idfa = OPUtils.md5(idfa);

							//The Limit Ad Tracking setting is in the user's Settings.
							isLat = adInfo.isLimitAdTrackingEnabled();
						}
						catch (IOException e) {
							if (opSettings.DEBUG) {
								Log.e(TAG, "ClientProtocolException in IOException");
								e.printStackTrace();
							}

						} catch (NullPointerException e) {
							if (opSettings.DEBUG) {
								Log.e(TAG, "NullPointerException in Exception");
								e.printStackTrace();
							}
						} catch (Exception exception) {
							if (opSettings.DEBUG) {

								Log.e(TAG, "ClientProtocolException in Exception");
								exception.printStackTrace();
							}

						}
						// This is the lowercase MD5 hex of the advertising id, or null when the
						// lookup failed.
						params.put("advertising_identifier", idfa);

						params.put("language", context.getResources().getConfiguration().locale.getLanguage());

						if (!isLat && idfa != null) {
							// The request is started from the main looper so the response
							// callbacks are delivered there.
							Handler messageHandler = new Handler(context.getMainLooper());
							messageHandler.post(new Runnable() {
								@Override
								public void run() {

									OPHttpConnect.post(OPSettings.kOPServerURL, params, new JsonHttpResponseHandler() {
										/*
										 * onFailure:
										 * 
										 * Called if the server returns an error code or cannot be reached.
										 * The session is retried after the retry delay.
										 * 
										 */
										@Override
										public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
											Log.e(TAG, responseString);
											// Each failure schedules another attempt 10 seconds
											// later, with no limit on the number of attempts.
											startSession(context, token, OPSettings.kOPRetryDelay);
										}

										// An unreachable server, or an error with a JSON body or none, arrives here.
										@Override
										public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
											startSession(context, token, OPSettings.kOPRetryDelay);
										}

										/*
										 * onSuccess:
										 * 
										 * Called when a 2xx response is received;
										 * stores the delay returned by the server.
										 * 
										 */
										@Override
										public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

											SharedPreferences settings = context.getSharedPreferences(OPSettings.PREFS_NAME, Context.MODE_PRIVATE);
											SharedPreferences.Editor editor = settings.edit();

											try {
												Log.e(TAG, response.toString());
												// A missing or non-integer "delay" throws, and the
												// stored delay is then left unchanged.
												editor.putInt("opa_delay", response.getInt("delay"));
												editor.commit();
											} catch (Exception e) {
												Log.e(TAG, "MalformedURLException in SessionRequestAsyncTask");
												e.printStackTrace();
											}
										}

										@Override
										public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
											Log.e(TAG, response.toString());
										}
									});
								}
							});
						}
					}
				});
				loadingThread.start();
			}}, (long)delay * 1000);
	}
}
