/*
 * Lets the user pick a font face, size and alignment, previews the choice in the example view, and
 * returns it to the caller. onCreate seeds fontType, fontSize, fontAlign and customFontPath from
 * saved state or the launching intent, then builds the face and size spinners. Their listeners and
 * the align buttons update those fields and call updateExampleText. Picking the extra last face
 * entry launches an external file picker whose answer arrives in onActivityResult, and any failure
 * on that path resets to face 0. Save, Up and Back all go through onSaveButtonClick, which stores
 * the choice and finishes.
 */
package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ChooseFontActivity extends AppCompatActivity {
	private Spinner faceSpinner;
	/**
	 * Stays false until onCreate has made its first face selection, so the face listener ignores
	 * selection events fired before then.
	 */
	private boolean manualChange = false;
	/**
	 * fontType indexes the face spinner: 0 is the system default, lower positive values load a
	 * bundled asset, and the index just past the built-in faces is the custom file entry.
	 */
	private int fontAlign=Gravity.CENTER_HORIZONTAL, fontSize, fontType;
	/**
	 * Filesystem path of the user-supplied font, or null when none has been chosen.
	 */
	private String customFontPath=null;
	/**
	 * Sizes offered by the size spinner, in the same order as its entries; position 6 holds 30,
	 * the default size.
	 */
	public final static int fontSizes[] = { 10, 12, 15, 18, 20, 24, 30, 36, 42, 48, 54, 60, 72, 84, 96, 108 };
	
	/**
	 * Applies the current face, size and alignment to the example view. Its label is the face
	 * name; for the custom entry it is the file name after the last slash, or a placeholder when
	 * no path is set.
	 */
	final void updateExampleText() {
		TextView tv = (TextView) findViewById(R.id.example);
		if (fontType == DrawingHelpers.typeFace.length) {
			Typeface tf = null;
			if (customFontPath!=null) {
				try {
					tf = Typeface.createFromFile(customFontPath);
				} catch (Exception e) {
					// A file that cannot be loaded as a font falls back to face 0, and the spinner
					// is rebuilt so its last entry shows the prompt again.
					customFontPath=null;
					fontType = 0;
					Toast.makeText(this, "The chosen file is not a valid font. Using system default instead.", Toast.LENGTH_SHORT).show();
					UpdateFontsList();
				}
				tv.setTypeface(tf);
			}
		} else if (fontType > 0)
			tv.setTypeface(Typeface.createFromAsset(getAssets(), DrawingHelpers.typeFace[fontType]));
		else
			tv.setTypeface(null);
		tv.setTextSize(fontSize);
		if (fontType == DrawingHelpers.fontName.length) {
			if (customFontPath!=null)
				tv.setText(customFontPath.substring(customFontPath.lastIndexOf("/") + 1));
			else
				tv.setText(App.getContext().getResources().getString(R.string.noTTFchosen));
		} else
			tv.setText(DrawingHelpers.fontName[fontType]);
		tv.setGravity(fontAlign);
	}
	
	/**
	 * Rebuilds the face adapter with every built-in name plus one final entry: the custom file
	 * name if a path is set, otherwise the choose-your-own prompt. It then reselects fontType, so
	 * call it whenever customFontPath changes to keep that last label current.
	 */
	final void UpdateFontsList() {
		List<String> list1 = new ArrayList<String>();
		final ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this,
	            android.R.layout.simple_spinner_item, list1);
		for (int i = 0; i < DrawingHelpers.fontName.length; i++)
			dataAdapter1.add(DrawingHelpers.fontName[i]);
		if (customFontPath!=null)
			dataAdapter1.add(customFontPath.substring(customFontPath.lastIndexOf("/") + 1));
		else
			dataAdapter1.add(App.getContext().getResources().getString(R.string.chooseYourOwn));
		faceSpinner.setAdapter(dataAdapter1);
		faceSpinner.setSelection(fontType);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_font);
		// Saved state takes precedence over the intent, so a recreated activity keeps edits that
		// were not yet saved.
		if (savedInstanceState != null) {
			fontType = savedInstanceState.getInt("FontType");
			fontSize = savedInstanceState.getInt("FontSize");
			fontAlign = savedInstanceState.getInt("FontAlign");
			customFontPath=savedInstanceState.getString("FontPath");
		} else {
			Bundle extras = getIntent().getExtras();
			// Defaults when an extra is absent: face 0, size 30, centered.
			fontType = extras.getInt("EXTRA_FONT", 0);
			fontSize = extras.getInt("EXTRA_SIZE", 30);
			fontAlign = extras.getInt("EXTRA_ALIGN", Gravity.CENTER_HORIZONTAL);
			customFontPath = extras.getString("EXTRA_FONTPATH");
		}
		// Any alignment other than centered or right checks the left button.
		switch (fontAlign) {
		case Gravity.CENTER_HORIZONTAL:
			((ToggleButton)findViewById(R.id.alignCenter)).setChecked(true);
			break;
		case Gravity.RIGHT:
			((ToggleButton)findViewById(R.id.alignRight)).setChecked(true);
			break;
		default:
			((ToggleButton)findViewById(R.id.alignLeft)).setChecked(true);
			break;
		}
		faceSpinner = (Spinner) findViewById(R.id.fontface);
		UpdateFontsList();
		faceSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int faceId, long id) {
				// Returns early during setup and when the current index is selected again, for
				// example by UpdateFontsList's own setSelection, so those events do not reopen the
				// file picker.
				if (fontType == faceId || !manualChange)
					return;
				// fontType is set before the picker opens; showFileChooser or onActivityResult
				// resets it to 0 if no path comes back.
				fontType = faceId;
				if (faceId==DrawingHelpers.fontName.length)
					showFileChooser();
				else {
					// Leaving the custom entry drops the path and relabels that entry as the
					// prompt.
					if (customFontPath!=null) {
						customFontPath=null;
						UpdateFontsList();
					}
					updateExampleText();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		faceSpinner.setSelection(fontType);
		manualChange = true;
		Spinner sizeSpinner = (Spinner) findViewById(R.id.fontsize);
		List<String> list = new ArrayList<String>();
		final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
	            android.R.layout.simple_spinner_item, list);
		for (int size : fontSizes)
			dataAdapter.add(size+"");
		sizeSpinner.setAdapter(dataAdapter);
		sizeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The size is parsed from the entry text, so every fontSizes value must round-trip
				// through its string form.
				fontSize = Integer.parseInt(parent.getItemAtPosition(pos).toString());
				updateExampleText();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Selects the entry whose text equals fontSize; for example, 30 matches position 6.
		sizeSpinner.setSelection(dataAdapter.getPosition(fontSize+""));
		if (Build.VERSION.SDK_INT >= 11)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		App.setCurrentActivity(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
			outState.putInt("FontType", fontType);
			outState.putInt("FontSize", fontSize);
			outState.putInt("FontAlign", fontAlign);
			outState.putString("FontPath", customFontPath);
        } catch (RuntimeException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Opens a picker for a font file under request code 1929. On API 14 or higher the Samsung pick
	 * action is preferred when it resolves, and the generic GET_CONTENT picker is added as an
	 * extra choice if that also resolves. Otherwise only the generic picker is offered. If nothing
	 * resolves or the launch throws, a toast is shown and the face resets to 0.
	 */
	private void showFileChooser() {
		// pick action of the Samsung file manager
		Intent filesIntent=new Intent("com.sec.android.app.myfiles.PICK_DATA");
		filesIntent.addCategory(Intent.CATEGORY_DEFAULT);
		filesIntent.putExtra("CONTENT_TYPE", "application/*");
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	    intent.addCategory(Intent.CATEGORY_OPENABLE);
	    intent.setType("application/x-font-ttf");
	 
	    Intent chooserIntent;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && getPackageManager().resolveActivity(filesIntent, 0) != null) {
	    	chooserIntent = filesIntent;
	    	if (getPackageManager().resolveActivity(intent, 0) != null) {
	    		// offer the generic content picker next to the Samsung one
	    		chooserIntent = Intent.createChooser(filesIntent, App.getContext().getResources().getString(R.string.selectCustomTTFfont));
	    		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intent });
	    	}
	    } else if (getPackageManager().resolveActivity(intent, 0) != null)
	    	chooserIntent = Intent.createChooser(intent, App.getContext().getResources().getString(R.string.selectCustomTTFfont));
	    else
	    	chooserIntent = null;
	    if (chooserIntent != null)
	    	try {
	    		startActivityForResult(chooserIntent, 1929);
	    		return;
	    	} catch (ActivityNotFoundException ex) {
	    	}
	    Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
	    customFontPath=null;
		fontType = 0;
		UpdateFontsList();
		updateExampleText();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {        
		// Only the font picker's request code is handled here; every result still reaches the
		// superclass.
		if (requestCode==1929) 
		    if (resultCode == RESULT_OK) {
		        // Get the Uri of the selected file 
		        Uri uri = data.getData();
		        String path = null;
		        // A content URI is resolved to a file path through its DATA column, and a file URI
		        // gives its path directly. Other schemes, and query errors (which are swallowed),
		        // leave path null and end in the reset branch.
		        if (uri.getScheme().equalsIgnoreCase("content")) {
		        	String[] proj = { MediaStore.MediaColumns.DATA };
	                Cursor cursor = null;
	                try {
	                	cursor = getContentResolver().query(uri, proj, null, null, null);
		                if (cursor != null)
		                {
		                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		                    if (cursor.moveToFirst())
		                    	path = cursor.getString(column_index);
		                }
	                } catch (Exception e) {
	                } finally {
	                	if (cursor != null)
	                		cursor.close();
	                }
		        } else if (uri.getScheme().equalsIgnoreCase("file"))
		        	path = uri.getPath();
		        // The path is stored as-is; whether it is a loadable font is checked afterwards by
		        // updateExampleText.
		        if (path!=null) {
	                customFontPath = path;
	                UpdateFontsList();
	                updateExampleText();
		        } else {
		        	customFontPath=null;
		        	fontType = 0;
		        	Toast.makeText(this, "No font path returned. Using system default instead.", Toast.LENGTH_SHORT).show();
		        	UpdateFontsList();
		        	updateExampleText();
		        }
		    } else {
		    	// Cancelling the picker also reverts to face 0, so fontType does not stay on the
		    	// custom entry without a path.
		    	customFontPath=null;
		    	fontType = 0;
		    	Toast.makeText(this, "No font choosen. Using system default instead.", Toast.LENGTH_SHORT).show();
	            UpdateFontsList();
	            updateExampleText();
		    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	onSaveButtonClick(null);
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	public void onAlignLeftClick(View view) {
		fontAlign = Gravity.LEFT;
		ToggleButton left = (ToggleButton) findViewById(R.id.alignLeft);
		ToggleButton center = (ToggleButton) findViewById(R.id.alignCenter);
		ToggleButton right = (ToggleButton) findViewById(R.id.alignRight);
		left.setChecked(true);
		center.setChecked(false);
		right.setChecked(false);
		updateExampleText();
	}
	
	public void onAlignCenterClick(View view) {
		fontAlign = Gravity.CENTER_HORIZONTAL;
		ToggleButton left = (ToggleButton) findViewById(R.id.alignLeft);
		ToggleButton center = (ToggleButton) findViewById(R.id.alignCenter);
		ToggleButton right = (ToggleButton) findViewById(R.id.alignRight);
		left.setChecked(false);
		center.setChecked(true);
		right.setChecked(false);
		updateExampleText();
	}
	
	public void onAlignRightClick(View view) {
		fontAlign = Gravity.RIGHT;
		ToggleButton left = (ToggleButton) findViewById(R.id.alignLeft);
		ToggleButton center = (ToggleButton) findViewById(R.id.alignCenter);
		ToggleButton right = (ToggleButton) findViewById(R.id.alignRight);
		left.setChecked(false);
		center.setChecked(false);
		right.setChecked(true);
		updateExampleText();
	}
	
	/**
	 * Saves the face as the default preference, and the path only when one is set. It returns all
	 * four values under the same keys onCreate reads, so the caller can relaunch the screen with
	 * them.
	 */
	public void onSaveButtonClick(View view) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		sharedPref.edit().putInt("defaultFontType", fontType).apply();
		if (customFontPath!=null)
			sharedPref.edit().putString("defaultFontPath", customFontPath).apply();
		Intent intent = new Intent(this, ChooseFontActivity.class);
		intent.putExtra("EXTRA_FONT", fontType);
		intent.putExtra("EXTRA_SIZE", fontSize);
		intent.putExtra("EXTRA_ALIGN", fontAlign);
		intent.putExtra("EXTRA_FONTPATH", customFontPath);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back saves the choice like Up does, before the default key handling runs.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	onSaveButtonClick(null);
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
