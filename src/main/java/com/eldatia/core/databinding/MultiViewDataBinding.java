package com.eldatia.core.databinding;

import android.database.Cursor;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Bind multiple views to a single column
 */
public abstract class MultiViewDataBinding extends DefaultDataBinding
{
  private View[] viewArray;


  /**
   * Construct a row binding from column, view + view ids
   *
   * @param column column name
   * @param parent parent view from the view set
   * @param viewIdSet set of view IDs easy to call from a layout XML
   */
  public MultiViewDataBinding( final String column, final View parent, final int... viewIdSet )
  {
    this( column, MultiViewDataBinding.buildTextViewArray( parent, viewIdSet ) );
  }


  /**
   * Construct a row binding from column + views
   *
   * @param column column name
   * @param viewSet views correlating to column
   */
  public MultiViewDataBinding( final String column, final View... viewSet )
  {
    // Passing null leaves the single-view fields unbound, so the inherited setValueOnView does
    // nothing and subclasses work from the view array.
    super( column, null );
    this.setViewArray( viewSet );
  }


  /**
   * Build view array from parent + view ID roster.
   *
   * @param parent view holding view references
   * @param textViewIds all view IDs, child views of parent
   * @return array of views
   */
  private static View[] buildTextViewArray( final View parent, final int... textViewIds )
  {
    View[] views = new View[textViewIds.length];
    for( int i = 0; i < textViewIds.length; i++ )
    {
      // Entries keep the order of the ids, so index i in getTextViewAt and getSpinnerAt matches
      // the i-th id. An id that is not found gives a null entry.
      views[i] = parent.findViewById( textViewIds[i] );
    }
    return views;
  }


  /**
   * Get the TextView at the index specified in the constructor.
   *
   * @param index index of View at constructor call time
   * @return retrieved typecasted to TextView
   */
  public TextView getTextViewAt( int index )
  {
    // Throws ClassCastException if the view at index is not a TextView, and
    // ArrayIndexOutOfBoundsException outside the array.
    return (TextView)this.getViewArray()[index];
  }


  /**
   * Get the Spinner at the index specified in the constructor.
   *
   * @param index index of View at constructor call time
   * @return retrieved typecasted to Spinner
   */
  public Spinner getSpinnerAt( int index )
  {
    return (Spinner)this.getViewArray()[index];
  }


  @Override public abstract void setColumnOnView( Cursor cursor );


  /**
   * Unbind value.
   *
   * @return value of the bound views
   */
  @Override public abstract Object getViewValue();


  public View[] getViewArray()
  {
    return viewArray;
  }


  public void setViewArray( final View[] viewArray )
  {
    // Stores the array as given, without copying it.
    this.viewArray = viewArray;
  }
}
