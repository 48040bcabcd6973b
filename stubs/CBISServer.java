/*
 * Stand-in for the maker's CBIS server, which cannot be had: it holds the EIS objects of an objects
 * file (stubs/cbis-objects.txt) and the values written to the EIB bus's group addresses, and serves
 * CBIS clients over TCP, a thread a connection, one line a message, `VERB name [value]`.
 * Started as `CBISServer <port> <objects file>`.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CBISServer
{
  /**
   * Status flag of a name the server does not hold
   */
  private static final int STAT_UNKNOWN = 0x00040000;

  private final Map<String, String> FConf = new HashMap<String, String>();        // "eisType eisCode subObj" by name
  private final Map<String, String> FEisValues = new HashMap<String, String>();
  private final Map<String, String> FGroupValues = new HashMap<String, String>();
  private final List<Connection> FConnections = new ArrayList<Connection>();
  private final PrintStream FLog;
  private ServerSocket FSocket;

  /**
   * Reads the objects file: one EIS object a line, `name eisType eisCode subObj [value]`.
   */
  public CBISServer( Path tObjects, PrintStream tLog ) throws IOException
  {
    this.FLog = tLog;

    for( String tLine : Files.readAllLines( tObjects, StandardCharsets.ISO_8859_1 ) )
    {
      String tField[] = tLine.trim().split( "\\s+", 5 );

      if( tField.length < 4 || tField[0].startsWith( "#" ) )
        continue;

      this.FConf.put( tField[0], tField[1] + " " + tField[2] + " " + tField[3] );

      if( tField.length > 4 )
        this.FEisValues.put( tField[0], tField[4] );
    }
  }

  public static void main( String[] args ) throws IOException
  {
    new CBISServer( Paths.get( args[1] ), System.out ).serve( new ServerSocket( Integer.parseInt( args[0] ) ) );
  }

  public void serve( ServerSocket tSocket ) throws IOException
  {
    this.FSocket = tSocket;
    this.FLog.println( "CBISServer listening on port " + tSocket.getLocalPort() );

    while( true )
    {
      Connection tConnection = new Connection( tSocket.accept() );

      synchronized( this )
      {
        this.FConnections.add( tConnection );
      }

      this.FLog.println( "CBISServer: connection " + tConnection );
      new Thread( tConnection, "CBISServer " + tConnection ).start();
    }
  }

  /**
   * Stops listening and closes every connection.
   */
  public synchronized void close() throws IOException
  {
    this.FSocket.close();

    for( Connection tConnection : this.FConnections )
      tConnection.FSocket.close();
  }

  private synchronized void handle( Connection tFrom, String tLine )
  {
    String tMsg[] = tLine.split( " ", 3 );
    String tName = ( tMsg.length > 1 ) ? tMsg[1] : "";
    String tValue = ( tMsg.length > 2 ) ? tMsg[2] : "";

    switch( tMsg[0] )
    {
      case "USER":
        tFrom.FUser = tLine.substring( 5 );
        this.FLog.println( "CBISServer: connection " + tFrom );
        break;
      case "ADD":
        if( this.FConf.containsKey( tName ) )
        {
          tFrom.FEis.add( tName );
          tFrom.send( "CONF", tName, this.FConf.get( tName ) );
          tFrom.send( "VAL", tName, this.FEisValues.get( tName ) );
        }
        else
          tFrom.send( "STAT", tName, String.valueOf( STAT_UNKNOWN ) );
        break;
      case "DEL":
        tFrom.FEis.remove( tName );
        break;
      case "SET":
        this.FLog.println( "CBISServer: " + tFrom + ": " + tLine );

        if( this.FConf.containsKey( tName ) )
        {
          this.FEisValues.put( tName, tValue );

          for( Connection tConnection : this.FConnections )
            if( tConnection.FEis.contains( tName ) )
              tConnection.send( "VAL", tName, tValue );
        }
        break;
      case "GET":
        tFrom.send( "VAL", tName, this.FEisValues.get( tName ) );
        break;
      case "GADD":
        tFrom.FGroups.add( tName );
        break;
      case "GDEL":
        tFrom.FGroups.remove( tName );
        break;
      case "WRITE":
        this.FLog.println( "CBISServer: " + tFrom + ": " + tLine );
        this.FGroupValues.put( tName, tValue );

        for( Connection tConnection : this.FConnections )
          if( tConnection != tFrom && tConnection.FGroups.contains( tName ) )
            tConnection.send( "IND", tName, tValue );

        tFrom.send( "CON", tName, tValue );
        break;
      case "READ":
        tFrom.send( "IND", tName, this.FGroupValues.get( tName ) );
        break;
    }
  }

  class Connection implements Runnable
  {
    private final Socket FSocket;
    private final PrintWriter FOut;
    private final Set<String> FEis = new HashSet<String>();
    private final Set<String> FGroups = new HashSet<String>();
    private String FUser = null;

    Connection( Socket tSocket ) throws IOException
    {
      this.FSocket = tSocket;
      this.FOut = new PrintWriter( new OutputStreamWriter( tSocket.getOutputStream(), StandardCharsets.ISO_8859_1 ), true );
    }

    /**
     * Sends one message; nothing when there is no value.
     */
    void send( String tVerb, String tName, String tValue )
    {
      if( tValue != null )
        this.FOut.println( tVerb + " " + tName + " " + tValue );
    }

    public void run()
    {
      try( BufferedReader tIn = new BufferedReader( new InputStreamReader( this.FSocket.getInputStream(), StandardCharsets.ISO_8859_1 ) ) )
      {
        String tLine;

        while( ( tLine = tIn.readLine() ) != null )
          CBISServer.this.handle( this, tLine );
      }

      catch( IOException e )
      {}

      synchronized( CBISServer.this )
      {
        CBISServer.this.FConnections.remove( this );
      }

      CBISServer.this.FLog.println( "CBISServer: closed " + this );
    }

    public String toString()
    {
      return this.FSocket.getRemoteSocketAddress() + ( ( this.FUser != null ) ? " user " + this.FUser : "" );
    }
  }
}
