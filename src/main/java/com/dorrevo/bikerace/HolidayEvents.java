/*
 * Decides whether each seasonal bike's event is running and supplies its countdown text, refresh
 * interval and banner. holidayFor maps a bike type to one of eight shared Holiday instances, and
 * the static facade methods forward to it, returning false, 0 or an empty string for bikes without
 * a holiday. Every Holiday reads its disabled flag, start, end and banner from AppRemoteConfig on
 * each call, so config changes apply on the next check. Times are compared against NtpTime's
 * current time in milliseconds.
 */
package com.dorrevo.bikerace;

import android.content.Context;

import com.dorrevo.clock.NtpTime;

import java.util.Locale;

public class HolidayEvents {
    /**
     * Contract each seasonal event implements; in this file getTimeLeft returns a refresh
     * interval, not the remaining time.
     */
    public interface Holiday {
        boolean isActive(Context context);
        boolean isPromoted(Context context);
        long getTimeLeft(Context context);
        String getTimeLeftText(Context context);
        String getBanner();
    }

    /**
     * Stateless instances created once with the class and handed out by holidayFor.
     */
    private final static Holiday halloween = new HalloweenHoliday();
    private final static Holiday thanksgiving = new ThanksgivingHoliday();
    private final static Holiday santa = new SantaHoliday();
    private final static Holiday easter = new EasterHoliday();
    private final static Holiday superBowl = new SuperBowlHoliday();
    private final static Holiday julyFourth = new JulyFourthHoliday();
    private final static Holiday santaHog = new SantaHogHoliday();
    private final static Holiday valentines = new ValentinesHoliday();

    private static Holiday holidayFor(Bike.BikeType type) {
        // type must be non-null, since switching on a null enum throws NullPointerException; any
        // bike type without a case falls through to the null below.
        switch(type) {
            case HALLOWEEN:
                return halloween;
            case THANKSGIVING:
                return thanksgiving;
            case SANTA_HOG:
                return santaHog;
            case SANTA:
                return santa;
            case EASTER:
                return easter;
            case SUPER_BOWL:
                return superBowl;
            case JULY_FOURTH:
                return julyFourth;
            case VALENTINES:
                return valentines;
        }

        // not a holiday bike
        return null;
    }

    /**
     * Bikes without a holiday always report inactive here.
     */
    public static boolean isHolidayActive(Context context, Bike.BikeType type) {
        Holiday holiday = holidayFor(type);
        if(holiday == null)
            return false;

        return holiday.isActive(context);
    }

    public static boolean isHolidayPromoted(Context context, Bike.BikeType type) {
        Holiday holiday = holidayFor(type);
        if(holiday == null)
            return false;

        return holiday.isPromoted(context);
    }

    /**
     * Returns 0 for bikes without a holiday, distinct from the -1 an expired holiday reports and
     * the 1000 a running one reports.
     */
    public static long getHolidayTimeLeft(Context context, Bike.BikeType type) {
        Holiday holiday = holidayFor(type);
        if(holiday == null)
            return 0;

        return holiday.getTimeLeft(context);
    }
    public static String getHolidayTimeLeftText(Context context, Bike.BikeType type) {
        Holiday holiday = holidayFor(type);
        if(holiday == null)
            return "";

        return holiday.getTimeLeftText(context);
    }

    public static String getHolidayBanner(Bike.BikeType type) {
        Holiday holiday = holidayFor(type);
        if(holiday == null)
            return "";

        return holiday.getBanner();
    }

    /**
     * Splits the remaining milliseconds into days, hours, minutes and seconds and drops leading
     * zero units; e.g. 90061000 ms gives "1d 1h 1m 1s", and 59000 ms gives "59s".
     */
    private static String formatTimeLeft(long endDate) {
        long diff = endDate - NtpTime.currentTime().getTime();
        if(diff < 0) {
            // Only a negative difference counts as expired; exactly at the end time the text is
            // "0s".
            return "Time expired";
        }

        long days = diff / 86400000;
        diff = diff - days * 86400000;
        long hours = diff / 3600000;
        diff = diff - hours * 3600000;
        long minutes = diff / 60000;
        diff = diff - minutes * 60000;
        long seconds = diff / 1000;

        // Lower units stay once a higher one is shown, so 86400000 ms plus 5000 ms reads "1d 0h 0m
        // 5s".
        if(days > 0) {
            return String.format(Locale.US, "%dd %dh %dm %ds", days, hours, minutes, seconds);
        } else if(hours > 0) {
            return String.format(Locale.US, "%dh %dm %ds", hours, minutes, seconds);
        } else if(minutes > 0) {
            return String.format(Locale.US, "%dm %ds", minutes, seconds);
        } else {
            return String.format(Locale.US, "%ds", seconds);
        }
    }

