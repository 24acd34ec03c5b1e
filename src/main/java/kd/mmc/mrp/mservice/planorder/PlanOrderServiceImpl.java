/*
 * Drops (releases) planned orders into execution bills and undoes a drop. Only audited planned
 * orders that are not dropped yet are dropped: each gives one new bill of mrp_dropbill holding
 * its source order, material, quantity and dates, and the order is marked dropped. Orders that
 * cannot be dropped are reported in the result, not thrown. Cancel-drop takes the ids of the
 * bills a drop produced, deletes them and marks their source orders as not dropped, so they can
 * be dropped again. The entity and field keys (mrp_planorder, mrp_dropbill, isdropped, srcbillid)
 * are this module's own choice: nothing else in the module shows the release.
 */
package kd.mmc.mrp.mservice.planorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.mrp.model.enums.status.PlanOrderStatus;

public class PlanOrderServiceImpl {

    private static final String PLAN_ORDER = "mrp_planorder";
    private static final String DROP_BILL = "mrp_dropbill";

    /**
     * Returns "success" ("true" when every order was dropped), "targetIds" (the new bills) and,
     * for orders that were not dropped, "failIds" and "errormsg" (their numbers, or ids when not
     * found, with their states).
     */
    public Map<String, Object> dropPlanOrder(List<Long> orderIds) {
        ORM orm = ORM.create();
        List<Long> targetIds = new ArrayList<>();
        List<Long> failIds = new ArrayList<>();
        StringBuilder errorMsg = new StringBuilder();
        DynamicObject[] orders = BusinessDataServiceHelper.load(PLAN_ORDER,
                "id,billno,billstatus,isdropped,material,qty,startdate,enddate", new QFilter[]{new QFilter("id", "in", orderIds)});
        for (DynamicObject order : orders) {
            PlanOrderStatus status = PlanOrderStatus.parseString(order.getString("billstatus"));
            if (status != PlanOrderStatus.AUDITED || order.getBoolean("isdropped")) {
                failIds.add(order.getLong("id"));
                errorMsg.append(order.getString("billno")).append(':')
                        .append(order.getBoolean("isdropped") ? "DROPPED" : status.name()).append(';');
                continue;
            }
            DynamicObject bill = orm.newDynamicObject(DROP_BILL);
            bill.set("srcbillid", order.getLong("id"));
            bill.set("srcbillno", order.getString("billno"));
            bill.set("material", order.get("material"));
            bill.set("qty", order.getBigDecimal("qty"));
            bill.set("startdate", order.getDate("startdate"));
            bill.set("enddate", order.getDate("enddate"));
            bill.set("billstatus", PlanOrderStatus.SAVED.getValue());
            bill.set("billno", CodeRuleServiceHelper.getNumber(DROP_BILL, bill, null));
            orm.insert(bill);
            targetIds.add(bill.getLong("id"));
            order.set("isdropped", Boolean.TRUE);
            orm.save(order);
        }
        for (Long id : orderIds) {
            if (!orm.exists(PLAN_ORDER, id)) {
                failIds.add(id);
                errorMsg.append(id).append(":NOT_FOUND;");
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", String.valueOf(failIds.isEmpty()));
        result.put("targetIds", targetIds);
        if (!failIds.isEmpty()) {
            result.put("failIds", failIds);
            result.put("errormsg", errorMsg.toString());
        }
        return result;
    }

    public void canelDropPlanOrder(List<Long> targetOrderIds) {
        ORM orm = ORM.create();
        for (DynamicObject bill : BusinessDataServiceHelper.load(DROP_BILL, "id,srcbillid",
                new QFilter[]{new QFilter("id", "in", targetOrderIds)})) {
            DynamicObject order = BusinessDataServiceHelper.loadSingle(bill.getLong("srcbillid"), PLAN_ORDER);
            if (order != null) {
                order.set("isdropped", Boolean.FALSE);
                orm.save(order);
            }
            orm.delete(bill);
        }
    }
}
