/*
 * Wraps the portal's JSON HTTP endpoints for posts, comments, coupons, user accounts, push-token
 * metadata, credits and chat, and keeps login state in a private SharedPreferences file. Request
 * methods build a ResultHandler holding a target URI and form parameters, then pass it to
 * DownloadTask, which POSTs it and parses the reply as a JSONObject before calling the handler's
 * success or failed. Many methods wrap the caller's WpApiInterface so that parts of the reply
 * (user_info, app settings, server hash, credit status, push token id) are written through the
 * shared editor before the caller hears back. Login-type calls chain into userGetByHost and
 * saveRemoteUserInfo, and the credit writes first run getServerHash so that a cached hash exists
 * before the main request is built.
 */
package com.dalvenex.dealbunny.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.dalvenex.dealbunny.android.utils.DigestUtils;

import cz.msebera.android.httpclient.Header;

import io.socket.SocketIO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns one SharedPreferences file and one editor. Every request method on it writes
 * to and reads from that same store, so the state kept under keys such as user_info, guest_name
 * and OP_PUSH_TOKEN_ID is shared by all calls made through the instance.
 */
public class WpApiClient {

    /**
     * These base addresses are public and not final, so they can be reassigned. The host part of
     * mainURL and gutscheinbunnyURL is also used to build the per-site preference keys
     * "user_info_" + host and the push metadata keys "user_id_" + host. Changing a host therefore
     * orphans any values already stored under the old host.
     */
    public String
            devURL      = "https://dev.deals-portal.example",
            mainURL     = "https://www.deals-portal.example",
            gutscheinbunnyURL      = "https://www.coupons-portal.example",
            devGutscheinbunnyURL      = "https://dev.coupons-portal.example",
            chatURL     = "https://deals-portal.example:3000",
            chatDevURL     = "https://dev.deals-portal.example:3000",
            chatExtURL     = "https://www.deals-portal.example/html-api/chat-messages/",
            chatExtDevURL  = "https://dev.deals-portal.example/html-api/chat-messages/";

    /**
     * Backing store for the cached login data, settings, device id and push token. It is opened
     * once in the constructor and read synchronously by the request builders.
     */
    private SharedPreferences preferences;
    /**
     * A single editor is shared by every callback. Changes reach disk only when commit is called,
     * so a remove or put that is not followed by a commit waits for the next commit made anywhere
     * in the class.
     */
    private Editor editor;
    /**
     * Name of the private preferences file that holds all state kept by this class.
     */
    private static String WP_API_CLIENT_PREF = "WpAPIClient";

    /**
     * Sent as the bundleIdentifier form field by most requests.
     */
    private String bundleIdentifier = "com.dalvenex.dealbunny.android";
    private String pushURL = "https://push.service-host.example/api";
    private String shortURL = "https://short-links.example";

    /**
     * Tag used for Log.e output from the HTTP callbacks and from the logout cleanup.
     */
    final String LOGTAG = "WPAPILOG";

    public SocketIO mSocket;
    /**
     * Sent as bundleVersion, and only by getPostByPage.
     */
    private int bundleVersion = 56;

    /**
     * Neither static field is read in this class. Each request instead gets a fresh client from
     * getAsyncHttpClient.
     */
    public static AsyncHttpClient asyncClient;
    public static AsyncHttpClient syncClient;

    /**
     * The application context is used so that the stored preferences do not tie this client to a
     * short-lived context. The device id is looked up on a background thread, so requests made
     * right after construction may read device_id before it has been stored and then send the ""
     * default instead.
     */
    public WpApiClient(Context context){
        preferences = context.getApplicationContext().getSharedPreferences(WP_API_CLIENT_PREF, Context.MODE_PRIVATE);
        editor = preferences.edit();
        setDeviceId(context);
    }

    /**
     * An AsyncHttpClient delivers its callbacks through the calling thread's Looper. On a thread
     * without a Looper, such as a plain worker thread, a blocking SyncHttpClient is returned
     * instead, so the response handler still runs and runs on that same thread.
     */
    public static AsyncHttpClient getAsyncHttpClient() {
        if (Looper.myLooper() == null)
            return new SyncHttpClient();
        else
            return new AsyncHttpClient();
    }

