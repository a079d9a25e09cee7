/*
 * Caches message translations in the msg_language table, keyed by original text and target
 * language, and fetches missing ones from Amazon Translate. translate2 first checks the cache
 * through findLanguage. It returns the text unchanged when translation is off or the app language
 * is zh; otherwise it calls doTranslate and stores a changed result with saveTranslationToDb.
 * translateAsync runs the same path on one background thread. Each database method takes a
 * reference with open() and gives it back with close() in finally, so nested calls such as
 * findLanguage inside inserLanguage or inside a transaction stay balanced.
 */
package com.renvovan.rbchat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.translate.AmazonTranslateClient;
import com.amazonaws.services.translate.model.TranslateTextRequest;
import com.amazonaws.services.translate.model.TranslateTextResult;
import com.google.gson.Gson;
import com.renvovan.lan.LanUtil;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.network.http.AWSS3Helper;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 消息翻译缓存表
 */
public class MessageLanguageTable extends TableRoot implements QuoteFields {

    private static final String TAG = MessageLanguageTable.class.getSimpleName();
    /**
     * getInstance uses this lock to create the instance lazily with a double check; the first
     * caller's context is kept.
     */
    private static MessageLanguageTable instance = null; private static final Object INSTANCE_LOCK = new Object();

    // ============================== 常量
    public static final String TABLE_NAME = "msg_language";
    // 主键
    private static final String COLUMN_KEY_ID = BaseColumns._ID; // long
    // 当前登陆者id
    private static final String COLUMN_KEY_ACOUNT$UID = "_acount_uid";
    // 消息接收者的ID
    public static final String COLUMN_KEY_UID = "_uid";
    // 消息发送者的ID
    public static final String COLUMN_KEY_SENDER_ID = "senderId";

    // 原文
    public static final String COLUMN_KEY_lANGUAGE_TEXT = "text";
    // 语言类型
    public static final String COLUMN_KEY_lANGUAGE_TYPE = "type";
    // 翻译后的文本
    public static final String COLUMN_KEY_lANGUAGE_TEXT_TRAN = "text_tarn";
    // 中
    public static final String COLUMN_KEY_lANGUAGE_CN = "CN";
    // 英
    public static final String COLUMN_KEY_lANGUAGE_EN = "en";


    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * The created table has only _id, text, type and text_tarn, so a cached entry is one original
     * text, one language code and its translation.
     */
    public static final String DB_CREATE = "CREATE TABLE " + TABLE_NAME + " ( " + COLUMN_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            COLUMN_KEY_lANGUAGE_TEXT + " TEXT," + COLUMN_KEY_lANGUAGE_TYPE + " TEXT," +
            COLUMN_KEY_lANGUAGE_TEXT_TRAN + " TEXT)";

    // ============================== 构造注入
    /**
     * To get the singleton instance.<br>
     *
     * @param context
     * @return
     */
    public static MessageLanguageTable getInstance(Context context) {
        if (instance == null) {
            synchronized (INSTANCE_LOCK) {
                if (instance == null) {
                    instance = new MessageLanguageTable(context);
                }
            }
        }
        return instance;
    }

    private MessageLanguageTable(Context context) {
        super(context);
    }

    // ============================== 数据库操作

