/*
 * Reads a whole file into memory, passes it through DesCipher.encrypt with the key string's
 * default-charset bytes, and writes the result to another file, turning any failure into an
 * unchecked RuntimeException.
 */
package com.zenrilin.recorder;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileEncryptor {
    public static void encryptFileTo(String oldFilename, String newFilename, String key) {
        RandomAccessFile fileRead = null;
        RandomAccessFile fileWrite = null;
        try {
            fileRead = new RandomAccessFile(oldFilename, "r");
            fileWrite = new RandomAccessFile(newFilename, "rw");
            // The length is cast to int, so the file must fit in one array. Output is written only
            // if a single read fills the whole buffer.
            int len = (int) fileRead.length();
            byte[] buffer = new byte[len];
            if (fileRead.read(buffer) == len) {
                fileWrite.write(DesCipher.encrypt(buffer, key.getBytes()));
            }
            fileRead.close();
            fileWrite.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // The explicit closes above cover the normal path. These close both files again
            // quietly so that an exception leaves no handle open.
            closeQuietly(fileRead);
            closeQuietly(fileWrite);
        }
    }

    private static void closeQuietly(RandomAccessFile file) {
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }
}
