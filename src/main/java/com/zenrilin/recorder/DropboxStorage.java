/*
 * Backs up recorder clips to a Dropbox folder through one static DbxClientV2 that all instances
 * share. The methods that reach the server first call authenticate(null), which builds that client
 * if it is missing, and then do their network work on a new background thread. Uploads use an
 * upload session: a first block starts it, later blocks are appended, and a finish call commits
 * the file under the folder path kept in preferences. An unfinished upload is handed to
 * updateProgress so the next call can resume it. Results reach callbacks as integer codes, and
 * disconnect clears the shared client so that the next connect builds a new one.
 */
package com.zenrilin.recorder;

import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadSessionStartResult;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DropboxStorage extends CloudBackupBase {
	public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	/**
	 * fetchRootFolderId hands this fixed value back as the root folder id without asking the
	 * server.
	 */
	public static final String ROOT_ID_KEY = "zenrilin_root_id";

	public static final String PATH_SEPARATOR = "/";
	/**
	 * getRootFolderName returns this path.
	 */
	public static final String APP_FOLDER_PATH = "Apps/com.zenrilin.recorder";

	/**
	 * Null until connect builds it and again after disconnect. isBusy reports whether it is set,
	 * and the worker threads read it without holding the lock.
	 */
	private static com.dropbox.core.v2.DbxClientV2 client = null;

	/**
	 * Size of the block that starts a new upload session. A file of this size or smaller goes up
	 * whole in the start request.
	 */
	private static final int START_OFFSET = 100 * 1024;
	/**
	 * Read buffer size for both the upload append loop and the download copy loop.
	 */
	private static final int CLIP_BLOCK_SIZE = 100 * 1024;
	/**
	 * Upper bound on the bytes between two progress callbacks. The lower bound is one hundredth of
	 * the file size.
	 */
	private static final int SHOW_UPLOAD_PROGRESS_STEP = 3 * 100 * 1024;

	/**
	 * Receives the account email, or an empty string when the account could not be fetched.
	 */
	public interface AccountIdCallback {
		public void onAccountEmail(String email);
	}

	@Override
	public String getAccountName() {
		SharedPreferences preferences = BBApplication.getPreferences();
		String value = preferences.getString("pref_item_dropbox_account_name", "");
		return value;
	}

	@Override
	public String getRootFolderId() {
		String value = null;

		SharedPreferences preferences = BBApplication.getPreferences();
		value = preferences.getString("pref_item_dropbox_folder_id", "");

		return value;
	}

	/**
	 * Reads the folder path preference, not the folder id that getRootFolderId reads. resolvePath
	 * and the rename and delete retries join clip names onto this value.
	 */
	@Override
	public String getFolderId() {
		String value = null;

		SharedPreferences preferences = BBApplication.getPreferences();
		value = preferences.getString("pref_item_dropbox_folder_path", "");
		return value;
	}

	@Override
	public boolean isLoggedIn() {
		SharedPreferences preferences = BBApplication.getPreferences();
		boolean isAuthorized = preferences.getBoolean("pref_item_dropbox_authorized", false);
		return isAuthorized;
	}

	@Override
	public boolean isBusy() {
		// True from the first connect until disconnect, whether or not a request is running.
		if (client != null)
			return true;
		else
			return false;
	}

	/**
	 * Fetches the current account on a worker thread and posts the email to the main thread. Any
	 * failure reports an empty string instead of an error.
	 */
	public void fetchAccountEmail(final AccountIdCallback callback) {
		authenticate(null);


		Runnable run = new Runnable() {
			@Override
			public void run() {
				DeviceUtils.setMediumPriority();

				com.dropbox.core.v2.users.FullAccount account = null;
				try {
					// Any exception leaves account null, so the callback gets "".
					account = client.users().getCurrentAccount();
				}
				catch (Exception e) { ;}

				String email = "";
				if (account != null) {
					email = account.getEmail();
				}

				if (callback != null) {
					final String emailCopy = email;
					Runnable task = new Runnable() {
						public void run() {
							callback.onAccountEmail(emailCopy);
						}
					};
					// Posting through the main handler with a 5 ms delay makes onAccountEmail run
					// on the main thread, not on this worker thread.
					try { BBApplication.getMainHandler().postDelayed(task, 5); }
					catch (Exception e) { ;}
				}

			}
		};
		new Thread(run).start();
	}

	@Override
	public String getAccountId() {
		SharedPreferences preferences = BBApplication.getPreferences();

		String value = preferences.getString("pref_item_dropbox_account_id", "");

		return value;
	}

	/**
	 * Prefixes a clip name with the folder path from getFolderId. The upload commit, lookup,
	 * download, rename and delete all build their remote paths this way.
	 */
	private String resolvePath(String path) {
		String rootId = getFolderId();

		String resolvedPath = DeviceUtils.joinPath(rootId, path);
		return resolvedPath;
	}

	/**
	 * listFolder names the Dropbox root with the empty string, so a stored "/" is turned into ""
	 * while any other value passes through unchanged.
	 */
	private String normalizeRoot(String rootId) {
		if ((rootId != null) && (rootId.equals("/"))) {
			rootId = "";
		}
		return rootId;
	}

	@Override
	protected void uploadClip(final UploadCallback callback, final long recordId,
								final String fileName, final String savedSessionId, final long offset) {
		// Uploads or resumes one clip on a worker thread and ends with a single onFileSynced call
		// with done=true. A non-empty savedSessionId together with a positive offset resumes that
		// session; otherwise a new session starts.
		authenticate(null);

		Runnable run = new Runnable() {
			@Override
			public void run() {
				DeviceUtils.setMediumPriority();
				// Both parts are needed. For example, savedSessionId "abc" with offset 0 starts a
				// fresh session, and so does an empty id with any offset.
				boolean continuation = (savedSessionId != null) && (savedSessionId.length() > 0) && (offset > 0);

				FileManager saveLocation = FileManager.getClipLocation();
				// A null descriptor leaves fileIn null and fileSize 0, which skips all network
				// work and reports 71.
				ParcelFileDescriptor descriptor = saveLocation.openFileDescriptor2(fileName, true, false);

				FileInputStream fileIn = null;
				long fileSize = 0;
				if (descriptor != null) {
					fileIn = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
					fileSize = descriptor.getStatSize();
				}

				boolean isOffsetFailed = false;
				boolean isCancelled = false;
				boolean isNetworkLost = false;
				boolean isWriteFile = true;
				boolean isReadFile = true;
				boolean isSendFile = true;
				long continueOffset = 0;
				String completeId = "";
				String sessionId = "";
				// Kept so that it can be closed after a successful commit.
				com.dropbox.core.DbxUploader startSession = null;

				if ((fileIn != null) && (fileSize > 0)) {
					if (! continuation) {
						// For example, a 60 KB file sends all 61440 bytes in the start request.
						// continueOffset then equals fileSize, so the append loop is skipped and
						// the code goes straight to the commit.
						long blocksize = START_OFFSET;
						if (fileSize <= START_OFFSET) {
							blocksize = fileSize;
						}

						try { startSession = client.files().uploadSessionStart(); }
						catch (Exception e) { ;}
						UploadSessionStartResult sessionStart = null;
						if (startSession != null) {
							// uploadAndFinish consumes blocksize bytes of fileIn, which leaves the
							// stream positioned at continueOffset for the append loop.
							try { sessionStart = (UploadSessionStartResult) startSession.uploadAndFinish(fileIn, blocksize); }
							catch (Exception e) { ;}
						}
						if (sessionStart != null) {
							sessionId = sessionStart.getSessionId();
							continueOffset = blocksize;
						}
						else {
							// sessionId stays "" and continueOffset stays 0. updateProgress
							// therefore receives an empty session, and the result is 31.
							isWriteFile = false;
						}
					}
					else {
						long skipped = 0;
						// A short skip counts as an offset failure. With sessionId "" and
						// continueOffset 0, updateProgress is then given an empty session, so the
						// next call starts over.
						try { skipped = fileIn.skip(offset); }
						catch (Exception e) { ;}
						if (skipped != offset) {
							isOffsetFailed = true;
						}
						else {
							sessionId = savedSessionId;
							continueOffset = offset;
							// When the saved offset already equals the file size, no probe is sent
							// and the code goes straight to the commit.
							if (continueOffset < fileSize) {
								// Append a small piece to check that the server expects this offset.
								// 0: failed, 1: server reported another offset, 2: offset confirmed
								int offsetCheck = 0;
								com.dropbox.core.DbxUploader session = null;
								try { session = client.files().uploadSessionAppendV2(new UploadSessionCursor(sessionId, continueOffset)); }
								catch (Exception e) { ;}
								if (session != null) {
									OutputStream output = session.getOutputStream();
									// The probe carries at most 128 bytes, so little data is
									// wasted if the server rejects the offset.
									byte[] buffer = new byte[128];
									try {
										int read = fileIn.read(buffer);
										if (read > 0) {
											output.write(buffer, 0, read);
											continueOffset += read;
										}
									}
									catch (Exception e) { ;}
									if (continueOffset > offset) {
										String error = null;
										try { session.finish(); }
										catch (Exception e) { error = e.getMessage(); }
										if (error == null) {
											offsetCheck = 2;
										}
										else {
											try { session.abort(); }
											catch (Exception e) { ;}
											// The 17 skipped characters are the length of the
											// quoted key plus its colon. The digits after it are
											// collected until the first non-digit, so a message
											// with "correct_offset":307200 yields 307200.
											int index = error.indexOf("\"correct_offset\":");
											if (index >= 0) {
												StringBuilder digits = new StringBuilder(24);
												for (index += 17; index < error.length(); index++) {
													char c = error.charAt(index);
													if ((c < '0') || (c > '9')) {
														break;
													}
													digits.append(c);
												}
												if (digits.length() > 0) {
													long correctOffset = Long.valueOf(digits.toString());
													// A reported offset is taken only when it lies
													// within the file size and differs from the one just
													// tried. Otherwise offsetCheck stays 0 and the saved
													// session is dropped.
													if ((correctOffset <= fileSize) && (correctOffset != offset)) {
														continueOffset = correctOffset;
														// Example: with fileSize 500000, the saved offset
														// 204800 is tried and the server reports 307200.
														// continueOffset becomes 307200 and offsetCheck
														// becomes 1, so the append loop is skipped,
														// updateProgress saves 307200 with the same session,
														// the result is 1, and the next call resumes at
														// 307200.
														offsetCheck = (correctOffset == fileSize) ? 2 : 1;
													}
												}
											}
										}
									}
								}
								// No usable offset: clearing both makes updateProgress store an
								// empty session.
								if (offsetCheck == 0) {
									continueOffset = 0;
									sessionId = "";
								}
								// Only a confirmed offset (2) lets the append loop or the commit
								// run in this call.
								if (offsetCheck != 2) {
									isOffsetFailed = true;
								}
							}
						}
					}

					// Appends run only on a confirmed or new session that still has bytes left to
					// send.
					if ((! isOffsetFailed) && (continueOffset < fileSize) && (sessionId != null) && (sessionId.length() > 0)) {
						// Example: a 10 MB file gives 104857, so a progress callback comes after
						// every two 100 KB reads. A 50 MB file gives 524288, which is capped to
						// 307200, so a callback comes every three reads.
						long uploadablePercent = fileSize / 100L;
						if (uploadablePercent > SHOW_UPLOAD_PROGRESS_STEP) {
							uploadablePercent = SHOW_UPLOAD_PROGRESS_STEP;
						}
						long currentPercent = 0;

						// Each pass opens one append request at the current continueOffset and
						// streams blocks into it until the inner loop stops.
						while (continueOffset < fileSize) {
							com.dropbox.core.DbxUploader session = null;
							try { session = client.files().uploadSessionAppendV2(new UploadSessionCursor(sessionId, continueOffset)); }
							catch (Exception e) { ;}
							if (session == null) {
								isWriteFile = false;
								break;
							}

							long nextOffset = continueOffset;
							OutputStream output = session.getOutputStream();
							byte[] buffer = new byte[CLIP_BLOCK_SIZE];
							boolean hasMore = false;
							// The inner loop stops at end of file, on a read or send error, on
							// cancel, on lost network, or at the request size limit. Only the size
							// limit sets hasMore.
							for (;;) {
								int read;
								try { read = fileIn.read(buffer); }
								catch (Exception e) {
									isReadFile = false;
									break;
								}
								if (read <= 0) {
									break;
								}
								try { output.write(buffer, 0, read); }
								catch (Exception e) {
									isSendFile = false;
									break;
								}
								nextOffset += read;
								try {
									// A false return from the progress callback cancels the
									// upload, and the result is 2 unless an earlier check in the
									// result chain matches first.
									if ((callback != null) && ((nextOffset - currentPercent) >= uploadablePercent)) {
										currentPercent = nextOffset;
										boolean isContinue = callback.onFileSynced(false, 0, 1, recordId, fileName, fileSize,
												null, nextOffset, 0, null);
										if (! isContinue) {
											isCancelled = true;
											break;
										}
									}
									// Checked after every block, so turning off the allowed
									// network stops the upload within about one block.
									if (! isNetworkAllowed()) {
										isNetworkLost = true;
										break;
									}
								}
								catch (Exception e) {
									break;
								}
								// Each append request carries at most 512 KB
								if ((nextOffset - continueOffset) >= (512 * 1024)) {
									hasMore = true;
									break;
								}
							}
							continueOffset = nextOffset;

							boolean isSessionOpen = false;
							try {
								// finish sends the request. If it fails, isWriteFile is cleared
								// and the loop ends, which leads to 31.
								session.finish();
								isSessionOpen = true;
							}
							catch (Exception e) { ;}
							if (! isSessionOpen) {
								isWriteFile = false;
								break;
							}

							// Any stop other than the size limit ends the outer loop too,
							// including end of file.
							if (! hasMore)
								break;
						}
					}

					// An unfinished upload saves its session and offset. They come back as savedSessionId
					// and offset on the next call and make that call a continuation.
					if (continueOffset < fileSize) {
						// This covers cancel, lost network, errors and offset failures.
						updateProgress(recordId, sessionId, continueOffset);
					}
					else {
						// The cursor must hold the total uploaded length. OVERWRITE replaces an
						// existing file of that name, and autorename is off so the path stays
						// exactly resolvePath(fileName).
						UploadSessionCursor finishParams = new UploadSessionCursor(sessionId, continueOffset);
						com.dropbox.core.v2.files.CommitInfo commitInfo = com.dropbox.core.v2.files.CommitInfo.newBuilder(resolvePath(fileName)).withMode(WriteMode.OVERWRITE)
								.withAutorename(Boolean.valueOf(false)).withClientModified(new Date()).build();
						com.dropbox.core.DbxUploader session = null;
						try {
							session = client.files().uploadSessionFinish(finishParams, commitInfo);
						}
						catch (Exception e) { ;}
						if (session != null) {
							com.dropbox.core.v2.files.FileMetadata uploaded = null;
							try { uploaded = (com.dropbox.core.v2.files.FileMetadata) session.finish(); }
							catch (Exception e) { ;}
							if (uploaded != null) {
								completeId = uploaded.getId();
							}
							else {
								isWriteFile = false;
							}
						}
						else {
							isWriteFile = false;
						}

						if ((completeId != null) && (completeId.length() != 0)) {
							// The start uploader is closed only after a successful commit.
							if (startSession != null) {
								try { startSession.close(); }
								catch (Exception e) { ;}
							}
						}
						else {
							// Commit failed: remember the session to resume near the end of the file.
							continueOffset = fileSize - 128;
							// A file smaller than 128 bytes saves offset 0, and offset 0 makes the
							// next call start a fresh session.
							if (continueOffset < 0) {
								continueOffset = 0;
							}
							updateProgress(recordId, sessionId, continueOffset);
						}
					}
				}

				// The stream is closed on every path, including after failures.
				if (fileIn != null) {
					try { fileIn.close(); }
					catch (Exception e) { ;}
				}

				// The first matching condition wins, so the order sets priority. For example, a
				// cancel whose finish also failed reports 31, not 2, because the write check comes
				// earlier.
				if (callback != null) {
					int logicalResult = 0;
					long reportedSize = fileSize;
					String resultId = null;
					// Without a descriptor the size is unknown, so 0 is reported.
					if (descriptor == null) {
						logicalResult = 71;
						reportedSize = 0;
					}
					else if (fileSize <= 0) {
						logicalResult = 52;
						reportedSize = 0;
					}
					else if (isOffsetFailed) {
						logicalResult = 1;
					}
					else if ((sessionId == null) || (sessionId.length() == 0) || (! isWriteFile)) {
						logicalResult = 31;
					}
					else if (isCancelled) {
						logicalResult = 2;
					}
					else if (isNetworkLost) {
						logicalResult = 3;
					}
					else if (! isReadFile) {
						logicalResult = 72;
					}
					else if (! isSendFile) {
						logicalResult = 74;
					}
					else if ( (completeId != null) && (completeId.length() > 0) &&
							(continueOffset >= fileSize) ) {
						logicalResult = 0;
						resultId = completeId;
					}
					else {
						logicalResult = 99;
					}

					// Called on the worker thread, not posted to the main handler. The third
					// argument is 1 for uploads, and the last offset reached is reported with the
					// result.
					callback.onFileSynced(true, logicalResult, 1, recordId, fileName, reportedSize,
							resultId, continueOffset, 0, null);
				}

			}
		};

		new Thread(run).start();
	}

	@Override
	public synchronized void disconnect() {
		client = null;
	}

	@Override
	public synchronized void authenticate(
			final ResultCallback callback) {
		// Non-interactive connect with the stored account id. The request code, text, activity and
		// listener arguments are left empty.
		connect(callback, getAccountId(), false, 0, null, null, null);
	}

	@Override
	public synchronized void connect(
			final ResultCallback callback, String accountId, boolean interactive, int requestCode,
			String unusedText, Object activity, Object dismissListener) {
		// One client is shared by every instance and built only while none exists. A different
		// accountId has no effect until disconnect clears it.
		if (client == null) {
			String locale = Locale.getDefault().toString();
			com.dropbox.core.DbxRequestConfig config = com.dropbox.core.DbxRequestConfig.newBuilder(BBApplication.getAppContext().getPackageName()).
					withUserLocale(locale).withHttpRequestor(com.dropbox.core.standin.DropboxServer.requestor()).withAutoRetryEnabled(2).build();
			// DbxClientV2 takes the access token as its second argument, so the value passed in as
			// accountId is used as that token.
			client = new com.dropbox.core.v2.DbxClientV2(config, accountId);
		}
		// Reports success whenever a client object exists. No server call is made here, so a bad
		// token only shows up on later requests.
		if (callback != null) {
			if (client != null) {
				callback.onAuthResult(true, 0, null);
			}
			else {
				callback.onAuthResult(false, 0, null);
			}
		}
	}

	@Override
	public void fetchRootFolderId(final RecordCallback callback) {
		// Answers synchronously on the caller's thread with the fixed key.
		if (callback != null) {
			callback.onRootFolderId(0, ROOT_ID_KEY, 0, null);
		}
	}

	@Override
	public void checkAccount(final StateCallback callback, boolean wifiOnly) {
		// Answers true synchronously, with no server call, whatever wifiOnly is.
		if (callback != null) {
			callback.onAccountChecked(true, 0, null);
		}
	}

	@Override
	public void createFolder(final ItemCallback callback,
			 final String parentPath, final String parentId, final String folderName) {
		authenticate(null);

		Runnable run = new Runnable() {
			@Override
			public void run() {
				DeviceUtils.setMediumPriority();

				// The folder is created at parentPath joined with folderName. parentId plays no
				// part in the path.
				String folderPath = DeviceUtils.joinPath(parentPath, folderName);

				int filesCount = 0;
				FolderMetadata resolved = null;
				try { resolved = client.files().createFolder(folderPath); }
				catch (Exception ex) { ;}
				// Any failed creation of parentPath joined with folderName reports 42. Success
				// reports 0 with no id.
				if (resolved == null) {
					filesCount ++;
				}

				int logicalResult = 0;
				if (filesCount > 0) {
					logicalResult = 42;
				}

				if (callback != null) {
					final int logicalResultCopy = logicalResult;

					Runnable task = new Runnable() {
						public void run() {
							// The callback always gets a null id, even after a successful
							// creation.
							callback.onFolderCreated(logicalResultCopy, null, 0, null);
						}
					};
					try { BBApplication.getMainHandler().postDelayed(task, 5); }
					catch (Exception e) { ;}
				}

			}
		};
		new Thread(run).start();
	}

	@Override
	public void lookupItemId(final NameCallback callback, final String fileName) {
		authenticate(null);

		Runnable run = new Runnable() {
			@Override
			public void run() {
			DeviceUtils.setMediumPriority();

			String resolvedPath = resolvePath(fileName);
			Metadata fileFb = null;
			try {
				fileFb = client.files().getMetadata(resolvedPath);
			}
			catch (Exception ex) { ;}
			int logicalResult = 0;
			String itemId = "";
			// A failed lookup reports 51 with an empty id.
			if (fileFb == null) {
					logicalResult = 51;
			}
			else {
					// A file or a folder yields its id. Any other metadata type goes to the
					// FolderMetadata cast.
					if (fileFb instanceof com.dropbox.core.v2.files.FileMetadata) {
						itemId = ((com.dropbox.core.v2.files.FileMetadata) fileFb).getId();
					}
					else {
						itemId = ((FolderMetadata) fileFb).getId();
					}
			}

			if (callback != null) {
				final int logicalResultCopy = logicalResult;
				final String itemIdCopy = itemId;

				Runnable task = new Runnable() {
					public void run() {
						callback.onItemId(logicalResultCopy, itemIdCopy, 0, null);
					}
				};
				try { BBApplication.getMainHandler().postDelayed(task, 5); }
				catch (Exception e) { ;}
			}

			}
		};
		new Thread(run).start();
	}

	@Override
	public void listRemoteFiles(final ListCallback callback, final String folderPath,
			final String folderId, final int limit) {
		authenticate(null);

		Runnable run = new Runnable() {
			@Override
			public void run() {
				DeviceUtils.setMediumPriority();

				final ArrayList<String> fileNames = new ArrayList<String>();
				final ArrayList<String> fileIds = new ArrayList<String>();
				final ArrayList<Long> fileSizes = new ArrayList<Long>();
				final ArrayList<Long> modifiedTimes = new ArrayList<Long>();
				final ArrayList<String> subFolderNames = new ArrayList<String>();
				final ArrayList<String> subFolderIds = new ArrayList<String>();
				int logicalResult = 0;

				boolean remoteFailed = false;
				ListFolderResult listFb = null;
				// Only a failure of this first request sets remoteFailed and gives 43. A failed
				// continuation page just ends the loop, and the partial lists are reported with 0.
				try { listFb = client.files().listFolder( normalizeRoot(folderPath) ); }
				catch (Exception e) { remoteFailed = true; ;}

				int count = 0;
				// Pages are read while the server reports more, each one fetched from the previous
				// page's cursor.
				while (listFb != null) {
					List<Metadata> filez = listFb.getEntries();
					int len = filez.size();
					for (int k = 0; k < len; k++) {
						Metadata item = filez.get(k);
						// Subfolders are always collected and do not count toward the limit.
						if (item instanceof FolderMetadata) {
							FolderMetadata  folder = (FolderMetadata) item;
							subFolderNames.add(folder.getName());
							subFolderIds.add(folder.getId());
							continue;
						}

						com.dropbox.core.v2.files.FileMetadata file = (com.dropbox.core.v2.files.FileMetadata) item;

						// A limit of 0 means no limit on the number of files
						if ((limit != 0) && (count >= limit))
							continue;
						count ++;
						fileNames.add(file.getName());
						fileIds.add(file.getId());
						fileSizes.add(file.getSize());
						// Modification times are server-side times in epoch milliseconds.
						modifiedTimes.add(file.getServerModified().getTime());
					}
					if (! listFb.getHasMore())
						break;
					String cursor = listFb.getCursor();
					listFb = null;
					try { listFb = client.files().listFolderContinue(cursor); }
					catch (Exception e) { ;}
				}
				if (remoteFailed) {
					logicalResult = 43;
				}

				if (callback != null) {
					final int logicalResultCopy = logicalResult;

					Runnable task = new Runnable() {
						public void run() {
							callback.onListLoaded(logicalResultCopy, fileNames, fileIds,
								fileSizes, modifiedTimes, subFolderNames, subFolderIds, 0, null);
						}
					};
					try { BBApplication.getMainHandler().postDelayed(task, 5); }
					catch (Exception e) { ;}
				}

			}
		};

		new Thread(run).start();
	}

	@Override
	protected void downloadClip(final UploadCallback callback, final long recordId,
		final String path, final String cloudId, final long length) {
		// A non-positive length reports 52 at once on the caller's thread and never contacts the
		// server.
		if (length <= 0) {
			if (callback != null) {
				callback.onFileSynced(true, 52,
						2, recordId, path, 0, null, 0, 0, null);
			}
			return;
		}

		authenticate(null);

		Runnable run = new Runnable() {
			@Override
			public void run() {
				DeviceUtils.setMediumPriority();

				String resolvedPath = resolvePath(path);
				com.dropbox.core.DbxDownloader<com.dropbox.core.v2.files.FileMetadata> download = null;

				try {
					// A failed request is reported as 31 on the worker thread.
					download = client.files().download(resolvedPath);
				}
				catch (Exception e) { ;}

				if (download == null) {
					if (callback != null) {
						callback.onFileSynced(true, 31,
							2, recordId, path, length, cloudId, 0, 0, null);
					}
					return;
				}

				InputStream inputDown = download.getInputStream();
				if (inputDown == null) {
					if (callback != null) {
						callback.onFileSynced(true, 71,
							2, recordId, path, length, cloudId, 0, 0, null);
					}
					try { download.close(); }
					catch (Exception e) { ;}
					return;
				}

				boolean writeFile = true;
				boolean readFile = true;
				boolean isCompleted = false;
				boolean isCancelled = false;
				boolean isNetworkLost = false;
				long continueOffset = 0;
				// The throttling is the same as in uploads, but it is based on the expected length
				// rather than the downloaded size.
				long uploadablePercent = length / 100L;
				if (uploadablePercent > SHOW_UPLOAD_PROGRESS_STEP) {
					uploadablePercent = SHOW_UPLOAD_PROGRESS_STEP;
				}
				long currentPercent = 0;

				FileManager saveLocation = FileManager.getClipLocation();

				// A null stream reports 73 and closes the download without touching any local
				// file.
				OutputStream output = saveLocation.openOutputStream2(path, false);
				if (output != null) {
					byte[] buffer = new byte[CLIP_BLOCK_SIZE];
					long nextOffset = continueOffset;
					for (;;) {
						int read;
						try { read = inputDown.read(buffer); }
						catch (Exception e) {
							readFile = false;
							break;
						}
						// End of stream is the only way to set isCompleted. The byte count is not
						// compared with length.
						if (read <= 0) {
							isCompleted = true;
							break;
						}
						try {
							output.write(buffer, 0, read);
							nextOffset += read;
						}
						catch (Exception e) {
							writeFile = false;
							break;
						}
						try {
							if ((callback != null) && ((nextOffset - currentPercent) >= uploadablePercent)) {
								// Here currentPercent advances only after the callback returns
								// true.
								boolean isContinue = callback.onFileSynced(false, 0, 2, recordId, path, length,
										null, nextOffset, 0, null);
								if (! isContinue) {
									isCancelled = true;
									break;
								}
								currentPercent = nextOffset;
							}
							if (! isNetworkAllowed()) {
								isNetworkLost = true;
								break;
							}
						}
						catch (Exception e) {
							break;
						}
					}
					try { output.close(); }
					catch (Exception e) { writeFile = false; }
					continueOffset = nextOffset;
				}
				else {
					if (callback != null) {
						callback.onFileSynced(true, 73,
							2, recordId, path, length, cloudId, 0, 0, null);
					}
					try { download.close(); }
					catch (Exception e) { ;}
					return;
				}

				// The first matching flag decides the result. Every outcome except a completed
				// read deletes the partly written local file, and a cancel reports a null cloudId.
				if (isCancelled) {
					FileManager.getClipLocation().deleteFile(path);
					if (callback != null) {
						callback.onFileSynced(true, 2,
							2, recordId, path, length, null, continueOffset, 0, null);
					}
				}
				else if (isNetworkLost) {
					FileManager.getClipLocation().deleteFile(path);
					if (callback != null) {
						callback.onFileSynced(true, 3,
							2, recordId, path, length, cloudId, continueOffset, 0, null);
					}
				}
				else if (! readFile) {
					FileManager.getClipLocation().deleteFile(path);
					if (callback != null) {
						callback.onFileSynced(true, 72,
							2, recordId, path, length, cloudId, continueOffset, 0, null);
					}
				}
				else if (! writeFile) {
					FileManager.getClipLocation().deleteFile(path);
					if (callback != null) {
						callback.onFileSynced(true, 74,
							2, recordId, path, length, cloudId, continueOffset, 0, null);
					}
				}
				else if (isCompleted) {
					if (callback != null) {
						callback.onFileSynced(true, 0,
							2, recordId, path, length, cloudId, continueOffset, 0, null);
					}
				}
				else {
					FileManager.getClipLocation().deleteFile(path);
					if (callback != null) {
						callback.onFileSynced(true, 99,
							2, recordId, path, length, cloudId, continueOffset, 0, null);
					}
				}

				// Each path that returns early closes the download itself, and this close covers
				// the paths that reach the end.
				try { download.close(); }
				catch (Exception e) { ;}

			}
		};
		new Thread(run).start();
	}

	@Override
	protected void renameRemoteClip(final UploadCallback callback, final long recordId,
			final String fileName, final String cloudId, final String newFileName) {
		// Moves a remote clip to newFileName on a worker thread and reports 0 or 55 with operation
		// value 3.
		authenticate(null);

		Runnable run = new Runnable() {
			@Override
			public void run() {
			DeviceUtils.setMediumPriority();

			String resolvedSource = resolvePath(fileName);
			String resolvedTarget = resolvePath(newFileName);
			Metadata moved = null;
			try { moved = client.files().move(resolvedSource, resolvedTarget); }
			catch (Exception e) { ;}

			// Retry with the file name the record had before
			if (moved == null) {
				// When the first move fails, the source is tried again under the path getFileNameByTime
				// gives for the clip's date and note type. The retry is skipped when that path
				// equals the source or the target.
				long clipDate = ClipFile.extractDateFromName(fileName, (StringBuilder) null);
				boolean isNote = ClipFile.isNoteFileName(fileName);
				String oldPath = getFileNameByTime(clipDate, isNote);
				if ((oldPath != null) && (oldPath.equals(fileName) == false) &&
					(oldPath.equals(newFileName) == false)) {
					// The old name gets the same folder prefix that resolvePath adds.
					String oldSource = DeviceUtils.joinPath(getFolderId(), oldPath);
					try { moved = client.files().move(oldSource, resolvedTarget); }
					catch (Exception e) { ;}
				}
			}

			// Any move that returns no item reports 55.
			int logicalResult = 55;
			if (moved != null)
				logicalResult = 0;

			if (callback != null) {
				// Called on the worker thread, with newFileName as the last argument.
				callback.onFileSynced(true, logicalResult, 3, recordId, fileName, 0,
					cloudId, 0, 0, newFileName);
			}

			}
		};
		new Thread(run).start();
	}

	@Override
	protected void deleteRemoteClip(final UploadCallback callback, final long recordId,
			final String fileName, final String cloudId) {
		// Deletes a remote clip on a worker thread and reports 0 or 54 with operation value 4.
		authenticate(null);

		Runnable run = new Runnable() {
			@Override
			public void run() {
			DeviceUtils.setMediumPriority();

			String resolvedPath = resolvePath(fileName);
			Metadata deleted = null;
			try { deleted = client.files().delete(resolvedPath); }
			catch (Exception e) { ;}

			// Retry with the file name the record had before
			if (deleted == null) {
				// Same retry as in renameRemoteClip, but the old path is compared only with the source
				// name.
				long clipDate = ClipFile.extractDateFromName(fileName, (StringBuilder) null);
				boolean isNote = ClipFile.isNoteFileName(fileName);
				String oldPath = getFileNameByTime(clipDate, isNote);
				// Unlike the rename, there is no target to compare with, so the retry runs
				// whenever the old path differs from fileName.
				if ((oldPath != null) && (oldPath.equals(fileName) == false)) {
					String oldSource = DeviceUtils.joinPath(getFolderId(), oldPath);
					try { deleted = client.files().delete(oldSource); }
					catch (Exception e) { ;}
				}
			}

			// Any delete that returns no item reports 54.
			int logicalResult = 54;
			if (deleted != null)
				logicalResult = 0;

			if (callback != null) {
				callback.onFileSynced(true, logicalResult, 4, recordId, fileName, 0,
						cloudId, 0, 0, null);
			}

			}
		};
		new Thread(run).start();
	}

	@Override
	public int getDriveType() {
		return 2;
	}

	@Override
	public int getVersion() {
		return 20;
	}

	@Override
	public String getRootFolderName() {
		return DropboxStorage.APP_FOLDER_PATH;
	}

	@Override
	public String getLocalPrefix() {
		// Local paths get the same "/" separator that the remote paths use.
		return PATH_SEPARATOR;
	}

	@Override
	public boolean isKeepOldCopy() {
		return false;
	}

	@Override
	public boolean isAvailable() {
		return false;
	}
}
