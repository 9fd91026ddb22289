/*
 * Builds one side-menu entry by inflating the item layout into itself, setting the icon and title
 * from the given resource ids, and making the row clickable.
 */
package com.special.ResideMenu;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A clickable row of the side menu: icon and title.
 */
public class ResideMenuItem extends LinearLayout {

    public ResideMenuItem(Context context, int icon, int title) {
        super(context);
        inflate(context, R.layout.residemenu_item, this);
        ((ImageView) findViewById(R.id.iv_icon)).setImageResource(icon);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        setClickable(true);
    }
}
