/*
 * Activity that shows one image URL from the intent extras full screen in a WebView with pinch
 * zoom. Without a username extra, onCreate rewrites some URLs first: a twitpic link becomes its
 * large-image address, Facebook CDN links are switched to the "_b" size or unwrapped from an
 * encoded src or url parameter, and local file URLs holding a space or '%' are copied to a temp
 * file and loaded from there. initUI must run first: it sets the loading indicator and rotation
 * that showLoading uses, and the indicator stays until the WebView renders a picture or reports an
 * error. A URL the WebView treats as a download is reloaded inside an img tag. WebView state is
 * saved and restored across recreation.
 */
package com.veldalin.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.R;
import com.veldalin.util.ApiLevel11;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PictureView extends Activity {

    public static final String EXTRAS_URL = "ui.pictureview.url";
    /**
     * Presence of this extra sets the profile-image title, and a non-empty value makes onCreate
     * load the URL unchanged.
     */
    public static final String EXTRAS_USERNAME = "ui.pictureview.screenname";
    /**
     * Image URL to show and to open in the browser.
     */
    public static final String EXTRAS_IMG_URL = "ui.pictureview.img_url";
    private static final String TAG = "PICTURE_VIEW";

    /**
     * Substring that marks a Facebook CDN URL even when the host does not start with fbcdn or
     * fbexternal.
     */
    public static final String FACEBOOK_HOST = "fbcdn.net";

    /**
     * Matched after the scheme, so both http and https twitpic links qualify.
     */
    private static final String TWITPIC_PREFIX = "://twitpic.com/";
    private static final String TWITPIC_SOURCE = "http://twitpic.com/show/large/";

    private WebView webView;
    /**
     * Rotating title bar indicator; loadingView is the full-area indicator, inflated from a stub
     * when the layout lacks it.
     */
    private View loadingBar;
    private View loadingView;
    private Animation aniRotate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A 32-bit window format with dithering gives smoother gradients in the rendered picture.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        Utils.enableDump(getApplicationContext());

        setContentView(R.layout.pictureview);

        // Counts the view only on a fresh start, not when the activity is recreated with saved
        // state.
        if (savedInstanceState == null) {
            Metrics.getInstance(getApplicationContext()).trackActivityView(TAG);
        }

        initUI();

        final Intent intent = getIntent();

        final String url = intent.getStringExtra(EXTRAS_IMG_URL);
        final String userName = intent.getStringExtra(EXTRAS_USERNAME);

        Utils.printLogInfo(TAG, "EXTRA_IMG_FULL: ", url);

        // init the controls
        webView = (WebView) findViewById(R.id.pictureview_web);
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        // Hides the on-screen zoom buttons while keeping pinch zoom.
        ApiLevel11.setDisplayZoomControls(settings, false);
        webView.getSettings().setJavaScriptEnabled(true);

        // The first rendered picture ends the loading state; clearing history here and in the
        // client keeps the WebView's back list empty.
        webView.setPictureListener(new WebView.PictureListener() {

            @Override
            public void onNewPicture(WebView view, Picture picture) {
                Utils.printLogInfo("onNewPicture()", url);
                hideLoading();
                webView.clearHistory();
            }
        });

        WebViewClient client = new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                Utils.printLogInfo("onPageFinished()", url);

                webView.clearHistory();
            }

            // Ends the loading state and shows the WebView's error description as a toast.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Hide the progress bar
                Utils.printLogInfo("ERROR", failingUrl);

                hideLoading();
                webView.clearHistory();

                Toast.makeText(getApplicationContext(), description, Toast.LENGTH_LONG).show();
            }

            // A page with a certificate error is cancelled instead of shown.
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        };
        webView.setWebViewClient(client);
        // Wraps the URL in an HTML-encoded img tag as wide as the WebView, so content served as a
        // download is still shown inline.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                Utils.printLogInfo("DOWNLOAD", mimetype);

                showLoading();
                webView.loadDataWithBaseURL(null,
                        "<img src=\"" + TextUtils.htmlEncode(url) + "\" width=\"" + webView.getWidth() + "\" />", null, null,
                        null);
            }
        });

        // Restored state replaces all URL handling below.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else if (TextUtils.isEmpty(userName)) {

            if (url.indexOf(TWITPIC_PREFIX) > 0) {
                int idIdx = url.lastIndexOf('/') + 1;
                StringBuilder buffer = new StringBuilder(url);
                buffer.delete(0, idIdx);
                buffer.insert(0, TWITPIC_SOURCE);

                final String picUrl = buffer.toString();

                webView.loadUrl(picUrl);
            } else if (url.startsWith("https://fbcdn") || url.startsWith("http://fbcdn")
                    || url.startsWith("https://fbexternal") || url.startsWith("http://fbexternal")
                    || url.contains(FACEBOOK_HOST)) {

                // Six characters from the end is where "_s.jpg" starts, so "p_s.jpg" (length 7)
                // gives index 1, a '_', and loads "p_b.jpg"; only .jpg and .png endings are
                // rewritten.
                int idx = url.length() - 6;
                if (url.charAt(idx) == '_') {

                    if (url.endsWith(".jpg")) {
                        webView.loadUrl(url.substring(0, idx) + "_b.jpg");
                    } else if (url.endsWith(".png")) {
                        webView.loadUrl(url.substring(0, idx) + "_b.png");
                    }

                } else if (url.contains("&src=")) {
                    int idxStart = url.indexOf("&src=") + 5;

                    String srcUrl = url.substring(idxStart);

                    int idxEnd = srcUrl.indexOf('&');
                    if (idxEnd >= 0) {
                        srcUrl = srcUrl.substring(0, idxEnd);
                    }

                    // UTF-8 is a charset every Java platform must support, so this decode does not
                    // throw.
                    try {
                        webView.loadUrl(URLDecoder.decode(srcUrl, "UTF-8"));
                    } catch (UnsupportedEncodingException ex) {
                        // Do nothing
                    }
                } else if (url.contains("&url=")) {
                    // Same extraction as for "&src=", used when only a "&url=" parameter is
                    // present.
                    int idxStart = url.indexOf("&url=") + 5;

                    String srcUrl = url.substring(idxStart);

                    int idxEnd = srcUrl.indexOf('&');
                    if (idxEnd >= 0) {
                        srcUrl = srcUrl.substring(0, idxEnd);
                    }

                    try {
                        webView.loadUrl(URLDecoder.decode(srcUrl, "UTF-8"));
                    } catch (UnsupportedEncodingException ex) {
                        // Do nothing
                    }
                }

            } else {
                // File URLs containing a space or '%' are copied to "fullscreen.jpg" in the temp
                // folder and loaded from there. The copy of an earlier picture is overwritten.
                if (url.startsWith("file") && (url.contains(" ") || url.contains("%"))) {
                    try {
                        // Uri.getPath decodes escapes, so the FileInputStream opens the real file
                        // name; the temp copy's name has neither spaces nor '%'.
                        final File file = new File(Uri.parse(url).getPath());
                        final InputStream input = new FileInputStream(file);
                        final File folder = Utils.getTempFolder();
                        // Without a temp folder nothing is loaded.
                        if (folder != null) {
                            final File temp = new File(folder, "fullscreen.jpg");
                            // Creates the file or reuses an existing regular file of that name.
                            if (temp.createNewFile() || temp.isFile()) {
                                final OutputStream output = new FileOutputStream(temp);
    
                                final byte[] buffer = new byte[1024];
                                int length;
    
                                try {
                                    // read returns -1 at end of stream, which ends the copy.
                                    while ((length = input.read(buffer)) > 0) {
                                        output.write(buffer, 0, length);
                                    }

                                    output.flush();
                                } finally {
                                    output.close();
                                    input.close();
                                }
                            }
                            webView.loadUrl(Uri.fromFile(temp).toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    webView.loadUrl(url);
                }
            }

        } else {
            // With a username the URL is loaded as given, without any rewriting.
            webView.loadUrl(url);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        webView.stopLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the WebView's resources once the activity is gone.
        webView.destroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the WebView state that onCreate passes to restoreState.
        webView.saveState(outState);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false ignores the search key in this activity.
        return false;
    }

    private void initUI() {

        final Intent intent = getIntent();

        aniRotate = Utils.createAniRotate();

        findViewById(R.id.titlebar_logo).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // CLEAR_TOP returns to an existing Space instance and closes the activities above
                // it.
                final Intent iHome = new Intent(PictureView.this, Space.class);
                iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(iHome);
            }
        });

        loadingBar = findViewById(R.id.titlebar_loading);
        loadingView = findViewById(R.id.list_loading);

        // When the layout has no list_loading view, the stub is inflated to supply one.
        if (loadingView == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.stub_loading);
            loadingView = stub.inflate();
        }

        showLoading();

        TextView tvTitle = (TextView) findViewById(R.id.titlebar_spring);

        if (intent.hasExtra(EXTRAS_USERNAME)) {
            tvTitle.setText(R.string.profile_image_title);
        }
        else {
            tvTitle.setText(R.string.pictureview_title);
        }

        final String browserUrl;
        final String fullUrl = intent.getStringExtra(EXTRAS_IMG_URL);

        // The browser button is shown only for non-empty URLs that are not local files.
        if (!TextUtils.isEmpty(fullUrl) && !fullUrl.startsWith("file://")) {
            final String url;

            if (fullUrl.startsWith("http://instagr.am/p/") || fullUrl.startsWith("http://instagram.com/p/")) {
                url = fullUrl.replace("media/?size=l", "");
            }
            else {
                url = fullUrl;
            }

            browserUrl = url;

            findViewById(R.id.titlebar_browser).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    final Intent iBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl));
                    iBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The application id extra asks the Android browser to reuse one window for
                    // links from this app.
                    iBrowser.putExtra("com.android.browser.application_id", getPackageName());

                    startActivity(iBrowser);
                }
            });
        }
        else {
            findViewById(R.id.titlebar_browser).setVisibility(View.GONE);
        }
    }

    private void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
        // aniRotate must already be set by initUI before this is called.
        loadingBar.startAnimation(aniRotate);

        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        loadingBar.setVisibility(View.GONE);
        // Clearing the animation stops the rotation along with hiding the bar.
        loadingBar.clearAnimation();

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }
}
