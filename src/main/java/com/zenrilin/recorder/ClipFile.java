package com.zenrilin.recorder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.provider.DocumentFile;
import android.text.Html;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * AudioClip file utility Class
 */
public class ClipFile {
    // Voice memo file name prefix
    private final static String VOICE_MEMO_PREFIX = "VoiceMemo_";

    // AudioClip File Name Separator
    private final static String SEPARATOR = "_";

    // Call Direction, I=Incoming, O=Outgoing, U=Unknown
    private final static String DIRECTION_INCOMING = "I";
    private final static String DIRECTION_OUTGOING = "O";
    private final static String DIRECTION_UNKNOWN = "U";

    // AudioClip Time Zone Offset and Protected Mark
    private final static char POSITIVE_OFFSET_MARK = 'P';
    private final static char NEGATIVE_OFFSET_MARK = 'N';
    private final static char PROTECTED_MARK = 'D';

    // AudioClip File formats for upper case characters
    private final static String UPPER_WAV_EXTENSION = ".WAV";
    private final static String UPPER_3GP_EXTENSION = ".3GP";
    private final static String MP4_EXT_UPPER = ".MP4";
    private final static String AMR_EXT_UPPER = ".AMR";
    private final static String AAC_EXT_UPPER = ".AAC";
    private final static String MP3_EXT_UPPER = ".MP3";

    // AudioClip File formats for lower case characters
    private final static String WAV_EXTENSION = ".wav";
    private final static String THREE_GP_EXTENSION = ".3gp";
    private final static String MP4_EXTENSION = ".mp4";
    private final static String AMR_EXTENSION = ".amr";
    private final static String AAC_EXTENSION = ".aac";
    private final static String MP3_EXTENSION = ".mp3";

    // AudioClip File naming format
    private final static String DATE_PATTERN = "yyyy-MM-dd HH.mm.ss";

    // AudioClip Note file's Extension
    private final static String TEXT_EXTENSION = ".txt";

    // AudioClip DB Item values
    public long clipId;
    public String phoneNumber;
    public String contactName;
    /**
     * 0 incoming, 1 outgoing, anything else unknown; reset uses 2.
     */
    public int direction;
    public long startTime;
    public int durationSeconds;
    /**
     * 0 is a call and 1 a voice memo; only 0 gets caller fields in names and details.
     */
    public int clipType;
    public int clipFormat;
    public String clipFileName;
    public long clipFileSize;
    public String clipNote;
    /**
     * Minutes from UTC, sign included; 9999 means no offset.
     */
    public int timeZoneOffset;
    /**
     * 1 means protected; see generateFileName for nonzero values.
     */
    public int protectType;
    public long recordTime; // Start date time text parsed as UTC, used for sorting by date

    public String mRecordingFileName;

    /**
     * Construct the object
     */
    public ClipFile() {
        // Reset
        this.reset();
    }

    /**
     * Parse timestamp to UTC milliseconds
     *
     * @param theTimestamp  YYYY-MM-DD HH.mm.SS
     * @return UTC time in milliseconds
     */
    private static long parseTimestamp(@NonNull final String theTimestamp) {
        // Always parses as UTC, whatever the clip's offset, so recordTime orders clips by the
        // wall-clock text rather than by the real instant. Text that does not match the pattern
        // gives 0.
        final SimpleDateFormat aFormatter = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
        final TimeZone aTimeZone = TimeZone.getTimeZone("UTC");
        aTimeZone.setRawOffset(0);
        aFormatter.setTimeZone(aTimeZone);

        // Parse
        Date aDate = null;
        try {
            aDate = aFormatter.parse(theTimestamp);
        } catch(Exception e) {}

        return aDate != null ? aDate.getTime() : 0L;
    }

    /**
     * Convert the audio clip's file-name to clip note's file-name
     *
     * @param theFileName audio clip's file-name
     * @return audio note's file-name
     */
    public static @NonNull String toNoteFileName(final String theFileName) {
        // Replaces the 4-char extension with '.txt', e.g. 'a_b.wav' becomes 'a_b.txt'. Null or 5
        // chars or fewer gives an empty string, which is why callers first check length > 5.
        return (theFileName == null || theFileName.length() <= 5) ? ""
                : (theFileName.substring(0, theFileName.length() - 4) + TEXT_EXTENSION);
    }

    /**
     * Determine if the file name is a supported audio clip file-name
     *
     * @param theFileName FileName to be checked
     * @return true OR false
     */
    public static boolean isAudioFileName(final String theFileName) {
        if (theFileName != null) {
            final String aNameLower = theFileName.toLowerCase();
            return aNameLower.endsWith(WAV_EXTENSION)
                    || aNameLower.endsWith(THREE_GP_EXTENSION)
                    || aNameLower.endsWith(MP4_EXTENSION)
                    || aNameLower.endsWith(AMR_EXTENSION)
                    || aNameLower.endsWith(AAC_EXTENSION)
                    || aNameLower.endsWith(MP3_EXTENSION);
        } else {
            return false;
        }
    }

    /**
     * Determine if the file name is a voice memo file name
     *
     * @param theFileName FileName to be checked
     * @return true OR false
     */
    public static boolean isVoiceMemoAudio(final String theFileName) {
        // The extension test ignores case, but the prefix test does not.
        return isAudioFileName(theFileName) && theFileName.startsWith(VOICE_MEMO_PREFIX);
    }

    /**
     * Determine if the file is a txt file or not
     *
     * @param theFileName the file name
     * @return true OR false
     */
    public static boolean isNoteFileName(final String theFileName) {
        // Case-sensitive, so '.TXT' is not a note name.
        return theFileName != null && theFileName.endsWith(TEXT_EXTENSION);
    }

