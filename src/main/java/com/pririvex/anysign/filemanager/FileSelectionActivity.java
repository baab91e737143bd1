package com.pririvex.anysign.filemanager;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.helpers.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The file picker of the local files screen. Lists the folders and then the files of a folder of
 * external storage, starting at its root; hidden entries (names starting with ".") are left out.
 * Folders show with a trailing "/". Tapping a folder opens it, the ".." row (absent at the root)
 * and Back go up, Back at the root leaves without a choice. Tapping a file stores its absolute
 * path in currentPath and finishes; the caller reads it in onResume.
 */
public class FileSelectionActivity extends Activity {
    private static final String LOG_TAG = "ANYSIGN_FILES";

    /**
     * The chosen file's absolute path, or "" when nothing is chosen. Never null.
     */
    public static String currentPath = "";

    private File mRootDir;
    private File mCurrentDir;
    private final List<File> mEntries = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private TextView mCurrentDirText;
    private TextView mEmptyText;

    public static void clearPath() {
        currentPath = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_selection);

        mCurrentDirText = findViewById(R.id.tvCurrentDir);
        mEmptyText = findViewById(R.id.tvFilesEmpty);
        ListView listView = findViewById(R.id.lvFiles);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onEntryClick(position));

        mRootDir = Environment.getExternalStorageDirectory();
        openDir(mRootDir);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && canGoUp()) {
            openDir(mCurrentDir.getParentFile());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onEntryClick(int position) {
        File entry = mEntries.get(position);
        if (entry == null) {
            // the ".." row
            if (canGoUp())
                openDir(mCurrentDir.getParentFile());
        } else if (entry.isDirectory()) {
            openDir(entry);
        } else {
            currentPath = entry.getAbsolutePath();
            Log.d(LOG_TAG, "File selected: " + currentPath);
            setResult(RESULT_OK);
            finish();
        }
    }

    private void openDir(File dir) {
        mCurrentDir = dir;
        mCurrentDirText.setText(dir.getAbsolutePath());

        List<File> folders = new ArrayList<>();
        List<File> files = new ArrayList<>();
        File[] listed = dir.listFiles();
        if (listed == null) {
            Log.w(LOG_TAG, "Cannot read folder " + dir.getAbsolutePath());
            listed = new File[0];
        }
        for (File f : listed) {
            if (f.getName().startsWith("."))
                continue;
            if (f.isDirectory())
                folders.add(f);
            else
                files.add(f);
        }
        Comparator<File> byName = (a, b) -> a.getName().toLowerCase(Locale.ENGLISH)
                .compareTo(b.getName().toLowerCase(Locale.ENGLISH));
        Collections.sort(folders, byName);
        Collections.sort(files, byName);

        mEntries.clear();
        List<String> rows = new ArrayList<>();
        if (canGoUp()) {
            mEntries.add(null);
            rows.add("..");
        }
        for (File f : folders) {
            mEntries.add(f);
            rows.add(f.getName() + "/");
        }
        for (File f : files) {
            mEntries.add(f);
            rows.add(f.getName());
        }
        mAdapter.clear();
        mAdapter.addAll(rows);
        mAdapter.notifyDataSetChanged();
        mEmptyText.setVisibility(folders.isEmpty() && files.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private boolean canGoUp() {
        return !mCurrentDir.equals(mRootDir);
    }
}
