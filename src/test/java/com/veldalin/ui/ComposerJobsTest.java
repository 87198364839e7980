/*
 * Drives the compose screen end to end under Robolectric against the stub services in
 * Replacements. The tests sign in through Host, open an account's space, start Composer from its
 * title bar, work its views and dialogs, send, and then read what the stubs recorded. Every
 * activity the tests start goes through open, which builds it from its intent and keeps its
 * controller in controllers, so later steps can pause, resume or destroy it. result then hands a
 * child's result to its parent between a pause and a resume. Posts can only be checked after send
 * has waited for the composer to finish.
 */
package com.veldalin.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldalin.Host;
import com.veldalin.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.Replacements;
import stubs.twitter.TwitterState.DirectMessage;
import stubs.twitter.TwitterState.Tweet;

@RunWith(RobolectricTestRunner.class)
public class ComposerJobsTest {

    /**
     * The application context, used for preferences, string resources, system services and the
     * package manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by open, keyed by the activity instance it built. controllers.get on an activity
     * started any other way returns null, so the pause, resume and destroy steps work only on
     * activities opened here.
     */
    private final Map<Activity, ActivityController<? extends Activity>> controllers =
            new HashMap<Activity, ActivityController<? extends Activity>>();

    /**
     * Every test runs under the rule that Host.app() returns.
     */
    @Rule
    public final TestRule host = Host.app();

    @Before
    public void setUp() throws Exception {
        // The camera, video and shared picture steps write files to external storage, so it is
        // marked mounted before each test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void keepsDraftThenPostsTweet() throws Exception {
        // The draft must outlive its composer: the first one is cancelled and then destroyed
        // through its controller, and a new composer from the same space must show the text again.
        Activity space = openSpace();
        Composer first = compose(space);
        type(first, "Half a thought");
        first.findViewById(R.id.btn_cancel).performClick();
        // pause, stop and destroy run in that order, the same order the system uses when an
        // activity is torn down.
        controllers.get(first).pause().stop().destroy();

        Composer again = compose(space);
        assertEquals("Half a thought", text(again));
        // The typed text is appended to the restored draft, so the tweet reads "Half a thought,
        // finished".
        send(again, text(again) + ", finished");
        assertEquals("Half a thought, finished", Replacements.twitter.tweets().get(0).text);
    }

    @Test
    public void repliesToAndQuotesTweetFromTimeline() throws Exception {
        // Tab 0 of the space is the timeline list that holds the tweet the test replies to.
        ListActivity home = (ListActivity) Host.tab(openSpace(), 0);
        shown(home, "Risotto tonight.");
        // The reply menu item starts a composer, which open then builds from the space's next
        // started intent.
        contextItem(home, "Risotto tonight.", R.id.context_reply);
        Composer reply = (Composer) open(shadowOf(home).getNextStartedActivity());
        // The composer shows who it replies to.
        assertTrue(Host.texts(reply).contains("In reply to @chiara"));
        // The words are added after the text the reply composer started with. The check below only
        // fixes the start (@chiara) and the end, and allows any text between them.
        send(reply, text(reply) + "save me a plate");
        Tweet posted = Replacements.twitter.tweets().get(0);
        assertEquals(2015, posted.inReplyToStatusId);
        assertTrue(posted.text, posted.text.startsWith("@chiara") && posted.text.endsWith("#android save me a plate"));

        contextItem(home, "The city library", R.id.context_retweet);
        // The retweet item shows a dialog, and its second entry starts a composer holding an "RT
        // @citynews:" line. Sending that text unchanged makes it the tweet read back below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Composer quote = (Composer) open(shadowOf(home).getNextStartedActivity());
        send(quote, text(quote));
        assertTrue(Replacements.twitter.tweets().get(0).text.startsWith("RT @citynews: The city library opens"));
    }

