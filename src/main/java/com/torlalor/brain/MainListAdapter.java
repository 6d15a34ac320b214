/*
 * Adapts the ListOfLists singleton to a ListView of lists, with each row showing a coloured
 * initial badge, the name, the item count and the participant names. Up to two help rows, taken
 * from MainActivity's static help texts, sit at the top, and each position is shifted past them
 * before it indexes the lists. Without a licence at most five list positions are shown, and the
 * fifth, if present, is replaced by a trial notice. Taps on a row's badge go to
 * MainActivity.activeInstance with the shifted list position.
 */
package com.torlalor.brain;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

public class MainListAdapter implements ListAdapter {

    /**
     * The licence state is read here and again in refresh(); every other method uses this cached
     * value.
     */
    public MainListAdapter(Context context) {
        licensed = BrainUtils.checkLicense(context, false);
        this.context = context;
        categories = ListOfLists.getInstance(context);
    }

    /**
     * The row whose list hashCode equals this id is drawn invisible. Null hides nothing.
     */
    public void setSelectedItemId(Integer itemId) { selectedItemId = itemId; }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Rechecks the licence before notifying, because the licence decides both the row count and
     * the trial row.
     */
    public void refresh() {
        licensed = BrainUtils.checkLicense(context,false);
        if (dataSetObserver != null) {
            dataSetObserver.onChanged();
        }
    }

