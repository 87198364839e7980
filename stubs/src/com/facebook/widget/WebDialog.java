/*
 * Stand-in for the Facebook SDK's WebDialog (the web page it shows is not rebuilt). show() shows
 * the dialog without a page, and at once closes it and reports to the listener that the action
 * completed, with a post_id and no error.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;

public class WebDialog extends Dialog {

    private final OnCompleteListener onCompleteListener;

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public WebDialog(Context context, String action, Bundle parameters, int theme, OnCompleteListener listener) {
        super(context, theme);
        onCompleteListener = listener;
    }

    @Override
    public void show() {
        super.show();
        dismiss();
        Bundle values = new Bundle();
        values.putString("post_id", String.valueOf(System.currentTimeMillis()));
        onCompleteListener.onComplete(values, null);
    }
}
