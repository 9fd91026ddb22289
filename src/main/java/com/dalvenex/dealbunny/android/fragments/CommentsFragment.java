/*
 * Shows the comments of one deal in a list that can be refreshed by swiping, and lets the user
 * post a new comment or a reply. onResume, the swipe listener and a successful send all go through
 * loadComments, which fetches the comments, sorts them, moves each reply beneath its parent, hands
 * the result to the adapter and stores the count on the locally saved deal. Views, the post id and
 * the deal sit in static fields that onCreateView fills, so onCreateView must run before any load
 * or send.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.database.CustomComment;
import com.dalvenex.dealbunny.android.database.Deal;
import com.dalvenex.dealbunny.android.network.LoadCommentsResponse;
import com.dalvenex.dealbunny.android.utils.JacksonUtil;
import com.dalvenex.dealbunny.android.views.adapter.CommentsAdapter;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class CommentsFragment extends Fragment{

	/**
	 * Static, so all instances share them and the last onCreateView wins; the asynchronous
	 * callbacks read these fields and not the fields of a particular instance.
	 */
	public static int postId;
	public static ListView listView;
	public static LinearLayout noCommentsView;
	public static EditText commentEditText;
	public static View sendCommentButton;
	public static CommentsAdapter commentsAdapter; 
	public static Deal deal;
	public static SimpleDateFormat sdf;
	
	/**
	 * Only set in onCreateView, which is why each use below checks it for null.
	 */
	private SwipyRefreshLayout swipyRefreshLayout;
	
	/**
	 * Prepares a new instance with the set dealId as argument.
	 * 
	 * @param dealId
	 */
	public static final CommentsFragment newInstance(int dealId){
		
		final CommentsFragment commentsFragment = new CommentsFragment();
		final Bundle bundle = new Bundle(2);
		// The key must match the one read in onCreateView.
		bundle.putInt("POSTID", dealId);
		commentsFragment.setArguments(bundle);
		return commentsFragment;		
	}
			 
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
						
		final View commentsView = inflater.inflate(R.layout.fragment_comments, container, false);
				
		// Applied to the whole activity window: it opens the keyboard on entry and resizes the
		// layout so the input row stays visible above it.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// The same id picks the deal from the local database; loadComments later writes the
		// comment count back to that deal.
		postId = getArguments().getInt("POSTID");
		deal = MainActivity.dealDao.load((long)postId);
		
		swipyRefreshLayout = (SwipyRefreshLayout) commentsView.findViewById(R.id.comments_swipe_refresh_layout);
		listView = (ListView) commentsView.findViewById(R.id.comments_listView);
        commentEditText = (EditText) commentsView.findViewById(R.id.comments_write);
        sendCommentButton = commentsView.findViewById(R.id.comments_send);
        noCommentsView = (LinearLayout)commentsView.findViewById(R.id.comments_nocomment);
		
		sdf = new SimpleDateFormat("dd. MMM yyyy',' HH:mm 'Uhr'");
		
		// A swipe in either direction reloads the comments through the listener at the end of the
		// class.
		swipyRefreshLayout.setOnRefreshListener(onRefreshListener);
		swipyRefreshLayout.setColorSchemeResources(R.color.dealbunny_color);
		swipyRefreshLayout.setProgressBackgroundColor(R.color.white);
		
		commentsAdapter = new CommentsAdapter();
		
		// The adapter starts empty and is filled only when loadComments succeeds.
		listView.setAdapter(commentsAdapter);
	    
	    sendCommentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			 public void onClick(View v) {				
								
		    	String comment = commentEditText.getText().toString();					
									
				// Only an empty text is rejected; a text of spaces still passes this check.
				if(comment.length() > 0){
					 
					// The comment is sent only if the login helper returns true; the current reply
					// target of the adapter becomes the parent id.
					if(LoginFragment.requestLoginOrGuestName((MainActivity)getActivity()))
		    			sendComment(commentsAdapter.getReplayToCommentID(), comment);						
				}else
					Toast.makeText(getActivity(), "Bitte eine Nachricht eingeben", Toast.LENGTH_SHORT).show();
			}
		});			     							 
			 		 							

		return commentsView;
	}
	 
	/**
	 * Posts the comment under parentId, where 0 is treated as no reply target, and disables input
	 * until the server answers.
	 */
	public void sendComment(final int parentId, final String comment){
		 
		MainActivity.hideKeyboard(getActivity());
		
		// Disabling both controls keeps a second tap from sending the same text again while the
		// request is running.
		if(commentEditText != null)
			commentEditText.setEnabled(false);
		if(sendCommentButton != null)
			sendCommentButton.setEnabled(false);
		
		final Toast sendingToast = Toast.makeText(getActivity(), R.string.sending_comment, Toast.LENGTH_SHORT);
		sendingToast.show();
		
		MainActivity.apiClient.saveCommentByUrl(null, postId, comment, parentId, new WpApiClient.WpApiInterface() {
			
			@Override
			public void success(JSONObject json) {
				
				try{
					
					commentEditText.setText("");
					// The reply target is kept until the reply is sent, so a failed send can be repeated.
					commentsAdapter.setReplayToCommentID(0);
												
					sendingToast.cancel();
					Toast.makeText(getActivity(), R.string.sending_comment_created, Toast.LENGTH_SHORT).show();
					
					// Reloading makes the new comment appear and refreshes the stored comment
					// count.
					CommentsFragment.this.loadComments();
					MainActivity.requestNewCreditsByPost(getActivity());
					
				}catch(Exception e){
					Log.e("DEALBUNNY:", "ERROR: " + e);
					e.printStackTrace();
				}

				// This sits outside the try, so the controls are enabled again even if a step
				// above throws.
				if(commentEditText != null)
					commentEditText.setEnabled(true);
				if(sendCommentButton != null)
					sendCommentButton.setEnabled(true);
			}
			
			@Override
			public void failed(int statusCode, Exception e, Object obj) {
				
				// The text is left in the field, so the user can send it again.
				e.printStackTrace();
				
				sendingToast.cancel();				
				
				if(commentEditText != null)
					commentEditText.setEnabled(true);
				if(sendCommentButton != null)
					sendCommentButton.setEnabled(true);
			}
		});	
	}

	/**
	 * Shows the refresh spinner, requests the comments of postId and rebuilds the list on success.
	 */
	public void loadComments() {
		 
		if(swipyRefreshLayout != null)
			swipyRefreshLayout.setRefreshing(true);
		
		MainActivity.apiClient.getCommentByPostId(postId, true, new WpApiClient.WpApiInterface() {
			
			@Override
			public void success(JSONObject json) {							
				
				List<CustomComment> list = null;
				
				try{
					
					// Copy into a resizable list so replies can be moved around below
					list = new ArrayList<CustomComment>(Arrays.asList(JacksonUtil.fromString(json.toString(), LoadCommentsResponse.class).getResults().getComments()));

					// If sorting or regrouping throws, the error is only logged and the finally
					// block still shows the list in whatever state it reached.
					try{
					// Sort comments by date
					Collections.sort(list, new Comparator<CustomComment>() {
						@Override
					    public int compare(CustomComment comment, CustomComment comment2) {
							return (comment).getComment_date().compareTo(comment2.getDate());
							
						}
					});
					
						// Move replies directly beneath their parent comment
						final List<CustomComment> children = new ArrayList<CustomComment>();
						// Any comment with a parent id above 0 counts as a reply.
						for (int i = 0; i < list.size(); i++) {							
							final CustomComment currentChild = list.get(i);
							if(currentChild.getParent() > 0){
								children.add(currentChild);
							}
						}
						
						// Replies are taken out and re-inserted one by one under their parent, after
						// the replies placed there before, so they keep their date order. A reply
						// whose parent id is not in the list is never re-added, so it is not shown
						// and not counted. A reply to a reply is only placed if
						// its parent was re-inserted earlier in this loop.
						list.removeAll(children);
						for (int i = 0; i < children.size(); i++) {
							final CustomComment child = children.get(i);
							for (int j = 0; j < list.size(); j++) {
								final CustomComment partent = list.get(j);
								if(child.getParent() == partent.getId()){
									// Example: list [A id 1, B id 2], replies C and D, both with
									// parent 1. C goes to index 1, giving [A, C, B]; for D, k
									// skips C and stops at B, so D goes to index 2, giving [A, C,
									// D, B].
									int k = j + 1;
									while(k < list.size() && list.get(k).getParent() > 0)
										k++;
									list.add(k, child);
									break;
								}
							}						
						}
						
						children.clear();					
					} catch (Exception e) {
						Log.e("DEALBUNNY:", "ERROR: " + e);						
					}
					
				}catch(Exception e){
					Log.e("DEALBUNNY:", "ERROR: " + e);						
				}finally{
					if(swipyRefreshLayout != null)
						swipyRefreshLayout.setRefreshing(false);
					
					// Runs even when parsing failed, in which case the adapter receives null and
					// the count is left unchanged.
					commentsAdapter.setCommentList(list);
						
					if(list != null){
						
						// The stored count is the number of shown comments, so replies dropped
						// above are not counted.
						deal.setComment_count(list.size());
						MainActivity.dealDao.update(deal);
						
						if(list.size() > 0)
							noCommentsView.setVisibility(View.GONE);
						else
							noCommentsView.setVisibility(View.VISIBLE);
					}
				}

			}

			@Override
			public void failed(int statusCode, Exception e, Object obj) {
				
				Log.e("CommentsFragment", e.toString());
				if(swipyRefreshLayout != null)
					swipyRefreshLayout.setRefreshing(false);
				// A load failure leaves the list as it was and only reports the error.
				Toast.makeText(getActivity().getApplicationContext(), "Kommentare konnten nicht geladen werden", Toast.LENGTH_LONG).show();
			} 
		});
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		MainActivity.action_title.setText("Kommentare");
		
		// Runs on every resume, so returning to this screen always reloads the comments.
		loadComments();
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		
		// Hides the keyboard that the soft input mode set in onCreateView keeps opening.
		MainActivity.hideKeyboard(getActivity());
	}
	
	/**
	 * The swipe direction is ignored, so both directions reload the list in the same way.
	 */
	private final SwipyRefreshLayout.OnRefreshListener onRefreshListener = new SwipyRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh(SwipyRefreshLayoutDirection direction) {

			// Refresh comments
			loadComments();

		}
	};
	

}
