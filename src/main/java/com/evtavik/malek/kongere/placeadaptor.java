/*
 * Feeds a RecyclerView with one folding row per place, showing the place's name, address, city,
 * phone and fax plus its consultation and workshop day texts. Rows enter through adddata, which
 * appends to the backing list and asks for a full redraw, and leave through cleardata.
 * onCreateViewHolder inflates the placeitem layout and the holder looks up its twelve text views
 * and the folding cell once per inflated row. onBindViewHolder then fills those views from the
 * list entry at the requested position.
 */
package com.evtavik.malek.kongere;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ramotion.foldingcell.FoldingCell;

import java.util.ArrayList;
import java.util.List;

public class placeadaptor extends RecyclerView.Adapter<placeadaptor.GroceryViewHolder> {
    Context context;
    /**
     * Backing list whose order is the display order; getItemCount reports its size and cleardata
     * swaps in a new empty list.
     */
    private List<Placecls> horizontalGrocderyList = new ArrayList<>();

    public placeadaptor(Context co)
    {
        context=co;
    }
    /**
     * Appends after the rows already held, so each later page from the fragment lands below the
     * earlier ones. An empty list only triggers a redraw; a null list would throw in the loop
     * before any redraw.
     */
    public void adddata(List<Placecls> lista)
    {
        for(Placecls ir : lista)
        {
            horizontalGrocderyList.add(ir);

        }
        // The whole data set is reported as changed, so every visible row is rebound, not just the
        // appended ones.
        notifyDataSetChanged();
    }
    public void cleardata()
    {


        // Emptied and then replaced, so getItemCount is 0 by the time the redraw below asks for
        // it.
        horizontalGrocderyList.clear();
        horizontalGrocderyList = new ArrayList<>();
        notifyDataSetChanged();
    }
    @Override
    public placeadaptor.GroceryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the layout root take its layout parameters.
        View groceryProductView = LayoutInflater.from(parent.getContext()).inflate(R.layout.placeitem, parent, false);
        GroceryViewHolder gvh= new GroceryViewHolder(groceryProductView);

        return gvh;
    }


    @Override
    public void onBindViewHolder(placeadaptor.GroceryViewHolder holder, int position) {
        // Position comes from RecyclerView and stays within 0 to size-1 only because each list
        // change is followed by notifyDataSetChanged.
        Placecls data=horizontalGrocderyList.get(position);

        // A null field shows "-" rather than leaving the view alone, so a reused row never keeps
        // text from the place it showed before.
        holder.namet.setText(data.name!=null?data.name:"-");
        holder.add.setText(data.address!=null?data.address:"-");
        holder.cityt.setText(data.city!=null?data.city:"-");
        holder.omomit.setText(data.omomi!=null?data.omomi:"-");
        holder.phonet.setText(data.number!=null?data.number:"-");
        holder.faxt.setText(data.fax!=null?data.fax:"-");
        holder.ma.setText(data.moshaveragha!=null?data.moshaveragha:"-");
        holder.mk.setText(data.moshaverkhanom!=null?data.moshaverkhanom:"-");
        holder.kmh.setText(data.kargahaghahamsafar!=null?data.kargahaghahamsafar:"-");
        holder.kmm.setText(data.kargahaghamosafer!=null?data.kargahaghamosafer:"-");
        holder.kkh.setText(data.karghahkhanomhamsafar!=null?data.karghahkhanomhamsafar:"-");
        holder.kkm.setText(data.kargahkhanommosafer!=null?data.kargahkhanommosafer:"-");
        // A recycled row starts closed, whatever the row it showed before was.
        if (holder.fol.isUnfolded()) {
            holder.fol.fold(true);
        }
    }

    @Override
    public int getItemCount() {
        return horizontalGrocderyList.size();
    }

    /**
     * Keeps the views of one inflated row so binding does not search the view tree each time.
     */
    public class GroceryViewHolder extends RecyclerView.ViewHolder {
        TextView namet;
        TextView add;
        TextView cityt;
        TextView omomit;
        TextView phonet;
        TextView faxt;
        TextView ma;
        TextView mk;
        TextView kmh;
        TextView kmm;
        TextView kkh;
        TextView kkm;

        FoldingCell fol;


        public GroceryViewHolder(View view) {
            super(view);
           namet=(TextView)view.findViewById(R.id.txtnameaa);
            add=(TextView)view.findViewById(R.id.txtadd);
            cityt=(TextView)view.findViewById(R.id.txtcityaaa);
            omomit=(TextView)view.findViewById(R.id.txtomomi);
            phonet=(TextView)view.findViewById(R.id.txtphone);
            faxt=(TextView)view.findViewById(R.id.txtfax);
            ma=(TextView)view.findViewById(R.id.magha);
            mk=(TextView)view.findViewById(R.id.mkhanom);
            kmh=(TextView)view.findViewById(R.id.kaghah);
            kmm=(TextView)view.findViewById(R.id.kaghamo);
            kkh=(TextView)view.findViewById(R.id.kkhanomh);
            kkm=(TextView)view.findViewById(R.id.kkhanommo);
            fol=(FoldingCell)view.findViewById(R.id.folding_cell);
            // Tapping the cell opens or closes it. onBindViewHolder closes it again when the row
            // is bound to another place.
            fol.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    fol.toggle(false);
                }
            });


        }
    }
}
