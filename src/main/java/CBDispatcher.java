/*
 * Connects JavaScript in a browser page to a CBIS service. In init the applet reads the host,
 * port, user and flags, and the control thread started by start builds the CBISClient, retrying
 * every 250 ms until creation succeeds. JavaScript calls registerObject and registerGroupObject to
 * subscribe and putValue to write. Strings are converted by EIS type, or by the data type chosen
 * in setGroupDataType. Incoming values return through the listener callbacks, which call the page
 * function assignValue with a name and a string. GL_Thread is shared state: run loops only while
 * that field names the running thread, so clearing or replacing it ends the loop.
 */
import de.ipas.cbis.CBISClient;
import de.ipas.cbis.CEisObj;
import de.ipas.cbis.CEisObjListener;
import de.ipas.cbis.CGroupObj;
import de.ipas.cbis.CGroupObjListener;
import de.ipas.cbis.CHint;
import de.ipas.cbis.EIBDimmingControl;
import de.ipas.cbis.EIBValue;

import java.applet.Applet;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * The applet is itself the single listener for every CEisObj it registers; each group registration
 * gets its own GroupItemWrapper listener, kept in FObjPool.
 */
public class CBDispatcher extends Applet implements Runnable, CEisObjListener
{

  /**
   * JavaScript Backlink
   */
  private JSObject GL_Win = null;                       // Reference to Browse Object

  /**
   * Control Thread
   */
  private Thread GL_Thread;                          // Reference to active Thread

  /**
   * CBIS Client
   */
  private CBISClient GL_Client = null;

  /**
   * CBIS Server IP address
   */
  private String FHost;

  /**
   * CBIS port number
   */
  private int FPort = 3000;

  /**
   * Object specific user name
   */
  private String FUserName = null;

  /**
   * Debug Information via Console
   */
  private boolean FDebug = false;

  /**
   * Loopback your access
   */
  private boolean FLoopback = false;

  /**
   * Object Pool
   */
  private Hashtable FObjPool;

  /**
   * Version Information
   */
  public static final String VERSION = "2.1.063";

  /**
   * INIT THE OBJECT
   */
  public void init()
  {
    // Every report to the page goes through this window handle. If LiveConnect fails it stays
    // null: the callbacks then only print a not-initialized message, and the setConnected call in
    // run throws and is only logged.
    try
    {
      this.GL_Win = JSObject.getWindow( this );
    }
    catch( JSException e )
    {
      System.err.println( "LiveConnect to JavaScript environment fails." );
      System.err.println( "Please check following:" );
      System.err.println( "- Has the applet tag the attribute 'mayscript=true'" );
      System.err.println( "- Do you have a CLASSPATH to 'jaws.jar'" );
      System.err.println( "" );
      e.printStackTrace();
    }

    // Any exception while reading parameters silently ends parsing, and the remaining fields keep
    // their defaults.
    try
    {
      String tParam = getParameter( "port" );

      /**
       * Scan for port number
       */
      if( tParam != null && !tParam.equals( "" ) )
      {
        // A port that does not parse as a number keeps the default 3000.
        try
        {
          FPort = Integer.parseInt( tParam );
        }

        catch( Exception e )
        {}
      }

      /**
       * Scan for IP address
       * Host of document base, else parameter "ip", else local host
       */
      tParam = getDocumentBase().getHost();

      if( tParam.equals( "" ) )
      {
        tParam = getParameter( "ip" );

        if( tParam == null || tParam.equals( "" ) )
        {
          tParam = "127.0.0.1";
        }
      }

      FHost = new String( tParam );

      /**
       * Scan for user name
       */
      tParam = getParameter( "uid" );

      if( tParam != null )
      {
        tParam = tParam.trim();
        // A blank uid leaves FUserName null, so run uses the constructor without a user name.
        if( tParam.length() > 0 )
        {
          FUserName = new String( tParam );
        }
      }

      /**
       * Scan for Debug Output Flag
       */
      tParam = getParameter( "debug" );

      if( tParam != null )
      {
        // Only the word true, in any letter case and after trimming, enables debug output; any
        // other value disables it.
        FDebug = tParam.trim().compareToIgnoreCase( "true" ) == 0;
      }

      /**
       * Scan for Loop Back
       */
      tParam = getParameter( "loopback" );

      if( tParam != null )
      {
        // With loopback on, putValue echoes each write straight back to the page instead of
        // sending it to the client.
        FLoopback = tParam.trim().compareToIgnoreCase( "true" ) == 0;
      }

      /**
       * Print Final Message
       */
      System.out.println( "CBDispatcher Version " + VERSION + " connecting to " + FHost + ":" + FPort );

    }

    catch( Exception e )
    {}
  }

  /**
   * Parameter information
   *
   * @return The information of the applet parameters
   */
  public String[][] getParameterInfo()
  {
    // Only ip, port and uid are described; the debug and loopback parameters read in init are not
    // listed.
    String tLoc[][] =
    {
      { "ip", "127.0.0.1", "IP Address of Server" },
      { "port", "3000", "Port Number of Service" },
      { "uid", "joe", "Username" }
    };

    return tLoc;
  }

