/*
 * Computes CPS quantities and dates for one top record and its traced child records, and renumbers
 * their levels. The constructor groups childList by requirement source bill, BOM, replace plan,
 * replace priority and material, and separately by PTO depend source number. It then reads cached
 * order supply in one batch, optionally flags key parts, and calls caculateUnitRate for each
 * material under the top BOM; that method runs calculateCps per record and recurses through PTO
 * children. Results roll up by minimum within a priority group, by minimum or sum across
 * priorities depending on the replace plan, and by minimum across plans and bills. The totals land
 * in a clone of topJson, topList records are folded in, collaborative-order chains receive CPS,
 * and getEntry and getSubEntrys expose the outcome while top and child records are changed in
 * place.
 */
package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.common.util.DateUtils;
import kd.mmc.mrp.common.util.Tuple;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.utils.ASSCreateMaterialDetailUtil;
import kd.mmc.mrp.utils.CPSUtil;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 根据LLC对追溯数据排序并且计算CPS
 */
public class ASSSortByLLCObject {

    private static final Log logger = LogFactory.getLog(ASSSortByLLCObject.class);

    /**
     * Written on each record by markKeyPart and existKeyPart: for a child, true when some record
     * in the sub-BOM below it is flagged ciskeypart or has such a descendant; top records get the
     * result over all direct children of the top BOM.
     */
    private static final String IS_EXIST_KEY_PART = "existkeypart";

    /**
     * Record flag read by the CPS steps in key-part mode: the record's own ciskeypart or a key
     * part below it. Records without it are left out of the minimums and, with outputKeyPartOnly,
     * out of the output.
     */
    private static final String IS_CALC_KEY_PART = "isCalcKeyPart";

    /**
     * Clone of topJson holding the rolled-up CPS totals, CPS date and demandqty; built once in the
     * constructor.
     */
    private final JSONObject entry;
    /**
     * Output records: topList records first, in their order, then every childList record; filtered
     * afterwards when only key parts are output.
     */
    private final List<JSONObject> subEntrys = new ArrayList<>(16);

