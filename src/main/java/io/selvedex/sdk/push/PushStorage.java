package io.selvedex.sdk.push;

/**
 *  Local push 정보의 저장소를 나타냅니다.
 */

public interface PushStorage {

    /**
     * Both names hold the same string. The default instance uses it bare, and named instances
     * append "_<instance>".
     */
    String DATABASE_NAME_DEFAULT_INSTANCE = "abrix.v2.sql";
    String DATABASE_NAME_PREFIX = "abrix.v2.sql";

    /**
     * PUSH_STORE 데이터베이스 버전
     */
    int DATABASE_VERSION = 2;

    // 테이블 필드 명
    String COLUMN_ID = "id";
    String COLUMN_EVENT_ID = "event_id";
    String COLUMN_RESERVED_TIME = "reserved_time";
    String COLUMN_TITLE = "title";
    String COLUMN_CONTENT = "content";
    String COLUMN_IS_STACKED = "is_stacked";

}
