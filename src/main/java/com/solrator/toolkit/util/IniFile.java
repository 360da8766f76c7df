package com.solrator.toolkit.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
* Access to an INI file.
* An INI file is text divided into named sections where each section contains
* a collection of named entries.  (Sections and entries are also referred to
* as records and keywords in some documentation).
* <p>
* Streams are read and written in the character encoding given by the
* com.solrator.toolkit.util.IniFile.encoding system property, or in UTF-8 if
* that property is not set.
* <p>
* Sections can be declared by including a text string surrounded by square brackets:
* <BLOCKQUOTE><CODE>
* [something useful]
* </CODE></BLOCKQUOTE>
* <p>
* Entries are defined as lines in the form:
* <BLOCKQUOTE><CODE>
* name1 = value1 ; entry1 comment <br>
* name2 = value2 ; entry2 comment <br>
* name3 = value3 ; entry3 comment <br>
* </CODE></BLOCKQUOTE>
* Entries that appear before the first section belong to an unnamed section.
* <p>
* Comments are allowed on their own lines by placing a ';' character in the first column.
* <p>
* Section names are matched without regard to case.
* The system property com.solrator.toolkit.util.IniFile.CaseSensitive = "true"
* sets the caseSensitive flag.
* <p>
* Long values are written across several lines; each continuation line
* starts with the "_continue_=" prefix.
*
* <hr>
* The following example shows a typical INI file.
*
* <PRE>
* <code>
* ; (Comment on first column of an entry).
* [Root]
* NumberOfCAs = 2 ; Number of CAs
* CA1 = o=example ; Name of the CA
*
* [o=example]                      ; section for the CA
* Ldap = ldap.example:389          ; LDAP server [host:port]
* KMUrl = https://km.example:16101/kms
* CertType = X509
* </code>
* </PRE>
*/
public class IniFile
{
    /**
     * Static, so every instance shares it, and each constructor overwrites it from the system
     * property whenever that property is set.
     */
    private List    sections = new LinkedList();
    static boolean  caseSensitive  = false;

    /**
    * Character encoding used when none is given.
    */
    public static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Constructs an empty IniFile object.
     */
    public IniFile()
    {
        // The property is read on every construction, so changing it at runtime affects instances
        // created afterwards. Any value other than "true", ignoring case, turns the flag off.
        String case_sensitive = System.getProperties().getProperty("com.solrator.toolkit.util.IniFile.CaseSensitive");
        if (case_sensitive != null)
        {
            caseSensitive = case_sensitive.equalsIgnoreCase("true");
        }
    }

    /**
     * Creates an IniFile from the given file name.
     * @param filename the file to read INI data from.
     * @exception FileNotFoundException If the file could not be opened for reading.
     */
    public IniFile(String filename) throws FileNotFoundException
    {
        String case_sensitive = System.getProperties().getProperty("com.solrator.toolkit.util.IniFile.CaseSensitive");
        if (case_sensitive != null)
        {
            caseSensitive = case_sensitive.equalsIgnoreCase("true");
        }

        // The stream is closed only after a successful read. A failed open throws before anything
        // is parsed.
        FileInputStream fin = new FileInputStream(filename);
        readStream(fin);
        try
        {
            fin.close();
        }
        catch (IOException e)
        {
            /* Ignore the close failure. */
        }
    }

    /**
     * Creates an IniFile using the given InputStream.
     * @param in An input stream opened for reading.
     */
    public IniFile(InputStream in)
    {
        String case_sensitive = System.getProperties().getProperty("com.solrator.toolkit.util.IniFile.CaseSensitive");
        if (case_sensitive != null)
        {
            caseSensitive = case_sensitive.equalsIgnoreCase("true");
        }
        readStream(in);
    }

    /**
     * Returns the String value of the given entry which is declared in the given
     * section of the ini file.
     * @param section name of section that contains entry
     * @param entry name of entry to retrieve value for
     * @return The value of the configuration item.
     */
    public synchronized String getString(String section, String entry)
    {
        // Returns "" rather than null when the section or entry is absent.
        return getString(section, entry, "");
    }

