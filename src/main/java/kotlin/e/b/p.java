/*
 * Keeps the owner, name and signature fixed at construction for e(), f() and g(); a(receiver)
 * delegates to i().a(receiver).
 */
package kotlin.e.b;

public class p extends o
{
  private final kotlin.g.c c;
  private final String d;
  private final String e;
  
  public p(kotlin.g.c owner, String name, String signature)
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
  public Object a(Object receiver)
  {
    return i().a(receiver);
  }
}
