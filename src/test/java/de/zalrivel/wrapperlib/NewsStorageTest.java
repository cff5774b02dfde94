/*
 * Tests NewsStorage, a singleton that loads news from an XML feed, keeps the ten newest, and packs
 * them into a DataMap for a wearable with 320×160 images. Before each test a fresh instance is
 * forced by clearing its static field, and an observer counts update notifications, so each test
 * starts empty and can count loads. The tests cover a full load, ordering and duplicate ids, image
 * scaling and cropping, lenient parsing, and a failing feed.
 */
package de.zalrivel.wrapperlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;

import de.zalrivel.PortalTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsStorageTest extends PortalTest {

    private static final String FEED = "http://www.news-portal.example/newsfeed.xml";
    /**
     * JUnit creates a new test object for each test method, so this count starts at zero in each
     * test.
     */
    private int updates;

    @Before
    public void newStorage() throws Exception {
        Field instance = NewsStorage.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static instance makes getInstance build a new one, so news and observers
        // from an earlier test do not carry over.
        instance.set(null, null);
        NewsStorage.getInstance().addNewsUpdateObserver(new NewsStorage.NewsUpdateObserver() {
            @Override
            public void onNewsUpdate() {
                updates++;
            }
        });
    }

    private static List<Long> ids(List<News> news) {
        List<Long> ids = new ArrayList<Long>();
        for (News item : news) {
            ids.add(item.getNewsId());
        }
        return ids;
    }

    private static News news(long id, long time, String title) {
        News news = new News(id, title, "text");
        news.setUpdateTime(time);
        return news;
    }

    /** The asset's JPEG; the served library's Asset keeps its byte getter under an obfuscated name. */
    private static Bitmap decode(Asset asset) throws Exception {
        // The method's return type is its only test: the first public method of Asset that returns
        // byte[] is taken as the image data.
        for (Method method : Asset.class.getMethods()) {
            if (method.getReturnType() == byte[].class) {
                byte[] data = (byte[]) method.invoke(asset);
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        }
        throw new AssertionError("no data in the asset");
    }

    @Test
    public void loadNewsKeepsTheTenNewestWithTheirImagesForTheWatch() throws Exception {
        NewsStorage.loadNews(FEED);
        List<News> news = NewsStorage.getInstance().getNews();
        // The ten newest items come newest first; older ids in the feed are not kept.
        assertEquals(Arrays.asList(1012L, 1011L, 1010L, 1009L, 1008L, 1007L, 1006L, 1005L, 1004L, 1003L), ids(news));
        // One successful load fires exactly one update.
        assertEquals(1, updates);
        assertNotNull(news.get(0).getImage());
        assertNotNull(news.get(1).getImage());
        // Only the two newest items have images, and news_2 gets no image asset.
        assertNull(news.get(2).getImage());
        assertEquals("http://www.news-portal.example/artikel/1012?x-client=app", news.get(0).getNewsURL());

        DataMap map = NewsStorage.getDataMap();
        // DataMap keys are built per item as /wearable_data/news_<index>/<field>, with indexes 0
        // to 9 in the stored order.
        assertEquals(1012L, map.getLong("/wearable_data/news_0/news_id"));
        assertEquals("Brücke: Meldung 12", map.getString("/wearable_data/news_0/title"));
        assertEquals(1003L, map.getLong("/wearable_data/news_9/news_id"));
        Bitmap image = decode(map.getAsset("/wearable_data/news_0/image"));
        assertEquals(320, image.getWidth());
        assertEquals(160, image.getHeight());
        assertNull(map.getAsset("/wearable_data/news_2/image"));
    }

    @Test
    public void topNewsAreTheNewestFirstAndAKnownIdIsKept() {
        List<News> all = new ArrayList<News>();
        for (int i = 1; i <= 12; i++) {
            // For i = 1 to 12, (i*7)%12 gives 7, 2, 9, 4, 11, 6, 1, 8, 3, 10, 5, 0, which is each
            // time from 0 to 11 once. The top ten are therefore times 11 down to 2, and times 1
            // and 0 are dropped.
            all.add(news(i, (i * 7) % 12, "n" + i));
        }
        List<News> top = NewsStorage.getTopNews(all);
        assertEquals(10, top.size());
        assertEquals(11L, top.get(0).getUpdateTime());
        assertEquals(2L, top.get(9).getUpdateTime());

        NewsStorage storage = NewsStorage.getInstance();
        storage.putNews(new ArrayList<News>(Arrays.asList(news(1, 5, "first"))));
        // A second item with an id that is already stored does not replace the first, even though
        // its update time is later.
        storage.putNews(new ArrayList<News>(Arrays.asList(news(1, 9, "second"))));
        assertEquals("first", storage.getNews(1).getTitle());
    }

    @Test
    public void imagesAreScaledThenCentreCroppedTo320x160() throws Exception {
        // 640×240 is scaled by max(320/640, 160/240) = 2/3 to about 427×160, and then 320 columns
        // are cut from the middle.
        Bitmap wide = Bitmap.createBitmap(640, 240, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        Bitmap tall = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.RED);
        // 400×800 is scaled by 0.8 to 320×640. The middle 160 rows of that are rows 240 to 400,
        // which are original rows 300 to 500, exactly this green band.
        for (int y = 300; y < 500; y++) {
            for (int x = 0; x < 400; x++) {
                tall.setPixel(x, y, Color.GREEN);
            }
        }
        Bitmap fromWide = decode(NewsStorage.createAssetFromBitmap(wide));
        assertEquals(320, fromWide.getWidth());
        assertEquals(160, fromWide.getHeight());
        Bitmap fromTall = decode(NewsStorage.createAssetFromBitmap(tall));
        assertEquals(320, fromTall.getWidth());
        assertEquals(160, fromTall.getHeight());
        // The corners are checked 2 px in from the edges, and red below 64 is enough to show that
        // no red row from outside the band was kept.
        for (int[] corner : new int[][]{{2, 2}, {317, 2}, {2, 157}, {317, 157}}) {
            int pixel = fromTall.getPixel(corner[0], corner[1]);
            assertEquals("the middle band is kept", 0, Color.red(pixel) / 64);
        }
    }

    @Test
    public void itemsWithEmptyTagsAreKeptAndOnesWithoutAnIdAreSkipped() throws Exception {
        // Each %s fills, in order, the id, an extra tag, the link's path and the hour of the
        // publication time.
        String item = "<item><id>%s</id><title>t</title>%s<type>article</type><link>http://l.example/%s</link>"
                + "<pubDate>2026-12-17T0%s:00:00+0100</pubDate><description>d</description><text>x</text></item>";
        File feed = File.createTempFile("feed", ".xml");
        feed.deleteOnExit();
        // The middle item's id is not a number and it is skipped. The first item's empty subtitle
        // and the last item's missing teaser both read as null.
        Files.write(feed.toPath(), ("<rss><channel>" + String.format(item, "1", "<subtitle></subtitle>", "1", "7")
                + String.format(item, "kein", "<teaser>t</teaser>", "2", "8")
                + String.format(item, "3", "<subtitle>s</subtitle>", "3", "9") + "</channel></rss>").getBytes("UTF-8"));
        NewsStorage.loadNews(feed.toURI().toString());
        List<News> news = NewsStorage.getInstance().getNews();
        // Item 3 has the later hour, 09 against 07, so it comes first.
        assertEquals(Arrays.asList(3L, 1L), ids(news));
        assertNull(news.get(1).getSubtitle());
        assertNull(news.get(0).getTeaser());
        assertEquals(1, updates);
    }

    @Test
    public void aFeedThatFailsLeavesTheStorageAsItWas() {
        NewsStorage.loadNews(FEED);
        NewsStorage.loadNews("http://www.news-portal.example/missing.xml");
        // The failed load keeps the ten news items of the first load and sends no second update.
        assertEquals(10, NewsStorage.getInstance().getNews().size());
        assertEquals(1, updates);
    }
}
