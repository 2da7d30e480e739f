/*
 * Shows owned products in a RecyclerView, one row per shopitem, with an action button whose look
 * and click action follow the item's stts code: a spinner while connecting or downloading, a
 * download or retry button, or a play button once a file is stored. A download click starts the
 * inner AsyncTask req, which saves the file under filesDir/myfiles and reports status text and
 * percent through onProgressUpdate into the row's laststs and stts before rebinding it. On success
 * the file name goes to DataBase and the row switches to play, which passes the name to the
 * gallery's dialogs. The shared isdownloading flag lets only one download run at a time and is
 * cleared in onPostExecute.
 */
package com.evtavik.malek.kongere;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.StatFs;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;
import br.com.simplepass.loading_button_lib.interfaces.OnAnimationEndListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class owenedproductadapter extends RecyclerView.Adapter<owenedproductadapter.GroceryViewHolder> {


    /**
     * Backing list that the background task also indexes by position when it writes progress and
     * final state back into items.
     */
    private List<shopitem> horizontalGrocderyList = new ArrayList<>();
Context context;
gallery GL;
/**
 * Set true just before a download task is started and reset only in req.onPostExecute, so a second
 * click while a task runs shows a toast instead of starting another download.
 */
public boolean isdownloading=false;
    public owenedproductadapter(Context c,gallery GL2) {

        context=c;
        GL=GL2;

    }
    public void adddata(List<shopitem> lista){
        // The insert range starts at the old size, so with 5 items and 3 added, positions 5 to 7
        // are announced as new.
        int pos=horizontalGrocderyList.size();
        horizontalGrocderyList.addAll(lista);
        notifyItemRangeInserted(pos, lista.size());
    }
    public void cleardata(){
        horizontalGrocderyList.clear();
        // Replaces the list with a fresh one and refreshes every row rather than announcing
        // removals.
        horizontalGrocderyList=new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public GroceryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View groceryProductView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.productitem3, parent, false);

        GroceryViewHolder gvh = new GroceryViewHolder(groceryProductView);
        return gvh;
    }

    @Override
    public void onBindViewHolder(final GroceryViewHolder holder, int position) {
        final shopitem data=horizontalGrocderyList.get(position);
        if(data.ptype==1)
            holder.imageView.setImageResource(R.drawable.mp3);
        else
            holder.imageView.setImageResource(R.drawable.pdf);

        holder.codeText.setText(data.code);
        holder.nameText.setText(data.name);
        holder.statusText.setText(data.laststs);
        holder.actionButton.setTag(data);
        // The stored file name for this product; "0" or an empty string means no file is recorded,
        // which decides whether the delete icon shows and whether case -2 offers play or download.
        final String filed=new DataBase(context).getfileadd(String.valueOf(data.pid));
        if(!filed.equals("0") && !filed.equals(""))
            holder.imageView2.setVisibility(View.VISIBLE);
        else
            holder.imageView2.setVisibility(View.GONE);
        // A button still spinning from an earlier state is reverted when the item is now idle,
        // failed or done, and the row is rebound once the revert animation ends so the switch
        // below runs against a settled button.
        if(holder.actionButton.isAnimating() && (data.stts==-2 || data.stts==0 || data.stts==-1)){
            holder.actionButton.revertAnimation(new OnAnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });
        }
        switch (data.stts) {
            // Connecting state (published as -3 by the task): clicks do nothing and the spinner is
            // started, or its progress reset if it is already spinning.
            case -3:
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                    }
                });
                if(!holder.actionButton.isAnimating())
                    holder.actionButton.startAnimation();
                else
                    holder.actionButton.resetProgress();
                break;
            case -2:
                // Item not yet downloaded in this session: if a file is recorded, offer play and
                // delete; otherwise offer download.
                if (!filed.equals("0") && !filed.equals("")){
                    holder.imageView2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deletes the file under filesDir/myfiles, removes its database
                            // record, then has the gallery clear and reload its product list so
                            // rows are rebuilt from fresh data.
                            File dir = context.getFilesDir();
                            File myFilesDir = new File(dir, "myfiles");
                            File file = new File(myFilesDir, filed);
                            if (file.exists()) {
                                file.delete();
                                new DataBase(context).deletefile(String.valueOf(data.pid));
                                GL.clearList();
                                GL.getproducts();
                            }
                        }
                    });
                    Drawable iconDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_play_arrow_black_24dp);
                    holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(null, null, iconDrawable, null);
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        // ptype 1 files open in the audio dialog; every other type opens in the
                        // PDF dialog.
                        if(data.ptype==1)
                        GL.showdialog(filed);
                        else
                            GL.showdialogPDF(filed);
                        }
                    });
                }
                else {
                    Drawable iconDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_file_download_black_24dp);

                    holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(null,null,iconDrawable,null);
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!isdownloading) {
                                req re = new req();
                                HashMap<String, String> needdata = new HashMap<>();
                                HashMap<String, String> params = new HashMap<>();
                                HashMap<String, String> headers = new HashMap<>();
                                // Request target is the ServerIP setting followed by GetFile?id=
                                // and the item's ProductFileID; rtype is passed along in needdata
                                // but req never reads it.
                                needdata.put("Url", CM.getStg(context, "ServerIP") + "GetFile?id=" + data.ProductFileID);
                                needdata.put("type", "GET");
                                needdata.put("rtype", "place");
                                filedownload fd = new filedownload();
                                fd.btn = holder.actionButton;
                                fd.headers = headers;
                                fd.params = params;
                                fd.needdata = needdata;
                                // The position is captured at click time and used by the task for
                                // all later updates; the task only checks it is still inside the
                                // list's size.
                                fd.pos=holder.getAdapterPosition();

                                // The spinner is started and the flag set before the task is
                                // queued, so a quick second tap already sees isdownloading as
                                // true.
                                fd.btn.startAnimation();
                                isdownloading=true;
                                re.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fd);
                            }else
                                Toast.makeText(context,"در حال حاضر دانلود هم زمان ممکن نیست",Toast.LENGTH_SHORT).show();

                        }
                    });
                    // Half a second after binding, restores the download icon, the 50 rounded
                    // corners and the mybtn2 background on the button; the Handler posts to the
                    // thread that binds rows, the main thread.
                    Handler downloadHandler = new Handler();
                    downloadHandler.postDelayed(new Runnable() {
                        public void run() {
                            Drawable iconDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_file_download_black_24dp);
                            holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(null,null,iconDrawable,null);
                            Drawable bgDrawable = AppCompatResources.getDrawable(context,R.drawable.mybtn2);
                            holder.actionButton.setFinalCornerRadius(50f);
                            holder.actionButton.setInitialCornerRadius(50f);
                            holder.actionButton.setBackground(bgDrawable);
                        }
                    }, 500);
                }
                break;
            // Failed state, set by onPostExecute on any non-200 result or published on a bad
            // response or low space: shows a refresh icon and retries with the same request as a
            // fresh download.
            case -1:
                Drawable iconDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_refresh);

                holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(null,null,iconDrawable,null);
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!isdownloading) {
                            req re = new req();
                            HashMap<String, String> needdata = new HashMap<>();
                            HashMap<String, String> params = new HashMap<>();
                            HashMap<String, String> headers = new HashMap<>();
                            needdata.put("Url", CM.getStg(context, "ServerIP") + "GetFile?id=" + data.ProductFileID);
                            needdata.put("type", "GET");
                            needdata.put("rtype", "place");
                            filedownload fd = new filedownload();
                            fd.btn = holder.actionButton;
                            fd.headers = headers;
                            fd.params = params;
                            fd.needdata = needdata;
                            fd.pos=holder.getAdapterPosition();
                            fd.btn.startAnimation();
                            isdownloading=true;
                            re.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fd);
                        }else
                            Toast.makeText(context,"در حال حاضر دانلود هم زمان ممکن نیست",Toast.LENGTH_SHORT).show();

                    }
                });
                Handler retryHandler = new Handler();
                retryHandler.postDelayed(new Runnable() {
                    public void run() {
                        Drawable iconDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_refresh);
                        holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(null,null,iconDrawable,null);
                        Drawable bgDrawable = AppCompatResources.getDrawable(context,R.drawable.mybtn2);
                        holder.actionButton.setFinalCornerRadius(50f);
                        holder.actionButton.setInitialCornerRadius(50f);
                        holder.actionButton.setBackground(bgDrawable);
                    }
                }, 500);
                break;
            // Downloaded in this session: the button finishes its loading animation in green with
            // a play icon, and plays data.body, which onPostExecute set to the saved file name.
            case 0:
                holder.actionButton.doneLoadingAnimation(Color.GREEN, LoginNorm.getBitmapFromVectorDrawable(context,R.drawable.ic_play_arrow_black_24dp));
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(data.ptype==1)
                            GL.showdialog(data.body);
                        else
                            GL.showdialogPDF(data.body);
                    }
                });
                holder.imageView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File dir = context.getFilesDir();
                        File myFilesDir = new File(dir, "myfiles");
                        // Uses filed, the name read from the database at bind time, so the delete
                        // only acts if that record existed when the row was bound.
                        File file = new File(myFilesDir, filed);
                        if(file.exists()) {
                            file.delete();
                            new DataBase(context).deletefile(String.valueOf(data.pid));
                            GL.clearList();
                            GL.getproducts();
                        }
                    }
                });
                Handler playHandler = new Handler();
                playHandler.postDelayed(new Runnable() {
                    public void run() {
                        Drawable iconDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_play_arrow_black_24dp);
                        holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(null,null,iconDrawable,null);
                        Drawable bgDrawable = AppCompatResources.getDrawable(context,R.drawable.mybtn2);
                        holder.actionButton.setFinalCornerRadius(50f);
                        holder.actionButton.setInitialCornerRadius(50f);
                        holder.actionButton.setBackground(bgDrawable);
                    }
                }, 500);

                break;
            // Any other code is a download percent from onProgressUpdate, such as 1 for the
            // initial "0%" or 37 for 37%, shown as button progress with clicks ignored.
            default:
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                    }
                });
                if(!holder.actionButton.isAnimating())
                    holder.actionButton.startAnimation();
                holder.actionButton.setProgress(data.stts);
                break;
        }


    }




    @Override
    public int getItemCount() {
        return horizontalGrocderyList.size();
    }
    public void updateall(int pos){
        // Guards against positions that fall outside a list that was cleared or shrunk while a
        // download was running.
        if(horizontalGrocderyList.size()>pos)
            notifyItemChanged(pos);
    }
    /**
     * Saves the downloaded file name on the item and replaces its database record by deleting then
     * inserting, so one record is kept per pid.
     */
    private void handel(JSDLData2 jsdlData){
        DataBase db=new DataBase(context);
        jsdlData.item.fileadd=jsdlData.body;
        db.deletefile(String.valueOf(jsdlData.item.pid));
        db.insertfile(jsdlData.item);
    }
    private class req extends AsyncTask<filedownload,String,JSDLData2>{

        /**
         * button, freeSpace and pos are filled on the background thread and pos is then read by
         * onProgressUpdate and onPostExecute on the main thread.
         */
        CircularProgressButton button;
        long freeSpace;
        int pos;

        @Override
        protected JSDLData2 doInBackground(filedownload... downloads) {

            int count;
            JSDLData2 result = new JSDLData2();
            // The item is read from the button's tag at run time, which onBindViewHolder sets to
            // the bound shopitem.
            shopitem itm=(shopitem)downloads[0].btn.getTag();
            result.item=itm;
            HttpURLConnection connection = null;

            InputStream input = null;
            OutputStream output = null;
            try {
                button=downloads[0].btn;
                pos=downloads[0].pos;

                // freeSpace is the block size times the available blocks of the files-dir filesystem.
                // For example, 4096 × 1,000,000 free blocks = 4,096,000,000 bytes.
                StatFs stat = new StatFs(context.getFilesDir().getPath());
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                freeSpace = blockSize * availableBlocks;
                String typ = downloads[0].needdata.get("type");
                URL url = new URL(downloads[0].needdata.get("Url"));
                connection = (HttpURLConnection) url.openConnection();
                // Only GET disables output; any other type value enables a request body, though
                // none is ever written here.
                if (typ.equals("GET"))
                    connection.setDoOutput(false);
                else
                    connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setConnectTimeout(30000);
                // 30 s to connect and 460 s between reads, which allows slow large transfers to
                // continue.
                connection.setReadTimeout(460000);
                connection.setRequestMethod(typ);

                // Each publishProgress passes a status text and a code string that
                // onProgressUpdate parses into stts; -3 shows the connecting spinner.
                publishProgress("اتصال ..",String.valueOf(-3));
                // The Token header is added only when JSDL.Token is non-empty.
                if(!JSDL.Token.equals(""))
                    connection.addRequestProperty("Token", JSDL.Token);
                connection.connect();
                // Any status other than 200 records the code, marks the row failed with -1 and
                // ends before any file is opened.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    result.rcode=connection.getResponseCode();

                    publishProgress("اتصال ناموفق",String.valueOf(-1));
                    return result;
                }
                publishProgress("0%","1");
                connection.getHeaderFields();
                // getContentLength returns -1 when the server sends no length; -1 never reaches
                // freeSpace, so the download proceeds and percent updates are skipped below.
                int fileLength = connection.getContentLength();
                if(fileLength>=freeSpace) {
                    publishProgress("فضای ناکافی",String.valueOf(-1));
                    // Low space is reported as 404 so onPostExecute takes the failure branch.
                    result.rcode = 404;
                    return result;
                }
                // download the file
                input = connection.getInputStream();
                String fname;

                File path = new File(context.getApplicationContext().getFilesDir(), "myfiles");

                if (!path.exists()) {
                    path.mkdir();
                }
               File mypath;

              // The file is named by pid and type: pid 42 with ptype 1 becomes 42.mp3, any other
              // type 42.pdf; an existing file with that name is overwritten.
              if(itm.ptype==1) {
                  mypath = new File(path, itm.pid + ".mp3");
                  fname = itm.pid + ".mp3";
              }else {
                  mypath = new File(path, itm.pid + ".pdf");
                  fname = itm.pid + ".pdf";
              }

                // mypath is the file that you want to create to save the received file

                output = new FileOutputStream(mypath);

                byte data[] = new byte[4096];
                long total = 0;

                while ((count = input.read(data)) != -1) {
                    // Cancellation is checked once per 4096-byte chunk; the finally block still
                    // closes both streams and disconnects.
                    if (isCancelled()) {
                        input.close();
                        result.rcode=404;
                        return result;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0){
                        // Percent is integer division, so updates are only sent from 1% on: 2,048
                        // of 1,000,000 bytes gives 0 and is skipped, while 40,960 gives 4 and
                        // publishes "4%" with code 4.
                        if((total*100/fileLength)>0)
                            publishProgress(String.valueOf((total*100/fileLength))+"%",String.valueOf(((total*100)/fileLength)));
                    }

                    output.write(data, 0, count);
                }
                result.rcode=200;
                // body carries only the file name, not the full path; readers rebuild the path
                // from filesDir/myfiles.
                result.body=fname;
                return result;
            } catch (Exception e) {
                // Any exception discards partial results and returns a new JSDLData2 holding only
                // the item, with no body set.
                result= new JSDLData2();
                result.item=itm;
                return result;
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
        }
        @Override
        protected void onProgressUpdate(String... progress) {
            // progress[0] is the status text, progress[1] the state code or percent
           if(horizontalGrocderyList.size()>pos){
               horizontalGrocderyList.get(pos).laststs=progress[0];
               horizontalGrocderyList.get(pos).stts=Integer.parseInt(progress[1]);
               updateall(pos);
           }
            super.onProgressUpdate(progress);
        }


        @Override
        protected void onPostExecute(JSDLData2 data) {
            // Cleared first so the next download click is accepted whatever this task's outcome.
            isdownloading=false;

            if (data.rcode==200) {
                handel(data);
                if(horizontalGrocderyList.size()>pos){
                    horizontalGrocderyList.get(pos).laststs="";
                    // stts 0 with body set to the file name makes the rebound row show the play
                    // state and play that file.
                    horizontalGrocderyList.get(pos).stts=0;
                    horizontalGrocderyList.get(pos).body=data.body;
                    updateall(pos);
                }
            }else {
                if(horizontalGrocderyList.size()>pos){
                    // Any non-200 result, including low space, cancellation and exceptions, leaves
                    // the row in the retry state -1 with its last status text unchanged.
                    horizontalGrocderyList.get(pos).stts=-1;
                    updateall(pos);

                }

            }
            super.onPostExecute(data);
        }

    }
    public class GroceryViewHolder extends RecyclerView.ViewHolder {

        TextView codeText;
        TextView nameText;
        TextView statusText;
        ImageView imageView;
        ImageView imageView2;
        CircularProgressButton actionButton;

        public GroceryViewHolder(View view) {
            super(view);

            // codeText is looked up by R.id.txtnamea and nameText by R.id.txtcodea; imageView
            // shows the file type icon and imageView2 is the delete icon.
            actionButton = (CircularProgressButton)view.findViewById(R.id.btnasss);
              codeText = (TextView) view.findViewById(R.id.txtnamea);
              nameText = (TextView) view.findViewById(R.id.txtcodea);
              statusText = (TextView) view.findViewById(R.id.textView15);
              imageView = (ImageView) view.findViewById(R.id.imageView10);
              imageView2 = (ImageView) view.findViewById(R.id.newImageview);


        }
    }

}
