/*
 * Checks that DefaultDataBinding copies a cursor column onto its view and reads the view back,
 * both for a TextView, which holds text, and for a Spinner, which holds a selected position. The
 * cursor has to be on a row before setColumnOnView reads it.
 */
package com.eldatia.core.databinding;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.MatrixCursor;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataBindingTest {

	@Test
	public void columnsBoundToViewsAndBack() {
		Context ctx = RuntimeEnvironment.getApplication();
		MatrixCursor c = new MatrixCursor(new String[] {"name", "kind"});
		// The padded name must reach the text view trimmed, and the kind 2 must become the
		// spinner's selected position.
		c.addRow(new Object[] {" N123AB ", 2});
		// A new MatrixCursor sits before its first row, so without this move the bindings would
		// have no row to read.
		c.moveToFirst();

		TextView text = new TextView(ctx);
		DefaultDataBinding name = new DefaultDataBinding("name", text);
		name.setColumnOnView(c);
		assertEquals("N123AB", text.getText().toString());
		text.setText("N9");
		assertEquals("N9", name.getViewValue().toString());

		Spinner spinner = new Spinner(ctx);
		// The adapter has three items, so position 2 taken from the cursor is in range.
		spinner.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, new String[] {"A", "B", "C"}));
		DefaultDataBinding kind = new DefaultDataBinding("kind", spinner);
		kind.setColumnOnView(c);
		assertEquals(2, spinner.getSelectedItemPosition());
		spinner.setSelection(1);
		// The spinner's value comes back as a Long position, so the expected value is written 1L;
		// an int 1 would not be equal.
		assertEquals(1L, kind.getViewValue());

		// a binding whose view is missing still reads its column
		assertEquals("N123AB", new DefaultDataBinding("name", null).getColumnValue(c));
	}
}
