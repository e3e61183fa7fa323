package oracle.forms.engine;

/**
 * Raised when a runtime process cannot be started, reached or used.
 */
public class RunformException extends Exception
{
  public RunformException(String message)
  {
    super(message);
  }

  public RunformException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * The deepest cause, or this exception when it has none.
   */
  public Throwable getRootCause()
  {
    Throwable aRoot = this;
    while (aRoot.getCause() != null)
      aRoot = aRoot.getCause();
    return aRoot;
  }
}
