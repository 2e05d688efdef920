/*
 * Records which steps of phone-number verification occurred, along with a proposed number, a
 * prefix and a free log message. toString packs the eighteen flags into a fixed-width code, one
 * character per flag in declaration order, followed by "-" and logMsg. The proposed number and
 * prefix are not part of that string.
 */
package com.misatix.android.billionairapp;

public class OWAnalytics
{
    public boolean hasSIM;
    public boolean gotNumberFromSIM;
    public boolean gotNumberFromMeProfile;
    public boolean userChangedNumberType;
    public boolean userChangedPredial;
    public boolean userChangedNumber;
    public boolean userCanceledSMSDialog;
    public boolean smsSent;
    public boolean smsSendingFailed;
    public boolean smsSendingCanceled;
    public boolean askUserForAuthcode;
    public boolean authcodeEntered;
    public boolean askUserForAuthcodeCanceled;
    public boolean smsReceived;
    public boolean getAuthCode;
    public boolean saveNumberFromSMSVerification;
    public boolean smsVerSuccess;
    public boolean syncContactsAndStartXmpp;
    public String  proposedNumber;
    public String  proposedPrefix;
    /**
     * Starts empty so that toString appends nothing until a message is set.
     */
    public String  logMsg = "";
    /**
     * Each flag prints its own letter when set and "_" when not, so position identifies the flag
     * and letter case matters (s and S are different flags). With only hasSIM and smsSent set, and
     * logMsg empty, the result is "s______U__________-".
     */
    @Override
    public String toString()
    {
        return  (hasSIM ?                          "s" : "_") +
                (gotNumberFromSIM ?                "S" : "_") +
                (gotNumberFromMeProfile ?          "M" : "_") +
                (userChangedNumberType ?           "T" : "_") +
                (userChangedPredial ?              "P" : "_") +
                (userChangedNumber ?               "N" : "_") +
                (userCanceledSMSDialog ?           "C" : "_") +
                (smsSent ?                         "U" : "_") +
                (smsSendingFailed ?                "R" : "_") +
                (smsSendingCanceled ?              "L" : "_") +
                (askUserForAuthcode ?              "A" : "_") +
                (authcodeEntered ?                 "E" : "_") +
                (askUserForAuthcodeCanceled ?      "X" : "_") +
                (smsReceived ?                     "D" : "_") +
                (getAuthCode ?                     "G" : "_") +
                (saveNumberFromSMSVerification ?   "B" : "_") +
                (smsVerSuccess ?                   "V" : "_") +
                (syncContactsAndStartXmpp ?        "Z" : "_") +
                '-' +
                logMsg;
    }
}
