/*
 * Holds the state of one MRP message passed between nodes: routing ids, a parameter map keyed by
 * MultiThreadCacheKey, failure data, counters and a RequestContext. The constructor stamps the
 * origin node and a fresh UUID, and setters fill in the rest; several setters return this so calls
 * can be chained. Fields marked transient (recorder, subStepIdx, resolver) exist only in the JVM
 * that set them and come back as null or 0 after deserialization. onResponse passes the event to
 * the resolver when one has been set.
 */
package kd.mmc.mrp.framework.mq.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.sdk.annotation.SdkDeprecated;

public class MRPEvent implements Serializable {

    /**
     * Every instance starts with this node's NODE_ID and a new random eventId, including
     * subclasses whose constructors are empty, so events get distinct ids unless setEventId
     * overwrites one.
     */
    public MRPEvent() {
        this.nodeId = MRPRuntimeConsts.NODE_ID;
        this.eventId = UUID.randomUUID().toString();
    }

    private static final long serialVersionUID = 1L;
    /**
     * 产生事件的节点标识
     */
    private String nodeId;

    /**
     * 需要处理回复的节点标识
     */
    private String replyNodeId;


    /**
     * mrp 上下文 ID
     */
    private String mrpContextId;

    /**
     * 事件控制器 ID
     */
    private String eventManagerId;

    private String eventId;

    /**
     *  运行参数
     */
    private HashMap<MultiThreadCacheKey, Serializable> params = new HashMap<>();



    /**
     * 失败计数，初始状态为 0
     */
    private int failedCount = 0;

    /**
     * 失败原因编码，默认 -1
     * */
    private int failedReason = -1;

    /**
     * Transient, so it is not serialized, and a received event has no recorder until setRecorder
     * is called.
     */
    private transient IMRPExecuteLogRecorder recorder;

    /**
     * Transient, so it resets to 0 when the event is deserialized.
     */
    private transient int subStepIdx;

    /**
     * Transient and therefore null after deserialization, which makes onResponse do nothing on the
     * receiving side until setResponseResolver is called again.
     */
    private transient IResponseEventResolver resolver;

    public String getNodeId(){return this.nodeId;}

    public void setNodeId(String idStr){this.nodeId = idStr;}

    public void setReplyNodeId(String newReplyId){
        this.replyNodeId = newReplyId;
    }

    public String getReplyNodeId(){
        return this.replyNodeId;
    }

    public String getMrpContextId() {
        return mrpContextId;
    }
    
    /**
     * 不建议调用本方法
     */
    @SdkDeprecated
    public MRPEvent setMrpContextId(String mrpContextId) {
        this.mrpContextId = mrpContextId;
        return this;
    }

    @SdkDeprecated
    public Serializable getParam(MultiThreadCacheKey key){
        // Returns null when the key was never set.
        return this.params.get(key);
    }

    @SdkDeprecated
    public MRPEvent setParam(MultiThreadCacheKey key, Serializable newValue){
        this.params.put(key, newValue);
        return this;
    }
    
    /**
     * Returns the live map, not a copy, so changes made through it alter this event and what it
     * serializes.
     */
    public HashMap<MultiThreadCacheKey, Serializable> getAllParams(){
        return  this.params;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public MRPEvent setFailedCount(int failedCount) {
        this.failedCount = failedCount;
        return this;
    }

    public int getFailedReason() {
        return failedReason;
    }

    public MRPEvent setFailedReason(int failedReason) {
        this.failedReason = failedReason;
        return this;
    }

    public MRPEvent setEventId(String id){
        this.eventId = id;
        return this;
    }
    
    public String getEventId(){
        return this.eventId;
    }
    /**
     * 不建议调用本方法
     */
    @SdkDeprecated
    public void setRecorder(IMRPExecuteLogRecorder recorder) {
        this.recorder = recorder;
    }

    public IMRPExecuteLogRecorder getRecorder() {
        return this.recorder;
    }

    public int getSubStepIdx() {
        return subStepIdx;
    }

    public void setSubStepIdx(int subStepIdx) {
        this.subStepIdx = subStepIdx;
    }   
    
    public void setResponseResolver(IResponseEventResolver rsv) {
        this.resolver=rsv;
    }

    public IResponseEventResolver getResponseResolver() {
        return resolver;
    }
    
    public void onResponse() {
        // A missing resolver is skipped silently rather than raising an error.
        if (this.resolver!=null) {
            this.resolver.resolve(this);
        }        
    }

    public String getEventManagerId() {
        return eventManagerId;
    }

    public void setEventManagerId(String eventManagerId) {
        this.eventManagerId = eventManagerId;
    }

    /**
     * A plain flag, separate from failedCount and failedReason, that is false by default and is
     * serialized with the event.
     */
    private boolean isFailed;

    public boolean isFailed() {
        return isFailed;
    }

    public void setFailed(boolean failed) {
        isFailed = failed;
    }

    public int getRemainEvtCnt() {
        return remainEvtCnt;
    }

    public void setRemainEvtCnt(int remainEvtCnt) {
        this.remainEvtCnt = remainEvtCnt;
    }

    private int remainEvtCnt;

    private long publishTime;

    public long getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }

    /**
     * Not transient, so it is part of the event's serialized state.
     */
    private RequestContext ctx;

    public RequestContext getCtx() {
        return ctx;
    }

    public void setCtx(RequestContext ctx) {
        this.ctx = ctx;
    }
}
