/*
 * Builds the home screen: a web view loaded from the server, a news pager that turns itself every
 * four seconds, and a horizontal product strip whose items can be put in the shopping bag.
 * onCreate starts two parallel requests, for the 3 newest news items and the 7 newest products,
 * and each reply comes back through req to HandelReq, which switches on its tag to fill the pager
 * or the strip. Those handlers use mViewPager, extensiblePageIndicator and rview, which
 * onCreateView assigns, so a reply has to be handled after the view exists. The news handler
 * starts the Timer that RemindTask runs on, and onDetach cancels it.
 */
package com.evtavik.malek.kongere;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.merhold.extensiblepageindicator.ExtensiblePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class home extends Fragment {
    private RecyclerView rview;
    private ViewPager mViewPager;
    private rviewAd radaptor;
    Timer timer;
    private ExtensiblePageIndicator extensiblePageIndicator;
    private SimpleAdapter mSimpleFragmentAdapter;
    /**
     * Next pager index for RemindTask; together with dir it records where the bounce stands
     * between ticks.
     */
    int page=0;
    /**
     * True while RemindTask steps forward through the pages, false while it steps back.
     */
    boolean dir=true;


    @Override
    public void onDetach() {
        // The Timer exists only once news has arrived; cancelling it stops RemindTask after the
        // fragment loses its activity.
        if (timer!=null) {
            timer.cancel();
        }
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {



        // Both requests start before any view exists; their replies are handled later on the UI
        // thread.
        getNews();
        getproducts();

        super.onCreate(savedInstanceState);
    }
    private void setupwebView(WebView browser)
    {
        // The page loads with JavaScript off and an emptied cache, so each visit fetches it again.
        browser.getSettings().setJavaScriptEnabled(false);
        browser.clearCache(true);
        browser.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                return super.onConsoleMessage(cm);
            }
        });

        // With a WebViewClient set, links followed inside the page open in this web view rather
        // than in an external browser.
        browser.setWebViewClient(new WebViewClient());
        // The page is taken from beside the API: the "/dzkmapi" segment is removed from the value
        // stored under "ServerIP" before index4.html is appended.
        browser.loadUrl(CM.getStg(getContext(), "ServerIP").replace("/dzkmapi","")+"index4.html");
    }
    private void getNews() {

        HashMap<String, String> needdata = new HashMap<String, String>();
        HashMap<String, String> params = new HashMap<String, String>();
        HashMap<String, String> headers = new HashMap<String, String>();
        // Only three news items are fetched, matching the three pages RemindTask cycles through.
        needdata.put("Url", CM.getStg(getContext(), "ServerIP") + "GetDataLists?ListTypeID=3&SortDirection=DESC&Offset=0&Limit=3");
        needdata.put("type","GET");
        needdata.put("rtype","news");
        req re=new req();
        re.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,needdata,params,headers);
    }
    private void getproducts()
    {
        HashMap<String, String> needdata = new HashMap<String, String>();
        HashMap<String, String> params = new HashMap<String, String>();
        HashMap<String, String> headers = new HashMap<String, String>();
        // The product strip shows the seven newest products from this one request and does not
        // page.
        needdata.put("Url", CM.getStg(getContext(), "ServerIP") + "GetDataLists?ListTypeID=2&SortDirection=DESC&Offset=0&Limit=7");
        needdata.put("type","GET");
        needdata.put("rtype","prod");
        req re=new req();
        // On the thread pool the news and product requests run at the same time, so their replies
        // can arrive in either order.
        re.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,needdata,params,headers);

    }
    private class req extends AsyncTask<HashMap<String, String>, Void, JSDLData> {
        @Override
        protected JSDLData doInBackground(HashMap<String, String>... params) {
            JSDLData result=new JSDLData();
            try {
                result= JSDL.multipartRequeststatic(params[0].get("Url"), params[1], params[2],params[0].get("type"));

                // The tag "news" or "prod" travels with the reply so HandelReq can tell the two
                // apart.
                result.type=params[0].get("rtype");
            }catch (Exception ex)
            {
                // A thrown exception becomes a fresh JSDLData without the tag, so the failure is
                // passed on instead of ending the task.
                result=new JSDLData();
            }

            return result;
        }
        protected void onPostExecute(JSDLData s) {
            // A reply that arrives after the user left this screen is dropped: the fragment has no
            // activity any more.
            if (getActivity()==null) {
                return;
            }
            // A 403 finishes the host activity; the reply is still handed to HandelReq.
            if (s.rcode==403) {
                getActivity().finish();
            }
            HandelReq(s);
            super.onPostExecute(s);
        }
    }
    private void HandelReq(JSDLData result)
    {
        if (result.isok)
        {
            switch (result.type)
            {
                case "news":

                    if (result.rcode==200)
                    {
                        try {
                            // A new adapter with one SimpleFragment page per news item; it uses
                            // the child fragment manager because the pages live inside this
                            // fragment.
                            mSimpleFragmentAdapter = new SimpleAdapter(getChildFragmentManager());

                            JSONArray ja=new JSONArray(result.body);
                            for(int i=0;i<ja.length();i++)
                            {
                                JSONObject jo=ja.getJSONObject(i);
                                mSimpleFragmentAdapter.addFragment(SimpleFragment.newInstance(jo.getString("NewsSubject"),jo.getString("NewsBodyText"),jo.getString("NewsID")));
                            }
                            mViewPager.setAdapter(mSimpleFragmentAdapter);
                            extensiblePageIndicator.initViewPager(mViewPager);

                            timer = new Timer();
                            // First tick runs at once, then every 4000 ms.
                            timer.scheduleAtFixedRate(new RemindTask(), 0, 4*1000);

                        } catch (Exception ex) {
                            Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getContext(), result.getBody("SystemMessage"), Toast.LENGTH_LONG).show();
                    }

                    break;
                case "prod":

                    if (result.rcode==200)
                    {
                        try {
                            List<shopitem> datas = new ArrayList<shopitem>();
                            JSONArray ja=new JSONArray(result.body);
                            for(int i=0;i<ja.length();i++)
                            {
                                JSONObject jo=ja.getJSONObject(i);
                                shopitem item=new shopitem();
                                // getInt throws on a value it cannot read as a number, and the
                                // toast below then replaces the whole strip.
                                item.price=jo.getInt("ProductPrice");
                                item.ptype=jo.getInt("ProductFileTypeID");
                                item.pid=jo.getInt("ProductID");
                                item.code=jo.getString("ProductCode");
                                item.name=jo.getString("ProductName");
                                // A JSON null date comes back from getString as the text "null"
                                // and is shown as a fixed placeholder.
                                item.pdate=!"null".equals(jo.getString("PDate"))?jo.getString("PDate"):"بدون تاریخ";
                                datas.add(item);
                            }

                            radaptor = new rviewAd(datas, getContext(), new rviewAd.OnItemClickListener() {
                                @Override
                                public void onItemClick(final shopitem item) {
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which){
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    DataBase db=new DataBase(getContext());
                                                    // The bag is keyed by product ID as text; a product
                                                    // already in it is not inserted twice and a toast
                                                    // says so.
                                                    if (!db.hasshoped(String.valueOf(item.pid)))
                                                    {
                                                        // After inserting, the host activity, which has to
                                                        // be a MainActivity, refreshes its bag icon.
                                                        db.insertbag(item);
                                                        ((MainActivity)getActivity()).updateshopicon();
                                                    }
                                                    else
                                                    {
                                                        Toast.makeText(getContext(),"این محصول در سبد خرید وجود دارد",Toast.LENGTH_SHORT).show();
                                                    }
                                                    break;

                                                case DialogInterface.BUTTON_NEGATIVE:

                                                    break;
                                            }
                                        }
                                    };

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setMessage("محصول با کد "+ item.code +" به سبد خرید اضافه شود؟ ").setPositiveButton("بله", dialogClickListener)
                                            .setNegativeButton("خیر", dialogClickListener).show();
                                }
                            });
                            rview.setAdapter(radaptor);
                            ItemOffsetDecoration2 itemDecoration = new ItemOffsetDecoration2(getContext(), R.dimen.item_offset);
                            rview.addItemDecoration(itemDecoration);
                        } catch (Exception ex) {
                            Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getContext(), result.getBody("SystemMessage"), Toast.LENGTH_LONG).show();
                    }
                    break;

            }

        } else {
            Toast.makeText(getContext(), "مشکلی در دریافت اطلاعات پیش آمد", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Fragments need a public no-argument constructor so the system can recreate them, for example
     * after a configuration change.
     */
    public home() {

    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        WebView browser=(WebView)rootView.findViewById(R.id.webview);
        setupwebView(browser);

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        // Keeps up to four pages on each side alive, so with three news pages none is destroyed
        // while the pager turns.
        mViewPager.setOffscreenPageLimit(4);



        rview= (RecyclerView) rootView.findViewById(R.id.review);
        // reverseLayout set to true lays items out from the opposite end to the usual one, so the
        // first product appears where the last would normally be.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,true);
        rview.setLayoutManager(layoutManager);


        TextView te=(TextView)rootView.findViewById(R.id.textView14);
        te.setText(CM.number);

        TextView te2=(TextView)rootView.findViewById(R.id.textView16);
        te2.setText(CM.type);

        extensiblePageIndicator = (ExtensiblePageIndicator) rootView.findViewById(R.id.flexibleIndicator);

        return rootView;
    }
    // Moves the news pager back and forth over pages 0..2
    class RemindTask extends TimerTask
    {
        /**
         * Timer threads may not touch views, so each tick posts its work to the UI thread.
         */
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (mViewPager!=null) {
                        if (dir) {
                            mViewPager.setCurrentItem(page);
                            page++;
                        }
                        else
                        {
                            mViewPager.setCurrentItem(page);
                            page--;
                        }
                        // From page 0 forward, successive ticks show 0, 1, 2, 1, 0, 1, 2: reaching
                        // 3 flips dir and steps back to 1, reaching -1 flips it again and steps up
                        // to 1, so no page shows twice in a row.
                        if (page>2)
                        {
                            dir=false;
                            page--;
                            page--;
                        }
                        if (page<0)
                        {
                            dir=true;
                            page++;
                            page++;
                        }
                    }
                }
            });
        }
    }

}
