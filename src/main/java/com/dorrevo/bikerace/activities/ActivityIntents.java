/*
 * Packs and unpacks the extras Bundle handed from one screen to the next: ExtrasBuilder writes
 * values under fixed string keys through chained calls, and ExtrasReader reads them back,
 * substituting a default for each key that is absent. The two halves share nothing but the key
 * strings, so a key must be spelled identically on both sides, including the few that use a
 * different prefix. Enums travel as their ordinal ints and are rebuilt with values()[n], so
 * reordering an enum's constants changes what bundles built before the change decode to. Every
 * reader method also accepts a null Bundle and returns its default.
 */
package com.dorrevo.bikerace.activities;

import android.os.Bundle;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.duel.model.ChestSchedule;
import com.dorrevo.bikerace.duel.views.DuelActivity;
import com.dorrevo.bikerace.duel.views.PotFullFragment;
import com.dorrevo.bikerace.multiplayer.RaceRecord;
import com.dorrevo.bikerace.multiplayer.rooms.views.MRManageMembersActivity;
import com.dorrevo.bikerace.ranking.views.RankingItem;

import java.util.Date;

/**
 * Only a namespace for the two nested classes; it holds no state of its own.
 */
public class ActivityIntents {
    public static class ExtrasBuilder {
        /**
         * Starts as a fresh empty Bundle; the second constructor replaces it with the caller's own
         * Bundle.
         */
        Bundle extras = new Bundle();

        public ExtrasBuilder() {
        }

        /**
         * Wraps the given Bundle instead of copying it, so every with... call writes into the
         * caller's object and getBundle returns that same instance. Passing null leaves the field
         * null, and the first put then throws NullPointerException.
         */
        public ExtrasBuilder(Bundle extras) {
            this.extras = extras;
        }

        /**
         * getWorldHighlight returns -1 when this was never called.
         */
        public ExtrasBuilder withWorldHighlight(int world) {
            extras.putInt("com.dorrevo.bikerace.WorldHighlight", world);
            return this;
        }

        /**
         * getWorldSelected falls back to 1, or to the caller's default, when this was never
         * called.
         */
        public ExtrasBuilder withWorldSelected(int world) {
            extras.putInt("com.dorrevo.bikerace.WorldSelected", world);
            return this;
        }

        /**
         * getPhaseSelected falls back to 1, or to the caller's default, when absent.
         */
        public ExtrasBuilder withPhaseSelected(int phase) {
            extras.putInt("com.dorrevo.bikerace.PhaseSelected", phase);
            return this;
        }

        /**
         * putSerializable only accepts a Serializable, so RankingItem is one; getRankingItem casts
         * it back and returns null when absent.
         */
        public ExtrasBuilder withRankingItem(RankingItem rankingItem) {
            extras.putSerializable("com.dorrevo.bikerace.RankingItem", rankingItem);
            return this;
        }

        /**
         * Read back by getRaceRecord with a cast; absent means null.
         */
        public ExtrasBuilder withRaceRecord(RaceRecord raceRecord) {
            extras.putSerializable("com.dorrevo.bikerace.RaceRecord", raceRecord);
            return this;
        }

        /**
         * A Class object is Serializable, so the activity class itself travels in the Bundle;
         * getReturnToActivity casts it back to Class<?>.
         */
        public ExtrasBuilder withReturnToActivity(Class<?> returnToActivity) {
            extras.putSerializable("com.dorrevo.bikerace.ReturnToActivity", returnToActivity);
            return this;
        }

        /**
         * RedirectHelper sets this to the activity a redirect started from.
         */
        public ExtrasBuilder withCallingActivity(Class<?> caller) {
            extras.putSerializable("com.dorrevo.bikerace.CallingActivity", caller);
            return this;
        }

        /**
         * Reader default is false.
         */
        public ExtrasBuilder withShowGdprDialog(boolean show) {
            extras.putBoolean("com.dorrevo.bikerace.ShowGdprDialog", show);
            return this;
        }

        /**
         * Writes only true; the reader's false default stands for the call being left out.
         */
        public ExtrasBuilder withCreateNewRandomGame() {
            extras.putBoolean("com.dorrevo.bikerace.CreateNewRandomGame", true);
            return this;
        }

