/*
 * Builds either a payment request or an outgoing payment, depending on the isRequest extra. The
 * user picks a type, an amount and, for requests, a due period. The amount can be typed in whole
 * units or in dollars; two text watchers keep those fields in step, guarded by autoChange, and
 * exactOmegaValue holds the amount times 1e12. After its checks, onSend either stores and sends a
 * request note to the chosen contact, or posts the amount with wallet data over HTTPS on a worker
 * thread, decrypts the reply with libsodium, records the transaction and sends the coin note. A
 * request with no receiver can instead be rendered as a QR code and shared as a PNG, and scanned
 * or passed-in QR strings are parsed by handleScannedQRCode to fill the form.
 */
package com.misatix.android.billionairapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.google.zxing.qrcode.QRCodeWriter;
import com.goterl.lazysodium.SodiumAndroid;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

/**
 * Implements OnFocusChangeListener so that onCreate can register this activity directly on the
 * amount and description fields.
 */
public class RequestPaymentActivity extends AppCompatActivity implements View.OnFocusChangeListener {
    private static final String TAG = RequestPaymentActivity.class.getName();

    /**
     * User id of the receiver, or null while none is chosen. It is set from the intent extra, the
     * QR scan thread or the contact picker, and it decides which buttons are shown and which
     * branch onSend takes.
     */
    String             chatWith    = null;
    /**
     * True builds a request and false sends a payment; it is read from the intent once, in
     * onCreate.
     */
    boolean            isRequest   = true;
    /**
     * 0 file, 1 URL, 2 rent, 3 bill, 4 other, matching the order of the type list in request mode.
     * In send mode the list starts at rent, so the spinner position plus 2 gives the type.
     */
    int                mType       = 0;
    /**
     * Due periods in seconds, in the same order as the dueList labels, so a due spinner position
     * indexes straight into this array.
     */
    long[]             mDueSecs    = new long[] {60, 300, 900, 3600, 12 * 3600, 24 * 3600, 7 * 24 * 3600, 14 * 24 * 3600};
    /**
     * Defaults to the last entry, 14 × 24 × 3600 = 1,209,600 seconds, matching the spinner
     * selection made at the end of the due setup.
     */
    long               mDue        = mDueSecs[mDueSecs.length - 1];
    /**
     * Semicolon-separated paths from the file picker; an empty string means no file is chosen yet.
     */
    String             mSelectedFiles = "";
    /**
     * Set while code writes into one amount field, so that the other field's watcher skips its
     * conversion instead of writing back and looping.
     */
    boolean            autoChange  = false;
    /**
     * Amount in units of 1e-12 of a whole, so 0.000001 is 1,000,000. The send-payment path reads
     * this value instead of reparsing the text.
     */
    long               exactOmegaValue = 0;
    /**
     * True while the payment network thread runs; onSend returns at once so that a second tap
     * starts no second transfer.
     */
    boolean            sendRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A non-null chatWith means the receiver is already known, which hides the scan button and
        // the QR button.
        chatWith = intent.getStringExtra("chatWith");
        isRequest = intent.getBooleanExtra("isRequest", true);

