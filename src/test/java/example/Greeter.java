package example;

// The application class that the aspect advises.
public class Greeter {

  public String greet() {
    return "v1";
  }
}
