/*
 * A single bike-part tile made of an image, a name, a lock icon, a background and up to five
 * difficulty stars. setPart only stores the part key, its tier as the difficulty, and whether the
 * part is unlocked. refresh then pushes that state into the child views: an unlocked part gets the
 * yellow background and no lock icon.
 */
package com.dorrevo.bikerace.worldcup.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.worldcup.CupEvents;
import com.dorrevo.bikerace.worldcup.CupItemKey;
import com.xinggang.motofree.R;

public class WorldCupBikePartView extends RelativeLayout {

	/**
	 * Null until setPart runs; while it is null, refresh does nothing and the layout defaults
	 * stay.
	 */
	private CupItemKey part;
	private boolean unlocked;

	private int difficulty = 0;
	private ImageView pieceImage;
	private ImageView lockIcon;
	private TextView pieceName;
	private RelativeLayout pieceContainer;
	private ImageView[] difficultyStars;
	
	public WorldCupBikePartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		difficultyStars = new ImageView[5];
		
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.worldcup_bike_part_view, this);
	
		pieceContainer = (RelativeLayout) findViewById(R.id.piece_container);
		pieceName = (TextView) findViewById(R.id.piece_name);
		
		difficultyStars[0] = (ImageView) findViewById(R.id.piece_difficulty_1star);
		difficultyStars[1] = (ImageView) findViewById(R.id.piece_difficulty_2star);
		difficultyStars[2] = (ImageView) findViewById(R.id.piece_difficulty_3star);
		difficultyStars[3] = (ImageView) findViewById(R.id.piece_difficulty_4star);
		difficultyStars[4] = (ImageView) findViewById(R.id.piece_difficulty_5star);
		
		lockIcon = (ImageView) findViewById(R.id.piece_lock);
		pieceImage = (ImageView) findViewById(R.id.piece_image);

	}

	public WorldCupBikePartView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}
	
	/**
	 * Only stores state; the caller must call refresh afterwards for anything to change on screen.
	 */
	public void setPart(CupItemKey part, boolean unlocked) {
		this.part = part;
		this.difficulty = part.getTier();
		this.unlocked = unlocked;
	}
	
	
	public void refresh() {
		if (this.part != null) {
			if (this.unlocked) {
				lockIcon.setVisibility(View.GONE);
				pieceContainer.setBackgroundResource(R.drawable.wc_bg_bike_shop_big_yellow);
			} else {
				lockIcon.setVisibility(View.VISIBLE);
				pieceContainer.setBackgroundResource(R.drawable.wc_bg_bike_shop_big);
			}
	
			pieceName.setText(CupEvents.getPartName(getContext(), part));
			pieceImage.setImageResource(CupEvents.getPartImageResource(part, unlocked));
			
			updateStars();
		}
	}

	// Stars are filled from the last one backwards, one per difficulty level
	private void updateStars() {
		// With five stars and difficulty 2: i=4 gives 0<2 and i=3 gives 1<2, so both are shown;
		// i=2 gives 2<2, so it is hidden and only the last two stars show. A difficulty of 0 or
		// less hides all stars, and 5 or more shows all of them.
		int start = difficultyStars.length - 1;
		for(int i = start; i >= 0; i--) {
			difficultyStars[i].setVisibility((start - i) < difficulty ? View.VISIBLE : View.INVISIBLE);
		}
	}


}
