/*
 * Feeds a RecyclerView from a list the adapter owns: adddata appends a batch and cleardata empties
 * it, and each is followed by a full refresh. onCreateViewHolder inflates productitem2 rows into
 * GroceryViewHolder, which looks up the icon and four text views once. onBindViewHolder then fills
 * those views from the item at the position and hooks the row tap to the listener given at
 * construction. Type 1 items get the mp3 icon and all other types the pdf icon; a price of zero
 * shows a fixed text instead of a number.
 */
package com.evtavik.malek.kongere;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class productadapter extends RecyclerView.Adapter<productadapter.GroceryViewHolder> {

    private final OnItemClickListener listener;
    /**
     * Starts empty, so getItemCount is zero until adddata is called.
     */
    private  List<shopitem> horizontalGrocderyList =new ArrayList<>() ;
    Context context;

    public productadapter(Context context,  OnItemClickListener listener) {
        this.context=context;
        this.listener=listener;
    }

    /**
     * Appends in the given order after the existing items; nothing is deduplicated, so adding the
     * same batch twice shows each item twice.
     */
    public void adddata(List<shopitem> lista){
        for (shopitem ir:lista) {
            horizontalGrocderyList.add(ir);
        }
       notifyDataSetChanged();

    }

    public void cleardata() {
        horizontalGrocderyList.clear();
        horizontalGrocderyList = new ArrayList<>();
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(shopitem item);
    }

    @Override
    public GroceryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View groceryProductView = LayoutInflater.from(parent.getContext()).inflate(R.layout.productitem2, parent, false);
        GroceryViewHolder gvh = new GroceryViewHolder(groceryProductView);
        return gvh;
    }

    @Override
    public void onBindViewHolder(GroceryViewHolder holder, final int position) {
        // The click listener is reattached on every bind, so a recycled holder reports the item it
        // now shows, not the one it was first bound to.
        holder.bind(horizontalGrocderyList.get(position),listener);
        shopitem data = horizontalGrocderyList.get(position);

        if (data.ptype==1) {
            holder.imageView.setImageResource(R.drawable.mp3);
        }else {
            holder.imageView.setImageResource(R.drawable.pdf);
        }
        holder.codeText.setText(data.code);
        holder.nameText.setText(data.name);
        holder.dateText.setText(data.pdate);

        if (data.price==0) {
            holder.priceText.setText("رایگان");
        }else {
            NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
            // For example, a price of 1500000 becomes 1,500,000 with US grouping, and then the
            // currency suffix is appended.
            String number = numberFormat.format( data.price);
            number=number+" ريال ";
            holder.priceText.setText(number);
        }
    }

    public class GroceryViewHolder extends RecyclerView.ViewHolder {
        TextView codeText ,nameText,priceText,dateText;

        ImageView imageView;
        public void bind(final shopitem item, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
        public GroceryViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.imageView6);
            codeText = (TextView) view.findViewById(R.id.txtcodea);
            nameText = (TextView) view.findViewById(R.id.txtnamea);
            dateText = (TextView)view.findViewById(R.id.txtpdate) ;
            priceText = (TextView) view.findViewById(R.id.textView19);
        }
    }
    @Override
    public int getItemCount() {
        return  horizontalGrocderyList.size();
    }

}