    /**
     * Returns the String value of the given entry which is declared in the given
     * section of the ini file.
     * @param section name of section that contains entry
     * @param entry name of entry to retrieve value for
     * @param defaultValue returned if no value exists for the given section/entry key.
     * @return The value of the configuration item.
     */
    public synchronized String getString(String section, String entry, String defaultValue)
    {
        String result = null;
        // Passing false means a lookup never adds an empty section to the file.
        IniSection s  = findOrCreateSection(section, false);
        if (s != null)
        {
            result = s.getValue(entry);
        }
        return  (result == null) ? defaultValue : result;
    }

    /**
     * Returns the integer value of the given entry which is declared in the given
     * section of the ini file.
     * @param section name of section that contains entry
     * @param entry name of entry to retrieve value for
     * @return The value of the configuration item.
     */
    public synchronized int getInt(String section, String entry)
    {
        return getInt(section, entry, 0);
    }

    /**
     * Returns the integer value of the given entry which is declared in the given
     * section of the ini file.
     * @param section the name of the INI section.
     * @param entry the name of the INI entry.
     * @param defaultValue the default value returned if there is no INI entry.
     * @return the value of the INI entry, or defaultValue if none exists.
     */
    public synchronized int getInt(String section, String entry, int defaultValue)
    {
        // A null default is passed so that a missing entry can be told apart from an empty one.
        String val = getString(section, entry, null);

        if (val == null)
            return defaultValue;

        try
        {
            // A value such as "12abc" or "" falls back to defaultValue rather than throwing.
            return Integer.parseInt(val);
        }
        catch (NumberFormatException e)
        {
        }
        return defaultValue;
    }

    /**
     * Return the set of section names declared in this ini file.
     * @return an Enumeration of the section name Strings.
     */
    public synchronized Enumeration getSectionNames()
    {
        return new SectionNameEnumeration(sections);
    }

    /**
     * Returns the entries listed in the given ini section.
     * @return Returns a Vector of strings for a given ini file section, where
     * each string is of the form "name=value".
     */
    public synchronized Vector getSection(String sectionName)
    {
        IniSection sec = findOrCreateSection(sectionName, false);
        if (sec == null)
        {
            return new Vector();
        }
        Collection section = sec.getEntries();

        Vector strings = new Vector(section.size());
        Iterator iter = section.iterator();
        while (iter.hasNext())
        {
            IniEntry item = (IniEntry)iter.next();
            // Comment-only entries have no name. Without this check they would show up as
            // "null=null".
            if (!item.isCommentOnly())    // Don't return comment only entries.
            {
                strings.add(item.getName() + "=" + item.getValue());
            }
        }
        return strings;
    }

    /**
     * Add or change a String valued entry in this ini file.
     * Changes are made in-memory and must be followed by a call to write this ini file.
     * If the section, given by the section parameter, does not exist then
     * it is created and added to the ini file.
     * @param section name of section that contains entry
     * @param key name of entry to set
     * @param val value of the entry
     * @return Always true.
     */
    public synchronized boolean putString(String section,
                                  String key,
                                  String val)
    {
        // Passing true means the returned section is never null here, so setEntry is reached
        // without a check.
        IniSection sec = findOrCreateSection(section, true);
        sec.setEntry(key, val);

        return true;
    }

    /**
     * Add or change an int valued entry in this ini file.
     * Changes are made in-memory and must be followed by a call to write this ini file.
     * If the section, given by the section parameter, does not exist then
     * it is created and added to the ini file.
     * @param section name of section that contains entry
     * @param key name of entry to set
     * @param i value of the entry
     * @return Always true.
     */
    public synchronized boolean putInt(String section,
                               String key,
                               int i)
    {
        return putString(section,
                         key,
                         Integer.toString(i));
    }

