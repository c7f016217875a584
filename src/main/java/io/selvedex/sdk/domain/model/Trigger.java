/*
 * Decides whether an event's properties satisfy a campaign trigger's conditions. The constructor
 * parses a JSON array of condition objects. matches walks those conditions and reads each one's
 * property key, operator, value type and target values. It then gathers the event's actual values,
 * which is either one top-level value or one value per entry of the abx:items array for keys
 * starting with abx:item_. Those values are tested with matchesAnyValue for text operators or
 * matchesTypedValue for numeric ones. Each evaluated condition is ANDed into the result, while
 * conditions that cannot be read or whose key the event lacks are skipped.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Trigger {
    public String campaignId;

    public String type;
    public String eventName;
    public int priority;
    /**
     * Condition objects, each read for the keys property, condition, value_type and values; left
     * null when parsing failed, which matches treats like an empty list and so accepts every
     * event.
     */
    public JSONArray eventProperties;
    public Long lastUpdatedTime;

    /**
     * Names are matched after upper-casing the condition's value_type, so number and NUMBER both
     * select NUMBER; only NUMBER, LONG and DOUBLE can satisfy a numeric operator.
     */
    public enum ValueType {
        TEXT,
        NUMBER,
        BOOLEAN,
        DATETIME,
        ENUM,
        LONG,
        DOUBLE
    }

    /**
     * Constant names are compared case-sensitively against each condition's condition string, so
     * the JSON must spell them exactly, such as greaterThanEqual.
     */
    public enum Operator {
        greater,
        greaterThanEqual,
        less,
        lessThanEqual,
        between,
        contains,
        notContains,
        notEqual,
        equal,
        startWith,
        notBetween
    }

    public Trigger(String campaignId, String type, String eventName, int priority, String evt_properties, Long lastUpdatedTime) {
        this.campaignId = campaignId;
        this.type = type;
        this.eventName = eventName;
        this.priority = priority;

        // Any exception from parsing, such as from malformed text, is caught here rather than
        // thrown, so a Trigger is always constructed.
        try {
            this.eventProperties = new JSONArray(evt_properties);
        } catch (Exception e) {
            AbxLog.w("evt_properties is null", true);
            eventProperties = null;
        }
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public boolean matches(JSONObject evt_properties) {
        // This check comes first, so a trigger with no usable conditions accepts any event, even
        // one without properties.
        if (CommonUtils.isNullOrEmpty(eventProperties)) {
            return true;
        }

        // Conditions exist but the event carries nothing to test, so nothing can match.
        if (CommonUtils.isNullOrEmpty(evt_properties)) {
            return false;
        }

        // result stays false if every condition is skipped below, so a trigger whose conditions
        // all name absent keys or are malformed does not match; evaluated records whether a first
        // condition has set result yet.
        boolean result = false;
        boolean evaluated = false;

        for (int i = 0; i < eventProperties.length(); i++) {
            // {} 속성들을 가져옴
            JSONObject property = eventProperties.optJSONObject(i);

            if (CommonUtils.isNullOrEmpty(property)) {
                continue;
            }

            // optString gives an empty string when property is missing, so propertyKey is never
            // null; a key the event lacks is skipped by the check below rather than failed.
            String propertyKey = property.optString("property");

            // 없는 key에 대한 체크
            if (!hasProperty(evt_properties, propertyKey)) {
                continue;
            }

            // 필수값들을 가져오고 유효성 체크
            String operatorStr = property.optString("condition");
            Operator operator = null;

            // valueOf throws for unknown names; the exception is swallowed and operator stays
            // null, so the condition is skipped.
            if (!CommonUtils.isNullOrEmpty(operatorStr)) {
                try {
                    operator = Operator.valueOf(operatorStr);
                } catch (Exception e) {
                    // do nothing
                }
            }

            if (CommonUtils.isNull(operator)) {
                continue;
            }

            String valueTypeStr = property.optString("value_type");
            ValueType valueType = null;

            if (!CommonUtils.isNullOrEmpty(valueTypeStr)) {
                try {
                    valueType = ValueType.valueOf(valueTypeStr.toUpperCase());
                } catch (Exception e) {
                    // do nothing
                }
            }
            if (CommonUtils.isNull(valueType)) {
                continue;
            }

            List<String> values = new ArrayList<>();
            JSONArray jsonProperties = new JSONArray();

            // optJSONArray returns null when values is missing or not an array; that case and an
            // empty array both skip the condition.
            try {
                jsonProperties = property.optJSONArray("values");
            } catch (Exception e) {
                continue;
            }

            if (CommonUtils.isNullOrEmpty(jsonProperties)) {
                continue;
            }
            // Blank entries are dropped, while numbers and other non-string entries are kept as
            // text, e.g. 10 becomes "10"; if nothing survives, the condition is skipped.
            for (int j = 0; j < jsonProperties.length(); j++) {
                if (CommonUtils.isNullOrEmpty(jsonProperties.optString(j))) {
                    continue;
                }
                values.add(jsonProperties.optString(j));
            }
            if (CommonUtils.isNullOrEmpty(values)) {
                continue;
            }

            List<String> valueList = new ArrayList<>();
            // Item keys collect one value per abx:items entry holding the stripped key, e.g.
            // abx:item_price against items [{price:5},{name:x},{price:7}] gives ["5","7"]; plain
            // keys give at most one value.
            if (isItemProperty(propertyKey)) {
                if (evt_properties.has("abx:items")) {
                    JSONArray abx_items = new JSONArray();
                    try {
                        abx_items = evt_properties.optJSONArray("abx:items");
                        // This continue belongs to the outer loop over conditions, so an empty
                        // abx:items array skips the whole condition.
                        if (CommonUtils.isNullOrEmpty(abx_items)) {
                            continue;
                        }
                    } catch (Exception e) {
                        AbxLog.w(e, true);
                    }

                    String stripItemProperty = stripItemPrefix(propertyKey);

                    for (int j = 0; j < abx_items.length(); j++) {
                        JSONObject iparam = abx_items.optJSONObject(j);
                        if (CommonUtils.isNullOrEmpty(iparam) || !iparam.has(stripItemProperty)) {
                            continue;
                        }

                        String item_value = iparam.optString(stripItemProperty);
                        if (CommonUtils.isNullOrEmpty(item_value)) {
                            continue;
                        }

                        // Only the segment after the first colon is kept, e.g. "cat:shoes" becomes
                        // "shoes", "a:b:c" becomes "b" and "cat:" becomes "".
                        if (item_value.contains(":")) {
                            item_value = item_value.split(":", -1)[1];
                        }
                        valueList.add(item_value);
                    }
                }
            } else {
                if (evt_properties.has(propertyKey)) {
                    String propertyValue = evt_properties.optString(propertyKey);
                    if (!CommonUtils.isNullOrEmpty(propertyValue)) {
                        // Same first-colon rule as for item values, e.g. "grade:3" is compared as
                        // "3".
                        if (propertyValue.contains(":")) {
                            propertyValue = propertyValue.split(":", -1)[1];
                        }
                        valueList.add(propertyValue);
                    }
                }
            }

            // Every gathered value was blank, so there is nothing to test and the condition is
            // skipped.
            if (CommonUtils.isNullOrEmpty(valueList)) {
                continue;
            }
            // For contains, equal, startWith and the ordered numeric operators, one passing value
            // is enough and the loop breaks early. For notContains, notEqual and notBetween, every
            // value must pass, because each later outcome is ANDed in. E.g. item values ["a","b"]
            // with notEqual ["a"] give false, then false AND true = false. With equal ["a"], j=0
            // is already true and the loop breaks.
            boolean available = false;
            for (int j = 0; j < valueList.size(); j++) {
                String value = valueList.get(j);

                if (isStringOperator(operator)) {
                    if (isNegativeOperator(operator)) {
                        if (j == 0) {
                            available = matchesAnyValue(operator, values, value);
                        } else {
                            available &= matchesAnyValue(operator, values, value); // j > 0 일 경우는 AND 개념으로 이전값과 && 처리
                        }
                        continue;
                    }

                    available = matchesAnyValue(operator, values, value);
                    if (!available) {
                        continue;
                    }
                } else {
                    // A range operator needs exactly two targets; otherwise every value is skipped
                    // and available stays false, so the condition still counts below as a failure,
                    // unlike the skips above.
                    if (isRangeOperator(operator) && values.size() != 2) {
                        continue;
                    }

                    if (isNotBetweenOperator(operator)) {
                        if (j == 0) {
                            available = matchesTypedValue(operator, values, value, valueType);
                        } else {
                            available &= matchesTypedValue(operator, values, value, valueType);
                        }
                        continue;
                    }
                    available = matchesTypedValue(operator, values, value, valueType);

                    if (!available) {
                        continue;
                    }
                }
                // Reached only after a positive match, so the remaining values are not checked.
                break;
            }

            // The first evaluated condition sets result and later ones are ANDed in, so the
            // trigger matches only if every evaluated condition passed.
            if (!evaluated) {
                result = available;
                evaluated = true;
            } else {
                result &= available;
            }


        }
        return result;
    }

    /**
     * For item keys, returns true when at least one abx:items entry has the key without its
     * abx:item_ prefix; for other keys, checks plain presence in the event. Presence alone counts,
     * so a key with an empty value passes here and its condition is then skipped later in matches.
     */
    public final boolean hasProperty(JSONObject evt_properties, String key) {
        boolean result;
        if (isItemProperty(key)) {
            if (!evt_properties.has("abx:items")) {
                return false;
            }
            String stripItemProperty = stripItemPrefix(key);

            JSONArray abx_items = new JSONArray();
            try {
                abx_items = evt_properties.optJSONArray("abx:items");
            } catch (Exception e) {
                AbxLog.w(e, true);
            }
            if (CommonUtils.isNullOrEmpty(abx_items)) {
                result = false;
                return result;
            }
            result = false;
            for (int i = 0; i < abx_items.length(); i++) {
                // item property에 대해 각 아이템들을 iterate
                // item property가 존재하는 아이템이 하나라도 있으면 true
                JSONObject iparam = abx_items.optJSONObject(i);
                if (CommonUtils.isNullOrEmpty(iparam) || !iparam.has(stripItemProperty)) {
                    continue;
                }
                result = true;
                break;
            }
        } else {
            if (evt_properties.has(key)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * contains, equal and startWith return true on the first target that matches; notContains and
     * notEqual return true only when no target matches. E.g. value "red shoes" with targets
     * ["shoe","hat"]: contains gives true, notContains gives false. Any other operator returns
     * false. value must not be null.
     */
    public final boolean matchesAnyValue(Operator operator, List<String> values, String value) {
        boolean result;

        switch (operator) {
            case contains:
                result = false;
                for (String target : values) {
                    if (value.contains(target)) {
                        result = true;
                        break;
                    }
                }
                break;
            case notContains:
                result = true;
                for (String target : values) {
                    if (value.contains(target)) {
                        result = false;
                        break;
                    }
                }
                break;
            case notEqual:
                result = true;
                for (String target : values) {
                    if (value.equals(target)) {
                        result = false;
                        break;
                    }
                }
                break;
            case equal:
                result = false;
                for (String target : values) {
                    if (value.equals(target)) {
                        result = true;
                        break;
                    }
                }
                break;
            case startWith: {
                result = false;
                for (String target : values) {
                    if (value.startsWith(target)) {
                        result = true;
                        break;
                    }
                }
                break;
            }
            default:
                result = false;
        }

        return result;
    }


    /**
     * Parses the event value and the first target as the chosen numeric type and compares them;
     * range operators also parse the second target, so values needs two entries for them, and an
     * IndexOutOfBoundsException is not caught. Text that fails to parse returns false, e.g. "1.5"
     * or "3000000000" under NUMBER.
     */
    public final boolean matchesTypedValue(Operator operator, List<String> values, String propertyValue, ValueType valueType) {
        try {
            switch (valueType) {
                case NUMBER: {
                    Integer evtValue = Integer.parseInt(propertyValue);
                    Integer targetValue = Integer.parseInt(values.get(0));

                    switch (operator) {
                        case greater:
                            if (!(evtValue > targetValue)) {
                                return false;
                            }
                            break;
                        case greaterThanEqual:
                            if (!(evtValue >= targetValue)) {
                                return false;
                            }
                            break;
                        case less:
                            if (!(evtValue < targetValue)) {
                                return false;
                            }
                            break;
                        case lessThanEqual:
                            if (!(evtValue <= targetValue)) {
                                return false;
                            }
                            break;
                        // between excludes both ends: with targets ["10","20"], 15 passes but 10
                        // and 20 fail.
                        case between:
                            Integer maxTargetValue = Integer.parseInt(values.get(1));
                            if (!(evtValue > targetValue && evtValue < maxTargetValue)) {
                                return false;
                            }
                            break;
                        // notBetween is the exact complement of between: with targets ["10","20"],
                        // 10, 20 and 25 pass and 15 fails.
                        case notBetween:
                            Integer maxTargetValue2 = Integer.parseInt(values.get(1));
                            if (!(evtValue <= targetValue || evtValue >= maxTargetValue2)) {
                                return false;
                            }
                            break;
                        default:
                            return false;
                    }
                    break;
                }
                // Same comparisons as NUMBER but with long parsing, so values beyond the int range
                // such as 3000000000 are accepted.
                case LONG: {
                    Long evtValue = Long.parseLong(propertyValue);
                    Long targetValue = Long.parseLong(values.get(0));

                    switch (operator) {
                        case greater:
                            if (!(evtValue > targetValue)) {
                                return false;
                            }
                            break;
                        case greaterThanEqual:
                            if (!(evtValue >= targetValue)) {
                                return false;
                            }
                            break;
                        case less:
                            if (!(evtValue < targetValue)) {
                                return false;
                            }
                            break;
                        case lessThanEqual:
                            if (!(evtValue <= targetValue)) {
                                return false;
                            }
                            break;
                        case between:
                            Long maxTargetValue = Long.parseLong(values.get(1));
                            if (!(evtValue > targetValue && evtValue < maxTargetValue)) {
                                return false;
                            }
                            break;
                        case notBetween:
                            Long maxTargetValue2 = Long.parseLong(values.get(1));
                            if (!(evtValue <= targetValue || evtValue >= maxTargetValue2)) {
                                return false;
                            }
                            break;
                        default:
                            return false;
                    }
                    break;
                }
                // Same comparisons with double parsing, so decimals like 2.5 are accepted and
                // integer text like "3" parses as 3.0.
                case DOUBLE: {
                    Double evtValue = Double.parseDouble(propertyValue);
                    Double targetValue = Double.parseDouble(values.get(0));

                    switch (operator) {
                        case greater:
                            if (!(evtValue > targetValue)) {
                                return false;
                            }
                            break;
                        case greaterThanEqual:
                            if (!(evtValue >= targetValue)) {
                                return false;
                            }
                            break;
                        case less:
                            if (!(evtValue < targetValue)) {
                                return false;
                            }
                            break;
                        case lessThanEqual:
                            if (!(evtValue <= targetValue)) {
                                return false;
                            }
                            break;
                        case between:
                            Double maxTargetValue = Double.parseDouble(values.get(1));
                            if (!(evtValue > targetValue && evtValue < maxTargetValue)) {
                                return false;
                            }
                            break;
                        case notBetween:
                            Double maxTargetValue2 = Double.parseDouble(values.get(1));
                            if (!(evtValue <= targetValue || evtValue >= maxTargetValue2)) {
                                return false;
                            }
                            break;
                        default:
                            return false;
                    }
                    break;
                }
                // These value types never satisfy a numeric operator; text operators reach
                // matchesAnyValue whatever the value type.
                case TEXT:
                case BOOLEAN:
                case ENUM:
                case DATETIME:
                default:
                    return false;
            }
            return true;
        } catch (NumberFormatException e) {
            AbxLog.w(e, true);
            return false;
        }
    }

    public final boolean isStringOperator(Operator operator) {
        switch (operator) {
            case contains:
            case notContains:
            case startWith:
            case equal:
            case notEqual:
                return true;
            default:
                return false;
        }
    }

    /**
     * Operators that read a second target value; matches requires exactly two targets for them.
     */
    public final boolean isRangeOperator(Operator operator) {
        switch (operator) {
            case between:
            case notBetween:
                return true;
            default:
                return false;
        }
    }

    /**
     * Negated text operators, whose per-value outcomes matches ANDs across all values instead of
     * stopping at the first success.
     */
    public final boolean isNegativeOperator(Operator operator) {
        switch (operator) {
            case notContains:
            case notEqual:
                return true;
            default:
                return false;
        }
    }

    /**
     * Among the numeric operators, only notBetween is ANDed across values in matches.
     */
    public final boolean isNotBetweenOperator(Operator operator) {
        switch (operator) {
            case notBetween:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        return "Triggers{" +
                "CampaignId='" + campaignId + '\'' +
                ", Type='" + type + '\'' +
                ", EventName='" + eventName + '\'' +
                ", Priority=" + priority +
                ", evt_properties=" + eventProperties +
                ", LastUpdatedTime=" + lastUpdatedTime +
                '}';
    }

    /**
     * key must not be null; this holds in matches because optString yields a non-null string.
     */
    public final boolean isItemProperty(String key) {
        return key.startsWith("abx:item_");
    }

    /**
     * Drops the first nine characters, the length of abx:item_, e.g. abx:item_price becomes price.
     * It does not check the prefix itself, so it is called only after isItemProperty; keys shorter
     * than nine characters come back unchanged.
     */
    public final String stripItemPrefix(String key) {
        if (CommonUtils.isNullOrEmpty(key)) {
            return key;
        }
        if (key.length() < 9) {
            return key;
        }
        return key.substring(9, key.length());
    }
}
