/*
 * Keeps a key pair and lists of fixed-size coin records in app files, talks to a remote coinage
 * server over HTTPS with requests boxed by libsodium, and tracks one pending transaction in the
 * pending_ fields. transactionStarted stores the pending record, then prepareNextCoins stages the
 * coins the server handed out in nextCoins. tryFinishingTransaction later asks the server
 * according to pending_type; finishNextCoins swaps nextCoins into coins, while cancelNextCoins
 * drops them. Every server reply is a 24-byte nonce plus a box opened with App.coinagePubkey and
 * privKey. Server time is local time plus App.mDiffNosServerTimeVsLocalTime throughout.
 */
package com.misatix.android.billionairapp;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;

import com.goterl.lazysodium.Sodium;
import com.goterl.lazysodium.SodiumAndroid;
import com.sun.jna.Memory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Several methods read App.wallet.pubKey and App.wallet.privKey instead of this object's fields,
 * so they match these fields only when this instance is App.wallet.
 */
public class Wallet {
    /**
     * 32-byte public key, from crypto_box_keypair or the first 32 bytes of the wallet file. It is
     * null after terminate, and prepareNextCoins stages no coins while it is null. Its hex form
     * names the wallet in server URLs.
     */
    public byte[] pubKey;
    /**
     * 32-byte private key, bytes 32-63 of the wallet file; it boxes requests to the coinage server
     * and opens its replies.
     */
    public byte[] privKey;
    /**
     * Current coins, each COINSIZE bytes; getTotal sums them, and they are sent with most
     * requests.
     */
    public List<byte[]> coins;
    /**
     * Coins the server issued for the pending transaction; they replace coins only in
     * finishNextCoins and are emptied by cancelNextCoins.
     */
    public List<byte[]> nextCoins;
    /**
     * Cash coins of CASHCOINSIZE bytes, added when a type 4, 5 or 7 transaction finishes; their
     * extra 32 bytes hold the show time and the owner mark.
     */
    public List<byte[]> cashCoins;
    /**
     * 112 bytes. Bytes 0-7 XOR bytes 32-39 give the value, and bytes 8-15 XOR bytes 40-47 give the
     * time; see getCoinValue and getCoinTime.
     */
    public static int COINSIZE = 16*7;
    /**
     * 144 bytes: a coin's 112 bytes, then bytes 112-127 for the show time and bytes 128-143 for
     * the owner mark, both written by setCoinShowTime.
     */
    public static int CASHCOINSIZE = 16*9;
    /**
     * Coin transaction history, saved to the transactions file; the pending logic only looks at
     * its last entry.
     */
    public List<Transaction> transactions;
    /**
     * Bitcoin-side history, kept apart in the btctransactions file with a different record layout.
     */
    public List<Transaction> btcTransactions;

