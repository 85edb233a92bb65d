package kotlin.e.b;

import java.lang.reflect.Type;

public class r
{
  public kotlin.g.c a(Class jClass, String name)
  {
    return new k(jClass,name);
  }
  
  public kotlin.g.b_2 a(Class jClass)
  {
    return new e(jClass);
  }
  
  public String a(j lambda)
  {
    return a((h) lambda);
  }
  
  public String a(h lambda)
  {
    Type[] types = lambda.getClass().getGenericInterfaces();
    Type type = types[0];
    String typeName = type.toString();
    String prefix = "kotlin.jvm.functions.";
    boolean startsWith = typeName.startsWith(prefix);
    if (startsWith)
    {
      String shortName = typeName.substring(prefix.length());
      return shortName;
    }
    return typeName;
  }
  
  public kotlin.g.f a(m property)
  {
    return property;
  }
  
  public kotlin.g.g a(o property)
  {
    return property;
  }
  
}
