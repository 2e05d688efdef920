/*
 * Plain holder of one transaction's amount, start and finish times, state, user id, usage text and
 * id.
 */
package com.misatix.android.billionairapp;

public class Transaction {
    public long amount;
    public long startTime;
    public long state;
    public long finishTime;
    public String userid;
    public String usage;
    public String transactionId;
}
