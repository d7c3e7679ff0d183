package CustomAnimations;

/**
 * Hands on to the FadeInDownAnimator of the jp.wasabeef:recyclerview-animators library, which
 * does all the work.
 */
public class FadeInDownAnimator extends jp.wasabeef.recyclerview.animators.FadeInDownAnimator {
}
