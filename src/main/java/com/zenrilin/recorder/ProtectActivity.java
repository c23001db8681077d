/*
 * Contact list screen that uses DataSource.ContactTypeTwoSource and returns 2 from
 * restartAdvancedQuery.
 */
package com.zenrilin.recorder;

public class ProtectActivity extends RecContactActivity {
    @Override
    protected DataSource createCursorProvider() {
        return new DataSource.ContactTypeTwoSource();
    }
    
    @Override
    protected int restartAdvancedQuery() {
        return 2;
    }
}
