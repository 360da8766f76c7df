package iaik.asn1.structures;

import static org.junit.Assert.assertEquals;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.UTCTime;

import java.util.Date;

import org.junit.Test;

public class ChoiceOfTimeTest {

  @Test
  public void utcTimeUpTo2049GeneralizedTimeFrom2050() throws Exception {
    ASN1Object last = new ChoiceOfTime(new Date(2524607999000L)).toASN1Object(); // 2049-12-31 23:59:59Z
    ASN1Object first = new ChoiceOfTime(new Date(2524608000000L)).toASN1Object(); // 2050-01-01
    assertEquals(ASN.UTCTime, last.getAsnType());
    assertEquals("491231235959Z", last.getValue());
    assertEquals(ASN.GeneralizedTime, first.getAsnType());
    assertEquals("20500101000000Z", first.getValue());
    assertEquals(new Date(2524607999000L), new ChoiceOfTime(last).getDate());
  }

  @Test
  public void offsetsAndFractionsAreRead() throws Exception {
    // two-digit years below 50 are 20xx (RFC 5280 4.1.2.5.1); +0100 is an hour ahead of UTC
    assertEquals(new Date(2524604340000L),
        new ChoiceOfTime(new UTCTime("4912312359+0100")).getDate());
    assertEquals(new Date(1709208000500L),
        new ChoiceOfTime(new GeneralizedTime("20240229120000.5Z")).getDate());
  }
}
