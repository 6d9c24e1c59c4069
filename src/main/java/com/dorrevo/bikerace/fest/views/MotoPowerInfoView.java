/*
 * Displays a bike power as an icon with its name, both looked up from FestResources for the given
 * power.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.fest.BikePower;
import com.dorrevo.bikerace.fest.FestResources;
import com.xinggang.motofree.R;

public class MotoPowerInfoView extends LinearLayout {

    private ImageView iconView;
    private TextView nameView;

    /**
     * Both constructors inflate the same layout through here, so setType works on views created
     * from XML or from code.
     */
    private void initView(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fest_mode_moto_power_info, this);
        iconView = (ImageView)findViewById(R.id.Fest_Mode_Moto_Power_Info_Image);
        nameView = (TextView) findViewById(R.id.Fest_Mode_Moto_Power_Info_Name);
    }

    public MotoPowerInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MotoPowerInfoView(Context context ) {
        super(context);
        initView(context);
    }


    /**
     * Each call replaces both the name and the icon; nothing else about the view changes.
     */
    public void setType(BikePower power)
    {
            nameView.setText(FestResources.getAbilityName(getContext(), power));
            iconView.setImageResource(FestResources.getAbilityIcon(getContext(), power));
    }


}
