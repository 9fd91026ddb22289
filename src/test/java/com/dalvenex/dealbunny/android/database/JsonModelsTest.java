/*
 * Checks that the server's JSON answers turn into the app's model objects through JacksonUtil, and
 * that the getters give back the values the screens read. Each test writes its JSON with single
 * quotes, and parse swaps these for double quotes before handing the text to JacksonUtil. The
 * tests cover credits and categories, comments and chat messages, and deal posts. The checks also
 * show where a number in the JSON comes back as a string or a string as a number.
 */
package com.dalvenex.dealbunny.android.database;

import com.dalvenex.dealbunny.android.network.AppSettingsResponse;
import com.dalvenex.dealbunny.android.network.CreditsListResponse;
import com.dalvenex.dealbunny.android.network.DealsResponse;
import com.dalvenex.dealbunny.android.network.LoadCommentsResponse;
import com.dalvenex.dealbunny.android.utils.JacksonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The server's answers (shapes of server-api.md) parsed the way the screens parse them. */
@RunWith(RobolectricTestRunner.class)
public class JsonModelsTest {

    /**
     * Every apostrophe becomes a double quote, so no test value may contain one; it would end the
     * JSON string early and break the parse.
     */
    private static <T> T parse(String singleQuoted, Class<T> type) {
        return JacksonUtil.fromString(singleQuoted.replace('\'', '"'), type);
    }

    @Test
    public void creditHistoryAndCategoriesParse() {
        // The credit's value is sent as the number 5 but read back as the string "5" below, while
        // extras is null and needs no check.
        Credit[] credits = parse("{'success':true,'results':{'credits':[{'key':'daily_login','value':5,"
                + "'title':'Täglicher Login','date':'2017-11-02 08:42:07','extras':null}]}}",
                CreditsListResponse.class).getResults().getCredits();
        assertEquals("daily_login", credits[0].getKey());
        assertEquals("5", credits[0].getValue());
        assertEquals("Täglicher Login", credits[0].getTitle());
        assertEquals("2017-11-02 08:42:07", credits[0].getDate());

        // The keys term_id, name and category_count come back through getId, getCat_name and
        // getCat_count. The Long and Integer wrappers in the assertions show the boxed types these
        // getters return.
        List<Category> categories = parse("{'results':{'date':'2017-11-02 08:42:07','categories':[{'term_id':3,"
                + "'name':'Elektronik','slug':'elektronik','category_parent':0,'category_count':42}]}}",
                AppSettingsResponse.class).getResults().getCategories();
        assertEquals(Long.valueOf(3), categories.get(0).getId());
        assertEquals("Elektronik", categories.get(0).getCat_name());
        assertEquals(Integer.valueOf(42), categories.get(0).getCat_count());
    }