        /**
         * getMultiplayerExtraLife defaults to true, so leaving this call out reads the same as
         * passing true.
         */
        public ExtrasBuilder withMultiplayerExtraLife(boolean extraLife) {
            extras.putBoolean("com.dorrevo.bikerace.MultiplayerExtraLife", extraLife);
            return this;
        }

        /**
         * Null is skipped rather than stored, which makes getGameType fall back to SINGLE_PLAYER.
         * This key uses a com.topfreegame prefix unlike the others, and the reader uses the same
         * string.
         */
        public ExtrasBuilder withGameType(GameController.GameType gameType) {
            if (gameType != null) {
                extras.putInt("com.topfreegame.bikerace.gametype", gameType.ordinal());
            }
            return this;
        }

        /**
         * getDuelStartTime returns 0 when absent.
         */
        public ExtrasBuilder withDuelStartTime(long duelStartTime) {
            extras.putLong("com.dorrevo.bikerace.DuelStartTime", duelStartTime);
            return this;
        }

        /**
         * Read back by getMultiplayerGameId; absent means null.
         */
        public ExtrasBuilder withMultiplayerGameId(String gameId) {
            extras.putString("com.dorrevo.bikerace.MultiplayerGameId", gameId);
            return this;
        }

        /**
         * Stamps milliseconds since the epoch taken from new Date(); getIntentCreationTime returns
         * 0 if the Bundle was never stamped.
         */
        public ExtrasBuilder withIntentCreationTimeNow() {
            Date now = new Date();
            extras.putLong("com.dorrevo.bikerace.IntentCreationTime", now.getTime());
            return this;
        }

        /**
         * getMultiplayerTryNumber returns 0 when absent.
         */
        public ExtrasBuilder withMultiplayerTryNumber(int tryNumber) {
            extras.putInt("com.dorrevo.bikerace.MultiplayerTryNumber", tryNumber);
            return this;
        }

        /**
         * Both ticket flags are read back with Bundle.getBoolean's own false default.
         */
        public ExtrasBuilder withTicketGhost(boolean ticketGhost) {
            extras.putBoolean("com.dorrevo.bikerace.TicketGhost", ticketGhost);
            return this;
        }

        public ExtrasBuilder withTicketTimer(boolean ticketTimer) {
            extras.putBoolean("com.dorrevo.bikerace.TicketTimer", ticketTimer);
            return this;
        }

        /**
         * A null offer id is not written, so getShopOfferId returns null both for a null argument
         * and for no call.
         */
        public ExtrasBuilder withShopOfferId(String offerId) {
            if (offerId != null) {
                extras.putString("com.dorrevo.bikerace.shop.offerId", offerId);
            }
            return this;
        }

        public ExtrasBuilder withOpenMulti() {
            extras.putBoolean("com.dorrevo.bikerace.OpenMulti", true);
            return this;
        }

        public ExtrasBuilder withOpenSingle() {
            extras.putBoolean("com.dorrevo.bikerace.OpenSingle", true);
            return this;
        }

        /**
         * This key uses the com.dorrevo.bikeraces prefix, with the extra s; getFest reads the same
         * spelling, and RedirectHelper turns it into the OpenFest redirect flag.
         */
        public ExtrasBuilder withFest() {
            extras.putBoolean("com.dorrevo.bikeraces.Fest", true);
            return this;
        }

        /**
         * The reader's default is the ordinal of Bike.BikeType.REGULAR, so the int passed here
         * lines up with BikeType ordinals.
         */
        public ExtrasBuilder withShopCenter(int shopCenter) {
            extras.putInt("com.dorrevo.bikerace.ShopCenter", shopCenter);
            return this;
        }

        /**
         * Both lock flags write only true and read back as false when absent.
         */
        public ExtrasBuilder withMultiplayerLocked() {
            extras.putBoolean("com.dorrevo.bikerace.MultiplayerLocked", true);
            return this;
        }

        public ExtrasBuilder withUserLevelsLocked() {
            extras.putBoolean("com.dorrevo.bikerace.UserLevelsLocked", true);
            return this;
        }

        /**
         * getWorldPackSelected returns 0 when absent.
         */
        public ExtrasBuilder withWorldPackSelected(int worldPack) {
            extras.putInt("com.dorrevo.bikerace.WorldPackSelected", worldPack);
            return this;
        }

