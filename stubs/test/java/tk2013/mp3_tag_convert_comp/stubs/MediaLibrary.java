// The device's media library (MediaStore, authority "media"): audio, artists, albums, genres, playlists and their members on SQLite.
package tk2013.mp3_tag_convert_comp.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import org.robolectric.shadows.ShadowContentResolver;

public class MediaLibrary extends ContentProvider {
	// The audio columns besides _id; members of playlists and genres carry them too.
	private static final String COLS = "_data, _display_name, _size, mime_type, title, artist, album, album_artist,"
			+ " composer, genre, year, track, duration, date_added, date_modified, is_music";
	private static final String DERIVED = "title_key, artist_id, artist_key, album_id, album_key, genre_id";
	/**
	 * Sort keys are plain lower-case text here, where the platform builds collation keys as
	 * MediaStore.Audio.keyFor does, so a key read here need not match one from a device.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, _size INTEGER,"
			+ " mime_type TEXT, title TEXT, artist TEXT, album TEXT, album_artist TEXT, composer TEXT, genre TEXT,"
			+ " year INTEGER, track INTEGER, duration INTEGER, date_added INTEGER, date_modified INTEGER, is_music INTEGER DEFAULT 1)",
		"CREATE TABLE artists (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)",
		"CREATE TABLE albums (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)",
		"CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)",
		"CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER)",
		"CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)",
		"CREATE VIEW audio AS SELECT f._id AS _id, f._id AS audio_id, " + COLS + ", lower(title) AS title_key,"
			+ " (SELECT _id FROM artists WHERE name = f.artist) AS artist_id, lower(artist) AS artist_key,"
			+ " (SELECT _id FROM albums WHERE name = f.album) AS album_id, lower(album) AS album_key,"
			+ " (SELECT _id FROM genres WHERE name = f.genre) AS genre_id FROM files f",
		"CREATE VIEW artists_v AS SELECT artist_id AS _id, artist, artist_key, count(DISTINCT album_id) AS number_of_albums,"
			+ " count(*) AS number_of_tracks FROM audio WHERE is_music AND artist IS NOT NULL GROUP BY artist_id",
		"CREATE VIEW albums_v AS SELECT album_id AS _id, album_id, album, album_key, coalesce(max(album_artist), max(artist)) AS artist,"
			+ " max(artist_id) AS artist_id, NULL AS album_art, count(*) AS numsongs, min(year) AS minyear, max(year) AS maxyear"
			+ " FROM audio WHERE is_music AND album IS NOT NULL GROUP BY album_id",
		"CREATE VIEW genres_v AS SELECT genre_id AS _id, genre AS name FROM audio WHERE genre IS NOT NULL GROUP BY genre_id",
		"CREATE VIEW members_v AS SELECT m._id AS _id, m.audio_id AS audio_id, m.playlist_id AS playlist_id, m.play_order AS play_order, "
			+ COLS + ", " + DERIVED + " FROM members m JOIN audio a ON a._id = m.audio_id",
	};
	private static final int MEDIA = 1, MEDIA_ID = 2, MEDIA_GENRES = 3, ARTISTS = 4, ARTIST_ID = 5, ALBUMS = 6, ALBUM_ID = 7,
			GENRES = 8, GENRE_ID = 9, GENRE_MEMBERS = 10, PLAYLISTS = 11, PLAYLIST_ID = 12, MEMBERS = 13, MEMBER_ID = 14, ALBUMART = 15;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String[] paths = {"audio/media", "audio/media/#", "audio/media/#/genres", "audio/artists", "audio/artists/#",
			"audio/albums", "audio/albums/#", "audio/genres", "audio/genres/#", "audio/genres/#/members", "audio/playlists",
			"audio/playlists/#", "audio/playlists/#/members", "audio/playlists/#/members/#", "audio/albumart/#"};
		// Any volume segment, such as external or internal, reaches these same tables, where the
		// platform keeps a separate library for each volume.
		for (int i = 0; i < paths.length; i++) MATCHER.addURI(MediaStore.AUTHORITY, "*/" + paths[i], i + 1);
	}
	private static SQLiteDatabase last;
	private SQLiteDatabase db;

	/** The library installed for this run. */
	static MediaLibrary get() {
		return (MediaLibrary) ShadowContentResolver.getProvider(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
	}

	@Override
	public boolean onCreate() {
		// One library a run: the previous run's database is closed.
		if (last != null) last.close();
		// The database lives in memory only, so, unlike a device's library, nothing outlasts the
		// run.
		db = last = SQLiteDatabase.create(null);
		for (String s : SCHEMA) db.execSQL(s);
		return true;
	}

	/** What a uri reads: its table or view, and the rows of it that the uri names. */
	private static final class Target {
		String read, write, where;
		String[] args = {};
		Target(String read, String write) { this.read = read; this.write = write; }
		Target where(String w, String... a) { where = w; args = a; return this; }
	}

	private static Target target(Uri uri) {
		String id = uri.getPathSegments().size() > 3 ? uri.getPathSegments().get(3) : null;
		switch (MATCHER.match(uri)) {
		case MEDIA: return new Target("audio", "files");
		case MEDIA_ID: return new Target("audio", "files").where("_id = ?", id);
		case MEDIA_GENRES: return new Target("genres_v", null).where("_id = (SELECT genre_id FROM audio WHERE _id = ?)", id);
		case ARTISTS: return new Target("artists_v", null);
		case ARTIST_ID: return new Target("artists_v", null).where("_id = ?", id);
		case ALBUMS: return new Target("albums_v", null);
		case ALBUM_ID: return new Target("albums_v", null).where("_id = ?", id);
		case GENRES: return new Target("genres_v", null);
		case GENRE_ID: return new Target("genres_v", null).where("_id = ?", id);
		case GENRE_MEMBERS: return new Target("audio", null).where("genre_id = ?", id);
		case PLAYLISTS: return new Target("playlists", "playlists");
		case PLAYLIST_ID: return new Target("playlists", "playlists").where("_id = ?", id);
		case MEMBERS: return new Target("members_v", "members").where("playlist_id = ?", id);
		case MEMBER_ID: return new Target("members_v", "members").where("playlist_id = ? AND _id = ?", id, uri.getLastPathSegment());
		// Album art has no rows and no file here, where the platform serves a cover picture for an
		// album.
		case ALBUMART: return new Target("files", null).where("0");
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String where(Target t, String selection) {
		if (selection == null || selection.trim().isEmpty()) return t.where;
		return t.where == null ? selection : t.where + " AND (" + selection + ")";
	}

	private static String[] args(Target t, String[] selectionArgs) {
		if (selectionArgs == null) return t.args;
		String[] all = new String[t.args.length + selectionArgs.length];
		System.arraycopy(t.args, 0, all, 0, t.args.length);
		System.arraycopy(selectionArgs, 0, all, t.args.length, selectionArgs.length);
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Target t = target(uri);
		Cursor c = db.query(t.read, projection, where(t, selection), args(t, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Every uri gives null here, where the platform's provider gives a vnd.android.cursor type
		// for tables and the row's MIME type for one audio item.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Target t = target(uri);
		if (t.write == null || t.where != null && !t.write.equals("members")) return null;
		values = new ContentValues(values);
		long now = System.currentTimeMillis() / 1000;
		if (t.write.equals("members")) values.put("playlist_id", t.args[0]);
		else if (!values.containsKey("date_added")) values.put("date_added", now);
		if (t.write.equals("playlists") && !values.containsKey("date_modified")) values.put("date_modified", now);
		long id = db.insertOrThrow(t.write, null, values);
		changed(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target t = target(uri);
		if (t.write == null) return 0;
		int n = db.update(t.write, values, inView(t, selection), args(t, selectionArgs));
		changed(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Target t = target(uri);
		if (t.write == null) return 0;
		int n = db.delete(t.write, inView(t, selection), args(t, selectionArgs));
		db.execSQL("DELETE FROM members WHERE audio_id NOT IN (SELECT _id FROM files) OR playlist_id NOT IN (SELECT _id FROM playlists)");
		changed(uri);
		return n;
	}

	// Writes go to the table, on the rows that the uri and the selection pick in what the uri reads.
	private static String inView(Target t, String selection) {
		String w = where(t, selection);
		return "_id IN (SELECT _id FROM " + t.read + (w == null ? "" : " WHERE " + w) + ")";
	}

	private void changed(Uri uri) {
		for (String name : new String[] {"artist", "album", "genre"})
			db.execSQL("INSERT OR IGNORE INTO " + name + "s (name) SELECT DISTINCT " + name + " FROM files WHERE " + name + " IS NOT NULL");
		getContext().getContentResolver().notifyChange(uri, null);
	}

	/**
	 * The media scanner's work on one path: an audio file gets its row (inserted, or updated when
	 * the path has one) from the tags it holds; a path that is no file any more loses its rows.
	 */
	Uri scan(String path) {
		File f = new File(path);
		Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		if (!f.isFile()) {
			delete(media, "_data = ?", new String[] {path});
			return null;
		}
		String mime = TagReader.mime(f.getName());
		if (mime == null) return null;
		TagReader tags = new TagReader(f);
		ContentValues v = new ContentValues();
		String name = f.getName(), folder = f.getParentFile() == null ? null : f.getParentFile().getName();
		v.put("_data", path);
		v.put("_display_name", name);
		v.put("_size", f.length());
		v.put("mime_type", mime);
		v.put("title", or(tags.get(TagReader.TITLE), name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name));
		v.put("artist", or(tags.get(TagReader.ARTIST), "<unknown>"));
		v.put("album", or(tags.get(TagReader.ALBUM), folder));
		v.put("album_artist", tags.get(TagReader.ALBUM_ARTIST));
		v.put("composer", tags.get(TagReader.COMPOSER));
		v.put("genre", tags.get(TagReader.GENRE));
		v.put("year", TagReader.number(tags.get(TagReader.YEAR)));
		v.put("track", TagReader.number(tags.get(TagReader.TRACK)));
		v.put("duration", tags.durationMs());
		v.put("date_modified", f.lastModified() / 1000);
		try (Cursor c = db.rawQuery("SELECT _id FROM files WHERE _data = ?", new String[] {path})) {
			if (c.moveToFirst()) {
				Uri row = ContentUris.withAppendedId(media, c.getLong(0));
				update(row, v, null, null);
				return row;
			}
		}
		// Every new row counts as music, where the platform's scanner leaves out files in folders
		// such as Ringtones, Alarms and Notifications.
		v.put("is_music", 1);
		return insert(media, v);
	}

	private static String or(String s, String fallback) {
		return s == null || s.isEmpty() ? fallback : s;
	}
}
