/*
 * Walks the local files screen end to end. It opens the screen as side-menu entry 3, adds an entry
 * by picking a file in FileSelectionActivity and saves it under a name, then reopens the row and
 * renames it. The list, row and save helpers look up views in whichever activity the host shows at
 * that moment, so they only work while the setup activity is in front.
 */
package com.pririvex.anysign.anysignjs.fragments;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.Ui;
import com.pririvex.anysign.anysignjs.view.InitializationActivity;
import com.pririvex.anysign.filemanager.FileSelectionActivity;

import host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ListLocalFilesFragmentTest {
    private final AndroidHost host = new AndroidHost(true);

    @After
    public void tearDown() {
        host.stop();
    }

    private RecyclerView list() {
        return host.activity().findViewById(R.id.rvFileList);
    }

    /**
     * Reads one TextView from the row bound at an adapter position. The row must be laid out, or
     * findViewHolderForAdapterPosition returns null and this throws.
     */
    private String row(int position, int id) {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Types a name and presses save, then steps the host once so the fragment change runs. Saving
     * must lead back to the list fragment.
     */
    private void save(String name) {
        ((EditText) host.activity().findViewById(R.id.teEditName)).setText(name);
        host.activity().findViewById(R.id.btnSave).performClick();
        host.step();
        assertTrue(Ui.content(host, R.id.content_layout) instanceof ListLocalFilesFragment);
    }

    @Test
    public void addAPickedFileThenEditItsName() throws Exception {
        Ui.launchPastIntro(host);
        Ui.untilPollAnswered(host);
        Ui.menu(host, 3);
        // Before any file is added, the empty-list label is visible and the adapter holds no rows.
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.tvEmptyListLocalFiles).getVisibility());
        assertEquals(0, list().getAdapter().getItemCount());

        host.activity().findViewById(R.id.ibAdd).performClick();
        host.step();
        assertTrue(Ui.content(host, R.id.content_layout) instanceof FileParamsFragment);
        File storage = Environment.getExternalStorageDirectory();
        // A new entry's path field starts at a folder inside external storage, before any file is
        // picked.
        assertEquals(new File(storage, "AnySignJS").getPath(), Ui.text(host.activity(), R.id.etEditFilePath));

        File picked = new File(storage, "logo.png");
        // Creates the file so the picker can list it. createNewFile returns false if the file
        // already exists, which fails the test.
        assertTrue(picked.createNewFile());
        host.activity().findViewById(R.id.etEditFilePath).performClick();
        host.runUntil("the file picker", 3000, () -> host.activity() instanceof FileSelectionActivity);
        ListView files = host.activity().findViewById(R.id.lvFiles);
        // The search loop has no upper bound, so logo.png must appear among the picker's items.
        int position = 0;
        while (!files.getAdapter().getItem(position).equals("logo.png")) position++;
        // Clicking the row returns to the setup activity with the picked path filled in.
        files.performItemClick(null, position, position);
        host.runUntil("the file's params", 3000, () -> host.activity() instanceof InitializationActivity);
        assertEquals(picked.getPath(), Ui.text(host.activity(), R.id.etEditFilePath));
        save("Logo");
        assertEquals(View.INVISIBLE, host.activity().findViewById(R.id.tvEmptyListLocalFiles).getVisibility());
        assertEquals("Logo", row(0, R.id.tvFileTitle));
        assertEquals(picked.getPath(), row(0, R.id.tvPath));

        // Clicking a saved row reopens the form with that row's stored name and path.
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        host.step();
        assertEquals("Logo", Ui.text(host.activity(), R.id.teEditName));
        assertEquals(picked.getPath(), Ui.text(host.activity(), R.id.etEditFilePath));
        save("Company logo");
        // Renaming edits the existing entry: there is still one row, now titled Company logo.
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Company logo", row(0, R.id.tvFileTitle));
    }
}