    /**
     * Add or change all the entries in a given section of this ini file.
     * Changes are made in-memory and must be followed by a call to write this ini file.
     * If the section, given by the section parameter, does not exist then
     * it is created and added to the ini file.
     * @param section name of section that contains entry
     * @param entries List of strings where each string is a key=value pair.
     * @return Always true.
     */
    public synchronized boolean putSection(String section,
                                   List entries)
    {
        IniSection sec = findOrCreateSection(section, true);
        Iterator iter = entries.iterator();
        while (iter.hasNext())
        {
            String str = (String)iter.next();
            int i = str.indexOf('=');
            if (i != -1)
            {
                // Only the first '=' splits the string, so "a=b=c" stores name "a" with value
                // "b=c". Strings without '=' are skipped silently.
                sec.setEntry(str.substring(0, i), str.substring(i + 1, str.length()));
            }
        }

        return true;
    }

    /**
     * Removes a value from the inmemory map of this file. The value must be
     * written to the file to make the change permanent.
     */
    public synchronized void removeEntry(String section, String key)
    {
        IniSection sec = findOrCreateSection(section, true);
        if (sec != null)
        {
            sec.removeEntry(key);
        }
    }

    /**
     * Removes an entire section entry from the inmemory map of this file. The
     * entry must be written to the file to make the change permanent.
     *
     * @param section The section to remove.
     */
    public synchronized void removeSection(String section)
    {
        sections.remove(findOrCreateSection(section, false));
    }

    /**
     * Parses INI data from the given reader into sections and entries.
     */
    protected synchronized void readIniFile(BufferedReader buf, String encoding)
    {
        String line = null;
        String lastaddedline = null;
        String newline = null;
        String oldline = null;
        boolean trim = true;

        // Entries before the first header collect in this unnamed section. It is kept only if it
        // ends up with at least one entry.
        IniSection cur = new IniSection(this, null);

        while(true)
        {
            try
            {
                // The previous raw line is remembered so that a "_continue_=" line can rebuild the
                // entry from its untrimmed text.
                oldline = newline;
                line = buf.readLine();
                if (line != null)
                {
                    newline = line;
                    // Strips a UTF-8 byte order mark. This happens only when decoding as UTF-8,
                    // and to any line that begins with one.
                    if ((line.length() > 0) && encoding.equalsIgnoreCase(DEFAULT_ENCODING) && (line.charAt(0) == '\ufeff'))
                    {
                        line = line.substring(1);
                    }
                    line = line.trim();
                }

                // Skip blank lines
                while ((line != null) && (line.length() < 1))
                {
                    // Blank lines are skipped without replacing oldline, so a continuation can
                    // still reach the last non-blank raw line.
                    if (newline.length() > 0)
                        oldline = newline;
                    line = buf.readLine();
                    if (line != null)
                    {
                        newline = line;
                        line = line.trim();
                    }
                }
            }
            catch(IOException e)
            {
                // A read error ends parsing. Sections completed so far stay, but the pending entry
                // and the current section are dropped.
                return;
            }
            if (line == null)
            {
                // An entry is held back until the next line is seen, because that line may be a
                // continuation. At end of input the held entry is flushed here.
                if (lastaddedline != null)
                {
                    cur.addEntry(parseEntry(lastaddedline, trim));
                }
                // put the last section on the list
                if (cur.getName() != null || cur.getEntries().size() > 0)
                {
                    sections.add(cur);
                }
                return;
            }
            // This is a potential new section header
            else if (line.charAt(0) == '[')
            {
                // A line without a closing ']' is not a valid section definition and is skipped
                int endi = line.lastIndexOf(']');
                // endi > 0 needs a ']' after the '['. For "[]" the section name becomes the empty
                // string, not null.
                if (endi > 0)
                {
                    // The held entry belongs to the section that is ending, so it must be flushed
                    // before the switch.
                    if (lastaddedline != null)
                    {
                        cur.addEntry(parseEntry(lastaddedline, trim) );
                        lastaddedline = null;
                        trim = true;
                    }

                    // Only add the section if it has a name or at least one entry
                    if (cur.getName() != null || cur.getEntries().size() > 0)
                    {
                        sections.add(cur);
                    }
                    cur = new IniSection(this, line.substring(1, endi));
                }
                continue;
            }
            else if (line.startsWith("_continue_="))
            {
                if (lastaddedline != null)
                {
                    // On the first continuation the trimmed line is replaced by its raw form, and
                    // trimming is turned off. This keeps spaces at the joins, since values were
                    // split at arbitrary positions.
                    if (trim == true && oldline != null)
                    {
                        lastaddedline = oldline;
                    }
                    trim = false;
                    // The text after the 11-character "_continue_=" prefix is appended verbatim. A
                    // continuation with no preceding entry is ignored.
                    lastaddedline = lastaddedline.concat(newline.substring(newline.indexOf("_continue_=") + 11));
                }
            }
            else
            {
                if (lastaddedline != null)
                {
                    cur.addEntry(parseEntry(lastaddedline, trim) );
                    trim = true;
                    // The line is held rather than parsed now, in case "_continue_=" lines follow.
                    lastaddedline = line;
                }
                else
                {
                    lastaddedline = line;
                }
            }
        }
    }

