/*
 * Runtime checks for function objects. a(Object) maps an object to an arity, a(Object,int) tests
 * it, and b(Object,int) enforces it. The throwing helpers build ClassCastException messages and
 * pass each exception through i.a with this class's name before throwing.
 */
package kotlin.e.b;

import kotlin.c_2;
import kotlin.e.a.u;
import kotlin.e.a.v;
import kotlin.e.a.w;

public class t
{
  private static <T extends Throwable> T a(T throwable)
  {
    throwable = i.a(throwable, t.class.getName());
    return throwable;
  }
  
  public static void a(Object value, String type)
  {
    String name;
    if (value == null) {
      name = "null";
    } else {
      name = value.getClass().getName();
    }
    // For a null value and type "kotlin.jvm.functions.Function2" the message is "null cannot be
    // cast to kotlin.jvm.functions.Function2".
    String message = name + " cannot be cast to " + type;
    // This resolves to the String overload, which always throws, so this method never returns
    // normally.
    a(message);
  }
  
  public static void a(String message)
  {
    ClassCastException e = new ClassCastException(message);
    throw a(e);
  }
  
  public static ClassCastException a(ClassCastException e)
  {
    // The Throwable cast selects the private generic helper; without it the call would resolve to
    // this same method and recurse.
    e = (ClassCastException)a((Throwable) e);
    throw e;
  }
  
  public static int a(Object o)
  {
    // Checks run in order and the first match wins: h comes first, so its getArity() takes
    // precedence; -1 means nothing matched.
    if ((o instanceof h)) {
      return ((h) o).getArity();
    }
    if ((o instanceof kotlin.e.a.a_2)) {
      return 0;
    }
    if ((o instanceof kotlin.e.a.b_2)) {
      return 1;
    }
    if ((o instanceof kotlin.e.a.m)) {
      return 2;
    }
    if ((o instanceof kotlin.e.a.q)) {
      return 3;
    }
    if ((o instanceof kotlin.e.a.r)) {
      return 4;
    }
    if ((o instanceof kotlin.e.a.s)) {
      return 5;
    }
    if ((o instanceof kotlin.e.a.t)) {
      return 6;
    }
    if ((o instanceof u)) {
      return 7;
    }
    if ((o instanceof v)) {
      return 8;
    }
    if ((o instanceof w)) {
      return 9;
    }
    if ((o instanceof kotlin.e.a.c)) {
      return 10;
    }
    if ((o instanceof kotlin.e.a.d)) {
      return 11;
    }
    if ((o instanceof kotlin.e.a.e)) {
      return 12;
    }
    if ((o instanceof kotlin.e.a.f)) {
      return 13;
    }
    if ((o instanceof kotlin.e.a.g)) {
      return 14;
    }
    if ((o instanceof kotlin.e.a.h)) {
      return 15;
    }
    if ((o instanceof kotlin.e.a.i)) {
      return 16;
    }
    if ((o instanceof kotlin.e.a.j)) {
      return 17;
    }
    if ((o instanceof kotlin.e.a.k)) {
      return 18;
    }
    if ((o instanceof kotlin.e.a.l)) {
      return 19;
    }
    if ((o instanceof kotlin.e.a.n)) {
      return 20;
    }
    if ((o instanceof kotlin.e.a.o)) {
      return 21;
    }
    if ((o instanceof kotlin.e.a.p)) {
      return 22;
    }
    return -1;
  }
  
  public static boolean a(Object o, int arity)
  {
    boolean matches;
    // Objects that are not c_2 never match, even when they implement one of the arity interfaces.
    if ((o instanceof c_2))
    {
      int actualArity = a(o);
      if (actualArity == arity) {
        matches = true;
      } else {
        matches = false;
      }
    }
    else
    {
      matches = false;
    }
    return matches;
  }
  
  public static Object b(Object o, int arity)
  {
    // null passes through unchecked; a mismatch throws instead, e.g. arity 3 names
    // kotlin.jvm.functions.Function3.
    if (o != null)
    {
      boolean matches = a(o, arity);
      if (!matches)
      {
        String type = "kotlin.jvm.functions.Function" + arity;
        a(o, type);
      }
    }
    return o;
  }
  
}
