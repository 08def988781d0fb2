package com.JavaUtil.util;

import android.content.Context;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the channel packed in the installed APK as an empty entry "META-INF/<key>_<channel>".
 */
public class ChannelUtil {
    /**
     * Returns the channel, or an empty string when the APK has no such entry or can't be read.
     */
    public static String getChannelFromApk(Context context, String key) {
        String prefix = "META-INF/" + key + "_";
        try (ZipFile zipFile = new ZipFile(context.getApplicationInfo().sourceDir)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                // The first matching entry in zip order wins; the key may contain underscores,
                // since the whole prefix is matched.
                if (name.startsWith(prefix)) {
                    // Key "cztchannel" and entry "META-INF/cztchannel_205" give "205".
                    return name.substring(prefix.length());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
