/*
 * Stand-in for the maker's CBIS client library: a hint to a user interface update, which this
 * stand-in never sends.
 */
package de.ipas.cbis;

public class CHint
{
}
