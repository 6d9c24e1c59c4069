/*
 * A text view that draws a colored outline around light text. initFromAttributes fills the stroke
 * settings from XML or defaults, and onDraw picks one of three paths: plain drawing, a drop
 * shadow, or a stroke pass followed by a fill pass. During the extra passes the padding is frozen
 * and the layout and invalidate overrides do nothing, so the color and drawable changes made
 * inside onDraw neither shift the text nor schedule another draw.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.outline.textview.R;

public class OutlineTextView extends AppCompatTextView
{
	private boolean frozen = false;
	private int[] savedPaddings;
	
	private float strokeWidth;
	private Integer strokeColor;
	private Join strokeJoin;
	private float strokeMiter;
	
	public OutlineTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		initFromAttributes(attrs);
	}
	
	public OutlineTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initFromAttributes(attrs);
	}
	
	public OutlineTextView(Context context)
	{
		super(context);
		
		initFromAttributes(null);
	}
	
	public void initFromAttributes(AttributeSet attrs)
	{
		final float defaultTextSize = 1.5f;
		final int defaultColor = 0xFF000000;
		final Join defaultJoin = Join.MITER;
		final float defaultMiter = 10;
		
		// The default width is the text size in scaled pixels divided by 15, capped at 1.5: 15sp
		// text gives 1.0, and 30sp gives 2.0, which is capped to 1.5.
		float outlineWidth = Math.min(defaultTextSize, getTextSize() /
				getResources().getDisplayMetrics().scaledDensity / 15);
		int outlineColor = defaultColor;
		Join outlineJoin = defaultJoin;
		float outlineMiter = defaultMiter;
		
		if(attrs != null)
		{
			TypedArray a =
					getContext().obtainStyledAttributes(attrs, R.styleable.OutlineTextView);
	
			// The width, miter and join attributes are read only when outlineColor is present;
			// otherwise all three are ignored.
			if(a.hasValue(R.styleable.OutlineTextView_outlineColor))
			{
				outlineWidth = a.getDimensionPixelSize(R.styleable.OutlineTextView_outlineWidth, (int)outlineWidth);
				outlineColor = a.getColor(R.styleable.OutlineTextView_outlineColor, defaultColor);
				outlineMiter = a.getDimensionPixelSize(R.styleable.OutlineTextView_outlineMiter, (int)defaultMiter);
				outlineJoin = null;
				// Values other than 0, 1 or 2 leave the join null.
				switch (a.getInt(R.styleable.OutlineTextView_outlineJoin, 0))
				{
				case 0: outlineJoin = Join.MITER; break;
				case 1: outlineJoin = Join.BEVEL; break;
				case 2: outlineJoin = Join.ROUND; break;
				}
			}
	
			a.recycle();
		}
		
		setOutline(outlineWidth, outlineColor, outlineJoin, outlineMiter);
	}
	
	public void setOutline(float width, int color, Join join, float miter)
	{
		this.strokeWidth = width;
		this.strokeColor = color;
		this.strokeJoin = join;
		this.strokeMiter = miter;
	}
	
	public void setOutline(float width, int color)
	{
		setOutline(width, color, Join.MITER, 10);
	}
	
	private static boolean isLightColor(int color)
	{
		final double redness = Color.red(color) / 255d;
		final double greenness = Color.green(color) / 255d;
		final double blueness = Color.blue(color) / 255d;

		// This is one minus the weighted brightness, so a color counts as light when its
		// brightness is at least 0.4: white gives 0 and is light, black gives 1 and is dark.
		final double luminance = 1 - (0.299 * redness + 0.587 * greenness + 0.114 * blueness);

		return luminance <= 0.6f;
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		final int originalTextColor = getCurrentTextColor();
		boolean lollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		// strokeColor is unboxed here, so it must be non-null; setOutline always assigns it.
		if(originalTextColor == strokeColor || !isLightColor(originalTextColor))
		{
			// Text matches the outline color or is dark: draw normally.
			super.onDraw(canvas);
		}
		else if(lollipopOrLater == false && strokeWidth <= 1.f)
		{
			// Thin outline before Lollipop: approximate it with a shadow.
			if (!isInEditMode())
				setShadowLayer(0.5f, 1.5f, 1.5f, strokeColor);

			super.onDraw(canvas);
		}
		else
		{
			// Draw a stroke pass in the outline color, then the fill pass on top.
			super.onDraw(canvas);
	
			// Captures the compound paddings while the drawables are still attached, so removing
			// them next does not move the text during the passes below.
			freezePadding();
			
			final Drawable[] compoundDrawables = getCompoundDrawables();
			// Detached so the extra passes draw only the text and not the drawables a second time.
			setCompoundDrawables(null, null, null, null);
			
			if(!isInEditMode())
				setShadowLayer(0, 0, 0, 0);
			
			setTextColor(originalTextColor);
			
			if(strokeColor != null)
			{
				TextPaint textPaint = getPaint();
				textPaint.setStyle(Paint.Style.STROKE);
				textPaint.setStrokeJoin(strokeJoin);
				textPaint.setStrokeMiter(strokeMiter);
				textPaint.setAntiAlias(true);
				setTextColor(strokeColor);
				// The stroke is always 3 pixels wide here; strokeWidth only decides which branch
				// runs.
				textPaint.setStrokeWidth(3);
				
				super.onDraw(canvas);
				
				textPaint.setStyle(Paint.Style.FILL);
				setTextColor(originalTextColor);
				textPaint.setStrokeWidth(0);
				// The fill pass covers the inner half of the stroke, leaving only its outer edge
				// visible around the glyphs.
				super.onDraw(canvas);
			}
			
			setTextColor(originalTextColor);
			
			setCompoundDrawables(compoundDrawables[0], compoundDrawables[1],
					compoundDrawables[2], compoundDrawables[3]);
			
			unfreezePadding();
		}
	}
	
	/**
	 * savedPaddings is read only while frozen, so this call must run before any frozen padding
	 * getter.
	 */
	public void freezePadding()
	{
		savedPaddings = new int[]{
				getCompoundPaddingLeft(),
				getCompoundPaddingRight(),
				getCompoundPaddingTop(), 
				getCompoundPaddingBottom()
		};
		
		frozen = true;
	}
	
	public void unfreezePadding()
	{
		frozen = false;
	}
	
	@Override
	public void requestLayout()
	{
		// While frozen, the setters called inside onDraw would otherwise request a new layout or
		// redraw on every frame.
		if(!frozen)
			super.requestLayout();
	}
	
	@Override
	public void postInvalidate()
	{
		if(!frozen)
			super.postInvalidate();
	}

	@Override
	public void postInvalidate(int left, int top, int right, int bottom)
	{
		if(!frozen)
			super.postInvalidate(left, top, right, bottom);
	}

	@Override
	public void invalidate()
	{
		if(!frozen)
			super.invalidate();
	}
	
	@Override
	public void invalidate(Rect rect)
	{
		if(!frozen)
			super.invalidate(rect);
	}

	@Override
	public void invalidate(int l, int t, int r, int b)
	{
		if(!frozen)
			super.invalidate(l, t, r, b);
	}
	
	@Override
	public int getCompoundPaddingLeft()
	{
		// While frozen, returns the value captured before the drawables were removed.
		return frozen == false ? super.getCompoundPaddingLeft() : savedPaddings[0];
	}
	
	@Override
	public int getCompoundPaddingRight()
	{
		return frozen == false ? super.getCompoundPaddingRight() : savedPaddings[1];
	}
	
	@Override
	public int getCompoundPaddingTop()
	{
		return frozen == false ? super.getCompoundPaddingTop() : savedPaddings[2];
		}
	
	@Override
	public int getCompoundPaddingBottom()
	{
		return frozen == false ? super.getCompoundPaddingBottom() : savedPaddings[3];
	}
}
