package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * A generic regular spinner but able to do something when the spinner has been opened and closed.
 * 
 */
public class PushTagSpinner extends Spinner {

  public PushTagSpinner(Context context) {
    super(context);
  }

  /**
   * True between performClick and the next closeSpinner; setSelection does not clear it.
   */
  private boolean spinnerClicked = false;

  private OnSpinnerEventsListener listener;

  public PushTagSpinner(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public PushTagSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Clears the open flag and notifies the listener, even if the spinner was not open.
   */
  public void closeSpinner() {
    spinnerClicked = false;
    if (listener != null) {
      listener.onSpinnerClosed();
    }
  }

  public boolean isOpened() {
    return spinnerClicked;
  }

  /**
   * Opening the popup takes window focus. Regaining focus while still marked open means the popup
   * closed without a selection, so it is reported as closed here.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);

    if (isOpened() && hasFocus) {
      closeSpinner();
    }
  }

  /**
   * Listener for when the spinner is opened or closed.
   * 
   */
  public interface OnSpinnerEventsListener {

    void onSpinnerOpened();

    void onSpinnerClosed();
  }

  /**
   * Set a custom listener for detecting how the spinner has been opened and closed.
   * 
   * @param onSpinnerEventsListener - A custom listener to set to this spinner.
   */
  public void setSpinnerEventsListener(OnSpinnerEventsListener onSpinnerEventsListener) {
    this.listener = onSpinnerEventsListener;
  }

  @Override
  public boolean performClick() {
    // register that the Spinner was clicked
    spinnerClicked = true;

    // notify the OnSpinnerEventsListener (if any) that the spinner
    // is going to open
    if (listener != null) {
      listener.onSpinnerOpened();
    }

    // let the original performClick do what it does
    return super.performClick();
  }

  /**
   * onSpinnerClosed fires on every call, including programmatic ones. It can fire again after
   * closeSpinner has already reported the close, and the open flag stays set.
   */
  @Override
  public void setSelection(int position) {
    // this is to mark if the previously selected position
    // was the same as the one being selected here
    // (The user selected the spinner, and then clicked the same location)
    boolean sameSelected = position == getSelectedItemPosition();

    // call the original setSelection
    super.setSelection(position);

    // notify the listener (if any) that the spinner has closed
    if (listener != null) {
      listener.onSpinnerClosed();
    }

    // check if the same item has been selected
    if (sameSelected) {
      // the user selected the same option
      // so unless we notify the system, no callback
      // will be called
      // so fire the OnItemSelectedListener (if any) directly
      AdapterView.OnItemSelectedListener onItemSelectedListener = getOnItemSelectedListener();
      // On a same-position selection, the selected listener fires with the current view and ID, so
      // it may see the same position twice in a row.
      if (onItemSelectedListener != null) {
        onItemSelectedListener.onItemSelected(this, getSelectedView(),
            position, getSelectedItemId());
      }
    }
  }

  @Override
  public void setSelection(int position, boolean animate) {
    // this is to mark if the previously selected position
    // was the same as the one being selected here
    // (The user selected the spinner, and then clicked the same location)
    boolean sameSelected = position == getSelectedItemPosition();

    // call the original setSelection which can animate or not
    super.setSelection(position, animate);

    // notify the listener (if any) that the spinner has closed
    if (listener != null) {
      listener.onSpinnerClosed();
    }

    // check if the same item has been selected
    if (sameSelected) {
      // the user selected the same option
      // so unless we notify the system, no callback
      // will be called
      // so fire the OnItemSelectedListener (if any) directly
      AdapterView.OnItemSelectedListener onItemSelectedListener = getOnItemSelectedListener();
      if (onItemSelectedListener != null) {
        onItemSelectedListener.onItemSelected(this, getSelectedView(),
            position, getSelectedItemId());
      }
    }
  }

}
