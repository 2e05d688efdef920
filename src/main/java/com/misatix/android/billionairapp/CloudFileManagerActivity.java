/*
 * Shows a synced folder tree of CFSEntry nodes in a list and lets the user browse, search, sort,
 * select, copy or move, rename, delete, create folders, import documents and start a sync between
 * the local folder and the cloud tree held by CloudFS. All state is static: the local and cloud
 * roots, the current folder, the adapter, the Handler and the mode flags. Background threads
 * change those trees and report back through the static updateListView methods, which post to the
 * main thread. The order is onCreate (handler and adapter), then onCloud (profile and purpose),
 * then onResume (initLocalDir reads the local tree and starts the cloud load, then onSort lists
 * it).
 */
package com.misatix.android.billionairapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CloudFileManagerActivity extends AppCompatActivity
    implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
  private static final String TAG = CloudFileManagerActivity.class.getName();

  /**
   * Created in onCreate on the main thread; static callers post list refreshes through it. While
   * it is null, updateListView(CFSEntry), reinitCloud and UpdateStatusAndQuotaInfo return early.
   */
  private static Handler mHandler;
  /**
   * Shows either the estimated total size or the percentage done; updateListView(boolean, long)
   * hides it when no effort remains.
   */
  private static TextView mSyncProgress;
  /**
   * Set by onCloud to "priv", "corp" or "shar". It chooses the local folder, the title, the tab
   * icons, the password preference key and the row tint.
   */
  private static String mPurpose;
  /**
   * Entry paths start with "/" and are appended directly, e.g. mLocalDir + "/docs/a.txt", so no
   * separator is inserted between the two.
   */
  private static String mLocalDir;    // provide ABS path!
  /**
   * -1 when the chosen tab has no configured profile; otherwise it is the suffix of preference
   * keys such as "folder" + n, "profilename" + n and "cloudProvider" + n.
   */
  public static int mSelectedProfile;

  /**
   * Replaced as a whole by each fresh CloudFS.GetCloudDirs result, often on a worker thread;
   * onSync treats a null result as a failed load.
   */
  public static CFSEntry mCloudRoot; // the cloud filesystem
  static private CFSEntry mLocalRoot; // filesystem of the local folder we synchronize with

  /**
   * Holds the flattened, filtered and sorted rows of the current folder, so the selection, copy,
   * rename and delete loops only ever see visible rows.
   */
  private static ArrayAdapter mListAdapter;
  /**
   * Assigned only by openFolder, so it always names the folder whose rows the adapter shows.
   */
  private static CFSEntry mCurrentFolder;

  private enum SortOrder {
    soNameAsc,
    soNameDesc,
    soDateAsc,
    soDateDesc
  };
  /**
   * Null until the first onSort; openFolder's comparator then falls through to newest-date-first.
   */
  private static SortOrder mSortOrder;
  /**
   * While true, row taps toggle selection instead of opening the entry, and the row checkboxes are
   * shown.
   */
  private static boolean mSelectMode;
  /**
   * Tells pasteRec whether to move (cut) or copy the entries in mSelection.
   */
  private static boolean mCutSelection;
  /**
   * Clipboard filled by onCopy and onCut; null means nothing to paste and decides whether the
   * paste bar or the cloud bar is shown.
   */
  private static ArrayList<CFSEntry> mSelection;
  /**
   * When true, openFolder expands subfolders into a flat list of their entries instead of listing
   * the folders.
   */
  private static boolean mRecursive = false;
  /**
   * Matched case-insensitively as a substring of entry names; the empty string lets every entry
   * through.
   */
  private static String mSearchTerm = "";
  private static boolean mSearchMode;

  /**
   * Text "profile <-> folder" built by onCloud; the two status fields below are filled by
   * UpdateStatusAndQuotaInfo. All three are shown together by onCloudInfo.
   */
  private static String cloudNFolder;
  private static String mCloudStatusText;
  private static String mCloudQuotaText;


  /**
   * Stores the new local root before checking the handler, so the root is kept even when no
   * activity has created a handler yet. The posted refresh goes back to the root, not to the
   * current folder.
   */
  public static void updateListView(CFSEntry root) {
    mLocalRoot = root;
    if (mHandler == null) return;
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        openFolder(mLocalRoot);
        mListAdapter.notifyDataSetChanged();
      }
    });
  }

  /**
   * Called from transfer workers after each step. The completed bytes are subtracted inside the
   * posted runnable, so the counter only changes on the main thread here. The folder is re-listed
   * only when new items appeared; otherwise the rows are just redrawn. Nothing happens before the
   * adapter and a current folder exist.
   */
  public static void updateListView(final boolean thereAreNewItems, final long completedEffort) {
    if (mListAdapter != null) {
      if(mCurrentFolder != null) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            App.mRemainingEffort -= completedEffort;
            // Clamped so that overshooting reports cannot push the percentage past 100.
            if (App.mRemainingEffort < 0) App.mRemainingEffort = 0;
            if (thereAreNewItems) openFolder(mCurrentFolder);
            mListAdapter.notifyDataSetChanged();
            // Example with a total of 10485760 bytes: at 2621440 remaining it shows "... 75.0%";
            // while remaining still equals the total it shows "~10.00MB"; at 0 remaining, or with
            // no total, the field is hidden.
            if (App.mRemainingEffort != 0 && App.mTotalEffort != 0) {
              float progress = (float) 100.0 * (App.mTotalEffort - App.mRemainingEffort) / App.mTotalEffort;
              mSyncProgress.setVisibility(View.VISIBLE);
              if (App.mRemainingEffort == App.mTotalEffort) {
                float effortMB = (float) App.mRemainingEffort / 1024.0f / 1024.0f;
                mSyncProgress.setText(String.format("~%.2fMB", effortMB));
              } else {
                mSyncProgress.setText(String.format("... %.1f%%", progress));
              }
            } else {
              mSyncProgress.setVisibility(View.GONE);
            }
          }
        });
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    App.setCurrentActivity(this);
  }

  /**
   * Stores the order, draws the arrow only on the active column header, colors the active header
   * black and the other with the fixed gray value, then re-lists the current folder in the new
   * order.
   */
  public void onSort(SortOrder so)
  {
    mSortOrder = so;
    ImageView view;
    TextView text;
    view = (ImageView) findViewById(R.id.orderName);
    text = (TextView) findViewById(R.id.headName);
    view.setImageResource(mSortOrder == SortOrder.soNameAsc ? R.drawable.sort_asc : mSortOrder == SortOrder.soNameDesc ? R.drawable.sort_desc : android.R.color.transparent);
    text.setTextColor(mSortOrder == SortOrder.soNameAsc || mSortOrder == SortOrder.soNameDesc ? Color.BLACK : -11184811);
    view = (ImageView) findViewById(R.id.orderDate);
    text = (TextView) findViewById(R.id.headDate);
    view.setImageResource(mSortOrder == SortOrder.soDateAsc ? R.drawable.sort_asc : mSortOrder == SortOrder.soDateDesc ? R.drawable.sort_desc : android.R.color.transparent);
    text.setTextColor(mSortOrder == SortOrder.soDateAsc || mSortOrder == SortOrder.soDateDesc ? Color.BLACK : -11184811);
    openFolder(mCurrentFolder);
  }

  /**
   * From any date order the first tap gives name ascending, and later taps toggle.
   */
  public void onSortName(View v)
  {
    onSort(mSortOrder == SortOrder.soNameAsc ? SortOrder.soNameDesc : SortOrder.soNameAsc);
  }

  /**
   * From any name order the first tap gives newest first, and later taps toggle.
   */
  public void onSortDate(View v)
  {
    onSort(mSortOrder == SortOrder.soDateDesc ? SortOrder.soDateAsc : SortOrder.soDateDesc);
  }

  /**
   * Checkbox handler: the row view is the checkbox's parent and the ListView is its grandparent,
   * so the checkbox must stay a direct child of the row root. Only the entry's flag is changed;
   * the adapter is not notified.
   */
  public void onSelect(View v)
  {
    View vParent = (View) v.getParent();
    ListView lv = (ListView) vParent.getParent();
    int p = lv.getPositionForView(vParent);
    CFSEntry entry = (CFSEntry) mListAdapter.getItem(p);
    entry.selected = ((CheckBox) v).isChecked();
  }

  /**
   * Loads the cloud tree synchronously on the calling thread, posts a re-list of the current
   * folder (or the root), then runs PreSync over the local and new cloud roots and triggers a
   * redraw.
   */
  public static void reinitCloud() {
    if (mHandler == null) return;

    mCloudRoot = CloudFS.GetCloudDirs(mSelectedProfile, "/", false, 0);
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        openFolder(mCurrentFolder != null
                ? mCurrentFolder
                : mLocalRoot);
      }
    });
    CloudFS.PreSync(mSelectedProfile, mLocalRoot, mCloudRoot, mCloudRoot, mLocalDir, false, true);
    updateListView(false, 0);
  }

  /**
   * Chooses the local directory, reads its tree synchronously so the list appears at once, then
   * loads the cloud tree on a worker. With a profile, the folder comes from the "folder" + n
   * preference. Without one, it is files/public/<private or corporate folder> inside app storage,
   * created if needed. If no encryption password is stored for that purpose, the password screen
   * is opened.
   */
  void initLocalDir() {
    if (mSelectedProfile >= 0) {
      mLocalDir = FileTransferActivity.getSharedPreferencesString("folder" + mSelectedProfile);
    } else {
      mLocalDir = App.getContext().getFilesDir().getPath() + File.separator + "public" + File.separator;
      mLocalDir += mPurpose.equals("priv")
              ? CloudPickerActivity.PRIVATE_FOLDER
              : CloudPickerActivity.CORPORATE_FOLDER;
      new File(mLocalDir).mkdirs();
      // "encpwc-1" is used for the corporate purpose and "encpw-1" for every other purpose,
      // including shared.
      String encpw = FileTransferActivity.getSharedPreferencesString(mPurpose.equals("corp") ? "encpwc-1" : "encpw-1");
      if(encpw.isEmpty()) {
        // show empty enc pw dialog
        Intent i = new Intent(this, EncPWActivity.class);
        i.putExtra("selectedProfile", -1);
        i.putExtra("syncPurpose", mPurpose);
        startActivityForResult(i, 1903);
      }
    }
    // Runs on the main thread; mCurrentFolder is reused when set, so returning to the activity
    // keeps the open folder.
    mLocalRoot = CloudFS.GetLocalDirs(mLocalDir, "/", false);
    openFolder(mCurrentFolder != null
            ? mCurrentFolder
            : mLocalRoot);
    // get cloud tree
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Timestamps are copied back and PreSync runs before the effort is estimated from the
        // local tree. Total and remaining are both set to that estimate, so updateListView first
        // shows the "~MB" form.
        mCloudRoot = CloudFS.GetCloudDirs(mSelectedProfile, "/", true, 0);
        CloudFS.TransferLocalSystemTimestampsBack(mCloudRoot, mLocalRoot);
        CloudFS.PreSync(mSelectedProfile, mLocalRoot, mCloudRoot, mCloudRoot, mLocalDir, false, true);
        CloudFS.ProgressEstimator pe = new CloudFS.ProgressEstimator();
        pe.calculateRemainingEffort(mLocalRoot);
        App.mRemainingEffort = App.mTotalEffort = pe.remainingBytes();

        CloudFileManagerActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Resets the view to the local root after the cloud data has arrived.
            openFolder(mLocalRoot);
          }
        });
      }
    }).start();
  }

  /**
   * Blocks a second document picker; cleared when result 4562 comes back.
   */
  private boolean pickerStarted = false;
  /**
   * Re-derives the profile from the purpose's preference (private, corporate or shared) and
   * overrides the index chosen in onCloud. When no profile exists, it stores the purpose and
   * provider value 8 under the "-1" keys and starts authentication.
   */
  void ensureValidProfile() {
    mSelectedProfile = -1;
    if (mPurpose.equals("priv"))
      mSelectedProfile = FileTransferActivity.getSharedPreferencesInt("privateProfile");
    if (mPurpose.equals("corp"))
      mSelectedProfile = FileTransferActivity.getSharedPreferencesInt("corporateProfile");
    if (mPurpose.equals("shar"))
      mSelectedProfile = FileTransferActivity.getSharedPreferencesInt("sharedProfile");
    if (mSelectedProfile >= 0)
      FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile);
    if (mSelectedProfile < 0) {
      FileTransferActivity.putSharedPreferencesString("syncPurpose-1", mPurpose);
      FileTransferActivity.putSharedPreferencesInt("cloudProvider-1", 8);
      auth.StartAuth(mSelectedProfile, true, false, mSelectedProfile >= 0);
    }
  }

  /**
   * The handler and adapter are created before onCloud and the listeners, because every static
   * refresh path depends on them.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.cloudfs_folder);

    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        getSupportActionBar().setHomeButtonEnabled(true);
      }
    }

    mHandler = new Handler();
    mListAdapter = new CFSEntryAdapter(this, new ArrayList<CFSEntry>());
    ListView lv = (ListView) findViewById(R.id.list);
    mSyncProgress = (TextView) findViewById(R.id.syncProgress);
    lv.setAdapter(mListAdapter);

    // get intent data
    int defaultCloudIndex = 0;
    // The intent data path must be a plain integer tab index, e.g. data "1" selects the second
    // tab; without data, tab 0 is used.
    Intent intent = getIntent();
    if (intent != null) {
      Uri uData = intent.getData();
      if (uData != null) {
        String selectedCloud = uData.getPath();
        defaultCloudIndex = Integer.parseInt(selectedCloud);
      }
    }
    onCloud(defaultCloudIndex);
    EditText editText = (EditText) findViewById(R.id.search);
    // The search term and recursive flag are static, so they survive recreation and are restored
    // into the widgets here.
    editText.setText(mSearchTerm);
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        // Every edit re-filters the current folder immediately.
        mSearchTerm = s.toString();
        openFolder(mCurrentFolder);
        mListAdapter.notifyDataSetChanged();
      }
    });
    CheckBox recursive = (CheckBox) findViewById(R.id.recursive);
    recursive.setChecked(mRecursive);
    recursive.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mRecursive = isChecked;
        openFolder(mCurrentFolder);
      }
    });
    lv.setOnItemClickListener(this);
    lv.setOnItemLongClickListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The indicator only holds a drawable while showSyncAnimation(true) is active, so the folders
    // are not re-read in the middle of an operation.
    ImageView syncIndicator = (ImageView) findViewById(R.id.syncIndicator);
    if(syncIndicator.getDrawable() == null) { // only trigger dir reading when no sync is running
      initLocalDir();
      // Also performs the first listing, newest first.
      onSort(SortOrder.soDateDesc);
    }
  }

  /**
   * Tab buttons switch the purpose and profile, then reload the local tree for the new selection.
   */
  public void onCloud0(View view) {
    onCloud(0);
    initLocalDir();
  }

  public void onCloud1(View view) {
    onCloud(1);
    initLocalDir();
  }

  public void onCloud2(View view) {
    onCloud(2);
    initLocalDir();
  }

  /**
   * Maps a tab index to a profile and purpose. Tabs below cloudCount take the purpose of the
   * profile stored at that index (private, corporate, else shared). The tab at cloudCount is
   * private when no private profile exists, else corporate; higher tabs are corporate. Example:
   * cloudCount 1, privProfile 0, corpProfile -1 gives tab 0 "priv", tab 1 "corp" and tab 2 "corp".
   */
  public void onCloud(int cloudIndex) {
    FileTransferActivity.putSharedPreferencesInt("defaultCloudIndex", cloudIndex);
    int cloudCount = FileTransferActivity.getSharedPreferencesInt("cloudCount");
    // A missing count preference (negative) is treated as no configured clouds.
    cloudCount = cloudCount >= 0 ? cloudCount : 0;

    mSelectedProfile = cloudIndex < cloudCount ? cloudIndex : -1 ;

    ImageView icons[] = new ImageView[] {
        (ImageView)findViewById(R.id.cloud0Button),
        (ImageView)findViewById(R.id.cloud1Button),
        (ImageView)findViewById(R.id.cloud2Button)};
    int privProfile = FileTransferActivity.getSharedPreferencesInt("privateProfile");
    int corpProfile = FileTransferActivity.getSharedPreferencesInt("corporateProfile");
    int sharProfile = FileTransferActivity.getSharedPreferencesInt("sharedProfile");
    // The third tab is shown only when a shared profile exists.
    icons[2].setVisibility(sharProfile >= 0 ? View.VISIBLE : View.GONE);
    for(int i = 0; i < 3; i++) {
      icons[i].setBackgroundColor(cloudIndex == i
          ? getResources().getColor(R.color.colorSecondary)
          : Color.TRANSPARENT);
      String purpose = i <= cloudCount
          ? i < cloudCount
                ? i == privProfile ? "priv" : i == corpProfile ? "corp" : "shar"
                : privProfile == -1 ? "priv" : "corp"
          : "corp";
      if(i == cloudIndex)
        mPurpose = purpose;
      if(purpose.equals("priv"))
        icons[i].setImageResource(i == cloudIndex ? R.drawable.icon_private_sync_w : R.drawable.icon_private_sync);
      else if(purpose.equals("corp"))
        icons[i].setImageResource(i == cloudIndex ? R.drawable.icon_company_sync_w : R.drawable.icon_company_sync);
      else
        icons[i].setImageResource(R.drawable.bill_logo);
    }
    if(mPurpose.equals("priv"))
      setTitle(R.string.privateCloud);
    else if(mPurpose.equals("corp"))
      setTitle(R.string.corporateCloud);
    else if(mPurpose.equals("shar")) {
      setTitle(R.string.sharedCloud);
      String folder = App.getContext().getFilesDir().getPath() + File.separator + "public" + File.separator + CloudPickerActivity.SHARED_FOLDER;
      new File(folder).mkdirs();
    }

    // A purpose whose profile preference is -1 has no profile, whatever index the tab had.
    if(mPurpose.equals("shar") && sharProfile == -1)
        mSelectedProfile = -1;
    else if(mPurpose.equals("priv") && privProfile == -1)
      mSelectedProfile = -1;
    else if (mPurpose.equals("corp") && corpProfile == -1)
      mSelectedProfile = -1;
    if (mSelectedProfile >= 0) {
      cloudNFolder = FileTransferActivity.getSharedPreferencesString("profilename" + mSelectedProfile) + " <-> " + FileTransferActivity.getSharedPreferencesString("folder" + mSelectedProfile);
    } else {
      cloudNFolder = getString(R.string.g2cStorage) + " <-> " +
              App.mDownloadFolder
              + File.separator
              + (mPurpose.equals("priv") ? CloudPickerActivity.PRIVATE_FOLDER : CloudPickerActivity.CORPORATE_FOLDER);
    }

        // Switching to a configured profile other than the one currently authenticated closes any
        // open auth server socket, waits 500 ms on the calling thread, then starts authentication
        // for the new profile.
        if(mSelectedProfile != -1 && mSelectedProfile != auth.mCurrentAuthProfile) {
          if (!auth.mServerClosed && auth.mServer != null && !auth.mServer.isClosed() && auth.mServer.isBound()) {
            try {
              auth.mServerClosed = true;
              auth.mServer.close();
              auth.mServer = null;
            } catch (IOException e) {
            }
            try {
              Thread.sleep(500);
            } catch (InterruptedException e) {
            }
          }
          auth.StartAuth(mSelectedProfile, true, false, mSelectedProfile >= 0);
        }

    ensureValidProfile();
  }

  /**
   * Walks the folder level by level. Non-recursive mode makes one pass and always keeps folders,
   * even when they do not match the search. Recursive mode expands folders instead, e.g. a folder
   * holding dir A (with x.txt) and b.txt yields [b.txt, x.txt] and no folders. Any exception, such
   * as a null folder, is swallowed and leaves the list short or empty.
   */
  private static void openFolder(CFSEntry folder) {
    mCurrentFolder = folder;
    ArrayList<CFSEntry> entries = new ArrayList<>();
    try {
      // walk the tree level by level; in recursive mode directories are expanded instead of listed
      ArrayList<CFSEntry> level = new ArrayList<>(folder.children.values());
      while (level.size() > 0) {
        ArrayList<CFSEntry> nextLevel = new ArrayList<>();
        for (CFSEntry obj : level) {
          if (mRecursive && obj.isDirectory()) {
            nextLevel.addAll(obj.children.values());
          } else if (mSearchTerm.length() == 0 || obj.name.toLowerCase().contains(mSearchTerm.toLowerCase())
              || obj.isDirectory()) {
            entries.add(obj);
          }
        }
        level = nextLevel;
      }
    } catch(Exception e) {}

    // Names compare with String.compareTo, so capitals sort before lower case; timestamps are int
    // seconds.
    Comparator<CFSEntry> cmp = new Comparator<CFSEntry>() {
      @Override
      public int compare(CFSEntry j1, CFSEntry j2) {
        if(mSortOrder == SortOrder.soNameAsc)
          return j1.name.compareTo(j2.name);
        else if(mSortOrder == SortOrder.soNameDesc)
          return j2.name.compareTo(j1.name);
        else if(mSortOrder == SortOrder.soDateAsc)
          return ((Integer)j1.timestamp).compareTo(j2.timestamp);
        else
          return ((Integer)j2.timestamp).compareTo(j1.timestamp);
      }
    };
    Collections.sort(entries, cmp);
    mListAdapter.clear();
    // ArrayAdapter.addAll exists only from API 11, so older devices add rows one at a time.
    if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
      mListAdapter.addAll(entries);
    } else {
      for (CFSEntry obj : entries) {
        mListAdapter.add(obj);
      }
    }
  }

  /**
   * In select mode a tap toggles the entry's flag. Otherwise conflicted entries are refused,
   * folders are opened in place and files are handed to an external viewer, with the MIME type
   * guessed from the file name.
   */
  @Override
  public void onItemClick(AdapterView<?> lv, View item, int pos, long id) {
    // open folders!
    CFSEntry entry = (CFSEntry) lv.getAdapter().getItem(pos);
    if (mSelectMode) {
      entry.selected ^= true;
      mListAdapter.notifyDataSetChanged();
    } else {
      if (entry.state == CFSEntry.State.Conflict) {
        Toast.makeText(this, "Solve conflict first.", Toast.LENGTH_LONG).show();
      } else {
        if (entry.isDirectory())
          openFolder(entry);
        else {
          try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
              Uri fileUri = FileProvider.getUriForFile(
                      this.getApplicationContext(),
                      "com.misatix.android.billionairapp.fileprovider",
                      new File(mLocalDir + entry.path));
              intent.setDataAndType(fileUri, URLConnection.guessContentTypeFromName(entry.name));
              intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
              intent.setDataAndType(Uri.fromFile(new File(mLocalDir + entry.path)), URLConnection.guessContentTypeFromName(entry.name));
            }
            // If no app can handle the type, a toast is shown instead of letting startActivity
            // throw.
            if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
              startActivity(intent);
            } else {
              Toast.makeText(this, getString(R.string.unknownFileType), Toast.LENGTH_SHORT).show();
            }
          } catch (Exception e) {
            return;
          }
        }
      }
    }
  }

  /**
   * Showing the animation puts a drawable into the indicator, which onResume and onItemLongClick
   * read as "operation running". It also disables sync, search, select, import and add until it is
   * hidden again.
   */
  void showSyncAnimation(boolean show) {
    ImageView syncIndicator = (ImageView) findViewById(R.id.syncIndicator);
    if(show) {
      syncIndicator.setImageResource(R.drawable.sync_cl);
      syncIndicator.setVisibility(View.VISIBLE);
      AnimationDrawable frameAnimation = (AnimationDrawable) syncIndicator.getDrawable();
      frameAnimation.start();
    } else {
      syncIndicator.setImageDrawable(null);
      syncIndicator.setVisibility(View.GONE);
    }
    syncIndicator.invalidate();
    Button syncButton = (Button) findViewById(R.id.syncButton);
    syncButton.setEnabled(!show);
    ImageButton searchButton = (ImageButton) findViewById(R.id.searchButton);
    ImageButton selectButton = (ImageButton) findViewById(R.id.selectButton);
    ImageButton importButton = (ImageButton) findViewById(R.id.importButton);
    ImageButton addButton = (ImageButton) findViewById(R.id.addButton);
    searchButton.setEnabled(!show);
    selectButton.setEnabled(!show);
    importButton.setEnabled(!show);
    addButton.setEnabled(!show);
    LinearLayout cloudStuff = (LinearLayout) findViewById(R.id.cloudStuff);
  }

  /**
   * The global flags refuse a new sync while another sync or file transfer runs. The flag is set
   * on the main thread before the worker starts, so a second tap is already refused.
   */
  public void onSync(View view) {
    if(App.mFileTransferIsRunning || App.mSyncIsRunning) {
      Toast.makeText(this, getString(App.mSyncIsRunning ? R.string.syncRunning : R.string.filetransfer_running), Toast.LENGTH_SHORT).show();
      return;
    }
    App.mSyncIsRunning = true;
    showSyncAnimation(true);
    new Thread(new Runnable() {
      @Override
      public void run() {
        // keep the CPU running while the sync is in progress
        PowerManager.WakeLock wakeLock = ((PowerManager) App.getContext().getSystemService(POWER_SERVICE))
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "g2c:onSync");
        if(wakeLock != null) wakeLock.acquire();

        boolean syncSuccess = CloudFS.Sync2017(mSelectedProfile, mLocalRoot, mCloudRoot, mLocalDir);
        if(!syncSuccess) {
          // Error code 1 from the transfer layer sends the user to the password and profile
          // picker.
          if(App.mFiletransferErrCode == 1)
            handleWrongEncryptionPW();
        } else {
          // After a successful sync the cloud tree is fetched again, so later operations work on
          // the current state.
          mCloudRoot = CloudFS.GetCloudDirs(mSelectedProfile, "/", true, 0);
          if(mCloudRoot == null && App.mFiletransferErrCode == 1)
            handleWrongEncryptionPW();
        }
        if(wakeLock != null) wakeLock.release();
        App.mSyncIsRunning = false;
        CloudFileManagerActivity.this.runOnUiThread( new Runnable(){
          public void run(){
            showSyncAnimation(false);
          }
        });
      }
    }).start();
  }

  public void onCloudInfo(View view) {
    Toast.makeText(this, cloudNFolder + "\n" + mCloudStatusText + "\n" + mCloudQuotaText, Toast.LENGTH_LONG).show();
  }

  /**
   * Returns without change when the profile has no provider (value 0 or less) or when no handler
   * exists. The texts are built on the main thread. The quota text joins two string resources and
   * replaces %TOTAL% and %FREE% with three-decimal values, e.g. 15.0 gives "15.000"; it stays
   * empty until a quota has been received.
   */
  public static void UpdateStatusAndQuotaInfo() {
    final int cloudProvider = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile);
    if(cloudProvider <= 0)
      return;
    if(mHandler == null)
      return;
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        mCloudStatusText = App.getContext().getString(auth.gConnectedForFileSystem ? R.string.connected : R.string.notconnected) + ": " +
            FileTransferActivity.getCloudProviderName(App.getContext(), cloudProvider);
        mCloudQuotaText = FileTransfer.mQuotaReceived
            ? String.format("%s, %s",
                    App.getContext().getString(R.string.totalSize),
                    App.getContext().getString(R.string.freeSpace))
                .replace("%TOTAL%", String.format("%.3f", FileTransfer.mQuota))
                .replace("%FREE%", String.format("%.3f", FileTransfer.mAvailable))
            : "";
      }
    });
  }

  /**
   * Deletes depth-first because File.delete only removes empty directories. The non-short-circuit
   * & keeps trying every child after a failure, and the children map is cleared afterwards.
   */
  boolean DeleteLocalChildren(CFSEntry entry) {
    boolean success = true;
    File file = new File(mLocalDir + entry.path);
    if (entry.isDirectory()) {
      for (CFSEntry child : entry.children.values()) {
        success = success & DeleteLocalChildren(child);
      }
      entry.children.clear();
    }
    if (!file.delete() && file.exists()) success = false;
    return success;
  }

  /**
   * Keeps the parent part of the path and swaps the last segment, e.g. "/docs/a.txt" becomes
   * "/docs/b.txt", and "/a.txt" becomes "/b.txt" because lastIndexOf gives 0 there. The disk
   * rename uses the old path, so it must run before entry.path is reassigned.
   */
  boolean RenameLocal(CFSEntry entry, String newName) {
    boolean success;
    String newpath = entry.path.substring(0, entry.path.lastIndexOf('/')) + "/" + newName;
    entry.parent.children.remove(entry.name);
    entry.name = newName;
    entry.parent.children.put(newName, entry);
    success = new File(mLocalDir + entry.path).renameTo(new File(mLocalDir + newpath));
    entry.path = newpath;
    return success;
  }

  /**
   * Ignored while an operation animation is showing. Each long press toggles select mode; entering
   * it pre-selects the pressed row. Returning true consumes the event, so no normal click follows.
   */
  @Override
  public boolean onItemLongClick(AdapterView<?> lv, View item, int pos, long id) {
    ImageView syncIndicator = (ImageView) findViewById(R.id.syncIndicator);
    if(syncIndicator.getDrawable() == null) {
      mSelectMode ^= true;
      CFSEntry entry = (CFSEntry) lv.getAdapter().getItem(pos);
      entry.selected = mSelectMode;
      if (mSelectMode) {
        onEnterSelection(null);
      } else {
        onCancelSelection(null);
      }
    }
    return true;
  }

  /**
   * Opens the system document picker with multiple selection; the chosen documents are copied in
   * onActivityResult under request code 4562.
   */
  public void onImport(View view) {
    if(pickerStarted)
      return;
    pickerStarted = true;
    // use ACTION_OPEN_DOCUMENT for API >= 19
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.setType("*/*");
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "audio/*", "application/*", "text/*", "video/*"});
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    try {
      startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 4562);
    } catch (ActivityNotFoundException ex) {

    }
  }

  /**
   * Asks for a name in a dialog with 20 dp side margins; the OK button follows isValidFilename as
   * the text changes. The directory is created on disk first, and only on success is an entry
   * added to the current folder and the folder marked modified.
   */
  public void onAddFolder(View view) {
    final EditText input = new EditText(this);
    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    linearLayoutParams.setMargins((int)(Resources.getSystem().getDisplayMetrics().density*20), 0, (int)(Resources.getSystem().getDisplayMetrics().density*20), 0);
    input.setLayoutParams(linearLayoutParams);
    RelativeLayout relativeLayout = new RelativeLayout(this);
    relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    relativeLayout.addView(input);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final AlertDialog alert;
    builder.setTitle(R.string.createFolder).setCancelable(false)
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            String name = input.getText().toString();
            // Collapsing "//" makes the root work, e.g. path "/" and name "x" give "//x", which
            // becomes "/x".
            File f = new File((mLocalDir + mCurrentFolder.path + "/" + name).replace("//", "/"));
            if(f.exists()) {
              Toast.makeText(CloudFileManagerActivity.this, getString(R.string.fileExists), Toast.LENGTH_LONG).show();
            } else {
              boolean ret = f.mkdir();
              if(ret) {
                CFSEntry dir = new CFSEntry();
                dir.name = name;
                dir.path = (mCurrentFolder.path + "/" + dir.name).replace("//", "/");
                dir.attributes = 0x10;
                dir.uncompsize = 0;
                dir.parent = mCurrentFolder;
                dir.transfer_finished = true;
                dir.children = new HashMap<>();
                mCurrentFolder.children.put(dir.name, dir);
                mCurrentFolder.modified = true;
                openFolder(mCurrentFolder);
              }
            }
          }
        });
    input.setInputType(InputType.TYPE_CLASS_TEXT);

    builder.setView(relativeLayout);
    alert = builder.create();
    input.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        String name = input.getText().toString();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(FileManagerActivity.isValidFilename(name));
      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
    });
    alert.show();
    App.fixDlgStyle(alert);
  }

  /**
   * Shows only the search bar; the list keeps its filter until onCancelSearch clears it.
   */
  public void onSearch(View view) {
    mSearchMode = true;
    LinearLayout li;
    li = (LinearLayout) findViewById(R.id.selectionStuff);
    li.setVisibility(View.GONE);
    li = (LinearLayout) findViewById(R.id.cloudStuff);
    li.setVisibility(View.GONE);
    li = (LinearLayout) findViewById(R.id.searchStuff);
    li.setVisibility(View.VISIBLE);
    updateListView(false, 0);
  }

  /**
   * Gathers the selected visible rows as a copy clipboard. An empty selection leaves mSelection
   * null. Otherwise select mode is left, and the paste bar appears because the clipboard is set.
   */
  public void onCopy(View v) {
    mCutSelection = false;
    mSelection = new ArrayList<>();
    for (int i = 0; i < mListAdapter.getCount(); i++) {
      CFSEntry obj = (CFSEntry) mListAdapter.getItem(i);
      if (obj.selected) {
        mSelection.add(obj);
      }
    }
    if (mSelection.size() == 0) {
      mSelection = null;
    } else {
      onCancelSelection(null);
    }
  }

  /**
   * Same as onCopy but marks the clipboard as a move, so pasteRec renames sources and flags them
   * for deletion.
   */
  public void onCut(View v) {
    mCutSelection = true;
    mSelection = new ArrayList<>();
    for (int i = 0; i < mListAdapter.getCount(); i++) {
      CFSEntry obj = (CFSEntry) mListAdapter.getItem(i);
      if (obj.selected) {
        mSelection.add(obj);
      }
    }
    if (mSelection.size() == 0) {
      mSelection = null;
    } else {
      onCancelSelection(null);
    }
  }

  /**
   * If any row is unselected, all rows become selected; only when all are already selected are
   * they all cleared.
   */
  public void onSelectAll(View view)
  {
    boolean sel = false;
    for (int i = 0; i < mListAdapter.getCount(); i++) {
      if (!((CFSEntry) mListAdapter.getItem(i)).selected) {
        sel = true;
        break;
      }
    }
    for (int i = 0; i < mListAdapter.getCount(); i++) {
      ((CFSEntry) mListAdapter.getItem(i)).selected = sel;
    }
    mListAdapter.notifyDataSetChanged();
  }

  /**
   * Clones the entry under dest as NeedsUpload and recurses into folders. For a cut folder, its
   * children are moved first, so the source folder is empty when it is deleted. Files are renamed
   * when cutting and copied otherwise.
   */
  public void pasteRec(CFSEntry entry, CFSEntry dest) {
    File destFile = new File((mLocalDir + dest.path + "/" + entry.name).replace("//", "/"));
    CFSEntry entry2 = new CFSEntry();
    entry2.name = entry.name;
    entry2.path = (dest.path + "/" + entry.name).replace("//", "/");
    entry2.attributes = entry.attributes;
    entry2.uncompsize = entry.uncompsize;
    entry2.parent = dest;
    entry2.state = CFSEntry.State.NeedsUpload;
    entry2.transfer_finished = true;
    dest.children.put(entry2.name, entry2);
    dest.modified = true;
    if (entry.isDirectory()) {
      entry2.children = new HashMap<>();
      destFile.mkdirs();
      for (CFSEntry subdir : entry.children.values())
        pasteRec(subdir, entry2);
      if (mCutSelection) new File(mLocalDir + entry.path).delete();
    } else {
      if (mCutSelection) {
        new File(mLocalDir + entry.path).renameTo(destFile);
      } else {
        FileManagerActivity.copyFile(new File(mLocalDir + entry.path), destFile);
      }
    }
    // A move keeps the source's content timestamp and a copy takes the new file's mtime; both are
    // in seconds, e.g. 1500000000000 ms becomes 1500000000.
    if (mCutSelection) {
      entry2.timestamp = entry.timestamp;
    } else {
      entry2.timestamp = (int) (destFile.lastModified() / 1000);
    }
    entry2.systemTimestamp = (int) (destFile.lastModified() / 1000);
    // A move also flags the source and its cloud twin NeedsDelete so the sync removes the old
    // location.
    if (mCutSelection) {
      // mark the cut source and its cloud counterpart for deletion
      CFSEntry.State state = entry.state = CFSEntry.State.NeedsDelete;
      CFSEntry cloudEntry = CloudFS.FindEntryByPath(entry.path.substring(1), mCloudRoot);
      if(cloudEntry != null)
        cloudEntry.state = state;
    }
  }

  /**
   * Reloads the cloud tree, then pastes each clipboard entry unless a same-named file exists or
   * the current folder path starts with the entry's path. For example, source "/a" with current
   * "/a/b" is skipped, so a folder is never pasted into itself. After the local changes it syncs
   * on a worker.
   */
  public void onPaste(View v)
  {
    if (mSelection == null) {
      return;
    }
    mCloudRoot = CloudFS.GetCloudDirs(mSelectedProfile, "/", true, 0);
    for (CFSEntry obj : mSelection) {
      File f = new File((mLocalDir + mCurrentFolder.path + "/" + obj.name).replace("//", "/"));
      if (f.exists()) {
        Toast.makeText(this, getString(R.string.fileExists), Toast.LENGTH_LONG).show();
      } else if(!(mCurrentFolder.path + "/").startsWith(obj.path + "/")) {
        pasteRec(obj, mCurrentFolder);
      }
    }
    // Timestamps, the non-locking directory write and the effort estimate are done before the
    // worker starts, so the progress display begins at the full size.
    CloudFS.TransferLocalSystemTimestamps(mLocalRoot, mCloudRoot);
    CloudFS.PutCloudDirs(mSelectedProfile, mCloudRoot, false);
    CloudFS.ProgressEstimator pe = new CloudFS.ProgressEstimator();
    pe.calculateRemainingEffort(mLocalRoot);
    App.mRemainingEffort = App.mTotalEffort = pe.remainingBytes();
    updateListView(true, 0);
    onCancelPaste(null);
    showSyncAnimation(true);
    new Thread(new Runnable() {
      @Override
      public void run() {
        if (!CloudFS.DoSync(mSelectedProfile, mLocalRoot, mCloudRoot, mLocalDir, false)) {
          if(App.mFiletransferErrCode == 1)
            handleWrongEncryptionPW();
        } else {
          // The cloud directory is written under the global lock only when the tree changed; the
          // lock is released after the write, whether it succeeded or not.
          if (CloudFS.IsModified(mCloudRoot)) {
            if (CloudFS.GetGlobalLock(mSelectedProfile, true)) {
              // do copy it to cloud!
              if (!CloudFS.PutCloudDirs(mSelectedProfile, mCloudRoot, true)) {
                if(App.mFiletransferErrCode == 1)
                  handleWrongEncryptionPW();
              }
              CloudFS.ReleaseGlobalCloudLock(mSelectedProfile);
            } else {
              if(App.mFiletransferErrCode == 1)
                handleWrongEncryptionPW();
            }
          }
          CloudFS.PutCloudDirs(mSelectedProfile, mCloudRoot, false);
        }
        CloudFileManagerActivity.this.runOnUiThread( new Runnable(){
          public void run(){
            showSyncAnimation(false);
            openFolder(mCurrentFolder);
          }
        });
      }
    }).start();
  }

  /**
   * The first loop checks that at least one selected row is not being downloaded; the dialog then
   * opens for the first such row only. Select mode is left here, but the selected flags stay until
   * onCancelSelection clears them.
   */
  public void onRename(View v) {
    boolean sel = false;
    for (int i = 0; i < mListAdapter.getCount(); i++) {
      final CFSEntry entry = (CFSEntry) mListAdapter.getItem(i);
      if (entry.selected && !(entry.state == CFSEntry.State.NeedsDownload || entry.state == CFSEntry.State.Downloading)) {
        sel = true;
        break;
      }
    }
    if (!sel) {
      return;
    }
    mSelectMode = false;
    LinearLayout li;
    li = (LinearLayout) findViewById(R.id.selectionStuff);
    li.setVisibility(View.GONE);
    li = (LinearLayout) findViewById(R.id.pasteStuff);
    li.setVisibility((!mSearchMode && mSelection != null) ? View.VISIBLE : View.GONE);
    li = (LinearLayout) findViewById(R.id.cloudStuff);
    li.setVisibility((!mSearchMode && mSelection == null) ? View.VISIBLE : View.GONE);
    li = (LinearLayout) findViewById(R.id.searchStuff);
    li.setVisibility(mSearchMode ? View.VISIBLE : View.GONE);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.rename);
    builder.setCancelable(false);

    final EditText input = new EditText(this);
    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    linearLayoutParams.setMargins((int)(Resources.getSystem().getDisplayMetrics().density*20), 0, (int)(Resources.getSystem().getDisplayMetrics().density*20), 0);
    input.setLayoutParams(linearLayoutParams);
    RelativeLayout relativeLayout = new RelativeLayout(this);
    relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    relativeLayout.addView(input);

    for (int i = 0; i < mListAdapter.getCount(); i++) {
      final CFSEntry entry = (CFSEntry) mListAdapter.getItem(i);
      if(entry.selected && !(entry.state == CFSEntry.State.NeedsDownload || entry.state == CFSEntry.State.Downloading)) {
        builder.setMessage(entry.name).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                onCancelSelection(null);
                dialog.dismiss();
              }
            }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                final String newName = input.getText().toString();
                if(!newName.equals(entry.name)) {
                  // The new name is refused when the same parent already holds an entry by that
                  // name.
                  if( entry.parent.children.get(newName) != null) {
                    Toast.makeText(CloudFileManagerActivity.this, getString(R.string.fileExists), Toast.LENGTH_LONG).show();
                  } else {
                    showSyncAnimation(true);
                    new Thread(new Runnable() {
                      @Override
                      public void run() {
                        // Cloud paths are looked up without the leading "/". The entry is renamed
                        // in the cloud first; the local file is renamed only after the locking
                        // directory write has succeeded.
                        CFSEntry cloudEntry = CloudFS.FindEntryByPath(entry.path.substring(1), mCloudRoot);
                        boolean ret = CloudFS.RenameEntryInCloud(mSelectedProfile, cloudEntry, newName, 0);
                        if(!ret && App.mFiletransferErrCode == 1)
                          handleWrongEncryptionPW();
                        if (ret) {
                          if (CloudFS.PutCloudDirs(mSelectedProfile, mCloudRoot, true)) {
                            RenameLocal(entry, newName);
                            CloudFS.PutCloudDirs(mSelectedProfile, mCloudRoot, false);
                          } else {
                            if(App.mFiletransferErrCode == 1)
                              handleWrongEncryptionPW();
                          }
                          CloudFS.ReleaseGlobalCloudLock(mSelectedProfile);
                        }
                        CloudFileManagerActivity.this.runOnUiThread( new Runnable(){
                          public void run(){
                            onCancelSelection(null);
                            showSyncAnimation(false);
                          }
                        });
                        updateListView(true, 0);
                      }
                    }).start();
                    dialog.dismiss();
                  }
                } else {
                  dialog.dismiss();
                  onCancelSelection(null);
                }
              }
            });

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(entry.name);

        builder.setView(relativeLayout);
        final AlertDialog alert = builder.create();
        // Places the cursor after the prefilled old name.
        input.setSelection(input.getText().length());
        input.addTextChangedListener(new TextWatcher() {
          public void  afterTextChanged(Editable s) {
            String newName = input.getText().toString();
            // OK is enabled only for a valid name that differs from the current one.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!newName.equals(entry.name) && FileManagerActivity.isValidFilename(newName));
          }
          public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
          public void  onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        alert.show();
        App.fixDlgStyle(alert);
        break;
      }
    }
  }

  /**
   * After confirmation, a worker marks the selected rows NeedsDelete, then deletes each one in the
   * cloud and, on success, locally with its children. A missing cloud twin counts as success.
   * success and doneSomething are overwritten per entry, so the final directory writes depend on
   * the last selected entry.
   */
  public void onDelete(View v) {
    boolean sel = false;
    for (int i = 0; i < mListAdapter.getCount(); i++) {
      CFSEntry entry = (CFSEntry) mListAdapter.getItem(i);
      if (entry.selected) {
        sel = true;
      }
    }
    if (!sel) {
      return;
    }
    AlertDialog alert = new AlertDialog.Builder(this).setTitle(R.string.wantToDeleteIt).setCancelable(false)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // Zeroing both counters hides the progress text during the delete.
            App.mTotalEffort = App.mRemainingEffort = 0;

            mSelectMode = false;
            LinearLayout li;
            li = (LinearLayout) findViewById(R.id.selectionStuff);
            li.setVisibility(View.GONE);
            li = (LinearLayout) findViewById(R.id.pasteStuff);
            li.setVisibility((!mSearchMode && mSelection != null) ? View.VISIBLE : View.GONE);
            li = (LinearLayout) findViewById(R.id.cloudStuff);
            li.setVisibility((!mSearchMode && mSelection == null) ? View.VISIBLE : View.GONE);
            li = (LinearLayout) findViewById(R.id.searchStuff);
            li.setVisibility(mSearchMode ? View.VISIBLE : View.GONE);
            showSyncAnimation(true);
            new Thread(new Runnable() {
              @Override
              public void run() {
                for (int i = 0; i < mListAdapter.getCount(); i++) {
                  CFSEntry entry = (CFSEntry) mListAdapter.getItem(i);
                  if (entry.selected) {
                    entry.state = CFSEntry.State.NeedsDelete;
                  }
                }
                updateListView(false, 0);
                boolean success = false;
                boolean doneSomething = false;
                for (int i = 0; i < mListAdapter.getCount(); i++) {
                  CFSEntry entry = (CFSEntry) mListAdapter.getItem(i);
                  if (entry.selected) {
                    entry.state = CFSEntry.State.Deleting;
                    CFSEntry cloudEntry = CloudFS.FindEntryByPath(entry.path.substring(1), mCloudRoot);
                    if(cloudEntry != null) {
                      success = CloudFS.DelEntryFromCloud(mSelectedProfile, cloudEntry, 0);
                      if(!success && App.mFiletransferErrCode == 1)
                        handleWrongEncryptionPW();
                    } else {
                      success = true;
                    }
                    if (success) {
                      doneSomething = DeleteLocalChildren(entry);
                      if(doneSomething)
                        entry.parent.children.remove(entry.name);
                    }
                  }
                }
                if(success) {
                  if (!CloudFS.PutCloudDirs(mSelectedProfile, mCloudRoot, true)) {
                    if(App.mFiletransferErrCode == 1)
                      handleWrongEncryptionPW();
                  }
                }
                if(doneSomething)
                  CloudFS.PutCloudDirs(mSelectedProfile, mCloudRoot, false);
                CloudFS.ReleaseGlobalCloudLock(mSelectedProfile);
                CloudFileManagerActivity.this.runOnUiThread(new Runnable() {
                  public void run() {
                    onCancelSelection(null);
                    showSyncAnimation(false);
                  }
                });
                updateListView(true, 0);
              }
            }).start();
          }
        }).setNegativeButton(android.R.string.cancel, null).create();
    alert.show();
    App.fixDlgStyle(alert);
  }

  /**
   * Shows only the selection bar and redraws so the row checkboxes appear.
   */
  public void onEnterSelection(View v)
  {
    mSelectMode = true;
    LinearLayout li;
    li = (LinearLayout) findViewById(R.id.selectionStuff);
    li.setVisibility(View.VISIBLE);
    li = (LinearLayout) findViewById(R.id.pasteStuff);
    li.setVisibility(View.GONE);
    li = (LinearLayout) findViewById(R.id.cloudStuff);
    li.setVisibility(View.GONE);
    li = (LinearLayout) findViewById(R.id.searchStuff);
    li.setVisibility(View.GONE);

    updateListView(false, 0);
  }

  /**
   * Chooses the bar from the modes: the search bar in search mode, otherwise the paste bar when a
   * clipboard exists, otherwise the cloud bar. Also clears the selected flags of the visible rows.
   */
  public void onCancelSelection(View v)
  {
    mSelectMode = false;
    LinearLayout li;
    li = (LinearLayout) findViewById(R.id.selectionStuff);
    li.setVisibility(View.GONE);
    li = (LinearLayout) findViewById(R.id.pasteStuff);
    li.setVisibility((!mSearchMode && mSelection != null) ? View.VISIBLE : View.GONE);
    li = (LinearLayout) findViewById(R.id.cloudStuff);
    li.setVisibility((!mSearchMode && mSelection == null) ? View.VISIBLE : View.GONE);
    li = (LinearLayout) findViewById(R.id.searchStuff);
    li.setVisibility(mSearchMode ? View.VISIBLE : View.GONE);
    for (int i = 0; i < mListAdapter.getCount(); i++) {
      ((CFSEntry) mListAdapter.getItem(i)).selected = false;
    }

    updateListView(false, 0);
  }

  /**
   * Unchecking the recursive box fires its listener only when it was checked; the list is then
   * rebuilt with an empty term.
   */
  public void onCancelSearch(View v)
  {
    mSearchMode = false;
    mSearchTerm = "";
    mRecursive = false;
    CheckBox recursive = (CheckBox) findViewById(R.id.recursive);
    recursive.setChecked(false);
    (findViewById(R.id.cloudStuff)).setVisibility(View.VISIBLE);
    (findViewById(R.id.searchStuff)).setVisibility(View.GONE);
    updateListView(true, 0);
  }

  /**
   * Drops the clipboard and returns to the cloud bar.
   */
  public void onCancelPaste(View v)
  {
    mSelection = null;
    LinearLayout li;
    li = (LinearLayout) findViewById(R.id.cloudStuff);
    li.setVisibility(View.VISIBLE);
    li = (LinearLayout) findViewById(R.id.pasteStuff);
    li.setVisibility(View.GONE);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back leaves select mode first, then search mode, then moves to the parent folder; only at
    // the root does the default handling run. Repeated key events are ignored.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
      if (mSelectMode) {
        onCancelSelection(null);
        return true;
      }
      if (mSearchMode) {
        onCancelSearch(null);
        return true;
      }
      if(mCurrentFolder.parent != null) {
        openFolder(mCurrentFolder.parent);
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.cloudsettings, menu);
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    switch (requestCode) {
      case 4562:
        // result of the ACTION_OPEN_DOCUMENT picker started in onImport()
        if (resultCode == Activity.RESULT_OK && resultData != null) {
          List<Uri> uris = new ArrayList<>();
          // a single document comes as data, multiple documents as clip data
          Uri uri = resultData.getData();
          // One document arrives as data; several arrive as clip data, which exists from Jelly
          // Bean on.
          if (uri == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ClipData clipData = resultData.getClipData();
            if (clipData != null) {
              for(int i = 0; i < clipData.getItemCount(); i++)
              {
                ClipData.Item item = clipData.getItemAt(i);
                uris.add(item.getUri());
              }
            }
          } else {
            uris.add(uri);
          }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
              // check whether the read flag was set by the intent
              final int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION);
              // The persistable grant is requested only for the first URI; a SecurityException is
              // logged and the import goes on.
              getContentResolver().takePersistableUriPermission(uris.get(0), takeFlags);
            } catch (SecurityException e) {
              e.printStackTrace();
            }
          }

          // copy the picked documents into the current folder
          for (int i = 0; i < uris.size(); i++) {
            String fileName = null;
            uri = uris.get(i);
            try {
              Cursor cursor = getContentResolver().query(uri, null, null, null, null);
              if (cursor != null) {
                try {
                  cursor.moveToFirst();
                  int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                  fileName = cursor.getString(nameIndex);
                } finally {
                  cursor.close();
                }
              }
              // The display name is joined to the current folder path; names that resolve outside
              // that folder are skipped.
              File outFile = new File(mLocalDir + mCurrentFolder.path + "/" + fileName);
              if (!isInsideFolder(outFile, new File(mLocalDir + mCurrentFolder.path))) {
                continue;
              }
              if(outFile.exists()) {
                Toast.makeText(CloudFileManagerActivity.this, getString(R.string.fileExists), Toast.LENGTH_LONG).show();
              } else {
                FileOutputStream fos = new FileOutputStream(outFile);
                InputStream inputStream = null;
                try {
                  inputStream = getContentResolver().openInputStream(uri);
                  // Copies in 16 KiB chunks until read returns -1.
                  byte[] buffer = new byte[16384];
                  int read = 0;
                  while ((read = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                  }
                } finally {
                  try {
                    if (inputStream != null) inputStream.close();
                  } finally {
                    fos.close();
                  }
                }
                // The new entry is flagged NeedsUpload with the file's mtime in seconds, and the
                // folder is marked modified so the next sync uploads it.
                CFSEntry entry = new CFSEntry();
                entry.name = fileName;
                entry.path = (mCurrentFolder.path + "/" + fileName).replace("//", "/");
                entry.attributes = 0;
                entry.uncompsize = 0;
                entry.parent = mCurrentFolder;
                entry.state = CFSEntry.State.NeedsUpload;
                entry.transfer_finished = true;
                entry.timestamp = (int)(outFile.lastModified() / 1000);
                mCurrentFolder.children.put(entry.name, entry);
                mCurrentFolder.modified = true;
              }
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          // update list view here
          openFolder(mCurrentFolder);
        }
        // Reset even when the picker was cancelled, so import works again.
        pickerStarted = false;
        break;
      // Result of the cloud picker: purpose "0" or "1" selects that profile; with a profile, the
      // folder text, local tree and authentication are refreshed, otherwise the activity finishes.
      case 4563:
        if (mPurpose.equals("0"))
          mSelectedProfile = 0;
        else if (mPurpose.equals("1"))
          mSelectedProfile = 1;
        if (mSelectedProfile >= 0) {
          cloudNFolder = FileTransferActivity.getSharedPreferencesString("profilename" + mSelectedProfile) + " <-> " + FileTransferActivity.getSharedPreferencesString("folder" + mSelectedProfile);
          initLocalDir();
          auth.StartAuth(mSelectedProfile, true, false, true);
        } else {
          finish();
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, resultData);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      // Opens the cloud picker with the purpose as data; its result is handled under 4563.
      case R.id.menu_settings:
        Intent i = new Intent(this, CloudPickerActivity.class);
        i.setData(Uri.parse(mPurpose));
        startActivityForResult(i, 4563);
        return true;
      case android.R.id.home:
        // Home moves up one folder, and finishes only at the root.
        if(mCurrentFolder.parent != null) {
          openFolder(mCurrentFolder.parent);
          return true;
        }
        finish();
        return true;
      default:
        return false;
    }
  }

  /**
   * Compares canonical paths, so ".." and links are resolved. The trailing separator stops a
   * sibling with the same prefix from matching, e.g. folder "/f/docs" gives base "/f/docs/", which
   * "/f/docs2/x" does not start with.
   */
  private static boolean isInsideFolder(File file, File folder) throws IOException {
    String base = folder.getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      base += File.separator;
    }
    return file.getCanonicalPath().startsWith(base);
  }

  /**
   * Shows the wrong-password toast and opens the cloud picker; its result comes back as 4563.
   */
  private void handleWrongEncryptionPW() {
    ToastActivity.ShowToast(getString(R.string.wrongencpw),0,null);
    Intent i = new Intent(App.getContext(), CloudPickerActivity.class);
    i.setData(Uri.parse(mPurpose));
    startActivityForResult(i, 4563);
  }

  /**
   * Builds rows from CFSEntry nodes: a light green tint for the private purpose and red otherwise,
   * a folder icon, a thumbnail or an extension icon, a state icon, the date and size, and a
   * checkbox visible only in select mode.
   */
  public class CFSEntryAdapter extends ArrayAdapter<CFSEntry> {
    public CFSEntryAdapter(Context context, ArrayList<CFSEntry> users) {
      super(context, 0, users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Get the data item for this position
      CFSEntry user = getItem(position);
      // Check if an existing view is being reused, otherwise inflate the view
      if (convertView == null) {
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.file_item, parent, false);
      }
      // set transparent colored background
      convertView.setBackgroundColor((mPurpose.equals("priv")) ? Color.argb(15, 0, 255, 0) : Color.argb(15, 255, 0, 0));
      // draw text
      TextView name = (TextView) convertView.findViewById(R.id.name);
      name.setText(user.name);
      // Lookup view for data population
      ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
      // The extension is the lower-cased text after the last dot, e.g. "Photo.JPG" gives "jpg";
      // names without a dot give "".
      String ext = user.name.contains(".") ?  user.name.substring(user.name.lastIndexOf(".")+1).toLowerCase(Locale.ROOT) : "";
      // Populate the data into the template view using the data object
      if (user.isDirectory()) {
        imageView.setImageResource(R.drawable.folder);
      } else {
        if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")) {
          File imgFile = new File(mLocalDir + user.path);
          // A thumbnail is decoded only when the local file exists and meets the minimum length;
          // otherwise the generic icon for the extension is used.
          if (imgFile.exists() && imgFile.length() >= 67) {
            imageView.setImageBitmap(App.decodeFile(imgFile.getAbsolutePath(), 64));
          } else {
            imageView.setImageResource(App.imageFromFileExt(ext));
          }
        } else {
          imageView.setImageResource(App.imageFromFileExt(ext));
        }
      }
      ImageView state = (ImageView) convertView.findViewById(R.id.state);
      switch(user.state) {
        case Uptodate:
          state.setImageResource(R.drawable.state_uptodate);
          break;
        case NeedsDownload:
          state.setImageResource(R.drawable.state_needs_dl);
          break;
        case Downloading:
          state.setImageResource(R.drawable.state_downloading);
          break;
        case NeedsUpload:
          state.setImageResource(R.drawable.state_needs_ul);
          break;
        case Uploading:
          state.setImageResource(R.drawable.state_uploading);
          break;
        case NeedsDelete:
          state.setImageResource(R.drawable.state_needs_del);
          break;
        case Deleting:
          state.setImageResource(R.drawable.state_deleting);
          break;
        case Conflict:
          state.setImageResource(R.drawable.state_conflict);
          break;
        case Unknown:
          state.setImageDrawable(null);
          break;
        default:
          break;
      }
      // Timestamps are seconds, so they are widened to long milliseconds before being formatted
      // with the default locale pattern.
      Date date = new Date(user.timestamp * 1000L);
      ((TextView)convertView.findViewById(R.id.details)).setText((new SimpleDateFormat()).format(date) + ", " + ToastActivity.humanReadableByteCount(user.uncompsize));
      // checkbox
      CheckBox cb = ((CheckBox)convertView.findViewById(R.id.selected));
      cb.setVisibility(mSelectMode ? View.VISIBLE : View.GONE);
      cb.setChecked(user.selected);
      // Return the completed view to render on screen
      return convertView;
    }
  }
}
