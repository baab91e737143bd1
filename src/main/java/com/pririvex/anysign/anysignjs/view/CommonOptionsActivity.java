/*
 * Screen with a list layout and a menu button that shows a file's details in a fragment stacked
 * over the list. showFileInfoFragment puts the LocalFile into the fragment arguments under the key
 * fileWrap, replaces the content of flFragmentWrapper and adds the change to the back stack. The
 * menu button and the back key share one rule: pop the details fragment if the back stack has an
 * entry, otherwise close the activity.
 */
package com.pririvex.anysign.anysignjs.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.ImageButton;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.fragments.FileParamsFragment;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.retrofit.DTO.LocalFile;

public class CommonOptionsActivity extends AnySignActivity {
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate, which requests the no-title window feature that has to come
        // before any content view.
        setContentView(R.layout.activity_local_files_option);

        fragmentManager = getSupportFragmentManager();

        ImageButton imMenu = findViewById(R.id.imMenu);
        imMenu.setOnClickListener(v -> backButtonEvent());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterManagers();
    }

    private void unregisterManagers() {
    }

    public void showFileInfoFragment(LocalFile localFile) {
        Bundle fileBundle = new Bundle();
        fileBundle.putSerializable("fileWrap", localFile);

        FileParamsFragment fileParamsFragment = new FileParamsFragment();
        fileParamsFragment.setArguments(fileBundle);
        replaceFragment(fileParamsFragment);
    }

    private void replaceFragment(Fragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.flFragmentWrapper, fragment);
        // The back-stack entry lets backToList pop the details fragment and show the list again.
        ft.addToBackStack("fileInfo");
        ft.commit();
    }

    public void backToList() {
        fragmentManager.popBackStack();
    }

    @Override 	//Need to catch back button press
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)  {
            backButtonEvent();
        }
        // super.onKeyDown is never called, and false is returned for every key, including back
        // after it has been handled.
        return false;
    }

    private void backButtonEvent() {
        if (fragmentManager.getBackStackEntryCount() != 0) {
            backToList();
        } else {
            finish();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        Log.d("ANYSIGN", "onUserLeaveHint");
        AnySignPreferences.getInstance().saveClosedByUser(true);

        super.onUserLeaveHint();
    }
}