    /**
     * Determine if the file is a voice memo text or not
     *
     * @param theNoteFileName the file-name to be checked
     * @return true OR false
     */
    public static boolean isVoiceMemoNoteFile(final String theNoteFileName) {
        return isNoteFileName(theNoteFileName) && theNoteFileName.startsWith(VOICE_MEMO_PREFIX);
    }

    /**
     * Determine if AudioClip file is protected
     *
     * @param theClipFileName the clip file name
     * @return true Protected
     */
    public static boolean hasProtectedMark(final String theClipFileName) {
        // Checks fixed positions before the 4-char extension: in 'x_D.wav' the '_' is at length -
        // 6 and 'D' at length - 5. The 25-char minimum matches the one in loadFromFileName.
        return theClipFileName != null && theClipFileName.length() >= 25
                && theClipFileName.charAt(theClipFileName.length() - 1 - 5) == SEPARATOR.charAt(0)
                && theClipFileName.charAt(theClipFileName.length() - 1 - 4) == PROTECTED_MARK;
    }

    /**
     * Read the text of note file
     *
     * @param theClipFileName AudioClip file name
     * @return Text read
     */
    public static @NonNull String readNoteText(final String theClipFileName) {
        if (theClipFileName != null && theClipFileName.length() > 5) {
            // Access file input stream
            final String aNoteFileName = toNoteFileName(theClipFileName);
            // A missing or unopenable note gives an empty string.
            final InputStream aFileStream = FileManager.getClipLocation().openInputStream2(aNoteFileName);
            if (aFileStream != null) {
                // Read content
                final StringBuilder aResultBuilder = new StringBuilder(512);
                final char[] aBuf = new char[512];
                try {
                    final InputStreamReader aStreamReader = new InputStreamReader(aFileStream, "UTF-8");
                    for (; ; ) {
                        // read returns -1 at end of stream, which ends the loop. An exception
                        // keeps the text read so far.
                        final int aCount = aStreamReader.read(aBuf);
                        if (aCount > 0) {
                            aResultBuilder.append(aBuf, 0, aCount);
                        } else {
                            break;
                        }
                    }
                    aStreamReader.close();
                } catch(Exception e) {} // Do nothing
                finally {
                    try {
                        aFileStream.close();
                    } catch(Exception e) {}
                }

                // Ok
                return aResultBuilder.toString();
            }
        }

        // Cannot read
        return "";
    }

    /**
     * Sanitize the file name to replace problematic character(s)
     *
     * @param theFileName the raw filename
     * @return sanitized filename
     */
    private static String sanitizeFileName(final String theFileName) {
        // Characters need to be replaced
        final char aCharsToBeReplaced[] = {'<', '>', ':', '"', '/', '|', '\\', '*', '?', '+', '[', ']', '#', '_'};
        // The two arrays are matched by index and must stay the same length. '_' becomes '-'
        // because '_' is the field separator: a contact or number containing it would split into
        // extra fields, and loadFromFileName accepts only 3 or 4.
        final char aCharsToReplaceWith[] = {'(', ')', '-', '-', '-', '-', '-', '-', '-', '-', '(', ')', '-', '-'};

        // The file name needs to make some change
        final StringBuilder aResultBuilder = new StringBuilder(128);
        for (int aCharIndex = 0; aCharIndex < theFileName.length(); aCharIndex++) {
            char aNextChar = theFileName.charAt(aCharIndex);

            for (int aCharsReplaceIndex = 0; aCharsReplaceIndex < aCharsToBeReplaced.length; aCharsReplaceIndex++) {
                if (aNextChar == aCharsToBeReplaced[aCharsReplaceIndex]) {
                    aNextChar = aCharsToReplaceWith[aCharsReplaceIndex];
                    break;
                }
            }

            aResultBuilder.append(aNextChar);
        }
        return aResultBuilder.toString();
    }

