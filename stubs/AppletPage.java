/*
 * Stand-in for the browser and the web page that hold the CBDispatcher applet, as no browser
 * carries applets now. It does the host's part: hands the applet its parameters and a document base
 * (a file: URL, as for a page opened from disk), gives it a page window (the LiveConnect stand-in),
 * prints each call the applet makes on the page, and calls the applet's public methods the way the
 * page's JavaScript does, one typed line `method arg...` each.
 * Started as `AppletPage [name=value]...`.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import netscape.javascript.JSObject;

public class AppletPage implements AppletStub
{
  private final Map<String, String> FParams = new HashMap<String, String>();
  private final PrintStream FOut;
  final CBDispatcher FApplet = new CBDispatcher();

  /**
   * @param tOut where the page's calls and the results of the typed lines are printed
   * @param tParams the applet parameters, each `name=value`
   */
  public AppletPage( PrintStream tOut, String... tParams )
  {
    this.FOut = tOut;

    for( String tParam : tParams )
    {
      int tEq = tParam.indexOf( '=' );
      this.FParams.put( tParam.substring( 0, tEq ), tParam.substring( tEq + 1 ) );
    }
  }

  public static void main( String[] args ) throws IOException
  {
    AppletPage tPage = new AppletPage( System.out, args );
    BufferedReader tIn = new BufferedReader( new InputStreamReader( System.in ) );
    String tLine;

    tPage.open();

    while( ( tLine = tIn.readLine() ) != null )
    {
      if( tLine.trim().length() > 0 )
        tPage.command( tLine.trim() );
    }

    tPage.close();
  }

  /**
   * Loads the page: the applet gets its stub and window, then init and start.
   */
  public void open()
  {
    this.FApplet.setStub( this );
    new JSObject( this.FApplet )
    {
      public Object call( String tName, Object... tArgs )
      {
        String tList = Arrays.deepToString( tArgs );
        AppletPage.this.FOut.println( tName + "(" + tList.substring( 1, tList.length() - 1 ) + ")" );
        return null;
      }
    };
    this.FApplet.init();
    this.FApplet.start();
  }

  /**
   * Leaves the page: stop, then destroy.
   */
  public void close()
  {
    this.FApplet.stop();
    this.FApplet.destroy();
  }

  /**
   * Calls the applet's public method of that name with the most parameters that the line's
   * arguments fill; the last argument takes the rest of the line, int parameters are parsed.
   */
  public void command( String tLine )
  {
    String tWord[] = tLine.split( "\\s+", 2 );
    int tCount = ( tWord.length > 1 ) ? tWord[1].split( "\\s+" ).length : 0;
    Method tMethod = null;

    for( Method tCandidate : CBDispatcher.class.getMethods() )
    {
      int n = tCandidate.getParameterCount();

      if( tCandidate.getName().equals( tWord[0] ) && ( n == tCount || ( n > 0 && n < tCount ) ) &&
          ( tMethod == null || n > tMethod.getParameterCount() ) )
        tMethod = tCandidate;
    }

    if( tMethod == null )
    {
      this.FOut.println( "no method " + tWord[0] + " with " + tCount + " arguments" );
      return;
    }

    Class<?> tTypes[] = tMethod.getParameterTypes();
    Object tArgs[] = ( tTypes.length > 0 ) ? Arrays.copyOf( tWord[1].split( "\\s+", tTypes.length ), tTypes.length, Object[].class ) : new Object[0];

    try
    {
      for( int i = 0; i < tTypes.length; i++ )
        if( tTypes[i] == int.class )
          tArgs[i] = Integer.valueOf( (String) tArgs[i] );

      String tResult = Arrays.deepToString( new Object[] { tMethod.invoke( this.FApplet, tArgs ) } );

      if( tMethod.getReturnType() != void.class )
        this.FOut.println( "= " + tResult.substring( 1, tResult.length() - 1 ) );
    }

    catch( InvocationTargetException e )
    {
      this.FOut.println( tWord[0] + " failed: " + e.getCause() );
    }

    catch( IllegalAccessException | NumberFormatException e )
    {
      this.FOut.println( tWord[0] + " failed: " + e );
    }
  }

  public boolean isActive()
  {
    return true;
  }

  public URL getDocumentBase()
  {
    try
    {
      return new File( "index.html" ).getAbsoluteFile().toURI().toURL();
    }

    catch( MalformedURLException e )
    {
      throw new IllegalStateException( e );
    }
  }

  public URL getCodeBase()
  {
    return this.getDocumentBase();
  }

  public String getParameter( String tName )
  {
    return this.FParams.get( tName );
  }

  public AppletContext getAppletContext()
  {
    return null;
  }

  public void appletResize( int tWidth, int tHeight )
  {
  }
}
