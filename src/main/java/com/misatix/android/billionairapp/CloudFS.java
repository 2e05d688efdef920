/*
 * Mirrors a directory tree between a local folder and cloud storage. Every file and directory
 * lives in the cloud under an MD5-derived name of its path, and each directory's listing is a set
 * of fixed-size binary records. PutCloudDirs serializes a CFSEntry tree bottom-up into
 * CloudDirEntry blobs, which are cached in shared preferences or uploaded as one combined list;
 * GetCloudDirs rebuilds the tree from either source. Sync2017 drives a sync: PreSync compares the
 * local, previously synced and cloud trees and marks each entry's state, asking about conflicts,
 * then DoSync downloads and later uploads or deletes according to those states. Cloud writes are
 * guarded by a shared lock file that also carries the time the directory list was last written,
 * which devices use to notice concurrent changes.
 */
package com.misatix.android.billionairapp;

import android.app.AlertDialog;
import android.os.StatFs;
import android.provider.Settings;

import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

// "NOS Cloud FS", a simplistic "file system in the cloud"

public class CloudFS
{
	/**
	 * Sync-wide conflict choice made in Sync2017 and read by PreSync: 0 none chosen, 1 delete, 2
	 * keep latest, 3 keep both, 4 ask for each item; any other value makes PreSync fall back to
	 * decision 4.
	 */
	static int overallDecision;
	/**
	 * Set by a PreSync run with createConflictIfAny false when it finds a delete-type conflict
	 * (offerKeepNone) or a same-name or modified conflict (offerKeepBoth). Sync2017 clears both
	 * before that run and uses them to build the overall choice menu.
	 */
	static boolean offerKeepNone, offerKeepBoth;

	/**
	 * True while this process holds the cloud write lock. GetGlobalLock sets it, only
	 * ReleaseGlobalCloudLock clears it, and it lets GetGlobalCloudLock skip the network round
	 * trip.
	 */
	static private boolean mI_do_have_the_write_lock;
	/**
	 * Set from the wait-dialog thread when the user chooses to take over a lock held by another
	 * device; GetGlobalLock polls it.
	 */
	static private boolean mIgnoreWriteLockButtonPushed;
	/**
	 * Set from the wait-dialog thread when the user cancels waiting; it makes GetGlobalLock return
	 * false.
	 */
	static private boolean mProgressCanceledByUser;
	/**
	 * Time, in seconds shifted by App.mDiffNosServerTimeVsLocalTime, of the last directory-list
	 * upload. It is parsed from the lock file's tcd tag, written back into that file by every lock
	 * write, and compared by Sync2017 to notice uploads made by other devices.
	 */
	public static long mTimestampCloudDirsWrittenToCloud;


	/**
	 * Caches the serialized directory blobs for an account in shared preferences. The layout is an
	 * int write time and an int entry count, then per entry the name bytes, an int length and the
	 * blob, all little-endian. Always returns 0.
	 */
	public static int WriteCloudDirsToSettings(int account_id, ArrayList<CloudDirEntry> cdents)
	{
		// Notice: we don't generate a recursive tree, but a flat list only

		int bytes_to_cdents = 0;
		// Each name is counted as 33 bytes, which matches names from GetFilenameHash with
		// directory true: a "/" plus 32 hex digits. The buffer has room only for names of that
		// length.
		for( CloudDirEntry c : cdents )
			bytes_to_cdents += 32+1 + 4 + c.buf.length;

		// The 8 extra bytes hold the two leading ints, the write time and the entry count.
		ByteBuffer buf = ByteBuffer.allocate(
				8 +
				bytes_to_cdents );
		buf.order(ByteOrder.LITTLE_ENDIAN);		// more compatible to PC systems

		// Write time in seconds, shifted to server time by the stored offset and truncated to int.
		buf.putInt( (int) (System.currentTimeMillis()/1000 + App.mDiffNosServerTimeVsLocalTime) );

		buf.putInt(cdents.size());
		Charset latin1 = Charset.forName("UTF-8");
		for( CloudDirEntry c : cdents )
		{
			// The name carries no length prefix; the reader takes exactly 33 bytes, so the encoded
			// name must be 33 bytes long for the following fields to line up.
			buf.put(c.name.getBytes(latin1));
			buf.putInt(c.buf.length);
			buf.put(c.buf);
		}
		String syncPurpose = FileTransferActivity.getSharedPreferencesString("syncPurpose" + account_id);
		// Negative account ids whose syncPurpose is "corp" use the separate "cdentc" key.
		// ReadCloudDirsFromSettings and DeleteCloudDirsFromRegistry make the same choice, so all
		// three address the same entry.
		if( account_id < 0 && syncPurpose.equals("corp") )
			FileTransferActivity.putSharedPreferences("cdentc" + account_id, buf.array());
		else
			FileTransferActivity.putSharedPreferences("cdent" + account_id, buf.array());
		return 0;
	}

	/**
	 * Parses the blob written by WriteCloudDirsToSettings and appends its entries to
	 * target_cdents. It returns the list's total size, so a list that is not empty on entry yields
	 * a non-zero result even when nothing is cached.
	 */
	public static int ReadCloudDirsFromSettings(int account_id, ArrayList<CloudDirEntry> target_cdents, Integer invalidationType)
	{
		String syncPurpose = FileTransferActivity.getSharedPreferencesString("syncPurpose" + account_id);
		byte[] b;
		if( account_id < 0 && syncPurpose.equals("corp") )
			b = FileTransferActivity.getSharedPreferences("cdentc" + account_id);
		else
			b = FileTransferActivity.getSharedPreferences("cdent" + account_id);

		// With no cached entry the result 0 makes GetCloudDirs start from an empty root.
		if( b == null )
		{
			return 0;	// no problem, some are directories not known and hence no result in the registry
		}

		ByteBuffer buf = ByteBuffer.wrap(b);
		buf.order(ByteOrder.LITTLE_ENDIAN);		// more compatible to PC systems

		// The write time is read only to move past the first int.
		int curre_timestamp = buf.getInt();
		Charset latin1 = Charset.forName("UTF-8");
		int cdents = buf.getInt();
		for( int i = 0; i < cdents; i++ )
		{
			CloudDirEntry c = new CloudDirEntry();

			// Names are read as fixed 33-byte fields, matching the writer.
			byte byts[] = new byte[32+1];
			buf.get( byts );
			c.name = new String(byts, latin1);

			// Length-prefixed blob. An empty blob is kept here, whereas ReadCloudDirsFromCloud
			// drops zero-length entries.
			byts = new byte[buf.getInt()];
			buf.get( c.buf = byts );
			target_cdents.add(c);
		}
		return target_cdents.size();
	}

	/**
	 * Removes the cached directory list, choosing the key the same way the writer does; sp is the
	 * account's syncPurpose value. Always returns 0.
	 */
	public static int DeleteCloudDirsFromRegistry( int account_id, String sp )
	{
		if( account_id < 0 && sp.equals("corp") )
			FileTransferActivity.removeSharedPreferences("cdentc" + account_id);
		else
			FileTransferActivity.removeSharedPreferences("cdent" + account_id);
		return 0;
	}

	// This function can travel nested info and call itself recursively
	static CFSEntry FindEntryByPath( final String path, CFSEntry local_dir )
	{
		// Resolves a slash-separated relative path such as "a/b/c": it looks up "a" among
		// local_dir's children, recurses into it with "b/c", and finally returns the child named
		// "c". It returns null as soon as a component is missing. A path starting with "/" has its
		// slash at index 0, so it is looked up as one whole child name.
		int position_of_slash_in_path = path.indexOf('/');
		if( position_of_slash_in_path > 0 )
		{
			String subdir = path.substring(0, path.indexOf('/'));	// max. 1st slash --> directory name
			CFSEntry new_local_dir = local_dir.children.get(subdir);
			String new_path = path.substring(position_of_slash_in_path+1);	// only name beyond '/'

			CFSEntry new_local;
			if( new_local_dir == null )
				new_local = null;
			else
				new_local = FindEntryByPath(new_path, new_local_dir);
			return new_local;
		}
		else
		{
			return local_dir.children.get(path);	// return target
		}
	}

	/**
	 * Takes the global write lock, then uploads all directory blobs as one cloud object under a
	 * fixed name; without the lock it returns false and writes nothing. Unlike the settings cache,
	 * this layout has no leading timestamp: an int count, then per entry a 66-byte UTF-16LE name,
	 * an int length and the blob.
	 */
	private static boolean WriteCloudDirsToCloud(int account_id, ArrayList<CloudDirEntry> cdents)
	{
		if( GetGlobalCloudLock(account_id)==false )
			return false;

		// Notice: we don't generate a recursive tree, but a flat list only

		int bytes_to_cdents = 0;
		// 64+2 bytes is the UTF-16LE size of a 33-character hashed name: "/" plus 32 hex digits
		// gives 33 × 2 = 66.
		for( CloudDirEntry c : cdents )
			bytes_to_cdents += 64+2 + 4 + c.buf.length;

		ByteBuffer buf = ByteBuffer.allocate(
				+4 +
				bytes_to_cdents );
		buf.order(ByteOrder.LITTLE_ENDIAN);		// more compatible to PC systems

		// Captured before the upload and stored only on success, so later lock-file writes publish
		// it through the tcd tag.
		int current_timestamp = (int) (System.currentTimeMillis()/1000 + App.mDiffNosServerTimeVsLocalTime);
		buf.putInt(cdents.size());
		Charset utf16 = Charset.forName("UTF-16LE");
		for( CloudDirEntry c : cdents )
		{
			buf.put(c.name.getBytes(utf16));
			buf.putInt(c.buf.length);
			buf.put(c.buf);
		}
		FileTransfer ft = new FileTransfer(account_id);
		long r = ft.WriteFileToCloud("0E762494212468AF27893487423923DC", buf.array(), null);
		// WriteFileToCloud reports success as a positive value.
		boolean ok = (r > 0);
		if(ok)
			mTimestampCloudDirsWrittenToCloud = current_timestamp;
		return ok;
	}

