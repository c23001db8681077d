package com.zenrilin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    static final String[] REQUIRED = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WAKE_LOCK, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET, Manifest.permission.RECEIVE_BOOT_COMPLETED };

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = BBApplication.getPreferences();
        prefs.edit().clear().commit();
        // The app keeps its queues and menu in statics, which outlive one test's application.
        for (String f : new String[] {"itemTitles", "itemSubtitles", "itemIds", "icons"}) {
            ((List<?>) staticField(MainActivity.class, f)).clear();
        }
        ((List<?>) staticField(DoNotShowAgainActivity.class, "pendingDialogs")).clear();
        Field fg = DoNotShowAgainActivity.class.getDeclaredField("foreground");
        fg.setAccessible(true);
        fg.set(null, false);
        ((List<?>) staticField(NotificationActivity.class, "pendingNotifications")).clear();
    }

    private static Object staticField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private void grantAll() {
        shadowOf(app).grantPermissions(REQUIRED);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent nextOf(Class<?> c) {
        Intent i;
        while ((i = next()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
        }
        return null;
    }

    private Intent nextView() {
        Intent i;
        while ((i = next()) != null) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) return i;
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    private static void back(Activity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Opens the main screen with the disclaimer agreed and no password. */
    private ActivityController<MainActivity> openMain() {
        grantAll();
        DeviceUtils.refreshPermissionStatus(true);
        prefs.edit().putInt("pref_item_disclaimer", 1).commit();
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(200);
        return mc;
    }

    static int row(MainActivity main, int titleRes) {
        ListView list = main.findViewById(R.id.listItems);
        String title = main.getString(titleRes);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) return i;
        }
        return -1;
    }

    private void clickRow(MainActivity main, int titleRes) {
        ListView list = main.findViewById(R.id.listItems);
        int pos = row(main, titleRes);
        assertTrue("row " + main.getString(titleRes), pos >= 0);
        list.performItemClick(null, pos, pos);
    }

    // ---- Start: the launcher and its permission screen ----

    @Test
    public void launcherAsksForMissingPermissionsThenOverlayThenOpensMain() {
        ActivityController<LauncherActivity> lc = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = lc.get();
        assertFalse(launcher.isFinishing());
        launcher.findViewById(R.id.launcher_permission_button).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(launcher).getLastRequestedPermission();
        List<String> asked = java.util.Arrays.asList(req.requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.RECORD_AUDIO));
        assertTrue(asked.contains(Manifest.permission.READ_CONTACTS));
        assertFalse(asked.contains(Manifest.permission.SYSTEM_ALERT_WINDOW));

        shadowOf(app).grantPermissions(req.requestedPermissions);
        launcher.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[req.requestedPermissions.length]);
        // The in-call button is shown by default, so the overlay screen comes next.
        Intent overlay = next();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertFalse(launcher.isFinishing());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(launcher).receiveResult(overlay, Activity.RESULT_OK, null);
        assertNotNull(nextOf(MainActivity.class));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void launcherOffersAppSettingsAfterPermanentDenial() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.launcher_permission_button).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(launcher).getLastRequestedPermission();
        int[] results = new int[req.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        launcher.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);

        AlertDialog dialog = latestDialog();
        assertEquals(launcher.getString(R.string.permission_denied_msg), message(dialog));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent settings = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());
    }

    @Test
    public void launcherCloseWithRequiredMissingToastsAndCloses() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.launcher_close_button).performClick();
        assertEquals(launcher.getString(R.string.permission_at_least_required), ShadowToast.getTextOfLatestToast());
        assertTrue(launcher.isFinishing());
        assertNull(nextOf(MainActivity.class));
    }

    @Test
    public void launcherWithPermissionsGrantedOpensMainAtOnce() {
        grantAll();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        assertNull(launcher.findViewById(R.id.launcher_permission_button));
        assertNotNull(nextOf(MainActivity.class));
    }

    @Test
    public void permissionOnlyLaunchRequestsAndFinishesWithoutMain() {
        ShadowSettings.setCanDrawOverlays(true);
        Intent acanp = new Intent(LauncherActivity.LAUNCH_ACTION).setClass(app, LauncherActivity.class);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, acanp).setup().get();
        assertFalse(launcher.isFinishing());
        launcher.findViewById(R.id.launcher_permission_button).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(launcher).getLastRequestedPermission();
        shadowOf(app).grantPermissions(req.requestedPermissions);
        launcher.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[req.requestedPermissions.length]);
        assertTrue(launcher.isFinishing());
        assertNull(nextOf(MainActivity.class));
    }

    // ---- Disclaimer ----

    @Test
    public void disclaimerAgreeOpensMainAndIsRemembered() {
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        Intent request = nextOf(DisclaimerActivity.class);
        assertNotNull(request);
        DisclaimerActivity d = Robolectric.buildActivity(DisclaimerActivity.class, request).setup().get();
        d.findViewById(R.id.buttonAgree).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals(1, shadowOf(d).getResultIntent().getIntExtra("rs", 0));
        mc.pause();
        shadowOf(main).receiveResult(request, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        mc.resume();
        idleFor(200);
        assertFalse(main.isFinishing());
        assertTrue(main.findViewById(R.id.listItems).isEnabled());

        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(nextOf(DisclaimerActivity.class));
    }

    @Test
    public void disclaimerDisagreeOrBackClosesMain() {
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        Intent request = nextOf(DisclaimerActivity.class);
        DisclaimerActivity d = Robolectric.buildActivity(DisclaimerActivity.class, request).setup().get();
        d.findViewById(R.id.buttonDisagree).performClick();
        assertEquals(2, prefs.getInt("pref_item_disclaimer", 0));
        shadowOf(mc.get()).receiveResult(request, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        assertTrue(mc.get().isFinishing());

        mc = Robolectric.buildActivity(MainActivity.class).setup();
        request = nextOf(DisclaimerActivity.class);
        d = Robolectric.buildActivity(DisclaimerActivity.class, request).setup().get();
        back(d);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
        shadowOf(mc.get()).receiveResult(request, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        assertTrue(mc.get().isFinishing());
    }

    // ---- Password ----

    @Test
    public void passwordChangeSetsComparesAndClears() {
        PasswordChangeActivity pc = Robolectric.buildActivity(PasswordChangeActivity.class).setup().get();
        type(pc, R.id.editPassword1, "1234");
        type(pc, R.id.editPassword2, "4321");
        pc.findViewById(R.id.buttonOk).performClick();
        assertEquals(pc.getString(R.string.msg_password_change_error), message(latestDialog()));
        assertEquals("", prefs.getString("pref_item_password", ""));

        type(pc, R.id.editPassword2, " 1234 ");
        pc.findViewById(R.id.buttonOk).performClick();
        assertEquals(pc.getString(R.string.msg_password_change_ok), message(latestDialog()));
        assertEquals(DeviceInfo.md5Hex("1234"), prefs.getString("pref_item_password", ""));

        type(pc, R.id.editPassword1, "");
        type(pc, R.id.editPassword2, "");
        pc.findViewById(R.id.buttonOk).performClick();
        assertEquals("", prefs.getString("pref_item_password", null));
    }

    private ActivityController<MainActivity> mainAskingPassword(String entry) {
        prefs.edit().putString("pref_item_password", DeviceInfo.md5Hex("1234")).commit();
        ActivityController<MainActivity> mc = openMain();
        MainActivity main = mc.get();
        assertFalse(main.findViewById(R.id.listItems).isEnabled());
        Intent request = nextOf(PasswordInputActivity.class);
        assertNotNull(request);
        ActivityController<PasswordInputActivity> pc = Robolectric.buildActivity(PasswordInputActivity.class, request).setup();
        PasswordInputActivity pi = pc.get();
        type(pi, R.id.editPassword, entry);
        pi.findViewById(R.id.buttonOk).performClick();
        pc.pause().stop().destroy();
        mc.pause();
        shadowOf(main).receiveResult(request, shadowOf(pi).getResultCode(), shadowOf(pi).getResultIntent());
        if (!main.isFinishing()) {
            mc.resume();
        }
        return mc;
    }

    @Test
    public void mainScreenAsksForPassword() {
        MainActivity main = mainAskingPassword("1111").get();
        assertTrue(main.isFinishing());
        assertNotNull(nextOf(ConfirmSaveClipActivity.class));

        main = mainAskingPassword(" 1234 ").get();
        assertFalse(main.isFinishing());
        assertTrue(main.findViewById(R.id.listItems).isEnabled());
        assertTrue(main.findViewById(R.id.imageRecordButton).isEnabled());
    }

    // ---- Main screen menu ----

    @Test
    public void mainMenuRowsOpenTheirScreens() {
        MainActivity main = openMain().get();
        Object[][] rows = {
                {R.string.title_activity_clip_call, CallActivity.class},
                {R.string.title_activity_clip_memo, MemoActivity.class},
                {R.string.title_activity_settings, SettingsActivity.class},
                {R.string.title_activity_about, AboutActivity.class}};
        for (Object[] r : rows) {
            clickRow(main, (Integer) r[0]);
            assertNotNull(nextOf((Class<?>) r[1]));
        }
    }

    @Test
    public void troubleshootingOpensVendorPageOrNoNetworkDialog() {
        MainActivity main = openMain().get();
        // Without the root fix the notice comes first, OK opens the page.
        clickRow(main, R.string.menu_main_troubleshooting);
        AlertDialog dialog = latestDialog();
        assertEquals(main.getString(R.string.msg_troubleshooting), message(dialog));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent view = nextView();
        assertEquals("https://www.vendor.example/android/call_recorder_troubleshooting.html", view.getDataString());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        clickRow(main, R.string.menu_main_troubleshooting);
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(nextOf(ConfirmSaveClipActivity.class));
        assertNull(nextView());
    }

    /** With the fix on hardware the root library supports, VoIP and troubleshooting open their pages. */
    @Test
    public void voipRowShowsOnSupportedDeviceWithFix() {
        prefs.edit().putBoolean(FixRecordIssueActivity.PREF_SERVER_ENABLED, true).commit();
        MainActivity main = openMain().get();
        clickRow(main, R.string.menu_main_voip_recording);
        assertEquals("https://www.vendor.example/android/voip_call_recorder.html", nextView().getDataString());
        clickRow(main, R.string.menu_main_troubleshooting);
        assertEquals("https://www.vendor.example/android/call_recorder_troubleshooting.html", nextView().getDataString());
        System.setProperty("zenrilin.device.supported", "false");
        try {
            assertEquals(-1, row(openMain().get(), R.string.menu_main_voip_recording));
        } finally {
            System.clearProperty("zenrilin.device.supported");
        }
    }

    @Test
    public void newVersionRowOpensVendorPage() {
        prefs.edit().putInt("pref_item_server_latest_version", DeviceUtils.getVersionCode() + 1).commit();
        MainActivity main = openMain().get();
        if (DeviceUtils.isGooglePlayBuild()) {
            assertEquals(-1, row(main, R.string.menu_main_newversion));
            return;
        }
        clickRow(main, R.string.menu_main_newversion);
        AlertDialog dialog = latestDialog();
        assertEquals(main.getString(R.string.msg_have_new_version), message(dialog));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://www.vendor.example/android/call_recorder.html", nextView().getDataString());
    }

    @Test
    public void android10AlertRowAndItsDoNotAskAgain() {
        MainActivity main = openMain().get();
        assertEquals(0, row(main, R.string.msg_android10_recordings_silent));
        clickRow(main, R.string.msg_android10_recordings_silent);
        Intent tip = nextOf(DoNotShowAgainActivity.class);
        assertNotNull(tip);
        ActivityController<DoNotShowAgainActivity> dc = Robolectric.buildActivity(DoNotShowAgainActivity.class, tip).setup();
        DoNotShowAgainActivity d = dc.get();
        assertEquals(main.getString(R.string.msg_android10_recordings_silent),
                ((TextView) d.findViewById(R.id.textMsg)).getText().toString());
        ((CheckBox) d.findViewById(R.id.chkDoNotShowAgain)).setChecked(true);
        d.findViewById(R.id.buttonRight).performClick();
        assertTrue(prefs.getBoolean("pref_item_do_not_ask_again_api29_silent", false));
        assertTrue(nextView().getDataString().endsWith("call_recorder_troubleshooting.html#id009"));
        assertEquals(-1, row(main, R.string.msg_android10_recordings_silent));
        assertEquals(0, row(main, R.string.title_activity_clip_call));
        dc.pause().stop().destroy();
    }

    // ---- Notifications ----

    private NotificationActivity notification(int type, Intent base) {
        Intent i = base != null ? base : new Intent(app, NotificationActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(NotificationActivity.class, i).setup().get();
    }

    @Test
    public void notificationClicksOfTypes1To4() {
        assertTrue(notification(NotificationActivity.SOURCE_CLOUD, null).isFinishing());
        assertNull(nextOf(MainActivity.class));

        assertTrue(notification(NotificationActivity.SOURCE_RECORD_SERVICE, null).isFinishing());
        assertNotNull(nextOf(MainActivity.class));
        notification(3, null);
        assertNotNull(nextOf(MainActivity.class));

        // Standby: the tip first, until its box is ticked.
        assertTrue(notification(NotificationActivity.TYPE_STANDBY, null).isFinishing());
        Intent tip = nextOf(DoNotShowAgainActivity.class);
        assertNotNull(tip);
        ActivityController<DoNotShowAgainActivity> dc = Robolectric.buildActivity(DoNotShowAgainActivity.class, tip).setup();
        ((CheckBox) dc.get().findViewById(R.id.chkDoNotShowAgain)).setChecked(true);
        dc.get().findViewById(R.id.buttonLeft).performClick();
        dc.pause().stop().destroy();
        assertTrue(prefs.getBoolean("pref_item_do_not_ask_again_notification", false));
        notification(NotificationActivity.TYPE_STANDBY, null);
        assertNotNull(nextOf(MainActivity.class));
    }

    @Test
    public void alertNotificationClickShowsItAndDismissalDropsIt() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationActivity.addNotification("Backup failed", false, NotificationActivity.KIND_PRIMARY_ALERT,
                NotificationActivity.SOURCE_CLOUD, 1, HelpActivity.class.getName());
        assertEquals(NotificationActivity.KIND_PRIMARY_ALERT, NotificationActivity.refreshNotifications(0));
        Notification posted = shadowOf(nm).getNotification(1);
        Intent content = shadowOf(posted.contentIntent).getSavedIntent();
        Intent delete = shadowOf(posted.deleteIntent).getSavedIntent();

        NotificationActivity clicked = notification(0, new Intent(content));
        assertFalse(clicked.isFinishing());
        assertEquals("Backup failed", ((TextView) clicked.findViewById(R.id.textMsg)).getText().toString());
        clicked.findViewById(R.id.buttonOk).performClick();
        assertNotNull(nextOf(HelpActivity.class));

        NotificationActivity.addNotification("Sync stopped", false, NotificationActivity.KIND_SECONDARY_ALERT,
                NotificationActivity.SOURCE_CLOUD, 1, HelpActivity.class.getName());
        assertEquals(NotificationActivity.KIND_SECONDARY_ALERT, NotificationActivity.refreshNotifications(0));
        posted = shadowOf(nm).getNotification(1);
        delete = shadowOf(posted.deleteIntent).getSavedIntent();
        NotificationActivity dismissed = notification(0, new Intent(delete));
        assertTrue(dismissed.isFinishing());
        assertNull(dismissed.findViewById(R.id.textMsg));
        assertNull(NotificationActivity.findEarliestNotification(false, NotificationActivity.KIND_SECONDARY_ALERT,
                NotificationActivity.SOURCE_CLOUD));
    }

    @Test
    public void dismissingOneAlertKeepsTheOthersPending() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationActivity.addNotification("Backup failed", false, NotificationActivity.KIND_PRIMARY_ALERT,
                NotificationActivity.SOURCE_CLOUD, 1, null);
        NotificationActivity.addNotification("Sync stopped", false, NotificationActivity.KIND_SECONDARY_ALERT,
                NotificationActivity.SOURCE_CLOUD, 1, null);
        NotificationActivity.refreshNotifications(0);
        notification(0, new Intent(shadowOf(shadowOf(nm).getNotification(1).deleteIntent).getSavedIntent()));
        assertEquals("Sync stopped", NotificationActivity.findEarliestNotification(false, 0, 0).message);
        // The dismissal posted the next alert; dismissing it empties the list.
        notification(0, new Intent(shadowOf(shadowOf(nm).getNotification(1).deleteIntent).getSavedIntent()));
        assertNull(NotificationActivity.findEarliestNotification(false, 0, 0));
    }

    // ---- Small screens ----

    @Test
    public void helpAndMustKnowStartedDirectly() {
        assertFalse(Robolectric.buildActivity(HelpActivity.class).setup().get().isFinishing());

        MustKnowActivity mk = Robolectric.buildActivity(MustKnowActivity.class).setup().get();
        mk.findViewById(R.id.buttonAgree).performClick();
        assertEquals(1, prefs.getInt(MustKnowActivity.PREF_ITEM_MUST_KNOW, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(mk).getResultCode());
        assertEquals(1, shadowOf(mk).getResultIntent().getIntExtra("com.zenrilin.recorder.mainactivity_result", 0));
        assertTrue(mk.isFinishing());

        mk = Robolectric.buildActivity(MustKnowActivity.class).setup().get();
        mk.findViewById(R.id.buttonDisagree).performClick();
        assertEquals(2, prefs.getInt(MustKnowActivity.PREF_ITEM_MUST_KNOW, 0));
        assertEquals(2, shadowOf(mk).getResultIntent().getIntExtra("com.zenrilin.recorder.mainactivity_result", 0));
    }

    @Test
    public void howToScreensAndAddWidgetShowTheirPictures() {
        HowToManuRecordCallsActivity manu = Robolectric.buildActivity(HowToManuRecordCallsActivity.class).setup().get();
        assertTrue(((ImageView) manu.findViewById(R.id.imageRecordButtonIncall)).getDrawable() instanceof BitmapDrawable);
        AddWidgetActivity widget = Robolectric.buildActivity(AddWidgetActivity.class).setup().get();
        assertTrue(((ImageView) widget.findViewById(R.id.imageRecordButtonHomeScreen)).getDrawable() instanceof BitmapDrawable);

        HowToChooseSecondSdcardFolderActivity sd = Robolectric.buildActivity(HowToChooseSecondSdcardFolderActivity.class).setup().get();
        assertNotNull(((ImageView) sd.findViewById(R.id.imageScreen6)).getDrawable());
        sd.findViewById(R.id.buttonRight).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(sd).getResultCode());
        sd = Robolectric.buildActivity(HowToChooseSecondSdcardFolderActivity.class).setup().get();
        sd.findViewById(R.id.buttonLeft).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sd).getResultCode());
    }

    @Test
    public void doNotShowAgainQueueShowsOneAtATime() {
        final List<Boolean> ticks = new ArrayList<Boolean>();
        View.OnClickListener record = new View.OnClickListener() {
            @Override public void onClick(View v) { ticks.add((Boolean) v.getTag()); }
        };
        DoNotShowAgainActivity.enqueue(false, "T", "first", false, false, false, "OK", null, record, null);
        Intent first = nextOf(DoNotShowAgainActivity.class);
        ActivityController<DoNotShowAgainActivity> dc = Robolectric.buildActivity(DoNotShowAgainActivity.class, first).setup();
        // While one shows, another message waits; the same message again updates it in place.
        DoNotShowAgainActivity.enqueue(false, null, "second", true, true, true, "Yes", "No", null, record);
        // the user switches apps: the paused dialog still holds the one slot
        dc.pause();
        DoNotShowAgainActivity.enqueue(false, null, "second", true, true, true, "Yes", "Later", null, record);
        assertNull(nextOf(DoNotShowAgainActivity.class));
        dc.resume();
        DoNotShowAgainActivity d = dc.get();
        assertEquals("first", ((TextView) d.findViewById(R.id.textMsg)).getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.buttonLeft).getVisibility());
        back(d);
        assertFalse(d.isFinishing());
        d.findViewById(R.id.buttonOk).performClick();
        assertEquals(Boolean.FALSE, ticks.get(0));
        dc.pause().stop().destroy();
        idleFor(400);

        dc = Robolectric.buildActivity(DoNotShowAgainActivity.class, nextOf(DoNotShowAgainActivity.class)).setup();
        d = dc.get();
        TextView msg = d.findViewById(R.id.textMsg);
        assertEquals("second", msg.getText().toString());
        assertEquals(DeviceInfo.getThemeAttrData(d, R.attr.BBRedColor), msg.getCurrentTextColor());
        assertEquals("Later", ((TextView) d.findViewById(R.id.buttonLeft)).getText().toString());
        ((CheckBox) d.findViewById(R.id.chkDoNotShowAgain)).setChecked(true);
        d.findViewById(R.id.buttonLeft).performClick();
        assertEquals(Boolean.TRUE, ticks.get(1));
        dc.pause().stop().destroy();
        idleFor(400);
        assertNull(nextOf(DoNotShowAgainActivity.class));
    }

    @Test
    public void indicatorTextIsSavedTrimmedOnOkOnly() {
        IndicatorTextChangeActivity it = Robolectric.buildActivity(IndicatorTextChangeActivity.class).setup().get();
        type(it, R.id.editLine1, "  Call ");
        type(it, R.id.editLine2, " ready ");
        it.findViewById(R.id.buttonCancel).performClick();
        assertFalse(prefs.contains("pref_item_indicator_text_line1"));

        it = Robolectric.buildActivity(IndicatorTextChangeActivity.class).setup().get();
        type(it, R.id.editLine1, "  Call ");
        type(it, R.id.editLine2, " ready ");
        it.findViewById(R.id.buttonOk).performClick();
        assertEquals("Call", prefs.getString("pref_item_indicator_text_line1", null));
        assertEquals("ready", prefs.getString("pref_item_indicator_text_line2", null));
        assertTrue(it.isFinishing());

        it = Robolectric.buildActivity(IndicatorTextChangeActivity.class).setup().get();
        assertEquals("Call", ((EditText) it.findViewById(R.id.editLine1)).getText().toString());
    }
}
