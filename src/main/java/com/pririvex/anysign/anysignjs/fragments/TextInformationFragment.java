/*
 * Fills an information screen from the shared preferences singleton. When the preferences report
 * initialized, it shows the owner's name, e-mail and creation time; otherwise each of those three
 * shows the no_data string. The player code and a fixed version string are set in every case. All
 * values are read once in onCreateView, and onResume only calls super, so they are not refreshed
 * on resume.
 */
package com.pririvex.anysign.anysignjs.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This fragment shows owner, player code and app version information.
 */
public class TextInformationFragment extends AnySignFragment {

    TextView tvText;
    TextView tvTitle;

    public TextInformationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_information, container, false);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvText = view.findViewById(R.id.txText);

        TextView tvNameOwner = view.findViewById(R.id.tvNameOwnerValue);
        TextView tvEmailOwner = view.findViewById(R.id.tvEmailOwnerValue);
        TextView tvCreatedOwner = view.findViewById(R.id.tvCreatedOwnerValue);
        TextView tvVersionOfApp = view.findViewById(R.id.tvVersionOfAppValue);

        // getInstance returns null until setInstance has run, so this screen depends on the
        // application having set up the preferences first.
        if (AnySignPreferences.getInstance().isInitialized()) {
            tvNameOwner.setText(AnySignPreferences.getInstance().getNameOwner());
            tvEmailOwner.setText(AnySignPreferences.getInstance().getsEmail());
            // The stored creation time is multiplied by 1000 to get milliseconds, e.g. 1600000000
            // becomes 1600000000000; the long literal makes the product a long.
            Date date = new Date(AnySignPreferences.getInstance().getCreatedAt() * 1000L);
            // Shows the date and time in the device's default time zone; the stored value is
            // epoch seconds.
            tvCreatedOwner.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
        } else {
            tvNameOwner.setText(getText(R.string.no_data));
            tvEmailOwner.setText(getText(R.string.no_data));
            tvCreatedOwner.setText(getText(R.string.no_data));
        }

        TextView tvUserCodeValue = view.findViewById(R.id.tvUserCodeValue);
        tvUserCodeValue.setText(AnySignPreferences.getInstance().getPlayerCode());
        tvVersionOfApp.setText("2.92_build-2587");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
