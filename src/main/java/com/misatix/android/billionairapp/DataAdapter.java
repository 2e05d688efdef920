/*
 * Stores notes as rows of a single SQLite table and keeps their media (drawings, photos, audio,
 * previews, sheets, results and numbered memoji images) as files named after the row id. Those
 * files live either in app-private storage or in a folder on a mounted card. Mount points are read
 * once from the mount command or /proc/mounts into static fields, and reInit or the boolean
 * constructor choose the storage folder from them and from a preference. Callers must call open
 * before any query, insert, update or delete and call close afterwards, as DeleteNote does.
 * BotherMeNoteInfo holds one row in memory and converts itself to and from newline-separated
 * key=value text.
 */
package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

// encapsulates access to storage for note info (sql database) and note photos, audio files etc (file system storage)
public class DataAdapter {
	/**
	 * When true, getDataPath and openFileOutput use sdPath; when false, files go to the app's
	 * private files directory. reInit may reset it to false after a failed trial open.
	 */
	private boolean storeOnSD = false;
	/**
	 * Card folder used while storeOnSD is true; it stays null when no card path was found, and
	 * getDataPath only reads it while storeOnSD is true.
	 */
	private String sdPath;
	/**
	 * Name of the only table. "allnotes" marks the card-backed instance, and open checks this name
	 * to decide between rethrowing and ending the process.
	 */
	private String DB_TABLE ;

	/**
	 * Mount points shared by all instances and filled by ParseMountPoints; each keeps the first
	 * line that matches and stays null when none matches.
	 */
	public static String externalSdcard;
	public static String internalSdcard;
	static {
		// Runs once when the class loads; the constructors and reInit retry only when the field
		// they need is still null.
		ParseMountPoints();
	}
	
	/**
	 * Uses the "bothermenotes" table and lets reInit choose card or private storage from the
	 * storeDataOnSD preference; reInit also opens and closes the database once, so it is created
	 * or upgraded up front.
	 */
	public DataAdapter()
	{
		DB_TABLE = "bothermenotes";
		reInit();
	}
	
	/**
	 * With true, uses the "allnotes" table in a folder of that name under internalSdcard and skips
	 * reInit and the trial open; with false it behaves like the no-argument constructor.
	 */
	public DataAdapter(boolean bStoreOnSDCard)
	{
		if(bStoreOnSDCard)
		{
			DB_TABLE = "allnotes";
			if (internalSdcard == null) ParseMountPoints();
			// Without an internal card path storeOnSD stays false and getDataPath falls back to
			// the private files directory.
			if (internalSdcard != null)
			{
				sdPath = internalSdcard + File.separator + DB_TABLE;
				File f = new File(sdPath + "/.nomedia"); // hide files
				// createNewFile fails when the folder does not exist yet, and that failure is
				// ignored, so the marker appears only once the folder is there.
				if (!f.exists()) try { f.createNewFile(); } catch (IOException e) {}
				storeOnSD = true;
			}
		}
		else
		{
			DB_TABLE = "bothermenotes";
			reInit();
		}
	}
	
