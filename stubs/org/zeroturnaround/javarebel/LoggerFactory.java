// Stand-in for the class-reloading host's SDK, which no registry serves.
package org.zeroturnaround.javarebel;

public class LoggerFactory {

  public static Logger getLogger(String name) {
    return new Logger(name);
  }
}
