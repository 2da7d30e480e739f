/*
 * Shows a pageable, searchable grid of products and lets the user add a product to the shopping
 * bag. onCreateView sets up a GridRecyclerView whose column count comes from the screen width, a
 * scroll listener that asks for the next page, and a SearchView that restarts the list.
 * getproducts sends a GET request on req through the thread pool executor, and HandelReq parses
 * the JSON array into shopitem objects appended to productadapter. Tapping an item opens a yes/no
 * dialog; on yes, DataBase checks the item's pid and inserts it if it is not already there, then
 * MainActivity refreshes its bag icon. The paging fields are shared by the scroll, search and
 * reply paths.
 */
package com.evtavik.malek.kongere;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class product extends Fragment {


    private GridRecyclerView rview;
    private productadapter radaptor;
    /**
     * True from getproducts until the end of HandelReq; scroll paging and search input wait while
     * it is set.
     */
    public boolean isLoading;
    /**
     * Set when a page returns fewer than lmt items; cleared only by resetList or clearList.
     */
    public boolean isLastPage;
    /**
     * Page size, sent as Limit and used both for isLastPage and for the scroll threshold.
     */
    public int lmt=20;
    /**
     * Offset for the next request: page*lmt on scroll, 0 after a reset.
     */
    public int ofs=0;
    /**
     * Number of pages appended since the last reset.
     */
    public int page=0;
    /**
     * While empty, no FilterText parameter is sent.
     */
    public String searchfilter="";

    ProgressBar progressBar;


    /**
     * Restarts from the first page with the current searchfilter: resets counters and the end
     * flag, empties the grid, then fetches.
     */
    private  void resetList()
    {
        ofs=0;
        page=0;
        isLastPage=false;
        radaptor.cleardata();
        getproducts();
    }
    /**
     * Reset without a fetch. If onCreateView has not yet created the adapter, only the counters
     * change.
     */
    public void clearList()
    {
        ofs=0;
        page=0;
        isLastPage=false;
        if(radaptor!=null)
            radaptor.cleardata();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
    /**
     * Converts dp to pixels, rounded to the nearest pixel: 95 dp at density 1.5 is 142.5, plus 0.5
     * truncates to 143.
     */
    public int DToPix(float p)
    {
        return (int)(p * getResources().getDisplayMetrics().density + 0.5f);

    }

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View rootView=inflater.inflate(R.layout.fragment_product, container, false);

        rview=(GridRecyclerView) rootView.findViewById(R.id.productlist);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getActivity is used here, so the view can only be built while the fragment is attached.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The screen width in pixels sets the column count.
        int width = displayMetrics.widthPixels;
        // Each column takes 95 dp plus 10 dp. At 1080 px and density 3 that is 285 + 30 = 315 px
        // per column, so 1080/315 gives 3 columns after integer division.
        int num=width/(DToPix(95)+DToPix(10));
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(),num );
        rview.setLayoutManager(layoutManager);
        Drawable draw=getResources().getDrawable( R.drawable.cprog );

        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBare);
        progressBar.setProgressDrawable( draw );
        rview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if(!isLoading && !isLastPage)
                {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                    // True once the last item is on screen, e.g. first visible position 12 with 8
                    // shown and 20 in total gives 20 >= 20.
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        // -1 means no item is shown, so an empty grid does not trigger paging.
                        if (pastVisibleItems >= 0) {

                            // Fewer items than one page means there is nothing more to fetch by
                            // scrolling.
                            if(totalItemCount>=lmt) {

                                // With lmt 20 and one page loaded, the next request asks for
                                // Offset=20.
                                ofs=page*lmt;
                                getproducts();
                            }

                        }
                    }
                }

            }
        });
        SearchView searchView = (SearchView) rootView.findViewById(R.id.searchViewe1);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Input typed while a request is in flight is searched once its reply is handled.
                if(!isLoading)
                {
                    searchfilter=query;
                    resetList();
                }
                // Returning false keeps SearchView's default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if(!isLoading)
                {
                    searchfilter=newText;
                    resetList();
                }
                return false;
            }
        });


        radaptor = new productadapter(
                getContext(),
                new productadapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(final shopitem it) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:

                                        DataBase db=new DataBase(getContext());
                                        // The check uses pid as a string. An item already in the
                                        // bag is not inserted again; a message is shown instead.
                                        if(!db.hasshoped(String.valueOf(it.pid)))
                                        {
                                            db.insertbag(it);
                                            ((MainActivity)getActivity()).updateshopicon();

                                        }
                                        else
                                        {
                                            Toast.makeText(getContext(),"این محصول در سبد خرید وجود دارد",Toast.LENGTH_SHORT).show();
                                        }
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        break;
                                }
                            }
                        };

                        // The message shows the item's code; both buttons share
                        // dialogClickListener, which branches on which.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage("محصول با کد "+it.code+" به سبد خرید اضافه شود؟ ").setPositiveButton("بله", dialogClickListener)
                                .setNegativeButton("خیر", dialogClickListener).show();

                    }
                }

        );


        rview.setAdapter(radaptor);
        // Adds spacing around each cell, using the item_offset2 dimension.
        ItemOffsetDecoration2 itemDecoration = new ItemOffsetDecoration2(getContext(), R.dimen.item_offset2);
        rview.addItemDecoration(itemDecoration);
        return rootView;
    }
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
    }



    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Shows the progress bar if the view exists and sets isLoading before the task starts, so
     * scroll and search callbacks wait.
     */
    public void getproducts()
    {
        if(progressBar!=null)
            progressBar.setVisibility(View.VISIBLE);
        isLoading=true;
        HashMap<String,String> needdata=new HashMap<>();
        HashMap<String,String> params=new HashMap<>();
        HashMap<String,String> headers=new HashMap<>();


        // Both URLs ask for ListTypeID 2, sorted descending and paged by ofs and lmt; the filter
        // is URL-encoded only when it is not empty.
        if(searchfilter.equals(""))
            needdata.put("Url",CM.getStg(getContext(),"ServerIP")+"GetDataLists?ListTypeID=2&SortDirection=DESC&Offset="+String.valueOf(ofs)+"&Limit="+String.valueOf(lmt));
        else
            needdata.put("Url",CM.getStg(getContext(),"ServerIP")+"GetDataLists?ListTypeID=2&FilterText="+ URLEncoder.encode(searchfilter)+"&SortDirection=DESC&Offset="+String.valueOf(ofs)+"&Limit="+String.valueOf(lmt));
        needdata.put("type","GET");
        // Product replies are tagged "place" too, so HandelReq's "place" case is the one that
        // parses them.
        needdata.put("rtype","place");

         req re=new req();

        // The thread pool executor lets this task run without waiting behind other AsyncTasks
        // queued on the serial executor.
        re.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,needdata,params,headers);

    }


    /**
     * Runs on the main thread from onPostExecute. An isok reply typed "place" with status 200 is
     * parsed; other statuses show the SystemMessage value from the body.
     */
    private  void HandelReq(JSDLData data)
    {
        if(data.isok)
        {
            switch (data.type){
                case "place":
                    if(data.rcode==200)
                    {
                        try {
                            JSONObject job;

                            List<shopitem> datas=new ArrayList<>();
                            // A missing or non-numeric key throws, and the whole page is dropped
                            // in the catch below before adddata runs.
                            JSONArray ja=new JSONArray(data.body);
                            for(int i=0;i<ja.length();i++)
                            {
                                job=ja.getJSONObject(i);
                                shopitem item=new shopitem();
                                item.price=job.getInt("ProductPrice");
                                item.ptype=job.getInt("ProductFileTypeID");
                                item.pid=job.getInt("ProductID");
                                item.code=job.getString("ProductCode");
                                item.name=job.getString("ProductName");
                                // A JSON null PDate comes back from getString as the text "null",
                                // and such items get a fixed label instead.
                                item.pdate=!"null".equals(job.getString("PDate"))?job.getString("PDate"):"بدون تاریخ";
                                datas.add(item);

                            }
                            // A short page ends paging, e.g. 7 items with lmt 20.
                            if(datas.size()<lmt)
                                isLastPage=true;

                            radaptor.adddata(datas);
                            // The animation plays only for the first page after a reset.
                            if(page==0)
                                rview.scheduleLayoutAnimation();
                            page++;
                            progressBar.setVisibility(View.GONE);
                        }
                        catch (Exception ex)
                        {
                            Toast.makeText(getContext(),ex.getMessage(),Toast.LENGTH_LONG).show();
                        }

                    }
                    else
                    {
                        Toast.makeText(getContext(),data.getBody("SystemMessage"),Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
        else
        {
            Toast.makeText(getContext(), "مشکلی در دریافت اطلاعات پیش آمد", Toast.LENGTH_LONG).show();
        }
        // Cleared on every path, including failures, so that paging and search can continue, and
        // the progress bar goes away.
        progressBar.setVisibility(View.GONE);
        isLoading=false;
        // Text typed while this request ran was not searched by the listener; it is searched now,
        // so the list matches the box.
        String typed=((SearchView) getView().findViewById(R.id.searchViewe1)).getQuery().toString();
        if(!typed.equals(searchfilter))
        {
            searchfilter=typed;
            resetList();
        }
    }
    /**
     * Sends the request off the main thread; any exception is replaced by a new default JSDLData
     * that HandelReq still receives.
     */
    private class req extends AsyncTask<HashMap<String,String>, Void, JSDLData> {

        @Override
        protected JSDLData doInBackground(HashMap<String, String>... params) {
            JSDLData resp=new JSDLData();
            try {

                resp= JSDL.multipartRequeststatic(params[0].get("Url"),params[1],params[2],params[0].get("type"));
                // Tags the reply so HandelReq can choose its case.
                resp.type=params[0].get("rtype");
            } catch (Exception e) {
                resp=new JSDLData();
            }
            return resp;
        }

        @Override
        protected void onPostExecute(JSDLData data) {
            // A reply that arrives after the user left this screen is dropped: the fragment has no
            // activity any more.
            if (getActivity()==null) {
                return;
            }
            // A 403 finishes the hosting activity, but HandelReq still handles the reply
            // afterwards.
            if( data.rcode==403)
            {
                getActivity().finish();
            }

            HandelReq(data);
            super.onPostExecute(data);
        }
    }

}
