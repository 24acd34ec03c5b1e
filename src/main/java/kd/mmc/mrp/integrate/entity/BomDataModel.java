/*
 * BOM side of a run, built from the resource register of the demand model's related resource.
 * The constructor lays out the BOMStructDataTable: the register's fields first (upper-cased),
 * then every standard BOM column that is still missing, then the common model columns; MATERIAL,
 * CHILDMATERIAL and ENTRYID are indexed. It also keeps the exception messages written during the
 * run and ranks BOM versions for a given time.
 *
 * Keys chosen here, since the module does not show them: a BOM version is a "pdm_bomversion"
 * record with the validity dates "effectdate" and "invaliddate".
 */
package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;

public class BomDataModel extends ResDataModel {

    private static final String BOM_VERSION_ENTITY = "pdm_bomversion";

    private final long resRegId;

    private DynamicObject bomModel;

    private Set<String> bomFields;

    private BOMStructDataTable bomDatas;

    private final List<String> exceptionInfos = Collections.synchronizedList(new ArrayList<>());

    /**
     * Version id to {effect date, invalid date} in epoch ms (null = open); an unknown version maps
     * to an empty array.
     */
    private final Map<Long, Long[]> versionDates = new ConcurrentHashMap<>();

    public BomDataModel(long resRegId, CalEnv env) {
        super(env);
        this.resRegId = resRegId;
        if (resRegId > 0L) {
            this.bomModel = BusinessDataServiceHelper.loadSingle(resRegId, "mrp_resourceregister_cf");
        }
        this.bomFields = buildFields(bomModel);
        initTableCols();
        env.addService(BomDataModel.class, this);
    }

    private void initTableCols() {
        Set<String> indexCols = new LinkedHashSet<>();
        indexCols.add(DefaultField.BOMField.MATERIAL.getName());
        indexCols.add(DefaultField.BOMField.CHILDMATERIAL.getName());
        indexCols.add(DefaultField.BOMField.ENTRYID.getName());
        bomDatas = new BOMStructDataTable(env, indexCols, new LinkedHashSet<>());
        layoutColumns(bomDatas.getColIdx(), bomFields, DefaultField.BOMField.values());

        bomDatas.getNotNullableColMap().put(DefaultField.BOMField.MATERIAL.getName(), Long.class);
        bomDatas.getNotNullableColMap().put(DefaultField.BOMField.CHILDMATERIAL.getName(), Long.class);
    }

    public long getResRegId() {
        return resRegId;
    }

    @Override
    public MRPEvent getEvent() {
        MRPEvent event = new MRPEvent();
        event.setMrpContextId(env.getMRPContextId());
        return event;
    }

    @Override
    public String getCacheKey() {
        return "BOM_MODELS";
    }

    @Override
    public DynamicObject getModel() {
        return bomModel;
    }

    @Override
    public BOMStructDataTable getTable() {
        return bomDatas;
    }

    @Override
    public Set<String> getFields() {
        return bomFields;
    }

    public void writeMRPExceptionInfo(String msg) {
        exceptionInfos.add(msg);
    }

    /**
     * Copies the messages, since the caller clears its list afterwards.
     */
    public void writeMRPExceptionInfoBatch(List<String> msgs) {
        if (msgs != null) {
            exceptionInfos.addAll(new ArrayList<>(msgs));
        }
    }

    /**
     * Negative when version v1 is preferred at bomTime, positive when v2 is, 0 when neither is.
     * A version valid at that time (effect date not after it, invalid date after it or open) comes
     * first; then the later effect date; then the higher id. An id of 0 or an unknown id counts as
     * valid with no effect date.
     */
    public int compareBomVersionPriority(Long v1, Long v2, Long bomTime) {
        long id1 = v1 == null ? 0L : v1;
        long id2 = v2 == null ? 0L : v2;
        if (id1 == id2) {
            return 0;
        }
        long time = bomTime == null ? System.currentTimeMillis() : bomTime;
        Long[] d1 = getVersionDates(id1);
        Long[] d2 = getVersionDates(id2);
        boolean valid1 = isValid(d1, time);
        boolean valid2 = isValid(d2, time);
        if (valid1 != valid2) {
            return valid1 ? -1 : 1;
        }
        Long effect1 = d1.length > 0 ? d1[0] : null;
        Long effect2 = d2.length > 0 ? d2[0] : null;
        if (effect1 != null || effect2 != null) {
            if (effect1 == null) {
                return 1;
            }
            if (effect2 == null) {
                return -1;
            }
            int c = Long.compare(effect2, effect1);
            if (c != 0) {
                return c;
            }
        }
        return Long.compare(id2, id1);
    }

    private static boolean isValid(Long[] dates, long time) {
        if (dates.length == 0) {
            return true;
        }
        return (dates[0] == null || dates[0] <= time) && (dates[1] == null || dates[1] > time);
    }

    private Long[] getVersionDates(long id) {
        if (id <= 0L) {
            return new Long[0];
        }
        return versionDates.computeIfAbsent(id, k -> {
            DynamicObject version = QueryServiceHelper.queryOne(BOM_VERSION_ENTITY, "id,effectdate,invaliddate",
                    new QFilter[]{new QFilter("id", QCP.equals, k)});
            if (version == null) {
                return new Long[0];
            }
            Date effect = version.getDate("effectdate");
            Date invalid = version.getDate("invaliddate");
            return new Long[]{effect == null ? null : effect.getTime(), invalid == null ? null : invalid.getTime()};
        });
    }
}
