// Stand-in for com.google.firebase.database.DatabaseReference (Firebase is not served here): a path into the
// in-process tree of FirebaseDatabase. Writes apply at once; single value events are answered from the tree
// on the main looper, as the real client answers on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference
{
	private final List<String> path;

	DatabaseReference(List<String> path)
	{
		this.path = path;
	}

	/**
	 * @param pathString a key or a relative path ("a/b/c")
	 */
	public DatabaseReference child(String pathString)
	{
		List<String> childPath = new ArrayList<>(path);
		for (String key : pathString.split("/"))
		{
			if (!key.isEmpty())
				childPath.add(key);
		}
		return new DatabaseReference(childPath);
	}

	/**
	 * @param value a value, or a Map for a whole node; null deletes
	 */
	public Task<Void> setValue(Object value)
	{
		FirebaseDatabase.write(path, value);
		return Tasks.forResult(null);
	}

	public Task<Void> removeValue()
	{
		return setValue(null);
	}

	public void addListenerForSingleValueEvent(final ValueEventListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onDataChange(new DataSnapshot(DatabaseReference.this, FirebaseDatabase.read(path)));
			}
		});
	}
}
