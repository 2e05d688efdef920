/*
 * Shows one cash coin from App.wallet, chosen by the coinIndex extra: its value in BTC and
 * dollars, a QR code of the coin, and a 60-second countdown from the coin's show time. A Timer
 * ticks once a second on its own thread, and onCountdownTimer posts the label updates to the UI
 * thread. The timer is cancelled on stop or on expiry and restarted on restart. Once the coin is
 * expired or marked as shown by another, a delete button appears; after confirmation it removes
 * the coin and saves the wallet.
 */
package com.misatix.android.billionairapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.sql.Date;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class CoinActivity extends AppCompatActivity {
	/**
	 * Index into App.wallet.cashCoins; every handler rereads the coin through it.
	 */
	int mCoinIndex;
	/**
	 * Non-null only while the countdown runs; cleared on stop and on expiry.
	 */
	Timer mCountdownTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coin);
		ActionBar bar = getSupportActionBar();
		Objects.requireNonNull(bar).setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		mCoinIndex = getIntent().getIntExtra("coinIndex", 0);
		TextView cashLabel = (TextView)findViewById(R.id.cashLabel);
		// Coin values are in units of 1e-12 BTC, so a value of 5e11 shows as 0.50000000 ₿.
		cashLabel.setText(String.format("%.8f ₿", Wallet.getCoinValue(App.wallet.cashCoins.get(mCoinIndex))*1.e-12));
		Date d = new Date(App.btcRateTime);
		String timestamp = DateFormat.getDateFormat(this).format(d)+" ";
		timestamp = timestamp+DateFormat.getTimeFormat(this).format(d);
		TextView cashUSD = (TextView)findViewById(R.id.cashUSD);
		cashUSD.setText(String.format("%.2f $ (%s)", Wallet.getCoinValue(App.wallet.cashCoins.get(mCoinIndex))*1.e-12*App.btcRate, timestamp));
		showQRCoin(App.wallet.cashCoins.get(mCoinIndex));
		
		long coinTime = Wallet.getCoinShowTime(App.wallet.cashCoins.get(mCoinIndex));
		// Seconds on the server's clock. A coin with show time 0, one in the future, or one more
		// than 60 s old is already expired and gets one update with no timer.
		long time = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
		if (coinTime == 0 || time-coinTime < 0 || time-coinTime > 60) onCountdownTimer();
		else startCountdownTimer();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (mCountdownTimer != null) {
			mCountdownTimer.cancel();
			mCountdownTimer = null;
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Restarts the countdown cancelled in onStop; for an expired coin, the first tick shows it
		// as expired and cancels the timer again.
		if (mCountdownTimer == null)
			startCountdownTimer();
	}

	/** Calls onCountdownTimer once a second, from now on, until the timer is cancelled. */
	private void startCountdownTimer() {
		mCountdownTimer = new Timer();
		mCountdownTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				onCountdownTimer();
			}
		}, 0, 1000);
	}
	
	void onCountdownTimer() {
		final long coinTime = Wallet.getCoinShowTime(App.wallet.cashCoins.get(mCoinIndex));
		long time = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
		final TextView expireLabel = (TextView)findViewById(R.id.expire);
		final TextView deleteButton = (TextView)findViewById(R.id.deleteButton);
		final long fTime = time;
		runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	// Shown-by-another takes priority over the countdown and leaves the timer running.
		    	if (Wallet.getCoinFromOther(App.wallet.cashCoins.get(mCoinIndex))) {
		    		expireLabel.setText(R.string.shownByOther);
		    		expireLabel.setTextColor(0xffff0000);
					deleteButton.setVisibility(View.VISIBLE);
		    	}
				else if (coinTime == 0 || fTime-coinTime < 0 || fTime-coinTime > 60) {
					expireLabel.setText(R.string.expired);
					expireLabel.setTextColor(0xffff0000);
					deleteButton.setVisibility(View.VISIBLE);
					if (mCountdownTimer != null) {
						mCountdownTimer.cancel();
						mCountdownTimer = null;
					}
				}
				else {
					// Remaining seconds: with show time 1000 and now 1045, this shows 15.
					expireLabel.setText(String.format("%d", coinTime+60-fTime));
					deleteButton.setVisibility(View.GONE);
				}
		     }
		});
	}
	
	void showQRCoin(byte[] coin) {
		// URL-safe Base64 without padding
		String coinString = Base64.encodeToString(coin, Base64.NO_WRAP);
		coinString = coinString.replace('/', '_');
		coinString = coinString.replace('+', '-');
		coinString = coinString.replace("=","");
		QRCodeWriter writer = new QRCodeWriter();
		try {
		    // Encodes a fixed prefix plus the coin string into a 512x512 matrix and copies it
		    // pixel by pixel, so RGB_565 suffices; on WriterException the image stays unchanged.
		    BitMatrix m = writer.encode("https://coins.example/coin/"+coinString, BarcodeFormat.QR_CODE, 512, 512);
		    int w = m.getWidth(), h = m.getHeight();
		    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		    for(int x=0; x<w; x++) for(int y=0; y<h; y++) bitmap.setPixel(x, y, m.get(x,y) ? Color.BLACK : Color.WHITE);
		    ImageView image = (ImageView)findViewById(R.id.qrImage);
		    image.setImageBitmap(bitmap);
		} catch (WriterException e) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	public void onDelete(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.deleteCoin).setIcon(R.mipmap.ic_launcher).
			setMessage(R.string.deleteCoinWarning).
			setNegativeButton(android.R.string.cancel, null).
			setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Removes by index and saves before closing, so the coin is gone once the
					// activity ends.
					App.wallet.cashCoins.remove(mCoinIndex);
					App.wallet.save();
					finish();
				}
			}
		);
		AlertDialog dlg = builder.create();
		dlg.show();
		App.fixDlgStyle(dlg);
	}
	
	public void onCancel(View view) {
		finish();
	}
}
