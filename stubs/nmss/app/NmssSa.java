// Stand-in for the maker's security SDK (nmss.app.NmssSa), which can't be had: a plain object that
// keeps the custom messages it is given and the last touch point; init hands the callback its strings.
package nmss.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class NmssSa {
    public interface DetectCallBack {
        void onDetectNotify(int nRet, String szMsg);

        void InitCallbackStrings();
    }

    private static final NmssSa instance = new NmssSa();

    private final Map<String, String> customMessages = new HashMap<>();
    private boolean paused;
    private float lastX;
    private float lastY;

    public static NmssSa getInstObj() {
        return instance;
    }

    public void init(Activity activity, DetectCallBack callBack) {
        callBack.InitCallbackStrings();
    }

    public synchronized void SetCustomMsg(String code, String message) {
        customMessages.put(code, message);
    }

    public synchronized String getCustomMsg(String code) {
        return customMessages.get(code);
    }

    public synchronized void onPause() {
        paused = true;
    }

    public synchronized void onResume() {
        paused = false;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized void GetPoint(float x, float y) {
        lastX = x;
        lastY = y;
    }

    public synchronized float[] getLastPoint() {
        return new float[] {lastX, lastY};
    }
}
