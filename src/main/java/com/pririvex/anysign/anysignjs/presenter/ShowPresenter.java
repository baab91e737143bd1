/*
 * Binds the scene show to a ShowActivity: each scene URL that the base presenter loads goes to
 * setXWalkUrl together with its vertical flag.
 */
package com.pririvex.anysign.anysignjs.presenter;

import com.pririvex.anysign.anysignjs.view.ShowActivity;

public class ShowPresenter extends BaseShowPresenter{

    public ShowPresenter(ShowActivity showActivity) {
        super(showActivity);
    }

    @Override
    protected ShowActivity getActivity() {
        // The cast holds because the only constructor takes a ShowActivity and passes it to the
        // base class as mActivity.
        return (ShowActivity)mActivity;
    }

    @Override
    protected void setViewUrl(String xWalkUrl, boolean isVertical) {
        // The base class calls this from its ShowTimer thread, not from the main thread.
        getActivity().setXWalkUrl(xWalkUrl, isVertical);
    }
}
