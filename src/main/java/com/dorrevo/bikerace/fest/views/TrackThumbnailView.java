/*
 * A custom RelativeLayout that inflates a track thumbnail layout and shows one fest challenge. It
 * shows a title from the world name and level, a races-left text from the category's matching
 * group entry, a thumbnail bitmap, the player's finishing place, and an optional looping tutorial
 * hint. bindTrack stores the challenge before the lookups that read it, and updatePlacement runs
 * last. The bitmap reference is dropped on detach and reloaded on attach from the stored
 * challenge, so a challenge must be stored before the view is attached.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.fest.FestCategory;
import com.dorrevo.bikerace.fest.FestChallenge;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.bikerace.fest.GroupEntry;
import com.dorrevo.bikerace.fest.LapEntry;
import com.dorrevo.bikerace.track.WorldRegistry;
import com.dorrevo.engine.graphics.BitmapLoader;
import com.xinggang.motofree.R;

public class TrackThumbnailView extends RelativeLayout {
    
    /**
     * Set by bindTrack whenever track is non-null. It is read by findRaceEntry, updatePlacement,
     * onAttachedToWindow and the getter.
     */
    private FestChallenge tournamentTrack;
    private TextView titleView;
    private TextView descriptionView;
    private View positionContainer;
    private TextView positionText;
    private ImageView trackImage;
    /**
     * Kept so onAttachedToWindow can tell whether a reload is needed: it is null after a detach,
     * or the bitmap has been recycled.
     */
    private Bitmap trackBitmap;
    private ImageView frameImage;
    private View handImage;
    
    /**
     * Inflates the layout with this view as the parent, then caches the child views used by
     * bindTrack.
     */
    public TrackThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.fest_track_thumbnail, this);
        titleView = (TextView) findViewById(R.id.Fest_TrackThumbnail_title);
        descriptionView = (TextView) findViewById(R.id.Fest_TrackThumbnail_description);
        positionContainer = findViewById(R.id.Fest_TrackThumbnail_Container_Position);
        positionText = (TextView) findViewById(R.id.Fest_TrackThumbnail_Position);
        trackImage = (ImageView) findViewById(R.id.Fest_TrackThumbnail_Image);
        frameImage = (ImageView) findViewById(R.id.Fest_TrackThumbnail_Frame);
        handImage = findViewById(R.id.Fest_TrackThumbnail_Hand);
    }
    
    
    public void bindTrack(final FestCategory category, 
            final FestChallenge track,
            boolean showTutorial) {
        // A null track leaves both the views and the stored challenge unchanged.
        if (track == null) return;
        if (category != null) {
            // Must be stored before findRaceEntry and updatePlacement, which both read
            // tournamentTrack instead of taking the track as an argument.
            this.tournamentTrack = track;
            Resources res = getContext().getResources();
            // The title is the world name for the track index, then " - ", the level and a
            // trailing space; for level 3 it ends in " - 3 ".
            titleView.setText(WorldRegistry.getWorldName(getContext(), track.getIndex()) + " - " + track.getLevel() + " ");
            GroupEntry raceEntry = findRaceEntry(category.getEntries());
            // Without a matching entry the description keeps its earlier text.
            if (raceEntry != null) {
                // With max 3 and used 1 the remaining text is formatted with (1, 3); once used
                // reaches max, the no-races text is shown.
                if (raceEntry.getMaxAttempts() > raceEntry.getUsedAttempts()) {
                    descriptionView.setText(res.getString(R.string.Fest_Track_Races_Remaining,
                            raceEntry.getUsedAttempts(), raceEntry.getMaxAttempts()));
                } else {
                    descriptionView.setText(res.getString(R.string.Fest_Track_Races_Not_Remaining));
                }
            }

            trackBitmap = BitmapLoader.loadResource(getResources(), FestResources.getLevelThumb(track.getIndex(), track.getLevel()));
            trackImage.setImageBitmap(trackBitmap);
            
            if (showTutorial) {
                // Pulse the frame and move the hand back and forth in an endless loop
                final AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 0.4f);
                final AlphaAnimation fadeOut = new AlphaAnimation(0.4f, 0.0f);
                fadeIn.setDuration(800);
                fadeOut.setDuration(800);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        frameImage.startAnimation(fadeOut);
                    }
                });
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        frameImage.startAnimation(fadeIn);
                    }
                });
                frameImage.setVisibility(View.VISIBLE);
                frameImage.startAnimation(fadeIn);
                
                // Offsets are fractions of the hand's own size. The hand moves from (0.2, 0.4) to
                // (0.4, 0.7) of its width and height and back, 800 ms each way, with each end
                // starting the other.
                final TranslateAnimation slideUpRight = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF, 0.4f,
                    Animation.RELATIVE_TO_SELF, 0.4f, Animation.RELATIVE_TO_SELF, 0.7f);
                slideUpRight.setDuration(800);
                final TranslateAnimation slideDownLeft = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.4f, Animation.RELATIVE_TO_SELF, 0.2f,
                    Animation.RELATIVE_TO_SELF, 0.7f, Animation.RELATIVE_TO_SELF, 0.4f);
                slideDownLeft.setDuration(800);
                slideUpRight.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        handImage.startAnimation(slideDownLeft);
                    }
                });
                slideDownLeft.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        handImage.startAnimation(slideUpRight);
                    }
                });

                handImage.setVisibility(View.VISIBLE);
                // The rotation is a view property, so it stays fixed while the translate
                // animations move the hand.
                handImage.setRotation(-50.0f);
                // The loop starts with slideDownLeft, so the hand first jumps to (0.4, 0.7) and
                // moves toward (0.2, 0.4).
                handImage.startAnimation(slideDownLeft);
            }
            else {
                // Without the tutorial, both hint views are hidden.
                frameImage.setVisibility(View.GONE);
                handImage.setVisibility(View.GONE);
            }
            updatePlacement();
        } else {
            // With no category only the challenge is stored. Titles, texts, bitmap and placement
            // keep their previous values.
            this.tournamentTrack = track;
        }
        
    }

    /**
     * Returns the first entry whose track name equals the stored challenge's name, or null for a
     * null array or no match.
     */
    private GroupEntry findRaceEntry(GroupEntry[] entries) {
        if (entries == null) return null;
        for (GroupEntry entry : entries) {
            if (entry.getTrackName().equals(tournamentTrack.getName())) {
                return entry;
            }
        }
        return null;
    }

    private void updatePlacement() {
        // -1 means no placement; it is kept when the player has no lap, or when the player's lap
        // is unfinished.
        int pos = -1;
        String currentUserId = FestManager.getInstance().getPlayerProfile().getUserId();
        LapEntry[] parts = tournamentTrack.getParts();
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                LapEntry lap = parts[i];
                // The scan stops at the first lap for the current user, so only that lap decides
                // the placement.
                if (lap.getPlayerId().equals(currentUserId)) {
                    pos = lap.isFinished() ? lap.getPosition() : -1;
                    break;
                }
            }
        }
        // Zero and negative positions both hide the badge.
        if (pos <= 0) {
            positionContainer.setVisibility(View.GONE);
        }
        else {
            positionContainer.setVisibility(View.VISIBLE);
            String text = FestResources.getOrdinalSuffixed(pos);
            positionText.setText(text);
            // Places 1, 2 and 3 have their own backgrounds, and every place from 4 up shares the
            // fourth.
            if (pos == 1) {
                positionContainer.setBackgroundResource(R.drawable.fest_place_1);
            }
            else if (pos == 2) {
                positionContainer.setBackgroundResource(R.drawable.fest_place_2);
            }
            else if (pos == 3) {
                positionContainer.setBackgroundResource(R.drawable.fest_place_3);
            }
            else {
                positionContainer.setBackgroundResource(R.drawable.fest_place_4);
            }
        }
    }


    public FestChallenge getTournamentTrack() {
        return tournamentTrack;
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After a detach the field is null, so every reattach reloads the thumbnail from
        // tournamentTrack's index and level.
        if (trackBitmap == null || trackBitmap.isRecycled()) {
            trackBitmap = BitmapLoader.loadResource(getResources(), FestResources.getLevelThumb(tournamentTrack.getIndex(), tournamentTrack.getLevel()));
            trackImage.setImageBitmap(trackBitmap);
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the image view's background and drops the bitmap reference. The image set with
        // setImageBitmap is not cleared here.
        trackImage.setBackgroundResource(0);
        trackBitmap = null;
    }

}
