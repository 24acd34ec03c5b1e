/*
 * Keeps an MRP run log record and its step entries up to date during a run, writing them through
 * the supplied ORM. initMRPRunLog must run first to store the header record. createStepLog then
 * opens a top-level step whose Wrapper is kept in LOCAL, and createSubStepLog and the update
 * methods edit that current step until saveStepLog closes it. Changes stay in memory until
 * saveStepLog or createSubStepLog schedules run on a thread pool, which writes the whole runLog.
 * The isUpdating flag keeps at most one such write pending at a time.
 */
package kd.mmc.mrp.integrate;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.sdk.annotation.SdkDeprecated;

public class KDCloudLogRecorder implements IMRPExecuteLogRecorder, Runnable {
	private static final Log logger = LogFactory.getLog(KDCloudLogRecorder.class);
	private ORM orm;

	private DynamicObject runLog;

	/**
	 * True from the moment a background write is scheduled until run finishes it, so a burst of
	 * step changes collapses into one update.
	 */
	private AtomicBoolean isUpdating = new AtomicBoolean();

	public KDCloudLogRecorder(ORM orm, DynamicObject runLog) {
		this.orm = orm;
		this.runLog = runLog;
	}

	@Override
	public void initMRPRunLog() {
		// With no id the record was never stored, so it is inserted; otherwise the matched entry
		// rows are deleted before saving. In both cases the cache is cleared so readers see the
		// new data.
		if (runLog.getString("id") == null) {
			orm.insert(runLog);
			// 缓存数据最新化
			BaseDataServiceHelper.clearCache(runLog);
		} else {
			orm.delete("mrp_caculate_log.entryentity", new QFilter[]{new QFilter("id", "=", runLog.getLong("id"))});

			orm.save(runLog);
			// 缓存数据最新化
			BaseDataServiceHelper.clearCache(runLog);
		}
	}

	@Override
	@SdkDeprecated
	public synchronized void updateRunLog(String key, Object value) {
		this.runLog.set(key, value);
	}

	@Override
	@SdkDeprecated
	public synchronized void createStepLog(int logIdxLevel1, String stepDesc) {
		DynamicObject entryLogInfo = this.orm.newDynamicObject("mrp_caculate_log.entryentity");
		entryLogInfo.setParent(this.runLog);
		// The top-level sequence is the bare step number, e.g. step 3 is stored as "3", and
		// progress starts at 0.
		entryLogInfo.set("entrystepseq", logIdxLevel1 + "");
		entryLogInfo.set("entrystepname", stepDesc);
		entryLogInfo.set("entryprocessdata", Integer.valueOf(0));

		DynamicObjectCollection collection = this.runLog
				.getDynamicObjectCollection("entryentity");

		collection = putEntry(entryLogInfo, collection);

		collection.add(entryLogInfo);

		// Replaces the current step for later updates; sub-steps added afterwards go into this
		// Wrapper.
		this.LOCAL.set(new Wrapper(entryLogInfo));
	}

	private DynamicObjectCollection putEntry(DynamicObject entryLogInfo, DynamicObjectCollection collection) {
		// BigEntry 或 Entry 字段为空，数据包重新赋值到父实体Runlog
		if (collection == null) {
			// Creates the entry collection on the run log when it has none, typed from the new
			// entry, so the add in createStepLog has a target.
			collection = new DynamicObjectCollection(entryLogInfo.getDynamicObjectType(), this.runLog);
			this.runLog.set("entryentity", collection);
		}
		return collection;
	}

	@Override
	public int getLogIdx() {
		return this.LOCAL.get().entryLogInfo.getInt("entrystepseq");
	}

	@Override
	@SdkDeprecated
	public synchronized void saveStepLog(boolean finished) {
		// A finished step is cleared from its Wrapper and from LOCAL, so later updateStepLog and
		// updateSubStepLog calls do nothing until the next createStepLog.
		if (finished) {
			Wrapper wrapper = this.LOCAL.get();
			if (wrapper != null) {
				wrapper.entryLogInfo = null;
				wrapper.subs.clear();
			}

			this.LOCAL.set(null);
		}

		// Only the caller that flips the flag from false to true schedules run. Other callers rely
		// on that pending write, which saves the whole runLog including their changes.
		if (this.isUpdating.compareAndSet(false, true)) {
			ThreadPools.executeOnceIncludeRequestContext("mmc-mrp-runlog-updater-" + runLog.getString("number"), this);
		}
	}

