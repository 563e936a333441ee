/*
 * Stand-in for the Google Mobile Ads SDK (see MobileAds): a full-screen ad. A filled request makes
 * it loaded; show() puts a placeholder ad, a solid screen with the word "Ad", in a dialog over the
 * app, and closing it ends the ad. The listener hears of each step on the main thread, as with
 * the SDK.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAd {

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The class of the adapter that filled the ad, or null while none did.
     */
    public String getMediationAdapterClassName() {
        // Once loaded, this is always this stub's own class name, not that of a real mediation
        // adapter.
        return loaded ? InterstitialAd.class.getName() : null;
    }

    public void loadAd(AdRequest request) {
        // The request is ignored and an unset ad unit ID goes unchecked, unlike the SDK, which
        // throws IllegalStateException for it.
        final int error = MobileAds.getRequestError();
        main.post(() -> {
            loaded = error < 0;
            if (adListener == null) {
                return;
            }
            if (loaded) {
                adListener.onAdLoaded();
            } else {
                adListener.onAdFailedToLoad(error);
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView ad = new TextView(context);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.rgb(0x1e, 0x5a, 0xa0));
        dialog.setContentView(ad);
        dialog.setOnDismissListener(d -> {
            if (adListener != null) {
                adListener.onAdClosed();
            }
        });
        dialog.show();
        main.post(() -> {
            if (adListener != null) {
                adListener.onAdOpened();
            }
        });
    }
}
