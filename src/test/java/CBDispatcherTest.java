/*
 * Drives CBDispatcher end to end. Each Page wraps an AppletPage whose applet connects over TCP to
 * a CBISServer on a local port. Typed lines call the applet's public methods, and the test waits
 * for the calls the applet makes on its page, or for text on the console or the server log. All
 * replies arrive on other threads, so every check polls with await, and a negative check follows a
 * later awaited message. The server starts lazily on the first connected call, so a test may
 * choose its port first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of CBDispatcher, each driven by typed lines in page stand-ins (AppletPage) against the
 * CBIS server stand-in on a free port.
 */
public class CBDispatcherTest
{
  /**
   * Holds everything printed to System.out and System.err during a test, including the messages of
   * CBDispatcher and CBISClient.
   */
  private final ByteArrayOutputStream console = new ByteArrayOutputStream();
  /**
   * CBISServer's log: connections with their user, SET and WRITE lines, and closed links.
   */
  private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
  /**
   * Every page opened, so that tearDown can stop and destroy each one.
   */
  private final List<Page> pages = new ArrayList<Page>();
  private PrintStream systemOut, systemErr;
  private CBISServer server;
  /**
   * Stays 0 until serve runs, so connected also uses it as the server-started flag.
   */
  private int port;

  @Before
  public void setUp() throws IOException
  {
    systemOut = System.out;
    systemErr = System.err;
    // Autoflush makes each println visible to await at once.
    System.setOut( new PrintStream( console, true ) );
    System.setErr( new PrintStream( console, true ) );
    server = new CBISServer( Paths.get( "stubs/cbis-objects.txt" ), new PrintStream( serverLog, true ) );
  }

  @After
  public void tearDown() throws IOException
  {
    // Pages close before the server, and the streams are restored last, so output printed while
    // closing still lands in console.
    for( Page page : pages )
      page.page.close();
    server.close();
    System.setOut( systemOut );
    System.setErr( systemErr );
  }

  /**
   * Sets port before the thread starts, so a caller can build a page's parameters right away.
   */
  private void serve( ServerSocket socket )
  {
    port = socket.getLocalPort();
    new Thread( () -> {
      try
      {
        // Blocks in the accept loop; the IOException that follows when tearDown closes the socket
        // ends the thread quietly.
        server.serve( socket );
      }
      catch( IOException e )
      {}
    } ).start();
  }

  private static void await( ByteArrayOutputStream out, String text ) throws InterruptedException
  {
    // Polls every 10 ms for up to 5000 ms; text that is already present returns without a check,
    // and a timeout fails with the whole buffer in the message.
    for( long end = System.currentTimeMillis() + 5000; !out.toString().contains( text ); Thread.sleep( 10 ) )
      assertTrue( "waited for " + text + " in:\n" + out, System.currentTimeMillis() < end );
  }

