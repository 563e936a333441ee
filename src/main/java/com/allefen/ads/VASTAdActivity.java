/*
 * Hosts a VAST ad. onCreate inflates the layout and hands its video container to the
 * AdManagerInterstitial singleton. A local broadcast receiver, registered in onStart and removed
 * in onStop, finishes the activity when an ad is clicked, skipped, completed or closed. A change
 * to landscape makes the decor view fullscreen.
 */
package com.allefen.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.allefen.ui.R;
import com.allefen.ui.helper.AdManagerInterstitial;
import com.allefen.util.Logger;

public class VASTAdActivity extends Activity {

  private static final String TAG = VASTAdActivity.class.getName();

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Actions are compared ignoring case; the IntentFilter from onStart already limits delivery
      // to these four actions.
      if (intent != null && null != intent.getAction()) {
          if ("ACTION_INTERSTITIAL_AD_CLICKED".equalsIgnoreCase(intent.getAction()) ||
              "ACTION_INTERSTITIAL_SKIPPED".equalsIgnoreCase(intent.getAction()) ||
              "ACTION_INTERSTITIAL_COMPLETED".equalsIgnoreCase(intent.getAction()) ||
              "ACTION_INTERSTITIAL_AD_CLOSED".equalsIgnoreCase(intent.getAction())) {
            finish();
        }
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.vast_ad_content_view);
    ViewGroup adUiContainer = findViewById(R.id.videoPlayerWithAdPlayback);
    AdManagerInterstitial.getInstance().setAdContainer(adUiContainer);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);

      // Only landscape changes the system UI; portrait only logs.
      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
          getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
          Logger.debug(TAG, "landscape");
      } else{
          Logger.debug(TAG, "portrait");
      }
  }

  @Override
  protected void onStart() {
    super.onStart();
    IntentFilter filter = new IntentFilter();
    filter.addAction("ACTION_INTERSTITIAL_SKIPPED");
    filter.addAction("ACTION_INTERSTITIAL_AD_CLICKED");
    filter.addAction("ACTION_INTERSTITIAL_COMPLETED");
    filter.addAction("ACTION_INTERSTITIAL_AD_CLOSED");

    // Registration in onStart pairs with removal in onStop, so broadcasts finish the activity only
    // while it is started.
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
  }

  @Override
  protected void onStop() {
    super.onStop();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
  }
}