    @Test
    public void sendsDirectMessageFromMessagesTab() throws Exception {
        Activity space = openSpace();
        // Tab 2 is the messages tab, where the title bar's compose button shows a dialog instead
        // of starting the composer at once.
        Host.tab(space, 2);
        space.findViewById(R.id.titlebar_compose).performClick();
        Host.idle();
        // The first entry leads to a second dialog whose view is an EditText for the recipient's
        // name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.idle();
        AlertDialog to = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(to).getView()).setText("bruno");
        to.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The recipient dialog's positive button starts the composer, addressed to @bruno.
        Composer dm = (Composer) open(shadowOf(space).getNextStartedActivity());
        assertTrue(Host.texts(dm).contains("Direct message to @bruno"));
        send(dm, "See you at eight");
        // The last direct message recorded by the stub is the one just sent.
        DirectMessage sent = Replacements.twitter.directMessages().get(Replacements.twitter.directMessages().size() - 1);
        assertEquals("See you at eight", sent.text);
        assertEquals(102, sent.recipientId);
    }

    @Test
    public void postsToSeveralAccountsAtOnce() throws Exception {
        ListActivity welcome = (ListActivity) Host.signInTwitter();
        welcome.findViewById(R.id.titlebar_add_account).performClick();
        Host.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Adding the account is asynchronous, so the test waits until the accounts list holds two
        // rows before it opens @alice.
        Host.waitFor(() -> welcome.getListAdapter().getCount() == 2);
        click(welcome, "@alice");
        Composer composer = compose(Host.next(welcome));
        // Each name is clicked once in the selector, which toggles it. The send button then counts
        // three targets.
        selectAccounts(composer, "Anna Berg", "Harbour Bakery");
        assertTrue(Host.texts(composer).contains("Send (3)"));

        send(composer, "Open day on Saturday");
        assertEquals("Open day on Saturday", Replacements.twitter.tweets().get(0).text);
        List<JSONObject> posts = Replacements.facebook.posts();
        // One send makes two Facebook posts, read as the last two recorded: first the wall of
        // 100001, then the page of 200001.
        JSONObject wall = posts.get(posts.size() - 2);
        JSONObject page = posts.get(posts.size() - 1);
        assertEquals("100001", wall.getJSONObject("from").getString("id"));
        assertEquals("Open day on Saturday", wall.getString("message"));
        assertEquals("200001", page.getJSONObject("from").getString("id"));
        assertEquals("Open day on Saturday", page.getString("message"));
    }

    @Test
    public void postsLinkToFacebookFriendList() throws Exception {
        Composer composer = compose(openFacebookSpace());
        // The title bar opens the account selector for a result. Its gear button on the Anna Berg
        // row opens a friend-list picker, also for a result.
        composer.findViewById(R.id.titlebar_account).performClick();
        IntentForResult choose = shadowOf(composer).getNextStartedActivityForResult();
        ListActivity selector = (ListActivity) open(choose.intent);
        rowView(selector, "Anna Berg").findViewById(R.id.account_gear).performClick();
        IntentForResult pick = shadowOf(selector).getNextStartedActivityForResult();
        ListActivity groups = (ListActivity) open(pick.intent);
        shown(groups, "Close Friends");
        click(groups, "Close Friends");
        // The picked list and the private button decide the privacy sent with the post.
        groups.findViewById(R.id.btn_private).performClick();
        // The results travel back in the order the activities were opened: the picker to the
        // selector first, then, after OK, the selector to the composer. The selector must hold the
        // picked list before it confirms.
        result(selector, pick, groups);
        selector.findViewById(R.id.btn_ok).performClick();
        result(composer, choose, selector);

        send(composer, "Fresh rye for friends http://harbour.example.com/rye");
        // The URL in the text comes back as the post's link. The privacy is CUSTOM, and it allows
        // the list picked above.
        JSONObject post = last(Replacements.facebook.posts());
        assertEquals("100001", post.getJSONObject("from").getString("id"));
        assertEquals("http://harbour.example.com/rye", post.getString("link"));
        assertEquals("CUSTOM", post.getJSONObject("privacy").getString("value"));
        assertEquals("300001", post.getJSONObject("privacy").getString("allow"));
    }

    @Test
    public void postsPhotoToFacebookPage() throws Exception {
        Composer composer = compose(openFacebookSpace());
        composer.findViewById(R.id.titlebar_attachments).performClick();
        // Entry 0 of the attachments dialog asks for the camera. takePhoto plays the camera app
        // and returns the bytes it wrote.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        byte[] photo = takePhoto(composer);
        // The title bar shows the attachment count in brackets once the photo is attached.
        assertTrue(Host.texts(composer).contains("(1)"));
        // selectAccounts clicks each name once. The last recorded post is expected to come from
        // 200001, with the photo stored under its object_id.
        selectAccounts(composer, "Anna Berg", "Harbour Bakery");

        send(composer, "Today's loaves");
        JSONObject post = last(Replacements.facebook.posts());
        assertEquals("200001", post.getJSONObject("from").getString("id"));
        assertEquals("Today's loaves", post.getString("message"));
        assertArrayEquals(photo, Replacements.facebook.photo(post.getString("object_id")));
    }

    @Test
    public void sendsPhotoThroughHostThenNatively() throws Exception {
        // With this photo service set, the photo is uploaded to the web stub and linked in the
        // tweet instead of being sent with it.
        setting(R.string.photo_service_key, "twitpic.com/");
        Activity space = openSpace();
        Composer composer = compose(space);
        composer.findViewById(R.id.titlebar_attachments).performClick();
        // Entry 4 of the attachments dialog starts the attachments list, which has its own
        // add-media button and camera step.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        ListActivity attachments = (ListActivity) open(shadowOf(composer).getNextStartedActivity());
        attachments.findViewById(R.id.titlebar_add_media).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        byte[] photo = takePhoto(attachments);
        shown(attachments, "Upload to TwitPic");
        // Finishing the attachments list and then pausing and resuming the composer makes the
        // composer show the new count.
        attachments.finish();
        controllers.get(composer).pause().resume();
        assertTrue(Host.texts(composer).contains("(1)"));

        send(composer, "Harbour at dusk");
        Tweet hosted = Replacements.twitter.tweets().get(0);
        // Element 1 of the tweet's first link is its URL. The web stub must serve the same bytes
        // the camera wrote.
        assertArrayEquals(photo, Replacements.web.file(hosted.links.get(0)[1]));

        // the photo stays attached until it is removed; with Twitter's own service it goes with the tweet
        setting(R.string.photo_service_key, "pic.twitter.com/");
        // A new composer from the same space still holds the photo. With the pic.twitter.com
        // service, the photo goes to the Twitter stub as the tweet's own image.
        send(compose(space), "Harbour at dawn");
        Tweet nativePhoto = Replacements.twitter.tweets().get(0);
        assertArrayEquals(photo, Replacements.twitter.image(nativePhoto.photo));
    }

    @Test
    public void attachesLocationOnceGeotaggingIsOn() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled so the composer has a provider to ask for a location.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Geotagging is off on the account, so the first location request must show the geotagging
        // dialog instead of a location.
        Replacements.twitter.user("alice").geoEnabled = false;
        final Composer composer = compose(openSpace());
        composer.findViewById(R.id.titlebar_location).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.waitFor(() -> Host.texts(composer).contains(composer.getString(R.string.geotagging_dialog_message)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The dialog's positive button starts a view of the account's geo settings page.
        assertEquals("https://twitter.com/account/settings/geo", shadowOf(composer).getNextStartedActivity().getDataString());

        // With geotagging on, the same steps register a location listener. The test waits for that
        // listener because a simulated location sent earlier would reach no one.
        Replacements.twitter.user("alice").geoEnabled = true;
        composer.findViewById(R.id.titlebar_location).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.waitFor(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(45.764);
        here.setLongitude(4.8357);
        shadowOf(locations).simulateLocation(here);
        // The toast is the sign that the location was taken in before sending.
        Host.waitFor(() -> "Location attached".equals(ShadowToast.getTextOfLatestToast()));

        send(composer, "Lunch by the river again");
        Tweet posted = Replacements.twitter.tweets().get(0);
        // The coordinates are compared with a tolerance of 0.0001 degrees.
        assertEquals(45.764, posted.latitude, 0.0001);
        assertEquals(4.8357, posted.longitude, 0.0001);
    }

    @Test
    public void shortensLinksWithServiceFromSettings() throws Exception {
        // bit.ly without a login refuses, and the link stays long
        setting(R.string.shorturl_service_key, "http://api.bit.ly/v3/");
        // First with bit.ly, which the stub refuses without a login: once the loading indicator is
        // hidden, the text must still hold the long link.
        final Composer composer = compose(openSpace());
        type(composer, "Headlines http://news.example.com/2013/03/04/today");
        composer.findViewById(R.id.titlebar_shorturl).performClick();
        Host.waitFor(() -> composer.findViewById(R.id.titlebar_shorturl_loading).getVisibility() != View.VISIBLE);
        assertEquals("Headlines http://news.example.com/2013/03/04/today", text(composer));

        setting(R.string.shorturl_service_key, "http://tinyurl.com/");
        // The setting changes while the composer is open. The composer is paused and resumed
        // before the next click, and that click must yield a tinyurl link.
        controllers.get(composer).pause().resume();
        composer.findViewById(R.id.titlebar_shorturl).performClick();
        // The whole text must become the prefix followed by a tinyurl.com link of word characters,
        // so the long link was replaced in place.
        Host.waitFor(() -> text(composer).matches("Headlines http://tinyurl\\.com/\\w+"));

        send(composer, text(composer));
        String link = Replacements.twitter.tweets().get(0).links.get(0)[1];
        // The web stub maps the short link in the sent tweet back to the original long URL.
        assertEquals("http://news.example.com/2013/03/04/today", Replacements.web.longUrl(link));
    }

    @Test
    public void postsLongTweetThroughTwitLonger() throws Exception {
        final Composer composer = compose(openSpace());
        StringBuilder longText = new StringBuilder();
        // Each pass appends 36 characters. Five passes give 180, which is still under 200, so six
        // passes give 216, and trim drops the trailing space to leave 215.
        while (longText.length() < 200) {
            longText.append("Bread, bikes and maps all day long. ");
        }
        type(composer, longText.toString().trim());
        // Sending text this long shows a dialog. Its TwitLonger check box is ticked before it is
        // confirmed.
        composer.findViewById(R.id.btn_send).performClick();
        Host.idle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) offer.findViewById(R.id.use_twitlonger)).setChecked(true);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> composer.isFinishing());

        Tweet posted = Replacements.twitter.tweets().get(0);
        // The last link of the tweet is a tl.gd URL. Removing that prefix leaves the id the web
        // stub stores the full text under.
        String id = posted.links.get(posted.links.size() - 1)[1].replace("http://tl.gd/", "");
        String[] stored = Replacements.web.twitlonger(id);
        // Element 1 of the stored entry holds the full text and element 3 the id of the tweet that
        // links to it.
        assertEquals(longText.toString().trim(), stored[1]);
        assertEquals(String.valueOf(posted.id), stored[3]);
        // Choosing TwitLonger also turns its preference on.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.twitlonger_key), false));
    }

    @Test
    public void postsTextAndVideoSharedFromAnotherApp() throws Exception {
        setting(R.string.video_service_key, "twitvid.com/");
        openSpace();
        File clip = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        // The clip's eight bytes are compared later, byte for byte, with the file the video
        // service stub received.
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_SUBJECT, "Harbour").putExtra(Intent.EXTRA_TEXT, "timelapse")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clip));
        // The share intent names no component, so open resolves it through the package manager to
        // the composer.
        Composer composer = (Composer) open(share);
        // The subject and the text are joined with one space.
        assertEquals("Harbour timelapse", text(composer));
        composer.findViewById(R.id.btn_manage_attachments).performClick();
        // The attachments list names the video service chosen in the settings.
        shown(open(shadowOf(composer).getNextStartedActivity()), "Upload to Twitvid");

        send(composer, text(composer));
        Tweet posted = Replacements.twitter.tweets().get(0);
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Replacements.web.file(posted.links.get(0)[1]));

        // YouTube without credentials: the send asks for them in Settings
        setting(R.string.video_service_key, "youtu.be/");
        // The same share intent opens a second composer. With YouTube and no credentials, sending
        // shows a dialog pointing to Settings.
        final Composer youtube = (Composer) open(share);
        youtube.findViewById(R.id.btn_send).performClick();
        final String prompt = app.getString(R.string.compose_upload_error_text_youtube_settings);
        // Any dialog shown so far counts, as long as it is still showing and carries the Settings
        // prompt as its message.
        Host.waitFor(() -> ShadowAlertDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && prompt.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));

        // each shared picture opens as itself, also after another one was viewed
        viewSharedPicture("harbour day.jpg", 8);
        viewSharedPicture("harbour night.jpg", 16);
    }

    /** Shares a picture of the side, views it from the attachments, and checks that the picture view shows its bytes. */
    private void viewSharedPicture(String name, int side) throws Exception {
        // The file name without .jpg is the label the attachments list shows for the picture.
        File picture = new File(Environment.getExternalStorageDirectory(), name);
        FileOutputStream out = new FileOutputStream(picture);
        // The side sets both width and height of the JPEG, written at quality 90.
        Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        Composer photo = (Composer) open(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
        photo.findViewById(R.id.btn_manage_attachments).performClick();
        ListActivity attachments = (ListActivity) open(shadowOf(photo).getNextStartedActivity());
        shown(attachments, name.replace(".jpg", ""));
        click(attachments, name.replace(".jpg", ""));
        Activity view = open(shadowOf(attachments).getNextStartedActivity());
        // The picture screen loads the picture into a WebView. The path of the last loaded URL
        // must name a file with the same bytes as the shared one.
        String url = shadowOf((WebView) view.findViewById(R.id.pictureview_web)).getLastLoadedUrl();
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()));
    }

    @Test
    public void completesContactFromKnownAuthors() throws Exception {
        Activity space = openSpace();
        // Loading the timeline first gives the composer authors to complete from, chiara among
        // them.
        shown((ListActivity) Host.tab(space, 0), "Risotto tonight.");
        final Composer composer = compose(space);
        EditText message = (EditText) composer.findViewById(R.id.composer_compose);
        // The text is inserted at the cursor, as typing would insert it, rather than set all at
        // once.
        message.getText().insert(message.getSelectionEnd(), "Lunch with @chi");
        final AdapterView<?> picker = (AdapterView<?>) composer.findViewById(R.id.picker_gallery);
        // "@chi" must match exactly one known author before the picker shows.
        Host.waitFor(() -> picker.getCount() == 1);
        assertEquals(View.VISIBLE, composer.findViewById(R.id.contact_picker).getVisibility());
        // Picking the author completes the name and adds a space, so the tweet reads "Lunch with
        // @chiara ".
        picker.performItemClick(null, 0, picker.getItemIdAtPosition(0));

        send(composer, text(composer));
        assertEquals("Lunch with @chiara ", Replacements.twitter.tweets().get(0).text);
    }

    @Test
    public void showsScheduleBannerUnlessHootsuiteOrProIsThere() throws Exception {
        Activity space = openSpace();
        Composer composer = compose(space);
        // Without HootSuite or the pro package, the schedule button shows a promotion banner.
        composer.findViewById(R.id.btn_schedule).performClick();
        assertEquals(View.VISIBLE, composer.findViewById(R.id.hs_promo).getVisibility());
        composer.findViewById(R.id.hs_btn_download).performClick();
        // The banner's download button starts an activity with the intro action.
        assertEquals("com.veldalin.ui.hs_intro.from_banner", shadowOf(composer).getNextStartedActivity().getAction());

        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.veldalin.pro";
        // Once the pro package is installed, a new composer hides the schedule button.
        shadowOf(app.getPackageManager()).installPackage(pro);
        assertEquals(View.GONE, compose(space).findViewById(R.id.btn_schedule).getVisibility());
    }

    // ---- the steps a user takes

    private static Activity openSpace() throws Exception {
        // Row 0 of the accounts list is the signed-in Twitter account, and tapping it starts that
        // account's space.
        ListActivity welcome = (ListActivity) Host.signInTwitter();
        shadowOf(welcome.getListView()).performItemClick(0);
        return Host.next(welcome);
    }

    private static Activity openFacebookSpace() throws Exception {
        ListActivity welcome = (ListActivity) Host.signInFacebook();
        shadowOf(welcome.getListView()).performItemClick(0);
        return Host.next(welcome);
    }

    /**
     * The title bar's compose button starts the composer, and open builds it from that intent.
     */
    private Composer compose(Activity space) throws Exception {
        space.findViewById(R.id.titlebar_compose).performClick();
        return (Composer) open(shadowOf(space).getNextStartedActivity());
    }

    /** Starts the activity as the system does and keeps its controller, to pause, resume or destroy it later. */
    private Activity open(Intent intent) throws Exception {
        // An explicit component names the class directly. Otherwise the package manager resolves
        // the intent, and an intent that matches no activity fails here with a
        // NullPointerException.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(name), intent).setup();
        Host.idle();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Hands the finished activity's result back to the one that asked for it, which then resumes. */
    private void result(Activity parent, IntentForResult request, Activity child) {
        result(parent, request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * The parent is paused before it receives the result and resumed after, in the same order the
     * system uses when it returns to an activity.
     */
    private void result(Activity parent, IntentForResult request, int code, Intent data) {
        controllers.get(parent).pause();
        shadowOf(parent).receiveResult(request.intent, code, data);
        controllers.get(parent).resume();
        Host.idle();
    }

    /** In the composer's account selector, toggles the named accounts and confirms. */
    private void selectAccounts(Composer composer, String... names) throws Exception {
        composer.findViewById(R.id.titlebar_account).performClick();
        IntentForResult choose = shadowOf(composer).getNextStartedActivityForResult();
        ListActivity selector = (ListActivity) open(choose.intent);
        // Each click toggles one row, so naming an account that is already selected unselects it.
        for (String name : names) {
            click(selector, name);
        }
        selector.findViewById(R.id.btn_ok).performClick();
        result(composer, choose, selector);
    }

    /** What the camera app does: writes the picture where it was asked to and returns OK. */
    private byte[] takePhoto(Activity from) throws Exception {
        // The camera request carries EXTRA_OUTPUT. An 8 by 8 JPEG is written at that path, and its
        // bytes are read back from the file for the caller to compare.
        IntentForResult camera = shadowOf(from).getNextStartedActivityForResult();
        File file = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        result(from, camera, Activity.RESULT_OK, null);
        return Files.readAllBytes(file.toPath());
    }

    /** Sets a preference as the Settings screen stores it. */
    private void setting(int key, String value) {
        // commit writes at once, so the next screen that reads the preference sees the value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(key), value).commit();
    }

    private static void type(Composer composer, String text) {
        ((EditText) composer.findViewById(R.id.composer_compose)).setText(text);
    }

    private static String text(Composer composer) {
        return ((EditText) composer.findViewById(R.id.composer_compose)).getText().toString();
    }

    /**
     * Text that already matches, such as a prefilled reply, is left as it is.
     */
    private static void send(final Composer composer, String text) throws Exception {
        if (!text.equals(text(composer))) {
            type(composer, text);
        }
        composer.findViewById(R.id.btn_send).performClick();
        // The composer finishes only after sending, so callers read the stubs only after this
        // wait.
        Host.waitFor(() -> composer.isFinishing());
    }

    private static JSONObject last(List<JSONObject> posts) {
        return posts.get(posts.size() - 1);
    }

    private static void shown(final Activity screen, final String text) throws Exception {
        // All texts of the screen are joined into one string, so the text may also span across
        // views.
        Host.waitFor(() -> Host.texts(screen).toString().contains(text));
    }

    /**
     * Only the child views laid out at the moment are searched, so a row scrolled out of view is
     * not found and the call fails with an AssertionError.
     */
    private static View rowView(ListActivity screen, String text) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + Host.texts(screen));
    }

    private static int row(ListActivity screen, String text) {
        ListView list = screen.getListView();
        // Child indexes count from the first visible row. Adding getFirstVisiblePosition turns a
        // child index into an adapter position: for example, child 2 with first visible position 5
        // is position 7.
        return list.getFirstVisiblePosition() + list.indexOfChild(rowView(screen, text));
    }

    /**
     * Collects the text of this view and of all its descendants, depth first, including hidden
     * views and empty texts.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static void click(ListActivity screen, String text) {
        shadowOf(screen.getListView()).performItemClick(row(screen, text));
        Host.idle();
    }

    private static void contextItem(ListActivity screen, String text, int itemId) {
        // Host.contextItem gets the row's adapter position and the menu item's id.
        Host.contextItem(screen, row(screen, text), itemId);
    }
}
