/*
 * Share dialog that sends one fixed invite message to whichever target the player picks.
 */
package com.dorrevo.bikerace.share.dialogs;

import android.content.Context;

import com.dorrevo.bikerace.share.ShareTarget;

import java.util.List;

public class InviteFriendsDialog extends ShareTargetDialog {

	String message;
	
	public InviteFriendsDialog(Context context, List<ShareTarget> targets,
			String inviteMsg) {
		super(context, "INVITE FRIENDS", targets);
		message = inviteMsg;
	}

	@Override
	protected void onShareTargetSelected(ShareTarget target) {
		// Sends the message exactly as it was passed in; the factory has already turned it into a
		// share link.
		target.share(message);
	}
}
