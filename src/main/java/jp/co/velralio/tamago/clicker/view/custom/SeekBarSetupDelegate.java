package jp.co.velralio.tamago.clicker.view.custom;

/**
 * A delegate interface to support zooming on the WebView and setting up the seek bar according
 * to the zoom.
 * 
 */
public interface SeekBarSetupDelegate {

  /**
   * Set up the seek bar according to the level of the zoom.
   * 
   * @param seekBarMaxValue - A maximum level value of the zoom.
   */
  void setupSeekBar(int seekBarMaxValue);

  /**
   * Handle a certain action before the zooming of the WEB View.
   */
  void handleBeforeZoom();

  /**
   * Handle a certain action after the zooming of the WEB View.
   */
  void handleAfterZoom();

}