    /**
     * A running holiday asks for a one-second refresh, matching the seconds resolution of
     * formatTimeLeft; -1 marks that the end has passed.
     */
    private static long getRefreshInterval(long endDate) {
        long diff = endDate - NtpTime.currentTime().getTime();
        if(diff < 0) {
            return -1;
        } else {
            return 1000;
        }
    }

    private static boolean isWithinWindow(Context context, Bike.BikeType type, boolean disabled, long startTimestamp, long endTimestamp) {
        // only bikes reported by GameProgress are limited to the configured window
        if(GameProgress.getInstance().isBikeAvailable(type)) {
            // The disabled flag takes precedence over the dates, so a disabled holiday is inactive
            // even inside its window.
            if(disabled) {
                return false;
            }

            long now = NtpTime.currentTime().getTime();
            // Start is inclusive and end exclusive: at now equal to endTimestamp the holiday is
            // already over, while formatTimeLeft still shows "0s".
            if(now < startTimestamp || now >= endTimestamp) {
                return false;
            }
        }

        return true;
    }

    /**
     * Event for the HALLOWEEN bike; window, countdown and banner all come from the Halloween keys
     * in remote config.
     */
    private static class HalloweenHoliday implements Holiday {
        @Override
        public boolean isActive(Context context) {
            AppRemoteConfig config = AppRemoteConfig.getInstance();
            return isWithinWindow(context, Bike.BikeType.HALLOWEEN, config.isHalloweenDisabled(),
                    config.getHalloweenStartTime(), config.getHalloweenEndTime());
        }

        @Override
        public boolean isPromoted(Context context) {
            // Promotion has no separate condition: the event is promoted exactly while it is
            // active.
            return isActive(context);
        }

        @Override
        public long getTimeLeft(Context context) {
            // Gives the refresh interval for the Halloween end time, 1000 or -1, not the remaining
            // milliseconds.
            return getRefreshInterval(AppRemoteConfig.getInstance().getHalloweenEndTime());
        }

        @Override
        public String getTimeLeftText(Context context) {
            return formatTimeLeft(AppRemoteConfig.getInstance().getHalloweenEndTime());
        }

        @Override
        public String getBanner() {
            return AppRemoteConfig.getInstance().getHalloweenBanner();
        }
    }

    /**
     * Event for the THANKSGIVING bike, built like the others but driven by the Thanksgiving config
     * keys.
     */
    private static class ThanksgivingHoliday implements Holiday {

        @Override
        public boolean isActive(Context context) {
            AppRemoteConfig config = AppRemoteConfig.getInstance();
            // Config is fetched again on each call, so a remote update to the dates takes effect
            // on the next check.
            return isWithinWindow(context, Bike.BikeType.THANKSGIVING, config.isThanksgivingDisabled(),
                    config.getThanksgivingStartTime(), config.getThanksgivingEndTime());
        }

        @Override
        public boolean isPromoted(Context context) {
            return isActive(context);
        }

        @Override
        public long getTimeLeft(Context context) {
            return getRefreshInterval(AppRemoteConfig.getInstance().getThanksgivingEndTime());
        }

        @Override
        public String getTimeLeftText(Context context) {
            return formatTimeLeft(AppRemoteConfig.getInstance().getThanksgivingEndTime());
        }

        @Override
        public String getBanner() {
            return AppRemoteConfig.getInstance().getThanksgivingBanner();
        }
    }

    /**
     * Event for the SANTA bike; it is independent of SantaHogHoliday, which has its own flag,
     * dates and banner, so the two can run at different times.
     */
    private static class SantaHoliday implements Holiday {
        @Override
        public boolean isActive(Context context) {
            AppRemoteConfig config = AppRemoteConfig.getInstance();
            return isWithinWindow(context, Bike.BikeType.SANTA, config.isSantaDisabled(),
                    config.getSantaStartTime(), config.getSantaEndTime());
        }

        @Override
        public boolean isPromoted(Context context) {
            return isActive(context);
        }

        @Override
        public long getTimeLeft(Context context) {
            return getRefreshInterval(AppRemoteConfig.getInstance().getSantaEndTime());
        }

        @Override
        public String getTimeLeftText(Context context) {
            return formatTimeLeft(AppRemoteConfig.getInstance().getSantaEndTime());
        }

        @Override
        public String getBanner() {
            return AppRemoteConfig.getInstance().getSantaBanner();
        }
    }

    /**
     * Event for the SANTA_HOG bike, with its disabled flag, dates and banner taken from the
     * SantaHog config keys.
     */
    private static class SantaHogHoliday implements Holiday {

