/*
 * Shows a room's chat as a sliding panel inside a dialog, listing the messages ChatRoomManager
 * holds and posting new ones through it. The constructor inflates the layout and wires the send
 * button and the keyboard Done action to post a message. It then puts the button into a loading
 * state until onMessageSent reports that same message back. Room state callbacks enable or disable
 * the button, and every received or sent message rebuilds the whole list. The panel slides up on
 * the first window focus and slides down before dismissing, and dismissal detaches the chat
 * listeners before forwarding to the caller's listener.
 */
package com.dorrevo.bikerace.multiplayer.rooms;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.dorrevo.bikerace.multiplayer.ChatConfig;
import com.dorrevo.bikerace.multiplayer.bots.BotManager;
import com.dorrevo.bikerace.multiplayer.rooms.chat.ChatRoomManager;
import com.dorrevo.bikerace.multiplayer.rooms.views.ChatItemView;
import com.dorrevo.bikerace.views.LoadingButton;
import com.dorrevo.facebook.FacebookUser;
import com.dorrevo.callbacks.Callback;
import com.dorrevo.callbacks.FacebookManager;
import com.dorrevo.callbacks.ProfileCallback;
import com.xinggang.motofree.R;

import java.util.List;

public class ChatDialog extends BaseDialog {

	/* ************************************************************************
	 *								CLASSES
	 * ************************************************************************/

	public class ChatMessage {

		/**
		 * Stores every value as given; no field is checked or defaulted.
		 */
		public ChatMessage(String aPlayerName, String aMessage, long aTimestamp, boolean aIsOwn, String aMessageId, String aPlayerId) {
			this.playerName = aPlayerName;
			this.message = aMessage;
			this.timestamp = aTimestamp;
			this.isOwn = aIsOwn;
			this.messageId = aMessageId;
			this.playerId = aPlayerId;
		}

		/**
		 * Adapts a chat-layer message: isOwn is true when the sender id equals currentUserId, and
		 * getUserId() must be non-null because equals is called on it.
		 */
		public ChatMessage(com.dorrevo.bikerace.multiplayer.rooms.chat.ChatMessage message, String currentUserId) {
			this(message.getUserName(), message.getMessage(), message.getDate(), message.getUserId().equals(currentUserId), message.getId(), message.getUserId());
		}

		public String playerName;
		public String message;
		public long timestamp;
		public boolean isOwn;
		public String messageId;
		public String playerId;
	}

	/**
	 * Rows are ChatItemView instances reused through convertView, and each carries a ViewHolder
	 * tag recording what it was last bound to, so unchanged rows skip rebinding and the avatar
	 * lookup.
	 */
	public class ChatAdapter extends ArrayAdapter<ChatMessage> {

		public ChatAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The cast assumes every recycled view came from this adapter.
			ChatItemView theView = (ChatItemView)convertView;
			final ChatMessage item = getItem(position);
			if (theView == null) {
				theView = new ChatItemView(getContext());
				ViewHolder holder = new ViewHolder();

				theView.setTag(holder);
				// Fonts are applied once, when a row view is first created, not on every rebind.
				FontHelper.applyFonts(getContext(), theView);
			}