        /**
         * Writes two keys at once: the notification string, and the secondAttempt flag under
         * RetentionType, which getRetentionType reads back with a false default.
         */
        public ExtrasBuilder withRetentionNotification(String retentionNotification, boolean secondAttempt) {
            extras.putString("com.dorrevo.bikerace.RetentionNotification", retentionNotification);
            extras.putBoolean("com.dorrevo.bikerace.RetentionType", secondAttempt);
            return this;
        }

        public ExtrasBuilder withFbRequest(String fbRequest) {
            extras.putString("com.dorrevo.bikerace.FbRequest", fbRequest);
            return this;
        }

        public ExtrasBuilder withTournamentData(String tournamentData) {
            extras.putString("com.dorrevo.bikerace.TournamentData", tournamentData);
            return this;
        }

        public ExtrasBuilder withTournamentId(String tournamentId) {
            extras.putString("com.dorrevo.bikerace.TournamentId", tournamentId);
            return this;
        }

        public ExtrasBuilder withTournamentOpenAll(boolean openAll) {
            extras.putBoolean("com.dorrevo.bikerace.TournamentOpenAll", openAll);
            return this;
        }

        /**
         * Shares its key with setShowExtraLifeVideo, so whichever of the two runs last wins. The
         * reader defaults to true, so of the builder methods only this one can turn the value off.
         */
        public ExtrasBuilder withoutMultiplayerExtraLifeVideo() {
            extras.putBoolean("com.dorrevo.bikerace.ShowMultiplayerExtraLifeVideo", false);
            return this;
        }

        /**
         * The four MR string ids below are read back as null when absent.
         */
        public ExtrasBuilder withMRRoomId(String roomId) {
            extras.putString("com.dorrevo.bikerace.MRRoomId", roomId);
            return this;
        }

        public ExtrasBuilder withMRRoomName(String roomName) {
            extras.putString("com.dorrevo.bikerace.MRRoomName", roomName);
            return this;
        }

        public ExtrasBuilder withMRTurnId(String turnId) {
            extras.putString("com.dorrevo.bikerace.MRTurnId", turnId);
            return this;
        }

        public ExtrasBuilder withMRSeasonId(String seasonId) {
            extras.putString("com.dorrevo.bikerace.MRSeasonId", seasonId);
            return this;
        }

        /**
         * The MR booleans and the extra-life video give flag below all read back as false when
         * absent.
         */
        public ExtrasBuilder withMRShowVideoExtraTime(boolean showVideo) {
            extras.putBoolean("com.dorrevo.bikerace.MRShowVideoExtraTime", showVideo);
            return this;
        }

        public ExtrasBuilder withMRForceUpdateLandingInfo(boolean forceUpdate) {
            extras.putBoolean("com.dorrevo.bikerace.MRForceUpdateLandingInfo", forceUpdate);
            return this;
        }

        /**
         * Stored by ordinal; null is skipped and getManageMemberType then returns
         * MemberAction.ADD.
         */
        public ExtrasBuilder withMemberType(MRManageMembersActivity.MemberAction memberType) {
            if (memberType != null) {
                extras.putInt("com.dorrevo.bikerace.MRManageMemberType", memberType.ordinal());
            }
            return this;
        }

        public ExtrasBuilder withGiveMultiplayerExtraLifeVideo(boolean give) {
            extras.putBoolean("com.dorrevo.bikerace.GiveMultiplayerExtraLifeVideo", give);
            return this;
        }

        public ExtrasBuilder withRewardedVideoAd(boolean rewarded) {
            extras.putBoolean("com.dorrevo.bikerace.IsRewardedVideoAd", rewarded);
            return this;
        }

        public ExtrasBuilder withFailedToShowVideo(boolean failed) {
            extras.putBoolean("com.dorrevo.bikerace.FailedToShowVideo", failed);
            return this;
        }

        public ExtrasBuilder withVideoAdTag(String videoAdTag) {
            extras.putString("com.dorrevo.bikerace.VideoAdTag", videoAdTag);
            return this;
        }

        /**
         * Ordinal of the MainActivity screen to open; null is skipped and getMainFragment then
         * returns MAIN. RedirectHelper uses this for its OpenMulti and OpenSingle redirects.
         */
        public ExtrasBuilder withMainFragment(MainActivity.ScreenType mainScreen) {
            if (mainScreen != null) {
                extras.putInt("com.dorrevo.bikerace.MainFragment", mainScreen.ordinal());
            }
            return this;
        }

