/*
 * Holds the ads remote configuration. It covers which ad kinds are enabled, pacing and survey
 * limits, paying-user and first-session rules, provider name lists per ad type for regular and
 * cross-promo ads, and a setup map per provider. Fields are nullable wrappers so that a partial
 * update can be laid over the current values with mergeData, where a null field means absent and
 * keeps what is already there. Most readers turn null into a fixed default, mostly false or 0. The
 * provider queries combine the regular and cross-promo ProvidersByAdType lists into ordered,
 * de-duplicated sets.
 */
package com.eldatec.libs.ads;

import com.google.gson.annotations.SerializedName;
import com.eldatec.libs.ads.network.AdNetwork;
import com.eldatec.libs.remoteconfig.RemoteConfigCustomDataType;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Important: do not alter schema (methods, fields and so on) since this
 * a remote configuration and changes in schema could break it
 */
public class AdsConfig implements RemoteConfigCustomDataType<AdsConfig> {

    /**
     * Shared zero-length result for any missing provider array, so callers can loop over provider
     * lists without null checks.
     */
    private static final String[] EMPTY_PROVIDERS = new String[0];
    /**
     * Returned by getCrossPromoOpeningOneTimeAdTimeoutInSec whenever the timeout field is null.
     */
    private static final float DEFAULT_CROSS_PROMO_OPENING_ONE_TIME_AD_TIMEOUT = 10.0f;
    /**
     * Fallback returned by getRegularProviders and getCrossPromoProviders when their field is
     * null. All three of its arrays are null, so each of its getters yields EMPTY_PROVIDERS.
     */
    private static final ProvidersByAdType EMPTY_PROVIDERS_BY_TYPE = new ProvidersByAdType();

    /**
     * How all ads are enable/disable
     */
    private Boolean enable;

    /**
     * Debug mode flag, default: false
     */
    private Boolean debug;

    /**
     * Each ads is enabled/disable, false by default
     */
    private Boolean intersitialsEnable;
    private Boolean videosEnable;
    private Boolean bannersEnable;

    /**
     * If an ad is shown for user that paid app in order to remove ads, default: false/true for videos
     */
    private Boolean interstitialsShowForPayingUser;
    /**
     * Unlike the banner and interstitial flags, a null here reads as true in
     * isVideoEnabledForPayingUser.
     */
    private Boolean videosShowForPayingUser;
    private Boolean bannersShowForPayingUser;

    /**
     * If ads are allowed on first app session, default: false
     */
    private Boolean intersitialsAllowFirstSession;
    private Boolean videosAllowFirstSession;
    private Boolean bannersAllowFirstSession;

    /**
     * If ads use priority in the list, default: round-robin
     */
    private Boolean useInterstitialPriorityList;
    private Boolean useVideoAdPriorityList;
    private Boolean useBannerPriorityList;

    /**
     * Sets the amount of time (in seconds) to wait between impressions
     */
    private Integer interstitialsMinIntervalSec;

    /**
     * Sets the amount of impressions allowed in one session
     */
    private Integer interstitialsMaxImpressionsPerSession;

    /**
     * Enable or disable cross-promo ads, default: false
     */
    private Boolean crossPromoEnable;

    /**
     * If survey is enabled, default: false
     */
    private Boolean surveyEnable;

    /**
     * How many surveys can be displayed in one session
     */
    private Integer surveysMaxPerSession;

    /**
     * Sets the minimum amount of time in hours between survey displays
     * Default: 0
     */
    private Integer surveysMinIntervalInHours;

    /**
     * For cross-promo: timeout (in seconds) for the opening one-time ad, default: 10
     */
    private Float crossPromoOpeningOneTimeAdTimeoutInSec;

    /**
     * For cross-promo: identification of the campaign for the opening one-time ad
     */
    private String crossPromoOpeningOneTimeAdCurrentCampaign;

    /**
     * For cross-promo: if the opening one-time ad is enabled, default: false
     */
    private Boolean crossPromoOpeningOneTimeAdEnable;

    /**
     * If cross-promo ads have priority, default: false
     */
    private Boolean crossPromoIsPriority;

    /**
     * Providers of ads for each ad type
     */
    @SerializedName("providers")
    private ProvidersByAdType regularProviders;
    /**
     * Kept apart from regularProviders so cross-promo networks can be queried on their own. Unlike
     * regularProviders, it has no SerializedName override.
     */
    private ProvidersByAdType crossPromoProviders;

