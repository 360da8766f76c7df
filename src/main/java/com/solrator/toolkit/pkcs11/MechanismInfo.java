/*
 * Describes one mechanism by its minimum and maximum key sizes and a flag word, with constants
 * naming the single flag bits. toString defaults to the verbose form, which lists the name of each
 * set flag through flagsToString and appendFlag. The non-verbose form prints the flags as a
 * decimal number instead.
 */
package com.solrator.toolkit.pkcs11;

/**
 * <code>MechanismInfo</code> provides information about a certain mechanism.
 */
public class MechanismInfo
{
    public static final long CKF_HW                  = 0x00000001L;
    public static final long CKF_ENCRYPT             = 0x00000100L;
    public static final long CKF_DECRYPT             = 0x00000200L;
    public static final long CKF_DIGEST              = 0x00000400L;
    public static final long CKF_SIGN                = 0x00000800L;
    public static final long CKF_SIGN_RECOVER        = 0x00001000L;
    public static final long CKF_VERIFY              = 0x00002000L;
    public static final long CKF_VERIFY_RECOVER      = 0x00004000L;
    public static final long CKF_GENERATE            = 0x00008000L;
    public static final long CKF_GENERATE_KEY_PAIR   = 0x00010000L;
    public static final long CKF_WRAP                = 0x00020000L;
    public static final long CKF_UNWRAP              = 0x00040000L;
    public static final long CKF_DERIVE              = 0x00080000L;
    /**
     * The L suffix makes this a positive long; without it the int literal would be negative and
     * would sign-extend when widened, setting the upper 32 bits as well.
     */
    public static final long CKF_EXTENSION           = 0x80000000L;

    MechanismInfo()
    {
        // nothing to do
    }

    public long getMinKeySize()
    {
        return m_minKeySize;
    }

    public long getMaxKeySize()
    {
        return m_maxKeySize;
    }

    public long getFlags()
    {
        return m_flags;
    }

    /**
     * Checks that all bits of bitmask are set, so passing CKF_ENCRYPT | CKF_DECRYPT gives true
     * only when both capabilities are present.
     */
    public boolean isFlagSet( long bitmask )
    {
        return (m_flags & bitmask) == bitmask;
    }

    public String toString()
    {
      return toString(true);
    }


    public String toString( boolean verbose )
    {
      StringBuffer sb = new StringBuffer();

      sb.append( "minKeySize: " + m_minKeySize + "\n" );
      sb.append( "maxKeySize: " + m_maxKeySize + "\n" );

      // The verbose branch ends each flag name with a newline. The compact branch prints m_flags
      // in decimal, so CKF_SIGN alone shows as 2048.
      if ( verbose)
        sb.append( flagsToString());
      else
        sb.append( "flags:      " + m_flags + "\n");
      return sb.toString();
    }

    private String flagsToString()
    {
      StringBuffer sb = new StringBuffer();
      // The prefix and the indent are both 12 characters wide, so every flag name after the first
      // lines up under the first one.
      String s = "flags:      ";
      String indent = "            ";
      // Flags are checked in this fixed order, so flags 0x300 yield "flags:      CKF_ENCRYPT"
      // followed by an indented "CKF_DECRYPT" line. With no flag set the result is empty, and the
      // verbose output then has no flags line.
      appendFlag( sb, s, indent, CKF_HW,                "CKF_HW"                );
      appendFlag( sb, s, indent, CKF_ENCRYPT,           "CKF_ENCRYPT"           );
      appendFlag( sb, s, indent, CKF_DECRYPT,           "CKF_DECRYPT"           );
      appendFlag( sb, s, indent, CKF_DIGEST,            "CKF_DIGEST"            );
      appendFlag( sb, s, indent, CKF_SIGN,              "CKF_SIGN"              );
      appendFlag( sb, s, indent, CKF_SIGN_RECOVER,      "CKF_SIGN_RECOVER"      );
      appendFlag( sb, s, indent, CKF_VERIFY,            "CKF_VERIFY"            );
      appendFlag( sb, s, indent, CKF_VERIFY_RECOVER,    "CKF_VERIFY_RECOVER"    );
      appendFlag( sb, s, indent, CKF_GENERATE,          "CKF_GENERATE"          );
      appendFlag( sb, s, indent, CKF_GENERATE_KEY_PAIR, "CKF_GENERATE_KEY_PAIR" );
      appendFlag( sb, s, indent, CKF_WRAP,              "CKF_WRAP"              );
      appendFlag( sb, s, indent, CKF_UNWRAP,            "CKF_UNWRAP"            );
      appendFlag( sb, s, indent, CKF_DERIVE,            "CKF_DERIVE"            );
      appendFlag( sb, s, indent, CKF_EXTENSION,         "CKF_EXTENSION"         );

      return sb.toString();
    }

    private void appendFlag( StringBuffer sb, String startLine, String indentLine, long flag, String name )
    {
      if ( isFlagSet( flag ))
      {
          // An empty buffer means no flag has been written yet, which holds because flagsToString
          // starts a fresh buffer on each call. The first set flag gets the prefix line and each
          // later one gets the indent.
          if ( sb.length() == 0 )
          {
            sb.append( startLine + name + "\n" );
          }
          else
          {
            sb.append( indentLine + name + "\n" );
          }
      }
    }


    private long    m_minKeySize;
    private long    m_maxKeySize;
    private long    m_flags;
}
