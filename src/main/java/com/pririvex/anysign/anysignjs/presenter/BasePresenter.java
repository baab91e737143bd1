/*
 * Abstract base for presenters; it keeps the activity given to its constructor, which may be null,
 * while subclasses return their own activity from getActivity.
 */
package com.pririvex.anysign.anysignjs.presenter;

import android.app.Activity;
import android.os.Bundle;

public abstract class BasePresenter {

    final Activity mActivity;

    BasePresenter(Activity activity) {
        mActivity = activity;
    }

    protected abstract Activity getActivity();

    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    protected void onSaveInstanceState(Bundle outState) {

    }

}
