package com.zenrilin.recorder;

/**
 * Overrides only the data source and the list mode of RecContactActivity.
 */
public class ExcludeActivity extends RecContactActivity
{
    @Override
    protected RecordDataSource createFilter()
    {
        return new RecordDataSource.ContactTypeOneSource();
    }

    @Override
    protected int getListMode()
    {
        return 1;
    }
}
