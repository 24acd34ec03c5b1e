/*
 * Host example: does the platform's part for this module. It loads a JSON data file into the
 * stand-in entity store, runs the module's upgrade hook, calls the module's start hook
 * (MrpAppStarter) and then reaches every service through MrpInitializer, printing what each call
 * returns (for a report, the rows behind each cache id). The plans of the sample's two running
 * calculations are locked first, as their runs would hold them. Usage: MrpHostExample [data file],
 * default stubs/sample-data.json.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.impl.DataLoader;
import kd.bos.service.upgrade.UpgradeResult;
import kd.mmc.mrp.mservice.appstart.MrpAppStarter;
import kd.mmc.mrp.mservice.upgradeservice.ReCalcMaterialPlanCtrlUpgradeService;
import kd.sdk.mmc.mrp.CPSRptServiceSdk;
import kd.sdk.mmc.mrp.MrpInitializer;

public class MrpHostExample {

    public static void main(String[] args) throws Exception {
        DataLoader.load(args.length > 0 ? args[0] : "stubs/sample-data.json");

        UpgradeResult upgrade = new ReCalcMaterialPlanCtrlUpgradeService().afterExecuteSqlWithResult("1.0", "1", "scm", null);
        System.out.println("upgrade: success=" + upgrade.isSuccess() + " log=" + upgrade.getLog());

        new MrpAppStarter().start();

        CPSRptServiceSdk cps = MrpInitializer.cPSRptServiceSdk;
        Long runLog = 300001L;
        print("CPS result", cps.queryCPSResult(runLog, null));
        print("CPS shortage", cps.queryCPSShortageResult(runLog, null));
        print("CPS detail", cps.queryCPSDetailResult(runLog, null));

        for (String plan : new String[]{"400001", "400002"}) {
            MutexFactory.createDataMutex().require(plan, "mmc.mrp", "mrp_planprogram", "edit", true);
        }
        MrpInitializer.iMRPStopCalcServiceSdk.stopCalc("400001");
        System.out.println("MRP stopCalc(400001): " + state("400001", "sample-ctx-400101"));
        MrpInitializer.iPLSStopCalcServiceSdk.stopCalc("400002");
        System.out.println("PLS stopCalc(400002): " + state("400002", "sample-ctx-400102"));

        Map<String, Object> drop = MrpInitializer.iPlanOrderServiceSdk.dropPlanOrder(Arrays.asList(400201L, 400202L, 400203L));
        System.out.println("dropPlanOrder: " + drop);
        @SuppressWarnings("unchecked")
        List<Long> targets = (List<Long>) drop.get("targetIds");
        MrpInitializer.iPlanOrderServiceSdk.cancelDropPlanOrder(targets);
        System.out.println("cancelDropPlanOrder(" + targets + "), then dropPlanOrder again: "
                + MrpInitializer.iPlanOrderServiceSdk.dropPlanOrder(Arrays.asList(400201L, 400202L)));
    }

    /** Whether the plan's lock is free now, and the state its running calculation was given. */
    private static String state(String plan, String mrpId) {
        boolean free = MutexFactory.createDataMutex().require(plan, "mmc.mrp", "mrp_planprogram", "edit", true);
        return "lock free=" + free + ", calculation " + mrpId + " state="
                + CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().get("mrpcalc-state-" + mrpId);
    }

    private static void print(String report, Map<String, String> result) {
        System.out.println(report + ": success=" + result.get("success")
                + (result.containsKey("errormsg") ? " errormsg=" + result.get("errormsg") : ""));
        for (String key : new String[]{"resultCacheId", "detailCacheId", "shortageCacheId"}) {
            CachedDataSet rows = CachedDataSet.get(result.get(key));
            if (rows == null) {
                continue;
            }
            System.out.println("  " + key + ": " + String.join(",", rows.getRowMeta().getFieldNames()));
            for (Row row : rows) {
                StringJoiner line = new StringJoiner(",", "    ", "");
                for (int i = 0; i < rows.getRowMeta().getFieldCount(); i++) {
                    line.add(text(row.get(i)));
                }
                System.out.println(line);
            }
        }
    }

    private static String text(Object v) {
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v == null ? "" : v.toString();
    }
}
