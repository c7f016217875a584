/*
 * Holds device and user identifiers and push flags in public mutable fields, and writes all twelve
 * under snake_case keys. The constructor ensures adid is non-null by deriving it from the uuid
 * when needed.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

import io.selvedex.sdk.data2.JsonBuilder;

public class Identity implements IDataModel {

    public String adid;
    public String gaid;
    public String uuid;
    public String idfa;
    public String idfv;
    public String igawId;
    public String dfnId;
    public boolean adIdOptOut;
    public String deviceId;
    public String registrationId;
    public boolean isPushEnable;
    public boolean isPushEnableOs;

    /**
     * For example, a null adid with uuid abc123 gives uuid:abc123; if uuid is null too, the result
     * is the text uuid:null.
     */
    public Identity(String adid, String gaid, String uuid, String idfa, String idfv, String igawId, String dfnId, boolean adIdOptOut, String deviceId, String registrationId, boolean isPushEnable, boolean isPushEnableOs) {
        // without an adid, one is derived from the uuid
        if (adid == null)
            this.adid = "uuid:" + uuid;
        else
            this.adid = adid;
        this.gaid = gaid;
        this.uuid = uuid;
        this.idfa = idfa;
        this.idfv = idfv;
        this.igawId = igawId;
        this.dfnId = dfnId;
        this.adIdOptOut = adIdOptOut;
        this.deviceId = deviceId;
        this.registrationId = registrationId;
        this.isPushEnable = isPushEnable;
        this.isPushEnableOs = isPushEnableOs;
    }

    /**
     * Emits every field. EventRequest removes six of these keys by name, so renaming a key here
     * means renaming it there too.
     */
    @Override
    public JSONObject getJson() throws JSONException {
        JsonBuilder identity = new JsonBuilder();
        identity.put("adid", adid);
        identity.put("gaid", gaid);
        identity.put("uuid", uuid);
        identity.put("idfa", idfa);
        identity.put("idfv", idfv);
        identity.put("igaw_id", igawId);
        identity.put("dfn_id", dfnId);
        identity.put("ad_id_opt_out", adIdOptOut);
        identity.put("device_id", deviceId);
        identity.put("registration_id", registrationId);
        identity.put("is_push_enable", isPushEnable);
        identity.put("is_push_enable_os", isPushEnableOs);
        return identity;
    }
}
