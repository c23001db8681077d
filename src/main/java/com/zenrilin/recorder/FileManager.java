/*
 * Wraps one storage folder as either a java.io.File path (kinds 0 and 1) or a Storage Access
 * Framework document tree (kind 2), and gives the rest of the app one set of file operations that
 * branch on that kind. init resolves the folder once into a DocumentFile handle, and the listing,
 * lookup, create, rename, delete and stream methods build on that handle or on the path. Instances
 * round-trip through serialize and the string constructor. Three static locations (recording, clip
 * folder, clip drive) are built lazily from preferences under the class lock, each layered on the
 * previous one, and reset clears them together. copyFile moves a clip between folders of any kind,
 * and isSameLocation checks with a temporary file whether two folders overlap.
 */
package com.zenrilin.recorder;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

// A storage folder, either a plain file system path or a document tree (SAF) URI.
public class FileManager {

    /* Serialized form: KIND|||PATH|||TREE URI

    KIND (int)
    kind == 0: folder given by path
    kind == 1: alternate storage path (the given path is replaced)
    kind == 2: document tree given by tree URI

    PATH (String)
    kind == 0, 1: folder path
    kind == 2: name of the document tree folder

    TREE URI (Uri)
    kind == 0: null
    kind == 1: null
    kind == 2: folder URI
    */

    private static final String NOMEDIA_FILE = ".nomedia";
    /**
     * Passed to DocumentFile.createFile whenever a document-tree folder has to create a new entry;
     * file-path folders never use it.
     */
    public static final String MIME_TYPE = "zenrilin/general";
    /**
     * Default folder cached by getRecordingLocation; getClipFolderLocation starts from this same
     * object.
     */
    private static FileManager recordingLocation = null;
    /**
     * Cached by getClipFolderLocation; it is the very same object as recordingLocation unless the
     * saved folder preference names a different path.
     */
    private static FileManager clipFolderLocation = null;
    /**
     * Cached by getClipLocation; it is the same object as clipFolderLocation unless a removable
     * drive or document tree is chosen.
     */
    private static FileManager clipDriveLocation = null;
    /**
     * The string constructor accepts a setting only when DeviceInfo.splitByDelimiter yields
     * exactly three parts on this delimiter.
     */
    private static final String SEPARATOR = "|||";

    /**
     * Every check compares against 1 or 2, so any other value behaves like kind 0, a plain folder
     * path.
     */
    public int kind;
    /**
     * For kind 2 this is the tree folder's display name and not a usable file path; it stays ""
     * when the tree cannot be opened.
     */
    public String path;
    /**
     * Non-null only for kind 2 with a non-empty URI string that parsed.
     */
    public Uri treeUri;
    /**
     * Null marks an unusable folder: kind 2 without a parsed URI or a tree that could not be
     * opened, or a file kind with an empty path or a path that names an existing non-directory.
     */
    private DocumentFile documentFile;

    /**
     * treeUri is used only for kind 2, and path is replaced for kinds 1 and 2, so callers may pass
     * null for whichever part the kind does not use.
     */
    public FileManager(int kind, String path, String treeUri) {
        init(kind, path, treeUri);
    }

    /**
     * Shared by both constructors so that direct arguments and a parsed setting resolve through
     * identical steps.
     */
    private void init(int kind, String path, String treeUri) {
        this.kind = kind;
        this.path = path;
        // Cleared first so kinds 0 and 1 never keep a URI, even if one was passed.
        this.treeUri = null;

        if (this.kind == 1) {
            this.path = DeviceInfo.getAltStoragePath();
        }
        if (this.kind == 2) {
            this.path = "";

            // A null or empty string, or one that Uri.parse rejects, leaves treeUri null, which
            // later leaves documentFile null and path "".
            if (treeUri != null && treeUri.length() > 0) {
                try {
                    this.treeUri = Uri.parse(treeUri);
                }
                catch (Exception e) {
                }
            }
        }

        documentFile = null;
        if (this.kind == 2) {
            if (this.treeUri != null) {
                // The display name then overwrites path, so serialize stores a readable folder
                // name; getName can return null, which would leave path null.
                documentFile = DocumentFile.fromTreeUri(BBApplication.getAppContext(), this.treeUri);

                if (documentFile != null) {
                    this.path = documentFile.getName();
                }
            }
        }
        else {
            if (this.path != null && this.path.length() > 0) {
                File folder = new File(this.path);

                // A folder that does not exist yet still gets a handle, so it counts for
                // isAccessible before prepareDirectory creates it; an existing regular file gets
                // no handle.
                if (!folder.exists() || folder.isDirectory()) {
                    documentFile = DocumentFile.fromFile(folder);
                }
            }
        }
    }

