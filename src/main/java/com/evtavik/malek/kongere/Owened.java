/*
 * Shows the user's owned items in a paged, searchable list, plays their audio files and opens
 * their PDF files. getproducts marks a load as running and starts the req task, whose
 * onPostExecute hands a JSDLData to HandelReq. HandelReq reads the matching rows from DataBase,
 * appends them to the adapter, advances page and clears isLoading, then searchTyped catches up
 * with any text typed meanwhile. showdialog opens a player dialog whose buttons drive the shared
 * MediaPlayer mpintro, while a MyRunnable thread posts the playback position to the seek bar once
 * a second. showdialogPDF copies a stored file to the public Downloads folder and offers it to a
 * PDF viewer.
 */
package com.evtavik.malek.kongere;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Holds the paging state, the player and the dialog views; mpintro, dialog and runnable are shared
 * by onCreate's listeners, the two broadcast receivers and onDestroy.
 */
public class Owened extends AppCompatActivity {
    /**
     * Null until the play button first finds the file, replaced on each fresh play, and released
     * and nulled by the close button and onDestroy, so callers test it for null before use.
     */
    public MediaPlayer mpintro;
    TextView fnameText;
    TextView tvnow;
    TextView tvto;
    SeekBar sbar;
    DataBase db;
    /**
     * Player dialog built once in onCreate and reused; showdialog only relabels it and shows it.
     */
    Dialog dialog;
    /**
     * Worker started in onPrepared for each fresh play; runnable is the same object, kept so the
     * buttons can pause, resume or finish it.
     */
    Thread thread;
    MyRunnable runnable;
    ProgressBar progressBar;
    /**
     * True from getproducts until HandelReq ends; while it is set, the scroll and search listeners
     * start no load.
     */
    public boolean isLoading;
    /**
     * Set when a load yields fewer than lmt rows; it stops scroll paging until resetList or
     * clearList clears it.
     */
    public boolean isLastPage;
    /**
     * Page size sent as Limit: 15 * 10000 = 150000 rows, also the count that HandelReq and the
     * scroll listener compare against.
     */
    public int lmt = 15 * 10000;
    /**
     * Offset sent with the request, set to page * lmt before a scroll load, e.g. 1 * 150000 =
     * 150000 for the second page.
     */
    public int ofs = 0;
    public FloatingActionButton play;
    FloatingActionButton pre;
    FloatingActionButton next;
    /**
     * File name under files/myfiles, set by showdialog or showdialogPDF; the play button opens
     * this file.
     */
    String fname = "";
    /**
     * Count of loads completed since the last reset, incremented in HandelReq.
     */
    public int page = 0;
    /**
     * Current search text; when empty the request carries no FilterText, and getowned receives it
     * as is.
     */
    public String searchfilter = "";
    private owenedproductadapter2 radaptor;
    RecyclerView rview;

    /**
     * Rewinds paging and empties the adapter, then starts a fresh load; radaptor must already
     * exist because it is not null-checked here.
     */
    void resetList() {
        this.ofs = 0;
        this.page = 0;
        isLastPage=false;
        this.radaptor.cleardata();
        this.getproducts();
    }

