package com.eldatia.core.equipment;

import com.eldatia.core.util.StringUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collection of OTHER field items.
 */
public class OtherInfo
{
  final static int NO_VALUE = 0;
  public final static String PBN_PFX = "PBN/";
  public final static String PER_PFX = "PER/";

  private RnavRnpEquipment pbnEquipment;
  private String perValue;
  private Map<String, String> miscValue = new HashMap<>();
  private static final char WACK = '/';
  /**
   * Matches three upper-case letters and a slash at a word boundary, so "RMK/" matches but "XPBN/"
   * and "ABCD/" do not.
   */
  private static final Pattern prefix = Pattern.compile( "\\b[A-Z]{3}[" + WACK + "]" );
  protected PropertyChangeSupport pcs = new PropertyChangeSupport( this );

  private PropertyChangeListener pbnForwarder = new PropertyChangeListener()
  {
    private String was = ""; // the encoding of the empty PBN equipment

    @Override public void propertyChange( PropertyChangeEvent evt )
    {
      // A token change in the PBN equipment is forwarded under PBN/ with the previous and the new
      // encoding, when the encoding changes.
      String old = was;
      was = getPbnValue();
      pcs.firePropertyChange( PBN_PFX, old, was );
    }
  };


  public OtherInfo()
  {
    // The forwarding listener is registered only here, and every other constructor chains to this
    // one.
    this.pbnEquipment = new RnavRnpEquipment();
    this.getPbnEquipment().addPropertyChangeListener( this.pbnForwarder );
  }

  /** Add a listener for any change done to this
   * @param pcl listener */
  public void addPropertyChangeListener( final PropertyChangeListener pcl )
  {
    this.pcs.addPropertyChangeListener( pcl );
  }

  public void addPropertyChangeListener( String propertyName, PropertyChangeListener listener )
  {
    this.pcs.addPropertyChangeListener( propertyName, listener );
  }

  public void removePropertyChangeListener( PropertyChangeListener listener )
  {
    this.pcs.removePropertyChangeListener( listener );
  }

  public void removePropertyChangeListener( String propertyName, PropertyChangeListener listener )
  {
    this.pcs.removePropertyChangeListener( propertyName, listener );
  }


  /** Copy constructor
   * @param other copy from this */
  public OtherInfo( OtherInfo other )
  {
    // Copies through getValueMap, so PER/ and PBN/ are copied only when not blank.
    this( other.getValueMap() );
  }


  /**
   * @param otherField icdField content. This will be normalized, upper-cased, leading + trailing whitespaces
   *                   stripped.
   *                   if the content starts with PBN/ (after normalizing), the PBN will be set.
   */
  public OtherInfo( String otherField )
  {
    this( parseContent( otherField ) );
  }


  /**
   * @param contentPairs prefix-value pairs to add
   */
  public OtherInfo( final Map<String, String> contentPairs )
  {
    this();
    this.addContent( contentPairs );
  }


  /**
   * @param otherInfo replaces this content
   */
  public void replaceContent( OtherInfo otherInfo )
  {
    this.replaceContent( otherInfo.getValueMap() );
  }


  /**
   * @param value replaces this content
   */
  public void replaceContent( final String value )
  {
    this.replaceContent( parseContent( value ) );
  }

  /** Set contents of this from input map, overwrites anything set.
   * @param map source content of this (exclusively)
   */
  public void replaceContent( final Map<String,String> map )
  {
    // getValueMap returns a fresh map, so clearing keys during the loop is allowed. Keys absent
    // from the input are cleared first, then the input is applied.
    for( String key: this.getValueMap().keySet() )
    {
      if( !map.containsKey( key ) )
      {
        this.setValue( key, "" );
      }
    }
    this.addContent( map );
  }


  /** For each key-value pair add content
   * @param value source string of other info
   */
  public void addContent( final String value )
  {
    this.addContent( parseContent( value ) );
  }

  /** For each key-value pair add content
   * @param map from which to pull content settings settings.
   */
  public void addContent( final Map<String,String> map )
  {
    for( Entry<String,String> entry: map.entrySet() )
    {
      this.setValue( entry );
    }
  }


  /** Generic content setter during parse (OVERWRITES the currently set value!)
   * @param value entry in list of parsed value
   */
  public void setValue( final Entry<String,String>  value )
  {
    this.setValue( value.getKey(), value.getValue() );
  }


