/*
 * Static helpers that build the share dialogs from the share targets currently available. The
 * invite link is converted before use, while the best-time link is handed over raw because its
 * dialog converts it itself.
 */
package com.dorrevo.bikerace.share.dialogs;

import android.app.Activity;

import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.share.ShareTarget;
import com.dorrevo.bikerace.share.ShareTargets;

import java.util.List;

public class ShareDialogFactory {
	public static InviteFriendsDialog createInviteDialog(Activity context)
	{
		List<ShareTarget> availableTargets = ShareTargets.availableTargets(context);		
		String link = MultiplayerManager.getInstance().getInviteLink();
		return new InviteFriendsDialog(context, availableTargets, toShareLink(link));
	}
	
	public static ShareBestTimeDialog createBestTimeDialog(Activity context, String link, String trackName, String playerName)
	{
		List<ShareTarget> availableTargets = ShareTargets.availableTargets(context);		
		return new ShareBestTimeDialog(context, availableTargets, link, trackName, playerName);
	}
	
	/**
	 * Follows the same rule as ShareBestTimeDialog: a deep link gets a fixed web address in front
	 * of it, and any other link is kept as it is.
	 */
	private static String toShareLink(String rawLink)
	{
		return rawLink.startsWith("bikerace://") ? "http://www.links.example/play/" + rawLink : rawLink;
	}
}
