/*
 * Builds the IMRPEnvProvider for a run log by reflection, calling a public constructor that takes
 * the run log DynamicObject. A class named in the ctxclass field takes precedence; otherwise
 * runtype picks a class from envProviders. KDCloudMRPEnv is used when the code is unknown, no
 * fitting constructor exists or anything fails.
 */
package kd.mmc.mrp.integrate;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.framework.IMRPEnvProvider;

public class MRPIntegrateFactory {

  /**
   * Maps runtype codes to environment classes; several codes may share one class.
   */
  private static final Map<String, Class<? extends IMRPEnvProvider>> envProviders = new HashMap(4);

  private static final Log logger = LogFactory.getLog(MRPIntegrateFactory.class);

  static {
    envProviders.put("A", KDCloudMRPEnv.class);
    envProviders.put("H", RESEnv.class);
    envProviders.put("I", RESEnv.class);
    envProviders.put("P", PLSEnv.class);
    envProviders.put("B", KDCloudCPSEnv.class);
    envProviders.put("ASS", KDCloudASSEnv.class);
  }

  public static IMRPEnvProvider createMRPEnv(DynamicObject runlog) {
    return initEnv(runlog);
  }

  public static IMRPEnvProvider initEnv(DynamicObject runlog) {
    try {
      // A blank or missing ctxclass, or a class without a one-argument DynamicObject constructor,
      // falls through to the runtype lookup.
      if ((runlog.containsProperty("ctxclass")) && (StringUtils.isNotBlank(runlog.getString("ctxclass")))) {
        String className = runlog.getString("ctxclass");
        Class c = Class.forName(className);
        Constructor[] constructors = c.getConstructors();
        Constructor con = null;
        for (Constructor constructor : constructors) {
          // Only the first public constructor whose single parameter is exactly DynamicObject is
          // used.
          if ((constructor != null) && (constructor.getParameterTypes().length == 1) && (constructor.getParameterTypes()[0] == DynamicObject.class)) {
            con = constructor;
            break;
          }
        }
        if (con != null) {
          return (IMRPEnvProvider)con.newInstance(new Object[] { runlog });
        }
      }
      String runtype = runlog.getString("runtype");
      Class clazz = envProviders.getOrDefault(runtype, KDCloudMRPEnv.class);
      Constructor[] constructors = clazz.getConstructors();
      Constructor con = null;
      for (Constructor constructor : constructors) {
        if ((constructor != null) && (constructor.getParameterTypes().length == 1) && (constructor.getParameterTypes()[0] == DynamicObject.class)) {
          con = constructor;
          break;
        }
      }
      if (con != null) {
        return (IMRPEnvProvider)con.newInstance(new Object[] { runlog });
      }
    } catch (Exception e) {
      // Class loading, cast and constructor errors are logged here and end in the KDCloudMRPEnv
      // fallback below.
      logger.error("initEnv error", e);
    }
    return new KDCloudMRPEnv(runlog);
  }
}
