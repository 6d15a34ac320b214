package com.torlalor.brain;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemTest
{
	// the manual order of items puts a new item between its neighbours' keys
	@Test
	public void midSortKeyLiesStrictlyBetweenItsBounds()
	{
		String[][] bounds = { {"A", "B"}, {"A", "Az"}, {"x", null}, {null, "1"}, {"M", "N0"} };
		for ( String[] b : bounds )
		{
			String key = Item.midSortKey(b[0], b[1]);
			assertTrue(key, b[0] == null || key.compareTo(b[0]) > 0);
			assertTrue(key, b[1] == null || key.compareTo(b[1]) < 0);
		}
	}
}
