package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Custom {@link VideoView} with custom listener trigger when user touches
 * progressbar or clicks on play button. 
 */
public class MediaPlayerView extends VideoView {

    private MediaPlayerViewListener mListener;

    public MediaPlayerView(Context context) {
        super(context);
    }

    public MediaPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Always reports pause and both seek directions as allowed, whatever the loaded media is.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public void seekTo(int msec) {
        // The listener is told before the seek is passed on, so it runs while the old position is
        // still current. With no listener, seeking works as usual.
        if (mListener != null) {
            mListener.onSeek();
        }
        super.seekTo(msec);
    }

    /**
     * Set listener for play and seek actions
     * @param listener listener which is to be set
     */
    public void setOnPlayListener(MediaPlayerViewListener listener) {
        this.mListener = listener;
    }

    @Override
    public void start() {
        // As with seekTo, onPlay fires before playback actually starts.
        if (mListener != null) {
            mListener.onPlay();
        }
        super.start();
    }

    /**
     * Listener for play and seek actions in MediaPlayerView.
     */
    public interface MediaPlayerViewListener {
        public void onPlay();
        public void onSeek();
    }
}
