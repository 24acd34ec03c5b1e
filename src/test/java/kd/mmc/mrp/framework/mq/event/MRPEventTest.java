/*
 * Sends an ASS data balance event through Java serialization to check what survives the trip. The
 * context id, a parameter keyed by MultiThreadCacheKey, the node id and the event id come back
 * equal. The response resolver is dropped, so onResponse on the copy reaches no resolver, and only
 * the original's call reaches the list.
 */
package kd.mmc.mrp.framework.mq.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.ass.ASSDataBalanceEvent;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

class MRPEventTest {

    @Test
    void anEventTravelsSerializedWithItsParamsButNotItsResolver() throws Exception {
        List<MRPEvent> resolved = new ArrayList<>();
        MRPEvent event = new ASSDataBalanceEvent().setMrpContextId("ctx-1").setParam(MultiThreadCacheKey.KEY_LLC, 3);
        event.setCtx(RequestContext.get());
        // The resolver adds whatever event it is given to the local list, so the list shows which
        // event's onResponse reached a resolver.
        event.setResponseResolver(resolved::add);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(event);
        }
        MRPEvent copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (MRPEvent) in.readObject();
        }

        assertEquals(ASSDataBalanceEvent.class, copy.getClass());
        assertEquals("ctx-1", copy.getMrpContextId());
        assertEquals(3, copy.getParam(MultiThreadCacheKey.KEY_LLC));
        assertEquals(MRPRuntimeConsts.NODE_ID, copy.getNodeId());
        assertEquals(event.getEventId(), copy.getEventId());
        // A fresh event gets a different id, so the matching id above was carried over by
        // serialization rather than being a constant.
        assertNotEquals(event.getEventId(), new ASSDataBalanceEvent().getEventId());
        assertNull(copy.getResponseResolver());

        // With no resolver, onResponse on the copy returns without effect; the single list entry,
        // the original event itself, shows only the original's resolver ran.
        copy.onResponse();
        event.onResponse();
        assertEquals(1, resolved.size());
        assertSame(event, resolved.get(0));
    }
}
