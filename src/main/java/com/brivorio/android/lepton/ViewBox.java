/*
 * Zooms and pans the rendered view so that a rectangle of the canvas, given in relative 0–1
 * coordinates, is brought into view, either at once or animated over time. setViewBox parses
 * script parameters into a lazily created singleton, and set computes the target scale and offset.
 * applyTransform, given a model-view matrix, advances any running animation and premultiplies the
 * stored 4x4 transform into that matrix. Each transform change adds three frames to a static
 * counter that hasBeenChanged consumes.
 */
package com.brivorio.android.lepton;

import android.util.Log;

public class ViewBox {
    /**
     * True selects exponential decay toward the target, false a linear blend over the requested
     * duration.
     */
    public static boolean INTERPOLATE_VIEWBOX = false;
    /**
     * Fraction of the remaining distance left after one unit of Lepton.getTime; with 0.05, 5%
     * remains after dt = 1.
     */
    public static float INTERPOLATE_VIEWBOX_BASE = 0.05f;

    private static String TAG = "Lepton";
    public static ViewBox VIEWBOX;
    private static int hasBeenChanged; // number of frames still to be rendered after a change

    private float[] transform = new float[16];
    private float[] tempMatr1 = new float[16];

    private float targetScale = 1;
    private float targetDX = 0;
    private float targetDY = 0;
    private float currentScale = 1;
    private float currentDX = 0;
    private float currentDY = 0;
    private float startScale = 1;
    private float startDX = 0;
    private float startDY = 0;
    private float time = 0;
    private double startTime = 0;
    private double lastTime = 0;


    public ViewBox() {
        MatrUtil.loadIdentity(transform);
    }

    /**
     * Each call consumes one frame, so every setTransform makes the next three calls return true.
     */
    static public boolean hasBeenChanged() {
        if (VIEWBOX == null)
            return false;

        boolean changed = hasBeenChanged > 0;
        if (hasBeenChanged > 0) {
            hasBeenChanged--;
        }
        return changed;
    }

    public static void setViewBox(String[] pars) {
        Log.w(TAG,
                "***** setViewBox " + pars[1] + " " + pars[2] + " " + pars[3] + " " + pars[4] + " " + pars[5] + " ");
        
        if (VIEWBOX == null) VIEWBOX = new ViewBox();

        final float x = Float.parseFloat(pars[1]);
        final float y = Float.parseFloat(pars[2]);
        final float width = Float.parseFloat(pars[3]);
        final float height = Float.parseFloat(pars[4]);
        // "exp" gives a tiny positive time that just starts an animation, which decay mode
        // finishes by distance. "undefined" gives 0, which applies the box at once.
        final float time = pars[5].equals("exp") ? 0.001f : (!pars[5].equals("undefined") ? Float.parseFloat(pars[5]) : 0);
        
        VIEWBOX.set(x, y, width, height, time);
    }


    private void set(final float x, final float y, final float width, final float height, final float time) {
        //x- x-coordinate of the top-left corner in relative coordinates range <0-1>.
        //y- y-coordinate of the top-left corner in relative coordinates range <0-1>.       
        float canvasAspect = LeptonRenderer.framebufferWidth / LeptonRenderer.framebufferHeight;

        // Pixel aspect of the box, e.g. a 1920x1080 framebuffer with width 0.5 and height 0.5
        // gives 960/540 ≈ 1.78.
        float boxAspect = (float) LeptonRenderer.framebufferWidth * width / ((float) LeptonRenderer.framebufferHeight * height);

        // Converts the top edge measured from the top into the bottom edge measured from the
        // bottom, e.g. y 0.2 and height 0.5 give 0.3.
        float y2 = 1.0f - y - height;
        float fit;

        // Depending on box aspect, we scale the box to fit it horizontally/vertically

        if (canvasAspect >= 1.0) { // canvas x>=y
            if (boxAspect > 1.0) {
                fit = height; // fit vertically
            } else {
                fit = height * boxAspect; // horizontally
            }

            targetScale = fit;
                         
            // The box centre is mapped from 0..1 to -1..1, e.g. x 0.25 with width 0.5 has centre
            // 0.5, which gives offset 0.
            targetDX = (x + width / 2) * 2 - 1;
            targetDY = (y2 + height / 2) * 2 - 1;

        } else { // canvas y>x
            if (boxAspect > 1.0) {
                fit = width / boxAspect;
            } else {
                fit = width; // horizontally
            }
            targetScale = fit;

            targetDX = (x + width / 2) * 2 - 1;
            targetDY = (y2 + height / 2) * 2 - 1;

        }

        // A positive time starts the animation from the current values; a nonzero startTime marks
        // it as running for applyTransform.
        if (time > 0) {
            this.time = time;
            this.startTime = this.lastTime = Lepton.getTime();
            this.startDX = this.currentDX;
            this.startDY = this.currentDY;
            this.startScale = this.currentScale;
        } else {
            setTransform(targetScale, targetDX, targetDY);
        }

        UI.setSceneStable(false);
        
    }

