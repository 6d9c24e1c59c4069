/*
 * Process-wide singleton that reads one boolean flag from a private SharedPreferences file. init
 * must run before getInstance, which throws otherwise; later init calls keep the first instance
 * and its context.
 */
package com.dorrevo.bikerace.activities;

import android.content.Context;
import android.content.SharedPreferences;

public class CheatManager {

	private static CheatManager instance;
	
	private SharedPreferences preferences = null;
	/**
	 * Starts at -1, and nothing in this class changes it, so getCachedValue returns -1.
	 */
	private int cachedValue = -1;
	private Context appContext;
	
	/*
	 * Interface de acesso
	 */
	
	public static void init(Context context) {
		synchronized (CheatManager.class) {
			if (instance == null) {
				instance = new CheatManager(context);
			}
		}
	}

	public static CheatManager getInstance() {
		synchronized (CheatManager.class) {
			if (instance == null) {
				throw new IllegalStateException("Call init() first!");
			}
			return instance;
		}
	}
	
	public int getCachedValue() { return cachedValue; }
	
	public boolean isCheatEnabled() {
		boolean cheatEnabled = false;
		
		if (preferences != null) {
			// False when the key is absent.
			cheatEnabled = preferences.getBoolean("YWM23", false);
		}
		
		return cheatEnabled;
	}
	
	/*
	 * Constructor
	 */
	
	private CheatManager(Context context) {
		appContext = context;
		preferences = context.getSharedPreferences("com.dorrevo.bikerace.cheats", Context.MODE_PRIVATE);
	}
}
