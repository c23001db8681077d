package com.zenrilin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import network.http.client.HttpPoster;
import network.http.standin.LicenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Licence and version jobs against the licence server stand-in, which always refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private Application app;
    private SharedPreferences prefs;
    private LicenceServer server;
    private int latest;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = BBApplication.getPreferences();
        prefs.edit().clear().commit();
        latest = DeviceUtils.getVersionCode() + 3;
        server = new LicenceServer(0, latest);
        server.addOrder("GPA.1234-5678", "buyer@mail.example", "7788");
        System.setProperty(HttpPoster.SERVER_PROPERTY, server.baseUrl());
        // A device has an id (Robolectric gives none); ImeiManager reads it once per process.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d3a9c07e1b24f68");
        java.lang.reflect.Field count = ImeiManager.class.getDeclaredField("imeiCount");
        count.setAccessible(true);
        count.set(null, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private Intent nextOf(Class<?> c) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
        }
        return null;
    }

    private static String dialogMessage() {
        idle();
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    // ---- About and the auto-record switch ----

    @Test
    public void autoRecordSwitchUnlicensedOffersUpgradeAndTest() {
        EnableAutoRecordCallsActivity a = Robolectric.buildActivity(EnableAutoRecordCallsActivity.class).setup().get();
        assertEquals(android.view.View.GONE, a.findViewById(R.id.buttonEnable).getVisibility());
        assertFalse(a.findViewById(R.id.buttonStopTest).isEnabled());
        a.findViewById(R.id.buttonStartTest).performClick();
        assertTrue(prefs.getBoolean("pref_item_auto_record_calls_enabled", false));
        assertTrue(a.isFinishing());

        a = Robolectric.buildActivity(EnableAutoRecordCallsActivity.class).setup().get();
        assertFalse(a.findViewById(R.id.buttonStartTest).isEnabled());
        a.findViewById(R.id.buttonUpgrade).performClick();
        Intent about = nextOf(AboutActivity.class);
        AboutActivity shown = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(String.valueOf(((TextView) shown.findViewById(R.id.textMsg)).getText())
                .contains(app.getString(R.string.about_free_version)));
        assertTrue(prefs.getBoolean("pref_item_auto_record_calls_enabled", false));

        // The settings row says the switch is on in the free version.
        Preference row = new BBPreferenceEnableAutoRecordCalls(a, null);
        row.getView(null, new LinearLayout(a));
        assertEquals(app.getString(R.string.pref_item_auto_record_calls_enabled_free), row.getSummary().toString());
    }

    // ---- Restore a licence ----

    private RestoreLicenseActivity restore(int radio) {
        RestoreLicenseActivity a = Robolectric.buildActivity(RestoreLicenseActivity.class).setup().get();
        ((RadioButton) a.findViewById(radio)).setChecked(true);
        a.findViewById(R.id.buttonOk).performClick();
        return a;
    }

    private void submit(RestoreLicenseActivity a, int edit, String text, String page, int before) throws Exception {
        ((EditText) a.findViewById(edit)).setText(text);
        a.findViewById(R.id.buttonOk).performClick();
        waitFor(() -> server.count(page) > before && a.findViewById(R.id.buttonOk).isEnabled());
    }

    private static String shown(RestoreLicenseActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void restoreShowsEachRefusalAndGrantsNothing() throws Exception {
        RestoreLicenseActivity a = restore(R.id.radioGoogle);
        submit(a, R.id.editIdentity, "GPA.0000-0000", "restore2.php", 0);
        assertTrue(shown(a, R.id.textRestoreResult).startsWith(a.getString(R.string.restore_err_restore)));
        assertTrue(shown(a, R.id.textRestoreResult).contains("no purchase found for GPA.0000-0000"));

        a = restore(R.id.radioTaobao);
        submit(a, R.id.editIdentity, "no such order!", "restore2.php", 1);
        assertEquals(a.getString(R.string.restore_err_order), dialogMessage());

        // A known order in use elsewhere asks for its security code, and refuses a wrong one.
        a = restore(R.id.radioGoogle);
        submit(a, R.id.editIdentity, "GPA.1234-5678", "restore2.php", 2);
        assertTrue(shown(a, R.id.textForgot).contains("buyer@mail.example"));
        submit(a, R.id.editSecurity, "1111", "restore2.php", 3);
        assertEquals(a.getString(R.string.restore_err_security), dialogMessage());
        // A new code is never sent.
        TextView link = a.findViewById(R.id.textSendSC);
        ((Spannable) link.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(link);
        waitFor(() -> server.count("sc_send.php") == 1);
        assertEquals(a.getString(R.string.msg_zenrilin_server_error) + ": mail service unavailable", dialogMessage());

        // The right code leads to the device step, whose deactivation fails.
        submit(a, R.id.editSecurity, "7788", "restore2.php", 4);
        assertTrue(shown(a, R.id.textDevices).contains("other device"));
        submit(a, R.id.editDeactivateDevice, "1", "restore2.php", 5);
        assertTrue(shown(a, R.id.textRestoreResult).endsWith(a.getString(R.string.msg_have_refunded_error)));

        assertFalse(RecordService.isAutoRecordCallsEnabled());
        assertNull(new TableAccess.KeyValueAccess().getValue("PurChannel"));
    }

    @Test
    public void restoreSendsNothingForAnEmptyOrBadIdentity() throws Exception {
        RestoreLicenseActivity a = restore(R.id.radioPayPal);
        for (String email : new String[] {"", "a@b.c", "nobody.example"}) {
            ((EditText) a.findViewById(R.id.editIdentity)).setText(email);
            a.findViewById(R.id.buttonOk).performClick();
        }
        Thread.sleep(200);
        assertEquals(0, server.count("restore2.php"));
        assertTrue(a.findViewById(R.id.editIdentity).isShown());
    }

    @Test
    public void restoreWithoutServerShowsTransportError() throws Exception {
        server.stop();
        RestoreLicenseActivity a = restore(R.id.radioOther);
        ((EditText) a.findViewById(R.id.editIdentity)).setText("buyer@mail.example");
        a.findViewById(R.id.buttonOk).performClick();
        waitFor(() -> a.findViewById(R.id.textRestoreResult) != null);
        assertEquals(a.getString(R.string.msg_network_trans_error), shown(a, R.id.textRestoreResult));
    }

    // ---- Version check ----

    private static int nowMinute() {
        return (int) (System.currentTimeMillis() / VersionChecker.MILLIS_PER_MINUTE);
    }

    @Test
    public void versionCheckStoresLatestVersionAndKeepsItsSpacing() throws Exception {
        VersionChecker.checkInBackground(false, false);
        waitFor(() -> server.count("pver.php") == 1 && !"0,0".equals(RecordService.getCheckTimes()));
        waitFor(() -> prefs.getInt("pref_item_server_latest_version", 0) == latest);

        // Within two days of a success no request goes out; after that, two hours after the last attempt.
        VersionChecker.checkInBackground(false, false);
        int now = nowMinute();
        RecordService.saveCheckTimes(now - 3 * 1440, now - 60);
        VersionChecker.checkInBackground(false, false);
        Thread.sleep(300);
        assertEquals(1, server.count("pver.php"));
        RecordService.saveCheckTimes(now - 3 * 1440, now - 180);
        VersionChecker.checkInBackground(false, false);
        waitFor(() -> server.count("pver.php") == 2);

        if (!DeviceUtils.isGooglePlayBuild()) {
            for (String f : new String[] {"itemTitles", "itemSubtitles", "itemIds", "icons"}) {
                java.lang.reflect.Field field = MainActivity.class.getDeclaredField(f);
                field.setAccessible(true);
                ((List<?>) field.get(null)).clear();
            }
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.PROCESS_OUTGOING_CALLS,
                    Manifest.permission.READ_CALL_LOG);
            prefs.edit().putInt("pref_item_disclaimer", 1).commit();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(ScreensTest.row(main, R.string.menu_main_newversion) >= 0);
        }
    }

    @Test
    public void failedVersionCheckWaitsTwoHours() throws Exception {
        server.stop();
        VersionChecker.checkInBackground(false, false);
        waitFor(() -> RecordService.getCheckTimes().startsWith("0,") && !"0,0".equals(RecordService.getCheckTimes()));
        assertEquals(0, prefs.getInt("pref_item_server_latest_version", 0));
        int attempt = Integer.parseInt(RecordService.getCheckTimes().substring(2));
        assertTrue(Math.abs(attempt - nowMinute()) <= 1);
    }

    @Test
    public void connectivityChangeStartsTheVersionCheck() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
        DeviceUtils.refreshPermissionStatus(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> server.count("ver.php") == 1);
        waitFor(() -> prefs.getInt("pref_item_server_latest_version", 0) == latest);
    }
}
