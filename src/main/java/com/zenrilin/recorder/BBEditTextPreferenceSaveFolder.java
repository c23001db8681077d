/*
 * Saves a folder path, falling back to the recording location, and shows as the summary the same
 * folder with a leading dot added to or removed from its last segment.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import java.io.File;

public class BBEditTextPreferenceSaveFolder extends EditTextPreference {

	/**
	 * テキスト設定の preference を生成する
	 * @param context
	 */
	public BBEditTextPreferenceSaveFolder(Context context) {
		super(context);
	}

	/**
	 * テキスト設定の preference を生成する
	 * @param context
	 * @param parametorset
	 */
	public BBEditTextPreferenceSaveFolder(Context context, AttributeSet parametorset) {
		super(context, parametorset);
	}

	/**
	 * フォルダ設定のテキスト部を更新する
	 * @see android.preference.Preference#setSummary(java.lang.CharSequence)
	 */
	@Override
	public void setText(String text) {
		// Null text or text without a separator is replaced before it is saved.
		if (text == null || !text.contains(File.separator)) {
			text = FileManager.getRecordingLocation().path;
		}
		super.setText(text);

		String folder = text;
		// Removing trailing separators leaves a non-empty last segment, so charAt(0) cannot fail;
		// "/" becomes "" and keeps the raw summary.
		while (folder != null && folder.endsWith(File.separator)) {
			//  末尾の / を除去
			folder = folder.substring(0, folder.length() - File.separator.length());
		}
		if (folder != null) {
			int i = folder.lastIndexOf(File.separator);
			if (i >= 0) {
				String head = folder.substring(0, i);
				String name = folder.substring(i + File.separator.length());
				if (name.charAt(0) != '.') {
					// Example: "/sdcard/Rec/" gives head "/sdcard" and name "Rec", shown as
					// "/sdcard/.Rec".
					name = "\"" + head + File.separator + "." + name + "\"";
					text = getContext().getString(R.string.pref_item_clip_save_folder_sum1)
							.replace("%s", name);
				}
				else {
					name = name.substring(1);
					// A segment of just "." leaves an empty name, so the summary stays the raw
					// text.
					if (name != null && name.length() > 0) {
						name = "\"" + head + File.separator + name + "\"";
						text = getContext().getString(R.string.pref_item_clip_save_folder_sum2)
								.replace("%s", name);
					}
				}
			}
		}
		setSummary(text);
	}
}
