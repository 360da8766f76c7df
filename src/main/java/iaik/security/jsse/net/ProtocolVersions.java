/*
 * Translates between the numeric protocol versions an SSLContext uses and JSSE protocol names,
 * through two static maps filled once at class load. Reading turns the context's allowed versions
 * into names; writing parses names back into versions and sets them on the context.
 */
package iaik.security.jsse.net;

import iaik.security.ssl.SSLContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class provides utility methods to convert
 * between IAIK SSL protocol versions and JSSE protocol names
 */
final class ProtocolVersions {

  private ProtocolVersions() {
  }

  /**
   * Each pair in the static block is written into both maps, so a protocol added to only one map
   * fails lookup in the other direction.
   */
  static final Map versionToName = new HashMap();
  static final Map nameToVersion = new HashMap();

  static {
    versionToName.put(new Integer(2), "SSLv2");
    versionToName.put(new Integer(768), "SSLv3");
    versionToName.put(new Integer(769), "TLSv1");

    nameToVersion.put("SSLv2", new Integer(2));
    nameToVersion.put("SSLv3", new Integer(768));
    nameToVersion.put("TLSv1", new Integer(769));
  }

  static String[] getAllProtocolNames() {
    return (String[])nameToVersion.keySet().toArray(new String[0]);
  }

  /**
   * Duplicates collapse in the set, and the output order is whatever the HashSet gives.
   */
  static String[] getEnabledProtocolNames(SSLContext context) {
    Set names = new HashSet();
    int[] versions = context.getAllowedProtocolVersions();
    for (int i = 0; i < versions.length; i++) {
      String name = (String)versionToName.get(new Integer(versions[i]));
      if (name == null) {
        throw new RuntimeException("Logic Error: Unsupported protocol version '"
            + versions[i] + "'");
      }
      names.add(name);
    }
    return (String[])names.toArray(new String[0]);
  }

  /**
   * Null names are skipped, and an unknown name throws before the context is changed. An empty or
   * all-null array sets an empty version list.
   */
  static void setEnabledProtocols(String[] names, SSLContext context) {
    Set versions = new HashSet();
    for (int i = 0; i < names.length; i++) {
      if (names[i] == null) {
        continue;
      }
      Object version = nameToVersion.get(names[i]);
      if (version == null) {
        throw new IllegalArgumentException(
          "Unsupported protocol '" + names[i] + "'");
      }
      versions.add(version);
    }
    Integer[] vIntegers = (Integer[])versions.toArray(new Integer[0]);
    int[] vArray = new int[vIntegers.length];
    for (int i = 0; i < vArray.length; i++) {
      vArray[i] = vIntegers[i].intValue();
    }
    context.setAllowedProtocolVersions(vArray);
  }
}
