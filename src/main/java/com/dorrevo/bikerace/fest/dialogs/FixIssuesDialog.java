/*
 * Shows up to five garage slots, each with its issue, and picks one of two layouts. If every shown
 * slot's issue is BIKE_IN_USE, it shows a bike-in-tournament message with two buttons; otherwise
 * it shows a fix-issues message with a single OK button. FixIssuesBuilder collects the slots into
 * fixed five-element arrays and passes them, with the count, to the private constructor. Each slot
 * listener is wrapped so that the dialog dismisses before the caller's listener runs.
 */
package com.dorrevo.bikerace.fest.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.dorrevo.bikerace.fest.FestRank;
import com.dorrevo.bikerace.fest.views.GarageEvolutionSlotView;
import com.dorrevo.bikerace.fest.views.GarageEvolutionSlotView.SlotIssue;
import com.dorrevo.bikerace.fest.views.GenericButtonView;
import com.xinggang.motofree.R;

public class FixIssuesDialog extends BaseDialog {
    View view;

    /**
     * Only dismisses. It is used by the close control, the OK button and the first bike-in-use
     * button, and as the first step of every wrapped slot listener.
     */
    private android.view.View.OnClickListener cancelListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Keeps parallel arrays indexed by count; index i in each array describes the same slot.
     */
    public static class FixIssuesBuilder {
        private Context context;
        private BikeType[] slotInfos = new BikeType[5];
        private FestRank[] bikes = new FestRank[5];
        private SlotIssue[] slotStates = new SlotIssue[5];
        private View.OnClickListener[] listeners = new View.OnClickListener[5];
        int count = 0;
        private android.view.View.OnClickListener closeListener;

        public FixIssuesBuilder(Context context) {
            this.context = context;
        }

        /**
         * Writes at index count and then increments it, so slots appear in the order added. A
         * sixth call throws ArrayIndexOutOfBoundsException because each array has five elements.
         */
        public FixIssuesBuilder addSlot(BikeType slotInfo, FestRank bike, SlotIssue state, View.OnClickListener listener) {
            slotInfos[count] = slotInfo;
            bikes[count] = bike;
            listeners[count] = listener;
            slotStates[count] = state;
            count++;
            return this;
        }

        public FixIssuesBuilder setCloseListener(View.OnClickListener closeListener) {
            this.closeListener = closeListener;
            return this;
        }

        /**
         * closeListener stays null unless setCloseListener was called. The dialog uses it only for
         * the second bike-in-use button.
         */
        public FixIssuesDialog build() {
            return new FixIssuesDialog(context, count, slotInfos, bikes, slotStates, listeners, closeListener);
        }
    }

    private FixIssuesDialog(Context context, int count, BikeType[] slotInfos, FestRank[] bikes, SlotIssue[] slotStates, final View.OnClickListener[] listeners, android.view.View.OnClickListener newCloseListener) {
        super(context, R.style.CustomDialogTheme);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.fest_fix_issues_dialog, null);
        Resources resources = context.getResources();

        View cancelButton = view.findViewById(R.id.Fest_Ruby_Offer_Cancel_Button);
        cancelButton.setOnClickListener(cancelListener);

        TextView title = (TextView) view.findViewById(R.id.fest_fix_issues_dialog_title);
        TextView desc = (TextView) view.findViewById(R.id.fest_fix_issues_dialog_desc);

