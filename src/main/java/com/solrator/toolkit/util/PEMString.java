package com.solrator.toolkit.util;

/**
 * Base64 text in the single-line form the toolkit stores and sends: INI values, map entries,
 * HTTP bodies and query parameters each hold one line, so the line breaks that Base64 encoders
 * insert are taken out.
 */
public final class PEMString {

    private final String text;

    /**
     * @param base64 Base64 text, possibly broken into lines
     */
    public PEMString(String base64) {
        this.text = base64;
    }

    /**
     * @return the Base64 text without line breaks or other white space
     */
    public String getPemString() {
        // Removing white space only shortens the text, so its full length is enough capacity. For
        // example, "AB\nCD" gives "ABCD": five characters in, four out.
        StringBuilder line = new StringBuilder(this.text.length());
        for (int i = 0; i < this.text.length(); i++) {
            char c = this.text.charAt(i);
            if (!Character.isWhitespace(c)) {
                line.append(c);
            }
        }
        return line.toString();
    }
}
