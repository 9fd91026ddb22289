/*
 * Shows a live chat list, kept in chatList, which the inner ChatAdapter renders row by row and two
 * paths fill. loadChat replaces the whole list from an HTTP GET on chatExtURL. The socket.io
 * connection opened by connectChat appends single messages pushed as "chat message" events and
 * starts a full reload on "chat refresh". onResume reconnects a missing or dropped socket and then
 * reloads, and onDestroy closes the socket. Outgoing text goes through
 * MainActivity.apiClient.sendChatMessage, while admins can tap a name to block a user or delete a
 * message via HTTP posts on port 3000.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.database.CustomChat;
import com.dalvenex.dealbunny.android.utils.DateTimeUtil;
import com.dalvenex.dealbunny.android.utils.ImageViewRounded;
import com.dalvenex.dealbunny.android.utils.JacksonUtil;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class ChatFragment extends Fragment {

    /**
     * Caches a row's child views so recycled rows skip findViewById. getView resets cchat to the
     * row's current chat each time, so the admin click listener acts on the message shown now, not
     * the one the row was first built for.
     */
    static class ViewHolder {
        CustomChat cchat;
        ImageViewRounded avatar;
        TextView name;
        TextView date;
        TextView text;
        TextView ranking;
    }

    /**
     * Reads straight from the enclosing fragment's chatList, so its count follows the list size.
     * notifyDataSetChanged must follow every change to chatList on the UI thread.
     */
    public class ChatAdapter extends BaseAdapter {

        public int getCount() {
            return chatList.size();
        }

        public Object getItem(int position) { return position; }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows never act as clickable list items; only the name view inside a row gets a click
         * listener, and only for admins.
         */
        public boolean isEnabled(int position) { return false; }

        public View getView(int position, View convertView, ViewGroup parent) {
            CustomChat chat;

            try {
                chat = chatList.get(position);
            }
            catch(Exception e) {
                e.printStackTrace();
                // A position outside the list falls back to the last entry.
                chat = chatList.get(chatList.size() - 1);
            }

            ViewHolder viewHolder; // view lookup cache stored in tag

            if (convertView == null) {
                // ViewHolder pattern to reduce calls to findViewById
                viewHolder = new ViewHolder();

                LayoutInflater inflater = getActivity().getLayoutInflater();
                // Passing false for attachToRoot leaves it to the ListView to add the returned row
                // itself.
                convertView = inflater.inflate(R.layout.chat_entry, parent, false);

                viewHolder.avatar = (ImageViewRounded) convertView.findViewById(R.id.chat_avatar);
                viewHolder.name = (TextView) convertView.findViewById(R.id.chat_name);
                viewHolder.date = (TextView) convertView.findViewById(R.id.chat_date);
                viewHolder.text = (TextView) convertView.findViewById(R.id.chat_text);
                viewHolder.ranking = (TextView) convertView.findViewById(R.id.chat_rank);
                convertView.setTag(viewHolder);
            } else {
                // View is being recycled, retrieve the viewHolder object from tag
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.cchat = chat;

            // Name fallback order: the user's display name, then the chat's non-blank guest name,
            // then the localized default. Example: display name "" and guest name "  " both count
            // as blank, so the row shows chat_guest_name.
            String guest_name = getString(R.string.chat_guest_name);

            if(chat.getGuest_name() != null && !chat.getGuest_name().trim().isEmpty()) {
                guest_name = chat.getGuest_name();
            }

            String name = chat.getUser().getDisplayName();

            if(name == null || name.trim().isEmpty()) {
                name = guest_name;
            }

            viewHolder.name.setText(name);

            // For messages that arrive through the socket, createdAt is replaced with the local
            // arrival time in connectChat, so their age counts from reception.
            String date = DateTimeUtil.getTimeAgoText(getResources(), chat.getCreatedAt().getTime());
            viewHolder.date.setText(date);

            // fromHtml followed by toString drops the markup and decodes entities, so the view
            // gets plain text and links must be added again by Linkify below.
            String text = Html.fromHtml(chat.getText()).toString();
            viewHolder.text.setText(text);

            String ranking = chat.getDisplay_name();

            // Rows are recycled, so the else branch is needed to reset a colour left over from an
            // earlier "Crew" row. getDisplay_name must not return null here.
            if(ranking.equals("Crew")) {
                viewHolder.ranking.setTextColor(getResources().getColor(R.color.dealbunny_ranking_crew));
            }
            else {
                viewHolder.ranking.setTextColor(getResources().getColor(R.color.chat_text_ranking));
            }

            viewHolder.ranking.setText(ranking);

            Pattern mPattern = Pattern.compile("[a-z]+:\\/\\/[^ \\n]*");
            Linkify.addLinks(viewHolder.text, mPattern, "");

            // getImageUrl must not be null. The placeholder keeps a recycled row from showing the
            // previous avatar while the new one loads.
            if(chat.getImageUrl().equals("")) {
                Picasso.with(getActivity())
                        .load(R.drawable.dummy_grey)
                        .placeholder(R.drawable.dummy_grey)
                        .error(R.drawable.dummy_grey)
                        .into(viewHolder.avatar);
            }
            else {
                Picasso.with(getActivity())
                        .load(chat.getImageUrl())
                        .placeholder(R.drawable.dummy_grey)
                        .error(R.drawable.dummy_grey)
                        .into(viewHolder.avatar);
            }

            // The dialog lists R.array.chat_edit. Index 0 blocks the user and index 1 deletes the
            // message, so the array's order must match the switch below.
            if(MainActivity.apiClient.isAdmin(true)) {
                // This final copy lets the anonymous listeners capture the holder. They read
                // holder.cchat when clicked, so they act on whatever chat the row shows at that
                // moment.
                final ViewHolder holder = viewHolder;

                viewHolder.name.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final String[] editChat = getResources().getStringArray(R.array.chat_edit);
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                        String message = holder.text.getText().toString();
                        dialogBuilder.setTitle("Chat bearbeiten").setItems(editChat, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The int argument is the HTTP port, the same 3000 that
                                        // appears in the posted URLs.
                                        AsyncHttpClient client = new AsyncHttpClient(3000);
                                        RequestParams rp = null;

                                        switch (which) {
                                            case 0: //sperren
                                                rp = new RequestParams();
                                                // Identifies the target by the chat's ident and adds
                                                // a fixed credit field. One toast shows before the
                                                // request and another on success.
                                                rp.add("id", String.valueOf(holder.cchat.getIdent()));
                                                rp.add("credit", "blockbunnyuser");
                                                Toast.makeText(getActivity(), "Benutzer wird gesperrt!", Toast.LENGTH_LONG).show();
                                                client.post(MainActivity.apiClient.mainURL + ":3000/messages/blockUser", rp, new TextHttpResponseHandler() {

                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                                        Log.e("Chat ERROR result", Log.getStackTraceString(throwable));
                                                        new Exception(throwable);
                                                    }

                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                                        try {
                                                            JSONObject jo = new JSONObject(responseString);
                                                        } catch (Exception e) {
                                                            Log.e("Chat ERROR result", e.getLocalizedMessage());
                                                        }
                                                        // Shown whether or not the response parses as JSON.
                                                        Toast.makeText(getActivity(), "Benutzer gesperrt!", Toast.LENGTH_LONG).show();
                                                    }
                                                });

                                                break;

                                            case 1: //löschen
                                                rp = new RequestParams();
                                                // Deleting sends only the chat's ident, to a
                                                // different path than blocking.
                                                rp.add("id", String.valueOf(holder.cchat.getIdent()));
                                                Toast.makeText(getActivity(), "Nachricht wird gelöscht!", Toast.LENGTH_LONG).show();
                                                client.post(MainActivity.apiClient.mainURL + ":3000/messages/block", rp, new TextHttpResponseHandler() {

                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                                        Log.e("Chat ERROR result", Log.getStackTraceString(throwable));
                                                        new Exception(throwable);
                                                    }

                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                                        try {
                                                            JSONObject jo = new JSONObject(responseString);
                                                        } catch (Exception e) {
                                                            Log.e("Chat ERROR result", e.getLocalizedMessage());
                                                        }
                                                        Toast.makeText(getActivity(), "Nachricht gelöscht!", Toast.LENGTH_LONG).show();
                                                    }
                                                });

                                                break;
                                        }
                            }
                        });

                        dialogBuilder.show();
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * newInstance hands out this one fragment after the first call. Because the field is static,
     * chatList, the socket and the flags live as long as the class does.
     */
    private static ChatFragment instance;

    public static ChatFragment newInstance() {
        if(instance == null) {
            instance = new ChatFragment();
        }

        return instance;
    }

    private static final String TAG = "ChatFragment";

    /**
     * The socket path posts its changes to the UI thread, where the adapter reads the list.
     */
    private final ArrayList<CustomChat> chatList = new ArrayList<>();

    private final ChatAdapter chatAdapter = new ChatAdapter();

    private View loadingView;
    private ListView listView;
    private View sendMessageButton;
    private EditText messageEditText;
    private Toast currentToast;

    private Handler handler;
    /**
     * Stops overlapping loadChat calls. The success, finish and failure handlers each clear it.
     */
    private boolean isUpdating;
    /**
     * True at start and reset on every resume. The scroll listener turns it off when the user
     * scrolls up and on at the bottom.
     */
    private boolean autoscroll = true;
    /**
     * Starts at 150 and is set to the list size after each full load. Socket messages then let the
     * list grow to chatCount + 50 before the oldest row is dropped. Example: a load of 120 rows
     * gives a cap of 170, so the 171st row triggers one removal and the size stays at 170.
     */
    private int chatCount = 150;

    /**
     * Both are copied from apiClient in onCreateView. connectChat reads chatURL, so it must run
     * after that copy.
     */
    private String chatURL = "";
    private String chatExtURL = "";
    private Boolean isConnected = false;

    /**
     * Null means no connection. connectChat returns early when this is set, so callers clear it
     * before reconnecting, as onResume and onDestroy do.
     */
    private SocketIO mSocket; // socket.io

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        // Must come before connectChat is called at the end of this method.
        this.chatURL = MainActivity.apiClient.chatURL;
        this.chatExtURL = MainActivity.apiClient.chatExtURL;

        handler = new Handler();

        // UI fields
        loadingView = view.findViewById(R.id.loading_wrapper);
        listView = (ListView) view.findViewById(R.id.chat_listView);
        messageEditText = (EditText) view.findViewById(R.id.chat_msg);
        sendMessageButton = view.findViewById(R.id.chat_send);

        // Send message listener (requires a login or a guest name)
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageEditText.getText().toString();

                // Only an empty string is rejected; whitespace-only text passes this check. The
                // previous toast is cancelled so repeated taps don't queue up toasts.
                if(message.length() <= 0) {
                    if(currentToast != null) {
                        currentToast.cancel();
                    }

                    currentToast = Toast.makeText(getActivity(), "Bitte eine Nachricht eingeben", Toast.LENGTH_SHORT);
                    currentToast.show();
                }
                else {
                    // The message is sent only when this gate returns true.
                    if (LoginFragment.requestLoginOrGuestName((MainActivity) getActivity())) {
                        sendMessage(messageEditText.getText().toString());
                    }
                }
            }
        });

        listView.setAdapter(chatAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Starts at 0. It holds the previous first visible row so the listener can tell the
            // scroll direction.
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Equals totalItemCount when the last row is visible. Example: first 40 + visible
                // 10 = 50 rows in total, so autoscroll turns back on. An empty list (0 + 0 == 0)
                // also turns it on.
                final int lastItem = firstVisibleItem + visibleItemCount;

                // scrolling up stops autoscroll, reaching the bottom resumes it
                if( mLastFirstVisibleItem > firstVisibleItem ) {
                    autoscroll = false;
                }

                if(lastItem == totalItemCount) {
                    autoscroll = true;
                }

                mLastFirstVisibleItem = firstVisibleItem;
            }

        });

        // Runs on every view creation; the null check in connectChat keeps a second socket from
        // opening.
        connectChat();

        return view;
    }

    /**
     * Captures the activity at call time, and the socket callbacks use it for runOnUiThread. An
     * exception, for example while building the socket from chatURL, is logged, and mSocket stays
     * null if the constructor threw.
     */
    public void connectChat() {
        // socket.io
        final Activity activity = getActivity();

        try {
            if(mSocket != null) {
                return;
            }

            mSocket = new SocketIO(this.chatURL);

            if(mSocket.getCallback() == null) {
                mSocket.connect(new IOCallback() {

                    @Override
                    public void onDisconnect() {
                        Log.e("DEVLOG:", "Disconnect");

                        Log.e(TAG, "Chat Remove Thread: " + Thread.currentThread().getName());
                    }

                    @Override
                    public void onConnect() {
                        Log.e("DEVLOG:", "Connect");

                        Log.e(TAG, "Chat Thread: " + Thread.currentThread().getName());
                    }

                    @Override
                    public void onMessage(String data, IOAcknowledge ack) {
                        Log.e("DEVLOG:", "MESSAGE: " + data);
                    }

                    @Override
                    public void onMessage(JSONObject data, IOAcknowledge ack) {
                    }

                    @Override
                    public void onError(SocketIOException e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }

                    // Named server events arrive here. Only "chat message" and "chat refresh" are
                    // handled; every other event is only logged.
                    @Override
                    public void on(String event, IOAcknowledge ack, Object... args) {
                        Log.e(TAG, "Server triggered event '" + event + "'");

                        if(event.equals("chat message")) {
                            // Expects the first argument to be a JSONObject, which Jackson maps
                            // into a CustomChat through its string form.
                            JSONObject jo = ((JSONObject) args[0]);
                            final CustomChat chat = JacksonUtil.fromString(jo.toString(), CustomChat.class);

                            // Socket callbacks do not run on the UI thread, so we have to push
                            // the list change and the UI update onto it, where the adapter reads the list:
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A linear scan by ident drops a message that is already
                                    // listed, for example one that loadChat already fetched.
                                    boolean exists = false;
                                    for(CustomChat temp : chatList) {
                                        if(temp.getIdent() == chat.getIdent()) {
                                            exists = true;
                                            break;
                                        }
                                    }

                                    if(exists)
                                        return;

                                    chat.flatCustomChat();

                                    // Overwrites createdAt with local time in "yyyy-MM-dd
                                    // HH:mm:ss" form. The sort below uses updatedAt, so this
                                    // changes only the displayed age.
                                    chat.setCreatedAt(DateTime.now().toString("yyyy-MM-dd HH:mm:ss"));

                                    chatList.add(chat);

                                    if(chatList.size() > chatCount + 50) {
                                        // remove oldest element
                                        chatList.remove(0);
                                    }

                                    // Sorts ascending by updatedAt so the newest message ends up
                                    // last, where autoscroll goes. getUpdatedAt must not be null.
                                    // Collections.sort is stable, so ties keep their arrival
                                    // order.
                                    Collections.sort(chatList, new Comparator<CustomChat>() {
                                        @Override
                                        public int compare(CustomChat o1, CustomChat o2) {
                                            return o1.getUpdatedAt().compareTo(o2.getUpdatedAt());
                                        }
                                    });

                                    chatAdapter.notifyDataSetChanged();

                                    if(autoscroll)
                                        listView.smoothScrollToPosition(chatAdapter.getCount());
                                }
                            });
                        }

                        // The reload runs on the UI thread, and loadChat itself ignores the call
                        // while a load is in progress.
                        if(event.equals("chat refresh")) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadChat();
                                }
                            });
                        }
                    }
                });
            }
        }
        catch(Exception e) {
            Log.e("Dealbunny", "FEHLER: " + e.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The socket's callback holds this activity; a new view connects again.
        if(mSocket != null) {
            mSocket.disconnect();
            mSocket = null;
        }
    }

    /**
     * Adds nothing to chatList itself; new rows arrive only through the socket event or loadChat.
     * Input stays disabled until the API calls back with success or failure.
     */
    public void sendMessage(String message) {
        // disable input while sending
        if(messageEditText != null) {
            messageEditText.setEnabled(false);
        }
        if(sendMessageButton != null) {
            sendMessageButton.setEnabled(false);
        }

        currentToast = Toast.makeText(getActivity(), R.string.sending_message, Toast.LENGTH_SHORT);
        currentToast.show();

        // send message
        MainActivity.apiClient.sendChatMessage(message, new WpApiClient.WpApiInterface() {

            @Override
            public void success(JSONObject jsonObject) {
                try {
                    messageEditText.setText("");
                    if(currentToast != null) currentToast.cancel();

                    Toast.makeText(getActivity(), R.string.sending_message_transmitted, Toast.LENGTH_SHORT).show();

                    chatAdapter.notifyDataSetChanged();
                    if(autoscroll)
                        listView.smoothScrollToPosition(chatAdapter.getCount());
                }
                catch(Exception e) {
                    Log.e(TAG, "ERROR: " + e);
                    Toast.makeText(getActivity(), R.string.sending_message_failed, Toast.LENGTH_SHORT).show();
                }

                // Runs after the try block, so input is re-enabled even if the UI updates above
                // throw.
                if(messageEditText != null) {
                    messageEditText.setEnabled(true);
                }
                if(sendMessageButton != null) {
                    sendMessageButton.setEnabled(true);
                }
            }

            @Override
            public void failed(int statusCode, Exception ex, Object result) {
                Log.e(TAG, "ERROR: " + statusCode + " exception:" + Log.getStackTraceString(ex));

                if(currentToast != null) currentToast.cancel();
                Toast.makeText(getActivity(), R.string.sending_message_failed, Toast.LENGTH_SHORT).show();

                if(messageEditText != null) {
                    messageEditText.setEnabled(true);
                }
                if(sendMessageButton != null) {
                    sendMessageButton.setEnabled(true);
                }
            }
        });

        // Hides the keyboard as soon as the request starts, without waiting for the reply.
        MainActivity.hideKeyboard(getActivity());
    }

    /**
     * Replaces the whole list with the server's copy. Only one load runs at a time; any extra
     * calls during a load are dropped, not queued.
     */
    public void loadChat() {
        if(isUpdating) {
            return;
        }

        isUpdating = true;

        Log.e(TAG, "LOADING CHAT");

        // Server call
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(chatExtURL, new TextHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, String response) {
                // The list is cleared and the adapter told before parsing, so if parsing throws,
                // the list stays empty until the next load or socket message.
                chatList.clear();

                chatAdapter.notifyDataSetChanged();

                try {
                    CustomChat[] chats = JacksonUtil.fromString(response, CustomChat[].class);

                    for(int i = 0; i < chats.length; i++) {
                        chats[i].flatCustomChat();

                        chatList.add(chats[i]);
                    }

                    Collections.sort(chatList, new Comparator<CustomChat>() {
                        @Override
                        public int compare(CustomChat o1, CustomChat o2) {
                            return o1.getUpdatedAt().compareTo(o2.getUpdatedAt());
                        }
                    });

                    // Resets the cap that the socket path uses for trimming, so the trim limit
                    // follows the size of the latest full history.
                    chatCount = chatList.size();

                    chatAdapter.notifyDataSetChanged();

                    if(autoscroll) {
                        listView.smoothScrollToPosition(chatAdapter.getCount());
                    }

                }
                catch (Exception e) {
                    Log.e(TAG, "ERROR: " + Log.getStackTraceString(e));
                }

                if(loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }

                isUpdating = false;
            }

            // Runs after success or failure, so the loading view hides and the isUpdating flag
            // clears on every outcome.
            public void onFinish() {
                // redraw
                chatAdapter.notifyDataSetChanged();

                if(loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }

                isUpdating = false;
            }

            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                Log.e(TAG, "ERROR: " + statusCode);

                if(loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }

                isUpdating = false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A socket that exists but is no longer connected is closed and cleared first, because
        // connectChat does nothing while mSocket is set.
        try {
            if(mSocket != null) {
                if(!mSocket.isConnected()) {
                    mSocket.disconnect();
                    mSocket = null;
                    connectChat();
                }
            } else {
                connectChat();
            }
        }
        catch(Exception e) {
            Log.e(TAG, "ERROR: " + Log.getStackTraceString(e));
            // Retries once after an error; this does nothing if mSocket was left set.
            connectChat();
        }

        // Each resume re-enables autoscroll and reloads the full history, replacing whatever the
        // list held before.
        autoscroll = true;
        loadChat();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the soft keyboard for the focused view; with nothing focused there is no window
        // token to use, so the method returns early.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = getActivity().getCurrentFocus();
        if (view == null) {
            return;
        }

        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
