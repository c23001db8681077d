/*
 * Declares an activity that adds nothing beyond what it inherits from ActionBarActivity.
 */
package com.zenrilin.recorder;

public class HelpActivity extends ActionBarActivity {
}