        GarageEvolutionSlotView moto1 = (GarageEvolutionSlotView) view.findViewById(R.id.fest_fix_issues_dialog_moto_1);
        GarageEvolutionSlotView moto2 = (GarageEvolutionSlotView) view.findViewById(R.id.fest_fix_issues_dialog_moto_2);
        GarageEvolutionSlotView moto3 = (GarageEvolutionSlotView) view.findViewById(R.id.fest_fix_issues_dialog_moto_3);
        GarageEvolutionSlotView moto4 = (GarageEvolutionSlotView) view.findViewById(R.id.fest_fix_issues_dialog_moto_4);
        GarageEvolutionSlotView moto5 = (GarageEvolutionSlotView) view.findViewById(R.id.fest_fix_issues_dialog_moto_5);
        GarageEvolutionSlotView[] slots = {moto1, moto2, moto3, moto4, moto5};
        // Starts true and is cleared by any shown slot with a different issue. With count 0 it
        // stays true, so the bike-in-use layout is chosen.
        boolean allBikeInUse = true;
        for (int i = 0; i < 5; i++) {
            // Slot views missing from the layout are skipped, and those at index count or above
            // are hidden. For example, count 2 shows moto1 and moto2 and hides moto3 to moto5.
            if (slots[i] != null) {
                if (i < count) {
                    slots[i].setSlot(slotInfos[i], bikes[i], slotStates[i], true, wrapListener(listeners[i]));
                    slots[i].startMessageAnimation();
                    if (slotStates[i] != SlotIssue.BIKE_IN_USE) {
                        allBikeInUse = false;
                    }
                } else {
                    slots[i].setVisibility(View.GONE);
                }
            }
        }

        // Hides the generic text and OK button and fills the dedicated bike-in-use title and its
        // two buttons.
        if (allBikeInUse) {
            TextView bikeInUseTitle = (TextView) view.findViewById(R.id.fest_fix_issues_dialog_bikeinuse_text);
            title.setText(resources.getString(R.string.Fest_Bike_In_Tournament_Title));
            View text = view.findViewById(R.id.fest_fix_issues_dialog_text);
            text.setVisibility(View.GONE);
            View button = view.findViewById(R.id.fest_fix_issues_dialog_button);
            button.setVisibility(View.GONE);

            // Plural strings are used for two or more slots; singular strings for one slot and
            // also for zero.
            if (count > 1){
                bikeInUseTitle.setText(resources.getString(R.string.Fest_Bike_In_Tournament_Extra_Text_Plural));
                desc.setText(resources.getString(R.string.Fest_Bike_In_Tournament_Description_Plural));
            } else {
                bikeInUseTitle.setText(resources.getString(R.string.Fest_Bike_In_Tournament_Extra_Text));
                desc.setText(resources.getString(R.string.Fest_Bike_In_Tournament_Description));
            }

            GenericButtonView bikeInUseButton1 = (GenericButtonView) view.findViewById(R.id.fest_fix_issues_dialog_bikeinuse_button1);
            bikeInUseButton1.showSimpleButton(this, resources.getString(R.string.Fest_Bike_In_Tournament_Button1), cancelListener);

            GenericButtonView bikeInUseButton2 = (GenericButtonView) view.findViewById(R.id.fest_fix_issues_dialog_bikeinuse_button2);
            // This button uses the builder's close listener rather than cancelListener.
            bikeInUseButton2.showSimpleButton(this, resources.getString(R.string.Fest_Bike_In_Tournament_Button2), newCloseListener);

        } else {
            // Mixed-issue layout: hides the bike-in-use title and button container and shows one
            // OK button that only dismisses.
            title.setText(resources.getString(R.string.Fest_Bike_Fix_Issues_Title));
            desc.setText(resources.getString(R.string.Fest_Bike_Fix_Issues_Description));

            View bikeInUseTitle = view.findViewById(R.id.fest_fix_issues_dialog_bikeinuse_text);
            bikeInUseTitle.setVisibility(View.GONE);
            View bikeInUseButtons = view.findViewById(R.id.fest_fix_issues_dialog_bikeinuse_buttons_container);
            bikeInUseButtons.setVisibility(View.GONE);
            GenericButtonView button = (GenericButtonView) view.findViewById(R.id.fest_fix_issues_dialog_button);
            button.showSimpleButton(this, resources.getString(R.string.General_OK), cancelListener);
        }
        // Fonts are applied after every text is set and before the view becomes the content.
        FontHelper.applyFontsPadded(getContext(), view);
        setContentView(view);
    }

    /**
     * Dismisses first and then forwards the same clicked view to l.
     */
    private android.view.View.OnClickListener wrapListener(final android.view.View.OnClickListener l) {
        return new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelListener.onClick(v);
                l.onClick(v);
            }
        };
    }
}
