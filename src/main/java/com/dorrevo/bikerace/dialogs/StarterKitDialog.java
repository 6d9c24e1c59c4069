/*
 * Shows a bundle offer of bikes, each with an image, name, description and price, plus a total and
 * a final price. It reports the impression, buy and close events to AnalyticsTracker under a key
 * the caller gives. The constructor stores every view in a field. fillContent then copies the
 * caller's arrays into those views and binds the buttons, after which fonts are applied and the
 * view becomes the content. Index 0, 1 and 2 of every array mean the left, center and right
 * containers.
 */
package com.dorrevo.bikerace.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.Bike.BikeType;
import com.xinggang.motofree.R;

/**
 * Needed because fillContent calls toUpperCase() without a Locale, so bike names are uppercased
 * with the device's default locale.
 */
@SuppressLint("DefaultLocale")
public class StarterKitDialog extends BaseDialog {
	/**
	 * Kept so fillContent can resolve localized bike names through BikeType.getName.
	 */
	private Context context;
	
	private TextView title;
	
	/**
	 * Sized from bikeTypes.length but filled at the fixed indices 0 to 2, so bikeTypes must hold
	 * exactly three entries to match the layout's three slots.
	 */
	private ImageView[] bikeImages;
	private TextView[] bikeDescriptions;
	private TextView[] bikeNames;
	private TextView[] bikePrices;
	
	private TextView totalPrice;
	private TextView finalPrice;
	
	private View buyButton;
	private View cancelButton;
	
	public StarterKitDialog(Context context, String title, final String trackingKey, BikeType[] bikeTypes, String[] bikeDescriptions, String[] bikePrices, String totalPrice, String finalPrice, final View.OnClickListener buyListener) {
		super(context, R.style.CustomDialogTheme);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.context = context;
		
		View view = inflater.inflate(R.layout.starter_kit_dialog, null);
		
		this.title = (TextView) view.findViewById(R.id.StarterKit_Dialog_Title);
		
		// With fewer than three bike types, the store at index 2 throws
		// ArrayIndexOutOfBoundsException.
		this.bikeImages = new ImageView[bikeTypes.length];
		this.bikeImages[0] = (ImageView) view.findViewById(R.id.StarterKit_Dialog_LeftBikeContainer_BikeImage);
		this.bikeImages[1] = (ImageView) view.findViewById(R.id.StarterKit_Dialog_CenterBikeContainer_BikeImage);
		this.bikeImages[2] = (ImageView) view.findViewById(R.id.StarterKit_Dialog_RightBikeContainer_BikeImage);
		
		this.bikeDescriptions = new TextView[bikeTypes.length];
		this.bikeDescriptions[0] = (TextView) view.findViewById(R.id.StarterKit_Dialog_LeftBikeContainer_BikeDescription);
		this.bikeDescriptions[1] = (TextView) view.findViewById(R.id.StarterKit_Dialog_CenterBikeContainer_BikeDescription);
		this.bikeDescriptions[2] = (TextView) view.findViewById(R.id.StarterKit_Dialog_RightBikeContainer_BikeDescription);
		
		this.bikeNames = new TextView[bikeTypes.length];
		this.bikeNames[0] = (TextView) view.findViewById(R.id.StarterKit_Dialog_LeftBikeContainer_BikeName);
		this.bikeNames[1] = (TextView) view.findViewById(R.id.StarterKit_Dialog_CenterBikeContainer_BikeName);
		this.bikeNames[2] = (TextView) view.findViewById(R.id.StarterKit_Dialog_RightBikeContainer_BikeName);
		
		this.bikePrices = new TextView[bikeTypes.length];
		this.bikePrices[0] = (TextView) view.findViewById(R.id.StarterKit_Dialog_LeftBikeContainer_BikePrice);
		this.bikePrices[1] = (TextView) view.findViewById(R.id.StarterKit_Dialog_CenterBikeContainer_BikePrice);
		this.bikePrices[2] = (TextView) view.findViewById(R.id.StarterKit_Dialog_RightBikeContainer_BikePrice);
		
		this.totalPrice = (TextView) view.findViewById(R.id.StarterKit_Dialog_TotalPrice);
		this.finalPrice = (TextView) view.findViewById(R.id.StarterKit_Dialog_FinalPrice);
		
		this.buyButton = view.findViewById(R.id.StarterKit_Dialog_BuyButton);
		this.cancelButton = view.findViewById(R.id.StarterKit_Dialog_CancelButton);
		
		// fillContent touches only views already held in fields, so it can run before
		// setContentView.
		fillContent(title, trackingKey, bikeTypes, bikeDescriptions, bikePrices, totalPrice, finalPrice, buyListener);
		
		FontHelper.applyFontsPadded(getContext(), view);
		
		setContentView(view);
	}

	/**
	 * The loop reads bikeDescriptions and bikePrices at the same index as bikeTypes, so both
	 * arrays must be at least as long as bikeTypes.
	 */
	private void fillContent(String title, final String trackingKey, BikeType[] bikeTypes, String[] bikeDescriptions, String[] bikePrices, String totalPrice, String finalPrice, final View.OnClickListener buyListener) {
		this.title.setText(title);
		
		for (int i = 0; i < bikeTypes.length; ++i) {
			BikeType type = bikeTypes[i];
			
			this.bikeImages[i].setImageResource(type.getDrawableRes());
			this.bikeDescriptions[i].setText(bikeDescriptions[i]);
			
			this.bikeNames[i].setText(type.getName(this.context).toUpperCase());
			
			this.bikePrices[i].setText(bikePrices[i]);
		}
		
		this.totalPrice.setText(totalPrice);
		this.finalPrice.setText(finalPrice);
		
		this.buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses first, then calls buyListener with null instead of the clicked view.
				// The click is tracked even when no listener was given.
				dismiss();
				if (buyListener != null) {
					buyListener.onClick(null);
				}
				AnalyticsTracker.getInstance().trackUnlockOfferClicked(trackingKey);
			}
		});
		// Closing is tracked separately from buying, under the same tracking key.
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				AnalyticsTracker.getInstance().trackUnlockOfferClosed(trackingKey);
			}
		});
		// The impression is logged on every show, so showing the same dialog instance twice counts
		// as two impressions.
		this.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				AnalyticsTracker.getInstance().trackUnlockOfferImpression(trackingKey);
			}
		});
	}
}
