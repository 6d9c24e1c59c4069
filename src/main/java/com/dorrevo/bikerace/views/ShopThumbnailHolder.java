/*
 * Holds one shop thumbnail cell in a RecyclerView: a container whose background shows the item's
 * state, and an image drawn through TextureCache at a size shared by all holders. bind either
 * hides the cell when data is missing or loads the bike image and picks the background.
 * loadDrawable and setNoAdsBackground fill the same cell in other ways. Image and background calls
 * are wrapped so that an exception is printed and the cell keeps what it showed before.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.dorrevo.bikerace.activities.ShopItemResources;
import com.dorrevo.engine.graphics.TextureCache;
import com.xinggang.motofree.R;

public class ShopThumbnailHolder extends RecyclerView.ViewHolder {

    public interface ThumbnailClickListener {
        void onItemClick(int position);
    }


    /**
     * Shared by every holder: filled from dimension resources by the first constructor that finds
     * both unset, then reused for all TextureCache requests.
     */
    protected static int thumbnailWidth = -1;
    protected static int thumbnailHeight = -1;

    protected View container = null;
    protected ImageView thumbnailImage = null;

    public ShopThumbnailHolder(Context context, View itemView, int width) {
        super(itemView);
        container = itemView.findViewById(R.id.ShopCardThumbnail_Container);
        thumbnailImage = (ImageView) itemView.findViewById(R.id.ShopCardThumbnail_Image);

        // The load runs only while both are unset, so later holders reuse the cached sizes
        // whatever Context they get.
        if (thumbnailWidth <= 0 && thumbnailHeight <= 0) {
            thumbnailWidth = (int) context.getResources().getDimension(R.dimen.ShopThumbnailView_Image_Height);
            thumbnailHeight = (int) context.getResources().getDimension(R.dimen.ShopThumbnailView_Image_Height);
        }

        // A width of 0 or less keeps the layout's own width. A positive width needs the item view
        // to already carry RecyclerView.LayoutParams, because they are cast and changed in place.
        if (width > 0) {
            RecyclerView.LayoutParams containerParams = (RecyclerView.LayoutParams)itemView.getLayoutParams();
            containerParams.width = width;
            itemView.setLayoutParams(containerParams);
        }
    }

    public ShopThumbnailHolder(Context context, View itemView) {
        this(context, itemView, 0);
    }

    public void bind(Context context, TextureCache textureCache, ShopCardData data) {

        // INVISIBLE rather than GONE keeps the empty cell's space, so neighbouring cells do not
        // shift when data is missing.
        if(data == null || data.getBike() == null){
            container.setVisibility(View.INVISIBLE);
        } else {
            container.setVisibility(View.VISIBLE);

            loadThumbnail(context, data, textureCache);
            updateBackground(data);
        }
    }

    public void loadDrawable(Context context, Drawable drawable, TextureCache textureCache) {
        try {
            Drawable imageDrawable = drawable;
            // With no drawable given, a generated default button image at the thumbnail size is
            // used. Either way the background becomes the owned style.
            if (imageDrawable == null) {
                imageDrawable = textureCache.getGeneratedDrawable(context, R.drawable.button_random_default, thumbnailWidth, thumbnailHeight);
            }

            thumbnailImage.setImageDrawable(imageDrawable);
            container.setBackgroundResource(R.drawable.shop_thumbnail_owned);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setNoAdsBackground(boolean noAds) {
        try {
            if (noAds) {
                container.setBackgroundResource(R.drawable.shop_thumbnail_noads);
            } else {
                container.setBackgroundResource(R.drawable.shop_thumbnail_owned);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The position is captured when the listener is set, so it must be set again when the holder
     * shows a different position.
     */
    public void setOnItemClickListener(final ThumbnailClickListener listener, final int position) {
        setClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onItemClick(position);
                        }
                    }
                }
        );
    }

    protected void loadThumbnail(Context context, ShopCardData data, TextureCache textureCache) {
        try {

            int textureResourceId = 0;

            // Available items show the bike's own drawable; the rest show the shadow image from
            // ShopItemResources.
            if(data.isAvailable()){
                textureResourceId = data.getBike().getDrawableRes();
            } else {
                textureResourceId = ShopItemResources.getShadowImage(data.getBike());
            }

            Drawable drawable = textureCache.getGeneratedDrawable(context, textureResourceId, thumbnailWidth, thumbnailHeight);
            thumbnailImage.setImageDrawable(drawable);
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }

    protected void updateBackground(ShopCardData data) {
        try {
            // Checked in order: highlighted wins over new, and anything else gets the locked
            // background.
            if(data.isHighlighted()){
                container.setBackgroundResource(R.drawable.shop_thumbnail_equipped);
            } else if(data.isNew()) {
                container.setBackgroundResource(R.drawable.shop_thumbnail_owned);
            } else {
                container.setBackgroundResource(R.drawable.shop_thumbnail_locked);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    protected void setClickListener(View.OnClickListener listener) {
        container.setOnClickListener(listener);
    }
}
