/*
 * Shows the outcome of a tournament run: the player's ranking within the tournament groups, the
 * attempts left for retrying, an optional practice time, and play and retry buttons, or instead a
 * loading state that spins two wheel images. showResult and showLoading switch between these
 * states, and the host wires the buttons through setPlayOnClickListener and
 * setRetryOnClickListener. Whenever the view stops being visible or is detached from its window it
 * removes itself from FacebookManager's callbacks.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.fest.FestCategory;
import com.dorrevo.bikerace.fest.FestChallenge;
import com.dorrevo.bikerace.fest.FestData;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.GroupEntry;
import com.dorrevo.bikerace.text.TimeFormatter;
import com.dorrevo.callbacks.FacebookManager;
import com.xinggang.motofree.R;

public class TournamentResultView extends RelativeLayout {

    protected View container = null;
    protected ImageView background = null;
    protected ImageView playButton = null;
    protected View retryContainer = null;
    protected PlayersRankView rankView = null;
    protected View loadingContainer = null;
    protected TextView retryLabel = null;
    protected View retryLabelContainer = null;
    protected View practiceContainer = null;
    protected TextView practiceTimeText = null;

    /**
     * Inflates the layout into this view and caches the child views that the other methods use.
     */
    public TournamentResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tournament_result, this);

        container = findViewById(R.id.TournamentResult_Container);
        playButton = (ImageView) findViewById(R.id.TournamentResult_Play);
        retryContainer = findViewById(R.id.TournamentResult_Retry_Container);
        rankView = (PlayersRankView) findViewById(R.id.TournamentResult_Rank);
        loadingContainer = findViewById(R.id.TournamentResult_Loading_Container);
        retryLabel = (TextView) findViewById(R.id.TournamentResult_Retry_Label);
        retryLabelContainer = findViewById(R.id.TournamentResult_Retry_Label_Container);
        practiceContainer = findViewById(R.id.TournamentResult_Practice_Container);
        practiceTimeText = (TextView) findViewById(R.id.TournamentResult_Practice_Time);
    }

    /**
     * defStyle is not passed on; this delegates to the two-argument constructor.
     */
    public TournamentResultView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    public void setPlayOnClickListener(OnClickListener l) {
        playButton.setOnClickListener(l);
    }

    public void setRetryOnClickListener(OnClickListener l) {
        retryContainer.setOnClickListener(l);
    }

    /*
     * Applies the visibility to the inner container as well
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        container.setVisibility(visibility);
    }

    public void hideRetry() {
        // Clickability is switched together with visibility in both hideRetry and showRetry.
        retryContainer.setClickable(false);
        retryContainer.setVisibility(View.GONE);
    }

    public void showRetry() {
        retryContainer.setClickable(true);
        retryContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the loading state and fills the rank and retry count from the tournament found by
     * tournamentKey; if no tournament is found, the rank and retry label are hidden.
     */
    public void showResult(String tournamentKey, String myKey, float time, boolean showPractice) {
        setVisibility(View.VISIBLE);

        stopLoadingAnimation();

        loadingContainer.setVisibility(View.INVISIBLE);
        retryContainer.setVisibility(View.VISIBLE);
        retryContainer.setClickable(true);
        playButton.setVisibility(View.VISIBLE);
        rankView.setVisibility(View.VISIBLE);

        // With showPractice the practice time is shown, and the retry label further down is always
        // hidden.
        if (showPractice) {
            practiceContainer.setVisibility(View.VISIBLE);
            setTimeText(time);
        } else {
            practiceContainer.setVisibility(View.INVISIBLE);
        }

        FestData tournament = FestManager.getInstance().getTournamentsManager().findTournament(tournamentKey);
        if (tournament != null) {
            // myKey picks the player's category for the big ranking; with no match the rank view
            // is hidden.
            FestChallenge myEntry = tournament.findCategoryByName(myKey);

            if (myEntry != null) {
                rankView.showBigRanking(tournament.getGroups(), myEntry.getParts());
            } else {
                rankView.setVisibility(View.GONE);
            }

            GroupEntry myGroupEntry = null;

            // The group is found by the current player's user id, and myKey then picks the entry
            // inside it.
            FestCategory myGroup = tournament.findGroupByPlayerId(FestManager.getInstance().getPlayerProfile().getUserId());
            if (myGroup != null) {
                myGroupEntry = myGroup.findEntryByKey(myKey);
            }

            if (myGroupEntry != null && !showPractice) {
                retryLabelContainer.setVisibility(View.VISIBLE);
                // Attempts left are max minus used, e.g. 5 allowed and 2 used shows " 3 ", padded
                // with spaces like the other labels.
                int count = myGroupEntry.getMaxAttempts() - myGroupEntry.getUsedAttempts();

                retryLabel.setText(" "+count+" ");
            } else {
                retryLabelContainer.setVisibility(View.INVISIBLE);
            }

        } else {
            rankView.setVisibility(View.GONE);
            retryLabelContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the rank, retry button and practice time and spins the wheels; isOnlyButton also hides
     * the retry label.
     */
    public void showLoading(boolean isOnlyButton) {
        setVisibility(VISIBLE);

        rankView.setVisibility(View.INVISIBLE);
        retryContainer.setVisibility(View.INVISIBLE);
        loadingContainer.setVisibility(View.VISIBLE);
        practiceContainer.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.VISIBLE);
        retryLabelContainer.setVisibility((isOnlyButton) ? View.INVISIBLE : View.VISIBLE);
        startLoadingAnimation();
    }

    public void startLoadingAnimation() {
        View wheelLeft = findViewById(R.id.loading_wheel_left);
        View wheelRight = findViewById(R.id.loading_wheel_right);

        // Both wheels start from the same Animation object.
        Animation spinAnim = AnimationUtils.loadAnimation(getContext(), R.anim.wheel_rotation);

        wheelLeft.startAnimation(spinAnim);
        wheelRight.startAnimation(spinAnim);
        loadingContainer.setVisibility(View.VISIBLE);
    }

    public void stopLoadingAnimation() {
        View wheelLeft = findViewById(R.id.loading_wheel_left);
        View wheelRight = findViewById(R.id.loading_wheel_right);
        // clearAnimation stops the spin started by startLoadingAnimation.
        wheelLeft.clearAnimation();
        wheelRight.clearAnimation();
        loadingContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Any visibility other than VISIBLE unregisters from FacebookManager; an exception from
        // that removal is ignored here, unlike in onDetachedFromWindow.
        if (visibility != VISIBLE) {
            try {
                FacebookManager.getInstance().removeCallback(this);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FacebookManager.getInstance().removeCallback(this);
    }

    private void applyAttributes(AttributeSet attributes) {
        TypedArray a = getContext().obtainStyledAttributes(attributes, R.styleable.LevelItemView);

        a.recycle();
    }

    /**
     * A negative time shows a failure label, zero shows dashes, and a positive time is formatted
     * with an s suffix; every variant has a space on each side.
     */
    private void setTimeText(float time) {
        String timeText = "";
        if (time < 0) {
            timeText = " Fail ";
        } else if (time == 0) {
            timeText = " --- ";
        } else {
            timeText = " " + TimeFormatter.formatFloat(time, true) + "s ";
        }

        practiceTimeText.setText(timeText);
    }
}