	/**
	 * Reads the combined list uploaded by WriteCloudDirsToCloud and returns 1 if at least one
	 * non-empty entry was added, else 0. A missing or empty object also returns 0, and
	 * GetCloudDirs then checks App.mFiletransferErrCode to tell absence from failure.
	 */
	private static int ReadCloudDirsFromCloud(int account_id, ArrayList<CloudDirEntry> target_cdents)
	{
		FileTransfer ft = new FileTransfer(account_id);
		byte bs[] = ft.ReadFileFromCloud("0E762494212468AF27893487423923DC", null);

		if( bs == null || bs.length == 0 )
			return 0;	// no problem, some are directories not known and hence no result in the registry

		ByteBuffer buf = ByteBuffer.wrap(bs);
		buf.order(ByteOrder.LITTLE_ENDIAN);		// more compatible to PC systems

		// The count is stored as an int and widened to long only for the loop bound.
		long elements = buf.getInt();
		Charset utf16 = Charset.forName("UTF-16LE");
		for( int i = 0; i < elements; i++ )		// iterate through hashed directory names
		{
			CloudDirEntry c = new CloudDirEntry();

			byte byts[] = new byte[64+2];
			buf.get( byts );
			c.name = new String(byts, utf16);

			int size = buf.getInt();
			// Zero-length blobs are skipped, so GetCloudDirsRec later finds no blob for that
			// directory and drops it from its parent.
			if( size != 0 )
			{
				byts = new byte[size];
				buf.get( c.buf = byts );
				target_cdents.add(c);
			}
		}
		return (target_cdents.size() > 0 ? 1 : 0);
	}

	/**
	 * Maps a path to its cloud object name: the uppercase MD5 of a fixed prefix plus the path in
	 * UTF-8, with a leading "/" when directory is true. Callers here pass true for files too and
	 * strip the "/" with substring(1) before calling the cloud, while the directory-list keys keep
	 * it.
	 */
	public static String GetFilenameHash(String s, boolean directory)
	{
		String key = "some.arbitrary_constant-secret!";
		String multiplex = key + s;	// this is public! It's just for obfuscation

		byte [] byteBuffer = multiplex.getBytes(Charset.forName("UTF-8"));

		String res = (directory ? "/" : "") + FileTransferActivity.md5(byteBuffer).toUpperCase();
		return res;
	}

	/**
	 * Builds a CFSEntry tree from the local folder local_directory_prefix, with paths rewritten
	 * under target_directory_prefix, descending into every sub-directory. Hidden or unreadable
	 * entries are left out. A prefix that is empty or 260 characters or longer yields an empty
	 * root. Every entry starts with transfer_finished true and both timestamps taken from the
	 * file's last-modified time.
	 */
	public static CFSEntry GetLocalDirs( final String local_directory_prefix, String target_directory_prefix, boolean recursive )
	{
		CFSEntry dir = new CFSEntry();
		dir.attributes = 16;								// directory
		dir.name = ".";
		dir.path = target_directory_prefix;
		if( target_directory_prefix.length() == 1 )
			target_directory_prefix = "";					// children of the root get "/name"
		dir.compsize = 0;
		dir.uncompsize = 0;
		dir.modified = false;
		dir.parent = null;
		dir.children = new HashMap<String, CFSEntry>();
		if( local_directory_prefix.length() > 0 && local_directory_prefix.length() < 260 )
		{
			File d = new File( local_directory_prefix );
			FileFilter filterForHiddenFiles = new FileFilter()
			{
				@Override
				public boolean accept(File pathname)
				{
					if( !pathname.isHidden() &&
						pathname.canRead() )
						return true;
					else
						return false;
				}
			};

			File[] list = d.listFiles(filterForHiddenFiles);
			if( list != null )
			{
				for (int i = 0; i < list.length; i++)
				{
					File f = list[i];
					CFSEntry s;
					if (f.isDirectory())
					{
						// The child's own root gets the name "." and a path from the prefix; both
						// are overwritten below.
						s = GetLocalDirs(local_directory_prefix + "/" + f.getName(), target_directory_prefix + "/" + f.getName(), true);
					} else
					{
						s = new CFSEntry();
						s.attributes = 128;			// file
						s.compsize = 0;
						s.modified = false;
					}
					if (s != null) {
						s.name = f.getName();
						s.path = target_directory_prefix + "/" + s.name;
						s.uncompsize = f.length();
						s.transfer_finished = true;
						// lastModified is in milliseconds; dividing by 1000 gives seconds, the
						// unit of the int timestamps in the cloud records.
						s.systemTimestamp = s.timestamp = (int) (f.lastModified()/1000);
						s.parent = dir;
						dir.children.put(s.name, s);
					}
				}
			}
		}
		return dir;
	}


	/**
	 * Rebuilds the directory at current_dir_path from the blob named by that path's directory
	 * hash, recursing into every sub-directory record. It returns null if no blob exists or the
	 * blob is empty, and such a sub-directory is then left out of its parent. The blob is a 4-byte
	 * directory timestamp followed by 296-byte child records, as written by PutCloudDirsRec.
	 */
	public static CFSEntry GetCloudDirsRec( String current_dir_path, ArrayList<CloudDirEntry> cdents )
	{
		String current_dir_path_hashed = GetFilenameHash(current_dir_path, true);

		ByteBuffer buf = null;
		for( CloudDirEntry cdent : cdents )
		{
			if( cdent.name.equals(current_dir_path_hashed) )
			{
				buf = ByteBuffer.wrap(cdent.buf);
				buf.order(ByteOrder.LITTLE_ENDIAN);		// more compatible to PC systems
				break;
			}
		}
		if( buf == null || !buf.hasRemaining() )
			return null;
		CFSEntry u = new CFSEntry();
		u.attributes = 16;							// directory

		// The name is the last path component: "/docs/a" gives "a", while "/" (slash at index 0,
		// nothing after it) gives ".".
		int position_of_slash_in_path = current_dir_path.lastIndexOf("/");
		if( position_of_slash_in_path < 0 )
			u.name = ".";
		else
			if( current_dir_path.length() > position_of_slash_in_path + 1 )
				u.name = current_dir_path.substring(position_of_slash_in_path + 1);
			else
				u.name = ".";
		u.path = current_dir_path;
		u.modified = false;
		u.transfer_finished = true;
		// For sub-directories the calling level sets the parent; the top level keeps null.
		u.parent = null;							// create top level recursive as default
		// Only blobs of at least 8 bytes have their timestamp read. Shorter blobs also produce no
		// children, since (capacity - 4) / 296 is then 0.
		if( buf.capacity() >= 8 )
			u.timestamp = buf.getInt();
		u.children = new HashMap<String,CFSEntry>();
		Charset latin1 = Charset.forName("UTF-8");
		// Each child record is 296 bytes (4+4+8+8+1+260+3+4+4). For example, a 596-byte blob holds
		// (596 - 4) / 296 = 2 children, and any leftover bytes are ignored.
		int no_of_children = (buf.capacity() - 4) / (4+4+8+8+1+260+1+1+1+4+4);

		for( int current_child = 0; current_child < no_of_children; current_child++ )
		{
			CFSEntry c;

			int attributes = buf.getInt();
			// Padding field, read only to advance the position.
			int empty = buf.getInt();
			long uncompsize = buf.getLong();
			long compsize = buf.getLong();
			boolean done = (buf.get()!=0);
			byte byts[] = new byte[260];
			buf.get( byts );
			String name = new String(byts, latin1);
			// The 260-byte name field is zero-padded, so the decoded text is cut at its first NUL.
			int possible_zeros_at_the_end = name.indexOf((char)0);
			if( possible_zeros_at_the_end >= 0 )
				name = name.substring(0,possible_zeros_at_the_end);	// cut out

			// Three padding bytes are skipped to reach the timestamps.
			byte empty_byte = buf.get(); empty_byte = buf.get(); empty_byte = buf.get();
			int timestamp = buf.getInt();
			int systemTimestamp = buf.getInt();
			// For the root path "/" the prefix becomes "", giving "/name" rather than "//name".
			// This must match the path that was hashed when the sub-directory's blob was written.
			if( (attributes & 0x10) != 0 )			// directory
				c = GetCloudDirsRec( (current_dir_path.length() > 1 ? current_dir_path : "") + "/" + name, cdents );
			else
			{
				c = new CFSEntry();
				c.attributes = attributes;
				c.compsize = compsize;
				c.uncompsize = uncompsize;
				c.transfer_finished = done;
				c.timestamp = timestamp;
				c.systemTimestamp = systemTimestamp;
				c.name = name;
				// Running total of compressed file sizes over the tree; GetCloudDirs resets it
				// before calling in.
				FileTransfer.mAllCompsizeInCloud += compsize;	// only calculate it for the files
			}
			// c is null when a sub-directory has no blob, and that child is then dropped.
			if( c != null )
			{
				c.parent = u;
				c.path = (u.path.length() > 1 ? u.path : "") + "/" + c.name;
				u.children.put(c.name, c);
			}
		}
		return u;
	}

	/**
	 * Returns an empty root marked modified and not transferred, and removes the account's "cdent"
	 * cache key.
	 */
	static CFSEntry CreateRootDir(int account_id)
	{
		CFSEntry u = new CFSEntry();
		u.attributes = 16;							// directory
		u.name = "/";
		u.path = "/";
		u.modified = true;
		u.transfer_finished = false;
		u.parent = null;
		u.compsize = 0;
		u.uncompsize = 0;
		u.timestamp = 0;
		u.children = new HashMap<String,CFSEntry>();
		FileTransferActivity.removeSharedPreferences("cdent" + account_id);
		return u;
	}

	/**
	 * Loads the directory blobs from the settings cache (cached_if_possible true) or from the
	 * cloud, then rebuilds the tree from target_directory down. An absent cache or an empty cloud
	 * list yields a fresh root from CreateRootDir. A cloud read that failed with
	 * App.mFiletransferErrCode set yields null.
	 */
	public static CFSEntry GetCloudDirs( int account_id, String target_directory,
										 boolean cached_if_possible, Integer invalidationType )
	{
		ArrayList<CloudDirEntry> cdents = new ArrayList<>();
		if( cached_if_possible)
		{
			boolean result = ReadCloudDirsFromSettings(account_id, cdents, invalidationType) != 0;
			if( !result )
				return CreateRootDir(account_id);
		}
		else
		{
			boolean result = ReadCloudDirsFromCloud( account_id, cdents ) != 0;
			if( !result )
			{
				if( App.mFiletransferErrCode != 0 )
					return null;	// rather error
				else
					return CreateRootDir(account_id);
			}
		}
		// Reset so GetCloudDirsRec's running file-size total starts from zero.
		FileTransfer.mAllCompsizeInCloud = 0;
		CFSEntry u = GetCloudDirsRec( target_directory, cdents );
		return u;
	}