  /**
   * start
   *
   * Invoke startUp for already existing client
   */
  public void start()
  {

    // stop shuts the client down but leaves GL_Client set, and run creates a client only when the
    // field is null. A client kept from an earlier stop is therefore restarted here rather than
    // rebuilt.
    if( this.GL_Client != null && !this.GL_Client.isRunning() )
    {
      this.GL_Client.startUp();
    }

    /**
     * Start Thread which automatically re-establishes the connection to the CBIS service
     */
    this.GL_Thread = new Thread( this );
    // The new thread replaces GL_Thread, so any older control loop still running sees it is no
    // longer the control thread and ends after its next wake-up.
    GL_Thread.start();

  }

  /**
   * StopRunning
   *
   * Stops the re-establishing of the connection without shutting down the client
   */
  public void stopRunning()
  {
    // Clearing the field makes run leave its loop within about 250 ms; the client itself keeps
    // running.
    this.GL_Thread = null;
  }

  /**
   * stop
   *
   * Shut down the client and stop the control thread
   */
  public void stop()
  {
    try
    {
      if( this.GL_Client != null )
      {
        this.GL_Client.shutDown();
      }

      if( this.GL_Thread != null && this.GL_Thread.isAlive() )
      {
        // The interrupt only cuts the current sleep short; the loop actually stops because
        // GL_Thread is cleared below.
        this.GL_Thread.interrupt();
      }
    }

    catch( Exception e )
    {}

    this.GL_Thread = null;
  }

  /**
   * destroy
   *
   * Unregister all group objects and shut down the client
   *
   */
  public void destroy()
  {
    try
    {
      if( this.GL_Client != null )
      {
        if( this.FObjPool != null )
        {
          // Each wrapper removes every group object it registered, including all comma-separated
          // members, before the client goes down.
          for( Enumeration e = this.FObjPool.elements(); e.hasMoreElements(); )
          {
            ( (GroupItemWrapper) e.nextElement() ).unregister( this.GL_Client );
          }

          this.FObjPool.clear();
        }

        if( this.GL_Client.isRunning() )
          this.GL_Client.shutDown();
      }

      this.GL_Client = null;

    }

    catch( Exception e )
    {}

    // These references are cleared outside the try, so they are dropped even when unregistering or
    // shutDown throws.
    this.FObjPool = null;
    this.GL_Thread = null;
    this.GL_Win = null;
  }

  /**
   * setUser
   *
   * called from JavaScript env to set an individual user name
   *
   */
  public void setUser( String tName )
  {
    // FUserName is read only when run constructs a new client, so a change here does not affect a
    // client that already exists.
    this.FUserName = null;

    if( tName != null && tName.trim().length() > 0 )
    {
      this.FUserName = tName.trim();
    }
  }

  /**
   * registerObject
   *
   * @param tName  Registration String
   *
   * @see CBISClient#addEisObj
   */
  public void registerObject( String tName )
  {
    try
    {
      if( this.GL_Client != null )
      {
        // The applet becomes the listener of the object returned for this registration string, so
        // later callbacks arrive at the OnEisObj methods below.
        CEisObj tObj = this.GL_Client.addEisObj( tName );
        tObj.addListener( this );

        // A value that is already valid is pushed to the page at once, along the same path a
        // notification takes.
        if( tObj.isDataValid() )
          this.OnEisObjNotification( tObj );
      }

      else
        System.err.println( "CBDispatcher [registerObject]: Registering " + tName + " failes due to CBIS Client is not active" );
    }

    catch( Exception e )
    {
      System.err.println( "CBDispatcher [registerObject]: " + e.getMessage() );
    }
  }

  /**
   * unregisterObject
   *
   * @param tName  Registration String
   *
   * @see CBISClient#removeEisObj
   */
  public void unregisterObject( String tName )
  {
    try
    {
      if( this.GL_Client != null )
      {
        CEisObj tObj = this.GL_Client.findEisObj( tName );
        // A name that was never registered is ignored.
        if( tObj != null )
        {
          this.GL_Client.removeEisObj( tObj );
        }
      }
    }

    catch( Exception e )
    {
      System.err.println( "CBDispatcher [unregisterObject]: " + e.getMessage() );
    }
  }