    /**
     * All work happens here, so the getters return finished results right after construction.
     * topList and childList records are modified in place (levels, CPS fields, shortage flags),
     * and topQty is the divisor for first-level children, so a zero topQty makes every first-level
     * material yield nothing.
     */
    public ASSSortByLLCObject(
            MRPRedisStore dStore,
            JSONObject topJson,
            String topBomId,
            JSONArray topList,
            BigDecimal topQty,
            List<JSONObject> childList,
            boolean isOrder,
            boolean isKeyPart,
            boolean outputKeyPartOnly) {

        // Groups children as bill, then BOM id, then replace plan, then replace priority, then
        // material. Example: a child with reqsourcebillno R1, cbomid B, creplacedata 0,
        // creplacepriority 1 and material M lands in dataMap[R1][B][0][1][M]. Records sharing all
        // five keys form one material list and are rated together.
        Map<String, Map<String, Map<String, Map<String, Map<String, List<JSONObject>>>>>> dataMap = new HashMap<>(16);
        // Same grouping without the bill and BOM levels, keyed by dependsourceno; only children
        // with a non-blank dependsourceno enter it, and caculateUnitRate looks it up by a shortage
        // record's ptodependsourceno to reach PTO sub-levels.
        Map<String, Map<String, Map<String, Map<String, List<JSONObject>>>>> ptoDataMap = new HashMap<>(16);
        for (JSONObject json : childList) {
            String material = json.getString("cmaterial");
            String replaceplan = json.getString("creplacedata");
            String replacePriority = json.getString("creplacepriority");
            String reqsourcebillno = json.getString("reqsourcebillno");
            String bomId = json.getString("cbomid");
            String dependSourceNo = json.getString("dependsourceno");
            dataMap.computeIfAbsent(reqsourcebillno, k -> new HashMap<>(16))
                    .computeIfAbsent(bomId, k -> new HashMap<>(16))
                    .computeIfAbsent(replaceplan, k -> new HashMap<>(16))
                    .computeIfAbsent(replacePriority, k -> new HashMap<>(16))
                    .computeIfAbsent(material, k -> new ArrayList<>(16))
                    .add(json);
            if (StringUtils.isNotBlank(dependSourceNo)) {
                ptoDataMap.computeIfAbsent(dependSourceNo, k -> new HashMap<>(16))
                        .computeIfAbsent(replaceplan, k -> new HashMap<>(16))
                        .computeIfAbsent(replacePriority, k -> new HashMap<>(16))
                        .computeIfAbsent(material, k -> new ArrayList<>(10))
                        .add(json);
            }
        }
        // One batched cache read for the keys of every top and child record; each hit is an array
        // of supplied quantity, CPS date and require-CPS quantity, read at positions 0, 1 and 2
        // further down.
        Map<String, Object[]> ordeSupply = getOrderSupplyFromCache(dStore, topList, childList);

        // Running totals across requirement source bills; null means no bill has produced a value
        // yet, so the first value is taken as is instead of being compared.
        BigDecimal entryCpsQty = null;
        Date entryCpsDate = null;
        BigDecimal entryRequireCpsQty = null;
        // Key flags must be in place before any CPS step, since caculateUnitRate, calculateCps and
        // the loops below read isCalcKeyPart.
        if (isKeyPart) {
            markKeyPart(topBomId, topJson, topList, dataMap);
        }
        // The lead time and required date of this record drive the CPS dates of first-level
        // children; a shortage topList record with a PTO depend source number wins over topJson.
        JSONObject topJsonToCalcChild = findTopJsonToCalcChild(topJson, topList);
        for (Map.Entry<String, Map<String, Map<String, Map<String, Map<String, List<JSONObject>>>>>> reqSourceBillNoEntry : dataMap.entrySet()) {
            // CPS is aggregated here only for direct children of the top BOM; records under other
            // BOM ids are rated only when reached through the PTO recursion in caculateUnitRate.
            Map<String, Map<String, Map<String, List<JSONObject>>>> replaceMap = reqSourceBillNoEntry.getValue().get(topBomId);
            if (replaceMap == null || replaceMap.isEmpty()) {
                continue;
            }
            BigDecimal reqSourceBillNoCpsQty = null;
            BigDecimal reqSourceBillNoRequireCpsQty = null;
            Date reqSourceBillNoCpsDate = null;
            // Top records sit at level 0, or 1 for orders, and children are numbered below it.
            String level = "0";
            if (isOrder) {
                level = "1";
            }
            // The level counter restarts for each requirement source bill and advances once per
            // non-empty material list across all plans and priorities of that bill.
            int cLevelIndex = 1;
            for (Map.Entry<String, Map<String, Map<String, List<JSONObject>>>> replaceEntry : replaceMap.entrySet()) {
                BigDecimal replaceCpsQty = null;
                BigDecimal replaceRequireCpsQty = null;
                Date replaceCpsDate = null;
                Map<String, Map<String, List<JSONObject>>> replacePriorityMap = replaceEntry.getValue();
                for (Map.Entry<String, Map<String, List<JSONObject>>> replacePriorityEntry : replacePriorityMap.entrySet()) {
                    BigDecimal replacePriorityCpsQty = null;
                    BigDecimal replacePriorityRequireCpsQty = null;
                    Date replacePriorityCpsDate = null;
                    Map<String, List<JSONObject>> materialMap = replacePriorityEntry.getValue();
                    for (List<JSONObject> materialList : materialMap.values()) {
                        if (materialList.isEmpty()) {
                            continue;
                        }
                        // Example: with isOrder true, the third material list processed gets level
                        // 1.3; caculateUnitRate writes it only to records whose clevel is blank.
                        String cLevel = level + "." + (cLevelIndex++);

                        // Null comes back when topQty is zero or the list's required total is not
                        // positive, and that material is then left out of the minimum.
                        JSONObject cpsJson = caculateUnitRate(ordeSupply, topQty, materialList, ptoDataMap, cLevel, isKeyPart, topJsonToCalcChild.getInteger("cleadtime"), topJsonToCalcChild.getDate("crequiredate"));

                        if (cpsJson == null) {
                            continue;
                        }

                        Boolean isCalcKeyPart = MRPUtil.convert(cpsJson.getBoolean(IS_CALC_KEY_PART), false);
                        // In key-part mode a material with no key part neither lowers nor sets the
                        // group result.
                        if (isKeyPart && !isCalcKeyPart) {
                            continue;
                        }
                        // Materials in one priority group are needed together, so the group's CPS
                        // quantity is the smallest and its date the latest; a zero minimum clears
                        // the date. Example: quantities 10 and 4 with dates day 3 and day 7 give 4
                        // on day 7.
                        if (replacePriorityCpsQty == null) {
                            replacePriorityCpsQty = cpsJson.getBigDecimal("");
                            replacePriorityCpsDate = cpsJson.getDate("cpsdate");
                        } else {
                            replacePriorityCpsQty = CPSUtil.min(replacePriorityCpsQty, cpsJson.getBigDecimal(""));
                            if (BigDecimal.ZERO.compareTo(replacePriorityCpsQty) == 0) {
                                replacePriorityCpsDate = null;
                            } else if (replacePriorityCpsDate == null || cpsJson.getDate("cpsdate") != null && replacePriorityCpsDate.before(cpsJson.getDate("cpsdate"))) {
                                replacePriorityCpsDate = cpsJson.getDate("cpsdate");
                            }
                        }
                        // The require-CPS quantity follows the same minimum, without a date.
                        if (replacePriorityRequireCpsQty == null) {
                            replacePriorityRequireCpsQty = cpsJson.getBigDecimal("requirecpsqty");
                        } else {
                            replacePriorityRequireCpsQty = CPSUtil.min(replacePriorityRequireCpsQty, cpsJson.getBigDecimal("requirecpsqty"));
                        }
                    }
                    // Under replace plan key 0, priority groups combine by minimum like further
                    // required materials; under any other key their quantities add up. Example:
                    // priority results 3 and 5 give 3 under plan 0 and 8 otherwise. The date is
                    // the latest in both cases, but only the minimum branch clears it on zero.
                    if (replacePriorityCpsQty != null && replacePriorityRequireCpsQty != null) {
                        if ("0".equals(replaceEntry.getKey())) {
                            if (replaceCpsQty == null) {
                                replaceCpsQty = replacePriorityCpsQty;
                                replaceCpsDate = replacePriorityCpsDate;
                            } else {
                                replaceCpsQty = CPSUtil.min(replaceCpsQty, replacePriorityCpsQty);
                                if (BigDecimal.ZERO.compareTo(replaceCpsQty) == 0) {
                                    replaceCpsDate = null;
                                } else if (replaceCpsDate == null || replacePriorityCpsDate != null && replaceCpsDate.before(replacePriorityCpsDate)) {
                                    replaceCpsDate = replacePriorityCpsDate;
                                }
                            }
                            if (replaceRequireCpsQty == null) {
                                replaceRequireCpsQty = replacePriorityRequireCpsQty;
                            } else {
                                replaceRequireCpsQty = CPSUtil.min(replaceRequireCpsQty, replacePriorityRequireCpsQty);
                            }
                        } else {
                            // Summing starts from zero the first time, so the first priority
                            // result is added rather than compared.
                            replaceCpsQty = replaceCpsQty == null ? BigDecimal.ZERO : replaceCpsQty;
                            replaceRequireCpsQty = replaceRequireCpsQty == null ? BigDecimal.ZERO : replaceRequireCpsQty;
                            replaceCpsQty = replaceCpsQty.add(replacePriorityCpsQty);
                            replaceRequireCpsQty = replaceRequireCpsQty.add(replacePriorityRequireCpsQty);
                            if (replaceCpsDate == null || replacePriorityCpsDate != null && replaceCpsDate.before(replacePriorityCpsDate)) {
                                replaceCpsDate = replacePriorityCpsDate;
                            }
                        }
                    }
                }
                // A plan whose priorities all yielded nothing is skipped; plans themselves combine
                // by minimum with the same zero-clears-date rule.
                if (replaceCpsQty == null || replaceRequireCpsQty == null) {
                    continue;
                }
                if (reqSourceBillNoCpsQty == null) {
                    reqSourceBillNoCpsQty = replaceCpsQty;
                    reqSourceBillNoCpsDate = replaceCpsDate;
                } else {
                    reqSourceBillNoCpsQty = CPSUtil.min(reqSourceBillNoCpsQty, replaceCpsQty);
                    if (BigDecimal.ZERO.compareTo(reqSourceBillNoCpsQty) == 0) {
                        reqSourceBillNoCpsDate = null;
                    } else if (reqSourceBillNoCpsDate == null || replaceCpsDate != null && reqSourceBillNoCpsDate.before(replaceCpsDate)) {
                        reqSourceBillNoCpsDate = replaceCpsDate;
                    }
                }
                if (reqSourceBillNoRequireCpsQty == null) {
                    reqSourceBillNoRequireCpsQty = replaceRequireCpsQty;
                } else {
                    reqSourceBillNoRequireCpsQty = CPSUtil.min(reqSourceBillNoRequireCpsQty, replaceRequireCpsQty);
                }
            }
            // Requirement source bills combine by minimum as well, again clearing the date when
            // the minimum is zero.
            if (reqSourceBillNoCpsQty == null || reqSourceBillNoRequireCpsQty == null) {
                continue;
            }
            if (entryCpsQty == null) {
                entryCpsQty = reqSourceBillNoCpsQty;
                entryCpsDate = reqSourceBillNoCpsDate;
            } else {
                entryCpsQty = CPSUtil.min(entryCpsQty, reqSourceBillNoCpsQty);
                if (BigDecimal.ZERO.compareTo(entryCpsQty) == 0) {
                    entryCpsDate = null;
                } else if (entryCpsDate == null || reqSourceBillNoCpsDate != null && entryCpsDate.before(reqSourceBillNoCpsDate)) {
                    entryCpsDate = reqSourceBillNoCpsDate;
                }
            }
            if (entryRequireCpsQty == null) {
                entryRequireCpsQty = reqSourceBillNoRequireCpsQty;
            } else {
                entryRequireCpsQty = CPSUtil.min(entryRequireCpsQty, reqSourceBillNoRequireCpsQty);
            }
        }

        // Level assigned to every topList record in the loop below.
        String level = "0";
        if (isOrder) {
            level = "1";
        }

        // No computable child leaves zero totals rather than null for the arithmetic that follows.
        if (entryCpsQty == null) {
            entryCpsQty = BigDecimal.ZERO;
        }
        if (entryRequireCpsQty == null) {
            entryRequireCpsQty = BigDecimal.ZERO;
        }

        // Writes below go to the clone, so topJson's own fields are not changed by them; topList
        // and child records, however, are updated directly.
        this.entry = (JSONObject) topJson.clone();
        // demandqty is rebuilt by adding each non-collaborative topList record's crequireqty in
        // the loop below, so it must start at zero; with no topList records topJson's own value
        // stays.
        if (!topList.isEmpty()) {
            this.entry.put("demandqty", BigDecimal.ZERO);
        }
        // Seeds the entry's CPS totals and CPS date from the child aggregate; the topList loop
        // below adds each record's share to these totals.
        this.entry.put("", entryCpsQty);
        this.entry.put("", entryCpsQty);
        this.entry.put("", BigDecimal.ZERO);
        this.entry.put("cpsdate", entryCpsDate);

        // Same seeding for the require-CPS totals.
        this.entry.put("", entryRequireCpsQty);
        this.entry.put("", entryRequireCpsQty);
        this.entry.put("", BigDecimal.ZERO);

        // 成品也参与计算cps
        if (isOrder && topList.isEmpty()) {
            // A finished-product order with no topList records is also computed: in key-part mode,
            // when the top record is not a key part, its CPS quantities and date come straight
            // from crequireqty and crequiredate.
            Boolean isCalcKeyPart = MRPUtil.convert(topJson.getBoolean(IS_CALC_KEY_PART), false);
            if (isKeyPart && !isCalcKeyPart) {
                // 非关键件，CPS直接取需求数量与需求日期
                this.entry.put("", MRPUtil.convert(this.entry.getBigDecimal("crequireqty"), BigDecimal.ZERO));
                this.entry.put("", MRPUtil.convert(this.entry.getBigDecimal("crequireqty"), BigDecimal.ZERO));
                this.entry.put("cpsdate", this.entry.getDate("crequiredate"));

                this.entry.put("", MRPUtil.convert(this.entry.getBigDecimal("crequireqty"), BigDecimal.ZERO));
                this.entry.put("", MRPUtil.convert(this.entry.getBigDecimal("crequireqty"), BigDecimal.ZERO));
            }
            // 成品库存计算cps
            Tuple<BigDecimal, BigDecimal> invCpsQtyTuple = calcOrderInvCps(topBomId, childList, isKeyPart);
            // item1 is the inventory-backed CPS and item2 the inventory-backed require-CPS, both
            // in top-record units; they are logged with the bill number.
            logger.info("", topJson.getString("reqsourcebillno"), invCpsQtyTuple.item1, invCpsQtyTuple.item2);
            // Each inventory share is stored on the entry and subtracted from the matching total,
            // splitting that total into inventory and other parts.
            this.entry.put("", invCpsQtyTuple.item1);
            this.entry.put("", this.entry.getBigDecimal("").subtract(invCpsQtyTuple.item1));
            this.entry.put("", invCpsQtyTuple.item2);
            this.entry.put("", this.entry.getBigDecimal("").subtract(invCpsQtyTuple.item2));
        }

        // Indexes topList records supplied by a collaborative order under their supply bill id, so
        // the chain walk further down can find the order that a record's billid demands.
        Map<String, JSONObject> topCollMap = new HashMap<>(topList.size());
        for (int i = 0; i < topList.size(); i++) {
            JSONObject json = topList.getJSONObject(i);
            String supEntityType = ASSCreateMaterialDetailUtil.getSupEntityType(json);
            if ("mrp_collaborativeorder".equals(supEntityType)) {
                topCollMap.put(json.getString("supplybillid"), json);
            }
        }

        for (int i = 0; i < topList.size(); i++) {
            JSONObject jsonObject = topList.getJSONObject(i);

            String supplySourceEntity = jsonObject.getString("csupplysourceentity");
            String supplyTypeF7 = jsonObject.getString("csupplytypef7");
            // Supply type comes from csupplysourceentity, falling back to csupplytypef7 when that
            // is blank.
            String supplyType = StringUtils.isNotBlank(supplySourceEntity) ? supplySourceEntity : supplyTypeF7;

            // Records supplied by a collaborative order add nothing to demandqty.
            if (!"mrp_collaborativeorder".equals(supplyType)) {
                this.entry.put("demandqty", this.entry.getBigDecimal("demandqty").add(jsonObject.getBigDecimal("crequireqty")));
            }
            jsonObject.put("clevel", level);
            Boolean isCalcKeyPart = MRPUtil.convert(jsonObject.getBoolean(IS_CALC_KEY_PART), false);
            // Records without an isshortage marker count their supply: a cached order-supply hit
            // gives quantity, date and require quantity; otherwise csupplyqty is used.
            if (jsonObject.get("isshortage") == null) {
                String materialId = jsonObject.getString("cmaterial");// 物料
                String supplyId = jsonObject.getString("supplybillid");// 供应单据id
                String supplyEntryId = jsonObject.getString("supplybillentryid");// 供应单据分录id
                String requireId = jsonObject.getString("billid");// 需求单据id
                String requireEntryId = jsonObject.getString("billentryid");// 需求单据分录id

                // Same key formula as getOrderSupplyFromCache, so the lookup matches the batch
                // read.
                String cacheKey = String.format("",
                        materialId,
                        supplyId,
                        supplyEntryId,
                        requireId,
                        requireEntryId);

                if (ordeSupply.get(cacheKey) != null) {
                    Object[] arr = ordeSupply.get(cacheKey);
                    BigDecimal qty = (BigDecimal) arr[0];
                    Date date = (Date) arr[1];
                    BigDecimal requireCpsQty = (BigDecimal) arr[2];
                    this.entry.put("", this.entry.getBigDecimal("").add(qty));
                    this.entry.put("", this.entry.getBigDecimal("").add(qty));
                    // The entry date only moves later, and only for a positive quantity with a
                    // date.
                    if (qty.compareTo(BigDecimal.ZERO) > 0 && date != null) {
                        if (this.entry.getDate("cpsdate") == null) {
                            this.entry.put("cpsdate", date);
                        } else if (date.after(this.entry.getDate("cpsdate"))) {
                            this.entry.put("cpsdate", date);
                        }

                    }
                    jsonObject.put("", qty);
                    jsonObject.put("ccpsdate", date);

                    this.entry.put("", this.entry.getBigDecimal("").add(requireCpsQty));
                    this.entry.put("", this.entry.getBigDecimal("").add(requireCpsQty));
                    jsonObject.put("crequirecpsqty", requireCpsQty);
                } else {
                    // Without a cache hit the record's csupplyqty, zero when absent, is added to
                    // the entry totals.
                    BigDecimal qty = MRPUtil.convert(jsonObject.getBigDecimal("csupplyqty"), BigDecimal.ZERO);
                    this.entry.put("", this.entry.getBigDecimal("").add(qty));
                    String supEntityType = ASSCreateMaterialDetailUtil.getSupEntityType(jsonObject);

                    if ("im_inv_realbalance".equals(supEntityType)) {
                        this.entry.put("", this.entry.getBigDecimal("").add(qty));
                    } else {
                        this.entry.put("", this.entry.getBigDecimal("").add(qty));
                    }
                    jsonObject.put("", qty);
                    Date jsonRequireDate = jsonObject.getDate("crequiredate");
                    Date jsonSupplyDate = jsonObject.getDate("csupplydate");
                    // Inventory is dated by the earlier of required and supply dates, other supply
                    // by its supply date. Example: required day 5 with inventory supply day 2
                    // gives day 2.
                    Date minReqSupDate = DateUtils.getMinDate(jsonRequireDate, jsonSupplyDate);
                    // 非关键件，则取需求日期
                    if (isKeyPart && !isCalcKeyPart) {
                        // An excluded record in key-part mode sets both dates to its required
                        // date, replacing the entry date outright instead of taking the later one.
                        this.entry.put("cpsdate", jsonRequireDate);
                        jsonObject.put("ccpsdate", jsonRequireDate);
                    } else {
                        if ("im_inv_realbalance".equals(supEntityType)) {
                            if (this.entry.getDate("cpsdate") == null || (minReqSupDate != null && this.entry.getDate("cpsdate").before(minReqSupDate))) {
                                this.entry.put("cpsdate", minReqSupDate);
                            }
                            jsonObject.put("ccpsdate", minReqSupDate);
                        } else {
                            if (this.entry.getDate("cpsdate") == null || (jsonSupplyDate != null && this.entry.getDate("cpsdate").before(jsonSupplyDate))) {
                                this.entry.put("cpsdate", jsonSupplyDate);
                            }
                            jsonObject.put("ccpsdate", jsonSupplyDate);
                        }
                    }
                    // Require-CPS counts inventory always, and other supply only when excluded in
                    // key-part mode or arriving on or before the required date. Example: required
                    // day 10 with supply day 8 counts; supply day 12 does not.
                    if ("im_inv_realbalance".equals(supEntityType)) {
                        this.entry.put("", this.entry.getBigDecimal("").add(qty));
                        this.entry.put("", this.entry.getBigDecimal("").add(qty));
                        jsonObject.put("crequirecpsqty", qty);
                    } else if ((isKeyPart && !isCalcKeyPart) || (jsonObject.getDate("crequiredate") != null && jsonObject.getDate("csupplydate") != null && !jsonObject.getDate("crequiredate").before(jsonObject.getDate("csupplydate")))) {
                        this.entry.put("", this.entry.getBigDecimal("").add(qty));
                        this.entry.put("", this.entry.getBigDecimal("").add(qty));
                        jsonObject.put("crequirecpsqty", qty);
                    }
                }
                // For orders the shortage flag is set without a date check; otherwise a supply
                // date after the required date, or no supply date, records a shortage of the full
                // crequireqty.
                if (isOrder) {
                    jsonObject.put("cisshortage", "");
                } else {
                    if (jsonObject.getDate("csupplydate") != null && !jsonObject.getDate("csupplydate").after(jsonObject.getDate("crequiredate"))) {
                        jsonObject.put("cisshortage", "");
                    } else {
                        jsonObject.put("cisshortage", "");
                        jsonObject.put("cshortagetype", "");
                        jsonObject.put("cshortageqty", jsonObject.getBigDecimal("crequireqty"));
                    }
                }

            } else {
                // A record already flagged isshortage is marked short by its whole required
                // quantity before any CPS is assigned to it.
                jsonObject.put("cisshortage", "");
                jsonObject.put("cshortagetype", "");
                jsonObject.put("cshortageqty", jsonObject.getBigDecimal("crequireqty"));

                String supEntityType = ASSCreateMaterialDetailUtil.getSupEntityType(jsonObject);
                // Excluded key-part records take their csupplyqty and required date; unless
                // supplied by a collaborative order, they also add to the entry totals and set the
                // entry date outright.
                if (isKeyPart && !isCalcKeyPart) {
                    BigDecimal qty = MRPUtil.convert(jsonObject.getBigDecimal("csupplyqty"), BigDecimal.ZERO);
                    Date jsonRequireDate = jsonObject.getDate("crequiredate");
                    jsonObject.put("", qty);
                    jsonObject.put("ccpsdate", jsonRequireDate);

                    jsonObject.put("crequirecpsqty", qty);
                    if (!"mrp_collaborativeorder".equals(supEntityType)) {
                        this.entry.put("", this.entry.getBigDecimal("").add(qty));
                        this.entry.put("", this.entry.getBigDecimal("").add(qty));
                        this.entry.put("cpsdate", jsonRequireDate);

                        this.entry.put("", this.entry.getBigDecimal("").add(qty));
                        this.entry.put("", this.entry.getBigDecimal("").add(qty));
                    }
                } else {
                    // Otherwise a positive child aggregate is assigned, capped at the record's
                    // required quantity. Example: aggregate 30 and crequireqty 50 give 30;
                    // aggregate 80 gives 50. The require-CPS quantity is capped the same way.
                    if (entryCpsQty.compareTo(BigDecimal.ZERO) > 0 && !"mrp_collaborativeorder".equals(supEntityType)) {
                        BigDecimal demandqty = jsonObject.getBigDecimal("crequireqty");
                        if (entryCpsQty.compareTo(demandqty) >= 0) {
                            jsonObject.put("", demandqty);
                            jsonObject.put("ccpsdate", entryCpsDate);
                        } else {
                            jsonObject.put("", entryCpsQty);
                            jsonObject.put("ccpsdate", entryCpsDate);
                        }
                        if (entryRequireCpsQty.compareTo(demandqty) >= 0) {
                            jsonObject.put("crequirecpsqty", demandqty);
                        } else {
                            jsonObject.put("crequirecpsqty", entryRequireCpsQty);
                        }
                    }
                }
            }
            // 非关键件无需分配，否则需要将关联的协同订单进行分配CPS
            if (!isKeyPart || isCalcKeyPart) {
                // When this record's demand is a collaborative order but its supply is not, its
                // CPS and require-CPS climb the chain of collaborative orders: each hop finds the
                // order by the current record's billid, adds the quantities, moves its date later,
                // and continues with that order's own demand.
                String demandBillF7 = jsonObject.getString("demandbillf7");
                String supEntityType = ASSCreateMaterialDetailUtil.getSupEntityType(jsonObject);
                // 需求是协同订单，且供应不是协同订单
                if ("mrp_collaborativeorder".equals(demandBillF7) && !"mrp_collaborativeorder".equals(supEntityType)) {
                    BigDecimal topCpsQty = MRPUtil.convert(jsonObject.getBigDecimal(""), BigDecimal.ZERO);
                    BigDecimal topRequireCpsQty = MRPUtil.convert(jsonObject.getBigDecimal("crequirecpsqty"), BigDecimal.ZERO);
                    JSONObject loopJson = jsonObject;
                    String loopDemandBillF7 = demandBillF7;
                    while ("mrp_collaborativeorder".equals(loopDemandBillF7)) {
                        String billId = loopJson.getString("billid");
                        JSONObject collJson = topCollMap.get(billId);
                        // The walk stops when the demanded order is not among the topList
                        // collaborative-supply records, or when an order's own demand is not a
                        // collaborative order.
                        if (collJson == null) {
                            break;
                        }
                        BigDecimal collCpsQty = MRPUtil.convert(collJson.getBigDecimal(""), BigDecimal.ZERO);
                        collJson.put("", collCpsQty.add(topCpsQty));

                        Date collCpsDate = collJson.getDate("ccpsdate");
                        Date topCpsDate = loopJson.getDate("ccpsdate");
                        if (collCpsDate == null || topCpsDate != null && collCpsDate.before(topCpsDate)) {
                            collJson.put("ccpsdate", topCpsDate);
                        }

                        Date collRequireDate = collJson.getDate("crequiredate");
                        Date topSupplyDate = loopJson.getDate("csupplydate");
                        BigDecimal collRequireCpsQty = MRPUtil.convert(collJson.getBigDecimal("crequirecpsqty"), BigDecimal.ZERO);
                        // Require-CPS is added only when the collaborative order's required date
                        // is on or after the supplying record's supply date.
                        if (collRequireDate != null && topSupplyDate != null && !collRequireDate.before(topSupplyDate)) {
                            collJson.put("crequirecpsqty", collRequireCpsQty.add(topRequireCpsQty));
                        }
                        loopJson = collJson;
                        loopDemandBillF7 = collJson.getString("demandbillf7");
                    }
                }
            }

            // Classification applies to records whose shortage flag equals the value tested here;
            // the four branches separate a supply type matching the localized resource text,
            // inventory, supply capacity and everything else.
            if ("".equals(jsonObject.getString("cisshortage"))) {
                String supEntityType = ASSCreateMaterialDetailUtil.getSupEntityType(jsonObject);
                if ((ResManager.loadKDString("", "ASSCreateMaterailDetailStep_2", "mmc-mrp-mservice-controlnode", new Object[0]).equals(jsonObject.getString("csupplytype")))) {
                    jsonObject.put("ccpstype", "");
                    jsonObject.put("csupplyeenumstype", "");
                } else if ("im_inv_realbalance".equals(supEntityType)) {
                    jsonObject.put("ccpstype", "");
                    jsonObject.put("csupplyeenumstype", "");
                } else if ("mrp_supcapacity".equals(supEntityType)) {
                    jsonObject.put("ccpstype", "");
                    jsonObject.put("csupplyeenumstype", "");
                } else {
                    jsonObject.put("ccpstype", "");
                    jsonObject.put("csupplyeenumstype", "");
                }
            }
            // Each top record is added after its processing, ahead of any child.
            subEntrys.add(jsonObject);
        }
        // Children follow the top records; caculateUnitRate and calculateCps have already filled
        // their fields.
        subEntrys.addAll(childList);

        // Filtering and renumbering run last so that every CPS step has seen the full set of
        // records.
        if (isKeyPart && outputKeyPartOnly) {
            removeNoKeyPartAndRestoreLevel(dataMap, topBomId, isOrder);
        }
    }

