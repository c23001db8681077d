/*
 * Main screen activity: it shows a menu of actions held in static lists, keeps the menu and record
 * button locked behind a disclaimer and an optional password, and sends taps to other activities,
 * web pages or dialogs. refreshMenu rebuilds four parallel static lists of titles, subtitles, ids
 * and icons when the conditional rows change. MenuAdapter reads those lists by position, so all
 * four must keep the same length and order. onResume reruns refreshMenu, registers a receiver that
 * refreshes the record button icon, and then starts either the password prompt or the disclaimer
 * screen; onActivityResult then sets passwordVerified or finishes the activity. Touches on the
 * activity, the record button and the list are all passed to RecordStateTracker.updateSlots on
 * ACTION_DOWN.
 */
package com.zenrilin.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ActionBarActivity {
    /**
     * Row identifiers stored in itemIds and switched on in handleMenuItem; they are not list
     * positions, because a row's position maps to its id only through itemIds.
     */
    public static final int ITEM_ANDROID10_SILENT = 1;
    public static final int ITEM_CALL = 2;
    public static final int ITEM_MEMO = 3;
    public static final int ITEM_SETTINGS = 4;
    public static final int ITEM_ABOUT = 5;
    public static final int ITEM_TROUBLESHOOTING = 6;
    public static final int ITEM_VOIP_RECORDING = 7;
    public static final int ITEM_SHARE = 8;
    public static final int ITEM_NEW_VERSION = 9;
    public static final int ITEM_RANKUS = 10;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * the password result from the disclaimer result.
     */
    private static final int REQUEST_PASSWORD = 1;
    private static final int REQUEST_DISCLAIMER = 2;

    // True while this activity is resumed.
    private static volatile boolean resumed = false;

    /**
     * Returns the static flag set in onResume and cleared in onPause and onDestroy; because the
     * field is volatile, a caller on another thread sees the latest write.
     */
    public static boolean isActive() {
        return resumed;
    }

    private ViewGroup recordButtonContainer;
    private ImageView recordButton;
    /**
     * Wraps recordButton; onResume applies the visibility preferences to it, and every state
     * broadcast refreshes its icon.
     */
    private RecordButton recordButtonController;
    /**
     * Stays null until onCreate assigns it, which is why refreshMenu checks it before notifying
     * the adapter.
     */
    private ListView menuList;

    /**
     * Set by onRestoreInstanceState and cleared at the end of onResume, so DisclaimerActivity is
     * not launched again on the first resume after saved state is restored.
     */
    private boolean restoredState = false;
    /**
     * Title colors taken from the first row view MenuAdapter binds; they are used to reset
     * recycled rows that were painted red for the alert item.
     */
    private ColorStateList defaultTextColors = null;

    /**
     * Index i of itemTitles, itemSubtitles, itemIds and icons together describes menu row i; every
     * add in refreshMenu appends to all four so their sizes stay equal, and being static they
     * outlive a recreated activity.
     */
    private static List<String> itemTitles = new ArrayList<String>();
    private static List<String> itemSubtitles = new ArrayList<String>();
    private static List<Integer> itemIds = new ArrayList<Integer>();
    private static List<Bitmap> icons = new ArrayList<Bitmap>();

    /**
     * Decides whether the alert row and the VoIP row should show, clears the lists when either
     * choice differs from their current contents, rebuilds the lists when empty, and notifies the
     * adapter only when rows were added.
     */
    private void refreshMenu() {
        SharedPreferences pref = BBApplication.getPreferences();
        // This flag is set by the do-not-ask-again checkbox handled in showApi29Dialog.
        boolean hideAlert = pref.getBoolean(
                "pref_item_do_not_ask_again_api29_silent", false);
        // The record source is stored as a string and parsed here, defaulting to "1"; a stored
        // value that is not an integer makes parseInt throw NumberFormatException.
        int callType = Integer.parseInt(BBApplication.getPreferences().getString(
                "pref_item_record_source_call",
                String.valueOf(1)));
        boolean serviceEnabled = DeviceUtils.isAccessibilityServiceEnabled(this, RecordService.class);

        // The alert row shows on API 29 and above unless the user hid it, the source is 50, or the
        // source is 12 with the accessibility service on; for example API 30, source 12, service
        // off and not hidden gives true, and enabling the service hides the row on the next
        // refresh.
        boolean showAlertItem =
                (!hideAlert && Build.VERSION.SDK_INT >= 29
                        && callType != 50
                        && !(callType == 12 && serviceEnabled))
                        ? true : false;
        boolean showVoipItem = Build.VERSION.SDK_INT >= 21 && DeviceUtils.isDeviceSupported()
                && DeviceUtils.isModeEnabled(1);

        boolean needUpdate = false;

        // Any mismatch between the wanted visibility and the list contents empties all four lists,
        // so the block below rebuilds the menu in its fixed order instead of inserting a row
        // mid-list; for example, ticking do-not-ask-again makes showAlertItem false while id 1 is
        // still present, which triggers a rebuild without it.
        if ((showAlertItem && !containsMenuItem(ITEM_ANDROID10_SILENT))
                || (!showAlertItem && containsMenuItem(ITEM_ANDROID10_SILENT))
                || (showVoipItem && !containsMenuItem(ITEM_VOIP_RECORDING))
                || (!showVoipItem && containsMenuItem(ITEM_VOIP_RECORDING))) {
            itemTitles.clear();
            itemSubtitles.clear();
            itemIds.clear();
            icons.clear();
        }

        // The rebuild order fixes row positions: the optional alert row, then call, memo,
        // settings, about and troubleshooting, then the optional VoIP and new-version rows.
        if (itemIds.size() == 0) {
            needUpdate = true;

            if (showAlertItem) {
                itemTitles.add(BBApplication.getAppContext().getString(R.string.msg_android10_recordings_silent));
                // A null subtitle tells MenuAdapter to hide the subtitle view for this row.
                itemSubtitles.add(null);
                itemIds.add(ITEM_ANDROID10_SILENT);
                icons.add(DeviceUtils.loadBitmap(DeviceUtils.getThemeResourceId(this,
                        R.attr.img_action_alert)));
            }

            itemTitles.add(BBApplication.getAppContext().getString(R.string.title_activity_clip_call));
            itemSubtitles.add(null);
            itemIds.add(ITEM_CALL);
            icons.add(DeviceUtils.loadBitmap(
                    DeviceUtils.getThemeResourceId(this, R.attr.img_action_call)));
            
            itemTitles.add(BBApplication.getAppContext().getString(R.string.title_activity_clip_memo));
            itemSubtitles.add(null);
            itemIds.add(ITEM_MEMO);
            icons.add(DeviceUtils.loadBitmap(
                    DeviceUtils.getThemeResourceId(this, R.attr.img_action_memo)));
            
            itemTitles.add(BBApplication.getAppContext().getString(R.string.title_activity_settings));
            itemSubtitles.add(null);
            itemIds.add(ITEM_SETTINGS);
            icons.add(DeviceUtils.loadBitmap(
                    DeviceUtils.getThemeResourceId(this, R.attr.img_action_settings)));
            
            itemTitles.add(BBApplication.getAppContext().getString(R.string.title_activity_about));
            itemSubtitles.add(null);
            itemIds.add(ITEM_ABOUT);
            icons.add(DeviceUtils.loadBitmap(
                    DeviceUtils.getThemeResourceId(this, R.attr.img_action_about)));
            
            itemTitles.add(BBApplication.getAppContext().getString(R.string.menu_main_troubleshooting));
            itemSubtitles.add(null);
            itemIds.add(ITEM_TROUBLESHOOTING);
            icons.add(DeviceUtils.loadBitmap(
                    DeviceUtils.getThemeResourceId(this, R.attr.img_action_troubleshooting)));
            
            if (showVoipItem) {
                itemTitles.add(BBApplication.getAppContext().getString(R.string.menu_main_voip_recording));
                itemSubtitles.add(BBApplication.getAppContext().getString(R.string.menu_main_voip_recording_sum));
                itemIds.add(ITEM_VOIP_RECORDING);
                icons.add(DeviceUtils.loadBitmap(
                        DeviceUtils.getThemeResourceId(this, R.attr.img_action_tellafriend)));
            }
            
            // The new-version row is added only when isGooglePlayBuild is false and the stored
            // server version code is greater than the installed code; with the default of 0 the
            // test fails, so the row stays hidden until a server version has been stored.
            if (!DeviceUtils.isGooglePlayBuild()) {
                int serverVersion = BBApplication.getPreferences().getInt(
                        "pref_item_server_latest_version", 0);
                if (serverVersion > DeviceUtils.getVersionCode()) {
                    itemTitles.add(BBApplication.getAppContext().getString(
                            R.string.menu_main_newversion));
                    itemSubtitles.add(null);
                    itemIds.add(ITEM_NEW_VERSION);
                    icons.add(DeviceUtils.loadBitmap(
                            DeviceUtils.getThemeResourceId(this, R.attr.img_action_rankus)));
                }
            }
        } else if (DeviceUtils.isGooglePlayBuild()) {
            // Here the lists are already filled, so itemIds is non-empty; checking whether the
            // last id is ITEM_RANKUS keeps the extra row from being appended twice.
            boolean shown = itemIds.get(itemIds.size() - 1) == ITEM_RANKUS;
            if (!shown) {
                if (isAdditionalItemAvailable()) {
                    itemTitles.add(BBApplication.getAppContext().getString(R.string.menu_main_rankus));
                    itemSubtitles.add(null);
                    itemIds.add(ITEM_RANKUS);
                    icons.add(DeviceUtils.loadBitmap(
                            DeviceUtils.getThemeResourceId(this, R.attr.img_action_rankus)));
                    needUpdate = true;
                }
            }
        }

        // On the call from onCreate, menuList is still null and no notify happens; invalidateViews
        // makes the visible rows bind again from the updated lists.
        if (needUpdate && menuList != null) {
            MenuAdapter adapter = (MenuAdapter)menuList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                menuList.invalidateViews();
            }
        }
    }

    /**
     * Queues a do-not-show-again message through DoNotShowAgainActivity.enqueue with OK and Cancel
     * handlers; each handler reads the checkbox state from the Boolean tag on the clicked view.
     */
    private void showApi29Dialog() {
        final View.OnClickListener onCancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = (Boolean)v.getTag();
                // When the box is ticked, the hide flag is saved before refreshMenu runs, so the
                // refresh sees it and drops the alert row.
                if (checked) {
                    BBApplication.getPreferences().edit().putBoolean(
                            "pref_item_do_not_ask_again_api29_silent", true).apply();
                    refreshMenu();
                }
            }
        };

        final View.OnClickListener onOKListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = (Boolean)v.getTag();
                if (checked) {
                    BBApplication.getPreferences().edit().putBoolean(
                            "pref_item_do_not_ask_again_api29_silent", true).apply();
                    refreshMenu();
                }
                // Besides saving the flag, OK opens the troubleshooting page: the Chinese variant
                // when the locale starts with "zh", otherwise the default page, with a section
                // anchor appended in both cases.
                String url;
                if (DeviceUtils.getLocale().startsWith("zh")) {
                    url = "https://www.vendor.example/android/call_recorder_troubleshooting_cn.html";
                } else {
                    url = "https://www.vendor.example/android/call_recorder_troubleshooting.html";
                }
                url += "#id009";
                DeviceUtils.openUrlInBrowser(MainActivity.this, url);
            }
        };

        String ok = getString(R.string.general_ok);
        String cancel = getString(R.string.general_cancel);

        DoNotShowAgainActivity.enqueue(true, null,
                getString(R.string.msg_android10_recordings_silent), true, false, true,
                ok, cancel, onOKListener, onCancelListener);
    }

    /**
     * Gates handleMenuItem and the enabling of the list and record button; it is saved under "pd"
     * so a recreated activity does not ask for the password again.
     */
    private boolean passwordVerified = false;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result from either request closes the main screen.
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (requestCode == REQUEST_PASSWORD) {
            // The entered text comes back in extra "rs" and is checked by comparing its MD5 hex
            // with the stored value. Missing or empty input leaves passwordVerified false without
            // finishing, so the next onResume posts the prompt again.
            String pswd = data.getStringExtra("rs");
            if (pswd != null && pswd.length() > 0) {
                String pswdSaved = BBApplication.getPreferences().
                        getString("pref_item_password", "");
                if (pswdSaved.equals(DeviceInfo.md5Hex(pswd))) {
                    passwordVerified = true;
                }
            }

            // A wrong non-empty password queues an error dialog and then closes the activity.
            if (!passwordVerified && pswd != null && pswd.length() > 0) {
                // Show message password input error and finish
                String ok = getString(R.string.general_ok);
                ConfirmSaveClipActivity.addOrUpdateDialog(true,
                        9, null,
                        getString(R.string.msg_password_input_error),
                        true, false, ok, null, null, null);

                finish();
            }
        } else if (requestCode == REQUEST_DISCLAIMER) {
            // After a non-cancelled disclaimer result the stored value is read again; 2 is also
            // the default when the key is absent, so a missing value closes the screen.
            int disclaimer = BBApplication.getPreferences().getInt(
                    "pref_item_disclaimer", 2);
            if (disclaimer == 2) {
                // Exit the MainActivity if disclaimer is not accepted by user.
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        android.support.v4.main.a.a(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_main_activity);

        // Fills the lists before the adapter below is created, so the first layout already has
        // rows.
        refreshMenu();

        recordButtonContainer = (ViewGroup)findViewById(R.id.layoutRecordButton);
        recordButton = (ImageView)findViewById(R.id.imageRecordButton);
        // The record button and the list share one touch listener, so a press on either reaches
        // dispatchTouch.
        recordButton.setOnTouchListener(activityTouchListener);

        recordButtonController = new RecordButton(this, recordButton, false,
                true, 2);
        
        menuList = (ListView)findViewById(R.id.listItems);
        menuList.setItemsCanFocus(false);
        menuList.setVerticalScrollBarEnabled(false);
        menuList.setOnTouchListener(activityTouchListener);
        // Both controls start disabled; onResume enables them only once passwordVerified is true.
        menuList.setEnabled(false);
        recordButton.setEnabled(false);

        // ArrayAdapter keeps a reference to the static itemTitles list, so rows that refreshMenu
        // adds later appear after notifyDataSetChanged without building a new adapter.
        MenuAdapter adapter = new MenuAdapter(
                this, R.layout.layout_main_row, R.id.textMenuItem, itemTitles);
        
        menuList.setAdapter(adapter);

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check ignores a click whose position no longer exists after the lists
                // were cleared.
                if (position >= 0 && position < itemIds.size()) {
                    int itemId = itemIds.get(position);
                    handleMenuItem(itemId);
                }
            }
        };
        menuList.setOnItemClickListener(listener);
    }

    @Override
    public void onDestroy() {
        resumed = false;

        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        resumed = false;
        // Matches the registerReceiver call in onResume; each resume registers again, so each
        // pause must unregister.
        unregisterReceiver(stateReceiver);

        super.onPause();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the flag that onSaveInstanceState wrote under "pd".
        this.passwordVerified = savedInstanceState.getBoolean("pd");
        restoredState = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity is active now
        resumed = true;

        // Runs on every resume so changes made elsewhere meanwhile, such as the accessibility
        // service or the hide flag, show in the menu.
        refreshMenu();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenrilin.recorder.STATE");
        registerReceiver(stateReceiver, filter);
        
        boolean showRecordButton = BBApplication.getPreferences().getBoolean(
                "pref_item_record_button_inapp_show", true);
        // The press mode is stored as a string and parsed, defaulting to "2", then passed with the
        // show flag to the controller.
        int pressMode = Integer.parseInt(BBApplication.getPreferences().getString(
                "pref_item_record_button_inapp_press", String.valueOf(2)));
        recordButtonController.applyVisibility(showRecordButton, pressMode);
        if (!showRecordButton) {
            recordButtonContainer.setVisibility(View.GONE);
        } else {
            recordButtonContainer.setVisibility(View.VISIBLE);
            recordButtonController.refreshIcon();
        }

        int disclaimer = BBApplication.getPreferences().getInt(
                "pref_item_disclaimer", 2);
        // A value of 1 takes the password path; any other value launches DisclaimerActivity,
        // unless state was restored just before this resume.
        if (disclaimer == 1) {
            if (!this.passwordVerified) {
                String pswd = BBApplication.getPreferences().getString("pref_item_password", "");
                // With no stored password there is nothing to check, so the gate opens at once.
                if (pswd == null || pswd.length() == 0) {
                    // No password is set
                    this.passwordVerified = true;
                }
            }
            
            // If password exists and not verified, let user to input password
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (!passwordVerified && !PasswordInputActivity.isActive) {
                        Intent intent = new Intent(MainActivity.this, PasswordInputActivity.class);
                        startActivityForResult(intent, REQUEST_PASSWORD);
                    }
                }
            };
            try {
                // The prompt is posted with a 100 ms delay instead of being started inline. At run
                // time the runnable checks passwordVerified again and skips the launch while
                // PasswordInputActivity.isActive is set, so prompts do not stack; any exception
                // from posting is ignored.
                BBApplication.getMainHandler().postDelayed(runnable, 100L);
            } catch (Exception e) {
            }
            
            // Android delivers onActivityResult before onResume, so a correct password entered in
            // the prompt enables the controls during this same resume.
            if (this.passwordVerified) {
                menuList.setEnabled(true);
                recordButton.setEnabled(true);
            }
        } else if (!restoredState) {
            // Disclaimer not confirmed
            Intent intent = new Intent(this, DisclaimerActivity.class);
            startActivityForResult(intent, REQUEST_DISCLAIMER);
        }

        // Cleared here so only the first resume after a restore skips the disclaimer launch.
        restoredState = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("pd", this.passwordVerified);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches on the activity itself are also passed to dispatchTouch before the default
        // handling runs.
        final MotionEvent e = event;
        dispatchTouch(e);
        return super.onTouchEvent(e);
    }

    /**
     * Returning false leaves the view's normal handling in place, so the list still scrolls and
     * takes clicks and the button still works.
     */
    private class ActivityTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            dispatchTouch(event);
            
            // Returns false means the default operation is still applied
            return false;
        }
    }

    /**
     * Only ACTION_DOWN is forwarded, so each gesture reaches RecordStateTracker.updateSlots once,
     * however many move events follow.
     */
    private static void dispatchTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            RecordStateTracker.updateSlots(event);
        }
    }
    
    /**
     * Every id is ignored until the password check has passed; an id with no case falls through to
     * default and does nothing.
     */
    private void handleMenuItem(int itemId) {
        if (!passwordVerified) {
            // If the password is not passed verify, ignore any operation
            return;
        }
        
        switch (itemId) {
        case ITEM_ANDROID10_SILENT: {
            showApi29Dialog();
            break;
        }

        case ITEM_CALL: {
            Intent intent = new Intent(this, CallActivity.class);
            startActivity(intent);
            break;
        }
        case ITEM_MEMO: {
            Intent intent = new Intent(this, MemoActivity.class);
            startActivity(intent);
            break;
        }
        case ITEM_SETTINGS: {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            break;
        }
        case ITEM_ABOUT: {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            break;
        }
        case ITEM_TROUBLESHOOTING: {
            String url;
            if (DeviceUtils.getLocale().startsWith("zh")) {
                url = "https://www.vendor.example/android/call_recorder_troubleshooting_cn.html";
            } else {
                url = "https://www.vendor.example/android/call_recorder_troubleshooting.html";
            }
            
            // When isDeviceSupported is false or mode 1 is off, a dialog must be confirmed before
            // the page opens; otherwise the page opens directly.
            if (!DeviceUtils.isDeviceSupported() || !DeviceUtils.isModeEnabled(1)) {
                final String linkUrl = url;
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        DeviceUtils.openUrlInBrowser(MainActivity.this, linkUrl);
                    }
                };
                (new AlertDialog.Builder(MainActivity.this))
                        .setTitle(R.string.app_name)
                        .setIcon(DeviceUtils.getThemeResourceId(this,
                                R.attr.icon_dialog_normal))
                        .setMessage(R.string.msg_troubleshooting)
                        .setPositiveButton(R.string.general_ok, positive)
                        .setNegativeButton(R.string.general_cancel, null)
                        .show();
            } else {
                DeviceUtils.openUrlInBrowser(this, url);
            }
            break;
        }
        case ITEM_VOIP_RECORDING: {
            // The tap checks again the same conditions that decided in refreshMenu whether the row
            // shows, since device state can change between the refresh and the tap.
            if (DeviceUtils.isDeviceSupported() && DeviceUtils.isModeEnabled(1)) {
                String url = "https://www.vendor.example/android/voip_call_recorder.html";
                DeviceUtils.openUrlInBrowser(this, url);
            }
            break;
        }
        case ITEM_SHARE: {
            try {
                String url;
                if (DeviceUtils.isGooglePlayBuild()) {
                    url = "https://play.google.com/store/apps/details?id=com.zenrilin.recorder";
                } else {
                    if (DeviceUtils.getLocale().startsWith("zh")) {
                        url = "https://www.vendor.example/android/call_recorder_cn.html";
                    } else {
                        url = "https://www.vendor.example/android/call_recorder.html";
                    }
                }
                
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                // String.replace swaps every "%s" in the template for the link, with a leading
                // space and a trailing newline; any exception while building or starting the share
                // chooser is ignored.
                String shareBody = getString(R.string.msg_tellafriend).
                        replace("%s", " " + url + "\n");
                intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(intent, getString(R.string.send_by)));
            } catch (Exception e) { }
            break;
        }
        case ITEM_NEW_VERSION: {
            // OK opens the download page, the Chinese variant when the locale starts with "zh";
            // Cancel only dismisses the dialog.
            DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    String url;
                    if (DeviceUtils.getLocale().startsWith("zh")) {
                        url = "https://www.vendor.example/android/call_recorder_cn.html";
                    } else {
                        url = "https://www.vendor.example/android/call_recorder.html";
                    }
                    DeviceUtils.openUrlInBrowser(MainActivity.this, url);
                }
            };
            (new AlertDialog.Builder(MainActivity.this))
                    .setTitle(R.string.app_name)
                    .setIcon(DeviceUtils.getThemeResourceId(this,
                            R.attr.icon_dialog_normal))
                    .setMessage(R.string.msg_have_new_version)
                    .setPositiveButton(R.string.general_ok, positive)
                    .setNegativeButton(R.string.general_cancel, null)
                    .show();
            break;
        }
        case ITEM_RANKUS: {
            DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    String url = "https://play.google.com/store/apps/details?id=com.zenrilin.recorder";
                    // A market: URI is used when the store app is installed; otherwise the https
                    // store page opens in the browser.
                    if (DeviceUtils.isPlayStoreInstalled()) {
                        url = "market://details?id=com.zenrilin.recorder";
                    }
                    DeviceUtils.openUrlInBrowser(MainActivity.this, url);
                }
            };
            (new AlertDialog.Builder(MainActivity.this))
                    .setTitle(R.string.app_name)
                    .setIcon(DeviceUtils.getThemeResourceId(this,
                            R.attr.icon_dialog_normal))
                    .setMessage(R.string.msg_rankus_in_google_play)
                    .setPositiveButton(R.string.general_ok, positive)
                    .setNegativeButton(R.string.general_cancel, null)
                    .show();
            break;
        }
        default:
            break;
        }
    }

    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The registered filter already limits delivery to this action; this check repeats it
            // before the button icon is refreshed.
            if (!action.equals("com.zenrilin.recorder.STATE")) {
                return;
            }

            recordButtonController.refreshIcon();
        }
    }

    /**
     * Created once per activity instance, so onResume registers and onPause unregisters the same
     * receiver object.
     */
    private StateReceiver stateReceiver = new StateReceiver();
    private ActivityTouchListener activityTouchListener = new ActivityTouchListener();

    /**
     * Binds rows from the four static lists by position and reuses recycled views through a
     * ViewHolder kept in the view tag, so findViewById runs only when a view is inflated.
     */
    private class MenuAdapter extends ArrayAdapter<String> {
        private class ViewHolder {
            private ImageView icon;
            private TextView title;
            private TextView subtitle;
        }

        private int layoutId;

        public MenuAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
            super(context, resource, textViewResourceId, objects);

            layoutId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder viewHolder = null;
            
            // A recycled view already carries the holder that was set when it was inflated.
            if (convertView != null) {
                view = convertView;
                viewHolder = (ViewHolder)view.getTag();
            } else {
                viewHolder =
                        new ViewHolder();
                view = getLayoutInflater().inflate(layoutId, parent, false);
                viewHolder.icon = (ImageView)view.findViewById(R.id.imageMenuItem);
                viewHolder.title = (TextView)view.findViewById(R.id.textMenuItem);
                viewHolder.subtitle = (TextView)view.findViewById(R.id.textMenuSum);
                view.setTag(viewHolder);
            }
            
            viewHolder.icon.setImageBitmap(icons.get(position));
            viewHolder.title.setText(itemTitles.get(position));

            if (itemSubtitles.get(position) == null) {
                viewHolder.subtitle.setVisibility(View.GONE);
            } else {
                viewHolder.subtitle.setVisibility(View.VISIBLE);
                viewHolder.subtitle.setText(itemSubtitles.get(position));
            }

            // The first bind captures the colors of a freshly inflated title, before any
            // setTextColor call below has changed it.
            if (defaultTextColors == null) {
                defaultTextColors = viewHolder.title.getTextColors();
            }

            // Every bind sets the title color, because a recycled view that last showed the red
            // alert row would otherwise keep red text.
            if (itemIds.get(position) == ITEM_ANDROID10_SILENT) {
                int color = DeviceUtils.getThemeData(MainActivity.this, R.attr.BBRedColor);
                viewHolder.title.setTextColor(color);
            } else {
                viewHolder.title.setTextColor(defaultTextColors);
            }

            return view;
        }
    }

    @Override
    protected int getActionBarIconRes() {
        return DeviceUtils.getThemeResourceId(this, R.attr.img_action_main);
    }

    /**
     * Linear scan over the short itemIds list; it returns false when the list is empty.
     */
    private boolean containsMenuItem(int id) {
        for (int i : itemIds) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls RecordService.startRecordingAction(false) before launching. FLAG_ACTIVITY_NEW_TASK is
     * added when the context is not an Activity, which Android requires when an activity is
     * started from such a context.
     */
    public static void start(Context context) {
        RecordService.startRecordingAction(false);

        Intent intent = new Intent(context, MainActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static boolean isAdditionalItemAvailable() {
        return false;
    }
}
