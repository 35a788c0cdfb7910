/*
 * Creates a message bundle context from two new, empty HashMaps and stores it under proxykey81.
 * The static synthetic bean task reads proxykey81 for its BundleContext entry, so this task has to
 * run before that one.
 */
package io.quarkus.deployment.steps;

import io.quarkus.qute.runtime.MessageBundleRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import java.util.HashMap;

public class MessageBundleProcessor$initBundleContext87446725 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("MessageBundleProcessor.initBundleContext");
        deploy_0(startupContext, new Object[6]);
    }

    public void deploy_0(StartupContext startupContext, Object[] chainParameters) {
        chainParameters[0] = new MessageBundleRecorder();
        HashMap newFirstMap = new HashMap();
        chainParameters[2] = newFirstMap;
        // Slots 3 and 5 alias slots 2 and 4, so createContext receives the two freshly created
        // maps, both still empty.
        chainParameters[3] = chainParameters[2];
        HashMap newSecondMap = new HashMap();
        chainParameters[4] = newSecondMap;
        chainParameters[5] = chainParameters[4];
        MessageBundleRecorder recorder = (MessageBundleRecorder) chainParameters[0];
        HashMap firstMap = (HashMap) chainParameters[3];
        HashMap secondMap = (HashMap) chainParameters[5];
        startupContext.putValue("proxykey81", recorder.createContext(firstMap, secondMap));
    }
}
