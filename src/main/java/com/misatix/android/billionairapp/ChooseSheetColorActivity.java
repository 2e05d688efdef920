/*
 * Lets the user pick a hue and saturation by touching a colour wheel drawn on a SurfaceView. The
 * wheel has five saturation rings, split into either 72 five-degree sectors or 24 fifteen-degree
 * sectors depending on the solid-colours flag carried in the intent. Touches update the hue and
 * saturation fields and redraw the wheel, with the current pick shown in a swatch at the top-left.
 * Lifting the finger on a ring or on the swatch returns the hue as the result code, with the id,
 * mode and saturation as extras. When a record id was passed, a background task first stores the
 * choice and rerenders that record's sheet image, then finishes the activity.
 */
package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;
import java.io.IOException;

public class ChooseSheetColorActivity extends AppCompatActivity implements View.OnTouchListener, SurfaceHolder.Callback {
    private SurfaceHolder		holder;
    /**
     * Surface size in pixels, zero until the surface exists; onTouch derives the wheel centre and
     * radius from these, not from the view.
     */
    private int width = 0, height = 0;
    private Context context;
    /**
     * Record to update; the default of -1 (any negative value) means the pick is only returned as
     * the result and nothing is saved.
     */
    private long idFromIntent = -1;
    /**
     * Current pick. 224 is not a ring saturation (rings give 90 to 210), so the first touch on any
     * ring always counts as a change and redraws.
     */
    private int hue = 0, saturation = 224;
    /**
     * Read from the intent only in onCreate, so switching modes means rewriting the extra and
     * rebuilding the activity.
     */
    boolean solidColors = false;
    
