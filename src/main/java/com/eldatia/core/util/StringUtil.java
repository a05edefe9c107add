/*
 * Null- and blank-safe string helpers that test for empty or whitespace text, strip a repeated
 * character at either end, and join words with single spaces.
 */
package com.eldatia.core.util;

/**
 * String helpers for the equipment and flight plan fields.
 */
public class StringUtil
{
  public static boolean isNullOrEmpty( final String s )
  {
    return s == null || s.isEmpty();
  }


  public static boolean isNullOrWhitespace( final String s )
  {
    return s == null || s.trim().isEmpty();
  }


  /**
   * @return s without the leading run of c; null stays null
   */
  public static String stripLeading( final String s, final char c )
  {
    if( s == null )
    {
      return null;
    }
    // For example, ("0070", '0') gives "70", and a string made only of c gives "".
    int i = 0;
    while( i < s.length() && s.charAt( i ) == c )
    {
      i++;
    }
    return s.substring( i );
  }


  /**
   * @return s without the trailing run of c; null stays null
   */
  public static String stripTrailing( final String s, final char c )
  {
    if( s == null )
    {
      return null;
    }
    // For example, ("1.500", '0') gives "1.5".
    int i = s.length();
    while( i > 0 && s.charAt( i - 1 ) == c )
    {
      i--;
    }
    return s.substring( 0, i );
  }


  /**
   * Appends value unless it is blank, with a space before it when sb does not already end in one.
   *
   * @return sb, for chaining
   */
  public static StringBuilder conditionalAppend( final StringBuilder sb, final String value )
  {
    if( !isNullOrWhitespace( value ) )
    {
      // For example, "A" plus "B" gives "A B", "A " plus "B" also gives "A B", and a blank value
      // leaves sb as it is.
      if( sb.length() > 0 && !Character.isWhitespace( sb.charAt( sb.length() - 1 ) ) )
      {
        sb.append( ' ' );
      }
      sb.append( value );
    }
    return sb;
  }
}
