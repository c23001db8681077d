/*
 * Constraint layout that acts as a Checkable by forwarding check state to one descendant. That
 * descendant is found once, after inflation, by a depth-first search of the view tree. If no such
 * descendant exists, isChecked returns false and setChecked and toggle do nothing.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

public class BBCheckableConstraintLayout extends ConstraintLayout implements Checkable {
    private Checkable checkedView = null;

    public BBCheckableConstraintLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BBCheckableConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BBCheckableConstraintLayout(Context context, int defStyle) {
        super(context);
    }

    /**
     * Only leaf views are tested, so a ViewGroup that is itself Checkable is searched into rather
     * than chosen. The first match in child order wins and the loop stops.
     */
    private void findCheckableChild(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) v;
            int count = parent.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = parent.getChildAt(i);
                findCheckableChild(child);
                if (checkedView != null) {
                    break;
                }
            }
        } else {
            if (v instanceof Checkable) {
                checkedView = (Checkable) v;
            }
        }
    }

    @Override
    public boolean isChecked() {
        boolean result = false;
        if (checkedView != null) {
            result = checkedView.isChecked();
        }
        return result;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findCheckableChild(this);
        // Every instance starts unchecked after inflation, whatever state the child had in the
        // layout.
        setChecked(false);
    }

    @Override
    public void setChecked(boolean checked) {
        if (checkedView != null) {
            checkedView.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        if (checkedView != null) {
            checkedView.toggle();
        }
    }
}
