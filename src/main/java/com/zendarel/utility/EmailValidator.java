package com.zendarel.utility;

import java.util.regex.Pattern;

/**
 * Checks the form of an e-mail address: a local part of letters, digits and . _ % + -, an "@",
 * and a domain of dot-separated labels ending in a label of two or more letters.
 */
public class EmailValidator {

    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

    public boolean validate(final String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }
}
