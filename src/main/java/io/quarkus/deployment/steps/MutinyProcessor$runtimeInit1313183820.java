/*
 * Configures the Mutiny infrastructure with the executor stored under proxykey42 and the shared
 * shutdown context. The thread pool setup task writes proxykey42, so that task has to run first
 * for the executor to be present.
 */
package io.quarkus.deployment.steps;

import io.quarkus.mutiny.runtime.MutinyInfrastructure;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import java.util.concurrent.ExecutorService;

public class MutinyProcessor$runtimeInit1313183820 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("MutinyProcessor.runtimeInit");
        deploy_0(startupContext, new Object[2]);
    }

    public void deploy_0(StartupContext startupContext, Object[] chainParameters) {
        chainParameters[0] = new MutinyInfrastructure();
        MutinyInfrastructure infrastructure = (MutinyInfrastructure) chainParameters[0];
        // The value is cast to ExecutorService; the thread pool setup task stores it as a plain
        // Object.
        ExecutorService executor = (ExecutorService) startupContext.getValue("proxykey42");
        ShutdownContext shutdownContext = (ShutdownContext) startupContext.getValue("io.quarkus.runtime.ShutdownContext");
        infrastructure.configureMutinyInfrastructure(executor, shutdownContext);
    }
}
