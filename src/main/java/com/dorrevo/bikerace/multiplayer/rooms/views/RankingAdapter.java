/*
 * Feeds ranking rows into a list, building each row from a template view that acts as a factory
 * and reusing recycled rows. Each row keeps a ViewHolder in its tag. The holder records which user
 * id, list size and avatar state the row was last bound with, so getView only restarts avatar work
 * when those change. Avatars come from FacebookManager's cache when present. Otherwise a profile
 * request is made whose callback posts the bitmap back onto the row's own view, and the row's
 * previous callback is removed before a new one is registered.
 */
package com.dorrevo.bikerace.multiplayer.rooms.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.multiplayer.bots.BotManager;
import com.dorrevo.bikerace.multiplayer.ChatConfig;
import com.dorrevo.facebook.FacebookUser;
import com.dorrevo.callbacks.Callback;
import com.dorrevo.callbacks.FacebookManager;
import com.dorrevo.callbacks.ProfileCallback;

/**
 * The bound requires the template to be both a View and a RankingItemView, so rows it creates can
 * be cast to View and returned from getView.
 */
public class RankingAdapter<T extends View & RankingItemView> extends ArrayAdapter<RankingItem> {

    /**
     * Gates all avatar fetching; when false, rebound rows keep the default avatar set just before
     * the check.
     */
    private boolean loadAvatars = true;
    /**
     * Used only as a factory: getView calls createView on it and never places the template itself
     * in the list.
     */
    private T itemTemplate;

    public RankingAdapter(Context context, int resource, T itemTemplate) {
        super(context, resource);
        this.itemTemplate = itemTemplate;
    }

    public void setItemTemplate(T itemTemplate) {
        this.itemTemplate = itemTemplate;
    }

    /**
     * Returning false here and in isEnabled makes every row non-selectable and non-clickable.
     */
    @Override
    public boolean areAllItemsEnabled () {
        return false;
    }

    @Override
    public boolean isEnabled (int position) {
        return false;
    }


    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RankingItem item = getItem(position);

        View view = convertView;
        ViewHolder holder;

        if (view == null)
        {
            // New rows come from the template's factory; their fresh holder has itemCount -1 and
            // avatarLoaded false, so the reload check below is true on the first bind.
            view = (View) itemTemplate.createView(getContext());
            holder = new ViewHolder();
            view.setTag(holder);
        }


        // Item text and images are rebound on every call; only the avatar work below is
        // conditional.
        holder = (ViewHolder)view.getTag();
        ((RankingItemView) view).setRankingItem(item);
        // The avatar is reloaded only when the row's user id differs, the list size changed, or
        // its avatar has not loaded yet.
        if( !TextUtils.equals(holder.userId, item.id) || holder.itemCount != getCount() || !holder.avatarLoaded) {
            FacebookManager fbm = FacebookManager.getInstance();

            // Clear current listener
            if (holder.listener != null) {
                // Unregisters the callback left by the request for the user this row showed
                // before, so a single callback per row is registered at a time.
                fbm.removeCallback((Callback) ((ViewHolder) view.getTag()).listener);
            }

            holder.userId = item.id;
            holder.itemCount = getCount();
            // avatarLoaded is cleared and the picture reset to the default below, so a recycled
            // row does not keep the previous user's picture while the new one is looked up.
            holder.avatarLoaded = false;
            view.setTag(holder);


            ((RankingItemView) view).setAvatarImage(null);

            if (loadAvatars) {
                try {
                    // Blocked users and bot ids get no lookup and keep the default avatar.
                    if (!ChatConfig.isBlocked(item.id) && !BotManager.isBotId(item.id)) {
                        FacebookUser user = fbm.getUser(item.id, true);
                        if (user != null && user.getPicture() != null) {
                            // LOADED FROM CACHE
                            ((RankingItemView) view).setAvatarImage(user.getPicture());
                            holder.avatarLoaded = true;
                        } else {
                            // NOT CACHED, LOAD
                            final View itemView = view;
                            // The update is posted to the row's view so it runs on the UI thread;
                            // the holder is marked loaded only when a user arrives, so a null
                            // result leaves avatarLoaded false and the next getView retries.
                            ProfileCallback profileCallback = new ProfileCallback() {
                                @Override
                                public void onProfile(final FacebookUser user, boolean isRealTime) {
                                    itemView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (user != null) {
                                                ((RankingItemView) itemView).setAvatarImage(user.getPicture());
                                                ViewHolder holder = (ViewHolder) itemView.getTag();
                                                holder.avatarLoaded = true;
                                                itemView.setTag(holder);
                                            }
                                        }
                                    });
                                }
                            };

                            // Kept so the next rebind of this row can unregister it.
                            holder.listener = profileCallback;
                            fbm.requestProfile(item.id, true, profileCallback, getContext());
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are logged and the row is still returned with its default avatar;
                    // Errors are logged and then rethrown.
                    AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "getView", e);
                } catch (Error err) {
                    AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "getView", err);
                    throw err;
                }
                view.setTag(holder);
            }
        }
        return view;
    }

    private static class ViewHolder {
        public String userId = "";
        public int itemCount = -1;
        public boolean avatarLoaded = false;
        public Object listener = null;
    }
}
