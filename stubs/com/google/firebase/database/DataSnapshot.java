// Stand-in for com.google.firebase.database.DataSnapshot (Firebase is not served here): the value read at one
// place of the in-process tree of FirebaseDatabase, with its children in key order.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot
{
	private final DatabaseReference ref;
	private final Object value;

	DataSnapshot(DatabaseReference ref, Object value)
	{
		this.ref = ref;
		this.value = value;
	}

	public boolean exists()
	{
		return value != null;
	}

	/**
	 * @return the value: String, Boolean, Long, Double, or a Map for a node; null when nothing is there
	 */
	public Object getValue()
	{
		return value;
	}

	public boolean hasChildren()
	{
		return value instanceof Map && !((Map<?, ?>) value).isEmpty();
	}

	public Iterable<DataSnapshot> getChildren()
	{
		List<DataSnapshot> children = new ArrayList<>();
		if (value instanceof Map)
		{
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
		}
		return children;
	}

	public DatabaseReference getRef()
	{
		return ref;
	}
}
