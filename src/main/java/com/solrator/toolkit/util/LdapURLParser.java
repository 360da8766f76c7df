package com.solrator.toolkit.util;

import com.solrator.toolkit.exceptions.LdapURLException;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;

public class LdapURLParser
{
  private String url;
  private int length;

  private int  schemeEnd      = -1;
  private int  portColon      = -1;
  private int  pathStart      = -1;
  private int  attributesStart= -1;
  private int  scopeStart     = -1;
  private int  filterStart    = -1;
  private int  extensionsStart= -1;

  public LdapURLParser(String str) throws LdapURLException
  {
    try {
      // Decoding happens before any offset is found, so an escaped '?', '/' or ':' acts as a
      // separator afterwards. Any failure while decoding, including a '%' with fewer than two
      // following characters, becomes an LdapURLException.
      this.url = decodeUrl(str);
    }
    catch (Exception e) {
      throw new LdapURLException("URL string contains invalid charecter" + e.getMessage());
    }

    try {
      this.length = this.url.length();
      if (!isLdapURL())
          throw new LdapURLException("Not a LDAP URL.");
    }
    catch (Exception e) {
      throw e;
    }

    try {
      this.schemeEnd = this.url.indexOf(':');
      if ( this.schemeEnd < this.length )
      {
        // The port colon is searched for after the scheme colon, and the slash search starts at
        // schemeEnd + 3 so it skips the "//".
        this.portColon = this.url.indexOf(':',this.schemeEnd + 1);
        this.pathStart = this.url.indexOf('/',this.schemeEnd + 3);
        // A colon that appears only after the path slash, for example inside the DN, is not a port
        // separator.
        if ( this.pathStart != -1 && this.portColon > this.pathStart )
          this.portColon = -1;
      }
      else
          return;

      // Each early return leaves every later offset at -1, which the parse methods read as "part
      // absent".
      if (this.pathStart == -1 )
        return;
      else if ( this.pathStart >= this.length )
        return;

      // Each '?' is searched for from one past the previous separator, so the parts stay in order
      // and an empty part such as "??" still gets its own offset.
      this.attributesStart= this.url.indexOf('?',this.pathStart + 1);
      if (this.attributesStart == -1 )
        return;
      else if ( this.attributesStart >= this.length )
        return;

      this.scopeStart     = this.url.indexOf('?',this.attributesStart + 1);
      if ( this.scopeStart == -1 )
        return;
      else if ( this.scopeStart >= this.length )
        return;

      this.filterStart    = this.url.indexOf('?',this.scopeStart + 1);
      if ( this.filterStart == -1 )
        return;
      else if ( this.filterStart >= this.length )
        return;

      // Extensions start at the fourth '?', and any later '?' stays inside the extensions text.
      this.extensionsStart= this.url.indexOf('?',this.filterStart + 1);
      return;
    }
    catch (Exception e) {
      String str1 = "Invalid LDAP URL format." + e.getMessage();
      throw new LdapURLException(str1);
    }
  }

  public String parseScheme()
  {
	   try {
	      if (this.isLdapURL())
	         if (this.schemeEnd != -1)
	            return (this.url.substring(0,this.schemeEnd));
	         else
	            return (this.url.substring(0,this.schemeEnd - 3));
	      else
	       return null;
	   }
	   catch(NumberFormatException nfe) {
	      throw nfe;
	   }
  	} // method parseScheme


  public String parseHost()
  {
	  try {
	        if ( (this.schemeEnd == -1) || (this.schemeEnd+2 >= this.length - 1) || (this.schemeEnd + 2 == this.pathStart - 1) )
	            return null;
	        else if ( this.pathStart == -1 )
	        {
	            // no path: the host ends at the port colon, if there is one
	            if ( this.portColon == -1 )
	                return (this.url.substring(this.schemeEnd + 3));
	            else
	                return (this.url.substring(this.schemeEnd + 3, this.portColon));
	        }
	        else if ( this.portColon == -1 )
	            return (this.url.substring(this.schemeEnd + 3,this.pathStart));
	        else
	            return (this.url.substring(this.schemeEnd + 3, this.portColon));
	  } catch(NumberFormatException nfe) {
		  throw nfe;
	  }
} // method parseHost

  /**
   * Returns the port of the URL, or the default LDAP port 389.
   *
   * @throws NumberFormatException if the port is not a number
   */
  public int parsePort()
  {
      try {
          if ( (this.portColon == -1) || (this.portColon >= this.length - 1) )
              return 389;
          else if ( this.pathStart == -1 )
              return Integer.parseInt(this.url.substring(this.portColon + 1));
          else
              return Integer.parseInt(this.url.substring(this.portColon + 1, this.pathStart));
      } catch(NumberFormatException nfe) {
          throw nfe;
      }
} // method parsePort


