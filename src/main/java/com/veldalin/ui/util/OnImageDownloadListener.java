/*
 * Callback pair that reports whether an image download finished or was canceled.
 */
package com.veldalin.ui.util;

public interface OnImageDownloadListener {
    public void onFinished();
    public void onCanceled();
}
