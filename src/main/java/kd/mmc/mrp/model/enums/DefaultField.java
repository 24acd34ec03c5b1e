/*
 * Column labels of the in-memory data tables, one nested enum per table kind (requirement, supply,
 * BOM) plus the columns every table shares. A label is the constant's own name, upper case, so
 * name() and getName() are interchangeable and data-source field flags must use these names.
 */
package kd.mmc.mrp.model.enums;

public final class DefaultField {

    private DefaultField() {
    }

    /**
     * Columns of the requirement table.
     */
    public enum RequireField {
        ADJUST_SOURCE_BILLNO,
        BASEUNIT,
        BATCHINCQTY,
        BATCHINCREMENT,
        BATCHPOLICYRICHQTY,
        BENCHMARK,
        BILLENTRYID,
        BILLENTRYSEQ,
        BILLID,
        BILLNUMBER,
        BILL_ENTITY,
        CONFIGUREDCODE,
        CONSISTSUPPLIERS,
        COREBILLENTRYID,
        COREBILLID,
        COUNTRY,
        CPSREPLACETYPE,
        CUSTOMER,
        DATE,
        EXCEPTIONMESSAGE,
        EXCEPTIONNUMBER,
        FLEXMETRICID,
        FLEXMETRICVALUE,
        GROUPREPCLASS,
        INVALIDDATE,
        INV_IS_TRACK_MATCH,
        ISBYQTY,
        ISDEPENDENT,
        ISDEPENTREQ,
        ISINCREMENT,
        ISRATIOSPLIT,
        ISREPLACEPLANMM,
        ISSTOCK,
        MATERIAL,
        MATERIALATTR,
        MATERIALFLEXPROPS,
        MATERIALNUMBER,
        MAXBATCHQTY,
        MINBATCHQTY,
        PARENT_BOMNUMBER,
        PARTITIONQTY,
        PRODUCT,
        PRODUCTIONORGUNIT,
        PRODUCTORGNUMBER,
        PRODUCT_MODEL,
        PROJECTNUMBER,
        QTY,
        REPLACEMETHOD,
        REPLACEPLAN,
        REPLACEPRIORITY,
        REPLACERATIO,
        REPLACESTRA,
        REQUIRETYPE,
        RESERVE_BILLENTRYID,
        RESERVE_BILLENTRYSEQ,
        RESERVE_BILLID,
        RESERVE_BILLNO,
        RUNLOGNUMBER,
        STAND_QTY,
        SUPPLYBILLID,
        SUPPLYORGUNIT,
        TOP_REQUIRE_DATE,
        TRACKNUMBER,
        WBS,
        __BATCHPOLICY_BILLNUMBER__,
        __CHILDDENOMINATOR__,
        __CHILDNUMERATOR__,
        __CHILDQTY__,
        __CHILD_IS_INC_REQ__,
        __INTERNAL_TRANSFER_UUID__,
        __INV_PO_QTY__,
        __ISDEPENDENT__,
        __IS_EXPANDABLE__,
        __IS_SRC_INTERNAL_,
        __MAIN_REPLACE_RATIO__,
        __MERGE_REQQTY_,
        __ORIGIN_DEMAND_DATE__,
        __PARENT_MATERIAL__,
        __PARENT_REPLACE_KEY__,
        __PO_ID__,
        __PRIORITY_LEVEL__,
        __QUOTA_SUPPLIER__,
        __REAL_QUATA__,
        __REPLACE_KEY__,
        __REPLACE_MATERIAL__,
        __REPLACE_QTY__,
        __REPLACE_STRUCT__,
        __REQUIRE_SOURCE__,
        __SUPPLY_QTY__,
        __TOP_REQ_SOURCE_BILL_NO__;

        /**
         * The column label, which is always the constant's own name.
         */
        public String getName() {
            return name();
        }

        /**
         * The display alias of a column label, or null when the label has none; the tables then
         * show the label itself.
         */
        public static String getAlias4Name(String name) {
            return null;
        }
    }