	/**
	 * True if w or any directory below it is flagged modified. File entries are neither checked
	 * nor descended into.
	 */
	static boolean IsModified(CFSEntry w)
	{
		if (w.modified)
			return true;
		Iterator<CFSEntry> i = w.children.values().iterator();
		while (i.hasNext())
		{
			CFSEntry value = i.next();
			if( value.isDirectory() )
				if( IsModified(value) == true )
					return true;
		}
		return false;
	}

	// first lower levels modify directories, then when iterating further upwards, we can calculate hash values from these bottom up
	static boolean PutCloudDirsRec( CFSEntry w, boolean modify_state, ArrayList<CloudDirEntry> cdents )
	{
		// Serializes w's subtree post-order into cdents, one CloudDirEntry per directory named by
		// the directory hash of its path. Each child directory's entry therefore precedes its
		// parent's, and the root's comes last. Returns false for a null w.
		if( w == null )
			return false;

		Iterator<CFSEntry> i = w.children.values().iterator();
		while (i.hasNext())	// first descend into the subdirectories
		{
			CFSEntry value = i.next();
			if( value.isDirectory() )
				if( PutCloudDirsRec( value, modify_state, cdents ) == false )
					return false;
		}

		//4 bytes attributes
		//4 bytes padding
		//8 bytes uncompsize
		//8 bytes compsize
		//1 byte done
		//260 bytes name
		//3 bytes padding
		//4 bytes utc timestamp
		//4 bytes systemTimestamp
		int size = 4 + w.children.size() * (4+4+8+8+1+260+1+1+1+4+4) ;
		// Size is a 4-byte timestamp plus one 296-byte record per child; for example, 3 children
		// need 4 + 3 × 296 = 892 bytes.
		ByteBuffer buf = ByteBuffer.allocate(
				size );
		buf.order(ByteOrder.LITTLE_ENDIAN);		// more compatible to PC systems
		buf.putInt(w.timestamp);
		Charset latin1 = Charset.forName("UTF-8");
		int zero = 0;
		byte empty_byte = 0;
		for( CFSEntry value : w.children.values() )
		{
			buf.putInt(value.attributes);
			buf.putInt(zero);
			buf.putLong(value.uncompsize);
			buf.putLong(value.compsize);
			buf.put((byte)(value.transfer_finished ? 1 : 0));
			// The name field is fixed at 260 bytes: the UTF-8 bytes of the name followed by zeros,
			// which GetCloudDirsRec trims at the first NUL.
			byte byts[] = value.name.getBytes(latin1);
			buf.put( byts );
			byts = new byte[260 - byts.length];		// fill rest with zeros
			buf.put( byts );
			buf.put(empty_byte); buf.put(empty_byte); buf.put(empty_byte);
			buf.putInt(value.timestamp);
			buf.putInt(value.systemTimestamp);
			// Only file records count toward the running compressed total, as in GetCloudDirsRec.
			if( (value.attributes & 0x80) != 0 )		// file
				FileTransfer.mAllCompsizeInCloud += value.compsize;
		}

		String name = GetFilenameHash(w.path, true);	// it shall look like an absolute path, but this prior to MD5 hashing!

		// Flags are cleared only on the cloud path, so a cache-only write leaves the tree still
		// marked for the next upload.
		if(modify_state)
		{
			w.modified = false;
			w.transfer_finished = true;
		}

		CloudDirEntry cdent = new CloudDirEntry();
		cdent.name = name;
		cdent.buf = buf.array();	// return entire buffer
		cdents.add(cdent);

		return true;
	}

	/**
	 * Serializes tree u. With toCloud false the blobs go only to the settings cache; with toCloud
	 * true they are uploaded only if something was modified. Returns false for a null u, true when
	 * no upload was needed, otherwise the upload result.
	 */
	public static boolean PutCloudDirs(int account_id, CFSEntry u, boolean toCloud)
	{
		if( u==null )
			return false;

		ArrayList<CloudDirEntry> cdents = new ArrayList<>();

		boolean was_modified = false;
		// IsModified must run before PutCloudDirsRec, because with toCloud true that call clears
		// the modified flags IsModified inspects.
		if( toCloud )
			was_modified = IsModified(u);

		FileTransfer.mAllCompsizeInCloud = 0;
		PutCloudDirsRec( u, toCloud, cdents );

		if( toCloud == false )
			WriteCloudDirsToSettings(account_id, cdents);	// that is our local buffer

		boolean ok;
		if( was_modified == false || toCloud == false )
			ok = true;
		else
			ok = WriteCloudDirsToCloud(account_id, cdents);						// that is the central instance...
		cdents.clear();
		return ok;
	}

	/**
	 * Deletes one cloud object. path is a directory hash, and its leading "/" is removed to form
	 * the object name.
	 */
	static private boolean DeleteFileFromCloud( int account_id, String path )
	{
		FileTransfer ft = new FileTransfer(account_id);
		boolean ok = ft.DeleteFileFromCloud(path.substring(1), null);	// delete the hashed name from the cloud...
		return ok;
	}

	/**
	 * Renames a cloud object from one directory hash to another, each with its leading "/"
	 * stripped.
	 */
	static private boolean RenameFileInCloud( int account_id, String path_from, String path_to )
	{
		FileTransfer ft = new FileTransfer(account_id);
		boolean ok = ft.RenameFileInCloud(path_from.substring(1), path_to.substring(1), null);	// rename the hashed name in the cloud...
		return ok;
	}

	/**
	 * Deletes every descendant of delWall from the cloud, depth first, then empties its children
	 * map. Because object names are path hashes, each entry has to be deleted individually.
	 * delWall is marked modified if any deletion succeeds.
	 */
	static private void DelAllChildren( int account_id, CFSEntry delWall )
	{
		Iterator<CFSEntry> iter = delWall.children.values().iterator();
		while (iter.hasNext())
		{
			CFSEntry value = iter.next();
			if( value.isDirectory() )		// only dive down on directories
				DelAllChildren(account_id,value);
			if( DeleteFileFromCloud(account_id, GetFilenameHash(value.path,true)) == true )
				delWall.modified = true;
		}
		delWall.children.clear();
	}

	/**
	 * Takes the write lock and deletes the entry, plus its whole subtree for directories, from the
	 * cloud. It then detaches the entry from its parent and marks the parent modified so the next
	 * directory upload omits it. The result is that of deleting the entry itself, and delWall must
	 * have a parent.
	 */
	static boolean DelEntryFromCloud( final int account_id, CFSEntry delWall, long size )
	{
		if( GetGlobalCloudLock(account_id)==false )
			return false;

		if( delWall.isDirectory() )
			DelAllChildren(account_id, delWall);
		boolean ok = DeleteFileFromCloud(account_id, GetFilenameHash(delWall.path, true));
		delWall.parent.children.remove(delWall.name);
		delWall.parent.modified = true;
		return ok;
	}

	/**
	 * Moves every descendant of w to its new path under path_to. Since cloud names are hashes of
	 * full paths, each object is renamed from the hash of its old path to the hash of its new one.
	 * Stops with false at the first failed rename, leaving earlier renames in place.
	 */
	static private boolean RenameAllChildren( int account_id, CFSEntry w, String path_from, String path_to )
	{
		Iterator<CFSEntry> iter = w.children.values().iterator();
		while (iter.hasNext())
		{
			CFSEntry value = iter.next();

			String path_from_below = value.path;
			String path_to_below = path_to + "/" + value.name;
			if( value.isDirectory() )		// only dive down on directories
				if( RenameAllChildren( account_id,value, path_from_below, path_to_below ) == false )
					return false;
			// rename file in cloud
			if( RenameFileInCloud( account_id, GetFilenameHash(value.path, true), GetFilenameHash(path_to_below, true) ) == false )
				return false;
			// Updated only after the rename, which uses the old path to compute the source name.
			value.path = path_to_below;
		}
		return true;
	}

	/**
	 * Renames entry u to new_name within its parent: it renames u's own cloud object, re-keys u in
	 * the parent's children, moves all descendants, then updates u's path and marks the parent
	 * modified. Requires the write lock, and returns false if the lock can't be had or a rename
	 * fails.
	 */
	static boolean RenameEntryInCloud( final int account_id, CFSEntry u, final String new_name, long size )
	{
		if( u == null )
			return false;

		if( GetGlobalCloudLock(account_id)==false )
			return false;

		String directory_path = u.path;		// precalculate
		// Example: "/docs/a.txt" gives "/docs" and then "/docs/b.txt"; a root child "/a.txt" gives
		// "" and then "/b.txt".
		directory_path = directory_path.substring(0, directory_path.lastIndexOf('/'));
		String directory_path_new = directory_path + "/" + new_name;

		// rename file in cloud
		if( RenameFileInCloud( account_id, GetFilenameHash(u.path, true), GetFilenameHash(directory_path_new, true) ) == false )
			return false;

		// Re-keying is needed because children maps are keyed by name.
		u.parent.children.remove(u.name);
		u.name = new_name;
		u.parent.children.put(new_name, u);
		// u.path still holds the old path here; descendants get their new paths from
		// directory_path_new.
		if( u.isDirectory() )
			if( RenameAllChildren( account_id,u, u.path, directory_path_new ) == false )
				return false;

		u.path = directory_path_new;
		u.parent.modified = true;

		return true;
	}

