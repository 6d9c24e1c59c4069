/*
 * A numeric badge that inflates its layout, hides itself whenever its number text is empty or
 * zero, and sizes the number square by digit count; setNumber writes the text and reruns that
 * check.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xinggang.motofree.R;

public class NotificationBadge extends RelativeLayout {
	private TextView numberText;

	public NotificationBadge(final Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.notification_badge, this);

		this.numberText = (TextView) this.findViewById(R.id.Notification_Badge_Number);

		this.updateVisibility();

	}

	private void updateVisibility() {
		int numberLength = this.numberText.getText().length();
		// Text that is not a base-ten integer makes parseInt throw; setNumber only writes
		// Integer.toString output, which always parses.
		int number = numberLength == 0 ? 0 : Integer.parseInt(this.numberText.getText().toString());
		int numberColumnId;
		if (numberLength == 0 || number == 0) {
			this.setVisibility(View.GONE);
		} else {
			this.setVisibility(View.VISIBLE);
		}

		// Length counts characters, so setNumber(12) gives Size2 and setNumber(-5) also gives
		// Size2; one digit, empty text and four or more characters fall to Size1.
		switch (numberLength) {
		case 2:
			numberColumnId = R.dimen.Notification_Badge_Size2;
			break;
		case 3:
			numberColumnId = R.dimen.Notification_Badge_Size3;
			break;
		default:
			numberColumnId = R.dimen.Notification_Badge_Size1;

		}

		this.numberText.getLayoutParams().width = (int) this.getContext().getResources()
				.getDimension(numberColumnId);
		this.numberText.getLayoutParams().height = (int) this.getContext().getResources()
				.getDimension(numberColumnId);
		this.numberText.requestLayout();
	}

	public void setNumber(int number) {
		this.numberText.setText(Integer.toString(number));
		this.updateVisibility();
	}
}
