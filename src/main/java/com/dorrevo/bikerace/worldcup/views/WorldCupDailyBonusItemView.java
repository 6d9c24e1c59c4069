package com.dorrevo.bikerace.worldcup.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.worldcup.DailyBonusManager;
import com.dorrevo.bikerace.worldcup.WorldCupManager;
import com.xinggang.motofree.R;

/**
 * One day (1..5) of the daily bonus: its reward, and a collect button shown only on the day to
 * collect. The view's day is its place among the day views of its parent, in layout order.
 * Days before the current one, and the current one once its bonus is collected, read "Collected".
 */
public class WorldCupDailyBonusItemView extends LinearLayout {

	private TextView dayText;
	private TextView rewardText;
	private Button collectButton;
	private TextView collectedText;
	private int currentDay = 1;

	public WorldCupDailyBonusItemView(Context context) {
		super(context);
		initViews();
	}

	public WorldCupDailyBonusItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public WorldCupDailyBonusItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private void initViews() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		dayText = newText();
		rewardText = newText();
		collectedText = newText();
		collectedText.setText(R.string.WorldCupDailyBonus_Collected);
		collectButton = new Button(getContext());
		collectButton.setText(R.string.WorldCupDailyBonus_Collect);
		addView(collectButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	private TextView newText() {
		TextView text = new TextView(getContext());
		text.setTextColor(0xFF000000);
		text.setTextSize(16);
		text.setPadding(8, 0, 8, 0);
		addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return text;
	}

	public void setCollectListener(View.OnClickListener listener) {
		collectButton.setOnClickListener(listener);
	}

	/** The day to show as today (1..5). */
	public void setCurrentDay(int day) {
		this.currentDay = day;
	}

	/** This view's day, 1..5, from its place among its parent's day views. */
	public int getDay() {
		int day = 0;
		if (getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) getParent();
			for (int i = 0; i < parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);
				if (child instanceof WorldCupDailyBonusItemView) {
					day++;
					if (child == this) {
						return day;
					}
				}
			}
		}
		return 1;
	}

	public void refresh() {
		int day = getDay();
		dayText.setText(getContext().getString(R.string.WorldCupDailyBonus_Day, day));

		int coins = DailyBonusManager.getRewardCoins(day);
		int gems = DailyBonusManager.getRewardGems(day);
		String reward = coins > 0
				? getContext().getString(R.string.WorldCupShop_Coins, coins)
				: getContext().getString(R.string.WorldCupShop_Gems, gems);
		rewardText.setText(getContext().getString(R.string.WorldCupDailyBonus_Reward, reward));

		// The collect button is offered on today's day while its bonus is pending; with none left,
		// the page's current day is the one just collected.
		boolean collected = !WorldCupManager.getInstance().getDailyBonusManager().isBonusAvailable();
		collectButton.setVisibility(day == currentDay && !collected ? View.VISIBLE : View.GONE);
		collectedText.setVisibility(day < currentDay || (day == currentDay && collected) ? View.VISIBLE : View.GONE);
	}
}
