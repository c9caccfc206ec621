package jp.co.velralio.tamago.clicker.view.custom;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Handler that holds selected messages while paused and re-sends them on resume.
 */
public class PauseableHandler extends Handler {

  final Vector<Message> messageQueueBuffer = new Vector<Message>();

  /**
   * Weak, so the handler does not keep its callback alive; once the callback is collected, every
   * message is dropped, even while paused.
   */
  final WeakReference<PauseableHandlerCallback> mCallBack;

  public PauseableHandler(PauseableHandlerCallback callback) {

    mCallBack = new WeakReference<PauseableHandlerCallback>(callback);
  }

  private boolean paused;

  /**
   * Resume caused handler be able to handle message. And all of the last message buffer will send
   * to the handler for process.
   */
  public final void resume() {
    paused = false;
    // Re-sent in arrival order through the queue, so they are handled after resume returns.
    // Pausing again before then buffers them again.
    while (messageQueueBuffer.size() > 0) {
      Message msg = messageQueueBuffer.elementAt(0);
      messageQueueBuffer.removeElementAt(0);
      sendMessage(msg);
    }
  }

  /**
   * Pause caused handler will unable process any message.
   */
  public final void pause() {
    paused = true;
  }

  /**
   * When the pause method is called, handler will check how to process the message.
   */
  @Override
  public final void handleMessage(Message msg) {
    PauseableHandlerCallback callBack = mCallBack.get();
    if (callBack != null) {

      if (paused) {
        if (callBack.storeMessage(msg)) {
          // A copy is kept because the Looper recycles the original Message after handleMessage
          // returns.
          Message msgCopy = new Message();
          msgCopy.copyFrom(msg);
          messageQueueBuffer.add(msgCopy);
        }
      } else {
        callBack.processMessage(msg);
      }
    }
  }

}
