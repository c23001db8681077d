package com.zenrilin.recorder;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.TimeZone;

/**
 * The recording service: started with explicit intents by RecordReceiver, the buttons and the
 * widget, and also the app's accessibility service.
 */
public class RecordService extends AccessibilityService
{
	// ---- recording core (service plumbing, state, notifications, settings, encoder feed) ----

	public static final String ACTION_STATE = "com.zenrilin.recorder.STATE";
	public static final String EXTRA_STATE = "com.zenrilin.recorder.recordservice_stat";
	private static final String EXTRA_PREFIX = "com.zenrilin.recorder.recordservice_";
	private static final int FOREGROUND_ID = NotificationActivity.SOURCE_RECORD_SERVICE;
	/** Wake-lock slot of this service; CloudService uses 1 and MonService 2. */
	private static final int SERVICE_KIND = 0;
	private static final int WORK_COMMAND = 1;

	// Capability facts read by the settings screens; 1001 marks an active fix module.
	public static int fixModuleStatus = 0;
	public static int alertRouteId = 0;
	public static boolean source60Available = false;
	public static boolean source61Available = false;
	public static boolean source61Extended = false;
	public static int source61Flags = 0;

	private static volatile RecordService instance = null;
	private static volatile boolean stopping = false;
	/** True from an accepted start command until its clip is handed on. */
	private static volatile boolean sessionActive = false;
	private static volatile ClipFile sessionClip = null;
	private static final Object mp3Lock = new Object();
	private static Mp3Writer mp3Writer = null;

