/*
 * Lets the user move, scale and rotate a note's photo on a SurfaceView, shown either on top of a
 * sheet image or under it, and then renders and stores the finished note. The activity reads the
 * note through DataAdapter and builds the sheet bitmap in renewBackground. It keeps its image in
 * mImages; MultiTouchController moves it through the MultiTouchObjectCanvas callbacks, and each
 * move is followed by a throttled redraw. The surface callbacks fix the drawing area to the
 * PHOTO_W:PHOTO_H ratio and rescale the image when its width changes. Saving runs generateNote in
 * CommitChangesTask on a background thread, then finishes with a result intent.
 */
package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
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
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.metalev.multitouch.controller.MultiTouchController;
import org.metalev.multitouch.controller.MultiTouchController.PointInfo;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;

/**
 * The activity is its own touch listener, surface callback and multi-touch canvas, so the
 * controller calls back into this instance both for hit tests and to apply new positions.
 */
public class PhotoNoteActivity extends AppCompatActivity implements View.OnTouchListener, MultiTouchController.MultiTouchObjectCanvas<PhotoNoteActivity.Img>, SurfaceHolder.Callback {
    // Reference size of the photo sheet and upper limit of the drawing surface
    private static final int PHOTO_W = 458;
    private static final int PHOTO_H = 407;
    /**
     * surfaceCreated uses these caps on the drawing size; surfaceChanged caps by the sheet
     * bitmap's size instead.
     */
    private static final int MAX_PHOTO_W = 1054;
    private static final int MAX_PHOTO_H = 937;

    /**
     * A static handler created when the class loads; it only posts autoMenu.
     */
    private static Handler myHandler = new Handler();
    private boolean alwaysOnTop;
    private SurfaceHolder holder;
    private ImageView closeButton;
    private boolean finishing;
    /**
     * Starts true so that autoMenu does nothing until onResume has run.
     */
    private boolean isPaused = true;
    private float surfaceViewHeight;
    private float surfaceViewWidth;
    private long idFromIntent = -1;
    private ProgressDialog progressDialog;
    private SurfaceView surfaceView;
    /**
     * The drawing width from the previous surface callback; while it is 0 (before the first
     * callback), the image is not rescaled.
     */
    private float lastSurfaceViewWidth;
    /**
     * Placement restored from saved state, in sheet units; an initialImgScale of 0 means nothing
     * was restored, so Img falls back to the note's stored values.
     */
    private float initialImgScale, initialImgCenterX, initialImgCenterY, initialImgAngle;
    Bitmap sheetBitmap;
    /**
     * -1 means the sheet type has not been read from the note yet.
     */
    int sheetType = -1;
    /**
     * Back triggers a save only while this is true; otherwise the key goes to default handling.
     */
    boolean modified = false;
    private ArrayList<Img> mImages = new ArrayList<>();
    /**
     * Static, so it is shared by all instances; it holds the millisecond timestamp of the last
     * throttled draw in setPositionAndScale.
     */
    static long lastDrawn = 0;
    short scaleAndRotateMode = 0;  // 0 = photo placed on top of the sheet, 1 = photo framed automatically without scaling, 2 = sheet drawn over the photo (face in hole)


    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to -1 when the launching intent carries no id.
        idFromIntent = getIntent().getLongExtra("EXTRA_ID", -1);