    public DocumentFile getDocumentFile() {
        return documentFile;
    }

    /**
     * True only with a handle and either kind 1, kind 2, or a path under "/data/data/"; for
     * example a kind 0 folder "/sdcard/BBRec" returns false even when its handle exists. Existence
     * and write permission are not checked here.
     */
    public boolean isAccessible() {
        if (documentFile == null) {
            return false;
        }
        else {
            if (kind == 1 || kind == 2) {
                return true;
            }
            else {
                if (this.path != null && this.path.startsWith("/data/data/")) {
                    return true;
                }

                return false;
            }
        }
    }

    /**
     * For trees it requires the handle to report canWrite; for paths it creates missing parent
     * folders, ignores the mkdirs result and rechecks existence and writability instead. Returns
     * whether the folder is writable.
     */
    public boolean prepareDirectory() {
        boolean exist = false;

        if (kind == 2) {
            if (documentFile != null && documentFile.canWrite()) {
                exist = true;
            }
        }
        else if (this.path != null && this.path.length() > 0) {
            File folder = new File(this.path);
            folder.mkdirs();

            if (folder.exists() && folder.canWrite()) {
                exist = true;
            }
        }

        if (exist) {
            // createFile finds an existing ".nomedia" before creating one, so repeated calls leave
            // a single marker; its result is not checked and does not affect the return value.
            createFile(NOMEDIA_FILE);
        }

        return exist;
    }

    /**
     * A null setting or one that does not split into exactly three parts falls back to kind 0 with
     * an empty path, leaving no handle. A non-numeric kind alone falls back to 0 but keeps the
     * stored path.
     */
    public FileManager(String settingText) {
        String[] strList = DeviceInfo.splitByDelimiter(settingText, SEPARATOR);
        int gKind = 0;
        String gPath = "";
        String gTreeUriString = "";

        if (strList != null && strList.length == 3) {
            try {
                gKind = Integer.valueOf(strList[0]);
            }
            catch (Exception e) {
            }
            gPath = strList[1];
            gTreeUriString = strList[2];
        }

        init(gKind, gPath, gTreeUriString);
    }

    /**
     * Always writes three fields, using empty text for a null path or URI; for example kind 0 with
     * path "/sdcard/BBRec" gives "0|||/sdcard/BBRec|||". The path field is rederived on load for
     * kinds 1 and 2, so only kind 0 depends on it.
     */
    public String serialize() {
        String s = "";
        s += kind;
        s += SEPARATOR;
        if (path != null) {
            s += path;
        }
        s += SEPARATOR;
        if (treeUri != null) {
            s += treeUri.toString();
        }
        return s;
    }

