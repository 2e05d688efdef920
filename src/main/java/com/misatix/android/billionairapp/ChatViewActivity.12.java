/*
 * Shows a chat as a list of notes and runs a background loop that, once a second, removes notes
 * whose auto-delete time has passed. The same loop updates a countdown label for one popped-up
 * note. It reads the list adapter's items and deletes the expired note from storage. It then hands
 * that note to the UI thread through a shared field and a zero progress value. Nested adapters
 * build chat rows by view type and an emoji image grid, and an image getter fills placeholder
 * drawables with images loaded from local files for HTML text.
 */
package com.misatix.android.billionairapp;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ChatViewActivity extends AppCompatActivity {

    private boolean isUsingSecureFlag;

    /**
     * Also the loop's run condition: the background loop keeps ticking while this field is
     * non-null, so setting it to null ends the task after its current sleep.
     */
    private CountdownDeleteTask mCountdownDeleteTask = null;
    /**
     * The countdown is written into this label only for the note whose id equals
     * poppedUpCountdownId, and both are reset when a deletion is posted; an id of zero matches no
     * tracked note.
     */
    static TextView poppedUpRemainingTime = null;
    static long poppedUpCountdownId = 0;

    private class CountdownDeleteTask extends AsyncTask<Void, Long, Boolean> {

        /**
         * Set on the background thread when a note expires, then read and cleared on the UI thread
         * in onProgressUpdate.
         */
        DataAdapter.BotherMeNoteInfo noteToDelete = null;

        @Override
        protected Boolean doInBackground(Void... params) {

            while (mCountdownDeleteTask != null) {
                ChatAdapter cda = (ChatAdapter) (getListAdapter());
                if (cda != null) {
                    // Local clock shifted by the server offset, which is multiplied by 1000
                    // because the offset is held in seconds while times here are in milliseconds.
                    long now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
                    long expiresAtMillis = 0;
                    for (int i = 0; i < cda.getCount(); i++) {
                        DataAdapter.BotherMeNoteInfo note = (DataAdapter.BotherMeNoteInfo) cda.getItem(i);
                        if (note != null) {
                            boolean hasAutoDelete = false;
                            // Only notes with a positive receive time and a send state outside 1
                            // to 4 take part in auto-delete; getItemViewType uses the same test.
                            if (note.getReceiveTime() > 0 && note.getSendState() != 4 && note.getSendState() != 1 && note.getSendState() != 2 && note.getSendState() != 3)
                                hasAutoDelete = true;
                            long noteUnix = note.getReceiveTime();
                            long deleteAfterSec = note.getAutoDeleteTime();
                            if (hasAutoDelete && deleteAfterSec > 0) {
                                // Receive time is in milliseconds and the delete delay in seconds;
                                // e.g. received at 1,000,000 with a delay of 30 gives expiry at
                                // 1,030,000.
                                expiresAtMillis = noteUnix + (deleteAfterSec * 1000);
                                // Expired: its notification, keyed by the note id plus a fixed
                                // offset, is cancelled before the note is deleted from storage.
                                if (expiresAtMillis <= now) {
                                    ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) (note.getId() + 13372344));
                                    DataAdapter.DeleteNote(note.getId());
                                    noteToDelete = note;
                                    // Stops the scan at the first expiry, so at most one note is
                                    // removed per tick; other expired notes wait for later ticks.
                                    break;
                                } else if (note.getId() == poppedUpCountdownId) {
                                    publishProgress(expiresAtMillis - now);
                                }
                            }
                        }
                    }
                    boolean shouldClearTypingNote = isUsingSecureFlag;
                }

                // Zero signals the UI thread to drop noteToDelete from the adapter; the adapter
                // itself is only changed there, not on this background thread.
                if (noteToDelete != null) {
                    publishProgress(0L);
                }
                // One-second tick; an interrupt just cuts the sleep short and the loop goes on.
                try {
                    //noinspection BusyWait
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {

                }
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            // A zero value means the deletion posted above; the adapter removal and refresh must
            // run here on the UI thread.
            if (progress[0] == 0) {
                ChatAdapter cda = (ChatAdapter) (getListAdapter());
                cda.remove(noteToDelete);
                noteToDelete = null;
                cda.notifyDataSetChanged();
            }

            if (poppedUpRemainingTime != null) {
                // Any deletion, not only of the popped-up note, blanks the label and resets the
                // tracked id.
                if (progress[0] == 0) {
                    poppedUpRemainingTime.setBackgroundColor(0);
                    poppedUpRemainingTime.setText("");
                    poppedUpRemainingTime = null;
                    poppedUpCountdownId = 0;
                } else if (progress[0] < 3600 * 1000) {
                    SimpleDateFormat sdf = new SimpleDateFormat(" m:ss ", getResources().getConfiguration().locale);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    poppedUpRemainingTime.setText(sdf.format(new Date(progress[0])));
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat(" H:mm:ss ", getResources().getConfiguration().locale);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    poppedUpRemainingTime.setText(sdf.format(new Date(progress[0])));
                }
            }
        }
    }

    /**
     * Supplies one square image per EmojiSupport.mEmoPics entry; items carry no data, so callers
     * work by position.
     */
    public class ImageAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(ChatViewActivity.this);
                // 48 density-independent pixels converted to pixels, e.g. 96 at density 2.0; the
                // padding below is in raw pixels.
                imageView.setLayoutParams(new AbsListView.LayoutParams((int) (48 * getResources().getDisplayMetrics().density), (int) (48 * getResources().getDisplayMetrics().density)));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }

            imageView.setImageResource(EmojiSupport.mEmoPics[position]);
            return imageView;
        }

        public int getCount() {
            return EmojiSupport.mEmoPics.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }
    }

    /**
     * Row adapter for notes; the three view types from getItemViewType pick the layout that
     * getView inflates.
     */
    class ChatAdapter extends ArrayAdapter<DataAdapter.BotherMeNoteInfo> {
        public ChatAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getItemViewType(int position) {
            DataAdapter.BotherMeNoteInfo note = (DataAdapter.BotherMeNoteInfo) getItem(position);
            // A null item gets type 2, the date row layout.
            if (null == note) {
                return 2;
            }
            boolean hasAutoDelete = false;
            if (note.getReceiveTime() > 0 && note.getSendState() != 4 && note.getSendState() != 1 && note.getSendState() != 2 && note.getSendState() != 3)
                hasAutoDelete = true;

            // Type 1, the chat_row1 layout, is for plain notes with no sheet type, photo, video,
            // event, file offer or order, payment, or selfie check on an auto-delete note;
            // everything else is type 0.
            if (note.getSheetType() < 0 && !note.hasPhoto() && !note.hasVideo() && !note.hasEvent() && !note.isFileOffer() && !note.isFileOrder() && !note.isPayment() && !(note.hasSelfieCheckSet() && hasAutoDelete)) return 1;

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup par) {
            View v = convertView;

            // A recycled view is reused as is, so it must already have the layout of this
            // position's type; bindView fills it in either case.
            if (v == null) {
                int type = getItemViewType(position);

                LayoutInflater vi = getLayoutInflater();
                v = vi.inflate(type == 0 ? R.layout.chat_row :
                                type == 1 ? R.layout.chat_row1 : R.layout.chat_date,
                        par, false);
            }

            bindView(position, v);

            return v;
        }

    }

    enum EncPwAlertMode {
        CHANGE,
        DELETE,
        SHOW
    }

    public class URLImageParser implements Html.ImageGetter {
        Context c;
        View container;

        public URLImageParser(View t, Context c) {
            this.c = c;
            this.container = t;
        }

        /**
         * Returns an empty placeholder at once; the background task fills it in and relays out the
         * container once the image has loaded.
         */
        public Drawable getDrawable(String source) {
            URLDrawable urlDrawable = new URLDrawable();

            // load the actual image in the background
            ImageGetterAsyncTask asyncTask =
                    new ImageGetterAsyncTask(urlDrawable);

            asyncTask.execute(source);

            // return reference to URLDrawable which is filled with the actual image
            // once it has been loaded
            return urlDrawable;
        }

        public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
            URLDrawable urlDrawable;

            public ImageGetterAsyncTask(URLDrawable d) {
                this.urlDrawable = d;
            }

            @Override
            protected Drawable doInBackground(String... params) {
                String source = params[0];
                return fetchDrawable(source);
            }

            @Override
            protected void onPostExecute(Drawable result) {
                // A file that failed to load leaves the placeholder without a drawable, so it
                // draws nothing.
                if (result == null)
                    return;

                // set the correct bounds according to the loaded image
                urlDrawable.setBounds(0, 0, 0 + result.getIntrinsicWidth(), 0
                        + result.getIntrinsicHeight());

                // change the reference of the current drawable to the loaded image
                urlDrawable.drawable = result;

                // lay out the container again to show the image
                URLImageParser.this.container.requestLayout();
            }

            /***
             * Loads the Drawable from a local file path
             */
            public Drawable fetchDrawable(String urlString) {
                // The source string is treated as a local file path; any failure to open or decode
                // yields null.
                try {
                    InputStream is = new FileInputStream(new File(urlString));
                    Drawable drawable = Drawable.createFromStream(is, "src");
                    if (drawable == null)
                        return null;
                    drawable.setBounds(0, 0, 0 + drawable.getIntrinsicWidth(), 0
                            + drawable.getIntrinsicHeight());
                    return drawable;
                } catch (Exception e) {
                    return null;
                }
            }

        }
    }

    /***
     * The Drawable that will be used by URLImageParser to replace the
     * <img> tag
     */
    public class URLDrawable extends BitmapDrawable {
        // placeholder shown until the actual image has been loaded
        protected Drawable drawable;

        /**
         * Draws nothing until onPostExecute has set the loaded drawable.
         */
        @Override
        public void draw(Canvas canvas) {
            // draw the loaded image, if any
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }
}
