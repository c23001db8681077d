/*
 * Queues dialog requests from anywhere in the app and shows them one at a time in this activity.
 * enqueue adds a request to a static queue, or updates the queued request with the same message,
 * and then calls launchPending. launchPending starts the activity only when no recording is in
 * progress, no instance is in front and the queue is not empty. Each instance shows the head of
 * the queue with a checkbox whose state reaches the button handler. A press runs the caller's
 * handler, removes the entry and finishes, and onDestroy posts another launchPending 300 ms later.
 */
package com.zenrilin.recorder;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class DoNotShowAgainActivity extends BaseFragmentActivity
{
    /**
     * Set when launchPending starts an instance and in onResume; cleared in onPause once the
     * instance is finishing, and in onDestroy.
     * While it is set, launchPending starts nothing, so at most one dialog is shown at once.
     */
    private static volatile boolean foreground = false;

    /**
     * This is the shared queue; the next instance shows index 0. Entries leave only through a
     * button press, so an entry whose activity closes some other way is shown again on the next
     * launch.
     */
    private static ArrayList<PendingDialog> pendingDialogs = new ArrayList< PendingDialog >();

    private CheckBox checkBox = null;

    private static class PendingDialog
    {
        public String title;
        public String message;
        public boolean isSecurity;
        public boolean isError;
        public boolean isTwoButton;
        public String positiveButton;
        public String leftButton;
        public View.OnClickListener positiveHandler;
        public View.OnClickListener leftHandler;

        public PendingDialog(String title, String message, boolean isSecurity, boolean isError, boolean isTwoButton, String positiveButton, String leftButton, View.OnClickListener positiveHandler, View.OnClickListener leftHandler)
        {
            this.title = title;
            this.message = message;
            this.isSecurity = isSecurity;
            this.isError = isError;
            this.isTwoButton = isTwoButton;
            this.positiveButton = positiveButton;
            this.leftButton = leftButton;
            this.positiveHandler = positiveHandler;
            this.leftHandler = leftHandler;
        }
    }

    /**
     * A null or empty message queues nothing but still triggers launchPending, which can show
     * whatever is already waiting.
     */
    public static synchronized void enqueue(boolean isFront, String title, String message, boolean isSecurity, boolean isError, boolean isTwoButton, String positiveButton, String leftButton, View.OnClickListener positiveHandler, View.OnClickListener leftHandler)
    {
        if (null != message && message.length() > 0)
        {
            boolean added = false;
            for (int i = 0; i < pendingDialogs.size(); i++)
            {
                PendingDialog pendingDialog = pendingDialogs.get(i);
                // The message acts as the key. A request whose message matches a queued one
                // replaces that entry's other fields in place and keeps its position, even when
                // isFront is set. The length comparison is only a cheap check before equals.
                if (pendingDialog.message.length() == message.length() && pendingDialog.message.equals(message) == true)
                {
                    pendingDialog.title = title;
                    pendingDialog.isSecurity = isSecurity;
                    pendingDialog.isError = isError;
                    pendingDialog.isTwoButton = isTwoButton;
                    pendingDialog.positiveButton = positiveButton;
                    pendingDialog.leftButton = leftButton;
                    pendingDialog.positiveHandler = positiveHandler;
                    pendingDialog.leftHandler = leftHandler;
                    added = true;
                    break;
                }
            }

            if (added == false)
            {
                PendingDialog pendingDialog = new PendingDialog(title, message, isSecurity, isError, isTwoButton, positiveButton, leftButton, positiveHandler, leftHandler);
                // isFront puts a new entry at the head, so it is shown next; an instance already
                // on screen keeps showing the entry it read.
                if (isFront == true)
                    pendingDialogs.add(0, pendingDialog);
                else
                    pendingDialogs.add(pendingDialog);
            }
        }

        launchPending();
    }

    public static synchronized boolean isDialogShowing()
    {
        return foreground;
    }

    protected static void scheduleLaunch()
    {
        Runnable launchAction = new Runnable()
        {
            @Override
            public void run()
            {
                launchPending();
            }
        };
        // Any exception from getting the handler or posting is swallowed, and then no follow-up
        // launch happens until something else calls launchPending.
        try
        {
            BBApplication.getMainHandler().postDelayed(launchAction, 300);
        }
        catch(Exception e) { }
    }

    @SuppressLint("InlinedApi")
	public static synchronized void launchPending()
    {
        // Nothing starts during a recording; queued entries stay until a later call finds no
        // recording in progress.
        if (RecordReceiver.isRecording() == true)
            return;
        if (foreground == true)
            return;
        if (pendingDialogs.isEmpty() == true)
            return;
        Intent newActivityIntent = new Intent(BBApplication.getAppContext(), DoNotShowAgainActivity.class);
        // The application context has no task of its own, so NEW_TASK is needed to start an
        // activity from it.
        newActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BBApplication.getAppContext().startActivity(newActivityIntent);
        // The flag is set right after the start request, before the activity runs, so a second
        // call in the meantime does not start another instance.
        foreground = true;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected synchronized void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
        {
            // launched from the recent tasks list: open the main screen instead of a pending dialog
            MainActivity.start(this);
            finish();
        }
        else if (pendingDialogs.isEmpty() == true)
            finish();
        else
        {
            setFinishOnTouchOutside(false);
            // The left-icon feature must be requested before setContentView, and its drawable is
            // set only after the content exists.
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
            setContentView(R.layout.layout_do_not_show_again_activity);

            int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
            int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Portrait takes 90% of the width; landscape takes 70%, capped at 1.5 times the
            // height. A 1080x1920 screen gives 972, and a 1920x1080 screen gives 1344, under the
            // 1620 cap.
            if (screenWidth < screenHeight)
            {
                params.width = (screenWidth * 9) / 10;
            }
            else
            {
                params.width = (screenWidth * 7) / 10;
                if (params.width > (screenHeight * 3) / 2)
                    params.width = (screenHeight * 3) / 2;
            }
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(params);

            final CheckBox doNotShowCheck = (CheckBox)findViewById(R.id.chkDoNotShowAgain);
            TextView messageView = (TextView)findViewById(R.id.textMsg);
            final Button leftButton = (Button)findViewById(R.id.buttonLeft);
            final Button rightButton = (Button)findViewById(R.id.buttonRight);
            final Button okButton = (Button)findViewById(R.id.buttonOk);

            final PendingDialog pending = pendingDialogs.get(0);
            if (null != pending.title && pending.title.length() > 0)
                setTitle(pending.title);
            else
                setTitle(R.string.app_name);
            if (pending.isError == true)
                getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, DeviceInfo.getThemeResourceId(this, R.attr.icon_dialog_error));
            else
                getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, DeviceInfo.getThemeResourceId(this, R.attr.icon_dialog_normal));
            messageView.setText(pending.message);
            if (pending.isSecurity == true)
                messageView.setTextColor(DeviceInfo.getThemeAttrData(this, R.attr.BBRedColor));

            View.OnClickListener positiveListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The checkbox state reaches the caller's handler as a Boolean in the clicked
                    // view's tag, which the handler reads with getTag.
                    v.setTag(Boolean.valueOf(doNotShowCheck.isChecked()));
                    if (null != pending.positiveHandler)
                        pending.positiveHandler.onClick(v);
                    // remove matches by reference, so only this instance's entry is removed, even
                    // if enqueue has since put another entry at the head.
                    if (pendingDialogs.isEmpty() == false)
                        pendingDialogs.remove(pending);
                    // finish leads to onDestroy, which clears the flag and schedules the next
                    // entry.
                    finish();
                }
            };

            View.OnClickListener leftListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    v.setTag(Boolean.valueOf(doNotShowCheck.isChecked()));
                    if (null != pending.leftHandler)
                        pending.leftHandler.onClick(v);
                    if (pendingDialogs.isEmpty() == false)
                        pendingDialogs.remove(pending);
                    finish();
                }
            };

            // Two-button entries use the right and left buttons and hide OK. Single-button entries
            // show only OK, labelled with positiveButton, and ignore leftButton and leftHandler.
            if (pending.isTwoButton == true)
            {
                rightButton.setText(pending.positiveButton);
                rightButton.setOnClickListener(positiveListener);
                leftButton.setText(pending.leftButton);
                leftButton.setOnClickListener(leftListener);
                okButton.setVisibility(View.GONE);
            }
            else
            {
                rightButton.setVisibility(View.GONE);
                leftButton.setVisibility(View.GONE);
                okButton.setText(pending.positiveButton);
                okButton.setOnClickListener(positiveListener);
            }
        }
    }

    @Override
    protected synchronized void onDestroy()
    {
        super.onDestroy();
        // The flag is cleared here as well, so the queue can advance however the instance ends.
        foreground = false;
        scheduleLaunch();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed, and outside touches are disabled, so the buttons are the only way to
        // close the dialog.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected synchronized void onPause()
    {
        // Only a finishing instance gives up the flag; an instance that is merely covered by
        // another screen keeps blocking new launches.
        if (isFinishing())
            foreground = false;
        super.onPause();
    }

    @Override
    protected synchronized void onResume()
    {
        super.onResume();
        foreground = true;
    }
}
