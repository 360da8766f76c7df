package com.solrator.toolkit.util;

import com.solrator.toolkit.exceptions.AuthorizationCodeException;

/**
 * The authorization code the CA issues for a user's first certification or for key recovery; with
 * the reference number it authenticates the user's PKIX-CMP requests.
 * <p>
 * Codes are handed out in groups for reading, such as "ABCD-EFGH-IJKL", and may be typed with
 * spaces or in lower case. The validated form, which is the shared secret of the exchange, has
 * the separators taken out and the letters in upper case.
 */
public final class AuthorizationCode {

    private final SecureStringBuffer validated;

    /**
     * Checks and keeps the code as entered. The caller keeps its buffer.
     *
     * @exception AuthorizationCodeException if the code is empty, or holds a character other than
     *            letters and digits of US-ASCII, '-' and white space
     */
    public AuthorizationCode(SecureStringBuffer code) throws AuthorizationCodeException {
        char[] entered = code.toCharArray();
        // kept is sized for a code with no separators; n counts the characters actually kept.
        char[] kept = new char[entered.length];
        int n = 0;
        try {
            for (int i = 0; i < entered.length; i++) {
                char c = entered[i];
                // Separators are dropped, so "abcd-efgh ijkl" validates to ABCDEFGHIJKL.
                if (c == '-' || Character.isWhitespace(c)) {
                    continue;
                }
                // Only US-ASCII letters are upper-cased. Any other letter fails the check below.
                if (c >= 'a' && c <= 'z') {
                    c = (char) (c - 'a' + 'A');
                }
                if (!((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
                    // The position is 1-based and counts separators, so it points into the text as
                    // entered.
                    throw new AuthorizationCodeException(
                            "An authorization code may only contain letters, digits and '-'; found "
                            + "another character at position " + (i + 1));
                }
                kept[n++] = c;
            }
            // A code made only of separators, such as "- -", counts as empty.
            if (n == 0) {
                throw new AuthorizationCodeException("The authorization code is empty");
            }
            char[] exact = new char[n];
            System.arraycopy(kept, 0, exact, 0, n);
            this.validated = new SecureStringBuffer(exact, 2);
        } finally {
            // Both arrays are zeroed even when validation throws.
            SecureUtils.wipe(entered);
            SecureUtils.wipe(kept);
        }
    }

    /**
     * @return a new copy of the validated code, which the caller may wipe when done
     */
    public SecureStringBuffer getValidatedAuthorizationCode() {
        return new SecureStringBuffer(this.validated);
    }
}
