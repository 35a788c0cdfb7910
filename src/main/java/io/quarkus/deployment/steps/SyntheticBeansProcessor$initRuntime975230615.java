/*
 * Registers runtime synthetic bean suppliers with the Arc recorder. It first wraps the values
 * under proxykey61 and proxykey62 into suppliers and stores them under proxykey86 and proxykey87.
 * It then fills a map whose keys name bean types and whose values come from the startup context,
 * including results of the context propagation and OIDC tasks. Every key it reads must have been
 * stored by an earlier task or earlier in this method. The finished map goes to
 * initRuntimeSupplierBeans.
 */
package io.quarkus.deployment.steps;

import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import java.util.HashMap;

public class SyntheticBeansProcessor$initRuntime975230615 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("SyntheticBeansProcessor.initRuntime");
        deploy_0(startupContext, new Object[4]);
    }

    public void deploy_0(StartupContext startupContext, Object[] chainParameters) {
        chainParameters[0] = new ArcRecorder();
        ArcRecorder recorder = (ArcRecorder) chainParameters[0];
        RuntimeValue routerValue = (RuntimeValue) startupContext.getValue("proxykey61");
        // createSupplier turns each RuntimeValue into a supplier. The results are put into the
        // context and read again below for the Router and mutiny Router entries, so these puts
        // must come before those reads.
        Object routerSupplier = recorder.createSupplier(routerValue);
        startupContext.putValue("proxykey86", routerSupplier);
        RuntimeValue mutinyRouterValue = (RuntimeValue) startupContext.getValue("proxykey62");
        Object mutinyRouterSupplier = recorder.createSupplier(mutinyRouterValue);
        startupContext.putValue("proxykey87", mutinyRouterSupplier);
        HashMap newSuppliers = new HashMap();
        chainParameters[2] = newSuppliers;
        HashMap suppliers = (HashMap) chainParameters[2];
        // Each key is a type name with dots written as underscores, followed by a suffix. The two
        // EventLoopGroup entries differ only in their suffix, which is what keeps them apart in
        // the HashMap.
        Object mainEventLoop = startupContext.getValue("proxykey48");
        suppliers.put("io_netty_channel_EventLoopGroup_6dfeb892fe74673f0da1d912091f4301b010770d", mainEventLoop);
        Object vertx = startupContext.getValue("proxykey44");
        suppliers.put("io_vertx_core_Vertx_97d170e1550eee4afc0af065b78cda302a97674c", vertx);
        Object mutinyRouter = startupContext.getValue("proxykey87");
        suppliers.put("io_vertx_mutiny_ext_web_Router_97d170e1550eee4afc0af065b78cda302a97674c", mutinyRouter);
        Object managedExecutor = startupContext.getValue("proxykey53");
        suppliers.put("io_smallrye_context_SmallRyeManagedExecutor_97d170e1550eee4afc0af065b78cda302a97674c", managedExecutor);
        Object router = startupContext.getValue("proxykey86");
        suppliers.put("io_vertx_ext_web_Router_97d170e1550eee4afc0af065b78cda302a97674c", router);
        Object basicAuthentication = startupContext.getValue("proxykey26");
        suppliers.put("io_quarkus_vertx_http_runtime_security_BasicAuthenticationMechanism_97d170e1550eee4afc0af065b78cda302a97674c", basicAuthentication);
        // The raw command-line arguments are read under a fixed key name rather than a proxykey,
        // and are registered under a java.lang.Object key.
        Object commandLineArgs = startupContext.getValue("io.quarkus.runtime.StartupContext.raw-command-line-args");
        suppliers.put("java_lang_Object_378331e485730beeab5690cc37406fbaf5d47707", commandLineArgs);
        Object eventLoop = startupContext.getValue("proxykey47");
        suppliers.put("io_netty_channel_EventLoopGroup_680c87c5b8808c6f92499240dd1a2c28387f21e0", eventLoop);
        Object tenantConfig = startupContext.getValue("proxykey56");
        suppliers.put("io_quarkus_oidc_runtime_TenantConfigBean_97d170e1550eee4afc0af065b78cda302a97674c", tenantConfig);
        Object tokenCache = startupContext.getValue("proxykey57");
        suppliers.put("io_quarkus_oidc_runtime_DefaultTokenIntrospectionUserInfoCache_97d170e1550eee4afc0af065b78cda302a97674c", tokenCache);
        chainParameters[3] = suppliers;
        HashMap beanSuppliers = (HashMap) chainParameters[3];
        // The map holds ten entries when it is passed on; a repeated key would have replaced an
        // earlier value.
        recorder.initRuntimeSupplierBeans(beanSuppliers);
    }
}
