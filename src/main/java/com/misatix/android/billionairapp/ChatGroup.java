/*
 * Holds the values shown for one conversation entry, all set once through the constructor.
 */
package com.misatix.android.billionairapp;

import android.net.Uri;
import android.text.Spannable;

class ChatGroup {
    String partnerId;
    String displayName;
    Uri lastNote;
    Spannable subtitle;
    Uri contactPic;
    int unseenCount;
    boolean partnerBlocked;
    boolean isGroup;

    /**
     * The constructor takes displayName before partnerId, the reverse of the field order, so
     * callers must not swap these two strings.
     */
    public ChatGroup(String displayName, String partnerId, Uri lastNote, Spannable subtitle,
                     Uri contactPic, int unseenCount, boolean partnerBlocked, boolean isGroup) {
        this.displayName = displayName;
        this.partnerId = partnerId;
        this.lastNote = lastNote;
        this.subtitle = subtitle;
        this.contactPic = contactPic;
        this.unseenCount = unseenCount;
        this.partnerBlocked = partnerBlocked;
        this.isGroup = isGroup;
    }
}