        setContentView(R.layout.request_payment);
        // requireNonNull throws if the layout's theme gives no action bar, so the up button setup
        // below can rely on it.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        List<String> list = new ArrayList<>();
        // File and URL are offered only for requests. A payment starts at rent, so mType starts at
        // 2 there.
        if(isRequest) {
            list.add(getString(R.string.file));
            list.add(getString(R.string.url));
            mType = 0;
        }
        else
            mType = 2;
        list.add(getString(R.string.rent));
        list.add(getString(R.string.bill));
        list.add(getString(R.string.other));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = findViewById(R.id.paymentType);
        spinner.setAdapter(dataAdapter);
        // Maps the chosen position to mType and reshapes the form for that type.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // If the reported type equals the current one, such as position 0 in request mode
                // while mType is 0, the reset block is skipped and the description keeps its text.
                // Example in send mode: position 1 gives 1 + 2 = 3, which is bill.
                if(mType != (isRequest ? position : position + 2)) {
                    mType = isRequest ? position : position + 2;
                    EditText myDescription = findViewById(R.id.myDescription);
                    switch (mType) {
                        case 1:
                            // A URL request starts with a placeholder address for the user to
                            // replace.
                            myDescription.setText("https://example.com/URLToSell.html");
                            break;
                        case 2:
                            myDescription.setText(R.string.rent);
                            break;
                        case 3:
                            myDescription.setText(R.string.bill);
                            break;
                        case 4:
                            myDescription.setText(R.string.other);
                            break;
                        case 0:
                            myDescription.setText("");
                            break;
                    }
                    // The description is editable for every type except file, where
                    // onActivityResult fills it with the file name and size.
                    myDescription.setEnabled(mType != 0);
                    // Clears a file choice so that it cannot travel with a new type; the preview
                    // image is cleared with it.
                    mSelectedFiles = "";
                    ImageView previewImage = findViewById(R.id.previewImage);
                    previewImage.setImageDrawable(null);

                    LinearLayout fileLayout = findViewById(R.id.fileLayout);
                    // The file chooser and autoload rows show only for the file type. The preview
                    // row shows for file and URL, that is for mType below 2.
                    fileLayout.setVisibility(mType == 0 ? View.VISIBLE : View.GONE);
                    LinearLayout previewLayout = findViewById(R.id.previewLayout);
                    previewLayout.setVisibility(mType < 2 ? View.VISIBLE : View.GONE);
                    LinearLayout autoloadLayout = findViewById(R.id.autoloadLayout);
                    autoloadLayout.setVisibility(mType == 0 ? View.VISIBLE : View.GONE);
                }
                Button showQRButton = findViewById(R.id.showQRButton);
                // The QR button shows only for rent, bill or other requests that have no receiver
                // yet.
                showQRButton.setVisibility(mType < 2 || chatWith != null || !isRequest ? View.GONE : View.VISIBLE);
                ImageView qrImage = findViewById(R.id.qrImage);
                // Any type change invalidates a rendered QR code, and hiding share keeps a stale
                // image from being shared.
                qrImage.setImageBitmap(null);
                Button shareButton = findViewById(R.id.shareButton);
                shareButton.setVisibility(View.GONE);
            }
        });

        // Labels are added in the same order as mDueSecs, because the listener indexes that array
        // by spinner position.
        List<String> dueList = new ArrayList<>();
        dueList.add(getString(R.string.time1min));
        dueList.add(getString(R.string.time5min));
        dueList.add(getString(R.string.time15min));
        dueList.add(getString(R.string.time1h));
        dueList.add(getString(R.string.time12h));
        dueList.add(getString(R.string.time1d));
        dueList.add(getString(R.string.time7d));
        dueList.add(getString(R.string.time14d));
        ArrayAdapter<String> dueAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, dueList);
        dueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner duespinner = findViewById(R.id.due);
        duespinner.setAdapter(dueAdapter);
        duespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Also clears any rendered QR code, since the due period is part of its payload.
                mDue = mDueSecs[position];
                ImageView qrImage = findViewById(R.id.qrImage);
                qrImage.setImageBitmap(null);
                Button shareButton = findViewById(R.id.shareButton);
                shareButton.setVisibility(View.GONE);
            }
        });
        // Selects 14 days, the same value that mDue holds at start.
        duespinner.setSelection(dueList.size() - 1);

        setTitle(isRequest ? R.string.paymentRequest : R.string.sendPayment);

        // Only one amount field is editable at a time, and the switch state also decides whether
        // onSend and onShowQR read the amount as dollars or as units.
        Switch dollar = findViewById(R.id.dollar);
        dollar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                EditText omegaAmount = findViewById(R.id.omegaAmount);
                omegaAmount.setEnabled(!isChecked);
                EditText dollarAmount = findViewById(R.id.dollarAmount);
                dollarAmount.setEnabled(isChecked);
                ImageView qrImage = findViewById(R.id.qrImage);
                qrImage.setImageDrawable(null);
                Button shareButton = findViewById(R.id.shareButton);
                shareButton.setVisibility(View.GONE);
            }
        });

        EditText omegaAmount = findViewById(R.id.omegaAmount);
        omegaAmount.setOnFocusChangeListener(this);
        omegaAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Converts a typed unit amount into exactOmegaValue and the dollar field, then drops
            // any rendered QR code.
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // The guard is true when the text was written by code, such as the other
                    // watcher or a reset, and then no conversion runs.
                    if(!autoChange) {
                        autoChange = true;
                        // Commas are turned into dots because String.format uses the device locale
                        // and may write a comma. If parsing fails, the catch clears the guard and
                        // exactOmegaValue keeps its last value.
                        final double amount = Double.parseDouble(s.toString().replace(',', '.'));
                        // Example: 0.000001 × 1e12 = 1,000,000 units. The product is rounded to
                        // the nearest unit.
                        exactOmegaValue = Math.round(amount * 1e12);
                        EditText dollarAmount = findViewById(R.id.dollarAmount);
                        // The dollar value is the unit amount times App.btcRate, rounded to cents.
                        // The dollar watcher sees autoChange set and leaves the fields alone.
                        dollarAmount.setText(String.format("%.2f", amount * App.btcRate));
                       autoChange = false;
                    }
                }
                catch (NumberFormatException e) {
                    autoChange = false;
                }
                ImageView qrImage = findViewById(R.id.qrImage);
                qrImage.setImageBitmap(null);
                Button shareButton = findViewById(R.id.shareButton);
                shareButton.setVisibility(View.GONE);
            }
        });
        // Seeds the field with 0.000001 at eight decimals. This fires the watcher above, which
        // sets exactOmegaValue to 1,000,000 and fills the dollar field.
        omegaAmount.setText(String.format("%.8f", 0.000001f));

        EditText dollarAmount = findViewById(R.id.dollarAmount);
        dollarAmount.setOnFocusChangeListener(this);
        dollarAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Converts a typed dollar amount back to units and writes the unit field, the mirror
            // of the watcher above.
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if(!autoChange) {
                        autoChange = true;
                        final double amount = Double.parseDouble(s.toString().replace(',', '.'));
                        EditText omegaAmount = findViewById(R.id.omegaAmount);
                        // Divides by App.btcRate. Example: if the rate were 50,000, then 5.00
                        // dollars gives 5e12 / 50,000 = 100,000,000 units, and the unit field
                        // shows 0.00010000.
                        exactOmegaValue = Math.round(amount * 1e12 / App.btcRate);
                        omegaAmount.setText(String.format("%.8f", amount / App.btcRate));
                       autoChange = false;
                    }
                }
                catch (NumberFormatException e) {
                    autoChange = false;
                }
                ImageView qrImage = findViewById(R.id.qrImage);
                qrImage.setImageBitmap(null);
                Button shareButton = findViewById(R.id.shareButton);
                shareButton.setVisibility(View.GONE);
            }
        });

        EditText myDescription = findViewById(R.id.myDescription);
        myDescription.setOnFocusChangeListener(this);
        LinearLayout fileLayout = findViewById(R.id.fileLayout);
        // File, preview, due and autoload rows belong to requests only; the type listener narrows
        // them further by type.
        fileLayout.setVisibility(isRequest ? View.VISIBLE : View.GONE);
        LinearLayout previewLayout = findViewById(R.id.previewLayout);
        previewLayout.setVisibility(isRequest ? View.VISIBLE : View.GONE);
        LinearLayout dueLayout = findViewById(R.id.dueLayout);
        dueLayout.setVisibility(isRequest ? View.VISIBLE : View.GONE);
        LinearLayout autoloadLayout = findViewById(R.id.autoloadLayout);
        autoloadLayout.setVisibility(isRequest ? View.VISIBLE : View.GONE);

        Button scanQRButton = findViewById(R.id.scanQRButton);
        // Scanning a request is offered only when sending a payment and no receiver is set yet.
        scanQRButton.setVisibility(chatWith != null || isRequest ? View.GONE : View.VISIBLE);
        Button generateButton = findViewById(R.id.generateButton);
        generateButton.setText(isRequest ? R.string.createRequest : R.string.sendPayment);
        Button showQRButton = findViewById(R.id.showQRButton);
        showQRButton.setVisibility(mType < 2 || chatWith != null || !isRequest ? View.GONE : View.VISIBLE);

        // The display name comes from contact field 2, falling back to field 3 when field 2 is
        // null or empty.
        if (chatWith != null) {
            String receiver = XMPPTransfer.getStringFromContactDBbyUserid(chatWith, 2);
            if (receiver == null || receiver.length() == 0)
                receiver = XMPPTransfer.getStringFromContactDBbyUserid(chatWith, 3);
            EditText receiverText = findViewById(R.id.receiver);
            receiverText.setText(receiver);
        }
        // A QR string handed over by another screen is parsed in the same way as a camera scan.
        String qrString = getIntent().getStringExtra("qrString");
        if (qrString != null) {
            handleScannedQRCode(qrString);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the ZXing scanner limited to QR codes; the result comes back through
     * onActivityResult.
     */
    public void onScanQR(View view) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setOrientationLocked(true);
        integrator.setPrompt("Scan PaymentRequest QR Code");
        integrator.initiateScan();
    }

    /**
     * Each tap does one step. With the file type and no file, it opens the file picker. For a
     * request with no receiver, it opens the contact picker. With a receiver, it sends the
     * request. In send mode, it checks and pays.
     */
    public void onSend(View view) {
        if(mType == 0 && mSelectedFiles.length() == 0)
            onChooseFile(null);
        else if(isRequest) {
            if(chatWith == null)
                onChooseReceiver(null);
            else {
                String amount;
                Switch dollar = findViewById(R.id.dollar);
                if (dollar.isChecked()) {
                    EditText dollarAmount = findViewById(R.id.dollarAmount);
                    final double amountD = parseAmount(dollarAmount.getText().toString());
                    // Dollars are truncated to cents: 0.019 gives 1 cent, while 0.009 gives 0 and
                    // is rejected. Both fields are then reset to 0.01 dollars under autoChange so
                    // their watchers do not recompute.
                    long cent = (long) (amountD * 100);
                    amount = String.format("cdo=%d", cent);
                    if (cent < 1) {
                        Toast.makeText(this, getString(R.string.amountTooSmall), Toast.LENGTH_SHORT).show();
                        autoChange = true;
                        dollarAmount.setText(String.format("%.2f", 0.01f));
                        EditText omegaAmount = findViewById(R.id.omegaAmount);
                        omegaAmount.setText(String.format("%.8f", 0.01f / App.btcRate));
                        autoChange = false;
                        return;
                    }
                } else {
                    EditText omegaAmount = findViewById(R.id.omegaAmount);
                    final double amountD = parseAmount(omegaAmount.getText().toString());
                    // Units are rounded, but the minimum check truncates amount × 1e7. So
                    // 0.00000005 gives 0.5, truncated to 0, and is rejected; 0.0000001 is the
                    // smallest amount accepted.
                    long omega = Math.round(amountD * 1e12);
                    amount = String.format("pom=%d", omega);
                    if ((long) (amountD * 1e7) < 1) {
                        Toast.makeText(this, getString(R.string.amountTooSmall), Toast.LENGTH_SHORT).show();
                        autoChange = true;
                        omegaAmount.setText(String.format("%.8f", 0.0000001f));
                        EditText dollarAmount = findViewById(R.id.dollarAmount);
                        dollarAmount.setText(String.format("%.2f", 0.0000001f * App.btcRate));
                        autoChange = false;
                        return;
                    }
                }

                DataAdapter db = new DataAdapter();
                Calendar calendar = Calendar.getInstance();
                // add carries into the year, so near the end of December the date still moves
                // seven days ahead.
                calendar.add(Calendar.DAY_OF_YEAR, 7);
                // The server offset is scaled by 1000 and added to both timestamps, so that now
                // and due are both on the server clock.
                long due = calendar.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
                long now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
                // The note's due time is seven days ahead, while the request's own expiry travels
                // separately in its text as due=mDue seconds.
                DataAdapter.BotherMeNoteInfo msg = new DataAdapter.BotherMeNoteInfo(16384, now, due, -1);
                XMPPTransfer threadXMPP = new XMPPTransfer(true);
                if (mType == 0) {
                    long size = 0;
                    // Sums the sizes of all chosen files; File.length gives 0 for a path that does
                    // not exist.
                    String[] files = mSelectedFiles.split(";");
                    for (String file : files) {
                        File f = new File(file);
                        size += f.length();
                    }
                    Switch autoload = findViewById(R.id.autoload);
                    // Example text: typ=0;pom=1000000;due=1209600;b=1;s=2048;al=1;f=/a.jpg;/b.png.
                    // The file list comes last, so its own semicolons do not cut off other fields.
                    msg.setText(String.format("typ=%d;%s;due=%d;b=1;s=%d;al=%d;f=%s", mType, amount, mDue, size, autoload.isChecked() ? 1 : 0, mSelectedFiles));
                } else {
                    EditText myDescription = findViewById(R.id.myDescription);
                    // Semicolons are stripped from the description because they separate the
                    // fields, and d= is the last field.
                    msg.setText(String.format("typ=%d;%s;due=%d;b=1;d=%s", mType, amount, mDue, myDescription.getText().toString().replace(";", "")));
                }
                msg.setMsgTo(chatWith);
                msg.setMsgFrom(App.XMPPGlobals.getMyXmppUserid());
                msg.setMsgGroup(chatWith);
                msg.setBugMeMode(2);
                msg.setSelfieCheck(false);
                msg.setSendState(4);

                // write new entry to database
                db.open(false);
                // The note is stored locally before it is handed to XMPPTransfer for sending.
                db.createBotherMeNote(msg);
                db.close();
                threadXMPP.SendGroupNote(msg, chatWith , null);
                Toast.makeText(this, getString(R.string.paymentRequestSent), Toast.LENGTH_SHORT).show();
                // The file choice is cleared before the screen closes.
                mSelectedFiles = "";
                finish();
            }
        }
        else {
            // A payment thread is still running, so the tap is ignored.
            if(sendRunning)
                return;
            // A new payment is refused while the wallet reports a pending transaction.
            if(App.wallet.pending_type > 0) {
                Toast.makeText(this, R.string.finishPending, Toast.LENGTH_SHORT).show();
            }
            else if (chatWith == null) {
                Intent intent = new Intent(this, ContactPickerActivity.class);
                intent.putExtra("allow_groups", false);
                startActivityForResult(intent, REQUEST_OPEN_CONTACTPICKER);
            } else {
                // sodium_bin2hex turns the 32-byte public key into 64 hex characters plus a
                // terminating NUL, which is why the buffer is 65 bytes and only the first 64 are
                // kept for the URL.
                SodiumAndroid sodium = new SodiumAndroid();
                byte[] dst = new byte[65];
                sodium.sodium_bin2hex(dst, 65, App.wallet.pubKey, 32);
                byte[] wallet = Arrays.copyOfRange(dst, 0, 64);
                final String urlString = "https://payhub.example/coinage/pay.php?wallet=" + new String(wallet);
                // If the amount exceeds the wallet total, both fields are lowered to the total and
                // the user must tap again. The total is shown as units × 1e-12.
                if (exactOmegaValue > App.wallet.getTotal()) {
                    Toast.makeText(this, getString(R.string.notEnoughCredit), Toast.LENGTH_SHORT).show();
                    autoChange = true;
                    exactOmegaValue = App.wallet.getTotal();
                    EditText omegaAmount = findViewById(R.id.omegaAmount);
                    omegaAmount.setText(String.format("%.8f", exactOmegaValue * .000000000001));
                    EditText dollarAmount = findViewById(R.id.dollarAmount);
                    dollarAmount.setText(String.format("%.2f", exactOmegaValue * .000000000001 * App.btcRate));
                    autoChange = false;
                } else if (exactOmegaValue < 100000) {
                    Toast.makeText(this, getString(R.string.amountTooSmall), Toast.LENGTH_SHORT).show();
                    autoChange = true;
                    EditText omegaAmount = findViewById(R.id.omegaAmount);
                    exactOmegaValue = 100000;
                    omegaAmount.setText(String.format("%.8f", 0.0000001f));
                    EditText dollarAmount = findViewById(R.id.dollarAmount);
                    dollarAmount.setText(String.format("%.2f", exactOmegaValue * .000000000001 * App.btcRate));
                    autoChange = false;
                } else {
                    // Copies the amount into a final local, so later edits to the fields cannot
                    // change what the thread sends.
                    final long amountToSend = exactOmegaValue;
                    sendRunning = true;
                    Thread LoadingThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The amount becomes 8 big-endian bytes; 1,000,000 is 00 00 00 00 00
                            // 0F 42 40. This array, after App.wallet.dataPlusWallet4Coinage, is
                            // the POST body.
                            ByteBuffer b = ByteBuffer.allocate(8);
                            b.order(ByteOrder.BIG_ENDIAN);
                            b.putLong(amountToSend);
                            byte[] r = b.array();
                            r = App.wallet.dataPlusWallet4Coinage(r);
                            try {
                                URL urlk = new URL(urlString);
                                HttpsURLConnection httpConn = (HttpsURLConnection) urlk.openConnection();
                                httpConn.setAllowUserInteraction(false);
                                httpConn.setInstanceFollowRedirects(true);
                                httpConn.setDoOutput(true);
                                httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                httpConn.setRequestMethod("POST");
                                BufferedOutputStream os = new BufferedOutputStream(httpConn.getOutputStream());
                                os.write(r);
                                os.flush();
                                os.close();
                                // Any status other than 200 falls through to the failure toast
                                // below.
                                int httpResponse = httpConn.getResponseCode();
                                if (httpResponse == HttpsURLConnection.HTTP_OK) {
                                    InputStream inputStream = new BufferedInputStream(httpConn.getInputStream());
                                    // Reads exactly Content-Length bytes. A length of -1 means the
                                    // reply is read until the stream ends. If the stream ends
                                    // early, the unread tail stays zero.
                                    int size = httpConn.getContentLength();
                                    int offset = 0;
                                    // With an unknown length, the whole stream is read by
                                    // App.readAll, and size and offset are both set to its length,
                                    // so the loop below is skipped.
                                    byte[] buffer = size < 0 ? App.readAll(inputStream) : new byte[size];
                                    if (size < 0)
                                        size = offset = buffer.length;
                                    while (offset < size) {
                                        int bytesRead = inputStream.read(buffer, offset, size - offset);
                                        if (bytesRead < 0)
                                            break;
                                        offset += bytesRead;
                                    }
                                    inputStream.close();
                                    // The reply must exceed 40 bytes: a 24-byte nonce followed by
                                    // a box that carries at least its 16-byte authentication tag.
                                    if (size > 40) {
                                        byte[] nonce = Arrays.copyOf(buffer, 24);
                                        byte[] packet = Arrays.copyOfRange(buffer, 24, buffer.length);
                                        // crypto_box_open_easy yields 16 bytes fewer than its
                                        // input, the size of the tag it checks and removes.
                                        byte[] message = new byte[packet.length - 16];
                                        // The box is opened with the server public key
                                        // App.coinagePubkey and the wallet private key; a result
                                        // other than 0 means it failed to open and leads to the
                                        // failure toast.
                                        if (sodium.crypto_box_open_easy(message, packet, packet.length,
                                                nonce, App.coinagePubkey, App.wallet.privKey) == 0) {
                                            // Plaintext layout: 16 transaction bytes, then one
                                            // coin of Wallet.COINSIZE bytes, then zero or more
                                            // further coins of the same size.
                                            byte[] transaction = Arrays.copyOfRange(message, 0, 16);
                                            byte[] coin = Arrays.copyOfRange(message, 16, 16 + Wallet.COINSIZE);
                                            EditText myDescription = findViewById(R.id.myDescription);
                                            String description = myDescription.getText().toString();
                                            if (description.length() == 0)
                                                description = getString(R.string.paymentSent);
                                            ArrayList<byte[]> o = new ArrayList<byte[]>();
                                            // The number of further coins is (length − 16 −
                                            // COINSIZE) / COINSIZE, and integer division drops a
                                            // partial tail. Example: a length of 16 + 3 × COINSIZE
                                            // gives 2 coins, at offsets 16 + COINSIZE and 16 + 2 ×
                                            // COINSIZE.
                                            for (int i = 0; i < (message.length - 16 - Wallet.COINSIZE) / Wallet.COINSIZE; i++) {
                                                o.add(Arrays.copyOfRange(message, 16 + (1 + i) * Wallet.COINSIZE, 16 + (2 + i) * Wallet.COINSIZE));
                                            }

                                            Calendar calendar = Calendar.getInstance();
                                            calendar.add(Calendar.DAY_OF_YEAR, 7);
                                            long now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
                                            long due = calendar.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
                                            DataAdapter db = new DataAdapter();
                                            DataAdapter.BotherMeNoteInfo msg = new DataAdapter.BotherMeNoteInfo(65536, now, due, -1);
                                            // The note text is Base64 of the transaction bytes
                                            // plus the first coin, then ;b=1;d= and the
                                            // description. NO_WRAP keeps the Base64 on one line
                                            // inside the text.
                                            msg.setText(Base64.encodeToString(Arrays.copyOf(message, 16 + Wallet.COINSIZE), Base64.NO_WRAP).trim() + ";b=1;d=" + description);
                                            msg.setMsgTo(chatWith);
                                            msg.setMsgGroup(chatWith);
                                            msg.setBugMeMode(2);
                                            msg.setSelfieCheck(false);
                                            msg.setSendState(4);

                                            // write new entry to database
                                            db.open(false);
                                            // The note is stored before transactionStarted is
                                            // called, and that call also receives it.
                                            db.createBotherMeNote(msg);
                                            db.close();

                                            // The note is sent, the transaction finished and the
                                            // screen closed only when transactionStarted returns
                                            // true; otherwise the code falls through to the
                                            // failure toast.
                                            if (App.wallet.transactionStarted(2, transaction, null, o, null, null, msg, description)) {
                                                XMPPTransfer threadXMPP = new XMPPTransfer(true);
                                                threadXMPP.SendGroupNote(msg, chatWith, null);
                                                App.wallet.tryFinishingTransaction();
                                                sendRunning = false;
                                                finish();
                                                return;
                                            }
                                        }
                                    }
                                }
                                // Every path that did not finish the transaction lands here and
                                // clears sendRunning so that the user can try again.
                                sendRunning = false;
                                // Toasts must be shown on the UI thread, since this code runs on
                                // the worker thread.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(RequestPaymentActivity.this, getString(R.string.transactionNotPossible), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } catch (Exception ignored) {
                                // Any exception, whether from the network, the stream or
                                // decryption, also clears sendRunning and shows the same failure
                                // toast.
                                sendRunning = false;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(RequestPaymentActivity.this, getString(R.string.transactionNotPossible), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                    LoadingThread.start();
                }
            }
        }
    }

    /**
     * Builds the request payload in the same format as onSend, prefixed with the request address
     * and the own number from cached preferences followed by ';'. That leading part is what
     * handleScannedQRCode checks and splits off.
     */
    public void onShowQR(View view) {
        String dummy = "https://payhub.example/request/" + XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr")
                + ";";

        String amount;
        Switch dollar = findViewById(R.id.dollar);
        if(dollar.isChecked()) {
            EditText dollarAmount = findViewById(R.id.dollarAmount);
            final double amountD = parseAmount(dollarAmount.getText().toString());
            // Same cent truncation and 0.01 reset as in onSend.
            long cent = (long)(amountD * 100);
            amount = String.format("cdo=%d", cent);
            if(cent < 1) {
                Toast.makeText(this, getString(R.string.amountTooSmall), Toast.LENGTH_SHORT).show();
                autoChange = true;
                dollarAmount.setText(String.format("%.2f", 0.01f));
                EditText omegaAmount = findViewById(R.id.omegaAmount);
                omegaAmount.setText(String.format("%.8f", 0.01f / App.btcRate));
                autoChange = false;
                return;
            }
        }
        else {
            EditText omegaAmount = findViewById(R.id.omegaAmount);
            final double amountD = parseAmount(omegaAmount.getText().toString());
            long omega = Math.round(amountD * 1e12);
            amount = String.format("pom=%d", omega);
            // Same 1e7 minimum test and reset as in onSend.
            if((long)(amountD * 1e7) < 1) {
                Toast.makeText(this, getString(R.string.amountTooSmall), Toast.LENGTH_SHORT).show();
                autoChange = true;
                omegaAmount.setText(String.format("%.8f", 0.0000001f));
                EditText dollarAmount = findViewById(R.id.dollarAmount);
                dollarAmount.setText(String.format("%.2f", 0.0000001f * App.btcRate));
                autoChange = false;
                return;
            }
        }


        if (mType == 0) {
            long size = 0;
            String[] files = mSelectedFiles.split(";");
            for (String file : files) {
                File f = new File(file);
                size += f.length();
            }
            Switch autoload = findViewById(R.id.autoload);
            dummy += String.format("typ=%d;%s;due=%d;b=1;s=%d;al=%d;f=%s", mType, amount, mDue, size, autoload.isChecked() ? 1 : 0, mSelectedFiles);
        }
        else {
            EditText myDescription = findViewById(R.id.myDescription);
            // Example tail: typ=3;pom=1000000;due=1209600;b=1;d=Bill, with semicolons removed from
            // the description.
            dummy += String.format("typ=%d;%s;due=%d;b=1;d=%s", mType, amount, mDue, myDescription.getText().toString().replace(";", ""));
        }
        showQR(dummy);
    }

    /**
     * Encodes the string as a 512 × 512 QR matrix and copies it pixel by pixel into a bitmap. If
     * encoding throws, the image and the share button are left as they were.
     */
    public void showQR(String dummy) {
        QRCodeWriter writer = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = writer.encode(dummy, BarcodeFormat.QR_CODE, 512, 512);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 is enough for a picture that holds only black and white.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ImageView qrImage = findViewById(R.id.qrImage);
            qrImage.setImageBitmap(bmp);
            Button shareButton = findViewById(R.id.shareButton);
            // Share is offered only after a QR code has been drawn successfully.
            shareButton.setVisibility(View.VISIBLE);
        } catch (WriterException e) {
        }
    }

    /**
     * Saves the shown QR image as a PNG and opens it with a viewer app. Any failure while writing
     * or launching is swallowed and nothing is shown.
     */
    public void onShare(View view) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        ImageView qrImage = findViewById(R.id.qrImage);
        qrImage.setDrawingCacheEnabled(true);
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        qrImage.getDrawingCache().compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // The same qr.png in internal storage is reused, so each share overwrites the previous
        // image.
        String path = App.getContext().getFilesDir().getPath() + File.separator + "qr.png";
        try {
            FileOutputStream out = new FileOutputStream(path);
            bytes.writeTo(out);
            out.close();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android M on, the file is exposed through a FileProvider content URI with
                // read permission granted; the authority must equal the package name plus
                // .fileprovider, as the provider is registered.
                Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", new File(path));
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, URLConnection.guessContentTypeFromName(path));
            } else {
                intent.setDataAndType(Uri.parse(path), URLConnection.guessContentTypeFromName(path));
            }
            // The viewer is started only if some activity can handle the intent; otherwise nothing
            // happens.
            if (intent.resolveActivityInfo(getPackageManager(), 0) != null)
            {
                startActivity(intent);
            }
        } catch (Exception ex) {
        }
    }

    public void onChooseReceiver(View view) {
        Intent intent = new Intent(this, ContactPickerActivity.class);
        intent.putExtra("allow_groups", false);
        startActivityForResult(intent, REQUEST_OPEN_CONTACTPICKER);
    }

    /**
     * The picker opens in App.mDownloadFolder in pick mode; the chosen paths come back under
     * REQUEST_CHOOSE_FILE.
     */
    public void onChooseFile(View view) {
        Intent intent = new Intent(this, FileManagerActivity.class);
        intent.putExtra("folder", App.mDownloadFolder);
        intent.putExtra("pickFile", true);
        startActivityForResult(intent, REQUEST_CHOOSE_FILE);
    }

    /**
     * Only strings with the request prefix are handled. The contact sync runs on a worker thread,
     * and the form fields are filled on the UI thread.
     */
    public void handleScannedQRCode(String scanned)
    {
        if (scanned.startsWith("https://payhub.example/request/")) {
            Thread pictureThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The phone number is the text between the prefix and the first ';'.
                    String xmppPhoneNr = scanned.substring("https://payhub.example/request/".length()).split(";")[0];
                    XMPPTransfer pic = new XMPPTransfer(false);
                    // Syncs that contact first, then looks up its user id by phone number;
                    // chatWith becomes null if no contact matches.
                    pic.SyncContact(true, true, true, xmppPhoneNr);
                    chatWith = XMPPTransfer.getStringFromContactDBbyPhonenumber(xmppPhoneNr, 1);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chatWith != null) {
                                String receiver = XMPPTransfer.getStringFromContactDBbyUserid(chatWith, 2);
                                if (receiver == null || receiver.length() == 0)
                                    receiver = XMPPTransfer.getStringFromContactDBbyUserid(chatWith, 3);
                                EditText receiverText = findViewById(R.id.receiver);
                                receiverText.setText(receiver);
                            }

                            // Each key is searched with its leading ';' so that it matches only at
                            // a field start, and its value runs up to the next ';'.
                            int index = scanned.indexOf(";typ=");
                            if (index >= 0) {
                                int indexe = scanned.indexOf(';', index + 5);
                                mType = Integer.parseInt(scanned.substring(index + 5, indexe));
                                // Types 0 and 1 do not exist in the send list, so they become 4.
                                // The spinner position is mType − 2, so typ=3 gives position 1.
                                // Because mType is set first, the type listener in send mode finds
                                // no change and keeps the description.
                                if(mType < 2)
                                    mType = 4;
                                Spinner spinner = findViewById(R.id.paymentType);
                                spinner.setSelection(mType - 2);
                            }
                            index = scanned.indexOf(";pom=");
                            if (index >= 0) {
                                Switch dollar = findViewById(R.id.dollar);
                                dollar.setChecked(false);
                                EditText omegaAmount = findViewById(R.id.omegaAmount);
                                omegaAmount.setEnabled(true);
                                EditText dollarAmount = findViewById(R.id.dollarAmount);
                                dollarAmount.setEnabled(false);

                                int indexe = scanned.indexOf(';', index + 5);
                                final long amountD = Long.parseLong(scanned.substring(index + 5, indexe));
                                // The scanned units are shown scaled back by 1e-12. The fields are
                                // set under autoChange, so their watchers keep exactOmegaValue at
                                // the scanned units.
                                autoChange = true;
                                omegaAmount.setText(String.format("%.8f", amountD * .000000000001));
                                dollarAmount.setText(String.format("%.2f", amountD * .000000000001 * App.btcRate));
                                autoChange = false;
                                // Assigned after the guarded writes, so the exact scanned unit
                                // count stays intact and is not recomputed from the eight-decimal
                                // text.
                                exactOmegaValue = amountD;
                            }
                            index = scanned.indexOf(";cdo=");
                            if (index >= 0) {
                                int indexe = scanned.indexOf(';', index + 5);
                                Switch dollar = findViewById(R.id.dollar);
                                dollar.setChecked(true);
                                EditText omegaAmount = findViewById(R.id.omegaAmount);
                                omegaAmount.setEnabled(false);
                                EditText dollarAmount = findViewById(R.id.dollarAmount);
                                dollarAmount.setEnabled(true);

                                // The value is in cents, so cdo=250 shows 2.50. These writes are
                                // not guarded: each watcher runs, and the unit field is written
                                // last, so exactOmegaValue ends as that eight-decimal text × 1e12.
                                final long amountD = Long.parseLong(scanned.substring(index + 5, indexe));
                                dollarAmount.setText(String.format("%.2f", amountD * 0.01f));
                                omegaAmount.setText(String.format("%.8f", amountD * 0.01f / App.btcRate));
                            }
                            index = scanned.indexOf(";due=");
                            if (index >= 0) {
                                int indexe = scanned.indexOf(';', index + 5);
                                // The seconds are mapped back to their label, and the due spinner
                                // position is found by matching that label text, so this switch,
                                // dueList and mDueSecs must stay in the same order and values.
                                int due = Integer.parseInt(scanned.substring(index + 5, indexe));
                                String er = "???";
                                switch(due) {
                                    case 60:
                                        er = getString(R.string.time1min);
                                        break;
                                    case 300:
                                        er = getString(R.string.time5min);
                                        break;
                                    case 900:
                                        er = getString(R.string.time15min);
                                        break;
                                    case 3600:
                                        er = getString(R.string.time1h);
                                        break;
                                    case 12 * 3600:
                                        er = getString(R.string.time12h);
                                        break;
                                    case 24 * 3600:
                                        er = getString(R.string.time1d);
                                        break;
                                    case 7 * 24 * 3600:
                                        er = getString(R.string.time7d);
                                        break;
                                    case 14 * 24 * 3600:
                                        er = getString(R.string.time14d);
                                        break;
                                }
                                // mDue takes the scanned seconds even when they match no label;
                                // the selection below runs the due listener, which sets mDue from
                                // mDueSecs again.
                                mDue = due;
                                Spinner spinner = findViewById(R.id.due);
                                ArrayAdapter myAdap = (ArrayAdapter) spinner.getAdapter();
                                int spinnerPosition = myAdap.getPosition(er);
                                spinner.setSelection(spinnerPosition);
                            }
                            index = scanned.indexOf(";d=");
                            if (index >= 0) {
                                // The description is the text after ;d= up to the next ';', or to
                                // the end of the string.
                                String description = scanned.substring(index + 3);
                                int indexe = description.indexOf(";");
                                if (indexe >= 0)
                                    description = description.substring(0, indexe);
                                EditText myDescription = findViewById(R.id.myDescription);
                                myDescription.setText(description);
                            }
                            scanned.indexOf(";f=");
                            index = scanned.indexOf(";al=");
                            if (index >= 0) {
                                scanned.indexOf(';', index + 4);
                            }
                        }
                    });
                }
            });
            pictureThread.start();
        }
    }

    /**
     * Distinct codes tell the contact picker and the file picker results apart in
     * onActivityResult.
     */
    static final private int REQUEST_OPEN_CONTACTPICKER = 4564;
    static final private int REQUEST_CHOOSE_FILE = 4565;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // IntentIntegrator returns null for request codes that are not its own, so a non-null
        // result means a scan; a cancelled scan has null contents and changes nothing.
        IntentResult result = IntentIntegrator
                .parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() != null) {
                handleScannedQRCode(result.getContents());
            }
        } else if (requestCode == REQUEST_OPEN_CONTACTPICKER) {
            // callback from contacts activity
            if (resultCode == RESULT_OK && intent != null) {
                // The first entry of contact_data is the chosen user id.
                String[] cntct_data = intent.getStringArrayExtra("contact_data");
                if (cntct_data.length>0 && cntct_data[0]!=null)
                {
                    // The contact is accepted only if its field 6 is non-empty; otherwise chatWith
                    // and the receiver text keep their values.
                    String prescreen = XMPPTransfer.getStringFromContactDBbyUserid(cntct_data[0], 6);
                    if (prescreen != null && prescreen.length() != 0)
                    {
                        chatWith = cntct_data[0];
                        if (chatWith != null) {
                            String receiver = XMPPTransfer.getStringFromContactDBbyUserid(chatWith, 2);
                            if (receiver == null || receiver.length() == 0)
                                receiver = XMPPTransfer.getStringFromContactDBbyUserid(chatWith, 3);
                            EditText receiverText = findViewById(R.id.receiver);
                            receiverText.setText(receiver);
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_CHOOSE_FILE) {
            if (resultCode == RESULT_OK && intent != null) {
                // The picker returns one or more paths joined by ';'.
                mSelectedFiles = intent.getStringExtra("file");

                EditText myDescription = findViewById(R.id.myDescription);

                String[] files = intent.getStringExtra("file").split(";");
                String me;
                // Several files show the nFiles text with %COUNT% replaced, so 3 files put 3
                // there; a single file shows the name after its last '/'.
                if(files.length > 1)
                    me = getString(R.string.nFiles).replace("%COUNT%", String.format("%d", files.length));
                else
                    me = mSelectedFiles.substring(mSelectedFiles.lastIndexOf('/') + 1);
                long size = 0;
                for (String file : files) {
                    File f = new File(file);
                    size += f.length();
                }
                // The total size of all files is appended in readable form, such as name plus the
                // size in brackets.
                String rest = ToastActivity.humanReadableByteCount(size);

                myDescription.setText(me + String.format(" (%s)", rest));
                // The description now reflects the file choice, so it is locked against editing.
                myDescription.setEnabled(false);

                ImageView previewImage = findViewById(R.id.previewImage);
                if(files.length > 1)
                    previewImage.setImageResource(R.drawable.file_multi);
                else {
                    // The extension is the text after the last dot, lowercased with the ROOT
                    // locale so that PHOTO.JPG gives jpg on every device locale.
                    String ext = files[0].contains(".") ? files[0].substring(files[0].lastIndexOf(".") + 1) : "";
                    ext = ext.toLowerCase(java.util.Locale.ROOT);

                    if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")) {
                        File file = new File(files[0]);
                        // Missing files and files under 67 bytes get the extension icon instead of
                        // a decoded thumbnail.
                        if(!file.exists() || file.length() < 67)
                            previewImage.setImageResource(App.imageFromFileExt(ext));
                        else {
                            int reqheight = 80;
                            // Decodes the image for an 80-pixel-high preview.
                            previewImage.setImageBitmap(App.decodeFile(file.getAbsolutePath(), reqheight));
                        }
                    }
                    else
                        previewImage.setImageResource(App.imageFromFileExt(ext));
                }
            }
        } else {
            // Results from any other request code go to the default handling.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Registered in onCreate on both amount fields and the description.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Hides the keyboard when a field loses focus.
        if (!hasFocus) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
    public void onDismissKeyboard(View view) {
    }

    /**
     * Accepts a comma as the decimal separator, so 1,5 gives 1.5. Empty or malformed text gives 0,
     * which then fails the minimum amount checks in onSend and onShowQR.
     */
    private static double parseAmount(String text) {
        try {
            return Double.parseDouble(text.replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

}
