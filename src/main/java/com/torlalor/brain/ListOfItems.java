/*
 * Keeps one shared list as two sorted vectors of items, one unchecked and one checked, along with
 * its participants, display settings and an optional text filter. Local edits go through addItem,
 * removeItem and the sort helpers. updateItem, deleteItem and moveItems apply changes received
 * from a participant and settle conflicts by timestamp. When no admin is set and participants
 * exist, they also relay the change to the other participants through CommandSender. Colors,
 * weights and names set the order through ItemComparator, and the filter stores positions into the
 * vectors, so refreshFilter must follow anything that adds, removes or reorders items. Pending
 * notification ids live in the SharedPreferences file named by the settings id and are turned into
 * a system notification.
 */
package com.torlalor.brain;

import android.support.v4.app.TaskStackBuilder;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;

class ListOfItems {
	public int id = -1;
	public String nm = "";
	/**
	 * Unchecked items; every method given checked == false works on this vector, which
	 * sortItems(false) keeps ordered.
	 */
	public Vector<Item> iu = new Vector<Item>();
	/**
	 * Checked items, used by every method given checked == true.
	 */
	public Vector<Item> ic = new Vector<Item>();
	/**
	 * Column labels; getColumnLabels and setColumnLabels normalize them to exactly 15 entries.
	 */
	public String[] cl = null;
	/**
	 * Sort mode: 0 orders items of a color by name; any other value orders them by their weight
	 * string first (see sortItems and applySortMode).
	 */
	public int so = 0;
	/**
	 * Color order handed to ItemComparator, which ranks colors by Item.indexInSortOrder over this
	 * array; null when unset.
	 */
	public int[] cs = null;
	/**
	 * Color mapping array; null when unset or when set to an empty array.
	 */
	public int[] cm = null;

	public String m_admin = null;
	/**
	 * Participant names the list is shared with; null until addPart first creates it.
	 */
	public Vector<String> m_parts = null;
	public Vector<String> m_partsPending = null;
	public Vector<String> m_partsVisible = null;
	/**
	 * Raw filter text as given to setFilter. This field and the two index vectors below are all
	 * null when no filter is active, and each filter-aware method checks all three before using
	 * them.
	 */
	private transient String m_filter = null;
	/**
	 * Ascending positions in iu of the unchecked items that match the filter; setFilter captures
	 * them, so they stop matching iu once iu changes.
	 */
	private transient Vector<Integer> m_iuFilter = null;
	private transient Vector<Integer> m_icFilter = null;

	public int m_color = -1;
	public Long m_timeLastRename = null;
	public Long m_timeLastColorLabels = null;
	public Long m_timeLastColorSorting = null;
	public Long m_timeLastColorMapping = null;
	public Long m_timeLastSortChange = null;

	/**
	 * Last id handed out by addItem or assignOwner; duplicate leaves it null, which addItem treats
	 * as -1.
	 */
	private Integer m_lastID = -1;
	/**
	 * Name of the SharedPreferences file holding this list's notification flags and pending ids;
	 * while it is null, every notification method returns at once.
	 */
	private String m_settingsID = null;

	/**
	 * Reads the stored comma-separated id list for the unchecked or checked items and drops
	 * entries that do not parse or are negative. For example, "3,x,7" gives [3, 7], and an empty
	 * or missing value gives an empty vector.
	 */
	private Vector<Integer> loadNotifyIds(Context context, boolean checked) {
		Vector<Integer> ret = new Vector<Integer>();
		if (m_settingsID == null) {
			return ret;
		}
		
		SharedPreferences prefs = context.getSharedPreferences(m_settingsID, Context.MODE_PRIVATE);
		String idsString = prefs.getString(checked ? "notify_done_ids" : "notify_ids", "");
		if (idsString.isEmpty()) {
			return ret;
		}
		
		String strs[] = idsString.split(",");
		if (strs != null && strs.length > 0) {
			for (String s : strs) {
				int n = -1;
				try {
					n = Integer.parseInt(s);
				} catch (NumberFormatException e) {
				}
				if (n >= 0) {
					ret.add(n);
				}
			}
		}

		return ret;
	}

	/**
	 * Builds or cancels the system notification for this list, showing the location text of the
	 * items behind the first five ids in notifyIds.
	 */
	private void showNotification(Context context, Vector<Integer> notifyIds, long at, boolean checked) {
		if (m_settingsID == null) {
			return;
		}

		// Clears the stored ids of the other kind (a null vector is saved as an empty string), so
		// only one kind of pending ids survives each shown notification.
		saveNotifyIds(context, null, !checked);
		
		int notifyId = 0;
		try {
			// The settings id is read as hexadecimal to give each list its own notification id; if
			// it does not parse, 0 is used.
			notifyId = Integer.parseInt(m_settingsID, 16);
		} catch (NumberFormatException e) {
		}
		
		int size = notifyIds.size();
		// With no pending ids left, any existing notification for this list is removed rather than
		// an empty one shown.
		if (size == 0) {
			BrainUtils.cancelNotification(context, notifyId);
			return;
		}

		boolean more = false;
		// At most five lines are shown; with 8 ids, lines for the first 5 are built and more
		// becomes true.
		if (size > 5) {
			size = 5;
			more = true;
		}
		
		String[] strs = new String[size];
		for (int i = 0; i < size; i++) {
			Item it = findItemById(checked, notifyIds.elementAt(i));
			if (it != null) {
				strs[i] = it.getLocation();
			} else {
				// The item may have been removed or moved since its id was stored, so a fixed
				// placeholder line keeps the array free of nulls.
				strs[i] = ":-)";
			}
		}

		Intent resultIntent = new Intent(context, ListActivity.class);
		resultIntent.putExtra("id", getId());
		resultIntent.putExtra("admin", getAdmin());
		resultIntent.putExtra("name", getName());
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A per-list action keeps the intents of different lists from comparing equal, so
		// FLAG_UPDATE_CURRENT below refreshes only this list's PendingIntent and its extras.
		resultIntent.setAction("com.torlalor.brain.notify.open."+notifyId);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// The parent stack lets back navigation from the opened list return through ListActivity's
		// declared parents.
		stackBuilder.addParentStack(ListActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPending = stackBuilder.getPendingIntent(notifyId, PendingIntent.FLAG_UPDATE_CURRENT);

		// allDone is true when no unchecked items remain.
		boolean allDone = (getItemCount(false) == 0);
		
		BrainUtils.showNotification(context, notifyId, nm, strs, more, at, resultPending, checked, allDone);
	}

	/**
	 * Stores notifyIds joined by commas, so [7, 3] becomes "7,3". A null vector stores an empty
	 * string, which loadNotifyIds reads back as no ids. apply() writes asynchronously.
	 */
	private void saveNotifyIds(Context context, Vector<Integer> notifyIds, boolean checked) {
		if (m_settingsID == null) {
			return;
		}
		
		String s = "";
		if (notifyIds != null) {
			for (int i = 0; i < notifyIds.size(); i++) {
				if (i > 0) {
					s += ",";
				}
				s += Integer.toString(notifyIds.elementAt(i));
			}
		}
		
		SharedPreferences prefs = context.getSharedPreferences(m_settingsID, Context.MODE_PRIVATE);
		prefs.edit().putString(checked ? "notify_done_ids" : "notify_ids", s).apply();
	}

	/**
	 * Returns the notification settings a participant sent through putOtherSettings, or null if
	 * none were stored under that name.
	 */
	CommObj.ListSettings getOtherSettings(String partName) {
		if (m_otherSettings == null) {
			return null;
		}
		if (m_otherSettings.containsKey(partName)) {
			return m_otherSettings.get(partName);
		}
		return null;
	}

	public String getPart(int index) {
		if (m_parts == null) return null;

		if (index < 0 || index >= m_parts.size()) {
			return null;
		}

		return m_parts.elementAt(index);
	}

	public int getPartCount() {
		if (m_parts != null) {
			return m_parts.size();
		}
		return 0;
	}

	public String getPendingPart(int itemIndex) {
		if (m_partsPending == null || itemIndex < 0 || itemIndex >= m_partsPending.size()) {
			return null;
		}
		return m_partsPending.elementAt(itemIndex);
	}

	public int getPendingPartCount() {
		return (m_partsPending != null) ? m_partsPending.size() : 0;
	}

	// the list waits to be shared with this partner (until the key exchange has ended)
	public boolean isOwnedBy(String partName) {
		return m_partsPending != null && m_partsPending.contains(partName);
	}

	/**
	 * Collects the items whose deleted flag is set, normally by flagFilteredItems. It walks the
	 * vector from the end, so the result is in reverse list order. clearItemFlags resets the
	 * flags.
	 */
	Vector<Item> getMarkedItems(boolean checked) {
		Vector<Item> ret = new Vector<Item>();
		Vector<Item> items = (checked) ? ic : iu;
		if (items == null) {
			return ret;
		}
		
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.elementAt(i);
			if (!item.isDeleted()) {
				continue;
			}
			ret.add(item);
		}
		
		return ret;
	}

