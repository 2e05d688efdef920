package com.misatix.android.billionairapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;

/** Shared steps of the notes and calendar tests: the chat a note starts from, waiting, touches. */
final class NoteTestSupport {
    private NoteTestSupport() { }

    /** The chat screen with chatWith, as the chat list opens it. */
    static ChatViewActivity openChat(String chatWith) {
        Intent i = new Intent(App.getContext(), ChatViewActivity.class);
        i.putExtra("EXTRA_CHAT_WITH", chatWith);
        ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    /** The chat's current note, stored as ChatViewActivity.ensureExistingNote creates it. */
    static DataAdapter.BotherMeNoteInfo newChatNote(ChatViewActivity chat, String chatWith) {
        long now = System.currentTimeMillis();
        DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0, now, now + 7 * 86400000L, -1);
        note.setText("");
        note.setMsgTo(chatWith);
        note.setMsgGroup(chatWith);
        DataAdapter db = new DataAdapter();
        db.open(false);
        db.createBotherMeNote(note);
        db.close();
        chat.mInfo = note;
        return note;
    }

    static DataAdapter.BotherMeNoteInfo fetch(long id) {
        DataAdapter db = new DataAdapter();
        db.open(true);
        DataAdapter.BotherMeNoteInfo n = db.fetchBotherMeNote(id);
        db.close();
        return n;
    }

    /** Waits (at most 20 s) for the condition while running the main looper's posted work. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the activity has finished (e.g. after its background save). */
    static void waitForFinish(Activity a) {
        waitFor(a::isFinishing);
    }

    /** One touch event with one or more fingers at (x0,y0,x1,y1,...), sent to the view. */
    static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        // the editors redraw and take new positions at most every 33 ms
        try { Thread.sleep(40); } catch (InterruptedException ex) { throw new RuntimeException(ex); }
    }

    /**
     * The device's calendar provider (com.android.calendar), which Robolectric lacks: it keeps the
     * rows inserted per table (calendars, events, reminders, attendees) and answers queries on
     * calendars from them.
     */
    public static class CalendarProvider extends ContentProvider {
        static final Map<String, List<ContentValues>> rows = new HashMap<>();

        static List<ContentValues> rows(String table) {
            return rows.computeIfAbsent(table, t -> new ArrayList<>());
        }

        @Override public boolean onCreate() { rows.clear(); return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (ContentValues v : rows(uri.getPathSegments().get(0))) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) row[i] = v.get(projection[i]);
                c.addRow(row);
            }
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            List<ContentValues> table = rows(uri.getPathSegments().get(0));
            ContentValues v = new ContentValues(values);
            v.put("_id", table.size() + 1L);
            table.add(v);
            return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), table.size());
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }
}
