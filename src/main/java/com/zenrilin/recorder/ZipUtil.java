/*
 * Builds zip archives from a directory tree and extracts archives from a stream or file, with
 * optional name filtering and path flattening. zipDirectory creates a one-shot instance rooted at
 * the directory, collects every regular file beneath it as a root-relative name, then streams each
 * file into a new archive that replaces any old one. unzip walks the entries in order, checks each
 * against the filter, resolves an output path that must stay inside the destination, and copies
 * file entries out, returning how many it wrote. Errors are swallowed rather than thrown, which
 * can leave partial output.
 */
package com.zenrilin.recorder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    /**
     * Directory whose absolute path is cut from the front of each collected file path.
     */
    private String rootPath;
    /**
     * Root-relative names in the order found. writeZip reopens each file by joining its name back
     * onto rootPath.
     */
    private List<String> entryNames;

    private ZipUtil(String directoryPath) {
        this.rootPath = directoryPath;
        this.entryNames = new ArrayList();
    }

    public static void zipDirectory(String zipFilePath, String directoryPath) {
        File zipFile = new File(zipFilePath);
        if (zipFile.exists()) {
            // Any existing archive is deleted first so the new one starts empty.
            zipFile.delete();
        }
        ZipUtil zipUtil = new ZipUtil(directoryPath);
        zipUtil.collectEntries(new File(directoryPath));
        zipUtil.writeZip(zipFilePath);
    }

    private String toRelativePath(String absolutePath) {
        // The +1 skips the separator after the root, so root /data/x and file /data/x/a/b.txt give
        // a/b.txt. rootPath must match the absolute form of the collected paths.
        return absolutePath.substring(this.rootPath.length() + 1, absolutePath.length());
    }

    private void collectEntries(File currentFile) {
        // Only regular files become entries. Directories are recursed into, and empty ones leave
        // no trace. A directory whose listing returns null is skipped.
        if (currentFile.isFile()) {
            this.entryNames.add(toRelativePath(currentFile.getAbsoluteFile().toString()));
        }
        if (currentFile.isDirectory()) {
            String[] children = currentFile.list();
            if (children != null) {
                for (String child : children) {
                    collectEntries(new File(currentFile, child));
                }
            }
        }
    }

    private void writeZip(String zipFilePath) {
        ZipOutputStream zos = null;
        FileInputStream fis;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipFilePath));
            byte[] buffer = new byte[8192];
            Iterator it = this.entryNames.iterator();
            while (it.hasNext()) {
                String entryName = (String) it.next();
                zos.putNextEntry(new ZipEntry(entryName));
                fis = null;
                // A file that cannot be opened or read still keeps its entry, which may be empty
                // or cut short, and the loop moves on.
                try {
                    fis = new FileInputStream(this.rootPath + File.separator + entryName);
                    while (true) {
                        int read = fis.read(buffer);
                        // read returns -1 at end of file. A result of 0 also ends the copy, since
                        // the buffer is never empty.
                        if (read <= 0) {
                            break;
                        }
                        zos.write(buffer, 0, read);
                    }
                } catch (Exception e) {
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (IOException e) {
        } finally {
            if (zos != null) {
                try {
                    // Closing the output stream finishes the archive, including its central
                    // directory.
                    zos.closeEntry();
                    zos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns the number of file entries copied in full. Directories are not counted, and the
     * result is 0 for an unreadable stream or when nothing matches.
     */
    public static int unzip(InputStream inputStream, File destinationFolder, ArrayList<String> filterList, boolean stripPath) {
        int filesExtracted = 0;
        ZipInputStream zis = null;
        FileOutputStream fos;
        try {
            zis = new ZipInputStream(new BufferedInputStream(inputStream));
            byte[] buffer = new byte[8192];
            while (true) {
                ZipEntry entry = zis.getNextEntry();
                if (entry == null) {
                    break;
                }
                boolean shouldExtract = true;
                // A null or empty filter extracts everything. Otherwise a file entry must equal a
                // filter name exactly. A directory entry passes when it equals a filter name, or
                // is a prefix of one that is followed directly by '/'.
                if (filterList != null && filterList.size() > 0) {
                    shouldExtract = false;
                    if (entry.isDirectory()) {
                        Iterator it = filterList.iterator();
                        while (it.hasNext()) {
                            String filterEntry = (String) it.next();
                            if (filterEntry.startsWith(entry.getName())) {
                                if (entry.getName().length() == filterEntry.length()) {
                                    shouldExtract = true;
                                } else {
                                    if (entry.getName().length() < filterEntry.length() && filterEntry.charAt(entry.getName().length()) == '/') {
                                        shouldExtract = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        Iterator it2 = filterList.iterator();
                        while (it2.hasNext()) {
                            if (((String) it2.next()).equals(entry.getName())) {
                                shouldExtract = true;
                                break;
                            }
                        }
                    }
                }
                if (shouldExtract) {
                    File outputFile;
                    // Flattening keeps only the text after the last '/', so a/b/c.txt is written
                    // as c.txt and same-named files from different folders overwrite each other.
                    // No folders are created on this path.
                    if (stripPath) {
                        int slashIndex = entry.getName().lastIndexOf('/');
                        outputFile = new File(destinationFolder, entry.getName().substring(slashIndex + 1));
                    } else {
                        outputFile = new File(destinationFolder, entry.getName());
                        // Entries whose path resolves outside the destination, such as ../x, are
                        // skipped. Otherwise the needed folders are created, and a failed mkdirs
                        // skips the entry.
                        if (!isWithinFolder(destinationFolder, outputFile)) {
                            outputFile = null;
                        } else {
                            File parentDir;
                            if (entry.isDirectory()) {
                                parentDir = outputFile;
                            } else {
                                parentDir = outputFile.getParentFile();
                            }
                            if (!parentDir.isDirectory()) {
                                if (!parentDir.mkdirs()) {
                                    outputFile = null;
                                }
                            }
                        }
                    }
                    // Checked for both branches, so flattened names are also kept inside the
                    // destination.
                    if (outputFile != null && !isWithinFolder(destinationFolder, outputFile)) {
                        outputFile = null;
                    }
                    // Directory entries only create folders above. Only file entries are copied
                    // and counted.
                    if (!entry.isDirectory() && outputFile != null) {
                        fos = null;
                        try {
                            fos = new FileOutputStream(outputFile);
                            while (true) {
                                int bytesRead = zis.read(buffer);
                                if (bytesRead == -1) {
                                    break;
                                }
                                fos.write(buffer, 0, bytesRead);
                            }
                            // Counted only once the entry has been read to its end without an
                            // exception. A failed write leaves a partial file that is not counted.
                            filesExtracted++;
                        } catch (Exception e) {
                        }
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (Exception e) {
                            }
                        }
                        try {
                            long modifiedTime = entry.getTime();
                            // Zip times of 0 or less mean unknown and are skipped. An exception
                            // while setting the time stops processing of all later entries.
                            if (modifiedTime > 0) {
                                outputFile.setLastModified(modifiedTime);
                            }
                        } catch (Exception e) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                // Closing the zip stream also closes the caller's stream beneath it. The raw
                // stream is closed directly only when the wrapper was never built.
                if (zis != null) {
                    zis.closeEntry();
                    zis.close();
                } else if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
        }
        return filesExtracted;
    }

    /**
     * Canonical paths resolve .. and symlinks. The prefix ending in a separator keeps /dest2 from
     * matching /dest, and any IOException counts as outside.
     */
    private static boolean isWithinFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
            return filePath.equals(folderPath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A path that cannot be opened returns 0 without touching the destination. Otherwise the
     * stream goes to unzip, which closes it.
     */
    public static int unzipFile(String zipFilePath, File destinationFolder, ArrayList<String> filterList, boolean stripPath) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(zipFilePath);
        } catch (Exception e) {
        }
        if (fis != null) {
            return unzip(fis, destinationFolder, filterList, stripPath);
        }
        return 0;
    }
}