    /**
     * Configuration for each provider, key is the provider name, and the inner map is the configuration
     */
    private Map<String, Map<String, String>> providersSetup;

    /**
     * Creates an empty configuration
     */
    public AdsConfig() {}

    /**
     * Creates a default configuration
     *
     * @param interstitialPolicy The ad switching policy for interstitial ads
     * @param bannerPolicy The ad switching policy for banner ads
     * @param videoPolicy The ad switching policy for video ads
     * @param interstitials The list with the IDs of the interstitial networks
     * @param banners The list with the IDs of the banner networks
     * @param videos The list with the IDs of the video networks
     */
    AdsConfig(AdsController.SwitchingPolicy interstitialPolicy,
              AdsController.SwitchingPolicy bannerPolicy,
              AdsController.SwitchingPolicy videoPolicy,
              List<String> interstitials,
              List<String> banners,
              List<String> videos)
    {
        // A null or empty list leaves the matching array null, which the getters report as
        // EMPTY_PROVIDERS.
        regularProviders = new ProvidersByAdType(banners, interstitials, videos);
        // Cross-promo starts with no providers for any type, so hasCrossPromoProviders returns
        // false for every type until an update supplies lists.
        crossPromoProviders = new ProvidersByAdType(Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<String>emptyList());

        providersSetup = new HashMap<>();

        // Only PRIORITY sets a flag to true. Any other policy reads back as ROUND_ROBIN from the
        // matching getter.
        useInterstitialPriorityList = interstitialPolicy == AdsController.SwitchingPolicy.PRIORITY;
        useBannerPriorityList = bannerPolicy == AdsController.SwitchingPolicy.PRIORITY;
        useVideoAdPriorityList = videoPolicy == AdsController.SwitchingPolicy.PRIORITY;

        // Every ad kind starts disabled. enable is left null, so isEnabled stays false until it is
        // set or merged.
        intersitialsEnable = false;
        bannersEnable = false;
        videosEnable = false;

        bannersShowForPayingUser = false;
        interstitialsShowForPayingUser = false;
        // Videos default to showing for paying users, which agrees with the null-as-true rule in
        // isVideoEnabledForPayingUser.
        videosShowForPayingUser = true;

        surveyEnable = false;
    }

    /**
     * Lays a partial update over this config field by field: a non-null value in update replaces
     * the current one and a null keeps it, so an update can never reset a field to null. update
     * itself must be non-null. Provider lists and providersSetup are replaced as whole objects,
     * not merged entry by entry. For example, an update whose providers hold only banners drops
     * the current interstitial and video lists.
     */
    @Override
    public void mergeData(AdsConfig update) {
        if (update.enable != null) {
            this.enable = update.enable;
        }
        if (update.debug != null) {
            this.debug = update.debug;
        }
        if (update.bannersEnable != null) {
            this.bannersEnable = update.bannersEnable;
        }
        if (update.bannersAllowFirstSession != null) {
            this.bannersAllowFirstSession = update.bannersAllowFirstSession;
        }
        if (update.bannersShowForPayingUser != null) {
            this.bannersShowForPayingUser = update.bannersShowForPayingUser;
        }
        if (update.intersitialsEnable != null) {
            this.intersitialsEnable = update.intersitialsEnable;
        }
        if (update.intersitialsAllowFirstSession != null) {
            this.intersitialsAllowFirstSession = update.intersitialsAllowFirstSession;
        }
        if (update.interstitialsShowForPayingUser != null) {
            this.interstitialsShowForPayingUser = update.interstitialsShowForPayingUser;
        }
        if (update.interstitialsMinIntervalSec != null) {
            this.interstitialsMinIntervalSec = update.interstitialsMinIntervalSec;
        }
        if (update.interstitialsMaxImpressionsPerSession != null) {
            this.interstitialsMaxImpressionsPerSession = update.interstitialsMaxImpressionsPerSession;
        }
        if (update.videosEnable != null) {
            this.videosEnable = update.videosEnable;
        }
        if (update.videosAllowFirstSession != null) {
            this.videosAllowFirstSession = update.videosAllowFirstSession;
        }
        if (update.videosShowForPayingUser != null) {
            this.videosShowForPayingUser = update.videosShowForPayingUser;
        }
        if (update.crossPromoEnable != null) {
            this.crossPromoEnable = update.crossPromoEnable;
        }
        if (update.surveyEnable != null) {
            this.surveyEnable = update.surveyEnable;
        }
        if (update.surveysMaxPerSession != null) {
            this.surveysMaxPerSession = update.surveysMaxPerSession;
        }
        if (update.surveysMinIntervalInHours != null) {
            this.surveysMinIntervalInHours = update.surveysMinIntervalInHours;
        }
        if (update.useBannerPriorityList != null) {
            this.useBannerPriorityList = update.useBannerPriorityList;
        }
        if (update.useInterstitialPriorityList != null) {
            this.useInterstitialPriorityList = update.useInterstitialPriorityList;
        }
        if (update.useVideoAdPriorityList != null) {
            this.useVideoAdPriorityList = update.useVideoAdPriorityList;
        }
        if (update.regularProviders != null) {
            this.regularProviders = update.regularProviders;
        }
        if (update.crossPromoProviders != null) {
            this.crossPromoProviders = update.crossPromoProviders;
        }
        // The update's map object is taken over as it is, so later setProviderSetup calls write
        // into that same map.
        if (update.providersSetup != null) {
            this.providersSetup = update.providersSetup;
        }
        if (update.crossPromoOpeningOneTimeAdEnable != null) {
            this.crossPromoOpeningOneTimeAdEnable = update.crossPromoOpeningOneTimeAdEnable;
        }
        if (update.crossPromoOpeningOneTimeAdCurrentCampaign != null) {
            this.crossPromoOpeningOneTimeAdCurrentCampaign = update.crossPromoOpeningOneTimeAdCurrentCampaign;
        }
        if (update.crossPromoOpeningOneTimeAdTimeoutInSec != null) {
            this.crossPromoOpeningOneTimeAdTimeoutInSec = update.crossPromoOpeningOneTimeAdTimeoutInSec;
        }
        if (update.crossPromoIsPriority != null) {
            this.crossPromoIsPriority = update.crossPromoIsPriority;
        }
    }

