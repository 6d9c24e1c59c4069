/*
 * Draws a mode tab with an icon and title set by setup, an optional offer badge, and a look that
 * follows a selected flag kept in this class. Selection swaps the background and hides or shows
 * the top expander; when unselected, the badge also moves down. setEnabled reapplies the stored
 * selection on enable and forces the off background on disable.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.bikerace.fest.mode.FestModeManager;
import com.xinggang.motofree.R;

public class FestTabView extends RelativeLayout
{	
	private ImageView background;
	private ImageView image;
	private TextView name;
	
	private View topExpander;
	private ImageView offerBadge;
	
	private int bottomExpanderHeight;
	
	private boolean selected;
	
	public FestTabView(Context context)
	{
		super(context);
		inflateLayout();
	}
	
	public FestTabView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		inflateLayout();
	}
	
	public FestTabView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		inflateLayout();
	}
	
	private void inflateLayout()
	{
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.fest_tab_view, this);
        
        background = (ImageView)findViewById(R.id.Fest_TabBackground);
        image = (ImageView)findViewById(R.id.Fest_Tab_Image);
        name = (TextView)findViewById(R.id.Fest_Tab_Name);
        topExpander = findViewById(R.id.Fest_Tab_TopExpander);
        offerBadge = (ImageView)findViewById(R.id.Fest_Tab_OfferBadge);
        // getDimension returns pixels as a float, and the cast truncates it.
        bottomExpanderHeight = (int)getResources().getDimension(R.dimen.Fest_Tab_BottomExpanderHeight);
	}

	public void setup(FestModeManager.Mode modeType)
	{
        image.setImageResource(FestResources.getTabIcon(modeType));
        name.setText(FestResources.getTabTitle(getContext(), modeType));
	}
	
	/**
	 * Showing and hiding check the current visibility first, so repeated calls change nothing.
	 */
	public void showOfferBadge()
	{
		if (offerBadge.getVisibility() != View.VISIBLE)
			offerBadge.setVisibility(View.VISIBLE);
	}
	
	public void hideOfferBadge()
	{
		if (offerBadge.getVisibility() != View.GONE)
			offerBadge.setVisibility(View.GONE);
	}
	
	@Override
	public void setSelected(boolean selected)
	{
		// Ignored while disabled, including the stored flag, so setEnabled(true) restores the
		// earlier selection.
		if (super.isEnabled())
		{
			this.selected = selected;
			
			if (selected)
			{
				background.setImageResource(R.drawable.wc_bg_aba_selected);
				topExpander.setVisibility(View.GONE);
				
				android.view.ViewGroup.LayoutParams lp = offerBadge.getLayoutParams();
				// The cast requires the badge's layout params to be RelativeLayout params, i.e.
				// its parent must be a RelativeLayout.
				RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams)lp;
				mlp.setMargins(0, 0, 0, 0);
				offerBadge.setLayoutParams(mlp);
			}
			else
			{
				background.setImageResource(R.drawable.wc_bg_aba);
				topExpander.setVisibility(View.VISIBLE);
				
				android.view.ViewGroup.LayoutParams lp = offerBadge.getLayoutParams();
				RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams)lp;
				// Unselected tabs push the badge down by 85% of the bottom expander height; e.g.
				// 40 px gives a top margin of 34 px. Selected tabs reset the margin to 0.
				mlp.setMargins(0, (int)(bottomExpanderHeight * 0.85), 0, 0);
				offerBadge.setLayoutParams(mlp);
				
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
			// Disabling changes only the background; the expander and badge stay as they were.
			background.setImageResource(R.drawable.wc_bg_aba_off);
		}
	}
}
