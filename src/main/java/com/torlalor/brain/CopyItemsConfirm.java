/*
 * Runs the confirmed copy: the list activity copies the captured checked and unchecked item
 * vectors into the list at the stored index, then a long toast confirms it.
 */
package com.torlalor.brain;

import android.widget.Toast;

class CopyItemsConfirm implements DialogHelper.ConfirmAction
{
	final CopyItemsListener listener;
	final int index;

	CopyItemsConfirm(CopyItemsListener listener, int index)
	{
		super();
		this.listener = listener;
		this.index = index;
	}

	@Override
	public void execute()
	{
		listener.listActivity.copyItemsTo(listener.checkedItems, listener.uncheckedItems, index);
		Toast.makeText(listener.listActivity, R.string.copy_items_done, Toast.LENGTH_LONG).show();
	}
}
