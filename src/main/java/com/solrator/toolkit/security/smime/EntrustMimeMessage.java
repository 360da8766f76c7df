package com.solrator.toolkit.security.smime;

import java.io.InputStream;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

/**
 * Provides an interface to parse Internet RFC822/RFC2045 email messages. 
 * <p>
 * Each constructor of EntrustMimeMessage calls the matching
 * <code>javax.mail.internet.MimeMessage</code> constructor and then
 * calls <code>normalizeHeaders</code>, which puts double quotes around
 * content-type <code>name</code> and content-disposition <code>filename</code>
 * values that contain spaces.
 */

public class EntrustMimeMessage extends MimeMessage {

/**
 * Constructor.
 *
 * @param session Session corresponding to this message. If session is null, the default session is used.
 * @param is InputStream.
 * @throws javax.mail.MessagingException
 */

public EntrustMimeMessage(Session session, InputStream is) throws MessagingException
{
  // The headers must be parsed by the parent before they can be normalized.
  super(session, is);
  // Runs on every construction path so that any message built here has quoted names and filenames.
  normalizeHeaders();
}

/**
 * Constructor.
 *
 * @param message MimeMessage instance to be copied.
 * @throws javax.mail.MessagingException
 */

public EntrustMimeMessage(MimeMessage message) throws MessagingException
{
  super(message);
  normalizeHeaders();
}

/**
 * Constructor.
 *
 * @param folder Folder that contains this message.
 * @param headers MIME header.
 * @param contents Message contents, specified as a byte array.
 * @param msgno Message number.
 * @throws javax.mail.MessagingException
 */

public EntrustMimeMessage(Folder folder, InternetHeaders headers, byte[] contents, int msgno) throws MessagingException
{
  super(folder, headers, contents, msgno);
  normalizeHeaders();
}

/**
 * Constructor.
 *
 * @param folder Folder that contains this message.
 * @param is The message Input stream.
 * @param msgno Message number.
 * @throws <code>javax.mail.MessagingException</code>
 */

public EntrustMimeMessage(Folder folder, InputStream is, int msgno) throws MessagingException
{
  super(folder, is, msgno);
  normalizeHeaders();
}


/**
 * Quotes header values that contain spaces.
 *
 * @throws <code>javax.mail.MessagingException</code>
 */

private void normalizeHeaders() throws MessagingException
{
  // Content-Type is handled first, then Content-Disposition; neither step depends on the other.
  normalizeContentType();
  normalizeContentDisposition();
}
/**
 * Puts double quotes around the Content-Type name value if it contains spaces.
 *
 * @throws <code>javax.mail.MessagingException</code>
 */

private void normalizeContentType() throws MessagingException
{
  String contentType;
  int index;
  int lastIndex;
  String name;
  String newName;

  // The value is read through super so the parent's header handling is used.
  contentType = super.getContentType();

  // Get the start of the name
  index = contentType.indexOf("name");
  // A missing name parameter leaves the header as it is.
  if (index == -1)
    return;
  index = contentType.indexOf("=", index) + 1;
  if (index != -1)
  {
    // Get the end of the name
    lastIndex = contentType.indexOf(";", index);
    // Without a following ';' the name runs to the end of the header.
    if (lastIndex == -1)
      lastIndex = contentType.length();
    // Get the old name
    name = contentType.substring(index, lastIndex);

    // Test to see if name has any spaces
    if (name.indexOf(" ") == -1)
      return;

    // Add the missing double quotes
    newName = name;
    // Quotes are only added where they are missing. For example, the name a b becomes "a b", and a
    // name with a quote at only one end gets just the other quote.
    if (!name.startsWith("\""))
      newName = "\"" + newName;
    if (!name.endsWith("\""))
      newName = newName + "\"";

    // Set the header
    super.setHeader("Content-Type", contentType.substring(0, index) + newName + contentType.substring(lastIndex));

  } else
    throw new MessagingException("Invalid Content-Type: " + contentType);
}

/**
 * Puts double quotes around Content-Disposition filename values that contain spaces.
 *
 * @throws <code>javax.mail.MessagingException</code>
 */

private void normalizeContentDisposition() throws MessagingException
{
  String[] values;
  String contentDisposition;
  int index;
  int lastIndex;
  String name;
  String newName;

  // A null result means there is no Content-Disposition header, not an empty array.
  values = super.getHeader("Content-Disposition");
  // Nothing to do if there is no header
  if (values == null)
    return;

  // Cycle through headers and quote the 'filename=' field
  for (int i = 0; i < values.length; i++)
  {
    contentDisposition = values[i];

    // Get the start of the name
    index = contentDisposition.indexOf("filename");
    // Returns from the whole method, so the values after this one are not looked at.
    if (index == -1)
      return;
    index = contentDisposition.indexOf("=", index) + 1;
    if (index != -1)
    {
      // Get the end of the name
      lastIndex = contentDisposition.indexOf(";", index);
      // Without a following ';' the filename runs to the end of the value.
      if (lastIndex == -1)
        lastIndex = contentDisposition.length();
      // Get the old name
      name = contentDisposition.substring(index, lastIndex);

      // Test to see if name has any spaces
      if (name.indexOf(" ") == -1)
        continue;

      // Add the missing double quotes
      newName = name;
      // Quotes are only added where they are missing, as in the Content-Type case.
      if (!name.startsWith("\""))
        newName = "\"" + newName;
      if (!name.endsWith("\""))
        newName = newName + "\"";

      // Set the header
      super.setHeader("Content-Disposition", contentDisposition.substring(0, index) + newName + contentDisposition.substring(lastIndex));

    } else
      throw new MessagingException("Invalid Content-Disposition: " + contentDisposition);
  }
}

}
