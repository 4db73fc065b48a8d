/*
 * Serves sticker pack metadata and sticker image files to other apps through a content provider.
 * Pack metadata lives in one SQLite table, sticker_packs, which DatabaseHelper creates and
 * migrates. It is written through insert, update, delete and applyBatch, and the static
 * insertStickerPack and deleteStickerPack helpers build the values and URIs that callers send
 * through a ContentResolver. Incoming URIs are routed by the shared static MATCHER, which onCreate
 * fills, so every other entry point depends on onCreate having run first. Sticker lists and files
 * are not kept in the database: query and openAssetFile read them from a per-pack directory found
 * through StickerFileHelper, and each identifier or file name taken from a URI is checked with
 * isSinglePathSegment before it is used to build a file path.
 */
package id.beltarel.stickereditor.stickers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import unnamed.StickerFileHelper;
import unnamed.AnalyticsLogger;
import unnamed.BundleBuilder;
import unnamed.StickerPack;

/**
 * Answers four URI shapes: the metadata collection, one pack's metadata, one pack's sticker list,
 * and one sticker file.
 */
public class StickerContentProvider extends ContentProvider {
    /**
     * Created in onCreate and read by every CRUD method and by applyBatch, so none of them work
     * before onCreate has run.
     */
    public DatabaseHelper dbHelper;

    /**
     * Must begin with the app's package name; onCreate checks this at start-up and throws
     * otherwise.
     */
    static final String CONTENT_PROVIDER_AUTHORITY = "id.beltarel.stickereditor.stickercontentprovider";

    /**
     * Column names of the sticker_packs table, which are also the keys callers put into
     * ContentValues and the column names a metadata cursor returns.
     */
    static final String STICKER_PACK_IDENTIFIER_IN_QUERY = "sticker_pack_identifier";
    static final String STICKER_PACK_NAME_IN_QUERY = "sticker_pack_name";
    static final String STICKER_PACK_PUBLISHER_IN_QUERY = "sticker_pack_publisher";
    static final String STICKER_PACK_ICON_IN_QUERY = "sticker_pack_icon";
    static final String ANDROID_APP_DOWNLOAD_LINK_IN_QUERY = "android_play_store_link";
    static final String IOS_APP_DOWNLOAD_LINK_IN_QUERY = "ios_app_download_link";
    public static final String PUBLISHER_EMAIL = "sticker_pack_publisher_email";
    public static final String PUBLISHER_WEBSITE = "sticker_pack_publisher_website";
    public static final String PRIVACY_POLICY_WEBSITE = "sticker_pack_privacy_policy_website";
    public static final String LICENSE_AGREENMENT_WEBSITE = "sticker_pack_license_agreement_website";

    /**
     * Columns that onUpgrade adds for a version 2 table; insertStickerPack fills them from the
     * pack.
     */
    private static final String STICKER_PACK_IMAGE_DATA_VERSION = "image_data_version";
    private static final String STICKER_PACK_AVOID_CACHE = "whatsapp_will_not_cache_stickers";

    /**
     * Columns of the in-memory cursor built for STICKERS_IN_A_PACK only; they are not in the
     * table.
     */
    static final String STICKER_FILE_NAME_IN_QUERY = "sticker_file_name";
    static final String STICKER_FILE_EMOJI_IN_QUERY = "sticker_emoji";

    public static Uri contentUri = new Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(CONTENT_PROVIDER_AUTHORITY)
        .appendPath(UriPaths.METADATA_PATH)
        .build();

    /**
     * Match codes returned by MATCHER; each dispatch method branches on them, and an unmatched URI
     * (NO_MATCH, -1) lands in their error branches.
     */
    private static final int METADATA = 1;
    private static final int METADATA_FOR_STICKER_PACK = 2;
    private static final int STICKERS_IN_A_PACK = 3;
    private static final int STICKER_ASSET = 4;

    /**
     * Static and shared by all instances; it matches nothing until onCreate registers the four
     * patterns.
     */
    public static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private static class UriPaths {
        private static final String METADATA_PATH = "metadata";
        private static final String IDENTIFIER_PATH = "metadata/*";

        private static final String STICKERS_PATH = "stickers/*";
        private static final String STICKERS_ASSET = "stickers_asset";

    }

