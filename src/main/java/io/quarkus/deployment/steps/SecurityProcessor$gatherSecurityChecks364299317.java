/*
 * Builds security checks for four interceptor classes and registers each class against two
 * methods: its no-argument constructor and intercept(InvocationContext). It first makes eight
 * checks, two each of rolesAllowed, permitAll, authenticated and denyAll, and stores them under
 * proxykey66 to proxykey73. It then creates a builder under proxykey75. Each addMethod call reads
 * the builder and its check back from the startup context instead of using the local variables, so
 * all putValue calls must come before them. The builder is finished with create only after all
 * eight methods have been added.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.security.runtime.SecurityCheckRecorder;
import io.quarkus.security.spi.runtime.SecurityCheck;

public class SecurityProcessor$gatherSecurityChecks364299317 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("SecurityProcessor.gatherSecurityChecks");
        // Twelve slots hold the recorder at index 0 and the string arrays at indices 2 to 11.
        deploy_0(startupContext, new Object[12]);
    }

    public void deploy_0(StartupContext startupContext, Object[] chainParameters) {
        chainParameters[0] = new SecurityCheckRecorder();
        // A one-element roles array is built for the constructor check. A separate array in slot 3
        // is built for the intercept check, so the two rolesAllowed checks never share an array.
        chainParameters[2] = new String[1];
        String[] firstRolesInit = (String[]) chainParameters[2];
        firstRolesInit[0] = "";
        String[] firstRoles = (String[]) chainParameters[2];
        SecurityCheckRecorder recorder = (SecurityCheckRecorder) chainParameters[0];
        SecurityCheck rolesAllowedConstructorCheck = recorder.rolesAllowed(firstRoles);
        startupContext.putValue("proxykey66", rolesAllowedConstructorCheck);
        chainParameters[3] = new String[1];
        String[] secondRolesInit = (String[]) chainParameters[3];
        secondRolesInit[0] = "";
        String[] secondRoles = (String[]) chainParameters[3];
        SecurityCheck rolesAllowedInterceptCheck = recorder.rolesAllowed(secondRoles);
        startupContext.putValue("proxykey67", rolesAllowedInterceptCheck);
        // Each kind of check is requested twice, once for the constructor entry and once for the
        // intercept entry, and the two results are stored under separate keys.
        SecurityCheck permitAllConstructorCheck = recorder.permitAll();
        startupContext.putValue("proxykey68", permitAllConstructorCheck);
        SecurityCheck permitAllInterceptCheck = recorder.permitAll();
        startupContext.putValue("proxykey69", permitAllInterceptCheck);
        SecurityCheck authenticatedConstructorCheck = recorder.authenticated();
        startupContext.putValue("proxykey70", authenticatedConstructorCheck);
        SecurityCheck authenticatedInterceptCheck = recorder.authenticated();
        startupContext.putValue("proxykey71", authenticatedInterceptCheck);
        SecurityCheck denyAllConstructorCheck = recorder.denyAll();
        startupContext.putValue("proxykey72", denyAllConstructorCheck);
        SecurityCheck denyAllInterceptCheck = recorder.denyAll();
        startupContext.putValue("proxykey73", denyAllInterceptCheck);
        // The builder is fetched back from proxykey75 for every addMethod call and cast to
        // RuntimeValue, so all eight registrations go into the same builder.
        Object builder = recorder.newBuilder();
        startupContext.putValue("proxykey75", builder);
        // Constructor entries use the method name <init> with an empty parameter-type array.
        // Intercept entries use a one-element array naming javax.interceptor.InvocationContext.
        // Together with the class name, these identify the method each check is registered for.
        chainParameters[4] = new String[0];
        RuntimeValue authenticatedInitBuilder = (RuntimeValue) startupContext.getValue("proxykey75");
        String[] authenticatedInitParams = (String[]) chainParameters[4];
        // proxykey70 holds the authenticated check made for the constructor; the intercept entry
        // uses proxykey71.
        SecurityCheck authenticatedInitCheck = (SecurityCheck) startupContext.getValue("proxykey70");
        recorder.addMethod(authenticatedInitBuilder, "io.quarkus.security.runtime.interceptor.AuthenticatedInterceptor", "<init>", authenticatedInitParams, authenticatedInitCheck);
        chainParameters[5] = new String[1];
        String[] authenticatedInterceptParamsInit = (String[]) chainParameters[5];
        authenticatedInterceptParamsInit[0] = "javax.interceptor.InvocationContext";
        RuntimeValue authenticatedInterceptBuilder = (RuntimeValue) startupContext.getValue("proxykey75");
        String[] authenticatedInterceptParams = (String[]) chainParameters[5];
        SecurityCheck authenticatedCheck = (SecurityCheck) startupContext.getValue("proxykey71");
        recorder.addMethod(authenticatedInterceptBuilder, "io.quarkus.security.runtime.interceptor.AuthenticatedInterceptor", "intercept", authenticatedInterceptParams, authenticatedCheck);
        chainParameters[6] = new String[0];
        RuntimeValue rolesAllowedInitBuilder = (RuntimeValue) startupContext.getValue("proxykey75");
        String[] rolesAllowedInitParams = (String[]) chainParameters[6];
        // The roles-allowed entries read proxykey66 for the constructor and proxykey67 for
        // intercept, matching the two role arrays built at the start.
        SecurityCheck rolesAllowedInitCheck = (SecurityCheck) startupContext.getValue("proxykey66");
        recorder.addMethod(rolesAllowedInitBuilder, "io.quarkus.security.runtime.interceptor.RolesAllowedInterceptor", "<init>", rolesAllowedInitParams, rolesAllowedInitCheck);
        chainParameters[7] = new String[1];
        String[] rolesAllowedInterceptParamsInit = (String[]) chainParameters[7];
        rolesAllowedInterceptParamsInit[0] = "javax.interceptor.InvocationContext";
        RuntimeValue rolesAllowedInterceptBuilder = (RuntimeValue) startupContext.getValue("proxykey75");
        String[] rolesAllowedInterceptParams = (String[]) chainParameters[7];
        SecurityCheck rolesAllowedCheck = (SecurityCheck) startupContext.getValue("proxykey67");
        recorder.addMethod(rolesAllowedInterceptBuilder, "io.quarkus.security.runtime.interceptor.RolesAllowedInterceptor", "intercept", rolesAllowedInterceptParams, rolesAllowedCheck);
        chainParameters[8] = new String[0];
        RuntimeValue denyAllInitBuilder = (RuntimeValue) startupContext.getValue("proxykey75");
        String[] denyAllInitParams = (String[]) chainParameters[8];
        // denyAll uses proxykey72 for the constructor and proxykey73 for intercept.
        SecurityCheck denyAllInitCheck = (SecurityCheck) startupContext.getValue("proxykey72");
        recorder.addMethod(denyAllInitBuilder, "io.quarkus.security.runtime.interceptor.DenyAllInterceptor", "<init>", denyAllInitParams, denyAllInitCheck);
        chainParameters[9] = new String[1];
        String[] denyAllInterceptParamsInit = (String[]) chainParameters[9];
        denyAllInterceptParamsInit[0] = "javax.interceptor.InvocationContext";
        RuntimeValue denyAllInterceptBuilder = (RuntimeValue) startupContext.getValue("proxykey75");
        String[] denyAllInterceptParams = (String[]) chainParameters[9];
        SecurityCheck denyAllCheck = (SecurityCheck) startupContext.getValue("proxykey73");
        recorder.addMethod(denyAllInterceptBuilder, "io.quarkus.security.runtime.interceptor.DenyAllInterceptor", "intercept", denyAllInterceptParams, denyAllCheck);
        chainParameters[10] = new String[0];
        RuntimeValue permitAllInitBuilder = (RuntimeValue) startupContext.getValue("proxykey75");
        String[] permitAllInitParams = (String[]) chainParameters[10];
        // permitAll uses proxykey68 and proxykey69. Registration order here is authenticated,
        // rolesAllowed, denyAll, permitAll, which differs from the order in which the checks were
        // created.
        SecurityCheck permitAllInitCheck = (SecurityCheck) startupContext.getValue("proxykey68");
        recorder.addMethod(permitAllInitBuilder, "io.quarkus.security.runtime.interceptor.PermitAllInterceptor", "<init>", permitAllInitParams, permitAllInitCheck);
        chainParameters[11] = new String[1];
        String[] permitAllInterceptParamsInit = (String[]) chainParameters[11];
        permitAllInterceptParamsInit[0] = "javax.interceptor.InvocationContext";
        RuntimeValue permitAllInterceptBuilder = (RuntimeValue) startupContext.getValue("proxykey75");
        String[] permitAllInterceptParams = (String[]) chainParameters[11];
        SecurityCheck permitAllCheck = (SecurityCheck) startupContext.getValue("proxykey69");
        recorder.addMethod(permitAllInterceptBuilder, "io.quarkus.security.runtime.interceptor.PermitAllInterceptor", "intercept", permitAllInterceptParams, permitAllCheck);
        RuntimeValue finalBuilder = (RuntimeValue) startupContext.getValue("proxykey75");
        // create is called once, after all eight addMethod calls have used the same builder, and
        // its return value is not stored.
        recorder.create(finalBuilder);
    }
}
