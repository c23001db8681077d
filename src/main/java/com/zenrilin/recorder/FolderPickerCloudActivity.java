/*
 * Shows a dialog-sized list for browsing folders in cloud storage reached through CloudBackupBase,
 * and returns the chosen folder's path and id to the caller. On the first resume it fetches the
 * root folder id. After that, navigate turns a tapped name or a refresh into a path, name and id,
 * and hands them to loadFolder, which either serves a cached listing or asks the cloud for one.
 * Loaded folders are kept per level in folderLevels, indexed by depth, and refreshList rebuilds
 * the shared entries and icons lists that the adapter draws. listedDepth remembers the level on
 * screen, so a failed load can put depth back to it.
 */
package com.zenrilin.recorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FolderPickerCloudActivity extends BaseListActivity {
	/**
	 * Sets the size of folderLevels. navigate only descends while depth is below MAX_DEPTH - 1, so
	 * the deepest level index written is 9.
	 */
	private static final int MAX_DEPTH = 10;
	/**
	 * Once the cache holds 15 folders, each new listing overwrites slot 14 and the first 14 stay
	 * put.
	 */
	private static final int MAX_CACHE_SIZE = 15;
	public static final String RESULT_PATH = "result_path";
	public static final String RESULT_ID = "result_id";
	private ArrayAdapter<String> adapter;
	private TextView pathView;
	private ProgressBar progressBar;
	/**
	 * Root folder id from fetchRootFolderId. While it is null, onResume keeps trying to fetch it,
	 * unless loadFailed is set.
	 */
	private String currentFolderId = null;
	/**
	 * Set after a failed root fetch, so later resumes show no further error dialogs and make no
	 * further requests.
	 */
	private boolean loadFailed = false;
	/**
	 * Recently listed folders, matched by path in loadFolder. Only the first cacheCount slots are
	 * valid.
	 */
	private FolderEntry[] folderCache = new FolderEntry[MAX_CACHE_SIZE];
	private int cacheCount;
	/**
	 * folderLevels[k] is the folder shown at level k, with 0 as the root. depth is the index on
	 * screen and is -1 before the root loads.
	 */
	private FolderEntry[] folderLevels = new FolderEntry[MAX_DEPTH];
	private int depth;
	/**
	 * Depth of the list actually displayed; a failed load copies it back into depth.
	 */
	private int listedDepth = -1;
	/**
	 * entries is the adapter's backing list and icons runs parallel to it, so both must be changed
	 * together and stay the same length.
	 */
	private List<String> entries = new ArrayList<String>();
	private List<Integer> icons = new ArrayList<Integer>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A relaunch from the recent-apps list starts MainActivity instead of reopening the
        // picker.
        boolean fromHistory = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        if (fromHistory) {
        	MainActivity.start(this);
        	finish();
        	return;
        }

        if (Build.VERSION.SDK_INT >= 11) {
        	this.setFinishOnTouchOutside(false);
        }
        this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        
        setContentView(R.layout.layout_folder_picker_activity);
        
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, 
        		DeviceInfo.getThemeResourceId(this, R.attr.icon_dialog_normal));
        
        int x = getWindowManager().getDefaultDisplay().getWidth();
        int y = getWindowManager().getDefaultDisplay().getHeight();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // In portrait the window takes 90% of the width and 80% of the height. In landscape it
        // takes 70% of the width and 90% of the height.
        if (x < y) {
        	params.width = 9 * x / 10;
        	params.height = 8 * y / 10;
        } else {
        	params.width = 7 * x / 10;
        	// Caps the landscape width at 1.5 times the height. On 2400x1080, 70% gives 1680,
        	// which is cut to 1620.
        	if (params.width > (3 * y / 2)) { 
        		params.width = (3 * y / 2); 
        	}
        	params.height = 9 * y / 10;
        }
        getWindow().setAttributes(params);
        
        pathView = (TextView) findViewById(R.id.textSelectedFolder);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        
        final Button initButton = (Button) findViewById(R.id.buttonDefaultFolder);
        final Button newButton = (Button) findViewById(R.id.buttonNewFolder);
        final Button okButton, cancelButton;
        // Below API 11, OK sits on the left button and Cancel on the right; from API 11 on, they
        // swap.
        if (Build.VERSION.SDK_INT < 11) {
            okButton = (Button) findViewById(R.id.buttonLeft);
            cancelButton = (Button) findViewById(R.id.buttonRight);
        } else {
        	okButton = (Button) findViewById(R.id.buttonRight);
        	cancelButton = (Button) findViewById(R.id.buttonLeft);
        }

        // Despite the method name, confirmRemove runs the create-subfolder dialogs for the current
        // level.
        View.OnClickListener newFolderClickListener = new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				confirmRemove(v.getId());
            }
        };
        final View.OnClickListener okClickListener = new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				finishWithResult(true);
				finish();
            }
        };
        View.OnClickListener cancelClickListener = new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				finishWithResult(false);
				finish();
            }
        };
        
		// The default-folder button in the shared layout has no use in this picker.
		initButton.setVisibility(View.GONE);
        
        newButton.setOnClickListener(newFolderClickListener);
        okButton.setText(getString(R.string.general_ok));
        okButton.setOnClickListener(okClickListener);
        cancelButton.setText(getString(R.string.general_cancel));
        cancelButton.setOnClickListener(cancelClickListener);
        
    	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
				String s = (String) getListView().getAdapter().getItem(position);
				// Tapping a file name or "..." reaches navigate, but it matches no subfolder, so
				// nothing loads.
				if (!s.equals(getString(R.string.directorychooser_uplevel))) {
					navigate(s);
				} else {
					// At the root the up-level row does nothing. Otherwise depth is lowered first,
					// so the refresh that follows reloads the parent at its own level.
					if (depth > 0) {
						depth --;
						navigate(null);
					}
				}
            }
        };
        
        ListView list = getListView();
		list.setVerticalScrollBarEnabled(false);
        list.setOnItemClickListener(itemClickListener);
		list.setTextFilterEnabled(true);
        
		setTitle(R.string.directorychooser_choosefolder);
        
		adapter = new FolderAdapter(this, R.layout.layout_folder_picker_row, entries);

        setListAdapter(adapter);
        
        // depth -1 makes the first navigate(null) load the root into level 0.
        cacheCount = 0;
        depth = -1;
        
        lockOrientation(0);
    }

    @Override
    protected void onDestroy() {
        unlockOrientation(0);
    	super.onDestroy();
    }

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallowing Back leaves OK and Cancel as the only ways out, so a result is always set
		// before finishing.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// ignore the back key
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // The root is requested only once per successful fetch. Later navigation uses the cached
        // id.
        if (!loadFailed) {
        	if (currentFolderId == null) {
	            CloudBackupBase.RecordCallback cb = new CloudBackupBase.RecordCallback() {
					@Override
					public void onRootFolderId(int result, String folderId, int extra,
							String message) {
						dismissProgress();
						// Any nonzero result counts as failure. loadFailed stops the retry, and
						// the list stays empty.
						if (result != 0) {
							// failed
							loadFailed = true;
				    		
				            AlertDialog.Builder builder = new AlertDialog.Builder(FolderPickerCloudActivity.this)
				            .setTitle(R.string.app_name)
				            .setIcon(DeviceInfo.getThemeResourceId(FolderPickerCloudActivity.this, R.attr.icon_dialog_error))
				            .setPositiveButton(R.string.general_ok, null)
				            .setMessage(R.string.msg_cloud_connect_error);
				            builder.show();
						} else {
							currentFolderId = folderId;
							// Loads the root. depth is still -1 here, so it is stored at level 0.
							navigate(null);
						}
					}
	            };
	            showProgress();
	            CloudBackupBase.getInstance().fetchRootFolderId(cb);
        	}
        }
    }

	/**
	 * Rebuilds the list as the up-level row, then sorted subfolders, then files in the order
	 * loadFolder left them. Before the root loads, only the up-level row and an empty path remain.
	 */
	private void refreshList() {
		entries.clear();
		icons.clear();
		String currentPath;
		if (depth >= 0) {
			Comparator<String> sc = new Comparator<String>() {
				public int compare(String s1, String s2) {
					return s1.compareTo(s2);
				}
			};

			FolderEntry folder = folderLevels[depth];
			
			entries.addAll(folder.subfolderNames);
			Collections.sort(entries, sc);
			for (int i = 0; i < entries.size(); i++) {
				icons.add(DeviceInfo.getThemeResourceId(this, R.attr.img_choosefolder_folder));
			}
			
			for (int i = 0; i < folder.fileNames.size(); i++) {
				entries.add(folder.fileNames.get(i));
				icons.add(DeviceInfo.getThemeResourceId(this, R.attr.img_choosefolder_file));
			}
			
			currentPath = folder.path;
		} else {
			currentPath = "";
		}
		// Inserting at index 0 in both lists keeps each icon at the same position as its entry,
		// which FolderAdapter relies on.
		entries.add(0, getString(R.string.directorychooser_uplevel));
		icons.add(0, DeviceInfo.getThemeResourceId(this, R.attr.img_choosefolder_parent));
		
		// The stored path goes through CloudBackupBase.restorePath before it is shown.
		currentPath = CloudBackupBase.restorePath(currentPath);
		pathView.setText(currentPath);
		
		// entries is the adapter's own list, so a notify is enough to redraw it.
		adapter.notifyDataSetChanged();
	}
	
	@Override
    protected void dismissProgress() {
		progressBar.setVisibility(View.GONE);
	}

    protected void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}
	    
    /**
     * Shows a yes/no confirmation naming the current folder, then a name prompt. Empty input
     * silently does nothing. If no folder is loaded yet, no dialog appears.
     */
    private synchronized void confirmRemove(int id) {
		if (depth < 0) return;

		final FolderEntry current = folderLevels[depth];
		
		String message = getString(R.string.directorychooser_newfolder_confirm);
		String folderName = "\"" + current.name + "\"";
		// Every "%s" in the message is replaced by the folder name wrapped in double quotes.
		message = message.replace("%s", folderName);
		AlertDialog.Builder builder = new AlertDialog.Builder(FolderPickerCloudActivity.this)
			.setTitle(R.string.app_name)
			.setIcon(DeviceInfo.getThemeResourceId(FolderPickerCloudActivity.this, R.attr.icon_dialog_normal))
			.setMessage(message)
			.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final EditText edit = new EditText(FolderPickerCloudActivity.this);
					AlertDialog.Builder editBuilder = new AlertDialog.Builder(FolderPickerCloudActivity.this)
						.setTitle(R.string.directorychooser_newfolder_name)
			            .setIcon(DeviceInfo.getThemeResourceId(FolderPickerCloudActivity.this, R.attr.icon_dialog_normal))
			            .setView(edit)
			            .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Editable inputText = edit.getText();
								if (inputText != null && inputText.length() > 0) {
									CloudBackupBase.ItemCallback cb = new CloudBackupBase.ItemCallback() {
										@Override
										public void onFolderCreated(int result, String newFolderId, int extra,
												String message) {
											dismissProgress();
											
											if (result != 0) {
									            AlertDialog.Builder builder = new AlertDialog.Builder(FolderPickerCloudActivity.this)
									            .setTitle(R.string.app_name)
									            .setIcon(DeviceInfo.getThemeResourceId(FolderPickerCloudActivity.this, R.attr.icon_dialog_error))
									            .setPositiveButton(R.string.general_ok, null)
									            .setMessage(R.string.directorychooser_newfolder_error);
									            builder.show();
											} else {
												// The cached listing of the parent is dropped, so
												// the refresh asks the cloud again and shows the new
												// subfolder.
												removeFromCache(current.path);
												navigate(null);
											}
										}
				            		};
				            		
				            		showProgress();
				            		
				            		CloudBackupBase bm = CloudBackupBase.getInstance();
				            		bm.createFolder(cb, current.path, current.id, inputText.toString());
								}
							}
			            })
			            .setNegativeButton(R.string.general_cancel, null);
			            
					editBuilder.show();
				}
			})
			.setNegativeButton(R.string.general_no, null);
		
		builder.show();
	}

    /**
     * Cancel, or OK before any folder has loaded, returns empty path and id strings. OK still
     * reports RESULT_OK even when both strings are empty.
     */
    private void finishWithResult(boolean success) {
		FolderEntry current;
    	String resultPath = "";
		String resultId = "";
		if (success && (depth >= 0)) {
			current = folderLevels[depth];
			resultPath = current.path;
			resultId = current.id;
		}
		
		Intent intent = new Intent();
		intent.putExtra(RESULT_PATH, resultPath);
		intent.putExtra(RESULT_ID, resultId);
		setResult(success ? RESULT_OK : RESULT_CANCELED, intent);
	}
    
    private interface FolderLoadCallback {
    	public void onComplete(boolean success);
    }
    
	/**
	 * Three cases decide go. A null or empty name refreshes the current level. A name matching a
	 * subfolder descends into it. Any other name, or any name at the depth limit, does nothing.
	 */
	private void navigate(String entryName) {
		// entryName == null means refresh
		final CloudBackupBase bm = CloudBackupBase.getInstance();
		// The defaults describe the root, which is used for the first load and for refreshing
		// level 0.
		String path = bm.getLocalPrefix(), name = bm.getRootFolderName(), id = currentFolderId;
		boolean go = true;
		if (depth >= 0) {
			go = false;
			if (entryName != null && entryName.length() != 0) {
				// cloud directory
				if (depth < (MAX_DEPTH - 1)) {
					FolderEntry current = folderLevels[depth]; 
					for (int i = 0; i < current.subfolderNames.size(); i++) {
						if (entryName.equals(current.subfolderNames.get(i))) {
							name = entryName;
							path = DeviceInfo.joinPath(current.path, name);
							// subfolderIds is read by the same index as subfolderNames, so the two
							// lists must stay paired.
							id = current.subfolderIds.get(i);
							go = true;
							break;
						}
					}
				}
			} else {
				// refresh
				FolderEntry current = folderLevels[depth];
				// At level 0 the root defaults are kept; deeper levels reuse their own stored
				// path, name and id.
				if (depth > 0) {
					path = current.path;
					name = current.name;
					id = current.id;
				}
				// Lowering depth here makes the load target depth + 1 the same level again, and
				// the success callback raises it back.
				depth --;
				go = true;
			}
		}
		
		if (go) {
			FolderLoadCallback cb = new FolderLoadCallback() {
				@Override
				public void onComplete(boolean success) {
					dismissProgress();
					if (success) {
						// depth advances only after a successful load; a failed load puts back the
						// depth of the list still on screen.
						depth ++;
						listedDepth = depth;
						refreshList();
					} else {
						depth = listedDepth;
					}
				}
			};
			
			showProgress();
			// A cache hit calls the callback right away, before this method returns.
			loadFolder(cb, path, name, id, depth + 1);
		}
	}
	
	/**
	 * Fills folderLevels[level] either from a cached entry with the same path or from a cloud
	 * listing. It reports success through callback and never changes depth itself.
	 */
	private void loadFolder(final FolderLoadCallback callback, final String path, final String name, final String id, final int level) {
		CloudBackupBase.ListCallback cb = new CloudBackupBase.ListCallback() {
			@Override
			public void onListLoaded(int result, ArrayList<String> files, ArrayList<String> filePaths,
					ArrayList<Long> fileSizes, ArrayList<Long> fileDates, ArrayList<String> subfolders, ArrayList<String> subIds, int extra,
					String message) {
				boolean success = false;
				// On a nonzero result nothing is stored, and the callback gets false.
				if (result == 0) {
					FolderEntry folder = new FolderEntry();
					folder.path = path;
					folder.name = name;
					folder.id = id;
					
					folder.subfolderNames.clear();
					folder.subfolderIds.clear();
					folder.fileNames.clear();
					
					folder.subfolderNames.addAll(subfolders);
					folder.subfolderIds.addAll(subIds);
					// Up to 51 names are requested and at most 50 are kept, in the order received.
					// With 51 files, 50 are sorted and "..." is added after them.
					for (int i = 0; i < files.size() && i < 50; i++) {
						folder.fileNames.add(files.get(i));
					}
					Comparator<String> sc = new Comparator<String>() {
						public int compare(String s1, String s2) {
							return s1.compareTo(s2);
						}
					};
					Collections.sort(folder.fileNames, sc);
					if (files.size() > 50) {
						folder.fileNames.add("...");
					}
					
					// When the cache is full, the newest folder overwrites slot 14 instead of
					// growing past the array.
					if (cacheCount >= MAX_CACHE_SIZE) {
						cacheCount = MAX_CACHE_SIZE - 1;
					}
					folderCache[cacheCount] = folder;
					cacheCount ++;
					
					// The listing is stored at the requested level, not at depth + 1 worked out
					// later, because depth may have changed meanwhile.
					folderLevels[level] = folder;
					
					success = true;
				}
				
				if (callback != null) callback.onComplete(success);
			}
		};
		
		int i;
		boolean found = false;
		// The lookup is by path only and takes the first match. Entries stay until they are
		// evicted or removed.
		for (i = 0; i < cacheCount; i++) {
			FolderEntry c = folderCache[i];
			if (c.path.equals(path)) {
				folderLevels[level] = c;
				found = true;
				break;
			}
		}
		
		if (!found) {
			CloudBackupBase bm = CloudBackupBase.getInstance();
			bm.listRemoteFiles(cb, path, id, 51);
		} else {
			if (callback != null) callback.onComplete(true);
		}
	}
	
	/**
	 * Closes the gap by shifting later slots left, and removes at most one entry for a path.
	 */
	private void removeFromCache(String path) {
		if (path != null) {
			for (int i = 0; i < cacheCount; i++) {
				if (path.equals(folderCache[i].path)) {
					int j;
					for (j = i; j < cacheCount - 1; j++) {
						folderCache[j] = folderCache[j + 1];
					}
					cacheCount --;
					break;
				}
			}
		}
	}

	/**
	 * Puts the icon from the parallel icons list on the left of each row's text.
	 */
	private class FolderAdapter extends ArrayAdapter<String> {
		public FolderAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View superView = super.getView(position, convertView, parent);
			
			if (superView instanceof TextView) {
				// Assumes icons has an element at every adapter position, which refreshList
				// ensures.
				int resId = icons.get(position);
				((TextView) superView).setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
			}
			
			return superView;
		}
	}
	
	/**
	 * One listed cloud folder: its path, display name and id, its subfolders as parallel name and
	 * id lists, and its capped file names.
	 */
	static class FolderEntry {
		public String path;
		public String name;
		public String id;
		public List<String> subfolderNames;
		public List<String> subfolderIds;
		public List<String> fileNames;
		
		/**
		 * Creates the lists empty and non-null, so loadFolder can clear and fill them without
		 * checks.
		 */
		private FolderEntry() {
			path = null;
			name = null;
			id = null;
			subfolderNames = new ArrayList<String>();
			subfolderIds = new ArrayList<String>();
			fileNames = new ArrayList<String>();
		}
	}
}
