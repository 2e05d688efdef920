/*
 * Lets the user draw on a note's sheet: touches on a SurfaceView add freehand strokes, erase
 * strokes near the finger, or, through MultiTouchController, move, scale and rotate the newest
 * stroke, and buttons add ready-made shapes. Strokes are kept in paths in master-sheet
 * coordinates; draw paints the background bitmap and all paths, and the shared scale field
 * converts between those coordinates and screen pixels. onResume loads the note's strokes, sheet
 * and background through DataAdapter and TemplateManager, pickers report back through
 * onActivityResult, and saving runs CommitChangesTask, whose generateNote writes the database row
 * and files before the activity finishes.
 */
package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.metalev.multitouch.controller.MultiTouchController;

/**
 * Acts as its own touch listener, surface callback and MultiTouchController canvas; the
 * controller's object type is a DrawingPath, but the callbacks below always work on the newest
 * path.
 */
public class DrawNoteActivity extends AppCompatActivity implements View.OnTouchListener, SurfaceHolder.Callback,
        MultiTouchController.MultiTouchObjectCanvas<DrawingHelpers.DrawingPath> {

    /**
     * Saves off the UI thread: shows a progress dialog, runs generateNote in the background, then
     * finishes the activity in every case, with RESULT_OK only when every save step succeeded.
     */
    private class CommitChangesTask extends AsyncTask<Void, Long, Boolean> {
        /**
         * Writes the flag into the activity's own alwaysOnTop field rather than into the task, so
         * generateNote can still force it to true, and the result intent carries whatever value is
         * left after that.
         */
        public CommitChangesTask(boolean alwaysOnTop) {
            DrawNoteActivity.this.alwaysOnTop = alwaysOnTop;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(DrawNoteActivity.this, null, getResources().getString(R.string.saving), true);
        }

        @SuppressLint("WorldReadableFiles")
        @Override
        protected Boolean doInBackground(Void... params) {
            return generateNote();
        }

        /**
         * Any exception from dismissing the dialog is ignored so that the result is still set and
         * the activity still finishes.
         */
        protected void onPostExecute(Boolean success) {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception ignored) {
            }

            // On failure errorMsg holds the text set by the last failing step of generateNote.
            if (!success) {
                Toast.makeText(App.getContext(), App.getContext().getResources().getString(android.R.string.dialog_alert_title)
                        + ": " + errorMsg, Toast.LENGTH_LONG).show();
            }

            // The result carries the note id and the final always-on-top choice whatever the
            // outcome; only the result code tells success from failure.
            Intent data = new Intent(App.getContext(), DrawNoteActivity.class);
            data.putExtra("EXTRA_ALWAYS_ONTOP", alwaysOnTop);
            data.putExtra("EXTRA_ID", idFromIntent);

            setResult(success ? RESULT_OK : RESULT_CANCELED, data);
            DrawNoteActivity.this.finish();
        }
    }

    /**
     * Request codes for startActivityForResult; onActivityResult tells the returning picker apart
     * by them.
     */
    private final static int GET_COLOR = 1801;
    private final static int COLOR_SCHEME = 1802;
    private final static int CHANGE_SHEET = 1803;
    private final static int CHANGE_TYPE = 1804;
    /**
     * Set once the paint color picker has been launched, so onResume opens it only for an empty
     * drawing and only once; saved across recreation.
     */
    private boolean alreadyAskedForPaintColor = false;
    /**
     * Once true, recalcBackground does nothing more and renewBackground stops reading the cached
     * result image, rebuilding from the sheet template instead. Not written to the instance state.
     */
    private boolean alreadyUndone = false;
    /**
     * Time of the last redraw during a pinch or drag, on the same shifted clock as
     * setPositionAndScale; static, so it is shared by all instances.
     */
    static long lastDrawn = 0;

    private Context context;
    private boolean alwaysOnTop;
    private long idFromIntent;
    private ProgressDialog progressDialog;
    /**
     * Guards onResume so its loading runs once per pause; starts true so the first resume loads.
     */
    private boolean isPaused = true;
    /**
     * Set when a save starts; blocks a second CommitChangesTask and makes discard do nothing.
     */
    private boolean finishing;
    /**
     * 0 draws, 1 erases whole paths, 2 moves, scales and rotates the newest path;
     * onChangeModeClick cycles through them.
     */
    private int operationMode = 0; // draw
    /**
     * -1 means not yet known; onResume then takes the newest path's width or the stored default.
     * Only 3, 5 and 8 have a button image.
     */
    private int lineWidth = -1;
    /**
     * -1 means unknown until onResume reads it from the note or the default preference.
     */
    private int sheetType = -1;
    /**
     * With hasSolidColor the hue is absolute; otherwise onResume uses it as a shift from the
     * template's own hue. A hue of 360 hides the change-color menu item.
     */
    private int hue = -1;
    private boolean hasSolidColor = false;
    private int targetSaturation = 130;
    private int paintColor = Color.BLACK;
    private float ageInDays;
    /**
     * Together with hasScaledPhoto and the sheet mask this decides whether onPrepareOptionsMenu
     * offers the change-color item.
     */
    private boolean hasPhoto = false;
    private boolean hasScaledPhoto = false;
    /**
     * Background bitmap drawn under the paths; its size decides the scale computed in draw.
     */
    private Bitmap photo = null;
    private SurfaceView surfaceView;
    private SurfaceHolder holder;
    /**
     * Drawing area size used by draw to fit the background; surfaceChanged may clamp it to the
     * background's size.
     */
    private float surfaceViewWidth;
    private float surfaceViewHeight;
    /**
     * Raw list of DrawingHelpers.DrawingPath in master-sheet coordinates, oldest first. When a
     * path is selected its last entry is replaced by currentRotPath, so transforms of the newest
     * path show up here directly.
     */
    private ArrayList paths;
    /**
     * Enabled only while modified is true; updateSaveButton keeps it in step.
     */
    private ImageButton saveButton;
    /**
     * Screen pixels per master-sheet unit, recomputed by each draw; touch positions are divided by
     * it and path centres multiplied by it, so it must be current before a stroke starts.
     */
    private float scale = 1.0f;
    /**
     * Unsaved-changes flag; a back press with it set saves instead of leaving.
     */
    boolean modified = false;

    private MultiTouchController<DrawingHelpers.DrawingPath> multiTouchController = new MultiTouchController<>(this);
    /**
     * Untransformed geometry of the newest path; the multi-touch controller always gets this
     * object as the dragged one.
     */
    private DrawingHelpers.DrawingPath currentOrigPath;
    /**
     * Transformed copy of currentOrigPath that is actually stored in paths and drawn.
     */
    private DrawingHelpers.DrawingPath currentRotPath;
    /**
     * Centre of currentOrigPath in screen pixels (master coordinates times scale), the pivot for
     * rotation and scaling.
     */
    private float origPathPosX;
    private float origPathPosY;
    /**
     * Offset, scale and angle applied to currentOrigPath to get currentRotPath; it starts at the
     * centre with scale 1 and angle 0, which leaves the path where it was.
     */
    private MultiTouchController.PositionAndScale rotPathPosAndScale;
    private String errorMsg = null;

    /**
     * Restores the drawing after recreation. The newest restored path gets a fresh transformed
     * copy so it can be moved, and recalcBackground rebuilds the background;
     * onConfigurationChanged(null) then builds the layout, the null telling it to skip the
     * superclass call.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        if (savedInstanceState != null) {
            paths = savedInstanceState.getParcelableArrayList("PathArray");
            alreadyAskedForPaintColor = savedInstanceState.getBoolean("AskedColor");
            paintColor = savedInstanceState.getInt("Color");
            hue = savedInstanceState.getInt("Hue");
            hasSolidColor = savedInstanceState.getBoolean("HasSolidColor");
            sheetType = savedInstanceState.getInt("Sheet");
            modified = savedInstanceState.getBoolean("Modified");
            lineWidth = savedInstanceState.getInt("LineWidth");
            operationMode = savedInstanceState.getInt("OperrationMode");

            // calcOrigCenter uses scale, still 1.0 here because draw has not run yet, so the
            // centre here equals the plain master-coordinate average.
            if (paths != null && paths.size() > 0) {
                currentOrigPath = (DrawingHelpers.DrawingPath) (paths.get(paths.size() - 1));
                calcOrigCenter();
                calcRotPath(true);
                paths.set(paths.size() - 1, currentRotPath);

                recalcBackground();
            }
        }

        onConfigurationChanged(null);

        // Shows the up arrow in the action bar; onOptionsItemSelected treats it as discard.
        if (Build.VERSION.SDK_INT >= 11) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Registers this activity with App as the current one on each start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        App.setCurrentActivity(DrawNoteActivity.this);
    }

    /**
     * Rebuilds the whole layout and rewires the surface and buttons on each configuration change,
     * and is also called directly from onCreate. The mode button image is chosen from
     * operationMode so it survives recreation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig != null) {
            super.onConfigurationChanged(newConfig);
        }

        Intent startingIntent = getIntent();
        idFromIntent = startingIntent.getLongExtra("EXTRA_ID", -1);

        long receiveTime = 0;
        long autoDeleteTime = 0;
        DataAdapter dataAdapter = new DataAdapter();
        dataAdapter.open(true);
        DataAdapter.BotherMeNoteInfo info;
        // The window is marked secure, which blocks screenshots, only when the note has both a
        // receive time and an auto-delete time above zero.
        if (idFromIntent != -1 && ((info = dataAdapter.fetchBotherMeNote(idFromIntent)) != null)) {
            receiveTime = info.getReceiveTime();
            autoDeleteTime = info.getAutoDeleteTime();
            if (Build.VERSION.SDK_INT >= 11 && receiveTime > 0 && autoDeleteTime > 0) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
        dataAdapter.close();

        // Setting the content view again replaces the views, so surfaceView, holder and saveButton
        // must be looked up afresh after it.
        this.setContentView(R.layout.note_edit_draw);

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceView.setOnTouchListener(this);
        holder = surfaceView.getHolder();
        holder.addCallback(this);

        ImageButton changeModeButton = (ImageButton) findViewById(R.id.drawEraseMode);
        changeModeButton.setImageResource(
                (operationMode == 1) ? R.drawable.eraser : (
                        (operationMode == 0) ? R.drawable.draw : R.drawable.resize));
        saveButton = (ImageButton) findViewById(R.id.saveButton);

        updateSaveButton();
    }

    /**
     * Each key written here is read back in onCreate under the same name, including the spelling
     * OperrationMode; renaming one side alone loses that value. The background bitmap and
     * alreadyUndone are not saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            outState.putParcelableArrayList("PathArray", paths);
            outState.putBoolean("AskedColor", alreadyAskedForPaintColor);
            outState.putInt("Color", paintColor);
            outState.putInt("Hue", hue);
            outState.putBoolean("HasSolidColor", hasSolidColor);
            outState.putInt("Sheet", sheetType);
            outState.putBoolean("Modified", modified);
            outState.putInt("LineWidth", lineWidth);
            outState.putInt("OperrationMode", operationMode);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the background into photo. The cached result image for this note is used if it exists
     * and no undo or recolor has happened; otherwise the sheet template is tinted with its mask
     * for the note and, when the note has text, a mutable copy gets the text drawn on it. Errors
     * are caught here, so callers must cope with photo still being null.
     */
    public void renewBackground() {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inTargetDensity = DisplayMetrics.DENSITY_HIGH;

        DataAdapter dataAdapter = new DataAdapter();
        FileInputStream fis = null;
        try {
            // try using the saved image from an earlier semi-run
            File rendered = dataAdapter.getResultFile(idFromIntent);
            if (rendered.exists() && !alreadyUndone) {
                // The whole file is read into memory with one read call into a buffer sized by the
                // file length cast to int.
                byte[] buffer = new byte[(int) rendered.length()];

                fis = dataAdapter.openResultFileInput(idFromIntent);
                fis.read(buffer);

                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                photo = BitmapFactory.decodeStream(bais);
            } else {
                Bitmap photoSheetUncolored = TemplateManager.getSheetBitmap(context, sheetType);
                if (photoSheetUncolored != null) {
                    Bitmap mask = TemplateManager.getMaskBitmap(context, sheetType);
                    dataAdapter.open(true);
                    DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(idFromIntent);
                    dataAdapter.close();
                    photo = DrawingHelpers.getSheetBitmap(dataAdapter, photoSheetUncolored, mask, info);
                    if ((photo != null) && (info != null)
                            && (info.getText() != null) && (info.getText().length() > 0)) {
                        // Decoded bitmaps may be immutable and a Canvas needs a mutable one, so
                        // text is drawn on an ARGB_8888 mutable copy.
                        photo = photo.copy(Bitmap.Config.ARGB_8888, true);
                        DrawingHelpers.renderTextOnIt(new Canvas(photo), info, new Matrix());
                    }
                }
            }
        } catch (Throwable t) {
            new Exception("renewBackground(): " + t);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Loads state once per pause, guarded by isPaused. Paths come from the drawing file only when
     * none were restored; if reading fails the list is emptied. Then paint color, line width,
     * sheet settings and the background are filled in, each only if still unknown.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (isPaused) {
            isPaused = false;
            finishing = false;
            idFromIntent = this.getIntent().getLongExtra("EXTRA_ID", -1);

            if (paths == null) {
                paths = new ArrayList();
                DataAdapter dataAdapter = new DataAdapter();
                dataAdapter.open(true);
                DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(idFromIntent);
                if (info != null) {
                    hasPhoto = info.hasPhoto();
                    hasScaledPhoto = info.hasScaledPhoto();
                    ageInDays = info.getAgeInDays();
                    if (info.getExpirationTime() == 0) { // default on expiration == 0
                        CheckBox cb = (CheckBox) findViewById(R.id.agingEffectCheckBox);
                        if (cb != null) {
                            cb.setChecked(false); // make it disabled by default
                        }
                    }
                    boolean failed = false;
                    try {
                        paths = dataAdapter.getPathsFromDrawingFile(idFromIntent);
                    } catch (Exception ex) {
                        new Exception("onResume(): " + ex);
                        failed = true;
                    }
                    // paths was set to a new list before the read, so when the read throws before
                    // assigning, clear works on that empty list.
                    if (failed) {
                        paths.clear();
                    }
                } else {
                    new Exception("Error: cant fetch note " + idFromIntent);
                }
                dataAdapter.close();
            }

            // Covers a null returned by the drawing-file read.
            if (paths == null) {
                paths = new ArrayList();
            }

            // An empty drawing opens the color picker once; otherwise, if the picker was never
            // shown, the pen keeps the color of the newest path.
            if (paths.isEmpty() && !alreadyAskedForPaintColor) {
                AskPaintColor();
            } else if (!alreadyAskedForPaintColor) {
                paintColor = ((DrawingHelpers.DrawingPath) (paths.get(paths.size() - 1))).paintColor;
            }

            // Width order: the value restored from state, then the newest path's width truncated
            // to int, then the defaultLineWidth preference, with 5 when that is unset.
            if (!paths.isEmpty() && lineWidth == -1) {
                lineWidth = (int) ((DrawingHelpers.DrawingPath) (paths.get(paths.size() - 1))).paintStrokeWidth;
            }
            if (lineWidth == -1) {
                lineWidth = PreferenceManager.getDefaultSharedPreferences(context).getInt("defaultLineWidth", 5);
            }
            setLineWidthImage();

            // Sheet settings come from the note; a sheetType of -1 stored in the note falls back
            // to the defaultSheetType preference and that template's base hue.
            if (photo == null) {
                DataAdapter dataAdapter = new DataAdapter();
                dataAdapter.open(true);
                DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(idFromIntent);
                if (sheetType == -1 && info != null) {
                    sheetType = info.getSheetType();
                    hue = info.getHueValue();
                    hasSolidColor = info.hasSolidColor();
                    targetSaturation = info.getTargetSaturation();
                    if (sheetType == -1) {
                        sheetType = PreferenceManager.getDefaultSharedPreferences(this).getInt("defaultSheetType", 0);
                        hue = TemplateManager.getHueValue(sheetType);
                        hasSolidColor = false;
                    }
                }
                dataAdapter.close();
                renewBackground();
            } else if (sheetType == -1) {
                sheetType = 0;
                hue = TemplateManager.getHueValue(sheetType);
                hasSolidColor = false;
            }
            // Last resort when renewBackground produced nothing: the plain template tinted here.
            // Example: template base hue 200 and note hue 230 without solid color shift it by 30;
            // with solid color, 230 is passed as is.
            if (photo == null) {
                photo = TemplateManager.getSheetBitmap(this, sheetType);
                if (photo != null) {
                    photo = DrawingHelpers.getColoredBitmap(photo,
                            hasSolidColor ? hue : (hue - TemplateManager.getHueValue(sheetType)),
                            hasSolidColor, targetSaturation, ageInDays);
                }
            }
        }
    }

    /**
     * Drops references to the context and background and closes any progress dialog still shown,
     * ignoring errors from it.
     */
    @Override
    protected void onDestroy() {
        context = null;
        photo = null;
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * The picker returns the color as its result code; see the GET_COLOR case in onActivityResult.
     */
    void AskPaintColor() {
        Intent intent = new Intent(this, ChoosePaintColorActivity.class);
        intent.putExtra("EXTRA_COLOR", paintColor);
        startActivityForResult(intent, GET_COLOR);
        alreadyAskedForPaintColor = true;
    }

    /**
     * Only marks the activity paused so the next onResume reloads; the drawing stays in memory.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (!isPaused) {
            isPaused = true;
        }
    }

    /**
     * Pickers report their choice through the result code itself: a color, a hue or a sheet type.
     * The note id is read again from the starting intent first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        new Exception("onActivityResult(" + requestCode + ")");
        Intent startingIntent = getIntent();
        idFromIntent = startingIntent.getLongExtra("EXTRA_ID", -1);

        switch (requestCode) {
            case CHANGE_TYPE:
                if (resultCode == RESULT_OK && data != null) {
                    modified = true;
                    if (data.getExtras().getInt("EXTRA_TILES", 0) > 0) {
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
                        sharedPrefs.edit().putInt("ourWallPaperPix", 16777215).apply();
                    }
                }
                break;
            // A result code of 0 keeps the current color, or black if that is also 0; every return
            // from this picker switches to draw mode.
            case GET_COLOR:
                if (resultCode != 0)
                    paintColor = resultCode;
                else if (paintColor == 0)
                    paintColor = Color.BLACK;
                changeModeTo(0); // draw
                break;
            // recalcBackground runs first and sets alreadyUndone, so the following renewBackground
            // skips the cached result image and rebuilds from the template. On later calls
            // recalcBackground does nothing.
            case COLOR_SCHEME:
                if (data != null) {
                    hue = resultCode;
                    hasSolidColor = data.getExtras().getBoolean("EXTRA_SOLID_COLORS", false);
                    recalcBackground();
                    renewBackground();
                    modified = true;
                }
                break;
            // Choosing a sheet resets the hue to that template's base hue and turns off solid
            // color.
            case CHANGE_SHEET:
                if (data != null) {
                    sheetType = resultCode;
                    hue = TemplateManager.getHueValue(resultCode);
                    hasSolidColor = false;
                    recalcBackground();
                    renewBackground();
                    modified = true;
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.draw_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hides the change-color item when the note has a photo that is not scaled and the sheet has
     * no mask, or when hue is 360.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        PreferenceManager.getDefaultSharedPreferences(this);

        MenuItem changeColor = (MenuItem) menu.findItem(R.id.draw_changeColor);
        boolean hasMask = TemplateManager.getMaskBitmap(this, sheetType) != null;
        if (changeColor != null) {
            if ((hasPhoto && !hasScaledPhoto && !hasMask) || (hue == 360)) {
                changeColor.setVisible(false);
            } else {
                changeColor.setVisible(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressLint("ServiceCast")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onDiscardButtonClick(null);
                return true;
            case R.id.draw_paintColor:
                AskPaintColor();
                return true;
            case R.id.draw_changeColor:
                Intent intent = new Intent(this, ChooseSheetColorActivity.class);
                intent.putExtra("EXTRA_HUE", hue);
                intent.putExtra("EXTRA_ID", idFromIntent);
                startActivityForResult(intent, COLOR_SCHEME);
                return true;
            // Undo drops the newest path. If none remain, draw mode is chosen (saving then deletes
            // the drawing file). Otherwise the new last path gets a fresh rotated copy for resize
            // mode.
            case R.id.draw_undo:
                if (paths != null && !paths.isEmpty()) {
                    paths.remove(paths.size() - 1);

                    if (paths.isEmpty()) {
                        changeModeTo(0); // draw
                    } else {
                        currentOrigPath = (DrawingHelpers.DrawingPath) (paths.get(paths.size() - 1));
                        calcOrigCenter();
                        calcRotPath(true);
                        paths.set(paths.size() - 1, currentRotPath);
                    }
                    modified = true;
                    recalcBackground();
                    draw();
                    updateSaveButton();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves with always-on-top requested; finishing makes repeated taps start only one save.
     */
    public void onAlwaysOnTopClick(View v) {
        if (!finishing) {
            finishing = true;
            App.startAsyncTask(new CommitChangesTask(true));
        }
    }

    /**
     * Saves and counts the press in the NumSaveButtonClick value, read and written through
     * FileTransferActivity.
     */
    public void onSaveButtonClick(View v) {
        if (!finishing) {
            finishing = true;
            App.startAsyncTask(new CommitChangesTask(false));

            FileTransferActivity.putSharedPreferencesLong("NumSaveButtonClick",
                    FileTransferActivity.getSharedPreferencesLong("NumSaveButtonClick") + 1l);

        }
    }

    /**
     * Widths other than 3, 5 and 8 leave the button image unchanged.
     */
    void setLineWidthImage() {
        ImageButton lineWidhtButton = (ImageButton) findViewById(R.id.lineWidth);
        switch (lineWidth) {
            case 3:
                lineWidhtButton.setImageResource(R.drawable.line3black);
                break;
            case 5:
                lineWidhtButton.setImageResource(R.drawable.line5black);
                break;
            case 8:
                lineWidhtButton.setImageResource(R.drawable.line8black);
                break;
        }
    }

    /**
     * Cycles 3 to 5 to 8 and back to 3, then stores the width as the default for later notes; any
     * other width stays as it is but is still stored.
     */
    public void onLineWidthClick(View v) {
        switch (lineWidth) {
            case 3:
                lineWidth = 5;
                break;
            case 5:
                lineWidth = 8;
                break;
            case 8:
                lineWidth = 3;
                break;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("defaultLineWidth", lineWidth).apply();
        setLineWidthImage();
    }

    /**
     * Updates the mode and its button image. Entering erase mode with paths present makes the
     * newest path current again, replacing its list entry with a fresh copy at the identity
     * transform, so later moves act on it.
     */
    void changeModeTo(int targetMode) {
        operationMode = targetMode;
        ImageButton changeModeButton = (ImageButton) findViewById(R.id.drawEraseMode);
        changeModeButton.setImageResource(
                (operationMode == 1) ? R.drawable.eraser : (
                        (operationMode == 0) ? R.drawable.draw : R.drawable.resize));
        if ((operationMode == 1) && (paths.size() > 0)) {
            currentOrigPath = (DrawingHelpers.DrawingPath) (paths.get(paths.size() - 1));
            calcOrigCenter();
            calcRotPath(true);
            paths.set(paths.size() - 1, currentRotPath);
        }
    }

    /**
     * Steps 0 draw, 1 erase, 2 resize, then back to 0.
     */
    public void onChangeModeClick(View v) {
        int targetMode = (operationMode + 1) % 3;
        changeModeTo(targetMode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with unsaved changes starts a commit. The key is consumed, so the task's own finish
        // ends the activity.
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
     * Leaves without saving, unless a save is already running.
     */
    public void onDiscardButtonClick(View v) {
        if (!finishing) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Averages every line's two end points to get the path's centre, then converts it to screen
     * pixels. Example: lines (0,0)-(2,0) and (2,0)-(2,4) sum to x 6 and y 4; divided by 4 end
     * points that gives (1.5, 1), and with scale 2 the centre is (3, 2). A path with no lines
     * gives (0, 0).
     */
    void calcOrigCenter() {
        float posX = 0;
        float posY = 0;
        for (int i = 0; i < currentOrigPath.lines.size(); i++) {
            posX += currentOrigPath.lines.get(i).x0 + currentOrigPath.lines.get(i).x1;
            posY += currentOrigPath.lines.get(i).y0 + currentOrigPath.lines.get(i).y1;
        }
        if (currentOrigPath.lines.size() > 0) {
            posX /= 2 * currentOrigPath.lines.size();
            posY /= 2 * currentOrigPath.lines.size();
        }
        origPathPosX = posX * scale;
        origPathPosY = posY * scale;
    }

    /**
     * Rebuilds currentRotPath from currentOrigPath under rotPathPosAndScale. With firstTime a new
     * path with the same color and width is made and the transform reset to the centre with scale
     * 1 and angle 0; otherwise the current copy and transform are reused, which needs an earlier
     * firstTime call.
     */
    void calcRotPath(boolean firstTime) {
        if (firstTime) {
            currentRotPath = new DrawingHelpers.DrawingPath();
            currentRotPath.paintColor = currentOrigPath.paintColor;
            currentRotPath.paintStrokeWidth = currentOrigPath.paintStrokeWidth;

            rotPathPosAndScale = new MultiTouchController.PositionAndScale();
            rotPathPosAndScale.set(origPathPosX, origPathPosY, 1.0f, 0.0f);
        }

        // Matches the copy's line count to the original, trimming or padding with placeholder
        // lines that the loop below overwrites.
        while (currentRotPath.lines.size() > currentOrigPath.lines.size()) {
            currentRotPath.lines.remove(currentRotPath.lines.size() - 1);
        }
        while (currentRotPath.lines.size() < currentOrigPath.lines.size()) {
            currentRotPath.lines.add(new DrawingHelpers.Line(0.0f, 0.0f, 1.0f, 1.0f));
        }
        for (int i = 0; i < currentOrigPath.lines.size(); i++) {
            DrawingHelpers.Line origLine = currentOrigPath.lines.get(i);
            DrawingHelpers.Line rotLine = currentRotPath.lines.get(i);

            // Each end point becomes an angle and radius around the centre in screen pixels, the
            // transform's angle is added, and the point is placed at the transform offset with the
            // radius times its scale, then divided back into master coordinates. Example with
            // scale 1: centre (10,10) and point (20,10) give radius 10 and angle 0; with angle
            // pi/2, scale 2 and offset (10,10) it lands at (10, 30).
            double angle0 = Math.atan2(origLine.y0 * scale - origPathPosY, origLine.x0 * scale - origPathPosX) +
                    rotPathPosAndScale.getAngle();
            float radius0 = (float) Math.sqrt((origLine.x0 * scale - origPathPosX) * (origLine.x0 * scale - origPathPosX) +
                    (origLine.y0 * scale - origPathPosY) * (origLine.y0 * scale - origPathPosY));
            double angle1 = Math.atan2(origLine.y1 * scale - origPathPosY, origLine.x1 * scale - origPathPosX) +
                    rotPathPosAndScale.getAngle();
            float radius1 = (float) Math.sqrt((origLine.x1 * scale - origPathPosX) * (origLine.x1 * scale - origPathPosX) +
                    (origLine.y1 * scale - origPathPosY) * (origLine.y1 * scale - origPathPosY));

            rotLine.x0 = (rotPathPosAndScale.getXOff() + rotPathPosAndScale.getScale() * (float) Math.cos(angle0) * radius0) / scale;
            rotLine.y0 = (rotPathPosAndScale.getYOff() + rotPathPosAndScale.getScale() * (float) Math.sin(angle0) * radius0) / scale;
            rotLine.x1 = (rotPathPosAndScale.getXOff() + rotPathPosAndScale.getScale() * (float) Math.cos(angle1) * radius1) / scale;
            rotLine.y1 = (rotPathPosAndScale.getYOff() + rotPathPosAndScale.getScale() * (float) Math.sin(angle1) * radius1) / scale;
        }
    }

    /**
     * Counts taps on the shape buttons in the order line, heart, arrow, star, square, circle; any
     * tap out of order resets it to 0, and level 6 stops surfaceChanged from clamping the drawing
     * area. Static, so it lasts across instances.
     */
    private static int easterEggLevel = 0;

    /**
     * Adds a circle of 90 segments of 4 degrees each (pi/45), centred on the master sheet with a
     * radius of a quarter of the sheet height, then selects it and switches to resize mode.
     * Example: height 400 gives radius 100 around (width/2, 200).
     */
    public void onCircleButtonClick(View v) {
        if (easterEggLevel == 5) {
            easterEggLevel = 6;
        } else {
            easterEggLevel = 0;
        }

        currentOrigPath = new DrawingHelpers.DrawingPath();
        currentOrigPath.paintColor = paintColor;
        currentOrigPath.paintStrokeWidth = lineWidth;
        float cx = DrawingHelpers.masterSize[0] / 2;
        float cy = DrawingHelpers.masterSize[1] / 2;
        double r = cy;
        for (int i = 0; i < 90; i++) {
            currentOrigPath.lines.add(new DrawingHelpers.Line(
                            (float) (cx + r * Math.cos(i * Math.PI / 45.0) / 2),
                            (float) (cy + r * Math.sin(i * Math.PI / 45.0) / 2),
                            (float) (cx + r * Math.cos((i + 1) * Math.PI / 45.0) / 2),
                            (float) (cy + r * Math.sin((i + 1) * Math.PI / 45.0) / 2)
                    )
            );
        }
        // The centre is set to the sheet centre rather than averaged from the lines, so rotation
        // turns the shape about the middle of the sheet.
        origPathPosX = cx * scale;
        origPathPosY = cy * scale;
        calcRotPath(true);
        paths.add(currentRotPath);
        modified = true;
        updateSaveButton();
        draw();

        changeModeTo(2); // resize mode after drawing is finished
    }

    /**
     * Adds a square of 4 lines whose corners lie at 45, 135, 225 and 315 degrees, at half of cy
     * from the centre. Integer centre values truncate odd sheet sizes.
     */
    public void onSquareButtonClick(View v) {
        if (easterEggLevel == 4) {
            easterEggLevel = 5;
        } else {
            easterEggLevel = 0;
        }

        currentOrigPath = new DrawingHelpers.DrawingPath();
        currentOrigPath.paintColor = paintColor;
        currentOrigPath.paintStrokeWidth = lineWidth;
        int cx = DrawingHelpers.masterSize[0] / 2;
        int cy = DrawingHelpers.masterSize[1] / 2;
        for (int i = 0; i < 4; i++) {
            currentOrigPath.lines.add(new DrawingHelpers.Line(
                            (float) (cx + cy * Math.cos(i * Math.PI / 2 + Math.PI / 4) / 2),
                            (float) (cy + cy * Math.sin(i * Math.PI / 2 + Math.PI / 4) / 2),
                            (float) (cx + cy * Math.cos((i + 1) * Math.PI / 2 + Math.PI / 4) / 2),
                            (float) (cy + cy * Math.sin((i + 1) * Math.PI / 2 + Math.PI / 4) / 2)
                    )
            );
        }
        origPathPosX = cx * scale;
        origPathPosY = cy * scale;
        calcRotPath(true);
        paths.add(currentRotPath);
        modified = true;
        updateSaveButton();
        draw();

        changeModeTo(2); // resize mode after drawing is finished
    }

    /**
     * Adds a five-pointed star of 10 lines alternating between outer points at radius cy/2 and
     * inner points at cy/4, starting straight up (angle -pi/2) and stepping 36 degrees per point.
     */
    public void onStarButtonClick(View v) {
        if (easterEggLevel == 3) {
            easterEggLevel = 4;
        } else {
            easterEggLevel = 0;
        }

        currentOrigPath = new DrawingHelpers.DrawingPath();
        currentOrigPath.paintColor = paintColor;
        currentOrigPath.paintStrokeWidth = lineWidth;
        int cx = DrawingHelpers.masterSize[0] / 2;
        int cy = DrawingHelpers.masterSize[0] / 2;
        for (int i = 0; i < 10; i += 2) {
            currentOrigPath.lines.add(new DrawingHelpers.Line(
                            (float) (cx + cy * Math.cos(i * Math.PI / 5.0 - Math.PI / 2) / 2),
                            (float) (cy + cy * Math.sin(i * Math.PI / 5.0 - Math.PI / 2) / 2),
                            (float) (cx + cy * Math.cos((i + 1) * Math.PI / 5.0 - Math.PI / 2) / 4),
                            (float) (cy + cy * Math.sin((i + 1) * Math.PI / 5.0 - Math.PI / 2) / 4)
                    )
            );
            currentOrigPath.lines.add(new DrawingHelpers.Line(
                            (float) (cx + cy * Math.cos((i + 1) * Math.PI / 5.0 - Math.PI / 2) / 4),
                            (float) (cy + cy * Math.sin((i + 1) * Math.PI / 5.0 - Math.PI / 2) / 4),
                            (float) (cx + cy * Math.cos((i + 2) * Math.PI / 5.0 - Math.PI / 2) / 2),
                            (float) (cy + cy * Math.sin((i + 2) * Math.PI / 5.0 - Math.PI / 2) / 2)
                    )
            );
        }
        origPathPosX = cx * scale;
        origPathPosY = cy * scale;
        calcRotPath(true);
        paths.add(currentRotPath);
        modified = true;
        updateSaveButton();
        draw();

        changeModeTo(2); // resize mode after drawing is finished
    }

    /**
     * Adds a closed seven-line arrow outline pointing right, built with integer arithmetic on the
     * centre; y carries each end point's height into the next line. Example: cy 200 gives cy/8 =
     * 25, cy/8/2 = 12 and cy*3/8 = 75, so the shaft is 50 high and the head spans 150.
     */
    public void onArrowButtonClick(View v) {
        if (easterEggLevel == 2) {
            easterEggLevel = 3;
        } else {
            easterEggLevel = 0;
        }

        currentOrigPath = new DrawingHelpers.DrawingPath();
        currentOrigPath.paintColor = paintColor;
        currentOrigPath.paintStrokeWidth = lineWidth;
        int cx = DrawingHelpers.masterSize[0] / 2;
        int cy = DrawingHelpers.masterSize[1] / 2;
        float y;

        currentOrigPath.lines.add(new DrawingHelpers.Line(cx - cy / 2, y = cy - cy / 8, cx + cy / 8 / 2, y));
        currentOrigPath.lines.add(new DrawingHelpers.Line(cx + cy / 8 / 2, y, cx, y = cy - cy * 3 / 8));
        currentOrigPath.lines.add(new DrawingHelpers.Line(cx, y, cx + cy / 2, y = cy));
        currentOrigPath.lines.add(new DrawingHelpers.Line(cx + cy / 2, y, cx, y = cy + cy * 3 / 8));
        currentOrigPath.lines.add(new DrawingHelpers.Line(cx, y, cx + cy / 8 / 2, y = cy + cy / 8));
        currentOrigPath.lines.add(new DrawingHelpers.Line(cx + cy / 8 / 2, y, cx - cy / 2, y));
        currentOrigPath.lines.add(new DrawingHelpers.Line(cx - cy / 2, y, cx - cy / 2, y = cy - cy / 8));

        origPathPosX = (cx) * scale;
        origPathPosY = (cy) * scale;
        calcRotPath(true);
        paths.add(currentRotPath);
        modified = true;
        updateSaveButton();
        draw();

        changeModeTo(2); // resize mode after drawing is finished
    }

    /**
     * Adds a heart: two half circles of 30 segments each with radius cy/3, centred at cx plus or
     * minus cy/(3 sqrt 2) and raised by the same amount, and two lines from their outer ends down
     * to the point (cx, cy + cy sqrt 2 / 3).
     */
    public void onHeartButtonClick(View v) {
        if (easterEggLevel == 1) {
            easterEggLevel = 2;
        } else {
            easterEggLevel = 0;
        }

        currentOrigPath = new DrawingHelpers.DrawingPath();
        currentOrigPath.paintColor = paintColor;
        currentOrigPath.paintStrokeWidth = lineWidth;
        int cx = DrawingHelpers.masterSize[0] / 2;
        int cy = DrawingHelpers.masterSize[1] / 2;
        for (int i = 0; i < 30; i++) {
            currentOrigPath.lines.add(new DrawingHelpers.Line(
                            (float) (cx + cy / Math.sqrt(2) / 3 + cy * Math.cos(i * Math.PI / 30.0 - Math.PI / 4) / 3),
                            (float) (cy - cy / Math.sqrt(2) / 3 - cy * Math.sin(i * Math.PI / 30.0 - Math.PI / 4) / 3),
                            (float) (cx + cy / Math.sqrt(2) / 3 + cy * Math.cos((i + 1) * Math.PI / 30.0 - Math.PI / 4) / 3),
                            (float) (cy - cy / Math.sqrt(2) / 3 - cy * Math.sin((i + 1) * Math.PI / 30.0 - Math.PI / 4) / 3)
                    )
            );
        }
        for (int i = 0; i < 30; i++) {
            currentOrigPath.lines.add(new DrawingHelpers.Line(
                            (float) (cx - cy / Math.sqrt(2) / 3 + cy * Math.cos(i * Math.PI / 30.0 + Math.PI / 4) / 3),
                            (float) (cy - cy / Math.sqrt(2) / 3 - cy * Math.sin(i * Math.PI / 30.0 + Math.PI / 4) / 3),
                            (float) (cx - cy / Math.sqrt(2) / 3 + cy * Math.cos((i + 1) * Math.PI / 30.0 + Math.PI / 4) / 3),
                            (float) (cy - cy / Math.sqrt(2) / 3 - cy * Math.sin((i + 1) * Math.PI / 30.0 + Math.PI / 4) / 3)
                    )
            );
        }
        currentOrigPath.lines.add(new DrawingHelpers.Line(
                        (float) (cx - cy * Math.sqrt(2) / 3),
                        (float) (cy),
                        (float) (cx),
                        (float) (cy + cy * Math.sqrt(2) / 3)
                )
        );
        currentOrigPath.lines.add(new DrawingHelpers.Line(
                        (float) (cx),
                        (float) (cy + cy * Math.sqrt(2) / 3),
                        (float) (cx + cy * Math.sqrt(2) / 3),
                        (float) (cy)
                )
        );
        origPathPosX = cx * scale;
        origPathPosY = cy * scale;
        calcRotPath(true);
        paths.add(currentRotPath);
        modified = true;
        updateSaveButton();
        draw();

        changeModeTo(2); // resize mode after drawing is finished
    }

    /**
     * Adds one line through the sheet centre at 30 degrees, as long as half the sheet height; it
     * is also the first step of the easterEggLevel sequence.
     */
    public void onLineButtonClick(View v) {
        if (easterEggLevel == 0) {
            easterEggLevel = 1;
        } else {
            easterEggLevel = 0;
        }

        currentOrigPath = new DrawingHelpers.DrawingPath();
        currentOrigPath.paintColor = paintColor;
        currentOrigPath.paintStrokeWidth = lineWidth;
        int cx = DrawingHelpers.masterSize[0] / 2;
        int cy = DrawingHelpers.masterSize[1] / 2;
        currentOrigPath.lines.add(
                new DrawingHelpers.Line(
                        (float) (cx + cy * Math.cos(Math.PI / 6) / 2),
                        (float) (cy - cy * Math.sin(Math.PI / 6) / 2),
                        (float) (cx - cy * Math.cos(Math.PI / 6) / 2),
                        (float) (cy + cy * Math.sin(Math.PI / 6) / 2)
                )
        );
        origPathPosX = cx * scale;
        origPathPosY = cy * scale;
        calcRotPath(true);
        paths.add(currentRotPath);
        modified = true;
        updateSaveButton();
        draw();

        changeModeTo(2); // resize mode after drawing is finished
    }

    private void updateSaveButton() {
        saveButton.setEnabled(modified);
    }

    /**
     * Paints black, then the background scaled to fit the surface, then every path. If the
     * background is not master-sized, scale is recomputed against the master size so paths, stored
     * in master coordinates, still fill the same area. Example: surface 900x600 and background
     * 450x400 give scale min(2, 1.5) = 1.5.
     */
    private void draw() {
        final Canvas canvas = holder.lockCanvas();
        // Without a background the locked canvas is posted unchanged.
        if ((canvas != null) && (photo == null)) {
            holder.unlockCanvasAndPost(canvas);
        }
        if ((canvas != null) && (photo != null)) {
            canvas.drawColor(Color.BLACK);

            Matrix matrix = new Matrix();
            scale = Math.min(surfaceViewWidth / photo.getWidth(), surfaceViewHeight / photo.getHeight());
            matrix.postScale(scale, scale);
            canvas.setMatrix(matrix);

            canvas.drawBitmap(photo, 0, 0, null);

            if (photo.getWidth() != DrawingHelpers.masterSize[0]) {
                matrix = new Matrix();
                scale = Math.min(surfaceViewWidth / DrawingHelpers.masterSize[0], surfaceViewHeight / DrawingHelpers.masterSize[1]);
                matrix.postScale(scale, scale);
                canvas.setMatrix(matrix);
            }

            DrawingHelpers.drawPaths(canvas, paths, ageInDays, false);

            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Resize mode hands every event to the multi-touch controller; otherwise down, move and up are
     * handled and all other actions are consumed without effect.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (operationMode == 2) { // resize mode
            return multiTouchController.onTouchEvent(event);
        }

        int action = event.getAction();
        if ((action == android.view.MotionEvent.ACTION_DOWN)
                || (action == android.view.MotionEvent.ACTION_MOVE)
                || (action == android.view.MotionEvent.ACTION_UP)
                ) {
            // Local flag for whether to redraw; it shadows the field, which is set below only when
            // this is true.
            boolean modified = false;
            float cursorX = event.getX();
            float cursorY = event.getY();
            // A down in draw mode starts a new path with a zero-length line at the touch point,
            // converted to master coordinates by dividing by scale, and makes it the current path.
            // A down in erase mode still triggers a redraw.
            if (action == android.view.MotionEvent.ACTION_DOWN) {
                if (operationMode == 0) { // draw
                    currentOrigPath = new DrawingHelpers.DrawingPath();
                    currentOrigPath.paintColor = paintColor;
                    currentOrigPath.paintStrokeWidth = lineWidth;
                    currentOrigPath.lines.add(new DrawingHelpers.Line(cursorX / scale, cursorY / scale, cursorX / scale, cursorY / scale));

                    calcOrigCenter();
                    calcRotPath(true);
                    paths.add(currentRotPath);
                }
                modified = true;
            } else if ((action == android.view.MotionEvent.ACTION_MOVE) || (action == android.view.MotionEvent.ACTION_UP)) {
                // Erase removes every path that comes within 10 master units of the finger: the
                // squared distance starts from the path's last end point and is lowered by each
                // line's distance, using the foot of the perpendicular when it falls inside the
                // line and the line's start point otherwise. Example: line (0,0)-(10,0) and finger
                // (5,3) give dot 50, length squared 100, foot (5,0), distance squared 9, so the
                // path goes.
                if (operationMode == 1) { // delete
                    boolean pathListModified = false;
                    for (int i = 0; i < paths.size(); i++) {
                        DrawingHelpers.DrawingPath currPath = (DrawingHelpers.DrawingPath) (paths.get(i));
                        float closestDistance2 = (cursorX / scale - currPath.lines.get(currPath.lines.size() - 1).x1) * (cursorX / scale - currPath.lines.get(currPath.lines.size() - 1).x1)
                                + (cursorY / scale - currPath.lines.get(currPath.lines.size() - 1).y1) * (cursorY / scale - currPath.lines.get(currPath.lines.size() - 1).y1);
                        for (int j = 0; j < currPath.lines.size(); j++) {
                            DrawingHelpers.Line currLine = currPath.lines.get(j);
                            float dx0 = cursorX / scale - currLine.x0;
                            float dy0 = cursorY / scale - currLine.y0;
                            float lineDistance2 = dx0 * dx0 + dy0 * dy0;
                            float dx1_0 = currLine.x1 - currLine.x0;
                            float dy1_0 = currLine.y1 - currLine.y0;
                            float dotProduct = dx0 * dx1_0 + dy0 * dy1_0;
                            float lineLength2 = dx1_0 * dx1_0 + dy1_0 * dy1_0;
                            if ((dotProduct > 0) && (dotProduct < lineLength2)) {
                                float lambda = dotProduct / lineLength2;
                                dx0 = cursorX / scale - (currLine.x0 + dx1_0 * lambda);
                                dy0 = cursorY / scale - (currLine.y0 + dy1_0 * lambda);
                                lineDistance2 = dx0 * dx0 + dy0 * dy0;
                            }
                            if (lineDistance2 < closestDistance2)
                                closestDistance2 = lineDistance2;
                        }
                        if (closestDistance2 <= 100.0f) { // 10 pixel
                            // Stepping i back re-checks the index that the next path moved into
                            // after the removal.
                            paths.remove(i);
                            i--;
                            pathListModified = true;
                        }
                    }
                    // After removals the newest remaining path becomes current again with a fresh
                    // transformed copy.
                    if (pathListModified && (paths.size() > 0)) {
                        currentOrigPath = (DrawingHelpers.DrawingPath) (paths.get(paths.size() - 1));
                        calcOrigCenter();
                        calcRotPath(true);
                        paths.set(paths.size() - 1, currentRotPath);
                    }
                    modified = pathListModified;
                } else { // draw
                    // Move and up append a line from the previous end point to the finger;
                    // calcRotPath(false) extends the stored copy under the transform already in
                    // use.
                    if (currentOrigPath != null) {
                        currentOrigPath.lines.add(new DrawingHelpers.Line(
                                currentOrigPath.lines.get(currentOrigPath.lines.size() - 1).x1,
                                currentOrigPath.lines.get(currentOrigPath.lines.size() - 1).y1,
                                cursorX / scale, cursorY / scale
                        ));
                        calcRotPath(false);
                    }
                    modified = true;
                }
            }
            // Erasing rebuilds the background first through recalcBackground, which only acts on
            // its first call.
            if (modified) {
                this.modified = true;
                if (operationMode == 1) { // delete
                    recalcBackground();
                }
                onResume();

                updateSaveButton();
                draw();
            }
            return true;
        }
        return true;
    }

    /**
     * Reads the surface size and, unless easterEggLevel is 6, limits it to the background's size
     * when the background is wider than 458 or taller than 407 pixels, so such a background is not
     * scaled up. Then loads state if needed and redraws.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceViewWidth = surfaceView.getWidth();
        surfaceViewHeight = surfaceView.getHeight();
        if (easterEggLevel != 6) {
            if ((photo != null) && (photo.getWidth() > 458)
                    && (surfaceViewWidth > photo.getWidth())) {
                surfaceViewWidth = photo.getWidth();
            }
            if ((photo != null) && (photo.getHeight() > 407)
                    && (surfaceViewHeight > photo.getHeight())) {
                surfaceViewHeight = photo.getHeight();
            }
        }
        this.onResume();
        setLineWidthImage();
        draw();
        updateSaveButton();
    }

    /**
     * Records the size early; surfaceChanged sets it again before the first draw.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceViewWidth = surfaceView.getWidth();
        surfaceViewHeight = surfaceView.getHeight();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Runs on the background thread of CommitChangesTask and returns true only if no step failed.
     * It updates the note row, writes or deletes the drawing file, renders the note and preview if
     * the row was saved, and caches the sheet background with the paths drawn on it as a PNG; each
     * failing step overwrites errorMsg.
     */
    boolean generateNote() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        Intent startingIntent = getIntent();
        boolean didFailed = false;
        // force always-on-top once, unless the note comes from a chat
        boolean isFromChat = startingIntent.getBooleanExtra("EXTRA_IS_FROM_CHAT", false);
        // The first save of any note not from chat forces alwaysOnTop on and records that in
        // preferences, so later saves keep the user's choice.
        if (!sharedPrefs.getBoolean("forcedAlwaysOnTopOnce", false) && !isFromChat) {
            alwaysOnTop = true;
            sharedPrefs.edit().putBoolean("forcedAlwaysOnTopOnce", true).apply();
        }

        DataAdapter dataAdapter;
        DataAdapter.BotherMeNoteInfo info;

        // Current time shifted by App's server offset times 1000, the same clock used for
        // lastDrawn.
        long now = System.currentTimeMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000L);
        long chosenVacationTime = 0;
        // A checked aging box sets the expiration a week from now on the same shifted clock;
        // unchecked, the expiration is 0.
        CheckBox cb = (CheckBox) findViewById(R.id.agingEffectCheckBox);
        if (cb != null && cb.isChecked()) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, 7);
            chosenVacationTime = cal.getTimeInMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000L);
        }

        dataAdapter = new DataAdapter();
        dataAdapter.open(false);
        info = dataAdapter.fetchBotherMeNote(idFromIntent);
        if (info != null) {
            boolean success = true;

            // A note with no paths is marked as having no drawing.
            if (paths != null && paths.size() > 0) {
                info.setHasDrawing(true);
            } else {
                info.setHasDrawing(false);
            }
            info.setCreationTime(now);
            info.setExpirationTime(chosenVacationTime);
            info.setSheetType(sheetType);
            info.setHueValue(hue);
            info.setSolidColor(hasSolidColor);

            if (!dataAdapter.updateBotherMeNote(info)) {
                success = false;
                didFailed = true;
                errorMsg = "Updating note in database failed.";
            }
            try {
                // The drawing file is written when there are paths or always-on-top was chosen,
                // even with an empty list; otherwise it is deleted. An exception here counts as
                // failure but does not stop the rendering below.
                if ((paths != null && paths.size() > 0) || alwaysOnTop) {
                    dataAdapter.putPathsToDrawingFile(info.getId(), paths);
                } else {
                    dataAdapter.getFileStreamPath(DataAdapter.getDrawingFileName(info.getId())).delete();
                }
            } catch (Exception ex) {
                didFailed = true;
                new Exception("doInBackground()1: " + ex + DataAdapter.getDrawingFileName(info.getId()) + "");
                errorMsg = " " + ex + DataAdapter.getDrawingFileName(info.getId());
            }
            // The note is only rendered if the database update succeeded. A render failure is
            // added to an earlier drawing-file error flag.
            if (success) {
                if (DrawingHelpers.renderAndSaveNoteAndPreview(DrawNoteActivity.this, dataAdapter, info) == null) {
                    didFailed = true;
                    errorMsg = "renderAndSaveNoteAndPreview failed.";
                }
            }

            // cache the already merged note background
            Bitmap sheet = TemplateManager.getSheetBitmap(App.getContext(), sheetType);
            // The sheet is tinted for the note, copied onto a fresh ARGB_8888 bitmap, the paths
            // are drawn with the last argument true, and the result is saved as a PNG at quality
            // 100.
            if (sheet != null) {
                Bitmap temp = DrawingHelpers.getSheetBitmap(dataAdapter, sheet,
                        TemplateManager.getMaskBitmap(App.getContext(), sheetType), info);
                FileOutputStream fos = null;
                try {
                    Bitmap bitmap = Bitmap.createBitmap(temp.getWidth(), temp.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                    canvas.drawBitmap(temp, new Matrix(), paint);
                    DrawingHelpers.drawPaths(canvas, paths, info.getAgeInDays(), true);

                    fos = dataAdapter.openSheetFileOutput(idFromIntent);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (Throwable e) {
                    didFailed = true;
                    errorMsg = "saving pre-rendered sheet background failed: " + e;
                    new Exception("doInBackground(): " + e);
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        } else {
            // Without the note row nothing is written.
            didFailed = true;
            errorMsg = "Getting note to modify from database failed.";
        }
        dataAdapter.close();

        return !didFailed;
    }

    /**
     * Offers the newest path for dragging wherever the touch falls, so only that path can be
     * moved, scaled or rotated.
     */
    @Override
    public DrawingHelpers.DrawingPath getDraggableObjectAtPoint(MultiTouchController.PointInfo touchPoint) {
        return currentOrigPath;
    }

    /**
     * Reports the current transform so the controller continues from it rather than from the
     * path's raw position.
     */
    @Override
    public void getPositionAndScale(DrawingHelpers.DrawingPath obj, MultiTouchController.PositionAndScale objPosAndScaleOut) {
        objPosAndScaleOut.set(rotPathPosAndScale.getXOff(), rotPathPosAndScale.getYOff(),
                rotPathPosAndScale.getScale(), rotPathPosAndScale.getAngle());
    }

    /**
     * Rebuilds the background from the sheet template, mask and note, with the note's text drawn
     * on a mutable copy, but only on the first call per activity instance; afterwards
     * alreadyUndone makes it return at once. If the template or note is missing, photo is left as
     * it was.
     */
    void recalcBackground() {
        if (!alreadyUndone) {
            alreadyUndone = true;
            Bitmap photoSheetUncolored = TemplateManager.getSheetBitmap(context, sheetType);
            if (photoSheetUncolored != null) {
                Bitmap mask = TemplateManager.getMaskBitmap(context, sheetType);
                DataAdapter dataAdapter = new DataAdapter();
                dataAdapter.open(true);
                DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(idFromIntent);
                dataAdapter.close();
                if (info != null) {
                    photo = DrawingHelpers.getSheetBitmap(dataAdapter, photoSheetUncolored, mask, info);
                    if ((photo != null)
                            && (info.getText() != null) && (info.getText().length() > 0)) {
                        try {
                            photo = photo.copy(Bitmap.Config.ARGB_8888, true);
                            DrawingHelpers.renderTextOnIt(new Canvas(photo), info, new Matrix());
                        } catch (Throwable e) {
                            new Exception("onOptionsItemSelected(): " + e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores each new transform from the controller and recomputes the transformed path on every
     * event, but redraws, updates the save button and marks the drawing modified only when 33 ms
     * have passed since lastDrawn. Example: events at 0, 20 and 40 ms redraw at 0 and 40. Always
     * returns false.
     */
    @Override
    public boolean setPositionAndScale(DrawingHelpers.DrawingPath origObj, MultiTouchController.PositionAndScale newObjPosAndScale,
                                       MultiTouchController.PointInfo touchPoint) {
        rotPathPosAndScale.set(newObjPosAndScale.getXOff(), newObjPosAndScale.getYOff(),
                newObjPosAndScale.getScale(), newObjPosAndScale.getAngle());

        // redraw at most every 33 ms
        long now = System.currentTimeMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000L);
        calcRotPath(false);
        if ((now - lastDrawn) >= 33) {
            recalcBackground();
            lastDrawn = now;
            draw();
            updateSaveButton();
            modified = true;
        }

        return false;
    }

    /**
     * Needs no action, since the dragged path is always currentOrigPath.
     */
    @Override
    public void selectObject(DrawingHelpers.DrawingPath obj, MultiTouchController.PointInfo touchPoint) {
    }
}
