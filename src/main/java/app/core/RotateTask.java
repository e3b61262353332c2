/*
 * Advances a slideshow to its next index on each timer run, wrapping to zero after the last, then
 * asks it to repaint.
 */
package app.core;

import java.util.TimerTask;

final class RotateTask extends TimerTask {
      private final Slideshow slideshow;
	RotateTask(final Slideshow slideshow){
		this.slideshow = slideshow;
	}
	
	public final void run(){
		Slideshow.setIndex(this.slideshow, (Slideshow.getIndex(this.slideshow) + 1) %
									Slideshow.getSize(this.slideshow));
		this.slideshow.repaint();
	}
}