  /** Generic content setter during parse.
   * @param key String
   * @param value value
   */
  public void setValue( final String key, final String value )
  {
    // Keys include the trailing slash, as in "PER/". A null key throws NullPointerException.
    switch( key )
    {
      case PER_PFX:
        this.setPerformance( value );
        break;
      case PBN_PFX:
        this.setPbnValue( value );
        break;
      default: // misc or unhandled
        this.setMiscValue( key, value );
        break;
    }
  }


  /** Replace the miscellaneous other info content unless it is unchanged
   * @param value encoded miscellaneous content
   */
  public void replaceMiscOtherInfoValue( final String value )
  {
    // An unchanged encoding returns early, so no change events fire.
    if( this.getMiscOtherInfoEncode().equals( value ) )
    {
      return;
    }
    this.replaceMiscOtherInfoValue( parseContent( value ) );
  }


  /** Replace the miscellaneous other info content
   * @param encoded prefix-value pairs
   */
  public void replaceMiscOtherInfoValue( final Map<String,String> encoded )
  {
    // iterate over a copy, since clearing a value removes it from the map
    for( String key: new HashMap<>( this.getMiscValueMap() ).keySet() )
    {
      if( !encoded.containsKey( key ) )
      {
        this.setValue( key, "" );
      }
    }
    this.addContent( encoded );
  }


  /** Set the value of anything that isn't specifically defined
   * @param key key of already encoded value
   * @param value value after key, separator
   */
  public void setMiscValue( final String key, String value )
  {
    value = stripLeading( value );
    if( StringUtil.isNullOrWhitespace( value ) )
    {
      // A blank value for a key that is not present fires nothing.
      if( this.getMiscValueMap().containsKey( key ) )
      {
        // this is being removed
        PropertyChangeEvent e = new PropertyChangeEvent( this, key, this.getValue( key ), value );
        this.getMiscValueMap().remove( key );
        this.pcs.firePropertyChange( e );
      }
    }
    else
    {
      // Fires only when the stored value actually changes.
      if( !Objects.equals( this.getMiscValueMap().get( key ), value ) )
      {
        PropertyChangeEvent e = new PropertyChangeEvent( this, key, this.getValue( key ), value );
        this.putMiscValue( key, value );
        this.pcs.firePropertyChange( e );
      }
    }
  }

  /** Retrieves a composite representation of the set values for this
   * @return map of key-values of the set values */
  public Map<String,String> getValueMap()
  {
    // Returns a new map on every call. PER/ and PBN/ appear only when not blank.
    Map<String,String> map = new HashMap<>( this.getMiscValueMap().size() + 2 );
    if( !StringUtil.isNullOrWhitespace( this.getPerformance() ) )
    {
      map.put( PER_PFX, this.getPerformance() );
    }
    if( !StringUtil.isNullOrWhitespace( this.getPbnValue() ) )
    {
      map.put( PBN_PFX, this.getPbnValue() );
    }
    map.putAll( this.getMiscValueMap() );
    return map;
  }


  /**
   * Get a value associated with a key, or return null if it is not.
   *
   * @param key key containing some trigraph
   * @return value associated with the key, or null if there isn't
   */
  public String getValue( final String key )
  {
    String s;
    switch( key )
    {
      case PER_PFX:
        s = this.getPerformance();
        break;
      case PBN_PFX:
        s = this.getPbnValue();
        break;
      default:
        // Returns null for a key that is not present.
        s = this.getMiscValueMap().containsKey( key ) ? this.getMiscValueMap().get( key ) : null;
        break;
    }
    return s;
  }


  /**
   * @param pbnValue PBN value
   */
  public void setPbnValue( String pbnValue )
  {
    pbnValue = stripLeading( pbnValue );
    // A value equal to the current encoding changes nothing. Otherwise, change events reach
    // listeners through the forwarding listener registered in the constructor.
    if( Objects.equals( pbnValue, this.getPbnValue() ) )
    {
    }
    else
    {
      this.getPbnEquipment().replaceEquipment( pbnValue );
    }
  }


  private String getPbnValue()
  {
    return this.getPbnEquipment() == null ? null : this.getPbnEquipment().toString();
  }


  private String getPbnEncode()
  {
    String pbn = this.getPbnValue();
    return StringUtil.isNullOrWhitespace( pbn ) ? null : PBN_PFX + pbn;
  }