    // filter 0: no voice memos, 1: voice memos only, other values: all
    public ArrayList<String> listClipNames(final int filter, final boolean isNoteIncluded) {
        final ArrayList<String> list = new ArrayList<>();

        if (kind == 2) {
            if (documentFile != null) {
                // Names are the provider's display names, the same ones findFile matches against
                // later.
                DocumentFile[] items = documentFile.listFiles();

                if (items != null) {
                    for (DocumentFile item : items) {
                        boolean isIncluded = false;
                        String name = item.getName();

                        if (ClipFile.isAudioFileName(name)) {
                            if (filter == 0 || filter == 1) {
                                boolean isNoteVoice = ClipFile.isVoiceMemoAudio(name);

                                if ((filter == 0 && !isNoteVoice) ||
                                        (filter == 1 && isNoteVoice)) {
                                    isIncluded = true;
                                }
                            }
                            else {
                                isIncluded = true;
                            }
                        }
                        else if (isNoteIncluded && ClipFile.isNoteFileName(name)) {
                            if (filter == 0 || filter == 1) {
                                // Notes use their own voice-memo test, so an audio file and its
                                // note are each judged by their own name.
                                boolean isNoteVoice = ClipFile.isVoiceMemoNoteFile(name);

                                if ((filter == 0 && !isNoteVoice) ||
                                        (filter == 1 && isNoteVoice)) {
                                    isIncluded = true;
                                }
                            }
                            else {
                                isIncluded = true;
                            }
                        }

                        if (isIncluded) {
                            list.add(name);
                        }
                    }
                }
            }
        }
        else if (path != null && path.length() > 0) {
            File folder = new File(path);

            if (folder.isDirectory()) {
                // The filter is called once for each directory entry and collects names as a side
                // effect, so the array that list() returns is discarded.
                folder.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        boolean isIncluded = false;
                        if (ClipFile.isAudioFileName(name)) {
                            if (filter == 0 || filter == 1) {
                                boolean isNoteVoice = ClipFile.isVoiceMemoAudio(name);

                                if ((filter == 0 && !isNoteVoice) ||
                                        (filter == 1 && isNoteVoice)) {
                                    isIncluded = true;
                                }
                            }
                            else {
                                isIncluded = true;
                            }
                        }
                        else if (isNoteIncluded && ClipFile.isNoteFileName(name)) {
                            if (filter == 0 || filter == 1) {
                                boolean isNoteVoice = ClipFile.isVoiceMemoNoteFile(name);

                                if ((filter == 0 && !isNoteVoice) ||
                                        (filter == 1 && isNoteVoice)) {
                                    isIncluded = true;
                                }
                            }
                            else {
                                isIncluded = true;
                            }
                        }

                        if (isIncluded) {
                            list.add(name);
                        }
                        return false; // collected into list instead
                    }
                });
            }
        }

        return list;
    }

    /**
     * Works for both kinds because findFile returns a handle with a URI either way; it never
     * creates the file and returns null when the name is missing or the resolver fails. The caller
     * owns and must close the stream.
     */
    public InputStream openInputStream2(String name) {
        InputStream stream = null;
        DocumentFile file = findFile(name);

        if (file != null) {
            try {
                ContentResolver resolver = BBApplication.getAppContext().getContentResolver();
                stream = resolver.openInputStream(file.getUri());
            } catch (Exception e) {
            }
        }

        return stream;
    }

    public OutputStream openOutputStream2(String name, boolean append) {
        OutputStream stream = null;
        // createFile reuses an existing entry, so without append an old file is rewritten in place
        // rather than duplicated.
        DocumentFile file = createFile(name);

        if (file != null) {
            try {
                ContentResolver resolver = BBApplication.getAppContext().getContentResolver();
                String mode = "wt";
                // Mode "wt" truncates and writes from the start and "wa" appends to the end.
                if (append == true) {
                    mode = "wa";
                }
                stream = resolver.openOutputStream(file.getUri(), mode);
            } catch (Exception e) {
            }
        }

        return stream;
    }

    /**
     * Reading only looks the name up, while writing creates it when missing. The mode is "r" for
     * reading whatever truncate says, otherwise "rw", or "rwt" when truncate is set; for example
     * forReading false with truncate true opens "rwt". Returns null on any failure.
     */
    public ParcelFileDescriptor openFileDescriptor2(String name, boolean forReading, boolean truncate) {
        ParcelFileDescriptor descriptor = null;
        DocumentFile file = null;

        if (forReading) {
            file = findFile(name);
        }
        else {
            file = createFile(name);
        }

        if (file != null) {
            try {
                ContentResolver resolver = BBApplication.getAppContext().getContentResolver();
                String mode = "r";
                if (forReading == false) {
                    mode = "rw";
                    if (truncate) {
                        mode = "rwt";
                    }
                }
                descriptor = resolver.openFileDescriptor(file.getUri(), mode);
            } catch (Exception e) {
            }
        }

        return descriptor;
    }

    /**
     * Needs two non-empty, different names, otherwise returns null. With overwrite an existing
     * target is deleted first and that delete's result is ignored. Returns a handle to the renamed
     * file, or null when the source is missing or the rename fails.
     */
    public DocumentFile renameFile(String nameFrom, String nameTo, boolean overwrite) {
        DocumentFile fileTo = null;

        if (nameFrom != null && nameFrom.length() > 0 && nameTo != null && nameTo.length() > 0 && !nameFrom.equals(nameTo)) {
            if (kind == 2) {
                if (documentFile != null) {
                    DocumentFile fileFrom = null;

                    try {
                        fileFrom = documentFile.findFile(nameFrom);
                    } catch (Exception e) {

                    }

                    if (fileFrom != null) {
                        if (overwrite) {
                            DocumentFile fileDelete = null;

                            try {
                                fileDelete = documentFile.findFile(nameTo);
                            } catch (Exception e) {

                            }

                            if (fileDelete != null) {
                                fileDelete.delete();
                            }
                        }

                        boolean success = false;
                        try {
                            // For a tree document DocumentFile.renameTo repoints fileFrom at the
                            // new name, which is why fileFrom itself is returned.
                            success = fileFrom.renameTo(nameTo);
                        } catch (Exception e) {

                        }
                        if (success) {
                            fileTo = fileFrom;
                        }
                    }
                }
            }
            else if (path != null && path.length() > 0) {
                File pathFrom = new File(path + File.separator + nameFrom);

                if (pathFrom.exists()) {
                    File pathTo = new File(path + File.separator + nameTo);

                    if (overwrite) {
                        if (pathTo.exists()) {
                            pathTo.delete();
                        }
                    }

                    boolean success = false;
                    try {
                        success = pathFrom.renameTo(pathTo);
                    } catch (Exception e) {

                    }
                    if (success) {
                        // A new handle is built from the target path because pathFrom still names
                        // the old path after File.renameTo.
                        fileTo = DocumentFile.fromFile(new File(path + File.separator + nameTo));
                    }
                }
            }
        }

        return fileTo;
    }

    /**
     * Null or empty names give null. Trees search the listing by display name; file kinds just
     * check that path plus separator plus name exists, so they work even when documentFile is
     * null.
     */
    public DocumentFile findFile(String clipName) {
        DocumentFile file = null;

        if (clipName != null && clipName.length() > 0) {
            if (kind == 2) {
                if (documentFile != null) {
                    try {
                        file = documentFile.findFile(clipName);
                    } catch (Exception e) {
                    }
                }
            }
            else {
                if (path != null && path.length() > 0) {
                    File pFile = new File(path + File.separator + clipName);
                    if (pFile.exists()) {
                        file = DocumentFile.fromFile(pFile);
                    }
                }
            }
        }

        return file;
    }

    /**
     * Acts as find-or-create: an existing entry is returned unchanged and only a missing one is
     * created. Returns null for an empty name, an unusable folder, or a failed creation.
     */
    public DocumentFile createFile(String clipName) {
        DocumentFile file = null;

        if (clipName != null && clipName.length() > 0) {
            if (kind == 2) {
                if (documentFile != null) {
                    try {
                        file = documentFile.findFile(clipName);
                    } catch (Exception e) {
                    }

                    if (file == null) {
                        try {
                            file = documentFile.createFile(MIME_TYPE, clipName);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            else {
                if (path != null && path.length() > 0) {
                    File pFile = new File(path + File.separator + clipName);
                    // Starts as true so an existing file counts as success without being touched.
                    boolean result = true;

                    if (!pFile.exists()) {
                        try {
                            result = pFile.createNewFile();
                        } catch (Exception e) {
                            result = false;
                        }
                    }

                    if (result) {
                        file = DocumentFile.fromFile(pFile);
                    }
                }
            }
        }

        return file;
    }

    /**
     * Returns false only when an existing entry fails to delete; an empty name, an unusable folder
     * or an absent file all give true, which callers treat as nothing left to remove.
     */
    public boolean deleteFile(String clipName) {
        boolean isSuccess = true;

        if (clipName != null && clipName.length() > 0) {
            if (kind == 2) {
                if (documentFile != null) {
                    DocumentFile file = null;
                    try {
                        file = documentFile.findFile(clipName);
                    } catch (Exception e) {

                    }

                    if (file != null) {
                        isSuccess = file.delete();
                    }
                }
            }
            else {
                if (path != null && path.length() > 0) {
                    File pFile = new File(path + File.separator + clipName);
                    if (pFile.exists()) {
                        isSuccess = pFile.delete();
                    }
                }
            }
        }

        return isSuccess;
    }

    // Checks with a temporary file whether both folders refer to the same storage location
    public boolean isSameLocation(FileManager otherFolder) {
        boolean result = false;

        // The millisecond timestamp makes the name unlikely to clash with an existing file in
        // either folder.
        String tempName = "bb" + System.currentTimeMillis() + ".tmp";

        if (documentFile != null && otherFolder != null) {
            DocumentFile file = createFile(tempName);

            if (file != null) {
                DocumentFile otherFile = otherFolder.findFile(tempName);

                if (otherFile != null) {
                    result = true;
                }

                file.delete();
            }
            else {
                file = otherFolder.createFile(tempName);

                if (file != null) {
                    DocumentFile sourceFile = findFile(tempName);
                    if (sourceFile != null) {
                        result = true;
                    }

                    file.delete();
                }
            }
        }

        return result;
    }

    // Moves the clip: the source file is deleted once the destination holds it
    static public boolean copyFile(FileManager sourceFolder, FileManager destFolder, String clipName) {
        boolean result = false;

        if (sourceFolder != null && destFolder != null && clipName != null && clipName.length() > 0) {
            if (sourceFolder.kind == 2 || destFolder.kind == 2) {

                // Both handles must report canWrite, because the source is deleted after the copy
                // and the destination is written.
                if (sourceFolder.getDocumentFile() != null && sourceFolder.getDocumentFile().canWrite() &&
                        destFolder.getDocumentFile() != null && destFolder.getDocumentFile().canWrite()) {
                    DocumentFile destinationFileFolder = destFolder.findFile(clipName);

                    if (destinationFileFolder != null) {
                        result = true;
                    }
                    else {
                        InputStream sourceStream = sourceFolder.openInputStream2(clipName);

                        if (sourceStream != null) {
                            // Opened with append false, so the destination is written from the
                            // start.
                            OutputStream destStream = destFolder.openOutputStream2(clipName, false);

                            if (destStream != null) {
                                // 1024 * 100 = 102400 bytes per read; the loop stops when read
                                // returns 0 or -1.
                                byte[] buf = new byte[1024 * 100];
                                int sz;

                                try {
                                    while ((sz = sourceStream.read(buf)) > 0) {
                                        destStream.write(buf, 0, sz);
                                    }
                                    result = true;
                                } catch (Exception e) {
                                }

                                try {
                                    destStream.close();
                                } catch (Exception e) {
                                    result = false;
                                }
                            }
                            // Removes a partial copy after a failed write or close, and also the
                            // empty entry that openOutputStream2 may leave when it created the
                            // file but could not open a stream.
                            if (!result) {
                                destFolder.deleteFile(clipName);
                            }
                            try {
                                sourceStream.close();
                            } catch (Exception e) {

                            }
                        }
                    }

                    // The source is deleted only after the copy loop and closing the destination
                    // ended without an exception.
                    if (result) {
                        sourceFolder.deleteFile(clipName);
                    }
                }
            }
            else if (sourceFolder.path != null && sourceFolder.path.length() > 0 &&
                    destFolder.path != null && destFolder.path.length() > 0) {
                File source = new File(sourceFolder.path + File.separator + clipName);
                File destination = new File(destFolder.path + File.separator + clipName);

                if (destination.exists()) {
                    result = true;
                }
                else {
                    if (source.exists()) {
                        // File.renameTo can fail across file systems, for example between internal
                        // and removable storage, so a byte copy follows as fallback and any
                        // partial destination is removed on failure.
                        result = source.renameTo(destination);

                        if (!result) {
                            result = DeviceInfo.copyFile(source, destination, false);
                            if (!result) {
                                destination.delete();
                            }
                        }
                    }
                }

                if (result) {
                    // After a successful rename the source path no longer exists, so this delete
                    // only matters after a copy or when the destination already existed.
                    source.delete();
                }
            }
        }

        return result;
    }

    /**
     * Counts audio names only, ignoring notes, and splits them by isVoiceMemoAudio; for example
     * three audio files of which one is a voice memo give {2, 1}. An unusable folder gives {0, 0}.
     */
    public int[] countClips() {
        final int[] count = new int[]{0, 0}; // [other audio clips, voice memo clips]

        if (kind == 2) {
            if (documentFile != null) {
                DocumentFile[] items = documentFile.listFiles();

                if (items != null) {
                    for (DocumentFile item : items) {
                        String name = item.getName();

                        if (ClipFile.isAudioFileName(name)) {
                            if (ClipFile.isVoiceMemoAudio(name)) {
                                count[1]++;
                            }
                            else {
                                count[0]++;
                            }
                        }
                    }
                }
            }
        }
        else if (path != null && path.length() > 0) {
            File folder = new File(path);

            if (folder.isDirectory()) {
                // The filter only counts as each entry is visited; the array returned by list() is
                // discarded.
                folder.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        if (ClipFile.isAudioFileName(name)) {
                            if (ClipFile.isVoiceMemoAudio(name)) {
                                count[1]++;
                            }
                            else {
                                count[0]++;
                            }
                        }
                        return false; // do not actually add this to the list
                    }
                });
            }
        }

        return count;
    }

    /**
     * Prefers an existing "BBRec" folder under the storage root and otherwise uses
     * "com.zenrilin.recorder/rec" there; neither is created here. The choice is cached until
     * reset, so a "BBRec" folder created later is only seen after reset. Always kind 0.
     */
    public static synchronized FileManager getRecordingLocation() {
        if (recordingLocation == null) {
            String defaultPath = DeviceInfo.getStorageRoot() + File.separator + "BBRec";
            File folder = new File(defaultPath);

            if (folder.exists()) {
                // BBRec folder already exists, use it
            }
            else {
                defaultPath = DeviceInfo.getStorageRoot() + File.separator + "com.zenrilin.recorder/rec";
            }

            recordingLocation = new FileManager(0, defaultPath, null);
        }

        return recordingLocation;
    }

    /**
     * Starts from the recording location and reads the folder preference with that location's path
     * as default; only a different non-empty value builds a new kind 0 instance, otherwise both
     * caches hold the same object.
     */
    public static synchronized FileManager getClipFolderLocation() {
        if (clipFolderLocation == null) {
            clipFolderLocation = getRecordingLocation();

            String clipFolder = clipFolderLocation.path;

            clipFolder = BBApplication.getPreferences().getString("pref_item_clip_save_folder", clipFolder);
            if (clipFolder != null && clipFolder.length() > 0) {
                if (!clipFolder.equals(clipFolderLocation.path)) {
                    clipFolderLocation = new FileManager(0, clipFolder, null);
                }
            }
        }

        return clipFolderLocation;
    }

    /**
     * Starts from the clip folder; the drive preference is read only when
     * DeviceInfo.getAltStoragePath gives a non-empty path. Value 1 selects that path as kind 1,
     * value 2 a saved tree URI as kind 2 when one is stored, and any other value keeps the clip
     * folder. Without such a path a saved tree URI is not used.
     */
    public static synchronized FileManager getClipLocation() {
        if (clipDriveLocation == null) {
            clipDriveLocation = getClipFolderLocation();

            String REMOVABLE_PATH = DeviceInfo.getAltStoragePath();
            String clipFolder2 = REMOVABLE_PATH;

            if (clipFolder2 != null && clipFolder2.length() > 0) {
                int clipSaveDrive = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_clip_save_drive", String.valueOf(0)));
                if (clipSaveDrive == 1) {
                    clipDriveLocation = new FileManager(1, clipFolder2, null);
                }
                else if (clipSaveDrive == 2) {
                    String treeUriString = BBApplication.getPreferences().getString("pref_item_clip_save_folder2_saf_uri", "");

                    if (treeUriString != null && treeUriString.length() > 0) {
                        clipDriveLocation = new FileManager(2, null, treeUriString);
                    }
                }
            }
        }

        return clipDriveLocation;
    }

    /**
     * Clears all three caches so the next getters read preferences and storage paths again;
     * instances already handed out keep their old state.
     */
    public static synchronized void reset() {
        clipDriveLocation = null;
        clipFolderLocation = null;
        recordingLocation = null;
    }

}
