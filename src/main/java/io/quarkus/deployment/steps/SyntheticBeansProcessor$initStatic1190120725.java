/*
 * Registers static-init synthetic bean suppliers with the Arc recorder. A map with two entries,
 * the Qute context from proxykey84 and the message bundle context from proxykey81, is passed to
 * initStaticSupplierBeans. The message bundle task stores proxykey81, so that task and the one
 * storing proxykey84 must run before this one.
 */
package io.quarkus.deployment.steps;

import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import java.util.HashMap;

public class SyntheticBeansProcessor$initStatic1190120725 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("SyntheticBeansProcessor.initStatic");
        deploy_0(startupContext, new Object[4]);
    }

    public void deploy_0(StartupContext startupContext, Object[] chainParameters) {
        chainParameters[0] = new ArcRecorder();
        HashMap newSuppliers = new HashMap();
        chainParameters[2] = newSuppliers;
        HashMap suppliers = (HashMap) chainParameters[2];
        Object quteContext = startupContext.getValue("proxykey84");
        suppliers.put("io_quarkus_qute_runtime_QuteRecorder$QuteContext_97d170e1550eee4afc0af065b78cda302a97674c", quteContext);
        Object bundleContext = startupContext.getValue("proxykey81");
        suppliers.put("io_quarkus_qute_runtime_MessageBundleRecorder$BundleContext_97d170e1550eee4afc0af065b78cda302a97674c", bundleContext);
        // Slot 3 receives the same map after it is filled, so the map passed on holds exactly
        // these two entries.
        chainParameters[3] = suppliers;
        HashMap beanSuppliers = (HashMap) chainParameters[3];
        ArcRecorder recorder = (ArcRecorder) chainParameters[0];
        recorder.initStaticSupplierBeans(beanSuppliers);
    }
}
