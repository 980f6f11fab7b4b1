/*
 * Holds provider search input: name, page size, page number, a filter map and separate criteria
 * fields. toString takes filter values only from the map, by the keys "specialities", "languages",
 * "communication", "certifiedStates", "providerName" and "countries"; the separate speciality,
 * language and other fields are not read there. A missing key prints as "null".
 */
package com.lorvelin.android.myoncalldoc.model.vo;

import java.util.HashMap;
import java.util.Map;

public class SearchParametersVO {
    public String name;
    public int limit;
    public int pageNumber;

    /**
     * Keys must match the names toString looks up for them to appear in the output.
     */
    public Map<String, String> filters = new HashMap<>();

    public String speciality;
    public String language;
    public String communication;
    public String certifiedState;
    public String country;
    public String providerType;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("name: ").append(name).append("\n");
        sb.append("doctor_filter[specialities]: ").append(filters.get("specialities")).append("\n");
        sb.append("doctor_filter[languages]: ").append(filters.get("languages")).append("\n");
        sb.append("doctor_filter[communication]: ").append(filters.get("communication")).append("\n");
        sb.append("doctor_filter[certifiedStates]: ").append(filters.get("certifiedStates")).append("\n");
        // The "providerName" map entry is rendered under the username key.
        sb.append("doctor_filter[username]: ").append(filters.get("providerName")).append("\n");
        // The "countries" entry is rendered under the singular country key.
        sb.append("doctor_filter[country]: ").append(filters.get("countries")).append("\n");
        sb.append("limit: ").append(limit).append("\n");
        sb.append("page: ").append(pageNumber).append("\n");
        return sb.toString();
    }
}