	/**
	 * Fills externalSdcard and internalSdcard from the system mount table. A field that is already
	 * set is never overwritten by a later line, but internalSdcard may be replaced by the primary
	 * storage path at the end.
	 */
	static void ParseMountPoints()
	{
		// Check current state of External Storage (Mount Point)
		String state = Environment.getExternalStorageState();

		// read the OS mount points, first via the mount command
		String cache = "";

		try {
			// waitFor runs before the output is read, so the whole output is taken after the
			// command has finished; any exception leaves cache empty, which triggers the
			// /proc/mounts fallback.
			Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
			process.waitFor();
			InputStream is = process.getInputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = is.read(buffer)) >= 0)
			{
				cache += new String(buffer, 0 , read);
			}
			is.close();
		} catch (Exception e)
		{
			// Failures are only printed; an empty result moves on to the next source.
			e.printStackTrace();
		}

		// fall back to /proc/mounts if the mount command gave no output
		if (cache.length() == 0) {
			try {
				// /proc/mounts gives the kernel's table in the column layout that the else branch
				// below reads.
				Process process = new ProcessBuilder().command("cat", "/proc/mounts").redirectErrorStream(true).start();
				process.waitFor();
				InputStream is = process.getInputStream();
				byte[] buffer = new byte[1024];
				int read;
				while ((read = is.read(buffer)) >= 0)
				{
					cache += new String(buffer, 0 , read);
				}
				is.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Two line formats are handled. The mount command's "dev on /mnt/x type vfat (rw)" has the
		// mount point at index 2 and the type at index 4, while /proc/mounts' "dev /mnt/x vfat rw
		// 0 0" has them at 1 and 2.
		for (String line : cache.split("\n"))
		{
			if(!line.contains("vfat") && !line.contains("exfat") && !line.contains("sdcardfs") && !line.contains("fuse") && !line.contains("esdfs")) continue; // skip other file systems, e.g. tmpfs
			String[] spl = line.split("\\s"); 
			String device = null, mountpoint = null, fstype = null;
			// For "/dev/block/vold/x on /storage/sdcard1 type vfat (rw)" spl[1] is "on", so device
			// is /dev/block/vold/x, mountpoint is /storage/sdcard1 and fstype is vfat.
			if(spl.length>5 && spl[1].equals("on")) { device = spl[0]; mountpoint = spl[2]; fstype = spl[4]; }
			else { device = spl[0]; mountpoint = spl[1]; fstype = spl[2]; }
			// A line counts as a removable card when its device is under block/vold, or a fuse or
			// sdcardfs mount sits at a path naming extSd or sdcard1, or an esdfs, sdcardfs or fuse
			// mount lies under /storage outside the emulated area.
			boolean externalCandidate = device.contains("block/vold")
					|| ((mountpoint.contains("extSd") || mountpoint.contains("sdcard1")) && (device.contains("dev/fuse") || fstype.equals("sdcardfs")))
					|| ((fstype.equals("esdfs") || fstype.equals("sdcardfs") || device.contains("dev/fuse")) && mountpoint.contains("/storage") && !mountpoint.contains("emulated"));
			// A candidate is taken only while primary storage is mounted and no external card is
			// set yet, and paths naming sdcard0, emmc, asec, media_rw/sdcard1 or container are
			// refused.
			if (externalCandidate && state.equals(Environment.MEDIA_MOUNTED) && externalSdcard==null
					&& !mountpoint.contains("sdcard0") && !mountpoint.contains("emmc") && !mountpoint.contains("asec") && !mountpoint.contains("media_rw/sdcard1") && !mountpoint.contains("container")) // EXTERNAL
			{
				externalSdcard = mountpoint;
			}
			else
			if ((device.contains("dev/fuse") || fstype.equals("sdcardfs") || fstype.equals("fuse") || (fstype.equals("esdfs") && mountpoint.contains("storage")) || (device.contains("block/vold") && (mountpoint.contains("sdcard") || mountpoint.contains("emmc")))) && internalSdcard==null)
			{
				// Lines that fail the external test, including later external candidates once
				// externalSdcard is set, can still become the internal card: fuse, sdcardfs or
				// esdfs under storage, or a vold block device at an sdcard or emmc path. The first
				// such line wins.
				if(!device.contains("knox")) internalSdcard = mountpoint; // skip Knox containers
			}
		}
		// If an internal card was found, it is replaced by the platform's primary external storage
		// folder unless that folder is the external card or storage is not mounted.
		final String primary = Environment.getExternalStorageDirectory().getPath();
		if(internalSdcard!=null && !primary.equals(externalSdcard) && state.equals(Environment.MEDIA_MOUNTED)) internalSdcard = primary;
	}
	/**
	 * Chooses private or card storage for the default constructor. With storeDataOnSD set, card
	 * storage is kept only if an external card was found or the internal card already holds
	 * get2clouds/data.db. Otherwise, and also when a trial open on the card fails, the preference
	 * is cleared so later runs start in private storage. Each trial open and close creates or
	 * upgrades the database at the chosen place.
	 */
	public void reInit()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		storeOnSD = prefs.getBoolean("storeDataOnSD", false);
		if (storeOnSD)
		{
			if (externalSdcard == null) ParseMountPoints();
			if (externalSdcard == null && (internalSdcard==null || !new File(internalSdcard+File.separator+"get2clouds"+File.separator+"data.db").exists()))
			{
				prefs.edit().putBoolean("storeDataOnSD", false).apply();
				storeOnSD = false;
			}
			else
			{
				// Starts from the external card. When externalSdcard is null, this branch is
				// reached only because the internal database exists, and the next check then
				// replaces the path.
				sdPath = externalSdcard + File.separator + "get2clouds";
				// use the internal card only if a database already exists there
				if(internalSdcard!=null && new File(internalSdcard+File.separator+"get2clouds"+File.separator+"data.db").exists())
					sdPath = internalSdcard + File.separator + "get2clouds";
				try
				{
					// open(true) still creates or upgrades the database; for this table a version
					// error ends the process inside open, so this catch sees only other failures.
					open(true);
					close();
				} catch (Exception e) {
					prefs.edit().putBoolean("storeDataOnSD", false).apply();
					storeOnSD = false;
				}
			}
		}
		if (!storeOnSD)
		{
			try
			{
				// Errors here are ignored; later calls to open meet them again.
				open(true);
				close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Schema for fresh databases. A new column has to be added here and in a new onUpgrade step,
	 * with DATABASE_VERSION raised; otherwise existing installs lack it or fresh ones do.
	 */
	private static final String DB_TABLE_COLUMNS = " (_id integer primary key autoincrement, " + "type integer not null, text text, color integer not null, " + 
					"hasSolidColor short not null," +
					"targetSaturation integer not null, " +
					"paintColor integer not null, " +
					"fontType integer not null, " +
					"fontSize integer not null, " +
					"fontAlign integer not null, " +
					"fontPath text, " +
					"creationTime integer not null," +
					"expirationTime integer not null," +
					"autoDeleteTime integer not null," +
					"receiveTime integer not null," +
					"sentTime integer not null," +

					"alarmType integer not null," +
					"alarmTime integer not null," +
					"alarmSound text," +
					"alarmEventId integer not null," +
					"snoozeInterval integer not null," +

					"bugMeMode short not null," +
					"msgFrom text," +
					"msgTo text," +
					"msgGroup text," +
					"msgSenderJid text," +
					"msgSenderName text," +
					"sendState integer not null,"
					+ "ident text,"
					+ "photoCenterX integer not null,"
					+ "photoCenterY integer not null,"
					+ "photoScale real not null,"
					+ "photoAngle integer not null,"
					+ "selfieCheck integer not null," // sqlite has no boolean type
					+ "rating real not null, "
					+ "localPath text, imgId text)";
	
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored version on the next
	 * open; a stored version higher than this makes open fail.
	 */
	private final static int DATABASE_VERSION = 25;
	
	/**
	 * Opens data.db through a DatabaseContext built from the app context and this adapter; each
	 * call to open builds a fresh helper for the same file name.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context, DataAdapter da) {
			super(new DatabaseContext(context, da), "data.db", null, DATABASE_VERSION);
		}

	 /**
	  * Fresh installs get the full current column list at once and never run onUpgrade.
	  */
	 @Override
	 public void onCreate(SQLiteDatabase db) {db.execSQL("create table "+DB_TABLE+DB_TABLE_COLUMNS);}
	
	 /**
	  * Each block adds the columns of one version step and runs when the stored version is at or
	  * below that step's predecessor, so an upgrade from 12 to 25 runs every block from 13 on, in
	  * order. Defaults such as fontSize 30, fontAlign 1, photoScale 1, rating -1 and
	  * targetSaturation 130 match what the short constructors give new notes.
	  */
	 @Override
	 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		 // Only this first step tests for exactly 1; since the helper upgrades only from version 1
		 // or above, that covers the same case as <=1.
		 if(oldVersion==1 && newVersion>=2) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN paintColor INTEGER DEFAULT 4278190080");
		 }
		 if(oldVersion<=2 && newVersion>=3) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN fontType INTEGER DEFAULT 0");
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN fontSize INTEGER DEFAULT 30");
		 }
		 if(oldVersion<=3 && newVersion>=4) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN fontAlign INTEGER DEFAULT 1");
		 }
		 if(oldVersion<=4 && newVersion>=5) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN alarmTime INTEGER DEFAULT 0");
		 }
		 if(oldVersion<=5 && newVersion>=6) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN alarmType INTEGER DEFAULT 0");
		 }
		 if(oldVersion<=6 && newVersion>=7) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN alarmSound TEXT");
		 }
		 if(oldVersion<=7 && newVersion>=8) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN hasSolidColor SHORT DEFAULT 0");
		 }
		 if(oldVersion<=8 && newVersion>=9) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN bugMeMode SHORT DEFAULT 0");
		 }
		 if(oldVersion<=9 && newVersion>=10) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN msgFrom TEXT");
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN msgTo TEXT");
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN msgGroup TEXT");
		 }
		 if(oldVersion<=10 && newVersion>=11) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN fontPath TEXT");
		 }
		 if(oldVersion<=11 && newVersion>=12) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN alarmEventId INTEGER DEFAULT 0");
		 }
		 if(oldVersion<=12 && newVersion>=13) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN snoozeInterval INTEGER DEFAULT 10");
		 }
		 if(oldVersion<=13 && newVersion>=14) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN autoDeleteTime INTEGER DEFAULT 0");
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN receiveTime INTEGER DEFAULT 0");
		 }
		 if(oldVersion<=14 && newVersion>=15) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN sentTime INTEGER DEFAULT 0");
		 }
		 if(oldVersion<=15 && newVersion>=16) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN sendState INTEGER DEFAULT 0");
		 }
		 if(oldVersion<=16 && newVersion>=17) {
			db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN ident TEXT");
		 }
		 if(oldVersion<=17 && newVersion>=18) {
				db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN photoCenterX INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN photoCenterY INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN photoScale REAL DEFAULT 1");
				db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN photoAngle INTEGER DEFAULT 0");
		 }
		 if(oldVersion<=18 && newVersion>=19) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN msgSenderJid TEXT");
		 }
		 if(oldVersion<=19 && newVersion>=20) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN msgSenderName TEXT");
		 }
		 if(oldVersion<=20 && newVersion>=21) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN selfieCheck INTEGER DEFAULT 0");  
		 }
		 if(oldVersion<=21 && newVersion>=22) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN rating REAL DEFAULT -1");  
		 }
		 if(oldVersion<=22 && newVersion>=23) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN targetSaturation INTEGER DEFAULT 130");  
		 }
		 if(oldVersion<=23 && newVersion>=24) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN localPath TEXT");
		  }
		 if(oldVersion<=24 && newVersion>=25) {
			 db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN imgId TEXT");
		  }
	 }
	}
	
	/**
	 * Set by open and used by every query, insert, update and delete; it is null until open has
	 * run.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Builds a new helper and opens the database, creating or upgrading it as needed. readOnly
	 * asks for getReadableDatabase, which still returns a writable database when it can. Returns
	 * this so that calls can be chained.
	 */
	public DataAdapter open(boolean readOnly)	{
		this.dbHelper = new DatabaseHelper(App.getContext(), this);
		try {
			db = readOnly ? dbHelper.getReadableDatabase() : dbHelper.getWritableDatabase();
		} catch(SQLiteException sqe) {
			Log.d("DataAdapter", "Cant handle too new database version => exit: "+sqe);
			if(DB_TABLE.equals("allnotes")) {
				throw sqe;
			}
			try { Thread.sleep(666); } catch(Exception e) { }
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
		return this;
	}
	
	/**
	 * Closes the helper and with it db. dbHelper is null until open has run, so close must follow
	 * open.
	 */
	public void close() {
		dbHelper.close();
	}
	
	private DatabaseHelper dbHelper;
	
	/**
	 * One note in memory. It is filled from a table row, from the defaults of the short
	 * constructors, or from ReadFromX text. createBotherMeNote and updateBotherMeNote write its
	 * fields back column by column.
	 */
	public static class BotherMeNoteInfo
	{
		private long id;

		// both elements are written as one
		private int sheetType;
		/**
		 * Only the low 9 bits (0 to 511) go into the color column, with sheetType above them. For
		 * example, sheetType 3 and hue 200 give 3*512+200 = 1736, and the full constructor splits
		 * 1736 back into 1736>>9 = 3 and 1736&0x1ff = 200.
		 */
		private int hueValue;
		
		/**
		 * Bit set read by the has and is methods: 1 drawing, 2 photo, 4 audio, 8 video, 0x10
		 * scaled photo, 0x80 event, 0x2000 attachment, with higher bits for transfer, cloud share,
		 * offer, order, payment and own-password encryption.
		 */
		public int type;

		private String text;
		
		private boolean hasSolidColor;
		private int targetSaturation;
		private int paintColor;
		
		private int fontType;
		private int fontSize;
		private int fontAlign;
		
		private long creationTime;
		private long expirationTime;
		private long autoDeleteTime;
		private long receiveTime;
		private long sentTime;
		
		private int alarmType;
		private long alarmTime;		// Alarm notification time 
		private String alarmSound;
		private long alarmEventId;
		private int snoozeInterval;
		public String localPath;
		public String imgId;
		private int bugMeMode;
		
		private String msgFrom;
		private String msgTo;
		private String msgGroup;
		private String msgSenderJid;
		private String msgSenderName;
		
		private String fontPath;
		
		private String ident;	// md5 identifier of the note
		
		private int sendState;
		private int photoCenterX;
		private int photoCenterY;
		private float photoScale;
		private int photoAngle;
		private boolean selfieCheck;
		
		private float rating;
		
		/**
		 * Leaves id at 0, ident null and every other field at its Java default until set, e.g. by
		 * ReadFromX.
		 */
		public BotherMeNoteInfo() { }

		/**
		 * Takes hue in the packed form stored in the color column and splits it into sheetType and
		 * hueValue; all other arguments are stored as given.
		 */
		@SuppressLint("NewApi")
		public BotherMeNoteInfo(long _id, int _type, String _text, int _hue, boolean _hasSolidColor, int _targetSaturation, int _paintColor, int _fontType, int _fontSize, int _fontAlign, String _fontPath,
			long _creationTime, long _expirationTime, long _autoDeleteTime, long _receiveTime, long _sentTime, int _alarmType, long _alarmTime, String _alarmSound, long _alarmEventId, int _snoozeInterval, int _bugMeMode,
			String _msgFrom, String _msgTo, String _msgGroup, String _msgSenderJid, String _msgSenderName,
			int _sendState, String _ident, int _photoCenterX, int _photoCenterY, float _photoScale, int _photoAngle, boolean _selfieCheck, float _rating
		, String _localPath, String _imgId
		)
		{
			id = _id;
			type = _type;
			text = _text;
			sheetType = _hue >> 9;
			hueValue = _hue & 0x1ff;			
			hasSolidColor = _hasSolidColor;
			targetSaturation = _targetSaturation;
			paintColor = _paintColor;
			fontType = _fontType;
			fontSize = _fontSize;
			fontAlign = _fontAlign;
			creationTime = _creationTime;
			expirationTime = _expirationTime;
			autoDeleteTime = _autoDeleteTime;
			receiveTime = _receiveTime;
			sentTime = _sentTime;
			alarmType = _alarmType;
			alarmTime = _alarmTime;
			alarmSound = _alarmSound;
			alarmEventId = _alarmEventId;
			snoozeInterval = _snoozeInterval;
			bugMeMode = _bugMeMode;
			msgFrom = _msgFrom;
			msgTo = _msgTo;
			msgGroup = _msgGroup;
			msgSenderJid = _msgSenderJid;
			msgSenderName = _msgSenderName;
			fontPath = _fontPath;
			sendState = _sendState;
			// A null ident is replaced by the md5 of the number from XMPPPhonenumber, the current
			// time and a random number below 100000. Rows with a NULL ident therefore get a
			// different ident each time they are loaded.
			if(_ident==null) {
				// default value ident
				TelephonyManager tMgr = (TelephonyManager)App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			     final Random rand = new Random();
			     String ownDevice = XMPPPhonenumber.ReadPhonenumber()+System.currentTimeMillis()+rand.nextInt(100000);
			     ident = (FileTransferActivity.md5(ownDevice.getBytes()));
			} else {
				ident = _ident;
			}
			photoCenterX = _photoCenterX;
			photoCenterY = _photoCenterY;
			photoScale = _photoScale;
			photoAngle = _photoAngle;
			selfieCheck = _selfieCheck;
			rating = _rating;
			localPath = _localPath;
			imgId = _imgId;
		}
		
		/**
		 * Starts a new note with default styling and the given ident, then takes the font from the
		 * defaultFontType and defaultFontPath preferences. Without a stored font type, sheets
		 * other than 0 get font type 1. The packed hue has zero low bits, so hueValue starts at 0.
		 */
		public BotherMeNoteInfo(int _type, long _creationTime, long _expirationTime, int _sheetType, String _ident)
		{
			this(0l/*id*/, _type, null /*text*/, _sheetType <<9 /*hue*/, false /*hasSolidColor*/, 130/*targetSaturation*/, Color.BLACK /*paintColor*/,
			0 /*fontType*/, 30 /*fontSize*/, 1 /*fontAlign*/, null /*fontPath*/,
			_creationTime, _expirationTime, 0l /*autoDeleteTime*/, 0l /*receiveTime*/, 0l /*sentTime*/, 0 /*alarmType*/, 0l /*alarmTime*/, null/*alarmSound*/, 0l/*alarmEventId*/, 0 /*snoozeInterval*/, 0 /*bugMeMode*/,
			null /*msgFrom*/, null /*msgTo*/, null /*msgGroup*/, null, null, 0 /*sendState*/, _ident, 0, 0, 1, 0, false, -1 /*rating*/, null /*localPath*/, null /*imgId*/);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
			int ft = prefs.getInt("defaultFontType", _sheetType > 0 ? 1 : 0);
			String fp = prefs.getString("defaultFontPath", null);
			fontType = ft;
			fontPath = fp;
		}		
		
		/**
		 * Same as the constructor above but with a null ident, so a fresh ident is generated.
		 */
		public BotherMeNoteInfo(int _type, long _creationTime, long _expirationTime, int _sheetType)
		{
			this(0l/*id*/, _type, null /*text*/, _sheetType <<9 /*hue*/, false /*hasSolidColor*/, 130/*targetSaturation*/, Color.BLACK /*paintColor*/,
			0 /*fontType*/, 30 /*fontSize*/, 1 /*fontAlign*/, null /*fontPath*/,
			_creationTime, _expirationTime, 0l /*autoDeleteTime*/, 0l /*receiveTime*/, 0l /*sentTime*/, 0 /*alarmType*/, 0l /*alarmTime*/, null/*alarmSound*/, 0l/*alarmEventId*/, 0 /*snoozeInterval*/, 0 /*bugMeMode*/,
			null /*msgFrom*/, null /*msgTo*/, null /*msgGroup*/, null, null, 0 /*sendState*/, null, 0, 0, 1, 0, false, -1 /*rating*/, null, null);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
			int ft = prefs.getInt("defaultFontType", _sheetType > 0 ? 1 : 0);
			String fp = prefs.getString("defaultFontPath", null);
			fontType = ft;
			fontPath = fp;
		}		

		/**
		 * Keys, numbers and URL-encoded strings are all ASCII, so the default charset used here
		 * and by new String in ReadFromBuffer does not change the content.
		 */
		public final byte [] WriteToBuffer()
		{
			return WriteToX().getBytes();
		}
		
		public void ReadFromBuffer(byte [] bb)
		{
			ReadFromX(new String(bb));
		}
		
		/**
		 * Emits one key=value line per field, skipping any field equal to the default that
		 * ReadFromX falls back to, so a round trip restores it. solidColor, targetSaturation,
		 * creationTime and expirationTime are always written. id, receiveTime, alarmSound,
		 * alarmEventId, fontPath, localPath and imgId are not part of the text. Line order follows
		 * HashMap iteration and is not fixed.
		 */
		public final String WriteToX() {
			ValueMap values = new ValueMap();
			if(type!=0) {
				values.addInt("type", type);
			}
			if(sheetType!=0) {
				values.addInt("sheetType", sheetType);
			}
			if(hueValue!=0) {
				values.addInt("hueValue", hueValue);
			}
			values.addInt("solidColor", hasSolidColor?1:0);
			values.addInt("targetSaturation", targetSaturation);
			if(paintColor!=Color.BLACK) {
				values.addInt("paintColor", paintColor);
			}
			if(fontType!=0) {
				values.addInt("fontType", fontType);
			}
			if(fontSize!=30) {
				values.addInt("fontSize", fontSize);
			}
			if(fontAlign!=1) {
				values.addInt("fontAlign", fontAlign);
			}
			
			values.addLong("creationTime", creationTime);
			values.addLong("expirationTime", expirationTime);
			
			if(autoDeleteTime!=0) {
				values.addLong("autoDeleteTime", autoDeleteTime);
			}
			if(sentTime!=0) {
				values.addLong("sentTime", sentTime);
			}
			
			if(alarmType!=0) {
				values.addInt("alarmType", alarmType);
			}
			if(alarmTime!=0) {
				values.addLong("alarmTime", alarmTime);
			}
			if(snoozeInterval!=0) {
				values.addInt("snoozeInterval", snoozeInterval);
			}
			
			if(bugMeMode!=0) {
				values.addInt("bugMeMode", bugMeMode);
			}
			
			if(sendState!=0) {
				values.addInt("sendState", sendState);
			}
			
			// URL encoding keeps '=' and line breaks out of values, so they cannot split the
			// key=value lines. A literal '+' is already %2B, so the replace only turns encoded
			// spaces into %20, which URLDecoder turns back into spaces. Empty strings are left out
			// and come back as null.
			if(text!=null && text.length()>0) {
				try {
					values.addString("text", URLEncoder.encode(text, "UTF-8").replace("+", "%20"));
				} catch(UnsupportedEncodingException uee) { }
			}
			
			if(msgFrom!=null && msgFrom.length()>0) {
				try {
					values.addString("msgFrom", URLEncoder.encode(msgFrom, "UTF-8").replace("+", "%20"));
				} catch(UnsupportedEncodingException uee) { }
			}
			
			if(msgTo!=null && msgTo.length()>0) {
				try {
					values.addString("msgTo", URLEncoder.encode(msgTo, "UTF-8").replace("+", "%20"));
				} catch(UnsupportedEncodingException uee) { }
			}
			
			if(msgGroup!=null && msgGroup.length()>0) {
				try {
					values.addString("msgGroup", URLEncoder.encode(msgGroup, "UTF-8").replace("+", "%20"));
				} catch(UnsupportedEncodingException uee) { }
			}
			
			if(msgSenderJid!=null && msgSenderJid.length()>0) {
				try {
					values.addString("msgSenderJid", URLEncoder.encode(msgSenderJid, "UTF-8").replace("+", "%20"));
				} catch(UnsupportedEncodingException uee) { }
			}
			
			if(msgSenderName!=null && msgSenderName.length()>0) {
				try {
					values.addString("msgSenderName", URLEncoder.encode(msgSenderName, "UTF-8").replace("+", "%20"));
				} catch(UnsupportedEncodingException uee) { }
			}
			
			if(ident!=null && ident.length()>0) {
				try {
					values.addString("ident", URLEncoder.encode(ident, "UTF-8").replace("+", "%20"));
				} catch(UnsupportedEncodingException uee) { }
			}
			
			if(photoCenterX!=0) {
				values.addInt("photoCenterX", photoCenterX);
			}
			if(photoCenterY!=0) {
				values.addInt("photoCenterY", photoCenterY);
			}
			if(photoScale!=1) {
				values.addFloat("photoScale", photoScale);
			}
			if(photoAngle!=0) {
				values.addInt("photoAngle", photoAngle);
			}
			int sc = selfieCheck?1:0;
			if(sc!=0) {
				values.addInt("selfieCheck", sc);
			}
			if(rating!=-1) {
				values.addFloat("rating", rating);
			}
			
			try {
				// Carries the installed versionCode; ReadFromX does not read it back.
				values.addInt("appVersion", App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0).versionCode);
			} catch(PackageManager.NameNotFoundException nnfe) { }
			
			return values.writeString();
		}
		
		/**
		 * Sets every field carried by the text to its value or to the default. id becomes -1 and
		 * alarmEventId 0, while receiveTime, alarmSound, fontPath, localPath and imgId keep what
		 * they held before. A malformed number throws NumberFormatException from ValueMap.
		 */
		public void ReadFromX(String x)
		{			
			ValueMap values = new ValueMap(x);
			id = -1;

			type = values.getInt("type", 0);
			
			sheetType = values.getInt("sheetType", 0);
			hueValue = values.getInt("hueValue", 0);
			
			hasSolidColor = values.getInt("solidColor", 0)==1;
			// Text may carry the key saturation instead of targetSaturation. With neither key, the
			// default is 224 when the solid color flag is set and 130 otherwise.
			targetSaturation = values.getInt("targetSaturation", values.getInt("saturation", hasSolidColor ? 224 : 130));
			
			paintColor = values.getInt("paintColor", Color.BLACK);

			fontType = values.getInt("fontType", 0);
			fontSize = values.getInt("fontSize", 30);
			fontAlign = values.getInt("fontAlign", 1);
			
			creationTime = values.getLong("creationTime", 0l);
			expirationTime = values.getLong("expirationTime", 0l);
			
			autoDeleteTime = values.getLong("autoDeleteTime", 0l);	
			sentTime = values.getLong("sentTime", 0l);
			
			alarmType = values.getInt("alarmType", 0);
			alarmTime = values.getLong("alarmTime", 0l);
			alarmEventId = 0;
			snoozeInterval = values.getInt("snoozeInterval", 0);
			
			bugMeMode = values.getInt("bugMeMode", 0);
			sendState = values.getInt("sendState", 0);
			
			text = values.getString("text", null);
			if(text!=null) {
				try{ text = URLDecoder.decode(text, "UTF-8"); } catch(UnsupportedEncodingException uee) { }
			}
			
			msgFrom = values.getString("msgFrom", null);
			if(msgFrom!=null) {
				try{ msgFrom = URLDecoder.decode(msgFrom, "UTF-8"); } catch(UnsupportedEncodingException uee) { }
			}
			
			msgTo = values.getString("msgTo", null);
			if(msgTo!=null) {
				try{ msgTo = URLDecoder.decode(msgTo, "UTF-8"); } catch(UnsupportedEncodingException uee) { }
			}
			
			msgGroup = values.getString("msgGroup", null);
			if(msgGroup!=null) {
				try{ msgGroup = URLDecoder.decode(msgGroup, "UTF-8"); } catch(UnsupportedEncodingException uee) { }
			}
			
			msgSenderJid = values.getString("msgSenderJid", null);
			if(msgSenderJid!=null) {
				try{ msgSenderJid = URLDecoder.decode(msgSenderJid, "UTF-8"); } catch(UnsupportedEncodingException uee) { }
			}
			
			msgSenderName = values.getString("msgSenderName", null);
			if(msgSenderName!=null) {
				try{ msgSenderName = URLDecoder.decode(msgSenderName, "UTF-8"); } catch(UnsupportedEncodingException uee) { }
			}
			ident = values.getString("ident", null);
			if(ident!=null) {
				try{ ident = URLDecoder.decode(ident, "UTF-8"); } catch(UnsupportedEncodingException uee) { }
			}

			photoCenterX = values.getInt("photoCenterX", 0);
			photoCenterY = values.getInt("photoCenterY", 0);
			photoScale = values.getFloat("photoScale", 1);
			photoAngle = values.getInt("photoAngle", 0);
			selfieCheck = values.getInt("selfieCheck", 0)==1;
			rating = values.getFloat("rating", -1);
		}

		@SuppressWarnings("serial")
		public class ValueMap extends HashMap<String, String> {
			public ValueMap() { }
			/**
			 * Each line needs an '=' followed by a value, or kv[1] throws. An empty input gives
			 * one empty line and so throws too. The trailing newline from writeString does no
			 * harm, because split drops trailing empty pieces. A line with a second '=' keeps only
			 * the text between the two.
			 */
			public ValueMap(String x) {
				String[] keyvalues = x.split("\n");
				for(String keyvalue : keyvalues) {
					String[] kv = keyvalue.split("=");
					super.put(kv[0], kv[1]);
				}
			}
			
			final String writeString() {
				StringBuilder sb = new StringBuilder();
				for(Map.Entry<String, String> entry : super.entrySet()) {
					sb.append(entry.getKey()); sb.append("="); sb.append(entry.getValue()); sb.append("\n");
				}
				return sb.toString();
			}
			
			/**
			 * A missing key gives the default; a present value is parsed and throws
			 * NumberFormatException when malformed.
			 */
			public long getLong(String key, long def) {
				String value = super.get(key);
				return value!=null ? Long.parseLong(value) : def;
			}
			public int getInt(String key, int def) {
				String value = super.get(key);
				return value!=null ? Integer.parseInt(value) : def;
			}
			public String getString(String key, String def) {
				String value = super.get(key);
				return value!=null ? value : def;
			}
			/**
			 * The default is an int widened to float, which is how callers pass 1 and -1.
			 */
			public float getFloat(String key, int def) {
				String value = super.get(key);
				return value!=null ? Float.parseFloat(value) : def;
			}
			public void addLong(String key, long value) {
				super.put(key, value+"");
			}
			public void addInt(String key, int value) {
				super.put(key, value+"");
			}
			public void addString(String key, String value) {
				super.put(key, value);
			}
			public void addFloat(String key, float value) {
				super.put(key, value+"");
			}
		}

		
		public long getId() { return id; }
		public void setId(long _id) { id = _id; }
		
		/**
		 * Each test reads one bit of type. For example, type 0x13 has a drawing, a photo and a
		 * scaled photo but no audio.
		 */
		public boolean hasDrawing() { return (type&1)>0; }
		public boolean hasPhoto() { return (type&2)>0; }
		public boolean hasAudio() { return (type&4)>0; }
		public boolean hasVideo() { return (type&8)>0; }
		public boolean hasEvent() { return (type&0x80)>0; }
		public boolean isVideoChat() { return (type&0x100)>0; }
		public boolean isFileTransfer() { return (type&0x200)>0; }
		public boolean isShareCloud() { return (type&0x400)>0; }
		public boolean isFileOffer() { return (type&0x4000)>0; }
		public boolean isFileOrder() { return (type&0x8000)>0; }
		public boolean isPayment() { return (type&0x10000)>0; }
		public boolean isEncryptedWithOwnPW() {return (type&0x20000)>0;}
		/**
		 * Clears bit 1 and sets it again only when x is true; other bits stay.
		 */
		public void setHasDrawing(boolean x) { type &= ~1; if(x) type|=1; }

		/**
		 * Clears the photo bit 0x2, the scaling bit 0x10 and the bits 0x60. When x is true it then
		 * sets 0x2, 0x10 and the caller's photoTypeArg, so turning a photo on also marks it as
		 * scaled. For example, type 0x1 with photoTypeArg 0x20 becomes 0x1|0x12|0x20 = 0x33.
		 */
		public void setHasPhoto(boolean x, int photoTypeArg) { type &= ~(0x12|0x60|0x10);
		if(x) type|=(0x12|photoTypeArg); }
		
		public void setHasVideo(boolean x) { type &= ~8; if(x) type|=8; }

		/**
		 * Sets the scaled-photo bit and stores the crop values that the photo getters return.
		 */
		public void setPhotoScaling(int centerX, int centerY, float scale, int angle) { type |= 0x10; 
			photoCenterX = centerX;
			photoCenterY = centerY;
			photoScale = scale;
			photoAngle = angle;
		}
		/**
		 * Only clears the bit; the stored center, scale and angle stay.
		 */
		public void setPhotoNoScaling() { type &= ~0x10; }
		public boolean hasScaledPhoto() { return (type & 0x10) != 0; }

		public boolean hasAttachment() { return (type&0x2000)!=0; }

		public int getPhotoCenterX() { return photoCenterX; }
		public int getPhotoCenterY() { return photoCenterY; }
		public float getPhotoScale() { return photoScale; }
		public int getPhotoAngle() { return photoAngle; }
		
		/**
		 * Never returns null: a null text reads as the empty string.
		 */
		public String getText() { return text==null ? "" : text; }
		public void setText(String text) {this.text=text; }
		
		public int getHueValue() { return hueValue; }
		public void setHueValue(int ubHue) { this.hueValue = ubHue; }
		
		public int getSheetType() { return sheetType; }
		/**
		 * Also replaces the hue with the template value for the sheet, so call setHueValue
		 * afterwards to keep a custom hue.
		 */
		public void setSheetType(int x)
		{
			sheetType = x;
			hueValue = TemplateManager.getHueValue(x);
		}
		
		public int getPaintColor() { return paintColor; }
		public void setPaintColor(int texColor) { this.paintColor = texColor; }
		
		public int getFontType() { return fontType; }
		public void setFontType(int fontType) { this.fontType = fontType; }
		
		public int getFontSize() { return fontSize; }
		public void setFontSize(int fontSize) { this.fontSize = fontSize; }
		
		public int getFontAlign() { return fontAlign; }
		public void setFontAlign(int fontAlign) {this.fontAlign = fontAlign; }
		
		public long getCreationTime() { return creationTime; }
		public void setCreationTime(long creationTime) { this.creationTime = creationTime; }
		
		public long getExpirationTime() { return expirationTime; }
		public void setExpirationTime(long expirationTime) { this.expirationTime = expirationTime; }
		
		/**
		 * Measures now, on the server clock (local time plus mDiffNosServerTimeVsLocalTime
		 * seconds), against expirationTime and adds 7 days, clamped to 0..7. For example, 2 days
		 * before expiry gives -2+7 = 5, and any time past expiry gives 7. A zero expirationTime
		 * gives 0.
		 */
		public float getAgeInDays() { float age = 0f;
			if(expirationTime!=0l) {
				age = (float)(System.currentTimeMillis()+App.mDiffNosServerTimeVsLocalTime*1000l-expirationTime)/(float)(24*3600*1000)+7f;
				if(age>7f) age=7f;
				if(age<0) age = 0f;
			}
			return age;
		}
		
		public int getAlarmType() { return alarmType; }
		public long getAlarmTime() { return alarmTime; }
		public String getAlarmSound() { return alarmSound; }
		
		public boolean hasSolidColor() { return hasSolidColor; }
		public void setSolidColor(boolean hasSolidColor) { this.hasSolidColor = hasSolidColor; }
		
		public int getTargetSaturation() { return targetSaturation; }
		public void setTargetSaturation(int targetSaturation) { this.targetSaturation = targetSaturation; }
		
		public int getBugMeMode() { return bugMeMode; }
		public void setBugMeMode(int x) { bugMeMode = x; }
		
		public String getMsgFrom() { return msgFrom; }
		public void setMsgFrom(String msgFrom) { this.msgFrom = msgFrom; }
		
		public String getMsgTo() { return msgTo; }
		public void setMsgTo(String msgTo) { this.msgTo = msgTo; }
		
		public String getMsgGroup() { return msgGroup; }
		public void setMsgGroup(String msgGroup) { this.msgGroup = msgGroup; }
		
		/**
		 * Returns the part before the first '#', e.g. "a@b#x" gives "a@b". When that part is
		 * empty, as in "#x", or the value is null or empty, the stored value is returned
		 * unchanged.
		 */
		public String getMsgSenderJid() {
			if(msgSenderJid!=null && !msgSenderJid.isEmpty()) {
				String tmp[] = msgSenderJid.split("#");
				if(tmp.length>0 && tmp[0]!=null && !tmp[0].isEmpty()) {
					return tmp[0];
				}
			}
			return msgSenderJid;
		}
		public void setMsgSenderJid(String msgSenderJid) { this.msgSenderJid = msgSenderJid; }
		
		public String getMsgSenderName() { return msgSenderName; }
		public void setMsgSenderName(String msgSenderName) { this.msgSenderName = msgSenderName; }
		
		public String getFontPath() { return fontPath; }
		public void setFontPath(String fontPath) { this.fontPath = fontPath; }
		
		public void setAutoDeleteTime(long x) { autoDeleteTime = x; }
		public long getAutoDeleteTime() { return autoDeleteTime; }
		
		public void setReceiveTime(long x) { receiveTime = x; }
		public long getReceiveTime() { return receiveTime; }
		
		public void setSentTime(long x) { sentTime = x; }
		public long getSentTime() { return sentTime; }
		
		public void setSendState(int x) { sendState = x;
			// state 4 restarts creation, expiration (one week) and sent time
			if(x==4) {
				// Times use the server clock. n keeps the same instant for sentTime, and expiry
				// falls 7*24*3600*1000 = 604800000 ms later.
				long n = creationTime = System.currentTimeMillis()+App.mDiffNosServerTimeVsLocalTime*1000l;
				expirationTime = creationTime+7*3600*24*1000l;
				sentTime = n;
			}
		}
		public int getSendState() { return sendState; }
		public String getIdent() { return ident; }
		
		public void setSelfieCheck(boolean x) { selfieCheck = x; }
		public boolean hasSelfieCheckSet() { return selfieCheck; }
		
		public void setRating(float x) { rating = x; }
	}
	
	
	/**
	 * Inserts cp as a new row and needs a database opened by open. Empty strings are stored as
	 * NULL and read back as null, and the hue is packed again as sheetType<<9|hueValue. On success
	 * the new row id is also stored in cp; a failed insert returns -1 and leaves cp's id alone.
	 */
	public long createBotherMeNote(BotherMeNoteInfo cp)
	{
		ContentValues values = new ContentValues();
		values.put("type", cp.type);
		
		if(cp.text!=null && cp.text.length()!=0) values.put("text", cp.text); else values.putNull("text");
		
		int hue = (cp.sheetType<<9)|cp.hueValue;
		values.put("color", hue);
		values.put("hasSolidColor", cp.hasSolidColor?1:0);
		values.put("targetSaturation", cp.targetSaturation);
		values.put("paintColor", cp.paintColor);
		values.put("fontType", cp.fontType);
		values.put("fontSize", cp.fontSize);
		values.put("fontAlign", cp.fontAlign);
		
		values.put("creationTime", cp.creationTime);
		values.put("expirationTime", cp.expirationTime);
		values.put("autoDeleteTime", cp.autoDeleteTime);
		values.put("receiveTime", cp.receiveTime);
		values.put("sentTime", cp.sentTime);
		
		values.put("alarmType", cp.alarmType);
		values.put("alarmTime", cp.alarmTime);
		values.put("alarmSound", cp.alarmSound);
		values.put("alarmEventId", cp.alarmEventId);
		values.put("snoozeInterval", cp.snoozeInterval);
		
		values.put("bugMeMode", cp.bugMeMode);
		values.put("sendState", cp.sendState);
		
		if(cp.msgFrom!=null && cp.msgFrom.length()!=0) values.put("msgFrom", cp.msgFrom); else values.putNull("msgFrom");
		if(cp.msgTo!=null && cp.msgTo.length()!=0) values.put("msgTo", cp.msgTo); else values.putNull("msgTo");
		if(cp.msgGroup!=null && cp.msgGroup.length()!=0) values.put("msgGroup", cp.msgGroup); else values.putNull("msgGroup");
		if(cp.msgSenderJid!=null && cp.msgSenderJid.length()!=0) values.put("msgSenderJid", cp.msgSenderJid); else values.putNull("msgSenderJid");
		if(cp.msgSenderName!=null && cp.msgSenderName.length()!=0) values.put("msgSenderName", cp.msgSenderName); else values.putNull("msgSenderName");
		
		if(cp.fontPath!=null && cp.fontPath.length()!=0) values.put("fontPath", cp.fontPath); else values.putNull("fontPath");
		if(cp.ident!=null && cp.ident.length()!=0) values.put("ident", cp.ident); else values.putNull("ident");
		values.put("photoCenterX", cp.photoCenterX);
		values.put("photoCenterY", cp.photoCenterY);
		values.put("photoScale", cp.photoScale);
		values.put("photoAngle", cp.photoAngle);
		// ContentValues keeps a Boolean, which SQLite stores as 1 or 0;
		// createBotherMeNoteInfoFromCursor compares it with 1.
		values.put("selfieCheck", cp.selfieCheck);
		values.put("rating", cp.rating);
		if(cp.localPath!=null && cp.localPath.length()!=0) values.put("localPath", cp.localPath); else values.putNull("localPath");
		if(cp.imgId!=null && cp.imgId.length()!=0) values.put("imgId", cp.imgId); else values.putNull("imgId");
		
		long res = db.insert(DB_TABLE, null, values);
		
		if(res!=-1) cp.setId(res);
		
		return res;
	}

	
	/**
	 * Writes every column of cp to the row whose _id equals cp.getId(). Returns true only when a
	 * row changed; any exception is swallowed and reported as false. An id of -1, as left by
	 * ReadFromX, matches no row.
	 */
	public final boolean updateBotherMeNote(BotherMeNoteInfo cp)
	{
		ContentValues values = new ContentValues();

		values.put("type", cp.type);
		
		if(cp.text!=null && cp.text.length()!=0) values.put("text", cp.text); else values.putNull("text");
		
		int hue = (cp.sheetType<<9)|cp.hueValue;
		values.put("color", hue);
		values.put("hasSolidColor", cp.hasSolidColor?1:0);
		values.put("targetSaturation", cp.targetSaturation);
		values.put("paintColor", cp.paintColor);
		values.put("fontType", cp.fontType);
		values.put("fontSize", cp.fontSize);
		values.put("fontAlign", cp.fontAlign);

		values.put("creationTime", cp.creationTime);
		values.put("expirationTime", cp.expirationTime);
		values.put("autoDeleteTime", cp.autoDeleteTime);
		values.put("receiveTime", cp.receiveTime);
		values.put("sentTime", cp.sentTime);
		
		values.put("alarmType", cp.alarmType);
		values.put("alarmTime", cp.alarmTime);
		values.put("alarmSound", cp.alarmSound);
		values.put("alarmEventId", cp.alarmEventId);
		values.put("snoozeInterval", cp.snoozeInterval);

		values.put("bugMeMode", cp.bugMeMode);
		values.put("sendState", cp.sendState);
		
		if(cp.msgFrom!=null && cp.msgFrom.length()!=0) values.put("msgFrom", cp.msgFrom); else values.putNull("msgFrom");
		if(cp.msgTo!=null && cp.msgTo.length()!=0) values.put("msgTo", cp.msgTo); else values.putNull("msgTo");
		if(cp.msgGroup!=null && cp.msgGroup.length()!=0) values.put("msgGroup", cp.msgGroup); else values.putNull("msgGroup");
		if(cp.msgSenderJid!=null && cp.msgSenderJid.length()!=0) values.put("msgSenderJid", cp.msgSenderJid); else values.putNull("msgSenderJid");
		if(cp.msgSenderName!=null && cp.msgSenderName.length()!=0) values.put("msgSenderName", cp.msgSenderName); else values.putNull("msgSenderName");
		
		if(cp.fontPath!=null && cp.fontPath.length()!=0) values.put("fontPath", cp.fontPath); else values.putNull("fontPath");
		if(cp.ident!=null && cp.ident.length()!=0) values.put("ident", cp.ident); else values.putNull("ident");
		values.put("photoCenterX", cp.photoCenterX);
		values.put("photoCenterY", cp.photoCenterY);
		values.put("photoScale", cp.photoScale);
		values.put("photoAngle", cp.photoAngle);
		values.put("selfieCheck", cp.selfieCheck);
		values.put("rating", cp.rating);
		if(cp.localPath!=null && cp.localPath.length()!=0) values.put("localPath", cp.localPath); else values.putNull("localPath");
		if(cp.imgId!=null && cp.imgId.length()!=0) values.put("imgId", cp.imgId); else values.putNull("imgId");
		
		boolean res = false;
		try {
			res = db.update(DB_TABLE, values, "_id="+cp.getId(), null)!=0;
		} catch(Exception e) { }
		return res;
		}
	
	public boolean deleteBotherMeNote(long rowId)
	{
		return deleteBotherMeNote(rowId, true);
	}
	
	/**
	 * Deletes the row and, only when a row was removed and bDeletePhotoAlso is set, every media
	 * file named after the id under getDataPath. Memoji files are removed from index 1 upward, and
	 * the loop stops at the first missing index or after 999.
	 */
	public boolean deleteBotherMeNote(long rowId, boolean bDeletePhotoAlso)
	{
		boolean res = false;
		try {
			res = db.delete(DB_TABLE, "_id=" + rowId, null) != 0;
		} catch(Exception e) {
			Log.d("DataAdapter", "deleteBotherMeNote(): "+e);
		}
		if(res && bDeletePhotoAlso)
		{
			DataAdapter da = this;
			// These paths come from getDataPath, the same folder openFileOutput writes to in
			// either storage mode.
			da.getFileStreamPath(getPreviewFileName(rowId)).delete();
			da.getFileStreamPath(getDrawingFileName(rowId)).delete();
			da.getFileStreamPath(getPhotoFileName(rowId)).delete();
			da.getFileStreamPath(getAudioFileName(rowId)).delete();
			da.getFileStreamPath(getSheetFileName(rowId)).delete();
			da.getFileStreamPath(getResultFileName(rowId)).delete();
			for(long memojiIndex=1; memojiIndex<1000; memojiIndex++)
			{
				File memojiFile = da.getFileStreamPath(getMemojiFileName(rowId, memojiIndex));
				if(!memojiFile.exists()) break;
				memojiFile.delete();
			}
		}
		return res;
	}
	
	/**
	 * Removes all rows whose ident equals the argument, passed as a bound parameter. Returns true
	 * if any row was removed; errors are logged and give false.
	 */
	public boolean deleteBotherMeNotesWithThisIdent(String ident)
	{
		boolean res = false;
		try{
			res = db.delete(DB_TABLE, "ident=?", new String[] { ident }) != 0;
		} catch(Exception e) {
			Log.d("DataAdapter", "deleteBotherMeNotesWithThisIdent(): "+e);
		}
		return res;
	}
	
	/**
	 * Returns the row with this _id, or null when there is none: a missing row gives an empty
	 * cursor, for which createBotherMeNoteInfoFromCursor returns null.
	 */
	public BotherMeNoteInfo fetchBotherMeNote(long rowId)
	{
		Cursor mCursor = db.query(DB_TABLE, new String[] { "_id", "type", "text", "color", "hasSolidColor", "targetSaturation", "paintColor", "fontType", "fontSize", "fontAlign", "fontPath", "creationTime", "expirationTime", "autoDeleteTime", "receiveTime", "sentTime", "alarmType", "alarmTime", "alarmSound", "alarmEventId", "snoozeInterval", "bugMeMode", "msgFrom", "msgTo", "msgGroup", "msgSenderJid", "msgSenderName", "sendState", "ident", "photoCenterX", "photoCenterY", "photoScale", "photoAngle", "selfieCheck", "rating", "localPath", "imgId" }
			, "_id=" + rowId, null, null, null, null);
			
		BotherMeNoteInfo nip = null;
		if(mCursor!=null) {
			mCursor.moveToFirst();
			nip = createBotherMeNoteInfoFromCursor(mCursor);
			mCursor.close();
		}
		
		return nip;
	}
	
	/**
	 * Takes a raw SQL where-clause and returns the first row the query yields, or null for a null
	 * selection or no match. Without an orderBy, SQLite decides which row comes first.
	 */
	public BotherMeNoteInfo fetchBotherMeNote(String selection)
	{
		BotherMeNoteInfo nip = null;
		if(selection==null) { return null; }
		Cursor mCursor = db.query(DB_TABLE, new String[] { "_id", "type", "text", "color", "hasSolidColor", "targetSaturation", "paintColor", "fontType", "fontSize", "fontAlign", "fontPath", "creationTime", "expirationTime", "autoDeleteTime", "receiveTime", "sentTime", "alarmType", "alarmTime", "alarmSound", "alarmEventId", "snoozeInterval", "bugMeMode", "msgFrom", "msgTo", "msgGroup", "msgSenderJid", "msgSenderName", "sendState", "ident", "photoCenterX", "photoCenterY", "photoScale", "photoAngle", "selfieCheck", "rating", "localPath", "imgId" }
			, selection, null, null, null, null);

		if(mCursor!=null) {
			mCursor.moveToFirst();
			nip = createBotherMeNoteInfoFromCursor(mCursor);
			mCursor.close();
		}

		return nip;
	}
	
	/**
	 * Base folder for all media files. In private mode it is getFilesDir, the folder
	 * Context.openFileOutput writes to, so readers and getFileStreamPath find what openFileOutput
	 * wrote.
	 */
	public String getDataPath(){ return storeOnSD ? sdPath : App.getContext().getFilesDir().getPath(); }
	
	/**
	 * Media names use the id in hex, e.g. id 255 gives photo_ff.dat and audio_ff.3gp, while memoji
	 * names use decimal, e.g. memoji_255_1.png.
	 */
	public static String getDrawingFileName(long id){return getDataFileName(id, "drawing_");}
	public static String getPhotoFileName(long id){return getDataFileName(id, "photo_");}
	public static String getAudioFileName(long id){return getDataFileName(id, "audio_");}
	public static String getSheetFileName(long id){return getDataFileName(id, "sheet_");}
	public static String getResultFileName(long id){return getDataFileName(id, "result_");}
	public static String getPreviewFileName(long id){return getDataFileName(id, "preview_");}
	public static String getMemojiFileName(long id,long index){return String.format("%s%d_%d.png", "memoji_", id, index);}
	public String getMemojiFullFileName(long id,long index){return getDataPath()+File.separator+getMemojiFileName(id, index);}
	
	/**
	 * A null prefix gives the bare hex name, e.g. ff.dat.
	 */
	private static String getDataFileName(long id, String extraPrefix) {
		if(extraPrefix!=null) return extraPrefix.equals("audio_") ? String.format("%s%x.3gp", extraPrefix, id) : String.format("%s%x.dat", extraPrefix, id);
		else return String.format("%x.dat", id);
	}
	
	public FileInputStream openPreviewFileInput(long id) throws FileNotFoundException
	{ return openFileInput(getPreviewFileName(id)); }
	public FileInputStream openDrawingFileInput(long id) throws FileNotFoundException
	{ return openFileInput(getDrawingFileName(id)); }
	public FileInputStream openPhotoFileInput(long id) throws FileNotFoundException
	{ return openFileInput(getPhotoFileName(id)); }
	public FileInputStream openAudioFileInput(long id) throws FileNotFoundException
	{ return openFileInput(getAudioFileName(id)); }
	
	public FileInputStream openSheetFileInput(long id) throws FileNotFoundException
	{ return openFileInput(getSheetFileName(id)); }
	public FileInputStream openResultFileInput(long id) throws FileNotFoundException
	{ return openFileInput(getResultFileName(id)); }
	
	/**
	 * Opens by full path under getDataPath and throws FileNotFoundException when the file is
	 * missing.
	 */
	public FileInputStream openFileInput(String name) throws FileNotFoundException
	{
		return new FileInputStream(getDataPath()+File.separator+name);
	}
	/**
	 * These only build File objects; nothing is opened or checked here.
	 */
	public File getDrawingFile(long id) throws FileNotFoundException
	{return new File(getDataPath()+File.separator+getDrawingFileName(id));}
	public File getPhotoFile(long id) throws FileNotFoundException
	{return new File(getDataPath()+File.separator+getPhotoFileName(id));}
	public File getSheetFile(long id) throws FileNotFoundException
	{
	return new File(getDataPath()+File.separator+getSheetFileName(id)); }
	public File getResultFile(long id) throws FileNotFoundException
	{
	return new File(getDataPath()+File.separator+getResultFileName(id)); }

	public FileOutputStream openPreviewFileOutput(long id) throws FileNotFoundException
	{
		return openFileOutput(getPreviewFileName(id));
	}
	public FileOutputStream openDrawingFileOutput(long id) throws FileNotFoundException
	{
		return openFileOutput(getDrawingFileName(id));
	}
	public FileOutputStream openPhotoFileOutput(long id) throws FileNotFoundException
	{
		return openFileOutput(getPhotoFileName(id));
	}
	public FileOutputStream openAudioFileOutput(long id) throws FileNotFoundException
	{
		return openFileOutput(getAudioFileName(id));
	}
	public FileOutputStream openSheetFileOutput(long id) throws FileNotFoundException
	{
		return openFileOutput(getSheetFileName(id));
	}
	public FileOutputStream openResultFileOutput(long id) throws FileNotFoundException
	{
		return openFileOutput(getResultFileName(id));
	}
	public FileOutputStream openMemojiFileOutput(long id, long index) throws FileNotFoundException
	{ return openFileOutput(getMemojiFileName(id, index)); }

	/**
	 * Writes each path as a 20-byte header (paint color as long, stroke width as float, line count
	 * as long), then 16 bytes per line (x0, y0, x1, y1 as floats), in ByteBuffer's default
	 * big-endian order. For example, one path with two lines takes 20+2*16 = 52 bytes. The whole
	 * drawing is built in memory and written in one call.
	 */
	public boolean putPathsToDrawingFile(long eemailUniqueId, ArrayList<DrawingHelpers.DrawingPath> paths) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// per path: paint color (long), stroke width (float), line count (long)
		ByteBuffer byteBuffer = ByteBuffer.allocate(2*Long.SIZE/8+Float.SIZE/8);
		ByteBuffer lineByteBuffer = ByteBuffer.allocate(4*Float.SIZE/8);
		for(int column=0;column<paths.size();column++) {
			DrawingHelpers.DrawingPath dp = paths.get(column);
			Long listsize = (long)dp.lines.size();
			((Buffer) byteBuffer).clear();
			// The int color is widened to long with its sign; the reader's cast back to int
			// restores it.
			byteBuffer.putLong(dp.paintColor);
			byteBuffer.putFloat(dp.paintStrokeWidth);
			byteBuffer.putLong(listsize);
			baos.write(byteBuffer.array());
			for(int row=0;row<dp.lines.size();row++) {
				DrawingHelpers.Line l = dp.lines.get(row);
				((Buffer) lineByteBuffer).clear();
				lineByteBuffer.putFloat(l.x0);
				lineByteBuffer.putFloat(l.y0);
				lineByteBuffer.putFloat(l.x1);
				lineByteBuffer.putFloat(l.y1);
				baos.write(lineByteBuffer.array());
			}
		}
		baos.close();
		FileOutputStream fos = openDrawingFileOutput(eemailUniqueId);
		fos.write(baos.toByteArray());
		fos.close();
		return true;
	}

	/**
	 * Loads the whole file into memory to detect its form, and for the serialized form opens the
	 * file a second time as an object stream. Any exception from either form reaches the caller.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<DrawingHelpers.DrawingPath> getPathsFromDrawingFile(long eemailUniqueId) throws Exception {
    	int size = (int)getDrawingFile(eemailUniqueId).length();
        byte[] b = new byte[size];
        FileInputStream fis = openDrawingFileInput(eemailUniqueId);
        fis.read(b);
        fis.close();
        ByteBuffer byteBuffer = ByteBuffer.wrap(b);
        ArrayList<DrawingHelpers.DrawingPath> paths;
        // the file holds either a serialized ArrayList or the binary layout written by putPathsToDrawingFile
        String perhapsJ = new String(byteBuffer.array());
        // The test searches the raw bytes, decoded as text, for the class name that an object
        // stream holding an ArrayList contains.
        if(perhapsJ.contains("java.util.ArrayList")) {
        	// the file may lie on the shared card: only the classes that a drawing is made of are read
        	ObjectInputStream ois = new ObjectInputStream(openDrawingFileInput(eemailUniqueId)) {
        		@Override
        		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        			// Every class descriptor in the stream passes through here. Any name other
        			// than ArrayList, DrawingPath or Line raises InvalidClassException, which
        			// reaches the caller after the finally block closes the stream.
        			if (!desc.getName().equals(ArrayList.class.getName()) && !desc.getName().equals(DrawingHelpers.DrawingPath.class.getName())
        					&& !desc.getName().equals(DrawingHelpers.Line.class.getName()))
        				throw new InvalidClassException(desc.getName(), "not part of a drawing");
        			return super.resolveClass(desc);
        		}
        	};
        	try {
        		paths = (ArrayList<DrawingHelpers.DrawingPath>) ois.readObject();
        	} finally {
        		ois.close();
        	}
        } else {
        	paths = new ArrayList<DrawingHelpers.DrawingPath>();
        	// Reads path records until the buffer position reaches the file size. Each record
        	// consumes 20 bytes plus 16 per line, matching putPathsToDrawingFile; a truncated file
        	// ends in BufferUnderflowException.
        	for(int i =0;i<size;i = byteBuffer.position()) {
        		int paintColor = (int)byteBuffer.getLong();
        		Float paintStrokeWidth = byteBuffer.getFloat();
        		DrawingHelpers.DrawingPath dp = new DrawingHelpers.DrawingPath();
        		dp.paintColor=paintColor;
        		dp.paintStrokeWidth = paintStrokeWidth;
	        	Long listsize = byteBuffer.getLong();
	        	for(long row=0;row<listsize;row++) {
	        		Float x0 = byteBuffer.getFloat();
	        		Float y0 = byteBuffer.getFloat();
	        		Float x1 = byteBuffer.getFloat();
	        		Float y1 = byteBuffer.getFloat();
		        	DrawingHelpers.Line l = new DrawingHelpers.Line(x0, y0, x1, y1);
		        	dp.lines.add(l);
	        	}
	        	paths.add(dp);
        	}
        }
		return paths;
	}

	
	/**
	 * On the card it opens a plain FileOutputStream under sdPath; otherwise Context.openFileOutput
	 * creates the file in private mode in the app's files folder. In both cases an existing file
	 * is truncated.
	 */
	public FileOutputStream openFileOutput(String name) throws FileNotFoundException {
		return storeOnSD ?
			new FileOutputStream(getDataPath()+File.separator+name)
		: App.getContext().openFileOutput(name, Context.MODE_PRIVATE);
	}
	/**
	 * Builds the path under getDataPath without touching the file system.
	 */
	public File getFileStreamPath(String name) {
		return new File(getDataPath()+File.separator+name);
	}

	/**
	 * Builds a note from the cursor's current row, which the caller must already have moved to; a
	 * null or empty cursor gives null. Nullable text columns are checked with isNull, so NULL
	 * becomes null. Any exception, such as a column missing from the projection (index -1), is
	 * logged and yields null.
	 */
	public static BotherMeNoteInfo createBotherMeNoteInfoFromCursor(Cursor cursor) {
		if(cursor==null || cursor.getCount()==0) return null;
		BotherMeNoteInfo cpi = null;
		try {
		long _id= cursor.getLong(cursor.getColumnIndex("_id"));
		int type = cursor.getInt(cursor.getColumnIndex("type"));
		int texti = cursor.getColumnIndex("text");
		String text = cursor.isNull(texti)?null : cursor.getString(texti);
		// The packed color value is passed on as hue and split by the constructor.
		int hue= cursor.getInt(cursor.getColumnIndex("color"));
		boolean hasSolidColor = cursor.getShort(cursor.getColumnIndex("hasSolidColor"))==1;
		int targetSaturation = cursor.getInt(cursor.getColumnIndex("targetSaturation"));
		int paintColor= cursor.getInt(cursor.getColumnIndex("paintColor"));
		int fontType = cursor.getInt(cursor.getColumnIndex("fontType"));
		int fontSize = cursor.getInt(cursor.getColumnIndex("fontSize"));
		int fontAlign = cursor.getInt(cursor.getColumnIndex("fontAlign"));
		long creationTime = cursor.getLong(cursor.getColumnIndex("creationTime"));
		long expirationTime = cursor.getLong(cursor.getColumnIndex("expirationTime"));
		
		long autoDeleteTime = cursor.getLong(cursor.getColumnIndex("autoDeleteTime"));
		long receiveTime = cursor.getLong(cursor.getColumnIndex("receiveTime"));
		long sentTime = cursor.getLong(cursor.getColumnIndex("sentTime"));
		
		int alarmType = cursor.getInt(cursor.getColumnIndex("alarmType"));
		long alarmTime = cursor.getLong(cursor.getColumnIndex("alarmTime"));
		String alarmSound = cursor.getString(cursor.getColumnIndex("alarmSound"));
		long alarmEventId = cursor.getLong(cursor.getColumnIndex("alarmEventId"));
		int snoozeInterval = cursor.getInt(cursor.getColumnIndex("snoozeInterval"));
		short bugMeMode = cursor.getShort(cursor.getColumnIndex("bugMeMode"));
		short sendState = cursor.getShort(cursor.getColumnIndex("sendState"));
		
		int msgFromi = cursor.getColumnIndex("msgFrom");
		String msgFrom = cursor.isNull(msgFromi)?null : cursor.getString(msgFromi);
		
		int msgToi = cursor.getColumnIndex("msgTo");
		String msgTo = cursor.isNull(msgToi)?null : cursor.getString(msgToi);
		
		int msgGroupi = cursor.getColumnIndex("msgGroup");
		String msgGroup = cursor.isNull(msgGroupi)?null : cursor.getString(msgGroupi);
		
		int msgSenderJidi = cursor.getColumnIndex("msgSenderJid");
		String msgSenderJid = cursor.isNull(msgSenderJidi)?null : cursor.getString(msgSenderJidi);
		
		int msgSenderNamei = cursor.getColumnIndex("msgSenderName");
		String msgSenderName = cursor.isNull(msgSenderNamei)?null : cursor.getString(msgSenderNamei);
		
		int fontpathi = cursor.getColumnIndex("fontPath");
		String fontPath = cursor.isNull(fontpathi)?null : cursor.getString(fontpathi);
		
		int identi = cursor.getColumnIndex("ident");
		// A NULL ident reaches the constructor as null, which makes it generate a new ident for
		// this instance.
		String ident = cursor.isNull(identi)?null : cursor.getString(identi);

		int photoCenterX = cursor.getInt(cursor.getColumnIndex("photoCenterX"));
		int photoCenterY = cursor.getInt(cursor.getColumnIndex("photoCenterY"));
		float photoScale = cursor.getFloat(cursor.getColumnIndex("photoScale"));
		int photoAngle = cursor.getInt(cursor.getColumnIndex("photoAngle"));
		boolean selfieCheck = cursor.getInt(cursor.getColumnIndex("selfieCheck"))==1;
		float rating = cursor.getFloat(cursor.getColumnIndex("rating"));
		int locali = cursor.getColumnIndex("localPath");
		String localPath = cursor.isNull(locali)?null : cursor.getString(locali);
		int imgiI = cursor.getColumnIndex("imgId");
		String imgId = cursor.isNull(imgiI)?null : cursor.getString(imgiI);
		cpi = new BotherMeNoteInfo(_id, type, text, hue, hasSolidColor, targetSaturation, paintColor, fontType, fontSize, fontAlign, fontPath,
			creationTime, expirationTime, autoDeleteTime, receiveTime, sentTime, alarmType, alarmTime, alarmSound, alarmEventId, snoozeInterval, bugMeMode,
			msgFrom, msgTo, msgGroup, msgSenderJid, msgSenderName, sendState, ident, photoCenterX, photoCenterY, photoScale, photoAngle, selfieCheck, rating, localPath, imgId);
		} catch(Exception e) {
			Log.d("DataAdapter", "createBotherMeNoteInfoFromCursor() failed: "+e);
		}
		return cpi;
	}	
	
	/**
	 * Returns a cursor over every column createBotherMeNoteInfoFromCursor reads; the caller owns
	 * it and must close it. selection and orderBy are raw SQL, and null gives all rows in SQLite's
	 * order.
	 */
	public Cursor fetchAllBotherMeNotes(String selection, String orderBy)
	{
		return db.query(DB_TABLE, new String[]{"_id", "type", "text", "color", "hasSolidColor", "targetSaturation", "paintColor", "fontType", "fontSize", "fontAlign", "fontPath", "creationTime", "expirationTime", "autoDeleteTime", "receiveTime", "sentTime", "alarmType", "alarmTime", "alarmSound", "alarmEventId", "snoozeInterval", "bugMeMode", "msgFrom", "msgTo", "msgGroup", "msgSenderJid", "msgSenderName", "sendState", "ident", "photoCenterX", "photoCenterY", "photoScale", "photoAngle", "selfieCheck", "rating", "localPath", "imgId" }
			, selection, null, null, null, orderBy);
	}
	
	/**
	 * Returns one row per distinct first 32 characters of msgGroup, skipping notes without a
	 * group, with the group holding the newest _id first. The only column is named after the
	 * expression substr(msgGroup,1,32).
	 */
	public Cursor fetchAllGroups() {
		return db.query(false, DB_TABLE, new String[]{"substr(msgGroup,1,32)"}
		, "msgGroup NOT NULL", null, "substr(msgGroup,1,32)", null, "MAX(_id) DESC", null);
	}
	
	public Cursor fetchAllBotherMeNotes() { return fetchAllBotherMeNotes(null/*selection*/,null/*sort*/); }
		
	public Cursor fetchAllBotherMeNotesWhere(String selection) { return fetchAllBotherMeNotes(selection,null/*sort*/); }

	/**
	 * A null projection returns every column; selectionArgs fill the ? placeholders in order.
	 */
	public Cursor fetchAllBotherMeNotesWhere(String selection, String... selectionArgs) { return db.query(DB_TABLE, null, selection, selectionArgs, null, null, null); }
	
	/**
	 * Runs a full cycle on its own adapter: the no-argument constructor picks storage through
	 * reInit, then it opens for writing, deletes the row and its files, and closes.
	 */
	public static boolean DeleteNote(long noteId) {
		final DataAdapter da = new DataAdapter();
		da.open(false);
		boolean deleted = da.deleteBotherMeNote(noteId, true);
		da.close();
		return deleted;
	}
	
}