    /**
     * Columns of the supply table.
     */
    public enum SupplyField {
        ADJUST_SOURCE_BILLNO,
        BASEUNIT,
        BILLENTRYID,
        BILLENTRYSEQ,
        BILLID,
        BILLNUMBER,
        BILL_ENTITY,
        CONFIGPROPERTIES,
        DATE,
        DYNAMIC_PLANSCOPE,
        ENTRYREQUIRETYPE,
        FLEXMETRICID,
        FLEXMETRICVALUE,
        INNERSUPPLYORG,
        INV_IS_TRACK_MATCH,
        ISSTORAGEDATA,
        ISVARIANT,
        IS_PROJECT_MATCH,
        IS_TRACK_MATCH,
        IS_WBS_MATCH,
        LOCATIONNAME,
        MATERIAL,
        MATERIALATTR,
        MATERIALFLEXPROPS,
        ORIGINQTY,
        POSTPROCESSTIME,
        QTY,
        RUNLOGNUMBER,
        STOCKLOT,
        STOCKSTATUS,
        STOCKTYPE,
        SUPPLANTAG,
        SUPPLIER,
        SUPPLYOPERATOR,
        SUPPLYORGNAME,
        SUPPLYORGUNIT,
        TRACKNUMBER,
        USABLESTOQTY,
        WAREHOUSE,
        WAREHOUSENAME,
        WAREHOUSENUMBER,
        YIELD,
        _IS_INV_LEVEL_OCCUPIED_,
        _IS_RESERVE_SUPPLY_,
        _IS_WEAK_RESERVE_SUPPLY_,
        __ADJUST_FLAG__,
        __ADJUST_PLAN_DATE__,
        __ADJUST_QTY__,
        __BALANCE_CALC_SEQ__,
        __EXCEPTIONMESSAGE__,
        __EXCEPTIONNUMBER__,
        __HAS_WHOLE_ADJUST__,
        __INNER_PURCHASE__,
        __INTERNALE_SRC_QTY__,
        __INV_CHANGED__,
        __INV_REQUIRE_KEY_,
        __INV_TAG__,
        __ISCENTERTRANS__,
        __IS_ADJUST__,
        __IS_COP_SUPPLY__,
        __IS_NEW_PLANORDER__,
        __IS_OCCUPIED__,
        __IS_REPLACE__,
        __IS_SPLITED__,
        __MANUAL_CREATE_COP__,
        __MARK_SUPPLY_OPT__,
        __PRIORITY_LEVEL__,
        __REQUIRE_IDX__,
        __RESERVE_REQUIRE_KEY_,
        __SPLIT_SRC_ID__,
        __SUPPLY_PRIORITY__,
        __VIRTUAL_SUPPLY__,
        __WASTE_CHANGED__,
        __WASTE_STORAGE_DEAL_TIME__,
        __WASTE_STORAGE_RATIO__,
        __WHOLE_ADJUST_FIRST_SPLIT__;

        /**
         * The column label, which is always the constant's own name.
         */
        public String getName() {
            return name();
        }

        /**
         * The display alias of a column label, or null when the label has none; the tables then
         * show the label itself.
         */
        public static String getAlias4Name(String name) {
            return null;
        }
    }

    /**
     * Columns of the BOM table.
     */
    public enum BOMField {
        BENCHMARK,
        BOMENTRYSEQ,
        BOMID,
        BOMNUMBER,
        BOMVERSION,
        CHILDAMTTYPE,
        CHILDDENOMINATOR,
        CHILDFIXEDSCRAP,
        CHILDMATERIAL,
        CHILDNUMERATOR,
        CHILDPRODUCEDELAYTIME,
        CHILDQTY,
        CHILDSCRAPRATE,
        CHILDTYPE,
        CONFIGUREDCODE,
        COPTYPE,
        CPSREPLACETYPE,
        CTRLSTRATEGY,
        ENTRYCONFIGUREDCODE,
        ENTRYID,
        ENTRYMATERIALFLEXPROP,
        FEATURETYPE,
        GROUPREPCLASS,
        ISCOPDATA,
        ISJUMP,
        ISRATIOSPLIT,
        ISREPLACE,
        ISREPLACEPLANMM,
        ISSUPERBOM,
        MATERIAL,
        MATERIALATTR,
        MATERIALFLEXPROPS,
        PARENT,
        PRODUCTORGUNIT,
        PURPOSE,
        REPLACEMETHOD,
        REPLACEPLAN,
        REPLACEPRIORITY,
        REPLACERATIO,
        REPLACESTRA,
        __BILL_ENTITY__,
        __METRICS_KEY__,
        __SUPER_BOMID__;

        /**
         * The column label, which is always the constant's own name.
         */
        public String getName() {
            return name();
        }

        /**
         * The display alias of a column label, or null when the label has none; the tables then
         * show the label itself.
         */
        public static String getAlias4Name(String name) {
            return null;
        }
    }

    /**
     * Columns shared by every table.
     */
    public enum CommonField {
        ID,
        MATERIAL,
        __MODEL_ID__,
        __MODEL_NUMBER__;

        /**
         * The column label, which is always the constant's own name.
         */
        public String getName() {
            return name();
        }

        /**
         * The alias under which the column is written; equal to the label, so a value written
         * through getAlias lands in the same column as one written through name().
         */
        public String getAlias() {
            return name();
        }
    }
}
