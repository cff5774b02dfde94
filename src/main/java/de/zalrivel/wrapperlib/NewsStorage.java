package de.zalrivel.wrapperlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NewsStorage {
    public static final String TAG = "NewsStoarge";

    public static final String WEAR_DATA_PATH = "/wearable_data";
    public static final String WEAR_NO_DATA = "/wearable_no_data";

    public static final String PHONE_DATA_PATH = "/phone_data";
    public static final String PHONE_DATA_UPDATE = "/phone_update";
    public static final String PHONE_DATA_OPEN = "/phone_open";
    public static final String PHONE_FORCE_UPDATE = "/phone_force_update";

    public static final int NEWS_COUNT = 10;

    public interface NewsUpdateObserver{
        /**
         * Sagt aus was bei einem Nachrichten Update gemacht werden soll.
         */
        public void onNewsUpdate();
    }

    private static NewsStorage mInstance;
    private Map<Long, News> mNews;
    private List<NewsUpdateObserver> mObservers;
    private long updateTime;

    private NewsStorage(){
        mObservers = new ArrayList<NewsUpdateObserver>();
        mNews = new HashMap<Long, News>();
    }

    public static NewsStorage getInstance(){
        if (mInstance == null)
            mInstance = new NewsStorage();
        return mInstance;
    }

    public List<News> getNews(){
        return getTopNews(new ArrayList<News>(mNews.values()));
    }

    /**
     * Liefert die obersten Nachrichten.
     * News muessen dafuer comparable sein.
     * @param allNews Eine liste aller News
     * @return Eine Liste die maximal die Top NEWS_COUNT Nachrichten enthaelt.
     */
    public static List<News> getTopNews(List<News> allNews){
        Collections.sort(allNews, Collections.reverseOrder());
        return allNews.size() > NEWS_COUNT ? allNews.subList(0, NEWS_COUNT): allNews;
    }


    /**
     * Sorgt dafuer, dass nur die NEWS_COUNT neusten Nachrichten in der Map verbleiben und die anderen geloescht werden.
     */
    private void clearOldNews(){
        if (mNews.values().size() > NEWS_COUNT){
            List<News> allNews = new ArrayList<News>(mNews.values());
            List<News> topNews = getTopNews(allNews);
            ArrayList<Long> keys = new ArrayList<Long>(mNews.keySet());
            for (long key : keys){
                if (!topNews.contains(mNews.get(key)))
                    mNews.remove(key);
            }
        }
    }

    public News getNews(long id){
        return mNews.get(id);
    }

    public long getUpdateTime(){
        return updateTime;
    }

    /**
     * Fuegt eine Liste von News in den Speicher ein, sofern diese unter den NEWS_COUNT neusten sind.
     * Eventuelle Bilder von diesen News werden dann aus dem Internet geladen(nur fuer die Speichernachrichten)
     * @param newNews News die in die Liste eingefuegt werden sollen
     */
    public void putNews(List<News> newNews){
        if (newNews != null){
            List<News> topNewNews = getTopNews(newNews);
            for (News news : topNewNews){
                if (getNews(news.getNewsId()) == null){
                    mNews.put(news.getNewsId(), news);
                    if (news.getImageURL() != null && !news.getImageURL().isEmpty()){
                        try {
                            URL url = new URL(news.getImageURL());
                            Log.d(TAG, "Start loading bitmap " + news.getImageURL());
                            InputStream stream = url.openConnection().getInputStream();
                            Bitmap bmp;
                            try {
                                bmp = BitmapFactory.decodeStream(stream);
                            } finally {
                                stream.close();
                            }
                            Log.d(TAG, "End loading bitmap " + news.getImageURL());
                            news.setImage(bmp);
                        }catch(Exception aException) {
                            aException.printStackTrace();
                        }
                    }
                }
            }
            clearOldNews();
        }
    }

    public static void loadNews(String url) {

        try {
            URL xmlUrl = new URL(url);

            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            InputStream stream = xmlUrl.openStream();
            Document doc;
            try {
                doc = builder.parse(new InputSource(stream));
            } finally {
                stream.close();
            }

            doc.getDocumentElement().normalize();

            NodeList itemList = doc.getElementsByTagName("item");

            NewsStorage storage = NewsStorage.getInstance();
            ArrayList<News> allNews = new ArrayList<News>();

            for (int i = 0; i < itemList.getLength(); i++) {

                News news = new News();

                Element element = (Element) itemList.item(i);

                news.setTeaser(getTagValue(element, "teaser"));
                news.setSubtitle(getTagValue(element, "subtitle"));
                news.setType(getTagValue(element, "type"));
                news.setTitle(getTagValue(element, "title"));
                news.setNewsURL(getTagValue(element, "link"));
                try {
                    news.setNewsId(Long.parseLong(getTagValue(element, "id")));
                    String time = getTagValue(element, "pubDate");
                    news.setUpdateTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ").parse(time).getTime());
                } catch (Exception e) {
                    // Ohne Id oder Datum laesst sich die Nachricht nicht einordnen, die anderen werden trotzdem geladen
                    e.printStackTrace();
                    continue;
                }
                news.setDescription(getTagValue(element, "description"));
                news.setText(getTagValue(element, "text"));

                Element imagesItem = (Element) element.getElementsByTagName("images").item(0);
                if (imagesItem != null){
                    Element imageItem = (Element) imagesItem.getElementsByTagName("image").item(0);
                    if (imageItem != null)
                        news.setImageURL(getTagValue(imageItem, "url"));
                }
                allNews.add(news);
            }
            storage.putNews(allNews);
            storage.newsDidUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Liefert den Text des ersten Tags mit diesem Namen, null wenn der Tag fehlt oder leer ist.
     */
    private static String getTagValue(Element element, String tag){
        Node node = element.getElementsByTagName(tag).item(0);
        return node == null || node.getFirstChild() == null ? null : node.getFirstChild().getNodeValue();
    }

    private void newsDidUpdate(){
        updateTime = new Date().getTime();
        for (NewsUpdateObserver observer : mObservers)
            observer.onNewsUpdate();
    }

    public void addNewsUpdateObserver(NewsUpdateObserver observer){
        mObservers.add(observer);
    }
    public void removeNewsUpdateObserver(NewsUpdateObserver observer){
        if (mObservers.contains(observer))
            mObservers.remove(observer);
    }

    /**
     * Generiert eine Map mit allen aktuellen Nachrichten die auf der Uhr angezeigt werden.
     * Wird z.B. zur Uebermittlung aller Nachrichten an die Uhr verwendet
     * @return DataMap mit Nachrichten.
     */
    public static DataMap getDataMap(){
        List<News> news = getInstance().getNews();
        DataMap newsMap = new DataMap();
            for (int i = 0; i < news.size(); i++){
                newsMap = getDataMapNews(newsMap, news.get(i), WEAR_DATA_PATH + "/news_" + i);
            }
        return newsMap;
    }

    /**
     * Generiert eine Map zu einer Nachricht. Eine Map mit Nachrichten besteht aus vielen Nachrichtenmaps
     * @return Map die eine einzelne Nachricht beinhaltet
     */
    public static DataMap getDataMapNews(DataMap newsMap, News news, String url){
        newsMap.putLong(url + News.NEWS_ID_PATH, news.getNewsId());
        newsMap.putLong(url + News.UPDATE_TIME_PATH, news.getUpdateTime());
        newsMap.putString(url + News.TITLE_PATH, news.getTitle());
        newsMap.putString(url + News.DESC_PATH, news.getDescription());
        newsMap.putString(url + News.TEXT_PATH, news.getText());
        newsMap.putString(url + News.NEWS_URL_PATH, news.getNewsURL());
        newsMap.putString(url + News.IMAGE_URL_PATH, news.getImageURL());
        newsMap.putString(url + News.TEASER_PATH, news.getTeaser());
        newsMap.putString(url + News.SUBTITLE_PATH, news.getSubtitle());
        newsMap.putString(url + News.TYPE_PATH, news.getType());

        if (news.getImage() != null)
            newsMap.putAsset(url + News.IMAGE_PATH, createAssetFromBitmap(news.getImage()));
        return newsMap;
    }

    /**
     * Gibt ein Asset fuer ein Bild.
     * Das Bild wird skaliert, mittig zugeschnitten und als JPEG komprimiert.
     * @param bitmap Bild, das gesendet werden soll.
     * @return Asset mit Daten des Bildes(als ByteArray vorliegende Bilddatei)
     */
    public static Asset createAssetFromBitmap(Bitmap bitmap){
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int IMAGE_WIDTH = 320;
        int IMAGE_HEIGHT = 160;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.d(TAG, "Start compress bitmap. Size = " + width * height *3 + " Bytes");
        double widthFactor = (double)width / IMAGE_WIDTH, heightFactor = (double)height / IMAGE_HEIGHT;
        if (heightFactor > 1 && widthFactor > 1){
            // mit dem kleineren Faktor skalieren, damit das Zielformat ganz ausgefuellt bleibt
            double factor;
            if(widthFactor > heightFactor) factor = heightFactor;
            else factor = widthFactor;
            width = (int)(width / factor);
            height = (int)(height / factor);
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        }
        Log.d(TAG, "Bitmap after scale. Size = " + width * height *3 + " Bytes");

        if (width > IMAGE_WIDTH || height > IMAGE_HEIGHT){
            int cropWidth = Math.min(width, IMAGE_WIDTH);
            int cropHeight = Math.min(height, IMAGE_HEIGHT);
            int x = (width - cropWidth) / 2;
            int y = (height - cropHeight) / 2;
            bitmap = Bitmap.createBitmap(bitmap, x, y, cropWidth, cropHeight);
        }
        Log.d(TAG, "Bitmap after crop. Size = " + width * height *3 + " Bytes");
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
        byte[] byteArray = outputStream.toByteArray();
        Log.d(TAG, "Bitmap sending to wear. Size = " + byteArray.length + " Bytes");
        return Asset.createFromBytes(byteArray);

    }


}
