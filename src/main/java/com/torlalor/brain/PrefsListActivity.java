package com.torlalor.brain;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;
import java.util.Random;

// settings of one list: category rows (labels and colours), notifications, sort mode
public class PrefsListActivity extends AppCompatActivity {

    public static PrefsListActivity current = null;

    // keys of the 15 category rows (PrefLabelColor) in R.xml.preferences_list
    public static final String[] categoryKeys = {
            "pref_key_label_0", "pref_key_label_1", "pref_key_label_2", "pref_key_label_3", "pref_key_label_4",
            "pref_key_label_5", "pref_key_label_6", "pref_key_label_7", "pref_key_label_8", "pref_key_label_9",
            "pref_key_label_10", "pref_key_label_11", "pref_key_label_12", "pref_key_label_13", "pref_key_label_14"};

    // read by PrefLabelColor: the list's category labels, colour mapping and colour sort order
    public String[] labels;
    public int[] colors;
    public int[] sortingOrder;

    private int listId = -1;
    private String listAdmin = null;
    private String listName = null;

    private ListOfLists lists;  // saved again in onPause

    public static class ListSettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                // "notify" and "notify_done" are stored in the list's own preferences
                getPreferenceManager().setSharedPreferencesName(args.getString("settingsId"));
            }
            addPreferencesFromResource(R.xml.preferences_list);

            PreferenceCategory pref = (PreferenceCategory) findPreference("pref_key_dummy");
            if (pref != null && pref instanceof PrefsCategory) {
                ((PrefsCategory) pref).setColor(Color.TRANSPARENT);
            }
            pref = (PreferenceCategory) findPreference("pref_key_dummy2");
            if (pref != null && pref instanceof PrefsCategory) {
                ((PrefsCategory) pref).setColor(Color.TRANSPARENT);
            }
            pref = (PreferenceCategory) findPreference("pref_key_list_notify");
            if (pref != null && pref instanceof PrefsCategory) {
                ((PrefsCategory) pref).setColor(Item.colorForIndex(5, null));
            }
            pref = (PreferenceCategory) findPreference("pref_key_list_sort");
            if (pref != null && pref instanceof PrefsCategory) {
                ((PrefsCategory) pref).setColor(Item.colorForIndex(6, null));
            }
            pref = (PreferenceCategory) findPreference("pref_key_list_categories");
            if (pref != null && pref instanceof PrefsCategory) {
                ((PrefsCategory) pref).setColor(Item.colorForIndex(7, null));
            }

            Preference prefSort = findPreference("pref_key_sort_manual");
            if (prefSort != null) {
                prefSort.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        PrefsListActivity act = (PrefsListActivity) getActivity();
                        if (act != null) {
                            act.changeSortMode((Boolean) newValue ? 1 : 0);
                        }
                        return true;
                    }
                });
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("notify") || key.equals("notify_done")) {
                PrefsListActivity act = (PrefsListActivity) getActivity();
                if (act != null) {
                    act.sendListSettings();
                }
            }
        }
    }

    private ListOfItems findList() {
        ListOfLists lol = ListOfLists.getInstance(this);
        return lol != null ? lol.findByIdAdmin(listId, listAdmin) : null;
    }

    // the list's own preferences file: 8 lowercase hex digits, made once when the list has none
    private String getSettingsId(ListOfItems list) {
        String settingsId = list.getSettingsId();
        if (settingsId == null) {
            Random random = new Random();
            do {
                settingsId = String.format(Locale.US, "%08x", random.nextInt(0x7fffffff) + 1);
            } while (lists.findByKey(settingsId) != null);
            list.setSettingsId(settingsId);
            ListOfLists.markDirty(this);
        }
        return settingsId;
    }

    // the notify switches changed: tell the admin (shared-in list) or every participant (own list)
    private void sendListSettings() {
        ListOfItems list = findList();
        if (list == null) {
            return;
        }
        CommObj.ListSettings listSettings = list.loadNotifySettings(this);
        CommandSender sender = new CommandSender(this);
        if (listAdmin == null) {
            CommObj.SetListSettings settings = new CommObj.SetListSettings(list.getId(), true, listSettings);
            for (int i = 0; i < list.getPartCount(); i++) {
                String s = list.getPart(i);
                if (s != null) sender.sendSetListSettings(s, settings);
            }
        } else {
            sender.sendSetListSettings(listAdmin, new CommObj.SetListSettings(list.getId(), false, listSettings));
        }
    }

    private void changeSortMode(int sortMode) {
        ListOfItems list = findList();
        if (list == null) {
            return;
        }
        long lastTime = TimeService.getTime(this);
        long lastMod = list.getTimeLastSortChange();
        if (lastMod >= lastTime) lastTime = lastMod + 1;

        list.applySortMode(sortMode);
        list.setTimeLastSortChange(lastTime);
        ListOfLists.markDirty(this);

        CommandSender sender = new CommandSender(this);
        if (listAdmin == null) {
            CommObj.Sort sort = new CommObj.Sort(list.getId(), true, lastTime, sortMode);
            for (int i = 0; i < list.getPartCount(); i++) {
                String s = list.getPart(i);
                if (s != null) sender.sendSort(s, sort);
            }
        } else {
            sender.sendSort(listAdmin, new CommObj.Sort(list.getId(), false, lastTime, sortMode));
        }
    }

    private void updateCategoryRows() {
        Fragment fragment = getFragmentManager().findFragmentByTag("tagPrefsListFragment");
        if (fragment == null) {
            return;
        }
        for (String key : categoryKeys) {
            Preference pref = ((ListSettingsFragment) fragment).findPreference(key);
            if (pref instanceof PrefLabelColor) {
                ((PrefLabelColor) pref).loadFromActivity();
            }
        }
    }

    public void openCategoryEditor(int pos) {
        Intent intent = new Intent(this, EditCategoriesActivity.class);
        intent.putExtra("id", listId);
        intent.putExtra("admin", listAdmin);
        intent.putExtra("pos", pos);
        startActivity(intent);
    }

    public void reloadLabels() {
        ListOfItems list = findList();
        if (list != null) {
            labels = list.getColumnLabels();
            updateCategoryRows();
        }
    }

    public void reloadColors() {
        ListOfItems list = findList();
        if (list != null) {
            colors = list.getColorMapping();
            updateCategoryRows();
        }
    }

    public void reloadSortingOrder() {
        ListOfItems list = findList();
        if (list != null) {
            sortingOrder = list.getSortingOrder();
            updateCategoryRows();
        }
    }

    // the sort mode may have been changed by a partner
    public void refreshPreferences() {
        ListOfItems list = findList();
        Fragment fragment = getFragmentManager().findFragmentByTag("tagPrefsListFragment");
        if (list == null || fragment == null) {
            return;
        }
        Preference pref = ((ListSettingsFragment) fragment).findPreference("pref_key_sort_manual");
        if (pref instanceof CheckBoxPreference) {
            ((CheckBoxPreference) pref).setChecked(list.getSortMode() != 0);
        }
    }

    public void updateToolbarIcon() {
        ImageView iv = (ImageView) findViewById(R.id.toolbar_icon);
        if (iv != null) {
            iv.setImageResource(BrainUtils.getToolbarIcon(this));
            iv.invalidate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(BrainUtils.isDarkTheme(this) ? R.style.dark_AppTheme : R.style.AppTheme);

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            listId = intent.getIntExtra("id", -1);
            listAdmin = intent.getStringExtra("admin");
            listName = intent.getStringExtra("name");
        }
        lists = ListOfLists.getInstance(this);
        ListOfItems list = findList();
        if (list == null) {
            finish();
            return;
        }
        labels = list.getColumnLabels();
        sortingOrder = list.getSortingOrder();
        colors = list.getColorMapping();

        setContentView(R.layout.activity_prefs);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");

            TextView titleView = (TextView) findViewById(R.id.toolbar_title);
            if (titleView != null) {
                titleView.setText(listName != null ? listName : list.getName());
            }

            ImageView iv = (ImageView) findViewById(R.id.toolbar_icon);
            if (iv != null) {
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PrefsListActivity.this.onBackPressed();
                    }
                });
            }

            iv = (ImageView) findViewById(R.id.toolbar_back);
            if (iv != null) {
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PrefsListActivity.this.onBackPressed();
                    }
                });
            }
        }

        Bundle args = new Bundle();
        args.putString("settingsId", getSettingsId(list));

        Fragment fragment = new ListSettingsFragment();
        fragment.setArguments(args);

        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, "tagPrefsListFragment")
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        PrefsListActivity.current = null;
        ListOfLists.save(this, lists, false);
        super.onPause();
        lists = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.setStatusBarColor(BrainUtils.getThemeColor(this, R.attr.clrStatusbarBkgnd));
        }

        updateToolbarIcon();
        if (lists == null) lists = ListOfLists.getInstance(this);
        // the category editor changes the list directly
        reloadLabels();
        reloadColors();
        reloadSortingOrder();
        refreshPreferences();
        PrefsListActivity.current = this;
    }
}
