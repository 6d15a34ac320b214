/*
 * Main screen of the list app: it shows every list in a fragment, offers create, rename, recolor,
 * copy, delete, share, export and import actions, and handles license-code redemption against
 * Firebase Realtime Database. Actions flow from the fragment's long-press dialog or the options
 * menu into activity methods, which find a list by id and admin in the ListOfLists held in
 * `lists`, change it, mark it dirty, refresh the fragment and send sync commands through
 * `listSync`. `lists` and `activeInstance` are set in onResume and cleared in onPause, so most
 * actions do nothing while the activity is paused. Help-text progress is kept in static int flags
 * mirrored to the app preferences: 0 means the hint is shown, 1 means it is done and -1 means it
 * is not yet armed. Export and import share one binary file format, written in exportList and read
 * back by parseListFile.
 */
package com.torlalor.brain;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class MainActivity extends AppCompatActivity
{
	/**
	 * Result of reading one backup file. A null title means the file could not be parsed; fileName
	 * is set only after a successful parse.
	 */
	class BackupInfo
	{
		/**
		 * Milliseconds since the epoch, as stored in the file header at export time.
		 */
		public long timestamp;
		public String title;
		public String fileName;

		public BackupInfo()
		{
			timestamp = 0;
			title = null;
			fileName = null;
		}
	}

	/**
	 * List screen fragment. It registers itself as the activity's mainFragment while resumed and
	 * turns long presses into a custom action dialog.
	 */
	public static class MainFragment extends Fragment
	{
		/**
		 * Adapter of the list view; null between onDestroyView and the next onCreateView, so
		 * refresh() checks it.
		 */
		private MainListAdapter adapter;
		/**
		 * Id and admin of the list the long-press dialog was opened for. The dialog listeners read
		 * them when tapped, not when built, so they must stay set until the choice is made. A null
		 * admin means the list is owned locally.
		 */
		private int pendingListId = -1;
		private String pendingAdmin = null;

		public static MainFragment newInstance()
		{
			return new MainFragment();
		}

		public void refresh()
		{
			if (adapter != null)
				adapter.refresh();
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			super.onActivityResult(requestCode, resultCode, data);
		}

		@Override
		public boolean onContextItemSelected(MenuItem item)
		{
			// Ids are handled as follows: 1 delete, 3 copy, 4 rename, 2 contact pick, 7 ask to add
			// a connection, 5 export, 100-199 remove participant, 200-299 remove pending partner,
			// 300-399 share with the nth connection, 1000 stop sharing.
			if (super.onContextItemSelected(item))
				return true;

			// A negative pendingListId means no long press is pending, so the item is not handled
			// here.
			final int position = pendingListId;
			if (position < 0)
				return false;

			int id = item.getItemId();
			if (id == 1)
				((MainActivity)getActivity()).confirmDeleteList(position, pendingAdmin);
			else
			if (id == 3)
				((MainActivity)getActivity()).duplicateList(position, pendingAdmin);
			else
			if (id == 4)
				((MainActivity)getActivity()).showRenameDialog(position, pendingAdmin, false);
			else
			if (id == 2 && pendingAdmin == null)
			{
				if (!BrainUtils.hasMobileService(getActivity()))
				{
					Toast.makeText(getActivity(), R.string.no_service, Toast.LENGTH_LONG).show();
				}
				else
				if (BrainUtils.isRoamingAllowed(getActivity()))
				{
					Toast.makeText(getActivity(), R.string.err_not_when_roaming, Toast.LENGTH_LONG).show();
				}
				else
				if (BrainUtils.isTrialExpired(getActivity()))
				{
					((MainActivity)getActivity()).pickingContact = true;

					Intent intent = new Intent(Intent.ACTION_PICK,
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
					// The list id is passed as the request code, so the result handler can tell
					// which list the contact was picked for.
					startActivityForResult(intent, position);
				}
				else
				{
					Toast.makeText(getActivity(), R.string.err_disabled, Toast.LENGTH_LONG).show();
				}
			}
			else
			if (id == 7)
			{
				DialogHelper.showChoice(getActivity(), R.string.ctxmenu_mainlist_share,
					R.string.ask_new_connection, R.string.msgbox_yes, R.string.msgbox_no,
					new DialogHelper.ConfirmAction()
					{
						@Override
						public void execute()
						{
							Intent intent = new Intent(getActivity(), PrefsConnsActivity.class);
							startActivity(intent);
						}
					}
				);
			}
			else
			if (id == 9 || id == 8)
			{
				return false;
			}
			else
			if (id >= 100 && id < 200 && pendingAdmin == null)
			{
				// The id encodes an index: for example id 103 selects participant 3 of the list.
				int participant = id - 100;
				((MainActivity)getActivity()).confirmRemoveParticipant(position, participant);
			}
			else
			if (id >= 200 && id < 300 && pendingAdmin == null)
			{
				int pendingPartner = id - 200;
				((MainActivity)getActivity()).confirmUnshareParticipant(position, pendingPartner);
			}
			else
			if (id >= 300 && id < 400 && pendingAdmin == null)
			{
				// Index into the connection ids; for example id 302 shares with
				// connections.elementAt(2), and an index beyond the vector's size is ignored.
				int participant = id - 300;
				Vector<String> connections = BrainUtils.getConnectionIds(getActivity(), false);
				if (participant < connections.size())
					((MainActivity)getActivity()).shareListWithContact(position, connections.elementAt(participant));
			}
			else
			if (id == 1000 && pendingAdmin != null)
			{
				((MainActivity)getActivity()).confirmStopSharingWith(position, pendingAdmin);
			}
			else
			if (id == 5)
			{
				((MainActivity)getActivity()).exportList(position, pendingAdmin);
			}

			// Clears the pending selection so a later stray callback cannot act on the same list.
			pendingListId = -1;
			pendingAdmin = null;
			return false;
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			ListOfLists lists = ListOfLists.getInstance(getActivity());
			if (lists == null)
				return;

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			// The list view's row position includes the help rows shown above the lists.
			int position = info.position;

			// adjust position for help texts at top of list
			if (longPressHelp != null)
				position--;
			if (shortPressHelp != null)
				position--;
			if (position < 0)
				return;
			// Without a license, only the first four lists (positions 0-3) get a context menu.
			if (!BrainUtils.checkLicense(getActivity(), false) && position >= 4)
				return;

			ListOfItems list = lists.get(position);
			if (list == null)
				return;

			// The first long press completes the long-press hint: the flag goes from 0 to 1, the
			// help text is rebuilt and the list redrawn without that row.
			if (helpMainPressLong == 0)
			{
				BrainUtils.getAppPrefs(getActivity()).edit().
					putInt("help_main_press_long", 1).commit();
				helpMainPressLong = 1;
				((MainActivity) getActivity()).updateHelpText();
				this.refresh();
			}

			String listName = list.getName();
			// Stores id and admin of the pressed list for the dialog callbacks below and for
			// onContextItemSelected.
			pendingListId = list.getId();
			pendingAdmin = list.getAdmin();

			// the system context menu gets a dummy item and is closed right away,
			// a dialog is shown in its place
			menu.clearHeader();
			// A single dummy item keeps the system menu valid; posting close() to the view lets
			// the menu open first, then dismisses it once the view's queue runs.
			menu.add(Menu.NONE, 8801, Menu.NONE, "");
			v.post(new Runnable () {
				@Override
				public void run()
				{
					menu.close();
				}
			});

			Dialog menuDialog = null;
			// Owned lists get share and per-participant actions; lists shared by someone else get
			// stop-sharing actions instead.
			if (pendingAdmin == null)
			{
				// The sixth entry, removing a participant, appears only when the list has
				// participants.
				boolean isShared = list.getPartCount() > 0;
				String[] items = new String[isShared ? 6 : 5];
				items[0] = getString(R.string.ctxmenu_mainlist_share);
				items[1] = getString(R.string.ctxmenu_mainlist_change);
				items[2] = getString(R.string.ctxmenu_mainlist_copy);
				items[3] = getString(R.string.ctxmenu_mainlist_list_export);
				items[4] = getString(R.string.ctxmenu_mainlist_del);
				if (isShared)
					items[5] = getString(R.string.ctxmenu_mainlist_del_participant);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(listName)
					.setItems(items, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The index follows the items array order, so reordering the array
							// requires reordering these cases.
							switch (which)
							{
								case 0:
									((MainActivity)getActivity()).shareListWith(pendingListId, pendingAdmin);
									break;

								case 1:
									((MainActivity)getActivity()).showRenameDialog(pendingListId, pendingAdmin, false);
									break;

								case 2:
									((MainActivity)getActivity()).duplicateList(pendingListId, pendingAdmin);
									break;

								case 3:
									((MainActivity)getActivity()).exportList(pendingListId, pendingAdmin);
									break;

								case 4:
									((MainActivity)getActivity()).confirmDeleteList(pendingListId, pendingAdmin);
									break;

								case 5:
									((MainActivity)getActivity()).chooseParticipantToRemove(pendingListId, pendingAdmin);
									break;
							}
						}
					});
				menuDialog = builder.create();
			}
			else
			{
				// Lists administered by someone else get five entries: rename, copy, export, stop
				// sharing, and stop sharing plus delete.
				String[] items = new String[5];
				items[0] = getString(R.string.ctxmenu_mainlist_change);
				items[1] = getString(R.string.ctxmenu_mainlist_copy);
				items[2] = getString(R.string.ctxmenu_mainlist_list_export);
				items[3] = getString(R.string.ctxmenu_mainlist_del_share);
				items[4] = getString(R.string.ctxmenu_mainlist_del_share_del);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(listName)
					.setItems(items, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case 0:
									((MainActivity)getActivity()).showRenameDialog(pendingListId, pendingAdmin, false);
									break;

								case 1:
									((MainActivity)getActivity()).duplicateList(pendingListId, pendingAdmin);
									break;

								case 2:
									((MainActivity)getActivity()).exportList(pendingListId, pendingAdmin);
									break;

								case 3:
									((MainActivity)getActivity()).confirmStopSharingWith(pendingListId, pendingAdmin);
									break;

								case 4:
									((MainActivity)getActivity()).confirmDeleteList(pendingListId, pendingAdmin);
									break;
							}
						}
					});
				menuDialog = builder.create();
			}

			menuDialog.show();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
		{
			// Builds the list view, attaches the adapter and the tap listener, and registers it
			// for long-press menus.
			View rootView = inflater.inflate(R.layout.fragment_main, container, false);

			ListView lv = (ListView)rootView.findViewById(R.id.lvMain);
			if (lv != null)
			{
				adapter = new MainListAdapter(getActivity());
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(new MainItemClickListener((MainActivity)getActivity()));

				lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				registerForContextMenu(lv);
			}

			return rootView;
		}

		@Override
		public void onDestroyView()
		{
			// Drops the adapter with its view so refresh() becomes a no-op until the view is
			// rebuilt.
			adapter = null;

			super.onDestroyView();
		}

		@Override
		public void onPause()
		{
			((MainActivity)getActivity()).mainFragment = null;

			super.onPause();
		}

		@Override
		public void onResume()
		{
			super.onResume();

			((MainActivity)getActivity()).mainFragment = this;
			refresh();
		}
	}


	/**
	 * Welcome text with the '#' placeholder replaced by an icon; null unless the welcome hint is
	 * active.
	 */
	public static SpannableStringBuilder welcomeHelp;
	/**
	 * Text of the first help row. It holds the welcome text while helpWelcome is 0, otherwise the
	 * long-press hint or null. Being non-null shifts list positions by one.
	 */
	public static String longPressHelp;
	/**
	 * Text of the second help row, or null; being non-null also shifts list positions by one.
	 */
	public static String shortPressHelp;

	/**
	 * Once-only upgrade markers loaded from and written to the "firststart01" and "firststart02"
	 * preferences.
	 */
	private static boolean firstStart01 = true;
	private static boolean firstStart02 = true;
	/**
	 * Help flags, static so they are shared by all instances in the process: 0 shows a hint, 1
	 * marks it done, -1 means not yet reached.
	 */
	private static int helpWelcome = 0;
	private static int helpMainPressLong = -1;
	private static int helpMainPressShort = -1;

	public static int helpSubWelcome = 0;
	public static int helpSubWelcome2 = 0;
	public static int helpSubPressLong = -1;
	public static int helpSubCheck = -1;
	public static int helpSubUncheck = -1;
	public static int helpSubColorClick = -1;


	/**
	 * The resumed instance, or null while paused; static callers use it to refresh the visible
	 * screen.
	 */
	public static MainActivity activeInstance;


	private Menu optionsMenu;
	private MainFragment mainFragment;

	/**
	 * Sends list changes such as deletes, renames and whole lists to participants or admins.
	 */
	private CommandSender listSync;

	/**
	 * Loaded in onResume and set to null in onPause, so every action method first checks it for
	 * null.
	 */
	private ListOfLists lists;

	/**
	 * Set while the contact picker is open so that returning to this screen shows no license
	 * dialog.
	 */
	private boolean pickingContact = false;

	/**
	 * Theme in effect when settings were opened (1 dark, 0 light), or -1 when settings were not
	 * opened.
	 */
	private int themeAtSettings = -1;

	/**
	 * List to export after the storage permission is granted; -1 means none is pending.
	 */
	private int pendingExportListId = -1;
	private String pendingExportAdmin = null;


	/**
	 * Shows the what's-new dialog once, to installs whose recorded version and whose last shown
	 * what's-new marker are both below 59. Storing 59 prevents a second showing.
	 */
	private void showWhatsNewOnce()
	{
		SharedPreferences prefs = BrainUtils.getAppPrefs(this);
		int verInstalled = prefs.getInt("InstalledVersion", -1);
		int verWhatsNew = prefs.getInt("WhatsNewVersion", -1);

		if (verInstalled < 59 && verWhatsNew < 59)
		{
			prefs.edit().putInt("WhatsNewVersion", 59).apply();
			DialogHelper.showMessage(this, R.string.whats_new, R.string.whats_new_content);
		}
	}

	/**
	 * Removes the list named by telno from the list of lists, saves it, refreshes the visible
	 * screen and clears that list's preference file and its SaveOutSMS entry. A null prefs
	 * argument means the preference file named by telno is opened here.
	 */
	public static void deleteList(String telno, Context ctx, SharedPreferences prefs, boolean doNotify)
	{
		// remove from the list of lists
		ListOfLists lists = ListOfLists.getInstance(ctx);
		if (lists != null)
		{
			lists.removeByName(telno, doNotify);
			ListOfLists.save(ctx, lists, true);

			MainActivity me = activeInstance;
			if (me != null)
				me.refreshList();
		}

		// clear preferences related to the list
		if (prefs == null)
			prefs = ctx.getSharedPreferences(telno, Context.MODE_PRIVATE);
		if (prefs != null)
			prefs.edit().clear().commit();

		// remove SaveOutSMS info
		CommObj.SaveOutSMS.getInstance(ctx).removeTelno(telno, ctx);
	}
	/**
	 * Like deleteList, but keeps a tombstone of the contact's preferences for the later
	 * unsubscribe, then also deletes any list stored under the server name.
	 */
	public static void resetContact(String telno, Context ctx)
	{
		// remove from the list of lists
		ListOfLists lists = ListOfLists.getInstance(ctx);
		if (lists != null)
		{
			lists.removeByName(telno, false);
			ListOfLists.save(ctx, lists, true);

			MainActivity me = activeInstance;
			if (me != null)
				me.refreshList();
		}

		// clear preferences related to the list
		SharedPreferences prefs = ctx.getSharedPreferences(telno, Context.MODE_PRIVATE);
		// Both values are read before the preference file is cleared, since clearing loses them.
		String servername = prefs.getString("telno", null);
		String topic = prefs.getString("topicRCV", "");
		SharedPreferences.Editor ed = prefs.edit();
		// commit() empties the file first; the later apply() then leaves only the deleted flag and
		// the receive topic.
		ed.clear().commit();
		ed.putBoolean("deleted", true);
		ed.putString("topicRCV", topic);	// remember to unsubscribe
		ed.apply();
		// Unsubscription reads the kept topicRCV value, so it starts after the preferences are
		// rewritten.
		GcmRegistrationService.startUnsubscribe(ctx, telno);
		// remove SaveOutSMS info
		CommObj.SaveOutSMS.getInstance(ctx).removeTelno(telno, ctx);
		// remove the list stored under the server name as well
		if (servername != null && !servername.isEmpty())
			deleteList(servername, ctx, null, true);
	}

	/**
	 * Adds a participant whose name starts with "~" to an owned list, saves, and sends the
	 * participant a copy of the list. Existing participants and other names are ignored.
	 */
	protected void acceptSharedItem(int listId, String participant)
	{
		if (lists == null)
			return;

		ListOfItems list = lists.findByIdAdmin(listId, null);
		if (list == null)
			return;
		if (!list.hasPart(participant) && participant.startsWith("~"))
		{
			if (list.hasPart(participant))
				return;
			list.addPart(participant);

			saveLists();
			refreshList();

			// A duplicate is sent so the sender does not share the instance kept in lists.
			list = list.duplicate();
			listSync.sendListOfItems(participant, list);
		}
	}

	/**
	 * Reads a list file in the export format and, unless skiplist is set, adds the decoded list as
	 * a copy to lists. Returns false on a wrong header, digest mismatch, bad lengths or decode
	 * failure. info, when given, receives timestamp and title; forceColor of 0 or more overrides
	 * the list color.
	 */
	private boolean parseListFile(byte[] b, BackupInfo info, boolean skiplist,
		int forceColor)
	{
		ByteBuffer buf = ByteBuffer.wrap(b, 0, 8);
		long l = buf.getLong();
		// The first 8 bytes, read big-endian, must equal the header constant written by
		// exportList.
		if (l == 4778953937690558721L)
		{
			MessageDigest md = null;
			try
			{
				md = MessageDigest.getInstance("SHA-256");
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			if (md == null)
				return false;
			// The SHA-256 digest in bytes 8-39 covers everything from byte 40 to the end; any
			// change after the header makes the comparison fail.
			md.update(b, 32+8, b.length-32-8);
			byte[] digest = md.digest();
			byte[] headerdigest = Arrays.copyOfRange(b, 8, 32+8);
			if (Arrays.equals(digest, headerdigest))
			{
				// Layout from byte 40: 8-byte timestamp, 4-byte title length, UTF-8 title, 4-byte
				// raw length, 4-byte compressed length, compressed data. For a 4-byte title the
				// data starts at 40+8+4+4+4+4 = 64.
				int offset = 32 + 8;

				buf = ByteBuffer.wrap(b, offset, 8);
				long timestamp = buf.getLong();
				offset += 8;

				buf = ByteBuffer.wrap(b, offset, 4);
				int len = buf.getInt();
				offset += 4;

				String title = null;
				try
				{
					title = new String(b, offset, len, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
				}
				offset += len;
				if (title == null)
					return false;

				if (info != null)
				{
					info.timestamp = timestamp;
					info.title = title;
				}

				// With skiplist only the header fields are needed, as when building the import
				// chooser.
				if (skiplist)
					return true;

				buf = ByteBuffer.wrap(b, offset, 4);
				int rawlen = buf.getInt();
				offset += 4;
				buf = ByteBuffer.wrap(b, offset, 4);
				int comprlen = buf.getInt();
				offset += 4;
				// The compressed data must reach exactly the end of the file; with data starting
				// at 64 and comprlen 200, the file must be 264 bytes long.
				if (offset + comprlen != b.length)
					return false;

				String listdata = null;
				byte[] raw = new byte[rawlen];
				ByteArrayInputStream ba = new ByteArrayInputStream(b,
					offset, comprlen);
				InflaterInputStream inflater = new InflaterInputStream(ba);
				int totread = 0;
				// The inflater can return fewer bytes than asked, so reads repeat until rawlen
				// bytes arrive, the stream ends or an error occurs.
				for (;;)
				{
					int nread;
					try
					{
						nread = inflater.read(raw, totread, rawlen - totread);
					}
					catch (IOException e)
					{
						raw = null;
						break;
					}
					if (nread <= 0)
						break;
					totread += nread;
					if (totread >= rawlen)
						break;
				}
				// A short result fails the parse: rawlen 500 with the stream ending at 480 bytes
				// leaves totread 480 and returns false.
				if (totread != rawlen)
					raw = null;
				if (raw == null)
					return false;

				try
				{
					listdata = new String(raw, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				if (listdata == null || listdata.length() <= 0)
					return false;

				// The inflated UTF-8 text is the Gson JSON of a ListOfItems.
				ListOfItems list = new Gson().fromJson(listdata, ListOfItems.class);
				if (list == null || lists == null)
					return false;

				if (forceColor >= 0)
					list.m_color = forceColor;

				// copyList adds the list as a new copy rather than replacing an existing one.
				lists.copyList(list);

				saveLists();
				refreshList();
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads the help flags and upgrade markers from the app preferences into the static fields.
	 * The firststart flags make each migration step run once per install.
	 */
	public static void initHelpState(Context ctx)
	{
		SharedPreferences prefs = BrainUtils.getAppPrefs(ctx);
		firstStart01 = prefs.getBoolean("firststart01", true);
		firstStart02 = prefs.getBoolean("firststart02", true);

		// for computing upgrades
		int verInstalled = prefs.getInt("InstalledVersion", -1);
		// A missing installed version is recorded as 59 on a fresh start or 39 when the app had
		// already run, so showWhatsNewOnce shows the dialog only in the second case.
		if (verInstalled < 0)
		{
			verInstalled = firstStart01 ?
				59 :	// fresh install
				39;
			prefs.edit().putInt("InstalledVersion", verInstalled).apply();
		}

		// show user how to open the list
		helpWelcome = prefs.getInt("help_welcome", 0);
		helpMainPressLong = prefs.getInt("help_main_press_long", -1);
		helpMainPressShort = prefs.getInt("help_main_press_short", -1);

		helpSubWelcome = prefs.getInt("help_sub_welcome", 0);
		helpSubWelcome2 = prefs.getInt("help_sub_welcome2", 0);
		helpSubPressLong = prefs.getInt("help_sub_press_long", -1);
		helpSubCheck = prefs.getInt("help_sub_check", -1);
		helpSubUncheck = prefs.getInt("help_sub_uncheck", -1);
		helpSubColorClick = prefs.getInt("help_sub_color_click", -1);

		// On the first run with this code, existing lists mean the user already knows the app, so
		// all hints are marked done except the color-click hint, which is set to 0 to show.
		if (firstStart01)
		{
			SharedPreferences.Editor prefsEd = prefs.edit();
			prefsEd.putBoolean("firststart01", false);
			firstStart01 = false;

			ListOfLists lists = ListOfLists.getInstance(ctx);
			if (lists != null && lists.size() > 0)
			{
				// for updates the first help screen is relevant only once
				helpWelcome = 1;
				helpMainPressLong = 1;
				helpMainPressShort = 1;
				helpSubWelcome = 1;
				helpSubWelcome2 = 1;
				helpSubPressLong = 1;
				helpSubCheck = 1;
				helpSubUncheck = 1;
				helpSubColorClick = 0;	// not for updates...
				prefsEd.putInt("help_welcome", 1);
				prefsEd.putInt("help_main_press_long", 1);
				prefsEd.putInt("help_main_press_short", 1);
				prefsEd.putInt("help_sub_welcome", 1);
				prefsEd.putInt("help_sub_welcome2", 1);
				prefsEd.putInt("help_sub_press_long", 1);
				prefsEd.putInt("help_sub_check", 1);
				prefsEd.putInt("help_sub_uncheck", 1);
				prefsEd.putInt("help_sub_color_click", 0);	// not for updates...
			}

			prefsEd.apply();
		}

		// Second migration: users who already completed the sub-screen long-press hint get the
		// color-click hint armed (0).
		if (firstStart02)
		{
			SharedPreferences.Editor prefsEd = prefs.edit();
			prefsEd.putBoolean("firststart02", false);
			firstStart02 = false;

			if (helpSubPressLong == 1)
			{
				helpSubColorClick = 0;
				prefsEd.putInt("help_sub_color_click", 0);
			}

			prefsEd.apply();
		}
	}

	/**
	 * Reads the named file from the "brain" directory on external storage and parses it. Returns
	 * null only when storage is not usable; a missing, too small or too large file returns a
	 * BackupInfo with null title.
	 */
	private BackupInfo readBackupFile(String fn, boolean skiplist)
	{
		String state = Environment.getExternalStorageState();
		if (state == null)
			return null;
		if ( !state.equals(Environment.MEDIA_MOUNTED) )
			return null;
		File sd = Environment.getExternalStorageDirectory();
		if (sd == null)
			return null;
		String sdPath = sd.getAbsolutePath();
		if (sdPath == null || sdPath.length() == 0)
			return null;

		BackupInfo info = new BackupInfo();

		File file = new File(sdPath + "/brain/" + fn);
		// More than 60 bytes is required for a header; files of 1 MiB (1048576 bytes) or more are
		// skipped, which also keeps the int cast below in range.
		if (file.exists() && file.length() > 60 && file.length() < 1024 * 1024)	// at least a header, skip the unlikely 1MB files
		{
			InputStream in = null;
			try
			{
				int filesize = (int)(file.length());
				in = new BufferedInputStream(new FileInputStream(file));

				byte[] b = new byte[filesize];
				in.read(b);
				if (parseListFile(b, info, skiplist, -1))
					info.fileName = fn;
			}
			catch (FileNotFoundException e)
			{
			}
			catch (IOException e)
			{
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e1)
					{
					}
				}
			}
		}

		return info;
	}

	/**
	 * Lists every parseable ".brain" backup on external storage in a chooser and imports the one
	 * picked. Requires a license and storage permission; without permission it requests it and is
	 * called again from onRequestPermissionsResult with code 7988.
	 */
	private void importListFromStorage()
	{
		if (!BrainUtils.checkLicense(this, true))
		{
			DialogHelper.showMessage(this, R.string.trial_version_caption, R.string.full_version_only);
			return;
		}

		final String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[] { perm }, 7988);
			return;
		}

		String state = Environment.getExternalStorageState();
		if (state == null)
		{
			Toast.makeText(this, getString(R.string.err_no_storage), Toast.LENGTH_LONG).show();
			return;
		}
		if ( !state.equals(Environment.MEDIA_MOUNTED) )
		{
			Toast.makeText(this, getString(R.string.err_no_storage), Toast.LENGTH_LONG).show();
			return;
		}
		File sd = Environment.getExternalStorageDirectory();
		if (sd == null)
		{
			Toast.makeText(this, getString(R.string.err_no_storage), Toast.LENGTH_LONG).show();
			return;
		}
		String sdPath = sd.getAbsolutePath();
		if (sdPath == null || sdPath.length() == 0)
		{
			Toast.makeText(this, getString(R.string.err_no_storage), Toast.LENGTH_LONG).show();
			return;
		}

		File sdir = new File(sdPath + "/brain");
		boolean noDir = true;
		if (sdir.exists() && sdir.isDirectory())
		{
			noDir = false;

			// Matches regular files ending in ".brain"; directories with that suffix are excluded.
			FilenameFilter filefilter = new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String filename)
				{
					File sel = new File(dir, filename);
					return filename.endsWith(".brain") && sel.isFile();
				}
			};

			final Vector<BackupInfo> backups = new Vector<BackupInfo>();
			final Vector<String> items = new Vector<String>();
			String[] fileList = sdir.list(filefilter);
			if (fileList.length > 0)
			{
				for (int i = 0; i < fileList.length; i++)
				{
					// Only headers are read here; an entry without a title is left out of the
					// chooser.
					BackupInfo info = readBackupFile(fileList[i], true);
					if (info == null || info.title == null)
						continue;

					backups.add(info);

					// Each entry shows the title and, on a second line, the export time in the
					// device's date-time format.
					String s = info.title + "\n(";
					Date date = new Date(info.timestamp);
					DateFormat df = SimpleDateFormat.getDateTimeInstance();
					s += df.format(date);
					s += ")";
					items.add(s);
				}
			}

			String[] entries = items.toArray(new String[items.size()]);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.select_file)
				.setItems(entries, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// backups and items are filled together, so the chooser index selects the
						// matching file.
						readBackupFile(backups.elementAt(which).fileName, false);
					}
				});
			AlertDialog dlg = builder.create();
			// noDir also turns true when the directory holds no usable backups, so both cases get
			// the same message.
			noDir = items.isEmpty();
			if (!noDir)
				dlg.show();
		}

		if (noDir)
		{
			String err = getString(R.string.no_files_in_or_dir) + sdPath;
			Toast.makeText(this, err + "/brain/", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates a new list, saves it and completes the welcome hint by arming both main-screen press
	 * hints.
	 */
	protected void createList(String name, int colorIndex)
	{
		if (lists == null)
			return;

		ListOfItems list = lists.createList(name, colorIndex);
		if (list == null)
			return;

		saveLists();

		// update help texts
		if (helpWelcome == 0)
		{
			SharedPreferences prefs = BrainUtils.getAppPrefs(this);
			SharedPreferences.Editor prefsEd = prefs.edit();
			prefsEd.putInt("help_welcome", 1);
			prefsEd.putInt("help_main_press_long", 0);
			prefsEd.putInt("help_main_press_short", 0);
			prefsEd.commit();
			helpWelcome = 1;
			helpMainPressLong = 0;
			helpMainPressShort = 0;
		}
		updateHelpText();

		refreshList();
	}

	/**
	 * Asks for a name and color for a new list; an empty name creates nothing.
	 */
	private void showNewListDialog()
	{
		AlertDialog.Builder builder	= new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.new_list));

		final View dlgNewList = getLayoutInflater().inflate(R.layout.new_list_dlg_color, null);
		builder.setView(dlgNewList);

		// The preset color position cycles through the palette by the number of existing lists.
		final int defaultColorPosition = ListOfLists.getInstance(this).size() % Item.COLOR_COUNT;
		final Spinner colorSpinner = (Spinner)dlgNewList.findViewById(R.id.spinnerNewListColor);

		if (colorSpinner == null)
			return;

		colorSpinner.setAdapter(
			new ColorSpinnerAdapter(this, true, null));
		colorSpinner.setSelection(defaultColorPosition);

		final EditText newName = (EditText)dlgNewList.findViewById(R.id.editNewListText);

		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				if (newName != null)
				{
					String name = newName.getText().toString();
					if (!name.isEmpty())
					{
						int pos = colorSpinner.getSelectedItemPosition();
						// An invalid spinner position falls back to the preset, and
						// Item.sortOrderAt maps the position to the stored color value.
						if (pos < 0 || pos >= Item.COLOR_COUNT)
							pos = defaultColorPosition;
						int color = Item.sortOrderAt(pos, null);
						createList(name, color);
					}
				}

				dialog.cancel();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
			}
		});
		AlertDialog dlg = builder.create();
		// Shows the keyboard right away so the name can be typed without a tap.
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dlg.show();
	}

	/**
	 * Normalizes the entered code and checks with Firebase that it is active; valid codes continue
	 * to checkLicenseApp, then bindLicenseApp.
	 */
	private void redeemLicenseCode(String rawCode)
	{
		if (rawCode == null || rawCode.length() == 0)
			return;

		// For example "AB12-cd34" becomes "AB12cd34", which passes the 8-character check.
		rawCode = rawCode.replaceAll("[^A-Za-z0-9]", "");	// remove '-' or ' ' separators
		final String code = rawCode;
		if (code.length() != 8)
		{
			DialogHelper.showMessage(this, R.string.msgbox_enter_lic_code_title, R.string.lic_code_invalid);
			return;
		}

		// check network status
		if (!BrainUtils.isNetworkConnected(this))
		{
			DialogHelper.showMessage(this, R.string.msgbox_enter_lic_code_title, R.string.no_network_try_later);
			return;
		}

		FirebaseDatabase.getInstance().getReference().child("license").child(code).child("active").addListenerForSingleValueEvent(new ValueEventListener()
		{
			@Override
			public void onCancelled(DatabaseError databaseError) { }

			@Override
			public void onDataChange(DataSnapshot dataSnapshot)
			{
				boolean isValid = false;

				Object active = dataSnapshot.getValue();
				// Only a stored Boolean true counts; a missing node, a string or false all show
				// the invalid-code message.
				if (active instanceof Boolean)
					if ((Boolean)active)
						isValid = true;

				if (isValid)
				{
					checkLicenseApp(code);
				}
				else
				{
					DialogHelper.showMessage(MainActivity.this, R.string.msgbox_enter_lic_code_title, R.string.lic_code_invalid);
				}
			}
		});
	}

	/**
	 * Second step: a code whose appId node already exists is rejected as in use; only an unbound
	 * code is bound to this install.
	 */
	private void checkLicenseApp(final String code)
	{
		FirebaseDatabase.getInstance().getReference().child("license").child(code).child("appId")
			.addListenerForSingleValueEvent(new ValueEventListener()
		{
			@Override
			public void onCancelled(DatabaseError databaseError) { }

			@Override
			public void onDataChange(DataSnapshot dataSnapshot)
			{
				if (!dataSnapshot.exists())
				{
					bindLicenseApp(code);
				}
				else
				{
					// license already bound to a different app id
					DialogHelper.showMessage(MainActivity.this, R.string.msgbox_enter_lic_code_title, R.string.lic_code_already_exists);
				}
			}
		});
	}

	/**
	 * Final step: writes this install's app id under the code and, once the write succeeds, stores
	 * the code locally, rebuilds the menu and shows the success message.
	 */
	private void bindLicenseApp(final String code)
	{
		String appid = BrainUtils.getAppId(this);
		FirebaseDatabase.getInstance().getReference().child("license").child(code).child("appId")
			.setValue(appid).addOnCompleteListener(new OnCompleteListener<Void>()
		{
			@Override
			public void onComplete(Task<Void> databaseVal)
			{
				if (databaseVal.isSuccessful())
				{
					SharedPreferences prefs = BrainUtils.getAppPrefs(MainActivity.this);
					prefs.edit().putString("LicUnlockCode", code).apply();

					MainActivity.this.invalidateOptionsMenu();
					mainFragment.refresh();

					DialogHelper.showMessage(MainActivity.this, R.string.msgbox_enter_lic_code_title, R.string.enter_lic_code_ok);
				}
			}
		});
	}

	private void confirmRemoveUnlockCode()
	{
		DialogHelper.confirmResource(this, R.string.remove_unlock_code, new DialogHelper.ConfirmAction()
		{
			@Override
			public void execute()
			{
				removeUnlockCode();
			}
		});
	}

	/**
	 * Unbinds the stored code in Firebase by removing its appId node; only after that succeeds are
	 * the local code, its active flag and the cached license state cleared.
	 */
	private void removeUnlockCode()
	{
		// check network status
		if (!BrainUtils.isNetworkConnected(this))
		{
			DialogHelper.showMessage(this, R.string.msgbox_enter_lic_code_title, R.string.no_network_try_later);
			return;
		}

		SharedPreferences prefs = BrainUtils.getAppPrefs(this);
		final String code = prefs.getString("LicUnlockCode", null);

		FirebaseDatabase.getInstance().getReference().child("license").child(code).child("appId")
			.removeValue().addOnCompleteListener(new OnCompleteListener<Void>()
		{
			@Override
			public void onComplete(Task<Void> databaseVal)
			{
				if (databaseVal.isSuccessful())
				{
					SharedPreferences prefs = BrainUtils.getAppPrefs(MainActivity.this);
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("LicUnlockCode");
					editor.remove("LicUnlockCodeActive");
					editor.apply();
					BrainUtils.resetLicense();

					MainActivity.this.invalidateOptionsMenu();
					mainFragment.refresh();
				}
			}
		});
	}

	/**
	 * Takes a list index and adds the help-row offset that openList subtracts again; with both
	 * help rows shown, openAdjustedList(0) calls openList(2), which opens list 0.
	 */
	protected void openAdjustedList(int position)
	{
		if (longPressHelp != null)	// help text?
			position++;
		if (shortPressHelp != null)	// help text?
			position++;

		openList(position);
	}

	/**
	 * Opens the settings screen of the list at the given index, identified by id, admin and name.
	 */
	public void openListSettings(int position)
	{
		if (lists == null)
			return;

		ListOfItems list = lists.get(position);
		if (list == null)
			return;

		Intent intent = new Intent(this, PrefsListActivity.class);
		intent.putExtra("id", list.getId());
		intent.putExtra("admin", list.getAdmin());
		intent.putExtra("name", list.getName());
		startActivity(intent);
	}

	/**
	 * Opens the list at a list-view row position, removing the help-row offset first. Without a
	 * license, lists from index 4 on open the app store instead.
	 */
	public void openList(int position)
	{
		if (lists == null)
			return;

		// adjust position for help texts at top of list
		if (longPressHelp != null)
			position--;
		if (shortPressHelp != null)
			position--;
		if (position < 0)
			return;

		boolean noLicense = !BrainUtils.checkLicense(this, false) && position >= 4;
		if (noLicense)
		{
			BrainUtils.openAppStore(this);
			return;
		}

		ListOfItems list = lists.get(position);
		if (list == null)
			return;

		String listName = list.getName();
		if (listName == null)
			return;

		// The first short press completes the short-press hint.
		if (helpMainPressShort == 0)
		{
			BrainUtils.getAppPrefs(this).edit().
				putInt("help_main_press_short", 1).apply();
			helpMainPressShort = 1;
		}

		Intent intent = new Intent(this, ListActivity.class);
		intent.putExtra("id", list.getId());
		intent.putExtra("admin", list.getAdmin());
		intent.putExtra("name", listName);
		startActivity(intent);
	}

	/**
	 * Edits name and color of a list in one dialog; copy only changes the title, to the one used
	 * after duplicating.
	 */
	protected void showRenameDialog(final int listId, final String admin, boolean copy)
	{
		if (lists == null)
			return;

		final ListOfItems list = lists.findByIdAdmin(listId, admin);
		if (list == null)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(copy ? R.string.ctxmenu_mainlist_rename_copied : R.string.ctxmenu_mainlist_change));

		final View dlgRename = getLayoutInflater().inflate(R.layout.new_list_dlg_color, null);
		builder.setView(dlgRename);

		final Spinner colorSpinner = (Spinner)dlgRename.findViewById(R.id.spinnerNewListColor);
		if (colorSpinner != null)
		{
			colorSpinner.setAdapter(
				new ColorSpinnerAdapter(this, true, null));

			// The list's stored color is turned back into a spinner position; an out-of-range
			// result leaves the spinner's default selection.
			int colorPosition = Item.indexInSortOrder(list.m_color, null);
			if (colorPosition >= 0 && colorPosition < Item.COLOR_COUNT)
				colorSpinner.setSelection(colorPosition);
		}

		final String originalName = list.getName();
		final EditText newName = (EditText)dlgRename.findViewById(R.id.editNewListText);
		newName.setText(originalName);
		newName.setSelection(originalName.length());

		final MainActivity activity = this;
		final int originalColor = list.m_color;
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				if (colorSpinner != null)
				{
					int pos = colorSpinner.getSelectedItemPosition();
					if (pos >= 0 && pos < Item.COLOR_COUNT)
					{
						int newColor = Item.sortOrderAt(pos, null);
						// Only changed values are applied, so an unchanged name sends no rename to
						// other devices.
						if (newColor != originalColor)
							activity.setListColor(listId, admin, newColor);
					}
				}

				if (newName != null)
				{
					String name = newName.getText().toString();
					if (!name.isEmpty())
					{
						if (!name.equals(originalName))
							activity.renameList(listId, admin, name);
					}
				}

				dialog.cancel();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
			}
		});
		AlertDialog dlg = builder.create();
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dlg.show();
	}

	/**
	 * Changes a list's color locally and marks the lists dirty; no sync message is sent.
	 */
	protected void setListColor(int listId, String admin, int newColor)
	{
		if (lists == null)
			return;

		ListOfItems list = lists.findByIdAdmin(listId, admin);
		if (list == null)
			return;

		list.m_color = newColor;

		ListOfLists.markDirty(this);
		refreshList();
	}

	/**
	 * Lets the user choose one participant of an owned list to remove; the chosen index goes to
	 * the confirmation step.
	 */
	protected void chooseParticipantToRemove(final int listId, String admin)
	{
		if (lists == null)
			return;

		final ListOfItems list = lists.findByIdAdmin(listId, admin);
		if (list == null)
			return;

		int numParticipants = list.getPartCount();
		if (numParticipants <= 0)
			return;

		final String[] items = new String[numParticipants];
		for (int i = 0; i < numParticipants; i++)
		{
			String nameOrNumber = list.getPart(i);
			items[i] = BrainUtils.getConnectionName(this, nameOrNumber);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.ctxmenu_mainlist_del_who))
			.setItems(items, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int index)
				{
					confirmRemoveParticipant(listId, index);
				}
			});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	protected void shareListWith(final int listId, String admin)
	{
		if (lists == null)
			return;

		final ListOfItems list = lists.findByIdAdmin(listId, admin);
		if (list == null)
			return;

		// With no connection available the user is offered to add one instead of a chooser.
		final Vector<String> connections = BrainUtils.getConnectionsByState(this, true);
		if (connections == null || connections.size() <= 0)
		{
			DialogHelper.showChoice(this, R.string.ctxmenu_mainlist_share,
				R.string.ask_new_connection, R.string.msgbox_yes, R.string.msgbox_no,
				new DialogHelper.ConfirmAction()
				{
					@Override
					public void execute()
					{
						Intent intent = new Intent(MainActivity.this, PrefsConnsActivity.class);
						startActivity(intent);
					}
				}
			);

			return;
		}

		int numConnections = connections.size();
		// The chooser shows at most the first 50 connections.
		if (numConnections > 50)
			numConnections = 50;

		final String[] items = new String[numConnections];
		for (int i = 0; i < numConnections; i++)
		{
			String nameOrNumber = connections.elementAt(i);
			items[i] = BrainUtils.getConnectionName(this, nameOrNumber);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.ctxmenu_mainlist_share_with))
			.setItems(items, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int index)
				{
					if (index >= 0 && index < connections.size())
						shareListWithContact(listId, connections.elementAt(index));
				}
			});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Copies a list as a new owned list, then opens the rename dialog for the copy, whose id
	 * copyList returns; -1 means nothing was copied.
	 */
	protected void duplicateList(final int listId, String admin)
	{
		if (lists == null)
			return;

		final ListOfItems list = lists.findByIdAdmin(listId, admin);
		if (list == null)
			return;

		int id = lists.copyList(list);
		if (id != -1)
		{
			saveLists();
			refreshList();

			// The copy is looked up with a null admin, since a copy is always owned locally.
			showRenameDialog(id, null, true);
		}
	}

	protected void confirmDeleteList(final int listId, final String admin)
	{
		// The prompt differs for lists shared by someone else, because deleting such a list also
		// leaves the share.
		DialogHelper.confirmResource(this, admin == null ? R.string.ctxmenu_mainlist_del : R.string.ctxmenu_mainlist_del_share_del,
			new DialogHelper.ConfirmAction()
			{
				@Override
				public void execute()
				{
					deleteListLocally(listId, admin);
				}
			}
		);
	}

	protected void confirmRemoveParticipant(final int listId, final int index)
	{
		DialogHelper.confirmResource(this, R.string.ctxmenu_mainlist_del_participant,
			new DialogHelper.ConfirmAction()
			{
				@Override
				public void execute()
				{
					removeParticipant(listId, index);
				}
			}
		);
	}

	protected void confirmUnshareParticipant(final int listId, final int index)
	{
		DialogHelper.confirmResource(this, R.string.ctxmenu_mainlist_del_participant,
			new DialogHelper.ConfirmAction()
			{
				@Override
				public void execute()
				{
					unshareParticipant(listId, index);
				}
			}
		);
	}

	protected void confirmStopSharingWith(final int listId, final String admin)
	{
		DialogHelper.confirmResource(this, R.string.ctxmenu_mainlist_del_share,
			new DialogHelper.ConfirmAction()
			{
				@Override
				public void execute()
				{
					stopSharingWith(listId, admin);
				}
			}
		);
	}

	/**
	 * Deletes a list and notifies the others: the owner tells each participant to delete it; a
	 * member tells the admin to remove it as participant.
	 */
	protected void deleteListLocally(int listId, String admin)
	{
		if (lists == null)
			return;

		// The list is fetched before deletion so its participants can still be read for the
		// notifications.
		ListOfItems list = lists.findByIdAdmin(listId, admin);
		if (list == null)
			return;

		lists.deleteList(this, listId, admin);
		saveLists();
		refreshList();

		// notify the participants, or the admin of a shared list
		if (admin == null)
		{
			for (int i = 0; i < list.getPartCount(); i++)
			{
				String recipient = list.getPart(i);
				if (recipient == null)
					continue;
				listSync.sendDeleteList(recipient, listId);
			}
		}
		else
		{
			listSync.sendRemoveParticipant(admin, listId);
		}
	}

	/**
	 * Removes the participant at index from an owned list and tells that participant to delete the
	 * list; the name is read before removal.
	 */
	protected void removeParticipant(int listId, int index)
	{
		if (lists == null)
			return;

		ListOfItems list = lists.findByIdAdmin(listId, null);
		if (list == null)
			return;

		String nameOrNumber = list.getPart(index);

		list.removePartAt(index);
		saveLists();
		refreshList();

		listSync.sendDeleteList(nameOrNumber, listId);
	}

	/**
	 * Takes the pending partner at index of an owned list and passes it to onPartAdded, then saves
	 * and refreshes. No message is sent here.
	 */
	protected void unshareParticipant(int listId, int index)
	{
		if (lists == null)
			return;

		ListOfItems list = lists.findByIdAdmin(listId, null);
		if (list == null)
			return;

		String nameOrNumber = list.getPendingPart(index);

		list.onPartAdded(nameOrNumber);
		saveLists();
		refreshList();
	}

	/**
	 * Turns a list shared by admin into a local one and asks the admin to drop this device as
	 * participant; owned lists are left unchanged.
	 */
	protected void stopSharingWith(int listId, String admin)
	{
		if (lists == null)
			return;
		if (admin == null)
			return;

		ListOfItems list = lists.findByIdAdmin(listId, admin);
		if (list == null)
			return;

		lists.makeLocal(list);

		saveLists();
		refreshList();

		listSync.sendRemoveParticipant(admin, listId);
	}

	/**
	 * Renames a list with a rename timestamp that strictly increases per list, then sends the new
	 * name to the participants (owner) or to the admin (member).
	 */
	protected void renameList(final int listId, final String admin, String name)
	{
		if (lists == null)
			return;

		ListOfItems list = lists.findByIdAdmin(listId, admin);
		if (list == null)
			return;

		long now = TimeService.getTime(this);
		long lastRename = list.getTimeLastRename();
		// If the clock is not past the last rename, the time is bumped: last 1000 and now 990
		// yield 1001.
		if (lastRename >= now)
			now = lastRename + 1;
		list.setName(name);
		list.setTimeLastRename(now);

		ListOfLists.markDirty(this);
		refreshList();

		// sync if necessary
		if (admin == null)
		{
			for (int i = 0; i < list.getPartCount(); i++)
			{
				String recipient = list.getPart(i);
				if (recipient == null)
					continue;
				// true marks the rename as coming from the list's owner; a rename by a member is
				// sent with false to the admin.
				listSync.sendRenameList(recipient, listId, true, name, now);
			}
		}
		else
		{
			listSync.sendRenameList(admin, listId, false, name, now);
		}
	}

	/**
	 * Writes a list to "brain/<name>_<date>_<time>.brain" on external storage in the format read
	 * by parseListFile. Without permission it remembers the list, requests permission with code
	 * 23209 and is called again from onRequestPermissionsResult.
	 */
	protected void exportList(int listId, String admin)
	{
		if (!BrainUtils.checkLicense(this, true))
		{
			DialogHelper.showMessage(this, R.string.trial_version_caption, R.string.full_version_only);
			return;
		}

		final String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
		{
			// remember the list to export once the permission is granted
			pendingExportListId = listId;
			pendingExportAdmin = admin;

			ActivityCompat.requestPermissions(this, new String[] { perm }, 23209);
			return;
		}
		// Clears the pending export so a later grant does not export again.
		pendingExportListId = -1;
		pendingExportAdmin = null;

		if (lists == null)
			return;

		ListOfItems list = lists.findByIdAdmin(listId, admin);
		if (list == null)
			return;

		ListOfItems copy = list.duplicate();
		if (copy == null)
			return;

		String state = Environment.getExternalStorageState();
		if (state == null)
			return;
		if ( !state.equals(Environment.MEDIA_MOUNTED) )
			return;
		File sd = Environment.getExternalStorageDirectory();
		if (sd == null)
			return;
		String sdPath = sd.getAbsolutePath();
		if (sdPath == null || sdPath.length() == 0)
			return;

		File sdir = new File(sdPath + "/brain");
		sdir.mkdirs();
		if (!sdir.isDirectory())
			return;

		// Only ASCII letters and digits remain in the file name: "Shop list!" becomes "Shoplist".
		String listName = list.getName().replaceAll("[^a-zA-Z0-9]", "");
		String timeStamp = new SimpleDateFormat("_yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		String description = listName + timeStamp;

		String fn = sdPath + "/brain/" + description + ".brain";
		File myfile = new File(fn);

		BufferedOutputStream out = null;
		try
		{
			out = new BufferedOutputStream(new FileOutputStream(myfile));
			String listdata = new Gson().toJson(copy);
			int rawlen = 0;
			byte[] compr = null;
			byte[] raw = null;
			try
			{
				raw = listdata.getBytes("UTF-8");
				rawlen = raw.length;
				ByteArrayOutputStream ba = new ByteArrayOutputStream();
				// finish() flushes the remaining compressed bytes into ba before toByteArray.
				DeflaterOutputStream deflater = new DeflaterOutputStream(ba);
				try
				{
					deflater.write(raw);
					deflater.finish();
				}
				catch (IOException e)
				{
				}
				raw = null;
				compr = ba.toByteArray();
			}
			catch (UnsupportedEncodingException e)
			{
			}
			if (compr != null)
			{
				try
				{
					ByteBuffer buf = ByteBuffer.allocate(8);
					buf.putLong(4778953937690558721L);	// header
					out.write(buf.array());

					ByteBuffer buflen = ByteBuffer.allocate(4);
					buflen.putInt(compr.length);
					byte[] sizecompr = buflen.array();
					buflen = ByteBuffer.allocate(4);
					buflen.putInt(rawlen);
					byte[] sizeorig = buflen.array();

					ByteBuffer buftimestamp = ByteBuffer.allocate(8);
					buftimestamp.putLong(System.currentTimeMillis());
					byte[] timestamp = buftimestamp.array();
					String title = list.getName();
					byte[] titbytes = title.getBytes("UTF-8");
					ByteBuffer buftitlen = ByteBuffer.allocate(4);
					buftitlen.putInt(titbytes.length);
					byte[] titlen = buftitlen.array();

					// The digest covers the fields in the same order they are written after it,
					// which is what parseListFile hashes from byte 40 on.
					MessageDigest md = MessageDigest.getInstance("SHA-256");
					md.update(timestamp);
					md.update(titlen);
					md.update(titbytes);
					md.update(sizeorig);
					md.update(sizecompr);
					md.update(compr);
					byte[] digest = md.digest();
					// Written right after the 8-byte header, so it fills bytes 8-39.
					out.write(digest);	// 32 bytes sha256

					out.write(timestamp);
					out.write(titlen);
					out.write(titbytes);
					// Raw length is written before compressed length, the order parseListFile
					// reads them.
					out.write(sizeorig);
					out.write(sizecompr);
					out.write(compr);

					out.flush();

					Toast.makeText(this, getString(R.string.list_saved_as) + "\n" + fn, Toast.LENGTH_LONG).show();
				}
				catch (IOException | NoSuchAlgorithmException e)
				{
					Toast.makeText(this, getString(R.string.list_not_saved_as) + "\n" + fn, Toast.LENGTH_LONG).show();
				}
			}
		}
		catch (FileNotFoundException e)
		{
			Toast.makeText(this, getString(R.string.list_not_saved_as) + "\n" + fn, Toast.LENGTH_LONG).show();
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Shares an owned list with a connection whose id starts with "~", after a confirmation naming
	 * list and contact; the work happens in acceptSharedItem.
	 */
	protected void shareListWithContact(int listId, String nameOrNumber)
	{
		if (lists == null)
			return;

		final ListOfItems list = lists.findByIdAdmin(listId, null);
		if (list == null)
			return;

		if (list.hasPart(nameOrNumber))
			return;

		if (nameOrNumber.startsWith("~"))
		{
			if (list.hasPart(nameOrNumber))
				return;

			final String name = BrainUtils.getConnectionName(this, nameOrNumber);
			final String fid = nameOrNumber;
			final int listIdFinal = listId;
			String msg = String.format(getString(R.string.want_share), list.getName(), name);
			DialogHelper.showCustomChoice(this, getString(R.string.ctxmenu_mainlist_share),
				msg, getString(R.string.msgbox_yes), getString(R.string.msgbox_no),
				new DialogHelper.ConfirmAction()
				{
					@Override
					public void execute()
					{
						acceptSharedItem(listIdFinal, fid);
					}
				}
			);

			return;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the tap on a help row: the welcome hint is completed first, then view id 0 completes
	 * the long-press hint and id 1 the short-press hint. A null view counts as id -1.
	 */
	public void onAllesKlar(View v)
	{
		int id = v != null ? v.getId() : -1;

		if (helpWelcome == 0)
		{
			SharedPreferences prefs = BrainUtils.getAppPrefs(this);
			SharedPreferences.Editor prefsEd = prefs.edit();
			prefsEd.putInt("help_welcome", 1);
			prefsEd.putInt("help_main_press_long", 0);
			prefsEd.putInt("help_main_press_short", 0);
			prefsEd.apply();
			helpWelcome = 1;
			helpMainPressLong = 0;
			helpMainPressShort = 0;
		}
		else
		if (helpMainPressLong == 0 && id == 0)
		{
			BrainUtils.getAppPrefs(this).edit().
				putInt("help_main_press_long", 1).apply();
			helpMainPressLong = 1;
		}
		else
		if (helpMainPressShort == 0 && id == 1)
		{
			BrainUtils.getAppPrefs(this).edit().
				putInt("help_main_press_short", 1).apply();
			helpMainPressShort = 1;
		}

		updateHelpText();
		refreshList();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so the views are inflated with it.
		boolean dark = BrainUtils.isDarkTheme(this);
		setTheme(dark ? R.style.dark_AppTheme : R.style.AppTheme);
		super.onCreate(savedInstanceState);

		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		BrainUtils.getAppId(this);

		// Records the install time and reads it back; the About dialog computes the trial period
		// from that time.
		long now = System.currentTimeMillis();
		BrainUtils.recordInstallTime(this, now);
		BrainUtils.getInstallTime(this);

		// When contact conversion reports a change, all subscriptions are renewed.
		if (BrainUtils.convertContacts(this))
			GcmRegistrationService.subscribeAll(this, true);

		StateService.sendStartupCommand(this, 1);

		if (listSync == null)
			listSync = new CommandSender(this);

		setContentView(R.layout.activity_main);

		Toolbar toolbar = (Toolbar)findViewById(R.id.app_toolbar);
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
		}

		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			bar.setTitle("");
		}

		// Help state is loaded before the fragment is created, since the list rows depend on it.
		initHelpState(this);

		MainFragment fragment = MainFragment.newInstance();
		getFragmentManager().beginTransaction()
			.replace(R.id.container, fragment).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.main, menu);

		// Licensed users do not get the buy and enter-code entries; they are removed both from the
		// "more" submenu and from the top level.
		if (BrainUtils.hasLicense(this))
		{
			MenuItem item = menu.findItem(R.id.menu_more);
			if (item != null)
			{
				item.getSubMenu().removeItem(R.id.action_buy);
				item.getSubMenu().removeItem(R.id.action_enter_lic_code);
			}
			menu.removeItem(R.id.action_buy);
			menu.removeItem(R.id.action_enter_lic_code);
		}

		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
			return true;

		if (id == R.id.action_enter_lic_code)
		{
			SharedPreferences prefs = BrainUtils.getAppPrefs(this);
			String unlockCode = prefs.getString("LicUnlockCode", null);
			// The input dialog is offered only when no code is stored; the validator hands the
			// text to redeemLicenseCode and always closes the dialog.
			if (unlockCode == null)
			{
				DialogHelper.showInputDialog(this,
					getString(R.string.menu_enter_lic_code),
					getString(R.string.msgbox_enter_lic_code_help),
					getString(R.string.msgbox_enter_lic_code_title),
					"", new DialogHelper.InputValidator()
					{
						@Override
						public boolean validate(final String pass)
						{
							redeemLicenseCode(pass);
							return true;
						}
					}, null, null, 0);
			}
		}
		else
		if (id == R.id.action_connections)
		{
			Intent intent = new Intent(this, PrefsConnsActivity.class);
			startActivity(intent);
			return true;
		}
		else
		if (id == R.id.action_new_list)
		{
			showNewListDialog();
			return true;
		}
		else
		if (id == R.id.action_new_item)
		{
			return true;
		}
		else
		if (id == R.id.action_import_list)
		{
			importListFromStorage();
			return true;
		}
		else
		if (id == R.id.action_settings)
		{
			// Remembers the current theme so onResume can restart the activity if settings change
			// it.
			themeAtSettings = BrainUtils.isDarkTheme(this) ? 1 : 0;

			Intent intent = new Intent(this, PrefsActivity.class);
			startActivity(intent);
			return true;
		}
		else
		if (id == R.id.action_buy)
		{
			BrainUtils.openAppStore(this);
			return true;
		}
		else
		if (id == R.id.action_about)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.about_brain);
			String message = getString(R.string.about_txt);
			message = String.format(message, (SendService.connectivityState +"").toLowerCase(
				Locale.getDefault()));

			// refreshLicense's result adds the update-license hint; access tells whether the full
			// version is available.
			boolean avail = BrainUtils.refreshLicense(this, true);
			boolean access = BrainUtils.checkLicense(this, true);
			boolean nolic = !access;
			int warnings = BrainUtils.getWarningCount();
			SharedPreferences licPrefs = BrainUtils.getAppPrefs(this);
			String code = licPrefs.getString("LicUnlockCode", null);
			boolean active = licPrefs.getBoolean("LicUnlockCodeActive", true);

			// The trial countdown appears only without license, without warnings and without a
			// stored code.
			if (nolic && warnings <= 0 && code == null)
			{
				boolean trialOver = true;

				long inst = BrainUtils.getInstallTime(this);
				long now2 = System.currentTimeMillis();
				long delta = now2 - inst;
				if (delta > 0)
				{
					// Two weeks are 336 hours; installed 50 hours ago leaves 286 hours, shown as
					// 11 days and 22 hours. A non-positive delta counts as trial over.
					long hours = delta / (1000 * 60 * 60);
					long limit = 14 * 24;	// two weeks test period
					if (hours < limit)
					{
						long elapsed = limit - hours;
						long days = elapsed / 24;
						long rem = elapsed % 24;
						trialOver = false;

						message += String.format(getString(R.string.test_period), days, rem);
					}
				}

				if (trialOver)
					message += getString(R.string.trial_version);
			}
			else
			{
				if (code != null)
					message += String.format(getString(
						active ? R.string.full_version_code :
						R.string.full_version_code_not_active), code);
				else
					message += String.format(getString(R.string.full_version), warnings);

				if (!access || avail)
					message += "\n\n" + getString(R.string.update_license);
			}
			builder.setMessage(message)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				})
				.setNeutralButton(R.string.privacy_statement, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Uri uri = Uri.parse("http://www.listapp.example/brain/privacy/PrivacyStatement.html");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						if (intent.resolveActivity(getPackageManager()) != null)
							startActivity(intent);
						dialog.cancel();
					}
				});
			// The remove-code button appears only when a code is stored.
			if (code != null)
			{
				builder.setNegativeButton(R.string.remove_unlock_code, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
						confirmRemoveUnlockCode();
					}
				});
			}
			AlertDialog dialog = builder.create();

			dialog.show();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		// Writes pending list changes before lists is dropped.
		ListOfLists.save(this, lists, false);	// store possible unsaved changes...

		activeInstance = null;

		lists = null;

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results)
	{
		boolean granted = false;
		// Code 23209 is the export request and 7988 the import request; only the storage
		// permission's entry is checked.
		if (requestCode == 23209 || requestCode == 7988)
		{
			for (int i = 0; i < perms.length; i++)
			{
				if (perms[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					if (results[i] == PackageManager.PERMISSION_GRANTED)
					{
						granted = true;
					}
					break;
				}
			}
		}

		if (granted)
		{
			// On grant the interrupted action runs again; export needs a remembered list id.
			if (requestCode == 23209)
			{
				if (pendingExportListId >= 0)
					exportList(pendingExportListId, pendingExportAdmin);
			}
			else
			if (requestCode == 7988)
			{
				importListFromStorage();
			}
		}
		else
		{
			int resPerm = 0;
			if (requestCode == 23209)
				resPerm = R.string.permission_denied_storage_export;
			else
			if (requestCode == 7988)
				resPerm = R.string.permission_denied_storage_import;
			else
				return;

			DialogHelper.showMessage(this, R.string.caption_permission_denied, resPerm);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Colors the status bar from the theme attribute on Android 5.0 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			int color = BrainUtils.getThemeColor(this, R.attr.clrStatusbarBkgnd);
			window.setStatusBarColor(color);
		}
		updateToolbarIcon();

		// A theme changed in settings needs a fresh activity, because the theme is applied only in
		// onCreate.
		if (themeAtSettings >= 0)
		{
			boolean changed = (BrainUtils.isDarkTheme(this) ? 1 : 0) != themeAtSettings;
			themeAtSettings = -1;
			if (changed)
			{
				finish();
				startActivity(new Intent(this, MainActivity.class));
				// Returns so the finishing instance does not load lists or show dialogs.
				return;
			}
		}

		lists = ListOfLists.getInstance(this);
		activeInstance = this;

		// An empty list of lists gets the bundled example list, imported with color 2.
		if (lists != null && lists.size() == 0)
		{
			// import the example list
			Resources res = getResources();
			InputStream inst = res.openRawResource(R.raw.beispielliste);
			if (inst != null)
			{
				try
				{
					int filesize = inst.available();
					if (filesize > 0)
					{
						byte[] b = new byte[filesize];
						inst.read(b);
						parseListFile(b, null, false, 2);
					}
					inst.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		updateHelpText();
		refreshList();

		// Repeats the menu cleanup for a license gained while the menu already exists.
		if (optionsMenu != null && BrainUtils.hasLicense(this))
		{
			MenuItem item = optionsMenu.findItem(R.id.menu_more);
			if (item != null)
			{
				item.getSubMenu().removeItem(R.id.action_buy);
				item.getSubMenu().removeItem(R.id.action_enter_lic_code);
			}
			optionsMenu.removeItem(R.id.action_buy);
			optionsMenu.removeItem(R.id.action_enter_lic_code);
		}

		// no license messages when returning from the contact picker
		if (!pickingContact)
		{
			boolean warn = BrainUtils.checkLicenseWarning(this);
			if (warn)
			{
				DialogHelper.showChoice(this, R.string.brain_license,
					R.string.brain_please_update_lic,
					R.string.update_now, R.string.later,
					new DialogHelper.ConfirmAction()
					{
						@Override
						public void execute()
						{
							BrainUtils.openAppStore(MainActivity.this);
						}
					}
				);
			}
			else
			{
				SharedPreferences pfs = BrainUtils.getAppPrefs(this);
				boolean done = pfs.getBoolean("trial_expired_message_shown", false);
				// Both license checks must fail, and the preference flag makes the message appear
				// once.
				if (!done && !BrainUtils.checkLicense(this, true) && !BrainUtils.checkLicense(this, false))
				{
					pfs.edit().putBoolean("trial_expired_message_shown", true).apply();
					DialogHelper.showMessage(this, R.string.trial_version_caption, R.string.trial_expired_message);
				}
			}
		}

		pickingContact = false;

		SendService.scheduleFirebaseCheck(this);
		// Asks for the time about one second from now.
		AlarmToDo.schedule(this, 1000L,
			"ACTION_GET_TIME", null);

	    final MainActivity thisActivity = this;
	    // Posting delays the what's-new dialog until after onResume returns.
	    new Handler().post(new Runnable() { @Override public void run()
	    {
	    	thisActivity.showWhatsNewOnce();
	    }});
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * No-op while the fragment is paused, since mainFragment is then null.
	 */
	public void refreshList()
	{
		if (mainFragment != null)
		{
			mainFragment.refresh();
		}
	}

	/**
	 * Only marks the lists dirty; onPause writes them through ListOfLists.save.
	 */
	protected void saveLists()
	{
		ListOfLists.markDirty(this);
	}

	/**
	 * Rebuilds the help row texts from the flags. While the welcome hint shows, longPressHelp
	 * carries the welcome text and shortPressHelp stays null, so only one row is added.
	 */
	public void updateHelpText()
	{
		welcomeHelp = null;
		longPressHelp = null;
		shortPressHelp = null;

		if (helpWelcome == 0)
		{
			longPressHelp = getString(R.string.help_welcome);

			// '#' in the welcome text is replaced by an icon
			int pos = longPressHelp.indexOf("#");
			// The single character at the first '#' becomes the icon span; without '#' welcomeHelp
			// stays null.
			if (pos >= 0)
			{
				welcomeHelp = new SpannableStringBuilder();
				welcomeHelp.append(longPressHelp);
				ImageSpan span = new ImageSpan(this, R.drawable.ic_people_white_help, ImageSpan.ALIGN_BASELINE);
				welcomeHelp.setSpan(span, pos, pos+1, 0);
			}
		}
		else
		{
			if (helpMainPressLong == 0)
				longPressHelp = getString(R.string.help_main_press_long);
			if (helpMainPressShort == 0)
				shortPressHelp = getString(R.string.help_main_press_short);
		}
	}

	/**
	 * Sets the toolbar icon chosen by BrainUtils; a layout without the icon view is skipped.
	 */
	public void updateToolbarIcon()
	{
		ImageView img = (ImageView)findViewById(R.id.toolbar_icon);
		if (img != null)
		{
			int res = BrainUtils.getToolbarIcon(this);
			img.setImageResource(res);
			img.invalidate();
		}
	}
}
