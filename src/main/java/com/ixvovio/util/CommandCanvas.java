/*
 * Keeps a priority-sorted list of unique commands for a full-screen canvas, sends the left and
 * right soft keys to the first and second commands, and draws those two labels in the bottom
 * corners. A subclass calls handleSoftKey from its key handling and paintCommandLabels from its
 * painting, and dispatched commands reach the listener given to setCommandListener.
 */
package com.ixvovio.util;

import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class CommandCanvas extends FullCanvas {
	Vector commands=new Vector();
	CommandListener commandListener=null;
	/**
	 * Size is read once at construction, so labels keep these positions even if the canvas size
	 * later changes.
	 */
	int canvasWidth=getWidth();
	int canvasHeight=getHeight();
	int labelColor=0x00FFFFFF;
	Font labelFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);

    public void addCommand(Command cmd) {
		// Commands are kept sorted by priority.
		int n=commands.size();
		if (commands.contains(cmd)) return; //Commands are unique
		int i,insPos=n;
		for(i=0;i<n;i++) {
			// The strict comparison keeps equal priorities in arrival order: with priorities 1,2
			// present, a new 2 goes to index 2.
			if (((Command)commands.elementAt(i)).getPriority() > cmd.getPriority()) {
				insPos=i;
				break;
			}
		} 
		commands.insertElementAt(cmd, insPos); 
    }


    public void removeCommand(Command cmd) {
		commands.removeElement(cmd); 
    }

    public void setCommandListener(CommandListener l) {
	commandListener=l;
    }

    protected boolean handleSoftKey(int keyCode) {
		boolean commandHandled=false;
		switch(keyCode) {
			case -6 : // left softkey
				if (commands.size()>0) {
					dispatchCommand((Command)(commands.elementAt(0)));
					commandHandled=true;
				}
			break;
			case -7 : // right softkey
				if (commands.size()>1) {
					dispatchCommand((Command)(commands.elementAt(1)));
					commandHandled=true;
				}
			break;
		}
		return commandHandled;
	}

	protected void paintCommandLabels(Graphics g)
	{
	    if (commands.size()>0) // display command labels
		{
				g.setColor(labelColor);
				g.setFont(labelFont);
				g.drawString(
					((Command)(commands.elementAt(0))).getLabel(), 
					2, canvasHeight,
					Graphics.LEFT | Graphics.BOTTOM);
				if (commands.size()>1)
				g.drawString(
					((Command)(commands.elementAt(1))).getLabel(), 
					canvasWidth, canvasHeight,
					Graphics.RIGHT | Graphics.BOTTOM);
		}

	}
  void dispatchCommand(Command c) {
		// Without a listener the command is silently dropped.
		if (commandListener != null) commandListener.commandAction(
	    	c,  this
		);
  }
}
