/*
 * Backs an adapter view of shopping-bag rows inflated from shopbagitem, caching each row's views
 * in a ViewHolder kept as the row's tag. getView animates the row by scroll direction and fills
 * the name, grouped price, code, type icon and description. It then stores the item id and
 * position on the remove button. Tapping that button casts the context to SHOP, asks its db to
 * clear the item by id, calls updateview with the position and refreshes the list, so the context
 * passed in must be a SHOP.
 */
package com.evtavik.malek.kongere;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class shoplistad extends ArrayAdapter<shopitem> {

    /**
     * Starting at -1 makes the first row shown count as moving down, so it slides up from the
     * bottom.
     */
    private int lastPosition = -1;
    private ArrayList<shopitem> dataSet;
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView txtName;
        TextView txtprice;
        TextView txtdesc;
        TextView txtcode;
        Button Btn;
        ImageView typeimage;
    }

    public shoplistad(ArrayList<shopitem> data, Context context) {
        // Passing data to the superclass makes getItem and getCount read the same list object that
        // is kept in dataSet.
        super(context, R.layout.shopbagitem, data);
        this.dataSet = data;
        this.mContext=context;

    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        shopitem dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // views are looked up once.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.shopbagitem, parent, false);
            viewHolder.txtName = (TextView) convertView.findViewById(R.id.textView3);
            viewHolder.txtprice = (TextView) convertView.findViewById(R.id.textView5);
            viewHolder.txtdesc= (TextView) convertView.findViewById(R.id.textView9);
            viewHolder.txtcode= (TextView) convertView.findViewById(R.id.textView11);
            viewHolder.typeimage= (ImageView)convertView.findViewById(R.id.imageView3) ;
            viewHolder.Btn = (Button) convertView.findViewById(R.id.button4);

            result=convertView;
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }


        // For example, showing position 5 after 4 plays up_from_bottom, while going back to 3
        // after 5 plays down_from_top.
        Animation animation = AnimationUtils.loadAnimation(mContext, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        result.startAnimation(animation);
        lastPosition = position;

        viewHolder.Btn.setOnClickListener(new View.OnClickListener() {

            // The id and position are read from the button tag at click time, so a recycled row
            // acts on the item it currently displays.
            @Override
            public void onClick(View v) {
                ((SHOP)mContext).db.clearshopitemm(String.valueOf(((int[])v.getTag())[0]));
                ((SHOP)mContext).updateview(((int[])v.getTag())[1]);
                dataSet.remove(String.valueOf(((int[])v.getTag())[1]));
                notifyDataSetChanged();
            }
        });
        viewHolder.txtName.setText(dataModel.name);

        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
        String number = numberFormat.format( dataModel.price);
        viewHolder.txtprice.setText(number);

        viewHolder.txtcode.setText(dataModel.code);

        if (dataModel.ptype==1) {
            viewHolder.typeimage.setImageResource(R.drawable.mp3);
        }else {
            viewHolder.typeimage.setImageResource(R.drawable.pdf);
        }

        // A null description gets a fixed fallback text.
        if (dataModel.desc!=null){
            viewHolder.txtdesc.setText(dataModel.desc) ;

        }else {
            viewHolder.txtdesc.setText("بدون توضیح");
        }

        viewHolder.Btn.setTag(new int[] {dataModel.id,position});

        // Return the completed view to render on screen
        return convertView;
    }
}
