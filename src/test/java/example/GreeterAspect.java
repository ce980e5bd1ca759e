package example;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

// Its @Around advice makes the weaver generate a closure class, Greeter$AjcClosure1.
@Aspect
public class GreeterAspect {

  @Around("execution(* example.Greeter.greet())")
  public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
    return "[" + joinPoint.proceed() + "]";
  }
}
