/*
 * Creates the main executor from the thread pool config, the shutdown context, the NORMAL launch
 * mode, a thread factory under proxykey19 and a context handler under proxykey29. The executor is
 * stored under proxykey42. The Mutiny and context propagation tasks read proxykey42, so this task
 * must come before them.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.ExecutorRecorder;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.ThreadPoolConfig;
import io.quarkus.runtime.generated.Config;

import java.util.concurrent.ThreadFactory;

import org.jboss.threads.ContextHandler;

public class ThreadPoolSetup$createExecutor2117483448 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("ThreadPoolSetup.createExecutor");
        deploy_0(startupContext, new Object[3]);
    }

    public void deploy_0(StartupContext startupContext, Object[] chainParameters) {
        chainParameters[2] = Config.ThreadPoolConfig;
        ThreadPoolConfig threadPoolConfig = (ThreadPoolConfig) chainParameters[2];
        // The config is placed in slot 2 before the recorder is built, because the recorder's
        // constructor needs it.
        chainParameters[0] = new ExecutorRecorder(threadPoolConfig);
        ExecutorRecorder recorder = (ExecutorRecorder) chainParameters[0];
        ShutdownContext shutdownContext = (ShutdownContext) startupContext.getValue("io.quarkus.runtime.ShutdownContext");
        LaunchMode launchMode = LaunchMode.NORMAL;
        ThreadFactory threadFactory = (ThreadFactory) startupContext.getValue("proxykey19");
        ContextHandler contextHandler = (ContextHandler) startupContext.getValue("proxykey29");
        // The executor is stored as a plain Object; the tasks that read proxykey42 cast it to
        // ExecutorService.
        Object executor = recorder.setupRunTime(shutdownContext, launchMode, threadFactory, contextHandler);
        startupContext.putValue("proxykey42", executor);
    }
}
