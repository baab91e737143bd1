package com.pririvex.anysign.anysignjs.helpers;

import android.content.Context;
import android.util.Log;

/**
 * Singleton holder for the application's preferences.
 */
public class AnySignPreferences extends AnysignTray {
    private static volatile AnySignPreferences instance;


    public AnySignPreferences(Context context) {super(context);}

    /**
     * Each call replaces the shared instance; with the volatile field, later getInstance calls see
     * the newest one.
     */
    public synchronized static void setInstance(Context context) {
        Log.d("ANYSIGN", "AnySignPreferences setting instance");
        instance = new AnySignPreferences(context);
    }

    /**
     * Use this method for getting an instance.
     * @return the shared instance, or null before {@link #setInstance(Context)} was called.
     */
    public synchronized static AnySignPreferences getInstance() {
        return instance;
    }
}
