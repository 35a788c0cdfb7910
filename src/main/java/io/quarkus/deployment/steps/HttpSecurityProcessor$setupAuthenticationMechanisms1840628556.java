/*
 * Builds the HTTP security recorder from the build-time HTTP config and puts its authentication
 * handler and permission-check handler into the startup context. It then sets up path permissions
 * against a map of three named policies: authenticated, deny and permit. Each policy is wrapped in
 * its own SupplierImpl before it enters the map, so the map values are suppliers, not policies.
 * Most intermediate values are written to a slot of chainParameters and read back by cast. The
 * results go under proxykey37, proxykey38 and proxykey40, where later startup tasks can read them.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.vertx.http.runtime.HttpBuildTimeConfig;
import io.quarkus.vertx.http.runtime.security.AuthenticatedHttpSecurityPolicy;
import io.quarkus.vertx.http.runtime.security.DenySecurityPolicy;
import io.quarkus.vertx.http.runtime.security.HttpSecurityRecorder;
import io.quarkus.vertx.http.runtime.security.PermitSecurityPolicy;
import io.quarkus.vertx.http.runtime.security.SupplierImpl;

import java.util.HashMap;
import java.util.Map;

public class HttpSecurityProcessor$setupAuthenticationMechanisms1840628556 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        // The step name is recorded before deploy_0 runs. The array has 18 slots because the
        // highest index deploy_0 uses is 17.
        startupContext.setCurrentBuildStepName("HttpSecurityProcessor.setupAuthenticationMechanisms");
        deploy_0(startupContext, new Object[18]);
    }

    public void deploy_0(StartupContext startupContext, Object[] chainParameters) {
        chainParameters[17] = Config.HttpBuildTimeConfig;
        // A new, empty RuntimeValue is passed as the recorder's container value; nothing in this
        // task fills it.
        RuntimeValue containerValue = new RuntimeValue();
        HttpBuildTimeConfig recorderConfig = (HttpBuildTimeConfig) chainParameters[17];
        chainParameters[0] = new HttpSecurityRecorder(containerValue, recorderConfig);
        HttpSecurityRecorder recorder = (HttpSecurityRecorder) chainParameters[0];
        // The handler lives only in the startup context under proxykey37, so any later task that
        // needs it must read that key.
        Object authenticationHandler = recorder.authenticationMechanismHandler(true);
        startupContext.putValue("proxykey37", authenticationHandler);
        Object permissionCheckHandler = recorder.permissionCheckHandler();
        startupContext.putValue("proxykey38", permissionCheckHandler);
        chainParameters[2] = Config.HttpBuildTimeConfig;
        HashMap newPolicies = new HashMap();
        chainParameters[15] = newPolicies;
        SupplierImpl newAuthenticatedSupplier = new SupplierImpl();
        chainParameters[5] = newAuthenticatedSupplier;
        AuthenticatedHttpSecurityPolicy newAuthenticatedPolicy = new AuthenticatedHttpSecurityPolicy();
        chainParameters[3] = newAuthenticatedPolicy;
        // Slot 4 aliases slot 3, so the policy cast back a few lines below is the object just
        // created. The same pattern repeats for deny (slot 7 to 8) and permit (slot 11 to 12).
        chainParameters[4] = chainParameters[3];
        SupplierImpl authenticatedSupplier = (SupplierImpl) chainParameters[5];
        AuthenticatedHttpSecurityPolicy authenticatedPolicy = (AuthenticatedHttpSecurityPolicy) chainParameters[4];
        // The supplier is linked to its policy before it is placed in the map, so every map entry
        // already yields a policy.
        authenticatedSupplier.setValue(authenticatedPolicy);
        chainParameters[6] = authenticatedSupplier;
        SupplierImpl newDenySupplier = new SupplierImpl();
        chainParameters[9] = newDenySupplier;
        DenySecurityPolicy newDenyPolicy = new DenySecurityPolicy();
        chainParameters[7] = newDenyPolicy;
        chainParameters[8] = chainParameters[7];
        SupplierImpl denySupplier = (SupplierImpl) chainParameters[9];
        DenySecurityPolicy denyPolicy = (DenySecurityPolicy) chainParameters[8];
        denySupplier.setValue(denyPolicy);
        chainParameters[10] = denySupplier;
        SupplierImpl newPermitSupplier = new SupplierImpl();
        chainParameters[13] = newPermitSupplier;
        PermitSecurityPolicy newPermitPolicy = new PermitSecurityPolicy();
        chainParameters[11] = newPermitPolicy;
        chainParameters[12] = chainParameters[11];
        SupplierImpl permitSupplier = (SupplierImpl) chainParameters[13];
        PermitSecurityPolicy permitPolicy = (PermitSecurityPolicy) chainParameters[12];
        permitSupplier.setValue(permitPolicy);
        chainParameters[14] = permitSupplier;
        // The map from slot 15 gets three keys, each mapped to its supplier. A HashMap keeps no
        // insertion order, and a repeated key would replace the earlier entry.
        HashMap policies = (HashMap) chainParameters[15];
        SupplierImpl authenticatedEntry = (SupplierImpl) chainParameters[6];
        policies.put("authenticated", authenticatedEntry);
        SupplierImpl denyEntry = (SupplierImpl) chainParameters[10];
        policies.put("deny", denyEntry);
        SupplierImpl permitEntry = (SupplierImpl) chainParameters[14];
        policies.put("permit", permitEntry);
        chainParameters[16] = policies;
        HttpBuildTimeConfig buildTimeConfig = (HttpBuildTimeConfig) chainParameters[2];
        Map policyMap = (HashMap) chainParameters[16];
        // Config.HttpBuildTimeConfig is read a second time into slot 2 and passed with the policy
        // map. The result is stored under proxykey40.
        startupContext.putValue("proxykey40", recorder.initPermissions(buildTimeConfig, policyMap));
    }
}