    /**
     * Build HTML text for displaying the info of the clip file
     *
     * @param theWithId true Will add Clip ID at the beginning
     * @return HTML CharSequence
     */
    @SuppressWarnings("deprecation")
    public @NonNull CharSequence buildDetailHtml(final boolean theWithId) {
        // Builds display text for the detail view. On API 24 and up the two-argument fromHtml is
        // used; the one-argument form is deprecated, hence the suppression.
        final Context aContext = BBApplication.getAppContext();

        final StringBuilder aResultBuilder = new StringBuilder(256);

        // Clip id
        if (theWithId) {
            aResultBuilder.append(aContext.getString(R.string.clip_id));
            aResultBuilder.append(": ");
            aResultBuilder.append(this.clipId);
            aResultBuilder.append("<br>");
        }

        // Caller info, not for voice memo
        if (this.clipType == 0) {
            // Only calls show contact, number and direction. Without the ID, the contact name is
            // wrapped in the theme's green color.
            final String aColorLabel = DeviceInfo.colorToHex(true, DeviceInfo.getThemeAttrData(null, R.attr.BBGreenColor));
            aResultBuilder.append(aContext.getString(R.string.clip_contact_name));
            aResultBuilder.append(": ");
            if (!theWithId) { // Highlighted color
                aResultBuilder.append("<font color="+aColorLabel+">");
            }
            if (this.contactName == null || this.contactName.length() == 0) {
                aResultBuilder.append(aContext.getString(R.string.contact_name_unknown));
                aResultBuilder.append("<br>");
            } else {
                aResultBuilder.append(this.contactName);
                aResultBuilder.append("<br>");
            }
            if (!theWithId) {
                aResultBuilder.append("</font>");
            }
            aResultBuilder.append(aContext.getString(R.string.clip_tele_number));
            aResultBuilder.append(": ");
            aResultBuilder.append(this.phoneNumber);
            aResultBuilder.append("<br>");
            aResultBuilder.append(aContext.getString(R.string.clip_direction));
            aResultBuilder.append(": ");
            if (this.direction == 0) {
                aResultBuilder.append(aContext.getString(R.string.direction_incoming));
                aResultBuilder.append("<br>");
            } else if (this.direction == 1) {
                aResultBuilder.append(aContext.getString(R.string.direction_outgoing));
                aResultBuilder.append("<br>");
            } else {
                aResultBuilder.append(aContext.getString(R.string.direction_unknown));
                aResultBuilder.append("<br>");
            }
        }

        // Start Datetime
        final String aDateTimeText = DeviceInfo.formatDate(this.startTime, this.timeZoneOffset, true, true);
        aResultBuilder.append(aContext.getString(R.string.clip_start_date));
        aResultBuilder.append(": ");
        // Expects the formatted text to hold the date in its first 10 chars and the time from
        // index 11 on. Shorter text throws.
        aResultBuilder.append(aDateTimeText.substring(0, 10));// Date part
        aResultBuilder.append("<br>");
        aResultBuilder.append(aContext.getString(R.string.clip_start_time));
        aResultBuilder.append(": ");
        aResultBuilder.append(aDateTimeText.substring(11));// Time part
        aResultBuilder.append("<br>");

        // Time zone offset, 9999 means no offset
        if (this.timeZoneOffset != 9999) {
            // The offset is in minutes, e.g. 330 gives hour 5, minute 30 and 'UTC+05:30', while
            // -300 gives 'UTC-05:00'. The sign is an int that %c prints as a char.
            final int aSignChar = this.timeZoneOffset >= 0 ? '+' : '-';
            final int aHour = Math.abs(this.timeZoneOffset) / 60;
            final int aMinute = Math.abs(this.timeZoneOffset) - (aHour * 60);
            final String aOffsetText = "UTC"
                    + (String.format("%c%02d:%02d", aSignChar, aHour, aMinute));
            aResultBuilder.append(aContext.getString(R.string.clip_time_zone));
            aResultBuilder.append(": ");
            aResultBuilder.append(aOffsetText);
            aResultBuilder.append("<br>");
        }

        // Duration
        aResultBuilder.append(aContext.getString(R.string.clip_duration_seconds));
        aResultBuilder.append(": ");
        aResultBuilder.append(DeviceInfo.formatDuration(this.durationSeconds, false));
        aResultBuilder.append("<br>");

        // Format
        aResultBuilder.append(aContext.getString(R.string.clip_format));
        aResultBuilder.append(": ");
        aResultBuilder.append(formatExtension(this.clipFormat, false));
        aResultBuilder.append("<br>");

        // File Size
        aResultBuilder.append(aContext.getString(R.string.clip_file_size));
        aResultBuilder.append(": ");
        aResultBuilder.append(DeviceInfo.formatFileSize(this.clipFileSize));
        aResultBuilder.append("<br>");

        // Protected or not
        aResultBuilder.append(aContext.getString(R.string.clip_protected));
        aResultBuilder.append(": ");
        if (this.protectType == 1) {
            aResultBuilder.append(aContext.getString(R.string.general_yes));
        } else {
            aResultBuilder.append(aContext.getString(R.string.general_no));
        }

        // Note
        if (this.clipNote != null && this.clipNote.length() > 0) {
            aResultBuilder.append("<br>");
            aResultBuilder.append(aContext.getString(R.string.clip_note));
            aResultBuilder.append(": ");
            aResultBuilder.append(this.clipNote);
        }

        // Convert HTML to CharSequence
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(aResultBuilder.toString(), Html.FROM_HTML_OPTION_USE_CSS_COLORS)
                : Html.fromHtml(aResultBuilder.toString());
    }

    /**
     * Reset all the values in this object
     */
    public void reset() {
        // Sentinels: -1 for ID, type and format means unset, direction 2 is unknown, and offset
        // 9999 means no offset.
        this.clipId = -1L;
        this.phoneNumber = "";
        this.contactName = "";
        this.direction = 2;
        this.startTime = 0;
        this.durationSeconds = 0;
        this.clipType = -1;
        this.clipFormat = -1;
        this.clipFileName = "";
        this.clipFileSize = 0;
        this.clipNote = "";
        this.timeZoneOffset = 9999;
        this.protectType = 0;
        this.recordTime = 0;
        this.mRecordingFileName = "";
    }

    /**
     * Initialize the object from a cursor column values
     *
     * @param theCursor Cursor object
     */
    public ClipFile(final Cursor theCursor) {
        // Reads only when the cursor is on a row. This constructor does not call reset, so
        // otherwise every field keeps its Java default, 0 or null, not the -1 and 9999 sentinels.
        // mRecordingFileName stays null in both cases.
        if (!theCursor.isBeforeFirst() && !theCursor.isAfterLast()) {
            this.clipId = theCursor.getLong(theCursor.getColumnIndex("_id"));
            this.phoneNumber = theCursor.getString(theCursor.getColumnIndex("TeleNumb"));
            this.contactName = theCursor.getString(theCursor.getColumnIndex("ContactName"));
            this.direction = theCursor.getInt(theCursor.getColumnIndex("Direction"));
            this.startTime = theCursor.getLong(theCursor.getColumnIndex("StartTime"));
            this.durationSeconds = theCursor.getInt(theCursor.getColumnIndex("DurationSeconds"));
            this.clipType = theCursor.getInt(theCursor.getColumnIndex("ClipType"));
            this.clipFormat = theCursor.getInt(theCursor.getColumnIndex("ClipFormat"));
            this.clipFileName =theCursor.getString(theCursor.getColumnIndex("ClipFileName"));
            this.clipFileSize = theCursor.getLong(theCursor.getColumnIndex("ClipFileSize"));
            this.clipNote = theCursor.getString(theCursor.getColumnIndex("ClipNote"));
            this.timeZoneOffset = theCursor.getInt(theCursor.getColumnIndex("TimeZoneOffset"));
            this.protectType = theCursor.getInt(theCursor.getColumnIndex("ProtectType"));
            this.recordTime = theCursor.getLong(theCursor.getColumnIndex("RecordTime"));
        }
    }

