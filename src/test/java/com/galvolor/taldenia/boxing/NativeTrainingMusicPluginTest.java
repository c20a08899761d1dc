/*
 * Checks the asset-path rule of NativeTrainingMusicPlugin: relative paths ending in lowercase
 * .mp3, made of slash-separated segments.
 */
package com.galvolor.taldenia.boxing;

import static org.junit.Assert.*;

import org.junit.Test;

public class NativeTrainingMusicPluginTest {
  @Test
  public void onlyRelativeMp3PathsWithPlainSegmentsAreSafe() {
    for (String path : new String[] {"music/round1.mp3", "a.mp3", "a/b/..c.mp3"}) {
      assertTrue(path, NativeTrainingMusicPlugin.isSafeAssetPath(path));
    }
    // Null, empty, absolute, backslash and NUL paths are refused. So are empty, "." and ".."
    // segments; ..c.mp3 passes because it is a whole name.
    for (String path : new String[] {null, "a.MP3", "a.mp3.wav", "/a.mp3", "a\\b.mp3", "a\0.mp3",
        "a//b.mp3", "../x.mp3", "a/../b.mp3", "./a.mp3", "a/./b.mp3", ""}) {
      assertFalse(path, NativeTrainingMusicPlugin.isSafeAssetPath(path));
    }
  }
}