	public String getSettingsId() {
		return m_settingsID;
	}

	public int getSortMode() {
		return so;
	}

	/**
	 * This and the following timestamp getters report an unset time as 0.
	 */
	public long getTimeLastColorLabels() {
		if (m_timeLastColorLabels == null) {
			return 0;
		}
		return m_timeLastColorLabels.longValue();
	}

	public long getTimeLastColorMapping() {
		if (m_timeLastColorMapping == null) {
			return 0;
		}
		return m_timeLastColorMapping.longValue();
	}

	public long getTimeLastColorSorting() {
		if (m_timeLastColorSorting == null) {
			return 0;
		}
		return m_timeLastColorSorting.longValue();
	}

	public long getTimeLastRename() {
		if (m_timeLastRename == null) {
			return 0;
		}
		return m_timeLastRename.longValue();
	}

	public long getTimeLastSortChange() {
		if (m_timeLastSortChange == null) {
			return 0;
		}
		return m_timeLastSortChange.longValue();
	}

	/**
	 * Turns a position in the filtered view into a position in the full vector; with filter
	 * positions [1, 4], index 1 maps to 4. Without a filter, or for an index outside the filtered
	 * range, the index is returned unchanged.
	 */
	public int mapFilteredIndex(boolean checked, int index) {
		Vector<Integer> v;

		if (m_filter == null || m_iuFilter == null || m_icFilter == null) {
			return index;
		}

		if (checked) {
			if (index < 0 || index >= m_icFilter.size()) {
				return index;
			}
			v = m_icFilter;
		} else {
			if (index < 0 || index >= m_iuFilter.size()) {
				return index;
			}
			v = m_iuFilter;
		}

		return v.elementAt(index);
	}

	public String getVisiblePart(int index) {
		if (m_partsVisible == null || index < 0 || index >= m_partsVisible.size()) {
			return null;
		}
		return m_partsVisible.elementAt(index);
	}

	public int getVisiblePartCount() {
		return (m_partsVisible != null) ? m_partsVisible.size() : 0;
	}

	public boolean isPartVisible(String part) {
		return m_partsVisible != null && m_partsVisible.contains(part);
	}

	/**
	 * Renumbers every item for a new owner. Each item's current id moves to m_owner_id, and new
	 * ids count up from 0 over the unchecked items and then the checked ones.
	 */
	public void assignOwner(String owner) {
		setAdmin(owner);

		int n = -1;
		for (int i = 0; i < iu.size(); i++) {
			Item item = iu.elementAt(i);
			item.m_owner_id = item.id;
			item.m_owner = owner;
			n++;
			// Example: two unchecked items and one checked item get ids 0, 1 and 2, so m_lastID
			// ends at 2 and the next addItem yields 3.
			item.id = n;
		}

		for (int i = 0; i < ic.size(); i++) {
			Item item = ic.elementAt(i);
			item.m_owner_id = item.id;
			item.m_owner = owner;
			n++;
			item.id = n;
		}

		m_lastID = n;
		// Clearing the settings id turns notifications off until setSettingsId is called again.
		m_settingsID = null;
	}

	public boolean hasPart(String part) {
		if (m_parts == null) {
			return false;
		}
		return m_parts.contains(part);
	}

