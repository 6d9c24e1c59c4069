/*
 * Holds one fusion slot that contains a bike rank, a bike part or nothing, and draws it. Each
 * setter clears the other content field and sets contentType, so at most one of bike and part is
 * non-null and it matches the type. refresh then picks the background and icon from that type.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorrevo.bikerace.fest.FestBikePart;
import com.dorrevo.bikerace.fest.FestRank;
import com.dorrevo.bikerace.fest.FestResources;
import com.xinggang.motofree.R;

public class GarageFusionSlotView extends RelativeLayout
{
    private FestBikePart part;
    /**
     * Starts as EMPTY, but the constructor does not call refresh, so the initial look comes from
     * the layout itself.
     */
    private  SlotContentType contentType = SlotContentType.EMPTY;
    private FestRank        bike;
    private ImageView       imageView;
    private View            containerView;

    public enum SlotContentType
    {
        BIKE,
        PART,
        EMPTY
    }

    public GarageFusionSlotView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fest_garage_bike_part, this);
        containerView = findViewById(R.id.Fest_Moto_Garage_BikePart_Container);
        imageView = (ImageView) findViewById(R.id.Fest_Moto_Garage_BikePart_Image);

    }

    /**
     * The rank must be non-null, since refresh calls getBike on it.
     */
    public void setBike(FestRank bike)
    {
        this.bike = bike;
        this.part = null;
        this.contentType = SlotContentType.BIKE;
        refresh();
    }

    /**
     * The part must be non-null, because refresh reads its bike and definition to pick the rider
     * part icon.
     */
    public void setPart(FestBikePart part)
    {
        this.bike = null;
        this.part = part;
        this.contentType = SlotContentType.PART;
        refresh();
    }

    public void clear()
    {
        this.part = null;
        this.bike = null;
        this.contentType = SlotContentType.EMPTY;
        refresh();
    }

    public SlotContentType getType()
    {
        return this.contentType;
    }

    public FestRank getBike()
    {
        return bike;
    }

    public FestBikePart getPart()
    {
        return part;
    }

    /**
     * BIKE and PART share the item background and differ only in the icon source. EMPTY uses the
     * add background and hides the image rather than clearing it.
     */
    public void refresh()
    {
        switch(contentType)
        {
            case BIKE:
                containerView.setBackgroundResource(R.drawable.fest_btn_item);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(FestResources.getFestItemIcon(bike.getBike()));
                break;
            case PART:
                containerView.setBackgroundResource(R.drawable.fest_btn_item);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(FestResources.getRiderPartIcon(part.getBike(), part.getDefinition()));
                    break;
            case EMPTY:
                containerView.setBackgroundResource(R.drawable.fest_btn_add);
                imageView.setVisibility(View.GONE);
                break;


        }
    }

}
