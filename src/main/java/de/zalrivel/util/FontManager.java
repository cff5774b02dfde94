/*
 * Keeps one typeface per asset path, created from the assets on first request and reused
 * afterwards. The single instance is replaced, along with its whole cache, whenever a caller
 * passes a different AssetManager object, so fonts are shared only between callers using the same
 * one.
 */
package de.zalrivel.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the assets once and keeps them.
 */
public final class FontManager {

    private static FontManager instance;

    private final AssetManager assets;
    private final Map<String, Typeface> fonts = new HashMap<String, Typeface>();

    private FontManager(AssetManager assets) {
        this.assets = assets;
    }

    public static synchronized FontManager getInstance(AssetManager assets) {
        if (instance == null || instance.assets != assets) {
            instance = new FontManager(assets);
        }
        return instance;
    }

    public synchronized Typeface getFont(String path) {
        Typeface font = fonts.get(path);
        if (font == null) {
            font = Typeface.createFromAsset(assets, path);
            fonts.put(path, font);
        }
        return font;
    }
}
