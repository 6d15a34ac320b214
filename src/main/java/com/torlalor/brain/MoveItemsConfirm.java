/*
 * Runs the confirmed move as a copy followed by a delete: the captured checked and unchecked item
 * vectors go into the list at the stored index, are then passed to deleteItems, and a long toast
 * confirms it.
 */
package com.torlalor.brain;

import android.widget.Toast;

class MoveItemsConfirm implements DialogHelper.ConfirmAction
{
	final MoveItemsListener listener;
	final int index;

	MoveItemsConfirm(MoveItemsListener listener, int index)
	{
		super();
		this.listener = listener;
		this.index = index;
	}

	@Override
	public void execute()
	{
		listener.listActivity.copyItemsTo(listener.checkedItems, listener.uncheckedItems, index);
		listener.listActivity.deleteItems(listener.checkedItems, listener.uncheckedItems);
		Toast.makeText(listener.listActivity, R.string.move_items_done, Toast.LENGTH_LONG).show();
	}
}
