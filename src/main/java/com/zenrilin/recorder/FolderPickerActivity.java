/*
 * Shows a dialog-sized list of folders and returns the folder the user settles on, serialized by
 * FileManager into the EXTRA_RESULT extra. Navigation is limited to a top folder given by the
 * caller. Each move sets currentFolder and calls refreshListing, which runs a DirectoryLoadTask:
 * it clears the parallel entryNames and entryIcons lists on the UI thread, fills them on a
 * background thread with loadEntries, and then reattaches the adapter. Paths under /data that are
 * shorter than the app data path are not listed from disk. They show a chain of single entries
 * leading to the app data path, built by getChildSegment and reversed by parentOf. OK and Cancel
 * both go through confirmSelection, which decides the result code and whether the activity may
 * finish.
 */
package com.zenrilin.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// -----------------------------------------------------------------------------
// Activity used to select a folder in the file system
// -----------------------------------------------------------------------------

public class FolderPickerActivity extends BaseListActivity {

	/**
	 * Intent extra keys read once in onCreate; a missing extra falls back to the defaults given
	 * with the field declarations below.
	 */
	public static final String EXTRA_SHOW_DEFAULT_BUTTON = "sbd";
	public static final String EXTRA_SHOW_NEW_BUTTON = "sbn";
	public static final String EXTRA_SHOW_HIDDEN_DIRS = "dhf";
	public static final String EXTRA_SHOW_FILES = "dfa";
	public static final String EXTRA_CHECK_WRITABLE = "mus";
	public static final String EXTRA_TOP_DIR = "top";
	public static final String EXTRA_START_DIR = "sta";
	public static final String EXTRA_DEFAULT_DIR = "def";
	/**
	 * Set for both OK and Cancel, so a cancelled pick still carries the folder that was open.
	 */
	public static final String EXTRA_RESULT = "result";
	
	// (GUI stuff)
	private TextView pathText;
	private ProgressBar progressBar;
	private ArrayAdapter<String> adapter;

	private boolean showDefaultButton = false;
	private boolean showNewButton = false;
	private boolean showHiddenDirs = false;
	private boolean showFiles = false;
	/**
	 * Defaults to true: with no extra, OK requires a writable folder outside the data root and
	 * applies the stricter checks inside it.
	 */
	private boolean checkWritable = true;

	private String rootPath = "/";
	private String topFolder = rootPath;
	private String startFolder = rootPath;
	/**
	 * Stays null, which hides the default button, when the extra is missing or empty, or when it
	 * lies outside the top folder.
	 */
	private String defaultFolder = null;
	
	/**
	 * Set in onCreate and used as string prefixes and lengths by getChildSegment, parentOf,
	 * confirmSelection and the new-folder check.
	 */
	private String dataRoot = null;
	private String appDataPath = null;
	private String currentFolder = rootPath;

	/**
	 * Parallel lists, so row i of the adapter takes its icon from entryIcons[i]. Index 0 is always
	 * the up-level row added in onPreExecute.
	 */
	private List<String> entryNames = new ArrayList<String>();
	private List<Integer> entryIcons = new ArrayList<Integer>();
	
	// ----------------------------------------------------
	// Background task reading the current folder

	private DirectoryLoadTask loadTask = null;
	/**
	 * Records a refresh requested while a load was running; onPostExecute then starts one more
	 * load instead of showing stale entries.
	 */
	private boolean reloadPending = false;

	// ----------------------------------------------------
	// Called when the activity is first created.

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// When relaunched from history, go to the main activity instead

		boolean launchedFromHistory = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
		// A relaunch from the recent-apps list has no caller waiting for a result, so it goes to
		// the main activity instead.
		if (launchedFromHistory) { MainActivity.start(this); finish(); return; }

		// setFinishOnTouchOutside exists from API 11; the window must close only through OK or
		// Cancel.
		if (Build.VERSION.SDK_INT >= 11) { this.setFinishOnTouchOutside(false); } 

