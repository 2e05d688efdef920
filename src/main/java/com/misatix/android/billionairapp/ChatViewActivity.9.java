/*
 * Handles the chat screen's user actions: resuming work after a runtime permission is granted,
 * choosing what to do with the current note, inserting emoji, setting a note's auto-delete time,
 * and managing a per-contact private encryption password. Most handlers act on the shared note
 * mInfo. Those that change it call ensureExistingNote first and then dereference mInfo, and edits
 * are saved right away through a DataAdapter open/update/close sequence. Permission requests are
 * sent elsewhere with fixed request codes, and onRequestPermissionsResult uses the same codes to
 * pick the action to retry. Password dialog input is kept in static fields so a reopened dialog is
 * filled with the earlier text.
 */
package com.misatix.android.billionairapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import java.io.File;
import java.net.URLConnection;

public class ChatViewActivity extends AppCompatActivity {
	
	/**
	 * Passed again to tryToSelectImage or tryToShootPicture when their permission is granted, so
	 * the flag must be set before the permission is requested.
	 */
	boolean forBotherMeNote;
    /**
     * Event handed to CalendarEventActivity.createCalendarEvent when the calendar permission
     * result arrives.
     */
    ICalendarEvent mEvent;

	/**
	 * Set before a picker is launched; while it is true, a further grant for 4565 starts no second
	 * picker.
	 */
	private boolean subActivityStarted = false;
	
	/**
	 * True while audio playback runs; onEditNote uses it to choose between starting and pausing.
	 */
	private boolean mWeArePlaying = false;
	/**
	 * The view that started playback; only a tap on this same view pauses it.
	 */
	private ImageView mPlayButton = null;	
	
