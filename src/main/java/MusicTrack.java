/*
 * Wraps one media player loaded from a numbered resource, which GameCanvas prepares and then
 * starts either looping or once, and later releases. The track number picks the resource "/a" plus
 * the number and its format.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicTrack {
    private Player player;

    public MusicTrack(int sound) throws Exception{
        InputStream is = "".getClass().
          getResourceAsStream("/a" + sound);
        // Numbers below 100 are read as MIDI, others as WAV; track 3 opens "/a3" as MIDI.
        if (sound<100) player=Manager.createPlayer(is, "audio/midi");
        else player = Manager.createPlayer(is, "audio/x-wav");
    }
    
    /**
     * Realizing and prefetching before start reduces delay; the shared GameCanvas volume is
     * applied each time.
     */
    public final boolean prepare() throws Exception {
        if (this.player==null) return false;
        this.player.realize();
        this.player.prefetch();
        VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
        if (volumeControl != null) {
            volumeControl.setLevel(GameCanvas.volume);
        }
        return true;
    }
    
    public final void release() throws Exception {
        if (this.player==null) return;
        this.player.stop();
        this.player.deallocate();
    }
    
    public final boolean loopForever() throws Exception {
        this.player.setLoopCount(10000);
        this.player.start();
        return true;
    }
    
    public final boolean playOnce() throws Exception {
        this.player.setLoopCount(1);
        this.player.start();
        return true;
    }
    
}
