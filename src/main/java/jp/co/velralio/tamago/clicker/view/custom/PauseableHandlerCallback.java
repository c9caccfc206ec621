package jp.co.velralio.tamago.clicker.view.custom;

import android.os.Message;

/**
 * Receiver for PauseableHandler messages.
 */
public interface PauseableHandlerCallback {

  /**
   * Be called when a message has received by PauseableHandler.
   * 
   * @param msg - An Android Java message.
   */
  void processMessage(Message msg);

  /**
   * Return true if the message needs restoration for later process,
   * or return false.
   * 
   * @param msg - An Android Java message.
   */
  boolean storeMessage(Message msg);

}