  /**
   * public put parameterized data elements into the lan
   *
   * @param tName registration string
   * @param tValue A String which will be converted according to the EIS type of the object
   *
   * @see CBISClient#findEisObj
   * @see CEisObj#setValue
   */
  public void putValue( String tName, String tValue )
  {

    if( this.FLoopback )
    {
      // Loopback hands the raw string back to the page's assignValue without conversion, so the
      // page sees its own write as if it were an incoming value.
      this.GL_Win.call( "assignValue", tName, tValue );
    }
    else
    {
      try
      {
        // A null GL_Client makes this call throw; the catch below only logs it.
        CEisObj tObj = this.GL_Client.findEisObj( tName );

        // Only a known, registered object is written. An unknown name falls through to
        // putGroupValue, and a known but unregistered one is silently dropped.
        if( tObj != null && tObj.isRegistered() )
        {
          Object tData = null;

          // The EIS type decides which Java type the string becomes. A type not listed leaves
          // tData null, so nothing is sent. Parse errors throw NumberFormatException, which the
          // catch logs.
          switch( tObj.getEisType() )
          {
            case 1:
              tData = new Boolean( tValue.equals( "1" ) );
              break;
            case 2:
              // Sub-object 0 is written as a Boolean, like types 1 and 7. Other sub-objects parse
              // the text as a signed byte, so values outside -128..127 throw.
              if( tObj.getSubObj() == 0 )
              {
                tData = new Boolean( tValue.equals( "1" ) );
              }
              else
              {
                tData = new EIBDimmingControl( ( new Byte( tValue ).byteValue() ) );
              }
              break;
            case 5:
              tData = new EIBValue( tValue );
              break;
            case 6:
              {
                int v = new Integer( tValue ).intValue();

                // Type 6 takes a percentage. With integer division, 50 becomes 50*255/100 = 127
                // and 100 becomes 255; a value outside 0..100 leaves tData null, so nothing is
                // written.
                if( v >= 0 && v <= 100 )
                {
                  // scale percent to 0..255
                  v = v * 255 / 100;
                  tData = new Short( (short) v );
                }
              }

              break;
            case 7:
              tData = new Boolean( tValue.equals( "1" ) );
              break;
            case 9:
              tData = new Float( tValue );
              break;
            case 10:
              tData = new Integer( tValue );
              // EIS code 10001 narrows the parsed int to a short, keeping only the low 16 bits, so
              // 70000 becomes 4464.
              if( tObj.getEISCode() == 10001 )
                tData = new Short( ( (Integer) tData ).shortValue() );
              break;
            case 11:
              tData = new Long( tValue );
              if( tObj.getEISCode() == 11001 )
                tData = new Integer( ( (Long) tData ).intValue() );
              break;
            case 14:
              tData = new Short( tValue );
              if( tObj.getEISCode() == 14001 )
                tData = new Byte( ( (Short) tData ).byteValue() );
              break;
            case 15:
              // Text longer than 15 characters is cut to its first 15.
              tData = ( tValue.length() > 15 ) ? tValue.substring( 0, 15 ) : tValue;
              break;
          }

          if( tData != null )
            tObj.setValue( tData );

        }

        else if( tObj == null )
          this.putGroupValue( tName, tValue );

      }

      catch( Exception e )
      {
        System.err.println( "CBDispatcher [putValue]: " + e.getMessage() );
      }
    }
  }

  /*
   * isCBDispatcherRunning
   *
   * public check if thread is active
   */
  public boolean isCBDispatcherRunning()
  {
    // Returns true only while a control thread is set and alive. After stopRunning the thread may
    // still be in its last sleep, but this returns false because the field is already null.
    return ( this.GL_Thread == null ) ? false : this.GL_Thread.isAlive();
  }

  /**
   * RUN the control thread
   *
   * Creates and starts the CBIS client as long as this thread is the control thread
   *
   * @see CBISClient
   *
   */
  public void run()
  {
    DEBUG( "RUNNING" );

    // The loop runs until GL_Thread is cleared by stopRunning, stop or destroy, or set to a newer
    // thread by start. An interrupt only cuts the sleep short.
    while( this.GL_Thread == Thread.currentThread() )
    {

      try
      {
        // A client is built only while the field is null. If the host lookup or the constructor
        // throws, the field stays null and the next pass, 250 ms later, tries again.
        if( this.GL_Client == null )
        {
          /**
           * Invoke CBIS Client connection to HOST
           */
          try
          {
            // The client is stored before startUp and setConnected run. An exception from either
            // of those leaves the field set, so no further attempt is made; the page is sent 1
            // only after startUp returns.
            this.GL_Client = (FUserName != null)?
                             new CBISClient( InetAddress.getByName( FHost ), FPort, FUserName ) :
                             new CBISClient( InetAddress.getByName( FHost ), FPort );

            if( !GL_Client.isRunning() )
            {
              this.GL_Client.startUp();
            }

            this.GL_Win.call( "setConnected", new Integer( 1 ) );
          }

          catch( Exception e )
          {
            System.err.println( "CBDispatcher [run]: " + e.getMessage() );
          }

        }

        /* Sleep 250 ms */
        Thread.sleep( 250 );
      }

      catch( InterruptedException e )
      {}
    }

    DEBUG( "RUN STOPPED" );

  }


  /**
   * assignValue assign the calling Object with its value
   *
   * @param tObj The Object
   *
   * @see CEisObj#getRegistrationString
   * @see CEisObj#getData
   *
   */
  protected void assignValue( CEisObj tObj )
  {
    try
    {

      // Null data is reported as the string undefined, so the page still gets a call for this
      // registration string.
      Object tData = tObj.getData();

      if( tData != null )
      {
        this.GL_Win.call( "assignValue", tObj.getRegistrationString(), tData.toString() );
      }

      else
      {
        this.GL_Win.call( "assignValue", tObj.getRegistrationString(), new String( "undefined" ) );
      }

    }

    catch( Exception e )
    {
    }

  }

