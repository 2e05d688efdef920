/*
 * Handles a chat note's input area and attaching an image to it. updateCurrentNote reloads the
 * note into mInfo and switches the input row between the text editor and a preview of the note's
 * photo, video, audio or event. SkipCropping takes a picked image URI, checks its first bytes,
 * decodes and rotates it, saves it as the note's photo and can then refresh the view. It relies on
 * mInfo, so updateCurrentNote must have loaded a note first. onSelfieCheckNew records the chat
 * partner and opens SelfieCheckActivity.
 */
package com.misatix.android.billionairapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChatViewActivity extends AppCompatActivity {

	/**
	 * Static, so every instance shares it; used only to run the hiding of insertEmo and micro on a
	 * later pass of the message loop, after the current layout work.
	 */
	public static Handler myHandler = new Handler();
	/**
	 * The note being edited: replaced by updateCurrentNote, then read and written back by
	 * SkipCropping.
	 */
	DataAdapter.BotherMeNoteInfo mInfo;
	DataAdapter.BotherMeNoteInfo mReplyRef;
	/**
	 * When mReplySender is non-empty, the reply banner is built from these fields, and mReplyRef
	 * must then be non-null.
	 */
	String mReplySender, mReplyText, useridForNewSelfie;

	/**
	 * Reloads note noteId and rebuilds the reply banner and input row from it. If no note is
	 * found, mInfo becomes null and no widget changes, but the adapter is still closed.
	 */
	final void updateCurrentNote(long noteId) {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		mInfo = dataAdapter.fetchBotherMeNote(noteId);
		if (mInfo != null) {
			LinearLayout replyStuff = (LinearLayout)findViewById(R.id.replyStuff);
			replyStuff.setVisibility(mReplySender != null && mReplySender.length() > 0 ? View.VISIBLE : View.GONE);
			if (mReplySender != null && mReplySender.length() > 0) {
				TextView tv = (TextView)findViewById(R.id.replyText);
				((TextView) findViewById(R.id.replySender)).setText(mReplySender);
				float sp = tv.getTextSize();
				tv.setText(EmojiSupport.getEmotifiedText(mReplyText, (int) sp, false));
				ImageView mediaType = (ImageView)findViewById(R.id.mediaType);
				if (mReplyRef.hasEvent() || mReplyRef.hasPhoto() || mReplyRef.hasVideo() || mReplyRef.hasAttachment() || mReplyRef.hasAudio())
					mediaType.setVisibility(View.VISIBLE);
				else
					mediaType.setVisibility(View.GONE);
				// Order gives priority: a note flagged as both event and photo shows the calendar
				// icon.
				if (mReplyRef.hasEvent())
					mediaType.setImageResource(R.drawable.reply_calendar);
				else if (mReplyRef.hasPhoto())
					mediaType.setImageResource(R.drawable.reply_image);
				else if (mReplyRef.hasVideo())
					mediaType.setImageResource(R.drawable.reply_video);
				else if (mReplyRef.hasAudio())
					mediaType.setImageResource(R.drawable.reply_mic);
			}
			final EditText editText = (EditText)findViewById(R.id.edit_text);
			if (editText != null) {
				if (mInfo.hasEvent())
					editText.setText("");
				else
					editText.setText(EmojiSupport.getEmotifiedText(mInfo.getText(),(int)editText.getTextSize(),false));
				File file = null;
				// A sheet type of -1 with no receive time uses the photo file, and only when
				// hasPhoto is set; any other note uses its result file. Video and audio then
				// override this with their own files.
				if (mInfo.getSheetType() == -1 && mInfo.getReceiveTime() <= 0)
					file = mInfo.hasPhoto() ? dataAdapter.getFileStreamPath(DataAdapter.getPhotoFileName(mInfo.getId())) : null;
				else
					file = dataAdapter.getFileStreamPath(DataAdapter.getResultFileName(mInfo.getId()));
				if (mInfo.hasVideo())
					file = dataAdapter.getFileStreamPath(DataAdapter.getPreviewFileName(mInfo.getId()));
				else if (mInfo.hasAudio())
					file = dataAdapter.getFileStreamPath(DataAdapter.getAudioFileName(mInfo.getId()));
				// Preview mode needs a non-empty media file, except for events, which need no
				// file.
				if ((file != null && file.exists() && file.length() > 0) || mInfo.hasEvent()){
					editText.setVisibility(View.GONE);
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							(findViewById(R.id.insertEmo)).setVisibility(View.GONE);
							(findViewById(R.id.micro)).setVisibility(View.GONE);
						}
					});
					((ImageView) findViewById(R.id.closeButton)).setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.vPlayOv)).setVisibility(mInfo.hasVideo() ? View.VISIBLE : View.GONE);
					ImageView edit_sheet_image = (ImageView) findViewById(R.id.edit_sheet_image);
					edit_sheet_image.setVisibility(View.VISIBLE);
					edit_sheet_image.setClipToOutline(true);
					// Scale from dpi, e.g. 480 dpi gives 3, so the audio and event boxes become
					// 690 by 180 pixels.
					float density = getResources().getDisplayMetrics().densityDpi / 160;
					if (mInfo.hasAudio()) {
						edit_sheet_image.setImageResource(R.drawable.play);
						edit_sheet_image.setLayoutParams(new RelativeLayout.LayoutParams(Math.round(230 * density), Math.round(60 * density)));
					} else if (mInfo.hasEvent()) {
						edit_sheet_image.setImageResource(R.drawable.calendar);
						edit_sheet_image.setLayoutParams(new RelativeLayout.LayoutParams(Math.round(230 * density), Math.round(60 * density)));
					} else {
						try {
							edit_sheet_image.setImageURI(Uri.parse(""));
							Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
							if (bm != null) {
								edit_sheet_image.setImageBitmap(bm);
								// Keeps the aspect ratio at a fixed 217 height: a 1000 by 500
								// bitmap gives w = 434, or 1302 by 651 pixels at scale 3.
								int w = 217 * bm.getWidth() / bm.getHeight();
								edit_sheet_image.setLayoutParams(new RelativeLayout.LayoutParams(Math.round((float) w * density), Math.round(217 * density)));
							}
							DisplayMetrics dm = getResources().getDisplayMetrics();
							int minDim = Math.min(dm.heightPixels, dm.widthPixels);
							// The container is a quarter of the shorter screen side, but never
							// under 120 dp: 1080 pixels wide at density 3 gives max(270, 360) =
							// 360.
							int height = minDim / 4;
							RelativeLayout parent = (RelativeLayout) edit_sheet_image.getParent();
							parent.getLayoutParams().height = Math.max(height, (int) (120 * dm.density));
							edit_sheet_image.requestLayout();
						} catch (Exception e) {
						}
					}
				} else {
					editText.setVisibility(View.VISIBLE);
					(findViewById(R.id.insertEmo)).setVisibility(View.VISIBLE);
					(findViewById(R.id.edit_sheet_image)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.closeButton)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.vPlayOv)).setVisibility(View.GONE);
				}
			}
		}
		// Reached on every path, including when the note was not found.
		dataAdapter.close();
		((LinearLayout)findViewById(R.id.chatInput)).invalidate();
	}

	/**
	 * Saves the partner under "currentChatWith" and also passes it as EXTRA_CHAT_WITH before
	 * starting the selfie screen.
	 */
	void onSelfieCheckNew() {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("currentChatWith", useridForNewSelfie).apply();
		Intent intent = new Intent(this, SelfieCheckActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("EXTRA_CHAT_WITH", useridForNewSelfie);
		startActivity(intent);
	}

    /**
     * Attaches the image at result to mInfo without cropping; when setImage is true it also
     * reloads the preview.
     */
    void SkipCropping(Uri result, boolean setImage) {
		int sheetType = 0;
		try {
			// detect the image format from its leading magic bytes
			DataInputStream in = new DataInputStream(getContentResolver().openInputStream(result));
			// Reads the first four bytes as one big-endian int. If the read fails, sheetType stays
			// 0, which later takes the JPEG path.
			int sheetBytes = in.readInt();
			if (sheetBytes == 0x89504E47)
				sheetType = 64;
			else if (sheetBytes == 0xFFD8FFE9)
				sheetType = 32;
			else if (sheetBytes == 0x47494638)
				sheetType = 4096;
		} catch (IOException e) { }
		// Decoded at most 640 pixels on a side, so a re-encoded file never keeps the full source
		// resolution.
		int maxDim = 640;
		Bitmap bitmap = App.decodeFile(result, maxDim);

		// EXIF rotation is applied only on API 24 and up.
		if (bitmap != null && Build.VERSION.SDK_INT >= 24) {
			try {
					ExifInterface exif = new ExifInterface(getContentResolver().openInputStream(result));
					int orientation = exif.getAttributeInt(
							ExifInterface.TAG_ORIENTATION,
							-1);
					// Orientations other than 6, 3 and 8, including -1 when the tag is absent,
					// leave the matrix at identity, so the bitmap is only copied.
					if (orientation != ExifInterface.ORIENTATION_NORMAL) {
						Matrix matrix = new Matrix();
						if (orientation == 6) {
							matrix.postRotate(90);
						} else if (orientation == 3) {
							matrix.postRotate(180);
						} else if (orientation == 8) {
							matrix.postRotate(270);
						}
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
					}
			} catch (IOException e) {
				// An EXIF read failure drops the image, so the toast below is shown and nothing is
				// stored.
				bitmap = null;
			}
		}

		if (bitmap == null) {
			Toast.makeText(App.getContext(), "image not available: " + result.toString(), Toast.LENGTH_LONG).show();
			return;
		}

		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		// The photo flag and type are stored before the file is written, and a failed write does
		// not roll them back.
		mInfo.setHasPhoto(true, sheetType);
		dataAdapter.updateBotherMeNote(mInfo);
		// Type 4096 is copied byte for byte from the source, so the decoded and rotated bitmap is
		// not used for it.
		if (sheetType == 0x1000) {
            try {
                InputStream is = getContentResolver().openInputStream(result);
                File f = dataAdapter.getPhotoFile(mInfo.getId());
                FileOutputStream os = new FileOutputStream(f);
                byte[] buffer = new byte[8192];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                os.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Only type 64 has bit 0x40 set and is saved as PNG; types 0 and 32 are saved as JPEG
            // at quality 100.
            if ((sheetType & 0x40) > 0)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            else
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            FileOutputStream os = null;
            try {
                // Write errors are dropped, and the finally block still closes the stream if it
                // was opened.
                os = dataAdapter.openPhotoFileOutput(mInfo.getId());
                bos.writeTo(os);
            } catch (Throwable e) {
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) { }
                }
            }
        }
		dataAdapter.close();
		// The refresh reads the note back by id, so it shows the photo file just written.
		if (setImage) {
			updateCurrentNote(mInfo.getId());
			fillData(true);
		}
	}
}
