/*
 * Keeps the client-side copy of a tournament player's account and calls the player endpoints
 * through an ApiClient. The user id is kept in private SharedPreferences. It is null while the
 * player is anonymous, createPlayer or adoptUserId set it, and logout clears it. Every profile
 * body the server returns goes through parseProfile, which fills gems, stamina, fame, prices,
 * slots, chests, ruby products and the special offer; the getters return only what the last parse
 * stored. Player creation, renaming and Facebook linking also send a seconds timestamp and a SHA-1
 * DIGEST header built from it. Outcomes reach callers through small callback interfaces, most of
 * them declared here.
 */
package com.dorrevo.bikerace.fest;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.clock.NtpTime;
import com.dorrevo.engine.geometry.GeometryUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerProfile {

	/**
	 * Used only to open the preferences and to read ANDROID_ID.
	 */
	private Context context;
	private SharedPreferences prefs;
	private boolean active;
	
	/**
	 * Null means anonymous (see isAnonymous). Any successful parseProfile overwrites it with the
	 * id in the response.
	 */
	private String userId;
	private String name;
	private boolean canUpdateNameFlag;
	private int reservedSlots;
	private int fameLevel, famePoints;
	private int bikeReusePrice;
	private int gems;
	private int stamina, staminaMaxCapacity, fullStaminaPrice, extraTurnPrice;
	/**
	 * Both stay -1 when the response has no value or an empty one; otherwise they hold the value
	 * from FestResources.parseIsoTimestamp.
	 */
	private long staminaFullAt, nextStaminaReleasesAt;
	private boolean registered;
	/**
	 * Null until the first successful parseProfile.
	 */
	private ArrayList<SlotPrice> slotPrices;
	/**
	 * These three lists are replaced only when a parsed response contains a "slots" key; otherwise
	 * the previous lists are kept.
	 */
	private ArrayList<FestRank> bikeSlots = new ArrayList<FestRank>();
	private ArrayList<FestBikePart> partSlots = new ArrayList<FestBikePart>();
	private ArrayList<Chest> chests = new ArrayList<Chest>();
	
	/**
	 * Keyed by product key. Each parse adds or updates entries and never removes any, so a label
	 * set through setLabel survives later parses.
	 */
	private HashMap<String, RubyDescriptor> rubyDescriptors = new HashMap<String, RubyDescriptor>();
	
	/**
	 * Null unless the last parse found a complete offer whose product is known.
	 */
	private SpecialOffer specialOffer = null;
	
	/**
	 * Becomes true after the first parseProfile that gets through every required key, and is never
	 * set back to false here.
	 */
	private boolean loaded = false;
	
	public class Chest {
		private int rarity;
		private int categoryId;
		private boolean bike;
		
		/**
		 * Only the exact string "bike" makes a bike chest; null or any other content type gives a
		 * non-bike chest.
		 */
		public Chest(int rarity, int categoryId, String contentType) {
			this(rarity, categoryId, "bike".equals(contentType));
		}
		
		
		public Chest(int rarity, int categoryId, boolean bike) {
			this.rarity = rarity;
			this.categoryId = categoryId;
			this.bike = bike;
		}
		
		public int getRarity() {
			return rarity;
		}
		
		public int getCategoryId() {
			return categoryId;
		}
		
		public boolean isBike() {
			return bike;
		}
	}
	
	
	/**
	 * One entry of the server's extra_reserved_slot_price_map. buySlot sends both values back as
	 * product_spec.
	 */
	public static class SlotPrice {
		public final int size;
		public final int price;
		
		public SlotPrice(int size, int price) {
			this.size = size;
			this.price = price;
		}
	};
	
	/**
	 * Name and gems count come from the "products" object of each parse; parsing never sets the
	 * label.
	 */
	public static class RubyDescriptor {
		private String name;
		private int gemsCount;
		private String label;
		
		public RubyDescriptor(String name, int count) {
			this(name, count, null);
		}
		
		public RubyDescriptor(String name, int count, String label) {
			this.name = name;
			this.gemsCount = count;
			this.label = label;
		}
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public void setGemsCount(int count) {
			this.gemsCount = count;
		}
		
		public int getGemsCount() {
			return gemsCount;
		}
		
		public void setLabel(String label) {
			this.label = label;
		}
		
		public String getLabel() {
			return this.label;
		}
	}
	
	/**
	 * Built by parseProfile from "special_offer" together with the ruby product whose key equals
	 * offerId.
	 */
	public static class SpecialOffer {
		public final String offerId;
		public final String rubyName;
		public final String description;
		public final int maxCount;
		public final int value;
		public final int rubyCount;
		public final long expiresAt;
		
		private String displayName;
		
		public SpecialOffer(String offerId, String rubyName, String description, int maxCount, int value, int rubyCount, long expiresAt) {
			this.offerId = offerId;
			this.rubyName = rubyName;
			this.description = description;
			this.maxCount = maxCount;
			this.value = value;
			this.rubyCount = rubyCount;
			this.expiresAt = expiresAt;
		}
		
		/**
		 * True only strictly before expiresAt on the NTP clock, so at expiresAt itself the offer
		 * is already inactive.
		 */
		public boolean isActive() {
			long now = NtpTime.currentTime().getTime();
			return now < expiresAt;
		}
		
		public String getDisplayName() {
			return displayName;
		}
		
		/**
		 * parseProfile never sets this, so it stays null until a caller supplies one.
		 */
		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}
	}
	
	/* Callback related */
	
	public interface BuySlotCallback {
		public void onError();
		public void onSuccess(int reservedSlots);
		public void onInsufficientGems();
	}
	
	public interface ProfileCallback {
		public void onSuccess();
		public void onFailure();
	}
	
	public interface RegistrationCallback {
		public void onAlreadyRegistered();
		public void onSuccess(); 
		public void onError();
	}
	
	public interface FacebookCallback {
		public void onSuccess();
		public void onError();
	}
	
	public interface PlayerInfoCallback {
		public void onError();
		public void onResult(String playerId, String playerName, int fameLevel);
	}
	
	public interface SyncCallback {
		public void onFailure();
		public void onUnauthorized();
		public void onSuccess();
	}
	
	public interface BooleanCallback {
		public void onResult(boolean result);
		public void onError();
	}
	
	/**
	 * deleteProfile reports HTTP 422 as onConflict.
	 */
	public interface SlotActionCallback {
		public void onSuccess();
		public void onFailure();
		public void onConflict();
	}

	public interface ItemCallback {
		public void onSuccess();
		public void onFailure();
		public void onUnauthorized();
	}
	
	public interface PartSlotMarker {
	};
	
	/* Private members */
	
	private ApiClient requester;
	/**
	 * Resolves slot bike ids and parts during parseProfile; slots it cannot resolve are dropped
	 * from the lists.
	 */
	private FestCatalog catalog;
	
	/* Member functions */
	
	PlayerProfile(Context context, ApiClient requester, FestCatalog catalog) {
		this.context = context;
		this.active = true;
		this.requester = requester;
		this.catalog = catalog;
		this.prefs = context.getSharedPreferences(PrefsTag, Context.MODE_PRIVATE);
		
		// Null when no id was stored, which makes the profile anonymous until createPlayer or
		// adoptUserId runs.
		this.userId = prefs.getString(StoredUserIdTag, null);
		
		// Credentials are handed to the requester before any request, even when the id is null.
		requester.setCredentials(userId, getAndroidId());
	}

	/**
	 * Asks the server to add reserved slots at the given price. Success refreshes the whole
	 * profile from the response.
	 */
	public void buySlot(final SlotPrice slotPrice, final BuySlotCallback callback) {
		try {
			JSONObject productSpec = new JSONObject();
			productSpec.put("price", slotPrice.price);
			productSpec.put("size", slotPrice.size);
			
			JSONObject root = new JSONObject();
			root.put("product_spec", productSpec);

			// Expects 201. The body is a full profile, so the reservedSlots and gems read after
			// parseProfile are the server's new values.
			requester.post(FestEndpoints.PlayerEndpoints.reservedSlotsPath(userId), root.toString(), null, 201, new ApiCallback() {

				@Override
				public void onResponse(String response) {
					try {
						parseProfile(response);
						if (callback != null) {
							callback.onSuccess(reservedSlots);
						}
						
						// Logs the spend as a negative amount with the new balance, for example
						// price 30 and 70 gems left gives -30 and 70.
						AnalyticsTracker.getInstance().trackRubyEconomy(AnalyticsTracker.RubyEconomyKind.SLOT, -slotPrice.price, gems);
						AnalyticsTracker.getInstance().trackGarageVar(AnalyticsTracker.GarageVarKind.ADD_SLOT, 0, getSlotCount(), getReservedSlots());
						
					} catch (Exception e) {
						if (BuildFlags.isDebug()) {
							e.printStackTrace();
						}
						if (callback != null) {
							callback.onError();
						}
					}
				}

				@Override
				public void onCached() {
					throw new UnsupportedOperationException();
				}

				@Override
				public void onException(Throwable e) {
					if (callback != null) {
						callback.onError();
					}		
				}

				@Override
				public void onError(int statusCode, String body, String contentType) {
					if (callback != null) {
						// Status 402 maps to onInsufficientGems; every other status maps to
						// onError.
						if (statusCode == 402) {
							callback.onInsufficientGems();
						} else {
							callback.onError();
						}
					}
				}
				
			}, this);
			
		} catch (Exception e) {
			if (BuildFlags.isDebug()) {
				e.printStackTrace();
			}
			// Reached when building the JSON or starting the request throws, so no request was
			// made.
			if (callback != null) {
				callback.onError();
			}
		}
		
	}
	
	
	/**
	 * Sends an empty POST to the user's stamina-purchases path and expects 204. A 422 becomes
	 * onConflict and any other failure becomes onFailure; no local field changes.
	 */
	public void deleteProfile(final SlotActionCallback callback) {
		requester.post(FestEndpoints.PlayerEndpoints.staminaPurchasesPath(userId), null, null, 204, new ApiCallback() {
			
			@Override
			public void onResponse(String response) {
				if (callback != null) {
					callback.onSuccess();
				}
			}
			
			@Override
			public void onCached() {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public void onException(Throwable e) {
				if (callback != null) {
					callback.onFailure();
				}
			}
			
			@Override
			public void onError(int statusCode, String body, String contentType) {
				if (callback != null) {
					if (statusCode == 422) {
						callback.onConflict();
					} else {
						callback.onFailure();
					}
				}
			}
			
		}, this);
	}
	
	
	/**
	 * Endpoint call to check if profile exists or user is indeed anonymous
	 */
	public void checkProfileExists(final BooleanCallback callback) {
		// A 200 or a cached reply counts as "exists".
		requester.get(FestEndpoints.PlayerEndpoints.playerAdsPath(userId),  60000, 200, new ApiCallback() {

			@Override
			public void onResponse(String response) {
				if (callback != null) {
					callback.onResult(true);
				}
			}

			@Override
			public void onCached() {
				if (callback != null) {
					callback.onResult(true);
				}
			}

			@Override
			public void onException(Throwable e) {
				if (callback != null) {
					callback.onError();
				}
			}

			@Override
			public void onError(int statusCode, String body, String contentType) {
				if (callback != null) {
					// 404 means no profile for this id, a definite false; other statuses and
					// exceptions give onError.
					if (statusCode == 404) {
						callback.onResult(false);
					} else {
						callback.onError();
					}
				}
			}
			
		}, new Object[0]);
	}
	
	
	private void refreshRegistered() {
		checkProfileExists(new BooleanCallback() {

			@Override
			public void onResult(boolean result) {
				// Changes only on a definite answer; an error leaves the last known value.
				registered = result;
			}

			@Override
			public void onError() {	
			}
			
		});
	}
	
	
	public void resetAccount(final ProfileCallback callback) {
		// An empty POST expecting 204. Every failure becomes onFailure, and local profile fields
		// stay as they were.
		requester.post(FestEndpoints.PlayerEndpoints.playerAdsPath(userId), null, null, 204, new ApiCallback() {

			@Override
			public void onResponse(String response) {
				if (callback != null) {
					callback.onSuccess();
				}				
			}

			@Override
			public void onCached() {
				throw new UnsupportedOperationException();
			}

			@Override
			public void onException(Throwable e) {
				if (callback != null) {
					callback.onFailure();
				}
			}

			@Override
			public void onError(int statusCode, String body, String contentType) {
				if (callback != null) {
					callback.onFailure();
				}
			}
			
		}, new Object[0]);
	}
	

	/**
	 * The callback must not be null: none of the branches below checks it.
	 */
	public void renamePlayer(String newName, final FestCallback callback) {
		JSONObject payload = new JSONObject();
		try {
			payload.put("player_name", newName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Whole seconds since the epoch, for example 12,345,678 ms gives "12345". The same string
		// goes into the digest, so TS and DIGEST always match.
		String strTimestamp = Long.toString(NtpTime.currentTime().getTime() / 1000);
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("TS", strTimestamp);
		parameters.put("DIGEST", computeDigest(strTimestamp));
		parameters.put("X-Oauth-User", userId);
		parameters.put("Token", getAndroidId());
		
		requester.post(FestEndpoints.PlayerEndpoints.updateNamePath(userId), payload.toString(), parameters, 201, new ApiCallback() {

			@Override
			public void onResponse(String response) {
				try {
					// The 201 body is a full profile, so name and canUpdateName are refreshed from
					// it.
					parseProfile(response);
					callback.onSuccess();
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onError();
				}		
			}

			@Override
			public void onCached() {
				// A cached reply counts as success without parsing anything.
				callback.onSuccess();
			}

			@Override
			public void onException(Throwable e) {
				callback.onError();
			}

			@Override
			public void onError(int statusCode, String body, String contentType) {
				callback.onError();
			}
			
		}, new Object[0]);
	}
	
	
	/**
	 * Matches the slot's item id, not its bike type, and returns the first match or null.
	 * parseProfile uses it to reuse existing slot objects.
	 */
	public FestRank findBikeSlot(String name) {
		
		if (bikeSlots != null) {
			for (int i = 0; i < bikeSlots.size(); ++i) {
				if (bikeSlots.get(i).getName().equals(name)) {
					return bikeSlots.get(i);
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the live list. A parse with "slots" replaces the reference, so a list held from
	 * earlier is not updated afterwards.
	 */
	public ArrayList<FestRank> getBikeSlots() {
		return bikeSlots;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getName() {
		return name;
	}
		
	public int getGems() {
		return gems;
	}
	
	public int getReservedSlots() {
		return reservedSlots;
	}
	
	/**
	 * Counts every slot kind, for example 2 parts, 3 bikes and 1 chest give 6.
	 */
	public int getSlotCount() {
		return getPartSlots().size() + getBikeSlots().size() + getChests().size();
	}
	
	public ArrayList<FestBikePart> getPartSlots() {
		return partSlots;
	}
	
	public ArrayList<Chest> getChests() {
		return chests;
	}
	
	public int getStamina() {
		return stamina;
	}
	
	public SpecialOffer getSpecialOffer() {
		return specialOffer;
	}
	
	public int getStaminaMaxCapacity() {
		return staminaMaxCapacity;
	}
	
	public int getFullStaminaPrice() {
		return fullStaminaPrice;
	}
	
	public int getBikeReusePrice() {
		return bikeReusePrice;
	}
	
	public int getExtraTurnPrice() {
		return extraTurnPrice;
	}
	
	public boolean isAnonymous() {
		return userId == null;
	}
	
	public long getStaminaFullAt() {
		return staminaFullAt;
	}
	
	public long getNextStaminaReleasesAt() {
		return nextStaminaReleasesAt;
	}
	
	public int getFameLevel() {
		return fameLevel;
	}
	
	public int getFamePoints() {
		return famePoints;
	}
	
	public boolean isRegistered() {
		return registered;
	}
		
	public boolean canUpdateName() {
		return canUpdateNameFlag;
	}
		
	/**
	 * Call only once isLoaded() is true, since slotPrices is null before the first parse; each
	 * call returns a new array.
	 */
	public SlotPrice[] getSlotPrices() {
		return slotPrices.toArray(new SlotPrice[0]);
	}
	
	/**
	 * Null for an unknown key; any exception is logged and also gives null.
	 */
	public RubyDescriptor getRubyDescriptor(String key) {
		RubyDescriptor result = null;
		try {
			result = rubyDescriptors.get(key);
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "getRubyDescriptor", e);
		}
		return result;
	}
	
	/**
	 * Matches by bike type, whereas findBikeSlot matches by item id.
	 */
	public boolean hasBikeSlot(Bike.BikeType bike) {
		if (bikeSlots != null) {
			for (FestRank item : bikeSlots) {
				if (item.getBike().equals(bike)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public void createPlayer(final String name, final String facebookId, final String fbAccessToken, final RegistrationCallback callback) {
		// An existing id gets onAlreadyRegistered and no request is sent.
		if (isAnonymous()) {
			try {
				// The id is made on the client and set before the request because X-Oauth-User and
				// the digest both read it.
				userId = UUID.randomUUID().toString().toLowerCase();
				JSONObject player = new JSONObject();
				player.put("name", name);
				player.put("id", userId);
				player.put("token", getAndroidId());
				// The Facebook id is sent only when it is non-null.
				if (facebookId != null) {
					player.put("facebook_id", facebookId);
				}
				JSONObject root = new JSONObject();
				root.put("player", player);
				
				String strTimestamp = Long.toString(NtpTime.currentTime().getTime() / 1000);
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("TS", strTimestamp);
				parameters.put("DIGEST", computeDigest(strTimestamp));
				parameters.put("X-Oauth-User", userId);
				parameters.put("Token", getAndroidId());
				
				requester.post(FestEndpoints.PlayerEndpoints.playersPath(), root.toString(), parameters, 201, new ApiCallback() {

					@Override
					public void onResponse(String response) {
						try {
							parseProfile(response);
							// The id is stored and given to the requester only after the server
							// has accepted it and its response has parsed.
							prefs.edit().putString(StoredUserIdTag, userId).apply();
							GeometryUtils.commitInBackground(prefs);
							requester.updateCredentials(userId, getAndroidId());
							if (callback != null) {
								callback.onSuccess();		
							}
							AnalyticsTracker.getInstance().trackTourneyUserCreated(userId);
							
						} catch (JSONException e) {
							if (BuildFlags.isDebug()) {
								e.printStackTrace();
							}
							if (callback != null) {
								callback.onError();
							}
						}
					}

					@Override
					public void onCached() {
						throw new UnsupportedOperationException();
					}

					@Override
					public void onException(Throwable e) {
						if (callback != null) {
							// With a callback present, a failure clears the id so the profile is
							// anonymous again and createPlayer can be retried.
							userId = null;
							callback.onError();
						}
					}

					@Override
					public void onError(int statusCode, String body, String contentType) {
						if (callback != null) {
							userId = null;
							callback.onError();
						}
					}
					
				}, this);
							
			} catch (Exception e) {
				if (callback != null) {
					callback.onError();
				}
				if (BuildFlags.isDebug()) {
					e.printStackTrace();
				}
			}			
		} else {
			if (callback != null) {
				callback.onAlreadyRegistered();
			}
		}
	}

	private static final String PrefsTag = "festp";
	private static final String StoredUserIdTag = "ui";
	
	/**
	 * Read from the system on each call. It is the Token header, part of the digest, and part of
	 * the login-flag key.
	 */
	public String getAndroidId() {
		return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);		
	}
	
	// Request signature: SHA-1 hex of the reversed user id, timestamp, Android id and client version
	private String computeDigest(String timestamp) {
		// Stays null if SHA-1 or UTF-8 is unavailable, and that null is what callers then put
		// under DIGEST.
		String digest = null;
		try {
	        MessageDigest md = MessageDigest.getInstance("SHA-1");
	        md.reset();
	        // Needs a non-null userId, since new StringBuilder(null) throws; each caller sets the
	        // id before this runs.
	        md.update(new String("-/!" + new StringBuilder(userId).reverse().toString() + "_" + 
	        		timestamp + "_" + getAndroidId() + "_" + getClientVersion() + "!/-").getBytes("UTF-8"));
	        byte[] sha1hash = md.digest();
	        digest = toHex(sha1hash);
	        
		} catch (NoSuchAlgorithmException alg) {
			
		} catch (UnsupportedEncodingException enc) {
			
		}
        return digest;
	}
	
    /**
     * Two lowercase hex digits per byte, so a 20-byte SHA-1 gives 40 characters; a byte of -1
     * becomes "ff".
     */
    private static String toHex(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        String hex = formatter.toString();
        formatter.close();
        return hex;
    }
    
    private static String getClientVersion() { 
    	return GameProgress.getInstance().getConfigString2();
    }
	
	public void linkFacebook(String facebookId, final String fbAccessToken, final FacebookCallback callback) {
		try {
			// A null or empty Facebook id sends nothing, and the callback is not called.
			if (facebookId != null && !facebookId.equals("")) {
				JSONObject player = new JSONObject();
				player.put("facebook_id", facebookId);
				// The access token is added only when it is non-empty.
				if (fbAccessToken != null && fbAccessToken.length() > 0) {
					player.put("fb_access_token", fbAccessToken);	
				}
				JSONObject root = new JSONObject();
				root.put("player", player);

				String strTimestamp = Long.toString(NtpTime.currentTime().getTime() / 1000);
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("TS", strTimestamp);
				parameters.put("DIGEST", computeDigest(strTimestamp));
				parameters.put("X-Oauth-User", userId);
				parameters.put("Token", getAndroidId());
				
				// PUT to the player's own path, expecting 204. Success changes no local field.
				requester.putWithHeaders(FestEndpoints.PlayerEndpoints.playerPathById(userId), root.toString(), parameters, 204, new ApiCallback() {

					@Override
					public void onCached() {
						throw new UnsupportedOperationException();
					}

					@Override
					public void onException(Throwable e) {
						if (callback != null) {
							callback.onError();
						}
					}

					@Override
					public void onError(int statusCode, String body, String contentType) {
						if (callback != null) {
							callback.onError();
						}
					}

					@Override
					public void onResponse(String response) {
						if (callback != null) {
							callback.onSuccess();
						}
					}
					
				}, this);
			}
		} catch (Exception e) {
			if (callback != null) {
				callback.onError();
			}
			if (BuildFlags.isDebug()) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Switches to an existing account id without contacting the server; profile fields stay as
	 * they were until the next fetch or sync.
	 */
	public void adoptUserId(String userId, RegistrationCallback callback) {
		if (userId != null) {
			this.userId = userId;
			prefs.edit().putString(StoredUserIdTag, this.userId).apply();
			GeometryUtils.commitInBackground(prefs);
			requester.updateCredentials(this.userId, getAndroidId());
			if (callback != null) {
				callback.onSuccess();
			}
		} else {
			if (callback != null) {
				callback.onError();
			}
		}
	}
		
	public void logout() {
		// Must run before userId is nulled, because the flag's key contains the current id.
		clearLoginFlag();
		userId = null;
		// A null value removes the stored id, so the next PlayerProfile built starts anonymous.
		prefs.edit().putString(StoredUserIdTag, userId).apply();
		GeometryUtils.commitInBackground(prefs);
	}
	
	public synchronized void clearLoginFlag() {
		// The key joins userId and ANDROID_ID, so each account on each device has its own flag.
		prefs.edit().putBoolean(userId + getAndroidId(), false).apply();
		GeometryUtils.commitInBackground(prefs);		
	}
	
	public void reloadProfile(final SyncCallback callback) {
		// Invalidates the requester's entries for this owner object, which the get calls also
		// pass, before syncing.
		requester.invalidate(this);		
		syncProfile(callback);
	}
	
	/**
	 * Only parses the profile. Unlike syncProfile it does not pass the response to GameProgress,
	 * does not apply the bike fallback and does not refresh registered.
	 */
	public void fetchProfile(final SyncCallback callback) {
		ApiCallback listener = new ApiCallback() {
			public void onCached() {
				if (callback != null) {
					callback.onSuccess();
				}
			}
			
			public void onResponse(String response) {
				try {
					parseProfile(response);
				} catch (Exception e) {
					if (callback != null) {
						callback.onFailure();
					}
					return;
					
				}
				if (callback != null) {
					callback.onSuccess();
				}
			}
			
			public void onError(int statusCode, String body, String contentType) {
				if (callback != null) {
					// 401 becomes onUnauthorized; every other failure becomes onFailure.
					if (statusCode == 401) { 
						callback.onUnauthorized();
					} else {
						callback.onFailure();
					}
				}
			}
			
			public void onException(Throwable e) {
				if (callback != null) {
					callback.onFailure();
				}				
			}
		};
		requester.get(FestEndpoints.PlayerEndpoints.playerPath(userId), 60000, 200, listener, this);
	}
	
	public void syncProfile(final SyncCallback callback) {
		requester.get(FestEndpoints.PlayerEndpoints.playerPath(userId), 60000, 200, new ApiCallback() {

			public void onCached() {
				try {
					// A cached reply is not parsed again, but the bike fallback still runs against
					// the current slots.
					ensureRegularBike();
					if (callback != null) {
						callback.onSuccess();
					}
				} catch (Exception e) {
					if (BuildFlags.isDebug()) {
						e.printStackTrace();
					}
					if (callback != null) {
						callback.onFailure();
					}
				}
			}

			public void onResponse(String response) {
				try {
					parseProfile(response);
					GameProgress.getInstance().setPlayerId(response);
					// The fallback runs after the new slots are in place, so a fest bike the
					// player no longer owns is replaced before callers see success.
					ensureRegularBike();
					if (callback != null) {
						callback.onSuccess();
					}
					// Runs after the callback, and its answer lands in registered later through an
					// extra request.
					refreshRegistered();
				} catch (Exception e) {
					if (BuildFlags.isDebug()) {
						e.printStackTrace();
					}
					if (callback != null) {
						callback.onFailure();
					}
				}				
			}

			public void onError(int statusCode, String body, String contentType) {
				if (callback != null) {
					if (statusCode == 401) {
						callback.onUnauthorized();
					} else {
						callback.onFailure();
					}
				}
			}

			public void onException(Throwable e) {
				if (callback != null) {
					callback.onFailure();
				}
			}
			
		}, this);
	}
	
	public void fetchPlayerInfo(String facebookId, final PlayerInfoCallback callback) {
		// Looks up another player by Facebook id. The body is parsed three times, once for each
		// field.
		requester.get(FestEndpoints.PlayerEndpoints.playerByFacebookPath(facebookId), 0, 200, new ApiCallback() {
			
			@Override
			public void onResponse(String response) {
				try {					
					if (response != null && !response.isEmpty()) {						
						String playerId = parsePlayerId(response);						
						String playerName = parsePlayerName(response);
						int fameLevel = parseFameLevel(response);
						callback.onResult(playerId, playerName, fameLevel);
					} else if (callback != null) {
						callback.onError();
					}
				} catch (Exception e) {
					if (BuildFlags.isDebug()) {
						e.printStackTrace();
					}
					if (callback != null) {
						callback.onError();
					}
				}				
			}
			
			@Override
			public void onException(Throwable e) {
				if (callback != null) {
					callback.onError();
				}
			}
			
			@Override
			public void onError(int statusCode, String body, String contentType) {
				// 404 means no player with that Facebook id, reported as onResult(null, null, 0)
				// instead of an error.
				if (callback != null && statusCode == 404) {
					callback.onResult(null, null, 0);
				} else if (callback != null) {
					callback.onError();
				}				
			}
			
			@Override
			public void onCached() {
				// No cache
			}
			
		}, (Object) null);
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * False for a null or empty response or any parse failure; true means the fields now hold this
	 * response.
	 */
	public boolean tryParseProfile(String response) {
		boolean success = false;
		if (response != null && !response.equals("")) {
			try {
				parseProfile(response);
				success = true;
			} catch (Exception e) {
				if (BuildFlags.isDebug()) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}
	
	/**
	 * Most values are read into locals and assigned only at the end, so a missing required key
	 * throws JSONException and leaves them at their earlier values.
	 */
	private void parseProfile(String response) throws JSONException {
		JSONObject root = new JSONObject(response).getJSONObject("player");
		String selId = root.getString("id");
		String selName = root.getString("name");
		int selReservedSlots = root.getInt("reserved_slots_count");
		int selGems = root.getInt("gems_count");
		int selStamina = root.getInt("stamina");
		int selFullStaminaCost = root.getInt("full_stamina_price");
		int selStaminaMaxCapacity = root.getInt("stamina_max_capacity");
		int selExtraTurnCost = root.getInt("extra_turn_price");
		int selFameLevel = root.getInt("fame_level");
		int selFamePoints = root.getInt("fame_points");
		int selBikeReusePrice = root.getInt("bike_reuse_price");
		JSONObject products = root.getJSONObject("products");
		JSONObject newSpecialOfferJson = null;
		try {
			// The offer is optional: a missing key leaves newSpecialOfferJson null.
			newSpecialOfferJson = root.getJSONObject("special_offer");
		} catch (JSONException ignore) {			
		}
		
		String strStaminaFullAt = root.optString("stamina_full_at");
		long selStaminaFullAt = -1;
		if (strStaminaFullAt != null && !strStaminaFullAt.equals("")) {
			selStaminaFullAt = FestResources.parseIsoTimestamp(strStaminaFullAt);
		}

		String strNextStaminaReleasesAt = root.optString("next_stamina_releases_at");
		long selNextStaminaReleasesAt = -1;
		if (strNextStaminaReleasesAt != null && !strNextStaminaReleasesAt.equals("")) {
			selNextStaminaReleasesAt = FestResources.parseIsoTimestamp(strNextStaminaReleasesAt);
		}
		
		ArrayList<SlotPrice> selSlotPrices = new ArrayList<SlotPrice>();
		JSONArray pricesMap = root.getJSONArray("extra_reserved_slot_price_map");
		for (int i = 0; i < pricesMap.length(); ++i) {
			JSONObject price = pricesMap.getJSONObject(i);
			int priceValue = price.getInt("price");
			int sizeValue = price.getInt("size");
			SlotPrice sp = new SlotPrice(sizeValue, priceValue);
			selSlotPrices.add(sp);
		}
		
		ArrayList<FestRank> selBikeSlots = new ArrayList<FestRank>();
		ArrayList<FestBikePart> selPartSlots = new ArrayList<FestBikePart>();
		ArrayList<Chest> selChests = new ArrayList<Chest>();
		
		JSONArray slots = root.optJSONArray("slots");
		// Records whether the key exists at all. If it exists but is not an array, slots is null
		// and the lists are replaced by empty ones.
		boolean hasSlots = root.has("slots");
		boolean canUpdateName = root.getBoolean("can_update_name");
		if (slots != null) {
			for (int i = 0; i < slots.length(); ++i) {
				JSONObject item = slots.getJSONObject(i);
				String type = item.getString("type");
				if ("bike".equals(type)) {
					String itemName = item.getString("item_id");
					String bikeId = item.getString("bike_id");
					int xp = item.getInt("xp");
					// A bike id the catalog does not know is dropped, along with its slot.
					FestRank.FestDefinition bikeInfo = catalog.getBikeInfoById(bikeId);
					if (bikeInfo != null) {
						// Reuses the existing FestRank for this item id and updates it in place,
						// so references held elsewhere show the new xp.
						FestRank bikeSlot = findBikeSlot(itemName);
						if (bikeSlot == null) {
							bikeSlot = new FestRank(bikeInfo, itemName, xp);
						} else {
							bikeSlot.update(bikeInfo, xp);
						}
						selBikeSlots.add(bikeSlot);
					}
				} else if ("part".equals(type)) {
					String itemName = item.getString("item_id");
					String bikeId = item.getString("bike_id");
					String partId = item.getString("part_id");
					FestBikePart bikePart = catalog.findPart(itemName, bikeId, partId);
					if (bikePart != null) {
						selPartSlots.add(bikePart);
					}
				}
			}
		}
		
		JSONArray chests = root.optJSONArray("unclaimed_chests");
		if (chests != null) {
			for (int i = 0; i < chests.length(); ++i) {
				JSONObject chest = chests.getJSONObject(i);
				String type = chest.getString("type");
				// Only entries of type "chest" become chests; all others are skipped.
				if ("chest".equals(type)) {
					int rarity = chest.getInt("rarity");
					int categoryId = chest.getInt("category_id");
					String contentType = chest.getString("content_type");
					selChests.add(new Chest(rarity, categoryId, contentType));
				}
			}
		}
		
		if (products != null) {
			Iterator<?> rubyKeys = products.keys();
			while (rubyKeys != null && rubyKeys.hasNext()) {
				try {
					String key = (String) rubyKeys.next();
					JSONObject descriptor = products.getJSONObject(key);
					String rubyName = descriptor.getString("name");
					int rubyCount = descriptor.getInt("gems_count");
					// A negative gems count or an empty key is skipped. An existing descriptor
					// keeps its label and only gets a new name and count.
					if (key != null && !key.isEmpty() && rubyName != null && rubyCount >= 0) {
						RubyDescriptor existing = rubyDescriptors.get(key);
						if (existing != null) {
							existing.setName(rubyName);
							existing.setGemsCount(rubyCount);
						} else {
							RubyDescriptor d = new RubyDescriptor(rubyName, rubyCount);
							rubyDescriptors.put(key, d);
						}
					}
				} catch (Exception e) {
					AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "getRubyDescriptorMap", e);
					// The first bad entry ends the loop; entries read before it stay merged.
					break;
				}
			}
		}
		
		// Cleared on every parse and rebuilt only when the response has a complete offer.
		specialOffer = null;
		if (newSpecialOfferJson != null) {
			try {
				String offerId = newSpecialOfferJson.getString("offer_id");
				String description = newSpecialOfferJson.getString("description");
				String strExpiresAt = newSpecialOfferJson.getString("expires_at");
				int strValue = newSpecialOfferJson.getInt("value");
				// The offer's id must also be a product key, from this parse or an earlier one;
				// otherwise the exception below leaves no offer.
				RubyDescriptor descriptor = rubyDescriptors.get(offerId);
				String rubyName = descriptor.getName();
				int gemsCount = descriptor.getGemsCount();
				long expiresAt = FestResources.parseIsoTimestamp(strExpiresAt);
				// The last character of the id, minus 1, floored at 0: an id ending in "3" gives 2
				// and one ending in "0" gives 0. A non-digit throws, and then there is no offer.
				int maxCount = Integer.parseInt(offerId.substring(offerId.length() - 1)) - 1;
				specialOffer = new SpecialOffer(offerId, rubyName, description, Math.max(0, maxCount), strValue, gemsCount, expiresAt);
			} catch (Exception e) {
				AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "getSpecialOffer", e);
				specialOffer = null;
			}
		}
		
		userId = selId;
		name = selName;
		reservedSlots = selReservedSlots;
		gems = selGems;
		stamina = selStamina;
		fullStaminaPrice = selFullStaminaCost;
		staminaMaxCapacity = selStaminaMaxCapacity;
		extraTurnPrice = selExtraTurnCost;
		staminaFullAt = selStaminaFullAt;
		nextStaminaReleasesAt = selNextStaminaReleasesAt;
		fameLevel = selFameLevel;
		famePoints = selFamePoints;
		slotPrices = selSlotPrices;
		bikeReusePrice = selBikeReusePrice;
		canUpdateNameFlag = canUpdateName;
		
		// Without a "slots" key the previous bike, part and chest lists stay.
		if (hasSlots) {
			bikeSlots = selBikeSlots;
			partSlots = selPartSlots;
			this.chests = selChests;

		}
		
		loaded = true;
	}
	
	private String parsePlayerId(String response) throws JSONException {
		JSONObject root = new JSONObject(response).getJSONObject("player");
		return root.getString("id");
	}
	
	private String parsePlayerName(String response) throws JSONException {
		JSONObject root = new JSONObject(response).getJSONObject("player");
		return root.getString("name");
	}
	
	private int parseFameLevel(String response) throws JSONException {
		JSONObject root = new JSONObject(response).getJSONObject("player");
		return root.getInt("fame_level");
	}
	
	void chargeChest() {
		// Negates the machine's spin price and adds it locally, for example 50 gems and a price of
		// 20 leave 30. No request is made, so the next parse overwrites the value.
		int chestCost = -FestManager.getInstance().getMachine().getSpinPrice();
		gems += chestCost;
		AnalyticsTracker.getInstance().trackRubyEconomy(AnalyticsTracker.RubyEconomyKind.CHEST, chestCost, gems);
	}
	
	// Falls back to the regular bike when the selected fest bike is not among the player's slots
	private void ensureRegularBike() {
		GameProgress gameProgress = GameProgress.getInstance();
		Bike.BikeType currentBikeType = gameProgress.getCurrentBike();
		// Only a fest bike can be swapped; a non-fest current bike is left alone.
		if (currentBikeType.isFest()) {
			boolean hasCurrentBike = false;
			for (FestRank bikeSlot : getBikeSlots()) {
				if (bikeSlot.getBike().equals(currentBikeType)) {
					hasCurrentBike = true;
					break;
				}
			}
			if (!hasCurrentBike) {
				gameProgress.setCurrentBike(Bike.BikeType.REGULAR);
			}
		}
	}

}
