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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileManagerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private final static String TAG = FileManagerActivity.class.getName();

	private static File mStartFolder, mCurrentFolder;
	private static boolean mPickFileOnly, mPickFolderOnly;
	private static File[] allFiles = null;
	private static boolean mSelectMode, mSearchMode;
	private static ArrayList<SelectableFile> mSelection = null;
	private static boolean mCutSelection;
	private static ArrayAdapter mListAdapter;
	private static String[] mHightlightThis = null;

	public static String mPrivateCloudFolder = "";
	public static String mCorporateCloudFolder = "";

	private enum SortOrder {
		soNameAsc, soNameDesc, soDateAsc, soDateDesc, soCloudAsc, soCloudDesc
	}

	private static boolean mRecursive = false;
	private static String mSearchTerm = "";
	private static SortOrder mSortOrder;

	private static final Object boolLock = new Object();

	boolean updateNeeded = false;
	boolean pickerStarted = false;

	@Override
	protected void onStart() {
		super.onStart();
		App.setCurrentActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.folder);

		mRecursive = false;
		mSearchTerm = "";
		mSearchMode = mSelectMode = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				getSupportActionBar().setHomeButtonEnabled(true);
			}
		}

		Intent intent = getIntent();
		if (intent != null) {
			String folderName = intent.getStringExtra("folder");
			if (folderName == null) {
				finish();
				return;
			}
			mStartFolder = new File(folderName);
			File folder = new File(folderName);
			mPickFolderOnly = intent.getBooleanExtra("pickFolder", false);
			mPickFileOnly = intent.getBooleanExtra("pickFile", false);
			if (mPickFileOnly || mPickFolderOnly) findViewById(R.id.my_fragment).setVisibility(View.GONE);
			String hightlight = intent.getStringExtra("highlight");
			if (hightlight != null && hightlight.length() > 0) {
				mHightlightThis = hightlight.split(";");
			} else mHightlightThis = null;
			if (mPickFolderOnly || mCurrentFolder == null) mCurrentFolder = folder;
			
			String title = mPickFolderOnly ? getString(R.string.pickFolder) : mPickFileOnly ? "Pick a file" : getString(R.string.fileManager);
			setTitle(title);
			openFolder(mCurrentFolder);
			onSort(SortOrder.soDateDesc);
		}

		// Get cloud folder path (local cloud folder)
		int idx = FileTransferActivity.getSharedPreferencesInt("privateProfile");
		if (idx >= 0) mPrivateCloudFolder = FileTransferActivity.getSharedPreferencesString("folder"+idx);
		idx = FileTransferActivity.getSharedPreferencesInt("corporateProfile");
		if (idx >= 0) mCorporateCloudFolder = FileTransferActivity.getSharedPreferencesString("folder"+idx);

		Button pickOK = (Button)findViewById(R.id.pickOK);
		pickOK.setVisibility(mPickFolderOnly ? View.VISIBLE : View.GONE);

		EditText searchEdit = (EditText)findViewById(R.id.search);
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				mSearchTerm = s.toString();
				keepUpdating();
			}
		});

		((CheckBox)findViewById(R.id.recursive)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mRecursive = isChecked;
				if (mRecursive) {
					((ImageView)findViewById(R.id.searching)).setVisibility(View.VISIBLE);
					new Thread(new Runnable() {
						@Override
						public void run() {
							openFolder(mCurrentFolder);
						}
					}).start();
				} else openFolder(mCurrentFolder);
			}
		});

		
		ListView listView = (ListView)findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		openFolder(mCurrentFolder);
	}

	public class FileAdapter extends ArrayAdapter<SelectableFile> {
		public FileAdapter(Context context, ArrayList<SelectableFile> users) {
			super(context, 0, users);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			SelectableFile file = getItem(position);
			
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.file_item, parent, false);
			}

			boolean isPrivate = mPrivateCloudFolder.length() > 0 && file.getAbsolutePath().startsWith(mPrivateCloudFolder);
			boolean isCorporate = mCorporateCloudFolder.length() > 0 && file.getAbsolutePath().startsWith(mCorporateCloudFolder);
			view.setBackgroundColor((isPrivate || isCorporate) ? Color.argb(15, isCorporate?255:0, isPrivate?255:0, 0) : Color.TRANSPARENT);

			TextView tvName = (TextView) view.findViewById(R.id.name);
			tvName.setText(file.getName());
			
			ImageView icon = (ImageView) view.findViewById(R.id.image);
			String ext = file.getName().contains(".") ? file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase(Locale.ROOT) : "";
			if (file.isDirectory()) icon.setImageResource(R.drawable.folder);
			else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")) {
				if (file.exists() && file.length() >= 67) icon.setImageBitmap(App.decodeFile(file.getAbsolutePath(), 80));
				else icon.setImageResource(App.imageFromFileExt(ext));
			} else icon.setImageResource(App.imageFromFileExt(ext));
			
			Date lastModDate = new Date(file.lastModified());
			TextView tvDetails = (TextView)view.findViewById(R.id.details);
			SimpleDateFormat sdf = new SimpleDateFormat();
			
			if (file.isDirectory()) tvDetails.setText(sdf.format(lastModDate) + (isCorporate ? ", CorpCloud" : isPrivate ? ", PrivCloud" : ", LocalOnly"));
			else tvDetails.setText(sdf.format(lastModDate) + ", " + ToastActivity.humanReadableByteCount(file.length()) + (isCorporate ? ", CorpCloud" : isPrivate ? ", PrivCloud" : ", LocalOnly"));
			
			CheckBox selected = (CheckBox) view.findViewById(R.id.selected);
			selected.setVisibility(mSelectMode ? View.VISIBLE : View.GONE);
			selected.setChecked(file.selected);
			
			if (mHightlightThis != null && mHightlightThis.length > 0) {
				for (int i = 0; i < mHightlightThis.length; i++) {
					if (file.getPath().equals(mHightlightThis[i]) || file.getPath().endsWith(mHightlightThis[i])) {
						view.setBackgroundColor(Color.argb(100, 0, 0, 255));
						break;
					}
				}
			}
			
			return view;
		}
		
	}

	private void openFolder(File folder) {
		if (folder == null) return;

		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				((TextView)findViewById(R.id.folderpath)).setText(folder.getAbsolutePath());
				((ImageButton)findViewById(R.id.folderUpButton)).setVisibility(!folder.getAbsolutePath().equals(App.mDownloadFolder) ? View.VISIBLE : View.GONE);
			}
		});
		
		mCurrentFolder = folder;
		File[] listed = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return !file.isHidden() && file.canRead();
			}
		});
		if (listed == null) listed = new File[0];
		
		if (mRecursive) {
			ArrayList<File> toDo = new ArrayList<File>(Arrays.asList(listed)), done = new ArrayList<File>();
			while(toDo.size() > 0) {
				ArrayList<File> path = new ArrayList<File>();
				
				for (File file: toDo) {
					if (file.isDirectory()) {
						File[] subFiles = file.listFiles(new FileFilter() {
							@Override
							public boolean accept(File file) {
								return !file.isHidden() && file.canRead();
							}
						});
						if (subFiles != null) {
							for (File subsub : subFiles) path.add(subsub);
							if (mPickFolderOnly) done.add(file);
						}
					} else done.add(file);
				}
				
				toDo = path;
			}
			
			listed = done.toArray(new File[0]);
		}

		allFiles = listed;
		updateFileSort();
	}

	public void updateFileSort() {
		File[] sorted = allFiles.clone();
		Arrays.sort(sorted, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				if (mSortOrder == SortOrder.soNameAsc) return f1.getName().compareTo(f2.getName());
				if (mSortOrder == SortOrder.soNameDesc) return f2.getName().compareTo(f1.getName());
				if (mSortOrder == SortOrder.soDateAsc) return Long.valueOf(f1.lastModified()).compareTo(Long.valueOf(f2.lastModified()));
				if (mSortOrder == SortOrder.soDateDesc) return Long.valueOf(f2.lastModified()).compareTo(Long.valueOf(f1.lastModified()));	
				boolean isCorporateF1 = mCorporateCloudFolder.length() > 0 && f1.getAbsolutePath().startsWith(mCorporateCloudFolder);
				boolean isPrivateF1 = mPrivateCloudFolder.length() > 0 && f1.getAbsolutePath().startsWith(mPrivateCloudFolder);
				boolean isCorporateF2 = mCorporateCloudFolder.length() > 0 && f2.getAbsolutePath().startsWith(mCorporateCloudFolder);
				boolean isPrivateF2 = mPrivateCloudFolder.length() > 0 && f2.getAbsolutePath().startsWith(mPrivateCloudFolder);
				int f1level = isCorporateF1 ? 0 : isPrivateF1 ? 1 : 2;
				int f2level = isCorporateF2 ? 0 : isPrivateF2 ? 1 : 2;
				if (f1level != f2level) return mSortOrder == SortOrder.soCloudAsc ? Integer.valueOf(f1level).compareTo(Integer.valueOf(f2level)) : Integer.valueOf(f2level).compareTo(Integer.valueOf(f1level));
				return f1.getName().compareTo(f2.getName());
			}
		});

		allFiles = sorted;
		keepUpdating();
	}

	public void keepUpdating() {
		synchronized (boolLock) {
			if (updateNeeded == false) {
				updateNeeded = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((ImageView)findViewById(R.id.searching)).setVisibility(View.VISIBLE);
					}
				});

				new Thread(new Runnable() {
					@Override
					public void run() {
						updateFileSearch();
					}
				}).start();
			}
		}
	}

	public void updateFileSearch() {
		while (updateNeeded) {
			synchronized (boolLock) {
				updateNeeded = false;
			}

			ArrayList<SelectableFile> files = new ArrayList<SelectableFile>();
			for (File file : allFiles) {
				if (mSearchTerm.length() == 0 || file.isDirectory() || file.getName().toLowerCase().contains(mSearchTerm.toLowerCase())) files.add(new SelectableFile(file.getAbsolutePath()));
			}

			mListAdapter = new FileAdapter(FileManagerActivity.this, files);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ImageView)findViewById(R.id.searching)).setVisibility(View.GONE);
					((ListView)findViewById(R.id.list)).setAdapter(mListAdapter);
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SelectableFile selFile = (SelectableFile)parent.getAdapter().getItem(position);

		if (mSelectMode) {
			selFile.selected = !selFile.selected;
			mListAdapter.notifyDataSetChanged();
			return;
		}

		if (selFile.isDirectory()) {
			openFolder(selFile);
		} else if (mPickFileOnly) {
			Intent intent = new Intent(this, FileManagerActivity.class);
			intent.putExtra("file", selFile.getAbsolutePath());
			setResult(RESULT_OK, intent);
			mCurrentFolder = null;
			finish();
		} else if (!mPickFolderOnly) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", selFile);
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setDataAndType(uri, URLConnection.guessContentTypeFromName(selFile.getName()));
				} else {
					intent.setDataAndType(Uri.fromFile(selFile), URLConnection.guessContentTypeFromName(selFile.getName()));
				}
				if (intent.resolveActivityInfo(getPackageManager(), 0) != null) startActivity(intent);
				else Toast.makeText(this, getString(R.string.unknownFileType), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.unknownFileType), Toast.LENGTH_SHORT).show();
			}
		}
    }

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		SelectableFile selFile = (SelectableFile)parent.getAdapter().getItem(position);
		mSelectMode = mSelectMode ? false : true;
		if (mSelectMode) { // Selecting first file
			selFile.selected = true;
			onEnterSelection(null);
		} else { // Last selected file has been deselected
			selFile.selected = false;
			onCancelSelection(null);
		}
		
		return true;
	}
	
	public void onSelect(View cb) {
		View rl = (View) cb.getParent();
		int pos = ((ListView) rl.getParent()).getPositionForView(rl);
		((SelectableFile)mListAdapter.getItem(pos)).selected = ((CheckBox)cb).isChecked();
	}

	public static boolean isValidFilename(final String pathname) {
		final String proposedFilename = pathname;
		return !proposedFilename.equals(".") &&
				!proposedFilename.startsWith("..") &&
				!proposedFilename.matches(".*[/\n\r\t\u0000\u000c`?*\\<>|\":].*");
	}

	private final static int PICKFILE_REQUEST_CODE = 4562;

	public void onImport(View view) {
		if (pickerStarted) return;
		pickerStarted = true;
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "audio/*", "application/*", "text/*", "video/*" });
		intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), PICKFILE_REQUEST_CODE);
		} catch (ActivityNotFoundException ex) {

		}
	}

	public void onAddFolder(View view) {
		final EditText input = new EditText(this);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins((int)(20*Resources.getSystem().getDisplayMetrics().density), 0, (int)(20*Resources.getSystem().getDisplayMetrics().density), 0);
		input.setLayoutParams(lp);

		RelativeLayout rl = new RelativeLayout(this);
		rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		rl.addView(input);
		AlertDialog.Builder makeFolder = new AlertDialog.Builder(this);
		makeFolder.setTitle(R.string.createFolder).setCancelable(false).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String name = input.getText().toString();

				File newFolder = new File(mCurrentFolder + "/" + name);
				if (!newFolder.exists()) {
					newFolder.mkdir();
					openFolder(mCurrentFolder);
				} else Toast.makeText(FileManagerActivity.this, getString(R.string.fileExists), Toast.LENGTH_LONG).show();
			}
		});
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		makeFolder.setView(rl);
		final AlertDialog alert = makeFolder.create();

		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String name = input.getText().toString();
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isValidFilename(name));
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		alert.show();
		App.fixDlgStyle(alert);
	}

	public void onCopy(View view) {
		int pos;
		mCutSelection = false;
		mSelection = new ArrayList<SelectableFile>();
		for (pos = 0; pos < mListAdapter.getCount(); pos++) {
			SelectableFile file = (SelectableFile)mListAdapter.getItem(pos);
			if (file.selected) {
				mSelection.add(file);
			}
		}

		if (mSelection.size() == 0) mSelection = null;
		else {
			onCancelSelection(null);
		}
	}
	
	public void onCut(View view) {
		int pos;
		mCutSelection = true;
		mSelection = new ArrayList<SelectableFile>();
		for (pos = 0; pos < mListAdapter.getCount(); pos++) {
			SelectableFile file = (SelectableFile)mListAdapter.getItem(pos);
			if (file.selected) {
				mSelection.add(file);
			}
		}

		if (mSelection.size() == 0) mSelection = null;
		else {
			onCancelSelection(null);
		}
	}

	public static boolean copyFile(File src, File dst) {
		if (src.isDirectory()) {
			dst.mkdirs();
			File[] files = src.listFiles();
			if (files == null) return false;
			boolean ok = true;
			for (File file : files) {
				if (!copyFile(file, new File(dst.getAbsolutePath() + "/" + file.getName()))) ok = false;
			}
			return ok;
		}

		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(src));
			out = new BufferedOutputStream(new FileOutputStream(dst, false));
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				return false;
			}
		}

		return true;
	}

	public void onPaste(View view) {
		if (mSelection == null) return;
		for (File file : mSelection) {
			File dst = new File(mCurrentFolder.getAbsolutePath() + "/" + file.getName());
			if (dst.exists()) {
				Toast.makeText(this, getString(R.string.fileExists), Toast.LENGTH_LONG).show();
			} else {
				if (dst.getAbsolutePath().startsWith(file.getAbsolutePath() + "/")) continue; // Exclude myself
				if (mCutSelection) {
					if (!file.renameTo(dst)) Toast.makeText(this, getString(R.string.error) + ": " + file.getName(), Toast.LENGTH_LONG).show();
				} else if (!copyFile(file, dst)) {
					RecDel(dst);
					Toast.makeText(this, getString(R.string.error) + ": " + file.getName(), Toast.LENGTH_LONG).show();
				}
			}
		}

		onCancelPaste(null);
		openFolder(mCurrentFolder);
	}
	
	public void onTransfer(View view) {
		String mListOfAllPicked = "";
		for (int pos = 0; pos < mListAdapter.getCount(); pos++) {
			SelectableFile file = (SelectableFile)mListAdapter.getItem(pos);
			if (file.selected) {
				if (mListOfAllPicked.length() > 0) mListOfAllPicked += ";";
				mListOfAllPicked += file.getPath();
			}
		}

		Intent intent = new Intent(this, FileTransferActivity.class);
		intent.putExtra("initialPathList", mListOfAllPicked);
		startActivity(intent);
	}
	
	public void onSelectAll(View view) {
		boolean mSelected = false;
		int i;
		for (i = 0; i < mListAdapter.getCount(); i++) if (!((SelectableFile)mListAdapter.getItem(i)).selected) {
			mSelected = true;
			break;
		}
		for (i = 0; i < mListAdapter.getCount(); i++) {
			((SelectableFile)mListAdapter.getItem(i)).selected = mSelected;
		}

		mListAdapter.notifyDataSetChanged();
	}

	public void onRename(View view) {
		boolean renaming = false;
		for (int pos = 0; pos < mListAdapter.getCount(); pos++) if (((SelectableFile)mListAdapter.getItem(pos)).selected) {
			renaming = true;
			break;
		}

		if (!renaming) return;

		AlertDialog.Builder makeFolder = new AlertDialog.Builder(this);
		makeFolder.setTitle(R.string.rename);
		makeFolder.setCancelable(false);

		final EditText input = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins((int)(20*Resources.getSystem().getDisplayMetrics().density), 0, (int)(20*Resources.getSystem().getDisplayMetrics().density), 0);
		input.setLayoutParams(lp);

		RelativeLayout rl = new RelativeLayout(this);
		rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		rl.addView(input);

		for (int pos = 0; pos < mListAdapter.getCount(); pos++) {
			SelectableFile file = (SelectableFile)mListAdapter.getItem(pos);
			if (!file.selected) continue;

			makeFolder.setMessage(file.getName())
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						onCancelSelection(null);

						String name = input.getText().toString();
						if (!name.equals(file.getName())) {
							File newFolder = new File(file.getParentFile().getPath() + "/" + name);
							if (!newFolder.exists()) {
								file.renameTo(newFolder);
							} else Toast.makeText(FileManagerActivity.this, getString(R.string.fileExists), Toast.LENGTH_LONG).show();
						}

						openFolder(mCurrentFolder);
					}
				});
			input.setInputType(InputType.TYPE_CLASS_TEXT);

			input.setText(file.getName());
			makeFolder.setView(rl);
			final AlertDialog alert = makeFolder.create();
			input.setSelection(input.getText().length());

			input.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					String name = input.getText().toString();
					boolean enable = !name.equals(file.getName()) && isValidFilename(name);
					alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enable);
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});

			alert.show();
			App.fixDlgStyle(alert);
			break;
		}
	}

	void RecDel(File srcFile) {
		try {
			if (srcFile.isDirectory()) {
				File[] files = srcFile.listFiles();
				if (files != null) for (File file : files) {
					RecDel(file);
				}
			}
			srcFile.delete();
		} catch (Exception e) {}
	}

	public void onDelete(View view) {
		boolean deleting = false;
		for (int pos = 0; pos < mListAdapter.getCount(); pos++) if (((SelectableFile)mListAdapter.getItem(pos)).selected) {
			deleting = true;
			break;
		}

		if (!deleting) return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog cancelDialog = builder.setTitle(R.string.wantToDeleteIt).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				int pos;
				for (pos = 0; pos < mListAdapter.getCount(); pos++) {
					SelectableFile file = (SelectableFile)mListAdapter.getItem(pos);
					if (file.selected) {
						RecDel(file);
						if (file.exists()) Toast.makeText(FileManagerActivity.this, getString(R.string.error) + ": " + file.getName(), Toast.LENGTH_LONG).show();
					}
				}
				onCancelSelection(null);
				openFolder(mCurrentFolder);
			}
		}).setNegativeButton(android.R.string.cancel, null).create();
		cancelDialog.show();
		App.fixDlgStyle(cancelDialog);
	}

	public void onEnterSelection(View view) {
		mSelectMode = true;
		((LinearLayout)findViewById(R.id.selectionStuff)).setVisibility(View.VISIBLE);
		((LinearLayout)findViewById(R.id.pasteStuff)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.folderStuff)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.searchStuff)).setVisibility(View.GONE);
		mListAdapter.notifyDataSetChanged();
		if (mPickFileOnly) {
			Button pickOK = (Button)findViewById(R.id.pickOK);
			pickOK.setVisibility(View.VISIBLE);
		}
	}

	public void onCancelSelection(View view) {
		mSelectMode = false;
		((LinearLayout)findViewById(R.id.selectionStuff)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.pasteStuff)).setVisibility(!mSearchMode && mSelection != null ? View.VISIBLE : View.GONE);
		((LinearLayout)findViewById(R.id.folderStuff)).setVisibility(!mSearchMode && mSelection == null ? View.VISIBLE : View.GONE);
		((LinearLayout)findViewById(R.id.searchStuff)).setVisibility(mSearchMode ? View.VISIBLE : View.GONE);

		for (int pos = 0; pos < mListAdapter.getCount(); pos++) {
			((SelectableFile)mListAdapter.getItem(pos)).selected = false;
		}

		mListAdapter.notifyDataSetChanged();
		if (mPickFileOnly) {
			Button pickOK = (Button)findViewById(R.id.pickOK);
			pickOK.setVisibility(View.GONE);
		}
	}

	public void onSearch(View view) {
		mSearchMode = true;
		((LinearLayout)findViewById(R.id.folderStuff)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.searchStuff)).setVisibility(View.VISIBLE);
		mListAdapter.notifyDataSetChanged();
	}

	public void onCancelSearch(View view) {
		mSearchMode = false;
		mSearchTerm = "";
		((EditText)findViewById(R.id.search)).setText("");
		mRecursive = false;
		((CheckBox)findViewById(R.id.recursive)).setChecked(false);
		((LinearLayout)findViewById(R.id.folderStuff)).setVisibility(View.VISIBLE);
		((LinearLayout)findViewById(R.id.searchStuff)).setVisibility(View.GONE);
		openFolder(mCurrentFolder);
		mListAdapter.notifyDataSetChanged();
	}

	public void onCancelPaste(View view) {
		mSelection = null;
		((LinearLayout)findViewById(R.id.folderStuff)).setVisibility(View.VISIBLE);
		((LinearLayout)findViewById(R.id.pasteStuff)).setVisibility(View.GONE);
	}

	public void onOK(View view) {
		Intent intent = new Intent(this, FileManagerActivity.class);
		if (mPickFolderOnly) {
			if (mCurrentFolder != null) {
				intent.putExtra("folder", mCurrentFolder.getAbsolutePath());
				setResult(RESULT_OK, intent);
			}
		} else if (mPickFileOnly) {
			String mListOfAllPicked = "";
			for (int i = 0; i < mListAdapter.getCount(); i++) {
				SelectableFile file = (SelectableFile)mListAdapter.getItem(i);
				if (file.selected) {
					if (mListOfAllPicked.length() > 0) mListOfAllPicked += ";";
					mListOfAllPicked += file.getAbsolutePath();
				}
			}
			
			if (mListOfAllPicked.length() == 0) return;
			intent.putExtra("file", mListOfAllPicked);
			setResult(RESULT_OK, intent);
		}
		mCurrentFolder = null;
		finish();
	}

	public void onSort(final SortOrder order) {
		if (mRecursive) ((ImageView)findViewById(R.id.searching)).setVisibility(View.VISIBLE);
		mSortOrder = order;

		ImageView orderName = (ImageView)findViewById(R.id.orderName);
		TextView headName = (TextView)findViewById(R.id.headName);
		orderName.setImageResource(mSortOrder==SortOrder.soNameAsc ? R.drawable.sort_asc : mSortOrder==SortOrder.soNameDesc ? R.drawable.sort_desc : android.R.color.transparent);
		headName.setTextColor(mSortOrder==SortOrder.soNameAsc || mSortOrder==SortOrder.soNameDesc ? Color.BLACK : 0xff555555);

		ImageView orderCloud = (ImageView)findViewById(R.id.orderCloud);
		TextView headCloud = (TextView)findViewById(R.id.headCloud);
		orderCloud.setImageResource(mSortOrder==SortOrder.soCloudAsc ? R.drawable.sort_asc : mSortOrder==SortOrder.soCloudDesc ? R.drawable.sort_desc : android.R.color.transparent);
		headCloud.setTextColor(mSortOrder==SortOrder.soCloudAsc || mSortOrder==SortOrder.soCloudDesc ? Color.BLACK : 0xff555555);

		ImageView orderDate = (ImageView)findViewById(R.id.orderDate);
		TextView headDate = (TextView)findViewById(R.id.headDate);
		orderDate.setImageResource(mSortOrder==SortOrder.soDateAsc ? R.drawable.sort_asc : mSortOrder==SortOrder.soDateDesc ? R.drawable.sort_desc : android.R.color.transparent);
		headDate.setTextColor(mSortOrder==SortOrder.soDateAsc || mSortOrder==SortOrder.soDateDesc ? Color.BLACK : 0xff555555);

		updateFileSort();
	}

	public void onSortName(View view) {
		if (mSortOrder == SortOrder.soNameAsc) onSort(SortOrder.soNameDesc);
		else onSort(SortOrder.soNameAsc);
	}
	
	public void onSortCloud(View view) {
		if (mSortOrder == SortOrder.soCloudAsc) onSort(SortOrder.soCloudDesc);
		else onSort(SortOrder.soCloudAsc);
	}

	public void onSortDate(View view) {
		if (mSortOrder == SortOrder.soDateDesc) onSort(SortOrder.soDateAsc);
		else onSort(SortOrder.soDateDesc);
	}

	public void onFolderUp(View view) {
		try {
			if (!mCurrentFolder.getAbsolutePath().equals(App.mDownloadFolder)) openFolder(mCurrentFolder.getParentFile());
		} catch (Exception e) {}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			boolean dontFinish = false;
			if (mSelectMode) {
				onCancelSelection(null);
				dontFinish = true;
			} else if (mSearchMode) {
				onCancelSearch(null);
				dontFinish = true;
			} else {
				try {
					if (!mCurrentFolder.getAbsolutePath().equals(mStartFolder.getAbsolutePath()) && !mCurrentFolder.getAbsolutePath().equals("/") && mCurrentFolder.getAbsolutePath().contains(mStartFolder.getAbsolutePath())) {
						openFolder(mCurrentFolder.getParentFile());
						return true;
					}
				} catch (Exception e) { }
				mCurrentFolder = null;
			}
			
			if (dontFinish) return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			try {
				if (mCurrentFolder.getAbsolutePath().length() > mStartFolder.getAbsolutePath().length()) openFolder(mCurrentFolder.getParentFile());
				else {
					mCurrentFolder = null; 
					finish();
					if (!mPickFileOnly && !mPickFolderOnly) {
						Intent Dashboard = new Intent(this, FunctionChoiceActivity.class);
						Dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(Dashboard);
					}
				}
				return true;
			} catch (Exception e) {
					return false;
			}
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		switch(requestCode) {
		case PICKFILE_REQUEST_CODE:
			if (resultCode == RESULT_OK && resultData != null) {
				List<Uri> Uris = new ArrayList<>();
				Uri uri = resultData.getData();
				if (uri == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					ClipData clipData = resultData.getClipData();
					if (clipData != null) {
						for (int iFile = 0; iFile < clipData.getItemCount(); iFile++) {
							Uris.add(clipData.getItemAt(iFile).getUri());
						}
					}
				} else Uris.add(uri);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					try {
						int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION);
						getContentResolver().takePersistableUriPermission(Uris.get(0), takeFlags);
					} catch (SecurityException e) {
						e.printStackTrace();
					}
				}

				for (int iFile = 0; iFile < Uris.size(); iFile++) {
					String uploadFileName = null;
					uri = Uris.get(iFile);
					try {
						Cursor cursor = getContentResolver().query(uri, null, null, null, null);
						if (cursor != null) {
							cursor.moveToFirst();
							int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
							uploadFileName = cursor.getString(columnIndex);
							cursor.close();
						}
						// Keep only the last path segment so the name cannot leave the current folder
						if (uploadFileName != null) uploadFileName = new File(uploadFileName).getName();

						File outFile = new File(mCurrentFolder.getAbsolutePath() + "/" + uploadFileName);

						if (!outFile.exists()) {
							FileOutputStream outputStream = new FileOutputStream(outFile);
							InputStream input = null;
							try {
								input = getContentResolver().openInputStream(uri);

								byte[] buf = new byte[16384];
								int len;
								while ((len = input.read(buf)) != -1) {
									outputStream.write(buf, 0, len);
								}
							} catch (IOException e) {
								outFile.delete();
								throw e;
							} finally {
								outputStream.close();
								if (input != null) input.close();
							}
						} else Toast.makeText(this, getString(R.string.fileExists), Toast.LENGTH_LONG).show();
					} catch (final IOException e) {
						e.printStackTrace();
						Toast.makeText(this, getString(R.string.error) + ": " + (uploadFileName != null ? uploadFileName : ""), Toast.LENGTH_LONG).show();
					}
				}

				openFolder(mCurrentFolder);
			}
			pickerStarted = false;
			break;
		default:
			super.onActivityResult(requestCode, resultCode, resultData);
		}
	}
  
	public class SelectableFile extends File {
		public SelectableFile(String path) {
			super(path);
		}
		public boolean selected;
	}

}
