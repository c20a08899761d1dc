/*
 * Drives one SoundLoadState through queue, complete and reset. A completion counts only when it
 * comes from the owner of the latest reset and carries the newest id queued for its path. A
 * success adds the id to loaded, a failure moves the path to failed and drops its id, and
 * requeueing the path clears that failure.
 */
package com.galvolor.taldenia.boxing;

import static org.junit.Assert.*;

import java.util.Set;
import org.junit.Test;

public class SoundLoadStateTest {
  @Test
  public void onlyTheCurrentOwnerAndTheNewestIdOfAPathCount() {
    Object owner = new Object(), other = new Object();
    SoundLoadState state = new SoundLoadState();
    state.reset(owner);
    state.queue("a.mp3", 1);
    state.queue("b.mp3", 2);
    assertFalse(state.complete(other, 1, true));
    assertFalse(state.complete(owner, 9, true));
    assertTrue(state.complete(owner, 1, true));
    assertEquals(Set.of(1), state.loaded);
    state.queue("b.mp3", 3);
    // Queuing b.mp3 again with id 3 superseded id 2.
    assertFalse(state.complete(owner, 2, true));
    assertTrue(state.complete(owner, 3, false));
    assertEquals(Set.of("b.mp3"), state.failed);
    assertFalse(state.ids.containsKey("b.mp3"));
    assertFalse(state.complete(owner, 3, true));
    state.queue("b.mp3", 4);
    assertTrue(state.failed.isEmpty());

    // A failure after success forgets the loaded id too.
    assertTrue(state.complete(owner, 1, false));
    assertTrue(state.loaded.isEmpty());

    state.reset(other);
    assertTrue(state.ids.isEmpty());
    assertFalse(state.complete(owner, 4, true));
  }
}
