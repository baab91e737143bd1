/*
 * Shows a refresh button that resets the application and restarts the matching initialization
 * screen, TV or handheld, in place of the current activity.
 */
package com.pririvex.anysign.anysignjs.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.helpers.AnySignApplication;
import com.pririvex.anysign.anysignjs.view.HandDevicesInitializationActivity;
import com.pririvex.anysign.anysignjs.view.InitializationActivity;
import com.pririvex.anysign.anysignjs.view.TVInitializationActivity;

public class ChangeCodeFragment extends AnySignFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_refresh_code, container, false);
        view.findViewById(R.id.btnRefresh).setOnClickListener(v -> {
            if (getActivity() == null) return;
                AnySignApplication anySignApplication = ((AnySignApplication)getActivity().getApplication());
                // Passes false for the same flag that InitializationFragment reads from the
                // RESET_APP_SAVE_CODE extra.
                anySignApplication.reset(false);
                Intent initActivityIntent;
                // A static flag on InitializationActivity picks the TV screen or the handheld
                // screen.
                if (InitializationActivity.initActivityTV){
                    initActivityIntent = new Intent(getContext(), TVInitializationActivity.class);
                } else {
                    initActivityIntent = new Intent(getContext(), HandDevicesInitializationActivity.class);
                }
                initActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                initActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The activity is finished first and then used to launch the new screen; the
                // finishing activity can still start the intent.
                super.getActivity().finish();
                super.getActivity().startActivity(initActivityIntent);
                Toast.makeText(getContext(), getString(R.string.btn_refresh_text), Toast.LENGTH_SHORT).show();
        });
        return view;
    }
}
