/*
 * Keeps the owner, name and signature given at construction for e(), f() and g(); j() reads its
 * value through i().a().
 */
package kotlin.e.b;

public class n extends m
{
  private final kotlin.g.c c;
  private final String d;
  private final String e;
  
  public n(kotlin.g.c owner, String name, String signature)
  {
    this.c = owner;
    this.d = name;
    this.e = signature;
  }
  
  @Override
  public kotlin.g.c e()
  {
    return this.c;
  }
  
  @Override
  public String f()
  {
    return this.d;
  }
  
  @Override
  public String g()
  {
    return this.e;
  }
  
  @Override
  public Object j()
  {
    return i().a();
  }
}
