/*
 * Drives each note editor end to end under Robolectric, starting from a chat screen with a freshly
 * stored note and passing every activity result back to its caller by hand. A test reads the next
 * started intent from the caller's shadow, builds the named activity with build, acts on its views
 * or touch surface, and waits for it to finish. It then hands the result code and intent back with
 * returnResult or receiveResult. The stored note is read back through fetch or savedPaths and
 * compared with what the touches should have produced, including coordinates converted from screen
 * pixels to sheet units. The text, drawing and photo editors are covered this way, plus the photo
 * gallery of one chat.
 */
package com.misatix.android.billionairapp;

import static com.misatix.android.billionairapp.NoteTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The note editors as the chat starts them. */
@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest {
    /**
     * A 32-character hex chat id; newChatNote stores it as both the recipient and the group of the
     * note under test.
     */
    private static final String CHAT = "0123456789abcdef0123456789abcdef";

    /** Starts the activity the intent names, as the chat would for its startActivityForResult. */
    private static <T extends Activity> T build(Class<T> cls, Intent started) {
        // Fails at once if the chat or editor started a different activity than expected, before
        // any of its views are touched.
        assertEquals(cls.getName(), started.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its views and any picker
        // it starts on launch exist when this returns.
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    /** Hands the finished picker's result back to the activity that started it. */
    private static void returnResult(Activity caller, ShadowActivity.IntentForResult req, Activity picker) {
        // The picker's result code and intent come from its own shadow; the colour pickers put
        // their answer in the result code, not in the intent.
        shadowOf(caller).receiveResult(req.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void textNote_styledAndSaved_chatShowsIt() {
        ChatViewActivity chat = openChat(CHAT);
        DataAdapter.BotherMeNoteInfo note = newChatNote(chat, CHAT);
        // This choice id makes the chat start TextNoteActivity for a result under request code 0,
        // as the next lines check.
        chat.choiceChosen(2374001, false);
        ShadowActivity.IntentForResult toEditor = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(0, toEditor.requestCode);
        TextNoteActivity text = build(TextNoteActivity.class, toEditor.intent);

        // an empty note asks for the text colour first; the colour comes back as the result code
        ShadowActivity.IntentForResult toColor = shadowOf(text).getNextStartedActivityForResult();
        assertEquals(1902, toColor.requestCode);
        assertTrue(toColor.intent.getBooleanExtra("EXTRA_FOR_TEXT", false));
        ChoosePaintColorActivity colorPicker = build(ChoosePaintColorActivity.class, toColor.intent);
        View colorView = colorPicker.findViewById(R.id.colorView);
        // The surface callback is called by hand with a 400 x 400 size before any touch, so the
        // picker knows the area it maps touches onto.
        colorPicker.surfaceChanged(((SurfaceView) colorView).getHolder(), 0, 400, 400);
        touch(colorView, MotionEvent.ACTION_DOWN, 225, 175);
        touch(colorView, MotionEvent.ACTION_UP, 225, 175);
        assertTrue(colorPicker.isFinishing());
        int color = shadowOf(colorPicker).getResultCode();
        // The returned colour must be opaque (alpha byte 0xff) but not plain black, which shows
        // the touch at (225,175) picked a colour.
        assertEquals(0xff000000, color & 0xff000000);
        assertNotEquals(0xff000000, color);
        returnResult(text, toColor, colorPicker);

        // font size 48, right aligned
        shadowOf(text).clickMenuItem(R.id.text_changeFont);
        ShadowActivity.IntentForResult toFont = shadowOf(text).getNextStartedActivityForResult();
        assertEquals(1904, toFont.requestCode);
        ChooseFontActivity font = build(ChooseFontActivity.class, toFont.intent);
        Spinner size = font.findViewById(R.id.fontsize);
        // Index 9 of the size spinner is expected to hold 48, which is checked later against the
        // saved font size.
        size.setSelection(9); // 48
        font.findViewById(R.id.alignRight).performClick();
        font.onSaveButtonClick(null);
        returnResult(text, toFont, font);

        // paper colour: the hue under the finger, written to the note by the picker itself
        shadowOf(text).clickMenuItem(R.id.text_changeColor);
        ShadowActivity.IntentForResult toSheet = shadowOf(text).getNextStartedActivityForResult();
        assertEquals(1901, toSheet.requestCode);
        // The note id travels in EXTRA_ID; the saved hue of 90 checked at the end shows the sheet
        // picker stored it on that note.
        assertEquals(note.getId(), toSheet.intent.getLongExtra("EXTRA_ID", -1));
        ChooseSheetColorActivity sheet = build(ChooseSheetColorActivity.class, toSheet.intent);
        View ring = sheet.findViewById(R.id.colorView);
        sheet.surfaceChanged(((SurfaceView) ring).getHolder(), 0, 400, 400);
        touch(ring, MotionEvent.ACTION_DOWN, 200, 350);
        touch(ring, MotionEvent.ACTION_UP, 200, 350);
        // Unlike the colour picker above, whose finishing is asserted at once, the sheet picker is
        // waited for while the main looper runs.
        waitForFinish(sheet);
        // The hue under (200,350) on the 400 x 400 ring comes back as the result code, 90 here.
        assertEquals(90, shadowOf(sheet).getResultCode());
        returnResult(text, toSheet, sheet);

        EditText field = text.findViewById(R.id.editTextField);
        field.setText("Meet me at noon");
        text.findViewById(R.id.saveButton).performClick();
        // The save finishes the editor only after its work completes, so the looper is pumped
        // until then, before the result is read.
        waitForFinish(text);
        assertEquals(Activity.RESULT_OK, shadowOf(text).getResultCode());
        Intent result = shadowOf(text).getResultIntent();
        assertEquals(note.getId(), result.getLongExtra("EXTRA_ID", -1));

        // Every choice made in the pickers must reach the stored note: the typed text, the picked
        // paint colour, size 48, right alignment, hue 90 and sheet type 0.
        DataAdapter.BotherMeNoteInfo saved = fetch(note.getId());
        assertEquals("Meet me at noon", saved.getText());
        assertEquals(color, saved.getPaintColor());
        assertEquals(48, saved.getFontSize());
        assertEquals(Gravity.RIGHT, saved.getFontAlign());
        assertEquals(90, saved.getHueValue());
        assertEquals(0, saved.getSheetType());
        // A new DataAdapter is used here only for getFileStreamPath; the rendered result image and
        // the preview must both be non-empty files.
        DataAdapter files = new DataAdapter();
        assertTrue(files.getFileStreamPath(DataAdapter.getResultFileName(note.getId())).length() > 0);
        assertTrue(files.getFileStreamPath(DataAdapter.getPreviewFileName(note.getId())).length() > 0);

        // the chat takes the result: the rendered note replaces the text input
        shadowOf(chat).receiveResult(toEditor.intent, Activity.RESULT_OK, result);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.edit_sheet_image).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.edit_text).getVisibility());
        // After taking the result, the chat's current note must still be the one just edited.
        assertEquals(note.getId(), chat.mInfo.getId());
    }

    /** The drawing editor on a fresh chat note, with its pen colour answered and its surface up. */
    private static DrawNoteActivity openDrawing(ShadowActivity.IntentForResult toEditor, int penColor) {
        // The chat starts every editor under request code 0; the drawing editor then asks for a
        // pen colour under 1801 straight away.
        assertEquals(0, toEditor.requestCode);
        DrawNoteActivity draw = build(DrawNoteActivity.class, toEditor.intent);
        ShadowActivity.IntentForResult toColor = shadowOf(draw).getNextStartedActivityForResult();
        assertEquals(1801, toColor.requestCode);
        // The pen colour is answered as the result code, the same way the colour picker answers,
        // with an empty intent.
        shadowOf(draw).receiveResult(toColor.intent, penColor, new Intent());
        SurfaceView surface = draw.findViewById(R.id.surfaceView);
        // The surface callbacks are called by hand with the view's current width and height, so
        // the editor has its surface before the first stroke.
        draw.surfaceCreated(surface.getHolder());
        draw.surfaceChanged(surface.getHolder(), 0, surface.getWidth(), surface.getHeight());
        return draw;
    }

    /**
     * One straight stroke: down at the start, a single move to the end, and up there; touch sleeps
     * 40 ms after each event so the editor takes every position.
     */
    private static void stroke(View surface, float x0, float y0, float x1, float y1) {
        touch(surface, MotionEvent.ACTION_DOWN, x0, y0);
        touch(surface, MotionEvent.ACTION_MOVE, x1, y1);
        touch(surface, MotionEvent.ACTION_UP, x1, y1);
    }

    /**
     * Reads back the strokes stored for the note; the adapter is closed in finally, so a failing
     * read does not leave it open.
     */
    private static java.util.ArrayList<DrawingHelpers.DrawingPath> savedPaths(long id) throws Exception {
        DataAdapter db = new DataAdapter();
        db.open(true);
        try {
            return db.getPathsFromDrawingFile(id);
        } finally {
            db.close();
        }
    }

    /**
     * Smallest x over both ends of every line of a path; a path with no lines yields
     * Float.MAX_VALUE.
     */
    private static float minX(DrawingHelpers.DrawingPath p) {
        float m = Float.MAX_VALUE;
        for (DrawingHelpers.Line l : p.lines) m = Math.min(m, Math.min(l.x0, l.x1));
        return m;
    }

    /**
     * Largest x over both ends of every line; a path with no lines yields -Float.MAX_VALUE.
     */
    private static float maxX(DrawingHelpers.DrawingPath p) {
        float m = -Float.MAX_VALUE;
        for (DrawingHelpers.Line l : p.lines) m = Math.max(m, Math.max(l.x0, l.x1));
        return m;
    }

    @Test
    public void drawing_penEraserUndo_saved() throws Exception {
        ChatViewActivity chat = openChat(CHAT);
        DataAdapter.BotherMeNoteInfo note = newChatNote(chat, CHAT);
        // Any opaque colour other than black will do; the saved stroke must carry exactly this
        // value.
        int pen = 0xff2040c0;
        chat.choiceChosen(2374002, false);
        ShadowActivity.IntentForResult toEditor = shadowOf(chat).getNextStartedActivityForResult();
        DrawNoteActivity draw = openDrawing(toEditor, pen);
        View surface = draw.findViewById(R.id.surfaceView);
        // Three horizontal strokes 80 px apart, each from x 40 to x 120.
        stroke(surface, 40, 40, 120, 40);   // A
        stroke(surface, 40, 120, 120, 120); // B
        stroke(surface, 40, 200, 120, 200); // C
        // One click on this button switches the editor from pen to eraser; a second click, as in
        // the next test, switches it to resize mode.
        draw.findViewById(R.id.drawEraseMode).performClick(); // eraser
        // The eraser touch at (80,42) lies 2 px below A and 78 px above B, so only A is hit.
        touch(surface, MotionEvent.ACTION_DOWN, 80, 42);
        touch(surface, MotionEvent.ACTION_UP, 80, 42);        // wipes A only
        // Undo removes the most recent stroke, C, so B is the only path left.
        shadowOf(draw).clickMenuItem(R.id.draw_undo);          // takes C back

        draw.findViewById(R.id.saveButton).performClick();
        waitForFinish(draw);
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
        Intent result = shadowOf(draw).getResultIntent();
        assertEquals(note.getId(), result.getLongExtra("EXTRA_ID", -1));

        java.util.ArrayList<DrawingHelpers.DrawingPath> paths = savedPaths(note.getId());
        assertEquals(1, paths.size());
        DrawingHelpers.DrawingPath b = paths.get(0);
        assertEquals(pen, b.paintColor);
        // Paths are stored in drawing units, not screen pixels; B was drawn at screen y 120, so
        // its stored y gives the scale. For example, a stored y of 60 gives s = 2, and B's ends at
        // screen x 40 and 120 must then be stored near 20 and 60.
        float y = b.lines.get(0).y0;
        float s = 120 / y; // screen pixels per drawing unit
        assertEquals(40 / s, minX(b), 0.5f);
        assertEquals(120 / s, maxX(b), 0.5f);
        DataAdapter.BotherMeNoteInfo saved = fetch(note.getId());
        // hasDrawing together with a non-empty result file shows that the save also rendered the
        // image.
        assertTrue(saved.hasDrawing());
        assertTrue(new DataAdapter().getFileStreamPath(DataAdapter.getResultFileName(note.getId())).length() > 0);

        shadowOf(chat).receiveResult(toEditor.intent, Activity.RESULT_OK, result);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.edit_sheet_image).getVisibility());

        // opened again, its one stroke undone and the edit discarded: the saved drawing stays
        chat.choiceChosen(2374002, false);
        // The same choice reopens the drawing editor; undoing its one loaded stroke and leaving
        // through the home button must not write the edit.
        DrawNoteActivity again = build(DrawNoteActivity.class, shadowOf(chat).getNextStartedActivityForResult().intent);
        shadowOf(again).clickMenuItem(R.id.draw_undo);
        shadowOf(again).clickMenuItem(android.R.id.home);
        // The stored drawing still holds B alone.
        assertEquals(1, savedPaths(note.getId()).size());
    }

    /** In resize mode a one-finger drag moves the last stroke and a pinch scales it. */
    @Test
    public void drawing_dragMovesAndPinchScalesLastStroke() throws Exception {
        ChatViewActivity chat = openChat(CHAT);
        DataAdapter.BotherMeNoteInfo note = newChatNote(chat, CHAT);
        chat.choiceChosen(2374002, false);
        // The pen colour plays no part in this test.
        DrawNoteActivity draw = openDrawing(shadowOf(chat).getNextStartedActivityForResult(), 0xff000000);
        View surface = draw.findViewById(R.id.surfaceView);
        stroke(surface, 100, 100, 200, 100); // A stays put
        stroke(surface, 100, 200, 200, 200); // B, the last one
        // Two clicks on the mode button take the editor from pen to eraser to resize.
        draw.findViewById(R.id.drawEraseMode).performClick();
        draw.findViewById(R.id.drawEraseMode).performClick(); // resize mode

        // The drag starts at (150,300), well away from B at y 200, and still moves B, so the
        // gesture need not touch the stroke it acts on.
        touch(surface, MotionEvent.ACTION_DOWN, 150, 300);
        touch(surface, MotionEvent.ACTION_MOVE, 165, 310);
        touch(surface, MotionEvent.ACTION_MOVE, 180, 320);
        // A net move of 30 right and 20 down puts B's ends at (130,220) and (230,220).
        touch(surface, MotionEvent.ACTION_UP, 180, 320);      // B moved by (30, 20)

        touch(surface, MotionEvent.ACTION_DOWN, 130, 300);
        // The second finger comes down 100 px from the first; its pointer index is packed into the
        // action above ACTION_POINTER_INDEX_SHIFT.
        touch(surface, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 300, 230, 300);
        touch(surface, MotionEvent.ACTION_MOVE, 105, 300, 255, 300);
        // At 200 px apart the factor is 2: around B's centre (180,220) the ends go from 130 and
        // 230 to 80 and 280, and y stays 220 because B is horizontal.
        touch(surface, MotionEvent.ACTION_MOVE, 80, 300, 280, 300); // fingers twice as far apart
        touch(surface, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 300, 280, 300);
        touch(surface, MotionEvent.ACTION_UP, 80, 300);

        draw.findViewById(R.id.saveButton).performClick();
        waitForFinish(draw);
        java.util.ArrayList<DrawingHelpers.DrawingPath> paths = savedPaths(note.getId());
        assertEquals(2, paths.size());
        DrawingHelpers.DrawingPath a = paths.get(0), b = paths.get(1);
        // A was drawn at screen y 100, so this gives screen pixels per drawing unit; A's x range
        // of 100 to 200 must be unchanged.
        float s = 100 / a.lines.get(0).y0;
        assertEquals(100 / s, minX(a), 0.5f);
        assertEquals(200 / s, maxX(a), 0.5f);
        // B: centre (150,200) moved to (180,220), then twice as wide around that centre
        assertEquals(80 / s, minX(b), 0.5f);
        assertEquals(280 / s, maxX(b), 0.5f);
        // Every segment of B keeps y at 220 pixels, so neither the drag nor the pinch tilted it.
        for (DrawingHelpers.Line l : b.lines) {
            assertEquals(220 / s, l.y0, 0.5f);
            assertEquals(220 / s, l.y1, 0.5f);
        }
    }

    @Test
    public void photoNote_galleryPhotoPlacedScaledThenRemoved() throws Exception {
        // Storage permission is granted before the chat opens; with it, the photo choice starts an
        // ACTION_PICK intent under request code 1901, as asserted below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatViewActivity chat = openChat(CHAT);
        DataAdapter.BotherMeNoteInfo note = newChatNote(chat, CHAT);
        chat.choiceChosen(2374009, false);
        ShadowActivity.IntentForResult toGallery = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(1901, toGallery.requestCode);
        assertEquals(Intent.ACTION_PICK, toGallery.intent.getAction());

        // An 80 x 60 red PNG written to the cache dir is returned as the picked image by file URI;
        // its size sets the initial scale computed below.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Bitmap bm = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Handing the picked URI to the chat stores the photo on the note and then starts
        // PhotoNoteActivity for a result, both checked next.
        shadowOf(chat).receiveResult(toGallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(fetch(note.getId()).hasPhoto());
        ShadowActivity.IntentForResult toEditor = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(0, toEditor.requestCode);
        PhotoNoteActivity photo = build(PhotoNoteActivity.class, toEditor.intent);
        SurfaceView surface = photo.findViewById(R.id.surfaceView);
        photo.surfaceCreated(surface.getHolder());
        photo.surfaceChanged(surface.getHolder(), 0, surface.getWidth(), surface.getHeight());
        // the sheet's drawing area, as the editor fits it into the surface (458 x 407 units)
        float w = surface.getWidth(), h = surface.getHeight();
        // Fits the 458 x 407 sheet into the surface while keeping its aspect ratio. For example, a
        // 916 x 1000 surface gives 916 * 407 / 458 = 814, and 1000 > 814, so h becomes 814 and w
        // stays 916.
        if (h > w * 407 / 458) h = w * 407 / 458; else w = h * 458 / 407;
        // The photo starts as large as its tighter side allows; with the example above, min(916 /
        // 80, 814 / 60) = min(11.45, 13.57) = 11.45. The pinch later multiplies this scale.
        float initialScale = Math.min(w / 80, h / 60);

        // The drag starts at the area's centre and moves 20 right and 10 down in two steps,
        // shifting the photo's centre by that much.
        float cx = w / 2, cy = h / 2;
        touch(surface, MotionEvent.ACTION_DOWN, cx, cy);
        touch(surface, MotionEvent.ACTION_MOVE, cx + 10, cy + 5);
        touch(surface, MotionEvent.ACTION_MOVE, cx + 20, cy + 10);
        touch(surface, MotionEvent.ACTION_UP, cx + 20, cy + 10);
        cx += 20;
        cy += 10;
        // Two fingers 20 px apart around the new centre spread to 60 px apart, which scales the
        // photo by 3.
        touch(surface, MotionEvent.ACTION_DOWN, cx - 10, cy);
        touch(surface, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 10, cy, cx + 10, cy);
        touch(surface, MotionEvent.ACTION_MOVE, cx - 20, cy, cx + 20, cy);
        touch(surface, MotionEvent.ACTION_MOVE, cx - 30, cy, cx + 30, cy); // three times as far apart
        touch(surface, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 30, cy, cx + 30, cy);
        touch(surface, MotionEvent.ACTION_UP, cx - 30, cy);

        photo.findViewById(R.id.saveButton).performClick();
        waitForFinish(photo);
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        assertEquals(note.getId(), shadowOf(photo).getResultIntent().getLongExtra("EXTRA_ID", -1));
        DataAdapter.BotherMeNoteInfo placed = fetch(note.getId());
        assertTrue(placed.hasScaledPhoto());
        // Saved values are in sheet units, screen pixels times 458 / w. With w 916, a centre at
        // (478,417) is stored as (239,208), truncated by the int cast, and the scale as 3 * 11.45
        // * 0.5, about 17.18.
        assertEquals((int) (cx * 458 / w), placed.getPhotoCenterX());
        assertEquals((int) (cy * 458 / w), placed.getPhotoCenterY());
        assertEquals(3 * initialScale * 458 / w, placed.getPhotoScale(), 0.01f);
        // The placed photo must also be rendered into the result image.
        assertTrue(new DataAdapter().getFileStreamPath(DataAdapter.getResultFileName(note.getId())).length() > 0);
        shadowOf(chat).receiveResult(toEditor.intent, Activity.RESULT_OK, shadowOf(photo).getResultIntent());

        // the note has a photo now, so the same choice opens the editor again: remove the photo
        chat.choiceChosen(2374009, false);
        toEditor = shadowOf(chat).getNextStartedActivityForResult();
        photo = build(PhotoNoteActivity.class, toEditor.intent);
        // The note already has a photo, so the same choice opens the editor directly; its close
        // button drops the photo and still returns RESULT_OK.
        photo.findViewById(R.id.closeButton).performClick();
        waitForFinish(photo);
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        assertFalse(fetch(note.getId()).hasPhoto());
    }

    /**
     * Stores a note of the given type in a chat, sent at sentTime, and writes a 20 x 20 PNG to its
     * photo file; it returns the id that createBotherMeNote set on the note.
     */
    private static long storedPhotoNote(String group, int type, long sentTime) throws Exception {
        DataAdapter.BotherMeNoteInfo n = new DataAdapter.BotherMeNoteInfo(type, sentTime, 0, -1);
        n.setMsgTo(group);
        n.setMsgGroup(group);
        n.setSentTime(sentTime);
        DataAdapter db = new DataAdapter();
        db.open(false);
        db.createBotherMeNote(n);
        db.close();
        Bitmap bm = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // The photo file is written after the database row, using the id the insert assigned.
        try (FileOutputStream out = new FileOutputStream(db.getPhotoFile(n.getId()))) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return n.getId();
    }

    /** The chat's photos as pages, opened on the tapped note; a tap opens the viewer. */
    @Test
    public void gallery_listsChatPhotosAndOpensOneThroughFileProvider() throws Exception {
        String chat = "fedcba9876543210fedcba9876543210";
        long now = System.currentTimeMillis();
        // Four notes are stored, and only the two type-2 notes of this chat should become pages:
        // one three days old, and the tapped one five seconds old.
        storedPhotoNote(chat, 2, now - 3 * 86400000L);
        long tapped = storedPhotoNote(chat, 2, now - 5000);
        storedPhotoNote(chat, 0, now - 4000);                  // text only: not a page
        storedPhotoNote("0000000000000000000000000000000f", 2, now); // another chat

        Intent i = new Intent(App.getContext(), GalleryActivity.class); // as the chat's tap on a photo note
        i.putExtra("chatWith", chat);
        i.putExtra("noteId", tapped);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, i).setup().get();
        // The main looper is idled so the gallery's posted work has loaded its pages before they
        // are counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView pages = gallery.findViewById(R.id.recyclerView);
        assertEquals(2, pages.getAdapter().getItemCount());
        // The title follows the page the gallery opened on; the tapped note, five seconds old, is
        // titled justNow.
        assertEquals(gallery.getString(R.string.justNow), gallery.getTitle().toString());

        File file = new DataAdapter().getPhotoFile(tapped);
        // The authority is the package name plus ".fileprovider"; the view intent built here is
        // the one the tap is expected to start.
        Uri uri = FileProvider.getUriForFile(gallery, gallery.getPackageName() + ".fileprovider", file);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/gif");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "Viewer";
        // Registering a resolver for this exact intent lets the package manager find an activity
        // for the ACTION_VIEW intent.
        shadowOf(gallery.getPackageManager()).addResolveInfoForIntent(view, viewer);

        // The tapped note is expected at adapter position 1, after the older photo.
        RecyclerView.ViewHolder page = pages.findViewHolderForAdapterPosition(1);
        assertNotNull("page of the tapped note is shown", page);
        page.itemView.findViewById(R.id.mainImage).performClick();
        Intent started = shadowOf(gallery).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(uri, started.getData());
        // A content URI with the read-grant flag lets the outside viewer open the file through the
        // provider.
        assertEquals("content", started.getData().getScheme());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