        public ExtrasBuilder withMainErrorMessage(String mainErrorMessage) {
            extras.putString("com.dorrevo.bikerace.MainErrorMessage", mainErrorMessage);
            return this;
        }

        /**
         * Stored by ordinal; null is skipped and getDuelFragment then returns
         * DuelActivity.ScreenType.MAIN.
         */
        public ExtrasBuilder withDuelFragment(DuelActivity.ScreenType duelScreen) {
            if (duelScreen != null) {
                extras.putInt("com.dorrevo.bikerace.DuelFragment", duelScreen.ordinal());
            }
            return this;
        }

        /**
         * getDuelMissingRubies returns 0 when absent.
         */
        public ExtrasBuilder withDuelMissingRubies(int rubies) {
            extras.putInt("com.dorrevo.bikerace.DuelMissingRubies", rubies);
            return this;
        }

        /**
         * Null is skipped; getDuelPotFullState then returns CAN_NOT_OPEN.
         */
        public ExtrasBuilder withDuelPotFullState(PotFullFragment.PotState potState) {
            if (potState != null) {
                extras.putInt("com.dorrevo.bikerace.DuelPotFullState", potState.ordinal());
            }
            return this;
        }

        public ExtrasBuilder withDuelStartedUpgrade(boolean startedUpgrade) {
            extras.putBoolean("com.dorrevo.bikerace.DuelHasStartedUpgrade", startedUpgrade);
            return this;
        }

        public ExtrasBuilder withDuelFinishedUpgrade(boolean finishedUpgrade) {
            extras.putBoolean("com.dorrevo.bikerace.DuelHasFinishedUpgrade", finishedUpgrade);
            return this;
        }

        /**
         * Null is skipped, and the reader turns the missing key back into null through its -1
         * default.
         */
        public ExtrasBuilder withDuelPendingOpenChest(ChestSchedule.ChestType chestType) {
            if (chestType != null) {
                extras.putInt("com.dorrevo.bikerace.DuelPendingOpenChest", chestType.ordinal());
            }

            return this;
        }

        public ExtrasBuilder withDuelFragmentFlag(boolean isDuelFlag) {
            extras.putBoolean("com.dorrevo.bikerace.DuelFragment", isDuelFlag);
            return this;
        }

        public ExtrasBuilder withQualifyingTournamentId(String joinKey) {
            extras.putString("com.dorrevo.bikerace.QualifyingTournamentId", joinKey);
            return this;
        }

        public ExtrasBuilder withTrackWorld(int world) {
            extras.putInt("com.dorrevo.bikerace.TrackWorld", world);
            return this;
        }

        public ExtrasBuilder withTrackLevel(int level) {
            extras.putInt("com.dorrevo.bikerace.TrackLevel", level);
            return this;
        }

        public ExtrasBuilder challengeStep(int step) {
            extras.putInt("com.dorrevo.bikerace.ChallengeStep", step);
            return this;
        }

        public ExtrasBuilder useCurrentBike() {
            extras.putBoolean("com.dorrevo.bikerace.UseCurrentBike", true);
            return this;
        }

        public ExtrasBuilder setVideoAdReason(int reason) {
            extras.putInt("com.dorrevo.bikerace.VideoAdReason", reason);
            return this;
        }

        public ExtrasBuilder setShowExtraLifeVideo() {
            extras.putBoolean("com.dorrevo.bikerace.ShowMultiplayerExtraLifeVideo", true);
            return this;
        }

        public ExtrasBuilder setRetry(boolean retry) {
            extras.putBoolean("com.dorrevo.bikerace.Retry", retry);
            return this;
        }

        public ExtrasBuilder setLevelId(int levelId) {
            extras.putInt("com.dorrevo.bikerace.LevelId", levelId);
            return this;
        }

        /**
         * Returns the live Bundle rather than a copy; any with... call made on this builder
         * afterwards still changes it.
         */
        public Bundle getBundle() {
            return extras;
        }

    }

    /**
     * Read-only view over a Bundle that may be null; each getter returns the same value for a null
     * Bundle as for a missing key.
     */
    public static class ExtrasReader {
        Bundle extras;

