/*
 * Host example: does the platform's part for this module. It loads a JSON data file into the
 * stand-in entity store, runs the module's upgrade hook and the three CPS reports of run log
 * 300001, and prints what the module's calls return (for a report, the rows behind each cache
 * id). Usage: MrpHostExample [data file], default stubs/sample-data.json.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.orm.impl.DataLoader;
import kd.bos.service.upgrade.UpgradeResult;
import kd.mmc.mrp.mservice.CPSRptServiceSdkImpl;
import kd.mmc.mrp.mservice.upgradeservice.ReCalcMaterialPlanCtrlUpgradeService;
import kd.sdk.mmc.mrp.CPSRptServiceSdk;

public class MrpHostExample {

    public static void main(String[] args) throws Exception {
        DataLoader.load(args.length > 0 ? args[0] : "stubs/sample-data.json");

        UpgradeResult upgrade = new ReCalcMaterialPlanCtrlUpgradeService().afterExecuteSqlWithResult("1.0", "1", "scm", null);
        System.out.println("upgrade: success=" + upgrade.isSuccess() + " log=" + upgrade.getLog());

        CPSRptServiceSdk cps = new CPSRptServiceSdkImpl();
        Long runLog = 300001L;
        print("CPS result", cps.queryCPSResult(runLog, null));
        print("CPS shortage", cps.queryCPSShortageResult(runLog, null));
        print("CPS detail", cps.queryCPSDetailResult(runLog, null));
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