  /**
   * This overload has no body; group values reach the page through GroupItemWrapper.onIndication.
   */
  protected void assignValue( CGroupObj tObj )
  {
  }

  /************************************************************************
   *
   * EVENT HANDLER
   *
   ***********************************************************************/

  public void OnEisObjConfiguration( CEisObj tObj )
  {
    // A callback that arrives before both the client and the page handle exist is only logged,
    // because there is nowhere to send the value.
    if( this.GL_Client != null && this.GL_Win != null )
    {
      try
      {

        // Without valid data, the object is asked to fetch its value rather than the page being
        // told it is empty.
        if( tObj.isDataValid() )
        {
          this.assignValue( tObj );
        }
        else
          tObj.requestValue();
      }

      catch( Exception e )
      {
        System.err.println( "CBDispatcher [OnEisObjConfiguration]: " + e.getMessage() );
      }
    }
    else
    {
      System.err.println( "UIK: CBDispatcher not initialized yet!" );
    }
  }

  public void OnEisObjNotification( CEisObj tObj )
  {
    if( this.GL_Client != null && this.GL_Win != null )
    {
      try
      {
        // A notification without valid data is dropped instead of being reported as undefined.
        if( tObj.isDataValid() )
          this.assignValue( tObj );
      }

      catch( Exception e )
      {
        System.err.println( "CBDispatcher [OnEisObjNotification]: " + e.getMessage() );
      }
    }
    else
    {
      System.err.println( "UIK: CBDispatcher not initialized yet!" );
    }
  }

  public void OnEisObjStatus( CEisObj tObj )
  {
    if( this.GL_Client != null && this.GL_Win != null )
    {
      try
      {
        int tFlags = tObj.getFlags();

        // The flags are tested in order. The first bit prints a registration-failure message and
        // the second an error message, both only on the console. After that, valid data is pushed,
        // and any other nonzero flags are shown to the page as ERROR.
        if( ( tFlags & 0x00040000 ) != 0 )
          System.err.println( "CBDispatcher [OnEisObjStatus]: Registration of  " + tObj.getRegistrationString() + " failed." );
        else if( ( tFlags & 0x00008000 ) != 0 )
          System.err.println( "CBDispatcher [OnEisObjStatus]: Error condition of  " + tObj.getRegistrationString() + "." );

        else if( tObj.isDataValid() )
        {
          this.assignValue( tObj );
        }

        else if( tFlags != 0 )
        {                                               // Handle Impaired Link as Empty Object
          // ERROR is sent only while a control thread is set, so the page gets no such report
          // after stop or stopRunning.
          if( this.GL_Thread != null )
          {
            this.GL_Win.call( "assignValue", tObj.getRegistrationString(), new String( "ERROR" ) );
          }
        }

      }

      catch( Exception e )
      {
        System.err.println( "CBDispatcher [OnEisObjStatus]: " + e.getMessage() );
      }
    }

    else
    {
      System.err.println( "UIK: CBDispatcher not initialized yet!" );
    }
  }

  public void OnEisObjUpdateUI( CEisObj tObj, CHint templ )
  {
  }

  protected void DEBUG( String tStr )
  {
    // Messages go to stderr, and only when the debug parameter was true.
    if( this.FDebug ) System.err.println( tStr );
  }


  //Convertion methods for given Hex Strings to Binary Data

