package com.eldatia.core.databinding;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Basic DataBinding implementation.
 */
public class DefaultDataBinding implements DataBindingInterface
{
  /**
   * The column name is kept even when no view is bound.
   */
  protected String column;
  protected View view = null;
  protected DataBindingInterface.ViewType viewType = null;

  /**
   * Default constructor.
   *
   * @param column column name
   * @param viewId ID of the view to bind
   * @param view view containing the view to bind
   * @param viewType type that the bound view should be treated as
   */
  protected DefaultDataBinding( final String column, final int viewId, final View view, final DataBindingInterface.ViewType viewType )
  {
    // The parent view must be non-null. A child id that is not found yields a null view and an
    // unbound binding.
    this( column, view.findViewById( viewId ), viewType );
  }


  /**
   * Default constructor. Auto-detects view type from the view type itself.
   *
   * @param column column name
   * @param viewId ID of the view to be binded
   * @param view view containing the view to be binded
   */
  public DefaultDataBinding( final String column, final int viewId, final View view )
  {
    this( column, view.findViewById( viewId ) );
  }


  /**
   * Default constructor. Auto-detects view type from the view type itself.
   *
   * @param column column name
   * @param view View to bind
   */
  public DefaultDataBinding( final String column, final View view )
  {
    this( column, view, DefaultDataBinding.getViewTypeFromView( view ) );
  }


  /**
   * Default constructor.
   *
   * @param column column name
   * @param view View to bind
   * @param viewType type that the parameter view should be treated as
   */
  protected DefaultDataBinding( final String column, final View view, final DataBindingInterface.ViewType viewType )
  {
    this.column = column;
    // A null view leaves both view and viewType null, so the switch never runs on a null type from
    // the auto-detecting constructors. A non-null view with a null type throws
    // NullPointerException here.
    if( view != null )
    {
      this.view = view;
      switch( viewType )
      {
        case TEXTVIEW:
        case SPINNER:
          this.viewType = viewType;
          break;
        default:
          throw new RuntimeException( String.format( "Unexpected value: [%s]", viewType ) );
      }
    }
  }


  @Override public String getColumnName()
  {
    return this.column;
  }


  /**
   * Derive the view type from the view.
   *
   * @param view view from parameter
   * @return type type of underlying view, or null if there is no view
   */
  static ViewType getViewTypeFromView( final View view )
  {
    if( view == null )
    {
      return null;
    }

    DataBindingInterface.ViewType viewType = null;

    if( view instanceof Spinner )
    {
      viewType = DataBindingInterface.ViewType.SPINNER;
    }
    else if( view instanceof TextView )
    {
      viewType = DataBindingInterface.ViewType.TEXTVIEW;
    }
    else
    {
      // Only a Spinner or a TextView, or a subclass of either, can be bound. Any other view fails
      // at construction.
      throw new RuntimeException( String.format( "Unexpected view type: [%s]", view.getClass().getCanonicalName() ) );
    }
    return viewType;
  }


  /**
   * Get the value in the view: the text of a TextView or the selected item id of a Spinner.
   *
   * @return The value in the associated view
   * @throws IllegalStateException Developer error, unexpected view type
   */
  @Override public Object getViewValue()
  {
    try
    {
      // With no bound view, viewType is null and this switch throws NullPointerException, which is
      // logged and rethrown.
      switch( this.viewType )
      {
        case TEXTVIEW:
        {
          final CharSequence returnValue;
          final CharSequence cs = ( (TextView)this.getView() ).getText();
          // A TextView value is never null: missing or empty text comes back as "".
          if( cs == null || cs.length() == 0 )
          {
            returnValue = "";
          }
          else
          {
            returnValue = cs;
          }
          return returnValue;
        }
        case SPINNER:
        {
          // Returns a boxed Long holding the adapter's item id, not the selected position that
          // setValueOnView takes.
          return ( (Spinner)this.getView() ).getSelectedItemId();
        }
        default:
          throw new IllegalStateException( String.format( "Unexpected value: [%s]", this.viewType ) );
      }
    }
    catch( Exception e )
    {
      Log.e( "ICAO", String.format( "Unexpected exception [%s] in getViewValue() message [%s]", e.getClass().getCanonicalName(), e.getMessage() ) );
      throw e;
    }
  }


  public View getView()
  {
    return this.view;
  }


  /**
   * Retrieve a value of the column.
   *
   * @param cursor SQLite database cursor
   * @return value of column in database: an Integer for a Spinner, otherwise the trimmed String
   */
  @Override public Object getColumnValue( final Cursor cursor )
  {
    try
    {
      final int columnIndex = cursor.getColumnIndex( this.getColumnName() );
      // With no bound view, the column is still read as a trimmed String, with null mapped to "".
      if( this.viewType == null )
      {
        final String s = cursor.getString( columnIndex );
        return s == null ? "" : s.trim();
      }
      else
      {
        switch( this.viewType )
        {
          case SPINNER:
            return cursor.getInt( columnIndex );
          case TEXTVIEW:
          {
            String s = cursor.getString( columnIndex );
            return s == null ? "" : s.trim();
          }
          default:
            throw new RuntimeException( String.format( "Unexpected value: [%s]", this.viewType ) );
        }
      }
    }
    catch( Exception e )
    {
      Log.e( "ICAO", String.format( "Unexpected exception [%s] in getColumnValue() message [%s]", e.getClass().getCanonicalName(), e.getMessage() ) );
      throw e;
    }
  }


  @Override public void setColumnOnView( final Cursor cursor )
  {
    this.setValueOnView( getColumnValue( cursor ) );
  }


  /**
   * Set the value on the view.
   *
   * @param value value to set on view
   * @throws IllegalStateException Developer error, unexpected view type
   */
  @Override public void setValueOnView( Object value )
  {
    // A binding whose view was not found does nothing here rather than failing.
    if( this.getView() == null )
    {
      return;
    }
    try
    {
      switch( this.viewType )
      {
        case TEXTVIEW:
          ( (TextView)this.getView() ).setText( (String)value );
          break;
        case SPINNER:
          ( (Spinner)this.getView() ).setSelection( (Integer)value );
          break;
        default:
          throw new IllegalStateException( String.format( "Unexpected value: [%s]", this.viewType ) );
      }
    }
    catch( Exception e )
    {
      Log.e( "ICAO", String.format( "Unexpected exception type [%s] in setValueOnView( Object value ) message [%s]", e.getClass().getCanonicalName(), e.getMessage() ) );
      throw e;
    }
  }
}
