package com.allefen.ui.showdetail.vod;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.allefen.app.AppConstants;
import com.allefen.config.AppConfig;
import com.allefen.content.model.ProgramAiring;
import com.allefen.epg.model.Platform;
import com.allefen.epg.model.VodOptions;
import com.allefen.prefs.FeatureToggle;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.ui.R;
import com.allefen.ui.model.CWStreamingVideoProgram;
import com.allefen.util.AppHelper;
import com.allefen.util.Logger;
import com.allefen.util.StringUtil;
import com.allefen.util.json.GsonProvider;
import com.allefen.util.model.VodProvider;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to hold the Vod options and launcher UI
 * 
 */
public class VodLauncher {
  private static final String logTag = "com.allefen.ui.showdetail.vod.VodLauncher";

  /** Activity providing context */
  private final Activity activity;
  /** Layout inflater for building custom dialog view */
  private final LayoutInflater inflater;
  /** VOD provider option to either launch program, or open in given app store */
  private VodOptions vodOptions;
  /** Name of vod provider displayed to the user */
  private final String providerName;
  /** VOD banner url for the launcher dialog */
  private String bannerUrl;
  /** The airing info */
  private ProgramAiring airing;
  /** The detail id */
  private final String detailId;
  /** Kinesis tracker passed in by owner to track user actions */
  private KinesisEvent tracker;

  private String ribbonId;
  private String ribbonTitle;

  /** Available VOD provider list */
  private static ArrayList<VodProvider> providerList;
  /** VOD providers by host */
  private static HashMap<String, VodProvider> providersByHost;
  /** Package names of the known VOD providers */
  private static ArrayList<String> packageNames;

  /**
   * Create helper class for VOD program
   * 
   * @param detailId
   *          the detail id
   * @param vodOptions
   *          the options supported by VOD app
   * @param providerName
   *          provider name displayed to user
   * @param activity
   *          activity for context
   * @param inflater
   *          inflater used to build custom dialog view
   * @param airing
   *          the airing info
   */
  public VodLauncher(VodOptions vodOptions, String providerName, Activity activity, LayoutInflater inflater,
                     String detailId, ProgramAiring airing, String ribbonId, String ribbonTitle) {
    this.vodOptions = vodOptions;
    this.providerName = providerName;
    this.activity = activity;
    this.inflater = inflater;
    this.detailId = detailId;
    this.airing = airing;
    this.ribbonId = ribbonId;
    this.ribbonTitle = ribbonTitle;
  }

  /**
   * Set VOD banner url to display to user
   * 
   * @param bannerUrl
   */
  public void setBannerUrl(String bannerUrl) {
    this.bannerUrl = bannerUrl;
  }

  /**
   * Launch the VOD app for this program
   */
  public void launch() {
    // Nothing happens unless both a host and a video link are present.
    String link = this.vodOptions.getVideo();
    if (!TextUtils.isEmpty(vodOptions.getHost()) && !TextUtils.isEmpty(link)) {
      trackAndLaunch(link);
    }
  }
  
  private void trackAndLaunch(String link) {
      // track
      if (tracker != null) {
        // The same tracker object is reused for each event, with only the fields set here changed
        // before each send.
        tracker.setEventId(813);
        tracker.setProvider(vodOptions.getHost());
        tracker.send();
      }
      // launch
      launchVodApp(link);
  }

