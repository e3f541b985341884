package kr.co.sysavan.ssboard;

import android.app.Activity;
import android.content.Intent;

public class BoardLauncher {
    // SSBoardActivity rebuilds the config from JSON: the listener is handed on here
    static BoardListener listener = null;

    public static void launch(Activity activity, BoardConfig config) {
        listener = config.listener;
        Intent intent = new Intent(activity, SSBoardActivity.class);
        intent.putExtra("config", config.toJSON().toString());
        activity.startActivity(intent);
    }
}
