/*
 * Creates the RESTEasy injector factory through its recorder and stores it in the startup context
 * under proxykey99. The task reads no configuration and no values from the startup context.
 */
package io.quarkus.deployment.steps;

import io.quarkus.resteasy.common.runtime.ResteasyInjectorFactoryRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

public class ResteasyCommonProcessor$setupResteasyInjection131820800 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("ResteasyCommonProcessor.setupResteasyInjection");
        deploy_0(startupContext, new Object[2]);
    }

    public void deploy_0(StartupContext startupContext, Object[] chainParameters) {
        chainParameters[0] = new ResteasyInjectorFactoryRecorder();
        ResteasyInjectorFactoryRecorder recorder = (ResteasyInjectorFactoryRecorder) chainParameters[0];
        // setup is called with no arguments, and its result is kept only as an Object in the
        // context.
        Object injectorFactory = recorder.setup();
        startupContext.putValue("proxykey99", injectorFactory);
    }
}
