/*
 * Turns telephony broadcasts, boot and package-replaced events, and the app's own actions into
 * commands for RecordService. onReceive checks permissions and hands each intent to processIntent,
 * which updates the per-call state kept in RecordPrefs. RecordPrefs is an in-memory copy of shared
 * preferences that is written through on every change. A ringing or offhook event starts a
 * detector and a timer thread; when the timer ends it posts CALL_CONNECTED back through the main
 * handler, which starts recording, and an idle event posts CALL_IDLE, which saves the call
 * summary, clears the state and stops the service. The static volatile flags below link these
 * steps and must be reset by resetRecordingState or by CALL_IDLE before the next call.
 */
package com.zenrilin.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

/**
 * The receiver itself holds no instance state: everything it tracks lives in static fields here
 * and in RecordPrefs, so intents re-posted through postIntentDelayed see the same state as those
 * delivered by the system.
 */
public class RecordReceiver extends BroadcastReceiver {

  //----------------------------------------------------------------------------
  //- Static RecordReceiver variables
  //----------------------------------------------------------------------------

  public static final String ACTION_CALL_CONNECTED = "com.zenrilin.recorder.CALL_CONNECTED";
  /**
   * Posted by the PHONE_STATE idle branch; its handler saves the call summary, clears the per-call
   * state and sends the stop command.
   */
  public static final String ACTION_CALL_IDLE = "com.zenrilin.recorder.CALL_IDLE";
  /**
   * Handled only while EventThrottle.hasRecentFirstEvent() is true; the extra recordservice_rcdc
   * picks between a start and a stop command.
   */
  public static final String ACTION_MANUALLY_CONTROL = "com.zenrilin.recorder.MANUALLY_CONTROL";
  /**
   * Handled only while EventThrottle.hasRecentSecondEvent() is true; whether it starts anything
   * depends on the recordservice_clpp extra together with the connected-auto flag.
   */
  public static final String ACTION_RESTART_RECORDING = "com.zenrilin.recorder.RESTART_RECORDING";

  //----------------------------------------------------------------------------
  //- Static RecordReceiver constants
  //----------------------------------------------------------------------------

  // Call direction codes
  public static final int VALUE_NONE = -1;
  /**
   * Direction codes stored in RecordPrefs. DIRECTION_BOTH is the default and the value used when
   * no number was seen yet; the branches below replace it with INCOMING or OUTGOING once a number
   * settles it, and CALL_IDLE turns a BOTH that is still left into OUTGOING.
   */
  public static final int DIRECTION_INCOMING = 0;
  public static final int DIRECTION_OUTGOING = 1;
  public static final int DIRECTION_BOTH = 2;
  public static final int VALUE_3 = 3;
  public static final int VALUE_4 = 4;
  public static final int VALUE_5 = 5;
  public static final int VALUE_6 = 6;
  public static final int VALUE_7 = 7;
  public static final int VALUE_8 = 8;

  // Constants for state change commands
  public static final String EXTRA_IDLE_SOURCE = "idlsrc";
  /**
   * Values for the recordservice_rcdc extra sent to RecordService; postRecordCheck also sends the
   * code 6 in the same extra.
   */
  public static final int RCDC_START = 1;
  public static final int RCDC_STOP = 2;

  /**
   * Boolean extra on CALL_CONNECTED: true when the delay timer posted it, false when
   * requestManualRecord was called with false.
   */
  private static final String EXTRA_CONNECTED_TO = "connto";
  /**
   * Both time keys are read and written directly in shared preferences, not through RecordPrefs,
   * so clearPrefs does not reset them.
   */
  private static final String PREF_LAST_RECORDING_TIME = "pref_item_last_recording_time";
  private static final String PREF_LAST_MANUALREC_TIME = "pref_item_last_manualrec_time";
  /**
   * Set by startDelayedCheck and cleared only by resetRecordingState with isDelayCheckEnd true;
   * while it is set, a second startDelayedCheck call for the same call does nothing.
   */
  private static volatile boolean delayScheduled = false;
  /**
   * True once a detector was started for the current call; cleared by resetRecordingState with
   * isRecorderEnd true, and like delayScheduled it blocks startDelayedCheck.
   */
  private static volatile boolean recordStarted = false;
  /**
   * Route chosen by resolveRouteType (0 to 4) when the delayed check started; resetRecordingState
   * reads it later to decide which detector to stop.
   */
  private static volatile int pendingMode = 0;
  /**
   * Timer thread made by startDelayedCheck; resetRecordingState interrupts it so that the thread
   * ends without posting CALL_CONNECTED.
   */
  private static volatile Thread delayThread = null;
  /**
   * Time of the intent now being handled; every time stored in RecordPrefs during one
   * processIntent pass uses this single value.
   */
  private static volatile long lastEventTime = 0;
  /**
   * Keeps a single postRecordCheck chain running per call; see scheduleStatePoll.
   */
  private static volatile boolean postPending = false;

  //----------------------------------------------------------------------------
  //- Static RecordReceiver methods
  //----------------------------------------------------------------------------

  /** Dispatches incoming intents to the appropriate recording handler. */
  static void handleIntent(Intent intent) {
    // Entry point for intents re-posted through DelayedIntentTask; it skips the permission check
    // that onReceive does, because DelayedIntentTask makes its own check.
    processIntent(intent);
  }

  //-----------------------------------------------------------
  //- PROCESS INTENT
  //-----------------------------------------------------------
  private static void processIntent(Intent intent) {

    // Single dispatcher for every action. The order of steps matters: first the early returns,
    // then the preferences cache is loaded, then the service state is refreshed, then one branch
    // runs for the action. Each branch reads and writes RecordPrefs, so its results depend on what
    // earlier intents for the same call left there.
    String sAction = null;
    Bundle theExtras = null;
    String sExtra = null;

    if(intent != null) {
      sAction = intent.getAction();
      theExtras = intent.getExtras();
    }

    // A null intent leaves sAction null, so it ends here as well.
    if (sAction == null || sAction.length() == 0) {
      return;
    } // if action is null or empty

    // Telephony intents carry extras; ACTION_BOOT_COMPLETED and ACTION_MY_PACKAGE_REPLACED are
    // processed even with null extras.
    if (theExtras == null)
      if (sAction.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) == false
          && sAction.equalsIgnoreCase(Intent.ACTION_MY_PACKAGE_REPLACED) == false)
        return;

    // Bail out while the disclaimer preference still has its default value
    if (BBApplication.getPreferences().getInt("pref_item_disclaimer", 2) == 2)
      return;

    // Update last event time
    lastEventTime = System.currentTimeMillis();
    // lastEventTime is set before any branch runs, so ringing, offhook and idle stamps in one pass
    // all carry the same value.
    LogcatController.logStart(lastEventTime);

    // Refresh preferences
    RecordPrefs.loadPrefs();

    // Log everything except the state refresh intent
    if ((sAction.equalsIgnoreCase("com.zenrilin.recorder.STATE") == false)) {
      // The STATE action is skipped here and again at the end, so the frequent refresh posts leave
      // no starred and hashed log frame.
      DeviceUtils.logSeparator();
      RecordLog.logStarred("1");
      sExtra = RecordPrefs.isConnectedAuto() + ", " + RecordPrefs.isConnectedOutgoing()
          + ", " + RecordPrefs.isConnectedCheck();
      DeviceInfo.logDebugStub(sAction);
      DeviceInfo.logDebugStub(sExtra);
      RecordLog.logInfo(sAction);
      RecordLog.logInfo(sExtra);
    }

    // Determine the latest service state
    RecordService.updateServiceState();

