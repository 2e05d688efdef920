/*
 * Lets the user edit one group chat's settings: its name, its picture, two flag checkboxes, its
 * member list, and leaving the group. The "groupId" intent extra keys every XMPPTransfer database
 * read and write. groupFlags lives in a field, so the checkbox listeners and the back-key handler
 * share one copy. A new picture comes from the gallery or the camera: the request methods ask for
 * runtime permissions first and are re-entered from onRequestPermissionsResult, onActivityResult
 * rotates the returned image, and handleNewProfileImage squares, saves and uploads it. The name is
 * saved only when the back key is pressed.
 */
package com.misatix.android.billionairapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class GroupPreferencesActivity extends Activity {

    /**
     * Id of the group being edited, read once in onCreate; it also names the saved picture file
     * groupId.jpg.
     */
    private String groupId;
    /**
     * Flag bits of the group, read from index 19 of its contact record; bit 2 drives the
     * hide-send-options box and bit 4 the keep-private box, and every change is written straight
     * back.
     */
    private int groupFlags;

    @Override
    protected void onStart() {
        super.onStart();
        // Registers this instance with App each time it becomes visible again, including on return
        // from the picker, camera or member screen.
        App.setCurrentActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        groupId = ((Intent) getIntent()).getStringExtra("groupId");
        String groupName = XMPPTransfer.getStringFromContactDBbyUserid(groupId, 2);
        groupFlags = (int)XMPPTransfer.getIntFromContactDBbyUserid(groupId, 19);
        // A null or empty stored name falls back to the livingGroup string followed by 'X'.
        if (groupName == null || groupName.length() == 0) {
            groupName = getString(R.string.livingGroup) + (char)('X');
        }

        setContentView(R.layout.group_pref);

        // Hide keyboard until we tap on a edit field ...
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Profile Pic
        ImageView iv = findViewById(R.id.profilePicture);
        Uri imgUri = XMPPTransfer.getContactImageURIbyUserid(groupId);
        if (imgUri != null && !imgUri.equals(Uri.EMPTY)) {
            try {
                // Errors while loading the stored URI are swallowed, so a broken file leaves the
                // view without that image instead of ending the screen.
                iv.setImageURI(imgUri);
            } catch (Throwable t) {
            }
        } else {
            // With no stored picture, or Uri.EMPTY, the default group drawable is shown.
            iv.setImageResource(R.drawable.user_group);
        }

        int android_ver = Build.VERSION.SDK_INT;
        if (android_ver >= Build.VERSION_CODES.LOLLIPOP) {
            // Clips the picture to the view's outline; the call exists only from Lollipop on,
            // hence the version check.
            iv.setClipToOutline(true);
        }

        // Group name
        EditText et = findViewById(R.id.groupName);
        et.setMaxLines(1);
        et.setText(groupName);

        // Hide send options
        {
            final CheckBox cbHide = findViewById(R.id.hideSendOptions);
            if (android_ver >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cbHide.setPadding(15, 15, 15, 15);
            } else {
                cbHide.setPadding(cbHide.getPaddingLeft() + 8, 15, 15, 15);
            }
            // The box is checked before the listener is attached, so setting the initial state
            // does not cause a database write.
            cbHide.setChecked((groupFlags & 2) > 0);
            cbHide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Clears bit 2 and keeps only the low 16 bits
                    groupFlags &= 65533;
                    // Example: flags 6 with the box unchecked give 6 & 65533 = 4, so only the
                    // private bit remains; checking it again gives 4 | 2 = 6.
                    if (isChecked) {
                        groupFlags |= 2;
                    }
                    // Persists at once; onKeyDown re-reads index 19 before deciding whether to
                    // broadcast a rename.
                    XMPPTransfer.updateXMPPContactInDBbyUserid(groupId, groupFlags, 19);
                }
            });
        }

        // Keep group private
        {
            final CheckBox cbPrivate = findViewById(R.id.keepPrivate);
            if (android_ver >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cbPrivate.setPadding(15, 15, 15, 15);
            } else {
                cbPrivate.setPadding(cbPrivate.getPaddingLeft() + 8, 15, 15, 15);
            }
            cbPrivate.setChecked((groupFlags & 4) > 0);
            cbPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Clears bit 4 and keeps only the low 16 bits
                    groupFlags &= 65531;
                    // Example: flags 2 with this box checked give (2 & 65531) | 4 = 6.
                    if (isChecked) {
                        groupFlags |= 4;
                    }
                    XMPPTransfer.updateXMPPContactInDBbyUserid(groupId, groupFlags, 19);
                }
            });
        }
    }

    /**
     * Click handler for the picture: offers camera or gallery in an IconContextMenu whose item ids
     * 2392001 and 2392002 are matched in the listener below.
     */
    public void onProfilePic(View v) {
        // Remove a leftover temporary picture
        String profileFile = App.getContext().getFilesDir().getPath() + File.separator + "group_temp.jpg";
        File f = new File(profileFile);
        // This class only ever removes group_temp.jpg; the new picture is written to groupId.jpg
        // instead.
        if (f.exists()) {
            f.delete();
        }

        IconContextMenu iconContextMenu = new IconContextMenu(this);
        iconContextMenu.addItem(R.string.createPhoto, R.drawable.camera, 2392001, false);
        iconContextMenu.addItem(R.string.chooseImage, R.drawable.imageedit, 2392002, false);
        iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {

            @Override
            public void onClick(int menuId) {
                if (menuId == 2392002) {
                    tryToSelectImage();
                } else if (menuId == 2392001) {
                    tryToShootPicture();
                }
            }
        });

        Dialog dlgSelectPic = iconContextMenu.createMenu(getString(R.string.yourProfilePic), 0);
        dlgSelectPic.show();
        App.fixDlgStyle(dlgSelectPic);
    }

    void tryToShootPicture() {

        // On Android 6 and later, the camera and storage permissions are asked for one at a time
        // under the same request code. Each grant calls this method again through
        // onRequestPermissionsResult, until both are held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M/*10000*/) {
            if (checkSelfPermission(android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA},
                        MY_PERMISSIONS_CAMERA_2);
                return;
            } else if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_CAMERA_2);
                return;
            }
        }
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserts an empty JPEG row into the shared image store, so the camera app has a content
        // URI to write the photo into; case 1905 of onActivityResult later decodes it from
        // App.mCameraTempUri.
        App.mCameraTempUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (App.mCameraTempUri != null) {
            // A copy of the URI is also kept in default shared preferences under mCameraTempUri.
            sp.edit().putString("mCameraTempUri", App.mCameraTempUri.toString()).apply();
        }

        // If the insert returned null, no camera is launched.
        if (App.mCameraTempUri != null) {
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, App.mCameraTempUri);
            try {
                // Request code 1905 selects the camera branch of onActivityResult; if no app can
                // handle the intent, the exception is ignored.
                startActivityForResult(intent, 1905/*CAMERA_2_REQUEST*/);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Request codes for runtime permissions; they only need to differ from each other, so
     * onRequestPermissionsResult can tell which action to retry.
     */
    static final int MY_PERMISSIONS_SEL_PIC_2 = 78946125;
    static final int MY_PERMISSIONS_CAMERA_2 = 78946123;

    void tryToSelectImage() {

        // External Storage Access:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The gallery needs only the storage permission; a grant re-enters this method through
            // MY_PERMISSIONS_SEL_PIC_2.
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_SEL_PIC_2);
                return;
            }
        }
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*"); // Jede Art von Bildern
        try {
            // Request code 1901 selects the gallery branch of onActivityResult.
            startActivityForResult(photoPickerIntent, 1901);
        } catch (Exception ex) {
        }
    }

    public void onEditMembers(View view) {
        Intent intent;

        {
            intent = new Intent(this, GroupMemberActivity.class);
            intent.putExtra("groupId", groupId);
            intent.putExtra("selectMembers", false);
            // Opens the member list with selectMembers false; onActivityResult has no case for
            // request code 1906, so its result is ignored.
            startActivityForResult(intent, 1906);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Bitmap bmp = null;
        Uri uri = null;

        // Both branches keep the same order: decode, look up the orientation, rotate, then hand
        // the bitmap to handleNewProfileImage.
        switch (requestCode) {
            case 1901:
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    Uri imgUri;
                    // -1 means unknown; it stays -1 when the query returns no cursor or no row.
                    int orientation = -1;
                    imgUri = ((Intent) data).getData();
                    bmp = App.decodeFile(imgUri, 96);
                    if (bmp != null) {
                        String[] projection = new String[]{
                                MediaStore.Images.Media.ORIENTATION,
                                MediaStore.Images.ImageColumns.DATA
                        };
                        Cursor cursor = getContentResolver().query(imgUri,
                                projection, null, null, null);

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);

                                orientation = -1;
                                if (orientationColumnIndex >= 0) {
                                    orientation = cursor.getInt(orientationColumnIndex);
                                }

                                // EXIF is consulted only when the image store reports 0. The
                                // lookup needs the file path from the DATA column, and any failure
                                // leaves orientation at 0.
                                if (orientation == 0) {
                                    try {
                                        int nColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                                        String ip = cursor.getString(nColumn);
                                        ExifInterface ei = new ExifInterface(ip);
                                        int exifOrientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

                                        // Example: an EXIF value of ORIENTATION_ROTATE_90 sets 90;
                                        // a tag other than the four listed keeps the current 0.
                                        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                            orientation = 90;
                                        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                            orientation = 180;
                                        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                            orientation = 270;
                                        } else if (exifOrientation == ExifInterface.ORIENTATION_NORMAL) {
                                            orientation = 0;
                                        }
                                    } catch (Exception ex) {
                                        // No Auto rotate from exif
                                    }
                                }
                            }
                            cursor.close();
                        }

                        // Only a positive angle goes to postRotate; for example, 90 turns a
                        // 600x800 bitmap into 800x600, and the true flag filters the result.
                        if (orientation > 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(orientation);
                            bmp = Bitmap.createBitmap(bmp, 0, 0,
                                    bmp.getWidth(), bmp.getHeight(), matrix, true);
                        }
                    }
                    // Called even when decoding returned null; handleNewProfileImage then skips
                    // saving and only refreshes the view.
                    handleNewProfileImage(bmp);
                }
                break;

            case 1905:
                if (resultCode == Activity.RESULT_OK) {
                    if (App.mCameraTempUri != null) {
                        int orientation;
                        // Decoded from the URI the camera wrote to, with 720 where the gallery
                        // branch passes 96.
                        bmp = App.decodeFile(App.mCameraTempUri, 720);
                        if (bmp != null) {
                            orientation = -1;
                            String[] projection = new String[]{
                                    MediaStore.Images.Media.ORIENTATION};
                            // Unlike the gallery branch, only the image store's orientation column
                            // is read, with no EXIF lookup.
                            Cursor cursor = getContentResolver().query(App.mCameraTempUri,
                                    projection, null, null, null);

                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    int orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);

                                    orientation = -1;
                                    if (orientationColumnIndex >= 0) {
                                        orientation = cursor.getInt(orientationColumnIndex);
                                    }
                                }
                                cursor.close();
                            }

                            if (orientation > 0) {
                                // Rotate the bitmap
                                Matrix matrix = new Matrix();
                                matrix.postRotate(orientation);
                                bmp = Bitmap.createBitmap(bmp, 0, 0,
                                        bmp.getWidth(), bmp.getHeight(), matrix, true);
                            }
                            // Reached only with a decoded bitmap, unlike the gallery branch.
                            handleNewProfileImage(bmp);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Squares the bitmap and stores it as groupId.jpg in the app's files folder. It records that
     * name at index 9 of the group's contact record, uploads the bytes on a background thread, and
     * reloads the view.
     */
    void handleNewProfileImage(Bitmap bmp) {
        // Crop to centered square
        if (bmp != null) {
            // Example: 1200x800 gives a crop starting at x = 600 - 400 = 200 with side 800;
            // 800x1200 starts at y = 200 instead. Square input is kept as it is.
            if (bmp.getWidth() > bmp.getHeight()) {
                bmp = Bitmap.createBitmap(bmp, bmp.getWidth() / 2 - (bmp.getHeight() / 2), 0,
                        (bmp.getHeight()), (bmp.getHeight()));
            } else if (bmp.getWidth() < bmp.getHeight()) {
                bmp = Bitmap.createBitmap(bmp, 0, bmp.getHeight() / 2 - (bmp.getWidth() / 2),
                        (bmp.getWidth()), (bmp.getWidth()));
            }
        }

        // Save as jpg file to the files folder
        if (bmp != null)
        {
            String profileFile = App.getContext().getFilesDir().getPath() + File.separator + groupId + ".jpg";
            File f = new File(profileFile);
            // The previous file is removed before writing, so no older picture survives under this
            // name.
            if (f.exists()) {
                f.delete();
            }
            try {
                FileOutputStream os = new FileOutputStream(f);
                bmp.setDensity(240);

                bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
                os.flush();
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Read the saved file back to send it
            final ByteBuffer toSend;
            // The file is re-read instead of reusing the bitmap, so the upload carries exactly the
            // saved JPEG bytes. A missing or empty file (length 0) skips both the database update
            // and the upload.
            int length = (int)f.length();
            if (length > 0) {
                byte[] bytes = new byte[length];
                BufferedInputStream in;
                try {
                    in = new BufferedInputStream(new FileInputStream(f));
                    in.read(bytes, 0, length);
                    in.close();

                    // The record is updated only after the read-back succeeded without an
                    // IOException.
                    XMPPTransfer.updateXMPPContactInDBbyUserid(groupId, groupId + ".jpg", 9);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                toSend = ByteBuffer.wrap(bytes);
                // The network send runs on its own thread, off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        XMPPTransfer.sendGroupImageToNOS(toSend, groupId);
                    }
                }).start();
            }
        }
        // Runs even when bmp was null, re-showing whatever image the record now points to.
        Uri imgUri = XMPPTransfer.getContactImageURIbyUserid(groupId);
        if (imgUri != null)
        {
            ImageView iv = findViewById(R.id.profilePicture);
            // Clearing first makes the ImageView load the file again; setting the same URI twice
            // would otherwise keep the old picture on screen.
            iv.setImageURI(null);
            try {
                iv.setImageURI(imgUri);
            } catch (Throwable t)
            {
            }
        }
    }

    /**
     * Sends a group message to every current member, with this user's own XMPP id in the third
     * argument where a rename passes "nameChanged". It then confirms with a toast; the screen
     * stays open.
     */
    public void onLeaveGroup(View view) {
        final XMPPTransfer t = new XMPPTransfer(false);
        // The GroupMember array is flattened to plain user ids, the form SendGroupXMPPMsg takes.
        XMPPTransfer.GroupMember[] members = XMPPTransfer.getChatGroupUsers(groupId);
        ArrayList<String> membersSnapshot = new ArrayList<>();
        for(XMPPTransfer.GroupMember member : members) {
            membersSnapshot.add(member.userid);
        }
        t.SendGroupXMPPMsg(groupId, membersSnapshot.toArray(new String[membersSnapshot.size()]),
                App.XMPPGlobals.getMyXmppUserid(), null, null);
        Toast.makeText(App.getContext(), getResources().getString(R.string.groupLeft),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The name is written only here, on the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Rename group name
            String newGroupname = XMPPTransfer.getStringFromContactDBbyUserid(groupId, 2);
            EditText et = findViewById(R.id.groupName);
            // Forbidden characters are stripped before comparing, so an edit that only added such
            // characters counts as no change.
            String myGroupName = XMPPTransfer.removeForbiddenChars(et.getText().toString());
            if (!myGroupName.equals(newGroupname)) {
                XMPPTransfer.updateXMPPContactInDBbyUserid(groupId, myGroupName, 2);
                // Send the new group name to every member ...
                groupFlags = (int)XMPPTransfer.getIntFromContactDBbyUserid(groupId, 19);
                // The flags are re-read from the database, not taken from the field; bit 4 set
                // means members are not told of the rename.
                if ((groupFlags & 4) == 0) {
                    //otherwise: Don't send to server (broadcast)
                    final XMPPTransfer t = new XMPPTransfer(false);
                    XMPPTransfer.GroupMember[] members = XMPPTransfer.getChatGroupUsers(groupId);
                    ArrayList<String> membersSnapshot = new ArrayList<>();
                    for(XMPPTransfer.GroupMember member : members) {
                        membersSnapshot.add(member.userid);
                    }
                    String encryptedAttachKey = groupId + ".enc";
                    // The message carries the edit field's text and groupId + ".enc" as its key
                    // argument.
                    t.SendGroupXMPPMsg(groupId, membersSnapshot.toArray(new String[membersSnapshot.size()]),
                            "nameChanged", et.getText().toString(), encryptedAttachKey);
                }
            }
        }
        // Always passed on, so back still closes the screen after the rename is saved.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // An empty result array means the request was cancelled. Only a grant retries the
            // action, which then asks for the next missing permission if any remains.
            case MY_PERMISSIONS_CAMERA_2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tryToShootPicture();
                }
                return;
            }
            case MY_PERMISSIONS_SEL_PIC_2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tryToSelectImage();
                }
                return;
            }
        }
    }
}
