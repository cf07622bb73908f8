/*
 * Response whose data holds a JSON array of topics, each parsed into an NData with an id and a
 * title.
 */
package com.dorvira.android.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class NTopicTitle extends NObject<List<NTopicTitle.NData>> {
    public static class NData {
        public int spt_id;
        public String spt_title;

        public NData(int spt_id, String spt_title) {
            this.spt_id = spt_id;
            this.spt_title = spt_title;
        }
    }

    public NTopicTitle(String code, String msg, JsonObject data) {
        super(code, msg, data);
    }

    @Override
    public List<NData> getData() {
        // A null data gives an empty list. Otherwise data must be a JSON array of objects, as
        // getAsJsonArray and getAsJsonObject require. Each call parses the elements again, in
        // array order.
        Gson gson = new Gson();
        List<NData> lst_data = new ArrayList<>();
        if (data != null) {
            JsonArray array = data.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                lst_data.add(gson.fromJson(array.get(i).getAsJsonObject(), NData.class));
            }
        }

        return lst_data;
    }
}
