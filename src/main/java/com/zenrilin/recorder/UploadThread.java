/*
 * Copies a local clip into Drive contents on its own thread and, when every byte is written, sends
 * the create request to the saved folder with a change set built from the path and its MIME type.
 * The local file is opened through a descriptor whose stat size serves as both the expected length
 * and the base of the progress step. Progress goes to the callback as non-final reports. After the
 * copy, the flags are checked in a fixed order to pick a single outcome code for operation 1.
 */
package com.zenrilin.recorder;

import android.os.ParcelFileDescriptor;

import java.io.InputStream;
import java.io.OutputStream;

class UploadThread extends Thread
{
    final UploadOpenCallback openCallback;
    final com.google.android.gms.drive.d_2 driveContents;

    UploadThread(UploadOpenCallback callback, com.google.android.gms.drive.d_2 contents)
    {
        openCallback = callback;
        driveContents = contents;
    }

    @Override
    public void run()
    {
        final OutputStream outputStream = driveContents.b();
        // A null stream ends with code 73 before the local file is opened.
        if (outputStream == null)
        {
            if (openCallback.uploadTask.callback != null) openCallback.uploadTask.callback.onFileSynced(true, 73, 1, openCallback.uploadTask.recordId, openCallback.uploadTask.path, 0, null, 0, 0, null);
        }
        else
        {
            InputStream inputStream = null;
            boolean onLine = true, onRead = true, completed = false, cancelled = false;
            long fileSize = 0, bytesRead = 0, progress = 0, borderSize;

            // Local file
            ParcelFileDescriptor localFileDesc = FileManager.getClipLocation().openFileDescriptor2(openCallback.uploadTask.path, true, false);
            // A null descriptor leaves inputStream null and fileSize 0, which ends with code 71
            // below.
            if (localFileDesc != null)
            {
                // AutoCloseInputStream closes the descriptor when the stream is closed, so closing
                // inputStream later also releases localFileDesc.
                inputStream = new ParcelFileDescriptor.AutoCloseInputStream(localFileDesc);
                fileSize = localFileDesc.getStatSize();
            }

            // 進捗通知の間隔（ファイルサイズの1%、最大300KB）
            borderSize = fileSize / 100L;
            // Example: a 10,000,000 byte file gives 100,000, so a report roughly every 100,000
            // bytes; 50,000,000 bytes gives 500,000, capped to 307200; under 100 bytes gives 0, so
            // every chunk is reported.
            if (borderSize > 307200L) borderSize = 307200L;

            if (inputStream == null)
            {
                completed = true;
                if (openCallback.uploadTask.callback != null) openCallback.uploadTask.callback.onFileSynced(true, 71, 1, openCallback.uploadTask.recordId, openCallback.uploadTask.path, 0, null, 0, 0, null);
                try { outputStream.close(); driveContents.a(GoogleDriveProvider.driveClient); } catch (Exception e) { }
                return;
            }
            else
            {
                // A size of 0 or below skips the copy entirely and reports code 52.
                if (fileSize > 0)
                {
                    byte[] buffer = new byte[100 * 1024];
                    int dataRead = 0;
                    while (true)
                    {
                        try { dataRead = inputStream.read(buffer); } catch (Exception e) { onRead = false; break; }
                        if (dataRead > 0)
                        {
                            // An exception from write leaves completed false and leads to code 74;
                            // one thrown later, by the progress call or the network check, leaves
                            // it true.
                            completed = false;
                            try {
                                outputStream.write(buffer, 0, dataRead);
                                bytesRead += (long) dataRead;
                                completed = true;

                                // 一定量ごとに進捗を通知します（falseが返ればキャンセル）
                                if (openCallback.uploadTask.callback != null && bytesRead - progress >= borderSize)
                                {
                                    // Example: with borderSize 100000, a report goes out once
                                    // bytesRead has grown by at least 100000 since the last one,
                                    // and progress moves only when a report is sent.
                                    if (!openCallback.uploadTask.callback.onFileSynced(false, 0, 1, openCallback.uploadTask.recordId, openCallback.uploadTask.path, fileSize, null, bytesRead, 0, null))
                                    {
                                        cancelled = true;
                                        break;
                                    }
                                    progress = bytesRead;
                                }
                                // When isNetworkAllowed returns false after any chunk, the copy
                                // stops and code 3 is reported.
                                if (!CloudBackupBase.isNetworkAllowed()) { onLine = false; break; }
                            } catch (Exception e) { break; }
                        }
                        else
                        {
                            completed = true;
                            break;
                        }
                    }

                    // Input Closed
                    try { inputStream.close(); } catch (Exception e) { }
                }
                else
                {
                    completed = true;
                    // Nothing was copied, so the report carries zero counts before the streams and
                    // contents are closed.
                    if (openCallback.uploadTask.callback != null) openCallback.uploadTask.callback.onFileSynced(true, 52, 1, openCallback.uploadTask.recordId, openCallback.uploadTask.path, 0, null, 0, 0, null);
                    try { inputStream.close(); outputStream.close(); driveContents.a(GoogleDriveProvider.driveClient); } catch (Exception e) { }
                    return;
                }
            }

            // A failed close clears completed, which leads to 74 unless an earlier flag already
            // decides the outcome.
            try { outputStream.close(); } catch (Exception e) { completed = false; }

            // Order matters: cancellation wins over a lost network, which wins over a read error,
            // then a write error, then a short copy.
            if (cancelled)
            {
                // 操作をキャンセルしました
                try { driveContents.a(GoogleDriveProvider.driveClient); } catch (Exception e) { }
                if (openCallback.uploadTask.callback != null) openCallback.uploadTask.callback.onFileSynced(true, 2, 1, openCallback.uploadTask.recordId, openCallback.uploadTask.path, fileSize, null, bytesRead, 0, null);
            }
            else if (!onLine)
            {
                try {
                    driveContents.a(GoogleDriveProvider.driveClient);
                } catch (Exception e) {
                }
                if (openCallback.uploadTask.callback != null)
                    openCallback.uploadTask.callback.onFileSynced(true, 3, 1, openCallback.uploadTask.recordId, openCallback.uploadTask.path, fileSize, null, bytesRead, 0, null);
            }
            else if (!onRead)
            {
                try { driveContents.a(GoogleDriveProvider.driveClient); }catch (Exception e) {
                }
                if (openCallback.uploadTask.callback != null)
                    openCallback.uploadTask.callback.onFileSynced(true, 72, 1, openCallback.uploadTask.recordId, openCallback.uploadTask.path, fileSize, null, bytesRead, 0, null); // 読み込み途中にエラーが発生しました
            }
            else if (!completed)
            {
                // 書き込み途中エラー
                try { driveContents.a(GoogleDriveProvider.driveClient); } catch (Exception e) { }
                if (openCallback.uploadTask.callback != null) openCallback.uploadTask.callback.onFileSynced(true, 74, 1, openCallback.uploadTask.recordId, openCallback.uploadTask.path, fileSize, null, bytesRead, 0, null); // 書き込み途中にエラーが発生しました
            }
            else if (bytesRead < fileSize)
            {
                // Unexpected error
                try {
                    driveContents.a(GoogleDriveProvider.driveClient);
                } catch (Exception e) {
                }
                // Reached when the stream ended early or an exception after a write stopped the
                // loop with completed still true; for example, 400000 of 500000 bytes gives code
                // 99.
                if (openCallback.uploadTask.callback != null)
                    openCallback.uploadTask.callback.onFileSynced(true, 99, 1, openCallback.uploadTask.recordId, openCallback.uploadTask.path, fileSize, null, bytesRead, 0, null);
            }
            else
            {
                // Only a full copy with no failure flag gets here; UploadCommitCallback gives the
                // final report, so this thread sends none.
                final UploadCommitCallback commitCallback = new UploadCommitCallback(this, fileSize, bytesRead);
                final String fileType = FileProvider.getMimeType(openCallback.uploadTask.path);
                // The d() setter used for titles elsewhere receives the clip's file name here,
                // together with the MIME type from FileProvider.
                final com.google.android.gms.drive.n changeSet = new com.google.android.gms.drive.n.a().d(openCallback.uploadTask.path).c(fileType).a();
                openCallback.driveFile.a(GoogleDriveProvider.driveClient, changeSet, driveContents).a(commitCallback);
            }
        }
    }
}