	/**
	 * Applies an item edit received for this list and returns true if a matching item was found,
	 * whether or not its fields changed.
	 */
	public boolean updateItem(CommObj.MultiCmd mc, String myPartName, boolean checked, int ownerId, int itemId, Context context,
							  String wh, int co, String am, String un, long lastModified, String weight) {
		Vector<Item> items;
		if (checked) {
			items = ic;
		} else {
			items = iu;
		}
		if (items == null) {
			return false;
		}
		
		boolean updated = false;
		for (int i = 0; i < items.size(); i++) {
			Item item = items.elementAt(i);
			boolean select = false;
			// A negative itemId selects by owner id among items owned by myPartName; otherwise it
			// selects by local id among items not owned by myPartName. Only the first match is
			// handled, because of the break below.
			if (itemId < 0) {
				if (item.getOwnerId() == ownerId && item.isOwnedBy(myPartName)) {
					select = true;
				}
			} else {
				if (item.getId() == itemId && !item.isOwnedBy(myPartName)) {
					select = true;
				}
			}
			if (!select) {
				continue;
			}
			
			updated = true;
			long lastModifiedOld = item.getTimeLastModified();

			// Last writer wins: the incoming fields replace the local ones only when their
			// timestamp is newer.
			if (lastModified > lastModifiedOld) {
				item.setLocation(wh);
				item.setColor(co);
				item.setAmount(am);
				item.setUnit(un);
				item.setTimeLastModified(lastModified);
				item.setWeight(weight);
				boolean weightAdjusted = false;
				// When no admin is set, the new weight is checked against its neighbours in the
				// weight-sorted list of the same color. If it equals either neighbour's key, it is
				// replaced by a key between the two from Item.midSortKey.
				if (m_admin == null && weight != null && weight.length() > 0) {
					Vector<Item> sameColorItems = getItemsByColor(co);
					int ix = sameColorItems.indexOf(item);
					if (ix >= 0) {
						String prevWeight = "";
						boolean sameAsPrev = false;
						boolean sameAsNext = false;
						if (ix > 0) {
							Item itemPrev = sameColorItems.elementAt(ix - 1);
							prevWeight = itemPrev.getWeight();
							if (prevWeight == null) {
								prevWeight = "";
							}
							sameAsPrev = prevWeight.equals(weight);
						}
						String nextWeight = "";
						if (ix < sameColorItems.size() - 1) {
							Item itemNext = sameColorItems.elementAt(ix + 1);
							nextWeight = itemNext.getWeight();
							if (nextWeight == null) {
								nextWeight = "";
							}
							sameAsNext = nextWeight.equals(weight);
						}
						weightAdjusted = sameAsPrev || sameAsNext;
						if (weightAdjusted) {
							weight = Item.midSortKey(prevWeight, nextWeight);
							// The timestamp is bumped by one so the adjusted weight wins over the
							// received one when it is sent back out.
							item.setTimeLastModified(lastModified + 1);
							item.setWeight(weight);
						}
					}
				}

				if (m_admin == null && getPartCount() > 0) {
					CommandSender sender = new CommandSender(context);
					for (int i2 = 0; i2 < getPartCount(); i2++) {
						String partName = getPart(i2);
						// Every other participant gets the change; the one named myPartName is
						// skipped unless the weight was adjusted, because it must then learn the
						// new key.
						if (!partName.equals(myPartName) || weightAdjusted) {
							int ownerId2 = item.getOwnerId();
							// Only the participant that owns the item receives its owner id; all
							// others receive -1.
							if (!item.isOwnedBy(partName)) {
								ownerId2 = -1;
							}
							sender.sendModifyItem(mc, partName, getId(), true, item, ownerId2, checked);
						}
					}
				}
				// A new color or weight may move the item, so its vector is resorted.
				sortItems(checked);
			} else if (lastModified == lastModifiedOld) {
				if (m_admin == null && getPartCount() > 0) {
					item.setTimeLastModified(lastModified + 1);
					CommandSender sender = new CommandSender(context);
					for (int i2 = 0; i2 < getPartCount(); i2++) {
						String partName = getPart(i2);
						int ownerId2 = item.getOwnerId();
						if (!item.isOwnedBy(partName)) {
							ownerId2 = -1;
						}
						sender.sendModifyItem(mc, partName, getId(), true, item, ownerId2, checked);
					}
				}
			}
			break;
		}
		
		return updated;
	}

