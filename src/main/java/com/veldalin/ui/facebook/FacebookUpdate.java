/*
 * Shows one Facebook post as a header with its comments in a list below, and lets the user like,
 * delete, comment on or share it, and open the profiles of its author and commenters. onCreate
 * picks the account id, then childOnCreate binds both cursors to locally stored rows for that
 * account and update id. The load methods refresh those rows from FacebookServiceManager, and each
 * action runs as a background command keyed by an integer token. When the activity is opened by a
 * VIEW intent, the incoming link is parsed first and may redirect to a profile or the Space
 * dashboard instead.
 */
package com.veldalin.ui.facebook;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.core.facebook.FacebookServiceManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.BaseUpdate;
import com.veldalin.ui.BinderComment;
import com.veldalin.ui.PictureView;
import com.veldalin.ui.Space;
import com.veldalin.ui.adapter.ArticleAdapter;
import com.veldalin.ui.util.ImageDownloader;
import com.veldalin.ui.util.OnImageDownloadListener;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Extends BaseUpdate, which owns headerCursor, listCursor, updateId, accountId and the
 * background-call machinery; this class fills in the Facebook-specific queries, views and server
 * calls.
 */
public class FacebookUpdate extends BaseUpdate {
	/**
	 * Intent extra carrying the account id when the activity is opened for a specific account
	 * rather than from a widget or the current account.
	 */
	public static final String EXTRAS_ACCOUNT_ID = "ui.facebook.account_id";

	private static final String TAG = "FACEBOOK/POST";

    private static final String ACTION_VIEW = "android.intent.action.VIEW";

    /**
     * Token for the comment like/unlike command; it is the only token that shows and hides the
     * loading animation in beforeBackgroundCall and afterBackgroundCall.
     */
    private static final int LIKE_COMMENT_TOKEN = 200;

	/**
	 * Columns read from the post row; initView, the menus and the like/count getters look them up
	 * by name, so a column removed here makes getColumnIndex return -1 there.
	 */
	private static final String[] HEADER_PROJECTION = new String[]{
		"_id",
		"my_update_id",
		"from_id",
		"to_user",
		"message",
		"likes_count",
		"comments_count",
		"picture_url",
		"like_it",
		"link_caption",
		"link_description",
		"link_name",
		"link_url",
		"source_url",
		"via",
		"created_date",
		"type",
		"privacy",
		"avatar_url",
		"full_name",
		"category"
	};

	/**
	 * Columns for each comment row; the context menu and click handlers read from_id, category,
	 * my_update_id and like_it from these.
	 */
	private static final String[] LIST_PROJECTION = new String[]{
		"_id",
		"my_update_id",
		"from_id",
		"created_date",
		"message",
		"likes_count",
		"like_it",
		"avatar_url",
		"full_name",
		"category"
	};

	/**
	 * Built once as "facebook_updates.account_id=? AND my_update_id=?"; its two placeholders are
	 * bound to {laccountId, updateId}.
	 */
	private static final String HEADER_WHERE;
	static {
		StringBuilder temp = new StringBuilder(64);
		temp.append("facebook_updates").append('.').append("account_id").append("=? AND ");
		temp.append("my_update_id").append("=?");
		HEADER_WHERE = temp.toString();
	}

	/**
	 * Three placeholders bound to {laccountId, updateId, laccountId}: the feed row's owner_id must
	 * equal the update id, so only comments owned by this post are returned.
	 */
	private static final String LIST_WHERE;
	static {
		StringBuilder temp = new StringBuilder(64);
		temp.append("facebook_feeds").append('.').append("account_id").append("=? AND ");
		temp.append("owner_id").append("=? AND ");
		temp.append("facebook_updates").append('.').append("account_id").append("=?");
		LIST_WHERE = temp.toString();
	}

	/**
	 * Paired by index with BINDER_TO, so avatar_url fills comment_author_avatar and likes_count
	 * fills comment_likes; both arrays must keep the same length and order.
	 */
	private static final String[] BINDER_FROM = new String[]{
			"avatar_url",
			"full_name",
			"message",
			"created_date",
			"likes_count"
	};
	private static final int[] BINDER_TO = new int[]{
			R.id.comment_author_avatar,
			R.id.comment_author_name,
			R.id.comment_content,
			R.id.comment_date,
			R.id.comment_likes
	};

	/**
	 * Set only when the opening link has the "/posts/" form; loadUpdateFromServer resolves it to a
	 * user id and then clears it.
	 */
	private String facebookUsername = null;
	/**
	 * Account id used for every query and server call in this class; accountId is aligned to it at
	 * the end of onCreate.
	 */
	private String laccountId;
	private FacebookServiceManager srvManager;

