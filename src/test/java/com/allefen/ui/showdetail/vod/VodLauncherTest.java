/*
 * Exercises VodLauncher under Robolectric: opening a provider's deep link, the install dialog
 * shown when the provider app is missing, and the static helpers that load, look up and filter
 * providers and VodOptions. Each test builds its launcher through launcher(), which fixes the
 * detail and ribbon values later asserted. Before that, the test shapes the package manager with
 * handles() or install(). Results are read from three places: the activity's started-intent queue,
 * the analytics events captured by the StubServer from StubsRule, and the continue-watching list
 * kept in FeatureToggle. Dialog tests go through clickDialog(), which idles the main looper around
 * the click so posted work finishes before assertions.
 */
package com.allefen.ui.showdetail.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.allefen.StubsRule;
import com.allefen.app.AppConstants;
import com.allefen.content.model.ProgramAiring;
import com.allefen.epg.model.VodOptions;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.prefs.FeatureToggle;
import com.allefen.stubs.StubServer;
import com.allefen.ui.R;
import com.allefen.ui.model.CWStreamingVideoProgram;
import com.allefen.util.json.GsonProvider;
import com.allefen.util.model.VodProvider;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VodLauncherTest {

    /**
     * Holds the banner PNG written by the install dialog test; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Supplies the StubServer whose analytics collector gathers the events the tests await.
     */
    @Rule
    public StubsRule stubsRule = new StubsRule();

    private StubServer stubs;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        stubs = stubsRule.stubs;
        // A started activity gives a package manager shadow and a started-intent queue, which
        // handles(), install() and the intent assertions all use.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }


    /**
     * Gson's fromJson accepts the unquoted keys and single-quoted strings used in the test JSON,
     * so options can be written inline.
     */
    private static VodOptions option(String json) {
        return GsonProvider.getGson().fromJson(json, VodOptions.class);
    }

    /**
     * Every launcher shares detail id "detail1", ribbon "ribbon1" and title "Trending"; the launch
     * test asserts these reappear in event 251 and in the saved continue-watching program.
     */
    private VodLauncher launcher(VodOptions options, String providerName) {
        VodLauncher launcher = new VodLauncher(options, providerName, activity, activity.getLayoutInflater(),
                "detail1", new ProgramAiring(), "ribbon1", "Trending");
        // Each launcher gets its own KinesisEvent tracker before it is launched or shows a dialog.
        launcher.setTracker(new KinesisEvent());
        return launcher;
    }

    /** Lets an app handle the intent's link. */
    private void handles(String link) {
        // The package and activity names are arbitrary; only a match for the intent matters.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.player";
        app.activityInfo.name = "Player";
        // The match is keyed on an ACTION_VIEW intent with exactly this Uri, so a link differing
        // in any character still resolves to nothing.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), app);
    }

    /**
     * Registers an installed package so package lookups by this name succeed; the filter test
     * installs only hulu and netflix.
     */
    private void install(String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(app);
    }

    /**
     * Shows a fresh install dialog on each call. The first idle lets the shown dialog settle
     * before its button is clicked. The second runs work the click posts, such as starting the
     * store intent, before the caller asserts.
     */
    private AlertDialog clickDialog(VodLauncher launcher, int button) {
        launcher.showInstallDialog();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void launchOpensTheDeepLinkAndKeepsTheProgramForContinueWatching() throws Exception {
        // With continue watching on, a successful launch also stores the program.
        FeatureToggle.put(AppConstants.CONTINUE_WATCHING_ENABLED, true);
        String link = "vnd.youtube://watch/abc";
        // Without this the deep link has no handler and nothing starts, as the next test shows.
        handles(link);
        VodOptions options = option("{host: 'youtube', video: '" + link + "', platform: 'ANDROID',"
                + " downloadLink: 'https://play.google.com/store/apps/details?id=com.google.android.youtube'}");

        // Provider name and host differ here, which shows that event 813 carries the host
        // "youtube" while the stored program carries "YouTube Kids".
        launcher(options, "YouTube Kids").launch();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(link, started.getDataString());
        // The deep link intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Waits up to 10 s for two events, expected in the order 813 then 251.
        List<JsonObject> events = stubs.analytics.awaitEvents(2, 10000);
        assertEquals(813, events.get(0).get("eventid").getAsInt());
        assertEquals("youtube", events.get(0).get("provider").getAsString());
        assertEquals(251, events.get(1).get("eventid").getAsInt());
        assertEquals("detail1", events.get(1).get("detailid").getAsString());
        // One launch stores exactly one program; serializing it back to JSON exposes its fields by
        // name.
        CWStreamingVideoProgram[] programs = FeatureToggle.get(AppConstants.CONTINUE_WATCHING_PROGRAMS);
        assertEquals(1, programs.length);
        JsonObject program = GsonProvider.getGson().toJsonTree(programs[0]).getAsJsonObject();
        assertEquals(link, program.get("deepLink").getAsString());
        assertEquals("YouTube Kids", program.get("providerName").getAsString());
        assertEquals("ribbon1", program.get("ribbonId").getAsString());
        assertEquals("Trending", program.get("ribbonTitle").getAsString());
    }

    @Test
    public void launchNeedsAHostAndALinkAndKeepsNothingWhileContinueWatchingIsOff() throws Exception {
        // This option has no host.
        launcher(option("{video: 'vnd.youtube://watch/abc', platform: 'ANDROID'}"), "YouTube").launch();
        // no app handles this link: nothing opens, yet the launch is still recorded
        launcher(option("{host: 'youtube', video: 'vnd.youtube://watch/abc', platform: 'ANDROID',"
                + " downloadLink: 'https://play.google.com/store/apps/details?id=com.google.android.youtube'}"), "YouTube").launch();

        // Neither launch starts an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Continue watching was not turned on in this test, so the stored list stays empty.
        assertEquals(0, FeatureToggle.get(AppConstants.CONTINUE_WATCHING_PROGRAMS).length);
        List<JsonObject> events = stubs.analytics.awaitEvents(2, 10000);
        // The extra 300 ms lets any late event arrive. Exactly two events means one recorded
        // launch, so the host-less launch added none.
        Thread.sleep(300);
        assertEquals(Arrays.asList(813, 251), Arrays.asList(events.get(0).get("eventid").getAsInt(),
                events.get(1).get("eventid").getAsInt()));
        assertEquals(2, stubs.analytics.events().size());
    }

    @Test
    public void installDialogNamesTheAppShowsTheBannerAndOpensTheStore() throws Exception {
        // An 8 by 4 PNG on disk gives the banner a file Uri to load.
        File image = folder.newFile("banner.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        VodLauncher launcher = launcher(option("{host: 'netflix', androidPackageName: 'com.netflix.mediaclient',"
                + " platform: 'ANDROID'}"), "Netflix Originals");
        launcher.setBannerUrl(Uri.fromFile(image).toString());

        // Declining the first dialog starts nothing.
        clickDialog(launcher, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A second dialog is shown and accepted; its message and banner are checked below.
        AlertDialog dialog = clickDialog(launcher, DialogInterface.BUTTON_POSITIVE);

        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Watch Netflix Originals with the Netflix app: install it first.", message.getText().toString());
        assertEquals("market://details?id=com.netflix.mediaclient", shadowOf(activity).getNextStartedActivity().getDataString());
        // The two dialog interactions leave events 812 and then 811, in that order.
        List<JsonObject> events = stubs.analytics.awaitEvents(2, 10000);
        assertEquals(812, events.get(0).get("eventid").getAsInt());
        assertEquals(811, events.get(1).get("eventid").getAsInt());
        ImageView banner = dialog.findViewById(R.id.banner);
        // Polls for up to 10 s in 50 ms steps, advancing the looper clock each time, until the
        // banner drawable arrives.
        for (int waited = 0; banner.getDrawable() == null && waited < 10000; waited += 50) {
            Thread.sleep(50);
            // picasso hands decoded images on after a delay on the looper clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertNotNull(banner.getDrawable());
    }

    @Test
    public void withoutAStoreAppTheWebStorePageOpens() {
        shadowOf(activity.getApplication()).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=com.example.tv";
        // Only the https store page is resolvable.
        handles(web);
        VodLauncher launcher = launcher(option("{host: 'example', androidPackageName: 'com.example.tv',"
                + " platform: 'ANDROID'}"), "Example TV");

        AlertDialog dialog = clickDialog(launcher, DialogInterface.BUTTON_POSITIVE);

        TextView message = dialog.findViewById(android.R.id.message);
        // This provider gets the default message string rather than one naming the app.
        assertEquals(activity.getString(R.string.vod_dialog_launch_message_default), message.getText().toString());
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
        ImageView banner = dialog.findViewById(R.id.banner);
        // With no banner Uri set, the banner view is hidden.
        assertEquals(ImageView.GONE, banner.getVisibility());
    }

    @Test
    public void providersAreReadOnceSortedAndCutHostsAreRefused() {
        // A second call returns the same list instance, so providers are read once and kept.
        ArrayList<VodProvider> providers = VodLauncher.loadVodProviders();
        assertSame(providers, VodLauncher.loadVodProviders());
        List<String> hosts = new ArrayList<>();
        for (VodProvider provider : providers) {
            hosts.add(provider.getHost());
        }
        // Removing duplicates and sorting must give the same list back, so hosts are unique and in
        // ascending order.
        List<String> sorted = new ArrayList<>(new HashSet<>(hosts));
        Collections.sort(sorted);
        assertEquals(sorted, hosts);

        // getProvider looks up by host; crackle has no entry and gives null.
        assertEquals("com.showtime.standalone", VodLauncher.getProvider("ShowtimeAnytime").getPackageName());
        assertNull(VodLauncher.getProvider("crackle"));
        assertTrue(VodLauncher.isSupportedHost("DIRECTV NOW"));
        // isSupportedHost also accepts a package name, not only a host string.
        assertTrue(VodLauncher.isSupportedHost("com.hulu.plus"));
        assertFalse(VodLauncher.isSupportedHost("crackle"));
        // commit() writes synchronously, so the cut set containing hulu is visible to the next
        // check: hulu is refused while netflix is still accepted.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putStringSet("prefs_key_vod_providers_cut", new HashSet<>(Arrays.asList("hulu"))).commit();
        assertFalse(VodLauncher.isSupportedHost("hulu"));
        assertTrue(VodLauncher.isSupportedHost("netflix"));
    }

    @Test
    public void optionsAreFilteredToKnownHostsAndInstalledApps() {
        // Only these two packages are installed; youtube's is not.
        install("com.hulu.plus");
        install("com.netflix.mediaclient");
        VodOptions netflixWeb = option("{host: 'netflix', video: 'http://netflix.com/watch/1', platform: 'ANDROID'}");
        VodOptions netflixLater = option("{host: 'netflix', video: 'https://netflix.com/watch/1', platform: 'WEB'}");
        VodOptions hulu = option("{host: 'hulu', video: 'hulu://watch/2', downloadLink: 'market://details?id=com.hulu.plus',"
                + " androidPackageName: 'com.hulu.plus', platform: 'ANDROID'}");
        VodOptions huluAgain = option("{host: 'hulu', video: 'hulu://watch/3', androidPackageName: 'com.hulu.plus', platform: 'ANDROID'}");
        VodOptions youtubeMissing = option("{host: 'youtube', video: 'vnd.youtube://3', downloadLink: 'market://details?id=com.google.android.youtube',"
                + " androidPackageName: 'com.google.android.youtube', platform: 'ANDROID'}");
        VodOptions youtubeWeb = option("{host: 'youtube', video: 'https://youtube.com/watch?v=3', platform: 'WEB'}");
        VodOptions netflixApp = option("{host: 'netflix', video: 'nflx://watch/1', androidPackageName: 'com.netflix.mediaclient', platform: 'ANDROID'}");
        VodOptions unknown = option("{host: 'crackle', video: 'http://crackle.com/4', platform: 'ANDROID'}");
        VodOptions noLink = option("{host: 'ShowtimeAnytime', video: '', platform: 'WEB'}");
        VodOptions noHost = option("{video: 'http://example.com/5', platform: 'WEB'}");

        // Of eight inputs three remain: netflixWeb, hulu and youtubeWeb. Dropped are netflixLater
        // (a second netflix entry), youtubeMissing (package not installed), crackle (unknown
        // host), the Showtime entry with an empty video and the entry without a host.
        List<VodOptions> filtered = VodLauncher.filterVodOptions(Arrays.asList(netflixWeb, netflixLater, hulu,
                youtubeMissing, youtubeWeb, unknown, noLink, noHost));
        // The set comparison ignores order; the size check adds that no entry appears twice.
        assertEquals(new HashSet<>(Arrays.asList(netflixWeb, hulu, youtubeWeb)), new HashSet<>(filtered));
        assertEquals(3, filtered.size());

        // The preferred list keeps entries whose androidPackageName is installed, in input order
        // and one per host. huluAgain (a second hulu entry) and youtubeMissing are left out.
        assertEquals(Arrays.asList(hulu, netflixApp), VodLauncher.getPreferredProviderList(activity,
                Arrays.asList(netflixWeb, hulu, youtubeWeb, youtubeMissing, netflixApp, huluAgain)));
    }
}
