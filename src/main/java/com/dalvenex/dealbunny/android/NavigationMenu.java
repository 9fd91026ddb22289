/*
 * Extends a ResideMenu side menu with login controls, a credits counter and a set of decorative
 * views that are shown while the menu is open or being pressed and hidden otherwise. Each open
 * fetches the user's credit count when the LOGEDIN preference is set and writes it into the
 * counter on success. Measuring recomputes the content scale from the left menu's width and an
 * orientation-dependent shadow adjustment chosen when the menu is attached. Window insets become
 * padding, and touch dispatch toggles the decorative views with the press state.
 */
package com.dalvenex.dealbunny.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.network.CreditsResponse;
import com.dalvenex.dealbunny.android.utils.ImageViewRounded;
import com.dalvenex.dealbunny.android.utils.JacksonUtil;
import com.special.ResideMenu.ResideMenu;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class NavigationMenu extends ResideMenu  {
	private Button login;
	private TextView user_name;
	private TextView credits_count;
	private RelativeLayout logedin;
	private ImageViewRounded avatar;
	public NavigationMenu(Context context) {
		super(context);
		login =(Button) findViewById(R.id.menu_login);
		user_name = (TextView)findViewById(R.id.menu_user_name);
		credits_count =(TextView)findViewById(R.id.menu_user_credits);
		logedin =(RelativeLayout) findViewById(R.id.menu_logedin);
		avatar = (ImageViewRounded) findViewById(R.id.menu_avatar);
		// These three views are shown and hidden together by showNavigationViews and
		// hideNavigationViews and start hidden; a view missing from the layout is added as null
		// and skipped by both loops.
		showViewsOnOpen.add(findViewById(R.id.menu_logo));
		showViewsOnOpen.add(findViewById(R.id.iv_shadow));
		showViewsOnOpen.add(findViewById(R.id.iv_background));
		hideNavigationViews();
	}

	/**
	 * The listener is not set on the menu itself but on the login button, name, logged-in block
	 * and avatar, so one listener must tell these clicks apart by view.
	 */
	@Override
	public void setOnClickListener(android.view.View.OnClickListener onClickListener){
		login.setOnClickListener(onClickListener);
		user_name.setOnClickListener(onClickListener);
		logedin.setOnClickListener(onClickListener);
		avatar.setOnClickListener(onClickListener);
	}

	public void setLoginVisibility(int vis){
		login.setVisibility(vis);
	}
	public void setLogedinVisibility(int vis){
		logedin.setVisibility(vis);
	}
	public void setUser_nameText(String userName){
		user_name.setText(userName);
	}
	public ImageViewRounded getAvatar(){
		return avatar;
	}


	@Override
	public void openMenu(int direction) {
		super.openMenu(direction);


		if(MainActivity.prefs.getBoolean("LOGEDIN", false)) {
			// credits, pull user data
			MainActivity.apiClient.getCreditStatus(new WpApiClient.WpApiInterface() {

				@Override
				public void success(JSONObject response) {
					try {

						// The response is parsed with Jackson into CreditsResponse and its
						// all-credit count is shown; any parse or missing-field error is only
						// printed and the old count stays.
						CreditsResponse creditsResponse = JacksonUtil.fromString(response.toString(), CreditsResponse.class);
						credits_count.setText(creditsResponse.getResults().getCredit_count_all());

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void failed(int status, Exception e, Object data) {
					Log.e("CREDITS", e.toString());
				}
			});
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void attachToActivity(Activity activity) {
		super.attachToActivity(activity);
		// The shadow adjustment depends on orientation, so it is set once on attach; its X part is
		// subtracted in the scale formula during measure.
		setShadowAdjustScaleXByOrientation();
	}

	///////////////////////////////////////////////////////////////////////////////////////////

	private void setShadowAdjustScaleXByOrientation() {
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setShadowAdjustScale(0.034f, 0.12f);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			setShadowAdjustScale(0.03f, 0.035f);
		} else {
			setShadowAdjustScale(0f, 0f);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////

	private int lastWidthMeasureSpec;
	private int lastHeightMeasureSpec;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Runs after super.onMeasure so getMeasuredWidth already holds this pass's width.
		updateScaleValueByMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	//Update the scale value by measure, when width or height have be changed, update scale value
	private void updateScaleValueByMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		// Work is skipped while the specs match the last recorded ones; they are recorded only
		// when the left menu exists, so without it every pass tries again.
		if (widthMeasureSpec == lastWidthMeasureSpec
				&& heightMeasureSpec == lastHeightMeasureSpec) {
			return;
		}
		//Get the left menu layout width
		ScrollView leftMenuView = getScrollViewLeftMenu();
		if (leftMenuView != null) {

			//reference width is 1.5 times the width of this view
			float measuredWidth = 1.5f * getMeasuredWidth();
			//Measure the left menu view, just get the width and height
			measureChildWithMargins(leftMenuView,
					widthMeasureSpec, 0, heightMeasureSpec, 0);
			//Use (referenceWidth - leftMenuWidth)/referenceWidth - shadowAdjustScaleX
			//to match all density screen
			//The smaller of the MenuView width, the bigger of the scale value
			setScaleValue((measuredWidth - leftMenuView
					.getMeasuredWidth()) / measuredWidth - getShadowAdjustScaleX());

			//Record last measureSpec
			lastWidthMeasureSpec = widthMeasureSpec;
			lastHeightMeasureSpec = heightMeasureSpec;
		}
	}
	/////////////////////////////////////////////////////////////////////////////////////

	private Set<View> showViewsOnOpen = new HashSet<View>();

	/**
	 * Show the scroll view menu.
	 *
	 * @param scrollViewMenu
	 */
	@Override
	protected void showScrollViewMenu(ScrollView scrollViewMenu) {
		// Adds the menu only if it has no parent, at the index of the last child (0 when there are
		// none) so the last-added child stays on top; unlike hide, super is not called here.
		if (scrollViewMenu != null && scrollViewMenu.getParent() == null) {
			int menuIndex = getChildCount() - 1;
			menuIndex = menuIndex < 0 ? 0 : menuIndex;
			addView(scrollViewMenu, menuIndex);
		}

		showNavigationViews();
	}
	@Override
	protected void hideScrollViewMenu(ScrollView scrollViewMenu) {
		super.hideScrollViewMenu(scrollViewMenu);
		hideNavigationViews();
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		View viewActivity = getViewActivity();
		// Turns system window insets into this view's padding, added to the content view's own
		// padding, then zeroes the insets and returns true so they count as consumed.
		setPadding(
				viewActivity.getPaddingLeft() + insets.left,
				viewActivity.getPaddingTop() + insets.top,
				viewActivity.getPaddingRight() + insets.right,
				viewActivity.getPaddingBottom() + insets.bottom);
		insets.left = insets.top = insets.right = insets.bottom = 0;
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event is dispatched first and its result returned unchanged; the switch below only
		// toggles the decorative views.
		boolean ret = super.dispatchTouchEvent(ev);
		int pressState = getPressedState();
		switch(ev.getAction()){
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Views follow press state PRESSED_DOWN while the menu is closed. They show on touch down outside
			// an ignored view and hide again on up or cancel.
			if(pressState == PRESSED_DOWN && !isOpened()){
				hideNavigationViews();
			}
			break;
		case MotionEvent.ACTION_DOWN:
			if(!isInIgnoredView && pressState == PRESSED_DOWN && !isOpened()){
				showNavigationViews();
			}
			break;
		}
		return ret;
	}
	private void showNavigationViews(){
		// Null entries are skipped; being a HashSet, the order in which views change is not fixed.
		for (View view : showViewsOnOpen) {
			if(view!= null) view.setVisibility(View.VISIBLE);
		}
	}
	private void hideNavigationViews(){
		for (View view : showViewsOnOpen) {
			if(view!= null) view.setVisibility(View.GONE);
		}
	}
}
