/*
 * Exercises the Owened screen, which lists files stored on the device. The tests cover playing
 * audio in its player dialog, deleting a file together with its row, handing a PDF to a viewer
 * once storage is granted, searching, and pausing playback during a phone call. owned seeds both
 * the myfiles directory and the DataBase table, and must run before open starts the screen and
 * waits for its load. play then drives the first row's dialog. Before each test the media player
 * is given an hour-long duration, and after each test the progress thread is interrupted so it
 * cannot outlive that test.
 */
package com.evtavik.malek.kongere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class OwenedTest extends AppTest {
    /**
     * Kept in a field so the after-method can reach the player thread of the screen the test
     * opened; it stays null in tests that never call open.
     */
    private Owened owened;

    @Before
    public void devicePlaysAudio() {
        // Robolectric's media player needs info for each data source; 3600000 ms gives every file
        // an hour, so the ten-second jump checked below stays inside the track.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    @After
    public void stopPlayerThread() {
        // Both checks are needed because some tests never open the screen and some never start
        // playback.
        if (owened != null && owened.thread != null) {
            owened.thread.interrupt();
        }
    }

    /**
     * A row of the local table as a download leaves it: the stored file and its name.
     */
    private void owned(int pid, String name, int type) throws Exception {
        shopitem item = new shopitem();
        item.pid = pid;
        item.name = name;
        // Audio gets an A prefix and other types a B prefix, followed by 100 plus pid, so pid 3
        // audio becomes A103, which the search test looks up later.
        item.code = (type == 1 ? "A" : "B") + (100 + pid);
        item.ptype = type;
        // the file's id on the server is not the product's
        item.ProductFileID = String.valueOf(pid + 100);
        // The stored name is the pid plus an extension chosen by type: pid 3 audio gives 3.mp3,
        // pid 4 PDF gives 4.pdf, both copied from the stub server's files.
        item.fileadd = pid + (type == 1 ? ".mp3" : ".pdf");
        // mkdirs runs first because Files.copy fails when myfiles is missing; the copy also fails
        // if the target already exists, so each pid is seeded once per test.
        File stored = new File(app.getFilesDir(), "myfiles/" + item.fileadd);
        stored.getParentFile().mkdirs();
        Files.copy(new File("stubs/server/data/files/" + item.fileadd).toPath(), stored.toPath());
        new DataBase(app).insertfile(item);
    }

    /**
     * Starts the screen and returns its list only after isLoading turns false, so callers can read
     * rows straight away.
     */
    private RecyclerView open() throws Exception {
        owened = start(Owened.class, null);
        RecyclerView list = owened.findViewById(R.id.productlist2);
        waitFor(() -> !owened.isLoading);
        return list;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so this only
     * works for rows already on screen.
     */
    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Plays the first row's audio in the player dialog.
     */
    static void play(Owened owened, RecyclerView list) {
        // btnasss on an audio row opens the player dialog; the shadow player reports prepared only
        // when its listener is invoked, so playback starts after that call.
        row(list, 0).findViewById(R.id.btnasss).performClick();
        assertTrue(owened.dialog.isShowing());
        owened.play.performClick();
        shadowOf(owened.mpintro).invokePreparedListener();
        assertTrue(owened.mpintro.isPlaying());
    }

    @Test
    public void aStoredAudioPlaysAndItsDeleteIconRemovesFileAndRow() throws Exception {
        owned(3, "کارگاه صوتی ۲", 1);
        RecyclerView list = open();
        View row = row(list, 0);
        File file = new File(app.getFilesDir(), "myfiles/3.mp3");
        // newImageview is the delete icon, and it is visible on a stored row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.newImageview).getVisibility());
        // The tag carries the server file id, 103 for pid 3, not the product id.
        assertEquals("103", ((shopitem) row.findViewById(R.id.btnasss).getTag()).ProductFileID);

        play(owened, list);
        assertEquals("کارگاه صوتی ۲", ((TextView) owened.dialog.findViewById(R.id.textView21)).getText().toString());
        // floatingActionButton4 moves playback to 10000 ms; the seek bar is updated by the
        // progress thread, hence the wait rather than a direct check.
        owened.dialog.findViewById(R.id.floatingActionButton4).performClick();
        idle();
        assertEquals(10000, owened.mpintro.getCurrentPosition());
        waitFor(() -> owened.sbar.getProgress() == 10000);
        // Pausing leaves the progress thread waiting rather than ended; the next click resumes,
        // and the one after pauses again before the dialog is closed.
        owened.play.performClick();
        assertFalse(owened.mpintro.isPlaying());
        waitFor(() -> owened.thread.getState() == Thread.State.WAITING);
        owened.play.performClick();
        assertTrue(owened.mpintro.isPlaying());
        owened.play.performClick();
        waitFor(() -> owened.thread.getState() == Thread.State.WAITING);
        // closing the paused player ends its progress thread
        owened.dialog.findViewById(R.id.button3).performClick();
        waitFor(() -> owened.thread.getState() == Thread.State.TERMINATED);

        // Deletion runs in the background, so the test waits on isLoading before checking that the
        // file is gone, the list is empty and getfileadd for "3" returns an empty string.
        row.findViewById(R.id.newImageview).performClick();
        waitFor(() -> !owened.isLoading);
        assertFalse(file.exists());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("", new DataBase(app).getfileadd("3"));
    }

    @Test
    public void aPdfIsOfferedToAViewerOnceStorageIsGranted() throws Exception {
        owned(4, "جزوه آموزشی ۲", 2);
        RecyclerView list = open();
        View button = row(list, 0).findViewById(R.id.btnasss);
        // Without a storage grant, the first click only requests the read and write permissions
        // and opens nothing.
        button.performClick();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(owened).getLastRequestedPermission().requestedPermissions));
        assertNull(nextScreen());

        shadowOf(owened.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage must be mounted for the PDF to be copied into the public downloads folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as on a device, the public folders lie in the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // The expected view intent names the provider URI for download/temp.pdf; registering a
        // resolver for exactly that intent gives the chooser a viewer to offer.
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.parse("content://com.evtavik.malek.kongere.my.package.name.provider/download/temp.pdf"), "application/pdf");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "pdf.viewer";
        viewer.activityInfo.name = "pdf.viewer.View";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, viewer);
        button.performClick();
        Intent chooser = nextScreen();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(view.getData(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        // Equal lengths show that the stored PDF was copied whole to temp.pdf in the downloads
        // folder.
        assertEquals(new File("stubs/server/data/files/4.pdf").length(),
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "temp.pdf").length());
    }

    @Test
    public void grantingTheOutgoingCallPermissionKeepsTheScreen() throws Exception {
        open();
        // Opening the screen requests the outgoing-call permission at once; the test passes as
        // long as delivering a grant for request code 1 returns without throwing.
        assertEquals(Manifest.permission.PROCESS_OUTGOING_CALLS, shadowOf(owened).getLastRequestedPermission().requestedPermissions[0]);
        owened.onRequestPermissionsResult(1, new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void searchKeepsRowsWhoseNameOrCodeHoldsTheText() throws Exception {
        owned(3, "کارگاه صوتی ۲", 1);
        owned(4, "جزوه آموزشی ۲", 2);
        owned(6, "جزوه آموزشی ۳", 2);
        RecyclerView list = open();
        // Three rows are seeded, one audio and two PDFs. The second query matches both PDF names,
        // and A103 matches only the audio row's code, so codes are searched as well as names.
        assertEquals(3, list.getAdapter().getItemCount());
        // typed on while the first search runs
        ((SearchView) owened.findViewById(R.id.searchViewe12)).setQuery("کارگاه", false);
        ((SearchView) owened.findViewById(R.id.searchViewe12)).setQuery("جزوه", false);
        waitFor(() -> !owened.isLoading && list.getAdapter().getItemCount() == 2);
        ((SearchView) owened.findViewById(R.id.searchViewe12)).setQuery("A103", false);
        waitFor(() -> !owened.isLoading && list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aPhoneCallPausesPlaybackAndTheEndOfTheCallResumesIt() throws Exception {
        owned(3, "کارگاه صوتی ۲", 1);
        RecyclerView list = open();
        play(owened, list);

        // A ringing state pauses the player and the idle state resumes it; idle flushes the main
        // looper so the receiver has run before each check.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle();
        assertFalse(owened.mpintro.isPlaying());
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle();
        assertTrue(owened.mpintro.isPlaying());
    }
}
