// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase is not served here): one in-process
// tree of nested maps shared by the whole process, starting empty. It plays the Realtime Database for the
// licence lookups (license/<code>/...), the message store (msg/<hash>/...) and the connect flags (tmp/<hash>/...).
// It holds no licence entries, so every unlock code is refused.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase
{
	private static final FirebaseDatabase instance = new FirebaseDatabase();

	// the tree: a node is a TreeMap<String, Object> of its children, a leaf is its value
	private static final TreeMap<String, Object> root = new TreeMap<>();

	public static FirebaseDatabase getInstance()
	{
		return instance;
	}

	public DatabaseReference getReference()
	{
		return new DatabaseReference(new ArrayList<String>());
	}

	/**
	 * A copy of the value at path, null when nothing is there
	 */
	static synchronized Object read(List<String> path)
	{
		Object node = root;
		for (String key : path)
		{
			if (!(node instanceof Map))
				return null;
			node = ((Map<?, ?>) node).get(key);
		}
		return copy(node);
	}

	/**
	 * Put value at path (null deletes it); empty nodes on the way are dropped, as the database does
	 */
	@SuppressWarnings("unchecked")
	static synchronized void write(List<String> path, Object value)
	{
		value = copy(value);
		if (path.isEmpty())
		{
			root.clear();
			if (value instanceof Map)
				root.putAll((Map<String, Object>) value);
			return;
		}

		List<TreeMap<String, Object>> nodes = new ArrayList<>();
		TreeMap<String, Object> node = root;
		for (int i = 0; i < path.size() - 1; i++)
		{
			nodes.add(node);
			Object next = node.get(path.get(i));
			if (!(next instanceof TreeMap))
			{
				if (value == null)
					return;
				next = new TreeMap<String, Object>();
				node.put(path.get(i), next);
			}
			node = (TreeMap<String, Object>) next;
		}
		if (value == null)
			node.remove(path.get(path.size() - 1));
		else
			node.put(path.get(path.size() - 1), value);

		// drop the nodes left empty
		for (int i = nodes.size() - 1; i >= 0 && node.isEmpty(); i--)
		{
			nodes.get(i).remove(path.get(i));
			node = nodes.get(i);
		}
	}

	/**
	 * Deep copy in the form the database keeps: maps as sorted nodes (empty ones are nothing), whole numbers as Long
	 */
	private static Object copy(Object value)
	{
		if (value instanceof Map)
		{
			TreeMap<String, Object> node = new TreeMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
			{
				Object child = copy(e.getValue());
				if (child != null)
					node.put(String.valueOf(e.getKey()), child);
			}
			return node.isEmpty() ? null : node;
		}
		if (value instanceof Integer || value instanceof Short || value instanceof Byte)
			return ((Number) value).longValue();
		if (value instanceof Float)
			return ((Float) value).doubleValue();
		return value;
	}
}