    public static class DatabaseHelper extends SQLiteOpenHelper
    {
        public DatabaseHelper(Context context)
        {
            // Schema version 3; a database file with an older version is passed to onUpgrade with
            // that older number.
            super(context, "stickers.db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // PRIMARY KEY ON CONFLICT REPLACE makes an insert with an existing identifier replace
            // the old row, so insert works as an upsert. Every other column is NOT NULL with a
            // default, so a row may omit it.
            String createTable = "CREATE TABLE sticker_packs"
                    + "("
                    + STICKER_PACK_IDENTIFIER_IN_QUERY + " TEXT PRIMARY KEY ON CONFLICT REPLACE,"
                    + STICKER_PACK_NAME_IN_QUERY + " TEXT NOT NULL DEFAULT '',"
                    + STICKER_PACK_PUBLISHER_IN_QUERY + " TEXT NOT NULL DEFAULT '',"
                    + STICKER_PACK_ICON_IN_QUERY + " TEXT NOT NULL DEFAULT '',"
                    + ANDROID_APP_DOWNLOAD_LINK_IN_QUERY + " TEXT NOT NULL DEFAULT '',"
                    + IOS_APP_DOWNLOAD_LINK_IN_QUERY + " TEXT NOT NULL DEFAULT '',"
                    + PUBLISHER_EMAIL + " TEXT NOT NULL DEFAULT '',"
                    + PUBLISHER_WEBSITE + " TEXT NOT NULL DEFAULT '',"
                    + PRIVACY_POLICY_WEBSITE + " TEXT NOT NULL DEFAULT '',"
                    + LICENSE_AGREENMENT_WEBSITE + " TEXT NOT NULL DEFAULT '',"
                    + STICKER_PACK_IMAGE_DATA_VERSION + " TEXT NOT NULL DEFAULT '1',"
                    + STICKER_PACK_AVOID_CACHE + " INTEGER NOT NULL DEFAULT 0" +
                    ")";

            db.execSQL(createTable);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // A version 1 table is rebuilt rather than altered; the rebuilt table already has the
            // two newer columns, so this path does not also need the version 2 branch.
            if(oldVersion == 1){
                List<ContentValues> rows = new ArrayList<>();
                /*
                - read all rows of sticker_packs into memory
                - drop sticker_packs
                - create sticker_packs again
                - insert the saved rows back
                 */

                Cursor cursor = db.query("sticker_packs", null, null, null, null, null, null);
                if(cursor != null){
                    while(cursor.moveToNext()){
                        ContentValues row = new ContentValues();
                        for(int x=0; x<cursor.getColumnCount(); x++){
                            // Every value is read as text, and nulls become empty strings so they
                            // satisfy the NOT NULL constraints of the new table. Columns the old
                            // table lacked are absent from the row and take their defaults on
                            // insert.
                            String value = cursor.getString(x);
                            if(value == null){
                                value = "";
                            }
                            row.put(cursor.getColumnName(x), value);
                        }

                        rows.add(row);
                    }
                    cursor.close();
                }

                try {
                    // The drop, the re-create and the reinsert run in one transaction, so unless
                    // all of them succeed, endTransaction rolls back to the old table.
                    db.beginTransaction();
                    db.execSQL("DROP TABLE sticker_packs");
                    db.execSQL("CREATE TABLE sticker_packs"
                            + "("
                            + STICKER_PACK_IDENTIFIER_IN_QUERY + " TEXT PRIMARY KEY ON CONFLICT REPLACE,"
                            + STICKER_PACK_NAME_IN_QUERY + " TEXT NOT NULL DEFAULT '',"
                            + STICKER_PACK_PUBLISHER_IN_QUERY + " TEXT NOT NULL DEFAULT '',"
                            + STICKER_PACK_ICON_IN_QUERY + " TEXT NOT NULL DEFAULT '',"
                            + ANDROID_APP_DOWNLOAD_LINK_IN_QUERY + " TEXT NOT NULL DEFAULT '',"
                            + IOS_APP_DOWNLOAD_LINK_IN_QUERY + " TEXT NOT NULL DEFAULT '',"
                            + PUBLISHER_EMAIL + " TEXT NOT NULL DEFAULT '',"
                            + PUBLISHER_WEBSITE + " TEXT NOT NULL DEFAULT '',"
                            + PRIVACY_POLICY_WEBSITE + " TEXT NOT NULL DEFAULT '',"
                            + LICENSE_AGREENMENT_WEBSITE + " TEXT NOT NULL DEFAULT '',"
                            + STICKER_PACK_IMAGE_DATA_VERSION + " TEXT NOT NULL DEFAULT '1',"
                            + STICKER_PACK_AVOID_CACHE + " INTEGER NOT NULL DEFAULT 0" +
                            ")"
                    );

                    for(ContentValues row : rows){
                        // insertOrThrow makes a failing row throw, which skips
                        // setTransactionSuccessful and rolls the whole rebuild back.
                        db.insertOrThrow("sticker_packs", null, row);
                    }

                    db.setTransactionSuccessful();
                } catch (SQLException e) {

                }finally {
                    db.endTransaction();
                }
            }

            // A version 2 table lacks only the last two columns, so they are added in place and
            // existing rows receive the defaults '1' and 0.
            if(oldVersion == 2){
                try{
                    db.beginTransaction();
                    db.execSQL("ALTER TABLE sticker_packs ADD COLUMN " + STICKER_PACK_IMAGE_DATA_VERSION + " TEXT NOT NULL DEFAULT '1'");
                    db.execSQL("ALTER TABLE sticker_packs ADD COLUMN " + STICKER_PACK_AVOID_CACHE + " INTEGER NOT NULL DEFAULT 0");
                    db.setTransactionSuccessful();
                }catch (SQLException ignored){

                }finally{
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Does nothing when the pack is null or has no icon file name. avoidCache is stored as 1 or 0
     * because the column is INTEGER. Because the identifier column replaces on conflict, calling
     * this again for an existing pack overwrites its row.
     */
    public static void insertStickerPack(ContentResolver resolver, StickerPack stickerPack){
        if(stickerPack != null && !TextUtils.isEmpty(stickerPack.iconFileName)){
            ContentValues values = new ContentValues();
            values.put(StickerContentProvider.STICKER_PACK_IDENTIFIER_IN_QUERY, stickerPack.identifier);
            values.put(StickerContentProvider.STICKER_PACK_NAME_IN_QUERY, stickerPack.name);
            values.put(StickerContentProvider.STICKER_PACK_PUBLISHER_IN_QUERY, stickerPack.publisher);
            values.put(StickerContentProvider.STICKER_PACK_ICON_IN_QUERY, stickerPack.iconFileName);
            values.put(StickerContentProvider.ANDROID_APP_DOWNLOAD_LINK_IN_QUERY, stickerPack.androidPlayStoreLink);
            values.put(StickerContentProvider.IOS_APP_DOWNLOAD_LINK_IN_QUERY, stickerPack.iosAppStoreLink);
            values.put(StickerContentProvider.PUBLISHER_EMAIL, stickerPack.publisherEmail);
            values.put(StickerContentProvider.PUBLISHER_WEBSITE, stickerPack.publisherWebsite);
            values.put(StickerContentProvider.PRIVACY_POLICY_WEBSITE, stickerPack.privacyPolicyWebsite);
            values.put(StickerContentProvider.LICENSE_AGREENMENT_WEBSITE, stickerPack.licenseAgreementWebsite);
            values.put(StickerContentProvider.STICKER_PACK_IMAGE_DATA_VERSION, stickerPack.imageDataVersion);
            values.put(StickerContentProvider.STICKER_PACK_AVOID_CACHE, stickerPack.avoidCache ? 1: 0);
            resolver.insert(contentUri, values);
        }
    }

    public static void deleteStickerPack(ContentResolver resolver, String stickerPackIdentifier){
        Uri contentUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(CONTENT_PROVIDER_AUTHORITY)
                .appendPath(UriPaths.METADATA_PATH)
                .appendPath(stickerPackIdentifier)
                .build();

        resolver.delete(contentUri, null, null);
    }

    /**
     * Each operation applies back through this provider's insert, update or delete, which fetch
     * the same helper database, so the batch commits as one transaction. If any operation throws,
     * setTransactionSuccessful is skipped and endTransaction rolls all of them back. Passing
     * results lets a later operation use an earlier operation's result by index.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        final int matchCode = MATCHER.match(uri);
        switch (matchCode) {
            case METADATA:
                // The collection URI reports a dir type and a single pack reports an item type.
                return "vnd.android.cursor.dir/vnd." + CONTENT_PROVIDER_AUTHORITY + "." + UriPaths.METADATA_PATH;
            case METADATA_FOR_STICKER_PACK:
                return "vnd.android.cursor.item/vnd." + CONTENT_PROVIDER_AUTHORITY + "." + UriPaths.METADATA_PATH;
            case STICKERS_IN_A_PACK:
                return "vnd.android.cursor.dir/vnd." + CONTENT_PROVIDER_AUTHORITY + ".stickers";
            case STICKER_ASSET:
                // The type is chosen by the file name suffix, ignoring case, so 1.PNG gives
                // image/png. A name with neither suffix falls through into default and throws.
                if(uri.getLastPathSegment().toLowerCase().endsWith("png")){
                    return "image/png";
                }else if(uri.getLastPathSegment().toLowerCase().endsWith("webp")){
                    return "image/webp";
                }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int code = MATCHER.match(uri);
        // Only the collection URI is accepted; a per-pack URI throws.
        if (code != METADATA) {
            throw new UnsupportedOperationException();
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // db.insert returns the SQLite row id, or -1 on failure, and it is appended as-is: an
        // insert that lands in row 5 returns .../metadata/5.
        long id = db.insert("sticker_packs",
                null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public boolean onCreate() {
        // requireNonNull throws right away if the provider has no context yet.
        if (CONTENT_PROVIDER_AUTHORITY.startsWith(Objects.requireNonNull(getContext()).getPackageName()) == false) {
            throw new IllegalStateException("your authority (" + CONTENT_PROVIDER_AUTHORITY + ") for the content provider should start with your package name: " + getContext().getPackageName());
        }
        // Creating the helper does not open the database; it opens on the first
        // getWritableDatabase or getReadableDatabase call.
        dbHelper = new DatabaseHelper(getContext());

        //the call to get the metadata for the sticker packs.
        MATCHER.addURI(CONTENT_PROVIDER_AUTHORITY, UriPaths.METADATA_PATH, METADATA);

        //the call to get the metadata for single sticker pack. * represent the identifier
        MATCHER.addURI(CONTENT_PROVIDER_AUTHORITY, UriPaths.IDENTIFIER_PATH, METADATA_FOR_STICKER_PACK);

        //gets the list of stickers for a sticker pack, * respresent the identifier.
        MATCHER.addURI(CONTENT_PROVIDER_AUTHORITY, UriPaths.STICKERS_PATH, STICKERS_IN_A_PACK);

        //a single sticker file, */* are the pack identifier and the file name
        MATCHER.addURI(CONTENT_PROVIDER_AUTHORITY, UriPaths.STICKERS_ASSET+"/*/*", STICKER_ASSET);

        return true;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        final int code = MATCHER.match(uri);
        if (code != METADATA_FOR_STICKER_PACK) {
            throw new UnsupportedOperationException();
        }

        // Segment 0 is metadata, so segment 1 is the identifier. selection and selectionArgs are
        // ignored, and since the identifier is the primary key, the result is 0 or 1.
        String[] identifier = new String[] {uri.getPathSegments().get(1)};


        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.update("sticker_packs",
                contentValues, "sticker_pack_identifier=?", identifier);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int code = MATCHER.match(uri);
        if (code != METADATA_FOR_STICKER_PACK) {
            throw new UnsupportedOperationException();
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // selection and selectionArgs are ignored; only the identifier from the URI picks the row.
        String identifier = uri.getLastPathSegment();
        int output = 0;

        // If the delete throws, output stays 0 and endTransaction rolls the transaction back.
        db.beginTransaction();
        try {
            int deleted = db.delete("sticker_packs", "sticker_pack_identifier=?",
                    new String[] {identifier});

            db.setTransactionSuccessful();
            output += deleted;
        } catch (Exception e) {

        } finally {
            db.endTransaction();
        }

        // This step runs after the row step and only for an identifier that is one plain path
        // segment, whether or not a row was deleted.
        if (isSinglePathSegment(identifier)) {
            com.facebook.ads.g.a(StickerFileHelper.getPackDirectory(this.getContext(), identifier));
        }

        return output;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int code = MATCHER.match(uri);
        if (code == METADATA) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // Returns every pack with all columns, ignoring projection, selection and sortOrder,
            // in descending identifier order.
            Cursor output = db.query("sticker_packs",
                    null, null, null, null, null, STICKER_PACK_IDENTIFIER_IN_QUERY+" DESC");

            // Ties the cursor to the request URI so observers of that URI can requery when a
            // change is notified.
            output.setNotificationUri(getContext().getContentResolver(), uri);
            return output;
        } else if (code == METADATA_FOR_STICKER_PACK) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            String identifier = uri.getLastPathSegment();
            // The identifier is the primary key, so this yields zero or one row.
            Cursor cursor = db.query("sticker_packs",
                    null, "sticker_pack_identifier=?", new String[] {identifier}, null, null, STICKER_PACK_IDENTIFIER_IN_QUERY);

            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        } else if (code == STICKERS_IN_A_PACK) {
            String identifier = uri.getLastPathSegment();
            final MatrixCursor cursor = new MatrixCursor(new String[]{STICKER_FILE_NAME_IN_QUERY, STICKER_FILE_EMOJI_IN_QUERY});

            // An identifier that fails the segment check, or a directory that list() cannot read,
            // leaves found null, and the cursor then comes back empty with no padding.
            String[] found = isSinglePathSegment(identifier)
                    ? StickerFileHelper.getPackDirectory(getContext(), identifier).list()
                    : null;

            if(found != null) {
                // Names are sorted as strings, so 10.webp comes before 2.webp.
                Arrays.sort(found);

                for (String item : found) {
                    // Icon and info files share the pack directory but are not listed as stickers.
                    if(
                            !"icon.png".equals(item) &&
                            !"icon_large.webp".equals(item) &&
                            !"info.json".equals(item)
                    ) {
                        cursor.addRow(new Object[]{item, ""});
                    }
                }

                // pad the pack with the default sticker up to three entries
                while(cursor.getCount() < 3){
                    // Example: a directory holding 2.webp, 1.webp and icon.png gives rows 1.webp
                    // and 2.webp, then one 9999.webp row to reach three; openAssetFile serves that
                    // name from the bundled default asset.
                    cursor.addRow(new Object[]{"9999.webp", ""});
                }
            }

            // requireNonNull throws if the provider has no context.
            cursor.setNotificationUri(Objects.requireNonNull(getContext()).getContentResolver(), uri);
            return cursor;
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
        if (MATCHER.match(uri) != STICKER_ASSET) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        String name = uri.getLastPathSegment();

        // This name is served from the app's bundled assets before any identifier check, so it
        // works under any pack identifier. AssetManager.openFd needs the asset stored uncompressed
        // in the package; an IOException returns null.
        if("9999.webp".equals(name)){
            try {
                AssetManager mngr = Objects.requireNonNull(getContext()).getAssets();
                return mngr.openFd("stickers/default.webp");
            }catch(IOException e){
                return null;
            }
        }

        // Takes the second-to-last segment: for stickers_asset/pack1/3.webp the segments are
        // stickers_asset, pack1 and 3.webp, so the identifier is pack1.
        String identifier = uri.getPathSegments().get(uri.getPathSegments().size()-2);

        // Both parts come from the caller's URI and go into a file path, so anything other than
        // one plain segment returns null instead of opening a file.
        if (!isSinglePathSegment(identifier) || !isSinglePathSegment(name)) {
            return null;
        }

        try {
            File file = StickerFileHelper.getStickerFile(getContext(), identifier, name);
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

            // Offset 0 and a length of -1 (unknown length) expose the whole file.
            return new AssetFileDescriptor(descriptor, 0L, -1L);

        } catch (IOException e) {
            // A missing or unreadable file is logged as an analytics event with the exception
            // text, and then null is returned.
            Bundle event = BundleBuilder.of("activity", "StickerContentProvider", "method", "openAssetFile");
            event.putString("message", e.toString());
            AnalyticsLogger.getInstance(getContext()).logEvent(event);

            return null;
        }
    }

    /**
     * Accepts a name only if it stays one component inside a directory, rejecting null, empty, .
     * and .., names holding a NUL character, and any name with a separator. For a/b.webp,
     * File.getName returns b.webp, which differs from the input, so it fails; 3.webp passes.
     */
    private static boolean isSinglePathSegment(String segment) {
        return segment != null
                && !segment.isEmpty()
                && !".".equals(segment)
                && !"..".equals(segment)
                && segment.indexOf('\0') < 0
                && new File(segment).getName().equals(segment);
    }
}
