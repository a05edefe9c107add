/*
 * Tracks a set of RNAV and RNP capability codes and keeps each group code consistent with its
 * members. Each family has a group code (B1, C1, D1, O1) that stands for its full member list.
 * Adding the group code adds every member, and adding the last missing member adds the group code.
 * Removing any member first removes the group code. Before an add, S1/S2 and A1/L1 act as pairs
 * that displace each other, and toString prints a present group code in place of its members.
 */
package com.eldatia.core.equipment;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class RnavRnpEquipment extends Equipment {

	private Token [] validTokenArray =
		{
		new Token("A1", "RNAV 10 (RNP 10)"),
		
		new Token("B1", "RNAV 5: GNSS, DME/DME, VOR?DME, INS or IRS, LORAN-C"),
		new Token("B2", "RNAV 5: GNSS"),
		new Token("B3", "RNAV 5: DME DME"),
		new Token("B4", "RNAV 5: VOR DME"),
		new Token("B5", "RNAV 5: INS or IRS"),
		new Token("B6", "RNAV 5: LORAN-C"),
		
		new Token("C1", "RNAV 2: GNSS, DME/DME, DME/DME/IRU"),
		new Token("C2", "RNAV 2: GNSS"),
		new Token("C3", "RNAV 2: DME/DME"),
		new Token("C4", "RNAV 2: DME/DME/IRU"),
		
		new Token("D1", "RNAV 1: GNSS, DME/DME, DME/DME/IRU"),
		new Token("D2", "RNAV 1: GNSS"),
		new Token("D3", "RNAV 1: DME/DME"),
		new Token("D4", "RNAV 1: DME/DME/IRU"),
		
		new Token("O1", "RNP 1: GNSS, DME/DME, DME/DME/IRU"),
		new Token("O2", "RNP 1: GNSS"),
		new Token("O3", "RNP 1: DME/DME"),
		new Token("O4", "RNP 1: DME/DME/IRU"),
		
		new Token("L1", "RNP approach w/ Baro VNAV"),
		new Token("S1", "RNP approach w/ RF"),
		new Token("S2", "RNP approach wo/ RF")
		};
	
	/**
	 * Positions 2 to 6 of validTokenArray, B2 to B6. The array is declared above these sets, so it
	 * is already filled when their initializers run.
	 */
	private HashSet<String> rnav5 = loadSet(2,6);
	
	private HashSet<String> rnav2 = loadSet(8,10);
	
	private HashSet<String> rnav1 = loadSet(12,14);
	
	private HashSet<String> rnp1 = loadSet(16,18);
	
	private HashSet<String> mutualExclRnpApproach = loadSet(20,21);
	
	private HashSet<String> mutualExclRnpRnav;
	
	public RnavRnpEquipment() {
		super();
		// A1 (position 0) and L1 (position 19) form the second pair that displace each other.
		mutualExclRnpRnav = new HashSet<String>(2);
		mutualExclRnpRnav.add(getValidTokenArray()[0].getSymbol());
		mutualExclRnpRnav.add(getValidTokenArray()[19].getSymbol());
	}
	
	public RnavRnpEquipment(String equipmentCode) {
		this(tokenizeEquipment(equipmentCode));
	}

	public RnavRnpEquipment(Iterable<String> tokenList) {
		this();
		addEquipment(tokenList);
	}
	
	public RnavRnpEquipment clone() {
		return new RnavRnpEquipment(this.getTokens());
	}
	
	boolean addItemBefore(String item) {
		// The A1/L1 pair is tried only when the S1/S2 call returns false.
		if (!removeMutuallyExclusive(item, mutualExclRnpApproach))
			removeMutuallyExclusive(item, mutualExclRnpRnav);
		return false;
	}

	boolean addItemAfter(String item) {
		// The chain stops at the first family whose letter matches the item, so at most one group
		// is checked. A1, L1, S1 and S2 match none of them.
		if(testSuperSet(item, "B1", rnav5))
			;
		else if (testSuperSet(item, "C1", rnav2))
			;
		else if (testSuperSet(item, "D1", rnav1))
			;
		else if (testSuperSet(item, "O1", rnp1))
			;
		return false;
	}

	private boolean testSuperSet(String item, String group, Collection<String> subSet) {
		// Returns true on any letter match, even when neither branch acts, e.g. adding B3 while B5
		// is absent. Example: adding B6 while B2 to B5 are present makes containsAll true, so B1
		// is added too.
		if (item.charAt(0) != group.charAt(0)) return false;
		if (item.equals(group))
			for(String member: subSet)
				assureToken(member);
		else if (containsAll(subSet))
			assureToken(group);
		return true;
	}

	public boolean validateItemAfter(String item, List<String> invalidTokens) {
		return true;
	}

	boolean removeItemBefore(String item) {
		// Removing B1 itself leaves B2 to B6 in place, since B1 is not in rnav5.
		if		(rnav5.contains(item)) 	removeToken("B1");
		else if (rnav2.contains(item)) removeToken("C1");
		else if (rnav1.contains(item)) removeToken("D1");
		else if (rnp1.contains(item))  removeToken("O1");
		return false;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Token token : getValidTokenArray()) {
			String symbol = token.getSymbol();
			// While B1 is present, B2 to B6 are skipped, so A1 with B1 to B6 prints as "A1B1".
			// Output follows the array order, not the order in which tokens were added.
			if (symbol.startsWith("B") && !"B1".equals(symbol) && containsToken("B1"))
				continue;
			else if (symbol.startsWith("C") && !"C1".equals(symbol) && containsToken("C1"))
				continue;
			else if (symbol.startsWith("D") && !"D1".equals(symbol) && containsToken("D1"))
				continue;
			else if (symbol.startsWith("O") && !"O1".equals(symbol) && containsToken("O1"))
				continue;
			if (containsToken(symbol))
				sb.append(symbol);
		}
					
		return sb.toString();
	}
	
	Token[] getValidTokenArray() {
		return validTokenArray;
	}

}
