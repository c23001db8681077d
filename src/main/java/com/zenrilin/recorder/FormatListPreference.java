package com.zenrilin.recorder;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * The record format list of one recording mode (getTypeKey: 0 call, 1 memo). It offers only the
 * formats of the XML list that SettingsActivity.getEffectiveFormat keeps for the mode and the
 * record source (getMinSdk returns the stored source). AAC (6), the last entry, stays last while
 * the encoder check fails, so that the base class trims it and not a usable format.
 */
public abstract class FormatListPreference extends BBListPreferenceRecordFormat {

	private CharSequence[] allEntries;
	private CharSequence[] allEntryValues;

	public FormatListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		allEntries = getEntries();
		allEntryValues = getEntryValues();
	}

	public FormatListPreference(Context context) {
		super(context);
	}

	// the stored format
	protected abstract int getDefaultFormat();

	// the stored record source
	protected abstract int getMinSdk();

	// the mode passed to SettingsActivity.getEffectiveFormat
	protected abstract int getTypeKey();

	public void populateFormats(int source) {
		if (allEntries == null || allEntryValues == null) {
			return;
		}
		ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
		ArrayList<CharSequence> values = new ArrayList<CharSequence>();
		for (int i = 0; i < allEntryValues.length; i++) {
			int format = Integer.parseInt(allEntryValues[i].toString());
			boolean keep = SettingsActivity.getEffectiveFormat(getTypeKey(), source, format) == format;
			if (format == 6 && !EncoderCapabilities.isAvailable()) {
				keep = true;
			}
			if (keep) {
				entries.add(allEntries[i]);
				values.add(allEntryValues[i]);
			}
		}
		setEntries(entries.toArray(new CharSequence[entries.size()]));
		setEntryValues(values.toArray(new CharSequence[values.size()]));

		// The summary names the format that is really recorded for the stored one.
		String value = String.valueOf(getDefaultFormat());
		if (!value.equals(getValue())) {
			setValue(value);
		}
		int index = findIndexOfValue(String.valueOf(SettingsActivity.getEffectiveFormat(getTypeKey(), source, getDefaultFormat())));
		setSummary(index >= 0 ? getEntries()[index] : null);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		populateFormats(getMinSdk());
		super.onPrepareDialogBuilder(builder);
	}
}
