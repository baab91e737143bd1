package com.pririvex.anysign.anysignjs.fragments;

import android.app.Fragment;
import android.os.Bundle;

import com.pririvex.anysign.anysignjs.presenter.BasePresenter;

/**
 * The headless fragment. Simply serves as a bundle of data retained to children during recreating of activities.
 */
public class SaveFragment extends Fragment {
    /**
     * Kept with this retained instance, so the presenter outlives the activity that set it.
     */
    private BasePresenter mPresenter;

    public SaveFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // keeps this instance across activity recreation
    }

    public BasePresenter getPresenter() {
        return mPresenter;
    }

    public void setPresenter(BasePresenter mPresenter) {
        this.mPresenter = mPresenter;
    }
}
