/*
 * Checks whether the device is online and builds the Retrofit client for the cloud API.
 */
package com.allefen.apiv2.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.allefen.config.AppConfig;
import com.allefen.config.ConfigKeys;
import com.allefen.prefs.FeatureToggle;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The cloud API, at the address ConfigKeys.CLOUD_URL names.
 */
public class PeelCloud {

    public static boolean isNetworkConnected() {
        // AppConfig.onCreate must have run first; returns false when there is no connectivity
        // service or no active network.
        ConnectivityManager manager = (ConnectivityManager) AppConfig.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static NlpResourceClient getNlpResourceClient() {
        // Builds a new client on each call from the URL set at that moment; Retrofit rejects a
        // base URL whose path does not end with a slash.
        return new Retrofit.Builder()
                .baseUrl(FeatureToggle.get(ConfigKeys.CLOUD_URL))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(NlpResourceClient.class);
    }
}