	/**
	 * Applies check and uncheck moves sent by participant from and stamped with timeStamp. It then
	 * relays the moves to the remaining participants and updates the local notification.
	 */
	public void moveItems(String from, Vector<CommObj.MoveItem> moveItems, Context context, long timeStamp) {
		boolean itemsMoved = false;
		Vector<Item> moveItemsOut = new Vector<Item>();
		Vector<Item> moveItemsIn = new Vector<Item>();
		Vector<Item> moveItemsOutCkd = new Vector<Item>();
		Vector<Item> moveItemsInCkd = new Vector<Item>();
		for (int i = 0; i < moveItems.size(); i++) {
			CommObj.MoveItem moveItem = moveItems.elementAt(i);
			int itemId = moveItem.getItemId();
			int recipientId = moveItem.getRecipientId();
			boolean checked = moveItem.isChecked();
			
			if (iu.size() > 0) {
				// Walking from the end lets iu.remove(j) drop the current item without skipping
				// the next one.
				for (int j = iu.size() - 1; j >= 0; j--) {
					Item item = iu.elementAt(j);
					boolean toDone = false;
					boolean fromDone = false;
					// The checked marker of every scanned item is set to -1, whether or not the
					// item matches.
					item.setChecked(-1);
					// Uses the same selection rule as updateItem: a negative recipient id matches
					// by owner id among items owned by from; otherwise it matches by local id
					// among items not owned by from. An older or equal timestamp is ignored, so a
					// repeated move changes nothing.
					if (recipientId < 0) {
						if (item.getOwnerId() == itemId && item.isOwnedBy(from)) {
							if (timeStamp > item.getTimeLastChecked()) {
								// For an unchecked item, an uncheck move only records the item,
								// which is already unchecked, while a check move takes it out of
								// this vector.
								if (!checked) {
									fromDone = true;
								} else {
									toDone = true;
								}
							}
						}
					} else {
						if (item.getId() == recipientId && !item.isOwnedBy(from)) {
							if (timeStamp > item.getTimeLastChecked()) {
								if (!checked) {
									fromDone = true;
								} else {
									toDone = true;
								}
							}
						}
					}
					if (toDone || fromDone) {
						item.setTimeLastChecked(timeStamp);
						if (toDone) {
							moveItemsIn.add(item);
							moveItemsInCkd.add(item);
							iu.remove(j);
						} else if (fromDone) {
							moveItemsOut.add(item);
						}
					}
				}
			}
			if (ic.size() > 0) {
				for (int j = ic.size() - 1; j >= 0; j--) {
					Item item = ic.elementAt(j);
					boolean toDone = false;
					boolean fromDone = false;
					item.setChecked(-1);
					if (recipientId < 0) {
						if (item.getOwnerId() == itemId && item.isOwnedBy(from)) {
							if (timeStamp > item.getTimeLastChecked()) {
								// For a checked item the roles mirror the loop above: a check move
								// only records the item, and an uncheck move takes it out.
								if (checked) {
									toDone = true;
								} else {
									fromDone = true;
								}
							}
						}
					} else {
						if (item.getId() == recipientId && !item.isOwnedBy(from)) {
							if (timeStamp > item.getTimeLastChecked()) {
								if (checked) {
									toDone = true;
								} else {
									fromDone = true;
								}
							}
						}
					}
					if (toDone || fromDone) {
						item.setTimeLastChecked(timeStamp);
						if (fromDone) {
							moveItemsOut.add(item);
							moveItemsOutCkd.add(item);
							ic.remove(j);
						} else if (toDone) {
							moveItemsIn.add(item);
						}
					}
				}
			}
		}

		// Moved items are appended only after both loops, so an item is not met again in its new
		// vector during the same pass, and each receiving vector is sorted just once.
		if (moveItemsInCkd.size() > 0) {
			for (int i = 0; i < moveItemsInCkd.size(); i++) {
				ic.add(moveItemsInCkd.elementAt(i));
			}
			sortItems(true);
			itemsMoved = true;
		}

		if (moveItemsOutCkd.size() > 0) {
			for (int i = 0; i < moveItemsOutCkd.size(); i++) {
				iu.add(moveItemsOutCkd.elementAt(i));
			}
			sortItems(false);
			itemsMoved = true;
		}

		// Both applied and already satisfied moves are relayed, but never back to from.
		if (moveItemsOut.size() > 0 || moveItemsIn.size() > 0) {
			if (m_admin == null && getPartCount() > 0) {
				CommandSender sender = new CommandSender(context);
				for (int i = 0; i < getPartCount(); i++) {
					String partName = getPart(i);
					if (partName.equals(from)) {
						continue;
					}

					CommObj.ListSettings ls = getOtherSettings(partName);

					CommObj.MoveItems mi = new CommObj.MoveItems(getId(), true, timeStamp);

					for (int j = 0; j < moveItemsIn.size(); j++) {
						Item it = moveItemsIn.elementAt(j);
						int ownerId2 = it.getOwnerId();
						if (!it.isOwnedBy(partName)) {
							ownerId2 = -1;
						}
						mi.vmi.add(new CommObj.MoveItem(it.getId(), ownerId2, true));
					}

					for (int j = 0; j < moveItemsOut.size(); j++) {
						Item it = moveItemsOut.elementAt(j);
						int ownerId2 = it.getOwnerId();
						if (!it.isOwnedBy(partName)) {
							ownerId2 = -1;
						}
						mi.vmi.add(new CommObj.MoveItem(it.getId(), ownerId2, false));
					}

					// A participant is asked to notify when unchecked items are reported and its
					// settings have isNotifyYes, or when checked items are reported and its
					// settings have isNotifyDelivery.
					boolean notify = false;
					if (ls != null) {
						if (moveItemsOut.size() > 0 && ls.isNotifyYes()) {
							notify = true;
						}
						if (moveItemsIn.size() > 0 && ls.isNotifyDelivery()) {
							notify = true;
						}
					}
					sender.sendMoveItems(partName, mi, notify);
				}
			}
		}

		boolean needUpdateNotify = itemsMoved;
		// No notification is posted while this list is the one ListActivity currently shows.
		if (needUpdateNotify && m_settingsID != null && m_settingsID.equalsIgnoreCase(ListActivity.currentSettingsId)) {
			needUpdateNotify = false;
		}
		if (needUpdateNotify && m_settingsID != null) {
			SharedPreferences prefs = context.getSharedPreferences(m_settingsID, Context.MODE_PRIVATE);
			boolean changedIds = false;
			Vector<Integer> notifyIds = null;
			if (prefs.getBoolean("notify", false)) {
				notifyIds = loadNotifyIds(context, false);
				// Ids whose item is no longer in the unchecked vector are dropped first; i--
				// compensates for the removal so the next id is not skipped.
				for (int i = 0; i < notifyIds.size(); i++) {
					if (findItemById(false, notifyIds.elementAt(i)) == null) {
						notifyIds.remove(i);
						i--;
					}
				}
				// Newly unchecked items are prepended in reverse, so they end up at the front in
				// collection order; ids already stored keep their place.
				for (int i = moveItemsOutCkd.size() - 1; i >= 0; i--) {
					Item it = moveItemsOutCkd.elementAt(i);
					int itemId = it.getId();
					if (!notifyIds.contains(itemId)) {
						notifyIds.add(0, itemId);
						changedIds = true;
					}
				}
				saveNotifyIds(context, notifyIds, false);
			}
			boolean changedIdsCkd = false;
			Vector<Integer> notifyIdsCkd = null;
			if (prefs.getBoolean("notify_done", false)) {
				notifyIdsCkd = loadNotifyIds(context, true);
				for (int i = 0; i < notifyIdsCkd.size(); i++) {
					if (findItemById(true, notifyIdsCkd.elementAt(i)) == null) {
						notifyIdsCkd.remove(i);
						i--;
					}
				}
				for (int i = moveItemsInCkd.size() - 1; i >= 0; i--) {
					Item it = moveItemsInCkd.elementAt(i);
					int itemId = it.getId();
					if (!notifyIdsCkd.contains(itemId)) {
						notifyIdsCkd.add(0, itemId);
						changedIdsCkd = true;
					}
				}
				saveNotifyIds(context, notifyIdsCkd, true);
			}
			// A notification for the kind whose ids just changed is preferred, unchecked before
			// checked; otherwise whichever enabled kind exists is shown again.
			if (notifyIds != null && changedIds) {
				showNotification(context, notifyIds, timeStamp, false);
			} else if (notifyIdsCkd != null && changedIdsCkd) {
				showNotification(context, notifyIdsCkd, timeStamp, true);
			} else if (notifyIds != null) {
				showNotification(context, notifyIds, timeStamp, false);
			} else if (notifyIdsCkd != null) {
				showNotification(context, notifyIdsCkd, timeStamp, true);
			}
		}
	}

	/**
	 * Removes and returns the item at index in the chosen vector, or returns null when the index
	 * is out of range; the filter is not refreshed here.
	 */
	public Item removeItem(boolean checked, int index) {
		Vector<Item> items;
		if (checked) {
			items = ic;
			if (index < 0 || index >= items.size()) {
				return null;
			}
		} else {
			items = iu;
			if (index < 0 || index >= items.size()) {
				return null;
			}
		}
		return items.remove(index);
	}

	/**
	 * Drops one item id from the pending unchecked ids, or failing that from the checked ids, and
	 * then reshows or cancels the notification. An id found in neither list changes nothing.
	 */
	public void dismissNotification(Context context, int itemId) {
		if (m_settingsID == null) {
			return;
		}
		Vector<Integer> notifyIds = loadNotifyIds(context, false);
		long now = System.currentTimeMillis();
		if (notifyIds.contains(itemId)) {
			notifyIds.remove(Integer.valueOf(itemId));
			saveNotifyIds(context, notifyIds, false);
			showNotification(context, notifyIds, now, false);
		} else {
			notifyIds = loadNotifyIds(context, true);
			if (notifyIds.contains(itemId)) {
				notifyIds.remove(Integer.valueOf(itemId));
				saveNotifyIds(context, notifyIds, true);
				showNotification(context, notifyIds, now, true);
			}
		}
	}

	/**
	 * Removes a participant, its stored settings and its ownership of items; those items keep
	 * their local ids but lose their owner and owner id.
	 */
	public void removePartAt(int index) {
		if (m_parts == null || index < 0 || index >= m_parts.size()) {
			return;
		}
		
		String partName = m_parts.remove(index);
		if (partName == null) {
			return;
		}
		
		// remove settings for this part, if any
		if (m_otherSettings != null && m_otherSettings.containsKey(partName)) {
			m_otherSettings.remove(partName);
		}
		
		// remove name of removed part from items
		for (int i = 0; i < iu.size(); i++) {
			Item item = iu.elementAt(i);
			if (item.m_owner == null) {
				continue;
			}
			
			if (item.m_owner.equals(partName)) {
				item.m_owner = null;
				item.m_owner_id = null;
			}
		}
		for (int i = 0; i < ic.size(); i++) {
			Item item = ic.elementAt(i);
			if (item.m_owner == null) {
				continue;
			}
			
			if (item.m_owner.equals(partName)) {
				item.m_owner = null;
				item.m_owner_id = null;
			}
		}
	}

