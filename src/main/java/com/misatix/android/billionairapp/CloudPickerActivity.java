/*
 * Lets the user pick and manage the cloud storage profiles used for file transfer, the private
 * cloud and the corporate cloud. Each profile is kept as indexed keys in shared preferences
 * through FileTransferActivity helpers. onCreate loads the profile count and role indices, builds
 * a list with fixed positions whose rows CloudsAdapter draws from those indices, and wires click
 * and long-click handlers that open icon menus. A menu choice either rewrites a role index,
 * creates a profile in onNew, deletes one through onDelete and deleteCloudProfile, or starts
 * another activity whose result returns through onActivityResult. Every change is written to
 * preferences first, then copied into the fields, and only then is the adapter told to redraw.
 */
package com.misatix.android.billionairapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Each profile slot is a group of preference keys that end in its index, such as profilename0 or
 * cloudProvider0; this activity edits those keys and the role indices that point into them.
 */
public class CloudPickerActivity extends AppCompatActivity {

    /**
     * Number of stored profiles. Valid profile indices run from 0 to mCloudCount-1, and onNew
     * always appends at index mCloudCount.
     */
    int mCloudCount = 0;
    /**
     * Role indices for transfer, private, corporate and shared use, copied from preferences. A
     * negative value selects the built-in storage, labelled g2cStorage, instead of a stored
     * profile.
     */
    int mTransferProfile;
    int mPrivateProfile;
    int mCorporateProfile;
    int mSharedProfile;

    /**
     * Set in onCreate from the intent data path; onNew reads it to decide whether a new profile
     * becomes the corporate one.
     */
    public CloudSettingsActivity.Purpose mPurpose;
    /**
     * True only when both the XMPP JID and the password are non-empty; it gates the share items in
     * the long-click menu for the built-in storage.
     */
    boolean mOfferShareCloud = false;

    /**
     * Header positions in the list. Both adapter methods reset them to 0, 2, 4 and 6 on every
     * call, and the long-click handler relies on those values to skip header rows.
     */
    int mTransHeadIndex;
    int mPrivHeadIndex;
    int mCorpHeadIndex;
    int mAddHeadIndex;

    /**
     * Draws a fixed layout: headers at 0, 2, 4 and 6; the transfer, private and corporate profile
     * rows at 1, 3 and 5; and from position 7 one row per CloudTypeChoices entry for adding a
     * profile.
     */
    class CloudsAdapter extends ArrayAdapter<String> {
        public CloudsAdapter(Context ctx, int viewResourceId) {
            super(ctx, viewResourceId);
        }

