/*
 * Maps the language choice stored in the app's shared preferences to a Locale. The stored value is
 * a numeric string, read under a key taken from the string resources. The default "-1", an empty
 * string or null gives a null Locale, meaning no language has been chosen.
 */
package com.seldenia.flightControl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.seldenia.R;

import java.util.Locale;

public class LocaleUtils {

    public static Locale getLocale(Context context) {
        final Context application = context.getApplicationContext();
        SharedPreferences sharedPreferences = application.getSharedPreferences("wrj_preference", Context.MODE_PRIVATE);
        String language = sharedPreferences.getString(context.getResources().getString(R.string.key_language_str), "-1");
		Log.i("", "");
		Locale locale = null;
        if (null != language && !"".equals(language) && !"-1".equals(language)) {
            // The stored string must parse as an integer; other text makes Integer.valueOf throw
            // NumberFormatException, which this method does not catch. Numbers outside 1 to 16,
            // such as "0" or "42", reach the default case and give English.
            switch (Integer.valueOf(language)) {
                case 1:// SIMPLIFIED_CHINESE
                    locale = Locale.SIMPLIFIED_CHINESE;
                    break;
                case 2:// ENGLISH
                    locale = Locale.ENGLISH;
                    break;
                case 3:// GERMAN
                	// The Locale constructor lowercases the language code, so "DE" gives the same
                	// language as "de".
                	locale = new Locale("DE");
                    break;
                case 4: //FRENCH
                	locale = new Locale("FR");
                	break;
                case 5: //ITALIAN
                	locale = new Locale("IT");
					break;
				case 6:
                    locale = new Locale("AF");
                    break;
				case 7:
                    locale = new Locale("ES");
                    break;
				case 8:
                    locale = new Locale("PT");
                    break;
				case 9:
                    locale = new Locale("PL");
                    break;
				case 10:
                    locale = new Locale("SV");
                    break;
				case 11:
                    locale = new Locale("DA");
                    break;
				case 12:
                    locale = new Locale("NO");
                    break;
				case 13:
                    locale = new Locale("FI");
                    break;
				case 14:
                    locale = new Locale("CS");
                    break;
				case 15:
                    locale = new Locale("AR");
                    break;
				case 16:
                    locale = new Locale("TR");
                    break;
                default:// default
                    locale = Locale.ENGLISH;
                    break;
            }
        }
        return locale;
    }

}