	/**
	 * Chooses the account in three steps: a widget action with a widget account extra wins, then
	 * EXTRAS_ACCOUNT_ID, and otherwise the current account, loading it from the application
	 * context first when none is held.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		String myAction = intent.getAction();
		if ( myAction != null && myAction.startsWith("widget_") && intent.hasExtra("ui.base.update.widget_account") ){
            accountId = intent.getStringExtra("ui.base.update.widget_account");
            laccountId = accountId;
        }else if (intent.hasExtra(EXTRAS_ACCOUNT_ID)) {
            laccountId = intent.getStringExtra(EXTRAS_ACCOUNT_ID);
        }else{
            if ( AccountManager.getCurrentAccount() == null ){
                AccountManager.loadCurrentAccount( getApplicationContext() );
                laccountId = AccountManager.getCurrentAccountId();
            }else{
                laccountId = AccountManager.getCurrentAccountId();
            }
        }
		// laccountId is resolved before the base class sets up the screen, so it is already set
		// for any setup that runs inside super.onCreate.
		super.onCreate(savedInstanceState);

		// The view is counted only on a fresh start; a recreation with saved state skips the
		// metric.
		if (savedInstanceState == null) {
			Metrics m = Metrics.getInstance(getApplicationContext());
			m.trackActivityView(TAG);
		}
        // Overwrites the base accountId with laccountId after the base setup, including when it
        // came from an extra rather than the widget branch.
        accountId = laccountId;
    }

	/**
	 * Link interception runs first because it can change laccountId and updateId, which the cursor
	 * selections below are bound to.
	 */
	@Override
	protected void childOnCreate() {
        interceptExternalLinks();

		setContentView(R.layout.facebook_update);
		setHeaderView(R.layout.facebook_update_header);
		setEmptyView(android.R.id.empty);

		srvManager = FacebookServiceManager.getInstance();

        // The comment binder takes the base display settings, so font size, avatar visibility and
        // absolute time apply to comment rows.
        BinderComment viewBinder = new BinderComment(getApplication(), fontSize, showAvatars, showAbsoluteTime);
		setListAdapter(new int[]{R.layout.update_comment}, BINDER_FROM, BINDER_TO, viewBinder);

        // Selects the one post row for this account and update id; TYPE_COMMENTS appended to the
        // feeds URI on the next call picks the comment feed.
        setHeaderCursor(DB.Facebook.Updates.URI, HEADER_PROJECTION, HEADER_WHERE, new String[]{laccountId, updateId}, null);

		// feed type 2: comments of this update
		setListCursor(ContentUris.withAppendedId(DB.Facebook.Feeds.URI, DB.Facebook.Feeds.TYPE_COMMENTS), LIST_PROJECTION, LIST_WHERE, new String[]{laccountId, updateId, laccountId}, null);
	}

    /**
     * Parses a VIEW intent's data string into an update id or a profile and acts only when a
     * Facebook account exists; otherwise the intent is left as it came in. Any exception during
     * parsing, such as a null data string or a missing marker, finishes the activity.
     */
    private void interceptExternalLinks(){
        Intent intent = getIntent();
		String myAction = intent.getAction();
		if (myAction!=null && myAction.equals(ACTION_VIEW)){

            // The Facebook account found here becomes the current account and replaces laccountId
            // before any link is parsed.
            String searchedAccountId = Utils.getAccountIdByType(DB.Accounts.TYPE_FACEBOOK);

            if (searchedAccountId!=null){
                // Get the account
                AccountManager.setCurrentAccount(this, searchedAccountId);
                laccountId = searchedAccountId;
                loadCurrentAccount();

	            try{
		            String data = intent.getDataString();
		            if (data.contains("/posts/")){
			            updateId = data.substring(data.lastIndexOf('/')+1);
			            facebookUsername = data.substring(data.indexOf('/',9)+1, data.indexOf("/posts/"));
		            }else if (data.contains("permalink.php?story_fb")){
			            // For permalink.php?story_fbid=55&id=77, the value after the last '=' is
			            // "77" and the text between "fbid=" and "&id=" is "55", so updateId
			            // becomes "77_55".
			            updateId = data.substring(data.lastIndexOf('=')+1)+"_"+data.substring(data.indexOf("fbid=")+5, data.indexOf("&id="));
		            }else if (data.endsWith("facebook.com") || data.endsWith("facebook.com/")){
			            // not a correct URL for specific profile, go to the dashboard (Space)
			            goToSpace();
		            }else{
			            // Any other link is treated as a profile: the id after "profile.php?id="
			            // or else the last path segment, so .../alice gives "alice".
			            String userName = null;
			            if (data.contains("profile.php?id")){
				            userName = data.substring(data.lastIndexOf('=')+1);
			            }else if (data.contains(".php?")){
				            // not a correct URL for specific profile, go to the dashboard (Space)
				            goToSpace();
			            }else{
				            userName = data.substring(data.lastIndexOf('/')+1);
			            }
			            // A literal "null" segment is rejected along with an empty one; in every
			            // profile branch this activity is finished afterwards, whether or not a
			            // profile was opened.
			            if (!TextUtils.isEmpty(userName) && !userName.equalsIgnoreCase("null")){
				            //Go to the profile
				            Intent iProfile = new Intent(this, FacebookProfile.class);
				            iProfile.putExtra("com.veldalin.ui.facebook.profile.id", userName);
				            iProfile.putExtra("com.veldalin.ui.facebook.account.id", accountId);
				            startActivity(iProfile);
			            }
			            finish();
		            }
	            }catch(Exception e){
		            finish();
	            }
            }
		}
    }

