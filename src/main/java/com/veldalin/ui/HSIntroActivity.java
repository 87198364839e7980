/*
 * Runs a two-screen intro: screen 1 holds an underlined tappable text, and tapping it animates
 * over to screen 2, whose close button animates back. BaseActivity first calls onPrepareCheck to
 * inflate the layout, then onCheckFinished, which records a metrics view and builds the UI.
 * crtScreen is the one piece of shared state: both click handlers set it, onSaveInstanceState
 * stores it and initUI reads it back. Of the two other buttons, one finishes the activity and the
 * other launches an installed app, or opens a web page if that app is missing.
 */
package com.veldalin.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.veldalin.R;
import com.veldalin.util.metrics.Metrics;

public class HSIntroActivity extends BaseActivity {

    public static final String ACTION_FROM_BANNER = "com.veldalin.ui.hs_intro.from_banner";
    private static final String TAG = "HOOTSUITE/INTRO";

    /**
     * Which intro view is visible, 1 or 2; it starts at 1 and is changed only by the two
     * transition handlers.
     */
    private int crtScreen = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPrepareCheck(Bundle savedInstanceState) {
        setContentView(R.layout.hs_intro);
    }

    @Override
    public void onCheckFinished(Bundle savedInstanceState, boolean loggedIn) {
        // A null bundle means a fresh start, so a recreation after rotation is not tracked a
        // second time.
        if (savedInstanceState == null) {
            Metrics.getInstance(getApplicationContext()).trackActivityView(TAG);
        }
        initUI(savedInstanceState);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The "screen" key must match the one initUI reads back.
        outState.putInt("screen", crtScreen);
    }

    private void initUI(Bundle savedInstanceState) {
        final Animation aniFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hs_fade_in);
        final Animation aniFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hs_fade_out);
        final Animation aniSlideIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hs_slide_in);
        
        final View vIntro1 = findViewById(R.id.intro_1);
        final View vIntro2 = findViewById(R.id.intro_2);
        final View vDivider = findViewById(R.id.divider);
        final View vClose = findViewById(R.id.btn_close);
        final View vLogos = findViewById(R.id.logos);
        final View vInfo = findViewById(R.id.txt_more_info);
        
        if (savedInstanceState != null) {
            // restore the screen that was shown before
            crtScreen = savedInstanceState.getInt("screen", 1);
        }
        // Exactly one of the two intro views is visible, chosen by crtScreen; any value other than
        // 1 or 2 would hide both.
        vIntro1.setVisibility(crtScreen == 1 ? View.VISIBLE : View.GONE);
        vIntro2.setVisibility(crtScreen == 2 ? View.VISIBLE : View.GONE);
        
        // The anonymous subclass supplies the transition, while MyClickableSpan supplies only the
        // underline.
        MyClickableSpan mySpan = new MyClickableSpan() {
            @Override
            public void onClick(View widget) {
                // A start time of -1 is Animation.START_ON_FIRST_FRAME; the three Animation
                // objects are shared by several views and both handlers, so resetting them lets
                // each tap replay them.
                aniFadeIn.setStartTime(-1);
                aniFadeOut.setStartTime(-1);
                aniSlideIn.setStartTime(-1);

                vIntro1.setAnimation(aniFadeOut);
                vDivider.setAnimation(aniFadeIn);
                vClose.setAnimation(aniFadeIn);
                vLogos.setAnimation(aniSlideIn);
                vInfo.setAnimation(aniSlideIn);

                // Updated before the visibility change so that a following state save reflects
                // screen 2.
                crtScreen = 2;
                vIntro1.setVisibility(View.GONE);
                vIntro2.setVisibility(View.VISIBLE);
            }
        };
        
        CharSequence txtMore = getResources().getText(R.string.hs_intro_more);
        SpannableStringBuilder sbMore = new SpannableStringBuilder(txtMore);
        // The span covers the whole string, so a tap anywhere on it switches screens.
        sbMore.setSpan(mySpan, 0, txtMore.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        TextView tvMore = ((TextView) findViewById(R.id.txt_more));
        tvMore.setText(sbMore, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        tvMore.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                aniFadeIn.setStartTime(-1);
                aniFadeOut.setStartTime(-1);
                
                // Mirrors the span's transition, but with no slide-in.
                vIntro1.setAnimation(aniFadeIn);
                vDivider.setAnimation(aniFadeOut);
                vClose.setAnimation(aniFadeOut);
                vLogos.setAnimation(aniFadeOut);
                vInfo.setAnimation(aniFadeOut);
                
                crtScreen = 1;
                vIntro1.setVisibility(View.VISIBLE);
                vIntro2.setVisibility(View.GONE);
            }
        });
        
        findViewById(R.id.btn_continue).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // that's all, just finish
                finish();
            }
        });
        
        
        findViewById(R.id.btn_hootsuite).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               String pName = "com.hootsuite.droid.full";
               PackageManager pm = getPackageManager();
               boolean hootsuiteAvailable = false;
               try {
                   // getPackageInfo throws NameNotFoundException when the package is not
                   // installed, so reaching the next line means it is installed.
                   pm.getPackageInfo(pName,
                           PackageManager.GET_META_DATA);
                   hootsuiteAvailable = true;
               } catch (PackageManager.NameNotFoundException e) {
                   hootsuiteAvailable = false;
               }
               if (!hootsuiteAvailable) {
                   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://taps.io/veldalin"));
                   startActivity(intent);
               } else {
                   // The launch intent of the installed package is started directly.
                   Intent intent = pm.getLaunchIntentForPackage(pName);
                   startActivity(intent);
               }
            }
        });
        
        
    }
    
    /**
     * Underlines the text and does nothing on click; because updateDrawState skips super, the text
     * keeps its normal colour instead of the link colour.
     */
    private class MyClickableSpan extends ClickableSpan {

        public MyClickableSpan() {
            super();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(true);
        }

        @Override
        public void onClick(View widget) {
        }
    }
}
