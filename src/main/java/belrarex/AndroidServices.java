package belrarex;

import android.content.Context;

import app.device.PreferencesDataSource;

import kotlinx.serialization.json.Json;

/**
 * Android 系统依赖能力
 */

public interface AndroidServices {
    /** 返回应用上下文。 */
    Context getContext();

    /** 返回首选项数据源。 */
    PreferencesDataSource getPreferences();

    /** 返回统一 JSON 编解码器。 */
    Json getJson();
}
