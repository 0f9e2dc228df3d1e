/*
 * Cloud stand-in, the commands: one route per path of command/HomePortalCommands.kt that the
 * stand-in answers ("*" = any one path segment, e.g. the panel id or the e-mail in the path).
 * Method per the command's name: _POST -> POST, _PUT -> PUT, _DELETE -> DELETE, other reads GET;
 * sign-in and other plain writes accept any method.
 */
package standin.cloud;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class Routes {
    private Routes() {
    }

    static void register(RestApi api) {
        State st = api.state();

        // ---- sign-in, sign-out, tokens --------------------------------------------------------

        api.open("*", "auth/login", r -> login(api, r, r.p("account"), r.p("password"), r.p("target_mac"), false));
        api.open("POST", "installer/login_m2m", r -> login(api, r, r.p("user_id"), r.p("password"), null, true));
        api.route("*", "auth/logout", r -> {
            st.endSession(r.token);
            return api.ok();
        });
        api.route("*", "auth/check", r -> api.ok());
        api.route("*", "auth/mobileToken", r -> {
            r.user.put("mobile_token", r.p("firebase", r.p("android", "")));
            return api.ok();
        });

        // forgot password: known account -> mail "sent"; else 404 "015"
        api.open("*", "register/forgot", r -> st.user(r.p("id")) != null
                ? api.ok() : RestApi.fail(404, "015", "user not exist"));
        api.open("*", "register/checkUserId", r -> st.user(r.p("id")) == null
                ? api.ok() : RestApi.fail(409, "023", "name exists"));

        // captcha: the image carries a cookie; the answer must come back with it
        api.open("GET", "user/captcha", r -> {
            ObjectNode u = st.userById(r.p("userid", ""));
            String cookie = RestApi.newCookie();
            st.captchaCookies.put(cookie, u == null ? "" : u.path("account").asText());
            RestApi.Reply reply = RestApi.png(RestApi.picture(captchaText(st), 160, 60, Color.WHITE));
            reply.headers.put("Set-Cookie", cookie);
            return reply;
        });
        api.open("POST", "user/captcha", r -> {
            String account = r.cookie == null ? null : st.captchaCookies.get(r.cookie.split(";")[0].trim());
            if (account == null || !captchaText(st).equalsIgnoreCase(r.p("captcha_text", ""))) {
                return RestApi.fail(405, "019", "captcha wrong");
            }
            ObjectNode u = st.user(account);
            if (u != null) {
                u.put("captcha_required", false);
                u.put("failed_logins", 0);
            }
            st.captchaCookies.remove(r.cookie.split(";")[0].trim());
            return api.ok();
        });

        // ---- user -----------------------------------------------------------------------------

        api.route("GET", "userInformation/*", r -> api.ok(userInfo(r.user)));
        api.route("*", "userInformation/*", r -> {
            copyParams(r, r.user, "first_name", "last_name", "mail_address", "mobile_phone", "date_format",
                    "avatar", "country_code", "timezone", "address", "address2", "city", "state", "zipcode");
            if (r.p("mail") != null) {
                r.user.put("mail_address", r.p("mail"));   // the user-info screen sends the e-mail as "mail"
            }
            if (r.p("phone") != null) {
                r.user.put("mobile_phone", r.p("country_code", "") + "-" + r.p("phone"));   // kept as "<code>-<number>"
            }
            return api.ok(userInfo(r.user));
        });
        api.route("*", "userInformation/*/password", r -> {
            // the app sends the current password as "passwd" next to "new_passwd"
            String old = r.p("old_password", r.p("passwd_old", r.p("old_passwd", r.p("new_passwd") != null ? r.p("passwd") : null)));
            if (old != null && !old.equals(r.user.path("password").asText())) {
                return RestApi.fail(406, "011", "password wrong");
            }
            String pw = r.p("new_password", r.p("new_passwd", r.p("password", r.p("passwd"))));
            if (pw != null) {
                r.user.put("password", pw);
            }
            return api.ok();
        });
        api.route("GET", "userInformation/*/associationPanels", r -> api.ok(accountList(st, r).path("users")));
        api.route("GET", "controller/MobileControllerEx/accountList", r -> api.ok(accountList(st, r)));
        api.route("*", "user/timezone", r -> {
            copyParams(r, r.user, "timezone");
            return api.ok();
        });
        api.route("GET", "user/language", r -> api.ok(RestApi.obj().put("language", r.user.path("language").asText("en-US"))));
        api.route("*", "user/pushed", r -> {
            copyParams(r, r.user, "pushed", "push", "enable");
            // the push / call levels the notification screens read back as send_pn_report / send_voip_report
            ObjectNode pn = st.obj(st.obj(r.panel, "report_settings"), "pn_report_settings");
            if (r.p("level") != null) {
                pn.put("send_pn_report", r.p("level"));
            }
            if (r.p("voip_level") != null) {
                pn.put("send_voip_report", r.p("voip_level"));
            }
            return api.ok(RestApi.obj().put("pushed", r.user.path("pushed").asText("1")));
        });

        // report settings: user/reportSettings/{MailReport|SMSReport}/<panel>[/<mail>]
        api.route("GET", "user/reportSettings", r -> api.ok(reportSettings(st, r)));
        api.route("*", "user/reportSettings", r -> {
            copyAll(r, st.obj(r.panel, "report_settings"));
            return api.ok(reportSettings(st, r));
        });
        // the extra e-mails / phones of MailReport / SMSReport: a list of {id, name, mail_address|mobile_phone, send_*_report}
        api.route("GET", "user/reportSettings/*/*/*", r -> api.ok(st.list(st.obj(r.panel, "report_settings"),
                r.seg[2].equals("SMSReport") ? "extra_sms" : "extra_mails")));
        for (String p : new String[]{"user/reportSettings/*/*", "user/reportSettings/*/*/*"}) {
            api.route("*", p, r -> {
                ObjectNode settings = st.obj(r.panel, "report_settings");
                boolean sms = r.seg[2].equals("SMSReport");
                ArrayNode extras = st.list(settings, sms ? "extra_sms" : "extra_mails");
                JsonNode entries = r.params.path(sms ? "smsReportSettings" : "emailReportSettings");
                for (JsonNode e : entries) {
                    ObjectNode x = State.find(extras, "id", e.path("id").asText());
                    if (x == null) {
                        x = extras.addObject().put("id", State.nextId(extras, "id"));
                    }
                    x.put("name", e.path("name").asText());
                    x.put(sms ? "mobile_phone" : "mail_address", e.path(sms ? "mobilePhone" : "mailAddress").asText());
                    x.put(sms ? "send_SMS_report" : "send_email_report", e.path(sms ? "sendSmsReport" : "sendEmailReport").asText());
                }
                JsonNode gone = r.params.path(sms ? "extra_phone" : "extra_mail");
                for (int i = 0; i < gone.size(); i++) {
                    if (r.params.path("extra_level").path(i).asText().equals("delete")) {
                        removeWhere(extras, sms ? "mobile_phone" : "mail_address", gone.get(i).asText());
                    }
                }
                if (entries.size() > 0 || gone.size() > 0) {
                    return api.ok();
                }
                copyAll(r, settings);
                ObjectNode me = reportUser(st, r);
                copyAll(r, me);
                if (r.p("main_level") != null) {                  // the user's own report level
                    me.put(sms ? "send_SMS_report" : "send_email_report", r.p("main_level"));
                }
                return api.ok(reportSettings(st, r));
            });
        }

        // ---- panels of the account -------------------------------------------------------------

        api.route("GET", "controller/panels", r -> {
            ArrayNode list = RestApi.arr();
            for (JsonNode mac : r.user.path("panels")) {
                ObjectNode p = st.panel(mac.asText());
                if (p != null) {
                    list.add(RestApi.obj().put("mac", mac.asText()).put("name", p.path("name").asText())
                            .put("xml_version", p.path("xml_version").asText())
                            .put("master", r.user.path("master").asText("1")).put("type", p.path("type").asText()));
                }
            }
            return withToken(api.ok(list), r.token);
        });
        api.route("POST", "controller/panels", r -> {
            String mac = r.p("mac");
            if (!owns(r.user, mac)) {
                return RestApi.fail(404, "015", "panel not found");
            }
            r.session.mac = mac;
            return loginReply(api, st, r.user, mac, r.session.token);
        });
        api.route("PUT", "controller/panels/panelNames", r -> {
            Iterator<Map.Entry<String, JsonNode>> it = r.params.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                ObjectNode p = st.panel(e.getKey());
                if (p != null && owns(r.user, e.getKey())) {
                    p.put("name", e.getValue().asText());
                }
            }
            return api.ok();
        });
        api.route("DELETE", "controller/panels", r -> {
            ArrayNode panels = (ArrayNode) r.user.path("panels");
            for (JsonNode mac : r.params.path("mac")) {
                for (int i = panels.size() - 1; i >= 0; i--) {
                    if (panels.get(i).asText().equals(mac.asText())) {
                        panels.remove(i);
                    }
                }
            }
            return api.ok();
        });

        // ---- the current panel ------------------------------------------------------------------

        api.route("GET", "controller/*", r -> api.ok(panelInfo(r)));
        api.route("*", "controller/*/info", r -> {
            copyParams(r, r.panel, "name", "panel_name", "address", "address2", "city", "state", "zipcode", "timezone");
            if (r.p("panel_name") != null) {
                r.panel.put("name", r.p("panel_name"));
            }
            return api.ok(panelInfo(r));
        });
        api.route("GET", "controller/*/mode", r -> api.ok(modes(st, r.panel)));
        api.route("*", "controller/*/mode/post", r -> changeMode(api, st, r));
        api.route("GET", "area", r -> api.ok(st.list(r.panel, "areas")));
        api.route("GET", "controller/*/status", r -> api.ok(st.obj(r.panel, "status")));
        api.route("GET", "controller/*/fault", r -> api.ok(st.obj(r.panel, "fault")));
        api.route("GET", "controller/*/allOnline", r -> {
            ObjectNode o = RestApi.obj();
            o.put("result", true).put("code", "000").put("message", "success")
                    .put("data", r.panel.path("online").asBoolean(true) ? "online" : "offline");
            return RestApi.json(200, o);
        });
        // for the tests: sets fields of the signed-in panel, e.g. {"online": false} or the faults
        // that refuse arming ("arm_faults"), as a panel that drops off or reports faults does
        // for the tests: the signed-in user as the cloud holds it (e.g. the push token the phone sent)
        api.route("GET", "standin/user", r -> api.ok(r.user));
        api.route("PUT", "standin/panel", r -> {
            copyAll(r, r.panel);
            return api.ok();
        });
        api.route("GET", "controller/*/readyToArm", r -> api.ok(RestApi.obj().put("ready", "1")
                .set("gatewayList", gatewayList(st, r))));
        api.route("GET", "controller/*/exclusion", r -> api.ok(excluded(st, r.panel)));
        api.route("*", "controller/*/exclusion/post/*", r -> {
            r.panel.put("exclusion", r.seg[4]);
            return api.ok();
        });
        // the billing page's address is the reply's data (a URL string); getDynamicUrl checks account and password
        api.route("GET", "controller/*/billing", r -> api.ok(State.JSON.getNodeFactory().textNode(api.baseUrl() + "static/billing")));
        api.open("*", "controller/*/getDynamicUrl", r -> st.user(r.p("account", "")) == null
                || !st.user(r.p("account", "")).path("password").asText().equals(r.p("password", ""))
                ? RestApi.fail(406, "011", "user id or password wrong")
                : api.ok(State.JSON.getNodeFactory().textNode(api.baseUrl() + "static/billing")));
        api.route("GET", "voucher/level/deviceInfo", r -> api.ok(st.obj(r.panel, "voucher")));
        api.route("GET", "voucher/level", r -> api.ok(st.obj(r.panel, "voucher")));
        api.route("*", "voucher/level/upgrade", r -> {
            copyParams(r, st.obj(r.panel, "voucher"), "level");
            return api.ok(st.obj(r.panel, "voucher"));
        });
        api.route("*", "controller/geoFence", r -> {
            copyAll(r, st.obj(r.user, "geo_fencing_info"));
            return api.ok();
        });

        // ---- devices ----------------------------------------------------------------------------

        api.route("GET", "controller/*/deviceStatus", r -> {
            String id = r.p("deviceId");
            ArrayNode out = RestApi.arr();
            for (JsonNode d : st.list(r.panel, "devices")) {
                if (id == null || id.equals(d.path("device_id").asText())) {
                    out.add(d);
                }
            }
            return api.ok(out);
        });
        api.route("GET", "controller/*/devices", r -> api.ok(st.list(r.panel, "devices")));
        api.route("GET", "controller/devicesName", r -> api.ok(st.list(r.panel, "devices")));
        api.route("*", "controller/*/deviceControl", r -> deviceControl(api, st, r));
        // an empty PUT applies the names set through POST devicesName
        api.route("*", "controller/*/device", r -> r.params.size() == 0 ? api.ok() : deviceUpdate(api, st, r));
        api.route("POST", "controller/devicesName", r -> deviceUpdate(api, st, r));
        api.route("*", "controller/setDevices", r -> deviceUpdate(api, st, r));
        // adding learnt devices: the seeded devices are all the panel has, so nothing changes
        api.route("POST", "controller/*/devices", r -> api.ok());
        api.route("DELETE", "controller/*/devices", r -> {
            ArrayNode devices = st.list(r.panel, "devices");
            for (JsonNode sid : r.params.path("device_sids")) {
                for (int i = devices.size() - 1; i >= 0; i--) {
                    if (devices.get(i).path("device_id").asText().equals(sid.asText())) {
                        devices.remove(i);
                    }
                }
            }
            return api.ok();
        });
        api.route("*", "thermostat", r -> deviceControl(api, st, r));
        // Taiseia appliance settings: power, mode, temperature and fan speed go into its saanet_status, which
        // is also the reply
        api.route("*", "TAISEIA", r -> {
            ObjectNode d = device(st, r);
            if (d == null) {
                return RestApi.fail(404, "404", "no such device");
            }
            ObjectNode s = d.path("saanet_status").isObject() ? (ObjectNode) d.get("saanet_status") : d.putObject("saanet_status");
            copyParams(r, s, "power", "mode", "temperature", "fan_speed");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("device_id", d.path("device_id").asText());
            data.put("status_type", "control");
            api.push().pushToPanel(r.session.mac, payload("DEVICE_STATUS", data));
            return api.ok(s);
        });
        api.route("*", "TAISEIA/control", r -> deviceControl(api, st, r));
        api.route("*", "TAISEIA/set", r -> {
            // a scene switch's button keeps the scene assigned to it
            ObjectNode d = device(st, r);
            for (int i = 1; d != null && i <= 4; i++) {
                if (r.p("sresp_button_" + i) != null) d.put("sresp_button_" + i, r.p("sresp_button_" + i));
            }
            return deviceControl(api, st, r);
        });
        // an IR remote (UPIC): its appliances (one type letter each) and names; a control press is recorded as
        // "deviceIndex:controlNo"
        api.route("GET", "upic5", r -> {
            ObjectNode d = device(st, r);
            if (d == null) {
                return RestApi.fail(404, "404", "no such device");
            }
            ObjectNode out = RestApi.obj().put("equipment_templates", d.path("equipment_templates").asText(""));
            out.set("customizeName", d.path("customizeName").isArray() ? d.get("customizeName") : RestApi.arr());
            return api.ok(out);
        });
        api.route("*", "upic5/control", r -> {
            ObjectNode d = device(st, r);
            if (d != null) {
                d.put("upic_last_control", r.p("deviceIndex", "") + ":" + r.p("controlNo", ""));
            }
            return deviceControl(api, st, r);
        });
        api.route("GET", "totalEnergyUse", r -> api.ok(RestApi.obj().put("total", "0")));
        api.route("GET", "dbt/device/deviceType", r -> api.ok(RestApi.arr()));
        api.route("GET", "controller/device/*/learning", r -> api.ok(RestApi.arr()));
        api.route("*", "controller/device/learning", r -> api.ok());

        // ---- pin codes ----------------------------------------------------------------------------

        // the pin-code list as the code screens read it: each entry also under area, no, user_name, user_code
        api.route("GET", "controller/*/pinCodes", r -> {
            ArrayNode list = RestApi.arr();
            for (JsonNode n : st.list(r.panel, "pin_codes")) {
                ObjectNode c = ((ObjectNode) n).deepCopy();
                c.put("area", n.path("area").asText("1")).put("no", n.path("no").asText(n.path("number").asText()))
                        .put("user_name", n.path("user_name").asText(n.path("name").asText()))
                        .put("user_code", n.path("user_code").asText(n.path("pincode").asText()))
                        .put("latch", n.path("latch").asText("0"));
                list.add(c);
            }
            return api.ok(list);
        });
        api.route("GET", "controller/*/passCodeUsers", r -> api.ok(st.list(r.panel, "pin_codes")));
        api.route("POST", "controller/*/pinCode", r -> {
            ArrayNode codes = st.list(r.panel, "pin_codes");
            String code = r.p("pincode", "");
            ObjectNode edited = State.find(codes, "number", r.p("number", ""));     // an edit names its entry's number
            ObjectNode holder = State.find(codes, "pincode", code);
            if (code.equals(r.panel.path("master_code").asText()) || (holder != null && holder != edited)) {
                return RestApi.fail(400, "996", "this code is already in use");     // a taken code
            }
            ObjectNode c = edited != null ? edited : RestApi.obj();
            copyAll(r, c);
            c.remove("user_name");                                                   // the list shows the new name
            c.remove("user_code");
            if (!c.has("number") || c.path("number").asText().isEmpty()) {
                c.put("number", State.nextId(codes, "number"));
            }
            if (edited == null) {
                codes.add(c);
            }
            return api.ok(c);
        });
        api.route("PUT", "controller/*/pinCode", r -> {
            ObjectNode c = State.find(st.list(r.panel, "pin_codes"), "number", r.p("number"));
            if (r.p("number") == null) {
                return api.ok();                                  // the commit step after an add or a removal
            }
            if (c == null) {
                return RestApi.fail(404, "404", "no such pin code");
            }
            copyAll(r, c);
            return api.ok(c);
        });
        api.route("DELETE", "controller/*/pinCode", r -> {
            ArrayNode codes = st.list(r.panel, "pin_codes");
            removeWhere(codes, "number", r.p("number"));
            return api.ok();
        });
        api.route("GET", "controller/*/getPinMaster", r -> api.ok(RestApi.obj().put("pincode", r.panel.path("master_code").asText())));
        api.route("*", "controller/*/postPinMaster", r -> {
            r.panel.put("master_code", r.p("code", r.p("pincode", r.p("master_code", r.panel.path("master_code").asText()))));
            return api.ok();
        });

        // ---- rooms, groups, scenes, rules ------------------------------------------------------

        collection(api, st, "room/*/data", "rooms", "room_id");
        api.route("GET", "room/*/devices", r -> api.ok(unusedDevices(st, r.panel)));
        for (String m : new String[]{"POST", "PUT"}) {
            api.route(m, "room/*/devices", r -> roomDevices(api, st, r, true));
        }
        api.route("DELETE", "room/*/devices", r -> roomDevices(api, st, r, false));
        api.open("GET", "room/image/*", r -> RestApi.png(RestApi.picture("room " + r.seg[2], 200, 120, new Color(200, 220, 240))));
        api.route("*", "room/image/*", r -> {
            ObjectNode room = State.find(st.list(r.panel, "rooms"), "room_id", r.seg[2]);
            if (room != null) {
                room.put("img_uploaded_bytes", r.p("multipart_bytes", "0"));
            }
            return api.ok();
        });

        collection(api, st, "group/*/data", "groups", "tagGroup_id");
        for (String kind : new String[]{"switch", "dimmer", "shutter", "hue", "radiator", "thermostat"}) {
            api.route("POST", "group/*/actions/" + kind, r -> groupAction(api, st, r));
        }
        api.route("POST", "group/*/devices", r -> groupDevices(api, st, r, true));
        api.route("DELETE", "group/*/devices", r -> groupDevices(api, st, r, false));

        api.route("GET", "HASceneBases/scenes", r -> api.ok(st.list(r.panel, "scenes")));
        // the app names a scene by its number "sn" and sends "type"/"actions"; the list gives "no", "scene_type", "action"
        api.route("GET", "HASceneBases/scene/deviceId", r -> r.p("sn") == null ? api.ok(st.list(r.panel, "scenes"))
                : api.ok(State.find(st.list(r.panel, "scenes"), "no", r.p("sn"))));
        api.route("POST", "HASceneBases/scene", r -> {
            ArrayNode list = st.list(r.panel, "scenes");
            ObjectNode scene = State.find(list, "no", r.p("sn"));
            if (scene == null) {
                scene = RestApi.obj().put("id", State.nextId(list, "id")).put("no", r.p("sn", State.nextId(list, "no"))).put("cond", "");
                list.add(scene);
            }
            scene.put("name", r.p("name", "")).put("scene_type", r.p("type", "0")).put("action", r.p("actions", ""));
            return api.ok(scene);
        });
        api.route("DELETE", "HASceneBases/scene", r -> {
            if (State.find(st.list(r.panel, "scenes"), "no", r.p("sn")) == null) {
                return RestApi.fail(404, "404", "not found");
            }
            removeWhere(st.list(r.panel, "scenes"), "no", r.p("sn"));
            return api.ok();
        });
        api.route("*", "HASceneBases/scene/apply", r -> {
            ObjectNode scene = r.p("sn") != null ? State.find(st.list(r.panel, "scenes"), "no", r.p("sn"))
                    : State.find(st.list(r.panel, "scenes"), "id", r.p("id", r.p("scene_id")));
            if (scene == null) {
                return RestApi.fail(404, "404", "no such scene");
            }
            // the devices follow the scene's on/off actions ("a=1&z=5&sw=off", joined by ';' or ' ')
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("a=(\\d+)&z=(\\d+)&sw=(on|off)").matcher(scene.path("action").asText());
            while (m.find()) {
                for (JsonNode d : st.list(r.panel, "devices")) {
                    if (d.path("area").asText().equals(m.group(1)) && d.path("no").asText().equals(m.group(2))) {
                        ((ObjectNode) d).put("status_switch", "device_status." + m.group(3));
                    }
                }
            }
            api.push().pushToPanel(r.session.mac, payload("REPORT", null));
            return api.ok();
        });
        api.route("GET", "HASceneBases/HARules/deviceId", r -> api.ok(st.list(r.panel, "rules")));
        for (String m : new String[]{"POST", "PUT"}) {
            api.route(m, "HARules", r -> {
                // the app picks a new rule's number itself; a new rule starts enabled
                ArrayNode list = st.list(r.panel, "rules");
                ObjectNode rule = State.find(list, "no", r.p("no"));
                if (rule == null) {
                    rule = RestApi.obj().put("no", r.p("no", State.nextId(list, "no"))).put("enable", true)
                            .put("scene_type", "1").put("scene_owner_no", "0");
                    list.add(rule);
                }
                String no = rule.path("no").asText();
                copyAll(r, rule);
                rule.put("no", no);
                return api.ok(rule);
            });
        }
        api.route("DELETE", "HARules", r -> remove(api, st, r, "rules", "no"));
        api.route("*", "HARules/enable", r -> {
            ObjectNode rule = State.find(st.list(r.panel, "rules"), "no", r.p("no", r.p("id")));
            if (rule == null) {
                return RestApi.fail(404, "404", "no such rule");
            }
            String v = r.p("enable", "true");
            rule.put("enable", v.equals("1") || v.equalsIgnoreCase("true"));
            return api.ok();
        });

        // ---- events --------------------------------------------------------------------------------

        for (String p : new String[]{"event/getAll", "event/report", "event/getCaptureImage", "event/all"}) {
            // none found is answered as the cloud does: code 998, data not found
            api.route("GET", p, r -> {
                ArrayNode found = events(st, r, p);
                return found.size() == 0 ? RestApi.refused("998", "data not found") : api.ok(found);
            });
        }
        api.route("GET", "event/unread", r -> {
            int n = 0;
            for (JsonNode e : st.list(r.panel, "events")) {
                if (!e.path("read").asText("true").equals("true")) {
                    n++;
                }
            }
            return api.ok(RestApi.obj().put("count", String.valueOf(n)));
        });
        api.route("*", "event/read", r -> {
            ObjectNode e = State.find(st.list(r.panel, "events"), "capture".equals(r.p("type")) ? "capture_id" : "id", r.p("id"));
            if (e != null) {
                e.put("read", "true");
            }
            return api.ok();
        });
        api.route("*", "event/read/all", r -> {
            for (JsonNode e : st.list(r.panel, "events")) {
                ((ObjectNode) e).put("read", "true");
            }
            return api.ok();
        });
        api.route("DELETE", "event/event", r -> {
            ArrayNode events = st.list(r.panel, "events");
            for (String key : new String[]{"eventId[]", "eventId", "captureId[]"}) {
                JsonNode ids = r.params.path(key);
                if (ids.isArray()) {
                    for (JsonNode id : ids) {
                        removeWhere(events, key.startsWith("capture") ? "capture_id" : "id", id.asText());
                    }
                } else if (!ids.isMissingNode()) {
                    removeWhere(events, key.startsWith("capture") ? "capture_id" : "id", ids.asText());
                }
            }
            return api.ok();
        });
        api.route("GET", "event/event/*", r -> {
            ObjectNode e = State.find(st.list(r.panel, "events"), "id", r.seg[2]);
            return e == null ? RestApi.fail(404, "404", "no such event") : api.ok(e);
        });
        api.open("GET", "static/*/*", r -> RestApi.png(RestApi.picture(r.seg[1] + " " + r.seg[2], 320, 240, new Color(230, 230, 210))));
        api.open("GET", "static/*", r -> RestApi.png(RestApi.picture(r.seg[1], 128, 128, new Color(210, 230, 210))));

        // ---- medical -------------------------------------------------------------------------------

        api.route("GET", "medical/*/last", r -> api.ok(st.obj(r.panel, "medical").path("last")));
        // history of the asked type (and user), dated "days_ago" days before today in the app's 'Z'-literal form
        api.route("GET", "medical/*/history", r -> {
            ArrayNode out = RestApi.arr();
            for (JsonNode h : st.list(st.obj(r.panel, "medical"), "history")) {
                if (h.path("type").asText().equals(r.p("type")) && (r.p("user") == null || h.path("user").asText(r.p("user")).equals(r.p("user")))) {
                    ObjectNode o = ((ObjectNode) h).deepCopy();
                    o.put("datetime", new java.text.SimpleDateFormat("yyyy-MM-dd'T'08:mm:ss.SSS'Z'")
                            .format(new java.util.Date(System.currentTimeMillis() - h.path("days_ago").asLong() * 86_400_000L)));
                    out.add(o);
                }
            }
            return api.ok(out);
        });
        api.route("GET", "medical/*/user", r -> api.ok(st.list(st.obj(r.panel, "medical"), "users")));
        // user_name1..user_name4 name the four slots; a slot that holds a user can't be named ""
        api.route("*", "medical/*/userName", r -> {
            ArrayNode users = st.list(st.obj(r.panel, "medical"), "users");
            for (int i = 1; i <= 4; i++) {
                String name = r.p("user_name" + i, "").trim();
                if (name.isEmpty() && State.find(users, "user", String.valueOf(i)) != null) {
                    return RestApi.refused("061", "user name empty");
                }
            }
            for (int i = 1; i <= 4; i++) {
                String name = r.p("user_name" + i, "").trim();
                ObjectNode u = State.find(users, "user", String.valueOf(i));
                if (u == null && !name.isEmpty()) {
                    u = users.addObject().put("user", String.valueOf(i));
                }
                if (u != null) {
                    u.put("name", name);
                }
            }
            return api.ok();
        });
        api.route("DELETE", "medical/*/user", r -> {
            removeWhere(st.list(st.obj(r.panel, "medical"), "users"), "user", r.p("user"));
            return api.ok();
        });
        api.route("*", "medical/user", r -> {
            ObjectNode u = st.list(st.obj(r.panel, "medical"), "users").addObject();
            copyAll(r, u);
            return api.ok();
        });

        // ---- cameras: the MJPEG relay points at the camera stand-in (standin.camera), P2P channels ---

        api.route("GET", "ipCam/checkConnection", r -> api.ok());
        api.route("GET", "ipCam/key", r -> api.ok(RestApi.obj().put("id_1", "k1" + r.p("ipcam_mac", "")).put("id_2", "k2")));
        api.route("POST", "ipCam/video", r -> api.ok(RestApi.obj()
                .put("ipcam_url", "http://127.0.0.1:" + standin.camera.CameraStandIn.PORT)));
        api.route("GET", "ipCam", r -> {
            // without a camera named: every camera of the panel, each with its ipcam_mac
            if (r.p("ipcam_mac") == null) {
                ArrayNode all = RestApi.arr();
                st.obj(r.panel, "ipcam_settings").fields().forEachRemaining(e -> all.add(((ObjectNode) e.getValue()).deepCopy().put("ipcam_mac", e.getKey())));
                return api.ok(all);
            }
            ObjectNode cam = st.obj(st.obj(r.panel, "ipcam_settings"), r.p("ipcam_mac", ""));
            cam.put("ipcam_mac", r.p("ipcam_mac", ""));
            if (!cam.has("door_lock_list")) cam.set("door_lock_list", State.JSON.getNodeFactory().textNode(""));
            if (!cam.has("rolling_door_list")) cam.set("rolling_door_list", State.JSON.getNodeFactory().textNode(""));
            return api.ok(RestApi.arr().add(cam));
        });
        api.route("POST", "ipCam/settings", r -> {
            copyAll(r, st.obj(st.obj(r.panel, "ipcam_settings"), r.p("ipcam_mac", "")));
            return api.ok();
        });
        api.route("POST", "p2pVideos", r -> api.ok(RestApi.obj().put("p2p_channel", State.nextId(st.list(r.panel, "p2p_channels"), "id"))));
        api.route("PUT", "p2pVideos", r -> api.ok());
        api.route("DELETE", "p2pVideos", r -> api.ok());
        for (String path : new String[]{"MediaVideo/limit", "MediaVideo", "MediaImg", "ipCam/answer", "ipCam/hangup",
                "ipCam/settings/nightMode", "ipCam/recordVideo/control"}) {
            api.route("POST", path, r -> api.ok());
        }
        // the camera's time zone is kept on its settings; its siren (beep) too, as "beep", and the last talk-back
        // action (mute/unmute) as "speak"
        api.route("POST", "ipCam/speak/OperationRequest", r -> {
            st.obj(st.obj(r.panel, "ipcam_settings"), r.p("ipcam_mac", "")).put("speak", r.p("action", ""));
            return api.ok();
        });
        api.route("POST", "ipCam/timeDifference", r -> {
            copyParams(r, st.obj(st.obj(r.panel, "ipcam_settings"), r.p("ipcam_mac", "")), "timezone");
            return api.ok();
        });
        api.route("POST", "ipCam/settings/beep", r -> {
            copyAll(r, st.obj(st.obj(st.obj(r.panel, "ipcam_settings"), r.p("ipcam_mac", "")), "beep"));
            return api.ok();
        });
        // SD recording on/off is kept on the camera's device entry (its "loop_record")
        api.route("POST", "ipCam/sdCardRecording", r -> {
            String mac = r.p("ipcam_mac", "").replace(":", "");
            for (JsonNode d : st.list(r.panel, "devices")) {
                if (d.path("device_id").asText().replace("XF:", "").replace(":", "").equalsIgnoreCase(mac)) {
                    ((ObjectNode) d).put("loop_record", r.p("loop_record", "0"));
                }
            }
            return api.ok();
        });
        // the SD card's recordings: two of the last hours, as UTC "yyyy-MM-dd HH-mm-ss"
        api.route("GET", "ipCam/recordVideo", r -> {
            java.time.format.DateTimeFormatter f = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss");
            java.time.LocalDateTime now = java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).withNano(0);
            ArrayNode video = RestApi.arr();
            video.add(RestApi.obj().put("begin", now.minusHours(5).format(f)).put("end", now.minusHours(4).format(f)));
            video.add(RestApi.obj().put("begin", now.minusHours(2).format(f)).put("end", now.minusHours(1).format(f)));
            return api.ok(RestApi.obj().put("timezone", "").set("video", video));
        });

        // ---- announcements --------------------------------------------------------------------------

        api.route("GET", "noticeService", r -> api.ok(st.root.path("announcements")));
        // the dealer's back office publishes one (newest first) or withdraws one by id
        api.route("POST", "noticeService", r -> {
            ObjectNode a = RestApi.obj();
            copyAll(r, a);
            ((ArrayNode) st.root.path("announcements")).insert(0, a);
            return api.ok();
        });
        api.route("DELETE", "noticeService", r -> {
            removeWhere((ArrayNode) st.root.path("announcements"), "id", r.p("id"));
            return api.ok();
        });

        // ---- the rest: accepted, nothing kept ------------------------------------------------------

        // a sub-account of the signed-in user's panel: an existing account 409 "023"
        api.route("*", "register/user", r -> {
            if (st.user(r.p("id", "")) != null) {
                return RestApi.fail(409, "023", "name exists");
            }
            synchronized (st) {
                ObjectNode u = ((ArrayNode) st.root.path("users")).addObject();
                u.put("account", r.p("id")).put("password", r.p("passwd", "")).put("master", "0").put("level", "1")
                        .put("user_id", String.valueOf(1000 + st.root.path("users").size()))
                        .put("mail_address", r.p("mail", "")).put("mobile_phone", "");
                u.putArray("panels").add(r.session.mac);
            }
            return api.ok();
        });
        api.route("*", "register/user/put", r -> {
            copyParams(r, r.user, "send_email_report", "send_SMS_report", "mail_address", "mobile_phone");
            return api.ok();
        });
        // removes the listed sub-accounts ("user_id": "a, b, ") from the signed-in user's panel
        api.route("*", "register/user/delete", r -> {
            for (String id : r.p("user_id", "").split(",")) {
                ObjectNode u = st.userById(id.trim());
                if (u != null && !id.trim().isEmpty() && !u.path("master").asText("0").equals("1")) {
                    ArrayNode panels = (ArrayNode) u.path("panels");
                    for (int i = panels.size() - 1; i >= 0; i--) {
                        if (panels.get(i).asText().equals(r.session.mac)) {
                            panels.remove(i);
                        }
                    }
                }
            }
            return api.ok();
        });
        // links an existing account to the signed-in user's panel: its password checked, a locked account "018"
        api.route("*", "register/linkUser", r -> {
            ObjectNode u = st.user(r.p("id", ""));
            if (u != null && u.path("captcha_required").asBoolean(false)) {
                return RestApi.fail(406, "018", "captcha required");
            }
            if (u == null || !u.path("password").asText().equals(r.p("passwd", ""))) {
                return RestApi.fail(406, "011", "user id or password wrong");
            }
            if (!owns(u, r.session.mac)) {
                ((ArrayNode) u.path("panels")).add(r.session.mac);
            }
            return api.ok();
        });
        // links a known panel to an account (id, passwd): a locked account "018", a wrong password "011", an unknown
        // MAC 404 "015"
        api.open("*", "register/linkPanel", r -> {
            ObjectNode u = st.user(r.p("id", ""));
            String mac = r.p("mac", "");
            if (u != null && u.path("captcha_required").asBoolean(false)) {
                return RestApi.fail(406, "018", "captcha required");
            }
            if (u == null || !u.path("password").asText().equals(r.p("passwd", ""))) {
                return RestApi.fail(406, "011", "user id or password wrong");
            }
            if (st.panel(mac) == null) {
                return RestApi.fail(404, "015", "panel not found");
            }
            if (!owns(u, mac)) {
                ((ArrayNode) u.path("panels")).add(mac);
            }
            return api.ok();
        });
        // registration of a new user with a panel: an existing account 409 "023", a MAC that has a master 405 "025"
        // (register/ipcam the same, for a video door station)
        for (String path : new String[]{"controller/MobileControllerEx/setRelation", "register/ipcam"}) api.open("*", path, r -> {
            String mac = r.p("mac", "");
            if (st.user(r.p("id", "")) != null) {
                return RestApi.fail(409, "023", "name exists");
            }
            for (String account : st.accountsOfPanel(mac)) {
                if (st.user(account).path("master").asText("0").equals("1")) {
                    return RestApi.fail(405, "025", "panel has been registered");
                }
            }
            synchronized (st) {
                ObjectNode u = ((ArrayNode) st.root.path("users")).addObject();
                u.put("account", r.p("id")).put("password", r.p("passwd", "")).put("master", "1").put("level", "1")
                        .put("user_id", String.valueOf(1000 + st.root.path("users").size()))
                        .put("mail_address", r.p("mail", "")).put("mobile_phone", r.p("phone", ""))
                        .put("first_name", r.p("first_name", "")).put("last_name", r.p("last_name", ""))
                        .put("avatar", "{base}static/avatar");          // the cloud's default picture
                u.putArray("panels").add(mac);
                if (st.panel(mac) == null) {
                    ((ObjectNode) st.root.path("panels")).putObject(mac).put("name", r.p("panel_name", ""))
                            .put("xml_version", path.endsWith("ipcam") ? "6" : "3")
                            .put("type", path.endsWith("ipcam") ? "VDP" : "H").put("online", true);
                }
            }
            return api.ok();
        });
        // the code check: isMatch when the code is the master code or a user's pin code, isMaster for the master code
        api.route("*", "userInformation/auth", r -> {
            String code = r.p("code", "");
            boolean master = code.equals(r.panel.path("master_code").asText());
            boolean match = master || State.find(st.list(r.panel, "pin_codes"), "pincode", code) != null;
            return api.ok(RestApi.obj().put("isMatch", match).put("isMaster", master));
        });
        // the gateways of the account (private group); with "mac" (POST .../privateGroup/) the session moves to it
        api.route("*", "controller/*/privateGroup", r -> {
            if (r.p("mac") != null) {
                if (!owns(r.user, r.p("mac"))) {
                    return RestApi.fail(404, "015", "panel not found");
                }
                r.session.mac = r.p("mac");
                return withToken(api.ok(RestApi.obj().put("mac", r.session.mac)), r.session.token);
            }
            ArrayNode list = gatewayList(st, r);
            for (JsonNode g : list) {
                ((ObjectNode) g).put("accessLevel", "0");
            }
            return api.ok(RestApi.obj().set("gatewayList", list));
        });
        api.route("*", "controller/*/privateGroup/*", r -> api.ok());
        // binding a PIN for fingerprint mode change: isMatched "1" when it is a user code of that area
        api.route("*", "dbt/pincode/bindFP", r -> {
            ObjectNode c = State.find(st.list(r.panel, "pin_codes"), "pincode", r.p("pin_code", ""));
            boolean matched = c != null && c.path("area").asText("1").equals(r.p("area", "1"));
            return api.ok(RestApi.obj().put("isMatched", matched ? "1" : "0"));
        });
        api.route("*", "bpdr/bindRF", r -> api.ok());
    }

    // ---- sign-in ------------------------------------------------------------------------------------

    private static String captchaText(State st) {
        return st.root.path("settings").path("captcha_text").asText("7Q4K");
    }

    /**
     * Checks account and password: unknown account "010", wrong password "011", account locked
     * (after settings.captcha_after_failures wrong passwords, or seeded so) "018"; v2 bodies with
     * HTTP 406.
     */
    private static RestApi.Reply login(RestApi api, RestApi.Req r, String account, String password, String targetMac,
                                       boolean installer) throws Exception {
        State st = api.state();
        ObjectNode u = st.user(account);
        if (account == null || account.isEmpty() || u == null) {
            return RestApi.fail(406, "010", "user id or password wrong");
        }
        if (u.path("captcha_required").asBoolean(false)) {
            return RestApi.fail(406, "018", "captcha required");
        }
        String pw = u.path("password").asText();
        String sent = password == null ? "" : password;
        if ("hashed".equals(r.p("pw_encrypted"))) {
            pw = md5(pw);
        } else if (r.p("pw_encrypted") != null) {
            pw = java.util.Base64.getEncoder().encodeToString(pw.getBytes("UTF-8"));
        }
        if (installer && !u.path("installer_code").asText("").equals(r.p("user_code", ""))) {
            return RestApi.fail(406, "011", "installer code wrong");
        }
        if (!pw.equals(sent)) {
            int failed = u.path("failed_logins").asInt(0) + 1;
            u.put("failed_logins", failed);
            int limit = st.root.path("settings").path("captcha_after_failures").asInt(3);
            if (limit > 0 && failed >= limit) {
                u.put("captcha_required", true);
            }
            return RestApi.fail(406, "011", "user id or password wrong");
        }
        if (u.path("suspended").asBoolean(false)) {
            return RestApi.fail(409, "040", "service suspended");
        }
        u.put("failed_logins", 0);
        u.put("login_entry", r.p("login_entry", ""));       // the client the app signed in as (for the tests)
        String mac = targetMac != null && owns(u, targetMac) ? targetMac : u.path("panels").path(0).asText();
        State.Session s = st.newSession(u.path("account").asText(), mac);
        return loginReply(api, st, u, mac, s.token);
    }

    private static RestApi.Reply loginReply(RestApi api, State st, ObjectNode u, String mac, String token) {
        ObjectNode p = st.panel(mac);
        ObjectNode data = RestApi.obj();
        data.put("master", u.path("master").asText("1"));
        data.put("xml_version", p == null ? "3" : p.path("xml_version").asText("3"));
        data.put("mac", mac);
        data.put("user_id", u.path("user_id").asText());
        data.put("id", u.path("user_id").asText());
        data.put("level", u.path("level").asText("1"));
        data.put("ipcam_view_time", u.path("ipcam_view_time").asText("180"));
        data.put("temperature_format", u.path("temperature_format").asText("C"));
        data.put("weight_format", u.path("weight_format").asText("kg"));
        data.put("ws_topic", u.path("ws_topic").asText());
        data.put("fw_version", p == null ? "" : p.path("fw_version").asText());
        data.put("security", "1");
        data.put("pers", "1");
        data.put("medical", "1");
        data.put("is_bio_activated", u.path("is_bio_activated").asText("0"));
        data.put("geo_fencing", u.path("geo_fencing").asText("1"));
        data.set("geo_fencing_info", u.path("geo_fencing_info").isObject() ? u.get("geo_fencing_info")
                : RestApi.obj().put("longitude", "").put("latitude", "").put("radius", ""));
        data.put("num_of_panels", String.valueOf(u.path("panels").size()));
        data.put("type", p == null ? "" : p.path("type").asText());
        return withToken(api.ok(data), token);
    }

    private static RestApi.Reply withToken(RestApi.Reply reply, String token) {
        try {
            ObjectNode o = (ObjectNode) State.JSON.readTree(reply.body);
            o.put("token", token);
            return RestApi.json(reply.status, o);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String s) throws Exception {
        byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static boolean owns(ObjectNode u, String mac) {
        if (mac == null) {
            return false;
        }
        for (JsonNode m : u.path("panels")) {
            if (mac.equals(m.asText())) {
                return true;
            }
        }
        return false;
    }

    private static ObjectNode userInfo(ObjectNode u) {
        ObjectNode o = RestApi.obj();
        o.put("id", u.path("account").asText());
        o.put("user_id", u.path("user_id").asText());
        for (String k : new String[]{"dealer_id", "mail_address", "mobile_phone", "first_name", "last_name", "avatar",
                "country_code", "timezone", "address", "address2", "city", "state", "zipcode", "send_email_report",
                "send_SMS_report"}) {
            o.put(k, u.path(k).asText(""));
        }
        o.put("date_format", u.path("date_format").asInt(0));
        return o;
    }

    private static ObjectNode accountList(State st, RestApi.Req r) {
        ObjectNode o = RestApi.obj();
        o.put("accountListMaxLimit", "8");
        ArrayNode users = o.putArray("users");
        for (String account : st.accountsOfPanel(r.session.mac)) {
            ObjectNode u = userInfo(st.user(account));
            u.put("master", st.user(account).path("master").asText("0"));
            u.put("send_email_report", st.user(account).path("send_email_report").asText("1"));
            u.put("send_SMS_report", st.user(account).path("send_SMS_report").asText("0"));
            users.add(u);
        }
        o.set("gatewayList", gatewayList(st, r));
        return o;
    }

    private static ArrayNode gatewayList(State st, RestApi.Req r) {
        ArrayNode list = RestApi.arr();
        for (JsonNode mac : r.user.path("panels")) {
            ObjectNode p = st.panel(mac.asText());
            if (p != null) {
                list.add(RestApi.obj().put("mac", mac.asText()).put("gatewayName", p.path("name").asText()));
            }
        }
        return list;
    }

    private static ObjectNode reportUser(State st, RestApi.Req r) {
        return r.user;
    }

    private static ObjectNode reportSettings(State st, RestApi.Req r) {
        ObjectNode o = st.obj(r.panel, "report_settings").deepCopy();
        o.set("users", accountList(st, r).get("users"));
        // the notification screen's shape: push levels, the SMS list (empty unless the data has one), the user's e-mail
        ObjectNode pn = st.obj(o, "pn_report_settings");
        pn.put("send_pn_report", pn.path("send_pn_report").asText(o.path("send_pn_report").asText("3")));
        pn.put("send_voip_report", pn.path("send_voip_report").asText(o.path("send_voip_report").asText("0")));
        if (!o.path("sms_report_settings").isArray()) {
            o.putArray("sms_report_settings");
        }
        o.putArray("email_report_settings").addObject().put("mail_address", r.user.path("mail_address").asText())
                .put("send_email_report", r.user.path("send_email_report").asText("1"));
        return o;
    }

    private static ObjectNode panelInfo(RestApi.Req r) {
        ObjectNode o = RestApi.obj();
        o.put("mac", r.session.mac);
        Iterator<Map.Entry<String, JsonNode>> it = r.panel.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            if (e.getValue().isValueNode()) {
                o.set(e.getKey(), e.getValue());
            }
        }
        return o;
    }

    // ---- modes ----------------------------------------------------------------------------------

    private static ArrayNode modes(State st, ObjectNode panel) {
        ArrayNode out = RestApi.arr();
        for (JsonNode a : st.list(panel, "areas")) {
            out.add(RestApi.obj().put("area", a.path("area").asText()).put("mode", a.path("mode").asText("disarm"))
                    .put("burglar", a.path("burglar").asBoolean(false)));
        }
        return out;
    }

    /**
     * {area, mode, pincode}: a pincode (when sent) must be one of the panel's pin codes or its
     * master code, else code "996". A mode change goes out as MODE_CHANGE.
     */
    private static RestApi.Reply changeMode(RestApi api, State st, RestApi.Req r) {
        String mode = r.p("mode");
        if (mode == null || !(mode.equals("disarm") || mode.equals("arm") || mode.startsWith("home"))) {
            return RestApi.refused("996", "mode not supported");
        }
        String pin = r.p("pincode");
        if (pin != null && !pin.isEmpty() && !validPin(st, r.panel, pin)) {
            return RestApi.refused("996", "pin code wrong");
        }
        JsonNode faults = r.panel.path("arm_faults");
        if (!mode.equals("disarm") && faults.size() > 0 && !"1".equals(r.p("bypass"))) {
            ObjectNode o = RestApi.obj();
            o.put("result", false).put("code", "996").put("message", "Zone 1: fault; Zone 2: fault");
            o.set("data", faults);
            return RestApi.json(400, o);
        }
        String area = r.p("area", "1");
        List<JsonNode> targets = new ArrayList<>();
        for (JsonNode a : st.list(r.panel, "areas")) {
            if (area.equals("0") || area.equals("all") || area.equals(a.path("area").asText())) {
                targets.add(a);
            }
        }
        if (targets.isEmpty()) {
            return RestApi.refused("996", "no such area");
        }
        for (JsonNode a : targets) {
            ((ObjectNode) a).put("mode", mode);
            if (mode.equals("disarm")) {
                ((ObjectNode) a).put("burglar", false);
            }
        }
        addEvent(st, r.panel, "mode_change", area, "", "mode " + mode, r.user.path("account").asText());
        api.push().pushToPanel(r.session.mac, payload("MODE_CHANGE", null));
        api.push().pushToPanel(r.session.mac, payload("REPORT", null));
        return api.ok(modes(st, r.panel));
    }

    private static boolean validPin(State st, ObjectNode panel, String pin) {
        if (pin.equals(panel.path("master_code").asText())) {
            return true;
        }
        for (JsonNode c : st.list(panel, "pin_codes")) {
            if (pin.equals(c.path("pincode").asText()) || pin.equals(c.path("user_code").asText())) {
                return true;
            }
        }
        return false;
    }

    private static ArrayNode excluded(State st, ObjectNode panel) {
        ArrayNode out = RestApi.arr();
        for (JsonNode d : st.list(panel, "devices")) {
            if (d.path("bypass").asText("0").equals("1")) {
                out.add(d);
            }
        }
        return out;
    }

    // ---- devices --------------------------------------------------------------------------------

    private static ObjectNode device(State st, RestApi.Req r) {
        ArrayNode devices = st.list(r.panel, "devices");
        for (String key : new String[]{"device_sid", "deviceId", "device_id", "sid"}) {
            ObjectNode d = State.find(devices, "device_id", r.p(key));
            if (d != null) {
                return d;
            }
        }
        String area = r.p("area");
        String zone = r.p("zone");
        for (JsonNode d : devices) {
            if (area != null && zone != null && area.equals(d.path("area").asText()) && zone.equals(d.path("no").asText())) {
                return (ObjectNode) d;
            }
        }
        return null;
    }

    /**
     * request_value "1"/"0" turns a switch-like device on/off (locks: lock/unlock, shutters:
     * up/down, "2" stop); dimmer_power_level, hue, saturation, temperature, mod, thermo_* are taken
     * over. The change goes out as DEVICE_STATUS with status_type "control".
     */
    private static RestApi.Reply deviceControl(RestApi api, State st, RestApi.Req r) {
        ObjectNode d = device(st, r);
        if (d == null) {
            return RestApi.fail(404, "404", "no such device");
        }
        String type = d.path("type").asText();
        String v = r.p("request_value");
        if (v != null) {
            if (type.equals("device_type.door_lock") || type.equals("device_type.door_lock_secure")) {
                String s = v.equals("1") ? "device_status.lock" : "device_status.unlock";
                d.put("status1", s);
                d.putArray("status_open").add(s);
            } else if (type.equals("device_type.shutter") || type.equals("device_type.window_covering")) {
                if (v.equals("1")) {
                    d.put("status_dim_level", r.p("dimmer_power_level", "100"));
                } else if (v.equals("0")) {
                    d.put("status_dim_level", "0");
                }
            } else if (type.equals("device_type.thermostat") || type.equals("device_type.radiator")) {
                String m = d.path("thermo_mode").asText("4");
                if (v.equals("1") && m.startsWith("9")) {
                    d.put("thermo_mode", m.substring(1).replaceFirst("^0+", ""));
                } else if (v.equals("0") && !m.startsWith("9")) {
                    d.put("thermo_mode", "9" + (m.length() == 1 ? "00" + m : m));
                }
            } else if (v.equals("1") || v.equals("0")) {
                d.put("status_switch", v.equals("1") ? "device_status.on" : "device_status.off");
            }
        }
        Map<String, String> mapping = new LinkedHashMap<>();
        mapping.put("dimmer_power_level", "status_dim_level");
        mapping.put("hue", "status_hue");
        mapping.put("saturation", "status_saturation");
        mapping.put("temperature", "status_ctemp");
        mapping.put("mod", "status_cmode");
        mapping.put("thermo_schd_mode", "thermo_schd_setting");
        for (String k : new String[]{"thermo_mode", "thermo_setpoint", "thermo_c_setpoint", "thermo_setpoint_away",
                "thermo_c_setpoint_away", "thermo_fan_mode", "thermo_schd_setting", "thermo_remote"}) {
            mapping.put(k, k);
        }
        String modeBefore = d.path("thermo_mode").asText("4");
        for (Map.Entry<String, String> m : mapping.entrySet()) {
            String val = r.p(m.getKey());
            if (val != null && !(m.getKey().equals("dimmer_power_level") && type.equals("device_type.shutter") && "0".equals(v))) {
                d.put(m.getValue(), val);
            }
        }
        // thermo_mode "0" switches a thermostat/radiator off: the panel reports the off form of its mode (4 -> 9004)
        if ("0".equals(r.p("thermo_mode")) && (type.equals("device_type.thermostat") || type.equals("device_type.radiator"))) {
            d.put("thermo_mode", modeBefore.startsWith("9") ? modeBefore : "9" + (modeBefore.length() == 1 ? "00" + modeBefore : modeBefore));
        }
        JsonNode saanet = r.params.path("saanet_status");
        if (saanet.isObject()) {
            d.set("saanet_status", saanet);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("device_id", d.path("device_id").asText());
        data.put("status_type", "control");
        api.push().pushToPanel(r.session.mac, payload("DEVICE_STATUS", data));
        return api.ok(d);
    }

    /**
     * Name, bypass, area/zone, bind tag and the other plain fields the request names are taken
     * over; goes out as DEVICE_STATUS.
     */
    private static RestApi.Reply deviceUpdate(RestApi api, State st, RestApi.Req r) {
        ObjectNode d = device(st, r);
        if (d == null && r.params.size() == 0) {
            return api.ok(); // the scene switch's assignment screen confirms with an empty body
        }
        if (d == null) {
            return RestApi.fail(404, "404", "no such device");
        }
        copyParams(r, d, "name", "bypass", "temp_bypass", "bind_device_tag", "scene_trigger", "dbt15_mode",
                "thermo_remote", "loop_record", "tag", "room_id", "room_name", "status_open", "status_fault",
                "status_switch", "status_dim_level", "type_no");
        if (r.p("device_name") != null) {
            d.put("name", r.p("device_name"));
        }
        if (r.p("new_area") != null) {
            d.put("area", r.p("new_area"));
        }
        if (r.p("new_zone") != null) {
            d.put("no", r.p("new_zone"));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("device_id", d.path("device_id").asText());
        api.push().pushToPanel(r.session.mac, payload("DEVICE_STATUS", data));
        return api.ok(d);
    }

    private static ArrayNode unusedDevices(State st, ObjectNode panel) {
        ArrayNode out = RestApi.arr();
        for (JsonNode d : st.list(panel, "devices")) {
            if (d.path("room_id").asText("").isEmpty()) {
                out.add(d);
            }
        }
        return out;
    }

    private static RestApi.Reply roomDevices(RestApi api, State st, RestApi.Req r, boolean add) {
        ObjectNode room = State.find(st.list(r.panel, "rooms"), "room_id", r.p("room_id", r.p("target_room_id", r.p("id"))));
        for (String sid : ids(r.params, "device_sids", "devices", "device_sid", "deviceId", "device_id")) {
            ObjectNode d = State.find(st.list(r.panel, "devices"), "device_id", sid);
            if (d != null) {
                d.put("room_id", add && room != null ? room.path("room_id").asText() : "");
                d.put("room_name", add && room != null ? room.path("room_name").asText() : "");
            }
        }
        return api.ok();
    }

    private static RestApi.Reply groupDevices(RestApi api, State st, RestApi.Req r, boolean add) {
        ObjectNode group = State.find(st.list(r.panel, "groups"), "tagGroup_id", r.p("tagGroup_id", r.p("id")));
        for (String sid : ids(r.params, "device_sids", "devices", "device_sid", "deviceId", "device_id")) {
            ObjectNode d = State.find(st.list(r.panel, "devices"), "device_id", sid);
            if (d != null) {
                // a device may be in several groups: "tag" holds their ids, comma-separated
                List<String> tags = new ArrayList<>(java.util.Arrays.asList(d.path("tag").asText("").split(",")));
                tags.remove("");
                String gid = group == null ? r.p("tagGroup_id", "") : group.path("tagGroup_id").asText();
                tags.remove(gid);
                if (add && group != null) {
                    tags.add(gid);
                }
                d.put("tag", String.join(",", tags));
            }
        }
        return api.ok();
    }

    private static RestApi.Reply groupAction(RestApi api, State st, RestApi.Req r) throws Exception {
        String gid = r.p("tagGroup_id", r.p("id", r.p("group_id")));
        for (JsonNode d : st.list(r.panel, "devices")) {
            if (gid != null && java.util.Arrays.asList(d.path("tag").asText().split(",")).contains(gid)) {
                RestApi.Req one = new RestApi.Req();
                one.params = r.params.deepCopy();
                one.params.put("device_sid", d.path("device_id").asText());
                // the group's words for the device's: switch, level, heat/cool set points, mode
                String[][] words = {{"switch", "request_value"}, {"level", "dimmer_power_level"}, {"heat", "thermo_setpoint"},
                        {"cool", "thermo_c_setpoint"}, {"mode", "thermo_mode"}, {"ctemp", "temperature"}};
                for (String[] w : words) {
                    if (r.params.has(w[0]) && !r.params.has(w[1])) {
                        // set points arrive as "2050.0" from some screens; devices keep whole hundredths
                        String t = r.params.get(w[0]).asText();
                        one.params.set(w[1], (w[0].equals("heat") || w[0].equals("cool")) && t.endsWith(".0")
                                ? com.fasterxml.jackson.databind.node.TextNode.valueOf(t.substring(0, t.length() - 2)) : r.params.get(w[0]));
                    }
                }
                one.session = r.session;
                one.user = r.user;
                one.panel = r.panel;
                deviceControl(api, st, one);
            }
        }
        return api.ok();
    }

    private static List<String> ids(ObjectNode params, String... keys) {
        List<String> out = new ArrayList<>();
        for (java.util.Iterator<String> it = params.fieldNames(); it.hasNext(); ) {
            String f = it.next();
            if (f.startsWith("device_id[")) {
                out.add(params.path(f).asText());
            }
        }
        for (String k : keys) {
            JsonNode n = params.path(k);
            if (n.isArray()) {
                for (JsonNode e : n) {
                    out.add(e.isObject() ? e.path("device_id").asText(e.path("sid").asText()) : e.asText());
                }
            } else if (n.isValueNode()) {
                for (String s : n.asText().split(",")) {
                    if (!s.isEmpty()) {
                        out.add(s.trim());
                    }
                }
            }
        }
        return out;
    }

    // ---- generic lists --------------------------------------------------------------------------

    /**
     * GET lists, POST adds (with a new id), PUT changes, DELETE removes by id.
     */
    private static void collection(RestApi api, State st, String path, String key, String idField) {
        api.route("GET", path, r -> api.ok(st.list(r.panel, key)));
        api.route("POST", path, r -> upsert(api, st, r, key, idField));
        api.route("PUT", path, r -> upsert(api, st, r, key, idField));
        api.route("DELETE", path, r -> remove(api, st, r, key, idField));
    }

    private static RestApi.Reply upsert(RestApi api, State st, RestApi.Req r, String key, String idField) {
        ArrayNode list = st.list(r.panel, key);
        ObjectNode item = State.find(list, idField, r.p(idField, r.p("id")));
        if (item == null) {
            item = RestApi.obj();
            item.put(idField, State.nextId(list, idField));
            list.add(item);
        }
        String id = item.path(idField).asText();
        copyAll(r, item);
        item.put(idField, id);
        if (key.equals("rooms") && !item.has("room_img")) {
            // a room always has its picture's address, the default picture until one is uploaded
            item.put("room_img", api.baseUrl() + "room/image/" + id);
        }
        return api.ok(item);
    }

    private static RestApi.Reply remove(RestApi api, State st, RestApi.Req r, String key, String idField) {
        ArrayNode list = st.list(r.panel, key);
        String id = r.p(idField, r.p("id"));
        if (State.find(list, idField, id) == null) {
            return RestApi.fail(404, "404", "not found");
        }
        removeWhere(list, idField, id);
        return api.ok();
    }

    private static void removeWhere(ArrayNode list, String field, String value) {
        if (value == null) {
            return;
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            if (value.equals(list.get(i).path(field).asText())) {
                list.remove(i);
            }
        }
    }

    // ---- events ---------------------------------------------------------------------------------

    private static ArrayNode events(State st, RestApi.Req r, String path) {
        String filter = r.p("filter");
        String date = r.p("event_date");
        ArrayNode out = RestApi.arr();
        for (JsonNode e : st.list(r.panel, "events")) {
            if ("alarm".equals(filter) && !e.path("is_alarm").asBoolean(false)) {
                continue;
            }
            if (path.equals("event/getCaptureImage") && !e.has("jpg_list")) {
                continue;
            }
            if (date != null && !date.isEmpty() && !e.path("time").asText().startsWith(date)) {
                continue;
            }
            out.add(e);
        }
        // newest first; page_num N gives the N newest (the app asks for 5, then 10, 15 ... while scrolling)
        List<JsonNode> sorted = new ArrayList<>();
        out.forEach(sorted::add);
        sorted.sort((a, b) -> b.path("time").asText().compareTo(a.path("time").asText()));
        int n = r.params.path("page_num").asInt(sorted.size());
        out.removeAll();
        sorted.stream().limit(Math.max(n, 0)).forEach(out::add);
        return out;
    }

    static void addEvent(State st, ObjectNode panel, String type, String area, String zone, String text, String user) {
        ArrayNode events = st.list(panel, "events");
        ObjectNode e = RestApi.obj();
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        e.put("id", State.nextId(events, "id"));
        e.put("event_type", type);
        e.put("type", "device_type.panel");
        e.put("area", area);
        e.put("zone", zone);
        e.put("name", text);
        e.put("cid_code", "");
        e.put("cid_source", "");
        e.put("cid_trans", text);
        e.put("area_trans", area);
        e.put("user", user);
        e.put("user_trans", user);
        e.put("time", now);
        e.put("event_time", now);
        e.put("read", "false");
        e.put("is_alarm", false);
        events.insert(0, e);
    }

    // ---- helpers --------------------------------------------------------------------------------

    static Map<String, Object> payload(String type, Map<String, Object> data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("refreshed_type", type);
        if (data != null) {
            m.put("data", data);
        }
        return m;
    }

    private static void copyParams(RestApi.Req r, ObjectNode into, String... keys) {
        for (String k : keys) {
            JsonNode v = r.params.get(k);
            if (v != null && !v.isNull()) {
                into.set(k, v.isValueNode() ? State.JSON.getNodeFactory().textNode(v.asText()) : v);
            }
        }
    }

    private static void copyAll(RestApi.Req r, ObjectNode into) {
        Iterator<Map.Entry<String, JsonNode>> it = r.params.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            if (!e.getKey().equals("token")) {
                into.set(e.getKey(), e.getValue().isValueNode() && !e.getValue().isBoolean()
                        ? State.JSON.getNodeFactory().textNode(e.getValue().asText()) : e.getValue());
            }
        }
    }
}