	private DelayedTaskThread worker = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		BBApplication.initFromContext(this);
		worker = new DelayedTaskThread("RecordService", android.os.Process.THREAD_PRIORITY_URGENT_AUDIO,
				new DelayedTaskThread.TaskHandler()
				{
					@Override
					public void handle(ValueHolder work)
					{
						// A failing command must not end the worker, or no later command runs.
						try
						{
							handleCommand((Intent) work.payload);
						}
						catch (RuntimeException e)
						{
							RecordLog.logInfo("-- " + e + " --");
						}
					}
				});
		worker.start();
		stopping = false;
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		stopping = true;
		AudioRecordHelper.stopCurrent();
		worker.quit();
		instance = null;
		BBApplication.releaseWakeLockReason(SERVICE_KIND);
		super.onDestroy();
		stopping = false;
		broadcastState();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		BBApplication.initFromContext(this);
		// Standby: the service stays in the foreground with its notification.
		NotificationActivity.refreshNotifications(NotificationActivity.SOURCE_RECORD_SERVICE);
		if (intent != null && intent.hasExtra(EXTRA_PREFIX + "rcdc"))
		{
			postCommand(intent);
		}
		return START_STICKY;
	}

	@Override
	protected void onServiceConnected()
	{
		// Enabling the accessibility service starts this instance too: it enters standby.
		NotificationActivity.refreshNotifications(NotificationActivity.SOURCE_RECORD_SERVICE);
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event)
	{
	}

	@Override
	public void onInterrupt()
	{
	}

	private void postCommand(Intent intent)
	{
		ValueHolder work = new ValueHolder();
		work.typeCode = WORK_COMMAND;
		work.payload = intent;
		worker.schedule(work, intent.getIntExtra(SyncService.EXTRA_MSG_DELAY, 0));
	}

	/** Runs one command on the worker thread: rcdc 1 start, 2 stop, 6 record check. */
	private void handleCommand(Intent intent)
	{
		int code = intent.getIntExtra(EXTRA_PREFIX + "rcdc", 0);
		if (code == RecordReceiver.RCDC_START)
		{
			int trigger = intent.getIntExtra(EXTRA_PREFIX + "sttr", 0);
			int clipType = intent.getIntExtra(EXTRA_PREFIX + "clpt", 1);
			String number = intent.getStringExtra(EXTRA_PREFIX + "tlnm");
			int direction = intent.getIntExtra(EXTRA_PREFIX + "dire", RecordReceiver.DIRECTION_BOTH);
			startSession(trigger, clipType, number, direction);
		}
		else if (code == RecordReceiver.RCDC_STOP)
		{
			int reason = intent.getIntExtra(EXTRA_PREFIX + "stpr", 0);
			ClipFile clip = sessionClip;
			// A hang-up ends a call recording only; a voice memo keeps running.
			if (reason != 2 || clip == null || clip.clipType == 0)
			{
				AudioRecordHelper.stopCurrent();
			}
		}
		broadcastState();
	}

	/**
	 * Auto-started calls (triggers 1 and 5) are recorded only with auto recording on and the
	 * number allowed by the mode: 0 all, 1 include list only, 2 all but the exclude list.
	 */
	private static boolean isAutoRecordAllowed(String number)
	{
		if (!BBApplication.getPreferences().getBoolean("pref_item_auto_record_calls_enabled", false))
		{
			return false;
		}
		int mode = parseIntPref("pref_item_auto_record_calls", 0);
		if (mode == 1)
		{
			return isListed(ProviderContract.CheckerTable.INC_CHECKER_URI, number);
		}
		if (mode == 2)
		{
			return !isListed(ProviderContract.CheckerTable.EXC_CHECKER_URI, number);
		}
		return true;
	}

	private static boolean isListed(Uri checker, String number)
	{
		if (number == null || number.length() == 0)
		{
			return false;
		}
		String answer = BBApplication.getAppContext().getContentResolver().getType(
				Uri.withAppendedPath(checker, Uri.encode(number)));
		return "1".equals(answer);
	}

	private static int parseIntPref(String key, int def)
	{
		try
		{
			return Integer.parseInt(BBApplication.getPreferences().getString(key, String.valueOf(def)));
		}
		catch (Exception e)
		{
			return def;
		}
	}

	private void startSession(int trigger, int clipType, String number, int direction)
	{
		if (sessionActive)
		{
			return;
		}
		if (number == null || number.equals("00000000"))
		{
			number = "";
		}
		if (clipType == 0 && (trigger == 1 || trigger == 5) && !isAutoRecordAllowed(number))
		{
			return;
		}
		String kind = clipType == 0 ? "_call" : "_memo";
		int source = parseIntPref("pref_item_record_source" + kind, 1);
		int format = parseIntPref("pref_item_record_format" + kind, 31);
		int encoder = parseIntPref("pref_item_record_encoder" + kind, 1);
		int outputRate = parseIntPref("pref_item_record_wav_rate" + kind, -1);
		int gain = parseIntPref("pref_item_record_wav_inc_vol" + kind, 0);
		int rate = parseIntPref("pref_item_record_hardware_rate", -1);
		if (rate <= 0)
		{
			rate = DeviceInfo.isEmulator() ? 8000 : 44100;
		}
		int channels = parseIntPref("pref_item_record_hardware_channels", -1) == 2 ? 2 : 1;
		int encoding = parseIntPref("pref_item_record_hardware_bits", -1) == 8
				? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		int channelMask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;

		ClipFile clip = new ClipFile();
		long now = System.currentTimeMillis();
		clip.clipType = clipType;
		clip.clipFormat = format;
		clip.startTime = now;
		clip.timeZoneOffset = TimeZone.getDefault().getOffset(now) / 60000;
		if (clipType == 0)
		{
			clip.phoneNumber = number;
			clip.direction = direction == RecordReceiver.DIRECTION_INCOMING ? 0 : 1;
			String name = number.length() > 0
					? DeviceUtils.resolveContactName(number, getContentResolver()) : null;
			clip.contactName = name != null ? name : "";
			if (number.length() > 0 && isListed(ProviderContract.CheckerTable.PRO_CHECKER_URI, number))
			{
				clip.protectType = 1;
			}
		}
		clip.generateFileName();
		FileManager.getClipLocation().prepareDirectory();
		sessionClip = clip;
		sessionActive = true;
		BBApplication.acquireWakeLock(SERVICE_KIND);
		broadcastState();
		AudioRecordHelper.start(listener, clipType == 0 ? 0 : 1, format, toAudioSource(source), encoding,
				channelMask, 0, channels, rate, encoder, outputRate, gain, clip.clipFileName);
	}

	/**
	 * The platform source of a record source code (pref_item_record_source_call_value): 1, 5 and 7
	 * are platform sources; 12 (Android 10+) records the voice recognition input that the
	 * accessibility service keeps open during the call; the fix module entries record both sides,
	 * the uplink or the downlink; 50 is the voice call that the root server opens to the app; 60
	 * and 61 only where the service found them.
	 */
	static int toAudioSource(int code)
	{
		switch (code)
		{
			case 12:
				return MediaRecorder.AudioSource.VOICE_RECOGNITION;
			case 22:
			case 32:
				return MediaRecorder.AudioSource.VOICE_UPLINK;
			case 23:
			case 33:
				return MediaRecorder.AudioSource.VOICE_DOWNLINK;
			case 11:
			case 21:
			case 24:
			case 31:
			case 34:
			case 50:
				return MediaRecorder.AudioSource.VOICE_CALL;
			case 60:
				return source60Available ? MediaRecorder.AudioSource.VOICE_CALL : code;
			case 61:
				return source61Available ? MediaRecorder.AudioSource.VOICE_CALL : code;
			default:
				return code;
		}
	}

	/** Ends the session: the clip is kept (asking first when set), or its file dropped. */
	private void finishSession(long startedAt, long finishedAt)
	{
		ClipFile clip = sessionClip;
		sessionClip = null;
		sessionActive = false;
		if (clip != null)
		{
			String kind = clip.clipType == 0 ? "_call" : "_memo";
			clip.durationSeconds = (int) ((finishedAt - startedAt) / 1000);
			DocumentFile file = FileManager.getClipLocation().findFile(clip.clipFileName);
			clip.clipFileSize = file != null ? file.length() : 0;
			int shortest = clip.clipType == 0 ? parseIntPref("pref_item_abandon_short_record", 3) : 0;
			if (clip.clipFileSize == 0 || clip.durationSeconds < shortest)
			{
				FileManager.getClipLocation().deleteFile(clip.clipFileName);
			}
			else
			{
				if (clip.clipType == 0)
				{
					RecordReceiver.setLastRecordingTime(startedAt);
				}
				if (BBApplication.getPreferences().getBoolean("pref_item_ask_before_save" + kind, false))
				{
					ConfirmSaveClipActivity.enqueueClip(clip);
				}
				else
				{
					ConfirmSaveClipActivity.saveClip(clip);
				}
			}
		}
		BBApplication.releaseWakeLockReason(SERVICE_KIND);
		broadcastState();
	}

	private final AudioRecordHelper.RecordingListener listener = new AudioRecordHelper.RecordingListener()
	{
		@Override
		public void onStartRequested()
		{
		}

		@Override
		public void onError(String message, boolean showMessage)
		{
			if (showMessage && message != null)
			{
				BBApplication.showToast(message, Toast.LENGTH_LONG);
			}
		}

		@Override
		public void onRecorderPrepared(boolean audioRecord)
		{
		}

		@Override
		public void onRecordingSaved(boolean withMetadata, long startedAt, long stoppedAt,
				long finishedAt, boolean errored, boolean completed, String path)
		{
			finishSession(startedAt, finishedAt);
		}

		@Override
		public void onStopping(boolean finalizing)
		{
		}

		@Override
		public void onAudioRecordStarted(boolean retry)
		{
		}

		@Override
		public void onRecordingStarted(boolean restarted)
		{
			broadcastState();
		}

		@Override
		public void onMediaRecorderStarted(boolean retry)
		{
		}
	};

	/** Tells MainActivity, the widget and RecordReceiver that the state changed. */
	private static void broadcastState()
	{
		Context context = BBApplication.getAppContext();
		Intent intent = new Intent(ACTION_STATE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_STATE, isCallActive() ? 1 : 0);
		context.sendBroadcast(intent);
		if (instance != null)
		{
			NotificationActivity.refreshNotifications(NotificationActivity.SOURCE_RECORD_SERVICE);
		}
	}

	/** Hands the command to the running instance, or starts the service with it. */
	public static void sendCommand(Intent intent)
	{
		RecordService service = instance;
		if (service != null && !stopping)
		{
			service.postCommand(intent);
		}
		else
		{
			DeviceUtils.startRecordingService(intent);
		}
	}

	/** Starts the service in standby when it is not running. */
	public static void prepareService()
	{
		if (instance == null)
		{
			DeviceUtils.startRecordingService(new Intent(BBApplication.getAppContext(), RecordService.class));
		}
	}

	/** True while the service still has to start, so commands need a longer delay. */
	public static boolean updateServiceState()
	{
		return instance == null || stopping;
	}

	public static boolean isReady(boolean any)
	{
		return instance != null && !stopping;
	}

	public static boolean isStopping()
	{
		return stopping;
	}

	/** Boot, update and the main screen bring the service back to standby. */
	public static void restoreState(boolean force)
	{
		if (force || !sessionActive)
		{
			prepareService();
		}
	}

	/** A recording left over from the old version is ended before standby resumes. */
	public static void resetAfterUpdate()
	{
		if (sessionActive && !RecordReceiver.isRecording())
		{
			AudioRecordHelper.stopCurrent();
		}
	}

	public static void startRecordingAction(boolean force)
	{
		restoreState(force);
	}

	/** A recording, call or memo, is running. */
	public static boolean isCallActive()
	{
		return sessionActive;
	}

	public static boolean isRecording()
	{
		return AudioRecordHelper.isRecording();
	}

	/** 0 while recording steadily, 1 while starting. */
	public static int getRecordingState()
	{
		return AudioRecordHelper.isStarting() ? 1 : 0;
	}

	public static boolean isSessionActive()
	{
		return sessionActive;
	}

	public static boolean isSessionLive()
	{
		return sessionActive;
	}

	public static boolean isServiceRecording()
	{
		return instance != null && !stopping;
	}

	public static boolean isServiceNotRecording()
	{
		return !AudioRecordHelper.isRecording();
	}

	/** Answer detection runs through the root recording server: supported while it runs. */
	public static boolean isDetectionSupported()
	{
		return RootServer.isRunning();
	}

	public static void postForegroundNotification(Notification notification)
	{
		RecordService service = instance;
		if (service != null && notification != null)
		{
			service.startForeground(FOREGROUND_ID, notification);
		}
	}

	/** The recording indicator is shown while recording. */
	public static boolean shouldAutoRecord(boolean def)
	{
		return BBApplication.getPreferences().getBoolean(SettingsActivity.KEY_RECORDING_INDICATOR, def);
	}

	/** 0 for a call recording, 1 for a voice memo. */
	public static int getServiceBufferMode()
	{
		ClipFile clip = sessionClip;
		return clip != null && clip.clipType == 0 ? 0 : 1;
	}

	/** Preferences are read at each start; a reload only refreshes the indicator. */
	public static void reloadSettings(boolean now)
	{
		if (instance != null)
		{
			NotificationActivity.refreshNotifications(NotificationActivity.SOURCE_RECORD_SERVICE);
		}
	}

	/** Back to the facts of a device with no fix module. */
	public static void resetState()
	{
		fixModuleStatus = 0;
		alertRouteId = 0;
		source60Available = false;
		source61Available = false;
		source61Extended = false;
		source61Flags = 0;
	}

	public static void clearSavedPreferences()
	{
		resetState();
	}

	/** The fix can be taken: the device grants root. */
	public static boolean hasFixOptions()
	{
		return hasSuAccess();
	}

	public static boolean hasTuneOptions()
	{
		return isSamsungTune3Available() || isHtcTuneAvailable();
	}

	public static boolean isSamsungTune3Available()
	{
		return Build.MANUFACTURER.toLowerCase().contains("samsung") && hasFixOptions();
	}

	public static boolean isHtcTuneAvailable()
	{
		return Build.MANUFACTURER.toLowerCase().contains("htc") && hasFixOptions();
	}

	/** The alternate (AAC/AMR) encoder was native and is not available. */
	public static boolean isAltEncoderSupported()
	{
		return false;
	}

	/** PCM in, MP3 out (jump3r), written to the descriptor AudioRecordHelper handed over. */
	private static class Mp3Writer
	{
		private final ParcelFileDescriptor descriptor;
		private final FileOutputStream out;
		private final LameEncoder encoder;
		private final byte[] mp3Buffer;

		Mp3Writer(int fd, int channels, int rate)
		{
			descriptor = DescriptorStream.claim(fd);
			out = new FileOutputStream(descriptor.getFileDescriptor());
			encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(rate, 16, channels, true, false),
					channels == 1 ? 64 : 128, channels == 1 ? LameEncoder.CHANNEL_MODE_MONO
							: LameEncoder.CHANNEL_MODE_JOINT_STEREO, LameEncoder.QUALITY_MIDDLE, false);
			mp3Buffer = new byte[encoder.getMP3BufferSize()];
		}

		void feed(byte[] pcm, int length) throws IOException
		{
			int step = encoder.getPCMBufferSize();
			for (int offset = 0; offset < length; offset += step)
			{
				int count = encoder.encodeBuffer(pcm, offset, Math.min(step, length - offset), mp3Buffer);
				out.write(mp3Buffer, 0, count);
			}
		}

		void finish()
		{
			try
			{
				int count = encoder.encodeFinish(mp3Buffer);
				out.write(mp3Buffer, 0, count);
				out.flush();
			}
			catch (Exception ignored)
			{
			}
			encoder.close();
			try
			{
				descriptor.close();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	public static void startRawWriter(int fd, boolean useFloat, int channels, int rate, int chunkSize)
	{
		synchronized (mp3Lock)
		{
			// Only descriptors handed out by DescriptorStream can be written from Java.
			mp3Writer = DescriptorStream.isHandedOut(fd) ? new Mp3Writer(fd, channels, rate) : null;
		}
	}

	public static void feedRawWriter(byte[] pcm, int length)
	{
		synchronized (mp3Lock)
		{
			if (mp3Writer != null)
			{
				try
				{
					mp3Writer.feed(pcm, length);
				}
				catch (IOException e)
				{
					RecordLog.logInfo("-- " + e.getMessage() + " --");
				}
			}
		}
	}

	/** Ends the raw writer: the MP3 is finished and its descriptor closed. */
	public static void resetNativeCounters()
	{
		synchronized (mp3Lock)
		{
			if (mp3Writer != null)
			{
				mp3Writer.finish();
				mp3Writer = null;
			}
		}
	}

	/** Only reached with isAltEncoderSupported(); the stream is written as MP3. */
	public static void startEncoder(int fd, int outputFormat, int audioEncoder, int chunkSize,
			int channels, int sampleRate, int encoderSetting)
	{
		startRawWriter(fd, false, channels, sampleRate, chunkSize);
	}

	public static void feedEncoder(byte[] pcm, int length, int gain)
	{
		feedRawWriter(pcm, length);
	}

	public static void clearRoutes()
	{
		resetNativeCounters();
	}

	/** Bytes of 100 ms of audio; bitsCode 1 is 16-bit, else 8-bit. */
	public static int calcBufferSize(int rate, int bitsCode, int channelMask)
	{
		int channels = Math.max(1, Integer.bitCount(channelMask));
		return rate / 10 * (bitsCode == 1 ? 2 : 1) * channels;
	}

	// ---- shell, root and native-library members ----

	// Device facts the native library derived from the system properties; never null.
	public static String nativeCfgA = nonNull(readSystemProperty("ro.board.platform"));
	public static String nativeCfgC = nonNull(Build.HARDWARE);
	public static String nativeCfgD = nonNull(readSystemProperty("ro.mediatek.platform"));
	public static String nativeCfgE = nonNull(readSystemProperty("ro.chipname"));
	private static volatile int lastSessionInfo = -201;
	private static final StringBuilder recordStatus = new StringBuilder();
	private static int workingFileCount = 0;

	private static String nonNull(String value)
	{
		return value == null ? "" : value;
	}

	/** A line run by the plain shell; its exit code. */
	public static int runShellCommand(String command)
	{
		return ShellExecutor.runRootCommands(false, new String[] { command }, null, null);
	}

	/** A line run as root by the recording server; -1 when the server is not running. */
	public static int runServerCommand(String command)
	{
		return RootServer.run(command);
	}

	public static int runRootCommand(String command)
	{
		return runServerCommand(command);
	}

	public static int runSuCommand(String command)
	{
		return RootServer.su(command, null);
	}

	public static boolean hasSuAccess()
	{
		return runSuCommand("id") == 0;
	}

	public static String readSystemProperty(String key)
	{
		try
		{
			Class<?> c = Class.forName("android.os.SystemProperties");
			return (String) c.getMethod("get", String.class).invoke(null, key);
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	/** 32 or 64 from the ELF class of the file, 0 when it is no readable ELF file. */
	public static int getBinaryBitness(String path)
	{
		byte[] head = new byte[5];
		try (FileInputStream in = new FileInputStream(path))
		{
			if (in.read(head) == 5 && head[0] == 0x7F && head[1] == 'E' && head[2] == 'L' && head[3] == 'F')
			{
				return head[4] == 1 ? 32 : (head[4] == 2 ? 64 : 0);
			}
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	public static int getExecutableBits(String path)
	{
		return getBinaryBitness(path);
	}

	/** The app process is 32-bit. */
	public static boolean isFlagSet2()
	{
		try
		{
			return !android.os.Process.is64Bit();
		}
		catch (Throwable e)
		{
			return !String.valueOf(System.getProperty("os.arch")).contains("64");
		}
	}

	public static boolean is32BitApp()
	{
		return isFlagSet2();
	}

	/** The debug info the service last saved (first line of zenrilin_recorder.cfr), or null. */
	public static String getLastDebugInfo()
	{
		try (BufferedReader reader = new BufferedReader(new FileReader(
				new File(BBApplication.getAppContext().getFilesDir(), RecorderConstants.recorderConfigFileName))))
		{
			return reader.readLine();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static String readRecorderConfig()
	{
		return getLastDebugInfo();
	}

	public static String getServiceFilePath()
	{
		return "SVF:" + RecorderConstants.serverConfigPath
				+ (new File(RecorderConstants.serverConfigPath).exists() ? " (present)" : " (absent)")
				+ " SRV:" + getCodecState();
	}

	/** Version of the running root recording server, 0 when none answers. */
	public static int getCodecState()
	{
		return RootServer.version();
	}

	/** Recording-test status before the test capture. */
	public static void getRecordStatusM()
	{
		synchronized (recordStatus)
		{
			recordStatus.setLength(0);
			recordStatus.append("M ").append(System.currentTimeMillis()).append(" SRV:").append(getCodecState())
					.append(" MODE:").append(BBApplication.getAudioManager().getMode()).append('\n');
		}
	}

	/** Recording-test status after the test capture. */
	public static void getRecordStatusN()
	{
		synchronized (recordStatus)
		{
			recordStatus.append("N ").append(System.currentTimeMillis()).append(" SRV:").append(getCodecState())
					.append(" MODE:").append(BBApplication.getAudioManager().getMode()).append('\n');
		}
	}

	/** Writes the recording-test status (and the device info) into the log folder. */
	public static void prepareRecordFile(String name, boolean withStatus, boolean withDevice, int flags)
	{
		DeviceInfo.ensureLogDir();
		try (FileOutputStream out = new FileOutputStream(DeviceInfo.getLogDir() + File.separator + name, flags != 0))
		{
			synchronized (recordStatus)
			{
				if (withStatus) out.write(recordStatus.toString().getBytes());
			}
			if (withDevice) out.write((DeviceInfo.getDeviceInfo() + "\n").getBytes());
		}
		catch (Exception e)
		{
		}
	}

	public static synchronized String nextWorkingFileName()
	{
		return "zenrilin_working_" + (++workingFileCount) + "_" + System.currentTimeMillis() + ".tmp";
	}

	public static int getNativeChecksum(int v1, int v2, int v3, int v4)
	{
		return NativeLib.checksum(v1, v2, v3, v4);
	}

	/** Slot 1/2: raw x/y of a touch, slot 3: its input device id; 0 for anything else. */
	public static int getNativeInt(Object obj, int slot)
	{
		if (!(obj instanceof android.view.MotionEvent)) return 0;
		android.view.MotionEvent event = (android.view.MotionEvent) obj;
		return slot == 1 ? (int) event.getRawX() : slot == 2 ? (int) event.getRawY() : slot == 3 ? event.getDeviceId() : 0;
	}

	/** Device id on Android Q and later: the Android id as 15 IMEI-like hex digits. */
	public static String getNativeStringM1()
	{
		String id = null;
		try
		{
			id = android.provider.Settings.Secure.getString(BBApplication.getAppContext().getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
		}
		catch (Exception e)
		{
		}
		id = (nonNull(id).toUpperCase().replaceAll("[^0-9A-F]", "") + ImeiManager.EMPTY_IMEI);
		return id.substring(0, 15);
	}

	public static boolean isNativeFlagA(android.view.MotionEvent event, int pressCount)
	{
		return event != null;
	}

	/** A log line written from outside the main process: appended to hardware_lg.dat in the log folder. */
	public static synchronized void setNativeFileFlag(String text, boolean withTime, boolean newLine)
	{
		DeviceUtils.createLogDir();
		File file = new File(DeviceUtils.getLogDir(), RecorderConstants.hardwareLgDatFileName);
		// Starts over past 512 KiB, like HardwareLogger.
		try (FileOutputStream out = new FileOutputStream(file, file.length() < 512 * 1024))
		{
			out.write(((withTime ? System.currentTimeMillis() + " " : "") + text + (newLine ? "\n" : "")).getBytes());
		}
		catch (Exception e)
		{
		}
	}

	public static boolean isCodecReady()
	{
		return lastSessionInfo == 0;
	}

	/** Asks the call-recording-fix module for its audio session (see NativeLib.audioSessionInfo). */
	public static int getAudioSessionInfo(int clientVersion, int minServerVersion)
	{
		String zip = new CallRecordingFixInstaller(DeviceUtils.getStorageRoot(), DeviceUtils.getTempDir()).getModuleDir()
				+ File.separator + "CallRecordingFix_Magisk_Install.zip";
		lastSessionInfo = NativeLib.audioSessionInfo(zip, clientVersion, minServerVersion);
		fixModuleStatus = (lastSessionInfo == 0 ? 1001 : 0);
		alertRouteId = fixModuleStatus;
		return lastSessionInfo;
	}

	/** Flag 1: the platform's audio HAL is a known ALSA one (the native table keyed by platform). */
	public static boolean isNativeFlagI(int flag)
	{
		return flag == 1 && (nativeCfgA.toUpperCase().startsWith("MSM") || nativeCfgA.toUpperCase().startsWith("APQ"));
	}


	// ---- licence members ----

	/** Whether the pro licence is held: false, as no licence is ever stored. */
	public static boolean isAutoRecordCallsEnabled()
	{
		return false;
	}

	/** The held licence string (fields split by ";;"); empty, as none is held. */
	public static String getLicenseString()
	{
		return "";
	}

	/**
	 * Checks the licence answer of a version check for the held licence: 0 refused, 1 valid and
	 * to be activated again, 2 valid. Every answer is refused.
	 */
	public static int verifyLicenseResponse(String licence, int nonce, String body)
	{
		return 0;
	}

	/** The latest version code a version check answered: the reply's first field, 0 if none. */
	public static int parseVersionCode(String body)
	{
		try
		{
			return Integer.parseInt(DeviceUtils.splitString(body, ";;")[0].trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	private static final String PREF_CHECK_TIMES = "pref_item_chkregstate_times";

	/** "lastCheckMinute,lastAttemptMinute" of the version check. */
	public static String getCheckTimes()
	{
		return BBApplication.getPreferences().getString(PREF_CHECK_TIMES, "0,0");
	}

	public static void saveCheckTimes(int lastCheckMinute, int lastAttemptMinute)
	{
		BBApplication.getPreferences().edit().putString(PREF_CHECK_TIMES, lastCheckMinute + "," + lastAttemptMinute).apply();
	}

	public static boolean isOnlineCheckEnabled()
	{
		return true;
	}

	/** Whether the Play Store answers: false, so only the network state counts. */
	public static boolean isPlayStoreReachable()
	{
		return false;
	}

	// The licence-transfer tip's state read by the save prompt: by default there is no licence
	// to move.
	private static final String PREF_NATIVE_R = "pref_item_native_r";

	/** True once the licence-transfer tip needs no showing. */
	public static boolean isFlagSet118()
	{
		return BBApplication.getPreferences().getBoolean(PREF_NATIVE_R, true);
	}

	public static void sendNativeR(boolean value)
	{
		BBApplication.getPreferences().edit().putBoolean(PREF_NATIVE_R, value).apply();
	}

	public static boolean isLuatExempt()
	{
		return false;
	}

	/** The version check found a newer version than this one. */
	public static boolean isLuatCheckEnabled()
	{
		return BBApplication.getPreferences().getInt("pref_item_server_latest_version", 0) > DeviceInfo.getVersionCode();
	}

	/** The value stored for the current version: the version code plus one (0 means unset). */
	public static int getCurrentLuat()
	{
		return (DeviceInfo.getVersionCode() & 0xFF) + 1;
	}

	/** Index 0..255 of a stored value, -1 when it is none. */
	public static int getNativeIntG(int value)
	{
		return (value >= 1 && value <= 256) ? value - 1 : -1;
	}
}
