/*
 * Lets the user compose a calendar event (title, start, duration in minutes, description,
 * location, optional picture) and saves it in two places: a row in the device calendar through
 * CalendarContract, and a note in DataAdapter whose text is the event serialized by
 * ICalendarEvent. The start time lives only as text in the startDate field, written and parsed
 * with the default SimpleDateFormat pattern by onCreate, onStartDate and onCreateButton. The
 * location can be geocoded on a worker thread through the public Nominatim search service, with
 * results cached in a static map. The picture comes from the gallery or the camera, passing first
 * through onRequestPermissionsResult when permissions are missing, then onActivityResult. The flag
 * subActivityStarted keeps a second picker or lookup from starting while one is open.
 */
package com.misatix.android.billionairapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

public class CalendarEventActivity extends AppCompatActivity {
	@SuppressWarnings("unused")
    private final static String TAG = CalendarEventActivity.class.getName();

	/**
	 * Calendar row id shared by all instances; -1 until getBestCalendar resolves it, after which
	 * values above 0 are returned without querying again.
	 */
	private static int calendarId = -1;

	/**
	 * Taken from the launching intent; becomes the event's initial party and the note's group and
	 * recipient.
	 */
	private String mReceiverUserId;
	/**
	 * Zero means a new note is created on save; any other value loads and later overwrites that
	 * existing note.
	 */
	private long mNoteId;
	/**
	 * Stays null unless a geocoding lookup succeeded; set from the worker thread in onMap and
	 * copied into the event on save.
	 */
	private Location locationCoords;
	/**
	 * Set when a date dialog or a lookup starts and cleared on dismiss, on the final OK or when
	 * the lookup thread ends, so extra taps in between are ignored.
	 */
	private boolean subActivityStarted = false;
	/**
	 * The scaled and rotated picture to attach; null means no picture, and it is cleared once
	 * saved or removed.
	 */
	private Bitmap mBitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.calendarevent);

		mReceiverUserId = getIntent().getStringExtra("receiverUserId");
		mNoteId = getIntent().getLongExtra("noteId", 0);

		DataAdapter db = new DataAdapter();
		db.open(false);

		if (mNoteId != 0) {
			DataAdapter.BotherMeNoteInfo note = db.fetchBotherMeNote(mNoteId);
			EditText notet = (EditText) findViewById(R.id.eventDescription);

			notet.setText(note.getText());
		}

		db.close();

		EditText startt = (EditText) findViewById(R.id.startDate);
		Date startDate = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(startDate);
		cal.add(Calendar.HOUR, 1);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		DateFormat df = new SimpleDateFormat();
		startt.setText(df.format(cal.getTime()));

		EditText durt = (EditText) findViewById(R.id.eventDuration);
		// Read back in createEventMessage as minutes added to the start time.
		durt.setText("30");

		// From API 23 calendar access is requested at runtime; unless both permissions are
		// granted, onRequestPermissionsResult closes the activity.
		if (Build.VERSION.SDK_INT >= 23) {
			if(checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.READ_CALENDAR,
								Manifest.permission.WRITE_CALENDAR},
						49568);
			}
		}
	}


	/**
	 * Hides the soft keyboard attached to the window of the given view.
	 */
	public void onDismissKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Two dialogs in a row: a date picker whose OK opens a time picker, and only the second OK
	 * writes the combined date and time back into the field.
	 */
	public void onStartDate(View v) {
		if (subActivityStarted)
			return;

		subActivityStarted = true;

		final EditText startt = (EditText) findViewById(R.id.startDate);
		final DateFormat df = new SimpleDateFormat();
		Date startDate = new Date();
		// Text that does not parse leaves startDate at the current time, so the pickers open on
		// now.
		try {
			startDate = df.parse(startt.getText().toString());
		} catch (Exception e) {
		}

		final Calendar cal = Calendar.getInstance();
		cal.setTime(startDate);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Context ctx = this;
		builder.setTitle(R.string.start);
		DatePicker datePicker = new DatePicker(this);
		datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		builder.setView(datePicker);
		// Any dismissal clears the guard, including back or touching outside, so the button works
		// again.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dlg) {
				subActivityStarted = false;
			}
		});

		final DatePicker fDatePicker = datePicker;

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			// The same builder is reused: its view, dismiss listener and positive button are
			// replaced before the second dialog is created, while the first dialog was already
			// built from the old settings.
			public void onClick(DialogInterface dialog, int which) {
				TimePicker timePicker = new TimePicker(ctx);
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
				builder.setView(timePicker);
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dlg) {
						subActivityStarted = false;
					}
				});
				final TimePicker fTimePicker = timePicker;
				builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog,int which){
						cal.set(Calendar.YEAR, fDatePicker.getYear());
						cal.set(Calendar.DAY_OF_MONTH, fDatePicker.getDayOfMonth());
						cal.set(Calendar.MONTH, fDatePicker.getMonth());
						// getHour and getMinute exist only from API 23; older devices use
						// getCurrentHour and getCurrentMinute.
						if (Build.VERSION.SDK_INT >= 23) {
							cal.set(Calendar.HOUR_OF_DAY,fTimePicker.getHour());
							cal.set(Calendar.MINUTE,fTimePicker.getMinute());
						} else {
							cal.set(Calendar.HOUR_OF_DAY,fTimePicker.getCurrentHour());
							cal.set(Calendar.MINUTE,fTimePicker.getCurrentMinute());
						}
						// Written with the same formatter that onCreateButton parses with, so the
						// value round-trips.
						startt.setText(df.format(cal.getTime()));
						subActivityStarted = false;
					}

				});
				AlertDialog dialog2 = builder.create();
				dialog2.show();
				App.fixDlgStyle(dialog2);
			}

		});
		AlertDialog dialog1 = builder.create();
		dialog1.show();
		App.fixDlgStyle(dialog1);
	}

	/**
	 * Offers camera (2391001) or gallery (2391002). Each branch either starts its action at once
	 * or requests permissions under a code that onRequestPermissionsResult maps back to the same
	 * action after a grant.
	 */
	public void onChooseImage(View v) {
		IconContextMenu icm = new IconContextMenu(this);

		icm.addItem(R.string.createPhoto, R.drawable.camera, 2391001, false);

		icm.addItem(R.string.chooseImage, R.drawable.imageedit, 2391002, false);

		icm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(int menuId) {
				switch (menuId) {
					case 2391002 : {
						if (Build.VERSION.SDK_INT >= 23
								&& checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
									78946125);
						} else {
							actuallyPickImage();
						}
					}
					break;
					case 2391001 : {
						// The camera path asks for CAMERA and WRITE_EXTERNAL_STORAGE together
						// under one request code.
						if (Build.VERSION.SDK_INT >= 23
								&& (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
								|| checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
							requestPermissions(new String[]{Manifest.permission.CAMERA,
											Manifest.permission.WRITE_EXTERNAL_STORAGE},
									78946123);
						} else {
							actuallyShootPicture();
						}
						break;
					}
				}
			}
		});

		Dialog dlg = icm.createMenu(getString(R.string.yourProfilePic), 0);
		dlg.show();
		App.fixDlgStyle(dlg);
	}

	public void onImage(View v) {
		onChooseImage(v);
	}

	/**
	 * Undoes the button swap made at the end of onActivityResult and drops the bitmap, so
	 * createEventMessage attaches no photo.
	 */
	public void onImageRemoval(View v) {
		ImageView iv = (ImageView) findViewById(R.id.imageButton);
		iv.setVisibility(View.GONE);
		ImageView remb = (ImageView) findViewById(R.id.removeButton);
		remb.setVisibility(View.GONE);
		Button cb = (Button) findViewById(R.id.b_choose);
		cb.setVisibility(View.VISIBLE);

		mBitmap = null;
	}

	/**
	 * Keyed by the URL-encoded, trimmed query text and shared by all instances. A query that gave
	 * no display name is stored too, so repeating it shows the no-result toast without a new
	 * request.
	 */
	static final HashMap<String, NominatimResult> results = new HashMap<>();
	/**
	 * Time of the last request in server-adjusted seconds; a new request is sent only when at
	 * least 20 seconds have passed, e.g. after one at 100 a query at 115 is not sent but one at
	 * 120 is.
	 */
	public static long lastNominatimAccess = 0;

	/**
	 * Geocodes the location text off the UI thread, replaces it with the found display name and
	 * keeps the coordinates. An uncached query within the 20-second window leaves res null and
	 * ends in the no-result toast.
	 */
	public void onMap(View v) {
		if (subActivityStarted)
			return;

		subActivityStarted = true;

		final EditText locationText = (EditText) findViewById(R.id.eventLocation);

		if (locationText.getText().length() > 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String encoded = URLEncoder.encode(locationText.getText().toString().trim(), "UTF-8");
						NominatimResult res = results.get(encoded);

						if (res == null) {
							// The time offset is in seconds here; createEventMessage multiplies
							// the same value by 1000 to add it to milliseconds.
							long now = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;

							if (now - lastNominatimAccess >= 20) {
								lastNominatimAccess = now;
								res = new NominatimResult();
								URL url = new URL("https://nominatim.openstreetmap.org/search?q=" + encoded + "&format=json");
								URLConnection connection = url.openConnection();

								// Any connection other than HTTPS throws, and the catch below
								// turns that into the generic error toast.
								if (connection instanceof HttpsURLConnection) {
									HttpsURLConnection con = (HttpsURLConnection) connection;

									con.setAllowUserInteraction(false);
									con.setInstanceFollowRedirects(true);
						
									con.setRequestMethod("GET");
									con.connect();

									DataInputStream dis;

									// On an error status the error body is read instead; a body
									// without the keys leaves display_name null and leads to the
									// no-result toast.
									if (con.getResponseCode() >= 400) {
										dis = new DataInputStream(con.getErrorStream());
									} else {
										dis = new DataInputStream(con.getInputStream());
									}

									BufferedReader in = new BufferedReader(new InputStreamReader(dis, "UTF-8"));

									String inputLine;
									StringBuilder resp = new StringBuilder();

									try {
										while ((inputLine = in.readLine()) != null) {
											resp.append(inputLine);
										}
									} finally {
										in.close();
										dis.close();
										con.disconnect();
									}

									// very inelegant quasi-JSON parsing
									String[] toks = resp.toString().split(",\"");

									// Only quoted values split into two pieces: the token
									// lat":"52.5" yields lat and 52.5 once quotes are removed,
									// while place_id":123 gives one piece and is skipped. The loop
									// stops at the first display_name, so later array entries are
									// never read.
									for (String t : toks) {
										String[] keys = t.split("\":\"");

										if (keys.length == 2) {
											if (keys[0].equals("lat")) {
												res.lat = Double.parseDouble(keys[1].replaceAll("\"", ""));
											} else if (keys[0].equals("lon")) {
												res.lon = Double.parseDouble(keys[1].replaceAll("\"", ""));
											} else if (keys[0].equals("display_name")) {
												res.display_name = keys[1].replaceAll("\"", "");
												break;
											}
										}
									}

									// Cached whether or not a name was found.
									results.put(encoded, res);
								} else {
									throw new IOException("Not an HTTPS connection");
								}
							}
						}

						final String fDisplayName;

						// The assignment inside the condition copies the name into a final
						// variable for the UI runnable.
						if (res != null && (fDisplayName = res.display_name) != null) {
							locationCoords = new Location("me");
							locationCoords.setLatitude(res.lat);
							locationCoords.setLongitude(res.lon);

							CalendarEventActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									locationText.setText(fDisplayName);
								}
							});
						} else {
							CalendarEventActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(CalendarEventActivity.this, "No location result :-(", Toast.LENGTH_SHORT).show();
								}
							});
						}
					} catch (Exception e) {
						CalendarEventActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(CalendarEventActivity.this, "Something went wrong :-(", Toast.LENGTH_SHORT).show();
							}
						});
					}

					// Reached after success, no result or a caught exception, so the map button is
					// usable again.
					subActivityStarted = false;
				}
			}).start();
		} else {
			// With an empty field no thread starts, so the guard must be cleared here.
			Toast.makeText(this, "Nothing entered :-(", Toast.LENGTH_SHORT).show();
			subActivityStarted = false;
		}
	}

	/**
	 * lat and lon stay 0.0 when their keys are missing; a null display_name means the lookup is
	 * treated as having no result.
	 */
	public static class NominatimResult {
		double lat, lon;
		String display_name;
	}

	/**
	 * Builds the event from the form, writes it to the device calendar, then stores or updates the
	 * note that carries its text and optional photo. The end time is start plus duration minutes,
	 * e.g. 15:00 plus 30 gives 15:30.
	 */
	public void createEventMessage(Date startDate, String summary, int duration) {
		ICalendarEvent event = new ICalendarEvent().initNew(mReceiverUserId);
		event.name = summary;
		event.eventDescription = ((EditText) findViewById(R.id.eventDescription)).getText().toString();
		event.location = ((EditText) findViewById(R.id.eventLocation)).getText().toString();
		event.locationCoords = locationCoords;
		event.startDate = startDate;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		calendar.add(Calendar.MINUTE,duration);
		Date endDate = calendar.getTime();
		event.endDate = endDate;

		// An eventId of 0 makes createCalendarEvent insert a new row; the returned id is not kept,
		// and without calendar permission nothing is written.
		createCalendarEvent(event, 0);

		DataAdapter db = new DataAdapter();
		db.open(false);

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR,7);
		// Both bounds are shifted by the server offset in milliseconds; the second lies seven days
		// after now.
		long date = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
		long futureDate = cal.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;

		DataAdapter.BotherMeNoteInfo note;

		// 128 marks the note as a calendar event
		if (mNoteId != 0) {
			// An existing note is reloaded and its type overwritten, so its earlier type bits are
			// replaced by the new value.
			note = db.fetchBotherMeNote(mNoteId);
			note.type = 128;
		}			
		else
			note = new DataAdapter.BotherMeNoteInfo(128, date, futureDate, -1);

		note.setMsgGroup(mReceiverUserId);
		note.setMsgTo(mReceiverUserId);
		// the sender, under which ICalendarEvent.initFromText finds this request for a reply
		note.setMsgFrom(App.XMPPGlobals.getMyXmppUserid());
		note.setText(event.toText());
		note.setBugMeMode(2);
		note.setSelfieCheck(false);

		// The new note is created before the photo is stored, and the photo file is opened by the
		// note's id.
		if (mNoteId == 0) {
			db.createBotherMeNote(note);
		}

		if (mBitmap != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
			// JPEG at quality 100. If opening or writing the file fails, the image bit is not set
			// and the note is saved without it.
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			FileOutputStream fos = null;

			try {
				fos = db.openPhotoFileOutput(note.getId());

				baos.writeTo(fos);
				// flag the note as having an image
				note.type |= 2;
			} catch (Throwable e) {
				new StringBuilder()
					.append("doInBackground(): ")
					.append(e);
			} finally {
				if (fos != null) {
					try {						
						fos.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}

			// Cleared so the same picture is not attached again on a later save.
			mBitmap = null;
		}

		// Persists type, text and other fields for new and existing notes alike.
		db.updateBotherMeNote(note);

		db.close();
	}

	/**
	 * Validates the form, then saves and closes; on an unparsable date or duration it shows a
	 * toast and stays open with nothing saved.
	 */
	public void onCreateButton(View v) {
		String summary;
		EditText eventTitle = (EditText) findViewById(R.id.eventTitle);

		// An empty title is replaced by the default string in the field itself, so the user sees
		// what was used.
		if (eventTitle.getText().length() == 0) {
			eventTitle.setText(getString(R.string.appointment));
		}
	
		summary = eventTitle.getText().toString();

		Calendar cal = Calendar.getInstance();
		EditText startt = (EditText) findViewById(R.id.startDate);
		DateFormat df = new SimpleDateFormat();
		Date startDate = new Date();

		try {
			startDate = df.parse(startt.getText().toString());
		} catch (Exception e) {
			Toast.makeText(this, "Invalid start date :-(", Toast.LENGTH_SHORT).show();
			return;
		}

		EditText durt = (EditText) findViewById(R.id.eventDuration);
		int duration;

		// The duration field must hold an integer, or no event is created.
		try {
			duration = Integer.parseInt(durt.getText().toString());
		} catch (NumberFormatException e) {
			Toast.makeText(this, "Invalid duration :-(", Toast.LENGTH_SHORT).show();
			return;
		}

		// finish runs only after the calendar row and the note are written.
		createEventMessage(startDate, summary, duration);

		finish();
	}

	/**
	 * Prefers the lowest _ID among visible primary calendars, then the lowest visible one, e.g.
	 * visible ids 3 and 7 with no primary give 3. With neither, a local calendar is created under
	 * the app-name account.
	 */
	static public int getBestCalendar() {
		if (calendarId <= 0) {
			// first try to reuse an existing calendar
			String EVENT_PROJECTION[] = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
			Cursor c = App.getContext().getContentResolver().query(Calendars.CONTENT_URI, EVENT_PROJECTION, CalendarContract.Calendars.VISIBLE + " = 1 AND " + CalendarContract.Calendars.IS_PRIMARY + "=1", null, CalendarContract.Calendars._ID + " ASC");

			if (c.getCount() <= 0) {
				c.close();
				c = App.getContext().getContentResolver().query(Calendars.CONTENT_URI, EVENT_PROJECTION, CalendarContract.Calendars.VISIBLE + " = 1", null, CalendarContract.Calendars._ID + " ASC");
			}

			if (c.getCount() > 0) {
				c.moveToFirst();

				if (c.getCount() > 0) {
					calendarId = c.getInt(0);
				}
			}

			c.close();

			if (calendarId < 0) {
				// insert new calendar
				ContentResolver cr = App.getContext().getContentResolver();
				ContentValues values = new ContentValues();
				values.put(Calendars.ACCOUNT_NAME, App.getContext().getString(R.string.app_name));
				values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
				values.put(Calendars.NAME, "g2cCalendar");
				values.put(Calendars.VISIBLE, true);
				values.put(Calendars.CALENDAR_DISPLAY_NAME, "g2cCalendar");

				Uri calendarUri = Calendars.CONTENT_URI;
				// CalendarContract accepts a new calendar only from a caller marked as sync
				// adapter whose account name and type in the URI match the inserted values.
				calendarUri = calendarUri.buildUpon()
					.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
					.appendQueryParameter(Calendars.ACCOUNT_NAME, App.getContext().getString(R.string.app_name))
					.appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
					.build();

				Uri uri = cr.insert(calendarUri, values);
				// The provider returns the new row's URI, whose last segment is its numeric id.
				calendarId = Integer.parseInt(uri.getLastPathSegment());
			}
		}

		return calendarId;
	}

	/**
	 * With eventId 0 inserts the event with a self status and a 15-minute alert reminder;
	 * otherwise updates that row. Then adds an attendee row for each participant other than the
	 * local user. Returns the event id, or 0 when WRITE_CALENDAR is missing on API 23 and up.
	 */
	static public long createCalendarEvent(ICalendarEvent event, long eventId) {
		calendarId = getBestCalendar();

		ContentResolver cr = App.getContext().getContentResolver();
		ContentValues values = new ContentValues();

		// DTSTART and DTEND are epoch milliseconds; the device zone is stored only as the event's
		// zone.
		TimeZone timeZone = TimeZone.getDefault();

		values.put(Events.DTSTART, event.startDate.getTime());
		values.put(Events.DTEND, event.endDate.getTime());
		values.put(Events.EVENT_TIMEZONE, timeZone.getID());
		values.put(Events.TITLE, event.name);
		values.put(Events.DESCRIPTION, event.eventDescription);
		values.put(Events.EVENT_LOCATION, event.location);
		values.put(Events.CALENDAR_ID, calendarId);

		if (Build.VERSION.SDK_INT >= 23
				&& App.getContext().checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			return 0;
		}

		if (eventId == 0) {
			// "ACCEPTED" maps to accepted, any other non-null status to declined, and null to
			// invited.
			if (event.getMyAttendStatus() != null)
				values.put(Events.SELF_ATTENDEE_STATUS, event.getMyAttendStatus().equals("ACCEPTED") ? CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED : CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);
			else
				values.put(Events.SELF_ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);

			Uri ret = cr.insert(Events.CONTENT_URI, values);

			// The new event id is the last path segment of the returned URI; the reminder and
			// attendee rows refer to it.
			eventId = Long.parseLong(ret.getLastPathSegment());

			values = new ContentValues();
			values.put(Reminders.EVENT_ID, eventId);
			values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
			values.put(Reminders.MINUTES, 15);
			cr.insert(Reminders.CONTENT_URI, values);
		} else {
			try {
				// A failed update is only logged, and the attendee loop below still runs with the
				// given id.
				cr.update(Events.CONTENT_URI, values, Events._ID + "=?", new String[]{"" + eventId});
			} catch (Exception e) {
				Log.e(TAG, e + "");
			}
		}

		// The local user is skipped by comparing with the own XMPP id; contact field 2 is tried
		// first and field 3 when it is null or empty, and the same string fills both name and
		// email.
		for (Attendee a : event.attendees)
			if (a.userid != null && !a.userid.equals(App.XMPPGlobals.getMyXmppUserid())) {
				values = new ContentValues();

				String attendeeEmail = XMPPTransfer.getStringFromContactDBbyUserid(a.userid, 2);

				if (attendeeEmail == null || attendeeEmail.length() == 0)
					attendeeEmail = XMPPTransfer.getStringFromContactDBbyUserid(a.userid, 3);

				values.put(Attendees.ATTENDEE_NAME, attendeeEmail);
				values.put(Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
				values.put(Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_OPTIONAL);

				// Only "ACCEPTED" and "DECLINED" map to their states; null or anything else
				// becomes invited.
				if (a.status != null && a.status.equals("ACCEPTED"))
					values.put(Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
				else if (a.status != null && a.status.equals("DECLINED"))
					values.put(Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);
				else
					values.put(Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);

				values.put(Attendees.EVENT_ID, eventId);
				values.put(Attendees.ATTENDEE_EMAIL, attendeeEmail);
				cr.insert(Attendees.CONTENT_URI, values);
			}

		return eventId;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		new StringBuilder()
			.append("onActivityResult(")
			.append(requestCode)
			.append(")");

		switch (requestCode) {
			case 1901:
			if (resultCode == RESULT_OK) {
				if (data != null && data.getData() != null) {
					Uri uri = data.getData();

					mBitmap = App.decodeFile(uri, 720);

					if (mBitmap != null) {
						String[] orientationColumn = {MediaStore.Images.ImageColumns.ORIENTATION};
						Cursor cur = getContentResolver().query(uri, orientationColumn, null, null, null);
						int orientation = 0;

						if (cur != null && cur.moveToFirst()) {
							int ndx = cur.getColumnIndex(orientationColumn[0]);
	  
							if (ndx >= 0) {
								orientation = cur.getInt(ndx);
							}
						}
	  
						if (cur != null) {
							cur.close();
						}
	  
						// Rotating by 90 or 270 degrees gives a bitmap with width and height
						// swapped; the last argument filters the result.
						if (orientation != 0) {
							Matrix matrix = new Matrix();  
							matrix.postRotate(orientation);

							mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
						}
					}
				}
			}
	
			break;

			case 1905:
			if (resultCode == RESULT_OK) {
				if (App.mCameraTempUri != null) {
					Bitmap bitmap = App.decodeFile(App.mCameraTempUri, 720);

					if (bitmap != null) {
						mBitmap = bitmap;

						// The DATA column is also requested so the file path is available for the
						// Exif fallback below.
						String[] orientationColumn = {MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.MediaColumns.DATA};
						Cursor cur = getContentResolver().query(App.mCameraTempUri, orientationColumn, null, null, null);
						int orientation = 0;

						if (cur != null) {
							if (cur.moveToFirst()) {
								int ndx = cur.getColumnIndex(orientationColumn[0]);
		  
								if (ndx >= 0) {
									orientation = cur.getInt(ndx);
								}
	
								// a zero orientation may be unreliable, so read the
								// Exif information from the file instead
								if (orientation == 0) {
									try {
										String filePath = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

										ExifInterface ei = new ExifInterface(filePath);
										// A missing tag yields -1 and, like flipped or transposed
										// values, ends in the else branch as 0, meaning no
										// rotation. Any failure, such as no DATA column, also
										// leaves 0.
										orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

										if (orientation == ExifInterface.ORIENTATION_NORMAL) {
											orientation = 0;
										} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
											orientation = 90;
										} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
											orientation = 180;
										} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
											orientation = 270;
										} else {
											orientation = 0;
										}
									} catch (Exception e) {
										// ignore
									}
								}
							}

							cur.close();
						}
	  
						if (orientation != 0) {
							Matrix matrix = new Matrix();  
							matrix.postRotate(orientation);

							mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
						}
					}
				}
			}

			break;

			default:
			super.onActivityResult(requestCode, resultCode, data);

			break;
		}

		// Shows the picture in place of the choose button, the reverse of onImageRemoval.
		if (mBitmap != null) {
			ImageView iv = (ImageView) findViewById(R.id.imageButton);
			iv.setVisibility(View.VISIBLE);
			iv.setImageBitmap(mBitmap);

			// update clear button
			ImageView remb = (ImageView) findViewById(R.id.removeButton);
			remb.setVisibility(View.VISIBLE);
			Button cb = (Button) findViewById(R.id.b_choose);
			cb.setVisibility(View.GONE);
		}
	}

	/**
	 * The chosen image's URI returns to onActivityResult under code 1901; if no app can handle the
	 * intent, nothing happens.
	 */
	void actuallyPickImage() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		intent.setType("image/*");

		try {
			startActivityForResult(intent, 1901);
		} catch (Exception e) {
			new StringBuilder()
				.append("onChooseImageButtonClick(): ")
				.append(e);
		}
	}

	/**
	 * A MediaStore row is created first to receive the photo; its URI goes into App.mCameraTempUri
	 * and the default preferences and is handed to the camera with read and write grants. If the
	 * insert returns null, no camera is started.
	 */
	void actuallyShootPicture() {
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

		ContentValues values = new ContentValues(1);

		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

		App.mCameraTempUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (App.mCameraTempUri != null)
			prefs.edit().putString("mCameraTempUri", App.mCameraTempUri.toString()).apply();

		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
			Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		if (App.mCameraTempUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, App.mCameraTempUri);

			try {
				startActivityForResult(intent, 1905);
			} catch (Exception e) {
				new StringBuilder()
					.append("TAKE_PROFILE_PIC: ")
					.append(e);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 49568: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length < 2
						|| grantResults[0] != PackageManager.PERMISSION_GRANTED
						|| grantResults[1] != PackageManager.PERMISSION_GRANTED) {
					finish();
				}
				break;
			}
			case 78946125: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length == 0
						|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					return;
				} else {
					actuallyPickImage();
				}
				break;
			}
			case 78946123: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length == 0
						|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					return;
				} else {
					actuallyShootPicture();
				}
				break;
			}
			default:
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
