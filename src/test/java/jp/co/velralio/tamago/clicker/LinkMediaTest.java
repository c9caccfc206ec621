/*
 * Plays an audio link in the app's media player and checks its controls, then follows a video link
 * out to another app. The test starts playback by calling the player view's prepared listener
 * itself. After the activity is recreated, the new view, prepared the same way, must resume at the
 * position the old one reached. The audio link's server log is found with the count taken before
 * the tap.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import java.nio.file.Paths;
import java.util.Map;

import jp.co.velralio.tamago.clicker.stubserver.StandInServer;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.PageLinks;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.view.MediaPlayerActivity;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import jp.co.velralio.tamago.clicker.view.custom.MediaPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Media links: audio in the app's player (full screen on and off, its position kept when the phone turns, its link
 * log), video in the YouTube app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkMediaTest {

    @Test
    @SuppressWarnings("unchecked")
    public void audioPlaysInTheAppsPlayer() {
        StandInServer server = ClickerRun.server();
        ClickerRun run = new ClickerRun();
        PageLinks.installOtherApps();
        PageDisplayActivity page = Scanner.scan(run, Paths.get("stubs/server/data/clickerdemo/page1.png"));
        int logs = server.linkLogs().size();
        PageLinks.tapLink(page, "Audio");
        run.follow(() -> run.isTop(MediaPlayerActivity.class));
        Activity player = run.top();
        // The audio URL reaches the player as the intent's data.
        assertEquals("https://rvs.example/static/sample.wav", player.getIntent().getDataString());
        // the media framework has the sound ready: no picture, so the album art shows
        MediaPlayerView view = (MediaPlayerView) ClickerRun.find(player, "zclicker_videoViewMediaPlayer");
        // Calling the prepared listener by hand is what starts playback here. With no video
        // picture, the album art is shown.
        shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(view.isPlaying());
        assertTrue(ClickerRun.find(player, "zclicker_imageViewAlbumArt").isShown());

        View titleBar = ClickerRun.find(player, "zclicker_mediaTitleBarLayout");
        // Full screen hides the title bar. A separate unfullscreen button brings it back.
        ClickerRun.find(player, "zclicker_imageButtonFullscreen").performClick();
        assertFalse(titleBar.isShown());
        ClickerRun.find(player, "zclicker_imageButtonUnfullscreen").performClick();
        assertTrue(titleBar.isShown());
        // the phone turns while playing: the new screen goes on from the same position
        shadowOf(view).setDuration(60000);
        // A duration is set first, so the 15-second seek lies inside the media.
        view.seekTo(15000);
        // Recreating the activity plays a rotation; the position reached must survive it.
        player.recreate();
        ClickerRun.idle();
        Activity turned = run.top();
        MediaPlayerView again = (MediaPlayerView) ClickerRun.find(turned, "zclicker_videoViewMediaPlayer");
        // The recreated view needs its own duration and prepared call before it resumes at the
        // kept 15000 ms.
        shadowOf(again).setDuration(60000);
        shadowOf(again).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(15000, again.getCurrentPosition());
        // player now points to the recreated activity, whose return button is used below.
        player = turned;
        run.follow(() -> server.linkLogs().size() > logs);
        Map<String, Object> link = (Map<String, Object>) LinkWebTest.link(
                (Map<String, Object>) server.linkLogs().get(logs).get("log"));
        // Title, icon and kind of the audio link's log are compared in one string.
        assertEquals("Audio Multimedia Multimedia",
                link.get("title") + " " + link.get("icon") + " " + link.get("kind"));

        // a video link goes to the YouTube app
        ClickerRun.find(player, "zclicker_returnButton").performClick();
        // Return leads back to the page display, where the video link is tapped.
        run.follow(() -> run.isTop(PageDisplayActivity.class));
        PageLinks.tapLink((PageDisplayActivity) run.top(), "Video");
        // Nothing was handed to another app during the audio steps, so the video link's intent is
        // the first one, at index 0.
        run.follow(() -> !run.handedOn().isEmpty());
        Intent youtube = run.handedOn().get(0);
        assertEquals(Intent.ACTION_VIEW + " https://www.youtube.com/watch?v=demo0000001",
                youtube.getAction() + " " + youtube.getDataString());
    }
}
