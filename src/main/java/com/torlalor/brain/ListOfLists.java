/*
 * Keeps every list of items in one collection, shared through a weakly held instance and stored as
 * a single Gson JSON string under the LOL key in the app preferences. getInstance loads it when
 * the weak reference is empty; markDirty sets a static flag and schedules a save alarm 3000 ms
 * out, and save writes only when dirty or forced. A list is identified by id plus admin: local
 * lists have a null admin and take ids counted from m_lastID, while lists with an admin keep their
 * own id until makeLocal renumbers them.
 */
package com.torlalor.brain;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.Vector;

class ListOfLists
{
	/**
	 * Static, so one flag covers whichever instance is saved; save clears it after writing.
	 */
	private static boolean dirty = false;

	public static final String ACTION_SAVE = "com.torlalor.brain.ListOfLists.Save";

	/**
	 * Weak, so the collection can be collected once no caller holds it; getInstance then reloads
	 * it from the last saved JSON.
	 */
	private static WeakReference<ListOfLists> m_lol = null;

	/**
	 * Last id given to a local list; the next id search starts one above it.
	 */
	private int m_lastID = -1;

	public Vector<ListOfItems>m_vecloi = new Vector<ListOfItems>();

	private Vector<CommObj.ShareListInit> m_vecsli = new Vector<CommObj.ShareListInit>();


