/*
 * Lets the player share a best-time race on a chosen target. A deep link must first be turned into
 * a share link by a server request, while a plain link is shared straight away.
 */
package com.dorrevo.bikerace.share.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

import com.dorrevo.bikerace.multiplayer.MultiplayerLinkService;
import com.dorrevo.bikerace.share.ShareTarget;

import java.util.List;

public class ShareBestTimeDialog extends ShareTargetDialog {	
	
	private String link;
	private String playerName;
	private String trackName;
	
	public ShareBestTimeDialog(Context context, List<ShareTarget> targets, String shareLink, String trackName, String playerName) {
		super(context, "SHARE BEST TIME", targets);
		
		link = shareLink;
		this.trackName = trackName;
		this.playerName = playerName;
	}
	
	private String toShareLink(String rawLink)
	{
		// Adds a fixed web address in front of a deep link; any other link is returned unchanged.
		return isDeepLink(rawLink) ? "http://www.links.example/play/" + rawLink : rawLink;
	}
	
	private boolean isDeepLink(String rawLink)
	{
		return rawLink.startsWith("bikerace://");
	}

	@Override
	protected void onShareTargetSelected(final ShareTarget target) {
		if(isDeepLink(link))
		{
			// Shows a progress dialog that cannot be cancelled while the link is requested; only
			// the callback dismisses it.
			final ProgressDialog progressDialog = ProgressDialog.show(this.getContext(), "",
					"Getting link. Please wait...", true);
			MultiplayerLinkService.requestShareLink(this.getContext(), this.link, new MultiplayerLinkService.LinkCallback() {

				@Override
				public void onLinkReady(String shareLink) {
					progressDialog.dismiss();
					// The returned link is passed through toShareLink too, in case the service
					// returns another deep link.
					target.shareRace(playerName, trackName, toShareLink(shareLink));
				}
			});
		}
		else
		{
			target.shareRace(playerName, trackName, toShareLink(link));			
		}		
	}
}
