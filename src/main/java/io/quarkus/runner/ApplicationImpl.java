/*
 * Starts the program: main installs the log manager and the signal handlers, then hands over to
 * Quarkus.run, which calls doStart. doStart reads the configuration into Config, then runs the
 * startup tasks against one StartupContext in groups, putting values into it between the groups
 * that later tasks fetch by key. That context is the state the tasks share. It is kept in
 * STARTUP_CONTEXT so that doStop can close it and the tests can read its values. The order of
 * steps follows from those keys: a task must run after whatever puts the values it reads.
 */
package io.quarkus.runner;

import io.quarkus.bootstrap.runner.Timing;
import io.quarkus.deployment.steps.HttpSecurityProcessor$setupAuthenticationMechanisms1840628556;
import io.quarkus.deployment.steps.LoggingResourceProcessor$setupLoggingRuntimeInit1298511324;
import io.quarkus.deployment.steps.MessageBundleProcessor$initBundleContext87446725;
import io.quarkus.deployment.steps.MutinyProcessor$runtimeInit1313183820;
import io.quarkus.deployment.steps.OidcBuildStep$addDefaultCacheBean1770137752;
import io.quarkus.deployment.steps.OidcBuildStep$setup635434700;
import io.quarkus.deployment.steps.ResteasyCommonProcessor$setupResteasyInjection131820800;
import io.quarkus.deployment.steps.SecurityProcessor$gatherSecurityChecks364299317;
import io.quarkus.deployment.steps.SmallRyeContextPropagationProcessor$build1300494616;
import io.quarkus.deployment.steps.SyntheticBeansProcessor$initRuntime975230615;
import io.quarkus.deployment.steps.SyntheticBeansProcessor$initStatic1190120725;
import io.quarkus.deployment.steps.ThreadPoolSetup$createExecutor2117483448;
import io.quarkus.qute.runtime.QuteRecorder;
import io.quarkus.runtime.Application;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.Quarkus;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.runtime.shutdown.ShutdownRecorder;
import io.quarkus.smallrye.context.runtime.SmallRyeContextPropagationRecorder;
import io.quarkus.vertx.core.runtime.VertxCoreRecorder;
import io.quarkus.vertx.http.runtime.VertxHttpRecorder;
import io.quarkus.vertx.http.runtime.security.HttpSecurityRecorder;
import io.vertx.core.Vertx;
import io.vertx.ext.web.Router;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.microprofile.context.spi.ContextManagerExtension;
import org.eclipse.microprofile.context.spi.ThreadContextProvider;

import sun.misc.Signal;

/**
 * The application that the host's Quarkus.run loads: it runs the startup tasks once each, in the order
 * that the values they hand each other need, and closes their startup context when it stops.
 */
public class ApplicationImpl extends Application {

    /**
     * Set by doStart before any task runs, and read by doStop; null until then.
     */
    static StartupContext STARTUP_CONTEXT;

    public ApplicationImpl() {
        super(false);
    }

    public static void main(String[] args) {
        // Set before anything touches java.util.logging, because its LogManager reads this
        // property only once, when it is first loaded.
        System.setProperty("java.util.logging.manager", "org.jboss.logmanager.LogManager");
        // SIGINT and SIGTERM ask the application to stop, so that it runs its shutdown tasks and exits 0.
        Signal.handle(new Signal("INT"), signal -> Quarkus.asyncExit(0));
        Signal.handle(new Signal("TERM"), signal -> Quarkus.asyncExit(0));
        // Starts the application, which calls doStart, and waits until it exits.
        Quarkus.run(args);
    }