  /**
   * Returns the DN of the URL, or null if there is none or it cannot be parsed.
   */
  public Name parseDN()
  {
	    String dnString;
	         // There is no DN when there is no path slash, when the slash is the last character,
	         // or when a '?' directly follows it.
	         if( (this.pathStart==-1) || (this.pathStart>=this.length-1) || (this.pathStart+1==this.attributesStart) ) {
	             return null;
	         } else if ( this.attributesStart==-1 ) {
	         // dn is from pathStart+1 to the end of the string
	            dnString = this.url.substring(this.pathStart +1);
	         } else {
	         // dn is from pathStart+1 to attributesStart
	            dnString = this.url.substring(this.pathStart +1, this.attributesStart);
	         }

	         Name dn = null;
	         // Parse failures of either kind give null instead of an exception, so a malformed DN
	         // looks the same as an absent one.
	         try {
	            RFC2253NameParser parser = new RFC2253NameParser( dnString );
	            dn=parser.parse();
	            return dn;
	         } catch(RFC2253NameParserException rfc2253nape) {
	            return null;
     } catch(Exception e) {
	            //the parser may throw unspecified runtime exceptions, return null
	        }
	        return null;
  } // method parseDN

  public String parseAttributes()
  {
	    try{
	         // Returns null when there is no first '?', when it ends the string, or when the next
	         // '?' directly follows it (an empty attribute list).
	         if( (this.attributesStart==-1) || (this.attributesStart>=this.length-1) ||
	       (this.attributesStart==this.scopeStart -1) ) {
	            return null;
	         } else if ( this.scopeStart==-1 ) {
	            return (this.url.substring(this.attributesStart +1));
	         } else {
	            return (this.url.substring(this.attributesStart +1, this.scopeStart));
	         }
	       } catch(NumberFormatException nfe) {
	          throw nfe;
	       }

  } // method parseAttributes


  /**
   * Returns 1 for "base" (also when no scope is given), 2 for "one",
   * 3 for "sub" and -1 for any other scope.
   */
  public int parseScope()
  {
	    try{
	         String scopestring ;
	         // An absent or empty scope counts as base (1). The comparison is case-sensitive, so
	         // "SUB" gives -1.
	         if( (this.scopeStart==-1) || (this.scopeStart>=this.length-1) ||
	       (this.scopeStart == this.filterStart -1) ) {
	            return 1;
	         } else if ( this.filterStart==-1 ) {
	// scopestring is from scopeStart+1 to the end of the string
	            scopestring = this.url.substring(this.scopeStart + 1);
	         } else {
	// scopestring is from scopeStart+1 to filterStart
	            scopestring = this.url.substring(this.scopeStart + 1, this.filterStart);
	         }
	         if (scopestring.equals("base"))
	            return 1;
	         if (scopestring.equals("one"))
	            return 2;
	         if (scopestring.equals("sub"))
	            return 3;
	         else
	            return -1 ;
	       } catch(NumberFormatException nfe) {
	          throw nfe;
	       }
  } // method parseScope

  public String parseFilter()
  {
	    try{
	         // An absent or empty filter falls back to the match-all filter "(objectclass=*)".
	         if( (this.filterStart==-1) || (this.filterStart>=this.length-1) ||
	       (this.filterStart == this.extensionsStart -1) ) {
	            return "(objectclass=*)";
	         } else if ( this.extensionsStart == -1) {
	            return (this.url.substring(this.filterStart +1));
	         } else {
	            return (this.url.substring(this.filterStart +1,this.extensionsStart));
	         }
	       } catch(NumberFormatException nfe) {
	          throw nfe;
	       }
  } // method parseFilter

  public String parseExtensions()
  {
      try {
          // Everything after the fourth '?' is returned as one unsplit string, or null if that
          // part is absent or empty.
          if ( this.extensionsStart == -1 || this.extensionsStart >= this.length-1 )
              return null;
          else
              return (this.url.substring(this.extensionsStart+1));
      } catch(NumberFormatException nfe) {
          throw nfe;
      }
  }

  public boolean isLdapURL()
  {
    boolean flag = true;

    if (!this.url.toLowerCase().startsWith("ldap://"))
      flag = false;

    return (flag);
  }

  // decodes %XX escapes
  private String decodeUrl (String in) throws Exception {
    StringBuffer out = new StringBuffer ();

    // Each '%' takes the next two characters as a hexadecimal value, so "%3F" becomes '?', and
    // other characters are copied unchanged. A '%' too near the end throws from substring, and
    // non-hex digits throw IllegalArgumentException.
    for (int i = 0; i < in.length (); ++i) {
      char instr;
      switch (instr = in.charAt (i)) {
      case '%':
        try {
        out.append ((char) Integer.parseInt (in.substring (i +1, i +3), 16));
        // Skips the two hex digits; the loop's ++i then moves past the second one.
        i = i +2;
        } catch (NumberFormatException e) {
          throw new IllegalArgumentException ();
        }
        break;

      default:
        out.append (instr);
      }
    }
    // The decoded text goes through Util.toASCIIBytes and back to a String, which new String
    // decodes with the platform default charset.
    byte[] Bytes = Util.toASCIIBytes(out.toString());
    return new String(Bytes);
  }
}
