package com.allefen.util.network;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * The app's image loader: picasso.
 */
public class ImageLoader {

    public static Picasso getInstance(Context context) {
        return Picasso.with(context);
    }
}
