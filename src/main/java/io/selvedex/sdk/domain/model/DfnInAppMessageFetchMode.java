package io.selvedex.sdk.domain.model;

/**
 * 인앱메시지를 서버로 부터 요청하기 위한 파라미터 중 필요한 요청 방식 결정값
 */
public enum DfnInAppMessageFetchMode {

  /**
   * 서버로 인앱메시지를 UserId 로 요청합니다.
   */
  USER_ID(0),

  /**
   * 서버로 인앱메시지를 AdId 로 요청합니다.
   */
  ADID(1);

  public final int value;

  DfnInAppMessageFetchMode(int value) {
    this.value = value;
  }

  /**
   * Unknown values, including negatives, fall back to ADID, so only 0 selects USER_ID.
   */
  public static DfnInAppMessageFetchMode fromInteger(int n) {
    switch (n) {
      case 0:
        return USER_ID;
      case 1:
        return ADID;
      default:
        return ADID;
    }
  }

  public int getValue() {
    return value;
  }
}