	/**
	 * Synchronizes a local folder with the cloud in two phases. Each loop round fetches the cloud
	 * tree unless it is unchanged, runs a dry PreSync to find conflicts and asks for a sync-wide
	 * choice, re-reads the local tree and runs PreSync for real, checks free space, then downloads
	 * and records the cloud tree as local_previous. The loop repeats while another writer updated
	 * the directory list meanwhile. Phase two takes the write lock, uploads and deletes against
	 * local_previous, and publishes it. Returns false on no connection, errors, lack of space or
	 * cancel.
	 */
	public static boolean Sync2017(final int account_id, CFSEntry local, CFSEntry local_previous, final String local_path)
	{
		CFSEntry cloud;
		if( !XMPPTransfer.isInternetReachable(false))
			return false;

		ProgressEstimator pe = new ProgressEstimator();
		// Snapshot of the last known directory-list time, taken before GetGlobalLockFileTime
		// replaces it with the value from the lock file.
		long previous_timestamp_cloud = mTimestampCloudDirsWrittenToCloud;
		if( GetGlobalLockFileTime(account_id) == false)
			return false;
		ProgressActivity.reset();
		ProgressActivity.showProgress(0,0);
		do
		{
			long current_timestamp_cloud = mTimestampCloudDirsWrittenToCloud;
			// If the lock file's time is non-zero and not newer than what this device last saw,
			// the tree from the last successful sync stands in for the cloud tree and nothing is
			// downloaded.
			if (previous_timestamp_cloud >= current_timestamp_cloud && current_timestamp_cloud != 0)
				cloud = local_previous;		// cloud dirs unchanged, use the version from the last successful sync
			else
			{
				cloud = CloudFS.GetCloudDirs((int) account_id, "/", false, 0);	// false to really also wanna get the dirs
				if (cloud == null && App.mFiletransferErrCode!=0)
				{
					ProgressActivity.stopProgress();
					return false;
				}
				// Remembers which list time this cloud tree matches, for the loop condition below.
				previous_timestamp_cloud = current_timestamp_cloud;
			}

			overallDecision = 0;
			offerKeepNone = offerKeepBoth = false;
			// Dry run. createConflictIfAny false only sets offerKeepNone and offerKeepBoth without
			// asking, and markStateInLocalAsWell false leaves entries unmarked as Conflict.
			PreSync(account_id, local, local_previous, cloud, local_path, false, false);
			if( (offerKeepNone || offerKeepBoth) )
			{
				// The menu lists, in order: delete (only if offerKeepNone), keep latest, keep both
				// (only if offerKeepBoth) and ask each. The returned index is 1-based.
				String sMsgConflict = App.getContext().getString(R.string.conflictsOverall);
				if( offerKeepNone )
					sMsgConflict += ";" + App.getContext().getString(R.string.delete);
				sMsgConflict += ";" + App.getContext().getString(R.string.conflictKeepLatest);
				if( offerKeepBoth )
					sMsgConflict += ";" + App.getContext().getString(R.string.conflictKeepBoth);
				sMsgConflict += ";" + App.getContext().getString(R.string.conflictAskEach);
				overallDecision = ToastActivity.KeepChoiceMessageBox(sMsgConflict);
				// Shifts the menu index to the fixed codes 1 delete, 2 keep latest, 3 keep both, 4
				// ask each. Example: with only offerKeepBoth set the menu is keep latest, keep
				// both, ask each; picking 3 becomes 4 here and stays 4 below. With neither flag
				// set, picking 2 becomes 3 and then 4.
				if (overallDecision > 0 && offerKeepNone == false)
					overallDecision++;
				if (overallDecision > 2 && offerKeepBoth == false)
					overallDecision++;
				// 0 means no choice was made: the remaining effort is zeroed and the loop is left.
				if (overallDecision == 0)
				{
					App.mRemainingEffort = 0;
					break;
				}
			}

			// The tree is read again, since files may have changed while the dialog was open; this
			// fresh tree is the one PreSync marks and DoSync works on.
			local = GetLocalDirs( local_path, "/", false );		// re-read, as there may have been changes
			CloudFileManagerActivity.updateListView(local);

			// Real pass: conflicts are resolved using overallDecision (asking per item when it is
			// 4), and states are marked in local.
			PreSync(account_id, local, local_previous, cloud, local_path, true, true);
			pe.calculateRemainingEffort(local);
			App.mRemainingEffort = App.mTotalEffort = pe.remainingBytes();

			long available_space = 0;
			try
			{
				File d = new File(App.mDownloadFolder);
				if( !d.exists() )
					d.mkdirs();	// if it's not already there, create missing dirs
				StatFs stat = new StatFs(App.mDownloadFolder);
				// Free bytes are available blocks times block size, multiplied as long. If StatFs
				// throws, the value stays 0 and the check below fails.
				available_space = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
			} catch (Exception e) {
			}
			// Requires room for all pending downloads plus 64 KiB. For example, 10 MiB to download
			// with 4 MiB free reports 6 MiB missing; the margin is not included in the message.
			if( available_space < pe.remainingDownBytes + 64*1024 )
			{
				String sMsgDiskFull = "Not enough free space: " + ToastActivity.humanReadableByteCount(pe.remainingDownBytes - available_space) + " missing in " + App.mDownloadFolder;
				ToastActivity.YesNoMessageBox(sMsgDiskFull);
				ProgressActivity.stopProgress();
				return false;
			}

			ProgressActivity.waitUntilProgressIsEstablishedAndThenStopIt();
			ProgressActivity.showProgress(0, App.mTotalEffort);;

			// Phase one: source local and dest the cloud tree, with downloads only. On success the
			// cloud tree becomes the baseline for phase two and for the next sync.
			if (DoSync(account_id, local, cloud, local_path, true))		// phase one: downloads and conflicts, keep old dirs in the cloud for the moment
			{
				// This runs before the cache write so the stored tree carries the local disk
				// times.
				TransferLocalSystemTimestamps(local,cloud);	// checks too high timestamps and takes the lower ones

				PutCloudDirs(account_id, cloud, false);		// local
				local_previous = cloud;			// clouddir is now also local_previous
			}

			// A user cancel is checked separately and returns without stopping the progress
			// display here.
			if ( !ProgressActivity.mProgressCanceled && App.mFiletransferErrCode!=0 )
			{
				ProgressActivity.stopProgress();
				return false;
			}
			if (ProgressActivity.mProgressCanceled)
				return false;
			// Re-reads the lock file's tcd. If another device uploaded a directory list during
			// this round, the loop condition runs the round again against the new cloud tree.
			if( GetGlobalLockFileTime(account_id) == false)
			{
				ProgressActivity.stopProgress();
				return false;
			}
		} while (previous_timestamp_cloud < mTimestampCloudDirsWrittenToCloud);	// repeat while the cloud dirs got written meanwhile

		// Phase two runs only if work was counted and the user has not cancelled.
		if( (App.mRemainingEffort > 0 || pe.remainingUploads > 0 || pe.remainingDownloads > 0) &&
			!ProgressActivity.mProgressCanceled )
		{
			// Waits, polling every 5 seconds, while another device holds the lock.
			if (GetGlobalLock(account_id, true))
			{
				// Source local and dest local_previous, the merged cloud tree: this creates new
				// directories in it, uploads NeedsUpload files and deletes NeedsDelete entries in
				// the cloud.
				if (DoSync(account_id, local, local_previous, local_path, false))        // phase two: uploads
				{
					boolean can_write;
					if( IsModified(local_previous)==true )
						can_write = PutCloudDirs(account_id, local_previous, true);
					else
						can_write = true;
					// A failed directory upload aborts only when a transfer error code is set.
					if( can_write==false && App.mFiletransferErrCode!=0 )
					{
						ReleaseGlobalCloudLock(account_id);
						ProgressActivity.stopProgress();
						return false;
					}
					// Caches the tree after the cloud copy, so the cache matches what was
					// published.
					PutCloudDirs(account_id, local_previous, false);		// write local
				}
				// Releasing rewrites the lock file unlocked, carrying the tcd set by any directory
				// upload, which tells other devices to fetch the list again.
				ReleaseGlobalCloudLock(account_id);
				if ( !ProgressActivity.mProgressCanceled && App.mFiletransferErrCode != 0 )
				{
					ProgressActivity.stopProgress();
					return false;
				}
			}
			else
			{
				if (App.mFiletransferErrCode != 0)
				{
					ProgressActivity.stopProgress();
					return false;
				}
			}
		}

		ProgressActivity.stopProgress();

		CloudFileManagerActivity.updateListView(true,0);
		return true;
	}

	/**
	 * Deletes w's file or directory under local_path, children first, because File.delete cannot
	 * remove a non-empty directory. It also empties the children maps on the way.
	 */
	static boolean DeleteLocalChildren(String local_path, CFSEntry w)
	{
		File d = new File(local_path+w.path);
		boolean r = true;			// the default function value for recursive calls
		if( w.isDirectory() )		// only dive down on directories
		{
			Iterator<CFSEntry> i = w.children.values().iterator();
			while (i.hasNext())
			{
				CFSEntry value = i.next();
				r &= DeleteLocalChildren(local_path,value);
			}
			w.children.clear();
		}
		d.delete();
		return r;
	}

	/**
	 * Builds a dialog choice such as "Cloud: 1.2 MB, <date>"; directories show only the date.
	 * f.timestamp is in seconds and is multiplied as a long, since for example 2,000,000,000 ×
	 * 1000 would overflow an int.
	 */
	private static String formatChoice(CFSEntry f, String sWhence)
	{
		String susLine;
		SimpleDateFormat dateFormat = new SimpleDateFormat();
		susLine = sWhence + ": ";
		if (f.isDirectory() == false)
		{
			susLine += ToastActivity.humanReadableByteCount(f.uncompsize);
			susLine += ", ";
		}
		susLine += dateFormat.format((long)(f.timestamp * (long) 1000));
		return susLine;
	}

