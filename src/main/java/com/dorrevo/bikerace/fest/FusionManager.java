/*
 * Fetches fusion recipes from the API and keeps them in memory for lookups by bike type, and posts
 * blend and power-up requests for the current profile. fetchRecipes fills the shared recipes list,
 * and findRecipe, findRecipes and hasRecipe only read it, so lookups find nothing until a fetch
 * has succeeded. blend and powerUpFusion each build a JSON body and post it with the profile. They
 * turn a success body into a FestRank and sort error status codes and error-body shapes into
 * separate callback methods. Every callback argument may be null, and each path checks it before
 * use.
 */
package com.dorrevo.bikerace.fest;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.BuildFlags;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FusionManager {

    /**
     * Replaced as a whole by each successful parse in fetchRecipes; it starts empty, so lookups
     * return null or an empty array before then.
     */
    private ArrayList<FestBikeSet> recipes = new ArrayList<FestBikeSet>();

    private ApiClient api;
    private PlayerProfile profile;
    private FestCatalog catalog;

    FusionManager(ApiClient apiClient, PlayerProfile playerProfile, FestCatalog catalog) {
        this.api = apiClient;
        this.profile = playerProfile;
        this.catalog = catalog;
    }

    /**
     * A fresh response is parsed and replaces recipes; a cached response keeps the current list
     * and reports success. A parse failure, an error status or an exception all end in onError.
     */
    public void fetchRecipes(final RecipesCallback callback) {
        api.options(FestEndpoints.RecipeEndpoints.recipesPath(), 600000L, 200,
            new ApiCallback() {
                @Override
                public void onResponse(String responseBody) {
                    try {
                        // The field is assigned only after the whole body has parsed, so a
                        // malformed response leaves the previous list untouched.
                        recipes = parseRecipes(responseBody);

                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } catch (Exception e) {
                        if (BuildFlags.isDebug()) e.printStackTrace();
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                }

                @Override
                public void onCached() {
                    try {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } catch (Exception e) {
                        if (BuildFlags.isDebug()) e.printStackTrace();
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                }

                @Override
                public void onError(int code, String error, String responseBody) {
                    if (callback != null) {
                        callback.onError();
                    }
                }

                @Override
                public void onException(Throwable error) {
                    if (callback != null) {
                        callback.onError();
                    }
                }
            },
            this);
    }

    /**
     * Compares getSelectedBike by identity and returns the first match in server order, or null
     * when none matches.
     */
    public FestBikeSet findRecipe(Bike.BikeType bike) {

        for (FestBikeSet recipe : recipes) {
            if (recipe.getSelectedBike() == bike)
                return recipe;
        }

        return null;
    }

    /**
     * Selects by containsBike rather than by selected bike, so it can match recipes that
     * findRecipe skips. It keeps server order and returns an empty array rather than null.
     */
    public FestBikeSet[] findRecipes(Bike.BikeType bike) {
        ArrayList<FestBikeSet> validRecipes = new ArrayList<FestBikeSet>();

        for (FestBikeSet recipe : recipes) {
            if (recipe.containsBike(bike))
                validRecipes.add(recipe);
        }

        return validRecipes.toArray(new FestBikeSet[validRecipes.size()]);
    }

    /**
     * True exactly when findRecipes matches at least one recipe; it builds the full array only to
     * test its length.
     */
    public boolean hasRecipe(Bike.BikeType bike) {
        FestBikeSet[] results = findRecipes(bike);
        return results.length > 0;
    }

    /**
     * Posts
     * {"blend":{"base_ingredient_ids":[...],"additional_ingredient_ids":[...],"tournament_suspensions_accepted":b}}.
     * A null id array throws in the loops below, and the outer catch turns that into onError.
     */
    public void blend(final FestBikeSet recipe, String[] baseItems, String[] additionalItems,
                      boolean tournamentSuspensionsAccepted, final BlendCallback callback) {

        try {
            // Final copies let the 403 handler inside the anonymous callback map the same
            // submitted ids back to profile slots.
            final String[] baseInput = baseItems;
            final String[] additionalInput = additionalItems;

            JSONArray jsonAdditional = new JSONArray();
            for (String additionalId : additionalItems) {
                jsonAdditional.put(additionalId);
            }

            JSONArray jsonBase = new JSONArray();
            for (String baseId : baseItems) {
                jsonBase.put(baseId);
            }

            JSONObject jsonBlend = new JSONObject();
            jsonBlend.put("base_ingredient_ids", jsonBase);
            jsonBlend.put("additional_ingredient_ids", jsonAdditional);
            jsonBlend.put("tournament_suspensions_accepted", tournamentSuspensionsAccepted);

            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("blend", jsonBlend);

            // The path is built from the profile's user id and the recipe name, so a null recipe
            // throws here and reaches onError through the outer catch.
            api.post(FestEndpoints.RecipeEndpoints.blendsPath(profile.getUserId(), recipe.getName()),
                    jsonRequest.toString(), null, 201,
                    new ApiCallback() {
                        @Override
                        public void onResponse(String responseBody) {
                            try {
                                // The body is parsed before any callback runs, so a parse failure
                                // reports onError and never a partial success.
                                FestRank outcome = parseBlendOutcome(responseBody);
                                if (callback != null) {
                                    // This separate try keeps an exception thrown by the caller's
                                    // onSuccess from also triggering onError after success was
                                    // already reported.
                                    try {
                                        callback.onSuccess(outcome);
                                    } catch (Exception e) {
                                        if (BuildFlags.isDebug()) e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                if (BuildFlags.isDebug()) e.printStackTrace();
                                if (callback != null) {
                                    callback.onError();
                                }
                            }
                        }

                        @Override
                        public void onCached() {
                            // A cached reply is not handled for this post and throws.
                            throw new UnsupportedOperationException();
                        }

                        @Override
                        public void onError(int code, String error, String responseBody) {
                            if (callback != null) {
                                // For 422, an "errors" object means invalid input. An "errors"
                                // array is resolved to per-item FestRanks through the profile. Any
                                // other shape, or a body that fails to parse, gives onError.
                                if (code == 422) {
                                    try {
                                        JSONObject jsonError = new JSONObject(responseBody);
                                        if (jsonError.optJSONObject("errors") != null) {
                                            callback.onInvalidInput();
                                        } else if (jsonError.optJSONArray("errors") != null) {
                                            FestRank[] itemErrors = parseErrorItems(responseBody);
                                            if (itemErrors != null) {
                                                callback.onItemErrors(itemErrors);
                                            } else {
                                                callback.onError();
                                            }

                                        } else {
                                            callback.onError();
                                        }
                                    } catch (Exception e) {
                                        if (BuildFlags.isDebug()) e.printStackTrace();
                                        callback.onError();
                                    }
                                } else if (code == 403) {
                                    FestRank[] baseItems = new FestRank[baseInput.length];
                                    FestRank[] additionalItems = new FestRank[additionalInput.length];

                                    for (int i = 0; i < baseInput.length; i++) {
                                        baseItems[i] = profile.findBikeSlot(baseInput[i]);
                                    }

                                    for (int i = 0; i < additionalInput.length; i++) {
                                        additionalItems[i] = profile.findBikeSlot(additionalInput[i]);
                                    }

                                    callback.onSuspensions(baseItems, additionalItems, recipe);
                                } else {
                                    callback.onError();
                                }
                            }
                        }

                        @Override
                        public void onException(Throwable error) {
                            if (callback != null) {
                                callback.onError();
                            }
                        }
                    }, profile);

        } catch (Exception e) {
            if (BuildFlags.isDebug()) e.printStackTrace();
            if (callback != null) {
                callback.onError();
            }
        }
    }

    /**
     * Posts
     * {"power_up_fusion":{"base_bike_id":id,"item_ids":[...],"tournament_suspensions_accepted":b}}.
     * Unlike blend, this has no 403 branch, so every status other than 422 goes to onError.
     */
    public void powerUpFusion(String baseItem, String[] items,
                              boolean tournamentSuspensionsAccepted, final PowerUpCallback callback) {
        try {
            JSONArray jsonAdditional = new JSONArray();
            for (String additionalId : items) {
                jsonAdditional.put(additionalId);
            }

            JSONObject jsonFusion = new JSONObject();
            jsonFusion.put("base_bike_id", baseItem);
            jsonFusion.put("item_ids", jsonAdditional);
            jsonFusion.put("tournament_suspensions_accepted", tournamentSuspensionsAccepted);

            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("power_up_fusion", jsonFusion);

            api.post(FestEndpoints.PowerUpEndpoints.fusionPath(this.profile.getUserId()),
                jsonRequest.toString(), null, 201,
                new ApiCallback() {
                    @Override
                    public void onResponse(String responseBody) {
                        try {
                            if (callback != null) {
                                // The response carries only the item id and its new xp. The result
                                // is the profile's FestRank for that id, with its points set in
                                // place. If the profile has no such slot, onSuccess receives null.
                                FestRank rankInfo;
                                try {
                                    JSONObject jsonResponse = new JSONObject(responseBody);
                                    JSONObject jsonPowerUp = jsonResponse.getJSONObject("power_up_fusion");
                                    JSONObject jsonOutcome = jsonPowerUp.getJSONObject("outcome");

                                    String outcomeBikeId = jsonOutcome.getString("item_id");
                                    int outcomeXP = jsonOutcome.getInt("xp");

                                    rankInfo = FusionManager.this.profile.findBikeSlot(outcomeBikeId);
                                    if (rankInfo != null) {
                                        rankInfo.setPoints(outcomeXP);
                                    }
                                } catch (Exception e) {
                                    if (BuildFlags.isDebug()) e.printStackTrace();
                                    callback.onError();
                                    // Returning here stops onSuccess from running after onError
                                    // has been reported.
                                    return;
                                }
                                // This call sits outside the inner try, so an exception from the
                                // caller's onSuccess reaches the outer catch and is only printed,
                                // never turned into onError.
                                callback.onSuccess(rankInfo);
                            }
                        } catch (Exception e) {
                            if (BuildFlags.isDebug()) e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCached() {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void onError(int code, String error, String responseBody) {
                        if (callback != null) {
                            if (code == 422) {
                                try {
                                    JSONObject jsonError = new JSONObject(responseBody);
                                    // An "errors" array is checked first and gives per-item
                                    // errors. Otherwise, an "errors" object holding a "slots"
                                    // array means no slots are available. Any other shape gives
                                    // onError.
                                    if (jsonError.optJSONArray("errors") != null) {

                                        FestRank[] itemErrors = null;

                                        // A parse failure leaves itemErrors null, which falls
                                        // through to onError below.
                                        try {
                                            itemErrors = parseErrorItems(responseBody);
                                        } catch (Exception e) {
                                            if (BuildFlags.isDebug()) e.printStackTrace();
                                        }

                                        if (itemErrors != null) {
                                            callback.onItemErrors(itemErrors);
                                        } else {
                                            callback.onError();
                                        }

                                    } else {
                                        JSONObject jsonErrors = jsonError.optJSONObject("errors");
                                        if (jsonErrors != null) {
                                            if (jsonErrors.optJSONArray("slots") != null) {

                                                callback.onSlotsUnavailable();
                                            } else {
                                                callback.onError();
                                            }
                                        } else {
                                            callback.onError();
                                        }
                                    }
                                } catch (Exception e) {
                                    if (BuildFlags.isDebug()) e.printStackTrace();
                                    callback.onError();
                                }
                            } else {
                                callback.onError();
                            }
                        }
                    }

                    @Override
                    public void onException(Throwable error) {
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                }, this.profile);
        } catch (Exception e) {
            if (BuildFlags.isDebug()) e.printStackTrace();
            if (callback != null) {
                callback.onError();
            }
        }
    }

    /**
     * Expects
     * {"recipes":[{"id","base_ingredients":[{"bike_id"}],"additional_ingredients":[{"bike_id"}],"outcome":{"bike_id"}}]}.
     * A single missing key throws and discards the whole list. Every bike id is mapped through
     * FestLookup.getBikeType.
     */
    private static ArrayList<FestBikeSet> parseRecipes(String responseBody) throws JSONException {
        JSONObject jsonResponse = new JSONObject(responseBody);
        JSONArray jsonRecipes = jsonResponse.getJSONArray("recipes");
        ArrayList<FestBikeSet> recipes = new ArrayList<FestBikeSet>();

        for (int i = 0; i < jsonRecipes.length(); i++) {
            JSONObject jsonRecipe = jsonRecipes.getJSONObject(i);
            String id = jsonRecipe.getString("id");
            JSONArray jsonBaseIngredients = jsonRecipe.getJSONArray("base_ingredients");
            Bike.BikeType[] baseBikes = new Bike.BikeType[jsonBaseIngredients.length()];
            for (int j = 0; j < baseBikes.length; j++) {
                JSONObject jsonBaseIngredient = jsonBaseIngredients.getJSONObject(j);
                String bikeId = jsonBaseIngredient.getString("bike_id");
                baseBikes[j] = FestLookup.getBikeType(bikeId);
            }

            JSONArray jsonIngredients = jsonRecipe.getJSONArray("additional_ingredients");
            Bike.BikeType[] ingredientBikes = new Bike.BikeType[jsonIngredients.length()];
            for (int j = 0; j < jsonIngredients.length(); j++) {
                JSONObject jsonIngredient = jsonIngredients.getJSONObject(j);
                String bikeId = jsonIngredient.getString("bike_id");
                ingredientBikes[j] = FestLookup.getBikeType(bikeId);
            }

            JSONObject jsonOutcome = jsonRecipe.getJSONObject("outcome");
            String outcomeId = jsonOutcome.getString("bike_id");
            Bike.BikeType outcomeBike = FestLookup.getBikeType(outcomeId);

            FestBikeSet festBikeSet = new FestBikeSet(id, baseBikes, ingredientBikes, outcomeBike);
            recipes.add(festBikeSet);
        }

        return recipes;
    }

    /**
     * Reads blend.outcome_item and builds a new FestRank from the catalog info for its bike type,
     * its slot id ("item_id") and its xp. The power-up path instead updates the profile's existing
     * slot.
     */
    private FestRank parseBlendOutcome(String responseBody) throws JSONException {
        JSONObject jsonResponse = new JSONObject(responseBody);
        JSONObject jsonBlend = jsonResponse.getJSONObject("blend");
        JSONObject jsonOutcomeItem = jsonBlend.getJSONObject("outcome_item");

        String bikeId = jsonOutcomeItem.getString("bike_id");
        String bikeIdSlot = jsonOutcomeItem.getString("item_id");
        int xp = jsonOutcomeItem.getInt("xp");
        Bike.BikeType bike = FestLookup.getBikeType(bikeId);
        return new FestRank(catalog.getBikeInfo(bike), bikeIdSlot, xp);
    }

    /**
     * Returns one entry per element of "errors", in order, each resolved from resource.item_id
     * through the profile. It either returns an array of the same length or throws.
     */
    private FestRank[] parseErrorItems(String responseBody) throws JSONException {
        JSONObject jsonError = new JSONObject(responseBody);
        JSONArray jsonErrors = jsonError.getJSONArray("errors");
        FestRank[] invalidItems = new FestRank[jsonErrors.length()];

        for (int i = 0; i < jsonErrors.length(); i++) {
            JSONObject error = jsonErrors.getJSONObject(i);
            JSONObject resource = error.getJSONObject("resource");
            String itemId = resource.getString("item_id");
            invalidItems[i] = profile.findBikeSlot(itemId);
        }

        return invalidItems;
    }

    public interface PowerUpCallback {
        void onSuccess(FestRank result);
        void onSlotsUnavailable();
        void onItemErrors(FestRank[] items);
        void onError();
    }

    /**
     * onSuspensions is called only from blend's 403 branch, with the submitted items resolved to
     * profile slots.
     */
    public interface BlendCallback {
        void onSuccess(FestRank result);
        void onItemErrors(FestRank[] items);
        void onInvalidInput();
        void onError();

        void onSuspensions(FestRank[] baseItems, FestRank[] additionalItems, FestBikeSet recipe);
    }

    public interface RecipesCallback {
        void onSuccess();
        void onError();
    }
}