    @Override
    public int getCount() {
        // Counts list rows plus help rows. With eight lists, no licence and both help texts set,
        // this gives 5 + 2 = 7.
        if (categories == null)
            return 0;
        int size = categories.size();
        if (!licensed && size > 5)
            size = 5;
        if (MainActivity.longPressHelp != null)
            ++size;
        if (MainActivity.shortPressHelp != null)
            ++size;
        return size;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Skips help rows the same way getView does. A list row's id is its list's hashCode, or the
     * shifted position when no list is found.
     */
    @Override
    public long getItemId(int position) {
        if (MainActivity.longPressHelp != null)
            --position;
        if (MainActivity.shortPressHelp != null)
            --position;
        if (categories == null)
            return position;
        ListOfItems list = categories.get(position);
        if (list == null)
            return position;
        return list.hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The long-press help row comes first and shows the welcome text when there is one. Its
        // button id becomes 0, while the short-press row's becomes 1, which tells the two buttons
        // apart.
        if (MainActivity.longPressHelp != null) {
            if (position == 0) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View retView = inflater.inflate(R.layout.help_list_entry_main, parent, false);
                TextView tvHelp = (TextView) retView.findViewById(R.id.tvHelp);
                if (tvHelp != null) {
                    CharSequence helpText = MainActivity.welcomeHelp;
                    helpText = (helpText == null) ? MainActivity.longPressHelp : helpText;
                    tvHelp.setText(helpText);
                }
                Button btnHelp = (Button) retView.findViewById(R.id.btnHelp);
                if (btnHelp != null)
                    btnHelp.setId(0);
                return retView;
            } else {
                // From here on, position counts rows below this help row.
                --position;
            }
        }
        if (MainActivity.shortPressHelp != null) {
            if (position == 0) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View retView = inflater.inflate(R.layout.help_list_entry_main, parent, false);
                TextView tvHelp = (TextView) retView.findViewById(R.id.tvHelp);
                if (tvHelp != null)
                    tvHelp.setText(MainActivity.shortPressHelp);
                Button btnHelp = (Button) retView.findViewById(R.id.btnHelp);
                if (btnHelp != null)
                    btnHelp.setId(1);
                return retView;
            } else {
                --position;
            }
        }
        // Without a licence, the fifth list position shows the trial notice in place of a list.
        // Its text switches to update_license when refreshLicense returns true.
        if (!licensed && position == 4) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View retView = inflater.inflate(R.layout.trial_list_entry,parent,false);
            boolean expired = BrainUtils.refreshLicense(context,false);
            if (expired) {
                TextView tvTrialTxt = (TextView)retView.findViewById(R.id.tvTrialTxt);
                if (tvTrialTxt != null)
                    tvTrialTxt.setText(R.string.update_license);
            }
            return retView;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View retView = inflater.inflate(R.layout.main_list_entry,parent,false);
        // The default colour cycles through the sort order by position, so rows beyond COLOR_COUNT
        // repeat colours.
        int colorIndex = Item.sortOrderAt(position % Item.COLOR_COUNT,null);
        ListImgView ivColor = (ListImgView)retView.findViewById(R.id.ivColor);
        TextView tvCount = (TextView)retView.findViewById(R.id.tvCount);
        if (categories != null) {
            ListOfItems list = categories.get(position);
            if (list != null) {
                int colorPosition = Item.indexInSortOrder(list.m_color, null);
                // A list whose colour is not in the sort order gets the default and keeps it,
                // because the value is written back onto the list object. A valid stored colour
                // wins over the default.
                if (colorPosition < 0 || colorPosition >= Item.COLOR_COUNT) {
                    list.m_color = colorIndex;
                } else {
                    colorIndex = list.m_color;
                }
                String name = list.getName();
                if (ivColor != null) {
                    String listFirstLetter = "";
                    // An empty name gives an empty badge letter.
                    if (name.length() > 0)
                        listFirstLetter += name.charAt(0);
                    ivColor.setDrawString(listFirstLetter);
                }
                TextView tvTitle = (TextView) retView.findViewById(R.id.tvTitle);
                tvTitle.setText(name);
                if (tvCount != null) {
                    tvCount.setText(Integer.toString(list.getItemCount(false)));
                }
                TextView tvParticipants = (TextView) retView.findViewById(R.id.tvParticipants);
                String owner = list.getAdmin();
                String participants = "";
                // Pending participants are joined with " / " and wrapped in parentheses. Each one
                // is shown by its connection name or, without one, by its raw id.
                if (list.getPendingPartCount() > 0) {
                    for (int idxPart = 0; idxPart < list.getPendingPartCount(); ++idxPart) {
                        String part = list.getPendingPart(idxPart);
                        if (participants.length() > 0)
                            participants += " / ";
                        String partName = BrainUtils.getConnectionName(context,part);
                        if (partName != null && partName.length() > 0)
                            participants += partName;
                        else
                            participants += part;
                    }
                    participants = "(" + participants + ")";
                }
                // With neither admin nor participants, the pending text stands alone, or the
                // no_participants text when none are pending.
                if (owner == null && list.getPartCount() == 0) {
                    if (participants.isEmpty())
                        participants = context.getString(R.string.no_participants);
                } else {
                    // With an admin the pending text is dropped: the line starts with "*" and the
                    // admin's name, followed by the visible participants. An admin "a" named Ann
                    // with unnamed visible participants "b" and "c" gives "*Ann / b / c".
                    if (owner != null) {
                        String ownerName = BrainUtils.getConnectionName(context,owner);
                        participants = "*" + ((ownerName == null || ownerName.length() == 0) ? owner : ownerName);
                        for (int idxPart = 0; idxPart < list.getVisiblePartCount(); ++idxPart) {
                            String part = list.getVisiblePart(idxPart);
                            if (participants.length() > 0)
                                participants += " / ";
                            String partName = BrainUtils.getConnectionName(context,part);
                            if (partName != null && partName.length() > 0)
                                participants += partName;
                            else
                                participants += part;
                        }
                    }
                    else {
                        // No admin but some participants: all of them are listed, replacing any
                        // pending text.
                        for (int idxPart = 0; idxPart < list.getPartCount(); ++idxPart) {
                            String part = list.getPart(idxPart);
                            if (participants.length() > 0)
                                participants += " / ";
                            String partName = BrainUtils.getConnectionName(context,part);
                            if (partName != null && partName.length() > 0)
                                participants += partName;
                            else
                                participants += part;
                        }
                    }
                }
                tvParticipants.setText(participants);
                // INVISIBLE keeps the row's space in the layout while hiding its content.
                if (selectedItemId != null && (selectedItemId.intValue() == list.hashCode()))
                    retView.setVisibility(View.INVISIBLE);
            }
        }
        if (ivColor != null) {
            float alpha = 0.0f;
            int argb = Item.colorForIndex(colorIndex,null);
            // A colour of -1 leaves the badge fully transparent; any other colour tints it and
            // makes it almost opaque.
            if (argb != -1) {
                ivColor.setColorFilter(argb);
                alpha = 0.99f;
            }
            ivColor.setAlpha(alpha);
            // MainActivity receives the shifted position, past the help rows, not the raw row
            // index.
            final int listPosition = position;
            // A short tap opens the list and a long tap opens its settings. Both do nothing while
            // no MainActivity instance is active, and the long tap always consumes the event.
            ivColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity act = MainActivity.activeInstance;
                    if (act != null)
                        act.openAdjustedList(listPosition);
                }
            });
            ivColor.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MainActivity act = MainActivity.activeInstance;
                    if (act != null)
                        act.openListSettings(listPosition);
                    return true;
                }
            });
        }
        return retView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Help rows and the licence cap are not counted here, so the result can differ from
        // getCount() == 0.
        if (categories == null)
            return true;
        return categories.size() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Only one observer is kept: registering another replaces it, and refresh() notifies only
        // that one.
        dataSetObserver = observer;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Only the stored observer is removed; any other observer is ignored.
        if (dataSetObserver == observer)
            dataSetObserver = null;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    private Context context;
    private ListOfLists categories;
    private DataSetObserver dataSetObserver;
    private Integer selectedItemId;
    /**
     * Set in the constructor and in refresh(). It gates the row cap in getCount and the trial row
     * in getView.
     */
    private boolean licensed = false;
}
