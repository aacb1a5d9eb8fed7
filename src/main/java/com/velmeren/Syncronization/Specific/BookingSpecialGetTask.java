/*
 * Fetches a given set of bookings from the server by id and stores them locally. The id list given
 * to the constructor is sent as the raw request body. A null or empty list finishes at once
 * without a request. Each non-empty JSON object in the reply replaces its local DBBooking record.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.isskit.DB.SyncableEntity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingSpecialGetTask extends SpecialGetTask {

    private List<Integer> mEntityIdsList;

    public BookingSpecialGetTask(List<Integer> bookingIdsList) {
        super(1, "bookings/specific", new HashMap<String, Object>(), DBBooking.class);
        mEntityIdsList = bookingIdsList;
    }

    @Override
    protected String getRequestBody() {
        // Arrays.toString renders ids 3 and 7 as "[3, 7]", which is already JSON array text; the
        // anonymous JSONObject only carries that text out through toString.
        final String params = Arrays.toString(mEntityIdsList.toArray());
        return  new JSONObject(){
            @Override
            public String toString() {
                return params;
            }
        }.toString();
    }
    @Override
    public void execute() {
        // Start and finish are still fired for a null or empty list, so listeners see a completed
        // run.
        if(mEntityIdsList == null || mEntityIdsList.size() == 0){
            notifyListenerOfStart();
            notifyListenerOfFinish();
            return;
        }
        super.execute();
    }

    @Override
    protected List<? extends SyncableEntity> replaceEntitiesFromArray(Class<? extends SyncableEntity> entityClass, JSONArray jsonArray) throws JSONException, IllegalAccessException, ParseException, InstantiationException {
        List<SyncableEntity> entities = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject entityJsonObject = jsonArray.getJSONObject(i);
            // Empty objects in the reply are skipped instead of being turned into blank records.
            if (entityJsonObject.length() != 0){
                SyncableEntity booking = DBBooking.replaceFromJSON(entityClass, entityJsonObject, true);
                entities.add(booking);
            }
        }
        return entities;
    }
}
