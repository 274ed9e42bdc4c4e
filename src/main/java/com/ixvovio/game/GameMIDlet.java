/*
 * An abstract MIDlet with no members; concrete subclasses must implement startApp, pauseApp and
 * destroyApp.
 */
package com.ixvovio.game;

import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet
{
}
