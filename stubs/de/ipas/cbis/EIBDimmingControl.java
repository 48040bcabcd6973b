/*
 * Stand-in for the maker's CBIS client library: a dimming step.
 */
package de.ipas.cbis;

public class EIBDimmingControl
{
  private final byte FStep;

  public EIBDimmingControl( byte tStep )
  {
    this.FStep = tStep;
  }

  public String toString()
  {
    return String.valueOf( this.FStep );
  }
}
