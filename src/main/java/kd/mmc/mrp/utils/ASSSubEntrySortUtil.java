/*
 * Reorders a list of JSON detail rows in place. Rows are grouped by reqsourcebillno, each group is
 * sorted by its dotted clevel path and then by crequirebillno, and the groups are written back one
 * after another. The order of the groups follows HashMap iteration, not input order.
 */
package kd.mmc.mrp.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 追溯明细子表排序工具类
 *
 */
public class ASSSubEntrySortUtil {

    private static Log logger = LogFactory.getLog(ASSSubEntrySortUtil.class);

    /**
     * 对明细子表数据排序
     * 排序规则：先按reqsourcebillno分组，组内按clevel升序、clevel相同时按crequirebillno字母序升序
     * @param subEntryList 明细子表数据
     */
    public static void sort(List<JSONObject> subEntryList){
        // 按reqsourcebillno分组
        Map<String, List<JSONObject>> dataMap = new HashMap<>(16);
        // Rows with a null reqsourcebillno form their own group, because HashMap accepts a null
        // key.
        for (JSONObject json : subEntryList) {
            String reqsourcebillno = json.getString("reqsourcebillno");
            dataMap.computeIfAbsent(reqsourcebillno, k -> new ArrayList<>(7)).add(json);
        }

        Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                String clevel1 = o1.getString("clevel");
                // An empty clevel counts as 0, and below an empty crequirebillno counts as "", so
                // rows missing these values sort first at their level.
                if(StringUtils.isEmpty(clevel1)){
                    clevel1 = "0";
                }
                String clevel2 = o2.getString("clevel");
                if(StringUtils.isEmpty(clevel2)){
                    clevel2 = "0";
                }
                // clevel is compared segment by segment as integers, so 1.10 sorts after 1.9. A
                // non-numeric segment makes Integer.valueOf throw NumberFormatException.
                String[] splits1 = clevel1.split("\\.");
                String[] splits2 = clevel2.split("\\.");
                int cmp = 0;
                for(int i = 0; i < splits1.length && i < splits2.length; i++) {
                    cmp = Integer.valueOf(splits1[i]).compareTo(Integer.valueOf(splits2[i]));
                    if(cmp != 0) {
                        break;
                    }
                }
                // 有差异则直接排序
                if(cmp != 0) {
                    return cmp;
                }
                // 前缀相同时，层级短的（父）排在层级长的（子）之前
                if(splits1.length != splits2.length) {
                    // Example: 1.2 sorts before 1.2.1, which sorts before 1.3.
                    return splits1.length < splits2.length ? -1 : 1;
                }
                // 层级相同时，按crequirebillno字母序排列
                String crequirebillno1 = o1.getString("crequirebillno");
                if(StringUtils.isEmpty(crequirebillno1)){
                    crequirebillno1 = "";
                }
                String crequirebillno2 = o2.getString("crequirebillno");
                if(StringUtils.isEmpty(crequirebillno2)){
                    crequirebillno2 = "";
                }
                return crequirebillno1.compareTo(crequirebillno2);
            }
        };

        // Clearing is safe only because every row is now held in dataMap. The rows are added back
        // group by group below, so the list keeps its size.
        subEntryList.clear();

        for (Map.Entry<String, List<JSONObject>> e : dataMap.entrySet()) {
            // NumberFormatException from a bad clevel segment and the sort's comparison-contract
            // error are both IllegalArgumentException. In either case the group is logged and
            // still appended after the catch.
            try {
                e.getValue().sort(comparator);
            } catch (IllegalArgumentException exc) {
                // 排序失败时记录参与排序的层级数据（最多约3000条），该组数据按原顺序保留
                StringBuilder sb = new StringBuilder("ass-subentry-sort-failed:");
                int cnt = 0;
                for (JSONObject jo : e.getValue()) {
                    sb.append("\r\n").append(String.format("{clevel: %s, crequirebillno: %s}", jo.getString("clevel"), jo.getString("crequirebillno")));
                    // cnt is incremented before the check, so at most 3001 rows are logged.
                    if(++cnt > 3000) break;
                }
                logger.error(sb.toString(), exc);
            }
            subEntryList.addAll(e.getValue());
        }
    }

}
