/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging), which can't be had
 * here: a data message carrying the message id and data map it was built with (as with the real
 * Builder, it has no notification payload).
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String mMessageId;
    private final Map<String, String> mData;

    private RemoteMessage(String messageId, Map<String, String> data) {
        mMessageId = messageId;
        mData = data;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return null;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }

    public static class Builder {
        private String mMessageId;
        private final Map<String, String> mData = new HashMap<String, String>();

        public Builder(String to) {
        }

        public Builder setMessageId(String messageId) {
            mMessageId = messageId;
            return this;
        }

        public Builder addData(String key, String value) {
            mData.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(mMessageId, new HashMap<String, String>(mData));
        }
    }
}
