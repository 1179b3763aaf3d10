package belrarex;

import analytics.AnalyticsTracker;

/**
 * 统计服务能力
 */

public interface AnalyticsComponent {
    /** 返回统计跟踪器。 */
    AnalyticsTracker getAnalyticsTracker();
}
