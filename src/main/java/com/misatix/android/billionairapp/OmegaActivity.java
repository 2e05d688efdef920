/*
 * Shows a wallet screen with online, bitcoin and cash balances in BTC and USD, above a list of the
 * wallet's transactions shown newest first. Scroll gestures and onMagic trigger refreshes. Once
 * onMagic has run with XMPP logging enabled, a static flag keeps that mode for later instances. In
 * that mode a worker thread posts the wallet's hex public key and its wallet4Coinage payload to
 * two server endpoints, opens each encrypted reply with libsodium's crypto_box, and records any
 * coin returned as a new transaction. updateBtcRate fetches a USD spot price on its own thread and
 * redraws the labels, and worker threads touch views only through runOnUiThread.
 */
package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.goterl.lazysodium.Sodium;
import com.goterl.lazysodium.SodiumAndroid;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class OmegaActivity extends AppCompatActivity
{
    /**
     * Static, so it outlives this activity: once onMagic sets it, it stays true for every later
     * OmegaActivity in the process. onCreate, onResume and the scroll handler then take the
     * onMagic or update path. Nothing in this class sets it back to false.
     */
    private static boolean magicEnabled = false;

    /**
     * Guards against opening more than one child activity from a double tap. onOnline, onBitcoin
     * and onCash each clear it, and only onResume sets it again.
     */
    private boolean clickAllowed;

    /**
     * Time of the latest onScroll callback in server-adjusted milliseconds, which is the local
     * clock plus App.mDiffNosServerTimeVsLocalTime seconds. The delayed scroll check compares
     * against it.
     */
    long lastScrollTime = 0;

    /**
     * Sets up the up button and the transaction list. A long press on the online wallet row
     * deletes the wallet after confirmation. A scroll listener refreshes once scrolling settles.
     * Magic mode is re-entered if the static flag is set, and the balance labels are filled from
     * the cached rate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.omega);

        ActionBar supa = getSupportActionBar();
        // Throws a NullPointerException here if the theme supplies no action bar, before any of
        // its setters are called.
        Objects.requireNonNull(supa);
        supa.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);           // allow upButton to get pressed

        // The adapter reads App.wallet.transactions directly instead of its own backing array, so
        // invalidating the list is enough to show changed transactions.
        TransactionAdapter aa = new TransactionAdapter(this, R.layout.transaction);
        ListView transListView = findViewById(R.id.list);
        transListView.setAdapter(aa);

        LinearLayout onlineWallet = findViewById(R.id.onlineLayout);

        // Returning true consumes the long press, so no normal click on the row follows it.
        onlineWallet.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                AlertDialog alert = new AlertDialog.Builder(OmegaActivity.this)
                    .setTitle("ATTENTION!")
                    .setMessage("Do you really want to delete your wallet and its coins?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        @SuppressLint("NewApi")
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // The existing wallet is terminated first, then
                            // ensureRegisteredWallet(false) runs, and update() redraws the labels
                            // and list from App.wallet afterwards.
                            App.wallet.terminate();
                            App.wallet.ensureRegisteredWallet(false);
                            OmegaActivity.this.update();
                        }})
                    .setNegativeButton(android.R.string.no, null).create();

                alert.show();
                // Called after show(), once the dialog has been created and displayed.
                App.fixDlgStyle(alert);

                return true;
            }
        });

        transListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(final AbsListView view, int scrollState)
            {
                // Only a finger-driven scroll starts the check. 200 ms later the list is refreshed
                // if no onScroll has arrived for more than 333 ms, through onMagic in magic mode
                // or update() otherwise. For example, with the last onScroll at 1000 and the check
                // at 1400, the gap is 400 and a refresh runs. At 1300 the gap is 300 and nothing
                // happens.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            // Both sides add the same server offset, so it cancels out and only
                            // elapsed local time matters.
                            if (System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L - lastScrollTime > 333)
                                if (magicEnabled)
                                    onMagic(null);
                                else update();
                        }
                    }, 200);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Updated on every scroll callback, so a list still moving keeps pushing the
                // delayed check's threshold forward.
                lastScrollTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
            }
        });

        // The static flag carries magic mode over from an earlier instance, so a recreated screen
        // shows the list again and starts a new fetch.
        if (magicEnabled)
            onMagic(null);

        updateWallet();
    }

    @Override
    protected void onStart() 
    {
        super.onStart();
        // Runs on every start, including a return from a child activity, so App is handed this
        // screen again each time.
        App.setCurrentActivity(this);
    }
                                                        
    @Override
    protected void onResume()
    {
        super.onResume();

        // Re-enables the three wallet rows, which block further taps once they have launched a
        // child activity.
        clickAllowed = true;

        // In magic mode, balances and the rate are refreshed on every return, for example after a
        // child activity changed the wallet.
        if (magicEnabled)
            update();
    }                                                  

    /**
     * Does nothing unless XMPPTransfer.enableWriteXmppMsgsToLogFile is true. Otherwise it turns on
     * magic mode, swaps the placeholder image and text for the list and the three wallet rows, and
     * starts a worker thread. That thread does one of three things: registers a wallet when there
     * is no public key, finishes a pending transaction, or polls two endpoints for coins. The View
     * argument is never read, so callers pass null.
     */
    public void onMagic(View v)
    {
        if (XMPPTransfer.enableWriteXmppMsgsToLogFile == false)
            return;

        // Set before the fetch starts, so later onCreate and onResume calls take the magic path
        // even if the fetch fails.
        magicEnabled = true;

        {
            ListView transListView = findViewById(R.id.list);

            // The views are swapped only once; later calls, with the list already visible, go
            // straight to the thread.
            if (transListView.getVisibility() != View.VISIBLE)
            {
                ImageView ollar = findViewById(R.id.ollar);
                ollar.setVisibility(View.GONE);

                TextView magic = findViewById(R.id.magic);
                magic.setVisibility(View.GONE);

                transListView.setVisibility(View.VISIBLE);

                LinearLayout onlineWallet = findViewById(R.id.onlineLayout);
                onlineWallet.setVisibility(View.VISIBLE);

                LinearLayout bitcoinWallet = findViewById(R.id.bitcoinLayout);
                bitcoinWallet.setVisibility(View.VISIBLE);

                LinearLayout cashWallet = findViewById(R.id.cashLayout);
                cashWallet.setVisibility(View.VISIBLE);
            }

            new Thread(new Runnable()
            {
                public void run()
                {
                    // Without a public key the thread only registers a wallet and ends, with no
                    // server polling on this call.
                    if (App.wallet.pubKey == null)
                        App.wallet.ensureRegisteredWallet(false);
                    else
                    {
                        // update() posts its work to the UI thread, so it can be called from this
                        // worker.
                        OmegaActivity.this.update();

                        // A pending transaction blocks new ones. The thread tries to finish it and
                        // returns, so coins are polled only when nothing is pending.
                        if (App.wallet.pending_type > 0)
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(OmegaActivity.this, R.string.finishPending, Toast.LENGTH_SHORT).show();
                                }
                            });

                            App.wallet.tryFinishingTransaction();

                            return;
                        }

                        Sodium sodium = new SodiumAndroid();
                        // hex encoding of the 32 byte public key plus terminating zero
                        byte[] wallet4coinage = new byte[65];

                        sodium.sodium_bin2hex(wallet4coinage, wallet4coinage.length, App.wallet.pubKey, 32);
                        // b64 holds the 64 hex digits without the trailing NUL and is sent as the
                        // wallet query parameter in both request URLs.
                        String b64 = new String(wallet4coinage, 0, wallet4coinage.length - 1);

                        // Declared outside the try block so finally can disconnect whichever of
                        // the two connections is open when an exception is thrown.
                        HttpsURLConnection cnxn = null;

                        try {
                            URL url = new URL("https://coinage.example/coinage/getbtc.php?wallet=" + b64);
                            cnxn = (HttpsURLConnection) url.openConnection();

                            cnxn.setAllowUserInteraction(false);
                            cnxn.setInstanceFollowRedirects(true);
                            cnxn.setDoInput(true);
                            // Output is enabled because the POST body is wallet4Coinage(), while
                            // the hex key also travels in the query string.
                            cnxn.setDoOutput(true);
                            cnxn.setUseCaches(false);
                            cnxn.setRequestMethod("POST");
                            cnxn.setRequestProperty("Connection", "Keep-Alive");
                            cnxn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                            BufferedOutputStream os = new BufferedOutputStream(cnxn.getOutputStream());

                            os.write(App.wallet.wallet4Coinage());
                            os.flush();
                            os.close();

                            // Any status other than 200 skips coin handling without a message and
                            // still goes on to the second request.
                            if (cnxn.getResponseCode() == 200) {
                                InputStream is = new BufferedInputStream(cnxn.getInputStream());
                                // Content-Length sizes the buffer; a response without one
                                // (length -1) is read to the end of the stream.
                                byte[] buf = cnxn.getContentLength() < 0 ? App.readAll(is) : new byte[cnxn.getContentLength()], encrypted;

                                // Loops because one read may return fewer bytes than asked for. If
                                // the stream ends early, the loop stops and the rest of buf keeps
                                // its zeros.
                                for (int size = 0, red = 0; size < buf.length; size += red) {
                                    if ((red = is.read(buf, size, buf.length - size)) < 0)
                                        break;                                              // EOF
                                }

                                is.close();

                                // 24 byte nonce followed by the box with its 16 byte MAC
                                if (buf.length > 24 + 16) {
                                    // Replies of 40 bytes or fewer are ignored without a message.
                                    // For example, a 100-byte reply gives a 24-byte nonce, 76
                                    // encrypted bytes and 60 decrypted bytes.
                                    byte[] nonce = Arrays.copyOf(buf, 24);

                                    encrypted = Arrays.copyOfRange(buf, 24, buf.length);
                                    byte[] decrypted = new byte[encrypted.length - 16];

                                    // Returns 0 only when the MAC checks out against the server
                                    // key App.coinagePubkey and this wallet's private key. Any
                                    // other result shows transactionFailed.
                                    if (sodium.crypto_box_open_easy(decrypted, encrypted, encrypted.length,
                                            nonce, App.coinagePubkey, App.wallet.privKey) == 0) {
                                        // The plaintext starts with a 16-byte transaction id
                                        // followed by one coin of Wallet.COINSIZE bytes, and any
                                        // bytes after the coin are not used.
                                        byte[] tid = Arrays.copyOfRange(decrypted, 0, 16);
                                        byte[] coin = Arrays.copyOfRange(decrypted, 16, 16 + Wallet.COINSIZE);
                                        String usage = getString(R.string.bitcoinsReceived);
                                        // inCoins holds every coin the wallet has now, plus the
                                        // received coin appended last, and is passed to
                                        // transactionStarted with type 3.
                                        ArrayList<byte[]> inCoins = new ArrayList<>();
                                        int i;

                                        for (i = 0; i < App.wallet.coins.size(); i++)
                                            inCoins.add((byte[]) App.wallet.coins.get(i));

                                        inCoins.add(coin);

                                        // The transaction is recorded first and then finished. A
                                        // successful finish redraws the screen and a failed finish
                                        // shows transactionFailed. If transactionStarted returns
                                        // false, nothing is shown.
                                        if (App.wallet.transactionStarted(3, tid, coin, inCoins, null, null, null, usage))
                                            if (App.wallet.tryFinishingTransaction()) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        OmegaActivity.this.update();
                                                    }
                                                });
                                            }
                                            else
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(OmegaActivity.this, R.string.transactionFailed, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                    } else
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(OmegaActivity.this, R.string.transactionFailed, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                }
                            }

                            // The first connection is closed here before cnxn and os are reused,
                            // so finally only has the second one left to close.
                            cnxn.disconnect();
                            // Repeats the first exchange against a second endpoint. A coin
                            // returned here is recorded with type 8 and the moneyBack text instead
                            // of type 3 and bitcoinsReceived.
                            url = new URL("https://coinage.example/coinage/transback.php?wallet=" + b64);
                            cnxn = (HttpsURLConnection) url.openConnection();

                            cnxn.setAllowUserInteraction(false);
                            cnxn.setInstanceFollowRedirects(true);
                            cnxn.setDoInput(true);
                            cnxn.setDoOutput(true);
                            cnxn.setUseCaches(false);
                            cnxn.setRequestMethod("POST");
                            cnxn.setRequestProperty("Connection", "Keep-Alive");
                            cnxn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                            os = new BufferedOutputStream(cnxn.getOutputStream());
                            os.write(App.wallet.wallet4Coinage());
                            os.flush();
                            os.close();

                            if (cnxn.getResponseCode() == 200) {
                                InputStream is = new BufferedInputStream(cnxn.getInputStream());
                                byte[] buf = cnxn.getContentLength() < 0 ? App.readAll(is) : new byte[cnxn.getContentLength()], encrypted;

                                for (int size = 0, red = 0; size < buf.length; size += red) {
                                    if ((red = is.read(buf, size, buf.length - size)) < 0)
                                        break;                                              // EOF
                                }

                                is.close();

                                if (buf.length > 24 + 16) {
                                    byte[] nonce = Arrays.copyOf(buf, 24);

                                    encrypted = Arrays.copyOfRange(buf, 24, buf.length);
                                    byte[] decrypted = new byte[encrypted.length - 16];

                                    if (sodium.crypto_box_open_easy(decrypted, encrypted, encrypted.length,
                                            nonce, App.coinagePubkey, App.wallet.privKey) == 0) {
                                        byte[] tid = Arrays.copyOfRange(decrypted, 0, 16);
                                        byte[] coin = Arrays.copyOfRange(decrypted, 16, 16 + Wallet.COINSIZE);
                                        String usage = getString(R.string.moneyBack);
                                        ArrayList<byte[]> inCoins = new ArrayList<>();
                                        int i;

                                        for (i = 0; i < App.wallet.coins.size(); i++)
                                            inCoins.add((byte[]) App.wallet.coins.get(i));

                                        inCoins.add(coin);

                                        if (App.wallet.transactionStarted(8, tid, coin, inCoins, null, null, null, usage))
                                            if (App.wallet.tryFinishingTransaction()) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        OmegaActivity.this.update();
                                                    }
                                                });
                                            }
                                            else
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(OmegaActivity.this, R.string.transactionFailed, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                    } else
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(OmegaActivity.this, R.string.transactionFailed, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                }
                            }
                        }
                        catch (final Exception e){
                            // Any exception in either request, such as a URL, I/O or status error,
                            // lands here and shows transactionNotPossible. A failure during the
                            // first request skips the second one.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(OmegaActivity.this, R.string.transactionNotPossible, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        finally {
                            // cnxn is still null only if no connection was ever opened.
                            if (cnxn != null)
                                cnxn.disconnect();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Posts all its work to the UI thread, so any thread may call it. It shows the progress
     * indicator and starts a background rate fetch. It then redraws the labels at once with the
     * cached rate and makes the list rebind its rows. The indicator is hidden 333 ms later whether
     * or not the rate fetch has finished.
     */
    public void update()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ProgressBar pb = findViewById(R.id.indicator);
                pb.setVisibility(View.VISIBLE);
                pb.animate();

                // Returns immediately. When the fetch succeeds, its own completion calls
                // updateWallet again with the new rate, so the labels can change twice.
                updateBtcRate();
                updateWallet();

                final ListView transListView = findViewById(R.id.list);
                transListView.refreshDrawableState();
                transListView.requestLayout();
                // Makes every visible row run getView again, which picks up changed transactions
                // because the adapter reads App.wallet directly.
                transListView.invalidateViews();

                new Handler(getMainLooper()).postDelayed(new Runnable() {   // keep the indicator visible briefly
                    @Override
                    public void run()
                    {
                        pb.setVisibility(View.GONE);
                    }
                }, 333);
            }
        });
    }

    /**
     * Must run on the UI thread because it sets view text. The online and bitcoin rows both show
     * getTotal() and the cash row shows getCashTotal(). USD values multiply by App.btcRate and
     * show the time of that rate. For example, a total of 2500000000000 units at a rate of 40000
     * shows 2.50000000 ₿ and 100000.00 $.
     */
    public void updateWallet()
    {
        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        TextView tv = findViewById(R.id.creditLabel);
        // Amounts are stored in units of 1e-12 BTC; e.g. 150000000000 units shows as 0.15000000 ₿.
        // The double multiply keeps enough precision for all eight decimals.
        tv.setText(String.format("%.8f \u20BF", App.wallet.getTotal() * 1.0e-12));

        tv = findViewById(R.id.bitcoinLabel);
        tv.setText(String.format("%.8f \u20BF", App.wallet.getTotal() * 1.0e-12));

        tv = findViewById(R.id.cashLabel);
        tv.setText(String.format("%.8f \u20BF", App.wallet.getCashTotal() * 1.0e-12));

        // java.sql.Date is used here only as a date holding App.btcRateTime in milliseconds. A
        // time of 0 formats as the epoch in the device's date and time format.
        Date btcRateDate = new Date(App.btcRateTime);
        String dateString = "";

        dateString += DateFormat.getDateFormat(this).format(btcRateDate) + " ";

        dateString += DateFormat.getTimeFormat(this).format(btcRateDate);

        tv = findViewById(R.id.creditUSD);
        tv.setText(String.format("%.2f $ (%s)", App.wallet.getTotal() * 1.0e-12 * App.btcRate, dateString));

        tv = findViewById(R.id.bitcoinUSD);
        tv.setText(String.format("%.2f $ (%s)", App.wallet.getTotal() * 1.0e-12 * App.btcRate, dateString));

        tv = findViewById(R.id.cashUSD);
        tv.setText(String.format("%.2f $ (%s)", App.wallet.getCashTotal() * 1.0e-12 * App.btcRate, dateString));

    }

    /**
     * Fetches the USD spot price on a new thread. For status 400 and above the body is read from
     * the error stream, but only a 200 reply is parsed, taking data.amount as a string and
     * converting it to double. The rate and its server-adjusted time go into App and shared
     * preferences, then the labels and list are redrawn on the UI thread. Every exception, such as
     * no network or bad JSON, is swallowed and leaves the previous rate in place.
     */
    public void updateBtcRate()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                try {
                    URL url = new URL("https://api.coinbase.com/v2/prices/spot?currency=USD");
                    HttpsURLConnection cnxn = (HttpsURLConnection) url.openConnection();
                    BufferedReader br;
                    String line;
                    StringBuilder sb = new StringBuilder();

                    cnxn.setAllowUserInteraction(false);
                    cnxn.setInstanceFollowRedirects(true);
                    cnxn.setUseCaches(false);
                    cnxn.setRequestMethod("GET");
                    cnxn.connect();

                    int rc = cnxn.getResponseCode();

                    if (rc >= 400)
                        br = new BufferedReader(new InputStreamReader(cnxn.getErrorStream()));
                    else
                        br = new BufferedReader(new InputStreamReader(cnxn.getInputStream()));

                    while ((line = br.readLine()) != null)
                        sb.append(line);

                    br.close();

                    if (rc == 200) {
                        JSONObject jo = new JSONObject(sb.toString());
                        String currency = (String) ((JSONObject) jo.get("data")).getString("amount");

                        App.btcRate = Double.parseDouble(currency);
                        // Stored as local milliseconds plus the server offset, the same clock the
                        // scroll check and the empty-list row use.
                        App.btcRateTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;

                        // The rate is saved as a long in hundredths, so 43567.5 becomes 4356750,
                        // and the cast drops any finer fraction.
                        FileTransferActivity.putSharedPreferencesLong("btcRate", (long) (100. * App.btcRate));
                        FileTransferActivity.putSharedPreferencesLong("btcRateTime", App.btcRateTime);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateWallet();

                                // The rows read App.btcRate when bound, so notifyDataSetChanged
                                // redraws every dollar column with the new rate.
                                TransactionAdapter ta = (TransactionAdapter) ((ListView) findViewById(R.id.list)).getAdapter();
                                ta.notifyDataSetChanged();
                            }
                        });
                    }
                }
                catch (Exception ignore) {
                }
            }
        }).start();
    }
    
    /**
     * The up button just finishes this activity. Other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            finish();
            
            return true;
        }

        return super.onOptionsItemSelected(item);
    }                

    /**
     * The tap is ignored until onResume sets clickAllowed again, so a quick double tap opens one
     * activity. All three rows use request code 12345.
     */
    public void onOnline(View view)
    {
        if (clickAllowed) {
            clickAllowed = false;

            Intent intent = new Intent(this, OnlineWalletActivity.class);
            startActivityForResult(intent, 12345);
        }
    }

    public void onBitcoin(View view)
    {
        if (clickAllowed) {
            clickAllowed = false;

            Intent intent = new Intent(this, BitcoinActivity.class);
            startActivityForResult(intent, 12345);
        }
    }

    public void onCash(View view)
    {
        if (clickAllowed) {
            clickAllowed = false;

            Intent intent = new Intent(this, CashActivity.class);
            startActivityForResult(intent, 12345);
        }
    }

    /**
     * Reads App.wallet.transactions on every call instead of ArrayAdapter's own storage. With no
     * transactions it reports one row, which bindView fills as a placeholder.
     */
    public class TransactionAdapter extends ArrayAdapter<Transaction>
    {
        public TransactionAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount()
        {
            // Reports 1 when the list is empty so that the placeholder row is drawn.
            return App.wallet.transactions.size() > 0 ? App.wallet.transactions.size() : 1;
        }

        @Override
        public Transaction getItem(int position)
        {
            return App.wallet.transactions.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when the ListView has none to recycle; otherwise the recycled
            // row is rebound in place.
            if (null == convertView)
                convertView = getLayoutInflater().inflate(R.layout.transaction, parent,false);

            bindView(position, convertView);

            return convertView;
        }

        private void bindView(int position, View row)
        {
            TextView tvName = row.findViewById(R.id.nameView);
            TextView tvDate = row.findViewById(R.id.dateView);
            TextView tvUsage = row.findViewById(R.id.usageView);
            Button btnState = row.findViewById(R.id.stateView);
            TextView tvAmount = row.findViewById(R.id.amountView);
            TextView tvDollar = row.findViewById(R.id.dollarView);
            Transaction transaction;
            String acct, dateString;
            long timestamp;

            // Positions past the end occur only for the placeholder row. Otherwise rows are shown
            // in reverse order: with 5 transactions, position 0 shows index 4 and position 4 shows
            // index 0.
            if (position < App.wallet.transactions.size()) {
                // newest transaction first
                transaction = App.wallet.transactions.get(App.wallet.transactions.size() - 1 - position);

                // A userid of "0" gets a fixed label. Other ids are looked up in the contact
                // database with field 2 first, then field 3 when that result is null or empty.
                if (transaction.userid.equals("0"))
                    acct = "Example Corp.";
                else
                {
                    acct = XMPPTransfer.getStringFromContactDBbyUserid(transaction.userid, 2);

                    if (acct == null || acct.length() == 0)
                        acct = XMPPTransfer.getStringFromContactDBbyUserid(transaction.userid, 3);
                }

                tvName.setText(acct);

                switch ((int) transaction.state) {
                    case 0:
                        btnState.setText(R.string.pending);
                        btnState.setBackgroundResource(R.drawable.round_yellow14);
                        break;

                    case 1:
                        btnState.setText(R.string.canceled);
                        btnState.setBackgroundResource(R.drawable.round_red14);
                        break;

                    case 2:
                        btnState.setText(R.string.completed);
                        btnState.setBackgroundResource(R.drawable.round_green14);
                        break;
                }

                // Transaction times are kept in seconds, and the finish time is shown once it is
                // set, otherwise the start time. For example, finishTime 0 and startTime 1000 give
                // 1000000 ms.
                timestamp = (transaction.finishTime == 0 ? transaction.startTime : transaction.finishTime) * 1000L;

                dateString = DateFormat.getDateFormat(OmegaActivity.this).format(timestamp) + " ";
                dateString += DateFormat.getTimeFormat(OmegaActivity.this).format(timestamp);
                tvDate.setText(dateString);

                tvUsage.setText(transaction.usage);

                // Uses the same 1e-12 scale as the balances. The dollar column uses the current
                // App.btcRate, not the rate at the time of the transaction.
                tvAmount.setText(String.format("%.8f \u20BF", transaction.amount * 1.0e-12));
                tvDollar.setText(String.format("%.2f $", transaction.amount * 1.0e-12 * App.btcRate));
            } else {
                tvName.setText("");

                // The placeholder row shows the current server-adjusted time.
                timestamp = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                dateString = DateFormat.getDateFormat(OmegaActivity.this).format(timestamp) + " ";
                dateString += DateFormat.getTimeFormat(OmegaActivity.this).format(timestamp);
                tvDate.setText(dateString);

                tvUsage.setText(R.string.noTransactions);

                btnState.setText("");

                tvAmount.setText("0.00000000 \u20BF");
                tvDollar.setText("0.00 $");
            }
        }
    }
}
