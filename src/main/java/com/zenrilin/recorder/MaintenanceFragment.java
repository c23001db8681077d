package com.zenrilin.recorder;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

public class MaintenanceFragment extends ListFragment
{
  private BBListFragment.FragmentListener listener;

  @Override
  public void onActivityCreated(Bundle bundle)
  {
    super.onActivityCreated(bundle);
    // This relies on onAttach having set the listener, which happens before onActivityCreated.
    this.listener.onListReady();
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    try
    {
      // The host activity must implement FragmentListener, or attaching fails with a message
      // naming the activity.
      this.listener = ((BBListFragment.FragmentListener)activity);
      return;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException(activity.toString() + " must implement BBListFragment.FragmentListener");
    }
  }

  @Override
  public void onListItemClick(ListView listView, View view, int position, long id)
  {
    this.listener.onListItemSelected(listView, view, position, id);
  }
}
