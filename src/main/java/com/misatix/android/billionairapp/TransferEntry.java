/*
 * Plain holder of package-visible fields for files, a partner and a timestamp.
 */
package com.misatix.android.billionairapp;

public class TransferEntry {
    String files;
    String partner;
    long timestamp;
}
