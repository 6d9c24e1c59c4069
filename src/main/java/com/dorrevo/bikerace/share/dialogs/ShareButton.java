/*
 * Compound view that shows one share target's icon and name. The layout is inflated into this
 * LinearLayout itself, and refresh() fills the child views from the current target whenever the
 * target is set.
 */
package com.dorrevo.bikerace.share.dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.share.ShareTarget;
import com.xinggang.motofree.R;

public class ShareButton extends LinearLayout {

	private TextView nameView;
	private ImageView iconView;
	private ShareTarget shareTarget;

	public ShareButton(Context context, AttributeSet attrs, int defStyle) {
		super(context);
		// The three standard view constructors start with no target, so the button stays blank
		// until setSource is called.
		init(context, null);		
	}
	
	public ShareButton(Context c, AttributeSet attrs) {
		super(c, attrs);
		
		init(c, null);
	}

	public ShareButton(Context context) {
		super(context);
		
		init(context, null);
	}
	
	public ShareButton(Context context, ShareTarget target) {
		super(context);
		init(context, target);
	}	
	
	private void init(Context c, ShareTarget target)
	{
		// Loads the layout
	    LayoutInflater li;
	    li = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Passing this as the root attaches the inflated layout directly as children of this view.
	    li.inflate(R.layout.invite_dialog_button, this);	   
		
	    nameView = (TextView) findViewById(R.id.ShareButton_Name);
	    iconView = (ImageView) findViewById(R.id.ShareButton_Icon);
	    shareTarget = target;
	    refresh();
	}

	public void setSource(ShareTarget target)
	{
		shareTarget = target;
		refresh();
	}
	
	private void refresh()
	{
		// A null target leaves whatever is currently shown.
		if (shareTarget != null)
		{
			try
			{
				Drawable iconDrawable = getResources().getDrawable(shareTarget.getIconRes());
				iconView.setBackgroundDrawable(iconDrawable);
				nameView.setText(shareTarget.getName());
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
