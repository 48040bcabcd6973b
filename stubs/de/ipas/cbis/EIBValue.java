/*
 * Stand-in for the maker's CBIS client library: an EIS 5 value, kept as a float.
 */
package de.ipas.cbis;

public class EIBValue
{
  private final float FValue;

  public EIBValue( String tValue )
  {
    this.FValue = Float.parseFloat( tValue );
  }

  public String toString()
  {
    return String.valueOf( this.FValue );
  }
}
