/*
 * Drives the wallet screens under Robolectric against the coin server over HTTPS and checks
 * balances, history rows, contact payments, cash coins, payment requests, bitcoin sends and
 * ratings. Each test opens the hub with openHub, which waits until the wallet registration is
 * answered. Most tests then fund the wallet with deposit, which fetches the deposit address from
 * the bitcoin screen, posts a deposit to the server's control URL and lets the hub's poll credit
 * it. Screens hand over through started intents: next() takes and checks each one, and the test
 * builds the next activity from it. State lives in App's static fields, so setUp sets a fresh user
 * id and tearDown waits until the wallet's threads are gone.
 */
package com.misatix.android.billionairapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The wallet against the coin server stand-in (stubs/servers/appservers.py): the hub
 * OmegaActivity, reached from the chat's wallet entry, shown while message logging is on.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {

    /**
     * The user id this test runs as: a fresh random 32-hex string per test, so wallets, notes and
     * contacts of different tests do not share an owner.
     */
    private String me;
    /**
     * Set by openHub and used again by backToHub, so openHub must run before deposit or
     * depositAddress.
     */
    private org.robolectric.android.controller.ActivityController<OmegaActivity> hubController;

    @Before
    public void setUp() {
        // logging on, as App.onCreate reads it (bit 0 of 'logMode'): the hub's rows show
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("logMode", 1).commit();
        XMPPTransfer.enableWriteXmppMsgsToLogFile = true;
        // The coin server's keys fill in asynchronously. Tests that sign or check coins need both,
        // so setup polls for up to 20 s and fails the test if they stay null.
        waitFor("coin server keys", () -> App.coinagePubkey != null && App.coinageSignkey != null, 20);
        me = hex32();
        // Set after the keys are in and before any screen is built, because the hub registers its
        // wallet under this id.
        App.XMPPGlobals.setMyXmppUserid(me);
    }

    /** The wallet's worker threads (transaction watch, payments) outlive the screens: they end within the test. */
    @org.junit.After
    public void tearDown() {
        // Looks at every live thread's stack for a frame whose class name starts with "Wallet$",
        // meaning a nested or anonymous class of Wallet. It waits up to 90 s for none to remain,
        // so a payment thread still running from this test cannot change App.wallet during the
        // next one.
        waitFor("the wallet's worker threads", () -> Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                java.util.Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(Wallet.class.getName() + "$"))), 90);
    }

    /**
     * Covers the deposit shown as coins, dollars and a history row, then the long-press delete:
     * cancelling keeps the wallet, confirming replaces its key and empties the history.
     */
    @Test
    public void hubShowsBalanceDollarsAndHistoryAndDeletesTheWallet() throws Exception {
        OmegaActivity hub = openHub();
        // Kept so that, after the delete, the test can prove a new key pair was made rather than
        // the old one kept.
        byte[] firstKey = App.wallet.pubKey;

        deposit(hub, 100000);   // 0.001 BTC arrive at the wallet's deposit address, polled by the hub
        // The dollar line is checked against a live spot price, so the expected text is computed
        // at run time and not fixed.
        String price = price();
        // 0.001 BTC times the price, to two decimals: a price of 60000.00 gives "60.00 $".
        // startsWith lets the label carry more text after that. The test polls because the label
        // may fill in after the price arrives.
        waitFor("dollar value at the coinbase price", () -> text(hub, R.id.creditUSD)
                .startsWith(String.format("%.2f $", 0.001 * Double.parseDouble(price))), 20);
        // 100000 satoshi is 0.001 BTC, shown with all eight decimals and the bitcoin sign.
        assertEquals("0.00100000 \u20BF", text(hub, R.id.creditLabel));
        // Row 0 is built straight from the adapter, so the check does not depend on the list being
        // laid out.
        View row = row(hub, R.id.list, 0);
        assertEquals(hub.getString(R.string.bitcoinsReceived), text(row, R.id.usageView));
        assertEquals(hub.getString(R.string.completed), text(row, R.id.stateView));
        assertEquals("0.00100000 \u20BF", text(row, R.id.amountView));

        // long press on the online wallet: asks first; "no" keeps everything
        hub.findViewById(R.id.onlineLayout).performLongClick();
        // The long press does not delete at once. It opens this confirmation, which is the latest
        // dialog.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ATTENTION!", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Wallet totals are kept in units of 1e-12 BTC, which is 10000 per satoshi, so 100000
        // satoshi reads as 1000000000 here.
        assertEquals(100000L * 10000, App.wallet.getTotal());

        hub.findViewById(R.id.onlineLayout).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting registers a fresh wallet. The same "wallet created" wait as in openHub marks
        // that the server answered.
        waitForWalletCreated();
        assertFalse(java.util.Arrays.equals(firstKey, App.wallet.pubKey));
        // Lets the hub redraw its labels and list from the new, empty wallet before they are read.
        idle();
        assertEquals("0.00000000 \u20BF", text(hub, R.id.creditLabel));
        // With no transactions the list still has a row 0, which shows the noTransactions text in
        // its usage field.
        assertEquals(hub.getString(R.string.noTransactions), text(row(hub, R.id.list, 0), R.id.usageView));
        // the new wallet is registered: the server hands it a deposit address of its own
        assertNotNull(depositAddress(hub));
    }

    /**
     * 12345678901 satoshi is 123.45678901 BTC. Kept internally, that is 123456789010000 units,
     * which still fits a long, and the label keeps all eight decimals without rounding.
     */
    @Test
    public void aLargeBalanceShowsAllEightDecimals() throws Exception {
        OmegaActivity hub = openHub();
        deposit(hub, 12345678901L);
        assertEquals("123.45678901 \u20BF", text(hub, R.id.creditLabel));
    }

    /**
     * Follows a payment to a contact from the online wallet: contact picker, refusal above the
     * balance, the pending state saved to disk, then completion by the server and the history row.
     */
    @Test
    public void payingAContactGoesThroughTheCoinServerAndLowersTheBalance() throws Exception {
        OmegaActivity hub = openHub();
        deposit(hub, 100000);
        String bob = contact("Bob");

        hub.findViewById(R.id.onlineLayout).performClick();
        // Tapping the online row only records a started intent. The online screen is built here
        // from that intent.
        Intent toOnline = next(hub, OnlineWalletActivity.class);
        OnlineWalletActivity online = Robolectric.buildActivity(OnlineWalletActivity.class, toOnline).setup().get();
        assertEquals("0.00100000 \u20bf", text(online, R.id.creditLabel));
        online.onSendPayment(null);
        Intent toPay = next(online, RequestPaymentActivity.class);
        // Sending and requesting share one screen. The isRequest extra chooses the mode, and it is
        // false on the send path.
        assertFalse(toPay.getBooleanExtra("isRequest", true));
        RequestPaymentActivity pay = Robolectric.buildActivity(RequestPaymentActivity.class, toPay).setup().get();

        // no receiver yet: the contact picker
        pay.findViewById(R.id.generateButton).performClick();
        // With no receiver chosen, the generate button opens the contact picker instead of paying.
        Intent toPicker = next(pay, ContactPickerActivity.class);
        // The picker's result array holds user id, display name, phone number and a last empty
        // field. The receiver label takes its second entry.
        shadowOf(pay).receiveResult(toPicker, Activity.RESULT_OK,
                new Intent().putExtra("contact_data", new String[] {bob, "Bob", "+15550101", ""}));
        assertEquals("Bob", text(pay, R.id.receiver));

        // more than the balance: clamped to the balance, nothing sent
        ((TextView) pay.findViewById(R.id.omegaAmount)).setText("0.002");
        // The amount field above asks for 0.002, twice the 0.001 balance, so this press pays
        // nothing.
        pay.findViewById(R.id.generateButton).performClick();
        assertEquals(pay.getString(R.string.notEnoughCredit), ShadowToast.getTextOfLatestToast());
        // The amount is clamped to the whole balance, 1000000000 units, and the screen stays open
        // so it can be changed.
        assertEquals(App.wallet.getTotal(), pay.exactOmegaValue);
        assertFalse(pay.isFinishing());
        ((TextView) pay.findViewById(R.id.omegaAmount)).setText("0.0004");

        pay.findViewById(R.id.generateButton).performClick();
        // The screen finishes once the payment is handed to the wallet. The server's answer comes
        // later.
        waitFor("payment started", pay::isFinishing, 20);
        // pending_type stays 2 while this payment is open. The later wait uses 0 to mean nothing
        // is pending.
        assertEquals(2, App.wallet.pending_type);
        long noteId = App.wallet.pending_noteId;
        // The balance is only lowered when the server finishes the payment.
        assertEquals(1000000000L, App.wallet.getTotal());   // unchanged until the server finishes it
        // the payee's coin travels in a payment note to Bob (base64 of id + coin, then the usage)
        DataAdapter.BotherMeNoteInfo note = note(noteId);
        assertEquals(65536, note.type);
        assertEquals(bob, note.getMsgGroup());
        // The note text has 172 base64 characters, then ";b=1;d=" and the usage. On completion
        // ";b=1" is dropped and "[done]" is appended.
        assertTrue(note.getText(), note.getText().matches("[A-Za-z0-9+/=]{172};b=1;d=.*"));
        // an app restart meanwhile finds the same pending payment on disk (id, note) to resume it
        Wallet reloaded = new Wallet();
        assertEquals(2, reloaded.pending_type);
        assertArrayEquals(App.wallet.pending_transactionId, reloaded.pending_transactionId);
        assertEquals(noteId, reloaded.pending_noteId);

        // the 30-s revocation window passes, then the server's word finishes it
        waitFor("payment finished", () -> App.wallet.pending_type == 0 && !note(noteId).getText().contains(";b=1"), 50);
        assertTrue(note(noteId).getText().endsWith("[done]"));
        // The online screen does not redraw by itself, so updateWallet refreshes it before the
        // label is read.
        online.updateWallet();
        // 1000000000 minus 400000000 units (0.0004 BTC) leaves 600000000, shown as 0.00060000.
        assertEquals("0.00060000 \u20bf", text(online, R.id.creditLabel));
        // Row 0 now holds the outgoing payment with the contact's name, and no longer the deposit.
        View row = row(online, R.id.list, 0);
        assertEquals("Bob", text(row, R.id.nameView));
        assertEquals(online.getString(R.string.completed), text(row, R.id.stateView));
        assertEquals(pay.getString(R.string.paymentSent), text(row, R.id.usageView));
    }

    /**
     * Covers a cash withdrawal from the online balance, the coin list and its label, showing a
     * coin as a QR code, and a deposit back in which the shown coin is refused.
     */
    @Test
    public void cashIsWithdrawnShownAndDepositedBack() throws Exception {
        OmegaActivity hub = openHub();
        deposit(hub, 100000);
        hub.findViewById(R.id.cashLayout).performClick();
        Intent toCash = next(hub, CashActivity.class);
        org.robolectric.android.controller.ActivityController<CashActivity> cashController =
                Robolectric.buildActivity(CashActivity.class, toCash).setup();
        CashActivity cash = cashController.get();

        // withdraw: two coins of 0.0001 BTC
        cash.onGetCoins(null);
        Intent toGet = next(cash, GetCashActivity.class);
        GetCashActivity get = Robolectric.buildActivity(GetCashActivity.class, toGet).setup().get();
        ((TextView) get.findViewById(R.id.coinCount)).setText("6");
        ((TextView) get.findViewById(R.id.omegaAmount)).setText("0.0001");
        // The coin count above is 6. Confirming refuses it with the withdraw5Coins toast and
        // writes 5 back into the field, so at most five coins go in one withdrawal.
        get.onConfirm(null);
        assertEquals(get.getString(R.string.withdraw5Coins), ShadowToast.getTextOfLatestToast());
        assertEquals("5", text(get, R.id.coinCount));
        ((TextView) get.findViewById(R.id.coinCount)).setText("2");
        get.onConfirm(null);
        // A count of two now passes the check, and the confirmation dialog's positive button
        // starts the withdrawal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("cash withdrawn", get::isFinishing, 20);
        assertEquals(0, App.wallet.pending_type);
        assertEquals(2, App.wallet.cashCoins.size());
        long coinValue = Wallet.getCoinValue(App.wallet.cashCoins.get(0));
        assertEquals(coinValue, Wallet.getCoinValue(App.wallet.cashCoins.get(1)));
        // Each coin is worth about 0.0001 BTC, 100000000 units, within 1000 units either way, so
        // the exact value is read from the coin.
        assertEquals(100000000L, coinValue, 1000);
        // Online plus cash still adds up to the deposited 1000000000 units: nothing is lost in the
        // withdrawal.
        assertEquals(1000000000L, App.wallet.getTotal() + App.wallet.getCashTotal());

        // Pausing and resuming the cash screen makes it read the wallet again, so the two new
        // coins appear in its list.
        cashController.pause().resume();
        idle();
        assertEquals(2, ((ListView) cash.findViewById(R.id.list)).getAdapter().getCount());
        // long times float gives a float: a coinValue of 100000000 gives "0.00020000 ₿". The same
        // 1.0e-12f factor is used wherever this test formats coin values.
        assertEquals(String.format("%.8f \u20bf", 2 * coinValue * 1.0e-12f), text(cash, R.id.cashLabel));

        // show the first coin: the menu, the warning, then the coin's QR with its 60-s countdown
        ListView list = cash.findViewById(R.id.list);
        // The tap is sent straight to the activity's item listener with a row built from the
        // adapter.
        cash.onItemClick(list, row(cash, R.id.list, 0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);     // "show"
        idle();
        // After choosing "show", a warning titled showCoin must be accepted before the coin screen
        // starts.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(cash.getString(R.string.showCoin), shadowOf(warning).getTitle().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent toCoin = next(cash, CoinActivity.class);
        assertEquals(0, toCoin.getIntExtra("coinIndex", -1));
        // Showing a coin stamps a show time into the coin itself, so getCoinShowTime reads a
        // positive value from then on.
        assertTrue(Wallet.getCoinShowTime(App.wallet.cashCoins.get(0)) > 0);
        org.robolectric.android.controller.ActivityController<CoinActivity> coinController =
                Robolectric.buildActivity(CoinActivity.class, toCoin).setup();
        CoinActivity coin = coinController.get();
        idle();
        // One coin's value, formatted like the cash label. The replace call maps the bitcoin sign
        // to the same character, so the comparison is unaffected.
        assertEquals(String.format("%.8f \u20bf", coinValue * 1.0e-12f), text(coin, R.id.cashLabel).replace('\u20BF', '\u20bf'));
        assertNotNull(((android.widget.ImageView) coin.findViewById(R.id.qrImage)).getDrawable());
        // The countdown starts at 60 s. Right after setup it must still read above 50, and the
        // message carries the text actually shown.
        assertTrue(text(coin, R.id.expire), Integer.parseInt(text(coin, R.id.expire)) > 50);
        // The delete button stays hidden while a coin is being shown.
        assertEquals(View.GONE, coin.findViewById(R.id.deleteButton).getVisibility());
        coinController.pause().stop().destroy();   // back: its countdown stops

        // deposit: the shown coin is blocked for a day, the other goes back to the online balance
        cash.onDepositCoins(null);
        // Deposit mode is on after the first onDepositCoins call. Tapping the coin shown before
        // gives the coinBlockWarning toast instead of selecting it.
        cash.onItemClick(list, row(cash, R.id.list, 0), 0, 0);
        assertEquals(cash.getString(R.string.coinBlockWarning), ShadowToast.getTextOfLatestToast());
        // The coin that was never shown can be selected, and the second onDepositCoins call asks
        // for confirmation.
        cash.onItemClick(list, row(cash, R.id.list, 1), 1, 1);
        cash.onDepositCoins(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // All three conditions are polled together: one coin left, nothing pending, and the
        // cashDeposited toast.
        waitFor("cash deposited", () -> App.wallet.cashCoins.size() == 1 && App.wallet.pending_type == 0
                && cash.getString(R.string.cashDeposited).equals(ShadowToast.getTextOfLatestToast()), 20);
        // Before the deposit the online total was 1000000000 minus two coin values. Getting one
        // back leaves 1000000000 minus one coin value.
        assertEquals(1000000000L - coinValue, App.wallet.getTotal());
        assertEquals(String.format("%.8f \u20bf", coinValue * 1.0e-12f), text(cash, R.id.cashLabel));
    }

    /**
     * Built without an intent, the withdrawal screen checks an empty dollar field on confirm and
     * writes the minimum, 1.00, back into it.
     */
    @Test
    public void anEmptyDollarAmountIsPutBackToTheMinimum() {
        GetCashActivity get = Robolectric.buildActivity(GetCashActivity.class).setup().get();
        ((TextView) get.findViewById(R.id.dollarAmount)).setText("");
        get.onConfirm(null);
        assertEquals(get.getString(R.string.amountTooSmall), ShadowToast.getTextOfLatestToast());
        assertEquals("1.00", text(get, R.id.dollarAmount));
    }

    /**
     * A payment request made inside a chat becomes a note to the partner. Made without a partner,
     * it becomes a QR code that can be shared as a file.
     */
    @Test
    public void paymentRequestGoesToTheChatOrShowsAsSharableQr() throws Exception {
        String bob = contact("Bob");
        // in a chat: the chat's menu passes the partner
        Intent inChat = new Intent(RuntimeEnvironment.getApplication(), RequestPaymentActivity.class)
                .putExtra("chatWith", bob).putExtra("isRequest", true);
        RequestPaymentActivity req = Robolectric.buildActivity(RequestPaymentActivity.class, inChat).setup().get();
        // The chatWith extra fills in the receiver, so the contact picker is not needed.
        assertEquals("Bob", text(req, R.id.receiver));
        ((android.widget.Spinner) req.findViewById(R.id.paymentType)).setSelection(3);   // bill
        // Selecting a spinner item posts its callback, so the looper is drained before the
        // visibility is checked.
        idle();
        assertEquals(View.GONE, req.findViewById(R.id.showQRButton).getVisibility());
        ((TextView) req.findViewById(R.id.omegaAmount)).setText("0.00000001");
        // The amount field above holds 0.00000001 BTC, which is one satoshi. It is refused as
        // amountTooSmall and the screen stays open.
        req.findViewById(R.id.generateButton).performClick();
        assertEquals(req.getString(R.string.amountTooSmall), ShadowToast.getTextOfLatestToast());
        assertFalse(req.isFinishing());
        ((TextView) req.findViewById(R.id.omegaAmount)).setText("0.0005");
        req.findViewById(R.id.generateButton).performClick();
        // A valid request finishes the screen at once. Only the send path waits for the server.
        assertTrue(req.isFinishing());
        assertEquals(req.getString(R.string.paymentRequestSent), ShadowToast.getTextOfLatestToast());
        DataAdapter.BotherMeNoteInfo note = note("type = 16384 and msgGroup = '" + bob + "'");
        // The note text is built from the selected type (typ=3), the amount in 1e-12 units (0.0005
        // BTC gives pom=500000000), a due value, b=1 and the localized type name after d=.
        assertEquals("typ=3;pom=500000000;due=1209600;b=1;d=" + req.getString(R.string.bill), note.getText());
        assertEquals(bob, note.getMsgTo());

        // without a partner (online wallet → request payment): a QR code to show and share
        XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNr", "+15550100");
        // The cached phone number above is what the QR link is built from. The screen has no chat
        // partner, so it offers a QR code.
        Intent fromWallet = new Intent(RuntimeEnvironment.getApplication(), RequestPaymentActivity.class).putExtra("isRequest", true);
        RequestPaymentActivity qr = Robolectric.buildActivity(RequestPaymentActivity.class, fromWallet).setup().get();
        ((android.widget.Spinner) qr.findViewById(R.id.paymentType)).setSelection(2);    // rent
        idle();
        // Without a partner the showQR button is visible, where in the chat case it was gone.
        assertEquals(View.VISIBLE, qr.findViewById(R.id.showQRButton).getVisibility());
        ((TextView) qr.findViewById(R.id.omegaAmount)).setText("0.0005");
        qr.findViewById(R.id.showQRButton).performClick();
        assertEquals(View.VISIBLE, qr.findViewById(R.id.shareButton).getVisibility());
        // The QR text is a fixed request URL prefix, the own phone number, then the same field
        // list as the chat note, with typ=2 for the item selected here.
        assertEquals("https://payhub.example/request/+15550100;typ=2;pom=500000000;due=1209600;b=1;d="
                + qr.getString(R.string.rent), qrOf(qr));

        // a picture viewer on the device for the shared file
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse(
                "content://" + qr.getPackageName() + ".fileprovider/files/qr.png"), "image/png");
        // Registers an activity for ACTION_VIEW on the file provider's qr.png URI, so the share
        // button finds a viewer under Robolectric.
        android.content.pm.ResolveInfo viewer = new android.content.pm.ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "com.example.viewer.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, viewer);
        qr.findViewById(R.id.shareButton).performClick();
        // Sharing starts that viewer with a content URI and first writes the QR picture to qr.png
        // in the files directory.
        Intent shared = shadowOf(qr).getNextStartedActivity();
        assertNotNull("the QR picture is handed to a viewer", shared);
        assertEquals(Intent.ACTION_VIEW, shared.getAction());
        assertEquals("content", shared.getData().getScheme());
        assertTrue(new java.io.File(qr.getFilesDir(), "qr.png").length() > 0);
    }

    /**
     * Covers the bitcoin screen's balance and history, a BIP21 request QR for the deposit address,
     * and a send whose fee is quoted before paying.
     */
    @Test
    public void bitcoinsAreRequestedByQrAndSentWithTheQuotedFee() throws Exception {
        OmegaActivity hub = openHub();
        deposit(hub, 100000);
        hub.findViewById(R.id.bitcoinLayout).performClick();
        BitcoinActivity btc = Robolectric.buildActivity(BitcoinActivity.class, next(hub, BitcoinActivity.class)).setup().get();
        assertEquals("0.00100000 \u20BF", text(btc, R.id.bitcoinLabel));
        assertEquals(btc.getString(R.string.bitcoinsReceived), text(row(btc, R.id.list, 0), R.id.usageView));
        assertEquals("0.00100000 \u20BF", text(row(btc, R.id.list, 0), R.id.amountView));

        // request: the deposit address as a BIP21 QR code with amount and message
        btc.onRequestBitcoins(null);
        // onRequestBitcoins fetches the address in the background. The array holds the started
        // intent so the lambda can assign it.
        Intent[] toRequest = new Intent[1];
        waitFor("deposit address", () -> (toRequest[0] = shadowOf(btc).getNextStartedActivity()) != null, 20);
        String address = toRequest[0].getStringExtra("btcAdr");
        RequestBitcoinActivity req = Robolectric.buildActivity(RequestBitcoinActivity.class, toRequest[0]).setup().get();
        assertEquals(address, text(req, R.id.myAddress));
        ((TextView) req.findViewById(R.id.bitcoinAmount)).setText("0.0002");
        ((TextView) req.findViewById(R.id.myDescription)).setText("rent");
        // The amount is written with eight decimals, 0.0002 becoming 0.00020000, and the
        // description goes into the message parameter.
        String expected = "bitcoin:" + address + "?amount=0.00020000&message=rent&g2c=1";
        String[] shown = new String[1];
        // The QR image is redrawn after the fields change, so the test polls for up to 30 s until
        // it decodes to the expected text. qrOf gives null until then.
        waitFor("request QR", () -> expected.equals(shown[0] = qrOf(req)), 30);

        // send: scan a payee's request, the fee is quoted, then pay
        btc.onSendBitcoins(null);
        // The send screen opens from the bitcoin screen's started intent. Its scan button then
        // starts the scanner, whose result is fed back below.
        SendBitcoinActivity send = Robolectric.buildActivity(SendBitcoinActivity.class, next(btc, SendBitcoinActivity.class)).setup().get();
        send.onQRScan(null);
        Intent scan = shadowOf(send).getNextStartedActivity();
        String payee = "bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq";
        // The scanner's result carries a full bitcoin URI with amount and message. The message is
        // URL-encoded ("rent%20May").
        shadowOf(send).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "bitcoin:" + payee + "?amount=0.0003&message=rent%20May&g2c=1"));
        // The address and the decoded message are copied into their fields.
        assertEquals(payee, text(send, R.id.btcAddress));
        assertEquals("rent May", text(send, R.id.myDescription));
        // The betterOmegas toast appears whenever a bitcoin payee is scanned.
        assertEquals(send.getString(R.string.betterOmegas), ShadowToast.getTextOfLatestToast());
        // The fee quote arrives asynchronously. Its label must end in 1000 satoshi, written as
        // 0.00001000.
        waitFor("fee quote", () -> text(send, R.id.feeLabel).endsWith("~ 0.00001000 \u20bf"), 20);
        send.onPayNow(null);
        // The screen finishing and nothing pending together mean the server accepted the send.
        waitFor("bitcoins sent", () -> send.isFinishing() && App.wallet.pending_type == 0, 20);
        // 30000 sat (0.0003 BTC, not 29999) and the 1000-sat fee leave the balance
        assertEquals(1000000000L - 30000L * 10000 - 1000L * 10000, App.wallet.getTotal());
        // The last bitcoin transaction holds the amount in satoshi, 30000, unlike wallet totals,
        // which are in 1e-12 units.
        Transaction sent = App.wallet.btcTransactions.get(App.wallet.btcTransactions.size() - 1);
        assertEquals(30000L, sent.amount);
        assertEquals(send.getString(R.string.bitcoinsSent), sent.usage);
    }

    /**
     * A four-star rating for a contact and a transaction id is sent. Afterwards the contact's
     * record holds the counts returned.
     */
    @Test
    public void ratingAContactIsStoredWithTheServerCounts() {
        String bob = contact("Bob");
        Intent rate = new Intent(RuntimeEnvironment.getApplication(), RateActivity.class)
                .putExtra("userid", bob).putExtra("transactionid", hex32());
        RateActivity r = Robolectric.buildActivity(RateActivity.class, rate).setup().get();
        // The question is built from the contact's stored display name.
        assertEquals("How was the transaction with Bob?", text(r, R.id.question));
        r.findViewById(R.id.star4).performClick();
        r.onSubmit(null);
        // The rating goes to the server in the background, and the screen finishes once it is
        // sent.
        waitFor("rating sent", r::isFinishing, 20);
        // Contact fields 25 and 26 read 1 and 4 after this one four-star rating.
        assertEquals(1, XMPPTransfer.getIntFromContactDBbyUserid(bob, 25));
        assertEquals(4, XMPPTransfer.getIntFromContactDBbyUserid(bob, 26));
    }

    // ---------------------------------------------------------------- helpers ----

    private static String qrOf(Activity a) {
        // Returns null instead of throwing when no bitmap is set yet or no QR code is found, so
        // waitFor loops can keep polling until the image is ready.
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) a.findViewById(R.id.qrImage)).getDrawable();
        if (!(d instanceof android.graphics.drawable.BitmapDrawable)) return null;
        try {
            return decodeQr(((android.graphics.drawable.BitmapDrawable) d).getBitmap());
        } catch (Exception e) {
            return null;
        }
    }

    static Intent next(Activity from, Class<?> to) {
        // Each call takes the oldest start recorded on that activity and removes it, so calls must
        // follow the order in which the screens were started.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + to.getSimpleName(), i);
        assertEquals(to.getName(), i.getComponent().getClassName());
        return i;
    }

    /** A registered contact (an XMPP user of its own), as the contact sync stores it. */
    private static String contact(String name) {
        // A new random user id for each call, so two contacts with the same name are still
        // different records.
        String userid = hex32();
        // The fixed phone number matches the number the tests pass in the contact picker's result.
        XMPPTransfer.addXMPPContactToDB(new XMPPTransfer.XMPPContact("+15550101", "+15550101", userid, name,
                "x" + userid, "android", null, false, null, null, null, false, 0));
        return userid;
    }

    static DataAdapter.BotherMeNoteInfo note(long id) {
        // Each lookup opens its own DataAdapter and closes it in finally, even when the fetch
        // throws, so repeated polling in waitFor leaves no handle open.
        DataAdapter db = new DataAdapter();
        db.open(true);
        try {
            return db.fetchBotherMeNote(id);
        } finally {
            db.close();
        }
    }

    static DataAdapter.BotherMeNoteInfo note(String where) {
        DataAdapter db = new DataAdapter();
        db.open(true);
        try {
            // The argument is a raw SQL condition on the notes table, such as a type and msgGroup
            // pair.
            return db.fetchBotherMeNote(where);
        } finally {
            db.close();
        }
    }

    static String decodeQr(android.graphics.Bitmap bmp) throws Exception {
        // Reads the bitmap's ARGB pixels into one int array, row after row, for zxing's luminance
        // source.
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        com.google.zxing.BinaryBitmap bb = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                new com.google.zxing.RGBLuminanceSource(w, h, px)));
        // The reader throws when it finds no QR code. Callers either let that fail the test or
        // catch it, as qrOf does.
        return new com.google.zxing.qrcode.QRCodeReader().decode(bb).getText();
    }

    /** The wallet hub as the chat opens it, its coin picture tapped: the rows show, a wallet is registered. */
    private OmegaActivity openHub() {
        // setup runs the hub through create, start and resume. Tapping the coin picture then shows
        // the wallet rows, which only appear with logging on.
        hubController = Robolectric.buildActivity(OmegaActivity.class).setup();
        OmegaActivity hub = hubController.get();
        hub.findViewById(R.id.ollar).performClick();
        assertEquals(View.VISIBLE, hub.findViewById(R.id.onlineLayout).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.cashLayout).getVisibility());
        waitForWalletCreated();
        return hub;
    }

    /** The "wallet created" message (ToastActivity): the registration was answered (a refusal wipes the keys). */
    private static void waitForWalletCreated() {
        // Every recorded application start is drained on each poll, because getNextStartedActivity
        // removes what it returns. Any other start recorded meanwhile is lost to later next()
        // calls.
        String created = RuntimeEnvironment.getApplication().getString(R.string.walletCreated);
        boolean[] seen = new boolean[1];
        waitFor("wallet registered", () -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                seen[0] |= i.getComponent().getClassName().equals(ToastActivity.class.getName()) && created.equals(i.getStringExtra("MSG"));
            return seen[0] && App.wallet.pubKey != null;
        }, 20);
    }

    /** Bitcoin row → "request bitcoins": the deposit address the coin server gives this wallet. */
    private String depositAddress(OmegaActivity hub) {
        // The hub's bitcoin row starts the bitcoin screen. That start is checked by hand here
        // rather than through next().
        hub.findViewById(R.id.bitcoinLayout).performClick();
        Intent toBitcoin = shadowOf(hub).getNextStartedActivity();
        assertEquals(BitcoinActivity.class.getName(), toBitcoin.getComponent().getClassName());
        BitcoinActivity btc = Robolectric.buildActivity(BitcoinActivity.class, toBitcoin).setup().get();
        btc.onRequestBitcoins(null);
        Intent[] next = new Intent[1];
        // The deposit address comes from the server, so the started request screen is polled for.
        // Its btcAdr extra is the answer.
        waitFor("deposit address", () -> (next[0] = shadowOf(btc).getNextStartedActivity()) != null, 20);
        assertEquals(RequestBitcoinActivity.class.getName(), next[0].getComponent().getClassName());
        // Without this the hub stays paused behind the bitcoin screen and ignores further taps.
        backToHub(toBitcoin);
        return next[0].getStringExtra("btcAdr");
    }

    /** Back from a screen the hub started: the hub resumes (its rows take taps again). */
    private void backToHub(Intent started) {
        // The hub is paused and stopped first, to match the lifecycle of a real return from a
        // child screen.
        hubController.pause().stop();
        // Delivers a cancelled result for the given start, then brings the hub back through
        // restart, start and resume.
        shadowOf(hubController.get()).receiveResult(started, Activity.RESULT_CANCELED, null);
        hubController.restart().start().resume();
        idle();
    }

    /** Bitcoins arrive at the wallet's deposit address (stand-in control), then the hub polls them in. */
    private void deposit(OmegaActivity hub, long satoshi) throws Exception {
        // The deposit address is read first, and the same request returns the hub to the
        // foreground.
        String address = depositAddress(hub);
        post("https://coinage.example/standin/btcdeposit", "address=" + address + "&satoshi=" + satoshi);
        // The baseline is read after the post but before the poll, so only this deposit's credit
        // is expected: before plus satoshi × 10000.
        long before = App.wallet.getTotal();
        // onMagic triggers the hub's poll, which finds the new bitcoins and credits them.
        hub.onMagic(null);
        // The credit and nothing pending are polled together, so a pending transaction started by
        // the poll must also finish.
        waitFor("deposit credited", () -> App.wallet.getTotal() == before + satoshi * 10000 && App.wallet.pending_type == 0, 20);
        idle();
    }

    private static String price() throws Exception {
        // A live request to the public spot-price API. The price arrives as a string under
        // data.amount.
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.coinbase.com/v2/prices/spot?currency=USD").openConnection();
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new org.json.JSONObject(body).getJSONObject("data").getString("amount");
    }

    private static void post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        // The body is form-encoded, "address=...&satoshi=...", and any reply other than 200 fails
        // the test.
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    static View row(Activity a, int listId, int position) {
        ListView list = a.findViewById(listId);
        // getView is given a null convertView, so a new row is inflated each time. Row content can
        // be read without the list being laid out.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(Activity a, int id) {
        // Throws ClassCastException when the id is not a TextView, and NullPointerException when
        // the view is not found.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String hex32() {
        // Builds 32 lowercase hex characters from java.util.Random, used as user and transaction
        // ids.
        StringBuilder sb = new StringBuilder();
        Random r = new Random();
        for (int i = 0; i < 32; i++) sb.append("0123456789abcdef".charAt(r.nextInt(16)));
        return sb.toString();
    }

    static void idle() {
        // Runs everything queued on Robolectric's main looper, so handlers and posted callbacks
        // from background threads take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier cond, int seconds) {
        // The deadline is in wall-clock time, because the app's network threads run for real,
        // outside Robolectric's clock.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            idle();
            // The condition is checked after each idle and before the deadline test, so it is
            // checked at least once even with a zero timeout. After that it is checked about every
            // 100 ms.
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Interruption ends the wait with an unchecked exception, so callers need no
                // throws clause.
                throw new RuntimeException(e);
            }
        }
    }
}
