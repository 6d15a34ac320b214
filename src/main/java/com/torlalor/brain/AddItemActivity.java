/*
 * Runs the screen for adding a new entry to one shopping list, or for editing or deleting an
 * existing entry when the intent asks for edit mode and the entry at the given position exists.
 * onCreate loads the list from ListOfLists using the list id and admin name, then fills the fields
 * and the category button from the edited entry. The category dialog may also show a SortListView
 * in which the user picks where the entry goes, and this choice is kept in colorIndex and
 * selectedWeight. On add, save or delete the list is changed in memory, saved, and the change is
 * sent through CommandSender either to the list's admin or to each part device. itemLists is
 * fetched again in onResume and dropped in onPause, so every handler checks it for null first.
 */
package com.torlalor.brain;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Vector;

/**
 * Listens for touches on the unit field so that a tap on its right edge, where the compound
 * padding sits, opens the unit popup instead of moving the cursor.
 */
public class AddItemActivity extends AppCompatActivity implements View.OnTouchListener {
    /**
     * Each row holds a view id from the units popup layout, then the singular label (column 1) and
     * the plural label (column 2), as getUnitLabel reads them. updateUnitFromAmount uses the same
     * two columns to swap a typed unit between its two forms.
     */
    private int unitTable[][] = {

        { R.id.unit_x,         R.string.u_x,        R.string.u2_x        },
        { R.id.unit_piece,     R.string.u_piece,    R.string.u2_piece    },

        { R.id.unit_g,         R.string.u_g,        R.string.u2_g        },
        { R.id.unit_kg,        R.string.u_kg,       R.string.u2_kg       },
        { R.id.unit_ml,        R.string.u_ml,       R.string.u2_ml       },
        { R.id.unit_l,         R.string.u_l,        R.string.u2_l        },
        { R.id.unit_pound,     R.string.u_pound,    R.string.u2_pound    },
        { R.id.unit_liter,     R.string.u_liter,    R.string.u2_liter    },
        { R.id.unit_cup,       R.string.u_cup,      R.string.u2_cup      },
        { R.id.unit_glass,     R.string.u_glass,    R.string.u2_glass    },

        { R.id.unit_tin,       R.string.u_tin,      R.string.u2_tin      },
        { R.id.unit_tube,      R.string.u_tube,     R.string.u2_tube     },
        { R.id.unit_bottle,    R.string.u_bottle,   R.string.u2_bottle   },
        { R.id.unit_crate,     R.string.u_crate,    R.string.u2_crate    },
        { R.id.unit_pack,      R.string.u_pack,     R.string.u2_pack     },
        { R.id.unit_sm_parcel, R.string.u_sm_parcel,R.string.u2_sm_parcel},
        { R.id.unit_parcel,    R.string.u_parcel,   R.string.u2_parcel   },
        { R.id.unit_paring,    R.string.u_paring,   R.string.u2_paring   },
        { R.id.unit_bunch,     R.string.u_bunch,    R.string.u2_bunch    },
        { R.id.unit_net,       R.string.u_net,      R.string.u2_net      },
        { R.id.unit_pouch,     R.string.u_pouch,    R.string.u2_pouch    },
        { R.id.unit_plate,     R.string.u_plate,    R.string.u2_plate    },
        { R.id.unit_pallet,    R.string.u_pallet,   R.string.u2_pallet   },
        { R.id.unit_sixpack,   R.string.u_sixpack,  R.string.u2_sixpack  },

        { R.id.unit_6,         R.string.u_6,        R.string.u2_6        },
        { R.id.unit_10,        R.string.u_10,       R.string.u2_10       },
        { R.id.unit_mm,        R.string.u_mm,       R.string.u2_mm       },
        { R.id.unit_cm,        R.string.u_cm,       R.string.u2_cm       },
        { R.id.unit_m,         R.string.u_m,        R.string.u2_m        },
        { R.id.unit_lfm,       R.string.u_lfm,      R.string.u2_lfm      },

        { R.id.unit_bucket,    R.string.u_bucket,   R.string.u2_bucket   },
        { R.id.unit_pot,       R.string.u_pot,      R.string.u2_pot      },
        { R.id.unit_roll,      R.string.u_roll,     R.string.u2_roll     },
        { R.id.unit_bag,       R.string.u_bag,      R.string.u2_bag      },
        { R.id.unit_box,       R.string.u_box,      R.string.u2_box      },
        { R.id.unit_sack,      R.string.u_sack,     R.string.u2_sack     },
        { R.id.unit_barrel,    R.string.u_barrel,   R.string.u2_barrel   },
        { R.id.unit_canister,  R.string.u_canister, R.string.u2_canister }
    };

    /**
     * Obtained from ListOfLists.getInstance in onCreate and onResume and set to null in onPause,
     * so any method can run while it is null and must check it.
     */
    private ListOfLists itemLists;

