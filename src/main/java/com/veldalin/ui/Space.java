/*
 * Hosts the main tabbed screen for the current account, picking tab contents, title bar and
 * refresh behaviour from the account's service type (Facebook, aggregate, or Twitter as the
 * fallback). onCreate resolves the account from widget or shortcut extras or the stored default,
 * then builds the tabs, each one running a child activity started by an Intent. The title bar
 * buttons act on whichever child activity is showing, and the options menu is delegated to it as
 * well. Shared preferences hold one-time state: the tutorial counter, terms acceptance, rating
 * reminder timing, removed proxy accounts and pending notification counts.
 */
package com.veldalin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.data.Account;
import com.veldalin.data.DB;
import com.veldalin.ui.aggregate.AggregateProfile;
import com.veldalin.ui.aggregate.AggregateTimeline;
import com.veldalin.ui.facebook.FacebookFeed;
import com.veldalin.ui.facebook.FacebookPages;
import com.veldalin.ui.facebook.FacebookPeople;
import com.veldalin.ui.twitter.Messages;
import com.veldalin.ui.twitter.Profile;
import com.veldalin.ui.twitter.SearchSpace;
import com.veldalin.ui.twitter.Timeline;
import com.veldalin.ui.widget.WidgetService;
import com.veldalin.util.ApiLevel4;
import com.veldalin.util.ApiLevel9;
import com.veldalin.util.Utils;

public class Space extends TabActivity {

	private static final String TAG = "SPACE";

	/**
	 * Intent extra keys read in onCreate; EXTRAS_TAB selects the starting tab index and the widget
	 * key names an account to switch to.
	 */
	public static final String
		EXTRAS_WIDGET_ACCOUNT = "com.veldalin.ui.space.widget_account",
		EXTRAS_WIDGET_TWEET = "com.veldalin.ui.space.widget_tweet",
		EXTRAS_TAB = "com.veldalin.ui.space.tab";
	
	/**
	 * Values stored under the rate_me preference key; only RATE_ME_REMIND lets onCreate show the
	 * rating dialog again.
	 */
	private static final String RATE_ME_NEVER = "0";
	private static final String RATE_ME_REMIND = "1";

	/**
	 * Tab indices in the order tabs are added in onCreate; clearNotification matches them to the
	 * home, mentions and messages tabs.
	 */
	public static final int
		TAB_1 = 0,
		TAB_2 = 1,
		TAB_3 = 2,
		TAB_4 = 3;

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	public static final int
		TOS = 5,
		CHOOSE_MESSAGE_TYPE = 6,
		SEND_DM_TO_TYPE = 7;

	private TabHost tabHost;

	private TabHost.TabSpec
		tab1, tab2, tab3, tab4;

	private SharedPreferences sharedPrefs;
	/**
	 * True while the rating dialog is up; onRetainNonConfigurationInstance hands it to the
	 * recreated activity so the dialog survives a rotation.
	 */
	private boolean isShowing = false;
	private AlertDialog rateDialog;

	/**
	 * Copied from the resolved account in onCreate and read later by initUI, the refresh button
	 * and onSearchRequested.
	 */
	private int serviceType;
	
    /**
     * Set by the title tap handler to the list of the current tab, then read by the scrollUp
     * runnable.
     */
    private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Windows stuffs
		getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        Utils.enableDump(getApplicationContext());
        
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		Intent iSpace = getIntent();
		String myAction = iSpace.getAction();

		int tab = TAB_1;

		// A caller naming a tab also forces the stored default account to load, except when the
		// fourth tab is requested.
		if(iSpace.hasExtra(EXTRAS_TAB)) {

			tab = iSpace.getIntExtra(EXTRAS_TAB, TAB_1);

			if(tab != TAB_4) {
				// Load the last used account to ensure a valid account
				AccountManager.loadDefaultAccount();
			}
		}

