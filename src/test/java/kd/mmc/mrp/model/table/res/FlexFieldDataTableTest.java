/*
 * Tests that a FlexFieldDataTable narrows supply and BOM candidates for a demand by its flex
 * value. Only flex fields whose aux property affects planning are compared. Test data is loaded
 * into the ORM through DataLoader, and then requirements, supplies and BOMs are filled. The flex
 * table must load the BOM-related flex data and then the flex values before it can answer
 * findSupplys or findBOM.
 */
package kd.mmc.mrp.model.table.res;

import static kd.mmc.mrp.model.table.res.RequirementDataTableTest.day;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.impl.DataLoader;
import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.model.table.RowData;

class FlexFieldDataTableTest {

    /**
     * A material with two aux properties, of which only the colour (flex field f1) affects
     * planning (the size leaves its flag empty), and three stored flex values: red L, red M, blue L.
     */
    private static final String DATA = """
            {"bd_auxproperty": [{"id": 9280901, "number": "PTE-COLOR", "flexfield": "f1"},
                                {"id": 9280902, "number": "PTE-SIZE", "flexfield": "f2"}],
             "bd_material": [{"id": 9280101, "number": "PTE-FLEX", "name": "flex part", "isuseauxpty": true,
                "auxptyentry": [{"auxpty": {"@ref": "bd_auxproperty", "id": 9280901}, "isaffectplan": true},
                                {"auxpty": {"@ref": "bd_auxproperty", "id": 9280902}, "isaffectplan": null}]}],
             "bd_flexauxpropdata": [{"id": 9280951, "value": "{\\"f1\\": \\"red\\", \\"f2\\": \\"L\\"}"},
                                    {"id": 9280952, "value": "{\\"f1\\": \\"red\\", \\"f2\\": \\"M\\"}"},
                                    {"id": 9280953, "value": "{\\"f1\\": \\"blue\\", \\"f2\\": \\"L\\"}"}]}
            """;

    @Test
    void suppliesAndBomsWithAnotherValueOfAPlanAffectingFieldAreLeftOut() throws IOException {
        KDCloudMRPEnv env = PlanTestEnv.create();
        // Loads the aux properties, the material and the stored flex values of DATA into the ORM,
        // so the flex table can read them.
        DataLoader.load(new StringReader(DATA));
        long flex = 9280101L;
        long org = PlanTestEnv.ORG;
        RequirementDataTable require = env.requireDatas();
        // The demand uses flex value 9280951, which is red L.
        require.fill(Arrays.asList("MATERIAL", "QTY", "DATE", "PRODUCTIONORGUNIT", "MATERIALFLEXPROPS"),
                List.<Object[]>of(new Object[]{flex, 5, day("2025-06-20"), org, 9280951L}), PlanTestEnv.SRC_BILL,
                "9100451", "PTE-DS-REQ", "PTE-DS-REQ");
        // The supplies are: row 0 with red M, row 1 with blue L, row 2 with the demand's own flex
        // id, and row 3 with no flex value.
        env.supplyDatas().fill(Arrays.asList("MATERIAL", "QTY", "DATE", "BILLID", "SUPPLYORGUNIT", "MATERIALFLEXPROPS"),
                Arrays.asList(new Object[]{flex, 1, day("2025-06-10"), 9280801L, org, 9280952L},
                        new Object[]{flex, 1, day("2025-06-10"), 9280802L, org, 9280953L},
                        new Object[]{flex, 1, day("2025-06-10"), 9280803L, org, 9280951L},
                        new Object[]{flex, 1, day("2025-06-10"), 9280804L, org, null}),
                PlanTestEnv.SRC_BILL, "9100452", "PTE-DS-SUP", "PTE-DS-SUP");
        // BOM row 0 carries blue L and BOM row 1 carries red M, so only row 1 agrees with the
        // demand's colour.
        env.bomDatas().fill(Arrays.asList("BOMID", "MATERIAL", "CHILDMATERIAL", "PRODUCTORGUNIT", "MATERIALFLEXPROPS"),
                Arrays.asList(new Object[]{9280811L, flex, PlanTestEnv.RAW, org, 9280953L},
                        new Object[]{9280812L, flex, PlanTestEnv.RAW, org, 9280952L}),
                PlanTestEnv.BOM_BILL, "9100453", "PTE-DS-BOM", "PTE-DS-BOM");

        FlexFieldDataTable table = new FlexFieldDataTable(env, true);
        // Both loads run before any lookup, in this order.
        table.loadFlexDatasByBOM();
        table.loadFlexValues();
        RowData demand = require.fetchRow(0);
        // red M agrees on the colour; blue L does not; the same flex id always agrees; no value does not
        assertEquals(List.of(0, 2), table.findSupplys(demand, List.of(0, 1, 2, 3)));
        // findBOM, like findSupplys, takes candidate row positions and returns the ones it keeps.
        // BOM row 0 is dropped because its colour is blue.
        assertEquals(List.of(1), table.findBOM(demand, List.of(0, 1)));
    }
}
