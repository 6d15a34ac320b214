/*
 * Shows and edits the settings of one connection, identified by the "sid" extra of the launching
 * intent. The activity sets the theme and toolbar, then hosts a ContactSettingsFragment. The
 * fragment reads per-connection SharedPreferences files named by the sid, and reverse files named
 * by a phone number, to fill in the name, linked mobile, key fingerprint and message counters. The
 * static activeInstance is set in onResume and cleared in onPause; the fragment's click handlers
 * reach the rename and reset dialogs through it, and the refresh methods do nothing while it is
 * null. Name and linked mobile are filled once in onCreate, while fingerprint and statistics are
 * refreshed on every fragment resume.
 */
package com.torlalor.brain;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PrefsContactActivity extends AppCompatActivity {

    /**
     * Points at the activity only between onResume and onPause, so callers holding this reference
     * reach a foreground instance or nothing at all.
     */
    public static PrefsContactActivity activeInstance = null;

    /**
     * Finds every preference by its XML key and guards each lookup with a null check, so a key
     * missing from R.xml.preferences_contact just skips that update.
     */
    public static class ContactSettingsFragment extends PreferenceFragment {

        /**
         * Nothing in this class sets this to false. As a result onCreate always removes the
         * linked-mobile and statistics categories, and the outbox title shows only the GCM count.
         */
        private boolean simpleView = true;

        /**
         * Keeps a two-way link: the partner file (named by sid) stores "telno", and a file named
         * by the number stores "sid" back. A null or empty telno unlinks.
         */
        private void linkMobileNumber(String telno) {
            Bundle args = getArguments();
            if (args == null) {
                return;
            }
            String keyPartner = args.getString("sid");
            Activity activity = getActivity();

            SharedPreferences prefsPartner = activity.getSharedPreferences(keyPartner, Context.MODE_PRIVATE);

            String oldTelno = prefsPartner.getString("telno", null);
            // The old number's file is cleared completely so its reverse "sid" entry cannot keep
            // pointing at this partner after the number changes or is removed.
            if (oldTelno != null) { // delete old
                SharedPreferences prefsOld = getActivity().getSharedPreferences(oldTelno, Context.MODE_PRIVATE);
                prefsOld.edit().clear().apply();
            }

            boolean notify = false;
            if (telno != null && !telno.isEmpty()) {
                prefsPartner.edit().putString("telno", telno).apply();
                SharedPreferences prefsTelno = getActivity().getSharedPreferences(telno, Context.MODE_PRIVATE);
                prefsTelno.edit().putString("sid", keyPartner).apply();

                // The hint dialog is shown only when a number was actually linked and the trial is
                // not expired; unlinking never shows it.
                notify = !BrainUtils.isTrialExpired(getActivity());
            } else {
                prefsPartner.edit().remove("telno").apply();
            }
            // Re-reads the partner file that was just written, so the preference title shows the
            // new number, or the empty title with the add summary after unlinking.
            updateLinkedMobile(keyPartner);

            if (notify) {
                DialogHelper.showMessage(getActivity(), R.string.hint, R.string.sms_sync_deactivated);
            }
        }

        /**
         * Derives a displayable fingerprint from the stored AES key: Base64-decode it, hash the
         * raw bytes with SHA-256, and pass the 32-byte digest with 12 to BrainUtils.toHex.
         */
        public void updateFingerprint(String sid) {
            SharedPreferences prefs = BrainUtils.getConnectionPrefs(getActivity(), sid);
            String aesKey = prefs.getString("aeskey", null);
            String fingerprint = null;
            if (aesKey != null) {
                byte[] aesBytes = Base64.decode(aesKey, Base64.NO_WRAP);
                // Only a decoded key of exactly 16 bytes produces a fingerprint. Any other length,
                // or no "aeskey", leaves the preference in the disabled state that onCreate gave
                // it.
                if (aesBytes != null && aesBytes.length == 16) {
                    MessageDigest msgDigest;
                    try {
                        msgDigest = MessageDigest.getInstance("SHA-256");
                        msgDigest.update(aesBytes);
                        fingerprint = BrainUtils.toHex(msgDigest.digest(), 12);
                    } catch(NoSuchAlgorithmException ignored) {
                    }
                }
            }
            // The preference is enabled only here, and only after a fingerprint was computed.
            if (fingerprint != null) {
                Preference pref = findPreference("pref_key_fingerprint");
                if (pref != null) {
                    pref.setTitle(fingerprint);
                    pref.setSummary(R.string.fingerprint_summary);
                    pref.setEnabled(true);
                }
            }
        }

        /**
         * An empty stored number is treated like a missing one, so the title is blanked and the
         * summary invites linking instead of offering removal.
         */
        public void updateLinkedMobile(String sid) {
            if (sid == null) {
                return;
            }
            Preference pref = findPreference("pref_key_change_linked_mobil");
            if (pref != null) {
                SharedPreferences prefsPartner = getActivity().getSharedPreferences(sid, Context.MODE_PRIVATE);
                String telno = prefsPartner.getString("telno", null);

                int resSum;
                if (telno == null || telno.isEmpty()) {
                    pref.setTitle("");
                    resSum = R.string.linked_mobile_summary;
                } else {
                    pref.setTitle(telno);
                    resSum = R.string.linked_mobile_summary_remove;
                }
                pref.setSummary(resSum);
            }
        }

        public void updateNamePreference(String sid) {
            if (sid == null) {
                return;
            }
            Preference pref = findPreference("pref_key_change_name");
            if (pref != null) {
                String name = BrainUtils.getConnectionName(getActivity(), sid);
                pref.setTitle(name);
            }
        }

        /**
         * Accepts either a connection sid or a phone number. A key starting with "+" is looked up
         * in the number's file, and its "sid" entry becomes the real key for all counters.
         */
        public void updateStatistics(String sid) {
            if (sid == null || sid.isEmpty()) {
                return;
            }
            SharedPreferences prefsPartner = getActivity().getSharedPreferences(sid, Context.MODE_PRIVATE);
            if (sid.startsWith("+")) {
                sid = prefsPartner.getString("sid", "");
                // A number with no linked connection has no counters to show, so the titles are
                // left as they are.
                if (sid.isEmpty()) {
                    return;
                }
                prefsPartner = getActivity().getSharedPreferences(sid, Context.MODE_PRIVATE);
            }

            CommObj.SaveOutSMS outSaver = CommObj.SaveOutSMS.getInstance(getActivity());
            int outbox = outSaver.getOutCount(sid);
            int outboxGcm = outSaver.getOutGcmCount(sid);
            int ack = outSaver.getAckCount(sid);
            int seq = outSaver.getSeq(sid);
            int sentAll = prefsPartner.getInt("stat_sent_all", 0);
            int received = BrainUtils.getReceivedCount(sid, getActivity());
            int receivedPackets = BrainUtils.getReceivedPacketCount(sid, getActivity());

            Preference pref = findPreference("pref_key_outbox");
            if (pref != null) {
                // With outboxGcm 3 and outbox 5 the title is the outbox text followed by "3", or
                // by "3 / 5" when simpleView is false.
                String txt = getString(R.string.outbox) + " " + Integer.toString(outboxGcm);
                if(!simpleView) {
                    txt += " / " + Integer.toString(outbox);
                }
                pref.setTitle(txt);
            }

            pref = findPreference("pref_key_delivered");
            if (pref != null) {
                // Shows the sequence counter against the acknowledged count, for example "12 / 10"
                // when seq is 12 and ack is 10.
                String txt = getString(R.string.stat_delivered) + " " + Integer.toString(seq);
                txt += " / " + Integer.toString(ack);
                pref.setTitle(txt);
            }

            pref = findPreference("pref_key_received_packets");
            if (pref != null) {
                String txt = getString(R.string.stat_received) + " " + Integer.toString(receivedPackets);
                pref.setTitle(txt);
            }

            pref = findPreference("pref_key_sent_all");
            if (pref != null) {
                String txt = getString(R.string.stat_sent_all) + " " + Integer.toString(sentAll);
                pref.setTitle(txt);
            }

            pref = findPreference("pref_key_received");
            if (pref != null) {
                String txt = getString(R.string.stat_received) + " " + Integer.toString(received);
                pref.setTitle(txt);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Request code 8801 is used both for the contact picker started below and for a direct
            // call with null data from the linked-mobile click handler. Either way the number
            // input dialog is shown, prefilled only when a picked contact supplied one.
            if (requestCode == 8801) {
                String telno = null;
                if (data != null) {
                    // super is called only when the picker returned data; the direct call with
                    // null data skips it.
                    super.onActivityResult(requestCode, resultCode, data);

                    Uri uri = data.getData();
                    if (uri != null) {
                        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();

                            int idxPhone = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            if (idxPhone >= 0) {
                                telno = cursor.getString(idxPhone);
                                // The picked number is normalized with the same formatter the
                                // validator uses, so what is prefilled matches the form stored as
                                // a SharedPreferences file name.
                                telno = BrainUtils.formatPhoneNumberForSim(getActivity(), telno);
                                cursor.close();
                            }
                        }
                    }
                }

                DialogHelper.showInputDialog(getActivity(), getString(R.string.cat_linked_mobile), getString(R.string.linked_mobile_help),
                        getString(R.string.linked_mobile_hint), telno, new DialogHelper.InputValidator() {
                            @Override
                            public boolean validate(String result) {
                                // The typed text is normalized again, because the user may edit
                                // the prefilled value. An empty result after formatting counts as
                                // invalid.
                                String telno = BrainUtils.formatPhoneNumberForSim(getActivity(), result);
                                if (telno != null && !telno.isEmpty()) {
                                    SharedPreferences prefsTelno = getActivity().getSharedPreferences(telno, Context.MODE_PRIVATE);
                                    String sid = prefsTelno.getString("sid", "");
                                    // A number whose file already holds a "sid" is refused. That
                                    // includes a number already linked to this same connection, so
                                    // each number maps to at most one connection.
                                    if (sid.isEmpty()) {
                                        linkMobileNumber(telno);
                                        return true;
                                    } else {
                                        Toast.makeText(getActivity(), R.string.telno_not_available, Toast.LENGTH_LONG).show();
                                        return false;
                                    }
                                } else {
                                    Toast.makeText(getActivity(), R.string.invalid_something, Toast.LENGTH_LONG).show();
                                    return false;
                                }
                            }
                        }, getString(R.string.open_contacts), new DialogHelper.NeutralAction() {
                            @Override
                            public void perform() {
                                // Picks from phone entries rather than contacts, so the returned
                                // URI has the Phone.NUMBER column that the result branch reads.
                                // The same 8801 code brings the result back to this method.
                                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                                startActivityForResult(intent, 8801);
                            }
                        }, 1);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_contact);

            String partnerSid = null;
            Bundle args = getArguments();
            if (args != null) {
                partnerSid = args.getString("sid");
            }
            // the linked mobile can only be changed once the connection is established
            boolean canEdit = false;
            // Without a sid, or while the partner file reports "connecting" or "accepting",
            // canEdit stays false and the linked-mobile entry is disabled further down.
            if (partnerSid != null) {
                SharedPreferences prefsPartner = getActivity().getSharedPreferences(partnerSid, Context.MODE_PRIVATE);
                if (!prefsPartner.getBoolean("connecting", false) && !prefsPartner.getBoolean("accepting", false)) {
                    canEdit = true;
                }
            }

            // findPreference yields a plain PreferenceCategory. Only the PrefsCategory subclass
            // has setColor, so each category is colored only after an instanceof check.
            PreferenceCategory pref =  (PreferenceCategory)findPreference("pref_key_dummy");
            if (pref != null && pref instanceof PrefsCategory) {
                ((PrefsCategory)pref).setColor(Color.TRANSPARENT);
            }
            pref =  (PreferenceCategory)findPreference("pref_key_dummy2");
            if (pref != null && pref instanceof PrefsCategory) {
                ((PrefsCategory)pref).setColor(Color.TRANSPARENT);
            }
            pref =  (PreferenceCategory)findPreference("pref_key_name");
            if (pref != null && pref instanceof PrefsCategory) {
                ((PrefsCategory)pref).setColor(Color.HSVToColor(new float[]{120.0F, 0.85F, 0.5F}));
            }
            pref =  (PreferenceCategory)findPreference("pref_key_linked_mobil");
            if (pref != null) {
                if(pref instanceof PrefsCategory) {
                    ((PrefsCategory) pref).setColor(Color.HSVToColor(new float[]{200.0F, 0.85F, 0.5F}));
                }
                // In the simple view the whole category is emptied and then detached from the
                // screen, so neither the header nor its children are shown.
                if(simpleView) {
                    pref.removeAll();
                    PreferenceScreen prefScreen = getPreferenceScreen();
                    if(prefScreen != null) {
                        prefScreen.removePreference(pref);
                    }
                }
            }
            pref =  (PreferenceCategory)findPreference("pref_key_conn_status");
            if (pref != null && pref instanceof PrefsCategory) {
                ((PrefsCategory)pref).setColor(Item.colorForIndex(5, null));
            }
            pref =  (PreferenceCategory)findPreference("pref_key_cat_statistic");
            if (pref != null) {
                if(pref instanceof PrefsCategory) {
                    ((PrefsCategory) pref).setColor(Item.colorForIndex(2, null));
                }
                if(simpleView) {
                    pref.removeAll();
                    PreferenceScreen prefScreen = getPreferenceScreen();
                    if(prefScreen != null) {
                        prefScreen.removePreference(pref);
                    }
                }
            }
            pref =  (PreferenceCategory)findPreference("pref_key_cat_fingerprint");
            if (pref != null && pref instanceof PrefsCategory) {
                ((PrefsCategory)pref).setColor(Item.colorForIndex(7, null));
            }
            pref =  (PreferenceCategory)findPreference("pref_key_cat_reset");
            if (pref != null && pref instanceof PrefsCategory) {
                ((PrefsCategory)pref).setColor(Item.colorForIndex(3, null));
            }

            Preference prefClick = findPreference("pref_key_change_name");
            if (prefClick != null) {
                prefClick.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        PrefsContactActivity act = PrefsContactActivity.activeInstance;
                        if (act != null) {
                            act.showRenameDialog();
                        }
                        return true;
                    }
                });
            }

            // The sid is copied into a final local so the anonymous listener can capture it. The
            // handler re-reads "telno" on each click so it reflects links changed since onCreate.
            prefClick = findPreference("pref_key_change_linked_mobil");
            if (prefClick != null) {
                final String capturedSid = partnerSid;
                prefClick.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        boolean hasLinkedMobile = false;
                        if(capturedSid != null) {
                            SharedPreferences prefsPartner = getActivity().getSharedPreferences(capturedSid, Context.MODE_PRIVATE);
                            String telno = prefsPartner.getString("telno", "");
                            hasLinkedMobile = !telno.isEmpty();
                        }
                        if (hasLinkedMobile) {
                            DialogHelper.confirmResource(getActivity(), R.string.remove_linked_mobile, new DialogHelper.ConfirmAction() {
                                @Override
                                public void execute() {
                                    linkMobileNumber(null);
                                }
                            });
                        } else {
                            // Opens the number input dialog through the same path the contact
                            // picker result uses, with no prefilled number.
                            onActivityResult(8801, Activity.RESULT_CANCELED, null);
                        }
                        return true;
                    }
                });
            }

            // The outbox entry gets a summary saying SMS are not counted, matching the outbox
            // title that shows only the GCM count in the simple view.
            if(simpleView) {
                prefClick = findPreference("pref_key_outbox");
                if (prefClick != null) {
                    prefClick.setSummary(R.string.pref_statistics_summary_no_sms);
                }
            }

            if (!canEdit) {
                prefClick = findPreference("pref_key_change_linked_mobil");
                if (prefClick != null) {
                    prefClick.setEnabled(false);
                    prefClick.setSelectable(false);
                }
            }
            // Starts disabled and unselectable. updateFingerprint enables it (but not selection)
            // once a valid 16-byte key is found.
            prefClick = findPreference("pref_key_fingerprint");
            if (prefClick != null) {
                prefClick.setEnabled(false);
                prefClick.setSelectable(false);
            }
            prefClick = findPreference("pref_key_do_reset");
            if (prefClick != null) {
                prefClick.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        PrefsContactActivity act = PrefsContactActivity.activeInstance;
                        if (act != null) {
                            act.showResetDialog();
                        }
                        return true;
                    }
                });
            }

            // Name and linked mobile are filled here once. Later changes go through
            // updateNamePreference and linkMobileNumber, which refresh these entries themselves.
            if (partnerSid != null) {
                updateNamePreference(partnerSid);
                updateLinkedMobile(partnerSid);
            }
        }
        @Override
        public void onResume() {
            super.onResume();

            // Falls back to a "telno" argument when no "sid" is given. updateStatistics resolves
            // such a "+" number to its sid; updateFingerprint receives the key unchanged.
            String sid = null;
            Bundle args = getArguments();
            if (args != null) {
                sid = args.getString("sid");
                if (sid == null) {
                    sid = args.getString("telno");
                }
                if (sid != null) {
                    updateFingerprint(sid);
                    updateStatistics(sid);
                }
            }
        }
    }

    /**
     * Set from the intent's "sid" extra in onCreate and may stay null. The rename, reset and
     * refresh methods check it, and it also names the partner SharedPreferences file.
     */
    private String connectionId;

    /**
     * When the stored name equals the connection id, the dialog opens with no current name or hint
     * instead of showing the raw id.
     */
    public void showRenameDialog() {
        String key = this.connectionId;
        String curName = null;
        if (key != null) {
            curName = BrainUtils.getConnectionName(this, key);
            if (curName.equals(this.connectionId)) {
                curName = null;
            }
        }
        DialogHelper.showInputDialog(this, getString(R.string.enter_conn_name_title), getString(R.string.rename_conn_help),
                curName, curName, new DialogHelper.InputValidator() {
                    @Override
                    public boolean validate(String result) {
                        if (result != null && !result.isEmpty()) {
                            setConnectionName(result);

                            // The fragment is found by the same tag used in onCreate's replace
                            // transaction, so its name entry updates without recreating the
                            // screen.
                            Fragment fragment = getFragmentManager().findFragmentByTag("tagPrefsContactFragment");
                            if (fragment != null) {
                                ((ContactSettingsFragment) fragment).updateNamePreference(PrefsContactActivity.this.connectionId);
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }
                }, null, null, 0);
    }

    public void showResetDialog() {
        // Once the dialog is confirmed the activity always finishes, whether or not a reset
        // happened, since a reset connection no longer has settings to show.
        DialogHelper.confirm(this, getString(R.string.menu_reset_connection), new DialogHelper.ConfirmAction() {
            @Override
            public void execute() {
                if (PrefsContactActivity.this.connectionId != null) {
                    SharedPreferences prefs = getSharedPreferences(PrefsContactActivity.this.connectionId, MODE_PRIVATE);
                    boolean connecting = prefs.getBoolean("connecting", false);
                    boolean accepting = prefs.getBoolean("accepting", false);
                    // An established connection is flagged "deleted" and a ping is attempted. It
                    // is reset locally right away only if the ping cannot be sent. A connection
                    // still connecting or accepting is reset immediately.
                    if (!connecting && !accepting) {
                        prefs.edit().putBoolean("deleted", true).apply();
                        CommandSender sender = new CommandSender(PrefsContactActivity.this);
                        if (!sender.sendPing(PrefsContactActivity.this.connectionId)) {
                            MainActivity.resetContact(PrefsContactActivity.this.connectionId, PrefsContactActivity.this);
                        }
                    } else {
                        MainActivity.resetContact(PrefsContactActivity.this.connectionId, PrefsContactActivity.this);
                    }
                }
                finish();
            }
        });
    }

    /**
     * A null connection or an empty name is ignored. Otherwise the name is stored in the partner
     * file and the toolbar title is reformatted with it.
     */
    public void setConnectionName(String newName) {
        if(this.connectionId == null || newName == null || newName.isEmpty()) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences(this.connectionId, MODE_PRIVATE);
        prefs.edit().putString("connection_name", newName).apply();

        TextView titleView = (TextView)findViewById(R.id.toolbar_title);
        if(titleView != null) {
            titleView.setText(String.format(getString(R.string.contact_settings), newName));
        }
    }

    /**
     * Only reacts while the activity is active and only for this activity's own connection, so
     * fingerprint updates for other connections are ignored.
     */
    public void refreshFingerprint(final String sid) {
        if(PrefsContactActivity.activeInstance == null) {
            return;
        }
        if (sid == null || !sid.equals(this.connectionId)) {
            return;
        }
        Fragment fragment = getFragmentManager().findFragmentByTag("tagPrefsContactFragment");
        if (fragment != null) {
           ((ContactSettingsFragment) fragment).updateFingerprint(this.connectionId);
        }
    }

    /**
     * Called from onResume so the icon is recomputed each time the activity returns to the
     * foreground.
     */
    public void updateToolbarIcon() {
        ImageView iv = (ImageView) findViewById(R.id.toolbar_icon);
        if(iv != null) {
            iv.setImageResource(BrainUtils.getToolbarIcon(this));
            iv.invalidate();
        }
    }

    /**
     * Uses the same guards as refreshFingerprint: nothing happens while paused or for another
     * connection's sid.
     */
    public void refreshStatistics(final String sid) {
        if(PrefsContactActivity.activeInstance == null) {
            return;
        }
        if (sid == null || !sid.equals(this.connectionId)) {
            return;
        }
        Fragment fragment = getFragmentManager().findFragmentByTag("tagPrefsContactFragment");
        if (fragment != null) {
            ((ContactSettingsFragment) fragment).updateStatistics(sid);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and setContentView, or the views would be
        // inflated with the default theme.
        setTheme(BrainUtils.isDarkTheme(this)? R.style.dark_AppTheme : R.style.AppTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prefs);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        Intent intent = getIntent();
        if (intent != null) {
            Bundle args = intent.getExtras();
            if (args != null) {
                this.connectionId = args.getString("sid", null);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");

            TextView titleView = (TextView) findViewById(R.id.toolbar_title);
            if (titleView != null) {
                // The toolbar title is drawn by a custom TextView; the action bar's own title is
                // emptied just above so the two do not both show text.
                String title = BrainUtils.getConnectionName(this, this.connectionId);
                titleView.setText(String.format(getString(R.string.contact_settings), title));
            }

            ImageView iv = (ImageView) findViewById(R.id.toolbar_icon);
            if(iv != null) {
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PrefsContactActivity.this.onBackPressed();
                    }
                });
            }

            iv = (ImageView) findViewById(R.id.toolbar_back);
            if(iv != null) {
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PrefsContactActivity.this.onBackPressed();
                    }
                });
            }
        }

        // Passes the possibly null connection id as the fragment's "sid" argument. A null sid
        // makes the fragment skip its name and linked-mobile setup and disable editing.
        Bundle args = new Bundle();
        args.putString("sid", this.connectionId);

        Fragment fragment = new ContactSettingsFragment();
        fragment.setArguments(args);

        // replace, rather than add, keeps a single fragment under the tag that every
        // findFragmentByTag call here relies on.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, "tagPrefsContactFragment")
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow behaves like the toolbar icons and back button: it leaves through
        // onBackPressed.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so refresh calls arriving after this point do nothing.
        PrefsContactActivity.activeInstance = null;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // setStatusBarColor takes effect only when the window draws system bar backgrounds and
            // the status bar is not translucent, so both flags are set first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.setStatusBarColor(BrainUtils.getThemeColor(this, R.attr.clrStatusbarBkgnd));
        }

        updateToolbarIcon();
        // Set last, after the toolbar is updated, so the instance is published only once it is
        // ready for dialogs and refresh calls.
        PrefsContactActivity.activeInstance = this;
    }
}
