// Stand-in for the class-reloading host's SDK, which no registry serves: it writes to standard error.
package org.zeroturnaround.javarebel;

public class Logger {

  private final String name;

  Logger(String name) {
    this.name = name;
  }

  // Puts each argument in place of the next "{}".
  public void info(String format, Object... args) {
    StringBuilder message = new StringBuilder();
    int start = 0;
    for (Object arg : args) {
      int at = format.indexOf("{}", start);
      if (at < 0) break;
      message.append(format, start, at).append(arg);
      start = at + 2;
    }
    System.err.println(name + ": " + message.append(format.substring(start)));
  }

  public void error(Throwable e) {
    System.err.print(name + ": ");
    e.printStackTrace();
  }
}
