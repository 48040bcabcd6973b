/*
 * Stand-in for the maker's CBIS client library: the handler of an EIS object's events.
 */
package de.ipas.cbis;

public interface CEisObjListener
{
  void OnEisObjConfiguration( CEisObj tObj );

  void OnEisObjNotification( CEisObj tObj );

  void OnEisObjStatus( CEisObj tObj );

  void OnEisObjUpdateUI( CEisObj tObj, CHint templ );
}
