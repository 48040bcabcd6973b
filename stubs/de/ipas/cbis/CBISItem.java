/*
 * Stand-in for the maker's CBIS client library: the base of EIS and group objects.
 */
package de.ipas.cbis;

public class CBISItem
{
  final CBISClient FClient;
  final String FName;

  volatile Object FData = null;
  volatile boolean FValid = false;
  volatile boolean FRegistered = false;
  private Object FUserObject = null;

  CBISItem( CBISClient tClient, String tName )
  {
    this.FClient = tClient;
    this.FName = tName;
  }

  public Object getData()
  {
    return this.FData;
  }

  public boolean isDataValid()
  {
    return this.FValid;
  }

  public boolean isRegistered()
  {
    return this.FRegistered;
  }

  public Object getUserObject()
  {
    return this.FUserObject;
  }

  public void setUserObject( Object tObj )
  {
    this.FUserObject = tObj;
  }
}
