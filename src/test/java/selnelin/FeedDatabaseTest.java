/*
 * Tests FeedDatabase on the emulator's in-memory record store. Each test uses its own store name,
 * so no test sees another's feeds. The tests check that feeds keep the order they were added in
 * and that an index past the end gives "error" or false rather than an exception. They also check
 * that a deletion shifts later feeds down, that feeds survive closing and reopening the store, and
 * that del leaves the store ready for new feeds.
 */
package selnelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class FeedDatabaseTest {

    /**
     * The record store exists only once the emulator runs, so it is started before any
     * FeedDatabase.
     */
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    /**
     * Adds three feeds; only the second has pictures on, so the tests can tell the flags apart.
     */
    private static FeedDatabase threeFeeds(String store) {
        FeedDatabase db = new FeedDatabase(store);
        db.addFeed("One", "http://one/rss", false);
        db.addFeed("Two", "http://two/rss", true);
        db.addFeed("Three", "http://three/rss", false);
        return db;
    }

    @Test
    public void keepsFeedList() {
        FeedDatabase db = threeFeeds("keep");
        assertEquals(3, db.getSize());
        assertArrayEquals(new String[] {"One", "Two", "Three"}, db.getFeedNames());
        assertEquals("Three", db.getFeedName(2));
        assertEquals("http://two/rss", db.getFeedURL(1));
        assertFalse(db.getFeedImg(0));
        assertTrue(db.getFeedImg(1));
        // Index 3 is one past the last feed: names and URLs fall back to "error", the flag to
        // false.
        assertEquals("error", db.getFeedName(3));
        assertEquals("error", db.getFeedURL(3));
        assertFalse(db.getFeedImg(3));
    }

    @Test
    public void deletesFeed() {
        FeedDatabase db = threeFeeds("delete");
        // Deleting the middle feed moves Three from index 2 to 1 and leaves index 2 empty.
        db.delFeed(1);
        assertArrayEquals(new String[] {"One", "Three"}, db.getFeedNames());
        assertEquals("http://one/rss", db.getFeedURL(0));
        assertEquals("http://three/rss", db.getFeedURL(1));
        assertFalse(db.getFeedImg(1));
        assertEquals("error", db.getFeedName(2));
    }

    @Test
    public void reopenedStoreKeepsFeeds() throws Exception {
        // Closing and opening the same store name must give back all three feeds with their flags.
        threeFeeds("persist").close();
        FeedDatabase db = new FeedDatabase("persist");
        assertArrayEquals(new String[] {"One", "Two", "Three"}, db.getFeedNames());
        assertTrue(db.getFeedImg(1));
        assertEquals(0, new FeedDatabase("new").getFeedNames().length);
        FeedDatabase empty = new FeedDatabase("empty");
        // Record 1 is removed straight from the store; getFeedNames must still give an empty
        // array, not fail.
        empty.rs.deleteRecord(1);
        assertEquals(0, empty.getFeedNames().length);
    }

    @Test
    public void delEmptiesStoreForNewFeeds() throws Exception {
        FeedDatabase db = threeFeeds("del");
        // The same object keeps working after del; new feeds start again at index 0.
        db.del();
        assertEquals(0, db.getSize());
        assertEquals(0, db.getFeedNames().length);
        db.addFeed("Four", "http://four/rss", true);
        db.addFeed("Five", "http://five/rss", false);
        assertArrayEquals(new String[] {"Four", "Five"}, db.getFeedNames());
        assertEquals("http://five/rss", db.getFeedURL(1));
        assertTrue(db.getFeedImg(0));
    }
}
