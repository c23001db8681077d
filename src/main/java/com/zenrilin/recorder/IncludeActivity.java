package com.zenrilin.recorder;

/**
 * Contact screen variant using source type 0 and its data source.
 */
public class IncludeActivity extends RecContactActivity {
	
	@Override
    protected int getSourceType() {
    	return 0;
    }
    
	@Override
    protected RecordDataSource createDataSource() {
    	return new RecordDataSource.ContactTypeZeroSource();
    }
}
