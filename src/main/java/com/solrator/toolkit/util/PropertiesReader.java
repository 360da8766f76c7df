/*
 * Reads simple key=value lines into a Properties object. Blank lines and lines starting with '#'
 * are skipped, every backslash is removed, keys are lower-cased, and lines without '=' are
 * ignored.
 */
package com.solrator.toolkit.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class PropertiesReader {

    /**
     * Load properties from an InputStream into a java.util.Properties object.
     * Keys are stored in lower case.
     *
     * @exception java.io.IOException if reading or parsing fails
     */
    public static Properties load(InputStream in) throws IOException {

        try {

            // Uses the platform default character set.
            InputStreamReader inr = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(inr);

            String line = reader.readLine();
            Properties props = new Properties();

            while (line != null) {

                line = line.trim();

                if (line.length() == 0 || line.charAt(0) == '#') {
                    line = reader.readLine();
                    continue;
                }

                // Strip all backslash escape characters
                for (int x = line.indexOf('\\'); x != -1; x = line
                        .indexOf('\\')) {
                    String first = line.substring(0, x);
                    String end = line.substring(x + 1, line.length());
                    line = first + end;
                }

                // Splits at the first '=', so later '=' characters stay in the value; a repeated
                // key keeps the last value read.
                int equals = line.indexOf('=');
                if (equals != -1) {
                    String field = line.substring(0, equals).trim();
                    String value = line.substring(equals + 1, line.length())
                            .trim();
                    props.put(field.toLowerCase(), value);
                }
                line = reader.readLine();
            }
            return props;
        } catch (Exception exc) {
            // Any failure, including parsing errors, is rethrown as an IOException carrying only
            // the original message.
            throw new IOException(exc.getMessage());
        }
    }

}
