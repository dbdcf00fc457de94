/*
 * Checks that RemoteObjectManager forwards creates, lookups and deletes to the MockObjectManager
 * it wraps, so the wrapped store ends with the same contents the wrapper reports.
 */
package com.velledex.common.database.core;

import static org.junit.Assert.*;

import java.io.Serializable;

import org.junit.Test;

public class RemoteObjectManagerTest {
    public static class Item implements Serializable {
        final Integer id;
        Item(int id) {this.id = id;}
    }

    @Test
    public void handsCallsToTheWrappedManager() throws Exception {
        MockObjectManager store = new MockObjectManager(Item.class);
        RemoteObjectManager remote = new RemoteObjectManager(store);
        remote.createObject(new Item(1));
        // The cast to Object selects the other createObject overload, so both are exercised.
        remote.createObject((Object) new Item(2));
        ObjectManagerMatcher two = new ObjectManagerMatcher();
        two.setField("id", 2);
        assertEquals(2, ((Item) remote.getFirst(two)).id.intValue());
        // getFirst with no matcher gives the first item created; item 2 survives, so the id=2
        // matcher below still finds it.
        remote.deleteObject(remote.getFirst());
        assertEquals(1, remote.getAll().length);
        assertEquals(1, remote.getAll(two).length);
        assertEquals(1, store.getAll().length);
    }
}