	/**
	 * Note the chat actions work on; many handlers dereference it without a null check and rely on
	 * ensureExistingNote.
	 */
	DataAdapter.BotherMeNoteInfo mInfo;
	/**
	 * Note id kept across the storage permission request so downloadTransferFromUri can run once
	 * request 5713 is granted.
	 */
	long mNoteIdToUpdate = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // An empty grantResults array, as on a cancelled request, counts as a denial, and only the
        // first result is checked. Only request 91246238 shows a toast when denied; other denials
        // are dropped silently.
        if (grantResults.length == 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
	        if(requestCode == 91246238) {
		        Toast.makeText(this, "Camera permission denied.", Toast.LENGTH_SHORT).show();
	        }
        } else {
            switch (requestCode) {
                case 78946125:
                    tryToSelectImage(forBotherMeNote);
                    break;
                case 78946123:
                    tryToShootPicture(forBotherMeNote);
                    break;
                case 78946132:
	                tryToCaptureVideo();
                   break;
                case 91246235:
                    startRecording();
                    break;
                case 91246239:
                    handleEventNoteCore();
                    break;
                case 78946127:
	                onSelfieCheckNew();
                    break;
                case 5713:
                    downloadTransferFromUri(mNoteIdToUpdate);
                    break;
                case 91246238:
			        // Asks NotificationService to show the alert for idForShowSelfie again without
			        // sound and marked as coming from the chat.
			        Intent intent = new Intent("com.misatix.android.billionairapp.ACTION_ALERT", null,  ChatViewActivity.this, NotificationService.class);
			        intent.putExtra("EXTRA_ID", idForShowSelfie);
			        intent.putExtra("EXTRA_NO_SOUND", true);
			        intent.putExtra("EXTRA_IS_FROM_CHAT", true);
			        startService(intent);
                	break;
                case 4565:
                    {
                        // Multi-select document picker limited to image, audio, application, text
                        // and video types; its result comes back under request code 4562.
                        Intent intentFM = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intentFM.setType("*/*");
                        intentFM.addCategory(Intent.CATEGORY_OPENABLE);
                        intentFM.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intentFM.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "audio/*", "application/*", "text/*", "video/*"});
                        intentFM.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        if (!subActivityStarted) {
                            subActivityStarted = true;
                            try {
                                startActivityForResult(Intent.createChooser(intentFM, "Select a File to Upload"), 4562);
                            } catch (ActivityNotFoundException ignored) {
                                // No document picker available: fall back to the built-in file manager
                                Intent i = new Intent(ChatViewActivity.this, FileManagerActivity.class);

                                i.putExtra("folder", App.mDownloadFolder);
                                i.putExtra("pickFile", true);


                                startActivityForResult(i, 4565);
                            }
                        }
                    }
                    break;
                case 91246240:
                {
                    // Creates the event with 0L as the second argument, then fillData(false)
                    // redraws the chat so the new entry shows.
                    CalendarEventActivity.createCalendarEvent(mEvent, 0L);
                    fillData(false);
                    break;
                }
                case 91246242:
                    newCall(true);
                    break;
                case 91246243:
                    newCall(false);
                    break;
                default:
                    break;
            }
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }
	public void onImageEditNote(View view) {
		// Must come first because mInfo is dereferenced on the next line.
		ensureExistingNote(view);

		// A note that already has a photo skips the menu and goes straight to choice 2374004. The
		// second argument is true only for notes whose sheet type is -1.
		if(mInfo.hasPhoto() == true)
		{
			choiceChosen(2374004, mInfo.getSheetType() == -1);
		}
		else
		{
			IconContextMenu icm = new IconContextMenu(this);

			icm.addItem(R.string.createPhoto, R.drawable.camera, 2374004, false);
            icm.addItem(R.string.captureVideo, R.drawable.video, 2374005, false);
			icm.addItem(R.string.chooseImage, R.drawable.imageedit, 2374003, false);

			icm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				@Override
				public void onClick(int menuId) {
					choiceChosen(menuId, mInfo.getSheetType() == -1);
				}
			});

			Dialog d = icm.createMenu("What would you like to send?", 0);
			d.show();
			App.fixDlgStyle(d);
		}
	}
	
	/**
	 * Chooses the action from the note's content in a fixed order: audio, video, attachment,
	 * event. Only when none of these applies, or the attachment files are missing, does it fall
	 * through to the edit menu at the end.
	 */
	public void onEditNote(View view) {
		if (mInfo != null && mInfo.hasAudio()) {
			if (mWeArePlaying == false) {
				mPlayButton = (ImageView)view;
				// Plays the note's audio file from the path DataAdapter derives from the note id.
				startPlaying(new DataAdapter().getFileStreamPath(DataAdapter.getAudioFileName(mInfo.getId())).getAbsolutePath());
			}
			else {
				if (view == mPlayButton)
					pausePlaying();
				// The flag is cleared even when a different view was tapped and nothing was
				// paused.
				mWeArePlaying = false;
			}
			return;
		}
        else if (mInfo != null && mInfo.hasVideo()) {

            Intent target = new Intent(Intent.ACTION_VIEW);
            try {
                DataAdapter adapter = new DataAdapter();
                File file = adapter.getFileStreamPath(DataAdapter.getPhotoFileName(mInfo.getId()));
                Uri apkURI;
                // From Android M on, a FileProvider content URI with a read grant is passed to the
                // viewer, and older versions get a plain file URI.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    apkURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
                    target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The stored file ends in .dat, so the MIME type is guessed from the name with
                    // .3gp in its place. For example "5.dat" is looked up as "5.3gp".
                    target.setDataAndType(apkURI, URLConnection.guessContentTypeFromName(file.getName().replace(".dat", ".3gp")));
                }
                else {
                    apkURI = Uri.fromFile(file);
                    target.setDataAndType(apkURI, URLConnection.guessContentTypeFromName(file.getName().replace(".dat", ".3gp")));
                }

                // Starts the viewer only if some activity can handle it. Any exception while
                // building the intent is swallowed and the method still returns.
                if(target.resolveActivityInfo(getPackageManager(), 0) != null)
                    startActivity(target);
            } catch (Exception e) {
            }
            return;
        }
		else if (mInfo != null && mInfo.hasAttachment()){
			boolean bExists = true;
			// localPath holds file names relative to the download folder, separated by semicolons.
			// "a.pdf;b.jpg" checks both files, and a path made only of semicolons splits into zero
			// names and counts as missing.
			String[] localFiles = mInfo.localPath.split(";");

			if(localFiles.length > 0) {
				for (String localFile : localFiles) {

					File f = new File(App.mDownloadFolder + "/" + localFile);
					if (!f.exists()) {
						bExists = false;
						break;
					}
				}
			}
			else
				bExists = false;

			// If every file exists, the file manager opens with all of them highlighted. If any is
			// missing there is no return here, so control reaches the edit menu below.
			if(bExists) {
				Uri apkURI;
				apkURI = Uri.parse(App.mDownloadFolder + "/");
				Intent i = new Intent(App.getContext(), FileManagerActivity.class);
				// The activity is started from the application context, which needs
				// FLAG_ACTIVITY_NEW_TASK.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("folder", apkURI.getPath());
				i.putExtra("highlight", mInfo.localPath);
				App.getContext().startActivity(i);
				return;
			}
		}
		else if (mInfo != null && mInfo.hasEvent()){
			// Event notes go to handleEventNote with false and skip the edit menu.
			handleEventNote(mInfo, false);
			return;
		}
		ensureExistingNote(view);

		IconContextMenu icm = new IconContextMenu(this);

		icm.addItem(R.string.createPhoto, R.drawable.camera, 2374010, false);
		// The choose-image item is offered only when the note has no photo yet, while taking a new
		// photo is always listed.
		if(mInfo == null || !mInfo.hasPhoto()) {
			icm.addItem(R.string.chooseImage, R.drawable.imageedit, 2374009, false);
		}
		icm.addItem(R.string.createTextNote, R.drawable.type, 2374001, false);
		icm.addItem(R.string.createDrawing, R.drawable.draw,  2374002, false);

		icm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			@Override
			public void onClick(int menuId) {
				choiceChosen(menuId,  false);
			}
		});

		Dialog d = icm.createMenu(getString(R.string.whichNotePartEdit), R.drawable.type);
		d.show();
		App.fixDlgStyle(d);
	}


	AlertDialog alert;
	public void onInsertEmo(View view) {
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflates the emoji grid. The GridView's adapter supplies the icons, and a tapped
        // position indexes EmojiSupport.mEmoDefaultStrings.
        View layout = inflater.inflate(R.layout.emo_chooser, (ViewGroup) findViewById(R.id.layout_root)); 
                
        GridView gridview = (GridView) layout.findViewById(R.id.gridview);
        gridview.setAdapter(new ImageAdapter());

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChatViewActivity.this);
        alertDialogBuilder.setView(layout);
		final AlertDialog alertEmoChooser = alertDialogBuilder.create(); 
		
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	EditText et = (EditText)findViewById(R.id.edit_text);
            	
                // The emoji span is sized to the edit field's text size so it matches the typed
                // text.
                Spannable spannable = EmojiSupport.getEmotifiedText(EmojiSupport.mEmoDefaultStrings[position], (int)et.getTextSize(), true);
            	// With the field focused and a valid cursor, a space goes in at the cursor and the
            	// emoji goes in at the selection start read again afterwards. Otherwise both are
            	// appended at the end.
            	if ( et.hasFocus() && et.getSelectionStart() >= 0 ){
            		et.getText().insert(et.getSelectionStart(), " ");
            		et.getText().insert(et.getSelectionStart(), spannable);
            	}
            	else{
            		et.getText().append(" ");
            		et.getText().append(spannable);
            	}            	
            	
				// The dialog is closed after one pick; any failure while dismissing is ignored.
				try {alertEmoChooser.dismiss();}catch(Exception e){}				
            }
        });

        alertEmoChooser.show();				
		
		App.fixDlgStyle(alertEmoChooser);
	}
	
	public void onChooseLifetime(View view) {
		ensureExistingNote(view);
		
		// Labels and itemsL are parallel arrays, and itemsL is in seconds. The last label pairs
		// with 0, the value saved for it.
		final CharSequence[] items = {	App.getContext().getResources().getString(R.string.time10s), 
                                        App.getContext().getResources().getString(R.string.time1min), 
                                        App.getContext().getResources().getString(R.string.time10min), 
                                        App.getContext().getResources().getString(R.string.time1h), 
                                        App.getContext().getResources().getString(R.string.time10h), 
                                        App.getContext().getResources().getString(R.string.timeEndless)};
		final long[] itemsL = new long[] { 10,
										   60, 
										   10 * 60, 
                                           60 * 60, 
										   10 * 60 * 60, 
                                           0};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.enterAutoDeleteTime);
		int selectedIndex = 0;
		// Preselects the entry that matches the stored time: a stored 600 gives index 2. A value
		// matching no entry leaves the index at itemsL.length.
		while (selectedIndex < itemsL.length && itemsL[selectedIndex] != mInfo.getAutoDeleteTime())
			selectedIndex++;

		
		builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
                // A tap saves the chosen time at once through a DataAdapter update and closes the
                // dialog, with no separate OK step.
                mInfo.setAutoDeleteTime(itemsL[pos]);
				DataAdapter fda = new DataAdapter();
				
				fda.open(false);
				fda.updateBotherMeNote(mInfo);
				fda.close();	
				
				// alert is a field because this listener is created before builder.create()
				// returns the dialog.
				try {alert.dismiss();}catch(Exception e){}				
			}
		});
		
		alert = builder.create();
		alert.show();	
		App.fixDlgStyle(alert);
	}


	/**
	 * User id of the chat partner. An empty value makes the private-password actions do nothing.
	 */
	private String mChatWith;
	
    /**
     * Last text typed into the two password fields, kept between openings of the password dialog;
     * both are set to null after a save or a cancel.
     */
    public static String encPWFromUser1;
    public static String encPWFromUser2;
	public static AlertDialog alertPrivPW;
	enum  EncPwAlertMode  { CHANGE, DELETE, SHOW };
    /**
     * Static, so it is reset to CHANGE each time the menu opens to match the preselected first
     * item.
     */
    static EncPwAlertMode encPwAlertMode = EncPwAlertMode.CHANGE;
    
    
    public void onPrivateEncrytPW(View view) {
        
    	if(mChatWith.equals(""))
    		return;
    	
    	// Contact slot 16 holds the private password. The same slot is read here, cleared by
    	// DELETE and written by AskUserForPrivateEncPW.
    	String privateEncPW = XMPPTransfer.getStringFromContactDBbyUserid(mChatWith, 16);
    	// With no password stored, the user goes straight to the entry dialog and the
    	// change/delete/show menu is skipped.
    	if(privateEncPW == null || privateEncPW.equals("")) {
    		AskUserForPrivateEncPW();
    		return;
    	}

        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
     
        final CharSequence[] items = {App.getContext().getResources().getString(R.string.changePrivateEncryptionPW), 
                                      App.getContext().getResources().getString(R.string.deletePrivateEncryptionPW), 
                                      App.getContext().getResources().getString(R.string.showPrivateEncryptionPW)};
        
        encPwAlertMode = EncPwAlertMode.CHANGE;
        // Choosing an item only records the mode; nothing happens until OK is pressed.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {  
        	public void onClick(DialogInterface dialog, int disp) { 
        		if(disp == 0) {
        			encPwAlertMode = EncPwAlertMode.CHANGE;
        		}
        		else
            	if(disp == 1) {
            		encPwAlertMode = EncPwAlertMode.DELETE;
            	}
        		else
                if(disp == 2) {
                	encPwAlertMode = EncPwAlertMode.SHOW;
                }
			}  
		});  
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {
				if(encPwAlertMode == EncPwAlertMode.CHANGE) {
					AskUserForPrivateEncPW();
				}
				else
				if(encPwAlertMode == EncPwAlertMode.DELETE) {
						// Delete writes an empty string, which the null-or-empty checks in this
						// class treat as no password.
						XMPPTransfer.updateXMPPContactInDBbyUserid(mChatWith, "", 16);
				}
				else if(encPwAlertMode == EncPwAlertMode.SHOW) {
					ShowPrivateEncPW();
				}
			}
		}); 
		

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
			}  
		});	 
	 
		AlertDialog alertD = builder.create();
		alertD.show();		
		App.fixDlgStyle(alertD);
    }
    
    public void ShowPrivateEncPW() {
        String privateEncPW = XMPPTransfer.getStringFromContactDBbyUserid(mChatWith, 16);
		// Does nothing if the password was deleted in the meantime.
		if (privateEncPW == null || privateEncPW.equals(""))
			return;

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
     
	        // Quotes make leading or trailing spaces in the password visible.
	        builder.setMessage("\"" + privateEncPW + "\"");
				
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
	
	 
		AlertDialog alertD = builder.create();
		alertD.show();		
		App.fixDlgStyle(alertD);
    }

	// Switches the selfie check of the current note on or off
	// and stores the note
	private void toggleEyeCheck() {
		
		// The local variable shadows the field, and nothing happens when no note is loaded.
		DataAdapter.BotherMeNoteInfo mInfo;
		DataAdapter fda = new DataAdapter();

		if (this.mInfo != null) {
			mInfo = this.mInfo;
			mInfo.setSelfieCheck( !mInfo.hasSelfieCheckSet());  
			
			fda.open(false);
			fda.updateBotherMeNote(mInfo);			
			fda.close();				
		}
	}

	
	
	public void onEyeCheck(View view) {
		ensureExistingNote(view);

		// Turning the check off happens at once. Turning it on first shows an explanation, and the
		// toggle runs only after OK.
		if(mInfo.hasSelfieCheckSet()) {
			toggleEyeCheck();
		}
		else {
			AlertDialog selfieCheckInfo = new AlertDialog.Builder(this)
			.setMessage(R.string.selfieCheckSet)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					toggleEyeCheck();
				}
			})
			.create();
			selfieCheckInfo.show();		
			App.fixDlgStyle(selfieCheckInfo);
		}
	}
	
	/**
	 * Note id that request 91246238 passes to NotificationService once the camera permission is
	 * granted.
	 */
	long idForShowSelfie = 0;

	@SuppressLint("NewApi")
	public void onSelfieCheck(View view) {
	    // On Android M and later, a missing camera permission triggers a request and a return, so
	    // SelfieCheckActivity opens only once the permission is held.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.CAMERA }, 91246236);
                return;
            }
        }
        Intent selfieCheckIntent = new Intent(ChatViewActivity.this, SelfieCheckActivity.class);
        // The new-task flag is added and the partner id is passed so the selfie screen knows which
        // chat it belongs to.
        selfieCheckIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		selfieCheckIntent.putExtra("EXTRA_CHAT_WITH", mChatWith);
	 
	    startActivity(selfieCheckIntent);
	}

	public void AskUserForPrivateEncPW() {
    
		AlertDialog.Builder builder = new AlertDialog.Builder(ChatViewActivity.this);  
   	 
   	 
   	 	builder.setTitle(R.string.app_name);

   	    builder.setMessage(R.string.pleaseSetEncryptionPW);
   	 
   	 	builder.setIcon(R.mipmap.ic_launcher);
   	 
   	 	// The dialog cannot be cancelled by back or an outside tap, so it closes only through OK
   	 	// or Cancel.
   	 	builder.setCancelable(false);
   	 
   	 	// Use an EditText view to get user input.  
   	 	LinearLayout layout = new LinearLayout(this);
   	 	layout.setOrientation(LinearLayout.VERTICAL);
   	 	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
   	 	layout.setLayoutParams(params);

   	 	final EditText input1 = new EditText(this);
   	 	final EditText input2 = new EditText(this);

   	 	input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// Fills the fields with text kept from an earlier opening; the confirm field shows a hint
		// only when nothing was kept.
		if(ChatViewActivity.encPWFromUser1!=null) {
			input1.setText(ChatViewActivity.encPWFromUser1);
		}

   	 	input2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		if(ChatViewActivity.encPWFromUser2!=null) {
			input2.setText(ChatViewActivity.encPWFromUser2);
		}
		else {
			input2.setHint(App.getContext().getResources().getString(R.string.confirmPassword));
		}
   	 
   	 	final TextView tv1 = new TextView(this);
   	 	final TextView tv2 = new TextView(this);
   	 	TextView infoTV = new TextView(this);
   	 	final TextView spacerTV = new TextView(this);

   	 	tv1.setText("");
   	 	infoTV.setText(App.getContext().getResources().getString(R.string.minChars));
   	 	infoTV.setPadding(10,0,0,0);
   	 	spacerTV.setText("");

   	 	layout.addView(tv1);
   	 	layout.addView(input1);
   	 	layout.addView(tv2);
   	 	layout.addView(input2);
   	 	layout.addView(infoTV);
   	 	layout.addView(spacerTV);
   	 	builder.setView(layout);

   	 	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
   	 		public void onClick(DialogInterface dialog, int which) {  

   	 			ChatViewActivity.encPWFromUser1 = input1.getText().toString();
                ChatViewActivity.encPWFromUser2 = input2.getText().toString();
	    		// A password is saved only if it has at least 6 characters and both fields match.
	    		// "abc12" is rejected for length, and "abcdef"/"abcdeg" for mismatch. On rejection
	    		// the typed text stays in the static fields, so the next opening is filled with
	    		// it.
	    		if(ChatViewActivity.encPWFromUser1.length() < 6 || !ChatViewActivity.encPWFromUser1.equals(ChatViewActivity.encPWFromUser2)) 
	    			return;

				XMPPTransfer.updateXMPPContactInDBbyUserid(mChatWith, ChatViewActivity.encPWFromUser1, 16);
	    		// After a successful save, the kept input and the dialog reference are cleared so
	    		// the next opening starts empty.
	    		ChatViewActivity.encPWFromUser1 = null;
                ChatViewActivity.encPWFromUser2 = null;
	    		ChatViewActivity.alertPrivPW = null;
	    	}  
	    });

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) { 
				// Cancel discards the kept input in the same way.
				ChatViewActivity.encPWFromUser1 = null;
                ChatViewActivity.encPWFromUser2 = null;

	    		ChatViewActivity.alertPrivPW = null;
	    	}
		});

		ChatViewActivity.alertPrivPW = builder.create();
		// tv2 shows CheckPasswordMatch's status for the two fields. It is computed when the dialog
		// appears and again after every edit in either field.
		ChatViewActivity.alertPrivPW.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				tv2.setText(CheckPasswordMatch(input1.getText().toString(), input2.getText().toString(), ChatViewActivity.alertPrivPW));
			}
		});

		input1.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				tv2.setText(CheckPasswordMatch(input1.getText().toString(), input2.getText().toString(), ChatViewActivity.alertPrivPW));
    	   }
        	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        	public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		input2.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				tv2.setText(CheckPasswordMatch(input1.getText().toString(), input2.getText().toString(), ChatViewActivity.alertPrivPW));
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

	    ChatViewActivity.alertPrivPW.show();
		App.fixDlgStyle(ChatViewActivity.alertPrivPW);
    }
}
