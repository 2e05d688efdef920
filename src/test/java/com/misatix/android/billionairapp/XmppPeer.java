package com.misatix.android.billionairapp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Test helper: another device's account (registered with a self-generated 555 number on the
 * registration stand-in) speaking the app's JSON message format over a raw Smack connection;
 * and the set-up of the app's own account through XMPPPhonenumber.autoRegister555Number.
 */
class XmppPeer implements AutoCloseable {
    static final Random RANDOM = new Random();
    final String number, userid, password, name;
    final XMPPTCPConnection connection;
    final LinkedBlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();

    XmppPeer(String name) throws Exception {
        this.name = name;
        number = "555" + String.format("%09d", RANDOM.nextInt(1000000000));
        assertTrue(SettingsSupport.register("register", "number", number, "method", "555").toString(), true);
        JSONObject account = SettingsSupport.register("verify", "number", number, "password", "pw" + RANDOM.nextInt(1 << 30));
        userid = account.getString("userid");
        password = account.getString("password");
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(userid, password).setXmppDomain("chat-server.example")
                .setHost("chat-server.example").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        connection.addAsyncStanzaListener(stanza -> {
            Message m = (Message) stanza;
            if (m.getBody() == null)
                return;
            try {
                JSONObject body = new JSONObject(m.getBody());
                inbox.add(body);
                if (!body.optString("mid").isEmpty())   // as the app does: every queued message is acknowledged
                    send(m.getFrom().getLocalpartOrNull().toString(), new JSONObject().put("app", "billionairapp").put("k", "ack").put("ack", body.getString("mid")));
            } catch (Exception e) {     // a plain body, such as Wallet's "rateme..."
                inbox.add(new JSONObject(Map.of("k", "plain", "body", m.getBody())));
            }
        }, StanzaTypeFilter.MESSAGE);
        connection.connect().login();
    }

    /** A message of the app's format with this peer as sender. */
    JSONObject message(String kind) throws Exception {
        return new JSONObject().put("app", "billionairapp").put("k", kind).put("uid", userid).put("jid", userid)
                .put("name", name).put("num", number).put("pf", "android").put("ver", 1).put("img", 0)
                .put("mid", Long.toHexString(RANDOM.nextLong()) + Long.toHexString(System.nanoTime()));
    }

    /** A text note to the chat grp (the receiver's user id, or "groupid:uid1:..."). */
    JSONObject note(String text, String grp, long autoDeleteTime) throws Exception {
        long now = System.currentTimeMillis();
        DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0, now, now + 7 * 86400000L, -1, "id" + Long.toHexString(RANDOM.nextLong()));
        note.setText(text);
        note.setSentTime(now);
        note.setBugMeMode(2);
        note.setAutoDeleteTime(autoDeleteTime);
        return message("note").put("x", note.WriteToX()).put("grp", grp);
    }

    void send(String toUser, JSONObject body) throws Exception {
        connection.sendStanza(StanzaBuilder.buildMessage().to(JidCreate.entityBareFrom(toUser + "@chat-server.example"))
                .ofType(Message.Type.chat).setBody(body.toString()).build());
    }

    /** The first received message of this kind (taken from the inbox), within 20 s. */
    JSONObject await(String kind) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject m : inbox)
                if (kind.equals(m.optString("k")) && inbox.remove(m))
                    return m;
            Thread.sleep(50);
        }
        fail(name + " received no '" + kind + "' message");
        return null;
    }

    @Override
    public void close() {
        connection.disconnect();
    }

    /** Waits up to 20 s, running the main looper, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out: " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app's own account for this test. The app keeps its XMPP state in statics (one account
     * per process), so what an earlier test left is dropped first: the connection, the settings
     * cache and the contacts database helper bound to the earlier test's files.
     */
    static void setUpAppAccount() throws Exception {
        waitFor("App.onCreate's XMPP start thread", () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(XmppPeer::isAppStartThread));
        tearDownAppAccount();
        new XMPPPhonenumber(App.getContext()).autoRegister555Number();
        assertTrue("app account registered", App.XMPPGlobals.getMyXmppUserid().length() == 32);
    }

    static void tearDownAppAccount() throws Exception {
        waitFor("XMPP connect threads", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("XMPP_syncAndConnect") || t.getName().startsWith("XMPP_connect")));
        if (App.XMPPGlobals.mXmppConnection != null)
            App.XMPPGlobals.mXmppConnection.disconnect();
        App.XMPPGlobals.mXmppConnection = null;
        ((Map<?, ?>) field(XMPPTransfer.class, "mPreferencesCache").get(null)).clear();
        field(App.class, "mXMPPContactsDatabaseHelper").set(null, null);
        App.XMPPGlobals.getPhonenumbersSent().clear();
        App.XMPPGlobals.initMyXmppGlobals();
        App.XMPPGlobals.resetMyJids();
    }

    private static boolean isAppStartThread(Map.Entry<Thread, StackTraceElement[]> e) {
        for (StackTraceElement frame : e.getValue())
            if (frame.getClassName().startsWith(App.class.getName() + "$") && frame.getMethodName().equals("run"))
                return true;
        return false;
    }

    static DataAdapter.BotherMeNoteInfo noteWhere(String where) {
        DataAdapter da = new DataAdapter();
        da.open(true);
        try {
            return da.fetchBotherMeNote(where);
        } finally {
            da.close();
        }
    }

    /** Rows of a table of the app's contacts database (xmppcontacts.db). */
    static int count(String table) {
        try (android.database.Cursor c = App.getContactsDatabaseHelper().getReadableDatabase().rawQuery("select count(*) from " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
