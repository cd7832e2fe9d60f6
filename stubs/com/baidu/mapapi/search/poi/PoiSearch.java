// Stand-in for Baidu's POI search (a server): searches the small place list shipped beside it (places.csv) and answers on the main thread.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    /** Releases the search: answers still pending are no longer delivered. */
    public void destroy() {
        listener = null;
    }

    /** Places in option's city whose name or address contains the keyword. */
    public boolean searchInCity(PoiCitySearchOption option) {
        String city = stripCity(option.city);
        List<PoiInfo> found = new ArrayList<>();
        for (PoiInfo place : loadPlaces()) {
            if (stripCity(place.city).equals(city) && matches(place, option.keyword)) {
                found.add(place);
            }
        }
        answer(found, option.pageNum, option.pageCapacity);
        // Always true here, since the search has already run locally; the real PoiSearch returns
        // false when the request could not be sent to Baidu's server.
        return true;
    }

    /** Places within option's radius (metres) of its location whose name or address contains the keyword. */
    public boolean searchNearby(PoiNearbySearchOption option) {
        final LatLng center = option.location;
        List<PoiInfo> found = new ArrayList<>();
        if (center != null) {
            for (PoiInfo place : loadPlaces()) {
                if (matches(place, option.keyword) && DistanceUtil.getDistance(center, place.location) <= option.radius) {
                    found.add(place);
                }
            }
        }
        // Only distance ordering is applied; with comprehensive the places keep their places.csv
        // order, where the real server ranks the results itself.
        if (option.sortType == PoiSortType.distance_from_near_to_far) {
            Collections.sort(found, new Comparator<PoiInfo>() {
                @Override
                public int compare(PoiInfo a, PoiInfo b) {
                    return Double.compare(DistanceUtil.getDistance(center, a.location),
                            DistanceUtil.getDistance(center, b.location));
                }
            });
        }
        answer(found, option.pageNum, option.pageCapacity);
        return true;
    }

    // 取出一页结果，在主线程回调
    private void answer(List<PoiInfo> found, int pageNum, int pageCapacity) {
        final PoiResult result;
        if (found.isEmpty()) {
            result = new PoiResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, new ArrayList<PoiInfo>());
        } else {
            int capacity = Math.max(0, pageCapacity);
            int from = (int) Math.min(found.size(), (long) Math.max(0, pageNum) * capacity);
            int to = Math.min(found.size(), from + capacity);
            result = new PoiResult(SearchResult.ERRORNO.NO_ERROR, new ArrayList<>(found.subList(from, to)));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetPoiResult(result);
                }
            }
        });
    }

    private static boolean matches(PoiInfo place, String keyword) {
        String key = keyword == null ? "" : keyword;
        return place.name.contains(key) || place.address.contains(key);
    }

    // "北京市" 与 "北京" 视为同一城市
    private static String stripCity(String city) {
        if (city == null) {
            return "";
        }
        String name = city.trim();
        return name.endsWith("市") ? name.substring(0, name.length() - 1) : name;
    }

    /** Reads places.csv (name,address,city,latitude,longitude) from the class path. */
    private static List<PoiInfo> loadPlaces() {
        InputStream in = PoiSearch.class.getResourceAsStream("places.csv");
        // Every search throws here when places.csv is missing; the real search answers from
        // Baidu's server and needs no such file.
        if (in == null) {
            throw new IllegalStateException("places.csv is not on the class path");
        }
        List<PoiInfo> places = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            reader.readLine(); // 表头
            String line;
            while ((line = reader.readLine()) != null) {
                String[] cells = line.split(",");
                if (cells.length < 5) {
                    continue;
                }
                PoiInfo place = new PoiInfo();
                place.name = cells[0].trim();
                place.address = cells[1].trim();
                place.city = cells[2].trim();
                place.location = new LatLng(Double.parseDouble(cells[3].trim()), Double.parseDouble(cells[4].trim()));
                places.add(place);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read places.csv", e);
        }
        return places;
    }
}
