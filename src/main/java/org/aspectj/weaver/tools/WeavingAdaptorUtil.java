/*
 * Hooks into an AspectJ WeavingAdaptor so that generated classes go to the target class loader and
 * removed classes lose their cached weaving state. fix() swaps the adaptor's generated-class
 * handler for a JDK proxy backed by GeneratedClassHandlerWrapper, which defines each generated
 * class as reloadable and falls back to the original handler at most once per name. removeClass()
 * asks that wrapper whether a name was generated and leaves such classes alone. Otherwise it drops
 * the name from the adaptor's generated classes and evicts woven state from the BCEL world. The
 * generated-class check in removeClass() only works after fix() has installed the wrapper.
 */
package org.aspectj.weaver.tools;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.aspectj.weaver.ReferenceType;
import org.aspectj.weaver.ResolvedType;
import org.aspectj.weaver.World;
import org.aspectj.weaver.bcel.BcelObjectType;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

// Util for hooking into org.aspectj.weaver.tools.WeavingAdaptor.
public class WeavingAdaptorUtil {

  private static final Logger log = LoggerFactory.getLogger("AspectJ");

  /**
   * Looked up once, reflectively; it stays null if the field is absent or access is refused, and
   * removeClass() then skips eviction entirely.
   */
  private static final Field JAVA_CLASS_FIELD = getField(BcelObjectType.class, "javaClass");

  public static void fix(WeavingAdaptor weavingAdaptor, ClassLoader loader) {
    // An adaptor that already carries a wrapper proxy is left as is, so repeated calls never nest
    // proxies around each other.
    if (getWrapper(weavingAdaptor.generatedClassHandler) != null) return;

    ClassLoader generatedClassHandlerClassLoader = null;
    try {
      Class<?>[] interfaces = new Class<?>[]{GeneratedClassHandler.class};
      generatedClassHandlerClassLoader = GeneratedClassHandler.class.getClassLoader();
      // A null loader means GeneratedClassHandler came from the bootstrap loader, so the system
      // loader is used to create the proxy instead.
      if (generatedClassHandlerClassLoader == null) {
        generatedClassHandlerClassLoader = MiscUtil.getSystemClassLoader(); // Too bad if thats also null
      }
      // The previous handler becomes the wrapper's delegate, and the target loader is held only
      // weakly.
      weavingAdaptor.generatedClassHandler = (GeneratedClassHandler) Proxy.newProxyInstance(generatedClassHandlerClassLoader, interfaces, new GeneratedClassHandlerWrapper(weavingAdaptor.generatedClassHandler, loader));
    } catch (IllegalArgumentException e) {
      log.info("Some ClassLoader mess. Target cl was {}, cl we used {}, the context cl was {} and we proxied {}",
              new Object[]{MiscUtil.identityToString(loader),
              MiscUtil.identityToString(generatedClassHandlerClassLoader),
              MiscUtil.identityToString(Thread.currentThread().getContextClassLoader()),
              MiscUtil.identityToString(weavingAdaptor.generatedClassHandler)});
      // The exception is rethrown after logging, so the caller still sees that the proxy could not
      // be created.
      throw e;
    }
  }

  // Returns the wrapper behind a handler installed by fix(), or null if there is none.
  private static GeneratedClassHandlerWrapper getWrapper(GeneratedClassHandler handler) {
    if (handler != null && Proxy.isProxyClass(handler.getClass())) {
      InvocationHandler invocationHandler = Proxy.getInvocationHandler(handler);
      if (invocationHandler instanceof GeneratedClassHandlerWrapper) {
        return (GeneratedClassHandlerWrapper) invocationHandler;
      }
    }
    return null;
  }

  // Guards against a recursive removeClass for the same class on this thread.
  private static ThreadLocal<String> classBeingRemoved = new ThreadLocal<String>();

