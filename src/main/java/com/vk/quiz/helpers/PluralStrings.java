/*
 * Picks and formats the plural form of a noun for a count. It loads three string resources named
 * by a prefix plus "1", "234" and "567". It applies Russian-style rules when the default locale is
 * Russian. Otherwise it uses the "1" form for counts up to 1 and the "234" form above that.
 */
package com.vk.quiz.helpers;

import android.content.Context;
import android.content.res.Resources;

import com.vk.quiz.Live;

import java.text.DecimalFormat;
import java.util.Locale;

public class PluralStrings {
    private String oneForm;
    private String fewForm;
    private String manyForm;
    private boolean isRussian = false;

    DecimalFormat formatter;

    /**
     * All three resources must exist: a missing name gives id 0, and getString then throws. The
     * locale is read only here, at construction.
     */
    public PluralStrings(String prefix) {
        Context c = Live.appContext;
        Resources r = c.getResources();
        String packageName = c.getPackageName();

        int oneId = r.getIdentifier(prefix + "1", "string", packageName);
        int fewId = r.getIdentifier(prefix + "234", "string", packageName);
        int manyId = r.getIdentifier(prefix + "567", "string", packageName);

        oneForm = r.getString(oneId);
        fewForm = r.getString(fewId);
        manyForm = r.getString(manyId);
        formatter = new DecimalFormat("#,##0.#");

        isRussian = Locale.getDefault().getLanguage().equals("ru");
    }

    /**
     * Uses the last digit, except that 10 to 19 map to 9, which is the many form. So 21 gives one,
     * 23 gives few and 15 gives many. A negative count yields a negative remainder, which falls to
     * the one form.
     */
    public String getPluralForm(int mod) {
        int i = 9;
        if (mod < 10 || mod >= 20) {
            i = mod % 10;
        }

        switch (i) {
            case 1:
                return oneForm;

            case 2:
            case 3:
            case 4:
                return fewForm;

            case 0:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                return manyForm;

            default:
                return oneForm;
        }
    }

    public String format(int number) {
        String formString;
        if (isRussian) {
            // For counts of 10 and above the last two digits decide. For example, 112 has
            // remainder 12 and takes the many form, whereas getPluralForm(112) alone would give
            // the few form from its last digit 2.
            if (number >= 10) {
                int rem = number % 100;
                // numbers ending in 11..19 always take the "many" form
                if (rem >= 10 && rem <= 19) {
                    formString = manyForm;
                } else {
                    formString = getPluralForm(number);
                }
            } else {
                formString = getPluralForm(number);
            }
        } else {
            // 0 and 1 both take the one form; 2 and above take the few form.
            formString = number > 1 ? fewForm : oneForm;
        }

        // The chosen resource string is a format pattern that receives the number.
        return String.format(formString, number);
    }
}
