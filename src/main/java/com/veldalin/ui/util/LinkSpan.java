package com.veldalin.ui.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Selection;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.veldalin.ui.twitter.Profile;
import com.veldalin.ui.twitter.Search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A clickable link in a message, put on the text by the Utils.apply*Span methods. A link that
 * starts with '@' opens that user's profile, one that starts with '#' searches for the tag, any
 * other is a web address opened with ACTION_VIEW. The account id (null: the current account)
 * is the one the profile or search runs as.
 */
public class LinkSpan extends ClickableSpan {

    private final String link;

    private final String accountId;

    public LinkSpan(String link, String accountId) {
        this.link = link;
        this.accountId = accountId;
    }

    public String getLink() {
        return link;
    }

    @Override
    public void onClick(View widget) {
        Context ctx = widget.getContext();
        Intent intent;
        switch (link.charAt(0)) {
            case '@':
                intent = new Intent(ctx, Profile.class);
                intent.putExtra(Profile.EXTRAS_USER_SCREEN_NAME, link.substring(1));
                if (accountId != null) {
                    intent.putExtra(Profile.EXTRAS_ACCOUNT_ID, accountId);
                }
                break;
            case '#':
                intent = new Intent(ctx, Search.class);
                intent.setAction(Search.ACTION_GET_UPDATES);
                intent.putExtra(Search.EXTRAS_QUERY, link);
                if (accountId != null) {
                    intent.putExtra(Search.EXTRAS_ACCOUNT_ID, accountId);
                }
                break;
            default:
                // "www.x.com" links have no scheme
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.contains("://") ? link : "http://" + link));
                break;
        }
        ctx.startActivity(intent);
    }

    /**
     * The spans of the text that hold web addresses (not @names or #tags), in text order.
     */
    public static ArrayList<LinkSpan> getUrlSpans(CharSequence text) {
        ArrayList<LinkSpan> urlSpans = new ArrayList<LinkSpan>();
        if (text instanceof Spanned) {
            final Spanned spanned = (Spanned) text;
            for (LinkSpan span : spanned.getSpans(0, spanned.length(), LinkSpan.class)) {
                char first = span.link.charAt(0);
                if (first != '@' && first != '#') {
                    urlSpans.add(span);
                }
            }
            Collections.sort(urlSpans, new Comparator<LinkSpan>() {
                @Override
                public int compare(LinkSpan a, LinkSpan b) {
                    return spanned.getSpanStart(a) - spanned.getSpanStart(b);
                }
            });
        }
        return urlSpans;
    }

    /**
     * The link of the span that covers the text view's selection (a link the user focused or
     * pressed selects its whole span), or null when nothing of the spans is selected.
     */
    public static String getSelectedUrlFromTextView(ArrayList<LinkSpan> spans, TextView textView) {
        CharSequence text = textView.getText();
        if (spans == null || !(text instanceof Spanned)) {
            return null;
        }
        int start = Math.min(Selection.getSelectionStart(text), Selection.getSelectionEnd(text));
        int end = Math.max(Selection.getSelectionStart(text), Selection.getSelectionEnd(text));
        if (start < 0 || start == end) {
            return null;
        }
        Spanned spanned = (Spanned) text;
        for (LinkSpan span : spans) {
            if (spanned.getSpanStart(span) <= start && end <= spanned.getSpanEnd(span)) {
                return span.link;
            }
        }
        return null;
    }
}
