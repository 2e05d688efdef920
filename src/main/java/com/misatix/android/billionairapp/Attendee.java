/*
 * Plain data holder that pairs a user id string with a status string.
 */
package com.misatix.android.billionairapp;

class Attendee {
    String	userid;
    String	status;
}