    public boolean isEnabled() {
        // Boolean.TRUE.equals maps both null and false to false.
        return Boolean.TRUE.equals(enable);
    }

    /**
     * Setters store a non-null value, so once set, a field keeps it through any merge whose update
     * leaves that field null.
     */
    public void setEnabled(boolean enabled) {
        this.enable = enabled;
    }

    public boolean isDebug() {
        return Boolean.TRUE.equals(debug);
    }

    public void setDebug(boolean enable) {
        debug = enable;
    }

    public boolean isBannerEnabled() {
        return Boolean.TRUE.equals(bannersEnable);
    }

    public void setBannersEnabled(boolean enabled) {
        this.bannersEnable = enabled;
    }

    public boolean isInterstitialEnabled() {
        return Boolean.TRUE.equals(intersitialsEnable);
    }

    public void setIntersitialsEnabled(boolean enabled) {
        this.intersitialsEnable = enabled;
    }

    public boolean isVideoAdEnabled() {
        return Boolean.TRUE.equals(videosEnable);
    }

    public void setVideoAdEnabled(boolean enabled) {
        this.videosEnable = enabled;
    }

    public boolean isBannerEnabledForPayingUser() {
        // A null flag reads as false, so banners are hidden from paying users unless this is set
        // to true.
        return bannersShowForPayingUser != null && Boolean.TRUE.equals(bannersShowForPayingUser);
    }

    public void setBannersEnabledForPayingUser(boolean enabled) {
        this.bannersShowForPayingUser = enabled;
    }

    public boolean isInterstitialEnabledForPayingUser() {
        return interstitialsShowForPayingUser != null && Boolean.TRUE.equals(interstitialsShowForPayingUser);
    }

    public void setInterstitialsShowForPayingUser(boolean enabled) {
        this.interstitialsShowForPayingUser = enabled;
    }

    public boolean isVideoEnabledForPayingUser() {
        // Null reads as true. A config parsed without videosShowForPayingUser returns true here,
        // while the banner and interstitial checks return false.
        return videosShowForPayingUser == null || Boolean.TRUE.equals(videosShowForPayingUser);
    }

    public void setVideoEnabledForPayingUser(boolean enabled) {
        videosShowForPayingUser = enabled;
    }

