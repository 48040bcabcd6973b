/*
 * Stand-in for the browser's LiveConnect bridge: the error of a call into the page.
 */
package netscape.javascript;

public class JSException extends RuntimeException
{
  public JSException( String tMessage )
  {
    super( tMessage );
  }
}