    /**
     * Decodes a value stored split across two big-endian longs: bytes 0-7 XOR bytes 32-39. If
     * bytes 0-7 read as 5 and bytes 32-39 as 1, the value is 5 ^ 1 = 4. Only the first 40 bytes
     * are read, so this works for coins and cash coins alike.
     */
    static long getCoinValue(byte[] coin) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(coin, 0, 8);
        ((Buffer) buffer).rewind();
        long Z = buffer.getLong();
        ((Buffer) buffer).clear();
        buffer.put(coin, 32, 8);
        ((Buffer) buffer).rewind();
        Z ^= buffer.getLong();
        return Z;
    }

    /**
     * Same scheme as getCoinValue, applied to bytes 8-15 and 40-47.
     */
    static long getCoinTime(byte[] coin) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(coin, 8, 8);
        ((Buffer) buffer).rewind();
        long Z = buffer.getLong();
        ((Buffer) buffer).clear();
        buffer.put(coin, 40, 8);
        ((Buffer) buffer).rewind();
        Z ^= buffer.getLong();
        return Z;
    }

    /**
     * Only valid for cash coins, since it reads bytes 128-143. Returns true when the coin carries
     * an owner mark that belongs to another user.
     */
    static boolean getCoinFromOther(byte[] coin) {
        Sodium sodium = new SodiumAndroid();
        byte[] userKey = new byte[16];
        com.sun.jna.Memory pbin_len = new com.sun.jna.Memory(8);
        com.sun.jna.Memory b64_end = new com.sun.jna.Memory(8);
        // Turns the first 32 hex characters of this user's XMPP id into 16 bytes, the same key
        // that setCoinShowTime XORs into the mark.
        sodium.sodium_hex2bin(userKey, userKey.length, App.XMPPGlobals.getMyXmppUserid().getBytes(StandardCharsets.UTF_8), 32, null, pbin_len, b64_end);
        byte[] Y = new byte[16];
        int numero0 = 0;
        for (int i=0; i<16; i++) {
            // Y undoes the mark: setCoinShowTime stored userKey ^ bytes 0-15, so XOR with bytes
            // 0-15 gives back the key that marked the coin.
            Y[i] = (byte)(coin[i+16*8] ^ coin[i]);
            if (Y[i] == 0) numero0++;
        }
        if (numero0 == 16) return false; // no owner mark at all
        return !Arrays.equals(userKey, Y); // true, if the owner mark is not the one of this user
    }

    /**
     * Cash coins only: returns the seconds value that setCoinShowTime stored. It wrote t ^ bytes
     * 16-23 into bytes 112-119, so XOR with bytes 16-23 again yields t. With t = 1000 and bytes
     * 16-23 reading 7, the stored long is 1007, and 1007 ^ 7 = 1000.
     */
    static long getCoinShowTime(byte[] coin) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(coin, 16, 8);
        ((Buffer) buffer).rewind();
        long Z = buffer.getLong();
        ((Buffer) buffer).clear();
        buffer.put(coin, 16*7, 8);
        ((Buffer) buffer).rewind();
        Z ^= buffer.getLong();
        return Z;
    }

    /**
     * Stamps cash coin number numOfCoin in place with the current server time and this user's
     * owner mark; an index past the end of the list is ignored. The change stays in memory until
     * save writes the cashCoins file.
     */
    void setCoinShowTime(int numOfCoin) {
    if (cashCoins.size() <= numOfCoin) return;
    byte[] coin = cashCoins.get(numOfCoin);
    long server_time=System.currentTimeMillis()/1000 + App.mDiffNosServerTimeVsLocalTime;
    // 16 bytes: the big-endian seconds, then a zero long where milliseconds would go. Both are
    // masked with bytes 16-31 of the coin.
    ByteBuffer buffer = ByteBuffer.allocate(16);
    buffer.order(ByteOrder.BIG_ENDIAN);
    buffer.putLong(server_time); //sec
    buffer.putLong(0); //millisec
    for (int i = 0; i < 16; i++) {
        byte bufferByteI =  buffer.array()[i];
        coin[16*7+i] = (byte)(bufferByteI ^ coin[16+i]);
    }
    Sodium sodium = new SodiumAndroid();
    byte[] userKey = new byte[16];
    com.sun.jna.Memory pbin_len = new com.sun.jna.Memory(8);
    com.sun.jna.Memory b64_end = new com.sun.jna.Memory(8);
    sodium.sodium_hex2bin(userKey, userKey.length, App.XMPPGlobals.getMyXmppUserid().getBytes(StandardCharsets.UTF_8), 32, null, pbin_len, b64_end);
    // Owner mark: the user key XOR bytes 0-15, read back by getCoinFromOther.
    for (int i = 0; i < 16; i++) {
        coin[16*8+i] = (byte)(userKey[i] ^ coin[i]);
    }
    cashCoins.set(numOfCoin, coin);
}

    /**
     * Set while a polling thread from checkPendingTransaction runs, so a second call returns at
     * once.
     */
    private boolean checkRunning;
    /**
     * Seconds left in the polling thread's 30-second wait; it becomes 0 when the wait ends early.
     */
    public long secondsLeft;

    /**
     * Asks transstate.php about a transaction id given as 32 hex characters. Returns true only
     * when the server answered finished or canceled and the coins were switched or dropped. Any
     * other answer, a non-200 status or an exception returns false and leaves the pending state
     * alone.
     */
    public boolean isPendingFinished(String id) {
        try {
            URL url = new URL("https://wallet-server.example/coinage/transstate.php");
            byte[] idbytes = new byte[16];
            Sodium sodium = new SodiumAndroid();
            com.sun.jna.Memory pbin_len = new com.sun.jna.Memory(8);
            com.sun.jna.Memory b64_end = new com.sun.jna.Memory(8);
            // The request body is the 16 raw id bytes, not the hex text or a form field.
            sodium.sodium_hex2bin(idbytes, idbytes.length, id.getBytes(StandardCharsets.UTF_8), 32, null, pbin_len, b64_end);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            BufferedOutputStream wr = new BufferedOutputStream(conn.getOutputStream());
            wr.write(idbytes);
            wr.flush();
            wr.close();
            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                // Only the first byte of the body is read, as an ASCII digit; '2' and '3' both
                // count as finished.
                int resp = conn.getInputStream().read();
                long server_time = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                if (resp == '2' || resp == '3') {
                    // transaction successfully completed
                    finishNextCoins(server_time);
                    // pending_type 0 means no pending transaction, and savePending then writes
                    // just that int.
                    pending_type = 0;
                    savePending();
                    return true;
                }
                if (resp == '1') {
                    // transaction was canceled
                    cancelNextCoins(server_time);
                    pending_type = 0;
                    savePending();
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Starts a background thread that polls the server for up to 30 seconds after the last
     * transaction's start. It then asks transtrust.php for the final state and finishes or cancels
     * the staged coins. paymentNoteId, when 0 or above, names a note to tag [done] or [canceled].
     * Does nothing if a poll is already running, there are no transactions, or the last one
     * already has a finishTime.
     */
    public void checkPendingTransaction(long paymentNoteId) {
        if (checkRunning) return;
        if (this.transactions.size() <= 0) return;
        Transaction trans = this.transactions.get(this.transactions.size() - 1);
        if (trans.finishTime != 0) return;
        checkRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    long server_time=System.currentTimeMillis()/1000 + App.mDiffNosServerTimeVsLocalTime;
                    // With startTime 1000 and server time 1004, 26 seconds are left. The loop ends
                    // once this reaches 0 or below, or when a poll reports the transaction done.
                    secondsLeft = trans.startTime + 30 - server_time;
                    // The thread sleeps only while time remains, so a late start polls once and
                    // moves on.
                    if (secondsLeft > 0) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                        }
                    }

                    // Uses the value computed before the sleep: with 26 left there is no poll,
                    // with 24 left there is one. A negative value always polls once before the
                    // loop exits.
                    if (secondsLeft % 3 == 0 || secondsLeft < 0) { // ask server, if transaction is done, every 3 seconds
                        // A true result has already finished or canceled the coins; setting 0 ends
                        // the loop so the final check below runs now.
                        if (isPendingFinished(trans.transactionId)) secondsLeft = 0;

                    }
                    App.updateCurrentActivity();
                } while (secondsLeft > 0);

                // The final check runs even after a successful poll; finishNextCoins and
                // cancelNextCoins then find a state other than 0 and change nothing.
                Sodium sodium = new SodiumAndroid();
                // 65 bytes: the 64 hex characters of the 32-byte public key plus libsodium's
                // terminating zero, which new String(wallet, 0, 64) drops.
                byte[] wallet = new byte[65];
                sodium.sodium_bin2hex(wallet, wallet.length, App.wallet.pubKey, 32);
                byte[] idbytes = new byte[16];
                com.sun.jna.Memory pbin_len = new com.sun.jna.Memory(8);
                com.sun.jna.Memory b64_end = new com.sun.jna.Memory(8);
                sodium.sodium_hex2bin(idbytes, idbytes.length, trans.transactionId.getBytes(StandardCharsets.UTF_8), 32, null, pbin_len,
                        b64_end);
                // Sends the id with the staged nextCoins, not the current coins.
                byte[] postparams = Wallet.this.dataPlusNextWallet4Coinage(idbytes);
                try {
                    HttpsURLConnection conn = (HttpsURLConnection) new URL("https://wallet-server.example/coinage/transtrust.php?wallet=" +
                                             new String(wallet, 0, 64)).openConnection();
                    conn.setAllowUserInteraction(false);
                    conn.setInstanceFollowRedirects(true);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    BufferedOutputStream wr = new BufferedOutputStream(conn.getOutputStream());
                    wr.write(postparams);
                    wr.flush();
                    wr.close();
                    int response = conn.getResponseCode();
                    if (response == HttpURLConnection.HTTP_OK) {
                        InputStream in = new BufferedInputStream(conn.getInputStream());

                        // read the response
                        int len = conn.getContentLength();
                        // With an unknown length (-1), App.readAll supplies the body and len
                        // becomes its size. With a known length, the loop repeats read until len
                        // bytes arrive or the stream ends, since one read may return fewer bytes.
                        byte[] recv = len < 0 ? App.readAll(in) : new byte[len];
                        if (len < 0) len = recv.length;
                        int offset = 0;
                        int count;
                        while (offset < len && (count = in.read(recv, offset, len - offset)) >= 0) {
                            offset += count;
                        }
                        in.close();
                        // Needs 24 nonce bytes, 16 MAC bytes and at least 9 plaintext bytes: an
                        // 8-byte time and a state byte.
                        if (len >= 24 + 8 + 1 + 16) {
                            byte[] nonce = Arrays.copyOf(recv, 24);
                            byte[] encrypted = Arrays.copyOfRange(recv, 24, len);
                            // crypto_box_open_easy strips the 16-byte MAC, so the plaintext is 16
                            // bytes shorter than the box.
                            byte[] answer = new byte[encrypted.length - 16];
                            if (sodium.crypto_box_open_easy(answer, encrypted, encrypted.length, nonce, App.coinagePubkey, App.wallet.privKey) == 0) {
                                // message successfully decrypted
                                ByteBuffer buffer = ByteBuffer.allocate(8);
                                buffer.order(ByteOrder.BIG_ENDIAN);
                                buffer.put(answer, 0, 8);
                                ((Buffer) buffer).rewind();
                                // The server's time, not the local one, becomes the transaction's
                                // finishTime.
                                long server_time = buffer.getLong();
                                int state = answer[8];
                                // A state of 0 or below leaves the coins staged and pending_type
                                // set, so a later tryFinishingTransaction can try again.
                                if (state >= 2) { // Transaction finished
                                    if (paymentNoteId >= 0) {
                                        DataAdapter dataAdapter = new DataAdapter();
                                        dataAdapter.open(false);
                                        DataAdapter.BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(paymentNoteId);
                                        // Drops the ';b=1' flag from the note text and appends the
                                        // outcome marker.
                                        note.setText(note.getText().replace(";b=1", "") + "[done]");
                                        dataAdapter.updateBotherMeNote(note);
                                        dataAdapter.close();
                                    }
                                    Wallet.this.finishNextCoins(server_time);
                                    Wallet.this.pending_type = 0;
                                    Wallet.this.savePending();
                                } else if (state == 1) {// Transaction cancelled
                                    if (paymentNoteId >= 0) {
                                        DataAdapter dataAdapter = new DataAdapter();
                                        dataAdapter.open(false);
                                        DataAdapter.BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(paymentNoteId);
                                        note.setText(note.getText().replace(";b=1", "") + "[canceled]");
                                        dataAdapter.updateBotherMeNote(note);
                                        dataAdapter.close();
                                    }
                                    Wallet.this.cancelNextCoins(server_time);
                                    Wallet.this.pending_type = 0;
                                    Wallet.this.savePending();
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                // Reached after the request whether it succeeded or threw inside the try, so
                // checkRunning is cleared for the next call.
                App.updateCurrentActivity();
                checkRunning = false;
            }
        }).start();
    }

    /**
     * Starts paying for the note whose ident is hash. It works out the amount from the note text,
     * then, on a thread, asks pay.php for a transaction. It stores a payment note, registers the
     * transaction as type 2 and sends the note. While another transaction is pending it only shows
     * a toast.
     */
    public void initiatePayment(String hash) {
        if (App.wallet.pending_type > 0) {
            XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.finishPending));
            return;
        }

        DataAdapter dataAdapter = new DataAdapter();
        dataAdapter.open(true);
        // Single quotes are doubled so the hash fits inside a SQL string literal.
        DataAdapter.BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote("ident = '" + String.valueOf(hash).replace("'", "''") + "'");
        dataAdapter.close();

        SodiumAndroid sodium = new SodiumAndroid();
        byte[] wallet = new byte[65];
        sodium.sodium_bin2hex(wallet, wallet.length, App.wallet.pubKey, 32);
        String converturl = "https://wallet-server.example/coinage/pay.php?wallet=" + new String(wallet, 0, 64);

        final long finalOAmount;
        long O_amount; // What amount should be sent
        int pos1;
        // ';pom=' carries an amount up to the next ';'. For text '...;pom=500;...' this gives 500.
        // With no such field the amount is 0.
        pos1 = note.getText().indexOf(";pom=");
        if (pos1 >= 0) {
            O_amount = Long.parseLong(note.getText().substring(pos1 + 5, note.getText().indexOf(';', pos1 + 5)));
        } else {
            O_amount = 0;
        }
        // A ';cdo=' field, if present, overrides ';pom='. It is multiplied by 1e10 and divided by
        // App.btcRate, and the long cast truncates the double result toward zero.
        pos1 = note.getText().indexOf(";cdo=");
        if (pos1 >= 0) {
            O_amount = (long) (1e10 * Long.parseLong(
                                   note.getText().substring(pos1 + 5, note.getText().indexOf(';', pos1 + 5))) / App.btcRate);
        }
        // Copied to a final local so the thread below can capture it.
        finalOAmount = O_amount;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(8);
                buffer.order(ByteOrder.BIG_ENDIAN);
                buffer.putLong(finalOAmount);
                byte[] data = buffer.array();
                // The 8-byte big-endian amount goes first, then the current coins, all boxed for
                // the server.
                data = dataPlusWallet4Coinage(data);
                try {
                    HttpsURLConnection conn = (HttpsURLConnection) new URL(converturl).openConnection();
                    conn.setAllowUserInteraction(false);
                    conn.setInstanceFollowRedirects(true);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestMethod("POST");

                    BufferedOutputStream wr = new BufferedOutputStream(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();
                    wr.close();
                    int response = conn.getResponseCode();
                    if (response != HttpURLConnection.HTTP_OK) {
                        // ERROR
                        XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.transactionNotPossible));
                        return;
                    }
                    InputStream in = new BufferedInputStream(conn.getInputStream());

                    // read the response
                    int len = conn.getContentLength();
                    byte[] recv = len < 0 ? App.readAll(in) : new byte[len];
                    if (len < 0) len = recv.length;
                    int offset = 0;
                    int count;
                    while (offset < len && (count = in.read(recv, offset, len - offset)) >= 0) {
                        offset += count;
                    }
                    in.close();
                    // A box with no plaintext takes 40 bytes, so 40 or fewer means there is no
                    // usable answer.
                    if (len <= 24 + 16) { // fatal error
                        // ERROR
                        XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.transactionNotPossible));
                        return;
                    }
                    byte[] nonce = Arrays.copyOf(recv, 24);
                    byte[] encrypted = Arrays.copyOfRange(recv, 24, len);
                    byte[] answer = new byte[encrypted.length - 16];
                    if (sodium.crypto_box_open_easy(answer, encrypted, encrypted.length, nonce, App.coinagePubkey, App.wallet.privKey) != 0) {
                        // ERROR
                        XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.transactionNotPossible));
                        return;
                    }
                    // OK transaction initiated
                    // create note with transaction
                    String downloads = "";
                    // Builds a label for the files after ';f='. Several ';'-separated entries give
                    // the nFiles text with their count. One entry gives its part after the last
                    // '/', so 'dir/song.mp3' becomes 'song.mp3'.
                    int pos1 = note.getText().indexOf(";f=");
                    if (pos1 >= 0) {
                        String dls = note.getText().substring(pos1 + 3);
                        String[] flist = dls.split(";");
                        if (flist.length > 1) {
                            downloads = App.getContext().getString(R.string.nFiles).replace("%COUNT%", String.format("%d", flist.length));
                        } else {
                            pos1 = flist[0].lastIndexOf('/');
                            downloads = flist[0].substring(pos1 + 1);
                        }
                    }
                    // Answer layout: a 16-byte transaction id, one COINSIZE target coin, then the
                    // new coins.
                    final byte[] transactionId = Arrays.copyOfRange(answer, 0, 16);
                    final byte[] targetCoin = Arrays.copyOfRange(answer, 16, 16 + Wallet.COINSIZE);
                    long localt = System.currentTimeMillis() / 1000;
                    long server_time = localt + App.mDiffNosServerTimeVsLocalTime;
                    ArrayList<byte[]> transactionCoins = new ArrayList<>();
                    // Counts the new coins after the target coin. A 464-byte answer gives (464 -
                    // 16 - 112) / 112 = 3 coins, at offsets 128, 240 and 352. Leftover bytes short
                    // of a full coin are ignored.
                    for (int i = 0; i < (answer.length - 16 - Wallet.COINSIZE) / Wallet.COINSIZE; i++)
                        transactionCoins.add(Arrays.copyOfRange(answer, 16 + (i + 1) * Wallet.COINSIZE, 16 + (i + 2) * Wallet.COINSIZE));
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DAY_OF_YEAR, 7);
                    // Times are in server-adjusted milliseconds; the second one is seven days from
                    // now.
                    DataAdapter.BotherMeNoteInfo paymentNote = new DataAdapter.BotherMeNoteInfo(65536, System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime*1000, cal.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime*1000, -1);
                    // Flag 2 is Base64.NO_WRAP, so the payload is one line holding the id and the
                    // target coin.
                    String payload =  Base64.encodeToString(Arrays.copyOf(answer, 16 + Wallet.COINSIZE), 2 /*Base64.NO_WRAP*/).trim();
                    paymentNote.setText(payload + ";d=" + downloads);
                    paymentNote.setMsgTo(note.getMsgGroup());
                    paymentNote.setMsgGroup(note.getMsgGroup());

                    paymentNote.setBugMeMode(2);
                    paymentNote.setSelfieCheck(false);
                    paymentNote.setSendState(4);
                    // The adapter that was closed after the lookup is reopened here for writing.
                    dataAdapter.open(false);
                    dataAdapter.createBotherMeNote(paymentNote);
                    dataAdapter.close();
                    App.updateCurrentActivity();

                    // Type 2 with a null target coin: savePending writes no target coin for this
                    // type, and tryFinishingTransaction hands type 2 to checkPendingTransaction.
                    if (transactionStarted(2, transactionId, null, transactionCoins, null, null, paymentNote, downloads)) {
                        XMPPTransfer xmppTransfer = new XMPPTransfer(true);
                        xmppTransfer.SendGroupNote(paymentNote, paymentNote.getMsgGroup(), null);
                        // For type 2 this starts the polling thread and returns false at once.
                        tryFinishingTransaction();
                    }
                    return;
                } catch (Exception ignored) {
                }
                // ERROR
                XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.transactionNotPossible));
            }
        }).start();
    }

    /**
     * Loads the keys, coins, cash coins and pending record, then the two history files; a missing
     * file leaves its part empty.
     */
    public Wallet() {
        load();
        loadTransactions();
        loadBtcTransactions();
    }

    /**
     * Rebuilds every list from the files. Each section has its own try, so a missing or unreadable
     * file empties that list without affecting the others. pubKey and privKey keep their old
     * values when the wallet file is missing.
     */
    public void load() {
        coins = new ArrayList<>();
        File file = new File(App.getContext().getFilesDir(), "wallet");
        // file.length() is 0 for a missing file, and the open below then throws into the catch.
        byte[] walletData = new byte[(int) file.length()];
        try {
            BufferedInputStream fileInput = new BufferedInputStream(new FileInputStream(file));
            DataInputStream input = new DataInputStream(fileInput);
            input.readFully(walletData);
            input.close();
            pubKey = Arrays.copyOf(walletData, 32);
            privKey = Arrays.copyOfRange(walletData, 32, 64);
            // Layout: 32-byte public key, 32-byte private key, then whole coins. A 288-byte file
            // gives (288 - 64) / 112 = 2 coins; a partial trailing coin is dropped.
            for (int i = 0; i < (int) (walletData.length - 64) / Wallet.COINSIZE; i++)
                coins.add(Arrays.copyOfRange(walletData, 64 + i * Wallet.COINSIZE, 64 + (i + 1) * Wallet.COINSIZE));
        } catch (Exception ignored) {
        }

        nextCoins = new ArrayList<>();
        file = new File(App.getContext().getFilesDir(), "nextCoins");
        walletData = new byte[(int) file.length()];
        try {
            BufferedInputStream fileInput = new BufferedInputStream(new FileInputStream(file));
            DataInputStream input = new DataInputStream(fileInput);
            input.readFully(walletData);
            input.close();
            // The nextCoins file holds bare COINSIZE coins with no header.
            for (int i = 0; i < (int) (walletData.length) / Wallet.COINSIZE; i++)
                nextCoins.add(Arrays.copyOfRange(walletData, i * Wallet.COINSIZE, (i + 1) * Wallet.COINSIZE));
        } catch (Exception ignored) {
        }

        file = new File(App.getContext().getFilesDir(), "cashCoins");
        walletData = new byte[(int) file.length()];
        cashCoins = new ArrayList<>();
        try {
            BufferedInputStream fileInput = new BufferedInputStream(new FileInputStream(file));
            DataInputStream input = new DataInputStream(fileInput);
            input.readFully(walletData);
            input.close();
            // Cash coins are read as 144-byte CASHCOINSIZE records.
            for (int i = 0; i < (int) (walletData.length) / Wallet.CASHCOINSIZE; i++)
                cashCoins.add(Arrays.copyOfRange(walletData, i * Wallet.CASHCOINSIZE, (i + 1) * Wallet.CASHCOINSIZE));
        } catch (Exception ignored) {
        }

        // If this file is missing, pending_type keeps its earlier value, which is 0 in a new
        // object.
        file = new File(App.getContext().getFilesDir(), "pending");
        try {
            BufferedInputStream fileInput = new BufferedInputStream(new FileInputStream(file));
            DataInputStream input = new DataInputStream(fileInput);
            // The pending record is a type, a 16-byte id and, for types 1, 3, 6 and 8, a 112-byte
            // target coin. It continues with the note id, then a count and cash coins for in and
            // for out. It has to match savePending exactly.
            pending_type = input.readInt();
            if (pending_type > 0) {
                pending_transactionId = new byte[16];
                input.read(pending_transactionId, 0, pending_transactionId.length);

                if (pending_type==1 || pending_type==3 || pending_type==6 || pending_type==8) {
                    pending_targetCoin = new byte[Wallet.COINSIZE];
                    input.read(pending_targetCoin, 0, pending_targetCoin.length);
                } else {
                    pending_targetCoin = null;
                }
                pending_noteId = input.readLong();
                int numCash = input.readInt();
                // A count of 0 reads back as null, matching savePending, which writes 0 for a null
                // list.
                if (numCash == 0) {
                    pending_inCash = null;
                } else {
                    pending_inCash = new ArrayList<>();
                    for (int i = 0; i < numCash; i++) {
                        byte[] buf = new byte[Wallet.CASHCOINSIZE];
                        input.read(buf, 0, buf.length);
                        pending_inCash.add(buf);
                    }
                }
                numCash = input.readInt();
                if (numCash == 0) {
                    pending_outCash = null;
                } else {
                    pending_outCash = new ArrayList<>();
                    for (int i = 0; i < numCash; i++) {
                        byte[] buf = new byte[Wallet.CASHCOINSIZE];
                        input.read(buf, 0, buf.length);
                        pending_outCash.add(buf);
                    }
                }
            }
            input.close();
        } catch (Exception ignored) {
        }

        // Reset here; the constructor then fills them from their own files.
        transactions = new ArrayList<>();
        btcTransactions = new ArrayList<>();
        secondsLeft = 0;
    }

    /**
     * Rewrites the wallet, nextCoins and cashCoins files in the layouts load reads. The pending
     * record and the histories are written by their own methods. Each file has its own try, so one
     * failure does not stop the others.
     */
    public void save() {
        File file = new File(App.getContext().getFilesDir(), "wallet");
        try {
            if (!file.exists()) file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            // Keys come first because load takes bytes 0-63 as the keys before the coins.
            fos.write(pubKey);
            fos.write(privKey);
            for (int i = 0; i < coins.size(); i++) {
                fos.write(coins.get(i));
            }
            fos.close();
        } catch (Exception ignored) {
        }

        file = new File(App.getContext().getFilesDir(), "nextCoins");
        try {
            if (!file.exists()) file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            for (int i = 0; i < nextCoins.size(); i++) {
                fos.write(nextCoins.get(i));
            }
            fos.close();
        } catch (Exception ignored) {
        }

        file = new File(App.getContext().getFilesDir(), "cashCoins");
        try {
            if (!file.exists()) file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            for (int i = 0; i < cashCoins.size(); i++) {
                fos.write(cashCoins.get(i));
            }
            fos.close();
        } catch (Exception ignored) {
        }

    }

    /**
     * Makes a fresh libsodium crypto_box key pair and saves it with the current coins. The server
     * learns of it only through ensureRegisteredWallet.
     */
    public void createKeys() {
        SodiumAndroid sodium = new SodiumAndroid();
        pubKey = new byte[32];
        privKey = new byte[32];
        sodium.crypto_box_keypair(pubKey, privKey);
        save();
    }

    /**
     * This makes new keys and registers the public key with the server under this user id. On any
     * failure the wallet is wiped again, so an unregistered key is never kept. It returns the
     * registering thread.
     */
    public Thread ensureRegisteredWallet(boolean silent) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Keys are made and saved on this thread before the server is asked. A refused or
                // failed registration then calls terminate, which deletes the wallet file again.
                Wallet.this.createKeys();
                try {
                    HttpsURLConnection conn = (HttpsURLConnection) new URL("https://wallet-server.example" +
                                             "/coinage/registerwallet.php?userid=" + App.XMPPGlobals.getMyXmppUserid()).openConnection();

                    conn.setAllowUserInteraction(false);
                    conn.setInstanceFollowRedirects(true);
                    conn.setUseCaches(false);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestMethod("POST");

                    BufferedOutputStream wr = new BufferedOutputStream(conn.getOutputStream());
                    wr.write(pubKey);
                    wr.flush();
                    wr.close();
                    int response = conn.getResponseCode();
                    if (response == HttpURLConnection.HTTP_OK) {
                        if (!silent) {
                            ToastActivity.ShowToast(App.getContext().getString(R.string.walletCreated), 0, "");
                        }
                    } else {
                        Wallet.this.terminate();
                    }
                } catch (Exception ignored) {
                    Wallet.this.terminate();
                }
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Sums getCoinValue over coins; an empty wallet totals 0.
     */
    public long getTotal() {
        long total = 0;
        for (byte[] C : coins) {
            total += getCoinValue(C);
        }
        return total;
    }

    /**
     * Same sum for cash coins. getCoinValue reads only the first 40 bytes, so the longer records
     * work.
     */
    public long getCashTotal() {
        long total = 0;
        for (byte[] C : cashCoins) {
            total += getCoinValue(C);
        }
        return total;
    }

    /**
     * Stages the given coins as nextCoins and logs a transaction whose amount is the net change:
     * the sum of the new coins minus the sum of the current ones. Current coins of 300 and 200
     * with one new coin of 450 give -50. Without a public key no coins are staged and nothing is
     * saved, so the amount is minus the current total. The parameter shadows the field. Always
     * returns true.
     */
    public boolean prepareNextCoins(ArrayList<byte[]> nextCoins, String userId, byte[] id, long startTime, String usage) {
        Transaction trans = new Transaction();
        trans.amount = 0;
        for (byte[] C : this.coins)
            trans.amount -= getCoinValue(C);
        // Old staged coins are dropped even when none are added below.
        this.nextCoins.clear();
        if (pubKey != null) {
            for (byte[] C : nextCoins) {
                this.nextCoins.add(C);
                trans.amount += getCoinValue(C);
            }
            save();
        }
        trans.usage = usage;
        trans.userid = userId;
        Sodium sodium = new SodiumAndroid();
        // 33 bytes: 32 hex characters plus the terminating zero.
        byte[] idbytes = new byte[33];
        sodium.sodium_bin2hex(idbytes, idbytes.length, id, 16);
        trans.transactionId = new String(idbytes, 0, 32);
        trans.startTime = startTime;
        trans.finishTime = 0;
        transactions.add(trans);
        saveTransactions();
        return true;
    }

    /**
     * Logs a bitcoin transaction that is finished at once (state 2) and rewrites the
     * btctransactions file; the coin lists are untouched.
     */
    public void addBtcTransaction(long amount, String userId, byte[] id, long localtime, String usage) {
        Transaction trans = new Transaction();
        trans.amount = amount;
        trans.usage = usage;
        trans.userid = userId;
        Sodium sodium = new SodiumAndroid();
        byte[] idbytes = new byte[33];
        sodium.sodium_bin2hex(idbytes, idbytes.length, id, 16);
        trans.transactionId = new String(idbytes, 0, 32);
        trans.startTime = localtime;
        trans.state = 2;
        trans.finishTime = 0;
        btcTransactions.add(trans);
        saveBtcTransactions();
    }

    /**
     * Commits the latest transaction. Only while its state is 0 does it record the time, set state
     * 2 and make the staged coins the current ones, saving both files. A call for a transaction
     * that is already finished or canceled changes nothing, so several server checks may each call
     * it.
     */
    public void finishNextCoins(long localtime) {
        if (this.transactions.size() <= 0) return;
        Transaction trans = this.transactions.get(this.transactions.size() - 1);
        if (trans.state == 0) { // 0 .. not yet finished, 1 .. cancelled, 2 .. finished
            trans.finishTime = localtime;
            trans.state = 2;
            saveTransactions();
            // coins takes over the staged list object, so nextCoins gets a new list rather than
            // clear(), which would empty coins too.
            coins = nextCoins;
            this.nextCoins = new ArrayList<>();
            save();
        }
    }

    /**
     * Like finishNextCoins, but it sets state 1 and throws the staged coins away; coins stay as
     * they were.
     */
    public void cancelNextCoins(long localtime) {
        if (this.transactions.size() <= 0) return;
        Transaction trans = this.transactions.get(this.transactions.size() - 1);
        if (trans.state == 0) { // 0 .. not yet finished, 1 .. cancelled, 2 .. finished
            trans.finishTime = localtime;
            trans.state = 1;
            saveTransactions();
            this.nextCoins = new ArrayList<>();
            save();
        }
    }

    /**
     * Reads the transactions file back into memory. Each record is a 16-byte id and a 16-byte user
     * id, then a length byte and that many UTF-8 usage bytes, then amount, startTime, state and
     * finishTime as big-endian longs. A truncated record throws, and only the records read before
     * it are kept.
     */
    public void loadTransactions() {
        transactions = new ArrayList<>();
        File file = new File(App.getContext().getFilesDir(), "transactions");
        try {
            if (!file.exists()) return;

            FileInputStream fis = new FileInputStream(file);
            byte[] recv = new byte[(int) file.length()];
            int offset = 0;
            int count;
            // Repeats read until the array is full, since one read may return fewer bytes.
            while ((count = fis.read(recv, offset, (int) file.length() - offset)) >= 0 && offset < file.length()) {
                offset += count;
            }
            fis.close();
            Sodium sodium = new SodiumAndroid();
            offset = 0;
            while (offset < file.length()) {
                Transaction trans = new Transaction();
                byte[] idbytes = new byte[33];
                sodium.sodium_bin2hex(idbytes, idbytes.length, Arrays.copyOfRange(recv, offset, offset + 16), 16);
                offset += 16;
                trans.transactionId = new String(Arrays.copyOf(idbytes, 32), StandardCharsets.UTF_8);
                sodium.sodium_bin2hex(idbytes, idbytes.length, Arrays.copyOfRange(recv, offset, offset + 16), 16);
                offset += 16;
                // User ids are stored as 16 binary bytes and come back as 32 lowercase hex
                // characters. A "0" user id was written as 16 zero bytes and reads back as 32 '0'
                // characters.
                trans.userid = new String(Arrays.copyOf(idbytes, 32), StandardCharsets.UTF_8);
                int strlen = recv[offset] & 0xFF;
                offset++;
                trans.usage = new String(Arrays.copyOfRange(recv, offset, offset + strlen), StandardCharsets.UTF_8);
                offset += strlen;

                // ByteBuffer defaults to big-endian, matching saveTransactions.
                ByteBuffer buffer = ByteBuffer.allocate(32);
                buffer.put(recv, offset, 32);
                offset += 32;
                ((Buffer) buffer).rewind();
                trans.amount = buffer.getLong();
                trans.startTime = buffer.getLong();
                trans.state = buffer.getLong();
                trans.finishTime = buffer.getLong();
                transactions.add(trans);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads btctransactions. Its records differ from coin transactions only in that the user id is
     * a length-prefixed UTF-8 string rather than 16 hex-decoded bytes.
     */
    public void loadBtcTransactions() {
        btcTransactions = new ArrayList<>();
        File file = new File(App.getContext().getFilesDir(), "btctransactions");
        try {
            if (!file.exists()) return;

            FileInputStream fis = new FileInputStream(file);
            byte[] recv = new byte[(int) file.length()];
            int offset = 0;
            int count;
            while ((count = fis.read(recv, offset, (int) file.length() - offset)) >= 0 && offset < file.length()) {
                offset += count;
            }
            fis.close();
            Sodium sodium = new SodiumAndroid();
            offset = 0;
            while (offset < file.length()) {
                Transaction trans = new Transaction();
                byte[] idbytes = new byte[33];
                sodium.sodium_bin2hex(idbytes, idbytes.length, Arrays.copyOfRange(recv, offset, offset + 16), 16);
                offset += 16;
                trans.transactionId = new String(Arrays.copyOf(idbytes, 32), StandardCharsets.UTF_8);
                int strlen = recv[offset] & 0xFF;
                offset++;
                trans.userid = new String(Arrays.copyOfRange(recv, offset, offset + strlen), StandardCharsets.UTF_8);
                offset += strlen;
                strlen = recv[offset] & 0xFF;
                offset++;
                trans.usage = new String(Arrays.copyOfRange(recv, offset, offset + strlen), StandardCharsets.UTF_8);
                offset += strlen;

                ByteBuffer buffer = ByteBuffer.allocate(32);
                buffer.put(recv, offset, 32);
                offset += 32;
                ((Buffer) buffer).rewind();
                trans.amount = buffer.getLong();
                trans.startTime = buffer.getLong();
                trans.state = buffer.getLong();
                trans.finishTime = buffer.getLong();
                btcTransactions.add(trans);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rewrites the whole transactions file from the list on each call, in the layout
     * loadTransactions reads.
     */
    public void saveTransactions() {
        File file = new File(App.getContext().getFilesDir(), "transactions");
        try {
            Sodium sodium = new SodiumAndroid();
            FileOutputStream fos = new FileOutputStream(file);
            for (Transaction trans : transactions) {
                byte[] idbytes = new byte[16];
                com.sun.jna.Memory pbin_len = new com.sun.jna.Memory(8);
                com.sun.jna.Memory b64_end = new com.sun.jna.Memory(8);
                // transactionId must be 32 hex characters; its 16 decoded bytes are written.
                sodium.sodium_hex2bin(idbytes, idbytes.length, trans.transactionId.getBytes(StandardCharsets.UTF_8), 32, null, pbin_len,
                                    b64_end);
                fos.write(idbytes);
                // The literal "0" user id is stored as 16 zero bytes instead of being hex-decoded.
                if (trans.userid.equals("0")) {
                    sodium.sodium_memzero(idbytes, idbytes.length);
                } else {
                    sodium.sodium_hex2bin(idbytes, idbytes.length, trans.userid.getBytes(StandardCharsets.UTF_8), 32, null, pbin_len,
                                        b64_end);
                }
                fos.write(idbytes);
                byte[] usage = trans.usage.getBytes(StandardCharsets.UTF_8);
                // Capped at 240 bytes so the length fits the single byte that write(int) stores;
                // longer usage text is cut.
                if (usage.length > 240) {
                    usage = Arrays.copyOfRange(usage, 0, 240);
                }
                fos.write(usage.length);
                fos.write(usage);
                ByteBuffer buffer = ByteBuffer.allocate(32);
                buffer.putLong(trans.amount);
                buffer.putLong(trans.startTime);
                buffer.putLong(trans.state);
                buffer.putLong(trans.finishTime);
                fos.write(buffer.array());
            }
            fos.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Btc counterpart of saveTransactions; here the user id is written as a length byte plus its
     * UTF-8 text.
     */
    public void saveBtcTransactions() {
        File file = new File(App.getContext().getFilesDir(), "btctransactions");
        try {
            Sodium sodium = new SodiumAndroid();
            FileOutputStream fos = new FileOutputStream(file);
            for (Transaction trans : btcTransactions) {
                byte[] idbytes = new byte[16];
                com.sun.jna.Memory pbin_len = new com.sun.jna.Memory(8);
                com.sun.jna.Memory b64_end = new com.sun.jna.Memory(8);
                sodium.sodium_hex2bin(idbytes, idbytes.length, trans.transactionId.getBytes(StandardCharsets.UTF_8), 32, null, pbin_len,
                                    b64_end);
                fos.write(idbytes);
                // The length is the UTF-8 byte count, so the reader takes exactly the bytes
                // written.
                byte[] userid = trans.userid.getBytes(StandardCharsets.UTF_8);
                fos.write(userid.length);
                fos.write(userid);
                byte[] usage = trans.usage.getBytes(StandardCharsets.UTF_8);
                if (usage.length > 240) {
                    usage = Arrays.copyOfRange(usage, 0, 240);
                }
                fos.write(usage.length);
                fos.write(usage);
                ByteBuffer buffer = ByteBuffer.allocate(32);
                buffer.putLong(trans.amount);
                buffer.putLong(trans.startTime);
                buffer.putLong(trans.state);
                buffer.putLong(trans.finishTime);
                fos.write(buffer.array());
            }
            fos.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Pending transaction kind, 0 when there is none. Types 1, 3, 6 and 8 also carry
     * pending_targetCoin. savePending and load persist these fields.
     */
    int pending_type;
    /**
     * 16 raw id bytes, sent to the server when finishing.
     */
    byte[] pending_transactionId;
    byte[] pending_targetCoin;
    /**
     * Note linked to types 1 and 2; 0 for the other types.
     */
    long pending_noteId;
    /**
     * Cash coins added to cashCoins when the transaction finishes; set by types 5 and 7, null
     * otherwise.
     */
    List<byte[]> pending_inCash;
    /**
     * Set by types 6 and 7 and persisted with the record.
     */
    List<byte[]> pending_outCash;

    /**
     * Writes the pending fields in the exact order load reads them: the type, then, for a nonzero
     * type, the id, the target coin for types 1, 3, 6 and 8, and the note id. Each cash list
     * follows as a count and its 144-byte coins. A type of 0 writes only the int.
     */
    void savePending() {
        File file = new File(App.getContext().getFilesDir(), "pending");
        try {
            if (!file.exists()) file.createNewFile();
            DataOutputStream fos = new DataOutputStream(new FileOutputStream(file));
            fos.writeInt(pending_type);
            if (pending_type > 0) {
                fos.write(pending_transactionId);
                if (pending_type==1 || pending_type==3 || pending_type==6 || pending_type==8) {
                    fos.write(pending_targetCoin);
                }
                fos.writeLong(pending_noteId);
                fos.writeInt(pending_inCash == null ? 0 : pending_inCash.size());
                if (pending_inCash != null) {
                    for (int i = 0; i < pending_inCash.size(); i++) {
                        fos.write(pending_inCash.get(i));
                    }
                }
                fos.writeInt(pending_outCash == null ? 0 : pending_outCash.size());
                if (pending_outCash != null) {
                    for (int i = 0; i < pending_outCash.size(); i++) {
                        fos.write(pending_outCash.get(i));
                    }
                }
            }
            fos.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Finishes a transaction that has no target coin by posting the id with the staged nextCoins
     * to transact0.php. A non-200 status or an exception returns 2 and leaves everything staged,
     * so the call can be retried. A too-short or unopenable answer cancels the staged coins and
     * returns 1. A valid answer commits them at the server's time and returns 0.
     */
    int finishTransaction0(byte[] id) { // 0 .. finished, 1 .. cancelled, 2 .. error
        long localtime = System.currentTimeMillis() / 1000;
        long server_time = localtime + App.mDiffNosServerTimeVsLocalTime;

        Sodium sodium = new SodiumAndroid();
        byte[] wallet = new byte[65];
        sodium.sodium_bin2hex(wallet, wallet.length, App.wallet.pubKey, 32);
        String converturl = "https://wallet-server.example/coinage/transact0.php?wallet=" + new String(wallet, 0, 64);

        // nextCoins are sent here, while finishTransaction sends the current coins.
        byte[] data = dataPlusNextWallet4Coinage(id);
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new java.net.URL(converturl).openConnection();
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");

            BufferedOutputStream wr = new BufferedOutputStream(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            wr.close();
            int response = conn.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                // ERROR
                return 2;
            }
            InputStream in = new BufferedInputStream(conn.getInputStream());

            // read the response
            int len = conn.getContentLength();
            byte[] recv = len < 0 ? App.readAll(in) : new byte[len];
            if (len < 0) len = recv.length;
            int offset = 0;
            int count;
            while (offset < len && (count = in.read(recv, offset, len - offset)) >= 0) {
                offset += count;
            }
            in.close();
            // 40 bytes are just the nonce and the MAC, with no content.
            if (len <= 24 + 16) { // answer too short
                cancelNextCoins(server_time);
                return 1;
            }
            byte[] nonce = Arrays.copyOf(recv, 24);
            byte[] encrypted = Arrays.copyOfRange(recv, 24, len);
            byte[] answer = new byte[encrypted.length - 16];
            if (sodium.crypto_box_open_easy(answer, encrypted, encrypted.length, nonce, App.coinagePubkey, App.wallet.privKey) != 0) {
                // ERROR
                cancelNextCoins(server_time);
                return 1;
            }
            // OK transaction verified
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.put(answer, 0, 8);
            ((Buffer) buffer).rewind();
            // The first 8 plaintext bytes are the server's finish time, big-endian.
            finishNextCoins(buffer.getLong());
            return 0;
        } catch (Exception ignored) {
        }
        // ERROR
        return 2;
    }

    /**
     * Same flow against transact.php, but the body is the 16-byte id and the COINSIZE target coin,
     * followed by the current coins instead of the staged ones. The return codes match
     * finishTransaction0.
     */
    int finishTransaction(byte[] id, byte[] targetCoin) { // 0 .. finished, 1 .. cancelled, 2 .. error
        long localtime = System.currentTimeMillis() / 1000;
        long server_time = localtime + App.mDiffNosServerTimeVsLocalTime;

        Sodium sodium = new SodiumAndroid();
        byte[] wallet = new byte[65];
        sodium.sodium_bin2hex(wallet, wallet.length, App.wallet.pubKey, 32);
        String converturl = "https://wallet-server.example/coinage/transact.php?wallet=" + new String(wallet, 0, 64);

        // 128 bytes of plaintext come before the coins: 16 id bytes, then 112 target coin bytes.
        byte[] todecrypt = new byte[16 + Wallet.COINSIZE];
        System.arraycopy(id, 0, todecrypt, 0, 16);
        System.arraycopy(targetCoin, 0, todecrypt, 16, Wallet.COINSIZE);
        byte[] data = dataPlusWallet4Coinage(todecrypt);
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new java.net.URL(converturl).openConnection();
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");

            BufferedOutputStream wr = new BufferedOutputStream(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            wr.close();
            int response = conn.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                // ERROR
                return 2;
            }
            InputStream in = new BufferedInputStream(conn.getInputStream());

            // read the response
            int len = conn.getContentLength();
            byte[] recv = len < 0 ? App.readAll(in) : new byte[len];
            if (len < 0) len = recv.length;
            int offset = 0;
            int count;
            while (offset < len && (count = in.read(recv, offset, len - offset)) >= 0) {
                offset += count;
            }
            in.close();
            if (len <= 24 + 16) { // answer too short
                cancelNextCoins(server_time);
                return 1;
            }
            byte[] nonce = Arrays.copyOf(recv, 24);
            byte[] encrypted = Arrays.copyOfRange(recv, 24, len);
            byte[] answer = new byte[encrypted.length - 16];
            if (sodium.crypto_box_open_easy(answer, encrypted, encrypted.length, nonce, App.coinagePubkey, App.wallet.privKey) != 0) {
                // ERROR
                cancelNextCoins(server_time);
                return 1;
            }
            // OK transaction verified
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.put(answer, 0, 8);
            ((Buffer) buffer).rewind();
            finishNextCoins(buffer.getLong());
            return 0;
        } catch (Exception ignored) {
        }
        // ERROR
        return 2;
    }

    /**
     * Records a new pending transaction of the given type and saves it, then stages newCoins and
     * logs the transaction through prepareNextCoins, whose result it returns. Types 1, 3, 6 and 8
     * need a non-null targetCoin, since savePending writes it for them. Type 7 needs both cash
     * lists to have an element, and types 1 and 2 need bugNote.
     */
    boolean transactionStarted(int type, byte[] transactionId, byte[] targetCoin, ArrayList<byte[]> newCoins, List<byte[]> inCash, List<byte[]> outCash, DataAdapter.BotherMeNoteInfo bugNote, String usage) {
    // return true, if everything went well
        pending_type = type;
        pending_transactionId = transactionId;
        pending_targetCoin = targetCoin;
        pending_noteId = 0;
        pending_inCash = null;
        pending_outCash = null;
        String caption = "";
        long localt = System.currentTimeMillis() / 1000;
        long server_time = localt + App.mDiffNosServerTimeVsLocalTime;
        switch (type) {
            case 1:
            case 2:
                // The note's group serves as the transaction's user id.
                pending_noteId = bugNote.getId();
                caption = bugNote.getMsgGroup();
                break;
            case 3: // send bitcoins
                caption = App.getContext().getString(R.string.bitcoinsSender);
                // Also logs a bitcoin entry valued at the target coin's value divided by 10000,
                // with the sender caption as its user id.
                addBtcTransaction(Wallet.getCoinValue(pending_targetCoin) / 10000, caption, pending_transactionId, server_time, usage);
                break;
            case 4: // receive bitcoins
                caption = App.getContext().getString(R.string.bitcoinsReceiver);
                break;
            case 5:
                pending_inCash = inCash;
                caption = App.XMPPGlobals.getMyXmppUserid();
                break;
            case 6:
                pending_outCash = outCash;
                caption = App.XMPPGlobals.getMyXmppUserid();
                break;
            case 7:
                pending_inCash = inCash;
                pending_outCash = outCash;
                Wallet.getCoinValue(inCash.get(0));
                Wallet.getCoinValue(outCash.get(0));
                caption = App.XMPPGlobals.getMyXmppUserid();
                break;
            case 8:
                caption = App.XMPPGlobals.getMyXmppUserid();
                break;
            default:
                break;
        }
        // The pending record is on disk before the coins are staged, so a restart between the two
        // still knows which transaction to finish.
        savePending();
        return prepareNextCoins(newCoins, caption, transactionId, server_time, usage);
    }

    /**
     * Advances the pending transaction according to its type and returns true only when it
     * finished here. A cancel clears pending_type. A network error (state 2) leaves it set, so the
     * call can be repeated later. Type 2 only starts the polling thread and returns false.
     */
    boolean tryFinishingTransaction() {
        switch (pending_type) {
            case 4:
            case 5:
            case 7: {
                // Types 4, 5 and 7 have no target coin and finish through transact0.
                int state = finishTransaction0(pending_transactionId);
                if (state == 0) {
                    // On success the incoming cash coins join cashCoins, and all coin files are
                    // saved.
                    if (this.pending_inCash != null) {
                        if (cashCoins == null) cashCoins = new ArrayList<>();
                        for (byte[] C : this.pending_inCash)
                            cashCoins.add(C);
                        save();
                    }
                    pending_type = 0;
                    savePending();
                    return true;
                } else if (state == 1) {
                    pending_type = 0;
                    savePending();
                }
            }
            break;
            case 1: {
                DataAdapter dataAdapter = new DataAdapter();
                dataAdapter.open(false);
                // The note is looked up before the server call so its text can be tagged with the
                // outcome.
                DataAdapter.BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(pending_noteId);
                int state = finishTransaction(pending_transactionId, pending_targetCoin);
                if (state == 0) { // OK transaction finished
                    if (note != null) {
                        note.setText(note.getText() + "[done]");
                        dataAdapter.updateBotherMeNote(note);
                    }
                    dataAdapter.close();
                    // The coins are already switched, so pending is cleared before the rating
                    // step.
                    pending_type = 0;
                    savePending();
                    // open rating activity
                    try {
                        Context context = App.getContext();
                        Intent intent_winapp = new Intent(context, RateActivity.class);
                        // Both the rating screen and the message below use the note's group as the
                        // counterpart's user id.
                        intent_winapp.putExtra("userid", note.getMsgGroup());

                        byte[] idbytes = new byte[33];
                        Sodium sodium = new SodiumAndroid();
                        sodium.sodium_bin2hex(idbytes, idbytes.length, pending_transactionId, 16);
                        String idhex = new String(idbytes, 0, 32);

                        intent_winapp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent_winapp.putExtra("transactionid", idhex);
                        App.getContext().startActivity(intent_winapp);
                        // send rating id to sender
                        String senderid = XMPPTransfer.getStringFromContactDBbyUserid(note.getMsgGroup(), 6); // senderid
                        String[] param = senderid.split("#");
                        if (param.length > 0 && param[0] != null && !param[0].isEmpty()) senderid = param[0];
                        senderid += "@chat-server.example";
                        MessageBuilder message = StanzaBuilder.buildMessage().to(JidCreate.from(senderid)).ofType(Message.Type.normal);
                        String mybody = "rateme"+ idhex +"<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid>";
                        // A message id from the MD5 of the device id, user id, time and a random
                        // value; it is sent along so the later rating can be matched.
                        String msgID = FileTransferActivity.md5( ( Settings.Secure.getString(App.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) +
                                App.XMPPGlobals.getMyXmppUserid() + System.currentTimeMillis() + App.getRnd() ).getBytes() );
                        mybody += "<msgid>" + msgID + "</msgid>"; // send this msgID to recipient to identify later this rating
                        long local_timecode = System.currentTimeMillis() / 1000;
                        long server_timecode = local_timecode + App.mDiffNosServerTimeVsLocalTime;
                        String passphrase = XMPPTransfer.getStringFromContactDBbyUserid(note.getMsgGroup(), 3); // passphrase
                        mybody += "<time>" + server_timecode + "</time>";
                        message.setBody(mybody);

                        XMPPTransfer.XMPPMessageToSend messageToSend = new XMPPTransfer.XMPPMessageToSend(senderid, passphrase, msgID, mybody, "", server_timecode, 1, 0, false, 0L);
                        // Queued in the outgoing message store under the shared lock, and also
                        // sent right away if a connection is available.
                        synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
                            XMPPTransfer.XMPPDBAddMessageToSend(messageToSend);
                        }

                        XMPPTransfer xmppTransfer = new XMPPTransfer(false);
                        AbstractXMPPConnection xmppConnection = xmppTransfer.getXmppConnection("sendRateMe");
                        if (xmppConnection != null) {
                            xmppConnection.sendStanza(message.build());
                        }

                        return true;
                    } catch (Exception ignored) {
                    }
                } else if (state == 1) {
                    if (note != null) {
                        note.setText(note.getText().replace(";b=1", "") + "[canceled]");
                        dataAdapter.updateBotherMeNote(note);
                    }
                    pending_type = 0;
                    savePending();
                }
                dataAdapter.close();
            }
            break;
            case 2:
                // Type 2 is settled by polling; the thread reports back through finishNextCoins or
                // cancelNextCoins.
                checkPendingTransaction(pending_noteId);
                break;
            case 3:
            case 6:
            case 8: {
                // Types 3, 6 and 8 finish with their target coin and touch no cash coins.
                int state = finishTransaction(pending_transactionId, pending_targetCoin);
                if (state == 0) {
                    pending_type = 0;
                    savePending();
                    return true;
                } else if (state == 1) {
                    pending_type = 0;
                    savePending();
                }
            }
            break;
            default:
                break;
        }
        return false;
    }

    /**
     * Boxes all current coins for the coinage server with a fresh random 24-byte nonce and returns
     * the nonce followed by the box. Two coins give 224 plaintext bytes, a 240-byte box and a
     * 264-byte result. If boxing fails it returns an empty array.
     */
    public byte[] wallet4Coinage() {
        Sodium sodium = new SodiumAndroid();
        byte[] nonce = new byte[24];
        sodium.randombytes_buf(nonce, 24);

        byte[] tmp = new byte[Wallet.COINSIZE * coins.size()];
        for (int i = 0; i < coins.size(); i++) {
            System.arraycopy(coins.get(i), 0, tmp, i * Wallet.COINSIZE, Wallet.COINSIZE);
        }
        byte[] encrypted = new byte[tmp.length + 16];
        if (sodium.crypto_box_easy(encrypted, tmp, tmp.length, nonce, App.coinagePubkey, privKey) == 0) {
            byte[] ret = new byte[nonce.length + encrypted.length];
            System.arraycopy(nonce, 0, ret, 0, nonce.length);
            System.arraycopy(encrypted, 0, ret, nonce.length, encrypted.length);
            return ret;
        }

        return new byte[0];
    }

    /**
     * As wallet4Coinage, but data is placed before the coins in the plaintext, so the request
     * fields come first.
     */
    public byte[] dataPlusWallet4Coinage(byte[] data) {
        Sodium sodium = new SodiumAndroid();
        byte[] nonce = new byte[24];
        sodium.randombytes_buf(nonce, 24);

        byte[] tmp = new byte[data.length + Wallet.COINSIZE * coins.size()];
        System.arraycopy(data, 0, tmp, 0, data.length);
        for (int i = 0; i < coins.size(); i++) {
            System.arraycopy(coins.get(i), 0, tmp, data.length + i * Wallet.COINSIZE, Wallet.COINSIZE);
        }
        byte[] encrypted = new byte[tmp.length + 16];
        if (sodium.crypto_box_easy(encrypted, tmp, tmp.length, nonce, App.coinagePubkey, privKey) == 0) {
            byte[] ret = new byte[nonce.length + encrypted.length];
            System.arraycopy(nonce, 0, ret, 0, nonce.length);
            System.arraycopy(encrypted, 0, ret, nonce.length, encrypted.length);
            return ret;
        }
        return new byte[0];
    }

    /**
     * Same framing with the staged nextCoins after data, used when finishing or checking a
     * transaction.
     */
    public byte[] dataPlusNextWallet4Coinage(byte[] data) {
        Sodium sodium = new SodiumAndroid();
        byte[] nonce = new byte[24];
        sodium.randombytes_buf(nonce, 24);

        byte[] tmp = new byte[data.length + Wallet.COINSIZE * nextCoins.size()];
        System.arraycopy(data, 0, tmp, 0, data.length);
        for (int i = 0; i < nextCoins.size(); i++) {
            System.arraycopy(nextCoins.get(i), 0, tmp, data.length + i * Wallet.COINSIZE, Wallet.COINSIZE);
        }
        byte[] encrypted = new byte[tmp.length + 16];
        if (sodium.crypto_box_easy(encrypted, tmp, tmp.length, nonce, App.coinagePubkey, privKey) == 0) {
            byte[] ret = new byte[nonce.length + encrypted.length];
            System.arraycopy(nonce, 0, ret, 0, nonce.length);
            System.arraycopy(encrypted, 0, ret, nonce.length, encrypted.length);
            return ret;
        }
        return new byte[0];
    }

    /**
     * Forgets the keys, coins, histories and pending type in memory, then deletes the wallet,
     * nextCoins, transactions, btctransactions and pending files. Called when registration fails.
     */
    public void terminate() {
        pubKey = null;
        coins = new ArrayList<>();
        transactions.clear();
        btcTransactions.clear();
        pending_type = 0;
        new File(App.getContext().getFilesDir(), "wallet").delete();
        new File(App.getContext().getFilesDir(), "nextCoins").delete();
        new File(App.getContext().getFilesDir(), "transactions").delete();
        new File(App.getContext().getFilesDir(), "btctransactions").delete();
        new File(App.getContext().getFilesDir(), "pending").delete();
    }

}