    public AdsController.SwitchingPolicy getInterstitialSwitchingPolicy() {
        // Only an explicit true selects PRIORITY; null or false gives ROUND_ROBIN.
        return Boolean.TRUE.equals(useInterstitialPriorityList) ? AdsController.SwitchingPolicy.PRIORITY
                : AdsController.SwitchingPolicy.ROUND_ROBIN;
    }

    public void setUseInterstitialPriorityList(boolean enabled) {
        this.useInterstitialPriorityList = enabled;
    }

    public AdsController.SwitchingPolicy getBannerSwitchingPolicy() {
        return Boolean.TRUE.equals(useBannerPriorityList) ? AdsController.SwitchingPolicy.PRIORITY
                : AdsController.SwitchingPolicy.ROUND_ROBIN;
    }

    public void setUseBannerPriorityList(boolean enabled) {
        this.useBannerPriorityList = enabled;
    }

    public AdsController.SwitchingPolicy getVideoAdSwitchingPolicy() {
        return Boolean.TRUE.equals(useVideoAdPriorityList) ? AdsController.SwitchingPolicy.PRIORITY
                : AdsController.SwitchingPolicy.ROUND_ROBIN;
    }

    public void setUseVideoAdPriorityList(boolean enabled) {
        useVideoAdPriorityList = enabled;
    }

    /**
     * Gets all defined providers in this configuration
     *
     * @return All defined providers in this configuration
     */
    public Set<String> getAllProviders() {
        // Keeps insertion order and collapses duplicates. The survey comes first when enabled,
        // then the regular banner, interstitial and video lists, then the cross-promo ones. For
        // example, regular banners [a, b] and interstitials [b, c] give {a, b, c}. Duplicates are
        // found by exact String equality, so names that differ only in case are both kept.
        Set<String> providers = new LinkedHashSet<>();
        if (isSurveyEnabled()) {
            // When enabled, the survey is reported as a provider under this fixed name, ahead of
            // every listed network.
            providers.add("tfgsurvey");
        }

        // The fields are read directly here, so these null checks take the place of the
        // EMPTY_PROVIDERS_BY_TYPE fallback that the getters give.
        if (regularProviders != null) {
            Collections.addAll(providers, regularProviders.getBannerProviders());
            Collections.addAll(providers, regularProviders.getInterstitialProviders());
            Collections.addAll(providers, regularProviders.getVideoProviders());
        }
        if (crossPromoProviders != null) {
            Collections.addAll(providers, crossPromoProviders.getBannerProviders());
            Collections.addAll(providers, crossPromoProviders.getInterstitialProviders());
            Collections.addAll(providers, crossPromoProviders.getVideoProviders());
        }

        return providers;
    }

    /**
     * Gets all defined providers in this configuration for a listed ad type
     *
     * @param type      The ad type used for finding providers
     * @return All defined providers in this configuration
     */
    public Set<String> getAllProviders(AdType type) {
        // Goes through the getters, whose empty fallback makes a null provider field contribute
        // nothing. A type that matches no case returns an empty set.
        Set<String> providers = new LinkedHashSet<>();
        switch (type) {
            case INTERSTITIAL:
                // Regular providers are added first, so a name present in both lists keeps its
                // regular position in the set.
                Collections.addAll(providers, getRegularProviders().getInterstitialProviders());
                Collections.addAll(providers, getCrossPromoProviders().getInterstitialProviders());
                break;
            case BANNER:
                Collections.addAll(providers, getRegularProviders().getBannerProviders());
                Collections.addAll(providers, getCrossPromoProviders().getBannerProviders());
                break;
            case VIDEO:
                // Add survey here
                if (isSurveyEnabled()) {
                    providers.add("tfgsurvey");
                }

                Collections.addAll(providers, getRegularProviders().getVideoProviders());
                Collections.addAll(providers, getCrossPromoProviders().getVideoProviders());
                break;
        }
        return providers;
    }

    public ProvidersByAdType getRegularProviders() {
        // Never returns null, so callers can chain the array getters directly.
        return regularProviders == null ? EMPTY_PROVIDERS_BY_TYPE : regularProviders;
    }

    public void setRegularProviders(ProvidersByAdType providers) {
        this.regularProviders = providers;
    }

    public boolean isBannersAllowedOnFirstSession() {
        return Boolean.TRUE.equals(bannersAllowFirstSession);
    }

    public void setBannersAllowedOnFirstSession(boolean allow) {
        bannersAllowFirstSession = allow;
    }

