package com.torlalor.brain;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

public class EditCategoriesActivity extends AppCompatActivity
{
	// instance that is currently resumed
	public static EditCategoriesActivity current;
	
	private int listId = -1;
	private String adminName = "";
	private int focusPosition = 0;
	private int focusedItem = -1;
	
	private String labels[];
	public int sortOrder[], colorMap[];
	
	private boolean sortChanged, labelsChanged, colorsChanged;
	
	private ListOfLists lists;  // saved again in onPause
	
	private int[] editTextIds = {R.id.editCategory0,  R.id.editCategory1,  R.id.editCategory2,  R.id.editCategory3,  R.id.editCategory4,
			R.id.editCategory5, R.id.editCategory6, R.id.editCategory7, R.id.editCategory8, R.id.editCategory9, R.id.editCategory10,
			R.id.editCategory11, R.id.editCategory12, R.id.editCategory13, R.id.editCategory14};
	
	private int[] spinnerIds = {R.id.spinnerColor0,  R.id.spinnerColor1,  R.id.spinnerColor2,  R.id.spinnerColor3,  R.id.spinnerColor4,
			R.id.spinnerColor5, R.id.spinnerColor6, R.id.spinnerColor7, R.id.spinnerColor8, R.id.spinnerColor9, R.id.spinnerColor10,
			R.id.spinnerColor11, R.id.spinnerColor12, R.id.spinnerColor13, R.id.spinnerColor14};
	
	private ColorPickerDialog sortDialog;
	
	
	private void readColorSpinners()
	{
		if (!BrainUtils.checkLicense(this, false)) return;  // can't change in trial version

		if (colorMap == null)  // no mapping yet, so start with the default 1:1 mapping
		{
			colorMap = new int[] { 0,1,2,3,4,5,6,7,8,9,10,11,12,13 };
			colorsChanged = true;  // make sure it gets saved back
		}
		
		for (int i = 1; i < spinnerIds.length - 1; i++)  // skip the fixed first and last spinner
		{
			Spinner spin = (Spinner) findViewById(spinnerIds[i]);
			if (spin != null)
			{
				int colorId = Item.sortOrderAt(i-1, sortOrder);
				int newVal = Item.sortOrderAt(spin.getSelectedItemPosition(), null);  //mapping should be OFF in this control !!!
				if (colorMap[colorId] != newVal) { colorMap[colorId] = newVal; colorsChanged = true; }
			}
		}
	}
	
	private void readLabelEdits()
	{
		if (labels == null)  // no labels yet, so start with empty strings and save back
		{
			labels = new String[15];
			for (int i=0; i<15; i++) labels[i] = "";
			labelsChanged = true;  // make sure it gets saved back
		}
		
		for (int i = 0; i < editTextIds.length; i++)  // label indices are offset by one against the sort order
		{
			EditText txt = (EditText) findViewById(editTextIds[i]);
			if (txt != null)
			{
				String newVal = txt.getText().toString();				
				int colorId = Item.sortOrderAt(i-1, sortOrder) + 1;
				if (!labels[colorId].equals(newVal)) { labels[colorId] = newVal; labelsChanged = true; }  
			}
		}
	}


	private void onSortIconClick(View iv)
	{
		// first pick up any pending edits
		readLabelEdits();
		readColorSpinners();
		
		
		// free version users not allowed to change the sorting
		if (!BrainUtils.checkLicense(this, false))
		{
			DialogHelper.showMessage(this, R.string.trial_version_caption, R.string.full_version_only);
			return;
		}
		
		if (sortDialog != null) return;

		// find out which item was focused
		focusedItem = -1;
		View v = this.getCurrentFocus();
		if (v != null)
		{
			int currentFocus = v.getId();
			for (int i=0; i<editTextIds.length; i++) if (editTextIds[i] == currentFocus) { focusedItem = Item.sortOrderAt(i-1, sortOrder); break; }
		}
		
		int ivIds[] = { R.id.ivSort1, R.id.ivSort2, R.id.ivSort3, R.id.ivSort4, R.id.ivSort5, R.id.ivSort6, R.id.ivSort7, R.id.ivSort8, 
				R.id.ivSort9, R.id.ivSort10, R.id.ivSort11,R.id.ivSort12, R.id.ivSort13 };
		
		int index = -1;
		
		for (int i=0; i<ivIds.length; i++)
		{
			if (iv.getId() == ivIds[i]) index = i;
		}
		
		if (index < 0) return;  // unknown click source, shouldn't happen
		
		int clickedItem = Item.sortOrderAt(index, sortOrder);
		sortDialog = new ColorPickerDialog(this, sortOrder, colorMap, labels, new ColorPickerDialog.ColorPickerListener()
		{
			@Override
			public void onDismissed()
			{
				sortDialog = null;
			}
			
			@Override
			public void onColorsChanged(int[] sortingOrder)
			{
				sortOrder = sortingOrder;
				sortChanged = true;
				refreshFields();
			}
		});
		sortDialog.show(clickedItem);
	}
	
	
	private void refreshFields()
	{
		for (int i = 0; i < spinnerIds.length; i++)  // iterate over spinners now
		{
			Spinner spinner = (Spinner) findViewById(spinnerIds[i]);
			if (spinner != null)
			{
				boolean isNoCategory = (i == 0 || i == (spinnerIds.length - 1));
				if (!isNoCategory)  // this one stays empty
				{
					int mappedColorId = Item.mapIndex(sortOrder[i-1], colorMap);
					spinner.setSelection(Item.indexInSortOrder(mappedColorId, null));
				}
			}
			
			EditText txt = (EditText) findViewById(editTextIds[i]);
			if (txt != null)
			{
				if (labels != null)  // find the right label (note that label indices are offset by one)
				{
					int colorId = Item.sortOrderAt(i-1, sortOrder) + 1;
					if (colorId < labels.length) txt.setText(labels[colorId]);
				}
			}
		}
		
		int index = Item.indexInSortOrder(focusedItem, sortOrder) + 1;
		if (index >= 0 && index < editTextIds.length)  // find the focusable element in the ordering loop
		{
			EditText txt = (EditText) findViewById(editTextIds[index]);
			if (txt != null)
			{
				int len = txt.getText().length();
				txt.setSelection(len, len);
				txt.requestFocus();
			}
		}
	}
	
	
	public void updateToolbarIcon()
	{
		ImageView iv = (ImageView) findViewById(R.id.toolbar_icon);
		if (iv != null)
		{
			iv.setImageResource(BrainUtils.getToolbarIcon(this));
			iv.invalidate();
		}	
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setTheme(BrainUtils.isDarkTheme(this) ? R.style.dark_AppTheme : R.style.AppTheme);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_edit_categories);
		
