/*
 * Lets the user write a normal post, reply or direct message and send it to one or more accounts.
 * onCreate loads the current account, preferences, views, retained and saved state, then the
 * account list; the checked accounts decide the character limit, the upload account and where
 * SendTask posts. Attachments live in the attachments table: they are charged against the
 * character budget, then uploaded or posted by SendTask, and their links are appended to the text.
 * URL shortening swaps each long URL for a placeholder while ShortUrlTask runs, and location
 * requests go through LocationUpdater tagged with a request type. Running tasks, the location
 * updater and the static account arrays are carried across rotation in a Holder and reattached to
 * the new instance.
 */
package com.veldalin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.MediaColumns;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.R;
import com.veldalin.common.LoadingTask;
import com.veldalin.common.LocationUpdater;
import com.veldalin.core.AccountManager;
import com.veldalin.core.MiscServiceManager;
import com.veldalin.core.MiscStreamManager;
import com.veldalin.core.TwitterServiceManager;
import com.veldalin.core.TwitterStreamManager;
import com.veldalin.core.facebook.FacebookServiceManager;
import com.veldalin.data.Account;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.AccountSelector.AccountModel;
import com.veldalin.ui.AccountSelector.GroupModel;
import com.veldalin.ui.adapter.ContactPickerAdapter;
import com.veldalin.ui.util.ExifUtils;
import com.veldalin.util.ApiLevel9;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

import static com.veldalin.util.Utils.URL_PATTERN;
import static com.veldalin.util.Utils.printLogInfo;

/**
 * Implements both LocationUpdater callback interfaces. Each callback reads the request type back
 * from the updater's tag, which decides whether the result becomes a geotag, an address added to
 * the text or a shortened map link.
 */