    /**
     * A line starting with ';' becomes a comment-only entry. Otherwise the first unescaped ';'
     * starts an inline comment, and the first '=' separates name from value.
     */
    private IniEntry parseEntry(String line, boolean trim)
    {
        String comment = null;
        if (line.charAt(0) != ';')
        {
            String name = null;
            String value = null;
            comment = null;

            // Determine if a comment is present and if it is then where it starts.
            // A ';' preceded by '\' is escaped and does not start a comment.
            int i = line.indexOf('=');
            int z = -1;
            int w = -1;
            // z never reaches 0 here, because a leading ';' takes the other branch. So z - 1 is
            // always a valid index.
            while ((z = line.indexOf(';', z + 1)) != -1)
            {
                // check that the ';' is not escaped
                if (line.charAt(z - 1) != '\\')
                {
                    w = z;
                    break;
                }
            }
            // Neither a comment nor a '=': the whole line is kept as the comment
            if (w == -1 && i == -1)
            {
                return new IniEntry(null, null, line);
            }
            if (w == -1)
            {
                name = line.substring(0, i).trim();
                if (trim == true)
                    value = line.substring(i + 1).trim();
                else
                    value = line.substring(i + 1);
            }
            else
            {
                comment = line.substring(w + 1);
                String part = line.substring(0, w);

                // An '=' that appears only after the comment marker does not count. In that case
                // the entry keeps a null name and value and holds only the comment.
                if (0 <= i && i < w)
                {
                    name = part.substring(0, i).trim();
                    if (trim == true)
                        value = part.substring(i + 1).trim();
                    else
                        value = part.substring(i + 1);
                }
            }
            return new IniEntry(name, value, comment);
        }
        else
        {
            // The comment text keeps everything after the ';', including leading spaces.
            return new IniEntry(line.substring(1, line.length()));
        }
    }

    /**
     * Reads INI data from the given InputStream, decoding it with the character
     * encoding specified by the com.solrator.toolkit.util.IniFile.encoding
     * system property, or UTF-8 if that property is not set.
     * @param in An input stream opened for reading.
     */
    public void readStream(InputStream in)
    {
        // The system property takes precedence. An unsupported name there makes the two-argument
        // overload throw RuntimeException.
        String encoding = System.getProperty("com.solrator.toolkit.util.IniFile.encoding");
        if (encoding != null)
        {
            readStream(in, encoding);
        }
        else
        {
            // Default is UTF-8, unless -Dcom.entrust.toolkit.util.IniFile.encoding=... is on the command line.
            readStream(in, DEFAULT_ENCODING);
        }
    }