	public void removePartByName(String partName) {
		if (m_parts == null) {
			return;
		}
		// indexOf returns -1 for an unknown name, and removePartAt's bounds check turns that into
		// no action.
		int index = m_parts.indexOf(partName);
		removePartAt(index);
	}

	/**
	 * Adds a new item with the next id and sorts its vector; returns null without changing
	 * anything when where is null or empty.
	 */
	public Item addItem(boolean checked, String where, int color, String amount, String unit, String weight) {
		if (where == null) {
			return null;
		}
		if (where.length() <= 0) {
			return null;
		}
		
		if (m_lastID == null) {
			m_lastID = -1;
		}
		m_lastID++;
		Item item = new Item();
		item.id = m_lastID;
		item.wh = where;
		item.co = color;
		item.am = amount;
		item.un = unit;
		item.wt = weight;
		
		Vector<Item> items;
		if (checked) {
			items = ic;
		} else {
			items = iu;
		}
		items.add(item);
		
		sortItems(checked);
		
		return item;
	}

	/**
	 * A participant that has finished joining is no longer pending.
	 */
	public void onPartAdded(String partName) {
		if (m_partsPending != null) {
			m_partsPending.remove(partName);
		}
	}

	public void addExistingItem(boolean checked, Item item) {
		Vector<Item> items;
		if (checked) {
			items = ic;
		} else {
			items = iu;
		}
		items.add(item);
		sortItems(checked);
	}

	/**
	 * Resets the deleted flag on every item of both vectors, undoing flagFilteredItems.
	 */
	void clearItemFlags() {
		for (int i = 0; i < iu.size(); i++) {
			Item item = iu.elementAt(i);
			item.setDeleted(false);
		}
		for (int i = 0; i < ic.size(); i++) {
			Item item = ic.elementAt(i);
			item.setDeleted(false);
		}
	}

	/**
	 * Adds an unchecked item to the pending notification ids and reshows the notification,
	 * provided notifications are on and the list is not currently open. An id that is already
	 * pending, or that has no item in the unchecked vector, is ignored.
	 */
	public void markNotified(Context context, int itemId) {
		if (m_settingsID == null) {
			return;
		}
		if (m_settingsID.equalsIgnoreCase(ListActivity.currentSettingsId)) {
			return;
		}
		
		SharedPreferences prefs = context.getSharedPreferences(m_settingsID, Context.MODE_PRIVATE);
		if (!prefs.getBoolean("notify", false)) {
			return;
		}
		
		Vector<Integer> notifyIds = loadNotifyIds(context, false);
		if (!notifyIds.contains(itemId)) {
			if (findItemById(false, itemId) == null) {
				return;
			}
			// New ids go to the front, so the newest items appear first among the five shown
			// lines.
			notifyIds.add(0, itemId);
			saveNotifyIds(context, notifyIds, false);
			long now = System.currentTimeMillis();
			showNotification(context, notifyIds, now, false);
		}
	}

	/**
	 * Flags items with setDeleted(true) for getMarkedItems: every item of the vector when no
	 * filter is active, otherwise only the matching ones.
	 */
	void flagFilteredItems(boolean checked) {
		Vector<Item> items = (checked) ? ic : iu;
		if (items == null) {
			return;
		}

		if (m_filter == null || m_iuFilter == null || m_icFilter == null) {
			for (int i = 0; i < items.size(); i++) {
				Item item = items.elementAt(i);
				item.setDeleted(true);
			}
			return;
		}

		Vector<Integer> filteredIndices = (checked) ? m_icFilter : m_iuFilter;
		for (int i = 0; i < filteredIndices.size(); i++) {
			int ix = filteredIndices.elementAt(i);
			// The stored positions must still fit the vector, which holds only if refreshFilter
			// ran after the last change to it.
			Item item = items.elementAt(ix);
			item.setDeleted(true);
		}
	}

	/**
	 * Adds a participant and returns true, or returns false for a null, empty or already present
	 * name. Any non-empty name is removed from the pending list, even if it was already a
	 * participant.
	 */
	public boolean addPart(String partName) {
		if (partName == null)
			return false;
		if (partName.length() <= 0)
			return false;
		onPartAdded(partName);
		if (m_parts == null)
			m_parts = new Vector<String>();
		if (m_parts.contains(partName))
			return false;
		m_parts.add(partName);
		return true;
	}

	public void setAdmin(String admin) {
		this.m_admin = admin;
	}

	/**
	 * Copies the id, name, labels, sort settings and items, each item through its own copy();
	 * participants, admin, other settings, filter and timestamps keep their defaults.
	 */
	public ListOfItems duplicate() {
		ListOfItems copy = new ListOfItems();
		copy.id = id;
		copy.nm = nm;
		copy.cl = getColumnLabels();
		copy.so = so;
		copy.cs = getSortingOrder();
		copy.cm = getColorMapping();
		
		for (int i = 0; i < iu.size(); i++) {
			copy.iu.add(iu.elementAt(i).copy());
		}
		for (int i = 0; i < ic.size(); i++) {
			copy.ic.add(ic.elementAt(i).copy());
		}
		
		// With m_lastID null, addItem on the copy counts again from -1.
		copy.m_lastID = null;
		copy.m_settingsID = null;
		
		return copy;
	}

	public void setColumnLabels(String[] columnLabels) {
		if (columnLabels == null)
			return;
		// A shorter array is padded to 15 entries with empty strings; a longer one is cut to its
		// first 15.
		if (columnLabels.length < 15) {
			cl = new String[15];
			System.arraycopy(columnLabels, 0, cl, 0, columnLabels.length);
			for (int i = 0; i < cl.length; i++) {
				if (cl[i] == null) {
					cl[i] = "";
				}
			}
		} else {
			cl = new String[15];
			System.arraycopy(columnLabels, 0, cl, 0, cl.length);
		}
	}