		// The widget extra wins over the shortcut extra when both are present; the shortcut key is
		// used as spelled.
		String widgetActionAccoutId = null;
        if (iSpace.hasExtra(EXTRAS_WIDGET_ACCOUNT)) {
            widgetActionAccoutId = iSpace.getStringExtra(EXTRAS_WIDGET_ACCOUNT);
        } else if (iSpace.hasExtra("com.veldalin.ui.space.shortcut_accout")) {
            widgetActionAccoutId = iSpace.getStringExtra("com.veldalin.ui.space.shortcut_accout");
        } 

        // An unknown account id shows an alert and returns before any content view or tabs exist,
        // which leaves tabHost null.
        if (!TextUtils.isEmpty(widgetActionAccoutId)) {
            if (AccountManager.getAccount(widgetActionAccoutId) == null) {
                Shortcut.notFoundAlert(this, R.string.shortcut_title,
                        R.string.shortcut_account_not_found);
                return;
            }

            // Switching accounts also drops the current compose draft so it is not carried over to
            // the other account.
            AccountManager.setCurrentAccount(getApplicationContext(), widgetActionAccoutId);
            Utils.clearDraft();
        }

		Account crtAccount = AccountManager.getCurrentAccount();

		// Without a current account the stored default is tried; if that also fails the activity
		// closes.
		if (crtAccount == null) {
			Utils.printLogInfo(TAG, "no current account, setting to default one!");

			crtAccount = AccountManager.loadDefaultAccount();

			if (crtAccount == null) {
				Utils.printLogInfo(TAG, "Error getting the account!!!");
				finish();
				return;
			}
		}

		serviceType = crtAccount.getServiceType();

		// The content view must be set before initUI, which looks up the title bar views inside
		// it.
		setContentView(R.layout.space);

		initUI();

		tabHost = getTabHost();

		tab1 = tabHost.newTabSpec("space_tab_1");
		tab2 = tabHost.newTabSpec("space_tab_2");
		tab3 = tabHost.newTabSpec("space_tab_3");
		tab4 = tabHost.newTabSpec("space_tab_4");

		TabWidget tabWidget = getTabWidget();
		
		int txtId1, iconId1, txtId2, iconId2, txtId3, iconId3, txtId4, iconId4;
		Intent
			i1, i2, i3, i4;
			
