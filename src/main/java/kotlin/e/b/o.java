/*
 * One-receiver counterpart of m: invoke(receiver) forwards to a(receiver), and i() casts h() to
 * kotlin.g.g.
 */
package kotlin.e.b;

public abstract class o extends l
  implements kotlin.g.g
{
  @Override
  protected kotlin.g.a_2 a()
  {
    return q.a(this);
  }
  
  @Override
  public Object invoke(Object receiver)
  {
    return a(receiver);
  }
  
  @Override
  public kotlin.g.g.a_2 i()
  {
    return ((kotlin.g.g)h()).i();
  }
}
