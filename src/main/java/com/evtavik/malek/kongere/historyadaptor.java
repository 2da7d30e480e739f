/*
 * Binds a growing list of historiitem purchase rows to RecyclerView rows, each showing price,
 * date, order id and a paid or unpaid icon. The activity appends each loaded page through adddata,
 * and the list keeps everything appended until cleardata empties it.
 */
package com.evtavik.malek.kongere;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class  historyadaptor extends RecyclerView.Adapter<historyadaptor.GroceryViewHolder> {
    Context context;
    private List<historiitem> horizontalGrocderyList = new ArrayList<historiitem>();


    public historyadaptor(Context context) {
        this.context=context;
    }

    /**
     * Appends after the existing rows and rebinds the whole list, so rows from earlier pages keep
     * their positions.
     */
    public void adddata(List<historiitem> lista)
    {
        for (historiitem ir:lista)
        {
            horizontalGrocderyList.add(ir);
        }

        this.notifyDataSetChanged();
    }
    public void cleardata()
    {
        horizontalGrocderyList.clear();
        horizontalGrocderyList=new ArrayList<historiitem>();

        this.notifyDataSetChanged();
    }

    @Override
    public GroceryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View groceryProductView = LayoutInflater.from(parent.getContext()).inflate(R.layout.productitem4, parent, false);
        GroceryViewHolder gvh = new GroceryViewHolder(groceryProductView);
        return gvh;
    }

    @Override
    public void onBindViewHolder(GroceryViewHolder holder, int position) {
        historiitem data= horizontalGrocderyList.get(position);
        holder.priceText.setText(data.price+" ریال ");
        holder.dateText.setText(data.date);

        // An order id of the literal text "null", which org.json's getString returns for a JSON
        // null, is replaced by a fixed placeholder.
        holder.orderText.setText(data.orderid.equals("null")?"ندارد":data.orderid);

        // Paid rows get a check icon on one background and unpaid rows a close icon on another;
        // each branch sets both, so a recycled holder never keeps the other state's look.
        if (data.ispayed)
        {
            holder.imageView.setImageResource(R.drawable.check_black);
            holder.imageView.setBackgroundResource(R.drawable.mybtn334);
        }
        else
        {
            holder.imageView.setImageResource(R.drawable.close_black);
            holder.imageView.setBackgroundResource(R.drawable.mybtn3);
        }

    }

    @Override
    public int getItemCount() {
        return horizontalGrocderyList.size();
    }


    public class GroceryViewHolder extends  RecyclerView.ViewHolder{
        TextView priceText,dateText,orderText;
        ImageView imageView;

        /**
         * Looks up the four child views once per inflated row so binding does not search the
         * layout again.
         */
        public GroceryViewHolder(View view) {
            super(view);
            imageView=(ImageView) view.findViewById(R.id.btnasss);
            priceText = (TextView) view
                    .findViewById(R.id.txtnamea);
            dateText = (TextView) view
                    .findViewById(R.id.txtcodea);
            orderText = (TextView) view
                    .findViewById(R.id.textView15);
        }
    }
}
