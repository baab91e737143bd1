/*
 * Abstract setup screen that builds the toolbar and side drawer, obtains an
 * InitializationPresenter in onResume and launches IntroActivity for a result until preferences
 * record that the intro was seen. The presenter outlives activity recreation through a
 * SaveFragment added under TAG: onPause hands the presenter to the fragment, and
 * createPresenterReal finds the fragment by tag, reuses its presenter and rebinds it with
 * initElements. Key presses, saved state and drawer menu clicks go to the presenter. Storage
 * permission results go to the current InitializationFragment.
 */
package com.pririvex.anysign.anysignjs.view;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.fragments.InitializationFragment;
import com.pririvex.anysign.anysignjs.fragments.SaveFragment;
import com.pririvex.anysign.anysignjs.helpers.AnySignApplication;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.helpers.Misc;
import com.pririvex.anysign.anysignjs.presenter.InitializationPresenter;

import java.util.ArrayList;

import za.co.riggaroo.materialhelptutorial.TutorialItem;

public abstract class InitializationActivity extends AnySignActivity {

    private static final String TAG = "InitId";

    /**
     * Request code matched in onRequestPermissionsResult to recognise the storage permission
     * request.
     */
    private static final int PERMISSIONS_REQUEST = 777;

    /**
     * Request code for the intro; only a RESULT_OK reply with this code marks the intro as shown.
     */
    protected static final int REQUEST_AFTER_INTRO = 333;

    /**
     * Static, so it keeps its value across activity instances in the process;
     * TVInitializationActivity sets it and ShowActivity reads it to pick which setup activity to
     * open.
     */
    public volatile static boolean initActivityTV = false;

    protected InitializationPresenter mPresenter;
    private ListView listViewSliding;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    /**
     * Set once in onCreate; later scrolling of the list does not update it.
     */
    int firstListItemPosition;

    /**
     * Read from the "main" extra on every onResume and defaults to true; ShowActivity starts this
     * screen with false.
     */
    public boolean mMainRegime;
    private SaveFragment mSaveFragment;

    public InitializationPresenter getPresenter() {
        return mPresenter;
    }

    public ListView getListViewSliding() {
        return listViewSliding;
    }

    public DrawerLayout getDrawerLayout() {
        return this.drawerLayout;
    }

    public boolean getMainRegime() {
        return mMainRegime;
    }