    /**
     * Save the text into the associated note file, or delete the note file if the text is empty
     *
     * @param theFileName clip's file-name
     * @param theText Text to be saved into the note file
     */
    public static void saveTranscript(final String theFileName, final String theText) {
        // This length check matches toNoteFileName, which returns an empty name for 5 chars or
        // fewer.
        if (theFileName != null && theFileName.length() > 5) {
            final String aNoteFileName = toNoteFileName(theFileName);
            DocumentFile aDocFile = FileManager.getClipLocation().findFile(aNoteFileName);
            final boolean aFileExist = aDocFile != null;
            boolean aResult = false;
            // Non-empty text writes the note, creating it if needed. Null or empty text deletes it
            // instead.
            if (theText != null && theText.length() != 0) {
                if (!aFileExist) {
                    try {
                        aDocFile = FileManager.getClipLocation().getDocumentFile().createFile("examplevendor/general", aNoteFileName);
                    } catch(Exception e) {}
                }

                // Save the text
                if (aDocFile != null) {
                    OutputStream aOutputStream = null;
                    try {
                        aOutputStream = BBApplication.getAppContext().getContentResolver().openOutputStream(aDocFile.getUri(), "wt");
                    } catch(Exception e) {}

                    if (aOutputStream != null) {
                        try {
                            final OutputStreamWriter aStreamWriter = new OutputStreamWriter(aOutputStream, "UTF-8");
                            aStreamWriter.write(theText);
                            aStreamWriter.close();
                            aResult = true;
                        } catch(Exception e) {}
                        finally {
                            try {
                                aOutputStream.close();
                            } catch(Exception e) {}
                        }
                    }
                }
                // Backup work is queued only after a successful write and only when backup is
                // ready. For a note that already existed, the delete is queued before the
                // download.
                if (aResult && CloudBackupBase.isReady()) {
                    if (aFileExist) {
                        CloudBackupBase.queueDelete(aNoteFileName, "");
                    }
                    CloudBackupBase.queueUpload(aNoteFileName);
                }
            } else {
                final boolean aDeleted = aDocFile != null && aDocFile.delete();
                // Backup deletion needs both a successful local delete and the auto-delete
                // preference. A missing note deletes nothing and queues nothing.
                if (aDeleted && CloudBackupBase.isReady() &&
                        BBApplication.getPreferences().getBoolean("pref_item_backup_auto_delete", false)) {
                    CloudBackupBase.queueDelete(aNoteFileName, "");
                }
            }
        }
    }

    /**
     * Save the ClipFile object into ContentValues object
     *
     * @param theIncludeId true will include the _id field
     * @return ContentValues object
     */
    public ContentValues toContentValues(final boolean theIncludeId) {
        final ContentValues aValues = new ContentValues();
        if (theIncludeId) {
            aValues.put("_id", this.clipId);
        }
        aValues.put("TeleNumb", this.phoneNumber);
        aValues.put("ContactName", this.contactName);
        aValues.put("Direction", this.direction);
        aValues.put("StartTime", this.startTime);
        aValues.put("DurationSeconds", this.durationSeconds);
        aValues.put("ClipType", this.clipType);
        aValues.put("ClipFormat", this.clipFormat);
        aValues.put("ClipFileName", this.clipFileName);
        aValues.put("ClipFileSize", this.clipFileSize);
        aValues.put("ClipNote", this.clipNote);
        aValues.put("TimeZoneOffset", this.timeZoneOffset);
        aValues.put("ProtectType", this.protectType);
        aValues.put("RecordTime", this.recordTime);

        return aValues;
    }

    /**
     * Construct the object with values in the ContentValues
     *
     * @param theValues ContentValues
     */
    public ClipFile(final ContentValues theValues) {
        // Absent keys keep Java defaults (0 or null), since reset is not called. The keys match
        // those in toContentValues.
        if (theValues.containsKey("_id")) {
            this.clipId = theValues.getAsLong("_id");
        }
        if (theValues.containsKey("TeleNumb")) {
            this.phoneNumber = theValues.getAsString("TeleNumb");
        }
        if (theValues.containsKey("ContactName")) {
            this.contactName = theValues.getAsString("ContactName");
        }
        if (theValues.containsKey("Direction")) {
            this.direction = theValues.getAsInteger("Direction");
        }
        if (theValues.containsKey("StartTime")) {
            this.startTime = theValues.getAsLong("StartTime");
        }
        if (theValues.containsKey("DurationSeconds")) {
            this.durationSeconds = theValues.getAsInteger("DurationSeconds");
        }
        if (theValues.containsKey("ClipType")) {
            this.clipType = theValues.getAsInteger("ClipType");
        }
        if (theValues.containsKey("ClipFormat")) {
            this.clipFormat = theValues.getAsInteger("ClipFormat");
        }
        if (theValues.containsKey("ClipFileName")) {
            this.clipFileName = theValues.getAsString("ClipFileName");
        }
        if (theValues.containsKey("ClipFileSize")) {
            this.clipFileSize = theValues.getAsLong("ClipFileSize");
        }
        if (theValues.containsKey("ClipNote")) {
            this.clipNote = theValues.getAsString("ClipNote");
        }
        if (theValues.containsKey("TimeZoneOffset")) {
            this.timeZoneOffset = theValues.getAsInteger("TimeZoneOffset");
        }
        if (theValues.containsKey("ProtectType")) {
            this.protectType = theValues.getAsInteger("ProtectType");
        }
        if (theValues.containsKey("RecordTime")) {
            this.recordTime = theValues.getAsLong("RecordTime");
        }
    }

    /**
     * Delete a file by name
     *
     * @param theFileName File name
     * @return true OK otherwise Failed.
     */
    public static boolean deleteFileByName(final String theFileName) {
        final DocumentFile aFile = FileManager.getClipLocation().findFile(theFileName);

        return deleteDocument(aFile);
    }

