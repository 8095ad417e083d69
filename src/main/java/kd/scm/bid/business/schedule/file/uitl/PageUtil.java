/*
 * Splits a list into consecutive pages of pageSize items, keyed by page number starting at 1 in
 * page order; listPageByDynamicObject does the same for an array.
 */
package kd.scm.bid.business.schedule.file.uitl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分页工具：把列表按 pageSize 切成连续的页，key 为页码（从1开始）
 */
public class PageUtil {

    public static Map<Integer, List<?>> listPage(List<?> list, int pageSize) {
        Map<Integer, List<?>> pageMap = new LinkedHashMap<>();
        // pageSize is checked before the list, so a zero or negative size throws even for a null
        // list.
        if (pageSize <= 0) {
            throw new IllegalArgumentException("pageSize must be > 0: " + pageSize);
        }
        if (list == null || list.isEmpty()) {
            return pageMap;
        }
        int page = 1;
        // Five items with pageSize 2 give pages 1=[0,1], 2=[2,3] and 3=[4]; each page is a new
        // ArrayList, not a view of the input.
        for (int from = 0; from < list.size(); from += pageSize) {
            int to = Math.min(from + pageSize, list.size());
            pageMap.put(page++, new ArrayList<>(list.subList(from, to)));
        }
        return pageMap;
    }

    public static Map<Integer, List<?>> listPageByDynamicObject(DynamicObject[] array, int pageSize) {
        return listPage(array == null ? null : Arrays.asList(array), pageSize);
    }
}