    /**
     * Derives a stable device id from the advertising id and stores it as device_id. The udid
     * parameter of login, registration and logout reads this value.
     */
    public void setDeviceId(final Context context){
        // getAdvertisingIdInfo blocks and may not be called from the main thread, so the lookup
        // runs on a new thread. The caller returns at once without waiting for it.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // Only the MD5 digest of the advertising id is stored, so the raw id is never
                    // written to preferences.
                    String udid = DigestUtils.md5(adInfo.getId());
                    editor.putString("device_id", udid).commit();
                } catch (IOException e) {
                    // An IOException from the lookup clears any earlier id. The other exceptions
                    // below only print and leave the previously stored value in place.
                    editor.remove("device_id").commit();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            }).start();
    }

    /**
     * Loads one page of posts. A null serverUrl falls back to mainURL. Empty category and
     * post_type strings become "all" and "post", so category "" is sent as categories=all. The
     * user id is taken from the per-host cache of the target server, or sent as "" when none is
     * stored.
     */
    public void getPostByPage(String serverUrl, int page, String category, String search, String postbucket_name, String post_type, WpApiInterface listener){
        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(listener);
        try {
            serverUrl = (serverUrl == null) ? mainURL : serverUrl;

            // This is the first place an invalid serverUrl is parsed. A URISyntaxException here
            // skips the rest of the block and goes to the outer catch, so no request is sent.
            handler.setURLByString(serverUrl + "/json-api/posts");
            handler.setParams("page", String.valueOf(page));
            handler.setParams("categories", "".equals(category) ? "all" : category);
            handler.setParams("search", search );
            handler.setParams("postbucket_name", postbucket_name );
            handler.setParams("post_type", "".equals(post_type) ? "post" : post_type );

            handler.setParams("bundleVersion", String.valueOf(bundleVersion));

            String userID = "";

            // Failing to find or parse the cached user record is not fatal. It only leaves user_id
            // empty, so the page is still requested as an anonymous visitor.
            try {
                URI serverUri = new URI(serverUrl);
                // The key depends on the server: for mainURL it is "user_info_" followed by the
                // host of mainURL. The cached value must hold a data object with an ID field.
                String userInfo = preferences.getString("user_info_" + serverUri.getHost(), null);
                if(userInfo != null){
                    JSONObject uObject = new JSONObject(userInfo).getJSONObject("data");
                    userID = uObject.getString("ID");
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            handler.setParams("user_id", userID);

            handler.setParams("bundleIdentifier", bundleIdentifier);

            new DownloadTask().execute(handler);
        }
        catch (URISyntaxException e){
            e.printStackTrace();
            // Code 1 marks an error raised while building the request locally, so no network call
            // was made.
            handler.failed(1, e, null);
        }
    }

    /**
     * Loads the comments of one post from the main site. The boolean is sent as "1" or "0" in
     * allComments.
     */
    public void getCommentByPostId(int postID, boolean allComments, WpApiInterface listener){
        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(listener);
        try{
            handler.setURLByString(mainURL + "/json-api/comments");
            handler.setParams("post_id", String.valueOf(postID));
            handler.setParams("allComments", (allComments) ? "1" : "0");

            new DownloadTask().execute(handler);
        }catch (URISyntaxException e){
            e.printStackTrace();
            handler.failed(1, e, null);
        }
    }

    /**
     * Posts a comment as either the logged-in user or a named guest. A null serverUrl means
     * mainURL. A URL that cannot be parsed fails with code 2 before any handler exists, which is
     * why the listener is called directly there.
     */
    public void saveCommentByUrl(String serverUrl, int postID, String comment, int parrentId, WpApiInterface listener){

        if(serverUrl == null) serverUrl = mainURL;
        String userInfo;
        String name;
        try {
            URI serverUri = new URI(serverUrl);
            userInfo = preferences.getString("user_info_" + serverUri.getHost(), null);
            name = preferences.getString("guest_name", "");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            listener.failed(2, new Exception("Wrong Server URL!"), null);
            return;
        }

        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(listener);

        // Author resolution works in order. A per-host user record supplies ID and the stored
        // password hash. Otherwise a non-empty guest_name posts with user_id "0" and an empty
        // password_hash. With neither, the call fails with code 1 and nothing is sent.
        try {
            String userID = "";
            String userPass = "";
            if(userInfo != null) {
                JSONObject uObject = new JSONObject(userInfo).getJSONObject("data");
                userID = uObject.getString("ID");
                userPass = uObject.getString("user_pass");
            }else{
                if(!"".equals(name)){
                    userID = "0";
                }else{
                    listener.failed(1, new Exception("No User found!"), null);
                    return;
                }
            }


            handler.setURLByString(serverUrl + "/json-api/write/comment");
            handler.setParams("do", "addComment");
            handler.setParams("post_id", String.valueOf(postID));
            handler.setParams("message", comment);
            handler.setParams("user_id", userID);
            handler.setParams("password_hash", userPass);
            handler.setParams("guest_name", name);
            // The parent id is sent as given, so the caller chooses what value means a top-level
            // comment.
            handler.setParams("comment_parent_id", String.valueOf(parrentId));
            new DownloadTask().execute(handler);
        }catch (URISyntaxException e){
            e.printStackTrace();
            handler.failed(1, e, null);
        }catch (JSONException e){
            e.printStackTrace();
            handler.failed(1, e, null);
        }
    }

    /**
     * Loads one page of coupons from the coupon site. An empty category becomes "all", as in
     * getPostByPage. Unlike posts, neither bundleVersion nor a user id is sent.
     */
    public void getCouponByPage(int page, String category, String search, String postbucket_name, WpApiInterface listener){
        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(listener);
        try {
            handler.setURLByString(gutscheinbunnyURL + "/json-api/coupons");
            handler.setParams("page", String.valueOf(page));
            handler.setParams("categories", "".equals(category) ? "all" : category);
            handler.setParams("search", search );
            handler.setParams("postbucket_name", postbucket_name );

            handler.setParams("bundleIdentifier", bundleIdentifier);
            new DownloadTask().execute(handler);
        }
        catch (URISyntaxException e){
            e.printStackTrace();
            handler.failed(1, e, null);
        }
    }

    /**
     * Fetches app settings. The wrapper caches the reply's results object under OPAppSettings
     * before forwarding the whole reply to the caller. A reply without results is reported as code
     * 1 and leaves the old cache unchanged.
     */
    public void getAppSettings(final WpApiInterface listener){
        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(
                new WpApiInterface() {
                    @Override
                    public void success(JSONObject obj) {
                        try {
                            editor.putString("OPAppSettings", obj.getJSONObject("results").toString());
                            editor.commit();
                            listener.success(obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.failed(1, e, null);
                        }
                    }

                    @Override
                    public void failed(int code, Exception e, Object result) {
                        listener.failed(code, e, null);
                    }
                }
        );


        try {
            // If a cached settings object exists, its date field is sent along. When nothing is
            // cached, or the cache has no date, the JSONException is swallowed and the request
            // simply goes out without a date.
            try {
                String userInfo = preferences.getString("OPAppSettings", "");
                JSONObject uObject = new JSONObject(userInfo);
                handler.setParams("date", uObject.getString("date"));
            }catch (JSONException e){
            }
            handler.setURLByString(mainURL + "/json-api/write/settings");
            handler.setParams("bundleIdentifier", bundleIdentifier);
            new DownloadTask().execute(handler);
        }catch (URISyntaxException e){
            e.printStackTrace();
            handler.failed(1, e, null);
        }
    }

    /**
     * Asks the short-link service to register url. The reply is passed to the listener unchanged.
     */
    public void shortUrl(String url, WpApiInterface listener){
        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(listener);
        try {
            handler.setURLByString(shortURL + "/add");
            handler.setParams("url", url);

            new DownloadTask().execute(handler);
        }
        catch (URISyntaxException e){
            e.printStackTrace();
            handler.failed(1, e, null);
        }
    }

    /**
     * Registers a new push token. The old-token removal must run first, because it reads
     * OPDeviceToken synchronously before the next line overwrites it with the new token. On
     * success the server's token_id is stored as OP_PUSH_TOKEN_ID, which every push-metadata
     * method needs before it will send anything.
     */
    public void pushRegisterDeviceToken(String token, final WpApiInterface listener){
        pushRemoveDeviceTokenFromServer();
        editor.putString("OPDeviceToken", token).commit();

        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(
                new WpApiInterface() {
                    @Override
                    public void success(JSONObject obj) {
                        try {
                            editor.putString("OP_PUSH_TOKEN_ID", obj.getString("token_id"));
                            editor.commit();
                            listener.success(obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.failed(1, e, null);
                        }
                    }

                    @Override
                    public void failed(int code, Exception e, Object result) {
                        listener.failed(code, e, null);
                    }
                }
        );

        try {
            handler.setURLByString(pushURL);
            handler.setParams("action", "registerDeviceToken");
            handler.setParams("deviceToken", token);
            handler.setParams("device_name", "android");
            handler.setParams("os", "android");

            handler.setParams("bundleIdentifier", bundleIdentifier);

            new DownloadTask().execute(handler);
        }
        catch (URISyntaxException e){
            e.printStackTrace();
            handler.failed(1, e, null);
        }
    }

    /**
     * Writes key-value metadata for this device's push token. The map is serialized into one JSON
     * string in the data field. With no stored token id the method returns without a request and
     * without calling the listener.
     */
    public void pushSaveTokenMetaData(Map<String, Object> list, final WpApiInterface listener){
        String tokenId = preferences.getString("OP_PUSH_TOKEN_ID", null);
        if(tokenId == null) return;

        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(listener);

        try {
            handler.setURLByString(pushURL);
            handler.setParams("action", "saveTokenMetaData");
            handler.setParams("token_id", tokenId);

            // Values are serialized by JSONObject. Callers such as removeRemoteUserInfo pass "" to
            // clear a key, and saveRemoteUserInfo passes the id as a String.
            handler.setParams("data", new JSONObject(list).toString());

            new DownloadTask().execute(handler);
        }
        catch (URISyntaxException e){
            e.printStackTrace();
            handler.failed(1, e, null);
        }
    }

    /**
     * Requests all metadata of the stored token. It uses the same action as pushGetTokenMetaByKey
     * but omits meta_key, and it is also silent when no token id is stored.
     */
    public void pushGetAllTokenMeta(final WpApiInterface listener){
        String tokenId = preferences.getString("OP_PUSH_TOKEN_ID", null);
        if(tokenId == null) return;

        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(listener);

        try {
            handler.setURLByString(pushURL);
            handler.setParams("action", "getTokenMetaData");
            handler.setParams("token_id", tokenId);

            new DownloadTask().execute(handler);
        }
        catch (URISyntaxException e){
            e.printStackTrace();
            handler.failed(1, e, null);
        }
    }

    /**
     * Same as pushGetAllTokenMeta but narrowed by meta_key. It does nothing and calls nothing back
     * when the token id is missing.
     */
    public void pushGetTokenMetaByKey(String meta_key, final WpApiInterface listener){
        String tokenId = preferences.getString("OP_PUSH_TOKEN_ID", null);
        if(tokenId == null) return;

        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(listener);

        try {
            handler.setURLByString(pushURL);
            handler.setParams("action", "getTokenMetaData");
            handler.setParams("token_id", tokenId);
            handler.setParams("meta_key", meta_key);

            new DownloadTask().execute(handler);
        }
        catch (URISyntaxException e){
            e.printStackTrace();
            handler.failed(1, e, null);
        }
    }

    /**
     * Asks the main site to forget the previously stored device token, at most until it succeeds
     * once. Only a successful reply sets OPRemoveOldPushToken, so failures are retried on the next
     * registration. If no token was ever stored, nothing is sent and the flag stays false.
     */
    public void pushRemoveDeviceTokenFromServer(){
        Boolean check = preferences.getBoolean("OPRemoveOldPushToken", false);
        if(check)
            return;

        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(
                new WpApiInterface() {
                    @Override
                    public void success(JSONObject obj) {
                        editor.putBoolean("OPRemoveOldPushToken", true);
                        editor.commit();
                    }
                    @Override
                    public void failed(int code, Exception e, Object result) {}
                }
        );

        try {
            handler.setURLByString(mainURL + "/json-api/removedevicetoken");
            String token = preferences.getString("OPDeviceToken", null);
            if(token != null){
                handler.setParams("deviceToken", token);
                handler.setParams("bundleIdentifier", bundleIdentifier);
                new DownloadTask().execute(handler);
            }
        }catch (URISyntaxException e){
            e.printStackTrace();
        }
    }

    /**
     * Checks only the site-independent user_info entry and reports whether it contains a data
     * object. A missing or malformed entry yields false.
     */
    public Boolean isUserLoggedIn() {
        try {
            String userInfo = preferences.getString("user_info", null);
            if (userInfo != null) {
                JSONObject uObject = new JSONObject(userInfo);
                return uObject.has("data");
            }
        } catch (JSONException e) { }
        return false;
    }

    /**
     * Logs the user out. The server call is fire-and-forget with empty callbacks, and it is sent
     * only when user_info exists. Local state is cleared whatever the request does, because the
     * parameters were already captured into the handler before the removals below.
     */
    public void userLogout(){
        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(
                new WpApiInterface() {
                    @Override
                    public void success(JSONObject obj) {}

                    @Override
                    public void failed(int code, Exception e, Object result) { }
                }
        );

        try {
            handler.setURLByString(gutscheinbunnyURL + "/json-api/write/user");
            String userInfo = preferences.getString("user_info", null);
            if (userInfo != null) {
                String userID = new JSONObject(userInfo).getString("ID");
                handler.setParams("do", "logout");
                handler.setParams("user_id", userID);
                handler.setParams("udid", this.preferences.getString("device_id", ""));
                new DownloadTask().execute(handler);
            }
        }catch (URISyntaxException e){
            e.printStackTrace();
        }catch (JSONException e) {
            e.printStackTrace();
        }
        // Both per-site user records are dropped by deriving their keys from the two base URLs. A
        // URL parse error is only logged, and the generic entries below are still removed.
        try {
            URI serverUri = new URI(gutscheinbunnyURL);
            editor.remove("user_info_" + serverUri.getHost());
            serverUri = new URI(mainURL);
            editor.remove("user_info_" + serverUri.getHost());
        }catch (Exception e){
            Log.e(LOGTAG, Log.getStackTraceString(e));
        }
        editor.remove("user_info");
        editor.remove("guest_name");
        // The cached server hash is tied to the logged-out account, so it is cleared too. The next
        // credit call will then fetch a fresh one.
        editor.remove("OPServiceHashObject");
        editor.commit();

        // Clears the user id metadata attached to this device's push token on both sites. This
        // does nothing if no push token id is stored.
        removeRemoteUserInfo();
    }

    /**
     * Logs in on the coupon site and passes mainURL as host. On success the user_info object is
     * stored both generically and under the coupon site's host, guest_name is removed, and the id
     * is pushed as token metadata. Then userGetByHost fetches the main-site record. The caller's
     * success fires only after that second request succeeds, and it receives the coupon-site
     * user_info.
     */
    public void userLogin(String nick, String pass, final WpApiInterface listener){
        final WpApiClient client = this;
        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(
                new WpApiInterface() {
                    @Override
                    public void success(JSONObject obj) {
                        JSONObject r_user_info;
                        try {
                            r_user_info = obj.getJSONObject("result").getJSONObject("user_info");
                            editor.putString("user_info", r_user_info.toString());

                            URI serverUri = new URI(client.gutscheinbunnyURL);
                            editor.putString("user_info_" + serverUri.getHost(), r_user_info.toString());
                            editor.remove("guest_name");
                            editor.commit();

                            final JSONObject user_info = r_user_info;
                            client.saveRemoteUserInfo(client.gutscheinbunnyURL, user_info.getInt("ID"));
                            client.userGetByHost(client.mainURL, new WpApiInterface(){
                                @Override
                                public void success(JSONObject obj) {
                                    listener.success(user_info);
                                }

                                @Override
                                public void failed(int code, Exception e, Object result) {
                                    listener.failed(code, e, result);
                                }
                            });

                        } catch (JSONException e) {
                            // A reply without result.user_info counts as a failed login. Any stale
                            // generic user_info is dropped so that isUserLoggedIn reports false,
                            // and the raw reply is handed back for inspection.
                            e.printStackTrace();
                            editor.remove("user_info");
                            editor.commit();
                            listener.failed(1, e, obj);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }

                    }
                    @Override
                    public void failed(int code, Exception e, Object result) {
                        listener.failed(code, e, result);
                    }

                }
        );

        try {
            handler.setURLByString(gutscheinbunnyURL + "/json-api/write/user");
            handler.setParams("do", "login");
            // The login name or email goes in this field, spelled as the server expects.
            handler.setParams("creditial", nick);
            handler.setParams("password", pass);
            handler.setParams("host", mainURL);
            handler.setParams("bundleIdentifier", bundleIdentifier);
            handler.setParams("udid", this.preferences.getString("device_id", ""));

            new DownloadTask().execute(handler);
        }catch (URISyntaxException e){
            e.printStackTrace();
        }
    }

    /**
     * Registers a new account and, on success, follows the same storage and main-site fetch steps
     * as userLogin. The server signals validation problems inside a successful HTTP reply, as
     * result.errors.
     */
    public void userRegister(String username, String email, String passwort, String repassword, boolean checkTerms, final WpApiInterface listener){
        final WpApiClient client = this;
        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(
                new WpApiInterface() {
                    @Override
                    public void success(JSONObject obj) {
                        JSONArray error;
                        JSONObject r_user_info;
                        try {
                            JSONObject r_result = obj.getJSONObject("result");

                            // Non-empty string entries of errors are joined with newlines into one
                            // exception message with code 0. For example ["Name taken", "", 5,
                            // "Bad email"] becomes "Name taken\nBad email", because the empty
                            // string and the number are skipped.
                            if(r_result.has("errors")) {
                                error = r_result.getJSONArray("errors");
                                StringBuilder result = new StringBuilder();
                                for (int i = 0; i < error.length(); i++) {
                                    Object e = error.get(i);
                                    if (e != null && e instanceof String && ((String) e).length() > 0) {
                                        if (result.length() > 0)
                                            result.append("\n"); // new line
                                        result.append(e.toString()); // add to stringbuilder
                                    }
                                }
                                listener.failed(0, new Exception(result.toString()), null);
                                return;
                            }
                            r_user_info = r_result.getJSONObject("user_info");
                            editor.putString("user_info", r_user_info.toString());

                            URI serverUri = new URI(client.gutscheinbunnyURL);
                            editor.putString("user_info_" + serverUri.getHost(), r_user_info.toString());
                            editor.remove("guest_name");
                            editor.commit();

                            final JSONObject user_info = r_user_info;
                            client.saveRemoteUserInfo(client.gutscheinbunnyURL, user_info.getInt("ID"));
                            client.userGetByHost(client.mainURL, new WpApiInterface(){
                                @Override
                                public void success(JSONObject obj) {
                                    listener.success(user_info);
                                }

                                @Override
                                public void failed(int code, Exception e, Object result) {
                                    listener.failed(code, e, null);
                                }
                            });
                        } catch (JSONException e) {
                            editor.remove("user_info");
                            editor.commit();
                            e.printStackTrace();
                            listener.failed(1, e, obj);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void failed(int code, Exception e, Object result) {
                        listener.failed(code, e, null);
                    }

                }
        );

        try {
            handler.setURLByString(gutscheinbunnyURL + "/json-api/write/user");
            handler.setParams("do", "register");
            handler.setParams("username", username);
            handler.setParams("email", email);
            handler.setParams("password", passwort);
            handler.setParams("password2", repassword);
            // The terms checkbox is sent as "1" or "0".
            handler.setParams("terms", (checkTerms) ? "1" : "0");
            handler.setParams("host", mainURL);
            handler.setParams("bundleIdentifier", bundleIdentifier);
            handler.setParams("udid", this.preferences.getString("device_id", ""));

            new DownloadTask().execute(handler);
        }catch (URISyntaxException e){
            e.printStackTrace();
        }
    }

    /**
     * Updates nickname and, optionally, the password. The repeat check runs locally first: a
     * non-null newPassword that differs from newPasswordRepeat fails with code 0 and sends
     * nothing. A null newPassword skips the check. Identity comes from the stored email and
     * password hash, and success refreshes both stored user records and then the main-site record,
     * like login but without the push metadata update.
     */
    public void userEdit(String nickname, String newPassword, String newPasswordRepeat, final WpApiInterface listener){

        if(newPassword != null && !newPassword.equals(newPasswordRepeat)){
            listener.failed(0, new Exception("Passwörter stimmen nicht überein!"), null);
            return;
        }

        final WpApiClient client = this;
        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(
                new WpApiInterface() {
                    @Override
                    public void success(JSONObject obj) {
                        JSONObject r_user_info;
                        try {
                            r_user_info = obj.getJSONObject("result").getJSONObject("user_info");
                            editor.putString("user_info", r_user_info.toString());

                            URI serverUri = new URI(client.gutscheinbunnyURL);
                            editor.putString("user_info_" + serverUri.getHost(), r_user_info.toString());
                            editor.remove("guest_name");
                            editor.commit();

                            final JSONObject user_info = r_user_info;
                            client.userGetByHost(client.mainURL, new WpApiInterface(){
                                @Override
                                public void success(JSONObject obj) {
                                    listener.success(user_info);
                                }

                                @Override
                                public void failed(int code, Exception e, Object result) {
                                    listener.failed(code, e, null);
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.failed(1, e, obj);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }

                    }
                    @Override
                    public void failed(int code, Exception e, Object result) {
                        listener.failed(code, e, null);
                    }

                }
        );

        try {
            handler.setURLByString(gutscheinbunnyURL + "/json-api/write/user");
            String userInfo = preferences.getString("user_info", null);

            if (userInfo != null) {
                JSONObject uObject = new JSONObject(userInfo).getJSONObject("data");
                String userID = uObject.getString("ID");
                String userPass = uObject.getString("user_pass");
                String userEmail = uObject.getString("user_email");

                handler.setParams("do", "edit");
                handler.setParams("user_id", userID);
                handler.setParams("user_nickname", nickname);
                handler.setParams("email", userEmail);
                handler.setParams("password", newPassword);
                handler.setParams("password_hash", userPass);
                handler.setParams("host", mainURL);
                handler.setParams("bundleIdentifier", bundleIdentifier);
                new DownloadTask().execute(handler);
            }
        }catch (URISyntaxException e){
            e.printStackTrace();
        }catch (JSONException ex){
            ex.printStackTrace();
            handler.failed(1, ex, null);
        }
    }

    /**
     * Uploads or replaces the avatar as a multipart file. On success only the generic user_info is
     * refreshed, not the per-site copies, and the caller receives the new user_info object rather
     * than the whole reply.
     */
    public void userUpdateImage(Bitmap image, final WpApiInterface listener){
        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(
                new WpApiInterface() {
                    @Override
                    public void success(JSONObject obj) {
                        JSONObject r_user_info;
                        try {
                            JSONObject r_result = obj.getJSONObject("result");
                            r_user_info = r_result.getJSONObject("user_info");

                            editor.putString("user_info", r_user_info.toString());
                            editor.remove("guest_name");
                            editor.commit();

                            listener.success(r_user_info);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.failed(1, e, obj);
                        }
                    }
                    @Override
                    public void failed(int code, Exception e, Object result) {
                        listener.failed(code, e, null);
                    }

                }
        );

        try {
            handler.setURLByString(gutscheinbunnyURL + "/json-api/write/user");
            String userInfo = preferences.getString("user_info", null);
            JSONObject uObject = new JSONObject(userInfo).getJSONObject("data");
            String userEmail = uObject.getString("user_email");
            String userPass = uObject.getString("user_pass");

            handler.setParams("do", "saveUserImage");
            handler.setParams("email", userEmail);
            handler.setParams("password", userPass);
            handler.setParams("host", mainURL);
            handler.setParams("bundleIdentifier", bundleIdentifier);

            if (image != null) {
                ByteArrayOutputStream blob = new ByteArrayOutputStream();

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                // scale down so the larger side is 600px when both sides exceed 600px
                int width = image.getWidth();
                int height = image.getHeight();
                float max = 600;
                float scale;
                // Both sides must exceed 600 for the image to be scaled. A 1200x800 image gets
                // scale 600/1200 = 0.5 and becomes 600x400, while 1000x500 is sent unscaled
                // because its height is not over 600.
                if (width > max && height > max) {
                    if (width > height) {
                        scale = max / width;
                    } else {
                        scale = max / height;
                    }
                    image = Bitmap.createScaledBitmap(image, (int) (width * scale), (int) (height * scale), true);
                }

                // The bitmap is compressed as a JPEG at quality 75, and the bytes are wrapped in a
                // stream because RequestParams attaches file parts from streams.
                image.compress(Bitmap.CompressFormat.JPEG, 75, blob);

                byte[] bitmapeddata = blob.toByteArray();
                ByteArrayInputStream bs = new ByteArrayInputStream(bitmapeddata);
                // paramList is accessed directly here. It is already non-null because setParams
                // was called above, and the put adds the avatar as a file part named
                // user_avatar.jpg.
                handler.paramList.put("avatar", bs, "user_avatar.jpg");
            }

            new DownloadTask().execute(handler);


        }catch (URISyntaxException e){
            e.printStackTrace();
        }catch (JSONException ex){
            ex.printStackTrace();
            handler.failed(1, ex, null);
        }
    }

    /**
     * Logs in with an external account by packing its id, name and email into a JSON string sent
     * as resultLogin. The success path matches userLogin: store both records, push metadata, then
     * fetch the main-site record before calling the caller.
     */
    public void userFacebookLogin(String id, String email, String name, final WpApiInterface listener){
        final WpApiClient client = this;
        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(
                new WpApiInterface() {
                    @Override
                    public void success(JSONObject obj) {
                        JSONObject r_user_info;
                        try {
                            r_user_info = obj.getJSONObject("result").getJSONObject("user_info");
                            editor.putString("user_info", r_user_info.toString());

                            URI serverUri = new URI(client.gutscheinbunnyURL);
                            editor.putString("user_info_" + serverUri.getHost(), r_user_info.toString());
                            editor.remove("guest_name");
                            editor.commit();

                            final JSONObject user_info = r_user_info;
                            client.saveRemoteUserInfo(client.gutscheinbunnyURL, user_info.getInt("ID"));
                            client.userGetByHost(client.mainURL, new WpApiInterface(){
                                @Override
                                public void success(JSONObject obj) {
                                    listener.success(user_info);
                                }

                                @Override
                                public void failed(int code, Exception e, Object result) {
                                    listener.failed(code, e, null);
                                }
                            });

                        } catch (JSONException e) {
                            editor.remove("user_info");
                            editor.commit();
                            e.printStackTrace();
                            listener.failed(1, e, obj);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }

                    }
                    @Override
                    public void failed(int code, Exception e, Object result) {
                        listener.failed(code, e, null);
                    }

                }
        );

        try {
            handler.setURLByString(gutscheinbunnyURL + "/json-api/write/user");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("id", id);
            jsonObj.put("name", name);
            jsonObj.put("email", email);
            String resultLogin = jsonObj.toString();
            handler.setParams("do", "facebookLogin");
            handler.setParams("resultLogin", resultLogin);
            handler.setParams("userFields", "");
            handler.setParams("host", mainURL);
            handler.setParams("bundleIdentifier", bundleIdentifier);
            handler.setParams("udid", this.preferences.getString("device_id", ""));
            new DownloadTask().execute(handler);
        }catch (URISyntaxException e){
            e.printStackTrace();
        }catch (JSONException ex){
            ex.printStackTrace();
            handler.failed(1, ex, null);
        }
    }

    /**
     * Deletes the avatar on the server. It refreshes the generic user_info on success and, unlike
     * userUpdateImage, forwards the whole reply rather than only user_info.
     */
    public void userRemoveImage(final WpApiInterface listener){
        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(
                new WpApiInterface() {
                    @Override
                    public void success(JSONObject obj) {
                        JSONObject r_user_info;
                        try {
                            JSONObject r_result = obj.getJSONObject("result");
                            r_user_info = r_result.getJSONObject("user_info");

                            editor.putString("user_info", r_user_info.toString());
                            editor.remove("guest_name");
                            editor.commit();

                            listener.success(obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.failed(1, e, obj);
                        }
                    }
                    @Override
                    public void failed(int code, Exception e, Object result) {
                        listener.failed(code, e, null);
                    }

                }
        );

        try {
            handler.setURLByString(gutscheinbunnyURL + "/json-api/write/user");
            String userInfo = preferences.getString("user_info", null);
            JSONObject uObject = new JSONObject(userInfo).getJSONObject("data");
            String userID = uObject.getString("ID");
            String userPass = uObject.getString("user_pass");

            handler.setParams("do", "removeImage");
            handler.setParams("user_id", userID);
            handler.setParams("password_hash", userPass);
            handler.setParams("host", mainURL);
            handler.setParams("bundleIdentifier", bundleIdentifier);
            new DownloadTask().execute(handler);

        }catch (URISyntaxException e){
            e.printStackTrace();
        }catch (JSONException ex){
            ex.printStackTrace();
            handler.failed(1, ex, null);
        }
    }

    /**
     * Starts the password-reset flow for email. The reply goes straight to the listener, and a bad
     * URL is only printed.
     */
    public void userLostPassword(String email, WpApiInterface listener){
        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(listener);

        try {
            handler.setURLByString(gutscheinbunnyURL + "/json-api/write/user");
            handler.setParams("do", "lostPassword");
            handler.setParams("email", email);
            handler.setParams("host", mainURL);
            handler.setParams("bundleIdentifier", bundleIdentifier);
            new DownloadTask().execute(handler);
        }catch (URISyntaxException e){
            e.printStackTrace();
        }
    }

    /**
     * Fetches the user record that belongs to serverUrl, using the stored login name and password
     * hash. The request always goes to the coupon site, with the wanted site passed as host. The
     * result is stored under "user_info_" + host of serverUrl and mirrored to push metadata. When
     * no user is stored, nothing is sent and the listener is not called.
     */
    public void userGetByHost(final String serverUrl, final WpApiInterface listener){
        final WpApiClient client = this;
        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(
                new WpApiInterface() {
                    @Override
                    public void success(JSONObject obj) {
                        JSONObject r_user_info;
                        try {
                            JSONObject r_result = obj.getJSONObject("result");
                            r_user_info = r_result.getJSONObject("user_info");
                            URI serverUri = new URI(serverUrl);
                            editor.putString("user_info_"+serverUri.getHost(), r_user_info.toString());
                            editor.commit();
                            client.saveRemoteUserInfo(serverUrl, r_user_info.getInt("ID"));
                            listener.success(r_user_info);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.failed(1, e, obj);
                        } catch (URISyntaxException e) {
                            // Wrong URL
                            e.printStackTrace();
                            // A serverUrl that cannot be parsed is reported as code 2, separate
                            // from the code 1 used for a malformed reply.
                            listener.failed(2, e, null);
                        }
                    }
                    @Override
                    public void failed(int code, Exception e, Object result) {
                        listener.failed(code, e, null);
                    }

                }
        );

        try {
            handler.setURLByString(gutscheinbunnyURL + "/json-api/write/user");
            String userInfo = preferences.getString("user_info", null);
            if (userInfo != null) {
                JSONObject uObject = new JSONObject(userInfo).getJSONObject("data");
                String username = uObject.getString("user_login");
                String userPass = uObject.getString("user_pass");
                handler.setParams("do", "userinfoByHost");
                handler.setParams("host", serverUrl);
                handler.setParams("username", username);
                handler.setParams("password_hash", userPass);

                new DownloadTask().execute(handler);
            }
        }catch (URISyntaxException e){
            e.printStackTrace();
        }catch (JSONException ex){
            ex.printStackTrace();
            handler.failed(1, ex, null);
        }
    }

    /**
     * Blanks the push-token metadata that links this device to a user. It makes one call for the
     * plain user_id key and one for each site's "user_id_" + host key, three requests in all. Each
     * call is a no-op without a stored token id.
     */
    public void removeRemoteUserInfo() {
        String[] url = {mainURL, gutscheinbunnyURL};

        Map<String, Object> map = new HashMap<String, Object>();

        map.put("user_id", "");
        pushSaveTokenMetaData(map, new WpApiInterface() {
            @Override
            public void success(JSONObject obj) {
            }

            @Override
            public void failed(int code, Exception e, Object result) {
            }
        });

        for (String str : url) {
            try {
                URI uri = new URI(str);

                // A fresh map is made for each site, so each request carries only its own key and
                // does not repeat the plain user_id cleared above.
                map = new HashMap<String, Object>();

                map.put("user_id_"+uri.getHost(), "");
                pushSaveTokenMetaData(map, new WpApiInterface() {
                    @Override
                    public void success(JSONObject obj) {
                    }

                    @Override
                    public void failed(int code, Exception e, Object result) {
                    }
                });
            } catch (URISyntaxException e) {
                // Wrong URL
                e.printStackTrace();
            }
        }
    }

    /**
     * Records userID in the push metadata under "user_id_" + host of url. The plain user_id key is
     * also written for the coupon-site URL. All outcomes are ignored.
     */
    public void saveRemoteUserInfo(String url, int userID) {
        URI uri;
        try {
            uri = new URI(url);

            Map<String, Object> list = new HashMap<>();

            list.put("user_id_"+uri.getHost(), String.valueOf(userID));
            if(url == gutscheinbunnyURL) {
                list.put("user_id", String.valueOf(userID));
            }

            pushSaveTokenMetaData(list, new WpApiInterface() {
                @Override
                public void success(JSONObject obj) {
                }
                @Override
                public void failed(int code, Exception e, Object result) {
                }
            });
        } catch (URISyntaxException e) {
            // Wrong URL
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached ID of the main-site or coupon-site user. Any failure, including no record
     * stored for that host, yields "" instead of an exception.
     */
    public String getUserId(boolean isMainSite){

        URI uri;
        try {
            if(isMainSite) {
                uri = new URI(mainURL);
            }else{
                uri = new URI(gutscheinbunnyURL);
            }

            String userInfo = preferences.getString("user_info_"+uri.getHost(), null);
            JSONObject uObject = new JSONObject(userInfo).getJSONObject("data");
            return uObject.getString("ID");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // Wrong URL
        }catch (JSONException ex){
            ex.printStackTrace();
        }catch (Exception ex){

        }
        return "";
    }

    /**
     * Reports whether the cached record for the chosen site has allcaps.edit_posts set to true. A
     * missing record, a missing capability or a parse error all give false.
     */
    public boolean isAdmin(boolean isMainSite){
        URI uri;
        try {
            if(isMainSite){
                uri = new URI(mainURL);
            }else{
                uri = new URI(gutscheinbunnyURL);
            }

            String userInfo = preferences.getString("user_info_" + uri.getHost(), "");
            if(userInfo != ""){
                JSONObject uObject = new JSONObject(userInfo).getJSONObject("allcaps");
                if(uObject.has("edit_posts") && uObject.getBoolean("edit_posts")) return true;
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // Wrong URL
        }catch (JSONException ex){
            ex.printStackTrace();
        }catch (Exception ex){

        }
        return false;
    }

    /*
    Credit API
     */

    public void getCreditsByPage(int page, WpApiInterface listener){
        // Loads one page of the user's credit history from the coupon site, authenticated with the
        // stored ID and password hash. A malformed stored record is reported as code 1.
        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(listener);
        try {

            String userInfo = preferences.getString("user_info", null);
            JSONObject uObject = new JSONObject(userInfo).getJSONObject("data");
            String user_id = uObject.getString("ID");
            String password_hash = uObject.getString("user_pass");
            if(user_id == null){
                handler.failed(1, new Exception("User ID not found!"), null);
                return;
            }

            handler.setURLByString(gutscheinbunnyURL + "/json-api/credit");
            handler.setParams("do", "getCredits");
            handler.setParams("user_id", user_id);
            handler.setParams("password_hash", password_hash);
            handler.setParams("page", String.valueOf(page));
            handler.setParams("bundleIdentifier", bundleIdentifier);
            new DownloadTask().execute(handler);
        }
        catch (URISyntaxException e){
            e.printStackTrace();
            handler.failed(1, e, null);
        }catch (JSONException ex){
            ex.printStackTrace();
            handler.failed(1, ex, null);
        }
    }

    /**
     * Queries the user's status in one campaign. URL and JSON problems are reported with code 2,
     * and any other exception, such as no stored user record, with code 1.
     */
    public void getCampaignStatusCampaign(long campaign_id, WpApiInterface listener){
        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(listener);
        try {

            String userInfo = preferences.getString("user_info", null);
            String user_id = new JSONObject(userInfo).getJSONObject("data").getString("ID");

            if(user_id == null){
                handler.failed(1, new Exception("User ID not found!"), null);
                return;
            }

            handler.setURLByString(gutscheinbunnyURL + "/json-api/credit");
            handler.setParams("do", "getCampaignStatus");
            handler.setParams("user_id", user_id);
            handler.setParams("campaign_id", String.valueOf(campaign_id));
            handler.setParams("bundleIdentifier", bundleIdentifier);
            new DownloadTask().execute(handler);
        }
        catch (URISyntaxException e){
            e.printStackTrace();
            handler.failed(2, e, null);
        }catch (JSONException ex){
            ex.printStackTrace();
            handler.failed(2, ex, null);
        }catch (Exception ex){
            ex.printStackTrace();
            handler.failed(1, ex, null);
        }
    }

  /**
   * Returns the server hash object, preferring the OPServiceHashObject cache. A cached value is
   * handed to the listener at once and no request is made. Otherwise the logged-in user's
   * credentials are sent, and the reply's results object is cached. A reply without results, or a
   * failed request, drops the cached entry.
   */
  public void getServerHash(final WpApiInterface listener){
      WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(
              new WpApiInterface() {
                  @Override
                  public void success(JSONObject obj) {
                      try {
                          JSONObject result = obj.getJSONObject("results");
                          editor.putString("OPServiceHashObject", result.toString());
                          editor.commit();
                          listener.success(result);
                      } catch (JSONException e) {
                          e.printStackTrace();
                          editor.remove("OPServiceHashObject");
                          listener.failed(0, new Exception("No Hash Found!"), null);
                      }
                  }

                  @Override
                  public void failed(int code, Exception e, Object result) {
                      editor.remove("OPServiceHashObject");
                      listener.failed(code, e, null);
                  }
              }
      );

      try {
          String serverHashObj = preferences.getString("OPServiceHashObject", null);
          if(serverHashObj != null) {
              // The cached string is re-parsed on every call. If it cannot be parsed, the outer
              // JSONException catch reports code 1 instead of fetching a new hash.
              listener.success(new JSONObject(serverHashObj));
              return;
          }
          String userInfo = preferences.getString("user_info", null);
          String user_id = null;
          String password_hash = null;
          if(userInfo != null){
              JSONObject uObject = new JSONObject(userInfo).getJSONObject("data");
              user_id = uObject.getString("ID");
              password_hash = uObject.getString("user_pass");
          }
          // Without stored user info, user_id stays null and the call fails with code 1 before any
          // request is built.
          if(user_id == null){
              handler.failed(1, new Exception("User ID not found!"), null);
              return;
          }

          handler.setURLByString(gutscheinbunnyURL + "/json-api/credit");
          handler.setParams("do", "getServerHash");
          handler.setParams("user_id", user_id);
          handler.setParams("password_hash", password_hash);
          new DownloadTask().execute(handler);
      }
      catch (URISyntaxException e){
          e.printStackTrace();
          handler.failed(1, e, null);
      }catch (JSONException ex){
          ex.printStackTrace();
          handler.failed(1, ex, null);
      }
  }

  /**
   * Adds credit for credit_key in two steps. getServerHash first makes sure a hash is cached. Then
   * the hash is read back from preferences, not from the callback argument, and sent with the user
   * credentials and the last known update date. On success results.creditStatus and its
   * update_date are cached, the same way getCreditStatus caches them.
   */
  public void addCreditWithKey(final String credit_key, final String extras, final WpApiInterface listener){
      getServerHash(new WpApiInterface() {

          @Override
          public void success(final JSONObject result) {
              WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(
                      new WpApiInterface() {
                          @Override
                          public void success(JSONObject obj) {
                              try {
                                  JSONObject result = obj.getJSONObject("results").getJSONObject("creditStatus");
                                  editor.putString("creditStatus", result.toString());
                                  String updated = result.getString("update_date");
                                  editor.putString("creditLastUpdate", updated);
                                  editor.commit();
                                  listener.success(obj);
                              } catch (JSONException e) {
                                  // no creditStatus!
                                  listener.failed(0, new Exception("No creditStatus found"), null);
                                  e.printStackTrace();
                              }
                          }

                          @Override
                          public void failed(int code, Exception e, Object result) {
                              listener.failed(code, e, null);
                          }
                      }
              );

              try {
                  String serverHashObject = preferences.getString("OPServiceHashObject", null);
                  // The hash string sits in the hash field of the cached results object that
                  // getServerHash stored.
                  String server_hash = new JSONObject(serverHashObject).getString("hash");

                  String userInfo = preferences.getString("user_info", null);
                  JSONObject uObject = new JSONObject(userInfo).getJSONObject("data");
                  String user_id = uObject.getString("ID");
                  String password_hash = uObject.getString("user_pass");
                  String date = preferences.getString("creditLastUpdate", null);

                  handler.setURLByString(gutscheinbunnyURL + "/json-api/credit");
                  handler.setParams("do", "addCredit");
                  handler.setParams("user_id", user_id);
                  handler.setParams("password_hash", password_hash);
                  handler.setParams("credit_key", credit_key);
                  handler.setParams("server_hash", server_hash);
                  handler.setParams("bundleIdentifier", bundleIdentifier);
                  // creditLastUpdate is sent only after an earlier status reply stored it. The
                  // first call goes out without a date.
                  if(date != null) {
                      handler.setParams("date", date);
                  }
                  if(extras != null)
                    handler.setParams("extras", extras);
                  new DownloadTask().execute(handler);
              }
              catch (URISyntaxException e){
                  e.printStackTrace();
                  handler.failed(1, e, null);
              }catch (JSONException ex){
                  ex.printStackTrace();
                  handler.failed(1, ex, null);
              }
          }

          @Override
          public void failed(int code, Exception e, Object result) {
              listener.failed(code, e, null);
          }
      });
  }

    /**
     * Fetches the credit status and caches it the same way addCreditWithKey does, except that the
     * status here is the results object itself rather than results.creditStatus. Its update_date
     * becomes the date sent by later status and add-credit requests.
     */
    public void getCreditStatus(final WpApiInterface listener){
        WpApiInterface on = new WpApiInterface() {
            @Override
            public void success(JSONObject obj) {
                try {
                    JSONObject result = obj.getJSONObject("results");
                    editor.putString("creditStatus", result.toString());
                    String updated = result.getString("update_date");
                    editor.putString("creditLastUpdate", updated);
                    editor.commit();
                    listener.success(obj);
                } catch (JSONException e) {
                    // no creditStatus!
                    listener.failed(0, new Exception("No creditStatus found"), null);
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int code, Exception e, Object result) {
                listener.failed(code, e, null);
            }
        };

        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(on);
        try {
            String userInfo = preferences.getString("user_info", null);
            JSONObject uObject = new JSONObject(userInfo).getJSONObject("data");
            String user_id = uObject.getString("ID");
            String password_hash = uObject.getString("user_pass");
            String date = preferences.getString("creditLastUpdate", null);

            handler.setURLByString(gutscheinbunnyURL + "/json-api/credit");
            handler.setParams("do", "creditStatus");
            handler.setParams("user_id", user_id);
            handler.setParams("password_hash", password_hash);
            handler.setParams("bundleIdentifier", bundleIdentifier);
            if(date != null) {
                handler.setParams("date", date);
            }
            new DownloadTask().execute(handler);
        }catch (NullPointerException e){
            e.printStackTrace();
            handler.failed(1, e, null);
        }
        catch (URISyntaxException e){
            e.printStackTrace();
            handler.failed(1, e, null);
        }catch (JSONException ex){
            ex.printStackTrace();
            handler.failed(1, ex, null);
        }
    }

    /**
     * Sends a chat message. A logged-in user is identified by the main-site record's ID. A guest
     * must have a non-blank guest_name, otherwise a RuntimeException is thrown on purpose so that
     * the shared catch reports it. Every local failure here reaches the listener with code 0.
     */
    public void sendChatMessage(String message, WpApiInterface listener){
        try {

            WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(listener);
            // The chat endpoint is built by appending ":3000" and the path to mainURL, not from
            // the chat URL fields.
            handler.setURLByString(mainURL + ":3000" + "/messages/create");

            handler.setParams("text", message);
            if(isUserLoggedIn()){
                String userInfo;
                URI serverUri = new URI(mainURL);
                userInfo = preferences.getString("user_info_" + serverUri.getHost(), null);
                JSONObject uObject = new JSONObject(userInfo).getJSONObject("data");
                handler.setParams("user_id", uObject.getString("ID"));
            }else{
                String guest_name = preferences.getString("guest_name", null);
                if(guest_name == null || guest_name.trim().isEmpty()) throw new RuntimeException("guestName is null or empty");
                handler.setParams("guest_name", guest_name);
            }
            new DownloadTask().execute(handler);

        } catch (Exception e) {
            listener.failed(0,e,null);
        }
    }

    /**
     * Requests a prize for the given credits. Like addCreditWithKey, it first ensures a cached
     * server hash through getServerHash, then sends the hash with the stored credentials. The
     * server reply goes to the listener unchanged.
     */
    public void requestPrize(final String prize_id, final String credits, final WpApiInterface listener){
        final WpApiClient client = this;
        getServerHash(new WpApiInterface() {

            @Override
            public void success(JSONObject result) {
                WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(listener);
                try {
                    String serverHashObject = client.preferences.getString("OPServiceHashObject", null);
                    String server_hash = new JSONObject(serverHashObject).getString("hash");

                    String userInfo = client.preferences.getString("user_info", null);
                    JSONObject uObject = new JSONObject(userInfo).getJSONObject("data");
                    String user_id = uObject.getString("ID");
                    String password_hash = uObject.getString("user_pass");

                    handler.setURLByString(gutscheinbunnyURL + "/json-api/credit");
                    handler.setParams("do", "requestPrize");
                    handler.setParams("user_id", user_id);
                    handler.setParams("password_hash", password_hash);
                    handler.setParams("prize_id", prize_id);
                    handler.setParams("credits", credits);
                    handler.setParams("server_hash", server_hash);
                    handler.setParams("bundleIdentifier", bundleIdentifier);
                    new DownloadTask().execute(handler);
                }
                catch (URISyntaxException e){
                    e.printStackTrace();
                    handler.failed(1, e, null);
                }catch (JSONException ex){
                    ex.printStackTrace();
                    handler.failed(1, ex, null);
                }
            }

            @Override
            public void failed(int code, Exception e, Object result) {
                listener.failed(code, e, null);
            }
        });
    }


    /**
     * Sends a like for postID as the main-site user. getUserId returns "" when no one is logged
     * in. Parameters are added before the URL is set, which is fine because the two are stored
     * separately in the handler.
     */
    public void likePost(Long postID, final WpApiInterface listener){

        WpApiClient.ResultHandler handler = new WpApiClient.ResultHandler(new WpApiInterface() {

            @Override
            public void success(JSONObject obj) {
                listener.success(obj);
            }

            @Override
            public void failed(int code, Exception e, Object result) {
                listener.failed(code, e, null);
            }
        });

        handler.setParams("user_id", getUserId(true));
        handler.setParams("action", "wp_ulike_process");
        handler.setParams("id", String.valueOf(postID));
        handler.setParams("type", "likeThis");

        try {
            // This one endpoint is a fixed http address on the main site rather than one derived
            // from mainURL.
            handler.setURLByString("http://www.deals-portal.example/wp-admin/admin-ajax.php");
            handler.setParams("bundleIdentifier", bundleIdentifier);
            new DownloadTask().execute(handler);
        }catch (URISyntaxException e){
            e.printStackTrace();
            handler.failed(1, e, null);
        }
    }

    /**
     * The guest name lets saveCommentByUrl and sendChatMessage post without an account. Login,
     * registration and logout remove it.
     */
    public String getGuestName(){
        return preferences.getString("guest_name", "");
    }

    public void setGuestName(String name){
        editor.putString("guest_name", name).commit();
    }

    /**
     * Runs one prepared request. Every call goes out as a POST with the handler's form parameters.
     * When execute is called on a Looper thread the callbacks arrive later on that thread. On a
     * thread without a Looper, the sync client runs the handler before execute returns.
     */
    public class DownloadTask  {
        public void execute(final WpApiClient.ResultHandler resultHandler) {
            URI url = resultHandler.getURL();

            AsyncHttpClient client = getAsyncHttpClient();
            RequestParams params = resultHandler.getParamList();

            client.post(url.toString(), params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e(LOGTAG+" ERROR result", Log.getStackTraceString(throwable));
                    Exception eError = new Exception(throwable);
                    resultHandler.failed(0, eError, null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,String responseString) {
                    try {
                        // Only a JSON object body counts as success. An array or a non-JSON body
                        // throws here and is reported as code 0, so callers never see raw text.
                        JSONObject res = new JSONObject(responseString);
                        if (res != null) {
                            resultHandler.success(res);
                        }

                    } catch (Exception e) {
                        Log.e(LOGTAG + " ERROR result", e.getLocalizedMessage());
                        resultHandler.failed(0, e, null);
                    }
                }

                @Override
                public void onFinish() {
                }
            });
        }
    }

    /**
     * Carries the URI and form parameters from a request method to DownloadTask and forwards both
     * outcomes to the wrapped listener. Request methods also call its failed directly to report
     * local errors through the same path.
     */
    public class ResultHandler implements WpApiClient.WpApiInterface {
        private URI url;
        private RequestParams paramList;
        private WpApiInterface mOnEventListener;

        public ResultHandler(WpApiInterface eventListener){
            this.mOnEventListener = eventListener;
        }

        public void setURLByString(String url) throws URISyntaxException{
            this.url = new URI(url);
        }

        public URI getURL(){
            return this.url;
        }

        /**
         * The RequestParams object is created on first use. A handler that never receives a
         * parameter passes null parameters to the HTTP client. RequestParams.add appends, so
         * adding the same key twice sends both values.
         */
        public void setParams(String key, String value){
            if(paramList == null)
                paramList = new RequestParams();

            paramList.add(key, value);
        }

        public RequestParams getParamList() { return this.paramList; }

        @Override
        public void success(JSONObject result) {
            mOnEventListener.success(result);
        }

        @Override
        public void failed(int code, Exception e, Object result) {
            mOnEventListener.failed(code, e, result);
        }
    }

    /**
     * Callback contract for every request. In this class, code 0 marks network, server-side or
     * validation failures, code 1 local parse or build failures, and code 2 bad server URLs in
     * some methods. result is usually null, but some failures pass the raw reply.
     */
    public interface WpApiInterface {
        void success(JSONObject result);
        void failed(int code, Exception e, Object result);
    }
}
