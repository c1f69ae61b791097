package rbasamoyai.createbigcannons;

import java.util.concurrent.Callable;

/** Runs a call with a cannon frame on the stack, as a projectile's block damage would. */
public final class TestCannon {
    private TestCannon() {
    }

    public static <T> T fire(Callable<T> impact) throws Exception {
        return impact.call();
    }
}
