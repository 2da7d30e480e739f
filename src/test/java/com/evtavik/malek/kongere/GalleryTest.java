/*
 * Tests the gallery end to end. buyAndOpen puts products in the bag, pays for them from server
 * credit through SHOP, and opens the gallery from MainActivity's menu. The tests check that
 * downloads land in myfiles and in the local table, and that Owened then lists and plays them.
 * They also check that search and delete reload the list without duplicates. Two failures, an
 * unknown session token and a full volume, must leave the row ready for a retry. Before each test
 * the file system reports free space and the media player reports a playable file; after each test
 * the player thread is stopped.
 */
package com.evtavik.malek.kongere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public class GalleryTest extends AppTest {
    private gallery gallery;
    private Owened owened;

    @Before
    public void deviceHasRoomAndPlaysAudio() {
        // Gives filesDir 100000 blocks in total, all of them free and available, so downloads see
        // enough room.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        // Every data source reports a duration of 3600000 ms with no preparation delay, so the
        // player can start on a downloaded file.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    @After
    public void stopPlayerThread() {
        // Owened's player thread would otherwise keep running after the test.
        if (owened != null && owened.thread != null) {
            owened.thread.interrupt();
        }
    }

    /**
     * Logs in, pays for the products in the bag from credit, and opens the gallery from the main
     * screen's menu.
     */
    private RecyclerView buyAndOpen(int... pids) throws Exception {
        MainActivity main = start(MainActivity.class, logIn());
        for (int pid : pids) {
            shopitem item = new shopitem();
            // Only the product id is varied; name and code get empty text rather than being left
            // null.
            item.pid = pid;
            item.name = "";
            item.code = "";
            new DataBase(app).insertbag(item);
        }
        // More credit than the purchases cost, so paying from credit succeeds.
        server.giveCredit(PHONE, 1000000);
        SHOP shop = start(SHOP.class, null);
        // This button pays from credit, and SHOP finishes once payment is done.
        shop.findViewById(R.id.button82).performClick();
        waitFor(shop::isFinishing);

        shadowOf(main).clickMenuItem(R.id.gallery);
        // Robolectric records a started activity without launching it, so the recorded intent is
        // started here explicitly.
        gallery = start(gallery.class, nextScreen());
        RecyclerView list = gallery.findViewById(R.id.productlist2);
        // The first page arrives on a background thread, so the list is read only after loading
        // ends.
        waitFor(() -> !gallery.isLoading);
        return list;
    }

    private View download(RecyclerView list, int position) throws Exception {
        OwenedTest.row(list, position).findViewById(R.id.btnasss).performClick();
        // isdownloading turns false when the download task ends. The extra idle lets the row's
        // pending updates run before the row is read again.
        waitFor(() -> !((owenedproductadapter) list.getAdapter()).isdownloading);
        idle();
        // The row is looked up again because its view may have been rebound during the download.
        return OwenedTest.row(list, position);
    }

    private static String name(RecyclerView list, int position) {
        return ((TextView) OwenedTest.row(list, position).findViewById(R.id.txtcodea)).getText().toString();
    }

    @Test
    public void boughtFilesAreListedDownloadedAndThenPlayedOnThePhone() throws Exception {
        RecyclerView list = buyAndOpen(3, 4);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("جزوه آموزشی ۲", name(list, 0));
        assertEquals("کارگاه صوتی ۲", name(list, 1));

        // Downloading row 1 must save 3.mp3 with the same size as the server's file and record its
        // name in the local table.
        View row = download(list, 1);
        assertEquals(new File("stubs/server/data/files/3.mp3").length(), new File(app.getFilesDir(), "myfiles/3.mp3").length());
        assertEquals("کارگاه صوتی ۲", new DataBase(app).getfilename("3.mp3"));
        // The view that appears after a download is the same one the next test clicks to delete
        // the file.
        assertEquals(View.VISIBLE, row.findViewById(R.id.newImageview).getVisibility());

        owened = start(Owened.class, null);
        RecyclerView stored = owened.findViewById(R.id.productlist2);
        waitFor(() -> !owened.isLoading);
        // Owened reads the local table, so only the one downloaded file is listed there.
        assertEquals(1, stored.getAdapter().getItemCount());
        OwenedTest.play(owened, stored);
        assertEquals("کارگاه صوتی ۲", ((TextView) owened.dialog.findViewById(R.id.textView21)).getText().toString());
    }

    @Test
    public void aSearchOrADeleteShowsTheListAfreshWithNoRowTwice() throws Exception {
        RecyclerView list = buyAndOpen(3, 4);
        SearchView search = gallery.findViewById(R.id.searchViewe12);
        // The query must narrow the server's list to the single row whose code matches.
        search.setQuery("A103", false);
        waitFor(() -> !gallery.isLoading && list.getAdapter().getItemCount() == 1);
        assertEquals("کارگاه صوتی ۲", name(list, 0));
        search.setQuery("", false);
        waitFor(() -> !gallery.isLoading && list.getAdapter().getItemCount() == 2);

        // Deleting row 0 removes 4.pdf and clears its stored path. Both rows are still listed
        // afterwards, because the server still lists both purchases.
        download(list, 0).findViewById(R.id.newImageview).performClick();
        waitFor(() -> !gallery.isLoading);
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertFalse(new File(app.getFilesDir(), "myfiles/4.pdf").exists());
        assertEquals("", new DataBase(app).getfileadd("4"));
    }

    @Test
    public void aDownloadAfterTheSessionEndedOrWithTheVolumeFullFailsReadyToRetryAndTheListCloses() throws Exception {
        RecyclerView list = buyAndOpen(3);
        // Kept so the real session can be restored for the second failure.
        String token = JSDL.Token;
        // The server refuses this token, so the download must fail, show the connection-failure
        // text on the row and leave no file.
        JSDL.Token = "ended";
        View row = download(list, 0);
        assertEquals("اتصال ناموفق", ((TextView) row.findViewById(R.id.textView15)).getText().toString());
        assertFalse(new File(app.getFilesDir(), "myfiles/3.mp3").exists());
        // A fresh gallery opened under the refused session must finish itself.
        gallery ended = start(gallery.class, null);
        waitFor(ended::isFinishing);

        JSDL.Token = token;
        // Zero free and available blocks make the download report insufficient space and save
        // nothing.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 0, 0);
        row = download(list, 0);
        assertEquals("فضای ناکافی", ((TextView) row.findViewById(R.id.textView15)).getText().toString());
        assertFalse(new File(app.getFilesDir(), "myfiles/3.mp3").exists());
        assertEquals("", new DataBase(app).getfileadd("3"));

        // With room restored, the same row downloads on retry.
        deviceHasRoomAndPlaysAudio();
        download(list, 0);
        assertTrue(new File(app.getFilesDir(), "myfiles/3.mp3").exists());
    }
}
