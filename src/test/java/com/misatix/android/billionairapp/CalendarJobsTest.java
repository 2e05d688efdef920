/*
 * Tests calendar invitations sent through chat notes, against CalendarProvider registered as the
 * calendar content provider. rows() reads back what the app inserted into the events, reminders
 * and attendees tables. One test creates an appointment from a stored note and then applies a
 * reply. Another parses a received request, accepts it and adds the event to the calendar. A third
 * parses a request whose lines end in CRLF. iCalendar texts are compared with times formatted by
 * utc, so start times are rounded to the precision of that format.
 */
package com.misatix.android.billionairapp;

import static com.misatix.android.billionairapp.NoteTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.EditText;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Calendar invitations in a chat. */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {
    /**
     * 32 characters, the length of a user id elsewhere in these tests.
     */
    private static final String ME = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
    private static final String PARTNER = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb";

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // The app's content resolver calls for the calendar authority reach CalendarProvider,
        // whose rows() returns the inserted rows per table.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        App.XMPPGlobals.setMyXmppUserid(ME);
    }

    /**
     * Stores a note that is valid from now for 7 days (7 × 86,400,000 = 604,800,000 ms). The id is
     * read from the note object after the insert.
     */
    private static long storeNote(int type, String text, String from, String group) {
        long now = System.currentTimeMillis();
        DataAdapter.BotherMeNoteInfo n = new DataAdapter.BotherMeNoteInfo(type, now, now + 7 * 86400000L, -1);
        n.setText(text);
        n.setMsgFrom(from);
        n.setMsgTo(group);
        n.setMsgGroup(group);
        DataAdapter db = new DataAdapter();
        db.open(false);
        db.createBotherMeNote(n);
        db.close();
        return n.getId();
    }

    /**
     * Formats a time as iCalendar UTC with second precision; 0, for example, gives
     * 19700101T000000Z.
     */
    private static String utc(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(t));
    }

    /** The organizer turns a typed chat note into an appointment; the partner's reply reaches it. */
    @Test
    public void appointment_createdInCalendarAndAsInvitation_replyUpdatesIt() {
        long typed = storeNote(0, "Bring the slides\nand the cake", null, PARTNER);
        Intent i = new Intent(App.getContext(), CalendarEventActivity.class); // as the chat's menu item 23496
        i.putExtra("receiverUserId", PARTNER);
        i.putExtra("noteId", typed);
        CalendarEventActivity event = Robolectric.buildActivity(CalendarEventActivity.class, i).setup().get();
        EditText description = event.findViewById(R.id.eventDescription);
        assertEquals("Bring the slides\nand the cake", description.getText().toString());
        ((EditText) event.findViewById(R.id.eventTitle)).setText("Review");
        ((EditText) event.findViewById(R.id.eventLocation)).setText("Room 4");
        ((EditText) event.findViewById(R.id.eventDuration)).setText("45");
        // The start is rounded down to whole minutes and moved one hour ahead (10:37:42.123
        // becomes 11:37:00.000), so the minute-precision date text parses back to exactly this
        // value.
        long start = new Date().getTime() / 60000 * 60000 + 3600000;
        ((EditText) event.findViewById(R.id.startDate)).setText(new SimpleDateFormat().format(new Date(start)));
        // The view argument is not needed to create the event.
        event.onCreateButton(null);
        assertTrue(event.isFinishing());

        // the device calendar: the event, a 15-minute alert and the partner as attendee
        List<ContentValues> events = CalendarProvider.rows("events");
        assertEquals(1, events.size());
        ContentValues ev = events.get(0);
        assertEquals("Review", ev.getAsString(CalendarContract.Events.TITLE));
        assertEquals("Room 4", ev.getAsString(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(start, (long) ev.getAsLong(CalendarContract.Events.DTSTART));
        // 45 minutes are 45 × 60,000 = 2,700,000 ms after the start.
        assertEquals(start + 45 * 60000, (long) ev.getAsLong(CalendarContract.Events.DTEND));
        assertEquals(CalendarEventActivity.getBestCalendar(), (int) ev.getAsInteger(CalendarContract.Events.CALENDAR_ID));
        ContentValues reminder = CalendarProvider.rows("reminders").get(0);
        // The reminder points to the event through the event's _id.
        assertEquals(ev.getAsLong("_id"), reminder.getAsLong(CalendarContract.Reminders.EVENT_ID));
        assertEquals(15, (int) reminder.getAsInteger(CalendarContract.Reminders.MINUTES));
        List<ContentValues> attendees = CalendarProvider.rows("attendees");
        assertEquals(1, attendees.size());
        assertEquals(CalendarContract.Attendees.ATTENDEE_STATUS_INVITED,
                (int) attendees.get(0).getAsInteger(CalendarContract.Attendees.ATTENDEE_STATUS));

        // the chat note became the invitation
        DataAdapter.BotherMeNoteInfo invitation = fetch(typed);
        assertTrue(invitation.hasEvent());
        assertEquals(PARTNER, invitation.getMsgGroup());
        String text = invitation.getText();
        assertTrue(text, text.contains("METHOD:REQUEST\n"));
        assertTrue(text, text.contains("ORGANIZER:" + ME + "\n"));
        assertTrue(text, text.contains("ATTENDEE;PARTSTAT=ACCEPTED:" + ME + "\n"));
        assertTrue(text, text.contains("ATTENDEE:" + PARTNER + "\n"));
        assertTrue(text, text.contains("SUMMARY:Review\n"));
        // The line break of the description is written as a backslash and n, and parsing turns it
        // back into a real line break, as checked below.
        assertTrue(text, text.contains("DESCRIPTION:Bring the slides\\nand the cake\n"));
        assertTrue(text, text.contains("DTSTART:" + utc(start) + "\n"));
        assertTrue(text, text.contains("DTEND:" + utc(start + 45 * 60000) + "\n"));
        ICalendarEvent parsed = ICalendarEvent.initFromText(text);
        assertEquals("Bring the slides\nand the cake", parsed.eventDescription);
        assertEquals(start, parsed.startDate.getTime());

        // the partner's acceptance arrives and is applied when the chat shows it
        String reply = "BEGIN:VCALENDAR\nMETHOD:REPLY\nPRODID:x\nVERSION:2.0\nBEGIN:VEVENT\nUID:" + parsed.UID
                + "\nORGANIZER:" + ME + "\nATTENDEE;PARTSTAT=ACCEPTED:" + PARTNER + "\nSEQUENCE:0\nEND:VEVENT\nEND:VCALENDAR\n";
        // Stored as a received note from the partner, with the same type as the received request
        // in the next test.
        storeNote(128, reply, PARTNER, PARTNER);
        ICalendarEvent.initFromText(reply);
        // The stored invitation now lists the partner as accepted.
        assertTrue(fetch(typed).getText().contains("ATTENDEE;PARTSTAT=ACCEPTED:" + PARTNER + "\n"));
    }

    /** A received invitation accepted: my status stored, the reply note built for the organizer, the event in my calendar. */
    @Test
    public void receivedInvitation_accepted_replyBuiltAndEventAdded() {
        // Rounded to whole seconds because utc drops milliseconds, then moved one day ahead.
        long start = System.currentTimeMillis() / 1000 * 1000 + 86400000L;
        // GEO gives latitude first and longitude second, so the longitude read back is 11.5.
        String request = "BEGIN:VCALENDAR\nMETHOD:REQUEST\nPRODID:x\nVERSION:2.0\nBEGIN:VEVENT\nUID:abc123@calendar.example"
                + "\nORGANIZER:" + PARTNER + "\nATTENDEE;PARTSTAT=ACCEPTED:" + PARTNER + "\nATTENDEE:" + ME
                + "\nSUMMARY:Lunch\nDTSTART:" + utc(start) + "\nDTEND:" + utc(start + 3600000)
                + "\nLOCATION:Cafe\nGEO:48.100000;11.500000\nSEQUENCE:0\nEND:VEVENT\nEND:VCALENDAR\n";
        long received = storeNote(128, request, PARTNER, PARTNER);

        // as the chat's accept button (ChatViewActivity.onAttend) does
        ICalendarEvent e = ICalendarEvent.initFromText(fetch(received).getText());
        assertEquals("Lunch", e.name);
        assertEquals(11.5, e.locationCoords.getLongitude(), 1e-6);
        // Accepting stores my status in the received note and builds a reply note for the
        // organizer.
        e.setMyAttendStatus("ACCEPTED", received);
        long eventId = CalendarEventActivity.createCalendarEvent(e, 0);

        assertTrue(fetch(received).getText().contains("ATTENDEE;PARTSTAT=ACCEPTED:" + ME + "\n"));
        DataAdapter db = new DataAdapter();
        db.open(true);
        // The LIKE pattern matches a note whose text has METHOD:REPLY followed later by the
        // invitation's UID.
        DataAdapter.BotherMeNoteInfo reply = db.fetchBotherMeNote("text LIKE '%METHOD:REPLY%abc123@calendar.example%'");
        db.close();
        assertNotNull(reply);
        assertTrue(reply.hasEvent());
        assertEquals(PARTNER, reply.getMsgTo());
        assertTrue(reply.getText(), reply.getText().contains("ORGANIZER:" + PARTNER + "\nATTENDEE;PARTSTAT=ACCEPTED:" + ME + "\n"));

        // The event row carries my accepted status and the start from the request.
        ContentValues ev = CalendarProvider.rows("events").get(0);
        assertEquals(eventId, (long) ev.getAsLong("_id"));
        assertEquals(CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED,
                (int) ev.getAsInteger(CalendarContract.Events.SELF_ATTENDEE_STATUS));
        assertEquals(start, (long) ev.getAsLong(CalendarContract.Events.DTSTART));
        // the organizer is the one attendee row (I am the calendar's owner)
        List<ContentValues> attendees = CalendarProvider.rows("attendees");
        assertEquals(1, attendees.size());
        assertEquals(CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED,
                (int) attendees.get(0).getAsInteger(CalendarContract.Attendees.ATTENDEE_STATUS));
    }

    /** An invitation written with CRLF line ends, as RFC 5545 writes them, is read without a crash. */
    @Test
    public void invitationWithCrlfLineEndsIsRead() {
        // Every line ends in CRLF; the GEO line must still give longitude 11.5.
        String request = "BEGIN:VCALENDAR\r\nMETHOD:REQUEST\r\nBEGIN:VEVENT\r\nUID:crlf1@calendar.example\r\nORGANIZER:" + PARTNER
                + "\r\nGEO:48.100000;11.500000\r\nSEQUENCE:0\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        ICalendarEvent e = ICalendarEvent.initFromText(request);
        assertEquals(11.5, e.locationCoords.getLongitude(), 1e-6);
    }
}
