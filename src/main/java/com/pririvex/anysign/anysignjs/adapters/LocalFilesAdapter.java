package com.pririvex.anysign.anysignjs.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.fragments.ListLocalFilesFragment;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.retrofit.DTO.LocalFile;

/**
 * Shows a fixed array of local files. Tapping a row opens its info screen through the presenter of
 * the owning fragment's activity.
 */
public class LocalFilesAdapter extends RecyclerView.Adapter<LocalFilesAdapter.ViewHolder> {

    private LocalFile[] mDataset;
    private ListLocalFilesFragment fragment;

    // Provide a reference to the views for each data item
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Set on every bind, so after the view is recycled a click still refers to the file now
         * shown in the row.
         */
        LocalFile fileWrap;

        TextView mTVName;
        TextView mPath;

        ViewHolder(View view) {
            super(view);

            view.setOnClickListener(this);

            mTVName = view.findViewById(R.id.tvFileTitle);
            mPath = view.findViewById(R.id.tvPath);
        }

        @Override
        public void onClick(View view) {
            Log.d("ANYSIGN", String.valueOf(fragment.isHidden()));
            fragment.getOwnerActivity().getPresenter().showFileInfoFragment(fileWrap);
        }
    }

    public LocalFilesAdapter(LocalFile[] dataset, ListLocalFilesFragment fragment) {
        // The array is kept by reference, and the item count always follows its length.
        mDataset = dataset;
        this.fragment = fragment;
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_view_file, parent, false);
        return new ViewHolder(rowView);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.fileWrap = mDataset[position];
        holder.mTVName.setText(mDataset[position].getName());
        holder.mPath.setText(mDataset[position].getInputUrl());
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.length;
    }

}