  /**
   * Launch VOD app for given link
   * 
   * @param linkString
   *          deep link provided by VOD option
   */
  private void launchVodApp(String linkString) {
    Uri deepLink;
    try {
      // create deep link
      deepLink = Uri.parse(linkString);
    } catch (Exception e) {
      Logger.debug(logTag, "launchVodApp: exception parsing deepLink: " + e);
      return;
    }
    
    // The continue-watching entry is added before the device check, so it is recorded even when no
    // app can open the link.
    if (FeatureToggle.get(AppConstants.CONTINUE_WATCHING_ENABLED).booleanValue()) {
      if (vodOptions.getDownloadLink() != null && vodOptions.getDownloadLink().contains("youtube")) {
        CWStreamingVideoProgram program = new CWStreamingVideoProgram();
        program.setRibbonTitle(ribbonTitle);
        program.setRibbonId(ribbonId);
        program.setAppDownloadLink(vodOptions.getDownloadLink());
        AppHelper.addStreamingProgram(airing, providerName, deepLink.toString(), program);
      }
    }

    Logger.debug(logTag, "launchVodApp: about to launch with linkString=" + linkString + " deepLink=" + deepLink);
    Intent intent = new Intent(Intent.ACTION_VIEW, deepLink);

    // validate that the device can open the link
    PackageManager packageManager = activity.getPackageManager();
    // Without this check startActivity would throw ActivityNotFoundException when no installed app
    // handles the link.
    if (intent.resolveActivity(packageManager) != null) {
      // Starts the target app in its own task rather than on top of this activity's stack.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(intent);
    }
    
    // The launch event is sent even when no activity was found for the link.
    if (tracker != null) {
      tracker.setDetailId(detailId);
      tracker.setEventId(251);
      tracker.send();
    }
  }

