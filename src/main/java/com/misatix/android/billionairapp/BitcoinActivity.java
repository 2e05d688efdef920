/*
 * Shows the wallet screen: the profile picture, the balance in bitcoin and dollars, and a list of
 * bitcoin transactions read from App.wallet. onCreate attaches TransactionAdapter, and onResume
 * refreshes the balance labels and re-attaches the adapter so the rows match current wallet data.
 * Requesting bitcoins fetches an encrypted bitcoin address on a background thread, decrypts it
 * with libsodium's crypto_box using App.coinagePubkey and the wallet's private key, and opens
 * RequestBitcoinActivity with the result. Balances, the dollar rate and its time all come from
 * static state in App.
 */
package com.misatix.android.billionairapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.goterl.lazysodium.SodiumAndroid;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.sql.Date;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

public class BitcoinActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bitcoin);
		
		// requireNonNull throws if the theme supplies no action bar, so the unguarded call on the
		// next line can rely on it.
		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		TransactionAdapter adapter = new TransactionAdapter(this, R.layout.transaction);
		ListView listview = (ListView)findViewById(R.id.list);
		listview.setAdapter(adapter);
		ImageView profilePicture = (ImageView)findViewById(R.id.profilePicture);
		// The cached name refers to a file in the app's private files directory; a null or empty
		// name falls back to the bundled user_profile drawable.
		String filename = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
		if ((filename != null) && (0 < filename.length())) {
			String path;
			path = App.getContext().getFilesDir().getPath() + File.separator + filename;
			Uri uri = Uri.fromFile(new File(path));
			profilePicture.setImageURI(uri);
		}
		else
			profilePicture.setImageResource(R.drawable.user_profile);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		updateWallet();
		ListView listView = (ListView)findViewById(R.id.list);
		// Setting the same adapter again makes the ListView rebuild its rows, so transactions
		// added while the screen was paused appear.
		listView.setAdapter((TransactionAdapter)listView.getAdapter());
	}
	
	public void updateWallet() {
		final TextView btcLabel = (TextView)findViewById(R.id.bitcoinLabel);
		// getTotal() is scaled by 1e-12 to whole coins; e.g. a total of 5e11 shows as 0.50000000.
		// The factor is a double, so precision extends to about fifteen digits.
		btcLabel.setText(String.format("%.8f \u20BF", App.wallet.getTotal() * 0.000000000001));
		// App.btcRateTime is taken as milliseconds since the epoch and formatted with the device's
		// locale date and time formats.
		Date date = new Date(App.btcRateTime);
		String dateTimeString = "";
		java.text.DateFormat df = DateFormat.getDateFormat(this);
		dateTimeString += df.format(date) + " ";
		df = DateFormat.getTimeFormat(this);
		dateTimeString += df.format(date);
		final TextView usdLabel = (TextView)findViewById(R.id.bitcoinUSD);
		// Dollar value is the same scaled total times App.btcRate, followed by the rate's
		// date and time.
		usdLabel.setText(String.format("%.2f $ (%s)", App.wallet.getTotal() * 0.000000000001 * App.btcRate, dateTimeString));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return (true);
		}
		return(super.onOptionsItemSelected(item));
	}
	
	public void onSendBitcoins(View v)
	{
		// Started for a result under request code 12345, distinct from the 12346 used for the
		// request screen.
		startActivityForResult(new Intent(this, SendBitcoinActivity.class), 12345);
	}

	public void onRequestBitcoins(View v)
	{
		final SodiumAndroid sodium = new SodiumAndroid();
		// The 32 key bytes become 64 hex characters; the 65th byte holds the terminating NUL that
		// sodium_bin2hex writes, so only the first 64 bytes go into the query string.
		final byte[] hexBuffer = new byte[65];
		(sodium).sodium_bin2hex(hexBuffer, 65, App.wallet.pubKey, 32);

		// Network access runs on its own thread because Android rejects it on the main thread;
		// every toast goes back through runOnUiThread.
		new Thread(new Runnable()
		{
			public void run() {
				try {
					URL url = new URL("https://coinage-service.example/coinage/getbtcadr.php?wallet=" + new String(hexBuffer, 0, 64));

					// Create the SSL connection
					HttpsURLConnection c = (HttpsURLConnection)url.openConnection();
					try {
					c.setAllowUserInteraction(false);
					c.setInstanceFollowRedirects(true);
					c.setUseCaches(false);
					c.setRequestMethod("GET");
					c.connect();

					if (c.getResponseCode() == HttpsURLConnection.HTTP_OK) {
						int len, pos;
						InputStream in = new BufferedInputStream(c.getInputStream());
						len = c.getContentLength();
						// Uses the Content-Length header; if it is absent getContentLength()
						// returns -1 and the reply is read to the end of the stream.
						byte[] ctxt;
						try {
						// When the length is unknown, readAll consumes the whole stream, so the
						// loop below ends at its first read, which reports end of stream.
						ctxt = len < 0 ? App.readAll(in) : new byte[len];
						if (len < 0)
							len = ctxt.length;
						// read may return fewer bytes than asked, so this loops until len bytes
						// arrive or the stream ends.
						for (pos=0; pos<len; ) {
							int read = in.read(ctxt, pos, len - pos);
							if (read < 0)
								break;
							pos += read;
						}
						} finally {
							in.close();
						}

						// 24-byte nonce, followed by the 16-byte MAC and the encrypted address
						if (len > 24 + 16) {
							byte[] nonce = Arrays.copyOf(ctxt, 24);
							byte[] crypt = Arrays.copyOfRange(ctxt, 24, len);
							byte[] ptxt = new byte[crypt.length - 16];

							// crypto_box_open_easy returns 0 only when the MAC verifies for the
							// service's public key and the wallet's private key; any other result
							// falls through to the failure toast.
							if (sodium.crypto_box_open_easy(ptxt, crypt, crypt.length, nonce, App.coinagePubkey, App.wallet.privKey) == 0) {
								String btcAdr = new String(ptxt, "UTF-8");
								Intent intent = new Intent(BitcoinActivity.this, RequestBitcoinActivity.class);
								intent.putExtra("btcAdr", btcAdr);
								startActivityForResult(intent, 12346);
								// Returning here skips the failure toast below, while the
								// enclosing finally still disconnects.
								return;
							}
						}

					}
					} finally {
						c.disconnect();
					}

					// Reached on a non-200 status, on a reply too short to hold nonce and MAC, or
					// on a failed decryption.
					BitcoinActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(BitcoinActivity.this, getString(R.string.btcAddressRequestFail), Toast.LENGTH_SHORT).show();
						}
					});
				} catch (final Exception e) {
					// Any exception, from URL parsing, the connection or reading, shows the same
					// failure message.
					BitcoinActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(BitcoinActivity.this, getString(R.string.btcAddressRequestFail), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Rows come from App.wallet.btcTransactions; the ArrayAdapter's own item list is never filled.
	 */
	public class TransactionAdapter extends ArrayAdapter<String>
	{
		public TransactionAdapter(Context context, int textViewResourceId)
		{
			super(context, textViewResourceId);
		}
		
		public int getCount()
		{
			// Never returns less than 1, so an empty wallet still gets one placeholder row, built
			// by bindView's else branch.
			return App.wallet.btcTransactions.size() > 0 ? App.wallet.btcTransactions.size() : 1;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled row views are reused and rebound, which is why bindView sets every text it
			// shows again.
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.transaction, parent, false);
			}
			
			bindView(position, convertView);
			return(convertView);
		}
		
		private void bindView(int position, View container)
		{
			final TextView nameView   = (TextView)container.findViewById(R.id.nameView);
			final TextView dateView   = (TextView)container.findViewById(R.id.dateView);
			final TextView usageView  = (TextView)container.findViewById(R.id.usageView);
			final Button   stateView  = (Button)container.findViewById(R.id.stateView);
			final TextView amountView = (TextView)container.findViewById(R.id.amountView);
			final TextView dollarView = (TextView)container.findViewById(R.id.dollarView);
			if (position < App.wallet.btcTransactions.size())
			{
				// Reverses the order so the last stored transaction appears at the top; with 3
				// transactions, position 0 shows index 2 and position 2 shows index 0.
				Transaction transaction = App.wallet.btcTransactions.get(App.wallet.btcTransactions.size() - 1 - position);
				nameView.setText(transaction.userid);
				switch ((int)transaction.state)
				{
					case 0:
						stateView.setText(R.string.pending);
						stateView.setBackgroundResource(R.drawable.round_yellow14);
						break;
					case 1:
						stateView.setText(R.string.canceled);
						stateView.setBackgroundResource(R.drawable.round_red14);
						break;
					case 2:
						stateView.setText(R.string.completed);
						stateView.setBackgroundResource(R.drawable.round_green14);
						break;
				}

				// A finishTime of 0 falls back to startTime; both are in seconds and are
				// multiplied by 1000 for the formatter.
				long transfertime = transaction.finishTime;
				if (transfertime == 0)
					transfertime = transaction.startTime;
				java.text.DateFormat sdf = DateFormat.getDateFormat(BitcoinActivity.this);
				String dateTimeString = sdf.format(transfertime * 1000L) + " ";
				sdf = DateFormat.getTimeFormat(BitcoinActivity.this);
				dateTimeString += sdf.format(transfertime * 1000L);
				dateView.setText(dateTimeString);
				usageView.setText(transaction.usage);
				// Transaction amounts use a 1e-8 scale, unlike the 1e-12 wallet total; e.g.
				// 150000000 shows as 1.50000000 and is multiplied by App.btcRate for the dollar
				// line.
				amountView.setText(String.format("%.8f \u20BF", transaction.amount * 0.00000001));
				dollarView.setText(String.format("%.2f $", transaction.amount * 0.00000001 * App.btcRate));
			}
			else
			{
				nameView.setText("");
				// The placeholder shows the current time shifted by
				// App.mDiffNosServerTimeVsLocalTime, taken in seconds and converted to
				// milliseconds.
				long transfertime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime *
						1000L;
				java.text.DateFormat sdf = DateFormat.getDateFormat(BitcoinActivity.this);
				String dateTimeString = sdf.format(transfertime) + " ";
				sdf = DateFormat.getTimeFormat(BitcoinActivity.this);
				dateTimeString += sdf.format(transfertime);
				dateView.setText(dateTimeString);
				usageView.setText(R.string.noTransactions);
				stateView.setText("");
				stateView.setBackgroundResource(R.drawable.round_banner14);
				amountView.setText("0.00000000 \u20BF");
				dollarView.setText("0.00 $");
			}
		}
	}
}