	@Override
	@SdkDeprecated
	public synchronized void updateStepLog(String column, Object value) {
		if (this.LOCAL.get() == null) {
			return;
		}
		// Detail messages of 250 characters or more are cut to their first 250, e.g. a
		// 300-character message keeps 250.
		if ((("entrydetailmsg".equalsIgnoreCase(column)) && (value != null) && (value.toString().length() >= 250))) {
			value = value.toString().substring(0, 250);
		}
		this.LOCAL.get().entryLogInfo.set(column, value);
	}

	@Override
	public synchronized void createSubStepLog(int logIdxLevel2, String stepDesc, int logIdxLevel1) {
		DynamicObject logInfo = this.orm.newDynamicObject("mrp_caculate_log.entryentity");
		logInfo.setParent(this.runLog);
		// The sub-step sequence joins both levels, e.g. step 3 with sub-step 2 gives "3-2".
		logInfo.set("entrystepseq",
				new StringBuilder().append(logIdxLevel1).append("-").append(logIdxLevel2).toString());
		logInfo.set("entrystepname", stepDesc);
		logInfo.set("entryprocessdata", Integer.valueOf(0));

		this.LOCAL.get().subs.add(logInfo);

		DynamicObjectCollection collection = this.runLog
				.getDynamicObjectCollection("entryentity");

		collection = putEntry(collection);

		collection.add(logInfo);
		if (this.isUpdating.compareAndSet(false, true))
			ThreadPools.executeOnceIncludeRequestContext("mmc-mrp-runlog-updater-" + runLog.getString("number"), this);
	}

	private DynamicObjectCollection putEntry(DynamicObjectCollection collection) {
		if (collection == null) {
			// The collection is typed from the current top-level step entry, so a current step
			// must exist here.
			collection = new DynamicObjectCollection(
					this.LOCAL.get().entryLogInfo.getDynamicObjectType(),
					this.runLog);
			this.runLog.set("entryentity", collection);
		}
		return collection;
	}

	@Override
	public synchronized void updateSubStepLog(int logIdxLevel2, String paraName, Object paraValue) {
		if (this.LOCAL.get() == null) {
			return;
		}
		// An index past the recorded sub-steps falls back to the top-level step, e.g. with two
		// sub-steps, index 5 sets the value on the current step.
		if ((this.LOCAL.get().subs != null) && (logIdxLevel2 < this.LOCAL.get().subs.size())) {
			DynamicObject logInfo = this.LOCAL.get().subs.get(logIdxLevel2);
			logInfo.set(paraName, paraValue);
		} else {
			this.LOCAL.get().entryLogInfo.set(paraName, paraValue);
		}
	}

	@Override
	public Date getLogStartDate() {
		return this.runLog.getDate("startdate");
	}

	@Override
	public String getLogEntryStatus() {
		return this.LOCAL.get().entryLogInfo.getString("entryresult");
	}

	@Override
	public void run() {
		try {
			// The short wait lets further changes arrive before the single write; an interrupt is
			// only logged and the write still happens.
			Thread.sleep(50L);
		} catch (InterruptedException e) {
			logger.error("mrprunner-log-recorder-updater-failed", e);
		}
		// Holding the lock keeps step edits out while the record is written. The finally block
		// clears the flag even if the update throws, so later saves can schedule again.
		synchronized (this) {
			if (this.isUpdating.get()) {
				try {
					this.orm.update(this.runLog);
				} finally {
					this.isUpdating.set(false);
				}
			}
		}
	}

	/**
	 * Writes the run log at once, outside the isUpdating scheduling.
	 */
	public void updateManual() {
		this.orm.update(this.runLog);
	}

	@Override
	public void deleteRunLog() {
		if (this.runLog.getString("id") != null)
			this.orm.delete(this.runLog);
	}

	/**
	 * Pairs the current top-level step entry with its sub-step entries in creation order;
	 * updateSubStepLog addresses sub-steps by their index in subs.
	 */
	public static class Wrapper {
		private DynamicObject entryLogInfo;
		private ArrayList<DynamicObject> subs;

		public Wrapper(DynamicObject entryLogInfo) {
			if (entryLogInfo == null) {
				throw new RuntimeException("entryLogInfo can not be null");
			}
			this.entryLogInfo = entryLogInfo;
			this.subs = new ArrayList<>();
		}
	}
}