  /**
   * Open the app in given store
   */
  private void installVodApp() {
    // open VOD app/market
    Logger.debug(logTag, "installVodApp: about to install packageName=" + vodOptions.getAndroidPackageName());
    try {
      // Opens the store app first. If nothing handles market links, the web store page is opened
      // instead.
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
          + vodOptions.getAndroidPackageName())));
    } catch (ActivityNotFoundException e) {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
          + vodOptions.getAndroidPackageName())));
    }
  }

  /**
   * Filter given list of VOD options to include one entry per vod provider that is supported by this device
   * 
   * @param context
   *          app context
   * @param vodOptions
   *          list of VOD options for given program or episode
   * @return filtered list of VOD options
   */
  public static List<VodOptions> getPreferredProviderList(Context context, List<VodOptions> vodOptions) {
    // create map by package name to ensure no duplicates
    List<VodOptions> optionList = new ArrayList<VodOptions>();
    // NOTE: this map is being used to remove duplicate package names for UI first
    Map<String, VodOptions> packageMap = new HashMap<String, VodOptions>();

    // The first usable option for each installed package is kept, and input order is preserved.
    for (VodOptions option : vodOptions) {
      String packageName = option.getAndroidPackageName();
      // validate required fields on option
      if (option.getPlatform() == Platform.ANDROID && option.getHost() != null && option.getVideo() != null
          && packageName != null && packageName.length() > 0) {
        Logger.debug(logTag, "getPreferredProviderList packageName=" + packageName);
        // validate that the package is available on this device
        if (AppHelper.isPackageInstalled(packageName) && !packageMap.containsKey(packageName)) {
          packageMap.put(packageName, option);
          optionList.add(option);
        }
      }
    }

    return optionList;
  }

  private Spanned buildLaunchMessage() {
    // default message
    String msg = activity.getString(R.string.vod_dialog_launch_message_default);
    if (vodOptions != null && vodOptions.getAndroidPackageName() != null) {
      // build custom messages for select providers
      if (vodOptions.getAndroidPackageName().contains("netflix")) {
        msg = StringUtil.getString(R.string.watch_streaming_msg, "<b>"+ providerName + "</b>", StringUtil.getString(R.string.netflix));
      } else if (vodOptions.getAndroidPackageName().contains("youtube")) {
        msg = StringUtil.getString(R.string.watch_streaming_msg, "<b>"+providerName + "</b>", StringUtil.getString(R.string.youtube));
      } else if (vodOptions.getAndroidPackageName().contains("hulu")) {
        msg = StringUtil.getString(R.string.watch_streaming_msg,"<b>"+ providerName + "</b>", StringUtil.getString(R.string.hulu));
      } else if (vodOptions.getAndroidPackageName().contains("comedycentral")) {
        msg = StringUtil.getString(R.string.watch_streaming_msg, "<b>"+providerName + "</b>", StringUtil.getString(R.string.comedy_central));
      }
    }
    // The provider name is wrapped in bold tags above, so the message is parsed as HTML.
    return Html.fromHtml(msg);
  }

  public void showInstallDialog() {
    // inflate custom dialog view to layout the graphic and message
    View view = inflater.inflate(R.layout.vod_app_install, null);
    // view if graphic for custom layout
    ImageView banner = (ImageView) view.findViewById(R.id.banner);
    // hide banner if none was provided
    if (TextUtils.isEmpty(bannerUrl)) {
      banner.setVisibility(View.GONE);
    } else {
      // display banner image in dialog
      Picasso.with(activity).load(bannerUrl).memoryPolicy(MemoryPolicy.NO_CACHE).fit().into(banner);
    }
    AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(
        buildLaunchMessage()).setPositiveButton(R.string.go_to_play_store,
        (thisDialog, which) -> onInstallConfirmed(thisDialog, which)).setNegativeButton(R.string.cancel,
        (thisDialog, which) -> onInstallCancelled(thisDialog, which)).create();

    // show custom view and dialog
    dialog.setCustomTitle(view);
    dialog.show();
  }

  private void onInstallConfirmed(DialogInterface dialog, int which) {
    // record user went to play store
    if (tracker != null) {
      tracker.setEventId(811);
      tracker.send();
    }
    // launch play store to install given vod package
    installVodApp();
  }

  private void onInstallCancelled(DialogInterface dialog, int which) {
    // record user did not go to play store
    if (tracker != null) {
      tracker.setEventId(812);
      tracker.send();
    }
  }

  /**
   * Set kinesis tracker to track user actions
   * 
   * @param tracker
   */
  public void setTracker(KinesisEvent tracker) {
    this.tracker = tracker;
  }

  /**
   * Get the list of supported VOD providers for Android
   *
   * @return VOD provider list
   */
  public static ArrayList<VodProvider> loadVodProviders() {
    // The provider file is parsed only while no non-empty list is cached; an empty result,
    // including the one left after a failed read, causes the asset to be read again on the next
    // call.
    if (providerList == null || providerList.size() <= 0) {
      // Both lookup tables are rebuilt from scratch so entries from an earlier partial load are
      // never mixed with this one.
      providersByHost = new HashMap<String, VodProvider>();
      // create list of package names for Android providers
      packageNames = new ArrayList<String>();
      // create JSON reader from asset file and let Gson parse the file-based json
      try (InputStreamReader inputStreamReader = new InputStreamReader(AppConfig.getAppContext().getAssets()
              .open("vod_providers.json"), "UTF-8")) {
          // create type for GSON parser to use for parsing
          final Type listType = new TypeToken<ArrayList<VodProvider>>() {
          }.getType();
          // use GSON to parse json array
          providerList =  GsonProvider.getGson().fromJson(inputStreamReader, listType);
          if (providerList == null) {
              providerList = new ArrayList<VodProvider>();
          }
          for(VodProvider entry : providerList) {
              Logger.debug(logTag, "getVodProviderList: entryentry.toString=" + entry.toString());
              // Keyed by host, so when two entries share a host the later one replaces the earlier
              // one.
              providersByHost.put(entry.getHost(), entry);
              // Package names are kept separately because isSupportedHost also accepts a package
              // name in place of a host.
              packageNames.add(entry.getPackageName());
          }
      } catch (Exception e) {
        Logger.error(logTag, logTag, e);
        // On any read or parse failure the caller gets an empty list rather than an exception.
        providerList = new ArrayList<VodProvider>();
        return providerList;
      }
      if (providersByHost != null && providersByHost.size() > 0) {
          // The list is rebuilt from the host map, so it holds one provider per host, sorted by
          // VodProvider's own ordering.
          providerList = new ArrayList<VodProvider>(providersByHost.values());
          // sort the provider list
          Collections.sort(providerList);
      } else {
          // Reached when the file parsed but yielded no hosts; callers get null here instead of an
          // empty list.
          return null;
      }
    }
    return providerList;
  }

  /**
   * Determine if this host is known to our app
   * 
   * @param host
   *          the VOD host
   * @return true if host is supported otherwise false
   */
  public static boolean isSupportedHost(String host) {
      if (providersByHost == null)
          loadVodProviders();
      host = normalizeHost(host);
      if (providersByHost != null && providersByHost.size() > 0) {
          // A known host or package name is still rejected when it appears in the user's cut list.
          return (providersByHost.containsKey(host) || packageNames.contains(host)) ? !isHostCut(host) : false;
      }
      return false;
  }

  public static boolean isHostCut(String host) {
    // Read from preferences on every call, so changes to the cut list apply at once; a missing key
    // counts as an empty set.
    Set<String> cutList = PreferenceManager.getDefaultSharedPreferences(AppConfig.getAppContext()).getStringSet("prefs_key_vod_providers_cut", new HashSet<String>());
    Logger.debug(logTag, "isCut host=" + host + ", isVodProviderCut=" + cutList.contains(host));
    return cutList.contains(host);
  }

  /**
   * Provides VOD provider based on given host
   * 
   * @param host
   *          the VOD provider host
   * @return VOD provider for host, if one is known
   */
  public static VodProvider getProvider(String host) {
    if (providersByHost == null) {
      loadVodProviders();
    }
    host = normalizeHost(host);
    if (providersByHost != null && providersByHost.size() > 0) {
      return providersByHost.get(host);
    }
    return null;
  }

  public static String normalizeHost(String host) {
    // Matching is by case-insensitive prefix, for example "ShowtimeAnytime" becomes
    // "showtimedirect". Other hosts come back unchanged, with their case kept. A null host throws
    // NullPointerException.
    if (host.toLowerCase().startsWith("directv")) {
      host = "directv";
    } else if (host.toLowerCase().startsWith("showtime")) {
      host = "showtimedirect";
    } else if (host.toLowerCase().startsWith("cbs")) {
      host = "cbsdirect";
    }
    return host;
  }

  /**
   * Filter VOD options for hosts supported by this app
   * 
   * @param optionList
   *          list of VOD episode options from meta data
   * @return filtered list of VOD options
   */
  public static List<VodOptions> filterVodOptions(List<VodOptions> optionList) {
    // Holds one option per normalized host; the returned list follows HashMap order, not input
    // order.
    Map<String, VodOptions> optionsByHost = new HashMap<String, VodOptions>();
    Logger.debug(logTag, "filterVodOptions , options.size=" + optionList.size());
    for (VodOptions options : optionList) {
      String host = options.getHost();
      if (TextUtils.isEmpty(host)) {
        continue;
      }
      host = normalizeHost(host);
      String link = options.getVideo();
      Logger.debug(logTag, "filterVodOptions , host=" + host + ", platform=" + options.getPlatform() + ", video=" + link);
      if (!isSupportedHost(host) || TextUtils.isEmpty(link)) {
        continue;
      }
      if (options.getPlatform() == Platform.ANDROID) {
        if (link.toLowerCase().startsWith("http://") || link.toLowerCase().startsWith("https://")) {
          optionsByHost.put(host, options);
          Logger.debug(logTag, "filterVodOptions http link, added, platform=" + options.getPlatform());
        } else if (!TextUtils.isEmpty(options.getDownloadLink()) &&
                AppHelper.isPackageInstalled(options.getAndroidPackageName())) {
          optionsByHost.put(host, options);
          Logger.debug(logTag, "filterVodOptions uri link added, platform=" + options.getPlatform());
        }
      } else if (options.getPlatform() == Platform.WEB && !optionsByHost.containsKey(host)) {
        optionsByHost.put(host, options);
        Logger.debug(logTag, "filterVodOptions added, platform=" + options.getPlatform());
      }
    }
    return new ArrayList<VodOptions>(optionsByHost.values());
  }
}
