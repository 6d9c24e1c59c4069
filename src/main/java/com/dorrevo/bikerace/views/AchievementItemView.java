/*
 * Builds one row for an achievement list by inflating a layout into itself and filling its text,
 * check image and optional status button. The text is the achievement text, or "?" when hidden,
 * and for a locked achievement the current-progress string can be appended to it. The check image
 * reflects whether the achievement is unlocked. The status button appears only when a click
 * listener is supplied; the shorter constructor passes none, so its rows never show the button.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.achievements.Achievement;
import com.xinggang.motofree.R;

public class AchievementItemView extends RelativeLayout
{
    private TextView text = null;
    private ImageView image = null;
    private View statusButton = null;

    public AchievementItemView(Context context, Achievement a, boolean hidden, boolean showProgress, View.OnClickListener listener)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.shop_item_achievement, this);

        text = (TextView) this.findViewById(R.id.ShopItem_Achievement_Text);
        image = (ImageView) this.findViewById(R.id.ShopItem_Achievement_Image);
        statusButton = this.findViewById(R.id.ShopItem_Achievement_StatusButton);

        // Hiding replaces only the name, so a hidden locked achievement with showProgress set
        // still reads "?" followed by its progress string.
        String txt = (hidden ? "?" : a.getText());

        if (showProgress && !a.isUnlocked())
        {
            String current = context.getString(R.string.Achievements_Current, a.getCurrentValue());
            txt += current;
        }

        text.setText(txt);
        // INVISIBLE rather than GONE keeps the image's space in the row, so locked and unlocked
        // rows stay aligned.
        setChecked(a.isUnlocked());

        // A null listener removes the button from the layout entirely instead of leaving a dead
        // control.
        if (listener == null)
        {
            statusButton.setVisibility(GONE);
        }
        else
        {
            statusButton.setVisibility(VISIBLE);
            statusButton.setOnClickListener(listener);
        }
    }

    public AchievementItemView(Context context, Achievement a, boolean hidden, boolean showProgress)
    {
        this(context, a, hidden, showProgress, null);
    }

    public void setChecked(boolean check)
    {
        image.setVisibility(check ? View.VISIBLE : View.INVISIBLE);
    }
}
