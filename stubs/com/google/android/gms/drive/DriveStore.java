package com.google.android.gms.drive;

import com.google.android.gms.common.ConnectionResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the user's Google Drive (play-services-drive is not served and Google Play services
 * can't run here): a local folder, chosen by the system property "gms.drive.dir" (default
 * java.io.tmpdir/google-drive). Folders and files in it are the Drive's items; the file
 * ".drive-index" keeps each item's stable id ("p.ID" = relative path, "t.ID" = title) and the
 * upload-network preference. Items added by hand get an id when first listed.
 */
public final class DriveStore {
    public static final String PROPERTY = "gms.drive.dir";
    static final String ROOT = "root";
    private static final String INDEX = ".drive-index";
    private static DriveStore current;

    private final File dir;
    private final Properties index = new Properties();
    private final Map<String, String> idByPath = new HashMap<String, String>();

    private DriveStore(File dir) {
        this.dir = dir;
        try (InputStream in = new FileInputStream(new File(dir, INDEX))) {
            index.load(in);
        } catch (IOException ex) {
        }
        for (String key : index.stringPropertyNames()) {
            if (key.startsWith("p.")) idByPath.put(index.getProperty(key), key.substring(2));
        }
    }

    public static synchronized DriveStore get() {
        File dir = new File(System.getProperty(PROPERTY, new File(System.getProperty("java.io.tmpdir"), "google-drive").getPath()));
        if (current == null || !current.dir.equals(dir)) current = new DriveStore(dir);
        return current;
    }

    /** null when the Drive can be used, else why not */
    public static ConnectionResult connect() {
        File dir = get().dir;
        return dir.isDirectory() || dir.mkdirs() ? null : new ConnectionResult(ConnectionResult.NETWORK_ERROR);
    }

    synchronized File fileOf(String id) {
        if (ROOT.equals(id)) return dir;
        String path = index.getProperty("p." + id);
        if (path == null) return null;
        File file = new File(dir, path);
        return file.exists() ? file : null;
    }

    private String relative(File file) {
        return dir.toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
    }

    private String idOf(File file) {
        String path = relative(file);
        String id = idByPath.get(path);
        if (id == null) {
            id = newId();
            put(id, path, file.getName());
        }
        return id;
    }

    private String newId() {
        long next = Long.parseLong(index.getProperty("next", "1"));
        index.setProperty("next", String.valueOf(next + 1));
        return "0B" + Long.toString(System.currentTimeMillis(), 36) + "x" + Long.toString(next, 36);
    }

    private void put(String id, String path, String title) {
        index.setProperty("p." + id, path);
        index.setProperty("t." + id, title);
        idByPath.put(path, id);
    }

    private void forget(String id) {
        idByPath.remove(index.getProperty("p." + id));
        index.remove("p." + id);
        index.remove("t." + id);
    }

    private boolean save() {
        try (OutputStream out = new FileOutputStream(new File(dir, INDEX))) {
            index.store(out, "Drive item ids");
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /** the children of a folder, null when it is no folder */
    synchronized List<l> list(String folderId) {
        File folder = fileOf(folderId);
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) return null;
        Arrays.sort(files);
        List<l> items = new ArrayList<l>();
        for (File file : files) {
            if (file.getName().equals(INDEX) && folder.equals(dir)) continue;
            String id = idOf(file);
            items.add(new l(id, index.getProperty("t." + id, file.getName()), file.isDirectory(), file.isDirectory() ? 0 : file.length(), file.lastModified()));
        }
        save();
        return items;
    }

    /** a new folder (contents null) or file (contents moved in); titles may repeat */
    synchronized String create(String parentId, String title, File contents) {
        File parent = fileOf(parentId);
        if (parent == null || !parent.isDirectory() || title == null || title.length() == 0) return null;
        String id = newId();
        File target = free(parent, title, id);
        try {
            if (contents == null) {
                if (!target.mkdir()) return null;
            } else {
                Files.move(contents.toPath(), target.toPath());
            }
        } catch (IOException ex) {
            return null;
        }
        put(id, relative(target), title);
        return save() ? id : null;
    }

    /** the place for a title in a folder: its name, or with the id beside it when that is taken */
    private static File free(File parent, String title, String id) {
        String name = title.replace('/', '_');
        File target = new File(parent, name);
        return target.exists() ? new File(parent, name + " (" + id + ")") : target;
    }

    synchronized boolean rename(String id, String title) {
        File file = fileOf(id);
        if (file == null || ROOT.equals(id) || title == null || title.length() == 0) return false;
        String oldPath = relative(file);
        File target = file.getName().equals(title.replace('/', '_')) ? file : free(file.getParentFile(), title, id);
        if (!target.equals(file) && !file.renameTo(target)) return false;
        String newPath = relative(target);
        for (String key : index.stringPropertyNames()) {
            String path = index.getProperty(key);
            if (key.startsWith("p.") && path.startsWith(oldPath + "/")) {
                put(key.substring(2), newPath + path.substring(oldPath.length()), index.getProperty("t." + key.substring(2)));
                idByPath.remove(path);
            }
        }
        idByPath.remove(oldPath);
        put(id, newPath, title);
        return save();
    }

    synchronized boolean delete(String id) {
        File file = fileOf(id);
        if (file == null || ROOT.equals(id)) return false;
        String oldPath = relative(file);
        if (!deleteTree(file)) return false;
        for (String key : index.stringPropertyNames()) {
            if (key.startsWith("p.") && index.getProperty(key).startsWith(oldPath + "/")) forget(key.substring(2));
        }
        forget(id);
        return save();
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        return file.delete();
    }

    synchronized int getNetworkPreference() {
        return Integer.parseInt(index.getProperty("network", "1"));
    }

    synchronized boolean setNetworkPreference(int network) {
        index.setProperty("network", String.valueOf(network));
        return save();
    }
}