	// Decision codes: 1 = keep cloud, 2 = keep local, 3 = keep both, 4 = skip, 5 = cancel
	public static boolean PreSync(final int account_id, CFSEntry local, CFSEntry local_previous, CFSEntry cloud, final String local_path, boolean createConflictIfAny, boolean markStateInLocalAsWell)
	{
		// Compares one directory level of three trees and marks local entries NeedsUpload,
		// NeedsDownload, NeedsDelete, Conflict or Uptodate, recursing into directories. Pass one
		// walks the cloud children, pass two the previously synced children now gone from the
		// cloud, and pass three the local children still undecided. Returns false when a choice
		// aborts the run. local must be non-null for pass three.
		if(cloud!=null)		// error so far?
		{
			Iterator<CFSEntry> i = cloud.children.values().iterator();
			while (i.hasNext())
			{
				CFSEntry childOfRootEntry = i.next();
				CFSEntry local_previous_item = (local_previous==null ? null : local_previous.children.get(childOfRootEntry.name));
				CFSEntry local_item = (local==null ? null : local.children.get(childOfRootEntry.name));

				// Absent from the previous sync, so the cloud entry is new since then.
				if (local_previous_item == null)
				{
					// An entry already scheduled for download is left as is.
					if (local_item != null && local_item.state == CFSEntry.State.NeedsDownload)
						continue;
					// New on both sides with the same name, where at least one side is a file: an
					// "added" conflict.
					if (local_item != null &&
							(local_item.isDirectory() == false || childOfRootEntry.isDirectory() == false))
					{
						if (markStateInLocalAsWell)
							local_item.state = CFSEntry.State.Conflict;
						if (createConflictIfAny == false)
							CloudFS.offerKeepBoth = true;
						else
						{
							String sMsgConflict = App.getContext().getString(R.string.conflictAdded).replace("%@", local_item.name);
							String sCloud = formatChoice(childOfRootEntry, App.getContext().getString(R.string.cloud));
							String sLocal = formatChoice(local_item, App.getContext().getString(R.string.local));
							String sKeepBoth = App.getContext().getString(R.string.conflictKeepBoth);
							String sSkip = App.getContext().getString(R.string.conflictSkip);
							int decision;
							// Keep latest compares timestamps strictly, so a tie keeps the local
							// copy (2).
							if (overallDecision == 2)			// keep latest
								decision = (childOfRootEntry.timestamp > local_item.timestamp ? 1 : 2);
							else if (overallDecision == 3)		// keep both
								decision = 3;
							else if (overallDecision == 4)		// ask each
								decision = ToastActivity.KeepChoiceMessageBox(sMsgConflict + ";" + sCloud + ";" + sLocal + ";" + sKeepBoth + ";" + sSkip);
							else
								decision = 4;
							// 1 keeps the cloud copy, 2 the local one, 3 both, and 5 aborts; 4
							// leaves the item as already marked.
							if (decision == 1)
							{
								local_item.uncompsize = childOfRootEntry.uncompsize;
								local_item.state = CFSEntry.State.NeedsDownload;
							} else
							if (decision == 2)
								local_item.state = CFSEntry.State.NeedsUpload;
							else
							if (decision == 3)
							{
								// Keep both: the local file is renamed to a free name and re-added
								// as a new entry to upload, while the original name is downloaded
								// from the cloud with the cloud's timestamp.
								local_item.state = CFSEntry.State.NeedsDownload;
								local_item.timestamp = childOfRootEntry.timestamp;
								local_item.systemTimestamp = 0;
								String newname = FileTransfer.getFreeFilename(local_path + local_item.path);
								File file = new File(newname);
								File file2 = new File(local_path + local_item.path);
								file2.renameTo(file);
								CFSEntry cnew = new CFSEntry();
								cnew.attributes = local_item.attributes;
								cnew.uncompsize = local_item.uncompsize;
								cnew.compsize = local_item.compsize;
								cnew.name = newname.substring(newname.lastIndexOf('/') + 1);
								// newname is an absolute path, so cutting off local_path yields
								// the entry's path within the tree.
								cnew.path = newname.substring(local_path.length());
								cnew.modified = true;
								cnew.parent = local;
								cnew.transfer_finished = true;
								cnew.timestamp = cnew.systemTimestamp = (int) (file.lastModified() / 1000);
								cnew.state = CFSEntry.State.NeedsUpload;
								local_item.uncompsize = childOfRootEntry.uncompsize;
								local.children.put(cnew.name, cnew);
								local.modified = true;
								CloudFileManagerActivity.updateListView(true, 0);
							} else
							if (decision == 5)		// cancel
								return false;
						}
					} else if (childOfRootEntry.isDirectory() == true)		// if local_item is dir too or no local_item at all
					{
						// A new cloud directory with no local one: it is created on disk with the
						// cloud time and added as a local entry. The recursion below gets no
						// previous tree, so all its contents count as new.
						if (local_item == null)
						{
							File file = new File(local_path + childOfRootEntry.path);
							file.mkdirs();
							file.setLastModified((long) childOfRootEntry.timestamp * (long) 1000);
							// The disk time actually set is recorded on the cloud entry, since
							// setLastModified may round it or fail.
							childOfRootEntry.systemTimestamp = (int) (file.lastModified() / 1000);
							local_item = new CFSEntry();
							local_item.attributes = 16;			// directory
							local_item.name = childOfRootEntry.name;
							local_item.path = childOfRootEntry.path;
							local_item.modified = true;
							local_item.parent = local;
							local_item.transfer_finished = false;
							local_item.timestamp = childOfRootEntry.timestamp;
							local_item.children = new HashMap<String, CFSEntry>();
							local.children.put(local_item.name, local_item);
							local.modified = true;
							local_item.state = CFSEntry.State.NeedsDownload;
							CloudFileManagerActivity.updateListView(true, 0);
						}
						boolean res = PreSync(account_id, local_item, null, childOfRootEntry, local_path, createConflictIfAny, markStateInLocalAsWell);
						// After recursing, the directory itself is reset to Unknown; its contents
						// carry the real states.
						if (res)
							local_item.state = CFSEntry.State.Unknown;
						else
							return false;
						CloudFileManagerActivity.updateListView(false, 0);
					} else if (childOfRootEntry.transfer_finished)
					{
						// A new file in the cloud: add it locally for download
						CFSEntry item_to_download = new CFSEntry();
						// Only cloud files whose transfer finished are added for download.
						item_to_download.attributes = 128;		// file
						item_to_download.name = childOfRootEntry.name;
						item_to_download.path = childOfRootEntry.path;
						item_to_download.modified = false;
						item_to_download.parent = local;
						item_to_download.timestamp = childOfRootEntry.timestamp;
						item_to_download.compsize = childOfRootEntry.compsize;
						item_to_download.uncompsize = childOfRootEntry.uncompsize;
						item_to_download.modified = false;
						item_to_download.state = CFSEntry.State.NeedsDownload;
						item_to_download.transfer_finished = false;
						item_to_download.timestamp = childOfRootEntry.timestamp;
						CloudFileManagerActivity.updateListView(true, 0);
						local.children.put(item_to_download.name, item_to_download);
						local.modified = true;
					}
				} else if (local_item != null &&
						(new File( local_path + local_previous_item.path).exists()) == true )		// known before and still there locally
				{
					// Known before and still on disk: comparing against the previous sync shows
					// which side changed.
					if (childOfRootEntry.isDirectory() == true)		// if newest in cloud is dir too
					{
						boolean res = PreSync( account_id, local_item, local_previous_item, childOfRootEntry, local_path, createConflictIfAny, markStateInLocalAsWell);
						if (res==false)
							return false;
					} else if (childOfRootEntry.transfer_finished &&
							( childOfRootEntry.timestamp > local_previous_item.timestamp || local_item.transfer_finished == false ) )		// --> can download and overwrite
					{
						// Both the cloud and the local timestamps are newer than at the last sync:
						// a "modified" conflict, resolved like the added case above.
						if (local_item.timestamp > local_previous_item.timestamp)										// data is modified, and in cloud as well --> conflict!
						{
							if (markStateInLocalAsWell)
								local_item.state = CFSEntry.State.Conflict;
							if (createConflictIfAny == false)
								CloudFS.offerKeepBoth = true;
							else
							{
								String sMsgConflict = App.getContext().getString(R.string.conflictModified).replace("%@", local_item.name);
								String sCloud = formatChoice(childOfRootEntry, App.getContext().getString(R.string.cloud));
								String sLocal = formatChoice(local_item, App.getContext().getString(R.string.local));
								String sKeepBoth = App.getContext().getString(R.string.conflictKeepBoth);
								String sSkip = App.getContext().getString(R.string.conflictSkip);
								int decision;
								if (overallDecision == 2)			// keep latest
									decision = (childOfRootEntry.timestamp > local_item.timestamp ? 1 : 2);
								else if (overallDecision == 3)		// keep both
									decision = 3;
								else if (overallDecision == 4)		// ask each
									decision = ToastActivity.KeepChoiceMessageBox(sMsgConflict + ";" + sCloud + ";" + sLocal + ";" + sKeepBoth + ";" + sSkip);
								else
									decision = 4;
								if (decision == 1)
								{
									local_item.uncompsize = childOfRootEntry.uncompsize;
									local_item.state = CFSEntry.State.NeedsDownload;
								} else
								if (decision == 2)
									local_item.state = CFSEntry.State.NeedsUpload;
								else
								if (decision == 3)
								{
									local_item.state = CFSEntry.State.NeedsDownload;
									local_item.timestamp = childOfRootEntry.timestamp;
									local_item.systemTimestamp = 0;
									String newname = FileTransfer.getFreeFilename(local_path + local_item.path);
									File file = new File(newname);
									File file2 = new File(local_path + local_item.path);
									file2.renameTo(file);

									CFSEntry cnew = new CFSEntry();
									cnew.attributes = local_item.attributes;
									cnew.uncompsize = local_item.uncompsize;
									cnew.compsize = local_item.compsize;
									cnew.name = newname.substring(newname.lastIndexOf('/') + 1);
									cnew.path = newname.substring(local_path.length());
									cnew.modified = true;
									cnew.parent = local;
									cnew.transfer_finished = true;
									cnew.timestamp = cnew.systemTimestamp = (int) (file.lastModified() / 1000);
									cnew.state = CFSEntry.State.NeedsUpload;
									local_item.uncompsize = childOfRootEntry.uncompsize;
									local.children.put(cnew.name, cnew);
									local.modified = true;
									CloudFileManagerActivity.updateListView(true, 0);
								} else if (decision == 5)        // cancel
									return false;
							}
						} else
						{
							// Only the cloud side changed, so the file is downloaded.
							local_item.state = CFSEntry.State.NeedsDownload;
							local_item.uncompsize = childOfRootEntry.uncompsize;
							local_item.compsize = childOfRootEntry.compsize;
							CloudFileManagerActivity.updateListView(false, 0);
						}
					} else
 						local_item.state = CFSEntry.State.Uptodate;
				} else		// known before, but gone locally
				{
					// Known before but missing on disk, so it was deleted locally. A placeholder
					// entry keeps the name in the tree so the choice can be recorded on it.
					if( local_item == null )
					{
						local_item = new CFSEntry();
						local_item.attributes = childOfRootEntry.attributes;
						local_item.name = childOfRootEntry.name;
						local_item.path = childOfRootEntry.path;
						local_item.children = new HashMap<String,CFSEntry>();
						local_item.parent = local;
						local.children.put(local_item.name, local_item);
					}
					// A delete chosen in an earlier sync is carried over without asking again.
					if (local_previous_item.state == CFSEntry.State.NeedsDelete)
						local_item.state = CFSEntry.State.NeedsDelete;
					else
					{
						if (markStateInLocalAsWell)
							local_item.state = CFSEntry.State.Conflict;
						if (createConflictIfAny == false)
							CloudFS.offerKeepNone = true;
						else
						{
							String sMsgConflict = App.getContext().getString(R.string.conflictDeletedLocal).replace("%@", childOfRootEntry.name);
							String sDelete = App.getContext().getString(R.string.delete);
							String sCloud = formatChoice(childOfRootEntry, App.getContext().getString(R.string.cloud));
							String sSkip = App.getContext().getString(R.string.conflictSkip);
							int decision;
							// For this conflict, keep latest and keep both both mean keeping the
							// cloud copy (2). Any other unhandled value gives 4, which returns
							// false and aborts PreSync.
							if (overallDecision == 1)			// delete
								decision = 1;
							else if (overallDecision == 2 || overallDecision == 3)
								decision = 2;
							else if (overallDecision == 4)		// ask each
								decision = ToastActivity.KeepChoiceMessageBox(sMsgConflict + ";" + sDelete + ";" + sCloud + ";" + sSkip);
							else
								decision = 4;
							if (decision == 1)
							{
								local_item.state = CFSEntry.State.NeedsDelete;
								local_previous_item.state = CFSEntry.State.NeedsDelete;      // so that we never ask again the user
							} else if (decision == 2)
							{
								// Recreates the parent folder on disk before the download.
								new File(local_path + local.path).mkdirs();
								local_item.state = CFSEntry.State.NeedsDownload;
								local_item.timestamp = childOfRootEntry.timestamp;
								local_item.compsize = childOfRootEntry.compsize;
								local_item.uncompsize = childOfRootEntry.uncompsize;
								CloudFileManagerActivity.updateListView(true, 0);
								if (local_item.isDirectory())
								{
									new File(local_path + local_item.path).mkdirs();
									local_previous_item.children.clear();   // we create a completely new directory, interpret also all files as fresh
									boolean res = PreSync(account_id, local_item, local_previous_item, childOfRootEntry, local_path, createConflictIfAny, markStateInLocalAsWell);
									if (res == false)
										return false;
								}
							} else if (decision == 4)        // cancel
								return false;
							CloudFileManagerActivity.updateListView(true, 0);
						}
					}
				}
			}
		}

		if (local_previous!=null)
		{
			// Iterate through local_previous and handle the items which do not exist in the cloud anymore
			Iterator<CFSEntry> i = local_previous.children.values().iterator();
			while (i.hasNext())
			{
				CFSEntry root_entry = i.next();
				CFSEntry cloud_item = null;
				if (cloud!=null)
					cloud_item=cloud.children.get(root_entry.name);
				CFSEntry local_item = null;
				if (local!=null)
					local_item = local.children.get(root_entry.name);

				// Previously synced and now gone from the cloud, but still local and not already
				// in conflict: a "deleted in cloud" conflict.
				if (cloud_item==null && local_item!=null &&
					local_item.state != CFSEntry.State.Conflict)
				{
					if (markStateInLocalAsWell)
						local_item.state = CFSEntry.State.Conflict;
					if (createConflictIfAny == false)
						CloudFS.offerKeepNone = true;
					else
					{
						String sMsgConflict = App.getContext().getString(R.string.conflictDeletedCloud).replace("%@", local_item.name);
						String sDelete = App.getContext().getString(R.string.delete);
						String sLocal = formatChoice(local_item, App.getContext().getString(R.string.local));
						String sSkip = App.getContext().getString(R.string.conflictSkip);
						int decision;
						// Same mapping as the deleted-locally case: 1 deletes the local copy, 2
						// re-uploads it, 4 aborts.
						if (overallDecision == 1)			// delete
							decision = 1;
						else if (overallDecision == 2 || overallDecision == 3)
							decision = 2;
						else if (overallDecision == 4)		// ask each
							decision = ToastActivity.KeepChoiceMessageBox(sMsgConflict + ";" + sDelete + ";" + sLocal + ";" + sSkip);
						else
							decision = 4;
						if (decision == 1)
						{
							// Removes the files from disk and the entry from local; changing
							// local.children here is possible because this loop iterates
							// local_previous.
							DeleteLocalChildren(local_path, local_item);
							local.children.remove(local_item.name);

							CloudFileManagerActivity.updateListView(true, 0);
						} else if (decision == 2)
						{
							// keep the local item, it shall then be created freshly in the cloud
							local_item.state = CFSEntry.State.NeedsUpload;
							CloudFileManagerActivity.updateListView(false, 0);
						} else if (decision == 4)        // cancel
							return false;
					}
				}
			}
		}

		// Pass three covers local entries not yet scheduled for download, delete or conflict.
		Iterator<CFSEntry> i = local.children.values().iterator();
		while (i.hasNext())
		{
			CFSEntry childOfRootEntry = i.next();
			if( childOfRootEntry.state != CFSEntry.State.NeedsDownload &&
				childOfRootEntry.state != CFSEntry.State.NeedsDelete &&
				childOfRootEntry.state != CFSEntry.State.Conflict)
			{
				CFSEntry local_previous_item = (local_previous==null ? null : local_previous.children.get(childOfRootEntry.name));
				CFSEntry cloud_item = (cloud==null ? null : cloud.children.get(childOfRootEntry.name));
				if( cloud_item==null )			// rules: a) not there means: upload
				{
					childOfRootEntry.state = CFSEntry.State.NeedsUpload;		// means: create file there
					// A directory missing from the cloud is walked with no cloud tree, so every
					// entry inside it is marked NeedsUpload.
					if( childOfRootEntry.isDirectory() )
						if( !PreSync(account_id, childOfRootEntry, local_previous_item, null, local_path, createConflictIfAny, markStateInLocalAsWell) )
							return false;
				}
				else if (childOfRootEntry.isDirectory() && childOfRootEntry.transfer_finished==true)		// rules: b) also in cloud as dir? --> recursively same check again
				{
					if( PreSync(account_id, childOfRootEntry, local_previous_item, cloud_item, local_path, createConflictIfAny, markStateInLocalAsWell) == false )
						return false;
				}
				else if( (childOfRootEntry.timestamp > cloud_item.timestamp ||
						cloud_item.transfer_finished==false) &&
						childOfRootEntry.transfer_finished==true )	// rules: c) newer than cloud or cloud not finished: upload (again)
				{
					childOfRootEntry.state = CFSEntry.State.NeedsUpload;
					CloudFileManagerActivity.updateListView(false, 0);
				}
				// Anything left without a pending state and not flagged modified is up to date.
				if( childOfRootEntry.state == CFSEntry.State.NeedsUpload ||
					childOfRootEntry.state == CFSEntry.State.NeedsDownload ||
					childOfRootEntry.state == CFSEntry.State.NeedsDelete ||
					childOfRootEntry.state == CFSEntry.State.Conflict ||
					childOfRootEntry.modified == true )		// is already an outdated or a fresh file in the queue?
				;
				else
				{
					childOfRootEntry.state = CFSEntry.State.Uptodate;
					CloudFileManagerActivity.updateListView(false, 0);
				}
			}
		}
		return true;
	}