        public ExtrasReader(Bundle extras) {
            this.extras = extras;
        }

        /**
         * A stored int outside MemberAction's range throws ArrayIndexOutOfBoundsException here;
         * the default ADD only covers a missing key or a null Bundle.
         */
        public MRManageMembersActivity.MemberAction getManageMemberType() {
            return extras != null ?
                    MRManageMembersActivity.MemberAction.values()[extras.getInt("com.dorrevo.bikerace.MRManageMemberType",
                            MRManageMembersActivity.MemberAction.ADD.ordinal())] : MRManageMembersActivity.MemberAction.ADD;
        }

        public String getMRRoomId() {
            return extras != null ? extras.getString("com.dorrevo.bikerace.MRRoomId") : null;
        }

        public String getMRRoomName() {
            return extras != null ? extras.getString("com.dorrevo.bikerace.MRRoomName") : null;
        }

        public String getMRTurnId() {
            return extras != null ? extras.getString("com.dorrevo.bikerace.MRTurnId") : null;
        }

        public String getMRSeasonId() {
            return extras != null ? extras.getString("com.dorrevo.bikerace.MRSeasonId") : null;
        }

        public boolean getGiveMultiplayerExtraLifeVideo() {
            return extras != null ? extras.getBoolean("com.dorrevo.bikerace.GiveMultiplayerExtraLifeVideo", false) : false;
        }

        public boolean getMRShowVideoExtraTime() {
            return extras != null ? extras.getBoolean("com.dorrevo.bikerace.MRShowVideoExtraTime", false) : false;
        }

        public boolean getMRForceUpdateLandingInfo() {
            return extras != null ? extras.getBoolean("com.dorrevo.bikerace.MRForceUpdateLandingInfo", false) : false;
        }

        public boolean getShowMultiplayerExtraLifeVideo() {
            // Defaults to true, so only an explicit false from withoutMultiplayerExtraLifeVideo
            // turns it off.
            return extras != null ? extras.getBoolean("com.dorrevo.bikerace.ShowMultiplayerExtraLifeVideo", true) : true;
        }

        /**
         * Also defaults to true when nothing was stored.
         */
        public boolean getMultiplayerExtraLife() {
            return extras != null ? extras.getBoolean("com.dorrevo.bikerace.MultiplayerExtraLife", true) : true;
        }

        /**
         * Returns -1 when no world was passed.
         */
        public int getWorldHighlight() {
            return extras != null ? extras.getInt("com.dorrevo.bikerace.WorldHighlight", -1) : -1;
        }

        public int getWorldSelected(int dfltSelection) {
            return extras != null ? extras.getInt("com.dorrevo.bikerace.WorldSelected", dfltSelection) : dfltSelection;
        }

        /**
         * With no argument, both world and phase default to 1.
         */
        public int getWorldSelected() {
            return getWorldSelected(1);
        }

        public int getPhaseSelected(int dflt) {
            return extras != null ? extras.getInt("com.dorrevo.bikerace.PhaseSelected", dflt) : dflt;
        }

        public int getPhaseSelected() {
            return getPhaseSelected(1);
        }

        public RankingItem getRankingItem() {
            // The cast throws ClassCastException if a different Serializable was stored under this
            // key; absent means null.
            return extras != null ? (RankingItem) extras.getSerializable("com.dorrevo.bikerace.RankingItem") : null;
        }

        public RaceRecord getRaceRecord() {
            return extras != null ? (RaceRecord) extras.getSerializable("com.dorrevo.bikerace.RaceRecord") : null;
        }

        public boolean getTicketGhost() {
            // Uses Bundle.getBoolean's own false default for a missing key.
            return extras != null ? extras.getBoolean("com.dorrevo.bikerace.TicketGhost") : false;
        }

        public boolean getTicketTimer() {
            return extras != null ? extras.getBoolean("com.dorrevo.bikerace.TicketTimer") : false;
        }

        public Class<?> getReturnToActivity() {
            // Absent means null; the cast only checks that the stored value is a Class.
            return extras != null ? (Class<?>) extras.getSerializable("com.dorrevo.bikerace.ReturnToActivity") : null;
        }

        public Class<?> getCallingActivity() {
            return extras != null ? (Class<?>) extras.getSerializable("com.dorrevo.bikerace.CallingActivity") : null;
        }