    // Handle the intent according to the system intent being sent
    if (sAction.equalsIgnoreCase("android.intent.action.PHONE_STATE")
                  == true
        || sAction.equalsIgnoreCase("android.intent.action.PHONE_STATE2")
                  == true
        || sAction.equalsIgnoreCase("android.intent.action.PHONE_STATE_2")
                  == true
        || sAction.equalsIgnoreCase("android.intent.action.PHONE_STATE_EXT")
                  == true) {

      // Pull and log the call state
      sExtra = theExtras.getString("state");
      // If the state extra is missing, sExtra is null here and the equalsIgnoreCase calls below
      // are made on it.
      DeviceInfo.logDebugStub(sExtra);
      RecordLog.logInfo(sExtra);

      // Ringing: connectedOutgoing tells a ring that comes while a call is already tracked apart
      // from the first ring of a new call.
      if (sExtra.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING) == true) {
        // Handle incoming call ringing

        sExtra = theExtras.getString("incoming_number");

        // connectedOutgoing is set only by the OFFHOOK and CALL_CONNECTED branches, so here a call
        // is already under way. A number that differs from the stored one goes to the allowed list
        // instead of replacing the stored number.
        if (RecordPrefs.isConnectedOutgoing()) {
        	boolean debugIsPhoneNumberChanged = false;
        	if (sExtra != null && (sExtra.length() > 0)) {
        		// An empty stored number, or the eight-zero value, counts as unset, so the first
        		// real number fills it. An equal number settles the direction as incoming.
        		if (RecordPrefs.getPhoneNumber() == null
        				|| RecordPrefs.getPhoneNumber().length() == 0
                        || RecordPrefs.getPhoneNumber().equals("00000000"))
        		{
        			RecordPrefs.setPhoneNumber(sExtra);
        		} else {
        			if (RecordPrefs.getPhoneNumber().equals(sExtra)
                            == false)
        			{
        				RecordPrefs.addAllowedNumber(sExtra);
        				debugIsPhoneNumberChanged = true;
        			} else {
        				RecordPrefs.setDirection(DIRECTION_INCOMING);
        			}
                }
            } // if
            // A direction still at BOTH is narrowed to INCOMING unless this ring added a second
            // number; in that case BOTH stays, because two numbers were seen.
            if (RecordPrefs.getDirection() == DIRECTION_BOTH
                    && debugIsPhoneNumberChanged == false)
            {
              RecordPrefs.setDirection(DIRECTION_INCOMING);
            }

        } else {
          // First ring of a new call: pauses any clip playback, marks the call tracked and stamps
          // both times before the delayed check starts.
          ClipActivity debugStopPlayback = ClipActivity.getActiveInstance();
          if (debugStopPlayback != null)
            debugStopPlayback.pausePlayback();

          RecordPrefs.setConnectedAuto(true);
          RecordPrefs.setLastTime(lastEventTime);
          RecordPrefs.setCallTime(lastEventTime);
          RecordPrefs.setDirection(DIRECTION_INCOMING);
          if (sExtra != null && (sExtra.length() > 0)) {
              RecordPrefs.setPhoneNumber(sExtra);
          }
          // When the ring has no number, the eight-zero value is stored, so later checks find a
          // non-null number that they still treat as unset.
          if (RecordPrefs.getPhoneNumber() == null
              || RecordPrefs.getPhoneNumber().length() == 0)
          {
              RecordPrefs.setPhoneNumber("00000000");
          }

          // Schedule a delayed check for the incoming call
          RecordService.prepareService();
          startDelayedCheck();
        } // if (RecordPrefs.isConnectedOutgoing() == false)
        // Only the length and the last character of the number are logged, for example "- 11-7 -"
        // for an eleven-digit number ending in 7.
        if (RecordPrefs.getPhoneNumber() == null
            || RecordPrefs.getPhoneNumber().length() == 0
            || RecordPrefs.getPhoneNumber().equals("00000000") == true)
        {
          RecordLog.logInfo("- empty -");
        } else {
          RecordLog.logInfo("- " + RecordPrefs.getPhoneNumber().length()
              + "-" + RecordPrefs.getPhoneNumber().charAt(
                  RecordPrefs.getPhoneNumber().length() - 1) + " -");
        }

        // Display the floating record button
        scheduleCheckRecording();
        // Both schedulers are also called from OFFHOOK and NEW_OUTGOING_CALL; the delayed run in
        // scheduleCheckRecording and the postPending flag keep the repeats harmless.
        scheduleStatePoll();

      } else if (sExtra.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK) == true) {
        // Handle call offhook

        if (RecordPrefs.isConnectedAuto() == false)
        {
          // Offhook with no tracked call. If recording should begin at offhook and
          // NEW_OUTGOING_CALL already set direction 1, only the flag is set, so the stored number
          // and call time are kept. Otherwise the state is wiped and the call starts as BOTH with
          // the eight-zero number.
          if (BBApplication.getPreferences().getBoolean("pref_item_outgoing_begin_upon_offhook", false) && RecordPrefs.getDirection() == 1)
          {
            RecordPrefs.setConnectedAuto(true);
          } else {
            RecordPrefs.clearPrefs();
            RecordPrefs.setConnectedAuto(true);
            RecordPrefs.setLastTime(lastEventTime);
            RecordPrefs.setCallTime(lastEventTime);
            RecordPrefs.setDirection(DIRECTION_BOTH);
            RecordPrefs.setPhoneNumber("00000000");
          }
        }

        // Update connected status from incoming or outgoing number
		sExtra = theExtras.getString("incoming_number");
		// The extra key is built from two literals; the joined string is the outgoing-number extra
		// key of the platform.
		String sExtraTwo = theExtras.getString("android.intent.extra.PHONE_" + "NUMBER");
		int iExtraDir = DIRECTION_BOTH;
		String sExtraNumber = null;
		// The direction comes from which extras are present. Both present gives BOTH and uses the
		// incoming number; only incoming gives INCOMING; only the outgoing one gives OUTGOING. If
		// neither is present, sExtraNumber stays null and the block below is skipped.
		if ((sExtra != null && sExtra.length() > 0)
			|| (sExtraTwo != null && sExtraTwo.length() > 0)) {
			if (sExtra != null && sExtra.length() > 0
				&& sExtraTwo != null && sExtraTwo.length() > 0)
			{
				iExtraDir = DIRECTION_BOTH;
			} else if (sExtra != null && sExtra.length() > 0) {
				iExtraDir = DIRECTION_INCOMING;
			} else {
				iExtraDir = DIRECTION_OUTGOING;
			}
			if (iExtraDir == DIRECTION_OUTGOING) {
				sExtraNumber = sExtraTwo;
			} else {
				sExtraNumber = sExtra;
			}
		}

		// Same merge as in the ringing branch: fill an unset number, or add a different one to the
		// allowed list; BOTH is narrowed to the extras' direction only when no second number was
		// added.
		if (sExtraNumber != null && sExtraNumber.length() > 0) {
			boolean debugIsPhoneNumberChanged = false;
			if (RecordPrefs.getPhoneNumber() == null
					|| RecordPrefs.getPhoneNumber().length() == 0
                    || RecordPrefs.getPhoneNumber().equals("00000000"))
			{
				RecordPrefs.setPhoneNumber(sExtraNumber);
				RecordLog.logInfo("- " + RecordPrefs.getPhoneNumber().length()
						+ "-" + RecordPrefs.getPhoneNumber().charAt(
								RecordPrefs.getPhoneNumber().length() - 1) + " -");
			} else {
				if (RecordPrefs.getPhoneNumber().equals(sExtraNumber)
                        == false)
				{
					RecordPrefs.addAllowedNumber(sExtraNumber);
					debugIsPhoneNumberChanged = true;
				}
			}
			if (RecordPrefs.getDirection() == DIRECTION_BOTH
					&& debugIsPhoneNumberChanged == false)
			{
		    	RecordPrefs.setDirection(iExtraDir);
			}
		}
	    // An incoming call that goes offhook has been answered, so restartAfterAnswer may stop and
	    // restart a recording that began while the phone was ringing.
	    if (RecordPrefs.getDirection() == DIRECTION_INCOMING) {restartAfterAnswer(false);}

        // Update connected status from state and connect the recording service
        if (RecordPrefs.isConnectedOutgoing() == false)
        {
    		// The first offhook of a call picks how recording starts. Outgoing or undecided calls,
    		// and incoming calls with auto-detect off, get the detector and the timer. An incoming
    		// call with auto-detect on starts the service at once and ends the detector and timer
    		// through resetRecordingState.
    		RecordPrefs.setConnectedOutgoing(true);

              // Check the auto detect user preferences
              if (RecordPrefs.getDirection() == DIRECTION_OUTGOING ||
      	    			  RecordPrefs.getDirection() == DIRECTION_BOTH)
              {
                // connectedCheck is cleared so that the CALL_CONNECTED posted later by the timer
                // goes on to start the service.
                RecordPrefs.setConnectedCheck(false);
                RecordService.prepareService();
                startDelayedCheck();
              } else if (BBApplication.getPreferences().getBoolean("pref_item_incoming_auto_detect",true) == true) {
                // connectedCheck and restarted are set before the service starts, so a later
                // CALL_CONNECTED skips a second start and restartAfterAnswer does not restart this
                // recording.
                RecordPrefs.setConnectedCheck(true);
                RecordPrefs.setRestarted(true);
                startRecordingService();
                resetRecordingState(true, true, false);
              } else {
                RecordPrefs.setConnectedCheck(false);
                RecordService.prepareService();
                startDelayedCheck();
              }

        } // if (RecordPrefs.isConnectedOutgoing() == false)

        // Display the floating record button
        scheduleCheckRecording();
        // Same scheduling as in the ringing branch, so a call first seen at offhook still gets the
        // floating button and the poll chain.
        scheduleStatePoll();

      } else if (sExtra.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE) == true) {
        // Handle call idle

        RecordPrefs.setLastTime(lastEventTime);

        // At idle the extras are merged once more when any call flag is set, so a number that only
        // arrives with the idle broadcast still reaches the allowed list or the direction before
        // CALL_IDLE saves them.
        if (RecordPrefs.isConnectedAuto() || RecordPrefs.isConnectedCheck() ||
        	RecordPrefs.isConnectedOutgoing())
        {
        	String sExtraTwo = theExtras.getString("android.intent.extra.PHONE_" + "NUMBER");
            sExtra = theExtras.getString("incoming_number");
            int iExtraDir = DIRECTION_BOTH;
            String sExtraNumber = null;
            if ((sExtra != null && sExtra.length() > 0)
             	|| (sExtraTwo != null && sExtraTwo.length() > 0)) {
              if (sExtra != null && sExtra.length() > 0
            	  && sExtraTwo != null && sExtraTwo.length() > 0)
              {
            	iExtraDir = DIRECTION_BOTH;
              } else if (sExtra != null && sExtra.length() > 0) {
            	iExtraDir = DIRECTION_INCOMING;
              } else {
            	iExtraDir = DIRECTION_OUTGOING;
              }
              if (iExtraDir == DIRECTION_OUTGOING) {
            	sExtraNumber = sExtraTwo;
              } else {
            	sExtraNumber = sExtra;
              }
            }

            if (sExtraNumber != null && sExtraNumber.length() > 0) {
              boolean debugIsPhoneNumberChanged = false;
              if (RecordPrefs.getPhoneNumber() == null
            		  || RecordPrefs.getPhoneNumber().length() == 0
                      || RecordPrefs.getPhoneNumber().equals("00000000"))
              {
                RecordPrefs.setPhoneNumber(sExtraNumber);
                RecordLog.logInfo("- " + RecordPrefs.getPhoneNumber().length()
                    + "-" + RecordPrefs.getPhoneNumber().charAt(
                        RecordPrefs.getPhoneNumber().length() - 1) + " -");
              } else {
                if (RecordPrefs.getPhoneNumber().equals(sExtraNumber)
                        == false)
                {
                  RecordPrefs.addAllowedNumber(sExtraNumber);
                  debugIsPhoneNumberChanged = true;
                }
              }
              if (RecordPrefs.getDirection() == DIRECTION_BOTH
            		  && debugIsPhoneNumberChanged == false)
              {
            	RecordPrefs.setDirection(iExtraDir);
              }
            }
        }

        // The idle work is re-posted through the main handler as CALL_IDLE rather than run inline,
        // so it runs in its own processIntent pass after this one has finished.
        Intent i2 = new Intent();
  	    i2.setAction(ACTION_CALL_IDLE);
  	    i2.putExtra(EXTRA_IDLE_SOURCE, 1);
  	    postIntentDelayed(i2, 0);
      } // if (sExtra.equalsIgnoreCase( ... ) == true)

    } else if (sAction.equalsIgnoreCase(ACTION_CALL_IDLE) == true) {
      // The floating button is removed before anything else, even when no call flag is set.
      FloatingButton.destroy();	// Remove the floating record button

      // A direction still at BOTH at the end of a call is stored as OUTGOING, so saveLastCode
      // below never saves BOTH from this path.
      if (RecordPrefs.getDirection() == DIRECTION_BOTH)
    	  {RecordPrefs.setDirection(DIRECTION_OUTGOING);}
      RecordLog.logInfo(RecordLog.getDebugInfo(RecordPrefs.getDirection()));

      if (RecordPrefs.isConnectedAuto() || RecordPrefs.isConnectedCheck() ||
      	  RecordPrefs.isConnectedOutgoing())
      {
    		// saveLastCode must come before clearPrefs: it copies direction, number and allowed
    		// list into the last-call fields, which clearPrefs leaves alone. In the other order it
    		// would save the cleared values.
    		RecordPrefs.saveLastCode();
            RecordPrefs.clearPrefs();
            // With all three flags true this interrupts the timer thread, clears both guards and
            // stops whichever detector pendingMode selected.
            resetRecordingState(true, true, true);

    		// clearPrefs zeroed lastTime, so the idle time is written back unless RecordService
    		// still reports an active session.
    		if (RecordService.isSessionActive() == false) {
    			RecordPrefs.setLastTime(lastEventTime);
            }

    		RecordService.prepareService();
    		// The stop command goes out after the state is cleared, so the isConnectedAuto checks
    		// in the poll chain and in the restart thread see false from here on.
    		sendRecordStop();
      }

      // Clearing this lets the next call's scheduleStatePoll start a new chain even if the last
      // chain never saw connectedAuto turn false.
      postPending = false;

    } else if (sAction.equalsIgnoreCase(Intent.ACTION_NEW_OUTGOING_CALL) == true) {
      // Handle the outgoing call initial intent

      // Pull and assess the outgoing number; feature codes are ignored
      sExtra = theExtras.getString(Intent.EXTRA_PHONE_NUMBER);
      // Dialled codes that begin and end with '*' or '#' are ignored entirely, with no state
      // change and no poll.
      if (isFeatureCode(sExtra) == false) {

        // connectedOutgoing means offhook was already seen for this call. The dialled number fills
        // an unset number, or goes to the allowed list when it differs; an equal number settles
        // the direction as outgoing.
        if (RecordPrefs.isConnectedOutgoing()) {
        	boolean debugIsPhoneNumberChanged = false;
            if (sExtra != null && sExtra.length() > 0) {
            	if (RecordPrefs.getPhoneNumber() == null
                        || RecordPrefs.getPhoneNumber().length() == 0
                        || RecordPrefs.getPhoneNumber().equals("00000000"))
                {
                    RecordPrefs.setPhoneNumber(sExtra);
                } else {
                	if (RecordPrefs.getPhoneNumber().equals(sExtra)
                			== false)
                	{
                		RecordPrefs.addAllowedNumber(sExtra);
                		debugIsPhoneNumberChanged = true;
                	} else {
                		RecordPrefs.setDirection(DIRECTION_OUTGOING);
                	}
                }
            } // if

        	// As in the ringing branch, BOTH is narrowed only when no second number was added.
        	if (RecordPrefs.getDirection() == DIRECTION_BOTH &&
        			debugIsPhoneNumberChanged == false)
        	{
            	RecordPrefs.setDirection(DIRECTION_OUTGOING);
            }
        } else {
            // A new outgoing call: pauses playback, stamps both times, stores the dialled number,
            // or the eight-zero value when it is empty, and marks the direction as outgoing.
            ClipActivity debugStopPlayback = ClipActivity.getActiveInstance();
            if (debugStopPlayback != null)
              debugStopPlayback.pausePlayback();

        	// With begin-upon-offhook on, connectedAuto and the delayed check are held back here;
        	// the OFFHOOK branch then sets connectedAuto without wiping this state because the
        	// direction is 1.
        	boolean beginUponOffhook = BBApplication.getPreferences().getBoolean("pref_item_outgoing_begin_upon_offhook", false);
        	if (beginUponOffhook == false)
        	{RecordPrefs.setConnectedAuto(true);}
            RecordPrefs.setLastTime(lastEventTime);
            RecordPrefs.setCallTime(lastEventTime);
            RecordPrefs.setDirection(DIRECTION_OUTGOING);
            if (sExtra != null && sExtra.length() > 0) {
                RecordPrefs.setPhoneNumber(sExtra);
            }
            if (RecordPrefs.getPhoneNumber() == null
                || RecordPrefs.getPhoneNumber().length() == 0)
            {
                RecordPrefs.setPhoneNumber("00000000");
            }

            // Don't start the delayed check now if recording should begin upon offhook
            if(  beginUponOffhook == false)
            {
                // Schedule a delayed check for the outgoing call
                RecordService.prepareService();
                startDelayedCheck();
            }

        } // if (RecordPrefs.isConnectedOutgoing() == false)
        if (RecordPrefs.getPhoneNumber() == null
            || RecordPrefs.getPhoneNumber().length() == 0
            || RecordPrefs.getPhoneNumber().equals("00000000"))
        {
          RecordLog.logInfo("- empty -");
        } else {
          RecordLog.logInfo("- " + RecordPrefs.getPhoneNumber().length() + "-"
              + RecordPrefs.getPhoneNumber().charAt(RecordPrefs.getPhoneNumber().length() - 1)
              + " -");
        }

        // Only the poll is scheduled here; the floating button waits for the OFFHOOK or ringing
        // branches.
        scheduleStatePoll();
      } // if (isFeatureCode(sExtra) == false)

    } else if (sAction.equalsIgnoreCase(ACTION_CALL_CONNECTED) == true) {
      // Handle call connected

      // Pull the extras
      boolean connectedTo = theExtras.getBoolean(EXTRA_CONNECTED_TO);

      // Check the auto detect user preferences
      boolean hasAutoDetect = true;
      // Outgoing and undecided calls read the outgoing auto-detect preference; only direction
      // INCOMING reads the incoming one.
      if (RecordPrefs.getDirection() != DIRECTION_OUTGOING
          && RecordPrefs.getDirection() != DIRECTION_BOTH)
    	  {hasAutoDetect = BBApplication.getPreferences().getBoolean("pref_item_incoming_auto_detect", true);}
      else
    	  {hasAutoDetect = BBApplication.getPreferences().getBoolean("pref_item_outgoing_auto_detect", true);}

      // Which parts to reset depends on two flags. Auto-detect on with connectedTo false (detector
      // fired) ends both the timer and the detector. Auto-detect on with connectedTo true (timer
      // expired) ends only the timer and keeps the detector running. Auto-detect off with
      // connectedTo true ends both. Auto-detect off with connectedTo false ends only the detector.
      resetRecordingState((hasAutoDetect == true) || (connectedTo == true),
                          (hasAutoDetect == false) || (connectedTo == false),
                          false);

      if (RecordPrefs.isConnectedAuto()) {

    	// Runs before the start checks below, so a restart of an already running recording is
    	// decided on the flags as they were before this CALL_CONNECTED.
    	restartAfterAnswer(connectedTo);

        // connectedCheck makes the start below happen once per call; later CALL_CONNECTED intents
        // only reset detectors and may trigger restartAfterAnswer.
        if (RecordPrefs.isConnectedCheck() == false)
        {
          if (RecordPrefs.isConnectedOutgoing() == false) {
        	RecordPrefs.setConnectedOutgoing(true);
            // Display the floating record button
          	scheduleCheckRecording();
            scheduleStatePoll();
          } // if (RecordPrefs.isConnectedOutgoing() == false)
          RecordPrefs.setConnectedCheck(true);

          // Like the idle branch, the start time is refreshed only when no session is active, so
          // an ongoing session keeps its original time.
          if (RecordService.isSessionActive() == false) {
        	RecordPrefs.setLastTime(lastEventTime);
          }
          RecordService.prepareService();
          startRecordingService();
        } // if (RecordPrefs.isConnectedCheck() == false)
      } // if (RecordPrefs.isConnectedAuto())

    } else if (sAction.equalsIgnoreCase(ACTION_MANUALLY_CONTROL) == true) {
      // Handle an intent to manually start or stop recording
      if (EventThrottle.hasRecentFirstEvent() == true) {

        // Pull the record code and create a new intent
        int checkRecordCode = theExtras.getInt("com.zenrilin.recorder.recordservice_rcdc");
        // Only the code is copied from the incoming extras; the other extras depend on whether a
        // call is being tracked.
        Intent recServiceIntent = new Intent(BBApplication.getAppContext(), RecordService.class);
        recServiceIntent.putExtra("com.zenrilin.recorder.recordservice_rcdc", checkRecordCode);

        // A manual start outside a tracked call sends clpt 1 with no number or direction. Inside a
        // call it sends clpt 0 with the call's number and direction, records the manual start time
        // and marks the throttle's third event.
        if (checkRecordCode == RCDC_START) {
          RecordService.prepareService();
          recServiceIntent.putExtra("com.zenrilin.recorder.recordservice_sttr", 3);
          if (RecordPrefs.isConnectedAuto() == false) {
            RecordPrefs.setLastTime(lastEventTime);
            recServiceIntent.putExtra("com.zenrilin.recorder.recordservice_clpt", 1);
          } else {
            setLastManualRecordTime(lastEventTime);
            if (RecordService.isSessionActive() == false) {
              RecordPrefs.setLastTime(lastEventTime);
            }
            recServiceIntent.putExtra("com.zenrilin.recorder.recordservice_clpt", 0);
            recServiceIntent.putExtra("com.zenrilin.recorder.recordservice_tlnm",
                RecordPrefs.getPhoneNumber());
            recServiceIntent.putExtra("com.zenrilin.recorder.recordservice_dire",
                RecordPrefs.getDirection());
            EventThrottle.markThirdEvent();
          }
        } else {
          // Any code other than RCDC_START is sent as the same code with stpr 3, and the last time
          // is stamped.
          RecordPrefs.setLastTime(lastEventTime);
          recServiceIntent.putExtra("com.zenrilin.recorder.recordservice_stpr", 3);
        } // if

        // Send the intent to the service
        sendToService(recServiceIntent);
      } // if (EventThrottle.hasRecentFirstEvent() == true)

    } else if (sAction.equalsIgnoreCase(ACTION_RESTART_RECORDING) == true) {
      // Handle an intent to restart recording according to the call state

      if (EventThrottle.hasRecentSecondEvent() == true) {

				// A restart is sent only in two cases: no tracked call with clpp 1, or a tracked
				// call with clpp 0. Any other pairing sends nothing.
				int newRecordIntent = 0;

				Intent recServiceIntent = new Intent(BBApplication.getAppContext(), RecordService.class);
				// Unlike the manual path, this start carries a 50 delay value for the service.
				recServiceIntent.putExtra("com.zenrilin.recorder.bbintentservice_msg_delay", 50);
				recServiceIntent.putExtra("com.zenrilin.recorder.recordservice_rcdc", RCDC_START);
				recServiceIntent.putExtra("com.zenrilin.recorder.recordservice_sttr", 4);

        // getInt returns 0 when the extra is missing, so a restart without clpp inside a tracked
        // call takes the second branch.
        int newClipPlay = theExtras.getInt("com.zenrilin.recorder.recordservice_clpp");
        if (RecordPrefs.isConnectedAuto() == false && newClipPlay == 1) {
					recServiceIntent.putExtra("com.zenrilin.recorder.recordservice_clpt", 1);
					newRecordIntent = 1;
        } else if (RecordPrefs.isConnectedAuto() == true
            && newClipPlay == 0) {
					recServiceIntent.putExtra("com.zenrilin.recorder.recordservice_clpt", 0);
					recServiceIntent.putExtra("com.zenrilin.recorder.recordservice_tlnm", RecordPrefs.getPhoneNumber());
					recServiceIntent.putExtra("com.zenrilin.recorder.recordservice_dire", RecordPrefs.getDirection());
  		    	EventThrottle.markFourthEvent();
  		    	newRecordIntent = 1;
  		    }

				// Send the intent to the service
				if (newRecordIntent == 1) {
					// The last time is updated only when no session is active, as in
					// CALL_CONNECTED and CALL_IDLE.
					if (RecordService.isSessionActive() == false) {
						RecordPrefs.setLastTime(lastEventTime);
					}

				  RecordService.prepareService();
					sendToService(recServiceIntent);
				}
			} // if (EventThrottle.hasRecentSecondEvent() == true)

  	} else if (sAction.equalsIgnoreCase("com.zenrilin.recorder.STATE") == true) {
  		// The STATE action only refreshes the floating button; it writes no call state.
  		FloatingButton.refresh();

    } else if (sAction.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) == true) {
  		// On boot the service state is restored and, from API 21, the cloud job is scheduled.
  		RecordService.restoreState(false);
  		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
  			CloudJobService.scheduleJob(true);
  		}

		} else if (sAction.equalsIgnoreCase(Intent.ACTION_MY_PACKAGE_REPLACED) == true) {
  		// After an app update the prompted flag is set and the service is reset before the state
  		// is restored.
  		RecordPrefs.setPromptedPref(true);
  		RecordService.resetAfterUpdate();
  		RecordService.restoreState(false);

		} // if

    // Closes the log frame opened near the top, with the same STATE exception.
    if (sAction.equalsIgnoreCase("com.zenrilin.recorder.STATE") == false)
    {
      RecordLog.logHashed("1");
      DeviceUtils.logDoubleSeparator();
    }

  }

  //-----------------------------------------------------------
  //- GET LAST RECORDED NUMBERS - STATIC METHOD
  //-----------------------------------------------------------
  public static String[] getLastRecordedNumbers() {
	  // Numbers saved from the previous call's allowed list by saveLastCode, split on the "||"
	  // separator.
	  return RecordPrefs.getLastAllowedList();
  }

  //-----------------------------------------------------------
  //- GET LAST CALL DIRECTION - STATIC METHOD
  //-----------------------------------------------------------
  public static int getLastCallDirection() {
    // Direction saved by saveLastCode at the end of the previous call; BOTH when no call has ended
    // since the preference was created.
    return RecordPrefs.getLastCode();
  }

  //-----------------------------------------------------------
  //- GET TIME OF THE LAST MANUAL RECORDING - STATIC METHOD
  //-----------------------------------------------------------
  public static long getLastManualRecordTime()
  {
	  // 0 when no manual start inside a call has ever been recorded.
	  return BBApplication.getPreferences().getLong(PREF_LAST_MANUALREC_TIME,
			  0);
  }

  //-----------------------------------------------------------
  //- GET LAST PHONE NUMBER - STATIC METHOD
  //-----------------------------------------------------------
  public static String getLastPhoneNumber() {
    // Number saved at the last CALL_IDLE; null when none was saved.
    return RecordPrefs.getLastPhone();
  }

  //-----------------------------------------------------------
  //- GET TIME OF THE LAST RECORDED CALL - STATIC METHOD
  //-----------------------------------------------------------
  public static long getLastRecordingTime() {
	  // 0 until setLastRecordingTime is first called.
	  return BBApplication.getPreferences().getLong(PREF_LAST_RECORDING_TIME,
			  0);
  }

  //-----------------------------------------------------------
  //- GET LAST CALL TIME - STATIC METHOD
  //-----------------------------------------------------------
  public static long getLastCallTime() {
    // Returns lastEventTime of the latest handler that stamped it, or 0 right after clearPrefs.
    return RecordPrefs.getLastTime();
  }

  //-----------------------------------------------------------
  //- GET RECORD PHONE NUMBER - STATIC METHOD
  //-----------------------------------------------------------
  public static String getPhoneNumber() {
	  // May return the eight-zero value, which the branches above treat as unset.
	  return RecordPrefs.getPhoneNumber();
  }

  //-----------------------------------------------------------
  //- IS PROMPTED - STATIC METHOD
  //-----------------------------------------------------------
  public static boolean isPrompted()
  {
	  // Cleared by clearPrefs at the end of each call and set again after a package update.
	  return RecordPrefs.isPromptedPref();
  }

  //-----------------------------------------------------------
  //- RECORDING STATUS - STATIC METHOD
  //-----------------------------------------------------------
  public static boolean isNotRecording() {
	  // Both status methods report the connected-auto flag, that is, whether a call is being
	  // tracked, not whether RecordService is writing audio.
	  return ! RecordPrefs.isConnectedAuto();
  }

  //-----------------------------------------------------------
  //- RECORDING STATUS - STATIC METHOD
  //-----------------------------------------------------------
  public static boolean isRecording() {
	  // True from the first ring or dial until CALL_IDLE clears the state.
	  return RecordPrefs.isConnectedAuto();
  }

  //-----------------------------------------------------------
  //- GET ALLOWED NUMBERS - STATIC METHOD
  //-----------------------------------------------------------
  public static String[] getAllowedNumbers() {
    // Extra numbers seen during the current call, empty after clearPrefs.
    return RecordPrefs.getAllowedList();
  }

  //-----------------------------------------------------------
  //- SET TIME OF THE LAST RECORDED CALL - STATIC METHOD
  //-----------------------------------------------------------
  public static void setLastRecordingTime(long time) {
    // apply() stores the value in memory at once and writes it to disk later.
    BBApplication.getPreferences().edit().putLong(PREF_LAST_RECORDING_TIME, time).apply();
  }

  //-----------------------------------------------------------
  //- SET TIME OF THE LAST MANUAL RECORDING
  //-----------------------------------------------------------
  private static void setLastManualRecordTime(long time) {
    // Called only from the manual-control start inside a tracked call.
    BBApplication.getPreferences().edit().putLong(PREF_LAST_MANUALREC_TIME, time).apply();
  }

  //-----------------------------------------------------------
  //- ON RECEIVE
  //-----------------------------------------------------------
  @Override
  public void onReceive(Context context, Intent intent) {
    // The application context is set before any helper uses it. Without the required permissions
    // the intent is dropped and only the missing permission names are logged.
    BBApplication.initFromContext(context);
    if (DeviceUtils.areAllRequiredGranted(false)) {
      processIntent(intent);
    } else {
      HardwareLogger.writeInBackground(DeviceUtils.getPermissionNamesString(true, true), true);
    }
  }

  //-----------------------------------------------------------
  //- IS FEATURE CODE - STATIC METHOD
  //- (numbers that begin and end with '*' or '#')
  //-----------------------------------------------------------
  public static boolean isFeatureCode(String number) {
    // Needs a non-empty string whose first and last characters are each '*' or '#'. For example
    // "*#06#" gives true, "*123" gives false, and a single "#" gives true because it is both the
    // first and the last character.
    if (number != null && number.length() > 0) {
      char first = number.charAt(0);
      char last = number.charAt(number.length() - 1);
      if ((first == '*' || first == '#') && (last == '*' || last == '#')) {
        return true;
      }
    }
    return false;
  }

  //-----------------------------------------------------------
  //- REQUEST MANUAL RECORD - STATIC METHOD
  //- Posts a CALL_CONNECTED intent; returns true if the call
  //- was not yet checked as connected.
  //-----------------------------------------------------------
  public static boolean requestManualRecord(boolean connectedTo) {
    // Acts only while a call is tracked and recordCheck is false. A call with false sets
    // recordCheck, so later calls do nothing until clearPrefs, while calls with true may repeat.
    // It returns true only when the service has not yet been started for the call, and in both
    // cases it posts CALL_CONNECTED with the flag.
    boolean isAuto = RecordPrefs.isConnectedAuto();
    boolean result = false;
    if (isAuto && !RecordPrefs.isRecordCheck()) {
      if (!connectedTo) {
        RecordPrefs.setRecordCheck(true);
      }
      if (!RecordPrefs.isConnectedCheck()) {
        if (connectedTo) {
          RecordLog.logInfo("-!-");
        }
        result = true;
      }
      Intent i2 = new Intent();
      i2.setAction(ACTION_CALL_CONNECTED);
      i2.putExtra(EXTRA_CONNECTED_TO, connectedTo);
      postIntentDelayed(i2, 0);
    }
    return result;
  }

  //-----------------------------------------------------------
  //- POST INTENT DELAYED - STATIC METHOD
  //-----------------------------------------------------------
  /** Posts an Intent to the main handler queue after the specified delay. */
  public static void postIntentDelayed(Intent intent, long delay)
  {
    // The task re-checks permissions when it runs, since they may have changed during the delay.
    final DelayedIntentTask task = new DelayedIntentTask(intent);

    try {
      // A delay of 0 still defers the intent until the current main-thread work is done.
      BBApplication.getMainHandler().postDelayed(task, delay);
    } catch (Exception ex) {}
  }

  //-----------------------------------------------------------
  //- SCHEDULE CHECK RECORDING
  //-----------------------------------------------------------
  private static void scheduleCheckRecording() {
    // After one second the button is shown only if the call is still tracked, so a call that ended
    // in that second shows no button.
    Runnable task = new Runnable() {
      public void run() {
        if (RecordPrefs.isConnectedAuto())
          FloatingButton.show();
      }
    };

    try {
      BBApplication.getMainHandler().postDelayed(task, 1000);
    } catch (Exception ex) {}
  }

  //-----------------------------------------------------------
  //- START RECORDING SERVICE
  //-----------------------------------------------------------
  private static void startRecordingService()
  {
    // Starts recording for the current call with start reason 1 and the call's number and
    // direction, after the optional speakerphone step.
    boolean fixSpeakeron = BBApplication.getPreferences().getBoolean("pref_item_fix_speakeron",
        false);
    boolean isSpeakerOn = BBApplication.getAudioManager().isSpeakerphoneOn();

    // Set speakerphone on once the audio mode indicates a call

	  if (fixSpeakeron == true && isSpeakerOn == false) {
		  // Waits up to three times 100 ms for the audio mode to show a call, about 300 ms in all.
		  // It leaves early on MODE_IN_CALL, or on mode 4 when the manufacturer string matches.
		  for (int i = 0; i < 3; i++) {
			  int sdkAudioModCommunication = BBApplication.getAudioManager().getMode();

			  if (sdkAudioModCommunication == AudioManager.MODE_IN_CALL ||
					  (Build.MANUFACTURER.toLowerCase().contains("samsung") &&
							  sdkAudioModCommunication == 4)) {
			  	break;
			  } else {
			  	try {
			  		Thread.sleep(100);
			  	} catch (Exception ex) {}
			  }
		}

		// fixSpeakeron is always true inside this block, so this turns the speakerphone on even if
		// the call mode never appeared.
		BBApplication.getAudioManager().setSpeakerphoneOn(fixSpeakeron);
	  }

    Intent serviceIntent = new Intent(BBApplication.getAppContext(), RecordService.class);
	  // updateServiceState() decides the delay value: 200 when it returns true, otherwise 100.
	  if (RecordService.updateServiceState()) {
    	serviceIntent.putExtra("com.zenrilin.recorder.bbintentservice_msg_delay", 200);
	  } else {
		  	serviceIntent.putExtra("com.zenrilin.recorder.bbintentservice_msg_delay", 100);
    }
    serviceIntent.putExtra("com.zenrilin.recorder.recordservice_rcdc", RCDC_START);
    serviceIntent.putExtra("com.zenrilin.recorder.recordservice_sttr", 1);
    serviceIntent.putExtra("com.zenrilin.recorder.recordservice_clpt", 0);
    serviceIntent.putExtra("com.zenrilin.recorder.recordservice_tlnm", RecordPrefs.getPhoneNumber());
    serviceIntent.putExtra("com.zenrilin.recorder.recordservice_dire", RecordPrefs.getDirection());

    sendToService(serviceIntent);
  }

  //-----------------------------------------------------------
  //- START DELAYED CHECK
  //-----------------------------------------------------------
  private static void startDelayedCheck()
  {
    // Runs once per call: both guards stay set until resetRecordingState clears them, and a second
    // ring or offhook on the same call returns here.
    if (delayScheduled == true || recordStarted == true) { return; }

    DeviceUtils.logSeparator();
    RecordLog.logStarred("2");
    // The route is fixed now from the current direction and preferences; resetRecordingState later
    // relies on this stored value.
    pendingMode = resolveRouteType(RecordPrefs.getDirection());
    // && binds tighter than ||, so this reads as 1, or 2 with detection support, or 3, or 4. Route
    // 0, or 2 without support, starts no detector and leaves recordStarted false.
    if ((pendingMode == 1) ||
        (pendingMode == 2) &&
        	(RecordService.isDetectionSupported())
        ||
        (pendingMode == 3) ||
        (pendingMode == 4))
    {
      if (pendingMode == 1 || pendingMode == 2) {
        // Routes 1 and 2 start from 50 ms before the stored call time, so entries logged right at
        // the call's start are included.
        LogcatHelper.startRadioRecording(
        		pendingMode == 1, RecordPrefs.getCallTime() - 50);
      } else {
        // Routes 3 and 4 go to LogcatController with a 120000 value, that is 120 s if it is in
        // milliseconds.
        LogcatController.startRadioLog(
        		pendingMode == 4, 120000);
      }
      recordStarted = true;
    }

    // Set even when no detector started, so the timer thread below runs once per call.
    delayScheduled = true;

    final Runnable delayStartRunnable = new Runnable() {
      public void run()
      {
        DeviceUtils.setBoostPriority();
        // The delay comes from getDelaySeconds, which is at least 1. For example 10 seconds
        // becomes a 10000 ms sleep.
        long delay = getDelaySeconds(RecordPrefs.getDirection()) * 1000;
        boolean delayComplete = false;
        // The loop runs once. An interrupt from resetRecordingState breaks out with delayComplete
        // false, so no CALL_CONNECTED is posted; any other exception counts as complete.
        do {
          try {
            Thread.sleep(delay);
            delayComplete = true;
          } catch (InterruptedException ex) {
            delayComplete = false;
            break;
		  } catch (Exception ex) {
            delayComplete = true;
          }
        } while (delayComplete == false);
        // On timeout it posts CALL_CONNECTED with connectedTo true, which starts recording if the
        // detector has not already done so.
        if(delayComplete == true) requestManualRecord(true);
      }
    };

    // The thread is stored so that resetRecordingState can interrupt it.
    delayThread = new Thread (delayStartRunnable);
    delayThread.start();
    RecordLog.logHashed("2");
    DeviceUtils.logDoubleSeparator();
  }

  //-----------------------------------------------------------
  //- SEND RECORD STOP - METHOD
  //-----------------------------------------------------------
  private static void sendRecordStop() {
    // Stop command with reason 2, sent by CALL_IDLE.
    Intent serviceIntent = new Intent(BBApplication.getAppContext(), RecordService.class);
    serviceIntent.putExtra("com.zenrilin.recorder.recordservice_rcdc", RCDC_STOP);
    serviceIntent.putExtra("com.zenrilin.recorder.recordservice_stpr", 2);
		sendToService(serviceIntent);
  }

  //-----------------------------------------------------------
  //- SCHEDULE SINGLE RECORD-CHECK POST
  //-----------------------------------------------------------
  private static void scheduleStatePoll() {
    // postPending keeps a single poll chain per call; CALL_IDLE or a chain that finds no tracked
    // call clears it.
    if (postPending) return;
    // The flag is set before the first post, so a second call in the same handler pass returns at
    // the check above.
    postPending = true;
    postRecordCheck();
  }

  //-----------------------------------------------------------
  //- POST RECORD CHECK
  //-----------------------------------------------------------
  private static void postRecordCheck() {
    // The task re-posts itself every 400 ms until RecordService.isReady(false). It then sends code
    // 6 once with a delay value of 5, and the chain ends. If the call stops being tracked first,
    // it clears postPending and stops.
    Runnable task = new Runnable() {
      public void run() {
        if (!RecordPrefs.isConnectedAuto()) {
          postPending = false;
          return;
        } // if
        // There is no retry limit: while the call stays tracked and the service is not ready, a
        // new post is made every 400 ms.
        if (!RecordService.isReady(false)) {
          postRecordCheck();
          return;
        } // if

        Intent rcIntent = new Intent(
            BBApplication.getAppContext(), RecordService.class);
        rcIntent.putExtra("com.zenrilin.recorder.recordservice_rcdc", 6);
        rcIntent.putExtra("com.zenrilin.recorder.bbintentservice_msg_delay", 5);
        sendToService(rcIntent);
      }
    };

    try {
      BBApplication.getMainHandler().postDelayed(task, 400);
    } catch (Exception ex) {}
  }

  //----------------------------------------------------------------------------
  //- Static DelayedIntentTask implementation
  //----------------------------------------------------------------------------
  private static class DelayedIntentTask implements Runnable
  {
    /**
     * Holds an intent for a later handler pass; the intent is passed on to handleIntent unchanged.
     */
    private Intent intent = null;

    public DelayedIntentTask(Intent tskIntent)
    {
      intent = tskIntent;
    }

    public void run()
    {
      // Same permission gate as onReceive, applied when the task runs rather than when it was
      // posted.
      if (DeviceUtils.areAllRequiredGranted(false) == false) {
        HardwareLogger.writeInBackground(DeviceUtils.getPermissionNamesString(true, true), true);
        return;
    	} // if

      RecordReceiver.handleIntent(intent);
    }
  } // class DelayedIntentTask


  //- GET CALL DIRECTION - METHOD
  public static int getCallDirection() {
  	// Current call's direction, read through the RecordPrefs cache.
  	return RecordPrefs.getDirection();
  }

  //- SET PROMPTED - METHOD
  public static void setPrompted(boolean bPrompted) {
  	// Writes through to the prompted preference; the next clearPrefs resets it to false.
  	RecordPrefs.setPromptedPref(bPrompted);
  }

  //----------------------------------------------------------------------------
  //- Static RecordReceiver helper classes
  //----------------------------------------------------------------------------

  //----------------------------------------------------------------------------
  //-- Recording Preferences singleton implementation
  //-- All methods are static; callers use the class directly: RecordPrefs.getDirection()
  //----------------------------------------------------------------------------
  private static class RecordPrefs
  {

    // Preference keys
    private static final String KEY_LAST_TIME = "pref_item_skeleton_rr_lt";
    /**
     * Keys for the per-call state. Only the last-code, last-phone and last-allowed keys survive
     * clearPrefs.
     */
    private static final String KEY_CALL_TIME = "pref_item_skeleton_rr_ct";
    private static final String KEY_DIRECTION =
        "pref_item_skeleton_rr_cd";
    private static final String KEY_PHONE_NUMBER =
        "pref_item_skeleton_rr_pn";
    private static final String KEY_ALLOWED_NUMBERS =
        "pref_item_skeleton_rr_an";
    private static final String KEY_CONNECTED_AUTO =
        "pref_item_skeleton_rr_ca";
    private static final String KEY_CONNECTED_OUTGOING =
        "pref_item_skeleton_rr_co";
    private static final String KEY_CONNECTED_CHECK =
        "pref_item_skeleton_rr_cc";
    private static final String KEY_RECORD_CHECK =
        "pref_item_skeleton_rr_rc";
    private static final String KEY_RESTARTED =
        "pref_item_skeleton_rr_rr";
    private static final String KEY_LAST_CODE =
        "pref_item_skeleton_rr_lc";
    private static final String KEY_LAST_PHONE =
        "pref_item_skeleton_rr_lp";
    private static final String KEY_LAST_ALLOWED =
        "pref_item_skeleton_rr_la";
    private static final String KEY_PROMPTED =
        "pref_item_skeleton_rr_pr";
    /**
     * Joins the allowed numbers into one stored string, for example "111||222"; splitTokens splits
     * it back the same way.
     */
    private static final String SEPARATOR = "||";


    // Whether the values below have been loaded from the preferences
    private static volatile boolean loaded = false;
    /**
     * Static copies of the stored values. Each getter calls loadPrefs first, so the first access
     * from any path fills them, and each setter writes both the field and the preference.
     */
    private static volatile long lastTime = 0;
    private static volatile long callTime = 0;
    private static volatile int direction = DIRECTION_BOTH;
    private static volatile String phoneNumber = null;
    private static volatile String allowedNumbers = null;
    private static volatile boolean connectedAuto = false;
    private static volatile boolean connectedOutgoing = false;
    private static volatile boolean connectedCheck = false;
    private static volatile boolean recordCheck = false;
    private static volatile boolean restarted = false;
    private static volatile int lastCode = DIRECTION_BOTH;
    private static volatile String lastPhone = null;
    private static volatile String lastAllowedList = null;
    private static volatile boolean prompted = false;


    // ------------------------
    // GET ALLOWED LIST
    // Returns: Array of allowed telephone numbers
    // ------------------------
    public static String[] getAllowedList()
    {
      // splitTokens gets null after clearPrefs or before any number was added; what it returns
      // then depends on that helper.
      loadPrefs();
      return DeviceUtils.splitTokens(allowedNumbers, SEPARATOR);
    }

    // ------------------------
    // GET DIRECTION
    // Returns: Registered call direction
    // ------------------------
    public static int getDirection()
    {
      loadPrefs();
  	  return direction;
  	}

    // ------------------------
    // GET CALL TIME
    // Returns: Time that call was recorded
    // ------------------------
    public static long getCallTime()
    {
      loadPrefs();
      return callTime;
    }

    // ------------------------
    // LOAD PREFERENCES
    // ------------------------
    public static void loadPrefs()
    {
      // loaded is never reset, so storage is read once per class load; after that the static
      // fields are the source for every getter, even when processIntent calls this again.
      if (loaded == true) return;
      loaded = true;
      lastTime = BBApplication.getPreferences().getLong(KEY_LAST_TIME, 0);
      callTime = BBApplication.getPreferences().getLong(KEY_CALL_TIME, 0);
      direction = BBApplication.getPreferences().getInt(KEY_DIRECTION,
          DIRECTION_BOTH);
      phoneNumber = BBApplication.getPreferences().getString(KEY_PHONE_NUMBER,
          null);
      allowedNumbers = BBApplication.getPreferences().getString(KEY_ALLOWED_NUMBERS, null);
      connectedAuto = BBApplication.getPreferences().getBoolean(KEY_CONNECTED_AUTO,  false);
      connectedOutgoing = BBApplication.getPreferences().getBoolean(KEY_CONNECTED_OUTGOING, false);
      connectedCheck = BBApplication.getPreferences().getBoolean(KEY_CONNECTED_CHECK,  false);
      recordCheck = BBApplication.getPreferences().getBoolean(KEY_RECORD_CHECK,  false);
      restarted = BBApplication.getPreferences().getBoolean(KEY_RESTARTED,  false);
      lastCode = BBApplication.getPreferences().getInt(KEY_LAST_CODE, DIRECTION_BOTH);
      lastPhone = BBApplication.getPreferences().getString(KEY_LAST_PHONE, null);
      lastAllowedList = BBApplication.getPreferences().getString(KEY_LAST_ALLOWED, null);
      prompted = BBApplication.getPreferences().getBoolean(KEY_PROMPTED, false);
    }

    // ------------------------
    // SAVE LAST CODE
    // ------------------------
    public static void saveLastCode()
    {
      loadPrefs();
      // Copies the live values into the last-call fields and stores each one with its own editor
      // commit.
      lastCode = direction;
      lastPhone = phoneNumber;
      lastAllowedList = allowedNumbers;
      BBApplication.getPreferences().edit().putInt(KEY_LAST_CODE, lastCode).apply();
      BBApplication.getPreferences().edit().putString(KEY_LAST_PHONE, lastPhone).apply();
      BBApplication.getPreferences().edit().putString(KEY_LAST_ALLOWED, lastAllowedList).apply();
    }

    // ------------------------
    // IS CONNECTED AUTO
    // ------------------------
    public static boolean isConnectedAuto()
    {
      loadPrefs();
      return connectedAuto;
    }

    // ------------------------
    // IS CONNECTED CHECK
    // ------------------------
    public static boolean isConnectedCheck()
    {
      loadPrefs();
      return connectedCheck;
    }

    // ------------------------
    // IS CONNECTED OUTGOING
    // ------------------------
    public static boolean isConnectedOutgoing()
    {
      loadPrefs();
      return connectedOutgoing;
    }

    // ------------------------
    // IS RECORD CHECK
    // ------------------------
    public static boolean isRecordCheck()
    {
      loadPrefs();
      return recordCheck;
    }

    // ------------------------
    // IS PROMPTED
    // ------------------------
    public static boolean isPromptedPref()
    {
      loadPrefs();
      return prompted;
    }

    // ------------------------
    // IS RESTARTED
    // ------------------------
    public static boolean isRestarted() {
      loadPrefs();
      return restarted;
    }

    // ------------------------
    // GET LAST ALLOWED LIST
    // Returns: Array of allowed telephone numbers
    // ------------------------
    public static String[] getLastAllowedList()
    {
      loadPrefs();
      return DeviceUtils.splitTokens(lastAllowedList, SEPARATOR);
    }

    // ------------------------
    // GET LAST CODE
    // Returns: Registered last call direction
    // ------------------------
    public static int getLastCode()
    {
      loadPrefs();
      return lastCode;
    }

    // ------------------------
    // GET LAST PHONE NUMBER
    // Returns: Phone number of the last call
    // ------------------------
    public static String getLastPhone()
    {
      loadPrefs();
      return lastPhone;
    }

    // ------------------------
    // GET LAST TIME
    // Returns: Time of the last call event
    // ------------------------
    public static long getLastTime()
    {
      loadPrefs();
      return lastTime;
    }

    // ------------------------
    // GET PHONE NUMBER
    // Returns: Phone number involved in the call
    // ------------------------
    public static String getPhoneNumber()
    {
      loadPrefs();
      return phoneNumber;
    }

    // ------------------------
    // CLEAR PREFERENCES
    // ------------------------
    public static void clearPrefs()
    {
      loadPrefs();
      // Resets every live value to its default in memory and removes its key. The three last-call
      // values are left as they are.
      lastTime = 0;
      callTime = 0;
      direction = DIRECTION_BOTH;
      phoneNumber = null;
      allowedNumbers = null;
      connectedAuto = false;
      connectedOutgoing = false;
      connectedCheck = false;
      recordCheck = false;
      restarted = false;
      prompted = false;
      BBApplication.getPreferences().edit().remove(KEY_LAST_TIME).apply();
      BBApplication.getPreferences().edit().remove(KEY_CALL_TIME).apply();
      BBApplication.getPreferences().edit().remove(KEY_DIRECTION).apply();
      BBApplication.getPreferences().edit().remove(KEY_PHONE_NUMBER).apply();
      BBApplication.getPreferences().edit().remove(KEY_ALLOWED_NUMBERS).apply();
      BBApplication.getPreferences().edit().remove(KEY_CONNECTED_AUTO).apply();
      BBApplication.getPreferences().edit().remove(KEY_CONNECTED_OUTGOING).apply();
      BBApplication.getPreferences().edit().remove(KEY_CONNECTED_CHECK).apply();
      BBApplication.getPreferences().edit().remove(KEY_RECORD_CHECK).apply();
      BBApplication.getPreferences().edit().remove(KEY_RESTARTED).apply();
      BBApplication.getPreferences().edit().remove(KEY_PROMPTED).apply();
    }

    // ------------------------
    // SET CALL TIME
    // ------------------------
    public static void setCallTime(long callTime)
    {
      loadPrefs();
      // Every setter follows this pattern: load first so that a later loadPrefs cannot overwrite
      // the new value, set the field, then apply to storage.
      RecordPrefs.callTime = callTime;
      BBApplication.getPreferences().edit().putLong(KEY_CALL_TIME, callTime).apply();
    }

    // ------------------------
    // SET LAST TIME
    // ------------------------
    public static void setLastTime(long lastTime)
    {
      loadPrefs();
      RecordPrefs.lastTime = lastTime;
      BBApplication.getPreferences().edit().putLong(KEY_LAST_TIME, lastTime).apply();
    }

    // ------------------------
    // SET CONNECTED OUTGOING
    // ------------------------
    public static void setConnectedOutgoing(boolean connectedOutgoing)
    {
      loadPrefs();
      RecordPrefs.connectedOutgoing = connectedOutgoing;
      BBApplication.getPreferences().edit().putBoolean(
    		  KEY_CONNECTED_OUTGOING, connectedOutgoing).apply();
    }

    // ------------------------
    // SET RESTARTED
    // ------------------------
    public static void setRestarted(boolean restarted)
    {
      loadPrefs();
      RecordPrefs.restarted = restarted;
      BBApplication.getPreferences().edit().putBoolean(
    		  KEY_RESTARTED, restarted).apply();
    }

    // ------------------------
    // SET DIRECTION
    // ------------------------
    public static void setDirection(int direction)
    {
      loadPrefs();
      RecordPrefs.direction = direction;
      BBApplication.getPreferences().edit().putInt(KEY_DIRECTION, direction).apply();
    }

    // ------------------------
    // SET PHONE NUMBER
    // ------------------------
    public static void setPhoneNumber(String phoneNumber)
    {
      loadPrefs();
      RecordPrefs.phoneNumber = phoneNumber;
      BBApplication.getPreferences().edit().putString(
    		  KEY_PHONE_NUMBER, phoneNumber).apply();
    }

    // ------------------------
    // SET CONNECTED AUTO
    // ------------------------
    public static void setConnectedAuto(boolean connectedAuto)
    {
      loadPrefs();
      RecordPrefs.connectedAuto = connectedAuto;
      BBApplication.getPreferences().edit().putBoolean(
    		  KEY_CONNECTED_AUTO, connectedAuto).apply();
    }

    // ------------------------
    // SET CONNECTED CHECK
    // ------------------------
    public static void setConnectedCheck(boolean connectedCheck)
    {
      loadPrefs();
      RecordPrefs.connectedCheck = connectedCheck;
      BBApplication.getPreferences().edit().putBoolean(
    		  KEY_CONNECTED_CHECK, connectedCheck).apply();
    }

    // ------------------------
    // SET RECORD CHECK
    // ------------------------
    public static void setRecordCheck(boolean recordCheck)
    {
      loadPrefs();
      RecordPrefs.recordCheck = recordCheck;
      BBApplication.getPreferences().edit().putBoolean(
    		  KEY_RECORD_CHECK, recordCheck).apply();
    }

    // ------------------------
    // ADD ALLOWED NUMBER
    // ------------------------
    public static void addAllowedNumber(String sExtra)
    {
      loadPrefs();
      // Appends only new numbers. Starting from null, adding "111" gives "111", adding "222" gives
      // "111||222", and adding "111" again leaves it unchanged, though the unchanged string is
      // still written to storage.
      if (allowedNumbers == null || allowedNumbers.length() == 0)
      {
        allowedNumbers = sExtra;
      } else {
    	boolean debugIsPhoneNumberChanged = true;
      	for (String sExtraAllowed : DeviceUtils.splitTokens(allowedNumbers,
            SEPARATOR))
      	{
      		if (sExtraAllowed.equals(sExtra))
          {
        		debugIsPhoneNumberChanged = false;
      			break;
          }
      	}

      	if (debugIsPhoneNumberChanged)
        {
      		allowedNumbers = allowedNumbers + SEPARATOR + sExtra;
        }
      }

      BBApplication.getPreferences().edit().putString(
    		  KEY_ALLOWED_NUMBERS, allowedNumbers).apply();
    }

    // ------------------------
    // SET PROMPTED
    // ------------------------
    public static void setPromptedPref(boolean prompted)
    {
      loadPrefs();
      RecordPrefs.prompted = prompted;
      BBApplication.getPreferences().edit().putBoolean(KEY_PROMPTED,
          prompted).apply();
    }

  } // class RecordPrefs

  /**
   * Ends the timer thread, the detector, or both. stopRecorder is passed on only to the routes 3
   * and 4 stop call; routes 1 and 2 restart logcat instead.
   */
  private static void resetRecordingState(boolean isDelayCheckEnd,
      boolean isRecorderEnd, boolean stopRecorder) {
    DeviceUtils.logSeparator();
    RecordLog.logStarred("3");

    if (isDelayCheckEnd) {
      delayScheduled = false;
      // The interrupt makes the timer's sleep throw, so it ends without posting CALL_CONNECTED;
      // the field is cleared even if the thread already finished.
      if (delayThread != null && delayThread.isAlive()) {
        delayThread.interrupt();
      } // if

      delayThread = null;
    }

    if (isRecorderEnd) {
      recordStarted = false;
      // pendingMode is not reset here, so a later reset in the same call repeats the same detector
      // stop; route 0 stops nothing.
      if (pendingMode == 1 || pendingMode == 2) {
        LogcatHelper.restartLogcat();
      } else if (pendingMode == 3 || pendingMode == 4) {
        LogcatController.stopRadioLog(
            pendingMode == 4, stopRecorder);
      }
    }

    RecordLog.logHashed("3");
    DeviceUtils.logDoubleSeparator();
  }

  /**
   * Direction 1 or 2 reads the outgoing settings, anything else the incoming ones. The auto-detect
   * flag picks between the maximum detect time and the answered-state delay.
   */
  private static int getDelaySeconds(int direction) {
    int delaySec;

    if (direction == 1 || direction == 2) {
      if (BBApplication.getPreferences().getBoolean("pref_item_outgoing_auto_detect", true)) {
        delaySec = SettingsActivity.getOutgoingAutoDetectMaxTime(false);
      } else {
        delaySec = SettingsActivity.getOutgoingAnsweredStateDelay(false);
      }
    } else {
      if (BBApplication.getPreferences().getBoolean("pref_item_incoming_auto_detect", true)) {
        delaySec = SettingsActivity.getIncomingAutoDetectMaxTime(false);
      } else {
        delaySec = SettingsActivity.getIncomingAnsweredStateDelay(false);
      }
    }

    // Values below 1, including 0 or negative ones, become 1, so the timer always sleeps at least
    // one second.
    return delaySec < 1 ? 1 : delaySec;
  }

  /**
   * Stops and restarts a recording that began before the call was answered, at most once per call.
   */
  private static void restartAfterAnswer(boolean connectedTo) {
    boolean hasAutoDetect;
    if (RecordPrefs.getDirection() == 1 || RecordPrefs.getDirection() == 2) {
      hasAutoDetect = BBApplication.getPreferences().getBoolean("pref_item_outgoing_auto_detect", true);
    } else {
      hasAutoDetect = BBApplication.getPreferences().getBoolean("pref_item_incoming_auto_detect", true);
    }

    // Runs only when restarted is still false and exactly one of auto-detect and connectedTo is
    // true. For example, auto-detect on with connectedTo false qualifies, while on with true does
    // not. The flag is set before the checks below, so a refused restart is still not tried again
    // for this call.
    if (!RecordPrefs.isRestarted() && ((hasAutoDetect && !connectedTo)
        || (!hasAutoDetect && connectedTo))) {
      RecordPrefs.setRestarted(true);

      boolean shouldRestart;
      // Only direction 0 uses the incoming restart preference; 1 and 2 use the outgoing one.
      if (RecordPrefs.getDirection() == 0) {
        shouldRestart = BBApplication.getPreferences().getBoolean(
            "pref_item_incoming_restart_upon_answered", true);
      } else {
        shouldRestart = BBApplication.getPreferences().getBoolean(
            "pref_item_outgoing_restart_upon_answered", true);
      }

      // The restart needs a running recording whose state is 0 and an empty allowed list, so calls
      // where a second number was seen are never restarted.
      if (shouldRestart
          && RecordService.isRecording()
          && RecordService.getRecordingState() == 0) {
        String[] list = RecordPrefs.getAllowedList();
        if (list == null || list.length == 0) {
          Intent restartIntent =
              new Intent(BBApplication.getAppContext(), RecordService.class);
          restartIntent.putExtra("com.zenrilin.recorder.bbintentservice_msg_delay", 5);
          restartIntent.putExtra("com.zenrilin.recorder.recordservice_rcdc", RCDC_STOP);
          restartIntent.putExtra("com.zenrilin.recorder.recordservice_stpr", 7);
          sendToService(restartIntent);

          Runnable task = new Runnable() {
            public void run() {
              DeviceUtils.setMediumPriority();

              // Wait for the current recording to stop
              for (int i = 0; i < 20 && RecordService.isRecording(); i++) {
                try {
                  Thread.sleep(200L);
                } catch (Exception ignored) {}
              }

              // Restarts only if the call is still tracked and the old recording really stopped;
              // if the wait ran out, nothing is sent.
              if (RecordPrefs.isConnectedAuto() && !RecordService.isRecording()) {
                Intent i = new Intent(BBApplication.getAppContext(), RecordService.class);
                i.putExtra("com.zenrilin.recorder.bbintentservice_msg_delay", 5);
                i.putExtra("com.zenrilin.recorder.recordservice_rcdc", RCDC_START);
                i.putExtra("com.zenrilin.recorder.recordservice_sttr", 5);
                i.putExtra("com.zenrilin.recorder.recordservice_clpt", 0);
                i.putExtra("com.zenrilin.recorder.recordservice_tlnm", RecordPrefs.getPhoneNumber());
                i.putExtra("com.zenrilin.recorder.recordservice_dire", RecordPrefs.getDirection());
                EventThrottle.markFourthEvent();
                sendToService(i);
              }
            }
          };

          new Thread(task).start();
        }
      }
    }
  }

  /**
   * Every command goes through here. It waits for the service to finish stopping and for fix or
   * uninstall screens, then logs the code and forwards the intent.
   */
  private static void sendToService(Intent serviceIntent) {
    DeviceUtils.logSeparator();
    RecordLog.logStarred("4");

    // Wait while the service is stopping or a fix activity is in progress
    for (int retry = 0;
         retry < 60 && (RecordService.isStopping()
             || FixRecordIssueActivity.fixInProgress
             || UnfixRecordIssueActivity.uninstalling);
         retry++) {
      try {
        Thread.sleep(50);
      } catch (Exception ignored) {}
    }

    // If the service is still stopping after the wait, it is stopped outright before the new
    // command is sent.
    if (RecordService.isStopping()) {
      Intent stopIntent = new Intent(BBApplication.getAppContext(), RecordService.class);
      BBApplication.getAppContext().stopService(stopIntent);
    }

    // The code is logged as "S" plus its number, for example "S2 " for a stop; 0 means the extra
    // was missing.
    int recordingCode = serviceIntent.getIntExtra("com.zenrilin.recorder.recordservice_rcdc", 0);
    HardwareLogger.appendToBuffer("S" + recordingCode + " ", false);
    RecordService.sendCommand(serviceIntent);

    // After a stop command, the hardware log buffer is closed and flushed two seconds later on the
    // main handler.
    if (recordingCode == RCDC_STOP) {
      Runnable task = new Runnable() {
        public void run() {
          HardwareLogger.appendToBuffer(null, true);
          HardwareLogger.flushBuffer();
        }
      };

      try {
        BBApplication.getMainHandler().postDelayed(task, 2000);
      } catch (Exception ignored) {}
    }

    DeviceInfo.logDebugStub("---");
    RecordLog.logInfo("---");
    RecordLog.logHashed("4");
    DeviceUtils.logDoubleSeparator();
  }

  /**
   * Chooses the detector route: 0 means none. Auto-detect picks 1 below API 16, otherwise 2 when
   * the server is enabled, otherwise 0. Routes 1 and 2 then fall back to 3 and 4 when LogcatHelper
   * reports them incompatible.
   */
  private static int resolveRouteType(int direction) {
    int routeType;
    boolean hasAutoDetect;
    if (direction == 1 || direction == 2) {
      hasAutoDetect = BBApplication.getPreferences().getBoolean("pref_item_outgoing_auto_detect", true);
    } else {
      hasAutoDetect = BBApplication.getPreferences().getBoolean("pref_item_incoming_auto_detect", true);
    }

    if (hasAutoDetect) {
      // Auto-detect below API 16 always starts at route 1, before the compatibility fallback
      // below.
      if (Build.VERSION.SDK_INT < 16) {
        routeType = 1;
      } else if (FixRecordIssueActivity.isServerEnabled()) {
        routeType = 2;
      } else {
        routeType = 0;
      }
    } else {
      routeType = 0;
    }

    // For example, auto-detect on, API 21, server enabled and incompatible gives 2, which becomes
    // 4 and goes to LogcatController in startDelayedCheck.
    if (routeType == 1 && !LogcatHelper.isCompatible(true)) {
      routeType = 3;
    }
    if (routeType == 2 && !LogcatHelper.isCompatible(false)) {
      routeType = 4;
    }
    return routeType;
  }

} // class RecordReceiver