    public boolean isInterstitialsAllowedOnFirstSession() {
        return Boolean.TRUE.equals(intersitialsAllowFirstSession);
    }

    public void setIntersitialsAllowedOnFirstSession(boolean allow) {
        intersitialsAllowFirstSession = allow;
    }

    /**
     * Null reads as 0, the same as an explicit 0.
     */
    public int getInterstitialsMinIntervalSec() {
        return interstitialsMinIntervalSec == null ? 0 : interstitialsMinIntervalSec;
    }

    public void setInterstitialsMinIntervalSec(int minIntervalSec) {
        interstitialsMinIntervalSec = minIntervalSec;
    }

    /**
     * Null reads as 0, the same as an explicit 0.
     */
    public int getInterstitialsMaxImpressionsPerSession() {
        return interstitialsMaxImpressionsPerSession == null ? 0 : interstitialsMaxImpressionsPerSession;
    }

    public void setInterstitialsMaxImpressionsPerSession(int maxPerSession) {
        interstitialsMaxImpressionsPerSession = maxPerSession;
    }

    public boolean isVideosAllowedOnFirstSession() {
        return Boolean.TRUE.equals(videosAllowFirstSession);
    }

    public void setVideosAllowedOnFirstSession(boolean allow) {
        videosAllowFirstSession = allow;
    }

    public boolean isCrossPromoEnabled() {
        return Boolean.TRUE.equals(crossPromoEnable);
    }

    public void setCrossPromoEnabled(boolean enabled) {
        crossPromoEnable = enabled;
    }

    public boolean isSurveyEnabled() {
        return Boolean.TRUE.equals(surveyEnable);
    }

    public void setSurveyEnabled(boolean enabled) {
        surveyEnable = enabled;
    }

    /**
     * Null reads as 0, the same as an explicit 0.
     */
    public int getSurveysMaxPerSession() {
        return surveysMaxPerSession == null ? 0 : surveysMaxPerSession;
    }

    public void setSurveysMaxPerSession(int maxPerSession) {
        surveysMaxPerSession = maxPerSession;
    }

    public int getSurveysMinIntervalInHours() {
        return surveysMinIntervalInHours == null ? 0 : surveysMinIntervalInHours;
    }

    /**
     * Accepts null, which reads back as 0.
     */
    public void setSurveysMinIntervalInHours(Integer minIntervalInHours) {
        surveysMinIntervalInHours = minIntervalInHours;
    }

    public ProvidersByAdType getCrossPromoProviders() {
        return crossPromoProviders == null ? EMPTY_PROVIDERS_BY_TYPE : crossPromoProviders;
    }

    public void setCrossPromoProviders(ProvidersByAdType providers) {
        this.crossPromoProviders = providers;
    }

    public boolean isCrossPromoOpeningOneTimeAdEnable() {
        return Boolean.TRUE.equals(crossPromoOpeningOneTimeAdEnable);
    }

    public void setCrossPromoOpeningOneTimeAdEnable(boolean enabled) {
        crossPromoOpeningOneTimeAdEnable = enabled;
    }

    public String getCrossPromoOpeningOneTimeAdCurrentCampaign() {
        // May return null, because no default is applied to the campaign.
        return crossPromoOpeningOneTimeAdCurrentCampaign;
    }

    public void setCrossPromoOpeningOneTimeAdCurrentCampaign(String campaignID) {
        crossPromoOpeningOneTimeAdCurrentCampaign = campaignID;
    }

    public float getCrossPromoOpeningOneTimeAdTimeoutInSec() {
        // Falls back to 10 seconds when the field is unset or was set to null through the setter.
        return crossPromoOpeningOneTimeAdTimeoutInSec == null ? DEFAULT_CROSS_PROMO_OPENING_ONE_TIME_AD_TIMEOUT
                                                              : crossPromoOpeningOneTimeAdTimeoutInSec;
    }

    public void setCrossPromoOpeningOneTimeAdTimeoutInSec(Float timeout) {
        crossPromoOpeningOneTimeAdTimeoutInSec = timeout;
    }

    public boolean isCrossPromoPriority() {
        return Boolean.TRUE.equals(crossPromoIsPriority);
    }

    public void setCrossPromoIsPriority(boolean enabled) {
        crossPromoIsPriority = enabled;
    }

