/*
 * Builds the relative request paths for the fest backend, grouped by area: players, items, the
 * machine, power-up fusion, recipes, tournaments and the fame scale. Each method formats its IDs
 * into a fixed template. The player-scoped paths in other groups start from playerPathById, so
 * they share the "/players/<id>" prefix. Only strings are built here; no request is made.
 */
package com.dorrevo.bikerace.fest;

class FestEndpoints {
	public static final class PlayerEndpoints {
		public static String playersPath() { return "/players"; }
		/**
		 * Package-private twin of playerPath; both give the same string, e.g. "p1" gives
		 * "/players/p1".
		 */
		static String playerPathById(String playerID) { return String.format("/players/%s", playerID); }
		public static String playerPath(String playerID) { return String.format("/players/%s", playerID); }
		public static String updateNamePath(String playerID) { return String.format("/players/%s/update_name", playerID); }
		public static String reservedSlotsPath(String playerID) { return String.format("/players/%s/reserved_slots", playerID); }
		public static String staminaPurchasesPath(String playerID) { return String.format("/players/%s/stamina_purchases", playerID); }
		static String playerAdsPath(String playerID) { return String.format("/players/%s/ads", playerID); }
		/**
		 * Looks a player up through a query string rather than a path segment, e.g.
		 * "/players?facebook_id=42".
		 */
		static String playerByFacebookPath(String facebookID) { return String.format("/players?facebook_id=%s", facebookID); }
	}
	
	public static final class ItemEndpoints {
		public static String itemsPath() { return "/items"; }
	}
	
	public static class MachineEndpoints {
		public static String machineSpinsPath(String playerID) { return String.format("/players/%s/machine_spins", playerID); }
		public static String machineSpinsBatchPath(String playerID) { return String.format("/players/%s/machine_spins_batch", playerID); }
		public static String machinePath() { return "/machine"; }
	}
	
	public static final class PowerUpEndpoints {
		/**
		 * Appends to the player path, so "p1" gives "/players/p1/power_up_fusion".
		 */
		public static String fusionPath(String playerID) { return PlayerEndpoints.playerPathById(playerID)+"/power_up_fusion"; }
	}
	
	public static final class RecipeEndpoints {
		public static String recipesPath() { return "/recipes"; }
		/**
		 * Nests the recipe under the player: ("p1", "r2") gives "/players/p1/recipes/r2/blends".
		 */
		public static String blendsPath(String playerID, String recipeID) { return PlayerEndpoints.playerPathById(playerID)+String.format("/recipes/%s/blends", recipeID); }
	}
		
	public static final class TournamentEndpoints {
		public static String tournamentPath(String tournamentID) { return String.format("/tournaments/%s", tournamentID); }
		public static String availableTournamentsPath(String playerID) { return PlayerEndpoints.playerPathById(playerID)+"/tournaments/available"; }
		public static String subscribedTournamentsPath(String playerID) { return PlayerEndpoints.playerPathById(playerID)+"/tournaments/subscribed"; }
		public static String unclaimedTournamentsPath(String playerID) { return PlayerEndpoints.playerPathById(playerID)+"/tournaments/unclaimed"; }
		public static String unclaimedSummaryPath(String playerId) { return PlayerEndpoints.playerPathById(playerId)+"/tournaments/unclaimed_summary"; }
		public static String tournamentMembershipsPath(String playerID) { return PlayerEndpoints.playerPathById(playerID)+"/tournament_memberships"; }
		/**
		 * Tournament comes first and player last, e.g. ("t9", "p1") gives
		 * "/tournaments/t9/finished_qualifying_attempts/p1", which is the reverse of
		 * memberRewardPath's argument order.
		 */
		public static String finishedQualifyingAttemptsPath(String tournamentID, String playerID) { return String.format("/tournaments/%s/finished_qualifying_attempts/%s", tournamentID, playerID); }
		public static String startedQualifyingAttemptsPath(String tournamentID, String playerID) { return String.format("/tournaments/%s/started_qualifying_attempts/%s", tournamentID, playerID); }
		public static String extraTurnsPath(String tournamentID) { return String.format("/tournaments/%s/extra_turns", tournamentID); }
		public static String memberRewardsPath(String playerID) { return PlayerEndpoints.playerPathById(playerID)+"/member_rewards"; }
		/**
		 * Player comes first here: ("p1", "t9") gives "/players/p1/member_rewards/t9".
		 */
		public static String memberRewardPath(String playerID, String tournamentID) { return PlayerEndpoints.playerPathById(playerID)+String.format("/member_rewards/%s", tournamentID); }
	}
	
	public static final class FameScaleEndpoints {
		/**
		 * Global path with no ID, unlike the player-scoped groups.
		 */
		public static String path() { return "/fame_scale"; }
	}
}
