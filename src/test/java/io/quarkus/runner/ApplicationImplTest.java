/*
 * Runs the program's main on a daemon thread of the test JVM, after starting the OIDC server from
 * stubs/OidcServer.java as a child process and setting system properties for the configuration.
 * start waits until the application reports that it has started, and stop asks it to exit and
 * checks the exit code. Each test reads what the startup tasks left in
 * ApplicationImpl.STARTUP_CONTEXT, in Config or in the bean supplier map, and checks it against
 * the properties that start set.
 */
package io.quarkus.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import io.quarkus.arc.ManagedContext;
import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.arc.runtime.BeanContainer;
import io.quarkus.arc.runtime.BeanContainerListener;
import io.quarkus.oidc.TokenIntrospection;
import io.quarkus.oidc.runtime.DefaultTokenIntrospectionUserInfoCache;
import io.quarkus.oidc.runtime.TenantConfigBean;
import io.quarkus.oidc.runtime.TenantConfigContext;
import io.quarkus.qute.runtime.MessageBundleRecorder;
import io.quarkus.resteasy.common.runtime.QuarkusInjectorFactory;
import io.quarkus.runtime.Application;
import io.quarkus.runtime.ApplicationLifecycleManager;
import io.quarkus.runtime.Quarkus;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.generated.Config;
import io.quarkus.security.runtime.SecurityCheckRecorder;
import io.quarkus.security.runtime.interceptor.AuthenticatedInterceptor;
import io.quarkus.security.runtime.interceptor.check.AuthenticatedCheck;
import io.quarkus.security.runtime.interceptor.check.DenyAllCheck;
import io.quarkus.security.runtime.interceptor.check.PermitAllCheck;
import io.quarkus.security.runtime.interceptor.check.RolesAllowedCheck;
import io.quarkus.security.spi.runtime.MethodDescription;
import io.quarkus.security.spi.runtime.SecurityCheckStorage;
import io.quarkus.vertx.http.runtime.security.DenySecurityPolicy;
import io.quarkus.vertx.http.runtime.security.PathMatchingHttpSecurityPolicy;
import io.smallrye.context.SmallRyeContextManager;
import io.smallrye.mutiny.infrastructure.Infrastructure;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.Router;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.interceptor.InvocationContext;

import org.eclipse.microprofile.context.spi.ContextManagerProvider;
import org.jboss.threads.EnhancedQueueExecutor;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the program as its main does, in this JVM, with the OIDC stand-in of stubs/ running, and checks
 * what each job leaves behind.
 */
class ApplicationImplTest {

    /**
     * Completed with the exit code by the handler that start installs; start polls it to fail
     * fast, and stop waits on it.
     */
    private static final CompletableFuture<Integer> EXIT = new CompletableFuture<>();
    /**
     * The suffix that follows the type name in the bean supplier map's keys, as the tests below
     * look entries up.
     */
    private static final String RUNTIME_BEAN = "_97d170e1550eee4afc0af065b78cda302a97674c";
    private static Process oidcServer;
    private static String oidcUrl;

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Binds port 0 to get a free port, then closes the socket so that the OIDC server can take
        // the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The current java command runs the server's source file directly, with the port as its
        // argument; stderr is merged in, so the first line read may come from either stream.
        oidcServer = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/OidcServer.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        // readLine blocks until the server prints; its first line must say it is listening, so the
        // program finds the server when it starts.
        assertTrue(new BufferedReader(new InputStreamReader(oidcServer.getInputStream())).readLine().contains("listening"));
        oidcUrl = "http://localhost:" + port + "/realms/quarkus";
        // Set before main, because readConfig reads system properties; the tests below check these
        // same values: 3 core threads, a token cache of 2, and the closed path denied.
        System.setProperty("quarkus.oidc.auth-server-url", oidcUrl);
        System.setProperty("quarkus.oidc.token-cache.max-size", "2");
        System.setProperty("quarkus.thread-pool.core-threads", "3");
        System.setProperty("quarkus.log.console.format", "%d{HH:mm:ss} %-5p [%c{3.}] %s%e%n");
        System.setProperty("quarkus.http.auth.permission.closed.paths", "/closed/*");
        System.setProperty("quarkus.http.auth.permission.closed.policy", "deny");
        // asyncExit now completes EXIT with the code instead of ending the test JVM.
        ApplicationLifecycleManager.setDefaultExitCodeHandler((code, cause) -> EXIT.complete(code));
        Thread main = new Thread(() -> ApplicationImpl.main(new String[] { "an-argument" }));
        // A daemon thread, so a program that never returns does not keep the JVM alive.
        main.setDaemon(true);
        main.start();
        // Polls every 20 ms; if the program exits first, its start failed, and the tests would
        // only see a null context.
        while (Application.currentApplication() == null || !Application.currentApplication().isStarted()) {
            if (EXIT.isDone()) {
                fail("the program did not start");
            }
            Thread.sleep(20);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Runs the shutdown, which ends with the exit code handler completing EXIT.
        Quarkus.asyncExit(0);
        assertEquals(0, EXIT.get(30, TimeUnit.SECONDS));
        oidcServer.destroy();
    }

