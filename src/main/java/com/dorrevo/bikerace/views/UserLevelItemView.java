/*
 * One row in a list of user levels. UserLevelData wraps either a Gift, optionally marked as gifted
 * through ofGift, or an ImageRequest. UserLevelComparator sorts gifted entries first, then entries
 * that carry a gift, then the rest. bind shows frame borders according to the row's position and
 * picks one of three layouts: the gift menu, the thumbnail with the sender's avatar and gift text,
 * or the thumbnail with a description. Bitmaps are set separately, and a null bitmap falls back to
 * the drawables of the first row ever inflated.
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

import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.gifts.Gift;
import com.dorrevo.bikerace.imagecache.ImageRequest;
import com.dorrevo.bikerace.text.NameAbbreviator;
import com.xinggang.motofree.R;

import java.util.Comparator;

public class UserLevelItemView extends RelativeLayout {
	public static class UserLevelData {
		private String name = null;
		private String description = null;
		private Gift gift = null;
		private boolean gifted = false;

		/**
		 * The description is left empty, and gifted stays false unless the entry is built through
		 * ofGift.
		 */
		public UserLevelData(Gift gift) {
			if (gift == null)
				throw new IllegalArgumentException("Gift cannot be null!");
			this.name = gift.getLevelName();
			this.description = "";
			this.gift = gift;
		}

		/**
		 * Entries built this way carry no gift, so hasGift returns false.
		 */
		public UserLevelData(ImageRequest info) {
			if (info == null)
				throw new IllegalArgumentException("Info cannot be null!");
			this.name = info.getName();
			this.description = info.getDescription();
			this.gift = null;
		}

		/**
		 * This is the only way to set gifted, and the result always has a gift as well.
		 */
		static public UserLevelData ofGift(Gift gift) {
			UserLevelData data = new UserLevelData(gift);
			data.gifted = true;
			return data;
		}

		public String getName() {
			return this.name;
		}

		public String getDescription() {
			return this.description;
		}

		public boolean hasGift() {
			return this.gift != null;
		}

		public Gift getGift() {
			return gift;
		}

		public boolean isGifted() {
			return this.gifted;
		}

		/**
		 * Any two gifted entries are equal whatever their gifts, and a gifted entry never equals
		 * one that is not gifted. If both entries carry gifts, they match by identity or by gift
		 * id. Otherwise they match by name, with two null names counted as equal. A gift entry and
		 * an ImageRequest entry with the same name are therefore equal.
		 */
		@Override
		public boolean equals(Object object) {
			boolean isEqual = false;
			if (object instanceof UserLevelData) {
				UserLevelData other = (UserLevelData) object;
				if (this.isGifted() && other.isGifted()) {
					isEqual = true;
				} else if (!this.isGifted() && !other.isGifted()) {
					if (this.hasGift() && other.hasGift()) {
						Gift thisGift = this.getGift();
						Gift otherGift = other.getGift();
						if (thisGift == otherGift) {
							isEqual = true;
						} else if (thisGift != null &&
								otherGift != null &&
								thisGift.getId().equals(otherGift.getId())) {
							isEqual = true;
						}
					} else if (this.name == null && other.name == null) {
						isEqual = true;
					} else if (this.name != null && this.name.equals(other.getName())) {
						isEqual = true;
					}
				}
			}
			return isEqual;
		}
	}

	/**
	 * A raw Comparator: each argument is cast to UserLevelData, so other types throw
	 * ClassCastException.
	 */
	public static class UserLevelComparator implements Comparator {

		@Override
		public int compare(Object object1, Object object2) {
			return compareUserLevels((UserLevelData) object1,
					(UserLevelData) object2);
		}

		/**
		 * Ranks entries as gifted first, then with a gift, then the rest, and returns 0 for
		 * entries of the same rank. For example, a gifted entry against an ImageRequest entry
		 * gives -1. With a stable sort, entries keep their input order within each rank.
		 */
		public int compareUserLevels(UserLevelData first, UserLevelData second) {
			int order = -1;
			if ((first.isGifted() && !second.isGifted())) {
				order = -1;
			} else if (!first.isGifted() && second.isGifted()) {
				order = 1;
			} else if (first.isGifted() && second.isGifted()) {
				order = 0;
			} else if (first.hasGift() && !second.hasGift()) {
				order = -1;
			}  else if (!first.hasGift() && second.hasGift()) {
				order = 1;
			} else {
				order = 0;
			}
			return order;
		}
	}

	/**
	 * FIRST, LAST and SINGLE decide which frame borders are drawn.
	 */
	public enum ItemPosition {
		FIRST, MIDDLE, LAST, SINGLE;
	}

	/**
	 * Captured from the first row's inflated images and shared by every row. They are used to
	 * reset an avatar or thumbnail when a null bitmap is passed.
	 */
	private static Drawable defaultThumbnail = null;
	private static Drawable defaultAvatar = null;

	// Normal UI
	private ImageView thumbnail = null;
	private TextView difficultyText = null;
	private View frameBorderLeft = null;
	private View frameBorderRight = null;

	private ImageView avatar = null;

	private TextView giftedDescription = null;
	private View avatarGift = null;

	// Gifted UI
	private View giftMenuContainer = null;
	private ImageView giftMenuAvatar = null;
	private TextView giftMenuDescription = null;

	// Data objects
	private UserLevelData data = null;

	public UserLevelItemView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.customlevels_item, this);

		this.frameBorderLeft = this
				.findViewById(R.id.UserLevelsItemView_FrameBorderLeft);
		this.frameBorderRight = this
				.findViewById(R.id.UserLevelsItemView_FrameBorderRight);

		// Normal UI
		this.difficultyText = (TextView) findViewById(R.id.UserLevelsItemView_DifficultyText);
		this.thumbnail = (ImageView) findViewById(R.id.UserLevelsItemView_Thumbnail);
		if (defaultThumbnail == null)
			defaultThumbnail = this.thumbnail.getDrawable();

		this.avatar = (ImageView) findViewById(R.id.UserLevelsItemView_Avatar);
		if (defaultAvatar == null)
			defaultAvatar = this.avatar.getDrawable();

		this.giftedDescription = (TextView) findViewById(R.id.UserLevelsItemView_GiftedDecription);
		this.avatarGift = findViewById(R.id.UserLevelsItemView_AvatarGift);

		// Gifted UI
		this.giftMenuContainer = findViewById(R.id.UserLevelsItemView_GiftMenuContainer);
		this.giftMenuAvatar = (ImageView) findViewById(R.id.UserLevelsItemView_GiftMenuAvatar);
		this.giftMenuDescription = (TextView) findViewById(R.id.UserLevelsItemView_GiftMenuDescription);

		FontHelper.applyFonts(this.getContext(), this);
	}

	/**
	 * attrs and defStyle are ignored.
	 */
	public UserLevelItemView(Context context, AttributeSet attrs, int defStyle) {
		this(context);
	}

	public void bind(UserLevelData data, ItemPosition pos) {
		// The left border shows for FIRST or SINGLE and the right for LAST or SINGLE. MIDDLE, or a
		// null position, shows neither.
		this.frameBorderLeft.setVisibility(pos == ItemPosition.FIRST
				|| pos == ItemPosition.SINGLE ? View.VISIBLE : View.GONE);
		this.frameBorderRight.setVisibility(pos == ItemPosition.LAST
				|| pos == ItemPosition.SINGLE ? View.VISIBLE : View.GONE);

		// data must be non-null, and it is stored before the show methods read it.
		this.data = data;
		// isGifted is tested first because every gifted entry also reports hasGift as true.
		if (data.isGifted()) {
			showGiftMenu();
		} else if (data.hasGift()) {
			showGiftAvatar();
		} else {
			showDifficultyText();
		}
	}

	private void showGiftMenu() {
		this.giftMenuContainer.setVisibility(View.VISIBLE);
		// The sender name is uppercased, then abbreviated, then formatted into the string. A null
		// sender name would throw here.
		this.giftMenuDescription.setText(getContext().getString(
				R.string.CustomLevels_GotGift,
				NameAbbreviator.abbreviate(data.getGift().getSenderName().toUpperCase())));

		// Every view these methods toggle is set explicitly, so rebinding a row to a different
		// kind of data leaves nothing from the earlier layout visible.
		this.thumbnail.setVisibility(View.GONE);
		this.avatar.setVisibility(View.GONE);
		this.avatarGift.setVisibility(View.GONE);
		this.giftedDescription.setVisibility(View.GONE);
		this.difficultyText.setVisibility(View.GONE);
	}

	private void showGiftAvatar() {
		this.giftMenuContainer.setVisibility(View.GONE);
		this.thumbnail.setVisibility(View.VISIBLE);

		this.avatar.setVisibility(View.VISIBLE);
		this.avatarGift.setVisibility(View.VISIBLE);
		this.giftedDescription.setText(data.gift.getDescription(getContext()) + " ");
		this.giftedDescription.setVisibility(View.VISIBLE);

		this.difficultyText.setVisibility(View.GONE);
	}

	private void showDifficultyText() {
		this.giftMenuContainer.setVisibility(View.GONE);
		this.thumbnail.setVisibility(View.VISIBLE);

		this.avatar.setVisibility(View.GONE);

		this.avatarGift.setVisibility(View.GONE);
		this.giftedDescription.setVisibility(View.GONE);

		this.difficultyText.setText(data.getDescription() + " ");
		this.difficultyText.setVisibility(View.VISIBLE);
	}

	/**
	 * Both the row avatar and the gift-menu avatar are updated, so whichever layout is showing has
	 * the image. A null bitmap restores the shared default drawable.
	 */
	public void setAvatarBitmap(Bitmap b) {
		if (b == null) {
			this.avatar.setImageDrawable(defaultAvatar);
			this.giftMenuAvatar.setImageDrawable(defaultAvatar);
			return;
		}
		this.avatar.setImageBitmap(b);
		this.giftMenuAvatar.setImageBitmap(b);
	}

	/**
	 * A null bitmap restores the shared default thumbnail.
	 */
	public void setThumbnailBitmap(Bitmap b) {
		if (b != null) {
			this.thumbnail.setImageBitmap(b);
		} else {
			this.thumbnail.setImageDrawable(defaultThumbnail);
		}
	}

	public UserLevelData getData() {
		return data;
	}
}
