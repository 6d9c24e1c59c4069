/*
 * Button-like layout that inflates progress_button into itself and adds a small centred spinner,
 * hidden by default. setLoading shows the spinner above the inflated content or hides it again.
 * Disabling the view darkens its background with a multiply filter, and enabling it clears the
 * filter.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.xinggang.motofree.R;

public class LoadingButton extends RelativeLayout
{
	private View spinner;
	
	public LoadingButton(Context context) 
	{
		// Delegates with null attributes, so both constructors share the inflate and spinner
		// setup.
		this(context, null);
	}

	public LoadingButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.progress_button, this);

		spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		spinner.setVisibility(View.GONE);
		addView(spinner, params);
		// The background tint needs a background on this view at construction.
		updateTint();
	}

	public void setLoading(boolean loading)
	{
		if (loading)
		{
			spinner.setVisibility(View.VISIBLE);
			// Raises the spinner above children inflated or added after it, so it is not covered.
			spinner.bringToFront();
		}
		else
		{
			spinner.setVisibility(View.GONE);
		}
	}

	@Override
	public void setEnabled(boolean isEnabled)
	{
		super.setEnabled(isEnabled);
		updateTint();
	}

	private void updateTint()
	{
		if (!isEnabled())
		{
			// Multiplying by 0x88 per channel scales each colour to about 53%, which greys the
			// button while keeping its shape.
			getBackground().setColorFilter(0xff888888, PorterDuff.Mode.MULTIPLY);
		}
		else
		{
			getBackground().setColorFilter(null);
		}
	}
}
