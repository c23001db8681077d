/*
 * Shows a message dialog built with AlertDialog.Builder, with one or two buttons, configured
 * through chained setters before it is shown. The setters only store fields. onCreateDialog reads
 * them and marks the fragment as retained, so those fields, which are never written to a Bundle,
 * survive recreation of the activity. Every button press goes through one shared click handler to
 * the button listener, and dismissal goes to the dismiss listener; either listener may be null.
 * Both show overrides turn an IllegalStateException from the fragment transaction into a silent
 * no-op.
 */
package com.zenrilin.recorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class DialogFragmentAlert extends DialogFragment
{
    /**
     * These re-export AlertDialog's values, so button listeners can compare whichButton against
     * them without importing AlertDialog.
     */
    public static final int	BUTTON_POSITIVE = AlertDialog.BUTTON_POSITIVE;
    public static final int	BUTTON_NEGATIVE = AlertDialog.BUTTON_NEGATIVE;

    private int titleRes = R.string.app_name;
    private int iconRes = 0;
    private int singleButtonTextRes = R.string.general_ok;
    private int positiveButtonRes = R.string.general_ok;
    private int negativeButtonRes = R.string.general_cancel;
    /**
     * When true, the positive and negative resources are used and singleButtonTextRes is ignored.
     * When false, only one button, labelled singleButtonTextRes, is shown in the positive slot.
     */
    private boolean twoButtons = false;
    private CharSequence message = null;
    private AlertButtonListener buttonListener = null;
    private AlertDismissListener dismissListener = null;

    public interface AlertDismissListener
    {
        void onDismissed();
    }

    public interface AlertButtonListener
    {
        void onButtonClick(int whichButton);
    }

    /** The same listeners under the names the screens use. */
    public interface CancelListener extends AlertDismissListener {}

    public interface ButtonClickListener extends AlertButtonListener {}

    /**
     * Every button uses this handler, and the dialog's whichButton value is forwarded unchanged,
     * so the single-button layout reports BUTTON_POSITIVE.
     */
    private DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int whichButton)
        {
            if (null != buttonListener)
                buttonListener.onButtonClick(whichButton);
        }
    };

    public DialogFragmentAlert()
    {
        super();
        iconRes = DeviceInfo.getThemeResourceId(getContext(), R.attr.icon_dialog_normal);
    }

    public DialogFragmentAlert setIconRes(int resId)
    {
        iconRes = resId;
        return this;
    }

    public DialogFragmentAlert setTitleRes(int resId)
    {
        titleRes = resId;
        return this;
    }

    public DialogFragmentAlert setMessage(CharSequence message)
    {
        this.message = message;
        return this;
    }

    public DialogFragmentAlert setSingleButtonRes(int resId)
    {
        singleButtonTextRes = resId;
        return this;
    }

    public DialogFragmentAlert setPositiveButtonRes(int resId)
    {
        positiveButtonRes = resId;
        return this;
    }

    public DialogFragmentAlert setNegativeButtonRes(int resId)
    {
        negativeButtonRes = resId;
        return this;
    }

    public DialogFragmentAlert setTwoButtons(boolean flag)
    {
        twoButtons = flag;
        // A two-button dialog cannot be closed by Back or an outside touch, so the user must pick
        // a button. Passing false leaves the cancelable state as it was.
        if (flag == true)
            setCancelable(false);
        return this;
    }

    public DialogFragmentAlert setButtonListener(AlertButtonListener listener)
    {
        buttonListener = listener;
        return this;
    }

    public DialogFragmentAlert setDismissListener(AlertDismissListener listener)
    {
        dismissListener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        setRetainInstance(true);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(titleRes);
        alertBuilder.setIcon(iconRes);
        alertBuilder.setMessage(message);
        if (twoButtons == true)
        {
            alertBuilder.setPositiveButton(positiveButtonRes, clickHandler);
            alertBuilder.setNegativeButton(negativeButtonRes, clickHandler);
        }
        else
            alertBuilder.setPositiveButton(singleButtonTextRes, clickHandler);
        return alertBuilder.create();
    }

    @Override
    public void onDestroyView()
    {
        // On recreation a retained fragment's dialog is torn down with its view. Removing the
        // dismiss message keeps that teardown from being reported as a dismissal.
        if (null != getDialog() && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if (null != dismissListener)
            dismissListener.onDismissed();
        super.onDismiss(dialog);
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        try
        {
            // Any IllegalStateException from showing, for example after the activity's state has
            // been saved, is dropped, and the dialog simply does not appear.
            super.show(manager, tag);
        }
        catch(IllegalStateException ex)
        {
        }
    }

    @Override
    public int show(FragmentTransaction transaction, String tag)
    {
        try
        {
            return super.show(transaction, tag);
        }
        catch(IllegalStateException ex)
        {
        }

        // When showing threw, -1 is returned in place of a commit id.
        return -1;
    }
}
