/*
 * Feeds comments to a list view and uses a second row layout for replies, which are comments with
 * a positive parent. Each row shows an avatar, the author, a relative time, the text with HTML
 * removed and URLs linked, and an answer button. Tapping an answer button toggles which comment is
 * the reply target. The adapter keeps that id and redraws every row so only the matching comment's
 * button is activated. Outside code reads the current target through getReplayToCommentID.
 */
package com.dalvenex.dealbunny.android.views.adapter;

import android.content.Context;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.database.Comment;
import com.dalvenex.dealbunny.android.database.CustomComment;
import com.dalvenex.dealbunny.android.utils.DateTimeUtil;
import com.dalvenex.dealbunny.android.utils.ImageViewRounded;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CommentsAdapter extends BaseAdapter {

    /**
     * View type values must lie in 0..getViewTypeCount()-1, because the list view uses them as
     * indexes into its recycling pools.
     */
    private final int VIEW_TYPE_NORMAL = 0;
    private final int VIEW_TYPE_REPLAY = 1;

    private List<CustomComment> commentList;

    /**
     * 0 means no reply target is chosen; getView compares each comment's id against this value.
     */
    private int replayToCommentID = 0;

    /**
     * Shared by all answer buttons, and reads the comment from the button's tag. Tapping the
     * current target clears it, and tapping any other comment selects that one. For example, with
     * target 12, tapping 12 gives 0, then tapping 7 gives 7.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null && v.getTag() instanceof Comment) {
                int commetID = ((Comment)v.getTag()).getId();
                if (replayToCommentID == commetID) {
                    setReplayToCommentID(0);
                } else {
                    setReplayToCommentID(commetID);
                }
            }
        }
    };


    public CommentsAdapter() {
        commentList = new ArrayList<>();
    }

    public CommentsAdapter(List<CustomComment> commentList) {
        this.commentList = commentList;
    }

    public int getCount() {
        // A null list counts as no rows.
        return commentList != null ? commentList.size() : 0;
    }

    public CustomComment getItem(int i) {
        // A position at or past the end gives null instead of throwing.
        return i < getCount() ? commentList.get(i) : null;
    }

    public long getItemId(int i) {
        // The position doubles as the id, so ids follow rows, not comments, when the list changes.
        return i;
    }

    public int getViewTypeCount() {
        return 2;
    }

    public int getItemViewType(int position) {
        // Any parent above 0 marks a reply; 0 or less is a top-level comment. This reads the list
        // directly, so it needs a non-null list.
        if (commentList.get(position).getParent() > 0) { // is Replay
            return VIEW_TYPE_REPLAY;
        } else { // is top comment
            return VIEW_TYPE_NORMAL;
        }
    }

    public List<CustomComment> getCommentList() {
        return commentList;
    }

    public void setCommentList(List<CustomComment> _commentList) {
        // Kept by reference, so later edits to the caller's list show after the next
        // notifyDataSetChanged.
        this.commentList = _commentList;
        notifyDataSetChanged();

    }

    public int getReplayToCommentID() {
        return replayToCommentID;
    }

    public void setReplayToCommentID(int replayToCommentID) {
        this.replayToCommentID = replayToCommentID;
        // Redrawing is needed so every visible row rebinds its answer button's activated state
        // against the new target.
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        CustomComment comment = getItem(position);
        Context context = parent.getContext();
        // Type only picks the layout on inflation; recycled views come from the pool of the same
        // type, so the stored holder matches the layout.
        int type = getItemViewType(position);

        ViewHolder holder;
        if (convertView == null)
        {
            // Inflate layout
            if (type == VIEW_TYPE_REPLAY) {
                convertView = LayoutInflater.from(context).inflate(R.layout.comments_entry_replay, parent, false);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.comments_entry, parent, false);
            }
            holder = new ViewHolder(convertView);
            holder.type = type;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        /*-- Bind Model on holder --*/
        // Load image
        if (comment.getUser_imageUrl() != null && !comment.getUser_imageUrl().equals("")){
            Picasso.with(context).load(comment.getUser_imageUrl())
                    .placeholder(R.drawable.dummy_grey)
                    .error(R.drawable.dummy_grey)
                    .into(holder.avatar);
        }else{ // show normal image
            // A missing or empty URL still goes through Picasso, so a load still pending for a
            // recycled avatar is replaced rather than finishing into the wrong row.
            Picasso.with(context).load(R.drawable.dummy_grey)
                    .placeholder(R.drawable.dummy_grey)
                    .error(R.drawable.dummy_grey)
                    .into(holder.avatar);
        }


        // Set name
        holder.name.setText(comment.getAuthor());

        // Set Data
        String timeLine = DateTimeUtil.getTimeAgoText(context.getResources(), comment.getDate().getTime());
        holder.date.setText(timeLine);

        // Set Text
        String noHTMLText = Html.fromHtml(comment.getContent()).toString();
        holder.text.setText(noHTMLText);
        Pattern mPattern = Pattern.compile("[a-z]+:\\/\\/[^ \\n]*");
        String mMatchsScheme = "";
        Linkify.addLinks(holder.text, mPattern, mMatchsScheme);

        holder.answer.setTag(comment);
        holder.answer.setOnClickListener(onClickListener);
        // Only the comment whose id equals the stored target shows its answer button activated.
        boolean isAnwserActivated = comment.getId() == replayToCommentID;
        holder.answer.setActivated(isAnwserActivated);

        return convertView;
    }

    /**
     * Rows themselves are not selectable; only the answer buttons react to taps.
     */
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Child views are looked up once at inflation and reused on every rebind of a recycled row.
     */
    static class ViewHolder {
        public int type;
        ImageViewRounded avatar;
        TextView name;
        TextView date;
        TextView text;
        ImageView answer;

        public ViewHolder(View view) {
            avatar = (ImageViewRounded)view.findViewById(R.id.comments_entry_image);
            name = (TextView)view.findViewById(R.id.comments_entry_name);
            date = (TextView)view.findViewById(R.id.comments_entry_date);
            text = (TextView)view.findViewById(R.id.comments_entry_text);
            answer = (ImageView)view.findViewById(R.id.comments_entry_answer);
        }
    }
}
