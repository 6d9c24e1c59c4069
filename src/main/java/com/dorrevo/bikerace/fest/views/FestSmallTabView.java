/*
 * Draws a small tab whose background and top expander follow a selected flag kept in this class.
 * The only constructor inflates the layout and caches the child views. setSelected changes the
 * look only while the tab is enabled. setEnabled restores the stored selection when re-enabled, or
 * forces the off background when disabled.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xinggang.motofree.R;

public class FestSmallTabView extends RelativeLayout
{	
	private static final int[] starIds = new int[] { R.id.Fest_Tab_1_Star, R.id.Fest_Tab_2_Star, R.id.Fest_Tab_3_Star,
			R.id.Fest_Tab_4_Star, R.id.Fest_Tab_5_Star };
	
	private ImageView background;
	private ImageView image;
	private TextView name;
	private View topExpander;
	
	private TextView allText;
	private View contentContainer;
	
	
	private boolean selected;
	
	public FestSmallTabView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		inflateLayout();
	}
	
	private void inflateLayout()
	{
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.fest_small_tab_view, this);
        
        background = (ImageView)findViewById(R.id.Fest_TabBackground);
        image = (ImageView)findViewById(R.id.Fest_Tab_Image);
        name = (TextView)findViewById(R.id.Fest_Tab_Name);
        contentContainer = findViewById(R.id.Fest_Tab_Regular_ContentContainer);
        topExpander = findViewById(R.id.Fest_Tab_TopExpander);
        
        allText = (TextView)findViewById(R.id.Fest_Tab_All_Text);

	}

	@Override
	public void setSelected(boolean selected)
	{
		// While disabled, the call is ignored entirely, including the stored flag, so
		// setEnabled(true) restores the selection that was in effect before disabling.
		if (super.isEnabled())
		{
			this.selected = selected;
			
			if (selected)
			{
				background.setImageResource(R.drawable.fest_small_tab_on);
				topExpander.setVisibility(View.GONE);
			}
			else
			{
				background.setImageResource(R.drawable.fest_small_tab_off);
				topExpander.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		if (enabled)
		{
			setSelected(selected);
		}
		else
		{
			// Disabling switches only the background; the top expander keeps its last visibility.
			background.setImageResource(R.drawable.fest_small_tab_off);
		}
	}
}