    /**
     * Reads INI data from the given InputStream using the given character encoding.
     * Any previously read sections are discarded.
     * @param in An input stream opened for reading.
     * @param encoding Character encoding of the stream, or null to use UTF-8.
     */
    public synchronized void readStream(InputStream in, String encoding)
    {
        if (encoding == null)
        {
            encoding = DEFAULT_ENCODING;
        }

        // Previously loaded sections are replaced rather than merged, even if reading fails
        // partway.
        sections = new LinkedList();

        BufferedReader buf = null;
        if (Charset.isSupported(encoding))
        {
            buf = new BufferedReader(new InputStreamReader(in, Charset.forName(encoding)));
        }
        else
        {
            throw new RuntimeException("The '" + encoding + "' character encoding is not supported by this JVM");
        }
        readIniFile(buf, encoding);
        try
        {
            // Closing the reader also closes the caller's stream.
            buf.close();
        }
        catch (IOException e)
        {
            /* Ignore the close failure. */
        }
    }

    /**
     * Writes this ini file to the given stream using the character encoding specified by the com.solrator.toolkit.util.IniFile.encoding
     * system property, or UTF-8 if that property is not set.
     * @param out stream opened for writing.
     */
    public void writeStream(OutputStream out)
    {
        String encoding = System.getProperty("com.solrator.toolkit.util.IniFile.encoding");
        if (encoding != null)
        {
            writeStream(out, encoding);
        }
        else
        {
            // Default is UTF-8, unless -Dcom.entrust.toolkit.util.IniFile.encoding=... is on the command line.
            writeStream(out, DEFAULT_ENCODING);
        }
    }

    /**
     * Writes this ini file to the given stream using the given character encoding.
     * @param out stream opened for writing.
     * @param encoding The character encoding used when writing the INI file content to the stream,
     * or null to use UTF-8.
     */
    public synchronized void writeStream(OutputStream out, String encoding)
    {
        if (encoding == null)
        {
            encoding = DEFAULT_ENCODING;
        }

        PrintWriter pw;
        try
        {
            // Autoflush is on, so each println is pushed to the stream. The writer is never
            // closed, which leaves the caller's stream open.
            pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, encoding)), true);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException("The '" + encoding + "' character encoding is not supported by this JVM");
        }

        Iterator iter = sections.iterator();
        while (iter.hasNext())
        {
            IniSection sec = (IniSection)iter.next();
            if (sec.getName() != null)
            {
                pw.println("[" + sec.getName() + "]");
            }
            Iterator i = sec.getEntries().iterator();
            while (i.hasNext())
            {
                IniEntry ent = (IniEntry)i.next();
                String s = ent.getName();

                String str = "";
                if (ent.getValue() != null)
                {
                    str = ent.getValue();
                }
                if (ent.isCommentOnly())
                {
                    // Written with ';' in the first column so that parseEntry reads it back as a
                    // comment-only line.
                    pw.println(";" + ent.getComment());
                }
                else if (ent.hasComment())
                {
                    // Entries with a comment are never split, because a continuation line cannot
                    // carry the comment.
                    pw.println(s + "=" + str + " ;" + ent.getComment());
                }
                // Long values are split across "_continue_=" lines
                else if (str.length() > 71 - s.length())
                {
                    pw.println(s + "=" + str.substring(0, Math.max(0, 71 - s.length())));

                    for (int z = Math.max(0, 71 - s.length()); z < str.length(); z += Math.min(61,  str.length() - z))
                    {
                        pw.println("_continue_=" + str.substring(z, z + Math.min(61,  str.length() - z)));
                    }
                }
                else
                {
                    pw.println(s + "=" + str);
                }

            }
            // A blank line follows every section. The reader skips blank lines, so it does not add
            // entries.
            pw.println("");
        }
    }

    private IniSection findOrCreateSection(String name, boolean create)
    {
        Iterator iter = sections.iterator();
        IniSection cur = null;
        boolean  found = false;
        for (; iter.hasNext(); )
        {
            cur = (IniSection)iter.next();
            // Matching always ignores case, whatever caseSensitive holds. The unnamed section is
            // never matched.
            if (cur.getName() != null && cur.getName().equalsIgnoreCase(name))
            {
                found = true;
                break;
            }
        }
        if (!found && create)
        {
            /* Create the section if that's requested and it
             * it is not present. */
            cur = new IniSection(this, name);
            // A new section is appended, so it is written after every existing section.
            sections.add(cur);
            return cur;
        }
        return found ? cur : null;
    }
}
