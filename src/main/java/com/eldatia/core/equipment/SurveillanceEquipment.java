/*
 * Holds transponder and ADS surveillance codes. Within each exclusive set, a newly added code
 * displaces the one already present. N means none: adding N removes every other token, and adding
 * anything else removes N. The string form lists present codes in the table's order.
 */
package com.eldatia.core.equipment;

import java.util.HashSet;
import java.util.List;

public class SurveillanceEquipment extends Equipment {

	// Only allow certain values:
	private Token [] validTokenArray =
		{
		new Token("N", "Nil -- clears all current equipment"),
		new Token("A", "Mode A"),
		new Token("C", "Mode A/C"),
		new Token("E", "Mode S, ID, Alt, and Squitter"),
		new Token("H", "Mode S, ID, Alt, and Enhanced Squitter"),
		new Token("I", "Mode S, ID, no Alt"),
		new Token("L", "Mode S, ID, Alt, Squitter, and Enhanced Surv"),
		new Token("P", "Mode S, Alt, and no ID"),
		new Token("S", "Mode S, ID, and Alt"),
		new Token("X", "Mode S, no ID, and no Alt"),
		new Token("B1", "ADS-B, 1090 mHz Out"),
		new Token("B2", "ADS-B, 1090 mHz Out and In"),
		new Token("U1", "ADS-B, 978 mHz Out"),
		new Token("U2", "ADS-B, 978 mHz Out and In"),
		new Token("V1", "ADS-B, VDL Mode 4 Out"),
		new Token("V2", "ADS-B, VDL Mode 4 Out and In"),
		new Token("D1", "ADS-C, FANS"),
		new Token("G1", "ADS-C, ATN")
		};
	
	
	/**
	 * Positions 1 to 9 are the Mode tokens A to X. Positions 10-11, 12-13 and 14-15 pair the 1090,
	 * 978 and VDL variants. D1 and G1 belong to no exclusive set.
	 */
	private HashSet<String> mutualExclMode = loadSet(1,9);
	private HashSet<String> mutualExcl1090 = loadSet(10,11);
	private HashSet<String> mutualExcl978 = loadSet(12,13);
	private HashSet<String> mutualExclVDL = loadSet(14,15);
	
	public SurveillanceEquipment() {
		super();
	}

	public SurveillanceEquipment(String equipmentCode) {
		this();
		// Any N in the code, e.g. "NSB1", reduces it to "N" alone, so the other letters are
		// ignored.
		if (equipmentCode.contains("N"))
			equipmentCode = "N";
		addEquipment(equipmentCode);
	}

	boolean addItemAfter(String item) {
		// Deal with "None"
    	if ("N".equals(item)){
    		// Walking from the end keeps the lower indices valid as tokens are removed.
    		for(int i = getTokens().size()-1; i >= 0; i--){
    			String current = getTokens().get(i);
    			if (!"N".equals(current))
    				removeToken(current);
    		}
    	}
    	else if (!removeMutuallyExclusive(item, mutualExclMode)
    			&& !removeMutuallyExclusive(item, mutualExcl1090)
    			&& !removeMutuallyExclusive(item, mutualExcl978))
    		removeMutuallyExclusive(item, mutualExclVDL);
    	
    	// Runs for every other item, including D1 and G1, so any real code clears N.
    	if (!"N".equals(item))
    		removeToken("N");
		return false;
	}

	boolean addItemBefore(String item) {
		return false;
	}

	public boolean validateItemAfter(String item, List<String> invalidTokens) {
		return true;
	}

	boolean removeItemBefore(String item) {
		return false;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Token token : getValidTokenArray()){
			String tokenToCheck = token.getSymbol();
			if (containsToken(tokenToCheck))
				sb.append(tokenToCheck);
		}
		return sb.toString();
	}
	
	Token[] getValidTokenArray() {
		return validTokenArray;
	}
}
