package com.calrazo.posi.animate;

import java.awt.BorderLayout;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class AnimatePanel extends JPanel {
    BorderLayout borderLayout1 = new BorderLayout();

    private Hashtable imageCache = new Hashtable();

    private Vector programs = new Vector();

    private volatile int currentProgram = -1;

    private volatile int frameIndex;

    private volatile boolean stopped = false;

    private int frameDelay = 250;

    private Thread animationThread;

    JLabel labIcon = new JLabel();

    public AnimatePanel() {
        try {
            jbInit();

            animationThread = new Thread(new Runnable() {
                public void run() {
                    runLoop();
                }
            });
            animationThread.setPriority(Thread.MIN_PRIORITY);
            animationThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void jbInit() throws Exception {
        this.setLayout(borderLayout1);

        labIcon.setHorizontalAlignment(SwingConstants.CENTER);
        labIcon.setHorizontalTextPosition(SwingConstants.CENTER);
        this.add(labIcon, BorderLayout.CENTER);
    }

    /**
     * Starts the animation of the specified program.
     *
     * @param program the id of the program to animate.
     */
    public synchronized void showAnimation(int program) {
        // Reset the frame index and set the program to be animated.
        frameIndex = 0;
        // An out-of-range id is accepted; nextFrame then shows nothing.
        currentProgram = program;
    }

    /**
     * Ends the current animation and then shows the first image of the current program.
     */
    public synchronized void endAnimation() {
        // Stop the animation.
        stopped = true;

        // Do nothing unless a valid program is selected.
        if (currentProgram >= 0 && currentProgram < programs.size()) {
            // Get the program to be shown.
            Vector film = (Vector) programs.elementAt(currentProgram);

            // Show the first frame.
            labIcon.setIcon((ImageIcon) film.elementAt(0));
            // Throws if the current program has no images.
            labIcon.repaint();
        }
    }

    /**
     * Adds a new program.
     *
     * @return the new program id.
     */
    public int addProgram() {
        // Save the new program id.
        int newProgram = programs.size();

        // Create the new program.
        programs.add(new Vector());

        // Return the program id.
        return newProgram;
    }

    /**
     * Adds an image to an existing program.
     *
     * @param program the program id.
     * @param fileName the resource name of the image.
     */
    public void addImage(int program, String fileName) {
        // Attempt to get the imageicon from imagecache.
        ImageIcon frame = (ImageIcon) imageCache.get(fileName);

        // Create the imageicon if not in the cache.
        if (imageCache.get(fileName) == null) {
            // The name resolves relative to this class's package unless it starts with "/". An
            // icon is cached per name, so a repeated name reuses one icon.
            frame = new ImageIcon(this.getClass().getResource(fileName));

            // Save the imageicon to the cache.
            imageCache.put(fileName, frame);
        }

        // Add the image to the program.
        Vector vect = (Vector) programs.elementAt(program);
        // An unknown program id throws here.
        vect.add(frame);
    }

    /**
     * Continuously advances the animation until it is stopped.
     */
    private void runLoop() {
        // The loop, and with it the thread, ends once endAnimation sets stopped; nothing here sets
        // it back to false.
        while (!stopped) {
            // Any exception from sleep or nextFrame is ignored, so the loop keeps going.
            try {
                // Wait for frameDelay ms.
                Thread.sleep(this.frameDelay);

                // Go to next frame.
                nextFrame();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Advances the animation to the next frame.
     */
    private synchronized void nextFrame() {
        // If the animation has been stopped, do nothing.
        if (stopped) {
            return;
        }

        // Do nothing unless a valid program is selected.
        if (currentProgram >= 0 && currentProgram < programs.size()) {
            // Get the program to be shown.
            Vector film = (Vector) programs.elementAt(currentProgram);

            // Advance the frame index.
            this.frameIndex++;

            // Test to see if program is complete.
            if (frameIndex >= film.size()) {
                this.frameIndex = 0;
            }

            // Show the frame.
            labIcon.setIcon((ImageIcon) film.elementAt(AnimatePanel.this.frameIndex));
            labIcon.repaint();
        }
    }
}