    @SuppressLint("NewApi")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_color);

        SurfaceView colorSurfaceView = (SurfaceView)findViewById(R.id.colorView);
        colorSurfaceView.setOnTouchListener(this);
		holder = colorSurfaceView.getHolder();
		holder.addCallback(this);
		
		solidColors = getIntent().getBooleanExtra("EXTRA_SOLID_COLORS", false);
		final Button btn = (Button)findViewById(R.id.solidColorsButton);
		if (solidColors) {
			if (Build.VERSION.SDK_INT >= 11) {
				ActionBar bar = getSupportActionBar();
				bar.setDisplayHomeAsUpEnabled(true);
			}
			// The label names the mode the button switches to, not the current one.
			btn.setVisibility(View.VISIBLE);
			btn.setText(R.string.tinted_colors);
		}
		else {
			btn.setVisibility(View.VISIBLE);
			btn.setText(R.string.solid_colors);
		}
		
		context = this;
	}

	@Override
	protected void onStart() {
		super.onStart();
		App.setCurrentActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Extras are read on every resume, so hue resets to the caller's value; getExtras returns
		// null for an intent without extras, so the caller must pass some.
		Bundle extras = getIntent().getExtras();
		idFromIntent = extras.getLong("EXTRA_ID", -1);
		hue = extras.getInt("EXTRA_HUE", 0);
	}
	
	@SuppressLint("NewApi")
	public void onSolidColorsButtonClick(View v) {
		// Only rewrites the intent; the new mode takes effect when onCreate runs again after the
		// rebuild below.
		if (solidColors) {
			getIntent().removeExtra("EXTRA_SOLID_COLORS");
		}
		else {
			getIntent().putExtra("EXTRA_SOLID_COLORS", true);
		}
		if (Build.VERSION.SDK_INT >= 11) {
			recreate();
		}
		else {
			// Without recreate, stepping the requested orientation through landscape, portrait and
			// back to sensor forces a configuration change that rebuilds the activity.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Reports the click on release so accessibility services see the touch as handled.
		if (event.getAction() == MotionEvent.ACTION_UP) v.performClick();
		float x = event.getX(), y = event.getY();
		// Geometry matches draw: centre of the view, outer radius size/2, and a black hub of
		// radius size/8 where touches are ignored.
		int size = Math.min(height, width);
		int xm = width / 2, ym = height / 2;
		int dist = (int)Math.sqrt((x-xm)*(x-xm) + (y-ym)*(y-ym));
		if (dist < size/8) return true;
		if (dist < size/2) {
			// Five rings, each 3/40 of size wide, map to saturation 210 at the inside down to 90
			// at the outside, in steps of 30. Example with size 800: dist 130 gives 30*5/300 = 0,
			// so 90+30*4 = 210; dist 399 gives 299*5/300 = 4, so 90.
			int saturation = 90+30*(4-(dist-size/8)*5/(size*3/8));
			int hue;
			// Snaps the touch angle to the start of the 5-degree sector it lies in: +360 keeps
			// atan2's -180..180 range positive, then %360 and /5*5 snap it. Example: 7.4 degrees
			// gives 367.4 -> 7 -> 5.
			if (solidColors) hue = ((((int)(Math.atan2(y-ym, x-xm)*180/Math.PI+360))%360))/5*5;
			else hue = (((int)(Math.atan2(y-ym, x-xm)*180/Math.PI+360))%360)/15*15;
			// Redraws only when the pick changed, so moves within one cell don't repaint;
			// lockCanvas can return null when no surface is available.
			if (this.hue != hue || this.saturation != saturation) {
				this.hue = hue;
				this.saturation = saturation;
				Canvas canvas = holder.lockCanvas();
				if (canvas != null) {
					draw(canvas, true);
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
		// Outside the wheel only the top-left swatch square of side size/6 counts; any other touch
		// there is ignored and commits nothing.
		if (dist > size/2) {
			if (!(x < size/6 && y < size/6)) {
				return true; 
			}
		}
		// Releasing on a ring or on the swatch commits the pick; hue and saturation here are the
		// fields, already updated above.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Intent intent = new Intent(this, ChooseSheetColorActivity.class);
			
			intent.putExtra("EXTRA_ID", idFromIntent);
			intent.putExtra("EXTRA_SOLID_COLORS", solidColors);
			intent.putExtra("EXTRA_TARGET_SATURATION", saturation);
			// The hue itself is the result code, so callers read it from the result code rather
			// than from an extra.
			setResult(hue, intent);
			// With a record id, the task saves and then finishes the activity itself; otherwise
			// only the result is returned.
			if (idFromIntent >= 0) {
				App.startAsyncTask(new CommitChangesTask());
			}
			else {
				finish();
			}
		}
		return true;
	}

	/**
	 * Converts integer HSV to packed ARGB, with saturation, value and alpha in 0..255 and hue in
	 * degrees. Each 60-degree sextant holds one channel at value and one at the floor
	 * value*(255-saturation)/255, and moves the third linearly with hue%60. Example: hue 90,
	 * saturation 255, value 255 is case 1, giving g=255, b=0, r=255-255*30/60=128, so 0xff80ff00.
	 * A hue of 360 or more falls to the default branch.
	 */
	public static int getColorFromHSV(int hue, int saturation, int value, int alpha) {
		int r, g, b;
		switch (hue/60) {
			case 0:
			default:
				r = value;
				b = value * (255-saturation) / 255;
				g = b + (value-b)*(hue%60)/60;
				break;
			case 1:
				g = value;
				b = value * (255-saturation) / 255;
				r = value - (value-b)*(hue%60)/60;
				break;
			case 2:
				g = value;
				r = value * (255-saturation) / 255;
				b = r + (value-r)*(hue%60)/60;
				break;
			case 3:
				b = value;
				r = value * (255-saturation) / 255;
				g = value - (value-r)*(hue%60)/60;
				break;
			case 4:
				b = value;
				g = value * (255-saturation) / 255;
				r = g + (value-g)*(hue%60)/60;
				break;
			case 5:
				r = value;
				g = value * (255-saturation) / 255;
				b = value - (value-g)*(hue%60)/60;
				break;
		}
		return (alpha<<24) | (r<<16) | (g<<8) | b;
	}
	
	/**
	 * Centres the wheel in the largest square that fits. With outerCircle false, only the swatch
	 * is painted, over whatever the canvas already holds.
	 */
	public void draw(Canvas g, boolean outerCircle) {
		new StringBuilder().append("onTouch(").append(outerCircle).append(")");
		if (outerCircle) g.drawColor(0xff000000);

		int size = Math.min(g.getHeight(), g.getWidth());
		int xstart = (g.getWidth()-size)/2, ystart = (g.getHeight()-size)/2;
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		paint.setColor(getColorFromHSV(hue%360, saturation, 255, 255));
		g.drawRect(1, 1, size/6, size/6, paint);
		
		// Rings are painted outermost first as full pie slices, each inset 3/40 of size, so each
		// smaller pie covers the middle of the one before it. s*30+90 gives the saturations
		// onTouch computes. drawArc angles run clockwise from the positive x axis, as atan2 does
		// with downward screen y, so a touched angle lands in the sector drawn for it.
		if (outerCircle) {
			for (int s = 0; s < 5; s++) {
				RectF rect = new RectF(xstart+s*size*3/40, ystart+s*size*3/40, xstart+size-s*size*3/40, ystart+size-s*size*3/40);
				if (solidColors) {
					for (int i = 0; i < 72; i++) {
						paint.setColor(getColorFromHSV(i*5, s*30+90, 255, 255));
						g.drawArc(rect, i*5, 5, true, paint);
					}
				}
				else {
					for (int i = 0; i < 24; i++) {
						paint.setColor(getColorFromHSV(i*15, s*30+90, 255, 255));
						g.drawArc(rect, i*15, 15, true, paint);
					}
				}
			}
			// Black hub of radius size/8 covers the pie centres and matches the dead zone in
			// onTouch.
			paint.setColor(0xff000000);
			g.drawArc(new RectF(xstart+size*3/8, ystart+size*3/8, xstart+size*3/8+size/4, ystart+size*3/8+size/4), 0, 360, true, paint);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Caches the size for onTouch and redraws only when it actually changed.
		if (this.width != width || this.height != height) {
			this.width = width;
			this.height = height;
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				draw(canvas, true);
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Canvas canvas = holder.lockCanvas();
		if (canvas != null) {
			width = canvas.getWidth();
			height = canvas.getHeight();
			final Button btn = (Button)findViewById(R.id.solidColorsButton);
			int size = Math.min(height, width);
			// Makes the mode button at least as tall as the swatch, size/6.
			if (btn.getHeight() < size/6) {
				btn.setMinimumHeight(size/6);
			}
			draw(canvas, true);
			holder.unlockCanvasAndPost(canvas);
		}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Saves the pick to the record named by idFromIntent and rerenders its sheet image under a
	 * progress dialog; the activity finishes whatever the result.
	 */
	private class CommitChangesTask extends AsyncTask<Void, Long, Boolean> {
	    private ProgressDialog progressDialog;
	    
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(ChooseSheetColorActivity.this, null,
					getResources().getString(R.string.saving), true);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			DataAdapter db = new DataAdapter();
			db.open(false);
			DataAdapter.BotherMeNoteInfo info = db.fetchBotherMeNote(idFromIntent);
			if (info == null) {
				new StringBuilder().append("doInBackground(): no Info with id ").append(idFromIntent);
				db.close();
				return false;
			}
			info.setHueValue(hue);
			info.setSolidColor(solidColors);
			info.setTargetSaturation(saturation);
			// The server offset is in seconds, hence the *1000 to match the millisecond clock.
			info.setCreationTime(System.currentTimeMillis()+App.mDiffNosServerTimeVsLocalTime*1000);
			if (!db.updateBotherMeNote(info)) {
				db.close();
				return false;
			}
			db.updateBotherMeNote(info);
			db.close();
			
			int type = info.getSheetType();
			
			Bitmap sheetBitmap = TemplateManager.getSheetBitmap(context, type);
			// Without a template sheet for this type, nothing is rendered and the sheet file is
			// not written.
			if (sheetBitmap == null) return false;
			Bitmap maskBitmap = TemplateManager.getMaskBitmap(context, type);
			Bitmap colorBitmap = DrawingHelpers.getSheetBitmap(db, sheetBitmap, maskBitmap, info);
			Bitmap fullBitmap;
			// Catching Throwable lets an OutOfMemoryError from a large allocation end the task
			// with false.
			try {
				fullBitmap = Bitmap.createBitmap(colorBitmap.getWidth(), colorBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			}
			catch (Throwable t) {
				return false;
			}
			// paint the image
			Canvas c = new Canvas(fullBitmap);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			c.drawBitmap(colorBitmap, new Matrix(), paint);
			// Errors while drawing the overlay are swallowed, so the sheet is still written
			// without it.
			if (info.hasDrawing()) {
				try {
					DrawingHelpers.drawPaths(c, db.getPathsFromDrawingFile(idFromIntent), info.getAgeInDays(), true);
				}
				catch (Exception e) {
					new StringBuilder().append("paint drawing on sheet:").append(e);
				}
			}
			FileOutputStream fos = null;
			try {
				fos = db.openSheetFileOutput(idFromIntent);
				fullBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}
		    catch (Exception e) {
		    	new StringBuilder().append("doInBackground(): ").append(e);
		    }
			finally {
				if (fos != null) try { fos.close(); } catch (IOException e) {}
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// Any error from dismissing is ignored, so finish always runs.
			try {
				progressDialog.dismiss();
				progressDialog = null;
			}
			catch (Exception e) {
			}
			finish();
		}
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Up is only shown in solid mode, so it switches back to tinted colours by clearing
	        // the extra and rebuilding, like the mode button.
	        case android.R.id.home:
	        	solidColors = false;
	    		getIntent().removeExtra("EXTRA_SOLID_COLORS");
	    		if (Build.VERSION.SDK_INT >= 11) {
	    			recreate();
	    		}
	    		else {
	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    		}
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
