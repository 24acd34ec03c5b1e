/*
 * Builds an in-memory MRP calculation log record for one plan program and planning organization,
 * without saving it. It loads the organization and the program, fills the header from them, from
 * the caller's flags and from fixed defaults, and resolves a history snapshot entry when only a
 * data version is given. It then asks the code rule service for a number and copies the program's
 * plan tags. It returns null when no number can be produced.
 */
package kd.mmc.mrp.integrate.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.mrp.integrate.entity.PlanModel;

public class CreateMrpLogUtils {

    private static final String MRP_CACULATE_LOG = "mrp_caculate_log";
    private static final String H_PLANORG = "planorg";
    private static final String H_PLANGRAM = "plangram";
    private static final String H_ISLLC = "isllc";
    private static final String H_ISBOMCHECK = "isbomcheck";
    private static final String H_ISALLOWDATEINPAST = "isallowdateinpast";
    private static final String ISCOMMON = "iscommon";// 通用方案
    private static final String ISCUSTOMIZE = "iscustomize";
    private static final String ISSELECTION = "isselection";
    private static final String ISNOTSETUP = "isnotsetup";// 初始未安排处理策略
    // 单据头
    private static final String H_RUNSTATUS = "runstatus";
    private static final String H_MRPLOG = "mrplog";
    private static final String H_MRPRUNSTATUS = "mrprunstatus";
    private static final String H_MRPEXP = "mrpexp";

    public static DynamicObject createMrpLog(Object plangramId, Object planorgID, Boolean isllc, Long dataVersionId,
        Boolean isbomcheck, Boolean isallowdateinpast, Long hisno) {
        // The record starts empty and only in memory; every value below is set by hand, and
        // nothing in this method persists it.
        DynamicObject caculateLog = ORM.create().newDynamicObject(MRP_CACULATE_LOG);
        // 创建组织
        DynamicObject planorg = BusinessDataServiceHelper.loadSingle(planorgID, "bos_org");
        // 获取计划方案
        DynamicObject plangram = BusinessDataServiceHelper.loadSingle(plangramId, "mrp_planprogram");
        // The primary key is generated up front, so the record already has its id when it is
        // handed to the code rule service and when tag rows are added.
        Long id = ORM.create().genLongId(MRP_CACULATE_LOG);
        caculateLog.set("id", id);
        // 创建组织
        caculateLog.set("createorg", planorg);
        // 使用组织
        caculateLog.set("useorg", planorg);
        // 执行类型 = 手工运算
        caculateLog.set("runtype", "A");
        // 计划类型
        caculateLog.set("plantype", PlanModel.getPlanType(plangram));
        // 运算方案
        caculateLog.set("plangram", plangram.getLong("id"));
        // 方案编码
        caculateLog.set("programnumber", plangram.getString("number"));
        // 方案名称
        caculateLog.set("programname", plangram.getString("name"));
        // 方案实体
        caculateLog.set("plangramentity", "mrp_planprogram");
        // 清理选项
        caculateLog.set("clearstatus", "A");
        // 计划日期
        caculateLog.set("plandate", new Date());
        // 运算人员
        caculateLog.set("creator", RequestContext.get().getCurrUserId());
        // 运算方式
        caculateLog.set("operatmode", ResManager.loadKDString("全局计划", "BaseCalcRunningTask_19",
            "mmc-mrp-formplugin", new Object[0]));
        // 运算方式key
        caculateLog.set("operatmodekey", "mrp_globalplan");
        // 运算状态 toCaculate
        caculateLog.set("calculatestatus", "D");
        // 运算开始时间
        caculateLog.set("startdate", new Date());
        // 控制策略
        caculateLog.set("ctrlstrategy", "7");
        // 是否低层码重算
        caculateLog.set("isllc", isllc);
        // 是否检查下层物料
        caculateLog.set("isbomcheck", isbomcheck);
        // 是否允许以前时间点运算
        caculateLog.set("isallowdateinpast", isallowdateinpast);

        // 获取运算数据快照版本
        caculateLog.set("dataversion", dataVersionId);
        caculateLog.set("hisno", hisno);
        // The history entry is looked up only when a positive version is given and the caller
        // passed no history number (null or 0). For example, with dataVersionId 5 and hisno 0, the
        // history entries of version 5 are queried and the entryid of the first one whose
        // activestatus is "A" becomes hisno. If none is active, hisno stays 0.
        if (dataVersionId != null && dataVersionId > 0 && (hisno == null || hisno == 0)) {
            String entity = "msplan_ds_version";
            String fields = "hisentity.id entryid,hisentity.activestatus activestatus";
            // The query returns one row per history entry of the version, aliased as entryid and
            // activestatus.
            DynamicObjectCollection entrys = QueryServiceHelper.query(entity, fields, new QFilter("id", "=", dataVersionId).toArray());
            entrys.stream().filter(e -> e.get("activestatus").equals("A")).findFirst().ifPresent(entry -> caculateLog.set("hisno", entry.get("entryid")));
        }

        // 执行状态-新建
        caculateLog.set("status", "C");
        // 有效
        caculateLog.set("enable", "1");

        // The four strategy flags are copied unchanged from the plan program, so the log keeps the
        // program's settings as they were at creation.
        caculateLog.set(ISCOMMON, plangram.get(ISCOMMON));
        caculateLog.set(ISCUSTOMIZE, plangram.get(ISCUSTOMIZE));
        caculateLog.set(ISSELECTION, plangram.get(ISSELECTION));
        caculateLog.set(ISNOTSETUP, plangram.get(ISNOTSETUP));
        // 执行流水号
        String number = CodeRuleServiceHelper.getNumber(MRP_CACULATE_LOG, caculateLog, planorgID.toString());
        // A blank number means the whole record is dropped and null is returned, so callers must
        // check for null before using the result.
        if (StringUtils.isBlank(number)) {
            return null;
        }
        caculateLog.set("number", number);
        // 添加计划标签
        DynamicObjectCollection plantags = plangram.getDynamicObjectCollection("plantags");
        DynamicObjectCollection calctags = caculateLog.getDynamicObjectCollection("plantags");
        // The collection is cleared first so the log holds exactly the program's tags. Each new
        // row copies only the fbasedataid reference.
        calctags.clear();
        for (DynamicObject tag : plantags) {
            DynamicObject cal = calctags.addNew();
            cal.set("fbasedataid", tag.get("fbasedataid"));
        }
        return caculateLog;
    }

}