        DataAdapter dbHelper = new DataAdapter();
        dbHelper.open(true);
        DataAdapter.BotherMeNoteInfo note = dbHelper.fetchBotherMeNote(idFromIntent);
        // The note's sheet type is used when set; a stored -1 falls back to the "defaultSheetType"
        // preference, which is 0 if unset.
        if (sheetType == -1 && note != null) {
            sheetType = note.getSheetType();
            if (sheetType == -1) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                sheetType = settings.getInt("defaultSheetType", 0);
            }
        }

        dbHelper.close();

        // Restored before the layout is built so that the Img constructor, run later in
        // surfaceCreated, sees these values.
        if (savedInstanceState != null) {
            scaleAndRotateMode = savedInstanceState.getShort("ImgScaleMode");
            initialImgCenterX = savedInstanceState.getFloat("ImgCenterX");
            initialImgCenterY = savedInstanceState.getFloat("ImgCenterY");
            initialImgScale = savedInstanceState.getFloat("ImgScale");
            initialImgAngle = savedInstanceState.getFloat("ImgAngle");
        }

        // 1. Set the view layout
        onConfigurationChanged(null);
        // The up arrow is handled in onOptionsItemSelected as a discard.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
    }


    /**
     * Rebuilds the whole layout on every call; onCreate passes null, which skips the super call.
     * Registering the callback on the new holder makes surfaceCreated run again and re-measure the
     * drawing area.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig != null) {
            super.onConfigurationChanged(newConfig);
        }
        setContentView(R.layout.note_edit_photo);
        ((LinearLayout) findViewById(R.id.shapeBar)).setVisibility(View.GONE);

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceView.setOnTouchListener(this);
        closeButton = (ImageView) findViewById(R.id.closeButton);
        closeButton.setImageResource(R.drawable.close);
        closeButton.setVisibility(View.VISIBLE);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
    }


    /**
     * Stores the placement in sheet units by multiplying by PHOTO_W / surfaceViewWidth, using the
     * width for all three values, X, Y and scale. For example, on a 916-pixel-wide surface, a
     * centerX of 458 is saved as 229. The angle is saved as the snapped degrees converted to
     * radians.
     */
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        try {
            savedInstanceState.putShort("ImgScaleMode", scaleAndRotateMode);
            // With no image yet, get(0) throws; the catch below then leaves only the mode saved.
            savedInstanceState.putFloat("ImgCenterX", mImages.get(0).centerX * PHOTO_W / surfaceViewWidth);
            savedInstanceState.putFloat("ImgCenterY", mImages.get(0).centerY * PHOTO_W / surfaceViewWidth);
            savedInstanceState.putFloat("ImgScale", mImages.get(0).scale * PHOTO_W / surfaceViewWidth);
            savedInstanceState.putFloat("ImgAngle", (float) (mImages.get(0).getSnappedAngle() * Math.PI / 180));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    public void renewBackground() {
        ImageButton buttonCenter = (ImageButton) findViewById(R.id.drawModePlaceOntop);
        // The button for the active mode is disabled and dimmed to alpha 111 out of 255; the other
        // two stay enabled and opaque.
        buttonCenter.setEnabled(scaleAndRotateMode != 0);
        // setImageAlpha exists from API 16; older versions use the deprecated setAlpha.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            buttonCenter.setImageAlpha(scaleAndRotateMode != 0 ? 255 : 111);
        } else {
            buttonCenter.setAlpha(scaleAndRotateMode != 0 ? 255 : 111);
        }
        ImageButton buttonUser = (ImageButton) findViewById(R.id.drawModeAutoFrame);
        buttonUser.setEnabled(scaleAndRotateMode != 1);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            buttonUser.setImageAlpha(scaleAndRotateMode != 1 ? 255 : 111);
        } else {
            buttonUser.setAlpha(scaleAndRotateMode != 1 ? 255 : 111);
        }

        ImageButton buttonFaceInHole = (ImageButton) findViewById(R.id.drawModeFaceInHole);
        buttonFaceInHole.setEnabled(scaleAndRotateMode != 2);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            buttonFaceInHole.setImageAlpha(scaleAndRotateMode != 2 ? 255 : 111);
        } else {
            buttonFaceInHole.setAlpha(scaleAndRotateMode != 2 ? 255 : 111);
        }

        DataAdapter dbHelper = new DataAdapter();
        // Modes 0 and 2 use the plain template sheet. Mode 1 has DrawingHelpers compose the
        // unscaled photo into the sheet, after setting the in-memory note to no scaling.
        if (scaleAndRotateMode != 1) {
            sheetBitmap = TemplateManager.getSheetBitmap(this, sheetType);
        } else {
            try {
                dbHelper.open(true);
                DataAdapter.BotherMeNoteInfo note = dbHelper.fetchBotherMeNote(idFromIntent);
                Bitmap sheetNoBackground = TemplateManager.getSheetBitmap(this, sheetType);
                Bitmap mask = TemplateManager.getMaskBitmap(this, sheetType);
                note.setPhotoNoScaling();
                sheetBitmap = DrawingHelpers.getSheetBitmap(dbHelper, sheetNoBackground, mask, note);
            } catch (Exception ex1) {
            } finally {
                dbHelper.close();
            }
        }

        // Draws nothing if the surface is not ready yet, because lockCanvas then returns null.
        draw();

    }


    protected void onResume() {
        super.onResume();
        isPaused = false;
        finishing = false;
        // Re-read on each resume, so the intent is the source of the id from here on.
        idFromIntent = getIntent().getLongExtra("EXTRA_ID", -1);

        renewBackground();
    }

    protected void onDestroy() {
        try {
            // Dismissing the dialog here keeps it from outliving the window; any exception from
            // dismiss is ignored.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs autoMenu 100 ms later on the main thread.
        myHandler.postDelayed(autoMenu, 100);
    }

    private Runnable autoMenu = new Runnable() {
        public void run() {
            // The preference defaults to true and is set false after the first run, so the menu
            // opens automatically at most once, and only on displays narrower than 500 dp. For
            // example, at density 2 that means narrower than 1000 px.
            if (!isPaused) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PhotoNoteActivity.this);
                if (settings.getBoolean("autoOpenPhotoOptions", true) == true) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    Display display = getWindowManager().getDefaultDisplay();
                    int width = display.getWidth();
                    if (width < 500 * metrics.density) {
                        openOptionsMenu();
                    }
                    settings.edit().putBoolean("autoOpenPhotoOptions", false).apply();
                }
            }
        }
    };

    protected void onPause() {
        super.onPause();
        if (isPaused == false) {
            isPaused = true;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no data is ignored.
        if (data == null) {
            return;
        }
        idFromIntent = getIntent().getLongExtra("EXTRA_ID", -1);

        // After request 1900 the sheet type is reloaded. When a mask exists, the face-in-hole
        // button replaces the place-on-top button. The mode becomes 2 for a scaled photo with a
        // mask, 0 for a scaled photo without one, and 1 for an unscaled photo.
        if (requestCode == 1900) {
            DataAdapter dbHelper = new DataAdapter();
            dbHelper.open(true);
            DataAdapter.BotherMeNoteInfo note = dbHelper.fetchBotherMeNote(idFromIntent);
            dbHelper.close();
            if (note != null) {
                sheetType = note.getSheetType();
                Bitmap mask = TemplateManager.getMaskBitmap(this, sheetType);
                boolean hasMask = mask != null;
                ImageButton buttonCenter = (ImageButton) findViewById(R.id.drawModePlaceOntop);
                buttonCenter.setVisibility(hasMask ? View.INVISIBLE : View.VISIBLE);
                ImageButton buttonFaceInHole = (ImageButton) findViewById(R.id.drawModeFaceInHole);
                buttonFaceInHole.setVisibility(hasMask ? View.VISIBLE : View.INVISIBLE);
                scaleAndRotateMode = (short) (note.hasScaledPhoto() ? (hasMask ? 2 : 0) : 1);
            }
            renewBackground();
        }
    }


    @SuppressLint("ServiceCast")
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home behaves like discard: the activity finishes without saving.
            case android.R.id.home:
                onDiscardButtonClick(null);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * The finishing flag blocks a second save while one is running. Constructing the task with
     * true sets alwaysOnTop, which is returned in the result intent.
     */
    public void onAlwaysOnTopClick(View v) {
        if (finishing == false) {
            finishing = true;
            new CommitChangesTask(true).execute();
        }
    }

    /**
     * Clears the photo flag in the database first, so generateNote then skips storing the
     * placement, and then saves the same way the Save button does.
     */
    public void onRemoveImageClick(View v) {
        DataAdapter dbHelper = new DataAdapter();
        dbHelper.open(false);  // opens db for writing
        DataAdapter.BotherMeNoteInfo note = dbHelper.fetchBotherMeNote(idFromIntent);
        if (note != null) {
            note.setHasPhoto(false, 0);
            dbHelper.updateBotherMeNote(note);
        }

        dbHelper.close();

        onSaveButtonClick(v);
    }

    public void onSaveButtonClick(View v) {
        if (finishing == false) {
            finishing = true;
            App.startAsyncTask(new CommitChangesTask(false));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle the back button
        if ((keyCode == KeyEvent.KEYCODE_BACK) && modified) {
            // Back is consumed even when a save is already running, so it cannot close the
            // activity mid-save.
            if (finishing == false) {
                finishing = true;
                App.startAsyncTask(new CommitChangesTask(false));
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    public void onDiscardButtonClick(View v) {
        // Ignored once a save has started, so a cancelled result cannot replace the save's result.
        if (finishing == false) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }


    /**
     * Clears the canvas to black, then each image draws the sheet and itself; with no images only
     * black is shown. Null entries are skipped.
     */
    private void draw() {
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.BLACK);
            int count = mImages.size();
            for (int i = 0; i < count; i++) {
                Img img = mImages.get(i);
                if (img != null) {
                    img.draw(canvas);
                }
            }
            holder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // performClick is called on release so that click handling and accessibility still see the
        // touch.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            v.performClick();
        }

        // In mode 1 the touch is not consumed and the photo cannot be moved.
        if (scaleAndRotateMode != 1) {
            return multiTouchController.onTouchEvent(event);
        } else {
            return false;
        }
    }


    public void surfaceCreated(SurfaceHolder holder) {
        surfaceViewWidth = surfaceView.getWidth();
        surfaceViewHeight = surfaceView.getHeight();
        // Fits the surface to the PHOTO_W:PHOTO_H ratio. For example, 1080x1920 limits the height
        // to 1080*407/458 ≈ 959.7, and the width caps then give 1054x937. A wide 1920x1080 surface
        // takes the else branch, giving a width of 1080*458/407 ≈ 1215.3.
        if (surfaceViewHeight > surfaceViewWidth * PHOTO_H / PHOTO_W) {
            surfaceViewHeight = surfaceViewWidth * PHOTO_H / PHOTO_W;
        } else {
            surfaceViewWidth = surfaceViewHeight * PHOTO_W / PHOTO_H;
        }
        if(surfaceViewWidth>MAX_PHOTO_W) {
            surfaceViewWidth=MAX_PHOTO_W;
        }
        if(surfaceViewHeight>MAX_PHOTO_H) {
            surfaceViewHeight=MAX_PHOTO_H;
        }
        // An image that already exists is rescaled proportionally to the new width, so it keeps
        // its place on the sheet.
        if(!mImages.isEmpty() && lastSurfaceViewWidth>0 && lastSurfaceViewWidth!=surfaceViewWidth) {
            mImages.get(0).adjustScaling(lastSurfaceViewWidth, surfaceViewWidth);
        }
        lastSurfaceViewWidth=surfaceViewWidth;

        // The image is created only once, after the sizes above are known, because its constructor
        // places it using surfaceViewWidth and surfaceViewHeight.
        if (mImages.isEmpty()) {
            mImages.add(new Img());
        }
        renewBackground();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        surfaceViewWidth = surfaceView.getWidth();
        surfaceViewHeight = surfaceView.getHeight();
        if (surfaceViewHeight > surfaceViewWidth * PHOTO_H / PHOTO_W) {
            surfaceViewHeight = surfaceViewWidth * PHOTO_H / PHOTO_W;
        } else {
            surfaceViewWidth = surfaceViewHeight * PHOTO_W / PHOTO_H;
        }
        // Each bound is capped by the sheet bitmap only when that bitmap is larger than the
        // reference size in that dimension.
        if (sheetBitmap != null && sheetBitmap.getWidth()>PHOTO_W) {
            if(surfaceViewWidth>sheetBitmap.getWidth()) {
                surfaceViewWidth=sheetBitmap.getWidth();
            }
        }
        if (sheetBitmap != null && sheetBitmap.getHeight()>PHOTO_H) {
            if(surfaceViewHeight>sheetBitmap.getHeight()) {
                surfaceViewHeight=sheetBitmap.getHeight();
            }
        }
        if(!mImages.isEmpty() && lastSurfaceViewWidth>0 && lastSurfaceViewWidth!=surfaceViewWidth) {
            mImages.get(0).adjustScaling(lastSurfaceViewWidth, surfaceViewWidth);
        }
        lastSurfaceViewWidth=surfaceViewWidth;

        // Button visibility is recomputed here because the sheet type may have changed since the
        // image was created.
        Bitmap mask = TemplateManager.getMaskBitmap(this, sheetType);
        boolean hasMask = mask != null;
        ImageButton buttonCenter = (ImageButton) findViewById(R.id.drawModePlaceOntop);
        buttonCenter.setVisibility(hasMask ? View.INVISIBLE : View.VISIBLE);
        ImageButton buttonFaceInHole = (ImageButton) findViewById(R.id.drawModeFaceInHole);
        buttonFaceInHole.setVisibility(hasMask ? View.VISIBLE : View.INVISIBLE);

        renewBackground();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }


    /**
     * Runs on the background thread from CommitChangesTask.doInBackground. It returns true only
     * when rendering, saving the preview and writing the sheet file all succeed.
     */
    boolean generateNote() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getContext());

        Intent intent_in = getIntent();
        boolean isFromChat = intent_in.getBooleanExtra("EXTRA_IS_FROM_CHAT", false);

        // The first save that does not come from chat forces always-on-top once; the flag is
        // stored so this happens a single time.
        if (settings.getBoolean("forcedAlwaysOnTopOnce", false) == false && isFromChat == false) {
            alwaysOnTop = true;
            settings.edit().putBoolean("forcedAlwaysOnTopOnce", true).apply();
        }

        DataAdapter dbHelper = new DataAdapter();
        dbHelper.open(false);  // opens db for writing
        DataAdapter.BotherMeNoteInfo note = dbHelper.fetchBotherMeNote(idFromIntent);

        // The placement is stored in sheet units, with the center truncated to int; mode 1 stores
        // "no scaling" instead.
        if (note != null && note.hasPhoto()) {
            // save scaling of photo
            if (scaleAndRotateMode != 1) {
                note.setPhotoScaling((int) (mImages.get(0).getCenterX() * PHOTO_W / surfaceViewWidth), (int) (mImages.get(0).getCenterY() * PHOTO_W / surfaceViewWidth), (mImages.get(0).getScale()) * PHOTO_W / surfaceViewWidth, mImages.get(0).getSnappedAngle());
            } else {
                note.setPhotoNoScaling();
            }
            note.setSheetType(sheetType);
            dbHelper.updateBotherMeNote(note);
        }

        // An error is flagged if the note is missing or rendering returns null.
        boolean error = note == null || DrawingHelpers.renderAndSaveNoteAndPreview(this, dbHelper, note) == null;

        FileOutputStream os = null;
        try {
            // Recomposes the sheet and writes it as PNG; the quality value 100 is ignored for PNG,
            // which is lossless. Any Throwable, such as a null note or running out of memory,
            // marks an error.
            Bitmap sheetBitmap = DrawingHelpers.getSheetBitmap(dbHelper, TemplateManager.getSheetBitmap(this, sheetType), TemplateManager.getMaskBitmap(this, sheetType), note);
            os = dbHelper.openSheetFileOutput(idFromIntent);
            sheetBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (Throwable t) {
            error = true;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }

        // The database is closed only after the output stream is closed.
        dbHelper.close();
        return !error;
    }


    /**
     * The constructor runs on the caller's thread and writes the outer alwaysOnTop before the task
     * starts.
     */
    private class CommitChangesTask extends AsyncTask<Void, Long, Boolean> {
        public CommitChangesTask(boolean onTop) {
            alwaysOnTop = onTop;
        }

        protected void onPreExecute() {
            // Shows an indeterminate "saving" dialog that onPostExecute or onDestroy dismisses.
            progressDialog = ProgressDialog.show(PhotoNoteActivity.this, null, getResources().getString(R.string.saving), true);
        }

        @SuppressLint("WorldReadableFiles")
        @SuppressWarnings("deprecation")
        protected Boolean doInBackground(Void... v) {
            return generateNote();
        }

        ;

        protected void onPostExecute(Boolean generatedOK) {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception e) {
            }
            // The result intent carries the always-on-top choice and the note id. RESULT_OK is set
            // only when generateNote succeeded, and the activity finishes either way.
            Intent intent_out = new Intent(App.getContext(), PhotoNoteActivity.class);
            intent_out.putExtra("EXTRA_ALWAYS_ONTOP", alwaysOnTop);
            intent_out.putExtra("EXTRA_ID", idFromIntent);

            setResult(generatedOK ? RESULT_OK : RESULT_CANCELED, intent_out);
            finish();
        }
    }


    /**
     * Holds the photo and its placement in surface pixels. minX to maxY form an unrotated box
     * around the center that is used for hit tests and the corner marks.
     */
    class Img {
        private int width, height;
        private Bitmap bitmap;
        private float centerX, centerY;
        private float minX, maxX, minY, maxY;
        private float scale, angle;

        public Img() {
            // load runs first so that width and height are known before setPos applies its minimum
            // size.
            load();

            DataAdapter dbHelper = new DataAdapter();
            dbHelper.open(true);
            DataAdapter.BotherMeNoteInfo note = dbHelper.fetchBotherMeNote(idFromIntent);
            dbHelper.close();

            if (note != null && bitmap != null) {
                // Saved state takes precedence, then the note's stored placement, then a fit of
                // the whole photo centered. For example, a 2000x1000 photo on a 916x814 surface
                // gets a scale of min(0.458, 0.814) = 0.458.
                if (initialImgScale != 0) {
                    scale = initialImgScale * surfaceViewWidth / PHOTO_W;
                    setPos(initialImgCenterX * (float) surfaceViewWidth / (float) PHOTO_W, initialImgCenterY * (float) surfaceViewWidth / (float) PHOTO_W, scale, initialImgAngle);
                } else {
                    Bitmap mask = TemplateManager.getMaskBitmap(PhotoNoteActivity.this, sheetType);
                    boolean hasMask = mask != null;
                    ImageButton buttonCenter = (ImageButton) findViewById(R.id.drawModePlaceOntop);
                    buttonCenter.setVisibility(hasMask ? View.INVISIBLE : View.VISIBLE);
                    ImageButton buttonFaceInHole = (ImageButton) findViewById(R.id.drawModeFaceInHole);
                    buttonFaceInHole.setVisibility(hasMask ? View.VISIBLE : View.INVISIBLE);
                    scaleAndRotateMode = (short) (note.hasScaledPhoto() ? (hasMask ? 2 : 0) : 1);

                    if (note.getPhotoCenterX() != 0) {
                        scale = note.getPhotoScale() * surfaceViewWidth / PHOTO_W;
                        // The note stores degrees; they are converted to radians, the unit setPos
                        // and getSnappedAngle expect.
                        setPos(note.getPhotoCenterX() * (float) surfaceViewWidth / (float) PHOTO_W, note.getPhotoCenterY() * (float) surfaceViewWidth / (float) PHOTO_W, scale, note.getPhotoAngle() * 3.14159265f / 180.0f);
                    } else {
                        scale = Math.min(surfaceViewWidth / bitmap.getWidth(), surfaceViewHeight / bitmap.getHeight());
                        setPos(surfaceViewWidth / 2, surfaceViewHeight / 2, scale, 0);
                    }
                }
                // Seeds two touch points at 3/4 of the half-width left and right of center, so
                // feedback circles show before any touch. For example, center 458 and minX 258
                // give x values of 308 and 608.
                if (scaleAndRotateMode != 1) {
                    float x[] = new float[]{centerX - (centerX - minX) * 3 / 4, centerX + (centerX - minX) * 3 / 4};
                    float y[] = new float[]{centerY, centerY};
                    float pressure[] = new float[]{1, 1};
                    int id[] = new int[]{0, 0};
                    mCurrTouchPoint.set(2, x, y, pressure, id, 0, false, 0);
                }
            }
        }


        /**
         * Reads the whole photo file into a buffer sized by the file's length and decodes it from
         * memory. On any failure the bitmap stays null and width and height stay 0.
         */
        public void load() {
            DataAdapter dbHelper = new DataAdapter();
            FileInputStream is = null;
            try {
                byte[] buffer = new byte[(int) dbHelper.getPhotoFile(idFromIntent).length()];
                is = dbHelper.openPhotoFileInput(idFromIntent);
                is.read(buffer);
                bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(buffer));
            } catch (Throwable e) {
                // photo stays unset if it cannot be read
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e2) {
                    }
                }
            }
            if (bitmap != null) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
            // Resets the placement to the origin at scale 1; the constructor then sets the real
            // position.
            setPos(0, 0, 1, 0);
        }

        // always returns true
        public boolean setPos(PositionAndScale newImgPosAndScale) {
            // Unpacks the controller's values, with the offset taken as the center.
            return setPos(newImgPosAndScale.getXOff(), newImgPosAndScale.getYOff(), newImgPosAndScale.getScale(), newImgPosAndScale.getAngle());
        }

        void adjustScaling(float oldWidth, float newWidth) {
            // Scales the center and the scale by the same ratio. For example, going from width 916
            // to 458 halves both, so the photo keeps its place on the sheet.
            setPos(centerX * newWidth / oldWidth, centerY * newWidth / oldWidth, scale * newWidth / oldWidth, angle);
        }

        // keeps the image at least 20dp wide and high; always returns true
        private boolean setPos(float centerX, float centerY, float newScale, float newAngle) {
            // The lower bound on scale keeps the photo at least 20 dp on each side. For example,
            // at density 2 and height 400 the scale is at least 0.1.
            if (newScale < 20 * getResources().getDisplayMetrics().density / height)
                newScale = 20 * getResources().getDisplayMetrics().density / height;
            if (newScale < 20 * getResources().getDisplayMetrics().density / width)
                newScale = 20 * getResources().getDisplayMetrics().density / width;

            // (0,0) is top-left, (width,height) is bottom-right
            float newMinX = centerX - (width / 2) * newScale;
            float newMaxX = centerX + (width / 2) * newScale;
            float newMinY = centerY - (height / 2) * newScale;
            float newMaxY = centerY + (height / 2) * newScale;

            this.centerX = centerX;
            this.centerY = centerY;
            this.scale = newScale;
            this.angle = newAngle;
            this.minX = newMinX;
            this.maxX = newMaxX;
            this.minY = newMinY;
            this.maxY = newMaxY;

            return true;
        }

        public boolean containsPoint(float touchX, float touchY) {
            // Edges count as inside; rotation is ignored, so the hit area is the unrotated box.
            return (touchX >= minX) && (touchX <= maxX) && (touchY >= minY) && (touchY <= maxY);
        }

        public void draw(Canvas canvas) {
            Matrix matrix = new Matrix();

            // The sheet is drawn under the photo except in mode 2, where it is drawn after the
            // photo so the photo shows only through its holes. Either way it is scaled to fit the
            // drawing area.
            if (sheetBitmap != null && scaleAndRotateMode != 2) {
                float scale = Math.min(surfaceViewWidth / (sheetBitmap.getWidth()), surfaceViewHeight / (sheetBitmap.getHeight()));
                matrix.postScale(scale, scale);
                canvas.drawBitmap(sheetBitmap, matrix, null);

                matrix.reset();
            }

            if (scaleAndRotateMode != 1 && bitmap != null) {
                // The center is recomputed from the box that setPos last wrote.
                centerX = (minX + maxX) / 2;
                centerY = (minY + maxY) / 2;

                // Moves the bitmap's middle to the origin, rotates it by the snapped angle, moves
                // it to the center, then scales about that center.
                matrix.setTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
                int angle = getSnappedAngle();
                matrix.postRotate(angle);
                matrix.postTranslate(centerX, centerY);
                matrix.postScale(scale, scale, centerX, centerY);
                canvas.drawBitmap(bitmap, matrix, null);

                // touch point feedback
                Paint paint = new Paint();
                int n = mCurrTouchPoint.getNumTouchPoints();
                float[] xa = mCurrTouchPoint.getXs();
                float[] ya = mCurrTouchPoint.getYs();

                paint.setStrokeWidth(4);

                paint.setColor(0x7fffffff);
                if (mCurrTouchPoint.isDown()) {
                    paint.setStyle(Paint.Style.FILL);
                    // Up to six touch points get circles; they are translucent filled discs while
                    // a finger is down, and outlines otherwise.
                    for (int j = 0; j < n && j < 6; j++) {
                        canvas.drawCircle(xa[j], ya[j], 30 + 25 * getResources().getDisplayMetrics().density, paint);
                    }
                    paint.setColor(0xffdddddd);
                }
                paint.setStyle(Paint.Style.STROKE);
                for (int j = 0; j < n && j < 6; j++) {
                    canvas.drawCircle(xa[j], ya[j], 30 + 25 * getResources().getDisplayMetrics().density, paint);
                }
                if (n >= 2) {
                    canvas.drawLine(xa[0], ya[0], xa[1], ya[1], paint);
                }

                // Each crosshair and corner mark is drawn black and thick first, then white and
                // thinner on top, so it stays visible on any background.
                paint.setColor(Color.BLACK);
                paint.setStrokeWidth(9);
                canvas.drawLine(centerX - 41, centerY, centerX + 41, centerY, paint);
                canvas.drawLine(centerX, centerY - 41, centerX, centerY + 41, paint);
                canvas.drawLine(minX - 2, minY, minX + 31, minY, paint);
                canvas.drawLine(minX, minY - 2, minX, minY + 31, paint);
                canvas.drawLine(maxX + 2, minY, maxX - 31, minY, paint);
                canvas.drawLine(maxX, minY - 2, maxX, minY + 31, paint);
                canvas.drawLine(minX - 2, maxY, minX + 31, maxY, paint);
                canvas.drawLine(minX, maxY + 2, minX, maxY - 31, paint);
                canvas.drawLine(maxX + 2, maxY, maxX - 31, maxY, paint);
                canvas.drawLine(maxX, maxY + 2, maxX, maxY - 31, paint);
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(5);
                canvas.drawLine(centerX - 40, centerY, centerX + 40, centerY, paint);
                canvas.drawLine(centerX, centerY - 40, centerX, centerY + 40, paint);
                canvas.drawLine(minX - 1, minY, minX + 30, minY, paint);
                canvas.drawLine(minX, minY - 1, minX, minY + 30, paint);
                canvas.drawLine(maxX + 1, minY, maxX - 30, minY, paint);
                canvas.drawLine(maxX, minY - 1, maxX, minY + 30, paint);
                canvas.drawLine(minX - 1, maxY, minX + 30, maxY, paint);
                canvas.drawLine(minX, maxY + 1, minX, maxY - 30, paint);
                canvas.drawLine(maxX + 1, maxY, maxX - 30, maxY, paint);
                canvas.drawLine(maxX, maxY + 1, maxX, maxY - 30, paint);

                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(2);
                paint.setTextSize(28);
                paint.setColor(Color.WHITE);
                canvas.drawText(angle + "°", centerX + 11, centerY - 9, paint);

                // Pins the close button to the top-right corner of the photo's box.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
                layoutParams.topMargin = (int) minY;
                layoutParams.rightMargin = surfaceView.getWidth() - (int) maxX;
                closeButton.setLayoutParams(layoutParams);
                if (PhotoNoteActivity.this.sheetBitmap != null && scaleAndRotateMode == 2) {
                    matrix.reset();
                    float scale = Math.min(surfaceViewWidth / (sheetBitmap.getWidth()), surfaceViewHeight / (sheetBitmap.getHeight()));
                    matrix.postScale(scale, scale);
                    canvas.drawBitmap(sheetBitmap, matrix, null);
                }
            } else {
                // In mode 1 or when no photo loaded, the close button sits at the top right of the
                // sheet area.
                FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) closeButton.getLayoutParams());
                layoutParams.topMargin = 0;
                layoutParams.rightMargin = (int) (((FrameLayout) findViewById(R.id.surfaceFrame)).getWidth() - surfaceViewWidth);
                closeButton.setLayoutParams(layoutParams);
            }
        }


        /* Return the midpoint of this image. */
        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }

        public float getScale() {
            return scale;
        }

        public float getAngle() {
            return angle;
        }

        public int getSnappedAngle() {
            // Rounds to the nearest 5 degrees; adding 360.5 both rounds and keeps small negative
            // angles positive. For example, 0.5 rad gives 366.23, which becomes 366, then 1830 %
            // 360 = 30. Likewise, -0.1 rad gives 359, then 1795 % 360 = 355.
            int a = (int) (angle * 36 / 3.1415927f + 360.5f) * 5 % 360;
            return a;  // enforce Multiples of 5 degrees
        }
    }


    // Pinch zooming and rotation

    private MultiTouchController<Img> multiTouchController = new MultiTouchController<PhotoNoteActivity.Img>(this);
    /**
     * The latest touch state, shared between the controller callbacks and Img.draw for the
     * feedback circles.
     */
    private PointInfo mCurrTouchPoint = new PointInfo();

    /**
     * Searches from the end so the topmost (last drawn) image wins; null means the touch moves
     * nothing.
     */
    public Img getDraggableObjectAtPoint(PointInfo touchPoint) {
        float x = touchPoint.getX(), y = touchPoint.getY();
        for (int i = mImages.size() - 1; i >= 0; i--) {
            Img img = mImages.get(i);
            if (img.containsPoint(x, y)) {
                return img;
            }
        }
        return null;
    }

    /**
     * Gives the controller the current state to base the gesture on, with the angle in radians.
     */
    public void getPositionAndScale(Img img, PositionAndScale objPosAndScaleOut) {
        objPosAndScaleOut.set(img.getCenterX(), img.getCenterY(), img.getScale(), img.getAngle());
    }

    /**
     * The setPos call is applied on every event, but redraws are limited.
     * App.mDiffNosServerTimeVsLocalTime is in seconds, hence the factor of 1000. For example, an
     * event 20 ms after the last draw only updates state, and the next event at 33 ms or later
     * draws.
     */
    public boolean setPositionAndScale(Img img, PositionAndScale newImgPosAndScale, PointInfo touchPoint) {
        boolean ret = img.setPos(newImgPosAndScale);
        mCurrTouchPoint.set(touchPoint);
        // redraw at most about every 33 ms
        long now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
        if (now - lastDrawn >= 33) {
            draw();
            lastDrawn = now;
        }
        return ret;
    }

    /**
     * Moving the image to the end of the list makes it draw last and win hit tests. The draw here
     * is not throttled.
     */
    public void selectObject(Img img, PointInfo touchPoint) {
        if (img != null) {
            // bring the selected image to the front
            mImages.remove(img);
            mImages.add(img);
        }
        mCurrTouchPoint.set(touchPoint);
        draw();
    }


    /**
     * Button handlers for the three modes; renewBackground updates the buttons, rebuilds the sheet
     * and redraws.
     */
    public void onMode0(View buttonView) {
        scaleAndRotateMode = 0;
        renewBackground();
    }

    public void onMode1(View buttonView) {
        scaleAndRotateMode = 1;
        renewBackground();
    }

    ;

    public void onMode2(View buttonView) {
        scaleAndRotateMode = 2;
        renewBackground();
    }

    ;


    private String errorMsg = null;

}