  /**
   * @param perf performance value
   */
  public void setPerformance( String perf )
  {
    // A null value stays null. Any other value goes through stripLeading, then stripTrailing with
    // ':', and is upper-cased.
    if( perf == null )
    {
      perf = null;
    }
    else
    {
      perf = stripLeading( perf );
      perf = StringUtil.stripTrailing( perf, ':' ).toUpperCase();
    }
    if( Objects.equals( perf, this.getPerformance() ) )
    {
    }
    else
    {
      // The old value is the raw stored field, while the comparison above uses getPerformance.
      PropertyChangeEvent e = new PropertyChangeEvent( this, PER_PFX, this.perValue, perf );
      this.perValue = perf;
      this.pcs.firePropertyChange( e );
    }
  }


  public String getPerformance()
  {
    return StringUtil.stripTrailing( this.perValue, ':' );
  }


  public String getPerformanceEncode()
  {
    String perf = this.getPerformance();
    // An empty performance encodes as null rather than as a bare prefix.
    if( StringUtil.isNullOrEmpty( perf ) )
    {
      return null;
    }
    else
    {
      return PER_PFX + perf;
    }
  }


  /** Put entities which won't be recognized
   * @param entry key-value pair to store
   */
  private void putMiscValue( final Entry<String,String> entry )
  {
    this.putMiscValue( entry.getKey(), entry.getValue() );
  }


  /** Put entities which won't be recognized
   * @param key accepted key
   * @param value value stored for the key
   */
  private void putMiscValue( final String key, final String value )
  {
    this.getMiscValueMap().put( key, value );
  }


  /** Pull together all miscellaneous key-value content
   * @return every field concatenated together */
  public String getMiscOtherInfoEncode()
  {
    if( this.getMiscValueMap() == null )
    {
      return null;
    }
    else
    {
      StringBuilder sb = new StringBuilder();
      // Entries come in HashMap order, so the order of this encoding is not fixed.
      for( Entry<String, String> value : this.getMiscValueMap().entrySet() )
      {
        StringUtil.conditionalAppend( sb, value.getKey() + value.getValue() );
      }
      return sb.toString();
    }
  }


  @Override
  public OtherInfo clone()
  {
    // Copies content only; listeners registered on this object are not carried over.
    return new OtherInfo( this );
  }


  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // The order follows the HashMap and is not fixed.
    for( Entry<String, String> entry : this.getValueMap().entrySet() )
    {
      sb = StringUtil.conditionalAppend( sb, entry.getKey() + entry.getValue() );
    }
    return sb.toString();
  }


  /** Put OTHER field values into a lookup table
   * @param str content of OTHER field
   * @return map of prefix to value
   */
  public static Map<String,String> parseContent( String str )
  {
    // Example: "PBN/B2D2 PER/C RMK/X" maps PBN/ to "B2D2 ", PER/ to "C " and RMK/ to "X". A value
    // keeps the space before the next prefix, and a later duplicate prefix wins. Text before the
    // first prefix is stored under an empty key. Null input throws NullPointerException.
    str = str.trim().toUpperCase();
    Matcher matcher = OtherInfo.prefix.matcher( str.toUpperCase() );
    HashMap<String,String> map = new HashMap<>();
    int start = 0;
    int end = 0;
    while( matcher.find() )
    {
      OtherInfo.addContentValueToMap( map, str, start, end, matcher.start() );
      start = matcher.start();
      end = matcher.end();
    }
    OtherInfo.addContentValueToMap( map, str, start, end, str.length() );
    return map;
  }

  private static void addContentValueToMap( Map<String,String> map, String source, int start, int end, int stop )
  {
    // A prefix followed directly by another prefix or by the end, as PBN/ in "PBN/PER/C", gets no
    // entry.
    if( end >= stop )
    {
      return; // nothing after the prefix
    }
    else
    {
      String key = source.substring( start, end );
      String value = source.substring( end, stop );
      map.put( key, value );
    }
  }


  public static String stripLeading( final String value )
  {
    return StringUtil.stripLeading( value, WACK );
  }


  private Map<String, String> getMiscValueMap()
  {
    return this.miscValue;
  }

  public RnavRnpEquipment getPbnEquipment()
  {
    return pbnEquipment;
  }
}
