/*
 * Shows one selectable row in a member list, with a member's name, avatar and a checkbox, and
 * keeps its own selected flag and list index. A checkbox tap copies the checkbox state into the
 * flag, restyles the row through refresh, and reports the new state with the index to the
 * SelectionListener. setSelected and updateSelection change the flag from code, and only
 * updateSelection can notify. setFriend does not redraw, so refresh must follow it for a new name
 * to appear.
 */
package com.dorrevo.bikerace.multiplayer.rooms.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xinggang.motofree.R;

public class FriendItemView extends RelativeLayout {
    private OnClickListener clickListener;
    private SelectionListener listener;

    private CheckBox checkBox;
    private ImageView pictureMask;
    private TextView nameText;
    private ImageView picture;
    private View itemContainer;
    /**
     * Index reported with every selection callback; setIndex must keep it in step when the row is
     * rebound to another item.
     */
    private int index;
    MRManageMembersActivity.MemberItem friend;
    private boolean selected;

    private Drawable defaultPicture;

    public FriendItemView(Context context, MRManageMembersActivity.MemberItem friend, boolean selected, final int index, final SelectionListener listener) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.multiplayer_room_friends_item_view, this);

        nameText = (TextView) this.findViewById(R.id.MR_Friend_Name);
        itemContainer = this.findViewById(R.id.MR_Invite_Friend_ItemView_Containner);
        checkBox = (CheckBox)this.findViewById(R.id.MR_Invite_Friend_ItemView_Checkbox);
        pictureMask = (ImageView)this.findViewById(R.id.MR_Invite_Friend_ItemView_Picture_Mask);
        picture = (ImageView)this.findViewById(R.id.MR_Invite_Friend_ItemView_Picture);

        // Captures the avatar drawable from the inflated layout so that setAvatarImage(null) can
        // put it back.
        if (defaultPicture == null) {
            defaultPicture = this.picture.getDrawable();
        }

        this.listener = listener;
        this.index = index;
        clickListener = new OnClickListener() {
            public void onClick(View v) {
                // Reads the checkbox after the tap has already toggled it, so the flag matches
                // what the user now sees.
                FriendItemView.this.selected = checkBox.isChecked();
                FriendItemView.this.refresh();
                // Uses the constructor's listener directly, so a checkbox tap needs that listener
                // to be non-null.
                listener.onSelectionChanged(FriendItemView.this.selected, FriendItemView.this.index);
            }
        };

        checkBox.setOnClickListener(clickListener);
        this.friend = friend;
        // The initial state is set after the click handler is wired, and refresh draws it without
        // firing any callback.
        this.selected = selected;
        refresh();
    }

    public void setFriend(MRManageMembersActivity.MemberItem friend) {
        this.friend = friend;
    }

    @Override
    public void setSelected(boolean selected) {
        // Routes View.setSelected into this row's own flag without notifying. The framework's
        // selected state is left untouched because super is not called.
        updateSelection(selected, false);
    }

    public void updateSelection(boolean selected, boolean notify) {
        this.selected = selected;
        refresh();
        if (notify && listener != null)
            listener.onSelectionChanged(this.selected, this.index);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Redraws from friend and selected, so friend must be non-null. setChecked does not trigger
     * the click listener, so a refresh cannot loop back into a selection callback.
     */
    public void refresh() {

        this.nameText.setText(friend.name);

        checkBox.setChecked(selected);
        if (this.selected) {
            this.itemContainer.setBackgroundResource(R.drawable.mr_list_selected_bg);
            this.pictureMask.setBackgroundResource(R.drawable.list_picture_mask_selected_bg);
        }
        else {
            this.itemContainer.setBackgroundResource(R.drawable.mr_list_bg);
            this.pictureMask.setBackgroundResource(R.drawable.list_picture_mask_bg);
        }
    }

    public void setAvatarImage(Bitmap bitmap) {
        if (bitmap == null) {
            this.picture.setImageDrawable(defaultPicture);
        }
        else {
            this.picture.setImageBitmap(bitmap);
        }
    }

    public interface SelectionListener {
        public void onSelectionChanged(boolean isSelected, int index);
    }
}