        @Override
        public int getItemViewType (int position) {
            mTransHeadIndex = 0;
            mPrivHeadIndex = 2;
            mCorpHeadIndex = 4;
            mAddHeadIndex = 6;
            // View type 0 is a header, 1 is one of the three profile rows and 2 is an add-provider
            // row; getViewTypeCount must stay at 3 to match.
            if (position == mTransHeadIndex || position == mPrivHeadIndex || position == mCorpHeadIndex || position == mAddHeadIndex)
                return 0;
            else if (position < mAddHeadIndex)
                return 1;
            else
                return 2;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getCount() {
            // Once both private and corporate profiles exist, only positions 0 to 5 are shown and
            // the add section disappears. Otherwise there are 7 fixed rows plus one per provider
            // choice, so four choices give a count of 11.
            if (mPrivateProfile >= 0 && mCorporateProfile >= 0)
                return 1 + 1 + 4;
            else
                return 1 + 1 + 4 + 1 + FileTransferActivity.CloudTypeChoices.length;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            // A recycled view is only handed back for the same view type, so the layout is chosen
            // just when inflating; bindView then refreshes the content on every call.
            if (convertView == null) {
                int vt = getItemViewType(position);
                convertView = getLayoutInflater().inflate((vt == 0) ? R.layout.dashboard_header : R.layout.clouds_row, parent, false);
            }
            bindView(position, convertView);
            return convertView;
        }

        private void bindView(int position, View ivRow) {
            ImageView iv = (ImageView) ivRow.findViewById(R.id.image);
            TextView tv = (TextView) ivRow.findViewById(R.id.name);
            ImageView iv_priv = (ImageView) ivRow.findViewById(R.id.privIndicator);
            ImageView iv_corp = (ImageView) ivRow.findViewById(R.id.corpIndicator);
            ImageView iv_trans = (ImageView) ivRow.findViewById(R.id.transIndicator);

            // Reset here as well, so binding does not depend on getItemViewType having run first.
            mTransHeadIndex = 0;
            mPrivHeadIndex = 2;
            mCorpHeadIndex = 4;
            mAddHeadIndex = 6;
            if (position == mTransHeadIndex)
                tv.setText(getString(R.string.fileTransfer));
            else if (position == mPrivHeadIndex)
                tv.setText(getString(R.string.privateCloud));
            else if (position == mCorpHeadIndex)
                tv.setText(getString(R.string.corporateCloud));
            else if (position == mAddHeadIndex)
                tv.setText(getString(R.string.addCloud));
            else if (position > mAddHeadIndex) {
                // Add rows map to CloudTypeChoices by subtracting the header position and one.
                // Position 7 shows entry 0 and position 9 shows entry 2; onListItemClick uses the
                // same offset through position-7.
                tv.setText(FileTransferActivity.getCloudProviderName(CloudPickerActivity.this, FileTransferActivity.CloudTypeChoices[position - mAddHeadIndex - 1]));
                iv.setImageResource(FileTransferActivity.getCloudProviderImage(FileTransferActivity.CloudTypeChoices[position - mAddHeadIndex - 1]));
                // Add rows never show the role indicators.
                iv_priv.setVisibility(View.GONE);
                iv_corp.setVisibility(View.GONE);
                iv_trans.setVisibility(View.GONE);
            } else {
                int selectedProfile = -1;
                int cloudProvider = -1;
                // Positions 1 and 3 pick the transfer and private profiles; position 5 falls
                // through to the corporate profile.
                if (position == 1)
                    selectedProfile = mTransferProfile;
                else if (position == 3)
                    selectedProfile = mPrivateProfile;
                else
                    selectedProfile = mCorporateProfile;

                // For the built-in storage the provider stays -1, so getCloudProviderImage
                // receives -1 in that case.
                if (selectedProfile >= 0)
                    cloudProvider = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + selectedProfile);
                // A stored profile is labelled by its saved profilename key; the built-in storage
                // is labelled by the g2cStorage string.
                tv.setText(selectedProfile < 0 ? getString(R.string.g2cStorage) : FileTransferActivity.getSharedPreferencesString("profilename" + selectedProfile));
                iv.setImageResource(FileTransferActivity.getCloudProviderImage(cloudProvider));
                // Each profile row shows only the indicator for its own role; in this branch
                // position > 3 can only be 5.
                iv_trans.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                iv_priv.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
                iv_corp.setVisibility(position > 3 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Folder names that onNew creates under the app's files/public directory for new private and
     * corporate profiles.
     */
    public static String PRIVATE_FOLDER = "PrivateCloud";
    public static String CORPORATE_FOLDER = "CorporateCloud";
    public static String SHARED_FOLDER = "SharedCloud";

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the auth server socket if it is still open and bound. mServerClosed is set before
        // close, so later resumes skip this block even if closing throws; mServer is cleared only
        // when close succeeds.
        if (!auth.mServerClosed) {
            if (auth.mServer != null && !auth.mServer.isClosed() && auth.mServer.isBound()) {
                try {
                    auth.mServerClosed = true;
                    auth.mServer.close();
                    auth.mServer = null;
                } catch (IOException e) {
                    String msg = "CloudPickerActivity -> onResume -> mServer.close(): " + e;
                }
            }
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // Registers this activity as the current one with App each time it becomes visible.
        App.setCurrentActivity(this);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.cloud_picker);

        // Without intent data the purpose string stays empty and maps to Transfer.
        String purpose = "";
        if (getIntent() != null) {
            if (getIntent().getData() != null) {
                purpose = getIntent().getData().getPath();
            }
        }
        // A path of "priv" maps to Private, "corp" to Corporate, and anything else to Transfer.
        mPurpose = purpose.equals("priv") ? CloudSettingsActivity.Purpose.Private : (purpose.equals("corp") ? CloudSettingsActivity.Purpose.Corporate : CloudSettingsActivity.Purpose.Transfer);
        mCloudCount = FileTransferActivity.getSharedPreferencesInt("cloudCount");
        // A negative stored count is set to 0 and written back, so later reads and the loop bounds
        // in deleteCloudProfile start from a valid count.
        if (mCloudCount < 0) {
            mCloudCount = 0;
            FileTransferActivity.putSharedPreferencesInt("cloudCount", mCloudCount);
        }
        mTransferProfile = FileTransferActivity.getSharedPreferencesInt("cloudProfile");
        mPrivateProfile = FileTransferActivity.getSharedPreferencesInt("privateProfile");
        mCorporateProfile = FileTransferActivity.getSharedPreferencesInt("corporateProfile");
        mSharedProfile = FileTransferActivity.getSharedPreferencesInt("sharedProfile");
       	String xmppjid = App.XMPPGlobals.getMyXmppJid();
		String xmpppw = App.XMPPGlobals.getMyXmppPW();
        mOfferShareCloud = (xmppjid != null && !xmppjid.equals("") && xmpppw != null && !xmpppw.equals("")) ? true : false;

        ActionBar actionBar = getSupportActionBar();
        // Enables the up arrow; onOptionsItemSelected closes the activity when it is tapped.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // The resource id given here is not used for inflating rows, because the overridden
        // getView chooses its layouts itself.
        CloudsAdapter adapter = new CloudsAdapter(this, R.layout.cloud_picker);
        ListView lv = (ListView)findViewById(R.id.list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Forwards taps to onListItemClick, which acts on positions 1, 3, 5 and 7 onward.
                onListItemClick((ListView) parent, view, position, id);
            }
        });
        lv.setAdapter(adapter);

        lv.setLongClickable(true);
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Headers and add rows are consumed without a menu; returning true stops the same
                // press from also being delivered as a normal click.
                if (position == mTransHeadIndex || position == mPrivHeadIndex || position == mCorpHeadIndex || position >= mAddHeadIndex)
                    return true;

                // Maps the three profile rows to their stored index; -1 means the built-in
                // storage.
                int profile = -1;
                if (position == 1)
                    profile = mTransferProfile;
                else if (position == mPrivHeadIndex + 1)
                    profile = mPrivateProfile;
                else if (position == mCorpHeadIndex + 1)
                    profile = mCorporateProfile;
                final int selectedProfile = profile;
				// A stored profile within range gets delete and edit items. Private or corporate
				// rows whose authDataOK flag is 1 also get a clear item. An index at or above
				// mCloudCount gets no menu at all.
				if (selectedProfile >= 0 && selectedProfile < mCloudCount) {
                    IconContextMenu menu = new IconContextMenu(CloudPickerActivity.this);
                    // The numeric ids only tie each menu item to its branch in the click listener
                    // below, so they must stay distinct.
                    menu.addItem(R.string.delete, R.drawable.delete, 637901, false);
                    menu.addItem(R.string.editContact, R.drawable.cloud_config_top, 647902, false);
                    int authDataOK = FileTransferActivity.getSharedPreferencesInt("authDataOK" + selectedProfile);
                    if (position != mTransHeadIndex + 1 && authDataOK == 1)
                        menu.addItem(R.string.clearCloud, R.drawable.icon_clear_cloud, 657904, false);
                    menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
                        @Override
                        public void onClick(int menuId) {
                            if (menuId == 637901)
                                onDelete(selectedProfile);
                            else if (menuId == 647902) {
 								Intent intent = new Intent(CloudPickerActivity.this, CloudSettingsActivity.class);
								intent.putExtra("selectedProfile", selectedProfile);
      							// Request code 1903 makes onActivityResult reload the transfer
      							// profile and redraw the list after editing.
      							startActivityForResult(intent, 1903);
                            } else if (menuId == 657904)
                                onClearCloud(selectedProfile, position == 3 ? "priv" : "corp");
                        }
                    });
                    Dialog dlg = menu.createMenu(FileTransferActivity.getSharedPreferencesString("profilename" + selectedProfile), 0);
                    dlg.show();
                    App.fixDlgStyle(dlg);
                } else if (selectedProfile < 0) {
                    // For the built-in storage the menu always offers setting the encryption
                    // password; private and corporate rows can also get share and clear items.
                    IconContextMenu menu = new IconContextMenu(CloudPickerActivity.this);
                    menu.addItem(R.string.setencpw, R.drawable.e2e_on, 647902, false);
                    if (position != mTransHeadIndex + 1 && mOfferShareCloud) {
                        // selectedProfile is negative in this branch, so provider is always 8 and
                        // the check below always passes.
                        int provider = selectedProfile < 0 ? 8 : FileTransferActivity.getSharedPreferencesInt("cloudProvider" + selectedProfile);
                        if (provider == 8) {
	                        // The credentials are checked again at the moment of the long press,
	                        // because mOfferShareCloud was only computed in onCreate.
	                        String xmppjid = App.XMPPGlobals.getMyXmppJid();
							String xmpppw = App.XMPPGlobals.getMyXmppPW();
						    if (xmppjid != null && !xmppjid.equals("") && xmpppw != null && !xmpppw.equals("")) {
								final String encpw = FileTransferActivity.getSharedPreferencesString("encpw" + selectedProfile);
								final String bucketId = FileTransferActivity.getSharedPreferencesString("bucketID" + selectedProfile);
								// A missing bucket ID is fetched on a background thread, so the
								// menu opens without waiting; the share items are added whether or
								// not that fetch has finished.
								if (bucketId == null || bucketId.isEmpty())
				    				new Thread(new Runnable() { public void run() {	new FileTransfer(selectedProfile).GoogleStorage_GetBucketID(true); } }, "ft.GoogleStorage_GetBucketID").
				    					start();
		                        // If no encryption password is stored for this profile index, a
		                        // random 10-character string from XMPPPhonenumber is saved under
		                        // the encpw key before the share item is offered.
		                        if (encpw == null || encpw.isEmpty()) {
	        	                    String randStr = XMPPPhonenumber.getRandomString(10);
	          	                    FileTransferActivity.putSharedPreferencesString("encpw" + selectedProfile, randStr);
	                            }
	                            menu.addItem(R.string.shareCloud, R.drawable.icon_share_cloud, 657903, false);
	                            // The contacts item appears only when shared-cloud contacts exist,
	                            // and the remove item only when at least one of them has state 2.
	                            List<XMPPTransfer.SharedCloudContact> contacts = XMPPTransfer.getSharedCloudContacts();
	                            if (contacts != null && contacts.size() > 0) {
	                                menu.addItem(R.string.sharedCloudContacts, R.drawable.icon_share_cloud, 657905, false);
	                                boolean confirmed = false;
	                                for (int i = 0; i < contacts.size(); i++)
	                                    if (contacts.get(i).state == 2) {
	                                        confirmed = true;
	                                        break;
	                                    }
	                                if (confirmed) {
                                        menu.addItem(R.string.removeSharedCloud, R.drawable.icon_share_cloud, 657906, false);
	                                }
	                            }
							}
                        }
                    }
                    // Clear is offered on every non-transfer row of the built-in storage, without
                    // the authDataOK check used for stored profiles.
                    if (position != mTransHeadIndex + 1)
                        menu.addItem(R.string.clearCloud, R.drawable.icon_clear_cloud, 657904, false);
                    menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
                        @Override
                        public void onClick(int menuId) {
                            if (menuId == 647902) {
 								Intent intent = new Intent(CloudPickerActivity.this, EncPWActivity.class);
								intent.putExtra("selectedProfile", selectedProfile);
								// Position 3 sends priv and any other row sends corp.
								intent.putExtra("syncPurpose", position == 3 ? "priv" : "corp");
      	    					startActivityForResult(intent, 1903);
        					} else if (menuId == 657903) {
 								Intent intent = new Intent(CloudPickerActivity.this, ContactPickerActivity.class);
								intent.putExtra("allow_groups", false);
								// The purpose is kept in a field because the picked contact only
								// arrives later, in onActivityResult under request code 1910.
								purposeToShare = position == 3 ? "priv" : "corp";
      	    					startActivityForResult(intent, 1910);
        					} else if (menuId == 657905) {
 								Intent intent = new Intent(CloudPickerActivity.this, ContactPickerActivity.class);
								intent.putExtra("allow_groups", false);
								// Each picker request has its own code and extra, so
								// onActivityResult can tell listing contacts (1911) apart from
								// cancelling a share (1912).
								intent.putExtra("shared_cloud", true);
      	    					startActivityForResult(intent, 1911);
                            } else if (menuId == 657906) {
                                Intent intent = new Intent(CloudPickerActivity.this, ContactPickerActivity.class);
                                intent.putExtra("allow_groups", false);
                                intent.putExtra("shared_cloud_accepted", true);
                                startActivityForResult(intent, 1912);
                            } else if (menuId == 657904)
                                onClearCloud(selectedProfile, position == 3 ? "priv" : "corp");
                        }
                    });
                    if (menu.size() > 0) {
                        Dialog dlg = menu.createMenu(FileTransferActivity.getSharedPreferencesString("profilename" + (position-2)), 0);
                        dlg.show();
                        App.fixDlgStyle(dlg);
                    }
                }
				// Every long press on a profile row is consumed, whether or not a menu was shown.
				return true;
            }
        });

