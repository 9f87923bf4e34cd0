/*
 * Gson deserializer that builds a GlobalFeelMeterResponse from a JSON object holding a meter
 * object and a calendar array. The meter's today, week, month and year arrays are each read into a
 * FeelMeterResponse, with a total at index 0 and a list of doubles at index 1. Each calendar
 * element becomes a FeelMeterCalendar, collected in order into a list.
 */
package com.selvoza.feelic.core.services.deserializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.selvoza.feelic.core.entities.FeelMeterCalendar;
import com.selvoza.feelic.core.entities.FeelMeterResponse;
import com.selvoza.feelic.core.entities.FeelMeterResponseItem;
import com.selvoza.feelic.core.entities.GlobalFeelMeterResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GlobalFeelMeterDeserializer implements JsonDeserializer<GlobalFeelMeterResponse> {
    @Override
    public GlobalFeelMeterResponse deserialize(JsonElement json, Type type, JsonDeserializationContext context){
        GlobalFeelMeterResponse resp = new GlobalFeelMeterResponse();
        FeelMeterResponse feelMeter = new FeelMeterResponse();
        // Fills during the loop and is attached to resp only after every calendar entry has been
        // read.
        ArrayList<FeelMeterCalendar> calendarList = new ArrayList<>();
        JsonArray today, week, month, year;
        JsonObject meter;
        JsonArray calendar;
        try {
            meter = json.getAsJsonObject().getAsJsonObject("meter");
            calendar = json.getAsJsonObject().getAsJsonArray("calendar");
            today = meter.getAsJsonArray("today");
            week = meter.getAsJsonArray("week");
            month = meter.getAsJsonArray("month");
            year = meter.getAsJsonArray("year");

            feelMeter.today = deserializeItem(today);
            feelMeter.week = deserializeItem(week);
            feelMeter.month = deserializeItem(month);
            feelMeter.year = deserializeItem(year);
            // The meter is set before the calendar loop, so a JsonParseException in the calendar
            // still leaves the meter on resp.
            resp.meter = feelMeter;
            for(int j = 0 ; j < calendar.size() ; j++){
                FeelMeterCalendar calendarItem = new FeelMeterCalendar();
                // Each calendar entry must be an object with the keys calendarCheckin,
                // calendarDate and calendarPerc; the percentage is narrowed to a float.
                calendarItem.calendarCheckin = calendar.get(j).getAsJsonObject().get("calendarCheckin").getAsInt();
                calendarItem.calendarDate = calendar.get(j).getAsJsonObject().get("calendarDate").getAsString();
                calendarItem.calendarPerc = calendar.get(j).getAsJsonObject().get("calendarPerc").getAsFloat();
                calendarList.add(calendarItem);
            }
            // Reached only when the whole calendar parsed; after an earlier JsonParseException,
            // resp.calendar keeps the value the new GlobalFeelMeterResponse started with.
            resp.calendar = calendarList;
        }catch (JsonParseException e) {
        }

        return resp;


    }
    public FeelMeterResponseItem deserializeItem(JsonArray array){
        Double sumStats;
        List<Double> stats;

        // Example: [40, [10, 30]] gives sumStats 40.0 and stats [10.0, 30.0].
        sumStats =array.get(0).getAsDouble();
        stats = deserializeSubItem(array.get(1).getAsJsonArray());

        FeelMeterResponseItem res = new FeelMeterResponseItem();
        res.sumStats = sumStats;
        res.stats = stats;
        return res;


    }
    public List<Double> deserializeSubItem(JsonArray array) {
        List<Double> res = new ArrayList<Double>();
        // Keeps the input order; an empty array gives an empty list.
        for (int j = 0; j < array.size(); j++)
            res.add(array.get(j).getAsDouble());
        return res;
    }
}