    @Override
    protected void doStart(String[] args) {
        Timing.staticInitStarted(false);
        // Must come first: every Config field read below, and by the tasks, is null before this
        // call.
        Config.readConfig();
        StartupContext context = new StartupContext();
        STARTUP_CONTEXT = context;
        context.setCommandLineArguments(args);
        // The context's own ShutdownContext, kept under the class name; the Vert.x set-up below
        // receives it, and the close in doStop runs what gets registered on it.
        ShutdownContext shutdownContext = (ShutdownContext) context.getValue(ShutdownContext.class.getName());
        // Installs no shutdown listeners; the recorder is built from the shutdown root that
        // readConfig filled.
        new ShutdownRecorder(Config.ShutdownConfig).setListeners(List.of());

        // Static init: the context manager's providers, the Qute and message bundle contexts, the static beans.
        new SmallRyeContextPropagationRecorder().configureStaticInit(
                ServiceLoader.load(ThreadContextProvider.class).stream().map(ServiceLoader.Provider::get)
                        .collect(Collectors.toList()),
                ServiceLoader.load(ContextManagerExtension.class).stream().map(ServiceLoader.Provider::get)
                        .collect(Collectors.toList()));
        // The Qute context goes in before the static-bean task, which takes it and the message
        // bundle context as beans; the tests find both objects in the bean supplier map.
        context.putValue("proxykey84", new QuteRecorder().createContext(List.of(), List.of(), List.of(), Map.of(), List.of()));
        deploy(context, new MessageBundleProcessor$initBundleContext87446725(),
                new SyntheticBeansProcessor$initStatic1190120725());

        // Run time: logging first, then the main executor and what runs on it, Vert.x, and the tasks whose
        // values the runtime beans collect.
        deploy(context, new LoggingResourceProcessor$setupLoggingRuntimeInit1298511324(),
                new ThreadPoolSetup$createExecutor2117483448(), new MutinyProcessor$runtimeInit1313183820(),
                new SmallRyeContextPropagationProcessor$build1300494616());
        VertxCoreRecorder vertxRecorder = new VertxCoreRecorder();
        // Needs the executor that the createExecutor task stored under proxykey42, so that task
        // has to be deployed first; the tests find the main executor under that key.
        Supplier<Vertx> vertx = vertxRecorder.configureVertx(Config.VertxConfiguration, LaunchMode.NORMAL, shutdownContext,
                List.of(), (ExecutorService) context.getValue("proxykey42"));
        // The runtime-bean task at the end turns values such as this Vert.x supplier into beans,
        // so every put here must come before it.
        context.putValue("proxykey44", vertx);
        context.putValue("proxykey47", vertxRecorder.bossSupplier());
        context.putValue("proxykey48", vertxRecorder.mainSupplier());
        VertxHttpRecorder httpRecorder = new VertxHttpRecorder(Config.HttpBuildTimeConfig, new RuntimeValue<>());
        // The router is built on the Vert.x supplier; the Mutiny router made from it wraps this
        // same router, as the tests check through getDelegate.
        RuntimeValue<Router> router = httpRecorder.initializeRouter(vertx);
        context.putValue("proxykey61", router);
        context.putValue("proxykey62", httpRecorder.createMutinyRouter(router));
        context.putValue("proxykey26",
                new HttpSecurityRecorder(new RuntimeValue<>(), Config.HttpBuildTimeConfig).setupBasicAuth(Config.HttpBuildTimeConfig));
        // initRuntime comes last, so that the runtime beans it makes find every value put above
        // and every value left by the tasks before it.
        deploy(context, new HttpSecurityProcessor$setupAuthenticationMechanisms1840628556(),
                new SecurityProcessor$gatherSecurityChecks364299317(),
                new ResteasyCommonProcessor$setupResteasyInjection131820800(), new OidcBuildStep$setup635434700(),
                new OidcBuildStep$addDefaultCacheBean1770137752(), new SyntheticBeansProcessor$initRuntime975230615());
        // Prints the startup line with the profile and the feature list; the process tests wait
        // for its "started in" text.
        Timing.printStartupTime(getName(), null, Application.class.getPackage().getImplementationVersion(),
                "oidc, qute, security, smallrye-context-propagation, vertx", "prod", false, false);
    }

    /**
     * Runs the tasks one at a time in argument order against the same context; an exception from
     * one ends the loop and leaves doStart, so the tasks after it never run.
     */
    private static void deploy(StartupContext context, StartupTask... tasks) {
        for (StartupTask task : tasks) {
            task.deploy(context);
        }
    }

    @Override
    protected void doStop() {
        // Closing the context runs the shutdown tasks registered on its ShutdownContext during
        // doStart.
        STARTUP_CONTEXT.close();
    }

    @Override
    public String getName() {
        // Appears in the printed start and stop lines; the process test looks for "startup-tasks
        // stopped in".
        return "startup-tasks";
    }
}