        @Override
        public boolean isActive(Context context) {
            AppRemoteConfig config = AppRemoteConfig.getInstance();
            return isWithinWindow(context, Bike.BikeType.SANTA_HOG, config.isSantaHogDisabled(),
                    config.getSantaHogStartTime(), config.getSantaHogEndTime());
        }

        @Override
        public boolean isPromoted(Context context) {
            return isActive(context);
        }

        @Override
        public long getTimeLeft(Context context) {
            return getRefreshInterval(AppRemoteConfig.getInstance().getSantaHogEndTime());
        }

        @Override
        public String getTimeLeftText(Context context) {
            return formatTimeLeft(AppRemoteConfig.getInstance().getSantaHogEndTime());
        }

        @Override
        public String getBanner() {
            return AppRemoteConfig.getInstance().getSantaHogBanner();
        }
    }

    /**
     * Event for the EASTER bike; the active check and the countdown read the same end time, so the
     * countdown hits zero as the event turns inactive.
     */
    private static class EasterHoliday implements Holiday {

        @Override
        public boolean isActive(Context context) {
            AppRemoteConfig config = AppRemoteConfig.getInstance();
            return isWithinWindow(context, Bike.BikeType.EASTER, config.isEasterDisabled(),
                    config.getEasterStartTime(), config.getEasterEndTime());
        }

        @Override
        public boolean isPromoted(Context context) {
            return isActive(context);
        }

        @Override
        public long getTimeLeft(Context context) {
            return getRefreshInterval(AppRemoteConfig.getInstance().getEasterEndTime());
        }

        @Override
        public String getTimeLeftText(Context context) {
            return formatTimeLeft(AppRemoteConfig.getInstance().getEasterEndTime());
        }

        @Override
        public String getBanner() {
            return AppRemoteConfig.getInstance().getEasterBanner();
        }
    }

    /**
     * Event for the SUPER_BOWL bike, configured through the SuperBowl keys.
     */
    private static class SuperBowlHoliday implements Holiday {

        @Override
        public boolean isActive(Context context) {
            AppRemoteConfig config = AppRemoteConfig.getInstance();
            return isWithinWindow(context, Bike.BikeType.SUPER_BOWL, config.isSuperBowlDisabled(),
                    config.getSuperBowlStartTime(), config.getSuperBowlEndTime());
        }

        @Override
        public boolean isPromoted(Context context) {
            return isActive(context);
        }

        @Override
        public long getTimeLeft(Context context) {
            return getRefreshInterval(AppRemoteConfig.getInstance().getSuperBowlEndTime());
        }

        @Override
        public String getTimeLeftText(Context context) {
            return formatTimeLeft(AppRemoteConfig.getInstance().getSuperBowlEndTime());
        }

        @Override
        public String getBanner() {
            return AppRemoteConfig.getInstance().getSuperBowlBanner();
        }
    }

    /**
     * Event for the JULY_FOURTH bike, configured through the JulyFourth keys.
     */
    private static class JulyFourthHoliday implements Holiday {

        @Override
        public boolean isActive(Context context) {
            AppRemoteConfig config = AppRemoteConfig.getInstance();
            return isWithinWindow(context, Bike.BikeType.JULY_FOURTH, config.isJulyFourthDisabled(),
                    config.getJulyFourthStartTime(), config.getJulyFourthEndTime());
        }

        @Override
        public boolean isPromoted(Context context) {
            return isActive(context);
        }

        @Override
        public long getTimeLeft(Context context) {
            return getRefreshInterval(AppRemoteConfig.getInstance().getJulyFourthEndTime());
        }

        @Override
        public String getTimeLeftText(Context context) {
            return formatTimeLeft(AppRemoteConfig.getInstance().getJulyFourthEndTime());
        }

        @Override
        public String getBanner() {
            return AppRemoteConfig.getInstance().getJulyFourthBanner();
        }
    }

    /**
     * Event for the VALENTINES bike; like every holiday here, getBanner takes no context and
     * returns whatever banner string the config holds.
     */
    private static class ValentinesHoliday implements Holiday {
        @Override
        public boolean isActive(Context context) {
            AppRemoteConfig config = AppRemoteConfig.getInstance();
            return isWithinWindow(context, Bike.BikeType.VALENTINES, config.isValentinesDisabled(),
                config.getValentinesStartTime(), config.getValentinesEndTime());
        }

        @Override
        public boolean isPromoted(Context context) {
            return isActive(context);
        }

        @Override
        public long getTimeLeft(Context context) {
            return getRefreshInterval(AppRemoteConfig.getInstance().getValentinesEndTime());
        }

        @Override
        public String getTimeLeftText(Context context) {
            return formatTimeLeft(AppRemoteConfig.getInstance().getValentinesEndTime());
        }

        @Override
        public String getBanner() {
            return AppRemoteConfig.getInstance().getValentinesBanner();
        }
    }
}
