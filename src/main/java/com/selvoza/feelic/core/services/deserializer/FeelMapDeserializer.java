/*
 * Gson deserializer that turns a JSON array of arrays into a list of FeelMapResponse map points.
 * The deserialize method walks the outer array and hands each inner array to deserializeItem. That
 * method reads its values by position and builds a display time through
 * Preferences.getTimeFromDate from the date and time-spent entries.
 */
package com.selvoza.feelic.core.services.deserializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.selvoza.feelic.core.entities.FeelMapResponse;
import com.selvoza.feelic.core.preferences.Preferences;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FeelMapDeserializer implements JsonDeserializer<List<FeelMapResponse>> {

    @Override
    public List<FeelMapResponse> deserialize(JsonElement json, Type type, JsonDeserializationContext context){
        List<FeelMapResponse> resp = new ArrayList<FeelMapResponse>();
        JsonArray array;
        // A JsonParseException ends the loop early, and the points added before it are still
        // returned. An empty outer array gives an empty list.
        try {
            array = json.getAsJsonArray();
            for(int j = 0; j < array.size(); j++)
                resp.add(deserializeItem(array.get(j).getAsJsonArray()));
        }catch (JsonParseException e) {
        }
        return resp;


    }

    // Each item is a positional array: latitude, longitude, feel percentage, check-in count, date, time spent
    public FeelMapResponse deserializeItem(JsonArray array){

        FeelMapResponse response= new FeelMapResponse();
            // Each inner array needs at least six elements. Index 3 is read as an int and index 4
            // as a string; the other four are read as doubles.
            response.latitude = array.get(0).getAsDouble();
            response.longitude= array.get(1).getAsDouble();
            response.feelPerc= array.get(2).getAsDouble();
            response.feelCheckIn= array.get(3).getAsInt();
        response.displayedTime= Preferences.getTimeFromDate(array.get(4).getAsString(),array.get(5).getAsDouble());


        return response;
    }



}
