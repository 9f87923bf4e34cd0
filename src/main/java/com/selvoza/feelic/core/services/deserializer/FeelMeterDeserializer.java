/*
 * Gson deserializer that builds a FeelMeterResponse from a JSON object with four period arrays:
 * today, week, month and year. Each period goes through deserializeItem, which takes a total from
 * index 0 and hands the nested array at index 1 to deserializeSubItem, which returns a list of
 * doubles.
 */
package com.selvoza.feelic.core.services.deserializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.selvoza.feelic.core.entities.FeelMeterResponse;
import com.selvoza.feelic.core.entities.FeelMeterResponseItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FeelMeterDeserializer implements JsonDeserializer<FeelMeterResponse> {
    @Override
    public FeelMeterResponse deserialize(JsonElement json, Type type, JsonDeserializationContext context){
        FeelMeterResponse resp = new FeelMeterResponse();
        JsonArray today, week, month, year;
        // If a JsonParseException occurs partway through, resp is still returned, with only the
        // periods set before the failure filled in.
        try {
            today = json.getAsJsonObject().getAsJsonArray("today");
            week = json.getAsJsonObject().getAsJsonArray("week");
            month = json.getAsJsonObject().getAsJsonArray("month");
            year = json.getAsJsonObject().getAsJsonArray("year");

            resp.today = deserializeItem(today);
            resp.week = deserializeItem(week);
            resp.month = deserializeItem(month);
            resp.year = deserializeItem(year);
        }catch (JsonParseException e) {
        }

        return resp;


    }
    public FeelMeterResponseItem deserializeItem(JsonArray array){
        Double sumStats;
        List<Double> stats;

            // Example: [12.5, [1, 2, 3]] gives sumStats 12.5 and stats [1.0, 2.0, 3.0].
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