			ViewHolder vHolder = (ViewHolder)theView.getTag();
			// A row is rebound when it shows a different message, when the adapter count changed
			// since its last bind, or when its avatar is still not loaded, so a row whose avatar
			// never arrived retries on the next getView.
			if (vHolder.messageId != item.messageId ||
				vHolder.count != this.getCount() ||
				!vHolder.avatarLoaded)
			{
				FacebookManager facebookManager = FacebookManager.getInstance();

				// The callback stored for this row's earlier request is handed to removeCallback
				// before a new one is registered for the message it now shows.
				if (vHolder.avatarRequest != null) {
					facebookManager.removeCallback((Callback) ((ViewHolder)theView.getTag()).avatarRequest);
				}

				theView.setItem(item);

				vHolder.messageId = item.messageId;
				vHolder.count = this.getCount();
				vHolder.avatarLoaded = false;

				theView.setTag(vHolder);
				// Clears the picture first so a recycled row does not keep the previous sender's
				// avatar while the new one loads.
				theView.setAvatarImage(null);

				try {
					// Blocked players and bots get no lookup, so their rows keep the cleared
					// avatar.
					if (!ChatConfig.isBlocked(item.playerId) && !BotManager.isBotId(item.playerId)) {
						// A cached user with a picture is shown at once and marked loaded;
						// otherwise the profile is requested asynchronously.
						FacebookUser facebookUser = facebookManager.getUser(item.playerId, true);
						if (facebookUser != null && facebookUser.getPicture() != null) {

							theView.setAvatarImage(facebookUser.getPicture());
							vHolder.avatarLoaded = true;
						} else {
							final ChatItemView target = theView;
							ProfileCallback callback = new ProfileCallback() {
								@Override
								public void onProfile(final FacebookUser user, boolean success) {
									// The update goes through target.post so the view is changed
									// on the UI thread, and the holder is read from the view's tag
									// at run time, when the callback fires.
									target.post(new Runnable() {
										@Override
										public void run() {
											if (user != null) {
												target.setAvatarImage(user.getPicture());
												ViewHolder holder = (ViewHolder)target.getTag();
												holder.avatarLoaded = true;
												target.setTag(holder);
											}
										}
									});
								}
							};

							vHolder.avatarRequest = callback;
							facebookManager.requestProfile(item.playerId, true, callback, getContext());
						}
					}
				} catch (Exception e) {
					AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "getView", e);
				} catch (Error err) {
					AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "getView", err);
					throw err;
				}

