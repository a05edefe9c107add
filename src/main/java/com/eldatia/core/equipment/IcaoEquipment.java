/*
 * Keeps a set of ICAO equipment tokens, checked against a fixed symbol table, and uses the base
 * class hooks to enforce the N and S rules. Adding N clears every other token, and adding any
 * other token drops N. S stands for L, O and V together: adding S adds all three, holding all
 * three adds S, and removing one of them first removes S. toString writes the tokens in table
 * order, leaves out L, O and V when S is held, and returns N when no tokens are held.
 */
package com.eldatia.core.equipment;

import java.util.List;

/**
 * ICAO equipment codes.
 */
public class IcaoEquipment extends Equipment
{
  // token: description
  private Token validTokenArray[] = {
    new Token( "N", "Nil -- clears all current equipment" ),
    new Token( "S", "Standard: VOR, ILS, VHF Radio Comm" ),
    new Token( "A", "GBAS Landing System" ),
    new Token( "B", "LPV (APV/SBAS)" ),
    new Token( "C", "LORAN" ),
    new Token( "D", "DME" ),
    new Token( "E1", "FMC Waypoint Reporting (FMC WPR)" ),
    new Token( "E2", "Flight Information Services (D-FIS)" ),
    new Token( "E3", "Pre-departure Clearance (PDC)" ),
    new Token( "F", "ADF - Automatic Direction Finder" ),
    new Token( "G", "GNSS - Global Navigation Satellite System" ),
    new Token( "H", "HF RTF - High Frequency Radio Telephone" ),
    new Token( "I", "Inertial Navigation" ),
    new Token( "J1", "ATN VDL Mode 2" ),
    new Token( "J2", "FANS 1/A HFDL" ),
    new Token( "J3", "FANS 1/A HFDL VDL Mode A" ),
    new Token( "J4", "FANS 1/A HFDL VDL Mode Z" ),
    new Token( "J5", "FANS 1/A MSAT" ),
    new Token( "J6", "FANS 1/A MTSAT" ),
    new Token( "J7", "ATN VDL Mode 3" ),
    new Token( "K", "MLS" ),
    new Token( "L", "ILS" ),
    new Token( "M1", "ATC RTF INMARSAT" ),
    new Token( "M2", "ATC RTF MTSAT" ),
    new Token( "M3", "ATC RTF Iridium" ),
    new Token( "O", "VOR" ),
    new Token( "R", "RNAV/RNP Capable (PBN)" ),
    new Token( "T", "TACAN" ),
    new Token( "U", "UHF Radio Comm" ),
    new Token( "V", "VHF Radio Comm" ),
    new Token( "W", "RVSM" ),
    new Token( "X", "MNPS" ),
    new Token( "Y", "VHR 8.33 kHz Radio Channel Spacing" ),
    new Token( "Z", "Other" ),
  };


  public IcaoEquipment()
  {
  }


  public IcaoEquipment( String equipment )
  {
    this();
    // Any N in the input reduces it to N alone, so "SDN" adds only N.
    this.addEquipment( equipment.contains( "N" ) ? "N" : equipment );
  }


  @Override boolean addItemAfter( final String value )
  {
    if( "N".equals( value ) )
    {
      // The loop walks backward so that removing by index does not skip the entries that follow.
      for( int i = this.getTokens().size() - 1; i >= 0; i-- )
      {
        if( i >= this.getTokens().size() )
        {
          continue; // an earlier removal also took out other tokens
        }
        String t = this.getTokens().get( i );
        if( !"N".equals( t ) )
        {
          this.removeToken( t );
        }
      }
    }
    else if( "S".equals( value ) )
    {
      // these are implicitly included in S
      this.assureToken( "L" );
      this.assureToken( "O" );
      this.assureToken( "V" );
    }
    else if( this.containsToken( "L" ) && this.containsToken( "O" ) && this.containsToken( "V" ) )
    {
      // Adding the last of L, O and V adds S. The nested addItemAfter("S") then finds L, O and V
      // already held, so the recursion stops there.
      this.assureToken( "S" );
    }
    if( !"N".equals( value ) )
    {
      // This runs after the S handling, so S added through L, O and V also clears N.
      this.removeToken( "N" );
    }
    // Returning false lets addEquipment go on to the next symbol.
    return false;
  }


  @Override boolean removeItemBefore( final String value )
  {
    if( "L".equals( value ) || "O".equals( value ) || "V".equals( value ) )
    {
      // remove S if one of its parts is being removed
      this.removeToken( "S" );
    }
    // Returning false lets the base removeToken still remove the value itself.
    return false;
  }


  @Override
  public String toString()
  {
    if( this.getTokens().size() == 0 )
    {
      return "N";
    }
    else
    {
      StringBuilder sb = new StringBuilder();
      // Walking the table gives a fixed order: held S, L, O, V and D encode as "SD".
      for( Token token : this.getValidTokenArray() )
      {
        String sym = token.getSymbol();
        if( this.containsToken( sym ) )
        {
          if( ( "L".equals( sym ) || "O".equals( sym ) || "V".equals( sym ) ) && this.containsToken( "S" ) )
          {
            // implied
          }
          else
          {
            sb.append( sym );
          }

        }
      }
      return sb.toString();
    }
  }


  @Override boolean addItemBefore( final String value )
  {
    return false;
  }


  @Override Token[] getValidTokenArray()
  {
    return this.validTokenArray;
  }


  @Override boolean validateItemAfter( final String item, final List<String> symbolErrorList )
  {
    // Every recognized token is accepted as it stands.
    return true;
  }
}