	/**
	 * Applies the states set by PreSync by walking source and mirroring changes into dest. With
	 * doDownloads true it only downloads NeedsDownload files and recurses into directories dest
	 * already has. With false it also creates missing directories in dest, uploads NeedsUpload
	 * files and deletes NeedsDelete entries from the cloud. Returns false on cancel or early
	 * failure, otherwise whether App.mFiletransferErrCode is 0.
	 */
	public static boolean DoSync(final int account_id, CFSEntry source, CFSEntry dest, final String local_path, boolean doDownloads)
	{
		if (ProgressActivity.mProgressCanceled )
			return false;

		// Removals are collected and applied after the loop, because removing from the map being
		// iterated would throw ConcurrentModificationException.
		ArrayList<CFSEntry> list_of_children_to_remove = new ArrayList<CFSEntry>();
		Iterator<CFSEntry> i = source.children.values().iterator();
		while (i.hasNext())
		{
			CFSEntry childOfRootEntry = i.next();
			CFSEntry dest_item = null;
			if (dest.children!=null &&
				dest.children.size()>0)
				dest_item = dest.children.get(childOfRootEntry.name);

			if( childOfRootEntry.isDirectory() )
			{
				// Every directory not marked for deletion is created on disk, even in the download
				// phase.
				if( childOfRootEntry.state != CFSEntry.State.NeedsDelete)
					new File( local_path + childOfRootEntry.path ).mkdirs();

				// In the upload phase, a directory that exists only in source gets an empty
				// counterpart in dest so its contents can be added under it.
				if( dest_item == null &&	// does only exist in source
					doDownloads == false )
				{
					dest_item = new CFSEntry();
					dest_item.name = childOfRootEntry.name;
					dest_item.path = childOfRootEntry.path;
					dest_item.parent = dest;
					dest_item.attributes = childOfRootEntry.attributes;
					dest_item.children = new HashMap<String,CFSEntry>();
					dest.children.put(dest_item.name, dest_item);
					dest.modified = true;
				}

				if( dest_item != null )
				{
					boolean result = DoSync(account_id, childOfRootEntry, dest_item, local_path, doDownloads);
					if( result==false )
						return false;
					// Once its contents are handled, a deleted directory is removed from dest and
					// scheduled for removal from source; otherwise it is marked up to date.
					if( childOfRootEntry.state == CFSEntry.State.NeedsDelete)
					{
						dest_item.parent.children.remove(dest_item.name);
						list_of_children_to_remove.add(childOfRootEntry);
					}
					else
						childOfRootEntry.state = CFSEntry.State.Uptodate;
					CloudFileManagerActivity.updateListView(false, 0);
				}
			}
			else
			{
				if (childOfRootEntry.state == CFSEntry.State.NeedsDownload)
				{
					// The cloud object is named by the hash of the dest entry's path; dest_item
					// comes from the cloud tree, where PreSync found the file.
					String dest_item_hash = GetFilenameHash(dest_item.path,true);
					childOfRootEntry.transfer_finished = false;
					childOfRootEntry.modified = true;
					childOfRootEntry.state = CFSEntry.State.Downloading;
					CloudFileManagerActivity.updateListView(false, 0);
					String fn = local_path + childOfRootEntry.path;
					// Any old local copy is removed before the download so the file is written
					// fresh.
					new File(fn).delete();	// at least (re-)write it
					FileTransfer ft = new FileTransfer(account_id);
					boolean ok = ft.CreateReadFileFromCloudThread(fn, dest_item_hash, childOfRootEntry.path, childOfRootEntry, null);
					if (ok)
					{
						// The disk time set by the download is copied into dest so the next sync
						// can compare it.
						dest_item.systemTimestamp = childOfRootEntry.systemTimestamp;
						childOfRootEntry.state = CFSEntry.State.Uptodate;
						CloudFileManagerActivity.updateListView(false, childOfRootEntry.uncompsize);
					}
					else
					{
						new File(fn).delete();	// prevent 0-byte files in case of error
					}
					if( ProgressActivity.mProgressCanceled )
						return false;
				}
				else if( doDownloads==false )
				{
					if (childOfRootEntry.state == CFSEntry.State.NeedsUpload)
					{
						// A new dest entry replaces any existing one of the same name, and dest's
						// own timestamp takes this file's, so the directory record reflects the
						// change.
						dest_item = new CFSEntry();
						dest_item.name = childOfRootEntry.name;
						dest_item.path = childOfRootEntry.path;
						dest_item.parent = dest;
						dest_item.attributes = childOfRootEntry.attributes;
						dest_item.timestamp = childOfRootEntry.timestamp;
						dest.children.put(dest_item.name, dest_item);
						dest.timestamp = childOfRootEntry.timestamp;
						dest.modified = true;

						if ( !childOfRootEntry.isDirectory() )
						{
							dest_item.uncompsize = childOfRootEntry.uncompsize;	// just for the progress bar
							String fn = local_path + childOfRootEntry.path;
							// dest_item.path equals the source path, so this hash names the same
							// cloud object a later download uses.
							String source_item_hash = GetFilenameHash(dest_item.path,true);
							childOfRootEntry.state = CFSEntry.State.Uploading;
							CloudFileManagerActivity.updateListView(false, 0);
							FileTransfer ft = new FileTransfer(account_id);
							boolean ok = ft.CreateWriteFileToCloudThread(fn, source_item_hash, dest_item.path, dest_item, null);
							if(ok)
							{
								childOfRootEntry.state = CFSEntry.State.Uptodate;
								CloudFileManagerActivity.updateListView(false, childOfRootEntry.uncompsize);
								// After each successful upload, the whole tree from dest's root is
								// published as the directory list, so completed uploads stay
								// recorded if the sync stops later.
								CFSEntry root = dest;
								while (root.parent != null)
									root = root.parent;
								PutCloudDirs(account_id, root, true); // intermediately store
							}
							if (ProgressActivity.mProgressCanceled)
								return false;
						} else
						{
							dest.modified = true;
							dest.transfer_finished = false;
							dest.children = new HashMap<String, CFSEntry>();
						}
					} else
					{
						if (childOfRootEntry.state == CFSEntry.State.NeedsDelete)
						{
							childOfRootEntry.state = CFSEntry.State.Deleting;
							boolean ok = false;
							if (dest_item != null)
							{
								// DelEntryFromCloud also removes dest_item from its parent and
								// needs the write lock, which Sync2017 holds during this phase.
								ok = DelEntryFromCloud(account_id, dest_item, 0);
								if( ok==false && App.mFiletransferErrCode != 0 )
									return false;
							}
							if (ok)
								list_of_children_to_remove.add(childOfRootEntry);							// mark for removal!
							CloudFileManagerActivity.updateListView(false, 0);
						}
					}
				}
			}
			// neither in the cloud nor locally anymore: don't carry it over
			if( dest_item != null ||
				(new File( local_path + childOfRootEntry.path)).exists() == true )
				{}
			else
				list_of_children_to_remove.add(childOfRootEntry);							// mark for removal!
		}

		if( list_of_children_to_remove.size() > 0 )
		{
			i = list_of_children_to_remove.iterator();
			while (i.hasNext())
			{
				CFSEntry childOfRootEntry = i.next();
				// Each entry is removed from its own parent's map.
				childOfRootEntry.parent.children.remove(childOfRootEntry.name);
			}

			CloudFileManagerActivity.updateListView(true, 0);
		}
		return (App.mFiletransferErrCode == 0);
	}