    /**
     * filterText fills the name field for a new entry, and when it is non-null onAdd closes the
     * screen after one add. selectedWeight is the sort key picked in the sort dialog, or the
     * edited entry's weight; onAdd clears it after each add.
     */
    private String filterText, selectedWeight;
    /**
     * Passed to every add and delete command and saved in onPause when it is non-null.
     */
    private CommObj.MultiCmd multiCmd = null;
    /**
     * Together with adminName, this is the key that every findByIdAdmin call uses to find the list
     * again.
     */
    private int listId = -1;
    private String adminName = "";
    /**
     * Selects which half of the list, checked or unchecked entries, position indexes into and new
     * entries go to.
     */
    private boolean checked = false;
    /**
     * Category index of the entry, with -1 meaning no category. The color buttons turn it into a
     * button position through the list's sorting order.
     */
    private int colorIndex = -1;
    /**
     * After onCreate this is true only if the entry to edit was found, and editItem is non-null
     * whenever it is true.
     */
    private boolean editMode = false;
    private int position = -1;
    private Item editItem;


    /**
     * Points at the instance that is in the foreground: it is set at the end of onResume and
     * cleared at the start of onPause.
     */
    public static AddItemActivity current = null;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // The theme must be set before super.onCreate and setContentView, or the views are
        // inflated with the default theme.
        setTheme( BrainUtils.isDarkTheme( this ) ? R.style.dark_AppTheme : R.style.AppTheme );

        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_add_item );

        // Use our layout-specific toolbar to replace the default action bar
        Toolbar toolbar = findViewById( R.id.app_toolbar );
        if( toolbar != null )
            setSupportActionBar( toolbar );

        ListOfItems items = null;
        String [] categories = null;
        int [] colors = null;
        int [] sorting = null;

        Intent intent = getIntent();
        // Everything from the intent stays at its default when there is no intent, and the screen
        // then acts as an add screen with no list.
        if( intent != null )
        {
            listId = intent.getIntExtra( "id", -1 );
            adminName = intent.getStringExtra( "admin" );
            checked = intent.getBooleanExtra( "checked", false );
            colorIndex = intent.getIntExtra( "color", -1 );
            filterText = intent.getStringExtra( "filter" );
            editMode = intent.getBooleanExtra( "edit", false );
            position = intent.getIntExtra( "pos", -1 );

            if( itemLists == null )
                itemLists = ListOfLists.getInstance( this );

            if( itemLists != null )
            {
                items = itemLists.findByIdAdmin( listId, adminName );
                if( items != null )
                {
                    categories = items.getColumnLabels();
                    sorting = items.getSortingOrder();
                    colors = items.getColorMapping();
                }
            }

            // Edit mode is reset and turned back on only if the list exists and holds an entry at
            // position on the checked side; otherwise the screen falls back to adding a new entry.
            if( editMode )
            {
                editMode = false;
                if( items != null && (editItem = items.getItem( checked, position )) != null )
                    editMode = true;
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null )
        {
            // The system title is blanked because the toolbar layout shows its own title TextView,
            // whose text depends on edit mode.
            actionBar.setTitle( "" );

            // Hook up the toolbar icon and title
            final TextView tv = (TextView) findViewById( R.id.toolbar_title );
            if( tv != null )
            {
                tv.setText(
                        getString( editMode ? R.string.edit_item : R.string.menu_new_item ) );
            }

            ImageView iv = (ImageView) findViewById( R.id.toolbar_icon );
            if( iv != null )
            {
                iv.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick( View v ) { onBackPressed(); }
                    });
            }

            iv = (ImageView) findViewById( R.id.toolbar_back );
            if( iv != null )
            {
                iv.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick( View v ) { onBackPressed(); }
                    });
            }
        }

        // cp_btn0 stands for "no category", cp_btn1 to cp_btn(COLOR_COUNT) for categories in the
        // list's sort order, and cp_btn14 is shown when the category sorts at COLOR_COUNT or
        // later.
        int index = -1;
        int buttons[] = { R.id.cp_btn0, R.id.cp_btn1, R.id.cp_btn2, R.id.cp_btn3, R.id.cp_btn4,
                          R.id.cp_btn5, R.id.cp_btn6, R.id.cp_btn7, R.id.cp_btn8, R.id.cp_btn9,
                          R.id.cp_btn10, R.id.cp_btn11, R.id.cp_btn12, R.id.cp_btn13, R.id.cp_btn14 };

        // In edit mode the entry's own category and weight override the intent, so the dialog
        // later starts from the entry's current place.
        if( editMode )
        {
            colorIndex = editItem.getColor();
            selectedWeight = editItem.getWeight();
        }
        index = Item.indexInSortOrder( colorIndex, sorting );
        for( int i = 0; i < buttons.length; i++ )
        {
            Button btn = findViewById( buttons[i] );
            if( btn != null )
            {
                if( categories != null )
                {
                    // Button i shows the label of the category sorted at position i-1. The +1
                    // skips label 0, and labels past the end of the array are left as laid out.
                    int icat = Item.sortOrderAt(i-1,sorting) + 1;
                    if( icat < categories.length )
                        btn.setText( categories[ icat ] );
                }

                // Only category buttons get a fill color; cp_btn0 and any button above COLOR_COUNT
                // keep their layout background.
                if( i > 0 && i <= Item.COLOR_COUNT )
                    btn.setBackgroundColor( Item.colorForIndex( Item.sortOrderAt(i-1,sorting), colors ) );

                // Example: if colorIndex sorts to position 2, only cp_btn3 is made visible. A
                // colorIndex of -1 gives a negative position, so cp_btn0 is shown. Buttons that
                // are not chosen keep the visibility set in the layout.
                boolean bVisible = (index >= 0) ? ((index < Item.COLOR_COUNT) ? (i == (index + 1)) : (i == 14)) : (i == 0);
                if( bVisible )
                    btn.setVisibility( View.VISIBLE );

                btn.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick( View view ) {
                            showColorPicker( view );
                        }
                    });
            }
        }

        // The sort icon opens the same category dialog as the buttons, whose view argument it
        // ignores.
        ImageView im = findViewById( R.id.iv_sort );
        if( im != null )
        {
            im.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick( View view ) {
                            showColorPicker( view );
                        }
                    });
        }

        EditText et = (EditText) findViewById( R.id.editAmount );
        if( et != null )
        {
            if( editMode )
            {
                String s = editItem.getAmount();
                if( s != null )
                {
                    // The old amount is shown as both hint and text, fully selected, so that
                    // typing replaces it but clearing the field still shows the old value.
                    et.setHint( s );
                    et.setText( s );
                    et.setSelection( 0, s.length() );
                }

                et.requestFocus();
            }

            et.addTextChangedListener(
                new TextWatcher() {
                    // Any non-empty amount other than exactly "1" counts as plural. For example,
                    // "2", "0" and "1.0" are plural, while "" and "1" are singular.
                    public void afterTextChanged( Editable s ) {
                        String str = s.toString();
                        boolean plural = (str != null && !str.isEmpty() &&
                                          !str.equals( "1" ));
                        updateUnitFromAmount( plural );
                    }

                    public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
                    public void onTextChanged( CharSequence s, int start, int before, int count ) {}
                });
        }

        et = (EditText) findViewById( R.id.editUnit );
        if( et != null )
        {
            if( editMode )
            {
                String s = editItem.getUnit();
                if( s != null )
                    et.setText( s );
            }
            // Touches are routed to onTouch, which opens the popup only for the right-hand edge.
            et.setOnTouchListener( this );
        }

        et = (EditText) findViewById( R.id.editWhat );
        if( et != null )
        {
            if( editMode )
            {
                et.setText( editItem.getLocation() );
            }
            else
            {
                // A new entry starts with the list's filter text and the cursor at its end, so the
                // user can keep typing.
                if( filterText != null && !filterText.isEmpty() )
                {
                    et.setText( filterText );
                    et.setSelection( filterText.length() );
                }

                et.requestFocus();
            }
        }

        Button btn = findViewById( R.id.btnAdd );
        if( btn != null )
        {
            if( editMode )
                btn.setText( getString( R.string.apply_changes ) );
        }

        btn = findViewById( R.id.btnApplyAndMove );
        if( btn != null )
        {
            // Apply-and-move is offered only when an entry from the checked side is being edited;
            // otherwise it is hidden and takes no space.
            if( !(editMode && checked) )
            {
                btn.setEnabled( false );
                btn.setClickable( false );
                btn.setVisibility( View.GONE );
            }
        }

        // The keyboard is forced open so that the user can type at once.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // The delete action exists only in edit mode; in add mode the menu is empty but is still
        // shown.
        if( editMode )
            getMenuInflater().inflate( R.menu.edit, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();

        if( id == android.R.id.home )
        {
            onBackPressed();
            return true;
        }
        else if( editMode && id == R.id.action_del_item )
        {
            if( itemLists != null )
            {
                ListOfItems items = itemLists.findByIdAdmin( listId, adminName );
                if( items != null )
                {
                    Item delItem = items.removeItem( checked, position );
                    if( delItem != null )
                    {
                        ListOfLists.save( this, itemLists, true );

                        String admin = items.getAdmin();

                        CommandSender cs = new CommandSender( this );
                        // A list with an admin sends one delete to the admin only. Otherwise each
                        // part device gets one, with the owner id replaced by -1 for devices that
                        // do not own the entry.
                        if( admin != null && !admin.isEmpty() )
                        {
                            cs.sendDelItem( multiCmd, admin, items.getId(), false,
                                    delItem.getId(), delItem.getOwnerId(), checked );
                        }
                        else if( items.getPartCount() > 0 )
                        {
                            for( int i = 0; i < items.getPartCount(); i++ )
                            {
                                String dev = items.getPart( i );

                                int sid = delItem.getOwnerId();
                                if( !delItem.isOwnedBy( dev ) )
                                    sid = -1;
                                cs.sendDelItem( multiCmd, dev, items.getId(), true,
                                        delItem.getId(), sid, checked );
                            }
                        }
                    }
                }
            }
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onPause()
    {
        // current is cleared first so that nothing reaches this instance while it pauses. Pending
        // commands and the lists are then saved, and itemLists is dropped so that onResume loads a
        // fresh copy.
        current = null;
        if( multiCmd != null )
            multiCmd.save( this );
        ListOfLists.save( this, itemLists, false );
        super.onPause();
        itemLists = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Status bar coloring needs API 21 or later, and the flag changes must come before
        // setStatusBarColor for the color to show.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            Window w = getWindow();
            w.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
            w.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
            w.setStatusBarColor( BrainUtils.getThemeColor( this, R.attr.clrStatusbarBkgnd ) );
        }

        updateToolbarIcon();

        // Restores the lists that onPause dropped, before current is set.
        if( itemLists == null )
            itemLists = ListOfLists.getInstance( this );
        current = this;
    }

    public void updateToolbarIcon()
    {
        // Refreshes the toolbar icon from BrainUtils on each resume.
        final ImageView iv = (ImageView) findViewById( R.id.toolbar_icon );
        if( iv != null )
        {
            iv.setImageResource( BrainUtils.getToolbarIcon( this ) );
            iv.invalidate();
        }
    }

    @Override
    public boolean onTouch ( View v, MotionEvent event )
    {
        EditText et = (EditText) v;

        // Touches at or past the start of the right compound padding count as the drop-down area.
        // For example, with a width of 300 and a right compound padding of 60, any x of 240 or
        // more qualifies.
        int right = et.getWidth() - et.getCompoundPaddingRight();
        if( event.getX() >= right )
        {
            // Down and move events in that area are also consumed, so the field does not take
            // focus or move its cursor, but only the final lift opens the popup.
            if( event.getAction() == MotionEvent.ACTION_UP )
                showUnitPopup();
            return true;
        }

        return false;
    }

    /**
     * Replaces the unit text only when it exactly matches the other number form of a known unit;
     * the first match wins and custom units stay as they are. For example, with plural true and
     * the text equal to the singular label in column 1, the text becomes the column 2 label.
     */
    private void updateUnitFromAmount( boolean plural )
    {
        EditText et = (EditText) findViewById( R.id.editUnit );
        if( et != null )
        {
            String u = et.getText().toString();
            if( u != null && u.length() > 0 )
            {
                for( int i = 0; i < unitTable.length; i++ )
                {
                    String uli = getString( unitTable[i][plural ? 1 : 2] );
                    if( u.equals( uli ) )
                    {
                        et.setText( unitTable[i][!plural ? 1 : 2] );
                        break;
                    }
                }
            }
        }
    }

    /**
     * Looks up the popup view id in column 0 and returns the singular or plural label. An id that
     * is not in the table gives an empty string.
     */
    private String getUnitLabel( int id, boolean plural )
    {
        for( int i = 0; i < unitTable.length; i++ )
        {
            if( unitTable[i][0] == id )
                return getString( unitTable[i][plural ? 2 : 1] );
        }
        return "";
    }

    private void showUnitPopup()
    {
        // The amount is read once when the popup opens, so its plural choice does not follow later
        // typing. empty and wempty decide which field gets focus after a unit is picked.
        boolean plural = false, empty = false, wempty = false;
        EditText ea = (EditText) findViewById( R.id.editAmount );
        if( ea != null )
        {
            String s = ea.getText().toString();
            if( s != null )
            {
                empty = s.isEmpty();
                if( !empty && !s.equals( "1" ) )
                    plural = true;
            }
            else
                empty = true;
        }

        EditText ewhat = (EditText) findViewById( R.id.editWhat );
        if( ewhat != null )
        {
            String s = ewhat.getText().toString();
            wempty = (s != null ? s.isEmpty() : true);
        }

        EditText eu = (EditText) findViewById( R.id.editUnit );

        LayoutInflater inflater = LayoutInflater.from( this );
        View ll = inflater.inflate( R.layout.units, null, false );

        // The popup is focusable and touchable with a background and outside touches enabled, so a
        // tap outside it dismisses it. The keyboard is kept hidden while it is open.
        final PopupWindow pw = new PopupWindow( ll,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        pw.setFocusable( true );
        pw.setTouchable( true );
        pw.setBackgroundDrawable( new BitmapDrawable( null, "" ) );
        pw.setOutsideTouchable( true );
        pw.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

        // Every unit view that is present in the inflated layout gets a handler; table rows
        // without a view are skipped.
        for( int i = 0; i < unitTable.length; i++ )
        {
            View v = ll.findViewById( unitTable[i][0] );
            if( v != null )
            {
                // The values are copied into finals for the anonymous listener, so every handler
                // sees them as they were when the popup opened.
                final EditText eut = eu;
                final boolean pl = plural;
                final boolean em = empty;
                final boolean wem = wempty;
                v.setOnClickListener ( new View.OnClickListener() {
                        public void onClick (View v) {
                            eut.setText( getUnitLabel( v.getId(), pl ) );
                            // After a unit is picked, focus goes to the amount field if it was
                            // empty, or else to the name field if that was empty; otherwise focus
                            // stays where it was.
                            if( em ) ea.requestFocus();
                            else if( wem ) ewhat.requestFocus();
                            pw.dismiss();
                        }});
            }
        }

        // Anchored below the unit field and shifted right by the field's width.
        pw.showAsDropDown( eu, eu.getWidth(), 0 );
    }

    /**
     * Shows the category dialog. When the list's sort mode is non-zero, the extended layout also
     * contains a SortListView that previews where the entry will go, and the choice is taken only
     * when Done is pressed. Without it, tapping a category applies it and closes the dialog.
     */
    private void showColorPicker( View view )
    {
        if( itemLists == null )
            return;

        ListOfItems items = itemLists.findByIdAdmin( listId, adminName );
        if( items == null )
            return;

        final boolean sorted = (items != null ?
                (items.getSortMode() != 0) : false);
        int [] colors = items.getColorMapping();

        AlertDialog.Builder b = new AlertDialog.Builder( this );
        LayoutInflater inflater = getLayoutInflater();
        int buttons[] = { R.id.cp_btn0, R.id.cp_btn1, R.id.cp_btn2, R.id.cp_btn3, R.id.cp_btn4,
                          R.id.cp_btn5, R.id.cp_btn6, R.id.cp_btn7, R.id.cp_btn8, R.id.cp_btn9,
                          R.id.cp_btn10, R.id.cp_btn11,R.id.cp_btn12,R.id.cp_btn13,R.id.cp_btn14 };

        // lv_sort stays null with the plain layout, and that null value is what later handlers use
        // to tell the two modes apart.
        int layout = (sorted) ? R.layout.color_picker_dlg_ex : R.layout.color_picker_dlg;
        final View v = inflater.inflate( layout, null );

        final SortListView lv_sort;
        if( (lv_sort = (SortListView) v.findViewById( R.id.lv_sort ))!= null )
        {
            ImageView imgTop = (ImageView) v.findViewById( R.id.lv_img_top );
            ImageView imgBot = (ImageView) v.findViewById( R.id.lv_img_bottom );
            lv_sort.attachAdapter(
                    new SortAdapter( this, lv_sort, imgTop, imgBot, false, colors ),
                    v.findViewById( R.id.btn_done ) );
        }

        final ScrollView scroll = (ScrollView) v.findViewById( R.id.cp_scrollview );
        String c[] = items.getColumnLabels();
        for( int i = 0; i < buttons.length; i++ )
        {
            Button btn = v.findViewById( buttons[i] );
            if( btn != null )
            {
                // idx is the category at position i-1 plus one, so it indexes the column labels
                // and idx-1 is the color index for the fill.
                int idx = Item.sortOrderAt( i-1, items.getSortingOrder() ) + 1;
                if( i >= 1 && i <= Item.COLOR_COUNT )
                    btn.setBackgroundColor( Item.colorForIndex( idx-1, colors ) );
                btn.setText( c[ idx ] );
            }
        }

        b.setView( v );

        // The content is measured before the dialog is shown, so that its width can be fixed for
        // the plain layout below.
        v.measure( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int extra_width = v.getMeasuredWidth();
        float extra_space_off = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());

        final AlertDialog d = b.create();
        d.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        d.show();

        // Only the plain dialog is resized, to the measured content width plus 35dp and one extra
        // pixel; the sort dialog keeps its default width.
        if( lv_sort == null )
            d.getWindow().setLayout( extra_width + ((int) extra_space_off) + 1,
                                     ViewGroup.LayoutParams.WRAP_CONTENT );

        scroll.post( new Runnable() {       // Done with delay to allow init. of scroll view
            public void run() { highlightColor( scroll, colorIndex, selectedWeight, lv_sort ); }
        });

        for( int i = 0; i < buttons.length; i++ )
        {
            Button btn = v.findViewById( buttons[i] );
            if( btn != null )
                btn.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick( View view ) {
                                // selectColorButton highlights the frame and updates the sort
                                // preview. In plain mode the category is taken at once and the
                                // dialog closes, while in sort mode the dialog stays open until
                                // Done.
                                int idx = selectColorButton( scroll, view.getId(), lv_sort );
                                if( lv_sort == null )
                                {
                                    colorIndex = idx;
                                    updateColorButtons();
                                    d.cancel();
                                }
                            }
                        });
        }

        View btn = v.findViewById( R.id.btn_done );
        if( btn != null )
        {
            btn.setOnClickListener( new View.OnClickListener() {
                    public void onClick( View view ) {
                        // Done takes both the category and the weight from the position picked in
                        // the sort list. A null result leaves the earlier choice as it was.
                        if( lv_sort != null )
                        {
                            Item.ColorAndWeight cw = lv_sort.getColorAndWeight();
                            if( cw != null )
                            {
                                colorIndex = cw.m_color;
                                selectedWeight = cw.m_weight;
                                updateColorButtons();
                            }
                        }
                        d.cancel();
                    }});
        }
    }

    /**
     * Maps a tapped button id to its position, highlights that frame and clears all others, and
     * converts the position into a color index through the sorting order. It returns -1 without
     * placing anything when the id is not one of the fifteen buttons.
     */
    private int selectColorButton( ScrollView scrollView,
                                   int id, SortListView lv_sort )
    {
        int index = -1;
        int buttons[] = { R.id.cp_btn0, R.id.cp_btn1, R.id.cp_btn2, R.id.cp_btn3, R.id.cp_btn4,
                          R.id.cp_btn5, R.id.cp_btn6, R.id.cp_btn7, R.id.cp_btn8, R.id.cp_btn9,
                          R.id.cp_btn10, R.id.cp_btn11, R.id.cp_btn12, R.id.cp_btn13, R.id.cp_btn14 };

        for( int i = 0; i < buttons.length; i++ )
        {
            if( buttons[i] == id )
            {
                index = i;
                break;
            }
        }

        int frames[] = { R.id.cp_frm0, R.id.cp_frm1, R.id.cp_frm2, R.id.cp_frm3, R.id.cp_frm4,
                         R.id.cp_frm5, R.id.cp_frm6, R.id.cp_frm7, R.id.cp_frm8, R.id.cp_frm9,
                         R.id.cp_frm10, R.id.cp_frm11, R.id.cp_frm12, R.id.cp_frm13, R.id.cp_frm14 };
        for( int i = 0; i < frames.length; i++ )
        {
            View v = scrollView.findViewById( frames[i] );
            if( v != null )
                v.setBackgroundColor( i == index ?
                        BrainUtils.getThemeColor( this, R.attr.clrNoCatText ) : Color.TRANSPARENT );
        }

        if( index < 0 )
            return -1;

        ListOfItems items;
        int [] sorting = null;
        if( itemLists != null && ((items = itemLists.findByIdAdmin( listId, adminName )) != null) )
            sorting = items.getSortingOrder();
        // Position 0, cp_btn0, becomes sortOrderAt(-1, ...), the lookup used for "no category".
        int sorted_index = Item.sortOrderAt( index-1, sorting );

        // The current weight is kept only when the tapped category is the one already chosen;
        // otherwise placeItem puts the entry at the end of the new category.
        placeItem( sorted_index,
                (sorted_index == colorIndex ? selectedWeight : null), lv_sort );

        return sorted_index;
    }

    /**
     * Runs after the dialog is laid out. It places the preview entry, highlights the frame of the
     * current category, and scrolls so that this frame sits near the middle when the content is
     * taller than the scroll view.
     */
    private void highlightColor( ScrollView scrollView,
                                 int index, String capturedSelectedWeight, SortListView lv_sort )
    {
        placeItem( index, capturedSelectedWeight, lv_sort );

        // Shifting by one turns -1 ("no category") into 0, so the valid range is 0 to 14; anything
        // outside it leaves no highlight.
        index += 1;
        if( index < 0 )
            return;
        if( index >= 15 )
            return;

        int [] sorting = null;
        ListOfItems items;
        if( itemLists != null && ((items = itemLists.findByIdAdmin( listId, adminName )) != null) )
            sorting = items.getSortingOrder();
        // Converts the category back into its button position, the reverse of sortOrderAt.
        int id = Item.indexInSortOrder( index-1, sorting ) + 1;

        int frames[] = { R.id.cp_frm0, R.id.cp_frm1, R.id.cp_frm2, R.id.cp_frm3, R.id.cp_frm4,
                         R.id.cp_frm5, R.id.cp_frm6, R.id.cp_frm7, R.id.cp_frm8, R.id.cp_frm9,
                         R.id.cp_frm10, R.id.cp_frm11, R.id.cp_frm12, R.id.cp_frm13, R.id.cp_frm14 };
        View v = scrollView.findViewById( frames[id] );
        if( v != null )
            v.setBackgroundColor( BrainUtils.getThemeColor( this, R.attr.clrNoCatText ) );

        View view = scrollView.findViewById( R.id.cp_scrollview_child );
        int h = scrollView.getHeight();
        int ch = view.getHeight();
        // This assumes 15 rows of equal height. For example, with h = 400, ch = 1500 and id = 7,
        // btn_h is 100 and the scroll is 700 + 50 - 200 = 550.
        if( ch > h )
        {
            final int btn_h = ch / 15;
            scrollView.scrollBy( 0, id * btn_h + (btn_h/2) - h/2 );
        }
    }

    /**
     * Builds a preview entry, either a copy of the edited entry or a new one with a placeholder
     * name, and shows it in the sort list among the entries of category index. It does nothing
     * without a sort list.
     */
    private void placeItem( int index, String forceWeight, SortListView lv_sort )
    {
        if( lv_sort == null || itemLists == null )
            return;

        ListOfItems items = itemLists.findByIdAdmin( listId, adminName );
        if( items == null )
            return;

        Item item;
        if( editItem != null )
            item = editItem.copy();
        else
        {
            item = new Item();
            item.wh = getString( R.string.sort_new_entry );
        }

        if( item != null )
        {
            EditText ewhat = (EditText) findViewById( R.id.editWhat );
            if( ewhat != null )
            {
                String s = ewhat.getText().toString();
                // A non-empty name field replaces the copied or placeholder name in the preview.
                if( s.length() > 0 )
                    item.wh = s;
            }
            if( forceWeight != null )
                item.setWeight( forceWeight );
            item.setColor( index );

            Vector<Item> vec = items.getItemsByColor( index );
            // The edited entry is taken out so that only its preview copy is listed.
            if( editItem != null )
                vec.remove( editItem );
            // Without a forced weight, the preview gets a key between the last entry's weight and
            // the empty end marker, which puts it after every entry of that category. An empty
            // category gives midSortKey("", "").
            if( forceWeight == null )
            {
                String w0 = (vec.size() > 0) ? vec.lastElement().getWeight() : "";
                item.setWeight( Item.midSortKey( w0, "" ) );
            }

            // After sorting, the index of the preview tells the sort list which row to select.
            vec.add( item );
            Collections.sort( vec, new ListOfItems.ItemComparator( false, null ) );

            lv_sort.setItems( vec, vec.indexOf( item ), index );
        }
    }

    /**
     * Shows only the button for the current category and makes the others INVISIBLE, so they keep
     * their space. It uses the same position rule as onCreate.
     */
    private void updateColorButtons()
    {
        int index = -1;
        int buttons[] = { R.id.cp_btn0, R.id.cp_btn1, R.id.cp_btn2, R.id.cp_btn3, R.id.cp_btn4,
                          R.id.cp_btn5, R.id.cp_btn6, R.id.cp_btn7, R.id.cp_btn8, R.id.cp_btn9,
                          R.id.cp_btn10, R.id.cp_btn11, R.id.cp_btn12, R.id.cp_btn13, R.id.cp_btn14 };

        ListOfItems items;
        int [] sorting = null;
        if( itemLists != null && ((items = itemLists.findByIdAdmin( listId, adminName )) != null) )
            sorting = items.getSortingOrder();
        index = Item.indexInSortOrder( colorIndex, sorting );
        for( int i = 0; i < buttons.length; i++ )
        {
            View btn = findViewById( buttons[i] );
            if( btn != null )
            {
                boolean bVisible = (index >= 0) ? ((index < Item.COLOR_COUNT) ?
                        (i == (index + 1)) : (i == 14)) : (i == 0);
                btn.setVisibility( bVisible ? View.VISIBLE : View.INVISIBLE );
            }
        }
    }

    /**
     * In edit mode the button saves the edited entry instead. An empty name returns at once,
     * before the filter check, so the screen stays open.
     */
    public void onAdd( View view )
    {
        if( editMode )
        {
            saveEdit( view, false );
            return;
        }

        if( itemLists == null )
            return;

        EditText ea = findViewById( R.id.editAmount );
        EditText eu = findViewById( R.id.editUnit );
        EditText et = findViewById( R.id.editWhat );
        if( ea != null && eu != null && et != null )
        {
            String location = et.getText().toString();
            if( location.length() <= 0 )
                return;

            String amount = ea.getText().toString();
            String unit = eu.getText().toString();
            if( amount != null && amount.length() == 0 )
                amount = null;
            if( unit != null && unit.length() == 0 )
                unit = null;

            // The fields are cleared before the entry is stored, ready for the next entry; the
            // values have already been read into local strings.
            ea.setText( null );
            eu.setText( null );
            et.setText( null );
            et.requestFocus();

            ListOfItems items = itemLists.findByIdAdmin( listId, adminName );
            if( items != null )
            {
                String weight = null;
                // Weights are computed only in sort mode; otherwise the entry is added with a null
                // weight.
                if( items.getSortMode() != 0 )
                {
                    weight = selectedWeight;
                    // If the user picked a place, the new key falls between the picked entry and
                    // the one after it, or "" when it is last, so the new entry lands just below
                    // the picked one. If no entry has that weight, the picked weight itself is
                    // used.
                    if( weight != null )
                    {
                        Vector<Item> vec = items.getItemsByColor( colorIndex );
                        for( int i = 0; i < vec.size(); i++ )
                        {
                            String s = vec.elementAt( i ).getWeight();
                            if( s != null && s.equals( weight ) )
                            {
                                String w1 = (i < (vec.size() - 1)) ?
                                             vec.elementAt( i+1 ).getWeight() : "";
                                weight = Item.midSortKey( s, w1 );
                                break;
                            }
                        }
                    }
                    else
                    {
                        // With no picked place, the new entry goes after the last entry of its
                        // category.
                        Vector<Item> vec = items.getItemsByColor( colorIndex );
                        String w0 = (vec.size() > 0) ? vec.lastElement().getWeight() : "";
                        weight = Item.midSortKey( w0, "" );
                    }
                }

                Item item = items.addItem( checked, location, colorIndex, amount, unit, weight );
                // Clearing the pick means the next entry added on this screen goes to the end of
                // its category again, unless a new place is picked.
                selectedWeight = null;

                String admin = items.getAdmin();

                CommandSender cs =  new CommandSender( this );
                if( admin != null && !admin.isEmpty() )
                {
                    boolean fifo = false;
                    CommObj.ListSettings ls;

                    // fifo is set only for unchecked entries whose receiver's settings for this
                    // list say isNotifyYes.
                    if( !checked &&
                        (ls = items.getOtherSettings( admin )) != null && ls.isNotifyYes() )
                        fifo = true;
                    cs.sendAddItem( multiCmd, admin, items.getId(), item, checked, false, fifo );
                }
                else
                {
                    // For a list without an admin, each part device gets the add; a list with no
                    // parts sends nothing.
                    for( int i = 0; i < items.getPartCount(); i++ )
                    {
                        boolean fifo = false;
                        CommObj.ListSettings ls;

                        String dev = items.getPart(i);
                        if( !checked &&
                            (ls = items.getOtherSettings( dev )) != null && ls.isNotifyYes() )
                            fifo = true;
                        cs.sendAddItem( multiCmd, dev, items.getId(), item, checked, true, fifo );
                    }
                }

                ListOfLists.save( this, itemLists, true );

                Toast.makeText( this, R.string.new_entry_ok, Toast.LENGTH_SHORT ).show();

                // The caller receives the new entry's id as add_item_id.
                Intent returnIntent = new Intent();
                returnIntent.putExtra( "add_item_id", item.getId() );
                setResult( Activity.RESULT_OK, returnIntent );
            }
        }

        // Opened with a filter, the screen closes after one add; otherwise it stays open for more
        // entries.
        if( filterText != null )
            onBackPressed();
    }

    /**
     * Saves the edit and returns the entry's id so the caller can move it; outside edit mode it
     * does nothing.
     */
    public void onApplyAndMove( View view )
    {
        if( !editMode )
            return;
        saveEdit( view, true );
    }

    /**
     * Writes the fields, category and weight into the edited entry, re-sorts and saves the list,
     * sends the change, and closes the screen. It returns early without closing when the list is
     * missing or the name is empty.
     */
    public void saveEdit( View view, boolean toOtherShared )
    {
        if( itemLists == null )
            return;

        EditText ea = findViewById( R.id.editAmount );
        EditText eu = findViewById( R.id.editUnit );
        EditText et = findViewById( R.id.editWhat );
        if( ea != null && eu != null && et != null )
        {
            ListOfItems items = itemLists.findByIdAdmin( listId, adminName );
            if( items != null )
            {
                String location = et.getText().toString();
                if( location.length() <= 0 )
                    return;

                String amount = ea.getText().toString();
                String unit = eu.getText().toString();
                if( amount != null && amount.length() == 0 )
                    amount = null;
                if( unit != null && unit.length() == 0 )
                    unit = null;

                // The weight is kept unless the list is in sort mode and a place was picked; then
                // it becomes the midpoint between the picked entry's weight and the next one's, or
                // "" when the picked entry is last.
                String weight = editItem.getWeight();
                if( items.getSortMode() != 0 && selectedWeight != null )
                {
                    weight = selectedWeight;
                    Vector<Item> vec = items.getItemsByColor( colorIndex );
                    for( int i = 0; i < vec.size(); i++ )
                    {
                        String s = vec.elementAt( i ).getWeight();
                        if( s != null && s.equals( weight ) )
                        {
                            String w1 = (i < (vec.size() - 1)) ?
                                         vec.elementAt( i+1 ).getWeight() : "";
                            weight = Item.midSortKey( s, w1 );
                            break;
                        }
                    }
                }

                editItem.setLocation( location );
                editItem.setColor( colorIndex );
                editItem.setAmount( amount );
                editItem.setUnit( unit );
                editItem.setWeight( weight );

                // Each edit gets a strictly later modification time, even if the clock is behind.
                // For example, with last = 1000 and now = 990, the stored time is 1001.
                long now = TimeService.getTime( this );
                long last = editItem.getTimeLastModified();
                if( last >= now )
                    now = last + 1;
                editItem.setTimeLastModified( now );

                // Re-sorts the checked side, because the category and weight may have changed.
                items.sortItems( checked );

                ListOfLists.save( this, itemLists, true );

                String admin = items.getAdmin();
                // The admin gets one modify command. Without an admin, each part device gets one,
                // with the owner id set to -1 for devices that do not own the entry.
                if( admin != null && admin.length() > 0 )
                {
                    CommandSender cs =  new CommandSender( this );
                    cs.sendModifyItem( null, admin, items.getId(), false, editItem, editItem.getOwnerId(), checked );
                }
                else if( items.getPartCount() > 0 )
                {
                    CommandSender cs =  new CommandSender( this );
                    for( int i = 0; i < items.getPartCount(); i++ )
                    {
                        String dev = items.getPart(i);
                        int sid = editItem.getOwnerId();
                        if( !editItem.isOwnedBy( dev ) )
                            sid = -1;
                        cs.sendModifyItem( null, dev, items.getId(), true, editItem, sid, checked );
                    }
                }

                // Only apply-and-move returns the entry id as move_item_id; a plain save sets no
                // result here.
                if( toOtherShared )
                {
                    int id = editItem.getId();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra( "move_item_id", id );
                    setResult( Activity.RESULT_OK, returnIntent );
                }
            }
        }

        onBackPressed();
    }
}
