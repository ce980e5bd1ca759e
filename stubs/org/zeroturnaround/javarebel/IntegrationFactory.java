// Stand-in for the class-reloading host's SDK, which no registry serves: it defines a class for
// real in the given loader, but cannot make it reloadable as the host does.
package org.zeroturnaround.javarebel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

public class IntegrationFactory {

  private static final IntegrationFactory instance = new IntegrationFactory();

  public static IntegrationFactory getInstance() {
    return instance;
  }

  // Null when the loader does not take the class, for one when it already holds that name.
  // ClassLoader.defineClass needs --add-opens java.base/java.lang=ALL-UNNAMED on JDK 17.
  public Class<?> defineReloadableClass(ClassLoader loader, String name, byte[] bytes, ProtectionDomain domain) {
    try {
      Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
      define.setAccessible(true);
      return (Class<?>) define.invoke(loader, name, bytes, 0, bytes.length, domain);
    } catch (InvocationTargetException e) {
      return null;
    } catch (NoSuchMethodException | IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