    /**
     * Same rewind as resetList but starts no load; the null check lets it run even before the
     * adapter is created.
     */
    public void clearList() {
        this.ofs = 0;
        this.page = 0;
        this.isLastPage=false;
        if (this.radaptor != null) {
            this.radaptor.cleardata();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("test2", "came here 2");
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbarlayout2);
        TextView tv = (TextView) findViewById(R.id.textView2222);
        Drawable leftDrawable = AppCompatResources.getDrawable(Owened.this, R.drawable.icarrow);
        tv.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
        // Both receivers are matched by unregisterReceiver calls in onDestroy; a receiver left
        // registered after the activity ends would leak it.
        registerReceiver(broadcastReceiver,
                new IntentFilter("INTERNET_LOST_AppCall"));
        registerReceiver(broadcastReceiver2,
                new IntentFilter("INTERNET_LOST_AppCall2"));

        Log.i("test2", "came here 2");
        TextView mTitleTextView = (TextView) getSupportActionBar().getCustomView().findViewById(
                R.id.tvTitle);
        mTitleTextView.setText("خریداری شده");
        setContentView(R.layout.activity_owened);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        mTitleTextView = (TextView) getSupportActionBar().getCustomView().findViewById(
                R.id.textView2222);
        // The arrow view acts as the back control and only closes the activity.
        mTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The dialog and all its listeners are wired once here; later plays only change fname and
        // the label.
        dialog = new Dialog(this);
        db = new DataBase(getApplicationContext());


        dialog.setContentView(R.layout.player);
        dialog.setTitle("پخش");
        Button btn = (Button) dialog.findViewById(R.id.button3);
        tvto = (TextView) dialog.findViewById(R.id.textView20);
        tvnow = (TextView) dialog.findViewById(R.id.textView18);

        sbar = (SeekBar) dialog.findViewById(R.id.seekBar);
        fnameText = (TextView) dialog.findViewById(R.id.textView21);

        // The bar's progress and max are in milliseconds, so the progress formats directly as the
        // elapsed-time label.
        sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvnow.setText(millisecondsToString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the thumb is released and only while playing; a drag while
                // paused moves the bar but not the player, and the next resume continues from the
                // old position.
                if (mpintro != null && mpintro.isPlaying()) {
                    mpintro.seekTo(seekBar.getProgress());
                }
            }
        });

        FloatingActionButton fp = (FloatingActionButton) dialog.findViewById(R.id.floatingActionButton3);
        fp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mpintro != null && mpintro.isPlaying()) {
                    // Rewinds ten seconds from the bar's position: at 65000 ms it seeks to 55000,
                    // shown as 00:55 after the next update.
                    mpintro.seekTo(sbar.getProgress() - 10000);
                }
            }
        });

        FloatingActionButton ns = (FloatingActionButton) dialog.findViewById(R.id.floatingActionButton4);
        ns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mpintro != null && mpintro.isPlaying()) {
                    // Skips ten seconds ahead from the bar, e.g. from 65000 ms to 75000.
                    mpintro.seekTo(sbar.getProgress() + 10000);
                }
            }
        });

        // One button covers three states, tested in this order: a playing player pauses, a stopped
        // player with a nonzero bar resumes, and any other case builds a new player from the file.
        play = (FloatingActionButton) dialog.findViewById(R.id.floatingActionButton2);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    if (mpintro != null && mpintro.isPlaying()) {
                        play.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), android.R.drawable.ic_media_play));
                        mpintro.pause();
                        // Once the worker's sampling loop sees the player stopped, it blocks on
                        // its lock instead of going round again.
                        runnable.onPause();
                    } else if (mpintro != null && sbar.getProgress() != 0) {
                        play.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), android.R.drawable.ic_media_pause));
                        mpintro.start();
                        runnable.onResume();
                    } else {
                        Context context = getApplicationContext();
                        File dir = context.getFilesDir();

                        // Files live in the app's private files/myfiles folder, under the name
                        // given to showdialog.
                        File myFilesDir = new File(dir, "myfiles");
                        File introFile = new File(myFilesDir, fname);
                        boolean exists = introFile.exists();
                        if (exists) {
                            if (mpintro != null) {
                                // The previous player is released before it is replaced so its
                                // native resources are freed.
                                mpintro.release();
                            }
                            mpintro = new MediaPlayer();
                            String path = introFile.getPath();
                            mpintro.setDataSource(getApplicationContext(), Uri.parse(path));

                            mpintro.setLooping(false);
                            // prepare() blocks until the file is ready and throws on an unreadable
                            // file, which ends in the catch toast.
                            mpintro.prepare();
                            play.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), android.R.drawable.ic_media_pause));

                            mpintro.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    // The duration sets the bar's max and the end label; playback
                                    // and a new worker thread start together here.
                                    int totaltime = mp.getDuration();
                                    tvto.setText(millisecondsToString(totaltime));
                                    sbar.setMax(totaltime);
                                    mp.start();
                                    runnable = new MyRunnable();
                                    thread = new Thread(runnable);
                                    thread.start();
                                }
                            });
                        }
                        else
                        {
                            // When the file is not on the device, the list is reloaded from the
                            // first page.
                            clearList();
                            getproducts();
                        }
                    }
                } catch (Exception ex) {

                    Toast.makeText(getApplicationContext(), "مشکلی در دستگاه شما پیش آمده است", Toast.LENGTH_LONG).show();
                }
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The try absorbs the NullPointerException when nothing has played yet and
                    // runnable is still null; setting mFinished and then calling onResume wakes a
                    // paused worker so it leaves its loop.
                    runnable.mFinished = true;
                    runnable.onResume();
                } catch (Exception ex) {

                }

                play.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), android.R.drawable.ic_media_play));
                // Resetting the bar to 0 makes the next play tap take the fresh-start branch.
                sbar.setProgress(0);
                tvnow.setText("00:00");
                tvto.setText("00:00");
                // The player is stopped and released whether it is playing or paused.
                if (mpintro != null) {
                    mpintro.stop();
                    mpintro.release();
                    mpintro = null;
                }
                dialog.cancel();
            }
        });
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The dialog can be closed only through btn, which also stops playback.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        this.rview = (RecyclerView) findViewById(R.id.productlist2);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext(), LinearLayoutManager.VERTICAL, false);

        this.rview.setLayoutManager(layoutManager);
        Drawable draw = getResources().getDrawable(R.drawable.cprog);

        this.progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        this.progressBar.setProgressDrawable(draw);

        // Loads the next page when the last item is on screen, no load is running and the last
        // page has not been reached.
        this.rview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                if (!isLoading) {
                    if (!isLastPage) {
                        // With 150000 items, first visible 149990 and 10 visible, 10 + 149990 >=
                        // 150000 triggers a load; findFirstVisibleItemPosition returns -1 when
                        // nothing is shown, and the next test excludes that.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            if (pastVisiblesItems >= 0) {
                                // Only a full previous page can be followed by another: with 40
                                // items, 40 < 150000 and no load starts.
                                if (totalItemCount >= lmt) {
                                    ofs = page * lmt;
                                    getproducts();
                                }
                            }
                        }
                    }
                }
            }
        });
        SearchView searchView = (SearchView) findViewById(R.id.searchViewe12);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Queries arriving while a load is running are searched once it ends. Returning
                // false lets SearchView keep its default handling.
                if (!isLoading) {
                    searchfilter = query;
                    resetList();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every change while idle, including clearing the box, restarts the list from page
                // 0.
                if (!isLoading) {
                    searchfilter = newText;
                    resetList();
                }
                return false;
            }
        });
        this.radaptor = new owenedproductadapter2(getApplicationContext(), this);
        this.rview.setAdapter(this.radaptor);
        ItemOffsetDecoration2 itemDecoration = new ItemOffsetDecoration2(this.getApplicationContext(), R.dimen.item_offset3);


        this.rview.addItemDecoration(itemDecoration);
        // Runs only after the adapter is set, because resetList empties it without a null check;
        // it loads the first page with an empty filter.
        resetList();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Runtime requests apply from API 23; each permission is asked for only if it is not
            // yet held.
            if (this.getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE}, 0);

            if (this.getApplicationContext().checkSelfPermission(Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS}, 1);


        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the two registerReceiver calls in onCreate.
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(broadcastReceiver2);
        // Finishing and waking the worker lets a paused thread leave its wait; the player is then
        // released so it holds no resources once the activity is gone.
        if (runnable != null) {
            runnable.mFinished = true;
            runnable.onResume();
        }
        if (mpintro != null) {
            mpintro.release();
            mpintro = null;
        }
        super.onDestroy();
    }

    /**
     * On an INTERNET_LOST_AppCall broadcast, a playing player is paused through the play button so
     * that the icon and the worker stay in step.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {

            if (mpintro != null && mpintro.isPlaying()) {
                play.performClick();
            }
        }
    };

    /**
     * Clicks play whenever a player exists: a playing one pauses, and a stopped one resumes if the
     * bar is past 0 or is rebuilt from the file if the bar is at 0.
     */
    BroadcastReceiver broadcastReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {

            if (mpintro != null && mpintro.isPlaying()) {
                play.performClick();
            } else if (mpintro != null && play != null) {
                play.performClick();
            }
        }
    };

    /**
     * Remembers the file for the play button and labels the dialog with the name
     * DataBase.getfilename returns; playback waits for a play tap.
     */
    public void showdialog(String fn) {

        this.fname = fn;
        fnameText.setText(db.getfilename(fn));

        dialog.show();
    }

    /**
     * True when at least one activity takes the intent as a default match; it is tested on the
     * view intent, not on the chooser.
     */
    public static boolean isActivityForIntentAvailable(Context context, Intent intent) {
        PackageManager mgr = context.getPackageManager();
        List<ResolveInfo> list =
                mgr.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;

    }

    /**
     * Each call overwrites the same Downloads/temp.pdf, so only the last opened file is kept
     * there.
     */
    public void showdialogPDF(String fname) {
        Toast.makeText(this.getApplicationContext(), "لطفا کمی صبر کنید", Toast.LENGTH_SHORT).show();
        this.fname = fname;
        try {
            Context context = getApplicationContext();
            File dir = context.getFilesDir();
            File myFilesDir = new File(dir, "myfiles");
            File introFile = new File(myFilesDir, fname);
            boolean exists = introFile.exists();
            // A missing file ends the call after the wait toast, with no further message.
            if (exists) {
                // Both storage permissions must already be held; otherwise they are requested and
                // the file is not opened on this call, so the user taps again after granting.
                if ((ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        && (ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    String state = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "temp.pdf");

                        copy(introFile, pdf);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The authority is the package name plus the suffix shown; it must match a
                        // provider declared for the app or getUriForFile throws, ending in the
                        // catch toast.
                        Uri fileuri = FileProvider.getUriForFile(this.getApplicationContext(), this.getApplicationContext().getPackageName() + ".my.package.name.provider", pdf);
                        intent.setDataAndType(fileuri, "application/pdf");
                        Intent chooser = Intent.createChooser(intent, "انتخاب کنید");

                        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Read access is granted on the inner intent so the chosen viewer can read
                        // the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (isActivityForIntentAvailable(getApplicationContext(), intent)) {
                            startActivity(chooser);
                        } else {
                            Toast.makeText(getApplicationContext(), "نرم افزاری برای باز کردن کتاب پیدا نشد ، لطفا پس از نصب نرم افزار مناسب دوباره امتحان کنید", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Reached when external storage is neither mounted nor mounted read-only.
                        Toast.makeText(this.getApplicationContext(), "فضا برای این فایل کافی نیست لطفا حافظه جانبی را متصل نمایید", Toast.LENGTH_LONG).show();

                    }
                } else {
                    ActivityCompat.requestPermissions(this, new String[]
                            {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }

            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "مشکلی در دستگاه شما پیش آمده است", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 answers both the outgoing-call request in onCreate and the two storage
            // permissions in showdialogPDF; nothing here reruns showdialogPDF after a grant.
            case 1: {

                // grantResults is empty when the request is cancelled and holds one result for the
                // outgoing-call request, hence the length check.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    int ks = grantResults[1];
                }

                return;
            }
        }
    }

    /**
     * Streams src into dst in 1024-byte chunks, creating or truncating dst; the nested finally
     * blocks close the output and then the input even when a read or write throws, and the
     * IOException passes to the caller.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Formats as MM:SS from whole minutes and the leftover seconds, dropping milliseconds: 125000
     * ms gives 2 minutes and 125 - 120 = 5 seconds, so 02:05; there is no hour field, so 3725000
     * ms shows as 62:05.
     */
    private String millisecondsToString(int milliseconds) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) - (minutes * 60);

        return ((minutes < 10) ? ("0" + minutes) : minutes) + ":" + ((seconds < 10) ? ("0" + seconds) : seconds);
    }

    /**
     * Runs on its own thread, sampling the player's position once a second and posting it to the
     * seek bar and label; onPause and onResume gate it through mPauseLock, and mFinished ends it.
     */
    public class MyRunnable implements Runnable {

        /**
         * Guards mPaused and is the monitor the worker waits on.
         */
        private Object mPauseLock = new Object();
        private boolean mPaused = false;
        /**
         * Set from outside by the close button and onDestroy, each followed by onResume so a
         * waiting thread wakes and sees it.
         */
        private boolean mFinished = false;
        /**
         * Bound to the looper of the thread that builds this object in onPrepared, so the posted
         * view updates run there rather than on the worker.
         */
        Handler handler = new Handler();

        public void onPause() {
            synchronized (mPauseLock) {
                mPaused = true;
            }
        }

        public void onResume() {
            synchronized (mPauseLock) {
                mPaused = false;
                // notifyAll wakes the worker blocked in run.
                mPauseLock.notifyAll();
            }
        }

        @Override
        public void run() {
            // mFinished is read only here, so the thread exits after finishing its current pass.
            while (!mFinished) {
                try {
                    if (mpintro != null) {
                        // Samples only while the player runs and has not reached its duration; a
                        // pause or a stop ends this inner loop.
                        while (mpintro != null && mpintro.isPlaying() && mpintro.getCurrentPosition() < mpintro.getDuration()) {
                            // The position is copied into a final local so the posted Runnable
                            // shows the value from this tick.
                            final int io = mpintro.getCurrentPosition();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sbar.setProgress(io);
                                    tvnow.setText(millisecondsToString(io));
                                }
                            });
                            try {
                                // One-second interval; an interrupt or any other exception here,
                                // such as the player being nulled by the close button, ends the
                                // thread.
                                Thread.sleep(1000);
                                int k = mpintro.getCurrentPosition();
                            } catch (InterruptedException ex) {
                                return;
                            } catch (Exception ex) {

                                return;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Check if paused
                synchronized (mPauseLock) {
                    // Waits in a loop so a spurious wakeup does not resume it; only onResume
                    // clears mPaused.
                    while (mPaused) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the spinner, marks the load and runs req on the thread pool so it does not queue
     * behind serial AsyncTasks; the Url carries ListTypeID=7, newest first, the current offset and
     * limit, plus a URL-encoded FilterText when a search is set.
     */
    public void getproducts() {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
        this.isLoading = true;
        HashMap<String, String> needdata = new HashMap<String, String>();
        HashMap<String, String> params = new HashMap<String, String>();
        HashMap<String, String> headers = new HashMap<String, String>();
        if (this.searchfilter.equals("")) {
            needdata.put("Url", CM.getStg(getApplication(), "ServerIP") + "GetDataLists?ListTypeID=7&SortDirection=DESC&Offset=" + String.valueOf(this.ofs) + "&Limit=" + String.valueOf(this.lmt));
        } else {
            needdata.put("Url", CM.getStg(getApplication(), "ServerIP") + "GetDataLists?ListTypeID=7&FilterText=" + URLEncoder.encode(this.searchfilter) + "&SortDirection=DESC&Offset=" + String.valueOf(this.ofs) + "&Limit=" + String.valueOf(this.lmt));
        }
        needdata.put("type", "GET");
        // rtype selects the case HandelReq handles; req copies it into JSDLData.type.
        needdata.put("rtype", "place");
        AsyncTask<HashMap<String, String>, Void, JSDLData> re = newRequest();
        // The three maps go in as varargs; req reads only the first.
        re.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, needdata, params, headers);
    }

    /**
     * The task that answers getproducts: here the local table, in gallery the server.
     */
    AsyncTask<HashMap<String, String>, Void, JSDLData> newRequest() {
        return new req();
    }

    /**
     * Runs on the UI thread from req.onPostExecute; only a "place" result with code 200 adds rows,
     * other outcomes toast or fall through, and every path clears isLoading and calls searchTyped.
     */
    void HandelReq(JSDLData data) {
        if (data.isok) {
            switch (data.type) {
                case "place":
                    if (data.rcode == 200) {
                        try {

                            // Rows come from the local table filtered by searchfilter; ofs is not
                            // passed here.
                            List<shopitem> datas = this.db.getowned(this.searchfilter);
                            // Fewer rows than lmt marks the end: 30 rows < 150000 sets isLastPage,
                            // so scrolling asks for no more.
                            if (datas.size() < this.lmt) {
                                this.isLastPage = true;
                            }
                            this.radaptor.adddata(datas);
                            // The layout animation plays only for the first page, not for appended
                            // pages.
                            if (this.page == 0) {
                                this.rview.scheduleLayoutAnimation();
                            }
                            // page feeds the next offset: after the first load it is 1, and a
                            // scroll load then uses ofs = 150000.
                            this.page++;
                            // The spinner is hidden only here; the error paths leave it showing.
                            this.progressBar.setVisibility(View.GONE);
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "مشکلی در دریافت اطلاعات پیش آمد", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        } else {
            Toast.makeText(getApplicationContext(), "مشکلی در دریافت اطلاعات پیش آمد", Toast.LENGTH_LONG).show();
        }
        this.isLoading = false;
        // searchTyped may call resetList, which starts another load, so this repeats until the box
        // and searchfilter agree.
        searchTyped();
    }

    /**
     * Text typed into the search while a load ran was not searched by the listener; it is
     * searched now, so the list matches the box.
     */
    void searchTyped() {
        String typed = ((SearchView) findViewById(R.id.searchViewe12)).getQuery().toString();
        if (!typed.equals(this.searchfilter)) {
            this.searchfilter = typed;
            resetList();
        }
    }

    /**
     * Does no network work: doInBackground returns a JSDLData marked ok with code 200 and the type
     * read from the first map's rtype, so HandelReq goes straight to the local table.
     */
    class req extends AsyncTask<HashMap<String, String>, Void, JSDLData> {
        public req() {

        }

        @Override
        protected JSDLData doInBackground(HashMap<String, String>... data) {
            JSDLData jsdata = new JSDLData();

            try {

                jsdata.isok = true;
                jsdata.rcode = 200;
                jsdata.type = data[0].get("rtype");
                return jsdata;
            } catch (Exception exper) {
                // If reading the map throws, a fresh JSDLData with its default fields is returned
                // instead.
                return new JSDLData();
            }
        }

        @Override
        protected void onPostExecute(JSDLData data) {
            // A 403 code closes the activity, and HandelReq still runs afterwards.
            if (data.rcode == 403) {
                finish();
            }
            HandelReq(data);

            super.onPostExecute(data);
        }
    }
}
