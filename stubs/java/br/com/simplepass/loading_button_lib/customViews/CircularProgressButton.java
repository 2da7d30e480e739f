// Stand-in for the loading-button library (br.com.simplepass:loading-button-android), which no
// reachable registry serves. A Button that keeps a loading state and shows it without animation:
// while loading its text is "…" or the percentage on a rounded background, when done it is filled
// with the given colour and shows the given image, and revert brings back its own text and
// background.
package br.com.simplepass.loading_button_lib.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import br.com.simplepass.loading_button_lib.interfaces.OnAnimationEndListener;

public class CircularProgressButton extends Button {
    private static final int IDLE = 0, PROGRESS = 1, DONE = 2;
    private int state = IDLE;
    private CharSequence idleText;
    private Drawable idleBackground;
    private Bitmap doneImage;
    private float initialCornerRadius;
    private float finalCornerRadius;

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isAnimating() {
        return state == PROGRESS;
    }

    public void startAnimation() {
        leaveIdle();
        state = PROGRESS;
        setBackground(rounded(Color.LTGRAY, initialCornerRadius));
        setText("…");
    }

    public void setProgress(int progress) {
        if (state != PROGRESS) {
            startAnimation();
        }
        setText(progress + "%");
    }

    public void resetProgress() {
        if (state == PROGRESS) {
            setText("…");
        }
    }

    public void doneLoadingAnimation(int fillColor, Bitmap bitmap) {
        leaveIdle();
        state = DONE;
        doneImage = bitmap;
        setBackground(rounded(fillColor, finalCornerRadius));
        setText("");
    }

    public void revertAnimation() {
        if (state != IDLE) {
            state = IDLE;
            doneImage = null;
            setBackground(idleBackground);
            setText(idleText);
        }
    }

    /**
     * The listener runs once the button is back, after the current layout pass.
     */
    public void revertAnimation(final OnAnimationEndListener listener) {
        revertAnimation();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAnimationEnd();
            }
        });
    }

    public void setInitialCornerRadius(float radius) {
        initialCornerRadius = radius;
    }

    public void setFinalCornerRadius(float radius) {
        finalCornerRadius = radius;
    }

    public void dispose() {
        doneImage = null;
    }

    private void leaveIdle() {
        if (state == IDLE) {
            idleText = getText();
            idleBackground = getBackground();
        }
    }

    private static Drawable rounded(int color, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        return shape;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (state == DONE && doneImage != null) {
            canvas.drawBitmap(doneImage, (getWidth() - doneImage.getWidth()) / 2f, (getHeight() - doneImage.getHeight()) / 2f, null);
        }
    }
}
