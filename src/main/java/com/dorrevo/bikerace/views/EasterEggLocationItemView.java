/*
 * One list row showing a level name next to an egg picture. The constructor inflates the row and
 * caches its image and text views. bind fills them, picking one of nine egg drawables from the row
 * index when the egg is unlocked and an empty slot drawable when it is locked.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xinggang.motofree.R;

public class EasterEggLocationItemView extends LinearLayout
{
    private TextView levelName;
    private ImageView eggImage;

    public EasterEggLocationItemView(Context context)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.easter_egg_location_item_view, this);

        this.eggImage = (ImageView) this.findViewById(R.id.EasterEggLocationItemView_Egg);
        this.levelName = (TextView) this.findViewById(R.id.EasterEggLocationItemView_LevelName);
    }

    /**
     * The index picks an image by its remainder modulo 9, so the nine eggs repeat down the list.
     * Index 0 or 9 gives egg01, and index 10 gives remainder 1 and so egg02. A negative index
     * gives a negative remainder that matches no case, so it keeps the egg01 default.
     */
    public void bind(String levelName, boolean unlocked, int index)
    {
        int eggImageResId = R.drawable.egg01;

        switch (index % 9)
        {
            case 1:
                eggImageResId = R.drawable.egg02;
                break;

            case 2:
                eggImageResId = R.drawable.egg03;
                break;

            case 3:
                eggImageResId = R.drawable.egg04;
                break;

            case 4:
                eggImageResId = R.drawable.egg05;
                break;

            case 5:
                eggImageResId = R.drawable.egg06;
                break;

            case 6:
                eggImageResId = R.drawable.egg07;
                break;

            case 7:
                eggImageResId = R.drawable.egg08;
                break;

            case 8:
                eggImageResId = R.drawable.egg09;
                break;
        }

        // A locked row always shows the slot drawable, whatever its index.
        this.eggImage.setImageResource(unlocked ? eggImageResId : R.drawable.egg_slot);
        this.levelName.setText(levelName);
    }
}