				theView.setTag(vHolder);
			}

			return theView;
		}

		/**
		 * A fresh holder starts with avatarLoaded false, so the first getView for a new row always
		 * passes the rebind check.
		 */
		private class ViewHolder {
			public ViewHolder() {
				messageId = "";
				count = -1;
				avatarLoaded = false;
				avatarRequest = null;
			}

			public String messageId;
			public int count;
			public boolean avatarLoaded;
			/**
			 * Holds the pending ProfileCallback as an Object; it is cast back to Callback when
			 * removed.
			 */
			public Object avatarRequest;
		}

	}

	/* ************************************************************************
	 *								PRIVATE
	 * ************************************************************************/

    private ChatAdapter adapter = null;
    private LinearLayout container = null;
    private LoadingButton sendButton = null;
    private ListView messageList = null;
	/**
	 * Assigned only after setContentView; the send listener reads this field at click time, not
	 * when the listener is created.
	 */
	private ChatRoomManager roomManager;
	/**
	 * The list parent's height from the inflated layout params, used by refreshMessages as the cap
	 * for the list's height.
	 */
	private int listMaxHeight;
	private View background;

	/**
	 * The message last posted from this dialog; onMessageSent clears the loading state only for a
	 * message equal to it.
	 */
	private com.dorrevo.bikerace.multiplayer.rooms.chat.ChatMessage pendingAttempt = null;
	/**
	 * Keeps showAnimated from running again on later focus gains.
	 */
	private boolean shown = false;

	/* ************************************************************************
	 *								LIFETIME
	 * ************************************************************************/

	//region

	public ChatDialog(Context context, final DialogInterface.OnDismissListener onDismissListener) {
		super(context, R.style.CustomDialogTheme);

		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.chat, null);

		setupList(view);

		container = (LinearLayout)view.findViewById(R.id.Chat_Layout);
		// Hidden until showAnimated makes it visible and slides it in.
		container.setVisibility(View.INVISIBLE);

		//region Setup send button
		final EditText input = (EditText)view.findViewById(R.id.Chat_EditText);
		final RoomsManager roomsManager = RoomsManager.getInstance();
		sendButton = (LoadingButton)view.findViewById(R.id.Chat_Send_Btn);
		sendButton.setEnabled(true);
		View listParent = view.findViewById(R.id.Chat_ListView_Parent);
		listMaxHeight = listParent.getLayoutParams().height;

		final View.OnClickListener sendListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = input.getText().toString();
				// Input that is empty or only whitespace is ignored, and the posted text is
				// trimmed.
				if (message != null && !message.trim().isEmpty()) {

					pendingAttempt = new com.dorrevo.bikerace.multiplayer.rooms.chat.ChatMessage(roomsManager.getRoomSnapshot(), message.trim());
					roomManager.postMessage(pendingAttempt);

					input.setText("");

					// The button stays disabled and loading until resetSending runs from
					// onMessageSent.
					markSending();
				}
			}
		};
		sendButton.setOnClickListener(sendListener);
		input.clearFocus();
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Done reuses the send logic with a null view, hides the keyboard and returns
					// true so the action is consumed; other actions return false.
					sendListener.onClick(null);
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
					handled = true;
				}

				return handled;
			}
		});
		//endregion

		//region Setup background
		background = view.findViewById(R.id.Chat_Background);
		// Tapping the dimmed background closes the panel the same way as the back key.
		background.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideAnimated();
			}
		});
		//endregion

		FontHelper.applyFonts(this.getContext(), view);

		this.setContentView(view);

		roomManager = ChatRoomManager.getInstance();

		//region Add listeners
		final com.dorrevo.bikerace.multiplayer.rooms.chat.ChatRoomManager.RoomStateListener stateListener = new com.dorrevo.bikerace.multiplayer.rooms.chat.ChatRoomManager.RoomStateListener() {
			@Override
			public void onConnectionProblem(int connectionDelay) {
				// Each state callback posts to sendButton so the change runs on the UI thread; a
				// connection problem, a disconnect or leaving disables sending, and joining
				// enables it.
				sendButton.post(new Runnable() {
					@Override
					public void run() {
						sendButton.setEnabled(false);
					}
				});
			}

			@Override
			public void onJoined() {
				sendButton.post(new Runnable() {
					@Override
					public void run() {
						sendButton.setEnabled(true);
					}
				});
			}

			@Override
			public void onDisconnected() {
				sendButton.post(new Runnable() {
					@Override
					public void run() {
						sendButton.setEnabled(false);
					}
				});
			}

			@Override
			public void onLeft() {
				sendButton.post(new Runnable() {
					@Override
					public void run() {
						sendButton.setEnabled(false);
					}
				});
			}
		};

		final com.dorrevo.bikerace.multiplayer.rooms.chat.ChatRoomManager.MessageListener messageListener = new ChatRoomManager.MessageListener() {
			@Override
			public void onMessageReceived(com.dorrevo.bikerace.multiplayer.rooms.chat.ChatMessage message, String rawMessage) {
				// Any received message rebuilds the full list from roomManager and scrolls
				// smoothly to the end.
				refreshMessages(true);
			}

			@Override
			public void onMessageSent(com.dorrevo.bikerace.multiplayer.rooms.chat.ChatMessage message, String rawMessage) {
				refreshMessages(true);

				// Only the dialog's own pending message ends the loading state, so messages sent
				// elsewhere leave the button as it is.
				if (message.equals(pendingAttempt)) {
					resetSending();
				}
			}
		};

		// Wraps the caller's listener so the chat listeners are removed on every dismissal,
		// including dismiss() from hideAnimated.
		ChatDialog.this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				roomManager.removeMessageListener(messageListener);
				roomManager.removeStateListener(stateListener);

				if (onDismissListener != null) {
					onDismissListener.onDismiss(dialog);
				}
			}
		});

		roomManager.addMessageListener(messageListener);
		roomManager.addStateListener(stateListener);

		//endregion

		//Refresh all messages at once.
		refreshMessages(false);

	}

	//endregion

	/* ************************************************************************
	 *								ACTION
	 * ************************************************************************/

	//region

	@Override
	public void onBackPressed() {
		this.hideAnimated();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pan mode shifts the window so the keyboard does not cover the input field, instead of
		// resizing the layout.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	//endregion

	/* ************************************************************************
	 *							LISTENER DELEGATE
	 * ************************************************************************/

	//region

	private void markSending() {
		// Called from the click handler on the UI thread, so it changes the button directly;
		// resetSending posts because it runs from onMessageSent.
		sendButton.setLoading(true);
		sendButton.setEnabled(false);
	}

	private void resetSending() {
		pendingAttempt = null;

		sendButton.post(new Runnable() {
			@Override
			public void run() {
				sendButton.setLoading(false);
				sendButton.setEnabled(true);
			}
		});
	}

	//endregion

	/* ************************************************************************
	 *							HELPER METHODS
	 * ************************************************************************/

	//region

	private void setupList(View aRoot) {
		Context context = this.getContext();

		adapter = new ChatAdapter(context, R.layout.chat_item);
		messageList = (ListView)aRoot.findViewById(R.id.Chat_ListView);

		messageList.setAdapter(adapter);
		messageList.setDividerHeight(0);
	}

	private void refreshMessages(final boolean smoothScroll) {
		// The whole rebuild runs inside messageList.post, so it happens later on the UI thread.
		messageList.post(new Runnable() {
			@Override
			public void run() {
				RoomsManager roomsManager = RoomsManager.getInstance();
				List<com.dorrevo.bikerace.multiplayer.rooms.chat.ChatMessage> messages = roomManager.getMessages();

				// The adapter is cleared and refilled on every refresh; isOwn is computed against
				// the room snapshot's id.
				adapter.clear();
				for (com.dorrevo.bikerace.multiplayer.rooms.chat.ChatMessage message : messages) {
					adapter.add(new ChatMessage(message, roomsManager.getRoomSnapshot().getId()));
				}

				adapter.notifyDataSetChanged();
				if (messages.size() > 0) {
					if (smoothScroll) {
						messageList.smoothScrollToPosition(messages.size() - 1);
					} else {
						messageList.setSelection(messages.size() - 1);
					}
				}

				// Estimates the list height as the first row's measured height times the row
				// count: 3 rows of 40 px give 120, below a 300 px cap, so the parent shrinks to
				// 120; 10 rows give 400 and are capped at 300.
				int height = adapter.getCount() == 0 ? 0 : measureHeight(adapter.getView(0, null, messageList));
				int maxHeight = height * adapter.getCount();

				View listParent = findViewById(R.id.Chat_ListView_Parent);
				if (maxHeight < listMaxHeight) {
					listParent.getLayoutParams().height = maxHeight;
					listParent.requestLayout();
					container.requestLayout();
				} else {
					listParent.getLayoutParams().height = listMaxHeight;
					container.requestLayout();
				}

			}
		});

		// Runs immediately, before the posted rebuild executes.
		roomManager.resetMessageCount();
	}

	private int measureHeight(View item) {
		if (item == null) {
			return 0;
		}

		// Both specs UNSPECIFIED with size 0 let the row report its natural height; a null item
		// counts as 0.
		item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return item.getMeasuredHeight();
	}

	//endregion

	/* ************************************************************************
	 *						ANIMATION
	 * ************************************************************************/

	//region

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Only the first focus gain animates the panel in; later focus changes, such as after the
		// keyboard closes, do nothing.
		if (hasFocus && !shown) {
			showAnimated();
		}
	}

	public void showAnimated() {
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
		container.setVisibility(View.VISIBLE);
		container.startAnimation(animation);

		Animation dimAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.highlight);
		// fillAfter keeps the background at the animation's end state after it finishes.
		dimAnimation.setFillAfter(true);
		background.startAnimation(dimAnimation);

		shown = true;
	}

	public void hideAnimated() {
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The dialog is dismissed only after the slide-down ends, so the panel is visibly
				// gone before dismissal.
				container.setVisibility(View.INVISIBLE);
				container.clearAnimation();
				ChatDialog.this.dismiss();
			}
		});

		container.startAnimation(animation);

		Animation dimAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.dim);
		dimAnimation.setFillAfter(true);
		background.startAnimation(dimAnimation);
	}

	//endregion
}