	/**
	 * Replaces a participant's name in the admin, the participant list and item owners. The
	 * pending and visible lists are cleared outright rather than renamed.
	 */
	public void renamePart(String oldName, String newName) {
		m_partsPending = null;
		m_partsVisible = null;

		if (m_admin != null && m_admin.equals(oldName)) {
			m_admin = newName;
		}

		if (m_parts != null) {
			for (int n = 0; n < m_parts.size(); n++) {
				String partName = m_parts.elementAt(n);
				if (partName == null) {
					continue;
				}

				if (partName.equals(oldName)) {
					m_parts.set(n, newName);
				}
			}
		}

		if (iu != null) {
			for (int i = 0; i < iu.size(); i++) {
				Item item = iu.elementAt(i);
				if (item == null) {
					continue;
				}

				if (item.m_owner == null) {
					continue;
				}

				if (item.m_owner.equals(oldName)) {
					item.m_owner = newName;
				}
			}
		}

		if (ic != null) {
			for (int i = 0; i < ic.size(); i++) {
				Item item = ic.elementAt(i);
				if (item == null) {
					continue;
				}

				if (item.m_owner == null) {
					continue;
				}

				if (item.m_owner.equals(oldName)) {
					item.m_owner = newName;
				}
			}
		}
	}

	/**
	 * Stores a copy of the mapping, or null for a null or empty array; setSortingOrder below works
	 * the same way.
	 */
	void setColorMapping(int[] colorMapping) {
		cm = null;
		if (colorMapping == null)
			return;
		if (colorMapping.length <= 0)
			return;
		cm = new int[colorMapping.length];
		System.arraycopy(colorMapping, 0, cm, 0, colorMapping.length);
	}

	/**
	 * Removes the first item chosen by the same rule as updateItem and, when no admin is set,
	 * relays the deletion to every participant except myPartName. Returns the removed item's local
	 * id, or -1 if nothing matched.
	 */
	public int deleteItem(CommObj.MultiCmd mc, String myPartName, boolean checked, int ownerId, int itemId, Context context) {
		Vector<Item> items;
		if (checked) {
			items = ic;
		} else {
			items = iu;
		}
		if (items == null) {
			return -1;
		}

		for (int i = 0; i < items.size(); i++) {
			Item item = items.elementAt(i);
			boolean select = false;
			if (itemId < 0) {
				if (item.getOwnerId() == ownerId && item.isOwnedBy(myPartName))
					select = true;
			} else {
				if (item.getId() == itemId && !item.isOwnedBy(myPartName))
					select = true;
			}
			if (!select)
				continue;

			Item it = items.remove(i);
			int deletedId = it.getId();

			if (m_admin == null && getPartCount() > 0) {
				CommandSender sender = new CommandSender(context);
				for (int i2 = 0; i2 < getPartCount(); i2++) {
					String partName = getPart(i2);
					if (partName.equals(myPartName)) {
						continue;
					}

					int ownerId2 = item.getOwnerId();
					if (!item.isOwnedBy(partName)) {
						ownerId2 = -1;
					}
					// item still refers to the removed object, so its id and owner remain readable
					// after the removal.
					sender.sendDelItem(mc, partName, getId(), true, item.getId(), ownerId2, checked);
				}
			}

			return deletedId;
		}

		return -1;
	}

	void setSortingOrder(int[] sortingOrder) {
		cs = null;
		if (sortingOrder == null)
			return;
		if (sortingOrder.length <= 0)
			return;
		cs = new int[sortingOrder.length];
		System.arraycopy(sortingOrder, 0, cs, 0, sortingOrder.length);
	}

	/**
	 * Removes every element of the chosen vector that equals one in items; the filter is not
	 * refreshed.
	 */
	void removeItems(boolean checked, Vector<Item> items) {
		Vector<Item> iz;
		if (checked) {
			iz = ic;
		} else {
			iz = iu;
		}
		if (iz != null) {
			iz.removeAll(items);
		}
	}

	/**
	 * Every call first discards the previous filter; null or empty text leaves no filter at all.
	 */
	public void setFilter(String filter) {
		boolean resetFilter = false;
		if (filter == null) {
			resetFilter = true;
		} else if (filter.isEmpty()) {
			resetFilter = true;
		}

		m_filter = null;
		m_iuFilter = null;
		m_icFilter = null;

		if (resetFilter) {
			return;
		}

		// m_filter keeps the untrimmed text, so refreshFilter rebuilds from exactly what was
		// given.
		m_filter = filter;
		filter = filter.trim();
		// The trimmed text is split on runs of spaces into lower-case terms, and an item matches
		// only if its lower-cased location contains every term. For example, "milk 2" matches "2 l
		// milk" but not "milk". Text made only of spaces trims to one empty term, which every item
		// matches.
		String terms[] = filter.split(" +");

		for (int i = 0; i < terms.length; i++) {
			terms[i] = terms[i].toLowerCase(Locale.getDefault());
		}

		m_iuFilter = new Vector<Integer>();
		m_icFilter = new Vector<Integer>();

		for (int i = 0; i < iu.size(); i++) {
			Item item = iu.elementAt(i);
			String s = item.getLocation();
			s = s.toLowerCase(Locale.getDefault());
			boolean match = true;
			for (String term : terms) {
				if (!s.contains(term)) {
					match = false;
					break;
				}
			}
			if (match) {
				m_iuFilter.add(Integer.valueOf(i));
			}
		}

		for (int i = 0; i < ic.size(); i++) {
			Item item = ic.elementAt(i);
			String s = item.getLocation();
			s = s.toLowerCase(Locale.getDefault());
			boolean match = true;
			for (String term : terms) {
				if (!s.contains(term)) {
					match = false;
					break;
				}
			}
			if (match) {
				m_icFilter.add(Integer.valueOf(i));
			}
		}
	}

	public void setName(String name) {
		if (name == null)
			return;
		this.nm = name;
	}

	public String getAdmin() {
		return m_admin;
	}

	/**
	 * Normalizes cl in place to exactly 15 entries with no nulls, then returns a copy, so changes
	 * to the result never reach the stored array.
	 */
	public String[] getColumnLabels() {
		if (cl == null) {
			cl = new String[15];
		}
		if (cl.length != 15) {
			String cl2[] = new String[15];
			// Example: a 10-entry array keeps its 10 labels and gains 5 empty ones; a 20-entry
			// array keeps its first 15.
			System.arraycopy(cl, 0, cl2, 0, (cl.length < cl2.length) ? cl.length : cl2.length);
			cl = cl2;
		}

		for (int i = 0; i < cl.length; i++) {
			if (cl[i] == null) {
				cl[i] = "";
			}
		}

		String[] result = new String[cl.length];
		System.arraycopy(cl, 0, result, 0, cl.length);
		return result;
	}

	
	/**
	 * Stores the notification settings a participant sent, replacing any earlier ones; the map is
	 * created on first use.
	 */
	void putOtherSettings(String partName, CommObj.ListSettings otherSettings) {
		if (m_admin == null || !m_admin.equals(partName)) {
			// the participant lookup has no effect; settings are stored either way
			for (int i = 0; i < m_parts.size(); i++) {
				String part = m_parts.elementAt(i);
				if (part != null) {
					part.equals(partName);
				}
			}
		}

		if (m_otherSettings == null) {
			m_otherSettings = new TreeMap<String, CommObj.ListSettings>();
		}
		m_otherSettings.put(partName, otherSettings);
	}


