/*
 * bang() stores the burst's centre, its radius scaled by screen density, and the animator's
 * progress in fields that onDraw reads on each invalidate. onDraw draws nothing while progress is
 * zero, which is the value before the first burst and the value reset when each burst ends.
 */
package xyz.hanks.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the SmallBang burst animation library, which no package registry serves. It lies
 * as a transparent layer over the activity's window; bang() pops the given view (it shrinks and
 * grows back) while a ring of dots in the set colours flies out from its centre to the given
 * radius and fades.
 */
public class SmallBang extends View {

    private static final int DOTS = 8;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] colors = {Color.RED};
    private float centerX;
    private float centerY;
    private float radius;
    private float progress;

    private SmallBang(Context context) {
        super(context);
    }

    /** Returns the activity's layer, adding it to the window the first time. */
    public static SmallBang attach2Window(Activity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof SmallBang) {
                return (SmallBang) root.getChildAt(i);
            }
        }
        SmallBang smallBang = new SmallBang(activity);
        root.addView(smallBang, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return smallBang;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void bang(final View view, float radius, final SmallBangListener listener) {
        int[] viewLocation = new int[2];
        int[] ownLocation = new int[2];
        view.getLocationInWindow(viewLocation);
        getLocationInWindow(ownLocation);
        centerX = viewLocation[0] - ownLocation[0] + view.getWidth() / 2f;
        centerY = viewLocation[1] - ownLocation[1] + view.getHeight() / 2f;
        this.radius = radius * getResources().getDisplayMetrics().density;

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                float scale = 1f - 0.4f * (float) Math.sin(Math.PI * progress);
                view.setScaleX(scale);
                view.setScaleY(scale);
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                progress = 0f;
                view.setScaleX(1f);
                view.setScaleY(1f);
                invalidate();
                listener.onAnimationEnd();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progress <= 0f) return;
        float distance = radius * progress;
        float dotRadius = radius / 8f * (1f - progress) + 1f;
        for (int i = 0; i < DOTS; i++) {
            double angle = 2 * Math.PI * i / DOTS;
            paint.setColor(colors[i % colors.length]);
            paint.setAlpha((int) (255 * (1f - progress)));
            canvas.drawCircle(centerX + distance * (float) Math.cos(angle),
                    centerY + distance * (float) Math.sin(angle), dotRadius, paint);
        }
    }
}
