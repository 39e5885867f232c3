package org.selvotor.utility;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps special symbols out of a name field: only letters (of any script), digits and spaces are
 * let through; symbols, punctuation and emoji typed or pasted are dropped.
 */
public class NameInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        boolean dropped = false;
        int i = start;
        while (i < end) {
            int codePoint = Character.codePointAt(source, i);
            int length = Character.charCount(codePoint);
            if (Character.isLetterOrDigit(codePoint) || codePoint == ' ') {
                kept.append(source, i, i + length);
            } else {
                dropped = true;
            }
            i += length;
        }
        // null accepts the input unchanged.
        return dropped ? kept : null;
    }
}
