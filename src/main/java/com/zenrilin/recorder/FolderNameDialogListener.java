/*
 * Responds to a dialog click by opening a second dialog with a text field for the new folder's
 * name; its confirm button goes to a FolderNameInputListener that keeps this listener and the
 * field, so later steps reach the activity and folder entry.
 */
package com.zenrilin.recorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

class FolderNameDialogListener implements DialogInterface.OnClickListener {
    final FolderPickerCloudActivity activity;
    /**
     * Its path is the cache key FolderCreateCallback clears after a successful create.
     */
    final FolderPickerCloudActivity.FolderEntry folderEntry;

    FolderNameDialogListener(FolderPickerCloudActivity activity, FolderPickerCloudActivity.FolderEntry folderEntry) {
        this.activity = activity;
        this.folderEntry = folderEntry;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EditText editText = new EditText(activity);
        FolderNameInputListener listener = new FolderNameInputListener(this, editText);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.input_folder_name)
                .setIcon(DeviceInfo.getThemeResourceId(activity, R.drawable.main_icon))
                .setView(editText)
                .setPositiveButton(R.string.confirm, listener)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