	/**
	 * Opens the Space dashboard and closes this activity; CLEAR_TOP drops any activities above an
	 * existing Space so it is brought forward rather than stacked again.
	 */
	private void goToSpace(){
		Intent iSpace = new Intent(this, Space.class);
		iSpace.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		iSpace.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(iSpace);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The owner's menu layout is used only when isMyUpdate finds that the post's from_id
		// matches this account's Facebook id.
		inflater.inflate(isMyUpdate() ? R.menu.options_facebook_update_own : R.menu.options_facebook_update, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.opt_like);
		// Labels the like item from the stored like_it flag each time the menu is shown, so it
		// reads "unlike" after a successful like has refreshed the header row.
		mi.setTitle(getString(isUpdateLiked() ? R.string.context_unlike: R.string.context_like));

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The base handler runs first for every item; this method then returns true no matter
		// which item was chosen.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case R.id.opt_profile:
				openUserProfile(headerCursor.getString(headerCursor.getColumnIndex("from_id")),
								headerCursor.getString(headerCursor.getColumnIndex("category")));
				break;
			case R.id.opt_like:
				likeUpdate(!isUpdateLiked());
				break;
			case R.id.opt_delete:
				// Deletion needs confirmation; only the OK button starts DeleteUpdateCommand
				// through deleteUpdate.
				AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.context_delete)
						.setMessage(R.string.remove_message_ask);
				deleteDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteUpdate();
					}
				});
				deleteDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				deleteDialog.show();
				break;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		menu.clearHeader();
		menu.clear();

		MenuInflater inflater;
		// List position 0 is the header view holding the post, so comments start at position 1.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (info != null ){
			if ( info.position == 0 ){
				// On the header, a pending link long-press (showLinkContextMenu from the base)
				// takes priority over the author's profile menu.
				if( showLinkContextMenu ) {
					super.onCreateContextMenu(menu, view, menuInfo);
				}else{
					menu.setHeaderTitle(headerCursor.getString(headerCursor.getColumnIndex("full_name")));
					inflater = getMenuInflater();
					inflater.inflate(R.menu.context_facebook_update_profile, menu);
				}
			}else{
				menu.setHeaderTitle(getString(R.string.comment));
				getMenuInflater().inflate(R.menu.context_comment_facebook, menu);
				// The delete item is shown only for comments whose from_id matches this account's
				// Facebook id; isMyComment and the like flag are read from listCursor's current
				// row.
				if (isMyComment()){
					menu.findItem(R.id.context_delete).setVisible(true);
				}
				boolean isLiked = listCursor.getInt(listCursor.getColumnIndex("like_it")) > 0;
				menu.findItem(R.id.context_like).setTitle(isLiked ? R.string.context_unlike: R.string.context_like);
			}
		}else{
			// A null menuInfo means the menu came from a registered view rather than a list row,
			// so the choice goes by that view's id.
			switch(view.getId()) {
				case R.id.update_profile:
					menu.setHeaderTitle(headerCursor.getString(headerCursor.getColumnIndex("full_name")));
					inflater = getMenuInflater();
					inflater.inflate(R.menu.context_facebook_update_profile, menu);
					break;
				case R.id.update_message:
					super.onCreateContextMenu(menu, view, menuInfo);
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Picks the row the item refers to: the header cursor for position 0 or a view menu,
		// otherwise the comment cursor moved to position - 1, so list position 3 reads comment row
		// 2.
		boolean toLike = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Cursor cursor;
		if (info != null){
			if(info.position == 0){
				cursor = headerCursor;
			}else{
				cursor = listCursor;
				cursor.moveToPosition(info.position - 1);
			}
		}else{
			cursor = headerCursor;
		}

		switch (item.getItemId()) {
			case R.id.context_profile:
				openUserProfile(cursor.getString(cursor.getColumnIndex("from_id")),
						cursor.getString(cursor.getColumnIndex("category")));
				break;
			case R.id.context_delete:
				deleteComment(cursor.getString(cursor.getColumnIndex("my_update_id")));
				break;
			case R.id.context_view_updates:
				Intent iFeed = new Intent(getApplication(), FacebookFeed.class);
				iFeed.putExtra("ui.facebook.feed.type", DB.Facebook.Feeds.TYPE_WALL);
				iFeed.putExtra("ui.facebook.feed.user_id", cursor.getString(cursor.getColumnIndex("from_id")));
				startActivity(iFeed);
				break;
			case R.id.context_like:
				String commentId = cursor.getString(cursor.getColumnIndex("my_update_id"));
				boolean isLiked = cursor.getInt(cursor.getColumnIndex("like_it")) > 0;
				// Toggles: a comment with like_it > 0 is unliked, any other is liked.
				likeComment(commentId, isLiked ? false : toLike);
				break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Clicks on the header (position 0) do nothing here; a comment click opens its author's
		// profile.
		if ( position > 0 ){
			listCursor.moveToPosition(position - 1);
			openUserProfile(listCursor.getString(listCursor.getColumnIndex("from_id")),
							listCursor.getString(listCursor.getColumnIndex("category")));
		}
	}

	/**
	 * Passes the account id along so the profile screen uses the same Facebook account as this
	 * post.
	 */
	private void openUserProfile(String userId, String category){
		final Intent iProfile = new Intent(getApplication(), FacebookProfile.class);
		iProfile.putExtra("com.veldalin.ui.facebook.profile.id", userId);
		iProfile.putExtra("com.veldalin.ui.facebook.profile.category", category);
		iProfile.putExtra("com.veldalin.ui.facebook.account.id", accountId);
		startActivity(iProfile);
	}

	@Override
	protected void initActionBarView() {
		super.initActionBarView();

		// Shares by email using the author name shown in the header and the post message from
		// headerCursor, with an empty statusUrl.
		findViewById(R.id.titlebar_share).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				String statusUrl = "";
				Utils.shareByEmail( FacebookUpdate.this,
						((TextView)findViewById(R.id.update_profile_name)).getText().toString(),
						"",
						headerCursor.getString(headerCursor.getColumnIndex("message")),
						statusUrl,
						null);
			}
		});

		// btnLike must be assigned before displayIsLiked, which dereferences it.
		btnLike = (ImageView)findViewById(R.id.titlebar_like);
		displayIsLiked();
		btnLike.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				likeUpdate(!isUpdateLiked());
			}
		});
	}

	/**
	 * Fills a post or comment view from headerCursor: author, time, message, picture preview,
	 * counts and a link article. The picture branch differs only in that the header without a
	 * picture also requests an ad.
	 */
	@Override
    protected void initView(final View view){
        super.initView(view);

		final String fromId = headerCursor.getString(headerCursor.getColumnIndex("from_id"));
		final String message = headerCursor.getString(headerCursor.getColumnIndex("message"));
		final String pictureUrl = headerCursor.getString(headerCursor.getColumnIndex("picture_url"));
		final String linkUrl = headerCursor.getString(headerCursor.getColumnIndex("link_url"));
		final String linkCaption = headerCursor.getString(headerCursor.getColumnIndex("link_caption"));
		final String linkDescription = headerCursor.getString(headerCursor.getColumnIndex("link_description"));
		final String linkName = headerCursor.getString(headerCursor.getColumnIndex("link_name"));
		final String fullName = headerCursor.getString(headerCursor.getColumnIndex("full_name"));
		final String avatarUrl = headerCursor.getString(headerCursor.getColumnIndex("avatar_url"));
		final String category = headerCursor.getString(headerCursor.getColumnIndex("category"));
		final int likesCount = getLikesCount();
		final int commentsCount = getCommentsCount();
		final long updatedTime = headerCursor.getLong(headerCursor.getColumnIndex("created_date"));

		super.initProfileAvatar( view, avatarUrl );
		groupProfile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openUserProfile(fromId, category);
			}
		});
		tvName.setText(fullName);
		String updated = DateUtils.formatDateTime(this, updatedTime, DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_DATE);
		tvUpdated.setText(updated);

		// An empty message keeps the text view in the layout but shrinks it to 1 pixel high and
		// hides it, instead of removing it.
		if ( TextUtils.isEmpty( message ) ) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvMessage.getLayoutParams();
			params.height = 1;
			tvMessage.setLayoutParams(params);
			tvMessage.setVisibility(View.INVISIBLE);
		}else{
			Utils.applyLinksSpan(this, tvMessage, message, true, true, accountId);
		}

		ImageView iPreview = (ImageView)view.findViewById(R.id.update_image);
		// The ad is requested only for the post header when there is no picture, with keywords
		// drawn from message, caption and description, each null replaced by "".
		if ( view == headerView ) {
			if ( TextUtils.isEmpty( pictureUrl ) ) {
				// empty preview
				iPreview.setVisibility( View.INVISIBLE );
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iPreview.getLayoutParams();
		        lp.height = 1;
		        iPreview.setLayoutParams(lp);
				setAd((message != null ? message : "") + " " + (linkCaption != null ? linkCaption : "") + " " + (linkDescription != null ? linkDescription : ""));
			}else{
				// show preview
				iPreview.setVisibility(View.VISIBLE);
				// The preview asks the downloader for the enlarged variant of the URL, sized 300
				// by 300 scaled by the screen density, with an attachment icon as placeholder.
				String picUrl = getLargePicture(pictureUrl);
				OnImageDownloadListener l = new OnImageDownloadListener(){
					// When the download finishes, the image view is looked up again from the row
					// view and redrawn so the loaded bitmap appears.
					public void onFinished() {
						Utils.printLogInfo(TAG, "pic preview: onFinished()");
						if ( view != null ) {
							ImageView iPreview = (ImageView)view.findViewById(R.id.update_image);
							if ( iPreview != null ) {
								iPreview.invalidate();
								Utils.printLogInfo(TAG, "pic preview: invalidated");
							}
						}
					}
					public void onCanceled() {
						Utils.printLogInfo(TAG, "pic preview: onCanceled()");
						return;
					}
				};
				ImageDownloader.getInstance().getPicture(iPreview, picUrl, 300, 300, getResources().getDisplayMetrics().density, "/Android/data/com.veldalin/cache/avatars/", R.drawable.ic_attachment_image, ImageDownloader.TYPE_FACEBOOK_PREVIEW, l);
				// Tapping the preview opens PictureView with the original pictureUrl, not the
				// enlarged one.
				iPreview.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {
						Intent pictureViewIntent = new Intent( getApplication(), PictureView.class );
						pictureViewIntent.putExtra( "ui.pictureview.img_url", pictureUrl );
						startActivity( pictureViewIntent );
					}
				});
			}
		}else{ // comment
			if ( TextUtils.isEmpty( pictureUrl ) ) {
				// empty preview
				iPreview.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iPreview.getLayoutParams();
		        lp.height = 1;
		        iPreview.setLayoutParams(lp);
			}else{
				// show preview
				iPreview.setVisibility(View.VISIBLE);
				String picUrl = getLargePicture(pictureUrl);
				OnImageDownloadListener l = new OnImageDownloadListener(){
					public void onFinished() {
						Utils.printLogInfo(TAG, "pic preview: onFinished()");
						if ( view != null ) {
							ImageView iPreview = (ImageView)view.findViewById(R.id.update_image);
							if ( iPreview != null ) {
								iPreview.invalidate();
								Utils.printLogInfo(TAG, "pic preview: invalidated");
							}
						}
					}
					public void onCanceled() {
						Utils.printLogInfo(TAG, "pic preview: onCanceled()");
						return;
					}
				};
				ImageDownloader.getInstance().getPicture(iPreview, picUrl, 300, 300, getResources().getDisplayMetrics().density, "/Android/data/com.veldalin/cache/avatars/", R.drawable.ic_attachment_image, ImageDownloader.TYPE_FACEBOOK_PREVIEW, l);
				iPreview.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {
						Intent pictureViewIntent = new Intent( getApplication(), PictureView.class );
						pictureViewIntent.putExtra( "ui.pictureview.img_url", pictureUrl );
						startActivity( pictureViewIntent );
					}
				});
			}
		}

        displayLikesCount( likesCount );
        displayCommentsCount( commentsCount );

		// At most one article is built: the title is linkName, plus "\n" and linkCaption when both
		// exist, so "Recipe" and "Daily" give "Recipe\nDaily"; with only a caption the caption
		// alone is used.
		ArrayList<ArticleAdapter.Article> articles = new ArrayList<ArticleAdapter.Article>();
		if ( !TextUtils.isEmpty( linkUrl ) ) {
			String linkTitle = null;
			if ( !TextUtils.isEmpty( linkName ) ) {
				linkTitle = linkName;
				if ( !TextUtils.isEmpty( linkCaption ) ) {
					linkTitle += "\n" + linkCaption;
				}
			}else if ( !TextUtils.isEmpty( linkCaption ) ) {
				linkTitle = linkCaption;
			}

			if ( !TextUtils.isEmpty( linkTitle ) ) {
				ArticleAdapter.Article article = new ArticleAdapter.Article();
				article.title = linkTitle;
				article.content = linkDescription;
				article.url = linkUrl;
				articles.add(article);
			}
		}

		// The grid is always initialised, with an empty list when there is no link URL or no
		// title.
		setArticleGridView(view, R.id.update_articles);
		initArticlesGrid( articles );

	}

	/**
	 * Rewrites picture URLs on the listed Facebook hosts to a larger or direct image; any other
	 * URL is returned unchanged. The input must be non-null.
	 */
	private String getLargePicture(String url) {
		if (     url.startsWith("https://fbcdn")
			  || url.startsWith("http://fbcdn")
			  || url.startsWith("https://fbexternal")
			  || url.startsWith("http://fbexternal")
			  || url.contains("fbcdn.net")) {
			// When the sixth character from the end is '_', the two-letter suffix is swapped:
			// ".../abc_s.jpg" becomes ".../abc_b.jpg", and the same for .png; other extensions
			// stay unchanged.
			int idx = url.length() - 6;
			if (url.charAt(idx) == '_') {
				if (url.endsWith(".jpg")) {
					url = url.substring(0, idx) + "_b.jpg";
				}else if (url.endsWith(".png")) {
					url = url.substring(0, idx) + "_b.png";
				}
			}else if (url.contains("&src=")) {
				// Extracts the value between "&src=" and the next '&' (or the end) and URL-decodes
				// it, so "&src=a%2Fb.jpg&cfs=1" yields "a/b.jpg"; the &url= branch below does the
				// same for "&url=".
				int idx_start = url.indexOf("&src=") + 5;
				String src_url = url.substring(idx_start);
				int idx_end = src_url.indexOf('&');
				if (idx_end >= 0 ) {
					src_url = src_url.substring(0, idx_end);
				}
				try {
					// UTF-8 is always supported, so the empty catch only satisfies the checked
					// exception and leaves url unchanged.
					url = URLDecoder.decode(src_url, "UTF-8");
				} catch (UnsupportedEncodingException ex) { }
			}else if (url.contains("&url=")) {
				int idx_start = url.indexOf("&url=") + 5;
				String src_url = url.substring(idx_start);
				int idx_end = src_url.indexOf('&');
				if (idx_end >= 0 ) {
					src_url = src_url.substring(0, idx_end);
				}
				try {
					url = URLDecoder.decode(src_url, "UTF-8");
				} catch (UnsupportedEncodingException ex) { }
			}
		}
		return url;
	}

    @Override
    protected int loadListFromServer(int token)  throws ConnectionException {
		// Fetches up to 300 comments of this update for the account; the first element of the
		// returned array is the result count, and null becomes 0.
		Object[] tmp_comments_data = srvManager.getFeed(laccountId, DB.Facebook.Feeds.TYPE_COMMENTS, updateId, 300, 0L, 0L, false, null);
		Integer res = (Integer) tmp_comments_data[0];
        return res != null ? res : 0;
    }

	@Override
	protected String getDeleteUpdateMsg() {
		return getString(R.string.remove_buzz_ask);
	}

	@Override
	protected boolean isMyUpdate() {
		boolean ret = false;
		if (headerCursor != null) {
			String header = headerCursor.getString(headerCursor.getColumnIndex("from_id"));
			String accId = null;
			try {
				accId = AccountManager.getFacebookID(laccountId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (header != null && accId != null) {
				ret = headerCursor.getString(headerCursor.getColumnIndex("from_id")).equalsIgnoreCase(accId);
			}
		}
		return ret;
	}

	@Override
	protected boolean isUpdateLiked() {
		// Each of these getters moves headerCursor to its first row and yields false or 0 when the
		// cursor is null, closed or empty.
		return headerCursor != null && !headerCursor.isClosed() && headerCursor.moveToFirst() && headerCursor.getInt(headerCursor.getColumnIndex("like_it")) > 0;
	}

	@Override
	protected int getLikesCount() {
		return headerCursor != null && !headerCursor.isClosed() && headerCursor.moveToFirst() ? headerCursor.getInt(headerCursor.getColumnIndex("likes_count")) : 0;
	}

	@Override
	protected int getCommentsCount() {
		return headerCursor != null && !headerCursor.isClosed() && headerCursor.moveToFirst() ? headerCursor.getInt(headerCursor.getColumnIndex("comments_count")) : 0;
	}

	@Override
	protected void updateComments(boolean afterDelete) {
		super.updateComments( afterDelete );
		if ( !afterDelete ) {
			makeBackgroundCall(new LoadListCommand());
		}
	}

	/**
	 * Each action below only queues a background command; the server call runs in its execute
	 * method, and the outcome is handled through the base after-call and error hooks.
	 */
	private void likeUpdate(boolean toLike) {
		makeBackgroundCall(new LikeUpdateCommand(toLike));
	}

	private void likeComment(String commentId, boolean toLike) {
		makeBackgroundCall(new LikeCommentCommand(commentId, toLike));
	}

	@Override
	protected void deleteUpdate(){
		makeBackgroundCall(new DeleteUpdateCommand());
	}

	private void deleteComment(String commentId) {
		makeBackgroundCall(new DeleteCommentCommand(commentId));
	}

	@Override
	protected void sendComment(String content) {
		makeBackgroundCall(new SendCommentCommand(content));
	}

	@Override
	protected boolean isMyComment() {
		try {
			return listCursor.getString(listCursor.getColumnIndex("from_id")).equals(AccountManager.getFacebookID(laccountId));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Only comment likes show the loading animation here; every other token gets just the base
	 * behaviour.
	 */
	@Override
	protected void beforeBackgroundCall(int token) {
		super.beforeBackgroundCall(token);

		switch (token) {
			// likes comment
			case LIKE_COMMENT_TOKEN: {
				showAnimLoading();
				break;
			}
		}
	}

	@Override
	protected void afterBackgroundCall(int token, Object result) {
		super.afterBackgroundCall(token, result);

		switch (token) {
			// likes comment
			case LIKE_COMMENT_TOKEN: {
				hideAnimLoading();
				break;
			}
		}
	}

	@Override
	protected void showBackgroundCallError(int token, ConnectionException exception) {
		// HTTP 400 and 403 get Facebook-specific toasts and 503 uses the base message; any other
		// status shows nothing from this method.
		switch (exception.getStatusCode()) {
			case 400:
				Toast.makeText(this,
						R.string.facebook_bad_request_message,
						Toast.LENGTH_LONG).show();
				break;
			case 403:
				Toast.makeText(this,
						R.string.facebook_unauthorized_message,
						Toast.LENGTH_LONG).show();
				break;
			case 503:
				super.showBackgroundCallError(token, exception);
				break;
		}
	}

	@Override
	protected void displayIsLiked(){
		// Re-enables the button and picks the icon from the stored like_it flag of the header row.
		btnLike.setEnabled( true );
		btnLike.setImageResource( isUpdateLiked() ? R.drawable.ic_title_like : R.drawable.ic_title_unlike );
	}

	/**
	 * Token 105; its key joins the token, account and update id, so account "a1" and update "u9"
	 * give "105a1u9". The other post commands build their keys the same way with 102 and 103.
	 */
	private class SendCommentCommand extends BackgroundCommand {
		final String content;

		public SendCommentCommand(String content) {
			super(105, "105"+laccountId+updateId);
			this.content = content;
		}

		@Override
		public Object execute()  throws ConnectionException {
            srvManager.postComment(laccountId, updateId, content);
			return null;
		}
	}

	private class DeleteCommentCommand extends BaseUpdate.BackgroundCommand{
		private final String commentId;

		public DeleteCommentCommand(String commentId) {
			// Token 104 is keyed by the comment id alone, without the account or token prefix.
			super(104, commentId);
			this.commentId = commentId;
		}

		@Override
		public Object execute() throws ConnectionException {
            srvManager.deleteComment(laccountId, commentId, updateId);
			return null;
		}
	}

    private class DeleteUpdateCommand extends BaseUpdate.BackgroundCommand {
        public DeleteUpdateCommand() {
            super(103, "103" + laccountId + updateId);
        }

        @Override
        public Object execute() throws ConnectionException {
            srvManager.delete(laccountId, updateId);
            return null;
        }
    }

    private class LikeCommentCommand extends BaseUpdate.BackgroundCommand {
		private final String commentId;
		private final boolean toLike;

		public LikeCommentCommand(String commentId, boolean toLike) {
			// The int token is added to a String, so concatenation applies: 200 + "a1" + "c5"
			// gives "200a1c5".
			super(LIKE_COMMENT_TOKEN, LIKE_COMMENT_TOKEN+laccountId+commentId);
			this.commentId = commentId;
			this.toLike = toLike;
		}

		@Override
		public Object execute() throws ConnectionException {
			// toLike selects between the like and unlike server calls; the caller computes it from
			// the comment's current like_it flag.
			if (toLike) {
				srvManager.likeComment(laccountId, commentId);
			}else{
				srvManager.unlikeComment(laccountId, commentId);
			}
            return null;
        }
    }

    private class LikeUpdateCommand extends BaseUpdate.BackgroundCommand {
        boolean toLike;

        public LikeUpdateCommand(boolean toLike) {
            // Token 102 carries the desired state, computed by the callers as the opposite of
            // isUpdateLiked.
            super(102, "102"+laccountId+updateId);
            this.toLike = toLike;
        }

        @Override
        public Object execute() throws ConnectionException {
            srvManager.like(laccountId, updateId, toLike);
            return null;
        }
    }

    @Override
    protected void clearStoredList(){
        // Removes the stored comments of this update for this account, using the same account and
        // owner conditions as LIST_WHERE, and logs how many rows were deleted.
        int ok = DbProvider.contentResolver.delete(
                ContentUris.withAppendedId(DB.Facebook.Feeds.URI, DB.Facebook.Feeds.TYPE_COMMENTS),
                "facebook_feeds.account_id=? AND owner_id=?",
                new String[]{laccountId, updateId});
        Utils.printLogInfo(TAG, "Deleted comments="+ok);
    }

    @Override
    protected int loadUpdateFromServer(int token) throws ConnectionException {
        // post opened from a username link: resolve the user id to build the full update id
        if (!TextUtils.isEmpty(facebookUsername) && !facebookUsername.equalsIgnoreCase("null")){
            // Runs only for "/posts/" links, where updateId is still just the trailing number and
            // has to be prefixed with the owner's id.
            Object[] data = srvManager.getUsernameId(laccountId, facebookUsername);
            if (data!=null && data[0]!=null){
                String usernameId = (String)data[0];
                // For user id "77" and post "123", updateId becomes "77_123", the same form the
                // permalink branch builds; clearing facebookUsername keeps later loads from
                // prefixing it again.
                updateId = usernameId+"_"+updateId;
                facebookUsername = null;
                // Both cursors are rebound because their selection arguments hold the old update
                // id.
                setHeaderCursor(DB.Facebook.Updates.URI, HEADER_PROJECTION, HEADER_WHERE, new String[]{laccountId, updateId}, null);
		        setListCursor(ContentUris.withAppendedId(DB.Facebook.Feeds.URI, DB.Facebook.Feeds.TYPE_COMMENTS), LIST_PROJECTION, LIST_WHERE, new String[]{laccountId, updateId, laccountId}, null);
            }
        }

        Object[] data = null;
        try{
            // Any exception, including one from reading the account's Facebook id, leaves data
            // null, so the method reports 0.
            data = srvManager.getUpdate(laccountId, AccountManager.getFacebookID(laccountId), updateId, true);
        }catch(Exception e){
            e.printStackTrace();
        }

        if (data==null || data.length == 0){
            return 0;
        }

        // The first element is the server result as an Integer; a null result is returned as 0.
        Integer res = (Integer)data[0];
        return res == null ? 0 : res;
    }

	public void setAd(String text) {
		//Add the Ad request
        if ( !Utils.ifPackageExists("com.veldalin.pro", this) ) {
			AdRequest ad = new AdRequest();
			ad.addTestDevice(AdRequest.TEST_EMULATOR);

			// Splits on runs of non-word characters and keeps only words longer than 4 characters,
			// so "Great photo from the beach" gives "Great", "photo" and "beach".
			String[] words = TextUtils.split(text, "\\W+");
			for (String word : words) {
				if (word.length() > 4) {
					Utils.printLogInfo(TAG, word);
					ad.addKeyword(word);
				}
			}

			// The ad view may be absent from the layout, in which case no ad is loaded.
			AdView vAd = ((AdView)findViewById(R.id.ad2));
			if (vAd != null) {
            	vAd.loadAd(ad);
                vAd.setVisibility(View.VISIBLE);
				// Only a received ad and an opened ad screen are reported to Metrics; the other
				// callbacks do nothing.
				vAd.setAdListener( new AdListener(){
					public void onReceiveAd(Ad ad) {
						//Log Metric
						Metrics.getInstance(getApplicationContext()).trackAppAction( Metrics.AppAction.GET, "AD_RECEIVE_FACEBOOK_POST" );
					} 
					public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {} 
					public void onPresentScreen(Ad ad) {
						//Log Metric
						Metrics.getInstance(getApplicationContext()).trackUIEvent( Metrics.UIAction.CLICK, "AD_CLICK_FACEBOOK_POST" );
					}
					public void onDismissScreen(Ad ad) {}
					public void onLeaveApplication(Ad ad) {}
				});
            }
		}
    }
}
