package com.zenrilin.recorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Applies a language setting such as "en", "pt-BR" or "zh-rTW" to a context.
 */
public class LocaleHelper {

  public static Context applyLocale(Context context, String langCode) {
    // API 24 and up get a new Context from createConfigurationContext, which the caller must use
    // instead of the old one; 23 and below change the shared Resources in place and return the
    // same context.
    if (Build.VERSION.SDK_INT > 23 /* M */) {
      return applyLocaleApi17(context, langCode);
    }
    return applyLocaleLegacy(context, langCode);
  }

  /** Returns a new context created with the locale's configuration. */
  @TargetApi(17)
  private static Context applyLocaleApi17(Context context, String langCode) {
    Locale locale = parseLocale(langCode, true);
    if (locale == null) return context;
    // Sets the default for the whole process, not just this context.
    Locale.setDefault(locale);

    Configuration config = context.getResources().getConfiguration();
    config.setLocale(locale);
    return context.createConfigurationContext(config);
  }

  /** Updates the resources' configuration in place and returns the same context. */
  private static Context applyLocaleLegacy(Context context, String langCode) {
    Locale locale = parseLocale(langCode, true);
    if (locale == null) return context;
    Locale.setDefault(locale);

    Resources res = context.getResources();
    Configuration config = res.getConfiguration();
    config.locale = locale;

    if (Build.VERSION.SDK_INT >= 17) {
      // Safe on 4.2+, but guard to avoid NoSuchMethodError on older builds
      config.setLayoutDirection(locale);
    }

    @SuppressWarnings("deprecation")
    android.util.DisplayMetrics dm = res.getDisplayMetrics();
    res.updateConfiguration(config, dm);
    return context;
  }

  // --- parsing helpers -------------------------------------------------------

  /**
   * Parses "lang", "lang-COUNTRY" or "lang-rCOUNTRY". With useCurrent set, the
   * missing parts are taken from the current locale when the given parts match it.
   */
  public static Locale parseLocale(String langCode, boolean useCurrent) {
    if (langCode == null || langCode.length() <= 0) return null;

    String language, country = "", variant = "";

    if (!langCode.contains("-")) {
      language = langCode;

      // Passing the code through Locale lowercases it first, so "EN" matches a current language of
      // "en".
      if (useCurrent && new Locale(language).getLanguage()
          .equals(BBApplication.getCurrentLocale().getLanguage())) {
        country = BBApplication.getCurrentLocale().getCountry();
        variant = BBApplication.getCurrentLocale().getVariant();
      }
    } else {
      // The pattern removes "-" and an optional lowercase "r": "zh-rTW" gives ["zh", "TW"],
      // "pt-BR" gives ["pt", "BR"]; any part after a second dash is ignored.
      String[] parts = langCode.split("\\-(r)?");
      language = parts[0];
      country = parts[1];

      if (useCurrent) {
        Locale test = new Locale(language, country);
        if (test.getLanguage().equals(BBApplication.getCurrentLocale().getLanguage())
            && test.getCountry().equals(BBApplication.getCurrentLocale().getCountry())) {
          variant = BBApplication.getCurrentLocale().getVariant();
        }
      }
    }

    try {
      return new Locale(language, country, variant);
    } catch (Exception e) {
      return null;
    }
  }
}
