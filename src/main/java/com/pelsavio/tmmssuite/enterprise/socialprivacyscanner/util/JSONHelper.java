/*
 * Turns a scan JSON document into ScanGroup objects that hold ScanItem lists, and rewrites the
 * "Current" field of matching items in that JSON text. The input is an object whose keys name
 * groups; each group value has an "ID" and an "Items" array whose entries carry ID, Risk, Title,
 * Desc, PossibleValue and Current. Parsing sorts groups by their numeric top-level key and items
 * by their numeric ID. updateItemCurrent returns new JSON text in the same shape, so
 * parseScanGroups can read it again.
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.util;

import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.model.ScanGroup;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.model.ScanItem;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
    private final static String TAG = LogTagUtil.getLogTag(JSONHelper.class);

    /**
     * One try block covers the whole document, so any failure (malformed JSON, a missing array, a
     * non-numeric ID met while sorting) ends parsing and returns only the groups added before it,
     * without the final sort.
     */
    public List<ScanGroup> parseScanGroups(String scanJson) {
        List<ScanGroup> scanGroups = new ArrayList<ScanGroup>();
        try {
            JSONObject scanJsonObject = new JSONObject(scanJson);
            Iterator<String> keyIterator = scanJsonObject.keys();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                Log.d(TAG, "key: " + key);
                // optJSONObject gives null when the value is not an object, and the next line then
                // throws, which ends the whole parse.
                JSONObject scangroupJson = scanJsonObject.optJSONObject(key);
                String id = scangroupJson.optString("ID");
                // getJSONArray throws when "Items" is missing, unlike the opt calls around it,
                // which return a fallback value.
                JSONArray itemsJson = scangroupJson.getJSONArray("Items");
                List<ScanItem> items = new ArrayList<ScanItem>();
                for (int i = 0; i < itemsJson.length(); i++) {
                    JSONObject scanItemJson = itemsJson.optJSONObject(i);
                    String itemId = scanItemJson.optString("ID");
                    // A missing "Risk" array yields null here and the loop below throws, ending
                    // the parse.
                    JSONArray riskJArr = scanItemJson.optJSONArray("Risk");
                    HashSet<String> risk = new HashSet<String>();
                    for (int j = 0; j < riskJArr.length(); j++) {
                        // Risk levels are read as ints and stored as strings; the set drops
                        // repeats, so [2, 2, 3] becomes {"2", "3"}.
                        risk.add(String.valueOf(riskJArr.getInt(j)));
                    }
                    String title = scanItemJson.optString("Title");
                    String desc = scanItemJson.optString("Desc");
                    JSONObject possibleValueJson = scanItemJson.optJSONObject("PossibleValue");
                    // The TreeMap orders possible values by numeric key, so keys "10" and "2" come
                    // out as 2 then 10.
                    TreeMap<Integer, String> possibleValue = new TreeMap<Integer, String>();
                    Iterator<String> riskIterator = possibleValueJson.keys();
                    while (riskIterator.hasNext()) {
                        String riskKey = riskIterator.next();
                        String riskResult = possibleValueJson.optString(riskKey);
                        // A key that is not an integer is skipped on its own; the other values of
                        // the same item are still kept.
                        try {
                            possibleValue.put(Integer.parseInt(riskKey), riskResult);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    String current = scanItemJson.optString("Current");
                    Log.d(TAG, String.format("[ID=%s] itemId:%s, risk:%s, title:%s, desc:%s, possibleValue:%s, current:%s",
                            id, itemId, risk.toString(), title, desc, possibleValue.toString(), current));
                    ScanItem scanItem = new ScanItem();
                    scanItem.setId(itemId);
                    scanItem.setRisk(risk);
                    scanItem.setTitle(title);
                    scanItem.setDesc(desc);
                    scanItem.setPossibleValue(possibleValue);
                    scanItem.setCurrent(current);
                    items.add(scanItem);
                }
                // Items are compared by numeric ID, so "9" sorts before "10"; an empty or
                // non-numeric ID throws and ends the parse, though a list with one item is never
                // compared.
                Collections.sort(items, new Comparator<ScanItem>() {
                    @Override
                    public int compare(ScanItem scanItem, ScanItem scanItem2) {
                        Integer id1 = Integer.parseInt(scanItem.getId());
                        Integer id2 = Integer.parseInt(scanItem2.getId());
                        return id1.compareTo(id2);
                    }
                });


                ScanGroup scanGroup = new ScanGroup();
                scanGroup.setId(id);
                scanGroup.setKey(key);
                scanGroup.setItems(items);
                scanGroups.add(scanGroup);
            }
            // Groups are ordered by their top-level JSON key, not by their "ID" field.
            Collections.sort(scanGroups, new Comparator<ScanGroup>() {
                @Override
                public int compare(ScanGroup scanGroup, ScanGroup scanGroup2) {
                    Integer id1 = Integer.parseInt(scanGroup.getKey());
                    Integer id2 = Integer.parseInt(scanGroup2.getKey());
                    return id1.compareTo(id2);
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
        return scanGroups;
    }

    /**
     * Every item in every group whose ID equals itemId as a string is updated, so "07" does not
     * match "7"; the whole document is serialized again and returned, with no change in content
     * when nothing matches.
     */
    public String updateItemCurrent(String fullJsonString, String itemId, String current) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(fullJsonString);
            Iterator<String> keyIterator = jsonObject.keys();
            while (keyIterator.hasNext()) {
                String keyLabel = keyIterator.next();
                JSONObject keyObject = jsonObject.optJSONObject(keyLabel);
                JSONArray itemsJArr = keyObject.getJSONArray("Items");
                for (int i = 0; i < itemsJArr.length(); i++) {
                    JSONObject itemsJobj = itemsJArr.optJSONObject(i);
                    String itemIdT = itemsJobj.optString("ID");
                    if (itemIdT.equals(itemId)) {
                        // putOpt stores nothing when current is null, so a null value leaves the
                        // old "Current" in place.
                        itemsJobj.putOpt("Current", current);
                        Log.i(TAG, "scanJson updated");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException gives an empty string rather than the input, so callers must check
            // before storing the result.
            return "";
        }
        return jsonObject.toString();
    }
}
