/*
 * Creates the OIDC token cache from the OIDC config and the supplier held under proxykey44. The
 * cache is stored under proxykey57, where the runtime synthetic bean task picks it up as the
 * DefaultTokenIntrospectionUserInfoCache entry. This task must therefore finish before that one.
 */
package io.quarkus.deployment.steps;

import io.quarkus.oidc.runtime.OidcConfig;
import io.quarkus.oidc.runtime.OidcRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;

import java.util.function.Supplier;

public class OidcBuildStep$addDefaultCacheBean1770137752 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("OidcBuildStep.addDefaultCacheBean");
        deploy_0(startupContext, new Object[3]);
    }

    public void deploy_0(StartupContext startupContext, Object[] chainParameters) {
        chainParameters[0] = new OidcRecorder();
        chainParameters[2] = Config.OidcConfig;
        OidcRecorder recorder = (OidcRecorder) chainParameters[0];
        OidcConfig oidcConfig = (OidcConfig) chainParameters[2];
        Object vertxSupplier = startupContext.getValue("proxykey44");
        // The value under proxykey44 is cast to Supplier only at this call. The runtime synthetic
        // bean task registers the same key as the Vertx entry.
        Object tokenCache = recorder.setupTokenCache(oidcConfig, (Supplier) vertxSupplier);
        startupContext.putValue("proxykey57", tokenCache);
    }
}
