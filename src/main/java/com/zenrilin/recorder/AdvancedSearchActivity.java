/*
 * Collects search conditions for recorded clips from a form and returns them to the calling
 * activity as an SQL WHERE clause, its bind arguments and an ORDER BY string. Each field's
 * condition code is kept in the tag of a read-only EditText. The code is set through
 * ListItemChooseActivity, which onActivityResult routes back to the matching apply method. On
 * Search, buildSearchCriteria runs one builder per field, and each builder turns the tag and value
 * views into a SearchCriteria through buildCondition. mergeClause then ANDs the non-empty pieces
 * behind a ClipType=? clause. The search is only built when isProUnlocked is true; otherwise an
 * upgrade dialog is shown.
 */
package com.zenrilin.recorder;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AdvancedSearchActivity
	extends ActionBarActivity {

	
	/**
	 * Condition codes index both conditionLabels and conditionArity. Code 1 ("is empty") has no
	 * constant here and appears as the literal 1. Code 0 matches no case in buildCondition's
	 * switch, so it yields an empty clause that mergeClause skips.
	 */
	private static final int COND_NOT_EMPTY=2;		// is not empty
	private static final int COND_EQUAL=3;		// equals
	private static final int COND_NOT_EQUAL=4;		// does not equals
	private static final int COND_BIGGER=5;		// bigger than
	private static final int COND_BIGGER_EQUAL=6;		// bigger than and equal
	private static final int COND_SMALLER=7;		// smaller than
	private static final int COND_SMALLER_EQUAL=8;		// smaller than and equal
	private static final int COND_BETWEEN=9;		// between
	private static final int COND_NOT_BETWEEN=10;		// not between
	private static final int COND_CONTAIN=11;		// contain
	private static final int COND_NOT_CONTAIN=12;		// does not contain
	private static final int COND_START_WITH=13;		// started with
	private static final int COND_NOT_START_WITH=14;		// does not started with
	private static final int COND_END_WITH=15;		// finished with
	private static final int COND_NOT_END_WITH=16;		// does not finished with
	private static final int COND_COUNT=17;		// number of condition codes
	


	
	/**
	 * Key of the int extra that onCreate reads, as the literal "ct", into callType.
	 */
	public static final String
		EXTRA_CALL_TYPE = "ct";


	/**
	 * Keys of the extras that the Search button puts into the result Intent: the WHERE text, a
	 * String[] of bind arguments, and the ORDER BY text.
	 */
	public static final String
		RESULT_WHERE="result_wh",
		RESULT_ARGS="result_ar",
		RESULT_SORT="result_sb";
	
	/**
	 * Used both to write the date picked in DateSetHandler and to parse it back in
	 * buildStartDateClause, so the two always agree on the text form.
	 */
	private static final String
		DATE_FORMAT = "yyyy-MM-dd";

	

	/**
	 * Small counts used as the entries of conditionArity and as the thresholds compared against
	 * it. FLAG_ONE and FLAG_TWO are also passed as fieldType to buildCondition.
	 */
	private static final int
		FLAG_ONE=1,
		FLAG_ONE_ALT=1,
		FLAG_TWO=2,
		FLAG_THREE=3,
		FLAG_ZERO=0,
		FLAG_ONE_B=1;

	// number of value fields used by each condition code
		private static final int[]
		conditionArity = { FLAG_ZERO, FLAG_ZERO, FLAG_ZERO, FLAG_ONE_ALT, FLAG_ONE_ALT, FLAG_ONE_B, FLAG_ONE_B, FLAG_ONE_B, FLAG_ONE_B, FLAG_TWO, FLAG_TWO, FLAG_ONE_B, FLAG_ONE_B, FLAG_ONE_B,
				FLAG_ONE_B, FLAG_ONE_B,	FLAG_ONE_B, };
			
	/**
	 * Display text for each condition code, filled in onCreate at the code's own index. Slot 0
	 * stays "", so a field set to code 0 shows an empty condition box.
	 */
	private final String[]
		conditionLabels=new String[17];

	private TextView
		noticeText;
	private LinearLayout
		teleNumbLayout,
		contactLayout,
		directionLayout;
	private EditText 
		teleNumbCond,
		teleInput;
	private EditText 
		contactCond,
		contactInput;
	private RadioButton
		directionAll,
		directionIn,
		directionOut;
	private EditText
		startDateCond;
	private EditText
		startDateValue1,
		startDateValue2;
	private EditText
		durationCond,
		durationMin,
		durationMax;
	private RadioButton
		formatAll,
		formatOne,
		formatThreeGp,
		formatMp4,
		formatAmr,
		formatAac,
		formatMp3;
	private EditText
		fileSizeCond,
		fileSizeValue1,
		fileSizeValue2;
	private RadioButton
		fileSizeKb,
		fileSizeMb;
	private RadioButton
		protectAny,
		protectOn,
		protectOff;
	private EditText
		noteCond,
		noteInput;
	private RadioGroup
		protectGroup;
	private RadioButton
		sortCustomize;
	private LinearLayout
		sortLayout;
	private EditText
		sortByItem;
	private RadioButton
		sortDescend;
	
	/**
	 * Each code list is parallel to the label list that follows it. Index i of the labels is what
	 * the chooser shows, and index i of the codes is sent back as rcodeint.
	 */
	private ArrayList<Integer>
		dateCondCodes=new ArrayList<Integer>();
	private ArrayList<String>
		dateCondLabels=new ArrayList<String>();
	private ArrayList<Integer>
		sizeCodes=new ArrayList<Integer>();
	private ArrayList<String>
		sizeCondLabels=new ArrayList<String>();
	private ArrayList<Integer>
		startCodes=new ArrayList<Integer>();
	private ArrayList<String>
		startLabels=new ArrayList<String>();
	/**
	 * Parallel lists of sort column names and their labels. applySortBy puts the name into
	 * sortByItem's tag, where buildSortOrder reads it.
	 */
	private ArrayList<String>
		sortFieldNames=new ArrayList<String>();
	private ArrayList<String>
		sortFieldLabels=new ArrayList<String>();

	private ChooserClickListener
		chooserListener;
	private GroupCheckHandler
		groupCheckHandler;
	private DateSetHandler
		dateListener;

	/**
	 * callType comes from the "ct" extra and is bound to ClipType in every search.
	 * pendingDateField records which date box opened the picker, so DateSetHandler knows where to
	 * write.
	 */
	private int
		callType=1,
		pendingDateField=0;

	/**
	 * Creates one instance of each listener here; onCreate then attaches the same instances to
	 * several views.
	 */
	public AdvancedSearchActivity() {
		chooserListener=new ChooserClickListener();
		groupCheckHandler=new GroupCheckHandler();
		dateListener=new DateSetHandler();
	}

	@Override
	protected int getActionBarIconRes() {
		return DeviceUtils.getThemeResourceId(this, R.attr.img_action_advanced_search);
	}

	/**
	 * Returns the chosen column plus " DESC" or " ASC" when custom sorting is checked and a column
	 * tag is set; for example, file size ascending gives "ClipFileSize ASC". In every other case
	 * it falls back to "StartTime DESC".
	 */
	private String buildSortOrder() {
		String fname;
		if (sortCustomize.isChecked()) {
			fname=currentSortField();
			if (fname!=null) {
				if (sortDescend.isChecked()) {
					return fname + " DESC";
				}
				return fname + " ASC";
			}	// if (fname!=null)
		}	// if sortCustomize.isChecked
		return "StartTime DESC";
	}

	/**
	 * Its result decides, in the Search button's click handler, whether a query is built or the
	 * upgrade dialog is shown. It also hides the notice text in onCreate.
	 */
	private boolean isProUnlocked() {
		return RecordService.isAutoRecordCallsEnabled();
	}

	/**
	 * The condition code is 3 (equals) when a direction is picked, 0 (no clause)
	 * for all. Incoming is stored as 0 and outgoing as 1.
	 */
	private SearchCriteria buildDirectionClause() {
		int condType;
		String directionCode=null;
		if (directionAll.isChecked()==false) {
			condType=COND_EQUAL;
			if (directionIn.isChecked()==true) {
				directionCode=String.valueOf(0);
			} else if (directionOut.isChecked()==true) {
				directionCode=String.valueOf(1);
			}
		} else {
			// Code 0 produces no clause in buildCondition, so "all directions" adds neither a
			// condition nor a bind argument.
			condType=0;
		}
		return buildCondition
			("Direction",
				1,
				condType,
				directionCode,
				null);
	}

	/**
	 * Returns null when a value the chosen condition needs is blank, so mergeClause adds nothing.
	 * Otherwise it returns the duration condition on DurationSeconds, with both bounds as
	 * integers.
	 */
	private SearchCriteria buildDurationClause() {
		SearchCriteria result;
		int
			condType=durationCondCode(),
			valMin,valMax;
		String sValue;
		sValue=durationMin.getText().toString().trim();
		// Checks the first box only when the condition uses at least one value. With "-" (code 0)
		// the arity is 0, so a blank box does not cancel the clause, and buildCondition then
		// yields no clause anyway.
		if ( FLAG_ONE<=conditionArity[condType] &&
				sValue.length()==0) {
			return null;
		}
		valMin=0;
		// Text that does not parse as an Integer leaves the value at 0 instead of failing the
		// search.
		try {
			valMin=Integer.valueOf(sValue);
		} catch (Exception e) {
		}
		sValue=durationMax.getText().toString().trim();
		if ( FLAG_TWO<=conditionArity[condType] &&
				sValue.length()==0) {
			return null;
		}
		valMax=0;
		try {
			valMax=Integer.valueOf(sValue);
		} catch (Exception e) {
		}
		// Orders the two bounds so the range is well formed. For example, between 60 and 10
		// becomes between 10 and 60, binding ">=10 AND <=60".
		if (condType==COND_BETWEEN || condType==COND_NOT_BETWEEN) {
			if (valMin>valMax) {		// swap
				int v1;
				v1=valMin;
				valMin=valMax;
				valMax=v1;
			}	// if (valMin>valMax)
		}	// if (condType==COND_BETWEEN || condType==COND_NOT_BETWEEN)
		// Both values are always passed; conditions of arity 1 bind only value1 and ignore value2.
		result=buildCondition
			("DurationSeconds",
				FLAG_ONE,
				condType,
				String.valueOf(valMin),
				String.valueOf(valMax));
		return result;
	}

	/**
	 * Builds the ClipFileSize condition in bytes from the two size boxes and the KB/MB unit
	 * radios. It returns null when a needed box is blank.
	 */
	private SearchCriteria buildFileSizeClause() {
		SearchCriteria result;
		int
			condType,
			multipler;
		long
			valMin,valMax;
		String sValue,sValue2;

		condType=fileSizeCondCode();
		sValue=fileSizeValue1.getText().toString().trim();
		if ( FLAG_ONE<=conditionArity[condType] &&
				sValue.length()==0) {
			return null;
		}
		sValue2=fileSizeValue2.getText().toString().trim();
		if ( FLAG_TWO<=conditionArity[condType] &&
				sValue2.length()==0) {
			return null;
		}
		// Converts the typed number to bytes. With KB checked, 5 becomes 5120; with MB checked, 5
		// becomes 5242880. Values are held as long, so large MB inputs do not overflow an int.
		multipler=0;
		if (fileSizeKb.isChecked()==true) {
			multipler=1024;
		}
		if (fileSizeMb.isChecked()==true) {
			multipler=1024*1024;
		}
		valMin=0;
		try {
			valMin=Long.valueOf(sValue)*multipler;
		} catch (Exception e) {
		}
		valMax=0;
		try {
			// A blank or unparsable second box leaves valMax at 0, which only matters for the two
			// range conditions.
			valMax=multipler * Long.valueOf(sValue2);
		} catch (Exception e) {
		}
		// Same ordering as for duration, applied after unit conversion so that bytes are compared.
		if (condType==COND_BETWEEN || condType==COND_NOT_BETWEEN) {
			if (valMin>valMax) {		// swap
				long tl;
				tl=valMin;
				valMin=valMax;
				valMax=tl;
			}	// if (valMin>valMax)
		}	// if (condType==COND_BETWEEN || condType==COND_NOT_BETWEEN)
		result=buildCondition
			("ClipFileSize",
				FLAG_TWO,
				condType,
				String.valueOf(valMin),
				String.valueOf(valMax));
		return result;
	}

	/**
	 * Maps the checked format radio to the numeric code stored in ClipFormat and binds it with an
	 * equals condition. With "all" checked, code 0 gives no clause.
	 */
	private SearchCriteria buildFormatClause() {
		int condType;
		String formatCode=null;
		if (formatAll.isChecked()==false) {
			condType=COND_EQUAL;
			if (formatOne.isChecked()==true) {
				formatCode=String.valueOf(0);
			} else if (formatThreeGp.isChecked()==true) {
				formatCode=String.valueOf(1);
			} else if (formatMp4.isChecked()==true) {
				formatCode=String.valueOf(2);
			} else if (formatAmr.isChecked()==true) {
				formatCode=String.valueOf(3);
			} else if (formatAac.isChecked()==true) {
				formatCode=String.valueOf(6);
			} else if (formatMp3.isChecked()==true) {
				formatCode=String.valueOf(31);
			}
		} else {
			condType=0;
		}
		return buildCondition
			("ClipFormat",
				1,
				condType,
				formatCode,
				null);
	}

	/**
	 * Note text is used untrimmed, unlike the numeric and date boxes, so leading and trailing
	 * spaces become part of the match.
	 */
	private SearchCriteria buildNoteClause() {
		int
			condType;
		String
			value;
		condType=getNoteType();
		value=noteInput.getText().toString();
		if (FLAG_ONE<=conditionArity[condType] &&
				value.length()==0) {
			return null;
		}
		return buildCondition
			("ClipNote",
				3,
				condType,
				value,
				null);
	}

	/**
	 * Protection is matched against the single value 1: "yes" binds ProtectType=1 and "no" binds
	 * ProtectType!=1. "Any" adds nothing.
	 */
	private SearchCriteria buildProtectCriteria() {
		int condType;
		String protectCode=null;
		if (protectAny.isChecked()==false) {
			if (protectOn.isChecked()==true) {
				condType=COND_EQUAL;
			} else if (protectOff.isChecked()==true) {
				condType=COND_NOT_EQUAL;
			} else {
				condType=0;
			}
			protectCode=String.valueOf(FLAG_ONE);
		} else {
			condType=0;
		}
		return buildCondition
			("ProtectType",
				1,
				condType,
				protectCode,
				null);
	}

	/**
	 * Turns the picked days into millisecond bounds on StartTime. A single day is widened to its
	 * full span, so equality and the inclusive or exclusive comparisons work on whole days.
	 */
	private SearchCriteria buildStartDateClause() {
		long
			fromVal=0,
			toVal=0,
			dayStartMillis,
			dateDiffMillis;
		int
			condType;
		Date
			dateTemp,
			dateMin=null,
			dateMax=null;
		String
			sValue1,
			sValue2;
		SimpleDateFormat
			df;
		Calendar
			calendarTemp2;
		// Calculate dateDiffMillis, the span from the start to the end of one day
		calendarTemp2=Calendar.getInstance();
		calendarTemp2.set(Calendar.HOUR_OF_DAY,0);
		calendarTemp2.set(Calendar.MINUTE,0);
		calendarTemp2.set(Calendar.SECOND,0);
		calendarTemp2.set(Calendar.MILLISECOND,0);
		dayStartMillis=calendarTemp2.getTimeInMillis();
		calendarTemp2.set(Calendar.HOUR_OF_DAY,23);
		calendarTemp2.set(Calendar.MINUTE,59);
		calendarTemp2.set(Calendar.SECOND,59);
		calendarTemp2.set(Calendar.MILLISECOND,999);
		// The span of one day minus a millisecond, measured on today's calendar. On a 24-hour day
		// this is 86399999 ms, so a day start plus this value gives the day's last millisecond.
		dateDiffMillis=calendarTemp2.getTimeInMillis()-dayStartMillis;
		condType=getStartType();
		sValue1=startDateValue1.getText().toString().trim();
		if ( FLAG_ONE<=conditionArity[condType] &&
				sValue1.length()==0) {
			return null;
		}
		sValue2=startDateValue2.getText().toString().trim();
		if ( FLAG_TWO<=conditionArity[condType] &&
				sValue2.length()==0) {
			return null;
		}
		// Text that fails to parse leaves the date null, and the matching bound then stays 0.
		df=new SimpleDateFormat(DATE_FORMAT,Locale.ENGLISH);
		dateTemp=null;
		try {
			dateTemp=df.parse(sValue1);
		} catch (Exception e) {
		}
		dateMin=dateTemp;
		dateTemp=null;
		try {
			dateTemp=df.parse(sValue2);
		} catch (Exception e) {
		}
		dateMax=dateTemp;
		// Ordered only when both dates parsed; otherwise the null side stays as it is.
		if (condType==COND_BETWEEN || condType==COND_NOT_BETWEEN) {
			if (dateMin!=null && dateMax!=null) {
				if (dateMin.after(dateMax)) {		// swap
					dateTemp=dateMax;
					dateMax=dateMin;
					dateMin=dateTemp;
				}	// if (dateMin.after(dateMax))
			}	// if (dateMin!=null && dateMax!=null)
		}	// if (condType==COND_BETWEEN || condType==COND_NOT_BETWEEN)
		// fromVal is the first millisecond of the lower day and toVal the last millisecond of the
		// upper day, so "between day A and day B" includes all of both days.
		fromVal=0;
		if (dateMin!=null) {
			calendarTemp2.setTime(dateMin);
			calendarTemp2.set(Calendar.HOUR_OF_DAY,0);
			calendarTemp2.set(Calendar.MINUTE,0);
			calendarTemp2.set(Calendar.SECOND,0);
			calendarTemp2.set(Calendar.MILLISECOND,0);
			fromVal=calendarTemp2.getTimeInMillis();
		}	// if (dateMin!=null)
		toVal=0;
		if (dateMax!=null) {
			calendarTemp2.setTime(dateMax);
			calendarTemp2.set(Calendar.HOUR_OF_DAY,23);
			calendarTemp2.set(Calendar.MINUTE,59);
			calendarTemp2.set(Calendar.SECOND,59);
			calendarTemp2.set(Calendar.MILLISECOND,999);
			toVal=calendarTemp2.getTimeInMillis();
		}	// if (dateMax!=null)
		// A single-day condition is widened. ">D" starts after D's last millisecond, and "<=D"
		// runs up to D's last millisecond, while ">=D" and "<D" keep D's start. "=D" becomes
		// between D's start and end, and "!=D" becomes not between them, so the range cases in
		// buildCondition are reused.
		if (condType==COND_BIGGER || condType==COND_SMALLER_EQUAL) {
			fromVal+=dateDiffMillis;
		} else if (condType==COND_EQUAL) {
			toVal=fromVal+dateDiffMillis;
			condType=COND_BETWEEN;
		} else if (condType==COND_NOT_EQUAL) {
			toVal=fromVal+dateDiffMillis;
			condType=COND_NOT_BETWEEN;
		}
		return buildCondition
			("StartTime",
				FLAG_TWO,
				condType,
				String.valueOf(fromVal),
				String.valueOf(toVal));
	}

	/**
	 * Same pattern as buildNoteClause, on TeleNumb. fieldType 3 makes "is empty" also match
	 * zero-length text.
	 */
	private SearchCriteria buildTeleCriteria() {
		int
			condType;
		String
			value;
		condType=getTeleType();
		value=teleInput.getText().toString();
		if (FLAG_ONE<=conditionArity[condType] &&
				value.length()==0) {
			return null;
		}
		return buildCondition
			("TeleNumb",
				3,
				condType,
				value,
				null);
	}

	/**
	 * Returns the column name stored by applySortBy, or null before any has been stored.
	 */
	private String currentSortField() {
		String result=null;

		if (sortByItem.getTag()!=null) {
			result=(String)sortByItem.getTag();
		}	// if (sortByItem.getTag()!=null)
		return result;
	}

	/**
	 * Shared click handler for every condition box, the sort box and both date boxes. It picks the
	 * list to offer from the view id, then either starts ListItemChooseActivity or opens a date
	 * picker.
	 */
	private class ChooserClickListener
		implements View.OnClickListener {
		public void onClick(View v) {
			Intent intent;
			ArrayList<String>
				itemLabels=null,
				valueString=null;
			ArrayList<Integer>
				valueInt=null;
			// These cases fall through on purpose. Phone number, contact and note share the text
			// condition list; start date and duration share the comparison list, which includes
			// equals.
			switch (v.getId()) {
			case R.id.editTeleNumbCond:

			case R.id.editContactCond:

			case R.id.editNoteCond:
				itemLabels=startLabels; valueInt=startCodes;
				break;
			case R.id.editStartDateCond:

			case R.id.editDurationCond:
				itemLabels=dateCondLabels;
				valueInt=dateCondCodes;
				break;
			case R.id.editFileSizeCond:
				itemLabels=sizeCondLabels;
				valueInt=sizeCodes;
				break;
			// Date boxes open a DatePickerDialog set to today instead of the chooser. itemLabels
			// stays null here, so the Intent block below is skipped.
			case R.id.editStartDateValue1:

			case R.id.editStartDateValue2:
				pendingDateField=v.getId();
				Calendar cal = Calendar.getInstance();
				DatePickerDialog 
					dateDialog=new DatePickerDialog(v.getContext(), dateListener, 
							cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
							cal.get(Calendar.DAY_OF_MONTH));
				dateDialog.show();
				break;
			case R.id.editSortByItem:
				itemLabels=sortFieldLabels;
				valueString=sortFieldNames;
				break;

			}
			// The clicked view's id travels as "oti" and comes back in the result, so
			// onActivityResult knows which field to update. For the sort list, codeint is null and
			// codestr carries the column names.
			if (itemLabels!=null) {
				intent=new Intent(v.getContext(),ListItemChooseActivity.class);
				intent.putStringArrayListExtra
					("desc",
						itemLabels);
				intent.putIntegerArrayListExtra
					("codeint",
						valueInt);
				intent.putStringArrayListExtra
					("codestr",
						valueString);
				intent.putExtra("oti",v.getId());
				startActivityForResult(intent,1);
				return;
			}
			
		}	// onClick
	}	// ChooserClickListener

	/**
	 * Writes the picked day, formatted with DATE_FORMAT, into whichever date box pendingDateField
	 * names. Any other id is ignored.
	 */
	private class DateSetHandler
		implements DatePickerDialog.OnDateSetListener {

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			EditText editText;
			SimpleDateFormat df;
			Calendar cal=Calendar.getInstance();
			cal.set(Calendar.YEAR,year);
			cal.set(Calendar.MONTH,monthOfYear);
			cal.set(Calendar.DAY_OF_MONTH,dayOfMonth);
			editText=null;
			if (pendingDateField==R.id.editStartDateValue1) {
				editText=startDateValue1;
			} else if (pendingDateField==R.id.editStartDateValue2) {
				editText=startDateValue2;
			}
			if (editText!=null) {
				df=new SimpleDateFormat(DATE_FORMAT,Locale.ENGLISH);
				editText.setText(df.format(cal.getTime()));
			}	// if (editText!=null)
		}	// onDateSet
	}	// DateSetHandler
	
	/**
	 * Each of these getters returns the condition code stored in a view's tag by the matching
	 * apply method, or 0 while no tag is set.
	 */
	private int contactCondCode() {
		int result=0;
		if (contactCond.getTag()!=null) {
			result=(Integer)contactCond.getTag();
		}	// if (contactCond.getTag()!=null)
		return result;
	}

	private int durationCondCode() {
		int result=0;
		if (durationCond.getTag()!=null) {
			result=(Integer)durationCond.getTag();
		}	// if (durationCond.getTag()!=null)
		return result;
	}

	private int fileSizeCondCode() {
		int result=0;
		if (fileSizeCond.getTag()!=null) {
			result=(Integer)fileSizeCond.getTag();
		}	// if (fileSizeCond.getTag()!=null)
		return result;
	}

	private int getNoteType() {
		int result=0;
		if (noteCond.getTag()!=null) {
			result=(Integer)noteCond.getTag();
		}	// if (noteCond.getTag()!=null)
		return result;
	}

	private int getStartType() {
		int result=0;
		if (startDateCond.getTag()!=null) {
			result=(Integer)startDateCond.getTag();
		}	// if (startDateCond.getTag()!=null)
		return result;
	}

	private int getTeleType() {
		int result=0;
		if (teleNumbCond.getTag()!=null) {
			result=(Integer)teleNumbCond.getTag();
		}	// if (teleNumbCond.getTag()!=null)
		return result;
	}

	/**
	 * Handles the chooser's reply to request 1. "rcodeint" carries the chosen condition code and
	 * "rpos" the chosen list position, and "oti" selects the field to update.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int
			pos,
			temp2,
			oti;
		if (resultCode==android.app.Activity.RESULT_OK &&
				requestCode==1 &&
				data.getExtras()!=null) {
			pos=data.getIntExtra("rpos",0);
			temp2=data.getIntExtra("rcodeint",0);
			oti=data.getIntExtra("oti",0);
			// Rejects codes outside conditionLabels. For a sort reply, getIntExtra returns 0 when
			// rcodeint is absent, which passes this check.
			if (temp2>=0 && temp2<conditionLabels.length) {
				switch (oti) {
				case R.id.editContactCond:
					applyContactCond(temp2); break;
				case R.id.editDurationCond:
					applyDurationCond(temp2); break;
				case R.id.editFileSizeCond:
					applyFileSizeCond(temp2); break;
				case R.id.editNoteCond:
					applyNoteCond(temp2); break;
				// Sort choices are identified by list position, not by code, since their values
				// are column names.
				case R.id.editSortByItem:
					applySortBy(pos); break;
				case R.id.editStartDateCond:
					applyStartDateCond(temp2); break;
				case R.id.editTeleNumbCond:
					applyTeleNumbCond(temp2); break;
				}	// switch (oti)
			}	// if (temp2>=0 && temp2<conditionLabels.length)
		}	// if (resultCode==android.app.Activity.RESULT_OK && ...)
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the call type, fills the label and code lists, finds the views, hides the sections
	 * that do not apply, sets every condition to code 0 and wires the Search and Cancel buttons.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent
			intent;
		Bundle
			b;
		super.onCreate(savedInstanceState);
		// Pairs with unlockOrientation(0) in onDestroy.
		lockOrientation(0);
		setContentView(R.layout.layout_advancedsearch_activity);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		intent=getIntent();
		b=intent.getExtras();
		if (b!=null) {
			// A missing extra keeps callType at 1, which hides the phone, contact and direction
			// sections below.
			callType=b.getInt("ct",1);
		}


		// Each label is stored at the index of its code (COND_EQUAL-2 is 1, "is empty"). This must
		// run before the lists below copy labels by code.
		conditionLabels[0]="";
		conditionLabels[COND_EQUAL-2]=getString(R.string.advsearch_cond_empty);
		conditionLabels[COND_EQUAL-1]=getString(R.string.advsearch_cond_not_empty);
		conditionLabels[COND_EQUAL]=getString(R.string.advsearch_cond_equal);
		conditionLabels[COND_EQUAL+1]=getString(R.string.advsearch_cond_not_equal);
		conditionLabels[COND_EQUAL+2]=getString(R.string.advsearch_cond_bigger);
		conditionLabels[COND_EQUAL+3]=getString(R.string.advsearch_cond_bigger_equal);
		conditionLabels[COND_EQUAL+4]=getString(R.string.advsearch_cond_smaller);
		conditionLabels[COND_EQUAL+5]=getString(R.string.advsearch_cond_smaller_equal);
		conditionLabels[COND_EQUAL+6]=getString(R.string.advsearch_cond_between);
		conditionLabels[COND_EQUAL+7]=getString(R.string.advsearch_cond_not_between);
		conditionLabels[COND_EQUAL+8]=getString(R.string.advsearch_cond_contain);
		conditionLabels[COND_EQUAL+9]=getString(R.string.advsearch_cond_not_contain);
		conditionLabels[COND_EQUAL+10]=getString(R.string.advsearch_cond_startwith);
		conditionLabels[COND_EQUAL+11]=getString(R.string.advsearch_cond_not_startwith);
		conditionLabels[COND_EQUAL+12]=getString(R.string.advsearch_cond_endwith);
		conditionLabels[COND_EQUAL+13]=getString(R.string.advsearch_cond_not_endwith);
		
		
		
		// Comparison list offered for start date and duration.
		dateCondCodes.add(COND_EQUAL);	// equals
		dateCondLabels.add(conditionLabels[COND_EQUAL]);
		dateCondCodes.add(COND_NOT_EQUAL);	// does not equals
		dateCondLabels.add(conditionLabels[COND_NOT_EQUAL]);
		dateCondCodes.add(COND_BIGGER);	// bigger than
		dateCondLabels.add(conditionLabels[COND_BIGGER]);
		dateCondCodes.add(COND_BIGGER_EQUAL);	// bigger than and equal
		dateCondLabels.add(conditionLabels[COND_BIGGER_EQUAL]);
		dateCondCodes.add(COND_SMALLER);	// smaller than
		dateCondLabels.add(conditionLabels[COND_SMALLER]);
		dateCondCodes.add(COND_SMALLER_EQUAL);	// smaller than and equal
		dateCondLabels.add(conditionLabels[COND_SMALLER_EQUAL]);
		dateCondCodes.add(COND_BETWEEN);	// between
		dateCondLabels.add(conditionLabels[COND_BETWEEN]);
		dateCondCodes.add(COND_NOT_BETWEEN);	// not between
		dateCondLabels.add(conditionLabels[COND_NOT_BETWEEN]);
		// The trailing "-" entry maps to code 0, letting the user clear a condition.
		dateCondCodes.add(0);
		dateCondLabels.add("-");
		
		// constants - numeric
		sizeCodes.add(COND_BIGGER);	// bigger than
		sizeCondLabels.add(conditionLabels[COND_BIGGER]);
		sizeCodes.add(COND_BIGGER_EQUAL);	// bigger than and equal
		sizeCondLabels.add(conditionLabels[COND_BIGGER_EQUAL]);
		sizeCodes.add(COND_SMALLER);	// smaller than
		sizeCondLabels.add(conditionLabels[COND_SMALLER]);
		sizeCodes.add(COND_SMALLER_EQUAL);	// smaller than and equal
		sizeCondLabels.add(conditionLabels[COND_SMALLER_EQUAL]);
		sizeCodes.add(COND_BETWEEN);	// between
		sizeCondLabels.add(conditionLabels[COND_BETWEEN]);
		sizeCodes.add(COND_NOT_BETWEEN);	// not between
		sizeCondLabels.add(conditionLabels[COND_NOT_BETWEEN]);
		sizeCodes.add(0);
		sizeCondLabels.add("-");
		
		// constants - string
		startCodes.add(1);	// is empty
		startLabels.add(conditionLabels[1]);
		startCodes.add(COND_NOT_EMPTY);	// is not empty
		startLabels.add(conditionLabels[COND_NOT_EMPTY]);
		startCodes.add(COND_EQUAL);	// equals
		startLabels.add(conditionLabels[COND_EQUAL]);
		startCodes.add(COND_NOT_EQUAL);	// does not equals
		startLabels.add(conditionLabels[COND_NOT_EQUAL]);
		startCodes.add(COND_CONTAIN);	// contain
		startLabels.add(conditionLabels[COND_CONTAIN]);
		startCodes.add(COND_NOT_CONTAIN);	// does not contain
		startLabels.add(conditionLabels[COND_NOT_CONTAIN]);
		startCodes.add(COND_START_WITH);	// started with
		startLabels.add(conditionLabels[COND_START_WITH]);
		startCodes.add(COND_NOT_START_WITH);	// does not started with
		startLabels.add(conditionLabels[COND_NOT_START_WITH]);
		startCodes.add(COND_END_WITH);	// finished with
		startLabels.add(conditionLabels[COND_END_WITH]);
		startCodes.add(COND_NOT_END_WITH);	// does not finished with
		startLabels.add(conditionLabels[COND_NOT_END_WITH]);
		startCodes.add(0);
		startLabels.add("-");
		
		// With callType 0, three call columns are listed first, so idx 3 points at StartTime.
		// Otherwise idx 0 is StartTime, and the initial sort shown is the start date in both
		// cases.
		int idx=0;
		if (callType==0) {
			sortFieldNames.add("TeleNumb");
			sortFieldLabels.add(getString(R.string.advsearch_item_tele_number));
			sortFieldNames.add("ContactName");
			sortFieldLabels.add(getString(R.string.advsearch_item_contact_name));
			sortFieldNames.add("Direction");
			sortFieldLabels.add(getString(R.string.advsearch_item_direction));
			idx=3;
		}	// if (callType==0)
		
		sortFieldNames.add("StartTime");
		sortFieldLabels.add(getString(R.string.advsearch_item_start_date));
		sortFieldNames.add("DurationSeconds");
		sortFieldLabels.add(getString(R.string.advsearch_item_duration_seconds));
		sortFieldNames.add("ClipFormat");
		sortFieldLabels.add(getString(R.string.advsearch_item_format));
		sortFieldNames.add("ClipFileSize");
		sortFieldLabels.add(getString(R.string.advsearch_item_file_size));
		sortFieldNames.add("ProtectType");
		sortFieldLabels.add(getString(R.string.advsearch_item_protected));
		sortFieldNames.add("ClipNote");
		sortFieldLabels.add(getString(R.string.advsearch_item_note));


		// The view fields are only valid from here on; every builder and apply method reads them.
		noticeText=(TextView)findViewById(R.id.textProVersionOnly);
		teleNumbLayout=(LinearLayout)findViewById(R.id.layoutTeleNumb);
		contactLayout=(LinearLayout)findViewById(R.id.layoutContact);
		directionLayout=(LinearLayout)findViewById(R.id.layoutDirection);
		teleNumbCond=(EditText)findViewById(R.id.editTeleNumbCond);
		teleInput=(EditText)findViewById(R.id.editTeleNumbValue);
		contactCond=(EditText)findViewById(R.id.editContactCond);
		contactInput=(EditText)findViewById(R.id.editContactValue);
		directionAll=(RadioButton)findViewById(R.id.radioDirectionAll);
		directionIn=(RadioButton)findViewById(R.id.radioDirectionIncoming);
		directionOut=(RadioButton)findViewById(R.id.radioDirectionOutgoing);
		startDateCond=(EditText)findViewById(R.id.editStartDateCond);
		startDateValue1=(EditText)findViewById(R.id.editStartDateValue1);
		startDateValue2=(EditText)findViewById(R.id.editStartDateValue2);
		durationCond=(EditText)findViewById(R.id.editDurationCond);
		durationMin=(EditText)findViewById(R.id.editDurationValue1);
		durationMax=(EditText)findViewById(R.id.editDurationValue2);
		formatAll=(RadioButton)findViewById(R.id.radioFormatAll);
		formatOne=(RadioButton)findViewById(R.id.radioFormatWAV);
		formatThreeGp=(RadioButton)findViewById(R.id.radioFormat3GP);
		formatMp4=(RadioButton)findViewById(R.id.radioFormatMP4);
		formatAmr=(RadioButton)findViewById(R.id.radioFormatAMR);
		formatAac=(RadioButton)findViewById(R.id.radioFormatAAC);
		formatMp3=(RadioButton)findViewById(R.id.radioFormatMP3);
		fileSizeCond=(EditText)findViewById(R.id.editFileSizeCond);
		fileSizeValue1=(EditText)findViewById(R.id.editFileSizeValue1);
		fileSizeValue2=(EditText)findViewById(R.id.editFileSizeValue2);
		fileSizeKb=(RadioButton)findViewById(R.id.radioFileSizeKB);
		fileSizeMb=(RadioButton)findViewById(R.id.radioFileSizeMB);
		protectAny=(RadioButton)findViewById(R.id.radioProtectedAll);
		protectOn=(RadioButton)findViewById(R.id.radioProtectedYes);
		protectOff=(RadioButton)findViewById(R.id.radioProtectedNo);
		noteCond=(EditText)findViewById(R.id.editNoteCond);
		noteInput=(EditText)findViewById(R.id.editNoteValue);
		protectGroup=(RadioGroup)findViewById(R.id.radioGroupSortBy);
		sortCustomize=(RadioButton)findViewById(R.id.radioSortCustomize);
		sortLayout=(LinearLayout)findViewById(R.id.layoutSortBy);
		sortByItem=(EditText)findViewById(R.id.editSortByItem);
		sortDescend=(RadioButton)findViewById(R.id.radioSortDescend);
		
		// Hides the notice text once the search is unlocked.
		if (isProUnlocked()==true) {
			noticeText.setVisibility(View.GONE);
		}	// if (isProUnlocked()==true)
		
		// The AAC radio is hidden when EncoderCapabilities reports no AAC encoder.
		if (EncoderCapabilities.isAacEncoderAvailable()==false) {
			formatAac.setVisibility(View.GONE);			
		}
		// Hides the phone, contact and direction sections when callType is 1. Their builders still
		// run, and the hidden condition boxes keep code 0, so they add no clause.
		if (callType==1) {
			teleNumbLayout.setVisibility(View.GONE);
			contactLayout.setVisibility(View.GONE);
			directionLayout.setVisibility(View.GONE);
		}
		// Must follow the sort list setup, since applySortBy only accepts positions inside
		// sortFieldNames.
		applySortBy(idx);

		if (sortCustomize.isChecked()) {
			sortLayout.setVisibility(View.VISIBLE);
		} else {
			sortLayout.setVisibility(View.GONE);
		}	// if (sortCustomize.isChecked())
		
		// Toggles the custom sort controls when the checked radio in this group changes.
		protectGroup.setOnCheckedChangeListener(groupCheckHandler);

		// Made non-focusable so a tap opens the chooser instead of the keyboard. The text is only
		// set by the apply methods.
		teleNumbCond.setFocusable(false);
		contactCond.setFocusable(false);
		startDateCond.setFocusable(false);
		durationCond.setFocusable(false);
		fileSizeCond.setFocusable(false);
		noteCond.setFocusable(false);
		sortByItem.setFocusable(false);
		
		teleNumbCond.setOnClickListener(chooserListener);
		contactCond.setOnClickListener(chooserListener);
		startDateCond.setOnClickListener(chooserListener);
		durationCond.setOnClickListener(chooserListener);
		fileSizeCond.setOnClickListener(chooserListener);
		noteCond.setOnClickListener(chooserListener);
		sortByItem.setOnClickListener(chooserListener);
		
		// Date boxes are filled only by the picker, so their text always matches DATE_FORMAT.
		startDateValue1.setFocusable(false);
		startDateValue2.setFocusable(false);
		startDateValue1.setOnClickListener(chooserListener);
		startDateValue2.setOnClickListener(chooserListener);
		
		// Stores tag 0 and empty labels and hides every value box, so the getters and builders
		// start with no conditions.
		applyTeleNumbCond(0);
		applyContactCond(0);
		applyStartDateCond(0);
		applyDurationCond(0);
		applyFileSizeCond(0);
		applyNoteCond(0);	


		Button	
			btnDismiss,btnSearch;
		// Puts Search on the left before Honeycomb and on the right from Honeycomb on.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
			btnSearch=(Button)findViewById(R.id.buttonLeft);
			btnDismiss=(Button)findViewById(R.id.buttonRight);
		} else {
			btnDismiss=(Button)findViewById(R.id.buttonLeft);
			btnSearch=(Button)findViewById(R.id.buttonRight);
		}
		// When unlocked, returns the WHERE text, its argument array and the sort order with
		// RESULT_OK, then closes.
		final View.OnClickListener 
			clOK=new View.OnClickListener() {
				public void onClick(View v) {
					String
						where=null,
						orderby="",
						args[]=null;
					Intent i;
					boolean proUnlocked=isProUnlocked();
					if (proUnlocked==true) {
						SearchCriteria searchResult=buildSearchCriteria();
						where=searchResult.whereClause;
						// buildSearchCriteria always adds the ClipType argument first, so this
						// array has at least one element, in the same order as the '?' marks.
						int searchArgCount = searchResult.bindArgs.size();
						if (searchArgCount>0) {
							args=new String[searchArgCount];
							for (int i3=0; i3<searchResult.bindArgs.size(); ++i3) {
								args[i3]=searchResult.bindArgs.get(i3);
							}	// for (i3=0; i3<searchResult.bindArgs.size(); ++i3)
						}	// if (searchArgCount>0)
						orderby=buildSortOrder();
						i=new Intent();
						i.putExtra(RESULT_WHERE,where);
						i.putExtra(RESULT_ARGS,args);
						i.putExtra(RESULT_SORT,orderby);
						setResult(RESULT_OK,i);
						finish();
					} else {	// not pro version
						// The upgrade button opens AboutActivity and closes this screen; any
						// failure to start it is ignored.
						DialogInterface.OnClickListener okListener=new DialogInterface.OnClickListener() {	// OK listener to upgrade
							
							public void onClick(DialogInterface dialog, int which) {
								Intent i;
								try {
									i=new Intent(AdvancedSearchActivity.this,AboutActivity.class);
									startActivity(i);
									finish();
								} catch (Exception e) {
									
								}
							}	// onClick
						};	// okListener
						AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(AdvancedSearchActivity.this)
							.setTitle(R.string.app_name)
							.setIcon(DeviceUtils.getThemeResourceId(AdvancedSearchActivity.this, R.attr.icon_dialog_error))
							.setMessage(R.string.pro_version_only_long1)
							.setPositiveButton(R.string.pro_version_only_upgrade, okListener)
							.setNegativeButton(R.string.general_cancel, null);
						alertDialogBuilder.show();
					}	// if (proUnlocked==true)
				}	// onClick
			};	// clOK
		// Cancel returns RESULT_CANCELED with an empty Intent, so the caller gets no search
		// extras.
		final View.OnClickListener 
			clClose=new View.OnClickListener() {
				public void onClick(View v) {
					Intent i;
					i=new Intent();
					setResult(RESULT_CANCELED,i);
					finish();
				}	// onClick
			};	// clClose

		btnSearch.setText(getString(R.string.advsearch_msg_search));
		btnSearch.setOnClickListener(clOK);
		btnDismiss.setText(getString(R.string.general_cancel));
		btnDismiss.setOnClickListener(clClose);

		ScrollView scrollviewInfo=(ScrollView)findViewById(R.id.scrollviewInfo);
		
		scrollviewInfo.setVerticalScrollBarEnabled(false);
	}	// onCreate

	@Override
	public void onDestroy() {
		unlockOrientation(0);
		super.onDestroy();
	}

	/**
	 * Each apply method stores the code in the condition box's tag, shows its label and shows or
	 * hides the value boxes by arity. Out-of-range codes are ignored.
	 */
	private void applyContactCond(int code) {
		if (code>=0 && code<conditionLabels.length) {
			contactCond.setTag(code);
			contactCond.setText(conditionLabels[code]);
			setFieldsVisibility(code,contactInput,null);
		}	// if (code>=0 && code<conditionLabels.length)
	}

	private void applyDurationCond(int code) {
		if (code>=0 && code<conditionLabels.length) {
			durationCond.setTag(code);
			durationCond.setText(conditionLabels[code]);
			setFieldsVisibility(code,durationMin,durationMax);
		}	// if (code>=0 && code<conditionLabels.length)
	}

	private void applyFileSizeCond(int code) {
		if (code>=0 && code<conditionLabels.length) {
			fileSizeCond.setTag(code);
			fileSizeCond.setText(conditionLabels[code]);
			setFieldsVisibility(code,fileSizeValue1,fileSizeValue2);
		}	// if (code>=0 && code<conditionLabels.length)
	}

	private void applyNoteCond(int code) {
		if (code>=0 && code<conditionLabels.length) {
			noteCond.setTag(code);
			noteCond.setText(conditionLabels[code]);
			setFieldsVisibility(code,noteInput,null);
		}	// if (code>=0 && code<conditionLabels.length)
	}

	private void applyStartDateCond(int code) {
		if (code>=0 && code<conditionLabels.length) {
			startDateCond.setTag(code);
			startDateCond.setText(conditionLabels[code]);
			setFieldsVisibility(code,startDateValue1,startDateValue2);
		}	// if (code>=0 && code<conditionLabels.length)
	}

	private void applyTeleNumbCond(int code) {
		if (code>=0 && code<conditionLabels.length) {
			teleNumbCond.setTag(code);
			teleNumbCond.setText(conditionLabels[code]);
			setFieldsVisibility(code,teleInput,null);
		}	// if (code>=0 && code<conditionLabels.length)
	}

	/**
	 * Stores the column name in the tag and shows its label; an out-of-range position leaves the
	 * current choice unchanged.
	 */
	private void applySortBy(int pos) {
		if (pos>=0 && pos<sortFieldNames.size()) {
			sortByItem.setTag(sortFieldNames.get(pos));
			sortByItem.setText(sortFieldLabels.get(pos));
		}	// if (pos>=0 && pos<sortFieldNames.size())
	}

	
	/**
	 * Starts with ClipType=? bound to callType, then merges each field's clause in a fixed order,
	 * so the bind arguments follow the '?' marks. For example, callType 1 with duration ">5" gives
	 * "ClipType=? AND (DurationSeconds>?)" with arguments "1", "5".
	 */
	private SearchCriteria buildSearchCriteria() {
		SearchCriteria searchResult=new SearchCriteria();
		searchResult.whereClause="ClipType=?";
		searchResult.bindArgs.add(String.valueOf(callType));
		SearchCriteria argLeft=buildTeleCriteria();
		mergeClause(searchResult, argLeft);
		SearchCriteria argRight=buildContactClause();
		mergeClause(searchResult, argRight);
		SearchCriteria argRightLimited=buildDirectionClause();
		mergeClause(searchResult, argRightLimited);
		SearchCriteria argLeft2Wide=buildStartDateClause();
		mergeClause(searchResult, argLeft2Wide);
		SearchCriteria argLeft2Limited=buildDurationClause();
		mergeClause(searchResult, argLeft2Limited);
		SearchCriteria argRightWide=buildFormatClause();
		mergeClause(searchResult, argRightWide);
		SearchCriteria argRight2Wide=buildFileSizeClause();
		mergeClause(searchResult, argRight2Wide);
		SearchCriteria argRight2Limited=buildProtectCriteria();
		mergeClause(searchResult, argRight2Limited);
		SearchCriteria arg3Wide=buildNoteClause();
		mergeClause(searchResult, arg3Wide);
		return searchResult;
	}

	/**
	 * Same pattern as buildNoteClause, on ContactName, using the untrimmed input text.
	 */
	private SearchCriteria buildContactClause() {
		int
			condType;
		String
			value;
		condType=contactCondCode();
		value=contactInput.getText().toString();
		if (FLAG_ONE<=conditionArity[condType] &&
				value.length()==0) {
			return null;
		}
		return buildCondition
			("ContactName",
				3,
				condType,
				value,
				null);
	}
	
	/**
	 * Maps one condition code to a SQL fragment with '?' placeholders, adding its values to
	 * bindArgs in placeholder order. A needed value that is null or empty, or a code without a
	 * case (such as 0), leaves the clause "" and the argument list empty.
	 */
	private SearchCriteria buildCondition
		(String fieldName,
			int fieldType,		// 3 - text field
			int condType,		// condition code
			String value1,
			String value2) {
		SearchCriteria searchResult=new SearchCriteria();
		switch (condType) {
			// Text fields (fieldType 3) also count zero-length strings as empty.
			case 1:		// is empty
				if (fieldType==3) {
					searchResult.whereClause=fieldName + " IS NULL OR LENGTH(" + fieldName + ")=0";
				} else {
					searchResult.whereClause=fieldName + " IS NULL";
				}	// if (fieldType==3)
				break;
			case COND_NOT_EMPTY:		// is not empty
				if (fieldType==3) {
					searchResult.whereClause=fieldName + " IS NOT NULL AND LENGTH(" + fieldName + ")>0";
				} else {
					searchResult.whereClause=fieldName + " IS NOT NULL";
				}	// if (fieldType==3)
				break;
			case COND_EQUAL:		// equals
				if (value1!=null && value1.length()>0) {
					searchResult.whereClause=fieldName+"=?";
					searchResult.bindArgs.add(value1);
				}	// if (value1!=null && value1.length()>0)
				break;
			case COND_NOT_EQUAL:		// does not equals
				if (value1!=null && value1.length()>0) {
					searchResult.whereClause=fieldName + "!=?";
					searchResult.bindArgs.add(value1);
				}	// if (value1!=null && value1.length()>0)
				break;
			case COND_BIGGER:		// bigger than, greater than
				if (value1!=null && value1.length()>0) {
					searchResult.whereClause=fieldName + ">?";
					searchResult.bindArgs.add(value1);
				}	// if (value1!=null && value1.length()>0)
				break;
			case COND_BIGGER_EQUAL:		// bigger than and equal
				if (value1!=null && value1.length()>0) {
					searchResult.whereClause=fieldName + ">=?";
					searchResult.bindArgs.add(value1);
				}	// if (value1!=null && value1.length()>0)
				break;
			case COND_SMALLER:		// smaller than, less than
				if (value1!=null && value1.length()>0) {
					searchResult.whereClause=fieldName + "<?";
					searchResult.bindArgs.add(value1);
				}	// if (value1!=null && value1.length()>0)
				break;
			case COND_SMALLER_EQUAL:		// smaller than and equal
				if (value1!=null && value1.length()>0) {
					searchResult.whereClause=fieldName + "<=?";
					searchResult.bindArgs.add(value1);
				}	// if (value1!=null && value1.length()>0)
				break;
			// Inclusive on both ends and bound low then high; the callers order the two values
			// first.
			case COND_BETWEEN:		// between
				if (value1!=null && value1.length()>0 && value2!=null && value2.length()>0 ) {
					searchResult.whereClause=fieldName + ">=? AND " + fieldName + "<=?";
					searchResult.bindArgs.add(value1);
					searchResult.bindArgs.add(value2);
				}	// if (value1!=null && value1.length()>0 && value2!=null && value2.length()>0 )
				break;
			// Binds the low bound to the '<' and the high bound to the '>'. The OR is why
			// mergeClause wraps each piece in parentheses.
			case COND_NOT_BETWEEN:		// not between
				if (value1!=null && value1.length()>0 && value2!=null && value2.length()>0 ) {
					searchResult.whereClause=fieldName + "<? OR " + fieldName + ">?";
					searchResult.bindArgs.add(value1);
					searchResult.bindArgs.add(value2);
				}	// if (value1!=null && value1.length()>0 && value2!=null && value2.length()>0 )
				break;
			// The LIKE conditions add % wildcards to the value. For example, "55" under contains
			// binds "%55%", starts-with binds "55%" and ends-with binds "%55".
			case COND_CONTAIN:		// contain
				if (value1!=null && value1.length()>0) {
					searchResult.whereClause=fieldName + " LIKE ?";
					searchResult.bindArgs.add("%" + value1 + "%");
				}	// if (value1!=null && value1.length()>0)
				break;
			case COND_NOT_CONTAIN:		// does not contain
				if (value1!=null && value1.length()>0) {
					searchResult.whereClause=fieldName + " NOT LIKE ?";
					searchResult.bindArgs.add("%" + value1 + "%");
				}	// if (value1!=null && value1.length()>0)
				break;
			case COND_START_WITH:		// started with
				if (value1!=null && value1.length()>0) {
					searchResult.whereClause=fieldName + " LIKE ?";
					searchResult.bindArgs.add(value1 + "%");
				}	// if (value1!=null && value1.length()>0)
				break;
			case COND_NOT_START_WITH:		// does not started with
				if (value1!=null && value1.length()>0) {
					searchResult.whereClause=fieldName + " NOT LIKE ?";
					searchResult.bindArgs.add(value1 + "%");
				}	// if (value1!=null && value1.length()>0)
				break;
			case COND_END_WITH:		// finished with
				if (value1!=null && value1.length()>0) {
					searchResult.whereClause=fieldName + " LIKE ?";
					searchResult.bindArgs.add("%" + value1);
				}	// if (value1!=null && value1.length()>0)
				break;
			case COND_NOT_END_WITH:		// does not finished with
				if (value1!=null && value1.length()>0) {
					searchResult.whereClause=fieldName + " NOT LIKE ?";
					searchResult.bindArgs.add("%" + value1);
				}	// if (value1!=null && value1.length()>0)
				break;
			}	// switch condType
		return searchResult;
	}
	
	/*
	 *		shows the value fields that the condition code needs
	 */
	private void setFieldsVisibility(int code,EditText textExample,EditText text2) {
		// For arity 0 both boxes are hidden, for 1 only the first is shown, and for 2 both are
		// shown. Showing a box also requests focus for the first one. text2 may be null for
		// single-value fields.
		int arity;
		if (code>=0 && code<conditionLabels.length) {
			arity=conditionArity[code];
			if (arity==0) {			// arity 0
				textExample.setVisibility(View.GONE);
				if (text2!=null) {
					text2.setVisibility(View.GONE);					
				}	// if (text2!=null)
			} else if (arity==1) {	// arity 1 - only the first field is visible
				textExample.setVisibility(View.VISIBLE);
				textExample.requestFocus();
				if (text2!=null) {
					text2.setVisibility(View.GONE);
				}	// if (text2!=null)
			} else if (arity==2) {	// arity 2 - both fields are visible
				textExample.setVisibility(View.VISIBLE);
				textExample.requestFocus();
				if (text2!=null) {
					text2.setVisibility(View.VISIBLE);					
				}	// if (text2!=null)
			}	// if (arity==0)
		}	// if (code>=0 && code<conditionLabels.length)
	}

	/**
	 * Appends mergeCriteria's clause to targetCriteria's with AND and copies its arguments. A null
	 * merge, or one with an empty clause and no arguments, changes nothing.
	 */
	private void mergeClause(SearchCriteria targetCriteria, SearchCriteria mergeCriteria) {
		if (targetCriteria!=null && mergeCriteria!=null) {
			String clause = null;
			if (mergeCriteria!=null) {
				clause = mergeCriteria.whereClause;
				if (clause!=null && clause.length()>0) {
					// Parentheses keep an OR inside one piece, such as "is empty" or "not
					// between", from binding across the AND. For example, "ClipType=? AND (X<? OR
					// X>?)".
					clause = "(" + mergeCriteria.whereClause + ")";
					if (targetCriteria.whereClause.length()==0) {
						targetCriteria.whereClause=clause;
					} else {
						targetCriteria.whereClause=targetCriteria.whereClause + " AND " + clause;
					}	// if (targetCriteria.whereClause.length()==0)
				}	// if (clause!=null && clause.length()>0)
				// Arguments are appended in the same order as the clauses, which keeps them
				// aligned with the '?' marks in the combined text.
				int mergeArgCount = mergeCriteria.bindArgs.size();
				if (mergeArgCount>0) {
					for(String mergeArg : mergeCriteria.bindArgs) {
						targetCriteria.bindArgs.add(mergeArg);
					}
				}	// if (mergeArgCount>0)
			}	//  if (mergeCriteria!=null)
		}	//  if (targetCriteria!=null && mergeCriteria!=null)
	}
	
	/**
	 * Holds one WHERE fragment and its bind arguments. whereClause starts as "" instead of null,
	 * so mergeClause can test its length directly.
	 */
	private static class SearchCriteria {
		public String whereClause = "";
		public ArrayList<String> bindArgs = new ArrayList<String>();
	}
	
	/**
	 * Shows the sort field controls only while the custom sort radio is checked; onCreate applies
	 * the same rule once for the initial state.
	 */
	private class GroupCheckHandler
		implements RadioGroup.OnCheckedChangeListener {

		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (sortCustomize.isChecked()) {
				sortLayout.setVisibility(View.VISIBLE);
			} else {
				sortLayout.setVisibility(View.GONE);
			}	// if (sortCustomize.isChecked())
		}
	}

}	// AdvancedSearchActivity
