/*
 * Stand-in for the browser's LiveConnect bridge (netscape.javascript), which no browser offers to
 * applets any more. A page stand-in makes a window for the applet it holds by subclassing JSObject;
 * getWindow hands that window to the applet. Only what CBDispatcher calls.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class JSObject
{
  private static final Map<Applet, JSObject> WINDOWS = new WeakHashMap<Applet, JSObject>();

  /**
   * Makes this the page window of the given applet.
   */
  protected JSObject( Applet tApplet )
  {
    synchronized( WINDOWS )
    {
      WINDOWS.put( tApplet, this );
    }
  }

  public static JSObject getWindow( Applet tApplet ) throws JSException
  {
    synchronized( WINDOWS )
    {
      JSObject tWindow = WINDOWS.get( tApplet );

      if( tWindow == null )
        throw new JSException( "No page window holds this applet" );

      return tWindow;
    }
  }

  /**
   * Calls the page's JavaScript function of that name.
   */
  public abstract Object call( String tName, Object... tArgs ) throws JSException;
}
