/*
 * Lets a row view act as its own factory and receive ranking data and an avatar bitmap.
 */
package com.dorrevo.bikerace.multiplayer.rooms.views;

import android.content.Context;
import android.graphics.Bitmap;

public interface RankingItemView  {
    RankingItemView createView(Context context);
    void setRankingItem(RankingItem item);
    void setAvatarImage(Bitmap bitmap);
}
