package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Drive API's metadata buffer: the children of a folder. */
public class m {
    private final List<l> items;

    m(List<l> items) {
        this.items = new ArrayList<l>(items);
    }

    public int getCount() {
        return items.size();
    }

    public l get(int index) {
        return items.get(index);
    }

    public void release() {
        items.clear();
    }
}
