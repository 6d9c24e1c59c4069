/*
 * Shows one rider part as its icon plus a quantity badge, greying the icon and tinting the badge
 * red when the quantity is zero or below.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.fest.FestBikePart;
import com.dorrevo.bikerace.fest.FestResources;
import com.xinggang.motofree.R;

public class MotoIncompletePartInfo extends RelativeLayout
{
    private ImageView itemImage;
    private TextView  quantityText;
    private ImageView quantityBackground;

    public MotoIncompletePartInfo(Context context, AttributeSet attrs) {

        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fest_incomplete_moto_part_info, this);
        itemImage = (ImageView) findViewById(R.id.Fest_Incomplete_Moto_Part_Info_Image);
        quantityText = (TextView) findViewById(R.id.Fest_Incomplete_Moto_Part_Info_Quantity);
        quantityBackground = (ImageView) findViewById(R.id.Fest_Incomplete_Moto_Part_Info_Quantity_Background);
    }

    public void bind(BikeType bike, FestBikePart.PartType partType, int quantity) {
            itemImage.setImageResource(FestResources.getRiderPartIcon(bike, partType));
            // Both branches set every visual property, so rebinding the same view from missing to
            // owned fully restores its look.
            if(quantity<=0) {
                // Missing parts are shown greyed out with a red quantity badge
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                itemImage.setColorFilter(new ColorMatrixColorFilter(matrix));
                // mutate gives this view its own drawable state, so the alpha and the badge tint
                // do not spread to other views using the same drawable resource. Alpha 135 of 255
                // leaves the icon a little over half opaque.
                itemImage.getDrawable().mutate().setAlpha(135);
                quantityBackground.getDrawable().mutate().setColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP);
            }
            else {
                itemImage.setColorFilter(null);
                itemImage.getDrawable().mutate().setAlpha(255);
                quantityBackground.getDrawable().mutate().setColorFilter(null);

            }
            // The count is padded with one space on each side, so 3 shows as " 3 ", and a negative
            // count is printed as is.
            quantityText.setText(" "+quantity+" ");
    }
}
