/*
 * Drives the fest prize machine: single spins, batch spins, and fetching the machine's spin price
 * and news. spin and spinBatch POST to the player's spin endpoints and turn each returned
 * present_item into a PresentItem, through parseBike (a FestLookup code) or parsePart (a
 * FestCatalog lookup). For each resolved item they call player.chargeChest and log analytics, then
 * notify the listener. fetchNews GETs the machine state with a ten-minute cache and, on a fresh
 * response, replaces spinPrice, newsMessage, newsExpiry and news together. The spin callbacks send
 * HTTP 402 to onFailure and other errors, exceptions and unresolved presents to onEmpty.
 */
package com.dorrevo.bikerace.fest;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.BuildFlags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FestMachine {
    private ApiClient api;
    private PlayerProfile player;
    private FestCatalog festCatalog;
    /**
     * spinPrice, newsMessage, newsExpiry and news are written only by parseNews; until fetchNews
     * has parsed a fresh response they hold 0, null, 0 and null.
     */
    private int spinPrice;
    private String newsMessage;
    private long newsExpiry;
    private News news;

    FestMachine(ApiClient apiClient, FestCatalog catalog, PlayerProfile player) {
        this.api = apiClient;
        this.player = player;
        this.festCatalog = catalog;
    }

    public int getSpinPrice() {
        return this.spinPrice;
    }

    public String getNewsMessage() {
        return this.newsMessage;
    }

    public long getNewsExpiry() {
        return this.newsExpiry;
    }

    public News getNews() {
        return this.news;
    }

    /**
     * onFailure is reached only for HTTP 402. Other error codes, exceptions, unparseable bodies
     * and unresolvable presents all arrive as onEmpty.
     */
    public interface SpinListener {
        void onResult(PresentItem present, boolean merged);
        void onEmpty();
        void onFailure();
    }

    /**
     * The two arrays are parallel: presents[i] and mergedArray[i] describe the same spin, and
     * presents[i] is null where that spin's present could not be resolved.
     */
    public interface BatchSpinListener {
        void onResult(PresentItem[] presents, Boolean[] mergedArray);
        void onEmpty();
        void onFailure();
    }

    public interface NewsListener {
        void onSuccess();
        void onFailure();
    }

    /**
     * Labels are the strings matched against the news "type" field. NONE's empty label also
     * matches the empty string that optString returns when that field is absent.
     */
    public enum NewsType {
        NONE (""),
        RARITY ("rarity"),
        CATEGORY ("category"),
        POWER ("power");

        private String label;

        private NewsType(String newLabel) {
            label = newLabel;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * Linear search by label; an unrecognized label returns null, and parseNews turns that
         * null into NONE.
         */
        public static NewsType fromLabel(String label) {
            for (NewsType type: values()) {
                if (type.toString().equals(label)) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * Tagged value: the type decides which one of rarity, category or power is meaningful, and the
     * unused ints are -1. parseNews never builds a NONE instance; it leaves news null instead.
     */
    public static class News {
        private News(NewsType type, int rarity, int category, BikePower power) {
            this.type = type;
            this.rarity = rarity;
            this.category = category;
            this.power = power;
        }

        private static News ofRarity(int rarity) {
            return new News(NewsType.RARITY, rarity, -1, null);
        }

        private static News ofCategory(int category) {
            return new News(NewsType.CATEGORY, -1, category, null);
        }

        private static News ofPower(BikePower power) {
            return new News(NewsType.POWER, -1, -1, power);
        }

        private NewsType type;
        private int rarity;
        private int category;
        private BikePower power;

        public NewsType getType() {
            return this.type;
        }

        /**
         * Each of the three getters throws IllegalStateException unless the type matches, so
         * callers should switch on getType first.
         */
        public int getRarity() {
            if (this.type != NewsType.RARITY) {
                throw new IllegalStateException();
            }
            return rarity;
        }

        public int getCategory() {
            if (this.type != NewsType.CATEGORY) {
                throw new IllegalStateException();
            }
            return category;
        }

        public BikePower getPower() {
            if (this.type != NewsType.POWER) {
                throw new IllegalStateException();
            }
            return power;
        }
    }

    /**
     * A spin result is either a whole bike or a part together with the bike it belongs to;
     * partType stays null for BIKE items.
     */
    public static class PresentItem {
        private Bike.BikeType bikeType;
        private FestBikePart.PartType partType;
        private PresentKind kind;

        public enum PresentKind {
            BIKE,
            PART;
        }

        public PresentItem(Bike.BikeType bType) {
            bikeType = bType;
            kind = PresentKind.BIKE;
        }

        public PresentItem(Bike.BikeType bType, FestBikePart.PartType pType) {
            this.partType = pType;
            this.bikeType = bType;
            this.kind = PresentKind.PART;
        }

        public Bike.BikeType getBikeType() {
            return this.bikeType;
        }

        public FestBikePart.PartType getPartType() {
            return this.partType;
        }

        public PresentKind getKind() {
            return this.kind;
        }
    }

    public void spin(final SpinListener listener) {
        api.post(
                FestEndpoints.MachineEndpoints.machineSpinsPath(player.getUserId()),
                null,
                null,
                200,
                new ApiCallback() {
                    @Override
                    public void onResponse(String content) {
                        try {
                            // With no listener, the response is dropped before parsing, so
                            // chargeChest and analytics are skipped as well.
                            if (listener == null) return;

                            JSONObject parsed = new JSONObject(content);
                            JSONObject spin = parsed.getJSONObject("machine_spin");
                            JSONObject presentItem = spin.getJSONObject("present_item");
                            final String kind = presentItem.getString("type");
                            // merged depends only on whether a merged_bike object is present; its
                            // contents are not read.
                            final boolean merged = spin.optJSONObject("merged_bike") != null;

                            PresentItem item = null;
                            final Bike.BikeType bType;
                            final FestBikePart part;
                            
                            // A bike code unknown to FestLookup, or a part whose catalog entry has
                            // no bike or no definition, leaves item null and leads to onEmpty.
                            if (kind.equals("bike") && (bType = parseBike(presentItem)) != null) {
                                item = new PresentItem(bType);
                            } else if (kind.equals("part") && (part = parsePart(presentItem)) != null &&
                                    part.getBike() != null && part.getDefinition() != null) {
                                item = new PresentItem(part.getBike(), part.getDefinition());
                            }

                            if (item != null) {
                                // chargeChest runs before the listener is told and is skipped for
                                // empty results.
                                player.chargeChest();
                                listener.onResult(item, merged);
                                // A bike present is logged as RUBY_CHEST, and a part only when
                                // merged_bike came back (COMPLETED); a part that completed no
                                // merge logs no bike event. In the part case, the bike type logged
                                // is the part's bike.
                                AnalyticsTracker.TournamentBikeSource bikeSource = null;
                                if (item.getKind() == PresentItem.PresentKind.BIKE) {
                                    bikeSource = AnalyticsTracker.TournamentBikeSource.RUBY_CHEST;
                                } else if (merged) {
                                    bikeSource = AnalyticsTracker.TournamentBikeSource.COMPLETED;
                                }
                                if (bikeSource != null) {
                                    Bike.BikeType bikeType = item.getBikeType();
                                    // Assumes the catalog has info for every type a spin can
                                    // return; a null here throws, and the catch below then calls
                                    // onEmpty even though onResult has already fired.
                                    FestRank.FestDefinition festDefinition = FestManager.getInstance().getCatalog().getBikeInfo(bikeType);
                                    int stars = festDefinition.getCategory();
                                    String name = festDefinition.getName();
                                    AnalyticsTracker.getInstance().trackGotTournamentBike(bikeSource, name, stars, AnalyticsTracker.TournamentRewardSource.RUBY_CHEST);
                                }
                                AnalyticsTracker.getInstance().trackGarageVar(
                                        AnalyticsTracker.GarageVarKind.CHEST_BONUS,
                                        1,
                                        player.getSlotCount(),
                                        player.getReservedSlots()

                                );
                            } else {
                                listener.onEmpty();
                            }
                        } catch (Exception ex) {
                            // Parse errors, and exceptions thrown by the listener or analytics,
                            // all end here; listener is known to be non-null, because a null
                            // listener returned before anything could throw.
                            listener.onEmpty();
                        }
                    }

                    @Override
                    public void onCached() {
                        // Throws if the client ever reports a cached reply for this POST.
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void onError(int code, String body, String msg) {
                        if (listener != null) {
                            switch (code) {
                                // 402 (HTTP Payment Required) is the only status routed to
                                // onFailure; every other error status becomes onEmpty.
                                case 402:
                                    listener.onFailure();
                                    break;

                                default:
                                    listener.onEmpty();
                            }
                        }
                    }

                    @Override
                    public void onException(Throwable t) {
                        if (listener != null) {
                            listener.onEmpty();
                        }
                    }
                },
                this.player
        );
    }

    /**
     * Applies the same per-spin parsing as spin to each element of machine_spin_batch and delivers
     * a single onResult with both arrays at the end.
     */
    public void spinBatch(final BatchSpinListener listener) {
        api.post(
                FestEndpoints.MachineEndpoints.machineSpinsBatchPath(player.getUserId()),
                null,
                null,
                200,
                new ApiCallback() {
                    @Override
                    public void onResponse(String content) {
                        try {
                            if (listener == null) return;

                            JSONObject parsed = new JSONObject(content);
                            JSONArray array = parsed.getJSONArray("machine_spin_batch");

                            PresentItem[] items = new PresentItem[array.length()];
                            Boolean[] merges = new Boolean[array.length()];
                            Bike.BikeType bType;
                            FestBikePart part;

                            for (int index = 0; index < items.length; index++) {
                                JSONObject spin = array.getJSONObject(index);
                                JSONObject presentItem = spin.getJSONObject("present_item");
                                final String kind = presentItem.getString("type");
                                merges[index] = spin.optJSONObject("merged_bike") != null;

                                items[index] = null;
                                if (kind.equals("bike") && (bType = parseBike(presentItem)) != null) {
                                    items[index] = new PresentItem(bType);
                                } else if (kind.equals("part") && (part = parsePart(presentItem)) != null &&
                                        part.getBike() != null && part.getDefinition() != null) {
                                    items[index] = new PresentItem(part.getBike(), part.getDefinition());
                                }

                                if (items[index] != null) {
                                    player.chargeChest();
                                    AnalyticsTracker.TournamentBikeSource bikeSource = null;
                                    if (items[index].getKind() == PresentItem.PresentKind.BIKE) {
                                        bikeSource = AnalyticsTracker.TournamentBikeSource.RUBY_CHEST;
                                    } else if (merges[index]) {
                                        bikeSource = AnalyticsTracker.TournamentBikeSource.COMPLETED;
                                    }
                                    if (bikeSource != null) {
                                        Bike.BikeType bikeType = items[index].getBikeType();
                                        FestRank.FestDefinition festDefinition = FestManager.getInstance().getCatalog().getBikeInfo(bikeType);
                                        int stars = festDefinition.getCategory();
                                        String name = festDefinition.getName();
                                        AnalyticsTracker.getInstance().trackGotTournamentBike(bikeSource, name, stars, AnalyticsTracker.TournamentRewardSource.RUBY_CHEST);
                                    }
                                    AnalyticsTracker.getInstance().trackGarageVar(
                                            AnalyticsTracker.GarageVarKind.CHEST_BONUS,
                                            1,
                                            player.getSlotCount(),
                                            player.getReservedSlots()
                                    );
                                } else {
                                    // The loop keeps going after an unresolved element. For
                                    // example, with three spins where the second has an unknown
                                    // bike code, the listener gets onEmpty and then
                                    // onResult([item0, null, item2], [..]).
                                    listener.onEmpty();
                                }
                            }

                            // Reached only if every element parsed without throwing; an exception
                            // partway through skips onResult entirely, even though chargeChest has
                            // already run for the earlier elements.
                            listener.onResult(items, merges);
                        } catch (Exception ex) {
                            listener.onEmpty();
                        }
                    }

                    @Override
                    public void onCached() {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void onError(int code, String body, String msg) {
                        if (listener != null) {
                            switch (code) {
                                case 402:
                                    listener.onFailure();
                                    break;

                                default:
                                    listener.onEmpty();
                            }
                        }
                    }

                    @Override
                    public void onException(Throwable t) {
                        if (listener != null) {
                            listener.onEmpty();
                        }
                    }
                },
                this.player
        );
    }

    public void fetchNews(final NewsListener listener) {
        int ttl = 10 * 60 * 1000; // 10min cache
        this.api.get(
                FestEndpoints.MachineEndpoints.machinePath(),
                ttl,
                200,
                new ApiCallback() {
                    @Override
                    public void onResponse(String content) {
                        try {
                            // A fresh body replaces all four machine fields. On a parse error none
                            // of them change, because parseNews assigns them only at its end.
                            parseNews(content);
                            if (listener != null) listener.onSuccess();
                        } catch (Exception ex) {
                            if (BuildFlags.isDebug()) ex.printStackTrace();
                            if (listener != null) listener.onFailure();
                        }
                    }

                    @Override
                    public void onCached() {
                        try {
                            // A cached reply leaves the fields as an earlier parse stored them,
                            // and those are what the listener will read.
                            if (listener != null) listener.onSuccess();
                        } catch (Exception ex) {
                            if (BuildFlags.isDebug()) ex.printStackTrace();
                            if (listener != null) listener.onFailure();
                        }
                    }

                    @Override
                    public void onError(int code, String body, String msg) {
                        if (listener != null) listener.onFailure();
                    }

                    @Override
                    public void onException(Throwable t) {
                        if (listener != null) listener.onFailure();
                    }
                },
                this
        );
    }

    /**
     * Returns null rather than throwing: a missing type, bike_id or part_id makes getString throw,
     * which is caught (and printed in debug builds) and leaves temp null.
     */
    private FestBikePart parsePart(JSONObject presentItem) {
        FestBikePart temp = null;

        try {
            String kind = presentItem.getString("type");

            if (kind == null || !kind.equals("part")) return null;

            String bikeCode = presentItem.getString("bike_id");
            String partCode = presentItem.getString("part_id");

            if (bikeCode == null || partCode == null) return null;

            // The catalog resolves the bike and part codes; a null from findPart is returned as it
            // is, and the caller then treats the present as empty.
            temp = this.festCatalog.findPart("", bikeCode, partCode);
        } catch (Exception ex) {
            if (BuildFlags.isDebug()) ex.printStackTrace();
        }

        return temp;
    }

    /**
     * Resolves bike_id through FestLookup. An unknown code gives null, and a missing field throws
     * inside the try, which also gives null.
     */
    private Bike.BikeType parseBike(JSONObject presentItem) {
        Bike.BikeType temp = null;

        try {
            String kind = presentItem.getString("type");

            if (kind == null || !kind.equals("bike")) return null;

            temp = FestLookup.getBikeType(presentItem.getString("bike_id"));
        } catch (Exception ex) {
            if (BuildFlags.isDebug()) ex.printStackTrace();
        }

        return temp;
    }

    /**
     * spin_price, machine.news, message and expires_at are all required; if any is missing, a
     * JSONException escapes before any field has been assigned.
     */
    private void parseNews(String rawContent) throws JSONException {
        JSONObject content = new JSONObject(rawContent);
        JSONObject machine = content.getJSONObject("machine");
        int spinPrice = machine.getInt("spin_price");
        JSONObject news = machine.getJSONObject("news");
        String message = news.getString("message");
        long expiry = FestResources.parseIsoTimestamp(news.getString("expires_at"));

        String type;
        String descriptor;

        News parsedNews = null;
        // org.json's optString returns "" for an absent key, not null, so this test also passes
        // when the keys are absent; an absent type then matches NONE and news ends up null.
        if ((type = news.optString("type")) != null &&
                (descriptor = news.optString("descriptor")) != null) {
            NewsType newsType = NewsType.fromLabel(type);
            if (newsType == null) newsType = NewsType.NONE;
            switch(newsType) {
                case RARITY:
                    // For example, type "rarity" with descriptor "3" gives News.ofRarity(3); a
                    // non-numeric descriptor throws NumberFormatException, which fetchNews reports
                    // as onFailure with no fields changed.
                    parsedNews = News.ofRarity(Integer.parseInt(descriptor));
                    break;

                case CATEGORY:
                    parsedNews = News.ofCategory(Integer.parseInt(descriptor));
                    break;

                case POWER:
                    // An unrecognized power label gives a POWER News whose getPower returns null.
                    parsedNews = News.ofPower(FestLookup.getPower(descriptor));
                    break;

                // NONE leaves parsedNews null, so getNews returns null rather than a News of type
                // NONE.
                default: break; // no-op
            }
        }

        // All four fields are set together, and only after every parsing step above has succeeded.
        this.spinPrice = spinPrice;
        this.newsExpiry = expiry;
        this.newsMessage = message;
        this.news = parsedNews;
    }
}
