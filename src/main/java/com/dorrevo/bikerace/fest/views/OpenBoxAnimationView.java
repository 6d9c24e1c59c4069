/*
 * Plays a prize-box reveal. A setup method picks the box art, prize icon, rarity label and prize
 * card, and builds the animations; setCallback then starts a shake-and-pause loop and waits for a
 * tap. The first tap either runs the fade, blast, flare, prize, stars and rarity-text effects, or
 * only fades the box when it is empty. The click listener is swapped at each stage (open, then
 * show card, then close), and acquiredPart/acquiredBike from setup decide the branch and the card
 * shown.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.fest.FestBikePart;
import com.dorrevo.bikerace.fest.FestRank;
import com.dorrevo.bikerace.fest.FestResources;
import com.xinggang.motofree.R;

public class OpenBoxAnimationView extends RelativeLayout
{
	private ImageView boxImage;
	private ImageView prizeImage;
	private ImageView blastImage;
	private ImageView starsImage;
	private ImageView flareImage;
	private FestBikeAcquiredView bikeCard;
	private PartInfoView partCard;
	private TextView rarityText;
	private View noPrizeCard;
	/**
	 * Frame animation taken from boxImage after setImageResource; setup stops it, and openBox
	 * starts it to play the opening frames.
	 */
	private AnimationDrawable boxDrawable;
	
	/**
	 * shakeAnimation and flashAnimation restart each other from their end listeners; openBox nulls
	 * both so the loop stops at the next end.
	 */
	private Animation shakeAnimation;
	private Animation flashAnimation;
	private AlphaAnimation fadeOutAnimation;
	private AnimationSet blastAnimation;
	private AnimationSet flareAnimation;
	private AnimationSet prizeAnimation;
	private AnimationSet starsAnimation;
	private AnimationSet rarityTextAnimation;
	
	/**
	 * Set by the last setup call; both null means an empty box.
	 */
	private FestBikePart acquiredPart;
	private Bike.BikeType acquiredBike;
	private OnBoxOpenListener callback;
	
	public OpenBoxAnimationView(Context context)
	{
		super(context);
	}
	
	/**
	 * Only this constructor inflates the layout and looks up the child views, and every method
	 * below uses those fields.
	 */
	public OpenBoxAnimationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fest_open_box_animation_view, this);
		
		boxImage = (ImageView)findViewById(R.id.Fest_OpenBoxAnim_Box);
		flareImage = (ImageView)findViewById(R.id.Fest_OpenBoxAnim_Flare);
		blastImage = (ImageView)findViewById(R.id.Fest_OpenBoxAnim_Blast);
		prizeImage = (ImageView)findViewById(R.id.Fest_OpenBoxAnim_Prize);
		// Prize, cards, stars and rarity text start hidden; openBox and the click listeners reveal
		// them.
		prizeImage.setVisibility(INVISIBLE);
		bikeCard = (FestBikeAcquiredView)findViewById(R.id.Fest_OpenBoxAnim_BikeCard);
		bikeCard.setVisibility(INVISIBLE);
		partCard = (PartInfoView)findViewById(R.id.Fest_OpenBoxAnim_PartCard);
		partCard.setVisibility(INVISIBLE);
		starsImage = (ImageView)findViewById(R.id.Fest_OpenBoxAnim_Stars);
		starsImage.setVisibility(INVISIBLE);
		noPrizeCard = findViewById(R.id.Fest_OpenBoxAnim_NoPrizeCard);
		noPrizeCard.setVisibility(INVISIBLE);
		rarityText = (TextView)findViewById(R.id.Fest_OpenBoxAnim_RarityText);
		rarityText.setVisibility(INVISIBLE);
		
		FontHelper.applyFontsPadded(getContext(), this);
	}
	
	/**
	 * Picks the box-opening frame animation from a rarity index, with bike boxes shifted one tier
	 * up: index 1 gives silver for a bike but bronze for a part. After the shift, 2 is silver, 3
	 * to 5 are gold, and any other value falls back to bronze.
	 */
	public static int getOpenAnimationRes(int boxRarityIdx, boolean forBike)
	{
		int boxRarity = forBike ? boxRarityIdx + 1 : boxRarityIdx;
		
		int animRes = R.anim.bronze_box_open;
		
		switch(boxRarity)
		{
		case 2: animRes = R.anim.silver_box_open;
			break;
		case 3: 
		case 4: 
		case 5: animRes = R.anim.gold_box_open;
			break;
		}
		
		return animRes;
	}
	
	/**
	 * Also registers the listener on the three cards, so a tap on whichever card is showing
	 * reaches the same handler; passing null clears them too.
	 */
	@Override
	public void setOnClickListener(OnClickListener l)
	{
		super.setOnClickListener(l);
		bikeCard.setOnClickListener(l);
		partCard.setOnClickListener(l);
		noPrizeCard.setOnClickListener(l);
	}
	
	/**
	 * Bike prize: no part and not empty, so getOpenAnimationRes applies the bike shift.
	 */
	public void setup(FestRank.FestDefinition rank)
	{
		setupAnimations(rank.getRarity(), FestResources.getFestItemIcon(rank.getBike()), rank.getBike(), null, false);
	}
	
	/**
	 * Part prize; bikeType is also stored as acquiredBike, so when it is non-null the card step
	 * shows the bike card rather than the part card.
	 */
	public void showAcquired(FestBikePart part, Bike.BikeType bikeType)
	{
		FestBikePart.PartType partType = part.getDefinition();
		setupAnimations(part.getRarity(), FestResources.getRiderPartIcon(part.getBike(), partType), bikeType, part, false);
	}
	
	/**
	 * No prize: icon resource 0 and no part or bike, which sends openBox down the fade-only
	 * branch.
	 */
	public void setupEmpty(int rarity_idx)
	{
		setupAnimations(rarity_idx, 0, null, null, true);
	}
	
	/**
	 * Must follow a setup call, because shakeAnimation is built there; starts the idle shake loop
	 * and arms the tap that opens the box.
	 */
	public void setCallback(OnBoxOpenListener cb)
	{
		setOnClickListener(startClickListener);
		boxImage.startAnimation(shakeAnimation);
		this.callback = cb;
	}
	
	private View.OnClickListener startClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			openBox();
		}
	};
	
	/**
	 * Final tap: hides the prize views and the view itself, then tells the callback the box is
	 * closed.
	 */
	private View.OnClickListener closeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			setVisibility(INVISIBLE);
			prizeImage.setVisibility(INVISIBLE);
			prizeImage.clearAnimation();
			flareImage.setVisibility(INVISIBLE);
			flareImage.clearAnimation();
			blastImage.setVisibility(INVISIBLE);
			blastImage.clearAnimation();
			starsImage.setVisibility(VISIBLE);
			
			bikeCard.setVisibility(INVISIBLE);
			partCard.setVisibility(INVISIBLE);
			noPrizeCard.setVisibility(INVISIBLE);
			
			if(callback != null)
				callback.onBoxClosed();
		}
	};
	
	/**
	 * Time openBox started the reveal; cardClickListener measures its one-second guard from it.
	 */
	private long lastClickTime;
	/**
	 * Second tap: removes the blast and prize icon, shows the bike card when a bike was set and
	 * otherwise the part card, then arms the close tap. Taps inside the guard are dropped and
	 * leave this listener in place.
	 */
	private View.OnClickListener cardClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// Ignore clicks during the first second after the box opens
			if(System.currentTimeMillis() - lastClickTime > 1000)
			{
				prizeImage.setVisibility(INVISIBLE);
				prizeImage.clearAnimation();
				blastImage.setVisibility(INVISIBLE);
				blastImage.clearAnimation();
			
				if(acquiredBike != null)
				{
					bikeCard.setVisibility(VISIBLE);
					partCard.setVisibility(INVISIBLE);
					noPrizeCard.setVisibility(INVISIBLE);
				}
				else
				{
					bikeCard.setVisibility(INVISIBLE);
					partCard.setVisibility(VISIBLE);
					noPrizeCard.setVisibility(INVISIBLE);	
				}
			
				setOnClickListener(closeClickListener);
			}
		}
	};
	
	/**
	 * Clears the click listener first, so further taps cannot restart the reveal while it runs.
	 */
	private void openBox()
	{
		boxImage.clearAnimation();
		// With these null, the pending end listeners skip their restart, which ends the
		// shake/flash loop.
		shakeAnimation = null;
		flashAnimation = null;
		
		setOnClickListener(null);
		
		// Prize branch: all effects start on the same tap, and their start offsets (mostly 600 ms)
		// stagger them against the box frames.
		if(acquiredPart != null || acquiredBike != null)
		{
			boxDrawable.start();
			
			blastImage.setVisibility(VISIBLE);
			blastImage.startAnimation(blastAnimation);
			prizeImage.setVisibility(VISIBLE);
			prizeImage.startAnimation(prizeAnimation);
			flareImage.setVisibility(VISIBLE);
			flareImage.startAnimation(flareAnimation);
			starsImage.setVisibility(VISIBLE);
			starsImage.startAnimation(starsAnimation);
			boxImage.startAnimation(fadeOutAnimation);
			rarityText.startAnimation(rarityTextAnimation);
			
			setOnClickListener(cardClickListener);
			lastClickTime = System.currentTimeMillis();
		}
		else
		{
			// Empty branch: no click listener is set here. The listener replaces the default fade
			// one and, once the box has faded, hands the close handler to the callback.
			boxDrawable.start();
			fadeOutAnimation.setAnimationListener(new AnimationListener()
			{
				
				@Override
				public void onAnimationStart(Animation animation) { }
				
				@Override
				public void onAnimationRepeat(Animation animation) { }
				
				@Override
				public void onAnimationEnd(Animation animation)
				{
					boxImage.setVisibility(INVISIBLE);
					boxImage.clearAnimation();
					if(callback != null) callback.setClickHandler(closeClickListener);
				}
			});
			boxImage.startAnimation(fadeOutAnimation);
		}
	}
	
	// -------------------- Animations ---------------------------------
	
	private void setupAnimations(int rarityIdx, int partIconId, Bike.BikeType bikeType, FestBikePart part, boolean empty)
	{
		// Rebuilds all animation state for one reveal. part == null && !empty holds only for
		// setup(rank), so only bike prizes get the one-tier shift.
		int openAnimationRes = getOpenAnimationRes(rarityIdx, part == null && !empty);
			
		// Box closed with shake effect
		boxImage.setImageResource(openAnimationRes);
		boxImage.setVisibility(VISIBLE);
		// The resource must be a frame-animation drawable for this cast; stop keeps it still until
		// openBox.
		boxDrawable = (AnimationDrawable)boxImage.getDrawable();
		boxDrawable.stop();
			
		shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.box_shake);
		// Alpha from 1 to 1 changes nothing visible; it acts as a 750 ms pause between shakes.
		flashAnimation = new AlphaAnimation(1, 1);
		flashAnimation.setDuration(750);
			
		shakeAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Null once openBox has run, so the loop ends here.
				if(flashAnimation != null)
					boxImage.startAnimation(flashAnimation);
			}
		});
			
		flashAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				if(shakeAnimation != null)
					boxImage.startAnimation(shakeAnimation);
			}
		});

		// Fadeout box
		fadeOutAnimation = new AlphaAnimation(1, 0);
		// With the 600 ms offset, the box fades between 600 and 900 ms after the tap. It is then
		// hidden and its animation cleared, so it stays invisible.
		fadeOutAnimation.setDuration(300);
		fadeOutAnimation.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				boxImage.setVisibility(INVISIBLE);
				boxImage.clearAnimation();
			}
		});
		fadeOutAnimation.setStartOffset(600);
			
		// Blast & flare
		blastImage.setVisibility(INVISIBLE);
		// Blast fades in and then out inside its set, starting 400 ms after the tap, ahead of the
		// 600 ms effects.
		blastAnimation = new AnimationSet(true);
		AlphaAnimation blastFadeIn = new AlphaAnimation(0, 1);
		blastFadeIn.setDuration(200);
		blastAnimation.addAnimation(blastFadeIn);
		AlphaAnimation blastFadeOut = new AlphaAnimation(1, 0);
		blastFadeOut.setDuration(200);
		blastFadeOut.setStartOffset(200);
		blastAnimation.addAnimation(blastFadeOut);
		blastAnimation.setStartOffset(400);
		blastAnimation.setAnimationListener(new AnimationListener()
		{
			
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				blastImage.setVisibility(INVISIBLE);
			}
		});
			
		blastImage.setVisibility(INVISIBLE);
			
		flareImage.setVisibility(INVISIBLE);
		flareAnimation = new AnimationSet(true);
		// Identity interpolator, so the spin runs at a constant speed.
		flareAnimation.setInterpolator(new Interpolator()
		{
			
			@Override
			public float getInterpolation(float input)
			{
				return input;
			}
		});
		// Two full turns around the image centre every 4000 ms, repeating until a listener clears
		// the flare's animation.
		RotateAnimation flareRotation = new RotateAnimation(0, 360 * 2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		flareRotation.setRepeatCount(Animation.INFINITE);
		flareRotation.setDuration(4000);
		flareRotation.setStartOffset(0);
		flareAnimation.addAnimation(flareRotation);
		flareAnimation.setStartOffset(600);
		flareAnimation.setAnimationListener(new AnimationListener()
		{
			
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				flareImage.setVisibility(INVISIBLE);
			}
		});
		
		flareImage.setVisibility(INVISIBLE);
			
		// Prize
		prizeImage.setImageResource(partIconId);
		prizeImage.setVisibility(INVISIBLE);
		prizeAnimation = new AnimationSet(true);
		// Prize icon grows from nothing to full size around its centre over 750 ms.
		ScaleAnimation prizeScale = new ScaleAnimation(
				0.0f, 1.0f, 0.0f, 1.0f, 
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f, 
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		prizeScale.setDuration(750);
		prizeAnimation.addAnimation(prizeScale);
		prizeAnimation.setStartOffset(600);
			
		// Stars
		starsImage.setVisibility(INVISIBLE);
		starsAnimation = new AnimationSet(true);
		starsAnimation.setInterpolator(new Interpolator()
		{
			
			@Override
			public float getInterpolation(float input)
			{
				return input;
			}
		});
		starsAnimation.setAnimationListener(new AnimationListener()
		{
			
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				starsImage.setVisibility(INVISIBLE);
			}
		});
		ScaleAnimation starsScale = new ScaleAnimation(
				0.0f, 1.0f, 0.0f, 1.0f, 
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f, 
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		starsScale.setDuration(600);
		starsAnimation.addAnimation(starsScale);
		// Stars scale in over 600 ms, then fade over 300 ms starting where the scale ends.
		AlphaAnimation starsFade = new AlphaAnimation(1, 0);
		starsFade.setDuration(300);
		starsFade.setStartOffset(600);
		starsAnimation.addAnimation(starsFade);
		starsAnimation.setStartOffset(600);
		
		// Rarity text
		rarityText.setVisibility(INVISIBLE);
		rarityText.setText(FestResources.getRarityName(getContext(), rarityIdx));
		rarityText.setTextColor(FestResources.getRarityColor(getContext(), rarityIdx));
		rarityTextAnimation = new AnimationSet(true);
		// Zero translation on both axes: it moves nothing and only supplies the 400 ms that the
		// scale's start offset is read from.
		TranslateAnimation rarityTextYTrans = new TranslateAnimation(0, 0, 0, 0);
		rarityTextYTrans.setDuration(400);
		rarityTextAnimation.addAnimation(rarityTextYTrans);
		ScaleAnimation rarityTextScale = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, 
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f, 
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		rarityTextScale.setDuration(400);
		rarityTextScale.setStartOffset(rarityTextYTrans.getDuration());
		rarityTextAnimation.addAnimation(rarityTextScale);
		AlphaAnimation rarityTextFade = new AlphaAnimation(1f, 0f);
		rarityTextFade.setDuration(200);
		// getStartOffset returns 0 here, so the fade begins 200 ms into the set.
		rarityTextFade.setStartOffset(rarityTextYTrans.getStartOffset() + 200);
		rarityTextAnimation.addAnimation(rarityTextFade);
		rarityTextAnimation.setStartOffset(600);
		rarityTextAnimation.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				// The text is visible only while its animation runs.
				rarityText.setVisibility(VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				rarityText.setVisibility(INVISIBLE);
			}
		});
		
		bikeCard.setVisibility(INVISIBLE);
		partCard.setVisibility(INVISIBLE);
		
		// Read later by openBox and cardClickListener.
		this.acquiredPart = part;
		this.acquiredBike = bikeType;
		
		if(part != null) partCard.setup(part);
			
		// Second argument tells the bike card whether a part came with this prize.
		if(bikeType != null) bikeCard.bind(bikeType, part != null);
	}
	
	/**
	 * Host hooks: onBoxClosed after the final tap; setClickHandler receives the close handler in
	 * the empty-box case.
	 */
	public interface OnBoxOpenListener
	{
		void onBoxClosed();
		void setClickHandler(OnClickListener cb);
	}
}
