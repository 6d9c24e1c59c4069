/*
 * Offers a ruby purchase. It shows how many rubies are missing and the offered amount, with an
 * image chosen by the offer's size, plus buy and cancel buttons. Buy runs the caller's action, if
 * there is one, and then dismisses; cancel only dismisses.
 */
package com.dorrevo.bikerace.fest.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.xinggang.motofree.R;

public class RubyOfferDialog extends BaseDialog {

    private View.OnClickListener cancelListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private View.OnClickListener buyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The action runs before dismiss, the reverse of the order used by the chest and
            // fix-issues dialogs.
            if(buyAction != null){
                buyAction.onClick(v);
            }
            dismiss();
        }
    };

    /**
     * May be null, in which case buy only dismisses.
     */
    private View.OnClickListener buyAction;

    public RubyOfferDialog(Context context, int missingRubies, int rubyOffer, View.OnClickListener manageBuy) {
        super(context, R.style.CustomDialogTheme);
        buyAction = manageBuy;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fest_ruby_offer_dialog, null);

        View cancelButton = view.findViewById(R.id.Fest_Ruby_Offer_Cancel_Button);
        cancelButton.setOnClickListener(cancelListener);

        View buyButton = view.findViewById(R.id.Fest_Ruby_Offer_Buy_Button);
        buyButton.setOnClickListener(buyListener);

        TextView missingRubiesTxt = (TextView) view.findViewById(R.id.Fest_Ruby_Offer_Missing_Rubies);
        // Exactly 1 selects the singular string, which has no number. Any other value, including
        // 0, uses the plural string formatted with the count.
        if (missingRubies == 1){
            missingRubiesTxt.setText(getContext().getString(R.string.Fest_Ruby_Offer_Subtitle_singular));
        } else {
            missingRubiesTxt.setText(getContext().getString(R.string.Fest_Ruby_Offer_Subtitle_plural, missingRubies));
        }

        TextView rubyOfferTxt = (TextView) view.findViewById(R.id.Fest_Ruby_Offer_Offered_Rubies);
        // Converts the number to text with a trailing space appended.
        rubyOfferTxt.setText(rubyOffer + " ");

        ImageView rubyOfferImage = (ImageView) view.findViewById(R.id.Fest_Ruby_Offer_Image);
        // Offers of 12 or fewer use ruby0 and larger ones use ruby1; for example, 12 gives ruby0
        // and 13 gives ruby1.
        if (rubyOffer <= 12){
            rubyOfferImage.setImageResource(R.drawable.fest_shop_ruby0);
        } else {
            rubyOfferImage.setImageResource(R.drawable.fest_shop_ruby1);
        }

        FontHelper.applyFonts(getContext(), view);
        setContentView(view);
    }
}
