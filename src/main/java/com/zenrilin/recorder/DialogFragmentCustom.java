/*
 * Shows a dialog whose body is inflated from a caller-supplied layout, with a positive button and
 * an optional negative one, configured by chained setters. One items list is handed to every
 * callback. onContentCreated receives it with the inflated view, so the caller can keep references
 * or values there. onButtonClick receives it on each press, and the dismiss listener receives it
 * when the dialog closes. The fragment is retained and swallows IllegalStateException from show,
 * just like the message dialog.
 */
package com.zenrilin.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

public class DialogFragmentCustom extends DialogFragment
{
    public static final int	BUTTON_POSITIVE = AlertDialog.BUTTON_POSITIVE;
    public static final int	BUTTON_NEGATIVE = AlertDialog.BUTTON_NEGATIVE;

    private int titleRes = R.string.app_name;
    private int iconRes = 0;
    private int positiveButtonRes = R.string.general_ok;
    private int negativeButtonRes = R.string.general_cancel;
    /**
     * This must be set to a real layout before the dialog is created, because onCreateDialog
     * inflates it unconditionally.
     */
    private int layoutRes = 0;
    private boolean negativeButtonShown = true;
    private ButtonCallback buttonListener = null;
    private CustomDismissListener dismissListener = null;

    /**
     * The list is never cleared here, so on a recreated dialog onContentCreated receives it with
     * whatever earlier calls left in it.
     */
    private ArrayList<Object> items = new ArrayList< Object >();

    public interface CustomDismissListener
    {
        void onDismissed(ArrayList<Object> items);
    }

    public interface ButtonCallback
    {
        void onContentCreated(View contentView, ArrayList<Object> items);
        void onButtonClick(int whichButton, ArrayList<Object> items);
    }

    private DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int whichButton)
        {
            if (null != buttonListener)
                buttonListener.onButtonClick(whichButton, items);
        }
    };

    public DialogFragmentCustom()
    {
        super();
        iconRes = DeviceInfo.getThemeResourceId(getContext(), R.attr.icon_dialog_normal);
    }

    public DialogFragmentCustom setIconRes(int resId)
    {
        iconRes = resId;
        return this;
    }

    public DialogFragmentCustom setTitleRes(int resId)
    {
        titleRes = resId;
        return this;
    }

    public DialogFragmentCustom setPositiveButtonRes(int resId)
    {
        positiveButtonRes = resId;
        return this;
    }

    public DialogFragmentCustom setNegativeButtonRes(int resId)
    {
        negativeButtonRes = resId;
        return this;
    }

    public DialogFragmentCustom setLayoutRes(int resId)
    {
        layoutRes = resId;
        return this;
    }

    public DialogFragmentCustom setNegativeButtonShown(boolean flag)
    {
        negativeButtonShown = flag;
        // Showing the negative button makes the dialog non-cancelable, but hiding it does not
        // restore cancelability.
        if (flag == true)
            setCancelable(false);
        return this;
    }

    public DialogFragmentCustom setButtonListener(ButtonCallback listener)
    {
        buttonListener = listener;
        return this;
    }

    public DialogFragmentCustom setDismissListener(CustomDismissListener listener)
    {
        dismissListener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        setRetainInstance(true);
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with no parent because the builder attaches it itself through
        // setView.
        View contentView = inflater.inflate(layoutRes, null);
        // This runs before the dialog exists, so the callback can fill or wire up the content view
        // and seed items before any button can be pressed.
        if (null != buttonListener)
            buttonListener.onContentCreated(contentView, items);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(titleRes);
        alertBuilder.setIcon(iconRes);
        alertBuilder.setView(contentView);
        // The positive button is always added; only the negative one depends on
        // negativeButtonShown.
        alertBuilder.setPositiveButton(positiveButtonRes, clickHandler);
        if (negativeButtonShown == true)
            alertBuilder.setNegativeButton(negativeButtonRes, clickHandler);
        return alertBuilder.create();
    }

    @Override
    public void onDestroyView()
    {
        if (null != getDialog() && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // This runs on every dismissal, including one that follows a button press.
        if (null != dismissListener)
            dismissListener.onDismissed(items);
        super.onDismiss(dialog);
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        try
        {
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