        public boolean getShowGdprDialog() {
            return extras != null ? extras.getBoolean("com.dorrevo.bikerace.ShowGdprDialog", false) : false;
        }

        /**
         * Same unchecked indexing as getManageMemberType: SINGLE_PLAYER covers a missing key or
         * null Bundle, but an out-of-range ordinal throws.
         */
        public GameController.GameType getGameType() {
            return extras != null ?
                    GameController.GameType.values()[extras.getInt("com.topfreegame.bikerace.gametype",
                            GameController.GameType.SINGLE_PLAYER.ordinal())] :
                    GameController.GameType.SINGLE_PLAYER;
        }

        public String getMultiplayerGameId() {
            return extras != null ? extras.getString("com.dorrevo.bikerace.MultiplayerGameId") : null;
        }

        /**
         * Returns 0 when the Bundle was never stamped by withIntentCreationTimeNow.
         */
        public long getIntentCreationTime() {
            return extras != null ? extras.getLong("com.dorrevo.bikerace.IntentCreationTime", 0) : 0;
        }

        public int getMultiplayerTryNumber() {
            return extras != null ? extras.getInt("com.dorrevo.bikerace.MultiplayerTryNumber", 0) : 0;
        }

        public String getShopOfferId() {
            return extras != null ? extras.getString("com.dorrevo.bikerace.shop.offerId") : null;
        }

        public boolean getOpenMulti() {
            return extras != null ? extras.getBoolean("com.dorrevo.bikerace.OpenMulti", false) : false;
        }

        public int getShopCenter() {
            // The default is the REGULAR ordinal, matching the int that withShopCenter stores.
            int regularOrdinal = Bike.BikeType.REGULAR.ordinal();
            return extras != null ? extras.getInt("com.dorrevo.bikerace.ShopCenter", regularOrdinal) : regularOrdinal;
        }

        public boolean getShopSelect() {
            return extras != null ? extras.getBoolean("com.dorrevo.bikerace.ShopSelect", false) : false;
        }

        public boolean isMultiplayerLocked() {
            return extras != null ? extras.getBoolean("com.dorrevo.bikerace.MultiplayerLocked", false) : false;
        }

        public boolean isUserLevelsLocked() {
            return extras != null ? extras.getBoolean("com.dorrevo.bikerace.UserLevelsLocked", false) : false;
        }

        public int getWorldPackSelected() {
            return extras != null ? extras.getInt("com.dorrevo.bikerace.WorldPackSelected", 0) : 0;
        }

        public String getRetentionNotification() {
            return extras != null ? extras.getString("com.dorrevo.bikerace.RetentionNotification") : null;
        }

        public boolean getRetentionType() {
            // The boxed false is unboxed for getBoolean, so the result matches a plain false
            // default.
            Boolean dflt = false;
            return extras != null ? extras.getBoolean("com.dorrevo.bikerace.RetentionType", dflt) : dflt;
        }

        /**
         * Also uses the bikeraces prefix; RedirectHelper maps a true value to its WorldCupOpen
         * flag.
         */
        public boolean getWorldCupShop() {
            return extras != null ? extras.getBoolean("com.dorrevo.bikeraces.WorldCupShop", false) : false;
        }

        public boolean getFest() {
            return extras != null ? extras.getBoolean("com.dorrevo.bikeraces.Fest", false) : false;
        }

        public boolean getOpenSingle() {
            return extras != null ? extras.getBoolean("com.dorrevo.bikerace.OpenSingle", false) : false;
        }

        public String getFbRequest() {
            return extras != null ? extras.getString("com.dorrevo.bikerace.FbRequest") : null;
        }

        public String getTournamentId() {
            return extras != null ? extras.getString("com.dorrevo.bikerace.TournamentId") : null;
        }

        public String getQualifyingTournamentId() {
            return extras != null ? extras.getString("com.dorrevo.bikerace.QualifyingTournamentId") : null;
        }

        /**
         * The track world and track level readers take the caller's default instead of a fixed
         * one.
         */
        public int getTrackWorld(int defaultWorld) {
            return extras != null ? extras.getInt("com.dorrevo.bikerace.TrackWorld", defaultWorld) : defaultWorld;
        }

        public int getTrackLevel(int defaultLevel) {
            return extras != null ? extras.getInt("com.dorrevo.bikerace.TrackLevel", defaultLevel) : defaultLevel;
        }

