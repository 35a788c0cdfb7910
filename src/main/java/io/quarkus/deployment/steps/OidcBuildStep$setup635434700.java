/*
 * Sets up OIDC tenants from the OIDC config, the TLS config and the supplier under proxykey44, and
 * stores the result under proxykey56. The runtime synthetic bean task reads proxykey56 for its
 * TenantConfigBean entry, so this task must run before it.
 */
package io.quarkus.deployment.steps;

import io.quarkus.oidc.runtime.OidcConfig;
import io.quarkus.oidc.runtime.OidcRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.TlsConfig;
import io.quarkus.runtime.generated.Config;

import java.util.function.Supplier;

public class OidcBuildStep$setup635434700 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("OidcBuildStep.setup");
        // Four slots are enough because the highest index used in deploy_0 is 3.
        deploy_0(startupContext, new Object[4]);
    }

    public void deploy_0(StartupContext startupContext, Object[] chainParameters) {
        chainParameters[0] = new OidcRecorder();
        chainParameters[2] = Config.OidcConfig;
        chainParameters[3] = Config.TlsConfig;
        OidcRecorder recorder = (OidcRecorder) chainParameters[0];
        OidcConfig oidcConfig = (OidcConfig) chainParameters[2];
        Object vertxSupplier = startupContext.getValue("proxykey44");
        TlsConfig tlsConfig = (TlsConfig) chainParameters[3];
        Object tenantConfig = recorder.setup(oidcConfig, (Supplier) vertxSupplier, tlsConfig);
        startupContext.putValue("proxykey56", tenantConfig);
    }
}