    private static Object value(String key) {
        return ApplicationImpl.STARTUP_CONTEXT.getValue(key);
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // Finds only fields declared on the object's own class, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void configurationReachesConfigAndUnsetItemsHoldTheirDefaults() throws Exception {
        // 3 comes from quarkus.thread-pool.core-threads; the format below contains dots and braces
        // that must reach the field unchanged.
        assertEquals(3, Config.ThreadPoolConfig.coreThreads);
        assertEquals("%d{HH:mm:ss} %-5p [%c{3.}] %s%e%n", field(Config.LogConfig.console, "format"));
        // The default tenant is read under quarkus.oidc.*, not under quarkus.oidc.default-tenant.*.
        assertEquals(Optional.of(oidcUrl), Config.OidcConfig.defaultTenant.authServerUrl);
        // The map key "closed" is the segment after quarkus.http.auth.permission, and paths is a
        // list inside an Optional.
        assertEquals(Optional.of(List.of("/closed/*")), Config.HttpBuildTimeConfig.auth.permissions.get("closed").paths);
        assertEquals("deny", Config.HttpBuildTimeConfig.auth.permissions.get("closed").policy);
        // keepAliveTime and maxThreads are not set, so the first holds its item default and the
        // second an empty Optional.
        assertEquals(java.time.Duration.ofSeconds(30), Config.ThreadPoolConfig.keepAliveTime);
        assertTrue(Config.ThreadPoolConfig.maxThreads.isEmpty());
        // The named-tenant map carries the PARENT name, which fill leaves empty.
        assertTrue(Config.OidcConfig.namedTenants.isEmpty());
    }

    @Test
    void mainExecutorIsBuiltFromThreadPoolConfig() {
        // The executor under proxykey42 takes its core size from the configured 3.
        assertEquals(3, ((EnhancedQueueExecutor) value("proxykey42")).getCorePoolSize());
    }

    @Test
    void mutinyRunsWorkOnTheMainExecutor() throws Exception {
        CompletableFuture<String> thread = new CompletableFuture<>();
        Infrastructure.getDefaultExecutor().execute(() -> thread.complete(Thread.currentThread().getName()));
        // Names with this prefix mark the main executor's threads.
        assertTrue(thread.get(5, TimeUnit.SECONDS).startsWith("executor-thread-"));
    }

    @Test
    void contextManagerIsBuiltOnTheMainExecutor() {
        SmallRyeContextManager manager = (SmallRyeContextManager) ContextManagerProvider.instance().getContextManager();
        // The same object, not a copy: the manager's default executor is the main executor.
        assertSame(value("proxykey42"), manager.getDefaultExecutorService());
        // The managed executor itself comes from this supplier once the CDI container hands it a ThreadContext.
        assertInstanceOf(Supplier.class, value("proxykey53"));
    }

    @Test
    void securityChecksAreStoredForEachInterceptor() throws Exception {
        SecurityCheckStorage storage = SecurityCheckRecorder.getStorage();
        // intercept takes one InvocationContext, which the descriptor gives by class name.
        String[] intercept = { "javax.interceptor.InvocationContext" };
        String interceptors = "io.quarkus.security.runtime.interceptor.";
        Map<String, Class<?>> checks = Map.of("AuthenticatedInterceptor", AuthenticatedCheck.class,
                "RolesAllowedInterceptor", RolesAllowedCheck.class, "DenyAllInterceptor", DenyAllCheck.class,
                "PermitAllInterceptor", PermitAllCheck.class);
        // Each interceptor's constructor and its intercept method must both map to that
        // interceptor's check.
        checks.forEach((interceptor, check) -> {
            assertInstanceOf(check, storage.getSecurityCheck(new MethodDescription(interceptors + interceptor, "<init>", new String[0])));
            assertInstanceOf(check, storage.getSecurityCheck(new MethodDescription(interceptors + interceptor, "intercept", intercept)));
        });
        // A look-up by reflected Method must give the same check as a look-up by descriptor.
        assertInstanceOf(AuthenticatedCheck.class,
                storage.getSecurityCheck(AuthenticatedInterceptor.class.getMethod("intercept", InvocationContext.class)));
    }

