/*
 * Shows one chat's notes in a list, turns a finished audio recording into a stored note, and plays
 * note audio. fillData reads notes through DataAdapter in three passes and builds an oldest-first
 * list, with null entries as separators. It also picks up an unsent draft as the current note.
 * stopRecording keeps any typed text in its own note, creates a new audio note, and copies the
 * recorded file into it. Playback runs on the shared myHandler: a 500 ms progress loop and the
 * stopRunning timer, while the mWeArePlaying flag lets stopPlaying act once per playback.
 */
package com.misatix.android.billionairapp;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class ChatViewActivity extends AppCompatActivity {

	/**
	 * Static, so it is shared by every instance and outlives the activity; fillData compares it
	 * with the new count to shift the scroll index, then overwrites it.
	 */
	static int lastNoteCount = 40;

	private ListView mListView;
	/**
	 * Shared static handler that carries the playback progress loop, the stopRunning timer and the
	 * delayed microphone icon reset.
	 */
	public static Handler myHandler = new Handler();
	/**
	 * List index of the null separator just above the sendState 6 block, or -1 when that block is
	 * empty.
	 */
	private int mUnseenNoteSeparatorPos = -1;

	private String mChatWith;
	DataAdapter.BotherMeNoteInfo mInfo;
	/**
	 * The current note as it was just before stopRecording replaced mInfo; its times are copied
	 * into the new audio note.
	 */
	DataAdapter.BotherMeNoteInfo mSupplantedInfo;
	/**
	 * Cap on notes loaded per fillData call, counted across both the sendState 6 and the other
	 * notes.
	 */
	int maxNotesToShow = 40;
	View mMoreView = null;
	boolean thereIsMoreToLoad = false;

	// Audio recording and playback:
	private static String mFileName = null;

	private boolean mWeAreRecording = false;
	private MediaRecorder mRecorder = null;

	private boolean mWeArePlaying = false;
	private MediaPlayer   mPlayer = null;
	private SeekBar mSeekBar = null;
	private TextView mPlayText = null;
	private ImageView mPlayButton = null;

	/**
	 * Timed fallback stop, posted at the clip duration plus 200 ms; pausePlaying removes it so a
	 * paused clip is not stopped.
	 */
	private Runnable stopRunning = new Runnable() {
		@Override
		public void run() {
			stopPlaying();
		}
	};

	/**
	 * With sendNote true the new audio note is sent at once; otherwise it is loaded as the current
	 * note. mRecorder must be non-null, because release is called on it unconditionally.
	 */
	private void stopRecording( boolean sendNote ) {
		final ImageView micro = findViewById(R.id.micro);
		// The button stays disabled after this method; the delayed runnable below only restores
		// its image.
		micro.setImageResource(R.drawable.micro_off);
		micro.setEnabled(false);

		try {
			// stop recording
			mRecorder.stop();
		} catch( Exception e ) {
			new StringBuilder().append("stopRecording(): ").append(e);
		}
		mRecorder.release();
		mRecorder = null;

		EditText note = findViewById(R.id.edit_text);

		// make sure first that already typed text is added to a Note:
		if( note.getText().length() > 0 ) {
			// Typed text goes into a note before mInfo is replaced, so it is not lost when the
			// audio note takes its place.
			ensureExistingNote(note);
		}

		mSupplantedInfo = mInfo;

		if( mChatWith != null ) {

			DataAdapter dbHelper = new DataAdapter();
			int autoDeleteDays = 7;
			Calendar cal = Calendar.getInstance();
			// roll does not change the larger fields (the year)
			cal.roll(Calendar.DAY_OF_YEAR, autoDeleteDays);
			// The server offset is in seconds, hence the multiplication by 1000; an offset of 3
			// adds 3000 ms to both times.
			long autoDeleteTime = cal.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
			long nowTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
			mInfo = new DataAdapter.BotherMeNoteInfo(4,
								nowTime,
								autoDeleteTime,
								-1);
			mInfo.setMsgTo(mChatWith);
			mInfo.setMsgGroup(mChatWith);
			mInfo.setBugMeMode(2);

			// An audio note that replaces an existing note takes over that note's auto-delete and
			// sent times instead of the fresh ones.
			if( mSupplantedInfo != null ) {
				mInfo.setAutoDeleteTime(mSupplantedInfo.getAutoDeleteTime());
				mInfo.setSentTime(mSupplantedInfo.getSentTime());
			}

			dbHelper.open(false);
			// createBotherMeNote must run before the copy, since the audio file name is built from
			// mInfo.getId().
			dbHelper.createBotherMeNote(mInfo);

			/* Copy the recorded audio into the note's audio file: */
			try {
				InputStream in=new FileInputStream(mFileName);
				OutputStream out=dbHelper.openFileOutput(DataAdapter.getAudioFileName(mInfo.getId()));

				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// Copies the recording from mFileName in 1 KB chunks until read returns -1 at end
				// of file.
				while( (len = in.read(buf)) > 0 ) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			}
			catch(Exception e) {
				new StringBuilder().append("stopRecording(): ").append(e);
			}

			dbHelper.close();

			SharedPreferences sharedPreferences =
					PreferenceManager.getDefaultSharedPreferences( this );
			int noteCreationCount = sharedPreferences.getInt("noteCreationCount", 0);
			// Counts every audio note created, across sessions, in the default shared preferences.
			sharedPreferences.edit().putInt("noteCreationCount",noteCreationCount+1).apply();

			if( sendNote ) {
				onSendNote(findViewById(R.id.edit_text));
			} else {
				updateCurrentNote(mInfo.getId());
			}
		}

		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				micro.setImageResource(R.drawable.micro);
			}
		}, 300);

		mWeAreRecording = false;
	}

	/**
	 * The seek bar's maximum and the start of playback are set only in the prepared callback; if
	 * any step throws, stopPlaying resets the button and seek bar.
	 */
	private void startPlaying(String filename) {
		mPlayButton.setImageResource(R.drawable.pause);
		mWeArePlaying = true;
		mPlayer = new MediaPlayer();
		if( mSeekBar != null ) {
			mSeekBar.setProgress(0);
			mSeekBar.setEnabled(true);
		}
		try {
			String str = filename;
			FileInputStream fis = new FileInputStream(new File(str));
			FileDescriptor fd = fis.getFD();
			mPlayer.setDataSource(fd);

			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					stopPlaying();
				}
			});
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					if( mSeekBar != null ) {
						// Seek bar units are milliseconds, matching getCurrentPosition, so a 4200
						// ms clip gives max 4200.
						mSeekBar.setMax(mPlayer.getDuration());
					}
					mPlayer.start();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if( mPlayer != null ) {
								int position = mPlayer.getCurrentPosition();
								if (mPlayer.isPlaying()) {
									if( mSeekBar != null ) {
										mSeekBar.setProgress(position);
									}
									if( mPlayText != null ) {
										mPlayText.setText(String.format("%.1f/%.1fs                  ", (position * .001), (mPlayer.getDuration() * .001)));
									}
									// Reposts itself every 500 ms only while playing, so the loop
									// ends by itself after a pause or stop.
									myHandler.postDelayed(this, 500);
								}
							}
						}
					});

					// Second stop path besides the completion listener; the mWeArePlaying guard
					// keeps the later of the two from acting again.
					myHandler.postDelayed(stopRunning, mPlayer.getDuration()+200);
				}
			});
			mPlayer.prepare();
		} catch( Exception e ) {
			Log.e("ChatViewActivity", "startPlaying() failed");
			stopPlaying();
		}
	}

	void pausePlaying() {
		if( mPlayer != null ) {
			mPlayer.pause();
		}
		if( mPlayButton != null ) {
			mPlayButton.setImageResource(R.drawable.play);
		}
		// Removing the timer keeps a paused clip from being stopped when the original duration
		// runs out.
		myHandler.removeCallbacks(stopRunning);
	}

	void resumePlaying() {
		if( mPlayButton != null ) {
			mPlayButton.setImageResource(R.drawable.pause);
		}
		// mPlayer must still be non-null here; stopPlaying stops the player but does not clear
		// this field.
		mPlayer.start();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( mPlayer != null && mPlayer.isPlaying() ) {
					int position = mPlayer.getCurrentPosition();
					if( mSeekBar != null ) {
						mSeekBar.setProgress(position);
					}
					if( mPlayText != null ) {
						mPlayText.setText(String.format("%.1f/%.1fs                  ", (position * .001), (mPlayer.getDuration() * .001)));
					}
					myHandler.postDelayed(this, 500);
				}
			}
		});

		// Scheduled again from the resume moment for the whole duration plus 200 ms.
		myHandler.postDelayed(stopRunning, mPlayer.getDuration()+200);
	}

	void stopPlaying() {
		if( mWeArePlaying ) {
			myHandler.removeCallbacks(stopRunning);
			if( mPlayer != null ) {
				mPlayer.stop();
			}
			if( mPlayButton != null ) {
				mPlayButton.setImageResource(R.drawable.play);
				// Clearing the button reference means later pause or resume calls leave its image
				// unchanged until a new button is assigned.
				mPlayButton = null;
			}
			if( mSeekBar != null ) {
				mSeekBar.setProgress(0);
				mSeekBar.setEnabled(false);
			}
			if( mPlayText != null ) {
				mPlayText.setText("                                ");
			}
		}
		mWeArePlaying = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// !!! mInfo may NOT have been initialized yet !!!
		EditText view = findViewById(R.id.edit_text);
		// When only text exists, the id read below depends on ensureExistingNote having set mInfo.
		if( mInfo != null || view.getText().length()>0 ) {
			ensureExistingNote(findViewById(R.id.edit_text));
			outState.putLong("NoteId", mInfo.getId());
		}
	}

	/**
	 * Walking each cursor from its last row back and inserting at index 0 leaves the list oldest
	 * first. The sendState 6 notes end up below every other note, behind a null separator.
	 */
	private void fillData(boolean bScrollToBottom) {
		mUnseenNoteSeparatorPos = -1;

		thereIsMoreToLoad = false;

		DataAdapter dbHelper = new DataAdapter();
		dbHelper.open(true);

		ArrayAdapter<DataAdapter.BotherMeNoteInfo> adapter = new ChatAdapter( this, R.layout.chat_row );

		int noteCount = 0;
		int totalNoteCount = 0;
		long lastDate = 0;

		// Step 1: Load notes with send state 6 - newest first:
		Cursor notesCursor = dbHelper.fetchAllBotherMeNotes(
				"sendState = 6"
				,"CASE WHEN receiveTime=0 THEN sentTime ELSE receiveTime END");
		if( notesCursor.moveToLast() ) {
			while( !notesCursor.isBeforeFirst() ) {
				DataAdapter.BotherMeNoteInfo nextInfo = DataAdapter.createBotherMeNoteInfoFromCursor(notesCursor);

				// A received note that is not in send state 1 to 4 counts as unseen:
				boolean fNextInfo_IsUnseen = (nextInfo.getReceiveTime() > 0)
							&& (nextInfo.getSendState() != 4)
							&& (nextInfo.getSendState() != 1)
							&& (nextInfo.getSendState() != 2)
							&& (nextInfo.getSendState() != 3);

				if( mChatWith != null ) {
					// Only notes whose group starts with mChatWith count, and they need a sent
					// time or must be unseen, so drafts without a sent time are left out here.
					if( nextInfo.getMsgGroup() != null
						&& nextInfo.getMsgGroup().startsWith(mChatWith)
						&& (nextInfo.getSentTime() > 0 || fNextInfo_IsUnseen) ) {
						Calendar noteCal = Calendar.getInstance();
						noteCal.setTimeInMillis(nextInfo.getSentTime());
						noteCal.set(Calendar.HOUR_OF_DAY, 0);
						noteCal.set(Calendar.MINUTE, 0);
						noteCal.set(Calendar.SECOND, 0);
						noteCal.set(Calendar.MILLISECOND, 0);

						adapter.insert(nextInfo, 0);
						noteCount++;
						totalNoteCount++;

						if( totalNoteCount >= maxNotesToShow ) {
							break;
						}
					}
				}

				notesCursor.moveToPrevious();

			}
			// Separator placed above the sendState 6 block; mUnseenNoteSeparatorPos later points
			// at it.
			if( noteCount > 0 ) {
				adapter.insert(null, 0);
			}

			// A break on reaching maxNotesToShow leaves the cursor on a row, which marks that
			// older notes remain.
			if( !notesCursor.isBeforeFirst() ) { // isBeforeFirst() - check if we have processed the first note!
				thereIsMoreToLoad = true;
			}
		}
		notesCursor.close();

		// Step 2: Load the normal ones here:
		notesCursor = dbHelper.fetchAllBotherMeNotes(
				"sendState != 6"
				,"CASE WHEN receiveTime=0 THEN sentTime ELSE receiveTime END");
		if( notesCursor.moveToLast() ) {
			int normalNoteCount = 0;
			while( !notesCursor.isBeforeFirst() ) {
				DataAdapter.BotherMeNoteInfo nextInfo = DataAdapter.createBotherMeNoteInfoFromCursor(notesCursor);

				// A received note that is not in send state 1 to 4 counts as unseen:
				boolean fNextInfo_IsUnseen = (nextInfo.getReceiveTime() > 0)
						&& (nextInfo.getSendState() != 4)
						&& (nextInfo.getSendState() != 1)
						&& (nextInfo.getSendState() != 2)
						&& (nextInfo.getSendState() != 3);

				if( mChatWith != null ) {
					if( nextInfo.getMsgGroup() != null
							&& nextInfo.getMsgGroup().startsWith(mChatWith)
							&& (nextInfo.getSentTime() > 0 || fNextInfo_IsUnseen) ) {
						Calendar noteCal = Calendar.getInstance();
						noteCal.setTimeInMillis(nextInfo.getSentTime());
						noteCal.set(Calendar.HOUR_OF_DAY, 0);
						noteCal.set(Calendar.MINUTE, 0);
						noteCal.set(Calendar.SECOND, 0);
						noteCal.set(Calendar.MILLISECOND, 0);

						// Notes arrive newest first, so a null inserted here lands between two
						// days. A note from Tuesday followed by one from Monday gets a separator
						// between them.
						if( lastDate != 0 ) {
							if( lastDate != noteCal.getTimeInMillis() ) {
								// Date has changed - add separator:
								adapter.insert(null, 0);
							}
						}

						adapter.insert(nextInfo, 0);
						normalNoteCount++;
						totalNoteCount++;

						if( totalNoteCount >= maxNotesToShow ) {
							break;
						}

						// Updated after the cap check, so the note that hits the cap never becomes
						// the comparison day.
						lastDate = noteCal.getTimeInMillis();
					}
				}

				notesCursor.moveToPrevious();

			}
			if( normalNoteCount > 0 ) {
				adapter.insert(null, 0);
			}
			if( !notesCursor.isBeforeFirst() ) { // isBeforeFirst() - check if we have processed the first note!
				thereIsMoreToLoad = true;
			}
			notesCursor.close();

			// Step 3: Load the newly created note that is neither sent nor received yet:
			notesCursor = dbHelper.fetchAllBotherMeNotes(
					"receiveTime=0 AND sentTime =0 "
					,null);
			if( notesCursor.moveToLast() ) {
				while( !notesCursor.isBeforeFirst() ) {
					DataAdapter.BotherMeNoteInfo nextInfo = DataAdapter.createBotherMeNoteInfoFromCursor(notesCursor);

					boolean fNextInfo_IsUnseen = (nextInfo.getReceiveTime() > 0)
							&& (nextInfo.getSendState() != 4)
							&& (nextInfo.getSendState() != 1)
							&& (nextInfo.getSendState() != 2);

					// Only runs while there is no current note; the first matching draft (send
					// state 0, no times, not a video chat, file transfer or cloud share) becomes
					// mInfo, and the search stops.
					if( mInfo == null && mChatWith != null ) {
						if( nextInfo.getMsgGroup() != null
								&& nextInfo.getMsgGroup().startsWith(mChatWith)
								&& (nextInfo.getSendState() == 0)
								&& (nextInfo.getReceiveTime() <= 0) && (nextInfo.getSentTime() <= 0)
								&& (!nextInfo.isVideoChat() && !nextInfo.isFileTransfer() && !nextInfo.isShareCloud())) {
							mInfo = nextInfo;
							// load the current note into the edit view and go to it:
							updateCurrentNote( mInfo.getId() );
							break;
						}
					}

					notesCursor.moveToPrevious();

				}
			}
		}

		if( !thereIsMoreToLoad && mMoreView != null ) {
			// don't show the "click on more" view if there is nothing more to be loaded:
			mMoreView.setVisibility(View.GONE);
		}

		if( noteCount > 0 ) {
			// Example: 10 entries with 3 sendState 6 notes gives 10 - 3 - 1 = 6, the separator
			// just above those notes at indexes 7 to 9.
			mUnseenNoteSeparatorPos = adapter.getCount()-noteCount-1;
		}

		// Remember the top visible part of the listview
		int index = getListView().getFirstVisiblePosition();
		int top = 0;
		View v = getListView().getChildAt(0);
		if( v != null ) {
			top = v.getTop();
		}

		// Adjust the position to the changed number of notes:
		v = getListView().getChildAt(1);
		if( v != null && mMoreView != null && totalNoteCount != lastNoteCount ) {
			// The offset is relative to the first child - compensate if the second one is taller:
			View v0 = getListView().getChildAt(0);
			if( v0 != null ) {
				if( v.getHeight() > v0.getHeight() ) {
					top -= (v.getHeight()-v0.getHeight());
				}

				// Keeps the same rows in view after more notes are loaded: going from 40 to 80
				// notes moves the index down by 40.
				index += totalNoteCount-lastNoteCount;
			}
		}

		// Setting the adapter resets the list position:
		mListView.setAdapter(adapter);

		if( bScrollToBottom ) {
			getListView().setSelection(adapter.getCount()-1);
		} else {
			// Without this the new adapter would leave the list at the top.
			getListView().setSelectionFromTop(index, top); // restore position!
		}
		lastNoteCount = totalNoteCount;

		notesCursor.close();

		dbHelper.close();
	}
}
