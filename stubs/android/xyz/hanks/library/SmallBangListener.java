package xyz.hanks.library;

/**
 * Stand-in for the SmallBang library's listener, which no package registry serves: told when a
 * burst starts and when it ends.
 */
public interface SmallBangListener {
    void onAnimationStart();

    void onAnimationEnd();
}
