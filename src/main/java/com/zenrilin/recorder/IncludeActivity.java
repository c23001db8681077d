/*
 * Specializes the contact activity with DataSource.ContactTypeZeroSource, and restartAdvancedQuery
 * returns 0.
 */
package com.zenrilin.recorder;

public class IncludeActivity extends RecContactActivity {
	
	@Override
    protected int restartAdvancedQuery() {
    	return 0;
    }
    
	@Override
    protected DataSource createCursorProvider() {
    	return new DataSource.ContactTypeZeroSource();
    }
}
