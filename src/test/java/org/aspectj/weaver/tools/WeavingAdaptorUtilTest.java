/*
 * Tests WeavingAdaptorUtil against a real adaptor and the sample Greeter. With a loader, fix
 * installs its own handler once, and generated classes reach that loader rather than the original
 * handler. With a null loader, the original handler gets each generated name only once, even
 * across threads or after removeClass and a second weave. Other tests check that removeClass lets
 * changed bytes be woven again and skips a nested call for the same name.
 */
package org.aspectj.weaver.tools;

import static example.Example.CLOSURE;
import static example.Example.GREETER;
import static example.Example.greeterBytes;
import static example.Example.newAdaptor;
import static org.junit.Assert.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.aspectj.weaver.IUnwovenClassFile;
import org.aspectj.weaver.ReferenceType;
import org.aspectj.weaver.bcel.BcelObjectType;
import org.junit.Test;

public class WeavingAdaptorUtilTest {

  /**
   * JUnit 4 makes a new instance for each test, so this list starts empty every time.
   */
  private final List<String> handedOver = new ArrayList<>();
  private final GeneratedClassHandler original = (name, originalBytes, wovenBytes) -> handedOver.add(name);

  @Test
  public void fixDefinesGeneratedClassesInTheLoader() throws Exception {
    WeavingAdaptor adaptor = newAdaptor(original);
    ClassLoader loader = new URLClassLoader(new URL[0], getClass().getClassLoader());
    WeavingAdaptorUtil.fix(adaptor, loader);
    GeneratedClassHandler proxy = adaptor.generatedClassHandler;
    // A second fix must keep the handler it installed, not wrap it again.
    WeavingAdaptorUtil.fix(adaptor, loader);
    assertSame(proxy, adaptor.generatedClassHandler);

    adaptor.weaveClass(GREETER, greeterBytes());
    assertSame(loader, Class.forName(CLOSURE, false, loader).getClassLoader());
    assertEquals(List.of(), handedOver);
  }

  @Test
  public void withoutLoaderTheOriginalHandlerGetsEachClassOnce() throws Exception {
    WeavingAdaptor adaptor = newAdaptor(original);
    WeavingAdaptorUtil.fix(adaptor, null);
    adaptor.weaveClass(GREETER, greeterBytes());
    WeavingAdaptorUtil.removeClass(adaptor, GREETER);
    adaptor.weaveClass(GREETER, greeterBytes());
    assertEquals(List.of(CLOSURE), handedOver);
  }

  @Test
  public void twoThreadsHandingOverTheSameClassRunTheOriginalHandlerOnce() throws Exception {
    // The handler is set directly, before fix, so fix wraps this recording lambda.
    WeavingAdaptor adaptor = newAdaptor(null);
    adaptor.generatedClassHandler = (name, originalBytes, wovenBytes) -> {
      handedOver.add(name);
      if (handedOver.size() == 1) {
        // Only the first call starts this thread, which enters the wrapped handler while the first
        // call is still inside it.
        Thread other = new Thread(() -> adaptor.generatedClassHandler.acceptClass(name, originalBytes, wovenBytes));
        other.start();
        try {
          // The bounded wait keeps the test from hanging if the second call blocks until the first
          // returns.
          other.join(500);
        } catch (InterruptedException e) {
          throw new AssertionError(e);
        }
      }
    };
    WeavingAdaptorUtil.fix(adaptor, null);
    adaptor.generatedClassHandler.acceptClass(CLOSURE, null, new byte[0]);
    assertEquals(List.of(CLOSURE), handedOver);
  }

  @Test
  public void removeClassLetsChangedBytesBeWovenAgain() throws Exception {
    WeavingAdaptor adaptor = newAdaptor(original);
    WeavingAdaptorUtil.fix(adaptor, null);
    // ISO-8859-1 maps each byte to one char and back, so this swaps the same-length constant "v1"
    // for "v2" and leaves every other byte as it was.
    byte[] changed = new String(greeterBytes(), StandardCharsets.ISO_8859_1).replace("v1", "v2")
        .getBytes(StandardCharsets.ISO_8859_1);
    assertFalse(woven(adaptor, greeterBytes()).contains("v2"));
    // Without removeClass, changed bytes under a name already woven still give output without
    // "v2".
    assertFalse(woven(adaptor, changed).contains("v2"));

    // The delegate is read before removal so the next checks can compare it with what remains
    // afterwards.
    BcelObjectType type = (BcelObjectType) ((ReferenceType) WeavingAdaptorUtil.getWorld(adaptor).resolve(GREETER)).getDelegate();
    Object javaClass = type.getJavaClass();
    WeavingAdaptorUtil.removeClass(adaptor, GREETER);
    assertTrue(type.isArtificial()); // set by evictWeavingState
    assertSame(javaClass, type.getJavaClass());
    assertTrue(woven(adaptor, changed).contains("v2"));

    // A generated name (the closure) given to removeClass must leave its entry in
    // generatedClasses.
    adaptor.generatedClasses.put(CLOSURE, null);
    WeavingAdaptorUtil.removeClass(adaptor, CLOSURE);
    assertTrue(adaptor.generatedClasses.containsKey(CLOSURE));
  }

  @Test
  public void recursiveRemoveClassForTheSameNameIsSkipped() throws Exception {
    WeavingAdaptor adaptor = newAdaptor(original);
    List<Object> removed = new ArrayList<>();
    // This remove calls removeClass again for the same name, to show that the nested call is
    // skipped.
    adaptor.generatedClasses = new HashMap<>() {
      @Override
      public IUnwovenClassFile remove(Object name) {
        removed.add(name);
        WeavingAdaptorUtil.removeClass(adaptor, (String) name);
        return null;
      }
    };
    WeavingAdaptorUtil.removeClass(adaptor, GREETER);
    assertEquals(List.of(GREETER), removed);
  }

  /**
   * Decoding as ISO-8859-1 lets contains search the woven bytes as text.
   */
  private static String woven(WeavingAdaptor adaptor, byte[] bytes) throws Exception {
    return new String(adaptor.weaveClass(GREETER, bytes), StandardCharsets.ISO_8859_1);
  }
}
