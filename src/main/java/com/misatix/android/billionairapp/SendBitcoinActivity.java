/*
 * Lets the user send bitcoin from the wallet, keeping a bitcoin amount field and a dollar amount
 * field in step through App.btcRate. A scanned or passed-in QR code fills the address, amount and
 * description fields. checkFee then asks the server for the fee in the background. onPayNow posts
 * the amount and address and opens the encrypted reply with the wallet's private key, then records
 * and finishes the wallet transaction. The fields share two pieces of state: autoChange, which
 * stops the two watchers from rewriting each other, and mFee, which every amount edit clears and
 * which must be non-zero before a payment is sent.
 */
package com.misatix.android.billionairapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.goterl.lazysodium.Sodium;
import com.goterl.lazysodium.SodiumAndroid;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

public class SendBitcoinActivity extends AppCompatActivity implements View.OnFocusChangeListener {
    /**
     * Fee in BTC from the last accepted server reply. 0 means no fee is known yet, and onPayNow
     * then only asks for one.
     */
    private double mFee = 0;
    /**
     * True while one amount watcher is writing the other field. The other watcher sees it set and
     * does not write back, so an edit does not bounce between the fields forever.
     */
    private boolean autoChange;

    /** Called when the activity is first created. **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_bitcoin);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        EditText et = findViewById(R.id.bitcoinAmount);
        et.setOnFocusChangeListener(this);
        et.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                try {
                    // The comma is turned into a dot because parseDouble only accepts dots, so a
                    // typed "0,001" gives 0.001 and the dollar field shows 0.001 × btcRate with
                    // two decimals.
                    if (!autoChange) {
                        autoChange = true;
                        double d = Double.parseDouble(s.toString().replace(',', '.'));
                        ((EditText) findViewById(R.id.dollarAmount)).setText(String.format("%.2f", d * App.btcRate));
                        ((TextView) findViewById(R.id.feeLabel)).setText("");
                        mFee = 0;

                        autoChange = false;
                    }
                } catch (NumberFormatException e) {
                    // The flag was set before the parse failed. Clearing it here keeps both
                    // watchers working for the next keystroke.
                    autoChange = false;
                    // don't do anything, the user still needs to finish an entry
                } // catch
            } // afterTextChanged

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Gives a start amount of 1e-6 BTC, shown as e.g. 0.00000100. The write runs the watcher
        // above, which fills the dollar field.
        et.setText(String.format("%.8f", 1e-6f));

        et = findViewById(R.id.dollarAmount);
        et.setOnFocusChangeListener(this);
        et.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                try {
                    if (!autoChange) {
                        autoChange = true;
                        double d = Double.parseDouble(s.toString().replace(',', '.'));
                        ((EditText) findViewById(R.id.bitcoinAmount)).setText(String.format("%.8f", d / App.btcRate));
                        ((TextView) findViewById(R.id.feeLabel)).setText("");

                        // Its write to the bitcoin field runs before the flag is cleared here, so
                        // the bitcoin watcher skips it; the stale fee is therefore cleared here.
                        mFee = 0;
                        autoChange = false;
                    }
                } catch (NumberFormatException e) {
                    autoChange = false;
                    // don't do anything, the user still needs to finish an entry
                } // catch
            } // afterTextChanged

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        et = findViewById(R.id.myDescription);
        et.setOnFocusChangeListener(this);

        Intent intent = getIntent();
        // A code handed over in the "qrString" extra is treated exactly like a code returned by
        // the scanner.
        final String barcode = intent.getStringExtra("qrString");
        if (barcode != null)
            handleScannedQRCode(barcode);
    } // onCreate

    /**
     * Posts "address:amount" to the fee service for this wallet on a background thread. A numeric
     * reply becomes mFee and is shown in the fee label, while any other non-empty reply is shown
     * as text and leaves the fee at 0. The result arrives later through runOnUiThread, so mFee is
     * unchanged when this method returns.
     */
    void checkFee() {
        Sodium sodium = new SodiumAndroid();

        // sodium_bin2hex writes 64 hex digits for the 32-byte key plus a terminating zero byte,
        // hence 65 bytes with only the first 64 used in the URL.
        byte[] my_pk1 = new byte[65];
        sodium.sodium_bin2hex(my_pk1, 65, App.wallet.pubKey, 32);
        final String url = "https://wallet-service.example/coinage/getbtcfee.php?wallet=" + new String(my_pk1, 0, 64);
        // Locale.US makes the amount always use a dot, e.g. "address:0.00100000". Parsing is done
        // here, on the UI thread; if the amount field does not hold a number, no fee is asked for.
        final String amountText = ((EditText) findViewById(R.id.bitcoinAmount)).getText().toString();
        final String str;
        try {
            str = String.format(Locale.US, "%s:%.8f", ((EditText) findViewById(R.id.btcAddress)).getText().toString(), Double.parseDouble(amountText.replace(',', '.')));
        } catch (NumberFormatException e) {
            return;
        }

        // The request runs on its own thread because Android does not allow network access on the
        // UI thread.
        new Thread(new Runnable() {
            public void run() {
                HttpsURLConnection httppost = null;
                try {
                    httppost = (HttpsURLConnection) new URL(url).openConnection();

                    httppost.setAllowUserInteraction(false);
                    httppost.setInstanceFollowRedirects(true);

                    httppost.setDoOutput(true);

                    httppost.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    httppost.setRequestMethod("POST");

                    final byte[] postData = str.getBytes(StandardCharsets.UTF_8);

                    // Send the POST data
                    final BufferedOutputStream ostream = new BufferedOutputStream(httppost.getOutputStream());
                    ostream.write(postData);
                    ostream.flush();
                    ostream.close();

                    if (httppost.getResponseCode() == 200) {

                        final InputStream istream = new BufferedInputStream(httppost.getInputStream());
                        // The reply length is taken from Content-Length. A reply of unknown length
                        // (-1) is read to the end of the stream.
                        int len = httppost.getContentLength();
                        int p = 0, n;

                        final byte[] retData = len < 0 ? App.readAll(istream) : new byte[len];
                        if (len < 0)
                            len = retData.length;

                        // read may deliver fewer bytes than asked for, so it is called until the
                        // buffer is full or the stream ends.
                        while (p < len) {
                            n = istream.read(retData, p, len - p);
                            if (n < 0)
                                break;
                            p += n;
                        }
                        istream.close();

                        // An empty reply changes nothing, and mFee keeps its value.
                        if (len > 0) { // check fee
                            double fee;
                            try {
                                fee = Double.parseDouble(new String(retData, StandardCharsets.UTF_8));
                            } catch (NumberFormatException e) {
                                // A reply that is not a number gives a fee of 0; the label then
                                // shows the reply text itself.
                                fee = 0;
                            }
                            final double newFee = fee;

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // A reply for an amount that has since been edited is dropped.
                                    if (!amountText.equals(((EditText) findViewById(R.id.bitcoinAmount)).getText().toString()))
                                        return;
                                    mFee = newFee;
                                    TextView label = findViewById(R.id.feeLabel);
                                    if (mFee > 0)
                                        label.setText(String.format("%s: ~ %.8f \u20bf", getString(R.string.expectedFee), mFee));
                                    else
                                        label.setText(new String(retData, StandardCharsets.UTF_8));
                                }
                            });
                        } // len > 0
                    } // response == 200
                } catch (Exception e) {
                } finally {
                    // Runs on success and on any swallowed exception alike, so the connection is
                    // always released.
                    if (httppost != null)
                        httppost.disconnect();
                }
            }
        }).start();
    }

    /**
     * Accepts a plain address or a "bitcoin:" URI. For
     * "bitcoin:1Abc?amount=0.001&message=Hi%20there", the amount field gets 0.00100000 (its
     * watcher updates the dollar field), the description gets "Hi there" and the address field
     * gets "1Abc". Any other code goes into the address field unchanged. A fee request follows in
     * both cases.
     */
    public void handleScannedQRCode(String code) {
        if (code.startsWith("bitcoin:")) {
            // remove prefix -> is a simple BIP 21 compliant bitcoin address
            code = code.substring(8);
            double amount = 0;

            // BIP 21 compliant
            int qs = code.indexOf("amount=");
            if (qs >= 0) {
                // qs + 7 is the first character after "amount="; the search for '&' starts there.
                final int qe = code.indexOf('&', qs + 7);
                // The value ends at the next '&' or at the end of the string. A value that is not
                // a number is ignored and the amount field keeps its value.
                try {
                    amount = Double.parseDouble(code.substring(qs + 7, (qe < 0 ? code.length() : qe)));
                    ((EditText) findViewById(R.id.bitcoinAmount)).setText(String.format("%.8f", amount));
                } catch (NumberFormatException e) {
                }
            }

            qs = code.indexOf("message=");
            if (qs >= 0) {
                final int qe = code.indexOf('&', qs + 8);

                try {
                    // URLDecoder turns %20 and '+' into spaces. A malformed escape throws
                    // IllegalArgumentException and leaves the description as it was.
                    String message = URLDecoder.decode(code.substring(qs + 8, (qe < 0 ? code.length() : qe)), "UTF-8");
                    ((EditText) findViewById(R.id.myDescription)).setText(message);
                } catch (final UnsupportedEncodingException | IllegalArgumentException e) {
                }
            }

            // BTC customers can request Omegas instead of bitcoins
            if ((code.indexOf("g2c=1") >= 0) && (amount <= 0.005)) {
                // Shown when the URI has g2c=1 and the amount is at most 0.005, which includes a
                // URI with no amount, where it stays 0.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(SendBitcoinActivity.this, getString(R.string.betterOmegas), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // The address is everything before '?'. Without a query the whole remainder is the
            // address.
            qs = code.indexOf('?');
            if (qs >= 0)
                code = code.substring(0, qs);
        }

        ((EditText) findViewById(R.id.btcAddress)).setText(code);


        // Runs checkFee, which also reads the amount field; a non-numeric amount skips the fee.
        checkFee();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // IntentIntegrator returns null for results that are not from its scan, and those go to
        // the superclass. Contents are null when the scan was cancelled, and nothing is filled in
        // then.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String barcode = scanResult.getContents();
            if (barcode != null)
                handleScannedQRCode(barcode);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action bar's up button, enabled in onCreate, simply closes the screen.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Hides the soft keyboard when focus has not moved on to another field.
            getWindow().getDecorView().post(new Runnable() {
                public void run() {
                    if (!(getCurrentFocus() instanceof EditText))
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
            });
        }
    }

    public void onDismissKeyboard(View view) { }

    /**
     * Sends the payment, or on the first tap without a known fee only requests the fee. A
     * successful reply is decrypted, registered as a type 4 wallet transaction and finished, after
     * which the screen closes. Any failure shows one of two toasts.
     */
    public void onPayNow(View view) {
        // Only one wallet transaction may be pending at a time.
        if (App.wallet.pending_type > 0) {
            Toast.makeText(SendBitcoinActivity.this, R.string.finishPending, Toast.LENGTH_SHORT).show();
            return;
        }

        final EditText et = findViewById(R.id.bitcoinAmount);
        final long finalVal;
        try {
            // Converts BTC to satoshis (0.001 × 100000000 = 100000). Math.round makes a product
            // just below a whole number, such as 28999999.999999996, become 29000000 rather than
            // being cut down.
            finalVal = Math.round(Double.parseDouble(et.getText().toString().replace(',', '.')) * 100000000);
        } catch (NumberFormatException e) {
            return;
        }

        // The wallet total is kept in units 10000 times smaller than a satoshi, so 100000 satoshis
        // need a total of at least 1000000000. When it is too low, the field is set to the total
        // converted back to BTC, which also clears mFee through the watcher.
        if (finalVal * 10000 > App.wallet.getTotal()) {
            et.setText(String.format("%.8f", App.wallet.getTotal() / 10000 * 1e-8));
            Toast.makeText(SendBitcoinActivity.this, getString(R.string.notEnoughCredit), Toast.LENGTH_SHORT).show();
            return;
        }

        // checkFee answers through runOnUiThread, which cannot run before this UI-thread method
        // returns. So when no fee is known the next check always returns, and the user has to tap
        // again once the fee label is filled.
        if (mFee == 0)
            checkFee();

        if (mFee == 0)
            return;

        Sodium sodium = new SodiumAndroid();
        byte[] my_pk1 = new byte[65];
        sodium.sodium_bin2hex(my_pk1, 65, App.wallet.pubKey, 32);
        final String url = "https://wallet-service.example/coinage/paybtc.php?wallet=" + new String(my_pk1, 0, 64);


        new Thread(new Runnable() {
            public void run() {
                final String btcAddress = ((EditText) findViewById(R.id.btcAddress)).getText().toString();
                // Request body before wrapping: an 8-byte big-endian satoshi amount, one length
                // byte, then the address bytes. A 34-character address gives 9 + 34 = 43 bytes.
                final byte nameLength = (byte) btcAddress.length();
                ByteBuffer bb = ByteBuffer.allocate(9 + nameLength);
                bb.order(ByteOrder.BIG_ENDIAN);
                bb.putLong(finalVal);
                bb.put(nameLength);
                bb.put(btcAddress.getBytes(StandardCharsets.UTF_8));

                // The body that is posted is the result of dataPlusWallet4Coinage, not the raw
                // buffer.
                final byte[] data = App.wallet.dataPlusWallet4Coinage(bb.array());

                try {
                    HttpsURLConnection httppost = (HttpsURLConnection) new URL(url).openConnection();

                    httppost.setAllowUserInteraction(false);
                    httppost.setInstanceFollowRedirects(true);

                    httppost.setDoOutput(true);

                    httppost.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    httppost.setRequestMethod("POST");

                    // Send the POST data
                    final BufferedOutputStream ostream = new BufferedOutputStream(httppost.getOutputStream());
                    ostream.write(data);
                    ostream.flush();
                    ostream.close();

                    if (httppost.getResponseCode() == 200) {
                        final InputStream istream = new BufferedInputStream(httppost.getInputStream());
                        int len = httppost.getContentLength();
                        int p = 0, n;

                        final byte[] fromServer = len < 0 ? App.readAll(istream) : new byte[len];
                        if (len < 0)
                            len = fromServer.length;

                        while (p < len) {
                            n = istream.read(fromServer, p, len - p);
                            if (n < 0)
                                break;
                            p += n;
                        }
                        istream.close();

                        // The reply is a 24-byte nonce followed by the box, whose first 16 bytes
                        // are the authentication tag. More than 40 bytes means at least one byte
                        // of message.
                        if (len > 40) {
                            byte[] nonce = Arrays.copyOf(fromServer, 24);
                            byte[] cipherText = Arrays.copyOfRange(fromServer, 24, len);
                            byte[] msg = new byte[cipherText.length - 16];

                            // Opens the box with the service's public key and the wallet's private
                            // key. 0 means the tag checked out and msg holds the plaintext.
                            if (sodium.crypto_box_open_easy(msg, cipherText, cipherText.length, nonce, App.coinagePubkey, App.wallet.privKey) == 0) {
                                final byte[] transactionId = Arrays.copyOfRange(msg, 0, 16); // 16 bytes transactionId
                                final byte[] sweepscriptHash = Arrays.copyOfRange(msg, 16, 48);
                                final ArrayList<byte[]> additionalInputs = new ArrayList<>();

                                // After the 16-byte transaction id and 32-byte hash, the rest is
                                // split into whole Wallet.COINSIZE records. Any leftover bytes
                                // that do not fill a record are ignored.
                                for(int ii = 0; ii < (msg.length - 16 - 32) / Wallet.COINSIZE; ++ii)
                                    additionalInputs.add(Arrays.copyOfRange(msg, 48 + ii * Wallet.COINSIZE, 48 + (ii + 1) * Wallet.COINSIZE));

                                final String bitcoinsSent = getString(R.string.bitcoinsSent);
                                // If the wallet refuses to start the transaction, control falls
                                // through to the failure toast.
                                if (App.wallet.transactionStarted(4, transactionId, null, additionalInputs, null, null, null, bitcoinsSent)) { // type 4 = pay bitcoins

                                    // Seconds, shifted by the stored offset between server time
                                    // and local time.
                                    final long now = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;

                                    App.wallet.addBtcTransaction(finalVal, getString(R.string.bitcoinsReceiver), transactionId, now, bitcoinsSent);

                                    // Success is reported and the screen closed only when the
                                    // wallet could also finish the transaction.
                                    if (App.wallet.tryFinishingTransaction()) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(SendBitcoinActivity.this, getString(R.string.bitcoinsSent), Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                        finish();
                                        return;
                                    }
                                }
                            }
                            // Reached on every path within a reply longer than 40 bytes that did
                            // not return early; it returns so that only this toast is shown.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(SendBitcoinActivity.this, R.string.transactionFailed, Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        } // len > 40
                    } // responseCode == 200
                } catch(Exception e) { }

                // Reached on a non-200 response, a reply of 40 bytes or less, or any exception.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(SendBitcoinActivity.this, getString(R.string.transactionNotPossible), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    public void onQRScan(View view) {
        // Starts the scanner for QR codes only; the result comes back through onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats("QR_CODE");
        integrator.setOrientationLocked(true);

        // If you wish to change your prompt
        integrator.setPrompt("Scan Bitcoin Address");

        // If you need an image to be included
        integrator.setBarcodeImageEnabled(true);

        // Intiate the scan
        integrator.initiateScan();
    }
} // class SendBitcoinActivity
