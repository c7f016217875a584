/*
 * Builds, on construction, a set of 32 fixed event names, among them "adid_changed", the event
 * that AdIdentifierUpdater logs. Callers can test a name against the public set with contains.
 */
package io.selvedex.sdk.device;

import java.util.HashSet;

public class StandardEventNames {
    /**
     * Public and mutable, so callers can add or remove names after construction.
     */
    public HashSet<String> eventNames;

    public StandardEventNames() {
        // A HashSet has no order, and adding a name that is already present leaves the set
        // unchanged.
        eventNames = new HashSet<>();
        eventNames.add("start_session");
        eventNames.add("end_session");
        eventNames.add("daily_first_open");
        eventNames.add("user_property_changed");
        eventNames.add("login");
        eventNames.add("logout");
        eventNames.add("deeplink_open");
        eventNames.add("adid_changed");
        eventNames.add("level_achieved");
        eventNames.add("tutorial_completed");
        eventNames.add("character_created");
        eventNames.add("stage_cleared");
        eventNames.add("sign_up");
        eventNames.add("use_credit");
        eventNames.add("app_update");
        eventNames.add("invite");
        eventNames.add("purchase");
        eventNames.add("refund");
        eventNames.add("add_to_cart");
        eventNames.add("add_to_wishlist");
        eventNames.add("product_view");
        eventNames.add("category_view");
        eventNames.add("review_order");
        eventNames.add("search");
        eventNames.add("share");
        eventNames.add("view_home");
        eventNames.add("list_view");
        eventNames.add("cart_view");
        eventNames.add("paymentinfo_added");
        eventNames.add("set_push");
        eventNames.add("open_push");
        eventNames.add("in_app_message_action");
    }
}
