package iaik.ixsil.util;

import iaik.asn1.UTF8String;
import iaik.asn1.structures.Name;
import iaik.ixsil.exceptions.IXSILIllegalArgumentException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.UtilsException;
import iaik.ixsil.init.IXSILConstants;
import iaik.utils.Base64InputStream;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

/**
 * This class contains some utility methods that are used by IXSIL implementation
 * internally.
 * <p/>
 * <BR> Code:
 * <PRE>
 *  Utils.base64Encode(byte [] plainData);
 *  Utils.xMLSignatureDNameString2Name(String dName);
 *  Utils.name2XMLSignatureDNameString(Name name);
 *  Utils.base64Decode(byte[] plainData);
 *  Utils.readFromInputStream(InputStream inputStream);
 *  Utils.readFromReader(Reader source);
 *  Utils.searchReplace(String candidateStr, String searchStr, String replaceStr);
 *  Utils.absolutizePath(String basePath, String candidatePath, char fileSeperator);
 *  Utils.normalizePathSeparator(String candidatePath);
 *  Utils.byteArrayToString(byte[] bArray);
 *  Utils.checkArgForNull(Object arg, String argName);
 *  Utils.checkArgForCondition(String argName, boolean condition);
 * </PRE>
 */
public class Utils {

    public static final String DISABLE_XML_SECURE_PROCESSING = "com.solrator.toolkit.xml.disableXMLSecureProcessing";

    /**
     * Base64-encodes <VAR>plainData</VAR>. Line breaks are removed.
     *
     * @param plainData data to be encoded.
     * @return Base64-encoded data.
     * @throws UtilsException if base64 encoding failed.
     */
    public static byte[] base64Encode(byte[] plainData) throws UtilsException {
        checkArgForNull(plainData, "plainData");
        try {
            // The encoder may wrap its output with CR/LF; the loop below strips every '\r' and
            // '\n' so the result is one unbroken line of Base64 characters.
            String s = new String(Util.Base64Encode(plainData));

            // Remove line breaks
            StringBuffer s1 = new StringBuffer(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (!(c == '\r' || c == '\n')) {
                    s1.append(c);
                }
            }
            s = s1.toString();

            // Uses the platform default charset, which is fine here because Base64 output is plain
            // ASCII.
            return s.getBytes();

        } catch (Exception e) {
            throw new UtilsException("Utils.01", e);
        }
    }

    /**
     * Parses a string containing an
     * <A HREF="http://www.ietf.org/rfc/rfc2253.txt">RFC-2253</A>-conform DName.
     * Leading and trailing whitespace is removed before parsing.
     *
     * @param dName a name in string form
     * @return the parsed Name object
     * @throws RFC2253NameParserException if <VAR>dName</VAR> is malformed.
     */
    public static Name xMLSignatureDNameString2Name(String dName) throws RFC2253NameParserException {
        dName = dName.trim();
        return new RFC2253NameParser(dName).parse();
    }

