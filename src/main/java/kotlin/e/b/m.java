/*
 * Adds zero-argument access: invoke() returns j(), i() reads through h(), and a() asks q.
 */
package kotlin.e.b;

public abstract class m extends l
  implements kotlin.g.f
{
  @Override
  protected kotlin.g.a_2 a()
  {
    return q.a(this);
  }
  
  @Override
  public Object invoke()
  {
    return j();
  }
  
  @Override
  public kotlin.g.f.a_2 i()
  {
    return ((kotlin.g.f)h()).i();
  }
}
