/*
 * Models a calendar invitation that is exchanged as note text in an iCalendar-like format. initNew
 * builds a new request with the local user as accepted organizer and the chat partner or group
 * members as attendees without a status, and toText serializes it. initFromText parses text back
 * with a line-by-line state machine; when the text is a REPLY, it also finds the stored note
 * holding the matching REQUEST, merges the status through updateEventWithReply and rewrites that
 * note. setMyAttendStatus changes the local user's status, rewrites the note, stores a new REPLY
 * note for the organizer and sends it.
 */
package com.misatix.android.billionairapp;

import android.database.Cursor;
import android.location.Location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ICalendarEvent {

	/**
	 * Identifies the event across request and reply; a reply is matched to its stored request by
	 * this value.
	 */
	String UID;
	/**
	 * A reply whose sequence is higher than this value is ignored by updateEventWithReply.
	 */
	int sequence;
	String creator;
	String name;
	/**
	 * initNew puts the creator first; in a parsed reply the first entry is the replying attendee,
	 * which updateEventWithReply reads.
	 */
	ArrayList<Attendee> attendees;
	String eventDescription;
	Date startDate, endDate;
	String location;
	Location locationCoords;

	public ICalendarEvent initNew(String userid) {
		UID = String.format("%s@calendar.example", XMPPPhonenumber.getRandomString(12));
		sequence = 0;

		creator = App.XMPPGlobals.getMyXmppUserid();
		attendees = new ArrayList<Attendee>();

		Attendee a = new Attendee();
		a.userid = creator;
		a.status = "ACCEPTED";
		attendees.add(a);

		// all other members start without a status
		boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(userid, 19);
		// A group adds every member returned for the group with a null status; otherwise the
		// single partner userid is added.
		if (isGroup) {
			// get the group partners
			new XMPPTransfer(false); // constructed for its side effects
			XMPPTransfer.GroupMember[] groupMembers = XMPPTransfer.getChatGroupUsers(userid);
			for (XMPPTransfer.GroupMember m : groupMembers) {
				a = new Attendee();
				a.userid = m.userid;
				attendees.add(a);
			}
		}
		else {
			// Individual chat
			a = new Attendee();
			a.userid = userid;
			attendees.add(a);
		}

		// Reset so a reused instance keeps nothing from an earlier event; the caller fills these
		// afterwards.
		name = null;
		eventDescription = null;
		startDate = null;
		endDate = null;
		location = null;
		locationCoords = null;

		return this;
	}

	static ICalendarEvent initFromText(String text) {
		List<String> lines = Arrays.asList(text.split("\n"));
		ICalendarEvent evt = new ICalendarEvent();

		final int PS_EXPECT_CALENDAR = 0;
		final int PS_EXPECT_METHOD = 1;
		final int PS_EXPECT_VEVENT1 = 2;
		final int PS_EXPECT_VEVENT1_ATTRIBS = 3;
		final int PS_EXPECT_VEVENT2 = 4;
		final int PS_EXPECT_VEVENT2_ATTRIBS = 5;
		// States advance BEGIN:VCALENDAR, then METHOD picks request (2) or reply (4), then
		// BEGIN:VEVENT moves into the matching attribute state (3 or 5); lines that match no
		// expected marker are skipped.
		int parseState = PS_EXPECT_CALENDAR;

		// SimpleDateFormat is not thread safe!! do not declare static
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));

		for (int i=0; i<lines.size(); i++) {
			String line = lines.get(i);
			if (line == null)
				continue;

			if (parseState == PS_EXPECT_CALENDAR) {
				if (line.startsWith("BEGIN:VCALENDAR")) {
					parseState++;
					continue;
				}
			}
			if (parseState == PS_EXPECT_METHOD) {
				if (line.startsWith("METHOD:REQUEST")){
					parseState = PS_EXPECT_VEVENT1;
					continue;
				}
				if (line.startsWith("METHOD:REPLY")) {
					parseState = PS_EXPECT_VEVENT2;
					continue;
				}
			}
			if (parseState == PS_EXPECT_VEVENT1 || parseState == PS_EXPECT_VEVENT2) {
				if (line.startsWith("BEGIN:VEVENT")) {
					// Adding one turns 2 into 3 and 4 into 5, so the attribute state still records
					// which method was seen.
					parseState++;
					continue;
				}
			}
			// Any END:VEVENT stops parsing, in whatever state, and later lines are ignored.
			if (line.startsWith("END:VEVENT")) {
				// end of settings
				break;
			}
			if (parseState == PS_EXPECT_VEVENT1_ATTRIBS || parseState == PS_EXPECT_VEVENT2_ATTRIBS) {
				// a reply only carries UID, ORGANIZER, ATTENDEE and SEQUENCE
				boolean isRequest = parseState == PS_EXPECT_VEVENT1_ATTRIBS;

				// p > 0 skips lines without a colon or with an empty property name; the value
				// keeps later colons, so "ORGANIZER:a:b" gives "a:b".
				int p = line.indexOf(":");
				if (p > 0) {
					String prop = line.substring(0, p);
					String val = line.substring(p+1);
					if (prop.equals("UID"))
						evt.UID = val;
					else if (prop.equals("ORGANIZER"))
						evt.creator = val;
					else if (prop.startsWith("ATTENDEE")) {
						Attendee a = new Attendee();
						a.userid = val;
						// get the attributes
						String[] attribSplit = prop.split(";");
						for (final String attrib : attribSplit) {
							if (attrib.startsWith("PARTSTAT=")) {
								a.status = attrib.substring(9);
							};
						}
						if (evt.attendees == null)
							evt.attendees = new ArrayList<Attendee>();
						evt.attendees.add(a);
					}
					else if (isRequest && prop.equals("DESCRIPTION"))
						evt.eventDescription = val.replace("\\n", "\n"); // decoding of linebreak
					else if (isRequest && prop.equals("SUMMARY"))
						evt.name = val;
					else if (isRequest && prop.equals("DTSTART")) {
						// A date that does not parse leaves the field null.
						try { evt.startDate = df.parse(val); } catch (ParseException e) {}
					}
					else if (isRequest && prop.equals("DTEND")) {
						try { evt.endDate = df.parse(val); } catch (ParseException e) {}
					}
					else if (isRequest && prop.equals("LOCATION"))
						evt.location = val;
					else if (isRequest && prop.equals("GEO")) {
						// "48.1;11.5" gives latitude 48.1 and longitude 11.5; any other part count
						// leaves the coordinates null.
						List<String> latlng = Arrays.asList(val.split(";"));
						if (latlng.size() == 2) {
							try {
								evt.locationCoords = new Location("me");
								// accept a comma as decimal separator
								evt.locationCoords.setLatitude(Double.parseDouble(latlng.get(0).replace(',', '.')));
								evt.locationCoords.setLongitude(Double.parseDouble(latlng.get(1).replace(',', '.')));
							} catch (NumberFormatException e) { evt.locationCoords = null; }
						}
					}
					else if (prop.equals("SEQUENCE")) {
						// SEQUENCE is read for both requests and replies.
						try { evt.sequence = Integer.parseInt(val); } catch (NumberFormatException e) {}
					}
				}
			}
		}

		// Tested on the whole text, so it does not depend on the parse state reached.
		if (text.contains("METHOD:REPLY") && evt.UID != null) {
			// find the note that (probably) contained the REQUEST
			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(false);
			// The doubled percent signs become LIKE wildcards, selecting notes from the organizer
			// whose text has METHOD:REQUEST followed somewhere by this UID.
			String query = String.format("%s = '%s' AND %s LIKE '%%METHOD:REQUEST%%UID:%s%%'", "msgFrom", escapeSql(evt.creator), "text", escapeSql(evt.UID));
			Cursor c = dataAdapter.fetchAllBotherMeNotesWhere(query);
			// With several matches, the last row is used.
			if (c.moveToLast()) {
				DataAdapter.BotherMeNoteInfo bmni = DataAdapter.createBotherMeNoteInfoFromCursor(c);
				// parse it
				ICalendarEvent evt2 = ICalendarEvent.initFromText(bmni.getText());
				if (evt2.updateEventWithReply(evt)) {
					// save it
					bmni.setText(evt2.toText());
					dataAdapter.updateBotherMeNote(bmni);

					// if we are the creator - increase sequence number
					if (evt2.creator.equals(App.XMPPGlobals.getMyXmppUserid())) {
						evt2.sequence++;
					}

				}
			}
			c.close();
			dataAdapter.close();
		}

		// Returns the parsed reply itself, not the merged stored event.
		return evt;
	}

	private static String escapeSql(String value) {
		// doubles single quotes for use inside an SQL string literal
		return value == null ? null : value.replace("'", "''");
	}

	String toText() {
		// The output always says METHOD:REQUEST, whatever method was parsed.
		String text = String.format("BEGIN:VCALENDAR\nMETHOD:REQUEST\nPRODID:%s\nVERSION:2.0\nBEGIN:VEVENT\n", "-//Example Co//get2Clouds//EN");

		text += String.format("UID:%s\nORGANIZER:%s\n", UID, creator);
		// A null status writes an attendee without PARTSTAT, which initFromText reads back as
		// null.
		for (Attendee a : attendees)
			if (a.status != null)
				text += String.format("ATTENDEE;PARTSTAT=%s:%s\n", a.status, a.userid);
			else
				// must be the initial noti for the other members of the group
				text += String.format("ATTENDEE:%s\n", a.userid);

		if (name != null)
			text += String.format("SUMMARY:%s\n", name);

		if (eventDescription != null) {
			// encoding of linebreak
			text += String.format("DESCRIPTION:%s\n", eventDescription.replace("\r","").replace("\n", "\\n"));
		}

		// SimpleDateFormat is not thread safe!! do not declare static
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));

		if (startDate != null)
			text += String.format("DTSTART:%s\n", df.format(startDate));
		if (endDate != null)
			text += String.format("DTEND:%s\n", df.format(endDate));

		if (location != null)
			text += String.format("LOCATION:%s\n", location);

		if (locationCoords != null)
			text += String.format("GEO:%.6f;%.6f\n", locationCoords.getLatitude(), locationCoords.getLongitude()).replace(",", ".");

		text += String.format("SEQUENCE:%d\nEND:VEVENT\nEND:VCALENDAR\n", sequence);

		return text;
	}

	/**
	 * Returns null when the local user is not an attendee or has no status yet.
	 */
	public String getMyAttendStatus() {
		// returns the status of the own attendee entry
		for (Attendee a : attendees)
			if (a.userid.equals(App.XMPPGlobals.getMyXmppUserid()))
				return a.status;
		return null;
	}

	/**
	 * Only the first attendee matching the local user is changed; notesId must name the note that
	 * holds this event.
	 */
	public void setMyAttendStatus(String statusCode, long notesId) {
		for (Attendee a : attendees)
			if (a.userid.equals(App.XMPPGlobals.getMyXmppUserid())) {

				a.status = statusCode;

				// find the Note and store the changes
				DataAdapter dataAdapter = new DataAdapter();
				dataAdapter.open(false);
				DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(notesId);

				info.setText(toText());
				dataAdapter.updateBotherMeNote(info);

				// create NEW REPLY Message, which is sent to the creator ONLY
				String text = String.format("BEGIN:VCALENDAR\nMETHOD:REPLY\nPRODID:%s\nVERSION:2.0\nBEGIN:VEVENT\n", "-//Example Co//get2Clouds//EN");
				text += String.format("UID:%s\nORGANIZER:%s\n", UID, creator);
				text += String.format("ATTENDEE;PARTSTAT=%s:%s\n", statusCode, a.userid);
				text += String.format("SEQUENCE:%d\nEND:VEVENT\nEND:VCALENDAR\n", sequence);

				// Expiry is seven days ahead; both times are shifted by the server offset in
				// seconds, times 1000.
				Calendar validUntil = Calendar.getInstance();
				validUntil.add(Calendar.DAY_OF_YEAR, 7);
				long time = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
				long expiredTime = validUntil.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;

				DataAdapter.BotherMeNoteInfo bmni = new DataAdapter.BotherMeNoteInfo(128, time, expiredTime, -1);

				bmni.setMsgGroup(info.getMsgGroup());
				bmni.setMsgTo(creator);

				bmni.setText(text);
				bmni.setBugMeMode(2);
				bmni.setSelfieCheck(false);

				bmni.setSentTime(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L);
				bmni.setSendState(4);
				dataAdapter.createBotherMeNote(bmni);
				dataAdapter.close();

				// Now send the reply
				XMPPTransfer xmpp = new XMPPTransfer(false);
				// A group value longer than 32 characters is sent as a group note to its first 32
				// characters with the creator as the only recipient; otherwise it goes straight to
				// the creator.
				if (info.getMsgGroup().length() > 32) {
					String[] otherGroupMembers = {creator};
					xmpp.SendGroupNote(bmni, info.getMsgGroup().substring(0, 32), otherGroupMembers);
				}
				else
					xmpp.SendGroupNote(bmni, creator, null); // individual

				break;
			}
	}

	/**
	 * Compares only the reply's first attendee and returns true on a status change: stored
	 * sequence 2 ignores a reply with sequence 3, while sequence 2 with ACCEPTED over a null
	 * status sets it and returns true.
	 */
	public boolean updateEventWithReply(ICalendarEvent reply) {
		// process the reply - returns true if event must be updated + resend

		// look for updated state
		for (Attendee a : attendees) {
			if (a.userid.equals(reply.attendees.get(0).userid)) {
				// ignore replies with a newer sequence number
				if (reply.sequence > sequence)
					continue;
				if ((a.status == null || !a.status.equals(reply.attendees.get(0).status))) {
					a.status = reply.attendees.get(0).status;
					return true;
				}
			}
		}

		return false;
	}
}
