/*
 * Lists the purchased files on the server by reusing Owened's screen, search and paging, but with
 * owenedproductadapter and a task that goes to the network. Owened's getproducts builds the
 * request and newRequest supplies req, which sends it through JSDL and tags the reply with its
 * rtype. HandelReq parses the reply's JSON array into shopitems, appends them to the adapter and
 * advances the page. isLoading is cleared on every path, so another page or search can be
 * requested. clearList empties both Owened's state and the adapter's rows.
 */
package com.evtavik.malek.kongere;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The user's purchased files as the server lists them (ListTypeID=7), shown through
 * owenedproductadapter, which downloads them into the local table that Owened lists. The player,
 * the PDF opening, search and paging are Owened's.
 */
public class gallery extends Owened {
    private owenedproductadapter adaptor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate so that rview already exists when the adapter is attached.
        this.adaptor = new owenedproductadapter(getApplicationContext(), this);
        this.rview.setAdapter(this.adaptor);
    }

    @Override
    void resetList() {
        clearList();
        getproducts();
    }

    @Override
    public void clearList() {
        super.clearList();
        // Guards against clearList running before onCreate has assigned the adapter.
        if (this.adaptor != null) {
            this.adaptor.cleardata();
        }
    }

    /**
     * Owened's getproducts builds the ListTypeID=7 request; the gallery sends it.
     */
    @Override
    AsyncTask<HashMap<String, String>, Void, JSDLData> newRequest() {
        return new req();
    }

    @Override
    void HandelReq(JSDLData data) {
        if (data.isok) {
            // Only the "place" label is handled; replies with any other label leave the list
            // unchanged. type is null only for the blank result of a failed request, and that
            // result has isok false, so it never reaches this switch.
            switch (data.type) {
                case "place":
                    if (data.rcode == 200) {
                        try {
                            List<shopitem> datas = new ArrayList<shopitem>();
                            // The body must be a JSON array of objects with the five keys read
                            // below. A missing key throws, the message is shown in a toast, and
                            // none of that page's rows are added, because datas is handed over
                            // only after the loop.
                            JSONArray ja = new JSONArray(data.body);
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject job = ja.getJSONObject(i);
                                shopitem item = new shopitem();
                                item.pid = job.getInt("ProductID");
                                item.code = job.getString("ProductCode");
                                item.name = job.getString("ProductName");
                                item.ptype = job.getInt("ProductFileTypeID");
                                item.ProductFileID = job.getString("ProductFileID");
                                datas.add(item);
                            }
                            // A page shorter than lmt is the last one. For example, with lmt 10,
                            // seven rows set isLastPage. If the final page is exactly full, the
                            // next request returns zero rows, which then sets it.
                            if (datas.size() < this.lmt) {
                                this.isLastPage = true;
                            }
                            this.adaptor.adddata(datas);
                            // The entry animation plays only for the first page; later pages are
                            // appended without replaying it.
                            if (this.page == 0) {
                                this.rview.scheduleLayoutAnimation();
                            }
                            // page advances only after a page was parsed, so a failed reply leaves
                            // the same page to be requested again.
                            this.page++;
                            this.progressBar.setVisibility(View.GONE);
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // For a non-200 status, the toast shows the reply's SystemMessage field,
                        // or the raw body when there is no such field.
                        Toast.makeText(getApplicationContext(), data.getBody("SystemMessage"), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        } else {
            // isok is false only when req caught an exception, so no reply was received.
            Toast.makeText(getApplicationContext(), "مشکلی در دریافت اطلاعات پیش آمد", Toast.LENGTH_LONG).show();
        }
        this.isLoading = false;
        // Called after every reply, with isLoading already cleared.
        searchTyped();
    }

    /**
     * Owened's task, sending the request to the server instead of reading the local table.
     */
    private class req extends Owened.req {
        @Override
        protected JSDLData doInBackground(HashMap<String, String>... data) {
            // data[0] holds the address under "Url", the HTTP method under "type" and the reply
            // label under "rtype". data[1] holds the form fields and data[2] the headers.
            try {
                JSDLData jsdata = JSDL.multipartRequeststatic(data[0].get("Url"), data[1], data[2], data[0].get("type"));
                jsdata.type = data[0].get("rtype");
                return jsdata;
            } catch (Exception exper) {
                return new JSDLData();
            }
        }
    }
}
