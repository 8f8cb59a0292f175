package com.zenrolia.songbook.util;

import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.data.Songs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class synchronizes a directory with Dropbox. The state of the synced files is stored in a file called .dropboxsync that is part of the directory.
 * 
 * General sync algorithm:<br>
 * First the remote directory is checked for differences using the revisions.<br>
 * If a remote file is not in the sync state, we check the local modification time against the remote modified time: if the dropbox change
 * is more recent than the local modification, we download it. Otherwise we upload the local changes.<br>
 * If the file exists in the remote directory but the revision is different, we download the remote version.<br>
 * If a file exists remotely that has been deleted locally, we delete this file remotely.<br>
 * If a file exists locally that has been deleted remotely, we delete this file locally.<br>
 * 
 * After this we are basically in sync.<br>
 * Now we loop over the local files:<br>
 * Any new local file gets uploaded.<br>
 * Any existing local file that has a newer time stamp than the sync time stamp gets uploaded.
 *
 */
public class DirectorySync extends AsyncTask<Void, Object, Boolean> {
	private final 	File mPath;
	private 		Map<String, String> directoryState;
	/**
	 * Maps file name to the remote revision to record once the download is done.
	 */
	private final Map<String, String> filesToDownload = new HashMap<String, String>();
	private final List<String> filesToUpload = new ArrayList<String>();
	private final List<String> filesToDelete = new ArrayList<String>();
	private final List<AsyncTask<Void, Object, Boolean>> subtasks = new ArrayList<AsyncTask<Void, Object, Boolean>>();
	private final Boolean isRoot;
	private long lastModifiedSyncFile;
	private int activeTaskCount;
	private String err;

	public static interface SyncFinishHandler{
		public void finished();
		public void finishedWithError(String msg);
		public void progress(int msgid, String obj);
	}
	public SyncFinishHandler syncFinishHandler;

	private final SyncFinishHandler subsyncFinishHandler = new SyncFinishHandler(){
		@Override
		public void finished() {
			// Called by a subtask and decrements this (parent) task's counter. The final
			// finished() goes out only when the parent and all subtasks are done.
			activeTaskCount--;
			if(activeTaskCount<=0 && syncFinishHandler!=null)
				syncFinishHandler.finished();
		}

		@Override
		public void finishedWithError(String msg) {
			if(syncFinishHandler!=null)
				syncFinishHandler.finishedWithError(msg);
		}

		@Override
		public void progress(int msgid, String obj) {
			if(syncFinishHandler!=null)
				syncFinishHandler.progress(msgid, obj);
		}
	};


	private static final int FILE_LIMIT = 10000;
	private static final String DROPBOXSYNCFILE = ".dropboxsync";

	public static void updateFileOnDropbox(final File localFile){
		AsyncTask<Void, Object, Boolean> task = new AsyncTask<Void, Object, Boolean>(){
			@Override
			protected Boolean doInBackground(Void... params) {

				String dbfile = localFile.getName();
				Log.v("SongBook", "Uploading to Dropbox: "+dbfile);
				// Reads the parent directory's state, updates this one entry and writes it back.
				// Errors are only logged, and the task always returns true.
				HashMap<String, String> directoryState = loadDirectoryState(localFile.getParentFile());
				FileInputStream fis = null;

				try{

					fis = new FileInputStream(localFile);

					DropboxAPI.Entry newEntry = Main.mDBApi.putFileOverwrite(fullDBPath(localFile.getParentFile(),dbfile),
							fis, localFile.length(), null);
					directoryState.put(dbfile, newEntry.rev);
					saveDirectoryState(localFile.getParentFile(), directoryState);
				}
				catch(DropboxException e){
					Log.e("SongBook", "Could not upload "+dbfile+" to dropbox", e);
				}
				catch(FileNotFoundException e){
					Log.e("SongBook", "Could not upload "+localFile+" to dropbox", e);
				}
				finally{
					if(fis!=null)
						try {
							fis.close();
						} catch (IOException e) {
						}
				}
				return true;
			}};
			task.execute((Void[])null);
	}
	public static void deleteFileOnDropbox(final File localFile){
		AsyncTask<Void, Object, Boolean> task = new AsyncTask<Void, Object, Boolean>(){
			@Override
			protected Boolean doInBackground(Void... params) {
				String dbfile = localFile.getName();
				Log.v("SongBook", "Deleting on Dropbox: "+dbfile);
				HashMap<String, String> directoryState = loadDirectoryState(localFile.getParentFile());
				try{
					Main.mDBApi.delete(fullDBPath(localFile.getParentFile(), dbfile));
					directoryState.remove(dbfile);
					saveDirectoryState(localFile.getParentFile(), directoryState);
				}
				catch(DropboxException e){
					Log.e("SongBook", "Could not delete "+dbfile+" on dropbox", e);
				}
				return true;
			}};
			task.execute((Void[])null);

	}

