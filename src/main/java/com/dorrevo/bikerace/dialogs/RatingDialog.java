/*
 * Shows a rating prompt with caller-supplied title, subtitle, content and two button labels; each
 * button closes the dialog and then runs its ActionListener. A remote config flag decides whether
 * the star graphic on the right button is shown; when it is off, the right button's text is
 * recentred. The left action is also kept in a field so the back key runs it too.
 */
package com.dorrevo.bikerace.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.dialogs.GenericDialog.ActionListener;
import com.xinggang.motofree.R;

public class RatingDialog extends BaseDialog {
    /**
     * Holds the same listener as leftButtonAction. onBackPressed checks it for null, but the left
     * button's handler calls it directly.
     */
    private ActionListener noThanksListener;
	
	public RatingDialog(Context context,
			String title,
			String subTitle,
			String content,
			String leftButtonText,
			String rightButtonText,
			ActionListener leftButtonAction,
			ActionListener rightButtonAction) {
		
		super(context, R.style.CustomDialogTheme);

        this.noThanksListener = leftButtonAction;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		final View layout = inflater.inflate(R.layout.rating_dialog, null);
		
		View leftButton = layout.findViewById(R.id.Rating_Dialog_NoThanks_Button);
		View rightButton = layout.findViewById(R.id.Rating_Dialog_RateIt_Button);
		TextView titleTextView = (TextView)layout.findViewById(R.id.Rating_Dialog_Title);
		TextView subtitleTextView = (TextView)layout.findViewById(R.id.Rating_Dialog_SubTitle);
		TextView contentTextView = (TextView)layout.findViewById(R.id.Rating_Dialog_Content);
		TextView leftButtonTextView = (TextView)layout.findViewById(R.id.Rating_Dialog_NoThanks_Button_Text);
		TextView rightButtonTextView = (TextView)layout.findViewById(R.id.Rating_Dialog_RateIt_Button_Text);
		View ratingStars = layout.findViewById(R.id.Rating_Dialog_RateIt_Button_Stars);
		
		titleTextView.setText(title);
		subtitleTextView.setText(subTitle);
		contentTextView.setText(content);
		leftButtonTextView.setText(leftButtonText);
		rightButtonTextView.setText(rightButtonText);
		if(AppRemoteConfig.getInstance().isRatingStarsEnabled()) {
			ratingStars.setVisibility(View.VISIBLE);			
		} else {
			ratingStars.setVisibility(View.GONE);
			// Without the stars, center the button text
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)rightButtonTextView.getLayoutParams();
			// Edits the button text's existing LayoutParams in place. ALIGN_PARENT_TOP is removed
			// first so that only CENTER_IN_PARENT positions the text.
			params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		}
		FontHelper.applyFontsPadded(getContext(), layout);
		
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RatingDialog.this.dismiss();
				// Dismisses before the action runs, so the action sees the dialog already closing.
				leftButtonAction.onAction();
			}
		});
		
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RatingDialog.this.dismiss();
				rightButtonAction.onAction();
			}
		});
		
		setContentView(layout);
	}

    @Override
    public void onBackPressed() {
        // Runs the "no thanks" action before super.onBackPressed, which then cancels the dialog if
        // it is cancelable.
        if(noThanksListener != null) {
            noThanksListener.onAction();
        }
        super.onBackPressed();
    }
}
