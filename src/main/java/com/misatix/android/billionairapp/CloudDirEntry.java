/*
 * Pairs a name with a byte buffer; plain data, no behaviour.
 */
package com.misatix.android.billionairapp;

public class CloudDirEntry {
	String name;
	byte[] buf;
}