        public boolean getTournamentOpenAll() {
            return extras != null ? extras.getBoolean("com.dorrevo.bikerace.TournamentOpenAll", false) : false;
        }

        public String getTournamentData() {
            return extras != null ? extras.getString("com.dorrevo.bikerace.TournamentData") : null;
        }

        public boolean isRewardedVideoAd() {
            return extras != null ? extras.getBoolean("com.dorrevo.bikerace.IsRewardedVideoAd", false) : false;
        }

        public boolean getFailedToShowVideo() {
            return extras != null ? extras.getBoolean("com.dorrevo.bikerace.FailedToShowVideo", false) : false;
        }

        public String getVideoAdTag() {
            return extras != null ? extras.getString("com.dorrevo.bikerace.VideoAdTag") : null;
        }

        public long getDuelStartTime() {
            return extras != null ? extras.getLong("com.dorrevo.bikerace.DuelStartTime", 0) : 0;
        }

        /**
         * Starts from MAIN and its ordinal; the try around values()[n] catches an out-of-range int
         * and leaves MAIN. Example: a stored 99 with fewer constants throws, the exception is
         * ignored, and MAIN is returned.
         */
        public MainActivity.ScreenType getMainFragment() {
            MainActivity.ScreenType screen = MainActivity.ScreenType.MAIN;
            int screenInt = screen.ordinal();
            if (extras != null) {
                screenInt = extras.getInt("com.dorrevo.bikerace.MainFragment", screenInt);
            }
            try {
                screen = MainActivity.ScreenType.values()[screenInt];
            } catch (Exception ignore) {
            }
            return screen;
        }

        public String getMainErrorMessage() {
            return extras != null ? extras.getString("com.dorrevo.bikerace.MainErrorMessage") : null;
        }

        /**
         * Same fallback pattern as getMainFragment, with DuelActivity.ScreenType.MAIN as the
         * result for a missing key or bad index.
         */
        public DuelActivity.ScreenType getDuelFragment() {
            DuelActivity.ScreenType screen = DuelActivity.ScreenType.MAIN;
            int screenInt = screen.ordinal();
            if (extras != null) {
                screenInt = extras.getInt("com.dorrevo.bikerace.DuelFragment", screenInt);
            }
            try {
                screen = DuelActivity.ScreenType.values()[screenInt];
            } catch (Exception ignore) {
            }
            return screen;
        }

        public int getDuelMissingRubies() {
            return extras != null ? extras.getInt("com.dorrevo.bikerace.DuelMissingRubies", 0) : 0;
        }

        /**
         * Same fallback pattern, with CAN_NOT_OPEN returned for a missing key or an index outside
         * PotState.
         */
        public PotFullFragment.PotState getDuelPotFullState() {
            PotFullFragment.PotState state = PotFullFragment.PotState.CAN_NOT_OPEN;
            int index = state.ordinal();
            if (extras != null) {
                index = extras.getInt("com.dorrevo.bikerace.DuelPotFullState", index);
            }
            try {
                state = PotFullFragment.PotState.values()[index];
            } catch (Exception ignore) {
            }
            return state;
        }

        public boolean getDuelHasStartedUpgrade() {
            return extras != null ? extras.getBoolean("com.dorrevo.bikerace.DuelHasStartedUpgrade", false) : false;
        }

        public boolean getDuelHasFinishedUpgrade() {
            return extras != null ? extras.getBoolean("com.dorrevo.bikerace.DuelHasFinishedUpgrade", false) : false;
        }

        public ChestSchedule.ChestType getDuelPendingOpenChest() {
            // Starts null with -1 as the missing-key default: values()[-1] throws, the catch
            // swallows it, and null comes back. So null stands for no pending chest, whether the
            // key is absent or the index is bad.
            ChestSchedule.ChestType type = null;
            if (extras != null) {
                try {
                    int chestInt = extras.getInt("com.dorrevo.bikerace.DuelPendingOpenChest", -1);
                    type = ChestSchedule.ChestType.values()[chestInt];
                } catch (Exception ignore) {
                }
            }
            return type;
        }

        public boolean getDuelFragmentFlag() {
            return extras != null ? extras.getBoolean("com.dorrevo.bikerace.DuelFragment", false) : false;
        }
    }
}