    /**
     * 插入一条翻译记录到数据库（已存在时不插入）.
     *
     * @param originalMessage 原文JSON
     * @param languageName    译文JSON（含language和text）
     *
     * @return the rowid if success, 0 if skipped, -1 if failed.
     */
    public long inserLanguage(String originalMessage, String languageName) {
        // An empty argument returns 0, the same value returned when a translation is already
        // cached, so a caller cannot tell the two cases apart from the result.
        if (TextUtils.isEmpty(originalMessage) || TextUtils.isEmpty(languageName)) {
            return 0;
        }

        // Each call takes its own reference through open() and gives it back in finally, so a
        // caller or another thread that has the table open keeps it open.
        boolean alreadyOpen = false;
        try {
            if (!alreadyOpen) {
                open();
            }

            // The duplicate check goes through findLanguage, which compares against the current
            // app language, not against the language carried in languageName.
            String translatedData = findLanguage(originalMessage);
            if (!TextUtils.isEmpty(translatedData)) {
                return 0;
            }

            // Both arguments are parsed as JSON maps; if one parses to null, the other fills both
            // roles. For example, original {"text":"Hallo"} and translation
            // {"language":"en","text":"Hello"} give the row text Hallo, type en, text_tarn Hello.
            Map<String, String> map = new Gson().fromJson(originalMessage, Map.class);
            Map<String, String> tranMap = new Gson().fromJson(languageName, Map.class);
            map = map == null ? tranMap : map;
            tranMap = tranMap == null ? map : tranMap;

            final String text = map.get("text");
            String type = tranMap.get("language");
            final String tranText = tranMap.get("text");

            // insert's row id comes back through the transaction helper as an Object and is
            // unboxed to long; any exception along the way, malformed JSON included, ends in the
            // catch and gives -1.
            return (long) executeInTransaction(new DatabaseOperation<Object>() {
                @Override
                public Object execute() {
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_KEY_lANGUAGE_TEXT, text);
                    values.put(COLUMN_KEY_lANGUAGE_TYPE, type);
                    values.put(COLUMN_KEY_lANGUAGE_TEXT_TRAN, tranText);
                    return insert(TABLE_NAME, null, values);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "插入语言数据失败: " + e.getMessage(), e);
            return -1;
        } finally {
            // 如果原本是关闭状态，操作完成后关闭数据库
            if (!alreadyOpen) {
                close();
            }
        }
    }

    /**
     * find stored language
     *
     * @return stored language
     * @param text
     */
    public String findLanguage(String text) {
        // Gives an empty string for empty input, for no match and on any error, so callers treat
        // empty as not cached.
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        boolean alreadyOpen = false;
        Cursor cursor = null;
        try {
            if (!alreadyOpen) {
                open();
            }

            cursor = queryHistoryImpl(text);
            String data = "";
            if (cursor != null) {
                cursor.moveToFirst();
                // If several rows match, each one overwrites data, so the value from the last row
                // read is returned.
                while (!cursor.isAfterLast()) {
                    data = cursor.getString(cursor.getColumnIndex(COLUMN_KEY_lANGUAGE_TEXT_TRAN));
                    cursor.moveToNext();
                }
            }
            return data;
        } catch (Exception e) {
            Log.e(TAG, "查询语言数据失败: " + e.getMessage(), e);
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // 如果原本是关闭状态，操作完成后关闭数据库
            if (!alreadyOpen) {
                close();
            }
        }
    }

    private Cursor queryHistoryImpl(String text) {
        // A value containing the substring text is tried as JSON and replaced by its text field
        // when that field is non-empty; a plain sentence that merely contains the word, or JSON
        // that fails to parse, is matched as it is.
        if (text.contains("text")) {
            try {
                Map<String, String> map = new Gson().fromJson(text, Map.class);
                if (map != null && !TextUtils.isEmpty(map.get("text"))) {
                    text = map.get("text");
                }
            } catch (Exception e) {
                Log.w(TAG, "解析JSON失败: " + e.getMessage());
            }
        }

        // 构建type条件
        String typeCondition = COLUMN_KEY_lANGUAGE_TYPE + "='" + LanUtil.getAppLanguage(context) + "'";

        // 构建完整的WHERE条件（注意text需要用单引号包围）
        String whereClause = COLUMN_KEY_lANGUAGE_TEXT + "='" + escapeSql(text) + "'" + " and " + typeCondition;

        return super.query(new String[] {
                        COLUMN_KEY_lANGUAGE_TEXT,
                        COLUMN_KEY_lANGUAGE_TYPE, COLUMN_KEY_lANGUAGE_TEXT_TRAN },
                whereClause);
    }

    // 辅助方法：SQL转义
    private String escapeSql(String value) {
        // Null becomes the empty string, and each single quote is doubled, e.g. it's becomes
        // it''s.
        if (value == null) return "";
        return value.replace("'", "''");
    }

    /**
     * 翻译成当前APP语言（同步版本）
     *
     * @param text 原文
     * @return 翻译后的文本
     */
    public String translate2(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        boolean alreadyOpen = false;
        try {
            if (!alreadyOpen) {
                open();
            }
            // 1. 查询数据库是否已有翻译
            String storedData = findLanguage(text);
            if (!TextUtils.isEmpty(storedData)) {
                return storedData;
            }

            // 2. 获取APP语言，如果已经是原文语言，直接返回
            String appLanguage = LanUtil.getAppLanguage(context);
            if (MyApplication.serviceSetting.getTranslate_state() == 0) {
                return text; // 翻译功能关闭
            }
            // Translation always runs from zh to the app language, so an app already set to zh
            // gets the original back.
            if ("zh".equals(appLanguage)){
                return text;
            }

        } catch (Exception e) {
            Log.w(TAG, "数据库查询错误: " + e.getMessage(), e);
            return text;
        } finally {
            // 如果原本是关闭状态，操作完成后关闭数据库
            if (!alreadyOpen) {
                // The reference is given back before the network call below, so none is held while
                // the request runs.
                close();
            }
        }

        // Reached only when the cache missed, translation is on and the app language is not zh;
        // the language is read again because the first variable was local to the try block.
        String appLanguage = LanUtil.getAppLanguage(context);
        // 3. 数据库中无记录，执行实际翻译
        try {
            String translatedText = doTranslate(text, "zh", appLanguage);
            // doTranslate returns the original on failure, so an empty or unchanged result is
            // neither cached nor returned as a translation.
            if (!TextUtils.isEmpty(translatedText) && !translatedText.equals(text)) {
                // 4. 保存翻译结果到数据库
                saveTranslationToDb(text, appLanguage, translatedText);
                return translatedText;
            }
        } catch (Exception e) {
            Log.e(TAG, "翻译过程中发生异常: " + e.getMessage(), e);
        }

        return text;
    }

    /**
     * 执行实际的翻译操作
     *
     * @param text 原文
     * @param sourceLanguage 源语言
     * @param targetLanguage 目标语言
     * @return 翻译结果，失败时返回原文
     */
    private String doTranslate(String text, String sourceLanguage, String targetLanguage) {
        try {
            // A new client is built on every call with the credentials from AWSS3Helper, and
            // translateText blocks the calling thread until the service answers; translateAsync
            // moves this work off the caller's thread.
            TranslateTextRequest request = new TranslateTextRequest()
                    .withSourceLanguageCode(sourceLanguage)
                    .withTargetLanguageCode(targetLanguage)
                    .withText(text);
            AmazonTranslateClient translateClient = new AmazonTranslateClient(AWSS3Helper.getAWSCredentials());
            TranslateTextResult result = translateClient.translateText(request);
            String translatedText = result.getTranslatedText();
            Log.d(TAG, "翻译完成: " + translatedText);
            return translatedText;
        } catch (AmazonServiceException e) {
            Log.e(TAG, "Amazon翻译API错误: " + e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, "翻译过程中发生异常: " + e.getMessage(), e);
        }
        return text;
    }

    /**
     * 将翻译结果保存到数据库
     *
     * @param originalText 原文
     * @param targetLanguage 目标语言
     * @param translatedText 翻译结果
     */
    private void saveTranslationToDb(String originalText, String targetLanguage, String translatedText) {
        boolean alreadyOpen = false;
        try {
            if (!alreadyOpen) {
                open();
            }

            // The existence check runs again inside the transaction because a row may have been
            // written since translate2's lookup; findLanguage's own open and close nest inside
            // this method's reference.
            executeInTransaction(new DatabaseOperation<Object>() {
                @Override
                public Object execute() {
                    // 检查是否已经存在（避免重复插入）
                    String existingTranslation = findLanguage(originalText);
                    if (TextUtils.isEmpty(existingTranslation)) {
                        ContentValues values = new ContentValues();
                        values.put(COLUMN_KEY_lANGUAGE_TEXT, originalText);
                        values.put(COLUMN_KEY_lANGUAGE_TYPE, targetLanguage);
                        values.put(COLUMN_KEY_lANGUAGE_TEXT_TRAN, translatedText);

                        insert(TABLE_NAME, null, values);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            // A failed save is only logged; translate2 still returns the translation it received.
            Log.w(TAG, "保存翻译结果到数据库失败: " + e.getMessage(), e);
        } finally {
            // 如果原本是关闭状态，操作完成后关闭数据库
            if (!alreadyOpen) {
                close();
            }
        }
    }

    /**
     * 异步翻译版本
     *
     * @param text 原文
     * @param callback 翻译完成后的回调
     */
    public void translateAsync(String text, TranslationCallback callback) {
        // Requests run one at a time in the order they were submitted, and the callback is called
        // on the worker thread, not the caller's. With a null callback the result is still cached.
        TRANSLATE_EXECUTOR.execute(() -> {
            String result = translate2(text);
            if (callback != null) {
                callback.onTranslationComplete(result);
            }
        });
    }

    /**
     * 翻译回调接口
     */
    public interface TranslationCallback {
        void onTranslationComplete(String translatedText);
    }

    // 单线程执行器，避免并发问题
    private static final Executor TRANSLATE_EXECUTOR =
            Executors.newSingleThreadExecutor();

}