  public static void removeClass(WeavingAdaptor weavingAdaptor, String className) {
    // A nested call for the same name on the same thread returns at once and logs a stack trace to
    // show where the recursion came from.
    if (className.equals(classBeingRemoved.get())) {
      log.info("Skipping recursive removeClass for {}", className);
      log.error(new Exception());
      return;
    }
    try {
      classBeingRemoved.set(className);
      GeneratedClassHandlerWrapper handler = getWrapper(weavingAdaptor.generatedClassHandler);
      if (handler != null) {
        // Names that the wrapper has seen pass through invoke() are kept and not removed.
        if (handler.isGeneratedClass(className)) {
          return;
        }
      }
      weavingAdaptor.generatedClasses.remove(className);
      // Eviction needs a world that is not in minimal-memory mode and the reflective field,
      // because that field's value must be preserved.
      if (weavingAdaptor.bcelWorld != null && !weavingAdaptor.bcelWorld.isRunMinimalMemory() && JAVA_CLASS_FIELD != null) {
        evictWeavingState(weavingAdaptor.bcelWorld, className);
      }
    } finally {
      // Cleared in finally, so an exception cannot leave the guard set and block later removals of
      // this name on this thread.
      classBeingRemoved.set(null);
    }

  }
  
  private static void evictWeavingState(World world, String className) {
    ResolvedType type = world.resolve(className);
    if (type instanceof ReferenceType) {
      ReferenceType refType = (ReferenceType)type;
      if (refType.getDelegate() instanceof BcelObjectType) {
        BcelObjectType bcelObjectType = (BcelObjectType)refType.getDelegate();
        if (bcelObjectType.hasBeenWoven()) {
          try {
            log.info("Evict weaving state for {}", className);
            // evictWeavingState() may reset javaClass, so its value is read first and written back
            // afterwards to keep the delegate's parsed class.
            Object javaClass = JAVA_CLASS_FIELD.get(bcelObjectType);
            bcelObjectType.evictWeavingState();
            JAVA_CLASS_FIELD.set(bcelObjectType, javaClass);
          } catch (IllegalArgumentException e) {
            log.error(e);
          } catch (IllegalAccessException e) {
            log.error(e);
          }
        }
      }
    }
  }

  public static World getWorld(WeavingAdaptor weavingAdaptor) {
    return weavingAdaptor.bcelWorld;
  }
  
  // Defines generated classes in the target loader and calls the original handler at most once per class name.
  private static class GeneratedClassHandlerWrapper implements InvocationHandler {
    private final GeneratedClassHandler delegate;
    private final Collection<String> generatedClasses = Collections.synchronizedSet(new HashSet<String>());
    private final Collection<String> definedClasses = Collections.synchronizedSet(new HashSet<String>());
    private final WeakReference<ClassLoader> loaderRef;
 
    public GeneratedClassHandlerWrapper(GeneratedClassHandler delegate, ClassLoader loader) {
      this.delegate = delegate;
      this.loaderRef = new WeakReference<ClassLoader>(loader);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // The first argument is taken to be the class name.
      String name = (String) args[0];
      final byte[] newBytes = (byte[]) args[args.length-1]; // the class bytes are the last argument
      // The name is recorded before any definition attempt, so isGeneratedClass() is true even
      // when the delegate ends up handling it.
      generatedClasses.add(name);
      ClassLoader classLoader = loaderRef.get();
      // If the target loader has been collected, or reloadable definition returns null, control
      // falls through to the original handler.
      if (classLoader != null) {
        // First try to define the class for our classLoader.
        Class<?> result = IntegrationFactory.getInstance().defineReloadableClass(classLoader, name, newBytes, null);
        // If we create a new class then we don't need to call the delegate. We assume the other classLoaders can't have the class.
        if (result != null) {
          return null;
        }
      }
      // Locking makes the check and the add atomic, so two threads cannot both hand the same name
      // to the delegate.
      synchronized (definedClasses) {
        if (!definedClasses.contains(name)) {
          // The delegate must not define the same class more than once
          method.invoke(delegate, args);
          // The name is recorded only when the delegate returns normally. If it throws, the name
          // is not recorded and a later call retries it.
          definedClasses.add(name);
        }
      }
      return null;
    }
    
    public boolean isGeneratedClass(String name) {
      return generatedClasses.contains(name);
    }
  }
  
  /**
   * Returns null instead of throwing when the field is missing or cannot be made accessible.
   */
  private static Field getField(Class<?> clazz, String name) {
    try {
      Field field = clazz.getDeclaredField(name);
      field.setAccessible(true);
      return field;
    } catch (SecurityException e) {
    } catch (NoSuchFieldException e) {
    }
    return null;
  }
}
