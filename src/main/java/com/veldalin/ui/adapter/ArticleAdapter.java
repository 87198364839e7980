/*
 * Shows a list of articles as rows built in code, each a vertical LinearLayout with a bold title
 * TextView above a content TextView. setArticles replaces the backing list and notifies observers.
 * getCount and getView read that same list, so rows are requested only while it holds items.
 * Recycled rows are reused by finding their two children by index, and an empty title or content
 * hides the matching TextView.
 */
package com.veldalin.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldalin.R;

import java.util.ArrayList;

public class ArticleAdapter extends BaseAdapter {
    private ArrayList<Article> articles;
    private final Context context;

    /**
     * Plain holder for one row's data; only title and content are read here.
     */
    public static class Article {
        public String title;
        public String content;
        public String url;
    }

    public ArticleAdapter(Context context) {
        this.context = context;
    }

    /**
     * A non-empty list redraws through notifyDataSetChanged, while a null or empty list
     * invalidates the data set so observers drop the old rows.
     */
    public void setArticles(ArrayList<Article> articles) {
        this.articles = articles;
        if (articles != null && !articles.isEmpty()) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    public ArrayList<Article> getArticles() {
        return articles;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so getView is never asked for a position.
        return articles != null ? articles.size() : 0;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout articleView = (LinearLayout) convertView;

        TextView tView;
        TextView cView;
        if (articleView == null) {
            articleView = new LinearLayout(context);
            articleView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            articleView.setOrientation(LinearLayout.VERTICAL);

            tView = new TextView(context);
            tView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            tView.setTextColor(context.getResources().getColor(R.color.buzz_attach));
            tView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            articleView.addView(tView);

            cView = new TextView(context);
            cView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            cView.setTextColor(context.getResources().getColor(R.color.buzz_attach_preview));
            articleView.addView(cView);
        } else {
            // Recycled rows were built by the branch above, so child 0 is the title and child 1
            // the content.
            tView = (TextView) articleView.getChildAt(0);
            cView = (TextView) articleView.getChildAt(1);
        }

        String title = articles.get(position).title;
        if (!TextUtils.isEmpty(title)) {
            tView.setText(title);
            tView.setVisibility(View.VISIBLE);
        } else {
            // GONE frees the empty title's space. A recycled row must set visibility both ways or
            // it keeps the previous article's state.
            tView.setVisibility(View.GONE);
        }

        String content = articles.get(position).content;
        if (!TextUtils.isEmpty(content)) {
            cView.setText(content);
            cView.setVisibility(View.VISIBLE);
        } else {
            cView.setVisibility(View.GONE);
        }

        return articleView;
    }
}
