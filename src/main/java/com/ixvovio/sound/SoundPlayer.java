package com.ixvovio.sound;

import com.ixvovio.game.GameMIDlet;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements PlayerListener
{

	private int[] songs;
	private Player[] players;
	private Player currentPlayer=null; // currently playing
	private final GameMIDlet parent;
	private boolean soundEnabled=true;

	public SoundPlayer(GameMIDlet p)
	{
		super();
		this.parent=p;
	};
	public void loadSongs(int[] songList, int[] volumes){ // volumes are ignored
		songs = songList;
		players = new Player[songs.length];
		for(int i=0; i < songs.length ; i++) {
			Player p=null;
			try {
				// Each song number names a MIDI resource at the jar root, so song 3 loads
				// "/3.mid".
				p=Manager.createPlayer(this.getClass().getResourceAsStream("/" + songs[i] + ".mid"), "audio/midi");
				players[i] = p;
				p.addPlayerListener(this);
				p.realize();
			} catch (Exception e) {
				// A song that fails to load leaves a null slot, so playSong for that index plays
				// nothing.
				players[i]=null;

			}			
		}
	}
    public void playerUpdate(Player p, String event, Object data) {
        // Clearing the current player here, once its song has ended or an error or the device has
        // stopped it, is what lets the next playSong call start a song.
        if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.ERROR || event == PlayerListener.DEVICE_UNAVAILABLE) {
			synchronized (this) {
				currentPlayer=null;
			}
        }
    }
	
	/**
	 * Plays a song given by its index, unless another song is still playing.
	 * @param i		The index of the song to play. Values of i range
	 * from 0 to the amount of loaded songs - 1.
	 * @param j Is ignored.
	 */
	public void playSong(int i, int j)
	{
	if (! soundEnabled) return;
		synchronized (this) {
			try {
				// A request made while a song is playing is dropped, not queued.
				if (currentPlayer==null) {
					currentPlayer=players[i];

					if (currentPlayer!=null)
						players[i].start();
				}
			} catch (MediaException ex) {
				// A failed start clears the current player so a later call can try again.
				currentPlayer=null;
			} catch (SecurityException exc) {
				currentPlayer=null;
			} catch(IllegalStateException e) {
				currentPlayer=null;
			}
		}

	}
	
	private void stopCurrent()
	{
		synchronized (this) {
			if (currentPlayer!=null) {
				try {
					currentPlayer.stop();
				} catch (Exception e) {}
				// Cleared even when stop throws, so playback can start again afterwards.
				currentPlayer=null;
			}
		}
	}

	/**
	 * Stops the currently playing song.
	 */
	public void stopAll()
	{
		stopCurrent();
	}

}
