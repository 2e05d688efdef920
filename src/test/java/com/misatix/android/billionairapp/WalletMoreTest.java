/*
 * Adds wallet tests next to WalletJobsTest and reuses its static helpers: paying a scanned request
 * and taking it back from the chat, sending, scanning and server-checking cash coins, receiving
 * payment and cash notes from an XMPP peer, copying and sharing a bitcoin request, the unpaid
 * subscription screen, and the rules that refuse or resume payments. Its own openHub and deposit
 * repeat the first file's steps inline. They depend on the same hub controller field and on App's
 * static wallet, which some tests swap out and later put back. setUp records the threads already
 * alive, so tearDown waits only for worker threads started during this test.
 */
package com.misatix.android.billionairapp;

import static com.misatix.android.billionairapp.WalletJobsTest.decodeQr;
import static com.misatix.android.billionairapp.WalletJobsTest.hex32;
import static com.misatix.android.billionairapp.WalletJobsTest.idle;
import static com.misatix.android.billionairapp.WalletJobsTest.next;
import static com.misatix.android.billionairapp.WalletJobsTest.note;
import static com.misatix.android.billionairapp.WalletJobsTest.row;
import static com.misatix.android.billionairapp.WalletJobsTest.text;
import static com.misatix.android.billionairapp.WalletJobsTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * More wallet jobs (beside WalletJobsTest): cash coins scanned, verified and sent, the
 * bitcoin request copied and shared, the subscription screen, and the rules the wallet rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletMoreTest {

    /**
     * Set in openHub and used by deposit to move the hub back to the foreground after the bitcoin
     * screen.
     */
    private org.robolectric.android.controller.ActivityController<OmegaActivity> hubController;

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("logMode", 1).commit();
        XMPPTransfer.enableWriteXmppMsgsToLogFile = true;
        // Same precondition as in WalletJobsTest: both coin server keys must be loaded, waiting up
        // to 20 s.
        waitFor("coin server keys", () -> App.coinagePubkey != null && App.coinageSignkey != null, 20);
        App.XMPPGlobals.setMyXmppUserid(hex32());
        // Threads alive at this point are recorded so that tearDown can ignore them, including any
        // left over from earlier tests.
        earlierThreads = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());
    }

    private java.util.Set<Thread> earlierThreads;

    /** The worker threads this test's screens started end within the test (earlier tests' threads aside). */
    @After
    public void tearDown() {
        // Only threads missing from the setUp snapshot are looked at. Any stack frame in a nested
        // or anonymous class ("$") of the wallet or of one of the listed screens keeps the wait
        // going, for up to 90 s.
        waitFor("the wallet screens' worker threads", () -> Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> !earlierThreads.contains(e.getKey())).map(java.util.Map.Entry::getValue).noneMatch(stack ->
                Arrays.stream(stack).anyMatch(f -> f.getClassName().matches(".*\\.(Wallet|CashActivity|GetCashActivity|OmegaActivity|"
                        + "BitcoinActivity|RequestPaymentActivity|PurchaseActivity|ChatViewActivity)\\$.*"))), 90);
    }

    /**
     * A request scanned from a QR link is paid to the contact whose phone number it carries.
     * Revoking the unredeemed payment from the chat later returns the full amount on the next
     * poll.
     */
    @Test
    public void aScannedRequestIsPaidAndWhatThePayeeNeverCashesComesBackToThePayer() throws Exception {
        OmegaActivity hub = openHub();
        deposit(hub, 100000);
        // The phone number here matches the one in the scanned request URL, which is how the
        // receiver is found.
        String carol = contact("Carol", "+15550122");
        hub.findViewById(R.id.onlineLayout).performClick();
        OnlineWalletActivity online = Robolectric.buildActivity(OnlineWalletActivity.class, next(hub, OnlineWalletActivity.class)).setup().get();
        online.onSendPayment(null);
        RequestPaymentActivity pay = Robolectric.buildActivity(RequestPaymentActivity.class, next(online, RequestPaymentActivity.class)).setup().get();

        // scan Carol's request (the scanner's answer as zxing-android-embedded hands it back)
        pay.findViewById(R.id.scanQRButton).performClick();
        Intent scanner = shadowOf(pay).getNextStartedActivity();
        // The request carries type 3, pom=300000000 (0.0003 BTC in 1e-12 units), a due value and
        // the usage text.
        shadowOf(pay).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "https://payhub.example/request/+15550122;typ=3;pom=300000000;due=3600;b=1;d=bill May"));
        // Resolving the phone number to a contact happens asynchronously, so the receiver and
        // description are polled for.
        waitFor("request read", () -> "Carol".equals(text(pay, R.id.receiver)) && "bill May".equals(text(pay, R.id.myDescription)), 20);
        // 300000000 units are written back as 0.00030000 in the amount field.
        assertEquals("0.00030000", text(pay, R.id.omegaAmount));
        pay.findViewById(R.id.generateButton).performClick();
        waitFor("payment started", pay::isFinishing, 20);
        long noteId = App.wallet.pending_noteId;
        assertEquals(carol, note(noteId).getMsgGroup());
        assertTrue(note(noteId).getText().endsWith(";b=1;d=bill May"));
        waitFor("payment finished", () -> App.wallet.pending_type == 0 && note(noteId).getText().endsWith("[done]"), 50);
        // 1000000000 minus 300000000 leaves 700000000, with a tolerance of 10000 units.
        assertEquals(700000000L, App.wallet.getTotal(), 10000);
        // The usage comes from the request's d= field.
        assertEquals("bill May", App.wallet.transactions.get(App.wallet.transactions.size() - 1).usage);

        // Carol never cashes the payment note, so the payer takes it back from the chat: the note's button revokes it, the hub's poll
        // brings the coin back as "money back"
        org.robolectric.android.controller.ActivityController<ChatViewActivity> chatController = Robolectric.buildActivity(ChatViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatViewActivity.class).putExtra("EXTRA_CHAT_WITH", carol)).setup();
        // Built from an intent naming the contact's user id as chat partner, so its list holds the
        // payment note sent above.
        ChatViewActivity chat = chatController.get();
        idle();
        // Only rows that are currently laid out are searched. Each child's item is matched to the
        // note id, and the row's yes button is the revoke control.
        ListView rows = chat.getListView();
        View revoke = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            Object item = rows.getItemAtPosition(rows.getPositionForView(rows.getChildAt(i)));
            if (item instanceof DataAdapter.BotherMeNoteInfo && ((DataAdapter.BotherMeNoteInfo) item).getId() == noteId)
                revoke = rows.getChildAt(i).findViewById(R.id.yesButton);
        }
        assertNotNull("the payment in the chat", revoke);
        // The chat's button handler is called directly with the found button as its view.
        chat.onAttend(revoke);
        waitFor("payment revoked", () -> note(noteId).getText().endsWith("[canceled]"), 20);
        // The chat is destroyed before the hub polls, so its worker threads can end before
        // tearDown.
        chatController.pause().stop().destroy();
        hub.onMagic(null);
        // The poll brings the coin back: the total returns to exactly 1000000000 and nothing is
        // pending.
        waitFor("money back", () -> App.wallet.getTotal() == 1000000000L && App.wallet.pending_type == 0, 20);
        assertEquals(hub.getString(R.string.moneyBack), App.wallet.transactions.get(App.wallet.transactions.size() - 1).usage);
    }

    /**
     * Two cash coins are withdrawn. One leaves in a payment note. The other is shown as a QR code,
     * and a second wallet scans it as receiver, including tampered, expired, non-coin and
     * duplicate scans, a verify that swaps it for a fresh coin, and a refused verify of the reused
     * code.
     */
    @Test
    public void cashCoinIsSentInANoteAndAShownCoinIsScannedCheckedAndVerified() throws Exception {
        OmegaActivity hub = openHub();
        deposit(hub, 100000);
        hub.findViewById(R.id.cashLayout).performClick();
        Intent toCash = next(hub, CashActivity.class);
        CashActivity cash = Robolectric.buildActivity(CashActivity.class, toCash).setup().get();

        // the ₿ and dollar fields follow each other at the coinbase rate
        cash.onGetCoins(null);
        GetCashActivity get = Robolectric.buildActivity(GetCashActivity.class, next(cash, GetCashActivity.class)).setup().get();
        ((TextView) get.findViewById(R.id.omegaAmount)).setText("0.0002");
        // The dollar field follows the bitcoin field at App.btcRate to two decimals: at a rate of
        // 60000, 0.0002 gives "12.00".
        assertEquals(String.format("%.2f", 0.0002 * App.btcRate), text(get, R.id.dollarAmount));
        ((TextView) get.findViewById(R.id.dollarAmount)).setText("10");
        // The reverse direction gives eight decimals: 10 dollars at a rate of 60000 gives
        // "0.00016667".
        assertEquals(String.format("%.8f", 10 / App.btcRate), text(get, R.id.omegaAmount));
        ((TextView) get.findViewById(R.id.coinCount)).setText("2");
        ((TextView) get.findViewById(R.id.omegaAmount)).setText("0.0001");
        get.onConfirm(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("cash withdrawn", () -> get.isFinishing() && App.wallet.cashCoins.size() == 2, 20);
        // Refreshes the cash screen's list after the withdrawal, so rows 0 and 1 exist for the
        // taps below.
        cash.updateWallet();
        idle();
        ListView list = cash.findViewById(R.id.list);

        // send the second coin to Bob: it leaves the wallet in a payment note
        String bob = contact("Bob", "+15550111");
        // A copy is taken before sending, because sending removes the coin from cashCoins.
        byte[] sent = App.wallet.cashCoins.get(1).clone();
        cash.onItemClick(list, row(cash, R.id.list, 1), 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);    // "send payment"
        Intent toPicker = next(cash, ContactPickerActivity.class);
        // The picker result names the receiver, and the coin goes out at once, with no further
        // confirmation.
        shadowOf(cash).receiveResult(toPicker, Activity.RESULT_OK, new Intent().putExtra("contact_data", new String[] {bob, "Bob", "+15550111", ""}));
        assertEquals(cash.getString(R.string.cashCoinSent), ShadowToast.getTextOfLatestToast());
        assertEquals(1, App.wallet.cashCoins.size());
        // Cash coins are sent as notes of type 65536, found here by receiver.
        DataAdapter.BotherMeNoteInfo note = note("type = 65536 and msgGroup = '" + bob + "'");
        assertTrue(note.getText().endsWith(";d=a Cash Coin"));
        // The note text before the first ';' is base64. Decoded, its first 16 bytes are all zero,
        // and the coin follows from byte 16.
        byte[] inNote = Base64.decode(note.getText().substring(0, note.getText().indexOf(';')), Base64.DEFAULT);
        assertArrayEquals(new byte[16], Arrays.copyOf(inNote, 16));
        // Only the first 48 bytes are compared, because sending also writes a show time into the
        // coin's later bytes.
        assertArrayEquals(Arrays.copyOf(sent, 48), Arrays.copyOfRange(inNote, 16, 64));
        assertTrue("sending counts as showing", Wallet.getCoinShowTime(Arrays.copyOfRange(inNote, 16, 160)) > 0);

        // show the other coin: its QR code is what the receiver scans
        cash.onItemClick(list, row(cash, R.id.list, 0), 0, 0);
        // Item 0 of the coin menu shows the coin. After the warning is accepted, the coin screen
        // starts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);    // "show"
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        org.robolectric.android.controller.ActivityController<CoinActivity> coinController =
                Robolectric.buildActivity(CoinActivity.class, next(cash, CoinActivity.class)).setup();
        CoinActivity coin = coinController.get();
        // The coin screen's QR image is decoded straight away. It must be a coins URL with the
        // coin, URL-safe base64, after the last '/'.
        String qr = decodeQr(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) coin.findViewById(R.id.qrImage)).getDrawable()).getBitmap());
        assertTrue(qr, qr.startsWith("https://coins.example/coin/"));
        byte[] shown = Base64.decode(qr.substring(qr.lastIndexOf('/') + 1), Base64.URL_SAFE);
        // The value read from the decoded bytes is used later to check that the swapped coin keeps
        // it.
        long value = Wallet.getCoinValue(shown);
        coinController.pause().stop().destroy();   // back: its countdown stops

        // the receiver's phone (Bob, a wallet without cash coins) scans it
        String me = App.XMPPGlobals.getMyXmppUserid();
        // The own wallet and user id are saved and restored in finally, so later steps and tests
        // see them again even if an assertion fails in between.
        Wallet mine = App.wallet;
        try {
            // From here the process acts as the receiver: its user id, and a new Wallet with no
            // cash coins.
            App.XMPPGlobals.setMyXmppUserid(bob);
            App.wallet = new Wallet();
            App.wallet.cashCoins.clear();
            byte[] tampered = shown.clone();
            // Changing byte 3 breaks the coin's signature, so the scan is reported as fake and
            // nothing is stored.
            tampered[3] ^= 1;     // more value than signed
            assertEquals(cash.getString(R.string.cashFake), scan(toCash, tampered));
            byte[] expired = shown.clone();
            // A show time 61 s before the real one puts the coin past its 60-s window.
            long[] showTime = { Wallet.getCoinShowTime(shown) - 61 };
            byte[] t = ByteBuffer.allocate(8).putLong(showTime[0]).array();
            // Bytes 112–119 get the earlier time, each byte XORed with the coin's bytes 16–23,
            // which is how the coin holds it.
            for (int i = 0; i < 8; i++) expired[112 + i] = (byte) (t[i] ^ shown[16 + i]);
            assertEquals(cash.getString(R.string.cashExpired), scan(toCash, expired));
            // A link that is not a coin URL is also reported with the cashFake toast.
            scanning(toCash, "https://example.com/menu?table=5");   // an ordinary QR code, no coin
            assertEquals(cash.getString(R.string.cashFake), ShadowToast.getTextOfLatestToast());
            // None of the three rejected scans stored a coin.
            assertEquals(0, App.wallet.cashCoins.size());

            // A valid scan stores the coin, and scanning the same code again is refused as a
            // duplicate without adding a copy.
            CashActivity bobs = scanning(toCash, shown);
            assertEquals(bobs.getString(R.string.cashScanned), ShadowToast.getTextOfLatestToast());
            assertEquals(1, App.wallet.cashCoins.size());
            assertEquals(cash.getString(R.string.cashDuplicate), scan(toCash, shown));
            assertEquals(1, App.wallet.cashCoins.size());

            // a coin from someone else is swapped at the server for a fresh one of the same value
            verify(bobs);
            // Verifying a coin received from someone else sends it to the server, which gives back
            // a new coin of the same value in its place.
            waitFor("coin verified", () -> bobs.getString(R.string.cashVerified).equals(ShadowToast.getTextOfLatestToast()), 20);
            assertEquals(1, App.wallet.cashCoins.size());
            byte[] fresh = App.wallet.cashCoins.get(0);
            // The fresh coin differs in its first 48 bytes, keeps the value, and is no longer
            // marked as from another wallet.
            assertFalse(Arrays.equals(Arrays.copyOf(shown, 48), Arrays.copyOf(fresh, 48)));
            assertEquals(value, Wallet.getCoinValue(fresh));
            assertFalse(Wallet.getCoinFromOther(fresh));
            assertEquals(0, App.wallet.pending_type);

            // the same QR code once more: the server knows the coin as spent ("Cheater6"), it is deleted
            CashActivity again = scanning(toCash, shown);
            // The old QR code still scans as a new coin, because the wallet now holds only the
            // swapped one, so there are two coins.
            assertEquals(2, App.wallet.cashCoins.size());
            verify(again);
            // The server refuses to verify the reused coin. The dialog titled cannotVerify says
            // so, and its OK removes that coin.
            waitFor("refusal", () -> again.getString(R.string.cannotVerify).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 20);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(1, App.wallet.cashCoins.size());
            // The coin left is the fresh one from the successful verify.
            assertArrayEquals(fresh, App.wallet.cashCoins.get(0));
        } finally {
            App.wallet = mine;
            App.XMPPGlobals.setMyXmppUserid(me);
        }
    }

    /** The payee's cash screen scans a coin (the scanner's answer as zxing-android-embedded hands it back). */
    private static CashActivity scanning(Intent toCash, byte[] coin) {
        // The coin is written as the scanner would return it: URL-safe base64 with no padding and
        // no line breaks, after the coins URL prefix.
        return scanning(toCash, "https://coins.example/coin/" + Base64.encodeToString(coin, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
    }

    private static CashActivity scanning(Intent toCash, String qr) {
        // Each scan builds a new cash screen from the same intent, so earlier scans' screens do
        // not affect the result.
        CashActivity c = Robolectric.buildActivity(CashActivity.class, toCash).setup().get();
        c.findViewById(R.id.scanQRButton).performClick();
        // The scan button's started intent gets a successful result carrying the QR text in
        // SCAN_RESULT.
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        idle();
        return c;
    }

    private static String scan(Intent toCash, byte[] coin) {
        scanning(toCash, coin);
        // The outcome is read from the latest toast, so the scan must show one for this to mean
        // anything.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Tap on the (only or last) scanned coin: it is someone else's, so verifying is offered. */
    private static void verify(CashActivity c) {
        // Refreshes the list first, so the row for the just-scanned coin exists before it is
        // tapped.
        c.updateWallet();
        idle();
        // The scanned coin is taken to be the last in cashCoins, and the same index is used for
        // the list row.
        int last = App.wallet.cashCoins.size() - 1;
        c.onItemClick(c.findViewById(R.id.list), row(c, R.id.list, last), last, last);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping a coin from another wallet asks to verify it under the coinUnverified title, and
        // the positive button starts the check.
        assertEquals(c.getString(R.string.coinUnverified), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aPaymentReceivedInTheChatIsCashedAndBothSidesAreAskedToRate() throws Exception {
        // Normal case: the receiving wallet already has a key.
        receivesAPaymentFromAnn(false);
    }

    /** A payee that never opened the wallet registers one on the payment and cashes it. */
    @Test
    public void aPayeeWithoutAWalletKeyRegistersOneAndCashesThePayment() throws Exception {
        // The receiving wallet's key is removed before the payment note arrives.
        receivesAPaymentFromAnn(true);
    }

    private void receivesAPaymentFromAnn(boolean withoutKey) throws Exception {
        // An app account and an XMPP peer are set up for the test, and the account is torn down in
        // finally.
        XmppPeer.setUpAppAccount();
        try (XmppPeer ann = new XmppPeer("Ann")) {
            String me = App.XMPPGlobals.getMyXmppUserid();
            // Syncing the peer's number makes it a contact, so its messages and notes are
            // accepted.
            XMPPTransfer.SyncContact(true, true, true, ann.number);
            // Ann's payment of 0.0004, made here with this wallet (as Ann's phone would), is final
            OmegaActivity hub = openHub();
            deposit(hub, 100000);
            // A real payment to the peer is made from this wallet first. Its finished note text is
            // what the peer's phone would send back.
            RequestPaymentActivity pay = Robolectric.buildActivity(RequestPaymentActivity.class, new Intent(hub, RequestPaymentActivity.class)
                    .putExtra("chatWith", ann.userid).putExtra("isRequest", false)).setup().get();
            ((TextView) pay.findViewById(R.id.omegaAmount)).setText("0.0004");
            pay.findViewById(R.id.generateButton).performClick();
            waitFor("payment started", pay::isFinishing, 20);
            long paid = App.wallet.pending_noteId;
            waitFor("payment final", () -> App.wallet.pending_type == 0 && note(paid).getText().endsWith("[done]"), 50);
            // The amount actually paid, taken as the drop in the balance: 0.0004 BTC comes to
            // 400000000 units.
            long amount = 1000000000L - App.wallet.getTotal();
            // Keeps the note text up to and including the '=' before the first "=;". This depends
            // on the base64 part ending in '=' padding and drops the old ";b=1;d=" and "[done]"
            // parts.
            String payload = note(paid).getText().substring(0, note(paid).getText().indexOf("=;") + 1);

            // this phone, the payee without coins, receives the payment note from Ann: the coin is cashed
            App.wallet = new Wallet();
            // A new wallet with no coins plays the payee, so the later total equals exactly what
            // the note brings in.
            App.wallet.coins.clear();
            // terminate() removes the wallet key, so receiving the note must register a new one
            // first.
            if (withoutKey)
                App.wallet.terminate();
            // The payload goes out with an empty usage after ";d=". The returned ident finds the
            // stored note below.
            String ident = sendPayment(ann, me, payload + ";d=");
            // Cashing the note raises the new wallet's total to exactly the amount paid, with
            // nothing pending.
            waitFor("payment cashed", () -> App.wallet.getTotal() == amount && App.wallet.pending_type == 0, 20);
            assertTrue(note("ident = '" + ident + "'").getText().endsWith("[done]"));
            assertEquals(hub.getString(R.string.paymentNoteReceived), App.wallet.transactions.get(App.wallet.transactions.size() - 1).usage);
            // the payee rates Ann, and Ann is asked to rate the payee
            String rateme = ann.await("plain").getString("body");
            // The rating request sent to the peer is a plain message starting with "rateme" and
            // carrying this user's id in a userid tag.
            assertTrue(rateme, rateme.startsWith("rateme") && rateme.contains("<userid>" + me + "</userid>"));
            // This phone's own rating screen was started before the request went out. Its
            // transactionid equals the 32 characters that follow "rateme".
            Intent rate = SettingsSupport.started(RateActivity.class);    // opened before the rating request went out
            assertEquals(ann.userid, rate.getStringExtra("userid"));
            assertEquals(rateme.substring(6, 38), rate.getStringExtra("transactionid"));
        } finally {
            XmppPeer.tearDownAppAccount();
        }
    }

    /**
     * A cash coin withdrawn and sent to the peer from the cash screen is then delivered back as a
     * note from the peer, and lands in a fresh wallet's cash coins.
     */
    @Test
    public void aCashCoinSentInTheChatReachesTheReceiversCashWallet() throws Exception {
        XmppPeer.setUpAppAccount();
        try (XmppPeer ann = new XmppPeer("Ann")) {
            String me = App.XMPPGlobals.getMyXmppUserid();
            XMPPTransfer.SyncContact(true, true, true, ann.number);
            // Ann's cash coin, sent from the cash screen (here this wallet's, as Ann's phone would)
            OmegaActivity hub = openHub();
            deposit(hub, 100000);
            // Steps as in the other cash tests: one coin of 0.0001 BTC is withdrawn and confirmed.
            hub.findViewById(R.id.cashLayout).performClick();
            CashActivity cash = Robolectric.buildActivity(CashActivity.class, next(hub, CashActivity.class)).setup().get();
            cash.onGetCoins(null);
            GetCashActivity get = Robolectric.buildActivity(GetCashActivity.class, next(cash, GetCashActivity.class)).setup().get();
            ((TextView) get.findViewById(R.id.coinCount)).setText("1");
            ((TextView) get.findViewById(R.id.omegaAmount)).setText("0.0001");
            get.onConfirm(null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("cash withdrawn", () -> get.isFinishing() && App.wallet.cashCoins.size() == 1, 20);
            // Copied before sending, because sending removes it from cashCoins.
            byte[] coin = App.wallet.cashCoins.get(0).clone();
            // Redraws the list, so row 0 exists for the tap.
            cash.update();
            idle();
            cash.onItemClick(cash.findViewById(R.id.list), row(cash, R.id.list, 0), 0, 0);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);    // "send payment"
            shadowOf(cash).receiveResult(next(cash, ContactPickerActivity.class), Activity.RESULT_OK,
                    new Intent().putExtra("contact_data", new String[] {ann.userid, "Ann", ann.number, ""}));
            // Only the note's text is kept. sendPayment wraps it in a new note from the peer.
            String text = note("type = 65536 and msgGroup = '" + ann.userid + "'").getText();

            // this phone, the receiver without cash coins, gets the note from Ann: the coin is in its cash wallet
            App.wallet = new Wallet();
            // The receiving wallet starts with no cash coins, so the single coin counted later is
            // the received one.
            App.wallet.cashCoins.clear();
            sendPayment(ann, me, text);
            // The peer waiting for "ack" proves the note was handled before the cash screen is
            // read.
            ann.await("ack");   // the note was handled
            // Receiving the note starts the cash screen. Built from that recorded start, it shows
            // the cashScanned toast.
            CashActivity theirs = Robolectric.buildActivity(CashActivity.class, SettingsSupport.started(CashActivity.class)).setup().get();
            assertEquals(theirs.getString(R.string.cashScanned), ShadowToast.getTextOfLatestToast());
            assertEquals(1, App.wallet.cashCoins.size());
            // The coin's first 48 bytes arrive unchanged. Later bytes may change, as sending
            // writes a show time into them.
            assertArrayEquals(Arrays.copyOf(coin, 48), Arrays.copyOf(App.wallet.cashCoins.get(0), 48));
        } finally {
            XmppPeer.tearDownAppAccount();
        }
    }

    /** The peer's phone sends this user a payment note with the text (as Wallet and CashActivity write it); its ident. */
    private static String sendPayment(XmppPeer from, String to, String text) throws Exception {
        // The note has type 65536, is valid from now for 7 × 86400000 ms (seven days), and gets a
        // random ident so it is new to the receiver.
        long now = System.currentTimeMillis();
        DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(65536, now, now + 7 * 86400000L, -1, "id" + hex32());
        note.setText(text);
        // The serialized note goes in field "x" of a "note" message, with the recipient's user id
        // as its group.
        from.send(to, from.message("note").put("x", note.WriteToX()).put("grp", to));
        // The ident is returned so the test can find the stored note by it after delivery.
        return note.getIdent();
    }

    /**
     * The bitcoin request screen copies the deposit address to the clipboard and shares it as text
     * together with the QR picture as a content URI.
     */
    @Test
    public void bitcoinRequestIsCopiedAndShared() throws Exception {
        OmegaActivity hub = openHub();
        hub.findViewById(R.id.bitcoinLayout).performClick();
        BitcoinActivity btc = Robolectric.buildActivity(BitcoinActivity.class, next(hub, BitcoinActivity.class)).setup().get();
        btc.onRequestBitcoins(null);
        Intent[] toRequest = new Intent[1];
        waitFor("deposit address", () -> (toRequest[0] = shadowOf(btc).getNextStartedActivity()) != null, 20);
        String address = toRequest[0].getStringExtra("btcAdr");
        RequestBitcoinActivity req = Robolectric.buildActivity(RequestBitcoinActivity.class, toRequest[0]).setup().get();
        ((TextView) req.findViewById(R.id.bitcoinAmount)).setText("0.0003");
        // The QR image is drawn asynchronously after the amount changes.
        waitFor("request QR", () -> ((android.widget.ImageView) req.findViewById(R.id.qrImage)).getDrawable() != null, 20);

        // The clipboard's first item must be just the address, without the amount.
        req.onCopy(null);
        ClipboardManager clip = (ClipboardManager) req.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(address, clip.getPrimaryClip().getItemAt(0).getText().toString());

        // Registers a handler for ACTION_SEND of image/png, so sharing finds a target under
        // Robolectric.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png");
        android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "com.example.mail";
        app.activityInfo.name = "com.example.mail.Send";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, app);
        req.onShare(null);
        Intent shared = shadowOf(req).getNextStartedActivity();
        assertNotNull("the QR picture and the address are shared", shared);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The share intent carries the address as text and qr.png as a content-scheme stream, and
        // the file is written before sharing.
        assertEquals(address, shared.getStringExtra(Intent.EXTRA_TEXT));
        android.net.Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue(new java.io.File(req.getFilesDir(), "qr.png").length() > 0);
    }

    @Test
    public void unpaidSubscriptionScreenShowsPriceLicencePrivacyAndStaysUnpaid() throws Exception {
        // Runs in a fresh app process, which is left in finally, so the launcher decides afresh
        // whether a subscription exists.
        SettingsSupport.freshProcess();
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("tourStarted", true).commit();
            // The subscription's details are added before the launcher starts, so the price screen
            // has a price string to show.
            BillingClient.skuDetails.add(new SkuDetails(FunctionChoiceActivity.SUBSCRIPTION_SKU, BillingClient.SkuType.SUBS, "Gold", "Gold service", "2,49 €", "P1M"));
            // the launcher finds no purchase in the history: the subscription screen opens
            Robolectric.buildActivity(FunctionChoiceActivity.class).setup();
            Intent[] toPurchase = new Intent[1];
            // Drains every recorded application start and keeps the PurchaseActivity one. Starts
            // with no component are skipped.
            waitFor("subscription screen", () -> {
                for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(PurchaseActivity.class.getName()))
                        toPurchase[0] = i;
                return toPurchase[0] != null;
            }, 20);
            PurchaseActivity buy = Robolectric.buildActivity(PurchaseActivity.class, toPurchase[0]).setup().get();
            waitFor("price", () -> text(buy, R.id.price).length() > 0, 20);
            // The price line is the store's price, the monthly text, a newline, then the
            // after-trial text.
            assertEquals("2,49 € " + buy.getString(R.string.rep_monthly) + "\n" + buy.getString(R.string.afterTrial), text(buy, R.id.price));
            assertEquals(buy.getString(R.string.subscribeAccept), text(buy, R.id.subscribe));

            WebView web = buy.findViewById(R.id.webview);
            // The licence and privacy texts load into the same web view, checked through the data
            // last loaded into it.
            buy.onLicense(null);
            assertEquals(View.VISIBLE, web.getVisibility());
            String licence = shadowOf(web).getLastLoadData().data;
            assertTrue(licence, licence.contains("license terms"));
            buy.onPrivacy(null);
            String privacy = shadowOf(web).getLastLoadData().data;
            assertTrue(privacy, privacy.contains("handles your data"));
            // Accepting hides both the web view and the accept button.
            buy.onAccept(null);
            assertEquals(View.GONE, web.getVisibility());
            assertEquals(View.GONE, buy.findViewById(R.id.accept).getVisibility());

            // subscribing goes to the billing stand-in, which does not take payments: still unpaid
            buy.onSubscribe(null);
            // Subscribing goes to the billing client, which takes no payment here. After the
            // looper drains, the subscription still counts as run out and the screen stays.
            idle();
            assertTrue(FunctionChoiceActivity.subscriptionHasRunOut());
            assertFalse(buy.isFinishing());
            // restore: the store's history holds nothing
            buy.onRestore(null);
            // Restoring finds an empty purchase history: a toast says so and the restore button is
            // hidden afterwards.
            waitFor("restore answered", () -> buy.getString(R.string.noRestoreSubscribe).equals(ShadowToast.getTextOfLatestToast()), 20);
            waitFor("restore done", () -> buy.findViewById(R.id.restore).getVisibility() == View.GONE, 20);
            // No subscription time is stored, so the preference still reads its default of 0.
            assertEquals(0, PreferenceManager.getDefaultSharedPreferences(buy).getLong("lastSubscriptionTime", 0));
            assertFalse(buy.isFinishing());
        } finally {
            SettingsSupport.leaveProcess();
        }
    }

    // ---------------------------------------------------------------- rules ----

    @Test
    public void paymentsAboveTheBalanceAreRefusedAndAnInterruptedOneResumesAfterARestart() throws Exception {
        // Checks that withdrawals and bitcoin sends above the balance are refused, that a
        // withdrawal that cannot be confirmed stays pending and blocks a second one, and that a
        // new Wallet resumes it on the next poll.
        OmegaActivity hub = openHub();
        deposit(hub, 100000);
        hub.findViewById(R.id.cashLayout).performClick();
        CashActivity cash = Robolectric.buildActivity(CashActivity.class, next(hub, CashActivity.class)).setup().get();
        cash.onGetCoins(null);
        GetCashActivity get = Robolectric.buildActivity(GetCashActivity.class, next(cash, GetCashActivity.class)).setup().get();

        // more cash than the balance: refused, nothing asked
        ((TextView) get.findViewById(R.id.coinCount)).setText("2");
        ((TextView) get.findViewById(R.id.omegaAmount)).setText("0.0006");
        // The latest dialog before confirming. assertSame later proves that no confirmation dialog
        // opened.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Two coins of 0.0006 BTC need 0.0012, more than the balance of 0.001, so the request is
        // refused before any dialog.
        get.onConfirm(null);
        assertEquals(get.getString(R.string.notEnoughCredit), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        // more bitcoins than the balance: refused, the amount is set back to the balance
        SendBitcoinActivity send = Robolectric.buildActivity(SendBitcoinActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SendBitcoinActivity.class)).setup().get();
        ((TextView) send.findViewById(R.id.btcAddress)).setText("bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq");
        ((TextView) send.findViewById(R.id.bitcoinAmount)).setText("0.0011");
        // 0.0011 BTC is above the 0.001 balance. The field is set back to the whole balance,
        // 0.00100000, and the screen stays open.
        send.onPayNow(null);
        assertEquals(send.getString(R.string.notEnoughCredit), ShadowToast.getTextOfLatestToast());
        assertEquals("0.00100000", text(send, R.id.bitcoinAmount));
        assertFalse(send.isFinishing());

        // a withdrawal whose confirmation cannot reach the wallet server stays pending
        SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();
        // HTTPS connections made with the default factory now fail only for this one host name.
        // The old factory is restored in finally, so later connections in the JVM are unaffected.
        HttpsURLConnection.setDefaultSSLSocketFactory(new Unreachable(tls, "wallet-server.example"));
        try {
            ((TextView) get.findViewById(R.id.coinCount)).setText("1");
            ((TextView) get.findViewById(R.id.omegaAmount)).setText("0.0001");
            get.onConfirm(null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The withdrawal cannot be confirmed, so the transactionNotPossible toast appears and
            // the test waits up to 20 s for it.
            waitFor("withdrawal refused for now", () -> get.getString(R.string.transactionNotPossible).equals(ShadowToast.getTextOfLatestToast()), 20);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(tls);
        }
        // The withdrawal stays pending with pending_type 5, no coins have arrived, and the last
        // transaction has state 0.
        assertEquals(5, App.wallet.pending_type);
        assertEquals(0, App.wallet.cashCoins.size());
        assertEquals(0, App.wallet.transactions.get(App.wallet.transactions.size() - 1).state);
        // one pending transaction at a time
        get.onConfirm(null);
        // A second confirm is refused with finishPending while one transaction is still open.
        assertEquals(get.getString(R.string.finishPending), ShadowToast.getTextOfLatestToast());

        // the app restarts: the wallet reads the pending withdrawal back, the hub's poll finishes it
        App.wallet = new Wallet();
        // A new Wallet reads the pending withdrawal back, including its one pending coin in
        // pending_inCash.
        assertEquals(5, App.wallet.pending_type);
        assertEquals(1, App.wallet.pending_inCash.size());
        assertEquals(0, App.wallet.cashCoins.size());
        // The hub's poll finishes the pending withdrawal, now that the server can be reached
        // again.
        hub.onMagic(null);
        waitFor("withdrawal finished", () -> App.wallet.pending_type == 0, 20);
        assertEquals(hub.getString(R.string.finishPending), ShadowToast.getTextOfLatestToast());
        assertEquals(1, App.wallet.cashCoins.size());
        long coinValue = Wallet.getCoinValue(App.wallet.cashCoins.get(0));
        assertEquals(100000000L, coinValue, 1000);
        // The coin arrives, worth about 100000000 units, the online total drops by exactly its
        // value, and the last transaction has state 2 with the cashBought usage.
        assertEquals(1000000000L - coinValue, App.wallet.getTotal());
        Transaction last = App.wallet.transactions.get(App.wallet.transactions.size() - 1);
        assertEquals(2, last.state);
        assertEquals(get.getString(R.string.cashBought), last.usage);
    }

    /**
     * A 150-byte usage text is saved with saveTransactions and read back by a new Wallet
     * unchanged, as is the amount.
     */
    @Test
    public void aLongPaymentTextStaysInTheHistoryAfterARestart() {
        Wallet wallet = new Wallet();
        Transaction t = new Transaction();
        t.transactionId = hex32();
        t.userid = hex32();
        // Fifteen copies of the ten-character "rent May. " make 150 characters, all ASCII, so 150
        // bytes.
        t.usage = String.join("", java.util.Collections.nCopies(15, "rent May. "));   // 150 bytes
        t.amount = -300000000L;
        t.state = 2;
        wallet.transactions.add(t);
        wallet.saveTransactions();

        // Loading happens in the constructor, as in the restart cases above, so the saved
        // transaction is the last one in the list.
        Wallet reloaded = new Wallet();
        assertEquals(wallet.transactions.size(), reloaded.transactions.size());
        Transaction back = reloaded.transactions.get(reloaded.transactions.size() - 1);
        assertEquals(t.usage, back.usage);
        assertEquals(t.amount, back.amount);
    }

    /** The JVM's TLS, except that one host cannot be reached (a network failure on the phone). */
    private static final class Unreachable extends SSLSocketFactory {
        /**
         * The wrapped factory does all the real work. Only the host name decides whether a socket
         * is refused.
         */
        private final SSLSocketFactory f;
        private final String host;

        Unreachable(SSLSocketFactory f, String host) { this.f = f; this.host = host; }

        /**
         * Throws ConnectException for the blocked host name and otherwise returns null. Callers
         * ignore the return value and call the wrapped factory.
         */
        private Socket check(String h) throws IOException {
            if (host.equals(h)) throw new java.net.ConnectException("unreachable: " + h);
            return null;
        }

        /**
         * Each overload taking a host name checks it first. The InetAddress overloads below go
         * straight to the wrapped factory.
         */
        @Override public Socket createSocket(Socket s, String h, int p, boolean a) throws IOException { check(h); return f.createSocket(s, h, p, a); }
        @Override public Socket createSocket(String h, int p) throws IOException { check(h); return f.createSocket(h, p); }
        @Override public Socket createSocket(String h, int p, InetAddress l, int lp) throws IOException { check(h); return f.createSocket(h, p, l, lp); }
        @Override public Socket createSocket(InetAddress h, int p) throws IOException { return f.createSocket(h, p); }
        @Override public Socket createSocket(InetAddress h, int p, InetAddress l, int lp) throws IOException { return f.createSocket(h, p, l, lp); }
        @Override public String[] getDefaultCipherSuites() { return f.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return f.getSupportedCipherSuites(); }
    }

    // ---------------------------------------------------------------- helpers ----

    private OmegaActivity openHub() {
        // Same steps as WalletJobsTest.openHub, without the row visibility checks: tap the coin
        // picture, then drain started activities until the walletCreated toast and a key are both
        // present.
        hubController = Robolectric.buildActivity(OmegaActivity.class).setup();
        OmegaActivity hub = hubController.get();
        hub.findViewById(R.id.ollar).performClick();
        String created = RuntimeEnvironment.getApplication().getString(R.string.walletCreated);
        boolean[] seen = new boolean[1];
        waitFor("wallet registered", () -> {
            // getNextStartedActivity removes each start it returns, so every start recorded during
            // the wait is used up here.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                seen[0] |= i.getComponent().getClassName().equals(ToastActivity.class.getName()) && created.equals(i.getStringExtra("MSG"));
            return seen[0] && App.wallet.pubKey != null;
        }, 20);
        return hub;
    }

    /** Bitcoins arrive at the wallet's deposit address (stand-in control), then the hub polls them in. */
    private void deposit(OmegaActivity hub, long satoshi) throws Exception {
        // Reads the deposit address as in WalletJobsTest.depositAddress, returns the hub to the
        // foreground, then posts the deposit and polls it in.
        hub.findViewById(R.id.bitcoinLayout).performClick();
        Intent toBitcoin = next(hub, BitcoinActivity.class);
        BitcoinActivity btc = Robolectric.buildActivity(BitcoinActivity.class, toBitcoin).setup().get();
        btc.onRequestBitcoins(null);
        Intent[] req = new Intent[1];
        waitFor("deposit address", () -> (req[0] = shadowOf(btc).getNextStartedActivity()) != null, 20);
        hubController.pause().stop();
        // A cancelled result for the bitcoin screen's start, delivered between stop and restart,
        // brings the hub back so its rows take taps again.
        shadowOf(hub).receiveResult(toBitcoin, Activity.RESULT_CANCELED, null);
        hubController.restart().start().resume();
        idle();
        HttpURLConnection c = (HttpURLConnection) new URL("https://coinage.example/standin/btcdeposit").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream os = c.getOutputStream()) {
            os.write(("address=" + req[0].getStringExtra("btcAdr") + "&satoshi=" + satoshi).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        // The baseline is read after the post and before the poll, so the wait expects exactly
        // satoshi × 10000 more units.
        long before = App.wallet.getTotal();
        hub.onMagic(null);
        waitFor("deposit credited", () -> App.wallet.getTotal() == before + satoshi * 10000 && App.wallet.pending_type == 0, 20);
        idle();
    }

    /**
     * Like WalletJobsTest.contact, but the caller chooses the phone number, so a scanned request's
     * number can be matched to this contact.
     */
    private static String contact(String name, String phone) {
        String userid = hex32();
        XMPPTransfer.addXMPPContactToDB(new XMPPTransfer.XMPPContact(phone, phone, userid, name,
                "x" + userid, "android", null, false, null, null, null, false, 0));
        return userid;
    }
}
