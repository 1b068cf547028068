/*
 * Holds a category's id and name read from one JSON object; fromJson builds the list from a JSON
 * array in array order.
 */
package com.gardavo.rome311.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request category as the server lists it under "categories".
 */
public class Category {

    private final String CategoryID;
    private final String Category;

    public Category(JSONObject json) {
        // optString gives "" for a missing key and the text form of a number, so an id of 2
        // becomes "2".
        CategoryID = json.optString("CategoryID");
        Category = json.optString("Category");
    }

    public String getCategoryID() {
        return CategoryID;
    }

    public String getCategory() {
        return Category;
    }

    public static ArrayList<Category> fromJson(JSONArray jsonArray) throws JSONException {
        ArrayList<Category> categories = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            categories.add(new Category(jsonArray.getJSONObject(i)));
        }
        return categories;
    }
}
