/*
 * Checks what starting the app sets up. The database file is on disk and accepts a local file row.
 * A launch brings up both background services. The stored code changes from 0 to one the server
 * issued, and the status service reports under that code. The waits run in this order because the
 * code is read only after it has left 0.
 */
package com.pririvex.anysign.anysignjs.helpers;

import com.pririvex.anysign.anysignjs.StandIns;
import com.pririvex.anysign.anysignjs.database.managers.LocalFileManager;
import com.pririvex.anysign.anysignjs.database.managers.MainDBManager;
import com.pririvex.anysign.anysignjs.retrofit.DTO.LocalFile;
import com.pririvex.anysign.anysignjs.services.AnysignLogsService;
import com.pririvex.anysign.anysignjs.services.AnysignStatusControlService;

import host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnySignApplicationTest {
    private final AndroidHost host = new AndroidHost(true);

    @After
    public void tearDown() {
        host.stop();
    }

    /** The application as Robolectric creates it; then the launcher, as a person taps the icon. */
    @Test
    public void startSetsUpDatabaseAndServicesWhichReportTheCodeFromTheServer() {
        File db = new File(MainDBManager.getDataBaseHelper().getDataBasePath());
        // The database file must already exist before any activity is launched.
        assertTrue("copied from assets", db.isFile());
        LocalFileManager localFiles = new LocalFileManager(MainDBManager.getDataBaseHelper());
        localFiles.saveData(new LocalFile().withExternalId(201).withName("Logo").withInputUrl("/sdcard/logo.png"));
        // A saved row reads back with its name, so the table accepts writes.
        assertEquals("Logo", localFiles.getAllData().get(0).getName());

        host.launch();
        host.runUntil("both services", 5000, () -> host.service(AnysignStatusControlService.class) != null
                && host.service(AnysignLogsService.class) != null);
        // The stored code is 0 until the server issues one, so the wait ends when it changes.
        host.runUntil("a code from the server", 20000, () -> !"0".equals(AnySignPreferences.getInstance().getPlayerCode()));
        String code = AnySignPreferences.getInstance().getPlayerCode();
        // The code must appear as a whole line, followed by a newline, in the server's record of
        // new codes.
        assertTrue(StandIns.read(new File(StandIns.RECORDS, "new-codes.txt")).contains(code + "\n"));
        // Reports for a code land in status.log under that code's own record folder; a timing
        // field there means a report arrived.
        host.runUntil("the status service reports that code", 15000,
                () -> StandIns.read(new File(StandIns.RECORDS, code + "/status.log")).contains("\"timing\""));
    }
}
