// Stand-in for Fabric Loader in tests: bootstraps Mixin once and runs discovery and execution with
// the transforming class loader as the context class loader, so test classes see the mixed-in game.
package net.fabricmc.loader.impl.launch;

import org.junit.platform.launcher.LauncherInterceptor;

public class MixinTestInterceptor implements LauncherInterceptor {
    private final ClassLoader gameLoader = StandInLauncher.bootstrap();

    @Override
    public <T> T intercept(Invocation<T> invocation) {
        final Thread thread = Thread.currentThread();
        final ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(gameLoader);
        try {
            return invocation.proceed();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    @Override
    public void close() {}
}
