/*
 * Robolectric tests drive the sticker content provider only through the app's ContentResolver and
 * its static helpers, covering each URI family: metadata rows, sticker listings, sticker file
 * descriptors and MIME types. Small helpers build packs and values, write sticker files under the
 * files directory, and read rows or bytes back for comparison. The tests expect no pack rows or
 * files left over from an earlier test. The upgrade tests write an old stickers.db before the
 * first query and expect the provider to bring it to the current schema when queried.
 */
package id.beltarel.stickereditor.stickers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import unnamed.StickerPack;

@RunWith(RobolectricTestRunner.class)
public class StickerContentProviderTest {
    /**
     * Every URI is this prefix plus a path; the authority must match the one the provider answers
     * to, or the resolver would not reach it.
     */
    private static final String BASE = "content://id.beltarel.stickereditor.stickercontentprovider/";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private static Uri uri(String path) {
        return Uri.parse(BASE + path);
    }

    /**
     * Every text column gets a value built from the identifier, so a row read back shows which
     * pack it came from: pack("b", ...) gives publisher "publisher b". avoidCache stays false
     * unless a test sets it.
     */
    private static StickerPack pack(String identifier, String name) {
        StickerPack pack = new StickerPack();
        pack.identifier = identifier;
        pack.name = name;
        pack.publisher = "publisher " + identifier;
        pack.iconFileName = "icon.png";
        pack.androidPlayStoreLink = "android " + identifier;
        pack.iosAppStoreLink = "ios " + identifier;
        pack.publisherEmail = "mail " + identifier;
        pack.publisherWebsite = "web " + identifier;
        pack.privacyPolicyWebsite = "privacy " + identifier;
        pack.licenseAgreementWebsite = "license " + identifier;
        pack.imageDataVersion = "2";
        return pack;
    }

    /**
     * Only the identifier column is set, which is enough for a batch insert and for the calls that
     * must be rejected.
     */
    private static ContentValues values(String identifier) {
        ContentValues values = new ContentValues();
        values.put("sticker_pack_identifier", identifier);
        return values;
    }

