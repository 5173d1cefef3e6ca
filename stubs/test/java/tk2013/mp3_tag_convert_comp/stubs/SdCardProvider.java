// The SD card's documents provider (com.android.externalstorage.documents), backed by a folder of the host.
package tk2013.mp3_tag_convert_comp.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Unlike the platform's provider, no create, write, rename or delete here reaches the media
 * library; the library shows such a change only after that path is scanned.
 */
public class SdCardProvider extends DocumentsProvider {
	public static final String AUTHORITY = "com.android.externalstorage.documents";
	/** The card's volume id: its root document is "XXXX-XXXX:", a file in it "XXXX-XXXX:Music/a.mp3". */
	public static final String VOLUME = "XXXX-XXXX";
	private static final String[] DOC_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
		Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};
	private final File base;

	public SdCardProvider(File base) {
		this.base = base;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	private File file(String docId) throws FileNotFoundException {
		if (!docId.startsWith(VOLUME + ":")) throw new FileNotFoundException(docId);
		return new File(base, docId.substring(VOLUME.length() + 1));
	}

	private String docId(File f) {
		String rel = base.toURI().relativize(f.toURI()).getPath();
		return VOLUME + ":" + (rel.endsWith("/") ? rel.substring(0, rel.length() - 1) : rel);
	}

	private void addRow(MatrixCursor c, File f) {
		// A file that TagReader gives no type for is application/octet-stream, where the platform
		// maps any extension to its MIME type; the flags also leave out the copy and move support
		// the platform reports.
		String mime = f.isDirectory() ? Document.MIME_TYPE_DIR : TagReader.mime(f.getName());
		c.newRow().add(Document.COLUMN_DOCUMENT_ID, docId(f))
				.add(Document.COLUMN_MIME_TYPE, mime == null ? "application/octet-stream" : mime)
				.add(Document.COLUMN_DISPLAY_NAME, f.getName())
				.add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
				.add(Document.COLUMN_FLAGS, f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE
						| Document.FLAG_SUPPORTS_RENAME : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
						| Document.FLAG_SUPPORTS_RENAME)
				.add(Document.COLUMN_SIZE, f.length());
	}

	@Override
	public Cursor queryRoots(String[] projection) {
		MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] {Root.COLUMN_ROOT_ID,
			Root.COLUMN_DOCUMENT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE});
		// One root with only create and is-child flags, where the platform's root also reports
		// more, such as local-only, search and free space.
		c.newRow().add(Root.COLUMN_ROOT_ID, VOLUME).add(Root.COLUMN_DOCUMENT_ID, VOLUME + ":")
				.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD).add(Root.COLUMN_TITLE, "SD card");
		return c;
	}

	@Override
	public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
		File f = file(documentId);
		if (!f.exists()) throw new FileNotFoundException(documentId);
		MatrixCursor c = new MatrixCursor(projection != null ? projection : DOC_COLUMNS);
		addRow(c, f);
		return c;
	}

	@Override
	public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
		MatrixCursor c = new MatrixCursor(projection != null ? projection : DOC_COLUMNS);
		File[] files = file(parentDocumentId).listFiles();
		if (files != null) for (File f : files) addRow(c, f);
		return c;
	}

	@Override
	public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
		return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
		File dir = file(parentDocumentId);
		// The name is kept as given apart from the numbered suffix, where the platform's provider
		// also appends an extension that fits the MIME type when the name lacks one.
		String stem = displayName, ext = "";
		int dot = displayName.lastIndexOf('.');
		if (dot > 0 && !Document.MIME_TYPE_DIR.equals(mimeType)) {
			stem = displayName.substring(0, dot);
			ext = displayName.substring(dot);
		}
		File f = new File(dir, displayName);
		for (int n = 1; f.exists(); n++) f = new File(dir, stem + " (" + n + ")" + ext);
		try {
			if (Document.MIME_TYPE_DIR.equals(mimeType) ? !f.mkdir() : !f.createNewFile()) throw new IOException();
		} catch (IOException e) {
			throw new IllegalStateException("Failed to create " + f);
		}
		return docId(f);
	}

	@Override
	public void deleteDocument(String documentId) throws FileNotFoundException {
		if (!delete(file(documentId))) throw new IllegalStateException("Failed to delete " + documentId);
	}

	private static boolean delete(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children) delete(c);
		return f.delete();
	}

	@Override
	public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
		File f = file(documentId), to = new File(f.getParentFile(), displayName);
		if (to.exists() || !f.renameTo(to)) throw new IllegalStateException("Failed to rename " + documentId);
		return docId(to);
	}

	@Override
	public boolean isChildDocument(String parentDocumentId, String documentId) {
		String parent = parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/";
		return documentId.startsWith(parent);
	}

	/**
	 * The provider as Robolectric's ContentResolver reaches it: it queries in the pre-O form, which
	 * DocumentsProvider refuses, so this hands each call on in the form DocumentsProvider takes.
	 */
	static final class Door extends ContentProvider {
		private final DocumentsProvider docs;

		Door(DocumentsProvider docs) {
			this.docs = docs;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return docs.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			return docs.call(method, arg, extras);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return docs.openFile(uri, mode);
		}

		@Override
		public String getType(Uri uri) {
			return docs.getType(uri);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return docs.insert(uri, values);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return docs.update(uri, values, selection, selectionArgs);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return docs.delete(uri, selection, selectionArgs);
		}
	}
}
