/*
 * Plays the media URI from the host activity's intent in a MediaPlayerView with a MediaController,
 * starting at a remembered position. That position comes from a "playbackstart" query parameter
 * given in seconds, unless a saved-state value overrides it. startPlayMedia sets the URI, and
 * onPrepared starts playback, seeks to lastPosition and clears it. onPause stores the current
 * position and stops playback, and onResume sets the URI again, so each resume prepares anew and
 * seeks back. Media with a zero video size shows album art over a black layer, while real video is
 * fitted to the screen by onVideoSizeChanged, again on configuration changes.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.util.List;

import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.DimensionUtils;
import jp.co.velralio.tamago.clicker.debug.DebugKey;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.view.MediaPlayerActivity;
import jp.co.velralio.tamago.clicker.view.custom.MediaPlayerView;

/**
 * 
 * MediaPlayerFragment
 * Displays media player controls to play the selected audio or video url.
 *
 */
public final class MediaPlayerFragment extends Fragment implements MediaPlayer.OnCompletionListener,
  MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
  MediaPlayerView.MediaPlayerViewListener {

  /**
   * Intent extra read in onResume and passed on to the activity's setFullScreen.
   */
  public static final String EXTRA_KEY_FULLSCREEN = "fullscreen";
  private static final String TAG = "MediaPlayerFragment";
  private static final String QUERY_PARAMETER_PLAYBACK_START = "playbackstart";
  /**
   * Bundle key for the saved position in milliseconds.
   */
  private static final String POSITION = "pos";
  private ProgressBar loadingIndicator;
  private MediaController mediaController;
  private ImageView albumArt;
  private Uri mediaUri;
  private MediaPlayerView videoView;
  /**
   * Milliseconds to seek to at the next prepare. It is -1 when no start parameter exists, which
   * seekToPosition ignores, and 0 once a prepare has used it.
   */
  private int lastPosition = 0;
  /**
   * Start position from the URI, kept so that playing again after completion goes back there.
   */
  private int playBackPosition = 0;
  /**
   * True only between onPrepared and the next startPlayMedia or onPause; it guards reading the
   * live position.
   */
  private boolean isPrepared;
  private MediaPlayer mediaPlayer;
  /**
   * Set by onCompletion and cleared by onPlay or onSeek.
   */
  private boolean isPlaybackFinished = false;
  private FrameLayout blackLayer;
  /**
   * Chooses whether onVideoSizeChanged fits to the full screen height or to the height below the
   * title and status bars.
   */
  private boolean isFullScreen = false;

  @Override
  public final void onCompletion(final MediaPlayer mediaPlayer) {
    isPlaybackFinished = true;
  }

  @Override
  public final void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    updateView();
  }

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DebugTrace.logEventWithLabel(getActivity(), DebugKey.LINK_HANDLER_MULTIMEDIA, "Displaying Internal Video-Audio Player");

    final Intent intent = getActivity().getIntent();
    mediaUri = intent.getData();
    // Requires the intent to carry data, since toString is called on it directly.
    lastPosition = parsePlaybackStartTime(mediaUri.toString());
    playBackPosition = lastPosition;
    // A saved position overrides the query value for resuming, but playBackPosition keeps the
    // query value for replay.
    if (savedInstanceState != null) {
      lastPosition = savedInstanceState.getInt(POSITION, lastPosition);
    }
    String.format("onCreate Position: %d", lastPosition);
  }

  @Override
  public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
    final Bundle savedInstanceState) {

    final View view = inflater.inflate(ResourceUtils.getResourceId(getActivity(),
      "zclicker_fragment_mediaplayer",
      ResourceType.LAYOUT), container, false);
    mediaController = new MediaController(getActivity());

    albumArt = (ImageView) view.findViewById(ResourceUtils.getResourceId(getActivity(),
      "zclicker_imageViewAlbumArt",
      ResourceType.VIEW));

    videoView = (MediaPlayerView) view.findViewById(ResourceUtils.getResourceId(getActivity(),
      "zclicker_videoViewMediaPlayer",
      ResourceType.VIEW));
    videoView.setMediaController(mediaController);
    videoView.setOnPreparedListener(this);
    videoView.setOnErrorListener(this);
    videoView.requestFocus();
    videoView.setOnCompletionListener(this);
    videoView.setOnPlayListener(this);
    mediaController.setAnchorView(videoView);

    loadingIndicator = (ProgressBar) view.findViewById(ResourceUtils.getResourceId(getActivity(),
      "zclicker_loadingIndicator",
      ResourceType.VIEW));

    blackLayer = (FrameLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(),
      "zclicker_blackLayer",
      ResourceType.VIEW));

    String.format("onCreateView Position: %d", lastPosition);
    albumArt.setVisibility(View.GONE);
    blackLayer.setVisibility(View.GONE);
    videoView.setVisibility(View.VISIBLE);
    loadingIndicator.setVisibility(View.VISIBLE);
    // Starts preparing; the spinner stays visible until onPrepared or onError.
    startPlayMedia();
    return view;
  }

  //CHECKSTYLE:OFF
  @Override
  public final boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
    String.format("onError: %d,%d", what, extra);
    loadingIndicator.setVisibility(View.GONE);
    return false;
  }
  //CHECKSTYLE:ON

  @Override
  public final void onPause() {
    super.onPause();

    // The live position is readable only once prepared; otherwise the pending lastPosition is
    // kept, so pausing before preparation does not lose it.
    if (isPrepared) {
      lastPosition = videoView.getCurrentPosition();
    }

    // The next onResume sets the URI again and waits for a fresh onPrepared.
    isPrepared = false;
    videoView.stopPlayback();
  }

  @Override
  public final void onPlay() {
    if (isPlaybackFinished) {
      seekToPosition(playBackPosition);
      isPlaybackFinished = false;
    }
  }

  
  @Override
  public final void onPrepared(final MediaPlayer mediaPlayer) {
    videoView.setVisibility(View.VISIBLE);
    loadingIndicator.setVisibility(View.GONE);

    if (videoView != null) {
      isPrepared = true;
      videoView.start();
      String.format("Position: %d", lastPosition);
      // lastPosition is cleared after this so the stored position is applied only once.
      seekToPosition(lastPosition);
      lastPosition = 0;
      this.mediaPlayer = mediaPlayer;
      // A zero width or height means there is no picture to show, so album art and the black layer
      // cover the view instead.
      if (this.mediaPlayer.getVideoHeight() == 0 || this.mediaPlayer.getVideoWidth() == 0) {
        albumArt.setVisibility(View.VISIBLE);
        blackLayer.setVisibility(View.VISIBLE);
      } else {
        onVideoSizeChanged(this.mediaPlayer, this.mediaPlayer.getVideoWidth(),
                this.mediaPlayer.getVideoHeight());
      }
      // Registered after the first manual sizing so later size changes also refit the view.
      this.mediaPlayer.setOnVideoSizeChangedListener(this);
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    albumArt.setVisibility(View.GONE);
    videoView.setVisibility(View.VISIBLE);
    loadingIndicator.setVisibility(View.VISIBLE);
    startPlayMedia();

    // If media has a custom title set, display it on the
    // action bar and set the option for fullscreen display
    final Intent intent = getActivity().getIntent();
    if (intent != null) {
      if (null != intent.getStringExtra("KEY_CUSTOM_TITLE")) {
        ((MediaPlayerActivity) getActivity()).setMediaDisplayTitle(intent
          .getStringExtra("KEY_CUSTOM_TITLE"));
      }
      ((MediaPlayerActivity) getActivity()).setFullScreen(intent.getBooleanExtra(EXTRA_KEY_FULLSCREEN, false));
    }
    DebugTrace.logEvent(getActivity(), DebugKey.LINK_HANDLER_MULTIMEDIA);
    DebugTrace.logEvent(getActivity(), DebugKey.TAPPED_LINK);
  }

  @Override
  public final void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the live position when prepared, otherwise the still-pending one.
    outState.putInt(POSITION, isPrepared ? videoView.getCurrentPosition()
      : lastPosition);
  }

  @Override
  public final void onSeek() {
    isPlaybackFinished = false;
  }
  //CHECKSTYLE:OFF
  @Override
  public final void onVideoSizeChanged(final MediaPlayer mediaPlayer, final int width, final int height) {
    String.format("onVideoSizeChanged: %d,%d", width, height);

    if (mediaPlayer.getVideoHeight() != 0 && mediaPlayer.getVideoWidth() != 0) {
      albumArt.setVisibility(View.GONE);
      blackLayer.setVisibility(View.GONE);
    }

    // get screen width and height in pixels.
    final Point screenDimensions = DimensionUtils.getScreenDimensions(getActivity());

    // Determine the height of the title bar plus the status bar.
    final int titleBarHeight = getActivity().getResources()
            .getDimensionPixelSize(ResourceUtils.getResourceId(getActivity(),
                    "zclicker_titlebar_height",
                    ResourceType.DIMENSION))
            + DimensionUtils.getStatusBarHeight(getActivity());

    final double videoAspectRatio = (double) width / (double) height;

    // use screen width and screen height - titlebar - statusbar height when not in fullscreen.
    final double screenAspectRatioPortrait = (double) screenDimensions.x /
      (double)(screenDimensions.y - titleBarHeight);

    // use screen width / screen height in fullscreen.
    final double screenAspectRatioLandscape = (double) screenDimensions.x / screenDimensions.y;

    // scale 1 pixel of video size to x pixel of player size
    double scale = 0;

    // if the screen is wider than the video, use the available screen height as a baseline
    // to calculate the scaling factor.

    int candidateHeight = 0;
    int candidateWidth = 0;
    // The screen area below the bars is wider than the video, so the height is fitted to that area
    // and the width follows from the aspect ratio.
    if ((screenAspectRatioPortrait > videoAspectRatio) && !isFullScreen) {
      scale = (double) height / (double) (screenDimensions.y - titleBarHeight);
      candidateHeight = (int) (height / scale);
      candidateWidth = (int) (width / scale);
    } else if (screenAspectRatioLandscape > videoAspectRatio && isFullScreen) {
      // since screen width is wider, fit the video to the full screen height
      // and rescale according to that
      scale = (double) height / screenDimensions.y;
      candidateHeight = (int) (height / scale);
      candidateWidth = (int) (width / scale);

    } else {
      // Otherwise fit the video to the screen width while maintaining its aspect ratio.
      candidateHeight = (int) (screenDimensions.x / videoAspectRatio);
      candidateWidth = screenDimensions.x;
    }

    final android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) videoView
      .getLayoutParams();
    lp.width = candidateWidth;
    lp.height = candidateHeight;
    videoView.setLayoutParams(lp);
  }
  //CHECKSTYLE:ON
  
  public final void setIsFullScreen(final boolean isFullScreen) {
    this.isFullScreen = isFullScreen;
  }

  /**
   * Returns the first non-negative "playbackstart" value, matched ignoring case and converted from
   * seconds to milliseconds, so "?playbackstart=12" gives 12000. It returns -1 when the parameter
   * is absent. When the value is negative or unparsable, scanning continues, and the result is the
   * last negative value parsed or -1.
   */
  protected static int parsePlaybackStartTime(final String uri) {
    final UrlQuerySanitizer qs = new UrlQuerySanitizer();
    // Without this the sanitizer would drop the unregistered custom parameter.
    qs.setAllowUnregisteredParamaters(true);
    qs.parseUrl(uri);

    int startTime = -1;
    final List<UrlQuerySanitizer.ParameterValuePair> parameterList = qs.getParameterList();
    for (final UrlQuerySanitizer.ParameterValuePair param:parameterList) {
      if (param.mParameter.equalsIgnoreCase(QUERY_PARAMETER_PLAYBACK_START)) {
        try {
          startTime = Integer.parseInt(param.mValue);
          if (startTime >= 0) {
            return startTime * 1000;
          }
        } catch (final NumberFormatException e) {
          String.format("Cannot parse playback start time to integer: (%s)", uri);
        }
      }
    }

    return startTime;
  }

  /**
   * Ignores negative positions and clamps positions past the end to the duration, so 75000 with a
   * 60000 duration seeks to 60000.
   */
  private void seekToPosition(final int position) {
    final int duration = videoView.getDuration();
    if (position >= 0 && position < duration) {
      videoView.seekTo(position);
    } else if (position >= duration) {
      videoView.seekTo(duration);
    }
  }

  private void startPlayMedia() {
    // Cleared so that position reads wait for the new onPrepared.
    isPrepared = false;
    if ((videoView != null) && (mediaUri != null)) {
      videoView.setVideoURI(mediaUri);
    }
  }

  /**
   * Refits only when a prepared player reports a nonzero video size; otherwise it does nothing.
   */
  public final void updateView() {
    if ((null != mediaPlayer) && isPrepared &&
            mediaPlayer.getVideoHeight() > 0 && mediaPlayer.getVideoWidth() > 0) {
      onVideoSizeChanged(mediaPlayer, mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
    }
  }
}
/* vim: set tabstop=2 shiftwidth=2 expandtab :*/
