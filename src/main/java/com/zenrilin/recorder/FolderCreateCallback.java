/*
 * Handles a cloud folder-creation result by hiding progress, then either clearing the cache entry
 * for the target folder's path and reloading, or showing a failure alert; the activity and folder
 * entry come through the input listener's dialog listener.
 */
package com.zenrilin.recorder;

import android.app.AlertDialog;

// Define the callback to create new folder
class FolderCreateCallback implements CloudBackupBase.ItemCallback {
    final FolderNameInputListener inputListener;

    FolderCreateCallback(FolderNameInputListener inputListener) {
        this.inputListener = inputListener;
    }

    @Override
    public void onFolderCreated(int code, String folderId, int unusedCode, String unusedText) {
        inputListener.dialogListener.activity.dismissProgress();
        // Only code 0 counts as success; folderId and the last two arguments are ignored.
        if (code == 0) {
            inputListener.dialogListener.activity.removeFromCache(inputListener.dialogListener.folderEntry.path);
            inputListener.dialogListener.activity.navigate(null);    /* Reload the current folder */
        } else {
            new AlertDialog.Builder(inputListener.dialogListener.activity)
                    .setTitle(R.string.remind)
                    .setIcon(DeviceInfo.getThemeResourceId(inputListener.dialogListener.activity, R.drawable.dialog_alert))
                    .setPositiveButton(R.string.confirm, null)
                    .setMessage(R.string.cloud_create_folder_failed)
                    .show();
        }
    }
}