		// Set up the activity GUI
		
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.layout_folder_picker_activity);
		this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, DeviceInfo.getThemeResourceId(this, R.attr.icon_dialog_normal));
		
		// Size the window relative to the display
		
		int dw = this.getWindowManager().getDefaultDisplay().getWidth();
		int dh = this.getWindowManager().getDefaultDisplay().getHeight();
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Example: a 1080x1920 portrait display gives a 972x1536 window. A 2400x1080 landscape
		// display gives a width of 1680, capped at 1620 (1.5 times the height), and a height of
		// 972.
		if (dw < dh) {
			// Portrait mode
			params.width = dw * 9 / 10;
			params.height = dh * 8 / 10;
		} else {
			// Landscape mode
			params.width = dw * 7 / 10; if ( params.width > (dh * 3/2)) { params.width = dh * 3/2; }
			params.height = dh * 9 / 10;
		}
			
		this.getWindow().setAttributes(params);
		
		// Parse input parameters

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			showDefaultButton = bundle.getBoolean(EXTRA_SHOW_DEFAULT_BUTTON, false);
			showNewButton = bundle.getBoolean(EXTRA_SHOW_NEW_BUTTON, false);
			showHiddenDirs = bundle.getBoolean(EXTRA_SHOW_HIDDEN_DIRS, false);
			showFiles = bundle.getBoolean(EXTRA_SHOW_FILES, false);
			checkWritable = bundle.getBoolean(EXTRA_CHECK_WRITABLE, true);
			topFolder = bundle.getString(EXTRA_TOP_DIR);
			startFolder = bundle.getString(EXTRA_START_DIR);
			defaultFolder = bundle.getString(EXTRA_DEFAULT_DIR);
		}
		
		// A top folder that is missing, empty, or not an existing directory falls back to "/".
		if (topFolder == null || topFolder.length() == 0) { topFolder = rootPath; } else {
			File dest = new File(topFolder);
			if (!(dest.exists() && dest.isDirectory())) { topFolder = rootPath; }
		}
		
		// The start folder falls back to the top folder under the same rules, and the prefix test
		// below also applies.
		if (startFolder == null || startFolder.length() == 0) { startFolder = topFolder; } else { 
			File dest = new File(startFolder); 
			if (!(dest.exists() && dest.isDirectory())) { startFolder = topFolder; }
		}
		
		// A path prefix test; a start folder outside the top folder falls back to the top
		// folder.
		if (!startFolder.equals(topFolder) && !startFolder.startsWith(topFolder.endsWith("/") ? topFolder : topFolder + "/")) { startFolder = topFolder; }
		
		// The trailing slash in the prefix test matters: with a top folder of /sdcard, /sdcard2 is
		// rejected but /sdcard/Music is kept. Existence is not checked here, because handleButton
		// creates the default folder when it is pressed.
		if (defaultFolder != null && defaultFolder.length() > 0) {
			if (!defaultFolder.equals(topFolder) && !defaultFolder.startsWith(topFolder.endsWith("/") ? topFolder : topFolder + "/")) { defaultFolder = null; }
		}
		
		// Locate the GUI elements
		
		pathText = (TextView) findViewById(R.id.textSelectedFolder);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		Button defaultButton = (Button) findViewById(R.id.buttonDefaultFolder);
		Button newButton = (Button) findViewById(R.id.buttonNewFolder);
		Button okButton, cancelButton;
		// Below API 11 OK sits on the left; from API 11 on it sits on the right.
		if (Build.VERSION.SDK_INT < 11) {
			okButton = (Button) findViewById(R.id.buttonLeft);
			cancelButton = (Button) findViewById(R.id.buttonRight);
		} else {
			okButton = (Button) findViewById(R.id.buttonRight);
			cancelButton = (Button) findViewById(R.id.buttonLeft);
		}
		
		// Set up the 'on item click' listeners
		
		View.OnClickListener onButton = new View.OnClickListener() { 
			public void onClick(View v) { FolderPickerActivity.this.handleButton(v.getId()); }
		};
		
		View.OnClickListener OnOK = new View.OnClickListener() {
			// Finishes only when confirmSelection returns true. In the private-folder case it
			// returns false and finishes later, from its own Yes handler.
			public void onClick(View v) { if (confirmSelection(true)) finish(); }
		};
		
		View.OnClickListener OnCancel = new View.OnClickListener() {
			// Always finishes; confirmSelection(false) always returns true and sets
			// RESULT_CANCELED with the current folder.
			public void onClick(View v) { confirmSelection(false); finish(); }
		};
		
		// Initialize the buttons according to the specified options
		
		if (showDefaultButton && defaultFolder != null && defaultFolder.length() > 0) { 
			defaultButton.setOnClickListener(onButton);
		} else { defaultButton.setVisibility(View.GONE); }
		
		if (showNewButton) {
			newButton.setOnClickListener(onButton);
		} else { newButton.setVisibility(View.GONE); }
		
		okButton.setText(getString(R.string.general_ok));
		okButton.setOnClickListener(OnOK);
		
		cancelButton.setText(getString(R.string.general_cancel));
		cancelButton.setOnClickListener(OnCancel);
		
		// Set up the 'on list item click' listeners
		
		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String entry = (String) getListView().getAdapter().getItem(position);
				// The up-level row is recognized by its text. At the top folder it does nothing,
				// so navigation never goes above the top folder.
				if (entry.equals(getString(R.string.directorychooser_uplevel))) {
					if (!currentFolder.equals(topFolder)) {
						
						// parentOf handles paths under the data root; for any other path it
						// returns null, and File.getParent is used instead.
						String parentPath = parentOf(currentFolder); 
						if (parentPath != null) { currentFolder = parentPath; } else { currentFolder = (new File(currentFolder)).getParent(); }
						
						refreshListing();
					}
				} else {
					String path = DeviceInfo.joinPath(currentFolder, entry);
					// Rows that are not directories, such as files or the "..." marker, are
					// ignored when clicked.
					if (new File(path).isDirectory()) { currentFolder = path; refreshListing(); }
				}
			}
		};
		
		ListView listView = getListView();
		listView.setVerticalScrollBarEnabled(false);
		listView.setOnItemClickListener(itemClickListener);
		listView.setTextFilterEnabled(true);
		
		// Set up the list adapter
		
		setTitle(R.string.directorychooser_choosefolder);
		adapter = new FileListAdapter(this, R.layout.layout_folder_picker_row, entryNames);
		setListAdapter(adapter);
		
		dataRoot = "/data";
		appDataPath = RecorderConstants.recDataPath;
		
		currentFolder = startFolder;
		
		// Creates the app data path so that the chain of single entries shown under /data leads to
		// a folder that exists.
		File dest = new File(appDataPath); if (!dest.exists()) { dest.mkdirs(); }
		refreshListing();
		
		// Paired with unlockOrientation in onDestroy.
		lockOrientation(0);
	}
	
	@Override
	protected void onDestroy() {
		unlockOrientation(0);
		super.onDestroy();
	}
	
    // Swallow the back key
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The back key is consumed, so no result is set through it; only OK and Cancel close the
    	// picker.
    	if (event.getAction() == KeyEvent.ACTION_DOWN) { if (keyCode == KeyEvent.KEYCODE_BACK) { return true; } }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	// ----------------------------------------------------
	// Kick off a background task to read the contents of the selected folder

	private void refreshListing() {
		// At most one load runs at a time. A request made while one is running starts a new load when it finishes.
		if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING) {
			loadTask = new DirectoryLoadTask(); loadTask.execute();
		} else { reloadPending = true; }
	}
	
	// ----------------------------------------------------
	// Hide the file listing progress indicator 
	
	@Override
	protected void dismissProgress() { progressBar.setVisibility(View.GONE); }
	
	// ----------------------------------------------------
	// Show the file listing progress indicator

	protected void showProgress() { progressBar.setVisibility(View.VISIBLE); }

	// ----------------------------------------------------
	// Inside the data root but above the app data path, returns the name of the
	// next folder on the way to the app data path; otherwise null.
	
	private String getChildSegment(String path) {
		
		// Assumes path is a prefix of appDataPath and compares lengths only. Example with an app
		// data path of /data/x/y: "/data" (length 5) finds a slash at 7, so it returns "x".
		// "/data/x" finds no further slash, so it returns the rest, "y".
		String result = null;
		
		if (path != null) { 
			if (path.startsWith(dataRoot)) {
				if (path.length() < appDataPath.length()) {
					int end = appDataPath.indexOf('/', path.length()+1);
					// indexOf returns -1 when no slash follows, and that fails this test, so the
					// else branch takes the remaining tail as the last segment.
					if (end > path.length()+1) { result = appDataPath.substring(path.length()+1, end); }
					else { result = appDataPath.substring(path.length()+1); }
				}
			}
		}
		
		return result;
	}
	
	// ----------------------------------------------------
	// Handles the 'default folder' and 'new folder' buttons
	
	private synchronized void handleButton(int id) {
		// Creates the default folder and any missing parents. If mkdirs fails, the view stays
		// where it is and no message is shown.
		if (id == R.id.buttonDefaultFolder) {
			boolean ok = true;
			File dest = new File(defaultFolder);
			if (!(dest.exists())) { ok = dest.mkdirs(); }
			if (ok) { currentFolder = defaultFolder; refreshListing(); }
		} else { // the 'new folder' button
			
			// A two-step flow: a Yes/No dialog naming the current folder, then a second dialog
			// with a text field for the new folder's name.
			DialogInterface.OnClickListener onOKNewFolderClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { 
					EditText editText = new EditText(FolderPickerActivity.this); 
					
					DialogInterface.OnClickListener onCreateClickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							boolean ok = true;
							Editable content = editText.getText();
							// An empty name closes the dialog and does nothing.
							if (content != null && content.length() > 0) {
							
								// Refuse to create a folder inside the data root above the app data path
								
								if (currentFolder != null && currentFolder.startsWith(dataRoot) && currentFolder.length() < appDataPath.length()) { ok = false; } else {
									String path = DeviceInfo.joinPath(currentFolder, content.toString());
									File dest = new File(path);
									// mkdir creates a single level only. A name that already
									// exists counts as success and just refreshes the list.
									if (!dest.exists()) { ok = dest.mkdir(); }
								}
								if (ok) { refreshListing(); } 
								else { new AlertDialog.Builder(FolderPickerActivity.this)
										.setTitle(R.string.app_name)
										.setIcon(DeviceInfo.getThemeResourceId(FolderPickerActivity.this, R.attr.icon_dialog_error) )
										.setPositiveButton(R.string.general_ok, null)
										.setMessage(R.string.directorychooser_newfolder_error)
										.show(); 
								}
							} 
						} 
					};
					
					new AlertDialog.Builder(FolderPickerActivity.this)
					.setTitle(R.string.directorychooser_newfolder_name)
					.setIcon(DeviceInfo.getThemeResourceId(FolderPickerActivity.this, R.attr.icon_dialog_normal) )
					.setView(editText)
					.setPositiveButton(R.string.general_ok, onCreateClickListener)
					.setNegativeButton(R.string.general_cancel, null)
					.show();
				} 
			};
			
			String message = getString(R.string.directorychooser_newfolder_confirm);
			// Replaces the "%s" placeholder in the resource string with the quoted current folder.
			message = message.replace("%s", "\"" + currentFolder + "\"");
			
			new AlertDialog.Builder(FolderPickerActivity.this)
			.setTitle(R.string.app_name)
			.setIcon(DeviceInfo.getThemeResourceId(FolderPickerActivity.this, R.attr.icon_dialog_normal) )
			.setMessage(message)
			.setPositiveButton(R.string.general_yes, onOKNewFolderClickListener)
			.setNegativeButton(R.string.general_no, null)
			.show();
		}
	}
	
	// ----------------------------------------------------
	// Checks the selection and sets the activity result; returns true if the activity may finish
	
	private boolean confirmSelection(boolean okSelected) {
		
		// The outcome depends on the case. Cancel always succeeds. Under the data root, OK
		// succeeds at once if checkWritable is off. A path shorter than the app data path shows an
		// error. Otherwise a warning asks the user to confirm. Outside the data root, the folder
		// must exist, be a directory, and be writable unless checkWritable is off.
		boolean result = false;
		
		// Verify selection only if the user presses 'OK'
		
		if (okSelected) {
			if (currentFolder.startsWith(dataRoot)) {
				if (!checkWritable) { result = true; } else {
					if (currentFolder.length() < appDataPath.length()) {
						String message = getString(R.string.directorychooser_badfolder_error);
						message = message.replace("%s", "\"" + currentFolder + "\"");
						
						new AlertDialog.Builder(FolderPickerActivity.this)
						.setTitle(R.string.app_name)
						.setIcon(DeviceInfo.getThemeResourceId(FolderPickerActivity.this, R.attr.icon_dialog_error))
						.setPositiveButton(R.string.general_ok, null)
						.setMessage(message)
						.show();
					} else {
						// This branch returns false so the OK listener does not finish. On Yes
						// this listener sets RESULT_OK and finishes; on No the picker stays open.
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									FileManager mfm = new FileManager(0, currentFolder, null);
									Intent data = new Intent(); String serialized = mfm.serialize();
									data.putExtra(EXTRA_RESULT, serialized);
									FolderPickerActivity.this.setResult(Activity.RESULT_OK, data);
									FolderPickerActivity.this.finish();
									break;
								case DialogInterface.BUTTON_NEGATIVE: break;
								}
							}
						};
						
						new AlertDialog.Builder(this)
				        .setCancelable(false)
				        .setTitle(R.string.app_name)
				        .setIcon(DeviceInfo.getThemeResourceId(FolderPickerActivity.this, R.attr.icon_dialog_normal) )
				        .setPositiveButton(R.string.general_yes, listener)
				        .setNegativeButton(R.string.general_no, listener)
				        .setMessage(R.string.directorychooser_privfolder_warn)
				        .show();
					}
				}
			} else {
				File dest = new File(currentFolder);
				boolean cond1 = dest.exists() && dest.isDirectory();
				boolean cond2 = dest.canWrite() || !checkWritable;
				if (cond1 && cond2) { result = true; } else {
					String message = getString(R.string.directorychooser_badfolder_error);
					message = message.replace("%s", "\"" + currentFolder + "\"");
					
					new AlertDialog.Builder(FolderPickerActivity.this)
					.setTitle(R.string.app_name)
					.setIcon(DeviceInfo.getThemeResourceId(FolderPickerActivity.this, R.attr.icon_dialog_error))
					.setPositiveButton(R.string.general_ok, null)
					.setMessage(message)
					.show();
				}
			}
		} else { result = true; }
		
		// Pass the current folder back to the caller
		
		if (result) {
			FileManager mfm = new FileManager(0, currentFolder, null);
			Intent data = new Intent(); String serialized = mfm.serialize();
			data.putExtra(EXTRA_RESULT, serialized);
			// The result code follows the button pressed, but the payload is the same serialized
			// current folder in both cases.
			FolderPickerActivity.this.setResult(okSelected?Activity.RESULT_OK:Activity.RESULT_CANCELED, data);
		}
		
		return result;
	}

	// ----------------------------------------------------
	// Parent of a path inside the data root; null for other paths
	
	private String parentOf(String path) {
		
		// Past the app data path it uses the real parent; at or above it, it strips the last
		// segment. Example: "/data/x" gives "/data" (the slash at 5 is not below 5), and "/data"
		// gives "/" (the slash at 0 is below 5).
		String result = null;
		
		if (path != null) {
			if (path.startsWith(dataRoot)) {
				if (path.length() > appDataPath.length()) {
					File f = new File(path); result = f.getParent();
				} else {
					int end = path.lastIndexOf('/');
					if (end >= dataRoot.length()) {
						result = path.substring(0, end);
					} else {
						result = rootPath;
					}
				}
			}
		}
		
		return result;
	}

	// ----------------------------------------------------
	// Fills the entry lists with the contents of the given folder
	
	private void loadEntries(String path) {
		
		// In the chain under /data, only the next segment is shown and the directory is not read
		// from disk.
		String virtual = getChildSegment(path);
		
		if (virtual != null) {
			entryNames.add(virtual);
			entryIcons.add(DeviceInfo.getThemeResourceId(this, R.attr.img_choosefolder_folder));
		} else {
			List<String> paths = new ArrayList<String>();
			List<String> files = new ArrayList<String>();
			File f = new File(path);
			
			if (f.exists() && f.isDirectory()) {
				boolean borderHit = false;
				try {
					File[] files_ = f.listFiles();
					// If the root lists as empty or null, the storage mount paths joined under "/"
					// are shown in its place.
					if ((files_ == null || files_.length == 0) && path.equals(rootPath)) { // root folder can't be listed: use the storage mount paths instead
						String[] paths_ = DeviceInfo.getStorageMountPaths();
						if (paths_ != null && paths_.length > 0) {
							files_ = new File[paths_.length];
							for (int i=0; i<paths_.length; i++) { files_[i] = new File(DeviceInfo.joinPath(rootPath, paths_[i])); }
						}
					}
					
					// If files_ is still null, this loop throws; the empty catch below swallows it
					// and the folder shows only the up-level row.
					for (File fp : files_) {
						if (fp.isDirectory()) {
							if (!fp.isHidden() || (fp.isHidden() && showHiddenDirs) ) {
								paths.add(fp.getName());
							}
						} else {
							if (!fp.isHidden()) {
								if (showFiles) {
									// At most 50 visible files are listed. Any further file sets
									// borderHit, and a "..." row is added once sorting is done.
									if (files.size() < 50) {
										files.add(fp.getName());
									} else {
										borderHit = true;
									}
								} 
							}
						}
					}
				} catch(Exception e) {
				}
				
	            // Plain String.compareTo is case-sensitive, so uppercase names sort before
	            // lowercase ones.
	            Comparator<String> ic = new Comparator<String>() {
					public int compare(String object1, String object2) { return object1.compareTo(object2); }
                };
				Collections.sort(paths, ic);
                Collections.sort(files, ic);
                // Appended after the sort so the marker stays last.
                if (borderHit) { files.add("..."); }
			}
			
			// Folders come first and files after them, both following the up-level row already at
			// index 0.
			for (int i=0; i<paths.size(); i++) {
				this.entryNames.add(paths.get(i));
				this.entryIcons.add(DeviceInfo.getThemeResourceId(this, R.attr.img_choosefolder_folder));
            }
                			
			for (int i=0; i<files.size(); i++) {
				this.entryNames.add(files.get(i));
				this.entryIcons.add(DeviceInfo.getThemeResourceId(this, R.attr.img_choosefolder_file));
            }
		}
	}
	
	// ----------------------------------------------------
	// Async task used to read the contents of the current folder
	
	private class DirectoryLoadTask extends AsyncTask<String , Integer, Integer> {
		
		@Override
		protected Integer doInBackground(String... params) {
			// Reads currentFolder when the task runs; the execute parameters are unused.
			loadEntries(currentFolder);
			return 0; 
		}

		protected void onPreExecute() {
			// The adapter is detached while the background thread changes entryNames, and
			// reattached in onPostExecute.
			setListAdapter(null);
			entryNames.clear(); entryIcons.clear();
			entryNames.add(getString(R.string.directorychooser_uplevel));
			entryIcons.add(DeviceInfo.getThemeResourceId(FolderPickerActivity.this, R.attr.img_choosefolder_parent));
			showProgress();
		}
		
		protected void onPostExecute(Integer result) {
			// A pending reload starts a new task right away. Its onPreExecute clears the lists
			// again and the adapter stays detached, so the progress bar remains visible until that
			// task ends.
			if (reloadPending) { reloadPending = false; loadTask = new DirectoryLoadTask(); loadTask.execute(); return; }
			dismissProgress();
			pathText.setText(currentFolder);
			setListAdapter(adapter);
		}

	    @Override 
	    protected void onProgressUpdate(Integer... values) { }
	}
	
	// ----------------------------------------------------
	// Custom list adapter that provides icons for the list entries
	
	private class FileListAdapter extends ArrayAdapter<String> {
		
		public FileListAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v instanceof TextView) {
				// Works because the adapter is backed by entryNames, which matches entryIcons
				// index for index.
				Integer i = (Integer) entryIcons.get(position);
				((TextView)v).setCompoundDrawablesWithIntrinsicBounds(i.intValue(), 0, 0, 0);
			}
			return v;
		}
	}
}
