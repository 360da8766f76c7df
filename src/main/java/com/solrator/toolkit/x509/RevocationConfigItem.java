package com.solrator.toolkit.x509;

import java.util.Arrays;

/**
 * Class to hold settings for a single revocation source.
 * 
 */
public class RevocationConfigItem {

    int type;

    Object value;

    /**
     * CRL
     */
    public static final int CRL = 0;

    /**
     * OCSP
     */
    public static final int OCSP = 1;

    /**
     * OCSP group
     */
    public static final int OCSPGROUP = 2;

    public RevocationConfigItem(int type, Object value) {
        super();
        this.type = type;
        this.value = value;
    }

    /**
     * @return Returns the type.
     */
    public int getType() {
        return this.type;
    }

    /**
     * @return Returns the value.
     */
    public Object getValue() {
        return this.value;
    }

  @Override
  public boolean equals(Object o) {
      if (o == this) return true;
      if ((o == null) || (o.getClass()!=getClass())) return false;
      RevocationConfigItem intern = (RevocationConfigItem) o;

      if (intern.type != this.type) return false;

      // Both values null counts as equal once the types match.
      if ((null == value) && (null == intern.value)) return true;

      // Array values are compared element by element. hashCode likewise hashes array values
      // element by element.
      if (intern.getValue() instanceof Object[]) {

          Object[] objs = (Object[]) intern.getValue();
          if (getValue() instanceof Object[]) {
              return Arrays.equals(objs, (Object[]) getValue());
          } else return false;
      }
      else if (intern.value == null || !intern.value.equals(this.value)) return false;
      return true;
  }

  @Override
  public int hashCode() {
      int result = 11;
      result = 31*result + type;
      result = 31* result + (null == value ? 0: (value instanceof Object[] ? Arrays.hashCode((Object[]) value) : value.hashCode()));
      return result;
  }

}
