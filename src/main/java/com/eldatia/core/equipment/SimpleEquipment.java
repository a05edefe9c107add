/*
 * Equipment whose name and list of valid tokens are supplied by the caller. All of its hooks
 * return false without acting, so no token affects another. setEquipment replaces the current
 * code, and toString lists present tokens in the supplied array's order.
 */
package com.eldatia.core.equipment;

import java.util.List;

public class SimpleEquipment extends Equipment {

	private Token[] validTokenArray;
	private String name;
	
	public SimpleEquipment(String name, Token[] validTokenArray) {
		this.name = name;
		this.validTokenArray = validTokenArray;
	}

	public void setEquipment(String equipmentCode) {
		// Skipping an unchanged code avoids removing and re-adding the same tokens.
		if (toString().equals(equipmentCode))
    		return;
		removeEquipment(toString());
		addEquipment(equipmentCode);
    }

	boolean addItemAfter(String item) {
		return false;
	}

	boolean addItemBefore(String item) {
		return false;
	}

	boolean removeItemBefore(String item) {
		return false;
	}

	boolean validateItemAfter(String item, List<String> invalidTokens) {
		return false;
	}

	public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Token token : getValidTokenArray()) {
            String tokenToCheck = token.getSymbol();
            if (containsToken(tokenToCheck))
                sb.append(tokenToCheck);
        }
        return sb.toString();
    }
	
	public String getName() {
		return name;
	}
	
	Token[] getValidTokenArray() {
		return validTokenArray;
	}
}
