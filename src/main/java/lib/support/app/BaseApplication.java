package lib.support.app;

import android.app.Application;

/**
 * Adds nothing to Application. BBApplication builds all behaviour on top of it.
 */
public class BaseApplication extends Application {
}
