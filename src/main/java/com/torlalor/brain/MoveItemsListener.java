/*
 * Handles a pick in a list-choice dialog: the clicked position is mapped through ids to a list
 * index, that list is looked up, and a yes/cancel dialog naming it opens with a MoveItemsConfirm
 * that holds this listener and the index.
 */
package com.torlalor.brain;

import android.content.DialogInterface;

import java.util.Vector;

class MoveItemsListener implements DialogInterface.OnClickListener
{
	final ListActivity listActivity;
	final Integer[] ids;
	final Vector checkedItems;
	final Vector uncheckedItems;

	MoveItemsListener(ListActivity listActivity, Integer[] ids, Vector checkedItems, Vector uncheckedItems)
	{
		super();
		this.listActivity = listActivity;
		this.ids = ids;
		this.checkedItems = checkedItems;
		this.uncheckedItems = uncheckedItems;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		// Positions outside ids are ignored, so a stray click opens nothing.
		if ( id < 0 || id >= ids.length )
			return;
		final int index = ids[id];

		final ListOfItems loi = listActivity.lists.get(index);
		if ( loi == null )
			return;

		String message = String.format(listActivity.getString(R.string.ask_move_items), loi.getName());
		DialogHelper.showCustomChoice(listActivity
				, listActivity.getString(R.string.move_items)
				, message
				, listActivity.getString(R.string.msgbox_yes)
				, listActivity.getString(R.string.cancel)
				, new MoveItemsConfirm(this, index)
		);
	}
}