  /** A page as a browser loads it, driven by typed lines. */
  private class Page
  {
    /**
     * Collects the page calls AppletPage prints, such as assignValue(name, value), and the "=
     * result" lines of typed methods.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final AppletPage page;

    Page( String... params )
    {
      page = new AppletPage( new PrintStream( out, true ), params );
      // Added before open, so tearDown closes the page even if open throws.
      pages.add( this );
      page.open();
    }

    Page type( String... lines )
    {
      // Each line runs synchronously through AppletPage.command, which maps its words onto the
      // applet's method parameters.
      for( String line : lines )
        page.command( line );
      return this;
    }

    Page await( String text ) throws InterruptedException
    {
      CBDispatcherTest.await( out, text );
      return this;
    }
  }

  private Page connected( String... lines ) throws Exception
  {
    if( port == 0 )
      serve( new ServerSocket( 0 ) );
    // Waits for setConnected(1) before typing, because registering before the client is active
    // only prints a failure.
    return new Page( "port=" + port, "ip=127.0.0.1" ).await( "setConnected(1)" ).type( lines );
  }

  @Test
  public void connectRetriesUntilTheServerListens() throws Exception
  {
    // Binding port 0 and closing it yields a port on which nothing listens yet.
    ServerSocket free = new ServerSocket( 0 );
    free.close();
    Page page = new Page( "port=" + free.getLocalPort(), "ip=localhost", "uid=joe" );
    await( console, "connecting to localhost:" + free.getLocalPort() );
    await( console, "CBDispatcher [run]: " );
    page.type( "registerObject Light" );
    // Until a server listens, registrations are refused.
    await( console, "Registering Light failes due to CBIS Client is not active" );

    // Listening on the same port lets the page's retries succeed.
    serve( new ServerSocket( free.getLocalPort() ) );
    page.await( "setConnected(1)" ).type( "isCBDispatcherRunning", "getParameterInfo" );
    // getParameterInfo reports 3000 for port although the page was given another port.
    page.await( "= true" ).await( "= [[ip, 127.0.0.1, IP Address of Server], [port, 3000, Port Number of Service], [uid, joe, Username]]" );
    // The uid parameter reaches the server as the client's user name.
    await( serverLog, "user joe" );
  }

  @Test
  public void watchAnObject() throws Exception
  {
    // Each registration gets the object's current value from the server's objects file.
    Page watcher = connected( "registerObject Temperature" ).await( "assignValue(Temperature, 21.5)" );
    Page writer = connected( "registerObject Temperature" ).await( "assignValue(Temperature, 21.5)" );
    writer.type( "putValue Temperature 22" );
    // The value the writer sends as 22 comes back to the watcher as 22.0.
    watcher.await( "assignValue(Temperature, 22.0)" );

    watcher.type( "registerObject Nope" );
    // An unknown name gets a status reply instead of a value; the double space is part of the
    // printed text.
    await( console, "Registration of  Nope failed." );

    watcher.type( "unregisterObject Temperature" );
    writer.type( "putValue Temperature 23" ).await( "assignValue(Temperature, 23.0)" );
    // The Light round trip runs on the watcher's own link after its unregister, so any 23.0 sent
    // to the watcher would already have arrived when the next line checks.
    watcher.type( "registerObject Light" ).await( "assignValue(Light, false)" );
    assertFalse( watcher.out.toString().contains( "23.0" ) );

    server.close();
    // Closing the server drops every link; the object the watcher still holds is expected to show
    // ERROR.
    watcher.await( "assignValue(Light, ERROR)" );
  }

  @Test
  public void writeAnObjectReachesEveryWatcher() throws Exception
  {
    Page other = connected( "registerObject Light" ).await( "assignValue(Light, false)" );
    Page writer = connected( "registerObject Light" ).await( "assignValue(Light, false)" ).type( "putValue Light 1" );
    // The server sends a new value to every connection that holds the object, the writer included.
    writer.await( "assignValue(Light, true)" );
    other.await( "assignValue(Light, true)" );
  }

  @Test
  public void putValueConvertsByEisTypeAndCode() throws Exception
  {
    // A null expectation means the write must produce no assignment. The other expectations wrap,
    // for example 70000 − 65536 = 4464, 4294967297 − 2^32 = 1 and 300 − 256 = 44. The 18 Display
    // characters are cut to 15.
    String[][] cases = {
      { "Blind", "1", "true" }, { "Dimmer", "-3", "-3" }, { "Temperature", "19.25", "19.25" },
      { "Valve", "101", null }, { "Valve", "50", "127" }, { "Alarm", "1", "true" }, { "Energy", "1.5", "1.5" },
      { "Counter", "70000", "4464" }, { "Total", "70000", "70000" }, { "Hours", "4294967297", "1" },
      { "Level", "300", "44" }, { "Display", "0123456789ABCDEFGH", "0123456789ABCDE" } };
    Page page = connected();

    // The first assignValue for a name is its initial value, whatever it is, and it confirms the
    // registration.
    for( String[] c : cases )
      page.type( "registerObject " + c[0] ).await( "assignValue(" + c[0] + ", " );
    for( String[] c : cases )
    {
      page.type( "putValue " + c[0] + " " + c[1] );
      if( c[2] != null )
        page.await( "assignValue(" + c[0] + ", " + c[2] + ")" );
    }
    // Valve 101 expects nothing, and this shows it did not arrive as 257 either.
    assertFalse( page.out.toString().contains( "assignValue(Valve, 257)" ) );
  }

  @Test
  public void loopbackNeverReachesTheServer() throws Exception
  {
    // Starts the server and sets port for the loopback page.
    connected();
    Page page = new Page( "port=" + port, "ip=127.0.0.1", "loopback=true" ).await( "setConnected(1)" );
    // The raw 1 arriving, rather than true, shows the write stayed on the page and was never
    // converted by the server.
    page.type( "registerObject Light", "putValue Light 1" ).await( "assignValue(Light, 1)" );
    connected( "registerObject Light" ).await( "assignValue(Light, false)" ).type( "putValue Light 0" );
    // Waiting for the later write from another page ensures the server processed it before the
    // absence check.
    await( serverLog, "SET Light false" );
    assertFalse( serverLog.toString().contains( "SET Light true" ) );
  }

  @Test
  public void watchGroupObjectsFormatsTimeDateAndRawData() throws Exception
  {
    // The watcher registers the two addresses with data types 3 and 4; the raw page uses type 0
    // with last argument 4.
    Page watcher = connected( "registerGroupObject 4/0/1 3 0", "registerGroupObject 4/0/2 4 0" );
    Page raw = connected( "registerGroupObject 4/0/1 0 4", "registerGroupObject 4/0/2 0 4" );
    raw.type( "putValue 4/0/1 2C1E09", "putValue 4/0/2 F8CC19" );
    watcher.await( "assignValue(4/0/1, 12:30:9)" ).await( "assignValue(4/0/2, 24-12-2025)" );
    // The writer's confirmation comes back as 14 bytes, 28 hex digits, with the three written
    // bytes first and zeros after them.
    raw.await( "assignValue(4/0/1, 2C1E090000000000000000000000)" );

    connected( "registerGroupObject 4/0/1 3 2" ).await( "assignValue(4/0/1, 12:30:9)" );
    // Reset, so the next match can only come from the re-registration.
    watcher.out.reset();
    watcher.type( "registerGroupObject 4/0/1 3 0" ).await( "assignValue(4/0/1, 12:30:9)" );
  }

  @Test
  public void writeGroupObjectsIndicatesOthersAndConfirmsTheWriter() throws Exception
  {
    Page other = connected( "registerGroupObject 2/0/1 9 0", "registerGroupObject 5/0/2 10 0" );
    // A comma-separated name registers the listed addresses as one object.
    Page writer = connected( "registerGroupObject 2/0/1 9 0", "registerGroupObject 5/0/1,5/0/2 10 0" );
    writer.type( "putValue 2/0/1 1.5" ).await( "assignValue(2/0/1, 1.5)" );
    other.await( "assignValue(2/0/1, 1.5)" );

    // The .1 suffix is expected to write 5/0/2, the second address of the list, while the writer
    // sees the value under the whole name.
    writer.type( "putValue 5/0/1,5/0/2.1 9" ).await( "assignValue(5/0/1,5/0/2, 9)" );
    other.await( "assignValue(5/0/2, 9)" );

    // A page's JavaScript may put spaces after the commas, which no typed line can carry.
    writer.page.FApplet.registerGroupObject( "5/0/1, 5/0/2", 10, 0 );
    writer.page.FApplet.putValue( "5/0/1, 5/0/2.1", "8" );
    // The value 8 arriving shows that spaces after the commas are accepted.
    other.await( "assignValue(5/0/2, 8)" );
  }

  @Test
  public void groupWritesConvertByDataType() throws Exception
  {
    String[] registrations = { "registerGroupObject 6/0/1 6 0", "registerGroupObject 6/0/2 15 0",
                               "registerGroupObject 6/0/3 5 0", "registerGroupObject 6/0/4 1 0" };
    Page watcher = connected( registrations );
    // 6/0/6 uses type 14 on the watcher but type 2 on the writer; the value -2 is still expected
    // to arrive unchanged.
    watcher.type( "registerGroupObject 6/0/6 14 0" );
    Page writer = connected( registrations );
    writer.type( "registerGroupObject 6/0/5,6/0/6,6/0/7 2 0" );

    writer.type( "putValue 6/0/1 101", "putValue 6/0/1 50", "putValue 6/0/2 0x48656C6C6F", "putValue 6/0/3 21",
                 "putValue 6/0/4 1", "putValue 6/0/5,6/0/6,6/0/7.1 -2" );
    // Hex input prefixed 0x is expected as text padded with NULs to 14 characters; 101 on type 6
    // gives no value, while 50 gives 127.
    watcher.await( "assignValue(6/0/1, 127)" ).await( "assignValue(6/0/2, Hello\0\0\0\0\0\0\0\0\0)" );
    watcher.await( "assignValue(6/0/3, 21.0)" ).await( "assignValue(6/0/4, true)" ).await( "assignValue(6/0/6, -2)" );
    assertFalse( watcher.out.toString().contains( "257" ) );

    writer.type( "putValue 6/0/2 ABCDEFGHIJKLMNOPQ" );
    // Seventeen letters are expected as the first 14, followed by a NUL.
    watcher.await( "assignValue(6/0/2, ABCDEFGHIJKLMN\0)" );
  }

  @Test
  public void stopKeepsRegistrationsForStartAndDestroyDropsTheClient() throws Exception
  {
    Page page = connected( "registerObject Light", "registerGroupObject 7/0/1 1 0" ).await( "assignValue(Light, false)" );
    Page other = connected( "registerObject Light" );

    // stopRunning reports the dispatcher as not running, yet writes and incoming values still
    // work.
    page.type( "stopRunning", "isCBDispatcherRunning", "putValue Light 1" ).await( "= false" );
    page.await( "assignValue(Light, true)" );

    page.type( "stop" );
    other.type( "putValue Light 0" ).await( "assignValue(Light, false)" );
    page.out.reset();
    // On start, the registrations held across stop are sent again, and the value written while
    // stopped arrives.
    page.type( "start" ).await( "assignValue(Light, false)" );

    // Reset, so "closed" can only come from destroy.
    serverLog.reset();
    page.type( "destroy" );
    await( serverLog, "closed" );
    page.type( "registerObject Light" );
    await( console, "Registering Light failes due to CBIS Client is not active" );
  }

  @Test
  public void setUserNamesTheNextClient() throws Exception
  {
    // The name from setUser only reaches the server when destroy and start create a new client.
    connected( "setUser ann", "destroy", "start" );
    await( serverLog, "user ann" );
  }

  @Test
  public void hexHelpersPairDigitsByPosition() throws Exception
  {
    // The second line passes "1 A2B" as one argument, because AppletPage gives the last parameter
    // the rest of the line.
    Page page = connected( "Hex2IntArray 1A2B", "Hex2IntArray 1 A2B", "Hex2BinString 1A2B" );
    page.await( "= [26, 43, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]" ).await( "= [162, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]" );
    // The trailing \n is println's line end; it pins the result to exactly 14 characters.
    page.await( "= \u001A\u002B\0\0\0\0\0\0\0\0\0\0\0\0\n" );
    // Empty input gives an empty string here, while Hex2IntArray still returns 14 entries.
    assertEquals( "", CBDispatcher.Hex2BinString( "" ) );
    assertEquals( 14, CBDispatcher.Hex2IntArray( "" ).length );
  }
}
