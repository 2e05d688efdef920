/*
 * Checks Contact's natural order. Four contacts that share a number, an id and flags and differ
 * only in display name are sorted, and the test asserts that the one with a null name comes first
 * and the others follow by name.
 */
package com.misatix.android.billionairapp;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

/** The contact list's order: by display name, case-insensitively, nameless contacts first. */
public class ContactTest {

    private static Contact named(String name) {
        return new Contact(name, "+15550000", "u", false, null, false, 0f);
    }

    @Test
    public void sortsByNameIgnoringCaseWithNamelessFirst() {
        List<Contact> list = new ArrayList<>(Arrays.asList(named("bob"), named(null), named("Alice"), named("carol")));
        Collections.sort(list);
        assertEquals(null, list.get(0).displayName);
        assertEquals("Alice", list.get(1).displayName);
        assertEquals("bob", list.get(2).displayName);
        assertEquals("carol", list.get(3).displayName);
        // Two nameless contacts compare as equal, so a null name on both sides gives 0 rather than
        // ordering one before the other.
        assertEquals(0, named(null).compareTo(named(null)));
    }
}
