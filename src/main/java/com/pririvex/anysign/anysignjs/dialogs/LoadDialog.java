package com.pririvex.anysign.anysignjs.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.helpers.Misc;

import java.util.Locale;

/**
 * Shows the progress of the downloads: files done / total, the average speed in MB/s and the bytes
 * done / total. The downloader calls showSafe, hideSafe, the count-text switches and every fill*
 * from its worker threads, so each of them posts its work to the main looper. show() and hide()
 * are the Dialog's own and must be called on the UI thread.
 */
public class LoadDialog extends Dialog {
    private static final String LOG_TAG = "ANYSIGN_LOAD_DIALOG";

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final View mCountsLayout;
    private final TextView mFilesText;
    private final TextView mSpeedText;
    private final TextView mBytesText;

    public LoadDialog(Context context, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_load);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        mCountsLayout = findViewById(R.id.llLoadCounts);
        mFilesText = findViewById(R.id.tvLoadFiles);
        mSpeedText = findViewById(R.id.tvLoadSpeed);
        mBytesText = findViewById(R.id.tvLoadBytes);
    }

    /**
     * Shows the dialog unless the owning activity is already going away.
     */
    public void showSafe() {
        mUiHandler.post(() -> {
            if (isOwnerGone()) {
                Log.w(LOG_TAG, "showSafe skipped, the activity is finishing");
                return;
            }
            show();
        });
    }

    /**
     * Dismisses the dialog, also after a plain hide(), so no hidden window stays attached.
     */
    public void hideSafe() {
        mUiHandler.post(this::dismiss);
    }

    public void showCountTexts() {
        mUiHandler.post(() -> mCountsLayout.setVisibility(View.VISIBLE));
    }

    public void hideCountTexts() {
        mUiHandler.post(() -> mCountsLayout.setVisibility(View.GONE));
    }

    /**
     * For example 3 of 10 files shows "Files: 3 / 10".
     */
    public void fillDownloadedFiles(int downloaded, int total) {
        final String text = getContext().getString(R.string.load_dialog_files, downloaded, total);
        mUiHandler.post(() -> mFilesText.setText(text));
    }

    /**
     * megabytesPerSecond is already in MB/s; 5.0 shows "Speed: 5.00 MB/s".
     */
    public void fillDownloadSpeed(double megabytesPerSecond) {
        final String speed = String.format(Locale.ENGLISH, "%.2f", megabytesPerSecond);
        final String text = getContext().getString(R.string.load_dialog_speed, speed);
        mUiHandler.post(() -> mSpeedText.setText(text));
    }

    /**
     * Both counts are written as Misc.humanReadableByteCount with SI units writes them, for
     * example "Downloaded: 1.5 MB / 3.0 MB".
     */
    public void fillDownloadedBytes(long downloaded, long total) {
        final String text = getContext().getString(R.string.load_dialog_bytes,
                Misc.humanReadableByteCount(downloaded, true),
                Misc.humanReadableByteCount(total, true));
        mUiHandler.post(() -> mBytesText.setText(text));
    }

    private boolean isOwnerGone() {
        final Activity owner = getOwnerActivity();
        return owner != null && (owner.isFinishing() || owner.isDestroyed());
    }
}
