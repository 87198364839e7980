/*
 * Shows one Facebook user or page profile for an account, reading it from the local content
 * provider and fetching it from the network when no row is cached. onCreate reads the id, optional
 * category and account from the intent, picks the user or page layout and column set, and starts
 * an async query with QUERY_INITAL_TOKEN. onQueryComplete fills the UI from the first row, or on
 * an empty result starts GetProfileTask. That task calls FacebookServiceManager off the main
 * thread, may switch the profile type and layout, then queries again with QUERY_LOADED_TOKEN. The
 * running task and the profile type pass across configuration changes in a Holder, and the
 * title-bar views come from this activity or, when embedded, from its parent.
 */
package com.veldalin.ui.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.widget.WebDialog;
import com.veldalin.R;
import com.veldalin.common.LoadingTask;
import com.veldalin.common.NotifyingAsyncQueryHandler;
import com.veldalin.core.AccountManager;
import com.veldalin.core.facebook.FacebookServiceManager;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.PictureView;
import com.veldalin.ui.Shortcut;
import com.veldalin.ui.Space;
import com.veldalin.ui.util.ImageDownloader;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;

import java.lang.ref.WeakReference;

/**
 * Both profile queries report back through onQueryComplete, which the NotifyingAsyncQueryHandler
 * created in onCreate calls with the token that was passed to startQuery.
 */
public class FacebookProfile extends Activity implements NotifyingAsyncQueryHandler.NotifyingAsyncQueryListener {
	/**
	 * Required extra: when it is missing, onCreate logs and finishes without setting a layout.
	 */
	public static final String EXTRAS_ID = "com.veldalin.ui.facebook.profile.id";
	/**
	 * Only whether this extra is present chooses a page profile over a user profile. Its value is
	 * also passed as the third parameter of the network fetch.
	 */
	public static final String EXTRAS_CATEGORY = "com.veldalin.ui.facebook.profile.category";
	/**
	 * Optional extra; when absent, onCreate falls back to the current account from AccountManager.
	 */
	public static final String EXTRAS_ACCOUNT_ID = "com.veldalin.ui.facebook.account.id";

	private static final String TAG = "FACEBOOK.PROFILE";
	/**
	 * View names for metrics. One of them is tracked only on a fresh creation, not on recreation
	 * after a configuration change.
	 */
	private static final String TAG_USER = "FACEBOOK/USER_PROFILE";
	private static final String TAG_PAGE = "FACEBOOK/PAGE_PROFILE";

	/**
	 * Token for the first local lookup. An empty result here triggers a network fetch.
	 */
	private static final int QUERY_INITAL_TOKEN = 0;
	/**
	 * Token for the lookup after a fetch. An empty result here shows the not-found dialog instead
	 * of fetching again, so a missing profile cannot cause an endless loop of fetches.
	 */
	private static final int QUERY_LOADED_TOKEN = 1;

	/**
	 * Managed dialog ids handled by onCreateDialog. showError treats any id of 0 or more as a
	 * dialog to show.
	 */
	private static final int DIALOG_CONNECTION_ERROR = 0;
	private static final int DIALOG_SQLITE_ERROR = 1;
	private static final int DIALOG_NOT_FOUND = 2;

	/**
	 * TYPE_USER selects the Profiles URI, PROJECTION_USER and the facebook_profile layout.
	 * TYPE_PAGE selects the page counterparts of all three.
	 */
	private static final int TYPE_USER = 0;
	private static final int TYPE_PAGE = 1;

	/**
	 * Non-null while a fetch is running. getProfile checks it to avoid starting a second fetch,
	 * and onResume checks it to decide whether the spinner shows. It is cleared in onPostExecute
	 * and after a successful loaded query.
	 */
	private GetProfileTask taskGetProfile;

	/**
	 * Set in onPause and cleared in onResume. A standalone activity leaves its spinner alone while
	 * paused, and onResume resets the spinner from taskGetProfile when it returns.
	 */
	private boolean isPaused = false;

	/**
	 * The profile's user id. It is the second argument of the where clause and is passed to the
	 * wall, pages and compose screens.
	 */
	private String myId;
	public String accountId;

	/**
	 * Non-null only for page profiles; it is forwarded unchanged to the network fetch.
	 */
	private String category;
	private int profileType;
	/**
	 * The latest query result, managed by the activity. Each completed query closes the previous
	 * cursor before replacing it.
	 */
	private Cursor myCursor;
	private NotifyingAsyncQueryHandler queryHandler;

	/**
	 * These views belong to this activity's title bar, or to the parent's title bar when embedded.
	 * onDestroy sets loadingBar and icRefresh to null, and btnCompose is set only when the
	 * activity is standalone, so all uses check for null.
	 */
	private View loadingBar;
	private View icRefresh;
	private ImageButton btnCompose;
	private Animation aniRotate;

	/**
	 * Columns read by initUserUI and onPrepareOptionsMenu. A column read there but missing here
	 * would make getColumnIndex return -1.
	 */
	private static final String[] PROJECTION_USER = { "avatar_url", "full_name", "category", "user_id", "about",
			"birthday", "work", "education", "email", "website", "hometown", "location", "quotes", "gender",
			"political", "activities", "music", "books", "movies", "last_updated" };

	/**
	 * Columns read by initPageUI. "location" is included so the map option works for pages too,
	 * and the page's own category comes from "page_category".
	 */
	private static final String[] PROJECTION_PAGE = { "avatar_url", "full_name", "user_id", "website", "founded",
			"company_overview", "mission", "products", "location", "company_name", "page_category", "subcategory",
			"description", "starring", "directed_by", "plot_outline", "release_date", "genre", "studio", "bio",
			"record_label", "birthday", "personal_info", "personal_interests", "likes" };

