/*
 * Hosts a list whose events go to the owning activity. onAttach casts the activity to
 * FragmentListener, then onActivityCreated reports that the list is ready, and each row click is
 * forwarded with its list, view, position and id.
 */
package com.zenrilin.recorder;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

public class BBListFragment extends ListFragment {

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    listener.onListReady();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The listener must be set here because onActivityCreated and onListItemClick use it without
      // a null check.
      listener = (FragmentListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement BBListFragment.FragmentListener");
    }
  }

  @Override
  public void onListItemClick(ListView list, View view, int position, long id) {
    listener.onListItemSelected(list, view, position, id);
  }

  public interface FragmentListener {
    public void onListReady();

    public void onListItemSelected(ListView list, View view, int position, long id);
  }

  private FragmentListener listener;
}
