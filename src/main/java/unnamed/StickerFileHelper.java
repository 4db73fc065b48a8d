package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Where each pack's sticker files sit: one directory a pack under the app's files directory.
 */
public class StickerFileHelper {
    public static File getPackDirectory(Context context, String identifier) {
        return new File(new File(context.getFilesDir(), "stickers"), identifier);
    }

    public static File getStickerFile(Context context, String identifier, String name) {
        return new File(getPackDirectory(context, identifier), name);
    }
}
