/*
 * Stand-in for the maker's CBIS client library (de.ipas.cbis), which cannot be had: a small client
 * that talks to a CBIS server, here stubs/CBISServer.java, one line a message, `VERB name [value]`.
 * Only what CBDispatcher calls.
 */
package de.ipas.cbis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CBISClient
{
  private final InetAddress FHost;
  private final int FPort;
  private final String FUser;

  private final Map<String, CEisObj> FEisObjs = new ConcurrentHashMap<String, CEisObj>();
  private final Map<String, CGroupObj> FGroupObjs = new ConcurrentHashMap<String, CGroupObj>();

  private Socket FSocket;
  private PrintWriter FOut;
  private volatile boolean FRunning = false;

  public CBISClient( InetAddress tHost, int tPort ) throws IOException
  {
    this( tHost, tPort, null );
  }

  public CBISClient( InetAddress tHost, int tPort, String tUser ) throws IOException
  {
    this.FHost = tHost;
    this.FPort = tPort;
    this.FUser = tUser;
    this.connect();
  }

  private void connect() throws IOException
  {
    this.FSocket = new Socket( this.FHost, this.FPort );
    this.FOut = new PrintWriter( new OutputStreamWriter( this.FSocket.getOutputStream(), StandardCharsets.ISO_8859_1 ), true );

    if( this.FUser != null )
      this.send( "USER", this.FUser, null );
  }

  /**
   * Starts reading the server's messages, connecting again when shutDown closed the link, and
   * registers every object held again.
   */
  public synchronized void startUp()
  {
    if( this.FRunning )
      return;

    try
    {
      if( this.FSocket.isClosed() )
        this.connect();

      final Socket tSocket = this.FSocket;
      final BufferedReader tIn = new BufferedReader( new InputStreamReader( tSocket.getInputStream(), StandardCharsets.ISO_8859_1 ) );
      Thread tReader = new Thread( () -> this.read( tSocket, tIn ), "CBISClient reader" );

      this.FRunning = true;
      tReader.setDaemon( true );
      tReader.start();

      for( CEisObj tObj : this.FEisObjs.values() )
        this.send( "ADD", tObj.FName, null );

      for( CGroupObj tObj : this.FGroupObjs.values() )
        this.registerGroup( tObj );
    }

    catch( IOException e )
    {
      System.err.println( "CBISClient [startUp]: " + e.getMessage() );
    }
  }

  public boolean isRunning()
  {
    return this.FRunning;
  }

  public synchronized void shutDown()
  {
    this.FRunning = false;

    try
    {
      this.FSocket.close();
    }

    catch( IOException e )
    {}
  }

  public CEisObj addEisObj( String tName )
  {
    CEisObj tObj = this.FEisObjs.get( tName );

    if( tObj == null )
    {
      tObj = new CEisObj( this, tName );
      this.FEisObjs.put( tName, tObj );

      if( this.FRunning )
        this.send( "ADD", tName, null );
    }

    return tObj;
  }

  public CEisObj findEisObj( String tName )
  {
    return this.FEisObjs.get( tName );
  }

  public void removeEisObj( CEisObj tObj )
  {
    this.FEisObjs.remove( tObj.FName );
    this.send( "DEL", tObj.FName, null );
  }

  public CGroupObj addGroupObj( String tName )
  {
    CGroupObj tObj = this.FGroupObjs.get( tName );

    if( tObj == null )
    {
      tObj = new CGroupObj( this, tName );
      this.FGroupObjs.put( tName, tObj );
      this.registerGroup( tObj );
    }

    return tObj;
  }

  public CGroupObj findGroupObj( String tName )
  {
    return this.FGroupObjs.get( tName );
  }

  public void removeGroupObj( CGroupObj tObj )
  {
    this.FGroupObjs.remove( tObj.FName );
    this.send( "GDEL", tObj.FName, null );
  }

  private void registerGroup( CGroupObj tObj )
  {
    if( this.FRunning )
    {
      this.send( "GADD", tObj.FName, null );
      tObj.FRegistered = true;
    }
  }

  /**
   * Sends one message; a value goes as its text.
   */
  void send( String tVerb, String tName, Object tValue )
  {
    this.FOut.println( tVerb + " " + tName + ( ( tValue != null ) ? " " + tValue : "" ) );
  }

  private void read( Socket tSocket, BufferedReader tIn )
  {
    try
    {
      String tLine;

      while( ( tLine = tIn.readLine() ) != null )
      {
        try
        {
          this.receive( tLine.split( " ", 3 ) );
        }

        catch( RuntimeException e )
        {
          System.err.println( "CBISClient [receive]: " + tLine + ": " + e );
        }
      }
    }

    catch( IOException e )
    {}

    synchronized( this )
    {
      // A link closed by shutDown, or replaced by startUp, reports nothing.
      if( tSocket != this.FSocket || !this.FRunning )
        return;

      this.shutDown();
    }

    for( CEisObj tObj : this.FEisObjs.values() )
      tObj.linkLost();
  }

  private void receive( String[] tMsg )
  {
    String tValue = ( tMsg.length > 2 ) ? tMsg[2] : "";
    CEisObj tObj = ( tMsg.length > 1 ) ? this.FEisObjs.get( tMsg[1] ) : null;
    CGroupObj tGroup = ( tMsg.length > 1 ) ? this.FGroupObjs.get( tMsg[1] ) : null;

    if( tObj != null && tMsg[0].equals( "CONF" ) )
      tObj.configure( tValue.split( " " ) );
    else if( tObj != null && tMsg[0].equals( "VAL" ) )
      tObj.valueArrived( tValue );
    else if( tObj != null && tMsg[0].equals( "STAT" ) )
      tObj.status( Integer.parseInt( tValue ) );
    else if( tGroup != null && ( tMsg[0].equals( "IND" ) || tMsg[0].equals( "CON" ) ) )
      tGroup.valueArrived( tValue, tMsg[0].equals( "CON" ) );
  }
}
