/*
 * Parses the item elements of an XML resource into a key-value map and serves them as strings,
 * with "" for a key that is absent. ServiceManager holds the loaded instance, and the static
 * getBaseUrl reads through it, so it reflects whatever config ServiceManager.init last loaded.
 */
package com.norratro.service;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The service settings read from res/xml/ggee_config:
 * <pre>
 * &lt;ggee-config&gt;
 *     &lt;item key="app_id" value="1234"/&gt;
 *     ...
 * &lt;/ggee-config&gt;
 * </pre>
 * A missing key reads as "".
 */
public class ServiceConfig {

    private final Map<String, String> mItems = new HashMap<String, String>();

    static ServiceConfig load(Context context, int xmlResId) {
        ServiceConfig config = new ServiceConfig();
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            // Walks every pull event to the end of the document; only start tags named item count,
            // whatever their nesting.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    String key = parser.getAttributeValue(null, "key");
                    String value = parser.getAttributeValue(null, "value");
                    // An item without key is skipped; a missing value is stored as "", and a
                    // repeated key keeps its last value.
                    if (key != null) {
                        config.mItems.put(key, value == null ? "" : value);
                    }
                }
            }
        } catch (Exception e) {
            // Any parse failure stops loading; the parser is still closed by the finally block.
            throw new IllegalStateException("ggee_config can't be read", e);
        } finally {
            parser.close();
        }
        return config;
    }

    String getItem(String key) {
        String value = mItems.get(key);
        // Maps an absent key to "", so callers get "" rather than null.
        return value == null ? "" : value;
    }

    /**
     * @return the service's base URL, ending in "/"
     */
    public static String getBaseUrl() {
        return ServiceManager.getInstance().get().getItem("base_url");
    }

    public String getDialogNotificationUrl() {
        return getItem("dialog_notification_url");
    }

    public String getPublishMigrationTokenDialogUrl() {
        return getItem("publish_migration_token_dialog_url");
    }

    public String getAcceptMigrationTokenDialogUrl() {
        return getItem("accept_migration_token_dialog_url");
    }

    public String getMyPageUrl() {
        return getItem("mypage_url");
    }

    public String getCircleUrl() {
        return getItem("circle_url");
    }

    public String getBeaconUrl() {
        return getItem("beacon_url");
    }

    public String getAppKey() {
        return getItem("app_key");
    }

    public String getTrackingKey() {
        return getItem("tracking_key");
    }
}
