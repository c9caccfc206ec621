package jp.co.velralio.tamago.clicker.controller.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;

/**
 * Singleton that plays the short sounds that follow a recognition: sound 1 when the recognised
 * page was saved, sound 2 when the recognition failed. The sounds are raw resources looked up by
 * name and loaded into a SoundPool by {@link #initialize(Context)}; until then, or when a sound
 * is missing or still loading, playSound does nothing.
 */
public class SoundManager {

    /**
     * Sound played after a successful recognition.
     */
    private static final int SOUND_SUCCESS = 1;

    /**
     * Sound played when the recognition failed.
     */
    private static final int SOUND_ERROR = 2;

    /**
     * Raw resource names, in the same order as the sound numbers above.
     */
    private static final String[] SOUND_RESOURCE_NAMES = {
            "zclicker_sound_scan_success",
            "zclicker_sound_scan_error"
    };

    private static final int MAX_STREAMS = 2;

    private static SoundManager sSoundManager;

    private SoundPool mSoundPool;

    /**
     * Sound number (1, 2) to SoundPool sample id.
     */
    private final SparseIntArray mSampleIds = new SparseIntArray();

    /**
     * SoundPool sample ids whose loading has completed successfully.
     */
    private final SparseBooleanArray mLoadedSamples = new SparseBooleanArray();

    private SoundManager() {
    }

    /**
     * Returns the single instance, created on first use. It plays nothing until
     * {@link #initialize(Context)} has loaded the sounds.
     *
     * @return the sound manager
     */
    public static synchronized SoundManager getInstance() {
        if (sSoundManager == null) {
            sSoundManager = new SoundManager();
        }
        return sSoundManager;
    }

    /**
     * Loads the sounds from res/raw. Call once from the application start; later calls do
     * nothing.
     *
     * @param context any context; only its application context is kept by the SoundPool
     */
    public static synchronized void initialize(Context context) {
        SoundManager manager = getInstance();
        if (context == null || manager.mSoundPool != null) {
            return;
        }
        manager.loadSounds(context.getApplicationContext());
    }

    /**
     * Plays one of the sounds.
     *
     * @param soundId 1 for the success sound, 2 for the error sound
     * @param volume  volume from 0.0 to 1.0, used for both channels
     */
    public synchronized void playSound(int soundId, float volume) {
        if (mSoundPool == null) {
            return;
        }
        int sampleId = mSampleIds.get(soundId, 0);
        if (sampleId != 0 && mLoadedSamples.get(sampleId)) {
            mSoundPool.play(sampleId, volume, volume, 1, 0, 1.0f);
        }
    }

    private void loadSounds(Context context) {
        mSoundPool = createSoundPool();
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                synchronized (SoundManager.this) {
                    // status 0 means the sample was loaded.
                    mLoadedSamples.put(sampleId, status == 0);
                }
            }
        });

        int[] soundIds = {SOUND_SUCCESS, SOUND_ERROR};
        for (int i = 0; i < soundIds.length; i++) {
            int resId = ResourceUtils.getResourceId(context, SOUND_RESOURCE_NAMES[i], ResourceType.RAW);
            // A missing resource gives 0 and that sound is simply not played.
            if (resId != 0) {
                int sampleId = mSoundPool.load(context, resId, 1);
                if (sampleId != 0) {
                    mSampleIds.put(soundIds[i], sampleId);
                }
            }
        }
    }

    private static SoundPool createSoundPool() {
        if (AppUtils.isDeviceRunningLollipopAndAbove()) {
            return createSoundPoolLollipop();
        }
        return createSoundPoolLegacy();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static SoundPool createSoundPoolLollipop() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        return new SoundPool.Builder()
                .setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(attributes)
                .build();
    }

    @SuppressWarnings("deprecation")
    private static SoundPool createSoundPoolLegacy() {
        return new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
    }
}
