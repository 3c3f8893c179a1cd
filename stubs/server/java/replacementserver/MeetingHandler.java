/*
 * Part of the replacement server (stubs/server), a stand-in for the app's web services: the meeting
 * finder. It answers the SOAP meeting-location search from meetings.txt (nearest first, within the
 * search distance, one page at a time) and, reached as a proxy, the geocoding address fixed in the
 * app, from the same locations.
 */
package replacementserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MeetingHandler implements ReplacementServer.Group {

    private final State state;

    MeetingHandler(State state) {
        this.state = state;
    }

    @Override
    public void handle(Req r) throws IOException {
        if (r.path.startsWith("/maps/api/geocode/")) {
            r.xml(geocode(r.field("address").trim().toLowerCase()));
        } else {
            r.xml(search(r.text));
        }
    }

    /**
     * Unlike the geocoding service it answers for, this does no real geocoding. A location matches
     * when its lower-cased city, state and zip contain the address with commas removed, or when
     * the address contains its zip. Only known meeting locations can be found, and each place is
     * listed once.
     */
    private String geocode(String address) {
        Map<String, String[]> places = new LinkedHashMap<String, String[]>();
        for (String[] l : state.data.locations) {
            String place = (l[3] + " " + l[4] + " " + l[5]).toLowerCase();
            if (!address.isEmpty() && (place.contains(address.replace(",", "")) || address.contains(l[5]))) {
                places.put(l[3] + ", " + l[4] + " " + l[5], l);
            }
        }
        StringBuilder sb = new StringBuilder("<GeocodeResponse>").append(Req.el("status", places.isEmpty() ? "ZERO_RESULTS" : "OK"));
        for (Map.Entry<String, String[]> p : places.entrySet()) {
            // Each result has only a type (always postal_code), a formatted address, and a
            // latitude and longitude; the public geocoding response also carries address
            // components, a place id and a viewport, which this one leaves out.
            sb.append("<result><type>postal_code</type>").append(Req.el("formatted_address", p.getKey() + ", USA"))
                    .append("<geometry><location>").append(Req.el("lat", p.getValue()[7])).append(Req.el("lng", p.getValue()[8]))
                    .append("</location></geometry></result>");
        }
        return sb.append("</GeocodeResponse>").toString();
    }

    private String search(String soap) {
        double lat = Req.toDouble(Req.val(soap, "b:Latitude"), Double.NaN);
        double lng = Req.toDouble(Req.val(soap, "b:Longitude"), Double.NaN);
        String zip = Req.unescape(Req.val(soap, "b:ZipCode"));
        String city = Req.unescape(Req.val(soap, "b:City")).toLowerCase();
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            for (String[] l : state.data.locations) {
                if (!zip.isEmpty() && l[5].equals(zip) || zip.isEmpty() && !city.isEmpty() && l[3].toLowerCase().equals(city)) {
                    lat = Double.parseDouble(l[7]);
                    lng = Double.parseDouble(l[8]);
                    break;
                }
            }
        }
        int page = Math.max(Req.toInt(Req.val(soap, "a:CurrentPageNumber"), 1), 1);
        int count = Math.max(Req.toInt(Req.val(soap, "a:NumberOfLocationsToReturn"), 10), 1);
        double range = Req.toDouble(Req.val(soap, "a:SearchDistance"), 75);
        List<Object[]> found = new ArrayList<Object[]>();
        if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
            for (String[] l : state.data.locations) {
                double miles = miles(lat, lng, Double.parseDouble(l[7]), Double.parseDouble(l[8]));
                if (miles <= range) {
                    found.add(new Object[] {miles, l});
                }
            }
        }
        found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        StringBuilder sb = new StringBuilder("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<GetMeetingLocationsResponse xmlns=\"http://tempuri.org/\"><GetMeetingLocationsResult"
                + " xmlns:a=\"http://schemas.datacontract.org/2004/07/WW.Service.MF.Contract\""
                + " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
        sb.append(Req.el("totalFound", found.size())).append("<a:Results>");
        for (int i = (page - 1) * count; i < found.size() && i < page * count; i++) {
            sb.append(location((String[]) found.get(i)[1], (Double) found.get(i)[0]));
        }
        return sb.append("</a:Results></GetMeetingLocationsResult></GetMeetingLocationsResponse></s:Body></s:Envelope>").toString();
    }

    /** One location; its own Id and Name come before its meetings, which the app's reader relies on. */
    private String location(String[] l, double miles) {
        StringBuilder sb = new StringBuilder("<a:Location>")
                .append("<a:Address xmlns:b=\"http://schemas.datacontract.org/2004/07/WW.COM.Business.Common.Structures\">")
                .append(Req.el("b:Address1", l[2])).append("<b:Address2></b:Address2>").append(Req.el("b:City", l[3]))
                .append(Req.el("b:Country", l[6])).append(Req.el("b:Latitude", l[7])).append(Req.el("b:Longitude", l[8]))
                .append(Req.el("b:State", l[4])).append(Req.el("b:ZipCode", l[5])).append("</a:Address>")
                .append(Req.el("a:Area", l[9])).append(Req.el("a:DistanceFromCenterPoint", String.format(java.util.Locale.US, "%.1f", miles)))
                .append(Req.el("a:DrivingDirection", l.length > 10 ? l[10] : "")).append("<a:FranchiseAnnouncement></a:FranchiseAnnouncement>")
                .append("<a:GcmsAnnouncement></a:GcmsAnnouncement>").append(Req.el("a:Id", l[0]))
                .append(Req.el("a:LocationAnnouncement", l.length > 11 ? l[11] : "")).append(Req.el("a:Name", l[1]));
        for (String[] m : state.data.meetings) {
            if (m[0].equals(l[0])) {
                boolean openHours = m[7].contains("Open Hours");
                sb.append("<a:Meeting><a:Announcement></a:Announcement><a:Icon></a:Icon><a:IconDescription></a:IconDescription>")
                        .append(Req.el("a:Id", m[1])).append("<a:Language>English</a:Language><a:Location/>")
                        .append(Req.el("a:MeetingDay", m[2]))
                        .append(Req.el("a:MeetingEndTime", m[4].equals("-") ? "0001-01-01T00:00:00" : "2000-01-01T" + m[4] + ":00"))
                        .append(Req.el("a:FirstName", m[5])).append(Req.el("a:LastName", m[6]))
                        .append(Req.el("a:MeetingTime", "2000-01-01T" + m[3] + ":00"))
                        .append("<a:MeetingType><a:IconName></a:IconName><a:IconUrl></a:IconUrl>").append(Req.el("a:Id", openHours ? 2 : 1))
                        .append(Req.el("a:Name", m[7])).append(Req.el("a:WWIMeetingType", openHours ? 2 : 1)).append("</a:MeetingType>")
                        .append(Req.el("a:Name", m[7])).append("</a:Meeting>");
            }
        }
        return sb.append("<a:Announcement></a:Announcement><a:CalloutURLPage></a:CalloutURLPage>")
                .append("<a:Description1></a:Description1><a:Description2></a:Description2><a:FranOwnerId>1</a:FranOwnerId>")
                .append("<a:FranchiseUrl></a:FranchiseUrl><a:PrePayAvailable>false</a:PrePayAvailable>")
                .append("<a:PriceURLPage></a:PriceURLPage><a:SiteId>1</a:SiteId></a:Location>").toString();
    }

    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
