/*
 * Reads the Intent stored under Intent.EXTRA_INTENT through the typed getParcelableExtra overload.
 */
package app.update;

public abstract class IntentExtras {

    public static Object getWrappedIntent(final android.content.Intent intent) {
        return intent.getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent.class);
    }
}
