/*
 * Manages the initialization screen's side drawer and the fragment shown in its content area. The
 * drawer list holds a logo row at position 0, followed by the menu entries; an extra first entry
 * appears when the activity's main regime is on, which shifts the position-to-fragment mapping by
 * one. A click, setActionBySelect or the constructor passes a position to getNewFragment, and a
 * non-null fragment closes the drawer and replaces the content, pushing onto the back stack that
 * backToList pops. While the drawer is open, the D-pad only moves the highlighted row; back closes
 * the drawer or asks whether to close the app.
 */
package com.pririvex.anysign.anysignjs.presenter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.view.KeyEvent;
import android.widget.ListView;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.adapters.SlidingMenuAdapter;
import com.pririvex.anysign.anysignjs.database.ItemSlideMenu;
import com.pririvex.anysign.anysignjs.database.LogoSlideItem;
import com.pririvex.anysign.anysignjs.database.SlideItem;
import com.pririvex.anysign.anysignjs.dialogs.DialogChoice;
import com.pririvex.anysign.anysignjs.dialogs.IChoiceDialogYesNo;
import com.pririvex.anysign.anysignjs.fragments.AnySignFragment;
import com.pririvex.anysign.anysignjs.fragments.ChangeCodeFragment;
import com.pririvex.anysign.anysignjs.fragments.FileParamsFragment;
import com.pririvex.anysign.anysignjs.fragments.InitializationFragment;
import com.pririvex.anysign.anysignjs.fragments.ListLocalFilesFragment;
import com.pririvex.anysign.anysignjs.fragments.TextInformationFragment;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.retrofit.DTO.LocalFile;
import com.pririvex.anysign.anysignjs.view.InitializationActivity;

import java.util.ArrayList;
import java.util.List;

public class InitializationPresenter extends BasePresenter{

    private List<SlideItem> listSliding;
    private SlidingMenuAdapter adapter;
    private ListView listViewSliding;

    private FragmentManager fragmentManager;

    private InitializationActivity initializationActivity = null;

    public InitializationPresenter(InitializationActivity initializationActivity) {
        // mActivity stays null here; every use of the activity goes through getActivity, which
        // returns the field that initElements sets.
        super(null);
        fragmentManager = initializationActivity.getSupportFragmentManager();
        initElements(initializationActivity);
        // initElements must come first, since getNewFragment uses the adapter and getActivity.
        // Position 1 opens InitializationFragment in main regime and ChangeCodeFragment otherwise.
        replaceFragment(1);
    }

    private SlidingMenuAdapter getAdapter() {
        return adapter;
    }

