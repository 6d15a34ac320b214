/*
 * Shows a connections settings screen: the activity hosts a preference fragment that lists
 * confirmed and pending connections, lets the user start a new connection or accept one by code,
 * and shows a battery-optimization note when needed. Each connection's state is read from a
 * SharedPreferences file named by its id, and the lists are rebuilt every time the fragment
 * resumes. Starting or accepting a connection opens a wait dialog held in progressDialog. That
 * field blocks further requests until showConnectionError or showSendCodeDialog cancels it. The
 * activity's notify and refresh methods find the fragment by its tag and forward the call to it.
 */
package com.torlalor.brain;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.Vector;

public class PrefsConnsActivity extends AppCompatActivity {

    /**
     * Set at the end of onResume and cleared in onPause, so it is non-null only while this
     * activity is in the foreground; callers can use it to reach the notify methods of a visible
     * screen.
     */
    public static PrefsConnsActivity current = null;

    @Override
    protected void onResume() {
        super.onResume();
        // setStatusBarColor only takes effect when system bar backgrounds are drawn and the
        // translucent status flag is cleared, and these window APIs exist from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(BrainUtils.getThemeColor(this, R.attr.clrStatusbarBkgnd));
        }
        // Re-read on every resume because the icon comes from BrainUtils.getToolbarIcon and may
        // have changed while the screen was away.
        updateToolbarIcon();
        // The public key check and token refresh are requested only when BrainUtils reports a
        // network connection; offline resumes skip both.
        if(BrainUtils.isNetworkConnected(this)) {
            SendService.schedulePubkeyCheck(this);
            GcmRegistrationService.requestTokenRefresh(this);
        }
        current = this;
    }

    @Override
    protected void onPause() {
        current = null;
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, so that the layout and
        // toolbar inflate with the dark or light attributes.
        setTheme(BrainUtils.isDarkTheme(this)? R.style.dark_AppTheme : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prefs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        if(toolbar != null) {
            this.setSupportActionBar(toolbar);
        }
        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            // The action bar title is blanked so that only the custom toolbar_title view shows the
            // heading.
            actionBar.setTitle("");
            TextView titleView = (TextView) findViewById(R.id.toolbar_title);
            if(titleView != null) {
                titleView.setText(R.string.cat_connections);
            }
            ImageView iconView = (ImageView) findViewById(R.id.toolbar_icon);
            if(iconView != null) {
                // Both the toolbar icon and the back arrow act as the back button.
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
            }
            iconView = (ImageView) findViewById(R.id.toolbar_back);
            if(iconView != null) {
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
            }
        }
        // The fragment is registered under the tag "tagPrefsConnsFragment", which
        // refreshConnections and the notify methods use to find it. Using replace means a fragment
        // restored after recreation is swapped for a new one rather than stacked under it.
        this.getFragmentManager().beginTransaction()
                .replace(R.id.container, new ConnectionsFragment(), "tagPrefsConnsFragment")
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the action bar's up button; it is treated as back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the preference screen from preferences_connections, wires its buttons, and rebuilds
     * the connection lists on each resume. It also receives the results forwarded by the
     * activity's notify methods.
     */
    public static class ConnectionsFragment extends PreferenceFragment {

        /**
         * Non-null while a wait dialog is showing after a request was submitted. It guards the
         * three dialog entry points against a second request and is cleared only by
         * showConnectionError and showSendCodeDialog.
         */
        public AlertDialog progressDialog = null;

        /**
         * The reference is kept because, once updateImportantNote removes the category from the
         * screen, findPreference no longer returns it and it could not be added back.
         */
        private PreferenceCategory importantNoteCategory  = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_connections);
            PreferenceCategory pfc;
            pfc = (PreferenceCategory) findPreference("pref_key_dummy");
            // setColor exists only on PrefsCategory, so each category is checked with instanceof;
            // plain PreferenceCategory entries keep their default look.
            if(pfc != null && pfc instanceof PrefsCategory) ((PrefsCategory) pfc).setColor(Color.TRANSPARENT);
            pfc = (PreferenceCategory) findPreference("pref_key_dummy2");
            if(pfc != null && pfc instanceof PrefsCategory) ((PrefsCategory) pfc).setColor(Color.TRANSPARENT);
            pfc = (PreferenceCategory) findPreference("pref_key_connections_confirmed");
            // HSV with hue 120, saturation 0.85 and value 0.5 gives a medium-dark green for the
            // confirmed list.
            if(pfc != null && pfc instanceof PrefsCategory) ((PrefsCategory) pfc).setColor(Color.HSVToColor(new float[] {120,0.85f,0.5f}));
            pfc = (PreferenceCategory) findPreference("pref_key_connections_not_confirmed");
            if(pfc != null && pfc instanceof PrefsCategory) ((PrefsCategory) pfc).setColor(Item.colorForIndex(2, null));
            pfc = (PreferenceCategory) findPreference("pref_key_connections_new");
            if(pfc != null && pfc instanceof PrefsCategory) ((PrefsCategory) pfc).setColor(Item.colorForIndex(7, null));
            pfc = (PreferenceCategory) findPreference("pref_key_important_note");
            if(pfc != null) {
                if(pfc instanceof PrefsCategory) ((PrefsCategory) pfc).setColor(Item.colorForIndex(3, null));
                // The category is stored before updateImportantNote runs at the end of onCreate,
                // which may take it off the screen.
                importantNoteCategory = pfc;
            }
            Preference button = findPreference("pref_key_new_connection_start");
            if(button != null) {
                button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startNewConnection();
                        return true;
                    }
                }
                );
            }
            button = findPreference("pref_key_new_connection_accept");
            if(button != null) {
                button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showAcceptDialog();
                        return true;
                    }
                }
                );
            }
            // The explanation and battery summary rows only display text, so they are disabled and
            // not selectable.
            button = findPreference("pref_key_new_conn_explanation");
            if(button != null) {
                button.setEnabled(false);
                button.setSelectable(false);
            }
            button = findPreference("pref_key_battery_summary");
            if(button != null) {
                button.setEnabled(false);
                button.setSelectable(false);
            }
            button = findPreference("pref_key_open_battery");
            if(button != null) {
                button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        openBatterySettings();
                        return true;
                    }
                }
                );
            }
            // This also runs in onResume, so the note disappears once the user has granted the
            // exemption in system settings and returns.
            updateImportantNote();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Rebuilding on every resume keeps the lists current after returning from
            // PrefsContactActivity, which each list row opens.
            refreshConnectionLists();
            updateImportantNote();
        }

        private void startNewConnection() {
            // While a wait dialog is up, a tap does nothing, so a second connection request cannot
            // be started.
            if(progressDialog != null) return; // wait dialog still showing
            if(!BrainUtils.isNetworkConnected(this.getActivity())) {
                DialogHelper.showMessage(this.getActivity(), R.string.new_connection_title, R.string.no_network_try_later);
                return;
            }
            // The validator rejects an empty name. Otherwise it shows the wait dialog, keeps it in
            // progressDialog, and passes the name to GcmRegistrationService.startNewConnection.
            DialogHelper.showInputDialog(this.getActivity(), this.getString(R.string.new_connection_title),
                    this.getString(R.string.new_conn_help),
                    this.getString(R.string.enter_conn_name_title), null,
                    new DialogHelper.InputValidator() {
                        @Override
                        public boolean validate(String value) {
                            if(value.isEmpty()) return false;
                            progressDialog = DialogHelper.showWaitDialog(ConnectionsFragment.this.getActivity());
                            GcmRegistrationService.startNewConnection(ConnectionsFragment.this.getActivity(), value);
                            return true;
                        }
                    },
                    null, null, 0);
        }

        private void showAcceptDialog() {
            if(progressDialog != null) return; // wait dialog still showing
            if(!BrainUtils.isNetworkConnected(this.getActivity())) {
                DialogHelper.showMessage(this.getActivity(), R.string.new_connection_accept_title, R.string.no_network_try_later);
                return;
            }
            DialogHelper.showInputDialog(this.getActivity(), this.getString(R.string.new_connection_accept_title),
                    this.getString(R.string.accept_code_help),
                    this.getString(R.string.accept_code), null,
                    new DialogHelper.InputValidator() {
                        @Override
                        public boolean validate(String value) {
                            if(value != null) {
                                // The code can be pasted inside longer text. For example, "join
                                // ~AB12CD34" has length 14 and '~' at index 5. Since 5 < 14 - 8,
                                // substring(6, 14) gives "AB12CD34", and that is lowercased below.
                                // Longer text without a '~' stays too long and fails the length
                                // check.
                                if(value.length() > 8) {
                                    // take the 8 characters following a '~'
                                    int ix = value.indexOf("~");
                                    // The bound ix < length - 8 ensures at least eight characters
                                    // follow the '~', so substring(ix+1, ix+9) cannot run past the
                                    // end.
                                    if(ix >= 0 && ix < value.length() - 8) {
                                        value = value.substring(ix+1, ix+9);
                                    }
                                }
                                if(value.length() == 8) {
                                    value = value.toLowerCase(Locale.getDefault());
                                    // The bracket union matches lowercase letters or digits,
                                    // exactly eight of them; any other character fails.
                                    if(value.matches("[[a-z][0-9]]{8}")) {
                                        // The accepted id is the code with a leading '~'. This is
                                        // the same form showSendCodeDialog recognises and strips.
                                        String sid = "~" + value.toLowerCase(Locale.getDefault());
                                        SharedPreferences prefs = ConnectionsFragment.this.getActivity()
                                                .getSharedPreferences(sid, Context.MODE_PRIVATE);
                                        // An id whose preferences file already has entries is a
                                        // connection already known on this device, so it is
                                        // rejected like an invalid code.
                                        if(prefs.getAll().isEmpty()) { // must be new!
                                            showNameDialog(sid);
                                            return true;
                                        }
                                    }
                                }
                            }
                            // Reached on every failure: a null value, a wrong length, a bad
                            // character, or an existing connection. The toast is shown and false
                            // is returned.
                            Toast.makeText(ConnectionsFragment.this.getActivity(),
                                    R.string.invalid_something,
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }
                    },
                    null, null, 0);
        }

        /**
         * Asks for a local name for the accepted id. It follows the same wait-dialog pattern as
         * startNewConnection but calls startAcceptConnection with both the id and the name.
         */
        private void showNameDialog(final String sid) {
            if(progressDialog != null) return; // wait dialog still showing
            DialogHelper.showInputDialog(this.getActivity(), this.getString(R.string.new_connection_accept_title),
                    this.getString(R.string.new_conn_help),
                    this.getString(R.string.enter_conn_name_title), null,
                    new DialogHelper.InputValidator() {
                        @Override
                        public boolean validate(String value) {
                            if(value.isEmpty()) return false;
                            Activity activity = ConnectionsFragment.this.getActivity();
                            progressDialog = DialogHelper.showWaitDialog(activity);
                            GcmRegistrationService.startAcceptConnection(activity, sid, value);
                            return true;
                        }
                    },
                    null, null, 0);
        }

        /**
         * Closes any wait dialog first. An empty sid only dismisses it without a message. An id
         * starting with "NO_GOOGLE_" selects the Google-specific error text, and the id is
         * inserted into the chosen format string.
         */
        public void showConnectionError(String sid) {
            if(progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
            if(!sid.isEmpty()) {
                int errorFormatId = sid.startsWith("NO_GOOGLE_")?R.string.new_conn_error_google:R.string.new_conn_error;
                String message  = String.format(getString(errorFormatId), sid);
                DialogHelper.showInfo(this.getActivity(), getString(R.string.new_connection_accept_title), message);
            }
        }

        /**
         * When sid is null, the prima message names the returnId connection. Otherwise the
         * already_connected message names the sid connection. Both names come from
         * BrainUtils.getConnectionName.
         */
        public void showConnectionNotice(String returnId, String sid) {
            String message = (sid==null)?
                    String.format(getString(R.string.prima),
                            BrainUtils.getConnectionName(getActivity(), returnId)):
                    String.format(getString(R.string.already_connected),
                            BrainUtils.getConnectionName(getActivity(), sid));
            DialogHelper.showInfo(this.getActivity(), getString(R.string.cat_connections_new), message);
        }

        /**
         * Closes any wait dialog, then branches on the value. Null only dismisses the dialog. A
         * '~'-prefixed value is a new code, shown without the '~' (for example "~ab12cd34" shows
         * "ab12cd34"). Any other value is an error id and gets the same message as
         * showConnectionError.
         */
        public void showSendCodeDialog(String sid) {
            if(progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
            if(sid == null) {
                return;
            }
            if(sid.startsWith("~")){
                final String id = sid.substring(1);
                DialogHelper.showInputDialog(this.getActivity(), getString(R.string.new_connection_title),
                        getString(R.string.send_code_help), null,
                        id, null,
                        getString(R.string.send_code), new DialogHelper.NeutralAction() {
                            @Override
                            public void perform() {
                                // The neutral action puts the code into the brain_conn_code text
                                // and opens a chooser for ACTION_SEND, so the user can pick any
                                // app that accepts plain text.
                                final String msg_text = String.format(getString(R.string.brain_conn_code), id);
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg_text);
                                sendIntent.setType("text/plain");
                                startActivity(Intent.createChooser(sendIntent, getString(R.string.send_code)));
                            }
                        },
                        6);
            } else {
                int errorFormatId = sid.startsWith("NO_GOOGLE_")?R.string.new_conn_error_google:R.string.new_conn_error;
                String message  = String.format(getString(errorFormatId), sid);
                DialogHelper.showInfo(this.getActivity(), getString(R.string.new_connection_title), message);
            }
        }

        /**
         * Connection ids are read once and then split into two categories by each id's flags.
         * Confirmed means not deleted and neither connecting nor accepting. Pending means not
         * deleted and either flag set. Deleted ids appear in neither, and no id can appear in
         * both.
         */
        public void refreshConnectionLists() {
            Preference button;
            PreferenceCategory pfc;
            Activity activity = ConnectionsFragment.this.getActivity();
            Vector<String> connectionIds =
                    BrainUtils.getConnectionIds(activity, false);
            // confirmed conns
            pfc = (PreferenceCategory) findPreference("pref_key_connections_confirmed");
            if(pfc != null) {
                // Clearing first keeps repeated calls, one per resume, from adding the same rows
                // twice.
                pfc.removeAll();
                boolean noConfs = true;
                if(connectionIds != null) {
                    for (int i = 0; i < connectionIds.size(); i++) {
                        String id = connectionIds.elementAt(i);
                        SharedPreferences prefs = activity.getSharedPreferences(id, Context.MODE_PRIVATE);
                        if (!prefs.getBoolean("deleted", false)
                                && !prefs.getBoolean("connecting", false)
                                && !prefs.getBoolean("accepting", false)) {
                            String name = prefs.getString("connection_name", id);
                            String telno = prefs.getString("telno", "");
                            String summary = id;
                            // The phone number is appended only when stored. For example, id X
                            // with telno 555 gives the summary "X; 555", and an empty telno leaves
                            // just X.
                            if(!telno.isEmpty()) summary = id + "; " + telno;
                            button = new Preference(activity);
                            button.setTitle(name);
                            button.setSummary(summary);
                            Bundle b = new Bundle();
                            b.putString("sid", id);
                            // The id travels as the "sid" extra, and setIntent makes a tap on the
                            // row open PrefsContactActivity for that connection.
                            Intent intent = new Intent(activity, PrefsContactActivity.class);
                            intent.putExtras(b);
                            button.setIntent(intent);
                            pfc.addPreference(button);
                            noConfs = false;
                        }
                    }
                }
                // The disabled placeholder row also appears when getConnectionIds returned null,
                // so the category is never left empty.
                if(noConfs) {
                    button = new Preference(activity);
                    button.setSummary(getString(R.string.no_contacts));
                    button.setEnabled(false);
                    button.setSelectable(false);
                    pfc.addPreference(button);
                }
            }

            // non-confirmed conns
            pfc = (PreferenceCategory) findPreference("pref_key_connections_not_confirmed");
            if(pfc != null) {
                pfc.removeAll();
                boolean noConfs = true;
                if(connectionIds != null) {
                    for (int i = 0; i < connectionIds.size(); i++) {
                        String id = connectionIds.elementAt(i);
                        SharedPreferences prefs = activity.getSharedPreferences(id, Context.MODE_PRIVATE);
                        if (!prefs.getBoolean("deleted", false)
                                && (prefs.getBoolean("connecting", false)
                                    || prefs.getBoolean("accepting", false))) {
                            String name = prefs.getString("connection_name", id);
                            button = new Preference(activity);
                            button.setTitle(name);
                            button.setSummary(id);
                            Bundle b = new Bundle();
                            b.putString("sid", id);
                            Intent intent = new Intent(activity, PrefsContactActivity.class);
                            intent.putExtras(b);
                            button.setIntent(intent);
                            pfc.addPreference(button);
                            noConfs = false;
                        }
                    }
                }
                if(noConfs) {
                    button = new Preference(activity);
                    button.setSummary(getString(R.string.no_not_confirmed_connections));
                    button.setEnabled(false);
                    button.setSelectable(false);
                    pfc.addPreference(button);
                }
            }
        }

        /**
         * Returns true only on API 23 or later when the package is not exempt from battery
         * optimization. On older versions it is always false, so the note stays hidden.
         */
        private boolean needsBatteryExemption() {
            boolean needs = false;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final String pkgname = getActivity().getPackageName();
                PowerManager pwrm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                if (!pwrm.isIgnoringBatteryOptimizations(pkgname)) { // needs battery exemption
                    needs = true;
                }
            }
            return needs;
        }

        /**
         * findPreference tells whether the note category is currently on screen. The category is
         * added from the stored reference when an exemption is needed and removed when it is not,
         * so repeated calls from onCreate and onResume do not duplicate it.
         */
        private void updateImportantNote() {
            PreferenceCategory pfc;
            if(needsBatteryExemption()) { // needs battery exemption
                pfc = (PreferenceCategory) findPreference("pref_key_important_note");
                if(pfc == null) {
                    PreferenceScreen pfs = this.getPreferenceScreen();
                    if(pfs != null) pfs.addPreference(importantNoteCategory);
                }
            } else {
                pfc = (PreferenceCategory) findPreference("pref_key_important_note");
                if(pfc != null && importantNoteCategory != null) {
                    PreferenceScreen pfs = this.getPreferenceScreen();
                    if(pfs != null) pfs.removePreference(importantNoteCategory);
                }
            }
        }

        /**
         * Opens the system list of battery optimization settings, where the user must exempt the
         * app themselves. Below API 23 the tap does nothing.
         */
        private void openBatterySettings() {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                getActivity().startActivity(intent);
            }
        }

    }

    /**
     * Each forwarding method finds the fragment by the tag set in onCreate. If it is not found,
     * the call is dropped; if it is found, it is cast to ConnectionsFragment.
     */
    public void refreshConnections() {
        Fragment f = this.getFragmentManager().findFragmentByTag("tagPrefsConnsFragment");
        if(f != null) {
            ((ConnectionsFragment) f).refreshConnectionLists();
        }
    }

    public void notifyConnectionError(String sid) {
        Fragment f = this.getFragmentManager().findFragmentByTag("tagPrefsConnsFragment");
        if(f != null) {
            ((ConnectionsFragment) f).showConnectionError(sid);
        }
    }

    public void notifyConnectionNotice(String returnId, String sid) {
        Fragment f = this.getFragmentManager().findFragmentByTag("tagPrefsConnsFragment");
        if(f != null) {
            ((ConnectionsFragment) f).showConnectionNotice(returnId, sid);
        }
    }

    /**
     * The value is passed on as a sid: either a '~'-prefixed code or an error id.
     * showSendCodeDialog tells the two apart.
     */
    public void notifySendCode(String code) {
        Fragment f = this.getFragmentManager().findFragmentByTag("tagPrefsConnsFragment");
        if(f != null) {
            ((ConnectionsFragment) f).showSendCodeDialog(code);
        }
    }

    /**
     * invalidate forces the view to redraw with the newly set image.
     */
    public void updateToolbarIcon() {
        ImageView imageViewIcon = (ImageView) findViewById(R.id.toolbar_icon);
        if(imageViewIcon != null) {
            imageViewIcon.setImageResource(BrainUtils.getToolbarIcon(this));
            imageViewIcon.invalidate();
        }
    }
}
