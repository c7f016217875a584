package io.selvedex.sdk.event;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

/**
 * 이벤트 전송에 필요한 정보를 갖고있는 객체 입니다.
 */
public class Event {

    public final String eventName;
    public final String category;
    public final String userId;
    /**
     * Not final, so the id can be replaced after construction.
     */
    public String eventUuid;

    public final long timestamp;
    public final long ttl;

    public String createdAt;

    /**
     * Both counters start at 0 unless the restoring constructor passes stored values.
     */
    public long sentCount;
    public long failCount;

    public Map<String, Object> parameters;

    // userId와 parameters 인자는 사용되지 않고 null로 저장됩니다.
    public Event(final String eventUuid, final String userId, final String eventName, final String category, final Map<String, Object> parameters, final long timestamp, final long ttl, final String createdAt) {
        CommonUtils.getCurrentUTCInDBFormat();
        this.userId = null;
        this.eventUuid = eventUuid;
        this.eventName = eventName;
        this.category = category;
        this.parameters = null;
        this.timestamp = timestamp;
        this.ttl = ttl;
        this.sentCount = 0;
        this.failCount = 0;
        this.createdAt = createdAt;
    }

    /**
     * Restoring constructor. It keeps every given value, including userId, parameters and both
     * counters.
     */
    public Event(final String eventUuid, final String userId, final String eventName, final String category, Map<String,Object> parameters, final long timestamp, final long ttl, final long sentCount, final long failCount, final String createdAt) {
        CommonUtils.getCurrentUTCInDBFormat();
        this.userId = userId;
        this.eventUuid = eventUuid;
        this.eventName = eventName;
        this.category = category;
        this.parameters = parameters;
        this.timestamp = timestamp;
        this.ttl = ttl;
        this.sentCount = sentCount;
        this.failCount = failCount;
        this.createdAt = createdAt;
    }

    /**
     * Uses one clock reading for both eventUuid and createdAt, so the two match to the same
     * millisecond. userId is always null here.
     */
    public Event(String eventName, String category, final Map<String, Object> parameters, final long timestamp, final long ttl) {
        long currentTimeMillis = System.currentTimeMillis();
        CommonUtils.getCurrentUTCInDBFormat(currentTimeMillis);
        this.userId = null;
        this.eventUuid = CommonUtils.randomUUIDWithCurrentTime(currentTimeMillis);
        this.eventName = eventName;
        this.category = category;
        this.parameters = parameters;
        this.timestamp = timestamp;
        this.ttl = ttl;
        this.sentCount = 0;
        this.failCount = 0;
        this.createdAt = CommonUtils.getCurrentUTCInDBFormat(currentTimeMillis);
    }
}
