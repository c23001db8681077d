/*
 * Collects up to two device identifiers once per process, normalizes them to 15-character
 * upper-case hex strings, and answers validity, lookup and same-device questions about such
 * strings. getImeiCount, getImei and indexOfImei each call loadImeis first, which fills the shared
 * static imeis array and imeiCount. Later calls reuse that cache, except that on releases before Q
 * a lone EMPTY_IMEI entry triggers a fresh read. Telephony values pass through normalizeImei,
 * which completes, trims or pads them, with computeLuhnCheckDigit supplying a missing last
 * character.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class ImeiManager {
    public static final String PLACEHOLDER_IMEI = "111111111111111";
    /**
     * Stored for emulators, and also what normalizeImei returns for an empty or rejected value,
     * because padding an empty string yields exactly this constant; loadImeis treats a lone stored
     * copy as a cue to read again.
     */
    public static final String EMPTY_IMEI = "000000000000000";
    /**
     * Sets both the cache size and the number of telephony slots queried, so at most two
     * identifiers are kept.
     */
    private static final int SLOT_COUNT = 2;
    /**
     * Process-wide cache: only the first imeiCount entries are meaningful, and after any loadImeis
     * call imeiCount is at least 1.
     */
    private static String[] imeis = new String[SLOT_COUNT];
    private static int imeiCount = 0;

    /**
     * Accepts 0-9 and upper-case A-F only, so callers must upper-case first; from Q on 'Y' is
     * accepted as well.
     */
    private static boolean isImeiDigit(final char Ch) {
        boolean isDigit = (Ch >= '0' && Ch <= '9') || (Ch >= 'A' && Ch <= 'F');
        if ( !isDigit ) {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Ch == 'Y' ) {
                isDigit = true;
            }
        }
        return isDigit;
    }

    /**
     * On Q and later a single value from RecordService.getNativeStringM1 is stored without
     * normalizing and never re-read. Earlier releases read again while nothing is cached or the
     * only entry is EMPTY_IMEI.
     */
    private static void loadImeis() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            if ( imeiCount == 0 ) {
                imeis[imeiCount++] = RecordService.getNativeStringM1();
            }
            return;
        }
        if ( imeiCount == 0 || (imeiCount == 1 && imeis[0].equals(EMPTY_IMEI)) ) {
            // Reset so a retry overwrites the lone EMPTY_IMEI entry instead of appending after it.
            imeiCount = 0;
            if ( DeviceUtils.isEmulator() ) {
                imeis[imeiCount++] = EMPTY_IMEI;
            } else {
                try {
                    TelephonyManager telephonyManager = (TelephonyManager)BBApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
                    if ( telephonyManager != null ) {
                        // Before M only the slot-less getDeviceId is used, giving at most one
                        // value.
                        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
                            String imei = telephonyManager.getDeviceId();
                            if ( imei != null ) {
                                imeis[imeiCount++] = normalizeImei(imei);
                            }
                        } else {
                            // Queries each slot; two slots reporting the same normalized value are
                            // stored once, so imeiCount ends at 0, 1 or 2 here.
                            for ( int index = 0; index < SLOT_COUNT; index++ ) {
                                String imei = telephonyManager.getDeviceId(index);
                                if ( imei != null ) {
                                    imei = normalizeImei(imei);
                                    boolean isDuplicate = false;
                                    for ( int imeiIndex = 0; imeiIndex < imeiCount; imeiIndex++ ) {
                                        if ( imei.equals(imeis[imeiIndex]) ) {
                                            isDuplicate = true;
                                            break;
                                        }
                                    }
                                    if ( !isDuplicate ) {
                                        imeis[imeiCount++] = imei;
                                    }
                                }
                            }
                            // Falls back to the slot-less call when no slot returned a value.
                            if ( imeiCount == 0 ) {
                                String imei = telephonyManager.getDeviceId();
                                if ( imei != null ) {
                                    imeis[imeiCount++] = normalizeImei(imei);
                                }
                            }
                        }
                    }
                } catch (Exception Ex) {
                }
                // Any exception above is swallowed, keeping values already stored; if none was
                // stored, the normalized empty string is stored so callers always find an entry 0.
                if ( imeiCount == 0 ) {
                    imeis[imeiCount++] = normalizeImei("");
                }
            }
        }
    }

    /**
     * Requires exactly 15 characters, each accepted by isImeiDigit; lower-case hex fails because
     * no case folding happens here.
     */
    public static boolean isValidImei(String imei) {
        if ( imei == null || imei.length() != 15 ) return false;
        int index;
        for ( index = 0; index < 15; index++ ) {
            if ( !isImeiDigit(imei.charAt(index)) ) break;
        }
        return index == 15;
    }

    /**
     * Because isImeiDigit accepts 'Y' only from Q on, this is always false on earlier releases.
     */
    public static boolean isImeiWithYPrefix(String imei) {
        return (isValidImei(imei) && (imei.charAt(0) == 'Y'));
    }

    /**
     * Upper-cases, then forces 15 characters: 14 characters get a check character appended, longer
     * values keep their last 15, shorter ones are right-padded from EMPTY_IMEI. Example:
     * '12345678901234567' becomes '345678901234567'.
     */
    private static String normalizeImei(String imei) {
        if ( imei == null ) imei = "";
        imei = imei.toUpperCase(Locale.ENGLISH);
        int index;
        for ( index = 0; index < imei.length(); index++ ) {
            if ( !isImeiDigit(imei.charAt(index)) ) break;
        }
        // any invalid character discards the whole value
        if ( index < imei.length() ) {
            // Emptying here makes the padding branch below return EMPTY_IMEI for any value
            // containing a rejected character, such as '12-3'.
            imei = "";
        }
        // Example: '49015420323751' becomes '490154203237518'.
        if ( imei.length() == 14 ) {
            imei = imei + computeLuhnCheckDigit(imei);
        } else if ( imei.length() > 15 ) {
            imei = imei.substring(imei.length() - 15);
        } else if ( imei.length() < 15 ) {
            imei = (imei + EMPTY_IMEI).substring(0, 15);
        }
        return imei;
    }

    /**
     * Luhn-style check over the whole string, base 16 when any character is 'A' or above, else
     * base 10. Characters at odd positions counted from the left are doubled, and a value above
     * the mask is reduced by the mask. Example '49015420323751': odd positions give
     * 9+2+8+0+4+5+2=30, even positions 22, total 52; 52 mod 10 = 2 and 10-2 = 8, so '8'.
     */
    private static char computeLuhnCheckDigit(String imei) {
        final int moduloValue, modMask;
        int luhnMod = 0, charIndex;
        boolean hasHex = false;
        for ( charIndex = 0; charIndex < imei.length(); charIndex++ ) {
            if ( imei.charAt(charIndex) >= 'A' ) {
                hasHex = true;
                break;
            }
        }
        if ( hasHex ) {
            moduloValue = 16;
            modMask = 0x0F;
        } else {
            moduloValue = 10;
            modMask = 0x09;
        }
        for ( charIndex = imei.length() - 1; charIndex >= 0; charIndex-- ) {
            int digit;
            if ( imei.charAt(charIndex) >= 'A' ) {
                digit = (imei.charAt(charIndex) - 'A') + 10;
            } else {
                digit = (imei.charAt(charIndex) - '0');
            }
            if ( (charIndex & 1) == 1 ) {
                digit = digit * 2;
            }
            if ( digit > modMask ) {
                digit -= modMask;
            }
            luhnMod += digit;
        }
        luhnMod %= moduloValue;
        // A sum already divisible by the base gives check value 0 rather than the base itself.
        if ( luhnMod != 0 ) {
            luhnMod = moduloValue - luhnMod;
        }
        // Values 10 to 15, reachable only in base 16, map to 'A' to 'F'.
        if ( luhnMod < 10 ) {
            luhnMod = '0' + luhnMod;
        } else {
            luhnMod = 'A' + (luhnMod - 10);
        }
        return (char)luhnMod;
    }

    public static int getImeiCount() {
        loadImeis();
        return imeiCount;
    }

    /**
     * An out-of-range index falls back to entry 0, which loadImeis always leaves filled.
     */
    public static String getImei(int index) {
        loadImeis();
        if ( index < 0 || index >= imeiCount ) index = 0;
        return imeis[index];
    }

    /**
     * Compares only the last eight characters, positions 7 to 14, of two Y-prefixed values; an
     * invalid or unprefixed argument gives false.
     */
    public static boolean isSameDevice(String imei1, String imei2) {
        if ( !isImeiWithYPrefix(imei1) || !isImeiWithYPrefix(imei2) ) return false;
        int index;
        for ( index = 7; index < 15; index++ ) {
            if ( imei1.charAt(index) != imei2.charAt(index) ) break;
        }
        return index >= 15;
    }

    /**
     * Returns the cache position of an exact, case-sensitive match without normalizing the input,
     * or -1 when there is no match; invalid input returns -1 without loading the cache.
     */
    public static int indexOfImei(String imei) {
        if ( isValidImei(imei) ) {
            loadImeis();
            for ( int index = 0; index < imeiCount; index++ ) {
                if ( imei.equals(imeis[index]) ) {
                    return index;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }
}
