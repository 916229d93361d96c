/*
 * Tests the download provider under Robolectric through the application's ContentResolver, as any
 * client would call it. setUp empties both tables before each test, because the database helper
 * outlives single tests. Rows are built with values and read back with column, which sorts by the
 * column it reads, so the expected lists don't depend on insert order. The tests cover insert,
 * query, update, delete, atomic batches, MIME types, change notices, refused input, projections
 * and replacing a row by _id.
 */
package com.lorririx.smart.dl.db;

import static com.lorririx.smart.dl.db.DownloadProvider.DOWNLOAD_CHILD_URI;
import static com.lorririx.smart.dl.db.DownloadProvider.DOWNLOAD_TABLE_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job of the provider, through the resolver of the app that registers it in its manifest. */
@RunWith(RobolectricTestRunner.class)
public class DownloadProviderTest {

	/**
	 * Taken from the table URI, so applyBatch and the unknown-URI test use the authority the
	 * provider is registered under.
	 */
	private static final String AUTHORITY = DOWNLOAD_TABLE_URI.getAuthority();

	private ContentResolver resolver;

	@Before
	public void setUp() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The helper is one per process, and Robolectric runs every test in the same one.
		resolver.delete(DOWNLOAD_TABLE_URI, null, null);
		// Both tables must be cleared; otherwise rows from an earlier test would change later
		// counts and lists.
		resolver.delete(DOWNLOAD_CHILD_URI, null, null);
	}

	/**
	 * Reads flat key/value pairs: values("title", "a", "download_state", 1) puts title as a String
	 * and download_state as an Integer. Any value that is not an Integer is cast to String, and an
	 * odd-length list runs past the end of the array.
	 */
	private static ContentValues values(Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Integer) {
				values.put((String) pairs[i], (Integer) pairs[i + 1]);
			} else {
				values.put((String) pairs[i], (String) pairs[i + 1]);
			}
		}
		return values;
	}

	/** The given column of every row that the query returns, in its order. */
	private List<String> column(Uri uri, String column, String selection, String... args) {
		List<String> found = new ArrayList<>();
		// Sorting on the read column gives a fixed order, and getString turns numbers into text,
		// so a numeric column compares as "1", "2".
		try (Cursor cursor = resolver.query(uri, new String[] {column}, selection, args, column)) {
			while (cursor.moveToNext()) {
				found.add(cursor.getString(0));
			}
		}
		return found;
	}

	@Test
	public void downloadRowsAreInsertedAndQueried() {
		resolver.insert(DOWNLOAD_TABLE_URI, values("title", "b", "download_state", 1));
		resolver.insert(DOWNLOAD_TABLE_URI, values("title", "a", "download_state", 1));
		resolver.insert(DOWNLOAD_TABLE_URI, values("title", "c", "download_state", 2));

		// Rows b and a match state 1 and c doesn't; sorting on title gives a, b.
		assertEquals(Arrays.asList("a", "b"),
				column(DOWNLOAD_TABLE_URI, "title", "download_state = ?", "1"));
	}

	@Test
	public void childRowsAreInsertedAndQueried() {
		resolver.insert(DOWNLOAD_CHILD_URI, values("aid", 7, "no", 2, "fileName", "p2"));
		resolver.insert(DOWNLOAD_CHILD_URI, values("aid", 7, "no", 1, "fileName", "p1"));
		resolver.insert(DOWNLOAD_CHILD_URI, values("aid", 8, "no", 0, "fileName", "q"));

		// Rows with aid 8 are left out, and the two aid 7 rows come back sorted on no.
		assertEquals(Arrays.asList("1", "2"), column(DOWNLOAD_CHILD_URI, "no", "aid = ?", "7"));
	}

	@Test
	public void updateAndDeleteCountTheMatchingRows() {
		resolver.insert(DOWNLOAD_TABLE_URI, values("title", "a", "download_state", 1));
		resolver.insert(DOWNLOAD_TABLE_URI, values("title", "b", "download_state", 1));
		resolver.insert(DOWNLOAD_TABLE_URI, values("title", "c", "download_state", 3));

		// Only a and b match state 1, so the update reports 2.
		assertEquals(2, resolver.update(DOWNLOAD_TABLE_URI, values("download_state", 2),
				"download_state = ?", new String[] {"1"}));
		assertEquals(Arrays.asList("a", "b"),
				column(DOWNLOAD_TABLE_URI, "title", "download_state = ?", "2"));

		assertEquals(2, resolver.delete(DOWNLOAD_TABLE_URI, "download_state = ?", new String[] {"2"}));
		assertEquals(Arrays.asList("c"), column(DOWNLOAD_TABLE_URI, "title", null));
	}

	@Test
	public void batchIsAppliedWholeOrNotAtAll() throws Exception {
		ArrayList<ContentProviderOperation> batch = new ArrayList<>();
		batch.add(ContentProviderOperation.newInsert(DOWNLOAD_TABLE_URI)
				.withValues(values("aid", 5, "title", "show")).build());
		batch.add(ContentProviderOperation.newInsert(DOWNLOAD_CHILD_URI)
				.withValues(values("aid", 5, "fileName", "part")).build());
		// Both inserts are applied in one call.
		resolver.applyBatch(AUTHORITY, batch);
		assertEquals(Arrays.asList("part"), column(DOWNLOAD_CHILD_URI, "fileName", "aid = ?", "5"));

		// The update has no selection, so it touches the single child row, and its expected count
		// of 5 makes the batch fail.
		batch.set(1, ContentProviderOperation.newUpdate(DOWNLOAD_CHILD_URI)
				.withValues(values("fileName", "x")).withExpectedCount(5).build());
		assertThrows(OperationApplicationException.class, () -> resolver.applyBatch(AUTHORITY, batch));
		// The failed batch's first insert of another "show" row must be rolled back, leaving only
		// the row from the first batch.
		assertEquals(Arrays.asList("show"), column(DOWNLOAD_TABLE_URI, "title", null));
		assertEquals(Arrays.asList("part"), column(DOWNLOAD_CHILD_URI, "fileName", null));
	}

	@Test
	public void bothTablesReportTheDirectoryType() {
		assertEquals("vnd.android.cursor.dir/vnd.storm.download", resolver.getType(DOWNLOAD_TABLE_URI));
		assertEquals("vnd.android.cursor.dir/vnd.storm.download", resolver.getType(DOWNLOAD_CHILD_URI));
	}

	@Test
	public void observersHearInsertUpdateAndDelete() {
		List<Uri> heard = new ArrayList<>();
		// Descendants are included, so the notice for the newly inserted row's own URI is heard
		// too.
		resolver.registerContentObserver(DOWNLOAD_TABLE_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				heard.add(uri);
			}
		});
		Uri row = resolver.insert(DOWNLOAD_TABLE_URI, values("title", "a"));
		resolver.update(DOWNLOAD_TABLE_URI, values("title", "b"), null, null);
		resolver.delete(DOWNLOAD_TABLE_URI, null, null);

		// The insert reports the new row's URI, while update and delete report the table URI.
		assertEquals(Arrays.asList(row, DOWNLOAD_TABLE_URI, DOWNLOAD_TABLE_URI), heard);
	}

	@Test
	public void unknownUrisAndNullValuesAreRefused() {
		Uri unknown = Uri.parse("content://" + AUTHORITY + "/other");
		assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, values("title", "a")));
		assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, values("title", "a"), null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
		// Missing values are refused just like an unknown path.
		assertThrows(IllegalArgumentException.class, () -> resolver.insert(DOWNLOAD_TABLE_URI, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.update(DOWNLOAD_CHILD_URI, null, null, null));
	}

	@Test
	public void columnsOutsideTheMapGiveNoCursorAndNoneGivesThemAll() {
		// title is not a child column, so the query returns null rather than throwing.
		assertNull(resolver.query(DOWNLOAD_CHILD_URI, new String[] {"title"}, null, null, null));
		try (Cursor downloads = resolver.query(DOWNLOAD_TABLE_URI, null, null, null, null);
				Cursor children = resolver.query(DOWNLOAD_CHILD_URI, null, null, null, null)) {
			assertEquals(35, downloads.getColumnCount());
			assertEquals(10, children.getColumnCount());
		}
	}

	@Test
	public void insertWithAnExistingIdReplacesTheRow() {
		Uri row = resolver.insert(DOWNLOAD_TABLE_URI, values("title", "old", "total_size", 9));
		// The _id is passed as the string from the returned URI's last segment.
		Uri again = resolver.insert(DOWNLOAD_TABLE_URI,
				values("_id", row.getLastPathSegment(), "title", "new"));

		assertEquals(row, again);
		try (Cursor cursor = resolver.query(DOWNLOAD_TABLE_URI, new String[] {"title", "total_size"},
				null, null, null)) {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertEquals("new", cursor.getString(0));
			// The old row is replaced whole, not merged, so total_size from the first insert is
			// gone and reads as null.
			assertTrue(cursor.isNull(1));
		}
	}
}
