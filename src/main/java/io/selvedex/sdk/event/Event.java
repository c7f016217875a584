/*
 * Carries one event's data: group, name, parameter map, session timings, two order counters and a
 * time string. Three constructors fill it. One reads the clock for a new event. One takes eventId
 * and eventTime from the caller but stores null for id and param. One restores every value as
 * given. group, name and id are final; the other fields are public and can change after
 * construction.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

/**
 * 이벤트 전송에 필요한 정보를 갖고있는 객체 입니다.
 */
public class Event {

    public final String group;
    public final String name;
    public final String id;
    public String eventId;

    public long sessionInterval;
    public long sessionLength;

    public String eventTime;

    public long sessionOrderNo;
    public long eventOrderNo;

    public Map<String, Object> param;

    // id와 param 인자는 사용되지 않고 null로 저장됩니다.
    public Event(final String eventId, final String id, final String group, final String name, final Map<String, Object> param, final long sessionInterval, final long sessionLength, final String eventTime) {
        CommonUtils.getCurrentUTCInDBFormat();
        this.id = null;
        this.eventId = eventId;
        this.group = group;
        this.name = name;
        this.param = null;
        this.sessionInterval = sessionInterval;
        this.sessionLength = sessionLength;
        // Both counters start at 0 here and in the three-argument-clock constructor; only the
        // ten-argument constructor takes them as arguments.
        this.sessionOrderNo = 0;
        this.eventOrderNo = 0;
        this.eventTime = eventTime;
    }

    /**
     * Restoring constructor. It keeps every given value, including id, param and both
     * counters.
     */
    public Event(final String eventId, final String id, final String group, final String name, Map<String,Object> param, final long sessionInterval, final long sessionLength, final long sessionOrderNo, final long eventOrderNo, final String eventTime) {
        CommonUtils.getCurrentUTCInDBFormat();
        this.id = id;
        this.eventId = eventId;
        this.group = group;
        this.name = name;
        this.param = param;
        this.sessionInterval = sessionInterval;
        this.sessionLength = sessionLength;
        this.sessionOrderNo = sessionOrderNo;
        this.eventOrderNo = eventOrderNo;
        this.eventTime = eventTime;
    }

    /**
     * Uses one clock reading for both eventId and eventTime, so the two match to the same
     * millisecond. id is always null here.
     */
    public Event(String group, String name, final Map<String, Object> param, final long sessionInterval, final long sessionLength) {
        long currentTimeMillis = System.currentTimeMillis();
        CommonUtils.getCurrentUTCInDBFormat(currentTimeMillis);
        this.id = null;
        // The id and the time string below both come from currentTimeMillis, so an event created
        // at 1000 ms gets an id and an eventTime derived from that same 1000.
        this.eventId = CommonUtils.randomUUIDWithCurrentTime(currentTimeMillis);
        this.group = group;
        this.name = name;
        this.param = param;
        this.sessionInterval = sessionInterval;
        this.sessionLength = sessionLength;
        // Unlike the restoring constructor, a newly created event always starts with both order
        // counters at 0.
        this.sessionOrderNo = 0;
        this.eventOrderNo = 0;
        this.eventTime = CommonUtils.getCurrentUTCInDBFormat(currentTimeMillis);
    }
}
