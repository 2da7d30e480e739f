/*
 * Shows a pageable, searchable list of places fetched from the server. onCreateView wires a
 * vertical RecyclerView to a placeadaptor, a scroll listener that asks for the next page when the
 * last row comes into view, and a SearchView whose text restarts the list. getPlaces builds a GET
 * URL from the stored server address, filter, offset and limit and runs it on the req AsyncTask.
 * The reply comes back on the main thread in HandelReq, which parses a JSON array into Placecls
 * items, appends them and advances page. The isLoading, isLastPage, page and ofs fields are shared
 * by these paths and hold back new requests while one is running.
 */
package com.evtavik.malek.kongere;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
public class places extends Fragment {

    private RecyclerView rview;
    private placeadaptor radaptor;
    /**
     * Set true just before a request is sent and false again at the end of HandelReq. While it is
     * true, scroll paging is ignored and search input waits for the reply.
     */
    public boolean isLoading;
    /**
     * Set when a page returns fewer than lmt rows; scroll paging then stops until resetList or
     * clearList clears it.
     */
    public boolean isLastPage;
    /**
     * Page size, sent as Limit and also used as the threshold for isLastPage and for the scroll
     * check.
     */
    public int lmt=15;
    /**
     * Offset sent with the next request; set to page*lmt before a scroll fetch and back to 0 on
     * reset.
     */
    public int ofs=0;
    /**
     * Number of pages appended since the last reset; HandelReq increments it after each parsed
     * page.
     */
    public int page=0;
    /**
     * While empty, the request carries no FilterText parameter.
     */
    public String searchfilter="";

    ProgressBar progressBar;




    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( final LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        final View rootView= inflater.inflate(R.layout.fragment_places, container, false);
        rview=(RecyclerView)rootView.findViewById(R.id.productlist);
        // The manager is final so the scroll listener below can read its child and item counts.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false);
        rview.setLayoutManager(layoutManager);
        rview.setItemAnimator(new DefaultItemAnimator());
        Drawable draw=getResources().getDrawable( R.drawable.cprog );
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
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

                    // True once the last adapter row is on screen, e.g. first visible position 10
                    // with 5 rows shown and 15 in total gives 15 >= 15.
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        // findFirstVisibleItemPosition gives -1 when no row is shown, so an empty
                        // list does not trigger paging.
                        if (pastVisibleItems >= 0) {

                            // A list shorter than one page has nothing further to fetch this way.
                            if(totalItemCount>=lmt) {

                                // With lmt 15 and two pages already loaded, page is 2 and the
                                // request asks for Offset=30.
                                ofs=page*lmt;
                                getPlaces();
                            }

                        }
                    }
                }

            }
        });
        SearchView searchView =(SearchView) rootView.findViewById(R.id.searchViewe1);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Input typed while a request is in flight is searched once its reply is handled,
                // so the list then matches the text in the box.
                if(!isLoading)
                {
                    searchfilter=query;
                    resetList();
                }
                // Returning false leaves SearchView's own handling of the submit in place.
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


        radaptor = new placeadaptor(
                getContext()

        );


        rview.setAdapter(radaptor);
        return rootView;
    }
    /**
     * Starts again from the first page: resets the counters and the end flag, empties the rows and
     * fetches with the current searchfilter.
     */
    private  void resetList()
    {
        ofs=0;
        page=0;
        isLastPage=false;
        radaptor.cleardata();
        getPlaces();
    }
    /**
     * The same reset without a fetch. Before onCreateView has created the adapter, only the
     * counters change.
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
    public void onResume() {
        super.onResume();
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
     * Shows the progress bar if the view exists and sets isLoading before the task starts, so the
     * scroll and search callbacks wait for this reply.
     */
    public void getPlaces()
    {
        if(progressBar!=null)
            progressBar.setVisibility(View.VISIBLE);
        isLoading=true;
        HashMap<String,String> needdata=new HashMap<>();
        HashMap<String,String> params=new HashMap<>();
        HashMap<String,String> headers=new HashMap<>();


        // Both URLs ask for ListTypeID 4, sorted descending and paged by ofs and lmt, e.g.
        // Offset=15&Limit=15 for the second page. The filter is URL-encoded only when it is not
        // empty.
        if(searchfilter.equals(""))
            needdata.put("Url",CM.getStg(getContext(),"ServerIP")+"GetDataLists?ListTypeID=4&SortDirection=DESC&Offset="+String.valueOf(ofs)+"&Limit="+String.valueOf(lmt));
        else
            needdata.put("Url",CM.getStg(getContext(),"ServerIP")+"GetDataLists?ListTypeID=4&FilterText="+ URLEncoder.encode(searchfilter)+"&SortDirection=DESC&Offset="+String.valueOf(ofs)+"&Limit="+String.valueOf(lmt));
        needdata.put("type","GET");
        // req copies rtype onto the reply's type, and HandelReq picks its case by that value.
        needdata.put("rtype","place");

        req re=new req();
        // execute runs the task on AsyncTask's serial executor; the three maps arrive as
        // params[0], params[1] and params[2].
        re.execute(needdata,params,headers);

    }


    /**
     * Runs on the main thread from onPostExecute. Only a reply marked isok with type "place" is
     * parsed; a status other than 200 shows the SystemMessage value taken from the body.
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

                            List<Placecls> datas=new ArrayList<>();
                            // The body must be a JSON array of objects. A missing key makes
                            // getString throw, and the whole page is then dropped, because the
                            // exception is caught below before adddata runs.
                            JSONArray ja=new JSONArray(data.body);
                            for(int i=0;i<ja.length();i++)
                            {
                                job=ja.getJSONObject(i);
                                Placecls item=new Placecls();

                                item.name=job.getString("BranchName");
                                item.city=job.getString("CityName");
                                item.address=job.getString("BranchAddress");
                                item.fax=job.getString("BranchFaxNumber");
                                item.number=job.getString("BranchPoneNumber");
                                item.moshaveragha=job.getString("MensConsultationDays");
                                item.moshaverkhanom=job.getString("WomensConsultationDays");
                                item.kargahaghahamsafar=job.getString("MainMensWorkshopDays");
                                item.kargahaghamosafer=job.getString("AdjunctMensWorkshopDays");
                                item.kargahkhanommosafer=job.getString("AdjunctWomensWorkshopDays");
                                item.karghahkhanomhamsafar=job.getString("MainWomensWorkshopDays");
                                item.omomi=job.getString("PublicWorkshopDays");
                                datas.add(item);

                            }
                            // A short page means the server has nothing after it, e.g. 9 rows with
                            // lmt 15 ends paging.
                            if(datas.size()<lmt)
                                isLastPage=true;

                            radaptor.adddata(datas);
                            // The layout animation plays only for the first page of a fresh list,
                            // not for appended pages.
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
     * Sends the request off the main thread. Any exception is replaced by a new default JSDLData,
     * which HandelReq then receives like any other reply.
     */
    private class req extends AsyncTask<HashMap<String,String>, Void, JSDLData> {

        @Override
        protected JSDLData doInBackground(HashMap<String, String>... params) {
            JSDLData resp=new JSDLData();
            try {

                resp= JSDL.multipartRequeststatic(params[0].get("Url"),params[1],params[2],params[0].get("type"));
                // Tags the reply so HandelReq can choose how to parse it.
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
            // A 403 finishes the hosting activity, but HandelReq still runs on the same reply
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
