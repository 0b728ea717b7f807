// Represents a complex number
final class Complex {

  // Our number in the form (re + i*im)
  protected float re = 0; 
  protected float im = 0;
  
  // Default constructor
  public Complex() { }

  // Set a value to this complex
  public final void set(float re, float im) {
  	this.re = re;
  	this.im = im;
  }

  // Operates two complex and returns result
  public static Complex add(Complex a, Complex b) {
    // Returns a new object each call, so neither operand is changed.
    Complex result = new Complex();
    result.re = a.re + b.re;
    result.im = a.im + b.im;
    return result;
  }

  public static Complex multiply(Complex a, Complex b) {
    Complex result = new Complex();
    // Product rule (a+bi)(c+di) = (ac-bd) + (ad+bc)i; for example (1+2i)(3+4i) = -5+10i.
    result.re = a.re * b.re - a.im * b.im;
    result.im = a.re * b.im + a.im * b.re;
    return result;
  }

  public static float normSquared(Complex complex) {
    // Squared magnitude, so callers can compare against a squared radius without a square root;
    // (3,4) gives 25.
    return (complex.re * complex.re + complex.im * complex.im);
  }

  // Formats a complex number as (re,im)
  private static String formatComplex(Complex complex) {
    return "(" + Float.toString(complex.re) + "," +
      Float.toString(complex.im) + ")";
  }

  public final String toString() {
    return Complex.formatComplex(this);
  }

}
