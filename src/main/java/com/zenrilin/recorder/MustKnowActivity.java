package com.zenrilin.recorder;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;

public class MustKnowActivity extends ActionBarActivity
{
  private static final int MAX_IMAGE_HEIGHT = 400;
  private static final int MAX_IMAGE_WIDTH = 400;
  public static final String PREF_ITEM_MUST_KNOW = "pref_item_must_know";
  public static final int VALUE_AGREE = 1;
  public static final int VALUE_DISAGREE = 2;
  /**
   * This is true only between onResume and onPause. Being static, it is shared by all instances.
   */
  public static boolean visible = false;
  private MustKnowClickListener clickListener = new MustKnowClickListener(this);

  @Override
  protected int getActionBarIconRes()
  {
    return R.drawable.img_action_about;
  }

  protected int getTitleResId()
  {
    return 0;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean handled = false;
    // Action 0 is a key press and key code 4 is Back. Releases and other keys go to the
    // superclass.
    if ((event.getAction() == 0) && (keyCode == 4))
    {
      // Leaving with the back key counts as disagreeing
      PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("pref_item_must_know", 2).commit();
      Intent intent = new Intent();
      intent.putExtra("com.zenrilin.recorder.mainactivity_result", 2);
      // Result code 0 means cancelled, and the extra carries 2, the VALUE_DISAGREE code, matching
      // the stored preference.
      setResult(0, intent);
      finish();
      handled = true;
    }
    if (handled)
      return true;
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    getWindow().setFormat(1);
    getWindow().addFlags(4096);
    setContentView(R.layout.layout_mustknow_activity);
    int width = getWindowManager().getDefaultDisplay().getWidth();
    int height = getWindowManager().getDefaultDisplay().getHeight();
    // The image takes 45% of the shorter screen side, capped at 400 px
    int maxWidth = (width < height ? width : height) * 45 / 100;
    if (maxWidth > 400)
      maxWidth = 400;
    // Height keeps a 400:400 ratio, so it equals the width. On a 1080x1920 screen, 486 is capped
    // to 400 for both.
    int maxHeight = maxWidth * 400 / 400;
    if (maxHeight > 400)
      maxHeight = 400;
    ImageView imageView = (ImageView)findViewById(R.id.imageZenrilin);
    imageView.setAdjustViewBounds(true);
    imageView.setMaxWidth(maxWidth);
    imageView.setMaxHeight(maxHeight);
    ((Button)findViewById(R.id.buttonAgree)).setOnClickListener(this.clickListener);
    ((Button)findViewById(R.id.buttonDisagree)).setOnClickListener(this.clickListener);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    visible = false;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    visible = true;
  }
}