		// support ActionBar (ToolBar) with custom layout
		Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
		if (toolbar != null) setSupportActionBar(toolbar);
		
		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ab.setTitle("");  // hides default ActionBar text
			
			TextView title = (TextView) findViewById(R.id.toolbar_title);
			if (title != null) title.setText(getString(R.string.title_edit_categories));
			
			ImageView iv = (ImageView) findViewById(R.id.toolbar_icon);
			if (iv != null)
			{
				iv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onBackPressed();
					}
				});
			}
			
			iv = (ImageView) findViewById(R.id.toolbar_back);
			if (iv != null)
			{
				iv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onBackPressed();
					}
				});
			}
		}


		Intent intent = getIntent();
		if (intent != null) 
		{
			listId = intent.getIntExtra("id", -1);
			adminName = intent.getStringExtra("admin");
			focusPosition = intent.getIntExtra("pos", 0); 
			
			ListOfLists lists = ListOfLists.getInstance(this);
			if (lists != null)
			{
				ListOfItems list = lists.findByIdAdmin(listId, adminName);
				if (list != null)  
				{
					labels = list.getColumnLabels();
					sortOrder = list.getSortingOrder();
					colorMap = list.getColorMapping();
				}
			}
		}

		Spinner sp = (Spinner) findViewById(R.id.spinnerColor0hidden);
		if (sp != null)
		{
			sp.setAdapter(new ColorSpinnerAdapter(this, false, null));
			sp.setSelection(0);
			sp.setEnabled(false);
			sp.setClickable(false);			
		}
		
		sp = (Spinner) findViewById(R.id.spinnerColor14hidden);
		if (sp != null)
		{
			sp.setAdapter(new ColorSpinnerAdapter(this, false, null));
			sp.setSelection(0);
			sp.setEnabled(false);
			sp.setClickable(false);			
		}

		boolean full = BrainUtils.checkLicense(this, false);
		
		for (int i = 0; i < spinnerIds.length; i++)  // spinners next!
		{
			Spinner spinner = (Spinner) findViewById(spinnerIds[i]);
			if (spinner != null)
			{
				boolean isNoCategory = (i == 0 || i == (spinnerIds.length - 1));  // first and last spinner are fixed
				spinner.setAdapter(new ColorSpinnerAdapter(this, !isNoCategory, null));  // pick a color (dropdown), with sorting off				
				int sel = 0;
				if (!isNoCategory)
				{
					sel = i-1;
					sel = Item.indexInSortOrder(Item.mapIndex(Item.sortOrderAt(sel, sortOrder), colorMap), null);
				}
				spinner.setSelection(sel);
				
				if (isNoCategory)
				{
					spinner.setEnabled(false);
					spinner.setClickable(false);
				}
				else if (!full)
				{
					spinner.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							if (!BrainUtils.checkLicense(EditCategoriesActivity.this, false)) // doesn't work in trial version
							{
								if (event.getAction() == MotionEvent.ACTION_UP) DialogHelper.showMessage(EditCategoriesActivity.this, R.string.trial_version_caption, R.string.full_version_only);
								return true;
							}
							else return false;
						}
					});
				}
			}
			
			EditText txt = (EditText) findViewById(editTextIds[i]);
			if (txt != null)
			{
				if (labels != null)  // find correct label to show in field ...
				{
					int colorId = Item.sortOrderAt(i-1, sortOrder) + 1;  // since label indices are offset by one
					if (colorId < labels.length) txt.setText(labels[colorId]);
				}
				if (i == focusPosition) txt.requestFocus(); // focus the field at the passed position
			}
		}

		// sort buttons next
		int ivIds[] = { R.id.ivSort1, R.id.ivSort2, R.id.ivSort3, R.id.ivSort4, R.id.ivSort5, R.id.ivSort6, R.id.ivSort7, R.id.ivSort8, 
				R.id.ivSort9, R.id.ivSort10, R.id.ivSort11,R.id.ivSort12, R.id.ivSort13 };
		
		for (int i=0; i<ivIds.length; i++)
		{
			ImageView iv = (ImageView) findViewById(ivIds[i]);
			if (iv != null)
			{
				iv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onSortIconClick(v);
					}
				});
			}
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_categories, menu);
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == android.R.id.home) { onBackPressed(); return true; }

		if (id == R.id.action_apply)  // Apply
		{
			readLabelEdits();  // need to get latest changes if there are some
			readColorSpinners();
			
			if (lists != null)
			{
				ListOfItems list = lists.findByIdAdmin(listId, adminName);

				if (list != null)
				{
					boolean dirty = sortChanged || labelsChanged || colorsChanged;
					long lastTime = TimeService.getTime(this);
					if (sortChanged)
					{					
						long lastMod = list.getTimeLastColorSorting();
						if (lastMod >= lastTime) lastTime = lastMod + 1;
						
						list.setSortingOrder(sortOrder);				
						list.setTimeLastColorSorting(lastTime);
						list.sortItems(false);
						list.sortItems(true);
					}
					if (labelsChanged)
					{					
						long lastMod = list.getTimeLastColorLabels();
						if (lastMod >= lastTime) lastTime = lastMod + 1;

						list.setColumnLabels(labels);
						list.setTimeLastColorLabels(lastTime);
					}
					
					if (colorsChanged)
					{					
						long lastMod = list.getTimeLastColorMapping();
						if (lastMod >= lastTime) lastTime = lastMod + 1;
						
						list.setColorMapping(colorMap);
						list.setTimeLastColorMapping(lastTime);
					}
					
					if (dirty) ListOfLists.markDirty(this);
							
					if (colorsChanged)
					{
						CommandSender sender = new CommandSender(this);
						if (adminName == null)
						{
							CommObj.ColorMapping colMap = new CommObj.ColorMapping(list.getId(), true, lastTime, colorMap);
							for (int i=0; i<list.getPartCount(); i++)
							{
								String s = list.getPart(i);
								if (s != null) sender.sendColorMapping(s, colMap);
							}
						}
						else
						{
							CommObj.ColorMapping colMap = new CommObj.ColorMapping(list.getId(), false, lastTime, colorMap);
							sender.sendColorMapping(adminName, colMap);
						}
					}
					
					if (sortChanged)
					{
						CommandSender sender = new CommandSender(this);
						if (adminName == null)
						{
							CommObj.ColorSorting colSort = new CommObj.ColorSorting(list.getId(), true, lastTime, sortOrder);
							for (int i=0; i<list.getPartCount(); i++)
							{
								String s = list.getPart(i);
								if (s != null) sender.sendColorSorting(s, colSort);
							}
						}
						else
						{
							CommObj.ColorSorting colSort = new CommObj.ColorSorting(list.getId(), false, lastTime, sortOrder);
							sender.sendColorSorting(adminName, colSort);
						}
					}

					if (labelsChanged)
					{
						CommandSender sender = new CommandSender(this);
						if (adminName == null)
						{
							CommObj.ColorLabels colLabels = new CommObj.ColorLabels(list.getId(), true, lastTime, labels);
							for (int i=0; i<list.getPartCount(); i++)
							{
								String s = list.getPart(i);
								if (s != null) sender.sendColorLabels(s, colLabels);
							}
						}
						else
						{
							CommObj.ColorLabels colLabels = new CommObj.ColorLabels(list.getId(), false, lastTime, labels);
							sender.sendColorLabels(adminName, colLabels);
						}
					}

					sortChanged = false;
					labelsChanged = false;
					colorsChanged = false;
				}
			}

			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	
	@Override
	public void onPause()
	{
		if (sortDialog!=null) { sortDialog.dismiss(); sortDialog = null; }
		current = null;
		ListOfLists.save(this, lists, false);
		super.onPause();
		lists = null;
	}

	
	@Override
	public void onResume()
	{
		super.onResume();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  // coloring the status bar directly
		{
			Window window = getWindow(); 
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(BrainUtils.getThemeColor(this, R.attr.clrStatusbarBkgnd));
		}
		
		updateToolbarIcon();
		if (lists == null) lists = ListOfLists.getInstance(this);
		current = this;
	}
}