// Profile index -1, the built-in storage, has its provider key set to 8 each time the activity is
// created.
FileTransferActivity.putSharedPreferencesInt("cloudProvider-1", 8);
// When no bucket ID is stored for index -1, a background thread runs auth.StartAuth for that
// profile and then reads a fixed file name from the cloud, keeping this network work off the UI
// thread.
if (FileTransferActivity.getSharedPreferencesString("bucketID-1").isEmpty()) {
new Thread(new Runnable() { public void run() {
	auth.StartAuth(-1, false, true, false);
	new FileTransfer(-1).ReadFileFromCloud("0C57348AF6724HED478923ADFE894894", new int[] {0});
}
}).start(); 
}
    }

    /**
     * Set by the share menu item and read when request 1910 returns; it is null until a share has
     * been started.
     */
    String purposeToShare;

    /**
     * Asks for confirmation before clearing all cloud data of a profile; cancelling does nothing.
     */
    public void onClearCloud(final int selectedProfile, final String selectedPurpose) {
		AlertDialog dlg = new AlertDialog.Builder(this)
   		.setMessage(getString(R.string.wantToDeleteAll))
   		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
   		{
				public void onClick(DialogInterface dialog, int which) {
					FileTransfer ft = new FileTransfer(selectedProfile);
					// The stored syncPurpose holds the chosen purpose only for the ClearCloud call
					// and is then put back, so the profile's saved purpose is the same afterwards.
					String oldPurpose = FileTransferActivity.getSharedPreferencesString("syncPurpose" + selectedProfile);
					FileTransferActivity.putSharedPreferencesString("syncPurpose" + selectedProfile, selectedPurpose);
					ft.ClearCloud(false);
					FileTransferActivity.putSharedPreferencesString("syncPurpose" + selectedProfile, oldPurpose);
				}
   		})
   		.setNegativeButton(android.R.string.cancel, null)
      	.create();
           	
		dlg.show();   	
		App.fixDlgStyle(dlg);
	}
	
    /**
     * Removes one profile by shifting every later profile down one index, then fixes the role
     * indices and drops the duplicate last slot. mCloudCount must already be the reduced count.
     * With profiles 0 to 2 and profile 1 deleted, the caller passes 2, the loop copies index 2
     * into index 1, and the keys for index 2 are removed.
     */
    public static void deleteCloudProfile(int mCloudCount, int selectedProfile) {
		int provider = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + selectedProfile);
		// Provider 2 triggers auth.OneDrive_Logout before its keys are overwritten.
		if (provider == 2)
			auth.OneDrive_Logout();
		// move up followers --
       	for (int i = selectedProfile; i < mCloudCount; i++) {
       		// Every per-profile key must be both shifted here and removed below; a key missing
       		// from either list would stay attached to the wrong index.
       		FileTransferActivity.putSharedPreferencesString("profilename" + i, FileTransferActivity.getSharedPreferencesString("profilename" + (i+1)));
       		FileTransferActivity.putSharedPreferencesInt("cloudProvider" + i, FileTransferActivity.getSharedPreferencesInt("cloudProvider" + (i+1)));
       		FileTransferActivity.putSharedPreferencesString("username" + i, FileTransferActivity.getSharedPreferencesString("username" + (i+1)));
       		FileTransferActivity.putSharedPreferencesString("password" + i, FileTransferActivity.getSharedPreferencesString("password" + (i+1)));
       		FileTransferActivity.putSharedPreferencesString("username_v" + i, FileTransferActivity.getSharedPreferencesString("username_v" + (i+1)));
       		FileTransferActivity.putSharedPreferencesString("password_v" + i, FileTransferActivity.getSharedPreferencesString("password_v" + (i+1)));
       		FileTransferActivity.putSharedPreferencesString("sftphost" + i, FileTransferActivity.getSharedPreferencesString("sftphost" + (i+1)));
       		FileTransferActivity.putSharedPreferencesString("sftppath" + i, FileTransferActivity.getSharedPreferencesString("sftppath" + (i+1)));
       		FileTransferActivity.putSharedPreferencesInt("sftpport" + i, FileTransferActivity.getSharedPreferencesInt("sftpport" + (i+1)));
       		FileTransferActivity.putSharedPreferencesString("accessToken" + i, FileTransferActivity.getSharedPreferencesString("accessToken" + (i+1)));
            FileTransferActivity.putSharedPreferencesString("refreshToken" + i, FileTransferActivity.getSharedPreferencesString("refreshToken" + (i+1)));
       		FileTransferActivity.putSharedPreferencesString("userID" + i, FileTransferActivity.getSharedPreferencesString("userID" + (i+1)));
       		FileTransferActivity.putSharedPreferencesString("encpw" + i, FileTransferActivity.getSharedPreferencesString("encpw" + (i+1)));
       		FileTransferActivity.putSharedPreferencesString("folder" + i, FileTransferActivity.getSharedPreferencesString("folder" + (i+1)));
       		FileTransferActivity.putSharedPreferencesInt("authDataOK" + i, FileTransferActivity.getSharedPreferencesInt("authDataOK" + (i+1)));
       		FileTransferActivity.putSharedPreferencesLong("quota" + i, FileTransferActivity.getSharedPreferencesLong("quota" + (i+1)));
       		FileTransferActivity.putSharedPreferencesLong("avail" + i, FileTransferActivity.getSharedPreferencesLong("avail" + (i+1)));
       		FileTransferActivity.putSharedPreferencesLong("q_now" + i, FileTransferActivity.getSharedPreferencesLong("q_now" + (i+1)));
            FileTransferActivity.putSharedPreferencesString("syncPurpose" + i, FileTransferActivity.getSharedPreferencesString("syncPurpose" + (i+1)));
            FileTransferActivity.putSharedPreferencesString("sharePurpose" + i, FileTransferActivity.getSharedPreferencesString("sharePurpose" + (i+1)));
            // cdent and bucketID are copied with the untyped get and put helpers, unlike the typed
            // calls above.
            FileTransferActivity.putSharedPreferences("cdent" + i, FileTransferActivity.getSharedPreferences("cdent" + (i+1)));
            FileTransferActivity.putSharedPreferences("bucketID" + i, FileTransferActivity.getSharedPreferences("bucketID" + (i+1)));
            FileTransferActivity.putSharedPreferencesLong("appExpirationDate" + i, FileTransferActivity.getSharedPreferencesLong("appExpirationDate" + (i+1)));
       	}
        // re-set current profiles,,,
        int TransferProfile = FileTransferActivity.getSharedPreferencesInt("cloudProfile");
        // All four role indices are read before any is rewritten, so each adjustment below starts
        // from the old values.
        int PrivateProfile = FileTransferActivity.getSharedPreferencesInt("privateProfile");
        int CorporateProfile = FileTransferActivity.getSharedPreferencesInt("corporateProfile");
        int SharedProfile = FileTransferActivity.getSharedPreferencesInt("sharedProfile");
        // A transfer profile that was the deleted last entry moves back to the new last index:
        // transfer 2 with the count now 2 becomes 1, and transfer 0 with the count now 0 becomes
        // -1. If it was not last it keeps its index, which now holds the following profile.
        if (selectedProfile == TransferProfile && selectedProfile == mCloudCount) {
            TransferProfile--;
            FileTransferActivity.putSharedPreferencesInt("cloudProfile", TransferProfile);
        }
        // Private, corporate and shared roles that pointed at the deleted profile fall back to -1,
        // the built-in storage.
        if (selectedProfile == PrivateProfile) {
            PrivateProfile = -1;
            FileTransferActivity.putSharedPreferencesInt("privateProfile", PrivateProfile);
        }
        if (selectedProfile == CorporateProfile) {
            CorporateProfile = -1;
            FileTransferActivity.putSharedPreferencesInt("corporateProfile", CorporateProfile);
        }
        if (selectedProfile == SharedProfile) {
            SharedProfile = -1;
            FileTransferActivity.putSharedPreferencesInt("sharedProfile", SharedProfile);
        }
        // Roles that point above the deleted index follow their profile down by one, so private 3
        // becomes 2 after deleting 1. A role at -1 or below the deleted index is left alone.
        if (TransferProfile > selectedProfile)
            FileTransferActivity.putSharedPreferencesInt("cloudProfile", TransferProfile-1);
        if (PrivateProfile > selectedProfile)
            FileTransferActivity.putSharedPreferencesInt("privateProfile", PrivateProfile-1);
        if (CorporateProfile > selectedProfile)
            FileTransferActivity.putSharedPreferencesInt("corporateProfile", CorporateProfile-1);
        if (SharedProfile > selectedProfile)
            FileTransferActivity.putSharedPreferencesInt("sharedProfile", SharedProfile-1);
        // Index mCloudCount is the old last slot, already copied one place down, so its keys are
        // removed to leave exactly mCloudCount profiles.
        FileTransferActivity.removeSharedPreferences("profilename" + mCloudCount);
        FileTransferActivity.removeSharedPreferences("cloudProvider" + mCloudCount);
        FileTransferActivity.removeSharedPreferences("username" + mCloudCount);
        FileTransferActivity.removeSharedPreferences("password" + mCloudCount);
        FileTransferActivity.removeSharedPreferences("username_v" + mCloudCount);
        FileTransferActivity.removeSharedPreferences("password_v" + mCloudCount);
        FileTransferActivity.removeSharedPreferences("sftphost" + mCloudCount);
        FileTransferActivity.removeSharedPreferences("sftpport" + mCloudCount);
        FileTransferActivity.removeSharedPreferences("sftppath" + mCloudCount);
        FileTransferActivity.removeSharedPreferences("accessToken" + mCloudCount);
        FileTransferActivity.removeSharedPreferences("refreshToken" + mCloudCount);
   		FileTransferActivity.removeSharedPreferences("userID" + mCloudCount);
       	FileTransferActivity.removeSharedPreferences("encpw" + mCloudCount);
       	FileTransferActivity.removeSharedPreferences("folder" + mCloudCount);
       	FileTransferActivity.removeSharedPreferences("authDataOK" + mCloudCount);
       	FileTransferActivity.removeSharedPreferences("quota" + mCloudCount);
       	FileTransferActivity.removeSharedPreferences("avail" + mCloudCount);
       	FileTransferActivity.removeSharedPreferences("q_now" + mCloudCount);
       	FileTransferActivity.removeSharedPreferences("syncPurpose" + mCloudCount);
        FileTransferActivity.removeSharedPreferences("sharePurpose" + mCloudCount);
        FileTransferActivity.removeSharedPreferences("cdent" + mCloudCount);
        FileTransferActivity.removeSharedPreferences("bucketID" + mCloudCount);
        FileTransferActivity.removeSharedPreferences("appExpirationDate" + mCloudCount);
        // Cached quota figures are reset when they belonged to the deleted profile.
        if (FileTransfer.mQuotaProfile == selectedProfile) {
            FileTransfer.mQuotaReceived = false;
            FileTransfer.mQuota = 0;
            FileTransfer.mAvailable = 0;
        }
    }

    /**
     * Decrements and saves the count before deleteCloudProfile, which expects the reduced count.
     * It then reloads every role index that call may have rewritten and redraws the list.
     */
    public void onDelete(int selectedProfile) {
        FileTransferActivity.putSharedPreferencesInt("cloudCount", --mCloudCount);
        deleteCloudProfile(mCloudCount, selectedProfile);
        mTransferProfile = FileTransferActivity.getSharedPreferencesInt("cloudProfile");
        mPrivateProfile = FileTransferActivity.getSharedPreferencesInt("privateProfile");
        mCorporateProfile = FileTransferActivity.getSharedPreferencesInt("corporateProfile");
        mSharedProfile = FileTransferActivity.getSharedPreferencesInt("sharedProfile");
        ListView lv = (ListView)findViewById(R.id.list);
        ((CloudsAdapter) lv.getAdapter()).notifyDataSetChanged();
	}

    public void onNew(int iChoice) {
        // New profiles are appended at the next free index.
        int id = mCloudCount;
        String purpose = "";
        String newName = "";
        String newFolder = "";

        // A new profile becomes corporate when a private one already exists, or when the activity
        // was opened for corporate and no corporate profile exists; otherwise it becomes private.
        // Its storage folder is created under files/public before the keys are written.
        if (mPrivateProfile >= 0 || (mPurpose == CloudSettingsActivity.Purpose.Corporate && mCorporateProfile < 0)) {
            purpose = "corp";
            mCorporateProfile = id;
            FileTransferActivity.putSharedPreferencesInt("corporateProfile", mCorporateProfile);
			newName = getString(R.string.corporateCloud);
			newFolder = App.getContext().getFilesDir().getPath() + File.separator + "public" + File.separator + CORPORATE_FOLDER;
            (new File(newFolder)).mkdir();
       } else {
            purpose = "priv";
            mPrivateProfile = id;
            FileTransferActivity.putSharedPreferencesInt("privateProfile", mPrivateProfile);
			newName = getString(R.string.privateCloud);
			newFolder = App.getContext().getFilesDir().getPath() + File.separator + "public" + File.separator + PRIVATE_FOLDER;
            (new File(newFolder)).mkdir();
        }

        // The new profile also becomes the transfer profile if none is set, unless its provider
        // code is 4, which onListItemClick also keeps out of the transfer menu.
        if (mTransferProfile < 0 && FileTransferActivity.CloudTypeChoices[iChoice] != 4) {
            mTransferProfile = id;
            FileTransferActivity.putSharedPreferencesInt("cloudProfile", mTransferProfile);
        }
        FileTransferActivity.putSharedPreferencesString("profilename" + id, newName);
        FileTransferActivity.putSharedPreferencesInt("cloudProvider" + id, FileTransferActivity.CloudTypeChoices[iChoice]);
        FileTransferActivity.putSharedPreferencesString("syncPurpose" + id, purpose);
        FileTransferActivity.putSharedPreferencesString("folder" + id, newFolder);
        // authDataOK starts at 0, so the clear item for this profile stays hidden until the flag
        // becomes 1.
        FileTransferActivity.putSharedPreferencesInt("authDataOK" + id, 0);
        // The count is raised only after all keys for index id are written.
        mCloudCount++;
        FileTransferActivity.putSharedPreferencesInt("cloudCount", mCloudCount);
        ListView lv = (ListView)findViewById(R.id.list);
        ((CloudsAdapter) lv.getAdapter()).notifyDataSetChanged();
 		// The settings screen opens straight away for the new profile; its result, 1903, reloads
 		// the transfer profile.
 		Intent intent = new Intent(CloudPickerActivity.this, CloudSettingsActivity.class);
		intent.putExtra("selectedProfile", id);
		startActivityForResult(intent, 1903);
	}

    /**
     * Position 1 chooses the transfer target; positions 3 and 5 open or create the private and
     * corporate profiles; positions from 7 create a profile with the matching provider.
     */
    public void onListItemClick(ListView list, View view, int position, long id) {
        if (position == 1) {
            IconContextMenu menu = new IconContextMenu(this);
            // Menu ids from 647906 upward encode an index into CloudTypeChoices, so menuId-647906
            // is passed to onNew; id 647908 creates a profile from choice 2.
            menu.addItem(R.string.g2cStorage, R.drawable.cloud_g2c, 647903, false);
            // With no private or corporate profile yet, the transfer menu offers new providers;
            // otherwise it offers the existing ones. Both cases skip provider code 4.
            if (mPrivateProfile < 0 && mCorporateProfile < 0) {
                for (int i = 0; i < FileTransferActivity.CloudTypeChoices.length; i++) {
                    if (FileTransferActivity.CloudTypeChoices[i] != 4)
                        menu.addItem(FileTransferActivity.getCloudProviderName(this, FileTransferActivity.CloudTypeChoices[i]), FileTransferActivity.getCloudProviderImage(FileTransferActivity.CloudTypeChoices[i]), i + 647906);
                }
            } else {
                if (mPrivateProfile >= 0) {
                    int provider = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mPrivateProfile);
                    if (provider != 4)
                        menu.addItem(FileTransferActivity.getSharedPreferencesString("profilename" + mPrivateProfile), FileTransferActivity.getCloudProviderImage(provider), 647904);
                }
                if (mCorporateProfile >= 0) {
                    int provider = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mCorporateProfile);
                    if (provider != 4)
                        menu.addItem(FileTransferActivity.getSharedPreferencesString("profilename" + mCorporateProfile), FileTransferActivity.getCloudProviderImage(provider), 647905);
                }
            }
            menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
                @Override
                public void onClick(int menuId) {
                    if (menuId >= 647906)
                        onNew(menuId-647906);
                    else {
                        // 647903 selects the built-in storage (-1), 647904 the private profile and
                        // 647905 the corporate profile; the choice is saved and the list redrawn.
                        if (menuId == 647903)
                            mTransferProfile = -1;
                        else if (menuId == 647904)
                            mTransferProfile = mPrivateProfile;
                        else if (menuId == 647905)
                            mTransferProfile = mCorporateProfile;
                        FileTransferActivity.putSharedPreferencesInt("cloudProfile", mTransferProfile);
                        ListView lv = (ListView)findViewById(R.id.list);
                        ((CloudsAdapter) lv.getAdapter()).notifyDataSetChanged();
                    }
                }
            });
            Dialog dlg = menu.createMenu("", 0);
            dlg.show();
            App.fixDlgStyle(dlg);
        } else if (position == 3 || position == 5) {
			// A configured private or corporate row opens its settings. An empty one offers new
			// providers only when the other of the two roles is also empty.
			int selectedProfile = position == 3 ? mPrivateProfile : mCorporateProfile;
			if (selectedProfile >= 0) {
			    Intent intent = new Intent(CloudPickerActivity.this, CloudSettingsActivity.class);
			    intent.putExtra("selectedProfile", selectedProfile);
			    startActivityForResult(intent, 1903);
			} else {
            IconContextMenu menu = new IconContextMenu(this);
            menu.addItem(R.string.g2cStorage, R.drawable.cloud_g2c, 647903, false);
            if ((position == 3 && mCorporateProfile < 0) || (position == 5 && mPrivateProfile < 0)) {
                for (int i = 0; i < FileTransferActivity.CloudTypeChoices.length; i++) {
                    menu.addItem(FileTransferActivity.getCloudProviderName(this, FileTransferActivity.CloudTypeChoices[i]), FileTransferActivity.getCloudProviderImage(FileTransferActivity.CloudTypeChoices[i]), i + 647906);
                }
            }
            // This listener only acts on ids of 647906 and above, each of which creates a profile
            // through onNew.
            menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
                @Override
                public void onClick(int menuId) {
                    if (menuId >= 647906)
                        onNew(menuId-647906);
                }
            });
            Dialog dlg = menu.createMenu("", 0);
            dlg.show();
            App.fixDlgStyle(dlg);
			}
        } else if (position >= 7)
            onNew(position-7);
    }

	/**
	 * Results are told apart by request code: 1903 comes from settings screens, and 1910 to 1912
	 * come from the contact picker.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1903) {
   		    // config
 			mTransferProfile = FileTransferActivity.getSharedPreferencesInt("cloudProfile");
            // After a settings screen only the transfer index is reloaded before the redraw.
            ListView lv = (ListView)findViewById(R.id.list);
            ((CloudsAdapter) lv.getAdapter()).notifyDataSetChanged();
		} else if (requestCode == 1910) {
   		    // share cloud
   		    if (resultCode == RESULT_CANCELED)
   		    	return;
   		    if (resultCode == RESULT_OK) {
				// Only the first picked contact is used, and only when it is exactly 32 characters
				// long.
				String[] contacts = data.getStringArrayExtra("contact_data");
	   	    	String contact = contacts.length > 0 ? contacts[0] : null;
				if (contact != null && contact.length() == 32) {
					final String userID = contact;
					// Sharing runs on a background thread with profile -1 and the purpose recorded
					// when the share item was chosen.
					new Thread(new Runnable() { public void run() { FunctionChoiceActivity.shareCloudCore(userID, -1, purposeToShare);} }, "shareCloud").start();
			    }
			}
   		} else if (requestCode == 1911) {
   		    // shared cloud contacts
   		    if (resultCode == RESULT_CANCELED)
   		    	return;
   		    if (resultCode == RESULT_OK) {
				String[] contacts = data.getStringArrayExtra("contact_data");
	   	    	String contact = contacts.length > 0 ? contacts[0] : null;
				if (contact != null && contact.length() == 32) {
	   	    		XMPPTransfer.getXMPPContactFromDB(contact, 1);
				}
      	    }
		} else if (requestCode == 1912) {
            // cancel shared cloud
            if (resultCode == RESULT_CANCELED)
                return;
            if (resultCode == RESULT_OK) {
                String[] contacts = data.getStringArrayExtra("contact_data");
                String contact = contacts.length > 0 ? contacts[0] : null;
                if (contact != null && contact.length() == 32) {
                    XMPPTransfer.XMPPContact xmppContact = XMPPTransfer.getXMPPContactFromDB(contact, 1);
                    // The contact is marked with state 4 only when sending the message succeeds;
                    // otherwise its stored state is left as it was.
                    if (XMPPTransfer.sendShareCloudMsgToContact(xmppContact, -1, "", 3, null, null, 0)) {
                        XMPPTransfer.updateSharedCloudContact(xmppContact.userid, 4);
                    }
                }
            }
        }
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The action bar home button closes the activity; other items are reported as not handled.
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}
}
