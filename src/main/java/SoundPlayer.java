/*
 * Preloads one realized MMAPI Player per sound event at construction and keeps a single current
 * track. selectTrack stops the old current track before it switches. playTrack and stopTrack act
 * only on the current track, setVolume applies to every track, and release closes all players.
 * Construction stops at the first failure without reporting it, which leaves that track and all
 * later ones null; playTrack skips a null player.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    private Player[] players;
    private InputStream stream;
    private VolumeControl[] volumes;
    private String extension;
    private String mimeType;
    private int count;
    private int current;

    public SoundPlayer(int count) {
        try {
            this.count = count;
            this.current = 0;
            this.players = new Player[count];
            this.volumes = new VolumeControl[count];
            for (int t = 0; t < count; t++) {
                // soundFormats[t] picks the extension and MIME type, and an unknown flag keeps the
                // previous track's format.
                setFormat(GameData.soundFormats[t]);
                // Format 1, for example, gives the resource /sound/<event>.mid, opened as
                // audio/midi.
                this.stream = getClass().getResourceAsStream("/sound/" + GameData.soundEvents[t] + "." + this.extension);
                this.players[t] = Manager.createPlayer(this.stream, "audio/" + this.mimeType);
                this.players[t].realize();
                this.volumes[t] = (VolumeControl) this.players[t].getControl("VolumeControl");
            }
            this.stream = null;
        } catch (Exception ex) {
        }
    }

    public final void selectTrack(int track) {
        // Selecting the current track again returns early, so a track that is already playing
        // keeps playing. An index outside the players array is ignored, and the old track keeps
        // running.
        if (this.current == track) {
            return;
        }
        if ((track >= 0) && (track < this.players.length)) {
            if ((this.current >= 0) && (this.current < this.players.length)) {
                stopTrack();
            }
            this.current = track;
        }
    }

    public final void playTrack(int loopCount) {
        if ((this.current < 0) || (this.current >= this.players.length)) {
            return;
        }
        // A player that has already started is left alone rather than restarted from the
        // beginning.
        if ((this.players[this.current] == null) || (this.players[this.current].getState() == Player.STARTED)) {
            return;
        }
        try {
            // A loopCount of 0 leaves the player's previous loop count in place, since MMAPI
            // rejects 0; -1 loops indefinitely.
            if (0 != loopCount) {
                this.players[this.current].setLoopCount(loopCount);
            }
            this.players[this.current].start();
        } catch (Exception ex) {
        }
    }

    public final void stopTrack() {
        try {
            if (this.players[this.current] == null) {
                return;
            }
            if (this.players[this.current].getState() == Player.STARTED) {
                this.players[this.current].stop();
            }
        } catch (Exception ex) {
        }
    }

    public final void setVolume(int level) {
        try {
            for (int i = 0; i < this.count; i++) {
                if (this.volumes[i] != null) {
                    // A level from 0 to 5 covers VolumeControl's 0-100 range in steps of 20.
                    this.volumes[i].setLevel(level * 20);
                }
            }

        } catch (Exception ex) {
        }
    }

    public final void release() {
        this.stream = null;
        for (int i = 0; i < this.count; i++) {
            try {
                // A track left null by a failed construction throws here and is skipped, so the
                // remaining players still get closed.
                this.players[i].close();
            } catch (Exception ex) {
            }
            this.players[i] = null;
        }
        this.players = null;
        this.volumes = null;
        this.extension = null;
        this.mimeType = null;
    }

    private void setFormat(int type) {
        if (type == 0) {
            this.extension = "amr";
            this.mimeType = "amr";
        } else if (type == 1) {
            this.extension = "mid";
            this.mimeType = "midi";
        } else if (type == 2) {
            this.extension = "wav";
            this.mimeType = "x-wav";
        }
    }
}