	private TreeMap<String, CommObj.ListSettings> m_otherSettings;

	/**
	 * Returns a copy of the mapping, or null when none is set; getSortingOrder below works the
	 * same way.
	 */
	int[] getColorMapping() {
		if (cm == null || cm.length <= 0) {
			return null;
		}
		int[] result = new int[cm.length];
		System.arraycopy(cm, 0, result, 0, cm.length);
		return result;
	}

	public void setSettingsId(String id) {
		m_settingsID = id;
	}

	int[] getSortingOrder() {
		if (cs == null || cs.length <= 0) {
			return null;
		}
		int[] result = new int[cs.length];
		System.arraycopy(cs, 0, result, 0, cs.length);
		return result;
	}

	/**
	 * Switches the sort mode and rewrites the weights to match. Mode 0 clears every weight; any
	 * other mode gives each item a fresh key following its current alphabetical order within its
	 * color.
	 */
	public void applySortMode(int sortMode) {
		this.so = sortMode;
		if (sortMode == 0) {
			for (Item item : iu) {
				item.setWeight(null);
			}
			for (Item item : ic) {
				item.setWeight(null);
			}
		} else {
			Vector<Item> acc = new Vector<Item>();
			acc.addAll(iu);
			acc.addAll(ic);
			Collections.sort(acc, new ItemComparator(true, cs));
			int prevColor = -1;
			int n = 1;
			String prefix = "";
			for (int i = 0; i < acc.size(); i++) {
				Item item = acc.elementAt(i);
				int color = item.getColor();
				// Keys restart for each color, because the comparator compares weights only
				// between items of the same color.
				if (i > 0 && color != prevColor) {
					n = 1;
					prefix = "";
				}
				prevColor = color;
				// A key is a prefix followed by position n of Item.SORT_ALPHABET. n starts at 1,
				// so index 0, the padding character in compareSortKeys, is never the last
				// character of a key. When n reaches SORT_ALPHABET_LEN, the last alphabet
				// character is appended to the prefix and n restarts at 1, so the next keys extend
				// the last one rather than reuse shorter keys.
				item.setWeight(prefix + Item.SORT_ALPHABET.charAt(n));
				n++;
				if (n >= Item.SORT_ALPHABET_LEN) {
					prefix += Item.SORT_ALPHABET.charAt(Item.SORT_ALPHABET_LEN - 1);
					n = 1;
				}
			}

		}
		// Both vectors are resorted under the new mode.
		sortItems(false);
		sortItems(true);
	}

	public int getId() {
		return id;
	}

	public void setTimeLastColorLabels(long timeLastColorLabels) {
		m_timeLastColorLabels = timeLastColorLabels;
	}

	public Item getItem(boolean checked, int index) {
		Vector<Item> items;
		if (checked) {
			items = ic;
			if (index < 0 || index >= items.size())
				return null;
		} else {
			items = iu;
			if (index < 0 || index >= items.size())
				return null;
		}
		return items.elementAt(index);
	}

	public void setTimeLastColorMapping(long timeLastColorMapping) {
		m_timeLastColorMapping = timeLastColorMapping;
	}

	public int getItemColor(boolean checked, int index) {
		Item item = getItem(checked, index);
		if (item != null) {
			return item.getColor();
		} else {
			return -1;
		}
	}

	public void setTimeLastColorSorting(long timeLastColorSorting) {
		m_timeLastColorSorting = timeLastColorSorting;
	}

	/**
	 * Returns the color of the item at a filtered position, falling back to the raw position when
	 * no filter is active or the position is outside the filtered range.
	 */
	public int getFilteredItemColor(boolean checked, int index) {
		if (m_filter == null || m_iuFilter == null || m_icFilter == null) {
			return getItemColor(checked, index);
		}

		Vector<Integer> v;
		if (checked) {
			if (index >= 0 && index < m_icFilter.size()) {
				v = m_icFilter;
			} else {
				return getItemColor(checked, index);
			}
		} else {
			if (index >= 0 && index < m_iuFilter.size()) {
				v = m_iuFilter;
			} else {
				return getItemColor(checked, index);
			}
		}

		int ix = v.elementAt(index);
		return getItemColor(checked, ix);
	}

	public void setTimeLastRename(long timeLastRename) {
		m_timeLastRename = timeLastRename;
	}

	public int getItemCount(boolean done) {
		return (done ? ic : iu).size();
	}

	public void setTimeLastSortChange(long timeLastSortChange) {
		m_timeLastSortChange = timeLastSortChange;
	}

	/**
	 * Counts the matching items while a filter is active, and the whole vector otherwise.
	 */
	public int getFilteredItemCount(boolean checked) {
		if (m_filter == null || m_iuFilter == null || m_icFilter == null) {
			return getItemCount(checked);
		}
		if (checked) {
			return m_icFilter.size();
		} else {
			return m_iuFilter.size();
		}
	}

	/**
	 * so == 0 orders items of a color by name; otherwise weights decide first. Colors are grouped
	 * according to cs in both cases.
	 */
	public void sortItems(boolean checked) {
		Collections.sort(checked ? ic : iu, new ItemComparator(so == 0, cs));
	}

	/**
	 * Resolves a filtered position to its item, with the same fallback to the raw position as
	 * getFilteredItemColor.
	 */
	public Item getFilteredItem(boolean checked, int indexOfFiltered) {
		if (m_filter == null || m_iuFilter == null || m_icFilter == null) {
			return getItem(checked, indexOfFiltered);
		}

		Vector<Integer> v;
		if (checked) {
			if (indexOfFiltered >= 0 && indexOfFiltered < m_icFilter.size()) {
				v = m_icFilter;
			} else {
				return getItem(checked, indexOfFiltered);
			}
		} else {
			if (indexOfFiltered >= 0 && indexOfFiltered < m_iuFilter.size()) {
				v = m_iuFilter;
			} else {
				return getItem(checked, indexOfFiltered);
			}
		}

		int ix = v.elementAt(indexOfFiltered);
		return getItem(checked, ix);
	}

	/**
	 * Rebuilds the index vectors from the stored text; does nothing when no filter is active.
	 */
	public void refreshFilter() {
		if (m_filter != null && m_iuFilter != null && m_icFilter != null) {
			setFilter(m_filter);
		}
	}

