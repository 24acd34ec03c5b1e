/*
 * Loads MRP run configuration values from mrp_runconfig rows into a map keyed by EnvCfgItem and
 * serves them with each item's default as the fallback. load must be called before getCfgValue can
 * return stored values; until then every lookup yields defaults.
 */
package kd.mmc.mrp.integrate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPSysConfigProvider;
import kd.mmc.mrp.model.enums.ConfigItemDataType;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.sdk.annotation.SdkDeprecated;

public class KDCloudSysConfigProvider
  implements IMRPSysConfigProvider
{
  private HashMap<EnvCfgItem, Object> sysConfig = new HashMap();

  @Override
  @SdkDeprecated
  public void load() {
    // When any row with a number exists, only rows whose number equals an EnvCfgItem name are
    // loaded, and items with no row stay absent from the map. With no such rows, every item is
    // filled with its default.
    if (QueryServiceHelper.exists("mrp_runconfig", new QFilter[] { new QFilter("number", "is not null", "") })) {
      EnvCfgItem[] env = EnvCfgItem.values();
      Set set = new HashSet(env.length);
      for (int i = 0; i < env.length; i++)
        set.add(env[i].name());
      DynamicObjectCollection col = QueryServiceHelper.query("mrp_runconfig", "id,number,name,paramtype,param", new QFilter[] { new QFilter("number", "is not null", "") });
      for (int i = 0; i < col.size(); i++) {
        DynamicObject obj = col.get(i);
        if (set.contains(obj.getString("number"))) {
          EnvCfgItem item = EnvCfgItem.valueOf(obj.getString("number"));
          Object val;
          // The param text is parsed by the item's value type, e.g. "30" for a VT_INT item becomes
          // Integer 30. Text that doesn't parse as a number throws NumberFormatException and stops
          // loading. A boolean is true only for "true" in any letter case, and an unlisted type
          // stores null.
          if (item.getValueType() == ConfigItemDataType.VT_INT)
            val = Integer.valueOf(obj.getString("param"));
          else if (item.getValueType() == ConfigItemDataType.VT_LONG)
            val = Long.valueOf(obj.getString("param"));
          else if (item.getValueType() == ConfigItemDataType.VT_BIGDECIMAL)
            val = new BigDecimal(obj.getString("param"));
          else if (item.getValueType() == ConfigItemDataType.VT_STRING)
            val = obj.getString("param");
          else if (item.getValueType() == ConfigItemDataType.VT_BOOLEAN)
            val = Boolean.valueOf(obj.getString("param"));
          else {
            val = null;
          }
          this.sysConfig.put(item, val);
        }
      }
    }
    else {
      EnvCfgItem[] env = EnvCfgItem.values();
      for (int i = 0; i < env.length; i++)
        this.sysConfig.put(env[i], env[i].getDefaultValue());
    }
  }

  @Override
  @SdkDeprecated
  public <T> T getCfgValue(EnvCfgItem item)
  {
    // A missing entry and a null entry both resolve to the item's default value.
    if ((this.sysConfig != null) && (this.sysConfig.containsKey(item)))
      return (T) (this.sysConfig.get(item) == null ? item.getDefaultValue() : this.sysConfig.get(item));
    return (T) item.getDefaultValue();
  }
}
