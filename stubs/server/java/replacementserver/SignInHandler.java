/*
 * Part of the replacement server (stubs/server), a stand-in for the app's web services: the plain
 * stand-ins for sign-in and the services around it. Login accepts the accounts of accounts.txt and
 * answers with their roles and login cookies (after failed logins in a row it warns, then locks the
 * account); user info, profile, member id, monthly pass, device, privacy-notice, getting-started
 * and newsletter calls answer from the account; the version check
 * answers from the versions listed there; feature rollout, push preferences and the chat
 * addresses get plain answers.
 */
package replacementserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class SignInHandler implements ReplacementServer.Group {

    private final State state;

    SignInHandler(State state) {
        this.state = state;
    }

    @Override
    public void handle(Req r) throws IOException {
        String p = r.path;
        String m = r.method();
        if (p.startsWith("/httpservices/login/")) {
            login(r);
        } else if (p.endsWith("/versioncheckservice.aspx")) {
            versionCheck(r);
        } else if (p.endsWith("/userinfoservice.aspx")) {
            userInfo(r);
        } else if (p.startsWith("/services/userservicepage.aspx")) {
            profile(r, m);
        } else if (p.contains("/monthlypasscardservice.aspx")) {
            monthlyPass(r);
        } else if (p.startsWith("/api/v1/public/members")) {
            Data.Account a = state.user(r.user).account;
            r.json("{\"memberId\":" + Req.jsonString(a == null ? "" : a.memberNumber) + "}");
        } else if (p.startsWith("/featureconfig/")) {
            features(r);
        } else if (p.startsWith("/httpservices/emailsubscriptions/")) {
            String email = Req.val(r.field("xml"), "EMail");
            if (email.isEmpty()) {
                r.xml("<Error>No e-mail address</Error>");
            } else {
                state.newsletter.add(email);
                r.xml("<Result>true</Result>");
            }
        } else if (p.startsWith("/commpref/")) {
            push(r, p);
        } else if (p.startsWith("/maintenance/")) {
            r.html("<html><head><title>Chat</title></head><body><p>Chat is not available right now.</p></body></html>");
        } else if (p.startsWith("/interapp/") && p.contains("/webnav/")) {
            // the chat navigator page the component's web view opens
            r.html("<html><head><title>Chat</title></head><body><h1>Chat with a coach</h1>"
                    + "<p>Type your question below.</p><script>if (window.onNavigatorLoaded) { window.onNavigatorLoaded(); }</script>"
                    + "</body></html>");
        } else if (p.startsWith("/interapp/")) {
            r.json("{\"APIResponse\":{\"AuthToken\":" + Req.jsonString(state.signIn(r.user)) + "}}");
        } else if (p.endsWith("/updatenppstatus")) {
            state.user(r.user).privacyPolicyAccepted = true;
            r.xml("<Result>true</Result>");
        } else {
            // device info, getting-started answers
            r.xml("<Result>true</Result>");
        }
    }

    private void login(Req r) throws IOException {
        String userXml = r.field("xmluserdata");
        String username = urlDecode(Req.val(userXml, "Username"));
        String password = urlDecode(Req.val(userXml, "Password"));
        Data.Account a = state.data.accounts.get(username.toLowerCase());
        // an account warns after three failed logins in a row (locking status 2) and locks after four (3)
        int failed = a == null ? 0 : state.failedLogins.getOrDefault(a.username, 0);
        if (a == null || !a.password.equals(password) || failed >= 4) {
            if (a != null && failed < 4) {
                state.failedLogins.put(a.username, ++failed);
            }
            r.xml("<LoginResult><LoginStatus>2</LoginStatus><RBStatus>0</RBStatus>"
                    + Req.el("LockingStatus", failed >= 4 ? 3 : failed == 3 ? 2 : 1)
                    + "<Message></Message><Roles></Roles></LoginResult>");
            return;
        }
        state.failedLogins.remove(a.username);
        String token = state.signIn(a.username.toLowerCase());
        String suffix = cookieSuffix(r.header("Accept-Language"));
        r.cookie(".ASPXAUTH" + suffix + "=" + token);
        r.cookie("LoginStatus=1");
        r.cookie("Pdainfo" + suffix + "=" + a.memberNumber);
        r.cookie("WWTracking" + suffix + "=" + a.username);
        r.cookie("BelvaRexCorp" + suffix + "=1");
        StringBuilder roles = new StringBuilder();
        for (String[] role : a.roles) {
            roles.append("<Role>").append(Req.el("Id", role[0])).append(Req.el("Name", role[1]))
                    .append(Req.el("NormalizedName", role[2])).append("</Role>");
        }
        r.xml("<LoginResult><LoginStatus>1</LoginStatus><RBStatus>0</RBStatus><LockingStatus>1</LockingStatus>"
                + "<Message></Message>" + Req.el("ServiceToken", token) + "<Roles>" + roles + "</Roles></LoginResult>");
    }

    /** fr-CA and fr-BE sign-in cookies carry a suffix; the app reads them under those names. */
    private static String cookieSuffix(String acceptLanguage) {
        String l = acceptLanguage.toLowerCase();
        if (l.startsWith("fr-ca")) {
            return "_FC3084";
        }
        if (l.startsWith("fr-be")) {
            return "_FB2060";
        }
        return "";
    }

    private void versionCheck(Req r) throws IOException {
        String xml = r.field("xml").isEmpty() ? r.field("clientinfo") : r.field("xml");
        String version = Req.val(xml, "Major") + "." + Req.val(xml, "Minor");
        String[] found = null;
        for (String[] v : state.data.versions) {
            if (v[0].equals(version) || found == null && v[0].equals("*")) {
                found = v;
                if (v[0].equals(version)) {
                    break;
                }
            }
        }
        String status = found == null ? "1" : found[1];
        String message = found == null ? "" : found[2];
        r.xml("<VersionCheckResult>" + Req.el("status", status) + Req.el("Message", message) + "</VersionCheckResult>");
    }

    private void userInfo(Req r) throws IOException {
        State.User u = state.user(r.user);
        Data.Account a = u.account;
        if (a == null || a.memberNumber.isEmpty()) {
            // without a member number the app treats the user as a visitor
            r.xml("<UserInfo></UserInfo>");
            return;
        }
        String today = State.day(0);
        boolean kg = "kg".equals(a.unit);
        boolean st = "st".equals(a.unit);
        double weight = u.currentWeight();
        String lastWeighIn = u.weights.isEmpty() ? a.enrolled : u.weights.lastKey();
        String weekStart = State.weekStart(today, a.weighInDay);
        boolean weighedThisWeek = !u.weights.isEmpty() && u.weights.lastKey().compareTo(weekStart) >= 0;
        // healthy BMI 18.5 to 25 for the member's height, in kilos for stone members (the app converts them)
        double minW = kg || st ? 18.5 * Math.pow(a.height / 100, 2) : 18.5 * a.height * a.height / 703;
        double maxW = kg || st ? 25 * Math.pow(a.height / 100, 2) : 25 * a.height * a.height / 703;
        int age = Req.toInt(today.substring(0, 4), 2015) - Req.toInt(a.birthDate.substring(0, 4), 1980);
        String roles = "";
        for (String[] role : a.roles) {
            roles += (roles.isEmpty() ? "" : ",") + role[2];
        }
        r.xml("<UserInfo>"
                + Req.el("MemberNumber", a.memberNumber)
                + Req.el("FirstName", a.firstName)
                + Req.el("Gender", a.gender)
                // in kilos: WWMemberUser keeps Weight in kilos (activity points) and divides it by the
                // unit's ConversionFactor (kilos per unit) to show it in the member's unit
                + Req.el("Weight", weight * WeightHandler.kilosPerUnit(a))
                + Req.el("Height", round(a.height))
                + Req.el("GettingStartedCompleted", a.gettingStartedCompleted)
                + Req.el("BirthDate", a.birthDate + "T00:00:00")
                + Req.el("PointsTarget", u.pointsTarget())
                + Req.el("WeighInDay", a.weighInDay - 1)
                + Req.el("FoodSystem", u.foodSystemOn(today))
                + Req.el("IsInMaintenance", false)
                + "<EnergyUnit type=\"EnergyUnit\"><Name>Calorie</Name><Abbreviation>cal</Abbreviation><Symbol>cal</Symbol>"
                + "<ConversionFactor>1</ConversionFactor><UnitType>1</UnitType><MeasureType>2</MeasureType></EnergyUnit>"
                + "<WeightUnit type=\"MassUnit\">" + Req.el("Name", kg ? "Kilogram" : st ? "Stone" : "Pound")
                + Req.el("Abbreviation", a.unit) + Req.el("Symbol", a.unit)
                + Req.el("ConversionFactor", WeightHandler.kilosPerUnit(a)) + Req.el("UnitType", kg ? 2 : st ? 3 : 1)
                + "<MeasureType>1</MeasureType></WeightUnit>"
                + Req.el("LastWeighInDate", lastWeighIn + "T00:00:00")
                + WeightHandler.mass("GoalWeight", u.goal)
                + Req.el("Age", age)
                + Req.el("Roles", roles)
                + Req.el("EnrollmentDate", a.enrolled + "T00:00:00")
                + Req.el("NursingStatus", 0)
                + Req.el("PV2LaunchDate", "2010-11-29T00:00:00")
                + Req.el("PV2ArchivalDays", 60)
                + Req.el("PV2CutOffDate", State.day(-60) + "T00:00:00")
                + Req.el("IsWeightEntered", weighedThisWeek)
                + "<HealthyBMIRange>" + Req.el("MinAge", 18) + Req.el("MaxAge", 120)
                + WeightHandler.mass("MinWeight", minW) + WeightHandler.mass("MaxWeight", maxW) + "</HealthyBMIRange>"
                + Req.el("OrientationStatus", a.orientation)
                + Req.el("NPPAcceptStatus", u.privacyPolicyAccepted)
                + Req.el("MemberMobileAlias", a.memberNumber)
                + Req.el("MemberMobileAlertsEligible", a.pushEligible)
                + Req.el("DisableManualActivityTracking", false)
                + Req.el("IsALSubscriber", false)
                + Req.el("LastALSyncDate", a.enrolled + "T00:00:00")
                + "</UserInfo>");
    }

    static String round(double d) {
        return String.valueOf(Math.round(d * 10) / 10.0);
    }

    private void profile(Req r, String m) throws IOException {
        Data.Account a = state.user(r.user).account;
        if (m.equals("getfriendsprofile")) {
            r.xml("<FriendsProfile><Friends></Friends></FriendsProfile>");
            return;
        }
        String name = a == null ? "" : a.firstName;
        String sid = a == null ? "0" : a.memberNumber;
        r.xml("<UserProfile>" + Req.el("sid", sid) + Req.el("name", name)
                + Req.el("image", r.base() + "/images/profile-" + (a == null ? "visitor" : a.username) + ".png") + "</UserProfile>");
    }

    private void monthlyPass(Req r) throws IOException {
        Data.Account a = state.user(r.user).account;
        if (a == null || !a.hasRole("monthlypass")) {
            r.xml("<Error>No monthly pass</Error>");
            return;
        }
        r.xml("<MonthlyPassCardInfo>" + Req.el("MemberName", a.firstName) + Req.el("EndDate", State.day(30) + "T00:00:00")
                + Req.el("PassId", "MP" + a.memberNumber) + Req.el("ImageSrc", r.base() + "/images/monthlypass-" + a.username + ".png")
                + "</MonthlyPassCardInfo>");
    }

    private void features(Req r) throws IOException {
        StringBuilder sb = new StringBuilder("{\"config\":[");
        List<String[]> features = state.data.features;
        for (int i = 0; i < features.size(); i++) {
            sb.append(i == 0 ? "" : ",").append("{\"key\":").append(Req.jsonString(features.get(i)[0]))
                    .append(",\"value\":").append(Req.toInt(features.get(i)[1], 0)).append('}');
        }
        r.json(sb.append("]}").toString());
    }

    /** Push preferences are kept as the app sends them, one JSON object each, replaced by name. */
    private void push(Req r, String p) throws IOException {
        State.User u = state.user(r.user);
        if (p.endsWith("/preferences") && "POST".equals(r.exchange.getRequestMethod())) {
            for (String pref : Json.objects(r.text)) {
                String name = Json.firstString(pref);
                u.pushPreferences.removeIf(old -> Json.firstString(old).equals(name));
                u.pushPreferences.add(pref);
            }
            r.json("true");
        } else if (p.contains("/preferences")) {
            r.json("[" + String.join(",", u.pushPreferences) + "]");
        } else {
            u.pushActive |= p.endsWith("/enablepushnotification");
            r.json("true");
        }
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return s;
        }
    }
}
