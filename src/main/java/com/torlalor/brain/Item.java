package com.torlalor.brain;

class Item
{
	/**
	 * COLOR_SORTORDER has 13 entries: indices 0 to 13 without 10, the index that has no color.
	 */
	public static final int COLOR_COUNT    = 13;
	/**
	 * The characters are in ascending char order, so comparing chars agrees with comparing
	 * positions; 64 characters in all.
	 */
	static final        String SORT_ALPHABET     = "0123456789=ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
	static final        int    SORT_ALPHABET_LEN = SORT_ALPHABET.length();
	// default order of the color indices
	private static final int[] COLOR_SORTORDER  = new int[] {
		  11
		, 0
		, 12
		, 1
		, 2
		, 3
		, 4
		, 5
		, 6
		, 7
		, 8
		, 9
		, 13
	};

	int id      = -1;
	String wh = ""; // location
	int co   = -1; // color
	String am = null; // amount
	String un = null; // unit
	String wt = null; // weight

	/**
	 * Boxed fields stay null when unset; the getters report null as 0 or -1.
	 */
	Long m_timeLastModified = null;
	Long m_timeLastCheckChecked = null;

	String m_owner = null;
	Integer m_owner_id = null;
    Integer m_checked = null;

	/**
	 * transient, so Gson leaves it out when the item is serialized.
	 */
	transient Integer m_deleted = null;
	
	/**
	 * Returns an ARGB color, or -1 for a negative index, index 10 or an index with no color.
	 */
	public static int colorForIndex(int index, int[] sorting)
	{
		if ( index < 0 )
			return -1;

		// index 10 has no color
		if ( index == 10 )
			return -1;

		// a sorting entry with alpha bits is a color itself, otherwise an index
		if ( sorting != null &&  index < sorting.length )
		{
			int alpha = 0xFF000000;
			int color = sorting[index];
			if ( ( color & alpha ) != 0 )
				return color;
			// A remapped value of 10 or above 13 falls through the switch to -1.
			index = sorting[index];
		}

		// handle indices in default list
		switch ( index )
		{
			case 0 : return 0xFF5AA034;
			case 1 : return 0xFFE6B225;
			case 2 : return 0xFFDE7000;
			case 3 : return 0xFFD32B2B;
			case 4 : return 0xFFC01CA8;
			case 5 : return 0xFF841CC0;
			case 6 : return 0xFF0D47B1;
			case 7 : return 0xFF1C7CC0;
			case 8 : return 0xFF009CA7;
			case 9 : return 0xFF26AC69;
			case 11: return 0xFF8E5122;
			case 12: return 0xFF9EA82C;
			case 13: return 0xFF6F6F6F;
		}
		return -1;
	}

	// returns the "middle" alphanumeric key, to be used for sorting
	// (in between k1 and k2)
	public static String midSortKey(String k1, String k2)
	{
		String key = "";
		int pos;
		int pos1;
		int pos2;
		int len1;
		int len2;
		int len3;

		len1 = ( k1 != null ) ? k1.length() : 0;
		len2 = ( k2 != null ) ? k2.length() : 0;
		len3 = Math.max( len1, len2 );

		// mid sort key is built at the first character on which both strings differ
		for ( pos = 0 ; pos < len3 ; ++pos )
		{
			char ch1 = ( pos < len1 ) ? k1.charAt(pos) : SORT_ALPHABET.charAt(0);
			char ch2 = ( pos < len2 ) ? k2.charAt(pos) : SORT_ALPHABET.charAt(SORT_ALPHABET_LEN-1);
			if ( ch2 > ch1 )
			{
				pos1 = SORT_ALPHABET.indexOf(ch1);
				pos2 = SORT_ALPHABET.indexOf(ch2);
				// is there a character available inbetween
				if ( pos2-pos1 >= 2 )
				{
					// return the character inbetween
					key += SORT_ALPHABET.charAt( (pos1+pos2)/2 );
				}
				else
				{
					// check the second strings length
					if ( pos+1 >= len2 )
					{
						// append a middle character on the first string
						key += ch1;
						if ( pos+1 == len1 )
							key += SORT_ALPHABET.charAt(SORT_ALPHABET_LEN/2);
						else
						{
							// append a character right above the first on the first string
							for ( ++pos ; pos < len1 ; ++pos )
							{
								ch1 = k1.charAt(pos);
								pos1 = SORT_ALPHABET.indexOf(ch1);
								if ( pos1 < SORT_ALPHABET_LEN-1 )
								{
									// Picks the midpoint between ch1 and the top of the alphabet.
									key += SORT_ALPHABET.charAt( (SORT_ALPHABET_LEN+pos1)/2 );
									break;
								}
								// keep the highest character and go on
								key += ch1;
							}
							// couldnt find one above (eg. all characters were z)
							if ( pos >= len1 )
								// append a middle character on the first string
								key += SORT_ALPHABET.charAt(SORT_ALPHABET_LEN/2);
						}
					}
					else
						// append the character of the second string
						key += ch2;
				}
				break;
			}
			if ( ch1 == 0 )
				break;
			key += ch1;
		}

		// Reached when the loop never ran, e.g. both keys are null or empty; the result is then
		// "1".
		if ( key.length() == 0 )
			key += SORT_ALPHABET.charAt(1);

		return key;
	}