    /**
     * 移除非关键件，并恢复关键件的层级编号
     */
    private void removeNoKeyPartAndRestoreLevel(Map<String, Map<String, Map<String, Map<String, Map<String, List<JSONObject>>>>>> dataMap, String topBomId, boolean isOrder) {
        // 移除非关键件
        Iterator<JSONObject> iterator = subEntrys.iterator();
        // Drops every output record, top or child, whose isCalcKeyPart is not true.
        while (iterator.hasNext()) {
            JSONObject json = iterator.next();
            Boolean isCalcKeyPart = MRPUtil.convert(json.getBoolean(IS_CALC_KEY_PART), false);
            if (!isCalcKeyPart) {
                iterator.remove();
            }
        }

        // Renumbers the surviving key parts without gaps. Example: direct children at 1.1 (no key
        // part) and 1.2 (key part) leave the key part at 1.1. The counter here continues across
        // requirement source bills instead of restarting per bill.
        String level = "0";
        if (isOrder) {
            level = "1";
        }
        int cLevelIndex = 1;
        for (Map.Entry<String, Map<String, Map<String, Map<String, Map<String, List<JSONObject>>>>>> reqSourceBillNoEntry : dataMap.entrySet()) {
            Map<String, Map<String, Map<String, Map<String, List<JSONObject>>>>> bomMap = reqSourceBillNoEntry.getValue();
            Map<String, Map<String, Map<String, List<JSONObject>>>> replaceMap = bomMap.get(topBomId);
            if (replaceMap == null || replaceMap.isEmpty()) {
                continue;
            }
            for (Map.Entry<String, Map<String, Map<String, List<JSONObject>>>> replaceEntry : replaceMap.entrySet()) {
                Map<String, Map<String, List<JSONObject>>> replacePriorityMap = replaceEntry.getValue();
                for (Map.Entry<String, Map<String, List<JSONObject>>> replacePriorityEntry : replacePriorityMap.entrySet()) {
                    Map<String, List<JSONObject>> materialMap = replacePriorityEntry.getValue();
                    for (List<JSONObject> materialList : materialMap.values()) {
                        // A material list is kept or skipped as a whole by its first record's
                        // flag.
                        Boolean isCalcKeyPart = MRPUtil.convert(materialList.get(0).getBoolean(IS_CALC_KEY_PART), false);
                        if (!isCalcKeyPart) {
                            continue;
                        }
                        String cLevel = level + "." + (cLevelIndex++);
                        for (JSONObject json : materialList) {
                            json.put("clevel", cLevel);

                            // 递归处理下级
                            String bomId = json.getString("cparentbomid");
                            // A record whose cparentbomid names a BOM in the same bill's map has
                            // that sub-BOM renumbered under its own new level.
                            if (StringUtils.isNotBlank(bomId) && bomMap.get(bomId) != null) {
                                restoreKeyPartLevel(bomMap, bomId, cLevel);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Renumbers a sub-BOM's key parts under pLevel with a counter of its own, recursing further
     * down. Example: under pLevel 1.2 the first kept material becomes 1.2.1. Lists are kept or
     * skipped by their first record, as in the caller.
     */
    private void restoreKeyPartLevel(Map<String, Map<String, Map<String, Map<String, List<JSONObject>>>>> bomMap, String pBomId, String pLevel) {
        Map<String, Map<String, Map<String, List<JSONObject>>>> replaceMap = bomMap.get(pBomId);
        if (replaceMap == null || replaceMap.isEmpty()) {
            return;
        }
        int cLevelIndex = 1;
        for (Map.Entry<String, Map<String, Map<String, List<JSONObject>>>> replaceEntry : replaceMap.entrySet()) {
            Map<String, Map<String, List<JSONObject>>> replacePriorityMap = replaceEntry.getValue();
            for (Map.Entry<String, Map<String, List<JSONObject>>> replacePriorityEntry : replacePriorityMap.entrySet()) {
                Map<String, List<JSONObject>> materialMap = replacePriorityEntry.getValue();
                for (List<JSONObject> materialList : materialMap.values()) {
                    Boolean isCalcKeyPart = MRPUtil.convert(materialList.get(0).getBoolean(IS_CALC_KEY_PART), false);
                    if (!isCalcKeyPart) {
                        continue;
                    }
                    String cLevel = pLevel + "." + (cLevelIndex++);
                    for (JSONObject json : materialList) {
                        json.put("clevel", cLevel);

                        // 递归处理下级
                        String bomId = json.getString("cparentbomid");
                        if (StringUtils.isNotBlank(bomId) && bomMap.get(bomId) != null) {
                            restoreKeyPartLevel(bomMap, bomId, cLevel);
                        }
                    }
                }
            }
        }
    }

    /**
     * 优先取缺料且有PTO依赖来源号的上层记录，否则取顶层记录
     *
     * @param topJson
     * @param topList
     * @return
     */
    private JSONObject findTopJsonToCalcChild(JSONObject topJson, JSONArray topList) {
        // Picks the first topList record that is flagged isshortage and has a non-blank
        // ptodependsourceno; with none, or a null or empty topList, topJson is used.
        if (topList == null || topList.isEmpty()) {
            return topJson;
        }
        for (int i = 0; i < topList.size(); i++) {
            JSONObject json = topList.getJSONObject(i);
            if (json.get("isshortage") != null) {
                String ptoDependSourceNo = json.getString("ptodependsourceno");
                if (StringUtils.isNotBlank(ptoDependSourceNo)) {
                    return json;
                }
            }
        }
        return topJson;
    }

    /**
     * Builds the cache key for every top and child record, collapsing duplicates in a set, and
     * reads them all from the order_cps_qty map in one mapMGet call; callers treat a missing value
     * as no cached supply.
     */
    private Map<String, Object[]> getOrderSupplyFromCache(MRPRedisStore dStore, JSONArray topList, List<JSONObject> childList) {
        Set<String> cacheKeySet = new HashSet<>(childList.size());
        for (int i = 0; i < topList.size(); i++) {
            JSONObject json = topList.getJSONObject(i);
            String materialId = json.getString("cmaterial");
            String supplyId = json.getString("supplybillid");
            String supplyEntryId = json.getString("supplybillentryid");
            String requireId = json.getString("billid");
            String requireEntryId = json.getString("billentryid");

            String cacheKey = String.format("",
                    materialId,
                    supplyId,
                    supplyEntryId,
                    requireId,
                    requireEntryId);
            cacheKeySet.add(cacheKey);
        }
        for (JSONObject json : childList) {
            String materialId = json.getString("cmaterial");
            String supplyId = json.getString("supplybillid");
            String supplyEntryId = json.getString("supplybillentryid");
            String requireId = json.getString("billid");
            String requireEntryId = json.getString("billentryid");

            String cacheKey = String.format("",
                    materialId,
                    supplyId,
                    supplyEntryId,
                    requireId,
                    requireEntryId);
            cacheKeySet.add(cacheKey);
        }
        return dStore.mapMGet("order_cps_qty", cacheKeySet.toArray(new String[0]));
    }

    /**
     * For a finished-product order, item1 is how many top units the direct children's inventory
     * can cover; item2 repeats the calculation over only the children carrying the boolean flag
     * tested in the loop.
     */
    private Tuple<BigDecimal, BigDecimal> calcOrderInvCps(String topBomId, List<JSONObject> childList, boolean isKeyPart) {
        // No children gives zero for both values.
        if (childList == null || childList.isEmpty()) {
            return Tuple.create(BigDecimal.ZERO, BigDecimal.ZERO);
        }
        // Only children whose cbomid equals topBomId take part, grouped by material.
        Map<String, List<JSONObject>> directChildMap = new HashMap<>(childList.size());
        for (JSONObject json : childList) {
            if (topBomId.equals(json.getString("cbomid"))) {
                String materialId = json.getString("cmaterial");
                directChildMap.computeIfAbsent(materialId, v -> new ArrayList<>()).add(json);
            }
        }
        BigDecimal invCpsQty = null;
        BigDecimal requireInvCpsQty = null;
        for (List<JSONObject> jsonList : directChildMap.values()) {
            BigDecimal childInvCpsQty = null;
            BigDecimal childRequireInvCpsQty = null;
            for (JSONObject json : jsonList) {
                Boolean isCalcKeyPart = MRPUtil.convert(json.getBoolean(IS_CALC_KEY_PART), false);
                if (isKeyPart && !isCalcKeyPart) {
                    continue;
                }
                // Non-inventory supply counts as zero, and the quantity is divided by usage to 12
                // decimals, half-up. Example: inventory 20 with cusage 2 covers 10 top units.
                BigDecimal invSupplyQty = MRPUtil.convert(json.getBigDecimal("csupplyqty"), BigDecimal.ZERO);
                String supEntityType = ASSCreateMaterialDetailUtil.getSupEntityType(json);
                if (!"im_inv_realbalance".equals(supEntityType)) {
                    invSupplyQty = BigDecimal.ZERO;
                }
                BigDecimal usage = json.getBigDecimal("cusage");
                // A missing usage is logged and treated as 1 so the division can go ahead.
                if (usage == null) {
                    logger.error("未取到用量，物料={}，需求来源号={}", json.getString("cmaterial"), json.getString("reqsourcebillno"));
                    usage = BigDecimal.ONE;
                }
                invSupplyQty = invSupplyQty.divide(usage, 12, RoundingMode.HALF_UP);
                // Records of one material add up.
                if (childInvCpsQty == null) {
                    childInvCpsQty = invSupplyQty;
                } else {
                    childInvCpsQty = childInvCpsQty.add(invSupplyQty);
                }

                Boolean pCpsCalc = MRPUtil.convert(json.getBoolean(""), false);
                if (pCpsCalc) {
                    if (childRequireInvCpsQty == null) {
                        childRequireInvCpsQty = invSupplyQty;
                    } else {
                        childRequireInvCpsQty = childRequireInvCpsQty.add(invSupplyQty);
                    }
                }

            }
            // A material whose records were all skipped in key-part mode contributes nothing; the
            // rest combine by minimum. Example: 10 units from one material and 3 from another give
            // 3.
            if (childInvCpsQty == null) {
                continue;
            }
            if (invCpsQty == null) {
                invCpsQty = childInvCpsQty;
            } else {
                invCpsQty = CPSUtil.min(invCpsQty, childInvCpsQty);
            }

            // A material with no flagged records contributes zero to the second value, which then
            // pulls its minimum to zero.
            childRequireInvCpsQty = childRequireInvCpsQty == null ? BigDecimal.ZERO : childRequireInvCpsQty;
            if (requireInvCpsQty == null) {
                requireInvCpsQty = childRequireInvCpsQty;
            } else {
                requireInvCpsQty = CPSUtil.min(requireInvCpsQty, childRequireInvCpsQty);
            }
        }

        invCpsQty = invCpsQty == null ? BigDecimal.ZERO : invCpsQty;
        requireInvCpsQty = requireInvCpsQty == null ? BigDecimal.ZERO : requireInvCpsQty;
        return Tuple.create(invCpsQty, requireInvCpsQty);
    }

    /**
     * 以锁树为单位，标识关键件，计算existkeypart属性和isCalcKeyPart属性
     *
     * @param dataMap   锁树数据集合
     */
    private void markKeyPart(String topBomId, JSONObject topJson, JSONArray topList, Map<String, Map<String, Map<String, Map<String, Map<String, List<JSONObject>>>>>> dataMap) {
        // existKeyPart accumulates over every requirement source bill and is applied at the end to
        // topJson and all topList records.
        boolean existKeyPart = false;
        for (Map.Entry<String, Map<String, Map<String, Map<String, Map<String, List<JSONObject>>>>>> reqSourceBillNoEntry : dataMap.entrySet()) {
            Map<String, Map<String, Map<String, Map<String, List<JSONObject>>>>> bomMap = reqSourceBillNoEntry.getValue();
            Map<String, Map<String, Map<String, List<JSONObject>>>> replaceMap = bomMap.get(topBomId);
            if (replaceMap == null || replaceMap.isEmpty()) {
                continue;
            }
            for (Map.Entry<String, Map<String, Map<String, List<JSONObject>>>> replaceEntry : replaceMap.entrySet()) {
                Map<String, Map<String, List<JSONObject>>> replacePriorityMap = replaceEntry.getValue();
                for (Map.Entry<String, Map<String, List<JSONObject>>> replacePriorityEntry : replacePriorityMap.entrySet()) {
                    Map<String, List<JSONObject>> materialMap = replacePriorityEntry.getValue();
                    for (List<JSONObject> materialList : materialMap.values()) {
                        boolean curMatExistKeyPart = false;
                        for (JSONObject json : materialList) {
                            Boolean isKeyPart = MRPUtil.convert(json.getBoolean("ciskeypart"), false);
                            String bomId = json.getString("cparentbomid");
                            // A child with its own sub-BOM in the same bill is flagged from a
                            // recursive scan of that sub-BOM; a leaf takes only its own
                            // ciskeypart.
                            if (StringUtils.isNotBlank(bomId) && bomMap.get(bomId) != null) {
                                boolean exist = existKeyPart(json, bomMap);
                                if (exist || isKeyPart) {
                                    existKeyPart = true;
                                }
                                if (exist) {
                                    curMatExistKeyPart = true;
                                }
                                json.put(IS_EXIST_KEY_PART, exist);
                                json.put(IS_CALC_KEY_PART, exist || isKeyPart);
                            } else {
                                if (isKeyPart) {
                                    existKeyPart = true;
                                }
                                json.put(IS_EXIST_KEY_PART, false);
                                json.put(IS_CALC_KEY_PART, isKeyPart);
                            }
                        }
                        // If any record of a material has key parts below, every record of that
                        // material is flagged, so the list acts as one unit later.
                        if (curMatExistKeyPart) {
                            for (JSONObject json : materialList) {
                                json.put(IS_EXIST_KEY_PART, true);
                                json.put(IS_CALC_KEY_PART, true);
                            }
                        }
                    }
                }
            }
        }
        Boolean topJsonIsKeyPart = MRPUtil.convert(topJson.getBoolean("ciskeypart"), false);
        // Top records count as key parts when they are flagged themselves or when any direct child
        // of the top BOM, or anything below one, is.
        topJson.put(IS_EXIST_KEY_PART, existKeyPart);
        topJson.put(IS_CALC_KEY_PART, topJsonIsKeyPart || existKeyPart);

        for (int i = 0; i < topList.size(); i++) {
            JSONObject json = topList.getJSONObject(i);
            Boolean isKeyPart = MRPUtil.convert(json.getBoolean("ciskeypart"), false);
            json.put(IS_EXIST_KEY_PART, existKeyPart);
            json.put(IS_CALC_KEY_PART, isKeyPart || existKeyPart);
        }
    }

    /**
     * 递归查找该物料以下是否包含关键件
     */
    private boolean existKeyPart(JSONObject json, Map<String, Map<String, Map<String, Map<String, List<JSONObject>>>>> bomMap) {
        // Returns true when any record in the sub-BOM is flagged ciskeypart or has such a
        // descendant, and along the way writes both flags on every record it visits, with the same
        // material-wide promotion as markKeyPart. A blank or unknown cparentbomid returns false.
        String bomId = json.getString("cparentbomid");
        if (StringUtils.isNotBlank(bomId) && bomMap.get(bomId) != null) {
            boolean existKeyPart = false;
            Map<String, Map<String, Map<String, List<JSONObject>>>> replaceMap = bomMap.get(bomId);
            for (Map.Entry<String, Map<String, Map<String, List<JSONObject>>>> replaceEntry : replaceMap.entrySet()) {
                Map<String, Map<String, List<JSONObject>>> replacePriorityMap = replaceEntry.getValue();
                for (Map<String, List<JSONObject>> materialMap : replacePriorityMap.values()) {
                    for (List<JSONObject> materialList : materialMap.values()) {
                        boolean curMatExistKeyPart = false;
                        for (JSONObject childJson : materialList) {
                            Boolean childIsKeyPart = MRPUtil.convert(childJson.getBoolean("ciskeypart"),
                                    false);
                            String childBomId = childJson.getString("cparentbomid");
                            if (StringUtils.isNotBlank(childBomId)
                                    && bomMap.get(childBomId) != null) {
                                boolean exist = existKeyPart(childJson, bomMap);
                                if (exist || childIsKeyPart) {
                                    existKeyPart = true;
                                }
                                if (exist) {
                                    curMatExistKeyPart = true;
                                }
                                childJson.put(IS_EXIST_KEY_PART, exist);
                                childJson.put(IS_CALC_KEY_PART, exist || childIsKeyPart);
                            } else {
                                if (childIsKeyPart) {
                                    existKeyPart = true;
                                }
                                childJson.put(IS_EXIST_KEY_PART, false);
                                childJson.put(IS_CALC_KEY_PART, childIsKeyPart);
                            }
                        }
                        if (curMatExistKeyPart) {
                            for (JSONObject childJson : materialList) {
                                childJson.put(IS_EXIST_KEY_PART, true);
                                childJson.put(IS_CALC_KEY_PART, true);
                            }
                        }
                    }
                }
            }
            return existKeyPart;
        } else {
            return false;
        }
    }

    /**
     * 计算这个物料当前层级与上层物料用量比，并且累加分配关联情况
     */
    private JSONObject caculateUnitRate(Map<String, Object[]> ordeSupply, BigDecimal parentQty,
                                        List<JSONObject> materialList, Map<String, Map<String, Map<String, Map<String, List<JSONObject>>>>> ptoDataMap
            , String level, boolean isKeyPart, Integer leadTime, Date requireDate) {
        // Returns null when the list cannot be rated; otherwise a JSON object with the key-part
        // flag, CPS and require-CPS quantities in parent units capped at parentQty, and a CPS date
        // shifted by leadTime days.
        BigDecimal totalQty = BigDecimal.ZERO;
        Map<String, JSONObject> parentJsonMap = new HashMap<>(materialList.size());
        Map<String, JSONObject> collJsonMap = new HashMap<>(materialList.size());
        String childLevel = "";
        boolean isKeyPartMaterial = false;

        // Bill ids demanded by collaborative orders in this list, used so a collaborative order's
        // quantity is counted once.
        Set<String> requireCollIdSet = new HashSet<>(materialList.size());
        for (JSONObject stock : materialList) {
            String demandBillF7 = stock.getString("demandbillf7");
            // 需求协同订单
            if ("mrp_collaborativeorder".equals(demandBillF7)) {
                requireCollIdSet.add(stock.getString("billid"));
            }
        }

        // totalQty sums crequireqty, except that a record supplied by a collaborative order
        // already demanded in this list is left out. Example: record A demanding order C1 for 10
        // and record B supplied by C1 for 10 add 10, not 20.
        for (JSONObject stock : materialList) {
            String supplyType = ASSCreateMaterialDetailUtil.getSupEntityType(stock);
            // 相同的协同订单供应，只计算一次需求数量
            if ("mrp_collaborativeorder".equals(supplyType)) {
                String collId = stock.getString("supplybillid");
                if (!requireCollIdSet.contains(collId)) {
                    totalQty = totalQty.add(stock.getBigDecimal("crequireqty"));
                }
            } else {
                totalQty = totalQty.add(stock.getBigDecimal("crequireqty"));
            }

            // 供应就是协同订单
            if ("mrp_collaborativeorder".equals(supplyType)) {
                String supplyBillId = stock.getString("supplybillid");
                collJsonMap.put(supplyBillId, stock);
            }

            // Levels already assigned are kept, so a record's level is set only the first time it
            // is rated.
            if (StringUtils.isBlank(stock.getString("clevel"))) {
                stock.put("clevel", level);
            }

            Boolean isCalcKeyPart = MRPUtil.convert(stock.getBoolean(IS_CALC_KEY_PART), false);
            if (isCalcKeyPart) {
                isKeyPartMaterial = true;
            }

            // 缺料记录：按PTO依赖来源号记录父级，并取其层级
            if (stock.get("isshortage") != null) {
                // Shortage records with a PTO depend source number become parents for the PTO
                // recursion below; childLevel takes the clevel of the last shortage record seen,
                // whether or not it has that number.
                String ptoDependSourceNo = stock.getString("ptodependsourceno");
                if (StringUtils.isNotBlank(ptoDependSourceNo)) {
                    parentJsonMap.put(ptoDependSourceNo, stock);
                }
                childLevel = stock.getString("clevel");
            }
        }

        // A zero parent quantity would make the ratio division fail and a non-positive total gives
        // no ratio, so both log and return null, which callers skip.
        if (parentQty.compareTo(BigDecimal.ZERO) == 0) {
            String reqSourceBillNo = materialList.isEmpty() ? "" : materialList.get(0).getString("reqsourcebillno");
            String materialId = materialList.isEmpty() ? "" : materialList.get(0).getString("cmaterial");
            logger.error("", reqSourceBillNo, materialId, level);
            return null;
        }
        if (totalQty.compareTo(BigDecimal.ZERO) <= 0) {
            String reqSourceBillNo = materialList.isEmpty() ? "" : materialList.get(0).getString("reqsourcebillno");
            String materialId = materialList.isEmpty() ? "" : materialList.get(0).getString("cmaterial");
            logger.error("", reqSourceBillNo, materialId, level);
            return null;
        }

        BigDecimal cpsQty = BigDecimal.ZERO;
        Date cpsDate = null;
        BigDecimal requireCpsQty = BigDecimal.ZERO;

        // Default usage ratio of this material to its parent. Example: total required 20 against a
        // parent quantity of 5 gives 4.
        BigDecimal unitRate = totalQty.divide(parentQty, 12, RoundingMode.HALF_UP);

        for (JSONObject stock : materialList) {

            // A missing cusage is filled with the ratio, or for a replace plan other than 0 with a
            // per-record value; an existing cusage replaces the ratio. unitRate is overwritten per
            // record, so the final division uses the value left by the last record.
            if (stock.get("cusage") == null) {
                String replaceData = stock.getString("creplacedata");
                if (!"0".equals(replaceData)) {
                    unitRate = stock.getBigDecimal("");
                }
                stock.put("cusage", unitRate);
            } else {
                unitRate = stock.getBigDecimal("cusage");
            }

            // calculateCps runs for every record so each gets its CPS fields and shortage flags,
            // but in key-part mode an excluded record's returned totals are discarded; the running
            // quantity, date and require quantity are passed in and returned.
            JSONObject returnData = calculateCps(stock, ordeSupply, cpsQty, cpsDate, requireCpsQty, leadTime, requireDate, isKeyPart);

            Boolean isCalcKeyPart = MRPUtil.convert(stock.getBoolean(IS_CALC_KEY_PART), false);
            if (isKeyPart && !isCalcKeyPart) {
                continue;
            }

            cpsQty = returnData.getBigDecimal("");
            cpsDate = returnData.getDate("cpsdate");
            requireCpsQty = returnData.getBigDecimal("requirecpsqty");
        }

        BigDecimal cQty = null;
        Date cDate = null;
        BigDecimal cRequireQty = null;
        // For each PTO parent, its children in ptoDataMap are rated recursively against that
        // parent's own required quantity, lead time and required date, and numbered below
        // childLevel.
        if (!parentJsonMap.isEmpty()) {
            for (Map.Entry<String, JSONObject> parentJsonEntry : parentJsonMap.entrySet()) {
                String ptoDependSourceNo = parentJsonEntry.getKey();
                JSONObject parentJson = parentJsonEntry.getValue();
                BigDecimal parentRequireQty = parentJson.getBigDecimal("crequireqty");
                Date parentRequireDate = parentJson.getDate("crequiredate");
                Integer parentLeadTime = parentJson.getInteger("cleadtime");

                BigDecimal ptoCpsQty = null;
                Date ptoCpsDate = null;
                BigDecimal ptoRequireCpsQty = null;
                int cLevelIndex = 1;
                Map<String, Map<String, Map<String, List<JSONObject>>>> replaceMap = ptoDataMap.get(ptoDependSourceNo);
                if (replaceMap == null || replaceMap.isEmpty()) {
                    continue;
                }
                for (Map.Entry<String, Map<String, Map<String, List<JSONObject>>>> replaceEntry : replaceMap.entrySet()) {
                    BigDecimal replaceCpsQty = null;
                    Date replaceCpsDate = null;
                    BigDecimal replaceRequireCpsQty = null;
                    String replaceDataId = replaceEntry.getKey();
                    Map<String, Map<String, List<JSONObject>>> replacePriorityMap = replaceEntry.getValue();
                    for (Map.Entry<String, Map<String, List<JSONObject>>> replacePriorityEntry : replacePriorityMap.entrySet()) {
                        BigDecimal replacePriorityCpsQty = null;
                        Date replacePriorityCpsDate = null;
                        BigDecimal replacePriorityRequireCpsQty = null;
                        Map<String, List<JSONObject>> materialMap = replacePriorityEntry.getValue();
                        for (List<JSONObject> list : materialMap.values()) {
                            if (list.isEmpty()) {
                                continue;
                            }
                            // Example: with childLevel 1.2 the PTO children become 1.2.1, 1.2.2
                            // and so on.
                            String cLevel = childLevel + "." + (cLevelIndex++);
                            JSONObject childCpsJson = caculateUnitRate(ordeSupply, parentRequireQty, list,
                                    ptoDataMap, cLevel, isKeyPart, parentLeadTime, parentRequireDate);
                            if (childCpsJson == null) {
                                continue;
                            }
                            Boolean isCalcKeyPart = MRPUtil.convert(childCpsJson.getBoolean(IS_CALC_KEY_PART), false);
                            if (isKeyPart && !isCalcKeyPart) {
                                continue;
                            }
                            if (replacePriorityCpsQty == null) {
                                replacePriorityCpsQty = childCpsJson.getBigDecimal("");
                            } else {
                                replacePriorityCpsQty = CPSUtil.min(replacePriorityCpsQty, childCpsJson.getBigDecimal(""));
                            }
                            // Unlike the constructor, the zero check here also runs after the
                            // first assignment, so a zero first result already clears the date.
                            if (BigDecimal.ZERO.compareTo(replacePriorityCpsQty) == 0) {
                                replacePriorityCpsDate = null;
                            } else if (replacePriorityCpsDate == null || childCpsJson.getDate("cpsdate") != null && replacePriorityCpsDate.before(childCpsJson.getDate("cpsdate"))) {
                                replacePriorityCpsDate = childCpsJson.getDate("cpsdate");
                            }
                            if (replacePriorityRequireCpsQty == null) {
                                replacePriorityRequireCpsQty = childCpsJson.getBigDecimal("requirecpsqty");
                            } else {
                                replacePriorityRequireCpsQty = CPSUtil.min(replacePriorityRequireCpsQty, childCpsJson.getBigDecimal("requirecpsqty"));
                            }
                        }
                        if (replacePriorityCpsQty == null || replacePriorityRequireCpsQty == null) {
                            continue;
                        }
                        // Replace plans other than 0 sum their priority groups; plan 0 takes the
                        // minimum, as in the constructor.
                        if (!"0".equals(replaceDataId)) {
                            replaceCpsQty = replaceCpsQty == null ? BigDecimal.ZERO : replaceCpsQty;
                            replaceRequireCpsQty = replaceRequireCpsQty == null ? BigDecimal.ZERO : replaceRequireCpsQty;
                            replaceCpsQty = replaceCpsQty.add(replacePriorityCpsQty);

                            if (replaceCpsDate == null || replacePriorityCpsDate != null && replaceCpsDate.before
                                    (replacePriorityCpsDate)) {
                                replaceCpsDate = replacePriorityCpsDate;
                            }

                            replaceRequireCpsQty = replaceRequireCpsQty.add(replacePriorityRequireCpsQty);
                        } else {
                            if (replaceCpsQty == null) {
                                replaceCpsQty = replacePriorityCpsQty;
                            } else {
                                replaceCpsQty = CPSUtil.min(replaceCpsQty, replacePriorityCpsQty);
                            }
                            if (BigDecimal.ZERO.compareTo(replaceCpsQty) == 0) {
                                replaceCpsDate = null;
                            } else if (replaceCpsDate == null || (replacePriorityCpsDate != null && replaceCpsDate.before(replacePriorityCpsDate))) {
                                replaceCpsDate = replacePriorityCpsDate;
                            }
                            if (replaceRequireCpsQty == null) {
                                replaceRequireCpsQty = replacePriorityRequireCpsQty;
                            } else {
                                replaceRequireCpsQty = CPSUtil.min(replaceRequireCpsQty, replacePriorityRequireCpsQty);
                            }
                        }
                    }
                    if (replaceCpsQty == null || replaceRequireCpsQty == null) {
                        continue;
                    }
                    if (ptoCpsQty == null) {
                        ptoCpsQty = replaceCpsQty;
                        ptoCpsDate = replaceCpsDate;
                    } else {
                        ptoCpsQty = CPSUtil.min(ptoCpsQty, replaceCpsQty);
                        if (BigDecimal.ZERO.compareTo(ptoCpsQty) == 0) {
                            ptoCpsDate = null;
                        } else if (ptoCpsDate == null || (replaceCpsDate != null && ptoCpsDate.before(replaceCpsDate))) {
                            ptoCpsDate = replaceCpsDate;
                        }
                    }
                    if (ptoRequireCpsQty == null) {
                        ptoRequireCpsQty = replaceRequireCpsQty;
                    } else {
                        ptoRequireCpsQty = CPSUtil.min(ptoRequireCpsQty, replaceRequireCpsQty);
                    }
                }
                if (ptoCpsQty == null || ptoRequireCpsQty == null) {
                    continue;
                }
                // Different PTO parents add together instead of taking a minimum, and the date is
                // the latest of them.
                if (cQty == null) {
                    cQty = ptoCpsQty;
                    cDate = ptoCpsDate;
                } else {
                    cQty = cQty.add(ptoCpsQty);
                    if (cDate == null || (ptoCpsDate != null && cDate.before(ptoCpsDate))) {
                        cDate = ptoCpsDate;
                    }
                }

                if (cRequireQty == null) {
                    cRequireQty = ptoRequireCpsQty;
                } else {
                    cRequireQty = cRequireQty.add(ptoRequireCpsQty);
                }

                // A positive PTO result is written back to the parent shortage record, capped at
                // its crequireqty; the require-CPS is capped the same way.
                if (ptoCpsQty.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal demandQty = parentJson.getBigDecimal("crequireqty");
                    if (ptoCpsQty.compareTo(demandQty) >= 0) {
                        parentJson.put("", demandQty);
                        parentJson.put("ccpsdate", ptoCpsDate);
                    } else {
                        parentJson.put("", ptoCpsQty);
                        parentJson.put("ccpsdate", ptoCpsDate);
                    }
                    if (ptoRequireCpsQty.compareTo(demandQty) >= 0) {
                        parentJson.put("crequirecpsqty", demandQty);
                    } else {
                        parentJson.put("crequirecpsqty", ptoRequireCpsQty);
                    }
                }
            }
        }

        // 将CPS分配到关联的协同订单
        Boolean isCalcKeyPart = MRPUtil.convert(materialList.get(0).getBoolean(IS_CALC_KEY_PART), false);
        // Same collaborative-order chain walk as in the constructor, but the orders come from this
        // list's collaborative-supply records, and the whole list is skipped when its first record
        // is excluded in key-part mode.
        if (!isKeyPart || isCalcKeyPart) {
            for (JSONObject json : materialList) {
                String demandBillF7 = json.getString("demandbillf7");
                String supEntityType = ASSCreateMaterialDetailUtil.getSupEntityType(json);
                if (!"mrp_collaborativeorder".equals(demandBillF7) || "mrp_collaborativeorder".equals(supEntityType)) {
                    continue;
                }

                BigDecimal jsonCpsQty = MRPUtil.convert(json.getBigDecimal(""), BigDecimal.ZERO);
                BigDecimal jsonRequireCpsQty = MRPUtil.convert(json.getBigDecimal("crequirecpsqty"), BigDecimal.ZERO);

                JSONObject loopJson = json;
                String loopDemandBillF7 = demandBillF7;
                while ("mrp_collaborativeorder".equals(loopDemandBillF7)) {
                    String billId = loopJson.getString("billid");
                    JSONObject collJson = collJsonMap.get(billId);
                    if (collJson == null) {
                        break;
                    }
                    BigDecimal collCpsQty = MRPUtil.convert(collJson.getBigDecimal(""), BigDecimal.ZERO);
                    collJson.put("", collCpsQty.add(jsonCpsQty));
                    Date collCpsDate = collJson.getDate("ccpsdate");
                    Date jsonCpsDate = loopJson.getDate("ccpsdate");
                    if (collCpsDate == null || jsonCpsDate != null && collCpsDate.before(jsonCpsDate)) {
                        collJson.put("ccpsdate", jsonCpsDate);
                    }
                    Date collRequireDate = collJson.getDate("crequiredate");
                    Date jsonSupplyDate = loopJson.getDate("csupplydate");
                    BigDecimal collRequireCpsQty = MRPUtil.convert(collJson.getBigDecimal("crequirecpsqty"), BigDecimal.ZERO);
                    if (collRequireDate != null && jsonSupplyDate != null && !collRequireDate.before(jsonSupplyDate)) {
                        collJson.put("crequirecpsqty", collRequireCpsQty.add(jsonRequireCpsQty));
                    }
                    loopJson = collJson;
                    loopDemandBillF7 = collJson.getString("demandbillf7");
                }
            }
        }

        // The key-part flag is true when any record of the list is flagged.
        JSONObject returnData = new JSONObject();
        returnData.put(IS_CALC_KEY_PART, isKeyPartMaterial);
        // Own supply plus PTO results, divided by the usage ratio and capped at parentQty.
        // Example: 30 plus 10 with ratio 4 gives 10; a parentQty of 8 caps it to 8.
        cpsQty = cpsQty.add(MRPUtil.convert(cQty, BigDecimal.ZERO));
        cpsQty = cpsQty.divide(unitRate, 12, RoundingMode.HALF_UP);
        returnData.put("", cpsQty.compareTo(parentQty) > 0 ? parentQty : cpsQty);

        requireCpsQty = requireCpsQty.add(MRPUtil.convert(cRequireQty, BigDecimal.ZERO));
        requireCpsQty = requireCpsQty.divide(unitRate, 12, RoundingMode.HALF_UP);
        returnData.put("requirecpsqty", requireCpsQty.compareTo(parentQty) > 0 ? parentQty : requireCpsQty);

        // The date is cleared when the uncapped quantity is zero; otherwise the later of the own
        // and PTO dates is taken.
        if (cpsQty.compareTo(BigDecimal.ZERO) == 0) {
            returnData.put("cpsdate", null);
        } else {
            if (cDate == null && cpsDate == null) {
                returnData.put("cpsdate", null);
            } else if (cDate != null && cpsDate != null) {
                if (cDate.after(cpsDate)) {
                    returnData.put("cpsdate", cDate);
                } else {
                    returnData.put("cpsdate", cpsDate);
                }
            } else if (cDate == null) {
                returnData.put("cpsdate", cpsDate);
            } else {
                returnData.put("cpsdate", cDate);
            }
        }
        // 加上提前期
        Calendar ins = Calendar.getInstance();
        // The lead time in days is added to the resulting date, if any. Example: day 7 with lead
        // time 2 becomes day 9.
        if (returnData.getDate("cpsdate") != null) {
            ins.setTime(returnData.getDate("cpsdate"));
            ins.add(Calendar.DATE, leadTime);
            returnData.put("cpsdate", ins.getTime());
        }

        return returnData;
    }

    /**
     * Returns the live entry object held by this instance.
     */
    public JSONObject getEntry() {
        return entry;
    }

    /**
     * Returns the live output list, already filtered when only key parts are output.
     */
    public List<JSONObject> getSubEntrys() {
        return subEntrys;
    }

    /**
     * Rates one record: fills its CPS, date, require-CPS and shortage fields, and returns the
     * running totals passed in, increased by this record's contribution.
     */
    private JSONObject calculateCps(JSONObject stock, Map<String, Object[]> ordeSupply, BigDecimal cpsQty,
            Date cpsDate, BigDecimal requireCpsQty, Integer parentLeadTime, Date parentRequireDate, boolean isKeyPart) {
        // cpsQty, cpsDate, requireCpsQty
        JSONObject returnData = new JSONObject();
        Date cSupplyDate = stock.getDate("csupplydate");
        Date cRequireDate = stock.getDate("crequiredate");
        Date minReqSupDate = DateUtils.getMinDate(cSupplyDate, cRequireDate);

        String supEntityType = ASSCreateMaterialDetailUtil.getSupEntityType(stock);
        // pcpsdate is the supply date, or for inventory the earlier of supply and required dates,
        // plus the parent lead time in days.
        Date pCpsDate = null;
        if ("im_inv_realbalance".equals(supEntityType)) {
            if (minReqSupDate != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(minReqSupDate);
                c.add(Calendar.DATE, parentLeadTime);
                pCpsDate = c.getTime();
            }
        } else {
            if (cSupplyDate != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(cSupplyDate);
                c.add(Calendar.DATE, parentLeadTime);
                pCpsDate = c.getTime();
            }
        }
        stock.put("pcpsdate", pCpsDate);

        // The record counts toward require-CPS only when the parent's required date is on or after
        // pcpsdate. Example: supply day 3 plus lead time 2 gives day 5; a parent required on day 6
        // qualifies, one required on day 4 does not.
        Boolean pCpsCalc = parentRequireDate != null && pCpsDate != null && !parentRequireDate.before(pCpsDate);
        stock.put("", pCpsCalc);

        Boolean isCalcKeyPart = MRPUtil.convert(stock.getBoolean(IS_CALC_KEY_PART), false);
        // Non-shortage records use cached order supply when present, otherwise their csupplyqty.
        if (stock.get("isshortage") == null) {
            String materialId = stock.getString("cmaterial");// 物料
            String supplyId = stock.getString("supplybillid");// 供应单据id
            String supplyEntryId = stock.getString("supplybillentryid");// 供应单据分录id
            String requireId = stock.getString("billid");// 需求单据id
            String requireEntryId = stock.getString("billentryid");// 需求单据分录id
            // Same key formula as getOrderSupplyFromCache.
            String cacheKey = String.format("",
                    materialId,
                    supplyId,
                    supplyEntryId,
                    requireId,
                    requireEntryId);

            if (ordeSupply.get(cacheKey) != null) {
                Object[] arr = ordeSupply.get(cacheKey);
                BigDecimal qty = (BigDecimal) arr[0];
                Date date = (Date) arr[1];
                BigDecimal requireQty = (BigDecimal) arr[2];
                stock.put("", qty);
                stock.put("ccpsdate", date);
                cpsQty = cpsQty.add(qty);
                // The running date only moves later, and only for a positive quantity with a date.
                if (qty.compareTo(BigDecimal.ZERO) > 0 && date != null) {
                    if (cpsDate == null) {
                        cpsDate = date;
                    } else if (cpsDate.before(date)) {
                        cpsDate = date;
                    }
                }
                stock.put("crequirecpsqty", requireQty);
                if (pCpsCalc) {
                    requireCpsQty = requireCpsQty.add(requireQty);
                }
                // For cached supply the shortage state depends only on whether the required date
                // is on or after the supply date; a missing date counts as short.
                if (cRequireDate != null && cSupplyDate != null && !cRequireDate.before(cSupplyDate)) {
                    stock.put("cisshortage", "");
                } else {
                    stock.put("cisshortage", "");
                    stock.put("cshortagetype", "");
                    stock.put("cshortageqty", stock.getBigDecimal("crequireqty"));
                }
            } else {
                // Without a cache hit, csupplyqty, zero when absent, adds to the running quantity.
                cpsQty = cpsQty.add(MRPUtil.convert(stock.getBigDecimal("csupplyqty"), BigDecimal.ZERO));
                stock.put("", MRPUtil.convert(stock.getBigDecimal("csupplyqty"), BigDecimal.ZERO));

                // 非关键件，则取需求日期
                if (isKeyPart && !isCalcKeyPart) {
                    // Excluded key-part records take their required date and leave the running
                    // date alone.
                    stock.put("ccpsdate", cRequireDate);
                } else {
                    // Inventory is dated by the earlier of supply and required dates, other supply
                    // by the supply date; the running date keeps the latest.
                    if ("im_inv_realbalance".equals(supEntityType)) {
                        if (cpsDate == null) {
                            cpsDate = minReqSupDate;
                        } else if (minReqSupDate != null && cpsDate.before(minReqSupDate)) {
                            cpsDate = minReqSupDate;
                        }
                        stock.put("ccpsdate", minReqSupDate);
                    } else {
                        if (cpsDate == null) {
                            cpsDate = cSupplyDate;
                        } else if (cSupplyDate != null && cpsDate.before(cSupplyDate)) {
                            cpsDate = cSupplyDate;
                        }
                        stock.put("ccpsdate", cSupplyDate);
                    }
                }

                // Excluded records, inventory and on-time supply are not short and get a
                // require-CPS equal to csupplyqty; late or undated supply is short by the full
                // crequireqty.
                if ((isKeyPart && !isCalcKeyPart) || "im_inv_realbalance".equals(supEntityType) || (cRequireDate != null && cSupplyDate != null && !cRequireDate.before(cSupplyDate))) {
                    stock.put("cisshortage", "");
                    stock.put("crequirecpsqty", MRPUtil.convert(stock.getBigDecimal("csupplyqty"), BigDecimal.ZERO));
                } else {
                    stock.put("cisshortage", "");
                    stock.put("cshortagetype", "");
                    stock.put("cshortageqty", stock.getBigDecimal("crequireqty"));
                }

                // The running require quantity grows only when the parent timing check passed,
                // whatever the shortage state.
                if (pCpsCalc) {
                    requireCpsQty = requireCpsQty.add(MRPUtil.convert(stock.getBigDecimal("csupplyqty"), BigDecimal.ZERO));
                }
            }
        } else {
            // Shortage records add nothing to the running totals; excluded key-part ones still get
            // the supply quantity and required date on the record.
            if (isKeyPart && !isCalcKeyPart) {
                stock.put("", MRPUtil.convert(stock.getBigDecimal("csupplyqty"), BigDecimal.ZERO));
                stock.put("ccpsdate", stock.getDate("crequiredate"));
                stock.put("crequirecpsqty", MRPUtil.convert(stock.getBigDecimal("csupplyqty"), BigDecimal.ZERO));
            }
            stock.put("cisshortage", "");
            stock.put("cshortagetype", "");
            stock.put("cshortageqty", stock.getBigDecimal("crequireqty"));
        }
        // Same classification as in the constructor, for records whose shortage flag equals the
        // tested value.
        if ("".equals(stock.getString("cisshortage"))) {
            if ((ResManager.loadKDString("", "ASSCreateMaterailDetailStep_2", "mmc-mrp-mservice-controlnode", new Object[0]).equals(stock.getString("csupplytype")))) {
                stock.put("ccpstype", "");
                stock.put("csupplyeenumstype", "");
            } else if ("im_inv_realbalance".equals(supEntityType)) {
                stock.put("ccpstype", "");
                stock.put("csupplyeenumstype", "");
            } else if ("mrp_supcapacity".equals(supEntityType)) {
                stock.put("ccpstype", "");
                stock.put("csupplyeenumstype", "");
            } else {
                stock.put("ccpstype", "");
                stock.put("csupplyeenumstype", "");
            }
        }
        // The three running values go back to caculateUnitRate, which passes them into the next
        // record's call.
        returnData.put("", cpsQty);
        returnData.put("cpsdate", cpsDate);
        returnData.put("requirecpsqty", requireCpsQty);
        return returnData;
    }
}
