/*
 * Shows a payment request for the address passed in the launching intent, with a coin amount field
 * and a dollar amount field that are converted into each other through App.btcRate. Any change to
 * an amount or the description calls showQR(), which cancels the pending Timer and schedules a new
 * task 300 ms later, so a burst of typing produces a single render. That task reads the fields,
 * builds a "bitcoin:" URI and passes it to showQR(String, double), which draws the QR code and a
 * caption into a bitmap and posts it to the image view on the UI thread. onView and onShare save
 * that view's image as qr.png and hand it to another app, and onCopy puts the address on the
 * clipboard.
 */
package com.misatix.android.billionairapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.sql.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class RequestBitcoinActivity extends AppCompatActivity implements View.OnFocusChangeListener {

    private static final String TAG = RequestBitcoinActivity.class.getName();
    /**
     * Taken from the "btcAdr" intent extra; used in the URI, the clipboard and the share text.
     */
    private String btcAdr;
    /**
     * Replaced on every showQR() call because a cancelled Timer cannot schedule further tasks.
     */
    Timer mTimer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_bitcoin);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        this.btcAdr = getIntent().getStringExtra("btcAdr");
        EditText edit = findViewById(R.id.myAddress);
        edit.setText(this.btcAdr);
        edit = findViewById(R.id.bitcoinAmount);
        edit.setOnFocusChangeListener(this);

        // Converts a coin amount into dollars with two decimals, e.g. 0.5 at a rate of 40000 gives
        // "20000.00".
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // setText on the other field fires that field's watcher, and this flag stops
                    // it from writing back into this field.
                    if (autoChange) {
                        return;
                    }
                    autoChange = true;
                    // The default-locale format may write a comma as the decimal mark, so commas
                    // are turned back into points before parsing.
                    String s = editable.toString().replace(',', '.');

                    // An empty field counts as 0, which clears the other field instead of showing
                    // "0.00".
                    double amount = s.length() == 0 ? 0 : Double.parseDouble(s);

                    EditText dollarEdit = findViewById(R.id.dollarAmount);
                    dollarEdit.setText(amount == 0 ? "" : String.format("%.2f", amount * App.btcRate));
                    autoChange = false;
                    showQR();
                } catch (NumberFormatException e) {
                    autoChange = false;
                }
            }
        });

        edit = findViewById(R.id.dollarAmount);
        edit.setOnFocusChangeListener(this);

        // Converts dollars into coins with eight decimals, e.g. 100 at a rate of 40000 gives
        // "0.00250000".
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    if (autoChange) {
                        return;
                    }
                    autoChange = true;
                    String s = editable.toString().replace(',', '.');

                    double amount = s.length() == 0 ? 0 : Double.parseDouble(s);

                    EditText btcEdit = findViewById(R.id.bitcoinAmount);
                    btcEdit.setText(amount == 0 ? "" : String.format("%.8f", amount / App.btcRate));
                    autoChange = false;
                    showQR();
                } catch (NumberFormatException e) {
                    autoChange = false;
                }
            }
        });

        edit = findViewById(R.id.myDescription);
        edit.setOnFocusChangeListener(this);

        // The description has no counterpart field and only triggers a QR refresh.
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                showQR();
            }
        });

        TextView textView = findViewById(R.id.rateTimestamp);
        // App.btcRateTime is read as epoch milliseconds and shown in the device's date and time
        // formats.
        Date ds = new Date(App.btcRateTime);
        String label = DateFormat.getDateFormat(this).format(ds) + " ";
        label += DateFormat.getTimeFormat(this).format(ds);
        textView.setText("(" +label + ")");

        // Renders the initial code, holding only the address until an amount or message is
        // entered.
        showQR();
    }

    // Guards against the amount watchers triggering each other
    boolean autoChange;
    public void showQR() {
        mTimer.cancel(); // Stoppt alten Timer (sofern noch aktiv)
        this.mTimer = new Timer(); // Erzeugt neuen Timer
        this.mTimer.schedule(new TimerTask() { // Erzeugt neuen Task für den Timer
            @Override
            public void run() {
                // Example: amount 0.001 and message "Coffee & cake" give
                // "bitcoin:<address>?amount=0.00100000&message=Coffee%20%20cake&g2c=1".
                String s = "bitcoin:" + btcAdr;

                EditText edit = findViewById(R.id.bitcoinAmount);
                String txt = edit.getText().toString().replace(',', '.');

                // An amount that does not parse leaves the current code in place.
                double amount;
                try {
                    amount = txt.length() == 0 ? 0 : Double.parseDouble(txt);
                } catch (NumberFormatException e) {
                    return;
                }
                if (amount != 0) {
                    // Locale.US keeps a point as the decimal mark in the URI whatever the device
                    // locale is.
                    s += String.format(Locale.US, "?amount=%.8f", amount);
                }

                edit = findViewById(R.id.myDescription);
                txt = edit.getText().toString();
                // '+', '&' and '=' are removed from the message, and Uri.encode then
                // percent-escapes the rest, e.g. a space becomes %20.
                txt = txt.replace("+", "");
                txt = txt.replace("&", "");
                txt = txt.replace("=", "");
                txt = Uri.encode(txt);
                if (txt.length() > 0) {
                    // The first query parameter takes "?", and any later one takes "&".
                    if (s.indexOf("?") >= 0) {
                        s += "&message=" + txt;
                    }
                    else {
                        s += "?message=" + txt;
                    }
                }

                // This parameter is appended every time, so each generated URI ends with a query.
                if (s.indexOf("?") >= 0) {
                    s += "&g2c=1";
                }
                else {
                    s += "?g2c=1";
                }

                showQR(s, amount);
            }
        }, 300);
    }

    /**
     * Runs on the Timer thread. The matrix size is read back from the encoder rather than assumed
     * to be 256. If encoding throws WriterException, the image view keeps its previous bitmap.
     */
    public void showQR(String s, double amount) {
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix matrix = null;
        int width = 0;
        int height = 0;
        int color = 0xff000000;
        try {
            matrix = writer.encode(s, BarcodeFormat.QR_CODE, 256, 256);

            width = matrix.getWidth();
            height = matrix.getHeight();

            // With no amount the caption is a string resource; otherwise it reads like "Request
            // 0.00100000 ₿".
            if (amount == 0) {
                s = getString(R.string.requestBitcoin);
            }
            else {
                s = String.format("%s %.8f \u20bf", "Request", amount);
            }

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(20);
            paint.setColor(0xff000000);
            paint.setTextAlign(Paint.Align.LEFT);
            float baseline = -paint.ascent(); // ascent() is negative
            int tWidth = (int)(paint.measureText(s) + 0.5f); // round
            // Text height is ascent plus descent, rounded to whole pixels.
            int tHeight = (int) (baseline + paint.descent() + 0.5f);

            // The bitmap is the QR height, plus the text height, plus an 8 px gap, on a white
            // background with black modules set pixel by pixel.
            Bitmap image = Bitmap.createBitmap(width, height + tHeight + 8, Bitmap.Config.RGB_565);
            image.eraseColor(0xffffffff);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    if (matrix.get(x, y)) {
                        image.setPixel(x, y, color);
                    }
                }
            }
            Canvas canvas = new Canvas(image);
            // The caption is right-aligned with an 8 px margin, and its baseline sits 8 px below
            // the code.
            canvas.drawText(s, width-tWidth - 8, height + 8 + baseline, paint);

            // Views may only be changed on the UI thread, so the finished bitmap is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    ImageView wv = findViewById(R.id.qrImage);
                    wv.setImageBitmap(image);
                }
            });
        } catch (WriterException e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending render, so no task runs after the activity is gone.
        mTimer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action bar's up button closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // When a field loses focus, the soft keyboard is hidden for that field's window.
        if (!b) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void onDismissKeyboard(View view) { }

    public void onView(View view) {
        // Saves the image view's drawing cache as PNG to qr.png in the files directory, replacing
        // any earlier file.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageView imageView = findViewById(R.id.qrImage);
        imageView.setDrawingCacheEnabled(true);
        imageView.getDrawingCache().compress(Bitmap.CompressFormat.PNG, 100 , bos);
        String fileLocation = App.getContext().getFilesDir().getPath();
        fileLocation += File.separator + "qr.png";
        try {
            FileOutputStream fos = new FileOutputStream(fileLocation);
            try {
                bos.writeTo(fos);
            } finally {
                fos.close();
            }
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            // From Android M on, the file is exposed through the FileProvider authority
            // "<package>.fileprovider" with a read grant; before M, the plain file path is passed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName()+".fileprovider", new File(fileLocation));
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The MIME type is guessed from the ".png" file name.
                intent.setDataAndType(photoURI, URLConnection.guessContentTypeFromName(fileLocation));
            }
            else {
                intent.setDataAndType(Uri.parse(fileLocation), URLConnection.guessContentTypeFromName(fileLocation));
            }
            // The viewer starts only if some activity handles the intent; any exception during
            // saving or launching is swallowed.
            if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                startActivity(intent);    // Activity is not null; launch QR image viewer implicitly
            }
        } catch (Exception e) {
        }
    }

    public void onCopy(View view) {
        // The copied text is just the address, and the toast shows the platform's "OK" string.
        ClipData clip = ClipData.newPlainText(null, this.btcAdr);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, getString(android.R.string.ok), Toast.LENGTH_SHORT).show();
    }

    public void onShare(View view) {
        // Writes the same qr.png as onView, then sends it as image/png with the address as extra
        // text.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageView imageView = findViewById(R.id.qrImage);
        imageView.setDrawingCacheEnabled(true);
        imageView.getDrawingCache().compress(Bitmap.CompressFormat.PNG, 100 , bos);
        String fileLocation = App.getContext().getFilesDir().getPath();
        fileLocation += File.separator + "qr.png";
        try {
            FileOutputStream fos = new FileOutputStream(fileLocation);
            try {
                bos.writeTo(fos);
            } finally {
                fos.close();
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_TEXT, this.btcAdr);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android M on, the stream is a FileProvider URI with a read grant, as in
                // onView.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getPackageName()+".fileprovider", new File(fileLocation)));
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            else {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(fileLocation));
            }
            // Sharing starts only if a target activity exists, and failures are swallowed.
            if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                startActivity(intent);    // Activity is not null; launch share target implicitly
            }
        } catch (Exception e) {
        }
    }
}
