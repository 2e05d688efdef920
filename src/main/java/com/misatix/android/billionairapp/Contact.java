/*
 * Holds one contact's name, phone, id, email, group and blocked flags, and rating, with
 * sharedCloudState starting at -1. Contacts sort by display name ignoring case, with null names
 * first, e.g. null, "alice", "Bob".
 */
package com.misatix.android.billionairapp;

class Contact implements Comparable<Contact> { 	// app-specific contact representation 
    String displayName;
    String phoneNumber;
    String userId;
    boolean blocked;
    String email;
    boolean isGroup;
    int sharedCloudState;
    float rating;

    public Contact(String displayName, String phoneNumber, String userId, boolean blocked, String email, boolean isGroup, float rating)
	{
		this.displayName = displayName;
		this.phoneNumber = phoneNumber;
		this.userId = userId;
		this.blocked = blocked;
		this.email = email;
		this.isGroup = isGroup;
		this.sharedCloudState = -1;
		this.rating = rating;
	}
	
	@Override
	public int compareTo(Contact o) {
		if (this.displayName == null) {
			return o.displayName == null ? 0 : -1;
		}
		return o.displayName == null ? 1 : this.displayName.compareToIgnoreCase(o.displayName);
	}
}
