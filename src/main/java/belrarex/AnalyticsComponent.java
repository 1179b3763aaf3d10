package belrarex;

import io.ktor.client.HttpClient;

/**
 * 统计服务能力
 */

public interface AnalyticsComponent {
    /** 返回统计跟踪器。 */
    HttpClient getHttpClient();
}
