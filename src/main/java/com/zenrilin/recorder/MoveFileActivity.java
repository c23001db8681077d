/*
 * Shows a dialog-styled screen that copies clip files from a source folder into the clip location,
 * together with each clip's note file. onCreate reads the intent extras, sizes the window and
 * wires the buttons. The folder picker's answer arrives in onActivityResult, and the OK button
 * validates the source before starting MoveFileTask. The task runs moveFiles on a background
 * thread, which shares sourceFolder, destFolder, movedCount and the cancelled flag with the UI
 * thread. onPostExecute then reports the count and closes through closeActivity, which undoes the
 * orientation lock taken in onPreExecute.
 */
package com.zenrilin.recorder;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class MoveFileActivity extends BaseFragmentActivity {
	public static final String EXTRA_MESSAGE = "mdt";
	public static final String EXTRA_SOURCE = "iff";
	public static final String EXTRA_PICK_ENABLED = "acf";

	private static final int REQUEST_FOLDER = 1;

	private TextView messageView = null;
	private TextView fromLabel = null;
	private TextView folderPathView = null;
	private TextView hintView = null;
	private TextView destView = null;

	private TextView processText = null;
	private ProgressBar progressBar = null;
	private Button cancelButton = null;
	private Button moveButton = null;
	private Button cancelButton2 = null;
	
	private MoveFileTask moveTask = null;

	/**
	 * Set on the UI thread by the cancel-process button and read by moveFiles on the background
	 * thread; volatile makes that write visible across threads.
	 */
	private volatile boolean cancelled = false;

	private FileManager sourceFolder = null;
	private FileManager destFolder = null;

	private boolean folderEditable = true;
	/**
	 * Written only by moveFiles in the background and read in onPostExecute, which AsyncTask runs
	 * after doInBackground has returned.
	 */
	private int movedCount = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only accepted picker results are used; the chosen path is read from the "result" extra,
		// and an empty path leaves the current source unchanged.
		if (requestCode == REQUEST_FOLDER && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				String path = bundle.getString("result");
				if (path != null && path.length() > 0) {
					sourceFolder = new FileManager(path);
					// A folder without a document file is dropped so later checks see no source;
					// the path view then keeps its previous text.
					if (sourceFolder.getDocumentFile() == null) {
						sourceFolder = null;
					}
					if (sourceFolder != null) {
						folderPathView.setText(sourceFolder.path);
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setFinishOnTouchOutside exists only from API 11.
		if (Build.VERSION.SDK_INT >= 11) {
			setFinishOnTouchOutside(false);
		}
		
		requestWindowFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.layout_movefile_activity);

		int resourceId = DeviceInfo.getThemeResourceId(this, R.attr.icon_dialog_normal);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, resourceId);

		int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		int displayHeight = getWindowManager().getDefaultDisplay().getHeight();

		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Portrait uses 90% of the width, e.g. 1080 wide gives 972. Landscape uses 70%, capped at
		// 1.5 times the height: 1920x1080 gives 1344, while 2400x1080 gives 1680, which is capped
		// to 1620.
		if (displayWidth < displayHeight) {
			params.width = displayWidth * 9 / 10;
		} else {
			params.width = displayWidth * 7 / 10;
			if (params.width > displayHeight * 3 / 2) {
				params.width = displayHeight * 3 / 2;
			}
		}
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);

		messageView = (TextView) findViewById(R.id.textMessage);
		fromLabel = (TextView) findViewById(R.id.labelFrom);
		folderPathView = (TextView) findViewById(R.id.textFrom);
		hintView = (TextView) findViewById(R.id.labelTo);
		destView = (TextView) findViewById(R.id.textTo);
		processText = (TextView) findViewById(R.id.textProcess);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		cancelButton = (Button) findViewById(R.id.buttonCancel);
		// The OK and cancel buttons swap sides by API level, so OK is on the left below 11 and on
		// the right from 11 on.
		if (Build.VERSION.SDK_INT < 11) {
			moveButton = (Button) findViewById(R.id.buttonLeft);
			cancelButton2 = (Button) findViewById(R.id.buttonRight);
		} else {
			cancelButton2 = (Button) findViewById(R.id.buttonLeft);
			moveButton = (Button) findViewById(R.id.buttonRight);
		}

		folderEditable = true;
		sourceFolder = null;
		// The destination is always the clip location; if it is null, the activity finishes at the
		// end of onCreate.
		destFolder = FileManager.getClipLocation();

		String message = "";
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			// A missing message extra yields null, which the empty-message check below handles by
			// hiding the view.
			message = extra.getString(EXTRA_MESSAGE);
			folderEditable = extra.getBoolean(EXTRA_PICK_ENABLED, true);
			String p = extra.getString(EXTRA_SOURCE);
			sourceFolder = new FileManager(p);
			if (sourceFolder.getDocumentFile() == null) {
				sourceFolder = null;
			}
		}

		if (message == null || message.length() == 0) {
			messageView.setVisibility(View.GONE);
		} else {
			messageView.setText(message);
		}

		if (sourceFolder != null) {
			folderPathView.setText(sourceFolder.path);
		} // else leave blank, expected
		if (destFolder != null) {
			destView.setText(destFolder.path);
		}

		View.OnClickListener okClick = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checks run in order: no usable folder, folder not writable, folder equal to the
				// destination. The task starts only when all three pass.
				if (sourceFolder == null || sourceFolder.getDocumentFile() == null) {
					String message = getString(R.string.movefile_folder_empty_error);
					DialogFragmentAlert f = new DialogFragmentAlert()
						.setIconRes(DeviceInfo.getThemeResourceId(MoveFileActivity.this, R.attr.icon_dialog_error))
						.setTwoButtons(false)
						.setMessage(message);
					f.show(getSupportFragmentManager(), "dlg");
				} else if (!sourceFolder.getDocumentFile().canWrite()) {
					String message = getString(R.string.movefile_folder_permission_error);
					DialogFragmentAlert f = new DialogFragmentAlert()
						.setIconRes(DeviceInfo.getThemeResourceId(MoveFileActivity.this, R.attr.icon_dialog_error))
						.setTwoButtons(false)
						.setMessage(message);
					f.show(getSupportFragmentManager(), "dlg");
				} else if (sourceFolder.isSameLocation(destFolder)) {
					String message = getString(R.string.movefile_folder_same_error);
					DialogFragmentAlert f = new DialogFragmentAlert()
						.setIconRes(DeviceInfo.getThemeResourceId(MoveFileActivity.this, R.attr.icon_dialog_error))
						.setTwoButtons(false)
						.setMessage(message);
					f.show(getSupportFragmentManager(), "dlg");
				} else {
					moveTask = new MoveFileTask();
					moveTask.execute();
				}
			}
		};

		View.OnClickListener cancelClick = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MoveFileActivity.this.finish();
			}
		};

		View.OnClickListener cancelProcess = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only raises the flag; moveFiles notices it before the next file, so a copy
				// already under way still completes.
				cancelled = true;
			}
		};

		View.OnClickListener folderClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The picker opens at the current source folder if there is one, otherwise at the
				// recording location, which is also passed as its default.
				String basePath = FileManager.getRecordingLocation().path;
				
				String startLoc = basePath;
				if (sourceFolder != null) {
					startLoc = sourceFolder.path;
				}
				
				Intent newIntent = new Intent(MoveFileActivity.this, FolderPickerActivity.class);
				newIntent.putExtra("sbd", false);
				newIntent.putExtra("sbn", false);
				newIntent.putExtra("dhf", true);
				newIntent.putExtra("dfa", true);
				newIntent.putExtra("mus", false);
				newIntent.putExtra("top", "/");
				newIntent.putExtra("sta", startLoc);
				newIntent.putExtra("def", basePath);
				MoveFileActivity.this.startActivityForResult(newIntent, REQUEST_FOLDER);
			}
		};

		// if we have no folder to move, then it's no use to disable selection -> ok.
		if (folderEditable || sourceFolder == null) {
			folderPathView.setOnClickListener(folderClick);
		} else {
			folderPathView.setEnabled(false);
		}
		
		moveButton.setText(getString(R.string.general_ok));
		moveButton.setOnClickListener(okClick);
		cancelButton2.setText(getString(R.string.general_cancel));
		cancelButton2.setOnClickListener(cancelClick);
		cancelButton.setOnClickListener(cancelProcess);
		
		// finish runs after the whole setup, so the views are wired even though the activity
		// closes at once.
		if (destFolder == null) {
			// if we have no destination, there's nowhere to go.  nothing to do here, just exit
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallowing back presses means the screen can be left only through its buttons or the
		// task's end, including while a move is running.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private class MoveFileTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * This function must be called from a background thread
		 */
		public void reportProgress(int total, int count, int color) {
			publishProgress(total, count, color);
		}

		@Override
		protected void onPreExecute() {
			// Locking orientation keeps a rotation from recreating the activity mid-move;
			// closeActivity releases it.
			lockOrientation(0);
			messageView.setVisibility(View.GONE);
			fromLabel.setVisibility(View.GONE);
			folderPathView.setVisibility(View.GONE);
			hintView.setVisibility(View.GONE);
			destView.setVisibility(View.GONE);
			processText.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton2.setVisibility(View.GONE);
			moveButton.setVisibility(View.GONE);
			folderPathView.setClickable(false);
		}

		@Override
		protected Integer doInBackground(String... arg0) {
			return moveFiles();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Values arrive as total, count and color, so the text reads e.g. "3 / 10".
			processText.setText((int)values[1] + " / " + (int)values[0]);
			progressBar.setProgress((int) values[1]);
			progressBar.setMax((int) values[0]);
			progressBar.getProgressDrawable().setColorFilter(values[2], PorterDuff.Mode.MULTIPLY);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// -2 closes silently. Any other result, including -1 for an empty folder, shows the
			// moved count, which is 0 in that case, and closes when the alert is dismissed.
			if (result == -2) {
				// cancelled, don't show the alert
				closeActivity();
			} else {
				DialogFragmentAlert.AlertDismissListener dismiss = new DialogFragmentAlert.AlertDismissListener() {
					@Override
					public void onDismissed() {
						closeActivity();
					}
				};
				
				String message = getString(R.string.movefile_msg_moved_filecount);
				// The "%d" placeholder is replaced literally rather than formatted.
				message = message.replace("%d", ""+movedCount);
				
				DialogFragmentAlert f = new DialogFragmentAlert()
					.setTwoButtons(false)
					.setMessage(message)
					.setDismissListener(dismiss);
				f.show(getSupportFragmentManager(), "dlg");
			}
		}
	}

	/**
	 * This function is called from a background thread
	 * @return 0 when done, -1 when there is nothing to move, -2 when cancelled
	 */
	private int moveFiles() {
		// Reset on each run so the dialog reports only this run's copies.
		movedCount = 0;
		// The destination is prepared before any copy is attempted.
		destFolder.prepareDirectory();

		int result = 0;
		ArrayList<String> list = sourceFolder.listClipNames(-1, false);
		if (list == null || list.size() == 0) {
			return -1;
		}
		for (int i = 0; i < list.size(); i++) {
			// Progress is published before the cancel check, so the bar shows the file about to be
			// copied, e.g. 1 / 5 on the first pass.
			moveTask.reportProgress(list.size(), i + 1, 0xFFFFFF00);
			if (cancelled) {
				return -2;
			}
			
			String src = list.get(i);
			// The note file is copied only after its clip succeeds, and its own outcome does not
			// affect movedCount.
			if (FileManager.copyFile(sourceFolder, destFolder, src)) {
				movedCount++;
				String noteFileSrc = ClipFile.toNoteFileName(src);
				FileManager.copyFile(sourceFolder, destFolder, noteFileSrc);
			}
		}

		// Stays 0; the early returns above give -1 and -2.
		return result;
	}

	private void closeActivity() {
		unlockOrientation(0);
		finish();
	}
}
