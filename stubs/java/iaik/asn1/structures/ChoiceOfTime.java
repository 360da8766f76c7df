// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.UTCTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Time ::= CHOICE { utcTime UTCTime, generalTime GeneralizedTime } (RFC 5280 4.1.2.5). Unless
 * {@link #setEncodingType(ASN)} chooses, dates in 1950..2049 encode as UTCTime and others as
 * GeneralizedTime, in UTC and to the second (DER). A decoded time encodes as it came.
 */
public class ChoiceOfTime {

  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
  private static final Pattern UTC_TIME =
      Pattern.compile("(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})?(Z|[+-]\\d{4})");
  private static final Pattern GENERALIZED_TIME = Pattern.compile(
      "(\\d{4})(\\d{2})(\\d{2})(\\d{2})(?:(\\d{2})(?:(\\d{2})(?:[.,](\\d+))?)?)?(Z|[+-]\\d{4})?");

  private Date date;
  private ASN encodingType;
  /** The decoded object, encoded again while nothing changed. */
  private ASN1Object decoded;

  /** The current time. */
  public ChoiceOfTime() {
    this(new Date());
  }

  public ChoiceOfTime(Date date) {
    this.date = date;
  }

  /** Decodes a UTCTime or GeneralizedTime. */
  public ChoiceOfTime(ASN1Object obj) throws CodingException {
    if (obj == null || !(obj.isA(ASN.UTCTime) || obj.isA(ASN.GeneralizedTime))) {
      throw new CodingException("Time must be a UTCTime or GeneralizedTime");
    }
    String s = (String) obj.getValue();
    date = obj.isA(ASN.UTCTime) ? parseUTCTime(s) : parseGeneralizedTime(s);
    encodingType = obj.getAsnType();
    decoded = obj;
  }

  /** @return the time */
  public Date getDate() {
    return date;
  }

  /** Chooses the encoding: {@link ASN#UTCTime} or {@link ASN#GeneralizedTime}. */
  public void setEncodingType(ASN type) {
    if (!ASN.UTCTime.equals(type) && !ASN.GeneralizedTime.equals(type)) {
      throw new IllegalArgumentException("Time is UTCTime or GeneralizedTime, not " + type);
    }
    if (!type.equals(encodingType)) {
      decoded = null;
    }
    encodingType = type;
  }

  public ASN1Object toASN1Object() {
    if (decoded != null) {
      return decoded;
    }
    ASN type = encodingType;
    if (type == null) {
      Calendar c = new GregorianCalendar(UTC);
      c.setTime(date);
      int year = c.get(Calendar.YEAR);
      type = year >= 1950 && year < 2050 ? ASN.UTCTime : ASN.GeneralizedTime;
    }
    if (ASN.UTCTime.equals(type)) {
      return new UTCTime(format("yyMMddHHmmss'Z'"));
    }
    return new GeneralizedTime(format("yyyyMMddHHmmss'Z'"));
  }

  private String format(String pattern) {
    SimpleDateFormat f = new SimpleDateFormat(pattern);
    f.setTimeZone(UTC);
    f.setLenient(false);
    return f.format(date);
  }

  static Date parseUTCTime(String s) throws CodingException {
    Matcher m = UTC_TIME.matcher(s);
    if (!m.matches()) {
      throw new CodingException("Invalid UTCTime: " + s);
    }
    int yy = Integer.parseInt(m.group(1));
    return toDate(yy >= 50 ? 1900 + yy : 2000 + yy, m.group(2), m.group(3), m.group(4),
        m.group(5), m.group(6), null, m.group(7), s);
  }

  static Date parseGeneralizedTime(String s) throws CodingException {
    Matcher m = GENERALIZED_TIME.matcher(s);
    if (!m.matches()) {
      throw new CodingException("Invalid GeneralizedTime: " + s);
    }
    return toDate(Integer.parseInt(m.group(1)), m.group(2), m.group(3), m.group(4), m.group(5),
        m.group(6), m.group(7), m.group(8), s);
  }

  private static Date toDate(int year, String month, String day, String hour, String minute,
      String second, String fraction, String zone, String s) throws CodingException {
    TimeZone tz;
    if (zone == null) {
      tz = TimeZone.getDefault(); // local time (X.680 46.3 a)
    } else if (zone.equals("Z")) {
      tz = UTC;
    } else {
      tz = TimeZone.getTimeZone("GMT" + zone.substring(0, 3) + ":" + zone.substring(3));
    }
    GregorianCalendar c = new GregorianCalendar(tz);
    c.setLenient(false);
    c.clear();
    try {
      c.set(year, Integer.parseInt(month) - 1, Integer.parseInt(day), Integer.parseInt(hour),
          minute == null ? 0 : Integer.parseInt(minute), second == null ? 0 : Integer.parseInt(second));
      if (fraction != null) {
        c.set(Calendar.MILLISECOND, (int) (Double.parseDouble("0." + fraction) * 1000));
      }
      return c.getTime();
    } catch (IllegalArgumentException e) {
      throw new CodingException("Invalid time: " + s, e);
    }
  }

  public String toString() {
    return date.toString();
  }
}
