package com.zenrilin.recorder;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class RebuildIndexActivity extends BaseFragmentActivity {
	public static final String EXTRA_CLIP_TYPE = "nct";

	private RebuildTask rebuildTask = null;
	/**
	 * Set on the UI thread and polled by the background loops, which stop with result -2.
	 */
	private volatile boolean cancelRequested = false;
	private TextView messageView = null;
	private ProgressBar progressBar = null;
	private Button actionButton = null;
	/**
	 * Chooses which job the next RebuildTask does: true scans, false repairs using the lists
	 * filled by the scan.
	 */
	private volatile boolean scanPhase = true;
	private volatile boolean retryPending = false;
	private ArrayList<String> filePaths = new ArrayList<String>();
	/**
	 * These hold indices into filePaths, so filePaths must not change between the scan and the
	 * repair phase.
	 */
	private ArrayList<Integer> missingFileIndices = new ArrayList<Integer>(); // Database record is missing
	private ArrayList<Integer> mismatchedFiles = new ArrayList<Integer>(); // Database record with different filename
	private ArrayList<Long> orphanedRecordIds = new ArrayList<Long>(); // File is missing
	private int clipType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Keeps the dialog-style window open when the user touches outside it.
			setFinishOnTouchOutside(false);
		}

		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.layout_rebuildindex_activity);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, DeviceUtils.getThemeResourceId(this,
				R.attr.icon_dialog_normal));

		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		if (screenWidth < screenHeight) {
			// For example, a 1080x1920 portrait screen gets 972. A 1920x1080 landscape screen gets
			// 1344, under the 1620 cap, while 2400x900 is capped at 1350.
			params.width = (screenWidth * 9 / 10);
		} else {
			params.width = (screenWidth * 7 / 10);
			if (params.width > (screenHeight * 3 / 2)) {
				params.width = (screenHeight * 3 / 2);
			}
		}
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);

		// Get clip type to repair index.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey(EXTRA_CLIP_TYPE)) {
			clipType = extras.getInt(EXTRA_CLIP_TYPE);
		}
		// Only 0 and 1 are accepted; the default -1 closes the activity.
		if (clipType != 0 && clipType != 1) {
			// Clip type is unknown.
			finish();
		}

		// Get dialog views.
		messageView = (TextView) findViewById(R.id.textMsg);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		actionButton = (Button) findViewById(R.id.buttonOk);
		messageView.setText(getString(R.string.rebuild_index_message).replace("%s", "\"" + FileManager.getClipLocation().path + "\""));

		View.OnClickListener onOkClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// The same button starts the scan or requests cancel. retryPending covers the
				// short gap between the retry click and the delayed task start.
				if (retryPending || (rebuildTask != null && rebuildTask.getStatus() == AsyncTask.Status.RUNNING)) {
					// Request cancelling.
					cancelRequested = true;
				} else {
					// Start repairing index.
					scanPhase = true;
					rebuildTask = new RebuildTask();
					rebuildTask.execute();
				}
			}
		};
		actionButton.setOnClickListener(onOkClickListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is swallowed while a task runs or is about to start, so the user must cancel
			// through the button.
			handled = retryPending || (rebuildTask != null && rebuildTask.getStatus() == AsyncTask.Status.RUNNING);
		}

		return (handled ? true : super.onKeyDown(keyCode, event));
	}

	// Close this activity.
	private void closeWithResult() {
		// Releases the lock taken in onPreExecute.
		unlockOrientation(0);
		finish();
	}

	private class RebuildTask extends AsyncTask<String, Integer, Integer> {
		// Report progress value to UI thread.
		public void reportProgress(int total, int value, int color) {
			publishProgress(total, value, color);
		}

		// Run in UI thread before scanning phase.
		@Override
		protected void onPreExecute() {
			// Locks rotation so the activity is not recreated while the task is running.
			lockOrientation(0);
			messageView.setGravity(Gravity.CENTER);
			messageView.setText("");
			actionButton.setText(R.string.general_cancel);
			progressBar.setVisibility(View.VISIBLE);
		}

		// Run in background thread. 
		@Override
		protected Integer doInBackground(String... params) {
			// Scan files.
			int result;
			// Result codes from both phases: 0 done, -1 clip folder unreadable, -2 cancelled.
			if (scanPhase) {
				result = scanFiles();
			} else {
				// Repair index.
				result = repairIndex();
			}
			return result;
		}

		// Run in UI thread. Update UI with progress value.
		@Override
		protected void onProgressUpdate(Integer... values) {
			// values are (total, current, color), matching reportProgress.
			messageView.setText(values[1] + " / " + values[0]);
			progressBar.setProgress(values[1]);
			progressBar.setMax(values[0]);
			progressBar.getProgressDrawable().setColorFilter(values[2], PorterDuff.Mode.MULTIPLY);
		}

		// Run in UI thread. Update UI with repairing result.
		@Override
		protected void onPostExecute(Integer result) {
			// After the repair phase the activity always closes, whatever the result.
			if (!scanPhase) {
				// Repairing index finished.
				closeWithResult();
			} else if (result == -2) {
				// Cancel requested.
				closeWithResult();
			} else {
				// Scanning finished.
				DialogFragmentAlert.ButtonClickListener onClickListener = new DialogFragmentAlert.ButtonClickListener() {
					public void onButtonClick(int which) {
						closeWithResult();
					}
				};
				DialogFragmentAlert.CancelListener onCanceled = new DialogFragmentAlert.CancelListener() {
					public void onDismissed() {
						closeWithResult();
					}
				};
				DialogFragmentAlert.ButtonClickListener onRetryClickListener = new DialogFragmentAlert.ButtonClickListener() {
					public void onButtonClick(int which) {
						if (which == DialogInterface.BUTTON_NEGATIVE) {
							closeWithResult();
						} else {
							// Repeat to rebuild index.
							Runnable runnable = new Runnable() {
								public void run() {
									retryPending = false;
									scanPhase = false;
									rebuildTask = new RebuildTask();
									rebuildTask.execute();
								}
							};
							try {
								// The short delay lets the dialog finish closing before the repair
								// task starts.
								BBApplication.getMainHandler().postDelayed(runnable, 50);
							} catch (Exception ex) {
							}
							// Set after posting on the UI thread, so the runnable, which clears
							// it, always runs later.
							retryPending = true;
						}
					}
				};

				DialogFragmentAlert msgDlg = new DialogFragmentAlert();
				if (result == -1) {
					// Cannot access clip folder.
					String text = getString(R.string.rebuild_index_error_folder).replace("%s",
							"\"" + getString(R.string.pref_item_clip_save_folder) + "\"");
					msgDlg.setIconRes(DeviceUtils.getThemeResourceId(RebuildIndexActivity.this, R.attr.icon_dialog_error)).setTwoButtons(false).setButtonListener(
							onClickListener).setMessage(text).setDismissListener(onCanceled).show(getSupportFragmentManager(), "dlg");
				} else if (missingFileIndices.size() == 0 && mismatchedFiles.size() == 0 && orphanedRecordIds.size() == 0) {
					// No bad video files found.
					String text = getString(R.string.rebuild_index_ok).replace("%s", FileManager.getClipLocation().path);
					msgDlg.setTwoButtons(false).setButtonListener(onClickListener).setMessage(text).setDismissListener(onCanceled).show(
							getSupportFragmentManager(), "dlg");
				} else {
					// Ask to repair index.
					String text = String.format(getString(R.string.rebuild_index_ask), missingFileIndices.size(), mismatchedFiles.size(), orphanedRecordIds.size());
					// No dismiss listener here, so the activity stays open until a button is
					// chosen.
					msgDlg.setTwoButtons(true).setButtonListener(onRetryClickListener).setMessage(text).show(getSupportFragmentManager(), "dlg");
				}
			}
		}
	}

	// Scan voice&video clip files and check database index content.
	// Called from background thread.
	private int scanFiles() {
		missingFileIndices.clear();
		mismatchedFiles.clear();
		orphanedRecordIds.clear();
		ArrayList<Long> recordTimes = new ArrayList<Long>();
		ClipFile clipFile = new ClipFile();
		TableAccess.ClipAccess clipAccess = new TableAccess.ClipAccess();
		int result = 0;

		// Read file names from clip folder.
		filePaths = FileManager.getClipLocation().listClipNames(clipType, false);

		if (filePaths != null) {
			// Make a list of file creation times.
			for (int i = 0; i < filePaths.size(); i++) {
				// Progress is reported before the cancel check, so the count includes the item
				// where the scan stopped.
				rebuildTask.reportProgress(filePaths.size(), i + 1, 0xFFFFFF00);	// Yellow
				if (cancelRequested) {
					result = -2;
					break;
				}

				String filePath = filePaths.get(i);
				
				if (!clipFile.loadFromFileName(filePath, false, false, null)) {
					// Add dummy time value to keep item index.
					recordTimes.add(Long.valueOf(0));
					continue;	// Skip non compatible file.
				}
				
				recordTimes.add(Long.valueOf(clipFile.recordTime));
				
				// See database index.
				String clipFileName = null;
				String timeCond = String.valueOf(clipFile.recordTime);
				String clipTypeCond = String.valueOf(clipType);
				Cursor cursor = clipAccess.query3("ClipType=? and RecordTime=?",
						new String[] { clipTypeCond, timeCond }, null);
				if (cursor != null) {
					int clipFileNameCol = cursor.getColumnIndex("ClipFileName");
					if (cursor.moveToFirst()) {
						clipFileName = cursor.getString(clipFileNameCol);	// Move to first result of query.
					} 
					cursor.close();
				} 

				if (clipFileName == null) {
					// Index record is missing.
					missingFileIndices.add(Integer.valueOf(i));
				} else if (!filePath.equals(clipFileName)) {
					// Index record name is different from file name.
					if (FileManager.getClipLocation().findFile(clipFileName) == null) {
						mismatchedFiles.add(Integer.valueOf(i));
					} else {
						// Duplicated recording found. Delete video file.
						String noteFileName = ClipFile.toNoteFileName(filePath);
						FileManager.getClipLocation().deleteFile(filePath);
						FileManager.getClipLocation().deleteFile(noteFileName);
					}
				}
			} // for (int i = 0; i < filePaths.size(); i++)
		}  else {
			// Clip folder access error.
			result = -1;
		}

		if (result == 0) {
			// Find orphaned index records.
			Cursor cursor = clipAccess.query3("ClipType=?",
					new String[] { String.valueOf(clipType) }, null);
			if (cursor != null) {
				int idCol = cursor.getColumnIndex("_id");
				int timeCol = cursor.getColumnIndex("RecordTime");
				cursor.moveToFirst();
				// An empty cursor is already after the last row, so the loop does not run.
				for (int i = 0; !cursor.isAfterLast(); i++, cursor.moveToNext()) {
					rebuildTask.reportProgress(cursor.getCount(), i + 1, 0xFFFF00FF);	// Magenta
					if (cancelRequested) {
						result = -2;
						break;
					}
					
					long id =  cursor.getLong(idCol);
					long time = cursor.getLong(timeCol);
					boolean timeCorresponds = false;
					
					// Records with a time of zero or less are always treated as orphans.
					if (time > 0) {
						// Check if this time value corresponds to some file.
						for (Long recordTime : recordTimes) {
							// Linear search, so the cost is records multiplied by files.
							if (recordTime == time) {
								timeCorresponds = true;
								break;
							}
						}
					}
					
					if (!timeCorresponds) {
						// Orphan.
						orphanedRecordIds.add(id);
					}
				} // cursor
				cursor.close();
			}
		}
		
		return result;
	}
	
	// Repair clip index.
	// Called from background thread. 
	private int repairIndex() {
		// Notifications are held back during bulk changes. Every path reaches the matching call at
		// the end, which sends a single change notification.
		SqlProvider.adjustNotifyCounter(false);
		int result = 0;
		if (filePaths != null) {
			// Video files has no index records. Add index records.
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			ClipFile clipFile = new ClipFile();
			for (int i = 0; i < missingFileIndices.size(); i++) {
				rebuildTask.reportProgress(missingFileIndices.size(), i + 1, 0xFFFFFF00);	// Yellow
				if (cancelRequested) {
					result = -2;
					break;
				}

				// Read meta data from video file.
				String filePath = filePaths.get(missingFileIndices.get(i).intValue());
				// Reads full metadata this time. A file that cannot be read is deleted together
				// with its note, so it is not reported again.
				if (!clipFile.loadFromFileName(filePath, true, true, retriever)) {
					// Cannot access clip file.
					// Delete file.
					FileManager.getClipLocation().deleteFile(filePath);
					String noteFileName = ClipFile.toNoteFileName(filePath);
					FileManager.getClipLocation().deleteFile(noteFileName);
					continue;
				}
				clipFile.clipNote = ClipFile.readNoteText(filePath);

				// Resolve contact name.
				String contactName = "";
				// The contact name is looked up again when it is empty or contains "-". If nothing
				// is found, the file keeps its name.
				if (clipFile.contactName == null || clipFile.contactName.length() == 0 || clipFile.contactName.contains("-")) {
					contactName = DeviceUtils.resolveContactName(clipFile.phoneNumber, getContentResolver());
					if (contactName == null || contactName.length() <= 0) {
						contactName = "";
					}
				}
				if (contactName.length() > 0) {
					// Rename file.
					clipFile.contactName = contactName;
					clipFile.generateFileName();	// Regenerate file name.
					ClipFile.renameClipFile(filePath, clipFile.clipFileName);
					ClipFile.copyClipFile(filePath, clipFile.clipFileName);
				}

				// Add record.
				getContentResolver().insert(ProviderContract.ClipTable.CONTENT_URI,
						clipFile.toContentValues(false));
			} // for (int i = 0; i < missingFileIndices.size(); i++)
			try { retriever.release(); } catch (Exception e) { }

			// Each later step runs only when the previous step finished without cancel.
			if (result == 0) {
				// File names in index records are wrong. Repair them.
				Uri uri = ProviderContract.ClipTable.CONTENT_URI;
				// args[1] is overwritten with each file's record time.
				String[] args = new String[] { String.valueOf(clipType),
						String.valueOf(0)};
				ContentValues values = new ContentValues();
				clipFile = new ClipFile();
				for (int i = 0; i < mismatchedFiles.size(); i++) {
					rebuildTask.reportProgress(mismatchedFiles.size(), i + 1, 0xFF00FFFF);	// Cyan
					if (cancelRequested) {
						result = -2;
						break;
					}

					// Read meta data from video file.
					String filePath = filePaths.get(mismatchedFiles.get(i).intValue());
					if (!clipFile.loadFromFileName(filePath, false, false, null)) {
						// Cannot open clip file.
						continue;
					}

					// Rewrite record.
					args[1] = String.valueOf(clipFile.recordTime);
					values.clear();
					values.put("ProtectType", clipFile.protectType);
					values.put("ClipFileName", clipFile.clipFileName);
					BBApplication.getAppContext().getContentResolver().update(
							uri, values, "ClipType=? and RecordTime=?", args);
				} // for (int i = 0; i < mismatchedFiles.size(); i++)
			}
		} else {
			// Clip folder access error.
			result = -1;
		}

		if (result == 0) {
			// Delete orphaned index entries.
			TableAccess.ClipAccess clipAccess = new TableAccess.ClipAccess();
			for (int i = 0; i < orphanedRecordIds.size(); i++) {
				rebuildTask.reportProgress(orphanedRecordIds.size(), i + 1, 0xFFFF00FF);	// Magenta
				if (cancelRequested) {
					result = -2;
					break;
				}

				// Delete this index entry.
				clipAccess.deleteById(clipType, orphanedRecordIds.get(i).longValue());
			}
		}

		SqlProvider.adjustNotifyCounter(true);
		SqlProvider.notifyClipChanged();
		return result;
	}
}