	/**
	 * Copies each local entry's systemTimestamp onto the cloud entry of the same name,
	 * recursively, and copies NeedsDelete (otherwise Unknown) onto matching directories. The cloud
	 * entry gets the local value only when the local timestamp is not older than the cloud's and
	 * the disk time is newer than the local timestamp; otherwise it gets 0. Example: local 100/150
	 * against cloud 100 gives 150, while local 90 against cloud 100 gives 0.
	 */
	public static void TransferLocalSystemTimestamps(CFSEntry src, CFSEntry cloud)
	{
		Iterator<CFSEntry> i = src.children.values().iterator();
		while (i.hasNext())
		{
			CFSEntry childOfRootEntrySrc = i.next();
			CFSEntry childOfRootEntryCloud = null;
			if (cloud!=null)
				childOfRootEntryCloud = cloud.children.get(childOfRootEntrySrc.name);
			if (childOfRootEntryCloud==null)
				continue;

			if (childOfRootEntrySrc.isDirectory())
			{
				TransferLocalSystemTimestamps(childOfRootEntrySrc, childOfRootEntryCloud);
				if( childOfRootEntrySrc.state == CFSEntry.State.NeedsDelete )
					childOfRootEntryCloud.state = CFSEntry.State.NeedsDelete;
				else
					childOfRootEntryCloud.state = CFSEntry.State.Unknown;

			}
			if( (childOfRootEntrySrc.timestamp < childOfRootEntryCloud.timestamp) ||
				(childOfRootEntrySrc.systemTimestamp <= childOfRootEntrySrc.timestamp) )
			{	// cloud has a newer timestamp, or the system timestamp is not newer than the timestamp
				childOfRootEntryCloud.systemTimestamp = 0;
			}
			else
			{
				childOfRootEntryCloud.systemTimestamp = childOfRootEntrySrc.systemTimestamp;
			}
		}
	}

	/**
	 * The reverse direction: where a cloud entry and the guiTree entry of the same name share the
	 * same positive systemTimestamp, the cloud entry takes guiTree's timestamp. Directories are
	 * walked recursively, and names missing from cloudTree are skipped.
	 */
	public static void TransferLocalSystemTimestampsBack(CFSEntry guiTree, CFSEntry cloudTree)
	{
		Iterator<CFSEntry> i = guiTree.children.values().iterator();
		while (i.hasNext())
		{
			CFSEntry guiChild = i.next();
			CFSEntry cloudChild = null;
			if (cloudTree!=null)
				cloudChild = cloudTree.children.get(guiChild.name);
			if (cloudChild==null)
				continue;

			if( cloudChild.isDirectory() )
				TransferLocalSystemTimestampsBack(guiChild, cloudChild);
			if( cloudChild.systemTimestamp == guiChild.systemTimestamp &&
				 guiChild.systemTimestamp > 0 )
				cloudChild.timestamp = guiChild.timestamp;
		}
	}

