/*
 * Part of the replacement server (stubs/server), a stand-in for the app's web services: the weight
 * tracker backend. It keeps the member's weigh-ins (one a weigh-in week) and goal weight and
 * answers the weight tracker display data, the current weights and the achieved milestones from
 * them and from the start weight of accounts.txt and the milestones of content.txt.
 */
package replacementserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class WeightHandler implements ReplacementServer.Group {

    private final State state;

    WeightHandler(State state) {
        this.state = state;
    }

    @Override
    public void handle(Req r) throws IOException {
        State.User u = state.user(r.user);
        String m = r.method();
        if (m.equals("resetgoalweight")) {
            u.goal = fromApp(u, Req.toDouble(Req.val(r.field("xml"), "Value"), u.goal));
            u.goalMessageShown = false;
            r.xml("<Result>true</Result>");
        } else if (m.equals("getdisplayachievedmilestones")) {
            r.xml("<ArrayOfMilestoneInfo>" + milestones(u) + "</ArrayOfMilestoneInfo>");
        } else if (m.startsWith("setweightentries")) {
            setWeights(r, u);
        } else {
            String from = date(Req.val(r.field("xml"), "StartDate"));
            String to = date(Req.val(r.field("xml2"), "EndDate"));
            r.xml("<DisplayData>" + displayData(u, from, to) + "</DisplayData>");
        }
    }

    private static String date(String s) {
        return s.length() >= 10 ? s.substring(0, 10) : State.day(0);
    }

    private void setWeights(Req r, State.User u) throws IOException {
        int firstDay = u.account == null ? 2 : u.account.weighInDay;
        for (String entry : Req.all(r.field("xmldata"), "WeightEntry")) {
            String date = date(Req.val(entry, "DateEntered"));
            String week = State.weekStart(date, firstDay);
            for (Iterator<String> it = u.weights.keySet().iterator(); it.hasNext(); ) {
                if (State.weekStart(it.next(), firstDay).equals(week)) {
                    it.remove();
                }
            }
            if (!Req.val(entry, "DirtyState").equals("3")) {
                State.Weight w = new State.Weight();
                w.date = date;
                w.value = fromApp(u, Req.toDouble(Req.val(Req.element(entry, "Weight"), "Value"), 0));
                w.location = Req.val(entry, "WeighInLocation");
                w.note = Req.unescape(Req.val(entry, "Note"));
                u.weights.put(date, w);
            }
        }
        String criteria = r.field("xmldata1");
        boolean reached = u.goal > 0 && u.currentWeight() <= u.goal;
        StringBuilder sb = new StringBuilder("<SetWeightEntriesResult>");
        if (reached && !u.goalMessageShown) {
            u.goalMessageShown = true;
            sb.append("<TargetedMessageInfo>").append(Req.el("Title", "Congratulations!"))
                    .append(Req.el("SubTitle", "You reached your goal weight.")).append(Req.el("WeightLabel", SignInHandler.round(u.currentWeight()) + " " + unit(u)))
                    .append(Req.el("MainMessage", "Keep tracking to stay at your goal."))
                    .append("<NewGoalMessage></NewGoalMessage><RapidLossMessage></RapidLossMessage>")
                    .append("<CallToActions><TMCallToAction><Id>1</Id></TMCallToAction></CallToActions><Images></Images></TargetedMessageInfo>");
        }
        if (!"false".equalsIgnoreCase(Req.val(criteria, "ReturnWTDisplayData"))) {
            sb.append(displayData(u, date(Req.val(criteria, "WTDisplayDataStartDate")), date(Req.val(criteria, "WTDisplayDataEndDate"))));
        }
        sb.append(Req.el("IsInMaintenance", "False")).append(Req.el("IsGoalReached", reached ? "True" : "False"));
        r.xml(sb.append("</SetWeightEntriesResult>").toString());
    }

    private static String unit(State.User u) {
        return u.account == null ? "lbs" : u.account.unit;
    }

    /** Kilos in one unit of the member's weight unit (lbs, kg or st). */
    static double kilosPerUnit(Data.Account a) {
        return a == null || "lbs".equals(a.unit) ? 0.45359237 : "st".equals(a.unit) ? 6.35029318 : 1;
    }

    /**
     * A weight the app sent, in the member's unit: a stone member's weights and goals come in kilos
     * (WWEnterWeight, WWGoalWeightEntry); every other member's come in the unit itself.
     */
    private static double fromApp(State.User u, double value) {
        return "st".equals(unit(u)) ? value / kilosPerUnit(u.account) : value;
    }

    /**
     * The display data: points allowance, start and goal, total lost, milestones and the weigh-in
     * weeks of the range, oldest first (the app reads them one after another, with no list around them).
     */
    private String displayData(State.User u, String from, String to) {
        Data.Account a = u.account;
        String enrolled = a == null ? State.day(0) : a.enrolled;
        int firstDay = a == null ? 2 : a.weighInDay;
        double start = u.startWeight();
        double lost = start > 0 ? start - u.currentWeight() : 0;
        StringBuilder sb = new StringBuilder();
        sb.append("<PointsAllowance>").append(Req.el("DailyPointsTarget", u.pointsTarget()))
                .append(Req.el("WeeklyPointsAllowance", u.weeklyAllowance())).append(Req.el("HasChanged", "False")).append("</PointsAllowance>")
                .append(Req.el("StartDate", enrolled + "T00:00:00")).append(mass("StartWeight", start)).append(mass("GoalWeight", u.goal))
                .append(Req.el("TotalWeightLost", SignInHandler.round(lost * kilosPerUnit(a))))
                .append("<Milestones>").append(milestones(u)).append("</Milestones>");
        String week = State.weekStart(enrolled, firstDay);
        String first = State.weekStart(from.compareTo(enrolled) < 0 ? enrolled : from, firstDay);
        double best = 0;
        while (week.compareTo(to) <= 0) {
            String next = State.plusDays(week, 7);
            State.Weight w = null;
            for (Map.Entry<String, State.Weight> e : u.weights.subMap(week, next).entrySet()) {
                w = e.getValue();
            }
            String icon = "";
            if (w != null && start > 0) {
                double pct = (start - w.value) / start * 100;
                for (String[] ms : state.data.milestones) {
                    double need = Req.toDouble(ms[0], 0);
                    boolean got = need >= 100 ? u.goal > 0 && w.value <= u.goal : pct >= need;
                    if (got && need > best) {
                        best = need;
                        icon = ms[3];
                    }
                }
            }
            if (week.compareTo(first) >= 0) {
                sb.append("<WeighInWeek>").append(Req.el("StartDate", week + "T00:00:00"));
                if (w != null) {
                    sb.append(Req.el("DateEntered", w.date + "T00:00:00")).append(Req.el("IconPath", icon))
                            .append(Req.el("DirtyState", 0)).append("<Note><![CDATA[" + w.note + "]]></Note>")
                            .append(Req.el("WeighInLocation", w.location)).append(mass("Weight", w.value));
                }
                sb.append("</WeighInWeek>");
            }
            week = next;
        }
        return sb.toString();
    }

    private String milestones(State.User u) {
        double start = u.startWeight();
        double current = u.currentWeight();
        List<String> got = new ArrayList<String>();
        for (String[] ms : state.data.milestones) {
            double need = Req.toDouble(ms[0], 0);
            boolean reached = need >= 100 ? u.goal > 0 && current <= u.goal : start > 0 && (start - current) / start * 100 >= need;
            if (reached) {
                got.add("<MilestoneInfo>" + Req.el("DisplayOrder", ms[1]) + Req.el("IconPath", ms[3]) + Req.el("Name", ms[2]) + "</MilestoneInfo>");
            }
        }
        return String.join("", got);
    }

    /** A weight the way the app sends and reads it; to 0.001 so that stones keep their pounds. */
    static String mass(String name, double value) {
        int whole = (int) Math.floor(value);
        return "<" + name + " type=\"MassMeasure\"><MeasureType>1</MeasureType>" + Req.el("Value", Math.round(value * 1000) / 1000.0)
                + Req.el("WholeValue", whole) + Req.el("FractionalValue", SignInHandler.round(value - whole)) + "</" + name + ">";
    }
}