    /**
     * A RESET_APP extra resets the application and keeps settings only when RESET_APP_SAVE_CODE is
     * true. Otherwise, if Misc.checkSU_AndSave reports false and write permission is missing,
     * storage permissions are requested. Every path returns false.
     */
    private boolean checkInitialisation() {

        Intent intent = getIntent();
        AnySignApplication app = (AnySignApplication) getApplication();

        final boolean reset = intent.getBooleanExtra("RESET_APP", false);
        if (reset) {
            final boolean saveSettings = intent.getBooleanExtra("RESET_APP_SAVE_CODE", false);
            app.reset(saveSettings);
            return false;
        }
        if (!Misc.checkSU_AndSave(AnySignPreferences.getInstance()))
        {
            // check permissions
            if (!isPermissionsGranted()) {
                // request base permissions
                doRequestPermissions();
                return false;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ANYSIGN", "InitializationActivity.onCreate");

        setContentView(R.layout.activity_initialization);

        // set menu and create side panel
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        // Both drawer callbacks invalidate the options menu so it is rebuilt for the new open or
        // closed state.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, R.string.drawer_opened, R.string.drawer_closed) {
            public void onDrawerOpened(View drawer) {
                super.onDrawerOpened(drawer);
                invalidateOptionsMenu();
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }
        };
        // The toggle must be registered as a listener to track drawer slides and keep its
        // indicator in step.
        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        listViewSliding = findViewById(R.id.lv_sliding_menu);
        listViewSliding.setItemsCanFocus(true);
        listViewSliding.setSelection(1);

        firstListItemPosition = listViewSliding.getFirstVisiblePosition();
        drawerLayout = findViewById(R.id.drawer_layout);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after any state restore, so the toggle indicator matches whether the drawer was
        // left open.
        actionBarDrawerToggle.syncState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Relies on mPresenter having been created in onResume, which precedes saving state in the
        // normal lifecycle.
        mPresenter.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // On recreation this runs before onResume, so the presenter does not exist yet; it is
        // built or recovered from the SaveFragment before state is applied to it.
        createPresenter();
        mPresenter.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ANYSIGN", "InitializationActivity.onActivityResult");
        // A cancelled intro leaves the flag unset, so the next onResume launches the intro again.
        if (resultCode == RESULT_OK && requestCode == REQUEST_AFTER_INTRO) {
            Log.d("ANYSIGN", "InitializationActivity.onActivityResult REQUEST_AFTER_INTRO");
            AnySignPreferences.getInstance().setIntroWasShowed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Gives the fragment the current presenter so a recreated instance can take it over in
        // createPresenterReal.
        mSaveFragment.setPresenter(mPresenter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ANYSIGN", "InitializationActivity.onResume");
        Intent intent = getIntent();
        mMainRegime = intent.getBooleanExtra("main", true);

        // Does nothing when a presenter already exists, for example one created in
        // onRestoreInstanceState.
        createPresenter();

        // When the intro returns RESULT_OK, onActivityResult runs before this onResume, so the
        // flag is already set and the intro is not relaunched.
        if (!wasIntroShowed()) {
            showIntro();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private boolean wasIntroShowed() {
        return AnySignPreferences.getInstance().wasIntroShowed();
    }

    private void showIntro() {
        {
            // Five slides; backgrounds alternate between the slide1 and slide2 colours, except
            // slide 3, which has its own colour.
            TutorialItem tutorialItem1 = new TutorialItem(R.string.intro_slide1_title, R.string.intro_slide1_text, R.color.anysign_intro_back_slide1, R.color.anysign_trans, R.drawable.infographics1);
            TutorialItem tutorialItem2 = new TutorialItem(R.string.intro_slide2_title, R.string.intro_slide2_text, R.color.anysign_intro_back_slide2, R.color.anysign_trans, R.drawable.infographics2);
            TutorialItem tutorialItem3 = new TutorialItem(R.string.intro_slide3_title, R.string.intro_slide3_text, R.color.anysign_intro_back_slide3, R.color.anysign_trans, R.drawable.infographics3);
            TutorialItem tutorialItem4 = new TutorialItem(R.string.intro_slide4_title, R.string.intro_slide4_text, R.color.anysign_intro_back_slide1, R.color.anysign_trans, R.drawable.infographics4);
            TutorialItem tutorialItem5 = new TutorialItem(R.string.intro_slide5_title, R.string.intro_slide5_text, R.color.anysign_intro_back_slide2, R.color.anysign_trans, R.drawable.infographics5);

            ArrayList<TutorialItem> tutorialItems = new ArrayList<TutorialItem>();
            tutorialItems.add(tutorialItem1);
            tutorialItems.add(tutorialItem2);
            tutorialItems.add(tutorialItem3);
            tutorialItems.add(tutorialItem4);
            tutorialItems.add(tutorialItem5);

            Intent intent = new Intent(InitializationActivity.this, IntroActivity.class);
            intent.putParcelableArrayListExtra("tutorial_items", tutorialItems);
            startActivityForResult(intent, REQUEST_AFTER_INTRO);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key goes to the presenter, and its return value decides whether the event counts
        // as consumed.
        return mPresenter.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True means the toggle handled the drawer icon. If the drawer then reports open, the
        // presenter takes its select action and the item is passed on; otherwise the click is
        // consumed here.
        if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                mPresenter.setActionBySelect();
                return super.onOptionsItemSelected(item);
            } else {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Early return avoids a second presenter. createPresenterReal repeats the check, so direct
     * calls to it also return early.
     */
    public void createPresenter() {
        if (mPresenter != null) {
            return;
        }
        createPresenterReal();
    }

    public void createPresenterReal() {
        if (mPresenter != null) {
            return;
        }
        // A fragment under TAG means this instance is a recreation. Its presenter is reused and
        // rebound to the new activity through initElements instead of being rebuilt.
        Fragment pFragment = getFragmentManager().findFragmentByTag(TAG);
        if (pFragment != null)
        {
            mSaveFragment = (SaveFragment)pFragment;

            mPresenter = (InitializationPresenter)mSaveFragment.getPresenter();

            mPresenter.initElements(this);
        }
        else
        {
            // add new fragment and mPresenter
            mPresenter = new InitializationPresenter(this);
            mSaveFragment = new SaveFragment();
            // Added without a container, so it carries no view; TAG is the name the lookup above
            // searches for.
            getFragmentManager().beginTransaction().add(mSaveFragment, TAG).commit();
        }

        // Runs on both paths, so the side menu starts closed after creation or recovery.
        mPresenter.closeSlide(); // close side menu
    }

    @Override
    protected void onUserLeaveHint() {
        Log.d("ANYSIGN", "onUserLeaveHint");
        // Leaving by Home or a similar action is recorded as a close by the user.
        AnySignPreferences.getInstance().saveClosedByUser(true);
        super.onUserLeaveHint();
    }

    /**
     * Checks only write access, although doRequestPermissions asks for read and write.
     */
    public boolean isPermissionsGranted() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    public void doRequestPermissions() {
        ActivityCompat.requestPermissions(
                this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE },
                PERMISSIONS_REQUEST);
    }

    /**
     * Callback for the result of the base permissions request.
     *
     * @param requestCode  The request code passed to the permissions request.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST) {
            // Only the first result, write access, is inspected; an empty array from a cancelled
            // request falls into the not-granted branch.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                Log.d("ANYSIGN", "Base application permissions granted");

            } else {
                // request is canceled
                Log.e("ANYSIGN", "Base application permissions not granted");
            }

            // Looks the fragment up in the support FragmentManager, which is separate from the
            // framework FragmentManager that holds the SaveFragment. Any other fragment type
            // produces the unknown-error toast.
            android.support.v4.app.Fragment fragment = getSupportFragmentManager().getPrimaryNavigationFragment();
            if (fragment instanceof InitializationFragment) {
                ((InitializationFragment) fragment).onAfterPermissionsGranted();
            } else {
                Toast.makeText(getApplicationContext(), R.string.initialization_error_init_unknown, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
