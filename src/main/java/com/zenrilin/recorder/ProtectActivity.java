package com.zenrilin.recorder;

public class ProtectActivity extends RecContactActivity {
    @Override
    protected RecordDataSource createProtectAction() {
        return new RecordDataSource.ContactTypeTwoSource();
    }
    
    @Override
    protected int getRequestCode() {
        return 2;
    }
}
