/*
 * Shows the locally stored files in a vertical list and lets the user start adding one.
 * onCreateView inflates the layout, keeps the empty-list label and the RecyclerView in fields, and
 * wires the add button to the host activity's presenter. onResume reads every row from the
 * database and installs a new adapter, so the list is rebuilt each time the fragment returns to
 * the foreground.
 */
package com.pririvex.anysign.anysignjs.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.adapters.LocalFilesAdapter;
import com.pririvex.anysign.anysignjs.database.managers.MainDBManager;
import com.pririvex.anysign.anysignjs.database.models.LocalFilesModel;
import com.pririvex.anysign.anysignjs.retrofit.DTO.LocalFile;
import com.pririvex.anysign.anysignjs.view.InitializationActivity;

import java.util.ArrayList;

public class ListLocalFilesFragment extends AnySignFragment {

    private RecyclerView mRecyclerView;
    private TextView tvEmptyListLocalFiles;

    public ListLocalFilesFragment() {
    }

    /**
     * The cast is unchecked, so hosting this fragment in any other activity throws
     * ClassCastException when the add button is pressed.
     */
    public InitializationActivity getOwnerActivity() {
        return (InitializationActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_files_list, container, false);
        tvEmptyListLocalFiles = view.findViewById(R.id.tvEmptyListLocalFiles);
        mRecyclerView = view.findViewById(R.id.rvFileList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        mRecyclerView.setLayoutManager(layoutManager);

        (view.findViewById(R.id.ibAdd)).setOnClickListener(v -> getOwnerActivity().getPresenter().showFileInfoFragment(null));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalFilesModel localFilesModel = new LocalFilesModel(MainDBManager.getDataBaseHelper());
        ArrayList<LocalFile> files = localFilesModel.getAllData();
        LocalFile[] data = new LocalFile[files.size()];
        // INVISIBLE rather than GONE keeps the label's space in the layout while the list has
        // rows.
        if (files.isEmpty()) {
            tvEmptyListLocalFiles.setVisibility(View.VISIBLE);
        } else {
            tvEmptyListLocalFiles.setVisibility(View.INVISIBLE);
        }
        LocalFilesAdapter adapter = new LocalFilesAdapter(files.toArray(data), this);
        mRecyclerView.setAdapter(adapter);
    }
}
