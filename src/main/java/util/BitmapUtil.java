package util;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes img/<name>.png from the assets that BaseActivity hands in before the layout is inflated.
 */
public class BitmapUtil {
    private static AssetManager assets;

    public static void setAssets(AssetManager assetManager) {
        assets = assetManager;
    }

    public static Bitmap loadBitmap(String name) {
        try (InputStream in = assets.open("img/" + name + ".png")) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            ErrorReporter.report(e);
            return null;
        }
    }
}
