/*
 * Plays one current sound through a SoundPool. Each resource id or file path is loaded only once,
 * and their pool ids are kept in one map keyed by the id or path.
 */
package wshz.powergif.camera;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

public class SoundPlayer {
    private final Context context;
    private final SoundPool soundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 0);
    /**
     * Keys mix Integer resource ids and String paths, so an id and a path never share an entry.
     */
    private final Map<Object, Integer> soundIds = new HashMap<Object, Integer>();
    private Object sound;

    public SoundPlayer(Context context) {
        this.context = context;
    }

    public void loadResource(int resId) {
        sound = resId;
        if (!soundIds.containsKey(sound)) {
            soundIds.put(sound, soundPool.load(context, resId, 1));
        }
    }

    public void loadFile(String path) {
        sound = path;
        if (!soundIds.containsKey(sound)) {
            soundIds.put(sound, soundPool.load(path, 1));
        }
    }

    /**
     * Plays the sound last chosen by a load call, so a load must come first. Plays at full volume
     * on both channels, with no loop.
     */
    public void play() {
        soundPool.play(soundIds.get(sound), 1f, 1f, 0, 0, 1f);
    }
}
