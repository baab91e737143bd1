/*
 * Edit form for a LocalFile: a name field plus a path chosen in a file picker. It either saves a
 * new record or updates the record passed in the arguments. The picker hands its choice back
 * through the static FileSelectionActivity.currentPath, which onResume reads and onPause clears.
 * After saving, the host InitializationActivity's presenter returns to the list.
 */
package com.pririvex.anysign.anysignjs.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.database.managers.LocalFileManager;
import com.pririvex.anysign.anysignjs.database.managers.MainDBManager;
import com.pririvex.anysign.anysignjs.files_controller.DirectoryController;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.presenter.InitializationPresenter;
import com.pririvex.anysign.anysignjs.retrofit.DTO.LocalFile;
import com.pririvex.anysign.anysignjs.view.InitializationActivity;
import com.pririvex.anysign.filemanager.FileSelectionActivity;

public class FileParamsFragment extends AnySignFragment{

    /**
     * Taken from the "fileWrap" argument; null means a new file (SAVE), non-null means EDIT.
     */
    private LocalFile mFileWrap;
    /**
     * Set in onResume, so it is decided before the save button can be pressed.
     */
    private REGIME mCurrentRegime;
    private TextView mPath;
    private EditText mName;
    private LocalFileManager mLocalFileManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_params, container, false);
        // The fragment must be created with an arguments bundle; the "fileWrap" value inside it
        // may be null.
        mFileWrap = (LocalFile) getArguments().get("fileWrap");
        mLocalFileManager = new LocalFileManager(MainDBManager.getDataBaseHelper());
        mName = view.findViewById(R.id.teEditName);
        mPath = view.findViewById(R.id.etEditFilePath);
        // The picked path is not returned here; it arrives via FileSelectionActivity.currentPath,
        // which onResume reads.
        mPath.setOnClickListener(v -> {
                    Intent fileSelectionIntent = new Intent(getContext(), FileSelectionActivity.class);
                    fileSelectionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(fileSelectionIntent);
                }
        );
        Button saveBtn = view.findViewById(R.id.btnSave);
        // SAVE builds a fresh record from name and path. EDIT keeps the internal and external ids,
        // dir and timeUpdate of the wrapped file and replaces only name and path.
        saveBtn.setOnClickListener(v -> {
            if (mCurrentRegime == REGIME.SAVE){
                LocalFile localFile = new LocalFile().withName(mName.getText().toString()).withInputUrl(mPath.getText().toString());
                mLocalFileManager.saveData(localFile);
            } else{
                LocalFile localFile = new LocalFile().withInternalId(mFileWrap.getInternalId()).
                        withName(mName.getText().toString()).
                        withInputUrl(mPath.getText().toString()).
                        withExternalId(mFileWrap.getExternalId()).
                        withDir(mFileWrap.getDir()).
                        withTimeUpdate(mFileWrap.getTimeUpdate());
                mLocalFileManager.uploadData(localFile);
            }
            // The cast requires the host to be an InitializationActivity; with no presenter the
            // screen stays put.
            InitializationPresenter initializationPresenter = ((InitializationActivity)getActivity()).getPresenter();
            if (initializationPresenter != null)
                initializationPresenter.backToList();
        });
        return view;
    }

    @Override
    public void onResume() {
        Log.e("DEBUG", "onResume of LoginFragment");
        super.onResume();
        // A path picked for an existing file is written into mFileWrap, so the EDIT block below
        // shows it.
        if (!FileSelectionActivity.currentPath.isEmpty() && mFileWrap != null) {
            mFileWrap.setInputUrl(FileSelectionActivity.currentPath);
            mPath.setText(mFileWrap.getInputUrl());
        }
        if (this.mFileWrap != null){
            mCurrentRegime = REGIME.EDIT;
            mName.setText(this.mFileWrap.getName());
            mPath.setText(mFileWrap.getInputUrl());
        }
        else{
            // For a new file the picked path is shown if any, otherwise the album directory path.
            mPath.setText(FileSelectionActivity.currentPath.isEmpty() ? new DirectoryController().getAlbumDir().getPath() : FileSelectionActivity.currentPath);
            mCurrentRegime = REGIME.SAVE;
        }
    }

    @Override
    public void onPause() {
        Log.e("DEBUG", "onResume of LoginFragment");
        super.onPause();
        // Opening the picker pauses this fragment, so the path is cleared before the user picks;
        // the picker's choice then survives until the next onResume.
        FileSelectionActivity.clearPath();
    }





    /**
     * SAVE creates a new record, EDIT updates the one passed in.
     */
    public enum REGIME {
        SAVE, EDIT
    }
}
