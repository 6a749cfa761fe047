/*
 * Reports whether an active network is connected.
 */
package cube.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Network {

    public static boolean isAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null != manager ? manager.getActiveNetworkInfo() : null;
        // A missing ConnectivityManager or no active network both give false.
        return null != info && info.isConnected();
    }
}
