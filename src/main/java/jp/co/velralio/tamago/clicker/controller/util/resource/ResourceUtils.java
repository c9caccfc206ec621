/*
 * Looks up the app's resources by name and type through getIdentifier, and builds on that lookup.
 * getResourceId is the shared step: the raw HTML URI builder, the short app name getter and the
 * raw reader each check for an id of 0, meaning not found, and then fall back to "" or null.
 * readRawResource streams a raw resource into a string.
 */
package jp.co.velralio.tamago.clicker.controller.util.resource;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * リソースアクセス用のユーティリティクラス.
 * <br/>
 */

public final class ResourceUtils {
    
    /** ログ用タグ文字列. */
    private static final String TAG = ResourceUtils.class.getSimpleName();
    /** RAW HTMLフォーマット. **/
    protected static final String RAW_HTML_URL = "file:///android_res/raw/%s.html";
    
    private ResourceUtils() {
    }
    
    /**
     * LocalFile からのリソースを取得する.<br/>
     * 
     * @param context コンテキスト
     * @param resIdString リソースのID文字列
     * @return リソースを参照するURI文字列 
     */
    public static String getRawHtmlUriString(final Context context, final String resIdString) {
        String result = "";
        if ((context != null) && (resIdString != null)
                && (getResourceId(context, resIdString, ResourceType.RAW) != 0)) {
            result = String.format(RAW_HTML_URL, resIdString);
        }
        return result;
    }
    
    /**
     * 指定の文字列、種別からリソースIDを取得.<br/>
     * @param context コンテキスト
     * @param resIdString リソースのID文字列
     * @param resourceType リソースタイプ
     * @return リソースID 取得できなかった際は、0
     */
    public static int getResourceId(
            final Context context, final String resIdString, final ResourceType resourceType) {
        
        int result = 0;
        
        if ((context != null) && (resIdString != null)) {
            
            // getIdentifier returns 0 when no resource of that name and type exists in this
            // package, which is why 0 serves as the not-found value throughout.
            result = context.getResources().getIdentifier(
                    resIdString, resourceType.toString(), context.getPackageName());
        }
        
        return result;
    }
    
    /**
     * アプリ短縮名を取得.
     * @param context コンテキスト
     * @return アプリ短縮名.
     */
    public static String getShortAppName(final Context context) {

        if (context == null) {
            return "";
        }

        final int resId = getResourceId(
                context, "zclicker_ids_lbl_short_app_name", ResourceType.STRING);

        // The string is looked up by name, so an app may define it or leave it out; when it is
        // missing the result is "".
        return (resId != 0) ? context.getString(resId) : "";
    }
    
    /**
     * 内部Rawリソースを取得.<br/>
     * @param context コンテキスト
     * @param rawResource Rawリソース名.
     * @return Rawリソースの内容文字列（リソースIDが取得不可の場合はnull）
     */
    public static CharSequence readRawResource(
            final Context context, final String rawResource) {
        
        if (context == null || rawResource == null) {
            return null;
        }
        
        final int resourceId = getResourceId(context, rawResource, ResourceType.RAW);
        if (resourceId == 0) {
            return null;
        }
        
        final Writer writer = new StringWriter();
        final char[] buffer = new char[1024];
        
        try {
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            context.getResources().openRawResource(resourceId)));
            
            int i;
            // If an IOException happens mid-read, the text gathered so far is still returned.
            while ((i = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, i);
            }
            
            reader.close();
        } catch (final IOException e) {
            // 読み込めた分までを返す
        }
        
        return writer.toString();
    }
}
