package com.dorvino.neptu.host;

import android.app.role.RoleManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.MediaStore;
import android.provider.Telephony;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Host stand-in (not the app's code) for the phone's own content providers, which nothing answers
 * under Robolectric: contacts (ContactsContract), SMS (Telephony.Sms, content://sms), the call log
 * (CallLog.Calls) and the media store (MediaStore images, video, audio, files and thumbnails).
 * Rows live in memory and cursors are MatrixCursors, so nothing needs a native SQLite library.
 * Selections are the forms the app passes ("column op value" with =, &gt;, &lt; or LIKE, the value a
 * ?, a 'text' or a number, joined by AND / OR); sort orders are one column, asc or desc.
 * install() registers the four providers and makes the app the default SMS app; MediaScanner, a
 * shadow given with @Config(shadows = ...), is the media scanner that puts files into the media store.
 */
public final class PhoneContent {

    private PhoneContent() {
    }

    /** Registers the providers for their system authorities and grants the app the SMS role. */
    public static void install(Context context) {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Sms.class, "sms");
        Robolectric.setupContentProvider(Calls.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, context.getPackageName(), Process.myUserHandle());
    }

    /** Adds a row as the phone's own apps do; pairs are column, value, column, value, … */
    public static Uri insert(Context context, Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.putObject((String) pairs[i], pairs[i + 1]);
        return context.getContentResolver().insert(uri, values);
    }

    /** A contact with a name and a mobile number, as the phone's contacts app adds it. */
    public static void addContact(Context context, String name, String number) {
        long raw = ContentUris.parseId(insert(context, ContactsContract.RawContacts.CONTENT_URI));
        insert(context, ContactsContract.Data.CONTENT_URI, "raw_contact_id", raw, "mimetype",
                CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1", name);
        insert(context, ContactsContract.Data.CONTENT_URI, "raw_contact_id", raw, "mimetype",
                CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", number, "data2", 2);
    }

    /** Tables of rows in memory; each URI names a table and the values its rows must hold. */
    public abstract static class MemoryProvider extends ContentProvider {
        private static final Pattern TERM = Pattern.compile(
                "(\\w+)\\s*(=|>|<|LIKE)\\s*('[^']*'|\\?|-?\\d+)", Pattern.CASE_INSENSITIVE);
        private final Map<String, List<ContentValues>> tables = new HashMap<>();
        private long lastId;

        /** The table the URI names; puts into fixed the values its rows hold (an item URI's _id). */
        protected abstract String table(Uri uri, ContentValues fixed);

        /** The columns of a table, returned when the query names none. */
        protected abstract String[] columns(String table);

        /** Fills in what the provider itself sets on a new row (its _id is set). */
        protected void complete(String table, ContentValues row) {
        }

        protected List<ContentValues> rows(String table) {
            return tables.computeIfAbsent(table, t -> new ArrayList<>());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        private String scope(Uri uri, ContentValues fixed) {
            String last = uri.getLastPathSegment();
            if (last != null && last.matches("\\d+")) fixed.put("_id", Long.parseLong(last));
            return table(uri, fixed);
        }

        private static List<ContentValues> select(List<ContentValues> rows, ContentValues fixed, String selection,
                                                  String[] args) {
            List<List<String[]>> any = new ArrayList<>();
            int arg = 0;
            if (selection != null && !selection.trim().isEmpty()) {
                for (String or : selection.replaceAll("[()]", " ").trim().split("(?i)\\s+or\\s+")) {
                    List<String[]> all = new ArrayList<>();
                    for (String term : or.trim().split("(?i)\\s+and\\s+")) {
                        Matcher m = TERM.matcher(term.trim());
                        if (!m.matches()) throw new IllegalArgumentException("selection not supported: " + selection);
                        String v = m.group(3);
                        v = v.equals("?") ? args[arg++] : v.startsWith("'") ? v.substring(1, v.length() - 1) : v;
                        all.add(new String[]{m.group(1), m.group(2).toUpperCase(), v});
                    }
                    any.add(all);
                }
            }
            List<ContentValues> result = new ArrayList<>();
            for (ContentValues row : rows) {
                boolean match = any.isEmpty();
                for (List<String[]> all : any) match |= all.stream().allMatch(t -> test(row.get(t[0]), t[1], t[2]));
                for (String column : fixed.keySet()) match &= test(row.get(column), "=", fixed.getAsString(column));
                if (match) result.add(row);
            }
            return result;
        }

        private static boolean test(Object value, String op, String arg) {
            if (value == null) return false;
            if (op.equals("LIKE")) {
                String regex = "\\Q" + arg.replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E";
                return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value.toString()).matches();
            }
            int c = compare(value, arg);
            return op.equals("=") ? c == 0 : op.equals(">") ? c > 0 : c < 0;
        }

        private static int compare(Object a, Object b) {
            if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
            try {
                return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }

        protected static Cursor cursor(List<ContentValues> rows, String[] columns, String sortOrder) {
            if (sortOrder != null) {
                String[] key = sortOrder.trim().split("\\s+");
                int sign = key.length > 1 && key[1].equalsIgnoreCase("desc") ? -1 : 1;
                rows.sort((x, y) -> sign * compare(x.get(key[0]), y.get(key[0])));
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            for (ContentValues row : rows) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            ContentValues fixed = new ContentValues();
            String table = scope(uri, fixed);
            return cursor(select(rows(table), fixed, selection, args), projection != null ? projection : columns(table), sortOrder);
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            ContentValues fixed = new ContentValues();
            String table = scope(uri, fixed);
            ContentValues row = new ContentValues(values);
            row.putAll(fixed);
            row.put("_id", ++lastId);
            complete(table, row);
            rows(table).add(row);
            Uri item = ContentUris.withAppendedId(uri, lastId);
            getContext().getContentResolver().notifyChange(item, null);
            return item;
        }

        @Override
        public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
            ContentValues fixed = new ContentValues();
            List<ContentValues> rows = select(rows(scope(uri, fixed)), fixed, selection, args);
            for (ContentValues row : rows) row.putAll(values);
            if (!rows.isEmpty()) getContext().getContentResolver().notifyChange(uri, null);
            return rows.size();
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            ContentValues fixed = new ContentValues();
            String table = scope(uri, fixed);
            List<ContentValues> rows = select(rows(table), fixed, selection, args);
            rows(table).removeAll(rows);
            if (!rows.isEmpty()) getContext().getContentResolver().notifyChange(uri, null);
            return rows.size();
        }
    }

    /**
     * ContactsContract: raw contacts, their data rows (contact_id = raw_contact_id, one contact per
     * raw contact), data/phones and data/emails, and the contacts view (display name from the
     * structured name).
     */
    public static class Contacts extends MemoryProvider {
        private static final String[] DATA = {"_id", "raw_contact_id", "contact_id", "mimetype", "data1", "data2",
                "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data11", "data12", "data13",
                "data14", "data15"};

        @Override
        protected String table(Uri uri, ContentValues fixed) {
            List<String> path = uri.getPathSegments();
            String kind = path.size() > 1 ? path.get(1) : "";
            if (kind.equals("phones")) fixed.put("mimetype", CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            if (kind.equals("emails")) fixed.put("mimetype", CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            return path.get(0);
        }

        @Override
        protected String[] columns(String table) {
            return table.equals("data") ? DATA : table.equals("contacts")
                    ? new String[]{"_id", "display_name", "starred"}
                    : new String[]{"_id", "account_type", "account_name", "starred"};
        }

        @Override
        protected void complete(String table, ContentValues row) {
            if (table.equals("raw_contacts")) {
                ContentValues contact = new ContentValues();
                contact.put("_id", row.getAsLong("_id"));
                contact.put("starred", row.getAsInteger("starred") == null ? 0 : row.getAsInteger("starred"));
                rows("contacts").add(contact);
            } else if (table.equals("data")) {
                row.put("contact_id", row.getAsLong("raw_contact_id"));
                if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype"))) {
                    for (ContentValues contact : rows("contacts")) {
                        if (contact.getAsLong("_id").equals(row.getAsLong("contact_id"))) {
                            contact.put("display_name", row.getAsString("data1"));
                        }
                    }
                }
            }
        }
    }

    /**
     * content://sms: one thread per address. As on Android since 4.4, only the default SMS app
     * writes: another app's insert is dropped and answered with content://sms/0, its delete with 0.
     */
    public static class Sms extends MemoryProvider {
        private final List<String> threads = new ArrayList<>();

        @Override
        protected String table(Uri uri, ContentValues fixed) {
            return "sms";
        }

        @Override
        protected String[] columns(String table) {
            return new String[]{"_id", "thread_id", "address", "person", "date", "protocol", "read", "status",
                    "type", "subject", "body"};
        }

        @Override
        protected void complete(String table, ContentValues row) {
            String address = row.getAsString("address");
            if (!threads.contains(address)) threads.add(address);
            if (!row.containsKey("thread_id")) row.put("thread_id", threads.indexOf(address) + 1);
        }

        private boolean isDefaultSmsApp() {
            return getContext().getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(getContext()));
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            return isDefaultSmsApp() ? super.insert(uri, values) : uri.buildUpon().appendPath("0").build();
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            return isDefaultSmsApp() ? super.delete(uri, selection, args) : 0;
        }
    }

    /** CallLog.Calls (content://call_log/calls). */
    public static class Calls extends MemoryProvider {
        @Override
        protected String table(Uri uri, ContentValues fixed) {
            return "calls";
        }

        @Override
        protected String[] columns(String table) {
            return new String[]{"_id", "number", "date", "duration", "type", "name", "numbertype", "is_read", "new"};
        }
    }

    /**
     * MediaStore, per volume (external, internal): one files table that images/media, video/media
     * and audio/media show by media_type, and the images and video thumbnail tables. A new file row
     * gets, like the media scanner, size, names, bucket, dates, MIME and media type from the file
     * at its _data; width, height and duration come with the row. A row's URI opens its file for reading.
     */
    public static class Media extends MemoryProvider {
        private static final String[] FILES = {"_id", "_data", "_size", "_display_name", "title", "mime_type",
                "media_type", "bucket_display_name", "date_added", "date_modified", "datetaken", "width", "height",
                "duration", "artist", "album", "resolution"};

        @Override
        protected String table(Uri uri, ContentValues fixed) {
            List<String> path = uri.getPathSegments();
            String kind = path.get(1);
            if (path.size() > 2 && path.get(2).equals("thumbnails")) return path.get(0) + "/" + kind + "/thumbnails";
            int type = kind.equals("images") ? 1 : kind.equals("audio") ? 2 : kind.equals("video") ? 3 : 0;
            if (type > 0) fixed.put("media_type", type);
            return path.get(0) + "/file";
        }

        @Override
        protected String[] columns(String table) {
            return table.endsWith("thumbnails")
                    ? new String[]{"_id", "_data", "image_id", "video_id", "kind", "width", "height"} : FILES;
        }

        @Override
        protected void complete(String table, ContentValues row) {
            String data = row.getAsString("_data");
            if (table.endsWith("thumbnails") || data == null) return;
            File file = new File(data);
            String name = file.getName();
            String mime = URLConnection.guessContentTypeFromName(name);
            ContentValues scanned = new ContentValues();
            scanned.put("_size", file.length());
            scanned.put("_display_name", name);
            scanned.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            scanned.put("mime_type", mime);
            scanned.put("media_type", mime == null ? 0 : mime.startsWith("image/") ? 1
                    : mime.startsWith("audio/") ? 2 : mime.startsWith("video/") ? 3 : 0);
            scanned.put("bucket_display_name", file.getParentFile() == null ? null : file.getParentFile().getName());
            scanned.put("date_added", System.currentTimeMillis() / 1000);
            scanned.put("date_modified", file.lastModified() / 1000);
            scanned.putAll(row);
            row.putAll(scanned);
        }

        /** Opens the file at the row's _data for reading (ContentResolver.openInputStream), as the phone's media provider does. */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try (Cursor row = query(uri, new String[]{"_data"}, null, null, null)) {
                if (!row.moveToFirst()) throw new FileNotFoundException(uri.toString());
                return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
    }

    /**
     * The media scanner (MediaScannerConnection.scanFile, which Robolectric only records): a file that
     * exists gets its row in the media store's images, video, audio or files table, by its MIME type;
     * a file that is gone loses its rows. The callback gets the row's URI, null for a file that is gone.
     */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                String mime = URLConnection.guessContentTypeFromName(path);
                Uri table = mime == null ? MediaStore.Files.getContentUri("external")
                        : mime.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : mime.startsWith("audio/") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Files.getContentUri("external");
                Uri uri = null;
                if (!new File(path).exists()) {
                    context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data = ?", new String[]{path});
                } else {
                    try (Cursor cursor = context.getContentResolver().query(table, new String[]{"_id"}, "_data = ?", new String[]{path}, null)) {
                        if (cursor.moveToFirst()) uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                    }
                    if (uri == null) {
                        ContentValues values = new ContentValues();
                        values.put("_data", path);
                        uri = context.getContentResolver().insert(table, values);
                    }
                }
                if (callback != null) callback.onScanCompleted(path, uri);
            }
        }
    }
}
