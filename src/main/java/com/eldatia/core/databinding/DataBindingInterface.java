/*
 * A two-way binding of one cursor column to a text view or spinner: getColumnValue and
 * setColumnOnView read from a cursor, and getViewValue and setValueOnView read and set the view.
 */
package com.eldatia.core.databinding;

import android.database.Cursor;

/**
 * Binds one cursor column to a view: read from the cursor onto the view, and back.
 */
public interface DataBindingInterface
{
  enum ViewType
  {
    TEXTVIEW, SPINNER
  }

  String getColumnName();

  Object getViewValue();

  Object getColumnValue( Cursor cursor );

  void setColumnOnView( Cursor cursor );

  void setValueOnView( Object value );
}
