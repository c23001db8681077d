package com.zenrilin.recorder;

/**
 * Fields are package-private with no accessors; callers read and write them directly.
 */
public class ValueHolder {

    /* package */ Object payload;
    /* package */ int typeCode;
    /* package */ int flags;
    /* package */ int retries;
    
}