	private static void deleteListPrefs(final Context ctx, final String settingsId)
	{
		if ( settingsId != null )
		{
			int id = 0;
			try {
				// Settings ids are hex strings whose value is also the notification id to cancel;
				// 0 is used if parsing fails.
				id = Integer.parseInt(settingsId,16);
			} catch (NumberFormatException e1) {
			}
			BrainUtils.cancelNotification(ctx,id);

			SharedPreferences settings = ctx.getSharedPreferences(settingsId, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.clear();
			editor.apply();
		}
	}

	public static ListOfLists getInstance(final Context ctx)
	{
		ListOfLists lol = ( m_lol != null ) ? m_lol.get() : null;
		if ( lol == null )
			m_lol = new WeakReference<ListOfLists>(
					lol = load(ctx)
			);
		return lol;
	}

	private static ListOfLists load(final Context ctx)
	{
		// the lists are stored as one JSON string
		String s = BrainUtils.getAppPrefs(ctx).getString("LOL","");
		// A missing or empty string yields a new empty collection.
		if ( s != null && s.length() > 0 )
		{
			return ( new Gson() ).fromJson(s,ListOfLists.class);
		}
		return new ListOfLists();
	}

	public static void markDirty(final Context ctx)
	{
		dirty = true;
		AlarmToDo.schedule(ctx, 3000L, ACTION_SAVE, null);
	}

	public static void save(final Context ctx, final ListOfLists lol, final boolean force)
	{
		if ( lol == null )
			return;
		if ( !force && !dirty )
			return;

		SharedPreferences.Editor saver = BrainUtils.getAppPrefs(ctx).edit();
		String s = (new Gson()).toJson(lol);
		saver.putString("LOL", s);
		saver.apply();

		dirty = false;
	}

    public void addList(ListOfItems loi)
	{
		// A list whose id and admin already match a held list is skipped, so no duplicate pair is
		// added.
		if ( loi != null && findByIdAdmin(loi.id,loi.m_admin) == null )
			m_vecloi.add(loi);
	}

	public ListOfItems createList(final String name, final int color)
	{
		// Searches upward for an id no local (null admin) list uses, so a shared list may carry
		// the same number. If the counter wraps past Integer.MAX_VALUE the id restarts at 0; if
		// m_lastID+1 itself is negative the loop never runs and null is returned.
		int id = m_lastID+1;
		m_lastID = id;
		while ( id >= 0 )
		{
			boolean exists = false;
			for ( int j=0 ; j < m_vecloi.size() ; ++j )
			{
				ListOfItems itr = m_vecloi.elementAt(j);
				if ( id == itr.id && itr.m_admin == null )
				{
					exists = true;
					break;
				}
			}
			if ( !exists )
				break;
			++id;
			if ( id < 0 )
				id = 0;
		}
		if ( id >= 0 )
		{
			m_lastID = id;
			ListOfItems loi = new ListOfItems();
			loi.id      = id;
			loi.nm      = name;
			loi.m_color = color;
			m_vecloi.add(loi);
			return loi;
		}
		return null;
	}
	
	public void removeByName(final String name, boolean notify)
	{
		if ( name != null && name.length() != 0 )
		{
			for ( int i=0 ; i < m_vecloi.size() ; ++i )
			{
				ListOfItems itr = m_vecloi.elementAt(i);
				String admin = itr.getAdmin();
				// Lists administered by name become local; in others name is dropped as a part
				// when parts exist. With notify, onPartAdded(name) is called on every list either
				// way.
				if ( admin != null && admin.equals(name) )
					makeLocal(itr);
				else
				if ( itr.getPartCount() > 0 )
					itr.removePartByName(name);
				if ( notify )
					itr.onPartAdded(name);
			}
		}
	}

	public void renameAdmin(final String oldName, final String newName)
	{
		for ( int i=0 ; i < m_vecloi.size() ; ++i )
		{
			ListOfItems itr = m_vecloi.elementAt(i);
			itr.renamePart(oldName,newName);
		}
	}

	public int copyList(final ListOfItems src)
	{
		if ( src == null )
			return -1;
		// The copy gets a fresh local id and takes the sort mode, column labels, sorting order and
		// color mapping, then each active and done item is re-added by value; returns the new id
		// or -1.
		ListOfItems dst = createList(src.getName(),src.m_color);
		if ( dst != null )
		{
			int j_list;
			Item item;

			dst.applySortMode(src.getSortMode());
			dst.setColumnLabels(src.getColumnLabels());
			dst.setSortingOrder(src.getSortingOrder());
			dst.setColorMapping(src.getColorMapping());

			//copy ACTIVE items
			for ( j_list=0 ; j_list < src.iu.size() ; ++j_list )
			{

			item = src.iu.elementAt(j_list);
			dst.addItem( false
					, item.getLocation()
					, item.getColor()
					, item.getAmount()
					, item.getUnit()
					, item.getWeight()
			);

			}//for

			//copy DONE items
			for ( j_list=0 ; j_list < src.ic.size() ; ++j_list )
			{

			item = src.ic.elementAt(j_list);
			dst.addItem( true
					, item.getLocation()
					, item.getColor()
					, item.getAmount()
					, item.getUnit()
					, item.getWeight()
			);

			}//for

			return dst.getId();
 		}
		return -1;
	}

	public void deleteList(Context ctx, final int id, final String admin)
	{
		for ( int i=0 ; i < m_vecloi.size() ; ++i )
		{
			ListOfItems itr = m_vecloi.elementAt(i);
			// Admins match when both are null or both are equal strings; only the first match has
			// its preferences cleared and is removed.
			if ( id == itr.id
					&& ( itr.m_admin == null && admin == null
					  || itr.m_admin != null && admin != null && itr.m_admin.equals(admin) )
					)
			{
				deleteListPrefs(ctx,itr.getSettingsId());
				m_vecloi.remove(i);
				return;
			}
		}
	}

	public int size()
	{
		return m_vecloi.size();
	}

	public ListOfItems get(int index)
	{
		// An out-of-range index returns null rather than throwing.
		if ( index >= 0 && index < m_vecloi.size() )
			return m_vecloi.elementAt(index);
		return null;
	}
    
    public ListOfItems findByIdAdmin(int id, String admin)
    {
		for ( int i=0 ; i < m_vecloi.size() ; ++i )
		{
			ListOfItems itr = m_vecloi.elementAt(i);
			if ( id == itr.id
				&& ( itr.m_admin == null && admin == null
					|| itr.m_admin != null && admin != null && itr.m_admin.equals(admin) )
				)
				return itr;
		}
		return null;
    }
    
    public ListOfItems findByKey(String key)
    {
		for ( int i=0 ; i < m_vecloi.size() ; ++i )
		{
			ListOfItems itr = m_vecloi.elementAt(i);
			String s = itr.getSettingsId();
			if ( s != null && s.equals(key) )
				return itr;
		}
		return null;
    }

    public ListOfItems findByOwner(String owner)
    {
		for ( int i=0 ; i < m_vecloi.size() ; ++i )
		{
			ListOfItems itr = m_vecloi.elementAt(i);
			if ( itr.isOwnedBy(owner) )
				return itr;
		}
		return null;
    }

	public void makeLocal(ListOfItems loi)
	{
		if ( loi == null )
			return;
		// Already local lists are left untouched.
		if ( loi.m_admin == null )
			return;

		// Same free-id search as createList; the list then loses its admin and parts, and every
		// item loses its owner and owner id.
		int id = m_lastID+1;
		m_lastID = id;
		while ( id >= 0 )
		{
			boolean exists = false;
			for ( int j=0 ; j < m_vecloi.size() ; ++j )
			{
				ListOfItems itr = m_vecloi.elementAt(j);
				if ( id == itr.id && itr.m_admin == null )
				{
					exists = true;
					break;
				}
			}
			if ( !exists )
				break;
			++id;
			if ( id < 0 )
				id = 0;
		}

		if ( id >= 0 )
		{
			m_lastID = id;
			loi.id = id;
			loi.m_admin = null;
			loi.m_parts = null;
			loi.m_partsVisible = null;

			for ( int i=0 ; i < loi.iu.size() ; ++i )
			{
				Item item = loi.iu.elementAt(i);
				item.m_owner = null;
				item.m_owner_id  = null;
			}
			for ( int i=0 ; i < loi.ic.size() ; ++i )
			{
				Item item = loi.ic.elementAt(i);
				item.m_owner = null;
				item.m_owner_id  = null;
			}
		}
	}

	public void swap(int index1, int index2)
	{
		// Negative, equal or out-of-range indices leave the order unchanged.
		if ( index1 < 0 )
			return;
		if ( index2 < 0 )
			return;
		if ( index1 == index2 )
			return;
		if ( index1 >= m_vecloi.size() )
			return;
		if ( index2 >= m_vecloi.size() )
			return;
		ListOfItems loi1 = m_vecloi.elementAt(index1);
		ListOfItems loi2 = m_vecloi.elementAt(index2);
		m_vecloi.setElementAt(loi1,index2);
		m_vecloi.setElementAt(loi2,index1);
	}

}
