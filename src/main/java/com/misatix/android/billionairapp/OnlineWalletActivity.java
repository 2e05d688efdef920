/*
 * Shows the wallet screen: the balance in BTC and its USD value, a list of transactions, the
 * profile picture, and buttons that open the send or request payment screen. onCreate fills the
 * views from the shared App.wallet and the last known rate. onResume starts a background fetch of
 * the USD spot price, which stores the new rate and its timestamp in App and in shared
 * preferences. When the fetch succeeds, it redraws the labels and the list on the UI thread.
 * TransactionAdapter reads App.wallet.transactions directly and has no list of its own.
 */
package com.misatix.android.billionairapp;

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

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Date;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class OnlineWalletActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_wallet);

        // The action bar is needed here; requireNonNull throws if the theme provides none. The up
        // arrow is handled in onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The adapter takes its row count and contents from App.wallet, so it starts with nothing
        // added to it.
        TransactionAdapter adapter = new TransactionAdapter(this, R.layout.transaction);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);

        ImageView pictureView = (ImageView) findViewById(R.id.profilePicture);
        // The cached preference holds only a file name, resolved against the app's internal files
        // directory; a null or empty name falls back to the default drawable.
        String filename = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
        if(filename!=null && filename.length()>0) {
            String path = App.getContext().getFilesDir().getPath() + File.separator + filename;
            Uri uri = Uri.fromFile(new File(path));
            pictureView.setImageURI(uri);
        } else {
            pictureView.setImageResource(R.drawable.user_profile);
        }

        // Uses the cached App.btcRate until updateBtcRate in onResume brings a fresh value.
        updateWallet();
    }

    @Override
    protected void onStart(){
        super.onStart();
		// Registers this screen with App as the current activity each time it becomes visible.
		App.setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refetches the rate on every resume, so returning to the screen refreshes the USD values.
        updateBtcRate();
    }

    /**
     * Refreshes both balance labels from App.wallet and App.btcRate; it must run on the UI thread
     * because it touches views.
     */
    public void updateWallet() {
        TextView credit = (TextView) findViewById(R.id.creditLabel);
        // Wallet totals are stored in units of 1e-12 BTC, so a total of 150000000000 shows as
        // 0.15000000 ₿. The double factor keeps all eight decimals.
        credit.setText(String.format("%.8f \u20bf", App.wallet.getTotal() * 1e-12));

        // App.btcRateTime is in milliseconds, already shifted by the server time offset when it
        // was stored.
        Date inv_date_time = new Date(App.btcRateTime);
        String inv_date_time_str = DateFormat.getDateFormat(this).format(inv_date_time) + " ";
        inv_date_time_str += DateFormat.getTimeFormat(this).format(inv_date_time);
        TextView actual_credit_balance_usd = (TextView) findViewById(R.id.creditUSD);
        // The USD value is the BTC amount times the rate, e.g. 0.15 BTC at a rate of 40000 gives
        // "6000.00 $", followed by the rate's date and time in the device's locale formats.
        actual_credit_balance_usd.setText(
                String.format("%.2f $ (%s)", App.wallet.getTotal() * 1e-12 * App.btcRate, inv_date_time_str));
    }

    /**
     * Runs the network request on a new thread because Android forbids network access on the main
     * thread; only the final view updates go back through runOnUiThread.
     */
    public void updateBtcRate(){
        new Thread( new Runnable() { public void run() {
            HttpsURLConnection conn = null;
            BufferedReader in = null;
            try {
                // Coinbase's public spot-price endpoint returns JSON whose "data" object holds the
                // price as an "amount" string.
                URL url = new URL("https://api.coinbase.com/v2/prices/spot?currency=USD");
                conn = (HttpsURLConnection) url.openConnection();
                conn.setAllowUserInteraction(false);
                conn.setInstanceFollowRedirects(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("GET");
                conn.connect();

                int code = conn.getResponseCode();

                // For status codes of 400 and above the body comes from the error stream. It is
                // still read fully so the connection can be closed, but it is never parsed.
                if (code >= 400) {
                    in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                } else {
                    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                }
                StringBuilder response = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) response.append(inputLine);
                in.close();

                // Any status other than 200 leaves App.btcRate and its timestamp as they were.
                if (code != 200)
                    return;

                JSONObject The_Object = new JSONObject(response.toString());
                JSONObject data = (JSONObject)The_Object.get("data");

                String amount = data.getString("amount");
                App.btcRate = Double.parseDouble(amount);

                // The server offset is in seconds, hence the factor of 1000; an offset of 5 adds
                // 5000 ms.
                App.btcRateTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;

                // Stored as whole cents in a long, so a rate of 43210.579 is saved as 4321057 and
                // anything below a cent is dropped.
                FileTransferActivity.putSharedPreferencesLong("btcRate", (long) (App.btcRate * 100));
                FileTransferActivity.putSharedPreferencesLong("btcRateTime", App.btcRateTime);

                runOnUiThread( new Runnable() { public void run() {
                    updateWallet();
                    ListView listView = (ListView)findViewById(R.id.list);
                    TransactionAdapter adapter = (TransactionAdapter) listView.getAdapter();
                    // Setting the same adapter again makes the list rebuild its rows, so each
                    // row's dollar value picks up the new rate.
                    listView.setAdapter(adapter); // actualize list
                }});

            } catch (Exception e) {
                // failed to update
            } finally {
                try {
                    if (in != null) in.close();
                } catch (Exception ignored) {
                }
                if (conn != null) conn.disconnect();
            }
        }}).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up arrow just closes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Both payment handlers open the same activity and differ only in the "isRequest" extra: false
     * here for sending, true below for requesting.
     */
    public void onSendPayment(View view) {
    	Intent intent = new Intent(this, RequestPaymentActivity.class);
        intent.putExtra("isRequest", false);
    	startActivity(intent);
    }

    public void onRequestPayment(View view) {
        Intent intent = new Intent(this, RequestPaymentActivity.class);
        intent.putExtra("isRequest", true);
        startActivity(intent);
    }

    /**
     * Lists the wallet's transactions, with the last entry of App.wallet.transactions at the top;
     * when there are none, it shows one placeholder row.
     */
    public class TransactionAdapter extends ArrayAdapter<String>
	{
		public TransactionAdapter(Context context, int textViewResourceId)
		{
			super(context, textViewResourceId);
		}
			
		@Override
	    public int getCount()
	    {
	        // Never returns 0, so an empty wallet still shows one row, which bindView fills as the
	        // "no transactions" placeholder.
	        return App.wallet.transactions.size() > 0 ? App.wallet.transactions.size() : 1;
	    }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null) {
                // Reuses a recycled row when one is given; otherwise it inflates a new row.
                convertView = getLayoutInflater().inflate(R.layout.transaction, parent, false);
            }
			bindView(position, convertView);
            return convertView;
        }

        private void bindView(int position, View v)
        {
            TextView nameView = (TextView) v.findViewById(R.id.nameView);
            TextView dateView = (TextView) v.findViewById(R.id.dateView);
            TextView usageView = (TextView) v.findViewById(R.id.usageView);
            Button stateView = (Button) v.findViewById(R.id.stateView);
            TextView amountView = (TextView) v.findViewById(R.id.amountView);
            TextView dollarView = (TextView) v.findViewById(R.id.dollarView);

            // Rows are filled in reverse, so with 3 transactions position 0 binds index 2 and
            // position 2 binds index 0.
            if (position < App.wallet.transactions.size()) {
                Transaction t = App.wallet.transactions.get(App.wallet.transactions.size()
                        - 1 - position); // reversed order

                // User id "0" gets a fixed display name; other ids are looked up in the contact
                // database, field 2 first, then field 3 when that is null or empty.
                if (t.userid.equals("0")) {
                    nameView.setText("NOS Ltd.");
                } else {
                    String userText = XMPPTransfer.getStringFromContactDBbyUserid(t.userid, 2);
                    if (userText == null || userText.length() == 0) {
                        userText = XMPPTransfer.getStringFromContactDBbyUserid(t.userid, 3);
                    }
                    nameView.setText(userText);
                }
                // State 0 is shown as pending (yellow), 1 as canceled (red) and 2 as completed
                // (green); any other value leaves the button's text and background unchanged.
                switch ((int)t.state) {
                    case 0: // in process
                        stateView.setText(R.string.pending);
                        stateView.setBackgroundResource(R.drawable.round_yellow14);
                        break;
                    case 1: // canceled
                        stateView.setText(R.string.canceled);
                        stateView.setBackgroundResource(R.drawable.round_red14);
                        break;
                    case 2: // completed
                        stateView.setText(R.string.completed);
                        stateView.setBackgroundResource(R.drawable.round_green14);
                        break;
                    default:
                        break;
                }
                // Transaction times are in seconds and 0 means not set, so the finish time is
                // shown if there is one, otherwise the start time; the factor of 1000 turns
                // seconds into the milliseconds that DateFormat expects.
                long time_sec = (t.finishTime == 0 ? t.startTime : t.finishTime);
                java.text.DateFormat dateformat = DateFormat.getDateFormat(OnlineWalletActivity.this);
                String date = dateformat.format(1000 * time_sec) + " ";
                date += DateFormat.getTimeFormat(OnlineWalletActivity.this).format(1000 * time_sec);
                dateView.setText(date);
                usageView.setText(t.usage);
                amountView.setText(String.format("%.8f \u20bf", t.amount * 1e-12));
                dollarView.setText(String.format("%.2f $", t.amount * 1e-12 * App.btcRate));
            }
            else { // empty transactions
                nameView.setText("");
                // The placeholder row shows the current time, shifted by the same server offset
                // used for the rate timestamp.
                long timeNow = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                java.text.DateFormat dateformat = DateFormat.getDateFormat(OnlineWalletActivity.this);
                String date = dateformat.format(timeNow) + " ";
                date += DateFormat.getTimeFormat(OnlineWalletActivity.this).format(timeNow);
                dateView.setText(date);
                usageView.setText(R.string.noTransactions);
                stateView.setText("");
                stateView.setBackgroundResource(R.drawable.round_banner14);
                amountView.setText("0.00000000" + " \u20bf");
                dollarView.setText("0.00" + " $");
            }
		}
	}
}
