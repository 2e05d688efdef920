/*
 * Shows the wallet's cash coins from App.wallet.cashCoins with value, date and dollar price, and
 * lets the user add, show, send, verify or deposit them. A scanned coin is checked for signature,
 * time and duplicates before it is appended. Sending wraps a coin in a note to a picked contact.
 * Verifying and depositing post an encrypted pack to the coinage server on a background thread and
 * pass the decrypted reply to App.wallet.transactionStarted and then tryFinishingTransaction. The
 * coin list, the mSelected flags and mCoinIndex are shared by the adapter, the click handlers and
 * those threads, and every change to cashCoins is followed by App.wallet.save and a call to
 * update.
 */
package com.misatix.android.billionairapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.goterl.lazysodium.SodiumAndroid;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;

/**
 * The activity is itself the list's item-click listener, so onItemClick below handles plain taps,
 * while long taps go to an anonymous listener set in onCreate.
 */
public class CashActivity extends AppCompatActivity  implements AdapterView.OnItemClickListener {

    private static final String TAG = CashActivity.class.getName();
    /**
     * Index into App.wallet.cashCoins of the coin picked by the last plain tap. The show dialog,
     * the verification thread and the contact-picker result all read it later, so it must still
     * point at the same coin when they run.
     */
    private int mCoinIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cash);

        // Set Title bar
        ActionBar actionBar = getSupportActionBar();
        // Throws NullPointerException at once when the theme gives no action bar, because the two
        // calls below need one.
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Set profile picture
        ImageView myProfileImageView = findViewById(R.id.profilePicture);
        // The cached preference holds a file name relative to the app's files directory; null or
        // empty uses the bundled default picture.
        String profilePictureFilename = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
        if (profilePictureFilename != null && profilePictureFilename.length() > 0) {
            String filename =
                    App.getContext().getFilesDir().getPath() + File.separator + profilePictureFilename;
            Uri uri = Uri.fromFile(new File(filename));
            myProfileImageView.setImageURI(uri);
        } else myProfileImageView.setImageResource(R.drawable.user_profile);

        // Pads the selection flags with false until they are at least as long as the coin list.
        // The adapter and the handlers index mSelected by coin position, so the same padding
        // recurs wherever coins may have been added since.
        for (int i = mSelected.size(); i < App.wallet.cashCoins.size(); i++) mSelected.add(false);

        // The adapter holds no items of its own; its count and its rows come straight from
        // App.wallet.cashCoins.
        final CoinAdapter coinAdapter = new CoinAdapter(this, R.layout.coinrow);

        ListView coinList = (ListView) findViewById(R.id.list);
        coinList.setAdapter(coinAdapter);
        coinList.setOnItemClickListener(this);
        // A long tap toggles select mode. Entering it also tries to preselect the pressed coin;
        // leaving it drops all flags, so the next session starts empty.
        coinList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
                mSelectMode = !mSelectMode;
                if (mSelectMode) {
                    for (int i = mSelected.size(); i < App.wallet.cashCoins.size(); i++) mSelected.add(false);
                    byte[] coin = App.wallet.cashCoins.get(position);
                    long showtime = Wallet.getCoinShowTime(coin);
                    long recipienttime = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                    // A coin this user has shown (show time set, not received from another user)
                    // stays blocked for 86400 seconds, one day, on the server-adjusted clock.
                    // Example: shown at 1000, a long tap at 50000 is refused with a warning, one
                    // at 87400 is accepted.
                    if (showtime > 0 && recipienttime < showtime + 86400 && !Wallet.getCoinFromOther(coin)) {
                        Toast.makeText(CashActivity.this, R.string.coinBlockWarning, Toast.LENGTH_SHORT).show();
                    } else {
                        mSelected.set(position, true);
                    }
                } else mSelected.clear();
                // Redraws all rows so their checkboxes appear or disappear with the new mode.
                coinAdapter.notifyDataSetChanged();
                return true;
            }
        });

        // Fills in the totals before the first layout, as onResume does again on every return.
        updateWallet();

        // A caller may pass a scanned QR code. It is handled only after the adapter is attached,
        // so update can refresh the list if the coin is accepted.
        String qrString = getIntent().getStringExtra("qrString");
        if (qrString != null) handleScannedQRCode(qrString);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Runs on every return to the screen, so coins added or removed by CoinActivity,
        // GetCashActivity or the network threads show up.
        update();
    }


    /**
     * When true, rows show checkboxes and plain taps toggle them instead of opening the coin menu.
     */
    private boolean mSelectMode = false;
    /**
     * One flag per coin position. It may be shorter than cashCoins until padded, and it is cleared
     * on leaving select mode and after a deposit.
     */
    private ArrayList<Boolean> mSelected = new ArrayList<>();

    public void updateWallet() {
        TextView txtCashTotal = (TextView) findViewById(R.id.cashLabel);
        // Coin values are integers in units of 1e-12 bitcoin. Example: a total of 150000000000
        // shows as 0.15000000 ₿.
        txtCashTotal.setText(String.format("%.8f \u20bf", App.wallet.getCashTotal() * 1.0e-12));
        // Date takes milliseconds, so App.btcRateTime is the rate's time in milliseconds. It is
        // shown beside the dollar amount to tell the user which rate was used.
        Date btcTime = new Date(App.btcRateTime);
        String dateTime = DateFormat.getDateFormat(this).format(btcTime) + " ";
        dateTime += DateFormat.getTimeFormat(this).format(btcTime);
        txtCashTotal = (TextView) findViewById(R.id.cashUSD);
        // The dollar figure is the bitcoin total times App.btcRate, using the same 1e-12 scaling.
        txtCashTotal.setText(String.format("%.2f $ (%s)", App.wallet.getCashTotal() * 1.0e-12 * App.btcRate, dateTime));
    }

    /**
     * Posts the refresh to the UI thread, so the network threads below can call it directly. It
     * recomputes the totals and tells the adapter that the coin list changed.
     */
    public void update() {
        CashActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                updateWallet();
                ListView list = (ListView) findViewById(R.id.list);
                CoinAdapter coinAdapter = (CoinAdapter) list.getAdapter();
                // The adapter's getCount reads cashCoins, so this notification alone picks up
                // added or removed coins.
                coinAdapter.notifyDataSetChanged();
            }
        });
    }

    /** A coin shown by another phone (CoinActivity's QR code) is scanned into this cash wallet. */
    public void onScanQR(View view) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setOrientationLocked(true);
        integrator.initiateScan();
    }

    /**
     * The code is a URL-like string whose last path segment holds the coin in URL-safe Base64. The
     * segment is mapped back to the standard alphabet before it is decoded.
     */
    public void handleScannedQRCode(String buf) {
        int i = buf.lastIndexOf('/');
        byte[] data;
        try {
            data = Base64.decode(buf.substring(i + 1).replace('_', '/').replace('-', '+'), 0);
        } catch (IllegalArgumentException e) {
            data = new byte[0];   // no Base64: a wrong length, reported as fake below
        }
        boolean newcoin = true;
        int ret = -1;
        // Only data of exactly CASHCOINSIZE bytes is checked. Any other length leaves ret at -1,
        // and the coin is reported as fake.
        if (data.length == Wallet.CASHCOINSIZE) {
            // The first 48 bytes are the signed message and bytes 48 up to COINSIZE are the
            // detached signature, verified against App.coinageSignkey. libsodium returns 0 on
            // success and -1 on failure.
            ret = new SodiumAndroid().crypto_sign_verify_detached(Arrays.copyOfRange(data, 48, Wallet.COINSIZE), Arrays.copyOfRange(data, 0, 48), 48, App.coinageSignkey);
            if (ret == 0) {
                long showtime = Wallet.getCoinShowTime(data);
                long now = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                // A scanned coin must have been shown within the last 60 seconds on the
                // server-adjusted clock. Example: show time 1000 is accepted for now between 1000
                // and 1060; a zero, future or older show time is reported as expired.
                if (showtime <= 0 || showtime > now || showtime + 60 < now)
                    Toast.makeText(this, R.string.cashExpired, Toast.LENGTH_SHORT).show();
                else {
                    for (i = 0; i < App.wallet.cashCoins.size(); i++) {
                        byte[] coin = App.wallet.cashCoins.get(i);
                        // Duplicates are found by comparing the 48 signed bytes with each stored
                        // coin, so a coin that differs only after those bytes still counts as
                        // known.
                        if (Arrays.equals(Arrays.copyOfRange(data, 0, 48), Arrays.copyOfRange(coin, 0, 48))) {
                            newcoin = false;
                            Toast.makeText(this, R.string.cashDuplicate, Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (newcoin) {
                        // The coin is appended and persisted before the list is refreshed.
                        App.wallet.cashCoins.add(data);
                        App.wallet.save();
                        Toast.makeText(this, R.string.cashScanned, Toast.LENGTH_SHORT).show();
                        update();
                    }
                }
            }
        }
        // Holds -1 only for a wrong length or a failed signature. An expired or duplicate coin
        // leaves ret at 0 and shows only its own message.
        if (ret == -1)
            Toast.makeText(this, R.string.cashFake, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow in the action bar closes the screen.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * ArrayAdapter is kept for row inflation and recycling only. Its own item list stays empty,
     * and getCount and bindView read App.wallet.cashCoins directly.
     */
    public class CoinAdapter extends ArrayAdapter<String> {

        public CoinAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            return App.wallet.cashCoins.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates coinrow only otherwise.
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = getLayoutInflater();
                view = vi.inflate(R.layout.coinrow, parent, false);
            }
            bindView(position, view);
            return view;
        }

        private void bindView(final int position, View view) {

            TextView coinNumber, dateView, amountView, dollarView;
            ImageView coinView;
            coinNumber = (TextView) view.findViewById(R.id.coinNumber);
            dateView = (TextView) view.findViewById(R.id.dateView);
            coinView = (ImageView) view.findViewById(R.id.coinView);
            amountView = (TextView) view.findViewById(R.id.amountView);
            dollarView = (TextView) view.findViewById(R.id.dollarView);

            // A position at or past the end of the coin list leaves the row as it was.
            if (position < App.wallet.cashCoins.size()) {
                byte[] coin = App.wallet.cashCoins.get(position);
                // The label is the first 20 characters of the coin's unpadded URL-safe Base64, the
                // same alphabet the scanned codes use.
                coinNumber.setText(Base64.encodeToString(coin, Base64.NO_WRAP).replace('/', '_').replace('+', '-').replace("=", "").substring(0, 20) + "...");
                long value = Wallet.getCoinValue(coin);
                long time = Wallet.getCoinTime(coin);
                long showtime = 0;
                // Icons: coin_o for coins received from others, coin_x for own coins with a show
                // time set, and coin_v for own coins never shown.
                if (Wallet.getCoinFromOther(coin)) {
                    coinView.setImageResource(R.drawable.coin_o);
                } else {
                    showtime = Wallet.getCoinShowTime(coin);
                    long now = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                    // now minus showtime gives the seconds since the coin was shown on the
                    // server-adjusted clock; both branches that find a show time use coin_x.
                    if (showtime != 0 && (now - showtime) >= 0 && (now - showtime) <= 60) {
                        coinView.setImageResource(R.drawable.coin_x);
                    } else if (showtime != 0) {
                        coinView.setImageResource(R.drawable.coin_x);
                    } else {
                        coinView.setImageResource(R.drawable.coin_v);

                    }


                }

                CheckBox box = (CheckBox) view.findViewById(R.id.selected);
                // The listener is attached before the setChecked call below, so binding a recycled
                // row whose box state differs also runs it, and it then stores the flag for this
                // position.
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The coin is fetched again by the captured position when the box changes,
                        // not when the row is bound.
                        final byte[] coin = App.wallet.cashCoins.get(position);
                        if (isChecked) {
                            long showtime = Wallet.getCoinShowTime(coin);
                            long recipienttime = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                            ListView list = (ListView) findViewById(R.id.list);
                            // Selection rules: a coin this user showed within the last day is
                            // refused; any other shown coin may only be selected alone, so every
                            // other flag is cleared; selecting an unshown coin drops any selected
                            // shown coins. Unshown coins can therefore be batched but never mixed
                            // with shown ones.
                            if (showtime > 0) {
                                if (recipienttime < showtime + 86400 && !Wallet.getCoinFromOther(coin)) {
                                    isChecked = false;
                                    Toast.makeText(CashActivity.this, R.string.coinBlockWarning, Toast.LENGTH_SHORT).show();
                                } else {
                                    for (int i = 0; i < mSelected.size(); i++) {
                                        if (i != position)
                                            mSelected.set(i, false);
                                    }
                                }
                            } else {
                                for (int i = 0; i < mSelected.size(); i++) {
                                    if (mSelected.get(i).booleanValue()) {
                                        byte[] coin1 = App.wallet.cashCoins.get(i);
                                        if (Wallet.getCoinShowTime(coin1) > 0)
                                            mSelected.set(i, false);
                                    }
                                }
                            }
                            // Redraws every visible row so that boxes cleared by the rules above
                            // appear unchecked.
                            list.invalidateViews();
                        }
                        // Also records unchecks, and stores a refused check as false.
                        mSelected.set(position, isChecked);
                    }
                });
                // The box is visible only in select mode.
                box.setVisibility((mSelectMode) ? View.VISIBLE : View.GONE);

                // Padded again because coins may have been added since the last padding, and
                // get(position) below needs the entry.
                for (int i = mSelected.size(); i < App.wallet.cashCoins.size(); i++) mSelected.add(false);
                box.setChecked(mSelected.get(position).booleanValue());


                java.text.DateFormat df = DateFormat.getDateFormat(CashActivity.this);
                // Coin time is in seconds and is multiplied by 1000 for the formatter, which takes
                // milliseconds.
                String dateTime = df.format(time * 1000) + " ";
                df = DateFormat.getTimeFormat(CashActivity.this);
                dateTime += df.format(time * 1000);
                dateView.setText(dateTime);
                // Uses the same 1e-12 scaling as the total, in double. Example: value 2500000000
                // shows 0.00250000 ₿.
                amountView.setText(String.format("%.8f \u20bf", (double) value * 1.0e-12));
                dollarView.setText(String.format("%.2f $", (double) value * 1.0e-12 * App.btcRate));
            }
        }


    }

    /**
     * Opens CoinActivity for the coin at mCoinIndex, so callers must set that index first.
     */
    void showCoin() {
        Intent intent = new Intent(this, CoinActivity.class);
        intent.putExtra("coinIndex", mCoinIndex);
        this.startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {

        // In select mode a tap toggles the row's checkbox, and its listener applies the selection
        // rules.
        if (mSelectMode) {
            CheckBox cb = (CheckBox) (v.findViewById(R.id.selected));
            cb.setChecked(!cb.isChecked());
        } else {
            byte[] coin = App.wallet.cashCoins.get(position);
            long showtime = Wallet.getCoinShowTime(coin);
            // Kept for the menu, the dialogs and the contact-picker result, which run after this
            // method returns.
            mCoinIndex = position;
            // An unshown coin gets a menu for showing it or sending it as payment. The numbers are
            // menu ids matched in the switch below.
            if (showtime == 0) {
                final IconContextMenu menu = new IconContextMenu(this);
                menu.addItem(getString(R.string.show), R.drawable.coin_v, 3454001);
                menu.addItem(getString(R.string.sendPayment), R.drawable.coin_v, 3454002);
                menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
                    @Override
                    public void onClick(int menuId) {
                        Dialog ad;
                        switch (menuId) {
                            case 3454001:
                                AlertDialog.Builder builder = new AlertDialog.Builder(CashActivity.this);
                                builder.setTitle(R.string.showCoin);
                                builder.setMessage(R.string.showCoinWarning);
                                builder.setNegativeButton(android.R.string.cancel, null);
                                // Only on confirmation is the show time recorded and saved, which
                                // blocks the coin from selection for a day and changes its icon;
                                // then the coin screen opens.
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        App.wallet.setCoinShowTime(mCoinIndex);
                                        App.wallet.save();
                                        showCoin();
                                    }
                                });
                                ad = builder.create();
                                ad.show();
                                App.fixDlgStyle(ad);
                                break;
                            case 3454002:
                                // The picker's result comes back to onActivityResult with request
                                // code 438798, where the coin at mCoinIndex is sent.
                                Intent intent = new Intent(CashActivity.this, ContactPickerActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("allow_groups", false);
                                startActivityForResult(intent, 438798);
                                break;
                        }
                    }
                });
                Dialog ad = menu.createMenu("", 0);
                ad.show();
                App.fixDlgStyle(ad);
            } else {
                // A shown own coin opens directly. A coin from another user is first offered for
                // verification with the server.
                if (!Wallet.getCoinFromOther(App.wallet.cashCoins.get(position))) {
                    mCoinIndex = position;
                    showCoin();
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.coinUnverified).setMessage(R.string.verifyCoin)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Refused while the wallet has a pending transaction, because
                                    // verification ends in a new one.
                                    if (App.wallet.pending_type > 0) {
                                        Toast.makeText(CashActivity.this, R.string.finishPending, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // The pack is a count byte of 1 followed by the coin's first
                                    // COINSIZE bytes, the same layout a deposit uses for several
                                    // coins.
                                    final byte[] verifyCoin = App.wallet.cashCoins.get(mCoinIndex);
                                    byte[] transferpack = new byte[1 + Wallet.COINSIZE * 1];
                                    transferpack[0] = 1;
                                    System.arraycopy(verifyCoin, 0, transferpack, 1 + Wallet.COINSIZE * 0, Wallet.COINSIZE);
                                    final SodiumAndroid sodium = new SodiumAndroid();
                                    final byte[] walletHex = new byte[64 + 1];
                                    // The 32-byte public key becomes 64 hex characters plus a
                                    // terminating NUL, hence 65 bytes; only the 64 characters go
                                    // into the URL.
                                    sodium.sodium_bin2hex(walletHex, 64 + 1, App.wallet.pubKey, 32);
                                    // The pack is prepared by the wallet on the UI thread before
                                    // the network thread starts.
                                    final byte[] transferpackEnc = App.wallet.dataPlusWallet4Coinage(transferpack);

                                    // Network I/O runs on its own thread, and every UI change from
                                    // it goes through runOnUiThread.
                                    new Thread(new Runnable() {
                                        public void run() {
                                            try {
                                                URL url = new URL("https://payments.example/coinage/vericash.php?wallet=" + (new String(walletHex, 0, 64)));
                                                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                                                con.setAllowUserInteraction(false);
                                                con.setInstanceFollowRedirects(true);
                                                con.setDoInput(true);
                                                con.setDoOutput(true);
                                                con.setUseCaches(false);
                                                con.setRequestMethod("POST");
                                                con.setRequestProperty("Connection", "Keep-Alive");
                                                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                                BufferedOutputStream wr = new BufferedOutputStream(con.getOutputStream());
                                                wr.write(transferpackEnc);
                                                wr.flush();
                                                wr.close();
                                                if (con.getResponseCode() == 200) {
                                                    BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
                                                    // The body is read into a buffer sized by
                                                    // Content-Length. The loop runs because a read may
                                                    // return fewer bytes, and it stops early at end of
                                                    // stream.
                                                    int total = con.getContentLength();
                                                    byte[] data = total < 0 ? App.readAll(bis) : new byte[total];
                                                    if (total < 0) total = data.length;
                                                    for (int offset = 0; offset < total; ) {
                                                        int nrread = bis.read(data, offset, total - offset);
                                                        if (nrread < 0) break;
                                                        offset += nrread;
                                                    }
                                                    bis.close();
                                                    // The reply is a 24-byte nonce followed by a
                                                    // crypto_box ciphertext that carries a 16-byte MAC,
                                                    // so more than 40 bytes means at least one plaintext
                                                    // byte. It is opened with the server's public key
                                                    // and the wallet's private key.
                                                    if (total > (24 + 16)) {
                                                        byte[] nonce = Arrays.copyOf(data, 24);
                                                        byte[] encryptedData = Arrays.copyOfRange(data, 24, total);
                                                        byte[] serverResponse = new byte[encryptedData.length - 16];
                                                        if (sodium.crypto_box_open_easy(serverResponse, encryptedData, encryptedData.length, nonce, App.coinagePubkey, App.wallet.privKey) == 0) {
                                                            // The plaintext starts with a 16-byte server hash,
                                                            // followed by a COINSIZE-byte coin.
                                                            byte[] serverhash = Arrays.copyOfRange(serverResponse, 0, 16);
                                                            byte[] coinData = Arrays.copyOfRange(serverResponse, 16, 16 + Wallet.COINSIZE);
                                                            final String title = CashActivity.this.getString(R.string.cashVerified);

                                                            // The unspent coins are copied into a new list and
                                                            // passed on unchanged.
                                                            ArrayList<byte[]> oldUnspent = new ArrayList<>();
                                                            for (int q = 0; q < App.wallet.coins.size(); q++)
                                                                oldUnspent.add(App.wallet.coins.get(q));
                                                            byte[] oldCoin = verifyCoin;
                                                            // Builds a cash coin from the returned coin: all
                                                            // COINSIZE bytes, then its bytes 16–23 and 24–31 as
                                                            // two 8-byte fields, then its first 16 bytes again.
                                                            byte[] newCoin = new byte[Wallet.CASHCOINSIZE];
                                                            System.arraycopy(coinData, 0, newCoin, 0, Wallet.COINSIZE);
                                                            System.arraycopy(coinData, 16, newCoin, Wallet.COINSIZE, 8);
                                                            System.arraycopy(coinData, 24, newCoin, Wallet.COINSIZE + 8, 8);
                                                            System.arraycopy(coinData, 0, newCoin, Wallet.COINSIZE + 16, 16);
                                                            // Transaction type 7 swaps the old cash coin for the
                                                            // verified one. The old coin is removed and the
                                                            // wallet saved only if the transaction starts.
                                                            if (App.wallet.transactionStarted(7,
                                                                    serverhash, null, oldUnspent, Arrays.asList(newCoin), Arrays.asList(oldCoin), null, title)) {
                                                                App.wallet.cashCoins.remove(oldCoin);
                                                                App.wallet.save();
                                                                // If finishing succeeds, the toast and the refresh
                                                                // run on the UI thread and the thread returns.
                                                                // Otherwise control falls through to the reply check
                                                                // below.
                                                                if (App.wallet.tryFinishingTransaction()) {
                                                                    CashActivity.this.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Toast.makeText(CashActivity.this, title, Toast.LENGTH_SHORT).show();
                                                                            update();
                                                                            actionRunning = false;
                                                                        }
                                                                    });
                                                                    return;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // A plain-text reply equal to "Cheater6" means the
                                                    // server will not verify the coin. The user is then
                                                    // offered to delete it, with the builder of the
                                                    // outer dialog reused.
                                                    if (total > 0 && (new String(data, "UTF-8")).equals("Cheater6")) {
                                                        CashActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                builder.setTitle(R.string.cannotVerify)
                                                                        .setMessage(R.string.deleteIt)
                                                                        .setNegativeButton(android.R.string.cancel, null)
                                                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                App.wallet.cashCoins.remove(mCoinIndex);
                                                                                App.wallet.save();
                                                                                update();
                                                                            }
                                                                        });
                                                                AlertDialog ad2 = builder.create();
                                                                ad2.show();
                                                                App.fixDlgStyle(ad2);
                                                            }
                                                        });
                                                    }
                                                }
                                                // Cleared on every exit that did not return above,
                                                // and in the catch below.
                                                actionRunning = false;
                                            } catch (Exception e) {
                                                actionRunning = false;
                                                CashActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(CashActivity.this, R.string.transactionNotPossible, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                }
                            });
                    AlertDialog ad = builder.create();
                    ad.show();
                    App.fixDlgStyle(ad);
                }
            }

        }
    }


    /**
     * Set while a deposit dialog is open or its request is in flight, so that a second deposit
     * cannot start. It is reset on cancel and on every exit of the network thread.
     */
    private boolean actionRunning = false;

    public void onGetCoins(View v) {
        // GetCashActivity's result is not handled in onActivityResult; onResume refreshes the list
        // when the screen returns.
        startActivityForResult(new Intent(CashActivity.this, GetCashActivity.class), 12345);
    }

    public void onDepositCoins(View v) {
        // Refused while another wallet transaction is pending.
        if (App.wallet.pending_type > 0) {
            Toast.makeText(this, R.string.finishPending, Toast.LENGTH_SHORT).show();
            return;
        }
        // The first press only enters select mode and asks the user to pick coins; a second press
        // makes the deposit.
        if (!mSelectMode) {
            Toast.makeText(this, R.string.selectCoinsFirst, Toast.LENGTH_SHORT).show();
            mSelectMode = true;
            update();
            return;
        }
        for (int i = mSelected.size(); i < App.wallet.cashCoins.size(); i++) mSelected.add(false);
        int selcnt = 0;
        // Counts the selected coins; with none selected, nothing is sent.
        for (int i = 0; i < mSelected.size(); i++) if (mSelected.get(i).booleanValue()) selcnt++;
        if (selcnt == 0) {
            Toast.makeText(this, R.string.selectCoinsFirst, Toast.LENGTH_SHORT).show();
            return;
        }
        // Pack layout is one count byte, then COINSIZE bytes per selected coin in list order.
        // Example: two selected coins give 1 + 2·COINSIZE bytes, with first byte 2.
        final byte[] transferpack = new byte[1 + Wallet.COINSIZE * selcnt];
        transferpack[0] = (byte) selcnt;
        int j = 0;
        long totalval = 0;
        for (int i = 0; i < mSelected.size(); i++)
            if (mSelected.get(i).booleanValue()) {
                // The summed value is shown in the confirmation dialog.
                totalval += Wallet.getCoinValue(App.wallet.cashCoins.get(i));
                System.arraycopy(App.wallet.cashCoins.get(i), 0, transferpack, 1 + Wallet.COINSIZE * j, Wallet.COINSIZE);
                j++;
            }
        // Checked after the pack is built. When a deposit is already running, nothing else
        // happens.
        if (actionRunning) return;
        actionRunning = true;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.depositCoins);
        alert.setIcon(R.mipmap.ic_launcher);
        String msg = getString(R.string.receiver);
        msg += ": ";
        msg += getString(R.string.you);
        msg += "\n";
        msg += String.format("%.8f \u20bf (~%.2f $)", totalval * 1.0e-12, totalval * 1.0e-12 * App.btcRate);
        alert.setMessage(msg);
        // Not cancelable, so actionRunning is reset only by the two buttons or the network thread.
        alert.setCancelable(false);
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                actionRunning = false;
            }
        });
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The public key is hex-encoded and the pack prepared by the wallet on the UI
                // thread, just as in verification.
                final SodiumAndroid sodium = new SodiumAndroid();
                final byte[] walletHex = new byte[64 + 1];
                sodium.sodium_bin2hex(walletHex, 64 + 1, App.wallet.pubKey, 32);
                final byte[] transferpackEnc = App.wallet.dataPlusWallet4Coinage(transferpack);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The same encrypted exchange as in verification, against the deposit
                            // endpoint.
                            URL url = new URL("https://payments.example/coinage/depocash.php?wallet=" + (new String(walletHex, 0, 64)));
                            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                            con.setAllowUserInteraction(false);
                            con.setInstanceFollowRedirects(true);
                            con.setDoInput(true);
                            con.setDoOutput(true);
                            con.setUseCaches(false);
                            con.setRequestMethod("POST");
                            con.setRequestProperty("Connection", "Keep-Alive");
                            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            BufferedOutputStream wr = new BufferedOutputStream(con.getOutputStream());
                            wr.write(transferpackEnc);
                            wr.flush();
                            wr.close();
                            if (con.getResponseCode() == 200) {
                                BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
                                int total = con.getContentLength();
                                byte[] data = total < 0 ? App.readAll(bis) : new byte[total];
                                if (total < 0) total = data.length;
                                for (int offset = 0; offset < total; ) {
                                    int nrread = bis.read(data, offset, total - offset);
                                    if (nrread < 0) break;
                                    offset += nrread;
                                }
                                bis.close();
                                // Same reply layout as in verification: a 24-byte nonce, then a
                                // ciphertext with a 16-byte MAC.
                                if (total > (24 + 16)) {
                                    byte[] nonce = Arrays.copyOf(data, 24);
                                    byte[] encryptedData = Arrays.copyOfRange(data, 24, total);
                                    byte[] serverResponse = new byte[encryptedData.length - 16];
                                    if (sodium.crypto_box_open_easy(serverResponse, encryptedData, encryptedData.length, nonce, App.coinagePubkey, App.wallet.privKey) == 0) {
                                        byte[] serverhash = Arrays.copyOfRange(serverResponse, 0, 16);
                                        // The server hash is followed by the newly credited coin.
                                        byte[] coinData = Arrays.copyOfRange(serverResponse, 16, 16 + Wallet.COINSIZE);
                                        final String title = CashActivity.this.getString(R.string.cashDeposited);

                                        final List<byte[]> oldCash = new ArrayList<>();
                                        final CountDownLatch removed = new CountDownLatch(1);
                                        CashActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Selected coins are removed from the end backwards, so
                                                // the indices of earlier coins stay valid. Each removed
                                                // coin goes to the old-cash list.
                                                for (int i = mSelected.size() - 1; i >= 0; i--)
                                                    if (mSelected.get(i).booleanValue()) {
                                                        oldCash.add(App.wallet.cashCoins.get(i));
                                                        App.wallet.cashCoins.remove(i);
                                                    }
                                                // The selection is dropped because the positions no longer
                                                // match the shortened list.
                                                mSelected.clear();
                                                mSelectMode = false;
                                                update();
                                                removed.countDown();
                                            }
                                        });
                                        removed.await();
                                        // The new unspent list is the current unspent coins plus
                                        // the coin returned by the server.
                                        ArrayList<byte[]> newUnspent = new ArrayList<>();
                                        for (int i = 0; i < App.wallet.coins.size(); i++)
                                            newUnspent.add(App.wallet.coins.get(i));
                                        newUnspent.add(coinData);
                                        // A type 6 transaction credits the returned coin and
                                        // retires the deposited cash coins. The wallet is saved
                                        // before finishing is attempted.
                                        if (App.wallet.transactionStarted(6, serverhash, coinData, newUnspent, null, oldCash, null, title)) {
                                            App.wallet.save();
                                            // On success the toast and refresh run on the UI
                                            // thread, and the flag is reset there before the
                                            // thread returns.
                                            if (App.wallet.tryFinishingTransaction()) {
                                                CashActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(CashActivity.this, R.string.cashDeposited, Toast.LENGTH_SHORT).show();
                                                        update();
                                                        actionRunning = false;
                                                    }
                                                });
                                                return;
                                            }
                                        }
                                        // Reached when the transaction did not start or could not
                                        // be finished.
                                        actionRunning = false;
                                        CashActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(CashActivity.this, R.string.transactionFailed, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            }
                            // Reached on every path that did not return above: a status other than
                            // 200, a reply of 40 bytes or less, a failed decryption, and the
                            // failure path just before.
                            actionRunning = false;
                            CashActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CashActivity.this, R.string.transactionNotPossible, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (Exception e) {
                            // Any I/O or parsing exception ends the same way, with the flag reset
                            // and a toast.
                            actionRunning = false;
                            CashActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CashActivity.this, R.string.transactionNotPossible, Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    }
                }).start();
            }
        });
        AlertDialog ad = alert.create();
        ad.show();
        App.fixDlgStyle(ad);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null)
            handleScannedQRCode(result.getContents());

        // Only the contact-picker result for a payment is handled here; a cancel does nothing.
        if (requestCode == 438798 && resultCode != RESULT_CANCELED) {
            if (resultCode == RESULT_OK) {
                // Read contact CONTACTID Info;
                String[] res = data.getStringArrayExtra("contact_data");
                // The first entry must be a 32-character user id. The contact lookup with index 6
                // must return a nonempty public key, or the method returns without sending.
                if (res.length > 0 && res[0] != null && res[0].length() == 32) {
                    String publicKey = XMPPTransfer.getStringFromContactDBbyUserid(res[0], 6);
                    if (publicKey == null || publicKey.length() == 0) return;
                    String targetUserID = res[0];
                    // Paying yourself is refused.
                    if (targetUserID.equals(App.XMPPGlobals.getMyXmppUserid())) {
                        Toast.makeText(CashActivity.this, R.string.noPaymentSupport, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Note times are in milliseconds, while the server offset is in seconds, hence
                    // the factor 1000.
                    long note_time = System.currentTimeMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000);
                    Calendar calendar = Calendar.getInstance();
                    // The end time is the local calendar advanced by seven days, then shifted by
                    // the same offset.
                    calendar.add(Calendar.DAY_OF_YEAR, 7);
                    long note_enddatetime = calendar.getTimeInMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000);
                    DataAdapter.BotherMeNoteInfo note_info = new DataAdapter.BotherMeNoteInfo(65536, note_time, note_enddatetime, -1);
                    byte[] coin = App.wallet.cashCoins.get(mCoinIndex);
                    long showtime = Wallet.getCoinShowTime(coin);
                    // Sending counts as showing, so an unshown coin gets its show time recorded
                    // first.
                    if (showtime == 0)
                        App.wallet.setCoinShowTime(mCoinIndex);
                    // the coin is stored after a leading 16-byte block
                    byte[] content = new byte[16 + Wallet.CASHCOINSIZE];
                    // The whole CASHCOINSIZE-byte cash coin follows the 16-byte block.
                    System.arraycopy(coin, 0, content, 16 + 0, Wallet.CASHCOINSIZE);
                    String msg = Base64.encodeToString(content, Base64.NO_WRAP).trim();
                    // The note text is the Base64 payload followed by ";d=a Cash Coin".
                    note_info.setText(msg + ";d=a Cash Coin");
                    note_info.setMsgTo(targetUserID);
                    note_info.setMsgGroup(targetUserID);
                    note_info.setBugMeMode(2);
                    note_info.setSelfieCheck(false);
                    note_info.setSendState(4);
                    // The note is stored in the local database first, then sent over XMPP to the
                    // target, who is also used as the group.
                    DataAdapter dataAdapter = new DataAdapter();
                    dataAdapter.open(false);
                    dataAdapter.createBotherMeNote(note_info);
                    dataAdapter.close();
                    XMPPTransfer xmppTransfer = new XMPPTransfer(true);
                    xmppTransfer.SendGroupNote(note_info, targetUserID, null);
                    // The coin is removed from the wallet right after the send call and the wallet
                    // saved, so it no longer appears in the list.
                    App.wallet.cashCoins.remove(mCoinIndex);
                    App.wallet.save();
                    Toast.makeText(CashActivity.this, R.string.cashCoinSent, Toast.LENGTH_SHORT).show();
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("onActivityResult(").append(requestCode).append(")");
    }
}
