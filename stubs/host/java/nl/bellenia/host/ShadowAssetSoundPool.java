package nl.bellenia.host;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Stand-in for SoundPool's native loader, which Robolectric lacks: SoundPool.load(AssetFileDescriptor,
 * int) answers 0 under Robolectric, where a device answers a sound id. It loads the asset as
 * Robolectric's path load does, under the key "asset@" and the descriptor's start offset (each asset
 * stands at its own offset in the APK).
 */
@Implements(SoundPool.class)
public class ShadowAssetSoundPool extends ShadowSoundPool {
    @Implementation
    protected int load(AssetFileDescriptor afd, int priority) {
        return load("asset@" + afd.getStartOffset(), priority);
    }
}
