/*
 * Base for ad callbacks in which only onAdClosed acts, printing a line; ProgressBarExample
 * subclasses it and overrides onAdLoaded and onAdFailedToLoad, calling super.
 */
package com.gardabex.videotoaudio;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

public class ToastAdListener extends AdListener {

    private Context mContext;

    public ToastAdListener(Context context) {
        mContext = context;
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
    
    }

    @Override
    public void onAdOpened() {
    }

    @Override
    public void onAdClosed() {
    	System.out.println("ads colsed from toastAdListener");
    }

    @Override
    public void onAdLeftApplication() {
    }

}
