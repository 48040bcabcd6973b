/*
 * Stand-in for the maker's CBIS client library: an EIS object held by the CBIS server.
 */
package de.ipas.cbis;

import java.util.concurrent.CopyOnWriteArrayList;

public class CEisObj extends CBISItem
{
  /**
   * Status flag of an object whose link to the server is lost.
   */
  public static final int FLAG_LINK_DOWN = 0x00000001;

  private final CopyOnWriteArrayList<CEisObjListener> FListeners = new CopyOnWriteArrayList<CEisObjListener>();
  private int FEisType;
  private int FEisCode;
  private int FSubObj;
  private int FFlags = 0;

  CEisObj( CBISClient tClient, String tName )
  {
    super( tClient, tName );
  }

  public String getRegistrationString()
  {
    return this.FName;
  }

  public int getEisType()
  {
    return this.FEisType;
  }

  public int getEISCode()
  {
    return this.FEisCode;
  }

  public int getSubObj()
  {
    return this.FSubObj;
  }

  public int getFlags()
  {
    return this.FFlags;
  }

  public void setValue( Object tValue )
  {
    this.FClient.send( "SET", this.FName, tValue );
  }

  public void requestValue()
  {
    this.FClient.send( "GET", this.FName, null );
  }

  /**
   * A listener added after the server refused the object still learns of it.
   */
  public void addListener( CEisObjListener tListener )
  {
    if( this.FListeners.addIfAbsent( tListener ) && this.FFlags != 0 )
      tListener.OnEisObjStatus( this );
  }

  /**
   * CONF: eis type, eis code and sub object
   */
  void configure( String[] tConf )
  {
    this.FEisType = Integer.parseInt( tConf[0] );
    this.FEisCode = Integer.parseInt( tConf[1] );
    this.FSubObj = Integer.parseInt( tConf[2] );
    this.FFlags = 0;
    this.FRegistered = true;

    for( CEisObjListener tListener : this.FListeners )
      tListener.OnEisObjConfiguration( this );
  }

  void valueArrived( String tValue )
  {
    this.FData = tValue;
    this.FValid = true;

    for( CEisObjListener tListener : this.FListeners )
      tListener.OnEisObjNotification( this );
  }

  void status( int tFlags )
  {
    this.FFlags = tFlags;

    for( CEisObjListener tListener : this.FListeners )
      tListener.OnEisObjStatus( this );
  }

  void linkLost()
  {
    this.FData = null;
    this.FValid = false;
    this.status( this.FFlags | FLAG_LINK_DOWN );
  }
}
