/*
 * Lets the player pick members for a multiplayer room in one of three modes read from the
 * launching intent: choose friends for a new group, add friends not yet in an existing room, or
 * kick regular members from it. onCreate builds a sectioned list of headers and member items,
 * hands it to MemberListAdapter, and later merges in online players reported by RankingManager.
 * The adapter keeps a full list and a filtered, sorted display list; search text, selection
 * toggles and merges all rebuild the display list, and selection changes recompute the member
 * counter. The Next button dispatches by mode to create-then-add, add or remove requests, whose
 * callbacks move to the room screen or re-enable the button on failure.
 */
package com.dorrevo.bikerace.multiplayer.rooms.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.BitmapCache.BackgroundId;
import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.multiplayer.ChatConfig;
import com.dorrevo.bikerace.multiplayer.ListItem;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.multiplayer.bots.BotManager;
import com.dorrevo.bikerace.multiplayer.rooms.RoomEntry;
import com.dorrevo.bikerace.multiplayer.rooms.RoomGroup;
import com.dorrevo.bikerace.multiplayer.rooms.Room;
import com.dorrevo.bikerace.multiplayer.rooms.RoomsManager;
import com.dorrevo.bikerace.ranking.RankingManager;
import com.dorrevo.bikerace.ranking.RankingManager.PlayerInfoListener;
import com.dorrevo.bikerace.ranking.RankingManager.PlayerRankingInfo;
import com.dorrevo.bikerace.views.LoadingButton;
import com.dorrevo.facebook.FacebookUser;
import com.dorrevo.callbacks.Callback;
import com.dorrevo.callbacks.FacebookManager;
import com.dorrevo.callbacks.ProfileCallback;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MRManageMembersActivity extends BaseActivity {
	private MemberListAdapter adapter;
	private Room room;
	private String roomName;
	private LoadingButton nextButton;
	private TextView countView;
	/**
	 * Set once in onCreate from the intent extras, then steers the list contents, button labels,
	 * the counter and which request the Next button sends.
	 */
	private MemberAction mode;
	private EditText searchView;
	public enum MemberAction {
		CREATE, ADD, KICK
	};
	/**
	 * Back from CREATE returns to the new-group screen; ADD and KICK return to the room with a
	 * forced landing-info update.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mode == MemberAction.CREATE)
				openNewGroup();
			else
				openRoom(true);
		}
	};
	private View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The keyboard is hidden before the spinner starts so it does not cover the screen
			// while the request runs.
			InputMethodManager inputManager = (InputMethodManager)
					getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
			setNextLoading(true);
			// KICK skips the limit check because removing members can only lower the count.
			if (mode == MemberAction.KICK) {
				removeSelectedMembers();
			} else if (isWithinMemberLimit()) {
				if (mode == MemberAction.ADD) {
					addSelectedMembers();
				} else {
					signInAndCreateRoom();
				}
			} else {
				// Over the limit no request is sent, so the button must leave its loading state
				// before the dialog opens.
				setNextLoading(false);
				showDialogById(DialogId.MAX_MEMBERS.ordinal());
			}
		}
	};
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		// Starts at -1 so the first real scroll state always counts as a change.
		private int lastState = -1;
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState != lastState) {
				lastState = scrollState;
				// During a fling, getView leaves avatars blank and unloaded; they are requested
				// when rows are bound again after the fling stops.
				if (scrollState == SCROLL_STATE_FLING) {
					loadAvatars = false;
				} else {
					loadAvatars = true;
				}
			}
		}
	};
	/**
	 * Read by MemberListAdapter.getView, written only by the scroll listener.
	 */
	public boolean loadAvatars = true;

	@Override
	protected View getRootView() {
		return null;
	}

	@Override
	protected void closeCurrentScreen() {
		// Delegates to the same routing as the back button; the view argument is never read, so
		// null is passed.
		backListener.onClick(null);
	}

	@Override
	protected boolean onLinkSelected(String uri) {
		return false;
	}

	@Override
	protected BackgroundId createBackground() {
		return null;
	}

	/**
	 * The two section headers are always added first, whatever the mode, so the list handed to the
	 * adapter is never empty.
	 */
	private ArrayList<ListItem> buildMemberList() {
		ArrayList<ListItem> allMembers = new ArrayList<ListItem>();
		allMembers.add(new SectionHeaderItem("SELECTED",
				ListItem.SectionPosition.TOP_HEADER));
		allMembers.add(new SectionHeaderItem("BIKE RACE FRIENDS",
				ListItem.SectionPosition.BOTTOM_HEADER));
		
		if (mode == MemberAction.KICK) {
			for (RoomEntry entry: room.getMembers()) {
				// Only REGULAR memberships are offered for kicking, so entries with any other
				// membership type cannot be selected here.
				if (entry.getMembership() == RoomEntry.MembershipType.REGULAR) {
					// The item id is the entry's room id, and that id is what
					// removeSelectedMembers later sends.
					allMembers.add(new MemberItem(entry.getPlayer().getName(), entry.getRoomId()));
					
				}
			}
		} else if (mode == MemberAction.CREATE) {
			Map<String, String> friends = MultiplayerManager.getInstance().getFriends();
			for (String id: friends.keySet()) {
				// Null ids or null names from the friends map are dropped.
				if (id != null && friends.get(id) != null) {
					allMembers.add(new MemberItem(friends.get(id), id));
					
				}
			}				
		} else {
			Map<String, String> friends = MultiplayerManager.getInstance().getFriends();
			for (String id: friends.keySet()) {
				// ADD leaves out friends who already have an entry in the room, matched by player
				// id.
				if (id != null && friends.get(id) != null && !isMemberInRoom(id)) {
					allMembers.add(new MemberItem(friends.get(id), id));
					
				}
			}				
		}
		return allMembers;
	}
	/**
	 * Linear scan over the room's entries, comparing player ids.
	 */
	private boolean isMemberInRoom(String id) {
		boolean found = false;
		for (RoomEntry member: room.getMembers()) {
			if (member.getPlayer().getId().equals(id)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.multiplayer_room_invite_friends);
	    FontHelper.applyFonts(this, getWindow().getDecorView().getRootView());
		Bundle loads = getIntent().getExtras();
		ActivityIntents.ExtrasReader reader = new ActivityIntents.ExtrasReader(loads);
		// The room is looked up by the id extra. The name extra is what createRoom uses.
		String roomId = reader.getMRRoomId();
		roomName = reader.getMRRoomName();
		mode = reader.getManageMemberType();

		// In CREATE mode none of the code paths read room before createRoom assigns the newly
		// created one.
		room = RoomsManager.getInstance().getRoomSnapshot().findRoom(roomId);
		countView = (TextView) findViewById(R.id.MR_Invite_Friends_CountView);
		// The adapter must exist before loadOnlinePlayers is started, because its listener writes
		// into the adapter.
		adapter = new MemberListAdapter(this, 0, buildMemberList());
		ListView listView = (ListView) findViewById(R.id.MR_Invite_Friends_ListView);

		listView.setClickable(true);
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		// Loads asynchronously; friendsListener later merges online players who are not friends
		// into the list.
		RankingManager.getInstance().loadOnlinePlayers(friendsListener);
		findViewById(R.id.MR_Invite_Friends_ButtonBack).setOnClickListener(backListener);
		nextButton = (LoadingButton) findViewById(R.id.MR_Invite_Friends_ButtonNext);
		nextButton.setOnClickListener(nextListener);
		TextView nextText = (TextView) findViewById(R.id.MR_Invite_Friends_ButtonNextText);
		TextView title = (TextView) findViewById(R.id.MR_Invite_Friends_Title);
		// CREATE keeps the button text and title from the layout.
		if (mode == MemberAction.KICK) {
			nextText.setText("KICK");
			title.setText("KICK MEMBERS");			
		} else if (mode == MemberAction.ADD) {
			nextText.setText("ADD");		
		}		
		
		searchView = (EditText) findViewById(R.id.MR_Invite_Friends_SearchView);
        
        
        searchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Reads the whole field rather than the changed range, so each keystroke
                // re-filters from the full list.
                String text = searchView.getText().toString().toLowerCase(Locale.getDefault());
                adapter.filter(text);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

		// With nothing selected yet this shows the starting count and leaves Next disabled.
		updateMemberCount();
		InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE); 
		// Keeps the keyboard closed when the screen first opens.
		inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
	}
	
	/**
	 * Runs on the ranking loader's thread; it builds the new items there and hands only the
	 * adapter update to the UI thread.
	 */
	PlayerInfoListener friendsListener = new PlayerInfoListener() {
		@Override
		public void onPlayersLoaded(Map<String, PlayerRankingInfo> playerInfo) {
			Map<String, String> users = MultiplayerManager.getInstance().getFriends();
			final List<ListItem> items = new LinkedList<ListItem>();
			for (String id: playerInfo.keySet()) {
				if (id != null && playerInfo.get(id) != null) {
					// Players already in the friends map were added by buildMemberList, so only
					// non-friends are appended.
					if (users.get(id) == null) {
						items.add(new MemberItem(playerInfo.get(id).playerName, id));
					}
				}
			}
			// addAll only extends the adapter's full list, so filter("") is what copies the new
			// items into the displayed list and sorts them.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.addAll(items);
					adapter.notifyDataSetChanged();
					adapter.filter("");
				}
			});
		}
	};
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // The base activity gets the first chance to build the dialog; only if it returns null is
        // MAX_MEMBERS handled here.
        Dialog dialog = super.onCreateDialog(id);
        if (dialog == null) {
        	if (id == DialogId.MAX_MEMBERS.ordinal()) {
                final String message =
                        String.format("You can't have a group with more than %d members",
                                RoomsManager.getInstance().getProfile().getMaxParticipants());
                dialog = new GenericDialog(this, message, "OK", null);
        	} else {
        		dialog = null;
        	}
        }
        return dialog;
    }
	
	/**
	 * KICK shows selected versus removable members; other modes show the resulting room size
	 * versus the profile's participant limit.
	 */
	private void updateMemberCount() {
		int selectedCount = adapter.getSelectedMembers().size();
		int count;
		int max;
		if (mode == MemberAction.KICK) {
			// The displayed rows minus the two headers; with 5 regular members and no filter, 7
			// rows give a maximum of 5.
			max = adapter.getCount() - 2;
			count = selectedCount;
		} else {
			max = RoomsManager.getInstance().getProfile().getMaxParticipants();
			// CREATE counts the creator as one member, so 2 selected friends with a limit of 6
			// show "3/6".
			count = mode == MemberAction.CREATE ?
					(1 + selectedCount) : room.getMembers().size() + selectedCount;	
		}
		countView.setText(String.format("%d/%d", count, max));
	    // disabled until at least one member is selected
		nextButton.setEnabled(selectedCount > 0);
	}
	
	/**
	 * Serves a display list separate from the full list so filtering never loses items or
	 * selections.
	 */
	public class MemberListAdapter extends ArrayAdapter {

		/**
		 * Orders selected members before unselected ones, and by name within each group.
		 */
		Comparator<ListItem> memberComparator = new Comparator<ListItem>() {
			@Override
			public int compare(ListItem obj_one, ListItem obj_two) {
				return compareItems(obj_one, obj_two);
			}
			public int compareItems(ListItem obj_one, ListItem obj_two) {
				int result = 0;
				if (!obj_one.isHeader() && !obj_two.isHeader()) {
					boolean selected_one = ((MemberItem) obj_one).selected;
					boolean selected_two = ((MemberItem) obj_two).selected;
					if (selected_one == selected_two) {
						String one = ((MemberItem) obj_one).name;
						String two = ((MemberItem) obj_two).name;
						// Case-insensitive order first; names equal ignoring case fall back to
						// case-sensitive order, so "ann" and "Ann" still get a fixed order.
						if ((result = String.CASE_INSENSITIVE_ORDER.compare(one, two)) == 0) {
							result = one.compareTo(two);
						}
					} else {
						result = selected_one && !selected_two ? -1 : +1;
					}
				} else {
					// When either item is a header, the order comes from the declaration order of
					// SectionPosition, which is how headers are placed around the selected and
					// unselected items.
					ListItem.SectionPosition one = obj_one.getSectionPosition();
					ListItem.SectionPosition two = obj_two.getSectionPosition();
					result = comparePositions(one, two);
				}
				return result;
			}
			private int comparePositions(ListItem.SectionPosition one, ListItem.SectionPosition two) {
				return Integer.valueOf(one.ordinal()).compareTo(two.ordinal());
			}
	     };
		/**
		 * items is the displayed, filtered list; allItems holds every item and is the source for
		 * filtering and selection lookups.
		 */
		private List<ListItem> items;
		private ArrayList<ListItem> allItems;

		@Override
		public Object getItem(int position) {
			return getEntry(position);
		}
		
		
		
		public MemberListAdapter(Context context, int textViewResourceId, List<ListItem> objects) {
			// The superclass is given no objects; getCount, getItem and getItemId are overridden
			// to read items instead.
			super(context, textViewResourceId);
			// The caller's list is kept and later cleared and refilled in place by filter.
			items = objects;
			// clones everything initially.
			allItems = new ArrayList<ListItem>(objects);
			sortAndRefresh();
		}

		/**
		 * Scans allItems, so members hidden by the search still count; keying by id collapses
		 * duplicates of one id into one entry.
		 */
		public Map<String, String> getSelectedMembers() {
			Map<String, String> members = new HashMap<String, String>();
			for (ListItem item: allItems) {
				if (!item.isHeader()) {
					MemberItem member = (MemberItem) item;
					if (member.selected) {
						members.put(member.id, member.name);
					}
				}
			}
			return members;
		}


		@Override
		public void addAll(Collection item) {
			allItems.addAll(item);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public ListItem getEntry(int index) {
			return items.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Every row is disabled as a list item, so selection comes only from the listener inside
		 * FriendItemView, not from list clicks.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		/**
		 * Ids are positions, so this holds only while the order is unchanged between refreshes.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		public void filter(String text) {
	        // Clearing and refilling are done under the list's lock so updateSectionHeaders, which
	        // locks the same list, does not run in between.
	        synchronized (items) {
	        	text = text.toLowerCase(Locale.getDefault());
		        items.clear();
		        if (text.length() == 0) {
		            items.addAll(allItems);
		        } else {
		            for (ListItem cursor : allItems) {
		            	if (!cursor.isHeader()) {
		            		MemberItem cast = (MemberItem) cursor;
		            		// Selected members stay visible whatever the search text, and headers
		            		// are always kept.
		            		if (cast.name.toLowerCase(Locale.getDefault()).contains(text) || cast.selected) {
		                        items.add(cast);
		                    }
		            	} else {
		            		items.add(cursor);		            		
		            	}
		            }
		        }
	        }
	        // Sorting and header visibility are recomputed outside the lock, after the list is
	        // rebuilt.
	        sortAndRefresh();
		}

		public void sortAndRefresh() {
			// Sorting must happen before updateSectionHeaders, which counts the items after each
			// header in list order.
			Collections.sort(this.items, memberComparator);
			updateSectionHeaders();
			notifyDataSetChanged();
		}

		// hides section headers that have no items below them
		private void updateSectionHeaders() {
			// Expects a non-empty list that starts with a header; the two headers are always
			// present, but an empty list would make the first next() throw.
			synchronized (items) {
				Iterator<ListItem> it = items.iterator();
				ListItem item = it.next();
				while (item != null && item.isHeader()) {
					ListItem next = null;
					int count = 0;
					while (it.hasNext()) {
						ListItem candidate = it.next();
						if (candidate.isHeader()) {
							next = candidate;
							break;
						} else {
							count++;
						}
					}
					((SectionHeaderItem) item).visible = true;
					if (count == 0)
						((SectionHeaderItem) item).visible = false;					
					item = next;
				}
			}
		}
		
		/**
		 * Member rows reuse FriendItemView instances and load avatars; header rows are rebuilt
		 * every time.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = null;
			ListItem item = getEntry(position);
			if (!item.isHeader()) {
				FriendItemView view = null;
				try {
					// A recycled header view is not a FriendItemView, so the cast throws and a new
					// member view is created instead.
					view = (FriendItemView) convertView;
					result = view;
				} catch (Exception e) {
					view = null;
				}
				MemberItem cursor = (MemberItem) item;
				if (result == null) {
					// No reusable view yet
					view = new FriendItemView(getContext(), cursor, cursor.selected, position, new FriendItemView.SelectionListener(){
						@Override
						public void onSelectionChanged(boolean selected, int index) {
							ListItem item = MemberListAdapter.this.getEntry(index);
							if (!item.isHeader()) {
								((MemberItem) item).setSelected(selected);
								updateMemberCount();
								MemberListAdapter.this.sortAndRefresh();
								// Clearing the search fires the text watcher, which refilters with
								// empty text and shows all items again.
								if (searchView != null)
									searchView.setText("");
							}
						}				
					});
					setDefaultLayoutFont(view);
					result = view;
				} else {
					// Already created, just need to update the values
					view.setFriend(cursor);
					view.setSelected(cursor.selected);
					view.setIndex(position);
					view.refresh();
				}
				// Recycled views may carry no tag or another object, so a fresh holder is attached
				// before the avatar state is read.
				if (!(view.getTag() instanceof ViewHolder))
					view.setTag(new ViewHolder());
				ViewHolder tag = (ViewHolder) view.getTag();
				// The avatar is reloaded when the row shows a different member, the list size has
				// changed since the last load, or the previous load has not finished.
				if (tag.avatarId != cursor.id || tag.avatarIndex != getCount() || !tag.avatarLoaded) {
					FacebookManager fbManager = FacebookManager.getInstance();
					// The callback still pending for the previous member is removed so a late
					// answer cannot set the wrong picture.
					if (tag.avatarCallback != null) {
			    		fbManager.removeCallback((Callback)((ViewHolder)view.getTag()).avatarCallback);			    		
					}
			   		tag.avatarId = cursor.id;
					tag.avatarIndex = getCount();
					tag.avatarLoaded = false;
					view.setTag(tag);
					// Cleared first so a recycled row never shows the previous member's avatar
					// while loading.
					view.setAvatarImage(null);
					if (loadAvatars) {
						try {
						    // Muted players and bots get no avatar lookup and keep the blank
						    // image.
						    if (!ChatConfig.isMuted(cursor.id) &&
								    !BotManager.isBotId(cursor.id)) {
								FacebookUser user = fbManager.getUser(cursor.id, true);
						    	if (user != null && user.getPicture() != null) {
									view.setAvatarImage(user.getPicture());
									tag.avatarLoaded = true;
								} else {
									final FriendItemView friendView = view;
					            	ProfileCallback callback = new ProfileCallback() {
					                    @Override
					                    public void onProfile(final FacebookUser profile, boolean readOnline) {
					                    	// The profile may arrive off the UI thread, so the
					                    	// image and holder update are posted to the view.
					                    	friendView.post(new Runnable() {
					    						@Override
					    						public void run() {
					    							if (profile != null) {
					    							    friendView.setAvatarImage(profile.getPicture());
					    							    ViewHolder holder = (ViewHolder) friendView.getTag();
					    							    holder.avatarLoaded = true;
					    							    friendView.setTag(holder);
					    							}
					    						}
					    					});
					                    }
					                };
					                tag.avatarCallback = callback;                
					                fbManager.requestProfile(cursor.id, true, callback, getContext());
								}
						    }
						} catch (Exception e2) {
							// Lookup failures are logged and the row keeps a blank avatar; Errors
							// are logged and rethrown.
							AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "getView", e2);
						} catch (Error e) {
							AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "getView", e);
							throw e;
						}
						view.setTag(tag);
					}
				}
			} else {
				SectionHeaderItem cursor = (SectionHeaderItem) item;
				// Section Header
				Context context = getContext();
				// A hidden header is drawn as an empty plain View so it takes its row without
				// showing a title.
				if (!cursor.visible) {
					result = new View(context);
				} else {
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					result = inflater.inflate(R.layout.multiplayer_room_friends_section_header_view, null);
					TextView title = (TextView) result.findViewById(R.id.MR_SectionHeader_Title);
					if (title != null) {
						title.setText(cursor.getTitle());
					}
					title.setBackgroundResource(0);						
					setDefaultLayoutFont(result);				
				}

			}
			return result;
		}

	}
	/**
	 * Member rows are sorted with the selected ones first; position mirrors selected.
	 */
	public class MemberItem implements ListItem {
		public String name;
		public String id;
		SectionPosition position;
		boolean selected; 

		public MemberItem(String name, String id) {
			this(name, id, SectionPosition.BOTTOM_ITEM);
		}

		public MemberItem(String name, String id, SectionPosition position) {
			this.name = name;
			this.id = id;
			this.position = position;
		}

		/**
		 * Keeps the section position in step with the selection so the item moves between the top
		 * and bottom sections on the next sort.
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
			if (selected) {
				position = SectionPosition.TOP_ITEM;
			} else {
				position = SectionPosition.BOTTOM_ITEM;
			}
		}

		@Override
		public boolean isHeader() {
			return false;
		}

		@Override
		public SectionPosition getSectionPosition() {
			return position;
		}
		@Override
		public boolean isEnabled() {
			return true;
		}
	}

	private class SectionHeaderItem implements ListItem {
		private final String title;
		private final SectionPosition position;
		/**
		 * Recomputed by updateSectionHeaders on every sort; getView and isEnabled read it.
		 */
		public boolean visible = true;
		
		public SectionHeaderItem(String title, SectionPosition position) {
			this.title = title;
			this.position = position;
		}

		public String getTitle() {
			return title;
		}

		@Override
		public boolean isHeader() {
			return true;
		}
		@Override
		public boolean isEnabled() {
			return visible;
		}

		@Override
		public SectionPosition getSectionPosition() {
			return position;
		}
	}
	
	/**
	 * Attached as the row view's tag to remember which member and list size the current avatar
	 * belongs to and the pending profile callback.
	 */
	private static class ViewHolder {
		public String avatarId = "";
		public int avatarIndex = -1;
		public boolean avatarLoaded = false;
		public Object avatarCallback = null;
	    
	};

	/**
	 * Disabling while loading stops a second tap from sending a duplicate request.
	 */
	protected void setNextLoading(boolean loading) {
		nextButton.setEnabled(!loading);
		nextButton.setLoading(loading);
	}

    /**
     * Uses the same count as updateMemberCount. Equal to the max is allowed. Example: 4 members + 3
     * selected = 7 > 6 returns false. It is not called in KICK mode.
     */
    public boolean isWithinMemberLimit() {
    	int max = RoomsManager.getInstance().getProfile().getMaxParticipants();
		int count = adapter.getSelectedMembers().size();
		count = mode == MemberAction.CREATE ?
				(1 + count) : count + room.getMembers().size();
    	if (count <= max) {
    		return true;
    	} else {
    		return false;
    	}
    }

    private void openNewGroup() {
		Intent intent = new Intent();
		intent.setClass(this, MRNewGroupActivity.class);
		// Replaces this screen with the new-group screen using fade transitions.
		startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
    }

	/**
	 * override becomes the force-update flag for the room's landing info; after adding or kicking
	 * it is true, after a fresh create and refresh it is false.
	 */
	private void openRoom(boolean override) {
		Bundle loads = new ActivityIntents.ExtrasBuilder().withMRRoomId(room.getGroupId()).withMRForceUpdateLandingInfo(override).getBundle();
		Intent intent = new Intent();
		intent.setClass(this, MRRoomActivity.class);
		intent.putExtras(loads);
		startActivityNoAnim(intent, R.anim.hold, R.anim.hold);
		// The hold transition is applied again and this screen is finished so back does not return
		// here.
		MRManageMembersActivity.this.overridePendingTransition(R.anim.hold, R.anim.hold);
		MRManageMembersActivity.this.finish();
	}

    private void openMultiplayerMain() {
    	// Opens the multiplayer main screen on MainActivity and finishes this one; used when
    	// refreshing a new room fails.
    	Bundle loads = new ActivityIntents.ExtrasBuilder().withMRRoomId(room.getGroupId()).withMainFragment(MainActivity.ScreenType.MULTIPLAYER_MAIN).getBundle();
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
       	intent.putExtras(loads);
       	startActivityNoAnim(intent, R.anim.hold, R.anim.hold);
       	overridePendingTransition(R.anim.fade_in_transiction, R.anim.fade_out_transiction);
        finish();   		
	}

    private void refreshAndOpenRoom() {
		// After a group is created, the room is refreshed before opening it; on error a dialog
		// shows the server message and OK leads to the multiplayer main screen.
		room.refresh(new Room.GroupCallback() {
			@Override
			public void onSuccess(Room result) {
				openRoom(false);
			}
			@Override
			public void onError(int code, final String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new GenericDialog(MRManageMembersActivity.this, 
										message,
										"OK", 
										new GenericDialog.ActionListener() {
											@Override
											public void onAction() {
												openMultiplayerMain();
											}
										}).show();
							}
						});						
					}
				});
			}
		});
	}
    
    private void signInAndCreateRoom() {
    	MultiplayerManager manager = MultiplayerManager.getInstance();
    	final RoomGroup roomData = RoomsManager.getInstance().getRoomSnapshot();
    	// Signs in if the snapshot is not joined. The requests run in parallel, so the room is
    	// created once the sign-in has answered (a failed one lets createRoom fail as before).
    	if (!roomData.isJoined()) {
			if (manager.isLoggedIn()) {
				roomData.login(new RoomGroup.LoginCallback() {
					@Override
					public void onSuccess() {
						createRoom(roomData);
					}
					@Override
					public void onFailure() {
						createRoom(roomData);
					}
				});
				// Returning here prevents a second createRoom call; the login callback makes the
				// only one.
				return;
			} else {
				// When the player is not logged in, a login is started and createRoom runs at once
				// without waiting for it.
				manager.login(this);
			}
    	}	
    	createRoom(roomData);
	}

	private void createRoom(RoomGroup roomData) {
    	// On success, members are added to the new room; on failure the button is restored and a
    	// toast is shown.
    	roomData.createRoom(roomName, new RoomGroup.RoomCallback() {
			@Override
			public void onRoomCreated(Room newRoom) {
				// The new room replaces the field so addSelectedMembers adds members to it.
				room = newRoom;
				addSelectedMembers();
			}
			@Override
			public void onFailure() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setNextLoading(false);
						Toast.makeText(MRManageMembersActivity.this, " Failed to create a group ", Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}

	private void addSelectedMembers() {
		// Sends the selected id-to-name map; a failure re-enables the button so the player can
		// retry.
		room.addMembers(adapter.getSelectedMembers(), new Room.MembersListCallback() {
			@Override
			public void onSuccess(List<RoomEntry> response) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A created room is refreshed before it opens; an existing room opens at
						// once with a forced landing-info update.
						if (mode == MemberAction.CREATE) {
							refreshAndOpenRoom();
						} else {
							Toast.makeText(MRManageMembersActivity.this, "Members added", Toast.LENGTH_LONG).show();
							openRoom(true);
						}
					}
				});
			}
			@Override
			public void onFailure() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setNextLoading(false);
						Toast.makeText(MRManageMembersActivity.this, "Failed to add members", Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}
	
	private void removeSelectedMembers() {
		// Only the selected ids are sent, which in KICK mode are the room ids taken from the
		// member entries.
		room.removeMembers(new ArrayList(adapter.getSelectedMembers().keySet()), new Room.LeaveCallback() {
			@Override
			public void onSuccess() {
				openRoom(true);
			}
			@Override
			public void onFailure() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setNextLoading(false);
						Toast.makeText(MRManageMembersActivity.this, "Failed to remove Members", Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}
}