		// Each branch fills four label ids, four icon ids and four Intents; a null Intent means
		// that tab is not created.
		switch(serviceType) {

			case DB.Accounts.TYPE_FACEBOOK:
				txtId1 = R.string.tab_facebook_newsfeed;
				iconId1 = R.drawable.ic_tab_timeline;

				txtId2 = R.string.tab_facebook_friends;
				iconId2 = R.drawable.ic_tab_groups;

				txtId3 = R.string.tab_facebook_pages;
				iconId3 = R.drawable.ic_tab_pages;

				txtId4 = R.string.tab_facebook_wall;
				iconId4 = R.drawable.ic_tab_wall;
				

				i1 = new Intent(this, FacebookFeed.class);
				// An action on the launching Intent is passed on to the child activity; otherwise
				// the child gets its default fetch action.
				i1.setAction(myAction != null ? myAction : "ui.facebook.feed.get_updates");
				i1.putExtra("ui.facebook.feed.type", DB.Facebook.Feeds.TYPE_NEWS);

				i2 = new Intent(this, FacebookPeople.class);
				i2.setAction(myAction != null ? myAction : "ui.facebook.people.get_updates");
				i2.putExtra("ui.facebook.people.type", DB.Facebook.People.TYPE_FRIEND);
		        // If the Facebook id lookup throws, the exception is only printed and the tab
		        // starts without the user id extra.
		        try {
		        	i2.putExtra("ui.facebook.people.user_id", AccountManager.getFacebookID(AccountManager.getCurrentAccount().getId()));
				} catch(Exception e) {
					e.printStackTrace();
				}

		        i3 = new Intent(this, FacebookPages.class);
		        i3.setAction(myAction != null ? myAction : "ui.facebook.pages.get_updates");
		        i3.putExtra("ui.facebook.pages.type", DB.Facebook.People.TYPE_MY_PAGE);
		        try {
		        	i3.putExtra("ui.facebook.pages.user_id", AccountManager.getFacebookID(AccountManager.getCurrentAccount().getId()));
				} catch(Exception e) {
					e.printStackTrace();
				}

		        i4 = new Intent(this, FacebookFeed.class);
				i4.setAction(myAction != null ? myAction : "ui.facebook.feed.get_updates");
				i4.putExtra("ui.facebook.feed.type", DB.Facebook.Feeds.TYPE_WALL);

				break;
				
			// Aggregate accounts get only two tabs, so the third and fourth entries stay zero and
			// null and are skipped below.
			case DB.Accounts.TYPE_AGGREGATE:
				txtId1 = R.string.tab_twitter_timeline;
				iconId1 = R.drawable.ic_tab_mixed;

				txtId2 = R.string.tab_twitter_profile;
				iconId2 = R.drawable.ic_tab_profile;

				txtId3 = 0;
				iconId3 = 0;

				txtId4 = 0;
				iconId4 = 0;

				i1 = new Intent(this, AggregateTimeline.class);
				i1.setAction(myAction != null ? myAction : "ui.aggregate.timeline.get_updates");
				i1.putExtra("ui.twitter.timeline.type", DB.Twitter.Timelines.TYPE_HOME_TIMELINE);

				// The profile tab is started with no action or extras.
				i2 = new Intent(this, AggregateProfile.class);

				i3 = null;
				i4 = null;

				break;
				
			// Twitter accounts and any other service type use the four Twitter tabs.
			default:
				txtId1 = R.string.tab_twitter_timeline;
				iconId1 = R.drawable.ic_tab_timeline;

				txtId2 = R.string.tab_twitter_mentions;
				iconId2 = R.drawable.ic_tab_replies;

				txtId3 = R.string.tab_twitter_messages;
				iconId3 = R.drawable.ic_tab_messages;

				txtId4 = R.string.tab_twitter_profile;
				iconId4 = R.drawable.ic_tab_profile;


				i1 = new Intent(this, Timeline.class);
				i1.setAction(myAction != null ? myAction : "ui.twitter.timeline.get_updates");
				i1.putExtra("ui.twitter.timeline.type", DB.Twitter.Timelines.TYPE_HOME_TIMELINE);

				i2 = new Intent(this, Timeline.class);
				i2.setAction(myAction != null ? myAction : "ui.twitter.timeline.get_updates");
				i2.putExtra("ui.twitter.timeline.type", DB.Twitter.Timelines.TYPE_MENTIONS);

				i3 = new Intent(this, Messages.class);
				i3.setAction(myAction != null ? myAction : "ui.twitter.messages.get_updates");

				i4 = new Intent(this, Profile.class);
				// The profile tab opens on the current account's own screen name.
				i4.putExtra("ui.twitter.profile.user_screen_name", AccountManager.getCurrentAccount().getName());

				break;
		}

		// Indicators are set before adding, since addTab needs a spec with both indicator and
		// content.
		tab1 = ApiLevel4.setTabIndicator(tabWidget, tab1, txtId1, iconId1);
		tab1.setContent(i1);

		if(i2 != null) {
			tab2 = ApiLevel4.setTabIndicator(tabWidget, tab2, txtId2, iconId2);
			tab2.setContent(i2);
		}

		if(i3 != null) {
			tab3 = ApiLevel4.setTabIndicator(tabWidget, tab3, txtId3, iconId3);
			tab3.setContent(i3);
		}

		if(i4 != null) {
			tab4 = ApiLevel4.setTabIndicator(tabWidget, tab4, txtId4, iconId4);
			tab4.setContent(i4);
		}

		// Tabs are added in index order, so the tab extra and TAB_ constants line up with the
		// position of each added tab.
		tabHost.addTab(tab1);

		if(i2 != null) {
			tabHost.addTab(tab2);
		}

		if(i3 != null) {
			tabHost.addTab(tab3);
		}

		if(i4 != null) {
			tabHost.addTab(tab4);
		}

		tabHost.setCurrentTab(tab);

		final View tutorial;

