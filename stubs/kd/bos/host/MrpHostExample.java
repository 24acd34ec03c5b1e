/*
 * Host example: does the platform's part for this module. It loads a JSON data file into the
 * stand-in entity store, runs the module's upgrade hook and prints what the module's calls
 * return. Usage: MrpHostExample [data file], default stubs/sample-data.json.
 */
package kd.bos.host;

import kd.bos.orm.impl.DataLoader;
import kd.bos.service.upgrade.UpgradeResult;
import kd.mmc.mrp.mservice.upgradeservice.ReCalcMaterialPlanCtrlUpgradeService;

public class MrpHostExample {

    public static void main(String[] args) throws Exception {
        DataLoader.load(args.length > 0 ? args[0] : "stubs/sample-data.json");

        UpgradeResult upgrade = new ReCalcMaterialPlanCtrlUpgradeService().afterExecuteSqlWithResult("1.0", "1", "scm", null);
        System.out.println("upgrade: success=" + upgrade.isSuccess() + " log=" + upgrade.getLog());
    }
}
