/*
 * Lists the cart rows read from the local DataBase with their count and summed price, and sends
 * the cart's product codes to one of three server endpoints, one per button. Each start method
 * fills three maps (request settings, form parameters and empty headers) and runs req, an
 * AsyncTask that calls JSDL off the UI thread and tags the result with an rtype. onPostExecute
 * hands that result to HandelReq, which switches on the rtype: two flows open a payment address
 * from a reply header in a browser, and the third only shows the server message. Success closes
 * the activity, and failure turns the pressed button into a retry.
 */
package com.evtavik.malek.kongere;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SHOP extends AppCompatActivity {
    /**
     * Opened in onCreate and read again by each start method, which takes the cart's product codes
     * from it as one string.
     */
    DataBase db;
    ListView listView;
    private shoplistad adapter;
    /**
     * The same list instance is handed to the adapter, so removing from it in updateview and
     * notifying the adapter changes the shown rows.
     */
    ArrayList<shopitem> dataModels;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        getSupportActionBar().setTitle("سبد خرید");
        // The three buttons share one drawable, placed in the third of the four compound slots
        // (left, top, right, bottom), so it sits at the right end.
        CircularProgressButton btn8 = (CircularProgressButton) findViewById(R.id.button8);
        CircularProgressButton btn9 = (CircularProgressButton) findViewById(R.id.button9);

        CircularProgressButton btn82 = (CircularProgressButton) findViewById(R.id.button82);
        Drawable payDrawable = AppCompatResources.getDrawable(this, R.drawable.ic_payment_black_24dp);
        btn8.setCompoundDrawablesWithIntrinsicBounds(null, null,
                payDrawable, null);
        btn82.setCompoundDrawablesWithIntrinsicBounds(null, null,
                payDrawable, null);
        btn9.setCompoundDrawablesWithIntrinsicBounds(null, null,
                payDrawable, null);
        // Button mapping: button8 posts to ProductPurchaseRegistration, button82 to PayWithCredit,
        // and button9 to ProductPurchaseRegistration2.
        btn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startShop();
            }
        });
        btn82.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startShop2();
            }
        });
        btn9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startShop9();
            }
        });
        db = new DataBase(getApplicationContext());
        listView = (ListView) findViewById(R.id.shoplist);
        dataModels = db.getshop();
        adapter= new shoplistad(dataModels,SHOP.this);
        listView.setAdapter(adapter);
        // The total is recomputed from the list rather than kept in a field; updateview repeats
        // this same loop after a removal.
        int sum=0;
        for (shopitem s:dataModels
             ) {
                sum+=s.price;
        }
        TextView txt = (TextView) (findViewById(R.id.txtnumbershop));
        txt.setText(String.valueOf(dataModels.size()));
        // Locale.US gives Western digits with comma grouping whatever the device locale, so prices
        // 12000 and 3500 show a count of 2 and "15,500".
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
        TextView txt2 = (TextView) findViewById(R.id.txtpriceshop);
        txt2.setText(numberFormat.format(sum));

    }
    private void startShop(){
        // An empty string means an empty cart: a toast is shown, no request is sent and the button
        // is not animated.
        String ids = db.getshopcodes();
        if(!ids.equals("")) {
            final CircularProgressButton btn = (CircularProgressButton) findViewById(R.id.button8);
            btn.startAnimation();
            HashMap<String,String> needdata = new HashMap<>();
            HashMap<String,String> params = new HashMap<>();
            HashMap<String,String> headers = new HashMap<>();
            // The stored ServerIP value is joined directly to the endpoint name, so it must
            // already end with the path separator.
            needdata.put("Url",CM.getStg(getApplicationContext(),"ServerIP")+"ProductPurchaseRegistration");
            needdata.put("type","POST");
            needdata.put("rtype","shop");
            params.put("ProductIDs",ids);
            req re = new req();
            // The three maps are passed in a fixed order (settings, params, headers), because
            // doInBackground reads them by index 0, 1 and 2.
            re.execute(needdata,params,headers);
        }
        else{
            Toast.makeText(getApplicationContext(),"سبد خرید شما خالی است",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Same steps as startShop but with ProductPurchaseRegistration2, button9 and rtype "shop9";
     * its success also opens a payment address.
     */
    private void startShop9(){
        String ids = db.getshopcodes();
        if(!ids.equals("")) {
            final CircularProgressButton btn = (CircularProgressButton) findViewById(R.id.button9);
            btn.startAnimation();
            HashMap<String,String> needdata = new HashMap<>();
            HashMap<String,String> params = new HashMap<>();
            HashMap<String,String> headers = new HashMap<>();
            needdata.put("Url",CM.getStg(getApplicationContext(),"ServerIP")+"ProductPurchaseRegistration2");
            needdata.put("type","POST");
            needdata.put("rtype","shop9");
            params.put("ProductIDs",ids);
            req re = new req();
            re.execute(needdata,params,headers);
        }
        else{
            Toast.makeText(getApplicationContext(),"سبد خرید شما خالی است",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Same steps as startShop but with PayWithCredit, button82 and rtype "shop2"; on success
     * HandelReq shows the server message instead of opening a browser.
     */
    private void startShop2(){
        String ids = db.getshopcodes();
        if(!ids.equals("")) {
            final CircularProgressButton btn = (CircularProgressButton) findViewById(R.id.button82);
            btn.startAnimation();
            HashMap<String,String> needdata = new HashMap<>();
            HashMap<String,String> params = new HashMap<>();
            HashMap<String,String> headers = new HashMap<>();
            needdata.put("Url",CM.getStg(getApplicationContext(),"ServerIP")+"PayWithCredit");
            needdata.put("type","POST");
            needdata.put("rtype","shop2");
            params.put("ProductIDs",ids);
            req re = new req();
            re.execute(needdata,params,headers);
        }
        else{
            Toast.makeText(getApplicationContext(),"سبد خرید شما خالی است",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Public so a caller can drop the row at pos and refresh the totals. pos must be a valid index
     * or ArrayList.remove throws. Example: prices 1000, 2000 and 3000 with pos 1 leave a count of
     * 2 and a total of "4,000".
     */
    public void updateview(int pos){
        dataModels.remove(pos);
        adapter.notifyDataSetChanged();
        int sum=0;
        for (shopitem s:dataModels
             ) {
            sum+=s.price;
        }
        TextView txt = (TextView) (findViewById(R.id.txtnumbershop));
        txt.setText(String.valueOf(dataModels.size()));
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
        TextView txt2 = (TextView) findViewById(R.id.txtpriceshop);
        txt2.setText(numberFormat.format(sum));
    }
    /**
     * Being an inner class lets onPostExecute call HandelReq and finish on the enclosing activity.
     */
    private class req extends AsyncTask<HashMap<String,String>,Void,JSDLData>{

        @Override
        protected JSDLData doInBackground(HashMap<String, String>... hashMaps) {
            JSDLData data = new JSDLData();
            try{
                // The URL and method come from map 0 and the form fields and headers from maps 1
                // and 2. The rtype is copied onto the result afterwards so HandelReq can tell the
                // flows apart.
                data = JSDL.multipartRequeststatic(hashMaps[0].get("Url"),hashMaps[1],hashMaps[2],hashMaps[0].get("type"));
                data.type=hashMaps[0].get("rtype");
            }
            catch (Exception e){
                // A request that throws gets a fresh JSDLData with no reply but with the rtype and a
                // message, so HandelReq takes its flow's failure branch.
                data= new JSDLData();
                data.type=hashMaps[0].get("rtype");
                data.body="ارسال اطلاعات موفق نبود لطفا دوباره تلاش کنید";

            }
            return data;


        }

        @Override
        protected void onPostExecute(JSDLData s) {

            // A 403 finishes the activity; the reply is still passed to HandelReq on the next
            // line.
            if(s.rcode==403){
               finish();
            }
            HandelReq(s);

            super.onPostExecute(s);
        }
    }
    /**
     * The up arrow enabled in onCreate closes the activity; true is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id= item.getItemId();
        if(id==android.R.id.home){
            finish();
        }
        return true;
    }
    /**
     * The switch picks the flow from the rtype set in the request. A request without a reply has
     * rcode 0, so it takes the failure branch.
     */
    private void  HandelReq(JSDLData data){
        if(data.type!=null){
            switch (data.type){
                case "shop9":
                    if(data.rcode==200){
                        // The payment address is the first value of the PayAdr reply header, and
                        // ACTION_VIEW hands it to whatever app handles the URL, normally a
                        // browser.
                        String url = data.headers.get("PayAdr").get(0);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                        final CircularProgressButton btn = (CircularProgressButton) findViewById(R.id.button9);
                        // The check icon is shown before finish closes the activity.
                        btn.doneLoadingAnimation(Color.GREEN, LoginNorm.getBitmapFromVectorDrawable(getApplicationContext(),R.drawable.check_black));
                    finish();
                    }
                    else{
                        // On failure the server's SystemMessage is toasted, the button shows a
                        // refresh icon, and its listener is replaced so the next tap reverts the
                        // animation and sends the same request again. Anything thrown in these
                        // steps is caught and dropped.
                        try{
                        final CircularProgressButton btn = (CircularProgressButton) findViewById(R.id.button9);
                        Toast.makeText(getApplicationContext(), data.getBody("SystemMessage"), Toast.LENGTH_LONG).show();
                        btn.doneLoadingAnimation(Color.WHITE, LoginNorm.getBitmapFromVectorDrawable(getApplicationContext(),R.drawable.ic_refresh));
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                btn.revertAnimation();
                                startShop9();
                            }
                        });}
                        catch (Exception e){

                        }
                    }
                    break;
                case "shop":
                    if(data.rcode==200){
                        String url = data.headers.get("PayAdr").get(0);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                        final CircularProgressButton btn = (CircularProgressButton) findViewById(R.id.button8);
                        btn.doneLoadingAnimation(Color.GREEN, LoginNorm.getBitmapFromVectorDrawable(getApplicationContext(),R.drawable.check_black));
                        finish();
                    }
                    else{
                        try{
                            final CircularProgressButton btn = (CircularProgressButton) findViewById(R.id.button8);
                            Toast.makeText(getApplicationContext(), data.getBody("SystemMessage"), Toast.LENGTH_LONG).show();
                            btn.doneLoadingAnimation(Color.WHITE, LoginNorm.getBitmapFromVectorDrawable(getApplicationContext(),R.drawable.ic_refresh));
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    btn.revertAnimation();
                                    startShop();
                                }
                            });}
                        catch (Exception e){

                        }
                    }
                    break;
                case "shop2":
                    if(data.rcode==200){
                        // Credit payment needs no browser step, so success only shows the server
                        // message.
                        Toast.makeText(getApplicationContext(),data.getBody("SystemMessage"),Toast.LENGTH_LONG).show();
                        final CircularProgressButton btn = (CircularProgressButton) findViewById(R.id.button82);
                        btn.doneLoadingAnimation(Color.GREEN, LoginNorm.getBitmapFromVectorDrawable(getApplicationContext(),R.drawable.check_black));
                        finish();
                    }
                    else{
                        try{
                            final CircularProgressButton btn = (CircularProgressButton) findViewById(R.id.button82);
                            // This branch toasts the raw body rather than the SystemMessage field,
                            // so the fixed text set in doInBackground's catch appears as is.
                            Toast.makeText(getApplicationContext(), data.body, Toast.LENGTH_LONG).show();
                            btn.doneLoadingAnimation(Color.WHITE, LoginNorm.getBitmapFromVectorDrawable(getApplicationContext(),R.drawable.ic_refresh));
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    btn.revertAnimation();
                                    startShop2();
                                }
                            });}
                        catch (Exception e){

                        }
                    }
                    break;
            }
        }

    }
}
