/*
 * Backs a RecyclerView list of owned audio (ptype 1) and PDF items, where each row shows code,
 * name and last status text beside a circular progress button whose look and click action depend
 * on the item's stts value. A download or retry click starts a req AsyncTask that fetches the file
 * over HTTP into the app's files/myfiles folder, pushing status strings and stts codes back into
 * the list item and re-binding its row by position. The adapter-wide isdownloading flag allows one
 * download at a time: it is set on click and cleared in onPostExecute. On success the file name is
 * saved through DataBase, and the host Owened is called to play a file or to reload the list after
 * a delete.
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

public class owenedproductadapter2  extends RecyclerView.Adapter<owenedproductadapter2.GroceryViewHolder> {

    /**
     * Download tasks remember a row index taken at click time and write into this list by that
     * index, so updates follow the position, not the item object.
     */
    private List<shopitem> horizontalGrocderyList = new ArrayList<>();
    Context context;
    /**
     * Set on a download click and cleared only in req.onPostExecute; while true, every download or
     * retry click shows a toast instead of starting a task.
     */
    public boolean isdownloading=false;
    /**
     * Host screen used to open the audio or PDF dialog and to reload the list after a stored file
     * is deleted.
     */
    Owened host;
    public owenedproductadapter2(Context context, Owened gl){
        this.context = context;
        this.host=gl;
    }

    /**
     * Appends and announces only the new range starting at the old size: with 5 rows and 3 new
     * items, positions 5 to 7 are reported as inserted.
     */
    public void adddata(List<shopitem> lista){
        int s=this.horizontalGrocderyList.size();
        this.horizontalGrocderyList.addAll(lista);
        notifyItemRangeInserted(s,lista.size());
    }
    /**
     * A running task's later updates are dropped by its size checks once its saved position no
     * longer exists in the emptied list.
     */
    public void cleardata(){
        horizontalGrocderyList.clear();
        horizontalGrocderyList=new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public owenedproductadapter2.GroceryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View groceryProductView = LayoutInflater.from(parent.getContext()).inflate(R.layout.productitem3,parent, false);
        GroceryViewHolder gvh = new GroceryViewHolder(groceryProductView);
        return gvh;
    }
    @Override
    public void onBindViewHolder(final owenedproductadapter2.GroceryViewHolder holder, final int position) {
        // stts drives the button: -3 connecting, -2 idle (play a stored file or offer a download),
        // -1 failed with retry, 0 just downloaded, and any other value is shown as a progress
        // percentage.
        final shopitem data=horizontalGrocderyList.get(position);
        if (data.ptype==1){
            holder.imageView.setImageResource(R.drawable.mp3);
        }else{
            holder.imageView.setImageResource(R.drawable.pdf);
        }
        holder.codeText.setText(data.code);
        holder.nameText.setText(data.name);
        holder.statusText.setText(data.laststs);
        // req.doInBackground reads this tag back to learn which item it is downloading.
        holder.rbtn.setTag(data);
        // Database lookup on every bind; "0" or an empty string means no stored file, otherwise
        // the value is a file name inside files/myfiles.
        final String filed= new DataBase(context).getfileadd(String.valueOf(data.pid));
        // imageView2 acts as the delete control, so it is shown only when a stored file is
        // recorded.
        if (filed.equals("0")||filed.equals("")){
            holder.imageView2.setVisibility(View.GONE);
        }else{
            holder.imageView2.setVisibility(View.VISIBLE);
        }
        // For the static states the running spinner is reverted first, and the row is re-bound
        // when the revert ends so this method runs again on a non-animating button.
        if (holder.rbtn.isAnimating()) {
            if (data.stts==-2||data.stts==0||data.stts==-1) {
                holder.rbtn.revertAnimation(new OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        notifyItemChanged(holder.getAdapterPosition());
                    }
                });
            }
        }
        switch (data.stts){
            // Connecting: clicks do nothing; the spinner starts, or its progress is reset if it is
            // already spinning.
            case -3:
                holder.rbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
                if (!holder.rbtn.isAnimating()) {
                    holder.rbtn.startAnimation();
                }else{
                    holder.rbtn.resetProgress();
                }
                break;
            case -2:
                // A stored file exists, so the button plays it and imageView2 can delete it.
                if (!filed.equals("0")&&!filed.equals("")) {
                    holder.imageView2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Deletes only if the file is really present; then the database record
                            // goes and the host reloads, so re-bound rows hide the delete icon.
                            File dir = context.getFilesDir();
                            File myFilesDir = new File(dir, "myfiles");
                            File file = new File(myFilesDir, filed);
                            if (file.exists()) {
                                file.delete();
                                DataBase db = new DataBase(context);
                                db.deletefile(String.valueOf(data.pid));
                                host.clearList();
                                host.getproducts();
                            }
                        }
                    });
                    Drawable iconDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_play_arrow_black_24dp);
                    holder.rbtn.setCompoundDrawablesWithIntrinsicBounds(null, null, iconDrawable, null);
                    holder.rbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // ptype 1 opens the audio dialog; every other type opens the PDF
                            // dialog, both with the stored file name.
                            if (data.ptype==1){
                                host.showdialog(filed);
                            }else{
                                host.showdialogPDF(filed);
                            }
                        }
                    });
                } else {
                    // No stored file, so the button starts a download.
                    Drawable iconDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_file_download_black_24dp);
                    holder.rbtn.setCompoundDrawablesWithIntrinsicBounds(null, null, iconDrawable, null);
                    holder.rbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        // Only one download may run; the flag is released in onPostExecute
                        // whatever the outcome.
                        if (!isdownloading) {
                            HashMap<String, String> needdata = new HashMap<String, String>();
                            HashMap<String, String> params = new HashMap<String, String>();
                            HashMap<String, String> headers = new HashMap<String, String>();
                            // The URL is the saved server address plus GetFile?id= and the product
                            // file id; req reads only the Url and type entries, so rtype and the
                            // empty params and headers maps are carried but unused there.
                            needdata.put("Url", CM.getStg(context, "ServerIP")+ "GetFile?id=" + data.ProductFileID);
                            needdata.put("type", "GET");
                            needdata.put("rtype", "place");
                            filedownload fd = new filedownload();
                            fd.btn = holder.rbtn;
                            fd.headers = headers;
                            fd.params = params;
                            fd.needdata = needdata;
                            // Spinner starts at once, before the task's first progress update
                            // arrives.
                            fd.btn.startAnimation();
                            // Position captured now; every later progress or result update
                            // addresses the list by this index.
                            fd.pos=holder.getAdapterPosition();
                            req re = new req();
                            isdownloading=true;
                            // Runs on the thread pool executor so it does not wait behind other
                            // AsyncTasks on the default serial executor.
                            re.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fd);
                        }else{
                            Toast.makeText(context,"در حال حاضر دانلود هم زمان ممکن نیست",Toast.LENGTH_SHORT).show();
                        }
                        }
                    });
                    // After 500 ms on the binding thread's looper, the download icon, mybtn2
                    // background and matching 50f corner radii are applied to the button again.
                    Handler downloadHandler = new Handler();
                    downloadHandler.postDelayed(new Runnable() {
                        public void run() {
                            Drawable iconDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_file_download_black_24dp);
                            holder.rbtn.setCompoundDrawablesWithIntrinsicBounds(null, null, iconDrawable, null);
                            Drawable bgDrawable = AppCompatResources.getDrawable(context, R.drawable.mybtn2);
                            holder.rbtn.setFinalCornerRadius(50f);
                            holder.rbtn.setInitialCornerRadius(50f);
                            holder.rbtn.setBackground(bgDrawable);
                        }

                    }, 500);
                }
                break;
            case -1:
                // Failed state: same request as the download branch, shown with a refresh icon.
                Drawable iconDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_refresh);
                holder.rbtn.setCompoundDrawablesWithIntrinsicBounds(null, null, iconDrawable, null);
                holder.rbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isdownloading) {
                            HashMap<String, String> needdata = new HashMap<String, String>();
                            HashMap<String, String> params = new HashMap<String, String>();
                            HashMap<String, String> headers = new HashMap<String, String>();
                            needdata.put("Url", CM.getStg(context, "ServerIP")+ "GetFile?id=" + data.ProductFileID);
                            needdata.put("type", "GET");
                            needdata.put("rtype", "place");
                            filedownload fd = new filedownload();
                            fd.btn = holder.rbtn;
                            fd.headers = headers;
                            fd.params = params;
                            fd.needdata = needdata;
                            fd.pos=holder.getAdapterPosition();
                            fd.btn.startAnimation();
                            req re = new req();
                            isdownloading=true;
                            re.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fd);
                        }else{
                            Toast.makeText(context,"در حال حاضر دانلود هم زمان ممکن نیست",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Same 500 ms restyle as the idle branch, with the refresh icon.
                Handler retryHandler = new Handler();
                retryHandler.postDelayed(new Runnable() {
                    public void run() {
                        Drawable iconDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_refresh);
                        holder.rbtn.setCompoundDrawablesWithIntrinsicBounds(null, null, iconDrawable, null);
                        Drawable bgDrawable = AppCompatResources.getDrawable(context, R.drawable.mybtn2);
                        holder.rbtn.setFinalCornerRadius(50f);
                        holder.rbtn.setInitialCornerRadius(50f);
                        holder.rbtn.setBackground(bgDrawable);
                    }

                }, 500);
                break;
            case 0:
                // Shows the finished animation filled green with a play bitmap.
                holder.rbtn.doneLoadingAnimation(Color.GREEN,LoginNorm.getBitmapFromVectorDrawable(context,R.drawable.ic_play_arrow_black_24dp));
                holder.rbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (data.ptype==1){
                            // body holds the saved file name, written into the item by
                            // onPostExecute after a successful download.
                            host.showdialog(data.body);
                        }else{
                            host.showdialogPDF(data.body);
                        }
                    }
                });
                // Uses the file name read from the database at bind time, not data.body.
                holder.imageView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        File dir = context.getFilesDir();
                        File myFilesDir = new File(dir, "myfiles");
                        File file = new File(myFilesDir, filed);
                        if (file.exists()) {
                            file.delete();
                            DataBase db = new DataBase(context);
                            db.deletefile(String.valueOf(data.pid));
                            host.clearList();
                            host.getproducts();
                        }

                    }
                });
                // Same 500 ms restyle, with the play icon.
                Handler playHandler = new Handler();
                playHandler.postDelayed(new Runnable() {
                    public void run() {
                        Drawable iconDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_play_arrow_black_24dp);
                        holder.rbtn.setCompoundDrawablesWithIntrinsicBounds(null, null, iconDrawable, null);
                        Drawable bgDrawable = AppCompatResources.getDrawable(context, R.drawable.mybtn2);
                        holder.rbtn.setFinalCornerRadius(50f);
                        holder.rbtn.setInitialCornerRadius(50f);
                        holder.rbtn.setBackground(bgDrawable);
                    }

                }, 500);
                break;
            default:
                // Progress state: clicks do nothing and the button shows stts as its progress, so
                // stts 37 shows 37.
                holder.rbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
                if (!holder.rbtn.isAnimating()) {
                    holder.rbtn.startAnimation();
                }
                holder.rbtn.setProgress(data.stts);
        }
    }
    @Override
    public int getItemCount() {
        return horizontalGrocderyList.size();
    }

    /**
     * Skips positions the list no longer has, e.g. after cleardata while a task is still running.
     */
    public void updateall(int pos) {
        if (this.horizontalGrocderyList.size()>pos) {
            notifyItemChanged(pos);
        }
    }

    /**
     * Looks up the row's views once so binding reuses them.
     */
    public class GroceryViewHolder extends RecyclerView.ViewHolder{
        CircularProgressButton rbtn;
        ImageView imageView,imageView2;
        TextView codeText;
        TextView nameText;
        TextView statusText;
        public GroceryViewHolder(View view) {
            super(view);
            rbtn=view.findViewById(R.id.btnasss);
            codeText=view.findViewById(R.id.txtnamea);
            nameText=view.findViewById(R.id.txtcodea);
            statusText=view.findViewById(R.id.textView15);
            imageView=view.findViewById(R.id.imageView10);
            imageView2=view.findViewById(R.id.newImageview);
        }
    }

    /**
     * Stores the downloaded file name as the item's fileadd and removes any record for that pid
     * before inserting, so a repeat download does not leave the old record beside the new one.
     */
    private void handel(JSDLData2 jsdlData){
        DataBase db=new DataBase(context);
        jsdlData.item.fileadd=jsdlData.body;
        db.deletefile(String.valueOf(jsdlData.item.pid));
        db.insertfile(jsdlData.item);
    }
    /**
     * Progress values are pairs of status text and stts code as a string; the result carries the
     * response code, the saved file name and the item.
     */
    private class req extends AsyncTask<filedownload, String,JSDLData2> {
        CircularProgressButton progressButton;
        int pos;
        long freeSpace;
        @Override
        protected JSDLData2 doInBackground(filedownload... downloads) {
            JSDLData2 result=new JSDLData2();
            // The item comes from the button tag set in onBindViewHolder.
            shopitem itm=(shopitem) downloads[0].btn.getTag();
            result.item=itm;
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                progressButton=downloads[0].btn;
                pos=downloads[0].pos;
                // Free bytes on the files directory's volume, compared with the content length
                // before writing.
                StatFs  stat = new StatFs(context.getFilesDir().getPath());
                // The product is taken as a long, so large volumes do not
                // overflow int. For example, 4096 × 1,000,000 blocks is 4,096,000,000, above the
                // int maximum of 2,147,483,647.
                freeSpace = (long)stat.getBlockSize() *stat.getAvailableBlocks();
                String typ=downloads[0].needdata.get("type");
                URL url=new URL(downloads[0].needdata.get("Url"));
                connection =(HttpURLConnection) url.openConnection();
                // GET sends no request body; any other method enables output.
                if (typ.equals("GET")){
                    connection.setDoOutput(false);
                }else{
                    connection.setDoOutput(true);
                }
                // set timeout , method and etc
                connection.setDoInput(true);
                connection.setUseCaches(false);
                // 30 s to connect and 460 s for each read, allowing slow transfers of large files.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(460000);
                connection.setRequestMethod(typ);
                // Marks the row as connecting (-3) before the connection opens.
                publishProgress("اتصال ..","-3");
                // The Token header is sent only when a token is held.
                if (!JSDL.Token.equals("")) {
                    connection.addRequestProperty("Token", JSDL.Token);
                }
                connection.connect();
                // Any status other than 200 is stored as the result code and the row is marked
                // failed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                    //on recive http error
                    result.rcode=connection.getResponseCode();
                    publishProgress("اتصال ناموفق","-1");
                } else {
                    // Shows 0% text with progress code 1 before any bytes are read.
                    publishProgress("0%","1");
                    connection.getHeaderFields();
                    //on connected now get inputstream
                    int fileLength = connection.getContentLength();
                    if (fileLength >= freeSpace) {
                        publishProgress("فضای ناکافی", "-1");
                        // 404 here means too little space; onPostExecute treats it like any other
                        // failure and sets stts to -1.
                        result.rcode = 404;
                    }else {
                        // download the file
                        input = connection.getInputStream();
                        File dir = context.getApplicationContext().getFilesDir();
                        File myFilesDir = new File(dir, "myfiles");
                        if (!myFilesDir.exists()) {
                            myFilesDir.mkdir();
                        }
                        File file;
                        String   fname;
                        // Named by product id and type, e.g. pid 12 with ptype 1 becomes 12.mp3;
                        // an existing file of that name is overwritten.
                        if (itm.ptype == 1) {
                            file = new File(myFilesDir, itm.pid + ".mp3");
                            fname = itm.pid + ".mp3";
                        } else {
                            file = new File(myFilesDir, itm.pid + ".pdf");
                            fname = itm.pid + ".pdf";
                        }

                        output = new FileOutputStream(file);
                        byte data[] = new byte[4096];
                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            // On cancellation the input closes and 404 is returned; the finally
                            // block still closes the output and disconnects.
                            if (isCancelled()) {
                                input.close();
                                result.rcode = 404;
                                return result;
                            }
                            total += count;
                            // publishing the progress....
                            if (fileLength > 0) // only if total length is known
                                if (total * 100 / fileLength > 0) {
                                    publishProgress(total * 100 / fileLength + "%", String.valueOf(total * 100 / fileLength));
                                }
                            output.write(data, 0, count);
                        }
                        // Set only after the whole stream is read, so a partial file never
                        // produces code 200.
                        result.rcode = 200;
                        result.body = fname;
                    }
                }
            } catch (Exception e) {
                // Any exception discards progress and keeps only the item, so onPostExecute marks
                // the row failed unless the fresh object's rcode is 200.
                result=new JSDLData2();
                result.item=itm;
            } finally {
                // Streams are closed before the connection is disconnected; close errors are
                // ignored.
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
            return result;
        }
        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the main thread; the label goes to laststs and the parsed code to stts, then
            // the row is re-bound.
            if (horizontalGrocderyList.size()>pos) {
                horizontalGrocderyList.get(pos).laststs = values[0];
                horizontalGrocderyList.get(pos).stts = Integer.parseInt(values[1]);
                updateall(pos);
            }
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(JSDLData2 jsdlData) {
          // Released first so a new download is possible after both success and failure.
          isdownloading=false;
            if (jsdlData.rcode==200) {
                // The record is saved before the row shows the downloaded state (0) with its file
                // name in body.
                handel(jsdlData);
                if (horizontalGrocderyList.size()>pos) {
                    horizontalGrocderyList.get(pos).laststs = "";
                    horizontalGrocderyList.get(pos).stts = 0;
                    horizontalGrocderyList.get(pos).body=jsdlData.body;
                    updateall(pos);
                }
            }else{
                if (horizontalGrocderyList.size()>pos) {
                    horizontalGrocderyList.get(pos).stts = -1;
                    updateall(pos);
                }
            }
            super.onPostExecute(jsdlData);
        }
    }

}
