/*
 * Robolectric test of the tracker-day reply path: setUp installs the app database and sets the
 * username and today's date, then the test hands a fixed XML reply to
 * WWWebServices.parseGetTrackerDayXML. The parsed day is read back through getTodayTrackerDay and
 * checked field by field. The tracked food and activity DAOs are then queried for the rows the
 * parse wrote, keyed by item id, date and a third number. setUp runs before each test, so the
 * database and user state exist when the reply is parsed.
 */
package com.belvarex.mobile.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.DatabaseInstaller;
import com.belvarex.mobile.net.model.TrackerDay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A GetTrackerDay reply, in the form the tracker service sends it, becomes today's tracker day
 * and the day's tracked rows through the app's own parsing and persisting.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerDayReplyTest {

    /**
     * The reply holds one food entry (id 990001, two servings, 5 points), one activity entry (id
     * 990002, thirty minutes, 2 points) and one health check (id 1, value 3), all dated the same
     * day as setUp's today date; each assertion below matches one of these values.
     */
    private static final String REPLY = "<TrackerDay type=\"TrackerDay\">"
            + "<ApplicableDate>2024-05-06</ApplicableDate><FoodSystem>8</FoodSystem>"
            + "<PointsUsed type=\"PointsUnit\"><Value>5</Value></PointsUsed>"
            + "<PointsRemaining type=\"PointsUnit\"><Value>21</Value></PointsRemaining>"
            + "<ActivityPointsEarned type=\"PointsUnit\"><Value>2</Value></ActivityPointsEarned>"
            + "<AppliedActivityPoints type=\"PointsUnit\"><Value>0</Value></AppliedActivityPoints>"
            + "<FoodItems><FoodItemEntry type=\"FoodItemEntry\"><DirtyState>1</DirtyState>"
            + "<RecordDate>2024-05-06T00:00:00</RecordDate><TimeDay>1</TimeDay><ServingCount>2</ServingCount>"
            + "<SequenceId>7</SequenceId><FoodItem type=\"Food\"><IsExpress>false</IsExpress>"
            + "<IsMemberFood>false</IsMemberFood><Id>990001</Id><Name><![CDATA[Test apple]]></Name>"
            + "<IsCore>true</IsCore><IsPV2Converted>true</IsPV2Converted>"
            + "<PointsValue type=\"PointsUnit\"><Value>0</Value></PointsValue></FoodItem>"
            + "<ServingSize type=\"Portion\"><Id>1</Id><SetPointsFlag>false</SetPointsFlag></ServingSize>"
            + "<PointsValue type=\"PointsUnit\"><Value>5</Value></PointsValue></FoodItemEntry></FoodItems>"
            + "<ActivityItems><ActivityEntry type=\"ActivityEntry\"><DirtyState>1</DirtyState>"
            + "<RecordDate>2024-05-06T00:00:00</RecordDate><ActivityItem type=\"Activity\"><Id>990002</Id>"
            + "<Name><![CDATA[Test walk]]></Name><Intensity>2</Intensity></ActivityItem>"
            + "<Duration>00:30:00</Duration><PointsValue type=\"PointsUnit\"><Value>2</Value></PointsValue>"
            + "</ActivityEntry></ActivityItems>"
            + "<HealthyItems><HealthCheckEntry type=\"HealthCheckEntry\"><Id>1</Id><Value>3</Value>"
            + "</HealthCheckEntry></HealthyItems></TrackerDay>";

    @Before
    public void setUp() throws Exception {
        // Creates the app's database before the parse writes rows into it.
        new DatabaseInstaller(WWApplication.getInstance()).prepareDataBase(false);
        WWApplication.getUserState().setUsername("member");
        // Set to the reply's ApplicableDate, so the day the reply carries is the one
        // getTodayTrackerDay is expected to return.
        WWApplication.getUserState().setTodayDate("2024-05-06");
    }

    @Test
    public void trackerDayReplyBecomesTodaysDayAndItsTrackedRows() throws Exception {
        // A true result means the reply was parsed; the checks below then read what it produced.
        assertTrue(WWWebServices.parseGetTrackerDayXML(REPLY));

        TrackerDay day = WWWebServices.getTodayTrackerDay();
        assertEquals("2024-05-06", day.getShortDate());
        assertEquals(8, day.FoodSystem);
        assertEquals(5, day.PointsUsed.getValue());
        assertEquals(21, day.PointsRemaining.getValue());
        assertEquals("Test apple", day.FoodItems.FoodItemEntry.get(0).getFoodItem().getName());
        // The serving count is a float, and a delta of 0 demands exactly 2.
        assertEquals(2f, day.FoodItems.FoodItemEntry.get(0).getServingCount(), 0f);
        assertEquals("00:30:00", day.ActivityItems.ActivityEntry.get(0).getDuration());
        assertEquals(3, day.HealthyItems.HealthCheckEntry.get(0).Value);

        // The 1 passed here equals the food entry's TimeDay of 1.
        assertNotNull(WWApplication.getDatabase().getTrackedFoodDao().getFor(990001L, "2024-05-06", 1));
        // The 2 expected here is the activity entry's PointsValue, so the stored row keeps the
        // reply's points.
        assertEquals(2, WWApplication.getDatabase().getTrackedActivityDao().getFor(990002L, "2024-05-06", 0).getPoints());
    }
}