	/**
	 * Color index at a sort position. A custom sorting overrides the default, and positions past
	 * the default give 10 (no color).
	 */
	static int sortOrderAt(int index, int[] sorting)
	{
		if ( index < 0 )
			return -1;
		if ( sorting != null &&  index < sorting.length )
			return sorting[index];
		if ( index >= COLOR_SORTORDER.length )
			return 10;
		return COLOR_SORTORDER[index];
	}

	/**
	 * Returns index unchanged when there is no mapping or index is out of its range.
	 */
	public static int mapIndex(int index, int[] mapping)
	{
		if ( mapping == null || index < 0 || index >= mapping.length )
			return index;
		return mapping[index];
	}
	/**
	 * Inverse of sortOrderAt. A color missing from sorting is looked up in the default order. A
	 * color unknown to both gets 13, after all others.
	 */
	static int indexInSortOrder(int color, int[] sorting)
	{
		if ( color < 0 )
			return -1;
		if ( sorting != null )
			for ( int i = 0 ; i < sorting.length ; ++i )
				if ( sorting[i] == color )
					return i;

		for ( int i = 0 ; i < COLOR_SORTORDER.length ; ++i )
			if ( COLOR_SORTORDER[i] == color )
				return i;
		return COLOR_SORTORDER.length;
	}

	public static class ColorAndWeight
	{
		public int m_color;
		public String m_weight;
		ColorAndWeight(int color, String weight)
		{
			m_color = color;
			m_weight = weight;
		}
	}

	public Item()
	{
	}

	/**
	 * A null location is ignored and the previous one kept.
	 */
	public void setLocation(String location) { if ( location != null ) this.wh = location; }

	/**
	 * Copies only id and item data; timestamps, owner, checked state and deleted flag stay unset.
	 */
	public Item copy()
	{
		Item i = new Item();
		i.id  = this.id;
		i.wh  = this.wh;
		i.co  = this.co;
		i.am  = this.am;
		i.un  = this.un;
		i.wt  = this.wt;

		return i;
	}

	// GET & SET
	
	public String getAmount()
	{
		return am;
	}
	
	public int getColor()
	{
		return co;
	}
	
	public int getId()
	{
		return id;
	}
	
	public int getOwnerId()
	{
		return ( m_owner_id == null ) ? -1 : m_owner_id;
	}

	public long getTimeLastChecked()
	{
		return ( m_timeLastCheckChecked == null ) ? 0 : m_timeLastCheckChecked;
	}
	
	public long getTimeLastModified()
	{
		return ( m_timeLastModified == null ) ? 0 : m_timeLastModified;
	}
	
	public String getUnit()
	{
		return un;
	}
	
	public String getWeight()
	{
		return wt;
	}
	
	public String getLocation()
	{
		return wh;
	}
	
	public int getChecked()
	{
		return ( m_checked == null ) ? -1 : m_checked;
	}
	
	public boolean isDeleted()
	{
		return m_deleted != null;
	}
	
	public boolean isOwnedBy(String owner)
	{
		return ( m_owner == null ) ? false : m_owner.equals(owner);
	}

	// SET DATA
	
	public void setChecked(int checked)
	{
		// Negative values are stored as null, which getChecked reports as -1.
		m_checked = checked<0?null:checked;
	}
	
	public void setColor(int color)
	{
		this.co = color;
	}
	
	public void setDeleted(boolean deleted)
	{
		m_deleted = deleted?1:null;
	}

	public void setAmount(String amount)
	{
		this.am = amount;
	}

	public void setTimeLastChecked(long time)
	{
		this.m_timeLastCheckChecked = time;
	}

	public void setTimeLastModified(long time)
	{
		this.m_timeLastModified = time;
	}

	public void setUnit(String unit)
	{
		this.un = unit;
	}

	public void setWeight(String weight)
	{
		// An empty weight is stored as null.
		this.wt = ( weight != null && weight.length() > 0 ) ? weight : null;
	}

}
