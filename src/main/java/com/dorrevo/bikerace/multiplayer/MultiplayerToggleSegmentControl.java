/*
 * Builds a two-button segmented toggle by inflating a header layout into this LinearLayout. The
 * selected option lives in a single field. A click or setSelected writes that field, then repaints
 * both button backgrounds from four preloaded drawables, then notifies the optional listener.
 * Exactly one side shows the active drawable at any time.
 */
package com.dorrevo.bikerace.multiplayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xinggang.motofree.R;

public class MultiplayerToggleSegmentControl extends LinearLayout
{
	public enum SortingType
	{
		LEFT_OPTION, RIGHT_OPTION
	}

	public interface SelectionListener
	{
		void onSelected(SortingType selectedOption);
	}

	private TextView leftButton;
	private TextView rightButton;

	/**
	 * Starts on the left option; construction paints this state but does not notify, because no
	 * listener can be attached yet.
	 */
	private SortingType selectedOption = SortingType.LEFT_OPTION;

	private Drawable activeLeftDrawable;
	private Drawable activeRightDrawable;
	private Drawable inactiveLeftDrawable;
	private Drawable inactiveRightDrawable;

	private SelectionListener listener;

	public MultiplayerToggleSegmentControl(Context ctx)
	{
		super(ctx);
		initViews(ctx);
	}

	public MultiplayerToggleSegmentControl(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		initViews(ctx);
	}

	/**
	 * Notifies the listener even when the caller sets the state in code, so listeners must
	 * tolerate calls they triggered themselves.
	 */
	public void setSelected(SortingType selected)
	{
		selectedOption = selected;
		updateBackground();
		notifyListener();
	}

	public void setListener(SelectionListener listener)
	{
		this.listener = listener;
	}

	public SortingType getSelectedSortingType()
	{
		return selectedOption;
	}

	private void initViews(Context ctx)
	{
		LayoutInflater inflate = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates with this view as the parent, so the two buttons found next become children of
		// the control.
		inflate.inflate(R.layout.multiplayer_main_listviewheader, this);
		leftButton = (TextView) findViewById(R.id.Multiplayer_Segment_Button_Left);
		rightButton = (TextView) findViewById(R.id.Multiplayer_Segment_Button_Right);

		leftButton.setOnClickListener(leftClickListener);
		rightButton.setOnClickListener(rightClickListener);

		// The drawables are loaded once here, so updateBackground only swaps references and never
		// touches resources again.
		activeLeftDrawable = getResources().getDrawable(R.drawable.select_active_left);
		activeRightDrawable = getResources().getDrawable(R.drawable.select_active_right);
		inactiveLeftDrawable = getResources().getDrawable(R.drawable.select_innactive_left);
		inactiveRightDrawable = getResources().getDrawable(R.drawable.select_innactive_right);

		updateBackground();
	}

	/**
	 * The selected side gets its active drawable and the other side gets its inactive one; for
	 * example, RIGHT_OPTION gives the left button the inactive-left image and the right button the
	 * active-right image.
	 */
	private void updateBackground()
	{
		if (selectedOption == SortingType.LEFT_OPTION)
		{
			leftButton.setBackgroundDrawable(activeLeftDrawable);
			rightButton.setBackgroundDrawable(inactiveRightDrawable);
		}
		else
		{
			leftButton.setBackgroundDrawable(inactiveLeftDrawable);
			rightButton.setBackgroundDrawable(activeRightDrawable);
		}
	}

	private void notifyListener()
	{
		if (listener != null)
		{
			listener.onSelected(selectedOption);
		}
	}

	/**
	 * Tapping the side that is already selected still repaints and notifies again.
	 */
	private OnClickListener leftClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			selectedOption = SortingType.LEFT_OPTION;
			updateBackground();
			notifyListener();
		}
	};

	private OnClickListener rightClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			selectedOption = SortingType.RIGHT_OPTION;
			updateBackground();
			notifyListener();
		}
	};
}
