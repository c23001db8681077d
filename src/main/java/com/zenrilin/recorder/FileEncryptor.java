package com.zenrilin.recorder;

import java.io.RandomAccessFile;

public class FileEncryptor {
    public static void encryptFileTo(String oldFilename, String newFilename, String key) {
        try {
            RandomAccessFile fileRead = new RandomAccessFile(oldFilename, "r");
            RandomAccessFile fileWrite = new RandomAccessFile(newFilename, "rw");
            int len = (int) fileRead.length();
            byte[] buffer = new byte[len];
            if (fileRead.read(buffer) == len) {
                fileWrite.write(DesCipher.decrypt(buffer, key.getBytes()));
            }
            fileRead.close();
            fileWrite.close();
        } catch (Exception e) {
        }
    }
}
