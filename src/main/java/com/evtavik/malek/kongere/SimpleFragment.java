/*
 * Shows one news item as a title, a details text and an icon image. The factory puts the three
 * strings in the arguments with an empty icon slot. onCreateView fills in the texts and, when no
 * icon bytes are stored, starts req to fetch the image by id from the server. req decodes the
 * Base64 reply body into a Bitmap in the background, then on the UI thread stores the bytes back
 * in the arguments through updatepic and sets the ImageView, so a recreated view reuses them.
 */
package com.evtavik.malek.kongere;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

public class SimpleFragment extends Fragment {
    /**
     * icon is an id string used in the download query, not image data.
     */
    public static SimpleFragment newInstance(String Subject, String details, String icon) {

        SimpleFragment fragment = new SimpleFragment();
        Bundle args = new Bundle();
        args.putString("sub", Subject);
        args.putString("details",details);
        args.putString("icon",icon);
        // Starting with null bytes means the first view of each item always downloads its icon.
        args.putByteArray("iconbitmap",null);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.newsitem, container, false);
        TextView txt = (TextView) rootView.findViewById(R.id.titletxt);
        txt.setText(getArguments().getString("sub"));
        TextView txt1 = (TextView) rootView.findViewById(R.id.detailstxt);
        txt1.setText(getArguments().getString("details"));
        byte[] decodedBytes = getArguments().getByteArray("iconbitmap");
        // Stored bytes are decoded locally and no request is made.
        if(decodedBytes!=null) {
            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            ImageView img = (ImageView) rootView.findViewById(R.id.imgnews);
            img.setImageBitmap(decodedBitmap);
        }
        else{
            String id = getArguments().getString("icon");
            HashMap<String,String> needdata = new HashMap<>();
            HashMap<String,String> params = new HashMap<>();
            HashMap<String,String> headers = new HashMap<>();
            // The id and InfoTypeID=3 go in the query string of a GET, so the params and headers
            // maps stay empty.
            needdata.put("Url",CM.getStg(getContext(),"ServerIP")+"GetDataImage?id="+id+"&InfoTypeID=3");
            needdata.put("type","GET");
            needdata.put("rtype","news");
            // Each ImageStuff carries one map in dt, in the order settings, params, headers that
            // doInBackground reads by index; only the first also carries the target ImageView.
            ImageStuff s1 = new ImageStuff();
            ImageStuff s2 = new ImageStuff();
            ImageStuff s3=new ImageStuff();
            s1.im=(ImageView)rootView.findViewById(R.id.imgnews);
            s1.dt=needdata;
            s2.dt=params;
            s3.dt=headers;
            req re = new req();
            re.execute(s1,s2,s3);
        }
        return rootView;
    }
    /**
     * The fields are filled in doInBackground and read in onPostExecute; image is assigned only
     * after every step succeeds, so it stays null on any failure.
     */
    private class req extends AsyncTask<ImageStuff,Void,JSDLData>{
        ImageView image=null;
        Bitmap bitmap;
        byte[] bytes;
        @Override
        protected JSDLData doInBackground(ImageStuff... hashMaps) {
            JSDLData data = new JSDLData();
            try{
                data = JSDL.multipartRequeststatic(hashMaps[0].dt.get("Url"),hashMaps[1].dt,hashMaps[2].dt,hashMaps[0].dt.get("type"));
                // The reply body is expected to be Base64 image data; BitmapFactory returns null
                // for bytes it cannot decode, which leaves bitmap null without an exception.
                byte[] decodedBytes = Base64.decode(data.body, Base64.DEFAULT);
                Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                bitmap=decodedBitmap;
                // Kept for onPostExecute, which stores them on the UI thread before the view is
                // set, so a later onCreateView finds them.
                bytes=decodedBytes;
                data.type=hashMaps[0].dt.get("rtype");
                image=hashMaps[0].im;

            }
            catch (Exception e){
                data= new JSDLData();

            }
            return data;


        }

        @Override
        protected void onPostExecute(JSDLData s) {
            // After a failed download nothing is stored or set, so the view keeps its layout image
            // and a later view will try again.
            if(image!=null) {
                updatepic(bytes);
                image.setImageBitmap(bitmap);
            }
            super.onPostExecute(s);
        }
    }
    // keeps the decoded icon in the arguments so a recreated view skips the download
    public void updatepic(byte[] b){
        // Relies on the arguments Bundle set in newInstance; called from req's onPostExecute on
        // the UI thread.
        getArguments().putByteArray("iconbitmap",b);
    }
}
