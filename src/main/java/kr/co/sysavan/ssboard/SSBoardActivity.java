/*
 * Shows a full-screen board page: the "config" string extra is parsed as JSON into a BoardConfig,
 * which the SSBoardWebView from the layout uses to build and load its URL. When the view reports a
 * close, the activity finishes.
 */
package kr.co.sysavan.ssboard;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class SSBoardActivity extends Activity {

    SSBoardWebView boardWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssboard_dlg);
        BoardConfig boardCfg = new BoardConfig();
        // A missing or malformed extra throws inside this block and is only logged, so configure
        // still receives a BoardConfig, possibly left unfilled.
        try {
            JSONObject config = new JSONObject(getIntent().getStringExtra("config"));
            boardCfg.parse(config);
        } catch (Exception e) {
            Log.e("ssboard", "", e);
        }

        boardWebView = findViewById(R.id.board_webview);
        boardWebView.configure(boardCfg, new SSBoardWebView.OnCloseListener() {
            @Override
            public void onClose() {
                finish();
            }
        });
    }
}
