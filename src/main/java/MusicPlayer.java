/*
 * Plays one MIDI track at a time from a cached data resource through an MMAPI Player. setTrack
 * swaps the resource, createPlayer builds and prefetches a Player from its stream, and play starts
 * it, building one first when none is prepared. As the listener of its own players, it closes any
 * player that stops, fails or ends, and then clears the flags so the next play builds afresh. play
 * and playAndWait do nothing while muted, which starts out true.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener
{
    private CacheEntry resource;
    private boolean playing = false;
    private boolean prepared = false;
    public static MusicPlayer instance;
    public boolean muted = true;
    /**
     * -1 makes the first setTrack call with any other id load a resource.
     */
    private short currentTrack = -1;
    public Player player;
    private VolumeControl volume;


    public final void setTrack(short id)
    {
        if(currentTrack != id)
        {
            if(resource != null)
                ImageCache.release(resource.index);
            resource = ImageCache.loadById(id, 10);
            currentTrack = id;
        }
    }

    public final void playAndWait(int minMs)
    {
        if(muted)
            return;
        // Waits so that start comes minMs after this call, or at the next multiple of minMs if
        // building the player took longer. With minMs 500, a 120 ms build sleeps 380, and a 1300
        // ms build sleeps 500 - 300 = 200. Waits of 10 ms or less are skipped.
        long start = System.currentTimeMillis();
        createPlayer("audio/midi");
        long elapsed = System.currentTimeMillis() - start;
        if(minMs > 10)
        {
            if(elapsed < minMs)
                elapsed = minMs - elapsed;
            else
                elapsed = minMs - elapsed % minMs;
            if(elapsed > 10L)
                try
                {
                    java.lang.Thread.sleep(elapsed);
                }
                catch(java.lang.Exception excp) { }
        }
        play();
    }

    private void createPlayer(String format)
    {
        if(playing)
            try
            {
                playing = false;
                player.stop();
            }
            catch(java.lang.Exception exception) { }
        try
        {
            player = Manager.createPlayer(((DataReader)resource.data).openStream(), format);
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            volume = (VolumeControl)player.getControl("VolumeControl");
            prepared = true;
        }
        catch(java.lang.Exception exception) { }
    }

    public final void play()
    {
        if(muted)
            return;
        if(playing)
            return;
        if(!prepared)
            createPlayer("audio/midi");
        try
        {
            if(volume != null)
                volume.setLevel(75);
            player.start();
            playing = true;
        }
        catch(java.lang.Exception exception) { }
    }

    public final void stop()
    {
        if(!playing)
            return;
        playing = false;
        // Clearing prepared makes the next play build a new player, since the stopped event closes
        // this one.
        prepared = false;
        try
        {
            player.stop();
            java.lang.Thread.sleep(10L);
        }
        catch(java.lang.Exception exception) { }
    }

    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if(event.equals("stopped") || event.equals("stoppedAtTime") || event.equals("error") || event.equals("endOfMedia"))
        {
            player.deallocate();
            player.close();
            // An older player that ends after createPlayer replaced it is closed without touching
            // the new player's flags.
            if(player == this.player)
            {
                prepared = false;
                playing = false;
            }
        }
    }
}
