/*
 * Synchronizes a local song book directory with a folder on one of several remote storage
 * services, picking the service from the first login check that succeeds. createDirectorySync
 * builds an instance with a platform-specific TaskFactory, and sync() lists the local files and
 * then starts a remote listing task. That task's callback decides, file by file, whether to
 * upload, download or delete by comparing local, remote and a serialized per-directory state file,
 * which is updated after each successful transfer. Subdirectory instances reuse the root's task
 * factory and executor, and progress() adds their counters to the root's. State-file updates run
 * on one static single-thread executor, and cancel() shuts down the remote pool.
 */
package com.zenrolia.songbook.directorysync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.v2.DbxClientV2;
import com.google.api.services.drive.Drive;
import com.zenrolia.songbook.App;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.directorysync.dropbox.DropboxClientFactory;
import com.zenrolia.songbook.directorysync.dropbox.DropboxTaskFactory;
import com.zenrolia.songbook.directorysync.files.FilesLogin;
import com.zenrolia.songbook.directorysync.files.FilesTaskFactory;
import com.zenrolia.songbook.directorysync.googledrive.GoogleDriveClientFactory;
import com.zenrolia.songbook.directorysync.googledrive.GoogleDriveTaskFactory;
import com.zenrolia.songbook.directorysync.onedrive.OneDriveClientFactory;
import com.zenrolia.songbook.directorysync.onedrive.OneDriveTaskFactory;
import com.zenrolia.songbook.directorysync.owncloud.NextcloudLogin;
import com.zenrolia.songbook.directorysync.owncloud.OwnCloudTaskFactory;
import com.zenrolia.songbook.directorysync.sbcloud.FileDeleteSBCloudTask;
import com.zenrolia.songbook.directorysync.sbcloud.SBCloudLogin;
import com.zenrolia.songbook.directorysync.sbcloud.SBCloudTaskFactory;
import com.microsoft.graph.extensions.IGraphServiceClient;
import com.owncloud.android.lib.common.OwnCloudClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DirectorySync {
    /**
     * Names of the per-directory state files, one per platform. DROPBOXSYNCFILEOLD is only
     * detected and deleted; readBackup and writeBackup use DROPBOXSYNCFILE for Dropbox.
     */
    private static final String DROPBOXSYNCFILEOLD = ".dropboxsync";
    private static final String DROPBOXSYNCFILE = ".dropboxsync2";
    private static final String GOOGLEDRIVESYNCFILE = ".googledrivesync";
    private static final String ONEDRIVESYNCFILE = ".onedrivesync";
    private static final String OWNCLOUDSYNCFILE = ".owncloudsync";
    private static final String FILESSYNCFILE = ".filessync";
    private static final String SBCLOUDSYNCFILE = ".sbcloudsync";
    /**
     * Marker file that clearSyncStates deletes only inside immediate subdirectories, never in the
     * directory itself.
     */
    private static final String READONLY = ".readonly";

    // Sets the amount of time an idle thread will wait for a task before terminating
    private static final int KEEP_ALIVE_SECONDS = 30;

    /**
     * Remote root path. Non-root instances append "/" and the local directory name, so a local
     * directory "Hymns" maps to "/SongBook/Hymns".
     */
    private static final String remoteSongBookBaseDir = "/SongBook";

    /**
     * Dropbox, Nextcloud, Files and SBCloud call this synchronously inside createDirectorySync,
     * while Google Drive and OneDrive call it later from their login callbacks. It is never called
     * when no platform is logged in, or when one of those two has no current activity.
     */
    public interface CreateDirectorySyncCompletionListener {
        void onCompletion(DirectorySync ds);
    }

    /**
     * The order here has no effect on selection: createDirectorySync and hasBackup each test the
     * platforms in their own fixed order.
     */
    public enum SyncPlatform {
        DropboxSync, GoogleDriveSync, OneDriveSync, OwnCloudSync, FilesSync, SBCloud
    }

    /**
     * Selects the state file name in readBackup and writeBackup, and turns on per-platform
     * branches such as identifier lookup and the SBCloud etag copy.
     */
    private final SyncPlatform syncPlatform;
    /**
     * Set when the user accepts the mass-deletion dialog and never reset, so the sync that the
     * dialog starts, and any later sync on this instance, deletes without asking again.
     */
    private boolean massDeletionConfirmed = false;

    /**
     * Ten or more pending local deletions need confirmation; nine are deleted without a dialog.
     */
    private static final int MIN_NUM_LOCAL_FILES_DELETE_CONFIRM = 10;

    /**
     * Builds every remote task. It is handed unchanged to subdirectory instances, so they share
     * its client and credentials.
     */
    private TaskFactory taskFactory;
    /**
     * Pool where this instance submits remote tasks. For subdirectory instances it is the parent's
     * pool, so cancelling the root also stops its children's work.
     */
    private final ThreadPoolExecutor remoteExecutor;
    public final File localDir;
    /**
     * Slash-separated remote path, "/SongBook" for the root and "/SongBook/<name>" below it.
     */
    public final String remoteDir;
    /**
     * Platform identifier of the remote directory, passed as the parent to list, create and upload
     * tasks. Dropbox and OwnCloud leave it null, Files and SBCloud use the local directory name
     * for non-root instances, and Google Drive and OneDrive take it from login.
     */
    public String remoteDirId;
    public final boolean isRoot;
    /**
     * Counters for this instance alone. Each scheduled step increments total, and its completion
     * or error callback increments done.
     */
    public Progress progress = new Progress();
    /**
     * Children added by syncRemoteDirs, often from task callbacks; progress() copies the list
     * before iterating it.
     */
    private List<DirectorySync> subdirsyncs = new ArrayList<>();

    /**
     * With 8 processors the core size is max(2, min(7, 4)) = 4 and the maximum is 17; with 2
     * processors min(1, 4) = 1 is raised to 2. Because the LinkedBlockingQueue is unbounded,
     * ThreadPoolExecutor queues extra tasks rather than starting threads beyond the core size.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    // Sets the core thread pool size to CPU_COUNT - 1, between 2 and 4
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));

    // Sets the maximum thread pool size to twice the number of cores plus one
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

    // Each pool has its own queue, so shutting one pool down drops no other instance's tasks.
    private final BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<>();

    /**
     * An executor that can be used to execute tasks in parallel. After cancel() has shut it down,
     * tasks that late callbacks still submit are dropped instead of throwing on the UI thread.
     * Idle threads, core ones included, end after KEEP_ALIVE_SECONDS.
     */
    public final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
            KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, poolWorkQueue, new ThreadPoolExecutor.DiscardPolicy());

    {
        // Instance initializers run after field initializers and before each constructor body, so
        // every pool is configured before a constructor or sync() can submit to it.
        THREAD_POOL_EXECUTOR.allowCoreThreadTimeOut(true);
    }

    /**
     * Static and single-threaded, so read-modify-write updates of state files from every instance
     * and directory run one after another. cancel() does not touch it.
     */
    private static final ExecutorService serialBackupExecutor = Executors.newSingleThreadExecutor();


    /**
     * The login checks run in a fixed order and the first logged-in platform wins. The Google
     * Drive and OneDrive branches need a current activity for their login flow; without one they
     * only log, and the listener is never called.
     */
    public static void createDirectorySync(File local, boolean isRoot, CreateDirectorySyncCompletionListener completionListener) {

        final Context ctx = App.getContext();

        DirectorySync ds;

        if (DropboxClientFactory.isLoggedIn(ctx)) {
            ds = new DirectorySync(ctx, local, isRoot);
            completionListener.onCompletion(ds);
        } else if (GoogleDriveClientFactory.isLoggedIn(ctx)) {
            Activity activity = App.getCurrentActivity();
            if (activity != null) {
                // null for the root, otherwise the local directory's name, passed to the login
                // call that produces the directory id.
                String targetName = isRoot ? null : local.getName();
                GoogleDriveClientFactory.getDriveClient(activity, targetName, (drive, dirId, e) -> {
                    final DirectorySync gs = new DirectorySync(ctx, local, isRoot, drive, dirId);
                    // A login error does not stop creation: the instance is still handed to the
                    // listener, with the error message stored where progress() reports it.
                    if (e != null) {
                        gs.progress.error = GoogleDriveClientFactory.getError(e);
                    }
                    completionListener.onCompletion(gs);
                });
            } else {
                Log.e(DirectorySync.class.getSimpleName(), "no current activity");
            }
        } else if (OneDriveClientFactory.isLoggedIn(ctx)) {
            Activity activity = App.getCurrentActivity();
            if (activity != null) {
                String targetName = isRoot ? null : local.getName();
                // This callback has no error argument, so a OneDrive instance always arrives
                // without a preset error.
                OneDriveClientFactory.login(activity, targetName, (graphService, directoryId, remoteDriveId) -> {
                    final DirectorySync od = new DirectorySync(ctx, local, isRoot, graphService, directoryId, remoteDriveId);
                    completionListener.onCompletion(od);
                });
            } else {
                Log.e(DirectorySync.class.getSimpleName(), "no current activity");
            }
        } else if (NextcloudLogin.isLoggedIn(ctx)) {
            ds = new DirectorySync(ctx, local, isRoot, NextcloudLogin.getClient(ctx));
            completionListener.onCompletion(ds);
        } else if (FilesLogin.isLoggedIn(ctx)) {
            Uri rootUri = FilesLogin.getStoredUri(ctx);
            ds = new DirectorySync(ctx, local, isRoot, rootUri);
            completionListener.onCompletion(ds);
        } else if (SBCloudLogin.isLoggedIn()) {
            // The root instance requests a fresh token, while subdirectory instances, created for
            // single-file operations, reuse the current one.
            String jwt = isRoot ? SBCloudLogin.instance.getFreshIDToken() : SBCloudLogin.instance.getIDToken();
            ds = new DirectorySync(ctx, local, isRoot, jwt);
            completionListener.onCompletion(ds);
        }
    }

    // Dropbox
    private DirectorySync(Context ctx, File local, boolean isRoot) {
        // Dropbox instance: remoteDirId stays null, and remote work is described by remoteDir and
        // the Dropbox client.
        String remoteDirPath = isRoot ? remoteSongBookBaseDir : remoteSongBookBaseDir + "/" + local.getName();
        Log.i(DirectorySync.class.getSimpleName(), "Syncing " + local + " with " + remoteDirPath);
        DbxClientV2 dropboxClient = DropboxClientFactory.getClient();
        TaskFactory dbTaskFactory = new DropboxTaskFactory(ctx, dropboxClient);
        syncPlatform = SyncPlatform.DropboxSync;
        this.localDir = local;
        this.remoteDir = remoteDirPath;
        this.isRoot = isRoot;
        this.taskFactory = dbTaskFactory;
        this.remoteExecutor = THREAD_POOL_EXECUTOR;
    }

    // Files/DocumentTree
    private DirectorySync(Context ctx, File local, boolean isRoot, Uri songBookDirUri) {
        // The root keeps a null remoteDirId; a subdirectory uses its own local name as the
        // identifier, for example "Hymns".
        String remoteDirPath = isRoot ? remoteSongBookBaseDir : remoteSongBookBaseDir + "/" + local.getName();
        if (!isRoot) this.remoteDirId = local.getName();
        Log.i(DirectorySync.class.getSimpleName(), "Syncing " + local + " with " + songBookDirUri + " " + remoteDirPath);
        TaskFactory filesTaskFactory = new FilesTaskFactory(ctx, songBookDirUri);
        syncPlatform = SyncPlatform.FilesSync;
        this.localDir = local;
        this.remoteDir = remoteDirPath;
        this.isRoot = isRoot;
        this.taskFactory = filesTaskFactory;
        this.remoteExecutor = THREAD_POOL_EXECUTOR;
    }

    // GoogleDrive
    private DirectorySync(Context ctx, File local, boolean isRoot, Drive googleDriveService, String songBookDirId) {
        // The directory id comes from the Google Drive login callback and may refer to the root or
        // to the named subfolder.
        String remoteDirPath = isRoot ? remoteSongBookBaseDir : remoteSongBookBaseDir + "/" + local.getName();
        Log.i(DirectorySync.class.getSimpleName(), "Syncing " + local + " with " + remoteDirPath);
        TaskFactory googleDriveTaskFactory = new GoogleDriveTaskFactory(ctx, googleDriveService);
        syncPlatform = SyncPlatform.GoogleDriveSync;
        this.localDir = local;
        this.remoteDir = remoteDirPath;
        this.remoteDirId = songBookDirId;
        this.isRoot = isRoot;
        this.taskFactory = googleDriveTaskFactory;
        this.remoteExecutor = THREAD_POOL_EXECUTOR;
    }

    // OwnCloud
    private DirectorySync(Context ctx, File local, boolean isRoot, OwnCloudClient oc) {
        // OwnCloud instance: like Dropbox, it keeps a null remoteDirId.
        String remoteDirPath = isRoot ? remoteSongBookBaseDir : remoteSongBookBaseDir + "/" + local.getName();
        Log.i(DirectorySync.class.getSimpleName(), "Syncing " + local + " with " + remoteDirPath);
        TaskFactory taskFactory = new OwnCloudTaskFactory(oc);
        syncPlatform = SyncPlatform.OwnCloudSync;
        this.localDir = local;
        this.remoteDir = remoteDirPath;
        this.isRoot = isRoot;
        this.taskFactory = taskFactory;
        this.remoteExecutor = THREAD_POOL_EXECUTOR;
    }

    // OneDrive
    @SuppressWarnings("NullableProblems")
    private DirectorySync(Context ctx, File local, boolean isRoot, IGraphServiceClient graphClient, String dirId, String remoteDriveId) {
        // The drive id goes into the task factory, while the directory id becomes this instance's
        // remoteDirId.
        String remoteDirPath = isRoot ? remoteSongBookBaseDir : remoteSongBookBaseDir + "/" + local.getName();
        Log.i(DirectorySync.class.getSimpleName(), "Syncing " + local + " with " + remoteDirPath);
        TaskFactory oneDriveTaskFactory = new OneDriveTaskFactory(graphClient, remoteDriveId);
        syncPlatform = SyncPlatform.OneDriveSync;
        this.localDir = local;
        this.remoteDir = remoteDirPath;
        this.remoteDirId = dirId;
        this.isRoot = isRoot;
        this.taskFactory = oneDriveTaskFactory;
        this.remoteExecutor = THREAD_POOL_EXECUTOR;
    }

    // SBCloud
    @SuppressWarnings("NullableProblems")
    private DirectorySync(Context ctx, File local, boolean isRoot, String jwt) {
        // Same identifier rule as Files: null for the root, the local directory name otherwise.
        String remoteDirPath = isRoot ? remoteSongBookBaseDir : remoteSongBookBaseDir + "/" + local.getName();
        if (!isRoot) this.remoteDirId = local.getName();
        Log.i(DirectorySync.class.getSimpleName(), "Syncing " + local + " with " + "SB Cloud " + remoteDirPath);
        TaskFactory sbCloudTaskFactory = new SBCloudTaskFactory(jwt);
        syncPlatform = SyncPlatform.SBCloud;
        this.localDir = local;
        this.remoteDir = remoteDirPath;
        this.isRoot = isRoot;
        this.taskFactory = sbCloudTaskFactory;
        this.remoteExecutor = THREAD_POOL_EXECUTOR;
    }

    // Create subdirectories
    private DirectorySync(File localBase, String remoteBase, String sub, String dirId, SyncPlatform syncPlatform, TaskFactory taskFactory, ThreadPoolExecutor remoteExecutor) {
        // Builds a child of a root during syncRemoteDirs: paths are base plus sub, for example
        // ("/SongBook", "Hymns") gives "/SongBook/Hymns". isRoot is false, so the child never
        // descends further.
        this.syncPlatform = syncPlatform;
        this.localDir = new File(localBase, sub);
        this.remoteDir = remoteBase + "/" + sub;
        // Files always uses the directory name as its identifier, ignoring the id from the
        // listing; other platforms keep the listed or created id.
        this.remoteDirId = syncPlatform == SyncPlatform.FilesSync ? localDir.getName() : dirId;
        Log.v(DirectorySync.class.getSimpleName(), "Syncing " + localDir + " with " + remoteDir);
        isRoot = false;
        this.taskFactory = taskFactory;
        this.remoteExecutor = remoteExecutor;
    }

    /**
     * Returns a new snapshot and leaves the counters unchanged. Example: own 3 of 5 plus one child
     * at 2 of 4 gives 5 of 9. The first non-null error wins, checking this instance first and then
     * the children in insertion order. Children never have children of their own, so two levels
     * cover the whole tree.
     */
    synchronized public Progress progress() {
        Progress totalProgress = new Progress();
        totalProgress.total = progress.total;
        totalProgress.done = progress.done;
        totalProgress.error = progress.error;
        List<DirectorySync> cp = new ArrayList<>(subdirsyncs);
        for (DirectorySync ds : cp) {
            totalProgress.total += ds.progress.total;
            totalProgress.done += ds.progress.done;
            if (totalProgress.error == null) {
                totalProgress.error = ds.progress.error;
            }
        }
        return totalProgress;
    }

    /**
     * The parent directory decides root or not: a file directly in songBooksDir goes through the
     * root instance, while songBooksDir/Hymns/a.txt uses a non-root instance for
     * "/SongBook/Hymns". The file is uploaded without any comparison against the remote copy.
     */
    public static void uploadFile(final File songBooksDir, final File file) {
        DirectorySync.createDirectorySync(file.getParentFile(), file.getParentFile().equals(songBooksDir), ds -> ds.uploadFile(file));
    }

    public static void deleteRemoteFile(final File songBooksDir, final File file) {
        DirectorySync.createDirectorySync(file.getParentFile(), file.getParentFile().equals(songBooksDir), ds -> ds.deleteRemoteFile(file));
    }

    /**
     * Two instances are built: the root performs the delete, while the inner one exists only to
     * resolve the subfolder's remoteDirId, which becomes the identifier of the directory to
     * delete.
     */
    public static void deleteRemoteDirectory(final File localDirName, final String songBookDirName) {
        DirectorySync.createDirectorySync(localDirName, true,
            ds -> DirectorySync.createDirectorySync(new File(localDirName, songBookDirName), false,
                ds1 -> ds.deleteRemoteDirectory(songBookDirName, ds1.remoteDirId))
        );
    }

    /**
     * The new folder is created under the root's remoteDirId; the FileInfo has no date.
     */
    public static void createRemoteDirectory(final File localDirName, final String songBookDirName) {
        DirectorySync.createDirectorySync(localDirName, true,
                ds -> ds.createRemoteDirectory(new FileInfo(ds, songBookDirName, null))
        );
    }

    /**
     * As with deletion, the inner instance supplies the old folder's identifier, and the root
     * instance issues the rename under its own remoteDirId.
     */
    public static void renameDirectory(final File localDirName, String oldName, String newName) {
        DirectorySync.createDirectorySync(localDirName, true,
            ds -> DirectorySync.createDirectorySync(new File(localDirName, oldName), false,
                ds1 -> {
                    FileInfo oldFileInfo = new FileInfo(ds, oldName, null);
                    oldFileInfo.identifier = ds1.remoteDirId;
                    ds.renameRemoteDirectory(oldFileInfo, new FileInfo(ds, newName, null)
                    );
                })
            );
    }

    /**
     * Both outcomes only increment done; a failure is not written to progress.error.
     */
    private void createRemoteDirectory(FileInfo fileInfo) {
        taskFactory.createDirectoryTask(fileInfo, remoteDirId, new CreateDirectoryTask.Callback() {
            @Override
            public void onComplete() {
                progress.done++;
            }

            @Override
            public void onError(Exception e) {
                progress.done++;
            }
        }).executeOnExecutor(remoteExecutor);
    }

    /**
     * Same counting as createRemoteDirectory: success and failure are treated alike.
     */
    private void renameRemoteDirectory(FileInfo oldFileInfo, FileInfo newFileInfo) {
        taskFactory.renameTask(oldFileInfo, newFileInfo, remoteDirId, new FileRenameTask.Callback() {
            @Override
            public void onComplete() {
                progress.done++;
            }

            @Override
            public void onError(Exception e) {
                progress.done++;
            }
        }).executeOnExecutor(remoteExecutor);
    }

    /**
     * Entry point for one directory: counts the listing as one step, reads local files immediately
     * on the calling thread, then defers all decisions to the listing callback, which runs after
     * the remote task finishes.
     */
    public void sync() {
        progress.total++;
        Log.d(DirectorySync.class.getSimpleName(), "Synchronizing " + localDir + " with remote");
        // List local files
        Map<String, FileInfo> localFiles = listLocalFiles();
        // List remote files
        try {
            ListFilesTask listTask = taskFactory.listFilesTask(this, remoteDirId, new ListFilesTask.Callback() {
                @Override
                public void onComplete(Collection<FileInfo> remoteFiles, Collection<FileInfo> remoteDirs) {
                    // An empty remote root means a fresh backup. Its state files are cleared and
                    // the merge path is used, because three-way sync would treat each local file
                    // with a state entry but no remote copy as deleted remotely and remove it
                    // locally.
                    boolean mergeRequired = remoteFiles.isEmpty() && remoteDirs.isEmpty() && isRoot;
                    if (mergeRequired) {
                        Log.d(DirectorySync.class.getSimpleName(), "Starting with empty backup (merge)");
                        clearSyncStates(localDir);
                    }
                    // Only the root descends into subdirectories; each child started there runs
                    // its own listing on the shared pool.
                    if (isRoot) syncRemoteDirs(remoteDirs);
                    Map<String, FileInfo> remoteFilesKeys = new HashMap<>();
                    for (FileInfo e : remoteFiles) {
                        remoteFilesKeys.put(e.key(), e);
                    }
                    // null when no state file exists or it cannot be read; either case falls back
                    // to merge, which never deletes.
                    Map<String, FileInfo> backupFiles = readBackup();
                    if (backupFiles != null && !mergeRequired)
                        threewaysyncLocalFiles(localFiles, remoteFilesKeys, backupFiles);
                    else mergeLocalFiles(localFiles, remoteFilesKeys);
                    progress.done++;
                }

                @Override
                public void onError(Exception exception, boolean directoryNotExists) {
                    // The remote directory is missing: old state is dropped, the directory is
                    // created, and sync() runs again. That re-run counts its own step, so this
                    // step is closed right after it starts.
                    if (directoryNotExists) { // Songbook directory doesn't exist
                        clearSyncStates(localDir);
                        final FileInfo fi = new FileInfo(DirectorySync.this, "", null);
                        taskFactory.createDirectoryTask(fi, remoteDirId, new CreateDirectoryTask.Callback() {
                            @Override
                            public void onComplete() {
                                sync();
                                progress.done++;
                            }

                            @Override
                            public void onError(Exception e) {
                                Log.e(DirectorySync.class.getSimpleName(), "Cannot create remote directory, stopping", e);
                                progress.error = e.getLocalizedMessage();
                                progress.done++;
                            }
                        }).executeOnExecutor(remoteExecutor);
                    } else {
                        Log.e(DirectorySync.class.getSimpleName(), "Cannot sync, stopping", exception);
                        // An unresolved host is shown as the localized no-connection message
                        // instead of the raw exception text, whether it comes wrapped or, as from
                        // SBCloud and Files, as the exception itself.
                        if (exception instanceof UnknownHostException || exception.getCause() instanceof UnknownHostException) {
                            // R.string.NoInternetConnection is resolved through the application
                            // context, so no activity is needed.
                            progress.error = App.getContext().getString(R.string.NoInternetConnection);
                        } else {
                            progress.error = exception.getLocalizedMessage();
                        }
                        progress.done++;
                    }
                }

            });
            // Failures building the task are only logged; after cancel() the executor drops it.
            listTask.executeOnExecutor(remoteExecutor);
        } catch (Exception e) {
            // Only exceptions thrown while building or submitting the listing task reach here;
            // callback failures go through onError.
            Log.e(DirectorySync.class.getSimpleName(), "Error during sync", e);
        }
    }

    /**
     * Blocks the caller for up to about two seconds: one second after shutdown, then a forced
     * shutdownNow and one more second. Afterwards DiscardPolicy drops any task that callbacks
     * still submit, so this instance cannot sync again.
     */
    public void cancel() {
        Log.i(DirectorySync.class.getSimpleName(), "DirSync cancelled");
        this.remoteExecutor.shutdown(); // Disable new tasks from being submitted
        try {
            // Wait a while for existing tasks to terminate
            if (!this.remoteExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                this.remoteExecutor.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!this.remoteExecutor.awaitTermination(1, TimeUnit.SECONDS))
                    System.err.println("Pool did not terminate");
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            this.remoteExecutor.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Single-file upload that skips comparison. For Google Drive, OneDrive and Files the remote
     * identifier is looked up in the state file by key, so the task receives the existing entry's
     * id; with no state entry the identifier stays unset.
     */
    private void uploadFile(File file) {
        FileInfo info = new FileInfo(this, file.getName(), new Date(file.lastModified()));
        info.size = file.length();
        if (syncPlatform == SyncPlatform.GoogleDriveSync || syncPlatform == SyncPlatform.OneDriveSync || syncPlatform == SyncPlatform.FilesSync) {
            Map<String, FileInfo> backup = readBackup();
            if (backup != null && backup.get(info.key()) != null)
                info.identifier = backup.get(info.key()).identifier;
        }
        Collection<FileInfo> files = new ArrayList<>();
        files.add(info);
        uploadRemoteFiles(files);
    }

    /**
     * For Google Drive, OneDrive and Files the delete needs an identifier from the state file, so
     * a file with no state entry is skipped without contacting the remote. Other platforms delete
     * by name and path.
     */
    private void deleteRemoteFile(File file) {
        FileInfo info = new FileInfo(this, file.getName(), new Date(file.lastModified()));
        if (syncPlatform == SyncPlatform.GoogleDriveSync || syncPlatform == SyncPlatform.OneDriveSync || syncPlatform == SyncPlatform.FilesSync) {
            Map<String, FileInfo> backup = readBackup();
            if (backup != null && backup.get(info.key()) != null)
                info.identifier = backup.get(info.key()).identifier;
            else return;
        }
        Collection<FileInfo> files = new ArrayList<>();
        files.add(info);
        deleteRemoteFiles(files);
    }

    /**
     * Unlike create and rename, this counts a step in total. The SBCloud delete task is flagged as
     * a directory before it is submitted; other platforms' tasks get no such flag.
     */
    private void deleteRemoteDirectory(String name, String identifier) {
        FileInfo info = new FileInfo(this, name, null);
        info.identifier = identifier;
        progress.total++;
        FileDeleteTask fdt = taskFactory.deleteTask(info, new FileDeleteTask.Callback() {
            @Override
            public void onComplete(FileInfo info) {
                progress.done++;
            }

            @Override
            public void onError(Exception e) {
                progress.done++;
            }
        });
        if (fdt instanceof FileDeleteSBCloudTask)
            ((FileDeleteSBCloudTask) fdt).isDir = true;
        fdt.executeOnExecutor(remoteExecutor);
    }


    /**
     * Deletes every platform's state file in dir and in each immediate subdirectory, plus the
     * read-only markers in subdirectories only. Deeper levels are not visited, and missing files
     * are ignored. When dir cannot be listed, only its own state files are removed.
     */
    public static void clearSyncStates(File dir) {
        new File(dir, DROPBOXSYNCFILE).delete();
        new File(dir, DROPBOXSYNCFILEOLD).delete();
        new File(dir, GOOGLEDRIVESYNCFILE).delete();
        new File(dir, ONEDRIVESYNCFILE).delete();
        new File(dir, OWNCLOUDSYNCFILE).delete();
        new File(dir, FILESSYNCFILE).delete();
        new File(dir, SBCLOUDSYNCFILE).delete();
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File subdir : files) {
            if (subdir.isDirectory()) {
                new File(subdir, DROPBOXSYNCFILE).delete();
                new File(subdir, DROPBOXSYNCFILEOLD).delete();
                new File(subdir, GOOGLEDRIVESYNCFILE).delete();
                new File(subdir, ONEDRIVESYNCFILE).delete();
                new File(subdir, OWNCLOUDSYNCFILE).delete();
                new File(subdir, FILESSYNCFILE).delete();
                new File(subdir, SBCLOUDSYNCFILE).delete();
                new File(subdir, READONLY).delete();
            }
        }
    }


    /**
     * Looks only in dir itself; the first existing state file in this order decides the result,
     * and null means none exists.
     */
    public static SyncPlatform hasBackup(File dir) {
        if (new File(dir, DROPBOXSYNCFILE).exists()) return SyncPlatform.DropboxSync;
        if (new File(dir, DROPBOXSYNCFILEOLD).exists()) return SyncPlatform.DropboxSync;
        if (new File(dir, GOOGLEDRIVESYNCFILE).exists()) return SyncPlatform.GoogleDriveSync;
        if (new File(dir, ONEDRIVESYNCFILE).exists()) return SyncPlatform.OneDriveSync;
        if (new File(dir, OWNCLOUDSYNCFILE).exists()) return SyncPlatform.OwnCloudSync;
        if (new File(dir, FILESSYNCFILE).exists()) return SyncPlatform.FilesSync;
        if (new File(dir, SBCLOUDSYNCFILE).exists()) return SyncPlatform.SBCloud;
        return null;
    }

    /**
     * Sets the scale to 0..10000 and passes a null number format, which makes ProgressDialog hide
     * its current/maximum text. The title follows the platform of this instance.
     */
    public void setupProgressDialog(ProgressDialog progress) {
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(10000);
        progress.setProgress(0);

        if (syncPlatform == SyncPlatform.DropboxSync) progress.setTitle(R.string.DirectorySync);
        else if (syncPlatform == SyncPlatform.GoogleDriveSync)
            progress.setTitle(R.string.GoogleDriveSync);
        else if (syncPlatform == SyncPlatform.OneDriveSync)
            progress.setTitle(R.string.OneDriveSync);
        else if (syncPlatform == SyncPlatform.OwnCloudSync)
            progress.setTitle(R.string.OwnCloudSync);
        else if (syncPlatform == SyncPlatform.FilesSync) progress.setTitle(R.string.FilesSync);
        else if (syncPlatform == SyncPlatform.SBCloud) progress.setTitle(R.string.SBCloud);
        progress.setProgressNumberFormat(null);
    }

    /**
     * Runs only for the root. Each remote directory gets a local directory if one is missing, plus
     * a child instance that syncs at once. Each local directory missing remotely is created
     * remotely first, and its child starts only after that creation succeeds. Directories are
     * matched by FileInfo.key().
     */
    private void syncRemoteDirs(Collection<FileInfo> remoteDirs) {
        Map<String, FileInfo> localDirs = listLocalDirs();
        for (FileInfo dirInfo : remoteDirs) {
            FileInfo local = localDirs.get(dirInfo.key());
            if (local == null) {
                // The mkdir result is ignored; a child whose directory could not be created lists
                // no local files.
                dirInfo.localFile().mkdir();
            }
            DirectorySync subsync = new DirectorySync(localDir, remoteDir, dirInfo.name
                    , dirInfo.identifier, syncPlatform, taskFactory, remoteExecutor);
            subdirsyncs.add(subsync);
            subsync.sync();
        }
        Map<String, FileInfo> remoteDirMap = new HashMap<>();
        for (FileInfo fi : remoteDirs) {
            remoteDirMap.put(fi.key(), fi);
        }
        for (final FileInfo local : localDirs.values()) {
            FileInfo remote = remoteDirMap.get(local.key());
            if (remote == null) {
                // A local directory whose only contents are subdirectories or dot files, state
                // files included, is not created remotely.
                if (!hasFiles(new File(localDir, local.name))) {
                    Log.d(DirectorySync.class.getSimpleName(), "Ignoring empty local dir " + local);
                } else {
                    progress.total++;
                    taskFactory.createDirectoryTask(local, remoteDirId, new CreateDirectoryTask.Callback() {
                        @Override
                        public void onComplete() {
                            // The child is created in the callback so that its listing runs
                            // against a remote directory that already exists.
                            DirectorySync subsync = new DirectorySync(localDir, remoteDir, local.name,
                                    local.identifier, syncPlatform, taskFactory, remoteExecutor);
                            subdirsyncs.add(subsync);
                            subsync.sync();
                            progress.done++;
                        }

                        public void onError(Exception e) {
                            progress.done++;
                        }
                    }).executeOnExecutor(remoteExecutor);
                }
            }
        }
    }

    /*
     *  3-way sync
     */
    private void threewaysyncLocalFiles(Map<String, FileInfo> localFiles, Map<String, FileInfo> remoteFiles, Map<String, FileInfo> backup) {
        // The first loop classifies each local file against its remote copy and state entry; the
        // second loop does the same from the remote side. Deletions, uploads and downloads are
        // collected in maps keyed by FileInfo.key() and submitted only at the end, unless the
        // mass-deletion dialog pauses the pass.
        final Map<String, FileInfo> filesToUpload = new HashMap<>();
        final Map<String, FileInfo> filesToDownload = new HashMap<>();
        final Map<String, FileInfo> filesToDeleteRemote = new HashMap<>();
        final Map<String, FileInfo> filesToDeleteLocal = new HashMap<>();
        for (FileInfo local : localFiles.values()) {
            FileInfo remote = remoteFiles.get(local.key());
            FileInfo br = backup.get(local.key());
            // if there is a backup with same client modification date adopt the backed-up date (avoid roundtrip)
            if (br != null && br.clientModificationDate != null && br.clientModificationDate.equals(local.clientModificationDate)) {
                // When the local mtime equals the client date stored at the last transfer, the
                // stored modificationDate is used instead. Example: mtime 10:00 with a stored
                // client date of 10:00 and a stored date of 10:01 makes local count as 10:01, so
                // it matches a remote at 10:01 and nothing is uploaded again.
                local.modificationDate = br.modificationDate;
            }
            // Remote missing, state present and local not newer than the state means the file was
            // deleted remotely. Example: state 09:00 and local 09:00 lead to a local delete; local
            // edited to 11:00 is uploaded instead.
            if (remote == null && br != null && !local.modificationDate.after(br.modificationDate)) {
                Log.d(DirectorySync.class.getSimpleName(), "File " + local + " was deleted on remote, delete locally");
                filesToDeleteLocal.put(local.key(), local);
            } else if (remote == null) {   // only local changed, upload
                if (local.size != 0) {
                    Log.d(DirectorySync.class.getSimpleName(), "File " + local + " was added locally, upload to remote");
                    filesToUpload.put(local.key(), local);
                }
            } else if (!remote.modificationDate.before(local.modificationDate) && remote.size != 0 || local.size == 0) {
                if (br == null) {
                    local.identifier = remote.identifier; // add local file to backup
                    addBackupFile(local);
                }
                // nothing
            } else {
                Log.d(DirectorySync.class.getSimpleName(), "File " + local + " was updated locally (remote " + remote + "), upload to remote");
                local.identifier = remote.identifier;
                // For SBCloud the upload info carries the remote's etag, date and size rather than
                // the local values.
                if (syncPlatform == SyncPlatform.SBCloud) {
                    local.etag = remote.etag;
                    local.modificationDate = remote.modificationDate;
                    local.size = remote.size;
                }
                filesToUpload.put(local.key(), local);
            }
        }
        // delete many local files only after confirmation
        if (filesToDeleteLocal.size() >= MIN_NUM_LOCAL_FILES_DELETE_CONFIRM && App.getCurrentActivity() != null && !massDeletionConfirmed) {
            // With ten or more local deletions, a current activity and no earlier confirmation,
            // this pass stops before any transfer, including remote deletions and downloads. The
            // dialog step adds one to total, and either button closes it; Continue then re-runs
            // the whole sync with confirmation set. Without a current activity the deletions
            // happen silently.
            App.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    String files = "";
                    for (FileInfo fi : filesToDeleteLocal.values()) {
                        // The length is checked before each append, so the list can exceed 300
                        // characters by one name before "..." is added.
                        if (files.length() > 300) {
                            files += "\n...";
                            break;
                        }
                        files += (files.length() == 0 ? "" : "\n") + fi.name;
                    }
                    AlertDialog.Builder alert = new AlertDialog.Builder(App.getCurrentActivity())
                            .setTitle(App.getContext().getString(R.string.ConfirmSyncMassDelete, filesToDeleteLocal.size(), remoteDir))
                            .setMessage(files)
                            .setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The flag must be set before sync() runs, or the same files
                                    // would raise the dialog again.
                                    massDeletionConfirmed = true;
                                    sync();
                                    progress.done++;
                                }
                            })
                            .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    progress.done++;
                                }
                            });
                    AlertDialog dialog = alert.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            });
            // Balances the done++ that either button performs.
            progress.total++;
            return;   // finished for now, continue with callback
        }
        // without confirmation or less than MIN_NUM_LOCAL_FILES_DELETE_CONFIRM files:
        for (FileInfo fi : filesToDeleteLocal.values()) {
            // Local deletions happen synchronously on the callback thread, before any remote task
            // is submitted.
            if (!deleteLocalFile(fi)) {
                Log.e(DirectorySync.class.getSimpleName(), "Could not delete local file " + fi);
            } else
                deleteBackupFile(fi);
        }
        // Remote-side pass: a file with no local copy whose state entry is not older than the
        // remote is deleted remotely. A remote-only non-empty file is downloaded, and a file that
        // is newer remotely, or empty locally, is downloaded when the remote copy is non-empty.
        for (FileInfo remote : remoteFiles.values()) {
            FileInfo local = localFiles.get(remote.key());
            FileInfo br = backup.get(remote.key());
            // Same date adoption as for local files: an unchanged remote client date takes the
            // stored date, so a file that was just transferred does not look newer.
            if (br != null && br.clientModificationDate != null && br.clientModificationDate.equals(remote.clientModificationDate)) {
                // take date from previous sync to avoid round trip
                remote.modificationDate = br.modificationDate;
            }
            if (local == null && br != null && !remote.modificationDate.after(br.modificationDate)) {
                Log.d(DirectorySync.class.getSimpleName(), "File " + remote + " was deleted locally, delete remote");
                filesToDeleteRemote.put(remote.key(), remote);
            } else if (local == null) {  // only remote changed, download
                if (remote.size != 0) {
                    Log.d(DirectorySync.class.getSimpleName(), "File " + remote + " was added on remote, download from remote");
                    filesToDownload.put(remote.key(), remote);
                }
            } else if ((local.modificationDate.before(remote.modificationDate) || local.size == 0) && remote.size != 0) {
                Log.d(DirectorySync.class.getSimpleName(), "File " + remote + " was updated on remote, (local "
                        + local + "} download from remote");
                filesToDownload.put(remote.key(), remote);
            }
        }
        // All three batches go onto the same pool, so their tasks can finish in any order.
        deleteRemoteFiles(filesToDeleteRemote.values());
        uploadRemoteFiles(filesToUpload.values());
        downloadRemoteFiles(filesToDownload.values());
    }


    /*
     * (Re-)construct missing .backup file
     * simple merge
     */
    private void mergeLocalFiles(Map<String, FileInfo> localFiles, Map<String, FileInfo> remoteFiles) {
        // Merge used when there is no state or the remote root is empty. It never deletes
        // anything, and it rebuilds state entries for files that already match. Remote-only files
        // are downloaded even when empty, unlike in three-way sync.
        Map<String, FileInfo> filesToUpload = new HashMap<>();
        Map<String, FileInfo> filesToDownload = new HashMap<>();

        for (FileInfo local : localFiles.values()) {
            FileInfo remote = remoteFiles.get(local.key());
            if (remote == null) {   // only local changed, upload
                Log.d(DirectorySync.class.getSimpleName(), "File " + local + " was added locally, upload to remote");
                filesToUpload.put(local.key(), local);
            } else if (remote.modificationDate.before(local.modificationDate) && remote.size != local.size && local.size != 0) {
                // A local file is uploaded only if it is newer, differs in size and is non-empty;
                // a newer local file of the same size counts as in sync.
                Log.d(DirectorySync.class.getSimpleName(), "File " + local + " was updated locally, upload to remote");
                local.identifier = remote.identifier;
                filesToUpload.put(local.key(), local);
            }
        }
        for (FileInfo remote : remoteFiles.values()) {
            FileInfo local = localFiles.get(remote.key());
            if (local == null) {  // only remote changed, download
                Log.d(DirectorySync.class.getSimpleName(), "File " + remote + " was added on remote, download from remote");
                filesToDownload.put(remote.key(), remote);
            } else if ((local.modificationDate.before(remote.modificationDate) || local.size == 0) && remote.size != 0) {
                // Same download rule as three-way sync: remote newer or local empty, and remote
                // non-empty.
                Log.d(DirectorySync.class.getSimpleName(), "File " + remote + " was updated on remote (local " + local + "), download from remote");
                filesToDownload.put(remote.key(), remote);
            } else if (!filesToUpload.containsKey(local.key())) { // nothing transferred: in sync
                // Both sides match, so the state records the remote date and identifier; the next
                // three-way pass then sees no change.
                local.modificationDate = remote.modificationDate; // avoid roundtrip
                local.identifier = remote.identifier;
                addBackupFile(local);
            }
        }
        uploadRemoteFiles(filesToUpload.values());
        downloadRemoteFiles(filesToDownload.values());
    }


    /**
     * Resolves the target through FileInfo.localFile(); the File.delete() result is not inspected.
     */
    private boolean deleteLocalFile(FileInfo remote) {
        File local = remote.localFile();
        local.delete();
        return true;
    }

    /**
     * Returns true as soon as one visible regular file is found. Subdirectories, hidden files and
     * names starting with "." are skipped, so state and marker files never count, and a directory
     * that cannot be listed gives false.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static boolean hasFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return false;
        for (File file : files) {
            if (file.isDirectory() || file.isHidden() || file.getName().startsWith(".")) continue;
            else return true; // at least one real file
        }
        return false; // no real files
    }

    /**
     * Keys visible regular files by FileInfo.key(). Dot files are skipped, which keeps state files
     * out of sync, and an unlistable directory yields an empty map. Both dates start as the file's
     * mtime; the three-way pass may replace modificationDate later.
     */
    private Map<String, FileInfo> listLocalFiles() {
        Map<String, FileInfo> localFiles = new HashMap<>();
        File[] files = localDir.listFiles();
        if (files == null) return localFiles;
        for (File file : files) {
            if (file.isDirectory() || file.isHidden() || file.getName().startsWith(".")) continue;
            final FileInfo fi = new FileInfo(this, file.getName(), new Date(file.lastModified()));
            fi.clientModificationDate = new Date(file.lastModified());  // for dropbox client mod date check
            fi.size = file.length();
            localFiles.put(fi.key(), fi);
        }
        return localFiles;
    }

    /**
     * Mirror of listLocalFiles for directories; size is left unset because directories are matched
     * only by key.
     */
    private Map<String, FileInfo> listLocalDirs() {
        Map<String, FileInfo> localDirs = new HashMap<>();
        File[] files = localDir.listFiles();
        if (files == null) return localDirs;
        for (File file : files) {
            if (!file.isDirectory() || file.isHidden() || file.getName().startsWith(".")) continue;
            final FileInfo fi = new FileInfo(this, file.getName(), new Date(file.lastModified()));
            fi.clientModificationDate = new Date(file.lastModified());  // for dropbox client mod date check
            localDirs.put(fi.key(), fi);
        }
        return localDirs;
    }


    /**
     * One step per file. A successful download stores the returned FileInfo in the state file; a
     * failure only counts the step as done.
     */
    private void downloadRemoteFiles(Collection<FileInfo> files) {
        for (final FileInfo fi : files) {
            progress.total++;
            try {
                taskFactory.downloadTask(fi, new FileDownloadTask.Callback() {
                    @Override
                    public void onComplete(FileInfo info) {
                        addBackupFile(info);
                        progress.done++;
                    }

                    @Override
                    public void onError(Exception e) {
                        progress.done++;
                    }
                }).executeOnExecutor(remoteExecutor);
            } catch (Exception e) {
                Log.w(DirectorySync.class.getSimpleName(), "Cannot execute download task", e);
            }
        }
    }

    /**
     * Uploads go under this instance's remoteDirId. The FileInfo returned on success, not the one
     * sent, is what is stored in state.
     */
    private void uploadRemoteFiles(Collection<FileInfo> files) {
        for (final FileInfo fi : files) {
            progress.total++;
            try {
                taskFactory.uploadTask(fi, remoteDirId, new FileUploadTask.Callback() {
                    @Override
                    public void onComplete(FileInfo info) {
                        addBackupFile(info);
                        progress.done++;
                    }

                    @Override
                    public void onError(Exception e) {
                        progress.done++;
                    }
                }).executeOnExecutor(remoteExecutor);
            } catch (Exception e) {
                Log.w(DirectorySync.class.getSimpleName(), "Cannot execute upload task", e);
            }
        }
    }

    /**
     * A state entry is removed only after the remote delete succeeds. Exceptions from building a
     * task are not caught here, so they propagate to the listing callback.
     */
    private void deleteRemoteFiles(Collection<FileInfo> files) {
        for (final FileInfo fi : files) {
            progress.total++;
            taskFactory.deleteTask(fi, new FileDeleteTask.Callback() {
                @Override
                public void onComplete(FileInfo info) {
                    deleteBackupFile(info);
                    progress.done++;
                }

                @Override
                public void onError(Exception e) {
                    progress.done++;
                }
            }).executeOnExecutor(remoteExecutor);
        }
    }

    /*
     * Write backup state of file, use serial executor
     */
    private void addBackupFile(final FileInfo fileInfo) {
        // Reads, changes and rewrites the whole map on the serial executor, so two concurrent
        // callbacks cannot overwrite each other's entries. A later entry with the same key
        // replaces the earlier one.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Map<String, FileInfo> backup = readBackup();
                if (backup == null) backup = new HashMap<>();
                backup.put(fileInfo.key(), fileInfo);
                writeBackup(backup);
                return null;
            }
        }.executeOnExecutor(serialBackupExecutor);
    }

    /**
     * Does nothing when there is no state file, and rewrites it only when the key was actually
     * present.
     */
    private void deleteBackupFile(final FileInfo fileInfo) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Map<String, FileInfo> backup = readBackup();
                if (backup == null) return null;
                if (backup.remove(fileInfo.key()) != null)
                    writeBackup(backup);
                return null;
            }
        }.executeOnExecutor(serialBackupExecutor);
    }

    /**
     * Returns null for a missing file, an I/O error or an unknown class, and callers treat null as
     * having no state. This switch must stay in step with the one in writeBackup, or reads and
     * writes would use different files.
     */
    @SuppressWarnings("unchecked")
    private Map<String, FileInfo> readBackup() {
        String syncfile = null;
        // backup file name depends on Sync Platform (algorithm is the same)
        switch (syncPlatform) {
            case DropboxSync:
                syncfile = DROPBOXSYNCFILE;
                break;
            case GoogleDriveSync:
                syncfile = GOOGLEDRIVESYNCFILE;
                break;
            case OneDriveSync:
                syncfile = ONEDRIVESYNCFILE;
                break;
            case OwnCloudSync:
                syncfile = OWNCLOUDSYNCFILE;
                break;
            case FilesSync:
                syncfile = FILESSYNCFILE;
                break;
            case SBCloud:
                syncfile = SBCLOUDSYNCFILE;
                break;
        }
        // The state file lives inside the directory it describes, so clearSyncStates and the
        // dot-file filters affect it directly.
        File file = new File(localDir, syncfile);
        Map<String, FileInfo> result = null;
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            result = (HashMap<String, FileInfo>) in.readObject();
        } catch (FileNotFoundException e) {
            // no logging: file does not exist on first sync
        } catch (IOException e) {
            Log.e(DirectorySync.class.getSimpleName(), "Cannot read directorystate from " + file, e);
        } catch (ClassNotFoundException e) {
            // unreadable state, treated as no backup
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
        return result;
    }

    /**
     * Replaces the whole state file with the given map on each call.
     */
    private void writeBackup(Map<String, FileInfo> backup) {
        String syncfile = null;
        switch (syncPlatform) {
            case DropboxSync:
                syncfile = DROPBOXSYNCFILE;
                break;
            case GoogleDriveSync:
                syncfile = GOOGLEDRIVESYNCFILE;
                break;
            case OneDriveSync:
                syncfile = ONEDRIVESYNCFILE;
                break;
            case OwnCloudSync:
                syncfile = OWNCLOUDSYNCFILE;
                break;
            case FilesSync:
                syncfile = FILESSYNCFILE;
                break;
            case SBCloud:
                syncfile = SBCLOUDSYNCFILE;
                break;
        }
        File file = new File(localDir, syncfile);
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(backup);
            out.flush();
        } catch (Exception e) {
            Log.e(DirectorySync.class.getSimpleName(), "Cannot write directorystate to " + file, e);
            // A partly written file is removed, so the next readBackup returns null and the next
            // sync merges rather than trusting damaged state.
            file.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