    /**
     * Rename a clip file
     * Note that the backup thread will do something in the background if back-up is ready
     *
     * @param theOldFileName Old File Name WITH extension
     * @param theNewFileName New File Name WITH extension
     * @return true Success
     */
    public static boolean renameClipFile(final String theOldFileName, final String theNewFileName) {
        final DocumentFile aFileToBeRenamed = FileManager.getClipLocation().findFile(theOldFileName);
        return renameDocument(aFileToBeRenamed, theNewFileName);
    }

    /**
     * Generate the file name based on information in the object
     *
     * File name format depends on the preference, e.g.
     * <Contact Name>_<Phone Number>_<Date Time>_<Direction>[_P/N<Offset>][_D].<Format>
     */
    public void generateFileName() {
        final SimpleDateFormat aDateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
        // Formats in the zone the clip was recorded in, so the name shows that local wall-clock
        // time. loadFromFileName parses it back with the same offset.
        if (this.timeZoneOffset != 9999) {
            final TimeZone aTimeZone = TimeZone.getTimeZone("UTC");
            aTimeZone.setRawOffset(this.timeZoneOffset * 60 * 1000);
            aDateFormat.setTimeZone(aTimeZone);
        }
        final String aTimeText = aDateFormat.format(new Date(this.startTime));

        // Extension
        final String aExtensionName = formatExtension(this.clipFormat, true);

        // File name
        final StringBuilder aFileNameBuilder = new StringBuilder(100);

        // Part name, date, direction, extension
        if (this.clipType == 0) {
            final String aTeleNumber = this.phoneNumber != null ? this.phoneNumber : "";
            final String aContactName = this.contactName != null ? this.contactName : "";
            final String aSafeTeleNumber = sanitizeFileName(aTeleNumber);
            final String aSafeContactName = sanitizeFileName(aContactName);

            String aDirectionChar = DIRECTION_UNKNOWN;
            if (this.direction == 0) {
                aDirectionChar = DIRECTION_INCOMING;
            }
            if (this.direction == 1) {
                aDirectionChar = DIRECTION_OUTGOING;
            }
            // The preference holds the format as a numeric string, and a non-numeric value makes
            // parseInt throw. Unknown numbers fall back to format 0.
            final int aFileNameFormat = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_file_name_format",
                    String.valueOf(0)));
            switch (aFileNameFormat) {
                case 1: //<Date Time>_<Contact Name>_<Phone Number>_<Direction>
                    aFileNameBuilder.append(aTimeText);
                    aFileNameBuilder.append(SEPARATOR);
                    aFileNameBuilder.append(aSafeContactName);
                    // An empty contact or number also drops its separator, so no empty field
                    // appears between separators.
                    aFileNameBuilder.append(aSafeContactName.length() != 0 ? SEPARATOR:"");
                    aFileNameBuilder.append(aSafeTeleNumber);
                    aFileNameBuilder.append(aSafeTeleNumber.length() != 0 ? SEPARATOR:"");
                    aFileNameBuilder.append(aDirectionChar);
                    break;
                case 2: //<Direction>_<Contact Name>_<Phone Number>_<Date Time>
                    aFileNameBuilder.append(aDirectionChar);
                    aFileNameBuilder.append(SEPARATOR);
                    aFileNameBuilder.append(aSafeContactName);
                    aFileNameBuilder.append(aSafeContactName.length() != 0 ? SEPARATOR:"");
                    aFileNameBuilder.append(aSafeTeleNumber);
                    aFileNameBuilder.append(aSafeTeleNumber.length() != 0 ? SEPARATOR:"");
                    aFileNameBuilder.append(aTimeText);
                    break;
                case 3: //<Direction>_<Date Time>_<Contact Name>_<Phone Number>
                    aFileNameBuilder.append(aDirectionChar);
                    aFileNameBuilder.append(SEPARATOR);
                    aFileNameBuilder.append(aTimeText);
                    aFileNameBuilder.append(SEPARATOR);
                    aFileNameBuilder.append(aSafeContactName);
                    aFileNameBuilder.append(aSafeContactName.length() != 0 ? SEPARATOR:"");
                    aFileNameBuilder.append(aSafeTeleNumber);
                    break;
                case 0: //<Contact Name>_<Phone Number>_<Date Time>_<Direction>
                default:
                    aFileNameBuilder.append(aSafeContactName);
                    aFileNameBuilder.append(aSafeContactName.length() != 0 ? SEPARATOR:"");
                    aFileNameBuilder.append(aSafeTeleNumber);
                    aFileNameBuilder.append(aSafeTeleNumber.length() != 0 ? SEPARATOR:"");
                    aFileNameBuilder.append(aTimeText);
                    aFileNameBuilder.append(SEPARATOR);
                    aFileNameBuilder.append(aDirectionChar);
                    break;
            }
        } else {
            // A voice memo name is the prefix plus the date text, 29 chars before any offset, mark
            // or extension.
            aFileNameBuilder.append(VOICE_MEMO_PREFIX);
            aFileNameBuilder.append(aTimeText);
        }

        // Time zone offset
        if (this.timeZoneOffset != 9999) {// Add the time zone offset
            aFileNameBuilder.append(SEPARATOR);
            if (this.timeZoneOffset < 0) {
                aFileNameBuilder.append(NEGATIVE_OFFSET_MARK);
            } else {
                aFileNameBuilder.append(POSITIVE_OFFSET_MARK);
            }
            aFileNameBuilder.append(Math.abs(this.timeZoneOffset));
        }

        // Protected or not
        if (this.protectType != 0) {
            aFileNameBuilder.append(SEPARATOR);
            aFileNameBuilder.append(PROTECTED_MARK);
        }

        //Extension
        aFileNameBuilder.append(aExtensionName);

        // Save the generated audio file name
        this.clipFileName = aFileNameBuilder.toString();

        // Save recording time in timestamp format, for sorting
        this.recordTime = parseTimestamp(aTimeText);
    }

    /**
     * Analyze file name to get associated information
     *
     * @param theFileName File name, with extension name
     * @param theCheckFile true will check existence and read file size and duration
     * @param theReadDuration true will read duration
     * @param theRetriever Shared Media Retriever object
     * @return true OK
     */
    public boolean loadFromFileName(final String theFileName, final boolean theCheckFile,
                                    final boolean theReadDuration, final MediaMetadataRetriever theRetriever) {

        // Reset first
        this.reset();
        // Reset happens first so no values from an earlier load remain. On a false return, the
        // fields hold whatever was parsed before the failing check.
        this.clipFileName = theFileName;

        // Check file name length
        if (this.clipFileName == null || this.clipFileName.length() < 25) {
            return false;
        }

        // Formats Support
        final String aExtensionName = this.clipFileName.substring(this.clipFileName.length() - 4);
        if (aExtensionName.equalsIgnoreCase(WAV_EXTENSION)) {
            this.clipFormat = 0;
        } else if (aExtensionName.equalsIgnoreCase(THREE_GP_EXTENSION)) {
            this.clipFormat = 1;
        } else if (aExtensionName.equalsIgnoreCase(MP4_EXTENSION)) {
            this.clipFormat = 2;
        } else if (aExtensionName.equalsIgnoreCase(AMR_EXTENSION)) {
            this.clipFormat = 3;
        } else if (aExtensionName.equalsIgnoreCase(AAC_EXTENSION)) {
            this.clipFormat = 6;
        } else if (aExtensionName.equalsIgnoreCase(MP3_EXTENSION)) {
            this.clipFormat = 31;
        } else {
            return false;
        }

        // Remove file extension
        String aFileNameNoExt = this.clipFileName.substring(0, this.clipFileName.length() - 4);

        // Protected or not, name ends with _D
        if (aFileNameNoExt.charAt(aFileNameNoExt.length() - 2) == SEPARATOR.charAt(0)
                && aFileNameNoExt.charAt(aFileNameNoExt.length() - 1) == PROTECTED_MARK) {
            this.protectType = 1;
            aFileNameNoExt = aFileNameNoExt.substring(0, aFileNameNoExt.length() - 2);
        }

        // Time zone offset exists or not, e.g. _P480 or _N300
        final int aOffsetIndicator = aFileNameNoExt.lastIndexOf(SEPARATOR);
        // Needs the separator past index 0 and at least two chars after it, the mark and one
        // digit. A name ending in a direction field like '_I' has its separator at length - 2, so
        // this branch is skipped.
        if (aOffsetIndicator > 0 && aOffsetIndicator < (aFileNameNoExt.length() - 2)) {
            final char aSignChar = aFileNameNoExt.charAt(aOffsetIndicator + 1);
            if (aSignChar == POSITIVE_OFFSET_MARK || aSignChar == NEGATIVE_OFFSET_MARK) { // Valid mark character
                // All other characters are digits(0-9) or not?
                int aIndexOffset = aOffsetIndicator + 2;
                while (aIndexOffset < aFileNameNoExt.length()) {
                    final char aNextChar = aFileNameNoExt.charAt(aIndexOffset);
                    if ((aNextChar >= '0' && aNextChar <= '9')) {
                        aIndexOffset++;
                    } else {
                        break;
                    }
                }

                if (aIndexOffset == aFileNameNoExt.length()) { // All are digits
                    final String aTimeZoneOffsetText = aFileNameNoExt.substring(aOffsetIndicator + 2);
                    // Only 1 to 4 digits are taken, so offsets up to 9999 minutes fit. On any
                    // mismatch the field stays in the name and timeZoneOffset keeps 9999.
                    if (aTimeZoneOffsetText.length() > 0 && aTimeZoneOffsetText.length() <= 4) {
                        try {
                            // Example: '_N300' gives -300 minutes and '_P480' gives 480.
                            this.timeZoneOffset = (aSignChar == POSITIVE_OFFSET_MARK ? +1 : -1) * Integer.valueOf(aTimeZoneOffsetText);
                            // Remove the offset value
                            aFileNameNoExt = aFileNameNoExt.substring(0, aOffsetIndicator);
                        } catch(Exception e){}
                    }
                }
            }
        }

        // Date Time
        String aDateTimeText;
        if (!aFileNameNoExt.startsWith(VOICE_MEMO_PREFIX)) {
            this.clipType = 0;

            // 19 date chars plus a separator and at least one more char give 21.
            if (aFileNameNoExt.length() < 21) { // Date time plus at least one more field
                return false;
            }

            final String[] aFields = DeviceInfo.splitTokens(aFileNameNoExt, SEPARATOR);
            // Calls split into 3 fields without a contact or 4 with one. generateFileName drops
            // the separator for an empty contact or number, so a name with both empty yields 2
            // fields and is rejected here.
            if (aFields.length != 3 && aFields.length != 4) {
                return false;
            }

            // The DateTime Field index, because Contact is optional
            int aDateTimeFieldIndex = -1;
            for (int anIndex = 0; anIndex < aFields.length; anIndex++) {
                final String aText = aFields[anIndex];
                // Matches the shape of 'yyyy-MM-dd HH.mm.ss': 19 chars with '-' at 4 and 7, a
                // space at 10, and '.' at 13 and 16. The first matching field wins.
                if (aText.length() == 19
                        && aText.charAt(4) == '-' && aText.charAt(7) == '-'
                        && aText.charAt(10) == ' ' && aText.charAt(13) == '.' && aText.charAt(16) == '.') {
                    aDateTimeFieldIndex = anIndex;
                    break;
                }
            }
            if (aDateTimeFieldIndex < 0) {
                return false;
            }

            int aTeleNumberFieldIndex = -1;
            int aContactNameFieldIndex = -1;
            int aDirectionFieldNumber = -1;
            // The date's position and the field count decide the layout. Each branch mirrors one
            // of the cases in generateFileName.
            if (aDateTimeFieldIndex == 0) { // Date Time First
                if (aFields.length == 3) { // Date Time _ Phone Number _ Direction
                    aTeleNumberFieldIndex = 1;
                    aDirectionFieldNumber = 2;
                } else { // Date Time _ Contact Name _ Phone Number _ Direction
                    aTeleNumberFieldIndex = 2;
                    aDirectionFieldNumber = 3;
                    aContactNameFieldIndex = 1;
                }
            } else if (aDateTimeFieldIndex == aFields.length - 1) { // Date Time Last
                if (aFields.length == 3) { // Direction _ Phone Number _ Date Time
                    aTeleNumberFieldIndex = 1;
                    aDirectionFieldNumber = 0;
                } else { // Direction _ Contact Name _ Phone Number _ Date Time
                    aTeleNumberFieldIndex = 2;
                    aDirectionFieldNumber = 0;
                    aContactNameFieldIndex = 1;
                }
            } else { // Date Time in the middle
                final String aLastField = aFields[aFields.length - 1];
                // With the date in the middle, the last field tells format 0 (ending in I, O or U)
                // from format 3 (ending in the phone number).
                if (aLastField.equalsIgnoreCase(DIRECTION_INCOMING)
                        || aLastField.equalsIgnoreCase(DIRECTION_OUTGOING)
                        || aLastField.equalsIgnoreCase(DIRECTION_UNKNOWN)) {//  Direction Last
                    if (aFields.length == 3) { // Phone Number _ Date Time _ Direction
                        aTeleNumberFieldIndex = 0;
                        aDirectionFieldNumber = 2;
                    } else { // Contact Name _ Phone Number _ Date Time _ Direction
                        aTeleNumberFieldIndex = 1;
                        aDirectionFieldNumber = 3;
                        aContactNameFieldIndex = 0;
                    }
                } else { // Direction First
                    if (aFields.length == 3) { // Direction _ Date Time _ Phone Number
                        aTeleNumberFieldIndex = 2;
                        aDirectionFieldNumber = 0;
                    } else { // Direction _ Date Time _ Contact Name _ Phone Number
                        aTeleNumberFieldIndex = 3;
                        aDirectionFieldNumber = 0;
                        aContactNameFieldIndex = 2;
                    }
                }
            }

            // Required fields exist or not
            if (aTeleNumberFieldIndex < 0 || aDirectionFieldNumber < 0) {
                return false;
            }

            //Contact Name
            this.contactName = aContactNameFieldIndex < 0 ? "" : aFields[aContactNameFieldIndex];

            //Tele Number
            this.phoneNumber = aFields[aTeleNumberFieldIndex];
            this.phoneNumber = DeviceInfo.normalizePhoneNumber(this.phoneNumber);

            //Direction
            final String aDirectionText = aFields[aDirectionFieldNumber];
            if (aDirectionText.equalsIgnoreCase(DIRECTION_INCOMING)) {
                this.direction = 0;
            } else if (aDirectionText.equalsIgnoreCase(DIRECTION_OUTGOING)) {
                this.direction = 1;
            } else if (aDirectionText.equalsIgnoreCase(DIRECTION_UNKNOWN)) {
                this.direction = 2;
            } else {
                return false;
            }

            // String format: yyyy-MM-dd HH.mm.ss
            aDateTimeText = aFields[aDateTimeFieldIndex];
        } else {// Voice memo
            this.clipType = 1;

            // Date Time
            if (aFileNameNoExt.length() < 29) { // String format: yyyy-MM-dd HH.mm.ss
                return false;
            }

            // Skips the 10-char 'VoiceMemo_' prefix; 10 plus 19 date chars is the 29 checked
            // above.
            aDateTimeText = aFileNameNoExt.substring(10);
        }

        // Start time
        final SimpleDateFormat aDateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
        // Without an offset the formatter keeps the device's default zone. With one, minutes
        // become ms, e.g. 480 * 60 * 1000 = 28,800,000.
        if (this.timeZoneOffset != 9999) {
            final TimeZone aTimeZone = TimeZone.getTimeZone("UTC");
            aTimeZone.setRawOffset(this.timeZoneOffset * 60 * 1000);
            aDateFormat.setTimeZone(aTimeZone);
        }
        Date aStartTime = null;
        try {
            aStartTime = aDateFormat.parse(aDateTimeText);
        } catch(Exception e) {} // Ignore
        if (aStartTime == null) {
            return false;
        }

        this.startTime = aStartTime.getTime();

        // Save recording time in timestamp format, for sorting
        this.recordTime = parseTimestamp(aDateTimeText);

        // File status
        if (theCheckFile) {
            DocumentFile aDocumentFile = FileManager.getClipLocation().findFile(this.clipFileName);
            if (aDocumentFile == null) { // Not exist
                return false;
            }

            this.clipFileSize = aDocumentFile.length();
            // Files under 1024 bytes are rejected, though clipFileSize is already set when this
            // returns false.
            if (this.clipFileSize < 1 * 1024) { // Must be at least 1 K
                return false;
            }

            // File Duration
            if (theReadDuration) {
                long aDurationMillis = 0;
                try {
                    ParcelFileDescriptor aDescriptor = BBApplication.getAppContext().getContentResolver().openFileDescriptor(aDocumentFile.getUri(),"r");
                    try {
                        theRetriever.setDataSource(aDescriptor.getFileDescriptor());
                    } finally {
                        aDescriptor.close();
                    }
                    final String aText = theRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (aText != null) {
                        aDurationMillis = Integer.parseInt(aText);
                    }
                } catch(Exception e) {}

                // Truncates, e.g. 2999 ms gives 2 seconds. Any failure opening or reading the
                // metadata leaves the duration at 0.
                this.durationSeconds = (int) (aDurationMillis / 1000);
            }
        }

        return true;
    }

    /**
     * Extract date time from the audio clip's file-name, which can be normal call or voice memo
     *
     * @param theFileName audio-clip's file-name
     * @param theDateTimePart the extracted date time part
     * @return TimeInMill
     */
    public static long extractDateFromName(final String theFileName, @Nullable final StringBuilder theDateTimePart) {
        // The builder is cleared first so it stays empty when no date is found, and the return is
        // then 0.
        if (theDateTimePart != null) {
            theDateTimePart.setLength(0);
        }

        String aDateTimeText = "";
        if (theFileName != null) {
            // Date Time
            if (theFileName.startsWith(VOICE_MEMO_PREFIX)) {
                if (theFileName.length() >= 29) {
                    // A voice memo's date sits at chars 10 to 28, right after the prefix.
                    aDateTimeText = theFileName.substring(10, 29);
                }
            } else {
                final String[] aFields = DeviceInfo.splitTokens(theFileName, SEPARATOR);
                if (aFields != null) {
                    for (int anIndex = 0; anIndex < aFields.length; anIndex++) {
                        final String aText = aFields[anIndex];
                        if (aText.length() == 19
                                && aText.charAt(4) == '-' && aText.charAt(7) == '-'
                                && aText.charAt(10) == ' '
                                && aText.charAt(13) == '.'
                                && aText.charAt(16) == '.') {
                            aDateTimeText = aFields[anIndex];
                            break;
                        }
                    }
                }
            }
        }

        if (aDateTimeText.length() > 0) {
            if (theDateTimePart != null) {
                theDateTimePart.append(aDateTimeText);
            }
            return parseTimestamp(aDateTimeText);
        }
        return 0;
    }

    /**
     * Get the extension of file name based on format
     *
     * @param theFormat Format
     * @param theWithDot true will include the '.'
     * @return File name e.g. ".3gp"
     */
    private static String formatExtension(final int theFormat, final boolean theWithDot) {
        String aResult = "";
        // These codes match loadFromFileName: 0 wav, 1 3gp, 2 mp4, 3 amr, 6 aac and 31 mp3. Any
        // other code gives an empty string, and a generated name then has no extension.
        switch (theFormat) {
            case 0:
                aResult = theWithDot?WAV_EXTENSION:WAV_EXTENSION.substring(1);
                break;

            case 1:
                aResult = theWithDot?THREE_GP_EXTENSION:THREE_GP_EXTENSION.substring(1);
                break;

            case 2:
                aResult = theWithDot?MP4_EXTENSION:MP4_EXTENSION.substring(1);
                break;

            case 3:
                aResult = theWithDot?AMR_EXTENSION:AMR_EXTENSION.substring(1);
                break;

            case 6:
                aResult = theWithDot?AAC_EXTENSION:AAC_EXTENSION.substring(1);
                break;

            case 31:
                aResult = theWithDot?MP3_EXTENSION:MP3_EXTENSION.substring(1);
                break;
        }

        return aResult;
    }

    /**
     * Queue the file for the back-up thread if back-up is ready
     *
     * @param theFileName File name(not path)
     */
    public static void queueBackup(final String theFileName) {
        if (CloudBackupBase.isReady()) {
            CloudBackupBase.queueUpload(theFileName);
        }
    }

    /**
     * Delete a document file
     *
     * @param theDocument Document
     * @return true Success
     */
    public static boolean deleteDocument(final DocumentFile theDocument) {
        // A null document counts as success, so deleteFileByName returns true when no file has
        // that name.
        boolean aDeleteResult = true;
        if (theDocument != null) {
            // The name is read before delete, while the document still exists.
            final String aFileName = theDocument.getName();
            aDeleteResult = theDocument.delete();

            // Back-up thread
            if (aDeleteResult && CloudBackupBase.isReady() &&
                    BBApplication.getPreferences().getBoolean("pref_item_backup_auto_delete", false)) {
                CloudBackupBase.queueDelete(aFileName, "");
            }
        }

        return aDeleteResult;
    }

    /**
     * Rename a document file
     *
     * @param theDocument Document
     * @param theNewFileName New file-name
     * @return true OK
     */
    public static boolean renameDocument(final DocumentFile theDocument, final String theNewFileName) {
        boolean aResult = false;
        if (theDocument != null && theNewFileName != null) {
            // The old name is taken before renameTo, since afterwards the document carries the new
            // name.
            final String aOldName = theDocument.getName();
            try {
                aResult = theDocument.renameTo(theNewFileName);
            } catch(Exception e) {
                aResult = false;
            }

            // Back-up
            if (aResult && CloudBackupBase.isReady()) {
                CloudBackupBase.queueRename(aOldName, theNewFileName);
            }
        }

        return aResult;
    }

    /**
     * Rename the note file that belongs to a clip file
     *
     * @param theSourceFileName Old File Name WITH extension
     * @param theDestFileName New File Name WITH extension
     * @return true Success
     */
    public static boolean copyClipFile(final String theSourceFileName, final String theDestFileName) {
        // Both names need more than 5 chars so that toNoteFileName yields non-empty note names.
        if (theSourceFileName == null || theSourceFileName.length() <= 5
                || theDestFileName == null || theDestFileName.length() <= 5) {
            return false;
        }

        // Note file
        final String aSourceNoteFileName = toNoteFileName(theSourceFileName);
        final String aDestNoteFileName = toNoteFileName(theDestFileName);
        final DocumentFile aDocFile = FileManager.getClipLocation().renameFile(aSourceNoteFileName, aDestNoteFileName, true);
        if (aDocFile != null) {
            if (CloudBackupBase.isReady()) {
                CloudBackupBase.queueRename(aSourceNoteFileName, aDestNoteFileName);
            }
            return true;
        }

        return false;
    }
}
