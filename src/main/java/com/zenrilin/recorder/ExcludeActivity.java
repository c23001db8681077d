/*
 * Gives RecContactActivity a ContactTypeOneSource cursor provider and a restartAdvancedQuery value
 * of 1.
 */
package com.zenrilin.recorder;

public class ExcludeActivity extends RecContactActivity
{
    @Override
    protected DataSource createCursorProvider()
    {
        return new DataSource.ContactTypeOneSource();
    }

    @Override
    protected int restartAdvancedQuery()
    {
        return 1;
    }
}