    @Test
    public void commentsAndChatMessagesParse() {
        // The comment's ids and parent arrive as JSON strings ('18', '17', '4711', '7') and are
        // read back as numbers. The nested post object and the unchecked fields only need to parse
        // without error.
        CustomComment[] comments = parse("{'success':true,'results':{'comments':[{'comment_ID':'18','comment_post_ID':'4711',"
                + "'comment_parent':'17','user_id':'7','comment_author':'Max','comment_author_email':'max@example.org',"
                + "'comment_content':'<p>Gut</p>','comment_date':'2017-11-02 08:42:07','comment_date_gmt':'2017-11-02 07:42:07',"
                + "'user_imageUrl':'','comment_approved':'1','comment_type':'','comment_karma':'0','comment_author_url':'',"
                + "'comment_author_IP':'','comment_agent':'','comment_position':0,'comment_rang':0,'blog_name':'deals',"
                + "'post':{'blog_name':'deals','post_id':'4711'}}]}}", LoadCommentsResponse.class).getResults().getComments();
        // A CustomComment is checked through the Comment type, so the getters below are those that
        // Comment offers.
        Comment comment = comments[0];
        assertEquals(18, comment.getId());
        assertEquals(17, comment.getParent());
        assertEquals(4711, comment.getPost_id());
        assertEquals(7, comment.getUser_id());
        assertEquals("Max", comment.getAuthor());
        assertEquals("<p>Gut</p>", comment.getContent());
        assertEquals(1509608527000L, comment.getDate().getTime()); // 08:42:07 in Berlin = 07:42:07 UTC

        // A top-level JSON array parses straight into CustomChat[]. The second message has a null
        // user and lacks updatedAt, ip_address and block, so missing fields must not stop the
        // parse.
        CustomChat[] chats = parse("[{'identifier':123,'text':'<b>Hallo</b>','guest_name':'','user_member':'Crew',"
                + "'user':{'ID':7,'display_name':'Max','imageUrl':'http://www.deals-portal.example/a.jpg','user_email':'max@example.org'},"
                + "'createdAt':'2017-11-02T07:42:07.000Z','updatedAt':'2017-11-02T07:50:07.000Z','ip_address':'','block':0},"
                + "{'identifier':124,'text':'Hi','guest_name':'Gast42','user_member':'Gast','user':null,"
                + "'createdAt':'2017-11-02T07:43:07.000Z'}]", CustomChat[].class);
        // The checks below read values that sit under user in the JSON, such as imageUrl, from the
        // chat itself once it has been flattened.
        for (CustomChat chat : chats) {
            chat.flatCustomChat(); // as ChatFragment.loadChat does
        }
        assertEquals(123, chats[0].getIdent());
        assertEquals("<b>Hallo</b>", chats[0].getText());
        assertEquals("Crew", chats[0].getDisplay_name());
        assertEquals("http://www.deals-portal.example/a.jpg", chats[0].getImageUrl());
        // The ISO time ends in Z, so it is read as UTC with no zone shift.
        assertEquals(1509608527000L, chats[0].getCreatedAt().getTime());
        // 1509609007000 − 1509608527000 = 480000 ms, the eight minutes between createdAt and
        // updatedAt.
        assertEquals(1509609007000L, chats[0].getUpdatedAt().getTime());
        assertEquals("Gast42", chats[1].getGuest_name());
        // A guest with user null gets an empty image URL rather than null.
        assertEquals("", chats[1].getImageUrl());
        // 60000 ms after the first message, matching the one minute between their createdAt
        // values.
        assertEquals(1509608587000L, chats[1].getCreatedAt().getTime());
    }

    @Test
    public void dealPostsParseForTheWidget() {
        // Here success is the string '1' rather than a boolean, and the post's ids and counts are
        // strings too.
        CustomDeal deal = parse("{'success':'1','results':{'post_count':'1','last_page':'1','posts':[{'post_id':'4711',"
                + "'post_date':'2017-11-02 08:42:07','post_title':'Deal','post_thumbnail':'http://www.deals-portal.example/t.jpg',"
                + "'post_image':'http://www.deals-portal.example/i.jpg','post_permalink':'http://www.deals-portal.example/deal',"
                + "'post_data':{'item_content_link':'http://www.deals-portal.example/c','clickout_link':'http://shop.example',"
                + "'comment_count':'5','liked':'12'},'categories':[{'term_id':3}]}]}}",
                DealsResponse.class).getResults().getPosts()[0];
        // Unlike the comment ids above, post_id stays a string.
        assertEquals("4711", deal.getPost_id());
        assertEquals("2017-11-02 08:42:07", deal.getPost_date());
        assertEquals("http://www.deals-portal.example/t.jpg", deal.getPost_thumbnail());
        assertEquals("5", deal.getPost_data().getComment_count());
        assertEquals("12", deal.getPost_data().getLiked());
        // post_data carries no highlight, so the getter gives null.
        assertNull(deal.getPost_data().getHighlight());
        // term_id is sent as the number 3 and read back as the string "3".
        assertEquals("3", deal.getCategories()[0].getTerm_id());
    }
}
