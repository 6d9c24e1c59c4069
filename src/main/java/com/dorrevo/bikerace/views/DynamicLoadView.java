/*
 * Abstract RelativeLayout base that exposes only the three-argument constructor, which subclasses
 * must call.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class DynamicLoadView extends RelativeLayout
{
	private boolean loading = false;
	
	public DynamicLoadView(Context context, AttributeSet attrs,	int defStyle) 
	{
		super(context, attrs, defStyle);
	}
}