  public static String Hex2BinString( String hex ) throws UnsupportedEncodingException
  {
    int n = 0, m = 0;
    byte tVal, bth = 0;
    // The result always holds 14 bytes. Unused positions stay 0, and digits beyond the 28th are
    // ignored.
    byte tRet[] =
    {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    if( hex.length() > 0 )
    {
      hex = hex.toUpperCase();
      // Upper-casing first lets a-f count as hex digits; every other character is skipped.
      byte astr[] = hex.getBytes( "US-ASCII" );

      while( n < astr.length && m < tRet.length )
      {
        tVal = astr[n++];

        if( tVal >= '0' && tVal <= '9' ) tVal -= '0';
        else if( tVal >= 'A' && tVal <= 'F' ) tVal = (byte) ( tVal - 'A' + 10 );
        else
        {
          continue;
        }

        // n has already been advanced, so an odd n means the high nibble of a pair and an even n
        // the low one. For "1A", n=1 gives bth=0x10 and n=2 stores 0x1A. Because n also counts
        // skipped characters, a non-hex character shifts which digits pair up.
        if( ( n % 2 ) != 0 )
          bth = (byte) ( tVal << 4 );

        else
        {
          tRet[m++] = (byte) ( bth | tVal );
          bth = 0;
        }
      }

      // ISO-8859-1 maps each byte 0..255 to exactly one character, so the 14 bytes come back as a
      // 14-character string without loss.
      return new String( tRet, "ISO-8859-1" );
    }

    // Empty input gives an empty string rather than 14 zero characters.
    return new String( "" );
  }

  /**
   * Decodes with the same pairing as Hex2BinString but returns 14 ints in 0..255. Empty input
   * returns the all-zero array instead of an empty result.
   */
  public static int[] Hex2IntArray( String hex ) throws UnsupportedEncodingException
  {
    int n = 0, m = 0;
    int tVal, bth = 0;
    int tRet[] =
    {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    if( hex.length() > 0 )
    {
      hex = hex.toUpperCase();
      byte astr[] = hex.getBytes( "US-ASCII" );

      while( n < astr.length && m < tRet.length )
      {
        tVal = astr[n++];

        if( tVal >= '0' && tVal <= '9' ) tVal -= '0';
        else if( tVal >= 'A' && tVal <= 'F' ) tVal = tVal - 'A' + 10;
        else
        {
          continue;
        }

        if( ( n % 2 ) != 0 )
          bth = tVal << 4;
        else
        {
          tRet[m++] = ( bth | tVal );
          bth = 0;
        }
      }

    }

    return tRet;
  }

  /**
   * Renders each array element as two hex digits of its low byte, so the ints {26, 255} give 1AFF.
   * A non-array or empty array gives an empty string. Array.getInt throws for long, float, double
   * and boolean arrays, and the caller catches that.
   */
  protected static String Bin2HexString( Object tData )
  {
    String tRet = new String();

    if( tData.getClass().isArray() == true )
    {
      if( Array.getLength( tData ) > 0 )
      {
        char tHex[] =
        {
          '0', '1', '2', '3', '4',
          '5', '6', '7', '8', '9',
          'A', 'B', 'C', 'D', 'E', 'F'
        };

        int tVal = 0, i = 0;
        String tHigh, tLow;

        while( i < Array.getLength( tData ) )
        {
          tVal = Array.getInt( tData, i++ );
          // Masking with 0xFF first makes a negative byte such as -1 print as FF instead of
          // indexing outside the table.
          tHigh = String.valueOf( tHex[( tVal & 0xFF ) >> 4] );
          tLow = String.valueOf( tHex[( tVal & 0x0F )] );
          tRet = tRet + tHigh + tLow;
        }

      }
    }

    return tRet;
  }

  /**
   * Maps the page's type number and list position to the CGroupObj data type, which selects the
   * parser in writeValue and the formatting in onIndication. It returns true only when the switch
   * is left by break: raw data, types 1, 3, 4, 5, 6, 9, 10, 11, 14, 15, and type 2 with sub 3.
   * Type 2 with sub 1 or 2, all of type 7, and unknown types set a code but return false. The
   * wrapper then neither listens to nor configures that object.
   */
  protected static boolean setGroupDataType( CGroupObj tObj, int tType, int tSub, int tFlags )
  {
    boolean tRet = false;

    // The raw flag overrides the type entirely: values are then written from hex strings and shown
    // as hex.
    if( ( tFlags & GO_FLAG_RAWDATA ) == GO_FLAG_RAWDATA )
    {
      tObj.setDataType( 0x00000000 );
    }

    else
    {
      switch( tType )
      {
        case 1:
          tObj.setDataType( 0x00008000 );
          break;
        case 2:
          // For type 2, sub is the object's position in the comma list, so the first three names
          // each get a different data type and a fourth falls to the default.
          switch( tSub )
          {
            case 1:
              tObj.setDataType( 0x00008000 );
              return tRet;
            case 2:
              tObj.setDataType( 0x00012000 );
              return tRet;
            case 3:
              tObj.setDataType( 0x00000001 );
              break;
            default:
              tObj.setDataType( 0x00000000 );
              return tRet;
          }
          break;
        case 3:
          // time of day
          tObj.setDataType( 0x00022000 );
          break;
        case 4:
          // date
          tObj.setDataType( 0x00042000 );
          break;
        case 5:
          tObj.setDataType( 0x00082000 );
          break;
        case 6:
          tObj.setDataType( 0x00000001 );
          break;
        case 7:
          switch( tSub )
          {
            case 1:
              tObj.setDataType( 0x00008000 );
              return tRet;
            case 2:
              tObj.setDataType( 0x00008000 );
              return tRet;
            default:
              tObj.setDataType( 0x00000000 );
              return tRet;
          }
        case 9:
          tObj.setDataType( 0x00000100 );
          break;
        case 10:
          // The unsigned flag picks the code that writeValue parses as the next wider Java type.
          // Type 10 then gives Integer instead of Short, 11 gives Long instead of Integer, and 14
          // gives Short instead of Byte.
          tObj.setDataType( ( ( tFlags & GO_FLAG_UNSIGNED ) == GO_FLAG_UNSIGNED ) ? 0x00000002 : 0x00000020 );
          break;
        case 11:
          tObj.setDataType( ( ( tFlags & GO_FLAG_UNSIGNED ) == GO_FLAG_UNSIGNED ) ? 0x00000004 : 0x00000040 );
          break;
        case 14:
          tObj.setDataType( ( ( tFlags & GO_FLAG_UNSIGNED ) == GO_FLAG_UNSIGNED ) ? 0x00000001 : 0x00000010 );
          break;
        case 15:
          tObj.setDataType( 0x00402000 );
          break;
        default:
          tObj.setDataType( 0x00000000 );
          return tRet;
      }
    }

    return true;
  }

  /**
   * Returns the trimmed name at a zero-based position in a comma list, so offset 1 of "a, b, c"
   * gives b. A negative offset acts like 0, and an offset past the end gives an empty string.
   */
  protected static String getGroupNameOf( String tNames, int tOffset )
  {
    StringTokenizer tKomma = new StringTokenizer( tNames, "," );
    String tRet = "";
    int tCount = tOffset;

    while( tKomma.hasMoreTokens() && tCount-- > 0 )
      tKomma.nextToken();

    if( tKomma.hasMoreTokens() )
      tRet = tKomma.nextToken().trim();

    return new String( tRet );
  }

  /**
   * Splits a trailing .n off the name as a member index, so lamps.1 writes the second name of the
   * group registered as lamps. Without a dot, or with the dot first, the whole name is the key and
   * the index stays -1. A non-numeric suffix makes parseInt throw, which putValue logs.
   */
  protected boolean putGroupValue( String tName, String tData )
  {
    String tGroup = tName;
    int tIndex = -1;

    int tPoint = tName.lastIndexOf( "." );

    if( tPoint > 0 )
    {
      tGroup = tName.substring( 0, tPoint );
      tIndex = Integer.parseInt( tName.substring( tPoint + 1 ) );
    }

    GroupItemWrapper tItem = this.findGroupWrapper( tGroup );

    if( tItem != null )
    {
      return tItem.writeValue( tData, tIndex );
    }

    return false;
  }

  protected GroupItemWrapper findGroupWrapper( String tName )
  {
    // The pool is created lazily and stays null until the first group registration.
    return ( this.FObjPool != null ) ? (GroupItemWrapper) this.FObjPool.get( tName ) : null;
  }


  protected void addGroupWrapper( GroupItemWrapper tItem )
  {
    if( this.FObjPool == null )
    {
      this.FObjPool = new Hashtable();
    }

    // The key is the full registration string, commas included, so registering the same string
    // again finds this wrapper.
    this.FObjPool.put( tItem.getName(), tItem );
  }

  /**
   * These bit flags come from the page through registerGroupObject. UNSIGNED picks the wider code
   * in setGroupDataType, and RDREQUEST lets the wrapper request a read when no valid data is
   * present. RAWDATA selects the raw data type and hex output.
   */
  public static final int GO_FLAG_UNSIGNED = 0x00000001;
  public static final int GO_FLAG_RDREQUEST = 0x00000002;
  public static final int GO_FLAG_RAWDATA = 0x00000004;

  public void registerGroupObject( String tName, int tType, int tFlags )
  {
    try
    {
      if( this.GL_Client != null )
      {
        GroupItemWrapper tItem = this.findGroupWrapper( tName );

        // An existing wrapper is not rebuilt. reConfigure only pushes or requests the current
        // value again, and the new type and flags are ignored.
        if( tItem == null )
        {
          tItem = new GroupItemWrapper( this.GL_Client, tName, tType, tFlags );
          this.addGroupWrapper( tItem );
        }
        else
        {
          tItem.reConfigure();
        }

      }

      else
        System.err.println( "CBDispatcher [registerGroupObject]: Registering " + tName + " failes due to CBIS Client is not active" );
    }

    catch( Exception e )
    {
      System.err.println( "CBDispatcher [registerGroupObject]: [" + tName + "] " + e.getMessage() );
    }
  }

  /**
   * Listens to one CGroupObj, or to each member of a comma-separated list, and reports every one
   * of them to the page under the full list name.
   */
  class GroupItemWrapper implements CGroupObjListener
  {
    /**
     * FItem is the first member whose data type was accepted; writeValue falls back to it when no
     * usable index is given.
     */
    private CGroupObj FItem;
    private String FName;
    private int FType;
    private int FFlags;
    /**
     * FCount is the number of names processed in the constructor and bounds the index that
     * writeValue accepts.
     */
    private int FCount;

    public GroupItemWrapper( CBISClient tClient, String tName, int tType, int tFlags )
    {
      this.FItem = null;
      this.FName = tName;
      this.FType = tType;
      this.FFlags = tFlags;
      this.FCount = 0;

      // A comma after the first character marks a list. Each member is registered separately, and
      // its 1-based position is passed as sub to setGroupDataType.
      if( this.FName.indexOf( "," ) > 0 )
      {
        StringTokenizer tKomma = new StringTokenizer( this.FName, "," );

        while( tKomma.hasMoreTokens() )
        {
          CGroupObj tItem = tClient.addGroupObj( tKomma.nextToken().trim() );        // for now register with name

          // FCount grows even when setGroupDataType returns false, so positions stay aligned with
          // getGroupNameOf and writeValue can still address that member by index.
          if( CBDispatcher.setGroupDataType( tItem, this.FType, ++this.FCount, this.FFlags ) )
          {
            tItem.addListener( this );

            // Only the first member is configured now, and it has no user object. Later members
            // carry their position as an Integer, and that is what stops onConfiguration and
            // onStatus from sending read requests for them.
            if( this.FCount == 1 )
            {
              this.FItem = tItem;
              this.onConfiguration( this.FItem );
            }

            else
            {
              // write into the user object the count number ..
              tItem.setUserObject( new Integer( this.FCount ) );
            }
          }
        }

      }
      else
      {
        // For a single name, FItem is set even if setGroupDataType returns false, so writes still
        // reach the object although no listener is attached.
        this.FItem = tClient.addGroupObj( tName );        // for now register with name

        if( CBDispatcher.setGroupDataType( this.FItem, this.FType, ++this.FCount, this.FFlags ) )
        {
          this.FItem.addListener( this );
          this.onConfiguration( this.FItem );
        }

      }
    }

    public boolean writeValue( String tValue, int tIndex )
    {
      CGroupObj tItem = this.FItem;

      // With a list and no index, the first member is used; for a,b, index 1 looks up b by name.
      // An index out of range falls back to FItem.
      if( this.FCount > 1 && tIndex < 0 )
        tIndex = 0;

      if( tIndex >= 0 && tIndex < this.FCount )
      {
        String tName = CBDispatcher.getGroupNameOf( this.FName, tIndex );
        tItem = CBDispatcher.this.GL_Client.findGroupObj( tName );
      }

      // Returns true for any registered target, even when conversion yields no data. It returns
      // false only for an unknown target or data type.
      if( tItem != null && tItem.isRegistered() )
      {
        Object tData = null;

        // The data type chosen by setGroupDataType selects the parser. A NumberFormatException
        // from these constructors propagates to putValue, which logs it.
        switch( tItem.getDataType() )
        {
          case 0x00000000:
            try
            {
              tData = CBDispatcher.Hex2IntArray( ( tValue.startsWith( "Ox" ) ) ? tValue.substring( 2 ) : tValue );
            }

            catch( Exception e )
            {}

            if( CBDispatcher.this.FDebug == true )
            {
              String tStr = "";
              for( int i = 0; i < Array.getLength( tData ); i++ )
                tStr += Array.getInt( tData, i ) + ",";
              CBDispatcher.this.DEBUG( "INTARRAY: " + tStr );
            }

            break;
          case 0x00008000:
            tData = new Boolean( tValue.equals( "1" ) );
            break;
          case 0x00012000:
            // The text is parsed as a signed byte, so only -128..127 are accepted.
            tData = new EIBDimmingControl( new Byte( tValue ).byteValue() );
            break;
          case 0x00022000:
          // These two codes have no conversion, so tData stays null and nothing is written.
          case 0x00042000:
            break;
          case 0x00082000:
            tData = new EIBValue( tValue );
            break;
          case 0x00000001:
            // Code 1 is shared by type 6, type 2 with sub 3, and unsigned type 14. Only type 6 is
            // scaled: 40 becomes 40*255/100 = 102, and values outside 0..100 are dropped.
            if( this.FType == 6 )
            {
              int tInt = new Integer( tValue ).intValue();

              if( tInt >= 0 && tInt <= 100 )
              {
                // scale percent to 0..255
                tInt = tInt * 255 / 100;
                tData = new Short( (short) tInt );
              }
            }

            else
            {
              tData = new Short( tValue );
            }

            break;
          case 0x00000002:
            tData = new Integer( tValue );
            break;
          case 0x00000004:
            tData = new Long( tValue );
            break;
          case 0x00000010:
            tData = new Byte( tValue );
            break;
          case 0x00000020:
            tData = new Short( tValue );
            break;
          case 0x00000040:
            tData = new Integer( tValue );
            break;
          case 0x00000100:
            tData = new Float( tValue );
            break;
          case 0x00402000:
            // A 0x prefix marks hex, which is decoded to 14 characters by Hex2BinString. A
            // decoding error leaves the text unchanged.
            if( tValue.startsWith( "0x" ) )
            {
              try
              {
                tValue = CBDispatcher.Hex2BinString( tValue.substring( 2 ) );
              }

              catch( Exception e )
              {}
            }

            // truncate to 14 characters plus trailing zero
            if( tValue.length() > 14 )
            {
              // Longer text keeps 14 characters and gets a NUL appended, giving at most 15; text
              // of 14 characters or fewer passes unchanged.
              tData = tValue.substring( 0, 14 ) + (char) 0;
            }
            else
            {
              tData = tValue;
            }

            break;
          default:
            return false;
        }

        if( tData != null )
        {
          try
          {
            // A failed write is only logged, and the method still returns true.
            tItem.writeRequest( tData );
          }

          catch( Exception e )
          {
            System.err.println( "CBDispatcher [writeRequest]: " + e.getMessage() );
          }
        }

        return true;
      }

      return false;
    }

    /**
     * unregister the group item and it's bits from the CBIS client
     * this method will be called from the destroy() method
     *
     * @param tClient The CBISClient object
     */
    public void unregister( CBISClient tClient )
    {
      int tIdx;
      CGroupObj tItem;
      String tName;

      // The name is consumed from the front one comma at a time, and whatever follows the last
      // comma is handled below. Each member is found by name and has its user object cleared
      // before removal.
      while( ( tIdx = this.FName.indexOf( "," ) ) > 0 )
      {
        tName = this.FName.substring( 0, tIdx ).trim();
        this.FName = this.FName.substring( tIdx + 1 );
        tItem = tClient.findGroupObj( tName );

        if( tItem != null )
        {
          tItem.setUserObject( null );
          tClient.removeGroupObj( tItem );
        }

      }

      tItem = tClient.findGroupObj( this.FName.trim() );

      if( tItem != null )
      {
        tItem.setUserObject( null );
        tClient.removeGroupObj( tItem );
      }

      // After this, getName returns null, so the wrapper cannot be found or reused; destroy clears
      // the pool right afterwards.
      this.FName = null;
      this.FItem = null;
    }

    public String getName()
    {
      return this.FName;
    }

    public void reConfigure()
    {
      // Only the first member is rechecked; other list members are not refreshed.
      onConfiguration( FItem );
    }

    public void onConfiguration( CGroupObj tItem )
    {
      if( CBDispatcher.this.FDebug == true )
      {
        CBDispatcher.this.DEBUG( "ONCONFIGURATION: " + this.FName );
      }

      // Valid data is reported at once. Otherwise a read is requested only with RDREQUEST set and
      // no user object, which means the first member or a single name. Read errors are ignored.
      if( tItem.isDataValid() )
      {
        this.onIndication( tItem );
      }
      else if( ( this.FFlags & GO_FLAG_RDREQUEST ) == GO_FLAG_RDREQUEST &&
               tItem.getUserObject() == null )
      {
        try
        {
          tItem.readRequest();
        }

        catch( Exception e )
        {
        }
      }
    }

    /**
     * Confirmations take the same path as indications, so the page is sent the object's current
     * data.
     */
    public void onConfirm( CGroupObj tItem )
    {
      this.onIndication( tItem );
    }

    public void onIndication( CGroupObj tItem )
    {
      try
      {
        if( CBDispatcher.this.FDebug == true )
          CBDispatcher.this.DEBUG( "ONINDICATION: " + this.FName );

        if( tItem.isDataValid() )
        {
          int tVal;
          String tStr;
          Object tData = tItem.getData();

          if( tData != null )
          {
            // The time and date codes are formatted from the first three array elements. Any other
            // code is sent through toString, or as hex when raw output is on.
            switch( tItem.getDataType() )
            {
              case 0x00022000:
                // The three values are masked to 5, 6 and 6 bits and joined with colons without
                // zero padding, so {13, 5, 7} gives 13:5:7.
                tVal = Array.getInt( tData, 0 ) & 0x1F;
                tStr = tVal + ":";
                tVal = Array.getInt( tData, 1 ) & 0x3F;
                tStr = tStr + tVal + ":";
                tVal = Array.getInt( tData, 2 ) & 0x3F;
                tData = new String( tStr + tVal );
                break;
              case 0x00042000:
                // The three values are masked to 5, 4 and 7 bits and joined with dashes; 2000 is
                // added to the third, and nothing is zero-padded.
                tVal = Array.getInt( tData, 0 ) & 0x1F;
                tStr = tVal + "-";
                tVal = Array.getInt( tData, 1 ) & 0x0F;
                tStr = tStr + tVal + "-";
                tVal = ( Array.getInt( tData, 2 ) & 0x7F ) + 2000;
                tData = new String( tStr + tVal );
                break;
              default:
                if( ( this.FFlags & GO_FLAG_RAWDATA ) == GO_FLAG_RAWDATA )
                {
                  try
                  {
                    // If Bin2HexString throws, the unchanged object is sent through toString.
                    tData = CBDispatcher.Bin2HexString( tData );
                  }

                  catch( Exception e )
                  {}
                }

                break;
            }
            // Every member reports under FName, the whole registration string, so the page cannot
            // tell which list member changed.
            CBDispatcher.this.GL_Win.call( "assignValue", this.FName, tData.toString() );
          }

          else
          {
            CBDispatcher.this.GL_Win.call( "assignValue", this.FName, new String( "undefined" ) );
          }
        }

      }

      catch( Exception e )
      {
        System.err.println( "CBDispatcher [OnIndication]: " + e.getMessage() );
      }
    }

    public void onStatus( CGroupObj tItem )
    {
      if( CBDispatcher.this.FDebug == true )
      {
        CBDispatcher.this.DEBUG( "ONSTATUS: " + this.FName );
      }

      // Works like onConfiguration: valid data is reported, and otherwise only the first member or
      // a single name may issue a read request.
      if( tItem.isDataValid() )
      {
        this.onIndication( tItem );
      }

      else if( ( this.FFlags & GO_FLAG_RDREQUEST ) == GO_FLAG_RDREQUEST &&
               tItem.getUserObject() == null )
      {
        try
        {
          tItem.readRequest();
        }

        catch( Exception e )
        {
        }
      }
    }

    public void onUpdateUI( CGroupObj tItem, CHint templ )
    {
    }
  }
}
