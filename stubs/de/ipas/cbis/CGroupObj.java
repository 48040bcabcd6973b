/*
 * Stand-in for the maker's CBIS client library: a group address of the EIB bus, reached through
 * the CBIS server.
 */
package de.ipas.cbis;

import java.util.concurrent.CopyOnWriteArrayList;

public class CGroupObj extends CBISItem
{
  private final CopyOnWriteArrayList<CGroupObjListener> FListeners = new CopyOnWriteArrayList<CGroupObjListener>();
  private volatile int FDataType = 0;

  CGroupObj( CBISClient tClient, String tName )
  {
    super( tClient, tName );
  }

  public void setDataType( int tType )
  {
    this.FDataType = tType;
  }

  public int getDataType()
  {
    return this.FDataType;
  }

  /**
   * Writes the value on the bus: an int[] as hex digits, two a byte, else its text.
   */
  public void writeRequest( Object tValue )
  {
    if( tValue instanceof int[] )
    {
      StringBuilder tHex = new StringBuilder();

      for( int tByte : (int[]) tValue )
        tHex.append( String.format( "%02X", tByte & 0xFF ) );

      tValue = tHex;
    }

    this.FClient.send( "WRITE", this.FName, tValue );
  }

  public void readRequest()
  {
    this.FClient.send( "READ", this.FName, null );
  }

  public void addListener( CGroupObjListener tListener )
  {
    this.FListeners.addIfAbsent( tListener );
  }

  /**
   * IND or CON: raw data, time and date arrive as hex digits and are held as int[].
   */
  void valueArrived( String tValue, boolean tConfirm )
  {
    if( this.FDataType == 0x00000000 || this.FDataType == 0x00022000 || this.FDataType == 0x00042000 )
    {
      int tBytes[] = new int[tValue.length() / 2];

      for( int i = 0; i < tBytes.length; i++ )
        tBytes[i] = Integer.parseInt( tValue.substring( 2 * i, 2 * i + 2 ), 16 );

      this.FData = tBytes;
    }
    else
    {
      this.FData = tValue;
    }

    this.FValid = true;

    for( CGroupObjListener tListener : this.FListeners )
    {
      if( tConfirm )
        tListener.onConfirm( this );
      else
        tListener.onIndication( this );
    }
  }
}
