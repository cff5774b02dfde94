package de.zalrivel;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import de.zalrivel.wrapperlib.News;
import de.zalrivel.wrapperlib.NewsStorage;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Sends messages and the latest news to the connected watches through the Wearable API. Without a
 * watch or Google Play services the calls fail and are logged.
 */
public final class UpdateWidgetService {

    private static final String TAG = "UpdateWidgetService";

    private static final OnFailureListener LOG_FAILURE = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            Log.w(TAG, "sending to the watch failed", e);
        }
    };

    private UpdateWidgetService() {
    }

    /**
     * Sends the text to every connected watch.
     */
    public static void sendMessageToWear(final String message) {
        final Context context = MyApplication.getAppContext();
        Wearable.getNodeClient(context).getConnectedNodes().addOnSuccessListener(new OnSuccessListener<List<Node>>() {
            @Override
            public void onSuccess(List<Node> nodes) {
                byte[] data = message.getBytes(Charset.forName("UTF-8"));
                for (Node node : nodes) {
                    Wearable.getMessageClient(context).sendMessage(node.getId(), NewsStorage.WEAR_DATA_PATH, data)
                            .addOnFailureListener(LOG_FAILURE);
                }
            }
        }).addOnFailureListener(LOG_FAILURE);
    }

    /**
     * Puts the storage's news as an urgent data item. The sending time changes the item each time,
     * so it is delivered even when the news are the same.
     */
    public static void forceSendDataToWatch() {
        PutDataMapRequest request = PutDataMapRequest.create(NewsStorage.WEAR_DATA_PATH);
        request.getDataMap().putAll(NewsStorage.getDataMap());
        request.getDataMap().putLong(News.SEND_TIME_PATH, System.currentTimeMillis());
        PutDataRequest dataRequest = request.asPutDataRequest().setUrgent();
        Wearable.getDataClient(MyApplication.getAppContext()).putDataItem(dataRequest).addOnFailureListener(LOG_FAILURE);
    }
}
