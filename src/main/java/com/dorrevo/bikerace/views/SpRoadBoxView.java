/*
 * Defines a box that shows one bike's image, display name, count and price, all inflated from the
 * sp_road_box_view layout. setBike fills everything in and looks up the slash and price views.
 * setColor and setPrice rely on those two fields, so they need setBike to have run first.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.worldcup.CupEvents;
import com.xinggang.motofree.R;

public class SpRoadBoxView extends RelativeLayout {

    private View container;
    private ImageView image;
    private TextView title, bikeName, amount, slash, price;

    public SpRoadBoxView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    /**
     * The three-argument constructor delegates here without its style argument.
     */
    public SpRoadBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View base = inflater.inflate(R.layout.sp_road_box_view, this);
        container = base.findViewById(R.id.SpRoadBox_Container);

        title = (TextView)base.findViewById(R.id.SpRoadBox_Title);
        image = (ImageView)base.findViewById(R.id.SpRoadBox_Image);
        bikeName = (TextView)base.findViewById(R.id.SpRoadBox_BikeName);
        amount = (TextView)base.findViewById(R.id.SpRoadBox_Amount);
    }

    /**
     * World Cup bikes take their name from CupEvents, and other bikes use their type's own name.
     * Fest bikes only log a message and keep an empty name. Any exception is logged and hides the
     * container instead of showing a partly filled box.
     */
    public void setBike(Context context, Bike.BikeType bikeType, int bikeCount, int price) {
        try {
            slash = (TextView)findViewById(R.id.SpRoadBox_Slash);
            this.price = (TextView)findViewById(R.id.SpRoadBox_Price);

            String name = "";
            if (bikeType.isWorldCup()) {
                name =  " " + CupEvents.getBikeName(context, bikeType) + " ";
            } else if (bikeType.isFest()) {
                Log.d("SpRoad", "Tried to show tournaments bike");
            } else {
                name = " " + bikeType.getName(context) + " ";
            }
            bikeName.setText(name);
            image.setImageDrawable(context.getResources().getDrawable(bikeType.getDrawableRes()));
            image.setOnClickListener(null);
            // The count is padded with two trailing spaces, the same format that setAmount uses.
            amount.setText("" + bikeCount + "  ");
            this.price.setText(" " + price + " ");
            container.setVisibility(VISIBLE);
        } catch (Exception e){
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "setBike", e);
            container.setVisibility(GONE);
        }
    }

    public void setBikeImage(Context context, Bike.BikeType bikeType) {
        image.setImageDrawable(context.getResources().getDrawable(bikeType.getDrawableRes()));
    }

    /**
     * slash and price are only assigned in setBike, so calling this before setBike dereferences
     * null fields.
     */
    public void setColor(int color) {
        title.setTextColor(color);
        bikeName.setTextColor(color);
        amount.setTextColor(color);
        price.setTextColor(color);
        slash.setTextColor(color);
    }

    public void setAmount(int amount) {
        this.amount.setText("" + amount + "  ");
    }

    public void setPrice(int price) {
        this.price.setText(" " + price + " ");
    }

}
