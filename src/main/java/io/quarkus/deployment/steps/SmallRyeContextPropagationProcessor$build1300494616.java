/*
 * Configures context propagation at runtime with the executor under proxykey42 and the shutdown
 * context. It then builds a managed executor from that same executor and stores it under
 * proxykey53. The thread pool setup task must have stored proxykey42 first, and the runtime
 * synthetic bean task reads proxykey53 afterwards.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.smallrye.context.runtime.SmallRyeContextPropagationRecorder;

import java.util.concurrent.ExecutorService;

public class SmallRyeContextPropagationProcessor$build1300494616 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("SmallRyeContextPropagationProcessor.build");
        deploy_0(startupContext, new Object[2]);
    }

    public void deploy_0(StartupContext startupContext, Object[] chainParameters) {
        chainParameters[0] = new SmallRyeContextPropagationRecorder();
        SmallRyeContextPropagationRecorder recorder = (SmallRyeContextPropagationRecorder) chainParameters[0];
        ExecutorService executor = (ExecutorService) startupContext.getValue("proxykey42");
        ShutdownContext shutdownContext = (ShutdownContext) startupContext.getValue("io.quarkus.runtime.ShutdownContext");
        recorder.configureRuntime(executor, shutdownContext);
        // The executor key is read a second time. It yields the same value as above, because
        // nothing in this task writes proxykey42 in between.
        ExecutorService managedExecutorBase = (ExecutorService) startupContext.getValue("proxykey42");
        Object managedExecutor = recorder.initializeManagedExecutor(managedExecutorBase);
        startupContext.putValue("proxykey53", managedExecutor);
    }
}
