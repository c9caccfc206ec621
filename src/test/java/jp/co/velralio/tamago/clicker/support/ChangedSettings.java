package jp.co.velralio.tamago.clicker.support;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The app's settings file (raw {@code zclicker_settings}) as a host would package it with some values changed: a
 * test lists this shadow in {@code @Config(shadows = ...)} and calls {@link #set} before the app starts.
 */
@Implements(Resources.class)
public class ChangedSettings extends ShadowResources {

    private static final Map<String, Object> CHANGES = new HashMap<>();

    @RealObject
    private Resources real;

    /** Gives the setting that value in the settings file the app reads from now on. */
    public static void set(String key, Object value) {
        CHANGES.put(key, value);
    }

    @Implementation
    protected InputStream openRawResource(int id) {
        InputStream in = reflector(ResourcesReflector.class, real).openRawResource(id);
        if (id != ResourceUtils.getResourceId(ClickerRun.app(), "zclicker_settings", ResourceType.RAW)) {
            return in;
        }
        try {
            JSONObject settings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Map.Entry<String, Object> change : CHANGES.entrySet()) {
                settings.put(change.getKey(), change.getValue());
            }
            return new ByteArrayInputStream(settings.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
    }

    @ForType(Resources.class)
    private interface ResourcesReflector {
        @Direct
        InputStream openRawResource(int id);
    }
}
