/*
 * Lets the user edit the text of one stored note on top of its rendered sheet image, then saves it
 * back. The note id comes from the launching intent. onConfigurationChanged rebuilds the whole
 * view and loads the note's fields from DataAdapter, unless a saved instance state already
 * supplied the text. renewBackground then fits the sheet, font and padding to the screen. Menu
 * items start picker activities whose results, keyed by request codes 1901 to 1904, update the
 * shared style fields and mark the note modified. Saving runs CommitChangesTask, which writes and
 * re-renders the note in the background, returns the id to the caller and finishes.
 */
package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;

public class TextNoteActivity extends AppCompatActivity implements
		TextWatcher, View.OnFocusChangeListener {
	/**
	 * Used for the cached sheet file and by generateNote; it is opened and closed around each use
	 * rather than held open.
	 */
	private DataAdapter dataAdapter;
	private EditText textField;
	private ImageButton saveButton;
	/**
	 * Set by the save and always-on-top handlers so a second tap cannot start another commit;
	 * onResume clears it again.
	 */
	private boolean finishing;
	/**
	 * Written by the CommitChangesTask constructor and possibly forced to true in generateNote; it
	 * is sent back in the result intent.
	 */
	private boolean alwaysOnTop;

	/**
	 * Id from the EXTRA_ID intent extra, -1 when absent; onConfigurationChanged skips the
	 * FLAG_SECURE lookup for -1.
	 */
	private long id;
	/**
	 * -1 means not yet known; onConfigurationChanged replaces it with sheet 0 and that sheet's hue
	 * before loading the note.
	 */
	private int sheetType = -1;
	private int hue = -1;
	private boolean hasSolidColor = false;
	int paintColor = 0;
	int fontType = 0;
	int fontSize = 30;
	/**
	 * Passed straight to setGravity, so it holds Gravity flags.
	 */
	int fontAlign = 1;
	String fontPath = null;
	private boolean hasPhoto = false;
	private boolean hasScaledPhoto = false;

	// Volatile data
	private String noteText = null;
	/**
	 * Drives whether the save button is enabled; set by any text edit or picker result.
	 */
	boolean modified = false;
	/**
	 * Snapshot of the edit text taken on the UI thread in onPreExecute, so generateNote can read
	 * it from the background thread.
	 */
	String text;
	/**
	 * Set by generateNote on failure and shown in the toast from onPostExecute.
	 */
	private String errorMsg = null;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dataAdapter = new DataAdapter();
		this.id = getIntent().getLongExtra("EXTRA_ID", -1);
		
		// Restores state written under the same keys by onSaveInstanceState; a non-null noteText
		// then stops onConfigurationChanged from reloading the note.
		if (savedInstanceState != null) {
			noteText = savedInstanceState.getString("String");
			paintColor = savedInstanceState.getInt("Color");
			hue = savedInstanceState.getInt("Hue");
			hasSolidColor = savedInstanceState.getBoolean("HasSolidColor");
			sheetType = savedInstanceState.getInt("Sheet");
			fontType = savedInstanceState.getInt("Font");
			fontSize = savedInstanceState.getInt("Size");
			fontAlign = savedInstanceState.getInt("Align");
			fontPath = savedInstanceState.getString("FontPath");
		}
		
		// Passing null builds the initial view through the same path used on rotation, without
		// calling the super method for a configuration that did not change.
		onConfigurationChanged(null);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		App.setCurrentActivity(this);
		
		try {
			// Hide the overlay, if there is one.
			Intent i = new Intent(
					"com.misatix.android.billionairapp.ACTION_OVERLAY", null, 
					this, NotificationService.class);
			i.putExtra("EXTRA_REMOVE_OVERLAY", true);
			startService(i);
		} catch (Exception e) {
			// Keep going on error.
		}
	}

	/**
	 * Applies the typeface, text size, sheet bitmap, padding and line limit so the EditText
	 * overlays the note's writable area at the current screen size. It is called again whenever
	 * the font, sheet, hue, focus or an emoji insert changes.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void renewBackground() {
		textField.setShadowLayer(0, 0, 0, Color.BLACK);

		// A fontType one past the end of DrawingHelpers.typeFace selects the font file at fontPath
		// instead of an asset.
		if (fontType == DrawingHelpers.typeFace.length) {
			if (fontPath != null) {
				Typeface tf = Typeface.createFromFile(fontPath);
				if (tf != null)
					textField.setTypeface(tf);
			}
		}
		else if (DrawingHelpers.typeFace[fontType] != null) {
			Typeface tf = Typeface.createFromAsset(getAssets(),
					DrawingHelpers.typeFace[fontType]);
			textField.setTypeface(tf);
			
			// Fonts whose name starts with "Impact" get a black shadow of radius 8; the reset
			// above removes it for every other choice.
			textField.setShadowLayer(
					DrawingHelpers.fontName[fontType].startsWith("Impact") ? 8 : 0,
					0, 0, Color.BLACK);
		}
		else
			textField.setTypeface(null);
		
		if (fontType < DrawingHelpers.lineSpaceMult.length)
			textField.setLineSpacing(0, DrawingHelpers.lineSpaceMult[fontType]);

		int width, height;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			getWindowManager().getDefaultDisplay().getSize(size);
			width = size.x;
			height = size.y;
		} else {
			width = getWindowManager().getDefaultDisplay().getWidth();
			height = getWindowManager().getDefaultDisplay().getHeight();
		}
		
		// In landscape only 70 percent of the width is used for the sheet.
		if (width > height)
			width *= 0.7;
		
		// Limit size, we don't need more pixels.
		if (width > 1054) width = 1054;
		if (height > 937) height = 937;

		// Shrinks one side so width:height is 1054:937. Example: a 720 by 1280 screen gives width
		// 720, height clamped to 937, h = 1054, which is not below 720, so height = 720 * 937 /
		// 1054 = 640.
		int h = 1054 * height / 937;
		if (h < width)
			width = h;
		else
			height = width * 937 / 1054;

		// calculate font size
		double factor = ((double) width) / DrawingHelpers.masterSize[0];
		textField
				.setTextSize((int) (fontSize * factor / this.getResources().getDisplayMetrics().density + 0.5));
		textField.setGravity(fontAlign);
		
		try {
			// Load the cached sheet bitmap, or render it and cache it.
			File file = dataAdapter.getSheetFile(id);
			Bitmap bitmap = null;
			// A cached PNG for this note is read whole into memory and decoded; otherwise the
			// sheet is rendered from the template, its mask and the stored note, and then written
			// to the cache so later calls skip rendering.
			if (file.exists()) {
				byte[] array = new byte[(int) file.length()];
				FileInputStream in = dataAdapter.openSheetFileInput(id);
				in.read(array);
				in.close();
				bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(array));
			} else {
				bitmap = TemplateManager.getSheetBitmap(this, sheetType);
				Bitmap maskBitmap = TemplateManager.getMaskBitmap(this, sheetType);
				dataAdapter.open(true);
				DataAdapter.BotherMeNoteInfo reqNote = dataAdapter.fetchBotherMeNote(id);
				dataAdapter.close();
				bitmap = DrawingHelpers.getSheetBitmap(dataAdapter, bitmap, maskBitmap, reqNote);
				
				// Write this stuff to cache.
				FileOutputStream out = dataAdapter.openSheetFileOutput(id);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			}
			
			double scaleFactor = (double) width / bitmap.getWidth();
			
			View editThis = findViewById(R.id.noteEditLeft);
			// If noteEditLeft is already laid out, is tall enough and reaches near the bottom of
			// the screen, the bitmap is fitted inside that view instead of scaled to the computed
			// width.
			if (editThis.getHeight() > 100 &&
					editThis.getHeight() > editThis.getWidth() / 3 &&
					editThis.getBottom() > height - 128)
				scaleFactor = Math.min(
						(double) editThis.getWidth() / bitmap.getWidth(),
						(double) editThis.getHeight() / bitmap.getHeight());
			
			if (bitmap.getWidth() > 458 && scaleFactor > 1) {
				// No upscaling for large sheets.
				scaleFactor = 1;
			}

			int shiftHeight = (int)(bitmap.getHeight() * scaleFactor);
			int shiftWidth = (int)(bitmap.getWidth() * scaleFactor);
			editThis.setLayoutParams(new LinearLayout.LayoutParams(shiftWidth, shiftHeight));

			// Calculate font size again, now enlarged.
			textField.setTextSize((int) (fontSize * shiftWidth / DrawingHelpers.masterSize[0] /
					this.getResources().getDisplayMetrics().density + 0.5));
			
			Bitmap background = bitmap;
			if (scaleFactor != 1)
				background = Bitmap.createScaledBitmap(bitmap, shiftWidth, shiftHeight, false);

			BitmapDrawable d = new BitmapDrawable(getResources(), background);
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
				textField.setBackgroundDrawable(d);
			else
				textField.setBackground(d);
			
			// factorX maps master-sheet coordinates to on-screen pixels, so the template's
			// writable rectangle becomes padding that confines the text to it.
			float widthRatio = (float) bitmap.getWidth() / DrawingHelpers.masterSize[0];
			double factorX = widthRatio * scaleFactor;
			int padLeft = (int) (TemplateManager.getWritableAreaX(this.sheetType) * factorX);
			// padTop is still in master units here, moved up by the font's extra line space scaled
			// by fontSize / 30; it is multiplied by factorX only when the padding is set.
			int padTop = TemplateManager.getWritableAreaY(this.sheetType) -
					(fontType < DrawingHelpers.lineSpaceAdd.length ? 
							DrawingHelpers.lineSpaceAdd[fontType] : 0) * fontSize / 30;
			int padRight = shiftWidth - (int) ((TemplateManager.getWritableAreaX(this.sheetType) + 
					TemplateManager.getWritableAreaWidth(this.sheetType)) * factorX);
			int padBottom = shiftHeight - (int) (factorX *
					(TemplateManager.getWritableAreaY(this.sheetType) + 
							TemplateManager.getWritableAreaHeight(this.sheetType) + 4));
			
			textField.setPadding(padLeft, (int)(padTop * factorX),
					padRight, padBottom);

			Paint paint = new Paint();
			paint.setTextSize(textField.getTextSize());
			paint.setTypeface(textField.getTypeface());
			paint.setShadowLayer(
					fontType < DrawingHelpers.typeFace.length &&
					DrawingHelpers.typeFace[fontType] != null &&
					DrawingHelpers.fontName[fontType].startsWith("Impact") ? 8 : 0,
					0, 0, Color.BLACK);
			
			// Measures one line with a Paint configured like the field, so the line limit matches
			// the real rendered spacing.
			float lineHeight = paint.getFontSpacing() * (fontType < 
					DrawingHelpers.lineSpaceMult.length ? 
							DrawingHelpers.lineSpaceMult[fontType] : 1);
			
			// The writable height plus the same extra space and 4 units, converted to screen
			// pixels and divided by one line height, gives the number of lines that fit.
			int lineCount = TemplateManager.getWritableAreaHeight(this.sheetType) + 
					(fontType < DrawingHelpers.lineSpaceAdd.length ? 
							DrawingHelpers.lineSpaceAdd[fontType] : 0) * fontSize / 30 + 4;
			lineCount = (int) (lineCount * widthRatio * scaleFactor / lineHeight);
			textField.setMaxLines(lineCount);

				
		} catch (Throwable t) {
			new StringBuilder().append("renewBackground(): ").append(t);
		}

	}

	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig != null)
			super.onConfigurationChanged(newConfig);
		
		DataAdapter l_dataAdapter = new DataAdapter();
		l_dataAdapter.open(true);
		if (id != -1) {
			DataAdapter.BotherMeNoteInfo reqNote = l_dataAdapter.fetchBotherMeNote(id);
			if (reqNote != null) {
				long receiveTime = reqNote.getReceiveTime();
				long expirationTime = reqNote.getAutoDeleteTime();
				// Notes that have both a receive time and an auto-delete time get FLAG_SECURE on
				// the window, which keeps their content out of screenshots.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					if (receiveTime > 0 && expirationTime > 0)
						this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
		l_dataAdapter.close();
		
		setContentView(R.layout.note_edit);
		
		View edit = findViewById(R.id.editTextField);
		edit.setOnFocusChangeListener(this);
		textField = (EditText) edit;
		
		//Fill view with note values.
		saveButton = (ImageButton) findViewById(R.id.saveButton);
		if (sheetType == -1) {
			sheetType = 0;
			hue = TemplateManager.getHueValue(0);
		}
		
		// Note fields are read from the database only when no text exists yet, so edits kept
		// across a rotation or a restore are not overwritten.
		if (noteText == null) {
			l_dataAdapter.open(true);
			DataAdapter.BotherMeNoteInfo reqNote = l_dataAdapter.fetchBotherMeNote(id);
			if (reqNote != null) {
				sheetType = reqNote.getSheetType();
				hue = reqNote.getHueValue();
				hasSolidColor = reqNote.hasSolidColor();
				paintColor = reqNote.getPaintColor();
				noteText = reqNote.getText();
				fontType = reqNote.getFontType();
				fontSize = reqNote.getFontSize();
				fontAlign = reqNote.getFontAlign();
				fontPath = reqNote.getFontPath();
				hasPhoto = reqNote.hasPhoto();
				hasScaledPhoto = reqNote.hasScaledPhoto();
				l_dataAdapter.close();

				// A note stored with expiration time 0 starts with the aging checkbox unchecked.
				if (reqNote.getExpirationTime() == 0) {
					CheckBox checkThis = (CheckBox) findViewById(R.id.agingEffectCheckBox);
					if (checkThis != null)
						checkThis.setChecked(false);
				}
			} else
				l_dataAdapter.close();
		}
		textField.setGravity(fontAlign);
		textField.setTextColor(paintColor);
		renewBackground();
		
		// The text is set before the TextWatcher is added further down, so loading the note does
		// not mark it modified.
		textField.setText(EmojiSupport.getEmotifiedText(noteText, (int) textField.getTextSize(), true));

		// Set cursor to the end
		textField.post(new Runnable() {
			@Override
			public void run() {
				if (textField.getSelectionEnd() == 0)
					textField.setSelection(textField.getText().length());
			}
		});

		updateSaveButton();

		textField.addTextChangedListener(this);
		textField.requestFocus();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Exceptions here are printed and ignored so that saving state cannot end the activity.
		try {
			View edit = findViewById(R.id.editTextField);
			outState.putString("String", (((EditText) edit).getText().toString()));
			outState.putInt("Color", paintColor);
			outState.putInt("Hue", hue);
			outState.putBoolean("HasSolidColor", hasSolidColor);
			outState.putInt("Sheet", sheetType);
			outState.putInt("Font", fontType);
			outState.putInt("Size", fontSize);
			outState.putInt("Align", fontAlign);
			outState.putString("FontPath", fontPath);
		} catch (RuntimeException e) {
			// If something went basically wrong, we don't want to leave the activity.
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		finishing = false;
		this.id = getIntent().getLongExtra("EXTRA_ID", -1);
		
		// An empty note takes the last paint color stored in preferences; if that is still 0, the
		// color picker opens.
		if (noteText == null || noteText.length() == 0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			paintColor = prefs.getInt("defaultPaintColor", 0);
			textField.setTextColor(paintColor);
		}
		if (paintColor == 0)
			AskPaintColor();
	}

	/**
	 * Opens the color picker with request code 1902; onActivityResult reads the chosen color from
	 * the result code.
	 */
	void AskPaintColor() {
		Intent intent = new Intent(this, ChoosePaintColorActivity.class);
		intent.putExtra("EXTRA_COLOR", paintColor);
		intent.putExtra("EXTRA_FOR_TEXT", true);
		startActivityForResult(intent, 1902);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.textField.removeTextChangedListener(this);
		this.textField.setOnFocusChangeListener(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code matches one picker started from the menu. Hue, sheet and paint color
		// arrive in the result code itself; font settings arrive in extras.
		new StringBuilder().append("onActivityResult(").append(requestCode).append(")");

		switch (requestCode) {
		case 1901:
			if (data != null) {
				hue = resultCode;
				hasSolidColor = data.getExtras().getBoolean("EXTRA_SOLID_COLORS", false);
				renewBackground();
				modified = true;
				
			}
			break;

		case 1902:
			// A result code of 0 keeps the current color and falls back to black only when no
			// color was set. The outcome becomes the default for future notes.
			if (resultCode != 0)
				paintColor = resultCode;
			else if (paintColor == 0)
				// Use black if no color was chosen.
				paintColor = Color.BLACK;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().putInt("defaultPaintColor", paintColor).apply();

			textField.setTextColor(paintColor);
			modified = true;
			break;

		case 1903:
			if (data != null) {
				// Set new sheet and its color.
				sheetType = resultCode;
				hue = TemplateManager.getHueValue(resultCode);
				hasSolidColor = false;
				renewBackground();
				modified = true;
			}
			break;

		case 1904:
			if (resultCode == RESULT_OK && data != null) {
				Bundle b = data.getExtras();
				fontType = b.getInt("EXTRA_FONT", 0);
				fontSize = b.getInt("EXTRA_SIZE", 30);
				fontAlign = b.getInt("EXTRA_ALIGN", 1);
				fontPath = b.getString("EXTRA_FONTPATH");
				renewBackground();
				// The text is rebuilt from noteText so the emoji images are sized to the new text
				// size.
				textField.setText(EmojiSupport.getEmotifiedText(noteText, (int) textField.getTextSize(), true));
				modified = true;
			}
		}

		if (modified)
			updateSaveButton();

	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.text_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		PreferenceManager.getDefaultSharedPreferences(this);

		MenuItem changeColor = menu.findItem(R.id.text_changeColor);
		if (changeColor != null) {
			// Sheet color can be changed when the note has no photo, has a scaled photo, or its
			// sheet has a mask, and never while hue is 360.
			boolean hasMask = TemplateManager.getMaskBitmap(this, sheetType) != null;
			
			// Change color only for sheets that can change color, or for which
			// you can set a custom mask.
			boolean enable = (!hasPhoto || hasScaledPhoto || hasMask) && hue != 360;
			changeColor.setVisible(enable);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressLint("ServiceCast")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			// Same as if close was pushed.
			onDiscardButtonClick(null);
			return true;

		case R.id.text_changeColor:
			Intent intent = new Intent(this, ChooseSheetColorActivity.class);
			intent.putExtra("EXTRA_HUE", hue);
			intent.putExtra("EXTRA_ID", id);
			intent.putExtra("EXTRA_SOLID_COLORS", hasSolidColor);
			startActivityForResult(intent, 1901);
			return true;

		case R.id.text_paintColor:
			AskPaintColor();
			return true;

		case R.id.text_changeFont:
			intent = new Intent(this, ChooseFontActivity.class);
			intent.putExtra("EXTRA_FONT", fontType);
			intent.putExtra("EXTRA_SIZE", fontSize);
			intent.putExtra("EXTRA_ALIGN", fontAlign);
			intent.putExtra("EXTRA_FONTPATH", fontPath);
			startActivityForResult(intent, 1904);
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a grid of emoji in a dialog. A tapped emoji is converted to a span sized to the
	 * current text and inserted, together with a space, at the cursor, or appended when the field
	 * has no focus.
	 */
	public void onInsertEmo(View view) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.emo_chooser,
				(ViewGroup) findViewById(R.id.layout_root));
		GridView gridview = (GridView) layout.findViewById(R.id.gridview);
		gridview.setAdapter(new ImageAdapter());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				renewBackground();
				Spannable s = EmojiSupport.getEmotifiedText(EmojiSupport.mEmoDefaultStrings[position],
						(int) textField.getTextSize(), true);

				if (textField.hasFocus() && (textField.getSelectionStart() >= 0)) {
					textField.getText().insert(textField.getSelectionStart(), " ");
					textField.getText().insert(textField.getSelectionStart(), s);
				} else {
					textField.getText().append(" ");
					textField.getText().append(s);
				}

				try {
					alertDialog.dismiss();
				} catch (Exception e) {
				}
			}
		});
		alertDialog.show();
	}

	/**
	 * Shows a progress dialog, snapshots the text on the UI thread, runs generateNote off the UI
	 * thread, then reports the outcome and finishes the activity. An error toast is shown when
	 * generateNote returns false.
	 */
	private class CommitChangesTask extends AsyncTask<Void, Long, Boolean> {

		public CommitChangesTask(boolean flag) {
			alwaysOnTop = flag;
		}
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = ProgressDialog
						.show(TextNoteActivity.this, null, getResources()
								.getString(R.string.saving), true);
			} catch (Exception e) {
			}

			EditText edit = (EditText) findViewById(R.id.editTextField);
			text = edit.getText().toString();
		}

		@SuppressLint("WorldReadableFiles")
		@SuppressWarnings("deprecation")
		@Override
		protected Boolean doInBackground(Void... args) {
			return generateNote();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog may be missing if show() failed in onPreExecute, so the resulting
			// exception is ignored.
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
			}

			if (!result)
				Toast.makeText(App.getContext(), App.getContext().getResources().getString(
						android.R.string.dialog_alert_title)
						+ ": " + errorMsg, Toast.LENGTH_LONG).show();

			// The caller receives the note id and the always-on-top choice under both the OK and
			// the canceled result.
			Intent returnIntent = new Intent(TextNoteActivity.this, TextNoteActivity.class);
			returnIntent.putExtra("EXTRA_ALWAYS_ONTOP", alwaysOnTop);
			returnIntent.putExtra("EXTRA_ID", id);
			setResult(result ? RESULT_OK : RESULT_CANCELED,
					returnIntent);
			finish();
		}
	}

	public void onAlwaysOnTopClick(View view) {
		if (!finishing) {
			finishing = true;
			App.startAsyncTask(new CommitChangesTask(true));
		}
	}

	public void onSaveButtonClick(View view) {
		if (!finishing) {
			finishing = true;
			App.startAsyncTask(new CommitChangesTask(false));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with unsaved changes starts one commit and consumes the key; the commit finishes
		// the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && modified) {
			if (!finishing) {
				finishing = true;
				App.startAsyncTask(new CommitChangesTask(false));
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Ignored once a commit has started, so a pending save cannot be overridden by a cancel
	 * result.
	 */
	public void onDiscardButtonClick(View view) {
		if (!finishing) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void updateSaveButton() {
		saveButton.setEnabled(modified);
	}

	@Override
	public void afterTextChanged(Editable s) {
		modified = true;
		updateSaveButton();
		// Keeps noteText in step with the field so that re-rendering on a focus or font change
		// restores the current text.
		noteText = s.toString();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Unused
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		// Unused
	}

	/**
	 * Runs on the background thread. It loads the note, copies the current style fields and the
	 * text snapshot into it, stores it, and renders its image and preview. It returns false when
	 * the update or the render fails, with errorMsg set for the toast.
	 */
	boolean generateNote() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean result = true;
		
		boolean isFromChat = getIntent().getBooleanExtra("EXTRA_IS_FROM_CHAT", false);

		// The first save that is not from chat forces always-on-top once; the preference flag
		// stops it from happening again.
		if (!prefs.getBoolean("forcedAlwaysOnTopOnce", false) && ! isFromChat) {
			this.alwaysOnTop = true;
			prefs.edit().putBoolean("forcedAlwaysOnTopOnce", true).apply();
		}

		dataAdapter.open(false);
		DataAdapter.BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(this.id);

		// Current time shifted by the server offset, which is multiplied by 1000L and so is kept
		// in seconds.
		long t = (System.currentTimeMillis() + 1000L * App.mDiffNosServerTimeVsLocalTime);
		long expirationTime = 0;
		CheckBox checkThis = (CheckBox) findViewById(R.id.agingEffectCheckBox);
		// With the aging box checked, the expiration is set 7 days ahead, using the same server
		// offset.
		if (checkThis != null && checkThis.isChecked()) {
			// Apply aging effect: the note expires in 7 days.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, 7);
			expirationTime = cal.getTimeInMillis() + 1000L * App.mDiffNosServerTimeVsLocalTime;
		}
		
		if (note != null) {
			note.setCreationTime(t);
			note.setExpirationTime(expirationTime);
			note.setSheetType(this.sheetType);
			note.setHueValue(this.hue);
			note.setSolidColor(this.hasSolidColor);
			note.setPaintColor(this.paintColor);
			note.setFontType(this.fontType);
			note.setFontSize(this.fontSize);
			note.setFontAlign(this.fontAlign);
			note.setFontPath(this.fontPath);

			note.setText(this.text);
			boolean success = false;
			
			if (dataAdapter.updateBotherMeNote(note))
				success = true;
			else
				errorMsg = "Updating note in database failed.";

			if (success) {
				// A null result from the render counts as failure even though the database update
				// succeeded.
				if (DrawingHelpers.renderAndSaveNoteAndPreview(this, dataAdapter, note) == null)
					result = false;
				
				if (!result)
					errorMsg = "renderAndSaveNoteAndPreview failed.";
			} else
				result = false;
		} else {
			errorMsg = "Getting note to modify from database failed.";
			result = false;
		}

		dataAdapter.close();
		return result;
	}

	/**
	 * Feeds EmojiSupport.mEmoPics to the emoji grid as square cells of 48 dp, reusing a recycled
	 * ImageView when one is passed in.
	 */
	public class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return EmojiSupport.mEmoPics.length;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(TextNoteActivity.this);
				imageView.setLayoutParams(new GridView.LayoutParams((int) 
						(48 * TextNoteActivity.this.getResources().getDisplayMetrics().density), 
						(int) (48 * TextNoteActivity.this.getResources().getDisplayMetrics().density)));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(8, 8, 8, 8);
			} else
				imageView = (ImageView) convertView;
			imageView.setImageResource(EmojiSupport.mEmoPics[position]);
			
			return imageView;
		}
	}

	/**
	 * Any focus change re-renders the background and resets the text from noteText. Focus gained
	 * by the text field also asks for the soft keyboard.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		renewBackground();
		int selection = textField.getSelectionEnd();
		textField.removeTextChangedListener(this);
		textField.setText(EmojiSupport.getEmotifiedText(noteText, (int) textField.getTextSize(), true));
		textField.addTextChangedListener(this);
		if (selection >= 0 && selection <= textField.getText().length())
			textField.setSelection(selection);
		
		if (v.equals(textField) && hasFocus)
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.
					SOFT_INPUT_STATE_VISIBLE);
	}

}
