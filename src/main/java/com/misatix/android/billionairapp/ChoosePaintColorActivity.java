/*
 * Shows a color picker on a SurfaceView and returns the touched color to the caller. onResume
 * reads the item id, the current color and whether the color is for text from the intent. The
 * surface callbacks record the view size and call draw, which paints a preview plus a band of
 * colored wedges along the diagonal of the largest centered square. onTouch maps a touch in that
 * band back to a color, using the same banding as draw, and redraws when the color changes. When
 * the finger lifts, it returns the color as the result code with the id echoed back.
 */
package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;

import androidx.appcompat.app.AppCompatActivity;

public class ChoosePaintColorActivity extends AppCompatActivity implements OnTouchListener, SurfaceHolder.Callback {
	private SurfaceHolder holder;
	private int width=0, height=0;
	private long idFromIntent=0;
	private int color=0;
	private boolean colorIsForText=false;
	/**
	 * Number of brightness steps, drawn as N wedges across each arc.
	 */
	private final int N=5;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.choose_color);
	    SurfaceView colorView = (SurfaceView) findViewById(R.id.colorView);
	    colorView.setOnTouchListener(this);
	    holder = colorView.getHolder();
	    holder.addCallback(this);
		if (Build.VERSION.SDK_INT >= 11)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		App.setCurrentActivity(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	Intent intent = new Intent(this, ChoosePaintColorActivity.class);
	    	intent.putExtra("EXTRA_ID", idFromIntent);
	    	setResult(color, intent);
		    finish();
			return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Bundle extras = getIntent().getExtras();
		idFromIntent = extras.getLong("EXTRA_ID", -1);
		color = extras.getInt("EXTRA_COLOR", 0);
		colorIsForText = extras.getBoolean("EXTRA_FOR_TEXT", false);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX(), y = event.getY();
		int colorResult;
		// c is the side of the largest centered square; xCent is measured from that square's left
		// edge and yCent upward from its bottom edge.
		int c= (int) Math.min(height, width);
		float xC=(width-c)/2, yC=(height-c)/2;
		float xCent=x-xC, yCent=yC+c-y;
		float difX=xCent-yCent;
		// distCenter is the perpendicular distance from the square's rising diagonal. Touches more
		// than c·√2/8 from it, that is with |difX| above c/4, lie outside the band and are
		// ignored.
		float distCenter=(float) (Math.abs(difX)/Math.sqrt(2));
		if (distCenter>Math.sqrt(2)*c/8)
			return true;
		// difX*4/c runs from -1 to 1 across the band and is mapped onto 0..N. A touch on the
		// diagonal gives (0+1)/2*5 = 2.5, so step 2.
		int brightness = (int) ((difX/2*8/c+1)/2*N);
		// Projects the touch onto the diagonal and turns its distance along it, less the arc
		// radius, into h on the 0 to 440 scale that draw uses for its rings.
		float centerTriangleX = (float) (xCent>yCent?xCent - distCenter / Math.sqrt(2):xCent + distCenter / Math.sqrt(2));
		float diam=(float) (Math.sqrt(2)*c*2/8/Math.cos(Math.atan(0.5)));
		float borderSquareX=(float) (centerTriangleX-Math.sqrt(diam*diam-1.0f*distCenter*distCenter)/Math.sqrt(2));
		float h=(float) ((borderSquareX*440) / (c-c*3/8));
		// Below 40 gives the darker grays, 40 to 80 the lighter grays, and above that h-80 spans 0
		// to 360 with 255 as the second argument, matching the bands in draw.
		if (h<0 || h>440)
			return true;
		else if (h<40)
			colorResult = ChooseSheetColorActivity.getColorFromHSV(0, 0, 120-brightness*30, 255);
		else if (h<80)
			colorResult = ChooseSheetColorActivity.getColorFromHSV(0, 0, (255-brightness*30), 255);
		else
			colorResult = ChooseSheetColorActivity.getColorFromHSV((int) (h-80), 255, (255-brightness*30), 255);
		// Redraws only when the color changes, so dragging within one wedge paints nothing.
		if (color != colorResult) {
			color = colorResult;
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
		    	draw(canvas, true);
		        holder.unlockCanvasAndPost(canvas);
			}
		}
		if (event.getAction()==MotionEvent.ACTION_UP) {
            Intent intent = new Intent(this, ChoosePaintColorActivity.class);
			intent.putExtra("EXTRA_ID", idFromIntent);
			// The color value itself is passed as the result code.
			setResult(colorResult, intent);
		    finish();
		}
		return true;
	}
	
	/**
	 * Paints a preview at top-left, "ABC" for text colors or a disc otherwise, over a light gray
	 * outline. With resume set, it first clears to black and draws the picker. It draws rings of
	 * wedges for h from 440 down to 4 in steps of 4, each offset along the diagonal by
	 * h·center/440, so later, less-offset rings paint over earlier ones. It then adds a gray
	 * corner sector, an inner sector in the current color, and gray border lines.
	 */
	public void draw(Canvas canvas, boolean resume) {
		if (resume)
			canvas.drawColor(0xFF000000);
		int c= (int) Math.min(canvas.getHeight(), canvas.getWidth());
		int xC=(canvas.getWidth()-c)/2, yC=(canvas.getHeight()-c)/2;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);		
		paint.setStrokeWidth(0);
		paint.setColor(0xFFCCCCCC);		
		if (colorIsForText) {
			paint.setTextSize(63);
			canvas.drawText("ABC", 2, 63, paint);
			paint.setColor(color);
			paint.setTextSize(62);
			canvas.drawText("ABC", 2, 63, paint);
		} else {
			canvas.drawCircle(c / 12, c / 12, c / 12, paint);
			paint.setColor(color);
			canvas.drawCircle(c / 12, c / 12, c / 12 - 1, paint);
		}
		if (resume) {
			float diam=(float) (Math.sqrt(2)*c/8/Math.cos(Math.atan(0.5)));
			float diam2=(float) (Math.sqrt(2)*c*2/8/Math.cos(Math.atan(0.5)));
			int blackBorder=c*3/8, center=c-blackBorder;
			float angle=(center)/110f;
			int lineWidth = (int) angle;
			int lineEnd = (int) (angle/Math.sqrt(2));
			int halfLine = (lineWidth-1)/2, quarterLine = (lineWidth-1)/4;
			// atan(0.5) is about 26.57 degrees, so each arc spans about 53.13 degrees centered on
			// 315, which points up and right on the y-down canvas.
			float degrees=(float) (Math.atan(0.5)*180.0/Math.PI), startAngle=315-degrees, sweepAngle=degrees*2.0f, step=sweepAngle / N;
			RectF rectf=new RectF((int) (xC-diam2+center+lineEnd), (int) (yC+c-diam2-center-lineEnd), (int) (xC+diam2+center+lineEnd), (int) (yC+c+diam2-center-lineEnd));
			paint.setColor(0xFFCCCCCC);
			canvas.drawArc(rectf, startAngle, sweepAngle, true, paint);					
			for (float i = 440; i > 0; i-=4.0f) {
				rectf=new RectF(xC-diam2+i*(center)/440, yC+c-diam2-i*(center)/440, xC+diam2+i*(center)/440, yC+c+diam2-i*(center)/440);
				for (int k = 0; k < N; k++) {
					if (i < 40)
						paint.setColor(ChooseSheetColorActivity.getColorFromHSV(0, 0, 120-k*30, 255));
					else if (i < 80)
						paint.setColor(ChooseSheetColorActivity.getColorFromHSV(0, 0, (255-k*30), 255));
					else
						paint.setColor(ChooseSheetColorActivity.getColorFromHSV((int) (i-80), 255, (255-k*30), 255));
					canvas.drawArc(rectf, startAngle+k*2*degrees/N, step, true, paint);					
				}
			}
			rectf=new RectF(xC-diam2,yC+c-diam2,xC+diam2,yC+c+diam2);
			paint.setColor(0xFFCCCCCC);
			degrees=(float) (Math.atan(0.5)*180.0/Math.PI);
			startAngle=315-degrees;
			sweepAngle=degrees*2.0f;
			canvas.drawArc(rectf, startAngle, sweepAngle, true, paint);		
			paint.setColor(color);
			rectf=new RectF(xC-diam, yC+c-diam, xC+diam, yC+c+diam);
			canvas.drawArc(rectf, startAngle,	sweepAngle,	true, paint);		
			paint.setColor(0xFFCCCCCC);
			canvas.drawLine(xC, yC+c, xC+	blackBorder/2, yC+c-c/8/2, paint);
			canvas.drawLine(xC,yC+c,xC+c/8/2,yC+(c-blackBorder/2),paint);			
			paint.setStrokeWidth(lineWidth);
			canvas.drawLine(xC+blackBorder/2-quarterLine, yC+c-c/8/2-quarterLine, xC+blackBorder-halfLine, yC+(c-c/8)-halfLine,paint);
			canvas.drawLine(xC+blackBorder-halfLine, yC+(c-c/8)-halfLine, xC+c+lineEnd-halfLine, yC+c*2/8-lineEnd-halfLine,paint);
			canvas.drawLine(xC+c/8/2+quarterLine, yC+(c-blackBorder/2)-quarterLine, xC+c/8+halfLine, yC+(c-blackBorder)+halfLine,paint);
			canvas.drawLine(xC+c/8+halfLine, yC+(c-blackBorder)+halfLine, xC+c-c*2/8+lineEnd+halfLine, yC-lineEnd+halfLine,paint);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Redraws only when the size changes; onTouch computes its geometry from these stored
		// width and height values.
		if (this.width!=width || this.height!=height) {
			this.width=width;
			this.height=height;
			Canvas canvas = holder.lockCanvas();
		    if(canvas!=null){
		    	draw(canvas, true);
		        holder.unlockCanvasAndPost(canvas);
		    }	
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The size is recorded here as well, so onTouch has it even when surfaceChanged sees no
		// change.
		Canvas canvas = holder.lockCanvas();
	    if(canvas!=null){
	    	width=canvas.getWidth();
	    	height=canvas.getHeight();
	    	draw(canvas, true);
	        holder.unlockCanvasAndPost(canvas);
	    }	
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