    /**
     * Returns <VAR>name</VAR> as string which conforms to
     * <A HREF="http://www.ietf.org/rfc/rfc2253.txt">RFC-2253</A> with respect to
     * the XML Signature specification. Specifically:
     * <ul>
     * <li>character escaping is handled according to the rules defined in the XML
     * Signature Spec
     * </ul>
     *
     * @param name a name in string form
     * @return the Name object in RFC2253 string form
     */
    public static String name2XMLSignatureDNameString(Name name) {
        try {

            String rfcString = name.getRFC2253String();

            // Hex escapes starting with '0', '1' or '2' are copied unchanged; runs of
            // other hex escapes are treated as UTF-8 bytes and replaced by the decoded
            // characters.

            StringBuffer rfcStringBuf = new StringBuffer(rfcString.length());

            int pos;
            for (pos = 0; pos < rfcString.length(); pos++) {
                // Reads pos + 1 without a bounds check, so this relies on the RFC 2253 string from
                // the Name never ending in a lone backslash.
                if (rfcString.charAt(pos) == '\\' && Character.isLetterOrDigit(rfcString.charAt(pos + 1))) {
                    // An escape whose first hex digit is 0, 1 or 2 encodes a byte below 0x30 (a
                    // control character, space or punctuation such as '"', '+' or ','), so the
                    // three-character "\XX" form is kept as it is.
                    if (rfcString.charAt(pos + 1) == '0' || rfcString.charAt(pos + 1) == '1' || rfcString.charAt(pos + 1) == '2') {
                        rfcStringBuf.append(rfcString.substring(pos, pos + 3));
                        // Together with the loop's pos++, this skips the whole three-character
                        // escape, for example "\2C".
                        pos = pos + 2;
                    } else {
                        StringBuffer escapedBuf = new StringBuffer();
                        // Collects consecutive escapes such as "\C3\A9" into one buffer, so that a
                        // multi-byte UTF-8 sequence is decoded as a whole rather than byte by
                        // byte.
                        while (rfcString.charAt(pos) == '\\' && Character.isLetterOrDigit(rfcString.charAt(pos + 1))
                                && !(rfcString.charAt(pos + 1) == '0' || rfcString.charAt(pos + 1) == '1' || rfcString
                                .charAt(pos + 1) == '2')) {
                            escapedBuf.append(rfcString.substring(pos, pos + 3));
                            pos = pos + 3;
                            // Stops when the last escape sits at the very end of the string, so
                            // the next charAt cannot read past it.
                            if (pos >= rfcString.length()) {
                                break;
                            }
                        }
                        // Steps back one position because the for loop's pos++ will move forward
                        // again; without this the first character after the run would be skipped.
                        pos = pos - 1;
                        // Example: "\C3\A9" becomes the bytes C3 A9, which decode to the single
                        // character 'é'.
                        rfcStringBuf.append(UTF8String.getStringFromUTF8Encoding(Util.toByteArray(escapedBuf
                                .toString())));
                    }
                } else {
                    rfcStringBuf.append(rfcString.charAt(pos));
                }
            }

            rfcString = rfcStringBuf.toString();

            // a trailing escaped space is written as \20
            if (rfcString.endsWith("\\ ")) {
                rfcString = rfcString.substring(0, rfcString.length() - 2) + "\\20";
            }

            return rfcString;
        } catch (Exception e) {
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
        }
    }

