/*
 * Shows one chat as a list of notes and handles taps on the parts of each row: the bubble, the
 * send-state icon, the countdown label, the decline button and attached media. Each handler climbs
 * the view tree from the tapped child to its list row, asks the ListView for that row's position
 * and reads the DataAdapter.BotherMeNoteInfo there. onListItemClick checks that a note's media
 * still exists on disk and downloads it again if not. Otherwise it plays audio inline, opens a
 * gallery, file manager or notification service, or manages a queued file transfer. Audio playback
 * state lives in the m-prefixed fields, shared by the list click, the seek bar listener and
 * stopRunning.
 */
package com.misatix.android.billionairapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.misatix.android.billionairapp.job.TransferJob;
import java.io.File;

public class ChatViewActivity extends AppCompatActivity {
	/**
	 * Static, so the highlighted countdown label and its note id (0 means none) carry over between
	 * clicks and activity instances.
	 */
	static TextView poppedUpRemainingTime;
	static long poppedUpCountdownId = 0;
	/**
	 * Static template job; downloadTransferFromUri fills it, hands it over, then swaps in a new
	 * instance.
	 */
	private static TransferJob mTransferJob = null;
	/**
	 * Posted on myHandler elsewhere; a user seek removes it so playback is not stopped mid-seek.
	 */
	private Runnable stopRunning =
			new Runnable() {
				public void run() {
					stopPlaying();
				}

			};
	public static Handler myHandler = new Handler();
	/**
	 * Note id kept while the camera permission request is pending.
	 */
	long idForShowSelfie = 0;
	private String mChatWith;
	private String mComment;
	private boolean stayAtCurrentPos;
	private boolean mWeArePlaying = false;
	/**
	 * Compared by reference in onListItemClick: tapping a different note object stops the current
	 * playback first.
	 */
	private DataAdapter.BotherMeNoteInfo mPlayingNote = null;
	private MediaPlayer mPlayer = null;
	private SeekBar mSeekBar = null;
	long mRowSwitchTime = 0;
	private TextView mPlayText = null;
	private ImageView mPlayButton = null;
	private Uri mOpenUri = null;
	/**
	 * Set only when the storage permission must be requested, so the pending note id survives the
	 * request.
	 */
	long mNoteIdToUpdate = 0;
	public void onClickSendState(View view) {
		// The icon sits three levels below the list row; a layout change that alters this nesting
		// breaks the position lookup.
		View row = (View) view.getParent().getParent().getParent();
		ListView listView = getListView();
		int position = listView.getPositionForView(row);
		DataAdapter.BotherMeNoteInfo note = (DataAdapter.BotherMeNoteInfo) listView.getItemAtPosition(position);
		DataAdapter da = new DataAdapter();
		// State 6 shows the open-eye icon only if no selfie check is set and the note either has
		// no sheet (type -1) or its result file exists on disk.
		if (note.getSendState() == 6 && ! note.hasSelfieCheckSet()
				&& (note.getSheetType() == -1 || (da.getFileStreamPath(DataAdapter.getResultFileName(note.getId()))).exists()))
			((TextView)view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.eye_open, 0, 0, 0);
		else if (note.getSendState() == 4){
			Toast.makeText(this, getResources().getString(R.string.sendDirect), Toast.LENGTH_SHORT).show();
			// State 4 triggers an immediate send of all pending messages rather than just this
			// note.
			XMPPTransfer xt = new XMPPTransfer(false);
			xt.sendMessagesToSend();
		}
		else if (note.getSendState() == 5) {// send failure
			// Informational only: the OK button does nothing and no retry is attempted.
			AlertDialog errDlg = new AlertDialog.Builder(ChatViewActivity.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Note NOT sent.")
			.setMessage("Probably due to network problems. In the future we will offer to retry here...")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// nothing
				}
			}).create();
			errDlg.show();
			App.fixDlgStyle(errDlg);
		}
	}
	public void onClickRemainingTime(View view) {
		// Clears the previous highlight before anything else, so at most one label is highlighted
		// at a time.
		if (poppedUpCountdownId != 0){
			poppedUpRemainingTime.setText("");
			poppedUpRemainingTime.setBackgroundColor(0);
			poppedUpRemainingTime = null;
		}
		View row = (View) view.getParent().getParent().getParent();
		ListView listView = getListView();
		int position = listView.getPositionForView(row);
		DataAdapter.BotherMeNoteInfo note = (DataAdapter.BotherMeNoteInfo) listView.getItemAtPosition(position);
		boolean bShow = false;
		// Countdown may be highlighted only for received notes whose send state is not 1, 2, 3 or
		// 4.
		if (note.getReceiveTime() > 0 && note.getSendState() != 4
				&& note.getSendState() != 1
				&& note.getSendState() != 2
				&& note.getSendState() != 3) {
			bShow = true;
		}
		// Acts as a toggle: tapping note 12 twice sets the id to 12, then back to 0, leaving it
		// unhighlighted.
		if (note.getId() == poppedUpCountdownId || ! bShow) // clicked on the same or not allowed
			poppedUpCountdownId = 0;
		else{
			poppedUpRemainingTime = (TextView) view;
			poppedUpRemainingTime.setBackgroundResource(R.drawable.roundedred);
			poppedUpCountdownId = note.getId();
		}
	}
	/**
	 * Grows by 40 each time the placeholder row (note id 0) is tapped, e.g. 40 to 80, before
	 * fillData reloads.
	 */
	int maxNotesToShow = 40;
	public void onClickBubble(View view) {
		// The bubble is a direct child of the row, so one getParent reaches it.
		View row = (View) view.getParent();
		ListView listView = getListView();
		int position = listView.getPositionForView(row);

		onListItemClick(listView, row, position, 0);
	}
	public void onClickScrollSheet(View view) {
		View row = (View) view.getParent().getParent();
        ListView listView = getListView();
        if(listView != null) {
            if (row != null) {
                int pos = listView.getPositionForView(row);
                onListItemClick(listView, row, pos, 0);
            }
        }
	}
	public void onDecline(View view) {
		// The decline button sits five levels below the row.
		View row = (View) view.getParent().getParent().getParent().getParent().getParent();
		ListView listView = getListView();
		int position = listView.getPositionForView(row);
		DataAdapter.BotherMeNoteInfo note = (DataAdapter.BotherMeNoteInfo) listView.getItemAtPosition(position);
		if (note.hasEvent()) {
			// For calendar events the attend status is stored against this note id, then the list
			// is refreshed.
			ICalendarEvent cal = ICalendarEvent.initFromText(note.getText());
			cal.setMyAttendStatus("DECLINED", note.getId());

			fillData(false);
		} else if (note.isFileOffer()){
			// The ";b=1" flag marks an offer not yet downloaded; without it declining does
			// nothing.
			if (note.getText().indexOf(";b=1") >= 0){ // not download yet, else nothing to do
				long now = System.currentTimeMillis()/1000 + App.mDiffNosServerTimeVsLocalTime;
				// Replaces the flag with the decline time in server-adjusted seconds, e.g. ";b=1"
				// becomes ";dec=1000" when now is 1000.
				note.setText(note.getText().replace(";b=1", String.format(";dec=%d", now)));
				DataAdapter mDb = new DataAdapter();
				mDb.open(false);
				mDb.updateBotherMeNote(note);
				mDb.close();
				// update GUI list & notification
				App.updateCurrentActivity();

				// Tells the sender the offer was declined, keyed by the note's ident.
				XMPPTransfer xt = new XMPPTransfer(true);
				String di = note.getIdent();
				xt.SendAdminXMPPMsg(note.getMsgSenderJid(), "offer declined", di, false);
			}
		}
	}

	public void downloadTransferFromUri(long noteId){

		// Below API 23 the permission is granted at install time, so no runtime check is needed.
		if (Build.VERSION.SDK_INT >= 23) {

			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				mNoteIdToUpdate = noteId;
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5713);
				return;
			}
		}

		// hash = the important part of the URL

		String hash = mOpenUri.toString();
		// Keeps only the text after the six-character marker, e.g. "…uadtvcXYZ" yields "XYZ";
		// without the marker the whole URI string is the hash.
		int pos = hash.indexOf("uadtvc");
		if (pos != -1)
			hash = hash.substring( pos + 6);

		// A URI already queued is not added again; its job is restarted as a user restart instead.
		if (App.mJobPool.isUriAlreadyInQueue(mOpenUri.toString())) {
			TransferJob job = App.mJobPool.getJobViaDownloadIdHash(hash);
			if (job != null) {
				job.mRestartedByUser = true;
				App.mJobPool.startJob(job);
			}
			return; // download already queued
		}
		DataAdapter da = new DataAdapter();
		da.open(true);
		DataAdapter.BotherMeNoteInfo note = da.fetchBotherMeNote(noteId);
		da.close();
		// Notes whose text ends with "<omega>" go straight to FileTransfer instead of the job
		// pool.
		boolean isOmegaInline = (note.getText().endsWith("<omega>"));
		// put download data into Joblist
		if(mTransferJob==null)
			mTransferJob = new TransferJob();
		// Current milliseconds serve as the job id.
		mTransferJob.mID = System.currentTimeMillis();
		mTransferJob.mTransferType = TransferJob.DOWNLOAD;
		mTransferJob.mSelectedProfile = 0;
		mTransferJob.mOpenUri = mOpenUri;
		mTransferJob.mComment = mComment;
		mTransferJob.mSenderId = mChatWith;
		mTransferJob.mUseMessenger = true;
		mTransferJob.mDownloadIdHash = hash;
		mTransferJob.mNoteIdToUpdate = noteId;
		if (isOmegaInline) {
			mTransferJob.mIsOmegaFiletransfer = true;
			FileTransfer ft = new FileTransfer(0);
			ft.StartFiletransferDownload(mTransferJob);
		} else
			App.mJobPool.add(mTransferJob);

		// The next call writes to a fresh instance built from this one, not to the job just handed
		// over.
		mTransferJob = new TransferJob(mTransferJob);
	}

	public void clickSpace(View v){
		EditText input = (EditText) findViewById(R.id.edit_text);

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}
	@SuppressLint("NewApi")
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent;
		EditText input = (EditText) findViewById(R.id.edit_text);

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

		DataAdapter.BotherMeNoteInfo note = (DataAdapter.BotherMeNoteInfo)l.getItemAtPosition(position);
		if (note == null)
			return;

		if (mPlayingNote != null && mPlayingNote != note)
			stopPlaying();
		// Id 0 is the "show more" placeholder row, not a stored note.
		if (note.getId() == 0){
			maxNotesToShow += 40;
			fillData(false);
			return;
		}

		// Received notes with a selfie check are shown through NotificationService, after camera
		// permission if needed.
		if (note.getReceiveTime() != 0 && note.hasSelfieCheckSet()){
			if (Build.VERSION.SDK_INT >= 23
					&& App.getContext().checkSelfPermission(Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.CAMERA },
						91246238);
				idForShowSelfie = note.getId();
				return;
			}
			intent = new Intent(	"com.misatix.android.billionairapp.ACTION_ALERT", null, ChatViewActivity.this, NotificationService.class);
			intent.putExtra("EXTRA_ID", note.getId());
			intent.putExtra("EXTRA_NO_SOUND", true);
			intent.putExtra("EXTRA_IS_FROM_CHAT", true);
			startService(intent);
			return;
		}

		// True when the note's audio, photo or video file, or any attachment file, is missing on
		// disk.
		Boolean lostContent = false;

		DataAdapter myDb = new DataAdapter();
		if (note.hasAudio()){
			File audioFile = myDb.getFileStreamPath(DataAdapter.getAudioFileName(note.getId()));
			if (audioFile == null || ! audioFile.exists())
				lostContent = true;
		}
		else if (note.hasVideo() || note.hasPhoto()){
			File photoFile = myDb.getFileStreamPath(DataAdapter.getPhotoFileName(note.getId()));
			if (photoFile == null || ! photoFile.exists()) {
				lostContent = true;
			}
		}
		else if (note.hasAttachment()){
			String[] fileNames = note.localPath.split(";");
			if (fileNames.length > 0){
				for (int i = 0; i < fileNames.length; i++){
					String fullPathFile = App.mDownloadFolder + "/" + fileNames[i];
					if ( ! new File (fullPathFile).exists()){
						lostContent = true;
						break;
					}
				}
			}
		}

		// Missing content is downloaded again, and the tap does nothing else.
		if (lostContent){ //"file removed" -> DL again
			XMPPTransfer xt = new XMPPTransfer(true);
			xt.startMediaDownload(note.getId());
			return;
		} else if (note.hasVideo()) {
			intent = new Intent(App.getContext(),
					GalleryActivity.class);
			intent.putExtra("chatWith", mChatWith);
			intent.putExtra("noteId", note.getId());
			startActivity(intent);
		} else if (note.hasAudio()) {

			ImageView buttonImage = (ImageView) v.findViewById(R.id.play_button);

			mPlayingNote = note;

			mPlayText = (TextView) v.findViewById(R.id.message_text);

			mSeekBar = (SeekBar) v.findViewById(R.id.seek_bar);

			// Records when playback was attached to this row.
			mRowSwitchTime = System.currentTimeMillis();

			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek; programmatic setProgress calls arrive with fromUser
					// false and are ignored.
					if( mPlayer != null && fromUser ){
						myHandler.removeCallbacks(stopRunning);
						mPlayer.seekTo(progress);
						// Reschedules itself every 500 ms while the player is playing, keeping the
						// bar and label in step.
						runOnUiThread(new Runnable() {
							public void run() {
								if (mPlayer != null && mPlayer.isPlaying()) {
									int mCurrentPosition = mPlayer.getCurrentPosition(); // In milliseconds
									if (mSeekBar != null)
										mSeekBar.setProgress(mCurrentPosition);
									if (mPlayText != null){
										String secs;
										// E.g. position 12345 ms of 60000 ms shows "12.3/60.0s";
										// trailing spaces pad the label.
										secs = String.format("%.1f/%.1fs                  ",
												(double)(mCurrentPosition)*0.001,
												(double)mPlayer.getDuration() * 0.001);

										mPlayText.setText(secs);
									}

									myHandler.postDelayed(this, 500);
								}
							}
						});
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});


			if (buttonImage != null){
				mPlayButton = buttonImage;
				if (!mWeArePlaying)
					startPlaying(myDb.getFileStreamPath(DataAdapter.getAudioFileName(note.getId())).getAbsolutePath());
				else{
					// A second tap on the playing note toggles pause and resume instead of
					// restarting.
					if (mPlayer.isPlaying()) {
						pausePlaying();
					} else {
						resumePlaying();
					}
				}
			}
			return;
		} else if (note.hasEvent()) {
			handleEventNote(note, true);
			return;
		} else if (note.hasAttachment()) {
			// True only if every ";"-separated file exists; "a;b" with b missing gives false and
			// falls through.
			String[] fileNames = note.localPath.split(";");
			boolean sheetAlreadyExists = false;
			if (fileNames.length > 0){
				for (int i = 0; i < fileNames.length; i++){
					String fullPathFile = App.mDownloadFolder + "/" + fileNames[i];
					if ( ! new File (fullPathFile).exists()){
						sheetAlreadyExists = false;
						break;
					}
					sheetAlreadyExists = true;
				}
			}
			if (sheetAlreadyExists){
				final Uri uriFADesc = Uri.parse (App.mDownloadFolder + "/");
				Intent intentFM = new Intent(App.getContext(), FileManagerActivity.class);
				intentFM.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentFM.putExtra("folder", uriFADesc.getPath());
				intentFM.putExtra("highlight", note.localPath);
				App.getContext().startActivity(intentFM);
				return;
			}
		}
		// Non-audio notes reaching this point clear the playing note.
		mPlayingNote = null;


		if (note.isFileTransfer()){
			if (note.localPath != null){ // downloaded yet?
				if (new File (note.localPath).exists()){
					// Keeps the folder part, e.g. "/x/y/f.txt" gives "/x/y", so the file manager
					// opens there with the file highlighted.
					String dirPath = note.localPath.substring(0, note.localPath.lastIndexOf("/")); // immediate folder only
					final Uri uriFADesc = Uri.parse (dirPath);
					Intent intentFM = new Intent(App.getContext(), FileManagerActivity.class);
					intentFM.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentFM.putExtra("folder", uriFADesc.getPath());
					intentFM.putExtra("highlight", note.localPath);
					App.getContext().startActivity(intentFM);
					return;
				} else { // file is gone: clear the stored path
					// Re-reads the note before clearing localPath so the update writes the stored
					// record.
					myDb.open(false);
					note = myDb.fetchBotherMeNote(note.getId());
					note.localPath = null; // no file avail. anymore
					myDb.updateBotherMeNote(note);
					myDb.close();
				}
			}
			// Only sent notes with no local file and a transfer status text that is started or
			// queued, and not cancelled, finished or failed, are handled.
			if (note.localPath == null && note.getReceiveTime() == 0 ) {
				String msg = note.getText();
				if ((msg.contains(App.getContext().getString(R.string.newFiletransferUpload)) ||
						msg.contains(App.getContext().getString(R.string.newFiletransferDownload))) &&
						(msg.contains(App.getContext().getString(R.string.filetransferStarted)) ||
						msg.contains(App.getContext().getString(R.string.filetransferQueued))) &&
						! msg.contains(App.getContext().getString(R.string.filetransferCanceled)) &&
						! msg.contains(App.getContext().getString(R.string.filetransferFinished)) &&
						! msg.contains(App.getContext().getString(R.string.filetransferFailed))){
					// Whichever marker appears last wins: text "…interrupted … 45%" makes
					// posPercent larger, so the transfer counts as loading.
					long posRestart = msg.lastIndexOf(App.getContext().getString(R.string.filetransferInterrupted));
					long posPercent = msg.lastIndexOf("%");
					long posPaused  = msg.lastIndexOf(App.getContext().getString(R.string.filetransferPaused));
					boolean isLoading = false;
					if (posPercent != -1 && posPercent > posRestart)
						isLoading = true;
					boolean isInterrupted = false;
					if (posRestart != -1 && posRestart > posPercent)
						isInterrupted = true;
					boolean isPaused = false;
					if (posPaused != -1 && posPaused > posPercent)
						isPaused = true;
					boolean isQueued = false;
					if (msg.contains(App.getContext().getString(R.string.filetransferQueued)))
						isQueued = true;
					if (isInterrupted || isQueued || isLoading || isPaused){
						// While another transfer runs, interrupted or queued transfers only get a
						// message box.
						if ((isInterrupted || isQueued) && App.mRunningTransfers > 0)
							ToastActivity.ToastMessageBox(App.getContext().getString(R.string.filetransfer_running));
						else{
							final boolean finalIsPaused = isPaused;
							final boolean finalIsQueued = isQueued;
							final boolean finalIsLoading = isLoading;
							final boolean finalIsInterrupted = isInterrupted;
							final String finalHash = note.getIdent();
							// The choice dialog and job pool calls run on a separate thread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									// Builds the ";"-separated option list, e.g. "\n;" + resume
									// text + ";" + cancel text for an interrupted transfer.
									String data = "\n";
									if (finalIsInterrupted)
										data = "\n;" + getString(R.string.resumeFiletransfer);
									else if (finalIsLoading || finalIsPaused)
										data = "\n;" + getString(R.string.showFiletransfer);
									data += ";" + getString(R.string.cancelFiletransfer);
									int choice = ToastActivity.KeepChoiceMessageBox(data);

									// Choice 3 leaves everything unchanged; 2, or any choice on a
									// queued transfer, removes the job and marks the note
									// cancelled.
									if(choice == 3) return;
									else if (choice == 2 || finalIsQueued) { // delete
										TransferJob job = App.mJobPool.getJobViaDownloadIdHash(finalHash );
										if (job != null) {
											App.mJobPool.removeJob(job);
											FileTransfer ft = new FileTransfer(-1);
											ft.mTransferJob = job;
											ft.updateFiletransferNote(getString(R.string.filetransferCanceled));
										}
									}
									else if(choice == 1 && ! finalIsQueued){ // get again, show or resume
										if (finalIsInterrupted || App.mRunningTransfers == 0) {
											TransferJob job = App.mJobPool.getJobViaDownloadIdHash(finalHash);
											if (job != null) {
												job.mRestartedByUser = true;
												App.mJobPool.startJob(job);
											}
										} else
										if (finalIsLoading || finalIsPaused)
											ProgressActivity.reshowHiddenProgress();
									}
								}
							}).start();
						}
					}
				}
			}
			if (note.getReceiveTime() != 0){
				// Adding 27 skips the searched host marker, so urlBegin points at the object path,
				// which ends at the next quote.
				int urlBegin = note.getText().indexOf("://transfer.get2clouds.com/")+27;
				int urlEnd = note.getText().indexOf("\"", urlBegin);
				mOpenUri = Uri.parse("get2clouds2transfer://--objecturl=" + note.getText().substring(urlBegin, urlEnd));

				// The text between <b> and </b> becomes the transfer comment; if either tag is
				// missing it stays empty.
				urlBegin = note.getText().indexOf("<b>");
				urlEnd = note.getText().indexOf("</b>");
				mComment = "";
				if (urlBegin != -1 && urlEnd != -1)
					mComment = note.getText().substring(urlBegin + 3, urlEnd);


				// mOpenUri and mComment must be set before this call, which reads both.
				downloadTransferFromUri(note.getId());
			}
		} else if (note.hasPhoto()) {
			// Keeps the list position when returning from the gallery.
			stayAtCurrentPos = true;

			intent = new Intent(App.getContext(),
					GalleryActivity.class);
			intent.putExtra("chatWith", mChatWith);
			intent.putExtra("noteId", note.getId());
			startActivity(intent);
			return;
		} else if (note.getSheetType() != -1) {
			intent = new Intent(	"com.misatix.android.billionairapp.ACTION_ALERT", null, ChatViewActivity.this, NotificationService.class);
			intent.putExtra("EXTRA_ID", note.getId());
			intent.putExtra("EXTRA_NO_SOUND", true);
			intent.putExtra("EXTRA_IS_FROM_CHAT", true);
			startService(intent);
		}
	}
}
