package com.veldalin.ui.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that remembers the direction focus last moved in, so a screen can pass focus on in
 * the same direction (BaseUpdate moves it into the list header).
 */
public class CustomListView extends ListView {

    private int mFocusDirection = View.FOCUS_DOWN;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getFocusDirection() {
        return mFocusDirection;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (gainFocus) {
            mFocusDirection = direction;
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            mFocusDirection = View.FOCUS_UP;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            mFocusDirection = View.FOCUS_DOWN;
        }
        return super.onKeyDown(keyCode, event);
    }
}
