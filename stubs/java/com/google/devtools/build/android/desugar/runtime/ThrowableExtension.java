// Stand-in for the desugar runtime's ThrowableExtension (a build-tool class the compiled app refers
// to): only the member this app calls.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    /** Prints the throwable and its causes (and suppressed exceptions) to standard error. */
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
