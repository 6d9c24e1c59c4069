/*
 * Inflates a like-item layout into itself, showing a name label and a clickable image. The name
 * label is removed when the name is null or empty. The image and its label are hidden only when
 * there is neither a name nor a listener.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xinggang.motofree.R;

public class LikeItemView extends RelativeLayout
{
    private TextView text = null;
    private ImageView image = null;

    public LikeItemView(Context context, String name, View.OnClickListener listener)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.shop_item_like, this);

        text = (TextView) this.findViewById(R.id.ShopItemLike_Text);
        image = (ImageView) this.findViewById(R.id.ShopItemLike_Image);

        if ( (name == null) || (name.isEmpty()) )
        {
            text.setVisibility(GONE);
        }
        else
        {
            text.setText(name);
        }

        // An empty but non-null name still keeps the image visible, and a null listener is then
        // set on it, so it shows without reacting to clicks.
        if ( (name == null) && (listener == null) )
        {
            image.setVisibility(INVISIBLE);
            this.findViewById(R.id.ShopItemLike_LikeText).setVisibility(INVISIBLE);
        }
        else
        {
            image.setOnClickListener(listener);
        }
    }
}
