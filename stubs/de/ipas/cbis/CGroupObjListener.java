/*
 * Stand-in for the maker's CBIS client library: the handler of a group object's events.
 */
package de.ipas.cbis;

public interface CGroupObjListener
{
  void onConfiguration( CGroupObj tItem );

  void onConfirm( CGroupObj tItem );

  void onIndication( CGroupObj tItem );

  void onStatus( CGroupObj tItem );

  void onUpdateUI( CGroupObj tItem, CHint templ );
}
