package example;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.weaver.tools.GeneratedClassHandler;
import org.aspectj.weaver.tools.WeavingAdaptor;

// Makes a real adaptor over the samples.
public class Example {

  public static final String GREETER = Greeter.class.getName();
  public static final String CLOSURE = GREETER + "$AjcClosure1";

  // A real adaptor over the compiled samples, with the aspects from the same folder.
  public static WeavingAdaptor newAdaptor(GeneratedClassHandler handler) throws IOException {
    URL samples = Greeter.class.getProtectionDomain().getCodeSource().getLocation();
    URL weaver = Aspect.class.getProtectionDomain().getCodeSource().getLocation();
    URL jrt = new File(System.getProperty("java.home"), "lib/jrt-fs.jar").toURI().toURL();
    return new WeavingAdaptor(handler, new URL[]{samples, weaver, jrt}, new URL[]{samples});
  }

  public static byte[] greeterBytes() throws IOException {
    try (InputStream in = Greeter.class.getResourceAsStream("Greeter.class")) {
      return in.readAllBytes();
    }
  }
}
