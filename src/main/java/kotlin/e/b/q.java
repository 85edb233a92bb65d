/*
 * Static front over one shared r chosen once at class load; every public method forwards to that
 * instance, and b stays an empty array.
 */
package kotlin.e.b;

public class q
{
  private static final r a;
  private static final kotlin.g.b_2[] b;
  
  static
  {
    Object instance = null;
    try
    {
      // The fuller factory is used only when this class loads and instantiates. A failed cast
      // leaves instance null because the assignment never completes, so the plain r below is used.
      Class factoryClass = Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl");
      Object created = factoryClass.newInstance();
      instance = (r) created;
    }
    catch (ClassCastException e)
    {
    }
    catch (ClassNotFoundException e)
    {
    }
    catch (InstantiationException e)
    {
    }
    catch (IllegalAccessException e)
    {
    }
    // fall back to the plain factory when full reflection is not available
    if (instance == null) {
      instance = new r();
    }
    a = (r)instance;
    b = new kotlin.g.b_2[0];
  }
  
  public static kotlin.g.c a(Class jClass, String name)
  {
    return a.a(jClass, name);
  }
  
  public static kotlin.g.b_2 a(Class jClass)
  {
    return a.a(jClass);
  }
  
  public static String a(j lambda)
  {
    return a.a(lambda);
  }
  
  public static String a(h lambda)
  {
    return a.a(lambda);
  }
  
  public static kotlin.g.f a(m property)
  {
    return a.a(property);
  }
  
  public static kotlin.g.g a(o property)
  {
    return a.a(property);
  }
}