    /**
     * Base64-decodes <VAR>plainData</VAR>.
     *
     * @param plainData the data to decode.
     * @return decoded <VAR>plainData</VAR>
     * @throws UtilsException if base64 decoding failed.
     */
    public static byte[] base64Decode(byte[] plainData) throws UtilsException {
        try {
            // The argument true selects the decoder mode of Base64InputStream; plainData is not
            // checked for null here, so a null value ends up as a UtilsException.
            Base64InputStream base64InputStream = new Base64InputStream(new ByteArrayInputStream(plainData), true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            byte[] buf = new byte[1024];

            int bytesRead;
            // Stops at the first read that returns 0 or -1, not only at end of stream.
            while ((bytesRead = base64InputStream.read(buf)) > 0) {
                byteArrayOutputStream.write(buf, 0, bytesRead);
            }

            return byteArrayOutputStream.toByteArray();

        } catch (Exception e) {
            throw new UtilsException("Utils.02", e);
        }
    }

    /**
     * Reads the content of <VAR>inputStream</VAR>.
     *
     * @param inputStream input stream to read.
     * @return the content of <VAR>inputStream</VAR>.
     * @throws UtilsException if reading fails.
     */
    public static byte[] readFromInputStream(InputStream inputStream) throws UtilsException {
        checkArgForNull(inputStream, "inputStream");
        try {
            byte[] buf = new byte[500];
            int readBytes;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            do {
                // A read that returns 0 adds nothing but does not end the loop; only -1 ends it.
                if ((readBytes = inputStream.read(buf)) > 0) {
                    byteArrayOutputStream.write(buf, 0, readBytes);
                }

            } while (readBytes != -1);

            return byteArrayOutputStream.toByteArray();

        } catch (Exception e) {
            throw new UtilsException("Utils.03", e);

        }
    }

    /**
     * Reads the content of <VAR>reader</VAR>.
     *
     * @param reader reader to read.
     * @return the content of <VAR>reader</VAR>.
     * @throws UtilsException if reading fails.
     */
    public static char[] readFromReader(Reader reader) throws UtilsException {
        checkArgForNull(reader, "reader");
        try {
            char[] buf = new char[500];
            int readChars;
            CharArrayWriter charArrayWriter = new CharArrayWriter();
            do {
                // Only -1 marks the end of input; a read returning 0 writes nothing.
                if (((readChars = reader.read(buf)) != -1)) {
                    charArrayWriter.write(buf, 0, readChars);
                }

            } while (readChars != -1);

            return charArrayWriter.toCharArray();

        } catch (Exception e) {
            throw new UtilsException("Utils.04", e);

        }
    }

    /**
     * Searches and replaces all occurrences of <VAR>searchStr</VAR> in <VAR>candidateStr</VAR> and
     * replaces these occurences by <VAR>replaceStr</VAR>.
     *
     * @param candidateStr the string to change
     * @param searchStr    exemplar to search for
     * @param replaceStr   string to replace occurrences of <VAR>searchStr</VAR>
     * @return <VAR>candidateStr</VAR> where each occurrence of <VAR>searchStr</VAR> has
     *         been replaced by <VAR>replaceStr</VAR>
     */
    public static String searchReplace(String candidateStr, String searchStr, String replaceStr) {
        checkArgForNull(candidateStr, "candidateStr");
        checkArgForNull(searchStr, "searchStr");
        checkArgForNull(replaceStr, "replaceStr");
        StringBuffer resultSB = new StringBuffer(candidateStr);
        int startPos = 0;
        boolean cont;

        // This loop never hits an infinite rescan, because the search resumes after the inserted
        // text, so replaceStr may contain searchStr. Example: replacing "a" with "aa" in "aa"
        // gives "aaaa".
        do {
            cont = true;
            // An empty searchStr matches at every position; startPos then advances only by
            // replaceStr.length(), so an empty replaceStr as well would make this loop run
            // forever.
            startPos = resultSB.toString().indexOf(searchStr, startPos);
            if (startPos != -1) {
                resultSB.replace(startPos, (startPos + searchStr.length()), replaceStr);
                startPos = startPos + replaceStr.length();
            } else {
                cont = false;
            }
        } while (cont);

        return resultSB.toString();

    }

    /**
     * Computes the standard path of <VAR>candidatePath</VAR>. If <VAR>candidatePath</VAR> is an
     * absolute path, it is returned. Otherwise it is interpreted as a path relative to
     * <VAR>basePath</VAR>. .. and . are resolved. e.g. <code>added</code> is added to
     * <code>/path/some/path</code> gives <code>/path/some/added</code>.<code>./added</code> added to
     * <code>/path/some/path</code> gives <code>/path/some/added</code> and <code>../added.txt</code> added to
     * <code>/path/some/path</code> gives <code>/path/added.txt</code>
     *
     * @param basePath      the base path
     * @param candidatePath the path relative to <VAR>basePath</VAR>
     * @param fileSeperator the file seperator
     * @return the standard path of <VAR>candidatePath</VAR> relative to <VAR>basePath</VAR>.
     * @throws UtilsException <VAR>candidatePath</VAR> is incorrect relative to <VAR>basePath</VAR>.
     */
    public static String absolutizePath(String basePath, String candidatePath, char fileSeperator) throws UtilsException {
        checkArgForNull(basePath, "basePath");
        checkArgForNull(candidatePath, "candidatePath");
        StringBuffer absolutePathSB;

        // if candidatePath is already absolute, return it
        if ((new File(candidatePath)).isAbsolute()) {
            return candidatePath;
        } else {
            // construct absoluePathSB so that is a path relative to basePath
            absolutePathSB = new StringBuffer();
            // lastIndexOf returns -1 when basePath has no separator, which gives pos = 0, so the
            // check that follows is always true and nothing of basePath is kept. Example:
            // "/path/some/path" gives pos 11 and keeps "/path/some/".
            int pos = basePath.lastIndexOf(fileSeperator) + 1;
            if (pos != -1) {
                absolutePathSB.append(basePath.substring(0, pos));
            }
            absolutePathSB.append(candidatePath);

            String absolutePath = absolutePathSB.toString();
            // remove occurrences of "." and "/../"
            String fileSeperatorDotStr = "." + new Character(fileSeperator).toString();
            int pos3 = 0;
            for (; (pos3 = absolutePath.indexOf(fileSeperatorDotStr, pos3)) != -1; ) {
                // A "./" preceded by a '.' is part of "../" and is left for the next stage.
                if (pos3 != 0 && absolutePath.charAt(pos3 - 1) == '.') {
                    // no, we don't want to replace this sub string
                    pos3 += fileSeperatorDotStr.length();
                } else {
                    // A "./" that is not at the start and does not follow a separator, as in
                    // "a./", is rejected as a malformed path.
                    if (pos3 != 0 && absolutePath.charAt(pos3 - 1) != fileSeperator) {
                        throw new UtilsException("Utils.05", new Object[]{absolutePath});
                    }
                    // replace occurrence by 'empty string'
                    absolutePathSB.delete(pos3, pos3 + fileSeperatorDotStr.length());
                    absolutePath = absolutePathSB.toString();
                }
            }

            String doubleDotStr = "." + fileSeperatorDotStr;
            int startPos = 0;
            int pos2;
            while ((pos2 = absolutePath.indexOf(doubleDotStr, startPos)) != -1) {
                int endPos = pos2 + doubleDotStr.length();
                // A ".." needs a preceding separator and at least one character before that, so a
                // path like "/../x" cannot climb above its root.
                if (pos2 < 2 || absolutePath.charAt(pos2 - 1) != fileSeperator) {
                    throw new UtilsException("Utils.05", new Object[]{absolutePath});
                }
                pos2--;
                // Removes the parent segment together with the "../". Example:
                // "/path/some/../added.txt" becomes "/path/added.txt". lastIndexOf plus 1 is never
                // -1, so the check that follows does not apply.
                startPos = absolutePath.substring(0, pos2).lastIndexOf(fileSeperator) + 1;
                if (startPos == -1) {
                    startPos = 0;
                }
                absolutePathSB.delete(startPos, endPos);
                absolutePath = absolutePathSB.toString();
            }

            String endsWithStr = new Character(fileSeperator).toString() + "..";
            if (absolutePath.endsWith(endsWithStr)) {
                int mainPathLength = absolutePath.length() - endsWithStr.length();
                if (mainPathLength == 0) {
                    throw new UtilsException("Utils.05", new Object[]{absolutePath});
                } else {
                    int length = absolutePath.length();
                    // Removes the separator, the last segment and the trailing "/..". Example:
                    // "/a/b/.." becomes "/a".
                    startPos = absolutePath.substring(0, mainPathLength).lastIndexOf(fileSeperator);
                    if (startPos == -1) {
                        startPos = 0;
                    }
                    absolutePathSB.delete(startPos, length);
                    absolutePath = absolutePathSB.toString();
                }
            }
            // returned absolutized path
            return absolutePath;
        }
    }

    /**
     * If the platform's file separator is not a slash, its occurrences in
     * <VAR>candidatePath</VAR> are replaced with slashes.
     *
     * @param candidatePath the path to normalize
     * @return <VAR>candidatePath</VAR> with normalized path seperators
     */
    public static String normalizePathSeparator(String candidatePath) {
        checkArgForNull(candidatePath, "candidatePath");
        if (File.separatorChar != '/') {
            StringBuffer candidateStringBuf = new StringBuffer(candidatePath);
            // Example on Windows: "a\b\c" becomes "a/b/c".
            for (int startPos = 0; (startPos = candidatePath.indexOf(File.separatorChar, startPos)) != -1; startPos++) {
                candidateStringBuf.setCharAt(startPos, '/');
            }
            return candidateStringBuf.toString();
        } else {
            return candidatePath;
        }
    }

    /**
     * Returns <VAR>bArray</VAR> as string, where the byte values are represented as
     * hex values. E.g. The array {1,2,3,4,5} is represented as <BR>
     * <code>0x01 0x02 0x03 0x04 0x05</code>.
     *
     * @param bArray the bytes to convert.
     * @return <VAR>bArray</VAR> as string.
     * @see iaik.ixsil.init.IXSILConstants#NL_
     */
    public static String byteArrayToString(byte[] bArray) {
        if (bArray == null) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer();
        int b;
        for (int i = 0; i < bArray.length; i++) {
            b = bArray[i];
            if (b < 0) {
                // Maps a signed byte to the range 0 to 255. Example: -1 becomes 255, printed as
                // 0xFF.
                b = b + 256;
            }
            stringBuffer.append("0x");
            stringBuffer.append("0123456789ABCDEF".charAt(b / 16));
            stringBuffer.append("0123456789ABCDEF".charAt(b % 16));
            // Values are separated by spaces, with a line break after every tenth value, and
            // nothing is added after the last one.
            stringBuffer.append((i < bArray.length - 1) ? (((i + 1) % 10 == 0) ? IXSILConstants.NL_ : " ") : "");
        }
        return stringBuffer.toString();
    }

    /**
     * Tests whether <VAR>arg</VAR> is <CODE>null</CODE>. If so an
     * IXSILIllegalArgumentException is thrown.
     *
     * @param arg     argument to test
     * @param argName name of the argument to be test
     * @throws IXSILIllegalArgumentException is <CODE>arg</CODE> is <CODE>null</CODE>
     */
    public static void checkArgForNull(Object arg, String argName) {
        if (arg == null) {
            throw new IXSILIllegalArgumentException("IXSILIllegalArgument.01", new Object[]{argName});
        }
    }

    /**
     * Checks <VAR>condition</VAR>. If <VAR>condition</VAR> is <CODE>true</CODE> then an
     * IXSILIllegalArgumentException is thrown.
     *
     * @param conditionStr the condition string to test
     * @param condition    the result of an condition to test
     * @throws IXSILIllegalArgumentException <VAR>condition</VAR> is <CODE>true</CODE>
     */
    public static void checkArgForCondition(String conditionStr, boolean condition) {
        if (condition) {
            throw new IXSILIllegalArgumentException("IXSILIllegalArgument.02", new Object[]{conditionStr});
        }

    }

    /**
     * Enable the XML secure processing feature on the provided TransformerFactory
     * source.  If the feature cannot be set a SecurityException is thrown.
     * Nothing is done if the system property {@link #DISABLE_XML_SECURE_PROCESSING}
     * is set to <code>true</code>.
     * This is performed via a dynamic lookup and use of reflection so it will both
     * compile and run on JAXP versions before 1.3.
     *
     * @param factory the factory to configure
     */
    public static void setSecureProcessing(TransformerFactory factory) {
        // Only the value "true", ignoring case, disables the feature; any other value, or no value
        // at all, leaves secure processing on.
        final String optionName = System.getProperties().getProperty(DISABLE_XML_SECURE_PROCESSING);

        // secure processing has been disabled by the system property
        if (optionName != null) {
            if (optionName.equalsIgnoreCase("true"))
                return;
        }

        boolean on = true;
        try {
            // Found by reflection so the code still runs on parsers without setFeature. A missing
            // method, or one that throws, becomes a SecurityException.
            Method setFeature = factory.getClass().getMethod("setFeature",
                    new Class[]{String.class, Boolean.TYPE});
            setFeature.invoke(factory, new Object[]{
                    new String("http://javax.xml.XMLConstants/feature/secure-processing"),
                    new Boolean(on)});
        } catch (Throwable t) {
            throw new SecurityException("The XML Secure processing feature could not be enabled.  Please ensure a JAXP 1.3 compliant processor is in use");
        }
    }

    /**
     * Enable the XML secure processing feature on the provided
     * DocumentBuilderFactory source.  If the feature cannot be set a SecurityException is
     * thrown. Nothing is done if the system property {@link #DISABLE_XML_SECURE_PROCESSING}
     * is set to <code>true</code>. This is performed via a dynamic lookup and use of reflection
     * so it will both compile and run on JAXP versions before 1.3.
     *
     * @param factory the factory to configure
     */
    public static void setSecureProcessing(DocumentBuilderFactory factory) {
        final String optionName = System.getProperties().getProperty(DISABLE_XML_SECURE_PROCESSING);

        // secure processing has been disabled by the system property
        if (optionName != null) {
            if (optionName.equalsIgnoreCase("true"))
                return;
        }

        boolean on = true;
        try {
            // Same reflective lookup as in the TransformerFactory overload, with the same
            // SecurityException on failure.
            Method setFeature = factory.getClass().getMethod("setFeature",
                    new Class[]{String.class, Boolean.TYPE});
            setFeature.invoke(factory, new Object[]{
                    new String("http://javax.xml.XMLConstants/feature/secure-processing"),
                    new Boolean(on)});
        } catch (Throwable t) {
            throw new SecurityException("The XML Secure processing feature could not be enabled.  Please ensure a JAXP 1.3 compliant processor is in use");
        }
    }
}
