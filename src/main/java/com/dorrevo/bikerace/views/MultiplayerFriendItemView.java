/*
 * A list row for one multiplayer friend: the constructor inflates the row layout into itself,
 * caches its child views and wires the play and invite buttons to the two listeners it is given.
 * bind() then fills the row with an item id, an abbreviated name and a friend id, picks the
 * background for the row's place in a list, and shows either the play button or the invite button
 * depending on the ready flag. A button click hands the bound item id and this view to the
 * matching listener on a new background thread.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.text.NameAbbreviator;
import com.xinggang.motofree.R;

public class MultiplayerFriendItemView extends RelativeLayout {

	private ImageView backgroundImage = null;
	private ImageView avatarImage = null;
	private TextView nameText = null;
	private ImageView playButton = null;
	private ImageView inviteButton = null;
	private TextView statusText = null;
	private String multiplayerItemId;
	private String friendName;
	private String friendId;

	private FriendActionListener playListener;
	private FriendActionListener inviteListener;

	/**
	 * Shared by every instance and captured once from the first inflated row's avatar, so
	 * setAvatarImage(null) can restore the layout's placeholder after a bitmap was shown.
	 */
	private static Drawable defaultAvatar = null;

	public MultiplayerFriendItemView(Context ctx, FriendActionListener playListener, FriendActionListener inviteListener) {
		super(ctx);

		LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.multiplayer_friends_item_view, this);

		// Build references to the views
		this.backgroundImage = (ImageView) this.findViewById(R.id.MultiplayerFriendItem_Background_Image);
		this.avatarImage = (ImageView) this.findViewById(R.id.MultiplayerFriendItem_Avatar_Image);
		this.nameText = (TextView) this.findViewById(R.id.MultiplayerFriendItem_Name_Text);
		this.statusText = (TextView) this.findViewById(R.id.MultiplayerFriendItem_Status_Text);

		// Set listeners
		this.playListener = playListener;
		this.inviteListener = inviteListener;

		// Get the default avatar
		if (MultiplayerFriendItemView.defaultAvatar == null) {
			// On the first instance this runs before any setAvatarImage call, so the captured
			// drawable is the one declared in the layout.
			MultiplayerFriendItemView.defaultAvatar = this.avatarImage.getDrawable();
		}

		// -- View play button and listener
		this.playButton = (ImageView) this.findViewById(R.id.MultiplayerFriendItem_Button_Play);
		this.playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MultiplayerFriendItemView.this.playListener != null) {
					// The listener runs off the UI thread, so any view change it makes must be
					// posted back to the main thread; multiplayerItemId is read when the thread
					// runs, so it is whatever bind last set.
					new Thread() {
						public void run() {
							MultiplayerFriendItemView.this.playListener.onFriendAction(multiplayerItemId, MultiplayerFriendItemView.this);
						}
					}.start();
				}

			}
		});
		// -- View Invite button and listener
		this.inviteButton = (ImageView) this.findViewById(R.id.MultiplayerFriendItem_Button_Invite);
		this.inviteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MultiplayerFriendItemView.this.inviteListener != null) {
					new Thread() {
						public void run() {
							MultiplayerFriendItemView.this.inviteListener.onFriendAction(multiplayerItemId, MultiplayerFriendItemView.this);
						}
					}.start();
				}
			}
		});
	}

	public MultiplayerFriendItemView(Context context, AttributeSet attrs, int defStyle) {
		// Passes null listeners, so rows built through this constructor ignore both button clicks;
		// attrs and defStyle are not used.
		this(context, null, null);
	}

	public void bind(String multiplayerItemId, String friendName, String friendId, boolean ready, ItemPosition position) {
	
		this.multiplayerItemId = multiplayerItemId;
		
		// The stored name is the abbreviated form, so getFriendName returns it rather than the raw
		// input.
		this.friendName = NameAbbreviator.abbreviate(friendName);
		this.nameText.setText(this.friendName + " ");

		this.friendId = friendId;

		// Each call overwrites the background and the button state, so a row can be rebound to
		// different data.
		setPosition(position);

		if (ready) {
			showReadyState();
		} else {
			showInviteState();
		}
	}

	public String getMultiplayerItemId() {
		return this.multiplayerItemId;
	}

	public String getFriendName() {
		return this.friendName;
	}

	public String getFriendId() {
		return this.friendId;
	}

	public void setAvatarImage(Bitmap avatarImage) {
		if (avatarImage != null) {
			this.avatarImage.setImageBitmap(avatarImage);
		} else {
			// Default
			this.avatarImage.setImageDrawable(MultiplayerFriendItemView.defaultAvatar);
		}
	}

	private void showReadyState() {
		this.playButton.setVisibility(View.VISIBLE);
		this.inviteButton.setVisibility(View.GONE);
		this.statusText.setText(this.getResources().getString(R.string.MultiplayerFriendItem_Ready));
	}

	private void showInviteState() {
		this.playButton.setVisibility(View.GONE);
		this.inviteButton.setVisibility(View.VISIBLE);
		this.statusText.setText(this.getResources().getString(R.string.MultiplayerFriendItem_Ivite));
	}

	public enum ItemPosition {
		TOP, MIDDLE, BOTTOM, SINGLE
	}

	/**
	 * SINGLE reuses the TOP drawable; a null position throws NullPointerException at the switch.
	 */
	private void setPosition(ItemPosition pos) {
		switch (pos) {
		case TOP:
			this.backgroundImage.setBackgroundResource(R.drawable.multi_barra_topo);
			break;
		case MIDDLE:
			this.backgroundImage.setBackgroundResource(R.drawable.multi_barra_meio);
			break;
		case BOTTOM:
			this.backgroundImage.setBackgroundResource(R.drawable.multi_barra_final);
			break;
		case SINGLE:
			this.backgroundImage.setBackgroundResource(R.drawable.multi_barra_topo);
			break;
		}
	}

	public static interface FriendActionListener {
		public void onFriendAction(String friendId, MultiplayerFriendItemView itemView);
	}

}
