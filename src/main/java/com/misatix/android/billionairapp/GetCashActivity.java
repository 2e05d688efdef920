/*
 * Lets the user withdraw coins from the wallet as cash coins bought from a remote service. Two
 * linked fields convert between a ₿ amount and a dollar amount using App.btcRate, and the
 * autoChange flag stops them from updating each other in a loop. onConfirm checks the amount, the
 * coin count and the credit, then asks for confirmation. on_ok then posts a signed request on a
 * background thread and decrypts the reply. It turns the reply into purchased and change coins and
 * passes them to the wallet's transaction methods, with toasts posted back to the UI thread.
 */
package com.misatix.android.billionairapp;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.goterl.lazysodium.SodiumAndroid;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

public class GetCashActivity extends AppCompatActivity implements View.OnFocusChangeListener {
	
	private static final String TAG = GetCashActivity.class.getName();
	/**
	 * set while one amount field updates the other, so the watchers don't loop
	 */
	boolean autoChange = false;
	
	boolean buyingInProgress = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Load get coins layout */
		setContentView(R.layout.get_coins);
		// Throws if the theme provides no action bar, so the layout must keep one.
		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		updateWallet();
		/* Event listeners for omega */
		EditText omega = (EditText) findViewById(R.id.omegaAmount);
		omega.setOnFocusChangeListener(this);
		omega.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				try {
					if (!autoChange) {
						// Set before setText so the other field's watcher, fired by that call,
						// skips its own conversion.
						autoChange = true;
						/* Translate to dollar */
						double omegaValue = Double
								.parseDouble(editable.toString().replace(',', '.'));
						EditText dollarText = (EditText) findViewById(R.id.dollarAmount);
						dollarText.setText(String.format("%.2f", omegaValue
								* App.btcRate));
						autoChange = false;
					}
				} catch (NumberFormatException e) {
					// An empty or partly typed number such as "" or "." must not leave the flag
					// set, or both fields would stop converting.
					autoChange = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before,
									  int count) {
			}
		});

		/* Event listeners for dollar */
		EditText dollar = (EditText) findViewById(R.id.dollarAmount);
		dollar.setOnFocusChangeListener(this);
		dollar.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				try {
					if (!autoChange) {
						autoChange = true;
						/* Translate to omega */
						double dollarValue = Double
								.parseDouble(editable.toString().replace(',', '.'));
						EditText omegaText = (EditText) findViewById(R.id.omegaAmount);
						// Eight decimals match the ₿ display; for example, 1.00 $ at a rate of
						// 20000 gives 0.00005000.
						omegaText.setText(String.format("%.8f", dollarValue
								/ App.btcRate));
						autoChange = false;
					}
				} catch (NumberFormatException e) {
					autoChange = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before,
									  int count) {
			}
		});
		// Setting the dollar field fires its watcher, so the ₿ field starts out filled with the
		// value of 1 $.
		dollar.setText(String.format("%.2f", Float.valueOf(1.0F)));
	}

	/**
	 * Wallet totals are kept in units of 1e-12 ₿, so they are scaled before display; the dollar
	 * line also shows the locale-formatted date and time when the rate was fetched.
	 */
	void updateWallet() {
		((TextView) findViewById(R.id.creditLabel)).setText(String.format(
				"%.8f \u20bf", App.wallet.getTotal() * 1e-12));
		Date date = new Date(App.btcRateTime);
		String dateTime = DateFormat.getDateFormat(this).format(date) + " ";
		dateTime += DateFormat.getTimeFormat(this).format(date);
		((TextView) findViewById(R.id.creditUSD)).setText(String.format(
				"%.2f $ (%s)", App.wallet.getTotal() * 1e-12
						* App.btcRate, dateTime));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		App.setCurrentActivity(this);
	}
	
	public void onConfirm(View view) {
		EditText dollarAmount = (EditText) findViewById(R.id.dollarAmount);
		double amount;
		try {
			amount = Double.parseDouble(dollarAmount.getText().toString()
					.replace(',', '.'));
		} catch (NumberFormatException e) {
			amount = 0;
		}
		// Rejects amounts under one dollar and puts back the 1.00 minimum instead of going on.
		if (amount < 1.0) {
			dollarAmount.setText(String.format("%.2f", Float.valueOf(1.0F)));
			Toast.makeText(this, getString(R.string.amountTooSmall),
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		EditText countET = (EditText) findViewById(R.id.coinCount);
		int parsedCount;
		try {
			parsedCount = Integer.parseInt(countET.getText().toString());
		} catch (NumberFormatException e) {
			parsedCount = 0;
		}
		final int coinCount = parsedCount;
		// Only 1 to 5 coins are allowed, and out-of-range input is clamped to the nearest bound
		// with a toast.
		if (coinCount < 1) {
			countET.setText(String.format("%d", 1));
			Toast.makeText(this, getString(R.string.withdraw5Coins),
					Toast.LENGTH_SHORT).show();
			return;
		} else if (coinCount > 5) {
			countET.setText(String.format("%d", 5));
			Toast.makeText(this, getString(R.string.withdraw5Coins),
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		EditText omegaAmount = (EditText) findViewById(R.id.omegaAmount);
		// Converts the per-coin ₿ amount to wallet units; for example, 0.0001 ₿ becomes
		// 100,000,000.
		final long omegaValue;
		try {
			omegaValue = (long) (Double.parseDouble(omegaAmount.getText().toString()
					.replace(',', '.')) * 1e12);
		} catch (NumberFormatException e) {
			Toast.makeText(this, getString(R.string.amountTooSmall),
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		// A pending wallet transaction blocks a new withdrawal.
		if (App.wallet.pending_type > 0) {
			Toast.makeText(this, R.string.finishPending, Toast.LENGTH_SHORT)
					.show();
		} else if (coinCount * omegaValue > App.wallet.getTotal()) {
			Toast.makeText(this, getString(R.string.notEnoughCredit),
					Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setTitle(R.string.confirm);
			bld.setIcon(R.mipmap.ic_launcher);
			bld.setMessage(getString(R.string.receiver) + ": "
					+ getString(R.string.you) + "\n"
					+ String.format("%.8f \u20bf (~%.2f $)",
					omegaValue * 1e-12 * coinCount,
					omegaValue * 1e-12 * coinCount
							* App.btcRate));
			bld.setCancelable(false);
			bld.setNegativeButton(android.R.string.cancel,
					(dialog, which) -> {
					});
			bld.setPositiveButton(android.R.string.ok, (dialog, which) -> {
				// Runs only after the user confirms; cancel does nothing.
				on_ok(coinCount, omegaValue);
			});
			AlertDialog dlg = bld.create();
			dlg.show();
			App.fixDlgStyle(dlg);
		}
		
	}
	
	public void onCancel(View view) {
		finish();
	}
	
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Hides the soft keyboard when an amount field loses focus.
		if (!hasFocus) {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void on_ok(final int coinCount, final long omegaValue) {
		SodiumAndroid sodium = new SodiumAndroid();
		// A 32-byte key becomes 64 hex characters, and the extra byte holds the terminator that
		// sodium_bin2hex writes.
		byte[] hex = new byte[65];
		sodium.sodium_bin2hex(hex, 65, App.wallet.pubKey, 32);
		final String urlString = "https://cash-service.example/coinage/getcash.php?wallet="
				+ new String(hex, 0, 64);
		
		// Ignores a second confirmation while a request is still in progress.
		if (buyingInProgress) {
			return;
		}
		buyingInProgress = true;
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The request body is one byte for the coin count followed by the 8-byte
				// big-endian per-coin value; the wallet's dataPlusWallet4Coinage builds the bytes
				// that are posted.
				ByteBuffer bb = ByteBuffer.allocate(9);
				bb.order(ByteOrder.BIG_ENDIAN);
				bb.put((byte) coinCount);
				bb.putLong(omegaValue);
				byte[] rawData = App.wallet.dataPlusWallet4Coinage(bb
						.array());
				
				HttpsURLConnection urlConnection = null;
				try {
					URL url = new URL(urlString);
					urlConnection
							= (HttpsURLConnection) url.openConnection();
					urlConnection.setAllowUserInteraction(false);
					urlConnection.setInstanceFollowRedirects(true);
					urlConnection.setDoOutput(true);
					urlConnection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					urlConnection.setRequestMethod("POST");
					BufferedOutputStream wr = new BufferedOutputStream(
							urlConnection.getOutputStream());
					wr.write(rawData);
					wr.flush();
					wr.close();
					if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
						InputStream in = new BufferedInputStream(
								urlConnection.getInputStream());
						// A content length of -1 means the reply is read to the end of the stream.
						byte[] rawData2 = urlConnection.getContentLength() < 0 ? App.readAll(in)
								: new byte[urlConnection.getContentLength()];
						// Reads until the buffer is full or the stream ends, since one read may
						// return fewer bytes than asked.
						for (int i = 0; i < rawData2.length; ) {
							int len = in.read(rawData2, i, rawData2.length - i);
							if (len < 0) {
								break;
							}
							i += len;
						}
						in.close();
						// The reply is a 24-byte nonce followed by a box with a 16-byte tag, so
						// more than 40 bytes means at least one plaintext byte.
						if (rawData2.length > 40) {
							byte[] nonce = Arrays.copyOf(rawData2, 24);
							byte[] data = Arrays.copyOfRange(rawData2, 24,
									rawData2.length);
							byte[] result = new byte[data.length - 16];
							
							// Returns 0 only if the box was made with the service's key for this
							// wallet's key pair; any other result skips to the failure toast.
							int decryptResult = sodium.crypto_box_open_easy(
									result, data, data.length, nonce,
									App.coinagePubkey,
									App.wallet.privKey);
							if (decryptResult == 0) {
								/* Valid transaction */
								byte[] transactionKey = Arrays.copyOfRange(
										result, 0, 16);
								// The plaintext holds a 16-byte transaction key followed by
								// COINSIZE-sized coins, with the purchased coins first.
								ArrayList<byte[]> coins = new ArrayList<>();
								for (int i2 = 0; i2 < coinCount; i2++) {
									/* Construct cash coin */
									byte[] coin = new byte[Wallet.CASHCOINSIZE];
									System.arraycopy(result,
											16 + i2 * Wallet.COINSIZE,
											coin, 0, Wallet.COINSIZE);
									System.arraycopy(result, 32 + i2
													* Wallet.COINSIZE,
											coin, Wallet.COINSIZE, 8);
									System.arraycopy(result, 40 + i2
													* Wallet.COINSIZE,
											coin, Wallet.COINSIZE + 8, 8);
									System.arraycopy(result,
											16 + i2 * Wallet.COINSIZE,
											coin, Wallet.COINSIZE + 16, 16);
									coins.add(coin);
								}
								ArrayList<byte[]> changeCoins;
								// Any whole coins after the purchased ones are change; for
								// example, 16 + 7×COINSIZE bytes with 2 purchased coins gives 5
								// change coins, and integer division drops a partial tail.
								int len = (result.length - 16 - coinCount
										* Wallet.COINSIZE)
										/ Wallet.COINSIZE;
								changeCoins = new ArrayList<>();
								for (int i2 = 0; i2 < len; i2++) {
									changeCoins.add(Arrays.copyOfRange(
											result,
											16 + (i2 + coinCount)
													* Wallet.COINSIZE,
											16 + (coinCount + i2 + 1)
													* Wallet.COINSIZE));
								}
								String comment = getString(R.string.cashBought);
								// The purchased coins are recorded as a started transaction, and
								// tryFinishingTransaction runs only if that start succeeds.
								if (App.wallet.transactionStarted(
										5,
										transactionKey, null, changeCoins,
										coins, null, null, comment)
										&& App.wallet.tryFinishingTransaction()) {
									buyingInProgress = false;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													GetCashActivity.this,
													getString(R.string.cashReceived),
													Toast.LENGTH_SHORT)
													.show();
											updateWallet();
										}
									});
									// Closes the screen on success; the toast and wallet refresh
									// are queued to the UI thread.
									finish();
									return;
								}
								// Reached when the wallet refuses or can't finish the transaction.
								buyingInProgress = false;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(
												GetCashActivity.this,
												getString(R.string.transactionFailed),
												Toast.LENGTH_SHORT).show();
										updateWallet();
									}
								});
							}
						}
					}
				} catch (Exception e) {
					// any failure ends in the message below
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
				// Reached after a non-OK response, a short reply, a failed decryption, a wallet
				// failure or any exception; it clears the guard so another attempt is possible.
				buyingInProgress = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(GetCashActivity.this,
								getString(R.string.transactionNotPossible),
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		th.start();
	}
}
