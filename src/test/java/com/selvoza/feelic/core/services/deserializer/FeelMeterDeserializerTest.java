/*
 * Checks that the two custom Gson deserializers read the feel meter and the calendar as the server
 * sends them. Each period is an array of a sum and a list of values, and each calendar entry has
 * check-ins, a date and a percentage. A calendar entry with a missing field must make the whole
 * parse throw instead of giving a partial result.
 */
package com.selvoza.feelic.core.services.deserializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selvoza.feelic.core.entities.FeelMeterResponse;
import com.selvoza.feelic.core.entities.GlobalFeelMeterResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeelMeterDeserializerTest {

    /**
     * Each period is [sum, [values]]: today is sum 60 with the single value 60, and the other
     * periods are sum 45.5 with the values 20 and 71.
     */
    private static final String METER = "{\"today\":[60,[60]],\"week\":[45.5,[20,71]],"
            + "\"month\":[45.5,[20,71]],\"year\":[45.5,[20,71]]}";

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(FeelMeterResponse.class, new FeelMeterDeserializer())
            .registerTypeAdapter(GlobalFeelMeterResponse.class, new GlobalFeelMeterDeserializer())
            .create();

    @Test
    public void meterAndCalendarAreReadAsTheServerSendsThem() {
        GlobalFeelMeterResponse global = gson.fromJson("{\"meter\":" + METER + ",\"calendar\":["
                + "{\"calendarCheckin\":2,\"calendarDate\":\"2026-12-01\",\"calendarPerc\":75.5}]}",
                GlobalFeelMeterResponse.class);

        assertEquals(60.0, global.meter.today.sumStats, 0.0);
        // stats.get(1) is the second value of the week period, 71.
        assertEquals(71.0, global.meter.week.stats.get(1), 0.0);
        assertEquals(1, global.calendar.size());
        assertEquals("2026-12-01", global.calendar.get(0).calendarDate);
        assertEquals(2, global.calendar.get(0).calendarCheckin);
        assertEquals(75.5f, global.calendar.get(0).calendarPerc, 0f);
    }

    @Test
    public void aMalformedCalendarEntryFailsTheWholeAnswer() {
        // Retrofit turns this into a failure callback rather than a half-read calendar
        assertThrows(RuntimeException.class, () -> gson.fromJson("{\"meter\":" + METER
                + ",\"calendar\":[{\"calendarDate\":\"2026-12-01\"}]}", GlobalFeelMeterResponse.class));
    }
}
