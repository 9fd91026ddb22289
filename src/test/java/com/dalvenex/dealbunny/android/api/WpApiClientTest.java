/*
 * Exercises WpApiClient against a running server: registration, login, profile and avatar changes,
 * posts, comments, likes, chat, credits, prizes, push tokens and short links. Each call receives a
 * fresh Answer. Its result() or failure() runs the main looper through TestUtil.waitFor until the
 * client calls back, so each request finishes before the next line runs. Before each test a new
 * client is built and a name is made from System.nanoTime(). The helper register() creates that
 * user. Other helpers read credit grants, the credit total and a comment found by its text, and
 * fetch URLs directly.
 */
package com.dalvenex.dealbunny.android.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.dalvenex.dealbunny.android.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's WpApiClient against the replacement server (stubs/server, kept running; its state
 * lives as long as it runs, so every test registers a user of its own).
 */
@RunWith(RobolectricTestRunner.class)
public class WpApiClientTest {

    /**
     * The comment, like, password-change and reply steps all address this id, so the server must
     * hold a post with it.
     */
    private static final int DEAL_ID = 4713; // a deal of stubs/server/seed.json

    private WpApiClient client;
    private String name;

    @Before
    public void createClient() {
        client = new WpApiClient(RuntimeEnvironment.getApplication());
        name = "api" + System.nanoTime();
    }

