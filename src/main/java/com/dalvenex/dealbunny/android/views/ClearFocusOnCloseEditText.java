/*
 * An edit text that gives up its focus when the back key reaches it before the input method, so
 * leaving the keyboard also ends editing.
 */
package com.dalvenex.dealbunny.android.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class ClearFocusOnCloseEditText extends AppCompatEditText {
    public ClearFocusOnCloseEditText(Context context) {
        super(context);
}
    public ClearFocusOnCloseEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ClearFocusOnCloseEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //manage the pressed key
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        //this is for backkey pressed
        if (keyCode == KeyEvent.KEYCODE_BACK) this.clearFocus();
        // Focus is cleared but the event is not consumed here, so the default pre-IME handling of
        // the back key still runs.
        return super.onKeyPreIme(keyCode, event);
    }
}
