/*
 * Base fragment holding a loading dialog and helpers that tolerate detachment: they check for a
 * context, post work to the UI thread and show toasts.
 */
package com.pririvex.anysign.anysignjs.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.dialogs.LoadDialog;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.network.NetworkRequestsHelper;

public abstract class AnySignFragment extends Fragment {

    protected LoadDialog mLoadDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new dialog is built on every attach, tied to the current activity.
        mLoadDialog = new LoadDialog(getActivity(), R.style.AppThemeFullscreen);
    }

    protected final boolean checkOnInternetConnection(){
        if (getContext() == null)
            return false;
        return NetworkRequestsHelper.isNetworkConnected(getContext());
    }

    /**
     * Null or empty messages are dropped; with no context the text goes to the log instead of a
     * toast.
     */
    protected final void showMessage(String message){
        if (message == null || message.isEmpty()) return;
        Context context = getContext();
        if (context == null)
            Log.w("ANYSIGN", message);
        else
            runOnUiThread(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * When the fragment is detached the runnable is silently dropped.
     */
    protected final void runOnUiThread(Runnable runnable){
        if (getActivity() == null) return;
        getActivity().runOnUiThread(runnable);
    }

    /**
     * Returns null when detached; showMessage then ignores that null.
     */
    protected final String getContextString(int resId){
        return getActivity() == null ? null : getActivity().getString(resId);
    }



}