    /** Each row's value in the given column. */
    private List<String> column(String path, String column) {
        // The cursor is closed by try-with-resources; an empty result gives an empty list, and a
        // column the cursor lacks makes getColumnIndexOrThrow throw IllegalArgumentException.
        List<String> found = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri(path), null, null, null, null)) {
            while (cursor.moveToNext()) {
                found.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return found;
    }

    private File writeStickers(String identifier, String... names) throws Exception {
        // The path matches StickerFileHelper's layout, files/stickers/<identifier>, so the
        // provider finds these files.
        File dir = new File(context.getFilesDir(), "stickers/" + identifier);
        // mkdirs also makes the stickers parent; with no names, only an empty pack directory is
        // left.
        dir.mkdirs();
        for (String name : names) {
            // Each file holds the text "identifier/name", so read("stickers_asset/a/1.webp") can
            // be checked against "a/1.webp".
            Files.write(new File(dir, name).toPath(), (identifier + "/" + name).getBytes());
        }
        return dir;
    }

    private byte[] read(String path) throws Exception {
        // Both the descriptor and its stream are closed even when reading throws.
        try (AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri(path), "r");
             InputStream in = fd.createInputStream()) {
            return in.readAllBytes();
        }
    }

    private AssetFileDescriptor openOrNull(String path) {
        // The FileNotFoundException the resolver raises for a file it cannot open becomes null, so
        // tests can use assertNull.
        try {
            return resolver.openAssetFileDescriptor(uri(path), "r");
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Test
    public void startServesAnEmptyTableWithEveryColumn() {
        try (Cursor cursor = resolver.query(uri("metadata"), null, null, null, null)) {
            assertEquals(0, cursor.getCount());
            // Twelve columns, one for each StickerPack field, are expected even with no rows.
            assertEquals(12, cursor.getColumnCount());
        }
    }

    @Test
    public void saveAndListEveryPackIdentifierDescending() {
        StickerPack first = pack("a", "First");
        StickerPack second = pack("b", "Second");
        second.avoidCache = true;
        StickerContentProvider.insertStickerPack(resolver, first);
        StickerContentProvider.insertStickerPack(resolver, second);

        try (Cursor cursor = resolver.query(uri("metadata"), null, null, null, null)) {
            // Row b comes first, so rows are expected in descending identifier order.
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            // Field order is identifier, name, publisher, icon, Android link, iOS link, email,
            // website, privacy, license, image data version, then the cache flag, which reads "1"
            // for b's avoidCache true and 0 for a.
            assertArrayEquals(new String[] {"b", "Second", "publisher b", "icon.png", "android b", "ios b",
                    "mail b", "web b", "privacy b", "license b", "2", "1"}, row(cursor));
            cursor.moveToNext();
            assertEquals("a", cursor.getString(0));
            assertEquals(0, cursor.getInt(cursor.getColumnIndexOrThrow("whatsapp_will_not_cache_stickers")));
        }
    }

    /**
     * Reads every column as a string, which is why the boolean column appears as "1".
     */
    private static String[] row(Cursor cursor) {
        String[] row = new String[cursor.getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            row[i] = cursor.getString(i);
        }
        return row;
    }

    @Test
    public void saveReplacesTheSameIdentifierAndSkipsAPackWithoutIcon() {
        StickerContentProvider.insertStickerPack(resolver, pack("a", "Old"));
        // Saving the same identifier twice leaves one row with the later name; the empty icon name
        // and the null pack add no row, so only "New" remains.
        StickerContentProvider.insertStickerPack(resolver, pack("a", "New"));
        StickerPack noIcon = pack("b", "No icon");
        noIcon.iconFileName = "";
        StickerContentProvider.insertStickerPack(resolver, noIcon);
        StickerContentProvider.insertStickerPack(resolver, null);

        assertEquals(Arrays.asList("New"), column("metadata", "sticker_pack_name"));
    }

    @Test
    public void readOneAndUpdateOnePack() {
        StickerContentProvider.insertStickerPack(resolver, pack("a", "First"));
        StickerContentProvider.insertStickerPack(resolver, pack("b", "Second"));
        ContentValues rename = new ContentValues();
        rename.put("sticker_pack_name", "Renamed");

        // An update on one pack's URI changes just that row and returns a count of 1.
        assertEquals(1, resolver.update(uri("metadata/a"), rename, null, null));
        assertEquals(Arrays.asList("Renamed"), column("metadata/a", "sticker_pack_name"));
        assertEquals(Arrays.asList("Second"), column("metadata/b", "sticker_pack_name"));
    }

    @Test
    public void insertAndUpdateRejectOtherUris() {
        // Insert is expected only on the metadata list URI and update only on a single pack's URI;
        // the other way round throws.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri("metadata/a"), values("a")));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri("metadata"), values("a"), null, null));
    }

    @Test
    public void deleteRemovesThePackRowAndFilesOnly() throws Exception {
        StickerContentProvider.insertStickerPack(resolver, pack("a", "First"));
        StickerContentProvider.insertStickerPack(resolver, pack("b", "Second"));
        File gone = writeStickers("a", "1.webp", "icon.png");
        File kept = writeStickers("b", "1.webp");

        // Deleting a removes its row and its whole directory, while b's row and files stay.
        StickerContentProvider.deleteStickerPack(resolver, "a");

        assertEquals(Arrays.asList("b"), column("metadata", "sticker_pack_identifier"));
        assertFalse(gone.exists());
        assertTrue(new File(kept, "1.webp").exists());
    }

    @Test
    public void listStickersSortedWithoutPackFilesAndPadded() throws Exception {
        // For pack a, icon.png, icon_large.webp and info.json are left out and the rest sorted by
        // name.
        writeStickers("a", "2.webp", "1.webp", "icon.png", "icon_large.webp", "info.json");
        writeStickers("b", "1.webp", "2.webp", "3.webp", "4.webp");

        // Pack a, with two stickers, gets 9999.webp added at the end, giving three entries; pack
        // b, with four, is listed as is.
        assertEquals(Arrays.asList("1.webp", "2.webp", "9999.webp"), column("stickers/a", "sticker_file_name"));
        assertEquals(Arrays.asList("1.webp", "2.webp", "3.webp", "4.webp"), column("stickers/b", "sticker_file_name"));
        // A pack with no directory and an identifier of %2E%2E, which decodes to "..", both give
        // an empty listing.
        assertEquals(0, column("stickers/none", "sticker_file_name").size());
        assertEquals(0, column("stickers/%2E%2E", "sticker_file_name").size());
    }

    @Test
    public void openStickerReadsItsBytesAndRejectsABadName() throws Exception {
        writeStickers("a", "1.webp");

        assertArrayEquals("a/1.webp".getBytes(), read("stickers_asset/a/1.webp"));
        // A file name that decodes to ".." opens nothing.
        assertNull(openOrNull("stickers_asset/a/%2E%2E"));
    }

    @Test
    public void openDefaultStickerServesTheBundledAsset() throws Exception {
        // The name 9999.webp is served from the bundled asset stickers/default.webp for any
        // identifier, even one with no directory.
        byte[] bytes = read("stickers_asset/any/9999.webp");

        byte[] asset;
        try (InputStream in = context.getAssets().open("stickers/default.webp")) {
            asset = in.readAllBytes();
        }
        assertArrayEquals(asset, bytes);
        // "RIFF" at offset 0 and "WEBP" at offset 8 form the WebP container header.
        assertEquals("RIFF", new String(bytes, 0, 4));
        assertEquals("WEBP", new String(bytes, 8, 4));
    }

    @Test
    public void openMissingStickerIsLoggedAndGivesNothing() throws Exception {
        writeStickers("a");
        // Clearing the log first means the single expected event comes only from this open.
        ShadowLog.clear();

        assertNull(openOrNull("stickers_asset/a/missing.webp"));

        // logEvent writes key=value pairs on one line, so each contains check matches one pair the
        // failed open logged.
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("AnalyticsLogger");
        assertEquals(1, events.size());
        String event = events.get(0).msg;
        assertTrue(event, event.contains("activity=StickerContentProvider"));
        assertTrue(event, event.contains("method=openAssetFile"));
        assertTrue(event, event.contains("missing.webp"));
    }

    @Test
    public void typesByUri() {
        // List URIs get a cursor dir type and a single pack a cursor item type.
        assertEquals("vnd.android.cursor.dir/vnd.id.beltarel.stickereditor.stickercontentprovider.metadata",
                resolver.getType(uri("metadata")));
        assertEquals("vnd.android.cursor.item/vnd.id.beltarel.stickereditor.stickercontentprovider.metadata",
                resolver.getType(uri("metadata/a")));
        assertEquals("vnd.android.cursor.dir/vnd.id.beltarel.stickereditor.stickercontentprovider.stickers",
                resolver.getType(uri("stickers/a")));
        assertEquals("image/png", resolver.getType(uri("stickers_asset/a/1.png")));
        // The extension match ignores case, so 1.WEBP gives image/webp; an unsupported extension
        // such as .gif throws.
        assertEquals("image/webp", resolver.getType(uri("stickers_asset/a/1.WEBP")));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(uri("stickers_asset/a/1.gif")));
    }

    @Test
    public void batchSavesAllOrNothing() throws Exception {
        ArrayList<ContentProviderOperation> good = new ArrayList<>();
        good.add(ContentProviderOperation.newInsert(uri("metadata")).withValues(values("a")).build());
        good.add(ContentProviderOperation.newInsert(uri("metadata")).withValues(values("b")).build());
        // Both inserts commit, giving rows a and b.
        resolver.applyBatch(StickerContentProvider.CONTENT_PROVIDER_AUTHORITY, good);

        ArrayList<ContentProviderOperation> failing = new ArrayList<>();
        failing.add(ContentProviderOperation.newInsert(uri("metadata")).withValues(values("c")).build());
        failing.add(ContentProviderOperation.newUpdate(uri("metadata")).withValues(values("d")).build());
        // The update on the list URI throws, and the insert of c before it is undone too, so only
        // b and a remain, listed descending.
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.applyBatch(StickerContentProvider.CONTENT_PROVIDER_AUTHORITY, failing));

        assertEquals(Arrays.asList("b", "a"), column("metadata", "sticker_pack_identifier"));
    }

    private void oldDatabase(int version, String createTable, String insert) {
        // Writes the old schema at the same database path the provider uses.
        File path = context.getDatabasePath("stickers.db");
        path.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null)) {
            db.execSQL(createTable);
            db.execSQL(insert);
            // The stored user version is what marks this file as the old schema.
            db.setVersion(version);
        }
    }

    @Test
    public void upgradeFromVersionTwoAddsTheNewColumns() {
        oldDatabase(2, "CREATE TABLE sticker_packs (sticker_pack_identifier TEXT PRIMARY KEY, sticker_pack_name TEXT)",
                "INSERT INTO sticker_packs VALUES ('a', 'Old')");

        try (Cursor cursor = resolver.query(uri("metadata"), null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Old", cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_name")));
            // Upgrading from version two keeps the existing row's name and fills the added columns
            // with image_data_version "1" and cache flag 0.
            assertEquals("1", cursor.getString(cursor.getColumnIndexOrThrow("image_data_version")));
            assertEquals(0, cursor.getInt(cursor.getColumnIndexOrThrow("whatsapp_will_not_cache_stickers")));
        }
    }

    @Test
    public void upgradeFromVersionOneRebuildsWithNullsAsEmpty() {
        oldDatabase(1, "CREATE TABLE sticker_packs (sticker_pack_identifier TEXT, sticker_pack_name TEXT, sticker_pack_publisher TEXT)",
                "INSERT INTO sticker_packs VALUES ('a', 'Old', NULL)");

        try (Cursor cursor = resolver.query(uri("metadata"), null, null, null, null)) {
            // Upgrading from version one rebuilds the table with all twelve columns, and a NULL
            // publisher comes back as an empty string.
            assertEquals(12, cursor.getColumnCount());
            cursor.moveToFirst();
            assertEquals("Old", cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_name")));
            assertEquals("", cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher")));
        }
    }
}
