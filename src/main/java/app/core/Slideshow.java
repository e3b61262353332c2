package app.core;

import java.awt.Graphics;
import java.awt.Image;
import java.util.Timer;
import javax.swing.JComponent;

/**
 * Shows one image at a time, scaled to fit, and moves on to the next one every period.
 */
public final class Slideshow extends JComponent {
  private final Image[] slides;
  /**
   * Volatile because the timer thread writes the index while the Swing thread reads it to paint.
   */
  private volatile int index;

  public Slideshow(final Image[] slides, final long period) {
    this.slides = slides;
    // a daemon timer, so an open slideshow does not keep the program alive by itself
    new Timer(true).schedule(new RotateTask(this), period, period);
  }

  static int getIndex(final Slideshow slideshow) {
    return slideshow.index;
  }

  static void setIndex(final Slideshow slideshow, final int index) {
    slideshow.index = index;
  }

  static int getSize(final Slideshow slideshow) {
    return slideshow.slides.length;
  }

  protected void paintComponent(final Graphics g) {
    final Image image = this.slides[this.index];
    final int w = image.getWidth(this), h = image.getHeight(this);
    // An image still loading reports -1; painting waits until it calls this component back as
    // observer.
    if(w <= 0 || h <= 0)
      return;
    // A 200x100 image in 640x480 gives min(3.2, 4.8) = 3.2, so 640x320 drawn at y 80.
    final double scale = Math.min((double)getWidth() / w, (double)getHeight() / h);
    final int sw = (int)(w * scale), sh = (int)(h * scale);
    g.drawImage(image, (getWidth() - sw) / 2, (getHeight() - sh) / 2, sw, sh, this);
  }
}
