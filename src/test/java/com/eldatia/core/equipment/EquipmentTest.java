/*
 * Exercises the flight plan equipment classes: item 10a codes (IcaoEquipment), item 10b
 * surveillance codes, PBN codes (RnavRnpEquipment) and the item 18 text (OtherInfo). Each class is
 * built from a code string, changed with add, remove and replace, and checked through toString,
 * getTokens and validate. The validate method reports through the list it is given.
 */
package com.eldatia.core.equipment;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EquipmentTest {

	@Test
	public void item10aParsedAndPrinted() {
		// Lower-case input is accepted, and toString prints it in upper case.
		IcaoEquipment e = new IcaoEquipment("sdg");
		// S stands for L, O and V, which are held but not printed
		assertTrue(e.getTokens().containsAll(List.of("S", "L", "O", "V", "D", "G")));
		assertEquals("SDG", e.toString());
		// removing a part of S drops S and keeps the other parts
		e.removeEquipment("L");
		// The parts left over from S print in alphabetical order after the other codes.
		assertEquals("DGOV", e.toString());
		// L, O and V together make S again
		e.addEquipment("L");
		assertEquals("SDG", e.toString());
		// N clears the rest, and anything added after it drops N
		e.addEquipment("N");
		assertEquals(List.of("N"), e.getTokens());
		e.addEquipment("R");
		assertEquals("R", e.toString());
		// N in the same input string wins over every other code in it.
		assertEquals("N", new IcaoEquipment("SDGN").toString());
		e.replaceEquipment("SW");
		assertEquals("SW", e.toString());
		// a plan's old bare J gives way to J1
		e.replaceEquipment("SWJ");
		e.replaceEquipment("SWJ1");
		assertTrue(e.validate(new ArrayList<>()));
	}

	@Test
	public void item10bExclusiveModes() {
		SurveillanceEquipment e = new SurveillanceEquipment("CB1U1");
		e.addEquipment("SB2");
		// SB2 displaces both C and B1, so only one code of each exclusive kind remains, while U1
		// is kept.
		assertEquals("SB2U1", e.toString());
		e.addEquipment("U2V1");
		// U2 displaces U1 in the same way, and V1 is simply added.
		assertEquals("SB2U2V1", e.toString());
		List<String> errors = new ArrayList<>();
		assertTrue(new SurveillanceEquipment("LB2D1G1").validate(errors));
		assertTrue(errors.isEmpty());
	}

	@Test
	public void pbnGroups() {
		RnavRnpEquipment e = new RnavRnpEquipment("B1D2");
		// The group B1 is held as its members B2 to B6, yet toString prints it as B1.
		assertTrue(e.getTokens().containsAll(List.of("B2", "B3", "B4", "B5", "B6")));
		assertEquals("B1D2", e.toString());
		// dropping a member drops its group
		e.removeEquipment("B3");
		assertEquals("B2B4B5B6D2", e.toString());
		// all members make the group
		e.addEquipment("B3");
		assertEquals("B1D2", e.toString());
		// exclusive pairs
		e.addEquipment("S1A1");
		e.addEquipment("S2L1");
		// S2 has displaced S1 and L1 has displaced A1, so each exclusive pair keeps only the code
		// added last.
		assertEquals("B1D2L1S2", e.toString());
		// a code in lower case is the same code: only S1 makes way for S2
		e = new RnavRnpEquipment("D2S1");
		List<String> changed = new ArrayList<>();
		e.addPropertyChangeListener(ev -> changed.add(ev.getPropertyName()));
		e.replaceEquipment("d2s2");
		// Only the codes that change fire events: S1 is removed, then S2 is added, and D2 stays
		// silent.
		assertEquals(List.of("S1", "S2"), changed);
	}

	@Test
	public void item18RoutesPrefixes() {
		OtherInfo o = new OtherInfo("pbn/b1 per/c rmk/tcas equipped");
		assertEquals("B1", o.getValue(OtherInfo.PBN_PFX));
		// Values are upper-cased, and this one keeps the space that stood before the next item.
		assertEquals("C ", o.getValue(OtherInfo.PER_PFX));
		assertEquals("TCAS EQUIPPED", o.getValue("RMK/"));
		assertTrue(o.getPbnEquipment().getTokens().contains("B4"));
		// A blank value removes the item, so getValue gives null for it afterwards.
		o.setValue("RMK/", " ");
		assertNull(o.getValue("RMK/"));
		// The test doesn't rely on the order of the items in toString, so both strings are sorted
		// word by word before they are compared.
		assertEquals("PBN/B1 PER/C", sorted(o.toString()));
		o.replaceContent("DOF/261215");
		assertEquals("DOF/261215", o.toString());
	}

	/**
	 * It splits on single spaces, so it only suits strings without doubled spaces.
	 */
	private static String sorted(String s) {
		String[] parts = s.split(" ");
		java.util.Arrays.sort(parts);
		return String.join(" ", parts);
	}

	@Test
	public void validateRejectsUnknownSymbol() {
		List<String> errors = new ArrayList<>();
		// An unknown letter makes validate return false and add one message that names the letter.
		assertFalse(new IcaoEquipment("SQ").validate(errors));
		assertEquals(List.of("EquipmentType [Q] not recognized"), errors);
	}
}
