/*
 * Copies the downloaded Drive contents into the local clip file at the task's path on its own
 * thread, reading chunks of 100 * 1024 bytes. The loop ends at end of stream, on a read or write
 * exception, or after a chunk once the progress listener has set task.cancelled. Both streams are
 * closed before the outcome is chosen. Every outcome after the copy except success deletes the
 * partial local file and reports its own code for operation 2.
 */
package com.zenrilin.recorder;

import java.io.InputStream;
import java.io.OutputStream;

class DownloadThread extends Thread
{
    final DownloadContentsCallback contentsCallback;
    final com.google.android.gms.drive.d_2 driveContents;

    DownloadThread(DownloadContentsCallback callback, com.google.android.gms.drive.d_2 contents)
    {
        contentsCallback = callback;
        driveContents = contents;
    }

    @Override
    public void run()
    {
        final InputStream inputStream = driveContents.d();

        // A null stream ends with code 71 before any local file is opened, so there is nothing to
        // delete.
        if (inputStream == null)
        {
            // error
            if (contentsCallback.task.callback != null) contentsCallback.task.callback.onFileSynced(true, 71, 2, contentsCallback.task.recordId, contentsCallback.task.path, contentsCallback.task.size, contentsCallback.task.cloudId, contentsCallback.task.progress, 0, null);
        }
        else
        {
            OutputStream outputStream = FileManager.getClipLocation().openOutputStream2(contentsCallback.task.path, false);
            // onRead turns false only when a read throws, and onWrite when a write or the output
            // close throws; completed turns true only when read returns zero or less.
            boolean onWrite = true, onRead = true, completed = false;

            if (outputStream != null)
            {
                byte[] buffer = new byte[100 * 1024]; int dataRead = 0;
                while(true)
                {
                    try { dataRead = inputStream.read(buffer); } catch (Exception e) { onRead = false; break; }
                    // A return of -1 from read marks end of stream and, like a zero return, sets
                    // completed.
                    if (dataRead > 0)
                    {
                        try { outputStream.write(buffer, 0, dataRead); contentsCallback.task.bytesCopied += dataRead; } catch (Exception e) { onWrite = false; break; }
                        // Cancellation is checked only after a chunk is written, so one more chunk
                        // can reach the file after the flag is set.
                        if (contentsCallback.task.cancelled)
                        {
                            break;
                        }
                    }
                    else
                    {
                        completed = true;
                        break;
                    }
                }
                try { outputStream.close(); } catch (Exception e) { onWrite = false; }
            }
            else
            {
                if (contentsCallback.task.callback != null) contentsCallback.task.callback.onFileSynced(true, 73, 2, contentsCallback.task.recordId, contentsCallback.task.path, contentsCallback.task.size, contentsCallback.task.cloudId, contentsCallback.task.progress, 0, null);
                try { inputStream.close(); } catch (Exception e) { }
                return;
            }

            try { inputStream.close(); } catch (Exception e) { }

            // The checks run in this order, so a cancelled copy reports code 2 even if a close
            // also failed, and that report passes null for the cloudId.
            if (contentsCallback.task.cancelled)
            {
                // 操作をキャンセルしました
                FileManager.getClipLocation().deleteFile(contentsCallback.task.path);
                if (contentsCallback.task.callback != null) contentsCallback.task.callback.onFileSynced(true, 2, 2, contentsCallback.task.recordId, contentsCallback.task.path, contentsCallback.task.size, null, contentsCallback.task.progress, 0, null);
            }
            else if (!onRead)
            {
                FileManager.getClipLocation().deleteFile(contentsCallback.task.path);
                if (contentsCallback.task.callback != null) contentsCallback.task.callback.onFileSynced(true, 72, 2, contentsCallback.task.recordId, contentsCallback.task.path, contentsCallback.task.size, contentsCallback.task.cloudId, contentsCallback.task.progress, 0, null);
            }
            else if (!onWrite)
            {
                FileManager.getClipLocation().deleteFile(contentsCallback.task.path);
                if (contentsCallback.task.callback != null) contentsCallback.task.callback.onFileSynced(true, 74, 2, contentsCallback.task.recordId, contentsCallback.task.path, contentsCallback.task.size, contentsCallback.task.cloudId, contentsCallback.task.progress, 0, null);
            }
            else if (completed)
            {
                // Success keeps the file and passes bytesCopied, not the listener's last progress
                // value, in the progress slot.
                if (contentsCallback.task.callback != null) contentsCallback.task.callback.onFileSynced(true, 0, 2, contentsCallback.task.recordId, contentsCallback.task.path, contentsCallback.task.size, contentsCallback.task.cloudId, contentsCallback.task.bytesCopied, 0, null);
            }
            else
            {
                // Unexpected error
                FileManager.getClipLocation().deleteFile(contentsCallback.task.path);
                if (contentsCallback.task.callback != null) contentsCallback.task.callback.onFileSynced(true, 99, 2, contentsCallback.task.recordId, contentsCallback.task.path, contentsCallback.task.size, contentsCallback.task.cloudId, contentsCallback.task.progress, 0, null);
            }
        }
    }
}