		// The stored counter defaults to 5, so the tutorial shows only while it is absent or 5 (5
		// + 1 = 6); writing 6 below makes the next launch compute 7 and skip it.
		switch(sharedPrefs.getInt("show_tutorial", 5) + 1) {
		    case 6 :
                tutorial = ((ViewStub) findViewById(R.id.stub))
                        .inflate();

				Animation inAni = AnimationUtils.loadAnimation(getApplicationContext(),
						R.anim.fade_in);

                // When the fade-in finishes the tutorial is hidden and the terms dialog is
                // checked.
                inAni.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {}

					public void onAnimationRepeat(Animation animation) {}

					public void onAnimationEnd(Animation animation) {
						tutorial.setVisibility(View.GONE);
						 showTOS();
					}
				});

				// Tapping the tutorial fades it out, hides it and goes on to the terms check.
				tutorial.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	v.startAnimation(
                    			AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out));
                    	v.setVisibility(View.GONE);
                        showTOS();
                    }
                });

				sharedPrefs.edit().putInt("show_tutorial", 6).commit();

				tutorial.startAnimation(inAni);
				break;
		}

		// Switching tabs may satisfy the pending notification, so clearNotification is rerun on
		// each change.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				Utils.printLogInfo(TAG, "tab changed: " + tabId);
				clearNotification();
			}
		});

		Object saved;

		// A retained Boolean comes from onRetainNonConfigurationInstance, which dismissed the
		// dialog before the restart, so it is reopened here.
		if((saved = getLastNonConfigurationInstance()) != null &&
				saved instanceof Boolean) {

			isShowing = (Boolean) saved;

			if(isShowing) {
				showRateDialog();
			}
		}
		
		// The first launch time is stored as milliseconds on the very first run; later runs
		// measure the days elapsed since then.
		String firstTimeKey = getString(R.string.first_time_key);
        String firstTime = sharedPrefs.getString(firstTimeKey, null);
        String rateMe = sharedPrefs.getString(getString(R.string.rate_me_key), RATE_ME_REMIND);
        
		Time now = new Time();
		now.setToNow();
		now.normalize(true);
		
		if (firstTime == null) { 
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString(firstTimeKey, "" + now.toMillis(true));
			editor.commit();
		} else {
			if (RATE_ME_REMIND.equals(rateMe)) {
				Time then = new Time();
				then.set(Long.parseLong(firstTime));
				then.normalize(true);
				
				// For example, a launch time two or more days ago with the reminder still set
				// shows the dialog; a launch one day later does not.
				long days = Utils.daysBetween(then, now);
				// Checking isShowing avoids opening a second dialog when one was just restored
				// above.
				if (days >= 2L && !isShowing) {
					Utils.printLogInfo(TAG, "Display rating dialog!");
					showRateDialog();
				}	
			}
		}

		// Only checked on a fresh start, not when the activity is recreated with saved state.
		if(savedInstanceState == null) {
			String removedAccountsInfo = sharedPrefs.getString("removed_proxy_accounts", null);

			// The stored text lists the removed accounts; the dialog keeps appearing until its OK
			// button clears the key.
			if(removedAccountsInfo != null) {
				showProxyDialog(removedAccountsInfo);
			}
		}
		
		// The intro screen is launched once; the flag is written before starting it so later
		// launches skip it.
		if (savedInstanceState == null && !sharedPrefs.getBoolean("retired_shown", false)) {
		    SharedPreferences.Editor edit = sharedPrefs.edit();
		    edit.putBoolean("retired_shown", true);
		    ApiLevel9.commitEdits(edit);
		    Intent iMigrate = new Intent(this, HSIntroActivity.class);
		    startActivity(iMigrate);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The terms check runs on every resume, so a user who has not agreed sees the dialog again
		// after returning.
		showTOS();
		clearNotification();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The dialog is dismissed so its window is not attached to the old instance; onCreate reads
	 * the returned flag and shows it again.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		final boolean saved = isShowing;
		dismissRateDialog();
		return saved;
	}

	/**
	 * Only Twitter accounts open the search screen; for other types false is returned, reporting
	 * the search as not handled.
	 */
	@Override
	public boolean onSearchRequested() {
		boolean handled = false;

		if(serviceType == DB.Accounts.TYPE_TWITTER) {
			handled = true;
			startActivity(new Intent(getApplication(), SearchSpace.class));
		}

		return handled;
	}

	/**
	 * Wires the title bar buttons and sets the title text; needs serviceType and the content view
	 * already set.
	 */
	private void initUI() {
		findViewById(R.id.titlebar_logo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent iAccounts = new Intent(getApplication(), Welcome.class);
                iAccounts.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                iAccounts.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                iAccounts.setAction("com.veldalin.ui.welcome.show");
                startActivity(iAccounts);
                finish();
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.titlebar_spring);
		
		tvTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.printLogInfo("CLICK", "DING DONG >>> GO TO TOP");
                
                // Only list-based tab activities can be scrolled; the tap also gives haptic
                // feedback before the stepped scroll starts.
                Activity current = getCurrentActivity();
                if (current instanceof ListActivity) {
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    listView = ((ListActivity)current).getListView();
                    scrollListUp();
                }
            }
        });
		
		findViewById(R.id.titlebar_refresh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    Utils.printLogInfo("CLICK", "DING DONG >>> REFRESH");
                
                Activity current = getCurrentActivity();
				// The refresh call is chosen by service type and then by the class of the activity
				// in the current tab; a tab matching no branch is left as is.
				switch(serviceType) {
					default:
						if(current instanceof Timeline) {
							((Timeline) current).getNew();
						} else if(current instanceof Messages) {
							((Messages) current).getNew();
						} else if(current instanceof Profile) {
							((Profile) current).getProfile();
						}

						break;

					case DB.Accounts.TYPE_FACEBOOK:
						if(current instanceof FacebookFeed) {
							((FacebookFeed) current).getNew();
						} else if(current instanceof FacebookPeople) {
							((FacebookPeople) current).getPeople();
						} else if (current instanceof FacebookPages) {
						    ((FacebookPages) current).getPages();
						}
						
						break;
						
					case DB.Accounts.TYPE_AGGREGATE:
						if(current instanceof AggregateTimeline) {
							((AggregateTimeline) current).getNew();
						} else if(current instanceof Messages) {
							((Messages) current).getNew();
						} else if(current instanceof Profile) {
							((Profile) current).getProfile();
						} else if(current instanceof FacebookFeed) {
							((FacebookFeed) current).getNew();
						} else if(current instanceof FacebookPeople) {
							((FacebookPeople) current).getPeople();
						} else if (current instanceof FacebookPages) {
	                        ((FacebookPages) current).getPages();
	                    }

						break;
				}
			}
		});

		// The composer's account selector data is reset before each compose; in the Messages tab
		// the user first chooses between a direct message and a normal tweet.
		findViewById(R.id.titlebar_compose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Composer.clearAccountSelectorArrays();
                
				Activity current = getCurrentActivity();

				if(current instanceof Messages) {
					showDialog(CHOOSE_MESSAGE_TYPE);
				} else {
					Intent iComposer = new Intent(getApplication(), Composer.class);
					startActivity(iComposer);
				}
			}
		});

		// Twitter keeps the search button and shows the account name with an @ prefix; Facebook
		// and aggregate hide search and its divider.
		switch(serviceType) {

			case DB.Accounts.TYPE_TWITTER:
				findViewById(R.id.titlebar_search).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(getApplication(), SearchSpace.class));
					}
				});
				
				tvTitle.setText("@" + AccountManager.getCurrentAccount().getName());
				break;

			case DB.Accounts.TYPE_FACEBOOK:
				findViewById(R.id.titlebar_search).setVisibility(View.GONE);
				findViewById(R.id.titlebar_search_divider).setVisibility(View.GONE);
				
				tvTitle.setText(AccountManager.getCurrentAccount().getName());
				break;
			
			case DB.Accounts.TYPE_AGGREGATE:
				findViewById(R.id.titlebar_search).setVisibility(View.GONE);
				findViewById(R.id.titlebar_search_divider).setVisibility(View.GONE);
				
				tvTitle.setText(getResources().getText(R.string.common_columns));
				break;
		}

	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		AlertDialog dialog = null;
		CharSequence[] items;

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch(id) {

			// The terms dialog cannot be cancelled; agreeing stores agree_tos and asks the widget
			// service to refresh all widgets, while declining closes the activity.
			case TOS:
				builder.setTitle(R.string.terms_service);
				builder.setCancelable(false);
				builder.setView(getLayoutInflater().inflate(R.layout.tos, null));
				builder.setIcon(android.R.drawable.ic_dialog_info);

				builder.setPositiveButton(R.string.btn_i_agree, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences sharedPrefs = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						sharedPrefs.edit().putBoolean("agree_tos", true).commit();
						dialog.cancel();
						Intent iService = new Intent("com.veldalin.ui.widget.FORCE_UPDATE_ALL");
			            iService.setClass(Space.this, WidgetService.class);
			            startService(iService);
					}
				});

				builder.setNegativeButton(R.string.btn_i_dont_agree, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

				break;
				
			// Item 0 leads on to the recipient prompt; item 1 opens the composer for a normal
			// tweet.
			case CHOOSE_MESSAGE_TYPE:
				items = new CharSequence[] {
						getString(R.string.context_title_dm),
						getString(R.string.context_title_tweet)
						};

				builder.setTitle(R.string.compose_message_dialog_title);
				
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						Intent iComposer = new Intent(getApplication(), Composer.class);

						switch(item) {
							case 0:
								dialog.dismiss();
								showDialog(SEND_DM_TO_TYPE);
								break;

							case 1:
								iComposer.putExtra("com.veldalin.ui.composer.type", Composer.TYPE_NORMAL);
								dialog.dismiss();
								startActivity(iComposer);
								break;
						}
					}
					
				});
				
				break;

			// Asks for the direct message recipient before opening the composer in DM mode.
			case SEND_DM_TO_TYPE:

				builder.setTitle(R.string.compose_dm_header);

				final EditText edit = new EditText(this);
				builder.setView(edit);

				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						Intent iComposer = new Intent(getApplication(), Composer.class);
						iComposer.putExtra("com.veldalin.ui.composer.type", Composer.TYPE_DM);
						String username = edit.getText().toString();

						// An empty entry returns the user to the message type choice instead of
						// opening the composer.
						if(TextUtils.isEmpty(username)) {
							dialog.dismiss();
							showDialog(CHOOSE_MESSAGE_TYPE);

						} else {
							// A name typed without the prefix is sent as "@name", so the composer
							// always gets the @ form.
							if(!username.startsWith("@")) {
								username = "@" + username;
							}

							// The field is cleared because the Activity reuses this same dialog
							// the next time it is shown.
							edit.setText("");
							iComposer.putExtra("com.veldalin.ui.composer.to", username);
							startActivity(iComposer);
							dialog.dismiss();
						}
					}
				});
				break;

			default:
				return dialog;
		}

		dialog = builder.create();

		return dialog;
	}
	
	/**
	 * Opens the store page for this app's package through a market URI.
	 */
	private void rateOnMarket() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
		startActivity(intent);
	}
	
	/**
	 * Storing RATE_ME_NEVER stops onCreate from ever checking the elapsed days again.
	 */
	private void dontRemindRating() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.edit().putString(getString(R.string.rate_me_key), RATE_ME_NEVER).commit();
	}
	
	/**
	 * Resetting the first launch time to now restarts the two-day wait before the next reminder.
	 */
	private void remindRating() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(getString(R.string.first_time_key), "" + System.currentTimeMillis()).commit();
		editor.putString(getString(R.string.rate_me_key), RATE_ME_REMIND).commit();
	}

	/**
	 * Shows the terms dialog until agree_tos has been stored as true.
	 */
	private void showTOS() {

		final SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		if (!sharedPrefs.getBoolean("agree_tos", false)) {
			showDialog(TOS);
		}

	}

	/**
	 * Cancels the new-items notification (id 1) once the current tab shows every kind of item
	 * counted for it, and resets the matching counters.
	 */
	private void clearNotification() {

		// tabHost stays null when onCreate returned before building tabs, yet onResume still calls
		// this.
		if (tabHost == null) {
			return;
		}

		String currentAccountId = AccountManager.getDefaultAccountId();
		SharedPreferences sharedPrefs = PreferenceManager.
			getDefaultSharedPreferences(getApplicationContext());

		String account = null;

		// An older stored long value raises ClassCastException; it is rewritten as the string "0#"
		// plus that number so later reads succeed.
		try {
			account = sharedPrefs.getString("notification_account", null);
		} catch(ClassCastException e) {
			account = "0#" + sharedPrefs.getLong("notification_account", -1L);
			sharedPrefs.edit().remove("notification_account")
				.putString("notification_account", account).commit();
		}

		// Nothing happens unless the notification belongs to the account now on screen.
		if(account != null && account.equals(AccountManager.getCurrentAccountId())) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			// When that account is not the stored default, the notification is cleared outright
			// with all counters reset.
			if(!account.equals(currentAccountId)) {
				notificationManager.cancel(1);
				sharedPrefs.edit()
					.putString("notification_account", "")
					.putInt("notification_tweets", 0)
					.putInt("notification_mentions", 0)
					.putInt("notification_dms", 0)
					.commit();

			} else {

				int notificationTweets = sharedPrefs.getInt("notification_tweets", 0);
				int notificationReplies = sharedPrefs.getInt("notification_mentions", 0);
				int notificationDMs = sharedPrefs.getInt("notification_dms", 0);

				// With all three kinds pending the notification is cleared whatever tab is
				// showing.
				if(notificationTweets > 0 && notificationReplies > 0 && notificationDMs > 0) {
					notificationManager.cancel(1);
					
					sharedPrefs.edit()
						.putString("notification_account", "")
						.putInt("notification_tweets", 0)
						.putInt("notification_mentions", 0)
						.putInt("notification_dms", 0)
						.commit();

				} else if(notificationTweets > 0 && notificationReplies > 0 && notificationDMs == 0) {

					// Tweets and mentions pending: either the home or mentions tab clears them,
					// for example tweets 3, mentions 2, dms 0 on TAB_2 cancels and zeroes both
					// counters.
					switch(tabHost.getCurrentTab()) {
						case TAB_1:
						case TAB_2:
							notificationManager.cancel(1);
							
							sharedPrefs.edit()
								.putString("notification_account", "")
								.putInt("notification_tweets", 0)
								.putInt("notification_mentions", 0)
								.commit();
					}

				} else if(notificationTweets > 0 && notificationReplies == 0 && notificationDMs > 0) {

					// Tweets and direct messages pending: the home or messages tab clears them.
					switch(tabHost.getCurrentTab()) {
						case TAB_1:
						case TAB_3:

							notificationManager.cancel(1);
							
							sharedPrefs.edit()
								.putString("notification_account", "")
								.putInt("notification_tweets", 0)
								.putInt("notification_dms", 0)
								.commit();
					}

				} else if(notificationTweets == 0 && notificationReplies > 0 && notificationDMs > 0) {

					// Mentions and direct messages pending: the mentions or messages tab clears
					// them.
					switch(tabHost.getCurrentTab()) {
						case TAB_2:
						case TAB_3:
							notificationManager.cancel(1);
							
							sharedPrefs.edit()
								.putString("notification_account", "")
								.putInt("notification_mentions", 0)
								.putInt("notification_dms", 0)
								.commit();
					}

				} else if(notificationTweets > 0 && notificationReplies == 0 && notificationDMs == 0) {

					// Each single-kind case clears only when its own tab is showing: home for
					// tweets, mentions for mentions, messages for direct messages.
					if(tabHost.getCurrentTab() == TAB_1) {
						notificationManager.cancel(1);
						
						sharedPrefs.edit()
							.putString("notification_account", "")
							.putInt("notification_tweets", 0)
							.commit();
					}

				} else if(notificationTweets == 0 && notificationReplies > 0 && notificationDMs == 0) {

					if(tabHost.getCurrentTab() == TAB_2) {
						notificationManager.cancel(1);
						
						sharedPrefs.edit()
							.putString("notification_account", "")
							.putInt("notification_mentions", 0)
							.commit();
					}
				} else if(notificationTweets == 0 && notificationReplies == 0 && notificationDMs > 0) {

					if(tabHost.getCurrentTab() == TAB_3) {
						notificationManager.cancel(1);
						
						sharedPrefs.edit()
							.putString("notification_account", "")
							.putInt("notification_dms", 0)
							.commit();
					}
				}
			}
		}
	}
	
	// Steps the list up by a quarter of the current position until the top is reached
	private final Runnable scrollUp = new Runnable() {
        // Each step moves back by a quarter of the first visible position, for example 40 to 30 to
        // 23; below 4 the shift is 0 and the list jumps straight to 0.
        public void run() {
            int first = listView.getFirstVisiblePosition();
            int shift = first >> 2;
            listView.setSelection(shift < 1 ? 0 : (first - shift)); 
            scrollListUp();
        }
    };
    
    /**
     * Steps are posted to the list's handler so each runs after the last selection is laid out;
     * the chain ends once the first visible row is 0.
     */
    private void scrollListUp() {
        if (listView.getFirstVisiblePosition() > 0) {
            listView.getHandler().post(scrollUp);
        }
    }

	/**
	 * Shows the removed proxy accounts with a fixed heading; it cannot be cancelled, so OK is the
	 * only way out.
	 */
	private void showProxyDialog(String message) {

		AlertDialog.Builder proxyDialog = new AlertDialog.Builder(this);
		proxyDialog.setCancelable(false);
		proxyDialog.setMessage(getText(R.string.removed_proxy_accounts) + "\n\n" + message);

		proxyDialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext());
				SharedPreferences.Editor editor = sharedPrefs.edit();

				// Putting a null string removes the key, so the next fresh start no longer shows
				// this dialog.
				editor.putString("removed_proxy_accounts", null);
				editor.commit();
			}
		});

		proxyDialog.show();
	}
	
	/**
	 * Builds the rating dialog from a custom layout with three buttons, each of which dismisses it
	 * after updating the reminder state.
	 */
	private void showRateDialog() {

        rateDialog = new AlertDialog.Builder(this).create();
        rateDialog.setTitle(getString(R.string.rate_me_title));
        rateDialog.setIcon(android.R.drawable.ic_dialog_info);
        rateDialog.setCancelable(false);
        
        View content = LayoutInflater.from(getApplicationContext())
        		.inflate(R.layout.rate_me_dialog, null);
        
        rateDialog.setView(content);
        
        Button rateBtn = (Button) content.findViewById(R.id.rate_button_rate);
        rateBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Rating also stops further reminders.
				rateOnMarket();
				dontRemindRating();
				dismissRateDialog();
			}
		});
        
        Button remindBtn = (Button) content.findViewById(R.id.rate_button_remind);
        remindBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                remindRating();
                dismissRateDialog();
            }
        });
       
        Button dontRate = (Button) content.findViewById(R.id.rate_button_dont_rate);
        dontRate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dontRemindRating();
				dismissRateDialog();	
			}
		});
        
        rateDialog.show();
        
        // Set after show so onRetainNonConfigurationInstance can carry the state across a restart.
        isShowing = true;
    }
	
	private void dismissRateDialog() {
        // Does nothing unless the dialog is currently on screen; otherwise clears both the
        // reference and the flag.
        if (rateDialog != null && rateDialog.isShowing()) {
            rateDialog.dismiss();
            rateDialog = null;
            isShowing = false;
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Menu creation, preparation and item handling are all delegated to the activity in the
	    // current tab, so each tab supplies its own menu.
	    return getLocalActivityManager().getCurrentActivity().onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    return getLocalActivityManager().getCurrentActivity().onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return getLocalActivityManager().getCurrentActivity().onCreateOptionsMenu(menu);
	}

}
