/*
 * Adapts a caller-supplied shopitem list to RecyclerView rows inflated from productitem, with
 * GroceryViewHolder caching the icon and four text views. onBindViewHolder fills each row from the
 * item at its position and routes a row tap to the listener given at construction. Type 1 items
 * show the mp3 icon and every other type the pdf icon. A zero price shows a fixed text, and any
 * other price is digit-grouped and given a currency suffix.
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
import java.util.List;
import java.util.Locale;

public class rviewAd extends RecyclerView.Adapter<rviewAd.GroceryViewHolder> {

    private final OnItemClickListener listener;
    private List<shopitem> horizontalGrocderyList;
    Context context;

    /**
     * The list is kept by reference, not copied, so the caller's later changes show up only after
     * it calls a notify method; a null list would make getItemCount throw.
     */
    public rviewAd(List<shopitem> horizontalGrocderyList, Context context,  OnItemClickListener listener) {
        this.horizontalGrocderyList=horizontalGrocderyList;
        this.context=context;
        this.listener=listener;
    }

    public interface OnItemClickListener {

        void onItemClick(shopitem item);
    }

    @Override
    public GroceryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View groceryProductView = LayoutInflater.from(parent.getContext()).inflate(R.layout.productitem, parent, false);
        GroceryViewHolder gvh = new GroceryViewHolder(groceryProductView);
        return gvh;
    }
    @Override
    public void onBindViewHolder(GroceryViewHolder holder, final int position) {

        // The listener is set anew on each bind, so a reused holder always reports its current
        // item.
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


            // Only an exact zero takes the fixed text; a negative price such as -500 is formatted
            // as -500 with the suffix.
            if (data.price==0) {
                holder.priceText.setText("رایگان");
            }else {
                NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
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