public class Composer extends Activity implements LocationUpdater.LocationUpdaterCallback,
		LocationUpdater.AddressUpdaterCallback {

	private static final String TAG = "COMPOSER";

	/**
	 * Intent extras read by this activity: post type, an account to switch to, the reply target
	 * id, the recipients text, hashtags added after the mentions, and a flag that keeps the
	 * account selector disabled.
	 */
	public static final String EXTRAS_HASHTAGS = "com.veldalin.ui.composer.hashtags";
	public static final String EXTRAS_IN_REPLY_ID = "com.veldalin.ui.composer.in_reply_id";
	public static final String EXTRAS_TO = "com.veldalin.ui.composer.to";
	public static final String EXTRAS_TYPE = "com.veldalin.ui.composer.type";
	public static final String EXTRAS_ACCOUNT_ID = "com.veldalin.ui.account_id";
	public static final String EXTRAS_DISABLE_ACCOUNT_SELECTOR =
			"com.veldalin.ui.composer.no_account_selector";
	/**
	 * Keys for onSaveInstanceState. They carry the spinner visibilities, the geotag label and the
	 * shortening state (URL list, prefixed URLs, placeholder offsets and placeholder text), so a
	 * recreated activity can resume them.
	 */
	private static final String BUNDLE_KEY_GEOTAG_TEXT = "com.veldalin.ui.composer.GEOTAG_TEXT";
	private static final String BUNDLE_KEY_LOADING_LOCATION =
			"com.veldalin.ui.composer.LOADING_LOCATION";
	private static final String BUNDLE_KEY_LOADING_GEOTAG = "com.veldalin.ui.composer.GEOTAG_LOADING_GEOTAG";
	private static final String BUNDLE_KEY_LOADING_SHORTURL =
			"com.veldalin.ui.composer.LOADING_SHORTURL";
	private static final String BUNDLE_KEY_SHORT_URLS = "com.veldalin.ui.composer.SHORT_URLS";
	private static final String BUNDLE_KEY_SHORT_URLS_ARRAY = "com.veldalin.ui.composer_SHORT_URLS_ARRAY";
	private static final String BUNDLE_KEY_SHORT_URLS_POS = "com.veldalin.ui.composer.SHORT_URL_POS";
	private static final String BUNDLE_KEY_SHORT_URL_PLACEHOLDER =
			"com.veldalin.ui.composer.SHORT_URL_PLACEHOLDER";

	/**
	 * Kept as a string because the text size preference is stored as a string and parsed with
	 * Integer.parseInt in initComposerUI.
	 */
	private static final String FONT_SIZE_DEFAULT = "14";

	// Types of posts
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_REPLY = 1;
	public static final int TYPE_DM = 2;
	/**
	 * TYPE_RT is treated like TYPE_NORMAL throughout: no header line, the draft is restored and
	 * the message goes to the checked accounts.
	 */
	public static final int TYPE_RT = 4;

	// Types of location requests
	private static final int TYPE_GEOTAG = 0;
	/**
	 * TYPE_LINK and TYPE_ADDRESS equal the list positions of the link and address items in
	 * pickLocationType, which passes the clicked index straight to getLocation. Position 0 is
	 * handled separately and does not reach getLocation.
	 */
	private static final int TYPE_LINK = 1;
	private static final int TYPE_ADDRESS = 2;

	/**
	 * One of the TYPE_ post constants, taken from the EXTRAS_TYPE extra. It decides the header,
	 * draft handling, whether the account selector is usable and how SendTask posts.
	 */
	private int postType;

	/**
	 * Limit used when no Twitter account is checked; setMessagetCharLimit hides the counter in
	 * that case.
	 */
	private static final int DEFAULT_MAX_CHARS = 10000;
	private static final int TWITTER_MAX_CHARS = 140;
	/**
	 * Current character budget, switched between the two limits by setMessagetCharLimit;
	 * updateCharsLeft subtracts the text and the attachment links from it.
	 */
	private int MAX_CHARS = TWITTER_MAX_CHARS;
	/**
	 * Dialog id for the clear-text confirmation, handled in onCreateDialog together with the other
	 * dialog ids below.
	 */
	private static final int CLEAR_TEXT = 13;

	// Request codes
	private static final int REQUEST_CODE_GALLERY = 2011;
	/**
	 * Request codes for startActivityForResult. onActivityResult maps the gallery and camera codes
	 * to photo or video attachments and the account code to the selector result.
	 */
	private static final int REQUEST_CODE_CAMERA = 2012;
	private static final int REQUEST_CODE_VIDEO_GALLERY = 2013;
	private static final int REQUEST_CODE_VIDEO_CAMERA = 2014;
	private static final int REQUEST_CODE_ACCOUNT_SELECT = 2015;

	// Media types
	private String photoService = null;
	private String videoService = null;
	private String shortService = null;
	private String shortServiceUrl = null;
	/**
	 * Read from the preferences in loadSharedPrefs. When true, send() skips the TWITLONGER prompt
	 * for an over-limit message, and setMessageHighlight shows an icon instead of a negative
	 * count.
	 */
	private boolean useTwitLonger = false;
	/**
	 * Account id passed to the media upload calls in sendMedia. It is set to a Twitter account
	 * when one is current or checked, otherwise to the default account.
	 */
	private String uploadAccountId;

	/**
	 * Privacy conflict flag returned by the account selector. With several accounts checked, it
	 * swaps the titlebar arrow for the layers icon.
	 */
	private boolean isConflict;

	private TextView screenName;
	private View loadingLocation;
	private View loadingShortUrl;
	private EditText messageText;
	private View accountSelector;
	private ImageView titlebarArrow;
	private Button btnManageAttachments, sendButton;
	/**
	 * True from ShortUrlTask.onPreExecute until its onPostExecute, or until the user cancels in
	 * showCancelShorteningDialog. While it is set, send, cancel, back and edits inside
	 * placeholders ask for confirmation first.
	 */
	private boolean shorteningInProgress;
	/**
	 * Set while a cancel-shortening dialog is open. The text watcher then does not open a second
	 * one, and afterShortUrls knows the text may need resetting to messageAfter.
	 */
	private boolean shortDialogShown;
	private TextView tvGeoLocation;
	private View icLocation; // location button icon
	private View icShortUrl; // short url button icon
	private View icGeoLoading; // loading icon for geo
	private View icGeoLocation; // location icon

	private AlertDialog.Builder dialog;
	private String[] photoServices;
	private String[] videoServices;
	private String[] shortServices;
	/**
	 * Text put in place of each long URL while shortening: the shortener service string without
	 * its api. prefix, plus six asterisks.
	 */
	private String shortUrlPlaceHolder;
	private SharedPreferences sharedPrefs;
	/**
	 * Characters left after the text and attachment links, recomputed by updateCharsLeft. A
	 * negative value sends the message down the long-post path in send and sendTweet.
	 */
	private int charsLeft;
	/**
	 * Mirror of the send button state kept by enableSend; it is true when sending is disabled, not
	 * only when the text is empty.
	 */
	private boolean messageEmpty;
	/**
	 * Text before URLs were replaced by placeholders. The cancel dialogs restore it, and
	 * afterShortUrls clears it once the short URLs are in.
	 */
	private String messageBefore;
	/**
	 * Text right after the placeholders were inserted. If a cancel dialog is still open when
	 * shortening finishes, afterShortUrls resets the field to this text before substituting.
	 */
	private String messageAfter;
	/**
	 * The placeholder suffix goes after the shortener name. SHORT_API_SUFIX is appended to
	 * shortService to build shortServiceUrl.
	 */
	private static final String URL_PLACEHOLDER_SUFIX = "******";
	private static final String SHORT_API_SUFIX = "shorten";
	private static final String API_URL_SUFIX = "api.";
	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";
	private static final String GOOGLE_MAPS = "http://maps.google.com/maps?q=";

	/**
	 * Long URLs found by shortUrls, in message order. They are emptied when shortening is
	 * cancelled, which makes afterShortUrls skip the replacement.
	 */
	private ArrayList<String> urls = new ArrayList<String>();
	/**
	 * Start offset of each placeholder in the text. Each offset is measured after the earlier URLs
	 * were already replaced, so every offset is valid in the final placeholder text.
	 */
	private ArrayList<Integer> shortUrlPos = new ArrayList<Integer>();
	private String[] urlsArray;

	private int photoCount = 0;
	private int videoCount = 0;
	/**
	 * Link lengths assumed for a photo or video service until loadSharedPrefs finds the chosen
	 * service in the resource arrays and copies its length.
	 */
	private int photoLen = 6;
	private int videoLen = 8;

	private int currServType;
	private Account currAccount;

	private View contactPicker;
	private Gallery pickerGallery;

	// drawables
	private Animation aniRotate;

	// progress dialog
	private ProgressDialog progress;
	/**
	 * Dialog ids for showDialog. Together with CLEAR_TEXT and PROGRESS, every id is distinct,
	 * since onCreateDialog switches on them.
	 */
	private static final int ENABLE_GEOTAGGING = 2;
	private static final int ERROR_CONNECTION = 3;
	private static final int ERROR_UNSUPPORTED = 4;
	private static final int GENERAL_ERROR = 5;
	private static final int ERROR_EMPTY_DM = 6;
	private static final int ERROR_NOT_FOLLOW_DM = 7;
	private static final int ERROR_DM_NOT_EXISTS = 8;
	private static final int ERROR_DM = 9;
	private static final int ERROR_SENDING_TWEET = 10;
	private static final int ERROR_UPLOAD_MEDIA = 11;
	private static final int ERROR_UPLOAD_MEDIA_PROXY = 12;
	private static final int YOUTUBE_CREDENTIALS = 1;
	private static final int TWITLONGER = 15;
	private static final int PRIVACY_WARNING = 16;

	// tasks
	private SendTask sendTask;
	private AttachGeotagTask attachGeoTask;
	/**
	 * Picks one of three promotional texts in initHSBanner.
	 */
	Random r = new Random();

	private static final int PROGRESS = 14;
	/**
	 * Static flag set by SendTask when a video goes to a Facebook account. It changes which
	 * accounts get unchecked and which empty attachment links count as errors, and it is reset
	 * after a successful post.
	 */
	private static boolean postingFBVideos = false;

	private static final String yt_source = "Veldalin";
	private static final String CONTENT_SCHEME = "content";
	private static final String FILE_SCHEME = "file";
	private static final String IMAGE_MIMETYPE = "image/";
	private static final String VIDEO_MIMETYPE = "video/";
	private static final String CAMERA_FILENAME = "camera";
	/**
	 * Set in onRetainNonConfigurationInstance, so onDestroy knows a rotation is in progress and
	 * keeps the draft.
	 */
	private boolean aboutToFlipScreen = false;
	private boolean disableAccountSelector = false;

	/**
	 * Parallel static arrays indexed like the account list: display name, id, service type and
	 * checked state. Because they are static, they are shared with the static task classes and
	 * helpers and outlive a single activity instance.
	 */
	private static String[] accountIds;
	private static CharSequence[] accounts;
	private static int[] accountTypes;
	private static boolean[] checked;

	private TextView charsLeftText;
	private int limitColor;
	private int normalColor;

	private Intent intent;

	protected long startTime;

	private String prevAccount;
	private ArrayList<AccountModel> accountList;
	/**
	 * Name of the file the camera writes into the temp folder. It is kept in the Holder so the
	 * result handler can still build the path if the activity is recreated while the camera is
	 * open.
	 */
	private String cameraFullName = null;
	private Handler handler = null;

	private Location currentLocation;
	private LocationUpdater locationUpdater;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// initial setup
		getWindow().setFormat(PixelFormat.RGBA_8888);
		// Sets the RGBA_8888 window format with dithering before the layout is inflated.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		Utils.enableDump(getApplicationContext());

		setContentView(R.layout.composer);

		intent = getIntent();

		postType = intent.getIntExtra(EXTRAS_TYPE, TYPE_NORMAL);

		this.shortUrlTasks = Collections.synchronizedSet(new HashSet<ShortUrlTask>());
		disableAccountSelector = intent.getBooleanExtra(EXTRAS_DISABLE_ACCOUNT_SELECTOR, false);

		// A caller-chosen account replaces the current one for this screen. The previous id is
		// stored so doFinish and the back key can switch back.
		if (intent.hasExtra(EXTRAS_ACCOUNT_ID)) {
			prevAccount = AccountManager.getCurrentAccountId();
			AccountManager.setCurrentAccount(getApplicationContext(),
					intent.getStringExtra(EXTRAS_ACCOUNT_ID));
		}

		// Without a current account nothing below can run, so the activity just closes.
		if (!loadCurrentAccount()) {
			doFinish();
		} else {
			if (savedInstanceState == null) {
				// Counted once per launch; a recreation after rotation passes a non-null bundle
				// and is not tracked again.
				Metrics.getInstance(getApplicationContext()).trackActivityView(TAG);
			}
			// Order matters. loadSharedPrefs needs the arrays from loadResources. initUI reads
			// sharedPrefs for the font size and photoService for the counter when a draft is set.
			// restoreLastKnownConfig must supply locationUpdater and currentLocation before
			// restoreInstanceState uses them.
			loadResources();
			loadSharedPrefs();
			initUI();
			restoreLastKnownConfig();
			restoreInstanceState(savedInstanceState);

			// loadAccounts fills the static arrays that updateAccountSelectorUI and the geotag
			// task started by initAutoGeotag both read.
			loadAccounts();
			updateAccountSelectorUI();

			// this has to be last
			initAutoGeotag();
		}
	}

	/**
	 * Makes sure AccountManager has a current account, lets a widget or shortcut action switch it,
	 * and copies it into currAccount, currServType and uploadAccountId. Returns false when no
	 * current account can be obtained.
	 */
	private boolean loadCurrentAccount() {
		boolean loaded = false;
		// load the current account
		if (AccountManager.getCurrentAccount() == null) {
			AccountManager.loadCurrentAccount(this.getApplicationContext()); // load the last account used
		}

		String myAction = intent.getAction();

		if (myAction != null) {
			// A widget action carries the account id after the first underscore: "widget_7"
			// selects account "7". The old account is remembered, and the static selector arrays
			// are dropped so a previous selection does not carry over.
			if (myAction.startsWith("widget_")) {
				// in case we are started from a widget
				this.prevAccount = AccountManager.getCurrentAccountId();
				clearAccountSelectorArrays();
				AccountManager.setCurrentAccount(getApplicationContext(), myAction.substring(myAction
						.indexOf('_') + 1));
			} else if (myAction.equals("shortcut_")) {
				// in case we are started from a launcher shortcut
				this.prevAccount = AccountManager.getCurrentAccountId();
				// A shortcut switches to the default account the same way; onDestroy switches back
				// for both kinds of launch.
				clearAccountSelectorArrays();
				AccountManager.setCurrentAccount(getApplicationContext(), AccountManager
						.getDefaultAccountId());
			}
		}

		this.currAccount = AccountManager.getCurrentAccount();

		if (currAccount == null) {
			printLogInfo(TAG, "Error getting current account!!! Exit!");
		} else {
			currServType = currAccount.getServiceType();

			if (this.currServType == DB.Accounts.TYPE_TWITTER) {
				// twitter accounts upload media with their own id
				this.uploadAccountId = AccountManager.getCurrentAccountId();
			} else {
				this.uploadAccountId = AccountManager.getDefaultAccountId();
			}
			printLogInfo(TAG, "Finished loading current account...");
			loaded = true;
		}
		return loaded;
	}

	/**
	 * Also reloaded on every resume. The service arrays are indexed in parallel with
	 * photo_char_count and video_char_count in loadSharedPrefs.
	 */
	private void loadResources() {
		Resources res = getResources();
		this.photoServices = res.getStringArray(R.array.photo_values);
		this.videoServices = res.getStringArray(R.array.video_values);
		this.shortServices = res.getStringArray(R.array.shorturl_values);
		this.limitColor = res.getColor(R.color.limit_highlight);
		this.normalColor = res.getColor(R.color.dimmed_text);
		printLogInfo(TAG, "Finished loading resources.");
	}

	/**
	 * With a bundle, the spinners, geotag label and shortening state are restored. Without one,
	 * this is a fresh launch, and any shared text or media from the launching intent is taken in.
	 */
	private void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			int loadLocation = savedInstanceState.getInt(BUNDLE_KEY_LOADING_LOCATION, View.GONE);
			int loadShortUrl = savedInstanceState.getInt(BUNDLE_KEY_LOADING_SHORTURL, View.GONE);
			int loadGeotag = savedInstanceState.getInt(BUNDLE_KEY_LOADING_GEOTAG, View.GONE);
			String geotagText = savedInstanceState.getString(BUNDLE_KEY_GEOTAG_TEXT);
			// These replace the lists created at construction, so the placeholder offsets and URL
			// lists match the restored message.
			this.shortUrlPos = savedInstanceState
					.getIntegerArrayList(BUNDLE_KEY_SHORT_URLS_POS);
			this.urlsArray = savedInstanceState.getStringArray(BUNDLE_KEY_SHORT_URLS_ARRAY);
			this.urls = savedInstanceState
					.getStringArrayList(BUNDLE_KEY_SHORT_URLS);
			this.shortUrlPlaceHolder = savedInstanceState.getString(BUNDLE_KEY_SHORT_URL_PLACEHOLDER);
			loadingShortUrl.setVisibility(loadShortUrl);
			icShortUrl.setVisibility(loadShortUrl == View.VISIBLE ? View.GONE : View.VISIBLE);
			icGeoLoading.setVisibility(loadGeotag);
			// The geotag row stays visible if a lookup was running or a label had been set.
			if (loadGeotag != View.VISIBLE && TextUtils.isEmpty(geotagText)) {
				icGeoLocation.setVisibility(View.GONE);
				tvGeoLocation.setVisibility(View.GONE);
			} else {
				icGeoLocation.setVisibility(View.VISIBLE);
				tvGeoLocation.setVisibility(View.VISIBLE);
				tvGeoLocation.setText(geotagText);
			}
			// A location request that was still running with no location yet is restarted. If the
			// location is known but its address was still being resolved, only the address lookup
			// is redone.
			if ((loadLocation == View.VISIBLE) && (currentLocation == null)) {
				showLoading(this.icLocation, this.loadingLocation);
				this.locationUpdater.updateLocation();
			} else if (currentLocation != null && locationUpdater.isUpdatingAddress()) {
				showLoading(this.icLocation, this.loadingLocation);
				this.locationUpdater.updateAddress(this.currentLocation);
			} else {
				hideLoading(this.icLocation, this.loadingLocation);
			}
			printLogInfo(TAG, "Finished restoring saved instance state.");
		} else {
			// activity launched with no saved state
			getSharedData();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The visibility ints are stored as they are and reapplied in restoreInstanceState. The
		// lists are the same objects the shortening code keeps updating.
		outState.putInt(BUNDLE_KEY_LOADING_LOCATION, this.loadingLocation.getVisibility());
		outState.putInt(BUNDLE_KEY_LOADING_SHORTURL, this.loadingShortUrl.getVisibility());
		outState.putInt(BUNDLE_KEY_LOADING_GEOTAG, findViewById(R.id.geotag_loading)
				.getVisibility());
		outState.putString(BUNDLE_KEY_GEOTAG_TEXT, this.tvGeoLocation.getText().toString());
		outState.putIntegerArrayList(BUNDLE_KEY_SHORT_URLS_POS, this.shortUrlPos);
		outState.putStringArrayList(BUNDLE_KEY_SHORT_URLS, this.urls);
		outState.putStringArray(BUNDLE_KEY_SHORT_URLS_ARRAY, this.urlsArray);
		outState.putString(BUNDLE_KEY_SHORT_URL_PLACEHOLDER, this.shortUrlPlaceHolder);
	}

	/**
	 * in case the screen was rotated this gets the last known configuration for the activity
	 */
	private void restoreLastKnownConfig() {
		// A Holder exists only when the activity was recreated for a configuration change. Its
		// tasks and updater were detached in onDestroy and are reattached here so their callbacks
		// reach this instance.
		Holder last = (Holder) getLastNonConfigurationInstance();

		if (last != null) {
			this.isConflict = last.isConflict;
			accountIds = last.accountIds;
			accountTypes = last.accountTypes;
			accounts = last.accounts;
			checked = last.checked;
			accountList = last.accountList;
			this.handler = last.handler;
			this.cameraFullName = last.cameraFullName;
			this.currentLocation = last.tweetLocation;
			this.locationUpdater = last.locationUpdater;
			this.sendTask = last.sendTask;
			this.shortUrlTasks = last.shortUrlTask;
			this.attachGeoTask = last.attachGeoTask;
			if (attachGeoTask != null) {
				attachGeoTask.attach(this);
			}
			if (sendTask != null) {
				sendTask.attach(this);
			}
			if (shortUrlTasks != null) {
				for (ShortUrlTask task : shortUrlTasks) {
					task.attach(this);
				}
			}
			if (locationUpdater != null) {
				locationUpdater.attach(this);
			}
			printLogInfo(TAG, "Finished restoring last known configuration.");
		} else {
			// On a fresh launch, a reply starts without the stored draft; initComposerUI fills in
			// the reply mentions instead.
			if (postType == TYPE_REPLY) {
				Utils.clearDraft();
			}
		}
		// Created only when none survived a rotation, so a running location request keeps its tag
		// and callbacks.
		if (locationUpdater == null) {
			locationUpdater = new LocationUpdater(this);
		}
	}

	private void initUI() {
		this.aniRotate = Utils.createAniRotate();

		this.dialog = new AlertDialog.Builder(this);

		this.sendButton = (Button) findViewById(R.id.btn_send);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(messageText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				// Sending while URLs are being shortened asks first. Choosing cancel in that
				// prompt puts back messageBefore, the text with the long URLs.
				if (shorteningInProgress) {
					showCancelShorteningDialog(R.string.cancel_shortening_title,
							R.string.cancel_shortening_text_send, messageBefore);
				} else {
					send();
				}
			}
		});

		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Cancelling during shortening asks first; confirming finishes the activity
				// through doFinish.
				if (shorteningInProgress) {
					showCancelShorteningDialog(R.string.cancel_shortening_title,
							R.string.cancel_shortening_text_cancel, null);
				} else {
					Utils.printLogInfo(TAG, "Pressed cancel. Finishing the activity!");
					doFinish();
				}
			}
		});

		initTitlebarUI();
		this.initPickerUI();
		this.initComposerUI();
		initScheduleButton();
		printLogInfo(TAG, "Finished init ui.");
	}

	/**
	 * The schedule button appears only on medium-density or higher screens, and only when two
	 * specific packages are both absent. Tapping it opens the promotional banner.
	 */
	private void initScheduleButton() {
		// check screen density
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);

		if (metrics.densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
			// check if package is installed
			boolean isInstalled = true;
			PackageManager packageManager = getPackageManager();
			try {
				packageManager.getPackageInfo("com.hootsuite.droid.full",
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				// no hs
				isInstalled = false;
			}
			if (!isInstalled) {
			    if (!Utils.ifPackageExists("com.veldalin.pro", this)) {
			        View vSchedule = findViewById(R.id.btn_schedule);
			        vSchedule.setVisibility(View.VISIBLE);
			        vSchedule.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
			                initHSBanner();
			            }
			        });
			    }
			}
		}
	}

	private void initHSBanner() {
		findViewById(R.id.hs_promo).setVisibility(View.VISIBLE);
		// nextInt(3) gives 0, 1 or 2. The same value picks the texts and tags both this view and
		// the later download click in the metrics.
		int pick = r.nextInt(3);
		Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.SELECT,
				"COMPOSER.HS_BANNER_" + pick);
		TextView tvManage = (TextView) findViewById(R.id.hs_txt_more);
		TextView tvNetworks = (TextView) findViewById(R.id.hs_txt_networks);
		switch (pick) {
			case 0:
				tvManage.setText(R.string.hs_schedule_1);
				tvNetworks.setText(R.string.hs_schedule_networks_1);
				break;
			case 1:
				tvManage.setText(R.string.hs_schedule_2);
				tvNetworks.setText(R.string.hs_schedule_networks_2);
				break;
			default:
				tvManage.setText(R.string.hs_schedule_3);
				tvNetworks.setText(R.string.hs_schedule_networks_3);
				break;
		}
		findViewById(R.id.hs_btn_download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.CLICK,
						"COMPOSER.HS_IMPORT_" + pick);
				Intent iMigrate = new Intent(Composer.this, HSIntroActivity.class);
				iMigrate.setAction("com.veldalin.ui.hs_intro.from_banner");
				startActivity(iMigrate);
			}
		});
		findViewById(R.id.hs_btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.hs_promo).setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Sets the counter limit, font size and text watcher, fills in the header and starting text
	 * for the post type, and sets up the attachments button and geotag views. The starting setText
	 * calls already fire the watcher.
	 */
	private void initComposerUI() {
		this.charsLeftText = (TextView) findViewById(R.id.left_chars);
		setMessagetCharLimit(this.currServType);

		// The preference string must parse as an integer; a non-numeric value makes parseInt throw
		// NumberFormatException here.
		int crtFontSize = Integer.parseInt(this.sharedPrefs.getString(
				this.getString(R.string.text_size_key), FONT_SIZE_DEFAULT));
		this.messageText = (EditText) findViewById(R.id.composer_compose);
		messageText.setTextSize(crtFontSize);
		// Runs the contact picker filter around each edit and recomputes the counter and send
		// state. While shortening, it also remembers where the last edit began.
		this.messageText.addTextChangedListener(new TextWatcher() {
			private boolean changed;
			private int startChanged;

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (Composer.this.shorteningInProgress) {
					changed = true;
					startChanged = start;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Composer.this.doBeforeTextChanged(Composer.this.messageText);
			}

			public void afterTextChanged(Editable s) {
				Composer.this.doAfterTextChanged(Composer.this.messageText);
				Composer.this.setMessageHighlight();

				// Only one prompt at a time: shortDialogShown suppresses further prompts until the
				// user answers.
				if (Composer.this.shorteningInProgress && !Composer.this.shortDialogShown && changed) {
					boolean showPopup = false;
					for (Integer pos : shortUrlPos) {
						// Only edits strictly inside a placeholder count. With a placeholder at 10
						// of length 12, an edit starting at 11 to 21 prompts, while one starting
						// at 10 or 22 does not.
						if ((startChanged > pos) && (startChanged < (pos + shortUrlPlaceHolder.length()))) {
							showPopup = true;
							break;
						}
					}
					if (showPopup) {
						showCancelShorteningDialog(R.string.cancel_shortening_title,
								R.string.cancel_shortening_text_delete, messageBefore);
					}
				}
			}
		});

		TextView headerText = (TextView) findViewById(R.id.composer_header);

		switch (postType) {
			case TYPE_NORMAL:
			case TYPE_RT:
				headerText.setVisibility(View.GONE);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.LEFT_OF, R.id.titlebar_arrow);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				findViewById(
						R.id.titlebar_name).setLayoutParams(
						params);
				// restore draft
				String draft = Utils.getDraft();
				// Only normal posts are saved as drafts in onDestroy, so only they restore one.
				// The cursor goes to the end of the restored text.
				if (draft != null) {
					messageText.setText(draft);
					Selection.setSelection(messageText.getText(), messageText.length());
				}
				break;
			case TYPE_REPLY:
				headerText.setVisibility(View.VISIBLE);
				// this splits the message by each '@'
				if (intent.hasExtra(EXTRAS_TO) && intent.getStringExtra(EXTRAS_TO).length() != 0) {
					// With EXTRAS_TO "@a @b @c", the split yields four pieces (an empty one
					// first), so the header shows a count of 3 persons. With two mentions or
					// fewer, the header shows the raw recipients text.
					String[] mentions = intent.getStringExtra(EXTRAS_TO).split("@");
					StringBuilder txt = new StringBuilder();
					if (mentions.length > 3) {
						txt.append(getString(R.string.compose_inreply_header)).append(" ").append(
								mentions.length - 1).append(" ").append(
								getString(R.string.compose_persons));
					} else {
						txt.append(getString(R.string.compose_inreply_header)).append(" ").append(
								intent.getStringExtra(EXTRAS_TO));
					}

					headerText.setText(txt.toString());
					// only for twitter accounts
					if (this.currServType == 0) {
						// A space is added after the mentions, and the cursor is placed after it.
						// len is measured before the optional extra space and the hashtags are
						// joined, so the cursor sits before the hashtags.
						String atText = intent.getStringExtra(EXTRAS_TO).trim() + " ";
						int len = atText.length();

						if (intent.hasExtra(EXTRAS_HASHTAGS)) {
							// add a space between the At Mentions and the Hashtags if needed
							if (len > 0) atText += " ";
							String hashText = intent.getStringExtra(EXTRAS_HASHTAGS).trim() + " ";
							messageText.setText(atText + hashText);
						} else {
							// there are no hashtags, just set the message
							messageText.setText(atText);
						}
						messageText.setSelection(len);
					}
				} else {
					headerText.setText(getString(R.string.compose_inreply_header) + " ");
				}
				break;
			// Direct messages go from the current account only, so the selector is disabled;
			// loadAccounts disables it again for DMs.
			case TYPE_DM:
				// Disable account selector for DM
				enableAccountSelector(false);
				headerText.setVisibility(View.VISIBLE);
				if (intent.hasExtra(EXTRAS_TO)) {
					headerText.setText(getString(R.string.compose_dm_header)
							+ " " + intent.getStringExtra(EXTRAS_TO));
				} else {
					headerText.setText(getString(R.string.compose_dm_header));
				}
				break;
		}

		this.btnManageAttachments = (Button) findViewById(R.id.btn_manage_attachments);
		this.btnManageAttachments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent iAttaches = new Intent(Composer.this, AttachmentsActivity.class);
				startActivity(iAttaches);
			}
		});

		this.setupAttachmentsUi();
		// An initially empty message leaves Send disabled until the watcher sees text.
		this.messageEmpty = messageText.length() == 0;
		if (this.messageEmpty) {
			enableSend(false);
		}

		this.tvGeoLocation = (TextView) findViewById(R.id.geotag_text);
		this.icGeoLoading = findViewById(R.id.geotag_loading);
		this.icGeoLocation = findViewById(R.id.geotag_icon);

		printLogInfo(TAG, "Finished init composer ui.");
	}

	private void initTitlebarUI() {
		this.loadingLocation = findViewById(R.id.titlebar_location_loading);
		this.loadingShortUrl = findViewById(R.id.titlebar_shorturl_loading);
		this.icLocation = findViewById(R.id.titlebar_location);
		this.icShortUrl = findViewById(R.id.titlebar_shorturl);
		this.screenName = (TextView) findViewById(R.id.titlebar_name);
		if (currServType == 0) {
			this.screenName.setText("@" + this.currAccount.getName());
		} else {
			// for Facebook, we don't have screen name yet, so we just set the name
			this.screenName.setText(currAccount.getName() + " " + getString(R.string.service_public));
		}
		findViewById(R.id.titlebar_attachments).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickMedia();
			}
		});
		findViewById(R.id.titlebar_shorturl).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shortUrls();
			}
		});

		// Offers attach as the first list item when no location is held, and remove otherwise.
		findViewById(R.id.titlebar_location).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickLocationType(currentLocation == null);
			}
		});

		this.accountSelector = findViewById(R.id.titlebar_account);
		this.accountSelector.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSelectAccounts();
			}
		});

		this.titlebarArrow = (ImageView) findViewById(R.id.titlebar_arrow);

		printLogInfo(TAG, "Finished init titlebar ui.");
	}

	/**
	 * The picker gallery shows authors from the local database. A click replaces the token between
	 * mStart and mEnd, which performFiltering set, with the picked name and a trailing space.
	 */
	private void initPickerUI() {
		// autocomplete contact picker
		this.contactPicker = findViewById(R.id.contact_picker);

		this.pickerGallery = (Gallery) findViewById(R.id.picker_gallery);
		// managedQuery ties the cursor to this activity's lifecycle; authors are sorted by screen
		// name.
		this.pickerGallery.setAdapter(new ContactPickerAdapter(this, managedQuery(
				DB.Twitter.Authors.URI, ContactPickerAdapter.PICKER_PROJECTION, null, null,
				"screen_name ASC"), ContactPickerAdapter.TYPE_ONLY_TWITTER));
		this.pickerGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example: with text "hi @bo", mStart 4 and mEnd 6, picking an item whose text is
				// bob gives "hi @bob ". setTextKeepState keeps the current selection state.
				StringBuilder contact = new StringBuilder(30);
				contact.append(parent.getItemAtPosition(position));
				contact.append(' ');
				Editable text = messageText.getText();
				messageText.setTextKeepState(text.replace(mStart, mEnd, contact));
			}
		});

		findViewById(R.id.picker_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The arrows move the selection one step and stop at the first and last items.
				int crtPos = pickerGallery.getSelectedItemPosition();
				if (crtPos > 0) {
					pickerGallery.setSelection(crtPos - 1, true);
				}
			}
		});
		findViewById(R.id.picker_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int crtPos = pickerGallery.getSelectedItemPosition();
				if (crtPos < (pickerGallery.getCount() - 1)) {
					pickerGallery.setSelection(crtPos + 1, true);
				}
			}
		});
		printLogInfo(TAG, "Finished init picker ui.");
	}

	/**
	 * Counts photo and video rows in the attachments table into photoCount and videoCount, which
	 * updateCharsLeft charges against the limit. The button shows the total in parentheses, e.g.
	 * (3), and hides at zero.
	 */
	private void setupAttachmentsUi() {
		// type 0 = photo, type 1 = video
		photoCount = DbProvider.getRowsCount("attachs", "type=0", null);
		videoCount = DbProvider.getRowsCount("attachs", "type=1", null);
		printLogInfo(TAG, "Attachments: " + (photoCount + videoCount));

		if ((photoCount + videoCount) > 0) {
			this.btnManageAttachments.setVisibility(View.VISIBLE);
			btnManageAttachments.setText("(" + (photoCount + videoCount) + ")");
		} else {
			this.btnManageAttachments.setVisibility(View.GONE);
		}

		printLogInfo(TAG, "End setup attachments ui.");
	}

	/**
	 * The selector opens only with more than one account; its result comes back in
	 * onActivityResult under REQUEST_CODE_ACCOUNT_SELECT.
	 */
	private void onSelectAccounts() {
		if (accountList.size() > 1) {
			Intent iAccounts = new Intent(Composer.this, AccountSelector.class);
			iAccounts.putExtra("accounts", accountList);
			startActivityForResult(iAccounts, REQUEST_CODE_ACCOUNT_SELECT);
		}
	}

	/**
	 * Removes every span of the given class from the whole text; a null result from getSpans is
	 * tolerated.
	 */
	private <T> void removeSpan(Spannable spannable, Class<T> spanClass) {
		T[] bspans = spannable.getSpans(0, spannable.length(), spanClass);
		if (bspans != null) {
			for (int i = 0; i < bspans.length; ++i) {
				spannable.removeSpan(bspans[i]);
			}
		}
	}

	/**
	 * Clears old colour spans, resets the counter colour and recomputes charsLeft. Negative space
	 * either colours the counter or, for non-DM posts with the long-post option on, replaces the
	 * number with an icon.
	 */
	private void setMessageHighlight() {
		Spannable spannable = this.messageText.getText();

		removeSpan(spannable, BackgroundColorSpan.class);
		removeSpan(spannable, ForegroundColorSpan.class);

		this.charsLeftText.setTextColor(normalColor);

		updateCharsLeft();

		if (this.charsLeft < 0) {
			if (this.postType == TYPE_DM || !this.useTwitLonger) {
				this.charsLeftText.setTextColor(this.limitColor);
			} else {
				this.charsLeftText.setText("");
				this.charsLeftText.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_tweetlonger, 0, 0, 0);
			}
			// a DM over the limit can't be sent
			enableSend((postType == TYPE_DM) ? false : true);
		}
		else if (this.charsLeft == MAX_CHARS) {
			enableSend(false);
		}
		else {
			enableSend(true);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		this.aboutToFlipScreen = true;

		Holder last = new Holder();
		last.isConflict = this.isConflict;
		last.accountList = this.accountList;
		last.accountIds = accountIds;
		last.accountTypes = accountTypes;
		last.accounts = accounts;
		last.checked = checked;
		last.handler = this.handler;
		last.cameraFullName = this.cameraFullName;
		last.tweetLocation = this.currentLocation;
		last.locationUpdater = this.locationUpdater;
		last.sendTask = this.sendTask;
		last.shortUrlTask = this.shortUrlTasks;
		last.attachGeoTask = this.attachGeoTask;

		return last;
	}

	/**
	 * Auto geotagging applies only when the current account is Twitter and the preference is on,
	 * never to DMs, and not when a location was already restored.
	 */
	private void initAutoGeotag() {
		boolean isAutoGeotagEnabled = false;
		if (this.currServType == DB.Accounts.TYPE_TWITTER) {
			isAutoGeotagEnabled = this.sharedPrefs.getBoolean(getString(R.string.geotagging_key),
					false);
		}
		if (isAutoGeotagEnabled && (this.postType != TYPE_DM) && (this.currentLocation == null)) {
			attachGeotag();
		}
	}

	/**
	 * For ACTION_SEND launches, copies the shared text into the message and adds a shared file as
	 * an attachment row. Only file and content scheme Uris yield a path, and pictureId stays -1.
	 */
	private void getSharedData() {
		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_SEND.equals(action)) {
			if (intent.hasExtra(Intent.EXTRA_TEXT)) {
				if (intent.getCharSequenceExtra(Intent.EXTRA_TEXT) != null) {
					StringBuilder messageBuffer = new StringBuilder(
							intent.getCharSequenceExtra(Intent.EXTRA_TEXT));
					// The subject goes in front with a space: subject "News" and text "link" give
					// "News link".
					if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
						messageBuffer.insert(0, ' ');
						messageBuffer.insert(0,
								intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT));
					}
					messageText.setText(messageBuffer);
				}
			}
			if (intent.hasExtra(Intent.EXTRA_STREAM)) {
				Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (stream == null) return;
				String picturePath = null;
				String pictureName = null;
				long pictureSize = -1;
				long pictureId = -1;
				String type = intent.getType();

				String scheme = stream.getScheme();

				if (scheme.equalsIgnoreCase(FILE_SCHEME)) {
					picturePath = stream.getPath();

				} else if (scheme.equalsIgnoreCase(CONTENT_SCHEME)) {
					// Content Uris are resolved to a file path through the DATA column; if no row
					// comes back, picturePath stays null.
					Cursor cursor = getContentResolver().query(stream, new String[] { MediaColumns.DATA },
							null, null, null);

					if (cursor != null && cursor.moveToFirst()) {
						picturePath = cursor.getString(0);
					}

					if (cursor != null && (cursor.isClosed() == false)) {
						cursor.close();
					}

				}
				// A path inside this app's own data directory is refused before any row is
				// written.
				if (isPrivateDataPath(picturePath)) {
					printLogInfo(TAG, "Shared file is not accessible: " + picturePath);
					return;
				}
				File pictureFile = picturePath == null ? null : new File(picturePath);
				if (pictureFile != null && pictureFile.exists()) {
					pictureSize = pictureFile.length();
					pictureName = pictureFile.getName();
				}

				// Videos and file-scheme images are inserted from the path. Content-scheme images
				// go through insertToDBfromUri, which also reads title, id and orientation.
				if (type.startsWith(VIDEO_MIMETYPE)) {
					Utils.insertToDB(this, picturePath, pictureName, pictureSize, pictureId,
							DB.Attachments.TYPE_VIDEO, 0);
				} else if (type.startsWith(IMAGE_MIMETYPE) && scheme.equalsIgnoreCase(FILE_SCHEME)) {
					Utils.insertToDB(this, picturePath, pictureName, pictureSize, pictureId,
							DB.Attachments.TYPE_PHOTO, 0);
				} else if (type.startsWith(IMAGE_MIMETYPE)) {
					this.insertToDBfromUri(stream, DB.Attachments.TYPE_PHOTO);
				}
			}
			printLogInfo(TAG, "Finished loading shared data.");
		}
	}

	/**
	 * Null paths are not private; a path that cannot be canonicalised is treated as private.
	 */
	private boolean isPrivateDataPath(String path) {
		if (path == null) {
			return false;
		}
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String canonical = new File(path).getCanonicalPath();
			// Canonical paths resolve ".." and links. With a data dir /data/data/app,
			// "/sdcard/../data/data/app/f" is inside it. "/data/data/app2/f" is not, because the
			// separator is part of the prefix test.
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Builds accountList and the static parallel arrays from the accounts table. The current
	 * account is marked checked, and for an aggregate account so is every account named in its
	 * rest api list. Skipped when a list survived rotation.
	 */
	private void loadAccounts() {
		if (accountList != null) {
			printLogInfo(TAG, "The accounts list is already loaded.");
		} else {
			// Columns are read by name below, so the projection order does not matter.
			Cursor cursor = DbProvider.contentResolver.query(DB.Accounts.URI,
					new String[] { "_id", "name", "password", "main",
							"rest_api", "type", "secret" }, "type<>?",
					new String[] { "6" }, null);
			int count = cursor.getCount();
			accountList = new ArrayList<AccountModel>(count);
			int length = 0;
			String[] aggregatedIds = null;

			// aggregated account: the rest api holds the ids of the accounts to post to
			if (this.currServType == DB.Accounts.TYPE_AGGREGATE) {
				aggregatedIds = currAccount.getRestApi().split(",");
				length = aggregatedIds.length;
			}

			// The arrays are sized to the row count and share index i with accountList; with no
			// rows they keep whatever they held.
			if (cursor.moveToFirst()) {
				accounts = new CharSequence[count];
				accountIds = new String[count];
				accountTypes = new int[count];
				checked = new boolean[count];

				for (int i = 0; i < count; i++) {
					AccountModel model = new AccountModel();
					model.id = cursor.getString(cursor.getColumnIndex("_id"));
					model.name = cursor.getString(cursor.getColumnIndex("name"));
					model.type = cursor.getInt(cursor.getColumnIndex("type"));

					initGroups(model);

					// isPrivate is computed after initGroups, which has just given a Facebook
					// account its groups, all unchecked.
					model.isChecked = isAccountCurrent(model);
					model.isPrivate = getAccountPrivacy(model);
					switch (model.type) {
						// Facebook page rows carry their secret column in model.data.
						case DB.Accounts.TYPE_FACEBOOK_PAGE:
							model.data = cursor.getString(cursor.getColumnIndex("secret"));
							break;
						default:
							break;
					}

					if (this.currServType == DB.Accounts.TYPE_AGGREGATE) {
						// Ids are compared as strings: a rest api value of "3,5" checks the
						// accounts with ids 3 and 5.
						for (int c = 0; c < length; c++) {
							if (aggregatedIds[c].equals(model.id) && !model.isChecked) {
								model.isChecked = true;
								break;
							}
						}
					}

					accounts[i] = buildAccountName(model);
					accountIds[i] = model.id;
					accountTypes[i] = model.type;
					checked[i] = model.isChecked;
					accountList.add(model);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		// The selector arrow shows only when more than one account is listed, the post is not a DM
		// and the launching intent did not disable it.
		if (this.disableAccountSelector || postType == TYPE_DM) {
			enableAccountSelector(false);
		} else {
			enableAccountSelector(accountList.size() > 1);
		}

	}

	private void enableAccountSelector(boolean enabled) {
		accountSelector.setEnabled(enabled);
		titlebarArrow.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * retrieves the groups a user has
	 * 
	 * @param model
	 */
	private void initGroups(AccountModel model) {
		Cursor cursor;
		switch (model.type) {
			case DB.Accounts.TYPE_FACEBOOK:
				// add fb privacy
				cursor = DbProvider.contentResolver.query(DB.Facebook.FriendLists.URI,
						new String[] { "_id", "name", "checked", "type" },
						"account_id = ?",
						new String[] { model.id }, null);

				if (cursor.moveToFirst()) {
					ArrayList<GroupModel> groups = new ArrayList<GroupModel>();
					int cCount = cursor.getCount();
					for (int i = 0; i < cCount; i++) {
						GroupModel group = new GroupModel();
						int type = cursor.getInt(cursor.getColumnIndex("type"));
						// Non-friendlist rows use their type value as id, so sendFacebookUpdate
						// can match them against the privacy type constants. Real friendlists use
						// their row id, which ends up in the groupIds list.
						if (type != DB.Facebook.FriendLists.TYPE_FRIENDLIST) {
							group.id = cursor.getString(cursor.getColumnIndex("type"));
						} else {
							group.id = cursor.getString(cursor.getColumnIndex("_id"));
						}
						group.title = cursor.getString(cursor.getColumnIndex("name"));
						group.isChecked = false;
						groups.add(group);
						cursor.moveToNext();
					}
					model.groups = groups;
				}
				cursor.close();

				break;
		}
	}

	/**
	 * builds the account string for display
	 * 
	 * @param model
	 * @return
	 */
	private String buildAccountName(AccountModel model) {
		// Account types other than Twitter, Facebook and Facebook page get an empty string.
		StringBuilder builder = new StringBuilder();
		switch (model.type) {
			case DB.Accounts.TYPE_TWITTER:
				builder.append("@").append(model.name);
				break;
			case DB.Accounts.TYPE_FACEBOOK:
			case DB.Accounts.TYPE_FACEBOOK_PAGE:
				builder.append(model.name).append("\n").append(getString(R.string.facebook_service));
				break;
		}
		return builder.toString();
	}

	/**
	 * Returns true if the account is protected or if it has a private fb friendlist
	 * 
	 * @param model
	 *            the account
	 * @return false otherwise
	 */
	public static boolean getAccountPrivacy(AccountModel model) {
		boolean isPrivate = false;
		Cursor cursor;
		int i;
		switch (model.type) {
			// check if the account is protected
			case 0:
				// Type 0 looks up the author row for the account's Twitter id and reports private
				// when its protected column is 1; no row means not private.
				cursor = DbProvider.contentResolver.query(DB.Twitter.Authors.URI, new String[] { "protected" },
						"authors._id = ? ", new String[] { AccountManager.getTwitterID(model.id)+"" }, null);
				if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("protected")) == 1) {
					isPrivate = true;
				}
				cursor.close();
				break;
			// check if the account has a checked fb friendlist
			default:
				// Other types are private when any group is checked; groups built by initGroups
				// start unchecked.
				if (model.hasGroups()) {
					for (i = 0; i < model.groups.size(); i++) {
						if (model.groups.get(i).isChecked) {
							isPrivate = true;
							break;
						}
					}
				}
		}
		return isPrivate;
	}

	private boolean isAccountCurrent(AccountModel model) {
		return currAccount.getId().equals(model.id);
	}

	private void drawAccountArrow() {
		this.titlebarArrow.setImageResource(R.drawable.ic_title_account_arrow);
	}

	private void drawConflict() {
		this.titlebarArrow.setImageResource(R.drawable.composer_title_layers);
	}

	public static void clearAccountSelectorArrays() {
		// These are static, so clearing affects later instances too. While checked is null,
		// SendTask posts to the current account through sendSingle; loadAccounts fills the arrays
		// again when it queries the accounts.
		checked = null;
		accounts = null;
		accountIds = null;
		accountTypes = null;
	}

	/**
	 * updates the id of the account that's used when uploading stuff and also the text for the
	 * selected account(s) and max char count
	 */
	private void updateAccountSelectorUI() {
		// Reads the checked flags to set the title text, send label, upload account, character
		// limit and titlebar icon, then refreshes the counter.
		boolean limited = false;
		int checkedCount = 0;
		for (int i = 0; i < checked.length; i++) {
			if (checked[i] == true) {
				checkedCount++;
				int type = accountTypes[i];
				if (type == DB.Accounts.TYPE_TWITTER) {
					limited = true;
				}
			}
		}

		// Example: checked [true, false, true] with types [Twitter, Facebook, Facebook] gives a
		// count of 2, the multi-selection title and "Send (2)".
		if (checkedCount > 1) {
			this.screenName.setText(getString(R.string.compose_multi_selected));
			this.sendButton.setText(getString(R.string.button_send) + " (" + checkedCount + ")");

			// Media upload needs a Twitter account. The default account is used if it is Twitter;
			// otherwise the first checked Twitter account is used. When no checked account is
			// Twitter, it stays the default.
			this.uploadAccountId = AccountManager.getDefaultAccountId();
			int serviceType = AccountManager.getAccount(this.uploadAccountId).getServiceType();
			if (serviceType != DB.Accounts.TYPE_TWITTER) {
				for (int i = 0; i < accountIds.length; i++) {
					if ((checked[i] == true)
							&& (accountTypes[i] == DB.Accounts.TYPE_TWITTER)) {
						this.uploadAccountId = accountIds[i];
						break;
					}
				}
			}

			// Any checked Twitter account sets the 140 limit for the whole post; otherwise the
			// larger default applies.
			if (limited) {
				setMessagetCharLimit(DB.Accounts.TYPE_TWITTER);
			} else {
				setMessagetCharLimit(4);
			}

			if(isConflict) {
				drawConflict();
			} else {
				drawAccountArrow();
			}

		} else {
			// With a single checked account, its name, the plain Send label and its limit are
			// used, and a Twitter account also becomes the upload account. With none checked,
			// title, label and limit are left as they were.
			for (int i = 0; i < checked.length; i++) {
				if (checked[i] == true) {
					if (accountTypes[i] == DB.Accounts.TYPE_TWITTER) {
						this.uploadAccountId = accountIds[i];
					}
					this.screenName.setText(accounts[i]);
					this.sendButton.setText(getString(R.string.button_send));
					setMessagetCharLimit(accountTypes[i]);
				}
			}
			drawAccountArrow();
		}

		setMessageHighlight();
	}

	/**
	 * Only TYPE_TWITTER gets the 140 limit and a visible counter. Every other value gets
	 * DEFAULT_MAX_CHARS, with the counter invisible but still taking its space.
	 */
	private void setMessagetCharLimit(int serviceType) {
		if (serviceType == DB.Accounts.TYPE_TWITTER) {
			MAX_CHARS = TWITTER_MAX_CHARS;
			this.charsLeftText.setVisibility(View.VISIBLE);
		} else {
			MAX_CHARS = DEFAULT_MAX_CHARS;
			this.charsLeftText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * messageEmpty becomes the inverse of the button state, not of the text length.
	 */
	private void enableSend(boolean sendEnabled) {
		sendButton.setEnabled(sendEnabled);
		this.messageEmpty = !sendEnabled;
	}

	/**
	 * Saves or clears the draft, restores an account switched by a widget or shortcut, and
	 * detaches every task and the location updater so they stop calling into this instance.
	 */
	@Override
	protected void onDestroy() {
		printLogInfo(TAG, "onDestroy");

		if ((messageText != null) && (messageText.getText() != null)) {
			// A normal post with text is kept as the draft; anything else clears the draft unless
			// the screen is rotating. showUpdate empties the text after a successful send, so a
			// sent message is not kept.
			if ((postType == TYPE_NORMAL) && (messageText.length() > 0)) {
				Utils.setDraft(messageText.getText().toString(), false);
			}
			else if (!this.aboutToFlipScreen) {
				Utils.clearDraft();
			}
		}

		String myAction = intent.getAction();

		if (myAction != null) {
			// A widget or launcher shortcut launch switched the current account, so it is switched
			// back here.
			if (myAction.startsWith("widget_") || myAction.startsWith("shortcut_")) {
				AccountManager.setCurrentAccount(this.getApplicationContext(), this.prevAccount);
			}
		}

		// Detached tasks keep running. A rotated instance reattaches them from the Holder;
		// otherwise their results are dropped by the null reference checks.
		if (attachGeoTask != null) {
			attachGeoTask.detach();
		}
		if (sendTask != null) {
			sendTask.detach();
		}
		if (shortUrlTasks != null) {
			for (ShortUrlTask task : shortUrlTasks) {
				task.detach();
			}
		}
		if (locationUpdater != null) {
			this.locationUpdater.detach();
		}
		if ((progress != null) && progress.isShowing()) {
			dismissDialog(PROGRESS);
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back restores a caller-switched account and, while shortening, shows the cancel prompt;
		// super still handles the key afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (intent.hasExtra(EXTRAS_ACCOUNT_ID)) {
				AccountManager.setCurrentAccount(this.getApplicationContext(), this.prevAccount);
			}
			if (shorteningInProgress) {
				showCancelShorteningDialog(R.string.cancel_shortening_title,
						R.string.cancel_shortening_text_cancel, null);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reloads the services, attachment counts and counter, so changes made in Settings or the
	 * attachments screen, both started from here, show up on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		printLogInfo(TAG, "onResume()");
		loadResources();
		this.loadSharedPrefs();
		this.setupAttachmentsUi();
		setMessageHighlight();
	}

	/**
	 * Managed dialogs, built once per id. OK or cancel on the DM and send-error dialogs also
	 * dismisses a showing progress dialog, and their retry buttons call send again.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog errorDialog;
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		switch (id) {
			case YOUTUBE_CREDENTIALS:
				alertDialog.setTitle(R.string.compose_upload_error_title_video).setMessage(
						R.string.compose_upload_error_text_youtube_settings);
				alertDialog.setPositiveButton(R.string.button_settings,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent iSettings = new Intent(Composer.this, Settings.class);
								startActivity(iSettings);
							}
						});
				alertDialog.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				errorDialog = alertDialog.create();
				break;

			case ENABLE_GEOTAGGING:
				alertDialog.setTitle(R.string.geotagging_dialog_title).setMessage(
						R.string.geotagging_dialog_message);
				alertDialog.setPositiveButton(R.string.button_continue,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The geotagging prompt opens the account's location settings page
								// in a browser.
								Uri uri = Uri.parse("https://twitter.com/account/settings/geo");
								Intent iBrowser = new Intent(Intent.ACTION_VIEW, uri);
								iBrowser.putExtra("com.android.browser.application_id", Composer.this
												.getPackageName());
								startActivity(iBrowser);
							}
						});
				alertDialog.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				errorDialog = alertDialog.create();
				break;

			case ERROR_CONNECTION:
				alertDialog.setTitle(R.string.error_title).setMessage(R.string.error_connection);
				alertDialog.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				errorDialog = alertDialog.create();
				break;

			case ERROR_UNSUPPORTED:
				alertDialog.setTitle(R.string.error_title).setMessage(
						R.string.compose_error_text_unsupported);
				alertDialog.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				errorDialog = alertDialog.create();
				break;

			case GENERAL_ERROR:
				alertDialog.setTitle(R.string.compose_error_title_dm).setMessage(
						R.string.compose_error_text_unsupported);
				alertDialog.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (progress != null && progress.isShowing()) {
									dismissDialog(PROGRESS);
								}
								dialog.cancel();
							}
						});
				errorDialog = alertDialog.create();
				break;

			case ERROR_EMPTY_DM:
				alertDialog.setTitle(R.string.compose_error_title_dm).setMessage(
						R.string.compose_error_text_dm_not_empty);
				alertDialog.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (progress != null && progress.isShowing()) {
									dismissDialog(PROGRESS);
								}
								dialog.cancel();
							}
						});
				errorDialog = alertDialog.create();
				break;

			case ERROR_NOT_FOLLOW_DM:
				alertDialog.setTitle(R.string.compose_error_title_dm).setMessage(
						R.string.compose_error_text_dm_not_follow);
				alertDialog.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (progress != null && progress.isShowing()) {
									dismissDialog(PROGRESS);
								}
								dialog.cancel();
							}
						});
				errorDialog = alertDialog.create();
				break;

			case ERROR_DM_NOT_EXISTS:
				alertDialog.setTitle(R.string.compose_error_title_dm).setMessage(
						R.string.compose_error_text_dm_not_exists);
				alertDialog.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (progress != null && progress.isShowing()) {
									dismissDialog(PROGRESS);
								}
								dialog.cancel();
							}
						});
				errorDialog = alertDialog.create();
				break;

			case ERROR_DM:
				alertDialog.setTitle(R.string.compose_error_title_dm).setMessage(
						R.string.compose_error_text_general);
				alertDialog.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (progress != null && progress.isShowing()) {
									dismissDialog(PROGRESS);
								}
								dialog.cancel();
							}
						});
				errorDialog = alertDialog.create();
				break;
			case ERROR_SENDING_TWEET:
				alertDialog.setTitle(R.string.compose_error_title).setMessage(
						R.string.compose_error_text);
				alertDialog.setPositiveButton(R.string.button_retry,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								send();
							}
						});
				alertDialog.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (progress != null && progress.isShowing()) {
									dismissDialog(PROGRESS);
								}
								dialog.cancel();
							}
						});
				errorDialog = alertDialog.create();
				break;
			case ERROR_UPLOAD_MEDIA_PROXY:
				alertDialog
						.setTitle(R.string.compose_upload_error_title)
						.setMessage(
								R.string.compose_upload_proxy_error_text);

				alertDialog.setPositiveButton(R.string.button_retry,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								send();
							}
						});
				alertDialog.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (progress != null && progress.isShowing()) {
									dismissDialog(PROGRESS);
								}
								dialog.cancel();
							}
						});
				errorDialog = alertDialog.create();
				break;
			case ERROR_UPLOAD_MEDIA:
				alertDialog.setTitle(R.string.compose_upload_error_title).setMessage(
						R.string.compose_upload_error_text);

				alertDialog.setPositiveButton(R.string.button_retry,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								send();
							}
						});
				alertDialog.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (progress != null && progress.isShowing()) {
									dismissDialog(PROGRESS);
								}
								dialog.cancel();
							}
						});
				errorDialog = alertDialog.create();
				break;

			case CLEAR_TEXT:
				alertDialog.setTitle(R.string.compose_clear_text_title).setMessage(
						R.string.compose_clear_text_message);
				alertDialog.setPositiveButton(R.string.button_clear,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								messageText.setText("");
							}
						});
				alertDialog.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				errorDialog = alertDialog.create();
				break;
			// The progress dialog is stored in progress, so SendTask can change its message and
			// other code can check isShowing.
			case PROGRESS:
				ProgressDialog upDialog = new ProgressDialog(Composer.this);
				upDialog.setMessage(getString(R.string.compose_progress_message));
				upDialog.setCancelable(true);
				upDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// interrupt the sending task

						printLogInfo(TAG, "Cancel pressed in dialog!!!!");

						// Cancelling stops and detaches the send task, so its result is ignored,
						// and enables Send again.
						if (sendTask != null) {
							sendTask.cancel(true);
							sendTask.detach();
							printLogInfo(TAG, "Stopped sending task!!!!");
						}

						enableSend(true);
						dialog.dismiss();
					}
				});
				upDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Consumes only the search key; other keys, including back, pass through
						// to the dialog.
						return keyCode == KeyEvent.KEYCODE_SEARCH;
					}
				});

				progress = upDialog;
				errorDialog = progress;
				break;
			// Asks before sending an over-limit tweet through the long-post service. The checkbox
			// stores the preference that loadSharedPrefs reads into useTwitLonger.
			case TWITLONGER:
				LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
				View layout = inflater.inflate(R.layout.tweetlonger_popup,
						(ViewGroup) findViewById(R.id.twitlonger_popup_layout));
				final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.use_twitlonger);

				// 10dp converted to pixels and rounded: at density 1.5, 10 * 1.5 + 0.5 = 15.5,
				// cast to 15 extra pixels of left padding.
				float scale = getResources().getDisplayMetrics().density;
				checkBox.setPadding(checkBox.getPaddingLeft() + (int) (10.0f * scale + 0.5f),
						checkBox.getPaddingTop(), checkBox.getPaddingRight(),
						checkBox.getPaddingBottom());

				alertDialog.setTitle(R.string.composer_twitlonger_dialog_title);
				alertDialog.setView(layout);
				alertDialog.setPositiveButton(R.string.button_send,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (checkBox.isChecked()) {
									Composer.this.sharedPrefs.edit().putBoolean(
											Composer.this.getString(R.string.twitlonger_key), true)
											.commit();
								}
								performSend();
							}
						});
				alertDialog.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				errorDialog = alertDialog.create();
				break;
			// Shown by send when attachments would go with a DM or to a protected Twitter account;
			// Send goes ahead anyway.
			case PRIVACY_WARNING:
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
				alertDialog.setTitle(R.string.composer_privacy_warning_title);
				alertDialog.setMessage(R.string.composer_privacy_warning_message);
				alertDialog.setPositiveButton(R.string.button_send,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								performSend();
							}
						});
				alertDialog.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				errorDialog = alertDialog.create();
				break;
			// Unknown ids produce no dialog.
			default:
				errorDialog = null;
				break;
		}
		return errorDialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.options_composer, menu);
		return true;
	}

	/**
	 * disable menu items depending on different states: conf mode, empty etc
	 */
	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		// Clear needs text. Send follows messageEmpty, which is the inverse of the send button
		// state.
		menu.findItem(R.id.opt_clear).setEnabled(messageText.length() > 0);
		menu.findItem(R.id.opt_send).setEnabled(!this.messageEmpty);
		return super.onPrepareOptionsMenu(menu);
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {

			case R.id.opt_add_photo:
				pickMedia();
				break;

			case R.id.opt_add_location:
				// The attach option is offered only when no location is held and no lookup is
				// running.
				pickLocationType(currentLocation == null && loadingLocation.getVisibility() == View.GONE);
				break;

			case R.id.opt_short_urls:
				shortUrls();
				break;

			case R.id.opt_clear:
				clearText(true);
				break;
			case R.id.opt_send:
				if (shorteningInProgress) {
					showCancelShorteningDialog(R.string.cancel_shortening_title,
							R.string.cancel_shortening_text_send, messageBefore);
				} else {
					send();
				}
				break;
		}
		return true;
	}

	/**
	 * Returning false keeps the search UI from opening over the composer.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Budget = MAX_CHARS - text - photos * (photo service length + photoLen + 1) - videos * (video
	 * service length + videoLen + 1). Example: 140 with 100 characters of text and one photo, a
	 * 10-character service string and photoLen 6 gives 140 - 100 - 17 = 23. The +1 matches the
	 * space SendTask puts before each appended link.
	 */
	private void updateCharsLeft() {
		this.charsLeft = (MAX_CHARS
				- this.messageText.getText().length()
				- (photoCount * (this.photoService.length() + this.photoLen + 1)) - (videoCount * (this.videoService
				.length() + this.videoLen + 1)));
		// Clears the icon that setMessageHighlight may have set for the long-post case.
		this.charsLeftText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		this.charsLeftText.setText(Integer.toString(this.charsLeft));
	}

	/**
	 * Loads service choices and flags from the default preferences. photoLen and videoLen come
	 * from the char-count array entry at the same index as the chosen service, and keep their
	 * previous values when no entry matches.
	 */
	private void loadSharedPrefs() {
		String defaultPhotoService = this.photoServices[1];
		String defaultVideoService = this.videoServices[0];
		String defaultShortUrlService = this.shortServices[0];

		this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		this.photoService = this.sharedPrefs.getString(
				this.getString(R.string.photo_service_key), defaultPhotoService);
		// A stored photo service with this name prefix is replaced by the default and written
		// back.
		if (this.photoService.startsWith("Lockerz")) {
			// replace Lockerz with the default service, if selected
			this.photoService = defaultPhotoService;
			SharedPreferences.Editor editor = this.sharedPrefs.edit();
			editor.putString(this.getString(R.string.photo_service_key), defaultPhotoService);
			ApiLevel9.commitEdits(editor);
		}
		this.videoService = this.sharedPrefs.getString(
				this.getString(R.string.video_service_key), defaultVideoService);
		this.shortService = this.sharedPrefs.getString(
				this.getString(R.string.shorturl_service_key), defaultShortUrlService);

		Resources res = this.getResources();
		int[] photoLengths = res.getIntArray(R.array.photo_char_count);
		int[] videoLengths = res.getIntArray(R.array.video_char_count);

		for (int i = 0; i < this.photoServices.length; i++) {
			if (this.photoService.equals(this.photoServices[i])) {
				this.photoLen = photoLengths[i];
				break;
			}
		}
		for (int i = 0; i < this.videoServices.length; i++) {
			if (this.videoService.equals(this.videoServices[i])) {
				this.videoLen = videoLengths[i];
				break;
			}
		}
		// The service string plus "shorten" forms the API URL that ShortUrlTask uses for services
		// other than the two hosts it handles separately.
		this.shortServiceUrl = this.shortService + SHORT_API_SUFIX;
		this.useTwitLonger = this.sharedPrefs.getBoolean(this.getString(R.string.twitlonger_key),
				false);
	}

	/**
	 * Shared confirm dialog for shortening. The negative button stops waiting for the shortener
	 * and acts according to the message id; the positive one only closes the dialog, so shortening
	 * carries on.
	 */
	private void showCancelShorteningDialog(int titleId, int messageId, final String before) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Composer.this).setTitle(
				titleId);
		alertDialogBuilder.setMessage(messageId);
		final String button;
		// The negative label follows the message: delete, clear or cancel.
		if (messageId == R.string.cancel_shortening_text_delete) {
			button = getString(R.string.button_delete);
		} else if (messageId == R.string.cancel_upload_text_delete_all) {
			button = getString(R.string.button_clear);
		} else {
			button = getString(R.string.button_cancel);
		}
		alertDialogBuilder.setNegativeButton(button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Composer.this.shorteningInProgress = false;
				Composer.this.shortDialogShown = false;
				Composer.this.hideLoading(Composer.this.icShortUrl, Composer.this.loadingShortUrl);
				// Cancel finishes the activity, delete-all clears the text, and any other message
				// puts back before, the text with the long URLs.
				if (messageId == R.string.cancel_shortening_text_cancel) {
					Composer.this.doFinish();
				} else if (messageId == R.string.cancel_upload_text_delete_all) {
					Composer.this.clearText(false);
				} else if (messageId == R.string.cancel_shortening_text_delete) {
					// Emptying urls makes afterShortUrls skip the substitution when the
					// still-running task finishes.
					urls.clear();
					shortUrlPos.clear();
					messageText.setText(before);
				} else {
					urls.clear();
					shortUrlPos.clear();
					messageText.setText(before);
				}
			}
		});
		alertDialogBuilder.setPositiveButton(R.string.button_continue,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Composer.this.shortDialogShown = false;
						dialog.cancel();
					}
				});
		// Set before show, so the watcher sees it as soon as the dialog appears.
		this.shortDialogShown = true;
		alertDialogBuilder.show();
	}

	protected void clearText(boolean withDialog) {
		// With a dialog, clearing waits for the CLEAR_TEXT confirmation.
		if (withDialog) {
			showDialog(CLEAR_TEXT);
		} else {
			this.messageText.setText("");
		}
	}

	/**
	 * Uploads one file to the chosen media service and returns the link the service manager stored
	 * in MiscStreamManager.mediaUrl, or null. It is called from SendTask's background thread.
	 */
	private String sendMedia(String filePath, String service, String messageToPost) {

		try {
			// Reset first, so a failed upload or an unknown service returns null instead of the
			// previous file's link.
			MiscStreamManager.mediaUrl = null;

			Resources res = getResources();
			String[] photoServices = res.getStringArray(R.array.photo_values);
			String[] videoServices = res.getStringArray(R.array.video_values);

			// Services are matched by position in the resource arrays: photo entries 0 to 2 and
			// video entries 1 and 2 have uploaders. Any other value is only logged and returns
			// null.
			if (service.equalsIgnoreCase(photoServices[0])) {
				// yfrog photos
				TwitterServiceManager.getInstance().uploadMediaXAuthYfrog(
						this.uploadAccountId, filePath);
			} else if(service.equalsIgnoreCase(photoServices[1])) {
				// twitpic photos
				TwitterServiceManager.getInstance().uploadMediaXAuthTwitPic(
						this.uploadAccountId, filePath);
			} else if(service.equalsIgnoreCase(photoServices[2])) {
				// mobypicture photos
				TwitterServiceManager.getInstance().uploadMediaXAuthMobyPicture(
						this.uploadAccountId, filePath, messageToPost);
			}
			else if(service.equalsIgnoreCase(videoServices[1])) {
				// twitvid videos
				TwitterServiceManager.getInstance().uploadMediaXAuthTwitvid(
						this.uploadAccountId, filePath, messageToPost);
			} else if(service.equalsIgnoreCase(videoServices[2])) {
				// youtube
				String user = Utils.loadStringPrefs(this.getApplicationContext(), this
						.getString(R.string.youtube_user_key));
				String pasw = Utils.loadStringPrefs(this.getApplicationContext(), this
						.getString(R.string.youtube_pasw_key));
				// Without stored credentials nothing is uploaded. The dialog is posted with
				// runOnUiThread because this code runs in the background.
				if ((user != null) && (pasw != null) && !TextUtils.isEmpty(user) && !TextUtils.isEmpty(pasw)) {
					MiscServiceManager.getInstance().uploadYoutube(user, pasw, yt_source, filePath,
							messageToPost, this.uploadAccountId);
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							showDialog(YOUTUBE_CREDENTIALS);
						}
					});
				}
			} else {
				printLogInfo(TAG, "other media service?");
			}
		} catch (Exception e) {
			printLogInfo(TAG, e.getMessage());
		}

		return MiscStreamManager.mediaUrl;
	}

	/**
	 * Posts a photo with the message as caption to one Facebook account. If the owner id lookup
	 * fails, ownerId stays null and the post is still attempted.
	 */
	private static void postFacebookPhoto(String accountId, String caption,
			String filePath) throws ConnectionException {
		FacebookServiceManager serviceManager = FacebookServiceManager.getInstance();

		String ownerId = null;
		try {
			ownerId = AccountManager.getFacebookID(accountId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		printLogInfo(TAG, "posting photo:"+filePath);

		serviceManager.postPhoto(accountId, caption, ownerId, filePath);
	}

	/**
	 * Posts the photo to each checked Facebook or Facebook page account, using the static id and
	 * type arrays at the same index. The first ConnectionException stops the loop and reaches the
	 * caller.
	 */
	private static void postFacebookPhoto(boolean[] whichOnes, String caption,
			String filePath) throws ConnectionException {
		FacebookServiceManager serviceManager = FacebookServiceManager.getInstance();

		for (int i = 0; i < whichOnes.length; i++) {
			if (
					(whichOnes[i] == true) &&
					((accountTypes[i] == DB.Accounts.TYPE_FACEBOOK) ||
							(accountTypes[i] == DB.Accounts.TYPE_FACEBOOK_PAGE))) {
				String ownerId = null;
				try {
					ownerId = AccountManager.getFacebookID(accountIds[i]);
				} catch (Exception e) {
					e.printStackTrace();
				}

				printLogInfo(TAG, "posting photo:"+filePath);

				serviceManager.postPhoto(accountIds[i], caption, ownerId,
						filePath);
			}
		}
	}

	/**
	 * checks if the item is selected in the account selector
	 * 
	 * @param serviceType
	 * @return
	 */
	private static boolean postingTo(int serviceType) {
		// Static helper over the shared arrays: returns true if any checked account has the given
		// type. checked must be non-null.
		for (int i = 0; i < checked.length; i++) {
			if (checked[i] == true && accountTypes[i] == serviceType) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks run before posting, in order. An over-limit message without the long-post preference
	 * asks via TWITLONGER. Attachments going with a DM or to a protected Twitter account ask via
	 * PRIVACY_WARNING. Otherwise the message is sent at once.
	 */
	private void send() {
		if ((this.charsLeft < 0) && (!this.useTwitLonger)) {
			showDialog(TWITLONGER);
		} else if ((this.photoCount > 0 || this.videoCount > 0) && (this.postType == TYPE_DM || isPostingToProtectedTwitter())) {
			showDialog(PRIVACY_WARNING);
		} else {
			performSend();
		}
	}

	/**
	 * True when any checked account of type 0 was marked private by getAccountPrivacy.
	 */
	private boolean isPostingToProtectedTwitter() {
		boolean result = false;
		int len = accountList.size();
		for(int i=0; i<len; i++) {
			AccountModel account = accountList.get(i);
			if ((account.type == 0 || account.type == 0)
					&& account.isChecked
					&& account.isPrivate) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Disables Send until the task finishes or fails. The text, location and services are passed
	 * in, so the background work does not read the views.
	 */
	private void performSend() {
		enableSend(false);
		this.sendTask = new SendTask(this);
		this.sendTask.execute(this.messageText.getText().toString(), this.currentLocation,
				this.photoService, this.videoService);
	}

	/**
	 * sends tweets/updates to multiple accounts back to back using default
	 * sendSingle function
	 * 
	 * @throws JSONException
	 * 
	 */
	private void sendMultiple(boolean[] whichOnes, String[] Ids, String message,
			Location location, String inReplyToId, String nativeMedia)
			throws ConnectionException, JSONException {
		// Each account that posts successfully is unchecked. If one throws, the loop stops, and a
		// retry posts only to the accounts still checked.
		for (int i = 0; i < whichOnes.length; i++) {
			if (whichOnes[i] == true) {
				sendSingle(Ids[i], message, location, inReplyToId, nativeMedia);
				checked[i] = false;
			}
		}
	}

	/**
	 * generic sendSingle method, based on account type sends using different
	 * methods
	 * 
	 * @param accountId
	 * @param message
	 * @param location
	 * @param inReplyToId
	 * @throws JSONException
	 */
	private void sendSingle(String accountId, String message, Location location,
			String inReplyToId, String nativeMedia) throws ConnectionException, JSONException {
		// Chooses the posting path by the account's service type, then sets the refresh preference
		// flag; an exception from the post skips the flag.
		Account account = AccountManager.getAccount(accountId);

		switch (account.getServiceType()) {
			case DB.Accounts.TYPE_TWITTER:
				sendTweet(accountId, message, location, inReplyToId, nativeMedia);
				break;
			case DB.Accounts.TYPE_FACEBOOK:
				sendFacebookUpdate(accountId, message, inReplyToId);
				break;
			case DB.Accounts.TYPE_FACEBOOK_PAGE:
				// The page update passes accountId as the page id argument.
				sendFacebookPageUpdate(accountId, message, accountId);
				break;
			default:
				printLogInfo(TAG, "Wrong account type!!!");
				break;
		}

		sharedPrefs.edit().putBoolean(getString(R.string.refresh_service_key), true).commit();
	}

	/**
	 * Sends a twitter update using twitter or twitlonger
	 * 
	 * @param accountId twitter account id
	 * @param message message to post
	 * @param location location to attach or null
	 * @param inReplyToId the id of the tweet if this is a reply
	 * @param nativeMedia if not null attach a photo using native twitter service
	 */
	private void sendTweet(String accountId, String message, Location location, String inReplyToId, String nativeMedia) throws ConnectionException {
		// Over the limit, the full text goes to the long-post service, which returns a short tweet
		// and a message id. The short tweet is posted, its id is linked back to that message, and
		// the stored tweet row gets the full text.
		if (this.charsLeft < 0) {
			Object[] data = MiscServiceManager.getInstance().postTwitlonger(accountId, message,
			        inReplyToId);

			if (data != null && data.length > 0) {
				String shortTweet = (String) data[0];
				String messageId = (String) data[1];

				printLogInfo(TAG, shortTweet);

				Object[] tweetData;
				if (currentLocation == null) {
					tweetData = TwitterServiceManager.getInstance().updateStatus(accountId,
							shortTweet, inReplyToId, true, nativeMedia);
				} else {
					tweetData = TwitterServiceManager.getInstance().updateStatus(accountId,
							shortTweet, inReplyToId, currentLocation.getLatitude(),
							currentLocation.getLongitude(), true, nativeMedia);
				}

				// updateStatus returns the new tweet id as a Long in element 0.
				String tweetId = Long.toString((Long) tweetData[0]);

				MiscServiceManager.getInstance().setMessageIdTwitlonger(accountId, messageId, tweetId);

				// The local row is found by my_tweet_id, so it shows the full message text.
				ContentValues values = new ContentValues();
				values.put("message", message);
				int rows = DbProvider.contentResolver.update(DB.Twitter.Tweets.URI, values, "my_tweet_id = ?",
				        new String[] { tweetId });
				DbProvider.contentResolver.notifyChange(DB.Attachments.URI, null, false);
				printLogInfo("TWEET","update rows:"+rows);
			} else {
				throw new ConnectionException(ConnectionException.TYPE_CONNECTION, -1,
						"No data from parsing the response from Twitlonger");
			}
		} else {
			// Within the limit, the message is posted as it is, with coordinates when a location
			// was passed.
			if (location == null) {
				TwitterServiceManager.getInstance().updateStatus(accountId, message, inReplyToId, false, nativeMedia);
			} else {
				TwitterServiceManager.getInstance().updateStatus(accountId, message, inReplyToId, currentLocation.getLatitude(), currentLocation.getLongitude(), false, nativeMedia);
			}
		}
	}

	/**
	 * Posts a status to a Facebook account. The first URL in the message becomes the attached
	 * link, and the privacy value is built from the account's checked groups.
	 */
	private void sendFacebookUpdate(String accountId, String message, String inReplyTo)
			throws ConnectionException, JSONException {
		FacebookServiceManager fbManager = FacebookServiceManager.getInstance();
		String attachedLink = null;

		// Get the link
		Matcher matcher = URL_PATTERN.matcher(message);
		if (matcher.find()) {
			attachedLink = matcher.group(0);
		}

		// compute the privacy
		String privacy = DB.Facebook.FriendLists.FACEBOOK_PRIVACY[
				DB.Facebook.FriendLists.TYPE_EVERYONE];
		ArrayList<String> groupIds = new ArrayList<String>();
		ArrayList<GroupModel> groups;
		int groupIdsSize = 0;
		// Finds the model by id. Special group ids pick a fixed privacy, and any other checked
		// group is added as a friendlist and sets the friendlist privacy. With several groups
		// checked, the last one processed decides the privacy.
		for (int i = 0; i < accountList.size(); i++) {
			if (accountList.get(i).id.equals(accountId)) {
				// check if there are groups
				groups = accountList.get(i).groups;
				if (groups != null) {
					int size = groups.size();
					groupIds = new ArrayList<String>();
					GroupModel group;
					for (int j = 0; j < size; j++) {
						group = groups.get(j);
						if (group.isChecked) {
							if (group.id.equalsIgnoreCase(
									String.valueOf(DB.Facebook.FriendLists.TYPE_ALL_FRIENDS))) {
								privacy = DB.Facebook.FriendLists.FACEBOOK_PRIVACY[
										DB.Facebook.FriendLists.TYPE_ALL_FRIENDS];
							} else if (group.id.equalsIgnoreCase(
									String.valueOf(DB.Facebook.FriendLists.TYPE_FRIENDS_OF_FRIENDS))) {
								privacy = DB.Facebook.FriendLists.FACEBOOK_PRIVACY[
										DB.Facebook.FriendLists.TYPE_FRIENDS_OF_FRIENDS];
							} else if (group.id.equalsIgnoreCase(
									String.valueOf(DB.Facebook.FriendLists.TYPE_NETWORK_AND_FRIENDS))) {
								privacy = DB.Facebook.FriendLists.FACEBOOK_PRIVACY[
										DB.Facebook.FriendLists.TYPE_NETWORK_AND_FRIENDS];
							} else {
								groupIds.add(group.id);
								privacy = DB.Facebook.FriendLists.FACEBOOK_PRIVACY[
										DB.Facebook.FriendLists.TYPE_FRIENDLIST];
							}
						}
					}
				}
				break;
			}
		}

		// post the update
		groupIdsSize = groupIds.size();
		// Friendlist ids are passed as an array only when at least one was chosen; otherwise null
		// is passed.
		if (groupIdsSize > 0) {
			try {
				// A null inReplyTo posts to the account's own Facebook id. Errors here are logged
				// and reported as a failed send.
				fbManager.updateStatus(accountId, message,
						(inReplyTo == null) ? AccountManager.getFacebookID(accountId) : inReplyTo,
						attachedLink, privacy,
						groupIds.toArray(new String[groupIdsSize]));
			} catch (Exception e) {
				e.printStackTrace();
				throw new ConnectionException(e);
			}
		} else {
			try {
				fbManager.updateStatus(accountId, message,
						(inReplyTo == null) ? AccountManager.getFacebookID(accountId) : inReplyTo,
						attachedLink, privacy, null);
			} catch (Exception e) {
				e.printStackTrace();
				throw new ConnectionException(e);
			}
		}
	}

	/**
	 * Posts to the page as the account's Facebook id; any failure is rethrown as
	 * ConnectionException.
	 */
	private void sendFacebookPageUpdate(String accountId, String message, String pageId)
			throws ConnectionException, JSONException {
		FacebookServiceManager fbManager = FacebookServiceManager.getInstance();

		try {
			fbManager.updatePageStatus(accountId, message, AccountManager.getFacebookID(accountId));
		} catch (Exception e) {
			e.printStackTrace();
			throw new ConnectionException(e);
		}
	}

	/**
	 * Handles both the account selector result and media results; cancelled results are ignored.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		printLogInfo(TAG, "Result code:" + resultCode);
		if (resultCode != RESULT_CANCELED) {
			if (requestCode == REQUEST_CODE_ACCOUNT_SELECT) {
				isConflict = data.getBooleanExtra("privacyConflict", false);
				Serializable result = data.getSerializableExtra("accounts");
				// The selector returns either a full list or a single model, whose groups are
				// copied onto the first entry of the current list.
				if (result instanceof ArrayList) {
					// multiple accounts were selected
					accountList = (ArrayList<AccountModel>) data.getSerializableExtra("accounts");
				} else if (result instanceof AccountModel) {
					// a single account was selected, returning extra groups
					AccountModel model = accountList.get(0);
					AccountModel returnedModel = (AccountModel) result;
					model.groups = returnedModel.groups;
				}
				
				// Copies each model's isChecked into the static checked array at the index with
				// the same id. updateAccountSelectorUI then refreshes the title, limit and upload
				// account.
				for(int i=0; i<accountList.size(); i++) {
					AccountModel m = accountList.get(i);
					for(int j=0; j<accountIds.length; j++) {
						if (accountIds[j].equals(m.id)) {
							checked[j] = m.isChecked;
							break;
						}
					}
				}

				updateAccountSelectorUI();
			} else {
				// Picked or captured media that come back with a data Uri are inserted from the
				// Uri; type -1 is passed for any other request code.
				Uri uri = null;
				if (data != null) {
					uri = data.getData();
				} else {
					printLogInfo(TAG, "Activity result: data intent null!!");
				}

				String picturePath = null;
				String pictureName = null;
				long pictureSize = -1;
				long pictureId = -1;

				int type;

				if (data != null && uri != null) {

					if ((requestCode == REQUEST_CODE_GALLERY)
							|| (requestCode == REQUEST_CODE_CAMERA)) {
						type = DB.Attachments.TYPE_PHOTO;
					} else if ((requestCode == REQUEST_CODE_VIDEO_CAMERA) ||
							(requestCode == REQUEST_CODE_VIDEO_GALLERY)) {
						type = DB.Attachments.TYPE_VIDEO;
					} else {
						type = -1;
					}

					insertToDBfromUri(uri, type);

				} else {
					// A camera result without a Uri is read from the temp folder file named in
					// pickMedia, but only when external storage is mounted.
					if ((requestCode == REQUEST_CODE_CAMERA) ||
							(requestCode == REQUEST_CODE_VIDEO_CAMERA)) {

						String state = Environment.getExternalStorageState();
						if (!Environment.MEDIA_MOUNTED.equals(state)) {
							Toast.makeText(this, "Error accessing SDCARD!", Toast.LENGTH_SHORT).show();
						} else {
							if (cameraFullName == null) {
								printLogInfo(TAG, "Invalid camera filename");
							} else {
								picturePath = Utils.getTempFolder() + "//" + cameraFullName;
								pictureName = cameraFullName;

								File pictureFile = new File(picturePath);

								if (pictureFile != null && pictureFile.exists()) {
									pictureSize = pictureFile.length();

									if (requestCode == REQUEST_CODE_CAMERA) {

										// Photos are inserted with the EXIF rotation angle, and
										// the path Utils returns is added to the system gallery;
										// failures there are only logged.
										String processedPic = Utils.insertToDB(this, picturePath,
												pictureName, pictureSize, pictureId,
												DB.Attachments.TYPE_PHOTO,
												ExifUtils.newInstance(this).getRotationAngle(
														picturePath));

										String galleryUrl;
										try {
											galleryUrl = MediaStore.Images.Media.insertImage(
													getContentResolver(), processedPic, null, null);
											printLogInfo(TAG, "galleryUrl:" + galleryUrl);
										} catch (Throwable t) {
											printLogInfo(TAG, t.getMessage());
										}

									} else {
										Utils
												.insertToDB(this, picturePath, pictureName,
														pictureSize, pictureId,
														DB.Attachments.TYPE_VIDEO, 0);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads path, title, size, id and, for photos, orientation from the Uri's first row, then
	 * inserts an attachment row. Photos without a path and files in the private data directory are
	 * skipped.
	 */
	private void insertToDBfromUri(Uri uri, int type) {

		String[] PROJ = null;
		if (type == DB.Attachments.TYPE_PHOTO) {
			PROJ = new String[] { MediaColumns.DATA, MediaColumns.TITLE, MediaColumns.SIZE,
					ImageColumns._ID, ImageColumns.ORIENTATION, MediaColumns.DISPLAY_NAME };
		} else {
			PROJ = new String[] { MediaColumns.DATA, MediaColumns.TITLE, MediaColumns.SIZE,
					ImageColumns._ID };
		}

		Cursor cursor = this.getContentResolver().query(uri, PROJ, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {

			// Columns are read by position, so indexes 0 to 4 must follow the order of PROJ.
			String picturePath = cursor.getString(0);
			String pictureName = cursor.getString(1);
			long pictureSize = cursor.getLong(2);
			long pictureId = cursor.getLong(3);
			int rotateAngle = 0;
			if (type == DB.Attachments.TYPE_PHOTO) {
				rotateAngle = cursor.getInt(4);
			}

			printLogInfo(TAG, "uri:" + uri);

			// no local copy of the image
			if (picturePath == null && type == DB.Attachments.TYPE_PHOTO) {
				printLogInfo(TAG, "Picture not stored locally!");
			} else if (isPrivateDataPath(picturePath)) {
				printLogInfo(TAG, "File is not accessible: " + picturePath);
			} else {
				printLogInfo(TAG, "orientation:" + rotateAngle);
				printLogInfo(TAG, "inserting pic:" + picturePath);
				Utils.insertToDB(this, picturePath, pictureName, pictureSize, pictureId, type,
						rotateAngle);
			}

		} else {
			printLogInfo(TAG, "Error accessing gallery");
		}

		if (cursor != null && (cursor.isClosed() == false)) {
			cursor.close();
		}
	}

	/**
	 * Find all the urls except for short urls, start a new ShortUrlTask to
	 * make them short and then replace them in the composer
	 */
	private void shortUrls() {

		// replace each url with a place holder

		this.messageBefore = messageText.getText().toString();
		this.shortUrlPlaceHolder = this.shortService.replace(API_URL_SUFIX, "") + URL_PLACEHOLDER_SUFIX;
		Matcher matcher = URL_PATTERN.matcher(messageBefore);

		// URLs that already contain one of these shortener names are left alone. Each entry is
		// lowercased, but the matched URL is not.
		String[] SHORT_URLS = this.getResources().getStringArray(R.array.shorturl_entries);

		// populate the urls array and the shortUrlPos
		this.urls.clear();
		this.shortUrlPos.clear();
		while (matcher.find()) {
			boolean foundShort = false;
			for (String shortUrl : SHORT_URLS) {
				if (matcher.group(0).indexOf(shortUrl.toLowerCase()) != -1) {
					foundShort = true;
				}
			}
			if (!foundShort)
				urls.add(matcher.group(0));
		}

		this.urlsArray = new String[urls.size()];

		// cycle through each array item and check if is has an http:// prefix, if not --> add it
		int i = 0;
		for (String currentUrl : urls) {
			String lowers = currentUrl.toLowerCase();
			if ((lowers.indexOf(HTTP_PREFIX) == -1) && (lowers.indexOf(HTTPS_PREFIX) == -1)) {
				// this url doesn't have the prefix, add it
				urlsArray[i] = HTTP_PREFIX + currentUrl;
				i++;
			} else {
				urlsArray[i] = currentUrl;
				i++;
			}

			// Each offset is taken from the current text, after the earlier replacements, and only
			// the first occurrence is replaced. Pattern.quote stops dots and other URL characters
			// from acting as regex syntax.
			String temp = messageText.getText().toString();
			this.shortUrlPos.add(temp.indexOf(currentUrl));

			String pat = Pattern.quote(currentUrl);
			messageText.setText(temp.replaceFirst(pat, shortUrlPlaceHolder));
		}

		// The task starts only when at least one URL needs shortening; the task set keeps it for
		// reattachment.
		if (urlsArray.length > 0) {
			this.messageAfter = messageText.getText().toString();
			this.shortUrlTasks.add((ShortUrlTask) new ShortUrlTask(this,
					AFTER_SHORT_TYPE_ADDRESS, urlsArray).execute());
		}
	}

	/**
	 * Applies a finished shortening. A map link's short URL is passed on to be appended as a link.
	 * For message URLs, each placeholder is replaced in order by its short URL, or by the long one
	 * when there is no result.
	 */
	private void afterShortUrls(int type, String[] url) {

		String currentShortUrl;
		String oldText;

		switch (type) {
			case AFTER_SHORT_TYPE_GEOTAG:
				currentShortUrl = MiscStreamManager.shortUrls.get(url[0]);
				showGeoLocation(currentShortUrl, TYPE_LINK);
				break;
			case AFTER_SHORT_TYPE_ADDRESS:
				if ((MiscStreamManager.shortUrls != null) && (urls.size() > 0)) {

					// If the cancel prompt is still open, edits made meanwhile are dropped by
					// going back to messageAfter.
					if (this.shortDialogShown && this.messageAfter != null) {
						this.messageText.setText(messageAfter);
					}
					oldText = messageText.getText().toString();

					for (int i = 0; i < urlsArray.length; i++) {
						currentShortUrl = MiscStreamManager.shortUrls.get(urlsArray[i]);
						String pat = Pattern.quote(shortUrlPlaceHolder);

						// replaceFirst treats $ and backslash in the replacement as group syntax;
						// an IndexOutOfBoundsException from that falls back to the long URL.
						if ((currentShortUrl != null) && !currentShortUrl.equals("ERROR_LINK")) {
							try {
								oldText = oldText
										.replaceFirst(pat, MiscStreamManager.shortUrls.get(urlsArray[i]));
							} catch (IndexOutOfBoundsException e) {
								// fallback is to just display the long url
								printLogInfo(TAG, "Error replacing url placehoders: " + e.getMessage());
								oldText = oldText.replaceFirst(pat, urlsArray[i]);
							}
						} else {
							oldText = oldText.replaceFirst(pat, urlsArray[i]);
						}
					}
					messageText.setText(oldText);
					this.messageBefore = null;
					MiscStreamManager.shortUrls.clear();
				}
				break;
		}
	}

	/**
	 * Stops the spinner, hides the geotag row for geotag requests, and offers retry, which repeats
	 * getLocation with the same type.
	 */
	private void showLocationError(int type) {
		hideLoading(this.icLocation, this.loadingLocation);
		if (type == TYPE_GEOTAG) {
			hideGeotag();
		}

		AlertDialog.Builder errorDialogBuilder =
				new AlertDialog.Builder(this)
						.setTitle(R.string.location_error_title)
						.setMessage(R.string.location_error_text);
		errorDialogBuilder.setPositiveButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		final int locationType = type;
		errorDialogBuilder.setNegativeButton(R.string.button_retry,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						getLocation(locationType);
					}
				});
		// Skipped when the activity has no window.
		if (getWindow() != null) {
			errorDialogBuilder.show();
		}
	}

	/**
	 * Tags the updater with the request type, so the callbacks know what the location is for.
	 */
	private void getLocation(final int type) {
		printLogInfo(TAG, "--CALLED GET LOCATION-- with type " + type);
		if (type == TYPE_GEOTAG) {
			showGeotagLoading();
		}
		showLoading(this.icLocation, this.loadingLocation);
        locationUpdater.setTag(type);
		this.locationUpdater.updateLocation();
	}

	private void pickLocationType(boolean showAttach) {
		final boolean showAttachCpy = showAttach;
		CharSequence[] items = {
				showAttach ? getString(R.string.list_location_attach_geotag) : getString(R.string.list_location_remove_geotag),
				getString(R.string.list_location_link),
				getString(R.string.list_location_address)
		};
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.list_location_title));
		dialog.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.CLICK, "ATTACH_GEO");
				// Item 0 attaches or removes the geotag; items 1 and 2 equal TYPE_LINK and
				// TYPE_ADDRESS.
				if (which == 0) {
					if (showAttachCpy) {
						attachGeotag();
					} else {
						removeGeotag();
					}
				} else {
					getLocation(which);
				}
			}
		});
		dialog.show();
	}

	/**
	 * With currentLocation null, SendTask posts without coordinates.
	 */
	private void removeGeotag() {
		hideGeotag();
		this.currentLocation = null;
		this.locationUpdater.removeUpdates();
        hideLoading(this.icLocation, this.loadingLocation);
		Toast.makeText(this, getString(R.string.toast_remove_geotag), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Offers five sources: camera photo, gallery photo, camera video, gallery video or the
	 * attachments screen. The first four come back through onActivityResult.
	 */
	private void pickMedia() {
		CharSequence[] items = {
				getString(R.string.list_media_source_take),
				getString(R.string.list_media_source_gallery),
				getString(R.string.list_media_source_take_video),
				getString(R.string.list_media_source_gallery_video),
				getString(R.string.list_media_source_attachments)
		};
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(
				getString(R.string.list_media_source_title));
		dialog.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.CLICK, "TAKE_PICTURE");
						Intent iCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// create a temp file name
						SimpleDateFormat formatter = new SimpleDateFormat("'-'yyMMdd'_'HHmmss");
						// The name is "camera" plus a -yyMMdd_HHmmss timestamp and .jpg. It has to
						// stay in cameraFullName because onActivityResult rebuilds the path from
						// it when no Uri comes back.
						cameraFullName = CAMERA_FILENAME + formatter.format(new Date()) + ".jpg";

						// create a temp directory
						File tempFolder = Utils.getTempFolder();
						// No temp folder means nowhere to write the capture, so the unsupported
						// dialog is shown.
						if (tempFolder != null) {
							Uri filenameUri = Uri.fromFile(new File(tempFolder, cameraFullName));
							printLogInfo(TAG, "file name:" + filenameUri);
							iCamera.putExtra(MediaStore.EXTRA_OUTPUT, filenameUri);
							try {
								startActivityForResult(iCamera, REQUEST_CODE_CAMERA);
							} catch (Exception e) {
								Toast.makeText(Composer.this,
										getString(R.string.compose_error_text_unsupported), Toast.LENGTH_LONG)
										.show();
							}
						} else {
							showDialog(ERROR_UNSUPPORTED);
						}
						break;
					case 1:
						Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.CLICK, "GALLERY");
						Intent iGallery = new Intent(Intent.ACTION_PICK);
						iGallery.setType("image/*");
						startActivityForResult(iGallery, REQUEST_CODE_GALLERY);
						break;
					case 2:
						Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.CLICK, "TAKE_VIDEO");
						Intent iVideoCamera = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
						try {
							startActivityForResult(iVideoCamera, REQUEST_CODE_VIDEO_CAMERA);
						} catch (Exception e) {
							Toast.makeText(Composer.this,
									getString(R.string.compose_error_text_unsupported), Toast.LENGTH_LONG)
									.show();
						}
						break;
					case 3:
						Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.CLICK, "VIDEO_GALLERY");
						Intent iVideoGallery = new Intent(Intent.ACTION_PICK);
						iVideoGallery.setType("video/*");
						startActivityForResult(iVideoGallery, REQUEST_CODE_VIDEO_GALLERY);
						break;
					case 4:
						// start attachments manager
						Intent iAttaches = new Intent(Composer.this, AttachmentsActivity.class);
						startActivity(iAttaches);
						break;
				}
			}
		});
		dialog.show();
	}

	/**
	 * Only one geotag check runs at a time; attachGeoTask is reset in its onPostExecute once a
	 * result arrives for an attached activity.
	 */
	private void attachGeotag() {
		if (attachGeoTask == null) {
			printLogInfo(TAG, "CREATE ATTACH GEO TASK!");
			attachGeoTask = (AttachGeotagTask) new AttachGeotagTask(this).execute();
		}
	}
	
	/**
	 * Closes the progress dialog if there is one, then finishes. Emptying the text first makes
	 * onDestroy clear the draft instead of saving the sent message.
	 */
	private void showUpdate() {
		try {
			dismissDialog(PROGRESS);
		} catch (Exception e) {
			printLogInfo(TAG, "no such dialog - progress");
		}
		messageText.setText("");
		doFinish();
	}

	/**
	 * A null address reports an error. For TYPE_GEOTAG, the address fills the geotag label, and a
	 * blank one becomes the unknown-place text. For other types, it is appended to the end of the
	 * message.
	 */
	private void showGeoLocation(String address, int type) {
		if (address != null) {
			if (type == TYPE_GEOTAG) {
				hideGeotagLoading();
				if (TextUtils.isEmpty(address.trim())) {
					address = getString(R.string.search_buzz_near_unknown);
				}
				tvGeoLocation.setText(address);
				Toast.makeText(this, getString(R.string.toast_attach_geotag), Toast.LENGTH_SHORT).show();
			} else {
				Editable edit = this.messageText.getText();
				edit.insert(edit.length(), address);
			}
		} else {
			showLocationError(type);
		}

	}

	/**
	 * The icon and its spinner swap places, and the spinner rotates with aniRotate.
	 */
	private void showLoading(View icon, View loading) {
		icon.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);
		loading.startAnimation(this.aniRotate);
	}

	private void hideLoading(View icon, View loading) {
		icon.setVisibility(View.VISIBLE);
		loading.setVisibility(View.GONE);
		loading.clearAnimation();
	}

	private void showGeotagLoading() {
		this.icGeoLocation.setVisibility(View.VISIBLE);
		this.icGeoLoading.setVisibility(View.VISIBLE);
		this.tvGeoLocation.setVisibility(View.INVISIBLE);
	}
	
	private void hideGeotagLoading() {
		this.icGeoLoading.setVisibility(View.GONE);
		this.tvGeoLocation.setVisibility(View.VISIBLE);
	}

	/**
	 * INVISIBLE keeps the row's space in the layout while hiding it.
	 */
	private void hideGeotag() {
		this.icGeoLocation.setVisibility(View.INVISIBLE);
		this.icGeoLoading.setVisibility(View.GONE);
		this.tvGeoLocation.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Address callbacks serve geotag and address requests; the type comes from the updater's tag.
	 */
	@Override
	public void onAddressUpdate(String address) {
		printLogInfo(TAG, "ADDRESS UPDATE OK! type=" + getLocationType() + " " + this);
		hideLoading(this.icLocation, this.loadingLocation);
		showGeoLocation(address, getLocationType());
	}

	@Override
	public void onAddressUpdateError() {
		hideLoading(this.icLocation, this.loadingLocation);
		showGeoLocation(null, getLocationType());
	}

	/**
	 * When the updater suggests the location settings, the user gets the location error dialog
	 * with retry.
	 */
	@Override
	public void onSuggestLocationSettings() {
		hideLoading(this.icLocation, this.loadingLocation);
		showLocationError(getLocationType());
	}

	/**
	 * Routes a new location by request type. TYPE_GEOTAG stores the location for the post and
	 * falls through into TYPE_ADDRESS, so both resolve an address, and the spinner shows again
	 * while that runs.
	 */
	@Override
	public void onLocationUpdate(Location location) {
		Integer type = getLocationType();
		printLogInfo(TAG, "LOCATION UPDATE OK! type=" + type + " " + this);
		hideLoading(this.icLocation, this.loadingLocation);
		String gmapsUrl = null;
		switch (type) {
			case TYPE_GEOTAG:
				showLoading(this.icLocation, this.loadingLocation);
				this.currentLocation = location;
			case TYPE_ADDRESS:
				this.locationUpdater.updateAddress(location);
				break;

			case TYPE_LINK:
				// shorten the maps link; it is appended to the message afterwards
				gmapsUrl = GOOGLE_MAPS + location.getLatitude() + ","
						+ location.getLongitude();
				// Example: latitude 45.5 and longitude -73.6 give a maps URL ending in
				// q=45.5,-73.6. It is shortened and handed to afterShortUrls as a link.
				String[] shortUrls = {gmapsUrl};
				this.shortUrlTasks.add((ShortUrlTask) new ShortUrlTask(this,
						AFTER_SHORT_TYPE_GEOTAG, shortUrls).execute());
				break;

		}
	}

	@Override
	public void onLocationUpdateError() {
		// Any failure reports through the same dialog, keyed by the tagged type.
		hideLoading(this.icLocation, this.loadingLocation);
		showLocationError(getLocationType());
	}
	
	/**
	 * Returns -1 when the updater carries no tag; onLocationUpdate then matches no case.
	 */
	private int getLocationType() {
		int i;
		Integer type = (Integer) this.locationUpdater.getTag();
		if (type == null) {
		    printLogInfo(TAG, "Error: this call for location doesn't have a type attached!");
		    i = -1;
		} else {
			i = type.intValue();
		}
		return i;
	}

	/**
	 * Restores a caller-switched account before finishing; used by cancel, the cancel-shortening
	 * dialog and a successful send.
	 */
	void doFinish() {
		if (intent.hasExtra(EXTRAS_ACCOUNT_ID)) {
			AccountManager.setCurrentAccount(this.getApplicationContext(), this.prevAccount);
		}
		finish();
	}

	// contact picker autocompletion

	private boolean mOpenBefore = false;

	/**
	 * Start and end of the token being completed
	 */
	private int mStart = 0, mEnd = 0;

	private boolean isFilter = false;

	/**
	 * Records whether the picker was open before the edit.
	 */
	private void doBeforeTextChanged(EditText editText) {
		mOpenBefore = (contactPicker.getVisibility() == View.VISIBLE);
	}

	private void doAfterTextChanged(EditText editText) {
		// Filtering is skipped only when the picker was open before the edit and is hidden now.
		if (!mOpenBefore || (contactPicker.getVisibility() == View.VISIBLE)) {
			performFiltering(editText);
		}
	}

	private void performFiltering(EditText editText) {
		final CharSequence text = editText.getText();

		ContactPickerAdapter myAdapter = (ContactPickerAdapter) pickerGallery.getAdapter();
		Filter myFilter = myAdapter.getFilter();

		// Find where the cursor is
		final int cursor = editText.getSelectionEnd();

		if (cursor > 0) {

			int activeTokenStart = findTokenStart(text, cursor);
			// If this is not the case, ignore the cursor location
			// and leave things alone.
			if ((activeTokenStart >= 0) && ((cursor - activeTokenStart) >= 1)) {
				// show the contact picker
				isFilter = true;
				// Example: "hi @bo" with the cursor at 6: the token starts at 4, the filter gets
				// "bo", mStart is 4 and mEnd is 6.
				myFilter.filter(text.subSequence(activeTokenStart, cursor));
				mStart = activeTokenStart;
				mEnd = cursor;
				contactPicker.setVisibility(View.VISIBLE);
			} else if (isFilter) {
				isFilter = false;
				contactPicker.setVisibility(View.GONE);
				myFilter.filter(null);
				myAdapter.notifyDataSetInvalidated();
			}
		} else if (isFilter) {
			isFilter = false;
			contactPicker.setVisibility(View.GONE);
			myFilter.filter(null);
			myAdapter.notifyDataSetInvalidated();
		}
	}

	// returns the start of an @mention ending at the cursor, or -1
	private int findTokenStart(CharSequence text, int cursor) {
		// Walks back over letters, digits and underscores from the cursor, then requires an '@'
		// right before them and no letter or digit before that. "hi @bob" at 7 returns 4;
		// "mail@bob" returns -1 because 'l' comes before '@'. cursor must be at least 1.
		int i = cursor;
		char c;

		// Search backward -- stop at first non token char
		c = text.charAt(i - 1);
		while ((i > 0) && ((c == '_') || Character.isLetterOrDigit(c))) {
			i--;
			if (i > 0) {
				c = text.charAt(i - 1);
			}
		}
		if ((i > 0) && (c == '@')) {
			if (i > 1 && Character.isLetterOrDigit(text.charAt(i - 2))) {
				i = -1;
			}
		} else {
			i = -1;
		}
		return i;
	}

	/**
	 * Uploads attachments and posts the message off the UI thread. attach and detach swap the
	 * activity reference, so a rotation rebinds the task and a destroyed activity gets no
	 * callbacks.
	 */
	private static class SendTask extends LoadingTask<Object, Integer, Void> {
		private WeakReference<Composer> mActivityRef;
		ShowError showError;

		public SendTask(Composer activity) {
			//Keep only a weak reference to the activity
			mActivityRef = new WeakReference<Composer>(activity);
		}

		public void attach(Composer activity) {
			mActivityRef = new WeakReference<Composer>(activity);
		}

		public void detach() {
			mActivityRef = null;
		}

		@Override
		protected void onPreExecute() {
			if (mActivityRef != null) {
				final Composer activity = mActivityRef.get();
				activity.showDialog(PROGRESS);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (mActivityRef != null) {
				final Composer activity = mActivityRef.get();
				if (activity != null) {
					// values[0] is a string resource id, such as the attachment-step message.
					activity.progress.setMessage(activity.getString(values[0]));
				}
			}
		}

		/**
		 * Step 1 uploads or posts the attachments; step 2 appends their links and posts to the
		 * checked accounts. Errors are stored in showError for onPostExecute rather than shown
		 * from the background thread.
		 */
		@Override
		protected Void doInBackground(Object... params) {
			StringBuilder messageToPost = new StringBuilder((String) params[0]);
			Location crtLocation = (Location) params[1];
			String photoService = (String) params[2];
			String videoService = (String) params[3];
			String imagePathForNative = null;

			// Selects rows whose url is null or non-empty; rows with an empty-string url are left
			// out.
			Cursor cursor = DbProvider.contentResolver.query(DB.Attachments.URI, new String[] {
					"path", "type", "url" },
					"url<> ? OR url IS NULL",
					new String[] { "" }, null);

			if (mActivityRef != null) {
				final Composer activity = mActivityRef.get();
				if (activity != null) {
					// Upload media
					if ((cursor != null) && cursor.moveToFirst()) {
						publishProgress(R.string.compose_progress_message_attachments);
						printLogInfo(TAG, "[Sending step 1: uploading attachments]");
						// Facebook photos are posted directly, with the message as caption, to
						// each checked Facebook account. Facebook videos are uploaded through the
						// video service only when no Twitter account is checked; otherwise the
						// Twitter pass below uploads them.
						if (postingTo(DB.Accounts.TYPE_FACEBOOK)
								|| postingTo(DB.Accounts.TYPE_FACEBOOK_PAGE)) {
							cursor.moveToFirst();
							while (!cursor.isAfterLast()) {
								if (cursor.getLong(cursor.getColumnIndex("type"))
										== DB.Attachments.TYPE_PHOTO) {
									// photo
									try {
										// checked is null after the arrays were cleared, so the
										// photo goes to the current account only.
										if (checked != null) {
											postFacebookPhoto(checked, messageToPost.toString(),
													cursor.getString(cursor.getColumnIndex("path")));
										} else {
											postFacebookPhoto(
													AccountManager.getCurrentAccountId(),
													messageToPost.toString(),
													cursor.getString(cursor.getColumnIndex("path")));
										}
									} catch (ConnectionException e) {
										printLogInfo(TAG, "error posting photo in FB:"
												+ cursor.getString(cursor.getColumnIndex("path")));
										// A failed photo post stops the whole send with the upload
										// error dialog.
										this.showError = activity.new ShowError();
										this.showError.type = ERROR_UPLOAD_MEDIA;
										cursor.close();
										return null;
									}
								} else {
									postingFBVideos = true;
									// video: uploaded here only when not posting to twitter
									if (!postingTo(DB.Accounts.TYPE_TWITTER)) {
										activity.sendMedia(
												cursor.getString(cursor.getColumnIndex("path")),
												videoService, messageToPost.toString());
									}
								}
								cursor.moveToNext();
							}
							// With no videos, the photo posts already carried the message, so
							// Facebook accounts are unchecked and sendMultiple skips them.
							if (!Composer.postingFBVideos) {
								// uncheck all Facebook accounts if there were no videos
								for (int i=0; i<checked.length; i++) {
									if (Composer.accountTypes[i] == DB.Accounts.TYPE_FACEBOOK
											|| Composer.accountTypes[i]
													== DB.Accounts.TYPE_FACEBOOK_PAGE) {
										Composer.checked[i] = false;
									}
								}
								// signal refresh service
								activity.sharedPrefs.edit().putBoolean(activity.getString(R.string.refresh_service_key), true).commit();
							}
						}

						// In the Twitter pass, each photo goes to the photo service and each video
						// to the video service.
						if (postingTo(DB.Accounts.TYPE_TWITTER)) {
							cursor.moveToFirst();
							while (!cursor.isAfterLast()) {
								if (cursor.getLong(cursor.getColumnIndex("type"))
										== DB.Attachments.TYPE_PHOTO) {
									activity.sendMedia(
											cursor.getString(cursor.getColumnIndex("path")),
											photoService, messageToPost.toString());
									// no media url: attach the picture natively
									if (MiscStreamManager.mediaUrl == null) {
										// A null link means the service stored none, so this photo
										// is attached natively and the pass stops.
										imagePathForNative = cursor.getString(cursor
												.getColumnIndex("path"));
										break;
									}
								} else { // video
									activity.sendMedia(
											cursor.getString(cursor.getColumnIndex("path")),
											videoService, messageToPost.toString());
								}
								cursor.moveToNext();
							}
						}
					}

					if ((cursor != null) && (cursor.isClosed() == false)) {
						cursor.close();
					}

					// append the links of the uploaded media to the message
					if (imagePathForNative == null
							&& (postingTo(DB.Accounts.TYPE_TWITTER) || postingFBVideos)) {
						// All attachment rows are read again after the uploads. Each stored url is
						// appended with a leading space: "hello" with two links becomes "hello u1
						// u2".
						cursor = DbProvider.contentResolver.query(DB.Attachments.URI, new String[] {
								"url", "type" }, null, null, null);

						if (cursor != null && cursor.moveToFirst()) {
							String linkToMedia;
							while (!cursor.isAfterLast()) {
								linkToMedia = cursor.getString(cursor.getColumnIndex("url"));
								if (!TextUtils.isEmpty(linkToMedia)) {
									messageToPost.append(' ');
									messageToPost.append(linkToMedia);
								} else {
									// An empty url is an error, except for a photo when Facebook
									// videos are being posted, since those photos went straight to
									// Facebook.
									if (cursor.getInt(cursor.getColumnIndex("type"))
											!= DB.Attachments.TYPE_PHOTO
											|| !postingFBVideos) {
										this.showError = activity.new ShowError();

										// A specific mediaUrlError value chooses the proxy variant
										// of the upload error.
										if (MiscStreamManager.mediaUrlError == 1001) {
											this.showError.type = ERROR_UPLOAD_MEDIA_PROXY;
										}
										else {
											this.showError.type = ERROR_UPLOAD_MEDIA;
										}

										cursor.close();
										return null;
									}
								}
								cursor.moveToNext();
							}
						}
						cursor.close();
					}

					publishProgress(R.string.compose_progress_message);
					printLogInfo(TAG, "[Sending step 2: posting message]");
					try {
						// When checked is present, every checked account gets the post through
						// sendMultiple; otherwise the current account gets it through sendSingle.
						// Replies also pass EXTRAS_IN_REPLY_ID.
						switch (activity.postType) {
							case TYPE_NORMAL:
							case TYPE_RT:
								if (checked != null) {
									activity.sendMultiple(checked, accountIds, messageToPost.toString(), crtLocation,
											null, imagePathForNative);
								} else {
									activity.sendSingle(AccountManager.getCurrentAccountId(), messageToPost
											.toString(), crtLocation, null, imagePathForNative);
								}
								break;

							case TYPE_REPLY:
								if (checked != null) {
									activity.sendMultiple(checked, accountIds, messageToPost.toString(), crtLocation,
											activity.intent.getStringExtra(EXTRAS_IN_REPLY_ID),
											imagePathForNative);
								} else {
									activity.sendSingle(AccountManager.getCurrentAccountId(), messageToPost
											.toString(), crtLocation,
											activity.intent.getStringExtra(EXTRAS_IN_REPLY_ID),
											imagePathForNative);
								}
								break;

							// DMs go from the current account to the EXTRAS_TO recipient,
							// regardless of the selector.
							case TYPE_DM:
								TwitterServiceManager.getInstance().sendDM(
										AccountManager.getCurrentAccountId(), messageToPost.toString(),
										activity.intent.getStringExtra(EXTRAS_TO));
								break;
						}
						printLogInfo(TAG, "Posting successful!:" + messageToPost.toString());
						// The static flag is reset only on success, so a retry after a failure
						// still sees it.
						Composer.postingFBVideos = false;
					} catch (ConnectionException e) {
						// Status code and body are kept for the DM error choice in ShowError.
						this.showError = activity.new ShowError();
						this.showError.statusCode = e.getStatusCode();
						this.showError.responseBody = e.getResponseBody();
					} catch (JSONException e) {
						this.showError = activity.new ShowError();
						this.showError.responseBody = "JSON exception!!!";
					}
				}
			}
			return null;
		}

		/**
		 * Nothing happens when cancelled or detached. Otherwise the error runnable or showUpdate
		 * runs, then the progress dialog is dismissed and sendTask cleared.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (!isCancelled() && (mActivityRef != null)) {
				final Composer activity = mActivityRef.get();
				if (activity != null) {
					if (showError != null) {
						printLogInfo(TAG, "Posting unsuccessful!" + this.showError.statusCode
								+ " - " + showError.responseBody);
						activity.runOnUiThread(showError);
					} else {
						activity.showUpdate();
					}
					activity.dismissDialog(PROGRESS);
					activity.sendTask = null;
				}
			}
		}
	}

	/**
	 * Shows the matching error dialog on the UI thread after a failed send, and enables Send again
	 * so the user can retry.
	 */
	private class ShowError implements Runnable {
		public int statusCode;
		public String responseBody;
		public int type;

		public void run() {
			if ((progress != null) && progress.isShowing()) {
				dismissDialog(PROGRESS);
			}
			enableSend(true);

			// Upload errors use their own dialogs, with retry.
			if ((type == ERROR_UPLOAD_MEDIA) ||
					(type == ERROR_UPLOAD_MEDIA_PROXY)) {
				showDialog(type);
			} else {
				if (Composer.this.postType == TYPE_DM) {

					// For DMs, an account whose rest api lacks the 1.1 Twitter endpoint gets a
					// general error. Otherwise the status picks the message: 403 with the
					// blank-message text, any other 403, 404, or anything else.
					String restApi = AccountManager.getCurrentAccount().getRestApi();
					if ((restApi != null) && (restApi.indexOf("api.twitter.com/1.1") == -1)) {
						showDialog(GENERAL_ERROR);
					} else if (statusCode == 403) {
						if (responseBody.indexOf("Your message cannot be blank") >= 0) {
							showDialog(ERROR_EMPTY_DM);
						} else {
							showDialog(ERROR_NOT_FOLLOW_DM);
						}
					} else if (statusCode == 404) {
						showDialog(ERROR_DM_NOT_EXISTS);
					} else {
						showDialog(ERROR_DM);
					}

				} else {
					showDialog(ERROR_SENDING_TWEET);
				}
			}
		}
	}

	/**
	 * Checks in the background whether the first checked Twitter account has geotagging enabled.
	 * It then either starts a geotag location request or asks the user to enable geotagging.
	 */
	private static class AttachGeotagTask extends
			LoadingTask<Void, Void, Boolean> {
		private WeakReference<Composer> mActivityRef;
		ConnectionException exc;
		boolean typeTwitter = false;

		public AttachGeotagTask(Composer activity) {
			// Keep only a weak reference to the activity
			mActivityRef = new WeakReference<Composer>(activity);
		}

		public void attach(Composer activity) {
			mActivityRef = new WeakReference<Composer>(activity);
		}

		public void detach() {
			mActivityRef = null;
		}

		@Override
		protected void onPreExecute() {
			if (mActivityRef != null) {
				final Composer activity = mActivityRef.get();
				// Shows the location spinner while the check runs.
				activity.showLoading(activity.icLocation, activity.loadingLocation);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {

				// Only the first checked Twitter account is checked; the answer is read from the
				// static TwitterStreamManager.geoTagging after verifyGeotagging. If no Twitter
				// account is checked, the result is null.
				for (int i = 0; i < accountIds.length; i++) {
					if ((checked[i] == true)
							&& (accountTypes[i] == DB.Accounts.TYPE_TWITTER)) {
						this.typeTwitter = true;
						TwitterServiceManager.getInstance().verifyGeotagging(accountIds[i]);
						return TwitterStreamManager.geoTagging;
					}
				}
				return null;
			} catch (ConnectionException e) {
				exc = e;
				return null;
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled() && (mActivityRef != null)) {
				final Composer activity = mActivityRef.get();
				if ((activity != null) && (result != null)) {
					activity.hideLoading(activity.icLocation, activity.loadingLocation);
					// True starts a TYPE_GEOTAG location request. False, for a Twitter account,
					// opens the dialog that links to the account's geotag settings.
					if ((result != null) && (result == true)) {
						activity.getLocation(TYPE_GEOTAG);
					} else {
						if (typeTwitter) {
							activity.showDialog(ENABLE_GEOTAGGING);
						} else if (exc != null) {
							activity.hideGeotag();
							activity.showDialog(ERROR_CONNECTION);
						}
						else {
							activity.hideGeotag();
							activity.showDialog(ERROR_UNSUPPORTED);
						}
					}
					activity.attachGeoTask = null;
				}
			}
		}
	}

	/**
	 * Synchronized set created in onCreate. Tasks are added by shortUrls and onLocationUpdate,
	 * remove themselves when done, and pass through the Holder on rotation.
	 */
	private Set<ShortUrlTask> shortUrlTasks;

	/**
	 * Tell afterShortUrls whether the result is a map link or URLs taken from the message.
	 */
	private final static int AFTER_SHORT_TYPE_GEOTAG = 0;
	private final static int AFTER_SHORT_TYPE_ADDRESS = 1;

	/**
	 * Shortens a list of URLs in the background. Results go into the shared
	 * MiscStreamManager.shortUrls map, keyed by the URL as passed, where afterShortUrls reads
	 * them.
	 */
	private static class ShortUrlTask extends
			LoadingTask<Void, Void, Void> {
		private WeakReference<Composer> mActivityRef;
		private final int urlType;
		private final String[] urlsToShort;
		private final String shortenService;
		private final String shortenServiceUrl;
		private final String bitlyUser;
		private final String bitlyKey;

		/**
		 * The service, API URL and bit.ly credentials are copied from the activity on the UI
		 * thread at creation, so doInBackground does not read activity fields.
		 */
		public ShortUrlTask(Composer activity, int type, String[] url) {
			// Keep only a weak reference to the activity
			mActivityRef = new WeakReference<Composer>(activity);

        	this.urlType = type;
            this.urlsToShort = url;
            this.shortenService = activity.shortService;
            this.shortenServiceUrl = activity.shortServiceUrl;
			// those parameters are only necessary for bit.ly
			if ((shortenService.indexOf("http://tinyurl.com/") == -1)
					&& (shortenService.indexOf("goo.gl") == -1)) {
				bitlyUser = Utils.loadStringPrefs(activity.getApplicationContext(), activity
						.getString(R.string.bitly_user_key));
				bitlyKey = Utils.loadStringPrefs(activity.getApplicationContext(), activity
						.getString(R.string.bitly_apikey_key));
			} else {
				// ignored
				bitlyUser = null;
				bitlyKey = null;
			}
		}

		public void attach(Composer activity) {
			mActivityRef = new WeakReference<Composer>(activity);
		}

		public void detach() {
			mActivityRef = null;
		}

		@Override
		protected void onPreExecute() {
			if (mActivityRef != null) {
				Composer activity = mActivityRef.get();
				activity.showLoading(activity.icShortUrl, activity.loadingShortUrl);
				// Set here and cleared in onPostExecute or by the cancel dialog.
				activity.shorteningInProgress = true;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Each service branch clears the shared map first, then shortens every non-empty
				// URL. The first exception ends the loop and is only logged; URLs without a result
				// get their long form back in afterShortUrls.
				if (shortenService.indexOf("http://tinyurl.com/") != -1) {
					MiscStreamManager.shortUrls.clear();
					MiscServiceManager miscManager = MiscServiceManager.getInstance();
					for (String url : this.urlsToShort) {
						if (!TextUtils.isEmpty(url)) {
							miscManager.shortUrlTiny(url);
						}
					}
				} else if (shortenService.indexOf("goo.gl") != -1) {
					MiscStreamManager.shortUrls.clear();
					MiscServiceManager miscManager = MiscServiceManager.getInstance();
					for (String url : this.urlsToShort) {
						if (!TextUtils.isEmpty(url)) {
							miscManager.shortUrlGoogle(AccountManager.getCurrentAccountId(), url);
						}
					}
				} else {
					// the other services use the bit.ly api
					MiscStreamManager.shortUrls.clear();
					MiscServiceManager miscManager = MiscServiceManager.getInstance();
					for (String url : this.urlsToShort) {
						if (!TextUtils.isEmpty(url)) {
							miscManager.shortUrlBitly(shortenServiceUrl, bitlyUser, bitlyKey,
									AccountManager.getCurrentAccountId(), url);
						}
					}
				}
			} catch (Exception e) {
				printLogInfo(TAG, "Could not short urls due to an exception: " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Utils.printLogInfo(TAG, "Done shortening urls type - " + urlType + "-");
			// The activity is updated only when it is attached and the task was not cancelled.
			if (!isCancelled() && (mActivityRef != null)) {
				Composer activity = mActivityRef.get();
				if (activity != null) {
					activity.hideLoading(activity.icShortUrl, activity.loadingShortUrl);
					activity.shorteningInProgress = false;
					// Removed before afterShortUrls runs, so the set holds only tasks still
					// running.
					activity.shortUrlTasks.remove(this);
					activity.afterShortUrls(urlType, urlsToShort);
				}
			}
		}
	}

	/**
	 * State handed from onRetainNonConfigurationInstance to restoreLastKnownConfig: the account
	 * selection, location and camera file name, plus the running tasks and updater that get
	 * reattached.
	 */
	private static class Holder {
		boolean isConflict;
		ArrayList<AccountModel> accountList;
		String[] accountIds;
		int[] accountTypes;
		CharSequence[] accounts;
		boolean[] checked;
		Handler handler;
		String cameraFullName;
		Location tweetLocation;
		LocationUpdater locationUpdater;
		SendTask sendTask;
		Set<ShortUrlTask> shortUrlTask;
		AttachGeotagTask attachGeoTask;
	}
}
