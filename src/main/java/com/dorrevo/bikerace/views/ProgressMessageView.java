/*
 * A container that inflates the progress layout into itself and lets setMessage change its single
 * text line.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xinggang.motofree.R;

public class ProgressMessageView extends RelativeLayout {

	private TextView messageText = null;

	public ProgressMessageView(Context context) {
		super(context);
		this.initViews(context);
	}

	public ProgressMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initViews(context);

	}

	/**
	 * attrs and defStyle are not passed on; this calls the one-argument super constructor.
	 */
	public ProgressMessageView(Context context, AttributeSet attrs, int defStyle) {
		super(context);
		this.initViews(context);
	}

	public void setMessage(String msg) {
		this.messageText.setText(msg);
	}

	/**
	 * Every constructor calls this before returning, so messageText is never null when setMessage
	 * runs.
	 */
	private void initViews(Context ctx) {
		LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.progress_dialog, this);
		this.messageText = (TextView) this.findViewById(R.id.ProgressDialog_Text);
	}
}
