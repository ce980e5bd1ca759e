// Stand-in for the class-reloading host's SDK, which no registry serves.
package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {

  public static ClassLoader getSystemClassLoader() {
    return ClassLoader.getSystemClassLoader();
  }

  public static String identityToString(Object o) {
    return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }
}