	// @return: true = have lock, false = can't lock
	public static boolean GetGlobalCloudLock( final int account_id )
	{
		// Returns at once when this process already holds the lock; otherwise it waits for the
		// lock through GetGlobalLock. A failure with a transfer error code returns false silently,
		// and any other failure shows the read-only toast.
		if( mI_do_have_the_write_lock==false )
		{
			boolean success = GetGlobalLock( account_id, true );
			if( success == false && App.mFiletransferErrCode != 0 )
				return false;
			else
				if( success == false || mI_do_have_the_write_lock==false )
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.cloudReadOnly), 0, null);
					return false;
				}
		}
		return true;
	}

	/**
	 * Releases only a lock this process holds, by rewriting the lock file unlocked with the
	 * current tcd value. The flag is cleared even if that write fails.
	 */
	public static void ReleaseGlobalCloudLock( final int account_id )
	{
		if( mI_do_have_the_write_lock==true )
		{
			WriteGlobalLockFileToCloud( account_id, false );
			mI_do_have_the_write_lock = false;
		}
	}

    // @return:	true = have lock, false = no lock
    public static boolean GetGlobalLock( final int account_id, boolean waitForLock )
    {
		// Polls the lock file until this device owns the lock or the user cancels. The file
		// carries the tags cll (1 = locked), tcd (directory-list time), fip (device id of the
		// holder) and own (owner text shown to others). If another device holds the lock, a wait
		// dialog is shown once and the file is polled again every 5 seconds, and the user may take
		// over or cancel. A free lock, or one already ours, is claimed by writing the file.
		mProgressCanceledByUser = false;
		mIgnoreWriteLockButtonPushed = false;
		int cycle = 0;
		do
		{
			// Reset so a file without a tcd tag leaves 0, which makes Sync2017 read the cloud
			// tree.
			mTimestampCloudDirsWrittenToCloud = 0;
			int filetransfer_errcode[] = new int[1];
			FileTransfer filetransfer = new FileTransfer(account_id);
			byte bs[] = filetransfer.ReadFileFromCloud( "0C57348AF6724HED478923ADFE894894", filetransfer_errcode );
			if( bs==null && App.mFiletransferErrCode!=0 )
				return false;
			if (bs != null)
			{
				String str = null;
				try
				{
					str = new String(bs, "UTF-8");
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				if (str!=null)
				{
					// The device's ANDROID_ID identifies the holder and is compared with the fip
					// tag.
					String hashed_phone_no = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
					// answer is allowed to be without any tag, then assume "not locked"
					boolean _is_locked = false;
					int pos_begin = str.indexOf("<cll>");
					int pos_end = str.indexOf("</cll>");
					if( pos_begin != -1 &&
						pos_end != -1 )
					{
						String sa = str.substring(pos_begin+5, pos_end);
						long l = Long.parseLong(sa);
						if( l==1 )
							_is_locked = true;
					}
					pos_begin = str.indexOf("<tcd>");
					pos_end = str.indexOf("</tcd>");
					if( pos_begin != -1 &&
						pos_end != -1 )
					{
						String sa = str.substring(pos_begin+5, pos_end);
						// Parsed here so the lock write below carries the same value forward.
						mTimestampCloudDirsWrittenToCloud = Long.parseLong(sa);
					}
					pos_begin = str.indexOf("<fip>");
					pos_end = str.indexOf("</fip>");
					String from_IMEI = "";
					if( pos_begin != -1 &&
						pos_end != -1 )
						from_IMEI = str.substring(pos_begin+5, pos_end);
					pos_begin = str.indexOf("<own>");
					pos_end = str.indexOf("</own>");
					String from_telephonenr = "";
					if( pos_begin != -1 &&
						pos_end != -1 )
						from_telephonenr = str.substring(pos_begin+5, pos_end);
					boolean locked_by_me = hashed_phone_no.equals(from_IMEI);
					if (_is_locked && !locked_by_me)
					{				// locked by another device
						if (waitForLock)
						{
							// The dialog runs on a separate thread so this loop can keep polling;
							// its result arrives through the two static flags.
							if (cycle == 0)
							{
								final String owner = from_telephonenr;
								Thread thrdWait = new Thread(new Runnable()
								{
									public void run()
									{
										String sMsgOwnerBusy = App.getContext().getString(R.string.cloudReadOnly) + "\n" +
												App.getContext().getString(R.string.isWriteLocked) + "\n" +
												owner + "\n" +
												App.getContext().getString(R.string.pleaseWait) + "\n" + "\n";
										int r = ToastActivity.PleaseWaitMessageBox(sMsgOwnerBusy + App.getContext().getString(R.string.ignoreWriteLock));
										if( r == 1 )
											mIgnoreWriteLockButtonPushed = true;
										else
											if (r == 2)
												mProgressCanceledByUser = true;
									}
								});
								thrdWait.start();
								cycle = 1;
							}
							if (!mProgressCanceledByUser && !mIgnoreWriteLockButtonPushed)
							{
								try
								{
									Thread.sleep(5000);
								} catch (InterruptedException e)
								{
								}
							}
							if (mProgressCanceledByUser)
								return false;
							// Take-over: the lock file is overwritten with this device as holder,
							// which ends the loop.
							if (mIgnoreWriteLockButtonPushed)
							{
								if (!WriteGlobalLockFileToCloud( account_id, true ))
									return false;
								mI_do_have_the_write_lock = true;
							}
						}
					}
					else
					{				// no lock at all, or locked by ourselves
						// The lock became free while the wait dialog was showing, so the dialog is
						// dismissed.
						if (cycle != 0)
						{
							AlertDialog msgBox = ToastActivity.mMsgBoxAlert;
							if (msgBox != null)
							{
								msgBox.dismiss();
								ToastActivity.mMessageBoxIsOpen = false;
							}
						}
						// A file that already shows our own lock is not rewritten.
						if ((!locked_by_me || !_is_locked) && !WriteGlobalLockFileToCloud( account_id, true ))
							return false;
						mI_do_have_the_write_lock = true;
					}
				}
			}
			else		// unexisting global lock means no lock at all, go ahead:
				if( filetransfer_errcode[0] < 400 ||
					filetransfer_errcode[0] == 404 || filetransfer_errcode[0] == 405 || filetransfer_errcode[0] == 409 )
				{
					// With no lock file, a status below 400 or one of 404, 405 or 409 counts as
					// "no lock yet" and the lock is created; other errors lead to another poll.
					if( !WriteGlobalLockFileToCloud( account_id, true) )
						return false;
					mI_do_have_the_write_lock = true;
				}
		} while (mI_do_have_the_write_lock==false && ProgressActivity.mProgressCanceled==false && mProgressCanceledByUser==false);
		return mI_do_have_the_write_lock;
    }

	/**
	 * Reads only the tcd value from the lock file into mTimestampCloudDirsWrittenToCloud; the lock
	 * state is ignored. If no file exists and no error is set, it first writes an unlocked lock
	 * file and reads again. Returns false with a "can't connect" toast if the file still can't be
	 * read.
	 */
	static private boolean GetGlobalLockFileTime(final int account_id)
	{
		mTimestampCloudDirsWrittenToCloud = 0;
		int filetransfer_errcode[] = new int[1];
		FileTransfer filetransfer = new FileTransfer(account_id);
		byte bs[] = filetransfer.ReadFileFromCloud(
				"0C57348AF6724HED478923ADFE894894",
				filetransfer_errcode);
		if (bs==null) {
			if(App.mFiletransferErrCode==0)	// no lock file yet: write one and read it again
				if( WriteGlobalLockFileToCloud(account_id, false) )
					bs = filetransfer.ReadFileFromCloud("0C57348AF6724HED478923ADFE894894", filetransfer_errcode);
			if (bs==null) {
				XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.cant_connect));
				return false;
			}
		}
		{
			String str = null;
			try
			{
				str = new String(bs, "UTF-8");
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			if (str!=null) {
				int pos_begin = str.indexOf("<tcd>");
				int pos_end = str.indexOf("</tcd>");
				if (pos_begin != -1 &&
						pos_end != -1) {
					String sa = str.substring(pos_begin+5, pos_end);
					mTimestampCloudDirsWrittenToCloud = Long.parseLong(sa);
				}
			}
        }
		return true;
	}


	/**
	 * Writes the lock file as fip (device id), cll (1 or 0), tcd (the current
	 * mTimestampCloudDirsWrittenToCloud, republished on every write) and own (name, phone and
	 * local time on separate lines). Returns true when the cloud write reports a positive result.
	 */
	static private boolean WriteGlobalLockFileToCloud( final int account_id, boolean lock )
	{
		String hashed_phone_no = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		String timestamp = "";
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
		timestamp = sdf.format(cal.getTime());
		String eigentuemer_kopf_s = "<fip>";
		eigentuemer_kopf_s += hashed_phone_no;
		eigentuemer_kopf_s += "</fip>";
		String eigentuemer_fuss_s = "<cll>";
		eigentuemer_fuss_s += (lock ? "1" : "0");
		eigentuemer_fuss_s += "</cll>";
		eigentuemer_fuss_s += "<tcd>";
		eigentuemer_fuss_s += mTimestampCloudDirsWrittenToCloud;
		eigentuemer_fuss_s += "</tcd>";
		eigentuemer_fuss_s += "<own>";
		eigentuemer_fuss_s += App.mName;
		eigentuemer_fuss_s += '\n';
		eigentuemer_fuss_s += App.mPhone;
		eigentuemer_fuss_s += '\n';
		eigentuemer_fuss_s += timestamp;
		eigentuemer_fuss_s += "</own>";
		FileTransfer filetransfer = new FileTransfer(account_id);
		// getBytes() uses the platform default charset, which on Android is UTF-8, the charset the
		// readers decode with.
		long possible_error = filetransfer.WriteFileToCloud("0C57348AF6724HED478923ADFE894894", (eigentuemer_kopf_s + eigentuemer_fuss_s).getBytes(), null);
		return (possible_error > 0);
	}

	/**
	 * Tallies pending transfers over a tree marked by PreSync. Sync2017 uses remainingBytes for
	 * the progress total and remainingDownBytes for the free-space check.
	 */
	public static class ProgressEstimator
	{
		int remainingUploads, remainingDownloads, remainingConflicts;
		long remainingUpBytes, remainingDownBytes;
		/**
		 * Assumed rates in bytes per second, used only for remainingTime; for example, a 1 MiB
		 * upload adds 1,048,576 / 2,048 = 512 seconds.
		 */
		long effectiveUploadSpeed  = 2*1024;   // 2KB/sec up
		long effectiveDownloadSpeed = 16*1024; // 16KB/sec down
		long remainingTime;

		private void addRemainingEffort(CFSEntry root_entry)
		{
			// The entry passed in is counted when it is itself pending, so directories add to the
			// counts but never to the byte totals.
			if( root_entry.state == CFSEntry.State.NeedsUpload )
				remainingUploads++;
			else if( root_entry.state == CFSEntry.State.NeedsDownload )
				remainingDownloads++;

			Iterator<CFSEntry> i = root_entry.children.values().iterator();
			while( i.hasNext() )
			{
				CFSEntry childOfRootEntry = i.next();
				if( childOfRootEntry.isDirectory() )
					addRemainingEffort(childOfRootEntry);
				else
				{
					if( childOfRootEntry.state == CFSEntry.State.NeedsUpload )
					{
						remainingUploads++;
						remainingUpBytes += childOfRootEntry.uncompsize;
						remainingTime += childOfRootEntry.uncompsize / effectiveUploadSpeed;
					}
					else if( childOfRootEntry.state == CFSEntry.State.NeedsDownload )
					{
						remainingDownloads++;
						remainingDownBytes += childOfRootEntry.uncompsize;
						remainingTime += childOfRootEntry.uncompsize / effectiveDownloadSpeed;
					}
					else if( childOfRootEntry.state == CFSEntry.State.Conflict )
						remainingConflicts++;
				}
			}
		}

		/**
		 * Resets every counter before walking the tree from local, so one estimator can be reused
		 * across rounds of the sync loop.
		 */
		public void calculateRemainingEffort( CFSEntry local )
		{
			remainingUploads = remainingDownloads = remainingConflicts = 0;
			remainingUpBytes = remainingDownBytes = 0;
			remainingTime = 0;
			addRemainingEffort(local);
		}

		public long remainingBytes()
		{
			return remainingUpBytes + remainingDownBytes;
		}
	}

}
