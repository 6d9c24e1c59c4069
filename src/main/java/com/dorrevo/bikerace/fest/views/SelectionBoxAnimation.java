/*
 * Presents a pick-one-of-ten box grid. The player taps a box, its opening animation plays and a
 * separate open-box view shows the reward. When that view reports it has closed, the other boxes
 * open, a random subset of their prizes is shown, and the next tap dismisses the whole view.
 * setupWithReward or setupWithTournament restores which boxes were already opened and applies the
 * box artwork and prize icons, and setCallbacks then makes the view visible and arms the first
 * tap. Every box click passes through boxClickListener, which forwards one click to whatever
 * pendingClickListener holds and then clears it, so the stage of the flow is set by what
 * pendingClickListener was last given.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.fest.FestBikePart;
import com.dorrevo.bikerace.fest.FestCatalog;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestRank;
import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.engine.geometry.GeometryUtils;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class SelectionBoxAnimation extends RelativeLayout {
	/**
	 * Notified after the view has hidden itself following the closing tap.
	 */
	public interface DismissListener {
		void onDismiss();
	}

	/**
	 * Receives whatever click handler the open-box view passes to openBoxCallback.setClickHandler;
	 * nothing is forwarded when no binder is set.
	 */
	public interface BoxClickBinder {
		void setClickListener(View.OnClickListener listener);
	}
	
	// Res id's
	
	private View boxContainer;
	private OpenBoxAnimationView openBoxView;
	
	/**
	 * Index i in boxIds and prizeIds refers to the same slot, and that index is what openedBoxes
	 * and the stored preference string hold, so both arrays must keep the same order and length.
	 */
	private static final int[] boxIds = new int[] { 
		R.id.Fest_Box_Selection_Box_1, 
		R.id.Fest_Box_Selection_Box_2, 
		R.id.Fest_Box_Selection_Box_3,
		R.id.Fest_Box_Selection_Box_4,
		R.id.Fest_Box_Selection_Box_5,
		R.id.Fest_Box_Selection_Box_6, 
		R.id.Fest_Box_Selection_Box_7, 
		R.id.Fest_Box_Selection_Box_8,
		R.id.Fest_Box_Selection_Box_9,
		R.id.Fest_Box_Selection_Box_10 };

	private static final int[] prizeIds = new int[] { 
		R.id.Fest_Box_Selection_Box_Prize_1, 
		R.id.Fest_Box_Selection_Box_Prize_2, 
		R.id.Fest_Box_Selection_Box_Prize_3,
		R.id.Fest_Box_Selection_Box_Prize_4,
		R.id.Fest_Box_Selection_Box_Prize_5,
		R.id.Fest_Box_Selection_Box_Prize_6, 
		R.id.Fest_Box_Selection_Box_Prize_7, 
		R.id.Fest_Box_Selection_Box_Prize_8,
		R.id.Fest_Box_Selection_Box_Prize_9,
		R.id.Fest_Box_Selection_Box_Prize_10 };

	private TextView titleView;
	private TextView footerView;
	
	// State
	private FestBikePart boxInfo;
	private Bike.BikeType selectedItem;
	private int remainingPrizes;
	private boolean practiceMode;
	/**
	 * Handler for the next box tap only; boxClickListener consumes and clears it, so while it is
	 * null taps are ignored until setCallbacks or the delayed reveal sets it again.
	 */
	private View.OnClickListener pendingClickListener;
	private DismissListener listener;
	private SharedPreferences preferences = null;
	private BoxClickBinder clickBinder;
	/**
	 * Box chosen in the current round; revealRemainingBoxes skips it when starting the other
	 * animations.
	 */
	int selectedIndex = 0;
	private ImageView[] boxViews = new ImageView[boxIds.length];
	private AnimationDrawable[] boxAnimations = new AnimationDrawable[boxIds.length];
	private ImageView[] prizeViews = new ImageView[prizeIds.length];
	/**
	 * Indices of opened boxes, rebuilt from preferences by restoreSelection and appended by
	 * openBox; applyState shows these boxes on their last animation frame.
	 */
	private ArrayList<Integer> openedBoxes = new ArrayList<Integer>();
	
	public SelectionBoxAnimation(Context context) {
		super(context);
		preferences = context.getSharedPreferences("com.dorrevo.bikerace.selectionbox", Context.MODE_PRIVATE);
	}
	
	/**
	 * Only this constructor inflates the layout and caches the views; every box starts with
	 * boxClickListener, which does nothing until pendingClickListener is set.
	 */
	public SelectionBoxAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
		preferences = context.getSharedPreferences("com.dorrevo.bikerace.selectionbox", Context.MODE_PRIVATE);
		// Inflate layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		inflater.inflate(R.layout.fest_box_selection, this);
		
		boxContainer = findViewById(R.id.Fest_Box_Selection_Box_Container);
		openBoxView = (OpenBoxAnimationView)findViewById(R.id.Fest_Box_Selection_Open_Box);
		titleView = (TextView) findViewById(R.id.Fest_Box_Selection_Title);
		footerView = (TextView) findViewById(R.id.Fest_Box_Selection_Footer);
		
		for (int i = 0; i < boxIds.length; ++i) {
			boxViews[i] = (ImageView)findViewById(boxIds[i]);
			boxViews[i].setOnClickListener(boxClickListener);
			// The cast requires each box image in the layout to be an animation-list drawable,
			// otherwise it throws ClassCastException.
			boxAnimations[i] = (AnimationDrawable)boxViews[i].getDrawable();
		}

		for (int i = 0; i < prizeIds.length; ++i) {
			prizeViews[i] = (ImageView)findViewById(prizeIds[i]);
		}
		
		FontHelper.applyFontsPadded(getContext(), this);
	}
	
	/**
	 * With hasBeenReceived true, reloads opened indices from the stored string, e.g. "3;7;" splits
	 * into 3 and 7 because split drops trailing empty entries, and makes those boxes unclickable;
	 * otherwise erases the stored list and makes all ten boxes clickable again for a fresh round.
	 */
	private void restoreSelection(boolean hasBeenReceived) {
		if (hasBeenReceived) {
			openedBoxes.clear();
			String[] selectedBoxes = preferences.getString("Z8MKJ", "").split(";");
			
			for(int i = 0; i < selectedBoxes.length; ++i) {
				// An empty stored value splits into a single empty entry
				if (selectedBoxes[i].isEmpty()) continue;
				int selectedBox = Integer.parseInt(selectedBoxes[i]);
				openedBoxes.add(selectedBox);
				boxViews[selectedBox].setOnClickListener(null);
			}
		} else {
			openedBoxes.clear();
			preferences.edit().putString("Z8MKJ", "").apply();
			GeometryUtils.commitInBackground(preferences);
			for (int i = 0; i < boxIds.length; ++i) {
				boxViews[i].setOnClickListener(boxClickListener);
			}
		}
	}
	
	/**
	 * Rarity defaults to 0 when rewardInfo is null; boxInfo is passed to applyState as null, so
	 * the border flag there depends only on practice, and prize slots get the reward bike's item
	 * icon.
	 */
	public void setupWithReward(FestRank.FestDefinition rewardInfo, int remainingPrizesCount, boolean practice, boolean hasReceived) {
		restoreSelection(hasReceived);
		
		int points = 0;
		
		if (rewardInfo != null) {
			points = rewardInfo.getRarity();
		}

		if (practice) {
			openBoxView.setupEmpty(points);
		} else {
			openBoxView.setup(rewardInfo);
		}
		applyState(points, rewardInfo != null ? rewardInfo.getBike() : null, null, remainingPrizesCount, practice);
	}
	
	/**
	 * The rarity comes from boxInfo when present, otherwise from the catalog entry for selectedItem,
	 * and stays 0 when both are null.
	 */
	public void setupWithTournament(FestBikePart boxInfo, Bike.BikeType selectedItem, int remainingPrizesCount, boolean practiceMode, boolean hasBeenReceived) {
		restoreSelection(hasBeenReceived);
		
		FestCatalog catalog = FestManager.getInstance().getCatalog();
		
		int rarity = 0;
		
		if (selectedItem != null || boxInfo != null) {
			if (boxInfo != null) {
				rarity = boxInfo.getRarity();
			} else {
				rarity = catalog.getBikeInfo(selectedItem).getRarity();
			}
		}
		
		if (practiceMode) {
			openBoxView.setupEmpty(rarity);
		} else {
			openBoxView.showAcquired(boxInfo, selectedItem);
		}
		
		applyState(rarity, selectedItem, boxInfo, remainingPrizesCount, practiceMode);
	}
	
	/**
	 * Shows the view and arms the first tap, so the next box click reaches boxSelectListener
	 * through boxClickListener.
	 */
	public void setCallbacks(DismissListener listener, BoxClickBinder binder, boolean recoveringFromPause) {
		this.listener = listener;
		this.clickBinder = binder;
		
		setVisibility(VISIBLE);
		pendingClickListener = boxSelectListener;
	}

	private void applyState(int points, Bike.BikeType selectedItem, FestBikePart boxInfo, int remainingPrizes, boolean practiceMode) {
		this.selectedItem = selectedItem;
		this.boxInfo = boxInfo;
		this.remainingPrizes = remainingPrizes;
		this.practiceMode = practiceMode;
		
		openBoxView.setVisibility(View.GONE);
		titleView.setVisibility(View.VISIBLE);
		footerView.setVisibility(View.VISIBLE);
		boxContainer.setVisibility(View.VISIBLE);
		
		titleView.setText(getContext().getString(R.string.Fest_Box_Selection_Title));
		footerView.setText(getContext().getString(R.string.Fest_Box_Selection_Footer, remainingPrizes));
		
		// The second argument is the negation of this flag, which is true in practice rounds or
		// when a part is the reward.
		boolean boxBorderEnabled = boxInfo != null || practiceMode;
		int boxAnim = OpenBoxAnimationView.getOpenAnimationRes(points, !boxBorderEnabled);
		
		for (int i = 0; i < boxViews.length; ++i) {
			boxViews[i].setVisibility(View.VISIBLE);
			boxViews[i].setImageResource(boxAnim);
			// setImageResource replaces the drawable, so the AnimationDrawable is fetched again
			// before stopping it; unopened boxes rest on the first frame and opened ones on the
			// last.
			boxAnimations[i] = (AnimationDrawable)boxViews[i].getDrawable();
			boxAnimations[i].setVisible(true, false);
			boxAnimations[i].stop();
			if (!openedBoxes.contains(i)) boxAnimations[i].selectDrawable(0);
			else boxAnimations[i].selectDrawable(boxAnimations[i].getNumberOfFrames() - 1);
		}
		
		for (int i = 0; i < prizeViews.length; ++i) {
			prizeViews[i].setVisibility(View.INVISIBLE);
			// Every slot gets the same icon: the part icon when boxInfo is set, else the item icon
			// for selectedItem; with both null the previous images stay. All prizes start hidden.
			if (boxInfo == null && selectedItem != null) { 
				prizeViews[i].setImageResource(
						FestResources.getFestItemIcon(selectedItem));
			} else if (boxInfo != null) {
				prizeViews[i].setImageResource(
						FestResources.getRiderPartIcon(boxInfo.getBike(), boxInfo.getDefinition()));
			}
		}
	}
	
	/**
	 * Hides the grid and prizes behind a loading message; a later applyState makes them visible
	 * again.
	 */
	public void showLoading() {
		openBoxView.setVisibility(View.GONE);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(" Loading... ");
		footerView.setVisibility(View.VISIBLE);
		footerView.setText(" Please wait ");
		boxContainer.setVisibility(View.INVISIBLE);
		
		for (int i = 0; i < boxViews.length; ++i) {
			boxViews[i].setVisibility(View.INVISIBLE);
		}
		
		for (int i = 0; i < prizeViews.length; ++i) {
			prizeViews[i].setVisibility(View.INVISIBLE);
		}		
	}
	
	private OnClickListener boxClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// One-shot dispatch: the pending handler runs for this single click and is cleared, so
			// further taps during the open animation are ignored.
			if (pendingClickListener != null) {
				pendingClickListener.onClick(v);
				pendingClickListener = null;
			}
		}
	};
	
	private OnClickListener boxSelectListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < boxViews.length; ++i) {
				// An already opened box finds no match here, so a tap on it opens nothing.
				if (boxViews[i] == v && !openedBoxes.contains(i)) {
					selectedIndex = i;
					openBox();
				}
			}
		}
	};
	
	private OnClickListener closeClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Removes the whole-view handler set during the reveal before hiding, so later
			// background taps do nothing.
			setOnClickListener(null);
			hide();
		}
	};
	
	private OpenBoxAnimationView.OnBoxOpenListener openBoxCallback = new OpenBoxAnimationView.OnBoxOpenListener() {
		@Override
		public void onBoxClosed() {
			revealRemainingBoxes();
		}

		@Override
		public void setClickHandler(OnClickListener listener) {
			// Without a binder the handler from the open-box view is dropped.
			if (clickBinder != null) {
				clickBinder.setClickListener(listener);
			}
		}
	};
	
	private void openBox() {
		titleView.setVisibility(View.INVISIBLE);
		footerView.setVisibility(View.INVISIBLE);
		boxContainer.setVisibility(View.INVISIBLE);
		
		if (selectedIndex >= 0 && selectedIndex < boxAnimations.length) {
			boxAnimations[selectedIndex].start();
			boxViews[selectedIndex].setOnClickListener(null);
			openedBoxes.add(selectedIndex);
			// Practice rounds keep the chosen slot's prize hidden.
			if (!practiceMode) { prizeViews[selectedIndex].setVisibility(View.VISIBLE); }
			// Appends the index to the stored list, e.g. "4;" becomes "4;9;" after opening box 9,
			// the format restoreSelection parses.
			String savedBoxes = preferences.getString("Z8MKJ", "");
			savedBoxes += selectedIndex;
			savedBoxes += ";";
			preferences.edit().putString("Z8MKJ", savedBoxes).apply();
			GeometryUtils.commitInBackground(preferences);
		}
		
		// The open-box view takes over; its onBoxClosed callback continues with
		// revealRemainingBoxes.
		openBoxView.setVisibility(View.VISIBLE);
		openBoxView.setCallback(openBoxCallback);
	}

	private void revealRemainingBoxes() {
		boxContainer.setVisibility(View.VISIBLE);
		
		// Starts every box except the one just chosen, whose animation openBox already started.
		for (int i = 0; i < boxAnimations.length; ++i) {
			if (i != selectedIndex) {
				boxAnimations[i].start();
			}
		}

		for (int i = 0; i < boxIds.length; ++i) {
			// Taps reach boxClickListener again, but pendingClickListener stays null until the
			// delayed step arms it.
			boxViews[i].setOnClickListener(boxClickListener);
		}
		
		// Posting on a box view runs this on the UI thread 600 ms later.
		boxViews[0].postDelayed(new Runnable() {
			@Override
			public void run() {
				// Hide prizes
				
				int hiddenPrizes = prizeViews.length - remainingPrizes - openedBoxes.size();
				
				// With 3 remaining prizes and 1 opened box, 10 - 3 - 1 = 6 slots are hidden in
				// practice, leaving 3 of the 9 others showing; outside practice one more is
				// hidden, 7, and the chosen slot's own prize makes the total 3 again.
				if (!practiceMode) {
					++hiddenPrizes;
				}
				
				for (int i = 0; i < prizeViews.length; ++i) {
					if (!openedBoxes.contains(i)) {
						prizeViews[i].setVisibility(View.VISIBLE);
					} 
				}
				
				// Collects prize views of unopened boxes, then hides hiddenPrizes of them picked
				// at random; the size check stops early when fewer remain, and a zero or negative
				// count hides none.
				List<ImageView> unopenedViews = new LinkedList<ImageView>(Arrays.asList(prizeViews));
				
				for (int i = 0; i < openedBoxes.size(); ++i) {
					unopenedViews.remove(prizeViews[openedBoxes.get(i)]);
				}
				
				Random random = new Random();
				
				for (int i = 0; i < hiddenPrizes && unopenedViews.size() > 0; ++i) {
					unopenedViews.remove(random.nextInt(unopenedViews.size())).setVisibility(View.INVISIBLE);
				}
				
				// From here the next tap on the view or any box runs closeClickListener and
				// dismisses.
				setOnClickListener(boxClickListener); 
				pendingClickListener = closeClickListener;
			}
		}, 600);
	}
	
	/**
	 * Hides the view first, then notifies the dismiss listener if one was set.
	 */
	private void hide() {
		setVisibility(GONE);
		if (listener != null) {
			listener.onDismiss();
		}
	}
}
