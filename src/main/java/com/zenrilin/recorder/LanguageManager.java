/*
 * Keeps a fixed table of languages and derives from it the list offered to the user, a default
 * choice for the device locale, several locale-match checks and an HTML-styled translator credit
 * text. Each row holds an enabled flag, a locale code, a Base64 UTF-8 display name, an English
 * name, a translated flag and translator names, where a non-empty string marks a flag as set.
 * initLanguages builds the parallel languageCodes and languageNames arrays from enabled rows once,
 * and every method reading those arrays calls it first. The checks compare BBApplication's current
 * locale with codes turned into Locale objects by LocaleHelper.parseLocale.
 */
package com.zenrilin.recorder;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class LanguageManager {

    /**
     * Charset used to turn the decoded Base64 bytes of column 2 into text.
     */
    private static final String CHARSET_NAME = "UTF-8";
    /**
     * Columns by index: 0 enabled, meaning offered in the selectable list; 1 code given to
     * LocaleHelper.parseLocale; 2 Base64 of the UTF-8 display name; 3 English name used when
     * decoding fails; 4 translated, read by the locale-match checks; 5 translator names, read by
     * the credit text. Row order sets the order of the list and of the credit numbering.
     */
    private static final String[][] LANGUAGE_TABLE = {
                          //enabled         code      encoded name                        english name               translated    translator
            new String[] {"", "af", "QWZyaWthYW5zIChBZnJpa2FhbnMp", "Afrikaans", "", ""},
            new String[] {"", "sq", "QWxiYW5pYW4gKFNocWlwKQ==", "Albanian", "", ""},
            new String[] {"", "am", "QW1oYXJpYyAo4Yqg4Yib4Yit4YqbKQ==", "Amharic", "", ""},
            new String[] {    "YES",    "ar", "QXJhYmljICjYp9mE2LnYsdio2YrYqSk=", "Arabic", "YES", "Omar Nadir"},
            new String[] {"", "an", "QXJhZ29uZXNlIChBcmFnb27DqXMp", "Aragonese", "", ""},
            new String[] {"", "hy", "QXJtZW5pYW4gKNWA1aHVtdWl1oDVpdW2KQ==", "Armenian", "", ""},
            new String[] {"", "az", "QXplcmJhaWphbmkgKEF6yZlyYmF5Y2FuKQ==", "Azerbaijani", "", ""},
            new String[] {"", "ba", "QmFzaGtpciAo0JHQsNGI0qHQvtGA0YLRgdCwKQ==", "Bashkir", "", ""},
            new String[] {"", "eu", "QmFzcXVlIChFdXNrYXJhKQ==", "Basque", "", ""},
            new String[] {"", "be", "QmVsYXJ1c2lhbiAo0LHQtdC70LDRgNGD0YHQutCw0Y8g0LzQvtCy0LAp", "Belarusian", "", ""},
            new String[] {"", "bn", "QmVuZ2FsaSAo4Kas4Ka+4KaC4Kay4Ka+KQ==", "Bengali", "YES", ""},
            new String[] {"", "bs", "Qm9zbmlhbiAoQm9zYW5za2kp", "Bosnian", "", ""},
            new String[] {"", "br", "QnJldG9uIChCcmV6aG9uZWcp", "Breton", "", ""},
            new String[] {"", "bg", "QnVsZ2FyaWFuICjQsdGK0LvQs9Cw0YDRgdC60Lgp", "Bulgarian", "", ""},
            new String[] {"", "ca", "Q2F0YWxhbiAoQ2F0YWzDoCk=", "Catalan, Valencian", "", ""},
            new String[] {    "YES", "zh-rCN", "Q2hpbmVzZSBTaW1wbGlmaWVkICjnroDkvZMp", "Chinese Simplified", "YES", "Lin Wei"},
            new String[] {    "YES", "zh-rTW", "Q2hpbmVzZSBUcmFkaXRpb25hbCAo57mB6auUKQ==", "Chinese Traditional", "YES", "Chen Tao"},
            new String[] {"", "cv", "Q2h1dmFzaCAo0KfTkdCy0LDRiNC70LAp", "Chuvash", "", ""},
            new String[] {"", "hr", "Q3JvYXRpYW4gKEhydmF0c2tpKQ==", "Croatian", "", ""},
            new String[] {"", "cs", "Q3plY2ggKMSMZXNreSk=", "Czech", "", ""},
            new String[] {"", "da", "RGFuaXNoIChEYW5zayk=", "Danish", "", ""},
            new String[] {"", "nl", "RHV0Y2ggKE5lZGVybGFuZHMp", "Dutch, Flemish", "", ""},
            new String[] {    "YES",    "en", "RW5nbGlzaCAoRW5nbGlzaCk=", "English", "YES", ""},
            new String[] {"", "et", "RXN0b25pYW4gKEVlc3RpKQ==", "Estonian", "", ""},
            new String[] {"", "fi", "RmlubmlzaCAoU3VvbWkp", "Finnish", "", ""},
            new String[] {    "YES",    "fr", "RnJlbmNoIChGcmFuw6dhaXMp", "French", "YES", "Renardbleu"},
            new String[] {"", "gl", "R2FsaWNpYW4gKEdhbGVnbyk=", "Galician", "", ""},
            new String[] {"", "ka", "R2VvcmdpYW4gKOGDpeGDkOGDoOGDl+GDo+GDmuGDmCk=", "Georgian", "", ""},
            new String[] {    "YES", "de", "R2VybWFuIChEZXV0c2NoKQ==", "German", "YES", "Jonas Keller"},
            new String[] {"", "el", "R3JlZWsgKM61zrvOu863zr3Ouc66zqwp", "Modern Greek", "", ""},
            new String[] {"", "gu", "R3VqYXJhdGkgKOCql+CrgeCqnOCqsOCqvuCqpOCrgCk=", "Gujarati", "", ""},
            new String[] {"", "ht", "SGFpdGlhbiAoS3JlecOybCBBeWlzeWVuKQ==", "Haitian, Haitian Creole", "", ""},
            new String[] {"", "ha", "SGF1c2EgKEhhdXNhKQ==", "Hausa", "", ""},
            new String[] {"", "iw", "SGVicmV3ICjXoteR16jXmdeqKQ==", "Hebrew", "", ""},
            new String[] {"", "hi", "SGluZGkgKOCkueCkv+CkqOCljeCkpuClgCk=", "Hindi", "YES", ""},
            new String[] {"", "hu", "SHVuZ2FyaWFuIChNYWd5YXIp", "Hungarian", "", ""},
            new String[] {"", "is", "SWNlbGFuZGljICjDjXNsZW5za2Ep", "Icelandic", "", ""},
            new String[] {"", "ig", "SWdibyAoQXPhu6Vz4bulIElnYm8p", "Igbo", "", ""},
            new String[] {"", "id", "SW5kb25lc2lhbiAoQmFoYXNhIEluZG9uZXNpYSk=", "Indonesian", "", ""},
            new String[] {"", "ga", "SXJpc2ggKEdhZWlsZ2Up", "Irish", "", ""},
            new String[] {    "YES",    "it", "SXRhbGlhbiAoSXRhbGlhbm8p", "Italian", "YES", "Marco"},
            new String[] {"", "ja", "SmFwYW5lc2UgKOaXpeacrOiqnik=", "Japanese", "YES", ""},
            new String[] {"", "jv", "SmF2YW5lc2UgKEJhc2EgSmF3YSk=", "Javanese", "YES", ""},
            new String[] {"", "kn", "S2FubmFkYSAo4LKV4LKo4LON4LKo4LKhKQ==", "Kannada", "", ""},
            new String[] {"", "kk", "S2F6YWtoICjSmtCw0LfQsNKbINGC0ZbQu9GWKQ==", "Kazakh", "", ""},
            new String[] {"", "km", "S2htZXIgKOGel+GetuGen+GetuGegeGfkuGemOGfguGemik=", "Central Khmer", "", ""},
            new String[] {"", "ky", "S2lyZ2hpeiAo0JrRi9GA0LPRi9C30YfQsCk=", "Kirghiz, Kyrgyz", "", ""},
            new String[] {    "YES",    "ko", "S29yZWFuICjtlZzqta3slrQp", "Korean", "YES", "Kim Minsu"},
            new String[] {"", "ku", "S3VyZGlzaCAoS3VyZMOuKQ==", "Kurdish", "", ""},
            new String[] {"", "lo", "TGFvICjgup7gurLguqrgurLguqXgurLguqcp", "Lao", "", ""},
            new String[] {"", "lv", "TGF0dmlhbiAoTGF0dmllxaF1KQ==", "Latvian", "", ""},
            new String[] {"", "lt", "TGl0aHVhbmlhbiAoTGlldHV2acWzKQ==", "Lithuanian", "", ""},
            new String[] {"", "lb", "THV4ZW1ib3VyZ2lzaCAoTMOrdHplYnVlcmdlc2NoKQ==", "Luxembourgish, Letzeburgesch", "", ""},
            new String[] {"", "mk", "TWFjZWRvbmlhbiAo0JzQsNC60LXQtNC+0L3RgdC60Lgp", "Macedonian", "", ""},
            new String[] {"", "mg", "TWFsYWdhc3kgKE1hbGFnYXN5KQ==", "Malagasy", "", ""},
            new String[] {"", "ms", "TWFsYXkgKEJhaGFzYSBNZWxheXUp", "Malay", "YES", ""},
            new String[] {"", "ml", "TWFsYXlhbGFtICjgtK7gtLLgtK/gtL7gtLPgtIIp", "Malayalam", "", ""},
            new String[] {"", "mt", "TWFsdGVzZSAoTWFsdGkp", "Maltese", "", ""},
            new String[] {"", "mi", "TWFvcmkgKE3EgW9yaSk=", "Māori", "", ""},
            new String[] {"", "mr", "TWFyYXRoaSAo4KSu4KSw4KS+4KSg4KWAKQ==", "Marathi", "YES", ""},
            new String[] {"", "ne", "TmVwYWxpICjgpKjgpYfgpKrgpL7gpLLgpYAp", "Nepali", "", ""},
            new String[] {"", "nb", "Tm9yd2VnaWFuIEJva23DpWwgKE5vcnNrIGJva23DpWwp", "Norwegian Bokmål", "", ""},
            new String[] {"", "nn", "Tm9yd2VnaWFuIE55bm9yc2sgKE5vcnNrIG55bm9yc2sp", "Norwegian Nynorsk", "", ""},
            new String[] {"", "oc", "T2NjaXRhbiAoT2NjaXRhbik=", "Occitan (after 1500)", "", ""},
            new String[] {    "YES",    "fa", "UGVyc2lhbiAo2YHYp9ix2LPbjCk=", "Persian (Farsi)", "YES", "Dariush Kian"},
            new String[] {"", "pl", "UG9saXNoIChQb2xza2kp", "Polish", "", ""},
            new String[] {    "YES", "pt-rBR", "UG9ydHVndWVzZSBCcmF6aWwgKFBvcnR1Z3XDqnMp", "Portuguese Brazil", "YES", "Paulo Mendes Neto, Ana Souza 2019"},
            new String[] {"", "pt-rPT", "UG9ydHVndWVzZSBQb3J0dWdhbCAoUG9ydHVndcOqcyk=", "Portuguese Portugal", "YES", ""},
            new String[] {"", "pa", "UHVuamFiaSAo4Kiq4Kmw4Kic4Ki+4Kis4KmAKQ==", "Panjabi, Punjabi", "", ""},
            new String[] {"", "ro", "Um9tYW5pYW4gKFJvbcOibsSDKQ==", "Romanian, Moldavian, Moldovan", "", ""},
            new String[] {    "YES",    "ru", "UnVzc2lhbiAo0KDRg9GB0YHQutC40Lkp", "Russian", "YES", "Ivan Petrov"},
            new String[] {"", "sr", "U2VyYmlhbiAo0KHRgNC/0YHQutC4KQ==", "Serbian", "", ""},
            new String[] {"", "sk", "U2xvdmFrIChTbG92ZW7EjWluYSk=", "Slovak", "", ""},
            new String[] {"", "sl", "U2xvdmVuZSAoU2xvdmVuxaHEjWluYSk=", "Slovene", "", ""},
            new String[] {"", "so", "U29tYWxpIChBZi1Tb29tYWFsaSk=", "Somali", "", ""},
            new String[] {    "YES",    "es", "U3BhbmlzaCAoRXNwYcOxb2wp", "Spanish", "YES", "Diego Ramos"},
            new String[] {"", "su", "U3VuZGFuZXNlIChCYXNhIFN1bmRhKQ==", "Sundanese", "", ""},
            new String[] {"", "sw", "U3dhaGlsaSAoS2lzd2FoaWxpKQ==", "Swahili", "", ""},
            new String[] {"", "sv", "U3dlZGlzaCAoU3ZlbnNrYSk=", "Swedish", "", ""},
            new String[] {"", "tl", "VGFnYWxvZyAoVGFnYWxvZyk=", "Tagalog", "", ""},
            new String[] {"", "tg", "VGFqaWsgKNCi0L7St9C40LrToyk=", "Tajik", "", ""},
            new String[] {"", "ta", "VGFtaWwgKOCupOCuruCuv+CutOCvjSk=", "Tamil", "YES", ""},
            new String[] {"", "tt", "VGF0YXIgKNCi0LDRgtCw0YDRh9CwKQ==", "Tatar", "", ""},
            new String[] {"", "te", "VGVsdWd1ICjgsKTgsYbgsLLgsYHgsJfgsYEp", "Telugu", "YES", ""},
            new String[] {"", "th", "VGhhaSAo4LmE4LiX4LiiKQ==", "Thai", "", ""},
            new String[] {    "YES",    "tr", "VHVya2lzaCAoVMO8cmvDp2Up", "Turkish", "YES", "Emre Yildiz"},
            new String[] {"", "uk", "VWtyYWluaWFuICjQo9C60YDQsNGX0L3RgdGM0LrQsCk=", "Ukrainian", "", ""},
            new String[] {"", "ur", "VXJkdSAoVXJkxasp", "Urdu", "YES", ""},
            new String[] {"", "uz", "VXpiZWsgKE/Ku3piZWtjaGEp", "Uzbek", "", ""},
            new String[] {"", "vi", "VmlldG5hbWVzZSAoVGnhur9uZyBWaeG7h3Qp", "Vietnamese", "YES", ""},
            new String[] {"", "wa", "V2FsbG9vbiAoV2Fsb24p", "Walloon", "", ""},
            new String[] {"", "cy", "V2Vsc2ggKEN5bXJhZWcp", "Welsh", "", ""},
            new String[] {"", "fy", "V2VzdGVybiBGcmlzaWFuIChGcnlzayk=", "Western Frisian", "", ""},
            new String[] {"", "yi", "WWlkZGlzaCAo15nXmda015PXmdepKQ==", "Yiddish", "", ""},
            new String[] {"", "yo", "WW9ydWJhIChZb3LDuWLDoSk=", "Yoruba", "", ""},
            new String[] {"", "zu", "WnVsdSAoaXNpWnVsdSk=", "Zulu", "", ""}
    };

    /**
     * languageCount doubles as the done flag for initLanguages; the two arrays stay null until it
     * runs and then line up index for index over enabled rows in table order.
     */
    private static int languageCount = 0;
    private static String[] languageCodes;
    private static String[] languageNames;

    /**
     * Base64.decode throws IllegalArgumentException on malformed input; every caller catches
     * Exception and falls back to column 3.
     */
    private static String decodeBase64(String encoded) throws UnsupportedEncodingException {
        byte[] data = Base64.decode(encoded, Base64.DEFAULT);
        return new String(data, CHARSET_NAME);
    }

    /**
     * True when any row marked translated has the device's language; country is ignored and the
     * enabled flag is not consulted, so a translated but unselectable row still counts.
     */
    public static boolean isCurrentLocaleTranslated() {
        Locale locale = BBApplication.getCurrentLocale();
        boolean isTranslated = false;
        for ( int index = 0; index < LANGUAGE_TABLE.length; index++ ) {
            if ( LANGUAGE_TABLE[index][4].length() == 0 ) continue;
            Locale langLocale = LocaleHelper.parseLocale(LANGUAGE_TABLE[index][1], false);
            // Rows whose code LocaleHelper.parseLocale cannot turn into a Locale are skipped.
            if ( langLocale == null ) continue;
            if ( locale.getLanguage().equals(langLocale.getLanguage()) ) {
                isTranslated = true;
                break;
            }
        }
        return isTranslated;
    }

    /**
     * Two passes: the first counts enabled rows to size the arrays, the second fills them in table
     * order. If no row were enabled the count would stay 0 and each call would rescan and
     * reallocate empty arrays.
     */
    private static void initLanguages() {
        if ( languageCount != 0 ) return;
        for ( int index = 0; index < LANGUAGE_TABLE.length; index++ ) {
            if ( LANGUAGE_TABLE[index][0].length() > 0 ) {
                languageCount++;
            }
        }
        languageCodes = new String[languageCount];
        languageNames = new String[languageCount];
        int currentIndex = 0;
        for (int index = 0; index < LANGUAGE_TABLE.length; index++) {
            if ( LANGUAGE_TABLE[index][0].length() > 0 ) {
                languageCodes[currentIndex] = LANGUAGE_TABLE[index][1];
                try {
                    // A failed decode falls back to the English name, so each code still gets a
                    // label at the same index.
                    languageNames[currentIndex] = decodeBase64(LANGUAGE_TABLE[index][2]);
                } catch (Exception Ex) {
                    languageNames[currentIndex] = LANGUAGE_TABLE[index][3];
                }
                currentIndex++;
            }
        }
    }

    /**
     * Reads the saved choice under pref_item_language; a missing or empty value falls back to
     * findDeviceLanguageCode, so the result is a table code or 'en'.
     */
    public static String getSelectedLanguage() {
        SharedPreferences pref = BBApplication.getPreferences();
        String languageCode = pref.getString("pref_item_language", "");
        if ( languageCode == null || languageCode.length() == 0 ) {
            languageCode = findDeviceLanguageCode();
        }
        return languageCode;
    }

    /**
     * Returns the cached array itself, aligned by index with getLanguageNames.
     */
    public static String[] getLanguageCodes() {
        LanguageManager.initLanguages();
        return languageCodes;
    }

    /**
     * Scans enabled codes for the device's language. A match whose country also equals the
     * device's ends the scan; otherwise the last same-language code wins, and with no language
     * match the result is 'en'. Example: with two enabled codes of one language, the earlier is
     * kept only if its country equals the device's; otherwise the later one replaces it.
     */
    public static String findDeviceLanguageCode() {
        LanguageManager.initLanguages();
        Locale deviceLocale = BBApplication.getCurrentLocale();
        int matchIndex = -1;
        for ( int index = 0; index < languageCodes.length; index++ ) {
            Locale locale = LocaleHelper.parseLocale(languageCodes[index], false);
            if ( locale == null ) continue;
            if ( deviceLocale.getLanguage().equals(locale.getLanguage()) ) {
                matchIndex = index;
                if ( deviceLocale.getCountry().equals(locale.getCountry()) ) {
                    break;
                }
            }
        }
        if ( matchIndex < 0 ) {
            return "en";
        } else {
            return languageCodes[matchIndex];
        }
    }

    /**
     * Display names aligned by index with getLanguageCodes, taken from column 2 or, on decode
     * failure, column 3.
     */
    public static String[] getLanguageNames() {
        LanguageManager.initLanguages();
        return languageNames;
    }

    /**
     * Builds HTML from an intro message, then a numbered block for each row with translator names
     * holding the decoded language name and the names in the theme's green color, then a closing
     * message. Numbering counts only rows with names and ignores the enabled flag, so the third
     * such row is always '3.'.
     */
    public static CharSequence getTranslatorCredits() {
        // Theme color for the names, formatted by DeviceUtils.formatColorHex for the font tag's
        // color attribute.
        int color = DeviceUtils.getThemeData(null, R.attr.BBGreenColor);
        String greenColorCode = DeviceUtils.formatColorHex(true, color);
        String message1 = BBApplication.getAppContext().getString(R.string.translators_message1);
        String message2 = BBApplication.getAppContext().getString(R.string.translators_message2);
        String word1 = BBApplication.getAppContext().getString(R.string.translator);
        StringBuilder builder = new StringBuilder(256);
        builder.append(message1).append("<br>").append("<br>");
        int itemCount = 0;
        for ( int index = 0; index < LANGUAGE_TABLE.length; index++ ) {
            String personName = LANGUAGE_TABLE[index][5];
            if ( personName.length() == 0 ) continue;
            String languageName;
            try {
                languageName = decodeBase64(LANGUAGE_TABLE[index][2]);
            } catch (Exception Ex) {
                languageName = LANGUAGE_TABLE[index][3];
            }
            itemCount++;
            builder.append(itemCount).append(". ").append(languageName).append("<br>");
            builder.append(word1).append(": <font color=").append(greenColorCode).append(">").append(personName).append("</font>").append("<br>");
            builder.append("<br>");
        }
        builder.append(message2).append("<br>");
        CharSequence chars;
        // From N on, fromHtml is given FROM_HTML_OPTION_USE_CSS_COLORS; earlier releases only
        // offer the one-argument form.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            chars = Html.fromHtml(builder.toString(), Html.FROM_HTML_OPTION_USE_CSS_COLORS);
        } else {
            chars = Html.fromHtml(builder.toString());
        }
        return chars;
    }

    /**
     * True when some row names a translator, that is when getTranslatorCredits lists anyone.
     */
    public static boolean hasTranslators() {
        for ( int index = 0; index < LANGUAGE_TABLE.length; index++ ) {
            if ( LANGUAGE_TABLE[index][5].length() > 0 ) return true;
        }
        return false;
    }

    /**
     * True when the device locale is only partly served. Either some translated row shares the
     * device's language but none of those rows is enabled, or some translated row matches language
     * and country but no enabled one does. Example: a device whose language matches only a
     * translated, disabled row sets deviceLanguageMatches but never languageMatches, so the result
     * is true.
     */
    public static boolean hasPartialLocaleMatch() {
        Locale locale = BBApplication.getCurrentLocale();
        boolean deviceCountryMatches = false;
        boolean deviceLanguageMatches = false;
        boolean languageMatches = false;
        boolean languageAndCountryMatch = false;
        for ( int index = 0; index < LANGUAGE_TABLE.length; index++ ) {
            if ( LANGUAGE_TABLE[index][4].length() == 0 ) continue;
            Locale langLocale = LocaleHelper.parseLocale(LANGUAGE_TABLE[index][1], false);
            if ( langLocale == null ) continue;
            // Rows of other languages are ignored; the two device flags are set before the enabled
            // check, the other two only after it.
            if ( !locale.getLanguage().equals(langLocale.getLanguage()) ) continue;
            deviceLanguageMatches = true;
            if ( locale.getCountry().equals(langLocale.getCountry()) ) {
                deviceCountryMatches = true;
            }
            if ( LANGUAGE_TABLE[index][0].length() <= 0 ) continue;
            languageMatches = true;
            if ( locale.getCountry().equals(langLocale.getCountry()) ) {
                // An enabled row matching language and country makes both clauses of the result
                // false whatever follows, so the scan stops.
                languageAndCountryMatch = true;
                break;
            }
        }
        return (deviceLanguageMatches && !languageMatches) || (deviceCountryMatches && !languageAndCountryMatch);
    }

    /**
     * True when any enabled code has the device's language; country is ignored, so this and
     * hasPartialLocaleMatch can both be true when only a disabled translated row matches the
     * device's country.
     */
    public static boolean isDeviceLanguageSupported() {
        LanguageManager.initLanguages();
        Locale locale = BBApplication.getCurrentLocale();
        int languageIndex = -1;
        for ( int index = 0; index < languageCodes.length; index++ ) {
            Locale langLocale = LocaleHelper.parseLocale(languageCodes[index], false);
            if ( langLocale == null ) continue;
            if ( locale.getLanguage().equals(langLocale.getLanguage()) ) {
                languageIndex = index;
                break;
            }
        }
        return languageIndex >= 0;
    }
}
