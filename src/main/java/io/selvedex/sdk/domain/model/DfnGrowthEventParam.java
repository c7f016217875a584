/*
 * Parses the "growth_scenario" object from an action-value JSON string into campaign id, revision
 * number, step id and cycle time. It writes them back out under "abx:gf:"-prefixed keys. Absent
 * optional fields become null or -1 on parse and are left null or omitted on output.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data2.JsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class DfnGrowthEventParam implements IDataModel {

    public final String campaignId;
    public final int campaignRevisionNo;
    public final String stepId;
    public final String cycleTime;

    public DfnGrowthEventParam(String campaignId, int campaignRevisionNo, String stepId, String cycleTime) {
        this.campaignId = campaignId;
        this.campaignRevisionNo = campaignRevisionNo;
        this.stepId = stepId;
        this.cycleTime = cycleTime;
    }

    public static DfnGrowthEventParam fromJSON(String actionValues){
        DfnGrowthEventParam param = null;
        try {
            // Malformed JSON or a missing "growth_scenario" object throws here. The catch logs it
            // and the method returns null, so callers must handle a null result.
            JSONObject growthScenario = new JSONObject(actionValues).getJSONObject("growth_scenario");
            String campaignId = growthScenario.optString("abx_gf_campaign_id");
            // -1 marks a missing or non-numeric revision. getJson skips the revision key when it
            // sees it.
            int revision = growthScenario.optInt("abx_gf_campaign_revision_no", -1);
            // optString returns "" for a missing key, so an absent or empty step id or cycle time
            // is stored as null. The campaign id keeps "".
            String stepId = growthScenario.optString("abx_gf_step_id").equals("")?null:growthScenario.optString("abx_gf_step_id");
            String cycleTime = growthScenario.optString("abx_gf_cycle_time").equals("")?null:growthScenario.optString("abx_gf_cycle_time");
            param = new DfnGrowthEventParam(campaignId, revision, stepId, cycleTime);
        } catch (Exception e) {
            AbxLog.e(e,true);
        }
        return param;
    }

    @Override
    public String toString() {
        try {
            // On a JSONException, toString gives an empty string instead of propagating the
            // exception.
            return getJson().toString();
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public JsonBuilder getJson() throws JSONException {
        JsonBuilder jsonObject = new JsonBuilder();
        // Null step id or cycle time are written as JSON null through JsonBuilder.put, so those
        // keys are always present.
        jsonObject.put("abx:gf:campaign_id", campaignId);
        jsonObject.put("abx:gf:cycle_time", cycleTime);
        jsonObject.put("abx:gf:step_id", stepId);

        if(campaignRevisionNo != -1)
            jsonObject.put("abx:gf:campaign_revision_no", campaignRevisionNo);

        return jsonObject;
    }
}