	public static void deleteDirectoryOnDropbox(final File localDir){
		AsyncTask<Void, Object, Boolean> task = new AsyncTask<Void, Object, Boolean>(){
			@Override
			protected Boolean doInBackground(Void... params) {
				String dbfile = localDir.getName();
				Log.v("SongBook", "Deleting directory on Dropbox: "+dbfile);
				try{
					// The directory is always addressed as a first-level folder under /SongBook.
					Main.mDBApi.delete("/SongBook/"+dbfile);
				}
				catch(DropboxException e){
					Log.e("SongBook", "Could not delete "+dbfile+" on dropbox", e);
				}
				return true;
			}};
			task.execute((Void[])null);

	}



	public DirectorySync(File directorypath, Boolean isRoot) {
		this.mPath = directorypath;
		this.isRoot = isRoot;
		loadDirectoryState();
		// Counts this task itself; onPostExecute decrements it again.
		activeTaskCount++;
	}
	@Override
	protected void onCancelled() {
		Log.v(getClass().getSimpleName(), "Directory Sync "+mPath+" CANCELLED");
		// Sent directly, without touching activeTaskCount.
		if(syncFinishHandler!=null) // on cancellation a finish message is still sent
			syncFinishHandler.finished();
	}
	public void cancelSync(){
		// cancel(false) does not interrupt a running call. The sync stops at its next
		// isCancelled() check.
		cancel(false);
		for(AsyncTask<Void, Object, Boolean> subtask: subtasks){
			((DirectorySync)subtask).cancelSync();
		}
	}
	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		if(syncFinishHandler!=null)
			syncFinishHandler.progress((Integer)values[0], (String)values[1]);
	}
	@Override
	protected Boolean doInBackground(Void... params) {
		DropboxAPI.Entry dirent;
		String path;
		if(isRoot)
			path = "/SongBook";
		else
			path = "/SongBook/"+mPath.getName();

		try{
			try{
				Main.mDBApi.createFolder(path);
			}
			catch(DropboxServerException e){
				// A 403 from createFolder is taken to mean the folder already exists. Every other
				// server error is rethrown.
				if(e.error!=DropboxServerException._403_FORBIDDEN)
					throw e;
			}
			// Lists up to FILE_LIMIT (10000) entries of the folder with their contents. Any
			// DropboxException from here on lands in the outer catch and ends this directory's
			// sync with false.
			dirent = Main.mDBApi.metadata(path, FILE_LIMIT, null, true, null);

			if(isCancelled())
				return true;
			reset();

			// Remote changes must be collected first. syncLocalChanges reads filesToDownload so it
			// does not upload a file queued for download. It also starts from directoryState after
			// remotely deleted files were removed from it.
			syncRemoteChanges(dirent);
			if(isCancelled())
				return true;
			syncLocalChanges();
			if(isCancelled())
				return true;		
			// Order is deletions, uploads, downloads. The state file is saved after every single
			// operation, so a cancelled or failed run keeps what it already finished.
			performRemoteChanges();
			// False if the listed path is not a folder.
			return dirent.isDir; // false if not a dir

		}
		catch(DropboxException e){
			Log.e("SongBook", "Cannot sync "+path, e);
			// Falls back to getMessage() and then toString(), so err is never null here.
			err = e.getLocalizedMessage();
			if(err==null) err = e.getMessage();
			if(err==null) err = e.toString();
			return false;
		}
	}
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		activeTaskCount--;
		if(syncFinishHandler!=null){
			// Success is reported only once this task and all subtasks are done. An error is
			// reported at once, whatever the count.
			if(activeTaskCount<=0 && Boolean.TRUE.equals(result))
				syncFinishHandler.finished();
			else if(err!=null && Boolean.FALSE.equals(result))
				syncFinishHandler.finishedWithError(err);
		}
	}

	private void reset(){
		filesToDownload.clear();
		filesToDelete.clear();
		filesToUpload.clear();
	}
	
	private void performRemoteChanges(){
		// perform remote deletions
		for(String dbfile: filesToDelete){
			try{
				Log.v("SongBook", "Deleting on Dropbox: "+dbfile);
				publishProgress(R.string.Deleting, dbfile);
				Main.mDBApi.delete(fullDBPath(dbfile));
				directoryState.remove(dbfile);
				saveDirectoryState();
				if(isCancelled())
					return;
			}
			catch(DropboxException e){
				Log.e("SongBook", "Could not delete "+dbfile+" on dropbox");
			}
		}
		// perform the uploads
		for(String dbfile: filesToUpload){
			File localFile = new File(mPath,dbfile);
			FileInputStream fis = null;
			try{

				Log.v("SongBook", "Uploading to Dropbox: "+dbfile);
				publishProgress(R.string.Uploading, dbfile);
				fis = new FileInputStream(localFile);

				DropboxAPI.Entry newEntry = Main.mDBApi.putFileOverwrite(fullDBPath(dbfile), 
						fis, localFile.length(), null);
				directoryState.put(dbfile, newEntry.rev);
				saveDirectoryState();
				if(isCancelled())
					return;
			}
			catch(DropboxException e){
				Log.e("SongBook", "Could not upload "+dbfile+" to dropbox",e);
			}
			catch(FileNotFoundException e){
				Log.e("SongBook", "Could not upload "+localFile+" to dropbox",e);
			}
			finally{
				if(fis!=null)
					try {
						fis.close();
					} catch (IOException e) {
					}
			}
		}

		// perform downloads, could be overwriting local files
		for(String dbfile: filesToDownload.keySet()){
			File localFile = new File(mPath, dbfile);
			String rev = filesToDownload.get(dbfile);
			FileOutputStream fos = null;
			boolean abort = false;
			try{
				Log.v("SongBook", "Downloading from Dropbox: "+dbfile);
				publishProgress(R.string.Downloading, dbfile);
				fos = new FileOutputStream(localFile);
				Main.mDBApi.getFile(fullDBPath(dbfile), null, fos, null);
				directoryState.put(dbfile, rev);
				saveDirectoryState();
				// The cancel check is stored so the stream is closed in finally before returning.
				abort = isCancelled();
			}
			catch(DropboxException e){
				// A failed download leaves a partial file. It is deleted and dropped from the
				// state, so the next sync sees it as a new remote file.
				Log.e("SongBook", "Could not download "+dbfile+" from dropbox", e);
				if(fos!=null){
					try {
						fos.close();
						fos = null;
					} catch (IOException e1) {
					}
				}
				localFile.delete();
				directoryState.remove(localFile.getName());
				saveDirectoryState();
			}
			catch(FileNotFoundException e){
				Log.e("SongBook", "Could not download "+localFile+" from dropbox",e);
				localFile.delete();
				directoryState.remove(localFile.getName());
				saveDirectoryState();
			}
			finally{
				if(fos!=null)
					try {
						fos.close();
					} catch (IOException e) {
					}
			}
			if(abort)
				return;
		}
	}
	private String fullDBPath(String dbfile){
		if(isRoot)
			return "/SongBook/"+dbfile;
		else
			return "/SongBook/"+mPath.getName()+"/"+dbfile;
	}
	private static String fullDBPath(File localPath, String dbfile){
		// The root is recognized by comparing with the configured songbook path, because a static
		// call has no isRoot field.
		boolean isRoot = Main.getPrefs(null).songBookPath.equals(localPath);
		if(isRoot)
			return "/SongBook/"+dbfile;
		else
			return "/SongBook/"+localPath.getName()+"/"+dbfile;
	}
	private void syncLocalChanges(){
		// tmp list of local files in directory
		Map<String, String> localCopy = new HashMap<String, String>(directoryState);

		File[] localFiles = mPath.listFiles();
		if(localFiles==null)
			return;
		publishProgress(R.string.Syncing, mPath.getName());
		for(File localFile: localFiles){
			if(localFile.getName().equals(DROPBOXSYNCFILE))
				continue;
			if(localFile.length()==0)
				continue;
			if(localFile.isDirectory()){
				// Only the root starts sub-directory tasks. A sub-directory that already has a
				// sync file, or that syncRemoteChanges has already started a task for, is skipped.
				boolean started = false;
				for(AsyncTask<Void, Object, Boolean> subtask: subtasks)
					started |= ((DirectorySync)subtask).mPath.equals(localFile);
				if(isRoot && !started && !new File(localFile, DROPBOXSYNCFILE).exists()){ // do not recurse more than one level deep
					Log.v("SongBook", "Syncing Dropbox with sub dir "+localFile);
					DirectorySync dirsync = new DirectorySync(localFile,false);
					dirsync.syncFinishHandler = subsyncFinishHandler;
					subtasks.add(dirsync);
					activeTaskCount++;
					dirsync.execute();
				}
			}
			else{
				String rev = directoryState.get(localFile.getName());
				if(rev==null){
					// if not already in list to download, put on the list
					if(!filesToDownload.containsKey(localFile.getName()))
						filesToUpload.add(localFile.getName());
				}
				else{
					// lastModifiedSyncFile was read in the constructor, before this run rewrites
					// the sync file. A known file is re-uploaded only if it changed after the
					// previous sync.
					if(localFile.lastModified()>lastModifiedSyncFile)
						if(!filesToDownload.containsKey(localFile.getName())) // do not upload what is queued for download
							filesToUpload.add(localFile.getName());
					localCopy.remove(localFile.getName());
				}
				if(isCancelled()){
					saveDirectoryState();
					return;
				}
			}
		}
		// Entries still left were in the saved state but are no longer on disk, so they were
		// deleted locally and are deleted remotely.
		for(String dbfile: localCopy.keySet()){
			if(!dbfile.equals(DROPBOXSYNCFILE)) // do not delete sync file
				filesToDelete.add(dbfile);
		}
	}

	private void syncRemoteChanges(DropboxAPI.Entry dirent){
		// tmp list of local files in directory
		Map<String, String> localCopy = new HashMap<String, String>(directoryState);

		publishProgress(R.string.Syncing, dirent.fileName());
		for(DropboxAPI.Entry ent: dirent.contents){
			if(ent.isDir){
				if(isRoot){
					File subdir = new File(mPath, ent.fileName());
					subdir.mkdir();
					Log.v("SongBook", "Syncing Dropbox with sub dir "+subdir);
					DirectorySync dirsync = new DirectorySync(subdir,false);
					dirsync.syncFinishHandler = subsyncFinishHandler;
					subtasks.add(dirsync);
					activeTaskCount++;
					dirsync.execute();
				}
			}
			else{
				String rev = directoryState.get(ent.fileName());
				if (ent.isDeleted){
					File localFile = new File(mPath,ent.fileName());
					if(localFile.delete()){ // do not give error message when the file does not exist
						directoryState.remove(localFile.getName()); // remove from saved state
					}
				}
				else if (rev==null){
					// if not existent or older locally, add to download list
					Date modified = RESTUtility.parseDate(ent.modified);
					File localFile = new File(mPath,ent.fileName());
					if(!localFile.exists() || new Date(localFile.lastModified()).before(modified))
						filesToDownload.put(ent.fileName(),ent.rev);

				}
				else if(!rev.equals(ent.rev)){ // changed revision
					filesToDownload.put(ent.fileName(),ent.rev);
				}
				// Entries still left afterwards are in the saved state but absent remotely.
				localCopy.remove(ent.fileName()); // this file is remote, so clear from temp copy
				if(isCancelled()){
					saveDirectoryState();
					return;
				}
			}
		}
		File[] localFiles = mPath.listFiles();
		if(localFiles!=null){
			for(File localFile: localFiles){
				String rev = localCopy.get(localFile.getName());
				// The file was synced before and is gone on Dropbox, so it is deleted locally.
				if(rev!=null){ // we have this file in the sync state but not on dropbox -> delete
					Log.v("SongBook", "Deleting local file "+localFile);
					if(localFile.delete()){ // do not give error message when the file does not exist
						directoryState.remove(localFile.getName()); // remove from saved state
					}	
				}
				else{
					if(localFile.length()==0){
						rev = directoryState.get(localFile.getName());
						if(rev!=null && !filesToDownload.keySet().contains(localFile.getName())){
							// use dropbox version
							filesToDownload.put(localFile.getName(), rev);
						}
					}
				}
				if(isCancelled()){
					saveDirectoryState();
					return;
				}
			}
		}
		saveDirectoryState();
	}

	@SuppressWarnings("unchecked")
	private static synchronized HashMap<String, String> loadDirectoryState(File path){
		File file = new File(path, DROPBOXSYNCFILE);
		ObjectInputStream input = null;

		try {
			// Only HashMap and String may be deserialized. Any other class throws
			// InvalidClassException, an IOException, which is logged, and an empty state is used.
			input = new ObjectInputStream(new FileInputStream (file)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!name.equals(HashMap.class.getName()) && !name.equals(String.class.getName()))
						throw new InvalidClassException(name, "Unexpected class in directory state");
					return super.resolveClass(desc);
				}
			};
			return (HashMap<String, String>)input.readObject();

		} catch(FileNotFoundException e){
			// ok, nothing there
		} catch (StreamCorruptedException e) {
			// ok as well, start with an empty state
		} catch (IOException e) {
			Log.e("SongBook", "Cannot read directorystate",e);
		} catch (ClassNotFoundException e) {
			// nothing to do
		} finally {
			if(input!=null)
				try {
					input.close();
				} catch (IOException e) {
				}
		}
		// Every failure ends here. With an empty state every local file counts as never synced.
		return new HashMap<String, String>();
	}
	private void loadDirectoryState(){
		File file = new File(mPath, DROPBOXSYNCFILE);
		lastModifiedSyncFile= file.lastModified();
		directoryState = loadDirectoryState(file.getParentFile());
	}

	private static synchronized void saveDirectoryState(File path, Object directoryState){
		File file = new File(path, DROPBOXSYNCFILE);
	
		ObjectOutputStream output = null;
		try {
			try {
				// Serialize the state map to disk
				output = new ObjectOutputStream(new FileOutputStream (file));
				output.writeObject(directoryState);
		    } catch(Exception e){
				Log.e("SongBook", "Cannot write directorystate",e);
				// Drops a half-written file; the next load then starts with an empty state.
				file.delete();
			}
			finally{ 
				if(output!=null)
					output.close();
			}
		}catch(IOException e){
			// really ignore
		}
	}


	private void saveDirectoryState(){
		saveDirectoryState(mPath, directoryState);
	}
	
	public static void removeSyncFiles(){
		// Without sync files the next sync treats every file as never synced. Covers the root and
		// its direct sub-directories only.
		File rootPath = Songs.getSongBookPath();
		new File(rootPath, DROPBOXSYNCFILE).delete();
		File[] topFiles = rootPath.listFiles();
		if(topFiles!=null){
			for(File subdir: topFiles){
				if(subdir.isDirectory()){
					new File(subdir, DROPBOXSYNCFILE).delete();
				}
			}
		}	
	}

}