    public boolean hasCrossPromoProviders(AdType type) {
        // Reading the field directly gives the same result as getCrossPromoProviders: a null field
        // means there are no providers.
        if (crossPromoProviders == null) {
            return false;
        }

        // Each case is true only if the matching array has at least one entry.
        switch (type) {
            case INTERSTITIAL:
                return crossPromoProviders.getInterstitialProviders().length > 0;
            case BANNER:
                return crossPromoProviders.getBannerProviders().length > 0;
            case VIDEO:
                return crossPromoProviders.getVideoProviders().length > 0;
            default:
                return false;
        }
    }

    /**
     * The lookup is exact and case-sensitive. A stored inner map is returned itself, not a copy,
     * so caller changes reach this config. A missing provider or map gives the immutable empty map
     * instead.
     */
    public Map<String, String> getProviderSetup(String provider) {
        if (providersSetup == null) {
            return Collections.emptyMap();
        }

        final Map<String, String> config = providersSetup.get(provider);
        return config == null ? Collections.<String, String>emptyMap() : config;
    }

    public Map<String, String> getProviderSetup(AdNetwork network) {
        // Lowercasing with Locale.US keeps the key independent of the device locale; for example,
        // "ExampleNet" looks up "examplenet". Remote setup keys must therefore be lowercase to be
        // found through this overload.
        return getProviderSetup(network.getProviderName().toLowerCase(Locale.US));
    }

    /**
     * Adds or overrides the config of a provider with the config of the given network
     *
     * @param network the network with the config {@link AdNetwork#getConfig()}
     */
    public void setProviderSetup(AdNetwork network) {
        // Created on demand because the no-argument constructor leaves the map null.
        if (this.providersSetup == null) {
            this.providersSetup = new HashMap<>();
        }

        // The key is the provider name lowercased with Locale.US, matching getProviderSetup, and
        // any earlier setup under that key is replaced.
        providersSetup.put(network.getProviderName().toLowerCase(Locale.US), network.getConfig());
    }

    /**
     * Provider name lists for the three ad types. Each getter returns the stored array itself, so
     * writing into it changes this object; a missing list returns the shared EMPTY_PROVIDERS.
     */
    public static class ProvidersByAdType {

        private String[] banners;

        private String[] interstitials;

        private String[] videos;

        /**
         * Used for empty instances such as EMPTY_PROVIDERS_BY_TYPE; every list stays null.
         */
        public ProvidersByAdType() {

        }

        public ProvidersByAdType(List<String> banners,
                                 List<String> interstitials,
                                 List<String> videos)
        {
            // Only non-empty lists are copied into arrays. An empty list is stored as null, which
            // reads back the same as an empty array.
            if (banners != null && !banners.isEmpty()) {
                // toArray copies the elements into a new array, so later changes to the caller's
                // list do not reach this object.
                this.banners = banners.toArray(new String[banners.size()]);
            }

            if (interstitials != null && !interstitials.isEmpty()) {
                this.interstitials = interstitials.toArray(new String[interstitials.size()]);
            }

            if (videos != null && !videos.isEmpty()) {
                this.videos = videos.toArray(new String[videos.size()]);
            }
        }

        public String[] getBannerProviders() {
            return banners == null? EMPTY_PROVIDERS: banners;
        }

        public String[] getInterstitialProviders() {
            return interstitials == null? EMPTY_PROVIDERS: interstitials;
        }

        public String[] getVideoProviders() {
            return videos == null? EMPTY_PROVIDERS: videos;
        }

        /**
         * Is registered provider in a list of some ad type
         *
         * @param provider The provider name
         * @param type The ad type
         * @return True if provider is registered, otherwise false
         */
        public boolean isRegistered(String provider, AdType type) {
            // Starts empty so that a type matching no case finds nothing.
            String[] providers = EMPTY_PROVIDERS;
            switch (type) {
                case INTERSTITIAL:
                    providers = getInterstitialProviders();
                    break;
                case BANNER:
                    providers = getBannerProviders();
                    break;
                case VIDEO:
                    providers = getVideoProviders();
                    break;
            }

            // Matching ignores case, unlike the set built by getAllProviders, so
            // isRegistered("NetA", BANNER) is true when banners hold "neta". provider must be
            // non-null, or equalsIgnoreCase throws.
            for (String adNetwork : providers) {
                if (provider.equalsIgnoreCase(adNetwork)) {
                    return true;
                }
            }
            return false;
        }
    }
}
