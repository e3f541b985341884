/*
 * Collects board page options as string values in one JSON object, which BoardLauncher sends to
 * SSBoardActivity as text and parse restores there, together with the listener BoardLauncher kept.
 * buildUrl turns that same object into the page address: base_url plus every other option as a
 * query parameter.
 */
package kr.co.sysavan.ssboard;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class BoardConfig {
    private static final String BASE_URL = "base_url";

    private JSONObject values = new JSONObject();
    BoardListener listener = null;

    public void setBaseUrl(String url) {
        putOption(BASE_URL, url);
    }

    public void setUserId(String userId) {
        putOption("user_id", userId);
    }

    public void setLanguage(String language) {
        putOption("lang", language);
    }

    public void setBoardId(String boardId) {
        putOption("board_id", boardId);
    }

    public void setBoardName(String boardName) {
        putOption("board_name", boardName);
    }

    public void setUserName(String userName) {
        putOption("user_name", userName);
    }

    public void setNickname(String nickname) {
        putOption("nickname", nickname);
    }

    public void setRegion(String region) {
        putOption("region", region);
    }

    public void setTag(String tag) {
        putOption("tag", tag);
    }

    public void enableFullscreen() {
        putOption("fullscreen", "true");
    }

    /**
     * A null value removes the key, as org.json's put does; the JSONException a null key raises is
     * swallowed, so nothing is stored.
     */
    public void putOption(String key, String value) {
        try {
            values.put(key, value);
        } catch (JSONException e) {
        }
    }

    public void setListener(BoardListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces all options with json itself rather than a copy, so later setters write into that
     * object.
     */
    public void parse(JSONObject json) {
        values = json;
        listener = BoardLauncher.listener;
    }

    public Object get(String key) {
        return values.opt(key);
    }

    public JSONObject toJSON() {
        return values;
    }

    // the base url with the other values as its URL-encoded query
    public String buildUrl(Context context) {
        // Example: base_url B, lang "ko" and tag "a b" give B?lang=ko&tag=a%20b; a missing
        // base_url starts from an empty string.
        Uri.Builder url = Uri.parse(values.optString(BASE_URL)).buildUpon();
        for (Iterator<String> it = values.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!BASE_URL.equals(key))
                url.appendQueryParameter(key, values.optString(key));
        }
        return url.build().toString();
    }
}
