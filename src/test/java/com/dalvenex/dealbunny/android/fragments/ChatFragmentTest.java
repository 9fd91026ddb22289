package com.dalvenex.dealbunny.android.fragments;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    @Test
    public void aMessagePostedByAnotherClientAppearsLiveInTheChatPage() throws Exception {
        MainActivity activity = TestUtil.startApp().get();
        activity.showMainPagerFragment(3);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DEVLOG:"))
                    if (item.msg.equals("Connect"))
                        return true;
                return false;
            }
        });
        final ListView list = (ListView) ChatFragment.newInstance().getView().findViewById(R.id.chat_listView);
        // The history has loaded, so the message can come only over the socket.
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ChatFragment.newInstance().getView().findViewById(R.id.loading_wrapper).getVisibility() == View.GONE;
            }
        });

        final String text = "Hallo aus einem anderen Client " + System.nanoTime();
        HttpURLConnection post = (HttpURLConnection) new URL("http://www.deals-portal.example:3000/messages/create").openConnection();
        post.setDoOutput(true);
        OutputStream body = post.getOutputStream();
        body.write(("text=" + URLEncoder.encode(text, "UTF-8") + "&guest_name=Zweiter").getBytes("UTF-8"));
        body.close();
        assertEquals(200, post.getResponseCode());

        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListAdapter adapter = list.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    View row = adapter.getView(i, null, list);
                    if (text.equals(((TextView) row.findViewById(R.id.chat_text)).getText().toString()))
                        return ((TextView) row.findViewById(R.id.chat_name)).getText().toString().equals("Zweiter");
                }
                return false;
            }
        });
    }
}