    @Test
    public void registerLoginAndProfileEdit() throws Exception {
        // The server checks the repeated password and answers with its error lines.
        Answer answer = new Answer();
        // Mismatching passwords, "geheim1" against "geheim2", must be refused; the server's text
        // arrives as the failure's message, and the client stays logged out.
        client.userRegister(name, name + "@example.org", "geheim1", "geheim2", true, answer);
        assertEquals("Die Passwörter stimmen nicht überein.", answer.failure().getMessage());
        assertFalse(client.isUserLoggedIn());

        register();
        assertTrue(client.isUserLoggedIn());
        // Both portals know the account, each under its own id.
        assertNotEquals("", client.getUserId(true));
        assertNotEquals(client.getUserId(false), client.getUserId(true));

        answer = new Answer();
        client.userLogin(name, "falsch", answer);
        // A wrong password must end in failed(); failure() asserts that an exception arrived.
        answer.failure();
        answer = new Answer();
        // Logging in with the upper-cased e-mail returns the same user_login, so the server
        // accepts the e-mail address and ignores case.
        client.userLogin(name.toUpperCase() + "@EXAMPLE.ORG", "geheim1", answer);
        assertEquals(name, answer.result().getJSONObject("data").getString("user_login"));

        answer = new Answer();
        client.userEdit("Neuer Name", "neues-pw", "neues-pw", answer);
        assertEquals("Neuer Name", answer.result().getJSONObject("data").getString("display_name"));
        // The new password hash is the credential from now on, on both portals.
        answer = new Answer();
        // The comment is posted right after the edit with no new login in between, so it only
        // succeeds if the client already sends the updated credential.
        client.saveCommentByUrl(null, DEAL_ID, "Nach dem Passwortwechsel " + name, 0, answer);
        answer.result();

        answer = new Answer();
        client.userLogin(name, "geheim1", answer);
        // The old password must now fail, and the new one must return the edited display name.
        answer.failure();
        answer = new Answer();
        client.userLogin(name, "neues-pw", answer);
        assertEquals("Neuer Name", answer.result().getJSONObject("data").getString("display_name"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarUploadIsServedUntilRemoved() throws Exception {
        register();
        // Worked size: the longer side 900 becomes 600, a factor of 2/3. The height is 700 × 2/3 =
        // 466.67, which the check expects as 466.
        Bitmap image = Bitmap.createBitmap(900, 700, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        Answer answer = new Answer();
        client.userUpdateImage(image, answer);
        String imageUrl = answer.result().getJSONObject("data").getString("image_url");

        // The upload was scaled to 600 px on its longer side before it was sent.
        byte[] jpeg = get(imageUrl);
        Bitmap served = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(600, served.getWidth());
        assertEquals(466, served.getHeight());

        answer = new Answer();
        client.userRemoveImage(answer);
        // After removal the profile's image_url is empty and the old URL answers 404.
        assertEquals("", answer.result().getJSONObject("result").getJSONObject("user_info")
                .getJSONObject("data").getString("image_url"));
        assertEquals(404, status(imageUrl));
    }

    @Test
    public void commentsLikesChatAndCredits() throws Exception {
        register();
        // Without a server URL the posts come from the main site.
        Answer answer = new Answer();
        // With a null server URL, page 1 and empty filters, the first page must hold exactly ten
        // posts.
        client.getPostByPage(null, 1, "", "", "deals_bucket", "post", answer);
        assertEquals(10, answer.result().getJSONObject("results").getJSONArray("posts").length());

        answer = new Answer();
        client.saveCommentByUrl(null, DEAL_ID, "Kommentar " + name, 0, answer);
        answer.result();
        JSONObject comment = findComment("Kommentar " + name);
        // The stored comment's user_id equals the id returned by getUserId(true), not the one
        // returned by getUserId(false).
        assertEquals(client.getUserId(true), comment.getString("user_id"));

        answer = new Answer();
        client.likePost((long) DEAL_ID, answer);
        // The first count is read rather than assumed, because earlier runs against the same
        // server may already have liked this deal.
        int likes = answer.result().getInt("count");
        answer = new Answer();
        client.likePost((long) DEAL_ID, answer);
        assertEquals("a second like of the same user counts once", likes, answer.result().getInt("count"));

        answer = new Answer();
        client.sendChatMessage("Chat " + name, answer);
        answer.result();
        // The chat URL is fetched without the client; its UTF-8 body must contain the line just
        // sent.
        assertTrue(new String(get(client.chatExtURL), "UTF-8").contains("Chat " + name));

        // Each key is granted once: daily_login per day, dblike_item per deal, comment_item per comment.
        int total = 0;
        // Each first grant adds to total, and an immediate repeat of the same key must grant 0.
        // Because the user is new, the sum must equal the server's overall total.
        total += granted("daily_login", null);
        assertEquals(0, granted("daily_login", null));
        total += granted("comment_item", null);
        assertEquals(0, granted("comment_item", null));
        total += granted("dblike_item", String.valueOf(DEAL_ID));
        assertEquals(0, granted("dblike_item", String.valueOf(DEAL_ID)));
        assertTrue(total > 0);
        assertEquals(String.valueOf(total), creditTotal());

        answer = new Answer();
        client.getCreditsByPage(0, answer);
        JSONArray credits = answer.result().getJSONObject("results").getJSONArray("credits");
        // Three grants were made, so there are three entries. daily_login, granted first, sits at
        // index 2, so the list comes newest first.
        assertEquals(3, credits.length());
        assertEquals("daily_login", credits.getJSONObject(2).getString("key"));

        // Prize 9 costs 5 credits (seed.json): spent once, refused when the credits do not reach.
        int spent = 0;
        // The loop spends 5 while at least 5 remain. For example, a total of 12 spends twice and
        // leaves 2, and the next request must then report success false.
        while (total - spent >= 5) {
            answer = new Answer();
            client.requestPrize("9", "5", answer);
            assertTrue(answer.result().getJSONObject("results").getBoolean("success"));
            spent += 5;
        }
        assertEquals(String.valueOf(total - spent), creditTotal());
        answer = new Answer();
        client.requestPrize("9", "5", answer);
        assertFalse(answer.result().getJSONObject("results").getBoolean("success"));

        // A guest answers the comment.
        client.userLogout();
        client.setGuestName("Gast " + name);
        answer = new Answer();
        client.saveCommentByUrl(null, DEAL_ID, "Antwort " + name, comment.getInt("comment_ID"), answer);
        answer.result();
        JSONObject reply = findComment("Antwort " + name);
        assertEquals(comment.getString("comment_ID"), reply.getString("comment_parent"));
        assertEquals("0", reply.getString("user_id"));
        assertEquals("Gast " + name, reply.getString("comment_author"));
    }

    @Test
    public void pushSettingsAndShortLinks() throws Exception {
        Answer answer = new Answer();
        // Registering the same token twice must return the same token_id both times.
        client.pushRegisterDeviceToken("token-" + name, answer);
        String tokenId = answer.result().getString("token_id");
        answer = new Answer();
        client.pushRegisterDeviceToken("token-" + name, answer);
        assertEquals("the same device keeps its token id", tokenId, answer.result().getString("token_id"));

        Map<String, Object> keywords = new HashMap<>();
        keywords.put("keywords", Arrays.asList("tv", "iphone"));
        answer = new Answer();
        client.pushSaveTokenMetaData(keywords, answer);
        answer.result();
        answer = new Answer();
        // The later read-back holds both keywords and cat_3, so this second save merges into the
        // stored meta instead of replacing it.
        client.pushSaveTokenMetaData(Collections.<String, Object>singletonMap("cat_3", false), answer);
        answer.result();

        answer = new Answer();
        client.pushGetAllTokenMeta(answer);
        JSONObject meta = answer.result().getJSONObject("data");
        assertEquals("iphone", meta.getJSONArray("keywords").getString(1));
        assertFalse(meta.getBoolean("cat_3"));

        String longUrl = "http://www.coupons-portal.example/coupon/991/?von=" + name;
        answer = new Answer();
        client.shortUrl(longUrl, answer);
        String shortUrl = answer.result().getString("shorturl");
        HttpURLConnection connection = (HttpURLConnection) new URL(shortUrl).openConnection();
        // Redirects are not followed, so the 301 status and its Location header can be read;
        // Location must equal the long URL exactly.
        connection.setInstanceFollowRedirects(false);
        assertEquals(301, connection.getResponseCode());
        assertEquals(longUrl, connection.getHeaderField("Location"));
    }

    /**
     * Uses matching passwords; result() turns a refusal into an AssertionError. The first test
     * shows the client is logged in afterwards.
     */
    private void register() {
        Answer answer = new Answer();
        client.userRegister(name, name + "@example.org", "geheim1", "geheim1", true, answer);
        answer.result();
    }

    /** The credits addCredit granted for the key, 0 when the answer grants none. */
    private int granted(String key, String extras) throws Exception {
        Answer answer = new Answer();
        client.addCreditWithKey(key, extras, answer);
        JSONObject status = answer.result().getJSONObject("results").getJSONObject("creditStatus");
        // When nothing is granted the answer's creditStatus has no credit_count, so its absence
        // counts as 0.
        return status.has("credit_count") ? status.getInt("credit_count") : 0;
    }

    private String creditTotal() throws Exception {
        Answer answer = new Answer();
        client.getCreditStatus(answer);
        // The total arrives as a string, which is why callers compare it against String.valueOf of
        // their sums.
        return answer.result().getJSONObject("results").getString("credit_count_all");
    }

    private JSONObject findComment(String text) throws Exception {
        Answer answer = new Answer();
        // Returns the first comment whose content contains the text; since every text includes the
        // per-test name, a match belongs to this test.
        client.getCommentByPostId(DEAL_ID, true, answer);
        JSONArray comments = answer.result().getJSONObject("results").getJSONArray("comments");
        for (int i = 0; i < comments.length(); i++) {
            if (comments.getJSONObject(i).getString("comment_content").contains(text)) {
                return comments.getJSONObject(i);
            }
        }
        throw new AssertionError("no comment " + text);
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, so the loop stops once n is no longer
            // positive.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static int status(String url) throws Exception {
        // getResponseCode performs the request and returns 404 as a code, whereas openStream in
        // get would throw for it.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    /** Collects one answer of WpApiClient; result() and failure() wait on the main looper for it. */
    private static final class Answer implements WpApiClient.WpApiInterface {
        /**
         * The client's callback sets done, and the polling loop in waitFor reads it. result and
         * failure are written before the volatile write to done, so a reader that sees done true
         * also sees them.
         */
        private volatile boolean done;
        private JSONObject result;
        private Exception failure;

        @Override
        public void success(JSONObject result) {
            this.result = result;
            done = true;
        }

        @Override
        public void failed(int code, Exception e, Object result) {
            failure = e;
            done = true;
        }

        JSONObject result() {
            await();
            // A failed request becomes an AssertionError whose cause is the client's exception.
            if (failure != null) {
                throw new AssertionError("request failed", failure);
            }
            return result;
        }

        Exception failure() {
            await();
            // The message "request succeeded" appears when a call that should fail succeeded
            // instead.
            assertNotNull("request succeeded", failure);
            return failure;
        }

        private void await() {
            // waitFor fails the test with "timed out" if no callback arrives within 15 seconds.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return done;
                }
            });
        }
    }
}
