/*
 * Builds a weaving adaptor over the compiled samples and calls WeavingAdaptorUtil.fix with a fresh
 * child loader before any weaving. It then weaves Greeter, looks up the generated closure through
 * that loader, removes Greeter and weaves it again. The handler lambda records every name it
 * receives in handedOver, and each step prints that list so the two weaves can be compared.
 */
package example;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.weaver.tools.GeneratedClassHandler;
import org.aspectj.weaver.tools.WeavingAdaptor;
import org.aspectj.weaver.tools.WeavingAdaptorUtil;

// Does the host's part: makes an adaptor, fixes it, weaves Greeter, removes it and weaves it again.
public class Example {

  public static final String GREETER = Greeter.class.getName();
  public static final String CLOSURE = GREETER + "$AjcClosure1";

  // A real adaptor over the compiled samples, with the aspects from the same folder.
  public static WeavingAdaptor newAdaptor(GeneratedClassHandler handler) throws IOException {
    // The samples folder is both classpath and aspect path, so GreeterAspect is picked up from
    // beside Greeter; jrt-fs.jar lets the JDK's own classes be resolved on the classpath.
    URL samples = Greeter.class.getProtectionDomain().getCodeSource().getLocation();
    URL weaver = Aspect.class.getProtectionDomain().getCodeSource().getLocation();
    URL jrt = new File(System.getProperty("java.home"), "lib/jrt-fs.jar").toURI().toURL();
    return new WeavingAdaptor(handler, new URL[]{samples, weaver, jrt}, new URL[]{samples});
  }

  public static byte[] greeterBytes() throws IOException {
    // The resource name is relative to package example; a missing file gives a null stream and a
    // NullPointerException.
    try (InputStream in = Greeter.class.getResourceAsStream("Greeter.class")) {
      return in.readAllBytes();
    }
  }

  public static void main(String[] args) throws Exception {
    List<String> handedOver = new ArrayList<>();
    WeavingAdaptor adaptor = newAdaptor((name, originalBytes, wovenBytes) -> handedOver.add(name));
    // It has no URLs of its own, so Greeter and its aspect still come from the parent.
    ClassLoader loader = new URLClassLoader(new URL[0], Example.class.getClassLoader());
    WeavingAdaptorUtil.fix(adaptor, loader);

    byte[] woven = adaptor.weaveClass(GREETER, greeterBytes());
    // Passing false loads the closure without running its static initialiser; a
    // ClassNotFoundException here means it is not reachable through loader.
    Class<?> closure = Class.forName(CLOSURE, false, loader);
    System.out.println("woven " + GREETER + ": " + woven.length + " bytes");
    System.out.println(CLOSURE + " defined in " + closure.getClassLoader()
        + "; original handler got " + handedOver);

    WeavingAdaptorUtil.removeClass(adaptor, GREETER);
    woven = adaptor.weaveClass(GREETER, greeterBytes());
    System.out.println("after removeClass, woven again: " + woven.length + " bytes; original handler got "
        + handedOver + " (the loader already holds the closure)");
    System.out.println("world: " + WeavingAdaptorUtil.getWorld(adaptor));
  }
}
