/*
 * Checks that a page named as a preload URL in the show content is downloaded into the local cache
 * and then served from that cache. The second test reuses the first test's run and plants an older
 * leftover copy next to the cached one. It then pushes content marked for update, so the page is
 * fetched again, and the fresh copy must still be served.
 */
package com.pririvex.anysign.anysignjs.network.xwalk;

import com.google.common.hash.Hashing;
import com.pririvex.anysign.anysignjs.StandIns;
import com.pririvex.anysign.anysignjs.helpers.Misc;

import com.pririvex.anysign.anysignjs.view.ShowStart;

import host.AndroidHost;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.pririvex.anysign.anysignjs.view.ShowStart.content;
import static com.pririvex.anysign.anysignjs.view.ShowStart.file;
import static com.pririvex.anysign.anysignjs.view.ShowStart.scene;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UrlLocalCacheServiceTest {
    /**
     * A get-raw URL whose percent-encoded url parameter names the page. The cache names its file
     * after the SHA-256 of this whole string.
     */
    private static final String PAGE = "https://content-host.example/remote-site/get-raw?url=https%3A%2F%2Fnews.example%2Ftoday";

    private final AndroidHost host = new AndroidHost(true);
    private final ShowStart show = new ShowStart(host);

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void preloadUrlIsFetchedIntoTheCacheAndServedFromThere() throws Exception {
        show.start(content(file(101, "red.png", 0, 0), scene(11, 1, 2, 1, 0, 101), "", "\"" + PAGE + "\""));
        assertServedFromTheCache();
    }

    /** A fresh download of the page is kept when an older one of it was left over in the cache folder. */
    @Test
    public void aLeftoverOlderDownloadDoesNotCostTheFreshOne() throws Exception {
        preloadUrlIsFetchedIntoTheCacheAndServedFromThere();
        // Cache file path: the cache folder under the downloads directory, plus the hex SHA-256 of
        // the page URL. The .time file beside it is expected to change when the page is fetched
        // again.
        String cached = UrlLocalCache.getCachePath(Misc.getExternalFilesDownloadsDir(host.app)) + "/" + Hashing.sha256().hashString(PAGE, StandardCharsets.UTF_8);
        File time = new File(cached + ".time");
        String saved = StandIns.read(time);
        // An older copy, left with a -t-1 suffix beside the cached file.
        FileUtils.write(new File(cached + "-t-1"), "old", StandardCharsets.UTF_8);
        // The same scene, with a new timestamp on file 101 and need_update switched to true, so
        // the player fetches its content again.
        show.player(content(file(101, "red.png", 1800000000, 0), scene(11, 1, 2, 1, 0, 101), "", "\"" + PAGE + "\"")
                .replace("\"need_update\":false", "\"need_update\":true"));
        host.runUntil("the page fetched again", 30000, () -> !saved.equals(StandIns.read(time)));
        assertServedFromTheCache();
    }

    private void assertServedFromTheCache() throws Exception {
        // the resource client serves a get-raw page only from the cache, else the view loads it from the network
        host.runUntil("the page in the cache", 15000, () -> {
            show.view().loadUrl(PAGE);
            return show.response() != null;
        });
        // The served body must equal the news.html page in the data folder, read as UTF-8.
        assertEquals(FileUtils.readFileToString(new File(StandIns.DATA, "pages/news.html"), StandardCharsets.UTF_8), show.served());
    }
}
