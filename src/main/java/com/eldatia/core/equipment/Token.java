package com.eldatia.core.equipment;

/**
 * Immutable pair of an entry symbol and its human-readable decode.
 */
public class Token {
	
	private String symbol;
    private String decode;
	
	/**
	 * Create a new Token from the relevant symbol and decode string
	 * @param symbol The symbol for use in entry forms
	 * @param decode The human-readable decode
	 */
    public Token(String symbol, String decode){
		this.symbol = symbol;
		this.decode = decode;
	}

    /**
     * Produces text such as "B2:  RNAV 5: GNSS", with two spaces after the first colon.
     */
    public String toString() {
        return String.format("%s:  %s", getSymbol(), getDecode());
    }

    /**
     * Gets the symbol for this Token
     * @return The symbol of this Token
     */
	public String getSymbol() {
		return symbol;
	}
	
	
	/**
	 * Gets the human decode for this Token
	 * @return The human-readable string decode
	 */
	public String getDecode() {
		return decode;
	}
}
