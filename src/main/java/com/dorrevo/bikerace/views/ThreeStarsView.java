/*
 * Rating widget made of three star images, set up from XML attributes for count, star size,
 * hidden, animated, glowing and small stars. The constructor reads the attributes, inflates the
 * layout, looks up the container and the stars, then applies visibility, an explicit star size
 * when both dimensions are positive, and the count. When neither size attribute is given,
 * onSizeChanged makes each star a square of the view's height and widens the view to four star
 * widths. setStarSize hides the view while it resizes the stars, then restores the earlier
 * visibility in a posted runnable.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.xinggang.motofree.R;

public class ThreeStarsView extends RelativeLayout {
	protected int starCount = 0;
	/**
	 * Pixel sizes read from XML, or -1 when the attribute is absent. fixContainerSize treats a
	 * negative value as the signal to size the stars itself.
	 */
	protected float starWidth = 0;
	protected float starHeight = 0;
	protected boolean hidden = false;
	protected boolean animated = false;
	protected boolean glowing = false;
	protected boolean smallStars = false;
	
	/**
	 * These stay null until the constructor's lookups. The overridden setVisibility dereferences
	 * all four, so it must not run before they are assigned.
	 */
	protected View container = null;
	protected ImageView star1 = null;
	protected ImageView star2 = null;
	protected ImageView star3 = null;
	
	public ThreeStarsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.readAttributes(attrs);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.three_stars_view, this);
		
		this.container = this.findViewById(R.id.ThreeStars_Container);
		this.star1 = (ImageView) this.findViewById(R.id.ThreeStars_Star1);
		this.star2 = (ImageView) this.findViewById(R.id.ThreeStars_Star2);
		this.star3 = (ImageView) this.findViewById(R.id.ThreeStars_Star3);
		
		// This must run after the star lookups, because the overridden setVisibility touches the
		// container and every star. It also comes before setStarSize, whose posted restore brings
		// back the visibility found when it is called.
		this.setVisibility(this.hidden ? View.GONE : View.VISIBLE);
		
		// Both dimensions must be positive for an explicit size to apply. If only one is given, or
		// one is 0, no size is set here, and fixContainerSize also skips auto-sizing because one
		// value is non-negative.
		if(this.starWidth > 0 && this.starHeight > 0)
			this.setStarSize(this.starWidth, this.starHeight);
		this.setStarCount(this.starCount);
	}

	/**
	 * defStyle is ignored.
	 */
	public ThreeStarsView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	private void readAttributes(AttributeSet attrs) {
		// Attributes come from a styleable in a separate widgets library. The TypedArray is
		// recycled only after every value has been read.
		TypedArray a = this.getContext().obtainStyledAttributes(attrs, com.widgets.library.R.styleable.ThreeStarsView);
		this.starCount = a.getInteger(com.widgets.library.R.styleable.ThreeStarsView_starCount, 0);
		this.starWidth = a.getDimension(com.widgets.library.R.styleable.ThreeStarsView_starWidth, -1);
		this.starHeight = a.getDimension(com.widgets.library.R.styleable.ThreeStarsView_starHeight, -1);
		this.hidden = a.getBoolean(com.widgets.library.R.styleable.ThreeStarsView_starsHidden, false);
		this.animated = a.getBoolean(com.widgets.library.R.styleable.ThreeStarsView_starsAnimated, false);
		this.glowing = a.getBoolean(com.widgets.library.R.styleable.ThreeStarsView_starsGlowing, false);
		this.smallStars = a.getBoolean(com.widgets.library.R.styleable.ThreeStarsView_smallStars, false);
		a.recycle();
	}
	
	@Override
	public void setVisibility(int visibility) {
		// Pushes the same visibility to the container and to each star, so hiding and showing the
		// root also hides and shows every part individually.
		super.setVisibility(visibility);
		this.container.setVisibility(visibility);
		this.star1.setVisibility(visibility);
		this.star2.setVisibility(visibility);
		this.star3.setVisibility(visibility);
	}
	
	@Override 
	public void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.fixContainerSize(w, h);
	}
	
	private void fixContainerSize(int w, int h) {
		// Auto-sizing runs only when both size attributes were absent and so are still -1.
		if(this.starWidth >= 0 || this.starHeight >= 0)
			return;

		// Stars are square, sized by the view height
		float starWidth = h;
		this.setStarSize(starWidth, starWidth);
		
		// Width
		{
			// This view's layout params are cast to LinearLayout.LayoutParams, so auto-sizing
			// needs the view to sit in a LinearLayout; any other parent throws ClassCastException.
			LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) this.getLayoutParams();
			// For a height of 60 px, each star is 60x60 and the view becomes 240 px wide, four
			// star widths for three stars.
			lp.width = 4 * (int) starWidth;
			this.setLayoutParams(lp);
			
			// requestLayout is posted so it runs after the layout pass that called onSizeChanged
			// has finished.
			this.post(new Runnable() {
				@Override
				public void run() {
					ThreeStarsView.this.requestLayout();
				}});

		}
		
	}

	public void setStarSize(float width, float height) {
		// Rounds to the nearest pixel: 30.4 gives 30, and 30.5 gives 31.
		int starWidth = (int) (width + 0.5f);
		int starHeight = (int)(height + 0.5f);
		// Margins are computed but not applied
		if(!this.smallStars) {
			int margin = starHeight / 4;
		}
		if(this.smallStars) {
			int margin = starHeight / 8;
		}
		// The visibility is captured before the view is made INVISIBLE, so the posted runnable
		// restores it. A view that was GONE stays GONE afterwards.
		int currentVisibility = this.getVisibility();
		this.setVisibility(View.INVISIBLE);
	
		{
			// Each star's params are cast to LinearLayout.LayoutParams, so the stars' parent in
			// the inflated layout must be a LinearLayout.
			LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) this.star1.getLayoutParams();
			lp.width = starWidth;
			lp.height = starHeight;
			this.star1.setLayoutParams(lp);
		}
		{
			LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) this.star2.getLayoutParams();
			lp.width = starWidth;
			lp.height = starHeight;
			this.star2.setLayoutParams(lp);
		}
		{
			LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) this.star3.getLayoutParams();
			lp.width = starWidth;
			lp.height = starHeight;
			this.star3.setLayoutParams(lp);
		}
		
		this.post(new Runnable() {
			@Override
			public void run() {
				ThreeStarsView.this.setVisibility(currentVisibility);
				ThreeStarsView.this.requestLayout();
			}
		});
	}

	public void setStarCount(int starCount) {
		// A count outside 0..3 is ignored, leaving both the images and the stored count unchanged.
		if(starCount > 3 || starCount < 0) return;
		
		int gray = R.drawable.star_empy_gray;
		int yellow = R.drawable.star_fill;
		
		if(this.animated) {
		}
		
		if(this.glowing) {
		}
		
		// Stars fill from the left: a count of 2 gives yellow, yellow, gray, and a count of 0
		// makes all three gray.
		if(starCount == 3) {
			this.star1.setImageResource(yellow);
			this.star2.setImageResource(yellow);
			this.star3.setImageResource(yellow);
			
		}
		else if(starCount == 2) {
			this.star1.setImageResource(yellow);
			this.star2.setImageResource(yellow);
			this.star3.setImageResource(gray);
		}
		else if(starCount == 1) {
			this.star1.setImageResource(yellow);
			this.star2.setImageResource(gray);
			this.star3.setImageResource(gray);
		}
		else {			
			this.star1.setImageResource(gray);
			this.star2.setImageResource(gray);
			this.star3.setImageResource(gray);
		}
		
		this.starCount = starCount;
	}
}
