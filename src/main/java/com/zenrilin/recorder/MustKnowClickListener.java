package com.zenrilin.recorder;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Agree / Disagree of MustKnowActivity: stores the choice under pref_item_must_know and returns
 * it to the caller, as DisclaimerActivity's listener does for the disclaimer.
 */
public class MustKnowClickListener implements View.OnClickListener
{
  private final Activity activity;

  public MustKnowClickListener(Activity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View v)
  {
    int value = (v.getId() == R.id.buttonAgree) ? MustKnowActivity.VALUE_AGREE : MustKnowActivity.VALUE_DISAGREE;
    BBApplication.getPreferences().edit().putInt(MustKnowActivity.PREF_ITEM_MUST_KNOW, value).apply();
    Intent intent = new Intent();
    intent.putExtra("com.zenrilin.recorder.mainactivity_result", value);
    activity.setResult(Activity.RESULT_OK, intent);
    activity.finish();
  }
}
