/*
 * Small helpers for consistency handling: reading the supplier setting from the plan model,
 * mapping a consistency dimension name to its requirement field, and joining values with a
 * separator.
 */
package kd.mmc.mrp.utils;

import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;

/**
 * 一致性工具包
 */
public class ConsistentUtil {

    public static  final String CONSIST_PREFIX = "consist_record_prefix_";

    /**
     * 是否区分供应商
     * @param ctx 环境变量
     * @return 计算参数配置是否区分供应商
     */
    public static boolean isConsistSupplier(CalEnv ctx) {
        // Looks up the PlanModel service from ctx and reads its isconsistsupplier setting.
        PlanModel planModel = ctx.getService(PlanModel.class);
        return (Boolean) planModel.getPlanDataByParam("isconsistsupplier", false);
    }

    /**
     * Returns null for any dimension not listed, and mainmaterial and matchmaterial both map to
     * the material field. A null dimField throws NullPointerException, as any switch on a null
     * String does.
     */
    public static String getRequireFieldByConsistDim(String dimField) {
        String requireField = null;
        switch (dimField) {
            case "tracknumber":
                requireField = DefaultField.RequireField.TRACKNUMBER.getName();
                break;
            case "project":
                requireField = DefaultField.RequireField.PROJECTNUMBER.getName();
                break;
            case "wbs":
                requireField = DefaultField.RequireField.WBS.getName();
                break;
            case "customer":
                requireField = DefaultField.RequireField.CUSTOMER.getName();
                break;
            case "country":
                requireField = DefaultField.RequireField.COUNTRY.getName();
                break;
            case "productmodel":
                requireField = DefaultField.RequireField.PRODUCT_MODEL.getName();
                break;
            case "mainmaterial":
            case "matchmaterial":
                requireField = DefaultField.RequireField.MATERIAL.getName();
                break;
            default:break;
        }
        return requireField;
    }

    public static void appendValueBySign(StringBuilder sb, String sign, Object value) {
        // The separator goes only before values after the first: appending a, b and c with ","
        // gives a,b,c. A builder that already holds text also gets a separator before the first
        // value, and a null value appends the text null.
        if (sb.length() > 0) {
            sb.append(sign);
        }
        sb.append(value);
    }

}
