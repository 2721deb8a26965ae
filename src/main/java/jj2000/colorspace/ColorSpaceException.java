package jj2000.colorspace;

/**
 * This class is the specific exception thrown by the colorspace module.
 *
 */
public class ColorSpaceException extends Exception {

  /**
   * Creates a new ColorSpaceException with the specified detail message.
   *
   * @param msg The detail message.
   */
  public ColorSpaceException(String msg)
    {
      // The message goes straight to Exception, so getMessage returns it.
      super(msg);
    }

  /**
   * Creates a new ColorSpaceException without a detail message.
   */
  public ColorSpaceException()
    {
      // Leaves the detail message null.
      super();
    }

}
