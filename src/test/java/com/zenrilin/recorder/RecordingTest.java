package com.zenrilin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioRecord;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;

/**
 * Recording jobs: a voice memo from the main screen's button and from the widget, an
 * automatically recorded call from the telephony broadcasts, reset of a stuck call, boot and
 * update restore, and the notifications; ShadowAudioRecord stands for the microphone.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /** Every 16-bit sample the microphone gives: 0x00F0, whose low byte has its top bit set. */
    private static final short SAMPLE = 240;
    /** What the fake microphone hears: SAMPLE unless a test sets it. */
    private static short level;

    private Application app;
    private SharedPreferences prefs;
    private ServiceController<RecordService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = BBApplication.getPreferences();
        prefs.edit().clear().putInt("pref_item_disclaimer", 1)
                .putString("pref_item_abandon_short_record", "0").commit();
        shadowOf(app).grantPermissions(ScreensTest.REQUIRED);
        ShadowSettings.setCanDrawOverlays(true);
        DeviceUtils.refreshPermissionStatus(true);
        // Statics outlive one test's application: the cached call state and storage folders.
        setStatic(Class.forName("com.zenrilin.recorder.RecordReceiver$RecordPrefs"), "loaded", false);
        setStatic(RecordReceiver.class, "postPending", false);
        setStatic(RecordReceiver.class, "delayScheduled", false);
        setStatic(RecordReceiver.class, "recordStarted", false);
        FileManager.reset();
        ClipScreensTest.resetPrompt();
        level = SAMPLE;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    buffer[i] = (byte) level;
                    buffer[i + 1] = (byte) (level >> 8);
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
            service = null;
        }
        idle();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the service works on its own thread. */
    private static void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** Waits until the recorder runs and reads the microphone. */
    private static void awaitRecording(String what) throws Exception {
        await(what, () -> AudioRecordHelper.getAudioRecord() != null && !AudioRecordHelper.isStarting());
    }

    /** The session is over and its clip handed on: no session and no recorder engine are left. */
    private static void awaitSessionEnd(String what) throws Exception {
        await(what, () -> !RecordService.isCallActive() && staticValue(AudioRecordHelper.class, "instance") == null);
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /** Creates the service the way the platform does for a requested start. */
    private boolean startRequestedService() {
        Intent started;
        boolean any = false;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(RecordService.class.getName())) {
                if (service == null) {
                    service = Robolectric.buildService(RecordService.class, started).create();
                }
                service.withIntent(started).startCommand(0, 1);
                any = true;
            }
        }
        return any;
    }

    /** The standby service, as after boot. */
    private void standby() {
        RecordService.restoreState(false);
        assertTrue(startRequestedService());
    }

    /** The microphone delivers n periods of audio to the running recorder. */
    private static void speak(int periods) throws Exception {
        AudioRecord record = (AudioRecord) AudioRecordHelper.getAudioRecord();
        assertNotNull(record);
        Field f = AudioRecord.class.getDeclaredField("mPositionListener");
        f.setAccessible(true);
        AudioRecord.OnRecordPositionUpdateListener listener =
                (AudioRecord.OnRecordPositionUpdateListener) f.get(record);
        for (int i = 0; i < periods; i++) {
            listener.onPeriodicNotification(record);
        }
    }

    private static List<ContentValues> clips() {
        List<ContentValues> rows = new ArrayList<>();
        Cursor c = new TableAccess.ClipAccess().query3(null, null, null);
        while (c.moveToNext()) {
            ContentValues v = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(c, v);
            rows.add(v);
        }
        c.close();
        return rows;
    }

    private static byte[] read(String name) throws Exception {
        File file = new File(FileManager.getClipLocation().path, name);
        assertTrue(file.getPath(), file.exists());
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        int n = 0;
        while (n < data.length) {
            n += in.read(data, n, data.length - n);
        }
        in.close();
        return data;
    }

    private static void assertMp3(byte[] data) {
        assertTrue(data.length > 100);
        boolean id3 = data[0] == 'I' && data[1] == 'D' && data[2] == '3';
        boolean frameSync = (data[0] & 0xFF) == 0xFF && (data[1] & 0xE0) == 0xE0;
        assertTrue("MP3 header", id3 || frameSync);
    }

    private static int le32(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    private void phone(String state, String number) {
        Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        i.putExtra("state", state);
        if (number != null) {
            i.putExtra("incoming_number", number);
        }
        new RecordReceiver().onReceive(app, i);
        idle();
    }

    /** Memo from the main screen: a double tap starts, another stops; the MP3 lands in the list. */
    @Test
    public void memoFromMainButtonMakesMp3Clip() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        startRequestedService();
        if (service == null) {
            standby();
        }
        ImageView button = main.get().findViewById(R.id.imageRecordButton);
        button.performClick();
        assertFalse("one tap only arms", RecordService.isCallActive());
        button.performClick();
        awaitRecording("memo starts");
        assertTrue(RecordService.isCallActive());
        speak(10);
        button.performClick();
        button.performClick();
        awaitSessionEnd("memo saved");

        List<ContentValues> rows = clips();
        assertEquals(1, rows.size());
        ContentValues row = rows.get(0);
        assertEquals(1, (int) row.getAsInteger("ClipType"));
        assertEquals(31, (int) row.getAsInteger("ClipFormat"));
        String name = row.getAsString("ClipFileName");
        assertTrue(name, name.startsWith("VoiceMemo_") && name.endsWith(".mp3"));
        assertMp3(read(name));
        main.pause().stop().destroy();
    }

    /** WAV memo with the volume raised: header sizes match the data, and every sample doubles. */
    @Test
    public void wavMemoHasHeaderAndGainKeepsSamples() throws Exception {
        prefs.edit().putString("pref_item_record_format_memo", "0")
                .putString("pref_item_record_wav_inc_vol_memo", "100").commit();
        standby();
        RecordButton.sendManualControl();
        awaitRecording("memo starts");
        speak(4);
        RecordButton.sendManualControl();
        awaitSessionEnd("memo saved");

        String name = clips().get(0).getAsString("ClipFileName");
        assertTrue(name.endsWith(".wav"));
        byte[] wav = read(name);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(wav, 8, 4, "US-ASCII"));
        int dataSize = le32(wav, 40);
        assertTrue(dataSize > 0);
        assertEquals(wav.length - 44, dataSize);
        assertEquals(36 + dataSize, le32(wav, 4));
        // 240 at +100 % is 480; a sign-extended low byte would give -32.
        short sample = (short) ((wav[44] & 0xFF) | (wav[45] << 8));
        assertEquals(2 * SAMPLE, sample);
    }

    /** A loud sample raised past the 16-bit range is held at the top, not wrapped round. */
    @Test
    public void wavGainHoldsLoudSamplesAtTheTop() throws Exception {
        level = 20000;
        prefs.edit().putString("pref_item_record_format_memo", "0")
                .putString("pref_item_record_wav_inc_vol_memo", "100").commit();
        standby();
        RecordButton.sendManualControl();
        awaitRecording("memo starts");
        speak(1);
        RecordButton.sendManualControl();
        awaitSessionEnd("memo saved");
        byte[] wav = read(clips().get(0).getAsString("ClipFileName"));
        assertEquals(Short.MAX_VALUE, (short) ((wav[44] & 0xFF) | (wav[45] << 8)));
    }

    /** Plugging in the charger while a memo records keeps the wake lock. */
    @Test
    public void chargerKeepsTheWakeLockWhileRecording() throws Exception {
        standby();
        RecordButton.sendManualControl();
        awaitRecording("memo starts");
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertTrue(BBApplication.isWakeLockHeld());
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        RecordButton.sendManualControl();
        awaitSessionEnd("memo saved");
    }

    /** The widget starts and stops a memo after a confirming press, and redraws on STATE. */
    @Test
    public void widgetStartsAndStopsMemo() throws Exception {
        standby();
        Intent click = new Intent("com.zenrilin.recorder.RECORD_BUTTON_WIDGET_CLICK");
        RecordButtonWidgetProvider widget = new RecordButtonWidgetProvider();
        widget.onReceive(app, click);
        idle();
        assertFalse(RecordService.isCallActive());
        widget.onReceive(app, click);
        awaitRecording("memo starts");
        widget.onReceive(app, new Intent("com.zenrilin.recorder.STATE").putExtra("x", 1));
        assertTrue(prefs.getBoolean("pref_item_skeleton_rb_widget_ip", false));
        speak(3);
        widget.onReceive(app, click);
        widget.onReceive(app, click);
        awaitSessionEnd("memo saved");
        widget.onReceive(app, new Intent("com.zenrilin.recorder.STATE").putExtra("x", 0));
        assertFalse(prefs.getBoolean("pref_item_skeleton_rb_widget_ip", true));
        assertEquals(1, clips().size());
    }

    /**
     * After Settings' first open, and again with the fix installed, an incoming and an outgoing
     * call are recorded, with their numbers and directions, from the call source Settings wrote.
     */
    @Test
    public void callsAreRecordedFromTheSourceSettingsWrites() throws Exception {
        Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop().destroy();
        assertEquals("12", prefs.getString("pref_item_record_source_call", null));
        prefs.edit().putBoolean("pref_item_auto_record_calls_enabled", true).commit();
        standby();
        recordIncomingAndOutgoing(0);
        try {
            Robolectric.setupActivity(FixRecordIssueActivity.class).findViewById(R.id.buttonOk).performClick();
            await("fix installed", () -> prefs.getBoolean("pref_just_ins_unins_al", false)
                    && !FixRecordIssueActivity.fixInProgress);
            assertEquals("50", prefs.getString("pref_item_record_source_call", null));
            recordIncomingAndOutgoing(2);
        } finally {
            RootServer.stop();
        }
    }

    private void recordIncomingAndOutgoing(int saved) throws Exception {
        // Short test calls are kept, and an outgoing one records after 1 s without an answer seen.
        prefs.edit().putString("pref_item_outgoing_auto_detect_max_time", "1")
                .putString("pref_item_abandon_short_record", "0").commit();
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234");
        awaitRecording("incoming call recording");
        assertEquals(0, RecordService.getServiceBufferMode());
        speak(3);
        phone(TelephonyManager.EXTRA_STATE_IDLE, "5551234");
        await("incoming call saved", () -> clips().size() == saved + 1);
        new RecordReceiver().onReceive(app, new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "5556666"));
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        awaitRecording("outgoing call recording");
        speak(3);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        await("outgoing call saved", () -> clips().size() == saved + 2);

        List<ContentValues> rows = clips().subList(saved, saved + 2);
        for (int i = 0; i < 2; i++) {
            assertEquals(0, (int) rows.get(i).getAsInteger("ClipType"));
            assertEquals(i == 0 ? "5551234" : "5556666", rows.get(i).getAsString("TeleNumb"));
            assertEquals(i, (int) rows.get(i).getAsInteger("Direction"));
            assertMp3(read(rows.get(i).getAsString("ClipFileName")));
        }
    }

    /** Memos saved straight away over the memo limit lose the oldest unprotected one. */
    @Test
    public void memoLimitKeepsTheNewestAndProtectedMemos() throws Exception {
        prefs.edit().putString("pref_item_record_format_memo", "0")
                .putString("pref_item_max_space_limited_memo", "1").commit();
        standby();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            RecordButton.sendManualControl();
            awaitRecording("memo starts");
            String name = ((ClipFile) staticValue(RecordService.class, "sessionClip")).clipFileName;
            // 0.4 MB each: two fit within 1 MB, three do not.
            while (new File(FileManager.getClipLocation().path, name).length() < 400 * 1024) {
                speak(1);
            }
            RecordButton.sendManualControl();
            awaitSessionEnd("memo saved");
            // File names tell memos apart by the second.
            Thread.sleep(1000);
            await("limit enforced", () -> !ConfirmSaveClipActivity.isSaveThreadAlive());
            names.add(name);
            if (i == 0) {
                ContentValues protect = new ContentValues();
                protect.put("ProtectType", 1);
                app.getContentResolver().update(ProviderContract.ClipTable.CONTENT_URI, protect, null, null);
            }
        }
        List<String> left = new ArrayList<>();
        for (ContentValues row : clips()) {
            left.add(row.getAsString("ClipFileName"));
        }
        assertEquals(java.util.Arrays.asList(names.get(0), names.get(2)), left);
        assertFalse(new File(FileManager.getClipLocation().path, names.get(1)).exists());
    }

    private boolean callRecorded(String number) throws Exception {
        phone(TelephonyManager.EXTRA_STATE_RINGING, number);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, number);
        boolean recording = false;
        for (int i = 0; i < 100 && !recording; i++) {
            Thread.sleep(20);
            idle();
            recording = AudioRecordHelper.getAudioRecord() != null && !AudioRecordHelper.isStarting();
        }
        phone(TelephonyManager.EXTRA_STATE_IDLE, number);
        awaitSessionEnd("call ended");
        return recording;
    }

    /** The auto-record switch and the include / exclude lists decide which calls are recorded. */
    @Test
    public void autoRecordModeFiltersNumbers() throws Exception {
        standby();
        assertFalse("auto recording off", callRecorded("5550001"));

        prefs.edit().putBoolean("pref_item_auto_record_calls_enabled", true)
                .putString("pref_item_auto_record_calls", "1").commit();
        ContentValues include = new ContentValues();
        include.put("RecContactType", 0);
        include.put("TeleNumb", "5550001");
        include.put("ContactName", "In");
        app.getContentResolver().insert(ProviderContract.RecContactTable.CONTENT_URI, include);
        assertTrue(callRecorded("5550001"));
        assertFalse("not in the include list", callRecorded("5550002"));

        prefs.edit().putString("pref_item_auto_record_calls", "2").commit();
        ContentValues exclude = new ContentValues();
        exclude.put("RecContactType", 1);
        exclude.put("TeleNumb", "5550003");
        exclude.put("ContactName", "Out");
        app.getContentResolver().insert(ProviderContract.RecContactTable.CONTENT_URI, exclude);
        assertFalse("in the exclude list", callRecorded("5550003"));
        assertTrue(callRecorded("5550002"));
    }

    /** A call shorter than the abandon time leaves neither a file nor a row. */
    @Test
    public void shortCallIsDiscarded() throws Exception {
        prefs.edit().putBoolean("pref_item_auto_record_calls_enabled", true)
                .putString("pref_item_abandon_short_record", "30").commit();
        standby();
        assertTrue(callRecorded("5550009"));
        assertEquals(0, clips().size());
        String[] left = new File(FileManager.getClipLocation().path).list();
        for (String name : left) {
            assertFalse(name, name.endsWith(".mp3"));
        }
    }

    /** With ask-before-save the memo waits for the keep / discard prompt instead of a row. */
    @Test
    public void askBeforeSaveQueuesThePrompt() throws Exception {
        prefs.edit().putBoolean("pref_item_ask_before_save_memo", true).commit();
        standby();
        RecordButton.sendManualControl();
        awaitRecording("memo starts");
        speak(2);
        RecordButton.sendManualControl();
        awaitSessionEnd("memo ended");
        assertEquals(0, clips().size());
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertNotNull(prompt);
        assertEquals(ConfirmSaveClipActivity.class.getName(), prompt.getComponent().getClassName());
    }

    /** "No" on the reset screen ends the tracked call and its recording. */
    @Test
    public void resetCallStateStopsCall() throws Exception {
        prefs.edit().putBoolean("pref_item_auto_record_calls_enabled", true).commit();
        standby();
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5557777");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "5557777");
        awaitRecording("call recording");
        speak(2);
        ActivityController<ResetCallStateActivity> reset =
                Robolectric.buildActivity(ResetCallStateActivity.class).setup();
        ((Button) reset.get().findViewById(R.id.buttonLeft)).performClick();
        awaitSessionEnd("call stopped");
        assertTrue(RecordReceiver.isNotRecording());
        assertEquals(1, clips().size());
    }

    /** Boot and an app update (sent without extras) bring the service back to standby. */
    @Test
    public void bootAndUpdateRestoreService() {
        new RecordReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(startRequestedService());
        service.destroy();
        service = null;
        new RecordReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(startRequestedService());
        assertTrue(RecordReceiver.isPrompted());
    }

    /** Standby shows its notification; a recording replaces it with the recording one. */
    @Test
    public void notificationsFollowTheState() throws Exception {
        standby();
        Notification standby = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(standby);
        assertEquals(app.getString(R.string.msg_notifi_standby),
                standby.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        RecordButton.sendManualControl();
        awaitRecording("memo starts");
        Notification recording = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.msg_notifi_recording_memo),
                recording.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        RecordButton.sendManualControl();
        awaitSessionEnd("memo saved");
        assertEquals(app.getString(R.string.msg_notifi_standby),
                shadowOf(service.get()).getLastForegroundNotification().extras
                        .getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** During a tracked call the floating button records the call by hand, auto recording off. */
    @Test
    public void floatingButtonRecordsTrackedCall() throws Exception {
        standby();
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5554444");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "5554444");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        Object overlay = staticValue(FloatingButton.class, "instance");
        assertNotNull("overlay shown", overlay);
        Field iconField = FloatingButton.class.getDeclaredField("icon");
        iconField.setAccessible(true);
        ImageView icon = (ImageView) iconField.get(overlay);
        icon.performClick();
        awaitRecording("manual call recording");
        speak(2);
        icon.performClick();
        awaitSessionEnd("call clip saved");
        phone(TelephonyManager.EXTRA_STATE_IDLE, "5554444");
        assertNull("overlay removed", staticValue(FloatingButton.class, "instance"));
        List<ContentValues> rows = clips();
        assertEquals(1, rows.size());
        assertEquals(0, (int) rows.get(0).getAsInteger("ClipType"));
        assertEquals("5554444", rows.get(0).getAsString("TeleNumb"));
    }

    /** An outgoing call recorded before the answer restarts once the log shows the answer. */
    @Test
    public void restartUponAnswered() throws Exception {
        prefs.edit().putBoolean("pref_item_auto_record_calls_enabled", true)
                .putString("pref_item_outgoing_auto_detect_max_time", "1").commit();
        standby();
        Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        outgoing.putExtra(Intent.EXTRA_PHONE_NUMBER, "5556666");
        new RecordReceiver().onReceive(app, outgoing);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        awaitRecording("recording after the detect time");
        speak(2);
        Thread.sleep(1100);
        // The answer-detection log reports the line ACTIVE.
        RecordReceiver.requestManualRecord(false);
        await("first part saved", () -> clips().size() == 1);
        awaitRecording("recording restarted");
        speak(2);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        await("second part saved", () -> clips().size() == 2);
        assertEquals("5556666", clips().get(1).getAsString("TeleNumb"));
        assertEquals(1, (int) clips().get(1).getAsInteger("Direction"));
    }

    private static Object staticValue(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A manual control that no button marked is ignored. */
    @Test
    public void unmarkedManualControlIsIgnored() throws Exception {
        standby();
        Intent i = new Intent(RecordReceiver.ACTION_MANUALLY_CONTROL);
        i.putExtra("com.zenrilin.recorder.recordservice_rcdc", RecordReceiver.RCDC_START);
        setStatic(EventThrottle.class, "firstEventTime", 0L);
        RecordReceiver.postIntentDelayed(i, 0);
        idle();
        Thread.sleep(200);
        idle();
        assertFalse(RecordService.isCallActive());
        assertNull(AudioRecordHelper.getAudioRecord());
    }
}