	/**
	 * The order of steps matters here: the config restore must come before the layout is chosen,
	 * and the layout must be set before the title bar is wired and the query starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets a 32-bit window format with dithering before any content is set.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		Utils.enableDump(getApplicationContext());

		final Intent intent = getIntent();

		// When the shortcut's account check fails, nothing is set up and no layout is set.
		// onResume then shows the account-not-found alert.
		if (Shortcut.checkShortcutAccount(this)) {
			myId = intent.getStringExtra(EXTRAS_ID);
			category = intent.getStringExtra(EXTRAS_CATEGORY);
			if (intent.hasExtra(EXTRAS_ACCOUNT_ID)) {
				accountId = intent.getStringExtra(EXTRAS_ACCOUNT_ID);
			} else {
				accountId = AccountManager.getCurrentAccountId();
			}
			// Example: an intent carrying only an id and no category gives TYPE_USER, so the
			// Profiles table and PROJECTION_USER are used.
			profileType = category == null ? TYPE_USER : TYPE_PAGE;

			// finish() returns normally, so the else branch is what keeps the rest of setup from
			// running.
			if (myId == null) {
				Utils.printLogInfo(TAG, "No user id !!");
				finish();
			} else {
				// savedInstanceState is null only on a fresh start, so a rotation does not count a
				// second view.
				if (savedInstanceState == null) {
					Metrics.getInstance(getApplicationContext()).trackActivityView(
							profileType == TYPE_USER ? TAG_USER : TAG_PAGE);
				}

				// A type retained from a configuration change replaces the one taken from the
				// intent before the layout and the initial query are chosen.
				restoreLastKnownConfig();

				// The layout is picked after the restore, so a type corrected by an earlier fetch
				// survives a rotation.
				setContentView(profileType == TYPE_USER ? R.layout.facebook_profile : R.layout.facebook_profile_page);

				// initActionBar looks up views in the layout, so it must run after setContentView.
				initActionBar();
				queryHandler = new NotifyingAsyncQueryHandler(DbProvider.contentResolver, this);

				// Builds "account_id=? AND user_id=?", bound to accountId and myId. onPostExecute
				// builds the same clause for the second query.
				final StringBuilder sbWhere = new StringBuilder(40);
				sbWhere.append("account_id");
				sbWhere.append("=? AND ");
				sbWhere.append("user_id");
				sbWhere.append('=');
				sbWhere.append('?');

				// The cursor arrives in onQueryComplete with QUERY_INITAL_TOKEN, or as null on
				// failure.
				queryHandler.startQuery(QUERY_INITAL_TOKEN,
						profileType == TYPE_USER ? DB.Facebook.Profiles.URI : DB.Facebook.PageProfiles.URI,
						profileType == TYPE_USER ? PROJECTION_USER : PROJECTION_PAGE, sbWhere.toString(), new String[] {
								accountId, myId }, null);
			}
		}
	}

	/**
	 * Runs the same account check as onCreate; when it fails, this shows the not-found alert
	 * instead of refreshing.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (!Shortcut.checkShortcutAccount(this)) {
			Shortcut.notFoundAlert(this, R.string.shortcut_title, R.string.shortcut_account_not_found);
		} else {
			// isFirst is false both for a cursor moved off row 0 and for an empty cursor. Either
			// way the cursor is requeried and moved back to the first row, which the wall option
			// reads from directly.
			if (myCursor != null && !myCursor.isClosed() && !myCursor.isFirst()) {
				myCursor.requery();
				myCursor.moveToFirst();
				Utils.printLogInfo(TAG, "onResume(): myCursor = requery() + moveToFirst()");
			}

			// Brings the spinner back in line with the fetch state, for example after a rotation
			// handed over a running task.
			if (taskGetProfile != null) {
				showLoading();
			} else {
				hideLoading();
			}

			isPaused = false;
		}
	}

	@Override
	protected void onPause() {
		// Set before the superclass call, so onQueryComplete and showError see the paused state
		// from here on.
		isPaused = true;
		super.onPause();
	}

	/**
	 * onRetainNonConfigurationInstance runs before this, so on a rotation the task is already held
	 * in Holder. Detaching here stops it from calling into this dead instance, and the new
	 * instance reattaches it in restoreLastKnownConfig.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		icRefresh = null;
		loadingBar = null;
		if (taskGetProfile != null) {
			taskGetProfile.detachContext();
		}
	}

	/**
	 * Passes the running task and the current type, which a fetch may have changed, to the next
	 * instance.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		final Holder saved = new Holder();
		saved.taskGetProfile = taskGetProfile;
		saved.profileType = profileType;

		return saved;
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false disables the search key on this screen.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		getMenuInflater().inflate(R.menu.options_facebook_profile, menu);
		return true;
	}

	/**
	 * The map option is enabled only when a row exists and its location is not blank. A location
	 * of "  " trims to empty, so it leaves the option disabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		if (myCursor != null && !myCursor.isClosed() && myCursor.moveToFirst()) {
			final String location = myCursor.getString(myCursor.getColumnIndex("location"));
			menu.findItem(R.id.opt_map).setEnabled(!TextUtils.isEmpty(location) && !TextUtils.isEmpty(location.trim()));
		} else {
			menu.findItem(R.id.opt_map).setEnabled(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			// Opens the wall feed for this profile. The name extra is added only when the cursor
			// has rows.
			case R.id.opt_wall: {
				final Intent iWall = new Intent(this, FacebookFeed.class);
				iWall.putExtra("ui.facebook.feed.type", DB.Facebook.Feeds.TYPE_WALL);
				iWall.putExtra("ui.facebook.feed.user_id", myId);
				iWall.putExtra("ui.facebook.feed.account.id", accountId);
				if (myCursor != null && myCursor.getCount() != 0 && myCursor.getColumnIndex("full_name") != 0) {
					iWall.putExtra("ui.facebook.feed.user_name", myCursor.getString(myCursor.getColumnIndex("full_name")));
				}
				startActivity(iWall);
			}
				break;
			// Reached only while enabled, which onPrepareOptionsMenu allows only when a location
			// exists. The text goes into a geo: query with 0,0 coordinates, so a map app searches
			// by that text.
			case R.id.opt_map: {
				Uri uri = Uri.parse("geo:0,0?q=" + myCursor.getString(myCursor.getColumnIndex("location")));
				startActivity(new Intent(android.content.Intent.ACTION_VIEW, uri));
			}
				break;
			default:
				break;
		}

		return true;
	}

	/**
	 * Managed dialogs: the platform calls this the first time each id is shown and reuses the
	 * dialog after that.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		switch (id) {
			case DIALOG_CONNECTION_ERROR:
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setTitle(R.string.error_title);
				dialog.setMessage(R.string.error_connection);
				dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// Leaves only when there is no cached row to show; otherwise the cached
						// profile stays on screen. When embedded in Space, it switches to the
						// first tab instead of finishing.
						if (myCursor == null || myCursor.isClosed() || !myCursor.moveToFirst()) {
							if (getParent() instanceof Space) {
								((Space) getParent()).getTabHost().setCurrentTab(0);
							} else {
								finish();
							}
						}
					}
				});
				break;
			case DIALOG_SQLITE_ERROR:
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setTitle(R.string.error_title);
				dialog.setMessage(R.string.error_sqlite);
				dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
				break;
			case DIALOG_NOT_FOUND:
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setTitle(R.string.profile_not_found_title);
				dialog.setMessage(R.string.profile_not_found_message);
				dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
				break;
			default:
				// An unknown id produces no dialog.
				return null;
		}

		return dialog.create();
	}

	/**
	 * A null cursor means the query failed and shows the SQLite error. Otherwise the old cursor is
	 * unmanaged and closed before being replaced, so the activity neither leaks it nor requeries
	 * it later.
	 */
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if (cursor == null) {
			showError(DIALOG_SQLITE_ERROR, null);
		} else {
			Utils.printLogInfo(TAG, "onQueryComplete(): initialized cursor");
			if (myCursor != null) {
				stopManagingCursor(myCursor);
				myCursor.close();
			}

			myCursor = cursor;
			startManagingCursor(myCursor);

			switch (token) {
				case QUERY_INITAL_TOKEN:

					// A cached row is shown at once. If there is none, a network fetch starts, and
					// its onPostExecute issues the loaded query.
					if (myCursor.moveToFirst()) {
						if (profileType == TYPE_USER) {
							initUserUI();
						} else {
							initPageUI();
						}

						// The compose button only exists when the activity has its own title bar
						if (btnCompose != null) {
							btnCompose.setEnabled(true);
						}
					} else {
						getProfile();
					}
					break;
				case QUERY_LOADED_TOKEN:
					// A standalone activity that is paused keeps its spinner. By the time onResume
					// runs, taskGetProfile is null, so onResume hides the spinner itself. An
					// embedded activity always hides it, because the spinner lives in the parent's
					// title bar.
					if (myCursor.moveToFirst()) {
						if (profileType == TYPE_USER) {
							initUserUI();
						} else {
							initPageUI();
						}

						if (!isPaused || getParent() != null) {
							hideLoading();
						}
						if (btnCompose != null) {
							btnCompose.setEnabled(true);
						}
						taskGetProfile = null;
					} else {
						Utils.printLogInfo(TAG, "onQueryComplete: cursor is empty!");
						showError(DIALOG_NOT_FOUND, null);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Called again by onPostExecute after a layout swap, so every listener is rebound to the new
	 * views.
	 */
	private void initActionBar() {

		aniRotate = Utils.createAniRotate();

		// The activity is standalone and uses its own title bar.
		if (getParent() == null) {
			// The logo returns to Space and clears any activities above it.
			findViewById(R.id.titlebar_logo).setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent iHome = new Intent(getApplication(), Space.class);
					iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(iHome);
				}
			});

			loadingBar = findViewById(R.id.titlebar_loading);

			icRefresh = findViewById(R.id.titlebar_refresh);
			// Refresh goes through getProfile, so a tap during a running fetch does nothing.
			icRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getProfile();
				}
			});

			btnCompose = (ImageButton) findViewById(R.id.titlebar_compose);
			// Stays disabled until onQueryComplete has shown a row.
			btnCompose.setEnabled(false);
			btnCompose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("from", AccountManager.getServiceId(FacebookProfile.this.accountId));
					b.putString("to", myId);
					// Opens a feed web dialog posting from the account's service id to this
					// profile. The completion result is ignored.
					FacebookServiceManager.getInstance().getDialog(FacebookProfile.this, null, "feed", b, new WebDialog.OnCompleteListener() {
						@Override
						public void onComplete(Bundle values, FacebookException error) {
						}
					}).show();
				}
			});

			((TextView) findViewById(R.id.titlebar_spring)).setText(R.string.profile_title);
		} else {
			// When embedded, the activity hides its own title bar and borrows the parent's spinner
			// and refresh views. It sets no refresh listener, and btnCompose stays null.
			findViewById(R.id.profile_titlebar).setVisibility(View.GONE);
			loadingBar = getParent().findViewById(R.id.titlebar_loading);
			icRefresh = getParent().findViewById(R.id.titlebar_refresh);
		}
	}

	/**
	 * The caller must already have moved myCursor to its first row. Location and hometown use
	 * INVISIBLE when empty, so the header keeps its space; every other field hides both its title
	 * and its value with GONE.
	 */
	private void initUserUI() {
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The avatar preference defaults to true when unset.
		if (sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true)) {
			// Preview
			final String picUrl = myCursor.getString(myCursor.getColumnIndex("avatar_url"));
			final ImageView imgPreview = (ImageView) findViewById(R.id.profile_preview);
			// The download is given a 72 by 72 size together with the screen density, a cache
			// folder and a fallback drawable.
			ImageDownloader.getInstance().getPicture(
					imgPreview,
					picUrl,
					72,
					72,
					getResources().getDisplayMetrics().density,
					"/Android/data/com.veldalin/cache/avatars/",
					R.drawable.john_doe_large,
					4);
			imgPreview.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent pictureViewIntent = new Intent(FacebookProfile.this, PictureView.class);
					pictureViewIntent.putExtra("ui.pictureview.img_url", picUrl);
					startActivity(pictureViewIntent);
				}
			});
		} else {
			findViewById(R.id.profile_preview).setVisibility(View.GONE);
		}

		// Profile
		final String name = myCursor.getString(myCursor.getColumnIndex("full_name"));
		final String location = myCursor.getString(myCursor.getColumnIndex("location"));
		final String hometown = myCursor.getString(myCursor.getColumnIndex("hometown"));
		final String web = myCursor.getString(myCursor.getColumnIndex("website"));
		final String about = myCursor.getString(myCursor.getColumnIndex("about"));
		final String email = myCursor.getString(myCursor.getColumnIndex("email"));
		final String birthday = myCursor.getString(myCursor.getColumnIndex("birthday"));
		final String gender = myCursor.getString(myCursor.getColumnIndex("gender"));
		final String music = myCursor.getString(myCursor.getColumnIndex("music"));
		final String books = myCursor.getString(myCursor.getColumnIndex("books"));
		final String quotes = myCursor.getString(myCursor.getColumnIndex("quotes"));
		final String movies = myCursor.getString(myCursor.getColumnIndex("movies"));
		final String political = myCursor.getString(myCursor.getColumnIndex("political"));
		final String work = myCursor.getString(myCursor.getColumnIndex("work"));
		final String education = myCursor.getString(myCursor.getColumnIndex("education"));
		final String activities = myCursor.getString(myCursor.getColumnIndex("activities"));
		final long updated = myCursor.getLong(myCursor.getColumnIndex("last_updated"));

		final TextView tvName = (TextView) findViewById(R.id.profile_name);
		tvName.setText(name);

		final View tvLocation = findViewById(R.id.profile_location);
		if (TextUtils.isEmpty(location)) {
			tvLocation.setVisibility(View.INVISIBLE);
		} else {
			((TextView) tvLocation).setText(location);
			tvLocation.setVisibility(View.VISIBLE);
		}

		final View tvHometown = findViewById(R.id.profile_hometown);
		if (TextUtils.isEmpty(hometown)) {
			tvHometown.setVisibility(View.INVISIBLE);
		} else {
			((TextView) tvHometown).setText(hometown);
			tvHometown.setVisibility(View.VISIBLE);
		}

		// The wall button captures name, so a later refresh leads to a new listener being bound
		// with the new value.
		final View btnWall = findViewById(R.id.profile_btn_wall);
		btnWall.setVisibility(View.VISIBLE);
		btnWall.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent iWall = new Intent(getApplication(), FacebookFeed.class);
				iWall.putExtra("ui.facebook.feed.type", DB.Facebook.Feeds.TYPE_WALL);
				iWall.putExtra("ui.facebook.feed.user_id", myId);
				iWall.putExtra("ui.facebook.feed.user_name", name);
				iWall.putExtra("ui.facebook.feed.account.id", accountId);
				startActivity(iWall);
			}
		});

		final View btnFriends = findViewById(R.id.profile_btn_friends);
		// Friends are never offered on a user profile.
		btnFriends.setVisibility(View.GONE);

		final View btnPages = findViewById(R.id.profile_btn_pages);
		btnPages.setVisibility(View.VISIBLE);
		btnPages.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					// For the account's own Facebook id, this opens FacebookPages with type 2; for
					// anyone else it opens FacebookPeople with the page type. If the id lookup
					// throws, the error is only printed and nothing opens.
					if (myId.equals(AccountManager.getFacebookID(accountId))) {
						Intent iPages = new Intent(getApplication(), FacebookPages.class);
						iPages.putExtra("ui.facebook.pages.type", 2);
						iPages.putExtra("ui.facebook.pages.user_id", myId);
						startActivity(iPages);
					} else {
						Intent iPages = new Intent(getApplication(), FacebookPeople.class);
						iPages.putExtra("ui.facebook.people.type", DB.Facebook.People.TYPE_PAGE);
						iPages.putExtra("ui.facebook.people.user_id", myId);
						startActivity(iPages);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		final View tvWeb = findViewById(R.id.profile_website);
		if (TextUtils.isEmpty(web)) {
			findViewById(R.id.profile_website_title).setVisibility(View.GONE);
			tvWeb.setVisibility(View.GONE);
		} else {
			((TextView) tvWeb).setText(web);
			findViewById(R.id.profile_website_title).setVisibility(View.VISIBLE);
			tvWeb.setVisibility(View.VISIBLE);
		}

		final View tvEmail = findViewById(R.id.profile_email);
		if (TextUtils.isEmpty(email)) {
			findViewById(R.id.profile_email_title).setVisibility(View.GONE);
			tvEmail.setVisibility(View.GONE);
		} else {
			((TextView) tvEmail).setText(email);
			findViewById(R.id.profile_email_title).setVisibility(View.VISIBLE);
			tvEmail.setVisibility(View.VISIBLE);
		}

		final View tvBirthday = findViewById(R.id.profile_birthday);
		if (TextUtils.isEmpty(birthday)) {
			findViewById(R.id.profile_birthday_title).setVisibility(View.GONE);
			tvBirthday.setVisibility(View.GONE);
		} else {
			((TextView) tvBirthday).setText(birthday);
			findViewById(R.id.profile_birthday_title).setVisibility(View.VISIBLE);
			tvBirthday.setVisibility(View.VISIBLE);
		}

		final View tvGender = findViewById(R.id.profile_gender);
		if (TextUtils.isEmpty(gender)) {
			findViewById(R.id.profile_gender_title).setVisibility(View.GONE);
			tvGender.setVisibility(View.GONE);
		} else {
			((TextView) tvGender).setText(gender);
			findViewById(R.id.profile_gender_title).setVisibility(View.VISIBLE);
			tvGender.setVisibility(View.VISIBLE);
		}

		final View tvWork = findViewById(R.id.profile_work);
		if (TextUtils.isEmpty(work)) {
			findViewById(R.id.profile_work_title).setVisibility(View.GONE);
			tvWork.setVisibility(View.GONE);
		} else {
			((TextView) tvWork).setText(work);
			findViewById(R.id.profile_work_title).setVisibility(View.VISIBLE);
			tvWork.setVisibility(View.VISIBLE);
		}

		final View tvEducation = findViewById(R.id.profile_education);
		if (TextUtils.isEmpty(education)) {
			findViewById(R.id.profile_education_title).setVisibility(View.GONE);
			tvEducation.setVisibility(View.GONE);
		} else {
			((TextView) tvEducation).setText(education);
			findViewById(R.id.profile_education_title).setVisibility(View.VISIBLE);
			tvEducation.setVisibility(View.VISIBLE);
		}

		final View tvAbout = findViewById(R.id.profile_about);
		if (TextUtils.isEmpty(about)) {
			findViewById(R.id.profile_about_title).setVisibility(View.GONE);
			tvAbout.setVisibility(View.GONE);
		} else {
			((TextView) tvAbout).setText(about);
			findViewById(R.id.profile_about_title).setVisibility(View.VISIBLE);
			tvAbout.setVisibility(View.VISIBLE);
		}

		final View tvPolitical = findViewById(R.id.profile_political);
		if (TextUtils.isEmpty(political)) {
			findViewById(R.id.profile_political_title).setVisibility(View.GONE);
			tvPolitical.setVisibility(View.GONE);
		} else {
			((TextView) tvPolitical).setText(political);
			findViewById(R.id.profile_political_title).setVisibility(View.VISIBLE);
			tvPolitical.setVisibility(View.VISIBLE);
		}

		final View tvQuotes = findViewById(R.id.profile_quotes);
		if (TextUtils.isEmpty(quotes)) {
			findViewById(R.id.profile_quotes_title).setVisibility(View.GONE);
			tvQuotes.setVisibility(View.GONE);
		} else {
			((TextView) tvQuotes).setText(quotes);
			findViewById(R.id.profile_quotes_title).setVisibility(View.VISIBLE);
			tvQuotes.setVisibility(View.VISIBLE);
		}

		final View tvMusic = findViewById(R.id.profile_music);
		if (TextUtils.isEmpty(music)) {
			findViewById(R.id.profile_music_title).setVisibility(View.GONE);
			tvMusic.setVisibility(View.GONE);
		} else {
			((TextView) tvMusic).setText(music);
			findViewById(R.id.profile_music_title).setVisibility(View.VISIBLE);
			tvMusic.setVisibility(View.VISIBLE);
		}

		final View tvBooks = findViewById(R.id.profile_books);
		if (TextUtils.isEmpty(books)) {
			findViewById(R.id.profile_books_title).setVisibility(View.GONE);
			tvBooks.setVisibility(View.GONE);
		} else {
			((TextView) tvBooks).setText(books);
			findViewById(R.id.profile_books_title).setVisibility(View.VISIBLE);
			tvBooks.setVisibility(View.VISIBLE);
		}

		final View tvMovies = findViewById(R.id.profile_movies);
		if (TextUtils.isEmpty(movies)) {
			findViewById(R.id.profile_movies_title).setVisibility(View.GONE);
			tvMovies.setVisibility(View.GONE);
		} else {
			((TextView) tvMovies).setText(movies);
			findViewById(R.id.profile_movies_title).setVisibility(View.VISIBLE);
			tvMovies.setVisibility(View.VISIBLE);
		}

		final View tvActivities = findViewById(R.id.profile_activities);
		if (TextUtils.isEmpty(activities)) {
			findViewById(R.id.profile_activities_title).setVisibility(View.GONE);
			tvActivities.setVisibility(View.GONE);
		} else {
			((TextView) tvActivities).setText(activities);
			findViewById(R.id.profile_activities_title).setVisibility(View.VISIBLE);
			tvActivities.setVisibility(View.VISIBLE);
		}

		// A value of 0 or less hides the updated row. Otherwise it is shown with date, year and
		// time.
		if (updated > 0) {
			final String date = DateUtils.formatDateTime(this, updated, DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
			final TextView tvUpdated = (TextView) findViewById(R.id.profile_updated);
			tvUpdated.setText(date);

			findViewById(R.id.profile_updated_layout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.profile_updated_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Same preconditions as initUserUI: myCursor must be on its first row and the page layout must
	 * be set.
	 */
	private void initPageUI() {
		// Preview
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (sharedPrefs.getBoolean(getString(R.string.show_avatars_key), true)) {
			final String picUrl = myCursor.getString(myCursor.getColumnIndex("avatar_url"));
			final ImageView imgPreview = (ImageView) findViewById(R.id.profile_preview);
			ImageDownloader.getInstance().getPicture(
					imgPreview,
					picUrl,
					72,
					72,
					getResources().getDisplayMetrics().density,
					"/Android/data/com.veldalin/cache/avatars/",
					R.drawable.john_doe_large,
					4);
			imgPreview.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent pictureViewIntent = new Intent(FacebookProfile.this, PictureView.class);
					pictureViewIntent.putExtra("ui.pictureview.img_url", picUrl);
					startActivity(pictureViewIntent);
				}
			});
		} else {
			findViewById(R.id.profile_preview).setVisibility(View.GONE);
		}

		// Profile
		final String name = myCursor.getString(myCursor.getColumnIndex("full_name"));
		final String website = myCursor.getString(myCursor.getColumnIndex("website"));
		final String founded = myCursor.getString(myCursor.getColumnIndex("founded"));
		final String company_overview = myCursor.getString(myCursor.getColumnIndex("company_overview"));
		final String mission = myCursor.getString(myCursor.getColumnIndex("mission"));
		final String products = myCursor.getString(myCursor.getColumnIndex("products"));
		final String location = myCursor.getString(myCursor.getColumnIndex("location"));
		final String company_name = myCursor.getString(myCursor.getColumnIndex("company_name"));
		// This local variable shadows the category field and holds the stored page category, not
		// the intent extra.
		final String category = myCursor.getString(myCursor.getColumnIndex("page_category"));
		final String subcategory = myCursor.getString(myCursor.getColumnIndex("subcategory"));
		final String description = myCursor.getString(myCursor.getColumnIndex("description"));
		final String starring = myCursor.getString(myCursor.getColumnIndex("starring"));
		final String directed_by = myCursor.getString(myCursor.getColumnIndex("directed_by"));
		final String plot_outline = myCursor.getString(myCursor.getColumnIndex("plot_outline"));
		final String release_date = myCursor.getString(myCursor.getColumnIndex("release_date"));
		final String genre = myCursor.getString(myCursor.getColumnIndex("genre"));
		final String studio = myCursor.getString(myCursor.getColumnIndex("studio"));
		final String bio = myCursor.getString(myCursor.getColumnIndex("bio"));
		final String record_label = myCursor.getString(myCursor.getColumnIndex("record_label"));
		final String birthday = myCursor.getString(myCursor.getColumnIndex("birthday"));
		final String personal_info = myCursor.getString(myCursor.getColumnIndex("personal_info"));
		final String personal_interests = myCursor.getString(myCursor.getColumnIndex("personal_interests"));
		final String likes = myCursor.getString(myCursor.getColumnIndex("likes"));

		final TextView tvName = (TextView) findViewById(R.id.profile_name);
		tvName.setText(name);
		final View tvCategory = findViewById(R.id.profile_category);
		if (TextUtils.isEmpty(category)) {
			tvCategory.setVisibility(View.INVISIBLE);
		} else {
			// Example: a category of "Sports" with subcategory "Team" shows "Sports, Team"; an
			// empty subcategory shows "Sports" alone.
			final StringBuilder sb = new StringBuilder(100);
			sb.append(category);
			if (!TextUtils.isEmpty(subcategory)) {
				sb.append(',');
				sb.append(' ');
				sb.append(subcategory);
			}
			((TextView) tvCategory).setText(sb);
			tvCategory.setVisibility(View.VISIBLE);
		}

		final View tvLocation = findViewById(R.id.profile_location);
		if (TextUtils.isEmpty(location)) {
			tvLocation.setVisibility(View.INVISIBLE);
		} else {
			((TextView) tvLocation).setText(location);
			tvLocation.setVisibility(View.VISIBLE);
		}

		final View btnWall = findViewById(R.id.profile_btn_wall);
		btnWall.setVisibility(View.VISIBLE);
		btnWall.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent iWall = new Intent(getApplication(), FacebookFeed.class);
				iWall.putExtra("ui.facebook.feed.type", DB.Facebook.Feeds.TYPE_WALL);
				iWall.putExtra("ui.facebook.feed.user_id", myId);
				iWall.putExtra("ui.facebook.feed.user_name", name);
				iWall.putExtra("ui.facebook.feed.account.id", accountId);
				startActivity(iWall);
			}
		});

		// From here on, each field hides both its title and its value when empty, and shows both
		// otherwise.
		final View tvWeb = findViewById(R.id.profile_website);
		final View vWebTitle = findViewById(R.id.profile_website_title);
		if (TextUtils.isEmpty(website)) {
			vWebTitle.setVisibility(View.GONE);
			tvWeb.setVisibility(View.GONE);
		} else {
			((TextView) tvWeb).setText(website);
			vWebTitle.setVisibility(View.VISIBLE);
			tvWeb.setVisibility(View.VISIBLE);
		}

		final View tvFounded = findViewById(R.id.profile_founded);
		final View vFoundedTitle = findViewById(R.id.profile_founded_title);
		if (TextUtils.isEmpty(founded)) {
			vFoundedTitle.setVisibility(View.GONE);
			tvFounded.setVisibility(View.GONE);
		} else {
			((TextView) tvFounded).setText(founded);
			vFoundedTitle.setVisibility(View.VISIBLE);
			tvFounded.setVisibility(View.VISIBLE);
		}

		final View tvBirthday = findViewById(R.id.profile_birthday);
		final View vBirthdayTitle = findViewById(R.id.profile_birthday_title);
		if (TextUtils.isEmpty(birthday)) {
			vBirthdayTitle.setVisibility(View.GONE);
			tvBirthday.setVisibility(View.GONE);
		} else {
			((TextView) tvBirthday).setText(birthday);
			vBirthdayTitle.setVisibility(View.VISIBLE);
			tvBirthday.setVisibility(View.VISIBLE);
		}

		final View tvLikes = findViewById(R.id.profile_likes);
		final View vLikesTitle = findViewById(R.id.profile_likes_title);
		if (TextUtils.isEmpty(likes)) {
			vLikesTitle.setVisibility(View.GONE);
			tvLikes.setVisibility(View.GONE);
		} else {
			((TextView) tvLikes).setText(likes);
			vLikesTitle.setVisibility(View.VISIBLE);
			tvLikes.setVisibility(View.VISIBLE);
		}

		final View tvCompanyName = findViewById(R.id.profile_company_name);
		final View vCompanyNameTitle = findViewById(R.id.profile_company_name_title);
		if (TextUtils.isEmpty(company_name)) {
			vCompanyNameTitle.setVisibility(View.GONE);
			tvCompanyName.setVisibility(View.GONE);
		} else {
			((TextView) tvCompanyName).setText(company_name);
			vCompanyNameTitle.setVisibility(View.VISIBLE);
			tvCompanyName.setVisibility(View.VISIBLE);
		}

		final View tvCompanyOverview = findViewById(R.id.profile_company_overview);
		final View vCompanyOverviewTitle = findViewById(R.id.profile_company_overview_title);
		if (TextUtils.isEmpty(company_overview)) {
			vCompanyOverviewTitle.setVisibility(View.GONE);
			tvCompanyOverview.setVisibility(View.GONE);
		} else {
			((TextView) tvCompanyOverview).setText(company_overview);
			vCompanyOverviewTitle.setVisibility(View.VISIBLE);
			tvCompanyOverview.setVisibility(View.VISIBLE);
		}

		final View tvMission = findViewById(R.id.profile_mission);
		final View vMissionTitle = findViewById(R.id.profile_mission_title);
		if (TextUtils.isEmpty(mission)) {
			vMissionTitle.setVisibility(View.GONE);
			tvMission.setVisibility(View.GONE);
		} else {
			((TextView) tvMission).setText(mission);
			vMissionTitle.setVisibility(View.VISIBLE);
			tvMission.setVisibility(View.VISIBLE);
		}

		final View tvProducts = findViewById(R.id.profile_products);
		final View vProductsTitle = findViewById(R.id.profile_products_title);
		if (TextUtils.isEmpty(products)) {
			vProductsTitle.setVisibility(View.GONE);
			tvProducts.setVisibility(View.GONE);
		} else {
			((TextView) tvProducts).setText(products);
			vProductsTitle.setVisibility(View.VISIBLE);
			tvProducts.setVisibility(View.VISIBLE);
		}

		final View tvBio = findViewById(R.id.profile_bio);
		final View vBioTitle = findViewById(R.id.profile_bio_title);
		if (TextUtils.isEmpty(bio)) {
			vBioTitle.setVisibility(View.GONE);
			tvBio.setVisibility(View.GONE);
		} else {
			((TextView) tvBio).setText(bio);
			vBioTitle.setVisibility(View.VISIBLE);
			tvBio.setVisibility(View.VISIBLE);
		}

		final View tvDescription = findViewById(R.id.profile_description);
		final View vDescriptionTitle = findViewById(R.id.profile_description_title);
		if (TextUtils.isEmpty(description)) {
			vDescriptionTitle.setVisibility(View.GONE);
			tvDescription.setVisibility(View.GONE);
		} else {
			((TextView) tvDescription).setText(description);
			vDescriptionTitle.setVisibility(View.VISIBLE);
			tvDescription.setVisibility(View.VISIBLE);
		}

		final View tvStarring = findViewById(R.id.profile_starring);
		final View vStarringTitle = findViewById(R.id.profile_starring_title);
		if (TextUtils.isEmpty(starring)) {
			vStarringTitle.setVisibility(View.GONE);
			tvStarring.setVisibility(View.GONE);
		} else {
			((TextView) tvStarring).setText(starring);
			vStarringTitle.setVisibility(View.VISIBLE);
			tvStarring.setVisibility(View.VISIBLE);
		}

		final View tvDirectedBy = findViewById(R.id.profile_directed_by);
		final View vDirectedByTitle = findViewById(R.id.profile_directed_by_title);
		if (TextUtils.isEmpty(directed_by)) {
			vDirectedByTitle.setVisibility(View.GONE);
			tvDirectedBy.setVisibility(View.GONE);
		} else {
			((TextView) tvDirectedBy).setText(directed_by);
			vDirectedByTitle.setVisibility(View.VISIBLE);
			tvDirectedBy.setVisibility(View.VISIBLE);
		}

		final View tvPlotOutline = findViewById(R.id.profile_plot_outline);
		final View vPlotOutlineTitle = findViewById(R.id.profile_plot_outline_title);
		if (TextUtils.isEmpty(plot_outline)) {
			vPlotOutlineTitle.setVisibility(View.GONE);
			tvPlotOutline.setVisibility(View.GONE);
		} else {
			((TextView) tvPlotOutline).setText(plot_outline);
			vPlotOutlineTitle.setVisibility(View.VISIBLE);
			tvPlotOutline.setVisibility(View.VISIBLE);
		}

		final View tvReleaseDate = findViewById(R.id.profile_release_date);
		final View vReleaseDateTitle = findViewById(R.id.profile_release_date_title);
		if (TextUtils.isEmpty(release_date)) {
			vReleaseDateTitle.setVisibility(View.GONE);
			tvReleaseDate.setVisibility(View.GONE);
		} else {
			((TextView) tvReleaseDate).setText(release_date);
			vReleaseDateTitle.setVisibility(View.VISIBLE);
			tvReleaseDate.setVisibility(View.VISIBLE);
		}

		final View tvGenre = findViewById(R.id.profile_genre);
		final View vGenreTitle = findViewById(R.id.profile_genre_title);
		if (TextUtils.isEmpty(genre)) {
			vGenreTitle.setVisibility(View.GONE);
			tvGenre.setVisibility(View.GONE);
		} else {
			((TextView) tvGenre).setText(genre);
			vGenreTitle.setVisibility(View.VISIBLE);
			tvGenre.setVisibility(View.VISIBLE);
		}

		final View tvStudio = findViewById(R.id.profile_studio);
		final View vStudioTitle = findViewById(R.id.profile_studio_title);
		if (TextUtils.isEmpty(studio)) {
			vStudioTitle.setVisibility(View.GONE);
			tvStudio.setVisibility(View.GONE);
		} else {
			((TextView) tvStudio).setText(studio);
			vStudioTitle.setVisibility(View.VISIBLE);
			tvStudio.setVisibility(View.VISIBLE);
		}

		final View tvRecordLabel = findViewById(R.id.profile_record_label);
		final View vRecordLabelTitle = findViewById(R.id.profile_record_label_title);
		if (TextUtils.isEmpty(record_label)) {
			vRecordLabelTitle.setVisibility(View.GONE);
			tvRecordLabel.setVisibility(View.GONE);
		} else {
			((TextView) tvRecordLabel).setText(record_label);
			vRecordLabelTitle.setVisibility(View.VISIBLE);
			tvRecordLabel.setVisibility(View.VISIBLE);
		}

		final View tvPersonalInfo = findViewById(R.id.profile_personal_info);
		final View vPersonalInfoTitle = findViewById(R.id.profile_personal_info_title);
		if (TextUtils.isEmpty(personal_info)) {
			vPersonalInfoTitle.setVisibility(View.GONE);
			tvPersonalInfo.setVisibility(View.GONE);
		} else {
			((TextView) tvPersonalInfo).setText(personal_info);
			vPersonalInfoTitle.setVisibility(View.VISIBLE);
			tvPersonalInfo.setVisibility(View.VISIBLE);
		}

		final View tvPersonalInterests = findViewById(R.id.profile_personal_interests);
		final View vPersonalInterestsTitle = findViewById(R.id.profile_personal_interests_title);
		if (TextUtils.isEmpty(personal_interests)) {
			vPersonalInterestsTitle.setVisibility(View.GONE);
			tvPersonalInterests.setVisibility(View.GONE);
		} else {
			((TextView) tvPersonalInterests).setText(personal_interests);
			vPersonalInterestsTitle.setVisibility(View.VISIBLE);
			tvPersonalInterests.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * getLastNonConfigurationInstance is null on a first start, so the type from the intent stays.
	 */
	private void restoreLastKnownConfig() {
		final Holder saved = (Holder) getLastNonConfigurationInstance();

		if (saved != null) {
			Utils.printLogInfo(TAG, "Restoring last known configuration...");

			profileType = saved.profileType;

			// A fetch that was running before the configuration change keeps running. It is
			// pointed at this instance so its onPostExecute updates the new views, and onResume
			// shows the spinner again.
			taskGetProfile = saved.taskGetProfile;
			if (taskGetProfile != null) {
				taskGetProfile.attachContext(this);
			}

			Utils.printLogInfo(TAG, "Finished restoring last known configuration.");
		}
	}

	/**
	 * Only one fetch runs at a time. The parameters are accountId, myId and category, and category
	 * is null for user profiles.
	 */
	private void getProfile() {
		if (taskGetProfile == null) {
			taskGetProfile = new GetProfileTask(this);
			taskGetProfile.execute(new String[] { accountId, myId, category });
		}
	}

	/**
	 * The spinner is hidden under the same paused or embedded rule as the loaded query. A negative
	 * dialogId with a message would show a toast instead of a dialog.
	 */
	private void showError(int dialogId, String errorMsg) {
		if (!isPaused || getParent() != null) {
			hideLoading();
		}

		if (dialogId >= 0) {
			showDialog(dialogId);
		} else if (!TextUtils.isEmpty(errorMsg)) {
			Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Swaps the refresh icon for the spinning bar. Both views may be null after onDestroy, or when
	 * they were not found.
	 */
	private void showLoading() {
		if (icRefresh != null) {
			icRefresh.setVisibility(View.GONE);
		}
		if (loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
			loadingBar.startAnimation(aniRotate);
		}
	}

	/**
	 * The reverse of showLoading; the animation is cleared so the hidden bar stops spinning.
	 */
	private void hideLoading() {
		if (icRefresh != null) {
			icRefresh.setVisibility(View.VISIBLE);
		}
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
			loadingBar.clearAnimation();
		}
	}

	/**
	 * A static class holding only a weak reference, so a fetch that outlives a rotation does not
	 * keep the old activity alive. Its result is an Integer type, a ConnectionException, or any
	 * other non-null value.
	 */
	private static class GetProfileTask extends LoadingTask<String, Void, Object> {

		private WeakReference<FacebookProfile> mActivityRef;

		public GetProfileTask(FacebookProfile activity) {
			mActivityRef = new WeakReference<FacebookProfile>(activity);
		}

		/**
		 * Points the task at the new activity instance after a configuration change.
		 */
		public void attachContext(FacebookProfile activity) {
			mActivityRef = new WeakReference<FacebookProfile>(activity);
		}

		@Override
		public void detachContext() {
			mActivityRef = null;
		}

		@Override
		protected void onPreExecute() {
			if (mActivityRef != null) {
				final FacebookProfile activity = mActivityRef.get();
				if (activity != null) {
					activity.showLoading();
				}
			}
		}

		@Override
		protected Object doInBackground(String... params) {
			try {
				// Connection failures are returned as values, so onPostExecute can choose a dialog
				// on the main thread.
				return FacebookServiceManager.getInstance().getProfile(params[0], params[1], params[2], false);
			} catch (ConnectionException e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task updates nothing.
			if (!isCancelled()) {
				if (mActivityRef != null) {
					final FacebookProfile activity = mActivityRef.get();
					if (activity != null) {
						if (result != null) {
							if (result instanceof ConnectionException) {
								final ConnectionException exc = (ConnectionException) result;
								// Status 404 shows not found; every other status shows the
								// connection error.
								switch (exc.getStatusCode()) {
									case 404:
										activity.showError(DIALOG_NOT_FOUND, null);
										break;
									default:
										activity.showError(DIALOG_CONNECTION_ERROR, null);
										break;
								}
							} else if (result instanceof Integer) {
								// 0 means user and any other value means page. Example: opened
								// without a category but reported as 1, the page layout,
								// PageProfiles URI and PROJECTION_PAGE are used from here on.
								final int pType = ((Integer) result).intValue() == 0 ? TYPE_USER : TYPE_PAGE;
								if (pType != activity.profileType) {
									activity.profileType = pType;
									// The layout is swapped and the title bar rebuilt before the
									// requery, so initUserUI or initPageUI will find their views.
									activity.setContentView(activity.profileType == TYPE_USER ? R.layout.facebook_profile
											: R.layout.facebook_profile_page);
									activity.initActionBar();
								}
							}

							// This query runs after any non-null result, errors included, so a
							// cached row still gets shown.
							final StringBuilder sbWhere = new StringBuilder(40);
							sbWhere.append("account_id");
							sbWhere.append("=? AND ");
							sbWhere.append("user_id");
							sbWhere.append('=');
							sbWhere.append('?');

							activity.queryHandler.startQuery(QUERY_LOADED_TOKEN,
									activity.profileType == TYPE_USER ? DB.Facebook.Profiles.URI : DB.Facebook.PageProfiles.URI,
									activity.profileType == TYPE_USER ? PROJECTION_USER : PROJECTION_PAGE,
									sbWhere.toString(), new String[] { activity.accountId, activity.myId }, null);

							// Clearing the task lets refresh start a new fetch.
							activity.taskGetProfile = null;
						}
					}
				}
			}
		}
	}

	/**
	 * Carries state across a configuration change, written in onRetainNonConfigurationInstance and
	 * read in restoreLastKnownConfig.
	 */
	private static class Holder {
		GetProfileTask taskGetProfile;
		int profileType;
	}
}
