/*
 * Exercises phone-number registration in MessSettingsActivity end to end: a test opens the
 * settings, taps a preference, fills in the dialogs that follow and presses their buttons. It then
 * polls with waitFor until the background work has finished. Results are checked on the app side,
 * through the stored number, the password preference, the XMPP user id and the connection state.
 * They are checked on the server side through register calls that must be refused or accepted.
 * Dialogs are found through latestAlert, XMPPPhonenumber.mAlert and
 * App.XMPPGlobals.getAskUserForAuthcodeDlg, static state shared by every test.
 */
package com.misatix.android.billionairapp;

import static com.misatix.android.billionairapp.SettingsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Messenger settings (MessSettingsActivity): registering a phone number with the registration
 * stand-in, which makes the XMPP account on prosody; refusals; the display name; unregistering.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test; the assertions read static fields such as App.XMPPGlobals and
        // XMPPPhonenumber.mAlert, so every test must start from the same process state.
        freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        // Paired with freshProcess and run after every test, including failed ones.
        leaveProcess();
    }

    /** Messenger settings opened, the number row tapped; the phone-number hint picker is cancelled. */
    private static MessSettingsActivity openNumberDialog() {
        MessSettingsActivity settings = openMessSettings(null);
        tapPreference(settings, "enter_phonenumber");
        // Answers the phone-number hint picker with RESULT_CANCELED under its request code 24603;
        // the number dialog is expected to show after that.
        settings.onActivityResult(24603, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** In the open number dialog: the digits typed, OK, then "yes" in the confirmation. */
    private static void enterNumber(String digits) {
        AlertDialog numberDialog = latestAlert();
        ((EditText) numberDialog.findViewById(R.id.et_enterPhonenumber)).setText(digits);
        // OK must be enabled once digits are typed, and the confirmation that follows must be a
        // different dialog that is showing.
        assertTrue(numberDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        click(numberDialog, DialogInterface.BUTTON_POSITIVE);
        AlertDialog confirm = latestAlert();
        assertTrue(confirm != numberDialog && confirm.isShowing());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
    }

    /** The password dialog of a self-generated number, once shown (again). */
    private static AlertDialog passwordDialog(AlertDialog before) {
        // Passing the previous dialog as before waits for a new instance, which is how a password
        // dialog shown again after a refusal is detected; null accepts any dialog that is showing.
        waitFor("password dialog", () -> XMPPPhonenumber.mAlert != null && XMPPPhonenumber.mAlert != before && XMPPPhonenumber.mAlert.isShowing());
        return XMPPPhonenumber.mAlert;
    }

    @Test
    public void selfGeneratedNumberWithPasswordRegistersAndStartsXmpp() throws Exception {
        MessSettingsActivity settings = openNumberDialog();
        AlertDialog numberDialog = latestAlert();
        // no number anywhere: the dialog proposes a self-generated 555 number
        assertEquals("555", ((Spinner) numberDialog.findViewById(R.id.et_enterPhonenumberPrefix)).getSelectedItem());
        // The digits are typed after the 555 prefix, so the registered number is "555" followed by
        // these digits.
        String digits = nineDigits();
        enterNumber(digits);

        AlertDialog pw = passwordDialog(null);
        List<EditText> inputs = editTexts(pw);
        assertEquals("new number: password and confirmation", 2, inputs.size());
        inputs.get(0).setText("secret1");
        inputs.get(1).setText("secret2");
        // OK stays disabled while the two password fields differ, and it is enabled once they
        // match.
        assertFalse("mismatch", pw.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        inputs.get(1).setText("secret1");
        assertTrue(pw.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        click(pw, DialogInterface.BUTTON_POSITIVE);

        // Registration and login run in the background, so the test polls until the connection is
        // up.
        waitFor("XMPP connected", App.XMPPGlobals::xmppIsConnected);
        String userid = App.XMPPGlobals.getMyXmppUserid();
        // The user id has 32 characters, and the JID is that id at the server's domain, matching
        // the connection's own local part.
        assertEquals(32, userid.length());
        assertEquals("555" + digits, XMPPPhonenumber.ReadPhonenumber());
        assertEquals("secret1", XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrPW"));
        assertEquals(userid + "@chat-server.example", App.XMPPGlobals.getMyXmppJid());
        assertEquals(userid, App.XMPPGlobals.mXmppConnection.getUser().getLocalpart().toString());
        // the server knows the number with this password
        assertEquals("wrong_password", register("verify", "number", "555" + digits, "password", "secret9").getString("status"));

        // the password of the self-generated number, changed on the server
        MessSettingsActivity again = openMessSettings(null);
        // The password preference is enabled for this self-generated number, which has a password.
        assertTrue(again.findPreference("phonenumber_pw").isEnabled());
        tapPreference(again, "phonenumber_pw");
        AlertDialog pwDialog = latestAlert();
        // The dialog is prefilled with the stored password; the new one is saved only after the
        // server takes it, and the old one then no longer verifies.
        assertEquals("secret1", editTexts(pwDialog).get(0).getText().toString());
        editTexts(pwDialog).get(0).setText("secret77");
        click(pwDialog, DialogInterface.BUTTON_POSITIVE);
        waitFor("password changed", () -> "secret77".equals(XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrPW")));
        assertEquals("wrong_password", register("verify", "number", "555" + digits, "password", "secret1").getString("status"));

        // the display name
        assertTrue(again.findPreference("enter_name").isEnabled());
        tapPreference(again, "enter_name");
        AlertDialog nameDialog = latestAlert();
        // Spaces before and after the name must be trimmed, both in the stored name and in the
        // preference summary.
        editTexts(nameDialog).get(0).setText("  Ada Lovelace ");
        click(nameDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ada Lovelace", XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName"));
        assertEquals("Ada Lovelace", again.findPreference("enter_name").getSummary().toString());
    }

    @Test
    public void knownNumberWithWrongPasswordIsRefused() throws Exception {
        // the number was registered before, on another device
        String digits = nineDigits();
        // The number is set up directly on the server: register answers password_required, and
        // verify with a password returns ok and the userid the app must later adopt.
        assertEquals("password_required", register("register", "number", "555" + digits, "method", "555").getString("status"));
        JSONObject account = register("verify", "number", "555" + digits, "password", "rightpw1");
        assertEquals("ok", account.getString("status"));

        openNumberDialog();
        enterNumber(digits);
        AlertDialog pw = passwordDialog(null);
        // A number the server already knows gets a single password field, with no confirmation
        // field.
        assertEquals("known number: the password only", 1, editTexts(pw).size());
        editTexts(pw).get(0).setText("wrongpw1");
        click(pw, DialogInterface.BUTTON_POSITIVE);

        AlertDialog retry = passwordDialog(pw);
        // After the refusal nothing is stored and no connection is made, while the password dialog
        // is shown again for another try.
        assertEquals("", XMPPPhonenumber.ReadPhonenumber());
        assertEquals("", App.XMPPGlobals.getMyXmppUserid());
        assertFalse(App.XMPPGlobals.xmppIsConnected());

        editTexts(retry).get(0).setText("rightpw1");
        click(retry, DialogInterface.BUTTON_POSITIVE);
        waitFor("XMPP connected", App.XMPPGlobals::xmppIsConnected);
        // The app takes the user id the server created earlier, not a new one.
        assertEquals(account.getString("userid"), App.XMPPGlobals.getMyXmppUserid());
        assertEquals("555" + digits, XMPPPhonenumber.ReadPhonenumber());
    }

    /** Opens the number dialog for a real number, with the +49 prefix chosen. */
    private void chooseGermanNumber() {
        openNumberDialog();
        AlertDialog numberDialog = latestAlert();
        // Selects the real-number option, then picks +49 by its index in countryPredials.
        numberDialog.findViewById(R.id.rb_enterRealPhonenumber).performClick();
        Spinner prefix = (Spinner) numberDialog.findViewById(R.id.et_enterPhonenumberPrefix);
        prefix.setSelection(java.util.Arrays.asList(XMPPPhonenumber.countryPredials).indexOf("+49"));
        // The main looper is idled so the spinner's selection has been applied before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+49", prefix.getSelectedItem());
    }

    @Test
    public void smsCodeWrongIsRefusedRightIsAccepted() throws Exception {
        chooseGermanNumber();
        String digits = "17" + nineDigits();
        enterNumber(digits);
        // The stored number writes the plus of "+49" as "00", so digits "17…" become "004917…".
        String number = "0049" + digits;

        waitFor("code dialog", () -> App.XMPPGlobals.getAskUserForAuthcodeDlg() != null && App.XMPPGlobals.getAskUserForAuthcodeDlg().isShowing());
        AlertDialog codeDialog = App.XMPPGlobals.getAskUserForAuthcodeDlg();
        // The code for a number is read from target/stubs/regdata/sms/<number>.txt, which must
        // exist once the code dialog shows.
        java.nio.file.Path sms = java.nio.file.Paths.get("target/stubs/regdata/sms/" + number + ".txt");
        assertTrue("code sent for " + number, java.nio.file.Files.exists(sms));
        String code = new String(java.nio.file.Files.readAllBytes(sms)).trim();
        // Enters a code that surely differs from the real one: 111111 if the code is 000000,
        // otherwise 000000.
        editTexts(codeDialog).get(0).setText(code.equals("000000") ? "111111" : "000000");
        click(codeDialog, DialogInterface.BUTTON_POSITIVE);

        // A wrong code brings up a new code dialog instance, and until the right code is given
        // nothing is stored.
        waitFor("code asked again", () -> App.XMPPGlobals.getAskUserForAuthcodeDlg() != null && App.XMPPGlobals.getAskUserForAuthcodeDlg() != codeDialog);
        assertEquals("", XMPPPhonenumber.ReadPhonenumber());
        assertEquals("", App.XMPPGlobals.getMyXmppUserid());

        AlertDialog again = App.XMPPGlobals.getAskUserForAuthcodeDlg();
        editTexts(again).get(0).setText(code);
        click(again, DialogInterface.BUTTON_POSITIVE);
        waitFor("XMPP connected", App.XMPPGlobals::xmppIsConnected);
        assertEquals(number, XMPPPhonenumber.ReadPhonenumber());
        assertEquals(32, App.XMPPGlobals.getMyXmppUserid().length());
        // The SMS verification flag must be cleared once registration succeeds.
        assertFalse(App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning);
    }

    @Test
    public void nationalNumberStartingWithTheLastPrefixDigitKeepsIt() throws Exception {
        chooseGermanNumber();
        // a Nuremberg number: the national part starts with the 9 of "+49"
        String digits = "911" + nineDigits().substring(1);
        enterNumber(digits);

        waitFor("code dialog", () -> App.XMPPGlobals.getAskUserForAuthcodeDlg() != null && App.XMPPGlobals.getAskUserForAuthcodeDlg().isShowing());
        String number = "0049" + digits;
        assertTrue("code sent for " + number, java.nio.file.Files.exists(java.nio.file.Paths.get("target/stubs/regdata/sms/" + number + ".txt")));
    }

    @Test
    public void unregisteringClearsTheIdentity() throws Exception {
        // The user id and XMPP password are kept so that the server calls at the end can show the
        // account is gone.
        String number = registerAppAccount();
        String userid = App.XMPPGlobals.getMyXmppUserid();
        String xmppPW = App.XMPPGlobals.getMyXmppPW();

        MessSettingsActivity settings = openMessSettings(null);
        assertTrue(settings.findPreference("unregister_phonenumber").isEnabled());
        tapPreference(settings, "unregister_phonenumber");
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // Unregistering asks twice, and both questions are confirmed.
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);   // the second confirmation

        // Polls until the task named UnregisterPhonenumber stops, then checks that every identity
        // field is blank and the connection is down.
        waitFor("unregistered", () -> !running("UnregisterPhonenumber"));
        assertEquals("", XMPPPhonenumber.ReadPhonenumber());
        assertEquals("", App.XMPPGlobals.getMyXmppUserid());
        assertEquals("", App.XMPPGlobals.getMyXmppPW());
        assertEquals("", App.XMPPGlobals.getMyXmppJid());
        assertEquals("", XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrPW"));
        assertFalse(App.XMPPGlobals.xmppIsConnected());
        // the account is gone from the server
        assertEquals("wrong_password", register("unregister", "number", number, "userid", userid, "xmpppassword", xmppPW).getString("status"));
        assertEquals("password_required", register("register", "number", number, "method", "555").getString("status"));
        assertFalse(register("register", "number", number, "method", "555").getBoolean("exists"));
    }
}