    @Test
    void permissionSetUpJoinsConfiguredPathsToTheirPolicies() {
        assertNotNull(value("proxykey37"));
        assertNotNull(value("proxykey38"));
        // The listener under proxykey40 configures the policy that it gets from the container;
        // this container hands out the one policy object for every type and has no request
        // context.
        PathMatchingHttpSecurityPolicy policy = new PathMatchingHttpSecurityPolicy();
        ((BeanContainerListener) value("proxykey40")).created(new BeanContainer() {
            @Override
            public <T> Factory<T> instanceFactory(Class<T> type, Annotation... qualifiers) {
                return () -> () -> type.cast(policy);
            }

            @Override
            public ManagedContext requestContext() {
                return null;
            }
        });
        // path() answers /closed/door and every other call answers GET, which serves as the
        // request's method.
        HttpServerRequest request = (HttpServerRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServerRequest.class },
                (proxy, method, args) -> method.getName().equals("path") ? "/closed/door" : HttpMethod.GET);
        assertInstanceOf(DenySecurityPolicy.class, policy.findPermissionCheckers(request).get(0));
    }

    @Test
    void defaultTenantHoldsTheKeyThatTheOidcServerServes() throws Exception {
        // The default tenant must be ready, which needs the server started in start to have
        // answered.
        TenantConfigContext tenant = ((TenantConfigBean) ((Supplier<?>) value("proxykey56")).get()).getDefaultTenant();
        assertTrue((Boolean) field(tenant, "ready"));
        // The key set is fetched straight from the server, to compare with what the tenant holds.
        String keys = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(oidcUrl
                + "/protocol/openid-connect/certs")).build(), HttpResponse.BodyHandlers.ofString()).body();
        JsonWebKey served = new JsonWebKeySet(keys).getJsonWebKeys().get(0);
        JsonWebSignature signature = new JsonWebSignature();
        // A header with the served key's id and the algorithm is all the resolver needs to pick a
        // key; no payload or signature is made.
        signature.setAlgorithmHeaderValue("RS256");
        signature.setKeyIdHeaderValue(served.getKeyId());
        Object provider = field(tenant, "provider");
        // The provider's resolver is a private field, read by reflection.
        Field resolver = provider.getClass().getDeclaredField("asymmetricKeyResolver");
        resolver.setAccessible(true);
        RSAPublicKey held = (RSAPublicKey) ((VerificationKeyResolver) resolver.get(provider)).resolveKey(signature, List.of());
        // Equal moduli show that the tenant holds the key the server served.
        assertEquals(((RSAPublicKey) served.getKey()).getModulus(), held.getModulus());
    }

    @Test
    void tokenCacheIsBuiltFromTokenCacheConfigAndHoldsWhatItIsGiven() throws Exception {
        // The supplier under proxykey57 gives the cache built from quarkus.oidc.token-cache, whose
        // max-size start set to 2.
        DefaultTokenIntrospectionUserInfoCache cache = (DefaultTokenIntrospectionUserInfoCache) ((Supplier<?>) value(
                "proxykey57")).get();
        TokenIntrospection introspection = new TokenIntrospection("{\"active\":true}");
        // Three tokens against a limit of 2.
        for (String token : List.of("first", "second", "third")) {
            cache.addIntrospection(token, introspection, null, null).await().indefinitely();
        }
        // The size stays at 2 and "first" is still returned, so one of the two later tokens was
        // not kept.
        assertEquals(2, cache.getCacheSize());
        assertSame(introspection, cache.getIntrospection("first", null, null).await().indefinitely());
    }

    @Test
    void messageBundleContextStartsEmpty() {
        MessageBundleRecorder.BundleContext bundles = (MessageBundleRecorder.BundleContext) ((Supplier<?>) value(
                "proxykey81")).get();
        // No message bundles are declared, so the context holds no templates and no interfaces.
        assertTrue(bundles.getMessageTemplates().isEmpty());
        assertTrue(bundles.getBundleInterfaces().isEmpty());
    }

    @Test
    void resteasyInjectorFactoryIsBuilt() {
        // proxykey99 holds a RuntimeValue whose value is the injector factory.
        assertInstanceOf(QuarkusInjectorFactory.class, ((RuntimeValue<?>) value("proxykey99")).getValue());
    }

    @Test
    void staticBeansHoldTheQuteAndMessageBundleContexts() {
        // Keys are the type name with dots turned to underscores, plus the suffix; each entry is
        // the very object that doStart put in.
        assertSame(value("proxykey84"),
                ArcRecorder.supplierMap.get("io_quarkus_qute_runtime_QuteRecorder$QuteContext" + RUNTIME_BEAN));
        assertSame(value("proxykey81"),
                ArcRecorder.supplierMap.get("io_quarkus_qute_runtime_MessageBundleRecorder$BundleContext" + RUNTIME_BEAN));
    }

    @Test
    void runtimeBeansHoldTheRoutersAndTheOtherRuntimeValues() {
        // The runtime beans' suppliers return the same router that doStart stored, and the Mutiny
        // router bean wraps it.
        Router router = (Router) ((RuntimeValue<?>) value("proxykey61")).getValue();
        assertSame(router, ArcRecorder.supplierMap.get("io_vertx_ext_web_Router" + RUNTIME_BEAN).get());
        assertSame(router, ((io.vertx.mutiny.ext.web.Router) ArcRecorder.supplierMap
                .get("io_vertx_mutiny_ext_web_Router" + RUNTIME_BEAN).get()).getDelegate());
        assertInstanceOf(Vertx.class, ArcRecorder.supplierMap.get("io_vertx_core_Vertx" + RUNTIME_BEAN).get());
        // 12 beans in all, static and runtime together, and none of their suppliers may be null.
        assertEquals(12, ArcRecorder.supplierMap.size());
        ArcRecorder.supplierMap.values().forEach(supplier -> assertNotNull(supplier));
    }
}
