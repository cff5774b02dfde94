/*
 * Holds one news item as plain state: id, title, text, description, teaser, subtitle, type,
 * article link, image URL, a downloaded Bitmap and an update time. Identity rests only on the id,
 * through equals and hashCode, while ordering rests only on the update time. A sort in reverse
 * order therefore puts the newest item first, and two items with the same time compare as equal
 * even when their ids differ. The path constants are suffixes appended to a per-item prefix when
 * an item is written into a wearable DataMap.
 */
package de.zalrivel.wrapperlib;

import android.graphics.Bitmap;

import java.io.Serializable;

public class News implements Serializable, Comparable<News>{
    private long mNewsId;
    private String mTitle;
    private String mText;
    private String mNewsURL;
    private long updateTime;
    private String mDescription;
    private String mImageURL;
    private Bitmap mImage;
    private String mTeaser;
    private String mSubtitle;
    private String mType;


    public static final String NEWS_ID_PATH = "/news_id";
    public static final String TITLE_PATH = "/title";
    public static final String DESC_PATH = "/desc";
    public static final String TEXT_PATH = "/text";
    public static final String NEWS_URL_PATH = "/news_url";
    public static final String SEND_TIME_PATH = "/sending_time";
    public static final String IMAGE_URL_PATH = "/image_url";
    public static final String IMAGE_PATH = "/image";
    public static final String UPDATE_TIME_PATH = "/update_time";
    public static final String TEASER_PATH = "/teaser";
    public static final String SUBTITLE_PATH = "/subtitle";
    public static final String TYPE_PATH = "/type";


    public News(){

    }


    public News(long id, String title, String text){
        mNewsId = id;
        mTitle = title;
        mText = text;
    }

    public long getNewsId() {
        return mNewsId;
    }

    public long getUpdateTime(){
        return updateTime;
    }
    public void setUpdateTime(long aTime){
        updateTime = aTime;
    }

    public void setNewsId(long mNewsId) {
        this.mNewsId = mNewsId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getText() {
        return mText;
    }

    public void setText(String mText) {
        this.mText = mText;
    }

    public String getImageURL() {
        return mImageURL;
    }

    public void setImageURL(String mImageURL) {
        this.mImageURL = mImageURL;
    }

    public String getNewsURL() {
        return mNewsURL;
    }

    public void setNewsURL(String mNewsURL) {
        // Tags the link with an x-client=app query parameter, choosing the separator by whether a
        // query already exists: "a/b" becomes "a/b?x-client=app" and "a/b?p=1" becomes
        // "a/b?p=1&x-client=app". Null stays null, and calling the setter again appends the
        // parameter again.
        this.mNewsURL = mNewsURL == null ? null : mNewsURL + (mNewsURL.contains("?") ? "&" : "?") + "x-client=app";
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public Bitmap getImage() {
        return mImage;
    }

    public void setImage(Bitmap mImage) {
        this.mImage = mImage;
    }

    @Override
    public int compareTo(News another) {
        // Returns 1 when this item is newer: times 5 and 3 give 1, and 3 and 5 give -1.
        return getUpdateTime() == another.getUpdateTime()? 0:getUpdateTime() > another.getUpdateTime()?1:-1;
    }

    @Override
    public boolean equals(Object obj){
        if (obj instanceof News && ((News)obj).getNewsId() == getNewsId())
            return true;
        return false;
    }

    @Override
    public int hashCode(){

        // Narrows the long id to int, so equal ids always hash alike, as equals requires.
        return (int)getNewsId();
    }

    public String getTeaser(){
        return mTeaser;
    }

    public void setTeaser(String teaser){
        mTeaser = teaser;
    }

    public String getSubtitle(){
        return mSubtitle;
    }

    public void setSubtitle(String subtitle){
        mSubtitle = subtitle;
    }

    public String getType(){
        return  mType;
    }
    public void setType(String type){
        mType = type;
    }

}
