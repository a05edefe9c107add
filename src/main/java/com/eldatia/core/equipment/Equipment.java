package com.eldatia.core.equipment;

import android.util.Log;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public abstract class Equipment
{
  private List<String> tokens = new ArrayList<>();
  private HashMap<String, Token> validTokens = null; // lazy-load when needed

  /**
   * Events use the token as the property name, with Boolean old and new values.
   */
  protected PropertyChangeSupport pcs = new PropertyChangeSupport( this );

  public void addPropertyChangeListener( PropertyChangeListener listener )
  {
    pcs.addPropertyChangeListener( listener );
  }

  public void removePropertyChangeListener( PropertyChangeListener listener )
  {
    pcs.removePropertyChangeListener( listener );
  }

  /** Determine whether this appears to be valid. If it is found invalid mark invalid item.
   * @param invalidTokens receives a message for each invalid item
   * @return true if this is valid */
  public boolean validate( final List<String> invalidTokens )
  {
    // Stops at the first invalid token, so a call adds at most one "not recognized" message.
    for( String token : this.getTokens() )
    {
      if( !this.validateItem( token, invalidTokens ) )
      {
        return false;
      }
    }
    return true;
  }

  /** Check an item against the valid tokens */
  protected final boolean validateItem( final String item, final List<String> invalidTokens )
  {
    if( this.getValidTokenMap().containsKey( item ) )
    {
      return this.validateItemAfter( item, invalidTokens );
    }
    else
    {
      invalidTokens.add( String.format( "EquipmentType [%s] not recognized", item ) );
      return false;
    }
  }


  /** Validate the equipment after token validation passes. If a token is the source of an
   * invalid state, add to the invalid matches. Override if something needs to be
   * or shouldn't be checked.
   * @param item eq to check
   * @param invalidTokens unrecognized codes found
   * @return true if no error or tokens could not be checked
   */
  abstract boolean validateItemAfter( final String item, final List<String> invalidTokens );


  /** Add a single item to item list.
   * @param value Text to be added
   * @return true if further additions should stop
   */
  protected boolean assureToken( String value )
  {
    if( !this.containsToken( value ) )
    {
      boolean doNotAdd = this.addItemBefore( value );

      if( doNotAdd )
      {
        return true;
      }
      else
      {
        // The token is already in the list, and its event has fired, before addItemAfter runs, so
        // the hook sees it as present.
        this.getTokens().add( value );
        this.pcs.firePropertyChange( value, false, true );
        return addItemAfter( value );
      }
    }
    return false;
  }

  /** Hook for adding item before string is added to string list, return true to inhibit addition.
   * @param value value to be added
   */
  abstract boolean addItemBefore( final String value );
  abstract boolean addItemAfter( final String value );
  abstract boolean removeItemBefore( final String value );


  protected void removeToken( final String token )
  {
    // A true return means the subclass handled the removal. The list is left alone and no event
    // fires here.
    if( this.removeItemBefore( token ) )
    {
      // removal handled by the subclass
    }
    else
    {
      int index = this.getTokens().indexOf( token );
      if( index >= 0 )
      {
        this.getTokens().remove( index );
        this.pcs.firePropertyChange( token, true, false );
      }
    }
  }


  protected boolean containsToken( final String token )
  {
    return this.getTokens().contains( token );
  }


  /**
   * Toggle a single piece of equipment.
   *
   * @param equipment equipment
   * @param has       whether value should be associated
   */
  public void setEquipment( String equipment, boolean has )
  {
    if( has )
    {
      this.assureToken( equipment );
    }
    else
    {
      this.removeToken( equipment );
    }
  }


  /**
   * Parse through a string for individual pieces of equipment. Tokenize it by getting pairs of alphabetic + alphabetic/digit pairs.
   *
   * @param equipment Add all of them.
   */
  public void addEquipment( final String equipment )
  {
    this.addEquipment( Equipment.tokenizeEquipment( equipment ) );
  }


  /**
   * Pull out all the symbols and put them in our list.
   *
   * @param symbols symbols from equipment string
   */
  public void addEquipment( final Iterable<String> symbols )
  {
    for( String s : symbols )
    {
      // A true return from assureToken ends the loop, and the remaining symbols are not added.
      if( this.assureToken( s ) )
      {
        break; // this is a redefinition
      }
    }
  }


  /**
   * Remove the equipment tokens from the string.
   *
   * @param equipment The equipment to be remove
   */
  public void removeEquipment( final String equipment )
  {
    for( String token : Equipment.tokenizeEquipment( equipment ) )
    {
      this.removeToken( token );
    }
  }


  public void replaceEquipment( final Equipment equipment )
  {
    this.replaceEquipment( equipment.toString() );
  }


  /** Remove any tokens that are not in the array, then add missing
   * @param equipment entire equipment
   */
  public void replaceEquipment( final String equipment )
  {
    // When the encoding already matches, nothing changes and no events fire.
    if( this.toString().equals( equipment ) )
    {
      return;
    }
    // Tested against the input's symbols, not its raw text: J is not kept for J1, nor b2 taken as
    // missing B2.
    List<String> symbols = Equipment.tokenizeEquipment( equipment );
    // Walks backwards and rechecks the size because one removal can take out more than one token.
    // For example, removing L in IcaoEquipment also removes S.
    for( int i = this.getTokens().size() - 1; i >= 0; i-- )
    {
      if( i >= this.getTokens().size() )
      {
        continue; // an earlier removal also took out other tokens
      }
      String t = this.getTokens().get( i );
      if( !symbols.contains( t ) )
      {
        this.removeToken( t );
      }
    }
    this.addEquipment( equipment );
  }


  /**
   * Parse through a string for individual pieces of equipment. Tokenize it by getting pairs of alphabetic + alphabetic/digit pairs.
   *
   * @param equipment Add all of them.
   * @return string list of tokens and their associated values
   */
  static List<String> tokenizeEquipment( final String equipment )
  {
    ArrayList<String> symbols = new ArrayList<>();
    if( equipment == null )
    {
      return symbols;
    }
    // Each letter starts an upper-cased symbol and takes at most one following digit. Other
    // characters are skipped. Example: "sdE23 g" gives S, D, E2 and G, and the 3 is dropped.
    for( int i = 0; i < equipment.length(); i++ )
    {
      char c = equipment.charAt( i );
      if( Character.isAlphabetic( c ) )
      {
        String s = Character.toString( c ).toUpperCase();
        if( i + 1 < equipment.length() && Character.isDigit( equipment.charAt( i + 1 ) ) )
        {
          s += equipment.charAt( ++i );
        }
        symbols.add( s );
      }

    }
    return symbols;
  }

  @Override
  public abstract String toString();


  /**
   * Load set with the symbols of the valid tokens in the given index range
   *
   * @param beginIncl    inclusive index
   * @param endIncl inclusive index
   * @return associated matching tokens
   */
  protected HashSet<String> loadSet( final int beginIncl, final int endIncl )
  {
    // Both bounds are inclusive: loadSet(2, 4) collects the symbols at indexes 2, 3 and 4.
    HashSet<String> validEquip = new HashSet<>( endIncl - beginIncl + 1 );
    for( int i = beginIncl; i < endIncl + 1; i++ )
    {
      validEquip.add( this.getValidTokenArray()[i].getSymbol() );
    }
    return validEquip;
  }


  /**
   * Check whether equipment is contained within a set.
   *
   * @param item String token
   * @param mutuallyExclusive set of mutually exclusive tokens
   * @return whether item is in mutuallyExclusive. If it is, remove all the others from the tokens
   */
  protected boolean removeMutuallyExclusive( String item, Collection<String> mutuallyExclusive )
  {
    try
    {
      if( !mutuallyExclusive.contains( item ) )
      {
        return false;
      }
    }
    catch( Exception e )
    {
      Log.e( "ICAO", String.format( "Unexpected Error [%s]", e.getMessage() ) );
    }
    // The item is in the set, so every other member is removed and the item is kept.
    for( String s : mutuallyExclusive )
    {
      if( !s.equals( item ) )
      {
        this.removeToken( s );
      }
    }
    return true;
  }


  /** Determine whether this equipment contains all entries
   * @param set set of string tokens
   * @return whether all resolved to true */
  protected boolean containsAll( final Collection<String> set )
  {
    // An empty collection gives true.
    for( String s : set )
    {
      if( !this.getTokens().contains( s ) )
      {
        return false;
      }
    }
    return true;
  }


  abstract Token[] getValidTokenArray();


  protected HashMap<String, Token> getValidTokenMap()
  {
    // The map is built once, on first use, never during construction, when a subclass's array
    // field is still unset. A later duplicate symbol overwrites an earlier one.
    if( this.validTokens == null )
    {
      validTokens = new HashMap<>( this.getValidTokenArray().length );
      for( Token t: this.getValidTokenArray() )
      {
        this.validTokens.put( t.getSymbol(), t );
      }
    }
    return validTokens;
  }


  /** Accessor to underlying list of tokens.
   * @return List of tokens */
  public final List<String> getTokens()
  {
    // This is the live list. Changes made through it skip the hooks and fire no events.
    return this.tokens;
  }
}
