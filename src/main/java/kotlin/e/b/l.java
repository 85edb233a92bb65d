/*
 * Gives subclasses equality, hashing and text built from e(), f() and g(), and narrows d() through
 * h() to kotlin.g.e.
 */
package kotlin.e.b;

public abstract class l extends c implements kotlin.g.e {
  @Override
  protected kotlin.g.a_2 d() {
    return h();
  }
  
  protected kotlin.g.e h() {
    // The cast throws ClassCastException if super.d() returns something that is not a kotlin.g.e.
    return (kotlin.g.e)super.d();
  }
  
  @Override
  public boolean equals(Object other) {
    // The parameter is reused to hold the Boolean result of whichever branch runs.
    if (other == this) {
      other = Boolean.valueOf(true);
    } else if ((other instanceof l)) {
      // Two l instances match only when e(), f() and g() are equal and i.a returns true for both
      // b() values.
      if ((e().equals(((l)other).e())) && (f().equals(((l)other).f())) && (g().equals(((l)other).g())) && (i.a(b(), ((l)other).b()))) {
        other = Boolean.valueOf(true);
      } else {
        other = Boolean.valueOf(false);
      }
    } else if ((other instanceof kotlin.g.e)) {
      // Any other kotlin.g.e is compared against c(), so that object's equals decides.
      other = Boolean.valueOf(other.equals(c()));
    } else {
      other = Boolean.valueOf(false);
    }
    return ((Boolean)other).booleanValue();
  }
  
  @Override
  public int hashCode()
  {
    // Equal l instances always share e(), f() and g(), so they hash alike; b() is left out.
    return (e().hashCode() * 31 + f().hashCode()) * 31 + g().hashCode();
  }
  
  @Override
  public String toString()
  {
    kotlin.g.a_2 reflected = c();
    String result;
    // When c() returns this same object, a fixed text built from f() is used.
    if (reflected != this)
    {
      result = reflected.toString();
    }
    else
    {
      result = "property " + f() + " (Kotlin reflection is not available)";
    }
    return result;
  }
}