	public Item findItemById(boolean checked, int id) {
		Vector<Item> items;
		if (checked) {
			items = ic;
		} else {
			items = iu;
		}
		if (items == null) {
			return null;
		}

		for (int i = 0; i < items.size(); i++) {
			Item item = items.elementAt(i);
			if (item.getId() == id) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Searches the filtered items first and then the whole vector, so an item hidden by the filter
	 * is still found.
	 */
	public Item findFilteredItemById(boolean checked, int id) {
		if (m_filter == null || m_iuFilter == null || m_icFilter == null) {
			return findItemById(checked, id);
		}

		Vector<Integer> filteredIndices = (checked) ? m_icFilter : m_iuFilter;
		for (int i = 0; i < filteredIndices.size(); i++) {
			int ix = filteredIndices.elementAt(i);
			Item item = getItem(checked, ix);
			if (item == null) {
				continue;
			}
			if (item.getId() == id) {
				return item;
			}
		}

		return findItemById(checked, id);
	}

	/**
	 * Returns the item's position in the filtered view when a filter is active and the item
	 * matches, otherwise its position in the full vector, or -1 if it is in neither.
	 */
	public int indexOfItemById(boolean checked, int id) {
		if (m_filter != null && m_iuFilter != null && m_icFilter != null) {
			Vector<Integer> filteredIndices = (checked) ? m_icFilter : m_iuFilter;
			for (int i = 0; i < filteredIndices.size(); i++) {
				int ix = filteredIndices.elementAt(i);
				Item item = getItem(checked, ix);
				if (item == null) {
					continue;
				}
				if (item.getId() == id) {
					return i;
				}
			}
		}

		// not found among the filtered items: search the whole list
		Vector<Item> items;
		if (checked) {
			items = ic;
		} else {
			items = iu;
		}
		if (items == null) {
			return -1;
		}

		for (int i = 0; i < items.size(); i++) {
			Item item = items.elementAt(i);
			if (item.getId() == id) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Collects the items of one color from both vectors, ordered by weight and then by name, unit
	 * and amount; updateItem uses this list to find an item's neighbours.
	 */
	Vector<Item> getItemsByColor(int color) {
		Vector<Item> result = new Vector<Item>();
		for (int i = 0; i < iu.size(); i++) {
			Item item = iu.elementAt(i);
			int co = item.getColor();
			if (co != color)
				continue;
			result.add(item);
		}
		for (int i = 0; i < ic.size(); i++) {
			Item item = ic.elementAt(i);
			int co = item.getColor();
			if (co != color)
				continue;
			result.add(item);
		}
		Collections.sort(result, new ItemComparator(false, cs));
		return result;
	}

	/**
	 * Reports this list's own notification flags; both are false when no settings id is set.
	 */
	CommObj.ListSettings loadNotifySettings(Context context) {
		String settingsId = getSettingsId();
		if (settingsId != null) {
			SharedPreferences prefs = context.getSharedPreferences(settingsId, Context.MODE_PRIVATE);
			boolean notify = prefs.getBoolean("notify", false);
			boolean notifyDone = prefs.getBoolean("notify_done", false);
			return new CommObj.ListSettings(notify, notifyDone);
		}
		return new CommObj.ListSettings(false, false);
	}

	public String getName() {
		return nm;
	}

	/**
	 * Orders items by color group first and, within a color, by weight when not alphabetical, then
	 * by name, unit and amount.
	 */
	public static class ItemComparator implements Comparator<Item> {
	    private boolean m_alphabetical = true;
	    private int[] m_sorting = null;
	    private Collator m_collator = null;

	    public ItemComparator() {
	        // PRIMARY strength makes the collator ignore differences of case and accents, so
	        // "apple" and "Apple" compare equal.
	        m_collator = Collator.getInstance(Locale.getDefault());
	        m_collator.setStrength(Collator.PRIMARY);
	    }

	    public ItemComparator(boolean alphabetical, int[] sorting) {
	        this();
	        m_alphabetical = alphabetical;
	        m_sorting = sorting;
	    }

	    /**
	     * Compares two weights character by character, padding the shorter one with the first
	     * alphabet character, so a key and the same key followed by that character compare equal.
	     * A null weight on either side gives 0 and leaves the decision to the name comparison.
	     */
	    private int compareSortKeys(String wt, String wt2) {
	    	if (wt == null || wt2 == null)
	    		return 0;
			int len = wt.length();
			int len2 = wt2.length();
			int maxLength = Math.max(len, len2);
			
			for (int n = 0; n < maxLength; n++) {
				char ch = Item.SORT_ALPHABET.charAt(0);
				if (n < len) {
					ch = wt.charAt(n);
				}
				char ch2 = Item.SORT_ALPHABET.charAt(0);
				if (n < len2) {
					ch2 = wt2.charAt(n);
				}
				if (ch != ch2) {
					return (ch < ch2) ? -1 : 1;
				}
			}
			
			return 0;
		}

		@Override
	    public int compare(Item o1, Item o2) {
			if (o1.co == o2.co) {
	            int result;
	            if (!m_alphabetical) {
	            	int compareResult = compareSortKeys(o1.wt, o2.wt);
	            	if (compareResult != 0) {
	            		return compareResult;
	            	}
	            }
	            result = m_collator.compare(o1.wh, o2.wh);
	            if (result != 0)
	                return result;

	            // group by unit separately
	            String un1 = o1.getUnit();
	            String un2 = o2.getUnit();
	            // A missing unit sorts before any unit. If both units are missing, result is still
	            // 0 from the name comparison and the amount decides.
	            if (un1 == null && un2 != null) {
	                return -1;
	            } else if (un1 != null && un2 == null) {
	                return +1;
	            } else if (un1 != null && un2 != null) {
	                result = m_collator.compare(un1, un2);
	            }
	            if (result != 0)
	                return result;

	            String am1 = o1.getAmount();
	            String am2 = o2.getAmount();
	            if (am1 == null && am2 != null) {
	                return -1;
	            } else if (am1 != null && am2 == null) {
	                return +1;
	            }

	            // Amounts compare as numbers, so "12.5" sorts after "3". Text that does not parse
	            // counts as 0, and two missing amounts are equal.
	            float amv1 = parseFloatOrZero(am1);
	            float amv2 = parseFloatOrZero(am2);
	            if (amv1 < amv2) {
	                return -1;
	            } else if (amv1 > amv2) {
	                return +1;
	            } else {
	                return 0;
	            }

	        } else {
	        	// Items of different colors rank by their color's position in the sort order, with
	        	// ties broken by the color value. This branch never returns 0, which keeps items
	        	// of different colors apart.
	        	int color1 = o1.co;
	            int color2 = o2.co;
	            int index1 = Item.indexInSortOrder(color1, m_sorting);
	            int index2 = Item.indexInSortOrder(color2, m_sorting);

	            if (index1 < index2 || (index1 == index2 && color1 < color2)) {
	                return -1;
	            } else {
	                return 1;
	            }
	        }
	    }

	    /**
	     * Parses a decimal amount, returning 0 for null, empty or unparsable text such as "1,5".
	     */
	    public float parseFloatOrZero(String s) {
	        float result = 0f;
	        if (s != null && s.length() > 0) {
	            try {
	                result = Float.parseFloat(s);
	            } catch (NumberFormatException e) {
	            }
	        }
	        return result;
	    }
	}

}