    /**
     * Scale goes into entries 0 and 5 and the offset into 12 and 13 of the column-major matrix; z
     * scale stays 1.
     */
    private void setTransform(float s, float dx, float dy) {
        currentScale = s;
        currentDX = dx;
        currentDY = dy;

        transform[0]= s;
        transform[5]= s;
        transform[12] = dx;
        transform[13] = dy;

        hasBeenChanged += 3;
    }


    public void applyTransform(float[] mvMat) {
        if (startTime > 0) { // check if viewbox is moving
            animate();
        }

        // The product goes into a temporary and is then copied back, so mvMat is never both an
        // input and the output of multiply.
        MatrUtil.multiply(tempMatr1, transform, mvMat);
        
        System.arraycopy(tempMatr1, 0, mvMat, 0, 16);
    }

    private void animate() {
        if ( INTERPOLATE_VIEWBOX ){
            animateDecay();
        } else {
            animateLinear();
        }
    }
    
    private void animateDecay() {

        final double time = Lepton.getTime();
        final double dt = (time - this.lastTime);
        // E.g. dt 0.5 gives 0.05^0.5 ≈ 0.224, so each value moves about 77.6% of the way to its
        // target.
        final double alpha = Math.pow(INTERPOLATE_VIEWBOX_BASE, dt);

        
        this.lastTime = time;

        final double s = this.currentScale * alpha + this.targetScale * (1.0 - alpha);
        final double dx = this.currentDX * alpha + this.targetDX * (1.0 - alpha);
        final double dy = this.currentDY * alpha + this.targetDY * (1.0 - alpha);

        Log.w(TAG, "animate alpha=" + alpha + " dx=" + dx + " dy=" + dy + " s=" + s + " dt=" + dt + " this.currentDX=" + this.currentDX + " this.currentDY=" + this.currentDY);
    
        // Only the offsets are tested against the 0.001 threshold; on finishing, all three values
        // snap to their targets.
        if (Math.abs(this.targetDX - this.currentDX) < 0.001 && Math.abs(this.targetDY - this.currentDY) < 0.001) {
            this.startTime = 0;
            this.setTransform(this.targetScale, this.targetDX, this.targetDY);
        } else {
            this.setTransform((float)s,(float)dx,(float)dy);          
        }

    }

    private void animateLinear() {
        // Normalised progress, e.g. time 2 with 1 unit elapsed gives 0.5, halfway between start
        // and target.
        final double dt = (Lepton.getTime() - this.startTime) / time;

        if (dt > 1) {
            this.startTime = 0;
            this.setTransform(this.targetScale, this.targetDX, this.targetDY);
            // Set only when a linear animation finishes; decay mode does not set it.
            LeptonRenderer.DETECT_HOTSPOTS_ON_FRAME = 2;
        } else {
            final double s = this.startScale * (1.0 - dt) + this.targetScale * dt;
            final double dx = this.startDX * (1.0 - dt) + this.targetDX * dt;
            final double dy = this.startDY * (1.0 - dt) + this.targetDY * dt;
            this.setTransform((float)s,(float)dx,(float)dy);
        }

    }
    
}
