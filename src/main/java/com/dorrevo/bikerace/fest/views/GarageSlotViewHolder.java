/*
 * Shows one GarageSlotModel in a recycled grid cell. The constructor looks up every child view
 * once. bind then switches on the slot state and runs one bind or show method, which sets the
 * background, toggles the part/bike, empty/add and catalog containers, and fills the image, name,
 * stars and checkbox. Because a holder is reused for other slots, each path sets the visibility of
 * the views it relies on. bind also restores full text alpha first, which a dimmed slot lowers,
 * and installs a fresh click wrapper on every call.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.fest.FestBikePart;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestRank;
import com.dorrevo.bikerace.fest.FestRank.FestDefinition;
import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.bikerace.fest.garage.GarageScreen;
import com.xinggang.motofree.R;

public class GarageSlotViewHolder extends RecyclerView.ViewHolder {
    /**
     * Index i here matches starViews[i]; updateStars makes star i visible only when the total
     * exceeds i.
     */
    private int[] starIds = { R.id.Fest_Garage_Slot_Star_1, R.id.Fest_Garage_Slot_Star_2, R.id.Fest_Garage_Slot_Star_3, R.id.Fest_Garage_Slot_Star_4, R.id.Fest_Garage_Slot_Star_5 };
    private View container;
    private ImageView background;
    private TextView label;
    private ImageView image;
    private TextView imageText;
    private View emptyAddContainer;
    private View partBikeContainer;
    private View addContainer;
    private View emptyText;
    private View header;
    private ImageView[] starViews;
    private CheckBox checkBox;
    private View catalogContainer;
    /**
     * Alpha on the 0 to 255 scale, used for both the image and the name text of a dimmed slot and
     * for its stars.
     */
    private final int dimAlpha = 130;

    public GarageSlotViewHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.Fest_Garage_Slot_Container);
        background = (ImageView) itemView.findViewById(R.id.Fest_Garage_Slot_Background);
        label = (TextView) itemView.findViewById(R.id.Fest_Garage_Slot_Label);
        image = (ImageView) itemView.findViewById(R.id.Fest_Garage_Slot_Image);
        imageText = (TextView) itemView.findViewById(R.id.Fest_Garage_Slot_Image_Text);
        emptyAddContainer = itemView.findViewById(R.id.Fest_Garage_Slot_Empty_Add_Container);
        partBikeContainer = itemView.findViewById(R.id.Fest_Garage_Slot_Part_Bike_Container);
        addContainer = itemView.findViewById(R.id.Fest_Garage_Slot_Add_Container);
        emptyText = itemView.findViewById(R.id.Fest_GarageSlot_Empty_Text);
        header = itemView.findViewById(R.id.Fest_Garage_Slot_Header);
        catalogContainer = itemView.findViewById(R.id.Fest_Garage_Slot_Catalog_Container);
        checkBox = (CheckBox) itemView.findViewById(R.id.Fest_Garage_Check_Image);
        starViews = new ImageView[starIds.length];
        for (int i = 0; i < starIds.length; i++) {
            starViews[i] = (ImageView) itemView.findViewById(starIds[i]);
        }
    }

    public void bind(Context context, final GarageScreen.GarageMode mode, final GarageSlotModel model) {
        // A previous dimmed bind on this reused holder may have left the name at dimAlpha, so full
        // opacity is restored before any path runs.
        imageText.setTextColor(imageText.getTextColors().withAlpha(255));
        switch (model.getState()) {
            case FULL:
                // In CATALOG mode a FULL slot shows a BikeType with an empty label, always
                // available, no checkbox, and showDetails used as the dimmed flag.
                if (mode == GarageScreen.GarageMode.CATALOG) {
                    bindPartFull(model.getBikePart(), "", true, model.isShowDetails(), false, false);
                } else {
                    // Outside catalog mode, showDetails is passed as the availability flag,
                    // highlighted as checkbox visibility, and selected as its checked state.
                    bindBike(context, model.getBike(), model.isShowDetails(), model.isHighlighted(), model.isSelected());
                }
                break;
            case INCOMPLETE:
                bindIncomplete(model.getPart(), model.isShowDetails(), model.isHighlighted(), model.isSelected());
                break;
            case ADD_SLOT:
                showAddSlot();
                break;
            case EMPTY:
                showEmpty();
                break;
            case CATALOG:
                showCatalog();
                break;
            case CHEST:
                bindChest(model.getChestLevel(), model.isOpen(), model.getStars(), model.isShowDetails());
                break;
        }

        // A new wrapper replaces whatever listener the recycled container had, so a slot whose
        // model has no listener ignores taps instead of running an older slot's handler.
        final View.OnClickListener clickListener = model.getClickListener();
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) clickListener.onClick(v);
            }
        });
    }

    /**
     * When the level equals the definition's level count, the label shows max level, using the 5-star
     * wording when category is 5 or more. Otherwise it shows the point count. The text is padded
     * with spaces on both sides.
     */
    private void bindBike(Context context, FestRank bike, boolean available, boolean checkboxVisible, boolean checkboxChecked) {
        String labelText;
        if (bike.getLevel() == bike.getDefinition().getLevelCount()) {
            if (bike.getCategory() >= 5) {
                labelText = " " + context.getResources().getString(R.string.Fest_Bike_Mode_Title_MaxLevel_5STars) + " ";
            }
            else {
                labelText = " " + context.getResources().getString(R.string.Fest_Bike_Mode_Title_MaxLevel) + " ";
            }
        } else {
            labelText = " " + context.getResources().getString(R.string.Fest_Bike_Mode_Title, bike.getLevel()) + " ";
        }
        bindPart(bike.getBike(), labelText, available, checkboxVisible, checkboxChecked);
    }

    /**
     * Non-dimmed shortcut used by bindBike.
     */
    private void bindPart(BikeType part, String labelText, boolean available, boolean checkboxVisible, boolean checkboxChecked) {
        bindPartFull(part, labelText, available, false, checkboxVisible, checkboxChecked);
    }

    /**
     * The dim step comes after setImageResource and applyAvailability, so it acts on the freshly
     * loaded icon. The background tint is set separately by applyAvailability.
     */
    private void bindPartFull(BikeType part, String labelText, boolean available, boolean dimmed, boolean checkboxVisible, boolean checkboxChecked) {
        background.setImageResource(R.drawable.fest_slot_full);
        partBikeContainer.setVisibility(View.VISIBLE);
        emptyAddContainer.setVisibility(View.GONE);
        header.setVisibility(View.VISIBLE);
        label.setVisibility(View.VISIBLE);
        label.setText(labelText);
        catalogContainer.setVisibility(View.GONE);
        image.setImageResource(FestResources.getFestItemIcon(part));
        // Unlike bindIncomplete, this path uses the definition without a null check, so the
        // catalog must know the part.
        FestDefinition definition = FestManager.getInstance().getCatalog().getBikeInfo(part);
        imageText.setText(" " + definition.getName() + " ");
        bindStatsDimmed(definition, dimmed);
        applyAvailability(available);
        if (dimmed) {
            imageText.setTextColor(imageText.getTextColors().withAlpha(dimAlpha));
            // mutate gives this view its own drawable state, so lowering alpha does not spread to
            // other views that load the same icon resource.
            image.getDrawable().mutate().setAlpha(dimAlpha);
        }
        updateCheckBox(checkboxVisible, checkboxChecked);
    }

    /**
     * Shows a FestBikePart with the rider part icon. The label is INVISIBLE rather than GONE, so
     * the header keeps its height. When the catalog has no definition, the name text and stars
     * keep whatever the reused holder showed before.
     */
    private void bindIncomplete(FestBikePart part, boolean available, boolean checkboxVisible, boolean checkboxChecked) {
        background.setImageResource(R.drawable.fest_slot_full);
        partBikeContainer.setVisibility(View.VISIBLE);
        emptyAddContainer.setVisibility(View.GONE);
        header.setVisibility(View.VISIBLE);
        label.setVisibility(View.INVISIBLE);
        catalogContainer.setVisibility(View.GONE);
        image.setImageResource(FestResources.getRiderPartIcon(part.getBike(), part.getDefinition()));
        FestDefinition definition = FestManager.getInstance().getCatalog().getBikeInfo(part.getBike());
        if (definition != null) {
            imageText.setText(" " + definition.getName() + " ");
            bindStats(definition);
        }
        applyAvailability(available);
        updateCheckBox(checkboxVisible, checkboxChecked);
    }

    /**
     * The model's showDetails arrives here as available. The checkbox is always hidden for chests.
     */
    private void bindChest(int chestLevel, boolean chestOpen, int chestStars, boolean available) {
        background.setImageResource(R.drawable.fest_slot_full);
        partBikeContainer.setVisibility(View.VISIBLE);
        emptyAddContainer.setVisibility(View.GONE);
        header.setVisibility(View.VISIBLE);
        label.setVisibility(View.INVISIBLE);
        catalogContainer.setVisibility(View.GONE);
        // The resource depends on both the level and the open flag.
        int iconResource = OpenBoxAnimationView.getOpenAnimationRes(chestLevel, chestOpen);
        image.setImageResource(iconResource);
        // Show the chest's first frame only
        ((AnimationDrawable)image.getDrawable()).stop();
        imageText.setText(" CHEST ");
        // The usedStars value of -1 sets only how many stars are visible, chestStars of them, and
        // leaves their images as they were.
        updateStars(chestStars, -1, false);
        applyAvailability(available);
        updateCheckBox(false, false);
    }

    /**
     * Differs from showAddSlot only in showing emptyText and hiding addContainer.
     */
    private void showEmpty() {
        background.setImageResource(R.drawable.fest_slot_empty);
        partBikeContainer.setVisibility(View.GONE);
        emptyAddContainer.setVisibility(View.VISIBLE);
        addContainer.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        catalogContainer.setVisibility(View.GONE);
    }

    private void showAddSlot() {
        background.setImageResource(R.drawable.fest_slot_empty);
        partBikeContainer.setVisibility(View.GONE);
        emptyAddContainer.setVisibility(View.VISIBLE);
        addContainer.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        catalogContainer.setVisibility(View.GONE);
    }

    /**
     * addContainer is left alone because its parent emptyAddContainer is hidden here.
     */
    private void showCatalog() {
        background.setImageResource(R.drawable.fest_slot_empty);
        partBikeContainer.setVisibility(View.GONE);
        emptyAddContainer.setVisibility(View.GONE);
        catalogContainer.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
    }

    /**
     * Set on every bind, because the holder may carry the tint from an earlier unavailable slot;
     * null removes it.
     */
    private void applyAvailability(boolean available) {
        if (available) {
            background.setColorFilter(null);
        }
        else {
            // MULTIPLY scales each background channel by the tint, darkening the slot toward that
            // colour.
            background.setColorFilter(Color.parseColor("#FF7070"), PorterDuff.Mode.MULTIPLY);
        }
    }

    private void bindStats(FestDefinition definition) {
        bindStatsDimmed(definition, false);
    }

    /**
     * The visible star count comes from the category and the star image from the rarity. For
     * example, category 4 and rarity 2 shows four stars with the icon for 2, and the fifth stays
     * invisible.
     */
    private void bindStatsDimmed(FestDefinition definition, boolean dimmed) {
        int totalStars = definition.getCategory();
        int usedStars = definition.getRarity();
        updateStars(totalStars, usedStars, dimmed);
    }

    // A negative usedStars keeps the current star images
    private void updateStars(int totalStars, int usedStars, boolean dimmed) {
        // With totalStars 3, stars 0 to 2 are visible and 3 to 4 are invisible. A value of 5 or
        // more shows all five, and 0 or less hides every star. All five star images still get the
        // same icon and dimming.
        for (int i = 0; i < starViews.length; i++) {
            starViews[i].setVisibility(totalStars > i ? View.VISIBLE : View.INVISIBLE);
            if (usedStars >= 0) {
                starViews[i].setImageResource(FestResources.getStarIcon(usedStars));
            }
            if (dimmed) {
                starViews[i].getDrawable().mutate().setAlpha(dimAlpha);
            }
        }
    }

    /**
     * GONE removes the checkbox from layout so it takes no space in slots without selection.
     */
    private void updateCheckBox(boolean checkboxVisible, boolean checkboxChecked) {
        if (checkboxVisible) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(checkboxChecked);
        } else {
            checkBox.setVisibility(View.GONE);
        }
    }

}
