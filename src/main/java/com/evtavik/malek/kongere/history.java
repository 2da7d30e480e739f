/*
 * Shows the user's purchase history as a vertical list that loads in pages of lmt rows. gethistori
 * builds a GET request for the current offset and optional filter and runs it through req on the
 * thread pool. req hands the reply back on the UI thread to HandelReq, which parses the JSON array
 * into historiitem rows, appends them to the historyadaptor and advances page. The scroll listener
 * asks for the next page when the last row comes into view, and isLoading and isLastPage keep it
 * from firing during a load or after the end.
 */
package com.evtavik.malek.kongere;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class history extends AppCompatActivity {
    private RecyclerView rview;
    private historyadaptor radaptor;
    public int lmt = 15;
    /**
     * Offset sent with the next request; it is recomputed from page just before each
     * scroll-triggered load, so the first load uses 0.
     */
    public int ofs = 0;
    /**
     * Count of pages loaded so far; HandelReq increments it only after a successful parse, so a
     * failed page is asked for again at the same offset.
     */
    public int page = 0;
    /**
     * Empty selects the URL without a FilterText parameter; any other value is URL-encoded into
     * it.
     */
    public String searchfilter = "";
    ProgressBar progressBar;

    /**
     * True from the moment gethistori starts a request until HandelReq has handled its reply;
     * scroll events in between start nothing.
     */
    public boolean isLoading = false;
    /**
     * Set once a reply has fewer than lmt rows; nothing in this class clears it, so paging stops
     * for good.
     */
    public boolean isLastPage=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().getDecorView().setBackgroundColor(Color.parseColor("#D2E2AF"));
        getSupportActionBar().setTitle("سابقه خرید");
        rview= (RecyclerView) findViewById(R.id.hislist);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false);
        rview.setLayoutManager(layoutManager);
        Drawable draw=getResources().getDrawable( R.drawable.cprog);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setProgressDrawable(draw);
        rview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                if (!isLoading && !isLastPage) {
                    // The last adapter position is on screen: with 15 rows, 5 visible and the
                    // first visible at 10, 5 + 10 >= 15 holds. The position is -1 when nothing is
                    // laid out.
                    if ( (visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0
                            && totalItemCount >= lmt) {
                        // After two pages (page = 2) this asks for Offset=30, the rows right after
                        // the 30 already shown.
                        ofs=page*lmt;
                        gethistori();
                    }
                }

            }
        });
        radaptor=new historyadaptor(getApplicationContext());
        rview.setAdapter(radaptor);
        ItemOffsetDecoration2 itemDecoration = new ItemOffsetDecoration2(getApplicationContext(), R.dimen.item_offset3);
        rview.addItemDecoration(itemDecoration);
        gethistori();
    }
    private void gethistori() {
        if (progressBar!=null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Set here rather than in the listener so the first load from onCreate also blocks
        // scroll-triggered loads.
        isLoading=true;

        HashMap<String, String> needdata = new HashMap<String, String>();
        HashMap<String, String> params = new HashMap<String, String>();
        HashMap<String, String> headers = new HashMap<String, String>();
        if (searchfilter.equals(""))
        {
            needdata.put("Url", CM.getStg(getApplicationContext(), "ServerIP") + "GetDataLists?ListTypeID=8&SortDirection=DESC&Offset="+String.valueOf(ofs)+"&Limit="+String.valueOf(lmt));
        }
        else
        {
            needdata.put("Url", CM.getStg(getApplicationContext(), "ServerIP") + "GetDataLists?ListTypeID=8&FilterText="+URLEncoder.encode(searchfilter)+"&SortDirection=DESC&Offset="+String.valueOf(ofs)+"&Limit="+String.valueOf(lmt));
        }
        needdata.put("type","GET");
        needdata.put("rtype","his");
        // The first map carries URL, method and the tag HandelReq switches on; the other two go
        // out empty. The thread-pool executor runs this beside other AsyncTasks instead of
        // queueing it.
        req re=new req();
        re.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,needdata,params,headers);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }
    private class req extends AsyncTask<HashMap<String, String>, Void, JSDLData> {
        @Override
        protected JSDLData doInBackground(HashMap<String, String>... params) {
            JSDLData result = new JSDLData();
            try {
                result = JSDL.multipartRequeststatic(params[0].get("Url"), params[1], params[2], params[0].get("type"));

                result.type = params[0].get("rtype");
            } catch (Exception ex) {


                // Any exception yields a fresh JSDLData without the tag, so the failure reaches
                // HandelReq instead of ending the task.
                result = new JSDLData();

            }
            return result;
        }

        protected void onPostExecute(JSDLData s) {
            // A 403 closes the activity; the reply still goes through HandelReq, which resets
            // isLoading and hides the progress bar.
            if (s.rcode == 403) {
                finish();
            }
            HandelReq(s);
            super.onPostExecute(s);
        }
    }
    private void HandelReq(JSDLData result) {
        if (result.isok) {
            switch (result.type) {
                case "his":
                    if (result.rcode == 200) {
                        try {
                            // Rows are gathered first and handed over in one batch, so a JSON
                            // error part-way through adds none of this page.
                            List<historiitem> datas = new ArrayList<historiitem>();
                            JSONArray ja = new JSONArray(result.body);
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject jo = ja.getJSONObject(i);
                                historiitem item =new historiitem();
                                item.ispayed=jo.getBoolean("IsPayed");
                                item.price=jo.getString("ProductPurchasePrice");
                                item.date=jo.getString("ProductPurchaseDate");
                                item.orderid=jo.getString("SaleOrderId");
                                datas.add(item);
                            }


                            // A short page, an empty one included, ends paging; with lmt 15, a
                            // reply of 9 rows sets the flag.
                            if (datas.size()<lmt) {
                                isLastPage = true;
                            }
                            radaptor.adddata(datas);
                            if (page==0) {
                                rview.scheduleLayoutAnimation();
                            }
                            page++;
                            progressBar.setVisibility(View.GONE);

                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                       Toast.makeText(getApplicationContext(), result.getBody("SystemMessage"), Toast.LENGTH_LONG).show();
                    }

                    break;


            }

        } else {
            Toast.makeText(getApplicationContext(), "مشکلی در دریافت اطلاعات پیش آمد", Toast.LENGTH_LONG).show();
        }
        // This runs on every path, including failures, so the scroll listener can trigger the next
        // request and the progress bar goes away.
        progressBar.setVisibility(View.GONE);
        isLoading=false;
    }
}