    /**
     * Binds to the given activity and rebuilds the drawer list and its adapter from scratch.
     */
    public void initElements(InitializationActivity initializationActivity) {
        this.initializationActivity = initializationActivity;
        listViewSliding = this.initializationActivity.getListViewSliding();
        sliderInitialization();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected InitializationActivity getActivity() {
        return initializationActivity;
    }

    /**
     * Builds five rows in main regime (logo plus four entries) and four otherwise, and checks row
     * 0, the logo.
     */
    private void sliderInitialization() {
        listSliding = new ArrayList<>();
        listSliding.add(new LogoSlideItem());
        if (getActivity().getMainRegime())
            listSliding.add(new ItemSlideMenu(R.drawable.ic_settings_applications,
                    initializationActivity.getString(R.string.btn_main)));
        listSliding.add(new ItemSlideMenu(R.drawable.ic_refresh,
                initializationActivity.getString(R.string.btn_refresh)));
        listSliding.add(new ItemSlideMenu(R.drawable.ic_file2,
                initializationActivity.getString(R.string.btn_loc_file_path)));
        listSliding.add(new ItemSlideMenu(R.drawable.ic_anysign,
                initializationActivity.getString(R.string.btn_about)));
        adapter = new SlidingMenuAdapter(initializationActivity, listSliding);
        listViewSliding.setAdapter(adapter);
        listViewSliding.setItemChecked(0, true);
        // The raw row position, including the logo row, is passed on; position 0 maps to no
        // fragment, so tapping the logo only moves the highlight.
        listViewSliding.setOnItemClickListener(
                (parent, view, position, id) -> setPosition(position));
    }

    private void setPosition(int position) {
        replaceFragment(position);
    }

    /**
     * Opens the fragment for the row the adapter has highlighted, for example after setSelection
     * has moved it with the D-pad.
     */
    public void setActionBySelect() {
        replaceFragment(getAdapter().getCurrentSelection());
    }

    private void replaceFragment(int pos) {
        AnySignFragment fragment = getNewFragment(pos);
        // For a position with no fragment, the drawer stays open and the content stays unchanged.
        if (fragment != null) {
            closeSlide();
            replaceFragment(fragment, null);
        }
    }

    /**
     * Returning true consumes the key. Up and down are swallowed while the drawer is closed; while
     * it is open, they move the highlight and then return false, so default handling still runs.
     * Back is always consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: {
                if (!getActivity().getDrawerLayout().isDrawerOpen(GravityCompat.START))
                    return true;
                setSelection(false);
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (!getActivity().getDrawerLayout().isDrawerOpen(GravityCompat.START))
                    return true;
                setSelection(true);
                break;
            }
            case KeyEvent.KEYCODE_BACK: {
                if (getActivity().getDrawerLayout().isDrawerOpen(GravityCompat.START)) {
                    closeSlide();
                } else {
                    new DialogChoice(getActivity(), 0, new IChoiceDialogYesNo() {
                        @Override
                        public void yesAction() {
                            // Only the yes choice saves the closed-by-user flag and finishes the
                            // activity; no leaves everything as it is.
                            Log.e("ANYSIGN","APPLICATION CLOSED BY USER FROM InitializationActivity!");
                            AnySignPreferences.getInstance().saveClosedByUser(true);
                            getActivity().finish();
                        }

                        @Override
                        public void noAction() {
                        }
                    }).show();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Highlights the position even when no fragment matches. Without main regime, each entry sits
     * one row higher; for example, position 1 gives ChangeCodeFragment instead of
     * InitializationFragment.
     */
    private AnySignFragment getNewFragment(int position) {
        updateList(position);
        if (getActivity().getMainRegime()) {
            switch (position) {
                case 1:
                    return new InitializationFragment();
                case 2:
                    return new ChangeCodeFragment();
                case 3:
                    return new ListLocalFilesFragment();
                case 4:
                    return new TextInformationFragment();
            }
        } else {
            switch (position) {
                case 1:
                    return new ChangeCodeFragment();
                case 2:
                    return new ListLocalFilesFragment();
                case 3:
                    return new TextInformationFragment();
            }
        }
        return null;
    }

    /**
     * Passes the file as the serializable "fileWrap" argument and names the back-stack entry
     * "fileInfo", so backToList returns to the fragment shown before it.
     */
    public void showFileInfoFragment(LocalFile fileWrap) {
        Bundle args = new Bundle();
        args.putSerializable("fileWrap", fileWrap);
        final FileParamsFragment fragment = new FileParamsFragment();
        fragment.setArguments(args);
        replaceFragment(fragment, "fileInfo");
    }

    private void replaceFragment(Fragment fragment, String backStackName) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_layout, fragment);
        // Makes the new fragment the primary navigation fragment, so the back stacks of its child
        // fragments are popped before this manager's own entries.
        fragmentTransaction.setPrimaryNavigationFragment(fragment);
        // Every replacement goes onto the back stack, so backToList can return to the previous
        // fragment. The backStackName value becomes the back-stack entry name.
        fragmentTransaction.addToBackStack(backStackName);
        fragmentTransaction.commit();
    }

    public void closeSlide() {
        getActivity().getDrawerLayout().closeDrawer(listViewSliding);
    }

    /**
     * Even the first fragment shown is pushed onto the back stack, so popping it when it is the
     * only entry leaves the content area empty.
     */
    public void backToList() {
        fragmentManager.popBackStack();
    }

    /**
     * Keeps the selection within the menu's entries, 1..4 in main regime and 1..3 otherwise. A
     * selection of 0 or less counts as 1, so for example pressing down from 0 moves to 2.
     */
    private void setSelection(boolean down) {
        int selection = adapter.getCurrentSelection();
        if (selection <= 0) selection = 1;
        if (selection == 1 && !down) return;
        if (selection == listSliding.size() - 1 && down) return;
        selection = down ? ++selection : --selection;
        // Only the highlight moves here; the fragment changes when the row is clicked or
        // setActionBySelect is called.
        updateList(selection);
    }

    private void updateList(int position) {
        // notifyDataSetInvalidated makes the list redraw its rows so the new highlight appears.
        adapter.setSelection(position);
        adapter.notifyDataSetInvalidated();
    }
}
