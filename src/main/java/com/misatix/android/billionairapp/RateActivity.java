/*
 * Lets the user rate the counterpart of a wallet transaction with one to five stars. onCreate
 * reads the user and transaction ids from the intent, finds the matching transaction in App.wallet
 * and fills in a summary with amount, note and date. onSubmit posts the star count on a background
 * thread, stores the returned review count and star sum in the contact database, and closes the
 * screen whatever the outcome. The back key's first press is swallowed, so the screen is left
 * through submitting.
 */
package com.misatix.android.billionairapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Date;

import javax.net.ssl.HttpsURLConnection;

public class RateActivity extends AppCompatActivity implements View.OnFocusChangeListener {
    /**
     * Both come from intent extras; mUserid names the rated user in the question text and in the
     * rating request.
     */
    public String mUserid, mTransactionid;
    private static final String TAG = RateActivity.class.getName();

    /**
     * Defaults to one star, and onNStar never changes the first star's image, so the lowest
     * possible rating is 1.
     */
    int mStars = 1;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        this.setContentView(R.layout.rate);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Intent intent = getIntent();
        mUserid = intent.getStringExtra("userid");
        mTransactionid = intent.getStringExtra("transactionid");

        TextView questionText = (TextView) findViewById(R.id.question);
        String questionTextStr = "How was the transaction with %USER%?";
        // contact name, falling back to the chosen name
        String user = XMPPTransfer.getStringFromContactDBbyUserid(mUserid, 2);
        if (user == null || user.length() == 0)
            user = XMPPTransfer.getStringFromContactDBbyUserid(mUserid, 3);
        questionTextStr = questionTextStr.replace("%USER%", user);
        questionText.setText(questionTextStr);

        // Only the first transaction whose id matches is shown; if none matches the info text
        // keeps its layout default.
        for (int i = 0; i < App.wallet.transactions.size(); i++)
        {
            Transaction transaction = App.wallet.transactions.get(i);
            if (transaction.transactionId.equals(mTransactionid))
            {
                String usage = transaction.usage;
                long amount = transaction.amount;
                // A positive amount is money received; sent amounts are negated below so both
                // print as positive values.
                boolean mine = amount > 0;
                if (mine){
                    // The default payment notes are cleared so the template without a title is
                    // chosen.
                    if (getString(R.string.paymentNoteReceived).equals(usage))
                        usage = "";
                }
                else {
                    if (getString(R.string.paymentSent).equals(usage))
                        usage = "";
                    amount = -amount;
                }
                // Amounts are stored in units of 1e-12 BTC; e.g. 250000000000 prints as 0.25000000
                // and, at a rate of 40000, as about 10000.00 $.
                String amountStr = String.format("%.8f \u20bf (~%.2f $)", amount * 1e-12, amount * 1e-12 * App.btcRate);
                String text;
                if (mine)
                    text = getString(usage.length() > 0 ? R.string.getPayTitle : R.string.getPay);
                else
                    text = getString(usage.length() > 0 ? R.string.payStrTitle : R.string.payStr);
                text = text.replace("%AMOUNT%", amountStr);
                text = text.replace("%NAME%", user);
                text = text.replace("%TITLE%", usage);
                // startTime is in seconds, so it is scaled to milliseconds, then shown in the
                // device's date and time formats.
                Date createDate = new Date(transaction.startTime * 1000L);
                java.text.DateFormat df = DateFormat.getDateFormat(this);
                String datePart = df.format(createDate);
                datePart += " ";
                df = DateFormat.getTimeFormat(this);
                datePart += df.format(createDate);
                text = text.replace("%DATE%", datePart);
                TextView info = (TextView) findViewById(R.id.transactionInfo);
                info.setText(text);
                break;
            }
        }
        final EditText comment = (EditText) findViewById(R.id.comment);
        comment.setOnFocusChangeListener(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        App.setCurrentActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the first back press so the screen is not dismissed without a rating; repeat
        // events fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Turns stars 2 to n on and the rest off; e.g. n = 3 lights stars 2 and 3 and dims 4 and 5.
     */
    public void onNStar(int n)
    {
        mStars = n;
        ImageView star;
        star = (ImageView) findViewById(R.id.star2);
        star.setImageResource(n < 2 ? R.drawable.star_off : R.drawable.star_on);
        star = (ImageView) findViewById(R.id.star3);
        star.setImageResource(n < 3 ? R.drawable.star_off : R.drawable.star_on);
        star = (ImageView) findViewById(R.id.star4);
        star.setImageResource(n < 4 ? R.drawable.star_off : R.drawable.star_on);
        star = (ImageView) findViewById(R.id.star5);
        star.setImageResource(n < 5 ? R.drawable.star_off : R.drawable.star_on);
    }

    public void on1Star (View view) { onNStar(1); }

    public void on2Star (View view) { onNStar(2); }

    public void on3Star (View view) { onNStar(3); }

    public void on4Star (View view) { onNStar(4); }

    public void on5Star (View view) { onNStar(5); }

    /**
     * The network call runs off the UI thread; the request body is just the star count, e.g. "4".
     */
    public void onSubmit (View view) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String urlCMD = "https://rating-server.example/coinage/rateuser.php?userid=" + mUserid;
                    URL mURL;
                    mURL = new URL(urlCMD);
                    HttpsURLConnection conn = (HttpsURLConnection) mURL.openConnection();
                    conn.setAllowUserInteraction(false);
                    conn.setInstanceFollowRedirects(true);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestMethod("POST");
                    BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    String param = "" + mStars;
                    os.write(param.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                    os.close();

                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpsURLConnection.HTTP_OK)
                    {
                        BufferedReader input = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line = input.readLine();
                        input.close();
                        // The reply's first line is expected as "reviewCount;starSum", e.g.
                        // "10;42", which stores 10 and 42 in contact fields 25 and 26.
                        String numbers[] = line.split(";");
                        if (numbers.length == 2)
                        {
                            int numReviews = Integer.parseInt(numbers[0]);
                            int sumStars = Integer.parseInt(numbers[1]);
                            // store review count and star sum in the contact DB
                            XMPPTransfer.updateXMPPContactInDBbyUserid(mUserid, numReviews, 25);
                            XMPPTransfer.updateXMPPContactInDBbyUserid(mUserid, sumStars, 26);
                            // With 10 reviews and 42 stars this gives an average of 4.2.
                            double aver = sumStars / (double)numReviews;
                            String.format("%.f", aver);
                        }
                    }
                    // Reached on every path, including non-OK responses, so the screen closes
                    // whether or not the rating was recorded.
                    finish();
                }
                catch (Exception e) {
                    finish();
                }
            }
        }).start();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Hides the soft keyboard when the comment field loses focus.
        if (!hasFocus) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
